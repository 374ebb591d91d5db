/*
 * Creates the GLSurfaceView with an OpenGL ES 2.0 context, makes this activity its renderer, and
 * publishes the view and an ActivityStateTracker through CoreContext before native creation runs.
 * Lifecycle, intent, activity-result, key and touch events are turned into event objects and
 * posted on the CoreContext event bus. The renderer callbacks pass surface and frame work straight
 * to the native methods. onDestroy removes the view and the activity from CoreContext after native
 * teardown.
 */
package com.zf3.core;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.zf3.core.events.ActivityResultReceived;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.core.events.NewIntentReceived;
import com.zf3.input.KeyDownEvent;
import com.zf3.input.KeyUpEvent;
import com.zf3.input.TouchEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher activity. It hosts the engine's GLSurfaceView inside a RelativeLayout, registers
 * the services the Java side looks up, and posts its lifecycle, input and result events on the
 * shared event bus.
 */
public class GameActivity extends Activity implements GLSurfaceView.Renderer {
    private GLSurfaceView glSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreContext coreContext = CoreContext.getInstance();
        // The activity is registered before anything else, so code run later in onCreate can
        // already look it up.
        coreContext.setActivity(this);

        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(glSurfaceView);
        setContentView(layout);

        // The view is published before nativeOnCreate, so it is available during native creation.
        coreContext.putService(GLSurfaceView.class, glSurfaceView);
        coreContext.registerService(new ActivityStateTracker());
        nativeOnCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume, the GL thread restarts before listeners get the event. onPause posts its
        // event first and pauses the GL thread afterwards, so in both cases listeners run while
        // rendering is active.
        glSurfaceView.onResume();
        CoreContext.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
    }

    @Override
    protected void onPause() {
        CoreContext.getInstance().getEventBus().post(new GameActivityOnPauseCalled());
        glSurfaceView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        CoreContext coreContext = CoreContext.getInstance();
        coreContext.getEventBus().post(new GameActivityOnDestroyCalled());
        nativeOnDestroy();
        // Cleared after native teardown, so that teardown can still reach the view, while later
        // lookups get null.
        coreContext.putService(GLSurfaceView.class, null);
        coreContext.setActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Listeners read the new intent through getIntent().
        setIntent(intent);
        CoreContext.getInstance().getEventBus().post(new NewIntentReceived());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CoreContext.getInstance().getEventBus().post(new ActivityResultReceived(requestCode, resultCode, data));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        CoreContext.getInstance().getEventBus().post(new KeyDownEvent(keyCode));
        // The engine handles the back key, so it does not close the activity.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        CoreContext.getInstance().getEventBus().post(new KeyUpEvent(keyCode));
        // Returning true for the back key also keeps Activity's default key-up handling from
        // running for it.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CoreContext.getInstance().getEventBus().post(new TouchEvent(event));
        // Every touch is reported as handled.
        return true;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // These renderer callbacks run on the GLSurfaceView's rendering thread, not on the UI
        // thread; width and height are in pixels.
        nativeOnSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        nativeOnSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        nativeOnDrawFrame();
    }

    private native void nativeOnCreate();
    private native void nativeOnDestroy();
    private native void nativeOnSurfaceCreated();
    private native void nativeOnSurfaceChanged(int width, int height);
    private native void nativeOnDrawFrame();
}
