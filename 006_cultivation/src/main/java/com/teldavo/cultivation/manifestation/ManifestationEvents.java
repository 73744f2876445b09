/*
 * Creates, schedules, advances and ends timed world events called manifestations, each held as a
 * ManifestationData.Event in shared saved data. The server tick handler runs advance for each
 * active event id every 20 ticks. Every 1200 ticks it runs schedule for the overworld, MOJIE and
 * Lingjie, once for ordinary and once for secret events, and schedule places new events through
 * create. Events pass through WARNING, RISING and OPEN and end as CLOSED, HIDDEN or CLAIMED, at
 * which point their id leaves the active set. Ordinary rewards are handed out through claim. Each
 * change to the shared data is followed by setDirty so it gets saved.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.TribulationSkyProfile;
import com.teldavo.cultivation.cultivation.sect.SectTerritoryProtection;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.event.TribulationSkyHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.BroadcastNames;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.lingjie.LingjieContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ManifestationEvents {
    /**
     * Sky profile passed to TribulationSkyHandler for both the storm refresh and the lightning
     * strikes over warning sites.
     */
    public static final TribulationSkyProfile SKY = new TribulationSkyProfile(0, 1f);
    private ManifestationEvents() {}

    /**
     * Game time always comes from the overworld, so deadlines for events in every dimension are
     * measured on one clock.
     */
    public static long now(MinecraftServer s) { return s.overworld().getGameTime(); }
    public static void broadcast(MinecraftServer s, Component c) { s.getPlayerList().broadcastSystemMessage(c, false); }
    /**
     * Registers a new event and announces it. The deadline is now plus max(1, delay), so a zero or
     * negative delay still gives one tick. The closing time adds grade.days whole days of 24000
     * ticks: at time 1000 with delay 24000 and a 3-day grade, the deadline is 25000 and the
     * closing time is 97000. Name indices come from a generator seeded with event.seed, and
     * ordinary rewards are drawn from that same generator after the names.
     */
    public static ManifestationData.Event create(ServerLevel level, BlockPos site, boolean secret, SecretGrade grade, long delay) {
        var data = ManifestationData.get(level.getServer());
        var event = new ManifestationData.Event();
        event.world = level.dimension();
        event.site = site.immutable();
        event.secret = secret;
        event.seed = level.random.nextLong();
        event.grade = grade;
        event.deadline = now(level.getServer()) + Math.max(1L, delay);
        event.closes = event.deadline + grade.days * 24000L;
        var name = RandomSource.create(event.seed);
        event.nameA = name.nextInt(12); event.nameB = name.nextInt(12); event.nameC = name.nextInt(8);
        if (secret) {
            // Picks the smallest slot at or above nextSlot that is congruent to the grade ordinal
            // modulo 7. With nextSlot 10 and ordinal 2, floorMod(-8, 7) is 6, so the slot is 16.
            // Skipped slots are never handed out later because nextSlot moves past the chosen one.
            event.slot = data.nextSlot + Math.floorMod(grade.ordinal() - data.nextSlot, 7);
            if (event.slot >= 3584000) throw new IllegalStateException("Secret realm allocation exhausted");
            data.nextSlot = event.slot + 1; data.slots.put(event.slot, event.id);
            var realm = level.getServer().getLevel(ManifestationContent.WORLD);
            if (realm == null) throw new IllegalStateException("Secret dimension missing");
            // The secret prize is derived from the realm cell that the realm seed and the slot
            // select, rather than from the name generator.
            event.reward = SecretTreasure.prize(SecretGeometry.cell(realm.getSeed(), event.slot));
        } else event.reward = reward(name, level.dimension().equals(Level.OVERWORLD));
        data.events.put(event.id, event); data.active.add(event.id); data.setDirty();
        // The delay is shown in days with one decimal, so 24000 ticks prints as "1.0".
        broadcast(level.getServer(), ManifestationContent.text("announced", ManifestationContent.name(event), dimension(level), site.getX(), site.getY(), site.getZ(), String.format(Locale.ROOT, "%.1f", delay / 24000.0)));
        if (secret) broadcast(level.getServer(), ManifestationContent.text("prize_announced", grade.title(), ManifestationContent.name(event), BroadcastNames.item(event.reward)));
        return event;
    }
    private static Component dimension(ServerLevel level) { return BroadcastNames.dimension(level.dimension()); }

    public static ItemStack reward(RandomSource r) { return reward(r, false); }
    /**
     * Overworld rewards are always HIGH tier. Elsewhere there is a 1 in 4 chance of IMMORTAL,
     * otherwise SUPREME. Families whose id contains any of the excluded words are skipped, as are
     * families with no item at the chosen tier. If nothing is left, EMPTY is returned.
     */
    public static ItemStack reward(RandomSource r, boolean humanWorld) {
        var tier = humanWorld ? ItemTier.HIGH : r.nextInt(4) == 0 ? ItemTier.IMMORTAL : ItemTier.SUPREME;
        var chosen = new ArrayList<Item>();
        for (var f : ModItems.ARTIFACT_ITEM_FAMILIES.entrySet()) {
            var id = f.getKey();
            if (id.contains("formation") || id.contains("core") || id.contains("flag") || id.contains("storage") || id.contains("teleport")) continue;
            var o = f.getValue().get(tier); if (o != null && o.isPresent()) chosen.add(o.get());
        }
        return chosen.isEmpty() ? ItemStack.EMPTY : new ItemStack(chosen.get(r.nextInt(chosen.size())));
    }

    /**
     * Each dimension and kind pair has its own timer under the key "dimension/secret". The first
     * call only arms that timer, and a site is sought only once it has expired.
     */
    private static void schedule(MinecraftServer server, ManifestationData data, ServerLevel level, boolean secret) {
        if (level == null) return;
        var key = level.dimension().location() + "/" + secret;
        long t = now(server);
        // nextInt(4) gives a first wait of 3 to 6 days.
        if (!data.schedules.containsKey(key)) { data.schedules.put(key, t + (3 + level.random.nextInt(4)) * 24000L); data.setDirty(); return; }
        // If no players are online, nothing happens and the expired timer stays in place, so the
        // next 1200-tick pass tries again.
        if (t < data.schedules.get(key) || server.getPlayerList().getPlayerCount() == 0) return;
        var count = data.active.stream().map(data.events::get).filter(e -> e != null && e.world.equals(level.dimension()) && e.secret == secret).count();
        // Caps each dimension and kind at 8 active events.
        if (count >= 8) return;
        var players = level.players().stream().filter(player -> !player.isSpectator()).toList();
        var origin = players.isEmpty() ? level.getSharedSpawnPos() : players.get(level.random.nextInt(players.size())).blockPosition();
        for (var i = 0; i < 4; i++) {
            var angle = level.random.nextDouble() * Math.PI * 2;
            // nextInt(577) gives 0 to 576, so the distance ranges from 192 to 768 blocks from the
            // chosen player or the world spawn.
            var distance = 192 + level.random.nextInt(577);
            var x = origin.getX() + (int) (Math.cos(angle) * distance);
            var z = origin.getZ() + (int) (Math.sin(angle) * distance);
            // The height comes from the chunk generator's predicted surface, so it can be computed
            // without loading the chunk. It may differ from the blocks actually placed there.
            var y = level.getChunkSource().getGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
            var site = new BlockPos(x, y, z);
            if (y <= level.getSeaLevel() + 1 || y >= level.getMaxBuildHeight() - 16 || !level.getWorldBorder().isWithinBounds(site)) continue;
            // Ordinary sites in loaded chunks must already pass safeSite. Unloaded sites are
            // accepted here and checked later by actualSite.
            if (!secret && ChunkResidency.isResident(level, site) && !safeSite(level, site, false)) continue;
            var r = level.random.nextInt(100);
            // Grade odds out of 100: HUMAN 30, EARTH 25, HEAVEN 18, CORRUPTED 10, WILD 8, ANCIENT
            // 6, IMMORTAL 3. Ordinary events also get a grade, which sets their closing time.
            var grade = r < 30 ? SecretGrade.HUMAN : r < 55 ? SecretGrade.EARTH : r < 73 ? SecretGrade.HEAVEN : r < 83 ? SecretGrade.CORRUPTED : r < 91 ? SecretGrade.WILD : r < 97 ? SecretGrade.ANCIENT : SecretGrade.IMMORTAL;
            create(level, site, secret, grade, 24000L);
            // After a success, nextInt(5) gives a wait of 3 to 7 days.
            data.schedules.put(key, t + (3 + level.random.nextInt(5)) * 24000L); data.setDirty();
            return;
        }
        // No usable site found; retry shortly.
        data.schedules.put(key, t + 1200L); data.setDirty();
    }

    /**
     * Checks a square of columns around the site, 21 by 21 for secret events or 5 by 5 for
     * ordinary ones. Each column must lie outside sect protection. From 2 below to 11 above the
     * site it must hold no block entity and no fluid, and from the site level upward it must be
     * replaceable. It also needs an upward-sturdy block 1 to 6 below.
     */
    public static boolean safeSite(ServerLevel level, BlockPos at, boolean secret) {
        int r = secret ? 10 : 2;
        if (!ChunkResidency.isHaloResident(level, at, r)) return false;
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            var column = at.offset(x, 0, z);
            if (SectTerritoryProtection.protectedAt(level, column)) return false;
            for (int y = -2; y < 12; y++) {
                var p = column.above(y);
                if (level.getBlockEntity(p) != null) return false;
                var state = level.getBlockState(p);
                if (!state.getFluidState().isEmpty()) return false;
                if (y >= 0 && !state.canBeReplaced()) return false;
            }
            boolean floor = false;
            for (int y = 1; y <= 6; y++) if (level.getBlockState(column.below(y)).isFaceSturdy(level, column.below(y), Direction.UP)) { floor = true; break; }
            if (!floor) return false;
        }
        return true;
    }

    /**
     * Counts as arrived when a non-spectator is within 80 blocks of the site centre (the squared
     * distance is compared against 6400) and the chunks within 12 blocks are resident.
     */
    private static boolean arrived(ServerLevel level, ManifestationData.Event event) {
        return level.players().stream().anyMatch(p -> !p.isSpectator() && p.distanceToSqr(Vec3.atCenterOf(event.site)) < 80 * 80)
            && ChunkResidency.isHaloResident(level, event.site, 12);
    }

    /**
     * If the stored site fails safeSite, the method surveys the surface of the same square. It
     * gives up if any column's top block is leaves, logs or fluid. high starts at the minimum
     * build height and low at the maximum, so the first column sets both. The area is rejected if
     * its surface spread exceeds 5 or its highest point is more than 10 from the stored y.
     * Otherwise the highest point is tried once.
     */
    private static BlockPos actualSite(ServerLevel level, ManifestationData.Event e) {
        if (safeSite(level, e.site, e.secret)) return e.site;
        int radius = e.secret ? 10 : 2;
        int high = level.getMinBuildHeight(), low = level.getMaxBuildHeight();
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            int x = e.site.getX() + dx, z = e.site.getZ() + dz;
            var top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            var block = level.getBlockState(new BlockPos(x, top - 1, z));
            if (block.is(BlockTags.LEAVES) || block.is(BlockTags.LOGS) || !block.getFluidState().isEmpty()) return null;
            high = Math.max(high, top); low = Math.min(low, top);
        }
        if (high - low > 5 || Math.abs(high - e.site.getY()) > 10) return null;
        var place = new BlockPos(e.site.getX(), high, e.site.getZ());
        return safeSite(level, place, e.secret) ? place : null;
    }

    /**
     * Prefers the loaded entity already recorded on the event. Next it adopts a nearby entity
     * carrying this event id and records its UUID. Only after that does it spawn a new one 1.5
     * above the site's centre. It returns null until players have arrived.
     */
    public static ManifestationEntity anchor(ServerLevel level, ManifestationData.Event event) {
        if (event.anchor != null && level.getEntity(event.anchor) instanceof ManifestationEntity existing) return existing;
        if (!arrived(level, event)) return null;
        for (var nearby : level.getEntitiesOfClass(ManifestationEntity.class, new AABB(event.site).inflate(8))) {
            if (event.id.equals(nearby.eventId())) { event.anchor = nearby.getUUID(); ManifestationData.get(level.getServer()).setDirty(); return nearby; }
        }
        var entity = ManifestationContent.ANCHOR.get().create(level);
        if (entity == null) return null;
        entity.moveTo(event.site.getX() + 0.5, event.site.getY() + 1.5, event.site.getZ() + 0.5, 0, 0);
        entity.bind(event);
        if (!level.addFreshEntity(entity)) return null;
        ManifestationData.get(level.getServer()).setDirty(); return entity;
    }

    /**
     * Steps run in order: secret expiry, first sighting, locating the site once on arrival, the
     * warning phase, RISING to OPEN, secret closing warnings, and keeping an ordinary reward's
     * anchor present.
     */
    public static void advance(MinecraftServer server, ManifestationData data, ManifestationData.Event e) {
        var level = server.getLevel(e.world); if (level == null) return;
        long t = now(server); boolean here = arrived(level, e);
        if (e.secret && (e.phase == ManifestationData.Phase.WARNING || e.phase == ManifestationData.Phase.OPEN) && t >= e.closes) {
            // A secret realm that players reached becomes CLOSED, and one never reached becomes
            // HIDDEN; started can revive the latter.
            e.phase = e.seen ? ManifestationData.Phase.CLOSED : ManifestationData.Phase.HIDDEN; data.active.remove(e.id); data.setDirty();
            SecretRealmRuntime.close(server, e); SecretEntranceSites.forget(e.id);
            broadcast(server, ManifestationContent.text(e.seen ? "closed" : "hidden", ManifestationContent.name(e))); return;
        }
        if (e.secret && here && !e.seen && t < e.closes) { e.seen = true; data.setDirty(); }
        // Relocation runs once per event, guarded by visited. Ordinary events relocate only while
        // warning; secret events relocate while warning or open.
        if (here && !e.visited && (e.phase == ManifestationData.Phase.WARNING || e.secret && e.phase == ManifestationData.Phase.OPEN)) {
            var origin = e.secret ? SecretEntranceSites.find(level, e) : actualSite(level, e);
            // An ordinary event with no usable site is hidden at once. A secret event whose
            // entrance is not found yet stays as it is and retries on later runs.
            if (origin == null && !e.secret) {
                e.phase = ManifestationData.Phase.HIDDEN; data.active.remove(e.id); data.setDirty();
                broadcast(server, ManifestationContent.text("hidden", ManifestationContent.name(e))); return;
            } else if (origin != null) {
                if (e.secret && !origin.equals(e.site)) broadcast(server, ManifestationContent.text("entrance_found", ManifestationContent.name(e), origin.getX(), origin.getY(), origin.getZ()));
                e.site = origin; e.visited = true; data.setDirty();
            }
        }
        if (e.phase == ManifestationData.Phase.WARNING) {
            // At the deadline a secret event opens whether or not anyone came. An ordinary event
            // rises only if it was visited, and is otherwise hidden.
            if (t >= e.deadline) {
                if (e.secret) {
                    e.phase = ManifestationData.Phase.OPEN;
                    broadcast(server, ManifestationContent.text("opened", ManifestationContent.name(e), e.grade.title(), e.grade.days, dimension(level), e.site.getX(), e.site.getY(), e.site.getZ()));
                    if (!e.reward.isEmpty()) broadcast(server, ManifestationContent.text("prize_announced", e.grade.title(), ManifestationContent.name(e), BroadcastNames.item(e.reward)));
                } else if (e.visited) { e.phase = ManifestationData.Phase.RISING; e.revealAt = t; broadcast(server, ManifestationContent.text("treasure_ready", e.site.getX(), e.site.getY(), e.site.getZ())); }
                else { e.phase = ManifestationData.Phase.HIDDEN; data.active.remove(e.id); broadcast(server, ManifestationContent.text("hidden", ManifestationContent.name(e))); }
                if (e.anchor != null && level.getEntity(e.anchor) instanceof ManifestationEntity withdrawing) TribulationSkyHandler.clear(withdrawing);
                data.setDirty();
            } else if (here && (!e.secret || e.visited)) {
                var storm = anchor(level, e);
                if (storm != null) {
                    TribulationSkyHandler.refresh(storm, SKY, 60);
                    if (t % 120 == 0) strike(level, e, storm);
                }
            }
        }
        // RISING lasts 120 ticks before the reward becomes claimable.
        if (e.phase == ManifestationData.Phase.RISING && t >= e.revealAt + 120) { e.phase = ManifestationData.Phase.OPEN; data.setDirty(); }
        if (e.secret && e.phase == ManifestationData.Phase.OPEN) {
            if (t >= e.closes) {
                e.phase = ManifestationData.Phase.CLOSED; data.active.remove(e.id); data.setDirty();
                SecretRealmRuntime.close(server, e); SecretEntranceSites.forget(e.id);
                broadcast(server, ManifestationContent.text("closed", ManifestationContent.name(e)));
            } else {
                long remaining = e.closes - t;
                // Warning levels: 3 at 1200 ticks or less remaining, 2 at 6000 or less, 1 at 24000
                // or less. Each level is announced once, only as it rises; 5000 remaining gives
                // level 2 and prints "0.21" days.
                int warning = remaining <= 1200L ? 3 : remaining <= 6000L ? 2 : remaining <= 24000L ? 1 : 0;
                if (warning > e.warning) { e.warning = warning; data.setDirty(); broadcast(server, ManifestationContent.text("closing", ManifestationContent.name(e), String.format(Locale.ROOT, "%.2f", remaining / 24000.0))); }
                if (here && e.visited) SecretRealmRuntime.manifest(level, e);
            }
        } else if (!e.secret && (e.phase == ManifestationData.Phase.OPEN || e.phase == ManifestationData.Phase.RISING) && here) anchor(level, e);
    }

    private static void strike(ServerLevel level, ManifestationData.Event e, ManifestationEntity storm) {
        // nextInt(33) - 16 offsets each axis by -16 to 16 blocks from the site.
        int x = e.site.getX() + level.random.nextInt(33) - 16, z = e.site.getZ() + level.random.nextInt(33) - 16;
        var probe = new BlockPos(x, e.site.getY(), z);
        if (!ChunkResidency.isResident(level, probe)) return;
        var target = new Vec3(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5);
        TribulationSkyHandler.strikeAt(storm, SKY, target);
        // Hits living entities within 3 blocks horizontally and 5 vertically of the strike point.
        // Manifestation entities, dead entities and spectators are left out.
        for (var living : level.getEntitiesOfClass(LivingEntity.class, new AABB(target, target).inflate(3, 5, 3), victim -> !(victim instanceof ManifestationEntity) && victim.isAlive() && !victim.isSpectator())) {
            TribulationHandler.strikeLiving(level, living, 0, 180);
        }
    }

    /**
     * Only the bound anchor of an open ordinary event pays out, to a non-spectator in the same
     * level who is within 6 blocks (squared distance 36) and has line of sight. The reward is
     * copied, so the event keeps it if the checks or the add fail. Space means a free slot or a
     * matching stack with room for the whole count.
     */
    public static boolean claim(ManifestationEntity anchor, ServerPlayer player) {
        var data = ManifestationData.get(player.server); var event = data.events.get(anchor.eventId());
        if (event == null || event.secret || event.phase != ManifestationData.Phase.OPEN || !anchor.getUUID().equals(event.anchor) || player.isSpectator() || player.level() != anchor.level() || player.distanceToSqr(anchor) > 36 || !player.hasLineOfSight(anchor)) return false;
        var reward = event.reward.copy();
        if (reward.isEmpty()) return false;
        boolean space = player.getInventory().getFreeSlot() >= 0;
        for (var slot : player.getInventory().items) if (ItemStack.isSameItemSameTags(slot, reward) && slot.getCount() + reward.getCount() <= slot.getMaxStackSize()) space = true;
        if (!space) { player.displayClientMessage(ManifestationContent.text("inventory_full"), true); return false; }
        // On success the event becomes CLAIMED, its reward is emptied and it leaves the active
        // set, so the same reward cannot be claimed twice.
        if (!player.getInventory().add(reward)) return false; event.phase = ManifestationData.Phase.CLAIMED; event.reward = ItemStack.EMPTY; data.active.remove(event.id); data.setDirty(); anchor.discard();
        player.getInventory().setChanged(); player.containerMenu.broadcastChanges();
        broadcast(player.server, ManifestationContent.text("claimed", player.getName())); return true;
    }

    /**
     * Runs at the end of the tick. Secret realm runtime updates every tick, events advance every
     * 20 ticks and scheduling runs every 1200.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        var server = ServerLifecycleHooks.getCurrentServer(); if (server == null) return;
        SecretRealmRuntime.tick(server);
        if (now(server) % 20 != 0) return;
        var data = ManifestationData.get(server);
        // Iterates over a copy because advance removes ids from the active set.
        for (var id : List.copyOf(data.active)) { var e = data.events.get(id); if (e != null) advance(server, data, e); }
        ManifestationBars.update(server, data);
        if (now(server) % 1200L == 0) {
            for (var key : List.of(Level.OVERWORLD, ModDimensions.MOJIE, LingjieContent.WORLD)) { var level = server.getLevel(key); schedule(server, data, level, false); schedule(server, data, level, true); }
        }
    }

    /**
     * Terrain recovery runs first. Then secret events that are HIDDEN, have no entrance and are
     * not yet past closing are revived: WARNING before their deadline, otherwise OPEN. visited is
     * reset so the entrance is searched for again.
     */
    @SubscribeEvent public static void started(ServerStartedEvent event) {
        var server = event.getServer(); var data = ManifestationData.get(server); long t = now(server);
        SecretEntranceTerrain.recover(server);
        for (var e : data.events.values()) if (e.secret && e.phase == ManifestationData.Phase.HIDDEN && e.entrance == null && e.closes > t) { e.phase = t < e.deadline ? ManifestationData.Phase.WARNING : ManifestationData.Phase.OPEN; e.visited = false; e.revealAt = 0; data.active.add(e.id); data.setDirty(); }
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) SecretRealmRuntime.checkReturn(player);
    }
}
