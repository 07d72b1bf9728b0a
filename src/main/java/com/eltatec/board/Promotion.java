/*
 * Asks the user which piece a pawn promotes to and hands the choice back to the board. The
 * constructor stores the colour and the pending move and at once shows a non-cancelable dialog of
 * four buttons with queen, rook, knight and bishop images from Piece's cache in that colour. A
 * click records the button's letter, passes the move and letter to
 * ChessBoard.setPromotionPieceChosen and closes the dialog; dismissDialog closes it without
 * choosing.
 */
package com.eltatec.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.eltatec.R;
import com.eltatec.lib.chess.GameEngineStd;

public class Promotion {
    private Context mContext = null;
    private ChessBoard mCb = null;

    private String sEnvName = "";
    private int mColor = 0;
    /**
     * Move string held until a piece is picked, then passed unchanged to setPromotionPieceChosen.
     */
    private String sAlgMoveToExec = "";

    private ImageButton btQueen, btRook, btKnight, btBishop;

    /**
     * Stays 'Q' until a button is clicked, so getSelectedPiece returns 'Q' if the dialog was
     * closed without a choice.
     */
    private char cSelectedPiece = 'Q';

    private Dialog mDialog=null;


    ///////////////////////////////////////////////////////////////
    //////////////////////////// ctor dtor ////////////////////////
    ///////////////////////////////////////////////////////////////
    public Promotion(ChessBoard cb, Context ctx, String sName, int color, String sAlgMove) {
        mCb = cb;
        mContext = ctx;
        sEnvName = sName;
        mColor = color;
        sAlgMoveToExec = sAlgMove;

        showDialog();

        return;
    }

    private void showDialog() {
        Activity activity = mCb.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.promotion_title);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.directplay_chessboard_promotion, null);


        ImageButton btQueen = (ImageButton) dialogView.findViewById(R.id.queen);
        ImageButton btRook = (ImageButton) dialogView.findViewById(R.id.rook);
        ImageButton btKnight = (ImageButton) dialogView.findViewById(R.id.knight);
        ImageButton btBishop = (ImageButton) dialogView.findViewById(R.id.bishop);


        // The images depend on Piece.initImages having run; white takes the uppercase letters, any
        // other colour the lowercase ones.
        btQueen.setImageBitmap(Piece.getPieceBitmap(mColor==GameEngineStd.WHITE ? 'Q' : 'q'));
        btRook.setImageBitmap(Piece.getPieceBitmap(mColor==GameEngineStd.WHITE ? 'R' : 'r'));
        btKnight.setImageBitmap(Piece.getPieceBitmap(mColor==GameEngineStd.WHITE ? 'N' : 'n'));
        btBishop.setImageBitmap(Piece.getPieceBitmap(mColor==GameEngineStd.WHITE ? 'B' : 'b'));



        // Each button is sized to one board square to match the cached piece images.
        int iSquareSize = mCb.getSquareSize();
        btQueen.setLayoutParams(new LinearLayout.LayoutParams(iSquareSize, iSquareSize));
        btRook.setLayoutParams(new LinearLayout.LayoutParams(iSquareSize, iSquareSize));
        btKnight.setLayoutParams(new LinearLayout.LayoutParams(iSquareSize, iSquareSize));
        btBishop.setLayoutParams(new LinearLayout.LayoutParams(iSquareSize, iSquareSize));

        // Tags are uppercase for both colours, so the chosen letter never carries the side.
        btQueen.setTag("Q");
        btRook.setTag("R");
        btKnight.setTag("N");
        btBishop.setTag("B");

        builder.setView(dialogView);

        mDialog = builder.create();
        // Not cancelable, so back or an outside tap does not close it; only a button or
        // dismissDialog does.
        mDialog.setCancelable(false);
        mDialog.show();

        View.OnClickListener lstButtons = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String  sResult = (String)v.getTag();

                Promotion.this.cSelectedPiece = sResult.charAt(0);

                // The board receives the stored move together with the chosen letter.
                mCb.setPromotionPieceChosen(sAlgMoveToExec, Promotion.this.cSelectedPiece);

                mDialog.dismiss();

                // Clearing the field turns a later dismissDialog into a no-op.
                mDialog = null;
            }
        };

        btQueen.setOnClickListener(lstButtons);
        btRook.setOnClickListener(lstButtons);
        btKnight.setOnClickListener(lstButtons);
        btBishop.setOnClickListener(lstButtons);
    }

    public void dismissDialog() {
        if(mDialog != null) {
            mDialog.dismiss();

            mDialog = null;
        }
    }
    ///////////////////////////////////////////////////////////////
    ///////////////////// getSelectedPiece      ///////////////////
    ///////////////////////////////////////////////////////////////
    public char getSelectedPiece() {
        return cSelectedPiece;
    }


}
