package io.github.evmefen.snappyleafdecay.server;

import io.github.evmefen.snappyleafdecay.Config;
import io.github.evmefen.snappyleafdecay.SnappyLeafDecay;
import io.github.evmefen.snappyleafdecay.platform.Platform;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * The server half of the mod.
 *
 * <p>Leaves that a random tick finds decaying are queued and removed a few ticks later, dropping
 * their loot. Leaves near a recently lost neighbour are scheduled by their distance to it, so the
 * decay ripples outward; the rest get a wider random delay.
 *
 * <p>Each leaf is queued at most once while pending. The queue stays off when another leaf decay
 * mod is loaded, or, if configured, while the random tick speed is 0.
 */
public final class DecayQueue {
    private DecayQueue() {}

    /** Keyed by the exact dimension level: no id string round trip, nothing to collide. */
    private static final Map<ServerLevel, Queue> QUEUES = new WeakHashMap<>();

    private static final RandomSource RANDOM = RandomSource.create();

    /** Mod ids of other leaf decay mods; if one of them is loaded the server half stays off. */
    private static final String[] OTHERS = {"leavesbegone", "leaves_be_gone", "fastleafdecay", "fast_leaf_decay", "leaves_us_in_peace",
        "accelerated_decay", "accelerateddecay", "shatterleaves", "shatter_leaves", "canopyfade", "canopy_fade", "leaf_decay_instant",
        "ripple_leaf_decay", "rapid_leaf_decay", "quick_leaf_decay", "modern_leaf_decay", "instant_decay", "minimalism_leaf_decay"};

    private static String other;
    /**
     * Checked on the first call only; the result holds for the rest of the process.
     */
    private static boolean otherChecked;

    /** Per level queue: min-heap on due tick, ties broken by insertion order. */
    private static final class Queue {
        long ticks;
        /**
         * Maps the packed position to its due tick; this is the pending set used to skip
         * duplicates.
         */
        final Long2LongOpenHashMap due = new Long2LongOpenHashMap();
        /**
         * Entries are {due tick, packed position, sequence}; the sequence keeps leaves due on the
         * same tick in queue order.
         */
        final PriorityQueue<long[]> heap = new PriorityQueue<>((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[2], b[2]));
        long seq;

        /** Recent positions where a leaf lost a neighbour: {x,y,z,tick} */
        final ArrayList<long[]> origins = new ArrayList<>();
    }

    /**
     * Distance 7 means no log is in reach; persistent leaves never decay.
     */
    private static boolean decaying(BlockState s) {
        return s.getBlock() instanceof LeavesBlock
                && !s.getValue(LeavesBlock.PERSISTENT)
                && s.getValue(LeavesBlock.DISTANCE) == 7;
    }

    private static boolean active(ServerLevel level) {
        if (!Config.server().enabled) return false;
        if (!otherChecked) {
            otherChecked = true;
            for (var id : OTHERS) if (Platform.get().isModLoaded(id)) {
                other = id;
                SnappyLeafDecay.LOG.info("Popping Leaves: {} already speeds up leaf decay, the server half stays off", id);
                break;
            }
        }
        return other == null
                // Optionally stay off while random ticks are disabled.
                && (!Config.server().respectRandomTickSpeed
                        || level.getGameRules().get(GameRules.RANDOM_TICK_SPEED) > 0);
    }

