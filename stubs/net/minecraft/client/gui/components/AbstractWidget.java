package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's widget base: a position, a label and whether it takes input. */
public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    private Component message;
    public boolean active = true;

    protected AbstractWidget(int x, int y, Component message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }

    /** Draws itself as one line of text: its kind and what it shows. */
    public void extractRenderState(GuiGraphicsExtractor extractor) {
        extractor.add(x, y, describe() + (active ? "" : " (inactive)"));
    }

    protected abstract String describe();
}
