package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Stand-in for Minecraft's LevelRenderer: the two render steps the mod hooks, as plain targets for mixins. */
public class LevelRenderer {

    /** A section's newly compiled mesh goes live, replacing its transient blocks. */
    public void removeTransientBlocksInSection(long sectionNode, long compileTaskStartTimeNs) {
    }

    public void submitTransientBlocks(PoseStack ps, SubmitNodeCollector collector, LevelRenderState levelState) {
    }
}
