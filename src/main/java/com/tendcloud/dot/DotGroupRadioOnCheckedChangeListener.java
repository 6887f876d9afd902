/*
 * Wraps an app's RadioGroup.OnCheckedChangeListener in a listener of this type, and each check
 * change is still forwarded to the app's own listener. The factory unwraps an existing wrapper
 * before wrapping, so the app listener is always at most one layer deep.
 */
package com.tendcloud.dot;

import android.view.View;
import android.widget.RadioGroup;

public class DotGroupRadioOnCheckedChangeListener  implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup.OnCheckedChangeListener mOnCheckChangeListenerImpl;


    public static DotGroupRadioOnCheckedChangeListener getOnCheckChangeListener(RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
        if (onCheckedChangeListener instanceof DotGroupRadioOnCheckedChangeListener) {
            // Takes the inner listener out of an existing wrapper, so wrapping twice gives one
            // layer around the app listener instead of a chain.
            return new DotGroupRadioOnCheckedChangeListener(((DotGroupRadioOnCheckedChangeListener) onCheckedChangeListener).getOnCheckChangeListenerImpl());
        }
        return new DotGroupRadioOnCheckedChangeListener(onCheckedChangeListener);
    }

    private RadioGroup.OnCheckedChangeListener getOnCheckChangeListenerImpl() {
        return mOnCheckChangeListenerImpl;
    }

    private DotGroupRadioOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener onCheckedChangeListener) {
        this.mOnCheckChangeListenerImpl = onCheckedChangeListener;
    }

    private String getStringId(View v) {
        if (v.getId() != View.NO_ID) {
            return v.getContext().getResources().getResourceEntryName(v.getId());
        }
        return "-1";
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A null inner listener, for example when the factory was given null, makes check changes
        // no-ops.
        if (this.mOnCheckChangeListenerImpl != null) {
            this.mOnCheckChangeListenerImpl.onCheckedChanged(group, checkedId);
        }
    }
}
