/*
 * Toolbar that stretches its action menu across its whole width.
 */
package com.eltatec.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class SplitToolbar extends Toolbar {

    public SplitToolbar(Context context) {
        super(context);
    }

    public SplitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Only an ActionMenuView child gets MATCH_PARENT width, set on the passed params before
        // the toolbar adds it; other children keep their params.
        if (child instanceof ActionMenuView)
            params.width = LayoutParams.MATCH_PARENT;

        super.addView(child, params);
    }
}
