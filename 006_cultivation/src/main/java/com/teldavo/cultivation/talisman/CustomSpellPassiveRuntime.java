/*
 * Runs passive custom spells in two steps. capture scans the current wheel page once per distinct
 * custom spell id and records the first requested trigger each valid passive plan accepts. execute
 * later re-resolves each candidate against live data before spending qi. Both steps go through
 * validCompiled, which recompiles the definition and requires its hash to equal the id, passive
 * mode, and complexity within the balance cap. Per candidate, execute refuses stale, invalid or
 * immortal-force-bound entries, charges qi, runs the effect and refunds on rejection; afterwards
 * it sends at most one shortage or refusal message and, only if qi was spent, syncs, reports and
 * plays the activation effect.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Server-side executor for passive custom spells on the current spell-wheel
 * page.
 *
 * <p>Candidates are captured from the wheel when a trigger fires and are
 * re-resolved against their page and slot before execution. Qi is charged
 * immediately before a passive effect runs and restored if the effect is
 * rejected. Shortage and immortal-force refusal messages are rate-limited per
 * player.</p>
 */
final class CustomSpellPassiveRuntime {
    /**
     * Maps a player UUID to the game time before which no further shortage or immortal-force
     * message is sent. Both feedback methods read and write this one map, so a message of either
     * kind starts the cooldown for both. Entries persist until clearPlayer or clearAll removes
     * them.
     */
    private static final Map<UUID, Long> NEXT_INSUFFICIENT_QI_FEEDBACK_AT =
            new HashMap<>();
    /**
     * Teal dust of scale 1.0, reused for every activation by emitActivation.
     */
    private static final DustParticleOptions ACTIVATION_DUST =
            new DustParticleOptions(new Vector3f(0.10F, 0.78F, 0.78F), 1.0F);

    private CustomSpellPassiveRuntime() {
    }

    /**
     * Snapshot of one wheel slot taken by capture. The constructor throws IllegalArgumentException
     * for an invalid page, a negative slot, a null or empty id or a null trigger; it does not
     * check the slot's upper bound, which execute covers by re-resolving the slot.
     */
    record Candidate(int page, int slot, String spellId, TalismanTriggerType trigger) {
        Candidate {
            if (!CultivationData.isValidSpellWheelPage(page) || slot < 0
                    || spellId == null || spellId.isEmpty() || trigger == null) {
                throw new IllegalArgumentException(
                        "Custom passive candidate is incomplete");
            }
        }
    }

    /**
     * INSUFFICIENT_QI also covers a computed cost of zero or less, not only a real shortage.
     * REJECTED covers a page change, a slot now holding another spell, an invalid plan, an
     * immortal-force requirement and a refusal by the executor.
     */
    enum Outcome { EXECUTED, INSUFFICIENT_QI, REJECTED }

    /**
     * qiCost is 0 for rejections decided before pricing and the computed cost otherwise; qiAfter
     * is the player's qi right after that step, after any refund. feedbackSent is true on at most
     * one entry, the first INSUFFICIENT_QI one, when the shortage message was actually sent.
     */
    record Execution(
            Candidate candidate, Outcome outcome, long qiCost, long qiAfter,
            boolean feedbackSent) {
    }

    record Summary(List<Execution> executions, long qiSpent) {
        Summary {
            // List.copyOf makes the list unmodifiable and throws on null elements; a null list
            // becomes empty.
            executions = executions == null ? List.of() : List.copyOf(executions);
            qiSpent = Math.max(0L, qiSpent);
        }

        /**
         * Distinct ids of EXECUTED entries only, returned as an unmodifiable set.
         */
        Set<String> successfulSpellIds() {
            Set<String> successful = new HashSet<>();
            for (Execution execution : executions) {
                if (execution.outcome() == Outcome.EXECUTED) {
                    successful.add(execution.candidate().spellId());
                }
            }
            return Set.copyOf(successful);
        }
    }

