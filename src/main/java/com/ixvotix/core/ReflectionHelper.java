/*
 * Calls methods by name through reflection, either static ones on a given class or instance ones
 * on an object's runtime class. A MethodBuilder collects the method name, target and typed
 * arguments, then execute() finds the method by searching up the superclass chain and invokes it.
 */
package com.ixvotix.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ReflectionHelper
{
    /**
     * getDeclaredMethod only sees methods declared on that exact class, so the search climbs
     * superclasses and returns the first match, the one nearest the starting class. A null class
     * skips the loop and throws at once.
     */
    private static Method getDeclaredMethodWithTraversal(Class<?> cls, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException
    {
        while (cls != null)
        {
            try
            {
                return cls.getDeclaredMethod(methodName, parameterTypes);
            }
            catch(NoSuchMethodException e)
            {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchMethodException();
    }

    private static boolean classExists(String className)
    {
        try
        {
            Class.forName(className);
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    public static class MethodBuilder
    {
        private final Object m_instance;
        private final String m_methodName;
        private boolean m_isStatic;
        private List<Class<?>> m_parameterClasses;
        private List<Object> m_parameters;
        private Class<?> m_class;

        public MethodBuilder(String methodName)
        {
            this(null, methodName);
        }

        public MethodBuilder(Object instance, String methodName)
        {
            m_instance = instance;
            m_methodName = methodName;
            m_parameterClasses = new ArrayList<>();
            m_parameters = new ArrayList<>();

            // Instance calls look the method up on the object's concrete class; a null instance
            // leaves the class null until setStatic supplies one.
            m_class = (m_instance != null) ? m_instance.getClass() : null;
        }

        /**
         * Parameter types must equal the declared types exactly, because lookup goes through
         * getDeclaredMethod, and arguments are passed in the order they were added.
         */
        public <T> MethodBuilder addParameter(Class<T> cls, T param)
        {
            m_parameterClasses.add(cls);
            m_parameters.add(param);
            return this;
        }

        public MethodBuilder setStatic(Class<?> cls)
        {
            m_isStatic = true;
            m_class = cls;
            return this;
        }

        /**
         * Results of primitive-returning methods come back boxed, and an exception thrown by the
         * called method reaches the caller wrapped in an InvocationTargetException.
         */
        public Object execute() throws Exception
        {
            Class[] parameterClasses = new Class[m_parameterClasses.size()];
            parameterClasses = m_parameterClasses.toArray(parameterClasses);
            Method method = getDeclaredMethodWithTraversal(m_class, m_methodName, parameterClasses);
            Object[] parameters = m_parameters.toArray();

            if (m_isStatic)
            {
                return method.invoke(null, parameters);
            }
            else
            {
                return method.invoke(m_instance, parameters);
            }
        }
    }
}
