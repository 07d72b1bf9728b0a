/*
 * Draws one chess piece as an Android view and keeps a static cache of piece images shared by
 * every instance. initImages decodes a style's sprite strip of twelve pieces, scales it to twelve
 * squares wide by one high and slices it into aBitmaps, rebuilding only when the style or square
 * size changes. Each Piece holds a type-and-colour code and a board area; onDraw looks its image
 * up in the cache, and updatePosition places the view on that area's square or, while dragging, at
 * the drag point. Until initImages has run every cache entry is null and nothing is drawn.
 */
package com.eltatec.board;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.eltatec.config.Globals;
import com.eltatec.lib.chess.GameEngineStd;

public class Piece extends View {
    public static final char B_KING = 'k';
    public static final char B_QUEEN = 'q';
    public static final char B_ROOK = 'r';
    public static final char B_BISHOP = 'b';
    public static final char B_KNIGHT = 'n';
    public static final char B_PAWN = 'p';
    public static final char W_KING = 'K';
    public static final char W_QUEEN = 'Q';
    public static final char W_ROOK = 'R';
    public static final char W_BISHOP = 'B';
    public static final char W_KNIGHT = 'N';
    public static final char W_PAWN = 'P';
    public static final char NOPIECE = '-';

    /**
     * Key of the form style_size for the images now in aBitmaps; it is empty until initImages
     * first completes.
     */
    private static String     mCurrentImagesProperties = "";
    /**
     * Static, so one image set serves all pieces on all boards; each rebuild recycles the old
     * entries before replacing them.
     */
    private static Bitmap[]   aBitmaps = new Bitmap[13];
    /*
     *  1, 2, 3, 4, 5, 6: White Knight, Bishop, Rook, Queen, King, Pawn
     *  7, 8, 9,10,11,12: Black Knight, Bishop, Rook, Queen, King, Pawn
     *  0: none
     */


    private int  iPieceTypeAndColor = 0;

    private String  sPieceTypeAndColor = "  ";
    private int  iPieceType = 0;
    private int  iPieceColor = -2;


    private String sStyle = "";

    /**
     * Top-left coordinates the view takes while dragging; updatePosition uses them in place of the
     * square's corner.
     */
    private Point           movingPos = new Point(0, 0);

    /**
     * Board area the piece stands on, -1 until setArea; updatePosition passes it to
     * ChessBoard.getSquareRectFromArea.
     */
    private int             areaOn = -1;

    private ChessBoard cb = null;

    private boolean isDragging = false;

    /**
     * Last size given to setSquareSize, -1 before the first call.
     */
    private int squareSize = -1;
    /**
     * Only setSquareSize applies these params to the view; the constructor just stores a set sized
     * to the board's square at that moment.
     */
    private RelativeLayout.LayoutParams layoutParams = null;

    //////////////////////////////////////////////////////////////
    ////////////////// ctor dtor /////////////////////////////////
    //////////////////////////////////////////////////////////////
    public Piece(ChessBoard parentCb) {
        super(parentCb.getContext());

        layoutParams = new RelativeLayout.LayoutParams(parentCb.getSquareSize(),parentCb.getSquareSize());
        cb = parentCb;
    }


