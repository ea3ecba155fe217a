package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Stand-in for Minecraft's LeavesBlock: the persistent and distance properties, and the leaf tick and
 * shape update as plain targets for mixins. The host sets the distance itself.
 */
public class LeavesBlock extends Block {

    public static final Property<Boolean> PERSISTENT = new Property<>("persistent");
    public static final Property<Integer> DISTANCE = new Property<>("distance");

    public LeavesBlock(String name) {
        super(name, SoundType.GRASS, Map.of(PERSISTENT, false, DISTANCE, 7));
    }

    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                  Direction dir, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        return state;
    }
}
