/*
 * Handles the in-app purchase screen by binding to the Play Store billing service and driving two
 * background tasks. When the binding connects, GetPurchasedProductDetails asks for owned items;
 * BuyProduct is started from the buy button and opens the store's purchase screen, whose result
 * comes back through onActivityResult. Both paths store the product id, scrambled by getEString,
 * under "rating_working" in the "rating" preferences, then restart SplashScreen and close this
 * activity. Both tasks call mService, so they work only after onServiceConnected has set it, and
 * onPause releases the binding again.
 */
package com.zalraren.anytimefloatingtube;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAds extends AppCompatActivity {


    /**
     * Billing interface set in onServiceConnected and cleared in onServiceDisconnected; it stays
     * null until the bind completes.
     */
    IInAppBillingService mService;
    /**
     * Set to true as soon as bindService is requested; nothing in this class sets it back to
     * false.
     */
    Boolean mIsBounded = false;
    ProgressDialog pd;
    ServiceConnection mServiceConn;
    /**
     * Alphabet that getRandomString picks filler characters from.
     */
    private static final String GENERATEDKEY="0123456789qwertyuiopasdfghjklzxcvbnm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow);


        // Shared by BuyProduct, which shows it, and onPause, which hides it when the store's
        // purchase screen comes to the front.
        pd = new ProgressDialog(this);
        pd.setMessage("Loading...");
        //for making connection between inapp billing of store
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Owned purchases can only be queried once the service is available, so the query
                // is started from here rather than from onCreate.
                mService = IInAppBillingService.Stub.asInterface(service);
                new GetPurchasedProductDetails().execute();
            }
        };

        // Binding is asynchronous; onServiceConnected fires later.
        doBindService();
        findViewById(R.id.buyItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // getDString keeps only every other character of the decoded text, so the product
               // id passed to BuyProduct is half the length of the decoded string.
               new BuyProduct(getDString("cnZlM21sbzR2dWUxX2Rhc2xlbHdfN2FoZGtzcw==")).execute();
            }
        });
    }

    /**
     *For backButton
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    //to create android inapp service and store connection
    private void doBindService() {
        // Explicit action plus package limits the bind to the Play Store's billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
       bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        mIsBounded = true;
    }

    //to release resources
    private void doUnBindService() {
        try {
            // Both onPause and onDestroy call this, so the catch absorbs what unbindService throws
            // when the connection was already released earlier.
            if (mIsBounded && mService != null)
                unbindService(mServiceConn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //for back press
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    //for releasing resources
    @Override
    public void onDestroy() {
        super.onDestroy();
        doUnBindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        doUnBindService();
        // The dialog was shown by BuyProduct and would otherwise stay visible behind the purchase
        // screen.
        if (pd.isShowing())
            pd.dismiss();
    }


    /**
     *Callback method when in app ordered is performed
     *getting all the details of product and storing info in shared preference.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w("DATA", "is " + data.toString());

        // 1001 is the request code BuyProduct passes to startIntentSenderForResult, so only that
        // purchase flow is handled here.
        if (requestCode == 1001) {

            // Falls back to 0 if the extra is absent; the value is only logged and is not used to
            // decide anything.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            Log.w("responseCode", "is " + responseCode);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            Log.w("purchaseData", "is " + purchaseData);
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.w("dataSignature", "is " + dataSignature);


            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    // The id is stored scrambled, e.g. "ab" becomes the Base64 of "a?b?" with
                    // random filler characters in the ? positions.
                    String encodeString= getEString(sku);
                    SharedPreferences preferences =getSharedPreferences("rating",MODE_PRIVATE);
                    SharedPreferences.Editor editor=preferences.edit();
                    editor.putString("rating_working",encodeString);
                    editor.commit();
                    //storing purchased value

                    Toast.makeText(getApplicationContext(), "Product Purchase Successful.", Toast.LENGTH_LONG).show();

                    //for restarting the splash screen for checking the purchase details
                    Intent intent = new Intent(this, SplashScreen.class);
                    // CLEAR_TOP removes activities above an existing SplashScreen, so the splash
                    // runs again and can read the newly stored value.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                } catch (JSONException e) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setMessage("Fail to parse data ");
                    alert.create().show();
                    Toast.makeText(getApplicationContext(), "Fail to parse purchase data.", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }


            }
        }
    }

    /**
     * Runs the owned-purchases query off the main thread, then records each owned item on the main
     * thread.
     */
    private class GetPurchasedProductDetails extends AsyncTask<String, String, Bundle> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * This will return the bundle for in-app purchases.
         */
        @Override
        protected Bundle doInBackground(String... strings) {
            try {
                // API version 3, item type "inapp"; a null continuation token asks for the first
                // page of results.
                return mService.getPurchases(3, getPackageName(), "inapp", null);
            } catch (RemoteException e) {
                Log.w("error", "is " + e);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            // A RESPONSE_CODE of 0 is the billing API's success value; any other code leaves the
            // screen unchanged.
            int response = bundle.getInt("RESPONSE_CODE");
            if (response == 0) {

                ArrayList<String> list = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");

                Log.w("continuationToken", "items are data:" + continuationToken);
                // The three lists are read by the same index, so entry i of each describes one
                // purchase. If no purchases are returned, the loop body never runs and the
                // activity stays open.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    //getting product details of purchased items
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    final String sku = list.get(i);
                    String encodeString= getEString(sku);
                    SharedPreferences preferences =getSharedPreferences("rating",MODE_PRIVATE);
                    SharedPreferences.Editor editor=preferences.edit();
                    // Each pass writes the same key, so with several purchases the last item's
                    // encoded id is the one kept.
                    editor.putString("rating_working",encodeString);
                    editor.commit();

                    Log.w("purchased", "items are \n data:" + purchaseData + "\n Signature:" + signature + "\n Sku:" + sku+ " \n Encoded"+encodeString);

                    // The restart and finish run inside the loop, so they happen once per owned
                    // item.
                    Intent intent = new Intent(RemoveAds.this, SplashScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
    }

    /**
     * Builds a string of keylength characters, each chosen at random from GENERATEDKEY.
     */
    private String getRandomString(int keylength) {
        Random random=new Random();
        final StringBuilder sb = new StringBuilder(keylength);
        for( int i = 0; i< keylength; i++ )
            sb.append( GENERATEDKEY.charAt( random.nextInt(GENERATEDKEY.length()) ) );
        return sb.toString();
    }

    /**
     * Output length grows with the input: a 3-character id becomes 6 characters before Base64,
     * which encodes them as 8 characters.
     */
    public  String getEString(String item){
        byte[] messageBytes;

        // The filler is the same length as the input, so every input character gets exactly one
        // filler character after it.
        String temp=getRandomString(item.length());
        Log.d("TAG", "getEString: temp"+temp);
        StringBuilder combined=new StringBuilder(temp.length()*2);

        // Writes the input and filler in alternating order: input "xy" with filler "Q7" gives
        // "xQy7".
        for(int i=0;i<temp.length();i++){
            combined.append(item.charAt(i));
            combined.append(temp.charAt(i));
        }
        Log.d("TAG", "getEString: combined: "+combined.toString());
        // Flag 0 is Base64.DEFAULT; getDString uses the same flag when decoding.
        messageBytes = Base64.encode(combined.toString().getBytes(StandardCharsets.UTF_8), 0);
        return new String(messageBytes,StandardCharsets.UTF_8);
    }

    /**
     * Reverses getEString: decodes the Base64, then keeps the characters at even positions and
     * drops the filler at odd positions.
     */
    public String  getDString(String item){
        byte[] messageBytes;
        messageBytes=Base64.decode(item,0);
        String data= new String(messageBytes,StandardCharsets.UTF_8);
        Log.d("TAG", "getDString: data: "+data);
        String actualData="";
        // Stepping by 2 from index 0 keeps positions 0, 2, 4 and so on, e.g. "xQy7" gives "xy".
        for(int i=0;i<data.length();i+=2){
            actualData=actualData+data.charAt(i);
        }
        return actualData;
    }
    /**
     * Requests a buy intent for one product off the main thread, then launches the store's
     * purchase screen from the main thread.
     */
    private class BuyProduct extends AsyncTask<String, String, Bundle>{

        String productId;

       public BuyProduct(String productId){
           this.productId=productId;
       }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
           pd.setTitle("Buying Item...");
            pd.show();
        }

        @Override
        protected Bundle doInBackground(String... strings) {
            try {
                // An empty developer payload is sent, so no extra data comes back in the purchase
                // record for onActivityResult.
                return mService.getBuyIntent(3, getPackageName(), productId, "inapp", "");

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bundle bundle) {
            super.onPostExecute(bundle);
            Log.w("DATABUY", "is " + bundle);

            // A RemoteException makes doInBackground return null, and in that case no purchase
            // screen is opened.
            if (bundle != null) {
                PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
                try {
                    // The three trailing zeros add no intent flags; the request code 1001 routes
                    // the outcome to onActivityResult.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
