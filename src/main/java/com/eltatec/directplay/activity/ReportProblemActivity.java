/*
 * Lets the user report a cheating problem about one player, chosen through the "pseudo" extra,
 * tied to one of that player's recent games. onCreate builds the form, registers a local broadcast
 * receiver for "APPMSG_REPORTPROBLEM" and asks ReportProblemManager for the player's recent games.
 * The receiver fills the games spinner when the list arrives, and later handles the server's reply
 * to the report. The validate button builds a text command from the chosen game and comment and
 * sends it through NetworkFactory, locking itself until an error reply unlocks it or a success
 * reply closes the activity.
 */
package com.eltatec.directplay.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.lib.AppHashMap;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.ReportProblemManager;
import com.eltatec.managers.ToastManager;

import java.util.ArrayList;

public class ReportProblemActivity extends ExtendedActivity {

    // Members attributes
    LocalBroadcastManager localBroadcastManager;
    /**
     * Player being reported, taken from the "pseudo" extra, or "username" when the intent has no
     * extras at all; it is used in the title, the description and the sent command.
     */
    private String mPseudo = "";
    /**
     * Kept so onDestroy can unregister exactly the instance that onCreate registered; null means
     * nothing is registered.
     */
    private LocalAppMessageReportProblemReceiver mAppMessageReportProblemReceiver = null;
    TextInputEditText mEdComment = null;
    Spinner mGamesSpinner = null;
    Button mBtnValidate = null;
    ProgressBar mProgressBar = null;


    // Member classes

    private class ReportGame {
        /**
         * Spinner entry built from one item of the recent games list; id is what gets sent with
         * the report, and -1 stays only if the entry is never filled.
         */
        int id = -1;
        String playerElo = "";
        String opponentPseudo = "";
        String opponentElo = "";
        int numHalfMoves = 0;
        String playerColor = "";
        String result = "";
        String dateGmt = "";

