/*
 * Shows MyApplication's selected images in their current order, numbered from 1, reusing
 * Adapter_albumImage's cell. Every call reads the shared list, so the order set here is the order
 * VideoEditorActivity renders.
 */
package com.dormevia.mvvideomaker.videomaker.AllAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.MyApplication;

import java.util.Collections;

/**
 * The selected images in video order, each numbered; swap reorders the selection itself.
 */
public class Adapter_ImageEdit extends RecyclerView.Adapter<Adapter_albumImage.Holder> {
    private final Context context;
    private final MyApplication myApplication = MyApplication.getInstance();

    public Adapter_ImageEdit(Context context) {
        this.context = context;
    }

    public void swap(int from, int to) {
        // The shared list is swapped before notifying, so the moved row rebinds from the new
        // order.
        Collections.swap(myApplication.getSelectedImages(), from, to);
        notifyItemMoved(from, to);
    }

    @Override
    public Adapter_albumImage.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Adapter_albumImage.Holder(LayoutInflater.from(context).inflate(R.layout.image_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Adapter_albumImage.Holder holder, int position) {
        Glide.with(context).load(myApplication.getSelectedImages().get(position).getImagePath()).centerCrop().into(holder.imgThumb);
        // Numbers are 1-based: position 0 shows 1.
        holder.txtLabel.setText(String.valueOf(position + 1));
    }

    @Override
    public int getItemCount() {
        return myApplication.getSelectedImages().size();
    }
}
