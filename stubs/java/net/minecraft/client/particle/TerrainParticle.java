package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's TerrainParticle: a bit of a block, with its sprite and tint. */
public class TerrainParticle extends Particle {

    protected final TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(16, 16));
    protected float rCol = 0.6f, gCol = 0.6f, bCol = 0.6f;

    /**
     * The state and pos are ignored here; Minecraft's TerrainParticle takes its sprite and tint
     * from them.
     */
    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                           BlockState state, BlockPos pos) {
        super(level, x, y, z);
        setParticleSpeed(xd, yd, zd);
    }
}
