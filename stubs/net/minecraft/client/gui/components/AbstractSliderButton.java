package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's slider: a 0..1 position that the subclass maps to its own value. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** What the user does by dragging the slider to a position. */
    public void slideTo(double position) {
        this.value = Math.max(0.0, Math.min(1.0, position));
        applyValue();
        updateMessage();
    }

    @Override
    protected String describe() { return "{" + getMessage().getString() + "}"; }
}
