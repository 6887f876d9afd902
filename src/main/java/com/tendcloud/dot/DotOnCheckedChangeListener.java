/*
 * Wraps a CompoundButton.OnCheckedChangeListener in a listener of this type, and every
 * checked-state change is forwarded to the app's listener. The static factory is the only way to
 * build one, and it unwraps an existing wrapper so wrappers never nest.
 */
package com.tendcloud.dot;

import android.view.View;
import android.widget.CompoundButton;

public class DotOnCheckedChangeListener  implements CompoundButton.OnCheckedChangeListener {
    private CompoundButton.OnCheckedChangeListener mOnCheckChangeListenerImpl;


    public static DotOnCheckedChangeListener getOnCheckChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (onCheckedChangeListener instanceof DotOnCheckedChangeListener) {
            // Reuses the inner listener of an existing wrapper, so repeated wrapping doesn't stack
            // layers.
            return new DotOnCheckedChangeListener(((DotOnCheckedChangeListener) onCheckedChangeListener).getOnCheckChangeListenerImpl());
        }
        return new DotOnCheckedChangeListener(onCheckedChangeListener);
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckChangeListenerImpl() {
        return mOnCheckChangeListenerImpl;
    }

    private DotOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.mOnCheckChangeListenerImpl = onCheckedChangeListener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without an inner listener, for example when null was wrapped, the change is simply
        // dropped.
        if (this.mOnCheckChangeListenerImpl != null) {
            this.mOnCheckChangeListenerImpl.onCheckedChanged(buttonView, isChecked);
        }
    }

    private String getStringId(View v) {
        if (v.getId() != View.NO_ID) {
            return v.getContext().getResources().getResourceEntryName(v.getId());
        }
        return "-1";
    }

}
