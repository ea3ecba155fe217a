package io.github.evmefen.snappyleafdecay.selftest;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.evmefen.snappyleafdecay.SnappyLeafDecay;
import io.github.evmefen.snappyleafdecay.client.Clock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * In-game self test, enabled with {@code -Dsnappy_leaf_decay.selftest=<dir>}. Runs the scenarios,
 * captures frames while a scenario asks for it, writes {@code results.json} when done and stops the client.
 */
public final class SelfTest {
    /**
     * Without this property the self test is off, and active() checks only this value.
     */
    private static final String OUT = System.getProperty("snappy_leaf_decay.selftest");
    private static final String MODE = System.getProperty("snappy_leaf_decay.selftest.mode", "full");

    private static final List<String> RESULTS = new ArrayList<>();
    private static final ExecutorService WRITER = Executors.newFixedThreadPool(2);
    private static boolean finished;
    private static int titleTicks;

    private static int ticks;
    private static List<Script.Step> steps;
    private static int index;
    private static String captureName;
    private static int captureLeft;
    private static int captureFrame;

    private SelfTest() {}

    public static boolean active() {
        return OUT != null;
    }

    public static void onClientTick(Minecraft mc) {
        if (finished) return;
        // Progress is logged every 400 client ticks, which is 20 seconds at the normal 20 ticks
        // per second.
        if (++ticks % 400 == 0) {
            SnappyLeafDecay.LOG.info("[selftest] step {}/{} screen={}",
                    index,
                    steps == null ? 0 : steps.size(),
                    mc.gui.screen() == null ? null : mc.gui.screen().getClass().getSimpleName());
        }

        if (steps == null) {
            // Start once loading is done and the title screen has been up for 20 ticks.
            if (!mc.isGameLoadFinished() || !(mc.gui.screen() instanceof TitleScreen) || ++titleTicks < 20) return;
            // This runs once, because steps is set right after, or finished is set in boot mode.
            ModTestHook.audit();
            record("boot", true, "title screen reached");

            if (MODE.equals("boot")) {
                finish(mc);
                return;
            }
            steps = Scenarios.build().steps;
        }

        // Several steps can complete in one tick; a step that returns false is asked again next
        // tick.
        try {
            while (index < steps.size() && steps.get(index).tick(mc)) index++;
        } catch (Throwable t) {
            // A failing step is recorded and ends the run
            SnappyLeafDecay.LOG.error("[selftest] step {} failed", index, t);
            record("step " + index, false, t.toString());
            // Jumping to the end makes the check below finish the run in this same tick.
            index = steps.size();
        }

        if (index >= steps.size()) finish(mc);
    }

    public static void onFrame(Minecraft mc) {
        if (captureLeft <= 0) return;
        // One screenshot per rendered frame, written to disk on the writer pool.
        var out = Path.of(OUT, "frames", captureName, String.format("f%03d.png", captureFrame++));
        captureLeft--;
        // Log the capture time of each frame next to the frames.
        try {
            Files.createDirectories(out.getParent());
            Files.writeString(
                    out.getParent().resolve("times.csv"),
                    String.format("%s,%.3f%n", out.getFileName(), Clock.now()),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Time bookkeeping must not cost the pixels of this frame.
        }
        // The image is closed by try-with-resources inside the writer task, so the pool owns it
        // once handed over.
        TestCompat.screenshot(
                mc.gameRenderer.mainRenderTarget(),
                img -> WRITER.execute(() -> {
                    try (img) {
                        Files.createDirectories(out.getParent());
                        img.writeToFile(out);
                    } catch (IOException e) {
                        SnappyLeafDecay.LOG.warn("[selftest] frame write failed: {}", e.toString());
                    }
                }));
    }

    static boolean capturing() {
        return captureLeft > 0;
    }

    static void stopCapture() {
        captureLeft = 0;
    }

    /**
     * Frame numbers restart at 0, so reusing a name overwrites its frames while times.csv keeps
     * appending.
     */
    static void startCapture(String name, int frames) {
        captureName = name;
        captureLeft = frames;
        captureFrame = 0;
    }

    /**
     * Only detail is escaped, for backslash, quote and newline; name goes in as is and must not
     * hold either.
     */
    public static void record(String name, boolean pass, String detail) {
        RESULTS.add(String.format(
                "{\"name\":\"%s\",\"pass\":%s,\"detail\":\"%s\"}",
                name, pass, detail.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")));
        SnappyLeafDecay.LOG.info("[selftest] {} {} {}", pass ? "PASS" : "FAIL", name, detail);
    }

    private static void finish(Minecraft mc) {
        // Set first, so ticks that arrive while the client stops return at once.
        finished = true;
        // No frame is captured after this, so no write reaches the pool once it is shut.
        stopCapture();
        // Let pending frame writes finish before the results are written.
        WRITER.shutdown();
        try {
            // The wait is at most 30 seconds; frames still queued after that may be absent when
            // the results are written.
            WRITER.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {}

        String json = String.format(
                "{\"loader\":\"%s\",\"mc\":\"%s\",\"results\":[%s]}%n",
                "fabric", TestCompat.versionName(), String.join(",", RESULTS));
        try {
            Files.createDirectories(Path.of(OUT));
            Files.writeString(Path.of(OUT, "results.json"), json);
        } catch (IOException e) {
            SnappyLeafDecay.LOG.error("[selftest] could not write results", e);
        }
        mc.stop();
    }
}
