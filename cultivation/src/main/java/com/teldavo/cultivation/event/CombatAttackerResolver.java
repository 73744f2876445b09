package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/**
 * Traces an attack back to the living actor that answers for it: a projectile to its shooter
 * (through projectiles fired by projectiles), a summon to the owner at the head of its chain.
 */
public final class CombatAttackerResolver {
    /** Longest projectile owner chain followed before giving up. */
    private static final int MAX_CHAIN = 8;
    private static final AtomicLong RESOLVE_CALLS = new AtomicLong();

    private CombatAttackerResolver() {}

    /** The actor behind a damage source: its causing entity, else its direct entity. */
    @Nullable
    public static LivingEntity resolve(Level level, @Nullable DamageSource source) {
        if (source == null) {
            RESOLVE_CALLS.incrementAndGet();
            return null;
        }
        Entity cause = source.m_7639_();
        return resolve(level, cause != null ? cause : source.m_7640_());
    }

    /**
     * The living actor behind an entity, or null when the chain ends at something that is not
     * living (an ownerless arrow, a loop of projectiles).
     */
    @Nullable
    public static LivingEntity resolve(Level level, @Nullable Entity entity) {
        RESOLVE_CALLS.incrementAndGet();
        Entity current = entity;
        Set<UUID> visited = new HashSet<>();
        for (int depth = 0; depth < MAX_CHAIN && current instanceof Projectile projectile; depth++) {
            if (!visited.add(projectile.m_20148_())) return null;
            current = projectile.m_19749_();
        }
        if (!(current instanceof LivingEntity living)) return null;
        ServerLevel server = level instanceof ServerLevel s ? s
                : living.m_9236_() instanceof ServerLevel s2 ? s2 : null;
        if (server == null) return living;
        // In combat a maid or a projection answers for itself; summons answer through their owner.
        LivingEntity ruler = SummonOwnerRules.combatActor(living, server);
        return ruler != null ? ruler : living;
    }

    /** How many resolutions have run since start (game tests measure the difference). */
    public static long resolveCallsForGameTest() {
        return RESOLVE_CALLS.get();
    }
}
