/*
 * Reads a single fabric.mod.json, the first the class path yields, and calls its main and client
 * entrypoints before invoking the game's main method; Fabric Loader instead discovers every mod
 * present and runs those entrypoints from a hook inside the game's own startup.
 */
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader's start: reads fabric.mod.json, loads the mod and the game through
 * one class loader that applies the mod's mixins, calls the entrypoints and starts the game.
 */
public class Launcher {
    static final ClassLoader LOADER = new MixinClassLoader(Launcher.class.getClassLoader());

    public static void main(String[] args) throws Exception {
        FabricLoader.launchArguments = args;
        MixinBootstrap.init();
        JsonObject mod;
        try (InputStream in = LOADER.getResourceAsStream("fabric.mod.json")) {
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        MixinHost.startDefaultPhase();
        ((MixinClassLoader) LOADER).transformer = ((MixinHost) MixinService.getService()).createTransformer();

        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(entry)).onInitialize();
        }
        for (JsonElement entry : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(entry)).onInitializeClient();
        }
        LOADER.loadClass("net.minecraft.client.Minecraft").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static Object create(JsonElement entry) throws ReflectiveOperationException {
        return LOADER.loadClass(entry.getAsString()).getDeclaredConstructor().newInstance();
    }

    /** Defines the mod's and the game's classes itself, passing their bytes through Mixin. */
    static class MixinClassLoader extends ClassLoader {
        private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
                "org.spongepowered.", "org.objectweb.asm.", "com.google.", "net.fabricmc.");

        static {
            registerAsParallelCapable();
        }

        IMixinTransformer transformer;

        MixinClassLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (PARENT_FIRST.stream().anyMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] bytes;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) {
                            throw new ClassNotFoundException(name);
                        }
                        bytes = transformer.transformClassBytes(name, name, in.readAllBytes());
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }
    }
}
