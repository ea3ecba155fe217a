/*
 * Builds the self-test script as one chain of steps: it creates a fresh world, waits for it to
 * load, logs which of a list of other mods are present, and then appends the scenes picked by a
 * system property. Each scene uses server steps to run commands that stage a floor, build a grove
 * and cut its trunks. Client steps count leaves in the client level and snapshot the counters of
 * Decays and DecayQueue. Checks then compare the changes in those counters against the snapshots.
 * Values shared between steps of one scene live in small arrays captured by the lambdas, and they
 * are filled only when the steps run.
 */
package io.github.evmefen.snappyleafdecay.selftest;

import io.github.evmefen.snappyleafdecay.Config;
import io.github.evmefen.snappyleafdecay.SnappyLeafDecay;
import io.github.evmefen.snappyleafdecay.client.Clock;
import io.github.evmefen.snappyleafdecay.client.Decays;
import io.github.evmefen.snappyleafdecay.client.SettingsScreen;
import io.github.evmefen.snappyleafdecay.platform.Platform;
import io.github.evmefen.snappyleafdecay.server.DecayQueue;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.phys.AABB;

/** The self-test run: a strict order of scenario scenes. */
final class Scenarios {

  /**
   * The floor level. It must match the literal 100 in the command text of stage, grove, cut and
   * the scenes, or leaves() counts the wrong layers.
   */
  static final int Y = 100;

  /**
   * A non-persistent oak leaf at distance 1; stale swaps its persistent flag to build a leaf that
   * must never decay.
   */
  private static final String LEAF = "minecraft:oak_leaves[persistent=false,distance=1]";

  private Scenarios() {}

  /** Run a command on the server as the server itself. */
  static void cmd(MinecraftServer s, String c) {
    // Runs the command text, written without a leading slash, with the server's own command
    // source; stage turns command feedback off so these calls do not flood the chat.
    s.getCommands().performPrefixedCommand(s.createCommandSourceStack(), c);
  }

  static Script build() {
    Script s = new Script();
    // The world name ends in the current time in milliseconds, so every run makes a new world; the
    // wait allows up to 2400 ticks for a player, a level and no open screen.
    s.run(mc -> TestCompat.createWorld(mc, "snappy_leaf_decaytest-" + System.currentTimeMillis()))
        .until(
            "world to load",
            2400,
            mc -> mc.player != null && mc.level != null && mc.gui.screen() == null)
        .waitTicks(40)
        .check(
            "world loaded",
            mc -> mc.player.isAlive() ? null : "player not alive")
        .check(
            "mods",
            mc -> {
              // This check never fails, since it always returns null; it only records which of the
              // listed mod ids are loaded, for reading the log.
              StringBuilder sb = new StringBuilder();
              for (String id :
                  new String[] {
                    "sodium", "iris", "fair_weather", "vanilla_timber", "veinminer",
                    "leavesbegone", "fastleafdecay", "entityculling", "punchy"
                  }) {
                if (Platform.get().isModLoaded(id)) sb.append(id).append(' ');
              }
              SnappyLeafDecay.LOG.info("[selftest] loaded mods: {}", sb);
              return null;
            });

    // Scene names are matched as substrings, so a value such as "oak,perf" runs both, in the order
    // below. The "other" scene runs only when named, never under "all", because it needs another
    // mod loaded.
    String only = System.getProperty("snappy_leaf_decay.selftest.scene", "all");
    if (only.equals("all") || only.contains("smoke")) smoke(s);
    if (only.equals("all") || only.contains("oak")) oak(s);
    if (only.equals("all") || only.contains("classify")) classify(s);
    if (only.equals("all") || only.contains("perf")) perf(s);
    if (only.equals("all") || only.contains("loot")) loot(s);
    if (only.equals("all") || only.contains("stale")) stale(s);
    if (only.equals("all") || only.contains("aside")) aside(s);
    if (only.equals("all") || only.contains("types")) types(s);
    if (only.equals("all") || only.contains("calm")) calm(s);
    if (only.equals("all") || only.contains("close")) close(s);
    if (only.equals("all") || only.contains("settings")) settings(s);
    if (only.contains("other")) other(s);
    if (only.equals("all") || only.contains("solo")) solo(s);
    return s;
  }

  private static void smoke(Script s) {
    // The single captured frame must be written before the script goes on, so the until step polls
    // SelfTest.capturing() for up to 200 ticks.
    s.check("mod loaded", mc -> Platform.get().isModLoaded("snappy_leaf_decay") ? null : "snappy_leaf_decay not loaded")
        .check("player alive", mc -> mc.player.isAlive() ? null : "player not alive")
        .capture("smoke", 1)
        .until("smoke frame written", 200, mc -> !SelfTest.capturing())
        .waitTicks(10);
  }

