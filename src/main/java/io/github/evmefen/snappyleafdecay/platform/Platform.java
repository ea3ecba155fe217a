package io.github.evmefen.snappyleafdecay.platform;

import java.nio.file.Path;
import java.util.List;

/** The loader-facing surface this mod touches, so the common code neither knows nor cares which loader hosts it. */
public interface Platform {

   record ModInfo(String id, String name) {}

   /** Name of the hosting loader, such as "fabric" or "quilt". */
   String loader();

   /** Where config files live. */
   Path configDir();

   boolean isModLoaded(String modId);

   List<ModInfo> mods();

   /** The bound platform, or null if {@link #set} has not run. */
   static Platform get() {
      return Holder.current;
   }

   /**
    * Replaces any earlier binding without a check.
    */
   static void set(Platform platform) {
      Holder.current = platform;
   }

   // Nested: interface fields are constants, so the mutable binding lives here.
   final class Holder {

      /**
       * Volatile, so a binding made on one thread is seen by later reads on any other.
       */
      private static volatile Platform current;

      private Holder() {}

   }

}
