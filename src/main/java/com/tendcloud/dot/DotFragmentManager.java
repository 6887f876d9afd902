/*
 * Static relay through which rewritten fragment classes report lifecycle events to one
 * process-wide DotFragmentMangerCallback. Every entry point does nothing until setCallback has
 * installed a callback, and a new call replaces the previous one. The fragment is passed as
 * Object, so the same hooks serve platform, support and androidx fragments.
 */
package com.tendcloud.dot;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * com.tendcloud.dot.DotFragmentManager
 * 埋点相关的Fragment回调管理
 */
public class DotFragmentManager {
    /**
     * Null until setCallback runs; setting it back to null silences every hook.
     */
    private static DotFragmentMangerCallback callback = null;

    public static void setCallback(DotFragmentMangerCallback callback) {
        DotFragmentManager.callback = callback;
    }
    /**
     * Fragment当前的Visible可见状态发生了改变
     * @param fragment Fragment对象
     * @param isVisibleToUser Fragment 是否可见  true:可见 false:不可见
     * @param isHappenedInSetUserVisibleHintMethod 此时状态的改变,是否发生在了setUserVisibleHint方法中.
     */
    public static void onVisibilityChangedToUser(Object fragment, boolean isVisibleToUser, boolean isHappenedInSetUserVisibleHintMethod) {
        if (callback != null) {
            // The flag tells the receiver whether the change came from setUserVisibleHint (true)
            // or from onResume/onPause (false).
            callback.onFragmentVisibilityChanged(fragment, isVisibleToUser, isHappenedInSetUserVisibleHintMethod);
        }
    }

    /**
     * 当Fragment调用了onViewCreated方法,此方法才会生效
     * @param fragment Fragment对象
     * @param view Fragment创建的View
     * @param savedInstanceState Bundle
     */
    public static void onViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        if (callback != null) {
            callback.onViewCreated(fragment,view,savedInstanceState);
        }
    }

    /**
     * 当Fragment调用了onCreateView方法,此方法才会生效
     * @param fragment Fragment对象
     * @param inflater LayoutInflater
     * @param view Fragment的容器View
     * @param savedInstanceState Bundle
     */
    public static void onCreateView(Object fragment, LayoutInflater inflater, ViewGroup view, Bundle savedInstanceState) {
        if (callback != null) {
            // The inflater is not passed on; the callback receives only the fragment, the
            // container and the bundle.
            callback.onCreateView(fragment,view,savedInstanceState);
        }
    }

    public interface DotFragmentMangerCallback {
        void onFragmentVisibilityChanged(Object fragment, boolean isVisibleToUser, boolean isHappenedInSetUserVisibleHintMethod);

        void onViewCreated(Object fragment, View view, Bundle savedInstanceState);

        void onCreateView(Object fragment, ViewGroup view, Bundle savedInstanceState);
    }
}
