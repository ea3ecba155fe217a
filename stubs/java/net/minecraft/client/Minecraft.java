package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

/**
 * Stand-in for Minecraft's client: the last one made is the instance. It holds the level, the player,
 * the screen and the particles; the client tick and the change of level are plain targets for mixins.
 */
public class Minecraft {

    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public boolean paused;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final DeltaTracker deltaTracker = new DeltaTracker();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isPaused() {
        return paused;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public void tick() {
        if (!paused) particleEngine.tick();
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    /** Closes the current screen, then opens the new one. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this);
    }
}
