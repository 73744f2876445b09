/*
 * Decides on the server what a left click with an active treasure does. handleInput checks the
 * reported hotbar slot, stack, ability and context against the live player, then either activates
 * the ability at once or, for an entity click, arms a short-lived melee intent keyed by the
 * player's UUID. schedulePendingCooldownFreeMelee later consumes that intent when the matching
 * AttackEntityEvent arrives and queues the activation on DeferredServerTickQueue. The two static
 * maps hold per-player state across calls, and clearPlayer empties both for one player.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.event.DeferredServerTickQueue;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.weapon.TieredWeapon;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/** Server authority for active treasures emitted from the vanilla left-click path. */
public final class TreasureLeftClickService {
    /**
     * Message key for every rejection except the cooldown and qi cases.
     */
    private static final String INVALID_STATE =
            "message.teldavo_cultivation.treasure.invalid_state";
    /**
     * An intent armed at game time 50 expires at 52; the later check treats expiresAt <= now as
     * expired, so only an attack at time 50 or 51 can use it.
     */
    private static final int MELEE_INTENT_LIFETIME_TICKS = 2;

    /**
     * At most one armed intent per player UUID; arming again replaces the previous intent, and
     * each successful immediate activation removes it.
     */
    private static final Map<UUID, PendingMeleeIntent> PENDING_MELEE = new HashMap<>();
    /**
     * Window, in game ticks, measured from the last BLOCK_START that was admitted.
     */
    private static final int BLOCK_START_DEBOUNCE_TICKS = 10;
    private static final Map<UUID, Long> LAST_BLOCK_START = new HashMap<>();

    private TreasureLeftClickService() {
    }

    /**
     * ARMED_MELEE means nothing has fired yet; the ability waits for the matching attack event.
     */
    public enum Status {
        ACTIVATED,
        ARMED_MELEE,
        REJECTED
    }

    /**
     * Every result carries an ActivationResult: an armed intent carries ok(), and a rejection
     * carries either a fail with a message key or the failed activation itself.
     */
    public record InputResult(Status status, TreasureAbilityService.ActivationResult activation) {
        private static InputResult activated(TreasureAbilityService.ActivationResult activation) {
            return new InputResult(Status.ACTIVATED, activation);
        }

        private static InputResult armed() {
            return new InputResult(Status.ARMED_MELEE, TreasureAbilityService.ActivationResult.ok());
        }

        private static InputResult rejected(String messageKey) {
            return new InputResult(
                    Status.REJECTED,
                    TreasureAbilityService.ActivationResult.fail(messageKey));
        }

        private static InputResult rejected(TreasureAbilityService.ActivationResult activation) {
            return new InputResult(Status.REJECTED, activation);
        }
    }

    /**
     * Snapshot of what the player had and aimed at when the intent was armed; both the entity id
     * and the UUID must match the attacked entity.
     */
    private record PendingMeleeIntent(
            int selectedHotbarSlot,
            ItemStack expectedMainHand,
            TreasureAbility ability,
            int targetEntityId,
            UUID targetUuid,
            long expiresAt) {
        /**
         * The record keeps the stack returned by m_41777_ rather than the caller's instance, and
         * sameStack later compares the live hand against this stored value.
         */
        private PendingMeleeIntent {
            expectedMainHand = expectedMainHand.m_41777_();
        }
    }

