/*
 * Lists the images of MyApplication's selected folder and shows each image's imageCount as a
 * badge, hidden at zero. A tap adds the image to the shared selection, rebinds that cell to
 * refresh its badge, then reports the image to the listener. The folder's images are looked up
 * again on every bind and count, so after the selected folder changes the caller must refresh the
 * whole list.
 */
package com.dormevia.mvvideomaker.videomaker.AllAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.videomaker.AllData.ImageData;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;
import com.dormevia.mvvideomaker.videomaker.OnItemClickListner;

/**
 * The images of the selected folder, each marked with how often it is selected; a tap adds it to
 * the selection.
 */
public class Adapter_albumImage extends RecyclerView.Adapter<Adapter_albumImage.Holder> {
    private final Context context;
    private final MyApplication myApplication = MyApplication.getInstance();
    /**
     * Must be set before any tap, because onClick calls it directly.
     */
    private OnItemClickListner<Object> clickListner;

    public Adapter_albumImage(Context context) {
        this.context = context;
    }

    public void setOnItemClickListner(OnItemClickListner<Object> clickListner) {
        this.clickListner = clickListner;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final ImageData imageData = myApplication.getImageByAlbum(myApplication.getSelectedFolder()).get(position);
        Glide.with(context).load(imageData.getImagePath()).centerCrop().into(holder.imgThumb);
        holder.txtLabel.setText(String.valueOf(imageData.imageCount));
        // An image picked twice shows 2. One that was never picked shows no badge and takes no
        // space.
        holder.txtLabel.setVisibility(imageData.imageCount > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myApplication.addSelectedImage(imageData);
                // The rebind runs after addSelectedImage, so it reads the updated imageCount.
                notifyItemChanged(holder.getAdapterPosition());
                clickListner.onItemClick(v, imageData);
            }
        });
    }

    @Override
    public int getItemCount() {
        return myApplication.getImageByAlbum(myApplication.getSelectedFolder()).size();
    }

    // The image cell, shared with the selection and arrange adapters.
    static class Holder extends RecyclerView.ViewHolder {
        ImageView imgThumb;
        TextView txtLabel;

        Holder(View view) {
            super(view);
            imgThumb = view.findViewById(R.id.img_thumb);
            txtLabel = view.findViewById(R.id.txt_label);
        }
    }
}
