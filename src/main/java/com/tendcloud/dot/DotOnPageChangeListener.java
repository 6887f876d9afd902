/*
 * Wraps a support-library ViewPager page-change listener, and the app's listener stays the target
 * of every page event. getDotOnPageChangeListener takes the ViewPager together with the listener.
 * It unwraps an existing wrapper first, so there is always at most one layer around the app's
 * listener. The static hook installed by setCallback receives only the selected position, not the
 * pager or the page view.
 */
package com.tendcloud.dot;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Forwards all three page events to the app listener. Only page selection also goes to the tracking
 * hook that setCallback sets for every wrapper.
 */
public class DotOnPageChangeListener implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    /**
     * Static, so one hook set through setCallback is shared by all wrappers and replaced by the
     * next call.
     */
    private static PageChangeListener mCallback;

    public static void setCallback(PageChangeListener callback) {
        mCallback = callback;
    }

    public static DotOnPageChangeListener getDotOnPageChangeListener(ViewPager viewPager, ViewPager.OnPageChangeListener onPageChangeListener) {
        if (onPageChangeListener instanceof DotOnPageChangeListener) {
            // Reuses the inner listener of an existing wrapper, so wrapping the same pager's
            // listener again doesn't duplicate events.
            return new DotOnPageChangeListener(viewPager, ((DotOnPageChangeListener) onPageChangeListener).getOnPageChangeListenerImpl());
        }
        return new DotOnPageChangeListener(viewPager, onPageChangeListener);
    }

    private DotOnPageChangeListener(ViewPager viewPager, ViewPager.OnPageChangeListener onPageChangeListener) {
        mViewPager = viewPager;
        mOnPageChangeListener = onPageChangeListener;
    }

    private ViewPager.OnPageChangeListener getOnPageChangeListenerImpl() {
        return this.mOnPageChangeListener;
    }

    public void onPageScrollStateChanged(int state) {
        // Scroll events are dropped when no app listener was wrapped.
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
        if (mCallback != null) {
            // The hook is told about the selection before the app listener, so it sees the new
            // position first.
            mCallback.onPageSelect(position);
        }
        if (mOnPageChangeListener != null) {
            this.mOnPageChangeListener.onPageSelected(position);
        }
    }

    private String getStringId(View v) {
        if (v.getId() != View.NO_ID) {
            return v.getContext().getResources().getResourceEntryName(v.getId());
        }
        return "-1";
    }

    public interface PageChangeListener {
        void onPageSelect(int i);
    }
}
