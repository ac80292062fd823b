/*
 * Shows the full text of a log file whose path arrives in the launching intent's COM_LOG_FILE
 * extra. It toasts the path, reads the file line by line into one buffer, and puts the result in a
 * TextView. A missing file leaves the text empty, and a read error keeps whatever was read before
 * it.
 */
package com.caltavo.android.safetynavilite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ComLogViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_log_view);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView textView = (TextView)findViewById(R.id.textview);

        Intent intent = getIntent();

        String com_log_file = intent.getStringExtra("COM_LOG_FILE");
        Toast.makeText(this, com_log_file, Toast.LENGTH_LONG).show();

        BufferedReader buffered_reader = null;

        try {
            buffered_reader = new BufferedReader(new FileReader(new File(com_log_file)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // readLine strips line terminators, so each line gets CRLF appended; a file holding lines
        // a and b shows a, CRLF, b, CRLF.
        StringBuffer sb = new StringBuffer();
        String line = null;

        try {
            // The reader stays null when the file was not found, so the loop is skipped and the
            // text view is set to an empty string.
            if (buffered_reader != null) {
                while ((line = buffered_reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\r\n");
                }
                buffered_reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        textView.setText(sb.toString());
    }
}
