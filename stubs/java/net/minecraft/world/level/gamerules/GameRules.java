package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's GameRules: the values set, else the defaults. */
public final class GameRules {

    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("random_tick_speed", 3);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        return (T) values.getOrDefault(rule, rule.defaultValue());
    }

    public <T> void set(GameRule<T> rule, T value) {
        values.put(rule, value);
    }
}
