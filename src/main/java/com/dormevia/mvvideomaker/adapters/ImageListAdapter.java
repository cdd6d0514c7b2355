/*
 * Shows one cell per template slot, taken from a list of paths where "" marks an unfilled slot.
 * The adapter keeps the caller's list itself rather than a copy, so edits the caller makes appear
 * after a notify. Filled slots are decoded from disk on every bind, and a tap hands the slot index
 * back to the activity's goToGallery.
 */
package com.dormevia.mvvideomaker.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.activities.ChoosePhotoActivity;
import com.dormevia.mvvideomaker.common.AdjustBitmap;

import java.io.File;
import java.util.ArrayList;

/**
 * One cell per photo slot of the template: the cropped photo at that path, or an empty slot when
 * the path is "". A tap opens the gallery for that slot.
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ViewHolder> {
    ChoosePhotoActivity activity;
    ArrayList<String> photos;

    public ImageListAdapter(ChoosePhotoActivity activity, ArrayList<String> photos) {
        this.activity = activity;
        this.photos = photos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.imagelist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Filled slots are decoded synchronously during the bind, at a power-of-two size no
        // smaller than 180 x 320.
        String path = photos.get(position);
        // An empty slot has no image, so the slot's label underneath shows.
        holder.img_photo.setImageBitmap(path.isEmpty() ? null : AdjustBitmap.decodeFile(new File(path), 180, 320));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read at click time, so it stays correct after rows shift.
                activity.goToGallery(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_photo;

        public ViewHolder(View itemView) {
            super(itemView);
            img_photo = itemView.findViewById(R.id.img_photo);
        }
    }
}
