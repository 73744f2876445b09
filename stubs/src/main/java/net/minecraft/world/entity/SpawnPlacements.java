// Stand-in for Minecraft's SpawnPlacements: where each entity type may spawn naturally and the extra rule it must pass.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

public final class SpawnPlacements {
    private SpawnPlacements() {
    }

    /** The kinds of place a spawn needs. */
    public enum Type {
        ON_GROUND, IN_WATER, IN_LAVA, NO_RESTRICTIONS
    }

    /** A spawn rule: whether the type may spawn at the position. */
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType reason, BlockPos pos, RandomSource random);
    }

    private record Data(Type placement, SpawnPredicate<?> predicate) {
    }

    private static final Map<EntityType<?>, Data> DATA = new HashMap<>();

    /** register: the placement and rule of a type */
    public static <T extends Mob> void m_21754_(EntityType<T> type, Type placement,
            net.minecraft.world.level.levelgen.Heightmap.Types heightmap, SpawnPredicate<T> predicate) {
        DATA.put(type, new Data(placement, predicate));
        HEIGHTMAPS.put(type, heightmap);
    }

    private static final Map<EntityType<?>, net.minecraft.world.level.levelgen.Heightmap.Types> HEIGHTMAPS = new HashMap<>();

    /** getPlacementType */
    public static Type m_21752_(EntityType<?> type) {
        return getPlacementType(type);
    }

    /** getHeightmapType: the heightmap a type's spawn height is read from (MOTION_BLOCKING_NO_LEAVES unless registered) */
    public static net.minecraft.world.level.levelgen.Heightmap.Types m_21765_(EntityType<?> type) {
        return HEIGHTMAPS.getOrDefault(type, net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    }

    /** checkSpawnRules */
    public static <T extends Entity> boolean m_217074_(EntityType<T> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        return checkSpawnRules(type, level, reason, pos, random);
    }

    /** getPlacementType (readable name): the registered placement; unregistered water categories spawn in water, others on the ground */
    public static Type getPlacementType(EntityType<?> type) {
        Data data = DATA.get(type);
        if (data != null) return data.placement();
        MobCategory category = type.m_20674_();
        return category == MobCategory.WATER_CREATURE || category == MobCategory.WATER_AMBIENT ? Type.IN_WATER : Type.ON_GROUND;
    }

    /** checkSpawnRules (readable name): the registered rule, or yes when the type has none */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level,
            MobSpawnType reason, BlockPos pos, RandomSource random) {
        Data data = DATA.get(type);
        return data == null || ((SpawnPredicate<T>) data.predicate()).test(type, level, reason, pos, random);
    }
}
