/*
 * Fetches a list of online video templates from a web service and shows them in a two-column grid.
 * onCreate clears the shared static lists, sets up the grid and storage paths, and calls initData,
 * which starts LoadVideoTask only when a network is available. The task posts a form on a
 * background thread and hands the raw JSON reply to onPostExecute on the main thread. There, four
 * helpers each parse the same reply into one path list, and the lists are appended to the static
 * fields and passed to the adapter.
 */
package com.dormevia.mvvideomaker.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dormevia.mvvideomaker.GeneralAdWithAPI.AdmobGeneral;
import com.dormevia.mvvideomaker.R;
import com.dormevia.mvvideomaker.adapters.MBitVideoAdapter;
import com.dormevia.mvvideomaker.models.MbitOnlineDataModel;
import com.dormevia.mvvideomaker.videomaker.ViewersUtils.Utils;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static lists and paths are shared through the class rather than an instance, so a new
 * instance of this screen sees whatever the last one left in them until onCreate resets them.
 */
public class ChooseVideoActivity extends AppCompatActivity implements InternetConnectivityListener {

	LinearLayout loaderlayout;
	public static String full_folder_path = null;
	public ArrayList<Object> bgPath;
	public String pass = "YOUR_SERVER_PASSWORD";
	RecyclerView list;
	MBitVideoAdapter musicBit_adapter;
	/**
	 * The four static lists are filled from the same posts with the same .mp4/.MP4 filter, so the
	 * entry at index i in each belongs to the same post.
	 */
	public static ArrayList<MbitOnlineDataModel> selectedItemjson = new ArrayList<>();
	public static ArrayList<MbitOnlineDataModel> selectedItemmvideo = new ArrayList<>();
	public static ArrayList<MbitOnlineDataModel> selectedItemsThumb = new ArrayList<>();
	public static ArrayList<MbitOnlineDataModel> selectedItemsThumbVideo = new ArrayList<>();
	public static String timespectrum, TARGET_BASE_PATH, mainpath;
	PowerManager powerManager;
	LoadVideoTask loadVideoTask;

