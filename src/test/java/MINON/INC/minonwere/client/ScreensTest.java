/*
 * Drives the manager and settings screens in this JVM on a Minecraft object with no run loop:
 * buttons are found by label and pressed directly, typing and keys go straight to the open screen,
 * and what the screen shows is read as text lines from a render pass. The tests check adding,
 * removing and saving profiles, buttons that follow a child's status, and the settings sliders and
 * back navigation.
 */
package MINON.INC.minonwere.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import MINON.INC.minonwere.ChildManager;
import MINON.INC.minonwere.ChildManager.ChildProfile;
import MINON.INC.minonwere.ChildManager.ChildStatus;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScreensTest {
    static final Path CONFIG = Path.of("config", "minonwere.json");
    /**
     * Nothing ticks this client on its own, so a screen only sees a status change when the test
     * calls tick.
     */
    final Minecraft minecraft = new Minecraft(new User("Player"));

    /**
     * Each test starts from the two default profiles with the manager screen open.
     */
    @BeforeEach
    void openManager() throws Exception {
        Files.deleteIfExists(CONFIG);
        ChildManager.init();
        minecraft.setScreen(new ChildManagerScreen());
    }

    /** The nth button with the label, counted from 1 in the order the screen added them. */
    Button button(String label, int n) {
        // If no such button exists, orElseThrow fails the test with NoSuchElementException.
        return minecraft.getScreen().children().stream()
                .filter(w -> w instanceof Button && w.getMessage().getString().equals(label))
                .map(Button.class::cast).skip(n - 1).findFirst().orElseThrow();
    }

    List<String> shown() {
        // Rendering into the extractor with the mouse at 0,0 collects the screen's text as lines.
        GuiGraphicsExtractor extractor = new GuiGraphicsExtractor();
        minecraft.getScreen().extractRenderState(extractor, 0, 0, 0);
        return extractor.lines();
    }

    void type(String text) {
        text.chars().forEach(c -> minecraft.getScreen().charTyped(new CharacterEvent(c)));
    }

    @Test
    void addRemoveAndSaveProfiles() throws Exception {
        // A blank name adds no profile, so the count stays at 2.
        type(" ");
        button("Add", 1).onPress();
        assertEquals(2, ChildManager.getProfiles().size());

        // Backspace removes the typed space before the real name goes in.
        minecraft.getScreen().keyPressed(new KeyEvent(KeyEvent.BACKSPACE));
        type("Alt_Account_Number_9");
        button("Add", 1).onPress();
        ChildProfile added = ChildManager.getProfiles().get(2);
        // The 20-character name is cut to its first 16.
        assertEquals("Alt_Account_Numb", added.getUsername());
        assertEquals(8, added.getId().length());
        // The expected value is the name-based (MD5) UUID of "OfflinePlayer:" plus the name, the
        // form Minecraft uses for offline players.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Alt_Account_Numb".getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals(uuid, added.getUuid());
        assertTrue(Files.readString(CONFIG).contains(uuid));
        assertTrue(shown().stream().anyMatch(line -> line.endsWith("Alt_Account_Numb")));

        // The first Remove belongs to Child1, the first profile.
        button("Remove", 1).onPress();
        assertEquals("Child2", ChildManager.getProfiles().get(0).getUsername());
        assertFalse(Files.readString(CONFIG).contains("Child1"));

        // Deleting the file first shows that Save Set writes it anew.
        Files.delete(CONFIG);
        button("Save Set", 1).onPress();
        assertTrue(Files.exists(CONFIG));
        assertTrue(shown().stream().anyMatch(line -> line.endsWith("Configuration saved!")));
        // 40 ticks, two seconds at 20 ticks a second, is enough for the saved message to go away.
        for (int i = 0; i < 40; i++) {
            minecraft.tick();
        }
        assertFalse(shown().stream().anyMatch(line -> line.endsWith("Configuration saved!")));
    }

    @Test
    void buttonsFollowTheChildStatus() {
        // The status change only reaches the buttons on the next tick.
        ChildManager.getActiveChildren().get("1").setStatus(ChildStatus.RUNNING);
        minecraft.tick();
        // A running child cannot be removed, while the stopped second one can.
        assertFalse(button("Remove", 1).active);
        assertTrue(button("Remove", 2).active);
        assertEquals(2, minecraft.getScreen().children().stream()
                .filter(w -> w.getMessage().getString().equals("Close")).count());

        // The second child is stopped, so each of its process actions is disabled.
        button("Settings", 2).onPress();
        assertFalse(button("Freeze Process", 1).active);
        assertFalse(button("Hide Window (3D)", 1).active);
        assertFalse(button("Optimize RAM Usage (Empty Working Set)", 1).active);
        minecraft.getScreen().keyPressed(new KeyEvent(KeyEvent.ESCAPE));

        // A frozen child's settings offer Unfreeze and keep it enabled.
        ChildManager.getActiveChildren().get("1").setStatus(ChildStatus.FROZEN);
        button("Settings", 1).onPress();
        assertTrue(button("Unfreeze Process", 1).active);
    }

    @Test
    void settingsSlidersStoreAndScreensGoBack() throws Exception {
        button("Settings", 1).onPress();
        // slideTo(1.0) pushes every slider to its maximum: 260 fps and 32 chunks for the first
        // profile, saved at once.
        minecraft.getScreen().children().stream().filter(w -> w instanceof AbstractSliderButton)
                .map(AbstractSliderButton.class::cast).forEach(s -> s.slideTo(1.0));
        assertEquals(260, ChildManager.getProfiles().get(0).getTargetFps());
        assertEquals(32, ChildManager.getProfiles().get(0).getTargetChunks());
        assertTrue(Files.readString(CONFIG).contains("260"));
        // The expected line pairs the slider's position, 133 by 120, with its label.
        assertTrue(shown().contains(" 133  120  {Max FPS: 260}"));

        button("Back", 1).onPress();
        assertInstanceOf(ChildManagerScreen.class, minecraft.getScreen());
        button("Settings", 1).onPress();
        assertInstanceOf(ChildSettingsScreen.class, minecraft.getScreen());
        // Escape steps back one screen at a time: settings to manager, then manager to the title
        // screen.
        minecraft.getScreen().keyPressed(new KeyEvent(KeyEvent.ESCAPE));
        assertInstanceOf(ChildManagerScreen.class, minecraft.getScreen());
        minecraft.getScreen().keyPressed(new KeyEvent(KeyEvent.ESCAPE));
        assertInstanceOf(TitleScreen.class, minecraft.getScreen());
        minecraft.setScreen(new ChildManagerScreen());
        // Close on the manager also returns to the title screen.
        button("Close", 1).onPress();
        assertInstanceOf(TitleScreen.class, minecraft.getScreen());
    }
}
