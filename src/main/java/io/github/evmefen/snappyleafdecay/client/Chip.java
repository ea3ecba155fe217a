package io.github.evmefen.snappyleafdecay.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class Chip extends TerrainParticle {

    private static final float FADE_TICKS = 3f;

    /** Counted in {@link Decays#liveChips} from construction until the first
     *  remove(); later calls must not decrement again. */
    private boolean counted = true;

    // A random opaque texel of the sprite, as a fraction of its size.
    private final float tu;
    private final float tv;

    public Chip(ClientLevel level, double x, double y, double z, BlockState state, BlockPos pos) {
        super(level, x, y, z, 0, 0, 0, state, pos);
        // Counted from construction. remove() undoes it exactly once.
        Decays.liveChips++;
        // Brightens the tint.
        rCol = Math.min(1f, rCol / 0.6f);
        gCol = Math.min(1f, gCol / 0.6f);
        bCol = Math.min(1f, bCol / 0.6f);
        // At least 1 so the texel fractions below never divide by zero.
        int w = Math.max(1, sprite.contents().width());
        int h = Math.max(1, sprite.contents().height());
        int tx = w / 2;
        int ty = h / 2;
        // Up to 16 random tries. If every one lands on a transparent texel, the centre texel is
        // kept.
        for (int i = 0; i < 16; i++) {
            int x0 = random.nextInt(w);
            int y0 = random.nextInt(h);
            if (!sprite.contents().isTransparent(0, x0, y0)) {
                tx = x0;
                ty = y0;
                break;
            }
        }
        this.tu = tx / (float) w;
        this.tv = ty / (float) h;
        // A life of 10 to 16 ticks.
        this.lifetime = 10 + random.nextInt(7);
    }

    // The chip shows that one texel, inset slightly on each side.
    private float u(float f) { return sprite.getU(f); }
    private float v(float f) { return sprite.getV(f); }

    protected float getU0() { return u(tu + 1f / Math.max(1, sprite.contents().width()) * 0.98f); }
    protected float getU1() { return u(tu + 0.02f / Math.max(1, sprite.contents().width())); }
    protected float getV0() { return v(tv + 0.02f / Math.max(1, sprite.contents().height())); }
    protected float getV1() { return v(tv + 1f / Math.max(1, sprite.contents().height()) * 0.98f); }

    /** Shrinks away over the last {@link #FADE_TICKS} ticks of its life. */
    @Override
    public float getQuadSize(float a) {
        // Worked example: with lifetime 12, age 10 and a = 0, left is 2, so the size is 2/3 of
        // normal.
        float left = lifetime - age - a;
        return super.getQuadSize(a) * Math.clamp(left / FADE_TICKS, 0f, 1f);
    }

    /**
     * Sets its speed and turns on physics, so it falls and lands.
     */
    public Chip fly(double xd, double yd, double zd) {
        this.setParticleSpeed(xd, yd, zd);
        // Full gravity with friction 0.92, so chips arc, settle and land.
        this.gravity = 1f;
        this.friction = 0.92f;
        return this;
    }

    @Override
    public void remove() {
        // remove() can be called more than once; only the first call decrements.
        if (counted) {
            counted = false;
            Decays.liveChips--;
        }
        super.remove();
    }
}
