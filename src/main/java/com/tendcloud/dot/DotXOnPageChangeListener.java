/*
 * Wraps an app's androidx ViewPager page listener so that page selections reach one static
 * tracking hook before the app's own handler, while scroll events pass straight through. The
 * factory builds each wrapper, and setCallback installs the hook that all wrappers share.
 */
package com.tendcloud.dot;

import androidx.viewpager.widget.ViewPager;

/**
 * The androidx twin of DotOnPageChangeListener: forwards all three page events to the app
 * listener, and page selection first to the tracking hook that setCallback sets.
 */
public class DotXOnPageChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    /**
     * Static, so one hook serves every wrapper; while it is null only the app listener runs.
     */
    private static DotOnPageChangeListener.PageChangeListener mCallback;

    public static void setCallback(DotOnPageChangeListener.PageChangeListener callback) {
        mCallback = callback;
    }

    public static DotXOnPageChangeListener getDotOnPageChangeListener(ViewPager viewPager, ViewPager.OnPageChangeListener onPageChangeListener) {
        // Unwrapping an existing wrapper keeps wrappers from nesting, so a listener wrapped twice
        // still reports each selection once.
        if (onPageChangeListener instanceof DotXOnPageChangeListener) {
            return new DotXOnPageChangeListener(((DotXOnPageChangeListener) onPageChangeListener).getOnPageChangeListenerImpl());
        }
        return new DotXOnPageChangeListener(onPageChangeListener);
    }

    private DotXOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        mOnPageChangeListener = onPageChangeListener;
    }

    private ViewPager.OnPageChangeListener getOnPageChangeListenerImpl() {
        return this.mOnPageChangeListener;
    }

    public void onPageScrollStateChanged(int state) {
        // A null app listener is allowed; events then go nowhere.
        if (mOnPageChangeListener != null) {
            this.mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mOnPageChangeListener != null) {
            this.mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    public void onPageSelected(int position) {
        // The hook runs first, so it records the selection even if the app listener then throws.
        if (mCallback != null) {
            mCallback.onPageSelect(position);
        }
        if (mOnPageChangeListener != null) {
            this.mOnPageChangeListener.onPageSelected(position);
        }
    }
}
