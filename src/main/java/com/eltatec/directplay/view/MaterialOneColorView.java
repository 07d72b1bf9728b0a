/*
 * Renders one side's captured pieces as an overlapping, left-aligned row into an offscreen bitmap,
 * which onDraw then copies to the screen. update rebuilds that bitmap from the current
 * MaterialDiff and view size. It runs from init, setMaterialDiff and onSizeChanged, and returns
 * early while the view has no size. setColor only stores the side letter, so the change takes
 * effect at the next update.
 */
package com.eltatec.directplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.eltatec.board.Piece;
import com.eltatec.data.MaterialDiff;
import com.eltatec.lib.chess.GameEngineStd;

/*
 * Custom view that displays the pieces that a player captured. 
 *
 */

public class MaterialOneColorView extends View {
	/**
	 * The value 'W' selects white pieces, and any other value selects black.
	 */
	private char mColor = 'W';
	private MaterialDiff mMaterialDiff = null;
	private Bitmap mBitmap = null;
	private static Paint mPaintSep;	

	public MaterialOneColorView(Context context) {
		super(context);
		init();
	}
	
	public MaterialOneColorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/*
	 * Create paint and render the view.
	 */
	public void init(){
		if(mPaintSep == null){
			mPaintSep = new Paint();
			mPaintSep.setStyle(Paint.Style.FILL);
			mPaintSep.setARGB(40, 0, 0, 0);			
		}
		// During construction the view has no size yet, so this call returns without drawing
		// anything.
		update();
	}	
	
	/*
	 * Set which color this class should render.
	 */
	public void setColor(char color){
		mColor = color;
	}

	/*
	 * Set the captured pieces. 
	 */
	public void setMaterialDiff(MaterialDiff md){
		mMaterialDiff = md;
		update();
	}
	
	/*
	 * Handles measuring of the view. 
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthAllowed = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightAllowed = MeasureSpec.getSize(heightMeasureSpec);		
		int width = 0;
		int height = 0;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthAllowed;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(100, widthAllowed);
		} else {
			width = 100;
		}
		if(heightMode == MeasureSpec.EXACTLY){
			height = heightAllowed;
		}else if(heightMode == MeasureSpec.AT_MOST){
			height = Math.min(100, heightAllowed);
		}else{
			// An unconstrained height defaults to 20 pixels, and an unconstrained width to 100.
			height = 20;
		}
		setMeasuredDimension(width, height);
	}	

	/*
	 * Create new bitmaps.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	/*
	 * Update bitmaps if new data was set or view size has changed. 
	 */
	private void update(){
		final int w = getWidth();
		final int h = getHeight();
		
		if(w <= 0 || h <= 0) return;
			
		// Pieces are square and as tall as the view, so the y computed below always works out to
		// 0.
		final int size = h;
				
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
		
		// create bitmap image for current view
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(mBitmap);
		
		// Draw material
		if(mMaterialDiff != null){
			// Only the exact character 'W' maps to the white engine value.
			final int colorval = (mColor == 'W' ? GameEngineStd.WHITE : GameEngineStd.BLACK);
			final int x = 0;
			final int y = (int)Math.floor((h-size)/2);
			drawMaterialDiff(canvas, w, size, x, y, colorval, mMaterialDiff);
		}		
		invalidate();
	}
	
	/*
	 * Draw the material.
	 */
	private void drawMaterialDiff(Canvas canvas, int w, int size, int x, int y, int colorval, MaterialDiff materialDiff){
		// Within one type, each piece advances px by overlap (30% of size); after each non-empty
		// type, px advances by sep (size / 1.5). With size 30, two queens sit at x 0 and 9, then
		// px = 18 + 20 = 38 for the first rook.
		final int sep = (int)Math.floor((double)size/1.5);
		final int overlap = (int)Math.floor((double)size*0.3);		
		Bitmap bitmap = null;
		Rect rect = null;
		
		int px = x;
		
		// draw queens
		bitmap = Piece.getPieceBitmap((colorval == 0 ? 'Q' : 'q'));
		for(int i = 0; i < materialDiff.queens; i++){
			// Each bitmap is scaled into a size-by-size square at the top of the canvas; if a
			// bitmap is missing, that step is left blank.
			rect = new Rect(px, 0, px + size, size);
			if(bitmap != null) canvas.drawBitmap(bitmap, null, rect, null);
			if(i < materialDiff.queens){
				px += overlap;
			}	
		}
		if(materialDiff.queens > 0){
			px += sep;
		}
		// draw rooks
		bitmap = Piece.getPieceBitmap((colorval == 0 ? 'R' : 'r'));
		for(int i = 0; i < materialDiff.rooks; i++){	
			rect = new Rect(px, 0, px + size, size);
			if(bitmap != null) canvas.drawBitmap(bitmap, null, rect, null);
			if(i < materialDiff.rooks){
				px += overlap;
			}			
		}
		if(materialDiff.rooks > 0){
			px += sep;
		}		
		
		// draw knights
		bitmap = Piece.getPieceBitmap((colorval == 0 ? 'N' : 'n'));

		for(int i = 0; i < materialDiff.knights; i++){
			rect = new Rect(px, 0, px + size, size);
			if(bitmap != null) canvas.drawBitmap(bitmap, null, rect, null);
			if(i < materialDiff.knights){
				px += overlap;
			}				
		}
		if(materialDiff.knights > 0){
			px += sep;
		}			
		
		// draw bishops
		bitmap = Piece.getPieceBitmap((colorval == 0 ? 'B' : 'b'));
		for(int i = 0; i < materialDiff.bishops; i++){
			rect = new Rect(px, 0, px + size, size);
			if(bitmap != null) canvas.drawBitmap(bitmap, null, rect, null);
			if(i < materialDiff.bishops){
				px += overlap;
			}				
		}
		if(materialDiff.bishops > 0){
			px += sep;
		}			
		
		// draw pawns
		bitmap = Piece.getPieceBitmap((colorval == 0 ? 'P' : 'p'));
		for(int i = 0; i < materialDiff.pawns; i++){
			rect = new Rect(px, 0, px + size, size);
			if(bitmap != null) canvas.drawBitmap(bitmap, null, rect, null);
			if(i < materialDiff.pawns){
				px += overlap;
			}				
		}		
	}

	/*
	 * Draw stored bitmap.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Before the first sized update there is no bitmap, so nothing is drawn.
		if(mBitmap != null) canvas.drawBitmap(mBitmap, 0, 0, null);
	}	
	
}
