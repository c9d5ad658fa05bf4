package net.minecraft.client;

/** Stand-in for the game's signed-in user: the name given on the command line. */
public class User {
    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
