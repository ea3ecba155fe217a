package net.minecraft.util;

/** Stand-in for Minecraft's Util: its nanosecond clock. */
public final class Util {

    private Util() {}

    public static long getNanos() {
        return System.nanoTime();
    }
}
