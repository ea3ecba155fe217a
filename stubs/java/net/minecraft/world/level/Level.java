package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's Level: its blocks in a map (air elsewhere), all loaded, and the positions changed. */
public abstract class Level implements LevelReader {

    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final TickRateManager tickRateManager = new TickRateManager();
    /** Positions whose block changed, oldest first, until the host takes them. */
    public final List<BlockPos> changes = new ArrayList<>();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos.asLong(), Blocks.AIR.defaultBlockState());
    }

    /** Whether the block changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int limit) {
        if (blocks.put(pos.asLong(), state) == state) return false;
        changes.add(pos.immutable());
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }
}
