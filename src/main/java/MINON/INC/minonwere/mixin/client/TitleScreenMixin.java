package MINON.INC.minonwere.mixin.client;

import MINON.INC.minonwere.client.ChildManagerScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin extends Screen {

    protected TitleScreenMixin(Component title) {
        super(title);
    }

    /**
     * Only the parent manages children: a child starts no manager, so it gets no button. The top
     * left corner is free on the title screen.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void minonwere$addManagerButton(CallbackInfo ci) {
        if (!Boolean.getBoolean("minonwere.child")) {
            this.addRenderableWidget(Button.builder(Component.literal("Minonwere"), button -> {
                this.minecraft.setScreen(new ChildManagerScreen());
            }).bounds(5, 5, 80, 20).build());
        }
    }
}
