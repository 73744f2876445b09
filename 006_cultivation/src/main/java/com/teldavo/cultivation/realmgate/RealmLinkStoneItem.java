/*
 * An item that binds two unbound link stones into a pair. Using it with one single unbound stone
 * in each hand starts a DURATION-tick hold. While the hold lasts, each tenth tick drains one qi
 * and syncs it to the client. When the hold finishes, a shared random pair UUID and sides 0 and 1
 * are written into both stacks. Readiness is checked again at each stage, so swapping or emptying
 * a hand mid-ritual stops it.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.CapabilityEvents;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/** Link stone; two unbound stones held in both hands are bound into a pair by a qi-draining ritual. */
public final class RealmLinkStoneItem extends Item {
    public static final int DURATION = 100;

    public RealmLinkStoneItem() {
        // Stacks of one keep each pair tag on exactly one stone.
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    /**
     * Null for other items, untagged stacks or tags without the UUID.
     */
    public static UUID pair(ItemStack s) {
        return s.m_41720_() instanceof RealmLinkStoneItem && s.m_41782_()
            && s.m_41783_().m_128403_("RealmPair")
            ? s.m_41783_().m_128342_("RealmPair") : null;
    }
    /**
     * Reads the tag without checking the item type, and gives 0 when there is no tag.
     */
    public static int side(ItemStack s) {
        return s.m_41782_() ? s.m_41783_().m_128451_("RealmSide") : 0;
    }

    private static boolean ready(Player p) {
        return p.m_21205_().m_41720_() instanceof RealmLinkStoneItem
            && p.m_21206_().m_41720_() instanceof RealmLinkStoneItem
            && pair(p.m_21205_()) == null && pair(p.m_21206_()) == null
            && p.m_21205_().m_41613_() == 1 && p.m_21206_().m_41613_() == 1;
    }

    @Override public int m_8105_(ItemStack s) { return DURATION; }
    @Override public UseAnim m_6164_(ItemStack s) { return UseAnim.BOW; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level l, Player p, InteractionHand h) {
        // The hint goes out only on the server side.
        if (!ready(p)) {
            if (!l.f_46443_) p.m_5661_(RealmGateCore.text("stone_hint"), true);
            return InteractionResultHolder.m_19100_(p.m_21120_(h));
        }
        p.m_6672_(h);
        return InteractionResultHolder.m_19096_(p.m_21120_(h));
    }

    @Override
    public void m_5929_(Level l, LivingEntity e, ItemStack s, int remaining) {
        if (!(e instanceof ServerPlayer p)) return;
        if (!ready(p)) { p.m_5810_(); return; }
        // elapsed rises from 0 as remaining falls from DURATION, so remaining 90 gives elapsed 10
        // and drains qi.
        int elapsed = DURATION - remaining;
        if (elapsed % 10 != 0) return;
        CultivationData d = CultivationCapability.get(p).orElse(null);
        // A missing capability or too little qi stops the use with a message.
        if (d == null || !d.consumeQi(1)) {
            p.m_5661_(RealmGateCore.text("no_qi"), true);
            p.m_5810_();
            return;
        }
        CapabilityEvents.syncToClient(p);
    }

    @Override
    public ItemStack m_5922_(ItemStack s, Level l, LivingEntity e) {
        // Binding happens only if both hands are still ready. The main hand gets side 0 and the
        // off hand side 1.
        if (e instanceof ServerPlayer p && ready(p)) {
            UUID id = UUID.randomUUID();
            int n = 0;
            for (ItemStack stack : List.of(p.m_21205_(), p.m_21206_())) {
                CompoundTag tag = stack.m_41784_();
                tag.m_128362_("RealmPair", id);
                tag.m_128405_("RealmSide", n++);
            }
            // Marks the inventory changed and pushes container contents so the client sees the new
            // tags.
            p.m_150109_().m_6596_();
            p.f_36096_.m_38946_();
            p.m_5661_(RealmGateCore.text("bound"), true);
        }
        // The stone comes back unchanged and is not consumed.
        return s;
    }

    @Override public boolean m_5812_(ItemStack s) { return pair(s) != null || super.m_5812_(s); }
    @Override
    public void m_7373_(ItemStack s, Level l, List<Component> list, TooltipFlag f) {
        list.add(RealmGateCore.text("stone_hint"));
        // Shows the first 8 characters of the pair UUID and the side as 1 or 2.
        if (pair(s) != null) list.add(RealmGateCore.text("pair",
            pair(s).toString().substring(0, 8), side(s) + 1));
    }
}
