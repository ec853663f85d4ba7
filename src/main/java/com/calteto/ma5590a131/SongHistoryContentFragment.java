/*
 * Shows the recently played list. onCreateView binds a ListView to the songs list through a
 * SongHistoryListAdapter, and onResume refetches the history each time the screen comes back. The
 * activity stored in onAttach is the route back to the UI thread for each result.
 */
package com.calteto.ma5590a131;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    Activity activity;
    View rootView;

    /**
     * One list instance for the fragment's life; the adapter holds this reference, so the list is
     * changed in place and never reassigned.
     */
    ArrayList<Song> songs = new ArrayList<>();

    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null if the host context is not an Activity.
        if (context instanceof Activity){
            this.activity =(Activity) context;
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Refetched on every resume, so returning to the screen shows the latest history.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        // Built with rootView's context and the songs list; the ListView lvMain displays it.
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        final ListView listView = rootView.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    /**
     * Fetches and parses on a background thread, then replaces the list and tells the adapter on
     * the UI thread. The list is replaced only after every track parses, so a failed fetch keeps
     * the old rows.
     */
    private void getHistory() {
        new Thread() {
            @Override
            public void run() {
                JSONObject json = APIManager.getDataFromServer("History");
                // Read once per fetch; its live flag decides whether artwork URLs are kept.
                ConfigSingleton config = ConfigSingleton.getInstance();
                if (json != null) {
                    try {
                        // A missing tracks key or a bad entry throws JSONException and drops the
                        // whole fetch.
                        JSONArray tracks = json.getJSONArray("tracks");
                        final ArrayList<Song> fetched = new ArrayList<>();
                        for (int i = 0; i < tracks.length(); i++) {
                            JSONObject track = tracks.getJSONObject(i);
                            String title;
                            String artist = "";

                            // Same split as the PlayerService poller: "Artist - Title" gives
                            // artist and title, and a title without " - " is kept whole with an
                            // empty artist.
                            if (!track.getString("title").contains(" - ")) {
                                title = track.getString("title");
                            } else {
                                String[] song = track.getString("title").split(" - ");
                                if (song.length == 0) {
                                    title = "";
                                } else if (song.length == 1) {
                                    title = song[0];
                                } else {
                                    title = song[1];
                                    artist = song[0];
                                }
                            }

                            // When live, the small artwork_url becomes imageUrl; otherwise there
                            // is no image. bigImageUrl and time are always empty here.
                            if (config.getLive()) {
                                fetched.add(new Song(
                                        title,
                                        artist,
                                        track.getString("artwork_url"),
                                        "",
                                        ""
                                ));
                            } else {
                                fetched.add(new Song(
                                        title,
                                        artist,
                                        "",
                                        "",
                                        ""
                                ));
                            }
                        }

                        // The list is changed and the adapter notified on the UI thread; this
                        // needs onAttach to have stored the activity.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clear, addAll and notify all run together on the UI thread, so
                                // the ListView does not read the list while it is half filled.
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }
}