  /** Enter a scene: a stone floor and an empty box above it, creative, at a fixed spot. */
  private static void stage(MinecraftServer srv, int z, int half, int height) {
    // random_tick_speed 0 stops vanilla random decay, and respectRandomTickSpeed false keeps the
    // mod working under that rule. enabled is forced back on because classify and settings change
    // it.
    cmd(srv, "gamerule send_command_feedback false");
    cmd(srv, "gamerule random_tick_speed 0");
    Config.server().respectRandomTickSpeed = false;
    Config.server().enabled = true;
    // The stone floor at y 99 reaches 24 blocks further toward negative z so that the player's
    // spot is over stone; for half 8 it spans x -12..12 and z -32..12.
    cmd(srv, "fill " + (-half - 4) + " 99 " + (-half - 24) + " "
            + (half + 4) + " 99 " + (half + 4) + " minecraft:stone");
    // Clearing the box up to Y + height removes whatever the previous scene left, before its items
    // are killed and the player is moved.
    cmd(srv, "fill " + (-half - 4) + " 100 " + (-half - 24) + " "
            + (half + 4) + " " + (Y + height) + " " + (half + 4) + " minecraft:air");
    cmd(srv, "kill @e[type=item]");
    cmd(srv, "gamemode creative @p");
    cmd(srv, "tp @p 0.5 100 " + z + " 0 -12");
  }

  /** Build a grove: a log column at every pair of cols up to one above y2, leaves filling the air around them. */
  private static void grove(MinecraftServer srv, int[] cols, int half, int y1, int y2) {
    // Each x in cols is paired with each z in cols, so {-4, 0, 4} gives 9 trunks. Each log column
    // rises one block above the top leaf layer, and leaves fill only air, so the logs stay.
    for (int x : cols) for (int z : cols)
      cmd(srv, "fill " + x + " 100 " + z + " " + x + " " + (Y + y2 + 1) + " " + z + " minecraft:oak_log");
    cmd(srv, "fill " + -half + " " + (Y + y1) + " " + -half + " " + half + " " + (Y + y2)
        + " " + half + " " + LEAF + " replace minecraft:air");
  }

  /** Cut every trunk at once: every leaf in the grove loses its support in one tick. */
  private static void cut(MinecraftServer srv, int[] cols, int y2) {
    // Clears the same columns from the floor up, so every trunk block is gone in a single server
    // step.
    for (int x : cols) for (int z : cols)
      cmd(srv, "fill " + x + " 100 " + z + " " + x + " " + (Y + y2 + 1) + " " + z + " minecraft:air");
  }

  /**
   * Counts leaves in the client's level rather than the server's, so a result of zero means the
   * client has seen every removal. For half 2 and layers 3..6 the box holds 5 × 4 × 5 = 100 spots,
   * less 4 trunk blocks, which gives 96 leaves.
   */
  private static int leaves(Minecraft mc, int half, int y1, int y2) {
    int n = 0;
    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
    for (int x = -half; x <= half; x++)
      for (int y = Y + y1; y <= Y + y2; y++)
        for (int z = -half; z <= half; z++)
          if (mc.level.getBlockState(p.set(x, y, z)).getBlock() instanceof LeavesBlock) n++;
    return n;
  }

  /** The cut moment in server ticks. */
  private static long cutTick(MinecraftServer srv) {
    // Reads the tick counter of DecayQueue for the overworld, so the value shares a scale with
    // DecayQueue.firstRemovedTick and lastRemovedTick.
    return DecayQueue.ticks(srv.overworld());
  }

