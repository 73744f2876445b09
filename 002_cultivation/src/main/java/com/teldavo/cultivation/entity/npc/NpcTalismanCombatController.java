/*
 * Decides when an NPC that is fighting a target should use its carried talismans, and which one to
 * use. observe takes a health sample every 60 combat ticks and reaches a struggle verdict. When
 * the verdict holds, observe also sets the first use time. isReady checks that time and looks for
 * a combat-active or block-attach talisman in the inventory. attempt tries those slots in turn
 * from a deterministic start and then schedules the next use. Target tracking lives only in
 * memory, while save and load carry the pending delay, the sequence counter and the last
 * attachment block across reloads.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Combat use of carried talismans by an NPC that is struggling against its target. Each target is
 * sampled on the NPC's own combat-tick clock; the tracking state is not saved, only the use
 * schedule, the sequence and the last attachment support persist in NBT.
 */
final class NpcTalismanCombatController {
    /**
     * Health is compared across a 60-combat-tick window, and no struggle verdict is given before
     * the NPC's combat clock reaches 100 ticks.
     */
    private static final int SAMPLE_WINDOW_TICKS = 60, MIN_COMBAT_TICKS = 100;

    private static final String NBT_NEXT_DELAY = "NextDelay";
    private static final String NBT_SEQUENCE = "Sequence", NBT_LAST_ATTACH = "LastAttach";

    /**
     * UUID of the target whose samples are held; a target with a different UUID restarts tracking.
     */
    @Nullable private UUID trackedTarget;
    /**
     * Values of npc.getCombatTicks() taken when the current target was first seen and when the
     * last sample was taken.
     */
    private int trackedTargetStartCombatTick, sampleCombatTick;
    private float sampledNpcHealth, sampledTargetHealth;
    /**
     * Verdict from the last finished window; it holds between windows and is cleared by
     * resetTracking.
     */
    private boolean struggling;
    /**
     * Long.MIN_VALUE means nothing is scheduled, so isReady refuses and observe may schedule the
     * first use.
     */
    private long nextUseGameTime = Long.MIN_VALUE;
    /**
     * Fed to both the delay hash and the action-order hash; scheduleNext is the only place it
     * grows, so each schedule gets a fresh delay.
     */
    private long useSequence;
    /**
     * Support block of the last successful attach, used to skip attaching again while the NPC
     * stays over the same column.
     */
    @Nullable private BlockPos lastAttachmentSupport;

    void observe(WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        // An invalid NPC, level or target clears only the tracking; nextUseGameTime and
        // useSequence are kept, so a pending schedule survives a target change.
        if (npc == null || npc.m_9236_().f_46443_ || !(npc.m_9236_() instanceof ServerLevel level)
                || target == null || !target.m_6084_() || target.m_9236_() != level
                || !npc.canUseCombatTarget(target)) {
            resetTracking();
            return;
        }
        int combatTicks = npc.getCombatTicks();
        // A new target, or the first one after a reset, only records baseline health and the start
        // tick, so no verdict comes before a full window has passed.
        if (!target.m_20148_().equals(trackedTarget)) {
            trackedTarget = target.m_20148_();
            trackedTargetStartCombatTick = combatTicks;
            sampleCombatTick = combatTicks;
            sampledNpcHealth = npc.m_21223_();
            sampledTargetHealth = target.m_21223_();
            struggling = false;
            return;
        }
        // Example: a baseline taken at combat tick 100 gives the next verdict at tick 160 or
        // later; health lost since the baseline, divided by max health, is each side's damage
        // fraction.
        if (combatTicks - sampleCombatTick >= SAMPLE_WINDOW_TICKS) {
            float npcDamage = positiveDamageFraction(sampledNpcHealth, npc.m_21223_(),
                    npc.effectiveMaxHealth());
            float targetDamage = positiveDamageFraction(sampledTargetHealth, target.m_21223_(),
                    target.m_21233_());
            // The 100-tick floor uses the NPC's overall combat clock, while shortTermCannotWin
            // gets only the ticks spent on this target.
            struggling = combatTicks >= MIN_COMBAT_TICKS && NpcCombatTactics.shortTermCannotWin(
                    npc, target, combatTicks - trackedTargetStartCombatTick,
                    targetDamage, npcDamage);
            // Moving the baseline forward makes each window measure only its own damage.
            sampleCombatTick = combatTicks;
            sampledNpcHealth = npc.m_21223_();
            sampledTargetHealth = target.m_21223_();
        }
        if (!struggling) return;
        long now = level.m_46467_();
        // Only the first use is scheduled here; attempt schedules the later ones, so repeated
        // observe calls do not push the time back.
        if (nextUseGameTime == Long.MIN_VALUE) scheduleNext(npc, now);
    }

