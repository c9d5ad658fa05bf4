package net.minecraft.client.input;

/** Stand-in for the game's key press: the key code alone, with the two keys the stand-in client sends. */
public record KeyEvent(int key) {
    public static final int ESCAPE = 256;
    public static final int BACKSPACE = 259;
}
