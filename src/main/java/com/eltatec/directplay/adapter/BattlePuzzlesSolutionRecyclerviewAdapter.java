/*
 * Lists a battle's puzzle solutions and keeps one of them selected. The selected index lives in
 * the activity's selectedPuzzle field, not in the adapter. The constructor requires a
 * BattleSolutionActivity as its context, stores the given list and asks the activity to display
 * the selected puzzle. Each bind highlights the selected row and shows a solved or failed icon,
 * the puzzle number and an action icon. Tapping a row moves the selection, redraws the old and new
 * rows, and displays the tapped puzzle.
 */
package com.eltatec.directplay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.data.ServerBattlePuzzleSolution;
import com.eltatec.directplay.activity.BattleSolutionActivity;
import com.eltatec.lib.CustomTypefaceSpan;

import java.util.ArrayList;

public class BattlePuzzlesSolutionRecyclerviewAdapter extends RecyclerView.Adapter<BattlePuzzlesSolutionRecyclerviewAdapter.BattleViewHolder> {

    /**
     * The host activity owns selectedPuzzle and displayPuzzle, which both binding and clicks use.
     */
    private BattleSolutionActivity mainActivity;
    private LayoutInflater mLayoutInflater;

    /**
     * Holds the caller's list by reference. setList swaps it without notifying, so rows change
     * only after the caller notifies the adapter.
     */
    public ArrayList<ServerBattlePuzzleSolution> mPuzzlesSolutions = new ArrayList<ServerBattlePuzzleSolution>();

    /**
     * Lets the anonymous click listener inside the view holder call notifyItemChanged on this
     * adapter.
     */
    private BattlePuzzlesSolutionRecyclerviewAdapter adapter = this;

    public BattlePuzzlesSolutionRecyclerviewAdapter(Context context, ArrayList<ServerBattlePuzzleSolution> mPuzzlesSolutions) {
        // The cast throws ClassCastException for any context that is not a BattleSolutionActivity.
        mainActivity = (BattleSolutionActivity) context;
        mLayoutInflater = LayoutInflater.from(context);

        this.mPuzzlesSolutions = mPuzzlesSolutions;

        // Shows the preselected puzzle on the board as soon as the adapter exists, before any row
        // is tapped.
        mainActivity.displayPuzzle(mainActivity.selectedPuzzle);
    }

    public ServerBattlePuzzleSolution getItemAt(int position) {
        return mPuzzlesSolutions.get(position);
    }

    @Override
    public BattlePuzzlesSolutionRecyclerviewAdapter.BattleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mLayoutInflater.inflate(R.layout.single_battle_puzzle_solution_row, parent, false);
        return new BattlePuzzlesSolutionRecyclerviewAdapter.BattleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BattlePuzzlesSolutionRecyclerviewAdapter.BattleViewHolder holder, int position) {
        // The highlight is worked out again on every bind by comparing with the activity's index:
        // the selected row is light grey and every other row is white. A recycled holder therefore
        // never keeps a stale highlight.
        holder.itemView.setSelected(mainActivity.selectedPuzzle == position);
        if (mainActivity.selectedPuzzle == position) {
            holder.itemView.setBackgroundColor(Color.parseColor("#efefef"));
        } else {
            holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        ServerBattlePuzzleSolution puzzle = mPuzzlesSolutions.get(position);

        Typeface fa = Typeface.createFromAsset(mainActivity.getAssets(), "fa-solid-900.ttf");

        // A solved value of exactly 1 picks the success color and the first icon code; any other
        // value picks fail.
        int colorCode = puzzle.iSolved == 1? R.color.success: R.color.fail;

        final char checkUncheck = (char) Integer.parseInt((puzzle.iSolved == 1 ? "f00c" : "f00d"), 16);
        String text = checkUncheck + "";

        SpannableStringBuilder ss = new SpannableStringBuilder(text);
        ss.setSpan (new CustomTypefaceSpan("", fa), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        holder.puzzleResult.setText(ss);
        holder.puzzleResult.setTextColor(mainActivity.getResources().getColor(colorCode));

        // For example, iNumPuzzle 4 shows "Puzzle 4".
        text = "Puzzle " + puzzle.iNumPuzzle;
        holder.puzzleNum.setText(text);

        // A fixed code, parsed from hex, is drawn in the fa typeface in the action view, identical
        // on every row.
        text = (char) Integer.parseInt("f105", 16) + "";

        ss = new SpannableStringBuilder(text);
        ss.setSpan (new CustomTypefaceSpan("", fa), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        holder.puzzleAction.setText(ss);
    }

    @Override
    public int getItemCount() {
        return mPuzzlesSolutions.size();
    }

    public int getOriginalItemCount() {
        return mPuzzlesSolutions.size();
    }

    public void setList(ArrayList<ServerBattlePuzzleSolution> _puzzles) {
        mPuzzlesSolutions = _puzzles;
    }

    public class BattleViewHolder extends RecyclerView.ViewHolder
    {
        private TextView puzzleResult;
        private TextView puzzleNum;
        private TextView puzzleAction;

        public BattleViewHolder(View itemView) {
            super(itemView);
            puzzleResult = (TextView) itemView.findViewById(R.id.pz_result);
            puzzleNum = (TextView) itemView.findViewById(R.id.pz_num);
            puzzleAction = (TextView) itemView.findViewById(R.id.pz_action);
            // Stops the view from upper-casing its text, so the single icon character is drawn
            // exactly as set.
            puzzleAction.setAllCaps(false);

            // Attach a click listener to the entire row view
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The old index is notified before it is overwritten, because afterwards it
                    // would be lost. Both rebinds run later, once selectedPuzzle holds the new
                    // position, so moving from row 0 to row 3 refreshes only those two rows: 0
                    // white, 3 grey.
                    adapter.notifyItemChanged(mainActivity.selectedPuzzle);
                    mainActivity.selectedPuzzle = getLayoutPosition();
                    adapter.notifyItemChanged(mainActivity.selectedPuzzle);
                    // Finally the board shows the newly selected puzzle.
                    mainActivity.displayPuzzle(mainActivity.selectedPuzzle);
                }
            });
        }
    }
}
