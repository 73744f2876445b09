/*
 * Relays whether the client's hold key is down or up, and on the server thread sets the hold state
 * of the Qingyuan combat instances the sender owns.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;
import com.teldavo.cultivation.qingyuan.QingyuanCombat;
import com.teldavo.cultivation.qingyuan.QingyuanRules;
import com.teldavo.cultivation.tianku.TiankuRules;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record QingyuanHoldPacket(boolean down){ public static void encode(QingyuanHoldPacket p,FriendlyByteBuf b){b.writeBoolean(p.down);}
public static QingyuanHoldPacket decode(FriendlyByteBuf b){return new QingyuanHoldPacket(b.readBoolean());}
/**
 * Only instances whose originating spell QingyuanRules.held accepts are touched. Each one is
 * released unless the key is down, it matches the selected ordinary spell, the player still has
 * that spell, and m_6084_ is true. So switching selection releases the old one.
 */
public static void handle(QingyuanHoldPacket p,Supplier<NetworkEvent.Context> s){var c=s.get();c.enqueueWork(()-> {var player=c.getSender();if(player==null)return;var d=TiankuRules.data(player);var selected=d==null?null:UnifiedSpellLoadout.selected(d).ordinary();for(var owned:QingyuanCombat.owned(player))if(QingyuanRules.held(owned.originatingSpell()))owned.hold(p.down&&selected==owned.originatingSpell()&&d.hasSpell(selected)&&player.m_6084_());});c.setPacketHandled(true);} }
