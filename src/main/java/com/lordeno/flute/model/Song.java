/*
 * A single mutable bean serves both online and local songs. AlbumArtLoader fills local songs with
 * offline set to true, the media store _id as the id, and the file path. The aliases pair up as
 * name/title, artist/description, thumb/thumbnailUrl/imageUrl, path/url, offline/local,
 * playCount/playbackCount and favouriteCount/favoritingsCount/likes/likesCount. No setter checks
 * its value, so any field may hold null or zero.
 */
package com.lordeno.flute.model;

/**
 * A song of any list: an online song from the song server or a local one from the media store.
 * Several callers name the same field differently; each alias reads or writes that one field.
 */
public class Song {
    /**
     * id and songId are boxed Longs, so an unset id is null, and unboxing it to a long throws
     * NullPointerException.
     */
    private Long id;
    private Long songId;
    private String name;
    private String artist;
    private String album;
    private String thumb;
    private String path;
    private int duration;
    private boolean favourite;
    private int downloadable;
    private boolean offline;
    private int playCount;
    private int favouriteCount;
    private String itemId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // The song's own id (the server's or the media store's): its id until a stored one is read back.
    public Long getSongId() {
        // Example: with id 42 and no songId this returns 42; after setSongId(7) it returns 7.
        return songId != null ? songId : id;
    }

    public void setSongId(Long songId) {
        this.songId = songId;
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

    public void setTitle(String title) {
        this.name = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getDescription() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getThumbnailUrl() {
        return thumb;
    }

    public String getImageUrl() {
        return thumb;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return path;
    }

    public void setUrl(String url) {
        this.path = url;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public int getDownloadable() {
        return downloadable;
    }

    public void setDownloadable(int downloadable) {
        this.downloadable = downloadable;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * isLocal reads the same flag as isOffline; MusicPlayer uses it to skip the thumbnail load.
     */
    public boolean isLocal() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setPlaybackCount(int playbackCount) {
        this.playCount = playbackCount;
    }

    public int getFavouriteCount() {
        return favouriteCount;
    }

    public void setFavouriteCount(int favouriteCount) {
        this.favouriteCount = favouriteCount;
    }

    /**
     * This writes the field that getLikes and getLikesCount read.
     */
    public void setFavoritingsCount(int favoritingsCount) {
        this.favouriteCount = favoritingsCount;
    }

    public int getLikes() {
        return favouriteCount;
    }

    public int getLikesCount() {
        return favouriteCount;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
