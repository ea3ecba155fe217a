/*
 * Builds an options screen whose rows edit the shared Config in place. Each row's setter writes
 * straight into the client or server section of the object from Config.get(), so changes exist
 * only in memory until removed() saves the file. options() is public and static, so the rows can
 * be built without a screen instance.
 */
package io.github.evmefen.snappyleafdecay.client;

import io.github.evmefen.snappyleafdecay.Config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * The mod's settings as an options screen. Every row reads from and writes to {@link Config},
 * which is saved when the screen closes.
 */
public final class SettingsScreen extends OptionsSubScreen {

   public SettingsScreen(Screen parent) {
      super(parent, Minecraft.getInstance().options, Component.literal("Popping Leaves"));
   }

   @Override
   protected void addOptions() {
      // Adds every row from options() to the screen's list in the compact small-row layout.
      list.addSmall(options());
   }

   public static OptionInstance<?>[] options() {
      // Each row's lambda captures this object, so a setter changes the Config instance fetched
      // when options() ran.
      Config c = Config.get();
      // The intensity slider works in steps of ten: slider values 5 to 15 stand for stored
      // intensities 50 to 150. The start value rounds and clamps, so a stored 87 gives round(8.7)
      // = 9, labelled "Intensity: 90%", and a stored 200 clamps to 15. Moving the slider stores v
      // * 10, so 87 becomes a multiple of ten.
      return new OptionInstance<?>[]{
         OptionInstance.createBoolean("Leaf pop",
            OptionInstance.cachedConstantTooltip(Component.literal("Off: decaying leaves vanish like vanilla.")),
            c.client.enabled, v -> c.client.enabled = v),
         new OptionInstance<>("Intensity",
            OptionInstance.cachedConstantTooltip(Component.literal("How big the squash and the spray are.")),
            (cap, v) -> Component.literal("Intensity: " + v * 10 + "%"),
            new OptionInstance.IntRange(5, 15),
            Math.max(5, Math.min(15, Math.round(c.client.intensity / 10f))),
            v -> c.client.intensity = v * 10),
         OptionInstance.createBoolean("Reduced motion",
            OptionInstance.cachedConstantTooltip(Component.literal("Smaller movement, no hold, one chip per leaf.")),
            c.client.calm, v -> c.client.calm = v),
         OptionInstance.createBoolean("Rustle",
            OptionInstance.cachedConstantTooltip(Component.literal("A soft leaf sound for the first few leaves of every tick.")),
            c.client.sound, v -> c.client.sound = v),
         OptionInstance.createBoolean("Shed chip",
            OptionInstance.cachedConstantTooltip(Component.literal("A leaf lets go of one chip when it starts to decay.")),
            c.client.shed, v -> c.client.shed = v),
         // This world's server (singleplayer and published worlds; a dedicated server has its
         // own file).
         OptionInstance.createBoolean("Fast decay (this world's server)",
            OptionInstance.cachedConstantTooltip(Component.literal("Singleplayer and LAN hosts only: leaves decay in a ripple after the tree is cut. On a dedicated server this is its own config file.")),
            c.server.enabled, v -> c.server.enabled = v)
      };
   }

   @Override
   public void removed() {
      // Setters only changed memory, so the file is written here, before the parent teardown runs.
      Config.save();
      super.removed();
   }

}
