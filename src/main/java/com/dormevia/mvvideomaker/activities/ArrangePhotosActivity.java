/*
 * Shows the images selected in the shared MyApplication instance in a two-column grid where they
 * can be reordered by dragging, and moves on to VideoEditorActivity once at least three are
 * selected. DragCallback swaps adapter entries as an item passes over others, records the lowest
 * touched index in myApplication.min_pos and refreshes the whole grid when the drag ends. A single
 * image can be replaced through a result with request 100 and result code 1001. Leaving through
 * back or the home item clears the selection and returns to MainActivity.
 */
package com.dormevia.mvvideomaker.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdmobGeneral;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.videomaker.AllAdapters.Adapter_ImageEdit;
import com.dormevia.mvvideomaker.videomaker.AllAdapters.Adapter_albums;
import com.dormevia.mvvideomaker.videomaker.AllData.ImageData;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.emptyRecyclerview;

public class ArrangePhotosActivity extends Activity {
    Adapter_albums adapterAlbums;
    ItemTouchHelper.Callback callback = new DragCallback();
    private emptyRecyclerview emptyRecyclerview;
    /**
     * True whenever the launching intent carries extra_from_preview, whatever the extra's value.
     */
    public boolean Preview;
    public Adapter_ImageEdit editImageAdapter;

    public MyApplication myApplication;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with request 100 and result code 1001 is handled; its data must carry
        // uri_new and position, and position picks both the shared entry to replace and the grid
        // cell to redraw.
        if (requestCode == 100 && resultCode == 1001) {
            String uri = data.getExtras().get("uri_new").toString();
            ImageData imageData = new ImageData();
            imageData.setImagePath(uri);
            myApplication.ReplaceSelectedImage(imageData, data.getExtras().getInt("position"));
            if (editImageAdapter != null) {
                editImageAdapter.notifyItemChanged(data.getExtras().getInt("position"));
            }
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_photo_arrange);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AdmobGeneral.getInstance().loadAdmobbannerWithLoader(this, findViewById(R.id.admobBanner));
        adapterAlbums = new Adapter_albums(this);
        Preview = getIntent().hasExtra("extra_from_preview");
        myApplication = MyApplication.getInstance();
        // Edit mode is switched on for the whole time this screen arranges images; ClickDone
        // switches it off again.
        myApplication.isEdit_modeenable = true;
        emptyRecyclerview = findViewById(R.id.VideoAlbum);
        // Two columns, vertical, not reversed.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2, RecyclerView.VERTICAL, false);
        editImageAdapter = new Adapter_ImageEdit(this);
        emptyRecyclerview.setLayoutManager(gridLayoutManager);
        emptyRecyclerview.setItemAnimator(new DefaultItemAnimator());
        emptyRecyclerview.setEmptyView(findViewById(R.id.LinearEmptylist));
        emptyRecyclerview.setAdapter(editImageAdapter);
        if (editImageAdapter != null) {
            editImageAdapter.notifyDataSetChanged();
        }
        // The helper is attached after the adapter is set, so drags are routed through DragCallback.
        new ItemTouchHelper(callback).attachToRecyclerView(emptyRecyclerview);

        findViewById(R.id.arrange_photo_done_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickDone runs only from the interstitial callback, so nothing moves on until
                // AdmobGeneral invokes it.
                AdmobGeneral.getInstance().displayAdmobInterstitial(ArrangePhotosActivity.this, new AdmobGeneral.AdmobCallback() {
                    @Override
                    public void callbackCall() {
                        ClickDone();
                    }
                });
            }
        });
    }


    public void onResume() {
        super.onResume();
        // The whole grid is refreshed on every return to this screen, so changes made elsewhere to
        // the shared selection show up.
        if (editImageAdapter != null) {
            editImageAdapter.notifyDataSetChanged();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selection, menu);
        return super.onCreateOptionsMenu(menu);
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home clears myApplication.video_images as well as the selection, and reuses an
            // existing MainActivity through CLEAR_TOP plus SINGLE_TOP.
            adapterAlbums.notifyDataSetChanged();
            myApplication.video_images.clear();
            myApplication.clearAllSelection();
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onStart() {
        super.onStart();
    }

    public void onRestart() {
        super.onRestart();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onBackPressed() {
        // Unlike the home item, back keeps myApplication.video_images and starts MainActivity with
        // CLEAR_TOP alone.
        adapterAlbums.notifyDataSetChanged();
        myApplication.clearAllSelection();
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    class DragCallback extends ItemTouchHelper.Callback {

        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only dragging is enabled, in all four directions; the swipe flags are zero, so
            // onSwiped has nothing to handle.
            return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
        }

        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Accepting every target makes ItemTouchHelper call onMoved for each cell the dragged
            // item passes over, so the list is reordered one step at a time.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }


        /**
         * min_pos keeps the lowest index touched: moving 4 to 2 with min_pos 3 leaves min_pos at 2.
         */
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            // The swap uses the holders' current adapter positions; fromPos and toPos feed only
            // min_pos.
            editImageAdapter.swap(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            myApplication.min_pos = Math.min(myApplication.min_pos, Math.min(fromPos, toPos));
            // Every move sets the static flag bbreak to true, and nothing here sets it back.
            MyApplication.bbreak = true;
        }


        /**
         * A full rebind happens only when the state returns to idle, after the per-move swaps.
         */
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                editImageAdapter.notifyDataSetChanged();
            }
        }
    }

    public void ClickDone() {
        // Edit mode is turned off before the count check, so it is off even when the toast below
        // stops the flow.
        myApplication.isEdit_modeenable = false;
        // With two selected images, for example, size() is 2 and 2 < 3, so the toast shows and no
        // activity starts.
        if (myApplication.getSelectedImages().size() < 3) {
            Toast.makeText(this, "Need Minimum 3 Photo For Create Video", Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(new Intent(this, VideoEditorActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
}