        /**
         * ArrayAdapter shows each spinner row through toString, so this is the visible label, e.g.
         * "vs X - <local date> [1-0]" for opponent X and result "1-0".
         */
        @Override
        public String toString() {
            String dateTime = Utils.getLocaleDateTimeAffFromDate14(dateGmt, 3, 3);
            final String format = "vs %1$s - %2$s [%3$s]";
            return String.format(format, opponentPseudo, dateTime, result);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get extras
        Bundle extras = getIntent().getExtras();
        // Keeps a non-null default only when there are no extras; a Bundle without a "pseudo" key
        // still yields null here.
        if (extras != null)
            mPseudo = extras.getString("pseudo");
        else
            mPseudo = "username";

        // Title
        setTitle(getString(R.string.TITLE_REPORT_A_PROBLEM_WITH_PLAYER, mPseudo));


        // Inflate the layout
        View view = getLayoutInflater().inflate(R.layout.directplay_reportproblem_activity, null, false);
        // The inflated form goes into the frameLayout container provided by ExtendedActivity, not
        // via setContentView.
        frameLayout.addView(view);

        // Invisible tabs
        mTabs.setVisibility(View.GONE);

        // Init the description
        TextView tvDesc = (TextView)findViewById(R.id.description);
        tvDesc.setText(getString(R.string.REPORTPROBLEMS_CHEAT_DESCRIPTION, mPseudo));

        // Get the spinner element
        mGamesSpinner = (Spinner)findViewById(R.id.spinnerGames);
        mEdComment = (TextInputEditText) findViewById(R.id.comment);
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
        mBtnValidate = (Button) findViewById(R.id.validate_btn);
        // Sends the report for the selected game; the button stays disabled until the receiver
        // gets an error reply, so a second tap cannot send a duplicate while one is pending.
        mBtnValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chosen game
                ReportGame reportGame = (ReportGame) mGamesSpinner.getSelectedItem();
                // The spinner has no selection until the games list has arrived and is not empty,
                // so the user is told to pick a match instead.
                if (reportGame == null) {
                    String errMesg = getString(R.string.REPORTPROBLEMS_CHEAT_ERROR_CHOOSE_MATCH);
                    ToastManager.showErrorToast(errMesg, Toast.LENGTH_LONG);
                    return;
                }
                int idGame = reportGame.id;

                // Disable the validate button
                mBtnValidate.setEnabled(false);

                // Show the progress bar
                mProgressBar.setVisibility(View.VISIBLE);

                // Get the field description, with quotes escaped for the command
                String description = escapeCommandArg(mEdComment.getText().toString().trim());

                // Send the command
                String cmd = "cmd-gen general reportProblem cheat ";
                // Pseudo and description are escaped so a quote, backslash or line break inside
                // them cannot end the quoted argument early.
                cmd += "--who=\"" + escapeCommandArg(mPseudo) + "\" ";
                cmd += "--game=\"" + idGame + "\"";
                // The description flag is left out when the trimmed comment is empty; e.g. pseudo
                // "X", game 42, no comment gives: cmd-gen general reportProblem cheat --who="X"
                // --game="42".
                cmd += description.isEmpty() ? "" : " --description=\"" + description + "\"";
                // The outcome arrives asynchronously as a local broadcast handled by
                // LocalAppMessageReportProblemReceiver.
                NetworkFactory.sendCommand(cmd);
            }
        });

        // Register to local broadcast events
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is registered before the games request is sent, so the reply cannot arrive
        // before anyone is listening.
        mAppMessageReportProblemReceiver = new LocalAppMessageReportProblemReceiver();
        IntentFilter intentFilter = new IntentFilter("APPMSG_REPORTPROBLEM");
        localBroadcastManager.registerReceiver(mAppMessageReportProblemReceiver, intentFilter);

        // Request the last played games list for the specified player (for the last 24 hours)
        ReportProblemManager.requestPlayerLastGamesList(mPseudo);
    }


    /**
     * Flattens tabs and line breaks to spaces, then doubles backslashes, then escapes quotes; that
     * order matters, since escaping quotes first would let the added backslashes be doubled.
     * Example: a"b\c becomes a\"b\\c.
     */
    private static String escapeCommandArg(String value) {
        if (value == null)
            return "";
        return value
                .replaceAll("[\r\n\t]", " ")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the receiver from touching views of a destroyed activity.
        if (mAppMessageReportProblemReceiver != null) {
            // Prevent leaked intent receiver
            localBroadcastManager.unregisterReceiver(mAppMessageReportProblemReceiver);
            mAppMessageReportProblemReceiver = null;
        }
        localBroadcastManager = null;
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle new menu's click event
        switch (item.getItemId ()) {
            // The home arrow simply closes this screen.
            case android.R.id.home:
                // Overrides the home icon to return in the previous activity.
                // Don't call super.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    // Local broadcast receiver
    public class LocalAppMessageReportProblemReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
            AppMessage appMessage = (AppMessage) intent.getParcelableExtra("msg");


            // One receiver serves three message ids: the games list, a report error and a report
            // success.
            switch (appMessage.id) {
                case "GENERAL_REPORTPROBLEM_ERROR":
                {
                    // Enable the validate button
                    mBtnValidate.setEnabled(true);

                    // Hide progress bar
                    mProgressBar.setVisibility(View.GONE);

                    String problemType = appMessage.hmap.getString("problemType");
                    String code = appMessage.hmap.getString("code");
                    String errMsg = "";

                    // An unrecognised code leaves errMsg empty, so the general error text is shown
                    // with nothing filled in.
                    switch (code) {
                        case "badparam":
                            String param = appMessage.hmap.getString("data");
                            errMsg = getString(R.string.REPORTPROBLEMS_CHEAT_ERROR_BAD_PARAM, param);
                            break;
                        case "descriptiontoolong":
                            // For this code the "data" entry is read as the maximum description
                            // length, not as text.
                            int maxLenDescription = appMessage.hmap.getInt("data");
                            errMsg = getString(R.string.REPORTPROBLEMS_CHEAT_ERROR_DESCRIPTION_TOO_LONG, maxLenDescription);
                            break;
                        case "badproblemtype":
                            errMsg = getString(R.string.REPORTPROBLEMS_CHEAT_ERROR_BAD_PROBLEM_TYPE);
                            break;
                        case "save":
                            errMsg = getString(R.string.REPORTPROBLEMS_CHEAT_ERROR_SAVE);
                            break;
                        case "cannotreportcheatcomputer":
                            errMsg = getString(R.string.REPORTPROBLEMS_CHEAT_ERROR_ISCOMPUTER);
                            break;
                        case "cannotreportcheatabuser":
                            errMsg = getString(R.string.REPORTPROBLEMS_CHEAT_ERROR_ABUSED);
                            break;
                        case "sameproblemalreadyposted":
                            errMsg = getString(R.string.REPORTPROBLEMS_CHEAT_ERROR_SAME_ALREADY_POSTED);
                            break;
                    }

                    String msgErrorAll = getString(R.string.REPORTPROBLEMS_CHEAT_ERROR, errMsg);
                    ToastManager.showErrorToast(msgErrorAll, Toast.LENGTH_LONG);
                } break;

                // The button is not re-enabled here, because the activity finishes right after the
                // toast.
                case "GENERAL_REPORTPROBLEM":
                    // Hide progress bar
                    mProgressBar.setVisibility(View.GONE);

                    // Display a "Success" toast
                    ToastManager.showSuccessToast(getString(R.string.REPORTPROBLEMS_CHEAT_SUCCESS), Toast.LENGTH_LONG);

                    // Finish the activity
                    finish();

                    break;

                case "GENERAL_LAST_MATCHS_24H":
                    // Guard in case the list arrives when the spinner field has not been set.
                    if(mGamesSpinner == null)
                        break;

                    // Each entry in "_list" becomes one ReportGame, in the order received; an
                    // empty list gives an empty spinner, and the click handler then rejects
                    // validation.
                    ArrayList<AppHashMap> gamesHmap = appMessage.hmap.getArrayListHmap("_list");
                    ArrayList<ReportGame> games = new ArrayList<>();

                    for (AppHashMap hmap : gamesHmap) {
                        ReportGame game = new ReportGame();
                        game.id = hmap.getInt("id");
                        game.opponentPseudo = hmap.getString("opponentPseudo");
                        game.opponentElo = hmap.getString("opponentElo");
                        game.playerElo = hmap.getString("playerElo");
                        game.playerColor = hmap.getString("playerColor");
                        game.dateGmt = hmap.getString("dateGmt");
                        game.result = hmap.getString("result");
                        game.numHalfMoves = hmap.getInt("numHalfMoves");
                        games.add(game);
                    }

                    // The receiver's context is used to build the adapter; the row layout comes
                    // from the app's resources and the dropdown rows from the platform layout.
                    ArrayAdapter<ReportGame> dataAdapter = new ArrayAdapter<>(context, R.layout.simple_spinner_item, games);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mGamesSpinner.setAdapter(dataAdapter);
                    break;
            }
        }
    }
}
