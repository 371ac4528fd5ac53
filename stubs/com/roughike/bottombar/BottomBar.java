// Stand-in for the BottomBar library (not served by any registry): only the members this app calls.
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of tabs: each child view declared inside it in the layout is one tab, reported by its id. */
public class BottomBar extends LinearLayout {

    private OnTabSelectListener listener;
    private int selectedIndex = 0;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }
        updateSelection();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        if (listener != null && selectedIndex < getChildCount()) {
            listener.onTabSelected(getChildAt(selectedIndex).getId());
        }
    }

    private void selectTab(int index) {
        selectedIndex = index;
        updateSelection();
        if (listener != null) {
            listener.onTabSelected(getChildAt(index).getId());
        }
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == selectedIndex);
        }
    }
}
