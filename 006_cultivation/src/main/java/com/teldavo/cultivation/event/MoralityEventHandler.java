/*
 * Tracks morality changes from kills and penalizes looting of sect and cave containers, on the
 * server only. Deaths are captured into a pending map at the lowest priority and settled at the
 * end of the server tick. That way a death that was canceled, or whose victim survived, is dropped
 * unless it was marked as committed. Container looting runs in three steps: a main-hand right
 * click arms a per-player record, an open within one tick turns it into a snapshot of container
 * and player item counts, and the close compares counts and routes the result. The result goes to
 * cave settlement, treasury theft or NPC favorability. All three static maps are cleared per
 * player on logout or dimension change, and entirely on server stop.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.faction.FactionMembership;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.sect.StoredNameResolver;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.RogueCaveLoot;
import com.teldavo.cultivation.worldgen.RogueCaveSavedData;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MoralityEventHandler {
    /**
     * Deltas are added to the killer's morality; the two cultivator deltas are multiplied by the
     * realm scale, so killing an evil Golden Core NPC gives +10 * 3 = +30.
     */
    public static final int DELTA_KILL_MORTAL = -10;
    public static final int DELTA_KILL_CULTIVATOR = -10;
    public static final int DELTA_KILL_EVIL_CULTIVATOR = +10;
    public static final int DELTA_KILL_HOSTILE = +1;
    public static final int DELTA_TAKE_SECT_ITEM = -1;
    public static final int DELTA_BREAK_SECT_CONTAINER = -5;
    /**
     * Age in game ticks allowed between the click and the open: a click at 1000 opened at 1000 or
     * 1001 is accepted, at 1002 it is rejected.
     */
    private static final long CONTAINER_OPEN_ARM_WINDOW_TICKS = 1L;

    /**
     * Keyed by event identity so that the listener and markAuthoritativeDeathCommitted, both
     * handed the same event object, share one record instead of queuing the kill twice.
     */
    private static final Map<LivingDeathEvent, PendingMoralityDeath> PENDING_DEATHS = new IdentityHashMap<>();
    /**
     * At most one armed click per player UUID; every main-hand right click replaces or discards
     * it.
     */
    private static final Map<UUID, PendingSectContainer> PENDING_SECT_CONTAINERS = new HashMap<>();
    /**
     * One open looting session per player, holding the before-counts until the matching menu
     * closes.
     */
    private static final Map<UUID, SectContainerSnapshot> OPEN_SECT_CONTAINERS = new HashMap<>();

    private MoralityEventHandler() {}

    /**
     * Runs after other listeners and even for canceled events; it only queues the kill, so
     * cancellation or survival is judged later at settlement.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        capturePendingDeath(event);
    }

    /**
     * Records the death as committed and marks its pending kill-morality so that it
     * settles even if the event was canceled or the victim still looks alive.
     */
    public static void markAuthoritativeDeathCommitted(LivingDeathEvent event) {
        CommittedDeathLedger.markCommitted(event);
        // Capturing here creates the record even if the normal listener has not run yet; it stays
        // null when there is no killer, the killer is the victim, or the delta is zero.
        PendingMoralityDeath pending = capturePendingDeath(event);
        if (pending != null) {
            // Makes settlement apply the delta even if the event is canceled or the victim still
            // reports as alive.
            pending.authoritativeCommit = true;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Settling only in the END phase lets every death of the tick, and any later cancellation,
        // be seen first; the empty check avoids copying an empty map every tick.
        if (event.phase != TickEvent.Phase.END || PENDING_DEATHS.isEmpty()) {
            return;
        }
        settlePendingDeaths();
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand clicks return before the removal below, so they never discard the record armed
        // by the main-hand click.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Any new main-hand click drops the previous armed container, even if the new block turns
        // out to hold no inventory.
        PENDING_SECT_CONTAINERS.remove(player.m_20148_());
        BlockPos pos = event.getPos();
        BlockEntity blockEntity = level.m_7702_(pos);
        InventoryAccess source = inventoryAccess(blockEntity);
        if (source == null) {
            return;
        }

        // Three kinds are armed: a sect treasury (sect id kept, owner null), generated sect
        // storage (owner looked up, possibly null), and a generated cave container that is not a
        // ruin (cave key kept); anything else returns.
        SectSavedData data = SectSavedData.get(level);
        String treasurySectId = data.treasurySectIdAt(level, pos);
        SectSavedData.ContainerOwner owner = null;
        Long caveKey = null;
        if (treasurySectId == null) {
            if (data.isGeneratedSectStoragePosition(level, pos)) {
                owner = data.findContainerOwner(level, pos);
            } else {
                if (RogueCaveLoot.isRuinContainer(blockEntity)) return;
                RogueCaveSavedData.CaveRecord cave = RogueCaveSavedData.get(level).ownerAt(level, pos);
                if (cave == null || !RogueCaveLoot.isGeneratedContainer(blockEntity)) return;
                caveKey = cave.caveKey;
            }
        }
        // The block entity is stored only for cave containers, where the open and close steps need
        // it for the ruin check and cave settlement.
        PENDING_SECT_CONTAINERS.put(player.m_20148_(), new PendingSectContainer(
                level.m_46472_(),
                pos.m_7949_(),
                source,
                owner,
                treasurySectId,
                level.m_46467_(),
                caveKey,
                caveKey == null ? null : blockEntity));
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Removing first means each armed click is consumed by exactly one open, whether or not
        // that open qualifies.
        PendingSectContainer pending = PENDING_SECT_CONTAINERS.remove(player.m_20148_());
        // A menu identical to the player's own f_36095_ menu is not a container open and is
        // ignored.
        if (pending == null || event.getContainer() == player.f_36095_) {
            return;
        }
        if (!player.m_284548_().m_46472_().equals(pending.dimension)) {
            return;
        }
        // A negative age means the stored time is ahead of the current time, which is rejected
        // together with stale clicks.
        long age = player.m_284548_().m_46467_() - pending.clickedAtGameTime;
        if (age < 0L || age > CONTAINER_OPEN_ARM_WINDOW_TICKS) {
            return;
        }
        // Opens where the clicked position measures more than 64 from the player's position are
        // not tied to the click.
        if (pending.pos.m_123331_(player.m_20183_()) > 64.0D) {
            return;
        }
        // A cave container that has become a ruin since the click is no longer tracked.
        if (pending.caveKey != null && RogueCaveLoot.isRuinContainer(pending.caveContainer)) {
            return;
        }

        // The chest menu's own container is preferred; otherwise the inventory at the clicked
        // position is read again, falling back to the one found at click time.
        InventoryAccess source = openedInventoryAccess(event.getContainer());
        if (source == null) {
            source = currentInventoryAccess(player.m_284548_(), pending);
        }
        if (source == null) {
            return;
        }
        // Player counts include the menu's carried stack, so items already held at open form part
        // of the baseline.
        OPEN_SECT_CONTAINERS.put(player.m_20148_(), new SectContainerSnapshot(
                pending.dimension,
                pending.pos,
                snapshotInventory(source),
                snapshotPlayerPossessions(player, event.getContainer()),
                source,
                pending.owner,
                pending.treasurySectId,
                event.getContainer(),
                pending.caveKey,
                pending.caveContainer));
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        SectContainerSnapshot before = OPEN_SECT_CONTAINERS.get(player.m_20148_());
        // Only the close of the exact menu recorded at open ends the session; closes of other
        // menus leave it open.
        if (before == null || before.menu != event.getContainer()) {
            return;
        }
        // Removed before the dimension check so a session never outlives its menu's close.
        OPEN_SECT_CONTAINERS.remove(player.m_20148_());
        if (!player.m_284548_().m_46472_().equals(before.dimension)) {
            return;
        }
        // Uses the same inventory access captured at open, so before and after counts come from
        // one source.
        InventoryAccess source = currentInventoryAccess(player.m_284548_(), before);
        if (source == null) {
            return;
        }
        Map<StackKey, Integer> after = snapshotInventory(source);
        // Counts only items that both left the container and appeared with the player, so items
        // moved in and out again, or dropped elsewhere, do not count.
        int removed = attributableRemovedItemCount(
                before.containerCounts,
                after,
                before.playerCounts,
                snapshotPlayerPossessions(player, event.getContainer()));
        if (before.caveKey != null) {
            // Cave sessions are settled even when nothing was taken, which is why this comes
            // before the zero check.
            RogueCaveOwnershipHandler.settleContainerSession(player, before.caveKey.longValue(), before.pos, removed, before.caveContainer);
            return;
        }
        if (removed <= 0) {
            return;
        }

        if (before.treasurySectId != null) {
            SectSavedData data = SectSavedData.get(player.m_284548_());
            // The theft triggers only if the block is still that sect's treasury; the number of
            // items taken does not change the call.
            if (before.treasurySectId.equals(data.treasurySectIdAt(player.m_284548_(), before.pos))) {
                data.triggerTreasuryTheft(player.m_284548_(), before.treasurySectId, player);
            }
            return;
        }
        if (before.owner == null) {
            return;
        }
        applySectNpcTheftFavorability(player, before.owner, removed);
    }

    /**
     * Lowest priority plus the cancel check means only breaks that other listeners let through are
     * penalized.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Players for whom m_7500_() is true are skipped.
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.m_7500_()) {
            return;
        }

        BlockPos pos = event.getPos();
        if (!(level.m_7702_(pos) instanceof Container)) {
            return;
        }
        SectSavedData data = SectSavedData.get(level);
        // Treasury blocks and non-generated storage are ignored here; only generated sect storage
        // with an owner is penalized.
        if (data.treasurySectIdAt(level, pos) != null || !data.isGeneratedSectStoragePosition(level, pos)) {
            return;
        }
        SectSavedData.ContainerOwner owner = data.findContainerOwner(level, pos);
        if (owner != null) {
            // A flat penalty of 5, whatever the container held.
            applySectNpcTheftFavorability(player, owner, 5);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both maps are cleared so a click or open session cannot carry over into a later login.
        PENDING_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
        OPEN_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A snapshot from the old dimension would compare positions in the wrong level, so both
        // entries are dropped.
        PENDING_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
        OPEN_SECT_CONTAINERS.remove(event.getEntity().m_20148_());
    }

    /**
     * Player victims yield 0, cultivator NPCs are judged by their own morality and realm, one
     * entity type gets the mortal penalty, hostile mobs give +1, and everything else gives 0.
     */
    public static int killMoralityDeltaFor(LivingEntity victim) {
        if (victim instanceof WanderingCultivatorEntity npc) {
            // While Mowu applies, the NPC counts like a hostile kill.
            if (MowuRules.applies(npc)) {
                return DELTA_KILL_HOSTILE;
            }
            return cultivatorKillMoralityDelta(npc.getMorality(), npc.getRealm(), npc.getLooseImmortalTribulations());
        }
        if (victim instanceof Player) {
            return 0;
        }
        if (victim.m_6095_() == EntityType.f_20492_) {
            return DELTA_KILL_MORTAL;
        }
        if (victim instanceof Enemy || victim.m_6095_().m_20674_() == MobCategory.MONSTER) {
            return DELTA_KILL_HOSTILE;
        }
        if (victim instanceof Animal) {
            return 0;
        }
        return 0;
    }

    /**
     * Evil is checked before righteous; a victim that is neither gives 0. Example: a righteous
     * Nascent Soul gives -10 * 4 = -40.
     */
    public static int cultivatorKillMoralityDelta(int morality, Realm realm, int looseImmortalTribulations) {
        int scale = killMoralityScaleForRealm(realm, looseImmortalTribulations);
        if (MoralityHelper.isEvil(morality)) {
            return DELTA_KILL_EVIL_CULTIVATOR * scale;
        }
        if (MoralityHelper.isRighteous(morality)) {
            return DELTA_KILL_CULTIVATOR * scale;
        }
        return 0;
    }

    public static int killMoralityScaleForRealm(Realm realm, int looseImmortalTribulations) {
        // A null realm scales like a mortal, giving 1.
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
            // Loose immortals scale from 10 upward with their tribulation level, capped at 19.
            case LOOSE_IMMORTAL -> 10 + Math.min(9, LooseImmortalBonusHelper.clampLevel(looseImmortalTribulations));
            // Every realm above loose immortal uses a flat 10, below what a high-tribulation loose
            // immortal yields.
            case TRUE_IMMORTAL, EARTH_IMMORTAL, CELESTIAL_IMMORTAL,
                    PERFECTED_IMMORTAL, MYSTIC_IMMORTAL,
                    GOLDEN_IMMORTAL, TAIYI_GOLDEN_IMMORTAL, DALUO_GOLDEN_IMMORTAL, QUASI_SAINT,
                    HUNYUAN_GOLDEN_IMMORTAL, SAINT, HUNYUAN_DALUO_GOLDEN_IMMORTAL,
                    DAO_ANCESTOR, HUNYUAN_WUJI_DALUO_GOLDEN_IMMORTAL,
                    GREAT_DAO_SAINT -> 10;
        };
    }

    /**
     * Only server players and wandering cultivator NPCs carry morality; returns whether a change
     * was applied, and a zero delta or null entity applies nothing.
     */
    public static boolean addEntityMorality(LivingEntity entity, int delta) {
        if (delta == 0 || entity == null) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            return addPlayerMorality(player, delta);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.addMorality(delta);
        }
        return false;
    }

    public static boolean addPlayerMorality(ServerPlayer player, int delta) {
        if (delta == 0 || player == null) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Read before adding so the faction hook receives both the old and the new value.
        int before = data == null ? 0 : data.getMorality();
        if (data == null || !data.addMorality(delta)) {
            return false;
        }
        // Faction updates and client sync run only when the capability accepted the change.
        FactionMembership.moralityChanged(player, before, data.getMorality());
        CapabilityEvents.syncToClient(player);
        return true;
    }

    /**
     * A loaded owner NPC is updated directly and refreshed for this player; otherwise the stored
     * member record is updated, starting from the default generated-sect favorability.
     */
    private static void applySectNpcTheftFavorability(ServerPlayer player, SectSavedData.ContainerOwner owner, int removed) {
        if (player == null || owner == null || removed <= 0) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SectSavedData data = SectSavedData.get(level);
        WanderingCultivatorEntity ownerNpc = data.findLoadedNpcMember(level, owner.sectId(), owner.ownerId());
        int next;
        if (ownerNpc != null) {
            next = ownerNpc.addFavorabilityToward(player, -removed);
            ownerNpc.refreshViewerFavorability(player);
        } else {
            next = data.addMemberFavorabilityToward(owner.sectId(), owner.ownerId(), player, -removed,
                    NpcFavorabilityHelper.defaultGeneratedSectFavorability(player));
        }
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.npc_favorability.theft",
                StoredNameResolver.display(owner.ownerName()),
                -removed,
                next), true);
        // Hostility is only triggered for a loaded NPC. Example: favorability 0 with 12 items
        // taken gives -12, which is below -10, so the NPC remembers the player as a combat threat.
        if (ownerNpc != null && next < -10) {
            ownerNpc.rememberCombatThreat(player);
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.npc_favorability.hostile",
                    ownerNpc.getCultivatorName()), true);
        }
    }

    /**
     * Returns the existing record so repeated calls for the same event share one record and its
     * commit flag.
     */
    private static PendingMoralityDeath capturePendingDeath(LivingDeathEvent event) {
        if (event == null) {
            return null;
        }
        PendingMoralityDeath existing = PENDING_DEATHS.get(event);
        if (existing != null) {
            return existing;
        }
        LivingEntity victim = event.getEntity();
        // Victims on a level whose f_46443_ flag is set, victims marked as intentional
        // self-deaths, and heart-demon trial NPCs are never queued.
        if (victim == null
                || victim.m_9236_().f_46443_
                || IntentionalSelfDeathGuard.isMarked(victim)
                // Heart-demon trial NPCs never count toward kill morality.
                || (victim instanceof WanderingCultivatorEntity npc && npc.isHeartDemonTrial())) {
            return null;
        }
        LivingEntity killer = killingLivingEntity(event);
        int delta = killMoralityDeltaFor(victim);
        if (killer == null || killer == victim || delta == 0) {
            return null;
        }
        PendingMoralityDeath pending = new PendingMoralityDeath(event, victim, killer, delta);
        PENDING_DEATHS.put(event, pending);
        return pending;
    }

    private static void settlePendingDeaths() {
        // Copying and clearing before the loop means deaths queued while morality is applied go to
        // the next tick instead of changing the map during iteration.
        List<PendingMoralityDeath> pending = List.copyOf(PENDING_DEATHS.values());
        PENDING_DEATHS.clear();
        for (PendingMoralityDeath death : pending) {
            // Without an authoritative commit, a canceled event or a victim that is still alive
            // counts as no kill.
            if (!death.authoritativeCommit
                    && (death.event.isCanceled() || death.victim.m_6084_())) {
                continue;
            }
            if (death.delta < 0) {
                // Only kills with a negative delta are reported to faction tracking.
                FactionMembership.rememberHarmfulKill(death.killer);
            }
            addEntityMorality(death.killer, death.delta);
        }
    }

    private static LivingEntity killingLivingEntity(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // The combat resolver is tried first, then two fallbacks read from the victim itself.
        LivingEntity actor = CombatAttackerResolver.resolve(level, event.getSource());
        if (actor == null) {
            actor = event.getEntity().m_21232_();
        }
        if (actor == null) {
            actor = event.getEntity().m_21188_();
        }
        // Credit tamed pets' kills to their owners, following at most 8 hops.
        for (int depth = 0; depth < 8 && actor instanceof TamableAnimal tame && tame.m_21824_(); depth++) {
            // Each owner is passed through the resolver again; a null owner, or a pet owning
            // itself, stops the walk at the current actor.
            LivingEntity owner = tame.m_269323_();
            if (owner == null || owner == actor) {
                break;
            }
            actor = CombatAttackerResolver.resolve(level, owner);
        }
        return actor;
    }

    private static InventoryAccess currentInventoryAccess(ServerLevel level, PendingSectContainer pending) {
        // Shifting block x and z right by 4 gives the chunk coordinates (x = 31 gives 1, x = -1
        // gives -1); when the chunk is not returned, the access captured at click time is reused.
        LevelChunk chunk = level.m_7726_().m_7131_(pending.pos.m_123341_() >> 4, pending.pos.m_123343_() >> 4);
        if (chunk == null) {
            return pending.source;
        }
        BlockEntity blockEntity = chunk.m_7702_(pending.pos);
        return inventoryAccess(blockEntity);
    }

    private static InventoryAccess currentInventoryAccess(ServerLevel level, SectContainerSnapshot snapshot) {
        // The level is not consulted; the access stored at open is returned as is.
        return snapshot.source;
    }

    private static InventoryAccess openedInventoryAccess(AbstractContainerMenu menu) {
        // Only chest menus expose their container; for other menus the caller falls back to the
        // block at the clicked position.
        return menu instanceof ChestMenu chestMenu ? new InventoryAccess(null, chestMenu.m_39261_()) : null;
    }

    private static InventoryAccess inventoryAccess(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return null;
        }
        // The Forge item handler capability is preferred, and a plain Container is used only when
        // no handler resolves.
        Optional<IItemHandler> handler = blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve();
        if (handler.isPresent()) {
            return new InventoryAccess(handler.get(), null);
        }
        if (blockEntity instanceof Container container) {
            return new InventoryAccess(null, container);
        }
        return null;
    }

    /**
     * An access with neither a handler nor a container yields an empty map.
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

    private static Map<StackKey, Integer> snapshotPlayerPossessions(ServerPlayer player, AbstractContainerMenu menu) {
        Map<StackKey, Integer> counts = new HashMap<>();
        // Counts the container returned by m_150109_() and then the menu's carried stack, so items
        // held in hand are not missed.
        copyContainerCounts(player.m_150109_(), counts);
        if (menu != null) {
            addStackCount(counts, menu.m_142621_());
        }
        return counts;
    }

    private static void copyItemHandlerCounts(IItemHandler handler, Map<StackKey, Integer> counts) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            addStackCount(counts, handler.getStackInSlot(slot));
        }
    }

    private static void copyContainerCounts(Container container, Map<StackKey, Integer> counts) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            addStackCount(counts, container.m_8020_(slot));
        }
    }

    /**
     * Empty stacks are skipped, and stacks with equal keys are summed, so split stacks count as
     * one total.
     */
    private static void addStackCount(Map<StackKey, Integer> counts, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        counts.merge(StackKey.of(stack), stack.m_41613_(), Integer::sum);
    }

    /**
     * Example: 10 iron before and 4 after is a loss of 6; if the player went from 2 to 6 iron, the
     * gain is 4, so 4 are counted. Keys absent from the before-map are never counted.
     */
    private static int attributableRemovedItemCount(Map<StackKey, Integer> containerBefore,
                                                    Map<StackKey, Integer> containerAfter,
                                                    Map<StackKey, Integer> playerBefore,
                                                    Map<StackKey, Integer> playerAfter) {
        int removed = 0;
        for (Map.Entry<StackKey, Integer> entry : containerBefore.entrySet()) {
            int containerLoss = Math.max(0,
                    entry.getValue() - containerAfter.getOrDefault(entry.getKey(), 0));
            int playerGain = Math.max(0,
                    playerAfter.getOrDefault(entry.getKey(), 0) - playerBefore.getOrDefault(entry.getKey(), 0));
            removed += Math.min(containerLoss, playerGain);
        }
        return removed;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearRuntimeState();
    }

    /**
     * Lets game tests reset the static maps between runs.
     */
    public static void clearRuntimeStateForGameTest() {
        clearRuntimeState();
    }

    /**
     * Lets game tests settle queued kills without waiting for a server tick.
     */
    public static void settlePendingDeathsForGameTest() {
        settlePendingDeaths();
    }

    /**
     * Drops all pending kills and sessions; queued deltas are discarded rather than applied.
     */
    private static void clearRuntimeState() {
        PENDING_DEATHS.clear();
        PENDING_SECT_CONTAINERS.clear();
        OPEN_SECT_CONTAINERS.clear();
    }

    /**
     * Carries a click from the right-click event to the open event; caveKey and caveContainer are
     * set only for cave containers.
     */
    private record PendingSectContainer(ResourceKey<Level> dimension, BlockPos pos, InventoryAccess source,
                                        SectSavedData.ContainerOwner owner, String treasurySectId,
                                        long clickedAtGameTime, Long caveKey, BlockEntity caveContainer) {}

    /**
     * The delta is fixed at capture time; only the commit flag can change before settlement.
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

    /**
     * Holds the before-counts and routing data from open to close; the menu field identifies which
     * close ends the session.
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
        private final Long caveKey;
        private final BlockEntity caveContainer;

        private SectContainerSnapshot(ResourceKey<Level> dimension, BlockPos pos, Map<StackKey, Integer> containerCounts,
                                      Map<StackKey, Integer> playerCounts, InventoryAccess source,
                                      SectSavedData.ContainerOwner owner, String treasurySectId,
                                      AbstractContainerMenu menu, Long caveKey, BlockEntity caveContainer) {
            this.dimension = dimension;
            this.pos = pos;
            this.containerCounts = containerCounts;
            this.playerCounts = playerCounts;
            this.source = source;
            this.owner = owner;
            this.treasurySectId = treasurySectId;
            this.menu = menu;
            this.caveKey = caveKey;
            this.caveContainer = caveContainer;
        }
    }

    /**
     * As built here, exactly one of the two fields is non-null.
     */
    private record InventoryAccess(IItemHandler handler, Container container) {}

    /**
     * Stacks of the same item with different tags are counted separately; stacks without a tag use
     * a null tag and so match each other.
     */
    private record StackKey(Item item, CompoundTag tag) {
        static StackKey of(ItemStack stack) {
            CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_6426_() : null;
            return new StackKey(stack.m_41720_(), tag);
        }
    }
}
