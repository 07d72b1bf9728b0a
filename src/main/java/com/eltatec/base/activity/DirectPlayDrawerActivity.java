/*
 * Base activity for the direct-play screens: it sets up a toolbar, a navigation drawer whose
 * header and subtitle show the player's name, rating and subscription state, and bottom buttons
 * that start the play, watch, history and stats activities. Three local broadcast receivers are
 * registered in onCreate and unregistered in onDestroy. Each maps incoming message ids to the
 * update methods, so the header, subtitle and menu follow player, subscription and connection
 * changes. The drawer menu is swapped in place between the main menu and the account and help
 * submenus. After each swap, guest visibility and the expiration item are reapplied, because
 * inflating a menu restores its XML state. onPlayerConnected is an empty hook that a subclass can
 * override to react to connection messages.
 */
package com.eltatec.base.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.directplay.activity.ChatActivity;
import com.eltatec.directplay.activity.HistoryActivity;
import com.eltatec.directplay.activity.PlayActivity;
import com.eltatec.directplay.activity.PlayersListActivity;
import com.eltatec.directplay.activity.StatsActivity;
import com.eltatec.directplay.activity.WatchActivity;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.CustomTypefaceSpan;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.SubscriptionManager;
import com.eltatec.managers.UserInfoManager;
import com.eltatec.shared.activity.MyListsActivity;
import com.eltatec.shared.activity.PurchaseActivity;
import com.eltatec.shared.activity.SettingsActivity;
import com.eltatec.shared.activity.WebViewController;

/**
 * Acting as the NavigationView listener lets one method handle every drawer item, including the
 * items of whichever submenu is currently inflated.
 */
public class DirectPlayDrawerActivity extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener {
    public Toolbar myToolbar;
    private ActionBarDrawerToggle mToggle;
    /**
     * Receiver fields are kept so onDestroy can unregister the same instances; each is set to null
     * once unregistered.
     */
    private LocalDrawerAppMessageReceiver mDrawerAppMsgReceiver = null;
    private LocalDrawerAppMessageSubscriptionReceiver mDrawerAppMsgSubscriptionReceiver = null;
    private LocalConnectionAppMessageReceiver mConnectionAppMessageReceived = null;

    /**
     * Obtained in onCreate before any receiver is registered and released in onDestroy.
     */
    LocalBroadcastManager localBroadcastManager = null;

    public NavigationView navigationView = null;
    public DrawerLayout drawerLayout = null;
    public FrameLayout frameLayout = null;
    TextView mMyPseudo = null;
    public TabLayout mTabs = null;

    /**
     * The toolbar, tabs, drawer, navigation view, content frame and inflater are public, so code
     * outside this class can reach them directly.
     */
    public LayoutInflater layoutInflater = null;

    PopupMenu mHelpPopup = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, because every findViewById below looks inside
        // base_drawer_activity.
        setContentView(R.layout.base_drawer_activity);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        myToolbar = findViewById(R.id.toolbar);
		myToolbar.setSubtitleTextAppearance(this, R.style.MyActionBarSubtitle);
        // setSupportActionBar must run before getSupportActionBar, which would otherwise return
        // null on the next line.
        setSupportActionBar(myToolbar);
        // The up arrow is turned off because the drawer toggle places its own navigation icon on
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled( false );
        mTabs = findViewById(R.id.sliding_tabs);

