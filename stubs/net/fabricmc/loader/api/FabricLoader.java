package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader's API: only the config folder and launch arguments that the mod asks for. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() { return INSTANCE; }

    /** The game directory is the working directory the client was started in. */
    public Path getConfigDir() { return Path.of("config").toAbsolutePath(); }

    /** Set by the stand-in launcher to the game arguments it was started with. */
    public static String[] launchArguments = new String[0];

    /** The game arguments, each one whole. The stand-in hides none, so sanitize changes nothing. */
    public String[] getLaunchArguments(boolean sanitize) { return launchArguments.clone(); }
}
