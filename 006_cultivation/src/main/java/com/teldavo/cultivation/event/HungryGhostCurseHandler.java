/*
 * Runs the hungry ghost curse for server players. A once-per-second player tick keeps a persistent
 * next-damage time, renews a short effect and deals a periodic hit while the curse is active. A
 * heal listener cancels heals whose call stack passes through FoodData, and the death, clone and
 * respawn listeners carry a restore flag so the curse is put back after a committed death.
 * active() combines the curse check with the soul-state flag and a suppression deadline that
 * suppress() pushes forward, so suppression and soul state pause the damage and heal blocking
 * without removing the curse.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.registry.ModEffects;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 饿鬼：每分钟受到 1 点加最大生命 1% 的饥饿伤害，持续饥饿，由饱食度带来的回复被拦截；
 * 可按品阶暂时压制（5 / 20 / 100 分钟）。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class HungryGhostCurseHandler {
    /**
     * Ticks between damage hits; suppress() also divides by 1200 to turn suppression ticks into
     * the minutes shown in its message.
     */
    public static final int DAMAGE_INTERVAL = 1200;

    private HungryGhostCurseHandler() {
    }

    public static boolean cursed(ServerPlayer player) {
        return player.m_21023_(ModEffects.HUNGRY_GHOST.get());
    }

    /**
     * 饿鬼活性：身负诅咒、非灵魂形态且不在压制期内时生效。
     */
    public static boolean active(ServerPlayer player) {
        // A player without capability data counts as inactive. Suppression ends once game time
        // reaches the stored deadline, so a deadline equal to now already counts as active.
        return cursed(player) && CultivationCapability.get(player)
                .map(data -> !data.isSoulState()
                        && player.f_8924_.m_129783_().m_46467_() >= data.getHungryGhostSuppressedUntil())
                .orElse(false);
    }

    /**
     * 清除全部效果，但保留饿鬼诅咒本身。
     */
    public static void clearEffectsForSoulLifecycle(ServerPlayer player) {
        MobEffectInstance previous = player.m_21124_(ModEffects.HUNGRY_GHOST.get());
        // The curse instance is copied before the clear call so it can be reapplied right after;
        // the restore flag is dropped because the curse is kept directly instead of waiting for
        // respawn.
        MobEffectInstance restored = previous != null
                ? new MobEffectInstance(previous) : null;
        player.m_21219_();
        player.getPersistentData().m_128473_(RESTORE_CURSE);
        if (restored != null) player.m_7292_(restored);
    }

    private static final String NEXT_DAMAGE = "teldavo_cultivation:HungryGhostNextDamage";
    private static final String RESTORE_CURSE = "teldavo_cultivation:HungryGhostRestore";
    private static final StackWalker WALKER = StackWalker.getInstance();

    /** 新生时清除全部效果与饿鬼相关记录。 */
    public static void clearForNewLife(ServerPlayer player) {
        player.m_21219_();
        player.getPersistentData().m_128473_(RESTORE_CURSE);
        player.getPersistentData().m_128473_(NEXT_DAMAGE);
    }

    public static int suppressionTicks(int grade) {
        // Grade 0 or below gives 5 minutes, grades 1 and 2 give 20, anything higher gives 100;
        // e.g. grade 3 gives 100 * 60 * 20 = 120000 ticks.
        int minutes = grade <= 0 ? 5 : grade <= 2 ? 20 : 100;
        return minutes * 60 * 20;
    }

    public static boolean suppress(ServerPlayer player, int grade) {
        // Returns false without touching data when the curse is absent; otherwise the message is
        // sent and true returned even if capability data is missing.
        if (!cursed(player)) return false;
        CultivationCapability.get(player).ifPresent(data -> {
            long until = player.f_8924_.m_129783_().m_46467_() + suppressionTicks(grade);
            // Math.max keeps a longer existing suppression, so a low grade used during a
            // 100-minute suppression cannot shorten it.
            data.setHungryGhostSuppressedUntil(Math.max(until, data.getHungryGhostSuppressedUntil()));
            CapabilityEvents.syncToClient(player);
        });
        player.m_213846_(Component.m_237110_(
                "mengpo.hungry_ghost.suppressed", suppressionTicks(grade) / 1200));
        return true;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Work runs only in the END phase, only for server players and only every 20 ticks, so the
        // 1200-tick deadline is checked in one-second steps.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        if (player.m_6084_()) player.getPersistentData().m_128473_(RESTORE_CURSE);
        if (!cursed(player)) {
            // Dropping the deadline when uncursed means a new curse starts a full interval instead
            // of firing on an old timestamp.
            player.getPersistentData().m_128473_(NEXT_DAMAGE);
            return;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        // A missing deadline, on the first cursed tick or after a clone that carried none, is
        // seeded one interval ahead.
        if (!player.getPersistentData().m_128441_(NEXT_DAMAGE)) {
            player.getPersistentData().m_128356_(NEXT_DAMAGE, now + DAMAGE_INTERVAL);
        }
        if (!active(player)) {
            // While suppressed or in soul state the deadline keeps sliding to now + 1200, so the
            // first hit after suppression ends comes a full minute later rather than at once.
            player.getPersistentData().m_128356_(NEXT_DAMAGE, now + DAMAGE_INTERVAL);
            return;
        }
        // The 40-tick effect is renewed every 20 ticks, so it is refreshed before it runs out
        // while the curse stays active.
        ImmortalBodyEffects.runMechanism(() -> player.m_7292_(new MobEffectInstance(
                MobEffects.f_19612_, 40, 3, false, true, true)));
        if (now >= player.getPersistentData().m_128454_(NEXT_DAMAGE)) {
            player.getPersistentData().m_128356_(NEXT_DAMAGE, now + DAMAGE_INTERVAL);
            // Damage is 1 plus 1% of m_21233_; with 40 that gives 1.4. The deadline is moved
            // forward before the damage call.
            player.m_6469_(player.m_269291_().m_269064_(), 1.0F + player.m_21233_() * 0.01F);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHeal(LivingHealEvent event) {
        // HIGHEST priority lets this cancel the heal before other listeners see it. Only the top
        // 24 stack frames are searched, so a FoodData frame deeper than that does not cancel the
        // heal.
        if (!(event.getEntity() instanceof ServerPlayer player) || !active(player)) return;
        // 只拦截由饱食度（FoodData）触发的自然回复
        boolean food = WALKER.walk(frames -> frames.limit(24)
                .anyMatch(frame -> frame.getClassName().equals(FoodData.class.getName())));
        if (food) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The new entity gets the restore flag if the original still had the curse or already
        // carried the flag, and it inherits the damage deadline so cloning does not restart the
        // interval.
        if (event.getOriginal().m_21023_(ModEffects.HUNGRY_GHOST.get())
                || event.getOriginal().getPersistentData().m_128471_(RESTORE_CURSE))
            event.getEntity().getPersistentData().m_128379_(RESTORE_CURSE, true);
        if (event.getOriginal().getPersistentData().m_128441_(NEXT_DAMAGE))
            event.getEntity().getPersistentData().m_128356_(
                    NEXT_DAMAGE, event.getOriginal().getPersistentData().m_128454_(NEXT_DAMAGE));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        // LOWEST priority with receiveCanceled runs this after other listeners, even on a
        // cancelled event; soul-state players and deaths CommittedDeathLedger does not confirm are
        // skipped.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !cursed(player)
                || CultivationCapability.get(player).map(data -> data.isSoulState()).orElse(false)
                // 只有已记入死亡账本的死亡才在重生后恢复诅咒
                || !CommittedDeathLedger.isCommitted(event, player)) return;
        player.getPersistentData().m_128379_(RESTORE_CURSE, true);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.getPersistentData().m_128471_(RESTORE_CURSE)) return;
        player.getPersistentData().m_128473_(RESTORE_CURSE);
        // The flag is consumed before the curse is reapplied with duration -1 and amplifier 0.
        player.m_7292_(new MobEffectInstance(ModEffects.HUNGRY_GHOST.get(), -1, 0, false, true, true));
    }
}
