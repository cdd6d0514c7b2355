/*
 * Binds a grid of online templates from two parallel lists: thumbs supplies each cell's image, and
 * videos supplies the clip path used on a tap. The tap derives a folder name from the clip's file
 * name and stores it in ChooseVideoActivity.full_folder_path and in default shared preferences
 * under "path". It then opens VideoDownloadingActivity with the position. The item count comes
 * from videos alone, so thumbs must have at least as many entries, in the same order.
 */
package com.dormevia.mvvideomaker.adapters;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.activities.ChooseVideoActivity;
import com.dormevia.mvvideomaker.activities.VideoDownloadingActivity;
import com.dormevia.mvvideomaker.models.MbitOnlineDataModel;

import java.util.ArrayList;

/**
 * The grid of online clips, each cell showing its thumbnail. A tap picks the clip's working folder
 * and opens VideoDownloadingActivity for it.
 */
public class MBitVideoAdapter extends RecyclerView.Adapter<MBitVideoAdapter.ViewHolder> {
    Context context;
    ArrayList<MbitOnlineDataModel> videos;
    ArrayList<MbitOnlineDataModel> thumbs;

    public MBitVideoAdapter(Context context, ArrayList<MbitOnlineDataModel> videos, ArrayList<MbitOnlineDataModel> thumbVideos, ArrayList<MbitOnlineDataModel> thumbs, ArrayList<Object> bgPath) {
        this.context = context;
        this.videos = videos;
        this.thumbs = thumbs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mbitvideo_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Glide.with(context).load(thumbs.get(position).getStrpath()).into(holder.img_thumb);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                // "a/b/clip.mp4" gives the folder <mainpath>clip/; the trailing "/" is relied on
                // by every screen that appends to it or trims it.
                String name = videos.get(pos).getStrpath();
                // Exactly four trailing characters are removed, the length of ".mp4". A path with
                // no slash gives lastIndexOf -1, so the whole name is used.
                name = name.substring(name.lastIndexOf("/") + 1, name.length() - 4);
                ChooseVideoActivity.full_folder_path = ChooseVideoActivity.mainpath + name + "/";
                // Written to preferences under "path" as well as to the static field, so both hold
                // the same folder right after this tap.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("path", ChooseVideoActivity.full_folder_path).apply();
                Intent intent = new Intent(context, VideoDownloadingActivity.class);
                // Only the position travels in the Intent; the folder is passed through the static
                // field and preferences.
                intent.putExtra("position", pos);
                // The context is the application context, which needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_thumb;

        public ViewHolder(View itemView) {
            super(itemView);
            img_thumb = itemView.findViewById(R.id.img_thumb);
        }
    }
}
