package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's block state Property: a name the state's values are kept under. */
public record Property<T extends Comparable<T>>(String name) {}
