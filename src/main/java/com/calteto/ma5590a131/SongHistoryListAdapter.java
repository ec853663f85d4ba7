/*
 * Fills one row per Song, reusing recycled rows. Artwork comes from a MemoryCache that belongs to
 * this adapter. A cache hit is shown at once; on a miss the row shows a placeholder while a new
 * thread downloads the image, stores it and posts it back to the UI thread.
 */
package com.calteto.ma5590a131;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * One row a Song: title, artist and, where the song has an image address, its artwork.
 */
public class SongHistoryListAdapter extends ArrayAdapter<Song> {
    /**
     * Belongs to this adapter, so a new adapter starts with an empty cache of up to 20 images.
     */
    private final MemoryCache cache = new MemoryCache();

    public SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        super(context, R.layout.song_history_item, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row is inflated only when the list has none to recycle.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.song_history_item, parent, false);
        }
        Song song = getItem(position);
        ((TextView) row.findViewById(R.id.title)).setText(song.title);
        ((TextView) row.findViewById(R.id.artist)).setText(song.artist);

        ImageView artwork = row.findViewById(R.id.artwork);
        // Songs with a null or empty address hide the image view.
        if (song.imageUrl == null || song.imageUrl.isEmpty()) {
            artwork.setVisibility(View.GONE);
        } else {
            artwork.setVisibility(View.VISIBLE);
            showArtwork(artwork, song.imageUrl);
        }
        return row;
    }

    /**
     * A recycled row may be showing another song by the time the download ends, so the image is
     * set only while the view's tag still names this address.
     */
    private void showArtwork(final ImageView artwork, final String imageUrl) {
        // The tag is set before the cache lookup, so a download still pending for this view's
        // previous song fails the tag check when it ends.
        artwork.setTag(imageUrl);
        Bitmap cached = cache.get(imageUrl);
        if (cached != null) {
            artwork.setImageBitmap(cached);
            return;
        }
        // The placeholder stops a recycled row from showing the previous song's artwork during the
        // download.
        artwork.setImageResource(R.drawable.ic_history_black_24dp);
        // Each cache miss starts its own thread, so rows sharing an address each download it until
        // one result is cached.
        new Thread() {
            @Override
            public void run() {
                try {
                    InputStream input = new URL(imageUrl).openStream();
                    final Bitmap b = BitmapFactory.decodeStream(input);
                    input.close();
                    // MemoryCache.put drops a null bitmap, so an image that did not decode is
                    // fetched again next time.
                    cache.put(imageUrl, b);
                    // post runs the update on the UI thread, the only thread that may touch the
                    // view.
                    artwork.post(new Runnable() {
                        @Override
                        public void run() {
                            if (b != null && imageUrl.equals(artwork.getTag())) {
                                artwork.setImageBitmap(b);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed download leaves the placeholder in place.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
