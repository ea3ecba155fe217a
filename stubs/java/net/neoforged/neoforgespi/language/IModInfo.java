package net.neoforged.neoforgespi.language;

/** Stand-in for NeoForge's IModInfo. */
public record IModInfo(String getModId, String getDisplayName) {}
