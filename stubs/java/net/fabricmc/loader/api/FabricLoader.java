package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Fabric Loader's FabricLoader: the config folder under the game folder, and the mods the host loaded. */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    public final List<ModContainer> mods = new ArrayList<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("standin.gameDir", "run"), "config");
    }

    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(m -> m.getMetadata().getId().equals(id));
    }

    public List<ModContainer> getAllMods() {
        return mods;
    }
}
