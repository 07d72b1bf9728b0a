/*
 * RecyclerView decoration that draws the line_divider drawable under every visible child,
 * optionally starting 72dp in from the left.
 */
package com.eltatec.base.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private Context mContext;
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private boolean mPadding = false;

    public SimpleDividerItemDecoration(Context context) {
        mContext = context;
        mDivider = ContextCompat.getDrawable(mContext, R.drawable.line_divider);
    }

    public SimpleDividerItemDecoration(Context context, boolean padding) {
        mContext = context;
        mPadding = padding;
        mDivider = ContextCompat.getDrawable(mContext, R.drawable.line_divider);
    }

    /**
     * Drawn after the children, so the dividers sit on top of item content; each one spans from
     * left to the parent's inner right edge.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int left = 0;
        // With padding, the inset is 72dp rounded to pixels: at density 2.0 it is 72*2+0.5 =
        // 144.5, which the cast turns into 144.
        if (mPadding == true)
            left = (int) (72 * mContext.getResources().getDisplayMetrics().density + 0.5f); // 72dp to px
        left += parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Each divider starts just below the child's bottom margin and is as tall as the
            // drawable's intrinsic height; this decoration reserves no extra space for it.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

}
