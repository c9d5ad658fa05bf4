package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's renderer: it draws no pixels, and keeps each text with its position so
 * that the stand-in client can print what a screen shows, top to bottom.
 */
public class GuiGraphicsExtractor {
    private record Text(int x, int y, String text) {}

    private final List<Text> texts = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        add(x, y, text.getString());
    }

    /** The position kept is the centre the caller gives. */
    public void centeredText(Font font, Component text, int x, int y, int color) {
        add(x, y, text.getString());
    }

    public void add(int x, int y, String text) {
        texts.add(new Text(x, y, text));
    }

    public List<String> lines() {
        return texts.stream()
                .sorted(Comparator.comparingInt(Text::y).thenComparingInt(Text::x))
                .map(t -> String.format("%4d %4d  %s", t.y(), t.x(), t.text()))
                .toList();
    }
}
