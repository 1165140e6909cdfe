package com.lordeno.flute.config;

/**
 * The song server's address and the values that every request to it carries.
 */
public class ApiConstants {

    /**
     * The song server: this machine, on the port of the server stand-in (stubs/); a run or a test
     * points it at the port it started the stand-in on.
     */
    public static String SERVER_URL = "http://127.0.0.1:8765";

    /**
     * Sent as api_key and api_token on every submit.
     */
    public static final String apiKey = "flute-key";
    public static final String apiToken = "flute-token";

    /**
     * The action values a submit can carry.
     */
    public static final String actionPlay = "play";
    public static final String actionSkip = "skip";
    public static final String actionLike = "like";

    // Downloads go to the public Music directory plus this folder.
    public static final String MUSIC_FOLDER = "/Flute";

    /**
     * The source and category of the song list query.
     */
    public static final String DATA_SOURCE = "online";
    public static final String DATA_CATEGORY = "new";
}
