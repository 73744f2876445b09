/*
 * Works out which living entity ultimately stands behind a creature by following owner links (a
 * maid's owner id, a banner projection's owner, an OwnedSummon's owner), then uses that resolved
 * actor for every friend-or-foe check. rulingActor follows the whole chain, while combatActor
 * stops at a projection or a maid so that it acts for itself. sameFaction, isOwnCreatureOrMount,
 * isOptOutableAlly and canHarm compare resolved actors by UUID and fall back to sect membership
 * from SectSavedData. The class holds no shared state, and each resolution builds its own visited
 * set.
 */
package com.teldavo.cultivation.entity.summon;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.tianku.BannerProjections;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Shared owner-chain rules for ordinary creatures, mounts, maids, and
 * projection puppets.
 */
public final class SummonOwnerRules {
    /**
     * Hop limit for the owner walk; a chain longer than this returns the entity reached after
     * eight hops rather than the true top owner.
     */
    private static final int MAX_OWNER_CHAIN = 8;

    private SummonOwnerRules() {}

    public static @Nullable LivingEntity rulingActor(@Nullable Entity source, @Nullable ServerLevel level) {
        return resolveOwnerChain(source, level, false);
    }

    public static @Nullable LivingEntity combatActor(@Nullable Entity source, @Nullable ServerLevel level) {
        return resolveOwnerChain(source, level, true);
    }

    /** Walks owner links up to the top owner; in combat mode projections and maids act for themselves. */
    private static @Nullable LivingEntity resolveOwnerChain(@Nullable Entity source, @Nullable ServerLevel level,
            boolean combat) {
        // A non-living source or a missing level yields null, never the source itself.
        if (!(source instanceof LivingEntity living) || level == null) {
            return null;
        }
        LivingEntity current = living;
        Set<UUID> visited = new HashSet<>();
        for (int depth = 0; depth < MAX_OWNER_CHAIN; depth++) {
            // Cycle guard: for A owned by B owned by A, A is added, then B, and the second add of
            // A fails, so A is returned.
            if (!visited.add(current.m_20148_())) return current;
            MaidCultivationState state = MaidCultivationAccess.find(current);
            LivingEntity next;
            // Projections are tested before maid state, so a projection that also carries maid
            // state follows the projection owner.
            if (BannerProjections.isProjection(current)) {
                if (combat) return current;
                next = BannerProjections.owner(current);
            } else {
                if (combat && state != null) return current;
                if (state != null && state.owner() != null) {
                    // An owner id that doesn't resolve to a loaded living entity makes next null,
                    // so the walk ends at the maid.
                    Entity owner = level.m_8791_(state.owner());
                    next = owner instanceof LivingEntity livingOwner ? livingOwner : null;
                } else if (current instanceof OwnedSummon ownedSummon) {
                    next = ownedSummon.owner(level);
                } else {
                    return current;
                }
            }
            // A missing owner or an entity that owns itself ends the chain at the current entity.
            if (next == null || next == current) {
                return current;
            }
            current = next;
        }
        return current;
    }

    public static boolean sameFaction(ServerLevel level, LivingEntity a, LivingEntity b) {
        if (level == null || a == null || b == null) return false;
        // Maid friendliness is checked in both directions because the two argument orders can
        // answer differently.
        if (MaidCultivationAccess.friendly(a, b) || MaidCultivationAccess.friendly(b, a)) return true;
        if (DemonSiegeAlliance.isFriendly(a, b)) {
            return true;
        }
        LivingEntity actorA = rulingActor(a, level);
        LivingEntity actorB = rulingActor(b, level);
        if (actorA == null || actorB == null) return false;
        // Two entities under the same top actor are one faction without consulting sect data.
        if (actorA.m_20148_().equals(actorB.m_20148_())) return true;
        return SectSavedData.get(level).sameSect(actorA, actorB);
    }

