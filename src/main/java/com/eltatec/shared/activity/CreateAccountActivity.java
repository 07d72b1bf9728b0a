/*
 * Runs the account-creation screen: it validates a username, email and consent switch locally,
 * then posts them to the site's registration endpoint from a background AsyncTask guarded by a
 * 10-second timer. The task, the timer and the response handlers never touch the UI directly; they
 * post AppMessages tagged CREATEACCOUNT, and the receiver registered on the local action
 * APPMSG_CREATEACCOUNT turns them into progress and alert dialogs. mCreateAccountTask is the
 * shared state: while it is non-null a new submission is refused, and only cancelCreateAccountTask
 * clears it. Dismissing the success dialog opens MainActivity with the new pseudo.
 */
package com.eltatec.shared.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Switch;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.config.Globals;
import com.eltatec.lib.AppFactory;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.ShowAlertDialogCallback;
import com.eltatec.lib.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends ExtendedActivity {

    TextInputEditText mUsernameView;
    TextInputEditText mEmailView;
    Switch mAcceptChart;

    Button mReadCharterBtn;
    Button mReadPolicyBtn;
    Button mValidateBtn;

    /**
     * Non-null from launch until cancelCreateAccountTask runs; startCreateAccountProcedure uses it
     * to refuse a second concurrent submission.
     */
    CreateAccountOnServerTask mCreateAccountTask = null;
    ProgressDialog mProgressCreate = null;
    /**
     * Replaced by a fresh instance in onCreate before registration; onDestroy unregisters it and
     * nulls it, so unregistering happens once.
     */
    private LocalAppMessageReceiver mAppMessageReceiver = new LocalAppMessageReceiver();
    /**
     * Lets the inner task and callback classes reach the activity's methods.
     */
    private CreateAccountActivity activity = this;
    LocalBroadcastManager localBroadcastManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inherited tab bar is hidden and this screen's layout goes into the inherited
        // frameLayout.
        mTabs.setVisibility(View.GONE);

        LayoutInflater inflater = getLayoutInflater();
        View sectionView = inflater.inflate(R.layout.shared_create_account_activity, null,false);
        frameLayout.addView(sectionView);

        mUsernameView = findViewById(R.id.create_username);
        mEmailView = findViewById(R.id.create_email);
        mAcceptChart = findViewById(R.id.create_accept);

        mValidateBtn = findViewById(R.id.validate_btn);
        mValidateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCreateAccountProcedure();
            }
        });
       mReadCharterBtn = findViewById(R.id.create_charter);
        mReadCharterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebViewController picks the page from the "page" extra; the policy button below
                // differs only in its key.
                Intent intent = new Intent(CreateAccountActivity.this,WebViewController.class);
                Bundle bundle = new Bundle();
                bundle.putString("page","USER_AGREEMENT");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mReadPolicyBtn = findViewById(R.id.create_policy);
        mReadPolicyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CreateAccountActivity.this,WebViewController.class);
                Bundle bundle = new Bundle();
                bundle.putString("page","USER_POLICY");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Registered here and unregistered in onDestroy, so results posted after destruction find
        // no receiver.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("APPMSG_CREATEACCOUNT");
        mAppMessageReceiver = new LocalAppMessageReceiver();
        this.localBroadcastManager.registerReceiver(mAppMessageReceiver,filter);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops the timeout timer too, so no late RESULT message is posted for a
        // destroyed screen.
        cancelCreateAccountTask();
        vHideProgressDialog();

        mUsernameView = null;
        mEmailView = null;
        mAcceptChart = null;
        mReadCharterBtn = null;
        mReadPolicyBtn = null;
        mValidateBtn = null;

        // The null check plus nulling keeps unregisterReceiver from being called twice on the same
        // receiver.
        if(this.mAppMessageReceiver != null){
            localBroadcastManager.unregisterReceiver(mAppMessageReceiver);
            mAppMessageReceiver = null;
        }
        localBroadcastManager = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_account, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id){
            case R.id.action_save:

                // Focus is cleared so the soft keyboard can be dismissed before validation errors
                // are shown.
                mUsernameView.clearFocus();
                mEmailView.clearFocus();

                // If nothing holds focus after clearing, there is no window token to hide the
                // keyboard from, so that step is skipped.
                View view = this.getCurrentFocus();
                if (view != null) {
                    // now assign the system
                    // service to InputMethodManager
                    final InputMethodManager imm = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                startCreateAccountProcedure();
                return true;

            case android.R.id.home :
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /************************************************************ */
    // ACTIONS
    private boolean startCreateAccountProcedure(){

        String pseudo = mUsernameView.getText().toString();
        String email = mEmailView.getText().toString();
        // Consent is sent as "1" or "0", though submission below only proceeds when it is "1".
        String consent = (mAcceptChart.isChecked())?"1":"0";


        boolean cancel = false;
        View focusView = null;
        // Must start with an ASCII letter followed by letters or digits: "abc12" passes, "1abc"
        // and "ab_c" fail.
        String pseudoPatternRegEx = "[a-zA-Z][a-zA-Z0-9]*";
        Pattern p = Pattern.compile(pseudoPatternRegEx);

        //checking pseudo
        if(TextUtils.isEmpty(pseudo)){
            mUsernameView.setError(Globals.getResources().getString(R.string.CREATE_ACCOUNT_ALERT_PSEUDO_EMPTY_TEXT));
            focusView = mUsernameView;
            cancel = true;
        } else if(pseudo.length()<3 || pseudo.length()>17){
            mUsernameView.setError(Globals.getResources().getString(R.string.CREATE_ACCOUNT_ERROR_PSEUDO_SIZE));
            focusView = mUsernameView;
            cancel = true;
        }else if(!p.matcher(pseudo).matches()){
            mUsernameView.setError(Globals.getResources().getString(R.string.CREATE_ACCOUNT_ERROR_PSEUDO_SYNTAX)+"\n"+Globals.getResources().getString(R.string.CREATE_ACCOUNT_ERROR_PSEUDO_LETTERSTART));
            focusView = mUsernameView;
            cancel = true;
        }

        //checking email adresse
        if(TextUtils.isEmpty(email)){
            mEmailView.setError(Globals.getResources().getString(R.string.CREATE_ACCOUNT_ALERT_EMAIL_EMPTY_TEXT));
            focusView = mEmailView;
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailView.setError(Globals.getResources().getString(R.string.CREATE_ACCOUNT_ERROR_EMAIL_UNVALID));
            focusView = mEmailView;
            cancel = true;
        }

        //checking convention
        if(!mAcceptChart.isChecked()){
            mAcceptChart.setError(Globals.getResources().getString(R.string.CREATE_ACCOUNT_ALERT_FAILURE_CONVENTION_TEXT));
            focusView = mAcceptChart;
            cancel = true;
        }

        //everything is fine ?
        if(cancel){

            //on set le focus sur le contrôle erroné
            if(focusView != null) focusView.requestFocus();

            return false;
        }else{
            // Keys are the form field names the registration endpoint receives; the task adds more
            // before posting.
            HashMap<String,String> hmap = new HashMap<>();
            hmap.put("pseudo",pseudo);
            hmap.put("email",email);
            hmap.put("consent",consent);
            hmap.put("code_pays",Utils.getCountryIso3());
            hmap.put("langue",Utils.getLanguageIso2());
            //all input ok: let's launch the account creation
            if (mCreateAccountTask != null) return false;
            mCreateAccountTask = new CreateAccountOnServerTask(hmap);
            mCreateAccountTask.execute();

            return true;
        }
    }
    /**
     * Stops the timer as well as the AsyncTask, then frees the slot so a new submission can start.
     */
    private void cancelCreateAccountTask(){
        if (mCreateAccountTask != null)
        {
            mCreateAccountTask.cancelAndStopTimeout(true);
            mCreateAccountTask = null;
        }
    }



    /**
     * Converts the server's JSON into one RESULT message; a null body or any parse error becomes
     * the generic unknown-error failure.
     */
    private void vProcessCreateAccountResult(JSONObject ro){

        AppMessage msg = new AppMessage("RESULT");
        try{
            if(ro == null){
                msg.hmap.put("type","failure");
                msg.hmap.put("errorString",Globals.getResources().getString(R.string.CREATE_ACCOUNT_ERROR_UNKNOWN));
                AppFactory.sendAppMessage(msg,"CREATEACCOUNT");
            }else{
                // Only a result equal to the string "1" counts as success; any other value takes
                // the errors branch.
                if (ro.get("result").equals("1")) {
                    //on a tout bon
                    msg.hmap.put("type","success");
                    AppFactory.sendAppMessage(msg,"CREATEACCOUNT");
                }else{
                    // on a une erreur
                    JSONArray errors = ro.getJSONArray("errors");
                    msg.hmap.put("type","failure");
                    String errorString = "";

                    if(errors != null){
                        // Each error is followed by a newline: ["a","b"] becomes "a\nb\n".
                        for(int i = 0; i < errors.length(); i++){
                            errorString += errors.get(i) + "\n";
                        }

                    }

                    msg.hmap.put("errorString",errorString);
                    AppFactory.sendAppMessage(msg,"CREATEACCOUNT");

                }
            }

        }catch (JSONException e) {
            e.printStackTrace();
            msg.hmap.put("type","failure");
            msg.hmap.put("errorString",Globals.getResources().getString(R.string.CREATE_ACCOUNT_ERROR_UNKNOWN));
            AppFactory.sendAppMessage(msg,"CREATEACCOUNT");
        }

    }

    /************************************************************ */
    //BOITES DE DIALOGUES
    private void vCreateAlertDialog(String what, int title, String message){
        // Shows the message text under the given title resource.
        Utils.showAlertDialog(this,title,message);
    }

    private void vCreateAccountSuccess(){
        // The callback fires when the user dismisses this dialog, not when it is shown.
        Utils.showAlertDialog(this,  R.string.CREATE_ACCOUNT_ALERT_SUCCESS_TITLE, R.string.CREATE_ACCOUNT_ALERT_SUCCESS_TEXT,new LocalShowAlertDialogCallbackOnSuccess());
    }
    private class LocalShowAlertDialogCallbackOnSuccess implements ShowAlertDialogCallback{
        @Override
        public void onDismiss() {
            // Reads the username field as it stands at dismissal time and passes it to
            // MainActivity as "pseudoCreated".
            String pseudo = mUsernameView.getText().toString();
            Intent intent = new Intent(CreateAccountActivity.this, MainActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString("pseudoCreated",pseudo);

            intent.putExtras(bundle);

            activity.startActivity(intent);
        }
    }
    /**
     * Reuses one non-cancelable dialog, so repeated SHOWPROGRESSDIALOG messages do not stack
     * dialogs.
     */
    private void vShowProgressDialog(){
        if(mProgressCreate == null)
        {
            mProgressCreate = new ProgressDialog(this);
            mProgressCreate.setCancelable(false);
        }

        mProgressCreate.setTitle(R.string.CREATE_ACCOUNT_ALERT_WAIT_TITLE);
        mProgressCreate.setMessage(this.getText(R.string.CREATE_ACCOUNT_ALERT_WAIT_TEXT));
        mProgressCreate.show();
    }
    /**
     * Nulling after cancel lets the next show build a fresh dialog.
     */
    private void vHideProgressDialog(){
        if(mProgressCreate != null){
            mProgressCreate.cancel();
            mProgressCreate = null;
        }
    }


    /************************************************************ */
    // CLASSES INTERNES
    public class LocalAppMessageReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the AppMessage id carried in the "msg" extra; unknown ids are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AppMessage msg = intent.getParcelableExtra("msg");

            switch (msg.id)
            {
                case "SHOWPROGRESSDIALOG":
                    vShowProgressDialog();
                    break;

                case "HIDEPROGRESSDIALOG":
                    vHideProgressDialog();
                    break;

                // The progress dialog is always dismissed before any result dialog, so the two
                // never overlap.
                case "RESULT":
                    vHideProgressDialog();

                    // An unrecognised "type" value hides the progress dialog and shows nothing
                    // else.
                    switch (msg.hmap.getString("type"))
                    {
                        case "success":
                            vCreateAccountSuccess();
                            break;

                        case "failure":
                            String errorString = msg.hmap.getString("errorString");
                            vCreateAlertDialog("failure",R.string.CREATE_ACCOUNT_ERRORSREPORTED,errorString);

                            break;

                    }

                    break;
            }   //FIN SWITCH PRINCIPAL



        }
    }
    /**
     * Performs the registration request synchronously inside doInBackground and reports progress
     * and results only through AppMessages.
     */
    public class CreateAccountOnServerTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Holds the validated form values; doInBackground adds site, version and placeholder
         * fields to it.
         */
        public HashMap<String,String> mMapData = null;
        /**
         * Timeout timer; non-null only between startActionTimeout and stopActionTimeout.
         */
        Timer m_timer = null;

        CreateAccountOnServerTask(HashMap<String,String> hmap)
        {
            mMapData = hmap;
        }
        //SURCHARGE POUR PRENDRE EN COMPTE LA FERMETURE DU TIMER
        public boolean cancelAndStopTimeout(boolean mayInterruptIfRunning)
        {
            // Cancelling the AsyncTask alone would leave the timer running and able to post a
            // timeout failure later.
            boolean b = super.cancel(mayInterruptIfRunning);
            stopActionTimeout();
            return b;
        }

        private void startActionTimeout()
        {
            // Stopping any earlier timer first means at most one timeout is pending for this task.
            stopActionTimeout();

            m_timer = new Timer();

            // Fires once, 10000 ms after scheduling, on the Timer's own thread, reporting failure
            // and cancelling the task.
            m_timer.schedule(new TimerTask() {

                @Override
                public void run()
                {
                    AppMessage msg = new AppMessage("RESULT");
                    msg.hmap.put("type","failure");
                    msg.hmap.put("errorString",Globals.getResources().getString(R.string.CREATE_ACCOUNT_ALERT_FAILURE_TEXT));
                    AppFactory.sendAppMessage(msg,"CREATEACCOUNT");
                    stopActionTimeout();
                    cancelCreateAccountTask();
                }

            },10000);
        }

        /**
         * A Timer that has been cancelled cannot be reused, so it is dropped and rebuilt on the
         * next start.
         */
        private void stopActionTimeout()
        {
            if(m_timer != null)
            {
                m_timer.cancel();
                m_timer = null;
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            // The timer starts before the request so a server that never answers still ends in a
            // failure message after 10 seconds.
            startActionTimeout();

            // Posted as a message rather than shown directly, because this method runs off the UI
            // thread.
            AppFactory.sendAppMessage(new AppMessage("SHOWPROGRESSDIALOG"),"CREATEACCOUNT");

            mMapData.put("site_code",Globals.getAndroidSiteCode());
            try {
                // The app's versionName is sent with the request; if the package lookup fails,
                // "??" is sent instead.
                String version = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionName;
                mMapData.put("version",version);
            }catch(PackageManager.NameNotFoundException ex){
                mMapData.put("version","??");
            }

            //Dummy values
            mMapData.put("nom","__");
            mMapData.put("prenom","__");

            String register_url = Globals.getWebsiteUrl()+"/inapp/registerNewAccount.php";

            // SyncHttpClient blocks this background thread, so the handlers below run before
            // doInBackground returns.
            SyncHttpClient client = new SyncHttpClient();
            client.post(register_url, new RequestParams(mMapData),new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject ro) {
                    // Cancelling goes through cancelAndStopTimeout, which stops the timer first, so a late
                    // timeout cannot post a second RESULT after a real answer.
                    cancelCreateAccountTask();

                    // Runs after cancellation, so the RESULT it posts is the only one for this
                    // request.
                    vProcessCreateAccountResult(ro);

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // A network or HTTP error reports the same generic failure text as the
                    // timeout.
                    stopActionTimeout();
                    cancelCreateAccountTask();
                    AppMessage msg = new AppMessage("RESULT");
                    msg.hmap.put("type","failure");
                    msg.hmap.put("errorString",Globals.getResources().getString(R.string.CREATE_ACCOUNT_ALERT_FAILURE_TEXT));
                    AppFactory.sendAppMessage(msg,"CREATEACCOUNT");
                }
            });

            // Nothing is returned; all outcomes have already been posted as messages.
            return null;
        }




    }


}
