package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's Block: a name, a sound, its tags and its states; no behaviour. */
public class Block {

    public final String name;
    public final SoundType soundType;
    public final Set<TagKey<Block>> tags = new HashSet<>();
    public FluidState fluid = FluidState.EMPTY;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState defaultState;

    public Block(String name, SoundType soundType, Map<Property<?>, Comparable<?>> defaults) {
        this.name = name;
        this.soundType = soundType;
        this.defaultState = state(defaults);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The shared state with these values. */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    /** Drops the block's loot: the stand-in level keeps the dropped state. */
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) server.drops.add(state);
    }
}
