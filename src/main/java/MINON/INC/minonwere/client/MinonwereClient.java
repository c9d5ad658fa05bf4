/*
 * Declares the mod's client entry point, whose initializer does nothing.
 */
package MINON.INC.minonwere.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MinonwereClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
    }
}