    ////////////////////////////////////////////////////////////////
    ////////////////// initImages //////////////////////////////////
    ////////////////////////////////////////////////////////////////
    static public void initImages(String sStyle, int iSquareSize) {
        // A zero or negative size would leave nothing to slice, so the cache is left as it is.
        if(iSquareSize <= 0) return;

        String sCheckProperties = sStyle + "_" + iSquareSize;
        // Same style and size as the cache already holds: skip the decode and keep the current
        // bitmaps.
        if (!mCurrentImagesProperties.isEmpty() && mCurrentImagesProperties.equals(sCheckProperties)) return;

        Resources res = Globals.getAppContext().getResources();

        int iResourcePiecesSprite = getPiecesSprite(sStyle);
        // The strip is forced to exactly twelve squares by one, so cell i starts at x = i *
        // iSquareSize; with size 80 the strip is 960x80 and the cell at position 3 spans x 240 to
        // 320.
        Bitmap bmpPiecesVector = decodeSampledBitmapFromResource(res, iResourcePiecesSprite, iSquareSize * 12, iSquareSize);

        if (iSquareSize > 0) {
            Bitmap.Config picConfig = Bitmap.Config.ARGB_8888;
            // clear the vector
            if (aBitmaps[0] != null) {
                // Old images are recycled before being replaced, so a bitmap handed out earlier by
                // getPieceBitmap can no longer be drawn after a rebuild.
                aBitmaps[0].recycle();
                aBitmaps[0] = null;
            }
            // Slot 0 gets a blank square-sized bitmap for the no-piece index.
            aBitmaps[0] = Bitmap.createBitmap(iSquareSize, iSquareSize, picConfig);

            // pieces
            String sPieceTypesAndColors = "NBRQKPnbrqkp";
            int iPiecesCnt = 12;
            // Loop position i_p picks the sprite cell while the piece code picks the array slot,
            // so the letters must follow the strip's order.
            for (int i_p = 0; i_p < iPiecesCnt; i_p++) {
                int iPTC = GameEngineStd.CharToPiece(sPieceTypesAndColors.charAt(i_p));
                int iPT = GameEngineStd.piecetype(iPTC);
                int iP = GameEngineStd.colorval(iPTC);
                // Slot = piece type, plus 6 for black; getPieceBitmap and drawToCanvas read the
                // cache with the same formula.
                int iPiece = iPT + (iP == GameEngineStd.BLACK ? 6 : 0);

                if (aBitmaps[iPiece] != null) {
                    aBitmaps[iPiece].recycle();
                    aBitmaps[iPiece] = null;
                }
                aBitmaps[iPiece] = Bitmap.createBitmap(bmpPiecesVector, i_p * iSquareSize, 0, iSquareSize, iSquareSize);
            }
        }

        // The key is stored only after all twelve slices exist, so a repeat call with the same
        // style and size returns early.
        mCurrentImagesProperties = sCheckProperties;

        // Only the per-piece slices are kept in the cache, so the full strip is freed here.
        if(bmpPiecesVector != null) bmpPiecesVector.recycle();
    }



