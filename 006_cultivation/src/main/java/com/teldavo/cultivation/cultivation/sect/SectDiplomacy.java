/*
 * Keeps inter-sect diplomacy in one NBT compound owned by the sect saved data. It holds two-sided
 * wars, per-pair alliance, offer and truce flags, vassal ties with daily spirit-stone tribute, and
 * per-NPC orders keyed by member UUID. Player requests enter through act and verdict, and entity
 * hooks (incident, death, coreRemoved) feed war outcomes. The server tick drives timeouts, AI-led
 * verdicts and outreach, and tribute accrual and deposits, while ExpeditionGoal runs tickOrder for
 * each ordered NPC. Every mutation ends in touch or changed, which bump the revisions that act
 * compares to reject stale requests, and mark the saved data dirty.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.SectCoreBlock;
import com.teldavo.cultivation.block.formation.ActiveDomeIndex;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.MazeWardIndex;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SectDiplomacySnapshotPacket;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Sect diplomacy state: wars, pairs, vassals, orders and tribute, all kept in one NBT root. */
public final class SectDiplomacy {
    /**
     * Owning saved data: sect lookups, rosters, favor, storage and dirty marking all go through
     * it, and it is marked dirty on every change here.
     */
    private final SectSavedData data;
    /**
     * Live root of all persisted state; sub-maps such as Wars, Pairs, Vassals, Orders, Revisions
     * and the tribute keys are created lazily inside it. load replaces it with a copy.
     */
    private CompoundTag root = new CompoundTag();
    /**
     * Round-robin index into the diplomatic sect ids, used every 200 ticks to pick one sect for
     * loyalty and outreach. It is not stored in the root, so it starts again at zero after each
     * load.
     */
    private transient int cursor;
    /**
     * An active war whose age since Started reaches this many ticks is drawn with reason "timeout"
     * on the next 20-tick pass.
     */
    public static final long MAX_WAR_TICKS = 120_000L;
    /**
     * Ticks a pending verdict may wait after VerdictAt before tick draws the war with reason
     * "verdict_timeout".
     */
    public static final long VERDICT_TICKS = 24_000L;
    /**
     * Stones per gift; the courier only picks up a slot that can yield exactly four gift stones.
     */
    public static final int GIFT_COUNT = 4;
    /**
     * Cap on days booked in one accrual. With 100 elapsed days, 64 are booked as debt and
     * receivable, and the other 36 go to SkippedDays274.
     */
    public static final int MAX_TRIBUTE_CATCHUP_DAYS = 64;
    /**
     * When set and returning a non-null list, this replaces the sect's labor storage for every
     * tribute collection and deposit.
     */
    private static BiFunction<ServerLevel, String, List<IItemHandler>> tributeStorageForGameTest;

