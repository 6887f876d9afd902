/*
 * Six dispatch methods each pass one activity event on, with its arguments unchanged, to the
 * single callback held by a lazily created singleton; setCallback swaps that callback, and null
 * stops forwarding.
 */
package com.tendcloud.dot;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * com.tendcloud.dot.DotActivityLifeCycleManager
 * Hands the lifecycle events that the injected activity code reports after each super call to the
 * callback that the SDK sets. With no callback set, nothing happens.
 */
public class DotActivityLifeCycleManager {
    private static DotActivityLifeCycleManager instance;
    private Application.ActivityLifecycleCallbacks callback;

    /**
     * synchronized makes the null check and the creation one step, so two threads calling at once
     * still get the same instance.
     */
    public static synchronized DotActivityLifeCycleManager getInstance() {
        if (instance == null) {
            instance = new DotActivityLifeCycleManager();
        }
        return instance;
    }

    private DotActivityLifeCycleManager() {
    }

    /**
     * Replaces rather than adds: only the most recently set callback hears events, and every
     * earlier one is dropped.
     */
    public void setCallback(Application.ActivityLifecycleCallbacks callback) {
        this.callback = callback;
    }

    public void dispatchActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (callback != null) {
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }

    public void dispatchActivityStarted(Activity activity) {
        if (callback != null) {
            callback.onActivityStarted(activity);
        }
    }

    public void dispatchActivityResumed(Activity activity) {
        if (callback != null) {
            callback.onActivityResumed(activity);
        }
    }

    public void dispatchActivityPaused(Activity activity) {
        if (callback != null) {
            callback.onActivityPaused(activity);
        }
    }

    public void dispatchActivityStopped(Activity activity) {
        if (callback != null) {
            callback.onActivityStopped(activity);
        }
    }

    public void dispatchActivityDestroyed(Activity activity) {
        if (callback != null) {
            callback.onActivityDestroyed(activity);
        }
    }
}
