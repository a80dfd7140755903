/*
 * Checks MainActivity, SplashScreen and TutorialActivity under Robolectric through what they leave
 * behind. That means started intents and services, toasts, view visibility, WebView loads, log
 * lines, and shared preferences under AD_COUNTER, PlayingSong, SettingsOfApp and rating. setUp
 * grants the overlay permission for every test. start() builds a fresh MainActivity and caches its
 * WebView, which client() needs to reach the WebViewClient the activity installed. Delayed
 * behaviour, such as the splash timer and the ad footer, is reached by advancing the main looper's
 * clock rather than by sleeping.
 */
package com.zalraren.anytimefloatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.facebook.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private MainActivity activity;
    private WebView web;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Each call builds a new activity over the same app, so a second call is a relaunch that sees
     * the prefs the first launch wrote.
     */
    private MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webview);
        return activity;
    }

    /**
     * Valid only after start(), since it reads from the cached WebView.
     */
    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due within that
     * span.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Joins one tag's log messages, one per line; an empty string means that tag logged nothing.
     */
    private static String logsOf(String tag) {
        StringBuilder logs = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs.append(item.msg).append('\n');
        }
        return logs.toString();
    }

    @Test
    public void splashOpensMainActivityWhichLoadsYouTubeAndCountsStarts() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash posts its start 1.5 seconds ahead, so nothing has started until the looper is
        // idled past that point.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        idleFor(2);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        web = activity.findViewById(R.id.webview);
        assertEquals("https://m.youtube.com/", shadowOf(web).getLastLoadedUrl());
        // The start counter rises by one per MainActivity creation: it is 1 after this launch and
        // 2 after start() builds another.
        assertEquals(1, app.getSharedPreferences("AD_COUNTER", 0).getInt("AdCounter", 0));
        start();
        assertEquals(2, app.getSharedPreferences("AD_COUNTER", 0).getInt("AdCounter", 0));
    }

    @Test
    public void overlayPermissionAskedThenRefusedOrGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        // With the permission off, the activity asks for it through the overlay settings screen,
        // using TutorialActivity's request code.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        assertEquals(TutorialActivity.OVERLAY_PERMISSION_REQ_CODE, ask.requestCode);

        // The result code is 0 both times, so the outcome follows the permission state when the
        // result arrives. A permission that is still refused gives a toast, opens TutorialActivity
        // and finishes the activity.
        shadowOf(activity).receiveResult(ask.intent, 0, null);
        assertEquals("Sorry, Without Permission We can not run", ShadowToast.getTextOfLatestToast());
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        start();
        ask = shadowOf(activity).getNextStartedActivityForResult();
        // Granting before the result arrives turns the same result into a thanks toast, and the
        // activity stays open.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask.intent, 0, null);
        assertEquals("Thanks, For Granting Permission.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void watchUrlOpensFloatingPlayer() {
        start();
        // onLoadResource stands for the WebView reaching a watch page. The ID, the list part (kept
        // with its 'list=' prefix) and the playlist flag land in PlayingSong; the footer hides and
        // RemoteView starts.
        client().onLoadResource(web, "https://m.youtube.com/watch?v=dQw4w9WgXcQ&list=PLabcdef123");
        Map<String, ?> playing = app.getSharedPreferences("PlayingSong", 0).getAll();
        assertEquals("dQw4w9WgXcQ", playing.get("playingID"));
        assertEquals("list=PLabcdef123", playing.get("PlayListID"));
        assertEquals(true, playing.get("isPlaylist"));
        assertEquals(View.GONE, visibility(R.id.footer));
        assertEquals(RemoteView.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // A later URL without a list overwrites the ID and sets isPlaylist back to false.
        client().onLoadResource(web, "https://m.youtube.com/watch?v=jNQXAC9IVRw");
        playing = app.getSharedPreferences("PlayingSong", 0).getAll();
        assertEquals("jNQXAC9IVRw", playing.get("playingID"));
        assertEquals(false, playing.get("isPlaylist"));
    }

    @Test
    public void watchUrlWithFloatingModeOffStartsNothing() {
        start();
        // The click turns floating mode off. After that, a watch URL writes nothing to PlayingSong
        // and starts no service.
        activity.findViewById(R.id.floatingOption).performClick();
        client().onLoadResource(web, "https://m.youtube.com/watch?v=dQw4w9WgXcQ");
        assertTrue(app.getSharedPreferences("PlayingSong", 0).getAll().isEmpty());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void qualityMenuSetsQualityForNextPlayer() {
        start();
        activity.findViewById(R.id.videoquality).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        // Position 4 in the popup list is expected to be 720p, which stores hd720 and swaps the
        // icon to the hd drawable.
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals("Video Quality in floating window set to 720p", ShadowToast.getTextOfLatestToast());
        assertEquals("hd720", app.getSharedPreferences("SettingsOfApp", 0).getString("videoQuality", null));
        ImageView icon = activity.findViewById(R.id.videoquality);
        assertEquals(R.drawable.hd, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Depth-first search for the first ListView under the popup's content, skipping children that
     * are not ViewGroups. The root must be a ListView or a ViewGroup, or the cast throws; null
     * comes back when no list is found.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ViewGroup) {
                ListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void floatingModeIconFlipsAndFollowsSettingOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ImageView icon = activity.findViewById(R.id.floatingOption);
        // The icon follows the floatingOption pref, which defaults to on. A click writes false and
        // flips the drawable.
        assertEquals(R.drawable.floatingon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertFalse(app.getSharedPreferences("SettingsOfApp", 0).getBoolean("floatingOption", true));
        assertEquals(R.drawable.floatingoff, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // onResume reads the pref again, so a value changed while paused is shown after resume.
        controller.pause();
        app.getSharedPreferences("SettingsOfApp", 0).edit().putBoolean("floatingOption", true).commit();
        controller.resume();
        assertEquals(R.drawable.floatingon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void adsForUserWhoHasNotPaid() {
        // With no store installer and no purchase, the footer starts hidden and appears after
        // about five seconds with the noads button and the StartApp banner. adViewContainer stays
        // hidden, and the AppLovin tag logs nothing.
        start();
        assertEquals(View.GONE, visibility(R.id.footer));
        idleFor(5);
        assertEquals(View.VISIBLE, visibility(R.id.footer));
        assertEquals(View.VISIBLE, visibility(R.id.noads));
        assertEquals(View.VISIBLE, visibility(R.id.startAppBanner));
        assertEquals(View.GONE, visibility(R.id.adViewContainer));
        assertTrue(logsOf("StartApp").contains("showAd"));
        assertEquals("", logsOf("AppLovin"));

        // The container still takes clicks while hidden and opens a play.google.com link; noads
        // opens RemoveAds.
        activity.findViewById(R.id.adViewContainer).performClick();
        Uri store = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("play.google.com", store.getHost());

        activity.findViewById(R.id.noads).performClick();
        assertEquals(RemoveAds.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adsWhenInstalledFromStoreFallBackToStartApp() {
        // A Play Store installer makes the activity add an AdView and load an FBAds interstitial.
        // Even so, the footer still ends with the StartApp banner showing and the container
        // hidden.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        start();
        idleFor(5);
        ViewGroup container = activity.findViewById(R.id.adViewContainer);
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertTrue(logsOf("FBAds").contains("interstitial loadAd"));
        assertEquals(View.VISIBLE, visibility(R.id.startAppBanner));
        assertEquals(View.GONE, visibility(R.id.adViewContainer));
        assertTrue(logsOf("StartApp").contains("showAd"));
    }

    @Test
    public void everyTenthStartAsksAppLovinThenStartApp() {
        // The stored 9 becomes 10 on this launch, which logs an AppLovin ad request in place of
        // the FBAds interstitial; StartApp still shows.
        app.getSharedPreferences("AD_COUNTER", 0).edit().putInt("AdCounter", 9).commit();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        start();
        idleFor(5);
        assertTrue(logsOf("AppLovin").contains("loadNextAd"));
        assertFalse(logsOf("FBAds").contains("interstitial loadAd"));
        assertTrue(logsOf("StartApp").contains("showAd"));
    }

    @Test
    public void noAdsWhileFloatingPlayerRuns() {
        // Listing RemoteView as a running service keeps the footer hidden even after the ad delay.
        android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
        running.service = new android.content.ComponentName(app, RemoteView.class);
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setServices(java.util.Collections.singletonList(running));
        start();
        idleFor(5);
        assertEquals(View.GONE, visibility(R.id.footer));
    }

    @Test
    public void backGoesBackThenAsksForRating() {
        start();
        // While the WebView has history, back only calls goBack; with no history it shows the
        // rating dialog.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog rate = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog's button handler runs through a posted message, so the looper is idled before
        // checking what it started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());

        // checkActivities(true) makes an intent with no matching activity throw, so the same
        // negative button falls back to a no-mail toast. The setting is switched off again before
        // the positive button finishes the activity.
        shadowOf(app).checkActivities(true);
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("There are no email applications installed.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loveItStoresRateAndBackThenFinishes() {
        start();
        activity.onBackPressed();
        // The neutral button stores rate as the string "true" and opens the app's market page.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", app.getSharedPreferences("rating", 0).getString("rate", ""));
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getData().toString());

        // On a launch with that flag stored, back finishes the activity at once, without a dialog.
        start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionErrorShowsRetryWhichReloads() {
        start();
        // A main-frame error for another URL and a subresource error with a null error both leave
        // the page as it was.
        client().onReceivedError(web, request("https://accounts.google.com/signin", true), OFFLINE);
        client().onReceivedError(web, request("https://ads.example/ad.js", false), null);
        assertEquals(View.INVISIBLE, visibility(R.id.taptorefresh));
        assertEquals("https://m.youtube.com/", shadowOf(web).getLastLoadedUrl());

        // A main-frame error on the home URL shows a toast, shows taptorefresh and blanks the
        // WebView. Tapping taptorefresh hides it again and reloads the home URL.
        client().onReceivedError(web, request("https://m.youtube.com/", true), OFFLINE);
        assertEquals("No Internet Connection! Please Check Internet and Try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.taptorefresh));
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        activity.findViewById(R.id.taptorefresh).performClick();
        assertEquals(View.INVISIBLE, visibility(R.id.taptorefresh));
        assertEquals("https://m.youtube.com/", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * A host lookup failure, overriding only the two getters the client may read.
     */
    private static final WebResourceError OFFLINE = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * A GET request with no redirect or gesture and null headers; only the URL and the main-frame
     * flag vary.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void pullToRefreshReloadsYouTube() {
        start();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The listener sits in the layout's private mListener field and is read by reflection,
        // since the layout offers no getter.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        web.loadUrl("https://m.youtube.com/results?search_query=cats");
        refresh.onRefresh();
        assertEquals("https://m.youtube.com/results?search_query=cats", shadowOf(web).getLastLoadedUrl());
        // Refresh reloads the current URL, but over about:blank it loads the home URL, here
        // without a trailing slash.
        web.loadUrl("about:blank");
        refresh.onRefresh();
        assertEquals("https://m.youtube.com", shadowOf(web).getLastLoadedUrl());

        swipe.setRefreshing(true);
        // onPageFinished stops the refresh spinner.
        client().onPageFinished(web, "https://m.youtube.com");
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void tutorialButtonOpensMainActivity() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The button starts MainActivity and finishes the tutorial.
        tutorial.findViewById(R.id.startApp).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void idParsing() {
        String single = "https://m.youtube.com/watch?v=dQw4w9WgXcQ&feature=share";
        assertEquals("dQw4w9WgXcQ", MainActivity.extractYTId(single));
        assertEquals("dQw4w9WgXcQ", MainActivity.getIDfromURL(single));
        // The list part keeps its 'list=' prefix and stops before the next '&', as the index=2
        // case shows.
        assertEquals("list=PLabcdef123", MainActivity.getListIDfromURL("https://m.youtube.com/watch?v=dQw4w9WgXcQ&list=PLabcdef123"));
        assertEquals("list=PLabcdef123", MainActivity.getListIDfromURL("https://m.youtube.com/watch?v=dQw4w9WgXcQ&list=PLabcdef123&index=2"));
        // A too-short v value gives null, and so does 'list' without an '=' after it.
        assertNull(MainActivity.getIDfromURL("https://m.youtube.com/watch?v=abc"));
        assertNull(MainActivity.getListIDfromURL("https://m.youtube.com/watch?v=Xlist123456"));
    }
}
