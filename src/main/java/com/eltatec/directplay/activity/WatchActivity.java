/*
 * Shows the games that can be watched in the drawer's frame, sorted by a saved sort type and
 * filtered by the search text. onCreate registers a local receiver for "APPMSG_GAMESLIST", reads
 * the saved sort type, builds the adapter from the sorted list and draws the layout; onStart and
 * onStop start and stop DirectGamesListManager updates. Each "GAMESLIST_UPDATED" message fetches
 * and sorts the list again, hands it to the adapter with the current search text, and refreshes
 * the count line. Menu items switch the sort key or flip its direction and save the result, typing
 * in the SearchView filters the adapter, and tapping a row sends an "observe1" command.
 */
package com.eltatec.directplay.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatec.R;
import com.eltatec.base.activity.DirectPlayDrawerActivity;
import com.eltatec.base.decoration.SimpleDividerItemDecoration;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerGameList;
import com.eltatec.directplay.adapter.WatchGameRecyclerviewAdapter;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.DirectGamesListManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WatchActivity extends DirectPlayDrawerActivity
{
	private WatchGameRecyclerviewAdapter	mWatchGameRecyclerviewAdapter	= null;
	private RecyclerView					mRecyclerView;
	private LocalAppMessageGamesListReceiver	mAppMessageGamesListReceiver	= null;
	/**
	 * Search text restored from the saved state and passed again on every setList, so a refreshed
	 * or re-sorted list keeps the user's filter.
	 */
	private String							mSearchText						= "";
	/**
	 * Sort type in the form "key_dir", for example "eloforce_desc", saved under
	 * "watch_games_available_sort".
	 */
	private String							mSortType						= "";
	private String							mSortDir						= "";
	private TextView 						mResult;
	private SearchView 						mSearchView						= null;
	
	LocalBroadcastManager					localBroadcastManager			= null;

	/**
	 * Broadcast receiver that processes games list messages
	 */
	public class LocalAppMessageGamesListReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AppMessage msg = intent.getParcelableExtra("msg");

			// Only "GAMESLIST_UPDATED" is handled; any other id falls through and is ignored.
			switch (msg.id)
			{
				case "GAMESLIST_UPDATED":
				{
					// getGamesList sorts by the current mSortType, so a refreshed list keeps the
					// order the user chose before the search text is applied.
					mWatchGameRecyclerviewAdapter.setList(getGamesList(), mSearchText);
					mWatchGameRecyclerviewAdapter.notifyDataSetChanged();
					
					int nTotalDisplayed = mWatchGameRecyclerviewAdapter.getOriginalItemCount();
					if(mResult != null)
					{
						// The singular string is used only when exactly one game is counted; the
						// second argument is the manager's total, giving a "shown of total" line.
						mResult.setText(getString(nTotalDisplayed == 1?R.string.GENERAL_NB_GAME:R.string.GENERAL_NB_GAMES, nTotalDisplayed, DirectGamesListManager.getGamesTotal()));
					}

					break;
				}

			}
		}
	}

	/**
	 * Called when the activity is first created.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			// getString gives null if the key was never saved; onCreateOptionsMenu checks for null
			// before restoring the query.
			mSearchText = savedInstanceState.getString("searchText");
		}

		// listen to AppMessage messages for gameslist
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter("APPMSG_GAMESLIST");
		mAppMessageGamesListReceiver = new LocalAppMessageGamesListReceiver();
		// The receiver is registered here and removed in onDestroy, so it stays in place while the
		// activity is stopped, even though updates run only between onStart and onStop.
		localBroadcastManager.registerReceiver(mAppMessageGamesListReceiver, filter);
		// With no saved preference, the first sort is by eloforce, descending.
		mSortType = Globals.m_preferences.getString("watch_games_available_sort", "eloforce_desc");
		
		// The adapter must exist before reloadView, which reads its count and attaches it to the
		// RecyclerView.
		mWatchGameRecyclerviewAdapter = new WatchGameRecyclerviewAdapter(this, getGamesList());
		
		reloadView();
	}

	/**
	 * Called when activity finished
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Setting the field to null after unregistering stops a second onDestroy from
		// unregistering again.
		if (mAppMessageGamesListReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(mAppMessageGamesListReceiver);
			mAppMessageGamesListReceiver = null;
		}
		localBroadcastManager  = null;
		mRecyclerView = null;
		mWatchGameRecyclerviewAdapter = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		outState.putString("searchText", mSearchText);
	}

	/**
	 * Activity is starting
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		//Receive direct games list
		DirectGamesListManager.startUpdate();
	}

	/**
	 * Activity is stopping
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Pairs with startUpdate in onStart, so the list is only updated while the activity is
		// visible.
		DirectGamesListManager.stopUpdate();
	}

	/**
	 * Draws the watch screen
	 */
	private void reloadView()
	{
		// Removing the frame's children first means the inflated layout replaces, rather than
		// stacks on, earlier content.
		frameLayout.removeAllViews();
		View child = layoutInflater.inflate(R.layout.directplay_watch_activity, null, false);
		frameLayout.addView(child);

		// On this screen the watch entry in the bottom bar appears as a label, not a button.
		ImageButton button = findViewById(R.id.bottom_direct_watch_btn);
		button.setVisibility(View.GONE);
		
		TextView directWatch = findViewById(R.id.bottom_direct_watch);
		directWatch.setVisibility(View.VISIBLE);
		
		setTitle(R.string.direct_short_title_watch);

		mResult = findViewById(R.id.result);
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
		mRecyclerView.setAdapter(mWatchGameRecyclerviewAdapter);

		int nTotalDisplayed = mWatchGameRecyclerviewAdapter.getOriginalItemCount();
		mResult.setText(getString(nTotalDisplayed == 1?R.string.GENERAL_NB_GAME:R.string.GENERAL_NB_GAMES, nTotalDisplayed, DirectGamesListManager.getGamesTotal()));

		// Taps are detected by RecyclerTouchListener, which passes the row position to onClick
		// below.
		mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, mRecyclerView, new ClickListener()
		{
			@Override
			public void onClick(View view, int position)
			{
				ServerGameList games = mWatchGameRecyclerviewAdapter.getItemAt(position);
				if (games != null)
				{
					// The command is "observe1 " followed by the white player's pseudo; for a
					// pseudo of "w1" it sends "observe1 w1".
					NetworkFactory.sendCommand("observe1 " + games.sWhitePseudo);
				}
			}

			@Override
			public void onLongClick(View view, int position)
			{

			}
		}));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sort_watch_games, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setFocusable(false);
		mSearchView.setFocusableInTouchMode(false);
		// A restored search is submitted and the action view expanded, so the user sees the filter
		// that is in effect; clearFocus keeps the keyboard from opening.
		if (mSearchText != null && !mSearchText.isEmpty())
		{
			mSearchView.setQuery(mSearchText, true);
			searchItem.expandActionView();
			mSearchView.setIconified(false);
			mSearchView.clearFocus();
		}
		// The listener is attached after setQuery, so restoring the query does not trigger
		// onQueryTextChange.
		mSearchView.setOnQueryTextListener(mSearchViewClickListener);

		return true;
	}

	private SearchView.OnQueryTextListener mSearchViewClickListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextSubmit(String query)
		{
			// Returning false leaves the submit to the SearchView's default handling; filtering
			// happens as the text changes.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText)
		{
			// The filter runs on every change, including when the text is cleared, which shows the
			// whole list again.
			mSearchText = newText;
			updateSearchFilter(newText);
			return true;
		}
	};

	/**
	 * Updates the change of typed text in the games filter
	 * @param searchTerm typed text
	 */
	public void updateSearchFilter(String searchTerm)
	{
		// The filter uses mSearchText, which the listener sets to the same value as searchTerm
		// just before this call.
		mWatchGameRecyclerviewAdapter.getFilter().filter(mSearchText);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// super runs first for every item; its result is returned only for the search and home
		// items.
		boolean handledBySuper = super.onOptionsItemSelected(item);

		// The adapter's full list is sorted in place and then handed back to it; setList filters it again.
		ArrayList<ServerGameList> gamesList = mWatchGameRecyclerviewAdapter.mGamesOriginal;
		switch (item.getItemId())
		{
			case R.id.game_lastingtime:

				// Choosing the same key again flips the direction; choosing a new key starts
				// ascending.
				mSortType = getUpdatedSortType(mSortType, "lastingtime", "asc");
				Globals.setPreferenceVariable("watch_games_available_sort", mSortType);
				sortList(gamesList, mSortType);
				mWatchGameRecyclerviewAdapter.setList(gamesList, mSearchText);
				mWatchGameRecyclerviewAdapter.notifyDataSetChanged();

				return true;
			case R.id.game_rateofplay:

				mSortType = getUpdatedSortType(mSortType, "rateofplay", "asc");
				Globals.setPreferenceVariable("watch_games_available_sort", mSortType);
				sortList(gamesList, mSortType);
				mWatchGameRecyclerviewAdapter.setList(gamesList, mSearchText);
				mWatchGameRecyclerviewAdapter.notifyDataSetChanged();

				return true;

			case R.id.action_search:
			case android.R.id.home:

				return handledBySuper;

			// Every item id other than the ones above lands here and toggles the eloforce sort
			// with descending as the first direction.
			default:

				mSortType = getUpdatedSortType(mSortType, "eloforce", "desc");
				Globals.setPreferenceVariable("watch_games_available_sort", mSortType);
				sortList(gamesList, mSortType);
				mWatchGameRecyclerviewAdapter.setList(gamesList, mSearchText);
				mWatchGameRecyclerviewAdapter.notifyDataSetChanged();

				return true;
		}
	}

	/**
	 * Computes the new sort type; toggles the direction when the key is unchanged
	 * @param sortType current sort type
	 * @param sortKey key
	 * @param defaultSortDir sort direction used for a new key
	 * @return sort type as string
	 */
	private String getUpdatedSortType(String sortType, String sortKey, String defaultSortDir)
	{
		// Worked example: current "eloforce_desc" with key "eloforce" gives "eloforce_asc", then
		// "eloforce_desc" on the next call; with key "lastingtime" it gives "lastingtime_asc".
		String newSortType = sortKey + "_";

		// The limit of 2 keeps everything after the first underscore as the direction; an empty
		// sort type gives one empty part, so no key matches and the default direction is used.
		String[] parts = sortType.split("_", 2);
		String key = "";
		String dir = "";

		if (parts.length >= 1)
		{
			key = parts[0];
		}

		if (parts.length == 2)
		{
			dir = parts[1];
		}

		// toggle?
		if (key.equals(sortKey))
		{
			// Any direction other than "asc", including an empty one, flips to "asc".
			if (dir.equals("asc"))
				newSortType += "desc";
			else
				newSortType += "asc";
		}
		else
		{
			newSortType += defaultSortDir;
		}
		return newSortType;
	}

	/**
	 * Watch games list, once sorted it will be passed to Recycler view for display
	 * @return ArrayList<ServerGameList> of watch mSortType sorted games
	 */
	public ArrayList<ServerGameList> getGamesList()
	{
		// The list returned by the manager is sorted in place before it is handed to the adapter.
		ArrayList<ServerGameList> gamesList = DirectGamesListManager.getGamesList();
		sortList(gamesList, mSortType);
		
		return gamesList;
	}

	/**
	 * Sort games list
	 * @param gamesList filtered games
	 * @param sortType sort type
	 */
	public void sortList(ArrayList<ServerGameList> gamesList, String sortType)
	{
		String key = "";
		String dir = "";

		String[] parts = sortType.split("_", 2);
		// Unlike getUpdatedSortType, the key is taken only when both parts are present; "eloforce"
		// without an underscore leaves key and dir empty, which sorts by eloforce, ascending.
		if (parts.length == 2)
		{
			key = parts[0];
		}
		if (parts.length == 2)
		{
			dir = parts[1];
		}

		Comparator<ServerGameList> comparator = null;

		// Any unknown or empty key falls back to the eloforce comparator.
		switch (key)
		{
			case "lastingtime":
				comparator = ServerGameList.comparatorByLastingTime;
				break;
			case "rateofplay":
				comparator = ServerGameList.comparatorByRateOfPlay;
				break;
			case "eloforce":
			default:
				comparator = ServerGameList.comparatorByEloForce;
				break;
		}

		if (comparator != null)
		{
			// Only "desc" reverses the comparator; any other direction sorts ascending.
			switch (dir)
			{
				case "asc":
				default:
					Collections.sort(gamesList, comparator);
					break;
				case "desc":
					Collections.sort(gamesList, Collections.reverseOrder(comparator));
					break;
			}
		}
	}

	/**
	 * Recycler view - set item listener
	 */
	class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
	{

		private GestureDetector gestureDetector;
		private ClickListener	clickListener;

		public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener)
		{
			this.clickListener = clickListener;
			// onSingleTapUp returns true, so the detector reports a tap on the finger lift, which
			// onInterceptTouchEvent turns into a click.
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onSingleTapUp(MotionEvent e)
				{
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e)
				{
					// A long press is reported for the row under the press; the listener in
					// reloadView does nothing with it.
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
					if (child != null && clickListener != null)
					{
						clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
					}
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
		{

			View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());

			// Because of short-circuit evaluation, the detector is fed an event only when a row
			// lies under the touch.
			if (child != null && clickListener != null && gestureDetector.onTouchEvent(e))
			{
				clickListener.onClick(child, rv.getChildAdapterPosition(child));
			}

			// Returning false never takes over the touch stream, so scrolling and the rows' own
			// handling keep working.
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e)
		{
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
		{

		}
	}

	/**
	 * Recycler view - item listener
	 */
	public static interface ClickListener
	{
		/**
		 * position is the adapter position of the touched row, as passed by RecyclerTouchListener.
		 */
		public void onClick(View view, int position);

		public void onLongClick(View view, int position);
	}

}
