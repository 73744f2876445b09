package com.teldavo.cultivation.client;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SwordAuraTriggerRules;
import com.teldavo.cultivation.network.FireSwordAuraPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Converts the client's left click (into the air, or the start of a click on a block) with a sword
 * in hand into a Sword Aura request, while the player has Sword Aura learned and turned on. The
 * server judges the shot again and pays its qi.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID, value = Dist.CLIENT)
public final class SwordAuraClickHandler {
    private SwordAuraClickHandler() {}

    @SubscribeEvent
    public static void leftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        fire(event.getEntity());
    }

    @SubscribeEvent
    public static void leftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().f_46443_ && SwordAuraTriggerRules.firesSwordAura(event.getAction())) fire(event.getEntity());
    }

    private static void fire(Player player) {
        if (player == null || !(player.m_21205_().m_41720_() instanceof SwordItem)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.hasSpell(Spell.SWORD_AURA) || !data.isSpellEnabled(Spell.SWORD_AURA)) return;
        ModNetwork.CHANNEL.sendToServer(new FireSwordAuraPacket());
    }
}
