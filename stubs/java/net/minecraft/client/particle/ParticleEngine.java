package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's ParticleEngine: ages its particles and drops the removed ones. */
public final class ParticleEngine {

    public final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }

    public void tick() {
        particles.forEach(Particle::tick);
        particles.removeIf(p -> !p.isAlive());
    }
}
