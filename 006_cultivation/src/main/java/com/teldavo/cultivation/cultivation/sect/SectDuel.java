/*
 * Runs sect-versus-sect champion duels as NBT records under one root tag. Each record moves
 * through the states invited, accepted, building, fighting, then returning or recovering, until
 * finish() or close() writes a history row and deletes it. tick() drives every record. Team-mode
 * records go to SectDuelTeams. For a solo duel, both champions' bodies are saved as NBT and
 * removed, the arena is placed block by block in the battle dimension, the champions are respawned
 * there, and afterwards they are saved again and respawned at their recorded homes. Per-member
 * lease numbers let admit() reject stale copies of a champion. configure() and snapshot() serve
 * the management screen behind a per-sect revision counter, and blocks() and yields() gate combat
 * damage.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.arena.TeamSparRuntime;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.tower.TowerLedger;
import com.teldavo.cultivation.cultivation.tower.TowerRuntime;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.InnateOriginHandler;
import com.teldavo.cultivation.event.NpcPassiveSpellHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.tianji.TianjiCultivationRank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Sect-versus-sect champion duels: invitation, gathering, arena building, the bout and the return home.
 * A pair of sects may duel at most once per in-game day.
 */
public final class SectDuel {

    /**
     * Technique and innate attributes are refreshed first so that max health already reflects
     * them. Current health is then raised to that max; it is never lowered. This is called after
     * every spawn, while champions are pacified, after a verdict and during the settle window.
     */
    static void restoreFull(WanderingCultivatorEntity npc) {
        NpcPassiveSpellHandler.refreshTechniqueHealth(npc);
        InnateOriginHandler.refreshAttributes(npc);
        if (npc.m_21223_() < npc.m_21233_()) npc.m_21153_(npc.m_21233_());
    }

    /**
     * Key in an NPC's persistent data holding the lease number it was stamped with. admit()
     * compares it with the member's current number under "Leases".
     */
    public static final String LEASE = "SectDuelLease389";
    public static final long INVITE_TTL = 12_000L;
    /**
     * build() also uses this span as the longest wait for the arena chunks to load before the duel
     * is voided.
     */
    public static final long GATHER_TTL = 6_000L;
    /**
     * Bout length in ticks, counted from "Started". returnHome() reuses it as the longest wait for
     * a champion who cannot be found in the arena.
     */
    public static final long FIGHT_TICKS = 2_400L;
    /**
     * Ticks per in-game day; the once-a-day pair rule and the passive invitation rule both divide
     * game time by this.
     */
    public static final long DAY = 24_000L;
    /**
     * Ticks between spawning the champions and the moment they may hurt each other.
     */
    public static final long READY = 60L;
    public static final float YIELD_RATIO = 0.30F;
    /**
     * Arena geometry in local block coordinates around the stored center. The fight floor sits at
     * MIN_Y, and MAX_Y bounds the block volume that build() writes.
     */
    public static final int RADIUS = 13;
    public static final int MIN_Y = 78;
    public static final int MAX_Y = 84;
    /**
     * Horizontal distance from the arena center beyond which a fighting champion starts accruing
     * out-of-bounds time.
     */
    public static final int OUT_RANGE = 24;
    /**
     * Chunk ticket keyed by duel id, added by warm() and removed by release(). Its 100-tick
     * lifespan means it must be renewed, which fight() does by calling warm() every tick.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9465_("teldavo_sect_duel", UUID::compareTo, 100);

    final SectSavedData data;
    final SectDuelTeams teams;
    /**
     * All persisted state: "Duels" keyed by duel id, "Sects" accounts with History and Revision,
     * "Leases" per member, "Pairs" last-fought days, and "Schema".
     */
    private CompoundTag root = new CompoundTag();
    /**
     * Next block index to place, per duel being built. It is transient, which is why load() never
     * resumes a building duel.
     */
    private final Map<UUID, Integer> buildCursor = new HashMap<>();
    private final Set<UUID> recovering = new HashSet<>();
    /**
     * First tick on which returnHome() had to wait for a duel's arena or champion. It is shared by
     * both sides and cleared when the duel ends.
     */
    private final Map<UUID, Long> warmSince = new HashMap<>();

    public SectDuel(SectSavedData data) {
        this.data = data;
        teams = new SectDuelTeams(this);
    }

    public void load(CompoundTag tag) {
        // The tag is copied so later edits never reach the caller's tag, and the transient maps
        // are cleared because they describe the previous run.
        root = tag.m_6426_();
        buildCursor.clear();
        recovering.clear();
        warmSince.clear();
        if (known()) for (String key : duels().m_128431_()) {
            CompoundTag d = duels().m_128469_(key);
            String s = d.m_128461_("State");
            // Building and fighting depend on runtime state that is not saved (the build cursor
            // and live arena entities), so these duels are switched to recovering, and
            // returnHome() brings the champions back with a void verdict.
            if (s.equals("building") || s.equals("fighting")) {
                d.m_128359_("State", "recovering");
                d.m_128359_("Reason", "interrupted");
            }
        }
    }

    public CompoundTag save() {
        // A copy is returned so the caller cannot mutate live state. Schema is stamped only when
        // it is understood, so a newer unknown schema is written back unchanged.
        CompoundTag copy = root.m_6426_();
        if (known()) copy.m_128405_("Schema", 1);
        return copy;
    }

    /**
     * A missing Schema reads as 0, so fresh data counts as known. Anything above 1 stops tick(),
     * makes configure() answer "schema" and makes dissolutionBusy() report busy.
     */
    public boolean known() { return root.m_128451_("Schema") <= 1; }

    /**
     * Marks the owning saved data dirty so the change is persisted.
     */
    void changed() { data.m_77762_(); }

    private static CompoundTag child(CompoundTag parent, String key) {
        // Type 10 is the NBT compound type. A missing key, or one holding another type, is
        // replaced with a new empty compound that is attached to the parent, so writes through the
        // result persist.
        if (!parent.m_128425_(key, 10)) parent.m_128365_(key, new CompoundTag());
        return parent.m_128469_(key);
    }

    CompoundTag duels() { return child(root, "Duels"); }

    CompoundTag account(String id) { return child(child(root, "Sects"), id); }

    /**
     * Reads without creating anything, so a sect with no account reports revision 0.
     */
    public long revision(String id) { return root.m_128469_("Sects").m_128469_(id).m_128454_("Revision"); }

    public CompoundTag duel(UUID id) { return root.m_128469_("Duels").m_128469_(id.toString()); }

    /**
     * A member never leased reads 0, which any stamped lease of 1 or more satisfies in admit().
     */
    long lease(UUID member) { return root.m_128469_("Leases").m_128454_(member.toString()); }

    /**
     * Each take or spawn of a champion gets a fresh, strictly higher number. Any older copy of the
     * entity therefore carries a smaller lease and fails admit().
     */
    private long nextLease(UUID member) {
        long v = lease(member) + 1L;
        child(root, "Leases").m_128356_(member.toString(), v);
        changed();
        return v;
    }

    /**
     * OPEN means waiting for an answer. LIVE covers accepted and later states. TAKEN drops
     * accepted because the champions are still at home in that state.
     */
    private static final Set<String> OPEN = Set.of("invited");
    private static final Set<String> LIVE = Set.of("accepted", "building", "fighting", "returning", "recovering");
    private static final Set<String> TAKEN = Set.of("building", "fighting", "returning", "recovering");
    /**
     * Uses the server's overworld game time. Without a server it returns Long.MIN_VALUE, so the
     * entity always reads as before the ready tick: truce() answers true and assignedPair() false.
     */
    private static long clock(Entity e) {
        MinecraftServer s = e.m_9236_().m_7654_();
        return s == null ? Long.MIN_VALUE : s.m_129783_().m_46467_();
    }

    /**
     * Champion UUID mapped to the game time until which a champion just returned home keeps being
     * healed by tick().
     */
    private final Map<UUID, Long> settle = new HashMap<>();

    Iterable<CompoundTag> all() {
        // Builds a snapshot list so callers can remove duels through finish() or close() while
        // looping. The entries are the live child tags, so edits to them still land in root.
        ArrayList<CompoundTag> out = new ArrayList<>();
        for (String k : duels().m_128431_()) out.add(duels().m_128469_(k));
        return out;
    }

    private boolean involves(CompoundTag d, String sect) { return sect.equals(d.m_128461_("A")) || sect.equals(d.m_128461_("B")); }

    boolean dissolutionBusy(String id) {
        // An unknown schema always reports busy, so a sect is never dissolved on state this code
        // cannot read.
        if (!known()) return true;
        for (CompoundTag duel : all()) if (involves(duel, id) && (OPEN.contains(duel.m_128461_("State")) || LIVE.contains(duel.m_128461_("State")))) return true;
        return false;
    }

