package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's TextureAtlasSprite: a sprite that fills its whole atlas. */
public record TextureAtlasSprite(SpriteContents contents) {

    public float getU(float f) {
        return f;
    }

    public float getV(float f) {
        return f;
    }
}
