/*
 * Tests the server decay queue on one level with jitter set to 0, so due times are exact. Leaves
 * enter through leafTicked or leafLostNeighbour, and ticks runs the queue once per call, as the
 * server tick hook does.
 */
package io.github.evmefen.snappyleafdecay.server;

import static io.github.evmefen.snappyleafdecay.Game.at;
import static io.github.evmefen.snappyleafdecay.Game.leaf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.evmefen.snappyleafdecay.Config;
import io.github.evmefen.snappyleafdecay.Game;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.gamerules.GameRules;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DecayQueueTest {

    private final ServerLevel level = new ServerLevel();

    @BeforeEach
    void setUp() throws Exception {
        new Game();
        Config.server().jitter = 0;
    }

    /** Places a leaf and gives it its leaf tick, as LeavesBlockMixin hands it on. */
    private void tickedLeaf(BlockPos pos, int distance, boolean persistent) {
        level.setBlock(pos, leaf(distance, persistent), 3);
        DecayQueue.leafTicked(level, pos);
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) DecayQueue.tick(level);
    }

    private boolean standing(BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof LeavesBlock;
    }

    @Test
    void aDecayingLeafGoesWithItsDropsAndOthersStay() {
        // Only the non-persistent leaf at distance 7 is queued. After 8 ticks it is air, with its
        // own state as the drop, while the other two stand.
        tickedLeaf(at(1), 7, false);
        tickedLeaf(at(2), 7, true);
        tickedLeaf(at(3), 6, false);
        assertEquals(1, DecayQueue.pending(level));
        ticks(8);
        assertTrue(level.getBlockState(at(1)).isAir());
        assertEquals(leaf(7, false), level.drops.get(0));
        assertTrue(standing(at(2)) && standing(at(3)));
    }

    @Test
    void aPendingLeafIsQueuedOnce() {
        int queued = DecayQueue.queuedTotal;
        tickedLeaf(at(1), 7, false);
        // A second leaf tick at the same position leaves queuedTotal unchanged.
        DecayQueue.leafTicked(level, at(1));
        assertEquals(queued + 1, DecayQueue.queuedTotal);
    }

    @Test
    void leavesNearALostNeighbourGoInARippleWithinTheCap() {
        // With a cap of 2 per tick, the three leaves one block from x 0 all fall due at tick 11:
        // two go then and the third a tick later. The leaf at x 4 still stands after tick 37 and
        // goes at tick 38.
        Config.server().maxPerTick = 2;
        DecayQueue.leafLostNeighbour(level, at(0));
        tickedLeaf(at(4), 7, false);
        tickedLeaf(new BlockPos(0, 1, 0), 7, false);
        tickedLeaf(new BlockPos(0, -1, 0), 7, false);
        tickedLeaf(new BlockPos(0, 0, 1), 7, false);
        // Distance 1 is due after delay 2 + stagger 9.
        ticks(11);
        assertEquals(2, level.drops.size());
        ticks(1);
        assertEquals(3, level.drops.size());
        assertTrue(standing(at(4)));
        // Distance 4 is due after 2 + 36.
        ticks(25);
        assertTrue(standing(at(4)));
        ticks(1);
        assertTrue(level.getBlockState(at(4)).isAir());
    }

    @Test
    void aLeafThatStoppedDecayingIsSkipped() {
        // Setting the queued leaf back to distance 2 drops it from the queue, and the leaf is not
        // removed.
        tickedLeaf(at(1), 7, false);
        level.setBlock(at(1), leaf(2, false), 3);
        ticks(10);
        assertTrue(standing(at(1)));
        assertEquals(0, DecayQueue.pending(level));
    }

    @Test
    void theQueueWaitsWhileFrozen() {
        tickedLeaf(at(1), 7, false);
        // While frozen, the queue's tick count stays 0 and nothing is removed. Eight ticks after
        // unfreezing, the leaf is gone.
        level.tickRateManager().setFrozen(true);
        ticks(20);
        assertTrue(standing(at(1)));
        assertEquals(0, DecayQueue.ticks(level));
        level.tickRateManager().setFrozen(false);
        ticks(8);
        assertTrue(level.getBlockState(at(1)).isAir());
    }

    @Test
    void nothingIsQueuedWhenDisabledOrWithoutRandomTicks() {
        // A disabled config queues nothing. A random tick speed of 0 also queues nothing, unless
        // respectRandomTickSpeed is off.
        Config.server().enabled = false;
        tickedLeaf(at(1), 7, false);
        assertEquals(0, DecayQueue.pending(level));
        Config.server().enabled = true;
        level.getGameRules().set(GameRules.RANDOM_TICK_SPEED, 0);
        tickedLeaf(at(1), 7, false);
        assertEquals(0, DecayQueue.pending(level));
        Config.server().respectRandomTickSpeed = false;
        tickedLeaf(at(1), 7, false);
        assertEquals(1, DecayQueue.pending(level));
    }
}
