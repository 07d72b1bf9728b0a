/*
 * Drives a RecyclerView of server players in one of two modes fixed at construction. In the
 * "online" mode, rows show a status and an actions button that opens a per-player popup menu; in
 * the "available" mode, rows show a challenge button. The adapter keeps two lists:
 * mPlayersOriginal holds the full set and mPlayers the displayed one, which starts as the very
 * same list. setList swaps the full set and reruns the name filter, and publishResults then points
 * mPlayers at either the filtered copy or the full set and refreshes the view. Menu items and the
 * challenge button send server commands or list requests through the network and manager classes.
 */
package com.eltatec.directplay.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerPlayer;
import com.eltatec.lib.CustomTypefaceSpan;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.DirectChatManager;
import com.eltatec.managers.DirectServerListsManager;
import com.eltatec.managers.UserInfoManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PlayersRecyclerviewAdapter extends RecyclerView.Adapter<PlayersRecyclerviewAdapter.PlayerViewHolder> implements Filterable {

    /**
     * The displayed rows: either the same object as mPlayersOriginal when there is no search text,
     * or a filtered list built by getFilter. Binding, item count and the challenge handler read
     * only this list.
     */
    public ArrayList<ServerPlayer> mPlayers = new ArrayList<ServerPlayer>();
    /**
     * The full, unfiltered list from the constructor or setList; filtering always searches this
     * list.
     */
    public ArrayList<ServerPlayer> mPlayersOriginal = new ArrayList<ServerPlayer>();
    /**
     * Only "online" and "available" get mode-specific setup in onBindViewHolder; with any other
     * value, the optional views stay as inflated or as a recycled row left them.
     */
    String mListType = "";
    LayoutInflater mLayoutInflater = null;
    Context mContext = null;
    Toast mToast = null;
    /**
     * Lets the anonymous Filter assign this adapter's list fields.
     */
    PlayersRecyclerviewAdapter adapter = this;

    public PlayersRecyclerviewAdapter(Context context, ArrayList<ServerPlayer> playersList, String listType) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mPlayers = playersList;
        mPlayersOriginal = playersList;
        mListType = listType;
    }

    @Override
    public PlayerViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = mLayoutInflater.inflate(R.layout.single_player_row, parent, false);
        PlayerViewHolder vhp = new PlayerViewHolder(view);
        return vhp;
    }

    @Override
    public void onBindViewHolder(PlayerViewHolder viewholder, int position) {
        final ServerPlayer playerData = mPlayers.get(position);

        // A non-empty sTitle is appended directly after the name, with no separator.
        viewholder.PlayerPseudo.setText(playerData.sPseudo + (!playerData.sTitle.isEmpty() ? playerData.sTitle : ""));
        // A positive special rating gets a two-font display; zero or a negative value falls back
        // to the plain sGetEloAff text.
        if (playerData.iRatingSpe > 0) {
            String sElo = Utils.displayElo(playerData.sRatingSpeWithType, ' ', false);
            Context context = Globals.getAppContext();
            // Both fonts are loaded from the app assets through the global context, on every bind
            // of a rated row.
            Typeface typefaceRegular = Typeface.createFromAsset(context.getAssets(), "fa-solid-900.ttf");
            Typeface typefaceLight = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
            SpannableStringBuilder strSpanEloAff = new SpannableStringBuilder(sElo);
            CustomTypefaceSpan typefaceIcon = new CustomTypefaceSpan("", typefaceRegular);
            CustomTypefaceSpan typefaceText = new CustomTypefaceSpan("", typefaceLight);
            // first character is the icon, the rest is the rating text
            strSpanEloAff.setSpan(typefaceIcon, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // The icon span covers index 0 to 1 and the text span covers the rest; for a
            // five-character sElo, the text span runs from 1 to 5.
            strSpanEloAff.setSpan(typefaceText, 1, sElo.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            viewholder.PlayerElo.setText(strSpanEloAff);
        } else {
            viewholder.PlayerElo.setText(playerData.sGetEloAff());
        }
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewholder.PlayerPseudo.getLayoutParams();
        // In online mode the challenge button is hidden, and the row shows the player's status and
        // the actions menu instead.
        if (mListType.equals("online")) {
            viewholder.BtnChallenge.setVisibility(View.GONE);

            viewholder.BtnActionsList.setTag(playerData);
            viewholder.BtnActionsList.setVisibility(View.VISIBLE);
            viewholder.BtnActionsList.setOnClickListener(mBtnActionsListClickListener);

            viewholder.PlayerStatus.setText(playerData.sGetStatusAff());
            // The colour depends on whether the displayed status text exactly equals the localized
            // "available" string; any other text is painted in the busy colour.
            if (playerData.sGetStatusAff().equals(Globals.getResources().getString(R.string.PLAYER_STATUS_AVAILABLE)))
                viewholder.PlayerStatus.setTextColor(ContextCompat.getColor(mContext, R.color.player_available));
            else
                viewholder.PlayerStatus.setTextColor(ContextCompat.getColor(mContext, R.color.player_busy));

            viewholder.PlayerStatus.setVisibility(View.VISIBLE);
        } else if (mListType.equals("available")) {
            viewholder.PlayerStatus.setVisibility(View.GONE);
            viewholder.BtnActionsList.setVisibility(View.GONE);
            viewholder.ChallengeSent.setVisibility(View.GONE);

            // The holder, not the player, is tagged, so the click handler can ask for the row's
            // adapter position at click time and reach its ChallengeSent view.
            viewholder.BtnChallenge.setTag(viewholder);
            viewholder.BtnChallenge.setVisibility(View.VISIBLE);
            // Enabled only while membership is active; this is reapplied on every bind, so
            // recycled rows follow the current state.
            viewholder.BtnChallenge.setEnabled(UserInfoManager.isMembershipActive());
            viewholder.BtnChallenge.setOnClickListener(mBtnChallengeClickListener);
        }
    }


    @Override
    public int getItemCount() {
        return mPlayers.size();
    }

    public class PlayerViewHolder extends RecyclerView.ViewHolder {
        private TextView PlayerPseudo;
        private TextView PlayerElo;
        private TextView PlayerStatus;
        private Button BtnChallenge;
        private ImageButton BtnActionsList;
        private TextView ChallengeSent;

        public PlayerViewHolder(View playerView) {
            super(playerView);
            PlayerPseudo = playerView.findViewById(R.id.player_pseudo);
            PlayerElo = playerView.findViewById(R.id.player_elo);
            PlayerStatus = playerView.findViewById(R.id.player_status);
            BtnChallenge = playerView.findViewById(R.id.player_challenge);
            BtnActionsList = playerView.findViewById(R.id.player_settings);
            ChallengeSent = playerView.findViewById(R.id.challenge_sent);
        }
    }

    public int getOriginalItemCount() {
        return mPlayersOriginal.size();
    }

    /**
     * Filtering runs asynchronously, so mPlayers keeps showing the old rows until publishResults
     * runs with this constraint.
     */
    public void setList(ArrayList<ServerPlayer> newPlayersList, String constraint) {
        mPlayersOriginal = newPlayersList;
        getFilter().filter(constraint);
    }

    /**
     * One listener is shared by all online rows; it gets the player from the tag set in
     * onBindViewHolder.
     */
    private View.OnClickListener mBtnActionsListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final ServerPlayer playerData = (ServerPlayer) view.getTag();

            //Creating the instance of PopupMenu
            PopupMenu popupMenu = new PopupMenu(mContext, view);
            Menu toolMenu = popupMenu.getMenu();

            //Inflating the Popup using xml file
            MenuInflater mi = popupMenu.getMenuInflater();
            mi.inflate(R.menu.context_menu_players, toolMenu);

            // These flags are computed once per click and decide what the menu shows; paid
            // membership only enables or disables items and never hides them.
            boolean paidMember = UserInfoManager.isMembershipActive();
            boolean isGuest = UserInfoManager.testPlayerGuest(playerData.sPseudo);
            boolean isFriend = DirectServerListsManager.isInFriendsList(playerData.sPseudo);
            boolean isBlacklist = DirectServerListsManager.isInBlacklist(playerData.sPseudo);
            boolean isMe = UserInfoManager.isMyPseudo(playerData.sPseudo);

            MenuItem menuPseudo = toolMenu.findItem(R.id.pseudo);
            MenuItem menuChallenge = toolMenu.findItem(R.id.menu_player_challenge);
            MenuItem menuWatch = toolMenu.findItem(R.id.menu_player_watch);
            MenuItem menuTalk = toolMenu.findItem(R.id.menu_player_talk);
            MenuItem menuAddFriend = toolMenu.findItem(R.id.menu_player_addtofriendlist);
            MenuItem menuAddBlacklist = toolMenu.findItem(R.id.menu_player_addtoblacklist);
            MenuItem menuDelFriend = toolMenu.findItem(R.id.menu_player_removefromfriendlist);
            MenuItem menuDelBlacklist = toolMenu.findItem(R.id.menu_player_removefromblacklist);
            MenuItem menuRemove = toolMenu.findItem(R.id.menu_player_remove);

            menuPseudo.setTitle(playerData.sPseudo);

            // Watch appears only when cStatus is '^', and Challenge only for another player whose
            // cStatus is a space. Talk, friend and blacklist items need the player to be neither
            // the user nor a guest, and Talk also needs chat to be enabled. Each add item and its
            // matching remove item are mutually exclusive through isFriend and isBlacklist.
            menuWatch.setVisible(playerData.cStatus == '^');
            menuChallenge.setVisible(!isMe && playerData.cStatus == ' ');
            menuChallenge.setEnabled(paidMember);
            menuTalk.setVisible(!isMe && !isGuest && DirectChatManager.isChatEnabled());
            menuTalk.setEnabled(paidMember);
            menuAddFriend.setVisible(!isMe && !isGuest && !isFriend);
            menuAddFriend.setEnabled(paidMember);
            menuAddBlacklist.setVisible(!isMe && !isGuest && !isBlacklist);
            menuAddBlacklist.setEnabled(paidMember);
            menuDelFriend.setVisible(!isMe && !isGuest && isFriend);
            menuDelFriend.setEnabled(paidMember);
            menuDelBlacklist.setVisible(!isMe && !isGuest && isBlacklist);
            menuDelBlacklist.setEnabled(paidMember);
            // The remove item is always hidden in this menu.
            menuRemove.setVisible(false);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_player_watch:
                            // Watching sends "observe1" followed by the player name, e.g.
                            // "observe1 bob".
                            NetworkFactory.sendCommand("observe1 " + playerData.sPseudo);
                            return true;
                        case R.id.menu_player_challenge:
                            NetworkFactory.sendChallenge(playerData.sPseudo);
                            return true;
                        case R.id.menu_player_talk:
                            DirectChatManager.talkToPlayer(playerData.sPseudo);
                            return true;
                        case R.id.menu_player_addtofriendlist:
                            DirectServerListsManager.requestFriendAdd(playerData.sPseudo);
                            return true;
                        case R.id.menu_player_addtoblacklist:
                            DirectServerListsManager.requestBlacklistAdd(playerData.sPseudo);
                            return true;
                        case R.id.menu_player_removefromfriendlist:
                            DirectServerListsManager.requestFriendRemove(playerData.sPseudo);
                            return true;
                        case R.id.menu_player_removefromblacklist:
                            DirectServerListsManager.requestBlacklistRemove(playerData.sPseudo);
                            return true;
                    }
                    return false;
                }
            });

            //forcing the icons to show, then displaying the popup
            try {
                // Forces icons through the private mPopup field as in the history list; any
                // failure is ignored, and the menu shows without icons.
                Field mPopup = popupMenu.getClass().getDeclaredField("mPopup");
                mPopup.setAccessible(true);
                MenuPopupHelper mPopupHelper = (MenuPopupHelper) mPopup.get(popupMenu);
                mPopupHelper.setForceShowIcon(true);
            } catch (Exception e) {
            }
            popupMenu.show();
        }
    };

    private View.OnClickListener mBtnChallengeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlayerViewHolder viewholder = (PlayerViewHolder) view.getTag();
            // A position of RecyclerView.NO_POSITION (-1) means the row is no longer bound to an
            // item, for example during a removal or a refresh, so the click is dropped.
            int index = viewholder.getAdapterPosition();
            if (index < 0) return;
            // The position indexes mPlayers, the displayed list, so it matches the clicked row
            // even while a filter is active.
            final ServerPlayer currentPlayer = mPlayers.get(index);
            if (currentPlayer != null) {
                if (viewholder != null)
                    viewholder.ChallengeSent.setVisibility(View.VISIBLE);

                NetworkFactory.sendChallenge(currentPlayer.sPseudo);
            }
        }
    };

    private void showOneToast(Toast toast) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = toast;
        mToast.show();
    }

    /**
     * Every call builds a new Filter.
     */
    public Filter getFilter() {
        // Every call returns a new Filter; setList goes through this method too.
        return new Filter() {
            // Runs off the UI thread. It keeps each player whose sPseudo contains the constraint,
            // ignoring case, so "ab" keeps "Abel" and "crab". A null or empty constraint, or an
            // empty full list, gives an empty result list.
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                ArrayList<ServerPlayer> FilteredArrList = new ArrayList<ServerPlayer>();
                // Each run fills a new list and hands it out as the result, so the displayed list
                // is never modified in place.

                if (charSequence != null &&
                        charSequence.length() > 0 &
                                mPlayersOriginal != null &
                                mPlayersOriginal.size() > 0) {
                    String search = charSequence.toString().toLowerCase();
                    for (ServerPlayer player : mPlayersOriginal) {
                        if (player.sPseudo.toLowerCase().contains(search)) {
                            FilteredArrList.add(player);
                        }
                    }
                }

                results.count = FilteredArrList.size();
                results.values = FilteredArrList;
                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null or empty constraint displays the full list itself rather than the empty
                // filter result.
                if (constraint != null && constraint.length() > 0) {
                    adapter.mPlayers = (ArrayList<ServerPlayer>) results.values;
                } else {
                    adapter.mPlayers = adapter.mPlayersOriginal;
                }
                // Uses a full refresh because the whole displayed list object may have been
                // replaced.
                notifyDataSetChanged();
            }
        };
    }
}
