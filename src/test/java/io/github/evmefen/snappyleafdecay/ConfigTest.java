/*
 * Tests how Config reads, clamps, saves and reloads its JSON file, and that the Fabric entry binds
 * the platform. Each test starts from a new Game, which deletes the file and loads defaults, so no
 * test sees another's edits. onDisk and write read and replace the file in the platform's config
 * folder.
 */
package io.github.evmefen.snappyleafdecay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.evmefen.snappyleafdecay.platform.Platform;
import io.github.evmefen.snappyleafdecay.platform.fabric.FabricEntry;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ConfigTest {

    @BeforeEach
    void setUp() throws Exception {
        new Game();
    }

    private static JsonObject onDisk() throws Exception {
        return JsonParser.parseString(Files.readString(Game.file())).getAsJsonObject();
    }

    private static void write(String text) throws Exception {
        Files.writeString(Game.file(), text);
    }

    @Test
    void fabricEntryBindsThePlatformAndWritesDefaults() throws Exception {
        assertInstanceOf(FabricEntry.class, Platform.get());
        assertEquals("fabric", Platform.get().loader());
        // Registering a mod with id quilt_loader makes the platform report quilt. FabricLoader is
        // one shared instance, so the mod is removed again to keep later checks on plain fabric.
        ModContainer quilt = new ModContainer(new ModMetadata("quilt_loader", "Quilt Loader"));
        FabricLoader.getInstance().mods.add(quilt);
        assertEquals("quilt", Platform.get().loader());
        FabricLoader.getInstance().mods.remove(quilt);
        // These are the defaults that Game's load wrote to the missing file.
        assertEquals(40, onDisk().getAsJsonObject("server").get("maxPerTick").getAsInt());
        assertEquals(100, onDisk().getAsJsonObject("client").get("intensity").getAsInt());
    }

    @Test
    void loadClampsAndKeepsUnknownKeys() throws Exception {
        // Out-of-range values are clamped on load: maxPerTick 0 rises to 1, delay 999 falls to
        // 200, intensity 10 rises to 50 and squash 2 falls to 0.5. The unknown key extra survives
        // both the load and the save.
        write("{\"extra\": 5, \"server\": {\"maxPerTick\": 0, \"delay\": 999}, \"client\": {\"intensity\": 10, \"squash\": 2}}");
        Config.load();
        assertEquals(1, Config.server().maxPerTick);
        assertEquals(200, Config.server().delay);
        assertEquals(50, Config.client().intensity);
        assertEquals(0.5, Config.client().squash);
        assertEquals(5, onDisk().get("extra").getAsInt());
        Config.client().calm = true;
        Config.save();
        assertTrue(onDisk().getAsJsonObject("client").get("calm").getAsBoolean());
        assertEquals(5, onDisk().get("extra").getAsInt());
    }

    @Test
    void aBadFileFallsBackToDefaultsAndKeepsItsText() throws Exception {
        // A wrong type, the text "lots" for jitter, rejects the whole file, so delay falls back to
        // 2 rather than 7. The file on disk keeps what was written.
        write("{\"extra\": 1, \"server\": {\"delay\": 7, \"jitter\": \"lots\"}}");
        Config.load();
        assertEquals(2, Config.server().delay);
        assertEquals(7, onDisk().getAsJsonObject("server").get("delay").getAsInt());
        assertEquals(1, onDisk().get("extra").getAsInt());
        // A JSON array and text that is not JSON both give defaults, and the broken text is left
        // on disk unchanged.
        for (String text : new String[]{"[1, 2]", "{not json"}) {
            write(text);
            Config.load();
            assertEquals(2, Config.server().delay);
            assertTrue(Config.server().enabled);
        }
        assertEquals("{not json", Files.readString(Game.file()));
    }

    @Test
    void pollReloadPicksUpAnEditOnTheFortiethCall() throws Exception {
        // edit sets the modified time 5 and then 10 seconds ahead, so each edit looks newer than
        // the last. After the first edit is picked up, the second is seen on the fortieth poll and
        // not on the thirty-ninth.
        edit(9, 5000);
        for (int i = 0; i < 40 && Config.server().jitter != 9; i++) Config.pollReload();
        assertEquals(9, Config.server().jitter);
        edit(5, 10000);
        for (int i = 0; i < 39; i++) Config.pollReload();
        assertEquals(9, Config.server().jitter);
        Config.pollReload();
        assertEquals(5, Config.server().jitter);
    }

    private static void edit(int jitter, long ahead) throws Exception {
        write("{\"server\": {\"jitter\": " + jitter + "}}");
        Files.setLastModifiedTime(Game.file(), FileTime.fromMillis(System.currentTimeMillis() + ahead));
    }
}
