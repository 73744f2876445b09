// Stand-in for Minecraft's SurfaceRules: surface-rule trees as plain values (built and compared, not run; the
// stand-in has no terrain generation).
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

public final class SurfaceRules {
    /** A rule that may pick a block state for a position. */
    public interface RuleSource {
    }

    /** A condition on the position being surfaced. */
    public interface ConditionSource {
    }

    /** Places one block state. */
    public record BlockRuleSource(BlockState state) implements RuleSource {
    }

    /** Applies the rule where the condition holds. */
    public record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
    }

    /** The first rule that applies wins. */
    public record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
    }

    /** Holds in any of the biomes. */
    public record BiomeConditionSource(List<ResourceKey<Biome>> biomes) implements ConditionSource {
    }

    /** Holds within the given distance of water (offset, surface depth multiplier). */
    public record WaterConditionSource(int offset, int surfaceDepthMultiplier) implements ConditionSource {
    }

    /** A condition known by name (on floor, under floor, steep, above preliminary surface). */
    public record NamedConditionSource(String name) implements ConditionSource {
    }

    /** ON_FLOOR: the top block of the ground. */
    public static final ConditionSource f_189375_ = new NamedConditionSource("on_floor");
    /** UNDER_FLOOR: the blocks just below the top. */
    public static final ConditionSource f_189376_ = new NamedConditionSource("under_floor");

    private SurfaceRules() {
    }

    /** state */
    public static RuleSource m_189390_(BlockState state) {
        return new BlockRuleSource(state);
    }

    /** ifTrue */
    public static RuleSource m_189394_(ConditionSource condition, RuleSource rule) {
        return new TestRuleSource(condition, rule);
    }

    /** sequence */
    public static RuleSource m_198272_(RuleSource... rules) {
        return new SequenceRuleSource(List.of(rules));
    }

    /** isBiome */
    @SafeVarargs
    public static ConditionSource m_189416_(ResourceKey<Biome>... biomes) {
        return new BiomeConditionSource(List.of(biomes));
    }

    /** steep */
    public static ConditionSource m_189381_() {
        return new NamedConditionSource("steep");
    }

    /** waterBlockCheck */
    public static ConditionSource m_189382_(int offset, int surfaceDepthMultiplier) {
        return new WaterConditionSource(offset, surfaceDepthMultiplier);
    }

    /** abovePreliminarySurface */
    public static ConditionSource m_189425_() {
        return new NamedConditionSource("above_preliminary_surface");
    }
}
