package io.github.evmefen.snappyleafdecay.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.phys.Vec3;

/**
 * The handful of things a decay draw needs, bundled so the mixin's inject hands over one
 * value instead of numbered arguments.
 */
public final class RenderPass {

   public final PoseStack ps;
   public final Vec3 cam;
   public final SubmitNodeCollector collector;

   public RenderPass(PoseStack ps, SubmitNodeCollector collector, LevelRenderState state) {
      this.ps = ps;
      this.collector = collector;
      // Only the camera position is copied out of the render state; the state object itself is not
      // kept past construction.
      this.cam = state.cameraRenderState.pos;
   }

   /** Nothing batches here, so there is nothing to draw early. */
   public void flush() {}

}