    /**
     * Only low spirit stones count as gift material; gift cargo of any other item sends the
     * courier back home.
     */
    public static boolean giftMaterial(ItemStack stack) { return stack.m_150930_(ModItems.LOW_SPIRIT_STONE.get()); }
    public SectDiplomacy(SectSavedData data) { this.data = data; }
    /**
     * Stores a copy, so later edits to the caller's tag cannot reach live state.
     */
    public void load(CompoundTag tag) { root = tag.m_6426_(); }
    /**
     * Stamps the schema number into the live root, then hands out a copy so callers cannot edit
     * live state.
     */
    public CompoundTag save() { root.m_128405_("Schema", 1); return root.m_6426_(); }
    /**
     * Creates the child compound when the key is missing or holds another tag type, then returns
     * the live child, so writes to the result land in root.
     */
    private CompoundTag map(String key) { if (!root.m_128425_(key, 10)) root.m_128365_(key, new CompoundTag()); return root.m_128469_(key); }
    /**
     * Same lazy creation for the war list; each entry is read back as a compound.
     */
    private ListTag wars() { if (!root.m_128425_("Wars", 9)) root.m_128365_("Wars", new ListTag()); return root.m_128437_("Wars", 10); }
    /**
     * Bumps the global Revision and marks the saved data dirty. A path that edits root without
     * reaching this or touch would not be saved.
     */
    private void changed() { root.m_128356_("Revision", root.m_128454_("Revision") + 1); data.m_77762_(); }
    /**
     * Per-sect revision, zero for a sect never touched; act compares it with the client's value to
     * detect stale requests.
     */
    private long revision(String id) { return map("Revisions").m_128454_(id); }
    /**
     * Duplicates are removed first, so touch(a, a) bumps a once. Null or empty ids are skipped,
     * and changed runs once at the end even if every id was skipped.
     */
    private void touch(String... ids) { for (String id : new HashSet<>(Arrays.asList(ids))) if (id != null && !id.isEmpty()) map("Revisions").m_128356_(id, revision(id) + 1); changed(); }
    /**
     * Order-independent pair key: ("b", "a") and ("a", "b") both give "a|b".
     */
    private static String key(String first, String second) { return first.compareTo(second) < 0 ? first + "|" + second : second + "|" + first; }
    /**
     * Read-only view. A missing pair yields an empty compound that is not stored, so writes
     * through it are lost; writers use mutablePair.
     */
    private CompoundTag pair(String first, String second) { return map("Pairs").m_128469_(key(first, second)); }
    /**
     * Inserts an empty pair compound first, so flags written to the result persist.
     */
    private CompoundTag mutablePair(String first, String second) { CompoundTag pairs = map("Pairs"); String pairKey = key(first, second); if (!pairs.m_128441_(pairKey)) pairs.m_128365_(pairKey, new CompoundTag()); return pairs.m_128469_(pairKey); }
    /**
     * True when id names either side; a null id is never a side.
     */
    private static boolean side(CompoundTag war, String id) { return id != null && (id.equals(war.m_128461_("A")) || id.equals(war.m_128461_("B"))); }
    private static boolean active(CompoundTag war) { return war.m_128461_("State").equals("active"); }
    private static boolean pending(CompoundTag war) { return war.m_128461_("State").equals("verdict"); }
    /**
     * Returns the first active or pending war involving the sect, or a fresh empty compound. At
     * most one exists per sect, because declare refuses when either sect is already in a war.
     */
    public CompoundTag war(String id) { for (Tag tag : wars()) { CompoundTag war = (CompoundTag)tag; if (side(war, id) && (active(war) || pending(war))) return war; } return new CompoundTag(); }
    public boolean inWar(String id) { return !war(id).m_128456_(); }
    /**
     * Only an active war makes two sects enemies. During the verdict phase they are no longer
     * enemies, and blockedIds forbids fighting between them instead.
     */
    public boolean enemies(String a, String b) { CompoundTag war = war(a); return a != null && b != null && !a.equals(b) && active(war) && side(war, b); }
    public boolean blocked(Entity a, Entity b) { if (a == null || b == null) return false; String sectA = data.sectIdOf(a), sectB = data.sectIdOf(b); return blockedIds(sectA, sectB, a.m_9236_().m_46467_()); }
    /**
     * Fighting between the two sects is forbidden while their war awaits a verdict, while they are
     * allied, before TruceUntil passes, or while either is the other's lord. A null id or the same
     * sect on both sides gives false.
     */
    public boolean blockedIds(String sectA, String sectB, long now) { if (sectA == null || sectB == null || sectA.equals(sectB)) return false; CompoundTag war = war(sectA); if (pending(war) && side(war, sectB)) return true; CompoundTag p = pair(sectA, sectB); return p.m_128471_("Allied") || p.m_128454_("TruceUntil") > now || sectB.equals(map("Vassals").m_128469_(sectA).m_128461_("Lord")) || sectA.equals(map("Vassals").m_128469_(sectB).m_128461_("Lord")); }
    /**
     * Follows the Annexed chain to the sect that finally absorbed this one. The seen set stops
     * cycles: with a→b and b→a, the walk a, b, a ends on the repeat of a and returns a.
     */
    public String successor(String id) { Set<String> seen = new HashSet<>(); while (seen.add(id)) { String next = map("Annexed").m_128461_(id); if (next.isEmpty()) return id; id = next; } return id; }
    /**
     * Retired cores are keyed by dimension id plus packed block position, the same form dissolve
     * and verdict write.
     */
    public boolean retiredCore(ServerLevel level, BlockPos pos) { return map("RetiredArrays").m_128471_(level.m_46472_().m_135782_() + ":" + pos.m_121878_()); }
    /**
     * Counts the entity as a guest of the host sect only when it is a registered member of its own
     * sect and is visiting through trade, belongs to an ally, or carries a gift or tribute order
     * aimed at the host.
     */
    public boolean guest(String host, Entity entity) { String own = data.sectIdOf(entity); if (own == null || !data.isRegisteredMemberOfSect(own, entity)) return false; if (data.trade.visiting(entity.m_20148_(), host)) return true; if (pair(host, own).m_128471_("Allied")) return true; CompoundTag order = order(entity.m_20148_()); String mode = order.m_128461_("Mode"); return host.equals(order.m_128461_("Target")) && (mode.equals("gift") || mode.equals("tribute")); }
    public boolean razed(String id) { return map("Razed").m_128471_(id); }
    /** True while the sect is at war or appears as sender or target of any order. */
    boolean dissolutionBusy(String id) {
        // An active or pending war is enough to block dissolution.
        if (inWar(id)) return true;
        // Scans every order, so one from another sect aimed at this sect also blocks.
        for (String key : map("Orders").m_128431_()) {
            CompoundTag order = map("Orders").m_128469_(key);
            if (id.equals(order.m_128461_("Sect")) || id.equals(order.m_128461_("Target"))) return true;
        }
        return false;
    }
    /** Ends the sect's tribute ties, then retires, deactivates and unindexes every array core it owns. */
    void dissolve(String id) {
        // Vassal ties where this sect is either vassal or lord are ended, and their tribute
        // couriers recalled, before any array work begins.
        endTributeRelations(id);
        // Throws for an unknown id, so callers must pass a registered sect.
        SectSavedData.SectRecord record = data.byId(id).orElseThrow();
        // Without a running server the cores are left alone and changed is not called here; the
        // tribute cleanup above has already touched the affected sects.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            // Cores are only searched in the level whose dimension matches the sect record.
            if (!record.dimension.equals(level.m_46472_().m_135782_().toString())) continue;
            // Collects the record's core plus every indexed dome owned by this sect, and the set
            // drops duplicates when they coincide.
            ActiveDomeIndex index = ActiveDomeIndex.get(level); Set<BlockPos> cores = new HashSet<>();
            if (record.corePos != null) cores.add(record.corePos);
            for (ActiveDomeIndex.Dome dome : index.all()) if (id.equals(dome.sect())) cores.add(dome.core());
            for (BlockPos core : cores) {
                // Marked retired before anything else, so retiredCore reports it even when the
                // chunk is not available.
                map("RetiredArrays").m_128379_(record.dimension + ":" + core.m_121878_(), true);
                // Chunk coordinates come from shifting block x and z right by 4. A null chunk
                // skips deactivation, but the index removals below still run.
                LevelChunk chunk = level.m_7726_().m_7131_(core.m_123341_() >> 4, core.m_123343_() >> 4);
                if (chunk != null && chunk.m_7702_(core) instanceof FormationCorePlateBlockEntity plate) plate.deactivate();
                index.remove(level, core); MazeWardIndex.get(level).remove(core);
            }
        }
        // One save mark after all levels have been processed.
        changed();
    }

    /**
     * Only a victim registered to its own sect triggers a diplomatic incident; other victims are
     * ignored.
     */
    public void incident(Entity attacker, Entity victim) { if (attacker == null || victim == null) return; String victimSect = data.sectIdOf(victim); if (victimSect != null && data.isRegisteredMemberOfSect(victimSect, victim)) hostileAction(attacker, victimSect); }

    /**
     * Applies a -5 favor penalty for an attack, at most once per 200 ticks per sect pair, tracked
     * in NextIncident. It returns false for same-sect, unknown or destroyed victims, unregistered
     * attackers, sects already at war, and pairs blocked by alliance, truce or vassalage. Example:
     * a hit at tick 1000 sets the next allowed incident to 1200, so a hit at 1100 changes nothing.
     */
    public boolean hostileAction(Entity attacker, String victimSect) { if (attacker == null || !(attacker.m_9236_() instanceof ServerLevel)) return false; String attackerSect = data.sectIdOf(attacker), b = victimSect; long now = attacker.m_9236_().m_46467_(); if (attackerSect == null || b == null || attackerSect.equals(b) || data.byId(b).isEmpty() || data.isSectDestroyed(b) || !data.isRegisteredMemberOfSect(attackerSect, attacker) || enemies(attackerSect, b) || blockedIds(attackerSect, b, now)) return false; String k = key(attackerSect, b); if (map("NextIncident").m_128454_(k) > now) return false; map("NextIncident").m_128356_(k, now + 200); data.diplomaticFavor(attackerSect, b, data.diplomaticFavor(attackerSect, b) - 5); touch(attackerSect, b); return true; }

    /**
     * Finds the server level whose dimension id string matches the sect record; null for an
     * unknown sect or a dimension not loaded.
     */
    private ServerLevel level(net.minecraft.server.MinecraftServer server, String id) { SectSavedData.SectRecord record = data.byId(id).orElse(null); if (record == null) return null; for (ServerLevel level : server.m_129785_()) if (level.m_46472_().m_135782_().toString().equals(record.dimension)) return level; return null; }
    /**
     * The management core counts as intact only when its level and position are known, the
     * surrounding area is loaded, and both the core block and the block above it are sect core
     * blocks.
     */
    private boolean coreIntact(net.minecraft.server.MinecraftServer server, String id) { ServerLevel level = level(server, id); BlockPos pos = data.managementCorePos(id); return level != null && pos != null && SectLabor.loadedHalo(level, pos, 1) && level.m_8055_(pos).m_60734_() instanceof SectCoreBlock && level.m_8055_(pos.m_7494_()).m_60734_() instanceof SectCoreBlock; }
    /**
     * The linked set keeps roster order and drops repeated UUIDs; entries without a Uuid are
     * skipped.
     */
    private static Set<UUID> ids(ListTag tags) { Set<UUID> result = new LinkedHashSet<>(); for (Tag tag : tags) if (tag instanceof CompoundTag entry && entry.m_128403_("Uuid")) result.add(entry.m_128342_("Uuid")); return result; }
    /**
     * Copies each row so later roster edits do not reach the stored war.
     */
    private static ListTag roster(List<CompoundTag> rows) { ListTag list = new ListTag(); rows.forEach(row -> list.add(row.m_6426_())); return list; }

    /**
     * Checks run in a fixed order, and the first failure picks the reply. Relation problems give
     * "denied": a vassal cannot declare, and neither can a sect on its own vassal. A missing or
     * broken core gives "core_required". An empty roster, one above 1024, or 16 live wars give
     * "busy". A bad squad gives "selection". On success both rosters are frozen into the war,
     * favor drops to -100, and the chosen members get attack orders.
     */
    public String declare(net.minecraft.server.MinecraftServer server, String a, String b, List<UUID> selected, UUID leader) { SectSavedData.SectRecord x = data.byId(a).orElse(null), y = data.byId(b).orElse(null); if (x == null || y == null || a.equals(b) || data.isSectDestroyed(a) || data.isSectDestroyed(b) || !x.dimension.equals(y.dimension) || inWar(a) || inWar(b) || pair(a, b).m_128471_("Allied") || pair(a, b).m_128454_("TruceUntil") > server.m_129783_().m_46467_() || !map("Vassals").m_128469_(a).m_128456_() || a.equals(map("Vassals").m_128469_(b).m_128461_("Lord"))) return "denied"; if (!coreIntact(server, a) || !coreIntact(server, b)) return "core_required"; List<CompoundTag> ra = data.diplomaticRoster(a), rb = data.diplomaticRoster(b); if (ra.isEmpty() || rb.isEmpty() || ra.size() > 1024 || rb.size() > 1024 || wars().stream().filter(t -> active((CompoundTag)t) || pending((CompoundTag)t)).count() >= 16) return "busy"; if (!eligible(server, a, selected)) return "selection"; CompoundTag war = new CompoundTag(); war.m_128362_("Uuid", UUID.randomUUID()); war.m_128359_("A", a); war.m_128359_("B", b); war.m_128359_("State", "active"); war.m_128365_("RosterA", roster(ra)); war.m_128365_("RosterB", roster(rb)); war.m_128365_("LostA", new ListTag()); war.m_128365_("LostB", new ListTag()); war.m_128356_("Started", server.m_129783_().m_46467_()); wars().add(war); data.diplomaticFavor(a, b, -100); orders(server, a, b, selected, leader, "attack"); touch(a, b); return "declared"; }

    public void death(net.minecraft.server.MinecraftServer server, UUID victim) {
        // Trade, tower trial and duel need the server to react to the death; expedition is told
        // even without one.
        if (server != null) data.trade.death(server, victim);
        if (server != null) data.towerTrial.death(server, victim);
        data.expedition.death(victim);
        if (server != null) data.duel.death(server, victim);
        for (Tag tag : wars()) {
            CompoundTag war = (CompoundTag)tag;
            // Settled wars and those awaiting a verdict no longer count losses.
            if (!active(war)) continue;
            // Records the victim as lost on whichever side's frozen roster holds it, and only
            // once, so a repeated death event cannot inflate Lost.
            for (String s : List.of("A", "B")) if (ids(war.m_128437_("Roster" + s, 10)).contains(victim)) {
                // The list is stored back under its key, so a list that was missing is saved
                // rather than left detached.
                ListTag lost = war.m_128437_("Lost" + s, 10); if (!ids(lost).contains(victim)) { CompoundTag entry = new CompoundTag(); entry.m_128362_("Uuid", victim); lost.add(entry); war.m_128365_("Lost" + s, lost); touch(war.m_128461_("A"), war.m_128461_("B")); }
            }
            // Every active war is re-evaluated, even when this victim was on neither roster.
            if (server != null) evaluate(server, war);
        }
        // Settles any tribute the victim was carrying before its order is deleted, so the amount
        // moves to the lord's receivable or back onto the vassal's debt.
        failTribute(order(victim));
        map("Orders").m_128473_(victim.toString()); changed();
    }

    /**
     * Flags CoreA or CoreB when the removed block is that side's management core in the same
     * level. Each active war is then evaluated, and the saved data's own core bookkeeping runs
     * last, so the war lookups still see the old core position.
     */
    public void coreRemoved(net.minecraft.server.MinecraftServer server, ServerLevel level, BlockPos pos) { for (Tag tag : wars()) { CompoundTag war = (CompoundTag)tag; if (!active(war)) continue; for (String s : List.of("A", "B")) { String id = war.m_128461_(s); if (level == level(server, id) && pos.equals(data.managementCorePos(id))) { war.m_128379_("Core" + s, true); touch(war.m_128461_("A"), war.m_128461_("B")); } } evaluate(server, war); } data.managementCoreRemoved(level, pos); }
    /**
     * A side loses once its core is flagged and more than half its frozen roster is lost. With
     * roster 5, 3 lost gives 6 > 5 and a verdict; 2 lost gives 4 > 5, so no verdict. Side A is
     * tested first, and the first hit moves the war to "verdict", stamps VerdictAt, names Winner
     * and Loser, stops combat and alerts the winner's managers.
     */
    private void evaluate(net.minecraft.server.MinecraftServer server, CompoundTag war) { if (!active(war)) return; for (String s : List.of("A", "B")) if (war.m_128471_("Core" + s) && 2 * war.m_128437_("Lost" + s, 10).size() > war.m_128437_("Roster" + s, 10).size()) { war.m_128359_("State", "verdict"); war.m_128356_("VerdictAt", server.m_129783_().m_46467_()); war.m_128359_("Loser", war.m_128461_(s)); war.m_128359_("Winner", war.m_128461_(s.equals("A") ? "B" : "A")); touch(war.m_128461_("A"), war.m_128461_("B")); cease(server, war); notifyWinner(server, war); return; } }
    /**
     * Recalls every order held by either roster and, in each level where the member is found as a
     * mob, clears its target, stops navigation and clears who last hurt it.
     */
    private void cease(net.minecraft.server.MinecraftServer server, CompoundTag war) { for (String s : List.of("A", "B")) for (UUID id : ids(war.m_128437_("Roster" + s, 10))) { recall(id); for (ServerLevel level : server.m_129785_()) if (level.m_8791_(id) instanceof Mob mob) { mob.m_6710_(null); mob.m_21573_().m_26573_(); mob.m_6703_(null); } } }
    /**
     * Sends each online manager of the winning sect a fresh snapshot, with an all-zero request id,
     * so they can choose a verdict.
     */
    private void notifyWinner(net.minecraft.server.MinecraftServer server, CompoundTag war) { for (net.minecraft.server.level.ServerPlayer player : server.m_6846_().m_11314_()) if (data.diplomaticManager(player, war.m_128461_("Winner"))) ModNetwork.CHANNEL.send(net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player), new SectDiplomacySnapshotPacket(new UUID(0, 0), snapshot(player, war.m_128461_("Winner")))); }

    /**
     * An actor may break a core only during an active war of its own sect, and only the enemy's
     * management core in the enemy's level. The base of a two-block core is compared, so hitting
     * either block counts.
     */
    public boolean mayBreakCore(ServerLevel level, BlockPos pos, Entity actor) { if (actor == null || !(level.m_8055_(pos).m_60734_() instanceof SectCoreBlock)) return false; String own = data.sectIdOf(actor); if (own == null || !data.isRegisteredMemberOfSect(own, actor)) return false; CompoundTag war = war(own); if (!active(war)) return false; String enemy = war.m_128461_(own.equals(war.m_128461_("A")) ? "B" : "A"); return level == level(level.m_7654_(), enemy) && SectCoreBlock.base(pos, level.m_8055_(pos)).equals(data.managementCorePos(enemy)); }

    /**
     * Caps total orders at 256, squads at 1 to 16, and rejects duplicate UUIDs. Each member must
     * be a non-player, non-away roster row loaded in the sect's level as a living cultivator, with
     * an empty off hand, no current order, and no duty from any other subsystem. One failing
     * member rejects the whole squad.
     */
    private boolean eligible(net.minecraft.server.MinecraftServer server, String id, List<UUID> selected) { if (map("Orders").m_128431_().size() + selected.size() > 256 || selected.isEmpty() || selected.size() > 16 || new HashSet<>(selected).size() != selected.size()) return false; List<CompoundTag> rows = data.diplomaticRoster(id); ServerLevel level = level(server, id); if (level == null) return false; for (UUID u : selected) { CompoundTag row = rows.stream().filter(r -> r.m_128342_("Uuid").equals(u)).findFirst().orElse(null); if (row == null || row.m_128471_("Player") || row.m_128471_("Away") || !(level.m_8791_(u) instanceof WanderingCultivatorEntity npc) || !npc.m_6084_() || npc.isNpcSoulState() || npc.isAwaitingDeathReceiptReconcile() || npc.isTerminalSectPerformanceActive() || SectLabor.assignmentBusy(npc) || !npc.m_21206_().m_41619_() || map("Orders").m_128441_(u.toString()) || data.workSkills.needsRest(u) || data.facilities.pending(id, u) || data.trade.busy(u) || data.expeditionBusy(u) || data.welcome.busy(u) || npc.getPersistentData().m_128471_("Training380Active") || data.hasExclusiveDuty(u, npc)) return false; } return true; }
    /** GameTest entry to the private selection check. */
    public boolean eligibleForGameTest(net.minecraft.server.MinecraftServer server, String id, UUID member) {
        // Outside a GameTest server this throws instead of exposing the private check.
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("GameTest only");
        return eligible(server, id, List.of(member));
    }
    /**
     * Writes one order per member, replacing any earlier order for that UUID. Each order expires
     * 24000 ticks from now, and only the sending sect is touched.
     */
    private void orders(net.minecraft.server.MinecraftServer server, String id, String target, List<UUID> selected, UUID leader, String mode) { for (UUID u : selected) { CompoundTag order = new CompoundTag(); order.m_128359_("Sect", id); order.m_128359_("Target", target); order.m_128359_("Mode", mode); if (leader != null) order.m_128362_("Leader", leader); order.m_128356_("Expires", server.m_129783_().m_46467_() + 24_000); map("Orders").m_128365_(u.toString(), order); } touch(id); }
    /**
     * Settles any tribute first. Gift, tribute and return orders become "return", which brings
     * cargo home; others become "return_home". The target is reset to the own sect, and a recalled
     * tribute keeps TributeCourier274 so tributeView shows it as returning. Nothing is marked
     * changed here; callers follow with touch or changed.
     */
    private void recall(UUID id) { CompoundTag order = order(id); if (order.m_128456_()) return; failTribute(order); String mode = order.m_128461_("Mode"); if (mode.equals("tribute")) order.m_128379_("TributeCourier274", true); order.m_128359_("Mode", mode.equals("gift") || mode.equals("tribute") || mode.equals("return") ? "return" : "return_home"); order.m_128359_("Target", order.m_128461_("Sect")); }
    /**
     * Any diplomatic cargo in the off hand is dropped into the world before the slot is cleared,
     * so items are not deleted with the order.
     */
    public void cancelWorker(WanderingCultivatorEntity npc) { failTribute(order(npc.m_20148_())); map("Orders").m_128473_(npc.m_20148_().toString()); if (npc.getPersistentData().m_128471_("DiplomaticCargo")) { if (!npc.m_21206_().m_41619_()) npc.m_19983_(npc.m_21206_().m_41777_()); npc.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_); npc.getPersistentData().m_128473_("DiplomaticCargo"); } changed(); }
    /**
     * Counts orders held by the member-orders subsystem as well, which is what ExpeditionGoal uses
     * to start.
     */
    public boolean ordered(UUID id) { return map("Orders").m_128441_(id.toString()) || data.memberOrders.owns(id); }

    /** True when the member holds an order in this aggregate, ignoring member orders. */
    public boolean dispatched(UUID id) { return id != null && map("Orders").m_128441_(id.toString()); }

    /**
     * A missing order yields an empty compound that is not stored, so callers check emptiness
     * before relying on writes to it.
     */
    public CompoundTag order(UUID id) { return map("Orders").m_128469_(id.toString()); }

    /** Recalls the order and points both its sect and target at the destination sect. */
    public void transferOrder(UUID id, String destination) { CompoundTag order = order(id); if (order.m_128456_()) return; recall(id); order.m_128359_("Sect", destination); order.m_128359_("Target", destination); changed(); }
    /** Combat check for the AI scan: attack/raid allow members of the target sect, follow only the leader's current foe. */
    public boolean assignedTarget(WanderingCultivatorEntity npc, LivingEntity target) { if (target == null || blocked(npc, target)) return false; if (data.memberOrders.assignedTarget(npc, target)) return true; CompoundTag order = order(npc.m_20148_()); if (order.m_128456_() || !npc.getSectId().equals(order.m_128461_("Sect"))) return false; String mode = order.m_128461_("Mode"); if (mode.equals("attack") || mode.equals("raid")) return data.isRegisteredMemberOfSect(order.m_128461_("Target"), target); if (mode.equals("follow") && order.m_128403_("Leader")) { net.minecraft.server.level.ServerPlayer player = npc.m_20194_().m_6846_().m_11259_(order.m_128342_("Leader")); return player != null && data.diplomaticManager(player, order.m_128461_("Sect")) && (player.m_21214_() == target || player.m_21188_() == target) && !data.sameSect(npc, target); } return false; }
    /**
     * True only when both sects exist and sit in different dimensions; an unknown sect gives
     * false.
     */
    private boolean otherWorld(String own, String target) { SectSavedData.SectRecord a = data.byId(own).orElse(null), b = data.byId(target).orElse(null); return a != null && b != null && !a.dimension.equals(b.dimension); }
    /**
     * Checks run in this order: membership, a bare "view" with empty reply, manager rights, then
     * revision equality, which returns "stale". "follow" and "recall" need no target. Declaring on
     * a current enemy only adds attackers. raze, vassal and annex are passed to verdict with the
     * target as war id. "hostile" drops favor by 60 and cancels alliance and offer. A gift needs
     * exactly one eligible courier. An alliance needs favor of at least 50, and it forms at once
     * when the target had offered or has no player manager; otherwise this sect's offer is
     * recorded.
     */
    public String act(net.minecraft.server.level.ServerPlayer p, String own, long revision, String action, String target, List<UUID> selected) { if (!data.isRegisteredMemberOfSect(own, p)) return "denied"; if (action.equals("view")) return ""; if (!data.diplomaticManager(p, own)) return "denied"; if (revision != revision(own)) return "stale"; if (action.equals("follow")) { if (inWar(own) || !eligible(p.f_8924_, own, selected)) return "selection"; orders(p.f_8924_, own, "", selected, p.m_20148_(), "follow"); return "ordered"; } if (action.equals("recall")) { if (pending(war(own))) return "denied"; for (String k : new HashSet<>(map("Orders").m_128431_())) if (own.equals(map("Orders").m_128469_(k).m_128461_("Sect"))) recall(UUID.fromString(k)); touch(own); return "recalled"; } if ((action.equals("declare") || action.equals("gift")) && otherWorld(own, target)) return "dimension"; if (action.equals("declare")) { if (enemies(own, target) && eligible(p.f_8924_, own, selected)) { orders(p.f_8924_, own, target, selected, p.m_20148_(), "attack"); return "ordered"; } return declare(p.f_8924_, own, target, selected, p.m_20148_()); } if (List.of("raze", "vassal", "annex").contains(action)) return verdict(p.f_8924_, own, target, action); if (data.byId(target).isEmpty() || target.equals(own) || data.isSectDestroyed(target) || inWar(own) || inWar(target)) return "denied"; CompoundTag pair = mutablePair(own, target); if (action.equals("hostile")) { pair.m_128379_("Allied", false); pair.m_128473_("Offer"); data.diplomaticFavor(own, target, -60); touch(own, target); return "saved"; } if (action.equals("gift")) { if (eligible(p.f_8924_, own, selected) && selected.size() == 1) { orders(p.f_8924_, own, target, selected, p.m_20148_(), "gift"); return "ordered"; } return "selection"; } if (!action.equals("alliance")) return "denied"; if (data.diplomaticFavor(own, target) < 50) return "favor_required"; boolean playerLed = data.diplomaticRoster(target).stream().anyMatch(row -> row.m_128471_("Player") && SectGovernance.manages(SectRole.byId(row.m_128461_("Role")))); if (own.equals(pair.m_128461_("Offer"))) return "offered"; if (target.equals(pair.m_128461_("Offer")) || !playerLed) { pair.m_128379_("Allied", true); pair.m_128473_("Offer"); touch(own, target); return "allied"; } pair.m_128359_("Offer", own); touch(own, target); return "offered"; }

    /**
     * Accepts only the pending war's winner with the matching war UUID. "vassal" sets Lord,
     * Loyalty 60, the next Due one day ahead and the current day as TributeDay274. Raze and annex
     * need data's settlement to succeed, or they return "busy"; they end the loser's tribute ties,
     * and annex moves the loser's uncollected receivable to the winner. The war is then settled
     * with reputation recorded, a 24000-tick truce and combat stopped.
     */
    public String verdict(net.minecraft.server.MinecraftServer server, String winner, String warId, String choice) { CompoundTag war = war(winner); if (!pending(war) || !winner.equals(war.m_128461_("Winner")) || !war.m_128342_("Uuid").toString().equals(warId) || !List.of("raze", "vassal", "annex").contains(choice)) return "stale"; String loser = war.m_128461_("Loser"); if (choice.equals("vassal")) { CompoundTag vassal = new CompoundTag(); vassal.m_128359_("Lord", winner); vassal.m_128405_("Loyalty", 60); vassal.m_128356_("Due", server.m_129783_().m_46467_() + 24_000); vassal.m_128356_("TributeDay274", Math.floorDiv(server.m_129783_().m_46468_(), 24_000L)); map("Vassals").m_128365_(loser, vassal); } else { if (!data.diplomaticSettlement(server, winner, loser, choice.equals("annex"))) return "busy"; endTributeRelations(loser); if (choice.equals("annex")) { map("Annexed").m_128359_(loser, winner); creditTribute(winner, map("TributeReceivable274").m_128454_(loser)); map("TributeReceivable274").m_128473_(loser); } else map("Razed").m_128379_(loser, true); SectSavedData.SectRecord old = data.byId(loser).orElse(null); if (old != null && old.corePos != null) map("RetiredArrays").m_128379_(old.dimension + ":" + old.corePos.m_121878_(), true); } war.m_128359_("State", "settled"); war.m_128359_("Verdict", choice); war.m_128356_("Settled", server.m_129783_().m_46467_()); data.recordWarReputation(winner, loser, war, server.m_129783_().m_46467_()); mutablePair(winner, loser).m_128356_("TruceUntil", server.m_129783_().m_46467_() + 24_000); cease(server, war); touch(winner, loser); return "settled"; }

    /**
     * A non-member gets only Id and Revision. Members get their war, profile, up to 256 other
     * sects with favor and alliance state, the roster with each member's order mode, their own
     * tribute view, and the last 16 ended wars; once history passes 16 the oldest summary is
     * dropped.
     */
    public CompoundTag snapshot(net.minecraft.server.level.ServerPlayer player, String id) { CompoundTag snapshot = new CompoundTag(); snapshot.m_128359_("Id", id); snapshot.m_128356_("Revision", revision(id)); if (!data.isRegisteredMemberOfSect(id, player)) return snapshot; snapshot.m_128379_("Member", true); snapshot.m_128379_("Manage", data.diplomaticManager(player, id)); snapshot.m_128365_("War", war(id).m_6426_()); snapshot.m_128365_("Profile384", data.diplomaticProfile(id)); ListTag others = new ListTag(); for (String other : data.diplomaticSectIds()) { if (!other.equals(id) && others.size() < 256) { SectSavedData.SectRecord record = data.byId(other).orElseThrow(); CompoundTag row = new CompoundTag(); row.m_128359_("Id", other); row.m_128359_("Name", record.name); row.m_128405_("Favor", data.diplomaticFavor(id, other)); row.m_128379_("Allied", pair(id, other).m_128471_("Allied")); row.m_128379_("Offer", other.equals(pair(id, other).m_128461_("Offer"))); row.m_128365_("Vassal", tributeView(other)); row.m_128365_("Profile384", data.diplomaticProfile(other)); others.add(row); } } snapshot.m_128365_("Others", others); snapshot.m_128365_("Roster", roster(data.diplomaticRoster(id))); snapshot.m_128365_("Vassal", tributeView(id)); snapshot.m_128356_("TributeReceivable274", map("TributeReceivable274").m_128454_(id)); ListTag history = new ListTag(); for (Tag tag : wars()) if (side((CompoundTag)tag, id) && !active((CompoundTag)tag) && !pending((CompoundTag)tag)) { CompoundTag old = (CompoundTag)tag; CompoundTag summary = new CompoundTag(); summary.m_128362_("Uuid", old.m_128342_("Uuid")); for (String field : List.of("A", "B", "Winner", "Loser", "State", "Verdict")) summary.m_128359_(field, old.m_128461_(field)); summary.m_128356_("Settled", old.m_128454_("Settled")); for (String field : List.of("Reputation384", "WinnerReputation384", "LoserReputation384")) if (old.m_128441_(field)) summary.m_128365_(field, old.m_128423_(field).m_6426_()); history.add(summary); if (history.size() > 16) history.remove(0); } snapshot.m_128365_("History", history); for (Tag tag : snapshot.m_128437_("Roster", 10)) { CompoundTag row = (CompoundTag)tag; row.m_128359_("Order", order(row.m_128342_("Uuid")).m_128461_("Mode")); } return snapshot; }

    public void tick(net.minecraft.server.MinecraftServer server) {
        // All the work below runs once every 20 game ticks.
        long now = server.m_129783_().m_46467_(); if (now % 20 != 0) return;
        // Member orders and tribute are advanced before wars, so tribute sees war states from
        // before this pass.
        data.memberOrders.serverTick(server);
        tickTributes(server);
        for (Tag tag : wars()) {
            CompoundTag war = (CompoundTag)tag;
            // Timeout is checked before evaluation, so a war that reaches its limit ends in a draw
            // even if it would have produced a verdict.
            if (active(war) && now - war.m_128454_("Started") >= MAX_WAR_TICKS) { draw(server, war, "timeout"); continue; }
            // A pending war lacking VerdictAt gets the current tick, so its verdict timeout starts
            // counting now.
            if (pending(war) && !war.m_128441_("VerdictAt")) { war.m_128356_("VerdictAt", now); changed(); }
            if (pending(war) && now - war.m_128454_("VerdictAt") >= VERDICT_TICKS) { draw(server, war, "verdict_timeout"); continue; }
            // Catches losses not triggered by death or core events, such as loaded data.
            if (active(war)) evaluate(server, war);
            // An evaluation can move the war to "verdict" above, so peace is only tried when it is
            // still active.
            if (active(war) && aiPeace(war, now)) { draw(server, war, "peace"); continue; }
            if (pending(war)) {
                // A winner with any player manager gets to choose the verdict itself; any other
                // winner is decided here at once.
                boolean playerLed = data.diplomaticRoster(war.m_128461_("Winner")).stream().anyMatch(row -> row.m_128471_("Player") && SectGovernance.manages(SectRole.byId(row.m_128461_("Role"))));
                if (!playerLed) {
                    SectSavedData.SectRecord a = data.byId(war.m_128461_("Winner")).orElse(null), b = data.byId(war.m_128461_("Loser")).orElse(null);
                    if (a != null && b != null)
                        verdict(server, a.id, war.m_128342_("Uuid").toString(), chooseVerdict(a.alignment, b.alignment, server.m_129783_().f_46441_.m_188503_(100)));
                    continue;
                }
                // Every 200 ticks, which is each tenth pass, managers of a player-led winner are
                // reminded with a fresh snapshot.
                if (now % 200 == 0) notifyWinner(server, war);
            }
        }
        for (String k : new HashSet<>(map("Orders").m_128431_())) {
            CompoundTag order = map("Orders").m_128469_(k);
            // Expired orders are recalled unless they carry tribute or are already heading home;
            // tribute orders expire in tickTributes and tickOrder instead.
            if (!order.m_128441_("TributeAmount274") && now > order.m_128454_("Expires") && !order.m_128461_("Mode").startsWith("return")) { recall(UUID.fromString(k)); changed(); }
        }
        // Once more than 64 wars are stored, ended wars are removed from the front until 64
        // remain. Live wars are never dropped, and the decrement after each removal re-checks the
        // entry that moved into that index.
        if (wars().size() > 64) for (int i = 0; i < wars().size() && wars().size() > 64; i++) if (!active(wars().m_128728_(i)) && !pending(wars().m_128728_(i))) wars().remove(i--);
        // Every 200 ticks exactly one sect is chosen round-robin, and floorMod keeps the index
        // valid even after the counter wraps negative.
        if (now % 200 != 0) return; List<String> ids = data.diplomaticSectIds(); if (ids.isEmpty()) return; String id = ids.get(Math.floorMod(cursor++, ids.size())); loyalty(server, id, now);
        // Outreach runs at most once per 24000 ticks per sect. The cooldown is set before the
        // player-led check, so player-led sects use it up as well.
        if (now < map("NextEvent").m_128454_(id) || inWar(id) || !data.diplomaticOutreach(id)) return; map("NextEvent").m_128356_(id, now + 24_000); changed();
        // Sects with a player manager never act on their own.
        if (data.diplomaticRoster(id).stream().anyMatch(row -> row.m_128471_("Player") && SectGovernance.manages(SectRole.byId(row.m_128461_("Role"))))) return;
        ServerLevel level = level(server, id); if (level == null) return;
        // Candidates share this sect's level, and only those not at war are considered. The squad
        // of up to four eligible members is rebuilt per candidate. Favor of at least 60 may send a
        // gift, at most -85 may declare war, and at most -50 may raid a non-ally, each with a
        // one-in-four roll. The first action taken ends the pass.
        for (String other : ids) { if (other.equals(id) || inWar(other) || level != level(server, other)) continue; List<UUID> squad = available(server, id, 4); if (squad.isEmpty()) return; int favor = data.diplomaticFavor(id, other); if (favor >= 60 && level.f_46441_.m_188503_(4) == 0) { orders(server, id, other, List.of(squad.get(0)), null, "gift"); return; } if (favor <= -85 && level.f_46441_.m_188503_(4) == 0) { declare(server, id, other, squad, null); return; } if (favor <= -50 && !pair(id, other).m_128471_("Allied") && level.f_46441_.m_188503_(4) == 0) { orders(server, id, other, List.of(squad.get(0)), null, "raid"); return; } }
    }
    /**
     * True when any player row holds a role that manages the sect.
     */
    private boolean playerLed(String id) { return data.diplomaticRoster(id).stream().anyMatch(row -> row.m_128471_("Player") && SectGovernance.manages(SectRole.byId(row.m_128461_("Role")))); }
    /**
     * AI peace needs at least 24000 ticks of war, no player manager on either side, and no
     * unexpired attack order between the two sides.
     */
    private boolean aiPeace(CompoundTag war, long now) { if (now - war.m_128454_("Started") < 24_000 || playerLed(war.m_128461_("A")) || playerLed(war.m_128461_("B"))) return false; for (String k : map("Orders").m_128431_()) { CompoundTag order = map("Orders").m_128469_(k); if (side(war, order.m_128461_("Sect")) && side(war, order.m_128461_("Target")) && order.m_128461_("Mode").equals("attack") && now < order.m_128454_("Expires")) return false; } return true; }
    /**
     * Removes assault orders aimed at either side, plus return_home orders held by roster members,
     * and counts their holders as released. Released mobs stop moving. Mobs targeting or hurt by
     * either side drop that target or memory. The war then ends as a draw without winner or loser,
     * and the pair gets a 24000-tick truce.
     */
    private void draw(net.minecraft.server.MinecraftServer server, CompoundTag war, String reason) { String a = war.m_128461_("A"), b = war.m_128461_("B"); Set<UUID> roster = ids(war.m_128437_("RosterA", 10)); roster.addAll(ids(war.m_128437_("RosterB", 10))); Set<UUID> released = new HashSet<>(); for (String k : new HashSet<>(map("Orders").m_128431_())) { CompoundTag order = map("Orders").m_128469_(k); String mode = order.m_128461_("Mode"); UUID id = UUID.fromString(k); boolean assault = (mode.equals("attack") || mode.equals("raid")) && side(war, order.m_128461_("Target")) && !order.m_128461_("Sect").equals(order.m_128461_("Target")); if (side(war, order.m_128461_("Sect")) && (assault || mode.equals("return_home") && roster.contains(id))) { released.add(id); map("Orders").m_128473_(k); } } roster.addAll(released); for (UUID id : roster) for (ServerLevel level : server.m_129785_()) if (level.m_8791_(id) instanceof Mob mob) { boolean stop = released.contains(id); if (mob.m_5448_() != null && side(war, data.sectIdOf(mob.m_5448_()))) { mob.m_6710_(null); stop = true; } if (mob.m_21188_() != null && side(war, data.sectIdOf(mob.m_21188_()))) mob.m_6703_(null); if (stop) mob.m_21573_().m_26573_(); } long now = server.m_129783_().m_46467_(); war.m_128359_("State", "settled"); war.m_128359_("Verdict", "draw"); war.m_128359_("Reason274", reason); war.m_128473_("Winner"); war.m_128473_("Loser"); war.m_128356_("Settled", now); mutablePair(a, b).m_128356_("TruceUntil", now + 24_000); touch(a, b); }
    /**
     * The raze threshold is 75 for a righteous winner over an evil loser, 55 for any evil winner,
     * and 10 otherwise; vassal takes rolls below the midpoint of that threshold and 100. Example
     * for an evil winner: 0–54 raze, 55–76 vassal, 77–99 annex. floorMod maps any int roll into
     * 0–99.
     */
    public static String chooseVerdict(SectAlignment a, SectAlignment b, int roll) { int raze = a == SectAlignment.RIGHTEOUS && b == SectAlignment.EVIL ? 75 : a == SectAlignment.EVIL ? 55 : 10; int safe = Math.floorMod(roll, 100); return safe < raze ? "raze" : safe < (100 + raze) / 2 ? "vassal" : "annex"; }
    /**
     * Returns the first limit eligible members in roster order, each checked alone, so the list
     * may be shorter or empty.
     */
    private List<UUID> available(net.minecraft.server.MinecraftServer server, String id, int limit) { List<UUID> result = new ArrayList<>(); for (CompoundTag row : data.diplomaticRoster(id)) { UUID u = row.m_128342_("Uuid"); if (eligible(server, id, List.of(u))) result.add(u); if (result.size() == limit) break; } return result; }
    /**
     * Runs when a vassal's Due has passed and it is not at war. It needs a non-player cultivator
     * of the vassal loaded in its home level, and both sects' linked storage plates loaded when
     * set. Hostile favor of -50 or below costs 10 loyalty, never below zero. Below 25 loyalty, a
     * 30 percent roll breaks the tie, drops favor to -90 and recalls the vassal's tribute
     * couriers. A destroyed lord ends the tie directly.
     */
    private void loyalty(net.minecraft.server.MinecraftServer server, String id, long now) { CompoundTag vassal = map("Vassals").m_128469_(id); if (vassal.m_128456_() || now < vassal.m_128454_("Due") || inWar(id)) return; ServerLevel home = level(server, id), recipient = level(server, vassal.m_128461_("Lord")); if (home == null || recipient == null || data.diplomaticRoster(id).stream().noneMatch(row -> !row.m_128471_("Player") && home.m_8791_(row.m_128342_("Uuid")) instanceof WanderingCultivatorEntity)) return; for (String site : List.of(id, vassal.m_128461_("Lord"))) { SectSavedData.SectRecord record = data.byId(site).orElse(null); if (record != null && record.linkedStoragePlate != null && !SectLabor.loadedHalo(level(server, site), record.linkedStoragePlate, 2)) return; } vassal.m_128356_("Due", now + 24_000); String lord = vassal.m_128461_("Lord"); if (data.isSectDestroyed(lord)) { endTributeRelation(id); return; } boolean hostile = data.diplomaticFavor(id, lord) <= -50; int loyalty = Math.max(0, vassal.m_128451_("Loyalty") - (hostile ? 10 : 0)); vassal.m_128405_("Loyalty", loyalty); if (hostile && loyalty < 25 && server.m_129783_().f_46441_.m_188503_(100) < 30) { endTributeRelation(id); data.diplomaticFavor(id, lord, -90); for (String k : map("Orders").m_128431_()) if (order(UUID.fromString(k)).m_128461_("Sect").equals(id) && order(UUID.fromString(k)).m_128461_("Mode").equals("tribute")) recall(UUID.fromString(k)); } changed(); }

    /** Spirit stones a vassal of the given scale owes per day. */
    public static int dailyTribute(SectScale scale) { return switch (scale) { case TINY -> 5; case SMALL -> 10; case MEDIUM -> 20; case LARGE -> 40; case GRAND -> 80; }; }
    /** GameTest-only override of the storage tribute is collected from and deposited to. */
    static void overrideTributeStorageForGameTest(BiFunction<ServerLevel, String, List<IItemHandler>> storage) { if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("Tribute storage override is GameTest-only"); tributeStorageForGameTest = storage; }
    /**
     * A null result from the override falls back to the sect's labor storage.
     */
    private List<IItemHandler> tributeStorage(ServerLevel level, String id) { BiFunction<ServerLevel, String, List<IItemHandler>> test = tributeStorageForGameTest; if (test != null) { List<IItemHandler> handlers = test.apply(level, id); if (handlers != null) return handlers; } return data.laborStorage(level, id); }
    /**
     * Logs and swallows runtime failures, so one bad order or sect cannot stop the others in the
     * same pass.
     */
    private static void guarded(String step, String id, Runnable work) { try { work.run(); } catch (RuntimeException error) { TeldavoCultivationMod.LOGGER.warn("[SECT-TRIBUTE274] {} aborted for {}", step, id, error); } }
    /**
     * Items that collection could not put back are kept as escrow rows, split into stacks no
     * larger than the item's maximum. The floor of one guarantees the split loop always shrinks
     * the stack.
     */
    private void keepStranded(String id, SectTributeStock.Result result) { if (result.stranded().isEmpty()) return; CompoundTag all = map("TributeEscrow274"); net.minecraft.nbt.ListTag kept = all.m_128437_(id, 10); int total = 0; for (ItemStack stack : result.stranded()) { ItemStack part = stack.m_41777_(); while (!part.m_41619_()) { ItemStack piece = part.m_41620_(Math.max(1, part.m_41741_())); total += piece.m_41613_(); kept.add(piece.m_41739_(new CompoundTag())); } } all.m_128365_(id, kept); changed(); TeldavoCultivationMod.LOGGER.warn("[SECT-TRIBUTE274] sect={} kept {} stranded items in escrow", id, total); }
    /**
     * Sums item counts over this sect's escrow rows; a sect without escrow gives zero.
     */
    long tributeEscrowCount(String id) { long total = 0; for (net.minecraft.nbt.Tag tag : map("TributeEscrow274").m_128437_(id, 10)) total += ItemStack.m_41712_((CompoundTag)tag).m_41613_(); return total; }
    /**
     * A sect is live when it is registered and not destroyed.
     */
    private boolean liveSect(String id) { return data.byId(id).isPresent() && !data.isSectDestroyed(id); }
    /**
     * Builds a copy of the vassal record with its daily amount, the lord's receivable and a
     * courier status. The first tribute order found fixes the status as "carrying" or
     * "collecting". A returning courier shows "returning" unless a tribute order appears later in
     * the scan.
     */
    private CompoundTag tributeView(String id) { CompoundTag vassal = map("Vassals").m_128469_(id).m_6426_(); if (vassal.m_128456_()) return vassal; vassal.m_128405_("Daily274", dailyTribute(SectScale.fromLevel(data.sectScaleLevel(id)))); vassal.m_128356_("Receivable274", map("TributeReceivable274").m_128454_(vassal.m_128461_("Lord"))); String status = "idle"; for (String k : map("Orders").m_128431_()) { CompoundTag order = map("Orders").m_128469_(k); if (!id.equals(order.m_128461_("Sect"))) continue; if (order.m_128461_("Mode").equals("tribute")) { status = order.m_128471_("TributeTaken274") ? "carrying" : "collecting"; break; } if (order.m_128471_("TributeCourier274") && order.m_128461_("Mode").startsWith("return")) status = "returning"; } vassal.m_128359_("Courier274", status); return vassal; }
    /**
     * Tribute couriers are recalled, which settles their amounts, before the vassal record is
     * deleted, so failTribute can still compare the lord.
     */
    private void endTributeRelation(String id) { String lord = map("Vassals").m_128469_(id).m_128461_("Lord"); for (String k : new HashSet<>(map("Orders").m_128431_())) { CompoundTag order = map("Orders").m_128469_(k); if (id.equals(order.m_128461_("Sect")) && order.m_128461_("Mode").equals("tribute")) recall(UUID.fromString(k)); } map("Vassals").m_128473_(id); touch(id, lord); }
    /**
     * Iterates over a copy of the keys, since ending a relation removes entries from the vassal
     * map.
     */
    private void endTributeRelations(String retired) { for (String id : new HashSet<>(map("Vassals").m_128431_())) if (id.equals(retired) || map("Vassals").m_128469_(id).m_128461_("Lord").equals(retired)) endTributeRelation(id); }
    /**
     * For non-negative amounts, the old value is clamped to the range zero to Long.MAX_VALUE minus
     * amount before adding, so the sum never overflows and a negative old value counts as zero.
     * Example: old -5 and amount 10 give 10.
     */
    private static long addTribute(long old, long amount) { return Math.min(Long.MAX_VALUE - amount, Math.max(0L, old)) + amount; }
    /**
     * Zero or negative credits are ignored.
     */
    private void creditTribute(String lord, long amount) { if (amount <= 0L) return; CompoundTag pending = map("TributeReceivable274"); pending.m_128356_(lord, addTribute(pending.m_128454_(lord), amount)); touch(lord); }
    /** Settles a failed tribute order once: the undelivered part goes to the lord's receivable, and an untaken amount back onto the vassal's debt. */
    private void failTribute(CompoundTag order) { int amount = order.m_128451_("TributeAmount274"); if (amount <= 0 || order.m_128471_("TributeSettled274")) return; order.m_128379_("TributeSettled274", true); creditTribute(order.m_128461_("TributeLord274"), Math.max(0, amount - order.m_128451_("TributeDelivered274"))); if (!order.m_128471_("TributeTaken274")) { CompoundTag v = map("Vassals").m_128469_(order.m_128461_("Sect")); if (v.m_128461_("Lord").equals(order.m_128461_("TributeLord274"))) v.m_128356_("Owed274", addTribute(v.m_128454_("Owed274"), amount)); } touch(order.m_128461_("Sect")); }

    /**
     * Returning couriers keep TributeCourier274, so a new tribute is not sent until the previous
     * courier's order is gone.
     */
    private boolean tributeInFlight(String id) { for (String k : map("Orders").m_128431_()) { CompoundTag order = map("Orders").m_128469_(k); if (id.equals(order.m_128461_("Sect")) && (order.m_128461_("Mode").equals("tribute") || order.m_128471_("TributeCourier274"))) return true; } return false; }
    /** Sends a courier with the day's tribute when the full amount is available in storage. */
    private boolean dispatchTribute(net.minecraft.server.MinecraftServer server, String id, String lord, long day, int amount) { ServerLevel home = level(server, id); if (home == null || home != level(server, lord) || inWar(id) || inWar(lord) || tributeInFlight(id)) return false; List<UUID> courier = available(server, id, 1); if (courier.isEmpty()) return false; boolean funded = Boolean.TRUE.equals(SectTreasuryHandler.runSerializedAuthorityMutation(home, data, id, () -> { SectTributeStock.Result probe = SectTributeStock.collect(tributeStorage(home, id), amount, true, true); keepStranded(id, probe); return probe.paid() == amount && !probe.fault(); })); if (!funded) return false; orders(server, id, lord, courier, null, "tribute"); CompoundTag order = order(courier.get(0)); order.m_128379_("TributeCourier274", true); order.m_128405_("TributeAmount274", amount); order.m_128359_("TributeLord274", lord); order.m_128356_("TributeDay274", day); order.m_128356_("Expires", server.m_129783_().m_46467_() + 48_000L); touch(id, lord); return true; }
    /** Each order and sect is handled in isolation so one failure cannot abort the rest. */
    void tickTributes(net.minecraft.server.MinecraftServer server) {
        // The tribute day is the world's day time divided by the sect day length, floored.
        long day = Math.floorDiv(server.m_129783_().m_46468_(), SectSavedData.DAY_TICKS), now = server.m_129783_().m_46467_();
        // A tribute order is recalled once it passes Expires or is two or more days older than its
        // tribute day, either sect is at war or no longer live, or the vassal now serves a
        // different lord. Orders without an amount are only checked for those other conditions.
        for (String k : new HashSet<>(map("Orders").m_128431_())) guarded("courier check", k, () -> { CompoundTag order = map("Orders").m_128469_(k); if (!order.m_128461_("Mode").equals("tribute")) return; String id = order.m_128461_("Sect"), lord = order.m_128461_("Target"); CompoundTag vassal = map("Vassals").m_128469_(id); boolean expired = order.m_128441_("TributeAmount274") && (now >= order.m_128454_("Expires") || day - order.m_128454_("TributeDay274") >= 2); if (expired || inWar(id) || inWar(lord) || !liveSect(id) || !liveSect(lord) || !vassal.m_128461_("Lord").equals(lord)) recall(UUID.fromString(k)); });
        // Each map is iterated over a key copy, because the steps can remove entries from it.
        for (String id : new HashSet<>(map("Vassals").m_128431_())) guarded("daily tribute", id, () -> accrueTribute(server, id, day));
        // Receivables are deposited into each lord's storage.
        for (String lord : new HashSet<>(map("TributeReceivable274").m_128431_())) guarded("receivable deposit", lord, () -> depositReceivable(server, lord));
        // Escrowed leftovers are retried until storage accepts them.
        for (String id : new HashSet<>(map("TributeEscrow274").m_128431_())) guarded("escrow deposit", id, () -> depositEscrow(server, id));
    }
    /** Books each elapsed day, at most MAX_TRIBUTE_CATCHUP_DAYS, as both vassal debt and lord receivable, then collects what storage can pay. */
    private void accrueTribute(net.minecraft.server.MinecraftServer server, String id, long day) { CompoundTag vassal = map("Vassals").m_128469_(id); String lord = vassal.m_128461_("Lord"); if (!liveSect(id) || !liveSect(lord)) { endTributeRelation(id); return; } if (!vassal.m_128425_("TributeDay274", 4) || day < vassal.m_128454_("TributeDay274")) { vassal.m_128356_("TributeDay274", day); touch(id, lord); } else if (day > vassal.m_128454_("TributeDay274")) { long elapsed = day - vassal.m_128454_("TributeDay274"), days = Math.min(MAX_TRIBUTE_CATCHUP_DAYS, elapsed); int amount = dailyTribute(SectScale.fromLevel(data.sectScaleLevel(id))); vassal.m_128356_("TributeDay274", day); boolean courier; try { courier = dispatchTribute(server, id, lord, day, amount); } catch (RuntimeException error) { courier = false; TeldavoCultivationMod.LOGGER.warn("[SECT-TRIBUTE274] courier dispatch aborted for {}", id, error); } for (long d = courier ? 1 : 0; d < days; d++) { vassal.m_128356_("Owed274", addTribute(vassal.m_128454_("Owed274"), amount)); creditTribute(lord, amount); } if (elapsed > days) { vassal.m_128356_("SkippedDays274", addTribute(vassal.m_128454_("SkippedDays274"), elapsed - days)); vassal.m_128356_("SkippedAt274", day); TeldavoCultivationMod.LOGGER.info("[SECT-TRIBUTE274] sect={} day={} skippedDays={} creditedDays={}", id, day, elapsed - days, days); } touch(id, lord); } ServerLevel home = level(server, id); long owed = vassal.m_128454_("Owed274"); if (home != null && owed > 0L) SectTreasuryHandler.runSerializedAuthorityMutation(home, data, id, () -> { SectTributeStock.Result paid = SectTributeStock.collect(tributeStorage(home, id), owed); keepStranded(id, paid); if (paid.paid() > 0L) { vassal.m_128356_("Owed274", owed - paid.paid()); touch(id, lord); } return paid.paid(); }); }
    /**
     * A non-positive receivable is simply removed. Otherwise up to the pending amount is deposited
     * under the sect's serialized treasury mutation, and a partial deposit leaves the rest for a
     * later pass. Example: 30 pending and 12 inserted leaves 18.
     */
    private void depositReceivable(net.minecraft.server.MinecraftServer server, String lord) { long pending = map("TributeReceivable274").m_128454_(lord); if (pending <= 0L) { map("TributeReceivable274").m_128473_(lord); return; } ServerLevel home = level(server, lord); if (home == null) return; SectTreasuryHandler.runSerializedAuthorityMutation(home, data, lord, () -> { long inserted = SectTributeStock.deposit(tributeStorage(home, lord), pending, false); if (inserted > 0L) { if (pending > inserted) map("TributeReceivable274").m_128356_(lord, pending - inserted); else map("TributeReceivable274").m_128473_(lord); touch(lord); } return inserted; }); }
    /**
     * Each escrow row is offered to every storage handler in turn, and a handler that throws is
     * skipped. Rows left over replace the escrow. When nothing moved, nothing is changed or saved,
     * and the result is the count of items moved.
     */
    private void depositEscrow(net.minecraft.server.MinecraftServer server, String id) { ServerLevel home = level(server, id); if (home == null) return; SectTreasuryHandler.runSerializedAuthorityMutation(home, data, id, () -> { net.minecraft.nbt.ListTag kept = map("TributeEscrow274").m_128437_(id, 10), left = new net.minecraft.nbt.ListTag(); List<IItemHandler> storage = tributeStorage(home, id); long before = 0, after = 0; for (net.minecraft.nbt.Tag row : kept) { ItemStack stack = ItemStack.m_41712_((CompoundTag)row); before += stack.m_41613_(); for (IItemHandler handler : storage) { if (stack.m_41619_()) break; try { stack = SectStock.insert(handler, stack.m_41777_(), false); } catch (RuntimeException error) { TeldavoCultivationMod.LOGGER.warn("[SECT-TRIBUTE274] escrow handler threw for {}", id, error); } } if (!stack.m_41619_()) { after += stack.m_41613_(); left.add(stack.m_41739_(new CompoundTag())); } } if (after == before) return 0L; if (left.isEmpty()) map("TributeEscrow274").m_128473_(id); else map("TributeEscrow274").m_128365_(id, left); changed(); return before - after; }); }
    /**
     * Member orders take over when present. Tribute orders mark the courier, note taken cargo and
     * recall on expiry. An order whose sect no longer matches the NPC, or whose holder is no
     * longer a living member, is settled and deleted. Couriers go to courier. return_home ends
     * within 4 blocks of home. follow attacks the leader's foe within 24 blocks. Attack and raid
     * pick the nearest target-sect member within 20 blocks every 20 ticks, and otherwise besiege
     * the enemy core for 100 ticks at close range before breaking it.
     */
    public void tickOrder(WanderingCultivatorEntity npc) { if (!(npc.m_9236_() instanceof ServerLevel level)) return; if (data.memberOrders.owns(npc.m_20148_())) { data.memberOrders.tick(npc); return; } CompoundTag order = order(npc.m_20148_()); if (order.m_128456_()) return; if (order.m_128461_("Mode").equals("tribute")) { order.m_128379_("TributeCourier274", true);if (npc.getPersistentData().m_128471_("DiplomaticCargo")) order.m_128379_("TributeTaken274", true); long day = Math.floorDiv(level.m_7654_().m_129783_().m_46468_(), SectSavedData.DAY_TICKS); if (order.m_128441_("TributeAmount274") && (level.m_7654_().m_129783_().m_46467_() >= order.m_128454_("Expires") || day - order.m_128454_("TributeDay274") >= 2)) recall(npc.m_20148_()); } String own = order.m_128461_("Sect"), target = order.m_128461_("Target"), mode = order.m_128461_("Mode"); if (!own.equals(npc.getSectId()) || !data.laborMemberLiving(own, npc.m_20148_())) { failTribute(order); map("Orders").m_128473_(npc.m_20148_().toString()); changed(); return; } if (mode.equals("gift") || mode.equals("tribute") || mode.equals("return")) { courier(npc, order); return; } if (mode.equals("return_home")) { SectSavedData.SectRecord home = data.byId(own).orElse(null); if (home == null) return; if (npc.m_20238_(Vec3.m_82512_(home.center)) < 16) { map("Orders").m_128473_(npc.m_20148_().toString()); changed(); } else step(npc, home.center); return; } if (mode.equals("follow")) { net.minecraft.server.level.ServerPlayer player = order.m_128403_("Leader") ? level.m_7654_().m_6846_().m_11259_(order.m_128342_("Leader")) : null; if (player == null || player.m_9236_() != level || !data.diplomaticManager(player, own)) return; LivingEntity enemy = player.m_21214_(); if (enemy == null || !enemy.m_6084_()) enemy = player.m_21188_(); if (enemy != null && npc.m_20280_(enemy) < 576 && !data.sameSect(npc, enemy) && !blocked(npc, enemy)) npc.m_6710_(enemy); if (npc.m_5448_() == null && npc.m_20280_(player) > 9) step(npc, player.m_20183_()); return; } SectSavedData.SectRecord record = data.byId(target).orElse(null); if (record == null || data.isSectDestroyed(target) || level != level(level.m_7654_(), target)) return; if (mode.equals("attack") && !active(war(own))) return; if (npc.f_19797_ % 20 == 0) { List<LivingEntity> enemies = level.m_6443_(LivingEntity.class, npc.m_20191_().m_82400_(20), entity -> entity != npc && entity.m_6084_() && data.isRegisteredMemberOfSect(target, entity) && npc.canUseCombatTarget(entity)); enemies.sort(Comparator.comparingDouble(npc::m_20280_)); if (!enemies.isEmpty()) npc.m_6710_(enemies.get(0)); } if (npc.m_5448_() != null) return; BlockPos core = data.managementCorePos(target); if (core == null) return; if (npc.m_20238_(Vec3.m_82512_(core)) <= 9 && mayBreakCore(level, core, npc)) { int siege = order.m_128451_("SiegeTicks") + 1; order.m_128405_("SiegeTicks", siege); npc.m_21011_(InteractionHand.MAIN_HAND, true); if (siege >= 100) { level.m_46953_(core, true, npc); order.m_128473_("SiegeTicks"); } data.m_77762_(); } else step(npc, core); }
    /**
     * Moves in hops of at most 12 blocks toward the target and stops within 2. A hop is only
     * attempted when the area around its landing block is loaded.
     */
    private static void step(WanderingCultivatorEntity npc, BlockPos target) { Vec3 delta = Vec3.m_82539_(target).m_82546_(npc.m_20182_()); double distance = delta.m_82553_(); if (distance < 2) return; Vec3 next = npc.m_20182_().m_82549_(delta.m_82490_(Math.min(12, distance) / distance)); BlockPos pos = BlockPos.m_274446_(next); if (SectLabor.loadedHalo((ServerLevel)npc.m_9236_(), pos, 1)) npc.navigateToResidentBlock(next.f_82479_, next.f_82480_, next.f_82481_, 1); }
    /** Simulated insert: whether the handler would take any of the held stack. */
    private static boolean courierFits(IItemHandler handler, ItemStack held) { try { return SectStock.insert(handler, held, true).m_41613_() < held.m_41613_(); } catch (RuntimeException error) { TeldavoCultivationMod.LOGGER.warn("[SECT-TRIBUTE274] courier capacity check threw", error); return false; } }
    /**
     * Gift cargo that is not spirit stones turns the order into a return. A return with nothing
     * carried becomes return_home. Carriers head to the target and empty-handed couriers to home
     * storage, only within the same level, and at most 32 handlers are examined.
     */
    private void courier(WanderingCultivatorEntity npc, CompoundTag order) { ServerLevel level = (ServerLevel)npc.m_9236_(); boolean carrying = npc.getPersistentData().m_128471_("DiplomaticCargo"); if (carrying && !giftMaterial(npc.m_21206_()) && order.m_128461_("Mode").equals("gift")) { order.m_128359_("Mode", "return"); order.m_128359_("Target", order.m_128461_("Sect")); changed(); } boolean returning = order.m_128461_("Mode").equals("return"); if (returning && !carrying) { order.m_128359_("Mode", "return_home"); changed(); return; } String destination = carrying ? order.m_128461_("Target") : order.m_128461_("Sect"); if (level != level(level.m_7654_(), destination)) return; List<IItemHandler> storage = data.laborStorage(level, destination); int checked = 0; for (IItemHandler handler : storage) {
        // Delivers to the first handler with room, reached through its stand position, inside the
        // destination's serialized mutation. Stored counts add to TributeDelivered274, and stones
        // brought back from a taken tribute go back onto the vassal's debt. Once the cargo is
        // fully stored, a tribute is marked settled and adds 15 loyalty, capped at 100; a gift,
        // but not a return, adds 15 favor. The order then becomes return_home.
        if (++checked > 32) break; BlockPos pos = StorageNetwork.positionOf(handler); if (pos == null) continue; if (carrying) { ItemStack held = npc.m_21206_(); if (held.m_41619_() || !courierFits(handler, held)) continue; BlockPos stand = SectLabor.standAt(level, pos); if (stand == null) continue; if (!SectLabor.approach(npc, stand)) return; ItemStack rest = SectTreasuryHandler.runSerializedAuthorityMutation(level, data, destination, () -> { int before = npc.m_21206_().m_41613_(); ItemStack remaining; try { remaining = SectStock.insert(handler, npc.m_21206_().m_41777_(), false); } catch (RuntimeException error) { TeldavoCultivationMod.LOGGER.warn("[SECT-TRIBUTE274] courier delivery handler threw for {}", destination, error); remaining = npc.m_21206_().m_41777_(); } int stored = before - remaining.m_41613_(); if (order.m_128461_("Mode").equals("tribute") && order.m_128441_("TributeAmount274")) order.m_128405_("TributeDelivered274", order.m_128451_("TributeDelivered274") + stored); if (stored > 0 && order.m_128461_("Mode").equals("return") && order.m_128441_("TributeAmount274") && order.m_128471_("TributeTaken274")) { CompoundTag v = map("Vassals").m_128469_(order.m_128461_("Sect")); if (!v.m_128456_() && v.m_128461_("Lord").equals(order.m_128461_("TributeLord274"))) { v.m_128356_("Owed274", addTribute(v.m_128454_("Owed274"), stored)); touch(order.m_128461_("Sect")); } } npc.m_21008_(InteractionHand.OFF_HAND, remaining); data.m_77762_(); return remaining; }); if (rest.m_41619_()) { npc.getPersistentData().m_128473_("DiplomaticCargo"); npc.m_21011_(InteractionHand.OFF_HAND, true); if (order.m_128461_("Mode").equals("tribute")) { order.m_128379_("TributeSettled274", true); CompoundTag vassal = map("Vassals").m_128469_(order.m_128461_("Sect")); if (vassal.m_128461_("Lord").equals(order.m_128461_("Target"))) vassal.m_128405_("Loyalty", Math.min(100, vassal.m_128451_("Loyalty") + 15)); } else if (!returning) data.diplomaticFavor(order.m_128461_("Sect"), order.m_128461_("Target"), data.diplomaticFavor(order.m_128461_("Sect"), order.m_128461_("Target")) + 15); order.m_128359_("Mode", "return_home"); touch(order.m_128461_("Sect"), order.m_128461_("Target")); } return; }
        // Takes exactly the tribute amount from the vassal's storage into the off hand, at most
        // once per order. A short collection, an occupied hand or an already-taken tribute fails,
        // and the courier is recalled, which books the amount again.
        if (order.m_128461_("Mode").equals("tribute") && order.m_128441_("TributeAmount274")) { BlockPos stand = SectLabor.standAt(level, pos); if (stand == null) continue; if (!SectLabor.approach(npc, stand)) return; int amount = order.m_128451_("TributeAmount274"); boolean paid = Boolean.TRUE.equals(SectTreasuryHandler.runSerializedAuthorityMutation(level, data, destination, () -> { if (!npc.m_21206_().m_41619_() || order.m_128471_("TributeTaken274")) return false; SectTributeStock.Result taken = SectTributeStock.collect(tributeStorage(level, destination), amount, true, false); keepStranded(destination, taken); if (taken.paid() != amount) return false; npc.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), amount)); npc.getPersistentData().m_128379_("DiplomaticCargo", true); order.m_128379_("TributeTaken274", true); touch(destination); return true; })); if (!paid) recall(npc.m_20148_()); return; }
        // The gift needs a slot whose simulated extract yields four gift stones. After
        // approaching, the check is repeated inside the serialized mutation before the real
        // extract, so a slot changed meanwhile is refused. A real extract that differs turns the
        // order into a return.
        for (int i : SectStock.slots(handler)) { ItemStack item = handler.extractItem(i, 4, true); if (item.m_41613_() == 4 && giftMaterial(item)) { BlockPos stand = SectLabor.standAt(level, pos); if (stand == null) continue; if (!SectLabor.approach(npc, stand)) return; int slot = i; SectTreasuryHandler.runSerializedAuthorityMutation(level, data, destination, () -> { if (!npc.m_21206_().m_41619_() || npc.getPersistentData().m_128471_("DiplomaticCargo")) return false; ItemStack preview = handler.extractItem(slot, 4, true); if (preview.m_41613_() != 4 || !giftMaterial(preview)) return false; ItemStack take = handler.extractItem(slot, 4, false); if (take.m_41619_()) return false; npc.m_21008_(InteractionHand.OFF_HAND, take); npc.getPersistentData().m_128379_("DiplomaticCargo", true); if (take.m_41613_() != 4 || !giftMaterial(take)) { order.m_128359_("Mode", "return"); order.m_128359_("Target", order.m_128461_("Sect")); } npc.m_21011_(InteractionHand.OFF_HAND, true); data.m_77762_(); return true; }); return; } } }
    }
    /** Goal that carries out the NPC's accepted diplomatic order. */
    public static final class ExpeditionGoal extends Goal {
        /**
         * Claims movement and look control while it runs.
         */
        private final WanderingCultivatorEntity npc; public ExpeditionGoal(WanderingCultivatorEntity npc) { this.npc = npc; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        /**
         * Runs only on the server, with no current combat target, outside soul state and control
         * suppression, and while the NPC holds an order here or in member orders.
         */
        @Override public boolean m_8036_() { return npc.m_9236_() instanceof ServerLevel level && npc.m_5448_() == null && !npc.isNpcSoulState() && !npc.isCombatActionSuppressedByControl() && SectSavedData.get(level).diplomacy.ordered(npc.m_20148_()); }
        /**
         * Ticks every game tick, so pathing and siege counters advance each tick.
         */
        @Override public boolean m_183429_() { return true; }
        /**
         * Looks up the level's saved data each tick, since the goal keeps no reference to it.
         */
        @Override public void m_8037_() { SectSavedData.get((ServerLevel)npc.m_9236_()).diplomacy.tickOrder(npc); }
        /**
         * On stop, member orders are suspended; orders in this class stay in place.
         */
        @Override public void m_8041_() { if (npc.m_9236_() instanceof ServerLevel level) SectSavedData.get(level).memberOrders.suspend(npc); }
        @Override public void m_8056_() {
            npc.m_8127_(); if (npc.m_5803_()) npc.m_5796_(); }
    }
}
