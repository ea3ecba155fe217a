/*
 * Gives Mod Menu a factory that builds SettingsScreen, passing the screen Mod Menu supplies as the
 * settings screen's parent.
 */
package io.github.evmefen.snappyleafdecay.platform.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import io.github.evmefen.snappyleafdecay.client.SettingsScreen;

/**
 * Opens {@link SettingsScreen} from Mod Menu.
 */
public final class ModMenuEntry implements ModMenuApi {

   @Override
   public ConfigScreenFactory<?> getModConfigScreenFactory() {
      return SettingsScreen::new;
   }

}
