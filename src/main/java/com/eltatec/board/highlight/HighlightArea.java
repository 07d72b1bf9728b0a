/*
 * Draws one translucent highlight on a single board square, as a View one square in size placed on
 * the board's under- or over-pieces layout. The style and destination fixed at construction choose
 * the paint colours; pvUpdate reapplies them, reads the current square size and invalidates, and
 * onDraw paints a filled, outlined square or, for possible moves, a small centred dot. setArea
 * moves the view to an area and hides it for negative areas, while the
 * ChessBoardPropertiesListener callbacks resize, reposition or repaint it when the board changes.
 */
package com.eltatec.board.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.eltatec.board.ChessBoard;
import com.eltatec.board.ChessBoardPropertiesListener;
import com.eltatec.lib.chess.Area64Utils;

public class HighlightArea extends View implements ChessBoardPropertiesListener {

    /**
     * NEUTRAL and FROM share value 0, so getValue cannot tell them apart; updatePaints compares
     * the constants themselves.
     */
    public enum Destination {
        NEUTRAL(0),
        FROM(0),
        TO(1);

        private int value;

        Destination(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Style {
        LASTMOVE(0),
        CURRENTMOVE(1),
        INCHECK(3),
        POSSIBLEMOVE(4),
        PREMOVE(5);

        private int value;

        Style(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String sEnvName = "";
    private Style iStyle = Style.LASTMOVE;
    private Destination iDestination = Destination.NEUTRAL;
    /**
     * Stays -1 until pvUpdate or updateSize reads the square size from the board.
     */
    private int mSquareSize = -1;
    /**
     * Board area index; any negative value means no square and keeps the view hidden.
     */
    private int nArea = -1;
    private Bitmap mBitmap = null;
    private boolean  mUseBitmapCache = false;
    private Paint mPaintFill = new Paint();
    private Paint mPaintStroke = new Paint();


    private ChessBoard mCb;

    public HighlightArea(ChessBoard cb, Context context, String sEnvName, Style iStyle, Destination iDestination, int nArea) {
        super (context);

        // On releases before Lollipop, drawing goes through a software layer unless the bitmap
        // cache is on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!mUseBitmapCache) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        this.mCb = cb;
        this.sEnvName = sEnvName;
        this.iStyle = iStyle;
        this.iDestination = iDestination;
        // Style and destination must be set before pvUpdate because updatePaints picks colours
        // from them, and pvUpdate must come before setArea so mSquareSize is known when the view
        // is positioned.
        pvUpdate();
        setArea(nArea);

        setLayoutParams(new RelativeLayout.LayoutParams(this.mCb.getSquareSize(), this.mCb.getSquareSize()));
        // Possible-move dots go on the layout over the pieces; every other style goes on the
        // layout beneath them.
        if (this.iStyle != Style.POSSIBLEMOVE) {
            cb.getUnderPiecesLayout().addView(this);
        }
        else{
            cb.getOverPiecesLayout().addView(this);
        }
    }

    public HighlightArea(ChessBoard cb, Context context, String sEnvName, Style iStyle, Destination iDestination) {
        this(cb, context, sEnvName, iStyle, iDestination, -1);
    }

    public void updateSize() {
        // The size is stored before updatePosition, which uses it to turn the area into pixel
        // coordinates.
        mSquareSize = this.mCb.getSquareSize();
        setLayoutParams(new RelativeLayout.LayoutParams(mSquareSize, mSquareSize));
        updatePosition();
        pvUpdate();
    }


    public void setArea(int area) {
        nArea = area;
        updatePosition();
        // The view is moved before it is shown, so a highlight that reappears does so at its new
        // square.
        setVisibility(nArea > -1 ? View.VISIBLE : View.GONE);
    }

    private void pvUpdate() {
        updatePaints();

        mSquareSize = mCb.getSquareSize();

        // With the cache on, the highlight is drawn once into a square bitmap that onDraw copies;
        // the bitmap is recreated only when the square size changes and is cleared otherwise.
        if (mSquareSize > 0 && mUseBitmapCache) {
            // First creation of bitmap or size changed
            if (mBitmap != null && mBitmap.getWidth() != mSquareSize) {
                mBitmap.recycle();
                mBitmap = null;
            }
            // Create bitmap
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(mSquareSize, mSquareSize, Bitmap.Config.ARGB_8888);
            }
            // Reset bitmap
            else {
                mBitmap.eraseColor(0x0);
            }
            drawToCanvas(new Canvas(mBitmap));
        }

        invalidate();
    }

    private void drawToCanvas(Canvas canvas) {
        // Skips drawing only when the size is still unknown while a square is assigned.
        if (mSquareSize <= 0 && nArea >= 0) {
            return;
        }

        if (iStyle != Style.POSSIBLEMOVE) {
            // Fills the whole square, then draws a 5-pixel outline along its edge with the stroke
            // paint.
            canvas.drawRect(0, 0, mSquareSize, mSquareSize, mPaintFill);
            mPaintStroke.setStrokeWidth(5);
            canvas.drawRect(0, 0, mSquareSize, mSquareSize, mPaintStroke);
        } else {
            // The dot's radius is a sixth of the square: a square of 90 gives centre 45 and radius
            // 15, with integer division rounding down.
            canvas.drawCircle(mSquareSize / 2, mSquareSize / 2, (mSquareSize / 2) / 3, mPaintFill);
            mPaintStroke.setStrokeWidth(5);
            canvas.drawCircle(mSquareSize / 2, mSquareSize / 2, (mSquareSize / 2) / 3, mPaintStroke);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mUseBitmapCache && mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        } else {
            drawToCanvas(canvas);
        }
    }

    private void updatePaints() {
        switch (iStyle) {
            case LASTMOVE:
                if (iDestination == Destination.FROM) {
                    // The from-square gets a faint fill (alpha 76 of 255) and an opaque outline;
                    // the to-square is filled opaque in the outline colour.
                    mPaintFill.setARGB(76, 48, 173, 71);
                    mPaintStroke.setARGB(255, 4, 196, 146);
                } else if (iDestination == Destination.TO) {
                    mPaintFill.setARGB(255, 4, 196, 146);
                    mPaintStroke.setARGB(255, 4, 196, 146);
                }
                break;

            case CURRENTMOVE:
                if (iDestination == Destination.FROM) {
                    mPaintFill.setARGB(51, 20, 203, 235);
                    mPaintStroke.setARGB(255, 10, 163, 245);
                } else if (iDestination == Destination.TO) {
                    mPaintFill.setARGB(76, 20, 203, 235);
                    mPaintStroke.setARGB(255, 10, 163, 245);
                }
                break;

            case INCHECK:
                // In-check colours ignore the destination.
                mPaintFill.setARGB(178, 171, 54, 70);

                mPaintStroke.setARGB(255, 160, 29, 30);
                break;
            case POSSIBLEMOVE:
                mPaintFill.setARGB(127, 66, 248, 243);
                // A fully transparent stroke leaves the dot with no visible outline.
                mPaintStroke.setARGB(0, 0, 0, 0);
                break;

            case PREMOVE:
                // Both paints are transparent, so a premove area draws nothing visible; the case
                // falls through to default, which only breaks.
                mPaintFill.setARGB(0,0,0,0);
                mPaintStroke.setARGB(0,0,0,0);
            default:
                break;
        }
    }

    @Override
    public void chessboardStyleChanged() {
        pvUpdate();
    }

    @Override
    public void chessboardSideChanged(int nSide) {
        // The position is recomputed from the board's own side, not from nSide.
        updatePosition();
        pvUpdate();
    }

    private void updatePosition() {
        // The point is computed even for a negative area but applied only when a square is set, so
        // a hidden view keeps its old position.
        Point pt = Area64Utils.getPositionFromArea(nArea, mSquareSize, mCb.getSide());
        if (nArea > -1) {
            setX(pt.x);
            setY(pt.y);
        }
    }

    @Override
    public void chessboardSizeChanged() {
        updateSize();
    }



}
