/*
 * Drives the RemoteView floating-player service under Robolectric. setUp starts OEmbedServer and
 * seeds PlayingSong with a single video. create() builds the service and takes the one view it
 * adds to the window manager, along with the player WebView inside it. Tests then send touches,
 * start commands and screen broadcasts. They read back the window's layout params, the HTML loaded
 * into the player, the wake lock and the foreground notification, whose RemoteViews are inflated
 * locally. tearDown calls RemoveAdsTest.finishAsyncTasks before stopping the server.
 */
package com.zalraren.anytimefloatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import oembed.OEmbedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteViewTest {
    private Application app;
    private ServiceController<RemoteView> controller;
    private RemoteView service;
    private View window;
    private WebView player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OEmbedServer.start();
        app.getSharedPreferences("PlayingSong", 0).edit()
                .putString("playingID", "dQw4w9WgXcQ").putBoolean("isPlaylist", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        RemoveAdsTest.finishAsyncTasks();
        OEmbedServer.stop();
    }

    /**
     * Exactly one window view must be added on create; tray_opener is the player WebView inside
     * it.
     */
    private void create() throws Exception {
        controller = Robolectric.buildService(RemoteView.class).create();
        service = controller.get();
        List<View> views = windowViews();
        assertEquals(1, views.size());
        window = views.get(0);
        player = window.findViewById(R.id.tray_opener);
        RemoveAdsTest.finishAsyncTasks();
    }

    private List<View> windowViews() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Inflates the latest foreground notification's content against the app to read one TextView.
     * If no notification has been posted, this throws a NullPointerException.
     */
    private String notificationText(int id) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        return ((TextView) n.contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    /**
     * The HTML from the latest loadDataWithBaseURL call, where the embed URL is looked for.
     */
    private String playerPage() {
        return shadowOf(player).getLastLoadDataWithBaseURL().data;
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private static void touch(View v, int action, float x, float y) {
        // downTime and metaState are both 0, and the event goes straight to the given view's
        // dispatchTouchEvent.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * A down followed by an up two pixels away, the gesture the window's buttons treat as a tap in
     * these tests.
     */
    private void tap(int id) {
        View v = window.findViewById(id);
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 12, 12);
    }

    @Test
    public void createAddsPlayerWindowWithEmbedAndNotification() throws Exception {
        app.getSharedPreferences("PlayingSong", 0).edit().putBoolean("isPlaylist", true)
                .putString("PlayListID", "list=PLabcdef123").commit();
        app.getSharedPreferences("SettingsOfApp", 0).edit().putString("videoQuality", "hd720").commit();
        create();
        // With the playlist flag and hd720 set, the embed URL carries vq first, then listType, the
        // stored list part and enablejsapi=1.
        assertTrue(playerPage().contains("https://www.youtube.com/embed/dQw4w9WgXcQ?vq=hd720&listType=playlist&list=PLabcdef123&enablejsapi=1"));
        // The foreground notification uses id 20 and shows the title, author and icon the test
        // expects for the seeded video.
        assertEquals(PAUSE_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Never Gonna Give You Up", notificationText(R.id.notifTitle));
        assertEquals("Rick Astley", notificationText(R.id.notifAuthor));
        View content = shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
        assertNotNull(((ImageView) content.findViewById(R.id.notifIcon)).getDrawable());
    }

    @Test
    public void unknownVideoLeavesNoNotification() throws Exception {
        // For an ID the lookup cannot resolve, no foreground notification is posted, and the
        // screen-off then user-present broadcasts post none either.
        app.getSharedPreferences("PlayingSong", 0).edit().putString("playingID", "zzzzzzzzzzz").commit();
        create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void windowControls() throws Exception {
        app.getSharedPreferences("SettingsOfApp", 0).edit().putInt("minifloatsize", 180).commit();
        create();
        // The normal width is the screen width divided by 1.5, truncated to an int.
        int playerWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 1.5);
        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, MotionEvent.ACTION_MOVE, 150, 130);
        // A drag moves the window by the pointer's delta: moving from (100,100) to (150,130) puts
        // it at x 50, y 30.
        assertEquals(50, params().x);
        assertEquals(30, params().y);

        tap(R.id.imgmusic);
        // imgmusic minimises the window to the stored height of 180 with a 16:9 width: 180 × 16 /
        // 9 = 320.
        assertEquals(180, params().height);
        assertEquals(320, params().width);
        assertEquals(View.VISIBLE, window.findViewById(R.id.music).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.options).getVisibility());
        tap(R.id.music);
        // Tapping the minimised view restores the normal width and the options.
        assertEquals(playerWidth, params().width);
        assertEquals(View.VISIBLE, window.findViewById(R.id.options).getVisibility());

        // imglock goes full screen, with the width set to the longer screen side, and shows
        // imgmini, which returns the window to normal width.
        tap(R.id.imglock);
        assertEquals(View.VISIBLE, window.findViewById(R.id.imgmini).getVisibility());
        assertEquals(Math.max(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels), params().width);
        tap(R.id.imgmini);
        assertEquals(View.GONE, window.findViewById(R.id.imgmini).getVisibility());
        assertEquals(playerWidth, params().width);

        // padlock adds FLAG_DIM_BEHIND and clears FLAG_NOT_FOCUSABLE, so the window can take
        // focus.
        tap(R.id.padlock);
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertFalse((params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        // imggotoapp starts MainActivity and sets FLAG_NOT_FOCUSABLE again.
        tap(R.id.imggotoapp);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((params().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        // Robolectric does not destroy a stopped service, so destroy is called to check that the
        // window view is removed.
        tap(R.id.imgclose);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void resizeHandleMinimisesSmallWindow() throws Exception {
        create();
        View resize = window.findViewById(R.id.resize);
        // On the default screen, a press on the resize handle minimises instead of resizing: a
        // toast appears, the height becomes 200 and the music view shows.
        touch(resize, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("Window is Minimised", ShadowToast.getTextOfLatestToast());
        assertEquals(200, params().height);
        assertEquals(View.VISIBLE, window.findViewById(R.id.music).getVisibility());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void resizeHandleResizesLargeWindow() throws Exception {
        create();
        // A 1080 by 1920 dp screen at the default density makes the normal window 1080 / 1.5 = 720
        // wide and 540 high, three quarters of the width.
        assertEquals(720, params().width);
        assertEquals(540, params().height);
        View resize = window.findViewById(R.id.resize);
        // Dragging the handle by (100, 50) grows the window by the same amounts, to 820 by 590.
        touch(resize, MotionEvent.ACTION_DOWN, 700, 500);
        touch(resize, MotionEvent.ACTION_MOVE, 800, 550);
        touch(resize, MotionEvent.ACTION_UP, 800, 550);
        assertEquals(820, params().width);
        assertEquals(590, params().height);
    }

    @Test
    public void anotherVideoInsidePlayer() throws Exception {
        create();
        WebViewClient client = shadowOf(player).getWebViewClient();
        // Embed and channel links are intercepted but leave the stored ID unchanged.
        assertTrue(client.shouldOverrideUrlLoading(player, "https://www.youtube.com/embed/jNQXAC9IVRw"));
        assertTrue(client.shouldOverrideUrlLoading(player, "https://www.youtube.com/channel/abc"));
        assertEquals("dQw4w9WgXcQ", app.getSharedPreferences("PlayingSong", 0).getString("playingID", null));

        // A watch URL with a list switches the stored ID and reloads the embed with that list. No
        // vq appears, since this test sets no quality.
        assertTrue(client.shouldOverrideUrlLoading(player, "https://m.youtube.com/watch?v=jNQXAC9IVRw&list=PLzoo"));
        assertEquals("jNQXAC9IVRw", app.getSharedPreferences("PlayingSong", 0).getString("playingID", null));
        assertTrue(playerPage().contains("https://www.youtube.com/embed/jNQXAC9IVRw?listType=playlist&list=PLzoo&enablejsapi=1"));
        // Once RemoveAdsTest.finishAsyncTasks has run, the notification title follows the new
        // video.
        RemoveAdsTest.finishAsyncTasks();
        assertEquals("Me at the zoo", notificationText(R.id.notifTitle));

        // onLoadResource of a watch URL without a list also switches the video and clears
        // isPlaylist.
        client.onLoadResource(player, "https://m.youtube.com/watch?v=P35eS__LG8g");
        assertFalse(app.getSharedPreferences("PlayingSong", 0).getBoolean("isPlaylist", true));
        assertTrue(playerPage().contains("https://www.youtube.com/embed/P35eS__LG8g?enablejsapi=1"));
    }

    @Test
    public void closeFromNotification() throws Exception {
        create();
        // A start command without extras leaves the service running; one carrying CLOSEIT stops
        // it.
        controller.withIntent(new Intent(app, RemoteView.class)).startCommand(0, 1);
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller.withIntent(new Intent(app, RemoteView.class).putExtra("CLOSEIT", 20)).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screenOffOnAndUnlock() throws Exception {
        create();
        // Screen off acquires a wake lock, pauses the player through a javascript: URL and changes
        // the notification's author line.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals("javascript:pauseContainerVideo()", shadowOf(player).getLastLoadedUrl());
        assertEquals("Use Battery button in video player", notificationText(R.id.notifAuthor));

        ShadowKeyguardManager keyguard = Shadow.extract(app.getSystemService(Context.KEYGUARD_SERVICE));
        // Screen on while the keyguard restricts input keeps the player paused. Once input is
        // unrestricted, it resumes and restores the author line.
        keyguard.setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:pauseContainerVideo()", shadowOf(player).getLastLoadedUrl());

        keyguard.setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:playContainerVideo()", shadowOf(player).getLastLoadedUrl());
        assertEquals("Rick Astley", notificationText(R.id.notifAuthor));

        // Screen off followed by user present also resumes playback, with the title intact.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:playContainerVideo()", shadowOf(player).getLastLoadedUrl());
        assertEquals("Never Gonna Give You Up", notificationText(R.id.notifTitle));
        // Destroying the service releases the wake lock.
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    /**
     * Foreground notification id expected from the service.
     */
    private static final int PAUSE_ID = 20;
}