    static List<Candidate> capture(
            CultivationData data, TalismanTriggerType... triggers) {
        if (data == null || triggers == null || triggers.length == 0) {
            return List.of();
        }
        List<Candidate> candidates = new ArrayList<>();
        // An id is marked as seen before its trigger is tested, so a spell placed in several slots
        // yields at most one candidate, from its lowest slot.
        Set<String> seen = new HashSet<>();
        int page = data.getSpellWheelPage();
        for (int slot = 0; slot < data.getSpellWheelSlotCount(); slot++) {
            UnifiedSpellLoadout.Entry entry =
                    UnifiedSpellLoadout.resolve(data, page, slot);
            if (entry.kind() != UnifiedSpellLoadout.Kind.CUSTOM
                    || !seen.add(entry.id())) {
                continue;
            }
            // Returns the first trigger in the caller's argument order that the plan accepts, so
            // that order decides which trigger the candidate carries.
            TalismanTriggerType matched =
                    matchingTrigger(entry.custom(), triggers);
            if (matched != null) {
                candidates.add(new Candidate(page, slot, entry.id(), matched));
            }
        }
        return List.copyOf(candidates);
    }

    static Summary execute(
            ServerPlayer player, List<Candidate> candidates,
            TalismanExecutionGuard.Context context,
            @Nullable LivingEntity triggerTarget,
            @Nullable Vec3 activationOrigin) {
        if (player == null || candidates == null || candidates.isEmpty()) {
            return new Summary(List.of(), 0L);
        }
        // Without the capability nothing is charged and no feedback is sent.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return new Summary(List.of(), 0L);
        }

        List<Execution> executions = new ArrayList<>();
        long qiSpent = 0L;
        // Only the first shortage is kept, so the single shortage message names that spell with
        // its cost and the qi held before the attempt.
        CustomSpellDefinition firstInsufficient = null;
        long firstInsufficientCost = 0L;
        long firstInsufficientQi = 0L;
        Spell firstImmortalForceRefusal = null;
        for (Candidate candidate : candidates) {
            // The player changed wheel page after capture, so the candidate is dropped without any
            // charge.
            if (data.getSpellWheelPage() != candidate.page()) {
                executions.add(new Execution(
                        candidate, Outcome.REJECTED, 0L, data.getCurrentQi(), false));
                continue;
            }
            UnifiedSpellLoadout.Entry live =
                    UnifiedSpellLoadout.resolve(
                            data, candidate.page(), candidate.slot());
            // If the slot now holds a non-custom entry or a different custom id, definition is
            // null and validCompiled rejects it below.
            CustomSpellDefinition definition =
                    live.kind() == UnifiedSpellLoadout.Kind.CUSTOM
                            && candidate.spellId().equals(live.id())
                            ? live.custom() : null;
            CompiledTalismanPlan compiled =
                    validCompiled(definition, candidate.trigger());
            if (compiled == null) {
                executions.add(new Execution(
                        candidate, Outcome.REJECTED, 0L, data.getCurrentQi(), false));
                continue;
            }
            // Checked before pricing, so a spell refused for immortal force never touches qi.
            Optional<Spell> needsImmortalForce =
                    TalismanManifestationSpellLinks.firstNeedingImmortalForce(
                            data, definition.plan().glyphs());
            if (needsImmortalForce.isPresent()) {
                executions.add(new Execution(
                        candidate, Outcome.REJECTED, 0L, data.getCurrentQi(), false));
                if (firstImmortalForceRefusal == null) {
                    firstImmortalForceRefusal = needsImmortalForce.get();
                }
                continue;
            }

            long cost = SpellBalanceTable.customSpellCastQiCost(
                    player, compiled.qiCost());
            long before = data.getCurrentQi();
            // The order matters: a non-positive cost is refused before any comparison, and the
            // balance is compared before consumeQi is called. Example: 40 qi and a cost of 50
            // records INSUFFICIENT_QI with qiCost 50, qiAfter 40 and remembers 40 as the qi shown
            // in the message.
            if (cost <= 0L || before < cost || !data.consumeQi(cost)) {
                executions.add(new Execution(
                        candidate, Outcome.INSUFFICIENT_QI,
                        cost, data.getCurrentQi(), false));
                if (firstInsufficient == null) {
                    firstInsufficient = definition;
                    firstInsufficientCost = cost;
                    firstInsufficientQi = before;
                }
                continue;
            }
            // A refusal here refunds the charge through restoreQi, so only effects that ran count
            // toward qiSpent.
            if (!TalismanExecutor.executePassiveSpell(
                    player, definition.plan(), candidate.trigger(), context,
                    triggerTarget, activationOrigin)) {
                data.restoreQi(cost);
                executions.add(new Execution(
                        candidate, Outcome.REJECTED, cost,
                        data.getCurrentQi(), false));
                continue;
            }
            // Sums with saturation instead of wrapping past Long.MAX_VALUE.
            qiSpent = saturatingAdd(qiSpent, cost);
            executions.add(new Execution(
                    candidate, Outcome.EXECUTED, cost, data.getCurrentQi(), false));
        }

