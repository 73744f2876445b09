/*
 * Adjusts morality in response to kills and trades, and charges players for items taken from
 * generated sect storage. Kills score by victim type, and cultivator and player victims are scaled
 * by realm; the credited killer is resolved through a chain of fallbacks that includes the owners
 * of the mod's projectile and aura entities. Sect theft is tracked in two steps: a main-hand
 * right-click on a generated sect storage block stores per-item counts for both the container and
 * the player's own inventory, keyed by the player's UUID. Closing any container compares those
 * counts with fresh ones. The items counted as taken either lower the owning NPC's favorability
 * toward the player or, when no owner is recorded, lower the player's morality. Logout and
 * dimension change discard pending snapshots.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MoralityEventHandler {

    /**
     * Negative deltas lower morality and positive ones raise it; the two cultivator kill values
     * are multiplied by the realm scale from killMoralityScaleForRealm.
     */
    public static final int DELTA_KILL_ANIMAL        = -1;
    public static final int DELTA_KILL_MORTAL        = -10;
    public static final int DELTA_KILL_CULTIVATOR    = -10;
    public static final int DELTA_KILL_EVIL_CULTIVATOR = 10;
    public static final int DELTA_KILL_HOSTILE       = 1;
    public static final int DELTA_TRADE_RIGHTEOUS    = 1;
    public static final int DELTA_TRADE_EVIL         = -1;
    public static final int DELTA_TAKE_SECT_ITEM     = -1;
    /**
     * Filled by onRightClickBlock and consumed by onContainerClose; a second right-click before
     * closing overwrites the earlier snapshot.
     */
    private static final Map<UUID, SectContainerSnapshot> OPEN_SECT_CONTAINERS = new HashMap<>();
    /** The player's own inventory counts taken alongside each sect container snapshot. */
    private static final Map<UUID, Map<StackKey, Integer>> OPEN_SECT_PLAYER_INVENTORIES = new HashMap<>();

    private MoralityEventHandler() {}

    /**
     * LOWEST priority lets every other handler run first, so a death that any of them cancels is
     * never scored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (victim == null || victim.m_9236_().f_46443_) return;
        // Deaths during a heart demon trial carry no morality change, and neither do self-kills or
        // deaths with no resolvable killer.
        if (victim instanceof WanderingCultivatorEntity npc && npc.isHeartDemonTrial()) return;
        LivingEntity killer = killingLivingEntity(event);
        if (killer == null || victim == killer) return;
        addEntityMorality(killer, killMoralityDeltaFor(victim));
    }

    @SubscribeEvent
    public static void onVillagerTrade(TradeWithVillagerEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Every villager trade by a server player earns the righteous bonus, whatever the
        // villager.
        addPlayerMorality(player, DELTA_TRADE_RIGHTEOUS);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only main-hand clicks count, which keeps a single click from being handled for both
        // hands.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        BlockEntity blockEntity = level.m_7702_(pos);
        InventoryAccess source = inventoryAccess(blockEntity);
        if (source == null) return;
        SectSavedData data = SectSavedData.get(level);
        // The treasury test comes first, so a treasury position is never tracked even if it also
        // counts as generated sect storage.
        if (data.isTreasuryContainerPosition(level, pos)) return;
        if (!data.isGeneratedSectStoragePosition(level, pos)) return;
        // The owner may be null; onContainerClose then charges morality instead of favorability.
        SectSavedData.ContainerOwner owner = data.findContainerOwner(level, pos);
        OPEN_SECT_CONTAINERS.put(player.m_20148_(), new SectContainerSnapshot(
            level.m_46472_(), pos.m_7949_(), snapshotInventory(source), source, owner));
        // The player's inventory is read through the Container path of InventoryAccess, giving
        // counts comparable to the container's.
        OPEN_SECT_PLAYER_INVENTORIES.put(player.m_20148_(), snapshotInventory(new InventoryAccess(null, player.m_150109_())));
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Both entries are removed before any check, so a stale snapshot never survives this
        // close, even when the closed screen is not the sect container.
        SectContainerSnapshot before = OPEN_SECT_CONTAINERS.remove(player.m_20148_());
        Map<StackKey, Integer> playerBefore = OPEN_SECT_PLAYER_INVENTORIES.remove(player.m_20148_());
        if (before == null || playerBefore == null) return;
        // If the player is now in a different dimension, the stored position refers to another
        // level and nothing is charged.
        if (!player.m_284548_().m_46472_().equals(before.dimension)) return;
        // Shifting by 4 turns block coordinates into chunk coordinates: x = 37 gives chunk 2 and x
        // = -1 gives chunk -1.
        LevelChunk chunk = player.m_284548_().m_7726_()
            .m_7131_(before.pos.m_123341_() >> 4, before.pos.m_123343_() >> 4);
        // With no chunk returned, the InventoryAccess saved at open time is read again; otherwise
        // the block entity currently at the position is looked up.
        InventoryAccess source = chunk == null ? before.source : inventoryAccess(chunk.m_7702_(before.pos));
        if (source == null) return;
        Map<StackKey, Integer> after = snapshotInventory(source);
        int removed = takenByPlayerCount(before.counts, after, playerBefore,
            snapshotInventory(new InventoryAccess(null, player.m_150109_())));
        if (removed <= 0) return;
        if (before.owner != null) {
            applySectNpcTheftFavorability(player, before.owner, removed);
        } else {
            // With no recorded owner, each item counts once: taking 3 items lowers morality by 3.
            addPlayerMorality(player, DELTA_TAKE_SECT_ITEM * removed);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        OPEN_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
        OPEN_SECT_PLAYER_INVENTORIES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        OPEN_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
        OPEN_SECT_PLAYER_INVENTORIES.remove(event.getEntity().m_20148_());
    }

    /**
     * The evil test comes first; an NPC that is neither evil nor righteous leaves the player's
     * morality unchanged.
     */
    public static void applyNpcTradeMorality(ServerPlayer player, WanderingCultivatorEntity npc) {
        if (player == null || npc == null) return;
        if (MoralityHelper.isEvil(npc.getMorality())) {
            addPlayerMorality(player, DELTA_TRADE_EVIL);
        } else if (MoralityHelper.isRighteous(npc.getMorality())) {
            addPlayerMorality(player, DELTA_TRADE_RIGHTEOUS);
        }
    }

    /**
     * Order matters: cultivator NPCs are checked before players and villagers before the hostile
     * test. A hostile mob counts as either an Enemy or one whose category is MONSTER and gives +1,
     * an Animal gives -1, and anything else gives 0.
     */
    public static int killMoralityDeltaFor(LivingEntity victim) {
        if (victim instanceof WanderingCultivatorEntity npc) {
            return cultivatorKillMoralityDelta(npc.getMorality(), npc.getRealm(), npc.getLooseImmortalTribulations());
        }
        if (victim instanceof Player player) {
            return playerKillMoralityDelta(player);
        }
        if (victim instanceof Villager) return DELTA_KILL_MORTAL;
        if (victim instanceof Enemy || victim.m_6095_().m_20674_() == MobCategory.MONSTER) {
            return DELTA_KILL_HOSTILE;
        }
        if (victim instanceof Animal) return DELTA_KILL_ANIMAL;
        return 0;
    }

    /**
     * An evil victim gives +10 per scale step and a righteous one -10 per step; one that is
     * neither gives a flat -10 with no scaling. For example, a GOLDEN_CORE victim (scale 3) gives
     * +30 if evil and -30 if righteous.
     */
    public static int cultivatorKillMoralityDelta(int victimMorality, Realm victimRealm, int looseImmortalTribulations) {
        int realmScale = killMoralityScaleForRealm(victimRealm, looseImmortalTribulations);
        if (MoralityHelper.isEvil(victimMorality)) {
            return DELTA_KILL_EVIL_CULTIVATOR * realmScale;
        }
        if (MoralityHelper.isRighteous(victimMorality)) {
            return DELTA_KILL_CULTIVATOR * realmScale;
        }
        return DELTA_KILL_CULTIVATOR;
    }

    /**
     * A null realm is treated as MORTAL, which has scale 1.
     */
    public static int killMoralityScaleForRealm(Realm realm, int looseImmortalTribulations) {
        Realm actualRealm = realm == null ? Realm.MORTAL : realm;
        return switch (actualRealm) {
            case MORTAL, QI_REFINING -> 1;
            case FOUNDATION_BUILDING -> 2;
            case GOLDEN_CORE -> 3;
            case NASCENT_SOUL -> 4;
            case SOUL_FORMATION -> 5;
            case VOID_REFINING -> 6;
            case BODY_INTEGRATION -> 7;
            case MAHAYANA -> 8;
            case TRIBULATION_TRANSCENDENCE -> 9;
            case TRUE_IMMORTAL -> 10;
            // The tribulation count only matters here; it is passed through clampLevel before
            // being added to 10.
            case LOOSE_IMMORTAL -> 10 + LooseImmortalBonusHelper.clampLevel(looseImmortalTribulations);
        };
    }

    /**
     * Returns whether morality changed; a zero delta, or a killer that is neither a server player
     * nor a cultivator NPC, changes nothing.
     */
    public static boolean addEntityMorality(LivingEntity entity, int delta) {
        if (entity == null || delta == 0) return false;
        if (entity instanceof ServerPlayer player) return addPlayerMorality(player, delta);
        if (entity instanceof WanderingCultivatorEntity npc) return npc.addMorality(delta);
        return false;
    }

    public static boolean addPlayerMorality(ServerPlayer player, int delta) {
        if (player == null || delta == 0) return false;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        boolean changed = data.addMorality(delta);
        // The client is synced only when CultivationData reports an actual change, for example
        // when the value did not move because of a limit.
        if (changed) CapabilityEvents.syncToClient(player);
        return changed;
    }

    /**
     * A loaded owner NPC has its favorability changed directly and its view refreshed; otherwise
     * the change is stored in the sect saved data, seeded with the default generated-sect
     * favorability for this player.
     */
    private static void applySectNpcTheftFavorability(ServerPlayer player, SectSavedData.ContainerOwner owner, int removed) {
        if (player == null || owner == null || removed <= 0) return;
        ServerLevel level = player.m_284548_();
        SectSavedData data = SectSavedData.get(level);
        WanderingCultivatorEntity ownerNpc = data.findLoadedNpcMember(level, owner.sectId(), owner.ownerId());
        int current;
        if (ownerNpc != null) {
            current = ownerNpc.addFavorabilityToward(player, -removed);
            ownerNpc.refreshViewerFavorability(player);
        } else {
            current = data.addMemberFavorabilityToward(owner.sectId(), owner.ownerId(), player, -removed,
                NpcFavorabilityHelper.defaultGeneratedSectFavorability(player));
        }
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.npc_favorability.theft",
            StoredNameResolver.display(owner.ownerName()), -removed, current), true);
        // Only a loaded owner can turn hostile, and only below -10: a result of -11 triggers it,
        // -10 does not.
        if (ownerNpc != null && current < -10) {
            ownerNpc.rememberCombatThreat(player);
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.npc_favorability.hostile",
                ownerNpc.getCultivatorName()), true);
        }
    }

    /**
     * Credit goes, in order, to: the m_7639_ entity if it is living; the owner behind the direct
     * entity; the direct entity if it is living; the victim's m_21232_; and finally the victim's
     * m_21188_, which may be null.
     */
    private static LivingEntity killingLivingEntity(LivingDeathEvent event) {
        Entity trueSource = event.getSource().m_7639_();
        if (trueSource instanceof LivingEntity living) return living;
        Entity direct = event.getSource().m_7640_();
        ServerLevel level = event.getEntity().m_9236_() instanceof ServerLevel sl ? sl : null;
        LivingEntity indirect = directOwnerEntity(direct, level);
        if (indirect != null) return indirect;
        if (direct instanceof LivingEntity directLiving) return directLiving;
        LivingEntity killCredit = event.getEntity().m_21232_();
        if (killCredit != null) return killCredit;
        return event.getEntity().m_21188_();
    }

    /**
     * Unlike NPC victims, players are judged only by the sign of their morality: positive gives
     * -10 per scale step and negative +10 per step. For example, a FOUNDATION_BUILDING player with
     * morality 5 gives -20. A player with no capability data is scaled as MORTAL.
     */
    private static int playerKillMoralityDelta(Player player) {
        int morality = MoralityHelper.playerMorality(player);
        if (morality == 0) return 0;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        Realm realm = data == null ? Realm.MORTAL : data.getRealm();
        int looseImmortalTribulations = data == null ? 0 : data.getLooseImmortalTribulations();
        int scale = killMoralityScaleForRealm(realm, looseImmortalTribulations);
        return morality > 0 ? DELTA_KILL_CULTIVATOR * scale : DELTA_KILL_EVIL_CULTIVATOR * scale;
    }

    private static LivingEntity directOwnerEntity(Entity direct, ServerLevel level) {
        if (direct == null) return null;
        // A vanilla Projectile's owner is read without a level; every other check below needs the
        // ServerLevel to resolve the owner.
        if (direct instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity living) return living;
        if (level == null) return null;
        if (direct instanceof SwordProjectileEntity sword && sword.getOwnerUuid() != null) {
            // The owner UUID is looked up in this level only; a missing or non-living entity
            // yields null.
            return level.m_8791_(sword.getOwnerUuid()) instanceof LivingEntity owner ? owner : null;
        }
        if (direct instanceof SwordAuraEntity aura) return aura.getOwnerEntity(level);
        if (direct instanceof SkySplittingSwordAuraEntity skyAura) return skyAura.getOwnerEntity(level);
        if (direct instanceof MeteorEntity meteor) return meteor.getOwnerEntity(level);
        if (direct instanceof IceSwordProjectileEntity iceSword) return iceSword.getOwnerEntity(level);
        if (direct instanceof HeavenPiercingConeEntity cone) return cone.getOwnerEntity(level);
        if (direct instanceof BuddhaFireLotusEntity lotus) return lotus.getOwnerEntity(level);
        if (direct instanceof PalmThunderOrbEntity orb) return orb.getOwnerEntity(level);
        return null;
    }

    private static InventoryAccess inventoryAccess(BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        // The item-handler capability takes precedence over Container, so each InventoryAccess has
        // exactly one of its two fields set.
        var cap = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve();
        if (cap.isPresent()) return new InventoryAccess(cap.get(), null);
        if (blockEntity instanceof Container container) return new InventoryAccess(null, container);
        return null;
    }

    /**
     * The caller must pass a non-null source; if both of its fields are null the result is an
     * empty map.
     */
    private static Map<StackKey, Integer> snapshotInventory(InventoryAccess source) {
        Map<StackKey, Integer> counts = new HashMap<>();
        if (source.handler != null) {
            copyItemHandlerCounts(source.handler, counts);
        } else if (source.container != null) {
            copyContainerCounts(source.container, counts);
        }
        return counts;
    }

    private static void copyItemHandlerCounts(IItemHandler handler, Map<StackKey, Integer> counts) {
        for (int i = 0; i < handler.getSlots(); i++) {
            addStackCount(counts, handler.getStackInSlot(i));
        }
    }

    private static void copyContainerCounts(Container container, Map<StackKey, Integer> counts) {
        for (int i = 0; i < container.m_6643_(); i++) {
            addStackCount(counts, container.m_8020_(i));
        }
    }

    private static void addStackCount(Map<StackKey, Integer> counts, ItemStack stack) {
        // Stacks for which m_41619_ is true are skipped; the rest are summed per StackKey, so two
        // slots of 16 and 32 of the same key give 48.
        if (stack.m_41619_()) return;
        counts.merge(StackKey.of(stack), stack.m_41613_(), Integer::sum);
    }

    /**
     * Per key, counts only items that left the container and also arrived in the player's own
     * inventory, so items others took are not charged to this player.
     */
    private static int takenByPlayerCount(Map<StackKey, Integer> before, Map<StackKey, Integer> after,
                                          Map<StackKey, Integer> playerBefore, Map<StackKey, Integer> playerAfter) {
        int removed = 0;
        for (Map.Entry<StackKey, Integer> entry : before.entrySet()) {
            // Example: the container held 10 of a key and now holds 4 (taken 6), and the player
            // gained 5, so 5 is counted. Keys present only after the snapshot are never examined.
            int taken = Math.max(0, entry.getValue()) - Math.max(0, after.getOrDefault(entry.getKey(), 0));
            int gained = playerAfter.getOrDefault(entry.getKey(), 0) - playerBefore.getOrDefault(entry.getKey(), 0);
            if (taken > 0 && gained > 0) removed += Math.min(taken, gained);
        }
        return removed;
    }

    /**
     * The source is kept so the open-time inventory can be read again if the chunk is not
     * available at close.
     */
    private record SectContainerSnapshot(
        ResourceKey<Level> dimension,
        BlockPos pos,
        Map<StackKey, Integer> counts,
        InventoryAccess source,
        SectSavedData.ContainerOwner owner
    ) {}

    private record InventoryAccess(IItemHandler handler, Container container) {}

    /**
     * Record equality compares both item and tag, so stacks that differ only in their tag are
     * counted under separate keys.
     */
    private record StackKey(Item item, CompoundTag tag) {
        static StackKey of(ItemStack stack) {
            // The key keeps the tag's m_6426_ result, or null when m_41782_ is false.
            CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_6426_() : null;
            return new StackKey(stack.m_41720_(), tag);
        }
    }
}
