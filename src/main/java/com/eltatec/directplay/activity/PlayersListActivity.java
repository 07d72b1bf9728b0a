package com.eltatec.directplay.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.base.decoration.SimpleDividerItemDecoration;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerPlayer;
import com.eltatec.directplay.adapter.PlayersRecyclerviewAdapter;
import com.eltatec.directplay.fragment.PlayTabPlayersAvailable;
import com.eltatec.lib.AppMessage;
import com.eltatec.managers.DirectPlayersListManager;
import com.eltatec.managers.UserInfoManager;

import java.util.ArrayList;

/**
 * Players list screen opened from the drawer: every player online, with a status and an actions
 * menu per row (PlayersRecyclerviewAdapter "online" mode). The list follows the players list
 * manager, is sorted by pseudo or Elo from the sort menu and filtered by the search field.
 */
public class PlayersListActivity extends ExtendedActivity {
	private TextView mResult = null;
	private PlayersRecyclerviewAdapter mPlayersRecyclerviewAdapter = null;
	private RecyclerView mRecyclerView = null;

	private String mSearchText = "";
	private String mSortType = "";

	private SearchView mSearchView = null;

	LocalBroadcastManager localBroadcastManager = null;
	private LocalAppMessagePlayersListReceiver mAppMessagePlayersListReceiver = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mSearchText = savedInstanceState.getString("searchText", "");
		}

		// Same sort setting as the available players tab, which offers the same sort menu
		mSortType = Globals.m_preferences.getString("players_available_sort",
				UserInfoManager.isMembershipActive() ? "elo_desc" : "pseudo_asc");

		// Init RecyclerView adapter; a restored search is applied at once
		mPlayersRecyclerviewAdapter = new PlayersRecyclerviewAdapter(this, getPlayersList(), "online");
		if (!mSearchText.isEmpty()) {
			updateSearchFilter(mSearchText);
		}

		View contentView = getLayoutInflater().inflate(R.layout.directplay_players, null, false);
		frameLayout.addView(contentView);

		mTabs.setVisibility(View.GONE);
		setTitle(R.string.direct_play_tab_players);

		// The online list is shown to every player: the row menu itself disables the actions
		// reserved to members, so the 'not available' panel is never shown here.
		findViewById(R.id.container_notavailable).setVisibility(View.GONE);
		findViewById(R.id.players_list_container).setVisibility(View.VISIBLE);

		mResult = findViewById(R.id.players_result);
		mRecyclerView = findViewById(R.id.players_recyclerview);

		mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.setAdapter(mPlayersRecyclerviewAdapter);

		updateResultText();

		// listen to AppMessage messages for the players list
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter("APPMSG_PLAYERSLIST");
		mAppMessagePlayersListReceiver = new LocalAppMessagePlayersListReceiver();
		localBroadcastManager.registerReceiver(mAppMessagePlayersListReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistered before the adapter is cleared, since onReceive dereferences the adapter.
		if (mAppMessagePlayersListReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAppMessagePlayersListReceiver);
			mAppMessagePlayersListReceiver = null;
		}
		localBroadcastManager = null;
		mRecyclerView = null;
		mPlayersRecyclerviewAdapter = null;
		mResult = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("searchText", mSearchText);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Like the players tab, members get a faster refresh while the list is shown
		if (UserInfoManager.isMembershipActive()) {
			DirectPlayersListManager.setUpdateDelayMs(7000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		DirectPlayersListManager.restoreDefaultUpdateDelayMs();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sort_players, menu);

		// SearchManager configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		MenuItem searchItem = menu.findItem(R.id.action_search);

		// Setup SearchView
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setFocusable(false);
		mSearchView.setFocusableInTouchMode(false);

		// Restore last search string; the list is already filtered with it
		if (mSearchText != null && !mSearchText.isEmpty()) {
			mSearchView.setQuery(mSearchText, true);
			searchItem.expandActionView();
			mSearchView.setIconified(false);
			mSearchView.clearFocus();
		}

		// Attached after setQuery, so restoring the query does not overwrite mSearchText
		mSearchView.setOnQueryTextListener(mSearchViewClickListener);

		return true;
	}

	private SearchView.OnQueryTextListener mSearchViewClickListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String s) {
			// Filtering already happens on every text change
			return false;
		}

		@Override
		public boolean onQueryTextChange(String s) {
			mSearchText = s;
			updateSearchFilter(mSearchText);
			return true;
		}
	};

	/**
	 * Filters the adapter with the current search text
	 * @param text typed text
	 */
	public void updateSearchFilter(String text) {
		mPlayersRecyclerviewAdapter.getFilter().filter(mSearchText);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The adapter's unfiltered list, sorted in place; setList filters it again.
		ArrayList<ServerPlayer> list = mPlayersRecyclerviewAdapter.mPlayersOriginal;

		switch (item.getItemId()) {
		case android.R.id.home:
			// Home button closes the players list
			finish();
			return true;
		case R.id.player_pseudo:
		case R.id.player_elo:
			// The same sort menu and sort rules as the available players tab
			mSortType = item.getItemId() == R.id.player_pseudo
					? PlayTabPlayersAvailable.getUpdatedSortType(mSortType, "pseudo", "asc")
					: PlayTabPlayersAvailable.getUpdatedSortType(mSortType, "elo", "desc");
			Globals.setPreferenceVariable("players_available_sort", mSortType);
			PlayTabPlayersAvailable.sortList(list, mSortType);
			mPlayersRecyclerviewAdapter.setList(list, mSearchText);
			mPlayersRecyclerviewAdapter.notifyDataSetChanged();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Players online, sorted according to the current sort string
	 * @return a new list
	 */
	public ArrayList<ServerPlayer> getPlayersList() {
		ArrayList<ServerPlayer> list = DirectPlayersListManager.getPlayersList();
		PlayTabPlayersAvailable.sortList(list, mSortType);
		return list;
	}

	/**
	 * Shows the number of players listed and online
	 */
	private void updateResultText() {
		if (mResult != null) {
			mResult.setText(getString(R.string.challenge_players,
					mPlayersRecyclerviewAdapter.getOriginalItemCount(),
					DirectPlayersListManager.getPlayersCount()));
		}
	}

	/////////////////////////////////////////////////////////////
	// Android Broadcast receivers
	/////////////////////////////////////////////////////////////

	public class LocalAppMessagePlayersListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every message id other than PLAYERSLIST_UPDATED is ignored.
			AppMessage msg = intent.getParcelableExtra("msg");
			switch (msg.id) {
			case "PLAYERSLIST_UPDATED":
				// Rebuilds from the manager, sorted, with the search text applied again
				mPlayersRecyclerviewAdapter.setList(getPlayersList(), mSearchText);
				mPlayersRecyclerviewAdapter.notifyDataSetChanged();
				updateResultText();
				break;
			}
		}
	}
}