    public boolean busy(UUID member) {
        // A solo champion stays busy from building until their own side's home entry is marked
        // Done. For example, after a death verdict marks that side Done, the dead champion no
        // longer counts as busy even while the other side is still returning.
        if (teams.busy(member)) return true;
        for (CompoundTag d : all()) if (TAKEN.contains(d.m_128461_("State")) && side(d, member) != null
                && !d.m_128469_("Home" + side(d, member)).m_128471_("Done")) return true;
        return false;
    }

    static String side(CompoundTag d, UUID member) {
        // Returns null when the member is neither champion or when the champion field is absent,
        // for example on a team-mode record.
        if (d.m_128403_("ChampionA") && d.m_128342_("ChampionA").equals(member)) return "A";
        if (d.m_128403_("ChampionB") && d.m_128342_("ChampionB").equals(member)) return "B";
        return null;
    }

    CompoundTag liveDuel(String sect) {
        // Returns the first match in key order. The invite and accept checks keep a sect to one
        // live duel, so normally at most one exists.
        for (CompoundTag d : all()) if (LIVE.contains(d.m_128461_("State")) && involves(d, sect)) return d;
        return null;
    }

    private CompoundTag outgoing(String sect) {
        // Only invitations the sect sent (side A) count; invitations it received are ignored here.
        for (CompoundTag d : all()) if (OPEN.contains(d.m_128461_("State")) && sect.equals(d.m_128461_("A"))) return d;
        return null;
    }

    private CompoundTag fightingFor(UUID member) {
        // Team-mode records are skipped, so only solo champions count as fighting here.
        for (CompoundTag d : all()) if (!d.m_128471_("TeamMode360") && d.m_128461_("State").equals("fighting") && side(d, member) != null) return d;
        return null;
    }

    /** Exclusive representative combat, not ordinary NPC-to-NPC violence elsewhere. */
    public boolean assignedPair(Entity a, Entity b) {
        // SparRuntime pairs always count. Otherwise a must be a champion of a fighting solo duel
        // whose ready tick has passed, and b must be that duel's champion on the other side.
        // side(d, a) is non-null here because fightingFor() matched a.
        if (SparRuntime.fightingPair(a, b)) return true;
        if (a == null || b == null) return false;
        CompoundTag d = fightingFor(a.m_20148_());
        return d != null && clock(a) >= d.m_128454_("Ready389") && side(d, b.m_20148_()) != null
                && !side(d, a.m_20148_()).equals(side(d, b.m_20148_()));
    }

    /** True for a champion of a solo duel that is currently fighting. */
    public boolean champion(Entity e) { return e != null && fightingFor(e.m_20148_()) != null; }

    /**
     * Champions of a solo duel that is building, returning or recovering are at peace; fighting champions are
     * at peace only before the ready tick.
     */
    private boolean truce(Entity e) {
        // Team-mode records are skipped, so solo champions alone get truce protection.
        if (e == null) return false;
        for (CompoundTag d : all()) {
            if (d.m_128471_("TeamMode360")) continue;
            String s = d.m_128461_("State");
            if ((s.equals("returning") || s.equals("recovering") || s.equals("building")
                    || (s.equals("fighting") && clock(e) < d.m_128454_("Ready389"))) && side(d, e.m_20148_()) != null) return true;
        }
        return false;
    }

    /** Players registered as watching a duel that has taken its champions. */
    public boolean spectator(UUID player) {
        // Registration lives in the duel record and vanishes when the record is deleted. It also
        // stops counting once the state leaves TAKEN.
        for (CompoundTag d : all()) if (TAKEN.contains(d.m_128461_("State")) && d.m_128469_("Spectators").m_128441_(player.toString())) return true;
        return false;
    }

    public boolean admit(WanderingCultivatorEntity npc) {
        // An NPC with no lease stamp was never part of a duel and is always admitted.
        if (!npc.getPersistentData().m_128441_(LEASE)) return true;
        for (CompoundTag d : all()) {
            String s = side(d, npc.m_20148_());
            // While a taken duel still holds a stored body for this champion, that stored body is
            // the real one, so any loaded copy is rejected.
            if (s != null && TAKEN.contains(d.m_128461_("State")) && d.m_128469_("Body" + s).m_128440_() > 0) return false;
        }
        // Otherwise the copy must carry the latest lease. For example, take() stamps lease 4; when
        // build() respawns the champion it gets 5, and a leftover copy stamped 4 is refused.
        return npc.getPersistentData().m_128454_(LEASE) >= lease(npc.m_20148_());
    }

    private ServerLevel level(MinecraftServer server, String dimension) {
        // Matches by the dimension id string and returns null when that level is not loaded.
        for (ServerLevel l : server.m_129785_()) if (l.m_46472_().m_135782_().toString().equals(dimension)) return l;
        return null;
    }

    ServerLevel home(MinecraftServer server, String id) {
        // Null when the sect has no record or its home dimension is not loaded.
        SectSavedData.SectRecord r = data.byId(id).orElse(null);
        return r == null ? null : level(server, r.dimension);
    }

    public SectFacilities.Site hall(ServerLevel l, String id) {
        // Returns the first training hall that is also workable; a hall that exists but is not
        // workable counts as none.
        for (SectFacilities.Site s : data.facilities.sites(l, id)) if (s.type().equals("training_hall") && data.facilities.workable(l, id, s)) return s;
        return null;
    }

    public boolean receivable(String id) {
        SectSavedData.SectRecord r = data.byId(id).orElse(null);
        // The sect must be undestroyed and have a scale level of at least 2.
        return r != null && !data.isSectDestroyed(id) && data.sectScaleLevel(id) >= 2;
    }

    public boolean pairAllowed(String a, String b) {
        SectSavedData.SectRecord x = data.byId(a).orElse(null);
        SectSavedData.SectRecord y = data.byId(b).orElse(null);
        // The rule is asymmetric: only b, the receiving sect, must be receivable. Both sects must
        // share a dimension and be at war with no one.
        return x != null && y != null && !a.equals(b) && x.dimension.equals(y.dimension)
                && !data.isSectDestroyed(a) && !data.isSectDestroyed(b)
                && !data.diplomacy.inWar(a) && !data.diplomacy.inWar(b) && receivable(b);
    }

    private boolean foughtToday(String a, String b, long now) {
        // Pairs stores the day plus 1 so that a missing entry (0) means never fought. For example,
        // now 50000 gives day 2; a stored 3 means fought today, and a stored 2 does not.
        long day = Math.floorDiv(now, DAY);
        long h = root.m_128469_("Pairs").m_128454_(pairKey(a, b));
        return h > 0L && h - 1L == day;
    }

    private static String pairKey(String a, String b) {
        // The pair is ordered by string so that (a, b) and (b, a) share one key.
        return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
    }

    public boolean candidate(WanderingCultivatorEntity npc, String sect) {
        // Null-safe. The NPC must be alive, still present, of this sect, a facility worker and not
        // mortal. It must also hold no target and be free of every other sect activity, labor,
        // cargo, rest need or control state listed.
        return npc != null && npc.m_6084_() && !npc.m_213877_() && sect.equals(npc.getSectId())
                && data.facilityWorker(sect, npc.m_20148_()) && npc.getRealm() != Realm.MORTAL && !npc.isNpcSoulState()
                && !npc.m_21525_() && !npc.m_5803_() && !npc.m_20159_() && !npc.m_20160_() && npc.m_5448_() == null
                && !npc.isTradingFreeze() && !npc.isOnSectJourney() && !npc.isSectPerformanceActive()
                && !npc.isNpcBreakingThrough() && !npc.isAwaitingDeathReceiptReconcile()
                && !npc.isCombatActionSuppressedByControl() && !data.workSkills.needsRest(npc.m_20148_())
                && !data.expeditionBusy(npc.m_20148_()) && !data.welcome.busy(npc.m_20148_())
                && !data.diplomacy.ordered(npc.m_20148_()) && !SectLabor.hasCargo(npc) && !SectMiningLabor.busy(npc);
    }

    private WanderingCultivatorEntity body(MinecraftServer server, UUID id) {
        // Searches every loaded level by UUID and returns null when the NPC is not loaded
        // anywhere.
        for (ServerLevel l : server.m_129785_()) if (l.m_8791_(id) instanceof WanderingCultivatorEntity n) return n;
        return null;
    }

    static double power(WanderingCultivatorEntity n) {
        // For Qi Refining the qi layer serves as the sub-level; for other realms the sub-stage
        // ordinal does.
        return TianjiCultivationRank.score(n.getRealm(), n.getLooseImmortalTribulations(),
                n.getRealm() == Realm.QI_REFINING ? n.qiLayer() : n.getSubStage().ordinal());
    }

