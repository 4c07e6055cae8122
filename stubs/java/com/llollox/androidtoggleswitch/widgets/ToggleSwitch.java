// Stand-in for the androidtoggleswitch library's ToggleSwitch: a horizontal row of its child
// buttons, one of them checked; tapping another one checks it and tells the listener.
package com.llollox.androidtoggleswitch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToggleSwitch extends LinearLayout {

    public interface OnChangeListener {
        void onToggleSwitchChanged(int position);
    }

    /**
     * Fixed colours. The library's ToggleSwitch takes its checked and unchecked colours from XML
     * attributes, which this stub ignores.
     */
    private static final int CHECKED_BACKGROUND = Color.parseColor("#3F51B5");
    private static final int CHECKED_TEXT = Color.WHITE;
    private static final int UNCHECKED_BACKGROUND = Color.parseColor("#E0E0E0");
    private static final int UNCHECKED_TEXT = Color.BLACK;

    private int checkedPosition = -1;
    private OnChangeListener onChangeListener;

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setOnClickListener(this::onOptionClicked);
        updateOptions();
    }

    public void setCheckedPosition(int position) {
        checkedPosition = position;
        updateOptions();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    private void onOptionClicked(View option) {
        int position = indexOfChild(option);
        if (position == checkedPosition) return;
        setCheckedPosition(position);
        if (onChangeListener != null) onChangeListener.onToggleSwitchChanged(position);
    }

    private void updateOptions() {
        for (int i = 0; i < getChildCount(); i++) {
            View option = getChildAt(i);
            boolean checked = i == checkedPosition;
            option.setSelected(checked);
            option.setBackgroundColor(checked ? CHECKED_BACKGROUND : UNCHECKED_BACKGROUND);
            if (option instanceof TextView)
                ((TextView) option).setTextColor(checked ? CHECKED_TEXT : UNCHECKED_TEXT);
        }
    }
}
