package net.minecraft.tags;

/** Stand-in for Minecraft's TagKey: a tag's name; blocks list the tags they are in. */
public record TagKey<T>(String name) {}
