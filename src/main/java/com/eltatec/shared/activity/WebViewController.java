/*
 * Hosts an AdvancedWebView that shows one in-app page, chosen by the "page" extra of the starting
 * intent. onCreate inflates the webview layout into the base activity's frameLayout and sets the
 * title. Most pages are loaded with a GET URL built from Globals.getWebsiteUrl(), a path and the
 * two-letter language code. The support and profile pages instead POST the user's pseudo and
 * password as form data, and "CUSTOM" takes both title and URL from the extras. The activity is
 * its own web view listener: it hides the progress bar when a page finishes or fails, and destroys
 * the view in onDestroy.
 */
package com.eltatec.shared.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.config.Globals;
import com.eltatec.lib.Utils;
import com.eltatec.managers.ToastManager;
import com.eltatec.managers.UserInfoManager;

import im.delight.android.webview.AdvancedWebView;

import java.nio.charset.Charset;

public class WebViewController extends ExtendedActivity implements AdvancedWebView.Listener {
////////////////////////////////////////////////////////////////////////////
//                               FIELDS                                   //
////////////////////////////////////////////////////////////////////////////
    AdvancedWebView mWebView = null;
    ProgressBar mProgressBar = null;
    /**
     * This holds the "page" extra and must be present, since switching on a null String throws
     * NullPointerException. A value that matches no case leaves the title unchanged and loads
     * nothing.
     */
    String sPageToDisplay;



    ////////////////////////////////////////////////////////////////////////////
    //                               ACTIVITY PATTERN                         //
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Bundle b = i.getExtras();
        sPageToDisplay = b.getString("page");

        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.webview, null, false);
        // frameLayout is supplied by ExtendedActivity, and the layout must be added to it before
        // the findViewById calls below can find the progress bar and web view.
        frameLayout.addView(v);
        setupActionBar();

        mProgressBar = findViewById(R.id.progressbar);
        mProgressBar.setVisibility(View.VISIBLE);

        mWebView = findViewById(R.id.webview);
        // This routes the page and download callbacks below to this activity.
        mWebView.setListener(this, this);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Overview mode together with a wide viewport zooms the page out to fit its content width
        // on screen.
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        switch(sPageToDisplay)
        {
            case "FAQ":
                setTitle(getString(R.string.FAQ_TITLE));
                mWebView.loadUrl(Globals.getWebsiteUrl()+"/inapp/qa.php?lang="+Utils.getLanguageIso2());
                break;
            case "CONTACT_SUPPORT":
                setTitle(getString(R.string.CONTACT_SUPPORT_TITLE));
                // Uri.encode escapes both values so they are valid form fields; for example a
                // pseudo "a b" is sent as "pseudo=a%20b".
                String postData = String.format("pseudo=%1$s&pass=%2$s", Uri.encode(UserInfoManager.getPseudo()), Uri.encode(UserInfoManager.getPassword()));
                mWebView.postUrl(Globals.getWebsiteUrl()+"/inapp/support.php?lang="+Utils.getLanguageIso2(),
                        postData.getBytes(Charset.forName("UTF-8")));
                break;
            case "MODIFY_PROFILE":
                setTitle(getString(R.string.MODIFY_PROFILE_TITLE));
                // postData was declared in the support case; the switch body is one scope, so it
                // is reused here.
                postData = String.format("pseudo=%1$s&pass=%2$s", Uri.encode(UserInfoManager.getPseudo()), Uri.encode(UserInfoManager.getPassword()));
                mWebView.postUrl(Globals.getWebsiteUrl()+"/inapp/compte.php?lang="+Utils.getLanguageIso2(),
                        postData.getBytes(Charset.forName("UTF-8")));
                break;
            case "PASSWORD_LOST":
                setTitle(getString(R.string.LOSTPASSWORD_TITLE));
                mWebView.loadUrl(Globals.getWebsiteUrl()+"/inapp/mdpoublie.php?lang="+Utils.getLanguageIso2());
                break;
            case "USER_AGREEMENT":
                setTitle(getString(R.string.CONVENTION_TITLE));
                mWebView.loadUrl(Globals.getWebsiteUrl()+"/inapp/convention.php?lang="+Utils.getLanguageIso2());
                break;
            case "USER_POLICY":
                setTitle(getString(R.string.POLICY_TITLE));
                mWebView.loadUrl(Globals.getWebsiteUrl()+"/inapp/confidentiality-policy.php?lang="+Utils.getLanguageIso2());
                break;
            case "CUSTOM":
                // title and url are passed as parameters
                String pageTitle = b.getString("title");
                // The "CUSTOM" case needs both the "title" and "url" extras in the same bundle.
                String pageUrl = b.getString("url");
                setTitle(pageTitle);
                mWebView.loadUrl(pageUrl);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mWebView is released after super.onDestroy and then cleared along with the progress bar.
        mWebView.destroy();
        mWebView = null;
        mProgressBar = null;
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onPageFinished(String url) {
        // onPageStarted does nothing, so the bar shown in onCreate is hidden after the first page
        // and is not shown again for later navigations.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        // The web view's error description is shown in a long error toast, after a fixed prefix.
        ToastManager.showErrorToast("Oh no! " + description, Toast.LENGTH_LONG);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        // Download requests are ignored.
        return;
    }

    @Override
    public void onExternalPageRequest(String url) {

    }
}
