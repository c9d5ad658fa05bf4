package net.minecraft.client.input;

/** Stand-in for the game's typed character: its code point alone. */
public record CharacterEvent(int codepoint) {
}
