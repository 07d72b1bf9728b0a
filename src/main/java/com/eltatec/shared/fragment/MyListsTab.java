/*
 * Shows one server-side member list, either friends or blacklist, chosen by the "listType"
 * argument, in a RecyclerView with a one-line introduction. onCreate registers a local broadcast
 * receiver for "APPMSG_LISTS" messages, and onDestroy unregisters it. onCreateView reads the list
 * type, sorts the manager's list through getList and hands it to the adapter. When a matching
 * update message arrives, the receiver refetches the list through getList and swaps it into the
 * adapter.
 */
package com.eltatec.shared.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.base.decoration.SimpleDividerItemDecoration;
import com.eltatec.data.ServerListMember;
import com.eltatec.lib.AppMessage;
import com.eltatec.managers.DirectServerListsManager;
import com.eltatec.shared.adapter.MyListsRecyclerviewAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class MyListsTab extends Fragment {
    private TextView mIntroduction;
    private RecyclerView mRecyclerView = null;
    private MyListsRecyclerviewAdapter mRecyclerviewAdapter = null;
    private LocalAppMessageReceiver mAppMessagesListsReceiver = null;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Stays empty until onCreateView runs, so an update message that arrives before the view is
     * built matches neither type check and is ignored.
     */
    private String mListType = "";

    /**
     * The type is passed through the arguments Bundle rather than a field, so onCreateView can
     * read it again whenever the view is rebuilt.
     */
    public static MyListsTab newInstance(String listType) {

        Bundle args = new Bundle();
        MyListsTab fragment = new MyListsTab();
        args.putString("listType", listType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is only available once the fragment is attached
        localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter appMessageFilterList = new IntentFilter("APPMSG_LISTS");
        mAppMessagesListsReceiver = new LocalAppMessageReceiver();
        // The receiver is registered here rather than with the view, so it stays live from
        // onCreate until onDestroy, even while no view exists.
        localBroadcastManager.registerReceiver(mAppMessagesListsReceiver, appMessageFilterList);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAppMessagesListsReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAppMessagesListsReceiver);
            // Clearing the reference makes a second onDestroy skip the unregister call.
            mAppMessagesListsReceiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_mylists_tab_fragment, container, false);
        // A missing "listType" key falls back to "friends".
        mListType = getArguments().getString("listType", "friends");
        mIntroduction = view.findViewById(R.id.introduction);
        mRecyclerView = view.findViewById(R.id.mylist_recyclerview);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerviewAdapter = new MyListsRecyclerviewAdapter(getActivity(), getList(), mListType);
        mRecyclerView.setAdapter(mRecyclerviewAdapter);
        // Any type other than "friends", not only "blacklist", gets the blacklist introduction
        // text.
        mIntroduction.setText(mListType.equals("friends") ? R.string.mylists_friendtext : R.string.mylists_blacklisttext);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Types other than "friends" and "blacklist" match no case, so no update is requested.
     */
    public void requestListUpdate() {
        switch (mListType) {
            case "friends":
                DirectServerListsManager.requestUpdateFriends();
                break;
            case "blacklist":
                DirectServerListsManager.requestUpdateBlacklist();
                break;
        }
    }

    /**
     * Sorts whatever list the manager returns in place: friends by online status and then member,
     * blacklist by member only. Any other type leaves the list null and returns null.
     */
    public ArrayList<ServerListMember> getList() {
        ArrayList<ServerListMember> list = null;
        switch (mListType) {
            case "friends":
                list = DirectServerListsManager.getFriendsList();
                Collections.sort(list, ServerListMember.comparatorByOnlineStatusAndMember);
                break;
            case "blacklist":
                list = DirectServerListsManager.getBlacklist();
                Collections.sort(list, ServerListMember.comparatorByMember);
                break;
        }
        return list;
    }

    public class LocalAppMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handle the message based on its type
            AppMessage appMessage = intent.getParcelableExtra("msg");
            // Each tab refreshes only for its own update, so a blacklist tab receiving
            // FRIENDSLIST_UPDATED returns at once. notifyDataSetChanged redraws every row because
            // the whole list is replaced.
            switch (appMessage.id) {
                case "FRIENDSLIST_UPDATED":
                    if (!mListType.equals("friends")) return;
                    mRecyclerviewAdapter.setList(getList());
                    mRecyclerviewAdapter.notifyDataSetChanged();
                    break;
                case "BLACKLIST_UPDATED":
                    if (!mListType.equals("blacklist")) return;
                    mRecyclerviewAdapter.setList(getList());
                    mRecyclerviewAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }
}
