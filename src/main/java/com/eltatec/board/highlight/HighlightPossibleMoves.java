/*
 * Keeps one possible-move highlight per board square, creating all 64 up front as hidden views and
 * then only toggling their visibility. showAreas hides every square before revealing the requested
 * ones, and board style, side and size changes are forwarded to each of the 64 highlights.
 */
package com.eltatec.board.highlight;

import android.content.Context;
import android.view.View;

import com.eltatec.board.ChessBoard;
import com.eltatec.board.ChessBoardPropertiesListener;

public class HighlightPossibleMoves implements ChessBoardPropertiesListener
{
    private ChessBoard mCb = null;
	private Context mContext;

	private String sEnvName = "";
	
	/**
	 * Indexed by square number: entry i highlights square i, as set up in init.
	 */
	private HighlightArea highlPossibleMoves[] = new HighlightArea[64];		

	public HighlightPossibleMoves(ChessBoard board, Context context, String sEnvName)
	{
		mCb = board;
		this.sEnvName = sEnvName;
		this.mContext = context;
		
		// create 64 highlight areas
		init();

	}
	
	private void init()
	{
		for (int i=0;i<64;i++)
		{
			highlPossibleMoves[i] = new HighlightArea(mCb, mContext, sEnvName, 
					HighlightArea.Style.POSSIBLEMOVE, HighlightArea.Destination.NEUTRAL, i);
			highlPossibleMoves[i].setVisibility(View.GONE);;
		}
	}
	
	public void reset()
	{
		for (int i=0;i<64;i++)
		{
			highlPossibleMoves[i].setVisibility(View.GONE);;
		}
	}
	/*****************************************************************************************
	 * Make the given areas highlighted.
	 ****************************************************************************************/
	public void showAreas(int[] iMoves)
	{
		// Clears the previous set first, so squares from an earlier call don't stay visible.
		reset();
		// Entries must lie in 0..63 or the lookup throws; duplicates are harmless. For example,
		// {12, 28} shows squares 12 and 28 only.
		for (int i=0 ; i<iMoves.length; i++)
			highlPossibleMoves[iMoves[i]].setVisibility(View.VISIBLE);
	}
	
	// ChessBoardPropertiesListener interface
	public void chessboardStyleChanged()
	{
		for (int i=0;i<64;i++)
		{
			highlPossibleMoves[i].chessboardStyleChanged();
		}
	}
	
	public void chessboardSideChanged(int iSide)
	{
		for (int i=0;i<64;i++)
		{
			highlPossibleMoves[i].chessboardSideChanged(iSide);
		}
	}
	
	public void chessboardSizeChanged ()
	{
		for (int i=0;i<64;i++)
		{
			highlPossibleMoves[i].chessboardSizeChanged();
		}
	}

}
