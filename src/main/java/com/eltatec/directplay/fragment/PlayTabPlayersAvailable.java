/*
 * Shows the direct-play players who are available, with search filtering and sorting by pseudo or
 * elo, and puts a create-account or renew prompt in the list's place when no membership is active.
 * onCreate reads the saved sort string, registers a local receiver and builds the adapter from the
 * sorted manager list. onCreateView binds that adapter to the RecyclerView, and onResume chooses
 * which container to show. Each PLAYERSLIST_UPDATED broadcast fetches the list again, sorts it and
 * filters it with the current search text. The sort string has the form type_order, such as
 * "elo_desc", and getUpdatedSortType, sortList and the "players_available_sort" preference all
 * share it.
 */
package com.eltatec.directplay.fragment;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.base.decoration.SimpleDividerItemDecoration;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerPlayer;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.directplay.adapter.PlayersRecyclerviewAdapter;
import com.eltatec.lib.AppMessage;
import com.eltatec.managers.DirectPlayersListManager;
import com.eltatec.managers.UserInfoManager;
import com.eltatec.shared.activity.CreateAccountActivity;
import com.eltatec.shared.activity.PurchaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PlayTabPlayersAvailable extends Fragment {
	private TextView mResult = null;
	private PlayersRecyclerviewAdapter mPlayersRecyclerviewAdapter;
	private RecyclerView mRecyclerView;

	/**
	 * Last query typed in the SearchView; it is applied again when the menu is rebuilt and on each
	 * list refresh, and empty means no filter.
	 */
	private String mSearchText = "";
	/**
	 * Sort string of the form type_order, kept in step with the "players_available_sort"
	 * preference.
	 */
	private String mSortType = "";

	private SearchView mSearchView = null;

	LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	private LocalAppMessagePlayersListReceiver mAppMessagePlayersListReceiver = null;
	
	private boolean bIsViewCreated = false;
	/**
	 * Stays true until onResume finds an active membership; setMenuVisibility and onPause change
	 * the update delay only when it is false.
	 */
	boolean mFreeAccess = true;

	
	// Factory method
	public static PlayTabPlayersAvailable newInstance() {
		Bundle bundle = new Bundle();
		PlayTabPlayersAvailable fragment = new PlayTabPlayersAvailable();
		// A retained instance keeps the search text and sort choice across configuration changes.
		fragment.setRetainInstance(true);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so that onCreateOptionsMenu runs and the sort and search items appear.
		setHasOptionsMenu(true);

		// Init mSortType
		mSortType = Globals.m_preferences.getString("players_available_sort",
				UserInfoManager.isMembershipActive() ? "elo_desc" : "pseudo_asc");

		// Filters for received broadcast messages
		IntentFilter filter_msgplayerslist = new IntentFilter("APPMSG_PLAYERSLIST");

		// Register local receivers
		mAppMessagePlayersListReceiver = new LocalAppMessagePlayersListReceiver();
		// Registered in onCreate and unregistered in onDestroy, so updates keep reaching the
		// adapter while the view is torn down and rebuilt.
		localBroadcastManager.registerReceiver(mAppMessagePlayersListReceiver, filter_msgplayerslist);

		// Init RecyclerView adapter
		mPlayersRecyclerviewAdapter = new PlayersRecyclerviewAdapter(getActivity(), getAvailablePlayersList(), "available");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.directplay_players, container, false);

		// Views to show or hide depending on access type
		ViewGroup containerNotAvailable = (ViewGroup) view.findViewById(R.id.container_notavailable);
		ViewGroup containerPlayersList = (ViewGroup) view.findViewById(R.id.players_list_container);
		// Both containers start hidden; onResume shows one of them once the membership state is
		// known.
		containerNotAvailable.setVisibility(View.GONE);
		containerPlayersList.setVisibility(View.GONE);

		// Configure texts and buttons for the 'not available' layout
		TextView functionNotAvailableTitle = (TextView) view.findViewById(R.id.notavailable_title);
		functionNotAvailableTitle.setText(R.string.FUNCTION_AVAILABLE_WITH_PREMIUM_ACCESS);

		TextView functionNotAvailableText = (TextView) view.findViewById(R.id.notavailable_text);

		Button btnCreateAccount = (Button) view.findViewById(R.id.create_account_btn);

		// Guests are sent to account creation, other non-members to the purchase screen.
		if (UserInfoManager.isPlayerGuest()) {
			functionNotAvailableText.setText(R.string.INVITATION_CREATE);

			btnCreateAccount.setText(R.string.ACCOUNT_CREATE_FREE);
			btnCreateAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Globals.startActivity(CreateAccountActivity.class);
				}
			});
		}
		else {
			functionNotAvailableText.setText(R.string.INVITATION_SUBSCRIBE);

			btnCreateAccount.setText(R.string.RENEW_TITLE);
			btnCreateAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Globals.startActivity(PurchaseActivity.class);
				}
			});
		}

		// Other references
		mResult = (TextView) view.findViewById(R.id.players_result);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.players_recyclerview);

		// References for recyclerview
		mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter was built in onCreate, so the same instance and its list are reattached each
		// time the view is recreated.
		mRecyclerView.setAdapter(mPlayersRecyclerviewAdapter);

		// Set info
		if (mResult != null) {
			// The first count is the size of the adapter's unfiltered list, the second the
			// manager's total player count.
			mResult.setText(getString(R.string.challenge_players,
					mPlayersRecyclerviewAdapter.getOriginalItemCount(),
					DirectPlayersListManager.getPlayersCount()));
		}

		return view;
	}
	
	@Override 
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);

		// mFreeAccess is set in onResume, so a call before the first resume takes this branch.
		if (mFreeAccess) {
			// The update delay is only managed for premium players
		} else {
			if (visible) {
				// While the tab is shown the manager refreshes every 7000 ms; leaving the tab
				// hides the keyboard and restores the default delay.
				DirectPlayersListManager.setUpdateDelayMs(7000);
			} else {
				PlayActivity activity = (PlayActivity) getActivity();
				if (activity != null) {
					activity.hideSoftKeyboard();
				}

				DirectPlayersListManager.restoreDefaultUpdateDelayMs();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Check the access status
		mFreeAccess = !UserInfoManager.isMembershipActive();

		// getView() is non-null here because onCreateView returns the inflated view.
		ViewGroup containerNotAvailable = (ViewGroup) getView().findViewById(R.id.container_notavailable);
		ViewGroup containerPlayersList = (ViewGroup) getView().findViewById(R.id.players_list_container);
		containerNotAvailable.setVisibility(mFreeAccess ? View.VISIBLE : View.GONE);
		containerPlayersList.setVisibility(mFreeAccess ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Reset default update delay ms
		if (!mFreeAccess) {
			// Matches setMenuVisibility, so the shortened delay is not kept once the tab pauses.
			DirectPlayersListManager.restoreDefaultUpdateDelayMs();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cleanup resources
		if (mAppMessagePlayersListReceiver != null) {
			localBroadcastManager.unregisterReceiver(mAppMessagePlayersListReceiver);
			// Cleared so that the null check skips unregistering a second time.
			mAppMessagePlayersListReceiver = null;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sort_players, menu);

		// Adjust menu items visibility
		if (UserInfoManager.isMembershipActive() == false){
			// Items at positions 1 and 2 of the sort_players menu are shown only to active
			// members; which items those are depends on the menu resource.
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
		} else {
			menu.getItem(1).setVisible(true);
			menu.getItem(2).setVisible(true);
		}

		// SearchManager configuration
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		MenuItem item = menu.findItem(R.id.action_search);

		// Setup SearchView
		mSearchView = (SearchView) item.getActionView();
		// Ties the SearchView to the activity's searchable configuration.
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		mSearchView.setIconifiedByDefault(true);
		
		// Change focus on searchview
		mSearchView.setFocusable(false);
		mSearchView.setFocusableInTouchMode(false);
		
		// Restore last search string
		if (mSearchText != null && !mSearchText.isEmpty()) {
			// The query listener is attached only below, so restoring the text here does not go
			// through onQueryTextChange.
			mSearchView.setQuery(mSearchText, true);
			// Expand action view
			item.expandActionView();
			// Expand search view
			mSearchView.setIconified(false);
			// Suppress default focus
			mSearchView.clearFocus();
		}

		// Apply listener to query string input
		mSearchView.setOnQueryTextListener(mSearchViewClickListener);
	}

	private SearchView.OnQueryTextListener mSearchViewClickListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String s) {
			// Returning false leaves submission to the SearchView's default handling; filtering
			// already happens on each text change.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String s) {
			// Stored before filtering because updateSearchFilter filters with mSearchText, not
			// with its argument.
			mSearchText = s;
			updateSearchFilter(mSearchText);
			return true;
		}
	};

	/**
	 * updateSearchFilter
	 * Filters the adapter with the current search text
	 * @param text
	 */
	public void updateSearchFilter(String text) {
		// Filters with the field mSearchText, so callers set it before calling.
		mPlayersRecyclerviewAdapter.getFilter().filter(mSearchText);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The adapter's own original list is sorted in place, so the setList call that follows
		// sees it already ordered; the new sort string is also saved so onCreate can restore it.
		super.onOptionsItemSelected(item);
		// The adapter's unfiltered list, sorted in place; setList filters it again.
		ArrayList<ServerPlayer> list = mPlayersRecyclerviewAdapter.mPlayersOriginal;
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.player_pseudo:
			// Pseudo starts ascending when another type was active; choosing it again flips the
			// order.
			mSortType = getUpdatedSortType(mSortType, "pseudo", "asc");

			// Globals
			Globals.setPreferenceVariable("players_available_sort", mSortType);

			// Sort local list
			sortList(list, mSortType);

			// Set list to adapter and refresh list
			mPlayersRecyclerviewAdapter.setList(list, mSearchText);
			mPlayersRecyclerviewAdapter.notifyDataSetChanged();
			return true;
		case R.id.player_elo:
			// Elo starts descending when another type was active; choosing it again flips the
			// order.
			mSortType = getUpdatedSortType(mSortType, "elo", "desc");

			// Globals
			Globals.setPreferenceVariable("players_available_sort", mSortType);

			// Sort local list
			sortList(list, mSortType);

			// Set list to adapter and refresh list
			mPlayersRecyclerviewAdapter.setList(list, mSearchText);
			mPlayersRecyclerviewAdapter.notifyDataSetChanged();
			return true;
		default:
			// Returning false lets other handlers process items this fragment does not handle.
			return false;
		}
	}

	/**
	 * getUpdatedSortType
	 * Returns the sorting flag when action sort button is pressed
	 * @param current 	Current sort string
	 * @param sorttype 	Sort type: "pseudo" or "elo"
	 * @param sortpred 	Default sort order: "asc" or "desc"
	 * @return
	 */
	public static String getUpdatedSortType(String current, String sorttype, String sortpred) {
		// With current "elo_desc", pseudo gives "pseudo_asc" and elo gives "elo_asc", since the
		// old order is not "asc"; from "elo_asc", elo gives "elo_desc".
		String etiqtype = sorttype + "_";

		String tmptype = "";
		String tmpsort = "";
		// A limit of 2 keeps everything after the first underscore as the order; split returns at
		// least one element, so an empty current yields type "" and the default order.
		String[] tmpsplit = current.split("_", 2);

		if (tmpsplit.length >= 1) {
			tmptype = tmpsplit[0];
		}
		if (tmpsplit.length == 2) {
			tmpsort = tmpsplit[1];
		}
		if (tmptype.equals(sorttype)) {
			// Any order other than "asc", including none, flips to "asc".
			return etiqtype + (tmpsort.equals("asc") ? "desc" : "asc");
		} else {
			return etiqtype + sortpred;
		}
	}

	/**
	 * getAvailablePlayersList()
	 * Retrieves the server list and sort it according to setting preferences
	 * @return
	 */
	public ArrayList<ServerPlayer> getAvailablePlayersList() {
		ArrayList<ServerPlayer> list = DirectPlayersListManager.getAvailablePlayersList(UserInfoManager.isPlayerGuest());
		// mSortType must be set before this runs, as onCreate does before building the adapter.
		sortList(list, mSortType);
		return list;
	}

	/**
	 * sortList()
	 * Sorts the passed list according to the given sort string
	 * @param list
	 */
	public static void sortList(ArrayList<ServerPlayer> list, String sortstring) {
		Comparator<ServerPlayer> comparator = null;
		String tmptype = "";
		String tmpsort = "";
		String[] tmpsplit = sortstring.split("_", 2);
		// Type and order are read only when the string has both parts, so a string without an
		// underscore sorts by elo ascending.
		if (tmpsplit.length == 2) {
			tmptype = tmpsplit[0];
		}
		if (tmpsplit.length == 2) {
			tmpsort = tmpsplit[1];
		}

		// Set the comparator, by elo unless pseudo is asked
		switch (tmptype) {
		case "pseudo":
			comparator = ServerPlayer.comparatorByPseudo;
			break;
		default:
			comparator = ServerPlayer.comparatorByElo;
			break;
		}

		// Sort with specific comparator, ascending unless desc is asked
		if (comparator != null) {
			switch (tmpsort) {
			case "desc":
				// reverseOrder inverts the comparator, so "desc" gives the reverse of the
				// ascending order; Collections.sort is stable, so equal players keep their
				// relative order.
				Collections.sort(list, Collections.reverseOrder(comparator));
				break;
			default:
				Collections.sort(list, comparator);
				break;
			}
		}
	}
	
	/////////////////////////////////////////////////////////////
	// Android Broadcast receivers
	/////////////////////////////////////////////////////////////
	
	public class LocalAppMessagePlayersListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			AppMessage msg = intent.getParcelableExtra("msg");
			// Only PLAYERSLIST_UPDATED is handled; other message ids fall through unchanged.
			switch (msg.id) {
			case "PLAYERSLIST_UPDATED":
				// Update display list
				mPlayersRecyclerviewAdapter.setList(
						getAvailablePlayersList(),
						mSearchText);
				// Refresh recyclerview adapter
				mPlayersRecyclerviewAdapter.notifyDataSetChanged();
				// Update results text info
				if (mResult != null) {
					// Same counts as in onCreateView, refreshed after the adapter takes the new
					// list.
					mResult.setText(getString(R.string.challenge_players,
							mPlayersRecyclerviewAdapter.getOriginalItemCount(),
							DirectPlayersListManager.getPlayersCount()));
				}
				break;
			}
		}
	}
}
