/*
 * Lets a held blood blade spend its stored blood to stop a lethal hit, and adds blood to it once a
 * kill is final. The two public arbitration methods take a damage figure or a target. They either
 * drain the required blood and cap the loss, or empty the blade when it cannot pay. onLivingDeath
 * records each candidate kill in PENDING_DEATHS, and onServerTick at the END phase works through
 * that batch. It rewards only deaths whose event stayed uncanceled and whose victim still fails
 * m_6084_(); server shutdown clears the pending map and the test counters.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;
import com.teldavo.cultivation.network.BloodthirstBladeFeedbackPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.registry.ModParticles;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.SimpleParticleType;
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
     * Gains at or below this threshold count as no gain, so a kill that stores nothing sends no
     * sync and no feedback.
     */
    private static final double EPSILON = 1.0e-6D;
    // Deaths are rewarded at the end of the server tick so a later cancellation can still veto them.
    private static final Map<LivingDeathEvent, PendingDeath> PENDING_DEATHS = new IdentityHashMap<>();
    /**
     * Test counter, bumped once for each kill feedback that reaches a ServerLevel and zeroed by
     * resetKillFeedbackAuditForGameTest.
     */
    private static int auditedKillVisualFeedback;
    private static int auditedKillSoundCues;

    private BloodthirstBladeHandler() {}

    /**
     * Outcome of an arbitration: the damage still to apply, whether death was prevented, and how
     * much blood was drained.
     */
    public record Arbitration(float remainingDamage, boolean prevented, double bloodSpent) {}

    /**
     * Damage that is not finite yields zero, with nothing prevented. Damage below the target's
     * m_21223_() value passes unchanged, clamped at zero. Lethal damage needs a held blade that
     * can pay required = damage - value + 1. For example, with a value of 6 and damage of 10, the
     * cost is 5 blood, and the returned damage is capped at 5, which leaves the value at 1.
     */
    public static Arbitration arbitrateFinalHealthLoss(LivingEntity target, float finalDamage) {
        if (!Float.isFinite(finalDamage)) {
            return new Arbitration(0.0F, false, 0.0D);
        }
        if (target == null || target.m_9236_().f_46443_ || finalDamage <= 0.0F
                || finalDamage < target.m_21223_()) {
            return new Arbitration(Math.max(0.0F, finalDamage), false, 0.0D);
        }

        double required = Math.max(0.0D, (double) finalDamage - target.m_21223_() + 1.0D);
        BloodPathModifierHelper.HeldBlade held = BloodPathModifierHelper.strongestHeldBladeThatCanPay(target, required);
        // No blade can cover the cost, so the strongest blade is still drained to zero and the
        // full damage goes through; a failed guard empties the blade.
        if (held == null) {
            held = BloodPathModifierHelper.strongestHeldBlade(target);
            if (held == null) {
                return new Arbitration(finalDamage, false, 0.0D);
            }
            BloodthirstBladeItem blade = held.item();
            ItemStack stack = held.stack();
            blade.setBloodValue(stack, 0.0D);
            syncHeldStack(target);
            return new Arbitration(finalDamage, false, 0.0D);
        }

        BloodthirstBladeItem blade = held.item();
        ItemStack stack = held.stack();
        double available = blade.bloodValue(stack);
        // The value returned by setBloodValue is what gets reported as the blood left.
        double remaining = blade.setBloodValue(stack, available - required);
        syncHeldStack(target);
        playGuardFeedback(target, blade, required, remaining);

        // Clamped at zero so that a value already below 1 never produces negative damage.
        float allowedDamage = Math.max(0.0F, target.m_21223_() - 1.0F);
        return new Arbitration(Math.min(finalDamage, allowedDamage), true, required);
    }

    /**
     * Used when no damage figure is available. The cost is at least 1, and it grows when
     * m_21223_() is below zero: a value of -3 costs 4. On success the value is set straight to 1
     * and zero damage is returned with prevented true. On failure the strongest blade is emptied,
     * just as in arbitrateFinalHealthLoss.
     */
    public static Arbitration arbitrateDeathFallback(LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_) {
            return new Arbitration(0.0F, false, 0.0D);
        }
        double required = Math.max(1.0D, 1.0D - target.m_21223_());
        BloodPathModifierHelper.HeldBlade held = BloodPathModifierHelper.strongestHeldBladeThatCanPay(target, required);
        if (held == null) {
            held = BloodPathModifierHelper.strongestHeldBlade(target);
            if (held == null) {
                return new Arbitration(0.0F, false, 0.0D);
            }
            held.item().setBloodValue(held.stack(), 0.0D);
            syncHeldStack(target);
            return new Arbitration(0.0F, false, 0.0D);
        }

        double remaining = held.item().setBloodValue(held.stack(),
                held.item().bloodValue(held.stack()) - required);
        target.m_21153_(1.0F);
        syncHeldStack(target);
        playGuardFeedback(target, held.item(), required, remaining);
        return new Arbitration(0.0F, true, required);
    }

    /**
     * Runs at lowest priority and receives canceled events only so it can skip them; a
     * cancellation made later is caught by the recheck at tick end. The blade stack and the
     * victim's m_21233_() value are captured now. A kill is still recorded without a blade when
     * the art handler reports a committed reward source for the killer.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        LivingEntity killer = resolveKiller(event.getSource(), victim);
        // Self-kills, and killers that fail m_6084_(), get nothing.
        if (killer == null || killer == victim || !killer.m_6084_()) return;

        BloodPathModifierHelper.HeldBlade held = BloodPathModifierHelper.strongestHeldBlade(killer);
        if (held == null && !BloodCultivationArtHandler.hasCommittedDeathRewardSource(killer)) return;
        PENDING_DEATHS.put(event, new PendingDeath(event, victim, killer,
                held == null ? null : held.stack(),
                held == null ? null : held.item(),
                Math.max(0.0D, victim.m_21233_())));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Copying and then clearing before rewards run means any death recorded while they run
        // waits for the next tick instead of changing the map mid-loop.
        if (event.phase != TickEvent.Phase.END || PENDING_DEATHS.isEmpty()) return;
        List<PendingDeath> pending = List.copyOf(PENDING_DEATHS.values());
        PENDING_DEATHS.clear();
        for (PendingDeath death : pending) {
            // A death counts only if no handler canceled it afterwards and the victim still fails
            // m_6084_() at tick end.
            if (!death.event().isCanceled() && !death.victim().m_6084_()) {
                rewardCommittedDeath(death);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING_DEATHS.clear();
        resetKillFeedbackAuditForGameTest();
    }

    /**
     * Gain is measured as the stored value after minus before, so a blade near capacity reports
     * only what was actually added. The art reward runs whether or not a blade was held.
     */
    private static void rewardCommittedDeath(PendingDeath death) {
        BloodthirstBladeItem blade = death.blade();
        ItemStack stack = death.stack();
        if (blade != null && stack != null) {
            double before = blade.bloodValue(stack);
            double total = blade.addBloodValue(stack, death.victimMaxHealth());
            double gained = Math.max(0.0D, total - before);
            if (gained > EPSILON) {
                syncHeldStack(death.killer());
                playKillFeedback(death.killer(), blade, gained, total);
            }
        }
        BloodCultivationArtHandler.rewardCommittedDeath(death.killer(), death.victim());
    }

    @Nullable
    private static LivingEntity resolveKiller(DamageSource source, LivingEntity victim) {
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
            LivingEntity credit = victim.m_21232_();
            resolved = credit != null ? credit : victim.m_21188_();
        }
        if (resolved != null && victim.m_9236_() instanceof ServerLevel level) {
            return SummonOwnerRules.rulingActor(resolved, level);
        }
        return resolved;
    }

    /**
     * Particles spawn for any killer in a ServerLevel; the chat line and the KILL_GAIN packet go
     * only to players.
     */
    private static void playKillFeedback(LivingEntity killer, BloodthirstBladeItem blade,
            double gained, double total) {
        if (!(killer.m_9236_() instanceof ServerLevel level)) return;
        auditedKillVisualFeedback++;
        level.m_8767_((SimpleParticleType) ModParticles.BLEEDING_DROP.get(),
                killer.m_20185_(), killer.m_20186_() + killer.m_20206_() * 0.72D, killer.m_20189_(),
                12, 0.35D, 0.48D, 0.35D, 0.04D);
        if (killer instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.bloodthirst_blade.kill",
                    new Object[]{compact(gained), compact(total), compact(blade.bloodCapacity())})
                    .m_130940_(ChatFormatting.RED), true);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BloodthirstBladeFeedbackPacket(BloodthirstBladeFeedbackPacket.Type.KILL_GAIN,
                            gained, total, blade.tier().ordinal()));
        }
    }

    /**
     * Also called on server stop, so counts never carry over from one server run to the next.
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
     * Heavier than kill feedback, with 34 particles against 12. It plays a sound for every target,
     * filed under PLAYERS for players and HOSTILE otherwise, while text and the DEATH_GUARD packet
     * go only to players.
     */
    private static void playGuardFeedback(LivingEntity target, BloodthirstBladeItem blade,
            double spent, double remaining) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        level.m_8767_((SimpleParticleType) ModParticles.BLEEDING_DROP.get(),
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.62D, target.m_20189_(),
                34, 0.62D, 0.72D, 0.62D, 0.09D);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12513_,
                target instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                0.9F, 0.72F);
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.bloodthirst_blade.death_guard",
                    new Object[]{compact(spent), compact(remaining)}).m_130940_(ChatFormatting.DARK_RED), true);
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new BloodthirstBladeFeedbackPacket(BloodthirstBladeFeedbackPacket.Type.DEATH_GUARD,
                            spent, remaining, blade.tier().ordinal()));
        }
    }

    /**
     * Only players are synced, after each blood write, so that their client copy of the stack
     * follows the change.
     */
    private static void syncHeldStack(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        player.f_36095_.m_38946_();
    }

    /**
     * Whole numbers print without decimals and other values print to one place: 5.0 gives 5, and
     * 2.34 gives 2.3. Locale.ROOT keeps the decimal point a dot.
     */
    private static String compact(double value) {
        return Math.abs(value - Math.rint(value)) < 1.0e-9D
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Snapshot taken at death time; stack and blade are null when the killer held no blade but the
     * art handler still rewards the death.
     */
    private record PendingDeath(LivingDeathEvent event, LivingEntity victim, LivingEntity killer,
            @Nullable ItemStack stack, @Nullable BloodthirstBladeItem blade,
            double victimMaxHealth) {}
}
