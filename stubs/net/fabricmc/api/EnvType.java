package net.fabricmc.api;

/** Stand-in for Fabric Loader's side names; the launcher always runs the client. */
public enum EnvType {
    CLIENT,
    SERVER
}
