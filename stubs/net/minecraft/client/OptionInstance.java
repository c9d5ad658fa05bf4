package net.minecraft.client;

/** Stand-in for one of the game's video options: a value to read and set. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) { this.value = value; }

    public T get() { return value; }

    public void set(T value) { this.value = value; }
}
