/*
 * Lists every image folder known to MyApplication with its first image, its name and its image
 * count, highlighting the selected folder. A tap stores the folder as selected, rebinds all rows
 * so the highlight moves, then reports the folder path to the listener.
 */
package com.dormevia.mvvideomaker.videomaker.AllAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.videomaker.AllData.ImageData;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;
import com.dormevia.mvvideomaker.videomaker.OnItemClickListner;

import java.io.File;
import java.util.ArrayList;

/**
 * The image folders, each with its first image, name and image count; a tap selects the folder.
 */
public class Adapter_albums extends RecyclerView.Adapter<Adapter_albums.Holder> {
    private final Context context;
    private final MyApplication myApplication = MyApplication.getInstance();
    /**
     * Must be set before any tap, because onClick calls it directly.
     */
    private OnItemClickListner<Object> clickListner;

    public Adapter_albums(Context context) {
        this.context = context;
    }

    public void setOnItemClickListner(OnItemClickListner<Object> clickListner) {
        this.clickListner = clickListner;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.album_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // images.get(0) below requires every listed folder to hold at least one image.
        final String folder = myApplication.getAllFolder().get(position);
        ArrayList<ImageData> images = myApplication.getImageByAlbum(folder);
        // Shows the last path segment and the count: a folder /sdcard/DCIM/Camera with 12 images
        // reads "Camera (12)".
        holder.txtAlbum.setText(new File(folder).getName() + " (" + images.size() + ")");
        Glide.with(context).load(images.get(0).getImagePath()).centerCrop().into(holder.imgAlbum);
        // The background is set on every bind because holders are recycled. A reused row would
        // otherwise keep an old highlight.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
                folder.equals(myApplication.getSelectedFolder()) ? R.color.slot : R.color.background));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myApplication.setSelectedFolder(folder);
                // The whole list is refreshed because both the old and the new selected rows
                // change colour.
                notifyDataSetChanged();
                clickListner.onItemClick(v, folder);
            }
        });
    }

    @Override
    public int getItemCount() {
        return myApplication.getAllFolder().size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView imgAlbum;
        TextView txtAlbum;

        Holder(View view) {
            super(view);
            imgAlbum = view.findViewById(R.id.img_album);
            txtAlbum = view.findViewById(R.id.txt_album);
        }
    }
}
