package io.github.evmefen.snappyleafdecay.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyleafdecay.Config;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-only visual half of Popping Leaves.
 *
 * A decaying leaf that turns into air or fluid is redrawn as a pop: its own
 * block, squeezed for a moment, then shrunk away, with a burst of chips. A leaf
 * broken in some other way (a block-break level event for the same position
 * within a tick) gets no pop. Until it starts, a pop is drawn slightly larger
 * than the block, so it covers the leaf's old mesh; it starts once it is
 * confirmed and its section's new mesh is live, or after
 * {@link #MESH_LIMIT_NS} at the latest. Animations run on {@link Clock}, so
 * they stop with the game.
 */
public final class Decays {

    private Decays() {
    }

    /** Leaves farther away than this are not animated. */
    static final double RANGE = 64;
    /** Pops per tick that get full detail (sound and chips); the rest go lite. */
    static final int FULL_BUDGET = 16;
    /** Further pops per tick that may still animate, without detail. */
    static final int LITE_BUDGET = 64;
    /** Beyond this a pop gets a single chip, and no leaf sheds. */
    static final double FULL_RANGE = 24.0;
    /** Beyond this a pop is lite: no sound and no chips. */
    static final double NEAR_RANGE = 48.0;
    /** Cap on live chips. */
    static final int MAX_CHIPS = 600;
    static final int CHIPS_PER_FRAME = 24;
    public static final int SOUNDS_PER_TICK = 6;
    /** Shed-particle bursts started per tick. */
    static final int SHED_PER_TICK = 8;
    /** Longest a pop waits for its section's new mesh. */
    private static final double MESH_LIMIT_NS = 1.5e8D;

    /** One pop: where it is, which leaf it was, and its own baked block. */
    private static final class Pop {
        final BlockPos pos;
        final BlockState state;
        double t0 = Double.NaN; // game time the animation started
        boolean live;      // the section's new mesh is live
        boolean confirmed; // a tick passed without a block-break event
        boolean lite;      // no sound and no chips
        final long bornTick = Clock.ticks();
        /**
         * Frame count at creation, compared on first draw for maxGapFrames.
         */
        final long bornFrame = frames;
        boolean drawn;
        /**
         * Util.getNanos, the same clock compileStarted stamps with, so it compares against compile
         * starts.
         */
        final long removedNs;
        /**
         * System.nanoTime, the same clock submit uses for the mesh timeout. The two clocks must
         * not be mixed.
         */
        final long removedWall;
        /** The block's own render state, drawn scaled in submit(). */
        final PopRenderState whole = new PopRenderState();
        boolean chipped;

        Pop(BlockPos pos, BlockState state) {
            this.pos = pos;
            this.state = state;
            this.removedNs = Util.getNanos();
            this.removedWall = System.nanoTime();
        }
    }

    /** Mesh swaps handed over by compile threads ({@code meshLive}): the section
     *  node and the compile start (0 when unknown). */
    private static final ConcurrentLinkedQueue<long[]> LIVE = new ConcurrentLinkedQueue<>();

    /** Scale a pop is drawn at before it starts, so it covers the leaf's old mesh. */
    private static final double COVER = 1.004;
    /** Most pops waiting for confirmation at once. */
    private static final int MAX_UNCONFIRMED = 1024;

    private static final List<Pop> POPS = new ArrayList<>();
    // Pops waiting a tick for confirmation, by block position.
    private static final Long2ObjectOpenHashMap<Pop> PENDING = new Long2ObjectOpenHashMap<>();
    /** Block-break events not yet matched to a block change: tick + 1 by block
     *  position, so 0 means none. They expire after a tick. */
    private static final Long2LongOpenHashMap EVENTS = new Long2LongOpenHashMap();
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * -1 forces the counters to reset on the first call.
     */
    private static long budgetTick = -1;
    /** Frames counted by frame(). */
    private static long frames;
    /** Largest number of frames between a pop's creation and its first draw. */
    public static long maxGapFrames;
    private static int budgetUsed, shedUsed, soundsUsed;
    private static int frameChips;
    public static int liveChips;

    /** Diagnostics: pops released by the mesh timeout, started and lite pops,
     *  pops dropped over budget, broken leaves, shed bursts, sounds and chips. */
    public static int meshWaits;
    public static int started, lite, overBudget, breaks, sheds, sounds, chipsMade;
    /** Leaves beyond {@link #RANGE}, never animated. */
    public static int farSkipped;
    public static int eventsSeen, changesSeen, expiredEvents;

    /** Leaves removed while not decaying, and the last such state. */
    public static int otherLoss;
    public static String otherState = "";

    public static void resetTimes() {
        lastStartTick = -1;
        firstStartTick = -1;
    }

    public static int maxSoundsInTick;

    public static void clear() {
        POPS.clear();
        PENDING.clear();
        EVENTS.clear();
        LIVE.clear();
        COMPILE_STARTS.clear();
        liveChips = 0;
        // Clock restarts from 0, so the budgets must not count this tick as already begun.
        budgetTick = -1;
    }

    public static int active() {
        return POPS.size();
    }

    public static int pending() {
        return PENDING.size();
    }

    private static boolean on() {
        return Config.client().enabled;
    }

    /** Whether the state is any leaves block. */
    private static boolean leaf(BlockState s) {
        return s.getBlock() instanceof LeavesBlock;
    }

    private static boolean decaying(BlockState s) {
        // Only non-persistent leaves at distance 7 decay, so only these count as decaying.
        return leaf(s) && !s.getValue(LeavesBlock.PERSISTENT) && s.getValue(LeavesBlock.DISTANCE) == 7;
    }

    /** Whether the block became air or fluid. */
    private static boolean gone(BlockState s) {
        // The fluid case covers waterlogged leaves, which leave their water behind.
        return s.isAir() || !s.getFluidState().isEmpty();
    }

    public static void blockChanged(BlockPos pos, BlockState old, BlockState now) {
        if (!on()) return;
        if (decaying(old) && gone(now)) changesSeen++;
        // A leaf that vanished without decaying.
        if (leaf(old) && gone(now) && !decaying(old)) {
            otherLoss++;
            otherState = old.toString();
        }
        if (decaying(old) && gone(now)) {
            // A block-break event for this leaf within the last tick: it was
            // broken, not decayed.
            long key = pos.asLong();
            // Removed either way, so one event is matched to at most one change.
            long ev = EVENTS.remove(key);
            // The event tick is ev - 1. Worked example: an event at tick 5 is stored as 6, and a
            // change at tick 6 gives 6 - 5 = 1, which counts as a break.
            if (ev != 0 && Clock.ticks() - (ev - 1) <= 1) { breaks++; return; }
            begin(pos, old);
        } else if (decaying(now) && leaf(old) && !decaying(old)) {
            // The leaf just started decaying.
            shed(pos, now);
        }
    }

    public static void levelEvent(int type, BlockPos pos) {
        // 2001: block-break particles and sound.
        if (type != 2001 || !on()) return;
        eventsSeen++;
        long key = pos.asLong();
        // A break event arriving after the change finds the pop still pending and cancels it. One
        // arriving before the change is kept in EVENTS for blockChanged.
        Pop p = PENDING.remove(key);
        if (p != null) {
            // The leaf was broken, not decayed: drop its pop.
            POPS.remove(p);
            breaks++;
        } else {
            // Stored as tick + 1 because the map returns 0 for a missing key.
            EVENTS.put(key, Clock.ticks() + 1);
        }
    }

    /** Compile threads: a section's mesh swapped in live. Queued only while
     *  pops exist; {@code compileStartNs} is when that mesh's compile began. */
    public static void meshLive(long sectionNode, long compileStartNs) {
        if (!POPS.isEmpty()) LIVE.add(new long[]{sectionNode, compileStartNs});
    }

    /** When each section's last compile started, by section node. */
    private static final ConcurrentHashMap<Long, Long> COMPILE_STARTS = new ConcurrentHashMap<>();
    public static void compileStarted(long sectionNode) {
        COMPILE_STARTS.put(sectionNode, Util.getNanos());
    }

    public static void meshLive(long sectionNode) {
        Long ns = COMPILE_STARTS.get(sectionNode);
        meshLive(sectionNode, ns == null ? 0L : ns);
    }

    public static void tick() {
        long t = Clock.ticks();
        if (!PENDING.isEmpty()) {
            // Pops that saw no block-break event for a tick are confirmed.
            List<Pop> due = null;
            for (Pop p : PENDING.values()) {
                // Pops wait one full tick, which gives a later break event time to cancel them.
                if (t - p.bornTick >= 1) {
                    if (due == null) due = new ArrayList<>();
                    due.add(p);
                }
            }
            if (due != null) for (Pop p : due) confirm(p);
        }
        if (!EVENTS.isEmpty()) EVENTS.values().removeIf(v -> {
            // Same one-tick window as blockChanged uses.
            boolean old = t - (v - 1) > 1;
            if (old) expiredEvents++;
            return old;
        });
    }

    /** Squared distance from the camera to the block's centre. */
    private static double distSq(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        return mc.gameRenderer.mainCamera().position().distanceToSqr(
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    private static void newTick() {
        // Budgets reset on first use in a new tick. While Clock stands still they carry on
        // accumulating.
        if (budgetTick != Clock.ticks()) {
            budgetTick = Clock.ticks();
            budgetUsed = shedUsed = soundsUsed = 0;
        }
    }

    /** Creates a pop for a decayed leaf, waiting for confirmation. */
    private static void begin(BlockPos pos, BlockState state) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Past the pending cap, a decaying leaf just vanishes with no pop.
        if (level == null || mc.player == null ||
                PENDING.size() >= MAX_UNCONFIRMED) return;
        if (distSq(pos) > RANGE * RANGE) {
            farSkipped++;
            return;
        }
        // Made immutable because the caller's position may be mutable and reused.
        Pop p = new Pop(pos.immutable(), state);
        // Baked now, while the leaf's state is still known.
        p.whole.init(level, p.pos, state);
        POPS.add(p);
        PENDING.put(pos.asLong(), p);
    }

    /** Confirms a pop: picks its detail, within this tick's budget, and plays its sound. */
    private static void confirm(Pop p) {
        PENDING.remove(p.pos.asLong());
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) { POPS.remove(p); return; }
        newTick();
        // Every confirmation uses budget, including far ones. Only the first 16 per tick within 48
        // blocks are full.
        boolean full = ++budgetUsed <= FULL_BUDGET
                && distSq(p.pos) <= NEAR_RANGE * NEAR_RANGE;
        // The 81st confirmation in a tick and later ones are dropped.
        if (!full && budgetUsed > FULL_BUDGET + LITE_BUDGET) {
            overBudget++;
            POPS.remove(p);
            return;
        }
        p.confirmed = true;
        p.lite = !full;
        started++;
        if (firstStartTick < 0) firstStartTick = Clock.ticks();
        lastStartTick = Clock.ticks();
        if (p.lite) lite++;
        // The decay sound is capped per tick, so a whole canopy decaying at
        // once doesn't fire a sound per leaf.
        if (Config.client().sound && full && soundsUsed < SOUNDS_PER_TICK) {
            soundsUsed++;
            sounds++;
            if (soundsUsed > maxSoundsInTick) maxSoundsInTick = soundsUsed;
            SoundType st = p.state.getSoundType();
            // Worked example: a volume of 1 plays at 0.5, at 0.72 to 0.88 of the block's pitch.
            level.playLocalSound(p.pos, st.getBreakSound(), SoundSource.BLOCKS,
                    (st.getVolume() + 1f) / 2f * 0.5f,
                    st.getPitch() * (0.72f + RANDOM.nextFloat() * 0.16f), false);
        }
    }

    /** Drops a couple of chips off a leaf that just started decaying. The leaf
     *  itself stays. */
    private static void shed(BlockPos pos, BlockState state) {
        Config.Client c = Config.client();
        Minecraft mc = Minecraft.getInstance();
        if (!c.shed || mc.level == null || liveChips >= MAX_CHIPS) return;
        newTick();
        // At most 8 bursts of 2 chips per tick, and only within 24 blocks.
        if (shedUsed >= SHED_PER_TICK || distSq(pos) > FULL_RANGE * FULL_RANGE) return;
        shedUsed++;
        sheds++;
        for (int i = 0; i < 2; i++) {
            Chip chip = new Chip(mc.level,
                    pos.getX() + 0.2 + RANDOM.nextDouble() * 0.6, pos.getY() + 0.05,
                    pos.getZ() + 0.2 + RANDOM.nextDouble() * 0.6, state, pos);
            // Slight random drift with a small downward start.
            chip.fly((RANDOM.nextDouble() - 0.5) * 0.04, -0.01, (RANDOM.nextDouble() - 0.5) * 0.04);
            chip.scale((float) (c.chipSize * (0.85 + 0.3 * RANDOM.nextDouble())));
            mc.particleEngine.add(chip);
        }
    }

    public static void frame() {
        frames++;
        frameChips = 0;
    }

    /** Render-thread nanoseconds spent inside submit(), and in its chip spawning. */
    public static long spentNanos, chipNanos;
    public static int framesActive;
    public static long firstStartTick = -1, lastStartTick = -1;

    private static double hold() {
        Config.Client c = Config.client();
        return c.calm ? 0 : c.hold;
    }

    /** Scale of a pop {@code t} ticks into its animation: xz, y, and overall. */
    static double[] shape(double t) {
        Config.Client c = Config.client();
        double hold = hold();
        double shrink = Math.max(1.0, c.shrink);
        double squash = c.squash * Config.get().amplitude();
        // Worked example, with squash 0.12, amplitude 1 and hold 1: at t = 0.5, a is 0.75, so xz
        // is 1.045 and y is 0.91.
        if (t < hold) {
            // Squeeze in over the hold, easing out.
            double a = t / Math.max(0.05, hold);
            a = 1 - (1 - a) * (1 - a);
            return new double[]{1 + squash * 0.5 * a, 1 - squash * a, 1};
        }
        double u = Math.min(1.0, (t - hold) / shrink);
        // Worked example: at u = 0.35 the squeeze is gone. At u = 1 the overall scale 1 - u * u is
        // 0.
        double back = Math.max(0.0, 1.0 - u / 0.35); // the squeeze eases off early in the shrink
        return new double[]{1 + squash * 0.5 * back, 1 - squash * back, 1 - u * u};
    }

    /** Spawns a pop's burst of chips around the block's centre; returns how many. */
    private static int chips(Pop p) {
        Minecraft mc = Minecraft.getInstance();
        Config.Client c = Config.client();
        if (mc.level == null || p.lite || !p.state.shouldSpawnTerrainParticles()) return 0;
        int n = c.calm ? 1 : c.chips;
        switch (mc.options.particles().get()) {
            case MINIMAL -> n = 0;
            // Worked example: DECREASED turns the default 4 chips into 2, and calm's single chip
            // into 0.
            case DECREASED -> n /= 2;
            default -> {
            }
        }
        // Near field gets full bursts; beyond it each pop shows one chip.
        if (distSq(p.pos) > FULL_RANGE * FULL_RANGE) n = Math.min(n, 1);
        // Limited to the room left under MAX_CHIPS.
        n = Math.min(n, MAX_CHIPS - liveChips);
        // Worked example: with chipSpeed 1 and amplitude 1 this is 0.2.
        double speed = 0.2 * c.chipSpeed * Config.get().amplitude();
        double cx = p.pos.getX() + 0.5;
        double cy = p.pos.getY() + 0.5;
        double cz = p.pos.getZ() + 0.5;
        for (int i = 0; i < n; i++) {
            double ox = RANDOM.nextDouble() - 0.5;
            double oy = RANDOM.nextDouble() - 0.5;
            double oz = RANDOM.nextDouble() - 0.5;
            Chip chip = new Chip(mc.level, cx + ox * 0.8, cy + oy * 0.8, cz + oz * 0.8, p.state, p.pos);
            // Chips fly out from where they spawned: mostly sideways, weaker upward, with a small
            // downward bias.
            chip.fly(ox * speed * 0.6, oy * speed * 0.25 - 0.02, oz * speed * 0.6);
            chip.scale((float) (c.chipSize * (0.85 + 0.3 * RANDOM.nextFloat())));
            mc.particleEngine.add(chip);
        }
        chipsMade += n;
        return Math.max(0, n);
    }

    /** Draws the pop's own block: squashed by {@code sxz}/{@code sy} about its
     *  bottom centre, then scaled by {@code s} about its centre. */
    private static void drawScaled(RenderPass pass, Pop p, double sxz, double sy, double s) {
        if (!p.drawn) {
            p.drawn = true;
            maxGapFrames = Math.max(maxGapFrames, frames - p.bornFrame);
        }
        PoseStack ps = pass.ps;
        Vec3 cam = pass.cam;
        ps.pushPose();
        // Moves to the bottom centre, so the squash below keeps the pop standing on the block's
        // floor.
        ps.translate(p.pos.getX() + 0.5 - cam.x, p.pos.getY() - cam.y, p.pos.getZ() + 0.5 - cam.z);
        ps.scale((float) sxz, (float) sy, (float) sxz);
        // Lifts to the centre of the squashed block, so s shrinks it toward its middle.
        ps.translate(0, 0.5, 0);
        ps.scale((float) s, (float) s, (float) s);
        ps.translate(-0.5, -0.5, -0.5);
        p.whole.draw(pass);
        ps.popPose();
    }

    /** Draws every pop, starts pops whose mesh is live, spawns chips and
     *  retires finished pops. */
    public static void submit(RenderPass pass) {
        long t0 = System.nanoTime();
        try {
        // The finally still runs on this early return, so empty frames add their time too.
        if (POPS.isEmpty()) return;
        framesActive++;
        double now = Clock.now();
        double hold = hold(), shrink = Math.max(1.0, Config.client().shrink), life = hold + shrink;
        // A section mesh compiled after a pop's leaf vanished makes that pop live.
        long[] swap;
        // All queued swaps are drained every frame, because pops only go live on the render
        // thread.
        while ((swap = LIVE.poll()) != null) {
            for (Pop q : POPS) {
                // The compile must have started after the leaf was removed, or the new mesh may
                // still contain it.
                if (!q.live && swap[1] > q.removedNs
                        && SectionPos.blockToSection(q.pos.asLong()) == swap[0]) q.live = true;
            }
        }
        long wall = System.nanoTime();
        // Walks backwards so remove(i) does not skip the next pop.
        for (int i = POPS.size() - 1; i >= 0; i--) {
            Pop p = POPS.get(i);
            // No mesh came in time (or the game is stopped): release the pop anyway.
            if (!p.live && (Clock.stopped() || wall - p.removedWall > MESH_LIMIT_NS)) { p.live = true; meshWaits++; }
            // A pop starts only when it is both confirmed and live. t0 is Clock time, so pauses
            // hold the animation.
            if (Double.isNaN(p.t0) && p.confirmed && p.live) p.t0 = now;
            // Not started yet: drawn at COVER so it covers the leaf still in the old mesh.
            if (Double.isNaN(p.t0)) { drawScaled(pass, p, COVER, COVER, COVER); continue; }
            double t = now - p.t0;
            if (t >= life) {
                // Finished: chip now if it never did, then retire. Over the
                // frame's chip budget it waits for a later frame.
                if (!p.chipped && !p.lite) {
                    // With the frame's chip budget used up, the pop stays undrawn in the list and
                    // retries next frame.
                    if (frameChips < CHIPS_PER_FRAME) { p.chipped = true; frameChips += chips(p); POPS.remove(i); }
                } else {
                    POPS.remove(i);
                }
                continue;
            }
            // The cap is checked before each burst, so one frame can exceed it by up to one burst.
            if (t >= hold && !p.chipped && frameChips < CHIPS_PER_FRAME) {
                p.chipped = true;
                long c0 = System.nanoTime();
                frameChips += chips(p);
                chipNanos += System.nanoTime() - c0;
            }
            double[] sc = shape(t);
            drawScaled(pass, p, sc[0], sc[1], sc[2]);
        }
        } finally { spentNanos += System.nanoTime() - t0; }
    }
}
