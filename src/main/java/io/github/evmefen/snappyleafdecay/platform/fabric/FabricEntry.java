/*
 * Fabric entry point that also serves as the Platform binding. On initialize it hands itself to
 * SnappyLeafDecay.init, and each Platform query reads FabricLoader's shared instance.
 */
package io.github.evmefen.snappyleafdecay.platform.fabric;

import io.github.evmefen.snappyleafdecay.SnappyLeafDecay;
import io.github.evmefen.snappyleafdecay.platform.Platform;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricEntry implements ModInitializer, Platform {

   @Override
   public void onInitialize() {
      SnappyLeafDecay.init(this);
   }

   @Override
   public String loader() {
      // A loaded mod with the id quilt_loader reports "quilt"; otherwise "fabric".
      return FabricLoader.getInstance().isModLoaded("quilt_loader") ? "quilt" : "fabric";
   }

   @Override
   public Path configDir() {
      return FabricLoader.getInstance().getConfigDir();
   }

   @Override
   public boolean isModLoaded(String modId) {
      return FabricLoader.getInstance().isModLoaded(modId);
   }

   @Override
   public List<ModInfo> mods() {
      return FabricLoader.getInstance().getAllMods().stream()
            .map(m -> new ModInfo(m.getMetadata().getId(), m.getMetadata().getName()))
            .toList();
   }

}
