package io.github.evmefen.snappyleafdecay.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

/** Empty: this mixin applies nothing. */
@Mixin(Minecraft.class)
public abstract class RenderRegionCacheMixin {}
