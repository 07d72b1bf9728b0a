/*
 * Draws a five-square signal bar whose fill reflects a connection-quality level set through
 * setLagValue. The paints are static, so every instance shares them, and init creates them only
 * once. onSizeChanged works out the square size, gap and left margin from the width. It renders
 * one white filled tile, one red filled tile and one outlined tile, then drawBars combines them
 * into five complete bar bitmaps. onDraw only copies the prebuilt bar for the current level, so
 * nothing appears until the view has been sized.
 */
package com.eltatec.directplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/*
 * Custom view that displays a bar made of 5 squares that represents the connection quality to opponent so it gives a visual hint to the player.
 *
 */

public class LagBarView extends View {
	/**
	 * These paints are static, so every instance uses the same objects, and only the first init
	 * call creates them.
	 */
	private static Paint mPaintNotFilled;
	private static Paint mPaintFilled;
	private static Paint mPaintFilledLow;
	private int mNbSquares = 5;
	/**
	 * Chooses which prebuilt bar onDraw shows: values 2 to 5 each have their own bar, and any
	 * other value, including 1, falls through to bar 1.
	 */
	private int mLagValue = 2; // between 1 and 5
	/**
	 * Single-square tiles, each squareSize wide and high, which drawBars copies into the bar
	 * bitmaps.
	 */
	private Bitmap mBitmapFilled = null;
	private Bitmap mBitmapFilledLow = null;
	private Bitmap mBitmapNotFilled = null;
	/**
	 * One prebuilt full bar for each quality level, recreated on every size change.
	 */
	private Bitmap mBitmapBar1 = null;
	private Bitmap mBitmapBar2 = null;
	private Bitmap mBitmapBar3 = null;
	private Bitmap mBitmapBar4 = null;
	private Bitmap mBitmapBar5 = null;

	public LagBarView(Context context) {
		super(context);
		init();
	}
	
	public LagBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/*
	 * Create paints.
	 */
	public void init(){
		if(mPaintFilled == null){
			mPaintFilled = new Paint();
			mPaintFilled.setStyle(Paint.Style.FILL);
			mPaintFilled.setColor(Color.parseColor("#FFFFFF"));			
		}
		if(mPaintFilledLow == null){
			mPaintFilledLow = new Paint();
			mPaintFilledLow.setStyle(Paint.Style.FILL);
			mPaintFilledLow.setColor(Color.parseColor("#FF0000"));			
		}
		// The later setColor and setStyle calls override the earlier ones, so this paint ends up
		// as a one-pixel white outline.
		if(mPaintNotFilled == null){
			mPaintNotFilled = new Paint();
			mPaintNotFilled.setStyle(Paint.Style.FILL);
			mPaintNotFilled.setColor(0x00000000); // transparent
			mPaintNotFilled.setStrokeWidth(1);
			mPaintNotFilled.setColor(Color.parseColor("#FFFFFF"));
			mPaintNotFilled.setStyle(Paint.Style.STROKE);					
		}
	}
	
	/*
	 * Set lag quality value.
	 */
	public void setLagValue(int lagValue){
		// There is no bounds check here; onDraw's default branch handles values outside 2 to 5.
		mLagValue = lagValue;
		invalidate();
	}
	
