package net.minecraft.core;

/** Stand-in for Minecraft's SectionPos: a 16-block section, packed like BlockPos. */
public final class SectionPos {

    private SectionPos() {}

    public static long asLong(int x, int y, int z) {
        return BlockPos.asLong(x, y, z);
    }

    /** The section holding a packed block position. */
    public static long blockToSection(long packedBlock) {
        return asLong(BlockPos.getX(packedBlock) >> 4, BlockPos.getY(packedBlock) >> 4, BlockPos.getZ(packedBlock) >> 4);
    }
}
