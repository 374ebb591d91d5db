/*
 * Process-wide singleton that holds the current activity, the application context taken from it,
 * and a class-keyed registry of service objects; clear resets all three.
 */
package com.zf3.core;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class CoreContext {
    private static final CoreContext INSTANCE = new CoreContext();

    private final Map<Class, Object> services = new HashMap<Class, Object>();

    private Activity activity = null;
    private Context appContext = null;

    private CoreContext() { }

    public static CoreContext getInstance() {
        return INSTANCE;
    }

    public EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns application context.
     *
     * @return Context object of the application.
     */
    public Context getAppContext() {
        return appContext;
    }

    /**
     * Only the first non-null activity sets the application context. Later calls, including
     * passing null, leave it unchanged until clear.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        if (appContext == null && activity != null) {
            appContext = activity.getApplicationContext();
        }
    }

    /**
     * Returns null when nothing is stored under that exact class; cast throws ClassCastException
     * if the stored object is not a T.
     */
    public <T> T getService(Class<T> clazz) {
        return clazz.cast(services.get(clazz));
    }

    /**
     * Keys by the runtime class, so a service registered this way is found only by its concrete
     * class and not by an interface; putService lets the caller choose the key.
     */
    public <T> void registerService(T service) {
        services.put(service.getClass(), service);
    }

    public <T> void putService(Class<T> clazz, T service) {
        if (clazz != null) {
            services.put(clazz, service);
        }
    }

    public void clear() {
        services.clear();
        activity = null;
        appContext = null;
    }
}
