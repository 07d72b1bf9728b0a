/*
 * Keeps one chess game: the live position in a GameState, a history of Move records with a
 * matching list of position copies, two millisecond clocks, the game status, and pending draw,
 * abort and takeback requests. Moves enter through iMove, which times them by the wall clock or by
 * timeseal readings, or through iMoveImport, which charges a given elapsed time. Both strip check
 * and promotion suffixes, resolve the text to squares in iParseMove, refuse moves that leave the
 * mover's king attacked in iMoveCalculate, then apply them with iExecuteMove and append to both
 * histories. vStart has to run first, since moves are refused while the status is not running.
 * Pieces are ints whose low seven bits give the type and bit 0x80 the colour, stored in
 * board[file][rank] with file 0 as a and rank 0 as the first rank.
 */
package com.eltatec.lib.chess;

import com.eltatec.data.MaterialDiff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;

public class GameEngineStd {

	/**
	 * NOCOLOR marks a game that ends with no winner because it was aborted (vAbort, iGetResult).
	 * BOTH marks draw results and is also the "no request pending" value of the offer fields.
	 */
	public static final int NOCOLOR = -2;
	public static final int BOTH = -1;
	public static final int WHITE = 0;
	/**
	 * Colour is the single bit 0x80: a white piece value equals its type and a black piece adds
	 * 128. So B_ROOK is 132, piecetype(132) is 4 and colorval(132) is 128.
	 */
	public static final int BLACK = 128;
	public static final int NOPIECE = 0;
	public static final int PAWN = 1;
	public static final int KNIGHT = 2;
	public static final int BISHOP = 3;
	public static final int ROOK = 4;
	public static final int QUEEN = 5;
	public static final int KING = 6;
	public static final int W_PAWN = PAWN;
	public static final int W_KNIGHT = KNIGHT;
	public static final int W_BISHOP = BISHOP;
	public static final int W_ROOK = ROOK;
	public static final int W_QUEEN = QUEEN;
	public static final int W_KING = KING;
	public static final int B_PAWN = (BLACK + PAWN);
	public static final int B_KNIGHT = (BLACK + KNIGHT);
	public static final int B_BISHOP = (BLACK + BISHOP);
	public static final int B_ROOK = (BLACK + ROOK);
	public static final int B_QUEEN = (BLACK + QUEEN);
	public static final int B_KING = (BLACK + KING);

	private static final int ALG_UNKNOWN = -1;
	/**
	 * Move-style codes returned by iIsMove and consumed by iParseMove. MS_COMP has the same value
	 * 1 as MOVE_OK, and iParseMove relies on this when iParseAlgebricMove returns MS_COMP.
	 */
	private static final int MS_NOTMOVE = 0;
	private static final int MS_COMP = 1;
	private static final int MS_COMPDASH = 2;
	private static final int MS_COMP_PIECE = 3;
	private static final int MS_ALG = 4;
	private static final int MS_KCASTLE = 5;
	private static final int MS_QCASTLE = 6;
	/**
	 * Results of the move entry points. MOVE_OK_END is returned by iMove when the move ended the
	 * game; the private codes 20 to 23 come from iExecuteMove or from the algebraic resolver.
	 */
	public static final int MOVE_OK = 1;
	public static final int MOVE_OK_END = 2;
	private static final int MOVE_CHECKMATE = 21;
	private static final int MOVE_STALEMATE = 20;
	private static final int MOVE_AMBIGUOUS =22;
	private static final int MOVE_NOMATERIAL=23;
	public static final int MOVE_ILLEGAL = 10;
	public static final int MOVE_NOTYOURMOVE = 11;
	public static final int MOVE_NOTUNDERSTOOD = 12;
	public static final int MOVE_GAMENOTRUNNING = 13;
	/**
	 * Lifecycle held in m_iStatus: vInit sets waiting, vStart running, vEnd ended and vDeinit
	 * deleted. The move methods accept moves only while the status is running.
	 */
	private static final int GAME_WAITING = 1;
	private static final int GAME_RUNNING = 2;
	private static final int GAME_ENDED = 3;
	private static final int GAME_DELETED = 4;
	public static final int RESULT_WIN = 0;
	public static final int RESULT_DRAW = 1;
	public static final int RESULT_LOSS = 2;
	public static final int RESULT_ABORT = 3;
	public static final int NO_RESULT = -1;
	/**
	 * iGetResult groups these reasons into draws (BOTH) and aborted games (NOCOLOR); for every
	 * other reason it reports the stored winner.
	 */
	public static final int END_CHECKMATE = 1; 
	public static final int END_RESIGN = 2; 
	public static final int END_FLAG = 3; 
	public static final int END_AGREEDDRAW = 4; 
	public static final int END_REPETITION = 5; 
	public static final int END_50MOVERULE = 6; 
	public static final int END_ABORT = 7; 
	public static final int END_BOTHFLAGABORT = 8; 
	public static final int END_FLAGABORT = 9; 
	public static final int END_STALEMATE = 10; 
	public static final int END_COURTESY = 11; 
	public static final int END_BOTHFLAG = 12; 
	public static final int END_NOMATERIAL = 13; 
	public static final int END_FLAGNOMATERIAL = 14; 
	public static final int END_FLAGABORTNOMATERIAL=15;
	public static final int END_ADJDRAW=16;
	public static final int END_ADJWIN=17;
	public static final int END_ADJABORT=18;
	public static final int END_DISCONNECTEDABORT=19;
	public static final int END_RESIGNABORT=20; 
	public static final int END_WINBYOPPONENTDISCONNECT=21;
	public static final int END_WIN=22;
	public static final int END_WINEQUALITYBYTIME=23;
	public static final int END_DRAW=24;
	public static final int END_NOTENDED = -1;
	public static final int TYPE_UNIQUE = 1;
	public static final int TYPE_UNTIMED = 2;
	public static final int TYPE_BLITZ = 3;
	public static final int TYPE_STAND = 4;
	public static final int TYPE_NONSTANDARD = 5;
	public static final int TYPE_LIGHT = 6;
	public static final int VARIANT_STANDARD = 1;
	public static final int VARIANT_FISCHERRANDOM = 2;
	/**
	 * These are negative so that iTakeBack callers can tell them apart from the non-negative
	 * number of half-moves actually taken back.
	 */
	static public final int TAKEBACK_REQUESTED = -2;
	static public final int TAKEBACK_ERROR = -1;
	/**
	 * Live position. vStart with a FEN and iReward replace it with a new GameState rather than
	 * editing it, so references taken earlier keep the old position.
	 */
	private GameState m_stState = new GameState();
	/**
	 * Number of half-moves applied. It must equal the size of both lists below, because last-move
	 * lookups use elementAt(m_iNumHalfMoves - 1).
	 */
	private int m_iNumHalfMoves = 0;
	/**
	 * Parallel histories: entry i holds half-move i and a copy of the position after it, including
	 * both clock values stored at that moment.
	 */
	private Vector<Move> m_stMoveList = new Vector<Move>();
	private Vector<GameState> m_stGameStateList = new Vector<GameState>();
	/**
	 * Copy of the position taken at the end of vStart; iReward restores it when the first
	 * half-move is undone.
	 */
	private GameState m_stStartGameState = new GameState();
	private int m_iStatus = 0;
	private int m_iWinner = 0;
	private int m_iEndReason = 0;
	private String m_sStartPosFEN = "";
	/**
	 * Per-colour choice between timeseal-reported clock updates and wall-clock updates in iMove.
	 */
	private boolean m_wHasTimeseal = false;
	private boolean m_bHasTimeseal = false;
	/**
	 * Remaining time in milliseconds as of the last move. iGetTime subtracts the time elapsed
	 * since m_dLastMoveTime for the side to move.
	 */
	private int m_iWhiteTime = 0;
	private int m_iBlackTime = 0;
	/**
	 * After vStart these hold milliseconds, because vStart multiplies its second-based arguments
	 * by 1000.
	 */
	private int m_wIncrement = 0;
	private int m_bIncrement = 0;
	private int m_wInitTime = 0;
	private int m_bInitTime = 0;
	/**
	 * Wall-clock instants in milliseconds from dGetCurrentTimeMs. m_dLastMoveTime is the reference
	 * for every elapsed-time computation.
	 */
	private double m_dStartTime = 0;
	private double m_dEndTime = 0;
	private double m_dLastMoveTime = 0;
	/**
	 * Timeseal readings per colour. The WhenMoved value is the one reported with that colour's
	 * last move; the WhenReceivedMove value is the baseline taken when that colour received the
	 * opponent's move, and zero means no baseline yet.
	 */
	private int m_iWhiteTimeWhenMoved = 0;
	private int m_iBlackTimeWhenMoved = 0;
	private int m_iWhiteTimeWhenReceivedMove=0;
	private int m_iBlackTimeWhenReceivedMove=0;
	private int m_type = TYPE_UNTIMED;
	private int m_iVariant = VARIANT_STANDARD;
	/**
	 * Pending offer state: BOTH means no request, and any other value is the colour that asked.
	 * Each accepted move resets all three to BOTH.
	 */
	private int m_iDrawStatus = BOTH;
	private int m_iAbortStatus = BOTH;
	private int m_iTakeBackStatus = BOTH;
	/**
	 * Half-move count of the pending takeback request, compared in iTakeBack with the count the
	 * answering colour gives.
	 */
	private int m_iTakeBackHalfMoveNumber = -1;
	/**
	 * While this is true, vTimesealUpdateClock leaves the clocks untouched.
	 */
	private boolean m_clockStopped = false;
	private String m_sCodeEco = "";
	private String m_sCodeEcoPlus = "";
	/**
	 * Set by vSetContinueTime to the time between the start of the game and the resumption
	 * instant.
	 */
	private double m_dEcartReprise = 0;
	private boolean m_bIsTimed = false;
	private boolean m_bIsTournamentGame = false;
	/**
	 * iMove detects checkmate, stalemate, insufficient material, repetition and the fifty-move
	 * rule only when this is true.
	 */
	private boolean bTestEndGame = false;


	/**
	 * The constructor lays out the standard starting array for the variant. vStart must still be
	 * called before any move is accepted.
	 */
	public GameEngineStd(final int variant) {
		this.vInit(variant);
	}

	/**
	 * finalize runs vDeinit, which marks the game deleted and drops both history lists.
	 */
	@Override
	protected void finalize() {
		this.vDeinit();
	}

	/**
	 * Resets every field to a waiting, untimed game with the standard array. The variant goes into
	 * both the engine and the state, because the castling checks read position.type.
	 */
	private void vInit(final int variant) {
		this.m_stState = new GameState();
		this.m_iVariant = variant;
		this.m_stState.type = variant;
		// board is indexed [file][rank] with 0-based ranks, so ranks 2 to 5 here are the four
		// empty middle rows.
		for (int iFile = 0; iFile < 8; iFile++) {
			for (int iRank = 2; iRank < 6; iRank++) {
				this.m_stState.board[iFile][iRank] = NOPIECE;
			}
		}
		for (int iFile = 0; iFile < 8; iFile++) {
			this.m_stState.board[iFile][1] = W_PAWN;
		}
		for (int iFile = 0; iFile < 8; iFile++) {
			this.m_stState.board[iFile][6] = B_PAWN;
		}
		this.m_stState.board[0][0] = W_ROOK;
		this.m_stState.board[1][0] = W_KNIGHT;
		this.m_stState.board[2][0] = W_BISHOP;
		this.m_stState.board[3][0] = W_QUEEN;
		this.m_stState.board[4][0] = W_KING;
		this.m_stState.board[5][0] = W_BISHOP;
		this.m_stState.board[6][0] = W_KNIGHT;
		this.m_stState.board[7][0] = W_ROOK;
		this.m_stState.board[0][7] = B_ROOK;
		this.m_stState.board[1][7] = B_KNIGHT;
		this.m_stState.board[2][7] = B_BISHOP;
		this.m_stState.board[3][7] = B_QUEEN;
		this.m_stState.board[4][7] = B_KING;
		this.m_stState.board[5][7] = B_BISHOP;
		this.m_stState.board[6][7] = B_KNIGHT;
		this.m_stState.board[7][7] = B_ROOK;
		this.m_stState.moveNum = 1;
		this.m_iNumHalfMoves = 0;
		this.m_stMoveList.clear();
		this.m_stGameStateList.clear();
		this.m_iStatus = GAME_WAITING;
		this.m_iWinner = BOTH;
		this.m_iEndReason = END_NOTENDED;

		// The start FEN is taken from this array. vStart recomputes it after a custom position may
		// have been loaded.
		this.m_sStartPosFEN = this.sBoardToFEN(this.m_stState);
		this.m_clockStopped = false;
		this.m_type = TYPE_UNTIMED;
		this.m_bIsTimed = false;
		// Untimed placeholder values; vStart overwrites every clock field.
		this.m_wInitTime = 5 * 60;
		this.m_wIncrement = 0;
		this.m_bInitTime = 5 * 60;
		this.m_bIncrement = 0;
		this.m_iDrawStatus = BOTH;
		this.m_iAbortStatus = BOTH;
		this.m_iTakeBackStatus = BOTH;
		this.m_iTakeBackHalfMoveNumber = 0;
		this.m_iWhiteTime = 5 * 60;
		this.m_iBlackTime = 5 * 60;
		this.m_dEndTime = 0;
		this.m_iWhiteTimeWhenReceivedMove=0;
		this.m_iBlackTimeWhenReceivedMove=0;
		this.m_dEcartReprise = 0;
		this.m_sCodeEco = "";
		this.m_sCodeEcoPlus = "";
		this.m_bIsTournamentGame = false;
	}

	/**
	 * After this both lists are null, so no move or history method may be called on the object.
	 */
	private void vDeinit() {
		this.m_iStatus = GAME_DELETED;
		this.vSetEndTime(0);
		this.m_stMoveList = null;
		this.m_stGameStateList = null;
	}
	/**
	 * Starts from the array already on the board, because the empty FEN skips position loading.
	 */
	public void vStart() {
		this.vStart("");
	}



	/**
	 * Untimed start from an optional FEN with no timeseal on either side; both clocks stay at 0.
	 */
	public void vStart(final String fen) {
		this.vStart(fen, false, false, TYPE_UNTIMED, 0, 0, 0, 0,false);
	}

	/**
	 * Switches the game to running and sets the position, clocks and timeseal flags. It must
	 * precede any move, because iMove, iMoveImport and iIsMoveValid reject moves while the status
	 * is not running.
	 */
	public void vStart(final String fen, final boolean wHasTimeseal, final boolean bHasTimeseal, final int type, final int iwIT,
			final int iwInc, final int ibIT, final int ibInc,final boolean IsTournament) {
		this.m_iStatus = GAME_RUNNING;
		this.m_iWinner = BOTH;
		this.m_iEndReason = END_NOTENDED;
		// These resets apply to the board already present. When a FEN is given, the state is
		// replaced by one built from the FEN, and the FEN's own fields take over.
		this.m_stState.moveNum = 1;
		this.m_stState.halfMoveNum50 = 0;
		this.m_stState.onMove = WHITE;
		this.m_iNumHalfMoves = 0;
		// The reference comparison with "" may let an empty string through, but the length test
		// below then rejects it. Only strings of 15 or more characters replace the position.
		if (fen != "") {
			if (fen.length() >= 15) {
				// GameState is built from the 64-character form, in which the board field lists
				// every square and the remaining FEN fields follow unchanged.
				final String fen64 = sGetFen64FromFen(fen);
				this.m_stState =  new GameState(fen64,this.m_iVariant);
			}
		}

		this.m_bIsTournamentGame=IsTournament;
		this.m_sStartPosFEN = this.sBoardToFEN(this.m_stState);
		this.m_wHasTimeseal = wHasTimeseal;
		this.m_bHasTimeseal = bHasTimeseal;

		this.m_type = type;
		int wInitTime=0;
		int bInitTime=0;
		// Every type except TYPE_UNTIMED counts as timed.
		if (type == TYPE_UNTIMED) {
			this.m_bIsTimed = false;
		} else {
			this.m_bIsTimed = true;
		}
		if (this.m_bIsTimed) {
			// A timed game given zero initial time gets 10 seconds. For example, TYPE_BLITZ with
			// iwIT 0 starts White at 10000 ms.
			if (iwIT != 0) {
				wInitTime = iwIT;
			} else {
				wInitTime = 10;
			}
			if (ibIT != 0) {
				bInitTime = ibIT;
			} else {
				bInitTime = 10;
			}
		}
		else
		{
			wInitTime = 0;
			bInitTime = 0;
		}
		// Seconds are converted to milliseconds: an initial time of 180 becomes 180000.
		this.m_wInitTime = wInitTime * 1000;
		this.m_bInitTime = bInitTime * 1000;

		this.m_wIncrement = iwInc * 1000;
		this.m_bIncrement = ibInc * 1000;
		this.m_iWhiteTime = this.m_wInitTime;
		this.m_iBlackTime = this.m_bInitTime;
		// Only untimed games reach this with zero initial time, so their clock starts at the
		// increment (a 2 s increment gives 2000 ms). iGetTime still reports 0 for them.
		if (this.m_wInitTime == 0) {
			this.m_iWhiteTime += this.m_wIncrement;
		}
		if (this.m_bInitTime == 0) {
			this.m_iBlackTime += this.m_bIncrement;
		}
		this.m_iWhiteTimeWhenReceivedMove=0;
		this.m_iBlackTimeWhenReceivedMove=0;
		// Start time and last-move time are the same instant, so the first elapsed-time reading is
		// measured from the start.
		this.m_dLastMoveTime = this.m_dStartTime = dGetCurrentTimeMs();
		this.m_clockStopped = false;
		this.m_stState.wTime = this.m_iWhiteTime;
		this.m_stState.bTime = this.m_iBlackTime;
		// The copy is taken after the clocks are stored in the state, so undoing the first
		// half-move restores the initial clocks too.
		this.m_stStartGameState = new GameState(this.m_stState);
	}

	public int iMoveImport(final String movestring) {
		return this.iMoveImport(movestring, 0);
	}

	public int iMoveImport(final String movestring, final int tookTime) {
		return this.iMoveImport(movestring, this.m_stState.onMove, tookTime);
	}

