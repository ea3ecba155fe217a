package net.fabricmc.loader.api.metadata;

/** Stand-in for Fabric Loader's ModMetadata. */
public record ModMetadata(String getId, String getName) {}
