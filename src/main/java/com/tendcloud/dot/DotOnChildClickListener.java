/*
 * Wraps an ExpandableListView child-click listener so that a shared static DotOnChildClickCallback
 * sees each child click before the app's own listener handles it.
 */
package com.tendcloud.dot;

import android.view.View;
import android.widget.ExpandableListView;

public class DotOnChildClickListener implements ExpandableListView.OnChildClickListener {

    private ExpandableListView.OnChildClickListener listenerImp;
    /**
     * Static, so setCallback on any instance replaces the callback for every wrapper.
     */
    private static DotOnChildClickCallback callback;

    public static DotOnChildClickListener getDotOnChildClickListener(ExpandableListView.OnChildClickListener listener){
        // An existing wrapper is wrapped again rather than unwrapped, so each layer calls the
        // callback on a click.
        return new DotOnChildClickListener(listener);
    }

    public void setCallback(DotOnChildClickCallback cb){
        callback = cb;
    }

    private DotOnChildClickListener(ExpandableListView.OnChildClickListener listener){
        listenerImp = listener;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The callback's boolean result is ignored; only the app listener's return value decides
        // whether the click is consumed, and with no app listener the method returns false.
        if(callback!=null){
            callback.onChildClick(parent,v,groupPosition,childPosition,id);
        }
        if (listenerImp!=null){
            return listenerImp.onChildClick(parent, v, groupPosition, childPosition, id);
        }
        return false;
    }

    public interface DotOnChildClickCallback {
        boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id);
    }
}
