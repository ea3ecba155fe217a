package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.state.CameraRenderState;

/** Stand-in for Minecraft's LevelRenderState: this frame's camera. */
public final class LevelRenderState {

    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
