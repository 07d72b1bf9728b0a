/*
 * Same dialog row layout as the drawable adapter, but the icons come from drawable resource ids,
 * and the row at the given index is shown checked.
 */
package com.eltatec.base.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.eltatec.R;

public class ImageArrayAdapter extends ArrayAdapter<CharSequence> {

    private int resourceIds[];
    private int index;

    public ImageArrayAdapter(Context context, int layoutId, CharSequence[] objects, int resIds[], int index) {
        super(context, layoutId, objects);
        this.index = index;
        resourceIds = resIds;
    }

    /**
     * Builds a new row on each call; resourceIds[position] must be a drawable id, and when index
     * matches no position, as with -1, every row stays unchecked.
     */
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {


        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        View singleRow = inflater.inflate(R.layout.single_chessboard_dialog_item, parent,false);

        ImageView icon = singleRow.findViewById(R.id.image);
        icon.setImageResource(resourceIds[position]);

        CheckedTextView check = singleRow.findViewById(R.id.check);
        check.setText(getItem(position));
        if (position == index)
            check.setChecked(true);
        return singleRow;
    }

}
