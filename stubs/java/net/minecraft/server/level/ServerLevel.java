package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;

/** Stand-in for Minecraft's ServerLevel: a level with game rules that keeps what was dropped. */
public class ServerLevel extends Level implements ScheduledTickAccess {

    private final GameRules gameRules = new GameRules();
    /** The states whose loot was dropped, in order. */
    public final List<BlockState> drops = new ArrayList<>();

    public GameRules getGameRules() {
        return gameRules;
    }
}
