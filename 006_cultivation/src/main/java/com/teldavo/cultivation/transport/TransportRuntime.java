/*
 * Runs the server side of formation teleport and lift travel. Touching an active teleport plate
 * either starts a journey to a linked plate or opens a paged destination screen; client replies
 * come back through action and are matched against a per-player session token. A request stores a
 * Journey and adds a chunk ticket at the destination, and the end-phase server tick advances each
 * journey until it arrives, is cancelled or fails, then removes that ticket. Lifts move an entity
 * to the nearest lift plate in the same block column, paying qi from the source plate and
 * refunding it when the move fails. All runtime state sits in static maps keyed by entity UUID,
 * which are emptied when the server stops.
 */
package com.teldavo.cultivation.transport;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.dongtian.DongtianRules;
import com.teldavo.cultivation.cultivation.dongtian.DongtianService;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.item.FormationCompassItem;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TransportScreenPacket;
import com.teldavo.cultivation.network.TransportVisualPacket;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Subscribed to the event bus so tick, npcLift and stopped run without explicit registration.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TransportRuntime {
    // Keeps the destination chunk loaded while a journey is being prepared.
    private static final TicketType<UUID> ARRIVAL =
            TicketType.m_9465_("teldavo_cultivation:formation_arrival", UUID::compareTo, 240);
    /**
     * Open destination-screen sessions, at most one per player; entries leave on close, travel,
     * expiry, failed use checks, or when the player is no longer online.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Pending teleports per player; while an entry exists, open and request both refuse to start
     * anything new.
     */
    private static final Map<UUID, Journey> JOURNEYS = new HashMap<>();
    /**
     * Tick of each player's most recent plate contact or arrival, used to debounce contact; tick
     * drops entries older than 3 ticks.
     */
    private static final Map<UUID, Long> CONTACT = new HashMap<>();
    /**
     * Tick until which plate contact is ignored after an arrival (arrival time plus 20), so
     * landing on a teleport plate does not immediately trigger it again.
     */
    private static final Map<UUID, Long> ARRIVED = new HashMap<>();
    /**
     * Tick of each entity's last lift attempt, giving a 5-tick cooldown; entries older than 40
     * ticks are pruned in tick.
     */
    private static final Map<UUID, Long> LIFT_STEP = new HashMap<>();
    private TransportRuntime() {}

    /**
     * True only when every listed condition holds, among them no out-of-body nascent soul, no
     * spirit lock, no time stasis, ordinary talisman use allowed and not standing in an inner
     * world. Callers check it again at each step because these states can change between contact,
     * request and arrival.
     */
    public static boolean usable(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_() && !player.m_5803_()
                && !player.m_8958_() && !NascentSoulOutOfBodyHandler.isActive(player)
                && !SpiritLockHandler.isEntityLocked(player) && !TimeStasisHandler.isEntityStopped(player)
                && TalismanExecutor.canUseOrdinaryTalisman(player)
                && !InnerWorldDeploymentRules.isInnerWorld(player.m_9236_());
    }

    public static FormationCorePlateBlockEntity resolve(ServerLevel level, BlockPos pos) {
        // The residency test comes first, so the block-entity lookup only runs for positions whose
        // chunk is already resident; anything else yields null.
        if (!ChunkResidency.isResident(level, pos)) return null;
        return level.m_7702_(pos) instanceof FormationCorePlateBlockEntity plate ? plate : null;
    }

    public static TransportDestination describe(FormationCorePlateBlockEntity plate) {
        // Snapshot of the plate as a destination: its transport id, the id of its dimension, its
        // position and its current custom name.
        return new TransportDestination(plate.transportId(),
                plate.m_58904_().m_46472_().m_135782_(), plate.m_58899_(), plate.getCustomName());
    }

    public static void note(FormationCorePlateBlockEntity plate) {
        // Only server-side plates with an active teleport formation are recorded.
        if (!(plate.m_58904_() instanceof ServerLevel level)
                || !plate.hasActiveFormation(FormationType.TELEPORT)) return;
        TransportSavedData data = TransportSavedData.get(level.m_7654_());
        // A pending name is taken out of saved data, so it is applied once, and it is set before
        // remember so the stored entry carries the new name.
        String pending = data.takePendingName(plate.transportId());
        if (pending != null) plate.setCustomName(pending);
        data.remember(describe(plate));
    }

    public static void contact(ServerPlayer player, FormationCorePlateBlockEntity plate) {
        // The use checks and an active teleport formation are required before anything else; a
        // successful return from the dongtian array then takes precedence over all transport
        // handling.
        if (!usable(player) || !plate.hasActiveFormation(FormationType.TELEPORT)) return;
        if (DongtianService.returnFromArray(player)) return;
        // The plate is recorded and discovered before the debounce below, so a player learns this
        // destination even when no screen or journey follows.
        note(plate);
        TransportSavedData data = TransportSavedData.get(player.f_8924_);
        data.discover(player.m_20148_(), plate.transportId());
        long now = player.f_8924_.m_129783_().m_46467_();
        // The contact time is refreshed on every call, so standing on the plate keeps the debounce
        // alive.
        Long previous = CONTACT.put(player.m_20148_(), now);
        // Example: a previous contact at tick 100 and now at tick 102 gives a gap of 2, which is
        // at most 2, so the call returns; contact during the 20 ticks after an arrival returns as
        // well.
        if ((previous != null && now - previous <= 2L)
                || ARRIVED.getOrDefault(player.m_20148_(), 0L) > now) return;
        // When the player-state check on the left holds and the main-hand item is a formation
        // compass or an inscribed talisman, the contact stops here without opening the screen or
        // starting travel.
        if (player.m_6144_() && (player.m_21205_().m_41720_() instanceof FormationCompassItem
                || player.m_21205_().m_41720_() instanceof InscribedTalismanItem)) return;
        // A linked plate sends the player straight to request with linked set, which skips the
        // known-destination check; an unlinked plate opens the non-cinematic screen.
        UUID linked = data.linked(plate.transportId());
        if (linked == null) open(player, false);
        else request(player, linked, false, true);
    }

    public static boolean canOpen(ServerPlayer player) {
        // Stricter than open, which reuses an existing session and would still succeed when one is
        // present.
        return usable(player) && !JOURNEYS.containsKey(player.m_20148_())
                && !SESSIONS.containsKey(player.m_20148_());
    }

    public static boolean open(ServerPlayer player, boolean cinematic) {
        // A pending journey blocks the screen entirely.
        if (!usable(player) || JOURNEYS.containsKey(player.m_20148_())) return false;
        Session existing = SESSIONS.get(player.m_20148_());
        // An existing session keeps its original token, cinematic flag and expiry; only page 0 is
        // sent again.
        if (existing != null) {
            sendScreen(player, existing.token, 0);
            return true;
        }
        UUID token = UUID.randomUUID();
        // A new session expires 1200 ticks after now.
        SESSIONS.put(player.m_20148_(), new Session(token, cinematic,
                player.f_8924_.m_129783_().m_46467_() + 1200L));
        sendScreen(player, token, 0);
        return true;
    }

    private static void sendScreen(ServerPlayer player, UUID token, int page) {
        // Stale entries are pruned before the list is read, so removed plates drop out of this
        // page.
        pruneKnown(player, 64);
        List<TransportDestination> all = TransportSavedData.get(player.f_8924_).known(player.m_20148_());
        // Pages hold six entries. Example: 13 known gives (13+5)/6 = 3 pages; a requested page 7
        // clamps to 2, so from is 12 and the sublist holds one entry. An empty list still yields
        // one empty page.
        int pages = Math.max(1, (all.size() + 5) / 6);
        int selected = Math.max(0, Math.min(pages - 1, page));
        int from = selected * 6;
        Session session = SESSIONS.get(player.m_20148_());
        if (session != null) session.page = selected;
        // The full list sent is stored so tick can detect changes and resend the screen.
        if (session != null) session.lastKnown = all;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new TransportScreenPacket(token, selected, pages,
                        all.subList(from, Math.min(all.size(), from + 6))));
    }

    // Actions: 0 close, 1 travel, 2 rename, 3 change page, 4 forget.
    public static void action(ServerPlayer player, UUID token, int action, UUID destination,
                              String name, int page) {
        Session session = SESSIONS.get(player.m_20148_());
        // A missing session or a token from an older screen is ignored.
        if (session == null || !session.token.equals(token)) return;
        // Close is honoured even when the player has become unusable or the session has expired.
        if (action == 0) {
            SESSIONS.remove(player.m_20148_());
            return;
        }
        // Any other action on an expired session or by an unusable player silently ends the
        // session.
        if (!usable(player) || session.expires < player.f_8924_.m_129783_().m_46467_()) {
            SESSIONS.remove(player.m_20148_());
            return;
        }
        TransportSavedData data = TransportSavedData.get(player.f_8924_);
        // Page changes skip the knowledge check because no destination is involved.
        if (action == 3) {
            sendScreen(player, token, page);
            return;
        }
        // Travel, forget and rename all require the player to know the destination.
        if (!data.knows(player.m_20148_(), destination)) return;
        if (action == 1) {
            // The session is removed before the request, so a refused request leaves no screen
            // session behind.
            SESSIONS.remove(player.m_20148_());
            request(player, destination, session.cinematic, false);
        } else if (action == 4) {
            // The message is shown only when something was actually forgotten; the screen is
            // resent either way.
            if (data.forgetFor(player.m_20148_(), destination)) message(player, "forgotten");
            sendScreen(player, token, page);
        } else if (action == 2) {
            TransportDestination old = data.find(destination);
            if (old == null) return;
            TransportDestination renamed = new TransportDestination(old.id(), old.dimension(), old.pos(), name);
            // An unknown dimension yields a null level, and the live plate is then left alone.
            ServerLevel targetLevel = player.f_8924_.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, old.dimension()));
            FormationCorePlateBlockEntity plate = targetLevel == null ? null : resolve(targetLevel, old.pos());
            // The loaded plate is renamed only when its id still matches; saved data is renamed
            // regardless.
            if (plate != null && plate.transportId().equals(old.id())) plate.setCustomName(renamed.name());
            data.rename(renamed);
            message(player, "renamed", renamed.displayName());
            sound(player);
            sendScreen(player, token, page);
        }
    }

    /**
     * Checks at most min(64, budget) known entries, starting at the session cursor and wrapping,
     * so repeated calls spread the work across a long list. Only resident destinations whose plate
     * is gone or has a different id are forgotten; unloaded ones are skipped and kept. Returns
     * whether anything was forgotten.
     */
    public static boolean pruneKnown(ServerPlayer player, int budget) {
        TransportSavedData data = TransportSavedData.get(player.f_8924_);
        List<TransportDestination> known = data.known(player.m_20148_());
        if (known.isEmpty()) return false;
        Session session = SESSIONS.get(player.m_20148_());
        int start = session == null ? 0 : Math.floorMod(session.cursor, known.size());
        // A negative budget counts as zero.
        int count = Math.min(Math.min(64, Math.max(0, budget)), known.size());
        boolean changed = false;
        for (int i = 0; i < count; i++) {
            TransportDestination entry = known.get((start + i) % known.size());
            ServerLevel level = player.f_8924_.m_129880_(ResourceKey.m_135785_(
                    Registries.f_256858_, entry.dimension()));
            if (level == null || !ChunkResidency.isResident(level, entry.pos())) continue;
            FormationCorePlateBlockEntity plate = resolve(level, entry.pos());
            if (plate == null || !plate.transportId().equals(entry.id())) {
                data.forget(entry.id());
                changed = true;
            }
        }
        // Example: 10 known entries, cursor 8 and budget 64 give a count of 10, visiting indices
        // 8, 9, then 0 to 7, and the cursor stays at (8+10)%10 = 8. Without a session the scan
        // always starts at 0.
        if (session != null) session.cursor = (start + count) % known.size();
        return changed;
    }

    public static boolean request(ServerPlayer player, UUID id, boolean cinematic, boolean linked) {
        // One journey at a time per player.
        if (!usable(player) || JOURNEYS.containsKey(player.m_20148_())) return false;
        TransportSavedData data = TransportSavedData.get(player.f_8924_);
        TransportDestination destination = data.find(id);
        // A linked request skips the known-destination check, but the destination must still exist
        // in saved data.
        if (destination == null || (!linked && !data.knows(player.m_20148_(), id))) {
            message(player, "unavailable");
            return false;
        }
        ServerLevel target = player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, destination.dimension()));
        // Dongtian and inner-world targets are refused, as are destinations that fail the two
        // position checks on the target level.
        if (target == null || DongtianRules.isDongtian(target)
                || !target.m_6857_().m_61937_(destination.pos())
                || target.m_151570_(destination.pos())
                || InnerWorldDeploymentRules.isInnerWorld(target)) {
            message(player, "unavailable");
            return false;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        // The origin dimension and position are recorded so advance can cancel the journey if the
        // player leaves.
        JOURNEYS.put(player.m_20148_(), new Journey(destination,
                player.m_9236_().m_46472_(), player.m_20182_(), now, cinematic));
        // The ticket uses the player's UUID and level 3, matching the removal in tick so the same
        // ticket is released.
        target.m_7726_().m_8387_(ARRIVAL, new ChunkPos(destination.pos()), 3, player.m_20148_());
        message(player, "preparing");
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Work runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        // Sessions end on expiry or when their player is no longer online.
        SESSIONS.entrySet().removeIf(entry -> entry.getValue().expires < now
                || server.m_6846_().m_11259_(entry.getKey()) == null);
        // Every 20 ticks each open screen is pruned again and resent only when the known list
        // differs from the one last sent.
        if (now % 20L == 0L) for (Map.Entry<UUID, Session> entry : SESSIONS.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null) continue;
            pruneKnown(player, 64);
            if (!TransportSavedData.get(server).known(entry.getKey()).equals(entry.getValue().lastKnown))
                sendScreen(player, entry.getValue().token, entry.getValue().page);
        }
        CONTACT.entrySet().removeIf(entry -> now - entry.getValue() > 3L);
        ARRIVED.entrySet().removeIf(entry -> entry.getValue() < now);
        LIFT_STEP.entrySet().removeIf(entry -> now - entry.getValue() > 40L);
        // An explicit iterator lets finished journeys be removed while the map is being walked.
        Iterator<Map.Entry<UUID, Journey>> iterator = JOURNEYS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Journey> entry = iterator.next();
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Journey journey = entry.getValue();
            ServerLevel target = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, journey.destination.dimension()));
            // A missing player or target level ends the journey at once, without a message.
            boolean done = player == null || target == null || advance(player, target, journey, now);
            if (done) {
                // The arrival ticket is released whenever the journey ends, if the target level
                // still exists.
                if (target != null) target.m_7726_().m_8438_(ARRIVAL, new ChunkPos(journey.destination.pos()), 3, entry.getKey());
                iterator.remove();
            }
        }
    }

    /**
     * Returns true when the journey is finished, whether by arrival, cancellation or failure, and
     * false to wait another tick.
     */
    private static boolean advance(ServerPlayer player, ServerLevel target, Journey journey, long now) {
        if (!usable(player) || player.m_9236_().m_46472_() != journey.originDimension
                || player.m_20182_().m_82557_(journey.origin) > 4.0
                || now - journey.started > 200L) {
            message(player, "cancelled");
            return true;
        }
        FormationCorePlateBlockEntity plate = resolve(target, journey.destination.pos());
        // A missing plate in a non-resident chunk means the ticket has not loaded it yet, so the
        // journey waits.
        if (plate == null && !ChunkResidency.isResident(target, journey.destination.pos())) return false;
        // With the chunk resident, a missing plate or a different id removes the destination from
        // saved data for everyone.
        if (plate == null || !plate.transportId().equals(journey.destination.id())) {
            TransportSavedData.get(player.f_8924_).forget(journey.destination.id());
            message(player, "unavailable");
            return true;
        }
        if (!plate.hasActiveFormation(FormationType.TELEPORT)) {
            message(player, "unavailable");
            return true;
        }
        if (journey.cinematic) {
            // The first cinematic tick sends the visual to the player and everyone tracking them;
            // travel then waits 12 ticks from that point.
            if (journey.visualStarted < 0L) {
                journey.visualStarted = now;
                ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                        new TransportVisualPacket(player.m_19879_()));
            }
            if (now - journey.visualStarted < 12L) return false;
        }
        // A blocked arrival still ends the journey; the player must request again.
        if (!travel(player, target, plate)) message(player, "blocked");
        return true;
    }

    public static boolean travel(ServerPlayer player, ServerLevel target, FormationCorePlateBlockEntity plate) {
        // The arrival point sits above the plate position by the Y-axis bound of the plate's shape
        // plus 0.02.
        double surface = plate.m_58900_().m_60812_(target, plate.m_58899_()).m_83297_(Direction.Axis.Y);
        Vec3 feet = Vec3.m_82539_(plate.m_58899_()).m_82520_(0.0, surface + 0.02, 0.0);
        // The player is only moved when the plate itself passes every arrival check.
        if (!safeArrival(player, target, feet)) return false;
        // With an active teleport formation, the player is moved to a neighbouring exit when one
        // passes arrivalExit; otherwise they stay on the plate. Lift plates without teleport land
        // the player on the plate.
        if (plate.hasActiveFormation(FormationType.TELEPORT)) {
            Vec3 exit = arrivalExit(player, target, feet);
            if (exit != null) feet = exit;
        }
        long now = player.f_8924_.m_129783_().m_46467_();
        // Both maps are set before the move so contact with the arrival plate is ignored for the
        // next 20 ticks.
        ARRIVED.put(player.m_20148_(), now + 20L);
        CONTACT.put(player.m_20148_(), now);
        player.m_8999_(target, feet.f_82479_, feet.f_82480_, feet.f_82481_,
                player.m_146908_(), player.m_146909_());
        // Velocity and fall distance are reset after the move.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // Arriving on a teleport plate records it and adds it to the player's known destinations.
        if (plate.hasActiveFormation(FormationType.TELEPORT)) {
            note(plate);
            TransportSavedData.get(player.f_8924_)
                    .discover(player.m_20148_(), plate.transportId());
        }
        sound(player);
        message(player, "arrived", describe(plate).displayName());
        return true;
    }

    private static boolean safeArrival(ServerPlayer player, ServerLevel target, Vec3 feet) {
        // The player's current box is shifted by the offset from their position to the candidate
        // point.
        AABB bounds = player.m_20191_().m_82383_(feet.m_82546_(player.m_20182_()));
        // Every check must pass: resident chunk columns across the player's width (at least 1),
        // the border check on the shifted box, feet at or above the level's minimum height, head
        // below its maximum, ward crossing, and the final two level checks on the shifted box.
        return ChunkResidency.areaColumnsResident(target, feet, Math.max(player.m_20205_(), 1.0F))
                && target.m_6857_().m_61935_(bounds)
                && feet.f_82480_ >= target.m_141937_()
                && feet.f_82480_ + player.m_20206_() < target.m_151558_()
                && mayCrossWards(player, target, feet)
                && target.m_45756_(player, bounds)
                && !target.m_46855_(bounds);
    }

    private static Vec3 arrivalExit(ServerPlayer player, ServerLevel target, Vec3 center) {
        // Candidates are one block forward, then the two side directions, then the opposite
        // direction; the first that passes every test is returned, and null keeps the player on
        // the plate.
        Direction forward = player.m_6350_();
        List<Direction> directions = List.of(forward, forward.m_122427_(),
                forward.m_122428_(), forward.m_122424_());
        AABB start = player.m_20191_().m_82383_(center.m_82546_(player.m_20182_()));
        for (Direction direction : directions) {
            Vec3 step = new Vec3(direction.m_122429_(), 0.0, direction.m_122431_());
            Vec3 feet = center.m_82549_(step);
            if (!safeArrival(player, target, feet)) continue;
            AABB destination = start.m_82383_(step);
            // A support box 0.3 below the candidate must fail the first level check and pass the
            // second, or the candidate is skipped.
            AABB support = destination.m_82386_(0.0, -0.3, 0.0);
            if (target.m_45756_(player, support) || target.m_46855_(support)) continue;
            // The start box stretched by the step must also pass the level check, so the route
            // from the plate to the candidate is tested too.
            if (!target.m_45756_(player, start.m_82369_(step))) continue;
            BlockState below = target.m_8055_(BlockPos.m_274446_(feet.m_82520_(0.0, -0.3, 0.0)));
            // Candidates standing on any of these four block types are rejected.
            if (below.m_60713_(Blocks.f_50450_)
                    || below.m_60713_(Blocks.f_50128_)
                    || below.m_60713_(Blocks.f_50683_)
                    || below.m_60713_(Blocks.f_50684_)) continue;
            return feet;
        }
        return null;
    }

    public static boolean mayCrossWards(LivingEntity player, ServerLevel target, Vec3 feet) {
        // Within one level, the move is allowed when no movement barrier is found between the
        // current box centre and the destination centre, searched with half the entity width.
        if (player.m_9236_() == target)
            return SectProtectionDomeHandler.findLivingMovementBarrier(target, player,
                    player.m_20191_().m_82399_(), feet.m_82520_(0.0, player.m_20206_() / 2.0F, 0.0),
                    player.m_20205_() / 2.0F) == null;
        // Across levels, each dome containing the current position or the destination requires a
        // matching sect token; a point with no dome imposes nothing.
        FormationCorePlateBlockEntity source = SectProtectionDomeHandler.domeContaining(player.m_9236_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_());
        FormationCorePlateBlockEntity targetWard = SectProtectionDomeHandler.domeContaining(target,
                feet.f_82479_, feet.f_82480_, feet.f_82481_);
        return (source == null || SectTokenItem.entityHasTokenForCore(player, player.m_9236_(), source.m_58899_()))
                && (targetWard == null || SectTokenItem.entityHasTokenForCore(player, target, targetWard.m_58899_()));
    }

    public static boolean lift(LivingEntity player, int direction) {
        // Direction must be 1 for up or -1 for down; server players must also pass usable, and
        // lock, stasis and inner-world checks apply to every entity.
        if (!(player.m_9236_() instanceof ServerLevel level) || !player.m_6084_()
                || player.m_20159_() || player.m_5803_() || direction != 1 && direction != -1
                || player instanceof ServerPlayer serverPlayer && !usable(serverPlayer)
                || SpiritLockHandler.isEntityLocked(player) || TimeStasisHandler.isEntityStopped(player)
                || InnerWorldDeploymentRules.isInnerWorld(level)) return false;
        long now = level.m_7654_().m_129783_().m_46467_();
        // Cooldown example: last attempt at tick 100 and now at 104 gives 4, under 5, so the
        // attempt is refused. The default of -100 lets a first attempt through.
        if (now - LIFT_STEP.getOrDefault(player.m_20148_(), -100L) < 5L) return false;
        BlockPos base = player.m_20183_();
        // The source plate is looked for at the entity's block, then at the block below it.
        FormationCorePlateBlockEntity source = resolve(level, base);
        if (source == null) {
            base = base.m_7495_();
            source = resolve(level, base);
        }
        // The entity must be within 0.7 blocks of the source block centre on both X and Z.
        if (source == null || !source.hasActiveFormation(FormationType.LIFT)
                || Math.abs(player.m_20185_() - (base.m_123341_() + 0.5)) > 0.7
                || Math.abs(player.m_20189_() - (base.m_123343_() + 0.5)) > 0.7) return false;
        // The cooldown is recorded before the search, so attempts that fail later still use it up.
        LIFT_STEP.put(player.m_20148_(), now);
        // Only the chunk containing the base is searched, since target plates must share its X and
        // Z.
        LevelChunk chunk = level.m_7726_().m_7131_(base.m_123341_() >> 4, base.m_123343_() >> 4);
        if (chunk == null) return false;
        FormationCorePlateBlockEntity best = null;
        // The nearest active lift plate in the chosen direction wins. Example: base y 64,
        // direction 1, plates at 70 and 80 picks 70; a plate at 60 gives (60-64)*1 = -4 and is
        // skipped.
        for (BlockEntity blockEntity : chunk.m_62954_().values()) if (blockEntity instanceof FormationCorePlateBlockEntity candidate) {
            BlockPos pos = candidate.m_58899_();
            if (pos.m_123341_() != base.m_123341_() || pos.m_123343_() != base.m_123343_()
                    || (pos.m_123342_() - base.m_123342_()) * direction <= 0
                    || !candidate.hasActiveFormation(FormationType.LIFT)) continue;
            if (best == null || Math.abs(pos.m_123342_() - base.m_123342_())
                    < Math.abs(best.m_58899_().m_123342_() - base.m_123342_())) best = candidate;
        }
        if (best == null) return false;
        // Cost comes from the source plate's lift tier; players short of qi get an action-bar
        // message, other entities fail silently.
        long cost = FormationType.liftTravelCost(source.getActiveFlagTier(FormationType.LIFT));
        if (source.getCurrentQi() < cost) {
            if (player instanceof ServerPlayer serverPlayer) serverPlayer.m_5661_(Component.m_237115_(
                    "screen.teldavo_cultivation.formation.disabled.no_qi"), true);
            return false;
        }
        long paid = source.consumeQi(cost);
        // A partial payment is refunded and the lift fails.
        if (paid != cost) { source.addQi(paid); return false; }
        boolean moved = false;
        try {
            moved = player instanceof ServerPlayer serverPlayer
                    ? travel(serverPlayer, level, best)
                    : travelLiftNpc(player, level, best);
            if (!moved && player instanceof ServerPlayer serverPlayer) message(serverPlayer, "blocked");
            return moved;
        } finally {
            if (!moved) source.addQi(paid);
            level.m_7260_(base, source.m_58900_(), source.m_58900_(), 3);
        }
    }

    /**
     * Non-player counterpart of travel: the same arrival checks except that wards are only tested
     * by the barrier search, with no token check, and the entity is placed directly on the plate
     * with no exit step.
     */
    private static boolean travelLiftNpc(LivingEntity entity, ServerLevel level,
                                         FormationCorePlateBlockEntity plate) {
        double surface = plate.m_58900_().m_60812_(level, plate.m_58899_()).m_83297_(Direction.Axis.Y);
        Vec3 feet = Vec3.m_82539_(plate.m_58899_()).m_82520_(0.0, surface + 0.02, 0.0);
        AABB bounds = entity.m_20191_().m_82383_(feet.m_82546_(entity.m_20182_()));
        if (!ChunkResidency.areaColumnsResident(level, feet, Math.max(entity.m_20205_(), 1.0F))
                || !level.m_6857_().m_61935_(bounds) || feet.f_82480_ < level.m_141937_()
                || feet.f_82480_ + entity.m_20206_() >= level.m_151558_()
                || !level.m_45756_(entity, bounds) || level.m_46855_(bounds)
                || SectProtectionDomeHandler.findLivingMovementBarrier(level, entity,
                entity.m_20191_().m_82399_(), feet.m_82520_(0.0, entity.m_20206_() / 2.0F, 0.0),
                entity.m_20205_() / 2.0F) != null) return false;
        entity.m_6021_(feet.f_82479_, feet.f_82480_, feet.f_82481_);
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19789_ = 0.0F;
        level.m_5594_(null, plate.m_58899_(), SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.6F, 1.15F);
        // Success means the entity actually ended within 0.1 blocks of the target point (squared
        // distance under 0.01).
        return entity.m_20182_().m_82557_(feet) < 0.01;
    }

    @SubscribeEvent
    public static void npcLift(LivingEvent.LivingTickEvent event) {
        // Runs for server-side villagers every 10 ticks of their age, once the listed navigation
        // checks pass.
        if (!(event.getEntity() instanceof AbstractVillager npc) || npc.m_9236_().f_46443_
                || npc.m_21525_() || npc.m_21573_().m_26571_() || npc.f_19797_ % 10 != 0) return;
        BlockPos goal = npc.m_21573_().m_26567_();
        if (goal == null) return;
        // Targets less than 2 blocks above or below the villager are left to normal walking;
        // otherwise the lift is tried toward the goal's height.
        if (Math.abs(goal.m_123342_() - npc.m_20186_()) < 2.0) return;
        lift(npc, goal.m_123342_() > npc.m_20186_() ? 1 : -1);
    }

    public static void message(ServerPlayer player, String key, Object... args) {
        // Keys are prefixed with transport.teldavo_cultivation. and sent as a chat message, not an
        // action-bar message.
        player.m_5661_(Component.m_237110_("transport.teldavo_cultivation." + key, args), false);
    }

    public static void sound(ServerPlayer player) {
        // Played at the player's block position in their current level, audible to nearby players.
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11852_,
                SoundSource.PLAYERS, 0.6F, 1.15F);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        SESSIONS.clear();
        JOURNEYS.clear();
        CONTACT.clear();
        ARRIVED.clear();
        LIFT_STEP.clear();
    }

    /**
     * Per-player screen state; cursor is the rotating start for pruneKnown, and lastKnown is the
     * full list last sent to the client.
     */
    private static final class Session {
        final UUID token;
        final boolean cinematic;
        final long expires;
        int page;
        int cursor;
        List<TransportDestination> lastKnown = List.of();

        Session(UUID token, boolean cinematic, long expires) {
            this.token = token;
            this.cinematic = cinematic;
            this.expires = expires;
        }
    }

    /**
     * A pending teleport; visualStarted stays -1 until the cinematic visual has been sent.
     */
    private static final class Journey {
        final TransportDestination destination;
        final ResourceKey<Level> originDimension;
        final Vec3 origin;
        final long started;
        final boolean cinematic;
        long visualStarted = -1L;

        Journey(TransportDestination destination, ResourceKey<Level> originDimension,
                Vec3 origin, long started, boolean cinematic) {
            this.destination = destination;
            this.originDimension = originDimension;
            this.origin = origin;
            this.started = started;
            this.cinematic = cinematic;
        }
    }
}
