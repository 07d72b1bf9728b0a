/*
 * Shows server challenges in a RecyclerView and flags each one that fits the user's saved game
 * types, time controls and, for members, Elo range. getList fetches the list from
 * DirectChallengesManager and sets bMatchingMyCriteria on every entry. It runs when the adapter is
 * built in onCreate, on each onCreateView, and when a local "APPMSG_CHALLENGES" broadcast carries
 * a CHALLENGES_UPDATED message. The receiver is registered in onCreate and unregistered in
 * onDestroy. Resume, pause and menu visibility switch DirectChallengesManager's interactive mode
 * on and off.
 */
package com.eltatec.directplay.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.data.OpponentEloSettings;
import com.eltatec.data.ServerChallenge;
import com.eltatec.data.TimeControl;
import com.eltatec.directplay.adapter.ChallengesRecyclerviewAdapter;
import com.eltatec.lib.AppMessage;
import com.eltatec.managers.DirectChallengesManager;
import com.eltatec.managers.UserInfoManager;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayTabChallenges extends Fragment {

	private RecyclerView mRecyclerView;
	private ChallengesRecyclerviewAdapter mChallengesRecyclerviewAdapter;
	/**
	 * Static, so it is shared by every instance; displayGestureMessage only ever sets it to true.
	 */
	private static boolean mHasDisplayedClickIconMsg = false;
    private PlayTabChallenges.LocalAppMessageChallengesReceiver mAppMessageChallengesReceiver = null;
	
	LocalBroadcastManager localBroadcastManager;
	{
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	}

	public static PlayTabChallenges newInstance() {
	    Bundle args = new Bundle();
        PlayTabChallenges fragment = new PlayTabChallenges();
        // The instance is retained, so adapter and receiver outlive view recreation. Only the view
        // is rebuilt in onCreateView.
        fragment.setRetainInstance(true);
	    fragment.setArguments(args);
	    return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 mChallengesRecyclerviewAdapter = new ChallengesRecyclerviewAdapter(getActivity(), getList());

		IntentFilter intentFilter = new IntentFilter("APPMSG_CHALLENGES");
		mAppMessageChallengesReceiver = new LocalAppMessageChallengesReceiver();
		// Registration here is paired with the unregister in onDestroy, which also nulls the field
		// to avoid a second unregister.
		localBroadcastManager.registerReceiver(mAppMessageChallengesReceiver, intentFilter);
	}

	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.directplay_play_challenges, container, false);
		mRecyclerView = (RecyclerView) root.findViewById(R.id.challenges_recyclerview);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		mRecyclerView.setAdapter(mChallengesRecyclerviewAdapter);
		// The list is re-fetched each time the view is created, so a recreated view shows current
		// flags.
		mChallengesRecyclerviewAdapter.setList(getList());

		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	public void displayGestureMessage () {
		if (!mHasDisplayedClickIconMsg) {
			mHasDisplayedClickIconMsg = true;
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Interactive mode follows the tab's visibility, and onResume and onPause below set it as
		// well.
		DirectChallengesManager.setInteractiveMode(menuVisible);
	}

	@Override
	public void onResume() {
		super.onResume();
		DirectChallengesManager.setInteractiveMode(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		DirectChallengesManager.setInteractiveMode(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mAppMessageChallengesReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAppMessageChallengesReceiver);
			mAppMessageChallengesReceiver = null;
		}
	}

	/**
	 * Receiver refreshing the challenges list when an update message is broadcast
	 */
	public class LocalAppMessageChallengesReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppMessage msg = intent.getParcelableExtra("msg");
			// Any other message id on this action is ignored.
			switch(msg.id) {
				case "CHALLENGES_UPDATED":
					mChallengesRecyclerviewAdapter.setList(getList());
					mChallengesRecyclerviewAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	public ArrayList<ServerChallenge> getList() {
		ArrayList<ServerChallenge> list = DirectChallengesManager.getList();

		OpponentEloSettings eloOpponentSettings = Globals.getEloOpponentSettings();

		// Game type codes map to play modes: 's' to "std", 'f' to "chess960", and 'p' to "pzb".
		// The same codes key the enabled flags below, which default to false.
		HashMap<Character, ArrayList<TimeControl>> ratesByGameType = new HashMap<Character, ArrayList<TimeControl>>() {{
			put('s', Globals.getRatesOfPlaySelected("std"));
			put('f', Globals.getRatesOfPlaySelected("chess960"));
			put('p', Globals.getRatesOfPlaySelected("pzb"));
		}};
		HashMap<Character, Boolean> isSelectedByGameType = new HashMap<Character, Boolean>() {{
			put('s', Globals.m_preferences.getBoolean("challenges_gametype_std", false));
			put('f', Globals.m_preferences.getBoolean("challenges_gametype_chess960", false));
			put('p', Globals.m_preferences.getBoolean("challenges_gametype_pzb", false));
		}};
		Boolean bMembershipActive = UserInfoManager.isMembershipActive();
		Boolean bIsGameTypeSelected;

		for( ServerChallenge challenge : list ) {
			bIsGameTypeSelected = isSelectedByGameType.get(challenge.cGameType);
			// A challenge whose game type has no entry uses the standard flag.
			if (bIsGameTypeSelected == null) bIsGameTypeSelected = isSelectedByGameType.get('s');
			// A challenge matches only if its game type is enabled and one of its time controls
			// matches that mode's selected rates. With an active membership, both Elo values must
			// also fall in the opponent interval, while without one Elo is ignored. For example, a
			// non-member sees a 'p' challenge as matching when the pzb flag is on and a rate
			// matches.
			challenge.bMatchingMyCriteria = bIsGameTypeSelected
					&& challenge.matchAnyTimeControl(ratesByGameType)
					&& (!bMembershipActive || bMembershipActive && eloOpponentSettings.isInInterval(challenge.iChallengedEloSpe, challenge.iChallengerEloSpe));
		}

		// The flags are set directly on the entries returned by DirectChallengesManager.getList().
		return list;
	}
}
