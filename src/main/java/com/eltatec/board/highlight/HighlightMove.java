package com.eltatec.board.highlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.eltatec.board.ChessBoard;
import com.eltatec.board.ChessBoardPropertiesListener;
import com.eltatec.lib.chess.Area64Utils;

/**
 * Full-board overlay for one move. In ARROW mode this view paints the arrow itself in onDraw. In
 * AREA mode it passes the from- and to-squares to two HighlightArea views.
 */
public class HighlightMove extends View implements ChessBoardPropertiesListener
{
    private ChessBoard mCb = null;

	// the view supports two types of display: as arrow, as image on full square
	public enum Type { ARROW(0), AREA(1), NONE(-1);
		private int value;
		Type(int value) {this.value = value;}
		public int getValue() {return value;}
	}
	// filling style for arrow or area
	public enum Style { LASTMOVE(0), CURRENTMOVE(1), PREMOVE(2), INCHECK(3), POSSIBLEMOVE(4);
		private int value;
		Style(int value) {this.value = value;}
		public int getValue() {return value;}
	}
	
	private String sEnvName = "";
	
	private Type iType = Type.AREA;				// current type 
	private Style iStyle = Style.LASTMOVE;		// current style
	
	private int iAreaSizePx = -1;		// Current area size in pixel (entire board): left-right, top-bottom
	
	/**
	 * -1 means no square. If either end is negative, no arrow is drawn.
	 */
	private int nAreaFrom = -1;				// area num from which move is made.
	private int nAreaTo = -1;				// area num to which move is made.
	private int nNumber = -1;				// -1 = no number displayed.

	private Object data = null;
	
	Paint mPaintArrowFill = new Paint();		// arrow filling
	Paint mPaintArrowStroke = new Paint();		// arrow border
	Paint mPaintCircleFill = new Paint();		// circle filling
	Paint mPaintText = new Paint();				// move number
	
	private boolean mUseBitmapCache = false;
	private Bitmap mBitmap = null;

	/**
	 * Index 0 is the from-square highlight and index 1 is the to-square highlight. The other
	 * methods rely on this order.
	 */
	HighlightArea highlArea[] = new HighlightArea[2];		

	public HighlightMove(ChessBoard board, Context context, String sEnvName, 
			Type iType, Style iStyle, int nAreaFrom, int nAreaTo)
	{
		super(context);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mUseBitmapCache==false)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		mCb = board;
		
		// general
		this.sEnvName = sEnvName;
		
		this.iType = iType;
		this.iStyle = iStyle;
		
		this.nAreaFrom = nAreaFrom;
		this.nAreaTo = nAreaTo;

		// Create all the Paint data
		mPaintArrowFill.setStyle(Paint.Style.FILL);
		mPaintArrowFill.setAntiAlias(true);
		mPaintArrowStroke.setStyle(Paint.Style.STROKE);
		mPaintArrowStroke.setAntiAlias(true);
		mPaintCircleFill.setStyle(Paint.Style.FILL);
		mPaintCircleFill.setAntiAlias(true);
		mPaintText.setStyle(Paint.Style.FILL);
		mPaintText.setAntiAlias(true);
		
		// create 2 highlight areas for from- and to-area
		highlArea[0] = new HighlightArea(board, context, sEnvName, 
				convertMoveStyleToAreaStyle(iStyle), HighlightArea.Destination.FROM, iType == Type.AREA ? nAreaFrom : -1);

		highlArea[1] = new HighlightArea(board, context, sEnvName, 
				convertMoveStyleToAreaStyle(iStyle), HighlightArea.Destination.TO, iType == Type.AREA ? nAreaTo : -1);

		// layout covering the whole board
		setLayoutParams(new RelativeLayout.LayoutParams(mCb.getBoardSize(), mCb.getBoardSize()));
		// The view adds itself to the board's over-pieces layout, so callers must not add it
		// again.
		board.getOverPiecesLayout().addView(this);

