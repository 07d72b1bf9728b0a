/*
 * Shows both sides' captured pieces in one strip. White pieces are packed right to left up to a
 * central separator line, and black pieces run left to right after it. Piece images come from a
 * static cache scaled to 95% of the view height, which is rebuilt on init, on size changes and on
 * board style changes. setMaterialDiff passes bit flags for the changed sides to update. update
 * recomposes the whole view bitmap, redrawing flagged sides from their diffs and reusing each
 * unflagged side's stored strip.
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

import com.eltatec.board.ChessBoardPropertiesListener;
import com.eltatec.board.Piece;
import com.eltatec.config.Globals;
import com.eltatec.data.MaterialDiff;
import com.eltatec.lib.chess.GameEngineStd;

/*
 * Custom view that displays the pieces that both players have captured, separated by a vertical line.
 *
 */

public class MaterialView extends View implements ChessBoardPropertiesListener {
	/**
	 * These are bit flags for update's colval argument, not engine color values; WHITE|BLACK
	 * redraws both sides.
	 */
	private static final int WHITE = 2;
	private static final int BLACK = 4;
	/**
	 * The cache is static and shared by every instance, so each rebuild recycles the images all
	 * instances draw from.
	 */
	private static Bitmap[] aCachedPiecesBitmaps;
	/**
	 * Piece height as a fraction of the view height.
	 */
	private static double piecesSizeHeightRatio = 0.95;
	private static Paint mPaintSep;
	private MaterialDiff mWhiteMaterialDiff = null;
	private MaterialDiff mBlackMaterialDiff = null;
	private Bitmap mBitmap = null;
	/**
	 * The last rendered strip for each side, reused when update redraws only the other side.
	 */
	private Bitmap mBitmapWhites = null;
	private Bitmap mBitmapBlacks = null;

	public MaterialView(Context context) {
		super(context);
		init();
	}
	
	public MaterialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/*
	 * Load images of pieces.
	 */
	public void init(){
		if(mPaintSep == null){
			mPaintSep = new Paint();
			mPaintSep.setStyle(Paint.Style.FILL);
			mPaintSep.setColor(Color.WHITE);			
		}
		updateCacheForPieces();
		update(WHITE|BLACK);
	}
	
	private void updateCacheForPieces(){
		// clear cache
		if(aCachedPiecesBitmaps != null){
			for(int i = 0; i < aCachedPiecesBitmaps.length; i++){
				if(aCachedPiecesBitmaps[i] != null){
					aCachedPiecesBitmaps[i].recycle();
					aCachedPiecesBitmaps[i] = null;
				}
			}
			aCachedPiecesBitmaps = null;
		}		
		// create new cache
		final int height = getHeight();
		// At construction the height is still 0, so the first cache is requested at size 0;
		// onSizeChanged later rebuilds it at the real height.
		final int size = (int)Math.floor((double)height*piecesSizeHeightRatio);
		aCachedPiecesBitmaps = Piece.productCachedPiecesBitmap(size);		
	}
	
	private static Bitmap getCachedPieceBitmap(char piece){
		int p = GameEngineStd.CharToPiece(piece);
		int type = GameEngineStd.piecetype(p);
		int color = GameEngineStd.colorval(p);

		if(aCachedPiecesBitmaps == null){
			return null;
		}
		
		// black pieces are stored after the 6 white ones
		return aCachedPiecesBitmaps[type + (color == GameEngineStd.BLACK ? 6 : 0)];
	}

	/*
	 * Set the captured pieces. 
	 */
	public void setMaterialDiff(MaterialDiff whiteMaterialDiff, MaterialDiff blackMaterialDiff){
		int cols = 0;
		// A missing cache marks both sides, so both are drawn in full once update has rebuilt it.
		if(hasMaterialDiffChanged(mWhiteMaterialDiff, whiteMaterialDiff) || aCachedPiecesBitmaps == null){
			mWhiteMaterialDiff = new MaterialDiff(whiteMaterialDiff);	
			cols |= WHITE;
		}
		if(hasMaterialDiffChanged(mBlackMaterialDiff, blackMaterialDiff) || aCachedPiecesBitmaps == null){
			cols |= BLACK;
			mBlackMaterialDiff = new MaterialDiff(blackMaterialDiff);
		}
		if(cols != 0){
			update(cols);
		}
	}
	
	/*
	 * Get the captured pieces.
	 */
	public MaterialDiff[] getMaterialDiff(){
		MaterialDiff[] diff = new MaterialDiff[2];
		diff[0] = mWhiteMaterialDiff;
		diff[1] = mBlackMaterialDiff;
		return diff;
	}
	
	/*
	 * Compare last captured pieces with new captured pieces.  
	 */
	private boolean hasMaterialDiffChanged(MaterialDiff materialOldDiff, MaterialDiff materialNewDiff){
		// Both null counts as unchanged, exactly one null counts as changed, and otherwise equals
		// decides.
		if(materialOldDiff == null && materialNewDiff != null){
			return true;
		}
		if(materialNewDiff == null && materialOldDiff != null){
			return true;
		}
		if(materialOldDiff == null && materialNewDiff == null){
			return false;
		}
		return (materialOldDiff.equals(materialNewDiff) ? false : true);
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
		updateCacheForPieces();
		update(WHITE|BLACK);
	}

