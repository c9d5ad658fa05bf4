package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's text field, always focused with the cursor at the end: typed characters
 * are added up to the length limit, and Backspace deletes the last one.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public String getValue() { return value; }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() != KeyEvent.BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
        }
        return true;
    }

    public boolean charTyped(CharacterEvent event) {
        if (Character.isISOControl(event.codepoint())) {
            return false;
        }
        setValue(value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    protected String describe() { return "<" + value + ">"; }
}
