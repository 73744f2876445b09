package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.item.LifeCreationPillItem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Life Creation pill works from the inventory: a hit that would kill the player is absorbed
 * instead, one pill is spent (within the shared life-creation quota), health is restored in full
 * and a third of the maximum Qi comes back. Damage that no save may prevent (kill, void,
 * tribulation) is left alone here; a tribulation strike is answered only by the tribulation's own
 * final-damage hook.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class LifeCreationPillHandler {
    private LifeCreationPillHandler() {}

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled() || !LethalSaveDamageRules.canPrevent(event.getSource())) return;
        trySave(event);
    }

    /** The final-damage hook of a tribulation strike: the pill stands against a lethal strike too. */
    public static void onFinalTribulationDamage(LivingDamageEvent event) {
        if (event.isCanceled() || !TribulationHandler.isTribulationDamage(event.getSource())
                || !LethalSaveDamageRules.canUseTribulationProtection(event.getSource())) return;
        trySave(event);
    }

    /** True when a pill absorbed a lethal hit (the event is then cancelled). */
    static boolean trySave(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_
                || event.getAmount() < player.m_21223_()) return false;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!(stack.m_41720_() instanceof LifeCreationPillItem)) continue;
            if (!LifeCreationPillQuota.tryConsume(player, () -> {
                stack.m_41774_(1);
                return true;
            })) return false;
            event.setCanceled(true);
            player.m_21153_(player.m_21233_());
            CultivationCapability.get(player).ifPresent(data ->
                    EquipmentQiRestorationHelper.restore(player, data.getMaxQi() / 3L));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 200, 1));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 1200, 1));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 600, 0));
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0F, 1.2F);
            return true;
        }
        return false;
    }
}
