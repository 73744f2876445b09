/*
 * Implements realm-bound progression pills that, when eaten, add either breakthrough credit or a
 * pill count to the player's progression data. Finishing the use on the server checks state and
 * realm, updates progression, consumes one item, syncs to the client and reports the new
 * breakthrough chance. Ticket pills add credit under their id, and other pills add to the pill
 * count. A qi_gathering_pill eaten during Qi Refining also earns credit for its id, whatever realm
 * the pill is bound to.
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

    public ProgressionPillItem(Properties properties, String id, Realm realm, boolean ticket) {
        super(properties);
        this.id = id;
        this.realm = realm;
        this.ticket = ticket;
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
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // On the client, or for a non-player entity, the stack comes back untouched and nothing is
        // consumed.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player)) return stack;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Without data, or during tribulation or soul state, the use silently does nothing and
        // keeps the pill.
        if (data == null || data.isInTribulation() || data.isSoulState()) return stack;

        // 炼气期服用 qi_gathering_pill 时，不论丹药对应境界，都计入筹码。
        boolean endlessCredit = id.equals("qi_gathering_pill")
                && data.getRealm() == Realm.QI_REFINING;

        // A pill from the wrong realm is refused with a message naming the pill's realm in the
        // player's race terms, and the stack is kept.
        if (data.getRealm() != realm && !endlessCredit) {
            player.m_5661_(Component.m_237110_("progression.teldavo_cultivation.wrong_pill",
                    data.getRace().realmDisplayName(realm)), true);
            return stack;
        }

        // Case by case: a ticket adds only credit; a non-ticket qi_gathering_pill during Qi
        // Refining adds one credit and one pill; any other accepted pill adds only one pill.
        if (ticket || endlessCredit) data.progression().addCredit(id, 1L);
        if (!ticket) data.progression().addPill();

        // The name is read before the shrink, which can empty the stack.
        Component name = stack.m_41786_();
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        // Sync runs after the progression change, so the client sees the new counts.
        CapabilityEvents.syncToClient(player);
        // The count shown is the credit for this id for a ticket and the pill total otherwise;
        // Locale.ROOT keeps the chance formatted as, for example, 12.5 regardless of the player's
        // locale.
        player.m_5661_(Component.m_237110_(ticket
                        ? "progression.teldavo_cultivation.credit_added"
                        : "progression.teldavo_cultivation.pill_added",
                name,
                ticket ? data.progression().credit(id) : data.progression().pills(),
                String.format(Locale.ROOT, "%.1f",
                        BreakthroughChance.total(data))), false);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11912_,
                SoundSource.PLAYERS, 0.8f, 1.0f);
        return stack;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flags) {
        // The final flag is true for non-ticket pills.
        BreakthroughPillTooltip.append(stack, level, lines,
                Component.m_237115_("progression.teldavo_cultivation.item." + id), !ticket);
    }
}
