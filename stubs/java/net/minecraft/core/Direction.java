package net.minecraft.core;

/** Stand-in for Minecraft's Direction: the six neighbours of a block, opposites side by side. */
public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    public final int stepX, stepY, stepZ;

    Direction(int x, int y, int z) {
        stepX = x;
        stepY = y;
        stepZ = z;
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }
}
