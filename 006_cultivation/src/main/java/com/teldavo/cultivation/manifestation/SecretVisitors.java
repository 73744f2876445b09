/*
 * Brings wandering cultivators to secret-realm events as visitors, one loaded chunk area at a
 * time: the server tick spawns them near the event site, and their persistent tag ties each one to
 * its event. Each visitor's slot in the event's visitor tag records its UUID, last position and
 * whether it waits outside or is inside. Those flags drive a rotating scheduler that hands out a
 * few chunk-loading tickets (leases) between events and visitors. An admission queue lets one
 * visitor at a time through the entrance gate. When an event closes with visitors still inside,
 * they are reloaded and sent back. Static maps hold runtime-only state, which the server-start
 * handler partly rebuilds from saved flags and the stopping handler releases and clears.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.world.WorldRealmRules;
import com.teldavo.cultivation.entity.npc.NpcRefinementRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SecretVisitors {
    /**
     * Key of the compound in an NPC's persistent data holding its Event id, Index, State, Entered
     * flag and QueueRetry time; an NPC counts as a visitor only while this compound has an Event
     * entry.
     */
    public static final String TAG = "SecretVisitor366";
    /**
     * Truce distance in blocks around the event site; allowsTarget compares squared distances
     * against 10,000, which is this value squared, and admission searches a box grown by it.
     */
    public static final int TRUCE_RADIUS = 100;
    /**
     * INITIAL is not read by the code here. MAX_SCOUTS caps leases across all events,
     * SCOUTS_PER_EVENT caps leases of one event and sizes the per-tick schedule, and SCOUT_SLICE
     * is the number of ticks each rotation step of the scheduler lasts.
     */
    private static final int INITIAL = 3, MAX_SCOUTS = 4, SCOUTS_PER_EVENT = 2, SCOUT_SLICE = 400;
    /**
     * Ticket type for every region ticket placed here, keyed by the visitor's UUID so that release
     * can remove exactly the tickets that visitor added.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_(
            "secret_visitor366", Comparator.comparing(UUID::toString), 100);
    /**
     * Entrance permit per event id: which visitor may pass the entrance gate, and until what time.
     */
    private static final Map<UUID, Permit> QUEUE = new HashMap<>();
    /**
     * Active chunk lease per visitor UUID; each lease holds tickets on two chunks, here and next,
     * which may be the same chunk.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();
    /**
     * SCHEDULED is rebuilt every tick cycle with the events allowed to hold leases. CLOSING keeps
     * insertion order, so returnCold works through closing events in the order they were added.
     */
    private static final Set<UUID> SCHEDULED = new HashSet<>(), CLOSING = new LinkedHashSet<>();
    /**
     * First time, per visitor, that returnCold failed to find the entity in its loaded chunk
     * (MISSING) or began trying to bring it back (RETURN_ATTEMPTS); both drive timeouts and are
     * cleared when the lease ends.
     */
    private static final Map<UUID, Long> MISSING = new HashMap<>(), RETURN_ATTEMPTS = new HashMap<>();
    private record Permit(UUID npc, long until) {}
    private record Lease(ServerLevel level, UUID event, ChunkPos here, ChunkPos next, long refreshed) {}
    private SecretVisitors() {}

    public static boolean owns(LivingEntity npc) {
        return npc instanceof WanderingCultivatorEntity
                && npc.getPersistentData().m_128425_(TAG, 10)
                && npc.getPersistentData().m_128469_(TAG).m_128403_("Event");
    }

    /**
     * Resolves the event through the id stored in the tag, so it yields null off the server, for
     * non-visitors, or when saved data no longer has that event.
     */
    public static ManifestationData.Event event(LivingEntity npc) {
        return owns(npc) && npc.m_9236_() instanceof ServerLevel level
                ? ManifestationData.get(level.m_7654_())
                .events.get(npc.getPersistentData().m_128469_(TAG).m_128342_("Event")) : null;
    }

    /**
     * Midpoint of the span from deadline to closes; for example, deadline 1000 and closes 5000
     * give 3000.
     */
    public static long halfway(ManifestationData.Event event) {
        return event.deadline + (event.closes - event.deadline) / 2L;
    }

    /**
     * The retreat window is the smaller of a fifth of the open span and max(2400, 8 × grade
     * diameter). For example, deadline 1000, closes 5000 and diameter 100 give min(800, 2400) =
     * 800, so retreat starts at 4200.
     */
    public static long retreatAt(ManifestationData.Event event) {
        return event.closes - Math.min((event.closes - event.deadline) / 5L,
                Math.max(2_400L, event.grade.diameter * 8L));
    }

    public static boolean allowsTarget(LivingEntity attacker, LivingEntity target) {
        // Only two visitors of the same event in the same level are ever restricted; any other
        // pairing returns true.
        if (!owns(attacker) || !owns(target) || attacker.m_9236_() != target.m_9236_()) return true;
        ManifestationData.Event event = event(attacker);
        if (event == null || event != event(target)) return true;
        // In the event's own world, visitors of one event may fight only when at least one of them
        // is more than 100 blocks from the site.
        if (attacker.m_9236_().m_46472_().equals(event.world)) {
            Vec3 center = Vec3.m_82512_(event.site);
            return attacker.m_20238_(center) > 10_000.0D || target.m_20238_(center) > 10_000.0D;
        }
        // Inside the secret world, fighting opens at the halfway time. In any other level it is
        // always allowed.
        return !attacker.m_9236_().m_46472_().equals(ManifestationContent.WORLD)
                || ManifestationEvents.now(attacker.m_20194_()) >= halfway(event);
    }

    /**
     * Realm ordinals are drawn uniformly from a per-grade range: HUMAN always 2, EARTH 2 to 4,
     * HEAVEN 4 to 9, CORRUPTED and WILD 5 to 9, ANCIENT 7 to 9, IMMORTAL 8 to 10.
     */
    public static WorldRealmRules.Profile profile(ManifestationData.Event event, RandomSource random) {
        int min = switch (event.grade) { case HUMAN, EARTH -> 2; case HEAVEN -> 4; case CORRUPTED,
                WILD -> 5; case ANCIENT -> 7; case IMMORTAL -> 8; };
        int max = event.grade == SecretGrade.HUMAN ? 2 : event.grade == SecretGrade.EARTH ? 4
                : event.grade == SecretGrade.IMMORTAL ? 10 : 9;
        Realm realm = Realm.values()[min + random.m_188503_(max - min + 1)];
        int tribulations = 0;
        // An IMMORTAL event has a one-in-four chance to turn the roll into a loose immortal with 1
        // to maxTribulations tribulations.
        if (event.grade == SecretGrade.IMMORTAL && random.m_188503_(4) == 0) {
            realm = Realm.LOOSE_IMMORTAL;
            tribulations = 1 + random.m_188503_(event.grade.maxTribulations);
        }
        boolean stone = event.reward.m_150930_(ModItems.TRIBULATION_STONE.get())
                || event.reward.m_150930_(ModItems.TRIBULATION_STONE_BLOCK.get())
                || event.reward.m_150930_(ModItems.TRIBULATION_GUIDING_PILL.get());
        // When the reward is a tribulation item and the grade's range reaches MAHAYANA, four rolls
        // in five force MAHAYANA and drop any tribulations; HUMAN and EARTH ranges stop below it.
        if (stone && max >= Realm.MAHAYANA.ordinal() && random.m_188503_(5) != 0) {
            realm = Realm.MAHAYANA;
            tribulations = 0;
        }
        // The sub-stage is one of the first four SubStage values.
        return WorldRealmRules.natural(event.world, realm,
                SubStage.values()[random.m_188503_(4)], tribulations);
    }

    /**
     * When inside is true, a qualifying player counts if they stand in this event's slot of the
     * secret-world geometry. When inside is false, they count if they are within 128 blocks of the
     * site.
     */
    private static boolean observed(ServerLevel level, ManifestationData.Event event, boolean inside) {
        return level.m_6907_().stream().anyMatch(player -> !player.m_5833_() && (inside
                ? SecretGeometry.at(level.m_7328_(), player.m_146903_(), player.m_146907_())
                .slot() == event.slot : player.m_20238_(Vec3.m_82512_(event.site)) <= 128.0D * 128.0D));
    }

    /**
     * An event is observed when players are either inside its secret slot or near its site in its
     * own world; a missing level simply fails its half of the test.
     */
    private static boolean observed(MinecraftServer server, ManifestationData.Event event) {
        ServerLevel inside = server.m_129880_(ManifestationContent.WORLD);
        ServerLevel outside = server.m_129880_(event.world);
        return inside != null && observed(inside, event, true)
                || outside != null && observed(outside, event, false);
    }

    /**
     * Only secret events in the WARNING or OPEN phase, before their close time, keep spawning
     * visitors.
     */
    private static boolean ongoing(ManifestationData.Event event, long now) {
        return event.secret && now < event.closes && (event.phase
                == ManifestationData.Phase.WARNING || event.phase == ManifestationData.Phase.OPEN);
    }

    private static WanderingCultivatorEntity spawn(ServerLevel level, ManifestationData.Event event, int index) {
        // The site counts as underground when its chunk is loaded and the surface there lies more
        // than 24 blocks above the site. Underground visitors are placed 16 to 40 blocks away and
        // 2 to 10 blocks above site height; the rest stand 42 to 84 blocks away, 3 blocks above
        // the surface.
        boolean underground = ChunkResidency.isResident(level, event.site) && level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING, event.site.m_123341_(), event.site.m_123343_())
                > event.site.m_123342_() + 24;
        // Up to 12 random positions are tried; any failed check moves on to the next attempt, and
        // null is returned after the last one.
        for (int attempt = 0; attempt < 12; ++attempt) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double radius = underground ? 16 + level.f_46441_.m_188503_(25) : 42 + level.f_46441_.m_188503_(43);
            int x = event.site.m_123341_() + (int) (Math.cos(angle) * radius);
            int z = event.site.m_123343_() + (int) (Math.sin(angle) * radius);
            if (!ChunkResidency.isResident(level, new BlockPos(x, event.site.m_123342_(), z))) continue;
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            int y = underground ? event.site.m_123342_() + 2 + level.f_46441_.m_188503_(9) : surface + 3;
            BlockPos pos = new BlockPos(x, y, z);
            // Rejects spots without a 4-chunk loaded halo, outside the world border, too close to
            // the build limit, or, above ground, over a surface block whose test fails.
            if (!ChunkResidency.isHaloResident(level, pos, 4)
                    || !level.m_6857_().m_61937_(pos) || !level.m_143340_(pos)
                    || y > level.m_151558_() - 4
                    || !underground && !level.m_6425_(new BlockPos(x, surface - 1, z)).m_76178_()) {
                continue;
            }
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            if (npc == null) return null;
            npc.m_7678_(x + 0.5D, y, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            WorldRealmRules.Profile roll = profile(event, level.f_46441_);
            // Forced spawn data fixes the rolled realm and sub-stage, a qi layer from 7 to 13, and
            // a human race and form before spawn finalization.
            CompoundTag forced = new CompoundTag();
            forced.m_128359_("forcedRealmId", roll.realm().id());
            forced.m_128359_("forcedSubStageId", roll.stage().id());
            forced.m_128405_("forcedLooseImmortalTribulations", roll.looseTribulations());
            forced.m_128405_("forcedQiLayer", 7 + level.f_46441_.m_188503_(7));
            forced.m_128359_("forcedRaceId", "human");
            forced.m_128379_("forcedHumanForm", true);
            npc.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, forced);
            NpcRefinementRules.initialize(npc);
            NpcRefinementRules.migrateLegacy(npc);
            // Finalization and the refinement setup come first, so the collision check runs on the
            // entity's final shape.
            if (!level.m_45786_(npc) || level.m_46855_(npc.m_20191_())) continue;
            // The visitor tag is written before the entity joins the level, so owns() already
            // holds when the join handlers run.
            CompoundTag visitorData = new CompoundTag();
            visitorData.m_128362_("Event", event.id);
            visitorData.m_128405_("Index", index);
            visitorData.m_128359_("State", "arriving");
            npc.getPersistentData().m_128365_(TAG, visitorData);
            npc.m_21530_();
            // Indexes cycle through morality: index % 3 == 0 gets +200 to +599, 1 gets -200 to
            // -599, and 2 stays at 0.
            npc.setMorality(index % 3 == 2 ? 0
                    : (index % 3 == 0 ? 1 : -1) * (200 + level.f_46441_.m_188503_(400)));
            npc.learnSectRewardSpell(Spell.SWORD_FLIGHT);
            npc.learnSectRewardSpell(Spell.QI_FLIGHT);
            // An NPC that cannot fly and holds no sword gets a fixed main-hand item with a drop
            // chance of zero, and its previous main-hand stack moves into its inventory instead of
            // being lost.
            if (!npc.canFly() && !(npc.m_21205_().m_41720_() instanceof SwordItem)) {
                ItemStack old = npc.m_21205_().m_41777_();
                npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                npc.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
                if (!old.m_41619_()) npc.m_35311_().m_19173_(old);
            }
            if (!npc.maintainCompanionFlight() || !level.m_7967_(npc)) continue;
            // The visitor takes slot index, and Count becomes index + 1, so slots stay dense only
            // because the tick handler always passes the current Count as the index.
            event.visitors.m_128362_("Npc" + index, npc.m_20148_());
            event.visitors.m_128405_("Count", index + 1);
            track(npc, event);
            ManifestationData.get(level.m_7654_()).m_77762_();
            return npc;
        }
        return null;
    }

    /**
     * Gives out the entrance gate one visitor at a time. A valid, unexpired permit whose holder is
     * loaded and ready admits only that holder.
     */
    public static boolean admission(WanderingCultivatorEntity npc, ManifestationData.Event event) {
        long now = ManifestationEvents.now(npc.m_20194_());
        if (!event.open(now) || now >= retreatAt(event)) return false;
        Permit permit = QUEUE.get(event.id);
        if (permit != null && permit.until > now && ((ServerLevel) npc.m_9236_()).m_8791_(permit.npc)
                instanceof WanderingCultivatorEntity holder && ready(holder)) {
            return permit.npc.equals(npc.m_20148_());
        }
        // Otherwise the permit goes to the lowest-index ready visitor of this event within the
        // truce box that has not entered yet and whose retry time has passed.
        List<WanderingCultivatorEntity> candidates = npc.m_9236_().m_6443_(WanderingCultivatorEntity.class,
                new AABB(event.site).m_82400_(TRUCE_RADIUS), candidate -> event(candidate) == event
                && ready(candidate)
                && !candidate.getPersistentData().m_128469_(TAG).m_128471_("Entered")
                && candidate.getPersistentData().m_128469_(TAG).m_128454_("QueueRetry") <= now);
        WanderingCultivatorEntity head = candidates.stream().min(Comparator.comparingInt(
                candidate -> candidate.getPersistentData().m_128469_(TAG).m_128451_("Index"))).orElse(null);
        if (head == null) return false;
        // The permit lasts 600 ticks, but the head's retry is set to 700. If it fails to enter, it
        // sits out 100 ticks after the permit expires, so the next index can take the permit. For
        // example, now 1000 gives a permit until 1600 and a retry at 1700.
        QUEUE.put(event.id, new Permit(head.m_20148_(), now + 600L));
        head.getPersistentData().m_128469_(TAG).m_128356_("QueueRetry", now + 700L);
        return head == npc;
    }

    private static boolean ready(WanderingCultivatorEntity npc) {
        return npc.m_6084_() && !npc.isNpcSoulState() && npc.m_5448_() == null
                && !npc.isNpcBreakingThrough() && !npc.isTradingFreeze()
                && !npc.isCombatActionSuppressedByControl();
    }

    /**
     * Non-visitors pass any gate. The exit gate opens only from retreatAt on, or for an emergency
     * retreat. The entrance goes through the queue, and other gates are free.
     */
    public static boolean admits(RealmGateCore core, LivingEntity traveler) {
        ManifestationData.Event event = event(traveler);
        if (event == null) return true;
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) traveler;
        if (core.address().equals(event.exit)) return ManifestationEvents.now(npc.m_20194_()) >= retreatAt(event)
                || npc.isEmergencyRetreating();
        return !core.address().equals(event.entrance) || admission(npc, event);
    }

    /**
     * Adds chunk tickets ahead of a moving visitor. This happens only while players observe the
     * event, the event is scheduled this cycle, the visitor is chosen in the rotation, and the
     * global and per-event caps leave room.
     */
    public static void scout(WanderingCultivatorEntity npc, BlockPos destination) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        ManifestationData.Event event = event(npc);
        if (event == null || !event.open(ManifestationEvents.now(level.m_7654_()))
                || !observed(level.m_7654_(), event)) return;
        track(npc, event);
        long now = ManifestationEvents.now(level.m_7654_());
        if (!SCHEDULED.contains(event.id) || !chosen(event, npc.m_20148_(), now)) return;
        Lease old = LEASES.get(npc.m_20148_());
        if (old == null && (LEASES.size() >= MAX_SCOUTS || LEASES.values().stream()
                .filter(entryLease -> entryLease.event.equals(event.id))
                .count() >= SCOUTS_PER_EVENT)) return;
        // The lease covers the current chunk at ticket level 3 and the chunk 20 blocks toward the
        // destination at level 2.
        ChunkPos here = new ChunkPos(npc.m_20183_());
        Vec3 direction = Vec3.m_82512_(destination).m_82546_(npc.m_20182_());
        ChunkPos next = new ChunkPos(BlockPos.m_274446_(npc.m_20182_().m_82549_(
                direction.m_82541_().m_82490_(20.0D))));
        // Unchanged chunks refreshed within 40 ticks keep the old lease. Otherwise the old tickets
        // are released before new ones are added, so a visitor never holds two leases.
        if (old != null && old.here.equals(here) && old.next.equals(next) && now - old.refreshed < 40L) return;
        if (old != null) release(npc.m_20148_(), old);
        // The force flag is set in every level except the secret world, and release recomputes it
        // the same way so that removal matches addition.
        boolean force = !level.m_46472_().equals(ManifestationContent.WORLD);
        level.m_8886_();
        level.m_7726_().addRegionTicket(TICKET, here, 3, npc.m_20148_(), force);
        level.m_7726_().addRegionTicket(TICKET, next, 2, npc.m_20148_(), force);
        LEASES.put(npc.m_20148_(), new Lease(level, event.id, here, next, now));
    }

    /**
     * Mirrors one visitor's status into its event slot, and only if the slot still holds this
     * UUID.
     */
    private static void track(LivingEntity npc, ManifestationData.Event event) {
        int index = npc.getPersistentData().m_128469_(TAG).m_128451_("Index");
        if (!event.visitors.m_128403_("Npc" + index) || !event.visitors.m_128342_("Npc" + index)
                .equals(npc.m_20148_())) return;
        // A visitor still counts as alive after being unloaded with health left, but not after
        // being killed, discarded or turned into a soul.
        boolean alive = (npc.m_6084_() || npc.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                && npc.m_21223_() > 0.0F) && (!(npc instanceof WanderingCultivatorEntity n)
                || !n.isNpcSoulState()) && npc.m_146911_() != Entity.RemovalReason.KILLED
                && npc.m_146911_() != Entity.RemovalReason.DISCARDED;
        boolean inside = npc.m_9236_().m_46472_().equals(ManifestationContent.WORLD) && alive;
        boolean waiting = alive && npc.m_9236_().m_46472_().equals(event.world)
                && !npc.getPersistentData().m_128469_(TAG).m_128471_("Entered")
                && ManifestationEvents.now(npc.m_20194_()) < retreatAt(event);
        long pos = npc.m_20183_().m_121878_();
        // Nothing is written when both flags are unchanged and the position only differs for a
        // visitor that is neither inside nor waiting, which avoids marking the data changed on
        // every call.
        if (event.visitors.m_128471_("Inside" + index) == inside
                && event.visitors.m_128471_("Waiting" + index) == waiting
                && (!inside && !waiting || event.visitors.m_128454_("Pos" + index) == pos)) return;
        event.visitors.m_128379_("Inside" + index, inside);
        event.visitors.m_128379_("Waiting" + index, waiting);
        event.visitors.m_128356_("Pos" + index, pos);
        ManifestationData.get(npc.m_20194_()).m_77762_();
    }

    /**
     * After a gate trip the lease points at the wrong level, so it is dropped. Arriving in the
     * secret world sets Entered, which keeps the visitor out of the admission queue.
     */
    public static void afterTravel(LivingEntity npc) {
        ManifestationData.Event event = event(npc);
        if (event == null) return;
        Lease old = LEASES.remove(npc.m_20148_());
        if (old != null) release(npc.m_20148_(), old);
        if (npc.m_9236_().m_46472_().equals(ManifestationContent.WORLD)) {
            npc.getPersistentData().m_128469_(TAG).m_128379_("Entered", true);
        }
        track(npc, event);
    }

    /**
     * Starts the return process only if at least one visitor slot is flagged Inside. The saved
     * Returning flag lets the server-start handler resume it later.
     */
    public static void closing(MinecraftServer server, ManifestationData.Event event) {
        if (IntStream.range(0, event.visitors.m_128451_("Count"))
                .noneMatch(index -> event.visitors.m_128471_("Inside" + index))) return;
        event.visitors.m_128379_("Returning", true);
        CLOSING.add(event.id);
        ManifestationData.get(server).m_77762_();
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent started) {
        MinecraftServer server = started.getServer();
        long now = ManifestationEvents.now(server);
        for (ManifestationData.Event event : ManifestationData.get(server).events.values()) {
            if (event.visitors.m_128471_("Returning") || event.secret && event.closes <= now
                    && event.visitors.m_128451_("Count") > 0) closing(server, event);
        }
    }

    @SubscribeEvent
    public static void unloaded(EntityLeaveLevelEvent left) {
        if (!(left.getEntity() instanceof LivingEntity npc) || !(left.getLevel() instanceof ServerLevel)) return;
        if (npc.m_146911_() == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || npc.m_146911_() == Entity.RemovalReason.KILLED
                || npc.m_146911_() == Entity.RemovalReason.DISCARDED) {
            ManifestationData.Event event = event(npc);
            if (event != null) track(npc, event);
        }
    }

    /**
     * Runs only while the secret world exists. An event stays in CLOSING while any of its slots is
     * still flagged Inside.
     */
    private static void returnCold(MinecraftServer server, ServerLevel secret, long now) {
        if (secret == null) return;
        ManifestationData data = ManifestationData.get(server);
        for (var it = CLOSING.iterator(); it.hasNext();) {
            ManifestationData.Event event = data.events.get(it.next());
            if (event == null) { it.remove(); continue; }
            boolean pending = false;
            for (int i = 0; i < event.visitors.m_128451_("Count"); ++i) {
                if (!event.visitors.m_128471_("Inside" + i)) continue;
                pending = true;
                UUID id = event.visitors.m_128342_("Npc" + i);
                // A visitor in backoff still counts as pending, but is skipped until its
                // ReturnRetry time.
                if (event.visitors.m_128454_("ReturnRetry" + i) > now) continue;
                Lease lease = LEASES.get(id);
                if (lease == null && (LEASES.size() >= MAX_SCOUTS || LEASES.values().stream()
                        .filter(entryLease -> entryLease.event.equals(event.id))
                        .count() >= SCOUTS_PER_EVENT)) continue;
                // Each visitor gets 800 ticks from its first attempt. After that its lease and
                // timers are dropped and it backs off for 1200 ticks before the timers start
                // again.
                if (now - RETURN_ATTEMPTS.computeIfAbsent(id, key -> now) >= 800L) {
                    if (lease != null) { release(id, lease); LEASES.remove(id); }
                    RETURN_ATTEMPTS.remove(id); MISSING.remove(id);
                    event.visitors.m_128356_("ReturnRetry" + i, now + 1_200L);
                    data.m_77762_();
                    continue;
                }
                // The chunk at the last known position is ticketed at level 3, and that chunk
                // serves as both here and next of the lease.
                BlockPos pos = BlockPos.m_122022_(event.visitors.m_128454_("Pos" + i));
                ChunkPos chunk = new ChunkPos(pos);
                if (lease != null) release(id, lease);
                secret.m_7726_().m_8387_(TICKET, chunk, 3, id);
                LEASES.put(id, new Lease(secret, event.id, chunk, chunk, now));
                if (secret.m_8791_(id) instanceof WanderingCultivatorEntity npc) {
                    MISSING.remove(id); track(npc, event);
                    if (npc.m_6084_() && !npc.isNpcSoulState()) SecretRealmRuntime.checkReturn(npc);
                } else if (secret.m_143340_(pos) && now - MISSING.computeIfAbsent(id, key -> now) >= 400L) {
                    event.visitors.m_128379_("Inside" + i, false);
                    MISSING.remove(id); data.m_77762_();
                }
            }
            if (!pending) { event.visitors.m_128379_("Returning", false); it.remove(); data.m_77762_(); }
        }
    }

    // Rotates the few chunk-loading slots of an event between waiting and inside visitors.
    private static boolean chosen(ManifestationData.Event event, UUID npc, long now) {
        // A visitor is waiting only before retreatAt, so waiting visitors lose their slots once
        // retreat begins.
        ArrayList<UUID> inside = new ArrayList<>(), waiting = new ArrayList<>();
        for (int i = 0; i < event.visitors.m_128451_("Count"); ++i) {
            if (event.visitors.m_128471_("Inside" + i)) inside.add(event.visitors.m_128342_("Npc" + i));
            else if (now < retreatAt(event) && event.visitors.m_128471_("Waiting" + i))
                waiting.add(event.visitors.m_128342_("Npc" + i));
        }
        // Waiting visitors get 2 of the event's slots when nobody is inside and 1 otherwise. The
        // waiting list rotates by one every SCOUT_SLICE ticks; for example, at now 1200 with three
        // waiting the first pick is index floorMod(3, 3) = 0.
        int arrivals = waiting.isEmpty() ? 0 : inside.isEmpty() ? 2 : 1;
        if (!waiting.isEmpty()) {
            for (int i = 0; i < Math.min(arrivals, waiting.size()); ++i) {
                if (waiting.get(Math.floorMod(now / SCOUT_SLICE + i, waiting.size())).equals(npc)) return true;
            }
        }
        if (inside.isEmpty()) return false;
        // Inside visitors fill the remaining slots, and the start index moves by places each
        // slice. For example, places 1, five inside and now 2000 give start 5 mod 5 = 0.
        int places = SCOUTS_PER_EVENT - arrivals;
        int start = Math.floorMod(now / SCOUT_SLICE * places, inside.size());
        for (int i = 0; i < Math.min(places, inside.size()); ++i) {
            if (inside.get((start + i) % inside.size()).equals(npc)) return true;
        }
        return false;
    }

    private static void release(UUID id, Lease lease) {
        boolean force = !lease.level.m_46472_().equals(ManifestationContent.WORLD);
        lease.level.m_7726_().removeRegionTicket(TICKET, lease.here, 3, id, force);
        lease.level.m_7726_().removeRegionTicket(TICKET, lease.next, 2, id, force);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent tick) {
        if (tick.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long now = ManifestationEvents.now(server);
        if (now % 20L != 0L) return;
        ManifestationData data = ManifestationData.get(server);
        ServerLevel secret = server.m_129880_(ManifestationContent.WORLD);
        // Up to two observed open events are scheduled, or one while any return is in progress,
        // which leaves room for the return leases under the global cap. The selection rotates
        // through the observed list each slice.
        SCHEDULED.clear();
        if (secret != null) {
            List<ManifestationData.Event> observed = data.active.stream().map(data.events::get)
                    .filter(event -> event != null && event.open(now) && observed(server, event)).toList();
            if (!observed.isEmpty()) {
                int places = SCOUTS_PER_EVENT - (CLOSING.isEmpty() ? 0 : 1);
                int start = Math.floorMod(now / SCOUT_SLICE * places, observed.size());
                for (int i = 0; i < Math.min(places, observed.size()); ++i) {
                    SCHEDULED.add(observed.get((start + i) % observed.size()).id);
                }
            }
        }
        // Spawning requires an ongoing event before retreat, a game rule to be on, and players
        // near the site. Each event may spawn up to 8 + grade ordinal visitors.
        for (UUID id : data.active) {
            ManifestationData.Event event = data.events.get(id);
            if (event == null || !ongoing(event, now) || now >= retreatAt(event)) continue;
            ServerLevel level = server.m_129880_(event.world);
            if (level == null || !level.m_46469_().m_46207_(GameRules.f_46134_)
                    || !observed(level, event, false)) continue;
            int count = event.visitors.m_128451_("Count");
            int limit = 8 + event.grade.ordinal();
            if (count >= limit || event.visitors.m_128454_("Next") > now) continue;
            if (spawn(level, event, count) != null) {
                // The first two visitors come 20 ticks apart, and later ones every 900 to 1500
                // ticks. A failed spawn retries after 100 ticks.
                event.visitors.m_128356_("Next", now + (count < 2 ? 20 : 900
                        + level.f_46441_.m_188503_(601)));
                data.m_77762_();
            } else {
                event.visitors.m_128356_("Next", now + 100L); data.m_77762_();
            }
        }
        // A lease survives only when it serves an inside visitor of a closing event, or when its
        // event is open, scheduled, and still picks this visitor. Any other lease is released, and
        // its return timers are forgotten.
        for (var it = LEASES.entrySet().iterator(); it.hasNext();) {
            var entry = it.next(); Lease lease = entry.getValue();
            ManifestationData.Event event = data.events.get(lease.event);
            boolean returning = event != null && CLOSING.contains(event.id)
                    && IntStream.range(0, event.visitors.m_128451_("Count")).anyMatch(index -> event.visitors
                    .m_128471_("Inside" + index) && event.visitors.m_128342_("Npc" + index).equals(entry.getKey()));
            if (returning || event != null && event.open(now) && SCHEDULED.contains(event.id)
                    && chosen(event, entry.getKey(), now)) continue;
            release(entry.getKey(), lease); it.remove();
            RETURN_ATTEMPTS.remove(entry.getKey()); MISSING.remove(entry.getKey());
        }
        returnCold(server, secret, now);
        // New leases for visitors that have none, or refreshes of leases older than 40 ticks,
        // start from a rotating event. They cover the visitor's last saved position, in the secret
        // world if it is inside and in the event's world otherwise.
        if (secret != null && !data.active.isEmpty()) {
            ArrayList<UUID> events = new ArrayList<>(data.active);
            int start = Math.floorMod(now / SCOUT_SLICE, events.size());
            for (int k = 0; k < events.size(); ++k) {
                ManifestationData.Event event = data.events.get(events.get((start + k) % events.size()));
                if (event == null || !SCHEDULED.contains(event.id)) continue;
                for (int i = 0; i < event.visitors.m_128451_("Count"); ++i) {
                    UUID id = event.visitors.m_128342_("Npc" + i);
                    if (!chosen(event, id, now)) continue;
                    Lease lease = LEASES.get(id);
                    if (lease == null && LEASES.size() >= MAX_SCOUTS
                            || lease != null && now - lease.refreshed < 40L) continue;
                    ChunkPos here = lease == null ? new ChunkPos(BlockPos.m_122022_(event.visitors.m_128454_("Pos" + i)))
                            : lease.here, next = lease == null ? here : lease.next;
                    ServerLevel target = event.visitors.m_128471_("Inside" + i) ? secret
                            : server.m_129880_(event.world);
                    if (target == null) continue; boolean force = !target.m_46472_().equals(ManifestationContent.WORLD);
                    target.m_8886_(); target.m_7726_().addRegionTicket(TICKET, here, 3, id, force);
                    target.m_7726_().addRegionTicket(TICKET, next, 2, id, force);
                    LEASES.put(id, new Lease(target, event.id, here, next, now));
                }
            }
        }
        // Drops expired permits and permits of events that are no longer active.
        QUEUE.entrySet().removeIf(permit -> permit.getValue().until < now || !data.active.contains(permit.getKey()));
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        LEASES.forEach(SecretVisitors::release); LEASES.clear(); QUEUE.clear(); SCHEDULED.clear();
        CLOSING.clear(); MISSING.clear(); RETURN_ATTEMPTS.clear();
    }

    @SubscribeEvent
    public static void expired(LivingEvent.LivingTickEvent tick) {
        LivingEntity npc = tick.getEntity();
        if (npc.f_19797_ % 40 != 0 || !(npc.m_9236_() instanceof ServerLevel) || !owns(npc)) return;
        ManifestationData.Event event = event(npc);
        if (event != null) track(npc, event);
        if (npc.m_9236_().m_46472_().equals(ManifestationContent.WORLD)
                && (!(npc instanceof WanderingCultivatorEntity n) || !n.isNpcSoulState())) {
            SecretRealmRuntime.checkReturn(npc);
        }
    }
}
