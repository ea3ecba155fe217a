package io.github.evmefen.snappyleafdecay.platform.neoforge;

import io.github.evmefen.snappyleafdecay.client.SettingsScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * NeoForge-only client entrypoint. Registers the mod-options screen via the
 * {@code IConfigScreenFactory} extension point so the Mods list "Config" button
 * opens {@link SettingsScreen}.
 */
@Mod(value = "snappy_leaf_decay", dist = Dist.CLIENT)
public final class NeoForgeClient {

    /**
     * Runs only on the client dist, so the client-only screen class never loads on a dedicated
     * server.
     */
    public NeoForgeClient(ModContainer container) {
        // Each Config click builds a fresh screen; only the parent is passed on.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new SettingsScreen(parent));
    }
}
