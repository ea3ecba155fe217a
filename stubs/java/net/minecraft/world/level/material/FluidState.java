package net.minecraft.world.level.material;

/** Stand-in for Minecraft's FluidState: whether a block holds a fluid. */
public record FluidState(boolean isEmpty) {

    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState WATER = new FluidState(false);
}
