/*
 * Wraps an AdapterView item-click listener so that a process-wide DotOnItemClickCallBack sees each
 * item click before the app's listener. setCallBack installs the static hook, and
 * getDotOnItemClickListener builds the wrapper after unwrapping any existing one. Because wrappers
 * never nest, the hook runs once per click even if wrapping is repeated.
 */
package com.tendcloud.dot;

import android.view.View;
import android.widget.AdapterView;

public class DotOnItemClickListener implements AdapterView.OnItemClickListener {

    private AdapterView.OnItemClickListener onItemClickListenerImpl;
    /**
     * Static and shared by every wrapper; while it is null, clicks go only to the app listener.
     */
    private static DotOnItemClickCallBack callBack;

    public static void setCallBack(DotOnItemClickCallBack callBack) {
        DotOnItemClickListener.callBack = callBack;
    }

    public static DotOnItemClickListener getDotOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
        if (onItemClickListener instanceof DotOnItemClickListener) {
            // Unwraps an existing wrapper so that the new one sits directly around the app
            // listener.
            return new DotOnItemClickListener(((DotOnItemClickListener) onItemClickListener).getOnItemClickListenerImpl());
        }
        return new DotOnItemClickListener(onItemClickListener);
    }

    private DotOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
        this.onItemClickListenerImpl = onItemClickListener;
    }

    private AdapterView.OnItemClickListener getOnItemClickListenerImpl() {
        return this.onItemClickListenerImpl;
    }

    private String getStringId(View v) {
        if (v.getId() != View.NO_ID) {
            v.getContext().getResources().getResourceEntryName(v.getId());
        }
        return "-1";
    }

    public interface DotOnItemClickCallBack {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //回调给sdk用户
        if(callBack!=null){
            // The tracking hook runs first, so it records the click even if the app listener later
            // throws.
            callBack.onItemClick(parent,view,position,id);
        }
        //回调给业务方
        if(this.onItemClickListenerImpl!=null){
            // A null inner listener is allowed; the click is then reported only to the hook.
            this.onItemClickListenerImpl.onItemClick(parent,view,position,id);
        }
    }
}
