package net.minecraft.server.level;

/** Stand-in for Minecraft's ParticleStatus option values. */
public enum ParticleStatus { ALL, DECREASED, MINIMAL }