    private WanderingCultivatorEntity strongest(MinecraftServer server, String sect) {
        WanderingCultivatorEntity best = null;
        for (CompoundTag row : data.facilityRoster(sect)) {
            WanderingCultivatorEntity n = body(server, row.m_128342_("Uuid"));
            // Elders and higher roles are excluded. The comparison is strict, so on a tie the
            // earlier roster entry stays the pick.
            if (candidate(n, sect) && !data.memberRole(sect, n.m_20148_()).sameOrHigherThan(SectRole.ELDER)
                    && (best == null || power(n) > power(best))) best = n;
        }
        return best;
    }

    /** Applies a duel management action for a sect and returns a status key. */
    public String configure(ServerPlayer p, String id, String key, String action, UUID member, long revision) {
        // duel_watch is checked before the manager, schema and revision checks, so any living
        // workforce member can watch. Every other action needs manager rights, a known schema and
        // the exact current revision.
        if (!p.m_6084_()) return "denied";
        if (action.equals("duel_watch")) return watch(p, id);
        if (!data.duelManager(p, id)) return "denied";
        if (!known()) return "schema";
        // Optimistic concurrency: a screen opened before another manager's change sends an older
        // revision and gets "stale" instead of acting on outdated data.
        if (revision(id) != revision) return "stale";
        long now = p.f_8924_.m_129783_().m_46467_();
        ServerLevel l = home(p.f_8924_, id);
        if (l == null) return "denied";
        String result = switch (action) {
            case "duel_toggle" -> teams.toggle(p.f_8924_, id, member);
            case "duel_ready" -> teams.ready(p.f_8924_, id, now);
            case "duel_invite" -> invite(p.f_8924_, id, key, member, now, l);
            case "duel_accept" -> accept(p.f_8924_, id, key, member, now);
            case "duel_decline" -> {
                CompoundTag d = parse(key);
                // Only the invited side B may decline, and only while the state is still invited.
                if (d == null || !id.equals(d.m_128461_("B")) || !d.m_128461_("State").equals("invited")) yield "denied";
                finish(p.f_8924_, d, "declined");
                yield "saved";
            }
            case "duel_cancel" -> {
                CompoundTag d = parse(key);
                if (d == null) yield "denied";
                // Sect A may withdraw its own invitation. Either side may call off a team duel
                // that is still preparing in the accepted state.
                boolean invited = id.equals(d.m_128461_("A")) && d.m_128461_("State").equals("invited");
                boolean preparing = d.m_128471_("TeamMode360") && involves(d, id) && d.m_128461_("State").equals("accepted");
                if (!invited && !preparing) yield "denied";
                finish(p.f_8924_, d, "cancelled");
                yield "saved";
            }
            default -> "denied";
        };
        // Only "saved" advances the revision. Since the passed revision equals the current one
        // here, the result is current plus 1.
        if (result.equals("saved")) { account(id).m_128356_("Revision", revision + 1L); changed(); }
        return result;
    }

    CompoundTag parse(String key) {
        // Returns null for a malformed UUID and for an unknown id; reading an unknown id yields an
        // empty detached tag.
        try { CompoundTag d = duel(UUID.fromString(key)); return d.m_128456_() ? null : d; }
        catch (IllegalArgumentException bad) { return null; }
    }

    String invite(MinecraftServer server, String a, String b, UUID champion, long now, ServerLevel l) {
        // A player-managed sect needs a workable training hall before it can invite.
        if (data.duelPlayerManaged(a) && hall(l, a) == null) return "hall";
        if (!pairAllowed(a, b)) return "target";
        // The inviter may have neither a live duel nor another outgoing invitation. The target
        // only needs no live duel, so several sects can invite it at once.
        if (liveDuel(a) != null || outgoing(a) != null || liveDuel(b) != null) return "busy";
        if (foughtToday(a, b, now)) return "today";
        // SectDuelTeams builds the record and chooses or validates the champion; a null result
        // means no usable champion.
        CompoundTag d = teams.invitation(server, a, b, champion, now);
        if (d == null) return "champion";
        duels().m_128365_(d.m_128342_("Id").toString(), d);
        changed();
        notify(server, d, "invited");
        return "saved";
    }

    String accept(MinecraftServer server, String b, String key, UUID champion, long now) {
        CompoundTag d = parse(key);
        if (d == null || !b.equals(d.m_128461_("B")) || !d.m_128461_("State").equals("invited")) return "denied";
        // Expiry is checked on accept as well as in tick(), because a click can arrive in the tick
        // before tick() expires it.
        if (now > d.m_128454_("Expires")) { finish(server, d, "expired"); return "expired"; }
        String a = d.m_128461_("A");
        if (liveDuel(a) != null || liveDuel(b) != null) return "busy";
        // Conditions may have changed since the invitation, for example a war or destruction, so
        // the invitation is dropped.
        if (!pairAllowed(a, b)) { finish(server, d, "cancelled"); return "target"; }
        teams.accepted(server, d, champion, now);
        for (CompoundTag other : all()) {
            // The other record is compared by reference, which works because all() returns the
            // live tags. Every other pending invitation touching either sect is ended, since both
            // sects are now committed.
            if (other != d && other.m_128461_("State").equals("invited")
                    && (involves(other, a) || involves(other, b))) finish(server, other, "superseded");
        }
        changed();
        notify(server, d, "accepted");
        return "saved";
    }

    public void tick(MinecraftServer server) {
        if (!known()) return;
        long now = server.m_129783_().m_46467_();
        // Every 5 ticks each settling champion is healed until its deadline passes. An entry is
        // dropped at once when the entity's m_21225_() is non-null. It is kept untouched while the
        // entity is unloaded.
        if (!settle.isEmpty() && now % 5L == 0L) settle.entrySet().removeIf(entry -> {
            WanderingCultivatorEntity n = body(server, entry.getKey());
            if (n != null && n.m_21225_() != null) return true;
            if (n != null && n.m_6084_()) restoreFull(n);
            return now >= entry.getValue();
        });
        for (CompoundTag d : all()) {
            String s = d.m_128461_("State");
            // A team-mode duel is handled here only while invited; afterwards its whole life is
            // run by SectDuelTeams.
            if (d.m_128471_("TeamMode360") && !s.equals("invited")) { teams.tick(server, d, now); continue; }
            switch (s) {
                case "invited" -> {
                    // Expiry wins over a scheduled AI decision that falls due on the same tick.
                    if (now > d.m_128454_("Expires")) finish(server, d, "expired");
                    else if (d.m_128441_("AiDecideAt") && now >= d.m_128454_("AiDecideAt")) aiDecide(server, d, now);
                }
                // Gathering is polled every 20 ticks, building and fighting every tick, and
                // returning or recovering every 5 and 20 ticks.
                case "accepted" -> { if (now % 20L == 0L) gather(server, d, now); }
                case "building" -> build(server, d, now);
                case "fighting" -> fight(server, d, now);
                case "returning", "recovering" -> {
                    if (now % 5L == 0L) pacify(server, d);
                    if (now % 20L == 0L) returnHome(server, d, now);
                }
                default -> { }
            }
        }
        // Passive NPC invitations are attempted once a minute of game time.
        if (now % 1200L == 0L) passive(server, now);
    }

    /**
     * Percent chance that an NPC-run sect accepts an invitation. Favor raises and scale difference lowers it,
     * clamped to 15..85.
     */
    public static int acceptChance(int favor, int scaleDiff) {
        // Worked example: favor 20 and scale difference 1 give 50 + 5 − 8 = 47. Favor −200 gives
        // 0, which is clamped to 15. Integer division truncates, so favor 3 adds nothing.
        return Math.max(15, Math.min(85, 50 + (favor / 4) - (8 * scaleDiff)));
    }