	 /*
	  * Handles measuring of the view.
	  */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
		int width = 0;
		int height = 0;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthAllowed;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Without an exact width, the view asks for 100 pixels, or less if the parent sets a
			// lower limit.
			width = Math.min(100, widthAllowed);
		} else {
			width = 100;
		}
		// Height is half a square width: width 100 gives 100/5 = 20 by integer division, then
		// 20/2.0 = 10.
		height = (int)Math.floor(width/mNbSquares/2.0f);
		setMeasuredDimension(width, height);
	}
	
	/*
	 * Draw images.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);		
		
		// Gap and square size use the same formula, so they are always equal; for example, w = 100
		// gives 10 for each.
		final int squareGap = (int)Math.floor(w/mNbSquares/2.0f);
		final int squareSize = (int)Math.floor(w/mNbSquares/2.0f);
		// Centers five squares and four gaps: with w = 100, (100 - 50 - 40) / 2 = 5.
		final int initialSquareX = (w - (squareSize*mNbSquares)-(4*squareGap))/2;
				
		// The return comes after the arithmetic, so it only protects bitmap creation from a zero
		// or negative width or square size.
		if(w<=0 || squareSize<=0) return;
		
		final Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        // Each old tile is recycled before it is replaced, which frees its pixel memory on every
        // resize.
        if(mBitmapFilled != null){
       		mBitmapFilled.recycle();
       		mBitmapFilled = null;
        }
        if(mBitmapFilledLow != null){
       		mBitmapFilledLow.recycle();
       		mBitmapFilledLow = null;
        }
        if(mBitmapNotFilled != null){
       		mBitmapNotFilled.recycle();
       		mBitmapNotFilled = null;
        }	
        
        mBitmapFilled = Bitmap.createBitmap(w, squareSize, conf);
        mBitmapFilledLow = Bitmap.createBitmap(w, squareSize, conf);
        mBitmapNotFilled = Bitmap.createBitmap(w, squareSize, conf);
        Rect rect = new Rect(0, 0, squareSize, squareSize);
        // The outline rectangle is one pixel smaller, so its right and bottom edges fall inside
        // the squareSize tile.
        Rect rect2 = new Rect(0, 0, squareSize-1, squareSize-1);
        new Canvas(mBitmapFilled).drawRect(rect, mPaintFilled);
        new Canvas(mBitmapFilledLow).drawRect(rect, mPaintFilledLow);
        new Canvas(mBitmapNotFilled).drawRect(rect2, mPaintNotFilled);
        
        // bars bitmaps
        if(mBitmapBar1 != null){
       		mBitmapBar1.recycle();
       		mBitmapBar1 = null;
        }
        if(mBitmapBar2 != null){
       		mBitmapBar2.recycle();
       		mBitmapBar2 = null;
        }
        if(mBitmapBar3 != null){
       		mBitmapBar3.recycle();
       		mBitmapBar3 = null;
        }
        if(mBitmapBar4 != null){
       		mBitmapBar4.recycle();
       		mBitmapBar4 = null;
        }
        if(mBitmapBar5 != null){
       		mBitmapBar5.recycle();
       		mBitmapBar5 = null;
        }        

        // draw 5 bars
        mBitmapBar1 = Bitmap.createBitmap(w, squareSize, conf);
        Canvas can = new Canvas(mBitmapBar1);
        drawBars(can, squareSize, squareGap, initialSquareX, 'L', 'N', 'N', 'N', 'N');       
        mBitmapBar2 = Bitmap.createBitmap(w, squareSize, conf);
        can = new Canvas(mBitmapBar2);
        drawBars(can, squareSize, squareGap, initialSquareX, 'L', 'L', 'N', 'N', 'N');
        mBitmapBar3 = Bitmap.createBitmap(w, squareSize, conf);
        can = new Canvas(mBitmapBar3);
        drawBars(can, squareSize, squareGap, initialSquareX, 'F', 'F', 'F', 'N', 'N');
        mBitmapBar4 = Bitmap.createBitmap(w, squareSize, conf);
        can = new Canvas(mBitmapBar4);
        drawBars(can, squareSize, squareGap, initialSquareX, 'F', 'F', 'F', 'F', 'N');
        
        mBitmapBar5 = Bitmap.createBitmap(w, squareSize, conf);
        can = new Canvas(mBitmapBar5);
        drawBars(can, squareSize, squareGap, initialSquareX, 'F', 'F', 'F', 'F', 'F');
        
        invalidate();
	}
	
	/*
	 * Draw bars depending on quality value.
	 */
	private void drawBars(Canvas can, final int squareSize, final int squareGap, final int initialSquareX, char char1, char char2, char char3, char char4, char char5){
		// Convert the characters passed as parameters to a string, in order to ease the drawing procedure
		String type = new String();
		type+=char1;
		type+=char2;
		type+=char3;
		type+=char4;
		type+=char5;
		for(int i = 0; i < type.length(); i++){
			char draw = type.charAt(i);
			// Each square sits one square plus one gap further right. The conditional adds nothing
			// at i = 0, so x equals initialSquareX + i*(squareSize+squareGap); with w = 100,
			// square 2 lands at 5 + 20 + 20 = 45.
			final int x = initialSquareX+(i*squareSize)+(i>0 ? i*squareGap : 0);
			switch(draw){
			case 'F':
				can.drawBitmap(mBitmapFilled, x, 0, null);
				break;
			case 'L':
				can.drawBitmap(mBitmapFilledLow, x, 0, null);
				break;
			// Any code other than F or L, such as N, draws the empty outline tile.
			default:
				can.drawBitmap(mBitmapNotFilled, x, 0, null);
				break;
			}
		}
	}	
	
	
	/*
	 * Draw bitmaps on canvas.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// draw view
		switch(mLagValue){
		// Although the default branch is written first, Java still matches the numbered cases, so
		// only values outside 2 to 5 reach it. The null checks cover draws that happen before the
		// first size change.
		default:
			if(mBitmapBar1 != null) canvas.drawBitmap(mBitmapBar1, 0, 0, null);
			break;
		case 2:
			if(mBitmapBar2 != null) canvas.drawBitmap(mBitmapBar2, 0, 0, null);
			break;
		case 3:
			if(mBitmapBar3 != null) canvas.drawBitmap(mBitmapBar3, 0, 0, null);
			break;
		case 4:
			if(mBitmapBar4 != null) canvas.drawBitmap(mBitmapBar4, 0, 0, null);
			break;
		case 5:
			if(mBitmapBar5 != null) canvas.drawBitmap(mBitmapBar5, 0, 0, null);
			break;
		}
	}	
	
}
