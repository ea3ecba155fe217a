/*
 * Poses are plain offset and scale records, copied on push, rather than the matrices Minecraft's
 * PoseStack keeps.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;

/** Stand-in for Minecraft's PoseStack: a stack of translations and scales, without rotation. */
public final class PoseStack {

    public static final class Pose {
        public double x, y, z;
        public float scaleX = 1, scaleY = 1, scaleZ = 1;
    }

    private final ArrayDeque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose());
    }

    public Pose last() {
        return stack.peek();
    }

    public void pushPose() {
        Pose p = last(), copy = new Pose();
        copy.x = p.x;
        copy.y = p.y;
        copy.z = p.z;
        copy.scaleX = p.scaleX;
        copy.scaleY = p.scaleY;
        copy.scaleZ = p.scaleZ;
        stack.push(copy);
    }

    public void popPose() {
        stack.pop();
    }

    public void translate(double x, double y, double z) {
        Pose p = last();
        p.x += x * p.scaleX;
        p.y += y * p.scaleY;
        p.z += z * p.scaleZ;
    }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.scaleX *= x;
        p.scaleY *= y;
        p.scaleZ *= z;
    }
}
