/*
 * Checks the settings screen through both loaders' config hooks. The Mod Menu test sets every row
 * and checks that each change reaches Config at once but the file only on close. The NeoForge test
 * checks that NeoForgeClient registers a screen factory on its container.
 */
package io.github.evmefen.snappyleafdecay.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.evmefen.snappyleafdecay.Config;
import io.github.evmefen.snappyleafdecay.Game;
import io.github.evmefen.snappyleafdecay.platform.Platform;
import io.github.evmefen.snappyleafdecay.platform.fabric.ModMenuEntry;
import io.github.evmefen.snappyleafdecay.platform.neoforge.NeoForgeClient;
import io.github.evmefen.snappyleafdecay.platform.neoforge.NeoForgeEntry;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

class SettingsScreenTest {

    private final Screen parent = new Screen(Component.literal("Mods"));

    /**
     * Rows come back untyped, so this cast lets one helper set both Boolean and Integer rows.
     */
    @SuppressWarnings("unchecked")
    private static <T> void set(SettingsScreen screen, int row, T value) {
        ((OptionInstance<T>) screen.list.rows.get(row)).set(value);
    }

    @Test
    void modMenuOpensTheRowsThatWriteTheConfigAndCloseSaves() throws Exception {
        Minecraft mc = new Game().mc;
        SettingsScreen screen = (SettingsScreen) new ModMenuEntry().getModConfigScreenFactory().create(parent);
        // Opening the parent first gives the screen a screen to return to when it closes.
        mc.setScreen(parent);
        mc.setScreen(screen);
        assertEquals(List.of("Leaf pop", "Intensity", "Reduced motion", "Rustle", "Shed chip", "Fast decay (this world's server)"),
            screen.list.rows.stream().map(r -> r.caption).toList());
        set(screen, 0, false);
        set(screen, 1, 12);
        set(screen, 2, true);
        set(screen, 3, false);
        set(screen, 4, false);
        set(screen, 5, false);
        Config.Client c = Config.client();
        assertTrue(!c.enabled && c.intensity == 120 && c.calm && !c.sound && !c.shed && !Config.server().enabled);
        assertEquals("Intensity: 120%", screen.list.rows.get(1).message().getString());
        // Nothing is saved yet. onClose writes the file and reopens the parent.
        assertFalse(Files.readString(Game.file()).contains("120"));
        screen.onClose();
        assertEquals(parent, mc.screen);
        assertTrue(Files.readString(Game.file()).contains("\"intensity\": 120"));
    }

    @Test
    void neoForgeBindsThePlatformAndItsConfigButtonOpensTheScreen() throws Exception {
        new Game();
        // 73 in Config shows as 7 on the intensity row.
        Config.client().intensity = 73;
        new NeoForgeEntry();
        assertEquals("neoforge", Platform.get().loader());
        // NeoForgeClient registers its IConfigScreenFactory on the container it is given, which
        // the test then fetches directly.
        ModContainer container = new ModContainer();
        new NeoForgeClient(container);
        Screen screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, parent);
        Minecraft.getInstance().setScreen(screen);
        assertInstanceOf(SettingsScreen.class, screen);
        assertEquals(7, ((SettingsScreen) screen).list.rows.get(1).get());
    }
}
