/*
 * Lets native beasts trade through the wandering-cultivator inventory and menu. Each beast body
 * gets a WanderingCultivatorEntity ledger, kept in a static map. Ledgers are created lazily on the
 * server only, loaded from or saved to the body's persistent data under KEY, and re-synced to the
 * body on every inventoryOwner call. Forge events drive the lifecycle. Ticks refine human-form
 * equipment once, opening the menu binds the trading player, leaving the level saves and unloads
 * the ledger, and server stop clears the map. moveLoot turns a ledger's contents into death drops
 * and then discards the ledger.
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 天然妖兽沿用云游散修的库存与交易界面，以一个散修实体作为账本。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NativeBeastCommerce {
    /**
     * Compound tag name under which a ledger's saved state is stored in its beast body's
     * persistent data.
     */
    private static final String KEY = "teldavo_cultivation:commerce";
    /**
     * Entries are added only by inventoryOwner on the server. They stay until removed by detach,
     * leave, moveLoot or stop.
     */
    private static final Map<LivingEntity, WanderingCultivatorEntity> LEDGERS = new HashMap<>();

    private NativeBeastCommerce() {}

    /** 只对拥有贸易能力的宿主返回交易者。 */
    public static WanderingCultivatorEntity trader(CultivatorLike host) {
        // A wandering cultivator is returned even if it does not support trade. Other hosts need
        // supportsTrade.
        if (host instanceof WanderingCultivatorEntity npc) return npc;
        if (!host.supportsTrade()) return null;
        return inventoryOwner(host);
    }

    /** 散修本身直接返回；服务端的原生妖兽按身体挂载一份账本实体。 */
    public static WanderingCultivatorEntity inventoryOwner(CultivatorLike host) {
        if (host instanceof WanderingCultivatorEntity npc) return npc;
        // Returns null for non-beasts, manufactured summons and client-side levels, so client code
        // never creates ledgers.
        if (!(host instanceof BeastCombatant) || host.isManufacturedSummon()
                || host.asEntity().m_9236_().f_46443_) return null;
        LivingEntity body = host.asEntity();
        // A new ledger restores saved state when the body has KEY. Otherwise it gets merchant
        // stock only if the host trades. It takes the body's UUID either way.
        WanderingCultivatorEntity ledger = LEDGERS.computeIfAbsent(body, key -> {
            WanderingCultivatorEntity created = ModEntities.WANDERING_CULTIVATOR.get()
                    .m_20615_(body.m_9236_());
            if (created == null) throw new IllegalStateException("Cannot create native trade ledger");
            if (body.getPersistentData().m_128441_(KEY))
                created.m_20258_(body.getPersistentData().m_128469_(KEY));
            else if (host.supportsTrade()) created.initializeBeastMerchant(host);
            created.m_20084_(body.m_20148_());
            return created;
        });
        // Runs on every call, not just on creation. It copies the body's entity id and position,
        // refreshes merchant, race and refinement state, and mirrors the mob's current target.
        ledger.m_20234_(body.m_19879_());
        ledger.m_146884_(body.m_20182_());
        ledger.refreshBeastMerchant(host);
        ledger.setNpcRace(host.race(), host.bloodline(), host.humanForm());
        NpcRefinementRules.initialize(ledger);
        ledger.m_6710_(((BeastCombatant) host).asMob().m_5448_());
        return ledger;
    }

    /** 只读取原生妖兽身体已挂载的账本，不新建。 */
    public static WanderingCultivatorEntity loadedEquipment(BeastCombatant host) {
        // Returns null when no ledger has been created yet.
        return LEDGERS.get(host.asEntity());
    }

    /** 人形原生妖兽首次出现时按境界精炼身上装备；随机源按 UUID 固定。 */
    @SubscribeEvent
    public static void humanEquipment(LivingEvent.LivingTickEvent event) {
        LivingEntity body = event.getEntity();
        if (body.m_9236_().f_46443_ || !body.m_6084_()
                || !(body instanceof BeastCombatant beast) || !beast.humanForm()) return;
        // Once a ledger exists and the flag is set, nothing further is done for this body.
        if (LEDGERS.containsKey(body) && body.getPersistentData().m_128471_("NativeRefinedBody0297")) return;
        trader(beast);
        // Setting the flag before refining means the equipment is refined only once. The flag
        // lives in persistent data, so it holds across reloads. Seeding from the UUID makes the
        // refinement outcome repeatable for a given body.
        if (!body.getPersistentData().m_128471_("NativeRefinedBody0297")) {
            body.getPersistentData().m_128379_("NativeRefinedBody0297", true);
            RandomSource random = RandomSource
                    .m_216335_(body.m_20148_().getLeastSignificantBits() ^ 0x0297ABL);
            for (EquipmentSlot slot
                    : EquipmentSlot.values()) body.m_8061_(slot,
                    NpcRefinementRules.refine(body.m_6844_(slot),
                            NpcRefinementRules.rank(beast.getRealm(),
                                    beast.getLooseImmortalTribulations()), random));
        }
        // Saves the ledger on each tick that reaches here, until the early return above applies.
        persist(beast);
    }

    /**
     * Does nothing for non-beast hosts or bodies without a loaded ledger.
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
     * Removes the ledger without saving it first.
     */
    public static void detach(CultivatorLike host) {
        LEDGERS.remove(host.asEntity());
    }

    public static void moveLoot(BeastCombatant host, Consumer<ItemStack> destination) {
        moveLoot((CultivatorLike) host, destination);
    }

    /** 清空账本库存与装备，结算死亡掉落后交给 destination，并移除账本。 */
    public static void moveLoot(CultivatorLike host, Consumer<ItemStack> destination) {
        // trader can create the ledger here for a trade-capable beast. For a wandering cultivator
        // host, the cultivator's own inventory is drained, and the persist and remove calls below
        // have no effect.
        WanderingCultivatorEntity npc = trader(host);
        if (npc == null) return;
        SimpleContainer inventory = npc.m_35311_();
        ArrayList<ItemStack> owned = new ArrayList<>();
        // Takes each stack out of its slot, so the ledger is left empty.
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8016_(i);
            if (!stack.m_41619_()) owned.add(stack);
        }
        owned.addAll(npc.drainCultivationEquipment());
        // 需掷骰的装备按件以 dropMultiplier 判定，其余未排除的物品整堆掉落。
        ArrayList<ItemStack> delivered = new ArrayList<>();
        RandomSource drops = RandomSource.m_216335_(
                host.asEntity().m_20148_().getLeastSignificantBits() ^ 0x0297D00L);
        for (ItemStack stack : owned) {
            if (NpcEquipmentRules.isDeathRolledEquipment(stack)) {
                // Each item in the stack is rolled separately. A stack of 3 rolled items can yield
                // 0 to 3 single copies. The seed comes from the UUID, so the result is fixed per
                // body.
                for (int i = 0; i < stack.m_41613_(); i++) {
                    if (drops.m_188500_() < NpcRefinementRules.dropMultiplier(stack))
                        delivered.add(stack.m_255036_(1));
                }
            } else if (!NpcEquipmentRules.isDeathLootExcluded(stack)) delivered.add(stack);
        }
        // The delivered list goes through breakthrough death loot and then qi-spring death loot,
        // both keyed by the body's UUID. Only the final result reaches destination.
        QiSpringDeathLoot.copyForDeath(host.asEntity().m_20148_(),
                BreakthroughDeathLoot.copyForDeath(host.asEntity().m_20148_(), delivered)).forEach(destination);
        // Saves the emptied ledger into the body's data before unloading it.
        persist(host);
        LEDGERS.remove(host.asEntity());
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open event) {
        // Only applies to server players opening a cultivator menu backed by a beast.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getContainer() instanceof WanderingCultivatorMenu menu)
                || !(menu.getCultivator() instanceof BeastCombatant)) return;
        WanderingCultivatorEntity npc = menu.getTradingNpc();
        // Closes the menu when there is no ledger or the menu fails its validity check for this
        // player.
        if (npc == null || !menu.m_6875_(player)) {
            player.m_6915_();
            return;
        }
        // Closes the menu if the ledger is already trading with another player, so only one player
        // trades with it at a time.
        if (npc.m_7962_() != null && npc.m_7962_() != player) {
            player.m_6915_();
            return;
        }
        menu.setViewerFavorability(npc.getFavorabilityToward(player));
        npc.m_7189_(player);
        persist(menu.getCultivator());
        ExecuteCultivatorTradeV2Packet.syncFullState(player, menu, npc);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Server only. It saves before unloading, so a later inventoryOwner call rebuilds the
        // ledger from the body's data.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof BeastCombatant beast)) return;
        persist(beast);
        LEDGERS.remove(beast.asEntity());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Clears the map without saving.
        LEDGERS.clear();
    }
}
