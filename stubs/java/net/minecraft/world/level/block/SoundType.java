package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;

/** Stand-in for Minecraft's SoundType: a block's sounds with their volume and pitch. */
public record SoundType(float getVolume, float getPitch, SoundEvent getBreakSound) {

    public static final SoundType GRASS = new SoundType(1f, 1f, new SoundEvent("block.grass.break"));
    public static final SoundType WOOD = new SoundType(1f, 1f, new SoundEvent("block.wood.break"));
}
