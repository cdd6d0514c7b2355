/*
 * Lists the .mp4 files found in the app's output folder on external storage in a two-column grid.
 * Each cell shows the file name and a Glide thumbnail. onCreate scans the folder once into videos,
 * and the inner adapter reads that list both for its count and for binding. Nothing in this class
 * rescans the folder while the screen stays open.
 */
package com.dormevia.mvvideomaker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.videomaker.LayoutUtils.emptyRecyclerview;

import java.io.File;
import java.util.ArrayList;

/**
 * "My creations": the videos saved in the output folder; a tap opens VideoSharingActivity.
 */
public class MBitVideoCreationActivity extends AppCompatActivity {
    /**
     * Filled once in onCreate, in the order listFiles returns. The adapter indexes it by position.
     */
    ArrayList<File> videos = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbitcreation_activity);

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The path is <external storage>/<mbitsavedfolder>/<output>, the same folder that
        // VideoEditorActivity.makeVideo writes finished videos into.
        File output = new File(new File(Environment.getExternalStorageDirectory(), getString(R.string.mbitsavedfolder)), getString(R.string.output));
        File[] files = output.listFiles();
        // listFiles returns null when the folder is missing or cannot be read, which leaves videos
        // empty.
        if (files != null) {
            for (File file : files) {
                // Only the file-name suffix is checked, and the check is case-sensitive: clip.MP4
                // is skipped.
                if (file.getName().endsWith(".mp4")) videos.add(file);
            }
        }

        emptyRecyclerview list = findViewById(R.id.rcv_creation);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setEmptyView(findViewById(R.id.txt_empty));
        list.setAdapter(new CreationAdapter());
    }

    class CreationAdapter extends RecyclerView.Adapter<CreationAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mbitcreation_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final Holder holder, int position) {
            File video = videos.get(position);
            holder.txt_name.setText(video.getName());
            // Glide is given the video File itself and decodes a frame from it as the thumbnail.
            Glide.with(MBitVideoCreationActivity.this).load(video).into(holder.img_thumb);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MBitVideoCreationActivity.this, VideoSharingActivity.class);
                    // The position is read at click time rather than captured during the bind, so
                    // it matches the row the holder currently shows.
                    intent.putExtra("filepath", videos.get(holder.getAdapterPosition()).getAbsolutePath());
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            ImageView img_thumb;
            TextView txt_name;

            Holder(View itemView) {
                super(itemView);
                img_thumb = itemView.findViewById(R.id.img_thumb);
                txt_name = itemView.findViewById(R.id.txt_name);
            }
        }
    }
}
