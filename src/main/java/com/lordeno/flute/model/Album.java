/*
 * Holds one album row of the media store as AlbumArtLoader.getAlbums fills it: its id, name,
 * artist and number of songs. getTitle returns the same name for callers that ask for a title.
 */
package com.lordeno.flute.model;

/**
 * An album of the media store.
 */
public class Album {
    private long id;
    private String name;
    private String artist;
    private int trackCount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }
}
