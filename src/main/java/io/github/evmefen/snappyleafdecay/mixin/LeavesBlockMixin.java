package io.github.evmefen.snappyleafdecay.mixin;

import io.github.evmefen.snappyleafdecay.server.DecayQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Feeds {@link DecayQueue} from leaves: every finished leaf tick, and every neighbour change
 * that takes a supporting block away from a leaf next to it.
 */
@Mixin(LeavesBlock.class)
public abstract class LeavesBlockMixin {

   @Inject(method = "tick", at = @At("TAIL"))
   private void snappy_leaf_decay$tick(BlockState state, ServerLevel level, BlockPos pos,
                                       RandomSource random, CallbackInfo ci) {
      // TAIL, so vanilla's tick has already run, including any removal of the leaf, when the queue
      // hears of it.
      DecayQueue.leafTicked(level, pos);
   }

   /**
    * Server side only: a shape update on a leaf is where a cut neighbour shows up first.
    */
   @Inject(method = "updateShape", at = @At("HEAD"))
   private void snappy_leaf_decay$cut(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                      Direction dir, BlockPos neighbourPos, BlockState neighbour,
                                      RandomSource random, CallbackInfoReturnable<BlockState> cir) {
      // updateShape is also reached through readers that are not a ServerLevel. Those calls are
      // skipped, so the queue only ever sees server positions.
      if (level instanceof ServerLevel server) {
         snappy_leaf_decay$check(state, server, pos, neighbourPos, neighbour);
      }
   }

   // A non-persistent leaf at distance 1 whose neighbour is now neither leaves nor a block that
   // keeps nearby leaves alive, and that has no such block left on any side, has lost its support
   // at that position.
   @Unique
   private static void snappy_leaf_decay$check(BlockState state, ServerLevel server, BlockPos pos,
                                               BlockPos neighbourPos, BlockState neighbour) {
      // At HEAD this is the leaf's state before vanilla recalculates its distance. Distance 1
      // means it touched a block that kept it alive. Persistent leaves never decay, so they
      // are excluded.
      if (state.getValue(LeavesBlock.DISTANCE) == 1
            && !state.getValue(LeavesBlock.PERSISTENT)
            && !(neighbour.getBlock() instanceof LeavesBlock)
            && !neighbour.is(BlockTags.PREVENTS_NEARBY_LEAF_DECAY)) {
         // A supporting block still beside the leaf means the changed neighbour was not its support.
         for (Direction d : Direction.values()) {
            if (server.getBlockState(pos.relative(d)).is(BlockTags.PREVENTS_NEARBY_LEAF_DECAY)) return;
         }
         // The neighbour's position is queued, not the leaf's.
         DecayQueue.leafLostNeighbour(server, neighbourPos);
      }
   }

}