    boolean isReady(WanderingCultivatorEntity npc, @Nullable LivingEntity target) {
        if (npc == null || target == null || !target.m_6084_() || !struggling
                || npc.m_9236_().f_46443_ || !(npc.m_9236_() instanceof ServerLevel level)
                || !target.m_20148_().equals(trackedTarget)
                || nextUseGameTime == Long.MIN_VALUE
                || level.m_46467_() < nextUseGameTime) return false;
        SimpleContainer inventory = npc.m_35311_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (NpcTalismanRules.isCombatActive(stack) || NpcTalismanRules.isBlockAttach(stack)) {
                return true;
            }
        }
        return false;
    }

    AttemptOutcome attempt(WanderingCultivatorEntity npc, LivingEntity target) {
        // isReady is checked again so attempt is safe to call alone; when it fails, no sequence
        // value is used and the schedule stays as it was.
        if (!isReady(npc, target) || !(npc.m_9236_() instanceof ServerLevel level)) {
            return AttemptOutcome.NOT_ATTEMPTED;
        }
        SimpleContainer inventory = npc.m_35311_();
        List<Action> actions = new ArrayList<>();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (NpcTalismanRules.isCombatActive(stack)) {
                actions.add(new Action(slot, TalismanUseMode.ACTIVE));
            } else if (NpcTalismanRules.isBlockAttach(stack)) {
                actions.add(new Action(slot, TalismanUseMode.ATTACH));
            }
        }
        if (actions.isEmpty()) return AttemptOutcome.NOT_ATTEMPTED;
        // The start index hashes the NPC UUID with the sequence, so the order differs per NPC and
        // per attempt yet comes out the same after a reload with the same sequence.
        int start = deterministicActionIndex(npc.m_20148_(), useSequence, actions.size());
        boolean executed = false;
        for (int offset = 0; offset < actions.size(); offset++) {
            Action action = actions.get((start + offset) % actions.size());
            BlockPos support = action.mode() == TalismanUseMode.ATTACH
                    ? findPassedSupport(npc, level) : null;
            // An attach talisman needs a support block; without one, that entry is skipped and the
            // loop moves to the next action.
            if (action.mode() == TalismanUseMode.ATTACH && support == null) continue;
            if (npc.tryExecuteCarriedTalisman(action.slot(), target, support)) {
                // Recording the support makes findPassedSupport return null while the NPC stays
                // over that column.
                if (support != null) lastAttachmentSupport = support.m_7949_();
                executed = true;
                break;
            }
        }
        // Scheduling happens whether or not a talisman fired, so a failed attempt still waits 20
        // to 100 ticks before the next try.
        scheduleNext(npc, level.m_46467_());
        // attempted is true here even when nothing executed.
        return new AttemptOutcome(true, executed);
    }

    @Nullable
    private BlockPos findPassedSupport(WanderingCultivatorEntity npc, ServerLevel level) {
        BlockPos feet = npc.m_20183_();
        // When the last support matches the NPC's position on the m_123341_ and m_123343_
        // coordinates, no support is offered.
        if (lastAttachmentSupport != null && lastAttachmentSupport.m_123341_() == feet.m_123341_()
                && lastAttachmentSupport.m_123343_() == feet.m_123343_()) {
            return null;
        }
        // Depths 1 to 3 are tried in order; the chunk lookup takes coordinate >> 4 (for example 37
        // >> 4 = 2), and a null result skips that depth without reading its block.
        for (int depth = 1; depth <= 3; depth++) {
            BlockPos candidate = feet.m_6625_(depth);
            if (level.m_7726_().m_7131_(candidate.m_123341_() >> 4,
                    candidate.m_123343_() >> 4) == null) {
                continue;
            }
            BlockState state = level.m_8055_(candidate);
            // The first depth whose state passes both checks is used, the second check being made
            // against the UP face.
            if (!state.m_60795_() && state.m_60783_(level, candidate, Direction.UP)) {
                return candidate;
            }
        }
        return null;
    }

    private void scheduleNext(WanderingCultivatorEntity npc, long now) {
        // Post-increment: the current sequence sets this delay, and the next call uses the
        // following value.
        nextUseGameTime = now + NpcTalismanRules.combatDelayTicks(npc.m_20148_(), useSequence++);
    }

    /**
     * Clears only target tracking; the schedule, the sequence and the last support are kept.
     */
    private void resetTracking() {
        trackedTarget = null;
        trackedTargetStartCombatTick = sampleCombatTick = 0;
        sampledNpcHealth = sampledTargetHealth = 0f;
        struggling = false;
    }

    CompoundTag save(long now) {
        CompoundTag tag = new CompoundTag();
        if (nextUseGameTime != Long.MIN_VALUE) {
            // Stored as the delay left relative to now, clamped to 0..Integer.MAX_VALUE, so a time
            // already passed is saved as 0 and is due at once after loading.
            tag.m_128405_(NBT_NEXT_DELAY, (int) Math.min(Integer.MAX_VALUE,
                    Math.max(0L, nextUseGameTime - now)));
        }
        tag.m_128356_(NBT_SEQUENCE, Math.max(0L, useSequence));
        // Stored as one long and rebuilt with BlockPos.m_122022_ in load.
        if (lastAttachmentSupport != null) tag.m_128356_(NBT_LAST_ATTACH, lastAttachmentSupport.m_121878_());
        return tag;
    }

    void load(CompoundTag tag, long now) {
        // A null tag, or one without NextDelay, leaves nothing scheduled until observe finds a
        // struggle again.
        resetTracking();
        nextUseGameTime = Long.MIN_VALUE;
        useSequence = tag == null ? 0L : Math.max(0L, tag.m_128454_(NBT_SEQUENCE));
        if (tag != null && tag.m_128441_(NBT_NEXT_DELAY)) {
            // The delay is anchored to the caller's now; for example, 40 saved and loaded at now
            // 1000 gives 1040.
            nextUseGameTime = now + Math.max(0, tag.m_128451_(NBT_NEXT_DELAY));
        }
        lastAttachmentSupport = tag != null && tag.m_128441_(NBT_LAST_ATTACH)
                ? BlockPos.m_122022_(tag.m_128454_(NBT_LAST_ATTACH)) : null;
    }

    /**
     * Any one of four conditions is enough once combatTicks reaches 100; for example, a target
     * damage of 0.10 against an NPC damage of 0.16 qualifies, since 0.16 > 0.15.
     */
    static boolean shortTermSampleQualifies(int combatTicks, float targetDamageFraction,
                                            float npcDamageFraction, float targetHealthFraction,
                                            float targetToNpcMaxHealthRatio) {
        if (combatTicks < MIN_COMBAT_TICKS) return false;
        // && binds before ||, so the last two clauses each pair with targetHealthFraction > 0.5.
        return targetDamageFraction <= 0.04f
                || npcDamageFraction > targetDamageFraction + 0.05f
                || targetToNpcMaxHealthRatio > 1.5f && targetHealthFraction > 0.5f
                || combatTicks > 240 && targetHealthFraction > 0.5f;
    }

    /**
     * Counts only health lost, scaled by the maximum; healing, non-finite values or a maximum of
     * zero or less give 0. Example: 20 falling to 14 out of 40 gives 0.15.
     */
    private static float positiveDamageFraction(float before, float after, float maximum) {
        if (!Float.isFinite(before) || !Float.isFinite(after)
                || !Float.isFinite(maximum) || maximum <= 0f) return 0f;
        return Math.max(0f, before - after) / maximum;
    }

    /**
     * Folds the UUID halves and the sequence into one long, then xors its high and low 32 bits;
     * floorMod keeps the result in 0..bound-1 even when the int is negative. A null UUID counts as
     * 0 for both halves.
     */
    private static int deterministicActionIndex(UUID npcId, long sequence, int bound) {
        if (bound <= 1) return 0;
        long most = npcId == null ? 0L : npcId.getMostSignificantBits();
        long least = npcId == null ? 0L : npcId.getLeastSignificantBits();
        long value = most ^ Long.rotateLeft(least, 17) ^ sequence * -7046029254386353131L;
        return Math.floorMod((int) (value ^ (value >>> 32)), bound);
    }

    /**
     * attempted true with success false means the scheduled use was spent but no talisman fired.
     */
    record AttemptOutcome(boolean attempted, boolean success) {
        private static final AttemptOutcome NOT_ATTEMPTED = new AttemptOutcome(false, false);
    }

    /**
     * One candidate inventory slot and the mode it would be used in.
     */
    private record Action(int slot, TalismanUseMode mode) { }
}
