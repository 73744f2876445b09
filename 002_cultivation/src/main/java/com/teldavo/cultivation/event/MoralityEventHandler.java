/*
 * Settles morality for kills and penalizes taking from or breaking sect containers, all on the
 * server. A death is captured into PENDING_DEATHS when its event fires, or when
 * markAuthoritativeDeathCommitted is called, and is credited to the resolved killer only at the
 * end of a server tick, so later cancellation or survival can be honored. Container theft is a
 * three-step handshake keyed by player UUID: a right-click arms PENDING_SECT_CONTAINERS, a
 * matching open moves it to OPEN_SECT_CONTAINERS with item-count snapshots of container and
 * player, and the close compares the snapshots to count taken items. That count then triggers
 * treasury theft, lowers the owning NPC's favorability, or lowers the player's morality, in that
 * order of precedence.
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
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;

/**
 * 阵营监听器：击杀后结算击杀者的阵营值；拿取或破坏宗门容器时扣阵营值或降低宗门 NPC 好感度。
 *
 * <p>击杀结算在服务器 tick 结束时进行，被取消或受害者仍存活的死亡不计分。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MoralityEventHandler {

    /**
     * Cultivator kill deltas are multiplied by the realm scale from killMoralityScaleForRealm; the
     * mortal and hostile deltas are applied unscaled.
     */
    public static final int DELTA_KILL_MORTAL = -10;
    public static final int DELTA_KILL_CULTIVATOR = -10;
    public static final int DELTA_KILL_EVIL_CULTIVATOR = 10;
    public static final int DELTA_KILL_HOSTILE = 1;
    /**
     * Applied once per attributable item, so taking 3 items from unowned sect storage costs 3
     * morality.
     */
    public static final int DELTA_TAKE_SECT_ITEM = -1;
    /**
     * Used as a morality loss for unowned storage, and negated into a favorability loss of 5 when
     * the container has an NPC owner.
     */
    public static final int DELTA_BREAK_SECT_CONTAINER = -5;

    /**
     * Largest allowed gap between the click's stored game time and the container open; a click at
     * 100 accepts an open at 100 or 101 only.
     */
    private static final long CONTAINER_OPEN_ARM_WINDOW_TICKS = 1L;
    /**
     * Keyed by event identity rather than equality, so onLivingDeath and
     * markAuthoritativeDeathCommitted find the same entry for one event object whichever runs
     * first.
     */
    private static final Map<LivingDeathEvent, PendingMoralityDeath> PENDING_DEATHS = new IdentityHashMap<>();

    private MoralityEventHandler() {}

    /**
     * Runs last and also receives canceled events; whether a cancellation matters is decided later
     * in settlePendingDeaths, not here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        capturePendingDeath(event);
    }

    /**
     * Forces the death to count at settlement even if the event is canceled or the victim's
     * m_6084_ still reports true; does nothing when capturePendingDeath filters the death out.
     */
    public static void markAuthoritativeDeathCommitted(LivingDeathEvent event) {
        PendingMoralityDeath pending = capturePendingDeath(event);
        if (pending != null) {
            pending.authoritativeCommit = true;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase settles, and an empty map skips the list copy.
        if (event.phase != TickEvent.Phase.END || PENDING_DEATHS.isEmpty()) return;
        settlePendingDeaths();
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand clicks return before touching the pending map, so they cannot disarm the
        // main-hand click.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // Any earlier arming is dropped first, so a click on a non-sect block leaves the player
        // with nothing pending.
        PENDING_SECT_CONTAINERS.remove(player.m_20148_());
        BlockPos pos = event.getPos();
        BlockEntity blockEntity = level.m_7702_(pos);
        InventoryAccess source = inventoryAccess(blockEntity);
        if (source == null) return;

        SectSavedData data = SectSavedData.get(level);
        // Treasury containers are armed without the generated-storage check; other containers must
        // be generated sect storage, and their owner may still be null, which later selects the
        // morality penalty.
        String treasurySectId = data.treasurySectIdAt(level, pos);
        SectSavedData.ContainerOwner owner = null;
        if (treasurySectId == null) {
            if (!data.isGeneratedSectStoragePosition(level, pos)) return;
            owner = data.findContainerOwner(level, pos);
        }

        // Stores the level's m_46467_ value as clickedAtGameTime for the window check in
        // onContainerOpen.
        PENDING_SECT_CONTAINERS.put(player.m_20148_(),
                new PendingSectContainer(level.m_46472_(), pos.m_7949_(), source, owner, treasurySectId,
                        level.m_46467_()));
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The entry is consumed by any open, matching or not, so one click arms at most one open.
        PendingSectContainer pending = PENDING_SECT_CONTAINERS.remove(player.m_20148_());
        if (pending == null) return;
        // The player's own f_36095_ menu is not a sect container and is ignored.
        if (event.getContainer() == player.f_36095_) return;
        if (!player.m_284548_().m_46472_().equals(pending.dimension)) return;
        long age = player.m_284548_().m_46467_() - pending.clickedAtGameTime;
        if (age < 0 || age > CONTAINER_OPEN_ARM_WINDOW_TICKS) return;
        // An open is rejected when pending.pos.m_123331_ of the player's position exceeds 64.0.
        if (pending.pos.m_123331_(player.m_20183_()) > 64.0D) return;

        // A ChestMenu's own container is preferred; otherwise the block is looked up again,
        // falling back to the click-time access.
        InventoryAccess source = openedInventoryAccess(event.getContainer());
        if (source == null) source = currentInventoryAccess(player.m_284548_(), pending);
        if (source == null) return;

        // Both snapshots are taken now so that items the player already carried are not later
        // counted as taken.
        OPEN_SECT_CONTAINERS.put(player.m_20148_(), new SectContainerSnapshot(
                pending.dimension, pending.pos, snapshotInventory(source),
                snapshotPlayerPossessions(player, event.getContainer()), source, pending.owner,
                pending.treasurySectId, event.getContainer()));
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SectContainerSnapshot before = OPEN_SECT_CONTAINERS.get(player.m_20148_());
        // Closing some other menu leaves the snapshot in place for the matching close.
        if (before == null || before.menu != event.getContainer()) return;
        // Removed before the remaining checks, so a close in another dimension or without access
        // still discards the snapshot.
        OPEN_SECT_CONTAINERS.remove(player.m_20148_());

        if (!player.m_284548_().m_46472_().equals(before.dimension)) return;
        InventoryAccess source = currentInventoryAccess(player.m_284548_(), before);
        if (source == null) return;
        Map<StackKey, Integer> after = snapshotInventory(source);
        // Example: the container held 10 of an item and now holds 4, while the player went from 2
        // to 5; the player gained only 3, so removed is 3.
        int removed = attributableRemovedItemCount(before.containerCounts, after, before.playerCounts,
                snapshotPlayerPossessions(player, event.getContainer()));
        if (removed <= 0) return;
        if (before.treasurySectId != null) {
            SectSavedData data = SectSavedData.get(player.m_284548_());
            // Theft is triggered only if the position still belongs to the same treasury sect; a
            // treasury close never touches morality or favorability, even when this check fails.
            if (before.treasurySectId.equals(data.treasurySectIdAt(player.m_284548_(), before.pos))) {
                data.triggerTreasuryTheft(player.m_284548_(), before.treasurySectId, player);
            }
            return;
        }
        if (before.owner != null) {
            applySectNpcTheftFavorability(player, before.owner, removed);
            return;
        }
        // Unowned generated storage: morality drops by one per attributable item.
        addPlayerMorality(player, DELTA_TAKE_SECT_ITEM * removed);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Runs at lowest priority and ignores breaks already canceled by other listeners, so a
        // prevented break costs nothing.
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // Players for whom m_7500_ is true are exempt.
        if (player.m_7500_()) return;

        BlockPos pos = event.getPos();
        if (!(level.m_7702_(pos) instanceof Container)) return;

        SectSavedData data = SectSavedData.get(level);
        // Treasury containers give no break penalty here; only generated sect storage does.
        if (data.treasurySectIdAt(level, pos) != null) return;
        if (!data.isGeneratedSectStoragePosition(level, pos)) return;
        SectSavedData.ContainerOwner owner = data.findContainerOwner(level, pos);
        if (owner != null) {
            applySectNpcTheftFavorability(player, owner, -DELTA_BREAK_SECT_CONTAINER);
        } else {
            addPlayerMorality(player, DELTA_BREAK_SECT_CONTAINER);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping both entries keeps a later session from matching a stale click or snapshot.
        PENDING_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
        OPEN_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        PENDING_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
        // Both entries refer to positions in the old dimension, so they are discarded on travel.
        OPEN_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
    }

    // ====== 辅助 ======

    public static int killMoralityDeltaFor(LivingEntity victim) {
        // Checks run in order, so a WanderingCultivatorEntity is scored by its own morality and
        // realm before any later type test; animals and every unmatched entity return 0, which
        // makes capturePendingDeath discard the death.
        if (victim instanceof WanderingCultivatorEntity npc) {
            return cultivatorKillMoralityDelta(
                    npc.getMorality(),
                    npc.getRealm(),
                    npc.getLooseImmortalTribulations());
        }
        if (victim instanceof Player player) {
            return playerKillMoralityDelta(player);
        }
        if (victim instanceof Villager) {
            return DELTA_KILL_MORTAL;
        }
        // Either the Enemy interface or a MONSTER mob category gives +1.
        if (victim instanceof Enemy
                || victim.m_6095_().m_20674_() == MobCategory.MONSTER) {
            return DELTA_KILL_HOSTILE;
        }
        if (victim instanceof Animal) {
            return 0; // 动物不记分
        }
        return 0;
    }

    public static int cultivatorKillMoralityDelta(int morality, Realm realm, int looseImmortalTribulations) {
        // Evil victims reward the killer and righteous ones cost: an evil GOLDEN_CORE victim gives
        // 10 × 3 = 30, a righteous NASCENT_SOUL victim gives -10 × 4 = -40, and a victim that is
        // neither gives -10 whatever its realm.
        int scale = killMoralityScaleForRealm(realm, looseImmortalTribulations);
        if (MoralityHelper.isEvil(morality)) {
            return DELTA_KILL_EVIL_CULTIVATOR * scale;
        }
        if (MoralityHelper.isRighteous(morality)) {
            return DELTA_KILL_CULTIVATOR * scale;
        }
        return DELTA_KILL_MORTAL;
    }

    public static int killMoralityScaleForRealm(Realm realm, int looseImmortalTribulations) {
        // A null realm scores as MORTAL, scale 1.
        Realm safeRealm = realm == null ? Realm.MORTAL : realm;
        return switch (safeRealm) {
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
            // Loose immortals scale past true immortals by adding the clamped tribulation level to
            // 10.
            case LOOSE_IMMORTAL -> 10 + LooseImmortalBonusHelper.clampLevel(looseImmortalTribulations);
        };
    }

    /** 给定实体加上阵营值，自动转发到 Player 或 {@link WanderingCultivatorEntity}。 */
    public static boolean addEntityMorality(LivingEntity entity, int delta) {
        // Returns false without effect for a zero delta, a null entity, or an entity that is
        // neither a ServerPlayer nor a WanderingCultivatorEntity.
        if (delta == 0 || entity == null) return false;
        if (entity instanceof ServerPlayer player) {
            return addPlayerMorality(player, delta);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.addMorality(delta);
        }
        return false;
    }

    /** 给玩家加阵营值，数值有变化时同步到客户端。 */
    public static boolean addPlayerMorality(ServerPlayer player, int delta) {
        if (delta == 0 || player == null) return false;
        // A player without the capability gets no change and false.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        boolean changed = data.addMorality(delta);
        // Clients are synced only when CultivationData reports that the value changed.
        if (changed) CapabilityEvents.syncToClient(player);
        return changed;
    }

    private static void applySectNpcTheftFavorability(
            ServerPlayer player, SectSavedData.ContainerOwner owner, int removed) {
        // removed is a positive amount; it is negated before being applied as a favorability
        // change.
        if (player == null || owner == null || removed <= 0) return;
        ServerLevel level = player.m_284548_();
        SectSavedData data = SectSavedData.get(level);
        WanderingCultivatorEntity ownerNpc =
                data.findLoadedNpcMember(level, owner.sectId(), owner.ownerId());
        int next;
        if (ownerNpc != null) {
            next = ownerNpc.addFavorabilityToward(player, -removed);
            ownerNpc.refreshViewerFavorability(player);
        } else {
            next = data.addMemberFavorabilityToward(owner.sectId(), owner.ownerId(), player, -removed,
                    NpcFavorabilityHelper.defaultGeneratedSectFavorability(player));
        }
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.npc_favorability.theft",
                new Object[]{StoredNameResolver.display(owner.ownerName()), -removed, next}), true);
        // Only a loaded NPC can turn hostile, once the resulting favorability falls below -10.
        if (ownerNpc != null && next < -10) {
            ownerNpc.rememberCombatThreat(player);
            player.m_5661_(Component.m_237110_("message.teldavo_cultivation.npc_favorability.hostile",
                    new Object[]{ownerNpc.getCultivatorName()}), true);
        }
    }

    private static PendingMoralityDeath capturePendingDeath(LivingDeathEvent event) {
        if (event == null) return null;
        // Repeated calls for the same event return the first entry, so killer and delta are
        // computed once.
        PendingMoralityDeath existing = PENDING_DEATHS.get(event);
        if (existing != null) return existing;
        LivingEntity victim = event.getEntity();
        // Deaths are dropped when the level's f_46443_ flag is set, when IntentionalSelfDeathGuard
        // has marked the victim, or for heart demon trial NPCs.
        if (victim == null || victim.m_9236_().f_46443_ || IntentionalSelfDeathGuard.isMarked(victim)) return null;
        if (victim instanceof WanderingCultivatorEntity npc && npc.isHeartDemonTrial()) return null;
        LivingEntity killer = killingLivingEntity(event);
        int delta = killMoralityDeltaFor(victim);
        // Self-kills, deaths with no resolvable killer, and zero-delta victims are never recorded.
        if (killer == null || killer == victim || delta == 0) return null;
        PendingMoralityDeath pending = new PendingMoralityDeath(event, victim, killer, delta);
        PENDING_DEATHS.put(event, pending);
        return pending;
    }

    private static void settlePendingDeaths() {
        // Copying and clearing first means deaths captured while morality is being applied land in
        // the emptied map and settle on the next tick instead of being lost.
        List<PendingMoralityDeath> pending = List.copyOf(PENDING_DEATHS.values());
        PENDING_DEATHS.clear();
        for (PendingMoralityDeath death : pending) {
            // && binds tighter than ||: a death counts if it was marked authoritative, or if it
            // was not canceled and the victim's m_6084_ is false.
            if (death.authoritativeCommit || !death.event.isCanceled() && !death.victim.m_6084_()) {
                addEntityMorality(death.killer, death.delta);
            }
        }
    }

    private static LivingEntity killingLivingEntity(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return null;
        // CombatAttackerResolver gets the first try; the victim's m_21232_ and then m_21188_ are
        // fallbacks.
        LivingEntity actor = CombatAttackerResolver.resolve(level, event.getSource());
        if (actor == null) actor = event.getEntity().m_21232_();
        if (actor == null) actor = event.getEntity().m_21188_();
        // 驯服生物的击杀归到主人身上，最多追溯 8 层
        for (int i = 0; i < 8; i++) {
            // The walk stops at an actor that is not a TamableAnimal or whose m_21824_ is false,
            // at a null owner, or at an owner equal to the actor; each hop passes the owner back
            // through CombatAttackerResolver.
            if (!(actor instanceof TamableAnimal tame) || !tame.m_21824_()) break;
            LivingEntity owner = tame.m_269323_();
            if (owner == null || owner == actor) break;
            actor = CombatAttackerResolver.resolve(level, owner);
        }
        return actor;
    }

    private static int playerKillMoralityDelta(Player player) {
        int morality = MoralityHelper.playerMorality(player);
        // A victim with zero morality yields 0, which drops the death.
        if (morality == 0) return 0;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        int scale = killMoralityScaleForRealm(
                data == null ? Realm.MORTAL : data.getRealm(),
                data == null ? 0 : data.getLooseImmortalTribulations());
        // The sign is inverted relative to the victim: killing a positive-morality player costs 10
        // × scale, killing a negative one rewards it, e.g. +20 for a FOUNDATION_BUILDING victim
        // below zero.
        return morality > 0 ? DELTA_KILL_CULTIVATOR * scale : -DELTA_KILL_CULTIVATOR * scale;
    }

    /**
     * Click-time state armed by onRightClickBlock and consumed by onContainerOpen; treasurySectId
     * and owner are null when they do not apply.
     */
    private record PendingSectContainer(
            ResourceKey<Level> dimension,
            BlockPos pos,
            InventoryAccess source,
            SectSavedData.ContainerOwner owner,
            String treasurySectId,
            long clickedAtGameTime
    ) {}

    /**
     * Open-time state; menu identifies which close event belongs to this snapshot, and
     * containerCounts and playerCounts are the before side of the theft comparison.
     */
    private static final class SectContainerSnapshot {
        private final ResourceKey<Level> dimension;
        private final BlockPos pos;
        private final Map<StackKey, Integer> containerCounts;
        private final Map<StackKey, Integer> playerCounts;
        private final InventoryAccess source;
        private final SectSavedData.ContainerOwner owner;
        private final String treasurySectId;
        private final AbstractContainerMenu menu;

        private SectContainerSnapshot(ResourceKey<Level> dimension, BlockPos pos, Map<StackKey, Integer> containerCounts,
                                      Map<StackKey, Integer> playerCounts, InventoryAccess source,
                                      SectSavedData.ContainerOwner owner, String treasurySectId, AbstractContainerMenu menu) {
            this.dimension = dimension;
            this.pos = pos;
            this.containerCounts = containerCounts;
            this.playerCounts = playerCounts;
            this.source = source;
            this.owner = owner;
            this.treasurySectId = treasurySectId;
            this.menu = menu;
        }
    }

    /**
     * Built with exactly one of handler or container non-null; snapshotInventory reads handler
     * first.
     */
    private record InventoryAccess(IItemHandler handler, Container container) {}

    /**
     * authoritativeCommit is the only mutable field, set after capture by
     * markAuthoritativeDeathCommitted.
     */
    private static final class PendingMoralityDeath {
        private final LivingDeathEvent event;
        private final LivingEntity victim;
        private final LivingEntity killer;
        private final int delta;
        private boolean authoritativeCommit;

        private PendingMoralityDeath(LivingDeathEvent event, LivingEntity victim, LivingEntity killer, int delta) {
            this.event = event;
            this.victim = victim;
            this.killer = killer;
            this.delta = delta;
        }
    }

    private static InventoryAccess currentInventoryAccess(ServerLevel level, PendingSectContainer pending) {
        // Block coordinates shifted right by 4 give chunk coordinates; with no chunk returned the
        // click-time access is reused, while a chunk lacking a usable block entity gives null and
        // aborts the open.
        LevelChunk chunk = level.m_7726_()
                .m_7131_(pending.pos.m_123341_() >> 4, pending.pos.m_123343_() >> 4);
        return chunk == null ? pending.source : inventoryAccess(chunk.m_7702_(pending.pos));
    }

    private static InventoryAccess currentInventoryAccess(ServerLevel level, SectContainerSnapshot snapshot) {
        // Returns the access captured at open, so the close compares against the same object the
        // before-snapshot read; level is not consulted.
        return snapshot.source;
    }

    private static InventoryAccess openedInventoryAccess(AbstractContainerMenu menu) {
        // Other menu types return null, leading the caller to look up the block again.
        return menu instanceof ChestMenu chestMenu ? new InventoryAccess(null, chestMenu.m_39261_()) : null;
    }

    private static InventoryAccess inventoryAccess(BlockEntity blockEntity) {
        if (blockEntity == null) return null;
        // An item-handler capability takes precedence over the Container interface; a block entity
        // with neither yields null and the click is ignored.
        Optional<IItemHandler> handler = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve();
        if (handler.isPresent()) return new InventoryAccess(handler.get(), null);
        if (blockEntity instanceof Container container) return new InventoryAccess(null, container);
        return null;
    }

    private static Map<StackKey, Integer> snapshotInventory(InventoryAccess source) {
        Map<StackKey, Integer> counts = new HashMap<>();
        if (source.handler != null) copyItemHandlerCounts(source.handler, counts);
        else if (source.container != null) copyContainerCounts(source.container, counts);
        return counts;
    }

    private static Map<StackKey, Integer> snapshotPlayerPossessions(ServerPlayer player, AbstractContainerMenu menu) {
        Map<StackKey, Integer> counts = new HashMap<>();
        // Counts the player's m_150109_ container plus the menu's m_142621_ stack when a menu is
        // given.
        copyContainerCounts(player.m_150109_(), counts);
        if (menu != null) addStackCount(counts, menu.m_142621_());
        return counts;
    }

    private static void copyItemHandlerCounts(IItemHandler handler, Map<StackKey, Integer> counts) {
        for (int i = 0; i < handler.getSlots(); i++) addStackCount(counts, handler.getStackInSlot(i));
    }

    private static void copyContainerCounts(Container container, Map<StackKey, Integer> counts) {
        for (int i = 0; i < container.m_6643_(); i++) {
            addStackCount(counts, container.m_8020_(i));
        }
    }

    private static void addStackCount(Map<StackKey, Integer> counts, ItemStack stack) {
        // Stacks for which m_41619_ is true are skipped; others add m_41613_ to the running total
        // for their key.
        if (stack.m_41619_()) return;
        counts.merge(StackKey.of(stack), stack.m_41613_(), Integer::sum);
    }

    /** 只计算容器减少且同时出现在玩家身上的物品数量。 */
    private static int attributableRemovedItemCount(Map<StackKey, Integer> containerBefore,
                                                    Map<StackKey, Integer> containerAfter,
                                                    Map<StackKey, Integer> playerBefore,
                                                    Map<StackKey, Integer> playerAfter) {
        int removed = 0;
        // Only keys present before are examined, so items placed into the container never count,
        // and a loss is credited only up to what the player gained of the same key.
        for (Map.Entry<StackKey, Integer> entry : containerBefore.entrySet()) {
            int containerLoss = Math.max(0, entry.getValue() - containerAfter.getOrDefault(entry.getKey(), 0));
            int playerGain = Math.max(0, playerAfter.getOrDefault(entry.getKey(), 0) - playerBefore.getOrDefault(entry.getKey(), 0));
            removed += Math.min(containerLoss, playerGain);
        }
        return removed;
    }

    /**
     * Record equality makes stacks of the same item with equal tags, or both without tags, share
     * one count.
     */
    private record StackKey(Item item, CompoundTag tag) {
        static StackKey of(ItemStack stack) {
            CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_6426_() : null;
            return new StackKey(stack.m_41720_(), tag);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearRuntimeState();
    }

    /**
     * Test hooks exposing the private reset and settlement.
     */
    public static void clearRuntimeStateForGameTest() {
        clearRuntimeState();
    }

    public static void settlePendingDeathsForGameTest() {
        settlePendingDeaths();
    }

    /**
     * The maps are static, so without this reset their entries would survive into another server
     * started in the same process.
     */
    private static void clearRuntimeState() {
        PENDING_DEATHS.clear();
        PENDING_SECT_CONTAINERS.clear();
        OPEN_SECT_CONTAINERS.clear();
    }

    /**
     * Keyed by player UUID; holds at most one armed click per player.
     */
    private static final Map<UUID, PendingSectContainer> PENDING_SECT_CONTAINERS = new HashMap<>();
    /**
     * Keyed by player UUID; holds at most one open snapshot per player.
     */
    private static final Map<UUID, SectContainerSnapshot> OPEN_SECT_CONTAINERS = new HashMap<>();
}