    /**
     * Loads a drawable at exactly reqWidth x reqHeight: a bounds-only pass reads the source size,
     * a second pass decodes with a power-of-two subsample, and a final scale fixes any remaining
     * mismatch. Example: a 2400x200 source requested at 960x80 decodes with sample 2 to 1200x100,
     * then scales to 960x80.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth,  int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode allocates no pixels; it only fills outWidth and outHeight for
        // calculateInSampleSize.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);          // Calculate inSampleSize
        options.inJustDecodeBounds = false;                                                 // Decode bitmap with inSampleSize set
        // Without this, decodeResource would rescale for screen density and the decoded size would
        // no longer be the source size divided by the sample.
        options.inScaled = false;                                 // no density scaling

        Bitmap initBitmap = BitmapFactory.decodeResource(res, resId, options);

        // An exact match is returned as is, with no second copy.
        if(initBitmap.getWidth() == reqWidth && initBitmap.getHeight() == reqHeight) {
            return initBitmap;
        }else{
            // scale to the exact requested dimensions
            Bitmap scaledBitmap =  Bitmap.createScaledBitmap(initBitmap, reqWidth, reqHeight, true);

            // createScaledBitmap can return its input, so the decoded bitmap is recycled only when
            // a new one was made.
            if(initBitmap != scaledBitmap) initBitmap.recycle();

            return scaledBitmap;
        }
    }

    /**
     * Picks the largest power of two for which half the source, divided by it, still reaches the
     * request in both directions, so decoding keeps both sides at or above the request. For
     * 2400x200 to 960x80: halves are 1200x100; at 1, 1200 and 100 pass, giving 2; at 2, 600 is
     * below 960, so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;

        int inSampleSize = 1;
        // Sources no larger than requested in both directions keep sample 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

////////////////////////////////////////////////////////////////////
/////////////////// getPiecesSprite ////////////////////////////////
////////////////////////////////////////////////////////////////////
    private static int getPiecesSprite(String sStyle) {
        // Resolves a style to a drawable id by name in the com.eltatec package; getIdentifier
        // gives 0 when no such resource exists, and the default style is then tried once.
        int iResourcePiecesSprite;

        final String sDefaultStyle = "merida_3d";

        String sPiecesSpriteRes = "pieces_" + sStyle + "_fullscreen_xlarge";
        // get the pieces sprite corresponding to the style type,if not found load default
        Resources res = Globals.getAppContext().getResources();
        iResourcePiecesSprite = res.getIdentifier(sPiecesSpriteRes, "drawable", "com.eltatec");

        // The equals check ends the recursion: the default style's own lookup is returned even
        // when it is 0.
        if(iResourcePiecesSprite <= 0 && !sStyle.equals(sDefaultStyle)) {
            iResourcePiecesSprite = getPiecesSprite(sDefaultStyle);
        }

        return iResourcePiecesSprite;
    }


////////////////////////////////////////////////////////////////////
/////////////////// getPiecesSampleDrawable/////////////////////////
////////////////////////////////////////////////////////////////////
    public static Drawable getPiecesSampleDrawable(String sStyle) {
        // pieces
        String sPieceTypesAndColors = "NBRQKPnbrqkp";
        // Builds a preview tile for a style: the white king, queen, knight and bishop from the
        // full-size sprite, laid out iCols to a row.
        String sPieceTypes = "KQNB";
        int iCols = 2;
        // Four pieces over two columns give 2 rows.
        int iRows = (int)Math.ceil(sPieceTypes.length() / iCols);

        int iResourcePiecesSprite = getPiecesSprite(sStyle);

        Bitmap bmpPiecesVector = BitmapFactory.decodeResource(Globals.getResources(), iResourcePiecesSprite);
        // Sprite cells are taken as square, so the strip's height is also the width of one cell.
        int iOriginalSize = bmpPiecesVector.getHeight();
        int iSampleSize = iOriginalSize;

        Bitmap.Config picConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(iSampleSize * iCols,
                                         iSampleSize * iRows,
                                         picConfig);
        Canvas cnv = new Canvas(bmp);

        Rect srcRect = new Rect();
        Rect destRect = new Rect();


        // pieces
        int x = 0, y = 0, cx = 0;


        for (int i = 0; i < sPieceTypes.length(); i++) {
            // Source cell = the letter's position in the strip order times the cell size; K sits
            // at position 4, so it starts at x = 4 * iOriginalSize.
            srcRect.left = sPieceTypesAndColors.indexOf(sPieceTypes.charAt(i)) * iOriginalSize;
            srcRect.top = 0;
            srcRect.right = srcRect.left + iOriginalSize;
            srcRect.bottom = srcRect.top + iOriginalSize;

            destRect.left = x;
            destRect.top = y;
            destRect.right = destRect.left + iSampleSize;
            destRect.bottom = destRect.top + iSampleSize;

            cnv.drawBitmap(bmpPiecesVector,srcRect,destRect, null);

            // next one: get the new x, y
            x += iSampleSize;
            cx++;
            // After each full row x returns to 0 and y moves down one cell, placing K at (0,0), Q
            // at (s,0), N at (0,s) and B at (s,s) for cell size s.
            if(cx == iCols) {
                x = 0;
                cx = 0;
                y += iSampleSize;
            }
        }

        // Only the copy drawn into bmp is kept, so the decoded strip is freed.
        bmpPiecesVector.recycle();


        return new BitmapDrawable(Globals.getResources(), bmp);
    }

    /**
     * Returns the cached image for a piece letter without copying it, so the result is null before
     * initImages and is recycled by the next rebuild with a different style or size.
     */
    public static Bitmap getPieceBitmap(char cPiece) {
        int iPTC = GameEngineStd.CharToPiece(cPiece);
        int iPT = GameEngineStd.piecetype(iPTC);
        int iP = GameEngineStd.colorval(iPTC);
        int iPiece = iPT + (iP==GameEngineStd.BLACK ? 6 : 0);

        /*
         *  1, 2, 3, 4, 5, 6: White Knight, Bishop, Rook, Queen, King, Pawn
         *  7, 8, 9,10,11,12: Black Knight, Bishop, Rook, Queen, King, Pawn
         *  0: none
         */

        return aBitmaps[iPiece];
    }


