package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's SubmitNodeCollector: records each block submitted, with where and how big its pose made it. */
public final class SubmitNodeCollector {

    /** x, y, z: the block's corner relative to the camera; the scales: its size. */
    public record Submitted(BlockState state, BlockPos pos, double x, double y, double z,
                            float scaleX, float scaleY, float scaleZ) {}

    public final List<Submitted> submitted = new ArrayList<>();

    public void submitMovingBlock(PoseStack ps, MovingBlockRenderState block) {
        PoseStack.Pose p = ps.last();
        submitted.add(new Submitted(block.blockState, block.blockPos, p.x, p.y, p.z, p.scaleX, p.scaleY, p.scaleZ));
    }
}
