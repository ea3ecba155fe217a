package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;

/** Stand-in for Minecraft's Particle: where it is, its speed, size and age; it is removed at the end of its life. */
public abstract class Particle {

    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double x, y, z, xd, yd, zd;
    protected int age, lifetime = 20;
    protected float gravity, friction = 0.98f, quadSize = 0.1f;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * This only ages the particle, while Minecraft's tick also applies gravity, moves the particle
     * by its speed and slows it by friction.
     */
    public void tick() {
        if (age++ >= lifetime) remove();
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public Particle scale(float scale) {
        quadSize *= scale;
        return this;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    public void remove() {
        removed = true;
    }

    public boolean isAlive() {
        return !removed;
    }
}