    private void aiDecide(MinecraftServer server, CompoundTag d, long now) {
        // The key is removed first so the decision runs only once, even if acceptance fails.
        d.m_128473_("AiDecideAt");
        String a = d.m_128461_("A");
        String b = d.m_128461_("B");
        // The chance uses B's favor toward A and A's scale minus B's, so facing a larger inviter
        // lowers it.
        int chance = acceptChance(data.diplomaticFavor(b, a), data.sectScaleLevel(a) - data.sectScaleLevel(b));
        UUID id = d.m_128342_("Id");
        // The roll is seeded from the duel id and a fixed constant, so the same invitation always
        // rolls the same number. Chance and roll are stored for the history row.
        int roll = new Random(id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 13)
                ^ 0x389DL).nextInt(100);
        d.m_128405_("AiChance", chance);
        d.m_128405_("AiRoll", roll);
        if (roll >= chance) { finish(server, d, "declined"); return; }
        WanderingCultivatorEntity champion = strongest(server, b);
        if (champion == null) { finish(server, d, "no_champion"); return; }
        // accept() may already have finished the record, for example as expired or as target. The
        // record is then gone and nothing more is done; otherwise the failure is recorded as
        // declined.
        if (!accept(server, b, id.toString(), champion.m_20148_(), now).equals("saved")
                && duels().m_128441_(id.toString())) finish(server, d, "declined");
    }

    /**
     * Each player-managed sect that can receive a duel gets at most one attempt a day at an invitation from an
     * NPC-run sect whose home is loaded.
     */
    void passive(MinecraftServer server, long now) {
        // PassiveDay holds the day plus 1. Once any source passed every precondition for this
        // target today, the target is skipped. Sources are tried in order until one returns
        // something other than "skip".
        for (String target : data.diplomaticSectIds()) {
            if (!data.duelPlayerManaged(target) || !receivable(target) || liveDuel(target) != null
                    || account(target).m_128454_("PassiveDay") == Math.floorDiv(now, DAY) + 1L) continue;
            for (String from : data.diplomaticSectIds()) if (!passiveFrom(server, from, target, now).equals("skip")) break;
        }
    }

    String passiveFrom(MinecraftServer server, String from, String target, long now) {
        long day = Math.floorDiv(now, DAY);
        // The source must be NPC-run, free, allowed to pair with the target and not have fought it
        // today.
        if (from.equals(target) || data.duelPlayerManaged(from) || !pairAllowed(from, target)
                || liveDuel(from) != null || outgoing(from) != null || foughtToday(from, target, now)) return "skip";
        SectSavedData.SectRecord r = data.byId(from).orElse(null);
        ServerLevel l = r == null ? null : home(server, from);
        // The source sect's home must be loaded around its center, so invitations come only from
        // sects whose area is active.
        if (l == null || !SectLabor.loadedHalo(l, r.center, 1)) return "skip";
        // The target's daily attempt is spent before rolling, so a failed roll still uses up the
        // day.
        account(target).m_128356_("PassiveDay", day + 1L);
        changed();
        // Rolls of 0 to 34 pass, a 35 percent chance.
        if (passiveRoll(day, from, target) >= 35) return "roll";
        WanderingCultivatorEntity champion = strongest(server, from);
        return champion == null ? "no_champion" : invite(server, from, target, champion.m_20148_(), now, l);
    }

    public static int passiveRoll(long day, String from, String target) {
        // In Java, + binds tighter than ^, so the seed is (day × 31 + from.hashCode()) XOR
        // (target.hashCode() << 17) XOR a fixed constant. The result is the same for the same day,
        // source and target.
        return new Random(day * 31L + from.hashCode() ^ ((long) target.hashCode() << 17)
                ^ 0x389EL).nextInt(100);
    }

    private void gather(MinecraftServer server, CompoundTag d, long now) {
        // The gathering deadline is checked before the champions, so a late pair fails as absent
        // even if both are ready now.
        if (now > d.m_128454_("Deadline")) { finish(server, d, "absent"); return; }
        WanderingCultivatorEntity a = body(server, d.m_128342_("ChampionA"));
        WanderingCultivatorEntity b = body(server, d.m_128342_("ChampionB"));
        boolean readyA = candidate(a, d.m_128461_("A"));
        boolean readyB = candidate(b, d.m_128461_("B"));
        // The per-side status is stored for the management screen: ready, unloaded (not loaded
        // anywhere) or busy (loaded but not a candidate).
        d.m_128359_("StatusA", readyA ? "ready" : a == null ? "unloaded" : "busy");
        d.m_128359_("StatusB", readyB ? "ready" : b == null ? "unloaded" : "busy");
        if (readyA && readyB) {
            ServerLevel arena = server.m_129880_(ModDimensions.BATTLE_HISTORY);
            TowerLedger ledger = TowerRuntime.ledger(server);
            if (arena == null || !ledger.knownSchema()) { finish(server, d, "no_arena"); return; }
            // The arena plot comes from the tower ledger under a name-based UUID derived from sect
            // A's id, so a given inviting sect always gets the same plot.
            BlockPos center = ledger.center(UUID.nameUUIDFromBytes(("sect-duel:" + d.m_128461_("A"))
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            d.m_128356_("Center", center.m_121878_());
            // Both champions are removed from the world here and stay stored as NBT until build()
            // spawns them in the arena.
            take(d, "A", a);
            take(d, "B", b);
            d.m_128359_("State", "building");
            d.m_128356_("BuildStarted", now);
            changed();
            buildCursor.put(d.m_128342_("Id"), 0);
            notify(server, d, "gathered");
        } else changed();
    }

    private void take(CompoundTag d, String side, WanderingCultivatorEntity npc) {
        CompoundTag home = new CompoundTag();
        // The home dimension and packed position are recorded so materializeHome() can put the
        // champion back there.
        home.m_128359_("Dimension", npc.m_9236_().m_46472_().m_135782_().toString());
        home.m_128356_("Pos", npc.m_20183_().m_121878_());
        d.m_128365_("Home" + side, home);
        // The new lease is stamped before the entity is serialized, so the stored body carries it,
        // and any copy left elsewhere now holds an older lease.
        long lease = nextLease(npc.m_20148_());
        npc.getPersistentData().m_128356_(LEASE, lease);
        d.m_128356_("Lease" + side, lease);
        // Navigation and target are cleared so the saved body carries no pending path or
        // aggression into the arena.
        npc.m_21573_().m_26573_();
        npc.m_6710_(null);
        CompoundTag body = new CompoundTag();
        npc.m_20240_(body);
        d.m_128365_("Body" + side, body);
        ((net.minecraft.server.level.ServerLevel) npc.m_9236_())
                .m_8767_(ParticleTypes.f_123789_, npc.m_20185_(), npc.m_20186_() + 1.0, npc.m_20189_(), 40, 0.3, 0.8, 0.3, 0.05);
        // The entity is discarded after serialization; from here on the "Body" tag is the only
        // copy.
        npc.m_146870_();
    }

    public static BlockState arena(int x, int y, int z) {
        // The ring is an octagon: Chebyshev radius at most 13 and Manhattan sum at most (13 × 3) /
        // 2 = 19. Edge cells have radius 13 or a sum of at least 18. For example, (13, 0) and (10,
        // 9) are edge cells and (0, 0) is a center cell.
        int absX = Math.abs(x);
        int absZ = Math.abs(z);
        int r = Math.max(absX, absZ);
        int sum = absX + absZ;
        boolean inside = r <= RADIUS && sum <= (RADIUS * 3) / 2;
        boolean edge = inside && (r == RADIUS || sum >= (RADIUS * 3) / 2 - 1);
        // The balcony spans x −4..4 and z −19..−16, outside the ring, so below height 82 it falls
        // through to air.
        boolean balcony = absX <= 4 && z >= -RADIUS - 6 && z <= -RADIUS - 3;
        if (balcony) {
            // The balcony floor is at 82 and its rail at 83 along the ring-facing edge z = −16 and
            // the sides |x| = 4; anything above is air.
            if (y == 82) return Blocks.f_152589_.m_49966_();
            if (y == 83 && (z == -RADIUS - 3 || absX == 4)) return Blocks.f_152592_.m_49966_();
            if (y > 82) return Blocks.f_50016_.m_49966_();
        }
        if (!inside) return Blocks.f_50016_.m_49966_();
        // Inside the ring: a floor layer at MIN_Y, a patterned layer above it (edge, center r ≤ 2,
        // axis cross, checkerboard by x + z parity), and a rail on edge cells one layer higher.
        // Everything else is air, which clears the volume.
        if (y == MIN_Y) return Blocks.f_152589_.m_49966_();
        if (y == MIN_Y + 1) {
            if (edge) return Blocks.f_50735_.m_49966_();
            if (r <= 2) return Blocks.f_50737_.m_49966_();
            if (absX == 0 || absZ == 0) return Blocks.f_50379_.m_49966_();
            return ((x + z) & 1) == 0 ? Blocks.f_50387_.m_49966_() : Blocks.f_50222_.m_49966_();
        }
        if (y == MIN_Y + 2 && edge) return absX == 0 || absZ == 0 ? Blocks.f_50681_.m_49966_() : Blocks.f_152592_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    /**
     * X spans −13..13 (27 cells). Z adds 6 rows for the balcony, spanning −19..13 (33 cells). Y
     * spans 78..84 (7 cells), so SIZE is 27 × 7 × 33 = 6237 positions.
     */
    static final int SPAN_X = RADIUS * 2 + 1;
    static final int SPAN_Z = RADIUS * 2 + 1 + 6;
    static final int SPAN_Y = MAX_Y - MIN_Y + 1;
    static final int SIZE = SPAN_X * SPAN_Y * SPAN_Z;

    static BlockPos local(int i) {
        // X varies fastest, then z, then y. For example, index 0 is (−13, 78, −19), index 27 is
        // (−13, 78, −18), and index 891 (27 × 33) starts y = 79.
        return new BlockPos(i % SPAN_X - RADIUS, MIN_Y + i / (SPAN_X * SPAN_Z),
                (i / SPAN_X) % SPAN_Z - RADIUS - 6);
    }

    private boolean warm(ServerLevel arena, CompoundTag d) {
        BlockPos center = BlockPos.m_122022_(d.m_128454_("Center"));
        ChunkPos c = new ChunkPos(center);
        UUID id = d.m_128342_("Id");
        // The ticket is added on every call, which also renews its lifespan. Its level-3 radius
        // covers the center chunk's neighbors.
        arena.m_7726_().m_8387_(TICKET, c, 3, id);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            if (arena.m_7726_().m_7131_(c.f_45578_ + x, c.f_45579_ + z) == null) return false;
        return arena.m_143319_(c.m_45588_()) && arena.m_143340_(center);
    }

    private void release(MinecraftServer server, CompoundTag d) {
        ServerLevel arena = server.m_129880_(ModDimensions.BATTLE_HISTORY);
        // Duels that never reached building have no Center and so no ticket to remove.
        if (arena != null && d.m_128441_("Center"))
            arena.m_7726_().m_8438_(TICKET, new ChunkPos(BlockPos.m_122022_(d.m_128454_("Center"))), 3, d.m_128342_("Id"));
    }

    private void build(MinecraftServer server, CompoundTag d, long now) {
        ServerLevel arena = server.m_129880_(ModDimensions.BATTLE_HISTORY);
        if (arena == null) return;
        if (!warm(arena, d)) {
            // Never spawn participants into partially loaded terrain; after too long the duel is voided and
            // the champions are sent home.
            if (now - d.m_128454_("BuildStarted") > GATHER_TTL) {
                d.m_128359_("State", "returning");
                d.m_128359_("Reason", "no_arena");
                d.m_128359_("Verdict", "void");
                changed();
            }
            return;
        }
        UUID id = d.m_128342_("Id");
        int cursor = buildCursor.getOrDefault(id, 0);
        BlockPos center = BlockPos.m_122022_(d.m_128454_("Center"));
        int[] next = {cursor};
        // Arena blocks are written inside the tower write authorization.
        TowerRuntime.authorizedWrite(() -> {
            // The build resumes at the stored cursor and places at most 512 positions or about 2
            // ms per tick. The full volume takes at least 13 ticks.
            long deadline = System.nanoTime() + 2_000_000L;
            int budget = 512;
            while (next[0] < SIZE && budget-- > 0) {
                BlockPos p = local(next[0]++);
                BlockPos pos = new BlockPos(center.m_123341_() + p.m_123341_(), p.m_123342_(), center.m_123343_() + p.m_123343_());
                BlockState state = arena(p.m_123341_(), p.m_123342_(), p.m_123343_());
                // Unchanged positions are skipped. Flag 2 sends the change to clients without
                // neighbor updates.
                if (!arena.m_8055_(pos).equals(state)) arena.m_7731_(pos, state, 2);
                if (System.nanoTime() > deadline) break;
            }
        });
        // The cursor is stored even when the build is unfinished, so the next tick continues from
        // there.
        buildCursor.put(id, next[0]);
        if (next[0] < SIZE) return;
        buildCursor.remove(id);
        for (String side : List.of("A", "B")) {
            WanderingCultivatorEntity n = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(arena);
            if (n == null) continue;
            // The stored body is copied before loading so the original stays intact in case the
            // spawn fails.
            n.m_20258_(d.m_128469_("Body" + side).m_6426_());
            n.m_20084_(d.m_128342_("Champion" + side));
            // A spawns at center x − 7 and B at center x + 7, facing each other, two blocks above
            // the floor on the patterned layer. Motion and fall distance are reset.
            double x = center.m_123341_() + 0.5 + (side.equals("A") ? -7 : 7);
            n.m_7678_(x, MIN_Y + 2.0, center.m_123343_() + 0.5, side.equals("A") ? -90.0F : 90.0F, 0.0F);
            n.m_20256_(Vec3.f_82478_);
            n.f_19789_ = 0.0F;
            // Another new lease marks the arena copy as the current one.
            long lease = nextLease(n.m_20148_());
            n.getPersistentData().m_128356_(LEASE, lease);
            d.m_128356_("Lease" + side, lease);
            CompoundTag saved = d.m_128469_("Body" + side);
            // The body is removed before adding the entity so a successful spawn leaves no stored
            // copy, and admit() no longer refuses it.
            d.m_128473_("Body" + side);
            if (!arena.m_7967_(n)) {
                // Keep the stored body so the participant is not lost.
                d.m_128365_("Body" + side, saved);
            } else restoreFull(n);
        }
        // A remaining Body tag means a failed spawn. Recovering makes returnHome() collect any
        // champion already in the arena and respawn both at home.
        if (d.m_128441_("BodyA") || d.m_128441_("BodyB")) {
            // At least one champion failed to spawn; send both home.
            d.m_128359_("State", "recovering");
            d.m_128359_("Reason", "spawn");
            changed();
            return;
        }
        d.m_128359_("State", "fighting");
        // Started equals the ready tick, so the FIGHT_TICKS bout clock starts only when the
        // champions may fight.
        d.m_128356_("Ready389", now + READY);
        d.m_128356_("Started", now + READY);
        changed();
        arena.m_5594_(null, center.m_7494_(), net.minecraft.sounds.SoundEvents.f_12355_.get(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.5F, 1.2F);
        notify(server, d, "started");
    }

    private WanderingCultivatorEntity arenaBody(ServerLevel arena, CompoundTag d, String side) {
        // Returns null when the entity is missing, of another type, or dead.
        return arena.m_8791_(d.m_128342_("Champion" + side)) instanceof WanderingCultivatorEntity n && n.m_6084_() ? n : null;
    }

    private void fight(MinecraftServer server, CompoundTag d, long now) {
        ServerLevel arena = server.m_129880_(ModDimensions.BATTLE_HISTORY);
        if (arena == null) return;
        // warm() runs every tick to keep the arena ticket alive even though the checks below run
        // only every fifth tick.
        warm(arena, d);
        if (now % 5L != 0L) return;
        // Before the ready tick both champions are pacified and healed.
        if (now < d.m_128454_("Ready389")) { pacify(server, d); return; }
        WanderingCultivatorEntity a = arenaBody(arena, d, "A");
        WanderingCultivatorEntity b = arenaBody(arena, d, "B");
        if (a == null || b == null) {
            // Counts absent ticks in steps of 5. Past 200 (the 41st missing check, 205 ticks) the
            // present side wins, or the duel is void if both are gone. The counter resets once
            // both are seen again.
            int missing = d.m_128451_("Missing") + 5;
            d.m_128405_("Missing", missing);
            if (missing > 200) verdict(server, d, a == null && b == null ? "void" : a == null ? "B" : "A", "missing");
            return;
        }
        d.m_128473_("Missing");
        BlockPos center = BlockPos.m_122022_(d.m_128454_("Center"));
        for (var pair : List.of(new WanderingCultivatorEntity[] {a, b}, new WanderingCultivatorEntity[] {b, a})) {
            WanderingCultivatorEntity n = pair[0];
            String key = "Out" + (n == a ? "A" : "B");
            // A champion is out when more than 24 blocks from the center of the center block on x
            // or z, below 76, or above 140.
            if (Math.abs(n.m_20185_() - center.m_123341_() - 0.5) > OUT_RANGE
                    || Math.abs(n.m_20189_() - center.m_123343_() - 0.5) > OUT_RANGE
                    || n.m_20186_() < MIN_Y - 2.0 || n.m_20186_() > MAX_Y + 56.0) {
                // Out-of-bounds time also grows by 5 per check. Reaching 100 (20 checks, 100
                // ticks) loses the duel, and the method returns at once, so the other champion is
                // not checked that tick.
                int out = d.m_128451_(key) + 5;
                d.m_128405_(key, out);
                if (out >= 100) { verdict(server, d, n == a ? "B" : "A", "out_of_bounds"); return; }
            } else d.m_128473_(key);
            // Each champion is pointed at the other, so neither drifts to another target.
            if (n.m_5448_() != pair[1]) n.m_6710_(pair[1]);
        }
        if (now - d.m_128454_("Started") >= FIGHT_TICKS) {
            // At time-out the health fractions decide. For example, 12/40 = 0.3 against 20/40 =
            // 0.5 gives B. Fractions within 0.0001 of each other are a draw. The max of 1 guards a
            // zero max health.
            float ra = a.m_21223_() / Math.max(1.0F, a.m_21233_());
            float rb = b.m_21223_() / Math.max(1.0F, b.m_21233_());
            verdict(server, d, Math.abs(ra - rb) < 0.0001 ? "draw" : ra > rb ? "A" : "B", "time");
        }
    }

    /**
     * A hit that would drop a fighting champion to the yield ratio leaves them alive and loses the duel for
     * their side.
     */
    public boolean yields(LivingEntity victim, float amount) {
        // Only solo champions in a fighting duel can yield; others return false and are left
        // alone.
        CompoundTag d = fightingFor(victim.m_20148_());
        if (d == null) return false;
        // Example with max 40: the threshold is 12. At 20 health a 9-point hit would leave 11, at
        // or below 12, so the champion yields. Health is set to min(20, 12) = 12, and never below
        // 1.
        if (victim.m_21223_() - amount > victim.m_21233_() * YIELD_RATIO) return false;
        victim.m_21153_(Math.max(1.0F, Math.min(victim.m_21223_(), victim.m_21233_() * YIELD_RATIO)));
        MinecraftServer server = victim.m_20194_();
        // Without a server no verdict can be recorded, but the hit is still reported as a yield.
        if (server == null) return true;
        verdict(server, d, "A".equals(side(d, victim.m_20148_())) ? "B" : "A", "yield");
        return true;
    }

    /** Whether harm is blocked: spectators, champions at truce, and anyone outside a fighting pair. */
    public boolean blocks(LivingEntity victim, Entity actor) {
        // The order matters: spectators on either end are blocked first, then truce. Only after
        // that do fighting champions accept harm solely from their assigned opponent.
        if (victim instanceof ServerPlayer p && spectator(p.m_20148_())) return true;
        if (actor instanceof ServerPlayer p && spectator(p.m_20148_())) return true;
        if (truce(victim) || truce(actor)) return true;
        CompoundTag dv = fightingFor(victim.m_20148_());
        // A fighting champion can still take damage with no actor, since only attributed harm is
        // filtered.
        if (dv != null) return actor != null && !assignedPair(actor, victim);
        CompoundTag da = actor == null ? null : fightingFor(actor.m_20148_());
        // A fighting champion likewise cannot harm anyone but their opponent.
        return da != null && !assignedPair(actor, victim);
    }

    void verdict(MinecraftServer server, CompoundTag d, String winner, String reason) {
        // Only fighting or recovering duels take a verdict, so a second call after the state moves
        // to returning does nothing.
        if (!d.m_128461_("State").equals("fighting") && !d.m_128461_("State").equals("recovering")) return;
        d.m_128359_("Verdict", winner);
        d.m_128359_("Reason", reason);
        d.m_128356_("Ended", server.m_129783_().m_46467_());
        // Reputation is recorded only for a real winner. It is skipped when Reputation389 is set
        // or when the duel is internal after an annex.
        if ((winner.equals("A") || winner.equals("B")) && !d.m_128471_("Reputation389") && !d.m_128471_("Internal390")) {
            String w = d.m_128461_(winner);
            String l = d.m_128461_(winner.equals("A") ? "B" : "A");
            data.recordDuelReputation(w, l, d, server.m_129783_().m_46467_());
        }
        // Marks the pair as fought today, using the day-plus-1 encoding that foughtToday() reads.
        child(root, "Pairs").m_128356_(pairKey(d.m_128461_("A"), d.m_128461_("B")),
                Math.floorDiv(server.m_129783_().m_46467_(), DAY) + 1L);
        ServerLevel arena = server.m_129880_(ModDimensions.BATTLE_HISTORY);
        // Champions still in the arena are calmed, healed and given a particle burst; they stay
        // there until returnHome() collects them.
        if (arena != null) for (String side : List.of("A", "B")) {
            WanderingCultivatorEntity n = arenaBody(arena, d, side);
            if (n == null) continue;
            n.m_6710_(null);
            n.m_21573_().m_26573_();
            restoreFull(n);
            n.m_20095_();
            arena.m_8767_(ParticleTypes.f_123748_, n.m_20185_(), n.m_20186_() + 1.0, n.m_20189_(), 12, 0.4, 0.6, 0.4, 0.02);
        }
        d.m_128359_("State", "returning");
        // ReturnFrom starts the 200-tick pause before returnHome() acts on a returning duel.
        d.m_128356_("ReturnFrom", server.m_129783_().m_46467_());
        changed();
        notify(server, d, "verdict");
    }

    /**
     * Clears the target, the m_6703_ value and the aggressive flag, stops navigation and heals.
     * Champions whose UUID field is absent or who are not in the arena are skipped.
     */
    private void pacify(MinecraftServer server, CompoundTag d) {
        ServerLevel arena = server.m_129880_(ModDimensions.BATTLE_HISTORY);
        if (arena == null) return;
        for (String side : List.of("A", "B")) if (d.m_128403_("Champion" + side)
                && arena.m_8791_(d.m_128342_("Champion" + side)) instanceof WanderingCultivatorEntity n) {
            n.m_6710_(null);
            n.m_6703_(null);
            n.m_21561_(false);
            n.m_21573_().m_26573_();
            restoreFull(n);
        }
    }

    private void returnHome(MinecraftServer server, CompoundTag d, long now) {
        ServerLevel arena = server.m_129880_(ModDimensions.BATTLE_HISTORY);
        boolean recovering = d.m_128461_("State").equals("recovering");
        // A returning duel waits 200 ticks after the verdict. A recovering duel starts at once.
        if (!recovering && now - d.m_128454_("ReturnFrom") < 200L) return;
        for (String side : List.of("A", "B")) {
            CompoundTag home = d.m_128469_("Home" + side);
            if (home.m_128471_("Done")) continue;
            // A side with no champion UUID is skipped without being marked Done, so the duel
            // cannot complete while it lacks one.
            if (!d.m_128403_("Champion" + side)) continue;
            if (!d.m_128441_("Body" + side) && arena != null && d.m_128441_("Center")) {
                // The arena body is collected only once the arena chunks are loaded; the start of
                // the wait is noted for the timeout below.
                if (!warm(arena, d)) { warmSince.putIfAbsent(d.m_128342_("Id"), now); continue; }
                WanderingCultivatorEntity n = arena.m_8791_(d.m_128342_("Champion" + side)) instanceof WanderingCultivatorEntity w ? w : null;
                if (n == null) {
                    long since = warmSince.computeIfAbsent(d.m_128342_("Id"), id -> now);
                    // After FIGHT_TICKS of waiting the side is given up as missing, so one lost
                    // entity cannot hold the duel open.
                    if (now - since > FIGHT_TICKS) {
                        com.teldavo.cultivation.TeldavoCultivationMod.LOGGER.warn(
                                "Sect duel {} could not find champion {} after recovery", d.m_128342_("Id"), side);
                        d.m_128469_("Home" + side).m_128379_("Done", true);
                        d.m_128469_("Home" + side).m_128379_("Missing", true);
                        changed();
                    }
                    continue;
                }
                // A dead or soul-state champion is marked Done without a body; nothing is carried
                // home.
                if (!n.m_6084_() || n.isNpcSoulState()) { home.m_128379_("Done", true); changed(); continue; }
                n.m_6710_(null);
                restoreFull(n);
                CompoundTag body = new CompoundTag();
                // The body is saved and the arena entity discarded. From here the stored body is
                // the only copy, and materializeHome() respawns it.
                n.m_20240_(body);
                d.m_128365_("Body" + side, body);
                n.m_146870_();
                changed();
            }
            if (d.m_128441_("Body" + side)) materializeHome(server, d, side);
        }
        // A recovering duel without a verdict is recorded as void.
        if (recovering && d.m_128461_("Verdict").isEmpty()) { d.m_128359_("Verdict", "void"); changed(); }
        // Both sides must be Done before the ticket is released and the record finished; a side
        // still waiting keeps the whole duel open.
        if (d.m_128469_("HomeA").m_128471_("Done") && d.m_128469_("HomeB").m_128471_("Done")) {
            release(server, d);
            warmSince.remove(d.m_128342_("Id"));
            finish(server, d, d.m_128461_("Verdict").isEmpty() ? "void" : "done");
        }
    }

    private void materializeHome(MinecraftServer server, CompoundTag d, String side) {
        CompoundTag home = d.m_128469_("Home" + side);
        ServerLevel l = level(server, home.m_128461_("Dimension"));
        BlockPos pos = BlockPos.m_122022_(home.m_128454_("Pos"));
        UUID id = d.m_128342_("Champion" + side);
        // Respawning waits until the home level is loaded in a radius-2 halo around the home
        // position and that chunk passes the level's readiness check. Otherwise a later pass
        // retries.
        if (l == null || !SectLabor.loadedHalo(l, pos, 2) || !l.m_143319_(new ChunkPos(pos).m_45588_())) return;
        // No respawn happens while any copy with this UUID is loaded, which avoids two entities
        // sharing the UUID.
        if (body(server, id) != null) return;
        WanderingCultivatorEntity n = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(l);
        if (n == null) return;
        n.m_20258_(d.m_128469_("Body" + side).m_6426_());
        n.m_20084_(id);
        // The champion returns to the recorded home block centered on x and z, keeping the loaded
        // yaw.
        n.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, n.m_146908_(), 0.0F);
        n.m_20256_(Vec3.f_82478_);
        n.f_19789_ = 0.0F;
        long lease = nextLease(id);
        n.getPersistentData().m_128356_(LEASE, lease);
        CompoundTag saved = d.m_128469_("Body" + side);
        d.m_128473_("Body" + side);
        if (!l.m_7967_(n)) {
            // Keep the stored body; a later pass retries.
            d.m_128365_("Body" + side, saved);
            return;
        }
        restoreFull(n);
        // The returned champion is healed by tick() for 120 ticks.
        settle.put(id, server.m_129783_().m_46467_() + 120L);
        // A sect with a successor different from itself has the body's diplomatic state
        // reconciled.
        if (!data.diplomacy.successor(n.getSectId()).equals(n.getSectId())) data.reconcileDiplomaticBody(n);
        l.m_8767_(ParticleTypes.f_123789_, n.m_20185_(), n.m_20186_() + 1.0, n.m_20189_(), 40, 0.3, 0.8, 0.3, 0.05);
        // Done is set only after a successful spawn.
        home.m_128379_("Done", true);
        changed();
    }

    /** A champion's death loses a fighting solo duel for their side and ends a pending one. */
    public void death(MinecraftServer server, UUID member) {
        for (CompoundTag d : all()) {
            String s = side(d, member);
            if (s == null || d.m_128471_("TeamMode360")) continue;
            String state = d.m_128461_("State");
            if (state.equals("fighting")) {
                // The verdict goes to the other side. The dead champion's home is then marked Done
                // so returnHome() never tries to bring that body back.
                verdict(server, d, s.equals("A") ? "B" : "A", "death");
                d.m_128469_("Home" + s).m_128379_("Done", true);
                changed();
            } else if (state.equals("invited") || state.equals("accepted")) {
                // A pending duel cannot stay bound to a dead champion.
                finish(server, d, "absent");
            }
        }
    }

    void retire(String id) {
        // Only pending duels (invited or accepted) are closed. A duel already under way keeps
        // running and finishes normally.
        for (CompoundTag d : all()) if ((id.equals(d.m_128461_("A")) || id.equals(d.m_128461_("B")))
                && (OPEN.contains(d.m_128461_("State")) || d.m_128461_("State").equals("accepted"))) close(d, "absent");
        // The account is removed after close(), so the retiring sect's history row is written and
        // then discarded with it.
        child(root, "Sects").m_128473_(id);
        changed();
    }

    /** A sect cannot be annexed into itself. */
    boolean canAnnex(String from, String to) { return !from.equals(to); }

    void annex(String from, String to) {
        CompoundTag sects = child(root, "Sects");
        // When the absorbed sect has an account, its rows are appended after the surviving sect's
        // own rows up to 16 entries. The revision becomes the larger of the two plus 1, so screens
        // open on either sect read as stale.
        if (sects.m_128425_(from, 10)) {
            CompoundTag a = child(sects, to);
            CompoundTag b = sects.m_128469_(from);
            ListTag h = a.m_128437_("History", 10);
            for (net.minecraft.nbt.Tag t : b.m_128437_("History", 10)) if (h.size() < 16) h.add(t.m_6426_());
            a.m_128365_("History", h);
            a.m_128356_("Revision", Math.max(a.m_128454_("Revision"), b.m_128454_("Revision")) + 1L);
            sects.m_128473_(from);
        }
        for (CompoundTag d : all()) {
            boolean touched = false;
            for (String side : List.of("A", "B"))
                if (from.equals(d.m_128461_(side))) { d.m_128359_(side, to); touched = true; }
            if (!touched) continue;
            String s = d.m_128461_("State");
            // Pending duels are closed. A duel under way whose sides now name one sect is flagged
            // internal, which stops verdict() from recording reputation.
            if (OPEN.contains(s) || s.equals("accepted")) close(d, "absent");
            else if (d.m_128461_("A").equals(d.m_128461_("B"))) d.m_128379_("Internal390", true);
        }
        changed();
    }

    private void close(CompoundTag d, String outcome) {
        // Unlike finish(), close() needs no server. It sends no message, releases no ticket,
        // stamps no finish time and leaves marking the data dirty to the caller.
        if (d.m_128471_("TeamMode360")) teams.refund(d);
        CompoundTag row = new CompoundTag();
        for (String k : List.of("Id", "A", "B", "SectNameA", "SectNameB", "NameA", "NameB", "Created", "AiChance", "AiRoll"))
            if (d.m_128441_(k)) row.m_128365_(k, d.m_128423_(k).m_6426_());
        row.m_128359_("Outcome", outcome);
        // The sides are deduplicated, so a duel between the same sect writes one row. Sects
        // without an existing account are skipped, because account() would create one.
        for (String sect : new LinkedHashSet<>(List.of(d.m_128461_("A"), d.m_128461_("B")))) {
            if (sect.isEmpty() || !child(root, "Sects").m_128425_(sect, 10)) continue;
            CompoundTag a = account(sect);
            ListTag h = a.m_128437_("History", 10);
            // The newest row goes first, and the list is trimmed to the 16 most recent.
            h.add(0, row.m_6426_());
            while (h.size() > 16) h.remove(h.size() - 1);
            a.m_128365_("History", h);
            a.m_128356_("Revision", a.m_128454_("Revision") + 1L);
        }
        duels().m_128473_(d.m_128342_("Id").toString());
        buildCursor.remove(d.m_128342_("Id"));
    }

    void finish(MinecraftServer server, CompoundTag d, String outcome) {
        CompoundTag row = new CompoundTag();
        // The copied keys include the verdict, scores and reputation fields, which close() omits.
        for (String k : new String[] {"Id", "A", "B", "SectNameA", "SectNameB", "NameA", "NameB", "Verdict",
                "Reason", "ReputationWinner", "ReputationLoser", "Created", "Ended", "AiChance", "AiRoll", "ScoreA", "ScoreB"}) {
            if (d.m_128441_(k)) row.m_128365_(k, d.m_128423_(k).m_6426_());
        }
        row.m_128359_("Outcome", outcome);
        row.m_128356_("Finished", server.m_129783_().m_46467_());
        // Unlike close(), this creates an account for a side that lacks one, and a duel whose
        // sides name one sect is recorded twice.
        for (String sect : List.of(d.m_128461_("A"), d.m_128461_("B"))) {
            if (sect.isEmpty()) continue;
            CompoundTag a = account(sect);
            ListTag h = a.m_128437_("History", 10);
            h.add(0, row.m_6426_());
            while (h.size() > 16) h.remove(h.size() - 1);
            a.m_128365_("History", h);
            a.m_128356_("Revision", a.m_128454_("Revision") + 1L);
        }
        // Team duels are refunded. A solo duel that reached the arena has its chunk ticket
        // released.
        if (d.m_128471_("TeamMode360")) teams.refund(d);
        else if (TAKEN.contains(d.m_128461_("State"))) release(server, d);
        duels().m_128473_(d.m_128342_("Id").toString());
        buildCursor.remove(d.m_128342_("Id"));
        changed();
        // A normal "done" ending sends no message, because the verdict was already announced.
        if (!outcome.equals("done")) notify(server, d, outcome);
    }

    void notify(MinecraftServer server, CompoundTag d, String what) {
        net.minecraft.network.chat.Component sa = SectNameGenerator.display(d.m_128461_("SectNameA"));
        net.minecraft.network.chat.Component sb = SectNameGenerator.display(d.m_128461_("SectNameB"));
        // A verdict names the winning sect and champion, or announces a draw. Any other event uses
        // the key "sect_duel.message." plus the event name.
        var msg = switch (what) {
            case "verdict" -> d.m_128461_("Verdict").equals("A") || d.m_128461_("Verdict").equals("B")
                    ? net.minecraft.network.chat.Component.m_237110_("sect_duel.message.won",
                    SectNameGenerator.display(d.m_128461_("SectName" + d.m_128461_("Verdict"))),
                    CultivatorNames.displayStored(d.m_128461_("Name" + d.m_128461_("Verdict"))))
                    : net.minecraft.network.chat.Component.m_237110_("sect_duel.message.draw", sa, sb);
            default -> net.minecraft.network.chat.Component.m_237110_("sect_duel.message." + what, sa, sb);
        };
        // A team verdict instead names the winning sect with both scores and both prize item
        // names. An interrupted team duel without a winner is announced as void.
        if (what.equals("verdict") && d.m_128471_("TeamMode360")) {
            String winner = d.m_128461_("Verdict");
            if (winner.equals("A") || winner.equals("B")) msg = net.minecraft.network.chat.Component.m_237110_(
                    "sect_duel.team.won", SectNameGenerator.display(d.m_128461_("SectName" + winner)),
                    d.m_128451_("ScoreA"), d.m_128451_("ScoreB"),
                    ItemStack.m_41712_(d.m_128469_("PrizeA360")).m_41786_(),
                    ItemStack.m_41712_(d.m_128469_("PrizeB360")).m_41786_());
            else if (d.m_128461_("Reason").equals("interrupted")) msg = net.minecraft.network.chat.Component
                    .m_237110_("sect_duel.message.void", sa, sb);
        }
        // Only online workforce members of either sect are told. Invitation and acceptance
        // messages get a clickable link that runs "/sectduel <id>".
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (data.workforceMember(p, d.m_128461_("A"))
                || data.workforceMember(p, d.m_128461_("B"))) {
            var link = net.minecraft.network.chat.Component.m_237115_("sect_duel.team.open")
                    .m_130938_(s -> s.m_131140_(net.minecraft.ChatFormatting.AQUA).m_131162_(true)
                            .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                    net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND,
                                    "/sectduel " + d.m_128342_("Id"))));
            p.m_5661_(what.equals("invited") || what.equals("accepted")
                    ? msg.m_6881_().m_130946_(" ").m_7220_(link) : msg, false);
        }
    }

    private String watch(ServerPlayer p, String id) {
        // Only a workforce member may watch, and only while the sect's live duel is fighting; team
        // bouts are handed to TeamSparRuntime.
        if (!data.workforceMember(p, id)) return "denied";
        CompoundTag d = liveDuel(id);
        if (d == null || !d.m_128461_("State").equals("fighting")) return "no_bout";
        if (d.m_128471_("TeamMode360")) return TeamSparRuntime.watch(p, d.m_128342_("Id"));
        ServerLevel arena = p.f_8924_.m_129880_(ModDimensions.BATTLE_HISTORY);
        // Watching is refused while the player is in a tower level, has a tower transfer pending,
        // or holds a non-empty tower session.
        if (arena == null || TowerRuntime.isTower(p.m_9236_()) || TowerRuntime.pending(p.m_20148_())
                || !TowerRuntime.ledger(p.f_8924_).session(p.m_20148_()).m_128456_()) return "denied";
        BlockPos center = BlockPos.m_122022_(d.m_128454_("Center"));
        // The player is registered as a spectator before teleporting, so blocks() protects them on
        // arrival.
        child(d, "Spectators").m_128379_(p.m_20148_().toString(), true);
        changed();
        TowerRuntime.rememberReturn(p);
        // Lands on the balcony: x at the center, y 83 on the balcony floor, z at center − 17.5.
        // Yaw 0 faces +z toward the ring, and pitch 20 looks down.
        p.m_8999_(arena, center.m_123341_() + 0.5, MIN_Y + 5.0, center.m_123343_() - RADIUS - 4.5, 0.0F, 20.0F);
        p.f_19789_ = 0.0F;
        p.m_20256_(Vec3.f_82478_);
        return "watching";
    }

    void recordTeamDay(CompoundTag d, long now) {
        // Uses the same day-plus-1 pair encoding as verdict(), so team duels also count toward the
        // once-a-day rule.
        child(root, "Pairs").m_128356_(pairKey(d.m_128461_("A"), d.m_128461_("B")), Math.floorDiv(now, DAY) + 1L);
        changed();
    }

    public boolean preparingTeamVenue(String sect) { return teams.preparing(sect); }

    public void completeTeamMatch(MinecraftServer server, UUID id, CompoundTag result) {
        teams.completed(server, id, result);
    }

    public CompoundTag snapshot(ServerPlayer p, String id, int page, int targetPage) {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", id);
        // Non-members get only Id and Member=false, and no other data.
        out.m_128379_("Member", p.m_6084_() && data.workforceMember(p, id));
        if (!out.m_128471_("Member")) return out;
        ServerLevel l = home(p.f_8924_, id);
        if (l == null) return out;
        out.m_128379_("Valid", true);
        out.m_128379_("Known", known());
        out.m_128379_("Manage", data.duelManager(p, id));
        out.m_128356_("Revision", revision(id));
        out.m_128379_("Hall", hall(l, id) != null);
        out.m_128405_("Scale", data.sectScaleLevel(id));
        long now = p.f_8924_.m_129783_().m_46467_();
        out.m_128356_("Now", now);
        List<CompoundTag> roster = data.diplomaticRoster(id);
        // Members are paged six at a time and targets four at a time, with pages clamped. For
        // example, 13 members give 3 pages; a requested page 7 becomes page 2, showing the one row
        // at index 12.
        int pages = Math.max(1, (roster.size() + 5) / 6);
        page = Math.max(0, Math.min(pages - 1, page));
        out.m_128405_("Page", page);
        out.m_128405_("Pages", pages);
        ListTag rows = new ListTag();
        for (int i = page * 6; i < Math.min(roster.size(), page * 6 + 6); i++) {
            CompoundTag src = roster.get(i);
            UUID u = src.m_128342_("Uuid");
            CompoundTag row = new CompoundTag();
            row.m_128362_("Uuid", u);
            row.m_128359_("Name", src.m_128461_("Name"));
            row.m_128359_("Role", src.m_128461_("Role"));
            teams.describe(p.f_8924_, id, row, u);
            rows.add(row);
        }
        out.m_128365_("Members", rows);
        teams.describeTeam(p.f_8924_, id, out);
        ListTag targets = new ListTag();
        ArrayList<String> ids = new ArrayList<>();
        // Targets are the sects this one may invite under pairAllowed(), so sects that cannot
        // receive are never listed.
        for (String other : data.diplomaticSectIds()) if (pairAllowed(id, other)) ids.add(other);
        int tpages = Math.max(1, (ids.size() + 3) / 4);
        targetPage = Math.max(0, Math.min(tpages - 1, targetPage));
        for (int i = targetPage * 4; i < Math.min(ids.size(), targetPage * 4 + 4); i++) {
            String other = ids.get(i);
            SectSavedData.SectRecord r = data.byId(other).orElseThrow();
            CompoundTag row = new CompoundTag();
            row.m_128359_("Id", other);
            row.m_128359_("Name", r.name);
            row.m_128405_("Scale", data.sectScaleLevel(other));
            row.m_128405_("Favor", data.diplomaticFavor(id, other));
            row.m_128379_("Player", data.duelPlayerManaged(other));
            row.m_128379_("Today", foughtToday(id, other, now));
            targets.add(row);
        }
        out.m_128365_("Targets", targets); out.m_128405_("TargetPage", targetPage); out.m_128405_("TargetPages", tpages);
        ListTag bouts = new ListTag();
        for (CompoundTag d : all()) {
            if (!involves(d, id)) continue;
            CompoundTag row = d.m_6426_();
            // Each bout row is a copy of the duel without stored bodies and the spectator list,
            // which the screen does not need.
            for (String k : List.of("BodyA", "BodyB", "Spectators")) row.m_128473_(k);
            row.m_128359_("Side", id.equals(d.m_128461_("A")) ? "A" : "B");
            row.m_128359_("IdText", d.m_128342_("Id").toString());
            ServerLevel arena = p.f_8924_.m_129880_(ModDimensions.BATTLE_HISTORY);
            // Live health fractions are added only for solo fighting duels whose champions are
            // present in the arena.
            if (!d.m_128471_("TeamMode360") && arena != null && d.m_128461_("State").equals("fighting")) for (String s : List.of("A", "B")) {
                WanderingCultivatorEntity n = arenaBody(arena, d, s);
                if (n != null) row.m_128350_("Health" + s, n.m_21223_() / Math.max(1.0F, n.m_21233_()));
            }
            // Before the ready tick, now − Started is negative, so the result is capped at
            // FIGHT_TICKS. After the bout it is floored at 0.
            if (d.m_128461_("State").equals("fighting")) row.m_128356_("Remaining", Math.max(0L,
                    Math.min(FIGHT_TICKS, FIGHT_TICKS - (now - d.m_128454_("Started")))));
            bouts.add(row);
        }
        out.m_128365_("Bouts", bouts);
        // The history is copied so the returned tag cannot alter the stored account.
        out.m_128365_("History", account(id).m_128437_("History", 10).m_6426_());
        out.m_128405_("Reputation", data.reputationOf(id, null));
        return out;
    }
}
