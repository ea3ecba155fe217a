package io.github.evmefen.snappyleafdecay.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyleafdecay.client.Decays;
import io.github.evmefen.snappyleafdecay.client.RenderPass;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The whole draw, at an exact vanilla moment: once the transient blocks have been submitted.
 * {@link Decays} also hears when a section's transient blocks are removed, that is when its
 * compiled mesh goes live.
 */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

   @Inject(method = "removeTransientBlocksInSection", at = @At("HEAD"))
   private void snappy_leaf_decay$meshLive(long sectionNode, long compileTaskStartTimeNs, CallbackInfo ci) {
      // HEAD, so Decays hears before vanilla drops the section's transient blocks.
      Decays.meshLive(sectionNode, compileTaskStartTimeNs);
   }

   /**
    * TAIL, so decay draws reach the collector after vanilla's transient blocks for the same frame.
    */
   @Inject(method = "submitTransientBlocks", at = @At("TAIL"))
   private void snappy_leaf_decay$submit(PoseStack ps, SubmitNodeCollector collector, LevelRenderState levelState,
                                         CallbackInfo ci) {
      // Once a frame, before the pops are drawn: resets the frame's chip budget.
      Decays.frame();
      // A fresh pass every frame, carrying this frame's camera position.
      Decays.submit(new RenderPass(ps, collector, levelState));
   }

}
