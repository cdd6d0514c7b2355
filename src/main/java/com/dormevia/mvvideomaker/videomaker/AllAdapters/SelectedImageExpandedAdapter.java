/*
 * Shows the current selection as a grid of thumbnails, each marked X, and removes an image from it
 * when tapped. Rows read straight from MyApplication's live selection list, so position N is the
 * Nth selected image and the item count is that list's size. A tap removes the image, rebinds
 * every row, then passes the removed ImageData to the listener.
 */
package com.dormevia.mvvideomaker.videomaker.AllAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.videomaker.AllData.ImageData;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;
import com.dormevia.mvvideomaker.videomaker.OnItemClickListner;

/**
 * The selected images in order; a tap removes one from the selection.
 */
public class SelectedImageExpandedAdapter extends RecyclerView.Adapter<Adapter_albumImage.Holder> {
    private final Context context;
    private final MyApplication myApplication = MyApplication.getInstance();
    /**
     * Must be set before any row is tapped, since onClick calls it without a null check.
     */
    private OnItemClickListner<Object> clickListner;

    public SelectedImageExpandedAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListner(OnItemClickListner<Object> clickListner) {
        this.clickListner = clickListner;
    }

    @Override
    public Adapter_albumImage.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Adapter_albumImage.Holder(LayoutInflater.from(context).inflate(R.layout.image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Adapter_albumImage.Holder holder, int position) {
        final ImageData imageData = myApplication.getSelectedImages().get(position);
        Glide.with(context).load(imageData.getImagePath()).centerCrop().into(holder.imgThumb);
        holder.txtLabel.setText("X");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the holder's position at tap time, not the bound one, because earlier
                // removals shift later images down.
                myApplication.removeSelectedImage(holder.getAdapterPosition());
                notifyDataSetChanged();
                clickListner.onItemClick(v, imageData);
            }
        });
    }

    @Override
    public int getItemCount() {
        return myApplication.getSelectedImages().size();
    }
}
