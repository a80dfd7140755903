/*
 * Shows the settings screen as a list of eight fixed text rows, with each row's position deciding
 * what a tap does. Rows 0 and 1 show the current player size and the floating-mode switch read
 * from the "SettingsOfApp" preferences, and they are rewritten in place when those values change.
 * The other rows open the tutorial, share text, open store pages, start an email, or show a
 * disclaimer dialog.
 */
package com.zalraren.anytimefloatingtube;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class Setting extends AppCompatActivity {
    SharedPreferences pref;
    IInAppBillingService mService;
    Boolean mIsBounded=false;
    ServiceConnection mServiceConn;
    ArrayList<PurchasableItems> purchasableItems;
    ArrayAdapter adapter;
    ArrayList displayList=new ArrayList();
    ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Every read and write on this screen uses this one preferences file.
        pref = getApplicationContext().getSharedPreferences("SettingsOfApp", MODE_PRIVATE);
        setSupportActionBar(findViewById(R.id.toolbar));
       // Must run after setContentView and setSupportActionBar, because it looks up the list view
       // and the action bar.
       configureData();
    }

    private void setString() {
        // Uses 270 when no size has been saved yet.
        int size=pref.getInt("minifloatsize",270);
        // Replaces the "Default" placeholder at row 0, so the list must already contain eight rows
        // and adapter must already be set.
        displayList.set(0,"Minimised Player Size : "+size);
        adapter.notifyDataSetChanged();
    }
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

    /**
     * Fills the list, wires row taps, then writes the saved values into rows 0 and 1. The final
     * two calls need the adapter created here, so they come last.
     */
    public void configureData(){
        int index=0;
        // index++ places the rows at positions 0 through 7, matching the case numbers in
        // onItemClick; inserting a row shifts every later case.
        displayList.add(index++,"Default");
        displayList.add(index++,"View Video in Floating Mode : ");
        displayList.add(index++,"How to Use");
        displayList.add(index++,"Share App");
        displayList.add(index++,"More Apps");
        displayList.add(index++,"Rate Us");
        displayList.add(index++,"Contact Us");
        displayList.add(index++,"Disclaimer");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.arrow);
        // The adapter wraps displayList itself, so later set calls followed by
        // notifyDataSetChanged update the visible rows.
        adapter=new ArrayAdapter(this,android.R.layout.simple_list_item_1,displayList);
        ListView listView=findViewById(R.id.setting_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch(i){
                    case 0:
                        final FloatSizeDialog mFloatSizeDialog=new FloatSizeDialog(Setting.this);
                        mFloatSizeDialog.show();
                        // When the dialog closes, the size preference is read again so row 0 shows
                        // whatever value is stored at that moment.
                        mFloatSizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                setString();
                            }
                        });
                        break;

                    case 1:
                        // Reads the stored flag and saves the opposite value, so each tap flips
                        // it, e.g. true (the default) becomes false and the row then reads OFF.
                        setTextForFloatingView(!pref.getBoolean("floatingOption", true));
                        break;
                    case 2:

                        Intent switchActivityIntent = new Intent(Setting.this, TutorialActivity.class);
                        Setting.this.startActivity(switchActivityIntent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

                        break;
                    case 3:
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareBody = "Hey!! checkout this floating youtube player app.It plays video outside the app. https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName();
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Floating Youtube Player");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        // The chooser lets the user pick which app receives the shared text.
                        startActivity(Intent.createChooser(sharingIntent, "Share via"));

                        break;
                    case 4:
                        Intent moreappintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer"));
                        startActivity(moreappintent);
                        break;
                    case 5:
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                        rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()));
                        startActivity(rateIntent);
                        break;
                    case 6:

                        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                        selectorIntent.setData(Uri.parse("mailto:" + "contact@mail.example"));

                        selectorIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "Floating Youtube App");
                        selectorIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Floating Youtube App");
                        // A device without an app for mailto links throws
                        // ActivityNotFoundException, which is turned into a toast here.
                        try {
                            startActivity(selectorIntent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(Setting.this, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 7:
                        AlertDialog.Builder dialog = new AlertDialog.Builder(Setting.this);
                        dialog.setMessage("All the copyrights are contain by the owner. \n\n"+
                                "We are just displaying data in the floating view for great user experience. \n\n"+
                                "Thank you for choosing our app.");
                        dialog.setTitle("Disclaimer");
                        dialog.setPositiveButton("OK",null);
                        // This second call replaces the "OK" button set just above, so this
                        // dismissing listener is the one that runs.
                        dialog.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Back and outside taps do not close the dialog; only the button does.
                        dialog.setCancelable(false);
                        dialog.create().show();
                        break;
                }

            }
        });
        // Row 0 shows the saved size at startup, not the placeholder.
        setString();
        // Writes the current value back unchanged; the purpose is to set row 1's label.
        setTextForFloatingView(pref.getBoolean("floatingOption", true));
    }

    /**
     * Saves the flag and relabels row 1 in one step, so the stored value and the label always
     * match.
     */
    private void setTextForFloatingView(boolean isChecked) {
        SharedPreferences.Editor editor = pref.edit();
        if(isChecked) {
            displayList.set(1,"View Video in Floating Mode : ON");
            editor.putBoolean("floatingOption", true);
        }
        else {
            displayList.set(1,"View Video in Floating Mode : OFF");
            editor.putBoolean("floatingOption", false);
        }
        // apply saves asynchronously, so the tap does not wait on disk.
        editor.apply();
        adapter.notifyDataSetChanged();
    }

}
