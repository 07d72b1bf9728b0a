package com.eltatec.shared.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.config.Globals;
import com.eltatec.data.ServerPlayer;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.display.Toast;
import com.eltatec.managers.DirectPlayersListManager;
import com.eltatec.managers.DirectServerListsManager;
import com.eltatec.managers.ToastManager;
import com.eltatec.managers.UserInfoManager;
import com.eltatec.shared.fragment.MyListsTab;

/**
 * My lists screen opened from the drawer: a friends tab and a blacklist tab (MyListsTab). A player
 * can be added to the list of the current tab; while the screen is shown the lists manager leaves
 * the add errors to it, which shows them in the add dialog.
 */
public class MyListsActivity extends ExtendedActivity {

    private static final String[] LIST_TYPES = { "friends", "blacklist" };

    private LocalListsAppMessageReceiver mListsAppMsgReceiver = null;
    LocalBroadcastManager localBroadcastManager = null;

    private ViewPager mViewPager = null;
    private MyListsPagerAdapter mPagerAdapter = null;

    private String mAddMemberText = "";
    /**
     * Member whose add request waits for the server answer, empty when none.
     */
    private String mAddMemberPending = "";
    private AlertDialog mAlertDialogAdd = null;
    private AutoCompleteTextView mAddMemberInput = null;
    private ProgressBar mAddMemberProgress = null;
    private Button mAddMemberButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        View contentView = getLayoutInflater().inflate(R.layout.shared_mylists_activity, null, false);
        frameLayout.addView(contentView);

        setTitle(R.string.mylists_activity_title);

        // One tab per list
        mViewPager = findViewById(R.id.viewpager);
        mPagerAdapter = new MyListsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mTabs.setVisibility(View.VISIBLE);
        mTabs.setupWithViewPager(mViewPager);
        setTabsMargin();

        // Creates Application Message Receiver for the lists add results
        IntentFilter filter = new IntentFilter("APPMSG_LISTS");
        mListsAppMsgReceiver = new LocalListsAppMessageReceiver();
        localBroadcastManager.registerReceiver(mListsAppMsgReceiver, filter);

        // Fresh lists, with the friends online status, when the screen opens
        if (savedInstanceState == null) {
            DirectServerListsManager.requestUpdateFriends();
            DirectServerListsManager.requestUpdateBlacklist();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mListsAppMsgReceiver != null) {
            localBroadcastManager.unregisterReceiver(mListsAppMsgReceiver);
            mListsAppMsgReceiver = null;
        }

        if (mAlertDialogAdd != null) {
            mAlertDialogAdd.dismiss();
            mAlertDialogAdd = null;
        }
        localBroadcastManager = null;
        mViewPager = null;
        mPagerAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add errors are shown by this screen instead of a toast
        DirectServerListsManager.setIsInMyListPage(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        DirectServerListsManager.setIsInMyListPage(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.shared_mylists_activity, menu);

        // Adding to the lists is reserved to members, as in the player menus
        MenuItem addItem = menu.findItem(R.id.action_add_member);
        addItem.setEnabled(UserInfoManager.isMembershipActive());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home button closes the lists screen
                finish();
                return true;
            case R.id.action_add_member:
                displayAlertAddMember();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * @return list type of the current tab: "friends" or "blacklist"
     */
    private String getCurrentListType() {
        return LIST_TYPES[mViewPager.getCurrentItem()];
    }

    /**
     * Dialog used to add a player to the list of the current tab. It stays open, with the wheel
     * shown, until the server answers: closed on success, error shown under the name otherwise.
     */
    public void displayAlertAddMember() {
        final String listType = getCurrentListType();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(listType.equals("friends") ? R.string.mylists_activity_add_friend : R.string.mylists_activity_add_blacklist);

        // Inflates the view from layouts
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.directplay_chat_add_locutor_dialog, null);

        // Suggests the members online; any member name can be typed
        ArrayAdapter<ServerPlayer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, DirectPlayersListManager.getPlayersListMembersOnly());

