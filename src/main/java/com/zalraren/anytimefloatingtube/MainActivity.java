/*
 * Hosts the mobile YouTube site in a WebView and, when the floating option is on, intercepts any
 * watch-page resource load, pulls the video and playlist identifiers out of its URL, writes them
 * to the "PlayingSong" preferences and starts the RemoteView service instead of letting the page
 * play. Toolbar icons store the floating switch and a preferred video quality in the
 * "SettingsOfApp" preferences, and the resource hook reads the switch on every load. A launch
 * counter kept in "AD_COUNTER" and the installer check in isStoreVersion choose among banner and
 * interstitial ad networks, requested five seconds after loading unless RemoteView is already
 * running. Back navigation walks WebView history first, then offers a rating dialog until a rating
 * is stored.
 */
package com.zalraren.anytimefloatingtube;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.github.ybq.android.spinkit.style.Wave;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned only inside TryToConnectToYouTube, so onResume, onBackPressed and the refresh
     * listener depend on that method having run first.
     */
    WebView webView;
    /**
     * The "rating" preferences: the key "rate" is set to "true" by the dialog's "Love it!" button,
     * and "rating_working" is compared in getInterestingFacts.
     */
    SharedPreferences sp1;
    /**
     * Editor for the "PlayingSong" preferences, which receive playingID, PlayListID and isPlaylist
     * just before RemoteView is started.
     */
    SharedPreferences.Editor editor;
    RelativeLayout footer;
    private SwipeRefreshLayout swipe_container;
    ImageView fl,floatingOption,videoQuality,noads;
    Button btnretry;
    ProgressDialog progressBar;
    Intent remoteIntent;
    SharedPreferences.Editor adsSharedPrefEditor;
    SharedPreferences adsSharedPrefs,settingPreference;
    /**
     * Number of times onCreate has run across launches; getAdsforDisplay uses it to pick the
     * interstitial network.
     */
    Integer adCounter;
    private Boolean isNewtworkWorking = false;
    ProgressBar progressBarLoading;
    RelativeLayout adViewContainer;
    private NativeAd nativeAd;
    /**
     * Kept as a field so its listener can show it once loaded and onDestroy can release it.
     */
    private InterstitialAd interstitialAd;
    String facebookAds = "FBAds";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The counter is incremented and committed synchronously on every creation, so the first
        // launch stores 1 and the tenth stores 10, which makes getAdsforDisplay choose the
        // AppLovin interstitial.
        adsSharedPrefs = getSharedPreferences("AD_COUNTER", MODE_PRIVATE);
        adsSharedPrefEditor = getSharedPreferences("AD_COUNTER", MODE_PRIVATE).edit();
        adCounter = adsSharedPrefs.getInt("AdCounter", 0);
        adCounter++;
        adsSharedPrefEditor.putInt("AdCounter", adCounter);
        adsSharedPrefEditor.commit();

        AppLovinSdk.initializeSdk(getApplicationContext());
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID" , false);
        StartAppAd.disableSplash();

        sp1 = getSharedPreferences("rating", 0);
        settingPreference = getSharedPreferences("SettingsOfApp",MODE_PRIVATE);
        noads = findViewById(R.id.noads);
        floatingOption = findViewById(R.id.floatingOption);
        videoQuality = findViewById(R.id.videoquality);
        // Restores the saved quality icon; passing the stored value back through the setter also
        // writes the same value again.
        setImageForVideoQualityIcon(settingPreference.getString("videoQuality","default"));
        videoQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(MainActivity.this, videoQuality);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.quality_list, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Menu titles are turned into the quality tokens the settings store uses,
                        // and the setter both changes the icon and persists the token.
                        setImageForVideoQualityIcon(getStringForQuality(item.getTitle()));
                        return true;
                    }
                    private String getStringForQuality(CharSequence title) {
                        Toast.makeText(MainActivity.this,"Video Quality in floating window set to " + title,Toast.LENGTH_LONG).show();
                        // Maps display titles to tokens, for example 480p to large and 1080p to
                        // hd1080; Auto and any unlisted title fall back to default. The toast
                        // appears for every selection, unlisted ones included.
                        if (title.equals("Auto")){
                            return "default";
                        }else if (title.equals("240p")){
                            return "small";
                        }else if (title.equals("360p")){
                            return "medium";
                        }else if (title.equals("480p")){
                            return "large";
                        }else if (title.equals("720p")){
                            return "hd720";
                        }else if (title.equals("1080p")){
                            return "hd1080";
                        }else return "default";
                    }
                });
                popup.show();
            }
        });
        // Draws the stored floating state; the default of true means a fresh install starts with
        // interception on.
        setImageForFloatingView(settingPreference.getBoolean("floatingOption",true));
        floatingOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the stored flag rather than the icon, and the setter writes back the
                // inverse, so each tap flips the preference that onLoadResource checks.
                boolean isSwitchOn = settingPreference.getBoolean("floatingOption", true);
                setImageForFloatingView(!isSwitchOn);
            }
        });
        progressBarLoading = findViewById(R.id.spin_kit);
        Wave wave = new Wave();
        progressBarLoading.setIndeterminateDrawable(wave);
        // Hidden until onPageStarted; onPageFinished and onReceivedError hide it again.
        progressBarLoading.setVisibility(View.INVISIBLE);
        adViewContainer = findViewById(R.id.adViewContainer);
        footer = findViewById(R.id.footer);

        Log.d("TAG", "onCreate:  onError  is inappPurchased:" + isNewtworkWorking);

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToSetings = new Intent(MainActivity.this,Setting.class);
                startActivity(goToSetings);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });

        // The ad footer and remove-ads button stay hidden until getAdsforDisplay shows them.
        footer.setVisibility(View.GONE);
        noads.setVisibility(View.GONE);
        swipe_container = findViewById(R.id.swipe_container);
        btnretry = findViewById(R.id.taptorefresh);
        btnretry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the retry button, rebuilds the WebView client and reloads the home page,
                // then repeats the same delayed ad check as the startup path.
                if (isNetworkAvailable()){
                    btnretry.setVisibility(View.INVISIBLE);
                    TryToConnectToYouTube();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After 5000 ms, ads are requested only if the floating player service
                            // is not running, so they do not appear once a video has been handed
                            // off.
                            if(!isMyServiceRunning(RemoteView.class)){
                                getInterestingFacts();
                            }
                        }
                    }, 5000);
                }else {
                    showNointernetDialog();
                }

            }
        });

        SharedPreferences prefs=getSharedPreferences("PlayingSong",MODE_PRIVATE);
        editor = prefs.edit();

