/*
 * Shows the subscription renewal screen and carries each in-app purchase from the button click
 * through a signature check, a state check, registration on the website and consumption of the
 * product. onCreate builds one row per fixed product id, leaves the list disabled, creates the
 * BillingProcessor with this activity as its handler and replays owned purchases.
 * onBillingInitialized enables the list and rebuilds the rows with store price details. Each new
 * or restored purchase goes to a ProcessPurchase background task, whose onPostExecute re-enables
 * the list, logs through NetworkFactory and shows a toast. A local "APPMSG_SUBSCRIPTION" broadcast
 * with id SUBSCRIPTION_UPDATED redraws the membership text.
 */
package com.eltatec.shared.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseData;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.anjlab.android.iab.v3.SkuDetails;
import com.eltatec.R;
import com.eltatec.base.activity.ExtendedActivity;
import com.eltatec.config.Globals;
import com.eltatec.lib.AppMessage;
import com.eltatec.lib.Utils;
import com.eltatec.lib.network.NetworkFactory;
import com.eltatec.managers.SubscriptionManager;
import com.eltatec.managers.ToastManager;
import com.eltatec.managers.UserInfoManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseActivity extends ExtendedActivity implements BillingProcessor.IBillingHandler {

    /**
     * Fixed product ids in display order. Both onCreate and onBillingInitialized turn each id into
     * a label through their own switch, so a new id needs a case in both switches or its row keeps
     * an empty name. The same list is also the query sent to getPurchaseListingDetailsAsync.
     */
    private static List<String> mArrProductsId = Arrays.asList("android_subscription1month", "android_subscription3months", "android_subscription6months", "android_subscription1year");
    /**
     * Created only in onCreate when the billing service is available, and released and nulled in
     * onDestroy.
     */
    private BillingProcessor        mBp = null;
    /**
     * Set once in onCreate. False means the fallback layout is shown and the text views and list
     * stay null, so updateMembershipInfos, enablePurchase and the click listener all check it
     * first.
     */
    private boolean                 mBillingEnabled = false;
    /**
     * Whether the product list should accept input. enablePurchase writes it and updateUIProducts
     * applies it to mLvProducts.
     */
    private boolean                 mPurchaseEnabled = false;

    /**
     * Backing list for mProductsAdapter. The adapter holds this same list object, so clearing or
     * adding here and then calling notifyDataSetChanged changes the rows on screen.
     */
    private ArrayList<Product>      mProducts = new ArrayList<>();
    ProductAdapter                  mProductsAdapter = null;
    ListView                        mLvProducts = null;

    TextView                        tvIntro = null;
    TextView                        tvValidity = null;
    TextView                        tvPseudo = null;
    TextView                        tvExpirationDate = null;


// ----------------------------------------------------------------------------
// Activity Core
// ----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTabs.setVisibility(View.GONE);


        // check if billing is enabled; if not, fall back to the "billing not enabled" layout
        // at the end of this block, it is safe to initialize mBillingEnabled variable to true
        if (!BillingProcessor.isIabServiceAvailable(PurchaseActivity.this)) {
            mBillingEnabled = false;
            // The fallback layout has none of the ids looked up below, which is why onCreate
            // returns here before the views, adapter, billing instance and receiver are set up.
            View dynamicContent = getLayoutInflater().inflate(R.layout.purchase_alternative_billing_not_enabled, null, false);
            frameLayout.addView(dynamicContent);
            return;
        }
        mBillingEnabled = true;


        View dynamicContent = getLayoutInflater().inflate(R.layout.shared_purchase_activity, null, false);
        frameLayout.addView(dynamicContent);

        // get the views
        tvPseudo = (TextView) findViewById(R.id.pseudo);
        tvIntro = (TextView) findViewById(R.id.intro_text);
        tvExpirationDate = (TextView) findViewById(R.id.currentSubscription);
        tvValidity  = (TextView) findViewById(R.id.validity_text);
        mLvProducts = (ListView)findViewById(R.id.products);

        // Rows built here have no SkuDetails yet, so their buttons show no price until
        // onBillingInitialized replaces them.
        mProducts.clear();
        for( String productId: mArrProductsId ) {
            Product product = new Product();

            product.productId = productId;

            // An id without a case keeps productName as "" and shows an empty label.
            switch( product.productId ) {
                case "android_subscription1month":
                    product.productName = getString(R.string.INAPP_PRODUCT_EXTENDING_1MONTH);
                    break;
                case "android_subscription3months":
                    product.productName = getString(R.string.INAPP_PRODUCT_EXTENDING_3MONTHS);
                    break;
                case "android_subscription6months":
                    product.productName = getString(R.string.INAPP_PRODUCT_EXTENDING_6MONTHS);
                    break;
                case "android_subscription1year":
                    product.productName = getString(R.string.INAPP_PRODUCT_EXTENDING_1YEAR);
                    break;
            }

            mProducts.add(product);
        }

        mProductsAdapter = new ProductAdapter(PurchaseActivity.this, R.layout.shared_purchase_activity_item, mProducts);
        mLvProducts.setAdapter(mProductsAdapter);

        ViewGroup.LayoutParams params = mLvProducts.getLayoutParams();
        // The height is fixed to 49 dp per row, so the list is exactly as tall as its rows at that
        // size: the four products give 196 dp, converted to pixels.
        params.height = Globals.convertDpToPixel(49) * mProducts.size();
        mLvProducts.setLayoutParams(params);
        mLvProducts.requestLayout();

        // Must follow the assignment of mLvProducts, because enablePurchase ends in
        // updateUIProducts. The list then stays disabled until onBillingInitialized,
        // onBillingError or a finished purchase task enables it.
        enablePurchase( false );

        // create a new billing instance
        mBp     = new BillingProcessor(this, Globals.getBillingLicenceKey(), this);

        // Called directly once mBp exists, so owned purchases are sent to the server again each
        // time this screen is created, and not only when the library reports a restore.
        onPurchaseHistoryRestored();


        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only this filter action is registered. onReceive then picks the message by its id.
        IntentFilter filter = new IntentFilter("APPMSG_SUBSCRIPTION");
        mAppMessageReceiver = new LocalAppMessageReceiver();
        localBroadcastManager.registerReceiver(mAppMessageReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Still null when onCreate took the fallback path and returned before registering.
        if (mAppMessageReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAppMessageReceiver);
            mAppMessageReceiver = null;
        }

        // release everything
        localBroadcastManager = null;
        mProducts = null;
        mProductsAdapter = null;
        mLvProducts = null;
        tvIntro = null;
        tvValidity = null;
        tvPseudo = null;
        tvExpirationDate = null;

        // Null in the fallback path, since the processor is only created when billing is
        // available.
        if (mBp != null) {
            mBp.release();
            mBp = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks for a fresh expiration date, while the next call shows the value stored now. The
        // receiver below redraws the text when a SUBSCRIPTION_UPDATED message arrives.
        SubscriptionManager.requestUpdateExpirationDate();
        updateMembershipInfos();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fills the validity text, expiration date, pseudo and intro from SubscriptionManager and
     * UserInfoManager. It returns early in the fallback layout, where those views do not exist.
     */
    private void updateMembershipInfos() {
        if (!mBillingEnabled) {
            return;
        }

        String expirationDate = SubscriptionManager.getExpirationDate();
        // An empty stored date means no valid subscription: the expired text is shown and the date
        // row is hidden.
        if (expirationDate.isEmpty()) {
            tvValidity.setText(R.string.renew_subscription_validity_expired);
            tvExpirationDate.setVisibility(View.GONE);
        } else {
            tvValidity.setText(R.string.renew_subscription_validity_valid);
            // date style and time style
            expirationDate = Utils.getLocaleDateTimeAffFromDate14(expirationDate, 3, 3);
            tvExpirationDate.setText(expirationDate);
            tvExpirationDate.setVisibility(View.VISIBLE);
        }

        tvPseudo.setText(getString(R.string.renew_pseudo, UserInfoManager.getPseudo()));
        tvIntro.setText(getString(R.string.renew_intro, UserInfoManager.getPseudo()));
    }

    /**
     * Records the flag and applies it to the list. It does nothing in the fallback layout because
     * mLvProducts is null there.
     */
    private void enablePurchase( boolean isEnabled ) {
        if (!mBillingEnabled) {
            return;
        }

        mPurchaseEnabled = isEnabled;
        updateUIProducts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; close this screen.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

// ----------------------------------------------------------------------------
// UI
// ----------------------------------------------------------------------------
    public class ProductAdapter extends ArrayAdapter<Product> {

        /**
         * One listener is shared by every row. The clicked row's Product comes from the button tag
         * that getView sets each time it binds a row.
         */
        private View.OnClickListener                mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Product     product = (Product)v.getTag();
                final String pseudo = UserInfoManager.getPseudo();

                // Clicks do nothing when the tag is missing, billing is off or the player is a
                // guest. No message is shown in those cases.
                if( product != null && mBillingEnabled && !UserInfoManager.isPlayerGuest() ) {
                    // An empty pseudo stops the purchase with an error toast and an "abandonned"
                    // log line sent through NetworkFactory. The list stays enabled because
                    // enablePurchase has not been called yet.
                    if (pseudo.isEmpty()) {
                        String msg = getString(R.string.BILLING_USERNAME_EMPTY);
                        showPurchaseError(msg);

                        NetworkFactory.sendCommand("log androidpmt abandonned  [" + msg + "] \n");
                        return;
                    }

                    final String          productId = product.productId;

                    // disable purchase buttons
                    enablePurchase( false );

                    // remember the user that was logged in at the time the purchase was initiated
                    Globals.setPreferenceVariable( "pseudo_last_purchase", pseudo );

                    // launch purchase
                    mBp.purchase( PurchaseActivity.this, productId );
                }
            }
        };

        private int                                 layoutResourceId;

        public ProductAdapter( Context context, int layoutResourceId, List<Product> data) {
            super(context, layoutResourceId, data);

            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View        row;
            TextView    name;
            Button      btn;

            // A recycled row is reused as is, so the label, tag and listener are all set again on
            // every call.
            if(convertView == null) {
                LayoutInflater      inflater = getLayoutInflater();

                row = inflater.inflate(layoutResourceId, parent, false);
            } else {
                row = convertView;
            }

            name        = (TextView)row.findViewById(R.id.label);
            btn         = (Button)row.findViewById(R.id.btn);

            Product       product = getItem(position);
            btn.setTag(product);

            name.setText( product.productName );
            // Until store details exist for the product, the button keeps whatever text the
            // inflated or recycled row already had.
            if( product.details != null )
                btn.setText( product.details.priceText );
            btn.setOnClickListener( mOnClickListener );

            return row;
        }

    }

    private class Product {
        public String                       productId = "";
        public String                       productName = "";

        /**
         * Filled only by onBillingInitialized from the store listing, and supplies the price text
         * shown on the button.
         */
        SkuDetails                          details = null;
    }

    /**
     * Parsed server reply. success becomes true only on an "OK" line, and errorCode holds the
     * whole "KO" line or a fixed code.
     */
    private class ProcessPurchaseServerReturn {
        public boolean              success = false;
        public String               errorCode = "";
        public String               errorMessage = "";
        public String               newExpirationDate = "";
    }

    /**
     * Result of the background task. It keeps the input params so onPostExecute can log the
     * pseudo, product id and order id.
     */
    private class ProcessPurchaseReturn {
        public boolean                      success = false;
        public ProcessPurchaseParams        params = null;
        public String                       errorCode = "";
    }

    /**
     * trMode decides the "(restored)" log tag, the success toast and the isTrRestored form field
     * sent to the server.
     */
    private class ProcessPurchaseParams {
        public static final int             TRANSACTION_MODE_NORMAL = 1;
        public static final int             TRANSACTION_MODE_RESTORED = 2;

        public String                       pseudo = "";
        public PurchaseInfo                 purchaseInfo = null;
        public int                          trMode = TRANSACTION_MODE_NORMAL;
    }

    /**
     * Runs the checks and the network request off the UI thread. A new instance is created for
     * every purchase, because an AsyncTask instance can be executed only once.
     */
    private class ProcessPurchase extends AsyncTask<ProcessPurchaseParams, Void, ProcessPurchaseReturn > {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ProcessPurchaseReturn doInBackground(ProcessPurchaseParams... params) {
            ProcessPurchaseReturn ppr = new ProcessPurchaseReturn();
            ppr.params = params[0];


            String          pseudo = params[0].pseudo;
            int             trMode = params[0].trMode;
            PurchaseInfo    purchaseInfo = params[0].purchaseInfo;

            // verify the purchase signature against the purchase data
            if (!mBp.isValidPurchaseInfo(purchaseInfo)) {
                ppr.success = false;
                ppr.errorCode = "invalid_transaction";

                return ppr;
            }

            // now let's check the status of the transaction to make sure that it is ok for us
            if (purchaseInfo.purchaseData.purchaseState != PurchaseState.PurchasedSuccessfully) {
                ppr.success = false;
                ppr.errorCode = "invalid_state";

                return ppr;
            }

            // validate w/ server
            ProcessPurchaseServerReturn     trServerResult = validateTransactionOnServer(purchaseInfo, trMode, pseudo);
            if( !trServerResult.success ) {
                ppr.success = false;
                // The server code gets a prefix, so an I/O failure is reported as
                // "server_save_ioexception" and a reply line "KO x" as "server_save_KO x".
                ppr.errorCode = "server_save_" + trServerResult.errorCode;

                return ppr;
            }

            // push the new expiration date
            SubscriptionManager.setExpirationDate( trServerResult.newExpirationDate );

            // consume the product so that it can be purchased again
            final String    productIdToConsume = purchaseInfo.purchaseData.productId;
            // Consuming the product lets the same id be bought again. Both listener methods are
            // empty, so the task reports success without waiting for consumption to finish.
            mBp.consumePurchaseAsync(productIdToConsume, new BillingProcessor.IPurchasesResponseListener() {
                @Override
                public void onPurchasesSuccess() {
                }

                @Override
                public void onPurchasesError() {
                }

            });

            ppr.success = true;
            return ppr;
        }

        @Override
        protected void onPostExecute(ProcessPurchaseReturn result) {
            super.onPostExecute(result);

            // reenable purchase
            enablePurchase( true );

            // log
            if( result.success ) {
                // For a restored order the tag is followed directly by the pseudo, giving "log
                // androidpmt ok (restored)<pseudo> <productId> <orderId>". A normal purchase has
                // nothing between "ok " and the pseudo.
                NetworkFactory.sendCommand( "log androidpmt ok " +
                                            ((result.params.trMode == ProcessPurchaseParams.TRANSACTION_MODE_RESTORED) ? "(restored)" : "") +
                                            result.params.pseudo + " " +
                                            result.params.purchaseInfo.purchaseData.productId + " " +
                                            result.params.purchaseInfo.purchaseData.orderId + "\n");

                // show result to user
                if (result.params.trMode != ProcessPurchaseParams.TRANSACTION_MODE_RESTORED) {
                    showPurchaseSuccess();
                } else {
                    showPurchaseRestoredSuccess();
                }

                // Asks for a fresh expiration date after the server accepted the purchase.
                SubscriptionManager.requestUpdateExpirationDate();
            } else {
                NetworkFactory.sendCommand( "log androidpmt err " +
                                            ((result.params.trMode == ProcessPurchaseParams.TRANSACTION_MODE_RESTORED) ? "(restored)" : "") +
                                            " [" + result.errorCode + "] " +
                                            result.params.pseudo + " " +
                                            result.params.purchaseInfo.purchaseData.productId + " " +
                                            result.params.purchaseInfo.purchaseData.orderId + "\n");

                // Shows the same error code that was logged, for example "invalid_state".
                showPurchaseError( getString(R.string.PURCHASE_ERROR_CODE, result.errorCode) );
            }
        }

    }

    /**
     * Sends the signed purchase data as a form body to the website endpoint and reads the reply
     * line by line. It runs on the background thread of ProcessPurchase and reports failures
     * through the returned object instead of throwing.
     */
    private ProcessPurchaseServerReturn validateTransactionOnServer(PurchaseInfo purchaseInfo, int trMode, String pseudo) {
        ProcessPurchaseServerReturn result = new ProcessPurchaseServerReturn();

        final PurchaseData  purchaseData = purchaseInfo.purchaseData;
        final String productId = purchaseData.productId;
        final String purchaseToken = purchaseData.purchaseToken;
        final String responseData = purchaseInfo.responseData;
        final String signature = purchaseInfo.signature;
        // Sent as "1" for a restored order and "0" for a new one.
        final Boolean isTrRestored = (trMode == ProcessPurchaseParams.TRANSACTION_MODE_RESTORED);

        try {
            // Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&".
            // nwPseudo carries the network login, which can differ from the pseudo chosen by the
            // caller.
            String data = URLEncoder.encode("responseData", "UTF-8") + "=" + URLEncoder.encode(responseData, "UTF-8");
            data += "&" + URLEncoder.encode("signature", "UTF-8") + "=" + URLEncoder.encode(signature, "UTF-8");
            data += "&" + URLEncoder.encode("pseudo", "UTF-8") + "=" + URLEncoder.encode(pseudo, "UTF-8");
            data += "&" + URLEncoder.encode("nwPseudo", "UTF-8") + "=" + URLEncoder.encode(NetworkFactory.getCurrentLogin(), "UTF-8");
            // getPackageInfo is the call that can throw NameNotFoundException, which is caught
            // below.
            data += "&" + URLEncoder.encode("appVersion", "UTF-8") + "=" + URLEncoder.encode(getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0).versionName, "UTF-8");
            data += "&" + URLEncoder.encode("isTrRestored", "UTF-8") + "=" + URLEncoder.encode(isTrRestored ? "1" : "0", "UTF-8");

            URL         url = new URL(Globals.getWebsiteUrl() + "/inapp/registerAndroidPaiement.php");
            URLConnection conn = url.openConnection();
            conn.setDoInput(true);
            // Turning on output makes the HTTP connection send the form as a POST body.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            // The body is flushed before getInputStream, which sends the request and waits for the
            // reply.
            wr.flush();

            BufferedReader  reader= new BufferedReader(new InputStreamReader(conn.getInputStream()));
            result.success = false;
            String line;
            // Lines are handled in order and later status lines override earlier ones. "OK" and
            // then "KO x" ends as a failure, while "KO x" and then "OK" ends as a success that
            // still carries errorCode "KO x". substring(8) removes the eight characters of
            // "EXPDATE ".
            while ((line = reader.readLine()) != null) {
                // status lines: OK, KO or EXPDATE <date>
                if (line.startsWith("OK")) {
                    result.success = true;
                } else if (line.startsWith("EXPDATE ")) {
                    result.newExpirationDate = line.substring(8);
                } else if (line.startsWith("KO")) {
                    result.success = false;
                    result.errorCode = line;
                    result.errorMessage = "Validation: responded with status NOT OK (" + result.errorCode + ")";
                }
            }

            // A reply with neither an "OK" nor a "KO" line is reported as "notok".
            if (!result.success && result.errorCode.isEmpty()) {
                // no status line received from the server
                result.errorCode = "notok";
                result.errorMessage = "Validation: responded with status NOT OK";
            }

            wr.close();
            reader.close();
        } catch (IOException e) {
            // Covers the connection, the write and the read. errorCode "ioexception" becomes
            // "server_save_ioexception" in doInBackground.
            result.success = false;
            result.errorCode = "ioexception";
            result.errorMessage = e.getStackTrace().toString().replaceAll("(\\t|\\r?\\n)+", " ");
        } catch (PackageManager.NameNotFoundException e) {
            result.success = false;
            result.errorCode = "namenotfoundexception";
            result.errorMessage = e.getStackTrace().toString().replaceAll("(\\t|\\r?\\n)+", " ");
        }

        return result;
    }

