/*
 * A pass item whose use asks DongtianService.begin to start channelling and only then keeps the
 * item in use. m_5551_ passes the stop on to DongtianService.cancelChannel. The tooltip renders
 * grant details read from the stack tag entries Grant, OwnerName, GuestName, Build and Expires.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.dongtian.DongtianService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** 洞天通行证；右键持续引导，中途松开则取消引导。 */
public final class DongtianPassItem extends Item {
    public DongtianPassItem(Properties props){super(props.m_41487_(1));}
    @Override public int m_8105_(ItemStack s){return 72000;} @Override public UseAnim m_6164_(ItemStack s){return UseAnim.NONE;}
    /**
     * On the server, a false result from begin returns m_19100_ before m_6672_ is reached. On the
     * client, and for players that are not ServerPlayer, m_6672_ runs without any begin check.
     */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level l,Player p,InteractionHand h){ItemStack s=p.m_21120_(h);if(p instanceof ServerPlayer sp&&!DongtianService.begin(sp,h,s))return InteractionResultHolder.m_19100_(s);p.m_6672_(h);return InteractionResultHolder.m_19096_(s);}
    /**
     * Any ServerPlayer reaching m_5551_ gets cancelChannel(sp, false), whatever the remaining
     * count c is.
     */
    @Override public void m_5551_(ItemStack s,Level l,LivingEntity e,int c){if(e instanceof ServerPlayer sp)DongtianService.cancelChannel(sp,false);}
    @Override
    public void m_7373_(ItemStack s, @Nullable Level l, List<Component> t, TooltipFlag f) {
        // Only stacks with a Grant entry show grant lines. Every other stack, including ones with
        // no tag, shows the blank line.
        if (s.m_41782_() && s.m_41783_().m_128403_("Grant")) {
            CompoundTag nbt = s.m_41783_();
            t.add(Component.m_237110_("dongtian.pass.owner", nbt.m_128461_("OwnerName")));
            t.add(Component.m_237110_("dongtian.pass.guest", nbt.m_128461_("GuestName")));
            t.add(Component.m_237115_(nbt.m_128471_("Build") ? "dongtian.permission.build" : "dongtian.permission.visit"));
            // Expires 0 means no expiry. Any other value is read as epoch milliseconds and
            // formatted in the system default zone of whichever machine builds the tooltip.
            long expires = nbt.m_128454_("Expires"); t.add(expires == 0L ? Component.m_237115_("dongtian.duration.forever") : Component.m_237110_("dongtian.pass.expires", Instant.ofEpochMilli(expires).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm z"))));
            t.add(Component.m_237115_("dongtian.pass.use"));
        } else t.add(Component.m_237115_("dongtian.pass.blank"));
    }
}
