package standin.game;

import com.mojang.blaze3d.vertex.PoseStack;
import com.terraformersmc.modmenu.api.ModMenuApi;

import io.github.evmefen.snappyleafdecay.platform.Platform;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Stand-in for the game around the mod, started by the stand-in launcher. It loads the mod's entry
 * points, builds an oak tree on a server level with a client level that mirrors it, cuts the tree,
 * breaks one leaf and runs game ticks, printing what happened; then it opens the settings the way
 * Mod Menu (or NeoForge's Mods list) does, applies the changes given, closes them and prints the
 * config file.
 *
 * <p>Arguments: {@code radius=2 distance=8 ticks=60 randomTickSpeed=3}, and {@code Caption=value} for
 * settings rows. {@code -Dstandin.mods=a,b} lists other loaded mods.
 */
public final class Session {

    private final MinecraftServer server = new MinecraftServer();
    private final ServerLevel level = new ServerLevel();
    private final Minecraft mc = new Minecraft();
    private final LevelRenderer renderer = new LevelRenderer();
    private final LevelRenderState renderState = new LevelRenderState();
    /** Sections whose blocks changed, with the start of their new mesh's compile. */
    private final Map<Long, Long> dirty = new LinkedHashMap<>();

    public static void start(boolean neoforge, String id, String name, List<String> entries, List<String> menus,
                             String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        for (String a : args) {
            if (a.contains("=")) opts.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        List<String> others = Stream.of(System.getProperty("standin.mods", "").split(","))
            .filter(s -> !s.isEmpty()).toList();
        ModContainer container = new ModContainer();
        if (neoforge) {
            ModList.get().mods.add(new IModInfo(id, name));
            others.forEach(o -> ModList.get().mods.add(new IModInfo(o, o)));
            for (String e : entries) {
                // Here every constructor parameter receives the container, while NeoForge supplies
                // each parameter by its type, such as the mod event bus, the container or the
                // dist.
                Constructor<?> c = Class.forName(e).getConstructors()[0];
                c.newInstance(Stream.of(c.getParameterTypes()).map(t -> container).toArray());
            }
        } else {
            FabricLoader.getInstance().mods.add(new net.fabricmc.loader.api.ModContainer(new ModMetadata(id, name)));
            others.forEach(o -> FabricLoader.getInstance().mods.add(
                new net.fabricmc.loader.api.ModContainer(new ModMetadata(o, o))));
            for (String e : entries) {
                ((ModInitializer) Class.forName(e).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }

        Session s = new Session();
        s.run(Integer.parseInt(opts.getOrDefault("radius", "2")), Integer.parseInt(opts.getOrDefault("distance", "8")),
            Integer.parseInt(opts.getOrDefault("ticks", "60")), Integer.parseInt(opts.getOrDefault("randomTickSpeed", "3")));

        // The settings, opened over the mod list as its host opens them.
        Screen parent = new Screen(Component.literal("Mods"));
        Screen screen = neoforge
            ? container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, parent)
            : ((ModMenuApi) Class.forName(menus.get(0)).getDeclaredConstructor().newInstance())
                .getModConfigScreenFactory().create(parent);
        s.mc.setScreen(parent);
        s.mc.setScreen(screen);
        for (OptionInstance<?> row : ((OptionsSubScreen) screen).list.rows) {
            opts.forEach((caption, value) -> {
                if (row.caption.startsWith(caption)) set(row, value);
            });
            System.out.println("row " + row.message().getString());
        }
        screen.onClose();
        System.out.println(Files.readString(Platform.get().configDir().resolve(id + ".json")));
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(OptionInstance<T> row, String value) {
        row.set((T) (row.get() instanceof Boolean ? Boolean.valueOf(value) : Integer.valueOf(value)));
    }

    private void run(int radius, int distance, int ticks, int randomTickSpeed) {
        server.levels.add(level);
        level.getGameRules().set(GameRules.RANDOM_TICK_SPEED, randomTickSpeed);
        mc.setLevel(new ClientLevel());
        mc.player = new LocalPlayer();
        Vec3 eye = new Vec3(distance + 0.5, 4.5, 0.5);
        mc.gameRenderer.mainCamera().setPosition(eye);
        renderState.cameraRenderState.pos = eye;

        // An oak tree: a trunk of five logs, a canopy at distance 1 and one persistent leaf on top.
        BlockState leaf = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.DISTANCE, 1);
        for (int y = 0; y < 5; y++) level.setBlock(new BlockPos(0, y, 0), Blocks.OAK_LOG.defaultBlockState(), 3);
        List<BlockPos> leaves = new ArrayList<>();
        for (int y = 3; y < 6; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (level.getBlockState(p).isAir()) leaves.add(p);
                }
            }
        }
        leaves.forEach(p -> level.setBlock(p, leaf, 3));
        BlockPos kept = new BlockPos(0, 6, 0);
        level.setBlock(kept, leaf.setValue(LeavesBlock.PERSISTENT, true), 3);
        sync();

        // The cut: the logs go, their leaves hear of it, then every leaf finds no log in reach.
        RandomSource random = RandomSource.create();
        for (int y = 0; y < 5; y++) {
            BlockPos log = new BlockPos(0, y, 0);
            level.removeBlock(log, false);
            for (Direction d : Direction.values()) {
                BlockPos n = log.relative(d);
                BlockState s = level.getBlockState(n);
                if (s.getBlock() instanceof LeavesBlock b) {
                    b.updateShape(s, level, level, n, d.getOpposite(), log, level.getBlockState(log), random);
                }
            }
        }
        // In Minecraft a leaf's distance is recomputed in a tick scheduled after updateShape; here
        // each leaf is set to distance 7 directly and ticked once.
        for (BlockPos p : leaves) {
            BlockState s = level.getBlockState(p).setValue(LeavesBlock.DISTANCE, 7);
            level.setBlock(p, s, 3);
            Blocks.OAK_LEAVES.tick(s, level, p, random);
        }
        sync();
        // The player breaks one leaf in the same tick.
        BlockPos broken = new BlockPos(radius, 4, 0);
        mc.level.levelEvent(mc.player, 2001, broken, 0);
        level.removeBlock(broken, false);
        sync();
        System.out.println("cut " + leaves.size() + " leaves; broke " + broken);

        Set<BlockPos> popped = new HashSet<>();
        int removed = 0, left = leaves.size() - 1;
        for (int t = 1; t <= ticks; t++) {
            int drops = level.drops.size(), sounds = mc.level.sounds.size();
            server.tickServer(() -> true);
            sync();
            mc.tick();
            SubmitNodeCollector collector = null;
            for (int f = 0; f < 3; f++) {
                mc.getDeltaTracker().partialTick = f / 3f;
                dirty.forEach(renderer::removeTransientBlocksInSection);
                dirty.clear();
                collector = new SubmitNodeCollector();
                renderer.submitTransientBlocks(new PoseStack(), collector, renderState);
            }
            StringJoiner pops = new StringJoiner(" ");
            for (SubmitNodeCollector.Submitted d : collector.submitted) {
                popped.add(d.pos());
                pops.add(String.format("%s@%.2f/%.2f", d.pos(), d.scaleX(), d.scaleY()));
            }
            int now = (int) leaves.stream().filter(p -> level.getBlockState(p).getBlock() instanceof LeavesBlock).count();
            int chips = mc.particleEngine.particles.size();
            removed += left - now;
            if (now < left || collector.submitted.size() + chips > 0 || mc.level.sounds.size() > sounds) {
                System.out.printf("tick %d: leaves %d, removed %d, drops %d, chips %d, sounds %d, pops %d [%s]%n", t, now,
                    left - now, level.drops.size() - drops, chips, mc.level.sounds.size() - sounds,
                    collector.submitted.size(), pops);
            }
            left = now;
        }
        System.out.println("removed " + removed + ", popped " + popped.size() + ", broken leaf popped "
            + popped.contains(broken) + ", persistent leaf standing " + (level.getBlockState(kept).getBlock() instanceof LeavesBlock));
    }

    /** Hands each server block change to the client, as the network would, and marks its section for a new mesh. */
    private void sync() {
        for (BlockPos p : level.changes) {
            mc.level.setServerVerifiedBlockState(p, level.getBlockState(p), 3);
            dirty.put(SectionPos.blockToSection(p.asLong()), Util.getNanos());
        }
        level.changes.clear();
    }
}