	/**
	 * Replays a move whose thinking time is given instead of measured. The clock and the move
	 * timestamp are advanced by tookTime, and checkmate and other endings are not detected here.
	 */
	public int iMoveImport(final String movestring, final int color, final int tookTime) {
		String cleanmove = movestring;
		if (this.m_iStatus != GAME_RUNNING) {
			return MOVE_GAMENOTRUNNING;
		}
		final Move move = new Move();
		if (color != this.m_stState.onMove) {
			return MOVE_NOTYOURMOVE;
		}
		// One trailing check or mate sign is removed before looking for a promotion suffix.
		int movelen = movestring.length();
		if (movelen > 0) {
			if (movestring.charAt(movelen - 1) == '+' || movestring.charAt(movelen - 1) == '#') {
				cleanmove = movestring.substring(0, movelen - 1);
				movelen = cleanmove.length();
			}
		}
		int promotionType;
		// Promotion comes from "=X" or from a bare uppercase N, B, R or Q at the end; anything
		// else defaults to queen. "e7e8=n" still gives KNIGHT through the lowercase switch, while
		// "e7e8n" gives QUEEN because ispromotionpiece accepts only uppercase.
		if (movelen > 1) {
			if (cleanmove.charAt(movelen - 2) == '=') {
				switch (Character.toLowerCase(cleanmove.charAt(movelen - 1))) {
				case 'b':
					promotionType = BISHOP;
					break;
				case 'n':
					promotionType = KNIGHT;
					break;
				case 'q':
					promotionType = QUEEN;
					break;
				case 'r':
					promotionType = ROOK;
					break;
				default:
					return MOVE_NOTUNDERSTOOD;
				}
			} else if (!ispromotionpiece(cleanmove.charAt(movelen - 1))) {
				promotionType = QUEEN;
			} else {
				switch (Character.toLowerCase(cleanmove.charAt(movelen - 1))) {
				case 'b':
					promotionType = BISHOP;
					break;
				case 'n':
					promotionType = KNIGHT;
					break;
				case 'q':
					promotionType = QUEEN;
					break;
				case 'r':
					promotionType = ROOK;
					break;
				default:
					return MOVE_NOTUNDERSTOOD;
				}
			}
		} else {
			promotionType = QUEEN;
		}
		// Unrecognised text comes back as MOVE_NOTYOURMOVE, because iParseMove maps MS_NOTMOVE to
		// that code.
		final int parseResult = this.iParseMove(cleanmove, this.m_stState, move, promotionType);
		if (parseResult == MOVE_ILLEGAL) {
			return MOVE_ILLEGAL;
		}
		if (parseResult == MOVE_NOTYOURMOVE) {
			return MOVE_NOTYOURMOVE;
		}
		if (parseResult == MOVE_AMBIGUOUS) {
			return MOVE_AMBIGUOUS;
		}
		move.doublePawn = 0;
		move.numMove = this.m_stState.moveNum;
		// The half-move count is raised before execution. The result of iExecuteMove is not
		// inspected, so an imported move never ends the game.
		this.m_iNumHalfMoves++;
		// The stored clock, not an elapsed-time reading, is the base. White at 300000 ms with
		// tookTime 4500 ends at 295500 before any increment.
		final int previousTime = this.iGetTimeImport(color);
		this.iExecuteMove(this.m_stState, move, true);
		if (color == WHITE) {
			this.vSetTime(WHITE, previousTime - tookTime);
		} else {
			this.vSetTime(BLACK, previousTime - tookTime);
		}
		final double moveTime;
		// Timestamps are built by adding tookTime to the previous move time, or to the start time
		// for the first half-move, so imported games get consistent times without reading the wall
		// clock.
		if (this.m_iNumHalfMoves > 1) {
			moveTime = this.m_dLastMoveTime + tookTime;
		} else {
			moveTime = this.m_dStartTime + tookTime;
		}
		// Clearing the opponent's timeseal baseline makes its next report start a fresh baseline
		// in vTimesealUpdateClock.
		if (color == WHITE) {
			this.m_iBlackTimeWhenReceivedMove = 0;
		} else {
			this.m_iWhiteTimeWhenReceivedMove = 0;
		}
		this.m_dLastMoveTime = moveTime;
		this.vAddIncrement(color);
		move.atTime = moveTime;
		move.tookTime = tookTime;
		move.wTime = this.m_iWhiteTime;
		move.bTime = this.m_iBlackTime;
		this.m_stState.wTime = this.m_iWhiteTime;
		this.m_stState.bTime = this.m_iBlackTime;
		// sGetFENpos and the repetition check later read the FEN stored in the move.
		move.FENpos = this.sBoardToFEN(this.m_stState);
		// Material surplus is computed from the board part of that FEN.
		final MaterialDiff[] md = getMaterialDiffFromFen64(sGetFen64FromFen(move.FENpos));
		move.materialDiffWhites = md[0];
		move.materialDiffBlacks = md[1];
		this.m_stMoveList.addElement(move);
		// A copy is stored because later moves edit m_stState in place; the copy keeps this
		// history entry intact.
		this.m_stGameStateList.addElement(new GameState(this.m_stState));
		// Any move cancels pending draw, abort and takeback requests.
		this.m_iDrawStatus = BOTH;
		this.m_iAbortStatus = BOTH;
		this.m_iTakeBackStatus = BOTH;
		this.m_iTakeBackHalfMoveNumber = 0;
		return MOVE_OK;
	}

	/**
	 * Takeback needs two steps: the first call records a request, and a later call from the other
	 * colour with the same count performs it through iReward.
	 */
	public int iTakeBack(final int color, int halfMoveNumber) {
		if (this.m_iStatus != GAME_RUNNING) {
			return TAKEBACK_ERROR;
		}
		// A request larger than the number of played half-moves is cut down to that number, so
		// asking for 5 after 3 half-moves asks for 3.
		if (halfMoveNumber > this.iGetMaxTakeBackHalfMoves()) {
			halfMoveNumber = this.iGetMaxTakeBackHalfMoves();
		}
		// With no request pending, this colour's request is recorded.
		if (this.m_iTakeBackStatus == BOTH) {
			this.m_iTakeBackStatus = color;
			this.m_iTakeBackHalfMoveNumber = halfMoveNumber;
			return TAKEBACK_REQUESTED;
		}
		// the opponent asked first: accept only if both want the same number of half-moves
		if (this.m_iTakeBackStatus == CToggle(color)) {
			if (this.m_iTakeBackHalfMoveNumber == halfMoveNumber) {
				// Both colours agree on the count: if White asks for 2 and then Black asks for 2,
				// two half-moves are undone and 2 is returned.
				final int rewarded = this.iReward(halfMoveNumber);
				this.m_iTakeBackStatus = BOTH;
				this.m_iTakeBackHalfMoveNumber = 0;
				// When every move has been undone, the start time restarts now, as iMove would set
				// it on the first move.
				if (this.m_iNumHalfMoves == 0) {
					this.vSetStartTime(dGetCurrentTimeMs());
				}
				return rewarded;
			}
			// A count different from the opponent's request becomes the new request, which the
			// opponent must now match.
			this.m_iTakeBackStatus = color;
			this.m_iTakeBackHalfMoveNumber = halfMoveNumber;
			return TAKEBACK_REQUESTED;
		}
		// The same colour asking again only replaces its own count.
		this.m_iTakeBackStatus = color;
		this.m_iTakeBackHalfMoveNumber = halfMoveNumber;
		return TAKEBACK_REQUESTED;
	}

	/**
	 * force lets an ended game be ended again with another winner or reason; without it the first
	 * ending stays.
	 */
	public void vEnd(final int winner, final int endreason, final boolean force) {
		if (this.m_iStatus == GAME_ENDED && !force) {
			return;
		}
		final double now = dGetCurrentTimeMs();
		// Clocks are frozen while the status is still running, because iGetTime subtracts the
		// elapsed time for the side to move only in that state. Setting the status first would
		// drop that elapsed time.
		if (this.m_bIsTimed) {
			this.vSetTime(WHITE, this.iGetTime(WHITE));
			this.vSetTime(BLACK, this.iGetTime(BLACK));
			this.m_dLastMoveTime = dGetCurrentTimeMs();
		}
		this.m_iStatus = GAME_ENDED;
		this.m_iWinner = winner;
		this.m_iEndReason = endreason;
		this.vSetEndTime(now);
	}

	/**
	 * A claim that finds a threefold repetition or the fifty-move condition ends the game at once,
	 * whatever offer is pending.
	 */
	public void vDraw(final int color) {
		if (this.iCheckRepetition()) {
			this.vEnd(BOTH, END_REPETITION);
			this.m_iDrawStatus = BOTH;
			return;
		}
		if (this.iCheck50MoveRule()) {
			this.vEnd(BOTH, END_50MOVERULE);
			this.m_iDrawStatus = BOTH;
			return;
		}
		// The first offer is stored, and the opponent's offer completes an agreed draw. A repeated
		// offer from the same colour changes nothing.
		if (this.m_iDrawStatus == BOTH) {
			this.m_iDrawStatus = color;
		} else if (this.m_iDrawStatus == CToggle(color)) {
			this.vEnd(BOTH, END_AGREEDDRAW);
			this.m_iDrawStatus = BOTH;
		}
	}

	/**
	 * Uses the same handshake as draw offers; the game ends with no winner, recorded as NOCOLOR.
	 */
	void vAbort(final int color) {
		if (this.m_iAbortStatus == BOTH) {
			this.m_iAbortStatus = color;
		} else if (this.m_iAbortStatus == CToggle(color)) {
			this.vEnd(NOCOLOR, END_ABORT);
			this.m_iAbortStatus = BOTH;
		}
	}

	/**
	 * The opponent of the resigning colour becomes the winner.
	 */
	void vResign(final int color) {
		this.vEnd(CToggle(color), END_RESIGN);
	}

	/**
	 * Records the opponent as winner, but iGetResult reports NOCOLOR for END_RESIGNABORT.
	 */
	void vAbortResign(final int color) {
		this.vEnd(CToggle(color), END_RESIGNABORT);
	}

	/**
	 * Undoes up to the given number of half-moves from the end and returns how many were undone;
	 * it stops early when no move is left.
	 */
	public int iReward(final int halfMovesToTakeBack) {
		int rewarded = 0;
		for (int iLoop = 0; iLoop < halfMovesToTakeBack; iLoop++) {
			if (this.m_iNumHalfMoves < 1) {
				return rewarded;
			}
			// The position before the last half-move is the history entry two back, or the start
			// copy when only one move remains. With 5 half-moves, undoing 2 restores entry 3 and
			// then entry 2, leaving 3 half-moves.
			if (this.m_iNumHalfMoves == 1) {
				this.m_stState = new GameState(this.m_stStartGameState);
			} else {
				this.m_stState = new GameState(this.m_stGameStateList.elementAt(this.m_iNumHalfMoves - 2));
			}
			final double now = dGetCurrentTimeMs();
			// Clocks return to the values stored with the restored position.
			this.m_iWhiteTime = this.m_stState.wTime;
			this.m_iBlackTime = this.m_stState.bTime;
			if (this.m_iNumHalfMoves == 0) {
				this.m_dStartTime = now;
			}
			// The clock of the side to move runs again from now.
			this.m_dLastMoveTime = now;
			this.m_iNumHalfMoves--;
			// Removing at the new count drops the last entry of each list, which keeps both sizes
			// equal to m_iNumHalfMoves.
			this.m_stMoveList.removeElementAt(this.m_iNumHalfMoves);
			this.m_stGameStateList.removeElementAt(this.m_iNumHalfMoves);
			rewarded++;
		}
		return rewarded;
	}

