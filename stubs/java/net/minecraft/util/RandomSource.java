// Stand-in for Minecraft's RandomSource: the stand-in models have no random variants, so it only carries its seed.
package net.minecraft.util;

public final class RandomSource {
    private final long seed;

    private RandomSource(long seed) {
        this.seed = seed;
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }
}