  /** A grove stands without pops, then the cut sets off a wave that pops every leaf once in 20 to 40 ticks. */
  private static void oak(Script s) {
    // One-element arrays let the lambdas share values: a client step writes them and a later check
    // reads them.
    int[] n = {0};
    int[] base = new int[4];
    long[] cutAt = {0};
    long[] cutClient = {0};
    int[] cols = {0};
    s.server(srv -> { stage(srv, -9, 8, 14); grove(srv, cols, 2, 3, 6); })
        .waitTicks(60)
        .run(mc -> n[0] = leaves(mc, 2, 3, 6))
        .check(
            "oak_stands",
            mc -> {
              // The grove should hold 96 leaves, so fewer than 80 means the fill failed. started
              // is checked as an absolute count, not a change, so this passes only if no pop
              // happened earlier in the run.
              if (n[0] < 80) return "only " + n[0] + " leaves built";
              if (Decays.started != 0) return "pops before the cut: " + Decays.started;
              return null;
            })
        .run(
            mc -> {
              // The client counters are snapshotted and the queue statistics reset just before the
              // cut. The client clock is read here so that the first and last pop can be timed
              // from the cut.
              base[0] = Decays.started;
              base[1] = Decays.breaks;
              base[2] = Decays.overBudget;
              DecayQueue.resetStats();
              Decays.resetTimes();
              cutClient[0] = Clock.ticks();
              if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
              SelfTest.startCapture("oak", 200);
            })
        .server(srv -> { cutAt[0] = cutTick(srv); cut(srv, cols, 6); })
        .until("oak leaves gone", 400, mc -> leaves(mc, 2, 3, 6) == 0)
        .waitTicks(30)
        .check(
            "oak_wave",
            mc -> {
              SelfTest.stopCapture();
              if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
              // Removal ticks are taken relative to the server tick read in the same step as the
              // cut.
              long first = DecayQueue.firstRemovedTick - cutAt[0];
              long last = DecayQueue.lastRemovedTick - cutAt[0];
              SnappyLeafDecay.LOG.info(
                  "[selftest] oak wave: {} leaves, first removal {} ticks after the cut,"
                      + " last {} (span {}), removed {}, stale {}, busy ticks {},"
                      + " max per tick {}; client: {} pops, {} lite, {} over budget,"
                      + " {} breaks, {} sheds, {} chips, {} sounds; client ticks from the"
                      + " cut to the first pop {}, to the last {}, fps {}",
                  n[0], first, last, last - first,
                  DecayQueue.removedTotal, DecayQueue.staleTotal,
                  DecayQueue.busyTicks, DecayQueue.maxRemovedInTick,
                  Decays.started - base[0], Decays.lite,
                  Decays.overBudget - base[2], Decays.breaks - base[1],
                  Decays.sheds, Decays.chipsMade, Decays.sounds,
                  Decays.firstStartTick - cutClient[0],
                  Decays.lastStartTick - cutClient[0], mc.getFps());
              // Every leaf counted before the cut must pass through the queue, no more and no
              // fewer.
              if (DecayQueue.removedTotal != n[0])
                return "removed " + DecayQueue.removedTotal + " of " + n[0];
              // The wave must finish between 20 and 40 ticks after the cut: slower fails, and
              // faster is treated as too quick to see.
              if (last > 40) return "last leaf " + last + " ticks after the cut (> 40)";
              if (last < 20) return "last leaf " + last + " ticks after the cut (< 20, too fast to read)";
              // A decay skipped for being over budget still counts as seen, so pops plus
              // over-budget decays must equal the leaves built.
              int pops = Decays.started - base[0] + Decays.overBudget - base[2];
              if (pops != n[0]) return "pops " + pops + " of " + n[0] + " decays";
              if (Decays.breaks - base[1] != 0)
                return "decays seen as breaks: " + (Decays.breaks - base[1]);
              // After the extra 30 ticks, no pop may still be running or waiting.
              if (Decays.active() != 0 || Decays.pending() != 0)
                return "pops left over: " + Decays.active() + " active, "
                    + Decays.pending() + " pending";
              return null;
            });
  }

