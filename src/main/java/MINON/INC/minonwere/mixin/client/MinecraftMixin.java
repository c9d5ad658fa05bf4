/*
 * Mixin into the Minecraft client that, only when the system property minonwere.child is true,
 * adds a child marker and the player name to the window title and applies frame-rate and chunk
 * settings. Startup values come from system properties and are applied once. Runtime values come
 * from static fields on ChildManager, which each tick applies and then resets to -1.
 */
package MINON.INC.minonwere.mixin.client;

import MINON.INC.minonwere.ChildManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(Minecraft.class)
public class MinecraftMixin {
    
    /**
     * Per-instance flag that limits the startup property values to a single application instead of
     * reapplying them on every tick.
     */
    private boolean minonwere$optimizedOnce = false;

    @Inject(method = "createTitle", at = @At("RETURN"), cancellable = true)
    private void onCreateTitle(CallbackInfoReturnable<String> cir) {
        if (Boolean.getBoolean("minonwere.child")) {
            String original = cir.getReturnValue();
            Minecraft client = (Minecraft) (Object) this;
            String username = client.getUser().getName();
            // For example, a title "X" with user "Steve" becomes "X - Child (Steve)".
            cir.setReturnValue(original + " - Child (" + username + ")");
        }
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void onTick(CallbackInfo ci) {
        if (Boolean.getBoolean("minonwere.child")) {
            Minecraft client = (Minecraft) (Object) this;
            // On ticks where options is still null, nothing runs and the flag stays unset, so the
            // startup settings are applied on a later tick.
            if (client.options != null) {
                if (!minonwere$optimizedOnce) {
                    // The default of -1 means that a missing or non-positive property leaves the
                    // settings untouched.
                    int targetFps = Integer.getInteger("minonwere.opt.fps", -1);
                    if (targetFps > 0) {
                        client.options.framerateLimit().set(targetFps);
                        client.options.enableVsync().set(false);
                    }

                    int targetChunks = Integer.getInteger("minonwere.opt.chunks", -1);
                    if (targetChunks > 0) {
                        client.options.renderDistance().set(targetChunks);
                        // Simulation distance is kept at 5 or more, so a chunks value of 3 gives
                        // render distance 3 and simulation distance 5.
                        client.options.simulationDistance().set(Math.max(5, targetChunks));
                    }

                    minonwere$optimizedOnce = true;
                }
                
                // Runtime updates requested through ChildManager
                if (ChildManager.runtimeTargetFps > 0) {
                    client.options.framerateLimit().set(ChildManager.runtimeTargetFps);
                    client.options.enableVsync().set(false);
                    ChildManager.runtimeTargetFps = -1; // reset after applying once
                }
                
                if (ChildManager.runtimeTargetChunks > 0) {
                    client.options.renderDistance().set(ChildManager.runtimeTargetChunks);
                    client.options.simulationDistance().set(Math.max(5, ChildManager.runtimeTargetChunks));
                    ChildManager.runtimeTargetChunks = -1; // reset
                }
            }
        }
    }
}
