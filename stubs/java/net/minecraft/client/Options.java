/*
 * Holds only the particles setting, set to ALL, with no options file read behind it.
 */
package net.minecraft.client;

import net.minecraft.server.level.ParticleStatus;

/** Stand-in for Minecraft's Options: the particles setting. */
public final class Options {

    private final OptionInstance<ParticleStatus> particles =
        new OptionInstance<>("Particles", null, null, null, ParticleStatus.ALL, v -> {});

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }
}
