/*
 * Hooks the end of each server tick: the config is checked for edits first, then every level the
 * server holds runs its decay queue once.
 */
package io.github.evmefen.snappyleafdecay.mixin;

import io.github.evmefen.snappyleafdecay.Config;
import io.github.evmefen.snappyleafdecay.server.DecayQueue;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** At the end of every server tick: polls the config, then runs each level's {@link DecayQueue}. */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

   @Inject(method = "tickServer", at = @At("TAIL"))
   private void snappy_leaf_decay$tick(BooleanSupplier hasTimeLeft, CallbackInfo ci) {
      // Polling before the loop lets a reload read this tick apply to all of the queues below.
      Config.pollReload();
      for (ServerLevel level : ((MinecraftServer) (Object) this).getAllLevels()) {
         DecayQueue.tick(level);
      }
   }

}
