/*
 * A pill or ticket bound to one realm that feeds the breakthrough progression data. canApply
 * decides eligibility and applyPreparation records the effect as credits and pill counts. Use goes
 * through VoraciousGulp or a timed eating use; on completion the server re-checks eligibility,
 * shows a wrong-realm message or applies the pill, removes one, syncs to the client and reports
 * the new count with the current breakthrough chance.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class ProgressionPillItem extends Item {
    private final String id;
    private final Realm realm;
    private final boolean ticket;
    /**
     * The id doubles as the credit key and the translation key suffix, so the special Qi-Gathering
     * case depends on it being exactly "qi_gathering_pill".
     */
    public ProgressionPillItem(Properties properties,String id,Realm realm,boolean ticket){super(properties);this.id=id;this.realm=realm;this.ticket=ticket;}
    public String pillId(){return id;}public boolean isTicket(){return ticket;}
    /**
     * Null data, tribulation or soul state always fail, whatever the realm.
     */
    public boolean canApply(CultivationData data) {
        // The Qi-Gathering Pill also applies in Qi Refining; every other pill stays exact-realm.
        return data != null && !data.isInTribulation() && !data.isSoulState()
                && (data.getRealm() == realm || (id.equals("qi_gathering_pill") && data.getRealm() == Realm.QI_REFINING));
    }
    /**
     * Example: qi_gathering_pill taken in Qi Refining adds one credit and one pill; taken in its
     * own realm it adds only a pill; any ticket adds only a credit.
     */
    public boolean applyPreparation(CultivationData data) {
        if (!canApply(data)) return false;
        // Tickets, and the Qi-Gathering Pill taken in Qi Refining, add a credit; non-ticket pills also add preparation.
        if (ticket || (id.equals("qi_gathering_pill") && data.getRealm() == Realm.QI_REFINING)) {
            data.progression().addCredit(id, 1L);
        }
        if (!ticket) data.progression().addPill();
        return true;
    }
    @Override public int m_8105_(ItemStack stack){return 32;}
    @Override public UseAnim m_6164_(ItemStack stack){return UseAnim.EAT;}
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level,Player player,InteractionHand hand){
        // VoraciousGulp may eat the pill or ticket instantly.
        var instant = VoraciousGulp.use(level, player, hand);
        if (instant != null) return instant;
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }
    @Override public ItemStack m_5922_(ItemStack stack,Level level,LivingEntity entity){
        if(level.f_46443_||!(entity instanceof ServerPlayer player))return stack;
        CultivationData data=CultivationCapability.get(player).orElse(null);
        // These cases return without any message; only a realm mismatch is reported below.
        if(data==null||data.isInTribulation()||data.isSoulState())return stack;
        if(!canApply(data)){
            player.m_5661_(Component.m_237110_("progression.teldavo_cultivation.wrong_pill",data.getRace().realmDisplayName(realm)),true);
            return stack;
        }
        // The result is ignored because canApply was just checked on the same data.
        applyPreparation(data);
        // Read before the stack shrinks, since removing the last pill leaves an empty stack.
        Component pillName = stack.m_41786_();
        if(!player.m_150110_().f_35937_)stack.m_41774_(1);
        CapabilityEvents.syncToClient(player);
        // Tickets report this id's credit, other pills the total pill count; Locale.ROOT forces a
        // dot separator, e.g. a chance of 12.345 prints as "12.3".
        player.m_5661_(Component.m_237110_(ticket?"progression.teldavo_cultivation.credit_added":"progression.teldavo_cultivation.pill_added",pillName,ticket?data.progression().credit(id):(long)data.progression().pills(),String.format(Locale.ROOT,"%.1f",BreakthroughChance.total(data))),false);
        level.m_5594_(null,player.m_20183_(),SoundEvents.f_11912_,SoundSource.PLAYERS,0.8f,1.0f);
        return stack;
    }
    @Override public void m_7373_(ItemStack stack,Level level,List<Component> lines,TooltipFlag flags){
        // The last flag is true only for non-ticket pills.
        BreakthroughPillTooltip.append(stack,level,lines,Component.m_237115_("progression.teldavo_cultivation.item."+id),!ticket);
    }
}