    /**
     * Queues a leaf that a random tick found decaying.
     *
     * <p>A leaf that is already pending is not queued again.
     */
    public static void leafTicked(ServerLevel level, BlockPos pos) {
        if (!decaying(level.getBlockState(pos)) || !active(level)) return;
        var q = QUEUES.computeIfAbsent(level, l -> new Queue());
        long key = pos.asLong();
        // A pending leaf keeps its earlier due tick.
        if (q.due.containsKey(key)) return;
        var c = Config.server();
        // Squared distance to the nearest recent origin; expired origins are dropped on the way.
        double nearest = Double.MAX_VALUE;
        for (int i = q.origins.size() - 1; i >= 0; i--) {
            var o = q.origins.get(i);
            // Origins older than ORIGIN_LIFE ticks expire; walking backwards keeps indices valid
            // while removing.
            if (q.ticks - o[3] > ORIGIN_LIFE) {
                q.origins.remove(i);
                continue;
            }
            double dx = o[0] - pos.getX(), dy = o[1] - pos.getY(), dz = o[2] - pos.getZ();
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < nearest) nearest = d2;
        }
        long due;
        // nearest is squared, so it is compared with ORIGIN_RANGE squared. Example: delay 2,
        // stagger 2, a leaf 10 blocks away gives 2 + 20, capped by maxRipple, plus 0 to jitter.
        if (nearest <= ORIGIN_RANGE * ORIGIN_RANGE) { // near a recent origin: ripple outward
            due = q.ticks + c.delay
                    + Math.min(c.maxRipple, Math.round(Math.sqrt(nearest) * c.stagger))
                    + RANDOM.nextInt(c.jitter + 1);
        } else {
            // No recent origin nearby: spread it out with a wider jitter.
            due = q.ticks + c.delay + RANDOM.nextInt(3 * c.jitter + 6);
        }
        q.due.put(key, due);
        q.heap.add(new long[]{due, key, q.seq++});
        queuedTotal++;
    }

    /** Records the position of a lost neighbour as an origin for the ripple. */
    public static void leafLostNeighbour(ServerLevel level, BlockPos neighbour) {
        if (!Config.server().enabled) return;
        // Origins are recorded whenever the mod is enabled, even if active() would refuse to
        // queue.
        var q = QUEUES.computeIfAbsent(level, l -> new Queue());
        long[] o = {neighbour.getX(), neighbour.getY(), neighbour.getZ(), q.ticks};
        for (int i = q.origins.size() - 1; i >= 0; i--) {
            var e = q.origins.get(i);
            if (e[0] == o[0] && e[1] == o[1] && e[2] == o[2]) {
                // Already known: refresh its tick.
                e[3] = o[3];
                return;
            }
        }
        // Refreshed origins keep their slot, so index 0 is the first added, not always the
        // stalest.
        if (q.origins.size() >= ORIGIN_CAP) q.origins.remove(0);
        q.origins.add(o);
    }

    public static void tick(ServerLevel level) {
        var q = QUEUES.get(level);
        if (q == null) return;
        // While the tick rate is frozen, q.ticks stops, pausing due times and origin ages.
        if (!level.tickRateManager().runsNormally()) return;
        q.ticks++;
        if (q.heap.isEmpty()) return;
        long t0 = System.nanoTime();
        int cap = Config.server().maxPerTick;
        int done = 0;
        var pos = new BlockPos.MutableBlockPos();
        // Only real removals count toward the cap, so one tick may poll more entries; later due
        // entries wait for the next tick.
        while (done < cap && !q.heap.isEmpty() && q.heap.peek()[0] <= q.ticks) {
            long[] e = q.heap.poll();
            // Taken out of the pending set first, so the position can be queued again.
            q.due.remove(e[1]);
            pos.set(e[1]);
            // Entries in unloaded chunks are dropped, never retried.
            if (!level.hasChunkAt(pos)) continue; // chunk gone, drop
            var s = level.getBlockState(pos);
            if (!decaying(s)) {
                staleTotal++; // no longer decaying
                continue;
            }
            // Loot comes from the state read above, before the block is removed.
            Block.dropResources(s, level, pos);
            level.removeBlock(pos, false);
            done++;
        }
        if (done > 0) {
            removedTotal += done;
            // Tick numbers come from whichever level's queue removed leaves, narrowed to int.
            if (firstRemovedTick < 0) firstRemovedTick = (int) q.ticks;
            lastRemovedTick = (int) q.ticks;
            busyTicks++;
            maxRemovedInTick = Math.max(maxRemovedInTick, done);
            long ns = System.nanoTime() - t0;
            sumTickNanos += ns;
            // Only the first 4096 busy ticks are kept here; the max and sum still cover every busy
            // tick.
            if (TICK_NANOS.size() < 4096) TICK_NANOS.add(ns);
            if (ns > maxTickNanos) maxTickNanos = ns;
        }
    }

    // Statistics, cleared by resetStats().
    public static volatile int queuedTotal, removedTotal, staleTotal;
    public static volatile int firstRemovedTick = -1, lastRemovedTick = -1;
    public static volatile long maxTickNanos, sumTickNanos;
    public static volatile int busyTicks, maxRemovedInTick;
    /** Busy tick durations in nanoseconds, at most 4096 of them. */
    public static final LongArrayList TICK_NANOS =
            new LongArrayList();

    public static int pending(ServerLevel level) {
        var q = QUEUES.get(level);
        return q == null ? 0 : q.due.size();
    }

    public static long ticks(ServerLevel level) {
        var q = QUEUES.get(level);
        return q == null ? 0L : q.ticks;
    }

    /**
     * Queues and their pending leaves are left untouched.
     */
    public static void resetStats() {
        queuedTotal = removedTotal = staleTotal = maxRemovedInTick = busyTicks = 0;
        firstRemovedTick = lastRemovedTick = -1;
        maxTickNanos = sumTickNanos = 0;
        TICK_NANOS.clear();
    }

    /**
     * Drops all pending leaves and origins; statistics are kept.
     */
    public static void clear() {
        QUEUES.clear();
    }

    // Origins: lifetime in ticks, how many are kept, ripple range in blocks.
    private static final int ORIGIN_LIFE = 200;
    private static final int ORIGIN_CAP = 128;
    private static final double ORIGIN_RANGE = 48.0;
}
