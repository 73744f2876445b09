/*
 * Lets beast combatants trade and carry equipment through a hidden WanderingCultivatorEntity
 * ledger per beast body, held in an in-memory map and saved into the body's persistent data.
 * trader creates or reloads a ledger on demand and resyncs it with the body on each call, and
 * persist writes it back. Tick, container-open, leave-level and server-stop events drive the
 * lifecycle: they make sure the ledger exists and refine the body's gear once, bind the trading
 * player, save and drop the entry, and clear the map. moveLoot empties the ledger into death drops
 * and discards its entry.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.loot.BreakthroughDeathLoot;
import com.teldavo.cultivation.loot.QiSpringDeathLoot;
import com.teldavo.cultivation.network.ExecuteCultivatorTradeV2Packet;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 为兽类宿主提供交易账本。
 *
 * <p>账本实体不加入世界，其数据保存在宿主的持久数据中。</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NativeBeastCommerce {
    /**
     * Persistent-data key on the beast body that holds the serialized ledger.
     */
    private static final String KEY = "teldavo_cultivation:commerce";
    /**
     * Server-side cache of live ledgers keyed by beast body; entries are removed after death loot,
     * on level leave, and at server stop.
     */
    private static final Map<LivingEntity, WanderingCultivatorEntity> LEDGERS = new HashMap<>();

    private NativeBeastCommerce() {}

    /**
     * Returns the host itself when it already is a cultivator, and null on the client or for
     * non-beast hosts. Otherwise it returns the cached ledger, built on first use from the saved
     * tag or as a fresh beast merchant.
     */
    public static WanderingCultivatorEntity trader(CultivatorLike host) {
        if (host instanceof WanderingCultivatorEntity npc) return npc;
        if (!(host instanceof BeastCombatant) || host.asEntity().m_9236_().f_46443_) return null;
        LivingEntity body = host.asEntity();
        WanderingCultivatorEntity ledger = LEDGERS.computeIfAbsent(body, key -> {
            WanderingCultivatorEntity created = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(body.m_9236_());
            // A failed create throws out of computeIfAbsent, so no entry is cached.
            if (created == null) throw new IllegalStateException("Cannot create native trade ledger");
            if (body.getPersistentData().m_128441_(KEY)) created.m_20258_(body.getPersistentData().m_128469_(KEY));
            else created.initializeBeastMerchant(host);
            // The ledger takes the body's UUID here and its network id below, so it reports the
            // same identity as the body.
            created.m_20084_(body.m_20148_());
            return created;
        });
        // These steps run on every call, so position, race, refinement state and combat target
        // follow the body even for a cached ledger.
        ledger.m_20234_(body.m_19879_());
        ledger.m_146884_(body.m_20182_());
        ledger.refreshBeastMerchant(host);
        ledger.setNpcRace(host.race(), host.bloodline(), host.humanForm());
        NpcRefinementRules.initialize(ledger);
        ledger.m_6710_(((BeastCombatant) host).asMob().m_5448_());
        return ledger;
    }

    /**
     * Lookup only: returns null when no ledger is currently cached for this body.
     */
    public static WanderingCultivatorEntity loadedEquipment(BeastCombatant host) {
        return LEDGERS.get(host.asEntity());
    }

    @SubscribeEvent
    public static void humanEquipment(LivingEvent.LivingTickEvent event) {
        LivingEntity body = event.getEntity();
        if (body.m_9236_().f_46443_ || !body.m_6084_()
                || !(body instanceof BeastCombatant beast) || !beast.humanForm()) return;
        if (!LEDGERS.containsKey(body) || !body.getPersistentData().m_128471_("NativeRefinedBody0297")) {
            trader(beast);
            // The flag is set before refining, and the random is seeded from the UUID, so
            // refinement runs once per body and gives the same rolls for the same UUID.
            if (!body.getPersistentData().m_128471_("NativeRefinedBody0297")) {
                body.getPersistentData().m_128379_("NativeRefinedBody0297", true);
                RandomSource random = RandomSource.m_216335_(body.m_20148_().getLeastSignificantBits() ^ 0x297ABL);
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    body.m_8061_(slot, NpcRefinementRules.refine(body.m_6844_(slot),
                            NpcRefinementRules.rank(beast.getRealm(), beast.getLooseImmortalTribulations()), random));
                }
            }
            // Saves even when only the ledger was loaded, so the body's tag matches the ledger's
            // current state.
            persist(beast);
        }
    }

    /**
     * Serializes the cached ledger into a new tag and replaces the body's KEY entry; does nothing
     * for non-beasts or when no ledger is loaded.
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
     * Collects everything the ledger owns, removing it from the inventory slots and draining the
     * cultivation equipment, then filters it for death drops and hands each result to destination.
     */
    public static void moveLoot(BeastCombatant host, Consumer<ItemStack> destination) {
        WanderingCultivatorEntity npc = trader(host);
        if (npc == null) return;
        SimpleContainer inventory = npc.m_35311_();
        ArrayList<ItemStack> owned = new ArrayList<>();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8016_(i);
            if (!stack.m_41619_()) owned.add(stack);
        }
        owned.addAll(npc.drainCultivationEquipment());
        ArrayList<ItemStack> delivered = new ArrayList<>();
        RandomSource drops = RandomSource.m_216335_(host.asEntity().m_20148_().getLeastSignificantBits() ^ 0x297D00L);
        for (ItemStack stack : owned) {
            if (NpcEquipmentRules.isDeathRolledEquipment(stack)) {
                // Death-rolled equipment is rolled one unit at a time against its drop multiplier,
                // e.g. a stack of 3 at 0.5 yields zero to three single-item stacks; excluded loot
                // is discarded.
                for (int i = 0; i < stack.m_41613_(); i++) {
                    if (drops.m_188500_() < NpcRefinementRules.dropMultiplier(stack)) delivered.add(stack.m_255036_(1));
                }
            } else if (!NpcEquipmentRules.isDeathLootExcluded(stack)) {
                delivered.add(stack);
            }
        }
        // Delivered stacks pass through the breakthrough death-loot copy and then the qi-spring
        // one before reaching destination.
        QiSpringDeathLoot.copyForDeath(host.asEntity().m_20148_(),
                BreakthroughDeathLoot.copyForDeath(host.asEntity().m_20148_(), delivered))
                .forEach(destination);
        // The emptied ledger is saved before its entry is dropped, so a reload does not bring back
        // the items just handed out.
        persist(host);
        LEDGERS.remove(host.asEntity());
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open event) {
        // Applies only to server players opening a cultivator menu for a beast. The menu is closed
        // when there is no ledger, when it is no longer valid for the player, or when another
        // player already trades with this ledger.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getContainer() instanceof WanderingCultivatorMenu menu)
                || !(menu.getCultivator() instanceof BeastCombatant)) return;
        WanderingCultivatorEntity npc = menu.getTradingNpc();
        if (npc == null || !menu.m_6875_(player)) { player.m_6915_(); return; }
        if (npc.m_7962_() != null && npc.m_7962_() != player) { player.m_6915_(); return; }
        // Favorability is set and the player bound as trader before saving and the full sync, so
        // the client receives the ledger's current state.
        menu.setViewerFavorability(npc.getFavorabilityToward(player));
        npc.m_7189_(player);
        persist(menu.getCultivator());
        ExecuteCultivatorTradeV2Packet.syncFullState(player, menu, npc);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // On the server, a beast leaving the level has its ledger saved and its cache entry
        // dropped; trader later reloads the ledger from KEY.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof BeastCombatant beast) {
            persist(beast);
            LEDGERS.remove(beast.asEntity());
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) { LEDGERS.clear(); }
}