    /**
     * Revalidates the live player state against the expected input and dispatches the
     * left-click ability, or arms a melee intent for entity clicks.
     */
    public static InputResult handleInput(
            ServerPlayer player,
            int expectedSelectedHotbarSlot,
            ItemStack expectedMainHand,
            TreasureAbility expectedAbility,
            TreasureLeftClickContext clickContext,
            int expectedTargetEntityId) {
        // Rejects null arguments, a slot outside 0 to 8, a slot that differs from the player's
        // live selection, and an expected stack that fails the m_41619_ or m_41613_ checks.
        if (player == null
                || clickContext == null
                || expectedAbility == null
                || expectedMainHand == null
                || expectedMainHand.m_41619_()
                || expectedMainHand.m_41613_() != 1
                || expectedSelectedHotbarSlot < 0
                || expectedSelectedHotbarSlot >= 9
                || player.m_150109_().f_35977_ != expectedSelectedHotbarSlot) {
            return InputResult.rejected(INVALID_STATE);
        }

        ItemStack liveMainHand = player.m_21205_();
        // The live main hand must equal the reported stack, be both ActiveTreasureEquipment and
        // TieredWeapon, and bind exactly the reported left-click ability.
        if (!sameStack(liveMainHand, expectedMainHand)
                || !(liveMainHand.m_41720_() instanceof ActiveTreasureEquipment treasure)
                || treasure.leftClickAbility() != expectedAbility
                || !(liveMainHand.m_41720_() instanceof TieredWeapon)) {
            return InputResult.rejected(INVALID_STATE);
        }

        // Checks run in a fixed order so that the player sees the cooldown message before the qi
        // message, and the debounce below is reached only after every earlier check passes.
        if (!TreasureAbilityService.canBeginActivation(player)) {
            return InputResult.rejected(INVALID_STATE);
        }
        if (!EquipmentProcCooldowns.isReady(player, liveMainHand, expectedAbility)) {
            return InputResult.rejected("message.teldavo_cultivation.treasure.cooldown");
        }
        if (!TreasureAbilityService.canAffordActivation(player, expectedAbility)) {
            return InputResult.rejected("message.teldavo_cultivation.treasure.not_enough_qi");
        }
        // Placed last because admitBlockStart records the time it admits, so a click rejected for
        // cooldown or qi does not open a new debounce window.
        if (clickContext == TreasureLeftClickContext.BLOCK_START && !admitBlockStart(player)) {
            return InputResult.rejected(INVALID_STATE);
        }

        // Ranged abilities fire immediately even on an entity click, and success removes any armed
        // intent.
        if (clickContext == TreasureLeftClickContext.ENTITY
                && isRangedLeftClickAbility(expectedAbility)) {
            TreasureAbilityService.ActivationResult onEntity =
                    TreasureAbilityService.activate(player, expectedAbility, liveMainHand);
            if (!onEntity.success()) {
                return InputResult.rejected(onEntity);
            }
            PENDING_MELEE.remove(player.m_20148_());
            return InputResult.activated(onEntity);
        }

        // Other entity clicks only arm an intent, and only when the id resolves to a LivingEntity
        // in this ServerLevel that canUseAtTarget accepts.
        if (clickContext == TreasureLeftClickContext.ENTITY) {
            if (!(player.m_9236_() instanceof ServerLevel level)
                    || !(level.m_6815_(expectedTargetEntityId) instanceof LivingEntity target)
                    || !TreasureAbilityService.canUseAtTarget(
                            player,
                            expectedAbility,
                            target)) {
                return InputResult.rejected(INVALID_STATE);
            }
            long now = sharedGameTime(player);
            PENDING_MELEE.put(player.m_20148_(), new PendingMeleeIntent(
                    expectedSelectedHotbarSlot,
                    liveMainHand,
                    expectedAbility,
                    target.m_19879_(),
                    target.m_20148_(),
                    now + MELEE_INTENT_LIFETIME_TICKS));
            return InputResult.armed();
        }

        // Non-entity contexts must report -1 as the target id; any other value is an inconsistent
        // request.
        if (expectedTargetEntityId != -1) {
            return InputResult.rejected(INVALID_STATE);
        }
        TreasureAbilityService.ActivationResult activation =
                TreasureAbilityService.activate(player, expectedAbility, liveMainHand);
        if (!activation.success()) {
            return InputResult.rejected(activation);
        }
        PENDING_MELEE.remove(player.m_20148_());
        return InputResult.activated(activation);
    }

