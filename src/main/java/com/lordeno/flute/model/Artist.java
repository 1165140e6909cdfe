/*
 * Holds one artist row of the media store as AlbumArtLoader.getArtists fills it: its id, name and
 * number of tracks. The album field has a getter but no setter.
 */
package com.lordeno.flute.model;

/**
 * An artist of the media store.
 */
public class Artist {
    private long id;
    private String name;
    private String album;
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

    public String getAlbum() {
        return album;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }
}
