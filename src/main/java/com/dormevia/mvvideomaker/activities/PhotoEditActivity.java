/*
 * Offers two ways on from photo selection under a large native ad: the original-photo button opens
 * VideoRenderingActivity with the extra intentfrom set to skip, and the edited-photo button opens
 * PhotoStickerTextActivity with no extras.
 */
package com.dormevia.mvvideomaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdmobGeneral;
import com.dormevia.mvvideomaker.R;

public class PhotoEditActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoedit_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        FrameLayout frameLayout = findViewById(R.id.admobNativeLarge);
        AdmobGeneral.getInstance().loadAdmobNativeWithLoader(this,frameLayout);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btn_originalphoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No finish follows either launch, so this screen stays on the back stack under
                // the screen it starts.
                Intent intent=new Intent(PhotoEditActivity.this,VideoRenderingActivity.class);
                intent.putExtra("intentfrom","skip");
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_editedphoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(PhotoEditActivity.this,PhotoStickerTextActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Neither the buttons nor back set a result for a caller; back is the only path here that
     * finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