  /**
   * Classification gate: 200 removed dying leaves must count as 200 decays, 200 broken leaves
   * must count as 200 breaks with not a single false decay, and removed attached leaves must
   * not count as decays.
   */
  private static void classify(Script s) {
    int[] base = new int[4];
    String dying = "minecraft:oak_leaves[persistent=false,distance=7]";
    s.server(srv -> {
          stage(srv, -9, 8, 24);
          // With fast decay off, the mod's own queue does not take these leaves. Each slab spans x
          // -5..4, y in five layers and z -1..2, so it holds 10 × 5 × 4 = 200 leaves.
          Config.server().enabled = false;
          // Two slabs of dying leaves, with fast decay off.
          cmd(srv, "fill -5 102 -1 4 106 2 " + dying + " replace minecraft:air");
          cmd(srv, "fill -5 108 -1 4 112 2 " + dying + " replace minecraft:air");
          // Two trunks holding a cloud of attached leaves.
          cmd(srv, "fill -3 115 0 -3 121 0 minecraft:oak_log");
          cmd(srv, "fill 1 115 0 1 121 0 minecraft:oak_log");
          // The two trunks run from y 115 to 121 and the cloud fills y 116..120 around them, so
          // these leaves are attached rather than dying.
          cmd(srv, "fill -5 116 -1 4 120 2 minecraft:oak_leaves[persistent=false,distance=1] replace minecraft:air");
        })
        .waitTicks(30)
        .run(mc -> { base[0] = Decays.started + Decays.overBudget; base[1] = Decays.breaks; });

    // Clear the first slab one column at a time, two ticks apart.
    for (int i = 0; i < 10; i++) {
      // x is a fresh local on each pass so that the lambda captures that column's value. Each
      // column holds 5 × 4 = 20 leaves, so the 10 columns give the 200 expected below.
      int x = -5 + i;
      s.server(srv -> cmd(srv,
              "fill " + x + " 102 -1 " + x + " 106 2 minecraft:air replace minecraft:oak_leaves"))
          .waitTicks(2);
    }
    s.waitTicks(20)
        .check(
            "classify_decay",
            mc -> {
              // A decay is counted as started plus over budget, taken as a change since the
              // snapshot before the clearing began.
              int seen = Decays.started + Decays.overBudget - base[0];
              int breaks = Decays.breaks - base[1];
              if (seen != 200) return "decays seen " + seen + " of 200";
              if (breaks != 0) return "decays seen as breaks: " + breaks;
              return null;
            })
        .run(mc -> { base[0] = Decays.started + Decays.overBudget; base[1] = Decays.breaks; });

    // Break the second slab block by block with destroy: every block is a real break.
    for (int i = 0; i < 10; i++) {
      // The destroy mode breaks each block like a player would. Ten columns of 5 × 4 setblock
      // commands give 200 breaks.
      int x = -5 + i;
      s.server(srv -> {
            for (int y = 108; y <= 112; y++)
              for (int z = -1; z <= 2; z++)
                cmd(srv, "setblock " + x + " " + y + " " + z + " minecraft:air destroy");
          })
          .waitTicks(2);
    }
    s.waitTicks(20)
        .check(
            "classify_break",
            mc -> {
              int seen = Decays.started + Decays.overBudget - base[0];
              int breaks = Decays.breaks - base[1];
              // The event, change, expiry, pending and other-loss counters are logged to explain a
              // misclassification when the check fails.
              SnappyLeafDecay.LOG.info(
                  "[selftest] classify break: {} breaks, {} seen as decay, events {},"
                      + " changes {}, expired events {}, pending {}, other leaf losses {} ({})",
                  breaks, seen, Decays.eventsSeen, Decays.changesSeen, Decays.expiredEvents,
                  Decays.pending(), Decays.otherLoss, Decays.otherState);
              if (seen != 0) return "breaks seen as decays: " + seen;
              if (breaks != 200) return "breaks seen " + breaks + " of 200";
              return null;
            })
        .run(mc -> { base[0] = Decays.started + Decays.overBudget; base[1] = Decays.breaks; });

    // Remove the attached leaves directly: they must not count as decays.
    s.server(srv -> cmd(srv,
            "fill -5 116 -1 4 120 2 minecraft:air replace minecraft:oak_leaves"));
    // The attached cloud was cleared just before this wait; 20 ticks give the client time to
    // classify the removals before the count is read.
    s.waitTicks(20)
        .check(
            "classify_attached",
            mc -> {
              int seen = Decays.started + Decays.overBudget - base[0];
              if (seen != 0) return "attached leaves seen as decays: " + seen;
              return null;
            });
  }

