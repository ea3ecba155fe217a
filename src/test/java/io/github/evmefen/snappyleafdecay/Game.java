/*
 * Sets up one test game: constructing it runs the Fabric entry, deletes any config file and loads
 * defaults. It then gives the client a level, a player and a camera at the centre of block 0,0,0,
 * and clears the client decays. leaf and at build oak leaf states and positions along the x axis
 * for the tests.
 */
package io.github.evmefen.snappyleafdecay;

import io.github.evmefen.snappyleafdecay.client.Decays;
import io.github.evmefen.snappyleafdecay.platform.Platform;
import io.github.evmefen.snappyleafdecay.platform.fabric.FabricEntry;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A fresh stand-in client with the mod loaded through FabricEntry and its config at defaults. */
public final class Game {

    public final Minecraft mc = new Minecraft();

    public Game() throws Exception {
        new FabricEntry().onInitialize();
        // Deleting the file first makes load start from defaults and write them out fresh.
        Files.deleteIfExists(file());
        Config.load();
        mc.setLevel(new ClientLevel());
        mc.player = new LocalPlayer();
        mc.gameRenderer.mainCamera().setPosition(new Vec3(0.5, 0.5, 0.5));
        Decays.clear();
    }

    public static Path file() {
        return Platform.get().configDir().resolve("snappy_leaf_decay.json");
    }

    public static BlockState leaf(int distance, boolean persistent) {
        return Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, distance)
            .setValue(LeavesBlock.PERSISTENT, persistent);
    }

    public static BlockPos at(int x) {
        return new BlockPos(x, 0, 0);
    }
}
