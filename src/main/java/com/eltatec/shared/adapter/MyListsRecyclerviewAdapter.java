/*
 * Binds a list of ServerListMember entries to RecyclerView rows for one list kind, "friends" or
 * "blacklist", given at construction. The list type picks the row layout and the fields filled:
 * online and offline markers for friends, the formatted date added for the blacklist. It also
 * decides which actions the row popup offers. Each row's action button carries its member as a
 * view tag, and one shared click listener reads it back. That listener builds a PopupMenu from
 * R.menu.context_menu_players and passes the chosen action to NetworkFactory, DirectChatManager or
 * DirectServerListsManager.
 */
package com.eltatec.shared.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.eltatec.data.ServerListMember;
import com.eltatec.data.ServerPlayer;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.DirectChatManager;
import com.eltatec.managers.DirectPlayersListManager;
import com.eltatec.managers.DirectServerListsManager;
import com.eltatec.managers.UserInfoManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MyListsRecyclerviewAdapter extends RecyclerView.Adapter<MyListsRecyclerviewAdapter.ListViewHolder> {
    /**
     * The list is held by reference, not copied. setList only swaps the reference, so the caller
     * must notify the adapter for the rows to refresh.
     */
    ArrayList<ServerListMember> m_members;
    LayoutInflater m_layoutInflater;
    Context m_context;
    /**
     * Only "friends" and "blacklist" are handled by onCreateViewHolder, onBindViewHolder and the
     * popup.
     */
    String m_listType = "";

    public class ListViewHolder extends RecyclerView.ViewHolder {
        private TextView PlayerPseudo;
        private TextView PlayerOnline;
        private TextView PlayerOffline;
        private TextView PlayerAddDate;
        private ImageButton BtnActionsList;

        public ListViewHolder(View itemView) {
            super(itemView);
            PlayerPseudo = (TextView) itemView.findViewById(R.id.mylist_pseudo);
            PlayerOnline = (TextView) itemView.findViewById(R.id.mylist_online);
            PlayerOffline = (TextView) itemView.findViewById(R.id.mylist_offline);
            PlayerAddDate = (TextView) itemView.findViewById(R.id.mylist_add_date);
            BtnActionsList = (ImageButton) itemView.findViewById(R.id.mylist_settings);
        }
    }

    public MyListsRecyclerviewAdapter(Context context, ArrayList<ServerListMember> members, String listType) {
        m_context = context;
        m_layoutInflater = LayoutInflater.from(m_context);
        m_members = members;
        m_listType = listType;
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two known list types set a layout here.
        int resourceLayout = -1;
        switch (m_listType)
        {
            case "friends":
                resourceLayout = R.layout.single_mylists_row_friends;
                break;
            case "blacklist":
                resourceLayout = R.layout.single_mylists_row_blacklist;
                break;
        }

        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = m_layoutInflater.inflate(resourceLayout, parent, false);
        return new ListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        ServerListMember member = m_members.get(position);
        holder.PlayerPseudo.setText(member.member);

        // The tag is set again on every bind because holders are recycled; this way the shared
        // listener always sees the member of the row it is in.
        holder.BtnActionsList.setTag(member);

        switch (m_listType) {
            case "friends":
                // Exactly one of the online and offline markers is visible, chosen by isOnline.
                holder.PlayerOnline.setVisibility(member.isOnline ? View.VISIBLE : View.GONE);
                holder.PlayerOffline.setVisibility(member.isOnline ? View.GONE : View.VISIBLE);
                break;
            case "blacklist":
                holder.PlayerAddDate.setText(Utils.getLocaleDateAffFromDate14(member.dateAdded, 2));
                break;
        }

        // Every row shares this one listener instance, which tells rows apart only by the button's
        // tag.
        holder.BtnActionsList.setOnClickListener(mBtnActionsListClickListener);
    }

    @Override
    public int getItemCount() {
        return m_members.size();
    }


    public void setList(ArrayList<ServerListMember> members)
    {
        m_members = members;
    }

    private View.OnClickListener mBtnActionsListClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //caster le v
            final ServerListMember thisMember = (ServerListMember) v.getTag();

            PopupMenu popup = new PopupMenu(m_context, v);
            Menu menu = popup.getMenu();
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.context_menu_players, menu);

            // The item count is taken right after inflating and used by the loop below.
            int size = menu.size();
            boolean isMember = UserInfoManager.isMembershipActive();
            boolean isPlayerGuest = UserInfoManager.testPlayerGuest(thisMember.member);
            // onlinePlayer is null when the member is not found online, which hides both watch and
            // challenge below.
            ServerPlayer onlinePlayer = DirectPlayersListManager.findPlayerOnline(thisMember.member);

            MenuItem mi_pseudo = menu.findItem(R.id.pseudo);

            MenuItem mi_challenge = menu.findItem(R.id.menu_player_challenge);
            MenuItem mi_watch = menu.findItem(R.id.menu_player_watch);
            MenuItem mi_talk = menu.findItem(R.id.menu_player_talk);
            MenuItem mi_addtofriendlist = menu.findItem(R.id.menu_player_addtofriendlist);
            MenuItem mi_addtoBlacklist = menu.findItem(R.id.menu_player_addtoblacklist);
            MenuItem mi_removefromfriendlist = menu.findItem(R.id.menu_player_removefromfriendlist);
            MenuItem mi_removefromblacklist = menu.findItem(R.id.menu_player_removefromblacklist);

            MenuItem mi_removeitem = menu.findItem(R.id.menu_player_remove);

            mi_pseudo.setTitle(thisMember.member);

            // Watch is shown only when cStatus is '^' and challenge only when it is ' ', so at
            // most one of them is visible for a member. Both also need the member to be online.
            mi_watch.setVisible(thisMember.isOnline && (onlinePlayer!=null) && (onlinePlayer.cStatus=='^'));
            mi_challenge.setVisible(thisMember.isOnline && (onlinePlayer!=null) && (onlinePlayer.cStatus==' '));
            // For non-members, challenge and talk can still be visible but are disabled.
            mi_challenge.setEnabled(isMember);
            mi_talk.setVisible(thisMember.isOnline && !isPlayerGuest && DirectChatManager.isChatEnabled());
            mi_talk.setEnabled(isMember);

            // The generic add and remove list items are always hidden; removal goes through
            // menu_player_remove, which is dispatched by list type below.
            mi_addtofriendlist.setVisible(false);
            mi_addtoBlacklist.setVisible(false);
            mi_removefromfriendlist.setVisible(false);
            mi_removefromblacklist.setVisible(false);

            // Power dependant menu items
            mi_removeitem.setVisible(true);

            //we set an action view in order to keep the original view for future manipulation
            for (int i = 0; i < size; i++) {
                // The first item keeps no action view; every later item gets the clicked button as
                // its action view.
                if (i == 0) {
                    continue;
                }

                MenuItem mi = menu.getItem(i);
                if (mi != null) {
                    mi.setActionView(v);
                }
            }

            // specific actions
            switch (m_listType) {
                // This runs after the visibility settings above, so for the blacklist it overrides
                // them and hides challenge, watch and talk whatever the online status.
                case "blacklist":
                    mi_challenge.setEnabled(false);
                    mi_challenge.setVisible(false);
                    mi_watch.setEnabled(false);
                    mi_watch.setVisible(false);
                    mi_talk.setEnabled(false);
                    mi_talk.setVisible(false);
                    break;
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.menu_player_challenge:
                            NetworkFactory.sendChallenge(thisMember.member);
                            break;
                        case R.id.menu_player_watch:
                            NetworkFactory.sendCommand("observe1 " + thisMember.member);
                            break;

                        case R.id.menu_player_remove:
                            // The same remove item calls the friends or blacklist removal request
                            // depending on m_listType.
                            switch (m_listType) {
                                case "friends":
                                    DirectServerListsManager.requestFriendRemove(thisMember.member);
                                    break;
                                case "blacklist":
                                    DirectServerListsManager.requestBlacklistRemove(thisMember.member);
                                    break;
                            }
                            break;
                        case R.id.menu_player_talk:
                            DirectChatManager.talkToPlayer(thisMember.member);
                            break;
                        default:
                            // Unhandled items return false so the click is left to default
                            // handling.
                            return false;
                    }

                    return true;
                }
            });
            // force the popup to display the menu icons
            try {
                // The private "mPopup" field is read by reflection to turn on forced icons. Any
                // exception is swallowed, and the popup is then shown without forced icons.
                Field mFieldPopup = popup.getClass().getDeclaredField("mPopup");
                mFieldPopup.setAccessible(true);
                MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popup);
                mPopup.setForceShowIcon(true);
            } catch (Exception e) {}
            popup.show();
        }
    };
}