        drawerLayout = findViewById(R.id.drawer_layout);
        mToggle = new ActionBarDrawerToggle(this,drawerLayout,myToolbar,
                R.string.drawer_open,R.string.drawer_close);
        drawerLayout.addDrawerListener(mToggle);
        // syncState aligns the toggle icon with the drawer's current open or closed state once the
        // listener is attached.
        mToggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);

		// HANDLING CUSTOM FONT FOR SUBMENU GROUP TITLE
		Menu menu = navigationView.getMenu();
		// Create the SpannableString based on the title of item.
		MenuItem moreOptionsItem = menu.findItem(R.id.more_options);
		// Wrapping the title in a spannable lets a TextAppearanceSpan covering its full length
		// restyle only this group header. The other menu items keep the NavigationView styling.
		SpannableString s = new SpannableString(moreOptionsItem.getTitle());
		// Use TextAppearanceSpan to use custom TextAppearance
		s.setSpan(new TextAppearanceSpan(this,
				R.style.NavigationDrawerListGroupItem), 0, s.length(), 0);
		// Set the title.
		moreOptionsItem.setTitle(s);

		// remove default tint for icons (keeps their own colors)
		navigationView.setItemIconTintList(null);

		// Setup onNavigationItemSelected callback
		navigationView.setNavigationItemSelectedListener(this);

		// Linking account fieldname/fieldvalue
        View headerView = navigationView.getHeaderView(0);
		ImageView mPlayerAvatar = headerView.findViewById(R.id.my_avatar);
        mMyPseudo = headerView.findViewById(R.id.my_pseudo);
        // These calls need mMyPseudo, myToolbar and navigationView to be assigned already, which
        // is why they come after the lookups above. updateSubtitle runs more than once here,
        // because updatePseudo and updateElo both call it.
        updatePseudo();
        updateElo();
		updateSubtitle();
        updateSubscription();
        ImageButton logoutBTN = headerView.findViewById(R.id.logout_btn);
        // The logout icon is set in code and scaled with FIT_XY, so it fills the button's bounds
        // whatever the drawable's own size.
        logoutBTN.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.ic_logout_w));
        logoutBTN.setAdjustViewBounds(true);
        logoutBTN.setScaleType(ImageView.ScaleType.FIT_XY);

        logoutBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// The drawer is closed before NetworkFactory.logout, so it is not left open over
				// whatever the logout leads to.
				drawerLayout.closeDrawers();
                NetworkFactory.logout();
            }
        });

        frameLayout = findViewById(R.id.activity_frame);
        layoutInflater  = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		ImageButton bottomPlayBTN = findViewById(R.id.bottom_direct_play_btn);
		ImageButton bottomWatchBTN = findViewById(R.id.bottom_direct_watch_btn);
		ImageButton bottomHistoryBTN = findViewById(R.id.bottom_direct_history_btn);
		ImageButton bottomStatsBTN = findViewById(R.id.bottom_direct_stats_btn);
		// Must run after navigationView is assigned, since it reads the drawer menu to hide the
		// account entry for guests.
		updateMenusVisibility();

		// Each bottom button starts a new instance of its target activity; none of them checks
		// which screen is already shown.
		bottomPlayBTN.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent myIntent =new Intent(DirectPlayDrawerActivity.this, PlayActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // no transition animation between bottom tabs
			startActivity(myIntent);
		} });
		bottomWatchBTN.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent myIntent =new Intent(DirectPlayDrawerActivity.this, WatchActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // no transition animation between bottom tabs
			startActivity(myIntent);
		} });
		bottomHistoryBTN.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent myIntent =new Intent(DirectPlayDrawerActivity.this, HistoryActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // no transition animation between bottom tabs
			startActivity(myIntent);
		} });
		bottomStatsBTN.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
			Intent myIntent =new Intent(DirectPlayDrawerActivity.this, StatsActivity.class);
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // no transition animation between bottom tabs
			startActivity(myIntent);
		} });

        // Register AppMessage receivers
        IntentFilter appMsgBroadcastFilter = new IntentFilter("APPMSG_PLAYERINFO");
        mDrawerAppMsgReceiver = new LocalDrawerAppMessageReceiver();
        // Receivers are registered last, after every view they update has been found, so an early
        // message cannot reach a null view.
        localBroadcastManager.registerReceiver(mDrawerAppMsgReceiver, appMsgBroadcastFilter);

        IntentFilter appMsgSubscriptionBroadcastFilter = new IntentFilter("APPMSG_SUBSCRIPTION");
        mDrawerAppMsgSubscriptionReceiver = new LocalDrawerAppMessageSubscriptionReceiver();
        localBroadcastManager.registerReceiver(mDrawerAppMsgSubscriptionReceiver, appMsgSubscriptionBroadcastFilter);

        IntentFilter connectionAppMessageBroadcastFilter = new IntentFilter("APPMSG_CONNECTION");
        mConnectionAppMessageReceived = new LocalConnectionAppMessageReceiver();
        localBroadcastManager.registerReceiver(mConnectionAppMessageReceived, connectionAppMessageBroadcastFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered and nulled before the views are released, so no callback
        // can run against a nulled toolbar or frame.
        if(mDrawerAppMsgReceiver!=null) { localBroadcastManager.unregisterReceiver(mDrawerAppMsgReceiver); mDrawerAppMsgReceiver = null; }
        if(mDrawerAppMsgSubscriptionReceiver!=null) { localBroadcastManager.unregisterReceiver(mDrawerAppMsgSubscriptionReceiver); mDrawerAppMsgSubscriptionReceiver = null; }
        if(mConnectionAppMessageReceived!=null) { localBroadcastManager.unregisterReceiver(mConnectionAppMessageReceived); mConnectionAppMessageReceived = null; }
        myToolbar = null;
        // The toggle is detached while drawerLayout and mToggle are still set; nulling either
        // first would lose the reference needed here.
        drawerLayout.removeDrawerListener(mToggle);
        drawerLayout = null;
        mToggle = null;
        // Clearing the frame drops any child views that were inflated into it.
        frameLayout.removeAllViews();
        frameLayout = null;
        localBroadcastManager = null;
    }

    /**
     * Guests never see the account entry. Because inflation resets visibility, this is called
     * again after the main menu is reloaded or the pseudo changes.
     */
    public void updateMenusVisibility() {
        final Menu menuNav = navigationView.getMenu();
        if(menuNav==null)
            return;
        MenuItem navaccountItem = menuNav.findItem(R.id.nav_account);
        if(navaccountItem!=null)
            navaccountItem.setVisible(UserInfoManager.isPlayerGuest() == false);
    }

    @Override
    public void onBackPressed(){
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back only closes an open drawer. super is never called, so with the drawer already
        // closed the back key does nothing in this activity.
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		int id = item.getItemId();
		Intent i = null;

		// Submenu items and back_to_main swap the drawer menu and leave the drawer open. Items
		// that set an intent close the drawer and start their activity. Ids not listed fall
		// through with i still null, so nothing happens.
		switch (id) {
			case R.id.nav_account: // ACCOUNT
				displaySubMenu(R.menu.activity_main_drawer_account);
				break;
			case R.id.back_to_main: // BACK TO MAIN MENU
				backToMainMenu();
				break;
			case R.id.nav_account_renew: // SUBSCRIPTION_RENEW
				// Navigate to the purchase page
				i = new Intent(this, PurchaseActivity.class);
				break;
			case R.id.nav_account_modify: // MODIFY_PROFILE
				i = new Intent(this, WebViewController.class);
				Bundle bModifyProfile = new Bundle();
				// WebViewController reads the "page" extra to choose what to show. The values sent
				// from here are MODIFY_PROFILE, FAQ, CONTACT_SUPPORT and PASSWORD_LOST.
				bModifyProfile.putString("page", "MODIFY_PROFILE");
				i.putExtras(bModifyProfile);
				break;
			// **********************************************************************
			// Main
			// **********************************************************************
			case R.id.nav_playerslist: // PLAYERS_LIST
				i = new Intent(this, PlayersListActivity.class);
				break;
			case R.id.nav_direct_settings: // SETTINGS
				i = new Intent(this, SettingsActivity.class);
				break;
			case R.id.nav_chat: // CHAT
				i = new Intent(this, ChatActivity.class);
				break;
			case R.id.nav_help: // HELP
				displaySubMenu(R.menu.activity_main_drawer_help);
				break;
			case R.id.nav_read_faq: // SUBMENU_HELP_FAQ
				i = new Intent(this, WebViewController.class);
				Bundle bundleFAQ = new Bundle();
				bundleFAQ.putString("page", "FAQ");
				i.putExtras(bundleFAQ);
				break;
			case R.id.nav_contact_support: // SUBMENU_HELP_CONTACTSUPPORT
				i = new Intent(this, WebViewController.class);
				Bundle contactSupportBundle = new Bundle();
				contactSupportBundle.putString("page", "CONTACT_SUPPORT");
				i.putExtras(contactSupportBundle);
				break;
			case R.id.nav_mylists: // MY_LISTS
				i = new Intent(this, MyListsActivity.class);
				break;
			case R.id.nav_password_lost: // MY_PASSWORD_LOST
				i = new Intent(this, WebViewController.class);
				Bundle bpasslost = new Bundle();
				bpasslost.putString("page", "PASSWORD_LOST");
				i.putExtras(bpasslost);
				break;
		}
		if(i!=null) {
			drawer.closeDrawer(GravityCompat.START);
			startActivity(i);
		}
		// Returning true reports the item as handled, whether or not an activity was started.
		return true;
	}
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // =========================================================================================
    // Updates PSEUDO & ELO GUI elements
    // =========================================================================================

	private void updatePseudo() {
		String newPseudo = UserInfoManager.getPseudo();
		// Appends " (C)" in computer mode, for example "Bob" becomes "Bob (C)" in the header. It
		// then refreshes the toolbar subtitle, which adds the same suffix on its own.
		if (UserInfoManager.isComputer()) {
			newPseudo += " (C)";
		}
		mMyPseudo.setText(newPseudo);
		updateSubtitle();
	}

	/**
	 * The rating appears only inside the toolbar subtitle, so a rating change just rebuilds the
	 * subtitle.
	 */
	private void updateElo() { updateSubtitle(); }

	private void updateSubtitle() {
		String pseudo = UserInfoManager.getPseudo();
		String newPseudo;
		// Display pseudo (C) for computer (C)
		if (UserInfoManager.isComputer()) {
			newPseudo = pseudo + " (C)";
		} else {
			newPseudo = pseudo;
		}
		// The rating is turned into a string and passed with its rating type to Utils.displayElo,
		// which returns the text placed inside the parentheses.
		final String rating = String.valueOf(UserInfoManager.getCurrentRating());
		String subtitle = Utils.displayElo(rating, UserInfoManager.getCurrentRatingType(), false);
		// When displayElo returns exactly "----", the subtitle is set as plain text, because the
		// icon span below expects a rating icon character after "(".
		if (subtitle.equals("----")) {
			subtitle = newPseudo + " (" + subtitle + ")";
			myToolbar.setSubtitle(subtitle);
		}
		else{
			// Example: pseudo "Bob" and a rating text "X1500" give "Bob (X1500)"; the "(" before the
			// rating is at 4, so the text font covers 0 to 4 and the icon font covers 5 to 6, the first
			// character of the rating text.
			subtitle = newPseudo + " (" + subtitle + ")";
			Context context = Globals.getAppContext();
			// Load font from assets
			Typeface font = Typeface.createFromAsset(context.getAssets(), "fa-solid-900.ttf");
			Typeface textfont = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
			final SpannableStringBuilder sb = new SpannableStringBuilder(subtitle);
			// FontAwesome font for the rating icon
			final CustomTypefaceSpan typefaceSpanFa = new CustomTypefaceSpan("", font);
			// Offsets depend on newPseudo, including any " (C)" suffix, so the spans move with the
			// suffix: "Bob (C)" has length 7, putting "(" at 8 and the icon at 9 to 10.
			sb.setSpan(new CustomTypefaceSpan("", textfont), 0,newPseudo.length()+1,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			sb.setSpan(typefaceSpanFa, newPseudo.length()+2, newPseudo.length()+3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			sb.setSpan(new CustomTypefaceSpan("", textfont), subtitle.indexOf(")"), subtitle.indexOf(")"), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			myToolbar.setSubtitle(sb);
		}
	}

	// =========================================================================================
	// Receivers
	// =========================================================================================
    public class LocalDrawerAppMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context mContext, Intent intent) {
            // Every broadcast must carry an AppMessage under "msg" with a non-null id; otherwise
            // the dereference or the string switch throws. Unlisted ids are ignored.
            final String appmsgid = ((AppMessage) intent.getParcelableExtra("msg")).id;

            switch (appmsgid) {
				case "ELO_UPDATED":
					updateElo();
					break;
				case "PSEUDO_UPDATED":
					// A pseudo change can also change guest status, so the expiration item and the
					// account entry are refreshed as well.
					updatePseudo();
					updateSubscription();
					updateMenusVisibility();
					break;
				case "COMPUTER_STATUS_UPDATED":
					updatePseudo();
					break;
			}
        }
    }
    public class LocalDrawerAppMessageSubscriptionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context mContext, Intent intent) {
            final String appmsgid = ((AppMessage) intent.getParcelableExtra("msg")).id;
            switch (appmsgid){
                case "SUBSCRIPTION_UPDATED":
                    updateSubscription();
                    break;
            }
        }
    }
    public class LocalConnectionAppMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context mContext, Intent intent) {
            // Connection messages go to onPlayerConnected: true for CONNECTION_CONNECTED, false
            // for CONNECTION_CLOSED.
            final String appmsgid = ((AppMessage) intent.getParcelableExtra("msg")).id;
            switch (appmsgid){
                case "CONNECTION_CONNECTED":
                    onPlayerConnected(true);
                    break;
                case "CONNECTION_CLOSED":
                    onPlayerConnected(false);
                    break;
            }
        }
    }

    // =========================================================================================
    // Subscription
    // =========================================================================================
    private void updateSubscription() {
        // Looks the item up in whichever menu is currently inflated and returns when it is absent,
        // so calling this while another menu is shown has no effect.
        final MenuItem navexpirationItem = navigationView.getMenu().findItem(R.id.nav_account_expiration);
        if(navexpirationItem==null) {
            return;
        }
        navexpirationItem.setVisible(UserInfoManager.isPlayerGuest() == false);
        String expdate = SubscriptionManager.getExpirationDate();
        // An empty expiration date shows the expired text with the timer-off icon. Otherwise the
        // date goes through Utils.getLocaleDateTimeAffFromDate14 into the expiration string with
        // the timer icon. The title is updated even when the item is hidden for guests.
        if(expdate.isEmpty()) {
            String s = getString(R.string.ACCOUNT_FIELDNAME_ACCOUNTEXPIRATION_EXPIRED);
            navexpirationItem.setIcon(R.drawable.ic_timer_off);
            navexpirationItem.setTitle(s);
        } else {
            String s = getString(R.string.ACCOUNT_FIELDNAME_ACCOUNTEXPIRATION, Utils.getLocaleDateTimeAffFromDate14(expdate, 3, 3));
            navexpirationItem.setTitle(s);
            navexpirationItem.setIcon(R.drawable.ic_timer);
        }
    }

    // =========================================================================================
    // Click on OPTION item = load the related sub-menu items
    // =========================================================================================
    private void displaySubMenu(int id) {
		// The current items are cleared before inflating, since inflateMenu adds to the existing
		// menu rather than replacing it.
		navigationView.getMenu().clear(); // remove everything from the menu
        navigationView.inflateMenu(id); // or set new items
		// Only the account submenu contains the expiration item, and a fresh inflation shows its
		// XML title until updateSubscription fills it in.
		if(id == R.menu.activity_main_drawer_account){
			updateSubscription();
		}
    }
	private void backToMainMenu() {
		navigationView.getMenu().clear(); // remove everything from the menu
		// Restores the main drawer menu, then reapplies guest visibility, which inflation resets.
		navigationView.inflateMenu(R.menu.activity_main_drawer);
		updateMenusVisibility();
	}

    public boolean isTablet() {
        // The content frame's tag must be a non-null String, set by the layout in use. Any tag
        // containing "tablet" counts as a tablet.
        String deviceType = (String) frameLayout.getTag();
        return (deviceType.contains("tablet"));
    }

	public boolean isLandscape() {
		// Reads the current resource configuration, so the answer follows the latest rotation.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

    // =========================================================================================
    // Hides the soft keyboard
    // =========================================================================================
    public void hideSoftKeyboard() {
        // With no focused view there is no window token to pass, so the keyboard is left
        // unchanged.
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    // =========================================================================================
    // EVENTS you can overload
    // =========================================================================================
    public void onPlayerConnected(boolean connected) {
    }

}