        // Short-circuits when no shortage happened; sendInsufficientFeedback also returns false
        // during its cooldown or when no game time is available.
        boolean insufficientFeedback = firstInsufficient != null
                && sendInsufficientFeedback(
                        player, firstInsufficient,
                        firstInsufficientCost, firstInsufficientQi);
        if (insufficientFeedback) {
            markFirstInsufficientFeedback(executions);
        } else if (firstImmortalForceRefusal != null && qiSpent == 0L) {
            sendImmortalForceFeedback(
                    player, firstImmortalForceRefusal, data.getRealm());
        }
        // Sync, success message and activation effect all depend on at least one executed spell;
        // the success message is further suppressed when a shortage message was sent in the same
        // call.
        if (qiSpent > 0L) {
            CapabilityEvents.syncToClient(player);
            sendSuccessFeedback(player, executions, qiSpent, insufficientFeedback);
            emitActivation(player);
        }
        return new Summary(executions, qiSpent);
    }

    private static TalismanTriggerType matchingTrigger(
            CustomSpellDefinition definition, TalismanTriggerType... triggers) {
        // A null required trigger makes validCompiled check only the plan itself; triggers are
        // then tried in order, skipping nulls.
        CompiledTalismanPlan compiled = validCompiled(definition, null);
        if (compiled == null) return null;
        for (TalismanTriggerType trigger : triggers) {
            if (trigger != null && compiled.acceptsTrigger(trigger)) {
                return trigger;
            }
        }
        return null;
    }

    @Nullable
    private static CompiledTalismanPlan validCompiled(
            @Nullable CustomSpellDefinition definition,
            @Nullable TalismanTriggerType requiredTrigger) {
        if (definition == null
                || definition.useMode() != TalismanUseMode.PASSIVE) {
            return null;
        }
        // Only IllegalArgumentException from compile is turned into null; any other exception
        // reaches the caller.
        try {
            CompiledTalismanPlan compiled = definition.compile();
            return definition.id().equals(compiled.canonicalHash())
                    && compiled.useMode() == TalismanUseMode.PASSIVE
                    && compiled.complexityCost() <= SpellBalanceTable.SPELL_MAX_COMPLEXITY_COST
                    && (requiredTrigger == null
                            || compiled.acceptsTrigger(requiredTrigger))
                    ? compiled : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static boolean sendInsufficientFeedback(
            ServerPlayer player, CustomSpellDefinition definition,
            long cost, long currentQi) {
        // At most one message per player every 600 ticks of overworld time.
        long now = sharedGameTime(player);
        UUID playerId = player.m_20148_();
        // No game time means no message and false, so the caller treats the shortage as
        // unreported.
        if (now == Long.MIN_VALUE) return false;
        // getOrDefault with Long.MIN_VALUE lets a player's first message through. Example: sent at
        // time 1000 sets 1600; a call at 1599 is suppressed, one at 1600 is sent.
        if (now >= NEXT_INSUFFICIENT_QI_FEEDBACK_AT
                .getOrDefault(playerId, Long.MIN_VALUE)) {
            NEXT_INSUFFICIENT_QI_FEEDBACK_AT.put(playerId, now + 600L);
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.custom_spell."
                            + "passive_insufficient_qi",
                    definition.displayName(), cost, currentQi)
                    .m_130940_(ChatFormatting.RED), true);
            return true;
        }
        return false;
    }

    /**
     * Uses the same cooldown map and the same 600-tick window as the shortage message, but reports
     * nothing back to the caller.
     */
    private static void sendImmortalForceFeedback(
            ServerPlayer player, Spell spell, @Nullable Realm realm) {
        long now = sharedGameTime(player);
        UUID playerId = player.m_20148_();
        if (now == Long.MIN_VALUE) return;
        if (now >= NEXT_INSUFFICIENT_QI_FEEDBACK_AT
                .getOrDefault(playerId, Long.MIN_VALUE)) {
            NEXT_INSUFFICIENT_QI_FEEDBACK_AT.put(playerId, now + 600L);
            player.m_5661_(ImmortalForce.spellRefusal(spell, realm)
                    .m_6881_().m_130940_(ChatFormatting.RED), true);
        }
    }

    private static void sendSuccessFeedback(
            ServerPlayer player, List<Execution> executions, long qiSpent,
            boolean insufficientFeedback) {
        // When a shortage message was sent in this call, no success message follows.
        if (insufficientFeedback) return;
        List<Execution> successful = executions.stream()
                .filter(execution -> execution.outcome() == Outcome.EXECUTED)
                .toList();
        if (successful.size() == 1) {
            // The definition is looked up again by id from the player's data; if the lookup fails,
            // the multiple-spell message is sent with a count of 1.
            CustomSpellDefinition definition =
                    CultivationCapability.get(player)
                            .flatMap(data -> data.findCustomSpell(
                                    successful.get(0).candidate().spellId()))
                            .orElse(null);
            if (definition != null) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.custom_spell."
                                + "passive_triggered",
                        definition.displayName(), qiSpent)
                        .m_130940_(ChatFormatting.AQUA), true);
                return;
            }
        }
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.custom_spell."
                        + "passive_triggered_multiple",
                successful.size(), qiSpent)
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /**
     * Replaces only the first INSUFFICIENT_QI entry, which is the one whose spell the shortage
     * message named, since records cannot be changed in place.
     */
    private static void markFirstInsufficientFeedback(
            List<Execution> executions) {
        for (int index = 0; index < executions.size(); index++) {
            Execution execution = executions.get(index);
            if (execution.outcome() == Outcome.INSUFFICIENT_QI) {
                executions.set(index, new Execution(
                        execution.candidate(), execution.outcome(),
                        execution.qiCost(), execution.qiAfter(), true));
                return;
            }
        }
    }

    /**
     * Sends the dust particles and a sound in the player sound source at the player's position;
     * execute calls it only after qi was spent.
     */
    private static void emitActivation(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        level.m_8767_(ACTIVATION_DUST, player.m_20185_(),
                player.m_20186_() + 1.0D, player.m_20189_(), 12,
                0.32D, 0.52D, 0.32D, 0.015D);
        level.m_5594_(null, player.m_20183_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 0.66F, 1.42F);
    }

    /**
     * Returns Long.MIN_VALUE when the player, its server or the level reached through the server
     * is null; both feedback methods treat that value as "send nothing".
     */
    private static long sharedGameTime(ServerPlayer player) {
        return player == null || player.m_20194_() == null
                || player.m_20194_().m_129783_() == null
                ? Long.MIN_VALUE
                : player.m_20194_().m_129783_().m_46467_();
    }

    private static long saturatingAdd(long left, long right) {
        // Only a positive right operand is guarded; execute only passes costs above zero. Example:
        // left Long.MAX_VALUE - 5 and right 10 gives Long.MAX_VALUE.
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }

    /**
     * Removes a player's cooldown entry; a null id is ignored.
     */
    static void clearPlayer(UUID playerId) {
        if (playerId != null) NEXT_INSUFFICIENT_QI_FEEDBACK_AT.remove(playerId);
    }

    static void clearAll() {
        NEXT_INSUFFICIENT_QI_FEEDBACK_AT.clear();
    }
}
