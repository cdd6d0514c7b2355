/*
 * Lets the user type a caption over Constant.cropImg, which must already hold the cropped photo
 * when this screen opens. Each text change redraws the caption on a fresh copy of that bitmap into
 * edited, so deleting characters also removes them from the image. Next writes edited as a PNG
 * over the newest slot file in ChoosePhotoActivity.photo_list, then opens VideoRenderingActivity.
 */
package com.dormevia.mvvideomaker.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.common.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Draws the typed text onto the cropped photo, saves it over that photo's slot file and goes on
 * to rendering.
 */
public class PhotoStickerTextActivity extends AppCompatActivity {
    ImageView img_photo;
    EditText edt_text;
    /**
     * Always holds the latest render. It is replaced on every keystroke and is what Next saves.
     */
    Bitmap edited;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photostickertext_activity);

        img_photo = findViewById(R.id.img_photo);
        edt_text = findViewById(R.id.edt_text);
        // Draws once with no text, so the photo is shown and edited is set even if Next is pressed
        // before anything is typed.
        drawText("");

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        edt_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                drawText(s.toString());
            }
        });

        findViewById(R.id.img_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FileOutputStream out = new FileOutputStream(slotFile());
                    edited.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a write error the screen stays open instead of going on to render.
                    return;
                }
                // Any extra makes the rendering screen read ChoosePhotoActivity.folder_path.
                Intent intent = new Intent(PhotoStickerTextActivity.this, VideoRenderingActivity.class);
                intent.putExtra("intentfrom", "edit");
                startActivity(intent);
            }
        });
    }

    // Redraws the text near the bottom of a fresh copy of the cropped photo
    void drawText(String text) {
        // A new mutable copy is made each time: Canvas needs a mutable bitmap, and cropImg itself
        // stays untouched for the next redraw.
        edited = Constant.cropImg.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The text size scales with the photo: a 720-pixel-wide image gets 90-pixel text.
        paint.setTextSize(edited.getWidth() / 8f);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(4, 2, 2, Color.BLACK);
        // Centred horizontally. The y value is the text baseline at 85% of the height, so it is
        // 1088 on a 1280-pixel-tall photo.
        new Canvas(edited).drawText(text, edited.getWidth() / 2f, edited.getHeight() * 0.85f, paint);
        img_photo.setImageBitmap(edited);
    }

    // The slot the crop filled last: the newest file among the chosen photos
    File slotFile() {
        File slot = null;
        for (String path : ChoosePhotoActivity.photo_list) {
            // Empty paths are unfilled slots and are skipped. The >= test lets a later slot with
            // an equal timestamp win. With no filled slot at all, the result stays null.
            if (!path.isEmpty() && (slot == null || new File(path).lastModified() >= slot.lastModified())) {
                slot = new File(path);
            }
        }
        return slot;
    }
}