    /**
     * Makes separate copies of the cached images scaled to iSquareSize, which stay valid after the
     * cache is rebuilt. Returns null for size 0 or when any cached image is smaller than
     * requested, so images are only kept or scaled down; null cache slots stay null.
     */
    public static Bitmap[] productCachedPiecesBitmap(int iSquareSize) {
        Bitmap[] bitmap_pieces = new Bitmap[13];
        Bitmap.Config picConfig = Bitmap.Config.ARGB_8888;

        if(iSquareSize == 0) return null;

        // pieces
        for(int i=0;i<aBitmaps.length;i++) {
            if(aBitmaps[i] == null) {
                bitmap_pieces[i] = null;
            }else{
                // One image that is too small aborts the whole set, and the copies already made
                // are dropped.
                if(aBitmaps[i].getHeight() < iSquareSize) return null;

                bitmap_pieces[i] = Bitmap.createBitmap(iSquareSize, iSquareSize, picConfig);
                Canvas cnv = new Canvas(bitmap_pieces[i]);
                Rect srcRect = new Rect();
                Rect destRect = new Rect();

                srcRect.left = 0;
                srcRect.top = 0;
                srcRect.right = srcRect.left + aBitmaps[i].getWidth();
                srcRect.bottom = srcRect.top + aBitmaps[i].getHeight();

                destRect.left = 0;
                destRect.top = 0;
                destRect.right = destRect.left + iSquareSize;
                destRect.bottom = destRect.top + iSquareSize;

                // Stretches the whole cached image into the square; for example an 80-pixel cache
                // and a 60-pixel request draws 80x80 into 60x60.
                cnv.drawBitmap(aBitmaps[i],srcRect,destRect,null);
            }
        }

        return bitmap_pieces;
    }

    //////////////////////////////////////////////////////
    /////////////////// setSquareSize ////////////////////
    //////////////////////////////////////////////////////
    public void setSquareSize(int iNewSquareSize) {

        squareSize = iNewSquareSize;
        // New params replace the old ones, so the view is laid out at the new square size.
        layoutParams = new RelativeLayout.LayoutParams(squareSize, squareSize);
        setLayoutParams(layoutParams);

        invalidate();
    }

    //////////////////////////////////////////////////////
    ////////////////// drawToCanvas //////////////////////
    //////////////////////////////////////////////////////
    public void drawToCanvas(Canvas cnv, Rect rectdest) {
        int iPieceTypeColorIndex = 0;

        // Same slot formula as initImages; the image is drawn at its own cached size from the
        // rect's top-left, so rectdest's width and height do no scaling.
        iPieceTypeColorIndex = iPieceType + (iPieceColor==GameEngineStd.BLACK ? 6 : 0);
        Bitmap img = aBitmaps[iPieceTypeColorIndex];

        // Entries are null before initImages, and then nothing is drawn.
        if(img != null) cnv.drawBitmap(img, rectdest.left, rectdest.top, null);
    }

    /////////////////////////////////////////////////////////////////
    //////////////////// setArea ////////////////////////////////////
    /////////////////////////////////////////////////////////////////

    public void setArea(int iNewArea) {
        this.areaOn = iNewArea;
    }

