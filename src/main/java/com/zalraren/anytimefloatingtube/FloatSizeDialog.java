/*
 * Lets the user pick the minimised player's height on a seek bar and saves it when OK is tapped.
 * The bar cannot start above zero, so its progress holds the height minus MIN_SIZE. onCreate
 * subtracts that offset when it loads the stored value, and both the label listener and the OK
 * handler add it back.
 */
package com.zalraren.anytimefloatingtube;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Lets the user choose the height of the minimised player; RemoteView makes it 16:9 wide.
 * The value is stored as "minifloatsize" in "SettingsOfApp".
 */
public class FloatSizeDialog extends Dialog {
    /**
     * Heights span 100 to 600, so the bar runs from 0 to 500. The default of 270 sits at progress
     * 170.
     */
    private static final int MIN_SIZE = 100;
    private static final int MAX_SIZE = 600;
    SharedPreferences pref;
    TextView sizeValue;
    SeekBar sizeBar;

    public FloatSizeDialog(Context context) {
        super(context);
        pref = context.getSharedPreferences("SettingsOfApp", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Minimised Player Size");
        setContentView(R.layout.dialog_float_size);
        sizeValue = (TextView) findViewById(R.id.floatSizeValue);
        sizeBar = (SeekBar) findViewById(R.id.floatSizeBar);
        sizeBar.setMax(MAX_SIZE - MIN_SIZE);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sizeValue.setText("Height : " + (progress + MIN_SIZE));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        int size = pref.getInt("minifloatsize", 270);
        sizeBar.setProgress(size - MIN_SIZE);
        // setProgress calls the listener only when the progress changes. For a stored 100 the
        // progress stays at 0, so the label is set here directly.
        sizeValue.setText("Height : " + size);
        findViewById(R.id.floatSizeOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("minifloatsize", sizeBar.getProgress() + MIN_SIZE);
                // commit writes before dismiss runs, so the height is already stored by the time
                // the dialog closes.
                editor.commit();
                dismiss();
            }
        });
    }
}