// ----------------------------------------------------------------------------
// Billing Manager
// ----------------------------------------------------------------------------
    @Override
    public void onProductPurchased(String productId, PurchaseInfo details) {
        // The pseudo is chosen in order: the one stored when the purchase started, then the
        // current pseudo, then the network login. Since the preference default is the current
        // pseudo, an absent key already gives the current pseudo.
        String          pseudo = Globals.m_preferences.getString( "pseudo_last_purchase", UserInfoManager.getPseudo() );
        if( pseudo == null || pseudo.isEmpty() )
            pseudo = UserInfoManager.getPseudo();
        if( pseudo == null || pseudo.isEmpty() )
            pseudo = NetworkFactory.getCurrentLogin();

        // A new task and a new params object are created for each callback, marked as a normal
        // purchase.
        ProcessPurchase         process = new ProcessPurchase();
        ProcessPurchaseParams   params = new ProcessPurchaseParams();

        params.pseudo = pseudo;
        params.purchaseInfo = details;
        params.trMode = ProcessPurchaseParams.TRANSACTION_MODE_NORMAL;
        process.execute( params );
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // restore purchases
        String          pseudo = Globals.m_preferences.getString( "pseudo_last_purchase", UserInfoManager.getPseudo() );
        // Uses the same pseudo chain as onProductPurchased, so restored orders are registered for
        // the last buyer when one is stored.
        if( pseudo == null || pseudo.isEmpty() )
            pseudo = UserInfoManager.getPseudo();
        if( pseudo == null || pseudo.isEmpty() )
            pseudo = NetworkFactory.getCurrentLogin();

        // When all three sources are empty, nothing is restored.
        if( !pseudo.isEmpty() ) {
            // Every owned product in a successful state is sent through ProcessPurchase again,
            // marked as restored.
            List<String> restoredProductIds = mBp.listOwnedProducts();

            for (String productId : restoredProductIds) {
                PurchaseInfo purchaseInfo = mBp.getPurchaseInfo(productId);

                // Owned products in any other state are skipped, so the task's state check only
                // sees successful ones.
                if (purchaseInfo.purchaseData.purchaseState != PurchaseState.PurchasedSuccessfully)
                    continue;

                // restore the purchase
                System.out.println("[RESTORE OLD ORDER] " + productId + "/" + purchaseInfo.purchaseData.orderId);
                ProcessPurchase         process = new ProcessPurchase();
                ProcessPurchaseParams   params = new ProcessPurchaseParams();

                params.pseudo = pseudo;
                params.purchaseInfo = purchaseInfo;
                params.trMode = ProcessPurchaseParams.TRANSACTION_MODE_RESTORED;
                // One task per owned product, so several tasks can run at once, each showing its
                // own toast.
                process.execute( params );
            }
        }

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if (error != null)
            error.printStackTrace();
        // Default text: the throwable's message, or "code " followed by the number when there is
        // no throwable.
        String msg = (error != null) ? error.getMessage() : "code " + errorCode;

        // billing library error codes
        switch( errorCode ) {
            case 103:
                msg = getString( R.string.BILLING_ERROR_LOST_CONTEXT );
                break;

            case 100:
                msg = getString( R.string.BILLING_ERROR_FAILED_LOAD_PURCHASES );
                break;

            case 101:
                msg = getString( R.string.BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE );
                break;

            case 102:
                msg = getString( R.string.BILLING_ERROR_INVALID_SIGNATURE );
                break;

            case 112:
                msg = getString( R.string.BILLING_ERROR_SKUDETAILS_FAILED );
                break;

            case 111:
                msg = getString( R.string.BILLING_ERROR_CONSUME_FAILED );
                break;

            case 104:
                msg = getString( R.string.BILLING_ERROR_INVALID_MERCHANT_ID );
                break;
        }

        showPurchaseError( msg );
        // Re-enabled after any billing error so the user can try again.
        enablePurchase( true );
    }

    private void showPurchaseError( String msg ) {
        // The detail text is placed inside the PURCHASE_FAILED format string.
        ToastManager.showErrorToast( getString(R.string.PURCHASE_FAILED, msg), Toast.LENGTH_LONG);
    }

    private void showPurchaseSuccess(  ) {
        ToastManager.showSuccessToast( getString(R.string.PURCHASE_SUCCESSFULL), Toast.LENGTH_LONG);
    }

    private void showPurchaseRestoredSuccess( ) {
        ToastManager.showSuccessToast( getString(R.string.PURCHASE_RESTORED_SUCCESSFULL), Toast.LENGTH_LONG);
    }

    /**
     * Called by the library when it is ready. Enabling the list comes first, then the rows are
     * rebuilt from the store listing.
     */
    @Override
    public void onBillingInitialized() {
        // At this point we can query the billing library for product details and purchases details.
        enablePurchase( true );

        ArrayList<String>     productIds = new ArrayList<String>();
        productIds.addAll( mArrProductsId );

        // The placeholder rows from onCreate are removed before the request. The list is filled
        // again only inside onSkuDetailsResponse.
        mProducts.clear();
        mBp.getPurchaseListingDetailsAsync(productIds, new BillingProcessor.ISkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(List<SkuDetails> skuDetails) {
                // Only products the store returns get a row, in the order the store returns them,
                // each with its price details attached.
                for (SkuDetails details : skuDetails) {
                    Product product = new Product();

                    product.productId = details.productId;
                    switch( product.productId ) {
                        case "android_subscription1month":
                            product.productName = getString(R.string.INAPP_PRODUCT_EXTENDING_1MONTH);
                            break;
                        case "android_subscription3months":
                            product.productName = getString(R.string.INAPP_PRODUCT_EXTENDING_3MONTHS);
                            break;
                        case "android_subscription6months":
                            product.productName = getString(R.string.INAPP_PRODUCT_EXTENDING_6MONTHS);
                            break;
                        case "android_subscription1year":
                            product.productName = getString(R.string.INAPP_PRODUCT_EXTENDING_1YEAR);
                            break;
                    }

                    product.details = details;
                    mProducts.add(product);
                }

                // Needed because mProducts was changed directly, outside the adapter.
                mProductsAdapter.notifyDataSetChanged();

                updateUIProducts();
            }

            @Override
            public void onSkuDetailsError(String error) {
                // Nothing is rebuilt on error, and mProducts was already cleared before the
                // request.
                System.out.println("onSkuDetailsError " + error);
            }
        });
    }

    /**
     * Applies mPurchaseEnabled to the whole list. It is called only through enablePurchase and
     * after product details arrive.
     */
    private void updateUIProducts() {
        // update ui products
        mLvProducts.setEnabled( mPurchaseEnabled );
    }

// ----------------------------------------------------------------------------
// Purchase events reactivity
// ----------------------------------------------------------------------------
    LocalBroadcastManager localBroadcastManager = null;
    /**
     * Non-null only while registered, which lets onDestroy tell whether to unregister it.
     */
    private LocalAppMessageReceiver mAppMessageReceiver = null;

    public class LocalAppMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "msg" extra carries an AppMessage. Only the SUBSCRIPTION_UPDATED id is handled
            // and any other id is ignored.
            AppMessage      appMsg = (AppMessage)intent.getParcelableExtra("msg");

            switch( appMsg.id ) {
                case "SUBSCRIPTION_UPDATED":
                    updateMembershipInfos();
                    break;
            }
        }
    }
}
