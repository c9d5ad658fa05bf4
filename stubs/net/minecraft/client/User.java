package net.minecraft.client;

/** Stand-in for the game's signed-in user: the name and uuid given on the command line. */
public class User {
    private final String name;
    private final String uuid;

    public User(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() { return name; }

    public String getUuid() { return uuid; }
}
