package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/**
 * Stand-in for the game client: options, user and open screen, ticked 20 times a second. In place
 * of a window it reads one command a line from standard input (listed in the README), runs it on
 * the tick thread and prints what it shows.
 */
public class Minecraft {
    public final Options options = new Options();
    public final Font font = new Font();
    private final User user;
    private Screen screen;
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private int waitTicks;

    public Minecraft(User user) {
        this.user = user;
    }

    /** Game arguments: --username NAME; --uuid and --accessToken are accepted and not used. */
    public static void main(String[] args) {
        String username = "Player";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) {
                username = args[i + 1];
            }
        }
        new Minecraft(new User(username)).run();
    }

    public User getUser() { return user; }

    public Screen getScreen() { return screen; }

    /** With no world loaded, closing a screen shows the title screen. */
    public void setScreen(Screen screen) {
        // Unlike the game, the replaced screen gets no removed() call, and the new one is always
        // laid out at 480 by 270 instead of the window's scaled size.
        this.screen = screen != null ? screen : new TitleScreen();
        this.screen.init(this, 480, 270);
    }

    private String createTitle() {
        // Always the bare word here, while the game's title also carries its version and, when in
        // a game, the kind of session.
        return "Minecraft";
    }

    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }

    private void run() {
        setScreen(null);
        System.out.println("Window title: " + createTitle());
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (IOException ignored) {
            }
        }, "Input");
        input.setDaemon(true);
        input.start();
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            tick();
            if (waitTicks > 0) {
                waitTicks--;
            }
            while (waitTicks == 0 && !commands.isEmpty()) {
                runCommand(commands.poll());
            }
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void runCommand(String line) {
        System.out.println("> " + line);
        String[] words = line.trim().split(" ", 2);
        String arg = words.length > 1 ? words[1].trim() : "";
        try {
            switch (words[0]) {
                case "screen" -> printScreen();
                case "click" -> click(arg);
                case "type" -> arg.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
                case "key" -> screen.keyPressed(new KeyEvent(arg.equals("escape") ? KeyEvent.ESCAPE : KeyEvent.BACKSPACE));
                case "slide" -> slide(arg.substring(0, arg.lastIndexOf(' ')), Double.parseDouble(arg.substring(arg.lastIndexOf(' ') + 1)));
                case "wait" -> waitTicks = Integer.parseInt(arg);
                case "title" -> System.out.println("Window title: " + createTitle());
                case "options" -> System.out.println(options);
                case "quit" -> System.exit(0);
                case "" -> { }
                default -> System.out.println("Unknown command: " + words[0]);
            }
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
    }

    private void printScreen() {
        GuiGraphicsExtractor extractor = new GuiGraphicsExtractor();
        screen.extractRenderState(extractor, 0, 0, 0);
        System.out.println("Screen: " + screen.getTitle().getString());
        extractor.lines().forEach(System.out::println);
    }

    /** LABEL presses the first button with that label, LABEL #N the Nth. */
    private void click(String arg) {
        int n = 1;
        int hash = arg.lastIndexOf(" #");
        if (hash >= 0) {
            n = Integer.parseInt(arg.substring(hash + 2));
            arg = arg.substring(0, hash);
        }
        for (AbstractWidget widget : List.copyOf(screen.children())) {
            if (widget instanceof Button button && button.getMessage().getString().equals(arg) && --n == 0) {
                button.onPress();
                return;
            }
        }
        System.out.println("No button: " + arg);
    }

    private void slide(String label, double position) {
        for (AbstractWidget widget : screen.children()) {
            if (widget instanceof AbstractSliderButton slider && slider.getMessage().getString().startsWith(label)) {
                slider.slideTo(position);
                return;
            }
        }
        System.out.println("No slider: " + label);
    }
}
