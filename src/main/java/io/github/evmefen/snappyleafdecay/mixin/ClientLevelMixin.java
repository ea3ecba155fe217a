package io.github.evmefen.snappyleafdecay.mixin;

import io.github.evmefen.snappyleafdecay.client.Decays;

import java.util.ArrayDeque;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reads the real block at a position before a client-side write and again after it, and lets
 * {@link Decays} decide what the change means.
 *
 * Two write paths are hooked: {@code setBlock}, where the new state is compared once the call
 * reports success, and {@code setServerVerifiedBlockState}, where the block is read back from
 * the level after the write. Level events are handed on too, so a broken leaf can be told apart.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

   /**
    * A write can re-enter before the first one returns, so a single old-state field would be
    * overwritten mid-call. A stack keeps every in-flight reading, each return taking its own.
    */
   @Unique
   private final ArrayDeque<BlockState> snappy_leaf_decay$old = new ArrayDeque<>();

   @Inject(method = "setBlock", at = @At("HEAD"))
   private void snappy_leaf_decay$before(BlockPos pos, BlockState state, int flags, int limit,
                                         CallbackInfoReturnable<Boolean> cir) {
      // Read before vanilla writes, and paired with the poll in the RETURN handler.
      this.snappy_leaf_decay$old.push(((ClientLevel) (Object) this).getBlockState(pos));
   }

   @Inject(method = "setBlock", at = @At("RETURN"))
   private void snappy_leaf_decay$after(BlockPos pos, BlockState state, int flags, int limit,
                                        CallbackInfoReturnable<Boolean> cir) {
      // ArrayDeque push and poll both work on the head, so this takes the reading pushed by this
      // same call even when writes nest. An empty stack gives null and nothing is reported.
      BlockState old = this.snappy_leaf_decay$old.poll();
      // Block states are shared instances, so a reference check is enough to tell a real change. A
      // write that reports false is ignored.
      if (old != null && cir.getReturnValueZ() && old != state) {
         Decays.blockChanged(pos, old, state);
      }
   }

   @Inject(method = "setServerVerifiedBlockState", at = @At("HEAD"))
   private void snappy_leaf_decay$serverBefore(BlockPos pos, BlockState state, int flags, CallbackInfo ci) {
      this.snappy_leaf_decay$old.push(((ClientLevel) (Object) this).getBlockState(pos));
   }

   @Inject(method = "setServerVerifiedBlockState", at = @At("TAIL"))
   private void snappy_leaf_decay$serverAfter(BlockPos pos, BlockState state, int flags, CallbackInfo ci) {
      BlockState old = this.snappy_leaf_decay$old.poll();
      // This path gives no success flag, so the block actually in the level after the write is
      // compared, not the requested state.
      BlockState now = ((ClientLevel) (Object) this).getBlockState(pos);
      if (old != null && old != now) {
         Decays.blockChanged(pos, old, now);
      }
   }

   @Inject(method = "levelEvent", at = @At("HEAD"))
   private void snappy_leaf_decay$levelEvent(Entity source, int type, BlockPos pos, int data, CallbackInfo ci) {
      Decays.levelEvent(type, pos);
   }

}
