/*
 * Shows a settings screen for one profile, opened from the manager screen. init reads the instance
 * status once and uses it to enable the freeze/unfreeze, hide/show and RAM buttons. Those handlers
 * rebuild the screen with clearWidgets and init, so the captured status is refreshed. Two
 * IntSliders edit the target FPS and render distance; on every change they write the profile, save
 * the config and send the option to the child. Back and onClose both return to the parent screen.
 */
package MINON.INC.minonwere.client;

import MINON.INC.minonwere.ChildManager;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public class ChildSettingsScreen extends Screen {
    private final Screen parent;
    private final ChildManager.ChildProfile profile;

    public ChildSettingsScreen(Screen parent, ChildManager.ChildProfile profile) {
        super(Component.literal("Settings - " + profile.getUsername()));
        this.parent = parent;
        this.profile = profile;
    }

    @Override
    protected void init() {
        super.init();
        int panelWidth = 260;
        int panelHeight = 220;
        // Centres a 260 by 220 panel; for example, height 300 gives startY 40, so the first button
        // row sits at y 75.
        int startX = (this.width - panelWidth) / 2;
        int startY = (this.height - panelHeight) / 2;

        int rowY = startY + 35;

        ChildManager.ChildInstance inst = ChildManager.getOrCreateInstance(profile);
        ChildManager.ChildStatus status = inst.getStatus();
        boolean isRunningOrFrozen = status == ChildManager.ChildStatus.RUNNING || status == ChildManager.ChildStatus.FROZEN;
        // Freeze is allowed only while RUNNING and unfreeze only while FROZEN; in LAUNCHING or
        // STOPPED the button is disabled.
        boolean canFreeze = status == ChildManager.ChildStatus.RUNNING;
        boolean canUnfreeze = status == ChildManager.ChildStatus.FROZEN;

        // 1. Freeze / Unfreeze Button
        Component freezeBtnText = canUnfreeze ? Component.literal("Unfreeze Process") : Component.literal("Freeze Process");
        Button freezeBtn = Button.builder(freezeBtnText, button -> {
            if (canFreeze) {
                ChildManager.freezeChild(profile.getId());
            } else if (canUnfreeze) {
                ChildManager.unfreezeChild(profile.getId());
            }
            this.clearWidgets();
            this.init();
        }).bounds(startX + 10, rowY, 115, 20).build();
        freezeBtn.active = canFreeze || canUnfreeze;
        this.addRenderableWidget(freezeBtn);

        // 2. Hide / Show Window Button
        boolean isHidden = inst.isWindowHidden();
        Component hideBtnText = isHidden ? Component.literal("Show Window") : Component.literal("Hide Window (3D)");
        Button hideBtn = Button.builder(hideBtnText, button -> {
            // Requests the opposite of the hidden state captured at build time; the rebuild then
            // flips the label.
            ChildManager.toggleWindowVisibility(profile.getId(), !isHidden);
            this.clearWidgets();
            this.init();
        }).bounds(startX + 135, rowY, 115, 20).build();
        hideBtn.active = isRunningOrFrozen;
        this.addRenderableWidget(hideBtn);

        rowY += 28;

        // 3. Empty Working Set / Optimize RAM Button
        Button ramBtn = Button.builder(Component.literal("Optimize RAM Usage (Empty Working Set)"), button -> {
            ChildManager.optimizeRam(profile.getId());
        }).bounds(startX + 10, rowY, 240, 20).build();
        ramBtn.active = isRunningOrFrozen;
        this.addRenderableWidget(ramBtn);

        rowY += 45;

        // 4. Max FPS Limit Slider
        this.addRenderableWidget(new IntSlider(startX + 10, rowY, 240, 20, "Max FPS", 5, 260, profile.getTargetFps(), val -> {
            profile.setTargetFps(val);
            ChildManager.saveConfig();
            ChildManager.sendRealtimeOption(profile.getId(), "OPT_FPS", val);
        }));

        rowY += 28;

        // 5. Render Distance Slider
        this.addRenderableWidget(new IntSlider(startX + 10, rowY, 240, 20, "Render Distance", 2, 32, profile.getTargetChunks(), val -> {
            profile.setTargetChunks(val);
            ChildManager.saveConfig();
            ChildManager.sendRealtimeOption(profile.getId(), "OPT_CHUNKS", val);
        }));

        rowY += 40;

        // 6. Back Button
        this.addRenderableWidget(Button.builder(Component.literal("Back"), button -> {
            this.minecraft.setScreen(parent);
        }).bounds(startX + 80, rowY, 100, 20).build());
    }

    @Override
    public void onClose() {
        // Closing, for example with Escape, goes back to the parent instead of leaving the screen
        // stack.
        this.minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        super.extractRenderState(extractor, mouseX, mouseY, delta);
        int panelHeight = 220;
        int startY = (this.height - panelHeight) / 2;
        extractor.centeredText(this.font, Component.literal("Settings - " + profile.getUsername()), this.width / 2, startY + 10, 0xFFFFFFFF);
        // Placed at startY + 100, just above the FPS slider, which init puts at startY + 108 (35 +
        // 28 + 45).
        extractor.centeredText(this.font, Component.literal("Auto-Launch Optimizations:"), this.width / 2, startY + 100, 0xFFAAAAAA);
    }

    @Environment(EnvType.CLIENT)
    class IntSlider extends AbstractSliderButton {
        private final Consumer<Integer> onValueChanged;
        private final int min;
        private final int max;
        private int currentValue;
        private final String prefix;

        public IntSlider(int x, int y, int width, int height, String prefix, int min, int max, int initialValue, Consumer<Integer> onValueChanged) {
            super(x, y, width, height, Component.empty(), 0.0);
            this.min = min;
            this.max = max;
            this.prefix = prefix;
            this.currentValue = initialValue;
            // Normalises the starting value to a fraction; for example, 60 FPS in 5 to 260 gives
            // 55 / 255, about 0.216.
            this.value = (double) (initialValue - min) / (max - min);
            this.onValueChanged = onValueChanged;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(prefix + ": " + currentValue));
        }

        @Override
        protected void applyValue() {
            // The cast truncates, so a fraction of 0.216 gives 5 + 55.08, which becomes 60; max is
            // reached only when the fraction is exactly 1.0.
            this.currentValue = (int) (min + value * (max - min));
            this.onValueChanged.accept(currentValue);
        }
    }
}
