/*
 * Shows one row per puzzle in the current game that the given ChessBoardActivity returns. Every
 * lookup, count and bind reads that puzzles list from the activity again, so the adapter keeps no
 * copy of its own. Each row shows the puzzle number, plus a separate result for white and for
 * black that appears only once that side is marked done. A result is an icon character in the
 * fa-solid-900.ttf font, followed by an optional bonus in Roboto-Light, colored as success or
 * fail. The view holder caches the row's three text views.
 */
package com.eltatec.directplay.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.data.ServerBattlePuzzle;
import com.eltatec.directplay.activity.ChessBoardActivity;
import com.eltatec.lib.CustomTypefaceSpan;

public class BattlePuzzlesRecyclerviewAdapter extends RecyclerView.Adapter<BattlePuzzlesRecyclerviewAdapter.BattleViewHolder> {

    Context mContext;
    LayoutInflater mLayoutInflater;
    /**
     * Source of the current game whose puzzles list backs every method here.
     */
    ChessBoardActivity chessBoardActivity;

    BattlePuzzlesRecyclerviewAdapter adapter = this;

    public BattlePuzzlesRecyclerviewAdapter(Context context, ChessBoardActivity chessBoardActivity) {

        mContext = context;
        this.chessBoardActivity = chessBoardActivity;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public ServerBattlePuzzle getItemAt(int position) {
        return chessBoardActivity.getCurrentGame().puzzles.get(position);
    }

    @Override
    public BattlePuzzlesRecyclerviewAdapter.BattleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.single_battle_puzzle_row, parent, false);
        return new BattlePuzzlesRecyclerviewAdapter.BattleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final BattlePuzzlesRecyclerviewAdapter.BattleViewHolder holder, int position) {
        ServerBattlePuzzle currPuzzles = chessBoardActivity.getCurrentGame().puzzles.get(position);

        holder.puzzleNum.setText(String.valueOf(currPuzzles.iNum));

        // Both typefaces come from the app assets: fa draws the leading icon character and fn
        // draws the rest of the text.
        Typeface fa = Typeface.createFromAsset(mContext.getAssets(), "fa-solid-900.ttf");
        Typeface fn = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");

        // A side counts as done only when its flag is exactly 1. Any other value clears the cell,
        // so a recycled holder does not keep the result of an earlier row.
        if (currPuzzles.iWhiteDone == 1) {
            // The hex string is parsed as an int and cast to a single char. One of two codes is
            // chosen by whether the white solved flag is 1.
            final char checkUncheck = (char) Integer.parseInt((currPuzzles.iWhiteSolved == 1 ? "f00c" : "f00d"), 16);
            // A bonus of 1 or more is appended after a space, so bonus 2 gives the icon followed
            // by " +2". A bonus of 0 or less gives the icon alone.
            String text = checkUncheck + "" + (currPuzzles.iWhiteBonus >= 1 ? " +" + currPuzzles.iWhiteBonus : "");
            int colorCode = currPuzzles.iWhiteSolved == 1 ? R.color.success: R.color.fail;
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            // The first span covers only index 0, the icon. The second covers index 1 to the end,
            // which is empty when there is no bonus.
            SS.setSpan (new CustomTypefaceSpan("", fa), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            SS.setSpan (new CustomTypefaceSpan("", fn), 1, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            holder.puzzleWhiteResult.setText(SS);
            // The color resource is resolved through the context: success when solved is 1, fail
            // otherwise.
            holder.puzzleWhiteResult.setTextColor(mContext.getResources().getColor(colorCode));
        } else {
            holder.puzzleWhiteResult.setText("");
        }

        // Same steps as the white branch, using black's done, solved and bonus fields and writing
        // to the black result view.
        if (currPuzzles.iBlackDone == 1) {
            final char checkUncheck = (char) Integer.parseInt((currPuzzles.iBlackSolved == 1 ? "f00c" : "f00d"), 16);
            String text = checkUncheck + "" + (currPuzzles.iBlackBonus >= 1 ? " +" + currPuzzles.iBlackBonus : "");
            int colorCode = currPuzzles.iBlackSolved == 1 ? R.color.success: R.color.fail;
            SpannableStringBuilder SS = new SpannableStringBuilder(text);
            SS.setSpan (new CustomTypefaceSpan("", fa), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            SS.setSpan (new CustomTypefaceSpan("", fn), 1, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.puzzleBlackResult.setText(SS);
            holder.puzzleBlackResult.setTextColor(mContext.getResources().getColor(colorCode));
        } else {
            holder.puzzleBlackResult.setText("");
        }
    }

    @Override
    public int getItemCount() {
        return chessBoardActivity.getCurrentGame().puzzles.size();
    }

    public int getOriginalItemCount() {
        return chessBoardActivity.getCurrentGame().puzzles.size();
    }

    /**
     * Finds the three text views once per inflated row so that binding never searches the layout
     * again.
     */
    public class BattleViewHolder extends RecyclerView.ViewHolder {

        private TextView puzzleNum;
        private TextView puzzleWhiteResult;
        private TextView puzzleBlackResult;

        public BattleViewHolder(View itemView) {
            super(itemView);
            puzzleNum = (TextView)itemView.findViewById(R.id.pz_num);
            puzzleWhiteResult = (TextView) itemView.findViewById(R.id.pz_white_result);
            puzzleBlackResult = (TextView) itemView.findViewById(R.id.pz_black_result);
        }
    }
}
