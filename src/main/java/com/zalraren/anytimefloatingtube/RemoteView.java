/*
 * Runs a started service that floats a YouTube player, hosted in a WebView, in an overlay window
 * above other apps. onCreate reads the current video and playlist from the "PlayingSong"
 * preferences and starts an oEmbed lookup that builds the foreground notification. It then adds
 * the overlay and loads an HTML page that embeds the iframe player. Links followed inside the
 * player pass through setBrowseData, which stores the new ids and reloads the page. Touch
 * listeners share one params object with the window manager to drag the window and to switch
 * between a video layout, a small music layout and a full-screen layout, and the isLocked flag
 * blocks dragging. A broadcast receiver pauses or resumes the player through page JavaScript on
 * screen off, screen on and unlock, and swaps the notification text on Android O and later.
 */
package com.zalraren.anytimefloatingtube;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main code to create Youtube video tube in WindowManager LayoutParams.
 * <p> This class sets the Video tube to the service context of Android application.
 */
public class RemoteView extends Service {

    /**
     * WebView holding the player page, read later by the screen-state receiver and by onDestroy.
     */
    private WebView tray_opener;
    /**
     * Root view of the overlay. Its layout params carry the size, while params carries the
     * position and flags.
     */
    private RelativeLayout videoLoder;
    private AudioManager audio;
    private WindowManager windowManager;
    private RelativeLayout frame;
    private Context mContext;
    private SharedPreferences settingPreference;
    private SharedPreferences sharedPreferences;
    /**
     * One window params object shared by every touch listener and by the lock methods. Each change
     * only takes effect once it is pushed with updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    /**
     * Serves as the notification id, the PendingIntent request code and the value of the CLOSEIT
     * extra.
     */
    private static final int PAUSE = 20;
    SharedPreferences.Editor editor;
    StateReceiver mScreenStateReceiver;
    PowerManager.WakeLock screenLock;
    /**
     * Set true by setVideoPlayer and false by setMusicPlayer.
     */
    boolean isVideoPlayer;
    TextView tv;
    NotificationCompat.Builder mBuilder;
    /**
     * Latest oEmbed task. setBrowseData replaces it, and the screen-state receiver calls its
     * notification update methods.
     */
    startActivityNotif notificationInstance;
    long screenHeight;
    /**
     * True only after setLockScreen runs on O or later. While it is set, drag moves are ignored
     * and a toast is shown instead.
     */
    private Boolean isLocked = false;
    /**
     * Limits a resize gesture to one toast while locked. It is reset on ACTION_UP.
     */
    Boolean toastMsg = false;

    /**
     * Stops the service when it is started with the notification's close extra.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // If we get killed, after returning from here, restart
        if (i != null && i.getExtras() != null && i.getExtras().getInt("CLOSEIT")==PAUSE) {
            // The notification's close button sends CLOSEIT equal to PAUSE (20). Any other start
            // leaves the service running, including a restart with a null intent.
            stopSelf();
        }
        // START_STICKY has the system recreate the service after it is killed. That restart
        // delivers a null intent, which is why the null check above is needed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        // "PlayingSong" holds playingID, isPlaylist and PlayListID, which setBrowseData also
        // writes. "SettingsOfApp" supplies videoQuality and minifloatsize.
        sharedPreferences = getSharedPreferences("PlayingSong",
                MODE_PRIVATE);
        settingPreference = getSharedPreferences("SettingsOfApp",
                MODE_PRIVATE);

        editor = sharedPreferences.edit();
        // The notification is built asynchronously. startForeground is not called until this task
        // reaches onPostExecute.
        notificationInstance = new startActivityNotif();
        notificationInstance.execute("https://www.youtube.com/oembed?url=http://www.youtube.com/watch?v=" +
                sharedPreferences.getString("playingID",
                        "P35eS__LG8g") +
                "&" +
                "format=json");
        // The overlay is built before the receiver is registered, so screen events find
        // tray_opener already set.
        createyoutubeView();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mScreenStateReceiver = new StateReceiver();
        // Unregistered in onDestroy, inside the branch where tray_opener is non-null.
        registerReceiver(mScreenStateReceiver, filter);

    }

    /**
     * When video player is closed video is closed in onDestroy of android.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (videoLoder != null) {
            // Removes the overlay window that createyoutubeView added.
            windowManager.removeView(videoLoder);
        }
        if (tray_opener != null) {
            // Swapping in a plain WebViewClient drops the overriding callbacks, so the blank load
            // that follows no longer reaches setBrowseData.
            tray_opener.setWebViewClient(new WebViewClient());
            tray_opener.loadUrl("");
            tray_opener.stopLoading();
            unregisterReceiver(mScreenStateReceiver);

            // Releases the wake lock that the receiver acquires on screen off.
            if (screenLock != null && screenLock.isHeld())
                screenLock.release();
        }

    }

    /**
     * Steps
     * 1) Set up the AudoManager
     * 2) Inflate the service main layout using LayoutInflater
     * 3) setup X, Y, width and Height parameters
     * 4) set animation to window
     * 5) adding Window manager
     * 6) calculating hight and width based on display metrics
     * 7) setup Resize param
     * <p/>
     * Set the Inflated view of the service main layout to window manager
     */

