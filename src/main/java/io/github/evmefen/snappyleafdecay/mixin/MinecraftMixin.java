package io.github.evmefen.snappyleafdecay.mixin;

import io.github.evmefen.snappyleafdecay.Config;
import io.github.evmefen.snappyleafdecay.client.Clock;
import io.github.evmefen.snappyleafdecay.client.Decays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The client's clock: every client tick advances {@link Clock} and {@link Decays} and polls the
 * config; a change of world resets both.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

   @Inject(method = "tick", at = @At("TAIL"))
   private void snappy_leaf_decay$tick(CallbackInfo ci) {
      Clock.tick((Minecraft) (Object) this);
      Decays.tick();
      Config.pollReload();
   }

   @Inject(method = "setLevel", at = @At("HEAD"))
   private void snappy_leaf_decay$setLevel(ClientLevel level, CallbackInfo ci) {
      Clock.reset();
      Decays.clear();
   }

}