  /** A large grove decays within the server and client time budgets, and reports its cost. */
  private static void perf(Script s) {
    // Nine trunks in a 13 × 13 box of 12 layers give 13 × 13 × 12 = 2028 spots less 108 log
    // blocks, which is 1920 leaves; the check below asks for at least 1800.
    int[] cols = {-4, 0, 4};
    int[] n = {0};
    int[] base = new int[3];
    long[] cutAt = {0};
    long[] ns = {0};
    s.server(srv -> { stage(srv, -20, 10, 20); grove(srv, cols, 6, 1, 12); })
        .waitTicks(80)
        .run(mc -> n[0] = leaves(mc, 6, 1, 12))
        .check("perf_stands", mc -> n[0] < 1800 ? "only " + n[0] + " leaves" : null)
        .run(
            mc -> {
              // Client counters and spent nanoseconds are snapshotted so the cost measured covers
              // only this wave.
              base[0] = Decays.started;
              base[1] = Decays.overBudget;
              base[2] = Decays.framesActive;
              ns[0] = Decays.spentNanos;
              DecayQueue.resetStats();
              SelfTest.startCapture("perf", 240);
            })
        .server(srv -> { cutAt[0] = cutTick(srv); cut(srv, cols, 12); })
        .until("perf leaves gone", 600, mc -> leaves(mc, 6, 1, 12) == 0)
        .waitTicks(40)
        .check(
            "perf_cost",
            mc -> {
              SelfTest.stopCapture();
              long last = DecayQueue.lastRemovedTick - cutAt[0];
              int frames = Decays.framesActive - base[2];
              // This is the mean client time per frame in which decays were active; if there were
              // no such frames it is 0 rather than a division by zero.
              double clientMs = frames == 0 ? 0 : (Decays.spentNanos - ns[0]) / 1e6 / frames;
              double serverMax = DecayQueue.maxTickNanos / 1e6;
              // The server mean is taken over busy ticks only, so idle ticks do not lower it.
              double serverMean = DecayQueue.busyTicks == 0 ? 0
                  : DecayQueue.sumTickNanos / 1e6 / DecayQueue.busyTicks;
              SnappyLeafDecay.LOG.info(
                  "[selftest] perf: {} leaves, last removal {} ticks after the cut,"
                      + " server worst tick {} ms, mean {} ms over {} busy ticks (max {} per tick);"
                      + " client {} ms per frame over {} frames, {} pops, {} lite,"
                      + " {} over budget, {} chips made, peak chips alive n/a, {} chip ms total",
                  n[0], last, String.format("%.2f", serverMax), String.format("%.3f", serverMean),
                  DecayQueue.busyTicks, DecayQueue.maxRemovedInTick, String.format("%.3f", clientMs),
                  frames, Decays.started - base[0], Decays.lite, Decays.overBudget - base[1],
                  Decays.chipsMade, Decays.chipNanos / 1_000_000);
              if (DecayQueue.removedTotal != n[0])
                return "removed " + DecayQueue.removedTotal + " of " + n[0];
              // The 95th percentile of the recorded server tick times.
              LongArrayList sorted = new LongArrayList(DecayQueue.TICK_NANOS);
              sorted.sort(null);
              double p95 = sorted.isEmpty() ? 0
                  : sorted.getLong((int) Math.min(sorted.size() - 1, Math.floor(sorted.size() * 0.95))) / 1e6;
              SnappyLeafDecay.LOG.info("[selftest] perf server p95 {} ms, worst {} ms",
                  String.format("%.2f", p95), String.format("%.2f", serverMax));
              // The server limits apply in order: p95 at most 2 ms, worst tick at most 8 ms, mean
              // at most 1.5 ms; the client budget is then read from TestCompat.
              if (p95 > 2.0) return String.format("server p95 tick %.2f ms (> 2)", p95);
              if (serverMax > 8.0) return String.format("server worst tick %.2f ms (> 8)", serverMax);
              if (serverMean > 1.5) return String.format("server mean %.3f ms (> 1.5)", serverMean);
              double budget = TestCompat.clientMsBudget();
              if (clientMs > budget)
                return String.format("client %.3f ms per frame (> %.1f)", clientMs, budget);
              return null;
            });
  }

  /** Vanilla loot rate on the field: 5% of leaves drop a sapling. */
  private static void loot(Script s) {
    // Nine trunks in a 9 × 9 box of 12 layers give 972 spots less 108 log blocks, which is 864
    // leaves.
    int[] cols = {-3, 0, 3};
    int[] n = {0};
    int[] saplings = {0};
    s.server(srv -> { stage(srv, -20, 8, 20); grove(srv, cols, 4, 1, 12); })
        .waitTicks(80)
        .run(mc -> n[0] = leaves(mc, 4, 1, 12))
        .server(
            srv -> {
              // Items left from building are killed just before the cut, so only drops from this
              // wave are counted.
              cmd(srv, "kill @e[type=item]");
              cut(srv, cols, 12);
            })
        .until("loot leaves gone", 600, mc -> leaves(mc, 4, 1, 12) == 0)
        .waitTicks(40)
        .server(
            srv -> {
              int sum = 0;
              // Sapling stacks are summed by count over every item entity in a box around the
              // grove, read on the server.
              for (ItemEntity e : srv.overworld().getEntities(
                  EntityTypes.ITEM,
                  new AABB(-12, 98, -12, 12, 120, 12), x -> true))
                if (e.getItem().is(Items.OAK_SAPLING))
                  sum += e.getItem().getCount();
              saplings[0] = sum;
            })
        .check(
            "loot_vanilla_rate",
            mc -> {
              // Sapling drops are treated as binomial with p = 0.05. For 864 leaves the mean is
              // 43.2 and sd = √(864 × 0.05 × 0.95) ≈ 6.41, so the 4 sd band accepts about 17.6 to
              // 68.8 saplings.
              double mean = n[0] * 0.05, sd = Math.sqrt(n[0] * 0.05 * 0.95);
              SnappyLeafDecay.LOG.info(
                  "[selftest] loot: {} leaves, {} saplings (expected {} +- {})",
                  n[0], saplings[0], String.format("%.1f", mean), String.format("%.1f", sd));
              if (saplings[0] < mean - 4 * sd || saplings[0] > mean + 4 * sd)
                return saplings[0] + " saplings from " + n[0] + " leaves";
              return null;
            });
  }