    private void createyoutubeView() {

        // Builds the overlay in order: inflate the layout, create window params, configure the
        // WebView, load the player page, add the window, size it, then attach the touch listeners.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        videoLoder = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.video_player, null);
        videoLoder.setLayoutParams(
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        //Set params of Window
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // TYPE_SYSTEM_ERROR is used before O, and TYPE_APPLICATION_OVERLAY from O on, where
            // apps must use that type for overlays. FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL
            // let keys and touches outside the window reach the app underneath.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);

        }

        // The frame starts invisible, and nothing in this class shows it again.
        frame = videoLoder.findViewById(R.id.frame);
        frame.setVisibility(View.INVISIBLE);
        tray_opener = videoLoder.findViewById(R.id.tray_opener);

        // The client intercepts both navigations and resource loads, so a watch link tapped inside
        // the player reloads this overlay instead of browsing away.
        tray_opener.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.w("URL override", url + " is loading");
                // Returning true keeps every URL out of this WebView's navigation, so the player
                // stays. Embed URLs are ignored; every other URL goes to setBrowseData, which
                // reloads the player itself for a watch URL.
                if (url.contains("embed")) {
                    return true;
                }
                setBrowseData(url);
                return true;
            }

            // Every resource request, subresources included, goes to setBrowseData. That method
            // ignores any URL that does not contain youtube.com/watch and v=, or that is 150
            // characters or longer.
            @Override
            public void onLoadResource(WebView view, String url) {
                Log.w("onLoad URL", url);
                setBrowseData(url);
                super.onLoadResource(view, url);
            }