    ///////////////////////////////////////////////////
    ////////////////// getArea ////////////////////////
    ///////////////////////////////////////////////////
    public int getArea() {
        return areaOn;
    }

    ///////////////////////////////////////////////////
    ////////////////// setMovingPos ///////////////////
    ///////////////////////////////////////////////////
    public void setMovingPos(int x, int y) {
        movingPos.set(x, y);
    }

    ///////////////////////////////////////////////////
    ////////////////// getMovingPos ///////////////////
    ///////////////////////////////////////////////////
    public Point getMovingPos() {
        return movingPos;
    }

    ///////////////////////////////////////////////
    ////////////////////iGetTypeAndColor() ////////////////
    ///////////////////////////////////////////////
    public int iGetTypeAndColor() {
        return iPieceTypeAndColor;
    }

    //////////////////////////////////////////////////
    ////////////////////cGetTypeAndColor() ////////////////
    //////////////////////////////////////////////////
    public char cGetTypeAndColor() {
        return GameEngineStd.PieceToChar(iPieceTypeAndColor);
    }

    //////////////////////////////////////////////////
    ////////////////////iGetPieceType() ////////////////
    //////////////////////////////////////////////////
    public int iGetPieceType() {
        return iPieceType;
    }
    //////////////////////////////////////////////////
    ////////////////////iGetPieceColor() ////////////////
    //////////////////////////////////////////////////
    public int iGetPieceColor() {
        return iPieceColor;
    }



    //////////////////////////////////////////////////
    //////////////// setTypeAndColor//////////////////
    //////////////////////////////////////////////////
    public void setTypeAndColor(int iNewTypeColor) {
        // An unchanged code returns before the derived fields are recomputed or a redraw is
        // requested.
        if(iPieceTypeAndColor == iNewTypeColor) return;

        iPieceTypeAndColor = iNewTypeColor;
        sPieceTypeAndColor = GameEngineStd.PieceTo2Char(iPieceTypeAndColor);

        // Type and colour are split out once here so drawToCanvas can pick the cache slot without
        // decoding the code on each draw.
        iPieceType = GameEngineStd.piecetype(iPieceTypeAndColor);
        iPieceColor = GameEngineStd.colorval(iPieceTypeAndColor);


        invalidate();
    }


    //////////////////////////////////////////////////
    ///////////////////////// setDragging ///////////
    //////////////////////////////////////////////////
    public void setDragging(boolean bValue) {
        if (isDragging == bValue) return;
        isDragging = bValue;

        // Only the start of a drag raises the piece above its siblings; ending a drag leaves the
        // z-order as it is.
        if (isDragging == true) {
            toFront();
        }
    }

    //////////////////////////////////////////////////
    ///////////////////// toFront() //////////
    //////////////////////////////////////////////////
    public void toFront() {
        bringToFront();
    }

    //////////////////////////////////////////////////
    ///////////////////////////// updatePosition /////////////
    //////////////////////////////////////////////////
    public void updatePosition() {
        // Position comes from the board's square for areaOn, except while dragging, when movingPos
        // replaces the corner.
        Rect rectSquare = cb.getSquareRectFromArea(areaOn);

        if (isDragging == true) {
            rectSquare.left = movingPos.x;
            rectSquare.top = movingPos.y;
        }

        // setX and setY are called only when the position actually differs.
        if(getX() != rectSquare.left || getY() != rectSquare.top) {
            setX(rectSquare.left);
            setY(rectSquare.top);
        }
    }

    //////////////////////////////////////////////////
    ///////////////////////////// redraw /////////////
    //////////////////////////////////////////////////
    public void redraw() {
        invalidate();
    }

    protected void onDraw(Canvas cnv) {
        super.onDraw(cnv);
        // The rect covers the whole canvas, but drawToCanvas uses only its top-left corner.
        Rect rectdest = new Rect(0, 0, cnv.getWidth(), cnv.getHeight());
        drawToCanvas(cnv, rectdest);
    }
}
