/*
 * Two client render-event handlers share one test, and each cancels its event while any escape
 * cast owned by the entity is in its flash window. One handler covers the rendered entity and the
 * other covers the local player's hand.
 */
package com.teldavo.cultivation.qingyuan;

import com.teldavo.cultivation.cultivation.spell.Spell;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Hides the owner's body and first-person hand during the escape flash. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class QingyuanVisibility {
    private QingyuanVisibility() {
    }

    private static boolean flash(LivingEntity owner) {
        // The flash covers ages 39 to 41 inclusive, three ticks, for any escape cast in the
        // owner's list.
        return QingyuanCombat.owned(owner).stream().anyMatch(c -> c.originatingSpell() == Spell.QINGYUAN_ESCAPE
                && c.age() >= 39 && c.age() <= 41);
    }

    @SubscribeEvent
    public static void body(RenderLivingEvent.Pre<?, ?> event) {
        if (flash(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        // The hand event is checked against the local player, and nothing is cancelled when there
        // is none.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null && flash(player)) event.setCanceled(true);
    }
}
