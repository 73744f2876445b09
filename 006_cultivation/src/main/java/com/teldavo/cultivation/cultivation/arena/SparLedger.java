/*
 * Persistent server-wide record of spar matches, held entity transfers and players waiting to
 * return, kept as one saved-data entry in the overworld. Matches are stored by match id, while a
 * private index maps each participant's UUID to its match so that match and busy can answer per
 * entity. add and remove keep both maps in step and mark the data dirty. Point, Actor, Match and
 * Transfer each write and read their own compound tag, and load rebuilds the index and the
 * pending-transfer queue from the saved lists. flush forces an immediate write through
 * AtomicSavedDataFile.
 */
package com.teldavo.cultivation.cultivation.arena;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.util.AtomicSavedDataFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class SparLedger extends SavedData {
    /**
     * Saved-data name; flush also writes to NAME plus ".dat" in the overworld's data folder.
     */
    public static final String NAME = "teldavo_spar274";
    public final Map<UUID, Match> matches = new LinkedHashMap<>();
    public final Map<UUID, Transfer> transfers = new LinkedHashMap<>();
    /**
     * Never saved itself; load fills it from the saved transfers.
     */
    final ArrayDeque<UUID> pendingTransfers = new ArrayDeque<>();
    public final Map<UUID, Actor> returningPlayers = new LinkedHashMap<>();
    /**
     * Participant UUID to match, derived from matches and never saved; add overwrites an entry
     * when the same participant is added under a later match.
     */
    private final Map<UUID, Match> actors = new HashMap<>();
    /**
     * Starts true on a fresh ledger and load sets it again; nothing in this class clears it.
     */
    public boolean recovering = true;

    public static SparLedger get(MinecraftServer server) {
        // Gets or creates the single instance from the overworld's data storage, loading the saved
        // NAME entry if present.
        return server.m_129783_().m_8895_().m_164861_(SparLedger::load, SparLedger::new, NAME);
    }

    public record Point(ResourceKey<Level> dimension, Vec3 pos, float yaw, float pitch) {
        /**
         * Captures the entity's current dimension, position, yaw and pitch.
         */
        public static Point of(Entity e) {
            return new Point(e.m_9236_().m_46472_(), e.m_20182_(), e.m_146908_(), e.m_146909_());
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("Dim", dimension.m_135782_().toString());
            t.m_128347_("X", pos.f_82479_);
            t.m_128347_("Y", pos.f_82480_);
            t.m_128347_("Z", pos.f_82481_);
            t.m_128350_("Yaw", yaw);
            t.m_128350_("Pitch", pitch);
            return t;
        }

        /**
         * Dim is read back as a key in the dimension registry, and missing numeric keys read as
         * zero.
         */
        static Point load(CompoundTag t) {
            return new Point(
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(t.m_128461_("Dim"))),
                    new Vec3(t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z")),
                    t.m_128457_("Yaw"),
                    t.m_128457_("Pitch"));
        }
    }

    /**
     * One participant's state in a match or as a returning player. When built from an entity, home
     * and last both start at its current point, and health is taken at that moment.
     */
    public static final class Actor {
        public UUID id;
        public Point home;
        public Point last;
        public float health;
        public boolean player;
        /**
         * Not written by save, so a loaded Actor has it at zero.
         */
        public transient long warmUntil;
        public boolean dead;
        public boolean done;
        public boolean restoreHealth;
        public boolean soulExpected;

        /**
         * The entity must be a LivingEntity, since its health is read through a cast.
         */
        public Actor(Entity e) {
            id = e.m_20148_();
            home = last = Point.of(e);
            health = ((LivingEntity) e).m_21223_();
            player = e instanceof ServerPlayer;
        }

        private Actor() {
        }

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            t.m_128365_("Home", home.save());
            t.m_128365_("Last", last.save());
            t.m_128350_("Health", health);
            t.m_128379_("Player", player);
            t.m_128379_("Dead", dead);
            t.m_128379_("SoulExpected", soulExpected);
            t.m_128379_("Done", done);
            t.m_128379_("RestoreHealth", restoreHealth);
            return t;
        }

        static Actor load(CompoundTag t) {
            Actor a = new Actor();
            a.id = t.m_128342_("Id");
            a.home = Point.load(t.m_128469_("Home"));
            a.last = Point.load(t.m_128469_("Last"));
            a.health = t.m_128457_("Health");
            a.player = t.m_128471_("Player");
            a.dead = t.m_128471_("Dead");
            a.soulExpected = t.m_128471_("SoulExpected");
            a.done = t.m_128471_("Done");
            a.restoreHealth = t.m_128471_("RestoreHealth");
            return a;
        }
    }

    /**
     * A spar between first and second; team matches also carry team and observer lists. A new
     * match gets a random id, which load replaces with the saved one.
     */
    public static final class Match {
        public UUID id = UUID.randomUUID();
        public UUID loser;
        public String sect;
        /**
         * A free-form string; a new match starts in "preparing".
         */
        public String phase = "preparing";
        public boolean lethal;
        public boolean rewarded;
        public boolean penalized;
        public Actor first;
        public Actor second;
        public long until;
        public long started;
        public CompoundTag tournament = new CompoundTag();
        public final List<Actor> team = new ArrayList<>();
        public final List<Actor> observers = new ArrayList<>();
        /**
         * A team match is one whose tournament tag holds a Duel UUID; this gates the team and
         * observer data in save, load and actors.
         */
        public boolean teamMatch() {
            return tournament.m_128403_("Duel");
        }
        public final Set<UUID> corpses = new LinkedHashSet<>();
        public final Map<UUID, Point> corpseSites = new LinkedHashMap<>();
        public final Map<UUID, UUID> corpseOwners = new LinkedHashMap<>();

        /**
         * Only first and second count as active, even in a team match.
         */
        public boolean active(UUID id) {
            return first.id.equals(id) || second.id.equals(id);
        }

        public boolean observing(UUID id) {
            return observers.stream().anyMatch(a -> a.id.equals(id));
        }

        public Actor actor(UUID id) {
            return actors().stream().filter(a -> a.id.equals(id)).findFirst().orElse(null);
        }

        /**
         * Returns second when id is first's, and first for any other id, including one not in the
         * match.
         */
        public Actor other(UUID id) {
            return first.id.equals(id) ? second : first;
        }

        /**
         * Team matches list team members then observers, while a plain duel lists only first and
         * second. add and remove index exactly this list, so observers of a plain duel get no
         * index entry.
         */
        public List<Actor> actors() {
            return teamMatch()
                    ? Stream.concat(team.stream(), observers.stream()).toList()
                    : List.of(first, second);
        }

        /**
         * Team, observer and tournament data are written only for team matches, and the tournament
         * tag is saved as a copy.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            t.m_128359_("Sect", sect);
            t.m_128359_("Phase", phase);
            t.m_128379_("Lethal", lethal);
            t.m_128379_("Rewarded", rewarded);
            t.m_128379_("Penalized", penalized);
            t.m_128356_("Until", until);
            t.m_128356_("Started", started);
            t.m_128365_("First", first.save());
            t.m_128365_("Second", second.save());
            if (teamMatch()) {
                t.m_128365_("Tournament360", tournament.m_6426_());
                ListTag members = new ListTag();
                team.forEach(a -> members.add(a.save()));
                t.m_128365_("Team360", members);
                ListTag viewers = new ListTag();
                observers.forEach(a -> viewers.add(a.save()));
                t.m_128365_("Viewers360", viewers);
            }
            // Loser is written only once set and read back only when a UUID is present.
            if (loser != null) {
                t.m_128362_("Loser", loser);
            }
            ListTag list = new ListTag();
            for (UUID id : corpses) {
                list.add(NbtUtils.m_129226_(id));
            }
            t.m_128365_("Corpses", list);
            // Corpse sites and owners are keyed by the corpse UUID as text.
            CompoundTag sites = new CompoundTag();
            corpseSites.forEach((id, p) -> sites.m_128365_(id.toString(), p.save()));
            t.m_128365_("CorpseSites", sites);
            CompoundTag owners = new CompoundTag();
            corpseOwners.forEach((id, owner) -> owners.m_128362_(id.toString(), owner));
            t.m_128365_("CorpseOwners", owners);
            return t;
        }

        static Match load(CompoundTag t) {
            Match m = new Match();
            m.id = t.m_128342_("Id");
            m.sect = t.m_128461_("Sect");
            m.phase = t.m_128461_("Phase");
            m.lethal = t.m_128471_("Lethal");
            m.rewarded = t.m_128471_("Rewarded");
            m.penalized = t.m_128471_("Penalized");
            m.until = t.m_128454_("Until");
            m.started = t.m_128454_("Started");
            m.first = Actor.load(t.m_128469_("First"));
            m.second = Actor.load(t.m_128469_("Second"));
            // Team and viewer lists are read only as compound entries.
            if (t.m_128441_("Tournament360")) {
                m.tournament = t.m_128469_("Tournament360").m_6426_();
                for (Tag value : t.m_128437_("Team360", 10)) {
                    m.team.add(Actor.load((CompoundTag) value));
                }
                for (Tag value : t.m_128437_("Viewers360", 10)) {
                    m.observers.add(Actor.load((CompoundTag) value));
                }
                // In team matches the duelists must be the same instances as their team entries.
                if (m.teamMatch() && (m.first = m.actor(m.first.id)) == null
                        || m.teamMatch() && (m.second = m.actor(m.second.id)) == null
                        || m.teamMatch() && (m.team.size() < 2 || m.team.size() > 6)) {
                    // Besides the identity check, a team must hold two to six entries; anything
                    // else throws, and that exception escapes SparLedger.load, failing the whole
                    // ledger.
                    throw new IllegalArgumentException("Invalid tournament team");
                }
            }
            if (t.m_128403_("Loser")) {
                m.loser = t.m_128342_("Loser");
            }
            // Corpse UUIDs are read back in the int-array form NbtUtils writes them in.
            for (Tag id : t.m_128437_("Corpses", 11)) {
                m.corpses.add(NbtUtils.m_129233_(id));
            }
            CompoundTag sites = t.m_128469_("CorpseSites");
            // Keys that are not valid UUID strings are skipped instead of failing the load.
            for (String id : sites.m_128431_()) {
                try {
                    m.corpseSites.put(UUID.fromString(id), Point.load(sites.m_128469_(id)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            CompoundTag owners = t.m_128469_("CorpseOwners");
            for (String id : owners.m_128431_()) {
                try {
                    // Owner entries without a stored UUID are dropped.
                    if (owners.m_128403_(id)) {
                        m.corpseOwners.put(UUID.fromString(id), owners.m_128342_(id));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            return m;
        }
    }

    /**
     * An entity held apart while its match runs. body holds its saved data while held, and token
     * is random per new Transfer and kept across saves.
     */
    public static final class Transfer {
        public UUID id;
        public UUID token = UUID.randomUUID();
        public Point home;
        public CompoundTag body;
        public String phase = "held";
        /**
         * NaN means no health recorded: save then omits Health, and load restores NaN when the key
         * is absent or not a float.
         */
        public float health = Float.NaN;
        public transient long warmUntil;

        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            t.m_128362_("Token", token);
            t.m_128365_("Home", home.save());
            t.m_128359_("Phase", phase);
            if (body != null) t.m_128365_("Body", body.m_6426_());
            if (!Float.isNaN(health)) t.m_128350_("Health", health);
            return t;
        }

        static Transfer load(CompoundTag t) {
            Transfer x = new Transfer();
            x.id = t.m_128342_("Id");
            x.token = t.m_128342_("Token");
            x.home = Point.load(t.m_128469_("Home"));
            x.phase = t.m_128461_("Phase");
            x.body = t.m_128441_("Body") ? t.m_128469_("Body").m_6426_() : null;
            x.health = t.m_128425_("Health", 5) ? t.m_128457_("Health") : Float.NaN;
            return x;
        }
    }

    /**
     * Looks up by participant UUID, not match id, and returns null for anyone add has not indexed.
     */
    public Match match(UUID id) {
        return actors.get(id);
    }

    /**
     * Indexes every entry of m.actors() under this match.
     */
    public void add(Match m) {
        matches.put(m.id, m);
        for (Actor a : m.actors()) {
            actors.put(a.id, m);
        }
        m_77762_();
    }

    public void remove(Match m) {
        matches.remove(m.id);
        for (Actor a : m.actors()) {
            // Drops an index entry only while it still points to this match, so a participant
            // indexed under another match keeps that entry.
            actors.remove(a.id, m);
        }
        m_77762_();
    }

    /**
     * True for an entity in a match, waiting to return, or with a transfer still holding a body. A
     * transfer whose body is null does not count.
     */
    public boolean busy(UUID id) {
        return match(id) != null || returningPlayers.containsKey(id)
                || transfers.containsKey(id) && transfers.get(id).body != null;
    }

    /**
     * Marks the data dirty first so the overridden save below actually writes.
     */
    public void flush(MinecraftServer server) {
        m_77762_();
        m_77757_(DimensionType.m_196975_(Level.f_46428_, server.m_129843_(LevelResource.f_78182_))
                .resolve("data").resolve(NAME + ".dat").toFile());
    }

    @Override
    public void m_77757_(File file) {
        // Nothing is written while clean, and the dirty flag is cleared only after a successful
        // write, so a failed write is retried on the next save.
        if (!m_77764_()) {
            return;
        }
        try {
            AtomicSavedDataFile.write(this, file);
            m_77760_(false);
        } catch (IOException ex) {
            LogUtils.getLogger().error("Unable to save Arena2 spar ledger", ex);
        }
    }

    /**
     * Matches are rebuilt through add so the index returns with them. Because add marks the data
     * dirty, a ledger with any match is written again on its next save.
     */
    public static SparLedger load(CompoundTag root) {
        SparLedger d = new SparLedger();
        d.recovering = true;
        for (Tag t : root.m_128437_("Matches", 10)) {
            Match m = Match.load((CompoundTag) t);
            d.add(m);
        }
        for (Tag t : root.m_128437_("Transfers", 10)) {
            Transfer x = Transfer.load((CompoundTag) t);
            d.transfers.put(x.id, x);
            // Only transfers that still hold a body or are in the "settling" phase are queued for
            // resuming.
            if (x.body != null || "settling".equals(x.phase)) {
                d.pendingTransfers.add(x.id);
            }
        }
        for (Tag t : root.m_128437_("Players", 10)) {
            Actor a = Actor.load((CompoundTag) t);
            d.returningPlayers.put(a.id, a);
        }
        return d;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag ms = new ListTag();
        matches.values().forEach(m -> ms.add(m.save()));
        root.m_128365_("Matches", ms);
        ListTag ts = new ListTag();
        transfers.values().forEach(t -> ts.add(t.save()));
        root.m_128365_("Transfers", ts);
        ListTag ps = new ListTag();
        returningPlayers.values().forEach(a -> ps.add(a.save()));
        root.m_128365_("Players", ps);
        // Schema is written as 1; load does not read it.
        root.m_128405_("Schema", 1);
        return root;
    }
}
