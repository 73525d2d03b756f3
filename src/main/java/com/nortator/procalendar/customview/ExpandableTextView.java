/*
 * A vertical layout with a text view and a toggle line under it. setText and toggle clicks only
 * set the relayout flag and request a layout. The next onMeasure then measures once with no line
 * limit to count the lines. If the text is longer than maxCollapsedLines, it caps the lines when
 * collapsed, shows the toggle with the matching label, and measures again. Measures without the
 * flag set take the normal path.
 */
package com.nortator.procalendar.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortator.procalendar.R;

/**
 * 可展开的文字：超过 maxCollapsedLines 行时收起，下方显示“展开全文/收起”切换。文字里的 TouchableSpan 可点击
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    private final TextView textView;
    private final TextView toggleView;
    private final int maxCollapsedLines;
    private boolean collapsed = true;
    /**
     * Makes the two-pass line counting happen only after the text or the collapsed state changes,
     * not on every measure.
     */
    private boolean relayout;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        // The default is 8 lines when the attribute is not set in the layout.
        maxCollapsedLines = array.getInt(R.styleable.ExpandableTextView_maxCollapsedLines, 8);
        array.recycle();

        textView = new AppCompatTextView(context);
        textView.setTextColor(Color.parseColor("#FF333333"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // This movement method is what lets TouchableSpan ranges in the text receive clicks.
        textView.setMovementMethod(new TouchableSpan.TouchMovementMethod());
        addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        toggleView = new AppCompatTextView(context);
        toggleView.setTextColor(Color.parseColor("#FF2F86F6"));
        toggleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        toggleView.setPadding(0, (int) (8 * getResources().getDisplayMetrics().density), 0, 0);
        toggleView.setOnClickListener(this);
        addView(toggleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * @param collapsed 是否先收起（行数不超过 maxCollapsedLines 时不显示切换）
     */
    public void setText(CharSequence text, boolean collapsed) {
        // The initial state is taken from the caller on every setText, so a recycled view does not
        // keep the previous item's state.
        this.collapsed = collapsed;
        textView.setText(text);
        relayout = true;
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        collapsed = !collapsed;
        relayout = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While the view is GONE the flag stays true, so the check runs on the first measure after
        // it becomes visible.
        if (!relayout || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        relayout = false;
        toggleView.setVisibility(GONE);
        // The limit is removed and the toggle hidden first, so getLineCount reports the full line
        // count of the text.
        textView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Short text stops here: the toggle stays hidden and all lines show.
        if (textView.getLineCount() <= maxCollapsedLines) return;
        // When expanded, the unlimited line count from the first pass is kept.
        if (collapsed) textView.setMaxLines(maxCollapsedLines);
        toggleView.setText(collapsed ? R.string.expandable_text_expand : R.string.expandable_text_collapse);
        toggleView.setVisibility(VISIBLE);
        // Measured again because the line limit and the toggle visibility changed after the first
        // pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
