/*
 * Feeds a RecyclerView with a player's past server games, one row per ServerHistoryGame from a
 * list the caller supplies. onCreateViewHolder inflates a row, and GameViewHolder caches its
 * views. onBindViewHolder fills those views and gives the row's settings button a popup menu. A
 * choice in that menu opens game analysis, starts a Facebook or Twitter share, or sends a replay
 * command to the server, each keyed on the game's player name plus its start time or list number.
 * The list is held by reference, so getItemCount and binding read whatever that list, or the one
 * passed to setList, currently holds.
 */
package com.eltatec.directplay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.data.ServerHistoryGame;
import com.eltatec.data.TimeControl;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.AnalyzeManager;
import com.eltatec.managers.ShareManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class HistoryRecyclerviewAdapter extends RecyclerView.Adapter<HistoryRecyclerviewAdapter.GameViewHolder> {

    /**
     * Held by reference, not copied: the constructor and setList store the caller's own list, so
     * the item count and bound rows follow that list's current contents.
     */
    public ArrayList<ServerHistoryGame> mGamesOriginal = new ArrayList<ServerHistoryGame>();
    LayoutInflater mLayoutInflater;
    Context mContext;
    HistoryRecyclerviewAdapter _this = this;

    public HistoryRecyclerviewAdapter(Context context, ArrayList<ServerHistoryGame> gamesList) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mGamesOriginal = gamesList;
    }

    /**
     * The position must be within the current list, or ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public ServerHistoryGame getItemAt(int pos) {
        return mGamesOriginal.get(pos);
    }

    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = mLayoutInflater.inflate(R.layout.single_history_row, parent, false);
        GameViewHolder vhg = new GameViewHolder(view);
        return vhg;
    }

    @Override
    public void onBindViewHolder(GameViewHolder viewholder, int position) {
        final ServerHistoryGame gameData = mGamesOriginal.get(position);
        // The game is stored on the settings button so the click listener reads it back from the
        // clicked view; when a row is recycled, the next bind overwrites the tag with that row's
        // new game.
        viewholder.gameSettings.setTag(gameData);

        viewholder.gamePseudo.setText(gameData.sPseudo);
        viewholder.gameElo.setText("(" + gameData.sGetEloAff() + ")");
        viewholder.gameOpponentPseudo.setText(gameData.sOpponentPseudo);
        viewholder.gameOpponentElo.setText("(" + gameData.sGetOpponentEloAff() + ")");
        // Shows the result text followed by the points in brackets, so result R and points P
        // display as "R (P)".
        viewholder.gameResult.setText(gameData.getResultAff() + " (" + gameData.getPointsAff() + ")");
        // A TimeControl built from the base time and the increment supplies the short rate-of-play
        // label.
        viewholder.gameRate.setText(new TimeControl(gameData.iTimeControl, gameData.iIncrement).toShortString());
        viewholder.gameDatetime.setText(Utils.getLocaleDateTimeAffFromDate14(gameData.sTimeOfStart14, 3, 3));

        viewholder.gameSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ServerHistoryGame gameData;
                gameData = (ServerHistoryGame) v.getTag();

                //Creating the instance of PopupMenu
                PopupMenu popupMenu = new PopupMenu(mContext, v);
                //Inflating the Popup using xml file
                MenuInflater mi = popupMenu.getMenuInflater();
                // A fresh menu is inflated on every click, so nothing from an earlier popup
                // carries over.
                mi.inflate(R.menu.directplay_history_item_context_menu, popupMenu.getMenu());

                MenuItem itemAnalyze = popupMenu.getMenu().findItem(R.id.menu_game_analyze);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_game_analyze:
                                // Analysis is addressed by the player name together with
                                // sTimeOfStart14.
                                AnalyzeManager.openAnalyzeGameLink(gameData.sPseudo, gameData.sTimeOfStart14);
                                return true;
                            case R.id.menu_game_share_facebook:
                                // The first argument picks the share target.
                                ShareManager.openShareGameLink(ShareManager.SHARE_FACEBOOK, gameData.sPseudo, gameData.sOpponentPseudo, gameData.sTimeOfStart14);
                                return true;
                            case R.id.menu_game_share_twitter:
                                ShareManager.openShareGameLink(ShareManager.SHARE_TWITTER, gameData.sPseudo, gameData.sOpponentPseudo, gameData.sTimeOfStart14);
                                return true;
                            case R.id.menu_game_replay:
                                // Replay sends a space-separated text command of "smoves", the
                                // player name and the game's list number; for player "bob" and
                                // iListNum 3 it sends "smoves bob 3".
                                NetworkFactory.sendCommand("smoves " + gameData.sPseudo + " " + gameData.iListNum);
                                return true;
                        }
                        // Items not handled above are reported as not consumed, so the popup's
                        // default handling applies.
                        return false;
                    }
                });

                //forcing the icons to show, then displaying the popup
                try {
                    // PopupMenu does not show item icons on its own. Its private mPopup field is
                    // read by reflection to reach MenuPopupHelper.setForceShowIcon. Any exception
                    // here (missing field, no access, wrong type) is swallowed, and the menu is
                    // still shown, only without icons.
                    Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
                    mPopup.setAccessible(true);
                    MenuPopupHelper mPopupHelper = (MenuPopupHelper) mPopup.get(popupMenu);
                    mPopupHelper.setForceShowIcon(true);
                } catch (Exception e) {
                }
                popupMenu.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGamesOriginal.size();
    }


    /**
     * Looks up each child view once per inflated row, so later binds reuse the references instead
     * of searching the layout again.
     */
    public class GameViewHolder extends RecyclerView.ViewHolder {
        private TextView gamePseudo;
        private TextView gameElo;
        private TextView gameOpponentPseudo;
        private TextView gameOpponentElo;
        private TextView gameDatetime;
        private TextView gameResult;
        private TextView gameRate;
        private ImageButton gameSettings;

        public GameViewHolder(View gameView) {
            super(gameView);
            gamePseudo = gameView.findViewById(R.id.pseudo);
            gameElo = gameView.findViewById(R.id.elo);
            gameOpponentPseudo = gameView.findViewById(R.id.opponent);
            gameOpponentElo = gameView.findViewById(R.id.opponent_elo);
            gameDatetime = gameView.findViewById(R.id.datetime);
            gameResult = gameView.findViewById(R.id.result);
            gameRate = gameView.findViewById(R.id.rate_of_play);
            gameSettings = gameView.findViewById(R.id.settings);
        }
    }


    public int getOriginalItemCount() {
        return mGamesOriginal.size();
    }

    /**
     * Swaps only the list reference; the RecyclerView reads the new list on its next layout pass
     * or data-change notification.
     */
    public void setList(ArrayList<ServerHistoryGame> newGamesList) {
        mGamesOriginal = newGamesList;
    }
}
