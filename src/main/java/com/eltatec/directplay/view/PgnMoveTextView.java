package com.eltatec.directplay.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.eltatec.board.HasBoard;
import com.eltatec.lib.CustomTypefaceSpan;

/** 
 * This class describes a move in the movelist of PGN  
 */
public class PgnMoveTextView extends AppCompatTextView {

	/**
	 * Shared by every instance and loaded from assets only once, on the first construction. The
	 * span below is shared the same way.
	 */
	private static Typeface mFontMoves=null;
	private static CustomTypefaceSpan mTypeFaceMoves=null;
	
	Activity mActivity=null;
	int mHalfMoveNum=-1; // -1 means that its owner is not using it yet (example: empty view of a new line);
	                     // otherwise this contains the halfmove number
	
	public PgnMoveTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
     * Is called when the view is added to a window. At this points we can listen to View events like onClick
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Clicking the move replays the game up to it
        this.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View view) {
            	// A click does nothing until both an activity and a half-move number are set. The
            	// board is replayed to mHalfMoveNum-1, so half-move 5 passes 4.
            	if(mActivity!=null && mHalfMoveNum>-1) {
            		if(mActivity instanceof HasBoard) {
		        		((HasBoard)mActivity).getChessboard().replayMove(mHalfMoveNum-1);
            		}
            	}
            }
        });

    }

    /**
     * Is called when the view is removed from a window. Unregister from all listeners
     */
    @Override
    protected void onDetachedFromWindow() {
        // A new listener is set on every attach, so each attach/detach cycle leaves no listener
        // behind.
        super.onDetachedFromWindow();

        // Remove the click listener
        this.setOnClickListener(null);

    }
    
    private void init() {
		if(mFontMoves==null) {
			mFontMoves = Typeface.createFromAsset(getContext().getAssets(), "chessglyph-bold.ttf");
		}
		if(mTypeFaceMoves==null) {
			mTypeFaceMoves = new CustomTypefaceSpan("", mFontMoves);
		}
	}
	
	public void setActivity(Activity iActivity) {
		mActivity=iActivity;
	}
	
	public void setToNullActivity() {
		mActivity=null;
	}
	
	public void setMove(String iText, int iHalfMoveNumber) {
		
		// Stored before the text so that a click on the new text uses the new number.
		mHalfMoveNum=iHalfMoveNumber;
		
		Spannable spannable = new SpannableString(iText);

		// Piece letters are drawn with the chess glyph font
		final int len=iText.length();
		int start;
		char c;
		for(int i=0; i<len; i++) {
			c=iText.charAt(i);
			// Only uppercase piece letters match, so file letters such as 'b' in "Bxb5" keep the
			// normal font.
			if(c=='N' || c=='B' || c=='R' || c=='Q' || c=='K') {
				start=i;
				spannable.setSpan(mTypeFaceMoves, start, start+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		
		setText(spannable);
	}
	
}
