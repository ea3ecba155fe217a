/*
 * Each test starts the launcher in its own JVM with a temporary game folder and a list of other
 * loaded mods, passes settings as arguments, and checks the printed log. launch fails with the
 * full output if the child exits nonzero.
 */
package io.github.evmefen.snappyleafdecay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the stand-in launcher in a child JVM, since Mixin boots once a JVM. */
class LauncherTest {

    @TempDir
    Path dir;

    /**
     * The child runs with the same Java and class path as the test run.
     */
    private String launch(String mods, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dstandin.gameDir=" + dir, "-Dstandin.mods=" + mods, "-cp", System.getProperty("java.class.path"),
            "standin.launch.Launcher"));
        cmd.addAll(List.of(args));
        // Merging the error stream and reading all output before waitFor means the child can't
        // stall on a full, unread pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    @Test
    void theFabricSessionRipplesPopsAndSavesTheSettings() throws Exception {
        String out = launch("", "Rustle=false", "Intensity=12");
        assertTrue(out.contains("Popping Leaves loaded on fabric"), out);
        assertTrue(out.contains("removed 72, popped 72, broken leaf popped false, persistent leaf standing true"), out);
        // Each tick line gives the tick number, removals, chips, sounds and the pops, each split
        // on commas and @. Chips keep the highest value seen, sounds are summed, and any one tick
        // may play at most 6.
        Matcher m = Pattern.compile("tick (\\d+): leaves \\d+, removed (\\d+), drops \\d+, chips (\\d+), sounds (\\d+), pops \\d+ \\[(.*)]").matcher(out);
        int last = 0, chips = 0, sounds = 0;
        while (m.find()) {
            chips = Math.max(chips, Integer.parseInt(m.group(3)));
            sounds += Integer.parseInt(m.group(4));
            assertTrue(Integer.parseInt(m.group(4)) <= 6, m.group());
            if (m.group(2).equals("0")) continue;
            // The first leaves to go are those next to the trunk.
            for (String pop : last > 0 ? new String[0] : m.group(5).split(" ")) {
                String[] xyz = pop.split("[,@]");
                assertTrue(Math.abs(Integer.parseInt(xyz[0])) + Math.abs(Integer.parseInt(xyz[2])) <= 1, m.group());
            }
            last = Integer.parseInt(m.group(1));
        }
        // The last tick with removals must come after tick 15 and no later than tick 40.
        assertTrue(last > 15 && last <= 40, out);
        // Confirmed pops play a sound, and the chip budget is a frame's, not the whole run's.
        assertTrue(sounds >= 30 && chips > 40, out);
        // Intensity=12 is saved as 120 and Rustle=false as sound false.
        assertTrue(out.contains("\"intensity\": 120") && out.contains("\"sound\": false"), out);
    }

    @Test
    void theNeoForgeRunStepsAsideBesideAnotherLeafDecayMod() throws Exception {
        // With fastleafdecay loaded nothing is removed or popped, yet the Shed setting is still
        // saved.
        String out = launch("fastleafdecay", "--neoforge", "ticks=30", "Shed=false");
        assertTrue(out.contains("Popping Leaves loaded on neoforge"), out);
        assertTrue(out.contains("removed 0, popped 0"), out);
        assertTrue(out.contains("\"shed\": false"), out);
    }
}