//Open System Preference to manage system overlay permission
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, drawing overlays needs a permission the user grants; the result
            // of the settings screen returns to onActivityResult with the same request code.
            if (!TutorialActivity.canDrawOverlayViews(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, TutorialActivity.OVERLAY_PERMISSION_REQ_CODE);
            }
        }
        if(isNetworkAvailable()){
            TryToConnectToYouTube();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!isMyServiceRunning(RemoteView.class)){
                        getInterestingFacts();
                    }
                }
            }, 5000);
        }else {
            showNointernetDialog();
        }

        noads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent removeAds = new Intent(MainActivity.this, RemoveAds.class);
                startActivity(removeAds);

            }
        });

    }

    /**
     * Only the six known tokens change the icon; an unknown token leaves the current icon in place
     * but is still stored. commit writes synchronously, so the value is saved when the method
     * returns.
     */
    private void setImageForVideoQualityIcon(String quality){
        SharedPreferences.Editor editor = settingPreference.edit();
        if (quality.equals("default")){
            videoQuality.setImageDrawable(getResources().getDrawable(R.drawable.auto));
        }else if (quality.equals("small")){
            videoQuality.setImageDrawable(getResources().getDrawable(R.drawable.small));
        }else if (quality.equals("medium")){
            videoQuality.setImageDrawable(getResources().getDrawable(R.drawable.medium));
        }else if (quality.equals("large")){
            videoQuality.setImageDrawable(getResources().getDrawable(R.drawable.large));
        }else if (quality.equals("hd720")){
            videoQuality.setImageDrawable(getResources().getDrawable(R.drawable.hd));
        }else if (quality.equals("hd1080")){
            videoQuality.setImageDrawable(getResources().getDrawable(R.drawable.uhd));
        }
        editor.putString("videoQuality",quality);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView paused in onPause, then redraws the floating icon from the stored
        // flag in case it changed while the activity was paused.
        webView.onResume();
        boolean isSwitchOn = settingPreference.getBoolean("floatingOption",true);
        setImageForFloatingView(isSwitchOn);
    }

    /**
     * Sets the icon and persists the flag in one place; apply writes asynchronously, unlike the
     * commit used for the quality token.
     */
    private void setImageForFloatingView(boolean imageForFloatingView) {
        SharedPreferences.Editor editor = settingPreference.edit();
        if (imageForFloatingView){
            floatingOption.setImageDrawable(getResources().getDrawable(R.drawable.floatingon));
            editor.putBoolean("floatingOption",true);
        }else{
            floatingOption.setImageDrawable(getResources().getDrawable(R.drawable.floatingoff));
            editor.putBoolean("floatingOption",false);
        }
        editor.apply();
    }

    /**
     * With isRemoveAds false, the container becomes a link to a fixed store listing; true removes
     * that link, which loadFBBanner does once a real banner has loaded.
     */
    public void setOnClick(View v , Boolean isRemoveAds){
        if (isRemoveAds){
            v.setOnClickListener(null);
        }else {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent viewIntent =
                            new Intent("android.intent.action.VIEW",
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.floatingapp"));
                    startActivity(viewIntent);
                }
            });
        }

    }

    /**
     * Only shows a toast and reveals the retry button; it does not stop any load in progress.
     */
    public void showNointernetDialog(){
        Toast.makeText(getApplicationContext(), "No Internet Connection! Please Check Internet and Try again later.", Toast.LENGTH_SHORT).show();
        btnretry.setVisibility(View.VISIBLE);
    }
     @Override
    public void onPause() {
        // The WebView field is null until TryToConnectToYouTube has run, hence the guard.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

        private void TryToConnectToYouTube(){
            // Pull-to-refresh reloads the current page while it is on youtube.com and otherwise
            // returns to the mobile home page; onPageFinished clears the spinner.
            swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (webView.getUrl().contains("youtube.com")){
                        webView.loadUrl(webView.getUrl());
                    }else {
                        webView.loadUrl("https://m.youtube.com");
                    }
                }
            });
            // The same intent is used both to stop a running RemoteView and to start a new one
            // from onLoadResource.
            remoteIntent = new Intent(this,RemoteView.class);
            webView = findViewById(R.id.webview);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.w("shouldOverrideUrl", url + " is loading");
                    // Returning the default lets the WebView load each link itself, so navigation
                    // stays inside the app.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // From API 23, only failures of the top-level page bring up the error state,
                    // and Google sign-in pages are excluded so their errors do not blank the site;
                    // subresource errors are ignored. In the other branch, every reported error
                    // blanks the page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (request.isForMainFrame() && !request.getUrl().toString().contains("accounts.google.com")){
                            progressBarLoading.setVisibility(View.INVISIBLE);
                            showNointernetDialog();
                            view.loadUrl("about:blank");
                        }
                    }else {
                        progressBarLoading.setVisibility(View.INVISIBLE);
                        showNointernetDialog();
                        view.loadUrl("about:blank");
                    }

                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    Log.w("URL", url);
                    boolean isSwitchOn = settingPreference.getBoolean("floatingOption",true);
                    if(isSwitchOn && (url.contains("youtube.com/watch") && url.contains("v="))){
                        // Leaves the watch page so the video does not also play inside the
                        // WebView; with no history, the home page is loaded instead.
                        if (webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            webView.loadUrl("http://youtube.com");
                        }
                        // Any running RemoteView is stopped, so the startService call below
                        // creates it afresh after the new identifiers are committed.
                        if(isMyServiceRunning(RemoteView.class)){
                            stopService(remoteIntent);
                        }
                        String playListID = null;
                        String playID = null;
                        // Any URL containing "list" is treated as a playlist candidate. The regex
                        // is tried first and the manual list= scan is the fallback, and the video
                        // ID is resolved the same way.
                        if(url.contains("list")){
                            //Get List id
                            playListID = extractPlayList(url);
                            Log.w("idList" ,"Reg="+ playListID);
                            if(playListID == null){
                                playListID = getListIDfromURL(url);
                            }
                            //Get identifier from Url
                            playID = extractYTId(url);

                            Log.w("IDBy" ,"Reg="+ playID);
                            if(playID == null){
                                playID = getIDfromURL(url);
                            }
                            if(playID == null){
                                webView.loadUrl("http://youtube.com");
                            }
                        }

                        // playListID stays null when the URL has no list text or neither extractor
                        // found one, so the URL is stored as a single video.
                        if(playListID == null){
                            String id = extractYTId(url);
                            Log.w("IDBy" ,"Reg="+ id);
                            if(id == null){
                                id  = getIDfromURL(url);
                            }
                            if(id == null){
                                webView.loadUrl("http://youtube.com");
                            }
                            // Committed synchronously, so the values are written before the
                            // service is started below.
                            editor.putString("playingID",id);
                            editor.putBoolean("isPlaylist",false);
                            editor.commit();
                        }else {
                            editor.putString("playingID",playID);
                            editor.putString("PlayListID",playListID);
                            editor.putBoolean("isPlaylist",true);
                            Log.w("DATA", "playID="+playID+"\nPlaylistID"+playListID);
                            editor.commit();
                        }
                        // Hides the ad footer because playback has moved to the floating player.
                        hideInterestingFacts();
                        startService(remoteIntent);
                    }
                    super.onLoadResource(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progressBarLoading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.w("onPageFinished", url + " is loading");
                    super.onPageFinished(view, url);
                    progressBarLoading.setVisibility(View.INVISIBLE);
                    // Clears the pull-to-refresh spinner started by onRefresh once the reloaded
                    // page finishes.
                    if (swipe_container.isRefreshing()){
                        swipe_container.setRefreshing(false);
                    }

                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            // Every call replaces the client and reloads the home page, so a retry always starts
            // from m.youtube.com.
            webView.loadUrl("https://m.youtube.com/");
        }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. At the start of that history, the rating dialog
        // appears until "rate" has been stored, and after that back leaves normally.
        if(webView != null && !webView.getUrl().isEmpty()){
            if (webView.canGoBack()) {
                webView.goBack();
            }else{
                String value = sp1.getString("rate", "");
                if (value.contentEquals(""))
                {
                    show_alert("Rate App", "Rate this app as 5 stars !!");
                }else{
                    super.onBackPressed();
                }
            }
        }else{
            super.onBackPressed();
        }
    }

    public void show_alert(String Title, String Message)
    {
        // Not cancelable, so the user must pick one of the three buttons.
        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();

        alertDialog.setCancelable(false);
        alertDialog.setTitle("Rate App ");
        alertDialog.setMessage("We constantly working to improve this app for you. \n If you like the app,\n Please, Take a moment to rate it.\n Thank you for your support !!");
        // "Later" closes the dialog and finishes the activity without storing a rating, so the
        // dialog returns on the next exit.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                finish();
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Needs work", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens a mail composer with a fixed recipient and subject; if no app handles it,
                // only a toast is shown.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@appmaker.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "improvement");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
                }

            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Love it!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the rating flag before leaving, so onBackPressed stops showing this
                // dialog. The store app link is tried first, and the web URL is the fallback when
                // no app handles market links.
                SharedPreferences.Editor editor = sp1.edit();
                editor.putString("rate", "true");
                editor.commit();
                final String appName = getPackageName();//your application package name
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + appName)));
                }


            }
        });
        alertDialog.show();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }


    /**
     * The lookbehind accepts several URL forms, plain and percent-encoded, and the ID runs until
     * #, &, ? or a newline; for example, watch?v=abc123&t=5 gives abc123. Without a match, it
     * falls back to getIDfromURL.
     */
    public static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern patt = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/|youtu.be\\/|\\/v\\/|watch\\?v%3D|%2Fvideos%2F|embed%\u200c\u200b2F|youtu.be%2F|%2Fv%2F)[^#\\&\\?\\n]*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = patt.matcher(ytUrl);
        if (matcher.find()) {
            vId = matcher.group();
        }else{
            vId = getIDfromURL(ytUrl);
        }
        return vId;
    }

    /**
     * Returns group 1 only when the whole URL matches the pattern and null otherwise, so callers
     * fall back to getListIDfromURL.
     */
    public static String extractPlayList(String url){
        String Id = null;
        Pattern patt = Pattern.compile("/(?:youtube\\.com.*(?:\\?|&)(?:list)=)((?!videoseries)[a-zA-Z0-9_]*)/g",Pattern.CASE_INSENSITIVE);
        Matcher matcher = patt.matcher(url);
        if (matcher.matches()) {
            Id = matcher.group(1);
        }
        return Id;
    }

    public static String getListIDfromURL(String url){
        String BeforeList = "list=";
        String AfterList = "&";
        String ID = "PL2E2FA6F41120FD6D";
        int index = url.indexOf(BeforeList);
        if (index < 0) {
            return null;
        }
        // Appending & ensures indexOf always finds a terminator, so the result keeps the text from
        // list= up to the next & or to the end of the URL.
        String Url = url.substring(index) + AfterList;
        try {
            index = Url.indexOf(AfterList);
            ID = Url.substring(0,index);
        }catch (StringIndexOutOfBoundsException e){
        }
        Log.w("LIST_ID", "is " + ID);
        return ID;
    }

    /**
     * Takes the 13 characters that start at the last v=, that is v= plus an 11-character ID, and
     * strips v=. For example, ...watch?v=abcdefghijk gives abcdefghijk, while a short tail such as
     * v=abc has length 5 and returns null.
     */
    public static String getIDfromURL(String url){
        String ID = url.substring(url.lastIndexOf("v="), Math.min(url.length(), url.lastIndexOf("v=") +13));
        Log.w("ID" , "is " + ID);
        if (ID.length() == 13){
            return ID.replace("v=","");
        }
        return null;
    }

    public void getInterestingFacts(){
        // Both the stored rating_working value and the constant pass through getDString, and ads
        // are requested only when the two decoded values differ.
        if(!getDString(sp1.getString("rating_working","")).equals(getDString("cnZlM21sbzR2dWUxX2Rhc2xlbHdfN2FoZGtzcw=="))){
            getAdsforDisplay();
        }
    }

    public void hideInterestingFacts(){
        footer.setVisibility(View.GONE);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // querying the connection state.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        Boolean isAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (isAvailable) {
            return isAvailable;
        } else {
            return true;
        }
    }

    public void getAdsforDisplay(){
        // Shows the footer with a placeholder background that links to the store until a real
        // banner loads.
        footer.setVisibility(View.VISIBLE);
        noads.setVisibility(View.VISIBLE);
        adViewContainer.setBackgroundResource(R.drawable.bannerads);
        setOnClick(adViewContainer,false);
        // Installs with a recorded installer get the Facebook banner and interstitial, others get
        // StartApp; each Facebook failure falls back to StartApp.
        if (isStoreVersion(getApplicationContext())){
            loadFBBanner();
        }else {
            loadStartAppBanner();
        }
        // Every launch count divisible by ten, such as 10, 20 or 30, shows an AppLovin
        // interstitial; launch 7, for instance, uses the installer-based choice instead.
        if (adCounter % 10 == 0){
            loadApplovinInterstitial();
        }else {
            if (isStoreVersion(getApplicationContext())){
               loadFBInterstitial();
            }else{
                StartAppAd.showAd(MainActivity.this);
            }
        }

    }

    private void loadStartAppBanner() {
        // Hides the Facebook container and its placeholder, so only the StartApp banner view from
        // the layout shows.
        adViewContainer.setVisibility(View.GONE);
        Banner bannerad = findViewById(R.id.startAppBanner);
        bannerad.showBanner();
    }

    private void loadFBBanner() {
        AdView adViewBanner = new AdView(MainActivity.this, "YOUR_FB_BANNER_PLACEMENT_ID",AdSize.BANNER_320_50);
        // Add the ad view to your activity layout
        adViewContainer.addView(adViewBanner);
        // Request an ad
        adViewBanner.loadAd();
        // The listener is attached after loadAd. On error the StartApp banner takes over, and on
        // success the container's store link is removed.
        adViewBanner.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                Log.d(facebookAds, "onError: " + adError);
                loadStartAppBanner();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(facebookAds, "Ad Loaded Successfully");
                setOnClick(adViewContainer,true);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Called when a click is reported to Facebook servers
            }
        });
    }

    private void loadFBInterstitial() {
        interstitialAd = new InterstitialAd(this, "YOUR_FB_INTERSTITIAL_PLACEMENT_ID");
        // The ad is shown as soon as it loads, and a load error falls through to a StartApp
        // interstitial.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                loadStartAppInterstitial();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }
        });
        interstitialAd.loadAd();
    }

    private void loadApplovinInterstitial() {
        AppLovinSdk sdk = AppLovinSdk.getInstance( this);
        // Loads one interstitial and shows it as soon as it arrives; any failure code falls back
        // to StartApp.
        sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {

            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                // Interstitial ad is ready to be shown
                AppLovinInterstitialAd.create( AppLovinSdk.getInstance(MainActivity.this), MainActivity.this).showAndRender(appLovinAd);
            }

            @Override
            public void failedToReceiveAd(int i) {
                loadStartAppInterstitial();
            }
        });

    }

    private void loadStartAppInterstitial(){
        StartAppAd.showAd(MainActivity.this);
    }

    public static boolean isStoreVersion(Context context){
        boolean installerPackageNameState;
        try {
            // A null or empty installer name, or any Throwable from the package manager, counts as
            // not installed from a store.
            installerPackageNameState = !TextUtils.isEmpty(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Throwable e) {
            installerPackageNameState = false;
        }
        return installerPackageNameState;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names against every running service the system reports; passing
        // Integer.MAX_VALUE leaves the list effectively uncapped.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the result of the overlay permission screen opened in onCreate. Without the
     * permission, the activity hands over to the tutorial and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Check if the permission is granted or not.
        if (requestCode == TutorialActivity.OVERLAY_PERMISSION_REQ_CODE) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!TutorialActivity.canDrawOverlayViews(this)) {
                    //If permission is not given,  Show toast and finish the activity
                    Toast.makeText(getApplicationContext(), "Sorry, Without Permission We can not run", Toast.LENGTH_SHORT).show();
                    Intent tutorial = new Intent(MainActivity.this, TutorialActivity.class);
                    startActivity(tutorial);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                    finish();
                } else {
                    //Permission is granted. Show toast
                    Toast.makeText(getApplicationContext(), "Thanks, For Granting Permission.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the Facebook interstitial only if one was created.
        if (interstitialAd != null){
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    // Base64-decodes the value and keeps every second character
    public String getDString(String data){
        // Base64.decode throws IllegalArgumentException on malformed input, and any caller would
        // see that exception.
        byte[] bytes    = Base64.decode(data,Base64.DEFAULT);
        data = new String(bytes, StandardCharsets.UTF_8);
        String data2 = "";
        // Keeps indexes 0, 2, 4 and so on, so a decoded text of length 5 yields 3 characters and a
        // length of 6 also yields 3.
        for (int i = 0;i < data.length();i = i+2){
            data2 = data2 + data.charAt(i);
        }
        return data2;
    }

}
