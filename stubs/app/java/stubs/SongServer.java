/*
 * Stand-in for the app's song server, which belongs to the app's maker and can't be had.
 * It answers what com.lordeno.flute.network.ApiClient asks: GET /songs (a page of the catalogue in
 * /stubs/catalogue.tsv, encrypted the way com.lordeno.flute.util.ResponseUtils decrypts it) and
 * the form POST /submit (play, skip and like counts); plus GET /image/<id>.png for thumbnails.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lordeno.flute.config.ApiConstants;
import com.lordeno.flute.util.AesCipher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SongServer {

    private record Song(long id, String itemId, String title, int isDownload, int plays, int likes) {}

    private static final List<Song> CATALOGUE = loadCatalogue();
    private static final byte[] IMAGE = makeImage();
    private static final List<String> ACTIONS =
            Arrays.asList(ApiConstants.actionPlay, ApiConstants.actionSkip, ApiConstants.actionLike);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private volatile int serviceStatus = Integer.getInteger("flute.serviceStatus", 1);

    private SongServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static SongServer start(int port) {
        try {
            return new SongServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** 1 = running; 0 = maintenance (pages come with no items). */
    public void setServiceStatus(int status) {
        serviceStatus = status;
    }

    /** How many submissions of this action the song has had. */
    public int count(String action, long id) {
        return counts.getOrDefault(action + ":" + id, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (method.equals("GET") && path.equals("/songs")) {
                songs(ex);
            } else if (method.equals("POST") && path.equals("/submit")) {
                submit(ex);
            } else if (method.equals("GET") && path.startsWith("/image/")) {
                send(ex, 200, "image/png", IMAGE);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void songs(HttpExchange ex) throws IOException {
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        int page = parseInt(query.getOrDefault("page", "1"));
        int pageSize = parseInt(query.getOrDefault("page_size", "40"));
        if (page < 1 || pageSize < 1) {
            send(ex, 400, "text/plain", "bad page or page_size".getBytes(UTF_8));
            return;
        }
        int n = CATALOGUE.size();
        JsonArray items = new JsonArray();
        if (serviceStatus != 0) {
            long from = (long) (page - 1) * pageSize;
            for (long i = from; i < Math.min(n, from + pageSize); i++) {
                Song s = CATALOGUE.get((int) i);
                JsonObject item = new JsonObject();
                item.addProperty("id", s.id());
                item.addProperty("title", s.title());
                item.addProperty("thumb", url() + "/image/" + s.id() + ".png");
                item.addProperty("url", url() + "/audio/" + s.id() + ".mp3");
                item.addProperty("is_download", s.isDownload());
                item.addProperty("playback_count", s.plays() + count(ApiConstants.actionPlay, s.id()));
                item.addProperty("favoritings_count", s.likes() + count(ApiConstants.actionLike, s.id()));
                item.addProperty("item_id", s.itemId());
                items.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("service_status", serviceStatus);
        data.addProperty("total_page", (n + pageSize - 1L) / pageSize);
        data.addProperty("current_page", page);
        data.add("items", items);
        JsonObject body = new JsonObject();
        body.addProperty("data", encrypt(data.toString()));
        send(ex, 200, "application/json", body.toString().getBytes(UTF_8));
    }

    private void submit(HttpExchange ex) throws IOException {
        Map<String, String> form;
        try (InputStream in = ex.getRequestBody()) {
            form = parseForm(new String(in.readAllBytes(), UTF_8));
        }
        if (!ApiConstants.apiKey.equals(form.get("api_key"))
                || !ApiConstants.apiToken.equals(form.get("api_token"))) {
            send(ex, 403, "text/plain", "bad api_key or api_token".getBytes(UTF_8));
            return;
        }
        String action = form.get("action");
        String id = form.get("id");
        boolean known = CATALOGUE.stream().anyMatch(s -> String.valueOf(s.id()).equals(id));
        if (!known || !ACTIONS.contains(action)) {
            send(ex, 400, "text/plain", "bad action or id".getBytes(UTF_8));
            return;
        }
        counts.merge(action + ":" + id, 1, Integer::sum);
        send(ex, 200, "application/json", "{\"status\":1}".getBytes(UTF_8));
    }

    /** JSON text -> UTF-8, space-padded to 16 bytes, AES/CBC/NoPadding, Base64 with -/_ for +//. */
    private static String encrypt(String text) {
        byte[] raw = text.getBytes(UTF_8);
        byte[] padded = Arrays.copyOf(raw, (raw.length + 15) / 16 * 16);
        Arrays.fill(padded, raw.length, padded.length, (byte) ' ');
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(AesCipher.keyText.getBytes(UTF_8), "AES"),
                    new IvParameterSpec(AesCipher.ivText.getBytes(UTF_8)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(padded))
                    .replace('+', '-').replace('/', '_');
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The number, or -1 if the text isn't one. */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<Song> loadCatalogue() {
        List<Song> songs = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                SongServer.class.getResourceAsStream("/stubs/catalogue.tsv"), UTF_8))) {
            in.readLine(); // header: id, item_id, title, is_download, playback_count, favoritings_count
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                String[] f = line.split("\t", -1);
                songs.add(new Song(Long.parseLong(f[0]), f[1], f[2], Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), Integer.parseInt(f[5])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return List.copyOf(songs);
    }

    private static byte[] makeImage() {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++) image.setRGB(x, y, 0x3F51B5);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
