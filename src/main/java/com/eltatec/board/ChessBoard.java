/*
 * Hosts an interactive chess board view that stacks layers for frame, coordinates, board image,
 * highlights and 64 Piece views, and turns touches into moves checked by a GameEngineStd. Touches
 * flow through mOnTouchListener, which chooses between drag-and-drop, tap-tap ("2time") moves and
 * premoves, then passes the squares to pvMove_Validate or pvPremove_Validate. Accepted moves go
 * through bMakeMoveOnBoard, which updates the engine and, only at the live position, the piece
 * views, after which listeners are notified. The state shared by all of this is curMove,
 * iReplayPos, iSide and iPlayerColor. The constructor runs initBoard before bStartNewGame because
 * game setup indexes aPieces and the premove and highlight helpers that initBoard creates.
 */
package com.eltatec.board;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.eltatec.R;
import com.eltatec.board.config.ChessBoardConfig;
import com.eltatec.board.config.ChessBoardConfigListener;
import com.eltatec.board.highlight.HighlightCurrentMove;
import com.eltatec.board.highlight.HighlightLastMove;
import com.eltatec.board.highlight.HighlightMove;
import com.eltatec.board.highlight.HighlightPossibleMoves;
import com.eltatec.config.Globals;
import com.eltatec.data.TimeControl;
import com.eltatec.lib.chess.Area64Utils;
import com.eltatec.lib.chess.GameEngineStd;
import com.eltatec.lib.chess.Move;
import com.eltatec.lib.chess.MoveAreas;
import com.eltatec.lib.chess.MovePlayed;
import com.eltatec.managers.SoundManager;
import com.eltatec.managers.ToastManager;

import java.util.Vector;

public class ChessBoard extends RelativeLayout implements ChessBoardConfigListener
{		
	/**
	 * When true, fireMovePlayed and fireMoveAdded set iPlayerColor to the side to move after every
	 * move, so one user can play both colors.
	 */
	private boolean bTestMode = false;
	
	/**
	 * Upper bound for the premove-removal tip in pvPremove_Validate, counted in a stored
	 * preference so the count carries across launches.
	 */
	public static final int MAX_PREMOVE_REMOVE_WARNING_DISPLAY_TIMES = 3;
	private Context mContext;
	private String sEnvName = "";
	private Piece[] aPieces;
	private int iSide = 0; // side shown at the bottom : 0 or 128
	private String mBoardStyle = ChessBoardConfig.board;
	private String mPiecesStyle = ChessBoardConfig.pieces;
	private boolean mWithFrame = true;
	private boolean mWithCoords = true;
	private int iReplayPos = -1; // -1=beginning pos, -2=initial pos
	/**
	 * Replaced by every bStartNewGame call; everything that reads moves or positions goes through
	 * it.
	 */
	private GameEngineStd game;
	/**
	 * Color the user may move, compared with piece colors and with the engine's side to move in
	 * every authorization check; BOTH lets either color pass pbIsPieceAuthorized.
	 */
	private int iPlayerColor = 0;
	
	private HighlightPossibleMoves highlPossibleMoves = null;
	private HighlightCurrentMove highlCurrentMove = null;
	private HighlightLastMove highlLastMove = null;
	private Premove premove = null;
	
	private ImageView mImgViewFrame;
	private ImageView mImgViewBoard;
	private View mViewFrameBorder;
	private View mViewCoords;
	private PiecesView mViewPieces;
	private RelativeLayout mViewUnderPieces;
	private RelativeLayout mViewOverPieces;
	/**
	 * Only used until the first layout; updateSize recomputes it from the view width, and
	 * mBoardSize is always eight squares.
	 */
	private int mSquareSize = 50;
	private int mBoardSize = mSquareSize * 8;
	/**
	 * Gap from the view edge to the board on each side; mBoardBorderMargin is the border strip
	 * width, 1 px with a frame, or the whole margin without one.
	 */
	private int mBoardMargin = 0;
	private int mBoardBorderMargin = 0;

    // move validation results returned by the game engine
    private static final int MOVE_WITHOUT_CHECK = 1 ;
    private static final int MOVE_WITH_CHECK = 2 ;
    
    /**
     * Command values for replayMove, not positions: its switch maps them to half-move indices
     * before bCanReplayMove checks the range.
     */
    public static final int FIRST_MOVE = 100000;
    public static final int LAST_MOVE = 100001;
    public static final int NEXT_MOVE = 100002;
    public static final int PREVIOUS_MOVE = 100003;
	
	/**
	 * Static, so shared by every ChessBoard in the process: after the first accepted premove the
	 * tip counter is no longer consulted.
	 */
	private static boolean mHasPremoved = false;

	/**
	 * Gesture state: iCurrentMoveAreaFrom is the pressed square, i2TimeMoveAreaFrom the square
	 * selected for a tap-tap move, nCurrentMoveLastAreaOn the last square hovered during a drag;
	 * -1 means none, and pvMove_Reset replaces the whole object.
	 */
	CurrentMove curMove = new CurrentMove();	

	private final Vector<ChessBoardPropertiesListener> mListenersProperties = new Vector<ChessBoardPropertiesListener>();
	private final Vector<ChessBoardGameListener> mListenersGame = new Vector<ChessBoardGameListener>();	
	private Object classLock = new Object();
	
	private boolean mIsDragging = false; // true while a piece is being dragged
	private boolean mCanDrag = false; // set when touch down is done on a draggable piece
	/**
	 * Turns true once the finger leaves the dead zone around mDraggingOriginalPos; until then the
	 * dragged piece snaps to the hovered square.
	 */
	private boolean mDraggingHasMoved = false;
	private Point mDraggingOriginalPos = new Point();
	
	/**
	 * Built by updateCoords and drawn by CoordsView; recycled and rebuilt on each size or side
	 * change.
	 */
	private Bitmap mBitmapCoords = null;
	private Paint mPaintCoords = null;
	
	/**
	 * Resource last set on mImgViewBoard, so updateBoardImg skips reloading the same drawable; -1
	 * makes the first call load.
	 */
	private int mBoardImgResId = -1;
	
	/**
	 * The open promotion dialog, if any; hidePromotionChoice dismisses it and clears this field.
	 */
	private Promotion mDlgPromotion = null;
	
	/**
	 * Paints the cached coordinate bitmap; nothing is drawn when the frame is off, hideCoordinates
	 * is set or mWithCoords is false, even if the bitmap exists.
	 */
	public class CoordsView extends View   
	{   
		public CoordsView(Context context) 
		{   
			super(context);   
		}   

		@Override
		protected void onDraw (Canvas canvas)
		{
			super.onDraw(canvas);
	
			if (mBitmapCoords!=null)
			{
				if (bMustShowFrame() && mWithCoords)
				{
					canvas.drawBitmap(mBitmapCoords, 0,0, null);
				}
			}
		}
     }	
	
	/**
	 * Container for the 64 Piece views; each method fans one size, refresh or drag change out to
	 * them.
	 */
	public class PiecesView extends RelativeLayout
	{
        public boolean isDragging = false;
        
		public PiecesView(Context context)
		{   
			super(context);   
		}   
		
		public void setSquareSize(int newSquareSize)
		{
			for (int i=0;i<64;i++)
			{
				aPieces[i].setSquareSize(newSquareSize);			
			}		
			refresh();
		}
		
		public void refresh()
		{
			for (int i=0;i<64;i++) aPieces[i].updatePosition();
		}
		
		/**
		 * During a gesture only the pressed square's piece moves, so only it is repositioned; with
		 * no pressed square nothing happens.
		 */
		public void refreshOnMove()
		{
			if (curMove.iCurrentMoveAreaFrom != -1)
			{
				aPieces[curMove.iCurrentMoveAreaFrom].updatePosition();
			}
		}	
		
		public void redraw()
		{
			for (int i=0;i<64;i++) 
			{
				aPieces[i].redraw();
				aPieces[i].updatePosition();
			}			
		}
		
