/*
 * Lets beasts that implement BeastCombatant trade by pairing each beast body with a hidden
 * WanderingCultivatorEntity ledger held in a server-side map. trader builds or loads the ledger on
 * demand, from the beast's persistent data when present, and re-syncs it to the body on every
 * call. persist writes the ledger back into that data, and moveLoot empties it into a consumer.
 * The event handlers check menu opens, save and drop the entry when a beast leaves its level, and
 * clear the map on server stop.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.network.ExecuteCultivatorTradeV2Packet;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Per-beast trade ledgers, persisted on the beast, and loot movement. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NativeBeastCommerce {
    private static final String KEY = "teldavo_cultivation:commerce";
    /**
     * Keyed by the beast's body; an entry lasts until moveLoot, the body leaving its level, or
     * server stop removes it.
     */
    private static final Map<LivingEntity, WanderingCultivatorEntity> LEDGERS = new HashMap<>();

    private NativeBeastCommerce() {}

    /**
     * A cultivator entity is its own trader. Beasts get a ledger only on the server; other hosts
     * and client-side calls get null.
     */
    public static WanderingCultivatorEntity trader(CultivatorLike host) {
        if (host instanceof WanderingCultivatorEntity npc) return npc;
        if (!(host instanceof BeastCombatant) || host.asEntity().m_9236_().f_46443_) return null;
        LivingEntity body = host.asEntity();
        // The first call builds the ledger. It restores from the tag under KEY when the body has
        // one, otherwise starts a new beast merchant, and in both cases passes the body's UUID to
        // m_20084_.
        WanderingCultivatorEntity ledger = LEDGERS.computeIfAbsent(body, key -> {
            WanderingCultivatorEntity created =
                    (WanderingCultivatorEntity) ModEntities.WANDERING_CULTIVATOR.get().m_20615_(body.m_9236_());
            if (created == null) throw new IllegalStateException("Cannot create native trade ledger");
            if (body.getPersistentData().m_128441_(KEY))
                created.m_20258_(body.getPersistentData().m_128469_(KEY));
            else created.initializeBeastMerchant(host);
            created.m_20084_(body.m_20148_());
            return created;
        });
        // Runs on every call, not only at creation, so the ledger follows the body's id, position,
        // merchant state and target.
        ledger.m_20234_(body.m_19879_());
        ledger.m_146884_(body.m_20182_());
        ledger.refreshBeastMerchant(host);
        ledger.m_6710_(((BeastCombatant) host).asMob().m_5448_());
        return ledger;
    }

    /**
     * Does nothing for non-beasts or beasts without a ledger in the map; otherwise it overwrites
     * the KEY tag with the ledger's full save.
     */
    public static void persist(CultivatorLike host) {
        if (!(host instanceof BeastCombatant)) return;
        WanderingCultivatorEntity npc = LEDGERS.get(host.asEntity());
        if (npc == null) return;
        CompoundTag tag = new CompoundTag();
        npc.m_20240_(tag);
        host.asEntity().getPersistentData().m_128365_(KEY, tag);
    }

    /**
     * Takes every stack out of the ledger's inventory with m_8016_ and passes on the non-empty
     * ones. Persisting afterwards saves the emptied inventory, and removing the entry makes the
     * next trader call reload from that tag.
     */
    public static void moveLoot(BeastCombatant host, Consumer<ItemStack> destination) {
        WanderingCultivatorEntity npc = trader(host);
        if (npc == null) return;
        SimpleContainer inventory = npc.m_35311_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8016_(i);
            if (!stack.m_41619_()) destination.accept(stack);
        }
        persist(host);
        LEDGERS.remove(host.asEntity());
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open event) {
        // Acts only for server players opening a cultivator menu backed by a beast.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getContainer() instanceof WanderingCultivatorMenu menu)
                || !(menu.getCultivator() instanceof BeastCombatant)) return;
        var npc = menu.getTradingNpc();
        // Closes the menu if there is no ledger, if m_6875_ rejects this player, or if the ledger
        // is already serving another player.
        if (npc == null || !menu.m_6875_(player)) { player.m_6915_(); return; }
        if (npc.m_7962_() != null && npc.m_7962_() != player) { player.m_6915_(); return; }
        menu.setViewerFavorability(npc.getFavorabilityToward(player));
        // Binds the player to the ledger, saves it onto the beast, then sends the full trade
        // state.
        npc.m_7189_(player); persist(menu.getCultivator());
        ExecuteCultivatorTradeV2Packet.syncFullState(player, menu, npc);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Server only; saving before removal keeps the ledger's state for the next trader call.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof BeastCombatant beast) {
            persist(beast); LEDGERS.remove(beast.asEntity());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { LEDGERS.clear(); }
}
