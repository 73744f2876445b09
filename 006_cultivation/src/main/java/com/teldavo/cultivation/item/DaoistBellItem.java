/*
 * A LOW-tier treasure item that drives orders from an integer mode stored in its stack tag under
 * KEY. When used by a ServerPlayer, it either sends JiangshiCommandOpenPacket carrying that mode
 * to the player or passes the mode to JiangshiOrders.issue. The static holding check lets other
 * code test both hand stacks for a bell.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.JiangshiOrders;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.network.JiangshiCommandOpenPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

public final class DaoistBellItem extends Item implements TreasureEquipment {
 /**
  * holding returns true if the item in either m_21205_() or m_21206_() is a DaoistBellItem.
  */
 private static final String KEY = "BellMode173"; public DaoistBellItem(Properties p) { super(p.m_41487_(1)); } @Override public ItemTier equipmentTier(){return ItemTier.LOW;} public static boolean holding(Player p){return p.m_21205_().m_41720_() instanceof DaoistBellItem||p.m_21206_().m_41720_() instanceof DaoistBellItem;}
 /**
  * Only ServerPlayer users act. When m_6144_() is true, game time plus 1200 is stored under
  * JiangshiOrderWindow173 in persistent data before the packet with the mode is sent. Otherwise
  * the sound and the m_36335_() registration of 10 happen only if issue returns true. The holder
  * is returned on both sides either way.
  */
 @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player p, InteractionHand h){ItemStack s=p.m_21120_(h); int mode=s.m_41784_().m_128451_(KEY); if(p instanceof ServerPlayer sp){ if(p.m_6144_()){p.getPersistentData().m_128356_("JiangshiOrderWindow173",level.m_46467_()+1200L);ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.PLAYER.with(()->sp),new JiangshiCommandOpenPacket(mode));} else if(JiangshiOrders.issue(sp,mode)){level.m_5594_(null,p.m_20183_(),SoundEvents.f_11699_,SoundSource.PLAYERS,.8f,1.8f);p.m_36335_().m_41524_(this,10);} } return InteractionResultHolder.m_19092_(s,level.f_46443_); }
 @Override
    public void m_7373_(ItemStack s, Level l, List<Component> t, TooltipFlag f) {
        // The tooltip key is whatever m_5524_() returns plus .tooltip.
        t.add(Component.m_237115_(m_5524_() + ".tooltip"));
    }
}
