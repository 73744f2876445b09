/*
 * Lets a blood-storing blade save its holder from lethal damage and grow stronger from kills. The
 * two arbitrate methods are called from outside the shown code: they spend stored blood to keep
 * the holder alive, with a per-entity cooldown kept in BLADE_GUARD_LAST_TICK. Kill rewards are
 * split across two events. onLivingDeath snapshots a candidate kill into PENDING_DEATHS, and
 * onServerTick pays out only for deaths the CommittedDeathLedger confirms. Both maps are cleared
 * when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.KillRealmValue;
import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.technique.WeaponBonusHelper;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;
import com.teldavo.cultivation.network.BloodthirstBladeFeedbackPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BloodthirstBladeHandler {
    /**
     * Blood gains at or below this are treated as no gain, so no feedback is shown for them.
     */
    private static final double EPSILON = 1.0E-6;

    /**
     * Result given to damage callers: the damage still to apply, whether the blade stepped in, and
     * the blood it spent.
     */
    public record Arbitration(float remainingDamage, boolean prevented, double bloodSpent) {
    }

    /**
     * Holds values captured at death time, such as max health and realm, so rewards paid a tick
     * later do not read values that changed after the death.
     */
    private record PendingDeath(
            LivingDeathEvent event,
            LivingEntity victim,
            LivingEntity killer,
            @Nullable ItemStack stack,
            @Nullable BloodthirstBladeItem blade,
            double victimMaxHealth,
            KillRealmValue.Snapshot victimRealm
    ) {
    }

    /**
     * Keyed by event object identity, so each fired death event has at most one pending entry and
     * a repeat put replaces it.
     */
    private static final Map<LivingDeathEvent, PendingDeath> PENDING_DEATHS = new IdentityHashMap<>();
    /**
     * Counts kill feedback bursts, read and reset only through the GameTest hooks below.
     */
    private static int auditedKillVisualFeedback;
    private static int auditedKillSoundCues;
    /**
     * Minimum game-time gap between two guards for the same entity.
     */
    private static final long BLADE_GUARD_COOLDOWN_TICKS = 1200L;
    /**
     * Game time of each entity's last successful guard, keyed by UUID so it outlives entity object
     * swaps.
     */
    private static final Map<UUID, Long> BLADE_GUARD_LAST_TICK =
            new ConcurrentHashMap<>();

    private BloodthirstBladeHandler() {
    }

    /**
     * Turns lethal final damage into survivable damage when a held blade can pay the overshoot in
     * blood; otherwise it returns the damage unchanged.
     */
    public static Arbitration arbitrateFinalHealthLoss(LivingEntity target, float finalDamage) {
        // Non-finite damage returns zero damage and no guard.
        if (!Float.isFinite(finalDamage)) {
            return new Arbitration(0.0f, false, 0.0);
        }
        // Damage below m_21223_() is not lethal, so it passes through clamped at zero; null
        // targets and levels with f_46443_ set also pass through.
        if (target == null || target.m_9236_().f_46443_ || finalDamage <= 0.0f || finalDamage < target.m_21223_()) {
            return new Arbitration(Math.max(0.0f, finalDamage), false, 0.0);
        }
        long guardNowTick = target.m_9236_().m_46467_();
        Long lastGuardTick = BLADE_GUARD_LAST_TICK.get(target.m_20148_());
        // The guardNowTick >= lastGuardTick test stops a stored tick that is later than the
        // current time from blocking forever.
        if (lastGuardTick != null && guardNowTick >= lastGuardTick && guardNowTick - lastGuardTick < BLADE_GUARD_COOLDOWN_TICKS) {
            return new Arbitration(Math.max(0.0f, finalDamage), false, 0.0);
        }
        // Blood needed equals the overshoot plus one, e.g. damage 12 against m_21223_() of 10
        // needs 3 blood.
        double requiredBlood = Math.max(0.0, finalDamage - target.m_21223_() + 1.0);
        BloodPathModifierHelper.HeldBlade held = BloodPathModifierHelper.strongestHeldBladeThatCanPay(target, requiredBlood);
        // No blade holds enough blood, so the strongest held blade is drained to zero and the full
        // damage still lands.
        if (held == null) {
            held = BloodPathModifierHelper.strongestHeldBlade(target);
            if (held == null) {
                return new Arbitration(finalDamage, false, 0.0);
            }
            BloodthirstBladeItem blade = held.item();
            ItemStack stack = held.stack();
            blade.setBloodValue(stack, 0.0);
            syncHeldStack(target);
            return new Arbitration(finalDamage, false, 0.0);
        }
        BloodthirstBladeItem blade = held.item();
        ItemStack stack = held.stack();
        double bloodNow = blade.bloodValue(stack);
        // setBloodValue returns the stored amount after the write, which is reported as the
        // remaining blood.
        double remaining = blade.setBloodValue(stack, bloodNow - requiredBlood);
        syncHeldStack(target);
        // The cooldown starts only once blood has actually been paid.
        BLADE_GUARD_LAST_TICK.put(target.m_20148_(), guardNowTick);
        playGuardFeedback(target, blade, requiredBlood, remaining);
        // Caps damage so one point is left, e.g. 10 becomes at most 9 damage.
        float allowedDamage = Math.max(0.0f, target.m_21223_() - 1.0f);
        return new Arbitration(Math.min(finalDamage, allowedDamage), true, requiredBlood);
    }

    /**
     * Used when death is already underway: it pays blood to restore the target to 1 via m_21153_
     * instead of trimming damage, so it always reports zero remaining damage.
     */
    public static Arbitration arbitrateDeathFallback(LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_) {
            return new Arbitration(0.0f, false, 0.0);
        }
        long now = target.m_9236_().m_46467_();
        Long last = BLADE_GUARD_LAST_TICK.get(target.m_20148_());
        if (last != null && now >= last && now - last < BLADE_GUARD_COOLDOWN_TICKS) {
            return new Arbitration(0.0f, false, 0.0);
        }
        // At least one blood is always charged; with m_21223_() of -3 the cost is 4.
        double requiredBlood = Math.max(1.0, 1.0 - target.m_21223_());
        BloodPathModifierHelper.HeldBlade held = BloodPathModifierHelper.strongestHeldBladeThatCanPay(target, requiredBlood);
        if (held == null) {
            held = BloodPathModifierHelper.strongestHeldBlade(target);
            if (held == null) {
                return new Arbitration(0.0f, false, 0.0);
            }
            held.item().setBloodValue(held.stack(), 0.0);
            syncHeldStack(target);
            return new Arbitration(0.0f, false, 0.0);
        }
        double remainingBlood = held.item().setBloodValue(held.stack(),
                held.item().bloodValue(held.stack()) - requiredBlood);
        target.m_21153_(1.0f);
        target.f_19802_ = 20;
        BLADE_GUARD_LAST_TICK.put(target.m_20148_(), now);
        syncHeldStack(target);
        playGuardFeedback(target, held.item(), requiredBlood, remainingBlood);
        return new Arbitration(0.0f, true, requiredBlood);
    }

    /**
     * Runs last and even on canceled events, and only queues the kill, because whether the death
     * really happens is settled after this listener returns.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        if (!CommittedDeathLedger.mayStillCommit(event)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        LivingEntity killer = resolveKiller(event, victim);
        // Self-kills and killers for which m_6084_() is false earn nothing.
        if (killer == null || killer == victim || !killer.m_6084_()) {
            return;
        }
        BloodPathModifierHelper.HeldBlade held =
                BloodPathModifierHelper.strongestBloodBankBlade(killer);
        // Queues a kill only if a blood-bank blade, the cultivation art or the armor set can
        // reward it.
        if (held == null && !BloodCultivationArtHandler.hasCommittedDeathRewardSource(killer)
                && !AdvancedArmorSetEffectService.hasCommittedKillReward(killer)) {
            return;
        }
        PENDING_DEATHS.put(event, new PendingDeath(
                event,
                victim,
                killer,
                held == null ? null : held.stack(),
                held == null ? null : held.item(),
                CommittedDeathLedger.deathTimeMaxHealth(event, victim),
                CommittedDeathLedger.deathTimeRealm(event, victim)));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING_DEATHS.isEmpty()) {
            return;
        }
        // Copies then clears before rewarding, so deaths caused during payout are queued for the
        // next tick instead of changing the map mid-loop.
        List<PendingDeath> pending = List.copyOf(PENDING_DEATHS.values());
        PENDING_DEATHS.clear();
        // Identity set, so each natal owner is synced once per tick however many kills they made.
        Set<LivingEntity> dirtyNatalOwners = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PendingDeath death : pending) {
            // Deaths the ledger does not confirm as committed are dropped without reward.
            if (!CommittedDeathLedger.isCommitted(death.event(), death.victim())) {
                continue;
            }
            // Catching per death keeps one failing reward from blocking the rest of the batch.
            try {
                rewardCommittedDeath(death, dirtyNatalOwners);
            } catch (RuntimeException | LinkageError failure) {
                TeldavoCultivationMod.LOGGER.warn("Blood kill reward failed for victim {} (killer {})",
                        death.victim() == null ? "?" : death.victim().m_20148_(),
                        death.killer() == null ? "?" : death.killer().m_20148_(),
                        failure);
            }
        }
        for (LivingEntity owner : dirtyNatalOwners) {
            try {
                syncNatalEquipment(owner);
            } catch (RuntimeException | LinkageError failure) {
                TeldavoCultivationMod.LOGGER.warn("Blood bank equipment sync failed for {}", owner.m_20148_(), failure);
            }
        }
    }

    /**
     * Drops queued kills, cooldowns and test counters so nothing carries into the next server run.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING_DEATHS.clear();
        BLADE_GUARD_LAST_TICK.clear();
        resetKillFeedbackAuditForGameTest();
    }

    /**
     * Adds the victim's death-time max health as blood. gained is the real rise, which can be
     * smaller when addBloodValue limits the stored total.
     */
    private static void rewardCommittedDeath(PendingDeath death,
                                             Set<LivingEntity> dirtyNatalOwners) {
        BloodthirstBladeItem blade = death.blade();
        ItemStack stack = death.stack();
        if (blade != null && stack != null) {
            double bloodBefore = blade.bloodValue(stack);
            double bloodNow = blade.addBloodValue(stack, death.victimMaxHealth());
            double gained = Math.max(0.0, bloodNow - bloodBefore);
            if (gained > EPSILON) {
                // Reference comparison: owner equipment is re-synced only when this exact stack is
                // the killer's natal sword.
                if (WeaponBonusHelper.natalSwordFor(death.killer()) == stack) {
                    dirtyNatalOwners.add(death.killer());
                }
                syncHeldStack(death.killer());
                playKillFeedback(death.killer(), blade, gained, bloodNow);
            }
        }
        // Art and armor rewards run even when no blade was involved.
        BloodCultivationArtHandler.rewardVerifiedDeath(
                death.killer(), death.victim(), death.victimMaxHealth(), death.victimRealm());
        if (death.killer() != null && death.killer().m_9236_() instanceof ServerLevel level) {
            AdvancedArmorSetEffectService.afterCommittedKill(level, death.killer());
        }
    }

    /**
     * Finds the killer in this order: causing living entity, projectile owner, direct living
     * entity, ledger kill credit, m_21232_(), then m_21188_(). On a server level, SummonOwnerRules
     * then maps the result to its ruling actor.
     */
    @Nullable
    private static LivingEntity resolveKiller(LivingDeathEvent event, LivingEntity victim) {
        DamageSource source = event.getSource();
        LivingEntity resolved = null;
        if (source != null) {
            Entity cause = source.m_7639_();
            if (cause instanceof LivingEntity living) {
                resolved = living;
            }
            Entity direct = source.m_7640_();
            if (resolved == null && direct instanceof Projectile projectile
                    && projectile.m_19749_() instanceof LivingEntity owner) {
                resolved = owner;
            }
            if (resolved == null && direct instanceof LivingEntity directLiving) {
                resolved = directLiving;
            }
        }
        if (resolved == null) {
            LivingEntity credit = CommittedDeathLedger.deathTimeKillCredit(event);
            if (credit == null) {
                credit = victim.m_21232_();
            }
            resolved = credit != null ? credit : victim.m_21188_();
        }
        return resolved != null && victim.m_9236_() instanceof ServerLevel level
                ? SummonOwnerRules.rulingActor(resolved, level) : resolved;
    }

    /**
     * Shows particles to everyone, and for players also sends a red status message and a KILL_GAIN
     * packet carrying the blade tier ordinal.
     */
    private static void playKillFeedback(LivingEntity killer, BloodthirstBladeItem blade, double gained, double blood) {
        if (!(killer.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        auditedKillVisualFeedback++;
        level.m_8767_(
                ModParticles.BLEEDING_DROP.get(),
                killer.m_20185_(),
                killer.m_20186_() + killer.m_20206_() * 0.72,
                killer.m_20189_(),
                12,
                0.35,
                0.48,
                0.35,
                0.04
        );
        if (killer instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.bloodthirst_blade.kill",
                            compact(gained),
                            compact(blood),
                            compact(blade.bloodCapacity()))
                    .m_130940_(ChatFormatting.RED), true);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BloodthirstBladeFeedbackPacket(
                            BloodthirstBladeFeedbackPacket.Type.KILL_GAIN, gained, blood,
                            blade.tier().ordinal()));
        }
    }

    /**
     * Test hooks that expose and reset the feedback counters.
     */
    public static void resetKillFeedbackAuditForGameTest() {
        auditedKillVisualFeedback = 0;
        auditedKillSoundCues = 0;
    }

    public static int auditedKillVisualFeedbackForGameTest() {
        return auditedKillVisualFeedback;
    }

    public static int auditedKillSoundCuesForGameTest() {
        return auditedKillSoundCues;
    }

    /**
     * Plays a larger particle burst and a sound for a guard. The sound category is PLAYERS for
     * players and HOSTILE otherwise. Players also get a message and a DEATH_GUARD packet.
     */
    private static void playGuardFeedback(LivingEntity target, BloodthirstBladeItem blade,
                                          double spent, double remaining) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        level.m_8767_(
                ModParticles.BLEEDING_DROP.get(),
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.62,
                target.m_20189_(),
                34,
                0.62,
                0.72,
                0.62,
                0.09
        );
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
                target instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                0.9f, 0.72f);
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(
                            "message.teldavo_cultivation.bloodthirst_blade.death_guard",
                            compact(spent), compact(remaining))
                    .m_130940_(ChatFormatting.DARK_RED), true);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BloodthirstBladeFeedbackPacket(
                            BloodthirstBladeFeedbackPacket.Type.DEATH_GUARD, spent, remaining, blade.tier().ordinal()));
        }
    }

    /**
     * Marks the player's inventory and both container menus for update so the changed blade blood
     * reaches the client; non-players need no sync here.
     */
    private static void syncHeldStack(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Syncs by owner kind: players get their capability sync, wandering cultivators refresh their
     * equipment state and open menu, and anything else goes to the maid sync.
     */
    private static void syncNatalEquipment(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
        } else if (entity instanceof WanderingCultivatorEntity npc) {
            npc.refreshEquipmentTransactionStateAfterRollback();
            npc.syncOpenMenuAfterInventoryMutation();
        } else {
            MaidCultivationAccess.sync(entity);
        }
    }

    /**
     * Prints whole values without decimals and others to one place, e.g. 3.0 gives "3" and 2.46
     * gives "2.5"; Locale.ROOT keeps the dot as the decimal point.
     */
    private static String compact(double value) {
        if (Math.abs(value - Math.rint(value)) < 1.0E-9) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
