/*
 * A container that positions no children itself and reports changes of its own bounds to a
 * listener. It skips the first layout, so only later changes, such as a window resize, are
 * reported.
 */
package com.dalneren.apps.pointnscan.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class MultiWindowFix extends ViewGroup {
    private boolean isFirstLayout = true;
    /**
     * A no-op default, so onLayout can call it before a listener is set; setOnChangeListener must
     * not be given null.
     */
    private OnChangeListener changeListener = new OnChangeListener() {
        @Override
        public void onChanged() {

        }
    };

    public MultiWindowFix(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiWindowFix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // changed is true when this view's size or position differs from the last layout; the
        // first such pass only clears isFirstLayout.
        if (changed) {
            // Do not recalculate the state if this is the initial layout
            if(isFirstLayout)
                isFirstLayout=false;
            else
                changeListener.onChanged();
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    public void setOnChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public interface OnChangeListener {
        public void onChanged();
    }
}
