/*
 * List adapter for a choice dialog whose rows each show a drawable beside a checkable label, with
 * the row at a given index checked.
 */
package com.eltatec.base.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.eltatec.R;

public class DrawableArrayAdapter extends ArrayAdapter<CharSequence> {

    private Drawable mDrawables[];
    private int index;

    public DrawableArrayAdapter(Context context, int layoutId, CharSequence[] objects, Drawable drawables[], int index) {
        super(context, layoutId, objects);
        this.index = index;
        mDrawables = drawables;
    }

    /**
     * Inflates a fresh row on every call without reusing convertView; the drawable array is
     * indexed by position, so it needs at least as many entries as there are labels. An index of
     * -1 or past the list leaves every row unchecked.
     */
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        View singleRow = inflater.inflate(R.layout.single_chessboard_dialog_item, parent,false);

        ImageView icon = singleRow.findViewById(R.id.image);
        icon.setImageDrawable(mDrawables[position]);

        CheckedTextView check = singleRow.findViewById(R.id.check);
        check.setText(getItem(position));
        if (position == index)
            check.setChecked(true);
        return singleRow;
    }

}