	    /**
	     * Starting a drag only flips this flag, since ACTION_MOVE flags the dragged piece itself;
	     * ending one clears the flag on all 64 pieces so none stays in drag state. A repeated
	     * value returns early.
	     */
	    public void setDragging(boolean dragging) 
	    {
	    	if (dragging == isDragging) return;
	    	
	    	isDragging = dragging;
	    	
	    	if (dragging==false)
	    	{
				for (int i=0;i<64;i++)
				{
					aPieces[i].setDragging(dragging);
				}			    
			}
		}	
		
		// This is useful so we can redraw the pieces images when the screen size change, 
		// which will be needed when rotating Android device for example
		@Override
		protected void onSizeChanged (int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			redraw();
		}
	}

	/**
	 * Coordinates are relative to mImgViewBoard, which shares its layout with the pieces layer, so
	 * pgetAreaFromPosition maps them straight to areas.
	 */
	private OnTouchListener mOnTouchListener = new OnTouchListener()
	{			
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			final float x = event.getX();
			final float y = event.getY();
			
			int action = event.getActionMasked();
			switch(action)
			{
				case MotionEvent.ACTION_DOWN:
					// Multi-finger input is handled by ACTION_POINTER_DOWN instead.
					if (event.getPointerCount()>1) return false;
				
					mIsDragging = false;
					mViewPieces.setDragging(mIsDragging);
					mDraggingOriginalPos.set((int)x, (int)y);
					mDraggingHasMoved = false;
				
					// Always 0..63 here unless mSquareSize is 0 or less, because
					// pgetAreaFromPosition clamps to the board.
					int iAreaFrom = pgetAreaFromPosition(x, y);
					
					if (iAreaFrom>=0)
					{
						boolean bCurrentAuthorized = pbIsPieceAuthorized_ForMouseDownAndUp(aPieces[iAreaFrom]);
						// Off-turn press on a piece the premove rules accept: the move starts but
						// mCanDrag is not set, so the premove is made by tapping or by releasing
						// on another square.
						if (!bCurrentAuthorized && pbIsPieceAuthorizedForPremove(aPieces[iAreaFrom]) && premove.bIsAreaPremovable(iAreaFrom))
						{
							pvMove_Start(iAreaFrom);
							return true;
						}

						// Opponent piece or empty square: remembered so ACTION_UP can treat it as
						// the target of a pending tap-tap move. Returning true keeps the gesture's
						// later events coming, since Android only delivers them when ACTION_DOWN
						// is consumed.
						if (!bCurrentAuthorized) 
						{
							curMove.iCurrentMoveAreaFrom = iAreaFrom;
							mCanDrag = false;
							return true;
						}
						// The player's own piece: dragging is allowed and its possible moves are
						// highlighted.
						mCanDrag = true;
						pvMove_Start(iAreaFrom);
					}
					break;
				case MotionEvent.ACTION_UP:
					if (event.getPointerCount()>1) return false;
					
					// A release always ends any drag before the gesture is interpreted.
					mIsDragging = false;
					mViewPieces.setDragging(mIsDragging);

					mDraggingHasMoved = false;
					mCanDrag = false;

					// A release with no pressed square, such as after a second finger reset the
					// move, is ignored.
					if (curMove.iCurrentMoveAreaFrom == -1) return false;
					
					aPieces[curMove.iCurrentMoveAreaFrom].setDragging(false);
					curMove.nCurrentMoveLastAreaOn = -1;

					boolean bIsMoveAuthorized = false;
					// On the player's turn the move also needs pbIsPieceAuthorized; off turn the
					// premove rules decide both flags.
					boolean bIsMyTurn = bIsMyTurn();						

					boolean bIsPieceAuthorized = pbIsPieceAuthorized_ForMouseDownAndUp(aPieces[curMove.iCurrentMoveAreaFrom]);
					if (bIsPieceAuthorized && bIsMyTurn)
					{
						bIsMoveAuthorized = pbIsPieceAuthorized(aPieces[curMove.iCurrentMoveAreaFrom]);
					}
					if (bIsMyTurn == false && bIsMoveAuthorized == false)
					{
						bIsPieceAuthorized = pbIsPieceAuthorizedForPremove(aPieces[curMove.iCurrentMoveAreaFrom]);
						bIsMoveAuthorized = bIsPieceAuthorized;
					}							

					int iAreaTo = pgetAreaFromPosition(x, y);

					if (bIsPieceAuthorized && bIsMoveAuthorized == false)
					{	
						pv2TimeMove_Start(curMove.iCurrentMoveAreaFrom);
						return true;
					}
					// Released on another square: validated as a direct move, and pvMove_Validate
					// routes it to the premove path when it is not the player's turn.
					if (curMove.iCurrentMoveAreaFrom != iAreaTo && bIsPieceAuthorized)
					{				
						pvMove_Validate("direct", curMove.iCurrentMoveAreaFrom, iAreaTo);
						break;
					}
					// Released on the pressed square, a plain tap on a movable piece: it becomes
					// the origin of a tap-tap move.
					if (bIsPieceAuthorized && curMove.iCurrentMoveAreaFrom != -1 && curMove.iCurrentMoveAreaFrom == iAreaTo)
					{
						// reset piece imgview to normal position : this call is needed so the piece image
						// is refreshed as it was resize before, during drag-n-drop
						aPieces[curMove.iCurrentMoveAreaFrom].setArea(curMove.iCurrentMoveAreaFrom);
						pv2TimeMove_Start(curMove.iCurrentMoveAreaFrom);
						return true;
					}
					if (curMove.i2TimeMoveAreaFrom == -1 && curMove.iCurrentMoveAreaFrom == iAreaTo && bIsPieceAuthorized)
					{
						aPieces[curMove.iCurrentMoveAreaFrom].setArea(curMove.i2TimeMoveAreaFrom);								
						pv2TimeMove_Start(curMove.iCurrentMoveAreaFrom);
					}
					else
					if (curMove.i2TimeMoveAreaFrom != -1 && curMove.iCurrentMoveAreaFrom == iAreaTo && bIsPieceAuthorized == false)
					{
						pv2TimeMove_Validate(curMove.iCurrentMoveAreaFrom);
					}
					else
					if (curMove.i2TimeMoveAreaFrom != -1 && curMove.i2TimeMoveAreaFrom == iAreaTo && bIsPieceAuthorized)
					{
						// same target square : keep the pending 2 time move as is
					}
					else
					if (curMove.i2TimeMoveAreaFrom != -1 && bIsPieceAuthorized)
					{								
						curMove.i2TimeMoveAreaFrom = iAreaTo;
						pv2TimeMove_Start(curMove.iCurrentMoveAreaFrom);
					}
					else
					{
						// Any other release clears the selection and its highlights.
						pvMove_Reset();
					}
					// Cleared so a later ACTION_MOVE without a new press is ignored.
					curMove.iCurrentMoveAreaFrom = -1;
					break;
				case MotionEvent.ACTION_MOVE:			
					// Dragging needs a press on a draggable piece in this gesture.
					if (!mCanDrag || curMove.iCurrentMoveAreaFrom == -1) return false;
					
					// First move event of a drag: the drag state is set once, then all pieces are
					// refreshed.
					if (mIsDragging == false)
					{
						mIsDragging = true;
						mViewPieces.setDragging(mIsDragging);
						aPieces[curMove.iCurrentMoveAreaFrom].setDragging(mIsDragging);
						refreshPieces();
					}
					
					// MotionEvent's x and y are the cursor position, NOT the upper left position of the imageview
					int iX = (int)x - mSquareSize / 2;
					int iY = (int)y - mSquareSize / 2;
					
					// Keeps the image inside the board; with mSquareSize 50 and mBoardSize 400,
					// x=10 gives iX=-15, clamped to 0, and x=395 gives 370, clamped to 350.
					if (iX<0) iX = 0;
					if (iY<0) iY = 0;
					if (iX+mSquareSize>mBoardSize) iX = mBoardSize-mSquareSize;
					if (iY+mSquareSize>mBoardSize) iY = mBoardSize-mSquareSize;
					
					// handle Highlight
					int nArea = pgetAreaFromPosition(x, y);
					// The current-move highlight is updated only when the finger enters a new
					// square.
					if (nArea >= 0 && curMove.nCurrentMoveLastAreaOn != nArea)
					{
						showCurrentMove(curMove.iCurrentMoveAreaFrom, nArea);
						curMove.nCurrentMoveLastAreaOn = nArea; 
					}

					// handle dragging delta min
					int iPixelRadiusForHandleDragging = mSquareSize / 10;
					if (mDraggingHasMoved == false 
						&& mDraggingOriginalPos.x>=(int)(x-iPixelRadiusForHandleDragging)
						&& mDraggingOriginalPos.x <= (int)(x+iPixelRadiusForHandleDragging)
						&& mDraggingOriginalPos.y >=(int)(y-iPixelRadiusForHandleDragging)
						&& mDraggingOriginalPos.y <=(int)(y+iPixelRadiusForHandleDragging)
						)
					{
						Rect r = getSquareRectFromArea(nArea);
						aPieces[curMove.iCurrentMoveAreaFrom].setMovingPos(r.left, r.top);
						refreshOnMovePieces();
						return true;
					}

					// handle dragging from here
					if (!mDraggingHasMoved)
					{
						mDraggingHasMoved = true;
					}
					
					aPieces[curMove.iCurrentMoveAreaFrom].setMovingPos( iX,iY );
					refreshOnMovePieces();
					break;
				
				case MotionEvent.ACTION_POINTER_DOWN:
					// a second finger removes the last premove
					if (event.getPointerCount() == 2)
					{
						// After removal, the new last premove's target becomes the origin of a
						// tap-tap selection so another premove can be queued from there; with none
						// left or the queue full the selection is cleared.
						premove.removeLast();
						MoveAreas move = premove.getLast();
						if (move != null && premove.bMaximumReached() == false)
						{
							pv2TimeMove_Start(move.areaTo);
						}
						else
						{
							pvMove_Reset();
						}
					}
					break;
			}
			// Consumes every other event this switch handles.
			return true;
		}		
	};	

	/**
	 * Builds all views first, then starts a standard game with white to play and an empty FEN
	 * string passed to the engine.
	 */
	public ChessBoard(Context context)
	{
		super(context);
		mContext = context;
		initBoard();
        bStartNewGame(GameEngineStd.VARIANT_STANDARD, GameEngineStd.WHITE, "");
	}

	/**
	 * Size work runs only when the layout changed; updateSize also returns early if the square
	 * size is the same.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l, t, r, b);
		if (!changed) return;
		updateSize(false);
	}	

	void pvUpdate()
	{		
		invalidate();			
	}
	
	/**
	 * Views added later draw above earlier ones: frame, coordinates, frame border, board image,
	 * under-pieces layer, pieces, over-pieces layer. The premove and highlight helpers are
	 * registered as properties listeners so they receive size and side changes. Before layout
	 * getWidth() is 0, so the final updateSize sets mSquareSize to 0 until onLayout runs it again.
	 */
	void initBoard()
	{
		Piece.initImages(mPiecesStyle, mSquareSize);
		
		mPaintCoords = new Paint();
		mPaintCoords.setStyle(Paint.Style.FILL);
		mPaintCoords.setTextAlign(Paint.Align.CENTER);
		mPaintCoords.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		// to anti-alias texts
        mPaintCoords.setAntiAlias(true);
		mPaintCoords.setColor(Color.parseColor("#000000"));		
		
		mImgViewFrame = new ImageView(mContext);
		mImgViewFrame.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		addView(mImgViewFrame);

		mViewCoords = new CoordsView(mContext);   
		mViewCoords.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		addView(mViewCoords);
		
		mViewFrameBorder = new ImageView(mContext);
		mViewFrameBorder.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		mViewFrameBorder.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cb_frame_bg));
		
		addView(mViewFrameBorder);		

		mImgViewBoard = new ImageView(mContext);
		mImgViewBoard.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		mImgViewBoard.setOnTouchListener(mOnTouchListener);
		addView(mImgViewBoard);
		
		mViewUnderPieces = new RelativeLayout(mContext);
		mViewUnderPieces.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		addView(mViewUnderPieces);		 
		
		mViewPieces = new PiecesView(mContext);
		mViewPieces.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		mViewPieces.setLeft(mImgViewBoard.getLeft());
		mViewPieces.setTop(mImgViewBoard.getTop());
		addView(mViewPieces);	

		mViewOverPieces = new RelativeLayout(mContext);
		mViewOverPieces.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		addView(mViewOverPieces);
		
		// init piece views
        aPieces = new Piece[64];
		// One Piece view per area, all empty at first; pvMovePieceFromAreaToArea later swaps these
		// objects between areas rather than creating new ones.
		for (int i=0;i<64;i++)
		{
            aPieces[i] = new Piece(this);
            aPieces[i].setTypeAndColor(0);
            aPieces[i].setSquareSize(mSquareSize);
            mViewPieces.addView( aPieces[i] );
        }
		
		sEnvName = "cb1";
		// The same sEnvName is passed to every helper and to the Promotion dialog.
		addPropertiesListener(premove = new Premove(this, mContext, sEnvName));
		addPropertiesListener(highlPossibleMoves = new HighlightPossibleMoves(this, mContext, sEnvName));
		addPropertiesListener(highlCurrentMove = new HighlightCurrentMove(this, mContext, sEnvName));

		HighlightMove.Type _typeLastMove = HighlightMove.convertMoveTypeStringToVal(ChessBoardConfig.lastmoveType);
		addPropertiesListener(highlLastMove = new HighlightLastMove(this, mContext, sEnvName, _typeLastMove, ChessBoardConfig.showInCheckAttack));

		updateSize(true);
		pvUpdate();
	} 

    /**
     * Needs at least 64 characters, one per area in aPieces order.
     */
    private void setPiecesFromFen64(String fen64)
    {
        for (int i=0;i<64;i++)
        {
            char c = fen64.charAt(i);            
            aPieces[i].setTypeAndColor(GameEngineStd.CharToPiece(c));
        }
        refreshPieces();
    } 
    
	public RelativeLayout getUnderPiecesLayout()
	{
		return mViewUnderPieces;
	}
	
	public RelativeLayout getOverPiecesLayout()
	{
		return mViewOverPieces;
	}
	
	public int getSquareSize()
	{
		return mSquareSize;
	}
	
	public int getBoardSize()
	{
		return mBoardSize;
	}

	public void setWithFrame(boolean bVal, boolean bReinit )
	{
		// Without bReinit the new value takes effect only at the next updateSize.
		if (mWithFrame == bVal) return;
	
		mWithFrame = bVal;
		
		if (bReinit) updateSize(true);
	}
	
	private boolean bMustShowFrame()
	{
		// hide coordinates takes priority over "setWithFrame" feature
		return (mWithFrame && !ChessBoardConfig.hideCoordinates);
	}

	/**
	 * Squares come from the view width: with a frame 90% of it is split into 8, without one all of
	 * it. Width 400 with frame gives floor(360)/8 = 45, board 360, offset 20 per side; without
	 * frame 50, board 400, offset 0.
	 */
	public void updateSize(boolean bForce)
	{
		final int iNewSize = getWidth();

		boolean mustShowFrame = bMustShowFrame();
		int iRatioSquareSize = (int) Math.floor(iNewSize / 8);
		if (mustShowFrame)
		{
			iRatioSquareSize = (int) Math.floor(iNewSize * 0.9) / 8;
		}
		
		// Skips relayout when the square size is unchanged unless forced, as style or
		// hideCoordinates changes do.
		if (bForce==false && mSquareSize == iRatioSquareSize)
        {        	
			return;
        }
		
		mSquareSize = iRatioSquareSize;
        
		mBoardSize = mSquareSize * 8;
		
		// Piece images are reloaded at the new square size before the pieces are resized.
		Piece.initImages(mPiecesStyle, mSquareSize);
		
        RelativeLayout.LayoutParams params = null;
		
		// set the sizes of frame / board / pieces         
		int iOffset = (iNewSize - mBoardSize) / 2;
		mBoardMargin = iOffset;
		
		// The border view is one pixel larger than the board on each side, so it shows as a line
		// around it; with offset 20 its margins are 19 and its size 362. setMargins changes the
		// params object already assigned.
		if (mustShowFrame)
		{
			mBoardBorderMargin = 1;
			int _nbHalfMargin = mBoardBorderMargin;
			params = new RelativeLayout.LayoutParams(mBoardSize+_nbHalfMargin*2, mBoardSize+_nbHalfMargin*2);
			mViewFrameBorder.setLayoutParams(params);
			mViewFrameBorder.setVisibility(View.VISIBLE);
			params.setMargins(iOffset-_nbHalfMargin, iOffset-_nbHalfMargin, iOffset-_nbHalfMargin, iOffset-_nbHalfMargin);
		}
		else
        if (mBoardMargin>0)
        {            
            mBoardBorderMargin = mBoardMargin;
            params = new RelativeLayout.LayoutParams(iNewSize, iNewSize);
            mViewFrameBorder.setLayoutParams(params);
            mViewFrameBorder.setVisibility(VISIBLE);
			params.setMargins(0, 0, 0, 0);
        }
		else        
		{              
			// Width is an exact multiple of 8, so no margin remains and the border is hidden.
			mViewFrameBorder.setVisibility(View.GONE);
			mBoardBorderMargin = 0;
		}

		// Board image, pieces and both overlay layers share one params object, so every square has
		// the same rect in each of them.
		params = new RelativeLayout.LayoutParams(mBoardSize, mBoardSize);
		
		params.setMargins(iOffset, iOffset, iOffset, iOffset);
		mImgViewFrame.setLayoutParams(new RelativeLayout.LayoutParams(iNewSize, iNewSize));
		mViewCoords.setLayoutParams(new RelativeLayout.LayoutParams(iNewSize, iNewSize));
		mImgViewBoard.setLayoutParams(params);			
		mViewPieces.setLayoutParams(params);
		mViewPieces.setSquareSize(mSquareSize);
		mViewUnderPieces.setLayoutParams(params);
		mViewOverPieces.setLayoutParams(params);
        
		updateBoardImg();
		updateCoords();

		pvUpdate();
		
		fireSizeChanged();
	}	
	
	private void updateBoardImg()
	{
        Globals.getScreenSizeType();

		int _resid = getBoardResourceId(mBoardStyle);	
		
		if (_resid == mBoardImgResId) return;
        
        mImgViewBoard.setImageResource(_resid);
        
        mBoardImgResId = _resid;
	}

	/**
	 * Draws letters A–H under the board and digits 1–8 left of it into a bitmap the size of the
	 * whole view, with text size margin/1.8. Board 360, margin 20, border 1: _n 400, text 11,
	 * letters at x = 20 + 45*j + 22, baseline 400 - 9 + half the text height, digits at x = 9.
	 */
	private void updateCoords()
	{
		int _n = mBoardSize + mBoardMargin*2;
		int _d = mBoardBorderMargin;
		
		double _ratio = 1.8;
		int textSize = (int)Math.floor((double)mBoardMargin / _ratio);
		
		char _c;
		String str = null;
		
		// With no size yet _n is 0 and the previous bitmap is kept.
		if (_n > 0)	
		{
			// The old bitmap is recycled before being replaced so its pixels are released.
			if (mBitmapCoords != null)
			{
				mBitmapCoords.recycle();
				mBitmapCoords = null;
			}
			mBitmapCoords=Bitmap.createBitmap(_n, _n, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mBitmapCoords);
			mPaintCoords.setTextSize(textSize);
			for (int i=0; i<8;i++)
			{
				// coordformat = alg
				_c = (char)((int)'A' + i);
				int j=i;			
				
				// With white at the bottom A is on the left and 1 at the bottom; with black both
				// orders are reversed.
				if (iSide == GameEngineStd.BLACK)
					j = 7-i;
				else
					j = i;

				int x = mBoardMargin + mSquareSize*j+ mSquareSize/2 ;
				Rect r = new Rect();
				
				str = Character.toString(_c);
				mPaintCoords.getTextBounds(str,0,str.length(),r);
				int y = _n - (mBoardMargin - _d) / 2 + r.height()/2;
				canvas.drawText(str, x , y, mPaintCoords);	

				// coordformat = alg
				_c = (char)((int)'1' + i);
				j=i;			
				
				if (iSide == GameEngineStd.BLACK)
					j = i;
				else
					j = 7-i;

				y = mBoardMargin + mSquareSize*j+ mSquareSize/2;
				r = new Rect();
				
				str = Character.toString(_c);
				mPaintCoords.getTextBounds(str,0,str.length(),r);
				
				x = (mBoardMargin - _d) / 2 ;
				canvas.drawText(str, x, y + r.height()/2, mPaintCoords);					
			}
		}
		mViewCoords.invalidate();
	}	
	
	public void vSetStyle(String style)
	{
		mBoardStyle = style;
		updateBoardImg();
        pvUpdate();
	} 
	
    /**
     * The piece images are reloaded for the new style, then every piece is redrawn and
     * repositioned.
     */
    public void vSetPiecesStyle(String piecesstyle)
    {
        mPiecesStyle = piecesstyle;
        Piece.initImages(mPiecesStyle, mSquareSize);
        redrawPieces();
    }

	public void vSetLastMoveType(String sTypeLastMove)
	{
		HighlightMove.Type _typeLastMove = HighlightMove.convertMoveTypeStringToVal(sTypeLastMove);
		if (highlLastMove != null)
		{
			highlLastMove.setType(_typeLastMove);
		}
	}	

    /**
     * Looks up the drawable named board_<style>_fullscreen_<screen size type>; if missing it
     * retries once with style "base", and returns 0 if that is missing too.
     */
    private static int getBoardResourceId(String style)
    {
		final String BoardSuffix = "fullscreen";
		
		String name = "board_" + style + "_" + BoardSuffix;
        name += "_" + Globals.getScreenSizeType();
		int _imgId = Globals.getResources().getIdentifier(name, "drawable", "com.eltatec");
		if (_imgId == 0 && !style.equals("base"))
		{
			return getBoardResourceId("base");
		}
		return _imgId;
    }
    
    /**
     * Copies the top-left 2x2 squares of a board image as a preview: an image 800 px high gives
     * squares of 100 and a 200x200 bitmap. The decoded source is recycled after copying.
     */
    public static Drawable getBoardSampleDrawable(String s)
    {
		int _resid = getBoardResourceId(s);
		Bitmap src = BitmapFactory.decodeResource(Globals.getResources(), _resid);
		
		int iSquareSize = (int)Math.ceil(src.getHeight() / 8 );

		Bitmap bm=Bitmap.createBitmap(iSquareSize*2, iSquareSize*2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		
		Rect rsrc=new Rect();
		Rect rdst=new Rect();
		rsrc.left = 0;
		rsrc.top = 0;
		rsrc.right = rsrc.left + iSquareSize*2;
		rsrc.bottom = rsrc.top + iSquareSize*2;
		rdst.left = 0;
		rdst.top = 0;
		rdst.right = rdst.left + iSquareSize*2;
		rdst.bottom = rdst.top + iSquareSize*2;	
		
		canvas.drawBitmap(src, rsrc, rdst, null);
		
		src.recycle();
		
		return new BitmapDrawable(Globals.getResources(), bm); 
    } 
    
    private void redrawPieces()
    {
        mViewPieces.redraw();        
    }
    
    private void refreshPieces()
    {
		mViewPieces.refresh();
    }
	
	private void refreshOnMovePieces()
	{
		mViewPieces.refreshOnMove();
	}	

    /**
     * Shorter overloads use no time control, no moves, and show the last position.
     */
    public boolean bStartNewGame(int gtype, int playercolor, String aFen)    {
        return bStartNewGame(gtype, playercolor, new TimeControl(0, 0), aFen, "", true);
    }

    public boolean bStartNewGame(int gtype, int playercolor, TimeControl tc, String aFen)    {
        return bStartNewGame(gtype, playercolor, tc, aFen, "", true);
    }

    public boolean bStartNewGame(int gtype, int playercolor, TimeControl tc, String aFen, String moves)    {
        boolean replayLast = true;
        return bStartNewGame(gtype, playercolor, tc, aFen, moves, replayLast);
    }

    /**
     * Order: new engine, clear gesture, highlights and premoves, lay out the start position,
     * choose side, fire start, import moves, then show the final position and jump to the last or
     * first move. iReplayPos -2 makes bIsInReplayMode report false until a move is imported.
     */
    public boolean bStartNewGame(int gtype, int playercolor, TimeControl tc, String aFen, String moves, boolean replayLast)
    {
        game = new GameEngineStd(gtype);

        game.vStart(aFen);
        
        String _fen = game.sGetFENpos(-1);
        String _fen64 = GameEngineStd.sGetFen64FromFen(_fen);

        iPlayerColor = playercolor;
        
    	pvMove_Reset();
		resetLastMove();
    	hidePossibleMoves();
		premove.removeAll();
 
        iReplayPos = -2;

        for (int i=0;i<64;i++)
        {
            int piecetype = GameEngineStd.CharToPiece( _fen64.charAt(i) );
            aPieces[i].setTypeAndColor(piecetype);
			aPieces[i].setArea(i);
        }
        if (iPlayerColor == GameEngineStd.BLACK)
            changeSide(GameEngineStd.BLACK);
        else        
            changeSide(0);
        
        fireGameStart();

		// Space-separated moves, each optionally followed by a clock in braces: "e4{1234}" imports
		// "e4" with clk 1234, so a closing brace must follow the opening one. The first rejected
		// move returns false, leaving earlier moves imported and the views on the start position.
		if (moves.length()>0)
		{
			String[] _arr = moves.split(" ");
			for (String s : _arr)
			{
				int clk = 0;
				int iClockStart = s.indexOf("{");
				if (iClockStart != -1)
				{
					int iClockEnd = s.indexOf("}");
					String sClkTime = s.substring(iClockStart+1, iClockEnd);
					clk = Integer.parseInt(sClkTime);
					s = s.substring(0,iClockStart);
				}
				
				if (bImportMove(s, clk) == false) return false;				
			}
		}		

        // Views are set from the final FEN first so replayMove only has to change differing
        // squares.
        setPiecesFromFen64(GameEngineStd.sGetFen64FromFen(game.sGetLastFENpos()));
        
        if (replayLast) replayLastMove();
        else replayMove(FIRST_MOVE);
        
        return true;
    }

    /**
     * Player color becomes NOCOLOR; queued premoves and any promotion dialog are dropped before
     * listeners hear the game ended.
     */
    public void vEndGame()
    {
    	iPlayerColor = GameEngineStd.NOCOLOR;
		
		premove.removeAll();
    	
		hidePromotionChoice();
    	pvMove_Reset();
    	
    	fireGameEnd();
    }
    
    /**
     * Old highlights are cleared first; new ones appear only if enabled, the piece is the player's
     * color and it is the player's turn, so premove selections get none.
     */
    private void showPossibleMoves(int iAreaFrom)
    {
		hidePossibleMoves();
		
		if (ChessBoardConfig.showPossibleMoves == false)
		{
			return;
		}

    	if (iPlayerColor!=aPieces[iAreaFrom].iGetPieceColor()) return;
    	
    	if (!bIsMyTurn()) return;
    	
    	int[] tab = game.aGetAllPossibleMoveAreas(iAreaFrom);
    	
    	highlPossibleMoves.showAreas(tab);
    }
    
    private void hidePossibleMoves()
    {
    	highlPossibleMoves.reset();
    }
    
    private void showCurrentMove(int iAreaFrom, int iAreaTo)
    {
		highlCurrentMove.setAreaFrom(iAreaFrom);
		highlCurrentMove.setAreaTo(iAreaTo);
    }

    private void hideCurrentMove()
    {
		highlCurrentMove.resetAreas();
    }

	/**
	 * Clamps to the board and turns rows for black: with mSquareSize 50, x=120, y=30 gives column
	 * 2, row 0, area 2 for white or 63-2 = 61 for black. Returns -1 only when the square size is 0
	 * or less.
	 */
	private int pgetAreaFromPosition(float x, float y)
	{
		if (mSquareSize<=0) return -1;
		
		int _col = (int)Math.floor( x/(float)mSquareSize);
		int _row = (int)Math.floor( y/(float)mSquareSize);
		
		if (_col<0) _col = 0;
		else if (_col>7) _col = 7;
		if (_row<0) _row = 0;
		else if (_row>7) _row = 7;

		int _area = -1;
		
		if (iSide==GameEngineStd.BLACK)
			_area = 63 - (_row*8+_col);
		else
			_area = _row*8+_col;
			
		return _area;
	}

	/**
	 * Inverse of pgetAreaFromPosition: area 10 at size 50 gives left 100, top 50 for white; for
	 * black it uses 53, giving left 250, top 300.
	 */
	public Rect getSquareRectFromArea(int area)
	{
		if (iSide == GameEngineStd.BLACK) area = 63-area;
		
		Rect r = new Rect();
		r.left = (area%8) * mSquareSize;
		r.top = (area/8) * mSquareSize;
		r.right = r.left + mSquareSize;
		r.bottom = r.top + mSquareSize;
		return r;
	}	

    /**
     * Unlike pvMove_Start it sets the tap-tap origin and leaves the pressed square and hover state
     * as they are.
     */
    private void pv2TimeMove_Start(int iAreaFrom)
    {
    	curMove.i2TimeMoveAreaFrom = iAreaFrom;
		showCurrentMove(iAreaFrom, -1);
		showPossibleMoves(iAreaFrom);    	
		refreshOnMovePieces();
    }
    
    private void pvMove_Start(int iAreaFrom)
    {
    	curMove.iCurrentMoveAreaFrom = iAreaFrom;
    	curMove.nCurrentMoveLastAreaOn = -1;
		showCurrentMove(iAreaFrom, -1);
		showPossibleMoves(iAreaFrom); 
		refreshOnMovePieces();
    } 

	private void pv2TimeMove_Validate(int iAreaTo)
	{		
		pvMove_Validate("2time",curMove.i2TimeMoveAreaFrom, iAreaTo);
	}

	/**
	 * Unlike pbIsPieceAuthorized_ForMouseDownAndUp it also accepts any piece when the player color
	 * is BOTH; both refuse empty squares and replay mode.
	 */
	private boolean pbIsPieceAuthorized(Piece p)
	{
		if (bIsInReplayMode()) return false;
		
		if (p.iGetPieceType()==GameEngineStd.NOPIECE) return false;		
		boolean bColorAuthorized = iPlayerColor == p.iGetPieceColor() ;
		return (bColorAuthorized  || iPlayerColor == GameEngineStd.BOTH);
	}

	private boolean pbIsPieceAuthorized_ForMouseDownAndUp(Piece p)
	{
		if (bIsInReplayMode()) return false;
		if (p.iGetPieceType() == GameEngineStd.NOPIECE) return false;
		return p.iGetPieceColor() == iPlayerColor;
	}

	/**
	 * Premoves are allowed only while the opponent is to move, with BOTH counted as white. The
	 * player's own pieces qualify, pieces of the side to move don't, and an empty square qualifies
	 * only when the premove queue records a piece premoved onto it.
	 */
	private boolean pbIsPieceAuthorizedForPremove(Piece p)
	{
		if (ChessBoardConfig.enablePremove == false) return false;
		if (bIsInReplayMode()) return false;
		
		int _myColor = iPlayerColor;
		if (_myColor == GameEngineStd.BOTH) _myColor = GameEngineStd.WHITE;
	
		if (game.iGetOnMoveColor() == _myColor) return false;
		
		boolean bColorAuthorized = p.iGetPieceType() != GameEngineStd.NOPIECE && _myColor == p.iGetPieceColor();
		if (bColorAuthorized) return true;
		
		// a piece of the side to move cannot be premoved
		if (p.iGetPieceType() != GameEngineStd.NOPIECE && game.iGetOnMoveColor() != p.iGetPieceColor())
		{		
			return false;
		}
		
		// if empty square after my premove, this is also allowed
		return premove.getOriginPieceTypeAndColor(p.getArea()) != 0;
	}	

	/**
	 * Decided only by pawn type and areas, not color: from 8–15 to 0–7 (e.g. 12 to 4) or from
	 * 48–55 to 56–63 (e.g. 52 to 60).
	 */
	private boolean pbIsMoveAPromotion(int iAreaFrom, int iAreaTo)
	{
		if (aPieces[iAreaFrom].iGetPieceType() == GameEngineStd.PAWN 
			&& iAreaFrom >= 8 && iAreaFrom <= 15 
			&& iAreaTo >= 0 && iAreaTo <= 7)
		{
			return true;
		}
		if (aPieces[iAreaFrom].iGetPieceType() == GameEngineStd.PAWN 
			&& iAreaFrom >= 48 && iAreaFrom <= 55 
			&& iAreaTo >= 56 && iAreaTo <= 63)
		{
			return true;
		}
		return false;
	}	
	
	/**
	 * Checks a premove against the engine, queues it and, while the queue has room, selects its
	 * target as origin of the next tap-tap premove.
	 */
	private void pvPremove_Validate(String moveby, int iAreaFrom, int iAreaTo)
	{
		if (ChessBoardConfig.enablePremove == false) return;
		
		String movealg = Area64Utils.sGetAlgebricMoveFromAreas(iAreaFrom, iAreaTo);
		
		int _typeAndColor = aPieces[iAreaFrom].iGetTypeAndColor();
		// An empty origin or one holding a piece of the side to move means the moving piece got
		// there by an earlier premove, so the type recorded by the queue is used.
		if (_typeAndColor == 0 || GameEngineStd.colorval(_typeAndColor)==game.iGetOnMoveColor()) _typeAndColor = premove.getOriginPieceTypeAndColor(iAreaFrom);
		
		boolean bValidatePremove = game.bIsPremoveLegal(movealg, _typeAndColor);

		if (bValidatePremove)
		{					
			aPieces[iAreaFrom].setArea(iAreaFrom);	
			
			boolean _valid = premove.add(_typeAndColor, iAreaFrom, iAreaTo);
			
			// check that user premoved for the first time						
			if (! mHasPremoved)
			{
				// The tip is shown at most MAX_PREMOVE_REMOVE_WARNING_DISPLAY_TIMES times, the
				// stored counter rising by one each time.
				int nb = Globals.m_preferences.getInt("nb_times_displayed_premove_remove_gesture_explain", 0);
				if (nb < MAX_PREMOVE_REMOVE_WARNING_DISPLAY_TIMES)
				{
					String sMessage = mContext.getResources().getString(R.string.premove_remove_gesture_explain);
					// display explanation on how to remove the premove
					ToastManager.showInfoToast(sMessage, Toast.LENGTH_SHORT);
					Globals.setPreferenceVariable("nb_times_displayed_premove_remove_gesture_explain", ++nb);
				}
			}
			mHasPremoved = true;			
			
			// The reset runs before the chain starts, so the new selection is not cleared by it.
			pvMove_Reset();
			
			if (_valid && premove.bMaximumReached() == false)
			{
				pv2TimeMove_Start(iAreaTo);			
			}
		}
		else
		{	
			aPieces[iAreaFrom].setArea(iAreaFrom);
			pvMove_Reset();
		}
	}

	/**
	 * Plays a user move: the piece is shown on the target first and every rejecting path puts it
	 * back. Off turn the move becomes a premove; on turn it is refused while premoves are queued.
	 */
	private void pvMove_Validate(String moveby, int iAreaFrom, int iAreaTo)
	{
		aPieces[iAreaFrom].setArea(iAreaTo);
		aPieces[iAreaFrom].updatePosition();
		
		if (bIsMyTurn() == false)
		{
			pvPremove_Validate(moveby, iAreaFrom, iAreaTo);
			return;
		}
		// With a queued premove, a normal move is ignored on the player's own turn. The piece is
		// put back on its origin square.
		if (premove.getFirst() != null) // make the user delete the premove first
		{
			aPieces[iAreaFrom].setArea(iAreaFrom);
			aPieces[iAreaFrom].updatePosition();
			return;
		}
		
		int pieceColor = aPieces[iAreaFrom].iGetPieceColor();
		
		String movealg = Area64Utils.sGetAlgebricMoveFromAreas(iAreaFrom, iAreaTo);

		// the queen is the default promotion piece
		int	iValidateMove = game.iIsMoveValid(movealg, pieceColor, GameEngineStd.QUEEN);
		
		// Return codes 1 and 2 both mean the engine accepted the move; anything else is a
		// rejection.
		boolean bValidateMove_ToSendToServer = (iValidateMove == MOVE_WITHOUT_CHECK  
												|| iValidateMove == MOVE_WITH_CHECK);
		
		if (false == bValidateMove_ToSendToServer)
		{					
			aPieces[iAreaFrom].setArea(iAreaFrom);	
			
			// only reset move after direct validation (2 time click mode move will still have the type piece that was there)
			if (moveby.equals("direct"))
			{
				pvMove_Reset();
			}
			else
			if (moveby.equals("2time"))
			{
				// A tap-tap selection survives the rejection as long as the piece at the pressed
				// square still passes pbIsPieceAuthorized.
				pvMove_Reset_IfPieceNotAuthorized();
			}
		}
		else
		{		
			curMove.sCurrentMove = movealg;		
			
			// The move is left unplayed while the dialog is open; setPromotionPieceChosen
			// completes it.
			if (pbIsMoveAPromotion(iAreaFrom, iAreaTo))
			{
				// display piece there first				
				aPieces[iAreaFrom].setArea(iAreaTo);
				aPieces[iAreaFrom].toFront();
				refreshPieces();
				
				// ask promotion piece				
				if (!ChessBoardConfig.autopromotion)
				{
					displayPromotionChoice(movealg, pieceColor);
					
					// impossible to validate while subdialog is displayed
					// because the piece movement must be done to choose the promotion type	
					return;
				}
				else
				{
					movealg += "=Q";
				}
			}
			if (bMakeMoveOnBoard(movealg))	
			{				
				// Read after bMakeMoveOnBoard so it is the move just played.
				MovePlayed mp = game.clGetLastMovePlayed();
				pvMove_Reset();
				fireMovePlayed(mp);
			}
			else
			{			
				pvMove_Reset_IfPieceNotAuthorized();
			}
		}
	}	
	
	public void displayPromotionChoice(String movealg, int pieceColor)
	{	
		hidePromotionChoice();		
		mDlgPromotion = new Promotion(this, mContext, sEnvName, pieceColor, movealg);
	}
	
	public void hidePromotionChoice()
	{
		if (mDlgPromotion != null)
		{
			mDlgPromotion.dismissDialog();
			mDlgPromotion = null;
		}
	}

	/**
	 * Appends the chosen piece, as "=N" for a knight, and plays the move through bAddMoveToGame
	 * with bPieceDropped true, so listeners see it as played on the board.
	 */
	public void setPromotionPieceChosen(String movealg, char promotionpiece)
	{		
		movealg += "=" + promotionpiece;
		bAddMoveToGame(movealg, true);
	}

	private Boolean bIsPgnMoveCapture(String pgnmove)
	{
		if (pgnmove.contains("x")) return true;	
		return false;
	}

	private Boolean bIsPgnMoveCastle(String pgnmove)
	{
		if (pgnmove.equalsIgnoreCase("o-o") || pgnmove.equalsIgnoreCase("o-o-o")) return true;
		return false;
	}

	/**
	 * Empty when no half move has been played yet.
	 */
	private String sGetLastMovePgn()
	{
		int igenpliesize = game.iGetNumHalfMoves()	;	
		if (igenpliesize>0)
		{
			return game.sGetPgnMoveAt(igenpliesize-1, false);
		}
		return "";
	}

	public boolean bImportMove(String move) { return bImportMove(move, 0); }

	/**
	 * On success iReplayPos moves to the new last half move and listeners get isImport true, which
	 * also skips the move sound.
	 */
	public boolean bImportMove(String move, int clktime)
	{
		int imove_valid = game.iMoveImport(move, clktime);
		if (imove_valid == MOVE_WITHOUT_CHECK || imove_valid == MOVE_WITH_CHECK)
		{
			MovePlayed mp = game.clGetLastMovePlayed();
			iReplayPos = game.iGetNumHalfMoves()-1;	
			fireMoveAdded(mp, true);
			return true;
		}
		return false;
	}
	
	public boolean bAddMoveToGame(String movealg) { return bAddMoveToGame(movealg, false); }
    /**
     * Applies a move from outside or from the promotion dialog. A move with '/' at index 1 and at
     * least 7 characters is rewritten: "P/e2-e4" becomes "e2e4". When the side that just moved was
     * not the player, the first queued premove is tried right away.
     */
    public boolean bAddMoveToGame(String movealg, boolean bPieceDropped)
    {
		// Read before the move is made so the premove step below knows who moved.
		int _whomustplaycolor = iGetWhoMustPlayColor();
		if (movealg.charAt(1) == '/' && movealg.length()>=7)
		{
            String _t = movealg.substring(2);
            movealg = _t.substring(0,2) + _t.substring(3);
        }
		else if (movealg.equalsIgnoreCase("o-o"))
		{
			// castling moves are passed as is
		}
		else if (movealg.equalsIgnoreCase("o-o-o"))
		{
			// castling moves are passed as is
		}
		
		boolean bMadeMove = bMakeMoveOnBoard(movealg);
		
		if (bMadeMove)
		{
			sGetLastMovePgn();

			MovePlayed mp = game.clGetLastMovePlayed();
		
			hidePossibleMoves();
			pvMove_Reset_IfPieceNotAuthorized();

			if (bPieceDropped)
			{
				fireMovePlayed(mp);
			}
			else
			{
				fireMoveAdded(mp, false);
			}
			
			// the opponent just played : play the first premove if any
			if (_whomustplaycolor != iPlayerColor)
			{
				MoveAreas move = premove.getFirst();
				if (move != null)
				{	
					String _algMove = Area64Utils.sGetAlgebricMoveFromAreas(move.areaFrom, move.areaTo);
					// A premove is played when the engine accepts it, giving check or not.
					// Any rejection, on the board or by the engine, drops the whole premove queue.
					int iPremoveValid = game.iIsMoveValid(_algMove);
					boolean bValidateMove_ToSendToServer = (iPremoveValid == MOVE_WITHOUT_CHECK || iPremoveValid == MOVE_WITH_CHECK);
					if (bValidateMove_ToSendToServer)
					{									
						if (pbIsMoveAPromotion(move.areaFrom, move.areaTo))
						{
							aPieces[move.areaFrom].setArea(move.areaTo);
							aPieces[move.areaFrom].toFront();
							curMove.iCurrentMoveAreaFrom = move.areaFrom;
							refreshPieces();				
							
							// ask promotion piece				
							if (!ChessBoardConfig.autopromotion)
							{
								displayPromotionChoice(_algMove, iPlayerColor);
								
								// With a dialog shown the premove leaves the queue now; the
								// dialog's choice then plays it through setPromotionPieceChosen.
								premove.removeFirst();
								return bMadeMove;
							}
							
							_algMove += "=Q";
						}
						if (bMakeMoveOnBoard(_algMove))
						{	
							hidePossibleMoves();
							MovePlayed mp1 = game.clGetLastMovePlayed();
							fireMovePlayed(mp1);
							premove.removeFirst();
						}
						else
						{
							premove.removeAll();
						}
					}
					else
					{
						premove.removeAll();
					}
				}
			}
		}
		return bMadeMove;
    }

    private int iGetWhoMustPlayColor()
    {
        return game.iGetOnMoveColor();
    }

    private boolean bIsMyTurn()
    {
        int _whomustplaycolor = game.iGetOnMoveColor();
        return _whomustplaycolor == iPlayerColor;
    }

    /**
     * The pressed piece is set back on its square and out of drag state before curMove is replaced
     * and highlights cleared.
     */
    private void pvMove_Reset()
    {
		if (curMove.iCurrentMoveAreaFrom != -1)
		{
			aPieces[curMove.iCurrentMoveAreaFrom].setArea(curMove.iCurrentMoveAreaFrom);
			aPieces[curMove.iCurrentMoveAreaFrom].setDragging(false);
		}
    	
    	curMove = new CurrentMove();
		hideCurrentMove();
		hidePossibleMoves();

		refreshPieces(); 
    }
    
    /**
     * Keeps the selection only while the pressed square's piece still passes pbIsPieceAuthorized.
     */
    private void pvMove_Reset_IfPieceNotAuthorized()
    {
    	if (curMove == null) return;
    	if (curMove.iCurrentMoveAreaFrom == -1) return;
    	
    	if (pbIsPieceAuthorized(aPieces[curMove.iCurrentMoveAreaFrom]) == false)
    	{
    		pvMove_Reset();
    	}
    }	

    /**
     * One-based count of half moves shown: iReplayPos -1 gives 0, -2 gives -1.
     */
    public int getReplayHalfMoveNum()
    {
        return iReplayPos+1;
    }
	
	/**
	 * With 10 half moves, positions -1 to 8 are replay mode; 9, the live position, and -2 are not.
	 * With no moves, -1 is not replay mode either.
	 */
	public boolean bIsInReplayMode()
	{
		int _iHalfMoveSize = game.iGetNumHalfMoves();
		return iReplayPos<_iHalfMoveSize-1 && iReplayPos>-2;
	}

    /**
     * Replay status is taken before the engine move, which adds a half move. Only at the live
     * position are views updated: the from and to squares from coordString are swapped, then
     * replayMove(LAST_MOVE) rewrites every square from the FEN so pieces affected beyond that one
     * swap match. In replay mode the move is recorded but the shown position stays.
     */
    public boolean bMakeMoveOnBoard(String movealg)
    {
		boolean bNotPlayMode = bIsInReplayMode();
        
        int imove_valid = game.iMove(movealg);
        if (imove_valid != MOVE_WITHOUT_CHECK && imove_valid != MOVE_WITH_CHECK)
        {
        	return false; 
        }   

		if (!bNotPlayMode)
		{
			String workingmove = game.getMoveAt(game.iGetNumHalfMoves()-1).coordString.substring(2);
			pvMovePieceFromAreaToArea( Area64Utils.iGet64AreaFromAlgebric( workingmove.substring(0, 2) )
									  ,Area64Utils.iGet64AreaFromAlgebric( workingmove.substring(2, 4) ));
			replayMove(LAST_MOVE);
			showLastMove();
		}
        
        return true;
    }

	private void showLastMove()
	{
		int _iHalfMoveSize = game.iGetNumHalfMoves();
		Move move = game.getMoveAt(_iHalfMoveSize-1);
		// A null move at the current index clears the highlight instead.
		if (move != null)
		{
			highlLastMove.setMove(move);
		}
		else
		{
			resetLastMove();
		}
	}
	
	private void showPremove()
	{
		premove.show(true);
	}	
	
	private void hidePremove()
	{
		premove.show(false);
	}
	
	private void resetLastMove()
	{
		highlLastMove.reset();
	}
	
	private void pvMovePieceFromAreaToArea(int areafrom, int areato)
	{
		pvMovePieceFromAreaToArea(areafrom, areato, false);
	}

	/**
	 * This swaps Piece views between the two areas instead of copying types, so the moved view
	 * keeps its identity. Any piece on the target is cleared to empty first, which leaves the
	 * origin area holding an empty view after the swap.
	 */
	private void pvMovePieceFromAreaToArea(int areafrom, int areato, boolean _bForceMovePlayMode)
	{
		// backup piece from
		Piece piecefrombak = aPieces[areafrom];
		
		// replace piece to with nothing
		if (aPieces[areato].iGetPieceType() != GameEngineStd.NOPIECE) 
		{
			aPieces[areato].setTypeAndColor(0);
		}

		// replace piece form with piece to
		aPieces[areafrom] = aPieces[areato];
		aPieces[areafrom].setArea(areafrom);

		// replace piece to with backuped piece
		aPieces[areato] = piecefrombak;
		aPieces[areato].setArea(areato);

		refreshPieces();
	}
    
	public int getSide() { return iSide; }
	/**
	 * Values are 0 or BLACK; pieces are repositioned and coordinates redrawn because the
	 * area-to-screen mapping flips.
	 */
	private void changeSide(int newside)
	{
		if (iSide == newside) return;
	
		iSide = newside;
		refreshPieces();
		updateCoords();
		pvUpdate();
		fireSideChanged(iSide);
	}
    
	public void replayLastMove()
	{
		replayMove(LAST_MOVE);
	}
    
	/**
	 * Valid range is -1, the start position, to the last half-move index; a game with no moves has
	 * none.
	 */
	private boolean bCanReplayMove(int iNewReplayHalfMovePos)
	{
		int _iHalfMoveSize = game.iGetNumHalfMoves();
		if (_iHalfMoveSize==0) return false;
		if (iNewReplayHalfMovePos < -1) return false;
		if (iNewReplayHalfMovePos > _iHalfMoveSize-1) return false;
		return true;
	}
    
	/**
	 * Commands are resolved first, NEXT and PREVIOUS clamped to the range: at 9 of 10 half moves,
	 * NEXT gives 9. Only squares whose type differs are changed, premoves are shown only at the
	 * live position, and listeners get the replay state.
	 */
	public void replayMove(int iNewReplayHalfMovePos)
	{
		int _iHalfMoveSize = game.iGetNumHalfMoves();
		
		switch (iNewReplayHalfMovePos)
		{
			case FIRST_MOVE: iNewReplayHalfMovePos = -1; break;
			case LAST_MOVE: iNewReplayHalfMovePos = _iHalfMoveSize-1; break;
			case NEXT_MOVE: iNewReplayHalfMovePos = iReplayPos+1; if(iNewReplayHalfMovePos>_iHalfMoveSize-1) iNewReplayHalfMovePos = _iHalfMoveSize-1; break;
			case PREVIOUS_MOVE: iNewReplayHalfMovePos = iReplayPos-1; if (iNewReplayHalfMovePos<-1) iNewReplayHalfMovePos = -1; break;
		}
		
		if (bCanReplayMove(iNewReplayHalfMovePos))
		{
			iReplayPos = iNewReplayHalfMovePos;
			
	        String _fen = game.sGetFENpos(iReplayPos);
	        String _fen64 = GameEngineStd.sGetFen64FromFen(_fen);
			
			Move move = game.getMoveAt(iReplayPos);
	        
	        for (int i=0;i<64;i++)
	        {
	        	int piecetype = GameEngineStd.CharToPiece( _fen64.charAt(i) );
	        	if (aPieces[i].iGetTypeAndColor() != piecetype)
	        	{
	        		aPieces[i].setTypeAndColor(piecetype);
	        	}
	        }
			
			highlLastMove.setMove(move);
			
			if (bIsInReplayMode())
			{
				hidePossibleMoves();
				hidePremove();
			}
			else
			{
				showPremove();
			}
			
	        refreshPieces();
        
	        fireMoveReplayed(bIsInReplayMode(), iReplayPos);
    	}
	}
	
	/**
	 * Any side other than WHITE switches to WHITE.
	 */
	public void flipSide() { changeSide(iSide==GameEngineStd.WHITE?GameEngineStd.BLACK:GameEngineStd.WHITE); }
    
    /**
     * A PGN move containing 'x' plays the capture sound, O-O or O-O-O in any case the castle
     * sound, all others the plain move sound.
     */
    private void playSoundForPgnMove(String pgnmove)
    {
    	boolean bIsCapture = bIsPgnMoveCapture(pgnmove);
    	boolean bIsCastle =  bIsPgnMoveCastle(pgnmove);
    	
    	if (bIsCapture)
    		SoundManager.playSound(R.raw.move_capture);
    	else 
    	if (bIsCastle)
    		SoundManager.playSound(R.raw.move_castle);
    	else
    		SoundManager.playSound(R.raw.move);
    }
	
    public void addPropertiesListener(ChessBoardPropertiesListener vbl)
    {
    	mListenersProperties.add(vbl);
    }

    public void removePropertiesListener(ChessBoardPropertiesListener vbl)
    {
    	mListenersProperties.remove(vbl);
    }
    
    public void addGameListener(ChessBoardGameListener vbl)
    {
    	mListenersGame.add(vbl);
    }

    public void removeGameListener(ChessBoardGameListener vbl)
    {
    	mListenersGame.remove(vbl);
    }  

    protected void fireStyleChanged(int current)
    {
        for (ChessBoardPropertiesListener vbl : mListenersProperties) {vbl.chessboardStyleChanged();}
    }
    
    protected void fireSizeChanged()
    {
    	for (ChessBoardPropertiesListener vbl : mListenersProperties) {vbl.chessboardSizeChanged();}    
    }
    
    protected void fireSideChanged(int side)
    {
    	for (ChessBoardPropertiesListener vbl : mListenersProperties) {vbl.chessboardSideChanged(side);} 
    }    
     
    /**
     * Plays the sound, notifies game listeners, then fires game end if the engine reports it.
     */
    protected void fireMovePlayed(MovePlayed mp)
    {   
    	playSoundForPgnMove(mp.sPgnMove);
    	for (ChessBoardGameListener vbl : mListenersGame) 
    	{
    		vbl.chessboardMovePlayedOnBoard(this, mp);
    	}
    	if (game.bIsEnded()) fireGameEnd();
    	
    	if (bTestMode)
    	{
    		iPlayerColor = game.iGetOnMoveColor();
    	}    	
    }  

    protected void fireMoveAdded(MovePlayed mp, boolean isImport)
    {
		if (isImport == false) playSoundForPgnMove(mp.sPgnMove);
    	for (ChessBoardGameListener vbl : mListenersGame) 
    	{
    		vbl.chessboardMoveAdded(this, mp, isImport);
    	}
    	if (game.bIsEnded()) fireGameEnd();
    	
    	if (bTestMode)
    	{
    		iPlayerColor = game.iGetOnMoveColor();
    	}    	
    }    
    
    /**
     * Listeners receive the one-based count, so iPos -1 reaches them as 0.
     */
    protected void fireMoveReplayed(boolean isReplayMode, int iPos)
    {
    	for (ChessBoardGameListener vbl : mListenersGame) 
    	{
    		vbl.chessboardMoveReplayed(this, isReplayMode, iPos+1);    		
    	}
    }

    protected void fireGameEnd()
    {
    	for (ChessBoardGameListener vbl : mListenersGame) 
    	{
    		vbl.chessboardGameEnded(this);
    	}
    }
    
    protected void fireGameStart()
    {
    	for (ChessBoardGameListener vbl : mListenersGame)
    	{
    		vbl.chessboardGameStart(this);
    	}
	}

	/**
	 * Follows the ContextWrapper chain through base contexts until an Activity is found, or
	 * returns null when the chain ends without one.
	 */
	public Activity getActivity() 
	{
		Context context = getContext();
		while (context instanceof ContextWrapper) 
		{
			if (context instanceof Activity) 
			{
				return (Activity)context;
			}
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}	

	public GameEngineStd getGame() {
		return game;
	}
	
	/**
	 * Reapplies one board setting when its config variable changes; names not listed here are
	 * ignored.
	 */
	@Override
	public void variableChanged(String var)
	{
		switch (var)
		{
		case "board":
			vSetStyle(ChessBoardConfig.board);
			break;
		case "pieces":
			vSetPiecesStyle(ChessBoardConfig.pieces);
			break;
		case "lastmoveType":
			vSetLastMoveType(ChessBoardConfig.lastmoveType);
			break;
		case "hideCoordinates":
			// Coordinates affect the frame, so the whole layout is recomputed and forced.
			updateSize(true);
			break;
		case "showPossibleMoves":
			if (ChessBoardConfig.showPossibleMoves == false) hidePossibleMoves();
			break;
		case "enablePremove":
			if (ChessBoardConfig.enablePremove == false)
			{
				if (premove != null) premove.removeAll();
			}
			break;
		case "showInCheckAttack":
			highlLastMove.setShowInCheckAttack(ChessBoardConfig.showInCheckAttack);
			break;
		}
	}

	public void vRunTests()
	{	
	}

	/**
	 * Three size values numbered 0 to 2, readable through getValue.
	 */
	public enum Size
	{
		T1(0),
		T2(1),
		T3(2);

		private int value;

		Size(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

}
