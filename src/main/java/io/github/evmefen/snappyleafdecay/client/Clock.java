package io.github.evmefen.snappyleafdecay.client;

import net.minecraft.client.Minecraft;

/**
 * Game time for client animations, in ticks. It stands still while the game
 * is paused or /tick is frozen, so animations timed against it stop with the
 * game instead of jumping forward when it resumes.
 */
public final class Clock {

    private Clock() {
    }

    private static long ticks;
    private static boolean frozen;

    /** Advance one client tick. */
    public static void tick(Minecraft mc) {
        // Paused or without a level, nothing changes, including the frozen flag.
        if (mc.level == null || mc.isPaused()) return;
        // Kept so now() and stopped() also stand still while /tick is frozen.
        frozen = !mc.level.tickRateManager().runsNormally(); // /tick freeze
        if (!frozen) ticks++;
    }

    /** World changed: timestamps from the old session must not leak forward. */
    public static void reset() {
        // Tick stamps in pops from the old world would otherwise compare against the new count.
        ticks = 0;
        frozen = false;
    }

    public static long ticks() {
        return ticks;
    }

    /** Continuous game time - freezes while paused or while /tick is frozen. */
    public static double now() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused() || frozen) return ticks;
        // The partial tick (0 to 1) gives smooth time between ticks.
        return ticks + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** Whether game time is standing still. */
    public static boolean stopped() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null || mc.isPaused() || frozen;
    }
}
