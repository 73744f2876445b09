// Stand-in for Minecraft's XoroshiroRandomSource: a seeded random source (the stand-in draws like the legacy one).
package net.minecraft.world.level.levelgen;

public class XoroshiroRandomSource extends LegacyRandomSource {
    public XoroshiroRandomSource(long seed) {
        super(seed);
    }
}
