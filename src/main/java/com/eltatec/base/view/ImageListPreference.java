/*
 * ListPreference whose dialog shows an image next to each entry. The constructor prepares the
 * images once: either drawables built from the entry values for the "pieces" or "board" keys, or
 * drawable resource ids parsed from the file paths in a string array. onPrepareDialogBuilder then
 * hands these to the matching adapter, with the saved value's row checked.
 */
package com.eltatec.base.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.eltatec.R;
import com.eltatec.base.adapter.DrawableArrayAdapter;
import com.eltatec.base.adapter.ImageArrayAdapter;
import com.eltatec.board.ChessBoard;
import com.eltatec.board.Piece;

public class ImageListPreference extends ListPreference {

    private int resourceIds[] = null;
    private Drawable drawables[] = null;
    private boolean mToGenerate = false;

    public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageListPreference);

        // Attribute 0 is a string array of image paths and attribute 1 chooses generated
        // drawables; both are read by their index in the styleable.
        int imageEntryValues = (a.getResourceId(0, 0));
        String[] entryValues = null;
        if (imageEntryValues > 0)
            entryValues = context.getResources().getStringArray(imageEntryValues);
        mToGenerate = a.getBoolean(1, false);
        if (mToGenerate) {
            // Keys other than "pieces" and "board" leave drawables null.
            switch (getKey()) {
                case "pieces":
                    CharSequence piecesValues[] = getEntryValues();
                    drawables = new Drawable[piecesValues.length];
                    for (int i = 0; i < piecesValues.length; i++) {
                        drawables[i] = Piece.getPiecesSampleDrawable(piecesValues[i].toString());
                    }
                    break;
                case "board":
                    CharSequence boardsValues[] = getEntryValues();
                    drawables = new Drawable[boardsValues.length];
                    for (int i = 0; i < boardsValues.length; i++) {
                        drawables[i] = ChessBoard.getBoardSampleDrawable(boardsValues[i].toString());
                    }
                    break;
            }
        } else {
            // drawable
            resourceIds = new int[entryValues.length];
            for (int i = 0; i < entryValues.length; i++) {
                // Takes the name between the first '/' at or after index 5 and the last '.', so
                // "res/drawable/wood.png" gives "wood"; getIdentifier returns 0 when no such
                // drawable exists.
                String fileName = entryValues[i].substring(entryValues[i].indexOf('/', 5) + 1, entryValues[i].lastIndexOf('.'));
                resourceIds[i] = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
            }
        }

        a.recycle();
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        SharedPreferences prefs = getSharedPreferences();
        // An unset preference falls back to "1"; findIndexOfValue gives -1 when no entry matches,
        // so no row is checked.
        String entryValue = prefs.getString(getKey(), "1");
        int index = findIndexOfValue(entryValue);
        // The preference itself is passed as the dialog's click listener.
        builder.setAdapter(mToGenerate ?
                        new DrawableArrayAdapter(getContext(), R.layout.single_chessboard_dialog_item, this.getEntries(), drawables, index) :
                        new ImageArrayAdapter(getContext(), R.layout.single_chessboard_dialog_item, this.getEntries(), resourceIds, index),
                this);
        super.onPrepareDialogBuilder(builder);
    }

}
