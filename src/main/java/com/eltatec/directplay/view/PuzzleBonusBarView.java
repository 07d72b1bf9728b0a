package com.eltatec.directplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.eltatec.config.Globals;

/**
 * Draws mNbBars stacked bars, filled up to the bonus level, plus a "+1" label. One full-size
 * bitmap per level is pre-rendered for each size, so onDraw only copies a bitmap.
 */
public class PuzzleBonusBarView extends View {
	
	/**
	 * Paints are static and created once for all instances. The label text size is fixed at 13dp.
	 */
	private static class HPaintStyles {
		
		public static Paint level3FillColor=getPaintForFill("#229a45");
		public static Paint level2FillColor=getPaintForFill("#e7ed8a");
		public static Paint level1FillColor=getPaintForFill("#aaaaaa");
		public static Paint level0FillColor=getPaintForFill("#f3f3f3");
		public static Paint bonusEnabledTextColor=getPaintForBonusText("#229a45");
		public static Paint bonusDisabledTextColor=getPaintForBonusText("#dddddd");
		
		static Paint getPaintForFill(String iColorHtml) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor(iColorHtml));
			return paint;
		}
		
		static Paint getPaintForBonusText(String iColorHtml) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(Globals.convertDpToPixel(13));
			paint.setColor(Color.parseColor(iColorHtml));
			paint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			paint.setAntiAlias(true);
			return paint;
		}
	}
	
	private int mNbBars=3;
	/**
	 * onDraw shows any value other than 1 to 3 as level 0.
	 */
	private int mBonusValue=0; // Level : 0 to mNbBars
	private float mMarginYRatioBetweenBars=0.05f; // margin between two bars, as a ratio of the view height
	private Bitmap mBitmapElementLevel3=null;
	private Bitmap mBitmapElementLevel2=null;
	private Bitmap mBitmapElementLevel1=null;
	private Bitmap mBitmapElementLevel0=null;
	// We draw everything on that bitmap, one for each level : all the bars + the text +1
	private Bitmap mBitmapFinalLevel0=null;
	private Bitmap mBitmapFinalLevel1=null;
	private Bitmap mBitmapFinalLevel2=null;
	private Bitmap mBitmapFinalLevel3=null;
	
	public PuzzleBonusBarView(Context iContext) {
		super(iContext);
		init();
	}

	public PuzzleBonusBarView(Context iContext, AttributeSet iAttrs) {
		super(iContext, iAttrs);
		init();
	}
	
	public void init() {
		// In the constructors the size is still 0, so this only clears bitmaps. Real bitmaps come
		// from onSizeChanged.
		sizeUpdated();
	}
	
	public void setBonusLevel(int iLevel) {
		// An unchanged level does not trigger a redraw.
		if(mBonusValue!=iLevel) {
			mBonusValue=iLevel;
			invalidate(); // Calls onDraw
		}
	}
	
	/**
	 * Overrides the existing method in View
	 * It is called by the system when the view is resized ; the bitmaps are rebuilt for the new size
	 * WARNING : this method is called by the main thread ! It should be light, and not do heavy computations
	 */
	@Override
	public void onSizeChanged(int iBoxWidth, int iBoxHeight, int iOldBoxWidth, int iOldBoxHeight) {
		super.onSizeChanged(iBoxWidth, iBoxHeight, iOldBoxWidth, iOldBoxHeight);
		sizeUpdated();
	}

	private void sizeUpdated() {
	
		// Size of the current viewing area
		int iBoxWidth = getWidth();
		int iBoxHeight = getHeight();

		// Bars are stacked vertically with a margin between them ; the "+1" text is placed on their right
		int marginBetweenBars=(int)Math.ceil(iBoxHeight*mMarginYRatioBetweenBars);
		int bonus1BinRealHeight=(int)Math.floor((iBoxHeight-(mNbBars-1)*marginBetweenBars)/mNbBars);
		int bonus1BinRealWidth=Math.min(iBoxWidth/2, Globals.convertDpToPixel(16));
		int bonus1TextX=iBoxWidth-bonus1BinRealWidth;

		Bitmap.Config conf = Bitmap.Config.ARGB_8888;

		// (Re)create bitmaps
		if(mBitmapElementLevel3!=null) {
			mBitmapElementLevel3.recycle();
			mBitmapElementLevel3=null;
		}
		if(mBitmapElementLevel2!=null) {
			mBitmapElementLevel2.recycle();
			mBitmapElementLevel2=null;
		}
		if(mBitmapElementLevel1!=null) {
			mBitmapElementLevel1.recycle();
			mBitmapElementLevel1=null;
		}
		if(mBitmapElementLevel0!=null) {
			mBitmapElementLevel0.recycle();
			mBitmapElementLevel0=null;
		}
		// Bitmap.createBitmap throws for a zero or negative width or height. A positive bar height
		// also implies a positive view height.
		if(iBoxWidth>0 && bonus1BinRealWidth>0 && bonus1BinRealHeight>0) {
			mBitmapElementLevel3=Bitmap.createBitmap(bonus1BinRealWidth, bonus1BinRealHeight, conf);
			mBitmapElementLevel2=Bitmap.createBitmap(bonus1BinRealWidth, bonus1BinRealHeight, conf);
			mBitmapElementLevel1=Bitmap.createBitmap(bonus1BinRealWidth, bonus1BinRealHeight, conf);
			mBitmapElementLevel0=Bitmap.createBitmap(bonus1BinRealWidth, bonus1BinRealHeight, conf);
			// Draw on these bitmaps
			Rect fillRectBin=new Rect(0, 0, bonus1BinRealWidth, bonus1BinRealHeight);
			Canvas canvas;
			canvas = new Canvas(mBitmapElementLevel3);
			canvas.drawRect(fillRectBin, getFillPaintForLevel(3));
			canvas = new Canvas(mBitmapElementLevel2);
			canvas.drawRect(fillRectBin, getFillPaintForLevel(2));
			canvas = new Canvas(mBitmapElementLevel1);
			canvas.drawRect(fillRectBin, getFillPaintForLevel(1));
			canvas = new Canvas(mBitmapElementLevel0);
			canvas.drawRect(fillRectBin, getFillPaintForLevel(0));
			// Recreate final bitmaps
			if(mBitmapFinalLevel0!=null) {
				mBitmapFinalLevel0.recycle();
				mBitmapFinalLevel0=null;
			}
			if(mBitmapFinalLevel1!=null) {
				mBitmapFinalLevel1.recycle();
				mBitmapFinalLevel1=null;
			}
			if(mBitmapFinalLevel2!=null) {
				mBitmapFinalLevel2.recycle();
				mBitmapFinalLevel2=null;
			}
			if(mBitmapFinalLevel3!=null) {
				mBitmapFinalLevel3.recycle();
				mBitmapFinalLevel3=null;
			}
			mBitmapFinalLevel0=Bitmap.createBitmap(iBoxWidth, iBoxHeight, conf);
			canvas=new Canvas(mBitmapFinalLevel0);
			// Final bitmap N draws bars 1..N in the level-N colour and the remaining bars in the
			// level-0 colour.
			drawBars(canvas, bonus1BinRealWidth, bonus1TextX, bonus1BinRealHeight, iBoxHeight, marginBetweenBars, 0, 0, 0);
			mBitmapFinalLevel1=Bitmap.createBitmap(iBoxWidth, iBoxHeight, conf);
			canvas=new Canvas(mBitmapFinalLevel1);
			drawBars(canvas, bonus1BinRealWidth, bonus1TextX, bonus1BinRealHeight, iBoxHeight, marginBetweenBars, 0, 0, 1);
			mBitmapFinalLevel2=Bitmap.createBitmap(iBoxWidth, iBoxHeight, conf);
			canvas=new Canvas(mBitmapFinalLevel2);
			drawBars(canvas, bonus1BinRealWidth, bonus1TextX, bonus1BinRealHeight, iBoxHeight, marginBetweenBars, 0, 0, 2);
			mBitmapFinalLevel3=Bitmap.createBitmap(iBoxWidth, iBoxHeight, conf);
			canvas=new Canvas(mBitmapFinalLevel3);
			drawBars(canvas, bonus1BinRealWidth, bonus1TextX, bonus1BinRealHeight, iBoxHeight, marginBetweenBars, 0, 0, 3);
			
			invalidate(); // Calls onDraw
		}
	}
	
	/**
	 * Bar 1 is at the bottom. Bar i's top is boxHeight - i*barHeight - (i-1)*margin. With 100/30/5
	 * the tops are 70, 35 and 0, so the three bars fill the height exactly.
	 */
	private void drawBars(Canvas iCanvas, int iBonus1BinRealWidth, int iTextX, int iBonus1BinRealHeight, int iBoxHeight, int iMarginBetweenBars, int iVx, int iVy, int iFillLevel) {
		// The label starts just right of the bars: a width of 32 gives ceil(35.2) = 36.
		final int textX=(int)Math.ceil(iVx+1.1*iBonus1BinRealWidth);
		Rect drawRect, fillRectBin;
		drawRect=new Rect(textX, iVy, iTextX, iBoxHeight);
		for(int i=0; i<mNbBars; i++) {
			int binNum=i+1;
			// Bars above the current level use the level-0 bitmap.
			int fillLevel=((iFillLevel>=binNum)?iFillLevel:0);
			int dBottom=i>0?(i*iMarginBetweenBars):0;
			fillRectBin=new Rect(iVx, iVy+iBoxHeight-binNum*iBonus1BinRealHeight-dBottom, iBonus1BinRealWidth, iBonus1BinRealHeight);
			switch(fillLevel) {
				case 3:
					if(mBitmapElementLevel3!=null) {
						iCanvas.drawBitmap(mBitmapElementLevel3, fillRectBin.left, fillRectBin.top, null);
					} 
					break;
				case 2:
					if(mBitmapElementLevel2!=null) {
						iCanvas.drawBitmap(mBitmapElementLevel2, fillRectBin.left, fillRectBin.top, null);
					} 
					break;
				case 1:
					if(mBitmapElementLevel1!=null) {
						iCanvas.drawBitmap(mBitmapElementLevel1, fillRectBin.left, fillRectBin.top, null);
					} 
					break;
				case 0:
					if(mBitmapElementLevel0!=null) {
						iCanvas.drawBitmap(mBitmapElementLevel0, fillRectBin.left, fillRectBin.top, null);
					} 
					break;
			}
		}
		// Text +1
		String text="+1";
		// The label is green only when every bar is filled.
		Paint textPaint = (iFillLevel==mNbBars?HPaintStyles.bonusEnabledTextColor:HPaintStyles.bonusDisabledTextColor);
		Rect textBounds=new Rect(); 
		textPaint.getTextBounds(text, 0, text.length(), textBounds); // Returns the size of the text, but we don't use this
		iCanvas.drawText(text, drawRect.left, drawRect.top+textPaint.getTextSize(), textPaint); // draw the text for "+1" := draw string s from drawRect.left, and Y := Y top + textSize in pixels
	}
	
	private Paint getFillPaintForLevel(int iLevel) {
		switch(iLevel) {
			case 3: return HPaintStyles.level3FillColor;
			case 2: return HPaintStyles.level2FillColor;
			case 1: return HPaintStyles.level1FillColor;
			default: return HPaintStyles.level0FillColor;
		}
	}
	
	/**
	 * Overrides the superclass method
	 * Should be light to process, because it is executed in the main thread
	 */
	@Override
	protected void onDraw(Canvas iCanvas) {
		super.onDraw(iCanvas);
		// Draw the pre-rendered bitmap matching the current level
		Bitmap bitmap=null;
		switch(mBonusValue) {
			case 3: bitmap=mBitmapFinalLevel3; break;
			case 2: bitmap=mBitmapFinalLevel2; break;
			case 1: bitmap=mBitmapFinalLevel1; break;
			default: bitmap=mBitmapFinalLevel0;
		}
		if(bitmap!=null) {
			iCanvas.drawBitmap(bitmap, 0, 0, null);
		}
	}
	
}
