package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader's API: only the config folder that the mod asks for. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /** The game directory is the working directory the client was started in. */
    public Path getConfigDir() { return Path.of("config").toAbsolutePath(); }
}
