/*
 * Entry point: a child JVM connects back to its parent, and any other JVM starts the parent side.
 */
package MINON.INC.minonwere;

import net.fabricmc.api.ModInitializer;

public class Minonwere implements ModInitializer {
	@Override
	public void onInitialize() {
		if (Boolean.getBoolean("minonwere.child")) {
			ChildManager.connectToParent();
		} else {
			ChildManager.init();
			ChildManager.startServer();
		}
	}
}