            // After each page load, injected JavaScript clicks the first element with the large
            // play button classes to start playback.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.w("URL onPageFinished", url + " is loading");
                super.onPageFinished(view, url);
                tray_opener.loadUrl("javascript:(function() { document.getElementsByClassName('ytp-large-play-button ytp-button')[0].click(); })()");
            }

        });

        tray_opener.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
        tray_opener.setWebChromeClient(new WebChromeClient());
        tray_opener.getSettings().setJavaScriptEnabled(true);
        // Lets media start without a user gesture, so the page's onPlayerReady can call playVideo.
        tray_opener.getSettings().setMediaPlaybackRequiresUserGesture(false);
        tray_opener.getSettings().setAppCacheEnabled(true);
        // Exposes WebHandler to the page as "Application". The page's onPlayerStateChange passes
        // each player state code to Application.setPlayerState.
        tray_opener.addJavascriptInterface(new WebHandler(getApplicationContext()), "Application");

        // Hardware layer from KitKat on, software layer before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            tray_opener.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            tray_opener.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        String src = "";

        if (sharedPreferences.getBoolean("isPlaylist", false)) {
            src = "https://www.youtube.com/embed/" +
                    sharedPreferences.getString("playingID",
                            "P35eS__LG8g") + "?vq=" +
                    settingPreference.getString("videoQuality",
                            "default") + "&listType=" +
                    "playlist" +
                    "&" +
                    sharedPreferences.getString("PlayListID",
                            "list=PL2E2FA6F41120FD6D") +
                    "&enablejsapi=1";
        } else {

            src = "https://www.youtube.com/embed/" +
                    sharedPreferences.getString("playingID",
                            "P35eS__LG8g") +
                    "?" +
                    "vq=" +
                    settingPreference.getString("videoQuality",
                            "default") +
                    "&enablejsapi=1";
        }

        // The base URL gives the inline page a youtube.com origin. enablejsapi=1 lets the page's
        // iframe_api script attach YT.Player to the iframe; onPlayerReady then starts playback.
        // pauseContainerVideo and playContainerVideo are the functions the receiver calls through
        // javascript: URLs.
        tray_opener.loadDataWithBaseURL("https://www.youtube.com/player_api", "<!DOCTYPE html>\n<html>\n<head>\n</head>\n<body>\n<style>body { margin:0; }</style>\n<iframe id=\"mainIframe\"  style=\"position: absolute; height: 100%; border: none\" width=\"100%\" height=\"100%\" src=" + src + " frameborder=\"0\" allowfullscreen></iframe>\n</body>\n<script type=\"text/javascript\">\n  var tag = document.createElement('script');\n  tag.id = 'iframe-demo';\n  tag.src = 'https://www.youtube.com/iframe_api';\n  var firstScriptTag = document.getElementsByTagName('script')[0];\n  firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);\n  var player;\n  function onYouTubeIframeAPIReady() {\n    player = new YT.Player('mainIframe', {\n        events: {\n          'onReady': onPlayerReady,\n          'onStateChange': onPlayerStateChange\n        }\n    });\n  }\n  function onPlayerReady(event) {\n    player.playVideo();\n  }\n \n  function onPlayerStateChange(event) {\n    alert(event.data);\n    Application.setPlayerState(event.data);\n  }\n  function pauseContainerVideo() {\n    player.pauseVideo();\n  }\n  function playContainerVideo() {\n    player.playVideo();\n  }\n</script></html>\n", "text/html", null, null);

        //anchor to top left
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Window animation
        params.windowAnimations = android.R.style.Animation_Translucent;
        // Adds the overlay with gravity top-left, so params.x and params.y are offsets from the
        // top-left corner and MovingView adds drag deltas to them.
        windowManager.addView(videoLoder, params);

        //Size based on the screen width
        int windowWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 1.5);
        // Sizes the view from the screen width: a 1080-pixel-wide screen gives 720 wide by 540
        // high. Height is half the width and width is two thirds of it, a 4:3 window.
        int windowHeight = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        videoLoder.getLayoutParams().height = windowHeight;
        videoLoder.getLayoutParams().width = windowWidth;
        if (videoLoder.getLayoutParams().height < videoLoder.getLayoutParams().width) {
            videoLoder.findViewById(R.id.options).getLayoutParams().height = 80;
        } else {
            videoLoder.findViewById(R.id.options).getLayoutParams().height = 80;
        }

        // The options bar gets a border background and an 80-pixel height, and the new size is
        // pushed to the window.
        videoLoder.findViewById(R.id.options).setBackgroundResource(R.drawable.border);
        windowManager.updateViewLayout(videoLoder, params);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        }

        // The listener wiring is wrapped, so any exception is printed and the overlay stays up
        // with whichever listeners were already attached.
        try {

            // One MovingView is shared by five buttons. Its start point and touch fields are
            // overwritten on each ACTION_DOWN.
            MovingView viewTouch = new MovingView();
            videoLoder.findViewById(R.id.imggotoapp).setOnTouchListener(viewTouch);
            videoLoder.findViewById(R.id.music).setOnTouchListener(viewTouch);
            videoLoder.findViewById(R.id.imglock).setOnTouchListener(viewTouch);
            videoLoder.findViewById(R.id.imgmusic).setOnTouchListener(viewTouch);
            videoLoder.findViewById(R.id.imgmini).setOnTouchListener(viewTouch);
            // The padlock button is offered only on O or later, the only versions where
            // setLockScreen and setUnlockScreen change the window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoLoder.findViewById(R.id.padlock).setOnTouchListener(viewTouch);
            } else {
                videoLoder.findViewById(R.id.padlock).setVisibility(View.GONE);
            }
            videoLoder.findViewById(R.id.imgclose).setOnTouchListener(new MovingView());
            // Dragging the resize handle changes the window size by the finger's travel. From a
            // recorded 720 by 540, moving 60 right and 50 up gives 780 by 490.
            videoLoder.findViewById(R.id.resize).setOnTouchListener(new View.OnTouchListener() {

                float initialX, initialY, initialTouchX, initialTouchY;
                int tempX, tempY;

                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Resizing is allowed only while the view is at least 480 high and 270 wide.
                    // On a 1080-wide screen the default height of 540 passes; on a 720-wide screen
                    // its 360 fails. In that case the overlay drops to the music layout and the
                    // event is not consumed.
                    if (videoLoder.getLayoutParams().height >= 480 &&
                            videoLoder.getLayoutParams().width >= 270) {

                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_DOWN:
                                // Get crruent X and current Y
                                //Get Touch X and Touch Y
                                initialX = params.width;
                                initialY = params.height;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();

                                Log.w("init touch", "X=" + initialTouchX + " Y=" + initialTouchY);
                                Log.w("init height", "X=" + initialX + " Y=" + initialY);

                                return true;

                            case MotionEvent.ACTION_UP:
                                // Clearing the flag lets the next locked gesture show its toast
                                // again.
                                toastMsg = false;
                                windowManager.updateViewLayout(videoLoder, params);
                                return true;

                            case MotionEvent.ACTION_MOVE:
                                // While locked, a move only shows a toast, once per gesture, and
                                // the size stays as it is.
                                if (isLocked) {
                                    if (!toastMsg) {
                                        toastMsg = true;
                                        Toast.makeText(mContext, "Exit Full Screen To Move", Toast.LENGTH_SHORT).show();
                                    }
                                } else {

                                    params.width = (int) (initialX + (int) (event.getRawX() - initialTouchX));
                                    params.height = (int) (initialY + (int) (event.getRawY() - initialTouchY));
                                    Log.w("init touch", "X=" + event.getRawX() + " Y=" + event.getRawY());
                                    Log.w("height", "X=" + params.width + " Y=" + params.height);

                                    // The options bar is held at 80 pixels on every resize step.
                                    videoLoder.findViewById(R.id.options).getLayoutParams().height = 80;
                                    windowManager.updateViewLayout(videoLoder, params);

                                }
                                return true;
                        }
                        return false;
                    } else {
                        Toast.makeText(mContext, "Window is Minimised", Toast.LENGTH_SHORT).show();
                        setMusicPlayer();
                        return false;
                    }
                }
            });
            // Dragging anywhere on the overlay moves the whole window.
            videoLoder.setOnTouchListener(new MovingView()); // drag the whole window

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a watch URL by storing its video id, and playlist id if any, then restarting the
     * notification lookup and reloading the player page. It returns false when it handled the URL
     * and true when it ignored it.
     */
    private boolean setBrowseData(String url) {
        if (url.contains("youtube.com/watch") && url.contains("v=") && url.length() < 150) {
            String idList = null;
            String videoId = null;
            if (url.contains("list")) {
                // Each id is tried first with the extract methods and then with the getter methods
                // as a fallback. If no playlist id comes out, the single-video path below is used
                // even for a URL containing "list".
                idList = MainActivity.extractPlayList(url);
                Log.w("idList", "Reg=" + idList);
                if (idList == null) {
                    idList = MainActivity.getListIDfromURL(url);
                }
                videoId = MainActivity.extractYTId(url);
                Log.w("IDBy", "Reg=" + videoId);
                if (videoId == null) {
                    videoId = MainActivity.getIDfromURL(url);
                }
            }
            if (idList == null) {
                String id = MainActivity.extractYTId(url);
                Log.w("IDBy", "Reg=" + id);
                if (id == null) {
                    id = MainActivity.getIDfromURL(url);
                }
                // commit writes synchronously, so the getString calls that build src below already
                // read the new values.
                editor.putString("playingID", id);
                editor.putBoolean("isPlaylist", false);
                editor.commit();
            } else {
                editor.putString("playingID", videoId);
                editor.putString("PlayListID", idList);
                editor.putBoolean("isPlaylist", true);
                Log.w("DATA", "playID=" + videoId + "\n" + "PlaylistID" + idList);
                editor.commit();
            }
            // A fresh task rebuilds the notification with the new video's title, author and
            // thumbnail.
            notificationInstance = new startActivityNotif();
            notificationInstance.execute("https://www.youtube.com/oembed?url=http://www.youtube.com/watch?v=" +
                    sharedPreferences.getString("playingID",
                            "P35eS__LG8g") +
                    "&" +
                    "format=json");

            String src = "";

            // Unlike the first load, this src carries no vq quality parameter.
            if (sharedPreferences.getBoolean("isPlaylist", false)) {
                src = "https://www.youtube.com/embed/" +
                        sharedPreferences.getString("playingID",
                                "P35eS__LG8g") +
                        "?listType=playlist&" +
                        sharedPreferences.getString("PlayListID",
                                "list=PL2E2FA6F41120FD6D") +
                        "&enablejsapi=1";
            } else {
                src = "https://www.youtube.com/embed/" +
                        sharedPreferences.getString("playingID",
                                "P35eS__LG8g") +
                        "?enablejsapi=1";
            }

            // Loads the same HTML page as createyoutubeView, with the new src.
            tray_opener.loadDataWithBaseURL("https://www.youtube.com/player_api", "<!DOCTYPE html>\n<html>\n<head>\n</head>\n<body>\n<style>body { margin:0; }</style>\n<iframe id=\"mainIframe\"  style=\"position: absolute; height: 100%; border: none\" width=\"100%\" height=\"100%\" src=" + src + " frameborder=\"0\" allowfullscreen></iframe>\n</body>\n<script type=\"text/javascript\">\n  var tag = document.createElement('script');\n  tag.id = 'iframe-demo';\n  tag.src = 'https://www.youtube.com/iframe_api';\n  var firstScriptTag = document.getElementsByTagName('script')[0];\n  firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);\n  var player;\n  function onYouTubeIframeAPIReady() {\n    player = new YT.Player('mainIframe', {\n        events: {\n          'onReady': onPlayerReady,\n          'onStateChange': onPlayerStateChange\n        }\n    });\n  }\n  function onPlayerReady(event) {\n    player.playVideo();\n  }\n \n  function onPlayerStateChange(event) {\n    alert(event.data);\n    Application.setPlayerState(event.data);\n  }\n  function pauseContainerVideo() {\n    player.pauseVideo();\n  }\n  function playContainerVideo() {\n    player.playVideo();\n  }\n</script></html>\n", "text/html", null, null);

            // False tells the caller that this URL was handled.
            return false;


        } else {
            return true;
        }

    }

    /**
     * Switches to the small music layout. The height comes from minifloatsize (default 200) and
     * the width is 16:9 with integer division, so 200 gives 3200 / 9 = 355. Options and resize are
     * hidden, the music button is shown and isLocked is cleared.
     */
    private void setMusicPlayer() {
        int size = settingPreference.getInt("minifloatsize", 200);
        isLocked = false;
        videoLoder.getLayoutParams().height = size;
        videoLoder.getLayoutParams().width = (size * 16) / 9;
        videoLoder.findViewById(R.id.options).setVisibility(View.GONE);
        videoLoder.findViewById(R.id.resize).setVisibility(View.GONE);
        videoLoder.findViewById(R.id.music).setVisibility(View.VISIBLE);
        windowManager.updateViewLayout(videoLoder, params);
        videoLoder.findViewById(R.id.resize).setEnabled(false);
        isVideoPlayer = false;
    }

    /**
     * Restores the video layout. On O and later it first resets the window flags through
     * setUnlockScreen, then applies the same 4:3 size from the screen width as the first layout.
     */
    private void setVideoPlayer() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setUnlockScreen();
        }

        //Size based on the screen width
        int windowWidth = (int) (Resources.getSystem().getDisplayMetrics().widthPixels / 1.5);
        int windowHeight = Resources.getSystem().getDisplayMetrics().widthPixels / 2;
        videoLoder.getLayoutParams().height = windowHeight;
        videoLoder.getLayoutParams().width = windowWidth;
        videoLoder.findViewById(R.id.options).setVisibility(View.VISIBLE);
        videoLoder.findViewById(R.id.resize).setVisibility(View.VISIBLE);
        videoLoder.findViewById(R.id.options).getLayoutParams().height = 80;
        videoLoder.findViewById(R.id.music).setVisibility(View.GONE);
        windowManager.updateViewLayout(videoLoder, params);
        videoLoder.findViewById(R.id.resize).setEnabled(true);
        isVideoPlayer = true;
    }

    /**
     * Replaces all window flags with dim, blur, no-limits and full-screen. FLAG_NOT_FOCUSABLE and
     * FLAG_NOT_TOUCH_MODAL are dropped, so the window can take key focus and keeps touches that
     * land outside it. Setting isLocked blocks dragging.
     */
    private void setLockScreen() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            isLocked = true;

            params.flags =  WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN;
            windowManager.updateViewLayout(videoLoder, params);

        }
    }

    /**
     * Restores the normal flags and adds FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS, letting the
     * window extend past the screen edges. Clears isLocked.
     */
    private void setUnlockScreen() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            isLocked = false;

            params.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;

            windowManager.updateViewLayout(videoLoder, params);

        }
    }

    /**
     * After rotation the overlay resets to the video layout only if it is now wider or taller than
     * the display. A 2280 by 1000 window rotated to a 1080-wide portrait screen is too wide, so it
     * becomes 720 by 540.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (videoLoder.getLayoutParams().width > Resources.getSystem().getDisplayMetrics().widthPixels ||
                    videoLoder.getLayoutParams().height > Resources.getSystem().getDisplayMetrics().heightPixels) {
                setVideoPlayer();
            }

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (videoLoder.getLayoutParams().width > Resources.getSystem().getDisplayMetrics().widthPixels ||
                    videoLoder.getLayoutParams().height > Resources.getSystem().getDisplayMetrics().heightPixels) {
                setVideoPlayer();
            }
        }
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels and returns 0 when that resource
     * is not found. The imglock case uses it for the full-screen height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Moves the window by dragging. A release close to the press point counts as a tap and is
     * dispatched by the view's id.
     */
    public class MovingView implements View.OnTouchListener {
        WindowManager.LayoutParams paramsT = params;
        int MODE = 0;
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        private float initialX2, initialY2;
        private float zoomX, zoomY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // Records the window position and the raw touch point. Both later moves and the
                // tap test measure from them.
                case MotionEvent.ACTION_DOWN:
                    // Get crruent X and current Y
                    initialX = params.x;
                    initialY = params.y;
                    //Get Touch X and Touch Y
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;

                case MotionEvent.ACTION_UP:
                    // a release within 30px of the press counts as a tap
                    if (initialTouchX + 30 >= event.getRawX() &&
                            initialTouchX - 30 <= event.getRawX() &&
                            initialTouchY + 30 >= event.getRawY() &&
                            initialTouchY - 30 <= event.getRawY()
                            ) {

                        // Only taps reach this switch. A longer drag on any of these buttons moves
                        // the window instead.
                        switch (v.getId()) {
                            case R.id.imgclose:
                                // Stopping the service runs onDestroy, which removes the overlay.
                                stopSelf();
                                break;

                            case R.id.imggotoapp:

                                // Restores the video layout and opens MainActivity.
                                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                // service context.
                                setVideoPlayer();
                                isLocked = false;
                                Intent mainintent = new Intent(RemoteView.this, MainActivity.class);
                                mainintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(mainintent);
                                break;
                            case R.id.imgmini:
                                // Leaves the full-screen layout. It hides the restore button,
                                // shows the options, frees the orientation and returns to the
                                // video size.
                                videoLoder.findViewById(R.id.imgmini).setVisibility(View.GONE);
                                videoLoder.findViewById(R.id.options).setVisibility(View.VISIBLE);
                                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
                                windowManager.updateViewLayout(videoLoder, params);
                                setVideoPlayer();
                                break;
                            case R.id.padlock:
                                // setMusicPlayer clears isLocked, so setLockScreen must run after
                                // it for the lock to stay set.
                                setMusicPlayer();
                                setLockScreen();
                                break;
                            case R.id.imglock:
                                // Forces landscape and moves the window to the top-left corner.
                                // The size comes from the current display metrics: portrait 1080
                                // by 2340 with a 63-pixel status bar gives 2340 wide by 1017 high.
                                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                                windowManager.updateViewLayout(videoLoder, params);

                                params.x = 0;
                                params.y = 0;
                                videoLoder.findViewById(R.id.options).setVisibility(View.GONE);
                                videoLoder.findViewById(R.id.imgmini).setVisibility(View.VISIBLE);

                                if (Resources.getSystem().getDisplayMetrics().heightPixels >
                                        Resources.getSystem().getDisplayMetrics().widthPixels) {
                                    videoLoder.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().heightPixels;
                                    videoLoder.getLayoutParams().height = Resources.getSystem().getDisplayMetrics().widthPixels - getStatusBarHeight();
                                } else {
                                    videoLoder.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels;
                                    videoLoder.getLayoutParams().height = Resources.getSystem().getDisplayMetrics().heightPixels - getStatusBarHeight();
                                }
                                windowManager.updateViewLayout(videoLoder, params);
                                break;

                            // The music and imgmusic buttons switch between the two layouts.
                            case R.id.music:
                                setVideoPlayer();
                                break;

                            case R.id.imgmusic:
                                setMusicPlayer();
                                break;
                        }

                    } else {
                        // A release far from the press point while locked just shows the toast,
                        // since moves were ignored.
                        if (isLocked) {
                            Toast.makeText(mContext, "Exit Full Screen To Move", Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // New position is start plus finger travel. From (100, 200), moving the finger
                    // from (500, 600) to (540, 580) gives (140, 180).
                    if (!isLocked) {
                        Log.w("MOVE VIDEO", "X=" + params.x + " Y=" + params.y);
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(videoLoder, params);

                    }
                    return true;
            }
            return false;
        }
    }

    /**
     * Fetches oEmbed JSON for the current video in the background and downloads its thumbnail. On
     * the main thread it then builds the notification channel and notification and moves the
     * service to the foreground.
     */
    private class startActivityNotif extends AsyncTask<String, String, String> {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notif_widget);
        InputStream in;
        Bitmap icon;
        String author, title;

        /**
         * Returns the response body with lines joined by "\n", or null on a bad URL or an I/O
         * failure. As a side effect it stores the thumbnail bitmap in icon; a JSON error leaves
         * icon null but still returns the body.
         */
        @Override
        protected String doInBackground(String... urls) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));

                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                    Log.d("Response: ", "> " + line);
                }
                String stringResponse = buffer.toString();
                if(stringResponse!=null && !stringResponse.equals("") && !stringResponse.isEmpty()) {
                    try {
                        JSONObject jsonObject = new JSONObject(stringResponse);
                        String thumbnailURL = jsonObject.getString("thumbnail_url");
                        // Downloads the image at thumbnail_url and decodes it into a bitmap for
                        // the notification icon.
                        HttpURLConnection conImg = (HttpURLConnection) new URL(thumbnailURL).openConnection();
                        conImg.setDoInput(true);
                        conImg.connect();
                        in = conImg.getInputStream();
                        icon = BitmapFactory.decodeStream(in);
                        in.close();
                        conImg.disconnect();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return buffer.toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, including after the return above, closing the connection and
                // the reader.
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty result skips the notification entirely, so startForeground is not
            // called by this task.
            if(result != null && !result.equals("") && !result.isEmpty()){
            try {

                JSONObject jsonObject = new JSONObject(result);
                author = jsonObject.getString("author_name");
                title = jsonObject.getString("title");
                String channelId = "";
                // Channels exist only from O on. Creating one again with the same id does not add
                // a second channel. The channel is silent and secret on the lock screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The id of the channel.
                    channelId = "floating_tube_service";
                    CharSequence name = "Floating Tube";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                    mChannel.setLightColor(Color.BLUE);
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    mChannel.setSound(null, null);
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.createNotificationChannel(mChannel);
                }

                mBuilder = new NotificationCompat.Builder(mContext, channelId).setContent(remoteViews);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBuilder.setSmallIcon(R.drawable.logololipop);
                } else {
                    mBuilder.setSmallIcon(R.drawable.logo);
                }

                // The close button fires a service intent carrying CLOSEIT equal to PAUSE.
                // onStartCommand then calls stopSelf.
                Intent pauseIntent = new Intent(getApplicationContext(), RemoteView.class);
                pauseIntent.putExtra("CLOSEIT",PAUSE);
                PendingIntent stop = PendingIntent.getService(getApplicationContext(), PAUSE, pauseIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.notifClose, stop);
                remoteViews.setImageViewBitmap(R.id.notifIcon, icon);
                remoteViews.setTextViewText(R.id.notifAuthor, author);
                remoteViews.setTextViewText(R.id.notifTitle, title);

                // Using PAUSE as the id means each later startForeground call with that id
                // replaces this notification.
                startForeground(PAUSE, mBuilder.build());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            }
        }

        /**
         * This reuses the builder and views from onPostExecute. Until that method has set up
         * mBuilder (the oEmbed request failed), only the views are updated.
         */
        public void LockScreenUpdateNotification() {
            Log.w("TAG", "Lock Update notification called");
            // Shows the lock-screen notice in place of the video's icon, author and title.
            remoteViews.setImageViewBitmap(R.id.notifIcon, ((BitmapDrawable) getDrawable(R.drawable.alert)).getBitmap());
            remoteViews.setTextViewText(R.id.notifAuthor, "Use Battery button in video player");
            remoteViews.setTextViewText(R.id.notifTitle, "Sorry, Youtube don't allow us to playing video on locked screen, Please use video player's Battery saver feature.");
            if (mBuilder != null) {
                startForeground(PAUSE, mBuilder.build());
            }
        }

        /**
         * Puts back the icon, author and title from this task's oEmbed lookup. They stay null if
         * that lookup failed.
         */
        public void UnlockScreenUpdateNotification() {
            Log.w("TAG", "UnLock Update notification called");
            remoteViews.setImageViewBitmap(R.id.notifIcon, icon);
            remoteViews.setTextViewText(R.id.notifAuthor, author);
            remoteViews.setTextViewText(R.id.notifTitle, title);
            if (mBuilder != null) {
                startForeground(PAUSE, mBuilder.build());
            }
        }
    }


    /**
     * Reacts to three screen events, and does its player and notification work only on O or later.
     */
    class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On unlock, page JavaScript resumes the player, the WebView's timers and state are
            // resumed, and the video notification is restored.
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                Log.d("TAG", "Phone unlocked");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (tray_opener != null) {
                        tray_opener.loadUrl("javascript:" + "playContainerVideo()");
                        tray_opener.resumeTimers();
                        tray_opener.onResume();
                    }
                    if (notificationInstance != null) {
                        notificationInstance.UnlockScreenUpdateNotification();
                    }
                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("TAG", "Phone locked screen off");
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A screen-off creates and acquires a wake lock only when none is held, so the
                // field keeps the one lock, which onDestroy releases.
                if (screenLock == null || !screenLock.isHeld()) {
                    screenLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
                    screenLock.acquire();
                }
                // On screen off, page JavaScript pauses the player, the WebView is paused and its
                // timers stopped, and the lock-screen notice replaces the notification text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (tray_opener != null) {
                        tray_opener.loadUrl("javascript:" + "pauseContainerVideo()");
                        tray_opener.onPause();
                        tray_opener.pauseTimers();
                    }
                    if (notificationInstance != null) {
                        notificationInstance.LockScreenUpdateNotification();
                    }
                }

            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

                KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                // Screen on while the keyguard is up does nothing; the later unlock event resumes
                // playback. Without a keyguard, playback resumes here.
                if (myKM.inKeyguardRestrictedInputMode()) {
                    // it is locked
                    Log.d("TAG", "Phone Screen ON Locked");
                } else {
                    // it is not locked
                    Log.d("TAG", "Phone Screen ON Locked OFF");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        tray_opener.loadUrl("javascript:" + "playContainerVideo()");
                        if (notificationInstance != null) {
                            notificationInstance.UnlockScreenUpdateNotification();
                        }
                    }
                }

            }
        }
    }


}
