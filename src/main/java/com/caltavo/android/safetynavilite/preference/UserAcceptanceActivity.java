/*
 * Shows a form with four spinners for gender, age, occupation and area, and returns the user's
 * choices to the activity that launched it. OK packs each spinner's selected position into the
 * result Intent, while Cancel returns RESULT_CANCELED with a fixed extra.
 */
package com.caltavo.android.safetynavilite.preference;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.caltavo.android.safetynavilite.R;

public class UserAcceptanceActivity  extends Activity implements View.OnClickListener {
    Button btn_cancel;
    Button btn_ok;

    Spinner spin_gender;
    Spinner spin_age;
    Spinner spin_occupation;
    Spinner spin_area;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        //親クラスのonCreateメソッドを呼び出す
        super.onCreate(savedInstanceState);

        // The layout must contain the ids looked up below; otherwise findViewById returns null and
        // the setOnClickListener calls throw.
        setContentView(R.layout.user_acceptance_layout);

        //OKボタンの設定
        btn_ok = (Button)findViewById(R.id.ok_button);
        btn_ok.setOnClickListener(this);

        //Cancelボタンの設定
        btn_cancel = (Button)findViewById(R.id.ng_button);
        btn_cancel.setOnClickListener(this);

        //SpinnerのID設定
        spin_gender = (Spinner)findViewById(R.id.spinner_gender);
        spin_age = (Spinner)findViewById(R.id.spinner_age);
        spin_occupation = (Spinner)findViewById(R.id.spinner_occupation);
        spin_area = (Spinner)findViewById(R.id.spinner_area);
    }

    @Override
    public void onClick(View v) {
        //okボタンが押された場合
        if (v.equals(btn_ok)) {
            Intent data = new Intent();
            Bundle bundle = new Bundle();

            // Each value is the zero-based position written as a decimal string, so picking the
            // third item sends "2". The labels themselves are not sent, so the caller has to map
            // positions using the same item order.
            bundle.putString("user_gender", Integer.toString(spin_gender.getSelectedItemPosition()));
            bundle.putString("user_age", Integer.toString(spin_age.getSelectedItemPosition()));
            bundle.putString("user_occupation", Integer.toString(spin_occupation.getSelectedItemPosition()));
            bundle.putString("user_area", Integer.toString(spin_area.getSelectedItemPosition()));

            data.putExtras(bundle);

            // The result is set before finish() so the launching activity receives it in
            // onActivityResult.
            setResult(RESULT_OK, data);
            finish();
        } else if (v.equals(btn_cancel)) {
            //cancelボタンが押された場合
            //キャンセルを出力
            Intent data = new Intent();
            // The extra holds the fixed text "キャンセル" alongside the RESULT_CANCELED code.
            data.putExtra("key.canceledData", "キャンセル");
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

}
