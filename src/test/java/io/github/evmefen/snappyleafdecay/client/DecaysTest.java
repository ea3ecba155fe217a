/*
 * Drives the client pop effects tick by tick and frame by frame. tick adds to a client tick what
 * the tick hook adds. frame sets the partial tick and submits all pops to a new collector. decay
 * reports a leaf turning to air, with its section's mesh going live at once.
 */
package io.github.evmefen.snappyleafdecay.client;

import static io.github.evmefen.snappyleafdecay.Game.at;
import static io.github.evmefen.snappyleafdecay.Game.leaf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.evmefen.snappyleafdecay.Config;
import io.github.evmefen.snappyleafdecay.Game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DecaysTest {

    private Minecraft mc;
    private ClientLevel level;

    @BeforeEach
    void setUp() throws Exception {
        mc = new Game().mc;
        level = mc.level;
        // What the world-change hook does.
        Clock.reset();
        Decays.clear();
    }

    /** A client tick, with what the tick hook adds. */
    private void tick() {
        mc.tick();
        Clock.tick(mc);
        Decays.tick();
    }

    /** A frame, as the render hook draws it. */
    private SubmitNodeCollector frame(float partialTick) {
        mc.getDeltaTracker().partialTick = partialTick;
        SubmitNodeCollector collector = new SubmitNodeCollector();
        Decays.frame();
        Decays.submit(new RenderPass(new PoseStack(), collector, new LevelRenderState()));
        return collector;
    }

    /** A decaying leaf turns to air, and its section's new mesh goes live. */
    private void decay(BlockPos pos) {
        Decays.blockChanged(pos, leaf(7, false), Blocks.AIR.defaultBlockState());
        Decays.meshLive(SectionPos.blockToSection(pos.asLong()), Util.getNanos());
    }

    private int chips() {
        return mc.particleEngine.particles.size();
    }

    @Test
    void aDecayedLeafPopsSquashesShrinksAndRetires() {
        decay(at(3));
        // Before any tick the pop is drawn just over full height, between 1 and 1.01.
        float cover = frame(0).submitted.get(0).scaleY();
        assertTrue(cover > 1f && cover < 1.01f);
        // The first tick plays one sound and brings the height to exactly 1 at partial 0. Halfway
        // into the next tick the pop squashes to 1.045 wide and 0.91 tall.
        tick();
        assertEquals(1, level.sounds.size());
        assertEquals(1f, frame(0).submitted.get(0).scaleY(), 1e-5);
        SubmitNodeCollector.Submitted squashed = frame(0.5f).submitted.get(0);
        assertEquals(1.045f, squashed.scaleX(), 1e-5);
        assertEquals(0.91f, squashed.scaleY(), 1e-5);
        assertEquals(0, chips());
        // The four chips appear only in the frame after the second tick.
        tick();
        frame(0);
        assertEquals(4, chips());
        tick();
        // By the third tick it has shrunk to 0.75 at half a tick. Two ticks later nothing is drawn
        // and no pop is active.
        assertEquals(0.75f, frame(0.5f).submitted.get(0).scaleY(), 1e-5);
        tick();
        tick();
        assertTrue(frame(0).submitted.isEmpty());
        assertEquals(0, Decays.active());
    }

    @Test
    void aBreakEventBeforeOrAfterTheChangeMeansNoPop() {
        // Level event 2001 cancels the pop and its sound whether it comes before or after the
        // change.
        Decays.levelEvent(2001, at(2));
        decay(at(2));
        decay(at(3));
        Decays.levelEvent(2001, at(3));
        tick();
        assertTrue(frame(0).submitted.isEmpty());
        assertEquals(0, level.sounds.size());
    }

    @Test
    void budgetsCapPopsAndSoundsAndFarLeavesGetNone() {
        // A leaf at x 70 is too far from the camera to be queued at all.
        decay(at(70));
        assertEquals(0, Decays.pending());
        int lite = Decays.lite;
        // Of 100 decays in one tick, 80 pops go active, the lite count rises by 64, and only 6
        // sounds play.
        for (int i = 0; i < 100; i++) decay(new BlockPos(i % 10, i / 10, 2));
        tick();
        assertEquals(80, Decays.active());
        assertEquals(lite + 64, Decays.lite);
        assertEquals(6, level.sounds.size());
        // A new world starts with fresh budgets.
        Clock.reset();
        Decays.clear();
        decay(at(2));
        tick();
        assertEquals(1, Decays.active());
        // After the reset the one new pop gets its sound, making 7 in the level.
        assertEquals(7, level.sounds.size());
    }

    @Test
    void chipsAreOneWhenCalmAndNoneForALitePop() {
        // When calm, the near leaf gives one chip and the lite pop at x 50 gives none. Only one
        // sound plays.
        Config.client().calm = true;
        decay(at(2));
        decay(at(50));
        tick();
        frame(0);
        frame(0.5f);
        assertEquals(1, chips());
        assertEquals(1, level.sounds.size());
    }

    @Test
    void aLeafThatStartsDecayingShedsTwoChips() {
        // Ten leaves going from distance 1 to 7 shed 16 chips, fewer than two each would give.
        // After a tick, a further shed at x 30 adds none.
        for (int x = 0; x < 10; x++) Decays.blockChanged(at(x), leaf(1, false), leaf(7, false));
        assertEquals(16, chips());
        tick();
        Decays.blockChanged(at(30), leaf(1, false), leaf(7, false));
        assertEquals(16, chips());
    }

    @Test
    void theClockStandsStillWhilePausedOrFrozen() {
        // A paused tick doesn't count, and the clock reports stopped. A frozen tick doesn't count
        // either, and now ignores the 0.5 partial and stays at 1.0. After unfreezing, one tick
        // gives 2 plus the 0.5 partial.
        tick();
        mc.paused = true;
        tick();
        assertEquals(1, Clock.ticks());
        assertTrue(Clock.stopped());
        mc.paused = false;
        level.tickRateManager().setFrozen(true);
        tick();
        mc.getDeltaTracker().partialTick = 0.5f;
        assertEquals(1.0, Clock.now());
        level.tickRateManager().setFrozen(false);
        tick();
        assertEquals(2.5, Clock.now());
    }
}
