/*
 * Breakthrough preparation pills and promotion tickets, each bound to an id and a realm. canApply
 * admits a holder in that realm who is not in tribulation or soul state and has no world-ceiling
 * message; qi_gathering_pill is also admitted in qi refining. applyPreparation adds one credit
 * under the id for tickets and for that qi-refining case, and counts one pill for non-tickets. Use
 * goes through VoraciousGulp or a 32-tick eat. Finishing on the server applies the preparation,
 * consumes one item outside creative mode, syncs data, reports the count and breakthrough chance
 * in chat, and plays a sound.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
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

/**
 * 突破准备丹药与晋升凭证。
 * <p>丹药计入丹药数；凭证按物品 ID 记入额度。</p>
 */
public class ProgressionPillItem extends Item {
    /**
     * The id is the credit key, the suffix of the tooltip translation key, and the trigger for the
     * qi_gathering_pill special case.
     */
    private final String id;
    private final Realm realm;
    /**
     * Tickets add only credit; pills always add to the pill count.
     */
    private final boolean ticket;

    public ProgressionPillItem(Properties properties, String id, Realm realm, boolean ticket) {
        super(properties);
        this.id = id;
        this.realm = realm;
        this.ticket = ticket;
    }

    public String pillId() { return id; }
    public Realm preparationRealm() { return realm; }
    public boolean isTicket() { return ticket; }

    public boolean canApply(CultivationData data) {
        // An empty worldCeilingMessageKey means no world ceiling blocks progress. The realm must
        // match, except that qi_gathering_pill also fits qi refining.
        return data != null && !data.isInTribulation() && !data.isSoulState()
                && data.worldCeilingMessageKey().isEmpty() && (data.getRealm() == realm
                || (id.equals("qi_gathering_pill") && data.getRealm() == Realm.QI_REFINING));
    }

    public boolean applyPreparation(CultivationData data) {
        if (!canApply(data)) {
            return false;
        }
        // Trace: a ticket adds one credit and no pill. qi_gathering_pill in qi refining adds one
        // credit and one pill. Any other pill in its realm adds one pill only.
        if (ticket || (id.equals("qi_gathering_pill") && data.getRealm() == Realm.QI_REFINING)) {
            data.progression().addCredit(id, 1L);
        }
        if (!ticket) {
            data.progression().addPill();
        }
        return true;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 32;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        InteractionResultHolder<ItemStack> instant = VoraciousGulp.use(level, player, hand);
        if (instant != null) { return instant; }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) {
            return stack;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Null data, tribulation and soul state return silently, without the wrong-pill message.
        if (data == null || data.isInTribulation() || data.isSoulState()) {
            return stack;
        }
        if (!canApply(data)) {
            // In the wrong realm, wrong_pill is shown without calling rejectWorldCeiling. If the
            // realm fits, canApply failed on the world ceiling, so rejectWorldCeiling is asked to
            // report it, and wrong_pill is also shown when it returns false.
            if (data.getRealm() != realm && (!id.equals("qi_gathering_pill")
                    || data.getRealm() != Realm.QI_REFINING)
                    || !BreakthroughAdmission.rejectWorldCeiling(player, data)) {
                player.m_5661_(Component.m_237110_("progression.teldavo_cultivation.wrong_pill",
                        data.getRace().realmDisplayName(realm)), true);
            }
            return stack;
        }
        applyPreparation(data);
        // The name is read before shrinking, because a stack of one becomes empty after it.
        Component pillName = stack.m_41786_();
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        // Syncing after applyPreparation lets the client see the new credit or pill count.
        CapabilityEvents.syncToClient(player);
        // Tickets report this id's credit and pills report the total pill count. The chance is
        // formatted to one decimal with Locale.ROOT, for example 12.5. The false flag sends the
        // message to chat.
        player.m_5661_(Component.m_237110_(ticket ? "progression.teldavo_cultivation.credit_added"
                        : "progression.teldavo_cultivation.pill_added", pillName,
                ticket ? data.progression().credit(id) : (long) data.progression().pills(),
                String.format(Locale.ROOT, "%.1f", BreakthroughChance.displayTotal(data))), false);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11912_, SoundSource.PLAYERS, 0.8F, 1.0F);
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flags) {
        // The label key is progression.teldavo_cultivation.item. followed by the id, and !ticket
        // is passed on as the final flag.
        BreakthroughPillTooltip.append(stack, level, lines,
                Component.m_237115_("progression.teldavo_cultivation.item." + id), !ticket);
    }
}
