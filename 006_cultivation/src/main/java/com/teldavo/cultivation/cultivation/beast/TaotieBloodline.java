/*
 * Rewards Taotie-bloodline killers. When a living attacker other than the victim makes a kill on
 * the server, it heals a share of its m_21233_ value, and players also gain food. This happens at
 * most once per 100 time units, tracked in persistent data.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Taotie bloodline aftermath of defeating another life. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TaotieBloodline {

    /**
     * Players need a race with bloodlines, a Taotie-family bloodline and no soul state.
     * CultivatorLike entities need only the family bloodline, and anything else is excluded.
     */
    public static boolean applies(LivingEntity entity) {
        return entity instanceof Player player ? CultivationCapability.get(player).map(data ->
                data.getRace().hasBloodline() && TaotieFeeding.family(data.getBloodline())
                        && !data.isSoulState()).orElse(false) :
                entity instanceof CultivatorLike cultivator
                        && TaotieFeeding.family(cultivator.bloodline());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void killed(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_ || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == victim || !attacker.m_6084_() || !applies(attacker)) return;
        long gameTime = attacker.m_9236_().m_46467_();
        var data = attacker.getPersistentData();
        // TaotieFeedAt holds the last feed time. A kill at 560 after a feed at 500 is ignored and
        // leaves the stamp at 500, while a kill at 600 feeds and restamps.
        if (data.m_128441_("TaotieFeedAt") && gameTime - data.m_128454_("TaotieFeedAt") < 100) return;
        data.m_128356_("TaotieFeedAt", gameTime);
        // Heals 5 percent of the m_21233_ value, for example 1.0 when it is 20.
        attacker.m_5634_(attacker.m_21233_() * 0.05F);
        if (attacker instanceof Player player) player.m_36324_().m_38707_(2, 0.2F);
    }
}