	/**
	 * Tests for threefold repetition of the latest position only. It looks back in steps of two
	 * half-moves, so only positions with the same side to move are compared.
	 */
	private boolean iCheckRepetition() {
		final int lastHalfMove = this.m_iNumHalfMoves - 1;
		// Below 8 half-moves the test is skipped.
		if (this.m_iNumHalfMoves < 8) {
			return false;
		}
		// compare board, side to move, castling rights and en passant square only
		final String[] fenparts = this.sGetFENpos(lastHalfMove).split(" ");
		final String reference = fenparts[0] + " " + fenparts[1] + " " + fenparts[2] + " " + fenparts[3];
		final int referencelen = reference.length();
		int occurrences = 1;
		// With 8 half-moves, the latest FEN (index 7) is compared with indexes 5, 3 and 1. The
		// second earlier match makes three occurrences.
		for (int iHalfMove = lastHalfMove - 2; iHalfMove >= 0; iHalfMove -= 2) {
			final String fen = this.sGetFENpos(iHalfMove);
			// Only a prefix of the reference length is compared, so the half-move clock and
			// move-number fields at the end of each FEN are ignored.
			if (fen.substring(0, Math.min(referencelen, fen.length())).equals(reference) && ++occurrences >= 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * halfMoveNum50 counts half-moves since the last pawn move or capture, so 100 means fifty
	 * moves by each side.
	 */
	private boolean iCheck50MoveRule() {
		return this.m_stState.halfMoveNum50 > 99;
	}

	/**
	 * Completes the derived fields of a move and rejects the move if the mover's own king would be
	 * attacked afterwards. It works on a copy and leaves startposition unchanged.
	 */
	private int iMoveCalculate(final GameState startposition, final Move move, final int promotionType) {
		final int movedPiece = startposition.board[move.fromFile][move.fromRank];
		move.pieceCaptured = startposition.board[move.toFile][move.toRank];
		move.enPassant = 0;
		// A promoting pawn gets the requested type, or queen when that type is not a promotion
		// piece, with the mover's colour bit added. Black promoting to KNIGHT gives 130.
		if (piecetype(movedPiece) == PAWN && (move.toRank == 0 || move.toRank == 7)) {
			move.piecePromotionTo = (!ispromotionpiecetype(promotionType) ? QUEEN : promotionType) | colorval(movedPiece);
		} else {
			move.piecePromotionTo = NOPIECE;
		}
		// doublePawn holds the file of a two-square pawn advance, and -1 otherwise.
		if (piecetype(movedPiece) == PAWN
				&& (move.fromRank - move.toRank == 2 || move.toRank - move.fromRank == 2)) {
			move.doublePawn = move.fromFile;
		} else {
			move.doublePawn = -1;
		}
		final char pieceChar = this.cGetWhitePieceString(piecetype(movedPiece));
		// In Fischer random castling the king moves onto its own rook. The coordinate form then
		// names the king's landing file, c or g.
		if (this.isFischerRandomCastle(startposition, move.fromFile, move.fromRank, move.toFile, move.toRank)) {
			final boolean bKingSideCastling = move.toFile - move.fromFile > 0;
			final boolean bQueenSideCastling = !bKingSideCastling && move.fromFile - move.toFile > 0;
			if (bQueenSideCastling) {
				move.moveString = "o-o-o";
			} else if (bKingSideCastling) {
				move.moveString = "o-o";
			}
			move.coordString = "" + pieceChar + "/" + (char) (move.fromFile + 'a') + (char) (move.fromRank + '1')
					+ (bQueenSideCastling ? "c" : "g") + (char) (move.toRank + '1');
		} else {
			// Standard castling is recognised only as the king moving from the e-file to the
			// g-file or c-file.
			if (piecetype(movedPiece) == KING && move.fromFile == 4 && move.toFile == 2) {
				move.moveString = "o-o-o";
			} else if (piecetype(movedPiece) == KING && move.fromFile == 4 && move.toFile == 6) {
				move.moveString = "o-o";
			} else {
				// Coordinate form such as "P/e2e4": piece letter, slash, origin and destination.
				move.moveString = pieceChar + "/" + (char) (move.fromFile + 'a') + (char) (move.fromRank + '1')
						+ (char) (move.toFile + 'a') + (char) (move.toRank + '1');
			}
			move.coordString = pieceChar + "/" + (char) (move.fromFile + 'a') + (char) (move.fromRank + '1')
					+ (char) (move.toFile + 'a') + (char) (move.toRank + '1');
		}
		// The SAN text is produced from the position before the move, because disambiguation and
		// capture marks depend on it.
		move.algString = this.sUnparseAlgebric(startposition, move);
		// bTestEnd is false on this copy, so no search for legal replies happens. That search
		// itself calls back into this method for each candidate.
		final GameState newposition = new GameState(startposition);
		this.iExecuteMove(newposition, move, false);
		// After iExecuteMove the opponent is on move, so iInCheck tests whether the opponent's
		// pieces reach the mover's king.
		if (this.iInCheck(newposition)) {
			return MOVE_ILLEGAL;
		}
		return MOVE_OK;
	}

	/**
	 * Plays a move for the side on move, promoting to queen by default, with no timeseal reading.
	 */
	public int iMove(final String movestring) {
		return this.iMove(movestring, this.m_stState.onMove, QUEEN, 0, 0.0);
	}

	/**
	 * Live move entry. It checks the turn, strips suffixes, resolves the move and applies it to
	 * m_stState; it then updates the clocks from timeseal or the wall clock, adds the increment,
	 * records the history and resets offers.
	 */
	public int iMove(final String movestring, final int color, int promotionType, final int timesealTime,
			final double timestamp) {
		String cleanmove = movestring;
		if (this.m_iStatus != GAME_RUNNING) {
			return MOVE_GAMENOTRUNNING;
		}
		final Move move = new Move();
		if (color != this.m_stState.onMove) {
			return MOVE_NOTYOURMOVE;
		}
		int movelen = movestring.length();
		if (movelen > 0) {
			if (movestring.charAt(movelen - 1) == '+' || movestring.charAt(movelen - 1) == '#') {
				cleanmove = movestring.substring(0, movelen - 1);
				movelen = cleanmove.length();
			}
		}
		// A promotion suffix overrides the promotionType argument; without a suffix the argument
		// is kept.
		if (movelen > 1) {
			if (cleanmove.charAt(movelen - 2) == '=') {
				switch (Character.toLowerCase(cleanmove.charAt(movelen - 1))) {
				case 'b':
					promotionType = BISHOP;
					break;
				case 'n':
					promotionType = KNIGHT;
					break;
				case 'q':
					promotionType = QUEEN;
					break;
				case 'r':
					promotionType = ROOK;
					break;
				default:
					return MOVE_NOTUNDERSTOOD;
				}
			} else if (ispromotionpiece(cleanmove.charAt(movelen - 1))) {
				switch (Character.toLowerCase(cleanmove.charAt(movelen - 1))) {
				case 'b':
					promotionType = BISHOP;
					break;
				case 'n':
					promotionType = KNIGHT;
					break;
				case 'q':
					promotionType = QUEEN;
					break;
				case 'r':
					promotionType = ROOK;
					break;
				default:
					return MOVE_NOTUNDERSTOOD;
				}
			}
		}
		// Nothing has been changed before this point, so any rejection leaves the game as it was.
		final int parseResult = this.iParseMove(cleanmove, this.m_stState, move, promotionType);
		if (parseResult == MOVE_ILLEGAL) {
			return MOVE_ILLEGAL;
		}
		if (parseResult == MOVE_NOTYOURMOVE) {
			return MOVE_NOTYOURMOVE;
		}
		if (parseResult == MOVE_AMBIGUOUS) {
			return MOVE_AMBIGUOUS;
		}
		// The first half-move of the game restarts both the start time and the last-move time at
		// this instant.
		if (this.m_iNumHalfMoves == 0) {
			this.vSetStartTime(dGetCurrentTimeMs());
		}
		move.numMove = this.m_stState.moveNum;
		move.doublePawn = 0;
		// This is read while the mover is still on move, so iGetTime includes the time elapsed
		// since the previous move. After execution the mover is no longer on move, and the elapsed
		// part would be lost.
		final int previousTime = this.iGetTime(color);
		this.m_iNumHalfMoves++;
		final int executeResult = this.iExecuteMove(this.m_stState, move, true);
		final double moveTime = move.atTime = dGetCurrentTimeMs();
		// After execution, moveNum exceeds 1 for every half-move except White's first, so that
		// move is charged no time.
		if (this.m_stState.moveNum > 1) {
			// Timeseal path: the clock is charged from client-reported readings. tookTime is the
			// difference between the reading at the move and the baseline taken when the
			// opponent's move arrived.
			if (this.iHasTimeseal(color)) {
				this.vTimesealUpdateClock(color, timesealTime);
				if (this.m_iNumHalfMoves > 1 && this.m_bIsTimed) {
					if (color == WHITE) {
						move.tookTime = this.m_iWhiteTimeWhenMoved - this.m_iWhiteTimeWhenReceivedMove;
					} else {
						move.tookTime = this.m_iBlackTimeWhenMoved - this.m_iBlackTimeWhenReceivedMove;
					}
				} else {
					move.tookTime = 0;
				}
			} else {
				// Wall-clock path: the mover keeps the elapsed-adjusted reading taken before
				// execution, and tookTime is the number of milliseconds since the previous move.
				this.vSetTime(color, previousTime);
				if (this.m_iNumHalfMoves > 1) {
					move.tookTime = (int) (move.atTime - this.m_dLastMoveTime);
				} else {
					move.tookTime = 0;
				}
			}
		} else {
			move.tookTime = 0;
		}
		// The last-move time moves to now before the increment, so the opponent's elapsed time
		// starts here.
		this.m_dLastMoveTime = moveTime;
		this.vAddIncrement(color);
		move.wTime = this.m_iWhiteTime;
		move.bTime = this.m_iBlackTime;
		this.m_stState.wTime = this.m_iWhiteTime;
		this.m_stState.bTime = this.m_iBlackTime;
		// The opponent's timeseal baseline is cleared so that its next report sets a new one.
		if (color == WHITE) {
			this.m_iBlackTimeWhenReceivedMove = 0;
		} else {
			this.m_iWhiteTimeWhenReceivedMove = 0;
		}
		move.FENpos = this.sBoardToFEN(this.m_stState);
		final MaterialDiff[] md = getMaterialDiffFromFen64(sGetFen64FromFen(move.FENpos));
		move.materialDiffWhites = md[0];
		move.materialDiffBlacks = md[1];
		this.m_stMoveList.addElement(move);
		this.m_stGameStateList.addElement(new GameState(this.m_stState));
		// The end checks run in this order: checkmate, stalemate, material, then repetition or
		// fifty moves. vEnd without force ignores any later call once one of them has ended the
		// game.
		if (this.bTestEndGame) {
			if (executeResult == MOVE_CHECKMATE) {
				this.vEnd(CToggle(this.m_stState.onMove), END_CHECKMATE);
			}
			if (executeResult == MOVE_STALEMATE) {
				this.vEnd(BOTH, END_STALEMATE);
			}
			if (executeResult == MOVE_NOMATERIAL) {
				this.vEnd(BOTH, END_NOMATERIAL);
			}
			if (this.iCheckRepetition()) {
				this.vEnd(BOTH, END_REPETITION);
			} else if (this.iCheck50MoveRule()) {
				this.vEnd(BOTH, END_50MOVERULE);
			}
		}
		this.m_iDrawStatus = BOTH;
		this.m_iAbortStatus = BOTH;
		this.m_iTakeBackStatus = BOTH;
		this.m_iTakeBackHalfMoveNumber = 0;
		// MOVE_OK_END tells the caller that this move finished the game.
		if (this.bIsEnded()) {
			return MOVE_OK_END;
		}
		return MOVE_OK;
	}

	/**
	 * Checks a move for the side on move, with queen as the default promotion.
	 */
	public int iIsMoveValid(final String movestring) {
		return this.iIsMoveValid(movestring, this.m_stState.onMove, QUEEN);
	}

	/**
	 * Dry run of iMove's parsing. It uses the same suffix handling and iParseMove, which works
	 * only on copies, so m_stState and the history are left unchanged.
	 */
	public int iIsMoveValid(final String movestring, final int color, final int defaultPromotionType) {
		String cleanmove = movestring;
		if (this.m_iStatus != GAME_RUNNING) {
			return MOVE_GAMENOTRUNNING;
		}
		final Move move = new Move();
		if (color != this.m_stState.onMove) {
			return MOVE_NOTYOURMOVE;
		}
		int movelen = movestring.length();
		if (movelen > 0) {
			if (movestring.charAt(movelen - 1) == '+' || movestring.charAt(movelen - 1) == '#') {
				cleanmove = movestring.substring(0, movelen - 1);
				movelen = cleanmove.length();
			}
		}
		// The initial ROOK value is replaced on every path below.
		int promotionType = ROOK;
		if (movelen > 1) {
			if (cleanmove.charAt(movelen - 2) == '=') {
				switch (Character.toLowerCase(cleanmove.charAt(movelen - 1))) {
				case 'b':
					promotionType = BISHOP;
					break;
				case 'n':
					promotionType = KNIGHT;
					break;
				case 'q':
					promotionType = QUEEN;
					break;
				case 'r':
					promotionType = ROOK;
					break;
				default:
					return MOVE_NOTUNDERSTOOD;
				}
			} else if (!ispromotionpiece(cleanmove.charAt(movelen - 1))) {
				promotionType = defaultPromotionType;
			} else {
				switch (Character.toLowerCase(cleanmove.charAt(movelen - 1))) {
				case 'b':
					promotionType = BISHOP;
					break;
				case 'n':
					promotionType = KNIGHT;
					break;
				case 'q':
					promotionType = QUEEN;
					break;
				case 'r':
					promotionType = ROOK;
					break;
				default:
					return MOVE_NOTUNDERSTOOD;
				}
			}
		} else {
			promotionType = defaultPromotionType;
		}
		final int parseResult = this.iParseMove(cleanmove, this.m_stState, move, promotionType);
		if (parseResult == MOVE_ILLEGAL) {
			return MOVE_ILLEGAL;
		}
		if (parseResult == MOVE_NOTYOURMOVE) {
			return MOVE_NOTYOURMOVE;
		}
		if (parseResult == MOVE_AMBIGUOUS) {
			return MOVE_AMBIGUOUS;
		}
		return MOVE_OK;
	}

	/**
	 * Turns move text into origin and destination squares on startposition. It returns MOVE_OK
	 * only for a move that fits its piece and leaves the mover's king unattacked.
	 */
	private int iParseMove(final String movestring, final GameState startposition, final Move move,
			final int promotionType) {
		final int moveStyle = this.iIsMove(movestring);
		move.color = startposition.onMove;
		switch (moveStyle) {
		// Text that matches no known form is reported as MOVE_NOTYOURMOVE.
		case MS_NOTMOVE:
			return MOVE_NOTYOURMOVE;
		// "e2e4" gives fromFile 4, fromRank 1, toFile 4, toRank 3.
		case MS_COMP:
			move.fromFile = movestring.charAt(0) - 'a';
			move.fromRank = movestring.charAt(1) - '1';
			move.toFile = movestring.charAt(2) - 'a';
			move.toRank = movestring.charAt(3) - '1';
			break;
		// "e2-e4" yields the same squares, read on either side of the dash.
		case MS_COMPDASH:
			move.fromFile = movestring.charAt(0) - 'a';
			move.fromRank = movestring.charAt(1) - '1';
			move.toFile = movestring.charAt(3) - 'a';
			move.toRank = movestring.charAt(4) - '1';
			break;
		// "Pe2e4" skips the leading piece letter; the letter is not compared with the piece on the
		// origin square.
		case MS_COMP_PIECE:
			move.fromFile = movestring.charAt(1) - 'a';
			move.fromRank = movestring.charAt(2) - '1';
			move.toFile = movestring.charAt(3) - 'a';
			move.toRank = movestring.charAt(4) - '1';
			break;
		// The algebraic resolver fills in the squares itself; its success value MS_COMP equals
		// MOVE_OK.
		case MS_ALG: {
			final int algret = this.iParseAlgebricMove(movestring, startposition, move);
			if (algret != MOVE_OK) {
				return algret;
			}
			break;
		}
		// Standard kingside castling is the king moving from e to g on its home rank. In Fischer
		// random the king instead moves onto the rook standing on its recorded initial file.
		case MS_KCASTLE: {
			move.fromFile = 4;
			move.toFile = 6;
			final int homeRank = (startposition.onMove == WHITE ? 0 : 7);
			if (startposition.type == VARIANT_FISCHERRANDOM) {
				final int kingFile = this.getKingPositionOnRank(startposition, startposition.onMove, homeRank);
				if (kingFile == -1) {
					return MOVE_ILLEGAL;
				}
				final int rookFile = (startposition.onMove == WHITE ? startposition.wkInitRookFile
						: startposition.bkInitRookFile);
				if (rookFile < 0 || rookFile > 7
						|| startposition.board[rookFile][homeRank] != (startposition.onMove | ROOK)) {
					return MOVE_ILLEGAL;
				}
				// in Fischer random castling is written as the king moving onto its own rook
				move.fromFile = kingFile;
				move.toFile = rookFile;
			}
			move.fromRank = homeRank;
			move.toRank = homeRank;
			break;
		}
		// Queenside counterpart: e to c in standard chess, or the king onto the queenside rook's
		// initial file in Fischer random.
		case MS_QCASTLE: {
			move.fromFile = 4;
			move.toFile = 2;
			final int homeRank = (startposition.onMove == WHITE ? 0 : 7);
			if (startposition.type == VARIANT_FISCHERRANDOM) {
				final int kingFile = this.getKingPositionOnRank(startposition, startposition.onMove, homeRank);
				if (kingFile == -1) {
					return MOVE_ILLEGAL;
				}
				final int rookFile = (startposition.onMove == WHITE ? startposition.wqInitRookFile
						: startposition.bqInitRookFile);
				if (rookFile < 0 || rookFile > 7
						|| startposition.board[rookFile][homeRank] != (startposition.onMove | ROOK)) {
					return MOVE_ILLEGAL;
				}
				move.fromFile = kingFile;
				move.toFile = rookFile;
			}
			move.fromRank = homeRank;
			move.toRank = homeRank;
			break;
		}
		default:
			return MOVE_ILLEGAL;
		}
		// The shape check comes first; king safety and the derived fields follow in
		// iMoveCalculate.
		if (!this.bIsMoveValid(startposition, move.fromFile, move.fromRank, move.toFile, move.toRank)) {
			return MOVE_ILLEGAL;
		}
		return this.iMoveCalculate(startposition, move, promotionType);
	}

	/**
	 * Builds standard algebraic notation for a move from the position before it, adding
	 * disambiguation, a capture mark, a promotion suffix and a check mark.
	 */
	private String sUnparseAlgebric(final GameState startposition, final Move move) {
		final int ptype = piecetype(startposition.board[move.fromFile][move.fromRank]);
		String result;
		boolean bCastling;
		if (this.isFischerRandomCastle(startposition, move.fromFile, move.fromRank, move.toFile, move.toRank)) {
			final boolean bKingSideCastling = move.toFile - move.fromFile > 0;
			final boolean bQueenSideCastling = !bKingSideCastling && move.fromFile - move.toFile > 0;
			if (bQueenSideCastling) {
				result = "O-O-O";
				bCastling = true;
			} else if (bKingSideCastling) {
				result = "O-O";
				bCastling = true;
			} else {
				result = "";
				bCastling = false;
			}
		} else if (ptype == KING && move.fromFile == 4 && move.toFile == 6) {
			result = "O-O";
			bCastling = true;
		} else if (ptype == KING && move.fromFile == 4 && move.toFile == 2) {
			result = "O-O-O";
			bCastling = true;
		} else {
			result = "";
			bCastling = false;
		}
		if (!bCastling) {
			String prefix;
			switch (ptype) {
			case PAWN:
				// A pawn that changes file is capturing, so its origin file comes first, as in
				// "exd5".
				prefix = (move.fromFile != move.toFile) ? "" + (char) (move.fromFile + 'a') : "";
				break;
			case KNIGHT:
				prefix = "N";
				break;
			case BISHOP:
				prefix = "B";
				break;
			case ROOK:
				prefix = "R";
				break;
			case QUEEN:
				prefix = "Q";
				break;
			case KING:
				prefix = "K";
				break;
			default:
				prefix = "";
				break;
			}
			if (ptype != PAWN) {
				// another piece of the same kind reaching the same square needs disambiguation
				int others = 0;
				int sameFile = 0;
				int sameRank = 0;
				for (int iRank = 0; iRank < 8; iRank++) {
					for (int iFile = 0; iFile < 8; iFile++) {
						if (startposition.board[iFile][iRank] != NOPIECE
								&& iscolor(startposition.board[iFile][iRank], startposition.onMove)
								&& piecetype(startposition.board[iFile][iRank]) == ptype
								&& (iFile != move.fromFile || iRank != move.fromRank)
								&& this.bIsMoveValid(startposition, iFile, iRank, move.toFile, move.toRank)) {
							// Each rival that can also reach the target adds one, plus one more if
							// it shares the origin file and one more if it shares the origin rank.
							// Only whether sameFile and sameRank are zero decides the prefix.
							others++;
							if (iFile == move.fromFile) {
								sameFile++;
								others++;
							}
							if (iRank == move.fromRank) {
								sameRank++;
								others++;
							}
						}
					}
				}
				// Rooks on a1 and h1 that can both reach d1 share the rank, so the file is added:
				// "Rad1". Rooks on a1 and a5 that can both reach a3 share the file, so the rank is
				// added: "R1a3". Rivals on both the file and the rank give the full square.
				if (others > 0) {
					if (sameFile == 0) {
						prefix = prefix + (char) (move.fromFile + 'a');
					} else if (sameRank == 0) {
						prefix = prefix + (char) (move.fromRank + '1');
					} else {
						prefix = prefix + (char) (move.fromFile + 'a') + (char) (move.fromRank + '1');
					}
				}
			}
			// A diagonal pawn move onto an empty square is en passant and still gets the capture
			// mark.
			if (startposition.board[move.toFile][move.toRank] != NOPIECE
					|| (ptype == PAWN && move.fromFile != move.toFile)) {
				prefix = prefix + "x";
			}
			result = prefix + (char) (move.toFile + 'a') + (char) (move.toRank + '1');
			// Any promotion type other than knight, bishop or rook is written as queen.
			if (ptype == PAWN && move.piecePromotionTo != NOPIECE) {
				switch (piecetype(move.piecePromotionTo)) {
				case KNIGHT:
					result = result + "=N";
					break;
				case BISHOP:
					result = result + "=B";
					break;
				case ROOK:
					result = result + "=R";
					break;
				default:
					result = result + "=Q";
					break;
				}
			}
		}
		// The move is applied to a copy, then the side is flipped back so that iInCheck looks at
		// the opponent's king and the mover's pieces.
		final GameState newposition = new GameState(startposition);
		this.iExecuteMove(newposition, move, false);
		newposition.onMove = CToggle(newposition.onMove);
		return this.iInCheck(newposition) ? result + "+" : result;
	}

	/**
	 * Returns true as soon as the colour has a pawn, rook or queen. Otherwise at least two knights
	 * or bishops are required: a lone bishop gives false, and bishop plus knight gives true.
	 */
	private boolean iHasMatingMaterial(final GameState position, final int color) {
		int minorPieces = 0;
		for (int iFile = 0; iFile < 8; iFile++) {
			for (int iRank = 0; iRank < 8; iRank++) {
				final int piece = position.board[iFile][iRank];
				final int ptype = piecetype(piece);
				if (ptype == NOPIECE || ptype == KING || !iscolor(piece, color)) {
					continue;
				}
				if (ptype == KNIGHT || ptype == BISHOP) {
					minorPieces++;
				} else {
					return true;
				}
			}
		}
		return minorPieces > 1;
	}

	/**
	 * Applies a move to position in place and returns MOVE_OK, or, when bTestEnd is set, one of
	 * the mate, stalemate and no-material codes. It also writes capture, en passant and check
	 * details back into move.
	 */
	private int iExecuteMove(final GameState position, final Move move, final boolean bTestEnd) {
		final int movedPiece = position.board[move.fromFile][move.fromRank];
		final int targetPiece = position.board[move.toFile][move.toRank];
		// Decided before the board changes: a pawn move or a capture resets the fifty-move
		// counter.
		final boolean bReset50 = piecetype(movedPiece) == PAWN || targetPiece != NOPIECE;
		// The check flags are cleared here and set again by iInCheck below.
		position.wkincheck = false;
		position.bkincheck = false;
		position.kingattackby = "";
		// This must be computed before the king lands on the rook's square, because the test needs
		// the rook still in place.
		final boolean bCastling = this.isFischerRandomCastle(position, move.fromFile, move.fromRank, move.toFile,
				move.toRank);
		if (move.piecePromotionTo == NOPIECE) {
			position.board[move.toFile][move.toRank] = position.board[move.fromFile][move.fromRank];
		} else {
			// piecePromotionTo already carries the colour bit, so combining it with onMove again
			// leaves it unchanged.
			position.board[move.toFile][move.toRank] = move.piecePromotionTo | position.onMove;
		}
		position.board[move.fromFile][move.fromRank] = NOPIECE;
		// diagonal pawn move onto an empty square: en passant capture
		if (piecetype(movedPiece) == PAWN && move.fromFile != move.toFile && targetPiece == NOPIECE) {
			if (position.onMove == WHITE) {
				move.pieceCaptured = B_PAWN;
			} else {
				move.pieceCaptured = W_PAWN;
			}
			// enPassant is -1 for a capture toward the a-file and 1 for a capture toward the
			// h-file.
			if (move.fromFile > move.toFile) {
				move.enPassant = -1;
			} else {
				move.enPassant = 1;
			}
			// The captured pawn stands on the destination file but on the origin rank: White e5xd6
			// removes the pawn on d5.
			position.board[move.toFile][move.fromRank] = NOPIECE;
		}
		position.ep_possible_area = "-";
		if (piecetype(movedPiece) == PAWN
				&& (move.fromRank == move.toRank + 2 || move.fromRank + 2 == move.toRank)) {
			// square jumped over, as file letter and 1-based rank
			if (position.onMove == WHITE) {
				// White e2e4 has toRank 3, which gives "e3"; for Black e7e5, toRank is 4 and the
				// else branch gives "e6".
				position.ep_possible_area = "" + (char) (move.toFile + 'a') + (move.toRank - 1 + 1);
			} else {
				position.ep_possible_area = "" + (char) (move.toFile + 'a') + (move.toRank + 1 + 1);
			}
		}
		// A rook leaving its home rank from the initial file recorded for one side loses that
		// side's castling right. The else-if clears at most one right per move.
		if (piecetype(movedPiece) == ROOK) {
			final int homeRank = (position.onMove == WHITE ? 0 : 7);
			if (move.fromRank == homeRank) {
				if (position.onMove == WHITE) {
					if (position.wqcancastle && move.fromFile == position.wqInitRookFile) {
						position.wqcancastle = false;
					} else if (position.wkcancastle && move.fromFile == position.wkInitRookFile) {
						position.wkcancastle = false;
					}
				} else if (position.onMove == BLACK) {
					if (position.bqcancastle && move.fromFile == position.bqInitRookFile) {
						position.bqcancastle = false;
					} else if (position.bkcancastle && move.fromFile == position.bkInitRookFile) {
						position.bkcancastle = false;
					}
				}
			}
		}
		// Any king move removes both of that colour's castling rights.
		if (piecetype(movedPiece) == KING) {
			if (position.onMove == WHITE) {
				position.wkcancastle = false;
				position.wqcancastle = false;
			} else {
				position.bkcancastle = false;
				position.bqcancastle = false;
			}
		}
		// capturing a rook on its home square removes the opponent's castling right
		if (piecetype(targetPiece) == ROOK) {
			final int opponent = (position.onMove == WHITE ? BLACK : WHITE);
			final int opponentHomeRank = (opponent == WHITE ? 0 : 7);
			if (move.toRank == opponentHomeRank) {
				if (opponent == WHITE) {
					if (position.wqcancastle && move.toFile == position.wqInitRookFile) {
						position.wqcancastle = false;
					} else if (position.wkcancastle && move.toFile == position.wkInitRookFile) {
						position.wkcancastle = false;
					}
				} else if (opponent == BLACK) {
					if (position.bqcancastle && move.toFile == position.bqInitRookFile) {
						position.bqcancastle = false;
					} else if (position.bkcancastle && move.toFile == position.bkInitRookFile) {
						position.bkcancastle = false;
					}
				}
			}
		}
		// Fischer random castling clears the king's and rook's squares first, then places king and
		// rook on g and f or on c and d. This order also works when a destination equals one of
		// the cleared squares: king f1 with rook h1 ends with the king on g1 and the rook on f1.
		if (bCastling && piecetype(movedPiece) == KING) {
			final boolean bKingSideCastling = move.toFile - move.fromFile > 0;
			final boolean bQueenSideCastling = !bKingSideCastling && move.fromFile - move.toFile > 0;
			if (bKingSideCastling) {
				position.board[move.fromFile][move.fromRank] = NOPIECE;
				position.board[move.toFile][move.toRank] = NOPIECE;
				position.board[6][move.toRank] = colorval(movedPiece) | KING;
				position.board[5][move.toRank] = colorval(movedPiece) | ROOK;
			} else if (bQueenSideCastling) {
				position.board[move.fromFile][move.fromRank] = NOPIECE;
				position.board[move.toFile][move.toRank] = NOPIECE;
				position.board[2][move.toRank] = colorval(movedPiece) | KING;
				position.board[3][move.toRank] = colorval(movedPiece) | ROOK;
			}
		} else {
			// Standard castling: the king is already on g or c, and the corner rook is moved next
			// to it.
			if (piecetype(movedPiece) == KING && move.fromFile == 4 && move.toFile == 6) {
				position.board[5][move.toRank] = position.board[7][move.toRank];
				position.board[7][move.toRank] = NOPIECE;
			}
			if (piecetype(movedPiece) == KING && move.fromFile == 4 && move.toFile == 2) {
				position.board[3][move.toRank] = position.board[0][move.toRank];
				position.board[0][move.toRank] = NOPIECE;
			}
		}
		if (bReset50) {
			position.halfMoveNum50 = 0;
		} else {
			position.halfMoveNum50++;
		}
		// The full move number advances after Black's half-move.
		if (position.onMove == BLACK) {
			position.moveNum++;
		}
		final PosFileRank attacker = new PosFileRank();
		// Tested before the turn flips, so iInCheck sees the mover on move and checks whether the
		// mover's pieces attack the opponent's king.
		final boolean bGivesCheck = this.iInCheck(position, attacker);
		position.onMove = CToggle(position.onMove);
		if (bGivesCheck) {
			move.bInCheck = true;
			move.posFileRankCheckAttaquingSquare = attacker;
		}
		// With no legal reply, the result is checkmate if the move gave check, with the SAN "+"
		// replaced by "#", and stalemate otherwise.
		if (bTestEnd) {
			if (!this.iHasLegalMove(position)) {
				if (bGivesCheck) {
					final int alglen = move.algString.length();
					if (alglen > 0 && move.algString.charAt(alglen - 1) == '+') {
						move.algString = move.algString.substring(0, alglen - 1);
					}
					move.algString = move.algString + "#";
					return MOVE_CHECKMATE;
				}
				return MOVE_STALEMATE;
			}
			// Insufficient material is reported only when neither colour can mate.
			if (this.bCheckBothNoMaterial(position)) {
				return MOVE_NOMATERIAL;
			}
		}
		return MOVE_OK;
	}

	/**
	 * Fischer random castling is encoded as the side to move moving its king onto its own rook
	 * along its home rank. This returns true for that shape only in the Fischer random variant.
	 */
	private boolean isFischerRandomCastle(final GameState position, final int fromFile, final int fromRank, final int toFile, final int toRank)
	{
		return (position.type == VARIANT_FISCHERRANDOM) && fromRank == (position.onMove == WHITE ? 0 : (8 - 1) ) && fromRank == toRank  &&
				piecetype(position.board[fromFile][fromRank]) == KING && piecetype(position.board[toFile][toRank]) == ROOK &&
				colorval(position.board[fromFile][fromRank]) == colorval(position.board[toFile][toRank]) ;
	}
	/**
	 * Returns the file of the given colour's king on that rank, or -1 when no such king stands
	 * there. (color | W_KING) is 6 for White and 134 for Black.
	 */
	private int getKingPositionOnRank(final GameState position,final int color,int rank)
	{
		int iFile=0;
		for (iFile = 0; iFile < 8; iFile++) {
			if (position.board[iFile][rank] == (color | W_KING)) {
				break;
			}
		}
		if(iFile==8)
		{
			iFile=-1;
		}
		return(iFile);
	}
	private boolean bCheckBothNoMaterial(GameState position)
	{
		return (!iHasMatingMaterial(position,WHITE) &&  !iHasMatingMaterial(position,BLACK));
	}
	/**
	 * Checks a move planned before the opponent has moved, by geometry only, against the current
	 * state.
	 */
	public boolean bIsPremoveLegal(final String movestring, final int piece) {
		return this.bIsPremoveLegal(this.m_stState, movestring, piece);
	}

	private boolean bIsPremoveLegal(GameState startposition, String algebricmovestring, final int piece) {
		final PremoveLegality premoveLegality = new PremoveLegality();
		return (premoveLegality.bCheckPremoveLegality(startposition, piece, algebricmovestring));
	}

	/**
	 * Returns true as soon as the side to move has one fully legal move. Candidates from the
	 * per-piece generators are collected into shared arrays, and each is confirmed with
	 * bIsMoveValidCheck, because the generators ignore pins, checks and castling.
	 */
	private boolean iHasLegalMove(GameState startposition) {
		int ptype;
		int[] rfrom;
		int[] rto;
		final PosFileRank squareAttacking;
		final NumPossible n_pos_from = new NumPossible();
		rfrom = new int[500];
		rto = new int[500];
		squareAttacking = new PosFileRank();
		n_pos_from.numpos = 0;
		// Walks every square holding a piece of the side to move, in file-major order.
		InitPieceLoop(startposition, squareAttacking, startposition.onMove);
		while (NextPieceLoop(startposition,squareAttacking, startposition.onMove)) {
			ptype = piecetype(startposition.board[squareAttacking.f][squareAttacking.r]);
			switch (ptype) {
			case PAWN:
				vPossiblePawnMoves(startposition, squareAttacking.f,squareAttacking.r, rfrom, rto, n_pos_from);
				break;
			case KNIGHT:
				vPossibleKnightMoves(startposition, squareAttacking.f,squareAttacking.r, rfrom, rto, n_pos_from);
				break;
			case BISHOP:
				vPossibleBishopMoves(startposition, squareAttacking.f,squareAttacking.r, rfrom, rto, n_pos_from);
				break;
			case ROOK:
				vPossibleRookMoves(startposition, squareAttacking.f,squareAttacking.r, rfrom, rto, n_pos_from);
				break;
			case QUEEN:
				vPossibleQueenMoves(startposition, squareAttacking.f,squareAttacking.r, rfrom, rto, n_pos_from);
				break;
			case KING:
				vPossibleKingMoves(startposition, squareAttacking.f,squareAttacking.r, rfrom, rto, n_pos_from);
				break;
			}
			// n_pos_from keeps growing across pieces, so this loop tests the current piece against
			// every target collected so far. bIsMoveValidCheck discards the pairs the piece cannot
			// make.
			for (int i = 0; i < n_pos_from.numpos; i++) {
				if (this.bIsMoveValidCheck(startposition, squareAttacking.f,squareAttacking.r, rfrom[i], rto[i])) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Tests full legality for one square pair: the shape by bIsMoveValid, then king safety by
	 * iMoveCalculate on a copy, with queen promotion.
	 */
	private boolean bIsMoveValidCheck(GameState startposition, final int fromFile, final int fromRank,
			final int toFile, final int toRank) {
		final Move move = new Move();
		if (!bIsMoveValid(startposition, fromFile, fromRank, toFile,
				toRank)) {
			return false;
		}
		move.color = startposition.onMove;
		move.fromFile = fromFile;
		move.fromRank = fromRank;
		move.toFile = toFile;
		move.toRank = toRank;
		final int algret = iMoveCalculate(startposition, move,QUEEN);
		return (algret == MOVE_OK);
	}

	/**
	 * Appends a square to the parallel file and rank arrays and advances the count; callers must
	 * size the arrays.
	 */
	void vAddPos(final int iFile, final int iRank, final int[] fileList, final int[] rankList,
			final NumPossible n_pos) {
		fileList[n_pos.numpos] = iFile;
		rankList[n_pos.numpos] = iRank;
		n_pos.numpos++;
	}

	/**
	 * Walks the four diagonals outward, adding empty squares and the first enemy piece. Each walk
	 * stops at the board edge or at an own piece.
	 */
	private void vPossibleBishopMoves(GameState startposition, final int fromFile, final int fromRank,
			final int[] fileList, final int[] rankList, final NumPossible n_pos) {
		int new_i = fromFile, new_j = fromRank;
		while (true) {
			new_i--;
			new_j++;
			if (new_i < 0 || new_i > 7 || new_j < 0 || new_j > 7 || (startposition.board[new_i][new_j] != NOPIECE
					&& iscolor(startposition.board[new_i][new_j], startposition.onMove))) {
				break;
			}
			vAddPos(new_i, new_j, fileList, rankList, n_pos);
			if (startposition.board[new_i][new_j] != NOPIECE) {
				break;
			}
		}
		new_i = fromFile;
		new_j = fromRank;
		while (true) {
			new_i++;
			new_j++;
			if (new_i < 0 || new_i > 7 || new_j < 0 || new_j > 7 || (startposition.board[new_i][new_j] != NOPIECE
					&& iscolor(startposition.board[new_i][new_j], startposition.onMove))) {
				break;
			}
			vAddPos(new_i, new_j, fileList, rankList, n_pos);
			if (startposition.board[new_i][new_j] != NOPIECE) {
				break;
			}
		}
		new_i = fromFile;
		new_j = fromRank;
		while (true) {
			new_i--;
			new_j--;
			if (new_i < 0 || new_i > 7 || new_j < 0 || new_j > 7 || (startposition.board[new_i][new_j] != NOPIECE
					&& iscolor(startposition.board[new_i][new_j], startposition.onMove))) {
				break;
			}
			vAddPos(new_i, new_j, fileList, rankList, n_pos);
			if (startposition.board[new_i][new_j] != NOPIECE) {
				break;
			}
		}
		new_i = fromFile;
		new_j = fromRank;
		while (true) {
			new_i++;
			new_j--;
			if (new_i < 0 || new_i > 7 || new_j < 0 || new_j > 7 || (startposition.board[new_i][new_j] != NOPIECE
					&& iscolor(startposition.board[new_i][new_j], startposition.onMove))) {
				break;
			}
			vAddPos(new_i, new_j, fileList, rankList, n_pos);
			if (startposition.board[new_i][new_j] != NOPIECE) {
				break;
			}
		}
	}

	/**
	 * Does the same ray walk along the rank and the file. The first two loops test the bounds in
	 * the while condition; the last two test them inside the loop.
	 */
	private void vPossibleRookMoves(GameState startposition, final int fromFile, final int fromRank,
			final int[] fileList, final int[] rankList, final NumPossible n_pos_fr) {
		int new_i = fromFile;
		while (--new_i >= 0 && new_i <= 7 && fromRank >= 0 && fromRank <= 7
				&& (startposition.board[new_i][fromRank] == NOPIECE || !iscolor(startposition.board[new_i][fromRank], startposition.onMove))) {
			vAddPos(new_i, fromRank, fileList, rankList, n_pos_fr);
			if (startposition.board[new_i][fromRank] != NOPIECE) {
				break;
			}
		}
		new_i = fromFile;
		while (++new_i >= 0 && new_i <= 7 && fromRank >= 0 && fromRank <= 7
				&& (startposition.board[new_i][fromRank] == NOPIECE || !iscolor(startposition.board[new_i][fromRank], startposition.onMove))) {
			vAddPos(new_i, fromRank, fileList, rankList, n_pos_fr);
			if (startposition.board[new_i][fromRank] != NOPIECE) {
				break;
			}
		}
		int new_j = fromRank;
		while (true) {
			new_j++;
			if (fromFile < 0 || fromFile > 7 || new_j < 0 || new_j > 7 || (startposition.board[fromFile][new_j] != NOPIECE
					&& iscolor(startposition.board[fromFile][new_j], startposition.onMove))) {
				break;
			}
			vAddPos(fromFile, new_j, fileList, rankList, n_pos_fr);
			if (startposition.board[fromFile][new_j] != NOPIECE) {
				break;
			}
		}
		new_j = fromRank;
		while (true) {
			new_j--;
			if (fromFile < 0 || fromFile > 7 || new_j < 0 || new_j > 7 || (startposition.board[fromFile][new_j] != NOPIECE
					&& iscolor(startposition.board[fromFile][new_j], startposition.onMove))) {
				break;
			}
			vAddPos(fromFile, new_j, fileList, rankList, n_pos_fr);
			if (startposition.board[fromFile][new_j] != NOPIECE) {
				break;
			}
		}
	}

	private void vPossibleQueenMoves(GameState startposition, final int fromFile, final int fromRank,
			final int[] rpfrom, final int[] rto, final NumPossible n_pos_fr) {
		this.vPossibleRookMoves(startposition, fromFile, fromRank, rpfrom, rto, n_pos_fr);
		this.vPossibleBishopMoves(startposition, fromFile, fromRank, rpfrom, rto, n_pos_fr);
		return;
	}

	/**
	 * Adds each of the eight neighbouring squares that is empty or holds an opponent piece;
	 * castling is not generated here.
	 */
	private void vPossibleKingMoves(GameState startposition, final int fromFile, final int fromRank, final int[] rpfrom,
			final int[] rto, final NumPossible n_pos_fr) {
		final int arrDeltaMove[][] = { { -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 1 }, { 0, 1 }, { 1, 1 }, { -1, 0 },
				{ 1, 0 }, };
		for (int i = 0; i < 8; i++) {
			final int new_i = arrDeltaMove[i][0] + fromFile, new_j = arrDeltaMove[i][1] + fromRank;
			if (new_i >= 0 && new_i <= 7 && new_j >= 0 && new_j <= 7 && (startposition.board[new_i][new_j] == NOPIECE
					|| iscolor(startposition.board[new_i][new_j], CToggle(startposition.onMove)))) {
				vAddPos(new_i, new_j, rpfrom, rto, n_pos_fr);
			}
		}
	}

	/**
	 * Adds each of the eight L-shaped knight targets that lies on the board and is empty or holds
	 * an opponent piece.
	 */
	private void vPossibleKnightMoves(GameState startposition, final int fromFile, final int fromRank,
			final int[] rpfrom, final int[] rto, final NumPossible n_pos_fr) {
		final int arrDeltaMove[][] = { { -1, 2 }, { 1, 2 }, { 2, -1 }, { 2, 1 }, { -1, -2 }, { 1, -2 }, { -2, 1 },
				{ -2, -1 }, };
		for (int i = 0; i < 8; i++) {
			final int new_i = arrDeltaMove[i][0] + fromFile, new_j = arrDeltaMove[i][1] + fromRank;
			if (new_i >= 0 && new_i <= 7 && new_j >= 0 && new_j <= 7 && (startposition.board[new_i][new_j] == NOPIECE
					|| iscolor(startposition.board[new_i][new_j], CToggle(startposition.onMove)))) {
				vAddPos(new_i, new_j, rpfrom, rto, n_pos_fr);
			}
		}
	}

	/**
	 * Generates pushes, double pushes from the starting rank, diagonal captures, and en passant
	 * onto the square in ep_possible_area.
	 */
	private void vPossiblePawnMoves(GameState startposition, final int fromFile, final int fromRank,
			final int[] rpfrom, final int[] rto, final NumPossible n_pos_fr) {
		if (startposition.onMove == WHITE) {
			if (startposition.board[fromFile][fromRank + 1] == NOPIECE) {
				vAddPos(fromFile, fromRank + 1, rpfrom, rto, n_pos_fr);
				// The double step needs both the square in front and the one beyond to be empty,
				// because it sits inside the single-step test.
				if (fromRank == 1 && startposition.board[fromFile][fromRank + 2] == NOPIECE) {
					vAddPos(fromFile, fromRank + 2, rpfrom, rto, n_pos_fr);
				}
			}
			if (fromFile > 0 && startposition.board[fromFile - 1][fromRank + 1] != NOPIECE
					&& iscolor(startposition.board[fromFile - 1][fromRank + 1], BLACK)) {
				vAddPos(fromFile - 1, fromRank + 1, rpfrom, rto, n_pos_fr);
			}
			if (fromFile < 7 && startposition.board[fromFile + 1][fromRank + 1] != NOPIECE
					&& iscolor(startposition.board[fromFile + 1][fromRank + 1], BLACK)) {
				vAddPos(fromFile + 1, fromRank + 1, rpfrom, rto, n_pos_fr);
			}
			if (!startposition.ep_possible_area.equals("-")) {
				final char pcardinal = startposition.ep_possible_area.charAt(0);
				final char prankname = startposition.ep_possible_area.charAt(1);
				// 97 and 49 are the character codes of 'a' and '1', so these convert the en
				// passant square to a 0-based file and rank.
				if (pcardinal - 97 == fromFile - 1 && prankname - 49 == fromRank + 1) {
					vAddPos(fromFile - 1, fromRank + 1, rpfrom, rto, n_pos_fr);
				}
				if (pcardinal - 97 == fromFile + 1 && prankname - 49 == fromRank + 1) {
					vAddPos(fromFile + 1, fromRank + 1, rpfrom, rto, n_pos_fr);
				}
			}
		} else {
			if (startposition.board[fromFile][fromRank - 1] == NOPIECE) {
				vAddPos(fromFile, fromRank - 1, rpfrom, rto, n_pos_fr);
				if (fromRank == 6 && startposition.board[fromFile][fromRank - 2] == NOPIECE) {
					vAddPos(fromFile, fromRank - 2, rpfrom, rto, n_pos_fr);
				}
			}
			if (fromFile > 0 && startposition.board[fromFile - 1][fromRank - 1] != NOPIECE
					&& iscolor(startposition.board[fromFile - 1][fromRank - 1], WHITE)) {
				vAddPos(fromFile - 1, fromRank - 1, rpfrom, rto, n_pos_fr);
			}
			if (fromFile < 7 && startposition.board[fromFile + 1][fromRank - 1] != NOPIECE
					&& iscolor(startposition.board[fromFile + 1][fromRank - 1], WHITE)) {
				vAddPos(fromFile + 1, fromRank - 1, rpfrom, rto, n_pos_fr);
			}
			if (!startposition.ep_possible_area.equals("-")) {
				final char pcardinal = startposition.ep_possible_area.charAt(0);
				final char prankname = startposition.ep_possible_area.charAt(1);
				if (pcardinal - 97 == fromFile - 1 && prankname - 49 == fromRank - 1) {
					vAddPos(fromFile - 1, fromRank - 1, rpfrom, rto, n_pos_fr);
				}
				if (pcardinal - 97 == fromFile + 1 && prankname - 49 == fromRank - 1) {
					vAddPos(fromFile + 1, fromRank - 1, rpfrom, rto, n_pos_fr);
				}
			}
		}
	}

	/**
	 * Classifies move text: coordinate forms; castling spelled with o, O or 0, with an optional
	 * check sign; otherwise algebraic notation through iGetMoveInfo. "e2e4" gives MS_COMP, "Pe2e4"
	 * MS_COMP_PIECE, "O-O-O" MS_QCASTLE and "Nf3" MS_ALG.
	 */
	public int iIsMove(String algebricmove) {
		int imovelen = algebricmove.length();
		// An "=X" promotion suffix is not counted, so "e7e8=Q" is treated as the 4-character
		// coordinate move.
		if (imovelen > 3 && algebricmove.charAt(imovelen - 2) == '=') {
			imovelen -= 2;
		}
		if (imovelen == 4 && isfile(algebricmove.charAt(0)) && isrank(algebricmove.charAt(1))
				&& isfile(algebricmove.charAt(2)) && isrank(algebricmove.charAt(3))) {
			return MS_COMP;
		}
		if (imovelen == 5) {
			if (isfile(algebricmove.charAt(0)) && isrank(algebricmove.charAt(1)) && algebricmove.charAt(2) == '-'
					&& isfile(algebricmove.charAt(3)) && isrank(algebricmove.charAt(4))) {
				return MS_COMPDASH;
			}
			if (ispiece(algebricmove.charAt(0)) && isfile(algebricmove.charAt(1)) && isrank(algebricmove.charAt(2))
					&& isfile(algebricmove.charAt(3)) && isrank(algebricmove.charAt(4))) {
				return MS_COMP_PIECE;
			}
		}
		// Kingside castling in dashed form: three characters plus an optional check or mate sign.
		if (imovelen == 3 || (imovelen == 4 && (algebricmove.charAt(3) == '+' || algebricmove.charAt(3) == '#'))) {
			if (algebricmove.charAt(0) == 'o' && algebricmove.charAt(1) == '-' && algebricmove.charAt(2) == 'o') {
				return MS_KCASTLE;
			}
			if (algebricmove.charAt(0) == 'O' && algebricmove.charAt(1) == '-' && algebricmove.charAt(2) == 'O') {
				return MS_KCASTLE;
			}
			if (algebricmove.charAt(0) == '0' && algebricmove.charAt(1) == '-' && algebricmove.charAt(2) == '0') {
				return MS_KCASTLE;
			}
		}
		// Undashed kingside form such as "OO".
		if (imovelen == 2 || (imovelen == 3 && (algebricmove.charAt(2) == '+' || algebricmove.charAt(2) == '#'))) {
			if (algebricmove.charAt(0) == 'o' && algebricmove.charAt(1) == 'o') {
				return MS_KCASTLE;
			}
			if (algebricmove.charAt(0) == 'O' && algebricmove.charAt(1) == 'O') {
				return MS_KCASTLE;
			}
			if (algebricmove.charAt(0) == '0' && algebricmove.charAt(1) == '0') {
				return MS_KCASTLE;
			}
		}
		if (imovelen == 5 || (imovelen == 6 && (algebricmove.charAt(5) == '+' || algebricmove.charAt(5) == '#'))) {
			if (algebricmove.charAt(0) == 'o' && algebricmove.charAt(1) == '-' && algebricmove.charAt(2) == 'o'
					&& algebricmove.charAt(3) == '-' && algebricmove.charAt(4) == 'o') {
				return MS_QCASTLE;
			}
			if (algebricmove.charAt(0) == 'O' && algebricmove.charAt(1) == '-' && algebricmove.charAt(2) == 'O'
					&& algebricmove.charAt(3) == '-' && algebricmove.charAt(4) == 'O') {
				return MS_QCASTLE;
			}
			if (algebricmove.charAt(0) == '0' && algebricmove.charAt(1) == '-' && algebricmove.charAt(2) == '0'
					&& algebricmove.charAt(3) == '-' && algebricmove.charAt(4) == '0') {
				return MS_QCASTLE;
			}
		}
		// Undashed queenside "OOO" reaches this test because the dashed three-character check
		// above needs a dash in the second position.
		if (imovelen == 3 || (imovelen == 4 && (algebricmove.charAt(3) == '+' || algebricmove.charAt(3) == '#'))) {
			if (algebricmove.charAt(0) == 'o' && algebricmove.charAt(1) == 'o' && algebricmove.charAt(2) == 'o') {
				return MS_QCASTLE;
			}
			if (algebricmove.charAt(0) == 'O' && algebricmove.charAt(1) == 'O' && algebricmove.charAt(2) == 'O') {
				return MS_QCASTLE;
			}
			if (algebricmove.charAt(0) == '0' && algebricmove.charAt(1) == '0' && algebricmove.charAt(2) == '0') {
				return MS_QCASTLE;
			}
		}
		// Anything else is tried as algebraic notation, which returns MS_ALG or MS_NOTMOVE.
		return iIsAlgebricMove(algebricmove);
	}

	public int iIsAlgebricMove(String algebricmovestring) {
		return (this.iGetMoveInfo(algebricmovestring, new MoveInfo()));
	}

	/**
	 * Matches algebraic text against fixed patterns, where f is a file letter, r a rank digit, p a
	 * piece letter and x a capture sign. It fills m with the piece, the target and any origin
	 * hints, with -1 meaning not given.
	 */
	private int iGetMoveInfo(String algebricmovestring, final MoveInfo m) {
		String clean;
		final String pattern[] = { "fxfr", "pxfr", "ffr", "pfr", "pffr", "pfxfr", "prfr", "prxfr", "pfrxfr", "fr",
		"ff", "fxf" };
		int pindex, bestindex, tf_given, tr_given, ff_given, fr_given, code_piece, l;
		m.bc = 0;
		clean = algebricmovestring;
		// Everything from the first "+", "=" or "#" is cut off, then one trailing promotion letter
		// is removed.
		int pos = algebricmovestring.indexOf("+");
		if (pos >= 0) {
			clean = algebricmovestring.substring(0, pos);
		}
		pos = clean.indexOf("=");
		if (pos >= 0) {
			clean = clean.substring(0, pos);
		}
		pos = clean.indexOf("#");
		if (pos >= 0) {
			clean = clean.substring(0, pos);
		}
		l = clean.length();
		if (l > 1 && ispromotionpiece(clean.charAt(l - 1)))
		{
			clean = clean.substring(0,clean.length() - 1);
		}
		bestindex = -1;
		m.tr = -1;
		m.tf = -1;
		m.fr = -1;
		m.ff = -1;
		m.piece = -1;
		l = clean.length();

		// Each pattern of the same length is read right to left, so the first file and rank seen
		// are the target and any second ones are the origin. "Nbd7" fits "pffr" with tr 6, tf 3,
		// ff 1 and piece KNIGHT.
		nextpattern:
		for (pindex = 0; pindex < 12; pindex++) {
			if (pattern[pindex].length() == l) {
				code_piece = -1;
				tf_given = -1;
				tr_given = -1;
				ff_given = -1;
				fr_given = -1;

				// read right to left, so the target square is found before the origin
				for (pos = l - 1; pos >= 0; pos--) {
					switch (pattern[pindex].charAt(pos)) {
					case 'f':
						if (clean.charAt(pos) >= 'a' && clean.charAt(pos) <= 'h') {
							if (tf_given == -1) {
								tf_given = (clean.charAt(pos) - 'a');
							} else {
								ff_given = (clean.charAt(pos) - 'a');
							}
						} else {
							continue nextpattern;
						}
						break;
					case 'r':
						if (clean.charAt(pos) >= '1' && clean.charAt(pos) <= '8') {
							if (tr_given == -1) {
								tr_given = (clean.charAt(pos) - '1');
							} else {
								fr_given = (clean.charAt(pos) - '1');
							}
						} else {
							continue nextpattern;
						}
						break;
					case 'p':
						switch (clean.charAt(pos)) {
						case 'K':
							code_piece = KING;
							break;
						case 'Q':
							code_piece = QUEEN;
							break;
						case 'R':
							code_piece = ROOK;
							break;
						case 'B':
							code_piece = BISHOP;
							break;
						case 'N':
							code_piece = KNIGHT;
							break;
						case 'P':
							code_piece = PAWN;
							break;
						default:
							continue nextpattern;
						}

						break;
					case 'x':
						if (clean.charAt(pos) != 'x' && clean.charAt(pos) != 'X') {
							continue nextpattern;
						}
						break;
					}
				}
				// Text without a piece letter is a pawn move.
				if (code_piece == -1) {
					code_piece = PAWN;
				}
				// a pawn given with a from-file but no from-rank must capture onto an adjacent file
				if (code_piece != PAWN || fr_given != -1 || ff_given == -1
						|| (ff_given != tf_given && (ff_given - tf_given == 1 || tf_given - ff_given == 1))) {
					m.piece = code_piece;
					m.tf = tf_given;
					m.tr = tr_given;
					m.ff = ff_given;
					m.fr = fr_given;
					// When more than one pattern fits, m.bc is set and the values from the later
					// pattern are kept.
					if (bestindex != -1) {
						m.bc = 1;
					}
					bestindex = pindex;
				}
			}
		}
		if (bestindex != -1) {
			return (MS_ALG);
		} else {
			return (MS_NOTMOVE);
		}

	}

	/**
	 * Resolves parsed algebraic notation into concrete squares on startposition by searching the
	 * side's pieces. It returns MOVE_AMBIGUOUS when the text allows more than one legal move, and
	 * MS_COMP on success.
	 */
	private int iParseAlgebricMove(final String algebricmovestring, final GameState startposition, final Move estujouermove) {
		final PosFileRank ffr = new PosFileRank();
		final MoveInfo m = new MoveInfo();
		long moveStyle;

		final PosFileRank fromsquaretest = new PosFileRank();

		moveStyle=iGetMoveInfo(algebricmovestring, m);
		if (moveStyle != MS_ALG) {
			return MOVE_ILLEGAL;
		}

		// Without a target file no square can be chosen.
		if (m.tf == -1) {
			return MOVE_AMBIGUOUS;
		}
		// A missing target rank is accepted only for pawn captures written with files alone, like
		// "ed". Each own pawn on the origin file is tried against the square one rank forward on
		// the target file.
		if (m.tr == -1) {
			if (m.piece != PAWN) {
				return this.MOVE_AMBIGUOUS;
			}
			if (m.ff == -1) {
				return MOVE_AMBIGUOUS;
			}
			InitPieceLoop(startposition, ffr, startposition.onMove);
			m.fr = -1;
			m.tr = -1;
			while (NextPieceLoop(startposition,ffr, startposition.onMove)) {
				if ((m.ff != -1 && m.ff == ffr.f) && piecetype(startposition.board[ffr.f][ffr.r]) == m.piece) {
					fromsquaretest.f = m.tf;
					if (startposition.onMove == WHITE) {
						fromsquaretest.r = ffr.r + 1;
					} else {
						fromsquaretest.r = ffr.r - 1;
					}
					// An empty target square is considered only when it is the en passant square,
					// or when there is no en passant square at all. A square holding an own piece
					// is skipped.
					if (startposition.board[fromsquaretest.f][fromsquaretest.r] == NOPIECE) {
						if (!startposition.ep_possible_area.equals("-")) {
							long tf_epp = startposition.ep_possible_area.charAt(0)  - 'a';
							long	tr_epp = startposition.ep_possible_area.charAt(1)  - '1';
							if (tf_epp != fromsquaretest.f || tr_epp != fromsquaretest.r) {
								continue;
							}
						}
					} else {
						if (iscolor(startposition.board[fromsquaretest.f][fromsquaretest.r], startposition.onMove)) {
							continue;
						}
					}
					// A second pawn with a legal capture makes the short form ambiguous. With a
					// white pawn on e4 and a black piece on d5, "ed" resolves to e4 to d5.
					if (this.bIsMoveValidCheck(startposition, ffr.f, ffr.r, fromsquaretest.f, fromsquaretest.r)) {
						if (m.tr != -1 && m.fr != -1) {
							return MOVE_AMBIGUOUS;
						}
						m.fr = ffr.r;
						m.tr = fromsquaretest.r;
					}
				}
			}
		} else {
			// With an incomplete origin, every own piece of the right type that matches the given
			// file or rank is tried for a fully legal move to the target. "Nd2" is ambiguous when
			// knights on b1 and f3 can both go there, while "Nbd2" keeps only b1.
			if (m.ff == -1 || m.fr == -1) {
				InitPieceLoop(startposition, ffr, startposition.onMove);
				int foundFile = -1;
				int foundRank = -1;
				while (NextPieceLoop(startposition,ffr, startposition.onMove)) {
					if ((m.ff==-1 || m.ff == ffr.f) && (m.fr==-1 || m.fr == ffr.r)) {
						if (piecetype(startposition.board[ffr.f][ffr.r]) == m.piece) {
							if (this.bIsMoveValidCheck(startposition, ffr.f, ffr.r, m.tf, m.tr)) {
								if (foundFile != -1 && foundRank != -1) {
									return MOVE_AMBIGUOUS;
								}
								foundFile = ffr.f;
								foundRank = ffr.r;
							}
						}
					}
				}
				m.ff = foundFile;
				m.fr = foundRank;
			}
		}
		// When no piece matched, the origin stays unset and the move is reported as illegal.
		if (m.tf == -1 || m.tr == -1 || m.ff == -1 || m.fr == -1) {
			return MOVE_ILLEGAL;
		}
		estujouermove.fromFile = m.ff;
		estujouermove.fromRank = m.fr;
		estujouermove.toFile = m.tf;
		estujouermove.toRank = m.tr;

		// MS_COMP has the value of MOVE_OK, which iParseMove treats as success.
		return MS_COMP;
	}
	/**
	 * Pseudo-legal test with four conditions: an own piece on the origin; a target that is empty
	 * or holds an opponent piece, or the own rook in a Fischer random castle; a real displacement;
	 * and a path matching the piece. Whether the own king ends up attacked is not checked here.
	 */
	public boolean bIsMoveValid(final GameState startposition,final int fromFile,final int fromRank,final int toFile,final int toRank) {

		final int ptype = piecetype(startposition.board[fromFile][fromRank]);
		if (startposition.board[fromFile][fromRank] == NOPIECE) {
			return false;
		}
		if (!iscolor(startposition.board[fromFile][fromRank], startposition.onMove)) {
			return false;
		}
		if (! this.isFischerRandomCastle(startposition, fromFile, fromRank, toFile, toRank) && !(startposition.board[toFile][toRank] == NOPIECE || !iscolor(startposition.board[toFile][toRank], startposition.onMove))) {

				return false;
				}
		if (fromFile == toFile && fromRank == toRank) {
		return false;
		}
		boolean valid = false;
		switch (ptype) {
		case PAWN:
			valid = this.iCheckPawnMove(startposition, fromFile, fromRank, toFile, toRank);
			break;
		case KNIGHT:
			valid = this.iCheckKnightMove(startposition, fromFile, fromRank, toFile, toRank);
			break;
		case BISHOP:
			valid = this.iCheckBishopMove(startposition, fromFile, fromRank, toFile, toRank);
			break;
		case ROOK:
			valid = this.iCheckRookMove(startposition, fromFile, fromRank, toFile, toRank);
			break;
		case QUEEN:
			valid = this.iCheckQueenMove(startposition, fromFile, fromRank, toFile, toRank);
			break;
		case KING:
			valid = this.iCheckKingMove(startposition, fromFile, fromRank, toFile, toRank);
			break;
		default:
			break;
		}
		return valid;
	}
	/**
	 * A straight move needs an empty target: one step forward, or two from the starting rank over
	 * an empty square. A diagonal move goes one step forward, either onto an opponent piece or
	 * onto the en passant square beside an opponent pawn.
	 */
	private boolean iCheckPawnMove(GameState startposition,final int fromFile, final int fromRank, final int toFile,
			final int toRank) {
		if (fromFile == toFile) {
			if (startposition.board[toFile][toRank] != NOPIECE) {
				return false;
			}
			if (startposition.onMove == WHITE) {
				int distance = toRank - fromRank;
				if (distance == 1) {
					return true;
				}
				if (fromRank == 1 && distance == 2 && startposition.board[fromFile][2] == NOPIECE) {
					return true;
				}
			} else {
				int distance = fromRank - toRank;
				if (distance == 1) {
					return true;
				}
				if (fromRank == 6 && distance == 2 && startposition.board[fromFile][5] == NOPIECE) {
					return true;
				}
			}
			return false;
		}
		if (fromFile != toFile) {
			if (fromFile - toFile != 1 && toFile - fromFile != 1) {
				return false;
			}
			if (fromRank - toRank != 1 && toRank - fromRank != 1) {
				return false;
			}
			if (startposition.onMove == WHITE) {
				if (fromRank > toRank) {
					return false;
				}
				if (startposition.board[toFile][toRank] != NOPIECE) {
					if (iscolor(startposition.board[toFile][toRank], BLACK)) {
						return true;
					}
				} else {
					// White e5 to d6 succeeds when ep_possible_area is "d6" and a black pawn
					// stands on d5.
					if (!startposition.ep_possible_area.equals("-")) {
						final int tf_epp = startposition.ep_possible_area.charAt(0) - 'a';
						final int tr_epp = startposition.ep_possible_area.charAt(1) - '1';
						if (tf_epp == toFile && tr_epp == toRank) {
							if ((toFile == fromFile + 1) && startposition.board[fromFile + 1][fromRank] == B_PAWN) {
								return true;
							}
						}
						if (tf_epp == toFile && tr_epp == toRank) {
							if ((toFile == fromFile - 1) && startposition.board[fromFile - 1][fromRank] == B_PAWN) {
								return true;
							}
						}
					}
				}
			} else {
				if (toRank > fromRank) {
					return false;
				}
				if (startposition.board[toFile][toRank] != NOPIECE) {
					if (iscolor(startposition.board[toFile][toRank], WHITE)) {
						return true;
					}
				} else {
					if (!startposition.ep_possible_area.equals("-")) {
						final int tf_epp = startposition.ep_possible_area.charAt(0) - 'a';
						final int tr_epp = startposition.ep_possible_area.charAt(1) - '1';
						if (tf_epp == toFile && tr_epp == toRank) {
							if ((toFile == fromFile + 1) && startposition.board[fromFile + 1][fromRank] == W_PAWN) {
								return true;
							}
						}
						if (tf_epp == toFile && tr_epp == toRank) {
							if ((toFile == fromFile - 1) && startposition.board[fromFile - 1][fromRank] == W_PAWN) {
								return true;
							}
						}
					}
				}
			}

		}
		return false;
	}
	/**
	 * Accepts the eight L-shaped displacements; knights ignore blocking pieces.
	 */
	private boolean iCheckKnightMove(GameState startposition,final int fromFile, final int fromRank, final int toFile,
			final int toRank) {
		int fileDelta = fromFile - toFile;
		int rankDelta = fromRank - toRank;
		if ((Math.abs(fileDelta) == 2) && (Math.abs(rankDelta) == 1)) {
			return true;
		}
		if ((Math.abs(rankDelta) == 2) && (Math.abs(fileDelta) == 1)) {
			return true;
		}
		return false;
	}
	/**
	 * Requires equal file and rank distances and empty squares strictly between. For c1 to f4 the
	 * distance is 3, and d2 and e3 are checked.
	 */
	private boolean iCheckBishopMove(GameState startposition,final int fromFile, final int fromRank, final int toFile,
			final int toRank) {
		int dirx = 1;
		int diry = -1;
		int curFile = fromFile;
		int curRank = fromRank;
		int distance = 0;
		int distance2 = 0;
		if (fromFile > toFile) {
			distance = fromFile - toFile;
			dirx = -1;
		} else {
			distance = toFile - fromFile;
		}
		curFile += dirx;
		if (fromRank > toRank) {
			distance2 = fromRank - toRank;
		} else {
			distance2 = toRank - fromRank;
			diry = 1;
		}
		curRank += diry;
		if (distance != distance2) {
			return false;
		}
		if (distance == 1) {
			return true;
		}
		// The loop visits distance - 1 squares, starting one step from the origin.
		for (int i = distance - 1; i > 0;) {
			if (startposition.board[curFile][curRank] != NOPIECE) {
				return false;
			}
			curFile += dirx;
			curRank += diry;
			i--;
		}
		return true;
	}
	/**
	 * Requires the same file or the same rank, with every square strictly between empty; one-step
	 * moves skip the scan.
	 */
	private boolean iCheckRookMove(GameState startposition,final int fromFile, final int fromRank, final int toFile,
			final int toRank) {
		if (fromFile == toFile) {
			if (Math.abs(fromRank - toRank) == 1) {
				return true;
			} else {
				int ibase, iend;
				if (fromRank < toRank) {
					ibase = fromRank + 1;
					iend = toRank - 1;
				} else {
					ibase = toRank + 1;
					iend = fromRank - 1;
				}
				for (int i = ibase; i <= iend; i++) {
					if (startposition.board[fromFile][i] != NOPIECE) {
						return false;
					}
				}
				return true;
			}
		} else {
			if (fromRank == toRank) {
				if (Math.abs(fromFile - toFile) == 1) {
					return true;
				} else {
					int ibase, iend;
					if (fromFile < toFile) {
						ibase = fromFile + 1;
						iend = toFile - 1;
					} else {
						ibase = toFile + 1;
						iend = fromFile - 1;
					}
					for (int i = ibase; i <= iend; i++) {
						if (startposition.board[i][fromRank] != NOPIECE) {
							return false;
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	private boolean iCheckQueenMove(GameState startposition,final int fromFile, final int fromRank, final int toFile,
			final int toRank) {
		return (this.iCheckRookMove(startposition,fromFile, fromRank, toFile, toRank) || this.iCheckBishopMove(startposition,fromFile, fromRank, toFile, toRank));
	}
	/**
	 * Standard castling is accepted when the right is held, the squares between king and corner
	 * rook are empty, the rook stands in the corner, and neither the king's square nor the square
	 * it passes is attacked. The landing square is left to the check test in iMoveCalculate; any
	 * other king move must be a single step.
	 */
	private boolean iCheckKingMove(GameState startposition,final int fromFile, final int fromRank, final int toFile,
			final int toRank) {
		if(startposition.type==VARIANT_FISCHERRANDOM)
		{
			return iCheckKingMoveFischerrandom(startposition,fromFile, fromRank, toFile, toRank);
		}
		if (startposition.onMove == WHITE) {
			if(startposition.wkcancastle==true
					&& fromRank == 0 && toRank == 0
							&& (fromFile == 4) && (toFile == 6))
			{
			if ( (startposition.board[5][0] == NOPIECE) && (startposition.board[6][0] == NOPIECE)
					&& (startposition.board[(8 - 1)][0] == W_ROOK)) {
				if(this.iIsSquareAttacked(startposition, 4, 0)==false)
				{
					if(this.iIsSquareAttacked(startposition, 5, 0)==false)
						return(true);
				}
			}
			}
			// Queenside castling needs b, c and d empty and neither e nor d attacked. Because the
			// condition is negated with an empty branch, the else branch runs only when the right
			// is held and the king goes from e to c.
			if(!(startposition.wqcancastle==true
					&& fromRank == 0 && toRank == 0
							&& (fromFile == 4) && (toFile == 2)))
			{
		}
			else {
				if ((startposition.board[3][0] == NOPIECE) && (startposition.board[2][0] == NOPIECE) && (startposition.board[1][0] == NOPIECE)
						&& (startposition.board[0][0] == W_ROOK)) {
					if (this.iIsSquareAttacked(startposition, 4, 0) == false) {
						if (this.iIsSquareAttacked(startposition, 3, 0) == false) {
							return (true);
						}
					}
				}
			}
		} else {
			// Black's castling mirrors White's, on rank 7 (the eighth rank).
			if(startposition.bkcancastle==true&&fromRank == (7) && toRank == 7
							&& (fromFile == 4) && (toFile == 6))
			{
			if ((startposition.board[5][(8 - 1)] == NOPIECE) && (startposition.board[6][( 8 - 1)] == NOPIECE)
					&& (startposition.board[(8 - 1)][(8 - 1)] == B_ROOK)) {
				if(this.iIsSquareAttacked(startposition, 4, (8 - 1))==false)
				{
					if(this.iIsSquareAttacked(startposition, 5, (8 - 1))==false)
					return(true);
				}
			}
			}
			if(startposition.bqcancastle==true
					&& fromRank == (8 - 1) && toRank == (8 - 1)
							&& (fromFile == 4) && (toFile == 2))
			{
			if ((startposition.board[3][(8 - 1)] == NOPIECE) && (startposition.board[2][(8 - 1)] == NOPIECE) && (startposition.board[1][(8 - 1)] == NOPIECE)
					&& (startposition.board[0][( 8 - 1)] == B_ROOK)) {
				if(this.iIsSquareAttacked(startposition, 4,( 8 - 1))==false)
				{
					if(this.iIsSquareAttacked(startposition, 3,( 8 - 1))==false)
						return(true);
				}
			}
		}
		}
		// Any non-castling king move must stay within one file and one rank.
		if (Math.abs(fromFile - toFile) > 1) {
			return false;
		}
		if (Math.abs(fromRank - toRank) > 1) {
			return false;
		}
		return true;
	}
	/**
	 * A Fischer random king move is either an ordinary one-step move or castling, written as the
	 * king moving onto its own rook. Castling needs the right for that side, an empty path between
	 * king and rook, no check, free landing squares for the king (c or g) and the rook (d or f),
	 * and no attacked square on the king's way.
	 */
	private boolean iCheckKingMoveFischerrandom(GameState startposition, final int fromFile, final int fromRank, final int toFile, final int toRank) {
		int cpiece=startposition.board[fromFile][fromRank];
		int capture=startposition.board[toFile][toRank];
		boolean bCastling=isFischerRandomCastle(startposition, fromFile, fromRank, toFile, toRank);
		final boolean bKingSideCastling = bCastling && (toFile - fromFile > 0);
		final boolean bQueenSideCastling = bCastling && (!bKingSideCastling && (fromFile - toFile > 0));
		final int finalrookfile;
		int toKingFile=0;
		int fileStep=0;
		int endFile=0;

		if (bCastling) {

			if (startposition.onMove == WHITE) {
				if (bKingSideCastling && !(startposition.wkcancastle))
				{
					return false;
				}
				if (bQueenSideCastling && !(startposition.wqcancastle)) {
					return false;
				}
			}

			else if (startposition.onMove == BLACK) {
				if (bKingSideCastling && !(startposition.bkcancastle)) {
					return false;
				}
				if (bQueenSideCastling && !(startposition.bqcancastle)) {
					return false;
				}
			}
			// The squares strictly between king and rook must be empty.
			boolean bblock = false;
			for (int iFile = fromFile; iFile != toFile; iFile += (toFile - fromFile > 0 ? 1 : -1)) {
				if (iFile == fromFile || iFile == toFile) {
					continue;
				}
				if (startposition.board[iFile][fromRank] != NOPIECE) {
					bblock = true;
					break;
				}
			}
			if (bblock)
			{
				return false;
			}
			// Castling out of check is refused.
			if(iIsSquareAttacked(startposition, fromFile, fromRank))
			{
				return false;
			}

			toKingFile = bQueenSideCastling?2:6;
			fileStep = (toKingFile - fromFile > 0) ? 1 : -1;
			endFile=toKingFile;
			finalrookfile=bQueenSideCastling?3:5;

			// A landing square may be occupied only by the castling king or rook itself.
			if(!((toKingFile==fromFile) || (toKingFile==toFile)))
			{
			if (startposition.board[toKingFile][fromRank] != NOPIECE)
			{

				return false;
			}
			}
			if(!((finalrookfile==toFile) || (finalrookfile==fromFile)))
			{
			if (startposition.board[finalrookfile][fromRank] != NOPIECE)
			{

				return false;
			}
			}
			// the king may not pass through an attacked square
			for (int iFile = fromFile; iFile != endFile; iFile += fileStep) {
				// Checks the king's square and each square toward its landing file, but not the
				// landing file itself, which the later king-safety test covers. A king on b1
				// castling queenside checks only b1 here.
				if(iIsSquareAttacked(startposition, iFile, fromRank))
				{
					return false;
				}

			}
			return true;
		}
		else {
			if (Math.abs(fromFile - toFile) > 1) {
				return false;
			}
			if (Math.abs(fromRank - toRank) > 1) {
				return false;
			}
			return true;
		}
	}
	/**
	 * Moves the king of the side to move to the given square on a copy, then asks whether the
	 * opponent could capture it there.
	 */
	private boolean iIsSquareAttacked(final GameState startposition, final int iFile, final int iRank) {

		GameState newposition=new GameState(startposition);
		int kingFile=-1;
		int kingRank=-1;
		for (int iFileloop = 0; iFileloop < 8; iFileloop++)
		{
			for (int iRankloop = 0; iRankloop < 8; iRankloop++)
			{
				if (newposition.board[iFileloop][iRankloop] == (newposition.onMove | W_KING)) {
					kingFile=iFileloop;
					kingRank=iRankloop;
					break;
				}

			}
		}
		// move the king onto the square and see whether the opponent attacks it
		newposition.board[kingFile][kingRank]=NOPIECE;
		newposition.board[iFile][iRank] = newposition.onMove | W_KING;
		// Flipping the turn makes iInCheck look at the king of the colour that was on move,
		// attacked by the other colour.
		newposition.onMove = CToggle(newposition.onMove);
		if (this.iInCheck(newposition)) {
			return true;
		}
		return false;
	}
	private boolean iInCheck(final GameState newposition) {
		return iInCheck(newposition,null);
	}
	/**
	 * Looks for the king of the colour not on move and reports whether any piece of the side on
	 * move reaches it through bIsMoveValid. The first attacker found goes into psquare and
	 * kingattackby, and the matching check flag is set; if that king is absent, it returns false.
	 */
	private boolean iInCheck(final GameState newposition,final PosFileRank psquare) {
		final PosFileRank fromsquaretest = new PosFileRank();
		int kfrom = -1, krank = -1;
		int iFile=0;
		int iRank=0;
		// onMove WHITE means the black king is the one tested.
		if (newposition.onMove == WHITE) {
			for (iFile = 0; iFile < 8; iFile++) {
				for (iRank = 0; iRank < 8; iRank++) {
					if (newposition.board[iFile][iRank] == B_KING) {
						kfrom = iFile;
						krank = iRank;
						break;
					}
				}
				if(kfrom>=0){break;}
			}
		} else {
			for (iFile = 0; iFile < 8; iFile++) {
				for (iRank = 0; iRank < 8; iRank++) {
					if (newposition.board[iFile][iRank] == W_KING) {
						kfrom = iFile;
						krank = iRank;
						break;
					}
				}
				if(kfrom>=0){break;}
			}
		}
		if (kfrom < 0) {
			return false;
		}
		InitPieceLoop(newposition, fromsquaretest, newposition.onMove);
		while (NextPieceLoop(newposition,fromsquaretest, newposition.onMove)) {
			if (this.bIsMoveValid(newposition,fromsquaretest.f,fromsquaretest.r, kfrom, krank)) {
				if(psquare!=null)
				{
				psquare.f=fromsquaretest.f;
				psquare.r=fromsquaretest.r;
				}
				if (newposition.onMove == WHITE) {
					newposition.bkincheck = true;
				} else {
					newposition.wkincheck = true;
				}
				newposition.kingattackby = "" + (char) (fromsquaretest.f + 'a') + ((char) (fromsquaretest.r + '1'));
				return true;
			}
		}
		return false;
	}
	/**
	 * Checks premoves by geometry only: the board is emptied except for the moving piece, because
	 * other pieces may move before the premove is played.
	 */
	private class PremoveLegality {
		/**
		 * Expects a four-character coordinate string such as "e2e4". piece is a full piece value,
		 * and its colour bit becomes the side on move.
		 */
		public boolean bCheckPremoveLegality(GameState startposition, int piece, String algebricmovestring) {
			int fromFile = algebricmovestring.charAt(0) - 'a';
			int fromRank = algebricmovestring.charAt(1) - '1';
			int toFile = algebricmovestring.charAt(2) - 'a';
			int toRank = algebricmovestring.charAt(3) - '1';
			GameState newposition = new GameState(startposition);
			int iFile = 0;
			int iRank = 0;
			// only the moving piece is kept on the board
			for (iFile = 0; iFile < 8; iFile++) {
				for (iRank = 0; iRank < 8; iRank++) {
					newposition.board[iFile][iRank] = NOPIECE;
					if (iFile == fromFile && iRank == fromRank) {
						newposition.board[iFile][iRank] = piece;
						newposition.onMove = colorval(piece);
					}
				}
			}
			switch (piecetype(piece)) {
			case PAWN:
				return this.bCheckPremovePawn(newposition, piece, fromFile, fromRank, toFile, toRank);
			case KNIGHT:
				return this.bCheckPremoveKnight(newposition, piece, fromFile, fromRank, toFile, toRank);
			case BISHOP:
				return this.bCheckPremoveBishop(newposition, piece, fromFile, fromRank, toFile, toRank);
			case ROOK:
				return this.bCheckPremoveRook(newposition, piece, fromFile, fromRank, toFile, toRank);
			case QUEEN:
				return this.bCheckPremoveQueen(newposition, piece, fromFile, fromRank, toFile, toRank);
			case KING:
				return this.bCheckPremoveKing(newposition, piece, fromFile, fromRank, toFile, toRank);
			default:
				return false;
			}
		}

		/**
		 * A pawn may premove one or two steps forward (two only from the starting rank), or one
		 * diagonal step forward, since a capture may become possible later.
		 */
		private boolean bCheckPremovePawn(GameState position, int piece, int fromFile, int fromRank, int toFile,
				int toRank) {
			if (fromFile == toFile) {
				if (position.onMove == WHITE) {
					int distance = toRank - fromRank;
					if (distance == 1) {
						return true;
					}
					if (fromRank == 1 && distance == 2) {
						return true;
					}
				} else {
					int distance = fromRank - toRank;
					if (distance == 1) {
						return true;
					}
					if (fromRank == 6 && distance == 2) {
						return true;
					}
				}
				return false;
			}
			if (fromFile != toFile) {
				if (fromFile - toFile != 1 && toFile - fromFile != 1) {
					return false;
				}
				if (fromRank - toRank != 1 && toRank - fromRank != 1) {
					return false;
				}
				if (position.onMove == WHITE) {
					if (fromRank > toRank) {
						return false;
					}
				} else {
					if (toRank > fromRank) {
						return false;
					}
				}
			}
			return true;
		}

		private boolean bCheckPremoveQueen(GameState position, int piece, int fromFile, int fromRank, int toFile,
				int toRank) {
			if (this.bCheckPremoveRook(position, piece, fromFile, fromRank, toFile, toRank)) {
				return true;
			}
			if (this.bCheckPremoveBishop(position, piece, fromFile, fromRank, toFile, toRank)) {
				return true;

			}
			return false;
		}

		/**
		 * Any target on the same file or rank is accepted, because the emptied board leaves
		 * nothing in between.
		 */
		private boolean bCheckPremoveRook(GameState position, int piece, int fromFile, int fromRank, int toFile,
				int toRank) {
			if (fromFile == toFile) {
				return true;
			}
			if (fromRank == toRank) {
				return true;
			}
			return false;
		}

		private boolean bCheckPremoveKnight(GameState position, int piece, int fromFile, int fromRank, int toFile,
				int toRank) {
			int fileDelta = fromFile - toFile;
			int rankDelta = fromRank - toRank;
			if ((Math.abs(fileDelta) == 2) && (Math.abs(rankDelta) == 1)) {
				return true;
			}
			if ((Math.abs(rankDelta) == 2) && (Math.abs(fileDelta) == 1)) {
				return true;
			}
			return false;
		}

		/**
		 * A king standing on its home rank may premove castling. In Fischer random the target is a
		 * rook's initial file whose right is held; otherwise it is the g or c file with the
		 * matching right. Any other target must be one step away.
		 */
		private boolean bCheckPremoveKing(GameState position, int piece, int fromFile, int fromRank, int toFile,
				int toRank) {
			// On the emptied board, getKingPositionOnRank finds the king only if it is the moving
			// piece and stands on its home rank.
			int rank = (position.onMove == WHITE ? 0 : (8 - 1) );
			int kingPos = getKingPositionOnRank(position, position.onMove, rank);
			if(kingPos!=-1)
			{
				if(position.type==VARIANT_FISCHERRANDOM)
				{
					if ((fromRank == rank && fromRank == toRank && (fromFile == kingPos) && ((position.onMove == WHITE) && (position.wkcancastle && toFile == position.wkInitRookFile || position.wqcancastle && toFile == position.wqInitRookFile)
							|| (position.onMove == BLACK) && (position.bkcancastle && toFile == position.bkInitRookFile || position.bqcancastle && toFile == position.bqInitRookFile)))) {
						return true;
					}
				}
				else
				{
					if ((fromRank == rank && fromRank == toRank && (fromFile == kingPos) && ((position.onMove == WHITE) && (position.wkcancastle && toFile == 6 || position.wqcancastle && toFile == 2)
						|| (position.onMove == BLACK) && (position.bkcancastle && toFile == 6 || position.bqcancastle && toFile == 2)))) {
					return true;
				}
			}
			}
			if (Math.abs(fromFile - toFile) > 1) {
				return false;
			}
			if (Math.abs(fromRank - toRank) > 1) {
				return false;
			}
			return true;
		}

		/**
		 * Accepts any target at equal file and rank distance.
		 */
		private boolean bCheckPremoveBishop(GameState position, int piece, int fromFile, int fromRank, int toFile,
				int toRank) {
			int distance = 0, distance2 = 0;
			if (fromFile > toFile) {
				distance = fromFile - toFile;
			} else {
				distance = toFile - fromFile;
			}
			if (fromRank > toRank) {
				distance2 = fromRank - toRank;
			} else {
				distance2 = toRank - fromRank;
			}
			if (distance == distance2) {
				return true;
			}
			return false;
		}
	}
	/**
	 * Starts the square iteration just before a1 (file 0, rank -1), so the first NextPieceLoop
	 * call examines a1. It always returns 1.
	 */
	public int InitPieceLoop(final GameState pPosition, final PosFileRank firstCaseFound,final int color) {
		firstCaseFound.f = 0;
		firstCaseFound.r = -1;
		return 1;
	}

	/**
	 * Advances to the next square holding a piece of the given colour, going up a file before
	 * moving to the next file: a1, a2 up to a8, then b1. It returns false after h8.
	 */
	public boolean NextPieceLoop(final GameState position, final PosFileRank pcase,final int Color) {
		do {
			pcase.r++;
			if (pcase.r > 7) {
				pcase.r=0;
				++pcase.f;
				if (pcase.f > 7) {
					return false;
				}
			}
		} while (position.board[pcase.f][pcase.r] ==NOPIECE || !iscolor(position.board[pcase.f][pcase.r], Color));
		return true;
	}

	public boolean iHasTimeseal(final int color) {
		if (color == WHITE) {
			return (this.m_wHasTimeseal);
		}
		return (this.m_bHasTimeseal);
	}
	/**
	 * Charges a timeseal-reported reading to a colour's clock. The first report after a cleared
	 * baseline, or a report lower than the baseline, only sets the baseline; later reports
	 * subtract the difference, floored at 0. With baseline 50000 and report 53200, the clock loses
	 * 3200 ms.
	 */
	private void vTimesealUpdateClock(final int color, final int newtime) {
		// Returns without change while moveNum is 1, while the clock is stopped, or when the game
		// is untimed.
		if (this.m_stState.moveNum == 1) {
			return;
		}
		if (this.m_clockStopped == true) {
			return;
		}
		if (!this.m_bIsTimed) {
			return;
		}
		if (color == WHITE) {
			this.m_iWhiteTimeWhenMoved = newtime;
			if (newtime - this.m_iWhiteTimeWhenReceivedMove < 0 || this.m_iWhiteTimeWhenReceivedMove==0) {
					this.m_iWhiteTimeWhenReceivedMove = newtime;
			}
			else
			{
			this.m_iWhiteTime -= newtime-this.m_iWhiteTimeWhenReceivedMove;
			if (this.m_iWhiteTime < 0) {
				this.m_iWhiteTime = 0;
			}
			this.m_dLastMoveTime = dGetCurrentTimeMs();
			}
		} else {
			this.m_iBlackTimeWhenMoved = newtime;
			if (newtime -this.m_iBlackTimeWhenReceivedMove < 0 || this.m_iBlackTimeWhenReceivedMove==0) {
				this.m_iBlackTimeWhenReceivedMove = newtime;
			}
			else
			{
			this.m_iBlackTime -= newtime-this.m_iBlackTimeWhenReceivedMove;
			if (this.m_iBlackTime < 0) {
				this.m_iBlackTime = 0;
			}
			this.m_dLastMoveTime = dGetCurrentTimeMs();
			}
		}

	}

	/**
	 * Sets a colour's timeseal baseline; values other than WHITE or BLACK are ignored.
	 */
	public void vSetTimeWhenReceivedMove(final int color, final int wTime) {
		if (color == WHITE) {
			this.m_iWhiteTimeWhenReceivedMove = wTime;
		} else if ( color == BLACK){
			this.m_iBlackTimeWhenReceivedMove = wTime;
		}
	}
	public int iGetLastTimeWhenReceivedMove(final int color) {
		if (color == WHITE) {
			return (this.m_iWhiteTimeWhenReceivedMove);
		} else if (color == BLACK) {
			return (this.m_iBlackTimeWhenReceivedMove);
		}
		return 0;
	}
	/**
	 * Untimed games always read 0. Otherwise the side not on move, or either side once the game
	 * stops running, reads its stored value. The side on move reads the stored value minus the
	 * time since the last move, which may be negative: Black stored at 60000 with 2500 ms elapsed
	 * reads 57500.
	 */
	public int iGetTime(final int color) {
		if (!this.m_bIsTimed) {
			return 0;
		}
		int elapsed;
		elapsed = (int)(dGetCurrentTimeMs() - this.m_dLastMoveTime);
		if (color == WHITE) {
		if ((this.m_iStatus != GAME_RUNNING) || (this.iGetOnMoveColor() !=color)) {
			return (this.m_iWhiteTime);
		} else {
			// While at most one half-move has been played, White on move reads the stored value,
			// so White's clock does not run yet.
			if (this.m_iNumHalfMoves <= 1) {
				return (this.m_iWhiteTime);
			} else {
				return (this.m_iWhiteTime - elapsed);
			}
		}
	} else {
		if ((this.m_iStatus != GAME_RUNNING) || (this.iGetOnMoveColor() !=color)) {
			return (this.m_iBlackTime);
		} else {
			return (this.m_iBlackTime - elapsed);
		}
	}

	}
	/**
	 * Called after the half-move count was raised, so increments start with the third half-move:
	 * White's second move in a game started by White.
	 */
	private void vAddIncrement(final int color) {
		if (this.m_iNumHalfMoves <= 2) {
			return;
		}
		if (!this.m_bIsTimed) {
			return;
		}
		if (color == BLACK) {
			this.m_iBlackTime += this.m_bIncrement;
		} else {
			this.m_iWhiteTime += this.m_wIncrement;
		}
		return;
	}
	/**
	 * Returns the stored clock without elapsed time. iMoveImport uses it so that the given
	 * tookTime is the only deduction.
	 */
	private int iGetTimeImport(final int color) {
		double doublecurrenttime;
		int time;
		doublecurrenttime=dGetCurrentTimeMs();
		time=0;
		if (color == WHITE) {
			time=this.m_iWhiteTime;
		} else {
			time=this.m_iBlackTime;
		}
		return (time);
	}
	void vSetTime(final int color, final int time) {
		if (color == WHITE) {
			this.m_iWhiteTime = time;
		} else {
			this.m_iBlackTime = time;
		}
	}
	/**
	 * Counts pawns, knights, bishops, rooks and queens in the first 64 characters: uppercase into
	 * index 0, lowercase into index 1, kings ignored. It then keeps only each kind's surplus, so 8
	 * white pawns against 6 black leaves 2 and 0.
	 */
	static public MaterialDiff[] getMaterialDiffFromFen64(final String fen64)
	{
		MaterialDiff[] md={new MaterialDiff(),new MaterialDiff()};
		int len2=Math.min(64, fen64.length());
		int color;
		for(int iiloop=0;iiloop<len2;iiloop++)
		{
			char c=fen64.charAt(iiloop);
			// Characters that are not pieces are assigned index 1 but fall into the default case
			// and are not counted.
			color=(Character.isUpperCase(c)?0:1);
			c=Character.toUpperCase(c);
			switch(c) {
			case 'B':
				md[color].bishops++;
				break;
			case 'N':
				md[color].knights++;
				break;
			case 'Q':
				md[color].queens++;
				break;
			case 'R':
				md[color].rooks++;
				break;
			case 'P':
				md[color].pawns++;
				break;
			default:
				break;
			}
		}
		// keep only the surplus of the side that has more of each piece kind
		if (md[0].pawns > md[1].pawns) {
			md[0].pawns -= md[1].pawns;
			md[1].pawns = 0;
		} else if (md[0].pawns == md[1].pawns) {
			md[1].pawns = md[0].pawns = 0;

		} else if (md[0].pawns < md[1].pawns) {
			md[1].pawns -= md[0].pawns ;
			md[0].pawns = 0;
		}
		if (md[0].queens > md[1].queens) {
			md[0].queens -= md[1].queens;
			md[1].queens = 0;
		} else if (md[0].queens == md[1].queens) {
				md[1].queens = md[0].queens = 0;

		} else if (md[0].queens < md[1].queens) {
			md[1].queens -= md[0].queens;
			md[0].queens = 0;
		}
		if (md[0].rooks > md[1].rooks) {
			md[0].rooks -= md[1].rooks;
			md[1].rooks = 0;
		} else if (md[0].rooks == md[1].rooks) {
			md[1].rooks = md[0].rooks = 0;

		} else if (md[0].rooks < md[1].rooks) {
			md[1].rooks -= md[0].rooks;
			md[0].rooks = 0;
		}
		if (md[0].knights > md[1].knights) {
			md[0].knights -= md[1].knights;
			md[1].knights = 0;
		} else if (md[0].knights == md[1].knights) {
			md[1].knights = md[0].knights = 0;

		} else if (md[0].knights < md[1].knights) {
			md[1].knights -= md[0].knights;
			md[0].knights = 0;
		}
		if (md[0].bishops > md[1].bishops) {
			md[0].bishops -= md[1].bishops;
			md[1].bishops = 0;
		} else if (md[0].bishops == md[1].bishops) {
			md[1].bishops = md[0].bishops = 0;

		} else if (md[0].bishops < md[1].bishops) {
			md[1].bishops -= md[0].bishops;
			md[0].bishops = 0;
		}
				return md;
	}
	/**
	 * Builds one MovePlayed per stored move, numbered from half-move 1. sAlgMove and sBasicMove
	 * both carry moveString, the coordinate or o-o form, and sPgnMove carries the SAN text.
	 */
	public ArrayList<MovePlayed> clGetMovePlayedList() {
		ArrayList<MovePlayed> mplist=new ArrayList<MovePlayed>();
		MovePlayed mp;

		if(this.m_iNumHalfMoves==0)
		{
			return(mplist);
		}
		int inumhalfmove=1;
		for(Move move:m_stMoveList)
		{

				mp=new MovePlayed();
				mp.iMoveNumber=move.numMove;
				mp.iHalfMoveNumber=inumhalfmove;
				mp.cColor = (move.color == WHITE ? 'W' : 'B');
				mp.sAlgMove = move.moveString;
				mp.sPgnMove= move.algString;
				mp.sBasicMove=move.moveString;
				mp.cPieceCaptured=PieceToChar(move.pieceCaptured);
				mp.iWhiteRemainingTime=move.wTime;
				mp.iBlackRemainingTime=move.bTime;
				mplist.add(mp);
				inumhalfmove++;
		}
		return(mplist);
	}
	/**
	 * Builds the same record for the last move only, or returns null when no move has been played.
	 */
	public MovePlayed clGetLastMovePlayed() {
		MovePlayed mp;
		if(this.m_iNumHalfMoves==0)
		{
			return(null);
		}
		Move move=m_stMoveList.elementAt(this.m_iNumHalfMoves-1);
		if(move==null)
		{
			return(null);
		}
		mp=new MovePlayed();
		mp.iMoveNumber=move.numMove;
		mp.iHalfMoveNumber=this.m_iNumHalfMoves;
		mp.cColor = (move.color == WHITE ? 'W' : 'B');
		mp.sAlgMove = move.moveString;
		mp.sPgnMove= move.algString;
		mp.sBasicMove=move.moveString;
		mp.cPieceCaptured=PieceToChar(move.pieceCaptured);
		mp.iWhiteRemainingTime=move.wTime;
		mp.iBlackRemainingTime=move.bTime;
		return(mp);
	}
	public String sGetLastMoveString() {
		if(this.m_iNumHalfMoves==0)
		{
			return("");
		}
		return(m_stMoveList.elementAt(this.m_iNumHalfMoves-1).moveString);
	}
	/**
	 * A trailing check or mate sign is dropped only after a promotion suffix: "e8=Q+" becomes
	 * "e8=Q", while "Nf3+" stays.
	 */
	public String sGetLastPgnString() {
		if(this.m_iNumHalfMoves==0)
		{
			return("");
		}
		String movetoparse = m_stMoveList.elementAt(this.m_iNumHalfMoves-1).algString;

		if (movetoparse.length() > 3 && movetoparse.charAt(movetoparse.length() - 3) == '=' && (movetoparse.charAt(movetoparse.length() - 1) == '+' ||  movetoparse.charAt(movetoparse.length() - 1) == '#')) {
			movetoparse = movetoparse.substring(0, movetoparse.length()-1);
		}
		return (movetoparse);
	}
	/**
	 * Produces eight groups of eight characters, from rank 8 down to rank 1, separated by single
	 * spaces; "-" marks an empty square and uppercase marks White. The start position begins
	 * "rnbqkbnr pppppppp --------".
	 */
	public String sGetLastBoardStyle12() {
		String fenpos = "";
		int i, j;

		for (j = 8 - 1; j >= 0; j--) {
			for (i = 0; i < 8; i++) {
				if (m_stState.board[i][j] == NOPIECE) {
					fenpos = fenpos + "-" ;
				} else {
					if (colorval(m_stState.board[i][j]) == WHITE) {
						fenpos = fenpos + cGetWhitePieceString(piecetype(m_stState.board[i][j]));
					} else {
						fenpos = fenpos + cGetBlackPieceString(piecetype(m_stState.board[i][j]));
					}
				}
			}
			 if(j>0) {
					fenpos = fenpos + " " ;
				 }
		}
		return (fenpos);
	}
	public void vDisplayGameState(GameState gstate)
	{
	}
	public void vDisplayLastGameState()
	{
	}
	private String sBoardToFEN(final GameState state) {
		return state.toFen();
	}
	/**
	 * The last-move time is set too, so elapsed time is counted from the new start.
	 */
	public void vSetStartTime(double value) {
		this.m_dStartTime =value;
		this.m_dLastMoveTime= this.m_dStartTime;

	}

	public void vSetEndTime(double value) {
		this.m_dEndTime = value;
	}
	/**
	 * Records how far the resumption instant is from the start and restarts elapsed time at the
	 * current time. It also clears both timeseal baselines so the next reports set fresh ones.
	 */
	public void vSetContinueTime(double now) {
		this.m_dEcartReprise = now - this.dGetStartTime();
		this.m_dLastMoveTime=dGetCurrentTimeMs();
		this.m_iBlackTimeWhenReceivedMove=0;
		this.m_iWhiteTimeWhenReceivedMove=0;
	}
	/**
	 * Adds milliseconds to a clock; any colour other than WHITE goes to Black.
	 */
	public void vAddTime(final int colortoadd, final int value) {
		if (colortoadd == WHITE) {
			this.m_iWhiteTime += value;
		} else {
			this.m_iBlackTime += value;
		}
	}
	/**
	 * Finds the from and to squares of one move by comparing two 64-character boards; indexes are
	 * flipped to 63 - i when movecolor is BLACK. With boards listed from rank 8, e2e4 for White
	 * gives areaFrom 52 and areaTo 36.
	 */
	public MoveAreas vCalcMoveAreasBetweenFens64(String fenfrom, String fenfin, final int movecolor) {
		int iFile, iFIle2;
		final MoveAreas m = new MoveAreas();
		m.areaFrom = -1;
		m.areaTo = -1;

		// Short or empty boards give -1 for both squares.
		if (fenfrom.isEmpty() || fenfin.isEmpty() || fenfrom.length() < 64 || fenfin.length() < 64) {
			return m;
		}
		// During castling only the king's vacated square is used, and the king's squares are found
		// by searching each board for its character.
		final boolean hasroqued=bHasRoquedBetweenFens64(fenfrom,fenfin);
		for (iFile = 0; iFile < 64; iFile++) {
			char piecebefore = fenfrom.charAt(iFile);
			char pieceafter = fenfin.charAt(iFile);
			// Only squares that were occupied and are now empty are candidate origins.
			if (piecebefore == '-') {
				continue;
			}
			if (pieceafter != '-') {
				continue;
			}
			if(hasroqued&&piecebefore!='K'&&piecebefore!='k')
				{
					continue;
				}
			if(hasroqued)
			{
			// castling: report the king's own move
			int placebefore = -1, placeafter = -1;
			for (iFIle2 = 0; iFIle2 < 64; iFIle2++) {
				if (fenfrom.charAt(iFIle2) == piecebefore) {
					placebefore = iFIle2;
					break;
				}

			}
			for (iFIle2 = 0; iFIle2 < 64; iFIle2++) {
				if (fenfin.charAt(iFIle2) == piecebefore) {
					placeafter = iFIle2;
					break;
				}

			}
			if (placebefore != -1 && placeafter != -1) {
				m.areaFrom = (movecolor == BLACK ? (63 - placebefore) : placebefore);
				m.areaTo = (movecolor == BLACK ? (63 - placeafter) : placeafter);
				return m;
			}
			}
			for (iFIle2 = 0; iFIle2 < 64; iFIle2++) {
				char piecetestbefore = fenfrom.charAt(iFIle2);
				char piecetestafter = fenfin.charAt(iFIle2);
				final boolean colorchanged = (piecetestbefore < 'a') != (piecetestafter < 'a') && piecetestafter != '-';
				// The destination is the square where the vacated piece's character now appears
				// and did not appear before.
				if (piecetestafter == piecebefore && piecetestbefore != piecebefore) {
					m.areaFrom = (movecolor == BLACK ? (63 - iFile) : iFile);
					m.areaTo = (movecolor == BLACK ? (63 - iFIle2) : iFIle2);
					return m;
				}
				// Otherwise, a square that became occupied or changed colour is taken as the
				// destination, which covers promotions where the letter changes.
				if (colorchanged || (piecetestbefore == '-' && piecetestafter != '-')) {
					// ignore a pawn of the other colour one rank away on the same file
					if (piecebefore == 'p' && piecetestafter == 'P' && (iFile - iFIle2 == 8 || iFile - iFIle2 == -8)) {
						continue;
					}
					if (piecebefore == 'P' && piecetestafter == 'p' && (iFile - iFIle2 == 8 || iFile - iFIle2 == -8)) {
						continue;
					}
					m.areaFrom = (movecolor == BLACK ? (63 - iFile) : iFile);
					m.areaTo = (movecolor == BLACK ? (63 - iFIle2) : iFIle2);
					return m;
				}
			}
		}
		return m;
	}
	/**
	 * Collects every origin and destination pair the same comparison finds, without castling or
	 * pawn filtering, flipping indexes for Black in the same way.
	 */
	public ArrayList<MoveAreas> vCalcAllMoveAreasBetweenFens64(String fenfrom, String fenfin, final int movecolor) {
		int iFile, iFIle2;
		ArrayList<MoveAreas> myarraylist=new ArrayList<MoveAreas>();

		if (fenfrom.isEmpty() || fenfin.isEmpty() || fenfrom.length() < 64 || fenfin.length() < 64) {
			return myarraylist;
		}
		for (iFile = 0; iFile < 64; iFile++) {
			char piecebefore = fenfrom.charAt(iFile);
			char pieceafter = fenfin.charAt(iFile);
			if (piecebefore == '-') {
				continue;
			}
			if (pieceafter != '-') {
				continue;
			}

			for (iFIle2 = 0; iFIle2 < 64; iFIle2++) {
				char piecetestbefore = fenfrom.charAt(iFIle2);
				char piecetestafter = fenfin.charAt(iFIle2);
				final boolean colorchanged = (piecetestbefore < 'a') != (piecetestafter < 'a') && piecetestafter != '-';
				if (piecetestafter == piecebefore && piecetestbefore != piecebefore) {
					final MoveAreas m = new MoveAreas();
					m.areaFrom = (movecolor == BLACK ? (63 - iFile) : iFile);
					m.areaTo = (movecolor == BLACK ? (63 - iFIle2) : iFIle2);
					myarraylist.add(m);
				} else if (colorchanged || (piecetestbefore == '-' && piecetestafter != '-')) {
					final MoveAreas m = new MoveAreas();
					m.areaFrom = (movecolor == BLACK ? (63 - iFile) : iFile);
					m.areaTo = (movecolor == BLACK ? (63 - iFIle2) : iFIle2);
					myarraylist.add(m);
				}
			}
		}
		return myarraylist;
	}


	/**
	 * Returns true once some square that held a king and some square that held a rook, of either
	 * colour and compared case-insensitively, both hold something else in the second board.
	 */
	boolean bHasRoquedBetweenFens64(String fenfrom, String fenfin)
	{
		boolean brookhasmoved=false;
		boolean bkinghasmoved=false;
		for (int iFile = 0; iFile < 64; iFile++) {
			char piecebefore = fenfrom.charAt(iFile);
			if (piecebefore >= 'A' &&  piecebefore<= 'Z') {
				piecebefore-='A';
				piecebefore+='a';
			}
			char pieceafter = fenfin.charAt(iFile);
			if (pieceafter >= 'A' &&  pieceafter<= 'Z') {
				pieceafter-='A';
				pieceafter+='a';
			}
			if(piecebefore=='k' && pieceafter!='k')
			{
				bkinghasmoved=true;
			}
			else if(piecebefore=='r' && pieceafter!='r')
			{
				brookhasmoved=true;
			}
			if(brookhasmoved&&bkinghasmoved)
			{
				return(true);
			}
		}
		return(false);
		}

	/**
	 * The maximum takeback is every half-move played.
	 */
	private int iGetMaxTakeBackHalfMoves()
	{
		return(this.m_iNumHalfMoves);

	}
	public String sGetCodeEco() {
		return this.m_sCodeEco;
	}
	public String sGetCodeEcoPlus() {
		return this.m_sCodeEcoPlus;
	}
	public String sGetStartFen() {
		return this.m_sStartPosFEN;

	}
	/**
	 * With no moves the index is -1, so the start FEN is returned.
	 */
	public String sGetLastFENpos()
	{
		return sGetFENpos(this.iGetNumHalfMoves()-1);
	}
	/**
	 * Negative indexes give the start FEN, and played indexes give the FEN stored after that
	 * half-move; any higher index gives an empty string.
	 */
	public String sGetFENpos(final int iHalfMoveNumber)
	{
		if(iHalfMoveNumber<0)
		{
			return(this.m_sStartPosFEN);
		}
		else if(iHalfMoveNumber<this.m_iNumHalfMoves)
		{
			Move cMove = this.m_stMoveList.elementAt(iHalfMoveNumber);
			return (cMove.FENpos);
		}
		return("");
	}
	/**
	 * Bounds are checked against the list size; out-of-range indexes give null.
	 */
	public Move getMoveAt(int iHalfMoveIndex)
	{
		if(iHalfMoveIndex<0||iHalfMoveIndex>=this.m_stMoveList.size())
		{
			return(null);
		}
		return(m_stMoveList.elementAt(iHalfMoveIndex));
	}

	/**
	 * Concatenates each SAN move followed directly by its tookTime in milliseconds, with no
	 * separator: "e43200Nf31800".
	 */
	public String sGetStringMoveList() {
		String piecemove;
		String result = "";
		for (int iid = 0; iid < this.m_iNumHalfMoves; iid++) {
			piecemove = m_stMoveList.elementAt(iid).algString+ (new Integer(m_stMoveList.elementAt(iid).tookTime)).toString();
			result += piecemove;
		}
		return (result);
	}

	/**
	 * When numbering is requested, adds "n." before even half-move indexes, so a game begun by
	 * White reads "1.e4 e5 2.Nf3 ", with each move followed by a space.
	 */
	public String sGetPgnMoves(final boolean bDisplayMoveNumber) {
		String piecemove;
		String result = "";
		for (int iid = 0; iid < this.m_iNumHalfMoves; iid++) {
			if ((iid % 2 == 0)&&bDisplayMoveNumber ) {
				piecemove = (new Integer((iid / 2) + 1)).toString() + ".";
			} else {
				piecemove = "";
			}
			piecemove += m_stMoveList.elementAt(iid).algString + " ";
			result += piecemove;
		}
		return (result);
	}

	/**
	 * The parameter is a half-move index: with numbering, index 0 gives "1.e4" and index 1 gives
	 * "1...e5".
	 */
	public String sGetPgnMoveAt(final int iFullMoveNum,boolean bDisplayNumber) {
		int inummove=0;
		if(iFullMoveNum<0)
		{
			return("");
		}

		else if(iFullMoveNum<this.m_iNumHalfMoves)
		{
			if(bDisplayNumber)
			{
			inummove = iFullMoveNum / 2 + 1;
			return (""+inummove+""+(iFullMoveNum%2==0?".":"...")+""+m_stMoveList.elementAt(iFullMoveNum).algString);
			}
			else
			{
				return (m_stMoveList.elementAt(iFullMoveNum).algString);
			}
		}
		return("");
	}

	/**
	 * Writes each SAN move followed by its tookTime in whole seconds and a space. The integer
	 * division already truncates, so 3900 ms gives 3.
	 */
	public String sGetPgnTimes() {
		String piecemove;
		String result = "";
		for (int iid = 0; iid < this.m_iNumHalfMoves; iid++) {
			piecemove = m_stMoveList.elementAt(iid).algString+ (new Integer((int)Math.floor(m_stMoveList.elementAt(iid).tookTime/1000))).toString()+" ";
			result += piecemove;
		}
		return (result);
	}
	/**
	 * Returns the engine's own list, not a copy.
	 */
	public Vector<Move> sGetVectorMoveList() {
		return m_stMoveList;
		}
	/**
	 * Sums tookTime over the played half-moves, truncated to whole seconds.
	 */
	public int iGetTotalGameTime() {
		int totalTookTime=0;
		for (int iid = 0; iid < this.m_iNumHalfMoves; iid++) {
			totalTookTime+=m_stMoveList.elementAt(iid).tookTime;
		}
		return ((int)Math.floor(totalTookTime/1000));
	}

	public void vSetStatus(final int value) {
		this.m_iStatus=value;
	}
	void vSetWinner(final int value) {
		this.m_iWinner=value;
	}
	/**
	 * Writes the same field as vSetWinner.
	 */
	void vSetAdvantagedPlayerColor(final int value) {
		this.m_iWinner=value;
	}

	int iGetStatus() {
		return (this.m_iStatus);
	}
	public int iGetAdvantagedPlayerColor() {
		return (this.m_iWinner);
	}
	/**
	 * Draw reasons report BOTH and abort reasons report NOCOLOR; checkmate, resignation, flag and
	 * the other win reasons report the stored winner.
	 */
	public int iGetResult() {

			switch (this.m_iEndReason) {
			case END_STALEMATE:
			case END_50MOVERULE:
			case END_FLAGNOMATERIAL:
			case END_AGREEDDRAW:
			case END_ADJDRAW:
			case END_REPETITION:
			case END_NOMATERIAL:
			case END_DRAW:
			case END_BOTHFLAG:
				return (BOTH);

			case END_DISCONNECTEDABORT:
			case END_ADJABORT:
			case END_ABORT:
			case END_BOTHFLAGABORT:
			case END_FLAGABORT:
			case END_FLAGABORTNOMATERIAL:
			case END_COURTESY:
			case END_RESIGNABORT:
				return(NOCOLOR);
		 default:
			 return (this.m_iWinner);
		
		}

	}
	public int iGetOnMoveColor() {
		return m_stState.onMove;
	}
	public int iGetLastMoveNum() {
		return m_stState.moveNum;
	}

	/**
	 * Ends without force, so an already ended game keeps its first result.
	 */
	public void vEnd(final int winner,final int endreason)
	{
		this.vEnd(winner,endreason,false);
	}

	public double dGetStartTime() {
		return m_dStartTime;
	}

	public double dGetEndTime() {
		return m_dEndTime;
	}

	public int iGetNumHalfMoves() {
		return m_iNumHalfMoves;
	}
	public boolean bIsEnded() {
		return (this.m_iStatus==GAME_ENDED);
	}
	/**
	 * Resigning and offering a draw are allowed only after two half-moves have been played.
	 */
	public boolean bCanResign() {
		return (this.m_iNumHalfMoves >= 2);
	}
	public boolean bCanDraw() {
		return (this.m_iNumHalfMoves >= 2);
	}
	public int iGetEndReason() {
		return this.m_iEndReason;
	}
	/**
	 * Returns the current wall-clock time in milliseconds since the epoch, as a double.
	 */
	public static double dGetCurrentTimeMs()
	{
		return Calendar.getInstance().getTimeInMillis();
	}


	/**
	 * Expands the board field of a FEN into 64 characters, one per square starting from rank 8,
	 * with "-" for each empty square and the slashes dropped. It then appends the rest of the FEN
	 * from the first space on, so a rank written "8" becomes eight dashes.
	 */
	public static String sGetFen64FromFen(String fen)
	{
		char pc;

		String sbefore="";
		String safter="";
		boolean bafter=false;
		// The loop stops at the first space, which ends the board field.
		for(int iLoop=0;iLoop<fen.length()&&bafter==false;iLoop++)
		{
			pc=fen.charAt(iLoop);
			if(pc==' ')
			{
				bafter=true;
				break;
			}
			switch(pc)
			{
			case 'p':
			case 'b':
			case 'n':
			case 'k':
			case 'q':
			case 'r':
			case 'B':
			case 'N':
			case 'P':
			case 'K':
			case 'Q':
			case 'R':
				safter+=pc;
				break;
			case '1':
				safter+="-";
				break;
			case '2':
				safter+="--";
				break;
			case '3':
				safter+="---";
				break;
			case '4':
				safter+="----";
				break;
			case '5':
				safter+="-----";
				break;
			case '6':
				safter+="------";
				break;
			case '7':
				safter+="-------";
				break;
			case '8':
				safter+="--------";
				break;
			}
		}
		// A FEN without a space yields only the 64-character board.
		int index= fen.indexOf(" ");
		if(index>=0)
		{
			sbefore=fen.substring(index);
		}
		return(safter+""+sbefore);
	}

	/**
	 * Returns true when the last half-move captured en passant.
	 */
	public Boolean bGetLastMoveEnPassant() {
		if(this.m_iNumHalfMoves==0)
		{
			return(false);
		}
		return (this.m_stMoveList.elementAt(this.m_iNumHalfMoves-1).enPassant !=0);
	}

	/**
	 * Returns, in increasing order, every index i for which the move string that Area64Utils
	 * builds from areaFrom12 and i passes iIsMoveValid for the side on move. The first pass marks
	 * and counts the hits, and the second copies them into an exactly sized array.
	 */
	public int[] aGetAllPossibleMoveAreas(int areaFrom12) {
	int k=0;
	int[] aAllMoveAreas = new int[64];
	int[] aAllMoveAreas12=null;
	for ( int i=0; i<64; i++) {
		aAllMoveAreas[i]=0;
		if(areaFrom12!=i&&iIsMoveValid(Area64Utils.sGetAlgebricMoveFromAreas(areaFrom12, i), m_stState.onMove, QUEEN)==MOVE_OK)
			{
			aAllMoveAreas[i]=1;
			k++;
			}
		}
	aAllMoveAreas12= new int[k];
	k=0;
	for ( int i=0; i<64; i++) {
	if ( aAllMoveAreas[i]==1) aAllMoveAreas12[k++]=i;
	}
	return (aAllMoveAreas12);
	}

	/**
	 * Any value other than BLACK maps to BLACK, so CToggle(WHITE) is BLACK, and CToggle(BOTH) is
	 * BLACK too.
	 */
	public static int CToggle(final int c) { return (c == BLACK) ? WHITE : BLACK; }

	/**
	 * Converts FEN letters to piece values: lowercase is Black, uppercase White, and anything else
	 * NOPIECE.
	 */
	public static int CharToPiece(final char cpiece) { switch (cpiece) {
		case 'p': return B_PAWN;
		case 'P': return W_PAWN;
		case 'k': return B_KING;
		case 'K': return W_KING;
		case 'n': return B_KNIGHT;
		case 'N': return W_KNIGHT;
		case 'r': return B_ROOK;
		case 'R': return W_ROOK;
		case 'q': return B_QUEEN;
		case 'Q': return W_QUEEN;
		case 'b': return B_BISHOP;
		case 'B': return W_BISHOP;

		default: return NOPIECE;

	} }

	/**
	 * Returns two-letter names, colour then piece, with two spaces for anything else.
	 */
	public static String PieceTo2Char(final int cpiece) { switch (cpiece) {
		case B_PAWN : return "bp";
		case W_PAWN : return "wp";
		case B_KING: return "bk";
		case W_KING: return "wk";
		case B_KNIGHT: return "bn";
		case W_KNIGHT: return "wn";
		case B_ROOK: return "br";
		case W_ROOK: return "wr";
		case B_QUEEN: return "bq";
		case W_QUEEN: return "wq";
		case B_BISHOP: return "bb";
		case W_BISHOP: return "wb";

		default: return "  ";

	} }

	/**
	 * Inverse of CharToPiece, with a space for NOPIECE and for unknown values.
	 */
	public static char PieceToChar(final int cpiece) { switch (cpiece) {
		case B_PAWN : return 'p';
		case W_PAWN : return 'P';
		case B_KING: return 'k';
		case W_KING: return 'K';
		case B_KNIGHT: return 'n';
		case W_KNIGHT: return 'N';
		case B_ROOK: return 'r';
		case W_ROOK: return 'R';
		case B_QUEEN: return 'q';
		case W_QUEEN: return 'Q';
		case B_BISHOP: return 'b';
		case W_BISHOP: return 'B';

		default: return ' ';

	} }

	public static boolean isfile(final char c) { return c >= 'a' && c <= 'h'; }

	public static boolean isrank(final char c) { return c >= '1' && c <= '8'; }

	/**
	 * Piece letters allowed before a coordinate move; the king letter K is not among them.
	 */
	public static boolean ispiece(final char c) { return  c == 'N' || c == 'B' || c == 'R' || c == 'Q' || c == 'P'; }

	public static boolean ispromotionpiecetype(final int t) { return  t == QUEEN || t == BISHOP || t == ROOK || t == KNIGHT ; }
	/**
	 * Only uppercase letters count, so this test does not read "e8q" as a promotion.
	 */
	public static boolean ispromotionpiece(final char c) { return  c == 'N' || c == 'B' || c == 'R' || c == 'Q'; }

	private char cGetBlackPieceString(final int ptype) { switch (ptype) {
			case KING: return 'k';
			case KNIGHT: return 'n';
			case BISHOP: return 'b';
			case QUEEN: return 'q';
			case PAWN: return 'p';
			case ROOK: return 'r';
			default: return ' ';

		} }
	private char cGetWhitePieceString(final int ptype) { switch (ptype) {
	case KING: return 'K';
	case KNIGHT: return 'N';
	case BISHOP: return 'B';
	case QUEEN: return 'Q';
	case PAWN: return 'P';
	case ROOK: return 'R';
	default: return ' ';

} }

	/**
	 * The low seven bits give the type and bit 0x80 the colour: 134 is type 6 (KING) with colour
	 * 128 (BLACK). iscolor compares that bit with WHITE (0) or BLACK (128).
	 */
	public static int piecetype(final int p) { return p & 0x7F; }
	public static int colorval(final int p) { return p & 0x80; }
	public static boolean iscolor(final int p,final int color) { return ((p&0x80) == color); }
	/**
	 * Conventional material values: pawn 1, knight and bishop 3, rook 5, queen 9, king 0.
	 */
	private int iGetPieceValue(int piecetype) { switch (piecetype) {
case KING: return 0;
		case KNIGHT: return 3;
		case BISHOP: return 3;
		case QUEEN: return 9;
		case PAWN: return 1;
		case ROOK: return 5;
		default: return (0);

	} }
}