    /** True when candidate is the caster's own creature/mount/maid or shares its ruling actor. */
    public static boolean isOwnCreatureOrMount(@Nullable LivingEntity caster, @Nullable LivingEntity candidate) {
        if (caster == null || candidate == null) return false;
        MaidCultivationState callerMaid = MaidCultivationAccess.find(caster);
        MaidCultivationState candidateMaid = MaidCultivationAccess.find(candidate);
        // A maid caster counts its own owner, and any maid sharing that owner, as its own.
        if (callerMaid != null && callerMaid.owner() != null) {
            if (callerMaid.owner().equals(candidate.m_20148_())
                    || (candidateMaid != null && callerMaid.owner().equals(candidateMaid.owner()))) {
                return true;
            }
        }
        // The reverse case: the candidate is a maid owned by the caster.
        if (candidateMaid != null && caster.m_20148_().equals(candidateMaid.owner())) {
            return true;
        }
        if (caster.m_20363_(candidate)
                || candidate.m_20363_(caster)
                || caster.m_20365_(candidate)) {
            return true;
        }
        // Taming is accepted in either direction, with the owner compared by reference.
        if (isTamedBy(candidate, caster) || isTamedBy(caster, candidate)) return true;
        // The final actor comparison needs a server level; elsewhere the result is false.
        if (!(caster.m_9236_() instanceof ServerLevel level)) return false;
        LivingEntity actorA = rulingActor(caster, level);
        LivingEntity actorB = rulingActor(candidate, level);
        return actorA != null && actorB != null && actorA.m_20148_().equals(actorB.m_20148_());
    }

    /**
     * Treats as an ally any candidate that the entities' own alliance checks accept, that the
     * caster cannot attack, or, between players, that the player-harm check refuses; it then falls
     * back to shared sect membership of the resolved actors.
     */
    public static boolean isOptOutableAlly(@Nullable LivingEntity caster, @Nullable LivingEntity candidate) {
        if (caster == null || candidate == null) return false;
        if (caster.m_7307_(candidate) || candidate.m_7307_(caster)) {
            return true;
        }
        if (!caster.m_6779_(candidate)) return true;
        if (caster instanceof ServerPlayer player && candidate instanceof Player target
                && !player.m_7099_(target)) {
            return true;
        }
        if (caster.m_9236_() instanceof ServerLevel level) {
            LivingEntity actorA = rulingActor(caster, level);
            LivingEntity actorB = rulingActor(candidate, level);
            return actorA != null && actorB != null && SectSavedData.get(level).sameSect(actorA, actorB);
        }
        return false;
    }

    public static boolean isFriendlyTo(@Nullable LivingEntity caster, @Nullable LivingEntity candidate) {
        return DemonSiegeAlliance.isFriendly(caster, candidate)
                || isOwnCreatureOrMount(caster, candidate)
                || isOptOutableAlly(caster, candidate);
    }

    /**
     * Attacks are judged on the resolved actors, so a summon striking a target is tested as its
     * owner would be; the entity itself, siege allies, shared actors and shared sects can never be
     * harmed.
     */
    public static boolean canHarm(ServerLevel level, LivingEntity attacker, LivingEntity target) {
        if (level == null || attacker == null || target == null || attacker == target) return false;
        if (DemonSiegeAlliance.isFriendly(attacker, target)) {
            return false;
        }
        LivingEntity actorA = rulingActor(attacker, level);
        LivingEntity actorB = rulingActor(target, level);
        if (actorA == null || actorB == null || actorA.m_20148_().equals(actorB.m_20148_())) {
            return false;
        }
        if (SectSavedData.get(level).sameSect(actorA, actorB)) return false;
        // Both the soul-state and sect-combat checks must pass for harm to be allowed.
        return SoulStateHandler.canOrdinaryAffect(actorA, actorB)
                && SectCombatHandler.canTargetOffensiveEffect(actorA, actorB);
    }

    /**
     * True only for a tamed TamableAnimal whose owner is this exact instance.
     */
    private static boolean isTamedBy(@Nullable LivingEntity maybePet, @Nullable LivingEntity maybeOwner) {
        return maybePet instanceof TamableAnimal tame
                && tame.m_21824_()
                && maybeOwner != null
                && tame.m_269323_() == maybeOwner;
    }
}
