/*
 * Resolves entities to the living actor at the head of their summon-ownership chain and answers
 * friend, faction and harm questions using those actors. rulingActor walks OwnedSummon owners. The
 * other checks compare the actors it returns, either by UUID to test for the same actor or through
 * SectSavedData to test for the same sect. isFriendlyTo combines the own-creature test with the
 * ally test, and canHarm adds sect, soul-state and offensive-effect rules on top of the same
 * resolution.
 */
package com.teldavo.cultivation.entity.summon;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;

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

/** Summon owners form an effective combat chain; faction checks use the actor at the head of the chain. */
public final class SummonOwnerRules {
    /**
     * Limits the owner walk to eight steps.
     */
    private static final int MAX_OWNER_CHAIN = 8;

    private SummonOwnerRules() {
    }

    @Nullable
    public static LivingEntity rulingActor(@Nullable Entity entity, @Nullable ServerLevel level) {
        if (!(entity instanceof LivingEntity living) || level == null) {
            return null;
        }
        LivingEntity current = living;
        // Visited UUIDs stop owner cycles: with A owned by B and B owned by A, the walk from A
        // visits A and then B, finds A again and returns A.
        Set<UUID> visited = new HashSet<>();
        for (int depth = 0; depth < MAX_OWNER_CHAIN; depth++) {
            if (!visited.add(current.m_20148_()) || !(current instanceof OwnedSummon summon)) {
                return current;
            }
            LivingEntity owner = summon.owner(level);
            // An owner that can't be resolved, or one that points back to the summon itself,
            // leaves the summon as its own ruling actor.
            if (owner == null || owner == current) {
                return current;
            }
            current = owner;
        }
        // After eight steps the last owner reached is returned, without checking whether it is
        // itself a summon.
        return current;
    }

    public static boolean sameFaction(ServerLevel level, LivingEntity first, LivingEntity second) {
        if (level == null || first == null || second == null) {
            return false;
        }
        LivingEntity firstActor = rulingActor(first, level);
        LivingEntity secondActor = rulingActor(second, level);
        if (firstActor == null || secondActor == null) {
            return false;
        }
        // A shared ruling actor, such as two summons belonging to one owner, counts as the same
        // faction before any sect lookup.
        if (firstActor.m_20148_().equals(secondActor.m_20148_())) {
            return true;
        }
        return SectSavedData.get(level).sameSect(firstActor, secondActor);
    }

    public static boolean isOwnCreatureOrMount(@Nullable LivingEntity caster,
            @Nullable LivingEntity candidate) {
        if (caster == null || candidate == null) {
            return false;
        }
        // Direct entity-relation checks and tamed-pet links are each tried in both directions
        // before any chain walk.
        if (caster.m_20363_(candidate) || candidate.m_20363_(caster)
                || caster.m_20365_(candidate)
                || isTamedBy(candidate, caster) || isTamedBy(caster, candidate)) {
            return true;
        }
        // Owner chains need a ServerLevel, so on any other level only the direct links above can
        // make this true.
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        LivingEntity casterActor = rulingActor(caster, level);
        LivingEntity candidateActor = rulingActor(candidate, level);
        return casterActor != null && candidateActor != null
                && casterActor.m_20148_().equals(candidateActor.m_20148_());
    }

    private static boolean isTamedBy(@Nullable LivingEntity maybePet,
            @Nullable LivingEntity maybeOwner) {
        // Owners are compared by reference, so a pet counts only when its owner is this exact
        // entity object.
        return maybePet instanceof TamableAnimal tame && tame.m_21824_()
                && maybeOwner != null && tame.m_269323_() == maybeOwner;
    }

    public static boolean isOptOutableAlly(@Nullable LivingEntity caster,
            @Nullable LivingEntity candidate) {
        if (caster == null || candidate == null) {
            return false;
        }
        // Each early true marks the candidate as an ally the caster may opt out of hitting: allied
        // in either direction, not attackable by the caster, or a player the casting player may
        // not harm.
        if (caster.m_7307_(candidate) || candidate.m_7307_(caster)) {
            return true;
        }
        if (!caster.m_6779_(candidate)) {
            return true;
        }
        if (caster instanceof ServerPlayer player && candidate instanceof Player other
                && !player.m_7099_(other)) {
            return true;
        }
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        LivingEntity casterActor = rulingActor(caster, level);
        LivingEntity candidateActor = rulingActor(candidate, level);
        // The final test is sect membership of the two ruling actors, not of the entities that
        // were passed in.
        return casterActor != null && candidateActor != null
                && SectSavedData.get(level).sameSect(casterActor, candidateActor);
    }

    public static boolean isFriendlyTo(@Nullable LivingEntity caster,
            @Nullable LivingEntity candidate) {
        return isOwnCreatureOrMount(caster, candidate) || isOptOutableAlly(caster, candidate);
    }

    /**
     * Both sides are resolved to their ruling actors before the sect, soul-state
     * and offensive-effect checks are applied.
     */
    public static boolean canHarm(ServerLevel level, LivingEntity attacker, LivingEntity target) {
        // An entity never harms itself, and a null level or a null entity also denies harm.
        if (level == null || attacker == null || target == null || attacker == target) {
            return false;
        }
        LivingEntity actor = rulingActor(attacker, level);
        LivingEntity victim = rulingActor(target, level);
        // Because both sides are resolved first, a summon can't hit its owner and two summons of
        // the same owner can't hit each other.
        if (actor == null || victim == null || actor.m_20148_().equals(victim.m_20148_())) {
            return false;
        }
        if (SectSavedData.get(level).sameSect(actor, victim)) {
            return false;
        }
        // Both handler checks must pass, and they receive the ruling actors rather than the
        // summons.
        return SoulStateHandler.canOrdinaryAffect(actor, victim)
                && SectCombatHandler.canTargetOffensiveEffect(actor, victim);
    }
}