		// Colours are set before the first pvUpdate invalidates the view, so the first draw
		// already uses the style's paints.
		updatePaints();			// set drawing attributes
		pvUpdate();				// show data
	}
	
	public HighlightMove(ChessBoard board, Context context, String sEnvName, 
			Type iType, Style iStyle)
	{
		// Both squares start at -1, so nothing shows until setAreas is called.
		this(board, context, sEnvName, iType, iStyle, -1, -1);
	}
	
	/*****************************************************************************************
	 * set the highlight areas
	 ****************************************************************************************/
	public void setAreas(int nAreaFrom, int nAreaTo)
	{
		this.nAreaFrom = nAreaFrom;
		this.nAreaTo = nAreaTo;
		
		pvUpdate();
	}
	
	/*****************************************************************************************
	 * set the number displayed on the arrow
	 ****************************************************************************************/
	public void setNumber(int nNumber) 
	{
		this.nNumber = nNumber;
		
		pvUpdate();
	}

	/**
	 * Switching to ARROW clears both square highlights so they do not show under the arrow.
	 * Switching back to AREA restores them through pvUpdate.
	 */
	public void setType(Type iType) 
	{
		this.iType = iType;

		if (iType == Type.ARROW)
		{
			highlArea[0].setArea(-1);
			highlArea[1].setArea(-1);
			vRebuildArrow();
		}
		
		updatePaints();			// set drawing attributes

		pvUpdate();
	}

	/**
	 * In AREA mode this pushes the stored squares into the two area views. Every type ends in
	 * invalidate, so onDraw runs again.
	 */
	private void pvUpdate()
	{
		if (iType == Type.ARROW)
		{
			vRebuildArrow();
		}
		else
		{
			if ( iType == Type.AREA)
			{
				highlArea[0].setArea(this.nAreaFrom);
				highlArea[1].setArea(this.nAreaTo);
			}
			else
			{
				highlArea[0].setArea(-1);
				highlArea[1].setArea(-1);
			}
		}
		
		invalidate();
	}
	
	
	/*****************************************************************************************
	 * Called when size of chess board has changed.
	 ****************************************************************************************/
	public void updateSize()
	{
		setLayoutParams(new RelativeLayout.LayoutParams(mCb.getBoardSize(), mCb.getBoardSize()));
		pvUpdate();
	}
	
	/*****************************************************************************************
	 * (re)create the rotated bitmap
	 ****************************************************************************************/
	public void vRebuildArrow()
	{
		if (!mUseBitmapCache) return;

		// prior to any of this: check if sizes are ok first.
		int nBoardSize = mCb.getBoardSize();
		int nAreaSize = mCb.getSquareSize();
		int nSide = mCb.getSide();
		
		if (nAreaSize <= 0) return;

		if (mUseBitmapCache)
		{
			if (nAreaFrom < 0 || nAreaTo < 0)
			{
				if (mBitmap!=null)
					mBitmap.eraseColor(Color.TRANSPARENT);
				return;
			}

			// The cached bitmap is rebuilt only when the board size has changed. Otherwise it is
			// cleared and reused.
			if (mBitmap!=null && mBitmap.getWidth() != nBoardSize )
			{
				// Frees the old pixel buffer before a bitmap of the new size is allocated.
				mBitmap.recycle();
				mBitmap = null;
			}
			if (mBitmap==null)
				mBitmap = Bitmap.createBitmap(nBoardSize, nBoardSize, Bitmap.Config.ARGB_8888);
			else
				mBitmap.eraseColor(Color.TRANSPARENT);
			
			// render arrow to bitmap
			Canvas c = new Canvas(mBitmap);

			drawArrowToCanvas(c);
		}
		
	}

	/*****************************************************************************************
	 * update colors etc from styles
	 ****************************************************************************************/
	private void updatePaints() 
	{
		mPaintText.setColor(Color.parseColor("#333333"));
		mPaintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		
		switch (iStyle)
		{
			case LASTMOVE:
				// Arguments are alpha, red, green, blue. At 204 the arrow is about 80% opaque,
				// while the number circle stays fully opaque so the digits stay legible.
				mPaintArrowFill.setARGB(204, 48,173,71);
				mPaintCircleFill.setARGB(255, 48,173,71);
				mPaintArrowStroke.setARGB(229, 0,0,0);
    			mPaintArrowStroke.setShadowLayer(1, 0, 0, Color.parseColor("#333333"));
				break;
			case CURRENTMOVE:
				mPaintArrowFill.setARGB(76, 20,203,235);
				mPaintCircleFill.setARGB(255, 20,203,235);
				mPaintArrowStroke.setARGB(255, 10,163,245);
    			mPaintArrowStroke.setShadowLayer(1, 0, 0, Color.parseColor("#333333"));
				break;
			case PREMOVE:
				mPaintArrowFill.setARGB(178, 66,248,243);
				mPaintCircleFill.setARGB(255, 66,248,243);
				mPaintArrowStroke.setARGB(229, 0,0,0);
    			mPaintArrowStroke.setShadowLayer(1, 0, 0, Color.parseColor("#333333"));
				break;
			case INCHECK:
				mPaintArrowFill.setARGB(255, 171,54,70);
				mPaintCircleFill.setARGB(255, 171,54,70);
				mPaintArrowStroke.setARGB(255, 160,29,30);
    			mPaintArrowStroke.setShadowLayer(1, 0, 0, Color.parseColor("#333333"));
				break;
			case POSSIBLEMOVE:
				mPaintArrowFill.setARGB(127, 66,248,243);
				mPaintCircleFill.setARGB(255, 66,248,243);
				mPaintArrowStroke.setARGB(0, 0,0,0);
    			mPaintArrowStroke.setShadowLayer(1, 0, 0, Color.parseColor("#333333"));
				break;
			default:
				break;
		}
	}

	// convert string "area" or "arrow" or "none" to an enumeration value
	public static Type convertMoveTypeStringToVal(String s)
	{
		// Matching is case-sensitive. Any unknown string falls back to ARROW. A null string throws
		// NullPointerException.
		switch (s) {
			case "area":
				return Type.AREA;
			case "none":
				return Type.NONE;
			case "arrow":
				return Type.ARROW;
			default:
				return Type.ARROW;
		}
	}

    /*****************************************************************************************
     * set data of this highlight. This can be anything.
     ****************************************************************************************/
    public void setData(Object data)
    {
        this.data = data;
    }

    /*****************************************************************************************
     * return data of this highlight. This can be anything.
     ****************************************************************************************/
    public Object getData()
    {
        return this.data;
    }


	// ChessBoardPropertiesListener interface
	public void chessboardStyleChanged()
	{
		// The two area views receive the style change before this view redraws.
		highlArea[0].chessboardStyleChanged();
		highlArea[1].chessboardStyleChanged();
			
		pvUpdate();
	}
	
	public void chessboardSideChanged(int iSide)
	{
		updatePosition();
		pvUpdate();
		
		// Side changes are forwarded to both square highlights after this view has updated.
		if (highlArea[0]!= null) highlArea[0].chessboardSideChanged(iSide);
		if (highlArea[1]!= null) highlArea[1].chessboardSideChanged(iSide);
	}
	
	public void chessboardSizeChanged ()
	{
		updateSize();
		
		// This view is resized first, then each square highlight.
		highlArea[0].chessboardSizeChanged();
		highlArea[1].chessboardSizeChanged();
	}

	public void updatePosition()
	{
	}

	/*****************************************************************************************
	 * Draw the actual arrow on the given Canvas.
	 * The arrow ends are placed 30% / 70% into the from- and to-squares,
	 * depending on the direction of the move.
	 ****************************************************************************************/
	private void drawArrowToCanvas(Canvas c)
	{
		int nBoardSize = mCb.getBoardSize();
		int nAreaSize = mCb.getSquareSize();
		int nSide = mCb.getSide();
		if (nAreaSize <= 0) return;
		if (nAreaFrom < 0 || nAreaTo < 0) return;
		
		// top-left corners of the from- and to-squares
		Point fromPoint = Area64Utils.getPositionFromArea(nAreaFrom, nAreaSize, nSide);
		Point toPoint = Area64Utils.getPositionFromArea(nAreaTo, nAreaSize, nSide);
		Point ctr = new Point(fromPoint.x + nAreaSize/2, fromPoint.y + nAreaSize/2);
		
		// rotate relative to the from-square center
		Point horPoint = new Point(ctr.x + 50, ctr.y);
		
		// calculate line width
		double dStrokeSize = Math.min(Math.max(2, 0.08 * (double)nAreaSize), 12); // float for accuracy
		int nStrokeSize = (int)Math.ceil(dStrokeSize);			// convert to int
		
		int nHeadWidth = nStrokeSize * 3;	// The thickness of the arrow head
		int nHeadLen = nHeadWidth * 1;		// The length of the arrow head
		int circDia = (int)Math.ceil((double)nHeadWidth * 1.2);	// circle diameter
		int fontSize = (int)Math.floor((double)circDia * 0.8);					// fontsize for number in circle
		
		double xAngle = 0;
		Path mPath = new Path();
		
		int dirX, dirY;		// 1, 0 or -1
		
		// determine direction to draw the arrow
		dirX = toPoint.x - fromPoint.x == 0 ? 0 : (toPoint.x - fromPoint.x >= 0 ? 1 : -1);
		dirY = fromPoint.y - toPoint.y == 0 ? 0 : (fromPoint.y - toPoint.y >= 0 ? 1 : -1);
		
		// correct coordinates
		if (dirX == 1)
		{
			// The ends sit at 70%/30% of the squares so the arrow leaves the edge facing the
			// target and stops just inside the to-square. On a 100 px board, from x 0 to x 300
			// becomes 70 to 330. Straight lines use the centre (50%).
			fromPoint.x = (int)(fromPoint.x + 0.7 * nAreaSize);
			toPoint.x = (int)(toPoint.x + 0.3 * nAreaSize);
		}
		else if (dirX == -1)
		{
			fromPoint.x = (int)(fromPoint.x + 0.3 * nAreaSize);
			toPoint.x = (int)(toPoint.x + 0.7 * nAreaSize);
		}
		else
		{
			fromPoint.x = (int)(fromPoint.x + 0.5 * nAreaSize);
			toPoint.x = (int)(toPoint.x + 0.5 * nAreaSize);
		}
		if (dirY == 1)
		{
			fromPoint.y = (int)(fromPoint.y + 0.3 * nAreaSize);
			toPoint.y = (int)(toPoint.y + 0.7 * nAreaSize);
		}
		else if (dirY == -1)
		{
			fromPoint.y = (int)(fromPoint.y + 0.7 * nAreaSize);
			toPoint.y = (int)(toPoint.y + 0.3 * nAreaSize);
		}
		else
		{
			fromPoint.y = (int)(fromPoint.y + 0.5 * nAreaSize);
			toPoint.y = (int)(toPoint.y + 0.5 * nAreaSize);
		}
		
		// Get the arrow (line) length
		int arrowLength = fromPoint.y - toPoint.y;  // up/down distance
		// total hypotenuse (e) is the arrow length
        double e = Math.sqrt( (fromPoint.x - toPoint.x) * (fromPoint.x - toPoint.x)
        		+ arrowLength * arrowLength);

		// Get the rotation angle of the arrow
		xAngle = Math.toDegrees(Math.atan2(toPoint.y - fromPoint.y, toPoint.x - fromPoint.x) * -1);

		// line length without the head
		arrowLength = (int)(e - nHeadLen);

        mPath.reset();				// Clear the old path if any

    	// Save the canvas state
    	c.save();
		
		// Set the arrow position
		c.translate(fromPoint.x, fromPoint.y);

		// Rotate the arrow
		c.rotate((float)-xAngle);
				
		// Draw the arrow line
		mPath.reset();
		int lx = 0;
		int ly = 0;
		mPath.moveTo(lx,ly);
		lx = arrowLength;
		mPath.lineTo(lx,ly);
		
		// The fill paint strokes the shaft, then it must go back to FILL so the head triangle is
		// filled.
		mPaintArrowFill.setStyle(Paint.Style.STROKE);
		mPaintArrowFill.setStrokeWidth(nStrokeSize);
		c.drawPath(mPath,mPaintArrowFill);
		mPaintArrowFill.setStyle(Paint.Style.FILL);    		

		// draw head
		mPath.reset();
		// Triangle: half the head width on each side of the shaft end, with the tip one head
		// length further on.
		mPath.moveTo(lx,ly);
		ly = -(nHeadWidth)/2;
		mPath.lineTo(lx,ly);
		lx = arrowLength + nHeadLen;
		ly = 0;					// already 0, is needed as point in center of line
		mPath.lineTo(lx,ly);
		lx = arrowLength;
		ly = (nHeadWidth)/2;
		mPath.lineTo(lx,ly);
		lx = arrowLength;
		mPath.lineTo(lx,0);

		c.drawPath(mPath, mPaintArrowFill);
        

		// draw circle with number in it
		if (nNumber > -1)
		{
			// draw circle for number
			lx =  arrowLength / 2;
			ly = 0;
			c.drawCircle(lx, ly, circDia/2, mPaintCircleFill);

			// draw number in circle

			// correct canvas transformations to fix text reverse
			c.translate(lx, ly);								// correct rotationpoint towards circle center
			c.rotate((float)xAngle);							// rotate in other direction: rotate back the original value
			c.translate(-arrowLength / 2, 0);
			
			mPaintText.setTextAlign(Paint.Align.CENTER);
			mPaintText.setTextSize(fontSize);
			Rect bounds = new Rect();
			String s = Integer.toString(nNumber);
			mPaintText.getTextBounds(s, 0, s.length(), bounds);	// for text height
			// Baseline at half the text height so the digits sit roughly centred vertically in the
			// circle.
			c.drawText(s, lx , bounds.height()/2, mPaintText);
		}
		
		// Restore the canvas back to its original state
		c.restore();
			

	}
	
	/*****************************************************************************************
	 * Main display of the Arrow in arrow mode.
	 ****************************************************************************************/
	@Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

		// Only ARROW draws here. AREA is painted by the HighlightArea views, and NONE draws
		// nothing.
		if (iType == Type.ARROW)
		{
			drawArrowToCanvas(canvas);
		}
		
    }

	/**
	 * All five styles are mapped, so null comes back only for a null style.
	 */
	private static HighlightArea.Style convertMoveStyleToAreaStyle(Style iStyle)
	{
		if (iStyle == Style.LASTMOVE)
			return HighlightArea.Style.LASTMOVE;
		else if (iStyle == Style.CURRENTMOVE)
			return HighlightArea.Style.CURRENTMOVE;
		else if (iStyle == Style.INCHECK)
			return HighlightArea.Style.INCHECK;
		else if (iStyle == Style.POSSIBLEMOVE)
			return HighlightArea.Style.POSSIBLEMOVE;
		else if (iStyle == Style.PREMOVE)
			return HighlightArea.Style.PREMOVE;
		else
			return  null;
	}

	// hit test; not used for this class
	private boolean bHasPixelOnPosition(int x, int y)
	{
		return false;
	}
	
}
