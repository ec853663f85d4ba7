/*
 * Plain holder for one song history row: title, artist, small and large image URLs and a time, set
 * only by the constructor.
 */
package com.calteto.ma5590a131;

public class Song {
    String title;
    String artist;
    String imageUrl;
    String bigImageUrl;
    String time;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
