package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/** Stand-in for Minecraft's BlockTags. */
public final class BlockTags {

    private BlockTags() {}

    /** Blocks that keep leaves near them alive, such as logs. */
    public static final TagKey<Block> PREVENTS_NEARBY_LEAF_DECAY = new TagKey<>("prevents_nearby_leaf_decay");
}
