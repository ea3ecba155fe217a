package net.minecraft.world;

/** Stand-in for Minecraft's TickRateManager: whether /tick freeze is on. */
public final class TickRateManager {

    private boolean frozen;

    public boolean runsNormally() {
        return !frozen;
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
    }
}