  /**
   * Each name becomes the block id "minecraft:<name>_leaves"; the types check requires 20 removals
   * per entry.
   */
  private static final String[] TYPES = {
    "oak", "spruce", "birch", "jungle", "acacia",
    "dark_oak", "mangrove", "cherry", "pale_oak", "azalea"
  };

  /** Every leaf type, hung on an oak log, decays, pops and drops chips. */
  private static void types(Script s) {
    int[] base = new int[3];
    s.server(
            srv -> {
              stage(srv, -9, 14, 14);
              for (int i = 0; i < TYPES.length; i++) {
                // i % 5 places the trees at x -8, -4, 0, 4 and 8, and i / 5 puts them in two rows
                // at z 0 and 4. Each 3 × 3 × 3 crown at y 102..104 holds 27 spots less 3 log
                // blocks, which is 24 leaves.
                int x = (i % 5) * 4 - 8;
                int z = (i / 5) * 4;
                cmd(srv, "fill " + x + " 100 " + z + " " + x + " 104 " + z + " minecraft:oak_log");
                cmd(srv, "fill " + (x - 1) + " 102 " + (z - 1) + " " + (x + 1)
                    + " 104 " + (z + 1) + " minecraft:" + TYPES[i] + "_leaves[persistent=false,distance=1] replace minecraft:air");
              }
              cmd(srv, "tp @p 0.5 101 -17 0 -4");
            })
        .waitTicks(60)
        .run(
            mc -> {
              base[0] = Decays.started;
              base[1] = Decays.chipsMade;
              base[2] = Decays.overBudget;
              DecayQueue.resetStats();
              if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
              SelfTest.startCapture("types", 170);
            })
        .server(
            srv -> {
              // The same positions are recomputed so that only the logs are removed, all in one
              // server step.
              for (int i = 0; i < TYPES.length; i++) {
                int x = (i % 5) * 4 - 8;
                int z = (i / 5) * 4;
                cmd(srv, "fill " + x + " 100 " + z + " " + x + " 104 " + z + " minecraft:air");
              }
            })
        .waitTicks(100)
        .check(
            "types_all_pop",
            mc -> {
              SelfTest.stopCapture();
              if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
              int pops = Decays.started - base[0], chips = Decays.chipsMade - base[1];
              SnappyLeafDecay.LOG.info(
                  "[selftest] types: {} pops, {} chips, {} leaves removed",
                  pops, chips, DecayQueue.removedTotal);
              if (DecayQueue.removedTotal < TYPES.length * 20)
                return "only " + DecayQueue.removedTotal + " leaves removed";
              // A decay skipped for being over budget still counts as seen, as in the oak scene.
              if (pops + Decays.overBudget - base[2] != DecayQueue.removedTotal)
                return "pops " + pops + " of " + DecayQueue.removedTotal + " decays";
              // Each pop must make at least two chips on average.
              if (chips < pops * 2) return "only " + chips + " chips for " + pops + " pops";
              return null;
            });
  }

  /** A close-up capture of one small grove decaying. */
  private static void close(Script s) {
    // This scene only records frames for viewing and checks nothing.
    int[] cols = {0};
    s.server(
            srv -> {
              stage(srv, -9, 8, 14);
              grove(srv, cols, 2, 3, 6);
              cmd(srv, "tp @p 0.5 102 -7 0 -14");
            })
        .waitTicks(60)
        .run(
            mc -> {
              if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
              SelfTest.startCapture("close", 150);
            })
        .server(srv -> cut(srv, cols, 6))
        .waitTicks(120)
        .run(
            mc -> {
              SelfTest.stopCapture();
              if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
            });
  }

