/*
 * Collects the passive custom spells on the player's current spell-wheel page that answer a
 * trigger, then runs them, charging Qi for each one. Callers take a snapshot with capture and
 * later pass it to execute, which re-reads each slot from live data and rejects any entry whose
 * page or spell has changed since then. Every spell that runs reduces the player's Qi, and a spell
 * whose execution fails gets its Qi back. Insufficient-Qi messages are throttled per player
 * through a static map that clearPlayer and clearAll reset.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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

final class CustomSpellPassiveRuntime {
    /**
     * Per-player game time before which another insufficient-Qi message is suppressed; it is
     * shared by all calls and only cleared through clearPlayer or clearAll.
     */
    private static final Map<UUID, Long> NEXT_INSUFFICIENT_QI_FEEDBACK_AT = new HashMap<>();
    /**
     * Colored dust with scale 1.0, used by emitActivation around the player when a batch spends
     * Qi.
     */
    private static final DustParticleOptions ACTIVATION_DUST =
            new DustParticleOptions(new Vector3f(0.10F, 0.78F, 0.78F), 1.0F);

    private CustomSpellPassiveRuntime() {
    }

    /**
     * One captured spell occurrence: the page and slot it was read from, its spell id and the
     * first trigger it accepted.
     */
    record Candidate(int page, int slot, String spellId, TalismanTriggerType trigger) {
        Candidate {
            // Rejects an invalid wheel page, a negative slot, a null or empty id or a null
            // trigger, so execute can rely on every field.
            if (!CultivationData.isValidSpellWheelPage(page) || slot < 0
                    || spellId == null || spellId.isEmpty() || trigger == null) {
                throw new IllegalArgumentException("Custom passive candidate is incomplete");
            }
        }
    }

    enum Outcome {
        EXECUTED,
        INSUFFICIENT_QI,
        REJECTED
    }

    /**
     * Result of one candidate. qiCost is zero for page or plan rejections, and qiAfter is the
     * player's Qi right after that candidate was handled.
     */
    record Execution(
            Candidate candidate,
            Outcome outcome,
            long qiCost,
            long qiAfter,
            boolean feedbackSent
    ) {
    }

    record Summary(List<Execution> executions, long qiSpent) {
        Summary {
            // A null list becomes empty, and the copy keeps later changes to the caller's list out
            // of the summary.
            executions = executions == null ? List.of() : List.copyOf(executions);
            qiSpent = Math.max(0L, qiSpent);
        }

        /**
         * Ids of the candidates that ran; a spell that ran and another that failed with the same
         * id still yields the id once.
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

    /**
     * Captures only configured slots visible at trigger-start. Later equips and page changes cannot
     * alter the same hook's batch through live data.
     */
    static List<Candidate> capture(CultivationData data, TalismanTriggerType... triggers) {
        // A null or empty trigger list cannot match anything, so nothing is captured.
        if (data == null || triggers == null || triggers.length == 0) {
            return List.of();
        }

        List<Candidate> candidates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int page = data.getSpellWheelPage();
        // Scans the eight slots of the page active now; a later page change cannot add slots to
        // this batch.
        for (int slot = 0; slot < 8; slot++) {
            UnifiedSpellLoadout.Entry entry = UnifiedSpellLoadout.resolve(data, page, slot);
            // Skips non-custom entries and repeated ids, so a spell placed in slots 2 and 5 yields
            // one candidate, at slot 2.
            if (entry.kind() != UnifiedSpellLoadout.Kind.CUSTOM || !seen.add(entry.id())) {
                continue;
            }
            // Takes the first trigger in argument order that the spell's plan accepts; a spell
            // with none is dropped.
            TalismanTriggerType matched = matchingTrigger(entry.custom(), triggers);
            if (matched != null) {
                candidates.add(new Candidate(page, slot, entry.id(), matched));
            }
        }
        return List.copyOf(candidates);
    }

    /**
     * Executes the captured candidates in order, charging Qi per successful spell and refunding
     * spells whose execution fails.
     */
    static Summary execute(
            ServerPlayer player,
            List<Candidate> candidates,
            TalismanExecutionGuard.Context context,
            @Nullable LivingEntity triggerTarget,
            @Nullable Vec3 activationOrigin
    ) {
        if (player == null || candidates == null || candidates.isEmpty()) {
            return new Summary(List.of(), 0L);
        }
        // Without cultivation data there is no Qi to charge, so nothing runs.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return new Summary(List.of(), 0L);
        }

        List<Execution> executions = new ArrayList<>();
        long qiSpent = 0L;
        CustomSpellDefinition firstInsufficient = null;
        long firstInsufficientCost = 0L;
        long firstInsufficientQi = 0L;
        for (Candidate candidate : candidates) {
            // The player switched pages after capture; the candidate is rejected without cost.
            if (data.getSpellWheelPage() != candidate.page()) {
                executions.add(new Execution(candidate, Outcome.REJECTED, 0L, data.getCurrentQi(), false));
                continue;
            }
            // Refresh after the mutation-safe candidate snapshot so a same-batch loadout change or
            // deletion prevents the stale occurrence rather than consuming an unintended replacement.
            UnifiedSpellLoadout.Entry live = UnifiedSpellLoadout.resolve(data, candidate.page(), candidate.slot());
            // The live slot must still hold the same custom spell id; otherwise the definition is
            // null and validCompiled rejects it.
            CustomSpellDefinition definition = live.kind() == UnifiedSpellLoadout.Kind.CUSTOM
                    && candidate.spellId().equals(live.id()) ? live.custom() : null;
            CompiledTalismanPlan compiled = validCompiled(definition, candidate.trigger());
            if (compiled == null) {
                executions.add(new Execution(candidate, Outcome.REJECTED, 0L, data.getCurrentQi(), false));
                continue;
            }
            // The table turns the plan's base Qi cost into the cost charged per cast.
            long cost = SpellBalanceTable.customSpellCastQiCost(compiled.qiCost());
            // Qi before charging is kept for the insufficient-Qi message, which shows what the
            // player had.
            long before = data.getCurrentQi();
            // A nonpositive cost, too little Qi or a failed consume all count as INSUFFICIENT_QI;
            // only the first one is remembered for the message.
            if (cost <= 0L || before < cost || !data.consumeQi(cost)) {
                executions.add(new Execution(candidate, Outcome.INSUFFICIENT_QI, cost, data.getCurrentQi(), false));
                if (firstInsufficient == null) {
                    firstInsufficient = definition;
                    firstInsufficientCost = cost;
                    firstInsufficientQi = before;
                }
                continue;
            }

            if (!TalismanExecutor.executePassiveSpell(
                    player, definition.plan(), candidate.trigger(),
                    context, triggerTarget, activationOrigin)) {
                // Restore only this unsuccessful passive's reservation; independent passives that
                // already mutated the world remain correctly paid by their own summary entries.
                data.restoreQi(cost);
                executions.add(new Execution(candidate, Outcome.REJECTED, cost, data.getCurrentQi(), false));
                continue;
            }
            // Saturates so that a large batch cannot overflow the total spent.
            qiSpent = saturatingAdd(qiSpent, cost);
            executions.add(new Execution(candidate, Outcome.EXECUTED, cost, data.getCurrentQi(), false));
        }

        // The insufficient message may still be suppressed by the per-player cooldown, in which
        // case no execution is flagged.
        boolean insufficientFeedback = firstInsufficient != null
                && sendInsufficientFeedback(
                player, firstInsufficient, firstInsufficientCost, firstInsufficientQi);
        if (insufficientFeedback) {
            markFirstInsufficientFeedback(executions);
        }
        // Sync, success message and particles happen only when at least one spell was paid for; a
        // batch that only failed changes no Qi.
        if (qiSpent > 0L) {
            CapabilityEvents.syncToClient(player);
            sendSuccessFeedback(player, executions, qiSpent, insufficientFeedback);
            emitActivation(player);
        }
        return new Summary(executions, qiSpent);
    }

    private static TalismanTriggerType matchingTrigger(
            CustomSpellDefinition definition,
            TalismanTriggerType... triggers
    ) {
        // A null trigger means only general validity is checked here; trigger matching happens in
        // the loop below.
        CompiledTalismanPlan compiled = validCompiled(definition, null);
        if (compiled == null) {
            return null;
        }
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
            @Nullable TalismanTriggerType requiredTrigger
    ) {
        // Only passive definitions can run here; an active spell in the wheel is never captured.
        if (definition == null || definition.useMode() != TalismanUseMode.PASSIVE) {
            return null;
        }
        try {
            CompiledTalismanPlan compiled = definition.compile();
            // A definition whose id differs from its compiled plan's canonical hash, whose
            // compiled mode is not passive, whose complexity exceeds 12 or that does not accept
            // the required trigger is rejected.
            return definition.id().equals(compiled.canonicalHash())
                    && compiled.useMode() == TalismanUseMode.PASSIVE
                    && compiled.complexityCost() <= 12
                    && (requiredTrigger == null || compiled.acceptsTrigger(requiredTrigger))
                    ? compiled : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static boolean sendInsufficientFeedback(
            ServerPlayer player,
            CustomSpellDefinition definition,
            long cost,
            long currentQi
    ) {
        // Long.MIN_VALUE marks that no game time was available, and then no message is sent.
        long now = sharedGameTime(player);
        UUID playerId = player.m_20148_();
        if (now == Long.MIN_VALUE
                || now < NEXT_INSUFFICIENT_QI_FEEDBACK_AT.getOrDefault(playerId, Long.MIN_VALUE)) {
            return false;
        }
        // Sets a 600-tick cooldown: a message at time 1000 blocks further ones until 1600, so a
        // failure at 1599 stays silent and one at 1600 is reported.
        NEXT_INSUFFICIENT_QI_FEEDBACK_AT.put(playerId, now + 600L);
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.custom_spell.passive_insufficient_qi",
                definition.displayName(), cost, currentQi).m_130940_(ChatFormatting.RED), true);
        return true;
    }

    private static void sendSuccessFeedback(
            ServerPlayer player,
            List<Execution> executions,
            long qiSpent,
            boolean insufficientFeedback
    ) {
        // When the insufficient-Qi message went out, the success message is skipped.
        if (insufficientFeedback) {
            return;
        }
        List<Execution> successful = executions.stream()
                .filter(execution -> execution.outcome() == Outcome.EXECUTED)
                .toList();
        // A single success is named by its spell; if its definition cannot be found, this falls
        // through to the count message.
        if (successful.size() == 1) {
            CustomSpellDefinition definition = CultivationCapability.get(player)
                    .flatMap(data -> data.findCustomSpell(successful.get(0).candidate().spellId()))
                    .orElse(null);
            if (definition != null) {
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.custom_spell.passive_triggered",
                        definition.displayName(), qiSpent).m_130940_(ChatFormatting.AQUA), true);
                return;
            }
        }
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.custom_spell.passive_triggered_multiple",
                successful.size(), qiSpent).m_130940_(ChatFormatting.AQUA), true);
    }

    /**
     * Flags the first insufficient-Qi execution as the one whose feedback was sent.
     */
    private static void markFirstInsufficientFeedback(List<Execution> executions) {
        // Records are immutable, so the flagged entry replaces the original in the mutable list
        // built by execute.
        for (int index = 0; index < executions.size(); index++) {
            Execution execution = executions.get(index);
            if (execution.outcome() == Outcome.INSUFFICIENT_QI) {
                executions.set(index, new Execution(
                        execution.candidate(), execution.outcome(), execution.qiCost(),
                        execution.qiAfter(), true));
                return;
            }
        }
    }

    /**
     * Spawns 12 dust particles about one block above the player's position and plays a sound
     * there.
     */
    private static void emitActivation(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        level.m_8767_(ACTIVATION_DUST,
                player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                12, 0.32D, 0.52D, 0.32D, 0.015D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.66F, 1.42F);
    }

    private static long sharedGameTime(ServerPlayer player) {
        // Returns Long.MIN_VALUE when the player, its server or the level read from it is missing,
        // which sendInsufficientFeedback treats as no time.
        return player == null || player.m_20194_() == null || player.m_20194_().m_129783_() == null
                ? Long.MIN_VALUE
                : player.m_20194_().m_129783_().m_46467_();
    }

    private static long saturatingAdd(long left, long right) {
        // Clamps at Long.MAX_VALUE: left = Long.MAX_VALUE - 5 and right = 10 give Long.MAX_VALUE
        // instead of wrapping negative.
        if (right > 0L && left > Long.MAX_VALUE - right) {
            return Long.MAX_VALUE;
        }
        return left + right;
    }

    /**
     * Drops one player's message cooldown so a returning player is not held by an old time.
     */
    static void clearPlayer(UUID playerId) {
        if (playerId != null) {
            NEXT_INSUFFICIENT_QI_FEEDBACK_AT.remove(playerId);
        }
    }

    /**
     * Clears every player's cooldown at once.
     */
    static void clearAll() {
        NEXT_INSUFFICIENT_QI_FEEDBACK_AT.clear();
    }
}
