/*
 * Opens a full-screen view that keeps the screen on and fills the text view of the com_log_view
 * layout with the help string resource. Because it reuses that layout, the view with id textview
 * must stay in it.
 */
package com.caltavo.android.safetynavilite;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shows the app's help text (R.string.help_text) in the com log view's layout.
 */
public class HelpViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_log_view);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView textView = (TextView)findViewById(R.id.textview);
        textView.setText(R.string.help_text);
    }
}
