/*
 * Shows a client screen that lists every ChildManager profile in a row with launch/close, settings
 * and remove buttons, plus a username field and an Add button for new profiles. init builds all
 * widgets from ChildManager's profile list and from each instance's status as it is at that
 * moment. The button handlers capture that status, so every action rebuilds the widgets with
 * clearWidgets followed by init. tick polls the statuses and rebuilds when any status differs from
 * lastKnownStatuses. extractRenderState draws the tinted row backgrounds and text at the same row
 * positions that init uses for the buttons.
 */
package MINON.INC.minonwere.client;

import MINON.INC.minonwere.ChildManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public class ChildManagerScreen extends Screen {
    /**
     * Null until the first init runs; tick checks for null, but keyPressed and charTyped assume
     * init has already run.
     */
    private EditBox usernameField;
    /**
     * Maps each profile id to the status seen by the last init or tick, with STOPPED for profiles
     * that have no active instance; tick compares against it to decide whether to rebuild.
     */
    private final Map<String, ChildManager.ChildStatus> lastKnownStatuses = new HashMap<>();

    public ChildManagerScreen() {
        super(Component.literal("Minowere Manager"));
    }

    @Override
    protected void init() {
        super.init();
        // Reseeding here means a rebuild does not trigger another one on the next tick, and
        // clearing drops the ids of removed profiles.
        lastKnownStatuses.clear();
        for (ChildManager.ChildProfile p : ChildManager.getProfiles()) {
            ChildManager.ChildInstance inst = ChildManager.getActiveChildren().get(p.getId());
            lastKnownStatuses.put(p.getId(), inst != null ? inst.getStatus() : ChildManager.ChildStatus.STOPPED);
        }
        // Centres a layout 360 pixels wide; for example, width 480 gives startX 60, and the panel
        // backgrounds reach to startX + 365.
        int startX = (width - 360) / 2;

        // Text Field for adding new account username
        this.usernameField = new EditBox(this.font, startX + 80, 34, 195, 18, Component.literal("Username"));
        this.usernameField.setMaxLength(16);
        this.addRenderableWidget(this.usernameField);

        // Add Account Button
        this.addRenderableWidget(Button.builder(Component.literal("Add"), button -> {
            // Blank or all-space input is ignored; otherwise the profile is added and the screen
            // is rebuilt so the new row appears.
            String name = this.usernameField.getValue().trim();
            if (!name.isEmpty()) {
                ChildManager.addProfile(name);
                this.usernameField.setValue("");
                // init only adds widgets, so without clearing first every button would be stacked
                // twice.
                this.clearWidgets();
                this.init();
            }
        }).bounds(startX + 285, 33, 65, 20).build());

        // Save Set Button
        this.addRenderableWidget(Button.builder(Component.literal("Save Set"), button -> {
            ChildManager.saveConfig();
            // Keeps "Configuration saved!" visible for 40 ticks, about two seconds at the normal
            // 20 ticks per second; tick counts it down.
            savedMessageTicks = 40;
        }).bounds(width / 2 - 105, height - 30, 100, 20).build());

        // Close Button
        this.addRenderableWidget(Button.builder(Component.literal("Close"), button -> this.onClose())
                .bounds(width / 2 + 5, height - 30, 100, 20).build());



        // List profiles with launch/remove controls
        List<ChildManager.ChildProfile> profiles = ChildManager.getProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            ChildManager.ChildProfile profile = profiles.get(i);
            String id = profile.getId();
            String user = profile.getUsername();
            String uuid = profile.getUuid();

            // Rows are 26 pixels apart from y 64, so row 0 is at 64 and row 2 at 116;
            // extractRenderState must use the same formula.
            int rowY = 64 + i * 26;

            // isStopped is fixed when the row is built and captured by the handlers below, which
            // is why each handler rebuilds the screen afterwards.
            ChildManager.ChildInstance inst = ChildManager.getOrCreateInstance(profile);
            ChildManager.ChildStatus status = inst.getStatus();
            boolean isStopped = status == ChildManager.ChildStatus.STOPPED;

            // Launch / Stop Button toggle
            Component launchBtnText = isStopped ? Component.literal("Launch") : Component.literal("Close");
            this.addRenderableWidget(Button.builder(launchBtnText, button -> {
                if (isStopped) {
                    ChildManager.launchChild(id, user, uuid);
                } else {
                    ChildManager.stopChild(id);
                }
                this.clearWidgets();
                this.init();
            }).bounds(startX + 185, rowY, 50, 20).build());

            // Settings Button (Advanced configurations)
            this.addRenderableWidget(Button.builder(Component.literal("Settings"), button -> {
                // Passes this screen as the parent so Back and close on the settings screen return
                // here.
                this.minecraft.setScreen(new ChildSettingsScreen(this, profile));
            }).bounds(startX + 240, rowY, 65, 20).build());

            // Remove Button
            Button removeBtn = Button.builder(Component.literal("Remove"), button -> {
                ChildManager.removeProfile(id);
                this.clearWidgets();
                this.init();
            }).bounds(startX + 310, rowY, 50, 20).build();
            
            // Remove is only available while the instance is stopped
            removeBtn.active = isStopped;
            this.addRenderableWidget(removeBtn);
        }
    }

    /**
     * Remaining ticks for the saved message; 0 hides it.
     */
    private int savedMessageTicks = 0;

    @Override
    public void tick() {
        super.tick();
        if (savedMessageTicks > 0) {
            savedMessageTicks--;
        }

        // A profile with no entry yet reads as null, which differs from every status, so a newly
        // seen profile also forces a rebuild.
        boolean changed = false;
        for (ChildManager.ChildProfile p : ChildManager.getProfiles()) {
            ChildManager.ChildInstance inst = ChildManager.getActiveChildren().get(p.getId());
            ChildManager.ChildStatus current = inst != null ? inst.getStatus() : ChildManager.ChildStatus.STOPPED;
            ChildManager.ChildStatus last = lastKnownStatuses.get(p.getId());
            if (current != last) {
                lastKnownStatuses.put(p.getId(), current);
                changed = true;
            }
        }

        if (changed) {
            // init replaces the EditBox, so the typed text is saved first and restored afterwards;
            // otherwise a status change would wipe what the user was typing.
            String typedText = this.usernameField != null ? this.usernameField.getValue() : "";
            this.clearWidgets();
            this.init();
            if (this.usernameField != null) {
                this.usernameField.setValue(typedText);
            }
        }
    }

    @Override
    public boolean keyPressed(KeyEvent keyInput) {
        // The field gets each key first, and a key it consumes does not reach the screen's default
        // handling.
        if (this.usernameField.keyPressed(keyInput)) {
            return true;
        }
        return super.keyPressed(keyInput);
    }

    @Override
    public boolean charTyped(CharacterEvent charInput) {
        if (this.usernameField.charTyped(charInput)) {
            return true;
        }
        return super.charTyped(charInput);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
        // Draw a dark, glossy panel rect behind the add-child row
        int startX = (this.width - 360) / 2;
        int panelWidth = 360;

        // Background Box (inset look)
        extractor.fill(startX, 28, startX + panelWidth + 5, 58, 0x88000000);
        extractor.fill(startX, 28, startX + panelWidth + 5, 29, 0x44FFFFFF);
        extractor.fill(startX, 57, startX + panelWidth + 5, 58, 0x44000000);

        // Render children backgrounds/status rows
        List<ChildManager.ChildProfile> profiles = ChildManager.getProfiles();
        for (int i = 0; i < profiles.size(); i++) {
            ChildManager.ChildProfile profile = profiles.get(i);
            int rowY = 64 + i * 26;

            // An id missing from the active-children map is drawn as STOPPED, the same rule that
            // init and tick use.
            ChildManager.ChildInstance inst = ChildManager.getActiveChildren().get(profile.getId());
            ChildManager.ChildStatus status = inst != null ? inst.getStatus() : ChildManager.ChildStatus.STOPPED;

            int rowColor;
            int topBorder;
            int bottomBorder;

            // The default branch gives any status not listed here the dark stopped look.
            switch (status) {
                case RUNNING:
                    rowColor = 0x44225522; // Green tint
                    topBorder = 0x2255FF55;
                    bottomBorder = 0x22003300;
                    break;
                case FROZEN:
                    rowColor = 0x44114455; // Blue tint
                    topBorder = 0x2255FFFF;
                    bottomBorder = 0x22002233;
                    break;
                case LAUNCHING:
                    rowColor = 0x44555522; // Yellow tint
                    topBorder = 0x22FFFF55;
                    bottomBorder = 0x22333300;
                    break;
                case STOPPED:
                default:
                    rowColor = 0x55000000; // Dark tint
                    topBorder = 0x22FFFFFF;
                    bottomBorder = 0x22000000;
                    break;
            }

            // Each band runs from rowY - 3 to rowY + 23, 26 pixels, equal to the row pitch, so
            // adjacent rows touch without gaps.
            extractor.fill(startX, rowY - 3, startX + panelWidth + 5, rowY + 23, rowColor);
            extractor.fill(startX, rowY - 3, startX + panelWidth + 5, rowY - 2, topBorder);
            extractor.fill(startX, rowY + 22, startX + panelWidth + 5, rowY + 23, bottomBorder);

            // Draw status icon/emoji to the left of username
            String emoji;
            int emojiColor;
            switch (status) {
                case RUNNING:
                    emoji = "\u2714"; // Check mark
                    emojiColor = 0xFF55FF55; // Light green
                    break;
                case FROZEN:
                    emoji = "\u2744"; // Snowflake
                    emojiColor = 0xFF55FFFF; // Light blue
                    break;
                case LAUNCHING:
                    emoji = "\u231b"; // Hourglass
                    emojiColor = 0xFFFFFF55; // Light yellow
                    break;
                case STOPPED:
                default:
                    emoji = "\u274c"; // Cross mark
                    emojiColor = 0xFFFF5555; // Light red
                    break;
            }

            // EMOJI: Drawn next to the username
            extractor.text(this.font, Component.literal(emoji), startX + 10, rowY + 7, emojiColor, true);

            // Username
            extractor.text(this.font, Component.literal(profile.getUsername()), startX + 25, rowY + 6, 0xFFFFFFFF, true);

            // Status text next to username
            int statusColor = 0xFFAAAAAA;
            // STOPPED and any other status keep the grey default.
            if (status == ChildManager.ChildStatus.LAUNCHING) statusColor = 0xFFFFFF55;
            else if (status == ChildManager.ChildStatus.RUNNING) statusColor = 0xFF55FF55;
            else if (status == ChildManager.ChildStatus.FROZEN) statusColor = 0xFF55FFFF;

            extractor.text(this.font, Component.literal(status.name()), startX + 110, rowY + 6, statusColor, true);
        }

        // Drawn after the row backgrounds so the widgets appear on top of them.
        super.extractRenderState(extractor, mouseX, mouseY, delta);
        extractor.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);

        if (savedMessageTicks > 0) {
            extractor.centeredText(this.font, Component.literal("Configuration saved!"), this.width / 2, this.height - 42, 0xFF55FF55);
        }

        extractor.text(this.font, Component.literal("Add Child:"), startX + 10, 39, 0xFFFFFFFF, true);
    }
}
