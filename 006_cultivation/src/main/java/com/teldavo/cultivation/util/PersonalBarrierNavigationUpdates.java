/*
 * Re-runs path invalidation for a whole batch of changed positions at once. flush uses method
 * handles built at class load to read the level's set of navigating mobs and keep each navigation
 * that affected judges hit. It then calls m_26569_ on those navigations while the level's updating
 * flag is forced true, and restores the old value afterwards. affected has three routes: resident
 * navigations are told about the batch first, navigations that keep both checked methods from
 * PathNavigation use a box test, and all others ask m_200903_ about each position.
 */
package com.teldavo.cultivation.util;

import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/** Mirrors vanilla's navigation invalidation for batches of shield block changes. */
public final class PersonalBarrierNavigationUpdates {
    /**
     * Every handle and name is resolved in static initialisers, so a missing member fails class
     * initialisation instead of the first flush.
     */
    private static final MethodHandle NAVIGATING = getter("f_143246_");
    private static final MethodHandle GET_UPDATING = getter("f_200893_");
    private static final MethodHandle SET_UPDATING = setter("f_200893_");
    private static final MethodHandle GET_DELAYED = getter(PathNavigation.class, "f_26506_");
    private static final String SHOULD_RECOMPUTE = ObfuscationReflectionHelper
            .findMethod(PathNavigation.class, "m_200903_", BlockPos.class).getName();
    private static final String GET_PATH = ObfuscationReflectionHelper
            .findMethod(PathNavigation.class, "m_26570_").getName();
    /**
     * Cached per class. It is true only when getMethod resolves both names to PathNavigation's own
     * declarations; any reflective failure counts as false and sends the class down the
     * per-position route.
     */
    private static final ClassValue<Boolean> VANILLA_PREDICATE = new ClassValue<>() {
        @Override protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod(SHOULD_RECOMPUTE, BlockPos.class).getDeclaringClass() == PathNavigation.class
                        && type.getMethod(GET_PATH).getDeclaringClass() == PathNavigation.class;
            } catch (ReflectiveOperationException ignored) {
                return false;
            }
        }
    };

    private PersonalBarrierNavigationUpdates() {}

    /** Forces class initialization so missing reflective bindings fail early. */
    public static void ensureRuntimeBindings() {}

    static void flush(ServerLevel level, List<BlockPos> changed) {
        try {
            Set<Mob> mobs = (Set<Mob>) NAVIGATING.invoke(level);
            Bounds bounds = Bounds.of(changed);
            // All affected navigations are found before any is recomputed, so every check sees
            // paths as they stood before this flush.
            List<PathNavigation> navigations = new ArrayList<>();
            for (Mob mob : mobs) {
                PathNavigation navigation = mob.m_21573_();
                if (affected(mob, navigation, changed, bounds)) navigations.add(navigation);
            }
            boolean previous = (boolean) GET_UPDATING.invoke(level);
            try {
                SET_UPDATING.invoke(level, true);
                for (PathNavigation navigation : navigations) navigation.m_26569_();
            } finally {
                // Restored in finally, so a throwing navigation still leaves the flag as it was.
                SET_UPDATING.invoke(level, previous);
            }
        } catch (RuntimeException | Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new IllegalStateException("Cannot flush shield navigation updates", throwable);
        }
    }

    private static boolean affected(Mob mob, PathNavigation navigation, List<BlockPos> changed, Bounds bounds)
            throws Throwable {
        // The check is an exact class match, so a subclass of ResidentGroundPathNavigation is not
        // treated as resident.
        boolean resident = navigation.getClass() == ResidentGroundPathNavigation.class;
        if (resident) {
            ((ResidentGroundPathNavigation) navigation).invalidateSearchForBarrierBatch(changed,
                    bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ);
        }
        if (resident || VANILLA_PREDICATE.get(navigation.getClass())) {
            // A navigation whose field read through GET_DELAYED is true is skipped.
            if ((boolean) GET_DELAYED.invoke(navigation)) return false;
            Path path = navigation.m_26570_();
            if (path == null) return false;
            if (path.getClass() != Path.class) {
                // Custom path types: ask the predicate about every changed position.
                boolean affectedByCustomPredicate = false;
                // The loop does not stop at the first match, so m_200903_ sees every position.
                for (BlockPos pos : changed) {
                    if (navigation.m_200903_(pos)) affectedByCustomPredicate = true;
                }
                return affectedByCustomPredicate;
            }
            // A path for which m_77392_ is true, or whose m_77398_ is zero, cannot be affected.
            if (path.m_77392_() || path.m_77398_() == 0) return false;
            Node target = path.m_77395_();
            // The centre lies midway between the target node and the mob. For example, a target x
            // of 10 and a mob x of 4 give a centreX of 7.
            double centerX = (target.f_77271_ + mob.m_20185_()) / 2.0D;
            double centerY = (target.f_77272_ + mob.m_20186_()) / 2.0D;
            double centerZ = (target.f_77273_ + mob.m_20189_()) / 2.0D;
            // With m_77398_ 8 and m_77399_ 3, reach is 5, so the cube around centreX 7 spans 2 to
            // 12.
            double reach = path.m_77398_() - path.m_77399_();
            // Rejects the batch when its box of block centres lies wholly outside that cube;
            // touching an edge counts as outside.
            if (bounds.maxX <= centerX - reach || bounds.minX >= centerX + reach
                    || bounds.maxY <= centerY - reach || bounds.minY >= centerY + reach
                    || bounds.maxZ <= centerZ - reach || bounds.minZ >= centerZ + reach) return false;
            // Inside the cube, the check returns on the first position the predicate accepts.
            for (BlockPos pos : changed) if (navigation.m_200903_(pos)) return true;
            return false;
        }
        // Overriding navigations: ask the predicate about every changed position.
        boolean affected = false;
        for (BlockPos pos : changed) if (navigation.m_200903_(pos)) affected = true;
        return affected;
    }

    private record Bounds(double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ) {
        static Bounds of(List<BlockPos> positions) {
            // The extremes start at the opposite limits so the first position sets them.
            int minX = Integer.MAX_VALUE, minY = minX, minZ = minX;
            int maxX = Integer.MIN_VALUE, maxY = maxX, maxZ = maxX;
            for (BlockPos pos : positions) {
                minX = Math.min(minX, pos.m_123341_()); maxX = Math.max(maxX, pos.m_123341_());
                minY = Math.min(minY, pos.m_123342_()); maxY = Math.max(maxY, pos.m_123342_());
                minZ = Math.min(minZ, pos.m_123343_()); maxZ = Math.max(maxZ, pos.m_123343_());
            }
            // The 0.5 shift uses block centres: x positions 2 and 5 give minX 2.5 and maxX 5.5.
            return new Bounds(minX + 0.5, minY + 0.5, minZ + 0.5,
                    maxX + 0.5, maxY + 0.5, maxZ + 0.5);
        }
    }

    private static MethodHandle getter(String name) {
        return getter(ServerLevel.class, name);
    }

    /**
     * IllegalAccessException becomes ExceptionInInitializerError because these run only from
     * static initialisers.
     */
    private static MethodHandle getter(Class<?> owner, String name) {
        try {
            Field field = ObfuscationReflectionHelper.findField(owner, name);
            return MethodHandles.lookup().unreflectGetter(field);
        } catch (IllegalAccessException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * The setter counterpart of getter, always bound to a ServerLevel field.
     */
    private static MethodHandle setter(String name) {
        try {
            Field field = ObfuscationReflectionHelper.findField(ServerLevel.class, name);
            return MethodHandles.lookup().unreflectSetter(field);
        } catch (IllegalAccessException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
