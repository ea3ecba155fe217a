package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Stand-in for Minecraft's GameRenderer: its camera. */
public final class GameRenderer {

    private final Camera camera = new Camera();

    public Camera mainCamera() {
        return camera;
    }
}
