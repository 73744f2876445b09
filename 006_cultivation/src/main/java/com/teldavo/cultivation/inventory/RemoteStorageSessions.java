/*
 * Runs server-side sessions that let a player open a storage core's network menu from afar through
 * the storage bag they have equipped. The open method checks the bag's link and registers a
 * Session, and each server tick then moves every session through loading. In that loading step,
 * discover collects the chunks the core's plate and storage spheres cover, tickets are placed on
 * them, and the menu opens once every chunk is resident and valid passes. Every failure path goes
 * through fail, which removes the session from the shared SESSIONS map and gives back its chunk
 * tickets.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.StorageCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RemoteStorageSessions {
    /**
     * Caps how many chunks one session may require; counts the core's own chunk, plate flag chunks
     * and sphere chunks together.
     */
    public static final int MAX_CHUNKS_PER_SESSION = 256;
    /**
     * Global cap on tickets summed over all sessions; tick stops adding tickets once it is
     * reached.
     */
    public static final int MAX_TOTAL_TICKETS = 1024;
    public static final int MAX_SESSIONS = 16;
    /**
     * Ticks a session may spend loading before it fails; at 20 ticks per second this is one
     * minute.
     */
    private static final int LOAD_TIMEOUT = 1200;
    /**
     * Tickets are keyed by each session's lease UUID, so two sessions covering the same chunk hold
     * separate tickets.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_("teldavo_cultivation:remote_storage", UUID::compareTo);
    /**
     * Keyed by player UUID, so each player has at most one session; the insertion order fixes the
     * order in which tick serves sessions.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();

    private RemoteStorageSessions() {
    }

    public static void open(ServerPlayer player, ItemStack bag) {
        StorageBagLink.Target target = StorageBagLink.read(bag);
        // The bag must carry a readable link and pass the empty check, the same condition equipped
        // keeps enforcing during the session.
        if (target == null || !StorageBagLink.empty(bag)) {
            StorageBagLink.message(player, "unavailable");
            return;
        }
        Session previous = SESSIONS.get(player.m_20148_());
        // A repeated open for the identical bag instance and target leaves the running session
        // untouched instead of restarting its loading.
        if (previous != null && previous.bag == bag && previous.target.equals(target)) {
            return;
        }
        // The old session is closed before the capacity check, so a player replacing their own
        // session never counts against MAX_SESSIONS.
        close(player);
        ServerLevel level = player.f_8924_.m_129880_(target.dimension());
        // Rejects a missing dimension, or a position outside the level's build height or world
        // border, before any ticket is placed.
        if (level == null || level.m_151570_(target.pos()) || !level.m_6857_().m_61937_(target.pos())) {
            StorageBagLink.message(player, "unavailable");
            return;
        }
        if (SESSIONS.size() >= MAX_SESSIONS) {
            StorageBagLink.message(player, "busy");
            return;
        }
        // Closes whatever container is open; tick later fails the session if the player opens
        // another menu while loading.
        player.m_6915_();
        Session session = new Session(player, bag, target, level);
        SESSIONS.put(player.m_20148_(), session);
        StorageBagLink.message(player, "loading");
    }

    public static void close(ServerPlayer player) {
        Session session = SESSIONS.remove(player.m_20148_());
        if (session != null) {
            session.release();
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            close(player);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Iterates a copy because fail removes entries from SESSIONS; passing null releases
        // tickets without messaging players.
        for (Session s : List.copyOf(SESSIONS.values())) {
            s.fail(null);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        SESSIONS.clear();
    }

    public static int activeSessions() {
        return SESSIONS.size();
    }

    public static int heldTickets() {
        return SESSIONS.values().stream().mapToInt(s -> s.held.size()).sum();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Ticket additions per tick, shared by all sessions, so one large network cannot place all
        // its tickets in a single tick.
        int budget = 8;
        for (Session s : List.copyOf(SESSIONS.values())) {
            if (!s.equipped()) {
                s.fail(null);
                continue;
            }
            // Once a menu exists the session only needs monitoring: it fails if the player
            // switched menus or the network stopped being valid.
            if (s.menu != null) {
                if (s.player.f_36096_ != s.menu || !s.valid()) {
                    s.fail("unavailable");
                }
                continue;
            }
            s.waited++;
            if (s.waited > LOAD_TIMEOUT || s.player.f_36096_ != s.player.f_36095_) {
                s.fail("unavailable");
                continue;
            }
            // Runs every loading tick so chunks that become resident can reveal the plate and its
            // spheres; duplicates are ignored by add.
            if (!s.discover()) {
                continue;
            }
            for (ChunkPos chunk : s.required) {
                if (budget == 0 || heldTickets() >= MAX_TOTAL_TICKETS) {
                    break;
                }
                // Only chunks not yet held get a ticket, so a chunk is never ticketed twice by the
                // same session.
                if (s.held.add(chunk)) {
                    s.level.m_7726_().m_8387_(TICKET, chunk, 2, s.lease);
                    budget--;
                }
            }
            if (s.ready()) {
                s.openMenu();
            }
        }
    }

    public static final class Session {
        private final ServerPlayer player;
        private final ItemStack bag;
        private final StorageBagLink.Target target;
        private final ServerLevel level;
        private final UUID lease = UUID.randomUUID();
        private final Set<ChunkPos> required = new LinkedHashSet<>();
        private final Set<ChunkPos> held = new LinkedHashSet<>();
        private int waited;
        private StorageNetworkMenu menu;

        /**
         * Seeds required with the core's own chunk so its ticket goes out first and discover can
         * later read the core.
         */
        private Session(ServerPlayer player, ItemStack bag, StorageBagLink.Target target, ServerLevel level) {
            this.player = player;
            this.bag = bag;
            this.target = target;
            this.level = level;
            required.add(new ChunkPos(target.pos()));
        }

        public ServerLevel level() {
            return level;
        }

        private boolean resident(BlockPos pos) {
            return level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
        }

        /**
         * Returns the core only when its chunk is already resident and its link id matches the
         * bag's, so a replaced core at the same spot is rejected.
         */
        private StorageCoreBlockEntity core() {
            return resident(target.pos()) && level.m_7702_(target.pos()) instanceof StorageCoreBlockEntity core
                    && target.coreId().equals(core.storageLinkId()) ? core : null;
        }

        /**
         * Checks that this is still the player's registered session, that the same bag instance is
         * still equipped with the same target, and that two player-state flags and the
         * ordinary-equipment rule allow use.
         */
        private boolean equipped() {
            return RemoteStorageSessions.SESSIONS.get(player.m_20148_()) == this && !player.m_9232_()
                    && !player.m_5833_() && EquipmentOwnerRules.canUseOrdinaryEquipment(player)
                    && CultivationCapability.get(player).map(d -> d.getEquippedStorageBag() == bag).orElse(false)
                    && target.equals(StorageBagLink.read(bag))
                    && StorageBagLink.empty(bag);
        }

        private boolean discover() {
            // Returning true here lets tick keep placing tickets while the core's chunk is still
            // loading.
            if (!resident(target.pos())) {
                return true;
            }
            StorageCoreBlockEntity core = core();
            if (core == null) {
                fail("unavailable");
                return false;
            }
            if (!SectTerritoryProtection.containerAllows(
                    level, target.pos(), player)) {
                fail("unavailable");
                return false;
            }
            // Adds the chunk of every stored flag position, then every chunk overlapped by each
            // active storage sphere's bounding square.
            if (level.m_7702_(core.platePos()) instanceof FormationCorePlateBlockEntity plate) {
                for (BlockPos pos : plate.storedFlagPositionsForRemoteStorage()) {
                    if (!add(new ChunkPos(pos))) {
                        return false;
                    }
                }
                for (FormationCorePlateBlockEntity.FormationSphere sphere : plate.getActiveSpheres(FormationType.STORAGE)) {
                    // Example: center x 100, radius 20 gives chunks (80 >> 4) = 5 through (120 >>
                    // 4) = 7, three columns; the shift floors negatives toward the lower chunk
                    // too.
                    int radius = Math.max(1, sphere.radius());
                    int minX = sphere.center().m_123341_() - radius >> 4;
                    int maxX = sphere.center().m_123341_() + radius >> 4;
                    int minZ = sphere.center().m_123343_() - radius >> 4;
                    int maxZ = sphere.center().m_123343_() + radius >> 4;
                    // Rejects a single oversized sphere before its loop, with long arithmetic so
                    // the product cannot overflow.
                    if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > MAX_CHUNKS_PER_SESSION) {
                        fail("too_large");
                        return false;
                    }
                    for (int x = minX; x <= maxX; x++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            if (!add(new ChunkPos(x, z))) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
            fail("unavailable");
            return false;
        }

        private boolean add(ChunkPos pos) {
            if (required.contains(pos)) {
                return true;
            }
            // Limit applies only to new chunks; an already required chunk is accepted even at the
            // cap.
            if (required.size() >= MAX_CHUNKS_PER_SESSION) {
                fail("too_large");
                return false;
            }
            required.add(pos);
            return true;
        }

        private boolean ready() {
            // Each required chunk must be ticketed and loaded, so a sphere found after tickets
            // went out holds back opening until its chunks load too.
            if (!held.containsAll(required)) {
                return false;
            }
            for (ChunkPos pos : required) {
                if (level.m_7726_().m_7131_(pos.f_45578_, pos.f_45579_) == null) {
                    return false;
                }
            }
            return valid();
        }

        public boolean valid() {
            if (!equipped()) {
                return false;
            }
            StorageCoreBlockEntity core = core();
            return core != null && StorageBagLink.allowed(player, core)
                    && StorageNetwork.hasFullyLoadedCoverage(level, core.activePlate());
        }

        /**
         * The menu factory stores the new menu in this session; if opening did not make it the
         * player's current menu, the session fails.
         */
        private void openMenu() {
            StorageCoreBlockEntity core = core();
            if (core == null) {
                return;
            }
            boolean crafting = core.activePlate().hasActiveFormation(FormationType.CRAFTING);
            NetworkHooks.openScreen(player, new SimpleMenuProvider(
                    (id, inv, p) -> {
                        menu = new StorageNetworkMenu(id, inv, target.pos(), crafting, this);
                        return menu;
                    },
                    Component.m_237115_("block.teldavo_cultivation.storage_core")),
                    (Consumer<FriendlyByteBuf>) buf -> {
                        buf.m_130064_(target.pos());
                        buf.writeBoolean(crafting);
                    });
            if (player.f_36096_ != menu) {
                fail("unavailable");
            }
        }

        /**
         * Public entry that ends the session; it removes the map entry only if it still points
         * here, so a newer session for the player survives.
         */
        public void removed() {
            if (RemoteStorageSessions.SESSIONS.get(player.m_20148_()) == this) {
                RemoteStorageSessions.SESSIONS.remove(player.m_20148_());
            }
            release();
        }

        private void release() {
            for (ChunkPos pos : held) {
                level.m_7726_().m_8438_(TICKET, pos, 2, lease);
            }
            // Clearing held keeps heldTickets accurate and makes a second release harmless.
            held.clear();
        }

        private void fail(String message) {
            removed();
            // Closes the player's screen only when it is this session's menu, leaving any other
            // container the player has open.
            if (menu != null && player.f_36096_ == menu) {
                player.m_6915_();
            }
            if (message != null) {
                StorageBagLink.message(player, message);
            }
        }
    }
}