	/*
	 * Update bitmaps if new data was set or view size has changed. 
	 */
	private void update(int colval){
		final int w = getWidth();
		final int h = getHeight();	
		
		if(w <= 0 || h <= 0) return;
			
		final int size = (int)Math.floor((double)h*piecesSizeHeightRatio);
		// Half a piece width is left empty around the separator and split between the two sides.
		final int singleSetw = (int)Math.floor(size/2);
		final int sepw = Globals.convertDpToPixel(2);
		final int sepx = (int)Math.floor(w/2);
		
		if(mBitmap != null){
			mBitmap.recycle();
			mBitmap = null;
		}
		
		// If the cache was cleared, it is rebuilt here and both sides are forced, so neither
		// reuses a strip drawn from the old images.
		if(aCachedPiecesBitmaps == null){
			updateCacheForPieces();
			colval = WHITE|BLACK;
		}
		
		// create bitmap image for current view
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(mBitmap);
		
		// Draw separation
		canvas.drawRect(sepx - sepw/2, 0, sepx + sepw/2, h, mPaintSep);
				
		// Draw material
		final int startWhiteX = (int)Math.floor((w-singleSetw)/2);
		final int startY = (int)Math.floor((h-size)/2);
		if((colval & WHITE) == WHITE){
			// The startWhiteX argument serves as the strip width, not a position, and the white
			// strip is placed at x 0.
			drawMaterialDiff(canvas, startWhiteX, size, 0, startY, GameEngineStd.WHITE, mWhiteMaterialDiff);
		}else if(mBitmapWhites != null){
			canvas.drawBitmap(mBitmapWhites, 0, startY, null);
		}
		
		final int startBlackX = startWhiteX+singleSetw;
		if((colval & BLACK) == BLACK){
			drawMaterialDiff(canvas, startWhiteX, size, startBlackX, startY, GameEngineStd.BLACK, mBlackMaterialDiff);
		}else if(mBitmapBlacks != null){
			canvas.drawBitmap(mBitmapBlacks, startBlackX, startY, null);
		}
		
		invalidate();
	}
	
	/*
	 * Draw the material.
	 */
	private void drawMaterialDiff(Canvas canvas, int w, int size, int x, int y, int colorval, MaterialDiff materialDiff){
		// A null diff recycles that side's stored strip and leaves its area blank.
		if(materialDiff == null){
			if(colorval == 0){
				if(mBitmapWhites != null){
					mBitmapWhites.recycle();
					mBitmapWhites = null;
				}
			}else{
				if(mBitmapBlacks != null){
					mBitmapBlacks.recycle();
					mBitmapBlacks = null;
				}
			}
			return;
		}

		Bitmap mbmp = Bitmap.createBitmap(w, size, Bitmap.Config.ARGB_8888);
		
		if(mbmp == null) return;
		
		final Canvas canvas2 = new Canvas(mbmp);
		
		int sep = (int)Math.floor((double)size/1.5);
		int overlap = (int)Math.floor((double)size*0.3);		
		Bitmap bitmap = null;
		Rect rect = null;
		
		int px = 0;
		if(colorval == 0){
			if(mBitmapWhites != null){
				mBitmapWhites.recycle();
				mBitmapWhites = null;
			}
			mBitmapWhites = mbmp;
			// white pieces are drawn from right to left
			px = w-size+0;
			overlap *= -1;
			sep *= -1;
		}else{
			if(mBitmapBlacks != null){
				mBitmapBlacks.recycle();
				mBitmapBlacks = null;
			}	
			mBitmapBlacks = mbmp;
			px = 0;
		}

		// Pieces are drawn in this fixed order. Pieces of one type overlap, stepping by 30% of
		// size, and each non-empty type is followed by a step of size / 1.5.
		final char aPiecesChars[] = new char[]{'Q', 'R', 'N', 'B', 'P'};	
		final int aNbPieces[] = new int[]{materialDiff.queens, materialDiff.rooks, materialDiff.knights, materialDiff.bishops, materialDiff.pawns};
		
		for(int j = 0; j < aNbPieces.length; j++){
			int nbPieces = aNbPieces[j];
			
			char p = aPiecesChars[j];
			// Uppercase letters pick white images and lowercase letters black images from the
			// static cache; a null entry leaves a blank step.
			bitmap = getCachedPieceBitmap((colorval == 0 ? p : Character.toLowerCase(p)));
			for(int i = 0; i < nbPieces; i++){
				rect = new Rect(px, 0, px + size, size);
				if(bitmap != null) canvas2.drawBitmap(bitmap, null, rect, null);
				if(i < nbPieces){
					px += overlap;
				}					
			}
			if(nbPieces > 0){
				px += sep;
			}
		}

		// The strip stays stored in mBitmapWhites or mBitmapBlacks, so it is not recycled here.
		canvas.drawBitmap(mbmp, x, y, null);
	}

	/*
	 * Draw stored bitmap.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if(mBitmap != null) canvas.drawBitmap(mBitmap, 0, 0, null);
	}

	/**
	 * Board size and side changes need no action in this view.
	 */
	@Override
	public void chessboardSizeChanged() {
	}

	@Override
	public void chessboardSideChanged(int side) {
	}

	@Override
	public void chessboardStyleChanged() {
		// Only the piece cache is rebuilt here; the composed bitmap that onDraw shows changes at
		// the next update run.
		updateCacheForPieces();
		invalidate();
	}	
	
}