    /**
     * Consumes the player's pending melee intent on an attack and defers the
     * cooldown-free melee ability to the server tick queue.
     */
    public static void schedulePendingCooldownFreeMelee(AttackEntityEvent event) {
        // Only server players can hold an intent, so any other attacker is ignored.
        if (event == null || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PendingMeleeIntent pending = PENDING_MELEE.get(player.m_20148_());
        if (pending == null) {
            return;
        }
        // A cancelled attack drops the intent; remove(key, value) deletes only this exact intent
        // object.
        if (event.isCanceled()) {
            PENDING_MELEE.remove(player.m_20148_(), pending);
            return;
        }
        // Intents for other abilities stay in the map; they are not consumed here.
        if (!isCooldownFreeMelee(pending.ability())) {
            return;
        }
        // The intent is removed before validation, so an attack that fails any of the checks below
        // still uses it up.
        PENDING_MELEE.remove(player.m_20148_(), pending);

        // The attack must land before expiry, on the same entity by id and UUID, with the same
        // hotbar slot selected.
        if (!(event.getTarget() instanceof LivingEntity target)
                || pending.expiresAt() <= sharedGameTime(player)
                || pending.targetEntityId() != target.m_19879_()
                || !pending.targetUuid().equals(target.m_20148_())
                || player.m_150109_().f_35977_ != pending.selectedHotbarSlot()) {
            return;
        }

        ItemStack liveMainHand = player.m_21205_();
        if (!sameStack(liveMainHand, pending.expectedMainHand())
                || !(liveMainHand.m_41720_() instanceof ActiveTreasureEquipment treasure)
                || treasure.leftClickAbility() != pending.ability()) {
            return;
        }

        // Captured now, so the queued task acts on this value and shows its m_41786_ even if the
        // hand changes before the tick runs.
        ItemStack authorizedSource = liveMainHand.m_41777_();
        TreasureAbility ability = pending.ability();
        DeferredServerTickQueue.schedule(() -> {
            // Checked again when the task runs: a cancellation after scheduling, a dead or removed
            // player or target, or the two being in different levels stops the activation.
            if (event.isCanceled()
                    || !player.m_6084_()
                    || player.m_213877_()
                    || !target.m_6084_()
                    || target.m_213877_()
                    || player.m_9236_() != target.m_9236_()
                    || !(player.m_9236_() instanceof ServerLevel)) {
                return;
            }
            TreasureAbilityService.ActivationResult result = TreasureAbilityService.activate(
                    player,
                    ability,
                    authorizedSource,
                    target);
            // Only a successful activation sends the activated message; a failure sends nothing
            // from here.
            if (result.success()) {
                player.m_5661_(
                        Component.m_237110_(
                                "message.teldavo_cultivation.treasure.activated",
                                new Object[]{authorizedSource.m_41786_()}),
                        true);
            }
        });
    }

    /**
     * Removes both per-player entries so neither map keeps any state for this player; a null
     * player is ignored.
     */
    public static void clearPlayer(ServerPlayer player) {
        if (player != null) {
            PENDING_MELEE.remove(player.m_20148_());
            LAST_BLOCK_START.remove(player.m_20148_());
        }
    }

    /**
     * Per-player debounce for BLOCK_START clicks: rejects a start that arrives within
     * {@code BLOCK_START_DEBOUNCE_TICKS} of the last accepted one. Returns {@code true}
     * if this start should emit the treasure.
     */
    private static boolean admitBlockStart(ServerPlayer player) {
        long now = sharedGameTime(player);
        Long last = LAST_BLOCK_START.get(player.m_20148_());
        // With last = 100, a start at 105 is rejected (5 < 10) and 110 is admitted; a start
        // earlier than the last one is also admitted, since now >= last fails.
        if (last != null && now >= last && now - last < BLOCK_START_DEBOUNCE_TICKS) {
            return false;
        }
        // Only admitted starts are recorded, so rejected clicks never extend the window.
        LAST_BLOCK_START.put(player.m_20148_(), now);
        return true;
    }

    /**
     * GameTest-only helper that makes a pending melee intent expire immediately.
     */
    public static void expirePendingForGameTest(ServerPlayer player) {
        // Throws everywhere except on a GameTest server, so normal play cannot shorten an intent.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Pending treasure expiry is GameTest-only");
        }
        if (player == null) {
            return;
        }
        // Setting expiresAt to the current time makes the expiresAt <= now check fail the next
        // attack; players with no intent are left untouched.
        PENDING_MELEE.computeIfPresent(
                player.m_20148_(),
                (ignored, pending) -> new PendingMeleeIntent(
                        pending.selectedHotbarSlot(),
                        pending.expectedMainHand(),
                        pending.ability(),
                        pending.targetEntityId(),
                        pending.targetUuid(),
                        sharedGameTime(player)));
    }

    private static boolean sameStack(ItemStack left, ItemStack right) {
        // When either side is null or reports m_41619_, the result is true only if both are
        // non-null and both report m_41619_.
        if (left == null || right == null || left.m_41619_() || right.m_41619_()) {
            return left != null && right != null && left.m_41619_() && right.m_41619_();
        }
        return left.m_41613_() == right.m_41613_() && ItemStack.m_150942_(left, right);
    }

    private static boolean isCooldownFreeMelee(TreasureAbility ability) {
        return ability == TreasureAbility.AZURE_DRAGON_REND
                || ability == TreasureAbility.UNBREAKABLE_SHIELD_BASH;
    }

    private static boolean isRangedLeftClickAbility(TreasureAbility ability) {
        return ability == TreasureAbility.PEACH_SWORD_THUNDER
                || ability == TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT;
    }

    private static long sharedGameTime(LivingEntity owner) {
        // Returns Long.MIN_VALUE when m_20194_ is null, so time comparisons still have a value to
        // work with.
        return owner.m_20194_() == null
                ? Long.MIN_VALUE
                : owner.m_20194_().m_129783_().m_46467_();
    }
}
