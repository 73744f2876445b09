/*
 * Builds the list of a master's pupils with their last known position and whether they are in
 * danger or dead, and turns one chosen row into a teleport destination. Danger records live in a
 * static in-memory map keyed by pupil UUID: capture snapshots a pupil, mark stores it, and expire,
 * remove and clear prune it. row merges that map with the mentorship links, the pupil's loaded
 * entity and its saved anchor, and both rows and destination are built from it.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.realm.Realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class MentorPupils {
    public record Danger(ResourceKey<Level> dimension, Vec3 position, Realm realm,
                         long until, boolean dead) {
    }

    public record Row(UUID id, Component name, Component realm, String dimension, Vec3 position,
                      boolean known, boolean danger, boolean dead) {
    }

    public record Destination(ResourceKey<Level> dimension, Vec3 position) {
    }

    /**
     * Insertion-ordered and capped at 4096 entries by mark.
     */
    private static final Map<UUID, Danger> DANGERS = new LinkedHashMap<>();

    private MentorPupils() {
    }

    /**
     * The record stays valid for now plus 1200 when the pupil died and now plus 600 otherwise.
     */
    static Danger capture(LivingEntity p, boolean dead) {
        return new Danger(p.level().dimension(), p.position(), CompanionActors.realm(p),
                MentorRescue.now(p.getServer()) + (dead ? 1200 : 600), dead);
    }

    /**
     * An unexpired death record is never replaced by a non-death record. When the map is full and
     * the pupil is new, expired entries are removed first; if it is still full the new record is
     * dropped, but existing pupils can always be updated.
     */
    static void mark(MinecraftServer s, UUID pupil, Danger d) {
        if (d == null) return;
        var old = DANGERS.get(pupil);
        if (old != null && old.dead && !d.dead && old.until > MentorRescue.now(s)) return;
        if (DANGERS.size() >= 4096 && !DANGERS.containsKey(pupil)) expire(MentorRescue.now(s));
        if (DANGERS.size() < 4096 || DANGERS.containsKey(pupil)) DANGERS.put(pupil, d);
    }

    static void expire(long now) {
        DANGERS.values().removeIf(d -> d.until <= now);
    }

    static void remove(UUID pupil) {
        DANGERS.remove(pupil);
    }

    static void clear() {
        DANGERS.clear();
    }

    public static List<Row> rows(ServerPlayer master) {
        var links = Mentorship.get(master.getServer());
        var rows = new ArrayList<Row>();
        for (var id : links.pupils(master.getUUID())) rows.add(row(master.getServer(), id));
        // Reversed boolean order puts pupils in danger first, then names compare
        // case-insensitively, with the UUID breaking ties so the order is stable.
        rows.sort(Comparator.comparing(Row::danger).reversed()
                .thenComparing(r -> r.name.getString(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Row::id));
        return List.copyOf(rows);
    }

    private static Row row(MinecraftServer s, UUID id) {
        var links = Mentorship.get(s);
        var d = DANGERS.get(id);
        // An expired record counts as no danger, even though it stays in the map until expire
        // runs.
        if (d != null && d.until <= MentorRescue.now(s)) d = null;
        // A death record shows the death spot from the snapshot and is known unless that dimension
        // is excluded.
        if (d != null && d.dead) return new Row(id, links.name(id), d.realm.displayName(),
                d.dimension.location().toString(), d.position,
                !MentorRescueRules.excludedDimension(d.dimension), true, true);
        var loaded = CompanionSync.loaded(s, id);
        var anchor = links.anchor(id);
        // A live loaded entity gives the current position directly.
        if (loaded != null && loaded.isAlive() && !MentorRescueRules.excluded(loaded))
            return new Row(id, CompanionActors.name(loaded),
                    CompanionActors.realm(loaded).displayName(),
                    loaded.level().dimension().location().toString(), loaded.position(), true,
                    d != null, false);
        // An unloaded pupil with an anchor shows the anchor, unless it is parked or in an excluded
        // dimension, where the row is hidden as unknown.
        if (loaded == null && anchor != null) {
            if (MentorRescueRules.parked(s, id) ||
                    MentorRescueRules.excludedDimension(anchor.dimension()))
                return new Row(id, links.name(id), Component.empty(), "", Vec3.ZERO, false, d != null, false);
            return new Row(id, links.name(id), anchor.realm().displayName(),
                    anchor.dimension().location().toString(), anchor.position(), true, d != null, false);
        }
        // Fallback unknown row: no position, with the realm filled in only if an entity is loaded.
        return new Row(id, links.name(id),
                loaded == null ? Component.empty() : CompanionActors.realm(loaded).displayName(),
                "", Vec3.ZERO, false, d != null, false);
    }

    public static Destination destination(ServerPlayer master, UUID pupil) {
        // Only the pupil's recorded master gets a destination; any other player gets null.
        if (pupil == null
                || !master.getUUID().equals(Mentorship.get(master.getServer()).master(pupil)))
            return null;
        var row = row(master.getServer(), pupil);
        if (!row.known) return null;
        var dim = ResourceKey.create(Registries.DIMENSION,
                new ResourceLocation(row.dimension));
        if (MentorRescueRules.excludedDimension(dim)) return null;
        var point = row.position;
        // A living pupil's target moves 1.4 blocks horizontally toward the master so the master
        // lands beside the pupil, not on it; a death spot is used exactly.
        if (!row.dead) {
            var side = master.position().subtract(point).multiply(1, 0, 1);
            // If the master stands straight above or on the pupil, the zero vector cannot be
            // normalised, so the X axis is used instead.
            if (side.lengthSqr() < 1.0E-6) side = new Vec3(1, 0, 0);
            point = point.add(side.normalize().scale(1.4));
        }
        return new Destination(dim, point);
    }
}
