/*
 * Shows a list of server games in a RecyclerView, one row per game, and narrows it by a
 * player-name search. Two lists drive it: the full list that the filter searches, and the
 * displayed list that binding and item counts read. setList replaces the full list and reruns the
 * filter. The filter's publish step then swaps the displayed list and tells the RecyclerView to
 * redraw. Each row gets a mode badge made of an icon glyph and a label in two fonts, then the
 * players' names, Elo values, time control and remaining clocks.
 */
package com.eltatec.directplay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.data.ServerGameList;
import com.eltatec.lib.CustomTypefaceSpan;

import java.util.ArrayList;

public class WatchGameRecyclerviewAdapter extends RecyclerView.Adapter<WatchGameRecyclerviewAdapter.GameViewHolder> implements Filterable {

    /**
     * mGames is the list the RecyclerView shows and indexes by position, and mGamesOriginal is the
     * full list the filter searches. After the constructor both refer to the same list object;
     * they diverge only once a non-empty search publishes its results.
     */
    public ArrayList<ServerGameList> mGames = new ArrayList<ServerGameList>();
    public ArrayList<ServerGameList> mGamesOriginal = new ArrayList<ServerGameList>();
    /**
     * The adapter reference the anonymous Filter uses in publishResults to swap the displayed
     * list.
     */
    WatchGameRecyclerviewAdapter self = this;

    public WatchGameRecyclerviewAdapter(Context context, ArrayList<ServerGameList> gameList) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mGames = gameList;
        mGamesOriginal = gameList;
    }

    Context mContext;
    LayoutInflater mLayoutInflater;


    /**
     * Positions index the displayed, possibly filtered, list, not the full list.
     */
    public ServerGameList getItemAt(int position) {
        return mGames.get(position);
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.single_watch_row, parent, false);
        GameViewHolder vh = new GameViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final GameViewHolder holder, int position) {
        final ServerGameList game = mGames.get(position);
        // Both typefaces are loaded from assets on every bind: the first draws the mode icon and
        // the second draws the label.
        Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fa-solid-900.ttf");
        Typeface font2 = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Light.ttf");
        String iconToSet = "";
        String textToSet = "";

        // The icon is a glyph of the icon font, the label uses the text font
        switch (game.cGameType) {
            // Each known game type maps to a one-character glyph built from a hex code point in
            // the icon font, plus a label that starts with a space as separator. Any other type
            // leaves the label empty, which hides the mode view below.
            case 'f':
                textToSet = " Chess960";
                iconToSet = "" + (char) Integer.parseInt("f074", 16);

                break;
            case 'p':
                textToSet = " Battle";
                iconToSet = "" + (char) Integer.parseInt("f12e", 16);
                break;
            default:
                iconToSet = "";
                break;
        }

        if (textToSet.length() != 0) {
            // The icon font covers only index 0 and the text font covers the rest. For 'f' the
            // string is 10 characters long, so the spans are 0..1 and 1..10.
            SpannableStringBuilder str = new SpannableStringBuilder(iconToSet + textToSet);
            str.setSpan(new CustomTypefaceSpan("", font), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            str.setSpan(new CustomTypefaceSpan("", font2), 1, (iconToSet + textToSet).length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.gameMode.setVisibility(View.VISIBLE);
            holder.gameMode.setText(str);

            // 'p' rows are green. Every other type that reaches here is orange, and after the
            // switch above that can only be 'f'.
            switch (game.cGameType) {
                case 'p':
                    holder.gameMode.setTextColor(Color.rgb(40,167,69));
                    break;
                default:
                    holder.gameMode.setTextColor(Color.rgb(255,165,0));
                    break;
            }
        } else {
            // Rows are recycled, so the mode view must be hidden and cleared explicitly, or a
            // previous game's badge would still show.
            holder.gameMode.setVisibility(View.GONE);
            holder.gameMode.setText("");
        }
        // A "(C)" suffix marks a computer player, and the Elo text comes preformatted from the
        // game and is wrapped in parentheses.
        holder.gameWhitePseudo.setText(game.sWhitePseudo + (game.bWhiteIsComputer ? "(C)" : ""));
        holder.gameWhiteElo.setText("(" + game.sGetWhiteEloAff() + ")");

        holder.gameBlackPseudo.setText(game.sBlackPseudo + (game.bBlackIsComputer ? "(C)" : ""));
        holder.gameBlackElo.setText("(" + game.sGetBlackEloAff() + ")");

        holder.gameRateOfPlay.setText(game.sGetTimeControlAff());
        holder.gameWhiteTime.setText(game.sWhiteRemainingTime);
        holder.gameBlackTime.setText(game.sBlackRemainingTime);
    }

    @Override
    public int getItemCount() {
        return mGames.size();
    }

    /**
     * Counts the full list, so it stays nonzero while a search hides every row.
     */
    public int getOriginalItemCount() {
        return mGamesOriginal.size();
    }

    /**
     * The displayed list changes only when the filter publishes, and Android runs filter()
     * asynchronously, so getItemCount still reports the old list until then.
     */
    public void setList(ArrayList<ServerGameList> mGamesNewOriginal, String search) {
        mGamesOriginal = mGamesNewOriginal;
        getFilter().filter(search);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Android runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults oReturn = new FilterResults();
                final ArrayList<ServerGameList> results = new ArrayList<>();
                // A null or empty constraint, or an empty full list, yields no matches. A game
                // matches when either player's lowercased pseudo contains the lowercased constraint.
                if ((constraint != null) && (constraint.length() > 0) && (mGamesOriginal != null) && (mGamesOriginal.size() > 0)) {
                    final String search = constraint.toString().toLowerCase();
                    for (final ServerGameList g : mGamesOriginal) {
                        if (g.sWhitePseudo.toLowerCase().contains(search) || g.sBlackPseudo.toLowerCase().contains(search)) {
                            results.add(g);
                        }
                    }
                }
                oReturn.count = results.size();
                oReturn.values = results;
                return oReturn;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty constraint shows the full list instead of the empty result
                // performFiltering returned, so clearing the search restores every game. For
                // example, "" shows everything, while "ab" keeps games where either pseudo
                // contains "ab" in any case.
                if ((constraint != null) && (constraint.length() > 0)) {
                    self.mGames = (ArrayList) results.values;
                }
                else {
                    self.mGames = self.mGamesOriginal;
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds the row's text views, looked up once when the row is inflated so that binding does not
     * search the view hierarchy again.
     */
    public class GameViewHolder extends RecyclerView.ViewHolder {

        private TextView gameMode;
        private TextView gameWhitePseudo;
        private TextView gameWhiteElo;
        private TextView gameBlackPseudo;
        private TextView gameBlackElo;
        private TextView gameRateOfPlay;
        private TextView gameWhiteTime;
        private TextView gameBlackTime;

        public GameViewHolder(View itemView) {
            super(itemView);
            gameMode = itemView.findViewById(R.id.watch_mode);
            gameWhitePseudo = itemView.findViewById(R.id.watch_white_pseudo);
            gameWhiteElo = itemView.findViewById(R.id.watch_white_elo);
            gameBlackPseudo = itemView.findViewById(R.id.watch_black_pseudo);
            gameBlackElo = itemView.findViewById(R.id.watch_black_elo);
            gameRateOfPlay = itemView.findViewById(R.id.watch_rate_of_play);
            gameWhiteTime = itemView.findViewById(R.id.watch_white_time);
            gameBlackTime = itemView.findViewById(R.id.watch_black_time);
        }
    }
}
