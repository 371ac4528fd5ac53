// Stand-in for the SegmentedButton library (not served by any registry): only the members this app calls.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** A row of segments: each child view declared inside it in the layout is one segment. */
public class SegmentedButtonGroup extends LinearLayout {

    public interface OnClickedButtonPosition {
        void onClickedButtonPosition(int position);
    }

    private OnClickedButtonPosition listener;
    private int position = 0;

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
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
                    setPosition(index, false);
                    if (listener != null) {
                        listener.onClickedButtonPosition(index);
                    }
                }
            });
        }
        updateSelection();
    }

    public void setOnClickedButtonPosition(OnClickedButtonPosition listener) {
        this.listener = listener;
    }

    /** Selects the segment at position without calling the listener; animate is ignored. */
    public void setPosition(int position, boolean animate) {
        this.position = position;
        updateSelection();
    }

    public int getPosition() {
        return position;
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
