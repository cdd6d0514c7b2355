/*
 * Picks the photos for a slideshow. Three lists share selection state kept in the MyApplication
 * singleton: an album list, a 3-column grid of the chosen album's images, and a 3-column grid of
 * the images already selected. Clicks in each adapter come back through PhotoAlbum, AlbumImage and
 * ImageExAdapter, which refresh the other lists and the "Selected Photo" count. The done button
 * needs at least three selections, then either returns RESULT_OK to a caller that passed
 * EXTRA_FROM_PREVIEW or empties the slide-video folder and opens ArrangePhotosActivity; back and
 * home likewise either return to that caller or clear the selection.
 */
package com.dormevia.mvvideomaker.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.common.CustomTextView;
import com.dormevia.mvvideomaker.videomaker.AllAdapters.Adapter_albumImage;
import com.dormevia.mvvideomaker.videomaker.AllAdapters.Adapter_albums;
import com.dormevia.mvvideomaker.videomaker.AllAdapters.SelectedImageExpandedAdapter;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.emptyRecyclerview;
import com.dormevia.mvvideomaker.videomaker.OnItemClickListner;
import com.dormevia.mvvideomaker.videomaker.PicEditingPart.ui.FileUtil;

public class SelectPhotosActivity extends Activity
{

    private RecyclerView re_ImgView;
    private RecyclerView album_rcView;
    /**
     * Only the presence of this extra counts; its value is never read.
     */
    public static final String EXTRA_FROM_PREVIEW = "extra_from_preview";
    public Adapter_albumImage albumImage;
    private Adapter_albums photoAlbums;
    public MyApplication myApplication;
    public SelectedImageExpandedAdapter selectedImageExpandedAdapter;
    private emptyRecyclerview emptyView;
    /**
     * True when opened with EXTRA_FROM_PREVIEW; it chooses between returning to the caller and the
     * normal flow in NextActivity, onBackPressed and the home item.
     */
    public boolean Preview = false;
    private Button btnclear;
    int resultCode;
    View view;
    public CustomTextView yvImagecount;
    private CustomTextView tvImageClear;
    /**
     * Set in onPause so the next onResume also rewrites the count label.
     */
    boolean pause = false;

    @Override
    public View onCreateView(View view, String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(view, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
        return super.onCreateView(name, context, attrs);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_selection);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        MyApplication.getInstance().getFolderList();
        myApplication = MyApplication.getInstance();
        Preview = getIntent().hasExtra(EXTRA_FROM_PREVIEW);
        yvImagecount = findViewById(R.id.count_imgs);
        tvImageClear = findViewById(R.id.all_clr);
        re_ImgView = findViewById(R.id.image_album_view);
        album_rcView = findViewById(R.id.imagesList);
        emptyView = findViewById(R.id.selected_imgV);
        view = findViewById(R.id.main_layout);
        findViewById(R.id.done_next).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Three or more selected images pass; with fewer, only a toast is shown.
                if (SelectPhotosActivity.this.myApplication.getSelectedImages().size() >= 3)
                {
                    SelectPhotosActivity.this.NextActivity();
                } else {
                    Toast.makeText(SelectPhotosActivity.this.getApplicationContext(), "Select More Than 3 Photos For Create Video", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btnclear = findViewById(R.id.clr_btn);
        // Exceptions from the two adapter constructors are only printed, and setup carries on.
        try
        {
            photoAlbums = new Adapter_albums(this);
            albumImage = new Adapter_albumImage(this);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        selectedImageExpandedAdapter = new SelectedImageExpandedAdapter(this);
        re_ImgView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        re_ImgView.setItemAnimator(new DefaultItemAnimator());
        re_ImgView.setAdapter(photoAlbums);
        album_rcView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        album_rcView.setItemAnimator(new DefaultItemAnimator());
        album_rcView.setAdapter(albumImage);
        // emptyView shows the selected images, in the same 3-column layout as the album grid.
        emptyView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        emptyView.setItemAnimator(new DefaultItemAnimator());
        emptyView.setAdapter(selectedImageExpandedAdapter);
        yvImagecount.setText("Selected Photo " + String.valueOf(myApplication.getSelectedImages().size()));
        btnclear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                clearData();
            }
        });
        try
        {
            photoAlbums.setOnItemClickListner(new PhotoAlbum());
            albumImage.setOnItemClickListner(new AlbumImage());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        selectedImageExpandedAdapter.setOnItemClickListner(new ImageExAdapter());
        tvImageClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearData();
            }
        });
    }

    /**
     * clearAllSelection runs on every resume, the first one included, before the two grids are
     * redrawn. The count label is rewritten only after a pause, since onCreate already set it on
     * first start.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        myApplication.clearAllSelection();
        albumImage.notifyDataSetChanged();
        selectedImageExpandedAdapter.notifyDataSetChanged();
        if (pause)
        {
            pause = false;
            yvImagecount.setText("Selected Photo " + String.valueOf(myApplication.getSelectedImages().size()));
            albumImage.notifyDataSetChanged();
            selectedImageExpandedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        pause = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            resultCode = 100;
            // Without a preview caller, home drops the collected video_images and finishes with no
            // result; with one, it returns RESULT_OK and leaves the selection as it is.
            if (!Preview)
            {
                myApplication.video_images.clear();
                myApplication.clearAllSelection();
                finish();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else if (id == R.id.menu_done)
        {
            // Returning false leaves menu_done unhandled by this method.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    public void NextActivity()
    {
        if (Preview)
        {
            setResult(RESULT_OK);
            finish();
        } else {
            // The slide-video directory is emptied before arranging starts; this screen is not
            // finished, so back from the arrange screen returns here.
            FileUtil.deleteFileInDir(FileUtil.getSlideVideo());
            startActivity(new Intent(getApplicationContext(), ArrangePhotosActivity.class));
        }
    }

    @Override
    public void onBackPressed()
    {
        resultCode = 100;
        if (Preview)
        {
            setResult(RESULT_OK);
            finish();
        } else {
            myApplication.video_images.clear();
            myApplication.clearAllSelection();
            // An existing MainActivity is reused and the screens above it are cleared.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        }
    }

    /**
     * Removes from the last index down so each removal leaves the indices still to visit
     * unchanged: with three images it removes 2, then 1, then 0.
     */
    public void clearData()
    {
        for (int i = myApplication.getSelectedImages().size() - 1; i >= 0; i--)
        {
            myApplication.removeSelectedImage(i);
        }
        // The label is set to 0 directly rather than read back from the list.
        yvImagecount.setText("Selected Photo " + "0");
        selectedImageExpandedAdapter.notifyDataSetChanged();
        albumImage.notifyDataSetChanged();
    }

    /**
     * Called after an album row is clicked; redraws the image grid.
     */
    class PhotoAlbum implements OnItemClickListner<Object>
    {
        public void onItemClick(View v, Object item)
        {
            albumImage.notifyDataSetChanged();
        }
    }

    /**
     * Called after an image in the album grid is clicked; updates the count and redraws the
     * selected grid.
     */
    class AlbumImage implements OnItemClickListner<Object>
    {
        public void onItemClick(View v, Object item)
        {
            yvImagecount.setText("Selected Photo " + String.valueOf(myApplication.getSelectedImages().size()));
            selectedImageExpandedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called after a selected image is clicked; updates the count and redraws the album grid.
     */
    class ImageExAdapter implements OnItemClickListner<Object>
    {
        public void onItemClick(View v, Object item)
        {
            yvImagecount.setText("Selected Photo " + String.valueOf(myApplication.getSelectedImages().size()));
            albumImage.notifyDataSetChanged();
        }
    }
}
