package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's CameraRenderState: the camera's position for this frame. */
public final class CameraRenderState {

    public Vec3 pos = new Vec3(0, 0, 0);
}
