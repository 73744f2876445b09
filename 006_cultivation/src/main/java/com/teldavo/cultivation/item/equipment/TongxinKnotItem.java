/*
 * Binds two knots of opposite kind into a pair when one is held in each hand and used. m_7203_
 * checks that the other hand holds a TongxinKnotItem whose `life` flag differs, then checks that
 * neither knot is already bound and that the player has some qi. If those checks pass, it writes
 * one random UUID under LINK into both stacks, drains all of the player's qi and syncs the
 * capability. pair() reads that UUID back, and m_5812_ and the tooltip use it.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/** 同心结：双手各持一枚不同的同心结右键，消耗全部真气使两结成对。 */
public final class TongxinKnotItem extends Item implements AccessoryEquipment {

    /**
     * Tag key that holds the shared UUID; pair() reads the same key, so a knot is only counted as
     * bound while this key is present.
     */
    public static final String LINK = "TongxinPair144";
    /**
     * Binding needs one knot of each flag value, so two knots with the same flag never pair.
     */
    public final boolean life;
    public TongxinKnotItem(boolean life) { super(new Properties().m_41487_(1).m_41497_(Rarity.RARE)); this.life=life; }

    @Override public ItemTier equipmentTier() {
        return ItemTier.HIGH;
    }

    /**
     * Returns null unless the stack is a knot and both tag checks on LINK pass; every caller
     * treats null as "unbound".
     */
    public static UUID pair(ItemStack stack) {
        return stack.m_41720_() instanceof TongxinKnotItem && stack.m_41782_() && stack.m_41783_().m_128403_(LINK) ? stack.m_41783_().m_128342_(LINK) : null;
    }
    @Override public boolean m_5812_(ItemStack stack) { return pair(stack) != null || super.m_5812_(stack); }
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack own = player.m_21120_(hand), other = player.m_21120_(hand==InteractionHand.MAIN_HAND?InteractionHand.OFF_HAND:InteractionHand.MAIN_HAND);
        // Two knots with the same flag, or a non-knot in the other hand, end here without any tag
        // or qi change.
        if (!(other.m_41720_() instanceof TongxinKnotItem o) || o.life==life) return InteractionResultHolder.m_19098_(own);
        // When f_46443_ is set, the method stops here, so the checks and writes below run only
        // when it is false.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(own);
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // already_bound is tested first, so a bound knot held with zero qi reports already_bound.
        // A missing capability counts as no_qi, which keeps data non-null at setCurrentQi.
        String error = pair(own)!=null||pair(other)!=null?"already_bound":data!=null&&data.getCurrentQi()>0L?null:"no_qi";
        if (error != null) { player.m_5661_(Component.m_237115_("tongxin.teldavo_cultivation." + error), true); return InteractionResultHolder.m_19100_(own); }
        // Both stacks get the same UUID, so pair(own) equals pair(other) after binding.
        UUID id = UUID.randomUUID();
        own.m_41784_().m_128362_(LINK, id); other.m_41784_().m_128362_(LINK, id);
        // Qi drops to 0 whatever its amount was; for example, 500 or 1 both end at 0.
        data.setCurrentQi(0L); player.m_150109_().m_6596_(); player.f_36096_.m_38946_();
        if (player instanceof ServerPlayer sp) CapabilityEvents.syncToClient(sp);
        player.m_5661_(Component.m_237115_("tongxin.teldavo_cultivation.bound"), true);
        return InteractionResultHolder.m_19096_(own);
    }
    @Override public InteractionResult m_6225_(UseOnContext context) {
        return context.m_43723_() == null ? InteractionResult.PASS : m_7203_(context.m_43725_(), context.m_43723_(), context.m_43724_()).m_19089_();
    }
    @Override public void m_7373_(ItemStack stack, Level level, java.util.List<Component> lines, TooltipFlag flag) {
        lines.add(TooltipUtils.accessoryIdentityLine(equipmentTier()));
        lines.add(Component.m_237115_("tongxin.teldavo_cultivation.effect"));
        lines.add(Component.m_237115_("tongxin.teldavo_cultivation.range"));
        // An unbound knot shows link_hint with an empty argument. A bound one shows the first 8
        // characters of its UUID, so 123e4567-e89b-… prints as 123e4567.
        UUID id=pair(stack); lines.add(Component.m_237110_("tongxin.teldavo_cultivation."+(id==null?"link_hint":"pair"), id==null?"":id.toString().substring(0,8)));
    }
}
