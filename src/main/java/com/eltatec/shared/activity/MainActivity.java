/*
 * Runs the login screen, starting a sign-in either with typed credentials or as a guest, and
 * reacting to connection progress. attemptLogin builds a UserLoginTask, which replaces
 * NetworkFactory.nw with a new network and calls connect on a background thread. Progress comes
 * back as AppMessage parcels on local "APPMSG_CONNECTION" broadcasts, or in the launching intent,
 * and processAppMessageReceived handles them. That handler drives the two progress dialogs, fills
 * UserInfoManager, shows error alerts and closes the activity once connected. mAuthTask is the
 * shared state: while it is non-null no new attempt starts, and its username and password are read
 * back by the message handlers. A separate system connectivity receiver, active between onStart
 * and onStop, enables or disables the two login buttons.
 */
package com.eltatec.shared.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.eltatec.R;
import com.eltatec.config.Globals;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.ConnectivityUtils;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.ToastManager;
import com.eltatec.managers.UserInfoManager;

import java.lang.reflect.Field;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity {

    /**
     * Self reference used where anonymous listeners need the activity as a Context; it is the same
     * object as MainActivity.this.
     */
    public final MainActivity _this = this;

    Button mLoginBtn;
    Button mGuestBtn;
    Button mCreateAccountBtn;
    Button mHelp;
    /**
     * Help menu anchored on mHelp; each item opens WebViewController with a different "page"
     * extra.
     */
    PopupMenu mHelpPopup;
    // 0 MEANS NOT CONNECTED
    public int m_connectionType = 0;
    private View mLoginFormView;
    /**
     * The same manager instance registers the app message receiver in onCreate and unregisters it
     * in onDestroy.
     */
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    private TextInputEditText mUsernameView;
    private TextInputEditText mPasswordView;
    private Switch mRememberMeSwitch;

    /**
     * Non-null while a login attempt is in flight, which makes attemptLogin return early.
     * vAllowNewLoginAttempt clears it on CONNECTION_CLOSED or CONNECTION_CONNECTED, and onDestroy
     * also clears it.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Null whenever the receiver is not registered, so onStop and onDestroy unregister it at most
     * once.
     */
    private LocalConnectivityChangeReceiver m_ConnectivityReceiver=null;
    private LocalAppMessageReceiver m_AppMessageReceiver=null;
    /**
     * Both progress dialogs are created lazily when shown and set back to null when hidden.
     */
    private ProgressDialog mBuilderExit = null;
    private ProgressDialog mDialogConnInProgress = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. HIDE ALL ALERT DIALOGS
        vStopConnectionInProgressDialog();
        // Runs before any dialog exists on a fresh instance, so both calls do nothing unless the
        // fields are already set.
        vHideDisconnectingAlertDialog();

        // 2. TREAT APP_MESSAGE IF NEEDED
        AppMessage msg = getIntent().getParcelableExtra("msg");
        // A message carried by the launching intent is handled before the layout is inflated and
        // before the receiver is registered. mAuthTask is still null at this point, so a
        // CONNECTION_START here records empty credentials.
        if (msg!= null) {
            processAppMessageReceived(msg);
        }

        // 3. REGISTER APP MESSAGE RECEIVER
        IntentFilter filter1 = new IntentFilter("APPMSG_CONNECTION");
        m_AppMessageReceiver = new LocalAppMessageReceiver();
        // Registered here but only unregistered in onDestroy, so connection messages are still
        // handled while the activity is stopped.
        localBroadcastManager.registerReceiver(m_AppMessageReceiver, filter1);


        // 4. INFLATE THE LAYOUT
        setContentView(R.layout.shared_login_activity);

        mLoginBtn = findViewById(R.id.login_btn);
        mGuestBtn = findViewById(R.id.guest_btn);
        mCreateAccountBtn = findViewById(R.id.create_account_btn);
        mHelp = findViewById(R.id.help_btn);

        mHelpPopup = new PopupMenu(_this, mHelp);
        Menu menu = mHelpPopup.getMenu();
        MenuInflater menuInflater = mHelpPopup.getMenuInflater();
        menuInflater.inflate(R.menu.context_menu_help, menu);
        mHelpPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            // Returns true only for the three known item ids, which tells PopupMenu the click was
            // consumed.
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.menu_contact_support) {
                    Intent intent = new Intent(MainActivity.this, WebViewController.class);
                    Bundle b = new Bundle();
                    b.putString("page", "CONTACT_SUPPORT");
                    intent.putExtras(b);
                    startActivity(intent);
                    return true;
                } else if (itemId == R.id.menu_password_lost) {
                    Intent intent = new Intent(MainActivity.this, WebViewController.class);
                    Bundle b = new Bundle();
                    b.putString("page", "PASSWORD_LOST");
                    intent.putExtras(b);
                    startActivity(intent);
                    return true;
                } else if (itemId == R.id.menu_read_faq) {
                    Intent intent = new Intent(MainActivity.this, WebViewController.class);
                    Bundle b = new Bundle();
                    b.putString("page", "FAQ");
                    intent.putExtras(b);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });


        mUsernameView = findViewById(R.id.login_username);
        mPasswordView = findViewById(R.id.login_password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Lets the keyboard's action key, or Enter (reported as IME_NULL), submit the form
                // the same way the login button does.
                if (id == R.id.login_password || id == EditorInfo.IME_NULL) {
                    attemptLogin(false);
                    return true;
                }
                return false;
            }
        });

        mRememberMeSwitch = (Switch) findViewById(R.id.login_remember);
        mRememberMeSwitch.setSwitchTextAppearance(this, R.style.SwitchTheme);
        // Defaults to true when the key is missing, which agrees with the default written below in
        // this method.
        mRememberMeSwitch.setChecked(Globals.m_preferences.getBoolean("remember_me", true));

        mRememberMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The choice is saved at once; attemptLogin reads the preference, not the switch.
                Globals.setPreferenceVariable("remember_me", isChecked);

            }
        });

        mLoginBtn.setOnClickListener( new View.OnClickListener(){

            public void onClick(View view){
                attemptLogin(false);
            }
        });
        mGuestBtn.setOnClickListener( new View.OnClickListener(){

            public void onClick(View view){
                // A guest login uses the fixed name "guest" and an empty password, skipping both
                // validation and credential saving.
                attemptLogin(true);
            }
        });

        mCreateAccountBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, CreateAccountActivity.class);
                startActivity(i);
            }
        });

        mLoginFormView = findViewById(R.id.login_form);

        mHelp.setOnClickListener( new View.OnClickListener(){

            public void onClick(View view){
                try {
                    // FORCE ICONS TO SHOW IN THE POPUP MENU
                    Field mPopup = mHelpPopup.getClass().getDeclaredField("mPopup");
                    mPopup.setAccessible(true);
                    MenuPopupHelper helper = (MenuPopupHelper) mPopup.get(mHelpPopup);
                    helper.setForceShowIcon(true);


                } catch (Exception e) {
                    //Noop
                }
                mHelpPopup.show();
            }
        });

        // Writes an explicit true on first run, so reads that default to false, like the one below
        // and the one in attemptLogin, still see remember-me as on.
        if(!Globals.m_preferences.contains("remember_me"))
            Globals.setPreferenceVariable("remember_me", true);

        if(Globals.m_preferences.getBoolean("remember_me", false)){
            // With a null default, missing saved values give setText(null), which shows an empty
            // field.
            mUsernameView.setText(Globals.m_preferences.getString("pseudo", null));
            mPasswordView.setText(Globals.m_preferences.getString("password", null));
        }

        Bundle bundle = getIntent().getExtras();

        // An account name passed back from account creation replaces any restored credentials and
        // clears the password. onResume repeats this for intents that arrive through onNewIntent.
        if (bundle != null) {
            String userName = bundle.getString("pseudoCreated");
            if((userName != null) && !userName.isEmpty()){
                mUsernameView.setText(userName);
                mPasswordView.setText("");
            }
        }

    }


    // UPDATE THE WIDTH OF LOGIN AND GUEST BUTTONS TO BE THE SAME
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Button widths are zero until layout has run, so onResume also schedules this call after
        // the first layout pass.
        updateLoginButtons();
    }

    private void updateLoginButtons() {
        // Converts 88dp to pixels, rounding to nearest. For example, at density 2.0 this gives
        // 176.5, which truncates to 176 px.
        final int width88Dp = (int) (88 * _this.getResources().getDisplayMetrics().density + 0.5f);
        int width = mLoginBtn.getWidth();
        // Both buttons take the widest of the two widths and the 88dp floor. For example, widths
        // of 150 and 200 px at density 2.0 become 200 px each.
        width = Math.max(width,mGuestBtn.getWidth());
        width = Math.max(width,width88Dp);
        mLoginBtn.setWidth(width);
        mGuestBtn.setWidth(width);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // INVALIDATE CONTEXT
        if (mHelpPopup != null) {
            mHelpPopup = null;
        }

        // UNREGISTER CONNECTIVITY RECEIVER
        if (m_ConnectivityReceiver != null) {
            // The null check matters because unregistering a receiver that is not registered
            // throws IllegalArgumentException, and onStop may already have done it.
            this.unregisterReceiver(m_ConnectivityReceiver);
            m_ConnectivityReceiver = null;
        }

        // UNREGISTER APPMESSAGE RECEIVER
        if (m_AppMessageReceiver != null) {
            localBroadcastManager.unregisterReceiver(m_AppMessageReceiver);
            m_AppMessageReceiver = null;
        }

        // HIDE ALL ALERT DIALOGS
        vStopConnectionInProgressDialog();
        vHideDisconnectingAlertDialog();

        // KILL LOGIN TASK
        if (mAuthTask != null) {
            // Cancelling with true interrupts the background thread, and clearing the field means
            // a later message will not read this task's credentials.
            mAuthTask.cancel(true);
            mAuthTask = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // UPDATE CONNECTION STATE AND UI
        m_connectionType = ConnectivityUtils.getConnectivityStatus(this);
        // Passing true means an offline start both disables the buttons and shows the
        // network-required toast.
        updateUI_Connectivity(true);

        // REGISTER THIS RECEIVER TO LISTEN NETWORK CONNECTIVITY CHANGES
        if (m_ConnectivityReceiver == null) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            m_ConnectivityReceiver = new LocalConnectivityChangeReceiver();
            this.registerReceiver(m_ConnectivityReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // UNREGISTER CONNECTIVITY RECEIVER
        if (m_ConnectivityReceiver != null) {
            this.unregisterReceiver(m_ConnectivityReceiver);
            m_ConnectivityReceiver = null;
        }
    }

    /**
     * Acts only when the status code changes from the last stored value. It passes true only when
     * the new status is 0, so a toast appears when the connection is lost, never when it returns.
     */
    public class LocalConnectivityChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int newConnectionType = ConnectivityUtils.getConnectivityStatus(context);
            if (newConnectionType != m_connectionType) {
                m_connectionType = newConnectionType;
                updateUI_Connectivity(newConnectionType == 0);
            }            
        }
    }

    /**
     * Any nonzero status enables both buttons; 0 disables them, and also shows a toast when
     * bTestOnly is true.
     */
    private void updateUI_Connectivity(boolean bTestOnly) {
        if (m_connectionType==0) {
            mLoginBtn.setEnabled(false);
            mGuestBtn.setEnabled(false);

            if (bTestOnly) {
                if (m_connectionType==0) {
                    ToastManager.showInfoToast(getString(R.string.NETWORK_REQUIRED_ALERT_TEXT), Toast.LENGTH_LONG);
                }
            }
        } else {
            // ENABLE BUTTONS
            mLoginBtn.setEnabled(true);
            mGuestBtn.setEnabled(true);
        }
    }

    private void attemptLogin(Boolean isGuest) {
        // Only one attempt runs at a time; further presses are ignored until the task is cleared.
        if (mAuthTask != null) {
            return;
        }
        if (isGuest){
            mAuthTask = new UserLoginTask("guest","");
        }else {
            // Trimmed values are saved, or blanked, before validation, so even an empty username
            // is stored when remember-me is on.
            String username = mUsernameView.getText().toString().trim();
            String password = mPasswordView.getText().toString().trim();


            // READ PREFERENCE TO DETERMINE IF WE WANT TO REMEMBER CURRENT USER
            boolean bRememberUser = Globals.m_preferences.getBoolean("remember_me", false);

            if (bRememberUser) {
                Globals.setPreferenceVariable("pseudo", username);
                Globals.setPreferenceVariable("password", password);
            } else {
                Globals.setPreferenceVariable("pseudo", "");
                Globals.setPreferenceVariable("password", "");
            }

            // Only the first failing field gets an error: the username is checked before the
            // password, and no task is created while either is empty.
            if (username.length() == 0) {
                mUsernameView.setError(getString(R.string.ROOT_CONNERROR_PSEUDO_TOO_SHORT));
                mUsernameView.requestFocus();
                return;
            }else if (password.length() == 0) {
                mPasswordView.setError(getString(R.string.ROOT_CONNERROR_BADPASSWORD));
                mPasswordView.requestFocus();
                return;
            }

            // OK CREATE LOGIN TASK
            mAuthTask = new UserLoginTask(username, password);
        }

        // EXECUTE TASK
        mAuthTask.execute();
    }

    private void vAllowNewLoginAttempt() {
        if (mAuthTask != null) {
            mAuthTask.cancel(true);
            mAuthTask = null;
        }
    }

    /**
     * Holds the credentials for the attempt. Its fields are read later by the message handlers for
     * as long as mAuthTask still points to it.
     */
    public class UserLoginTask extends AsyncTask<Void, Integer, Void> {
        public String username;
        public String password;

        UserLoginTask(String username,String password) {
            this.username=username;
            this.password = password;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The task defines no onPostExecute, so mAuthTask stays set after connect returns,
            // until a message handler or onDestroy clears it.
            NetworkFactory.nw = NetworkFactory.createNewNetwork();
            NetworkFactory.nw.setLoginAndPass(username,password);
            NetworkFactory.nw.connect();

            return null;

        }
    }

    @Override
    protected void onNewIntent(Intent newIntent)
    {
        super.onNewIntent(newIntent);

        // Replacing the stored intent lets onResume read extras such as "pseudoCreated" from the
        // newest launch.
        if (newIntent != null)
            setIntent(newIntent);
    }

    @Override
    public void onResume(){
        super.onResume();

        // ADD LAYOUT LISTENER TO UPDATE LOGIN BUTTONS WIDTH
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.login_view);
        // The listener removes itself before doing any work, so it fires once, after the next
        // layout pass, when button widths are known. Each onResume adds a fresh one.
        layout.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                updateLoginButtons();
            }
        });

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
           String userName = bundle.getString("pseudoCreated");
           if((userName != null) && !userName.isEmpty()){
               mUsernameView.setText(userName);
               mPasswordView.setText("");
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Dispatches on msg.id; ids not listed below are ignored.
     */
    private void processAppMessageReceived(AppMessage msg) {
        switch (msg.id) {
            case "CONNECTION_START":
                // INIT UserInfoManager
                UserInfoManager.setNewPseudo( (mAuthTask!=null)?mAuthTask.username:"" );
                UserInfoManager.setNewPassword((mAuthTask!=null)?mAuthTask.password:"");
                UserInfoManager.setNewVipStatus(false);
                UserInfoManager.setNewComputerStatus(false);

                // HIDE ALERT DIALOGS
                vHideDisconnectingAlertDialog();

                // SHOW "CONNECTION IN PROGRESS" ALERT DIALOG
                vStartConnectionInProgressDialog();
                break;
            case "CONNECTION_CLOSING":
                // SHOW "DISCONNECTING" ALERT DIALOG
                vShowDisconnectingAlertDialog();
                break;
            case "CONNECTION_CLOSED":
                // HIDE ALERT DIALOGS
                vStopConnectionInProgressDialog();
                vHideDisconnectingAlertDialog();

                // ALLOW NEW LOGIN ATTEMPT
                vAllowNewLoginAttempt();

                // SHOW CORRECT MSG BASED ON REASON
                final HashMap<String,Integer> dico=new HashMap<String,Integer>();
                dico.put("exit", R.string.ROOT_CONNEND_EXIT);
                dico.put("timeout", R.string.ROOT_CONNERROR_TIMEOUT);
                dico.put("idle", R.string.ROOT_CONNERROR_IDLE);
                dico.put("ayt", R.string.ROOT_CONNERROR_AYT);
                dico.put("nuked", R.string.ROOT_CONNERROR_NUKED);
                dico.put("both_logged",R.string.ROOT_CONNERROR_SAMEPSEUDO_BOOTOUT);
                dico.put("signal_lost",R.string.ROOT_CONNERROR_LOST);
                String reason = msg.hmap.getString("reason");
                String m_error_type = msg.hmap.getString("type");

                // Three cases: "auth_error" uses the extra "type" for detail, "exit" gets a toast,
                // and every other reason gets an alert, falling back to the unknown-reason text.
                switch (reason) {
                    case "auth_error": {
                        final HashMap <String,Integer> dico_token=new HashMap <>();
                        dico_token.put("pseudo_too_short",R.string.ROOT_CONNERROR_PSEUDO_TOO_SHORT);
                        dico_token.put("pseudo_too_long",R.string.ROOT_CONNERROR_PSEUDO_TOO_LONG);
                        dico_token.put("pseudo_notalpha",R.string.ROOT_CONNERROR_PSEUDO_NOT_ALPHA);
                        dico_token.put("player_banned",R.string.ROOT_CONNERROR_PSEUDO_BANNED);
                        dico_token.put("player_connectedwithanotheraccount",R.string.ROOT_CONNERROR_CONNECTEDWITHANOTHERACCOUNT);
                        dico_token.put("player_timeseal_forbidden",R.string.ROOT_CONNERROR_TIMESEAL_FORBIDDEN);
                        dico_token.put("player_on_maintenance",R.string.ROOT_CONNERROR_PSEUDO_INMAINTENANCE);
                        dico_token.put("server_full",R.string.ROOT_CONNERROR_SERVERFULL);
                        dico_token.put("not_registered",R.string.ROOT_CONNERROR_PSEUDO_NOTREGISTERED);
                        dico_token.put("ip_filtered",R.string.ROOT_CONNERROR_IPFILTERED);
                        dico_token.put("ip_toomuchconnection",R.string.ROOT_CONNERROR_TOOMUCHCONNFROMIP);
                        dico_token.put("bad_password",R.string.ROOT_CONNERROR_BADPASSWORD);
                        dico_token.put("server_connection_failed",R.string.ROOT_CONNERROR_SERVER_CONNECTION_FAILED);

                        switch (m_error_type) {
                            // An expired membership opens PurchaseActivity instead of showing an
                            // alert.
                            case "player_membership_expired":
                                Globals.startActivity(PurchaseActivity.class);
                                break;
                            default:
                                // An unmapped type falls back to the generic failure text. For
                                // example, type "bad_password" shows the title
                                // ROOT_CONNERROR_FAILED with the message
                                // ROOT_CONNERROR_BADPASSWORD.
                                Integer iResID = dico_token.get(m_error_type);
                                showConnectionErrorAlert(R.string.ROOT_CONNERROR_FAILED,
                                        (iResID != null && iResID >= 0) ? iResID : R.string.ROOT_CONNERROR_FAILED);
                        }
                        break;
                    }
                    case "exit": {
                        // SHOW TOAST TO INDICATE SOCKETSERVER CONNECTION HAS BEEN GRACEFULLY CLOSED
                        ToastManager.showInfoToast(getString(R.string.ROOT_CONNCLOSED_TITLE) + ": " +
                                        getString(dico.get(reason)),
                                Toast.LENGTH_LONG);
                        break;
                    }
                    default:
                        // SHOW ALERT TO EXPLAIN CLOSED REASON
                        Integer iResID = dico.get(reason);
                        // For example, reason "idle" shows ROOT_CONNERROR_IDLE, while an unlisted
                        // reason such as "foo" shows ROOT_CONNCLOSED_UNKNOWN.
                        showConnectionErrorAlert(R.string.ROOT_CONNCLOSED_TITLE,
                                (iResID != null && iResID >=0) ? iResID : R.string.ROOT_CONNCLOSED_UNKNOWN);
                        break;
                }
                break;
            case "CONNECTION_CONNECTED":
                // The computer flag comes with the "connected" step
                UserInfoManager.setNewComputerStatus(msg.hmap.getBoolean("isComputer"));

                // HIDE ALERT DIALOGS
                vStopConnectionInProgressDialog();
                vHideDisconnectingAlertDialog();

                // ALLOW NEW LOGIN ATTEMPT
                vAllowNewLoginAttempt();

                // SEND "OFFERS" COMMAND
                NetworkFactory.sendCommand("offers");

                // CLOSE MAIN ACTIVITY
                finish();
                break;
            case "CONNECTION_NEW_STEP":
                // The dialog text is updated first, then UserInfoManager is filled from the same
                // step.
                vSetConnectionInProgressNewStep(msg);

                // SET LOGIN STATUS
                String step = msg.hmap.getString("step");
                switch (step) {
                    // A registered login replaces the pseudo with the one in the message and sets
                    // the VIP and membership flags; the password stored at CONNECTION_START stays.
                    case "registered":
                        UserInfoManager.setNewPseudo(msg.hmap.getString("pseudo"));
                        UserInfoManager.setNewVipStatus(msg.hmap.getBoolean("isVip"));
                        UserInfoManager.setNewMembershipActive(msg.hmap.getBoolean("isMembershipActive"));
                        break;
                    // A generated temporary login clears the password, VIP and computer flags,
                    // since none of them applies to it.
                    case "templogingenerated":
                        UserInfoManager.setNewPseudo(msg.hmap.getString("pseudo"));
                        UserInfoManager.setNewPassword("");
                        UserInfoManager.setNewVipStatus(false);
                        UserInfoManager.setNewMembershipActive(msg.hmap.getBoolean("isMembershipActive"));
                        UserInfoManager.setNewComputerStatus(false);
                        break;
                }
                break;
        }
    }

    public class LocalAppMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,Intent intent) {
            // Reads the same "msg" extra name that onCreate reads from the launching intent.
            AppMessage msg = intent.getParcelableExtra("msg");

            processAppMessageReceived(msg);
        }
    }

    /**
     * Both arguments are string resource ids, not text.
     */
    private void showConnectionErrorAlert(int iTitleResID,int iMessageResID) {
        Utils.showAlertDialog(_this,iTitleResID,iMessageResID);
    }

    private void vShowDisconnectingAlertDialog() {
        // An existing dialog is reused, so repeated CONNECTION_CLOSING messages re-show one dialog
        // instead of stacking several.
        if (mBuilderExit==null) {
            mBuilderExit = new ProgressDialog(this);
            // Not cancelable, so the user cannot dismiss it while the disconnect is under way.
            mBuilderExit.setCancelable(false);
        }
        mBuilderExit.setTitle(R.string.LOGIN_ALERT_EXITING_TITLE);
        mBuilderExit.setMessage(getText(R.string.LOGIN_ALERT_EXITING_TEXT));
        mBuilderExit.show();
    }

    private void vHideDisconnectingAlertDialog() {
        if (mBuilderExit != null) {
            // The field is cleared after cancel, so the next show builds a new dialog.
            mBuilderExit.cancel();
            mBuilderExit=null;
        }
    }

    private void vStartConnectionInProgressDialog() {
        // As with the disconnect dialog, a non-cancelable instance is built once and then reused.
        if (mDialogConnInProgress == null) {
            mDialogConnInProgress = new ProgressDialog(this);
            mDialogConnInProgress.setCancelable(false);
        }
        mDialogConnInProgress.setTitle(R.string.LOGIN_ALERT_CONNECTION_TITLE);
        mDialogConnInProgress.setMessage(getText(R.string.LOGIN_ALERT_CONNECTION_TEXT));
        mDialogConnInProgress.show();
    }

    private void vStopConnectionInProgressDialog() {
        if (mDialogConnInProgress!= null) {
            mDialogConnInProgress.cancel();
            mDialogConnInProgress =null;
        }
    }

    private void vSetConnectionInProgressNewStep(AppMessage msg)  {
        String step=msg.hmap.getString("step");
        // Does nothing when the progress dialog is not showing; unlisted steps leave the current
        // text unchanged.
        if (mDialogConnInProgress != null) {
            switch (step) {
                case "login": {
                    // The name comes from the task in flight, or "?" if none, and is inserted into
                    // the resource text with String.format.
                    String username=(mAuthTask!=null)?mAuthTask.username:"?";
                    mDialogConnInProgress.setMessage(String.format(getString(R.string.LOGIN_ALERT_CONNECTION_STEP_LOGIN_TEXT),username));
                    break;
                }
                case "templogingenerated":

                    mDialogConnInProgress.setMessage(String.format(getString(R.string.LOGIN_ALERT_CONNECTION_STEP_TEMPLOGINASSIGNED_TEXT),msg.hmap.getString("pseudo")));
                    break;
                case "password":
                    mDialogConnInProgress.setMessage(getText(R.string.LOGIN_ALERT_CONNECTION_STEP_PASSWORD_TEXT));
                    break;
            }
        }
    }
}
