package io.github.evmefen.snappyleafdecay.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A decayed leaf's own block, kept for drawing after the leaf has left the level.
 */
public final class PopRenderState {

    private final MovingBlockRenderState block = new MovingBlockRenderState();

    /** Bakes the block while its state is still known: the state, its position, and the level it
     *  takes light and tint from. */
    public void init(ClientLevel level, BlockPos pos, BlockState state) {
        block.randomSeedPos = pos;
        block.blockPos = pos;
        block.blockState = state;
        block.level = level;
    }

    /** Submits the block under the pass's pose, which places and scales it. */
    public void draw(RenderPass pass) {
        pass.collector.submitMovingBlock(pass.ps, block);
    }
}
