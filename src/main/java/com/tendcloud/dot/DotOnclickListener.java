/*
 * Wraps a View.OnClickListener so that a process-wide DotClickCallBack sees every click before the
 * app's listener runs. setCallBack installs the static hook, and getDotOnclickListener builds
 * wrappers. The factory unwraps an existing wrapper first, so the hook fires once per click even
 * if a view's listener is wrapped repeatedly.
 */
package com.tendcloud.dot;

import android.view.View;

public class DotOnclickListener implements View.OnClickListener {

    /**
     * Static and shared by all wrappers; a later setCallBack replaces it.
     */
    private static DotClickCallBack callBack;
    private View.OnClickListener onClickListenerImpl;

    public static void setCallBack(DotClickCallBack callBack) {
        DotOnclickListener.callBack = callBack;
    }

    public static DotOnclickListener getDotOnclickListener(View.OnClickListener onClickListener){
        if (onClickListener instanceof DotOnclickListener) {
            // Unwraps an existing wrapper so that the app listener is never more than one layer
            // deep.
            return new DotOnclickListener(((DotOnclickListener) onClickListener).getOnClickListenerImpl());
        }
        return new DotOnclickListener(onClickListener);
    }

    private View.OnClickListener getOnClickListenerImpl() {
        return this.onClickListenerImpl;
    }

    private DotOnclickListener(View.OnClickListener onClickListener ) {
        this.onClickListenerImpl = onClickListener;
    }

    private String getStringId(View v) {
        if (v.getId() != View.NO_ID) {
            return v.getContext().getResources().getResourceEntryName(v.getId());
        }
        return "-1";
    }
    public interface DotClickCallBack {
        void onClick(View v);
    }

    @Override
    public void onClick(View v) {
        if (callBack != null) {
            // The hook runs before the app listener; with a null app listener, only the hook sees
            // the click.
            callBack.onClick(v);
        }
        if(onClickListenerImpl!=null){
            onClickListenerImpl.onClick(v);
        }
    }
}
