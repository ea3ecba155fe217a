package net.minecraft.world.level;

/** Stand-in for Minecraft's ScheduledTickAccess: nothing is scheduled in the stand-in. */
public interface ScheduledTickAccess {}
