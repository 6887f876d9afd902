/*
 * Wraps an ExpandableListView group-click listener so that a shared static DotOnGroupClickCallback
 * sees each group click before the app's listener does.
 */
package com.tendcloud.dot;

import android.view.View;
import android.widget.ExpandableListView;

public class DotOnGroupClickListener implements ExpandableListView.OnGroupClickListener {

    private ExpandableListView.OnGroupClickListener listenerImp;
    /**
     * Static, so setCallback on any instance replaces the callback for all wrappers.
     */
    private static DotOnGroupClickCallback callback;

    public static DotOnGroupClickListener getDotOnGroupClickListener(ExpandableListView.OnGroupClickListener listener){
        // An existing wrapper is not unwrapped, so nested wrappers each call the callback.
        return new DotOnGroupClickListener(listener);
    }

    public void setCallback(DotOnGroupClickCallback cb){
        callback = cb;
    }

    private DotOnGroupClickListener(ExpandableListView.OnGroupClickListener listener){
        listenerImp = listener;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // The callback's return value is discarded; the app listener's result, or false when none
        // is set, is what is returned.
        if(callback!=null){
            callback.onGroupClick(parent,v,groupPosition,id);
        }
        if (listenerImp!=null){
            return listenerImp.onGroupClick(parent, v, groupPosition, id);
        }
        return false;
    }

    public interface DotOnGroupClickCallback {
        boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id);
    }
}
