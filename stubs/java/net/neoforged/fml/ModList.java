package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforgespi.language.IModInfo;

/** Stand-in for NeoForge's ModList: the mods the host loaded. */
public final class ModList {

    private static final ModList INSTANCE = new ModList();

    public final List<IModInfo> mods = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String id) {
        return mods.stream().anyMatch(m -> m.getModId().equals(id));
    }

    public List<IModInfo> getMods() {
        return mods;
    }
}
