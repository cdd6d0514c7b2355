/*
 * Shows the start screen full screen and sends its only button to SelectPhotosActivity. It keeps
 * no state of its own.
 */
package com.dormevia.mvvideomaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.dormevia.mvvideomaker.R;

/**
 * The musical video's first screen; its button opens the photo picker.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Applied after setContentView; it hides the status bar for this window only.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.btn_selectphotos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SelectPhotosActivity.class));
            }
        });
    }
}
