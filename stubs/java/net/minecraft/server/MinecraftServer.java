package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

/** Stand-in for Minecraft's MinecraftServer: its levels, and the server tick as a plain target for mixins. */
public class MinecraftServer {

    public final List<ServerLevel> levels = new ArrayList<>();

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
    }
}
