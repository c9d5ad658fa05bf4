/*
 * Option values start at these defaults and are never read from or written to an options file,
 * unlike the game's Options, which loads its saved settings when built.
 */
package net.minecraft.client;

/** Stand-in for the game's options: the four video options the mod sets, with the game's defaults. */
public class Options {
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>(12);

    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }

    public OptionInstance<Boolean> enableVsync() { return enableVsync; }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }

    @Override
    public String toString() {
        return "framerateLimit=" + framerateLimit.get() + " enableVsync=" + enableVsync.get()
                + " renderDistance=" + renderDistance.get() + " simulationDistance=" + simulationDistance.get();
    }
}
