package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's MovingBlockRenderState: a block to draw away from its place in the mesh. */
public final class MovingBlockRenderState {

    public BlockPos randomSeedPos;
    public BlockPos blockPos;
    public BlockState blockState;
    /** Where light and tint are read from. */
    public Level level;
}
