/*
 * Guards settlement storage against players by watching chest openings and clicks, counting items
 * before and after each click, and booking any net loss against the owning warehouse site, house
 * or retreat owner. Breaks of array blocks and containers are booked the same way. Offenses live
 * in a list in the player's persistent data, one row per site and dimension, each expiring a fixed
 * span after its latest offense; other code reads these rows to decide whether defenders may fight
 * that player. Auditing a chest needs a handshake: a right-click arms a pending entry, and a
 * container-open within two ticks turns it into a session that clicks are checked against.
 * Explosions, pistons and item-handler placements next to warehouse containers are blocked, and a
 * periodic player tick re-alerts defenders while a recorded offender stays near the site.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanEncounters;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.inventory.CorpseLootMenu;
import com.teldavo.cultivation.inventory.NatalHand;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.lingjie.MoyuanRetreatLoot;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSettlementData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuWarehouseSecurity {
    /**
     * Persistent-data key of the offense list; each row holds Site, Dimension, Core and Until, and
     * sabotage rows also hold the array flag and origin.
     */
    private static final String THEFTS = "QingqiuWarehouseThefts0229";
    /**
     * Lifetime of a row in overworld game ticks (20 minutes at 20 ticks per second), counted from
     * the latest offense at that site.
     */
    private static final long MEMORY_TICKS = 24_000L;
    /**
     * Right-click targets per player UUID waiting for the matching container-open event; cleared
     * on logout, dimension change, clone and server stop.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Open menus per player that are bound to a protected container; guardClick audits a click
     * only when its menu is the one stored here.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    /**
     * tick is the level's game time at the right-click and is used to require the open within two
     * ticks; site is the property key resolved at that moment.
     */
    private record Pending(ServerLevel level, BlockPos pos, BlockEntity block, long tick, long site) {}
    /**
     * The menu is matched by identity, so a different menu object for the same player is not
     * audited through this session.
     */
    private record Session(AbstractContainerMenu menu, ServerLevel level, BlockPos pos, BlockEntity block, long site) {}
    /**
     * property selects which ledger propertyTheft charges; inventory is the container whose counts
     * are compared around a click.
     */
    private record Access(ServerLevel level, CompoundTag property, BlockPos pos, Container inventory) {}
    /**
     * Record equality compares item and tag, so stacks differing only in count merge under one key
     * while stacks with different tags are counted apart.
     */
    private record StackKey(Item item, CompoundTag tag) {
        static StackKey of(ItemStack stack) {
            // Copying the tag keeps the key stable if the click mutates the live stack's tag
            // between the before and after snapshots.
            return new StackKey(stack.getItem(), stack.hasTag() ? stack.getTag().copy() : null);
        }
    }

    private QingqiuWarehouseSecurity() {}

    /**
     * Gate offenses take the sabotage path, so the row is marked with the array flag and the
     * origin.
     */
    public static void onVerifiedGateOffense(ServerPlayer player, long siteKey, BlockPos origin) {
        onVerifiedPropertyOffense(player, siteKey, origin, true);
    }

    public static void onVerifiedTheft(ServerPlayer player, long siteKey, BlockPos origin) {
        onVerifiedPropertyOffense(player, siteKey, origin, false);
    }

    /**
     * The site lookup and the dimension string come from the given level rather than from the
     * player's current level.
     */
    public static void onVerifiedTheft(ServerLevel level, ServerPlayer player, long siteKey, BlockPos origin) {
        onVerifiedPropertyOffense(level, player, siteKey, origin, false);
    }

    private static void onVerifiedPropertyOffense(
            ServerPlayer player, long siteKey, BlockPos origin, boolean sabotage
    ) {
        // A null player is dropped here because its level is needed to continue.
        if (player != null) onVerifiedPropertyOffense(player.serverLevel(), player, siteKey, origin, sabotage);
    }

    private static void onVerifiedPropertyOffense(
            ServerLevel level, ServerPlayer player, long siteKey, BlockPos origin, boolean sabotage
    ) {
        // Creative, spectator and dead players get no record.
        if (player == null || player.isCreative() || player.isSpectator() || !player.isAlive()) return;
        CompoundTag site = QingqiuSettlementData.get(level).defenseSite(siteKey);
        // A site tag lacking either Site or Core is not a defended site, so nothing is recorded.
        if (!site.contains("Site", Tag.TAG_LONG) || !site.contains("Core", Tag.TAG_LONG)) return;
        // Time comes from the overworld so rows written in any dimension share one clock with the
        // expiry checks in theft() and tick().
        long now = level.getServer().overworld().getGameTime();
        // getList yields an empty list when the key is absent; the list is put back into
        // persistent data below so new rows persist.
        ListTag memories = player.getPersistentData().getList(THEFTS, Tag.TAG_COMPOUND);
        String dimension = level.dimension().location().toString();
        CompoundTag memory = null;
        // Walking backwards lets expired rows be removed in place without skipping an index; if
        // several live rows match, the lowest index is the one kept.
        for (int i = memories.size() - 1; i >= 0; i--) {
            CompoundTag row = memories.getCompound(i);
            if (row.getLong("Until") <= now) memories.remove(i);
            else if (row.getLong("Site") == siteKey && dimension.equals(row.getString("Dimension"))) memory = row;
        }
        // A message is shown only when no live row existed, so repeated offenses within the window
        // stay silent.
        boolean first = memory == null;
        if (first) {
            memory = new CompoundTag();
            memory.putLong("Site", siteKey);
            memory.putString("Dimension", dimension);
            memories.add(memory);
        }
        memory.putLong("Core", site.getLong("Core"));
        // Example: an offense at tick 10,000 gives Until 34,000; another at tick 30,000 moves it
        // to 54,000.
        memory.putLong("Until", now + MEMORY_TICKS);
        // The flag is only ever set here, never cleared, so a sabotage row stays one until it
        // expires.
        if (sabotage) {
            memory.putBoolean("ArraySabotage0242", true);
            memory.putLong("ArrayOrigin0242", origin.asLong());
        }
        while (memories.size() > 32) memories.remove(0);
        player.getPersistentData().put(THEFTS, memories);
        // Routed by the stored flag, not the parameter, so after one sabotage later thefts at the
        // same site are also reported as array sabotage while the row lives.
        if (memory.getBoolean("ArraySabotage0242")) {
            QingqiuDefenseHandler.onVerifiedArraySabotage(level, site, player, origin);
        } else {
            QingqiuDefenseHandler.onVerifiedTheft(level, site, player, origin);
        }
        // The gate text is chosen when the origin lies inside a gate site, otherwise the warehouse
        // theft text.
        if (first) {
            player.displayClientMessage(Component.translatable(
                    !QingqiuSettlementData.get(level).gateSiteAt(origin).isEmpty()
                            ? "message.teldavo_cultivation.qingqiu.gate_offense"
                            : "message.teldavo_cultivation.qingqiu.warehouse_theft"), true);
        }
    }

    /**
     * Resolves summons and similar bodies to their ruling actor, then returns the first unexpired
     * row for this site in this level's dimension; callers treat an empty tag as no record.
     */
    private static CompoundTag theft(ServerLevel level, long site, LivingEntity body) {
        LivingEntity actor = SummonOwnerRules.rulingActor(body, level);
        // Non-players, creative and spectator players never count as offenders.
        if (!(actor instanceof ServerPlayer player) || player.isCreative() || player.isSpectator()) {
            return new CompoundTag();
        }
        long now = level.getServer().overworld().getGameTime();
        for (Tag value : player.getPersistentData().getList(THEFTS, Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) value;
            if (row.getLong("Site") == site && row.getLong("Until") > now
                    && level.dimension().location().toString().equals(row.getString("Dimension"))) {
                return row;
            }
        }
        return new CompoundTag();
    }

    /**
     * Returns whether the actor ruling this body holds an unexpired theft
     * record for the site protected by the given core.
     */
    public static boolean isUnprotectedByCore(
            ServerLevel level, BlockPos core, LivingEntity body
    ) {
        // A null body, or an actor that is not a player or has no list at all, keeps protection.
        if (body == null) return false;
        LivingEntity actor = SummonOwnerRules.rulingActor(body, level);
        if (!(actor instanceof ServerPlayer player)
                || !player.getPersistentData().contains(THEFTS, Tag.TAG_LIST)) return false;
        // The site must have this exact position as its Core, so a different core position inside
        // the same site does not lift protection.
        CompoundTag site = QingqiuSettlementData.get(level).protectionSiteAt(core);
        return site.contains("Site", Tag.TAG_LONG)
                && site.getLong("Core") == core.asLong()
                && !theft(level, site.getLong("Site"), body).isEmpty();
    }

    /**
     * Allow enforcement only between a resident defender and its current
     * offending target inside the active settlement.
     */
    public static boolean isEnforcementPair(
            LivingEntity first, LivingEntity second, BlockPos domeCore
    ) {
        // Checked in both orders, so either entity may be the defender.
        return enforcement(first, second, domeCore) || enforcement(second, first, domeCore);
    }

    private static boolean enforcement(
            LivingEntity defender, LivingEntity target, BlockPos domeCore
    ) {
        // Only a wandering cultivator in a server level can defend, and only against a target in
        // that same level.
        if (!(defender instanceof WanderingCultivatorEntity npc)
                || !(npc.level() instanceof ServerLevel level)
                || target == null || target.level() != level) return false;
        // The NPC's settlement membership comes from its own persistent data and must name this
        // dome core.
        CompoundTag family = npc.getPersistentData().getCompound("QingqiuSettlement");
        if (!family.contains("Site", Tag.TAG_LONG)
                || !family.contains("Core", Tag.TAG_LONG)
                || family.getLong("Core") != domeCore.asLong()) return false;
        // Read-only lookup; checking enforcement never records a new offense.
        return !theft(level, family.getLong("Site"), target).isEmpty()
                && QingqiuDefenseHandler.isDefending(npc, target);
    }

    /**
     * Runs last and skips canceled clicks, so only interactions other handlers allowed can arm
     * auditing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void arm(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) {
            return;
        }
        // Any right-click clears the previous pending entry, even on an unprotected block.
        PENDING.remove(player.getUUID());
        ServerLevel level = player.serverLevel();
        BlockPos pos = event.getPos();
        CompoundTag site = propertyForContainer(level, pos);
        if (!site.contains("Site", Tag.TAG_LONG)
                || !ChunkResidency.isResident(level, pos)) return;
        // For a retreat the audited block entity is the owner block, whose position can differ
        // from the clicked one; the pending position is taken from it.
        BlockEntity be = site.contains("MoyuanRetreatOwner283")
                ? MoyuanRetreatLoot.ownerBlock(level, pos) : level.getBlockEntity(pos);
        // Block entities that are not containers never arm a session.
        if (!(be instanceof Container)) return;
        PENDING.put(player.getUUID(), new Pending(level, be.getBlockPos(), be, level.getGameTime(),
                site.getLong("Site")));
    }

    @SubscribeEvent
    public static void opened(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Any open drops the previous session, so a player has at most one audited menu.
        SESSIONS.remove(player.getUUID());
        Pending pending = PENDING.remove(player.getUUID());
        // The open must be a chest menu in the same level, at most 2 ticks after arming and within
        // 8 blocks (distSqr 64); armed at tick 100 and opened at 103 gives 3 > 2 and is ignored.
        if (pending == null || pending.level() != player.serverLevel()
                || !(event.getContainer() instanceof ChestMenu chest)
                || player.serverLevel().getGameTime() - pending.tick() > 2
                || pending.pos().distSqr(player.blockPosition()) > 64.0D) return;
        Container inventory = chest.getContainer();
        // The menu's container must be the armed block itself, a LootrCompat match for it, or a
        // double chest that contains it.
        if (inventory != pending.block()
                && !LootrCompat.menuMatches(inventory, pending.block())
                && (!(inventory instanceof CompoundContainer doubleChest)
                || !doubleChest.contains((Container) pending.block()))) return;
        SESSIONS.put(player.getUUID(), new Session(event.getContainer(), pending.level(), pending.pos(),
                pending.block(), pending.site()));
    }

    @SubscribeEvent
    public static void closed(PlayerContainerEvent.Close event) {
        // The session is removed only if the closing menu is the audited one, so closing an
        // unrelated menu keeps it.
        Session session = SESSIONS.get(event.getEntity().getUUID());
        if (session != null && session.menu() == event.getContainer()) {
            SESSIONS.remove(event.getEntity().getUUID());
        }
    }

    /**
     * Returns what a click should be audited against, or null when it is not audited.
     */
    private static Access access(AbstractContainerMenu menu, ServerPlayer player) {
        if (!(menu instanceof ChestMenu chest)) return null;
        // Corpse menus reach this check only because the ChestMenu test above passed first.
        if (menu instanceof CorpseLootMenu corpseMenu) {
            if (!(player.serverLevel().getEntity(corpseMenu.corpseEntityId()) instanceof CorpseEntity corpse)
                    || corpse.isRemoved()
                    || !corpse.getPersistentData().contains("QingqiuOwnerSite", Tag.TAG_LONG)
                    || !menu.stillValid(player)) return null;
            // A synthetic property holding only Site sends any loss to the plain site-theft branch
            // of propertyTheft.
            CompoundTag property = new CompoundTag();
            property.putLong("Site", corpse.getPersistentData().getLong("QingqiuOwnerSite"));
            return new Access(player.serverLevel(), property, corpse.blockPosition(), chest.getContainer());
        }
        Session session = SESSIONS.get(player.getUUID());
        // Rechecked on every click: same level, loaded chunk, the very same block entity still at
        // the position and a still-valid menu; failing any of these stops auditing.
        if (session == null || session.menu() != menu || session.level() != player.serverLevel()
                || !ChunkResidency.isResident(session.level(), session.pos())
                || session.level().getBlockEntity(session.pos()) != session.block()
                || !menu.stillValid(player)) return null;
        // The property is resolved again and must still name the site recorded at arm time.
        CompoundTag site = propertyForContainer(session.level(), session.pos());
        if (!site.contains("Site", Tag.TAG_LONG) || site.getLong("Site") != session.site()) return null;
        Container inventory = chest.getContainer();
        // For a retreat opened as a double chest only the owner block's half is counted.
        if (site.contains("MoyuanRetreatOwner283")
                && inventory instanceof CompoundContainer) inventory = (Container) session.block();
        return new Access(session.level(), site, session.pos(), inventory);
    }

    /**
     * Wraps menu.clicked, snapshots the audited container before and after the click, and books
     * the net loss as theft.
     */
    public static void guardClick(AbstractContainerMenu menu, int slot, int button, ClickType type,
                                  Player actor) {
        // A true result from NatalHand, or a false one from SectTerritoryProtection, ends the call
        // before the click is performed.
        if (NatalHand.guardClick(actor)) return;
        if (actor instanceof ServerPlayer player
                && !SectTerritoryProtection.guardMenu(player, menu)) return;
        // Creative, spectator and client-side actors still click but are not audited.
        var serverActor = actor instanceof ServerPlayer value
                && !value.isCreative() && !value.isSpectator() ? value : null;
        Access access = serverActor == null ? null : access(menu, serverActor);
        Map<StackKey, Integer> before = access == null ? Map.of() : counts(access.inventory());
        // The audit runs in finally so a loss is still booked if the click throws.
        try {
            menu.clicked(slot, button, type, actor);
        } finally {
            if (access != null && serverActor.serverLevel() == access.level()) {
                Map<StackKey, Integer> after = counts(access.inventory());
                // Only per-key decreases add up, so depositing items does not offset taking
                // others: before {apple 10, stone 5} and after {apple 4, stone 9} gives 6.
                int removed = before.entrySet().stream().mapToInt(e -> Math.max(0,
                        e.getValue() - after.getOrDefault(e.getKey(), 0))).sum();
                if (removed > 0) {
                    propertyTheft(serverActor, access.property(), access.pos(), removed);
                }
            }
        }
    }

    /**
     * Sums counts per item and tag over every non-empty slot.
     */
    private static Map<StackKey, Integer> counts(Container inventory) {
        Map<StackKey, Integer> counts = new HashMap<>();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) counts.merge(StackKey.of(stack), stack.getCount(),
                    Integer::sum);
        }
        return counts;
    }

    /**
     * Charges the ledger in order of precedence: retreat owner, then house owner, then the
     * warehouse site; count is passed only to the first two.
     */
    private static void propertyTheft(ServerPlayer player, CompoundTag property, BlockPos pos,
                                      int count) {
        if (player.isCreative() || player.isSpectator() || !player.isAlive()) return;
        if (property.contains("MoyuanRetreatOwner283", Tag.TAG_LONG)) {
            MoyuanEncounters.get(player.serverLevel()).debitProperty(player,
                    property.getLong("MoyuanRetreatOwner283"), count);
        } else if (property.hasUUID("HouseOwner")) {
            QingqiuSettlementData.get(player.serverLevel()).houseTheft(
                    player.serverLevel(), property, player, count);
        } else {
            onVerifiedTheft(player, property.getLong("Site"), pos);
        }
    }

    /**
     * Looks up, in order, a retreat owner block, a warehouse site, a house, then the house of a
     * double chest's partner half; an empty tag means unowned.
     */
    private static CompoundTag propertyForContainer(ServerLevel level, BlockPos pos) {
        BlockEntity box = MoyuanRetreatLoot.ownerBlock(level, pos);
        if (box != null) {
            CompoundTag property = new CompoundTag();
            long owner = box.getPersistentData().getLong("MoyuanRetreatOwner283");
            property.putLong("MoyuanRetreatOwner283", owner);
            // Site is set to the owner too, so callers that only test for Site treat a retreat as
            // property.
            property.putLong("Site", owner);
            return property;
        }
        CompoundTag property = warehouseSiteForContainer(level, pos);
        if (!property.isEmpty()) return property;
        property = QingqiuSettlementData.get(level).houseAt(pos);
        if (!property.isEmpty() || !ChunkResidency.isResident(level, pos)) return property;
        // A double chest is one logical ledger: when this half has no record,
        // use the one of its resident partner half.
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            // The partner must sit in a loaded chunk and be the same chest block, otherwise the
            // empty result is kept.
            BlockPos partner = pos.relative(ChestBlock.getConnectedDirection(state));
            if (ChunkResidency.isResident(level, partner)
                    && level.getBlockState(partner).is(state.getBlock())) {
                return QingqiuSettlementData.get(level).houseAt(partner);
            }
        }
        return property;
    }

    /**
     * Every 100 ticks (5 seconds) of a resident or elder NPC, the settlement data applies pending
     * house debits for it.
     */
    @SubscribeEvent
    public static void residentTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || npc.tickCount % 100 != 0
                || (npc.getQingqiuRole() != QingqiuRole.RESIDENT
                && npc.getQingqiuRole() != QingqiuRole.ELDER)
                || !(npc.level() instanceof ServerLevel level)) return;
        QingqiuSettlementData.get(level).applyHouseDebits(npc, null);
    }

    /**
     * Same partner-half fallback as propertyForContainer, but for warehouse records only.
     */
    private static CompoundTag warehouseSiteForContainer(ServerLevel level, BlockPos pos) {
        CompoundTag site = QingqiuSettlementData.get(level).warehouseSiteAt(pos);
        if (!site.isEmpty() || !ChunkResidency.isResident(level, pos)) return site;
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos partner = pos.relative(ChestBlock.getConnectedDirection(state));
            if (ChunkResidency.isResident(level, partner)
                    && level.getBlockState(partner).is(state.getBlock())) {
                return QingqiuSettlementData.get(level).warehouseSiteAt(partner);
            }
        }
        return site;
    }

    /**
     * Allows the link when the container is outside any warehouse site, or when its site names
     * this plate; && binds before ||.
     */
    public static boolean allowWarehouseLink(ServerLevel level, BlockPos plate, BlockPos container) {
        CompoundTag site = warehouseSiteForContainer(level, container);
        return !site.contains("Site", Tag.TAG_LONG)
                || site.contains("WarehousePlate", Tag.TAG_LONG)
                && site.getLong("WarehousePlate") == plate.asLong();
    }

    /**
     * Checks the block one above the hopper's level position, the spot it extracts from.
     */
    public static boolean blocksHopperExtraction(Level level, Hopper hopper) {
        if (!(level instanceof ServerLevel server)) return false;
        BlockPos source = BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0D,
                hopper.getLevelZ());
        return protectedContainer(server, source);
    }

    private static boolean protectedContainer(ServerLevel level, BlockPos pos) {
        // Blocks in unloaded chunks are treated as not protected.
        if (!ChunkResidency.isResident(level, pos)) return false;
        BlockEntity block = level.getBlockEntity(pos);
        // Houses and retreats are not covered; only warehouse sites count here.
        if (block instanceof Container || block != null
                && block.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) {
            // Any item-holding block inside a warehouse site counts as protected.
            return !warehouseSiteForContainer(level, pos).isEmpty();
        }
        return false;
    }

    /**
     * Receives canceled events but returns on them, so it sees the final cancel state after all
     * other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void broken(BlockEvent.BreakEvent event) {
        if (event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer player)) return;
        // Array blocks take precedence, then warehouse containers, then other owned containers.
        CompoundTag array = QingqiuSettlementData.get(level).arraySiteAt(event.getPos(), event.getState());
        if (!array.isEmpty()) {
            onVerifiedPropertyOffense(player, array.getLong("Site"), event.getPos(), true);
        } else if (protectedContainer(level, event.getPos())) {
            onVerifiedTheft(player, warehouseSiteForContainer(level, event.getPos())
                    .getLong("Site"), event.getPos());
        } else if (level.getBlockEntity(event.getPos()) instanceof Container) {
            CompoundTag property = propertyForContainer(level, event.getPos());
            // For a retreat only breaking the owner block itself is charged.
            if (property.contains("MoyuanRetreatOwner283")
                    && MoyuanRetreatLoot.ownerBlock(level, event.getPos())
                    != level.getBlockEntity(event.getPos())) return;
            if (property.isEmpty()) return;
            // Each break is charged as a fixed count of 5.
            propertyTheft(player, property, event.getPos(), 5);
        }
    }

    /**
     * Runs first so protected containers leave the list before other listeners see it; other
     * blocks in the blast are still destroyed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        event.getAffectedBlocks().removeIf(pos -> protectedContainer(level, pos));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void piston(PistonEvent.Pre event) {
        // The face position is always checked; pushed and destroyed blocks are added only when the
        // resolver exists and succeeds.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Set<BlockPos> affected = new HashSet<>();
        affected.add(event.getFaceOffsetPos());
        PistonStructureResolver resolver = event.getStructureHelper();
        if (resolver != null && resolver.resolve()) {
            affected.addAll(resolver.getToPush());
            affected.addAll(resolver.getToDestroy());
        }
        for (BlockPos pos : affected) {
            // One protected container anywhere in the set cancels the whole piston move.
            if (protectedContainer(level, pos)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void automation(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        // A placed block entity with an item-handler capability next to a
        // protected container counts as automation.
        BlockEntity placed = level.getBlockEntity(event.getPos());
        // Only placed block entities with an item-handler capability are checked, against all six
        // neighbours.
        if (placed == null || !placed.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent()) return;
        for (Direction side : Direction.values()) {
            if (protectedContainer(level, event.getPos().relative(side))) {
                event.setCanceled(true);
                if (event.getEntity() instanceof ServerPlayer player) {
                    player.displayClientMessage(Component.translatable(
                            "message.teldavo_cultivation.sect.treasury.automation_denied"), true);
                }
                return;
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs at the end phase every 100 ticks for living survival players.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.tickCount % 100 != 0 || player.isCreative()
                || player.isSpectator() || !player.isAlive()) return;
        ServerLevel level = player.serverLevel();
        long now = level.getServer().overworld().getGameTime();
        ListTag records = player.getPersistentData().getList(THEFTS, Tag.TAG_COMPOUND);
        for (int i = records.size() - 1; i >= 0; i--) {
            CompoundTag row = records.getCompound(i);
            // Expired rows are pruned here too; rows from other dimensions are kept but skipped.
            if (row.getLong("Until") <= now) { records.remove(i); continue; }
            if (!level.dimension().location().toString().equals(row.getString("Dimension"))) continue;
            CompoundTag site = QingqiuSettlementData.get(level).defenseSite(row.getLong("Site"));
            // Sabotage records re-alert defenders near the array origin while the
            // core exists; other records re-alert them near the warehouse plate.
            if (row.getBoolean("ArraySabotage0242") && site.contains("Core", Tag.TAG_LONG)) {
                BlockPos origin = BlockPos.of(row.getLong("ArrayOrigin0242"));
                // The 96-block radius is compared squared (9,216) against the squared distance.
                if (player.blockPosition().distSqr(origin) <= 96.0D * 96.0D) {
                    QingqiuDefenseHandler.onVerifiedArraySabotage(level, site, player, origin);
                }
                continue;
            }
            // Theft rows whose site has no warehouse plate trigger no re-alert.
            if (!site.contains("WarehousePlate", Tag.TAG_LONG)) continue;
            BlockPos warehouse = BlockPos.of(site.getLong("WarehousePlate"));
            if (player.blockPosition().distSqr(warehouse) <= 96.0D * 96.0D) {
                QingqiuDefenseHandler.onVerifiedTheft(level, site, player, warehouse);
            }
        }
        // The key is removed when nothing remains, so an empty list is not left in persistent
        // data.
        if (records.isEmpty()) player.getPersistentData().remove(THEFTS);
        else player.getPersistentData().put(THEFTS, records);
    }

    /**
     * Drops transient pending and session state; the persistent offense list is kept.
     */
    private static void clear(Player player) {
        PENDING.remove(player.getUUID());
        SESSIONS.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { clear(e.getEntity()); }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { clear(e.getEntity()); }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        clear(e.getEntity());
        // Copies the rows to the new player entity, so dying does not erase offense memory.
        if (e.getOriginal().getPersistentData().contains(THEFTS, Tag.TAG_LIST)) {
            e.getEntity().getPersistentData().put(THEFTS,
                    e.getOriginal().getPersistentData().getList(THEFTS, Tag.TAG_COMPOUND).copy());
        }
    }

    /**
     * The static maps would otherwise keep level and block entity references after the server
     * stops.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) { PENDING.clear(); SESSIONS.clear(); }
}