        mAddMemberInput = view.findViewById(R.id.username);
        mAddMemberInput.setAdapter(adapter);
        mAddMemberInput.setText(mAddMemberText);
        mAddMemberProgress = view.findViewById(R.id.wheel);

        builder.setView(view);
        // The OK listener is replaced after show(), so that the dialog stays open until the answer
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        mAlertDialogAdd = builder.create();
        mAlertDialogAdd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // An answer arriving later is no longer for the dialog
                mAddMemberPending = "";
                mAlertDialogAdd = null;
                mAddMemberInput = null;
                mAddMemberProgress = null;
                mAddMemberButton = null;
            }
        });
        mAlertDialogAdd.show();

        mAddMemberButton = mAlertDialogAdd.getButton(AlertDialog.BUTTON_POSITIVE);
        mAddMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAddMemberText = mAddMemberInput.getText().toString().trim();

                if (mAddMemberText.length() == 0) {
                    mAddMemberInput.setError(getString(R.string.chat_addlocutor_empty));
                    return;
                }

                // Shows the wheel and waits for the answer
                mAddMemberProgress.setVisibility(View.VISIBLE);
                mAddMemberButton.setEnabled(false);
                mAddMemberPending = mAddMemberText;

                switch (listType) {
                    case "friends":
                        DirectServerListsManager.requestFriendAdd(mAddMemberText);
                        break;
                    case "blacklist":
                        DirectServerListsManager.requestBlacklistAdd(mAddMemberText);
                        break;
                }
            }
        });
    }

    /**
     * True when the message answers the add request of the dialog. A message without member is
     * taken as the answer too.
     */
    private boolean isAddMemberAnswer(AppMessage appMessage) {
        if (mAlertDialogAdd == null || mAddMemberPending.isEmpty()) {
            return false;
        }
        String member = appMessage.hmap.getString("member");
        return member == null || Globals.isSameUsername(member, mAddMemberPending);
    }

    /**
     * Pages adapter of the two lists
     */
    class MyListsPagerAdapter extends FragmentPagerAdapter {
        MyListsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return LIST_TYPES.length;
        }

        @Override
        public Fragment getItem(int position) {
            return MyListsTab.newInstance(LIST_TYPES[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (LIST_TYPES[position]) {
                case "friends":
                    return getString(R.string.mylists_activity_tab_friends);
                default:
                    return getString(R.string.mylists_activity_tab_blacklist);
            }
        }
    }

    /******************************************************************************/
    /*                           LOCAL RECEIVERS LISTENERS                        */
    /******************************************************************************/

    /**
     * Application Message Receiver for the lists add results. The tabs follow the list updates
     * themselves.
     */
    public class LocalListsAppMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppMessage appMessage = intent.getParcelableExtra("msg");

            switch (appMessage.id) {
                case "FRIEND_ADD_SUCCESS":
                case "BLACKLIST_ADD_SUCCESS":
                    // The manager shows the success toast; the dialog is done
                    if (isAddMemberAnswer(appMessage)) {
                        mAddMemberText = "";
                        mAddMemberPending = "";
                        mAlertDialogAdd.dismiss();
                    }
                    break;

                case "FRIEND_ADD_ERROR":
                case "BLACKLIST_ADD_ERROR":
                    // Not toasted by the manager while this screen is shown
                    String error = DirectServerListsManager.getErrorStringFromErrorMessage(appMessage);
                    if (isAddMemberAnswer(appMessage)) {
                        mAddMemberPending = "";
                        mAddMemberProgress.setVisibility(View.GONE);
                        mAddMemberButton.setEnabled(true);
                        mAddMemberInput.setError(error);
                    } else if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        ToastManager.showErrorToast(error, Toast.LENGTH_SHORT);
                    }
                    break;
            }
        }
    }
}
