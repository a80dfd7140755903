/*
 * Opens Setting the way a user does, through the settings button on MainActivity, and checks its
 * eight-row list. It checks each row's label, what a click on the row changes or starts, and that
 * the home item finishes the screen. click performs a row click and returns the next started
 * activity intent, or null, so every check depends on the row order. A second test moves the mini
 * player size dialog's seek bar and checks both the stored size and the row label.
 */
package com.zalraren.anytimefloatingtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    private Setting setting;
    private ListView list;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Setting.class.getName(), open.getComponent().getClassName());
        // Setting is built from the very intent MainActivity started, so any extras that intent
        // carries reach it.
        setting = Robolectric.buildActivity(Setting.class, open).setup().get();
        list = setting.findViewById(R.id.setting_list);
    }

    private String item(int position) {
        return list.getAdapter().getItem(position).toString();
    }

    private Intent click(int position) {
        shadowOf(list).performItemClick(position);
        return shadowOf(setting).getNextStartedActivity();
    }

    @Test
    public void listAndItsActions() {
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Minimised Player Size : 270", item(0));
        assertEquals("View Video in Floating Mode : ON", item(1));

        // Row 1 flips floating mode and saves it as floatingOption under SettingsOfApp. The
        // getBoolean default of true means a missing key also fails the check.
        click(1);
        assertEquals("View Video in Floating Mode : OFF", item(1));
        assertFalse(setting.getSharedPreferences("SettingsOfApp", 0).getBoolean("floatingOption", true));

        assertEquals(TutorialActivity.class.getName(), click(2).getComponent().getClassName());
        // The share intent is wrapped in a chooser, and the text inside must end with this app's
        // Play Store details link.
        Intent share = click(3);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + setting.getPackageName()));
        assertEquals(Intent.ACTION_VIEW, click(4).getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + setting.getPackageName(), click(5).getDataString());
        assertEquals("mailto", click(6).getData().getScheme());
        // From here, startActivity throws ActivityNotFoundException for any intent no installed
        // activity resolves. Nothing handles mailto here, so the second click on row 6 is expected
        // to end in a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(6);
        assertEquals("There are no email applications installed.", ShadowToast.getTextOfLatestToast());

        click(7);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // RoboMenuItem stands in for the action bar's home item, which onOptionsItemSelected is
        // expected to answer by finishing the screen.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        setting.onOptionsItemSelected(home);
        assertTrue(setting.isFinishing());
    }

    @Test
    public void miniPlayerSizeDialogStoresSize() {
        click(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FloatSizeDialog);
        SeekBar bar = dialog.findViewById(R.id.floatSizeBar);
        // Row 0 starts at 270, so lowering the bar's progress by 90 is expected to store and show
        // 180.
        bar.setProgress(bar.getProgress() - 90);
        dialog.findViewById(R.id.floatSizeOk).performClick();
        // Idles the main looper so work posted by the OK click runs before the dialog and
        // preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(180, setting.getSharedPreferences("SettingsOfApp", 0).getInt("minifloatsize", 0));
        assertEquals("Minimised Player Size : 180", item(0));
    }
}
