package net.minecraft.client;

/** Stand-in for Minecraft's DeltaTracker: how far the frame is into the tick, as the host sets it. */
public final class DeltaTracker {

    public float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
