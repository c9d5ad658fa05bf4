package net.minecraft.network.chat;

/** Stand-in for the game's chat text: plain strings only, no styles or translations. */
public final class Component {
    private final String text;

    private Component(String text) { this.text = text; }

    public static Component literal(String text) { return new Component(text); }

    public static Component empty() { return new Component(""); }

    public String getString() { return text; }
}
