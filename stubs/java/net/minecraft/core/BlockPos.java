package net.minecraft.core;

/** Stand-in for Minecraft's BlockPos: a block position, packed into a long the way SectionPos unpacks it. */
public class BlockPos {

    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    /** 26 bits of x, 26 of z, 12 of y. */
    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    public static int getX(long packed) { return (int) (packed >> 38); }
    public static int getY(long packed) { return (int) (packed << 52 >> 52); }
    public static int getZ(long packed) { return (int) (packed << 26 >> 38); }

    public long asLong() {
        return asLong(x, y, z);
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos relative(Direction dir) {
        return new BlockPos(x + dir.stepX, y + dir.stepY, z + dir.stepZ);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long here, while Minecraft's Vec3i hash is (y + z * 31) * 31 + x, so
        // hash order differs.
        return Long.hashCode(asLong());
    }

    @Override
    public String toString() {
        // Prints plain x,y,z, where Minecraft prints BlockPos{x=..., y=..., z=...}.
        return x + "," + y + "," + z;
    }

    public static class MutableBlockPos extends BlockPos {

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(long packed) {
            x = getX(packed);
            y = getY(packed);
            z = getZ(packed);
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(x, y, z);
        }
    }
}