	@Override
	@SuppressLint("WrongConstant")
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosevideo_activity);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LinearLayout linearLayout_banner = findViewById(R.id.admobBanner);
		AdmobGeneral.getInstance().loadAdmobbannerWithLoader(this, linearLayout_banner);

		findViewById(R.id.img_back).setOnClickListener(view -> onBackPressed());
		// The creation screen opens only from the interstitial callback, so it starts once the ad
		// step has finished.
		findViewById(R.id.txt_mbitcreation).setOnClickListener(v -> AdmobGeneral.getInstance().displayAdmobInterstitial(ChooseVideoActivity.this, new AdmobGeneral.AdmobCallback() {
            @Override
            public void callbackCall() {
                startActivity(new Intent(getApplicationContext(), MBitVideoCreationActivity.class));
            }
        }));

		// The static lists are cleared here because onPostExecute appends with addAll instead of
		// replacing, and leftovers from a previous visit would otherwise show twice.
		timespectrum = null;
		selectedItemmvideo.clear();
		selectedItemsThumb.clear();
		selectedItemsThumbVideo.clear();
		selectedItemjson.clear();
		
		loaderlayout = findViewById(R.id.loaderlayout);
		list = findViewById(R.id.list1);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		// Two columns per row; setHasFixedSize tells RecyclerView that adapter changes do not
		// resize the list itself.
		GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
		list.setHasFixedSize(true);
		list.setLayoutManager(layoutManager);

		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir("myvideo", Context.MODE_PRIVATE);
		if (!directory.exists()) {
			directory.mkdir();
		}

		// Both paths get the same value, the saved-folder name from resources under external
		// storage, ending in a slash so callers can append a file name directly.
		TARGET_BASE_PATH = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.mbitsavedfolder) + "/";
		mainpath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.mbitsavedfolder) + "/";

		full_folder_path= null;
		initData();
	}

	@SuppressLint("WrongConstant")
	private void initData()
	{
		// With no network the loader is never shown and no request is made, so the grid stays
		// empty without any message.
		if (Utils.isNetworkAvailable(ChooseVideoActivity.this)) {
			loaderlayout.setVisibility(View.VISIBLE);
			loadVideoTask = new LoadVideoTask();
			loadVideoTask.execute("YOUR_PUSH_TOKEN");
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A load still running would add its reply again to the lists that a new screen cleared.
		if (loadVideoTask != null) {
			// After cancel, AsyncTask calls onCancelled instead of onPostExecute, which is what
			// keeps the late reply out of the lists.
			loadVideoTask.cancel(true);
		}
	}

	@Override
	public void onInternetConnectivityChanged(boolean isConnected) {

	}

	/**
	 * Returns the raw response body, or null on any IOException including a non-2xx status, which
	 * onPostExecute turns into the error toast.
	 */
	private class LoadVideoTask extends AsyncTask<Object, Void, String> {
		String on_name;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The resource string is read here on the main thread and sent as the "package" form
			// field from the worker thread.
			on_name = getString(R.string.onlinefolder);
		}

		@Override
		public String doInBackground(Object... mList) {
			try {
				// The first execute argument is the token, sent as the "token" form field.
				String tk = mList[0].toString();
				OkHttpClient client = new OkHttpClient();
				RequestBody formBody;
				formBody = new FormBody.Builder()
						.add("package", on_name)
						.add("password", pass)
						.add("token", tk)
						.build();
				Request request = new Request.Builder()
						.url("https://videostatus-api.example/getvideostatusfortest.php")
						.post(formBody)
						.build();
				Response response = client.newCall(request).execute();
				// A non-2xx response is closed before throwing, and the catch below turns the
				// throw into a null result.
				if (!response.isSuccessful()) {
					response.close();
					throw new IOException("Unexpected code " + response);
				} else {
					// string() reads the whole body into memory and consumes it, so the body can
					// be read only once.
					return response.body().string();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}


		@Override
		public void onPostExecute(String s) {
			super.onPostExecute(s);
			if(s==null) {
				Toast.makeText(ChooseVideoActivity.this, "Network Error ! Try Again", Toast.LENGTH_SHORT).show();
				loaderlayout.setVisibility(View.GONE);
				return;
			}
			// Each helper parses the whole reply again; a JSONException in any of them shows a
			// toast and adds an empty list for that helper only.
			selectedItemmvideo.addAll(getVideoList(s));
			selectedItemsThumb.addAll(getThumbsList(s));
			selectedItemsThumbVideo.addAll(getThumbvideoList(s));
			selectedItemjson.addAll(getLayerList(s));

			if (selectedItemmvideo != null) {
				// All four lists are reversed together, so the grid shows posts in the opposite
				// order from the reply while index alignment between the lists holds.
				Collections.reverse(selectedItemmvideo);
				Collections.reverse(selectedItemsThumb);
				Collections.reverse(selectedItemsThumbVideo);
				Collections.reverse(selectedItemjson);
				// The adapter receives the video, preview-video and thumbnail lists plus bgPath;
				// the blend list stays only in the static field.
				musicBit_adapter = new MBitVideoAdapter(getApplicationContext(), selectedItemmvideo, selectedItemsThumbVideo, selectedItemsThumb, bgPath);
				list.setAdapter(musicBit_adapter);
			}
			loaderlayout.setVisibility(View.GONE);
		}

		private ArrayList<MbitOnlineDataModel> getVideoList(String resultJson) {
			ArrayList<MbitOnlineDataModel> videoList = new ArrayList<>();
			try {
				JSONObject mJsonObject = new JSONObject(resultJson).getJSONObject("data");
				if (mJsonObject != null) {
					videoList.clear();
					// A missing "data" object or "posts" array throws JSONException and lands in
					// the catch, so the result is an empty list.
					JSONArray mJsonArray = mJsonObject.getJSONArray("posts");
					for (int pos = 0; pos < mJsonArray.length(); pos++) {
						String fileName = mJsonArray.getJSONObject(pos).getString("file_name");
						// Only names ending in lower-case .mp4 or upper-case .MP4 are kept; a
						// mixed case such as .Mp4 is skipped here and in every sibling helper
						// alike.
						if (fileName.endsWith(".mp4")||fileName.endsWith(".MP4")) {
							videoList.add(new MbitOnlineDataModel(fileName, true));
						}
					}
				} else {
					Toast.makeText(ChooseVideoActivity.this, "Network Error ! Try Again", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(ChooseVideoActivity.this, "Network Error ! Try Again", Toast.LENGTH_SHORT).show();
			}
			return videoList;
		}

		// Thumbnail image lives in a "thumbs" folder next to the video, as .png
		private ArrayList<MbitOnlineDataModel> getThumbsList(String resultJson) {
			ArrayList<MbitOnlineDataModel> videoList = new ArrayList<>();
			try {
				JSONObject mJsonObject = new JSONObject(resultJson).getJSONObject("data");
				if (mJsonObject != null) {
					videoList.clear();
					JSONArray mJsonArray = mJsonObject.getJSONArray("posts");
					for (int pos = 0; pos < mJsonArray.length(); pos++) {
						String fileName = mJsonArray.getJSONObject(pos).getString("file_name");
						String mString = null;
						if (fileName.endsWith(".mp4")||fileName.endsWith(".MP4")) {
							// With no slash, lastIndexOf gives -1, so the substring starts at 0
							// and the prefix is empty, e.g. "song.mp4" becomes "thumbs/song.png".
							String mFileName = fileName.substring(fileName.lastIndexOf("/")+1);
							String mNewName = fileName.replace(mFileName,"");
							if (fileName.endsWith(".mp4")) {
								mString = mFileName.replace(".mp4",".png");
							}else if (fileName.endsWith(".MP4")) {
								mString = mFileName.replace(".MP4",".png");
							}
							// Example: "a/b/song.mp4" gives mFileName "song.mp4" and prefix
							// "a/b/", so the result is "a/b/thumbs/song.png".
							fileName=mNewName.toString()+"thumbs"+"/"+mString;
							videoList.add(new MbitOnlineDataModel(fileName, true));
						}
					}
				} else {
					Toast.makeText(ChooseVideoActivity.this, "Network Error ! Try Again", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(ChooseVideoActivity.this, "Network Error ! Try Again", Toast.LENGTH_SHORT).show();
			}
			return videoList;
		}

		// Blend layer image lives in a "blend" folder next to the video, as .png
		private ArrayList<MbitOnlineDataModel> getLayerList(String resultJson) {
			ArrayList<MbitOnlineDataModel> videoList = new ArrayList<>();
			try {
				JSONObject mJsonObject = new JSONObject(resultJson).getJSONObject("data");
				if (mJsonObject != null) {
					videoList.clear();
					JSONArray mJsonArray = mJsonObject.getJSONArray("posts");
					for (int pos = 0; pos < mJsonArray.length(); pos++) {
						String fileName = mJsonArray.getJSONObject(pos).getString("file_name");
						String mString = null;
						if (fileName.endsWith(".mp4")||fileName.endsWith(".MP4")) {
							String mFileName = fileName.substring(fileName.lastIndexOf("/")+1);
							String mNewName = fileName.replace(mFileName,"");
							if (fileName.endsWith(".mp4")) {
								 mString = mFileName.replace(".mp4",".png");
							}else if (fileName.endsWith(".MP4")) {
								 mString = mFileName.replace(".MP4",".png");
							}
							// Example: "a/b/song.MP4" gives mFileName "song.MP4" and prefix
							// "a/b/", so the result is "a/b/blend/song.png".
							fileName=mNewName.toString()+"blend"+"/"+mString;
							videoList.add(new MbitOnlineDataModel(fileName, true));
						}
					}
				} else {
					Toast.makeText(ChooseVideoActivity.this, "Network Error ! Try Again", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(ChooseVideoActivity.this, "Network Error ! Try Again", Toast.LENGTH_SHORT).show();
			}
			return videoList;
		}

		// Preview video lives in a "thumbvideo" folder next to the video, same name
		private ArrayList<MbitOnlineDataModel> getThumbvideoList(String resultJson) {
			ArrayList<MbitOnlineDataModel> videoList = new ArrayList<>();
			try {
				JSONObject mJsonObject = new JSONObject(resultJson).getJSONObject("data");
				if (mJsonObject != null) {
					videoList.clear();
					JSONArray mJsonArray = mJsonObject.getJSONArray("posts");
					for (int pos = 0; pos < mJsonArray.length(); pos++) {
						String fileName = mJsonArray.getJSONObject(pos).getString("file_name");
						String mString = null;
						if (fileName.endsWith(".mp4")||fileName.endsWith(".MP4")) {
							String mFileName = fileName.substring(fileName.lastIndexOf("/")+1);
							String mNewName = fileName.replace(mFileName,"");
							if (fileName.endsWith(".mp4")) {
								mString = mFileName.replace(".mp4",".mp4");
							}else if (fileName.endsWith(".MP4")) {
								mString = mFileName.replace(".MP4",".MP4");
							}
							// Example: "a/b/song.mp4" becomes "a/b/thumbvideo/song.mp4", keeping
							// the file name and its extension case.
							fileName=mNewName.toString()+"thumbvideo"+"/"+mString;
							videoList.add(new MbitOnlineDataModel(fileName, true));
						}
					}
				} else {
					Toast.makeText(ChooseVideoActivity.this, "Network Error ! Try Again", Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				Toast.makeText(ChooseVideoActivity.this, "Network Error ! Try Again", Toast.LENGTH_SHORT).show();
			}
			return videoList;
		}

	}


}