  /** A single leaf pops once, and its copy is drawn without a blink at the hand-off. */
  private static void solo(Script s) {
    // n[0] holds the pop count and n[1] the mesh-wait count before the cut. maxGapFrames is
    // cleared so that it measures only this leaf.
    int[] n = {0, 0};
    s.server(
            srv -> {
              stage(srv, -9, 8, 14);
              // A two-block log carries a single leaf at y 102; clearing the log leaves the leaf
              // without support.
              cmd(srv, "fill 0 100 0 0 101 0 minecraft:oak_log");
              cmd(srv, "setblock 0 102 0 " + LEAF);
              cmd(srv, "tp @p 0.5 101 -3 0 0");
            })
        .waitTicks(40)
        .run(
            mc -> {
              n[0] = Decays.started;
              n[1] = Decays.meshWaits;
              Decays.maxGapFrames = 0;
              if (!TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
              SelfTest.startCapture("solo", 110);
            })
        .server(srv -> cmd(srv, "fill 0 100 0 0 101 0 minecraft:air"))
        .waitTicks(90)
        .check(
            "solo_one_pop",
            mc -> {
              SelfTest.stopCapture();
              if (TestCompat.hudHidden(mc)) TestCompat.toggleHud(mc);
              SnappyLeafDecay.LOG.info(
                  "[selftest] solo: {} pops, {} mesh waits (watchdog),"
                      + " copy drawn at most {} frames after the removal",
                  Decays.started - n[0], Decays.meshWaits - n[1], Decays.maxGapFrames);
              // The copy must be drawn at most one frame after the leaf leaves the level.
              if (Decays.maxGapFrames > 1)
                return "the copy came " + Decays.maxGapFrames
                    + " frames after the leaf left the level (a blink)";
              if (Decays.meshWaits - n[1] > 0)
                return "mesh hand-off signal never came (" + (Decays.meshWaits - n[1]) + " watchdog starts)";
              // Exactly one pop must come from the single leaf.
              return Decays.started - n[0] == 1 ? null : "pops " + (Decays.started - n[0]) + " of 1";
            });
  }

  /** Alongside another fast-decay mod the popping steps aside: nothing is queued and no leaf goes. */
  private static void other(Script s) {
    int[] cols = {0};
    int[] n = {0};
    // This scene fails at once unless the leavesbegone mod is loaded.
    s.check("other_mod_loaded", mc -> Platform.get().isModLoaded("leavesbegone")
            ? null : "run with --addon aside")
        .server(
            srv -> {
              stage(srv, -9, 8, 14);
              Config.server().respectRandomTickSpeed = false;
              grove(srv, cols, 2, 3, 6);
            })
        .waitTicks(40)
        .run(
            mc -> {
              n[0] = leaves(mc, 2, 3, 6);
              DecayQueue.resetStats();
            })
        .server(srv -> cut(srv, cols, 6))
        .waitTicks(100)
        .check(
            "other_server_half_off",
            mc -> {
              // After 100 ticks the queue must have taken nothing, and every leaf counted before
              // the cut must still stand.
              int left = leaves(mc, 2, 3, 6);
              if (DecayQueue.queuedTotal != 0)
                return "queued " + DecayQueue.queuedTotal + " next to another fast-decay mod";
              if (left != n[0]) return "leaves left " + left + " of " + n[0];
              return null;
            });
  }

  /** The settings screen opens, shows the options, and writes their values to the config. */
  @SuppressWarnings("unchecked")
  private static void settings(Script s) {
    // The original client and server enabled values are kept so that they can be restored after
    // the options are flipped.
    boolean[] keep = new boolean[2];
    s.run(
            mc -> {
              keep[0] = Config.client().enabled;
              keep[1] = Config.server().enabled;
              mc.gui.setScreen(new SettingsScreen(null));
            })
        .waitTicks(10)
        .capture("settings", 1)
        .until("settings frame written", 200, mc -> !SelfTest.capturing())
        .check(
            "settings_open",
            mc -> {
              if (!(mc.gui.screen() instanceof SettingsScreen))
                return "screen is " + mc.gui.screen();
              // Six options are expected. opts[0] must drive client enabled and opts[5] server
              // enabled, as the two checks after the flip test.
              OptionInstance<?>[] opts = SettingsScreen.options();
              if (opts.length != 6) return "options " + opts.length;
              // Flip two values and make sure they land in the actual config.
              ((OptionInstance<Boolean>) opts[0]).set(!keep[0]);
              ((OptionInstance<Boolean>) opts[5]).set(!keep[1]);
              if (Config.client().enabled == keep[0]) return "Leaf pop option did not change the config";
              if (Config.server().enabled == keep[1]) return "Fast decay option did not change the config";
              return null;
            })
        .run(mc -> mc.gui.setScreen(null))
        .waitTicks(5)
        .check(
            "settings_saved",
            mc -> {
              // The kept values are restored and saved, so the flips made by this check do not
              // remain in the config.
              Config.client().enabled = keep[0];
              Config.server().enabled = keep[1];
              Config.save();
              return mc.gui.screen() == null ? null : "screen still open";
            });
  }

  /** Calm mode pops the same leaves, but with at most one chip per pop and few sounds per tick. */
  private static void calm(Script s) {
    int[] cols = {0};
    int[] base = new int[3];
    // Calm mode is set on the client before the grove is built, so every pop in the wave runs
    // under it.
    s.run(mc -> Config.client().calm = true)
        .server(
            srv -> {
              stage(srv, -9, 8, 14);
              grove(srv, cols, 2, 3, 6);
            })
        .waitTicks(60)
        .run(
            mc -> {
              base[0] = Decays.started;
              base[1] = Decays.chipsMade;
            })
        .server(srv -> cut(srv, cols, 6))
        .until("calm leaves gone", 400, mc -> leaves(mc, 2, 3, 6) == 0)
        .waitTicks(30)
        .check(
            "calm_one_chip",
            mc -> {
              Config.client().calm = false;
              int pops = Decays.started - base[0], chips = Decays.chipsMade - base[1];
              // At least 80 of the 96 leaves must pop. Then there may be no more chips than pops,
              // and no tick may play more sounds than SOUNDS_PER_TICK.
              if (pops < 80) return "only " + pops + " pops";
              if (chips > pops) return chips + " chips for " + pops + " pops in calm mode";
              if (Decays.maxSoundsInTick > Decays.SOUNDS_PER_TICK)
                return "sounds in one tick " + Decays.maxSoundsInTick;
              return null;
            });
  }

  /** With the random tick rule respected and random_tick_speed 0, nothing is queued and no leaf goes. */
  private static void aside(Script s) {
    int[] cols = {0};
    int[] n = {0};
    s.server(
            srv -> {
              stage(srv, -9, 8, 14);
              // stage has just set random_tick_speed to 0, so respecting that rule should stop the
              // mod from queuing anything.
              Config.server().respectRandomTickSpeed = true;
              grove(srv, cols, 2, 3, 6);
            })
        .waitTicks(40)
        .run(
            mc -> {
              n[0] = leaves(mc, 2, 3, 6);
              DecayQueue.resetStats();
            })
        .server(srv -> cut(srv, cols, 6))
        .waitTicks(100)
        .check(
            "aside_rule",
            mc -> {
              // The flag is reset first, so it is back to false whatever the check returns.
              Config.server().respectRandomTickSpeed = false;
              int left = leaves(mc, 2, 3, 6);
              if (DecayQueue.queuedTotal != 0)
                return "queued " + DecayQueue.queuedTotal + " with random_tick_speed 0";
              if (left != n[0]) return "leaves left " + left + " of " + n[0];
              return null;
            });
  }

  /** The log comes back two ticks after the cut: queued leaves turn stale and stay, the persistent leaf too. */
  private static void stale(Script s) {
    int[] cols = {0};
    int[] n = {0};
    s.server(
            srv -> {
              stage(srv, -9, 8, 14);
              grove(srv, cols, 2, 3, 6);
              // A persistent leaf that must never decay.
              cmd(srv, "setblock 2 106 2 " + LEAF.replace("persistent=false", "persistent=true"));
            })
        .waitTicks(60)
        .run(
            mc -> {
              n[0] = leaves(mc, 2, 3, 6);
              DecayQueue.resetStats();
            })
        .server(srv -> cut(srv, cols, 6))
        // Put the log back before the queued removals are due.
        .waitTicks(2)
        .server(srv -> cmd(srv, "fill 0 100 0 0 106 0 minecraft:oak_log"))
        .waitTicks(80)
        .check(
            "stale_recovers",
            mc -> {
              int left = leaves(mc, 2, 3, 6);
              SnappyLeafDecay.LOG.info(
                  "[selftest] stale: {} of {} leaves left, {} removed, {} stale at the due tick",
                  left, n[0], DecayQueue.removedTotal, DecayQueue.staleTotal);
              // The persistent leaf must survive the cut.
              if (!(mc.level.getBlockState(new BlockPos(2, 106, 2)).getBlock()
                  instanceof LeavesBlock))
                return "the persistent leaf is gone";
              // At least 80% of the leaves must stand after the log returns; for 96 leaves that
              // means at least 76.8, so 77.
              if (left < n[0] * 0.8) return "only " + left + " of " + n[0] + " leaves left after the log came back";
              return null;
            });
  }
}
