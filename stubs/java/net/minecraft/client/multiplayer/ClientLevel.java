package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for Minecraft's ClientLevel: the client's copy of the blocks, its two write paths and level
 * events as targets for mixins, and the sounds it played.
 */
public class ClientLevel extends Level {

    public final List<SoundEvent> sounds = new ArrayList<>();

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int limit) {
        return super.setBlock(pos, state, flags, limit);
    }

    /** A block change that came from the server. */
    public void setServerVerifiedBlockState(BlockPos pos, BlockState state, int flags) {
        super.setBlock(pos, state, flags, 512);
    }

    public void levelEvent(Entity source, int type, BlockPos pos, int data) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        sounds.add(sound);
    }
}
