package io.github.evmefen.snappyleafdecay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.evmefen.snappyleafdecay.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Everything configurable, in a server and a client table, persisted as
 * {@code snappy_leaf_decay.json} in the config directory. Loading writes a
 * usable file back, so options missing from it appear with their defaults, and
 * keys it doesn't know are kept; a file it can't use is left as it is.
 * {@link #pollReload()} picks up edits to the file.
 */
public final class Config {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved when the class is first loaded, so Platform.set must run before anything touches
     * Config. SnappyLeafDecay.init does this.
     */
    private static final Path FILE = Platform.get().configDir().resolve(SnappyLeafDecay.ID + ".json");

    /** Server-side settings. */
    public static final class Server {
        public boolean enabled = true;
        /** 0-200. */
        public int delay = 2;
        /** 0-200. */
        public int jitter = 2;
        /** 0-20. */
        public int stagger = 9;
        /** 0-400. */
        public int maxRipple = 60;
        /** 1-4096. */
        public int maxPerTick = 40;
        public boolean respectRandomTickSpeed = true;
    }

    /** Client-side feel of the pops. */
    public static final class Client {
        public boolean enabled = true;
        /** 50-150: scales the squash and the chip speed. */
        public int intensity = 100;
        /** Softer pops: no hold, a weaker squash and a single chip. */
        public boolean calm = false;
        public boolean sound = true;
        /** Small bits of leaf falling off leaves that start to decay. */
        public boolean shed = true;
        /** 0-16: chips spawned per popped leaf. */
        public int chips = 4;
        /** 0-10: ticks the leaf holds its size while it squeezes. */
        public double hold = 1.0;
        /** 1-20: ticks it takes to shrink to nothing. */
        public double shrink = 3.0;
        /** 0-0.5: peak squeeze of the wobble. */
        public double squash = 0.12;
        /** Scale of the flying chips. */
        public double chipSize = 0.55;
        /** Chip speed at 100 intensity. */
        public double chipSpeed = 1.0;
    }

    private static Config current = new Config();
    private static long stamp = -1;
    private static int poll;

    public static Config get() {
        return current;
    }

    public static Server server() {
        return current.server;
    }

    public static Client client() {
        return current.client;
    }

    /** A number from the {@code -Dsnappy_leaf_decay.<key>} JVM flag, or {@code def} if unset. */
    public static double prop(String key, double def) {
        String v = System.getProperty(SnappyLeafDecay.ID + "." + key);
        // An empty value counts as unset. A non-numeric value makes Double.parseDouble throw
        // NumberFormatException, which goes to the caller.
        return v == null || v.isEmpty() ? def : Double.parseDouble(v);
    }

    public int version = 1;
    public Server server = new Server();
    public Client client = new Client();

    /** Reads the file, clamps the values and writes it back merged. */
    public static void load() {
        JsonObject raw = read();
        Config c;
        try {
            // Gson builds the object with its no-arg constructor, so keys missing from the file
            // keep their field defaults. An unreadable file gives a null tree, and Gson null.
            c = GSON.fromJson(raw, Config.class);
            if (c == null) c = new Config();
        } catch (RuntimeException e) {
            // A wrong type anywhere discards the whole file, and the file is then left as it is.
            SnappyLeafDecay.LOG.warn("Popping Leaves: config has a bad value, using defaults ({})", e.toString());
            c = new Config();
            raw = null;
        }
        // An explicit null for a table in the file gives a null field, so it is replaced here.
        if (c.server == null) c.server = new Server();
        if (c.client == null) c.client = new Client();
        c.server.delay = Math.max(0, Math.min(200, c.server.delay));
        c.server.jitter = Math.max(0, Math.min(200, c.server.jitter));
        c.server.stagger = Math.max(0, Math.min(20, c.server.stagger));
        c.server.maxRipple = Math.max(0, Math.min(400, c.server.maxRipple));
        c.server.maxPerTick = Math.max(1, Math.min(4096, c.server.maxPerTick));
        c.client.intensity = Math.max(50, Math.min(150, c.client.intensity));
        c.client.chips = Math.max(0, Math.min(16, c.client.chips));
        c.client.hold = Math.max(0, Math.min(10, c.client.hold));
        c.client.shrink = Math.max(1, Math.min(20, c.client.shrink));
        c.client.squash = Math.max(0, Math.min(0.5, c.client.squash));
        // Swapped in before writing, so the new values apply even if the write fails.
        current = c;
        if (raw != null) {
            write(c, raw);
        } else {
            // A file that can't be used keeps the user's text. Its time is recorded, so
            // pollReload reads it again only after the next edit.
            try {
                stamp = Files.getLastModifiedTime(FILE).toMillis();
            } catch (IOException ignored) {
            }
        }
    }

    /** The file's top level, or null when the file can't be read or parsed. */
    private static JsonObject read() {
        JsonObject raw = new JsonObject();
        try {
            if (Files.exists(FILE)) {
                JsonElement e = JsonParser.parseString(Files.readString(FILE));
                // Any top level other than an object is ignored, which leaves the defaults.
                if (e.isJsonObject()) raw = e.getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            // A broken file must not cost the defaults: warn and carry on.
            SnappyLeafDecay.LOG.warn("Popping Leaves: config unreadable, using defaults ({})", e.toString());
            return null;
        }
        return raw;
    }

    /** Writes the current values, keeping unknown keys already on disk; a file that can't be
     *  read is replaced. */
    public static synchronized void save() {
        JsonObject raw = read();
        write(current, raw == null ? new JsonObject() : raw);
    }

    /** Serializes the known tables and merges them over everything else already
     *  on disk, then rewrites the file only when the text actually changed. */
    private static void write(Config c, JsonObject raw) {
        JsonObject merged = GSON.toJsonTree(c).getAsJsonObject();
        // Known tables always win; keys from disk are copied only where the serialized config has
        // none.
        for (String k : raw.keySet()) {
            if (!merged.has(k)) merged.add(k, raw.get(k));
        }
        try {
            Files.createDirectories(FILE.getParent());
            String text = GSON.toJson(merged);
            // Writing only on a change keeps the modification time still when nothing changed.
            if (!Files.exists(FILE) || !Files.readString(FILE).equals(text)) Files.writeString(FILE, text);
            // The stamp is recorded after our own write, so pollReload does not treat it as an
            // edit. If the write throws, the stamp is left alone and a later poll may reload.
            stamp = Files.getLastModifiedTime(FILE).toMillis();
        } catch (IOException e) {
            SnappyLeafDecay.LOG.warn("Popping Leaves: could not write the config ({})", e.toString());
        }
    }

    /** Every 40th call, reloads the file if it changed on disk. */
    public static void pollReload() {
        // With a call per tick, the disk is checked every 40th tick.
        if (++poll < 40) return;
        poll = 0;
        try {
            // Uses != rather than >, so any timestamp change reloads, even a backward one. The
            // stamp starts at -1, so a poll before the first load reloads when the file exists. An
            // IOException is retried 40 calls later.
            if (Files.exists(FILE) && Files.getLastModifiedTime(FILE).toMillis() != stamp) {
                load();
            }
        } catch (IOException ignored) {
        }
    }

    /** Intensity, reduced when calm; scales the squash and the chip speed. */
    public double amplitude() {
        // Worked example: intensity 150 gives 1.5, and with calm on 150 gives 0.45.
        return client.intensity / 100.0 * (client.calm ? 0.3 : 1.0);
    }
}
