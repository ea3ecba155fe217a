package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for Minecraft's Blocks: the few blocks a tree needs. */
public final class Blocks {

    private Blocks() {}

    public static final Block AIR = new Block("air", SoundType.GRASS, Map.of());
    public static final Block WATER = new Block("water", SoundType.GRASS, Map.of());
    public static final Block OAK_LOG = new Block("oak_log", SoundType.WOOD, Map.of());
    public static final LeavesBlock OAK_LEAVES = new LeavesBlock("oak_leaves");

    static {
        WATER.fluid = FluidState.WATER;
        OAK_LOG.tags.add(BlockTags.PREVENTS_NEARBY_LEAF_DECAY);
    }
}
