package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's SpriteContents: a texture's size; every texel of the stand-in is opaque. */
public record SpriteContents(int width, int height) {

    public boolean isTransparent(int frame, int x, int y) {
        return false;
    }
}
