/*
 * Runs sect tower trials. A manager sends a sect worker cultivator to a tower gate courtyard, and
 * the worker walks there. While "inside", the worker exists only as saved entity data. After a
 * timed stay it reappears with an outcome of success, retreat or death that was rolled in advance.
 * All state lives in one compound tag: trips keyed by member UUID, per-sect accounts with history
 * and revision, and per-member receipts and lease counters. The sect saved-data owner is signalled
 * after every change. configure creates a queued trip, the per-NPC tick walks it to the gate stand
 * and calls depart, the per-server tick calls materialize once ReturnAt passes, returning delivers
 * cargo to sect storage, and finish records history and removes the trip.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.SectStructureCoreBlockEntity;
import com.teldavo.cultivation.block.formation.StorageNetwork;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.tower.TowerLedger;
import com.teldavo.cultivation.cultivation.tower.TowerRewards;
import com.teldavo.cultivation.cultivation.tower.TowerRuntime;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectTreasuryHandler;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.RejuvenationPillItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.tianji.TianjiCultivationRank;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.IItemHandler;

public final class SectTowerTrial {
    /**
     * LEASE is the key under which an NPC's persistent data holds the lease number it was last
     * stamped with. SITE_TYPE filters facility sites to tower gate courtyards.
     */
    public static final String LEASE = "SectTowerTrialLease388", SITE_TYPE = "tower_gate_courtyard";
    /**
     * MAX_ACTIVE caps concurrent trips per sect when sending. HISTORY caps the entries kept in
     * each sect's history list, which finish keeps newest first.
     */
    public static final int MAX_ACTIVE = 4, HISTORY = 16;
    /**
     * Ticks between a member's last departure and the next allowed send. At 20 ticks per second
     * this is twenty minutes of play.
     */
    public static final long COOLDOWN = 24000L;
    /**
     * Damage type materialize uses to kill a cultivator whose rolled outcome is death.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(
            Registries.f_268580_, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "tower_trial"));
    /**
     * Qi layers used for the four anchor slots of the Qi Refining realm, in place of sub-stage
     * indexes.
     */
    private static final long[] QI_ANCHORS = {1, 4, 8, 11};
    /**
     * Rank-score threshold table, built lazily and then cached; see anchors().
     */
    private static double[] anchors;
    /**
     * Owning sect data. changed() signals it after each mutation of root, and facilities, skills,
     * diplomacy and workforce state are read through it.
     */
    final SectSavedData data;
    /**
     * All persisted trial state, replaced as a whole by load.
     */
    private CompoundTag root = new CompoundTag();
    /**
     * Round-robin position into the trip keys for tick(MinecraftServer). It grows without reset
     * and is reduced with floorMod against the current key count.
     */
    private int tripCursor;
    /**
     * Budget bookkeeping for the per-NPC tick: the server tick the budget belongs to, and the
     * nanoTime at which it began.
     */
    private long budgetTick = -1L, budgetStart;
    /**
     * Number of walkers counted against the current budget tick.
     */
    private int used;
    /**
     * Per-walker progress tracker. It holds the best squared distance to the stand so far, the
     * tick that best was set (-1 before the first sample), the tick a detour ends, and how many
     * detours were tried.
     */
    private static final class Walk {
        double best = Double.MAX_VALUE; long since = -1L, detourUntil; int attempt;
    }
    /**
     * Weak keys let an unloaded or discarded NPC entity drop its tracker without explicit cleanup.
     * tick also removes the tracker on arrival.
     */
    private final Map<WanderingCultivatorEntity, Walk> walks = new WeakHashMap<>();

    public SectTowerTrial(SectSavedData data) { this.data = data; }

    /**
     * Content with an unrecognised schema is kept as it is; known() then decides whether any logic
     * runs.
     */
    public void load(CompoundTag saved) { root = saved.m_6426_(); }
    /**
     * Schema 1 is written only when the data is understood, so a tag with a higher schema goes
     * back out unchanged.
     */
    public CompoundTag save() {
        CompoundTag tag = root.m_6426_(); if (known()) tag.m_128405_("Schema", 1); return tag;
    }
    /**
     * A missing Schema reads as 0, so fresh data counts as known. Any value above 1 disables
     * configure, both ticks and death handling.
     */
    public boolean known() { return root.m_128451_("Schema") <= 1; }
    private void changed() { data.m_77762_(); }
    /**
     * Puts an empty compound under key when the key is absent or holds a non-compound (type id 10
     * is compound), then returns the stored child. Writes through the result therefore land inside
     * root.
     */
    private static CompoundTag child(CompoundTag parent, String key) {
        if (!parent.m_128425_(key, 10)) parent.m_128365_(key, new CompoundTag());
        return parent.m_128469_(key);
    }
    private CompoundTag trips() { return child(root, "Trips"); }
    /**
     * Per-sect account holding Revision, Paused and History, created on demand.
     */
    private CompoundTag account(String id) { return child(child(root, "Sects"), id); }
    /**
     * Unlike account and child, the read-only accessors here go through plain lookups and add
     * nothing to root. Missing entries read as an empty tag, 0 or false.
     */
    public CompoundTag receipt(UUID member) {
        return root.m_128469_("Receipts").m_128469_(member.toString()).m_6426_();
    }
    public long revision(String id) { return root.m_128469_("Sects").m_128469_(id).m_128454_("Revision"); }
    public boolean paused(String id) { return root.m_128469_("Sects").m_128469_(id).m_128471_("Paused"); }
    public boolean busy(UUID member) { return root.m_128469_("Trips").m_128441_(member.toString()); }
    /**
     * Parked means the body is saved inside the trip and no live entity should represent it.
     */
    public boolean away(UUID member) { return trip(member).m_128471_("Parked"); }
    public boolean carrying(UUID member) {
        CompoundTag trip = trip(member);
        return trip.m_128461_("Phase").equals("returning") && !trip.m_128437_("Cargo", 10).isEmpty();
    }
    public CompoundTag trip(UUID member) { return root.m_128469_("Trips").m_128469_(member.toString()); }
    /**
     * Highest lease issued for a member, 0 if none was ever issued.
     */
    long lease(UUID member) { return root.m_128469_("Leases").m_128454_(member.toString()); }
    /**
     * Leases only increase, so each new stamp outdates every earlier body of that member.
     */
    private long nextLease(UUID member) {
        long next = lease(member) + 1L; child(root, "Leases").m_128356_(member.toString(), next); changed(); return next;
    }
    /**
     * Only annexing a sect into itself is refused.
     */
    boolean canAnnex(String from, String to) { return !from.equals(to); }

    /**
     * Merges one sect's trial account into another. The source's history entries are appended
     * after the target's own until HISTORY entries exist. The revision becomes one more than the
     * larger of the two, so clients holding either old value see a stale mismatch. The source
     * account is removed and trips homed at from are rehomed. Nothing changes when from has no
     * account.
     */
    void annex(String from, String to) {
        CompoundTag sects = child(root, "Sects");
        if (!sects.m_128425_(from, 10)) return;
        CompoundTag target = child(sects, to), source = sects.m_128469_(from);
        ListTag history = target.m_128437_("History", 10);
        for (Tag entry : source.m_128437_("History", 10)) {
            if (history.size() >= HISTORY) break;
            history.add(entry.m_6426_());
        }
        target.m_128365_("History", history);
        target.m_128356_("Revision", Math.max(target.m_128454_("Revision"), source.m_128454_("Revision")) + 1L);
        sects.m_128473_(from);
        for (String key : trips().m_128431_()) {
            CompoundTag trip = trips().m_128469_(key);
            if (from.equals(trip.m_128461_("Home"))) trip.m_128359_("Home", to);
        }
        changed();
    }

    /**
     * Drops only the account. Trips homed at id are left for tick or finish to handle.
     */
    void retire(String id) { child(root, "Sects").m_128473_(id); changed(); }

    /**
     * Decides whether a loaded body may exist. With no trip, a body without a stamp, or with a
     * stamp at least the stored lease, passes; older stamps fail. A parked trip holds the body in
     * its data, so every live copy fails. In other phases only the exact current lease passes:
     * with a stored lease of 5, a stamp of 4 is rejected.
     */
    public boolean admit(WanderingCultivatorEntity npc) {
        CompoundTag trip = trip(npc.m_20148_());
        if (trip.m_128456_()) return !npc.getPersistentData().m_128441_(LEASE)
                || npc.getPersistentData().m_128454_(LEASE) >= lease(npc.m_20148_());
        if (trip.m_128471_("Parked")) return false;
        return npc.getPersistentData().m_128454_(LEASE) == lease(npc.m_20148_());
    }

    /**
     * Finds the level whose dimension id string matches the sect's recorded dimension. Returns
     * null for an unknown sect or when no loaded level matches.
     */
    private ServerLevel home(MinecraftServer server, String id) {
        SectSavedData.SectRecord sect = data.byId(id).orElse(null);
        if (sect == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(sect.dimension)) return level;
        }
        return null;
    }

    /**
     * First facility site of the sect with this key that is also a tower gate courtyard, or null.
     */
    public SectFacilities.Site site(ServerLevel level, String id, String key) {
        return data.facilities.sites(level, id).stream()
                .filter(site -> site.key().equals(key) && site.type().equals(SITE_TYPE)).findFirst().orElse(null);
    }

    /**
     * Standing spot in front of a finished tower gate: cell (6, 3, 6) of the construction plan,
     * turned into world coordinates from the core's site and facing. Returns null when the site or
     * its core is missing, loadedHalo fails around the core, the core is incomplete or of another
     * kind, or loadedHalo fails within 2 of the stand.
     */
    public static BlockPos gateStand(ServerLevel level, SectFacilities.Site site) {
        if (site == null || site.constructionCore() == null
                || !SectLabor.loadedHalo(level, site.constructionCore(), 0)) return null;
        if (!(level.m_7702_(site.constructionCore()) instanceof SectStructureCoreBlockEntity core)
                || !core.complete() || core.kind() != SectConstructionPlan.Kind.TOWER_GATE) return null;
        SectConstructionPlan plan = core.plan();
        BlockPos pos = plan.world(core.site(), core.facing(), plan.index(6, 3, 6));
        return SectLabor.loadedHalo(level, pos, 2) ? pos : null;
    }

    /**
     * Highest floor a sect may send workers to: the floors its tower trial master has completed in
     * the tower ledger, clamped to 0..9. It is zero with no master or an unknown ledger schema,
     * and then every send is floor_locked.
     */
    public int leaderFloors(MinecraftServer server, String id) {
        UUID master = data.towerTrialMaster(id);
        if (master == null) return 0;
        TowerLedger ledger = TowerRuntime.ledger(server);
        if (!ledger.knownSchema()) return 0;
        return Math.max(0, Math.min(9, ledger.completed(master)));
    }

    /**
     * Counts every trip homed at the sect, whatever its phase, including parked and returning
     * ones.
     */
    private int active(String id) {
        int count = 0;
        for (String key : trips().m_128431_()) if (id.equals(trips().m_128469_(key).m_128461_("Home"))) count++;
        return count;
    }

    /**
     * Breakdown of a trial estimate. It holds the score parts, their sum as margin, percentage
     * chances of death, success and retreat adding to 100, the duration in ticks, and whether the
     * cultivator has a rank at all.
     */
    public record Evaluation(int realm, int equipment, int technique, int treasure, int skill,
                             int pills, int pillCount, int margin, int death, int success,
                             int retreat, int duration, boolean eligible) {
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Realm", realm); tag.m_128405_("Equipment", equipment);
            tag.m_128405_("Technique", technique); tag.m_128405_("Treasure", treasure);
            tag.m_128405_("Skill", skill); tag.m_128405_("Pills", pills);
            tag.m_128405_("PillCount", pillCount); tag.m_128405_("Margin", margin);
            tag.m_128405_("Death", death); tag.m_128405_("Success", success);
            tag.m_128405_("Retreat", retreat); tag.m_128405_("Duration", duration);
            tag.m_128379_("Eligible", eligible); return tag;
        }
    }

    /**
     * Builds 40 thresholds, four per realm for Realm.values() entries 1 through 10, stored at
     * index (order - 1) * 4 + stage. Qi Refining uses layers 1, 4, 8 and 11. Realms with
     * sub-stages use stages 0..3, and the others repeat their stage-0 score four times. Being
     * synchronized, concurrent first calls build a single shared table.
     */
    private static synchronized double[] anchors() {
        if (anchors != null) return anchors;
        double[] table = new double[40];
        for (int order = 1; order <= 10; order++) for (int stage = 0; stage < 4; stage++) {
            Realm realm = Realm.values()[order];
            table[(order - 1) * 4 + stage] = realm == Realm.QI_REFINING
                    ? TianjiCultivationRank.score(realm, 0, QI_ANCHORS[stage])
                    : TianjiCultivationRank.score(realm, 0, realm.hasSubStages() ? stage : 0L);
        }
        return anchors = table;
    }

    // Index of the highest anchor the cultivator's rank score reaches; -1 for mortals.
    public static int position(Realm realm, int tribulation, long layer, SubStage stage) {
        if (realm == Realm.MORTAL) return -1;
        // Qi Refining is scored by layer; every other realm is scored by sub-stage ordinal.
        double score = TianjiCultivationRank.score(
                realm, tribulation, realm == Realm.QI_REFINING ? layer : stage.ordinal());
        double[] table = anchors();
        // Counts anchors at or below the score, with a tiny tolerance, starting from -1. Reaching
        // five anchors gives 4. A non-mortal score below every anchor leaves -1, which is lifted
        // to 0.
        int p = -1;
        for (double item : table) if (item <= score + 1.0E-9) p++;
        return Math.max(0, p);
    }

    /**
     * Anchor index a floor is matched against. Floor 1 gives 5 and floor 9 gives 37, so each floor
     * moves four anchors, one realm's worth.
     */
    public static int bossPosition(int floor) { return floor * 4 + 1; }

    /**
     * Tiered equipment scores its tier ordinal plus one. Untiered armor or tiered-item stacks
     * score 1, and empty or other stacks score 0.
     */
    static int equipmentPoints(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        ItemTier tier = NpcEquipmentRules.equipmentTier(stack);
        if (tier != null) return tier.ordinal() + 1;
        return stack.m_41720_() instanceof ArmorItem || stack.m_41720_() instanceof TieredItem ? 1 : 0;
    }

    /**
     * Only rejuvenation pills of tier ordinal 0..3 count, worth 4, 6, 8 or 10 points.
     */
    static int rejuvenationPoints(ItemStack stack) {
        return stack.m_41720_() instanceof RejuvenationPillItem pill && pill.tier().ordinal() <= 3
                ? 4 + 2 * pill.tier().ordinal() : 0;
    }

    /**
     * Matches the exact PillItem class, so no subclass of it scores here. Each pill is worth 2
     * plus its tier ordinal.
     */
    static int qiPillPoints(ItemStack stack) {
        return stack.m_41720_() instanceof PillItem pill && stack.m_41720_().getClass() == PillItem.class
                ? 2 + pill.tier().ordinal() : 0;
    }

    /**
     * Base length is 2400 + 600 * floor ticks before the skill adjustment: floor 1 starts at 3000
     * and floor 9 at 7800.
     */
    public static int duration(int floor, int skill) {
        return SectWorkshopOrders.duration(2400 + 600 * floor, skill);
    }

    /**
     * Scores a cultivator against a floor. The realm part is 6 per anchor above or below the
     * floor's boss, plus 20, clamped to ±60: rank 5 on floor 1 gives 20, rank 3 gives 8.
     * Equipment, techniques and treasures are summed and capped at 30, 20 and 20. Combat skill
     * 0..5 adds 4 per level. With consume false the inventory is left untouched, which lets
     * snapshot show previews.
     */
    public Evaluation evaluate(WanderingCultivatorEntity npc, int floor, boolean consume) {
        int rank = position(npc.getRealm(), npc.getLooseImmortalTribulations(),
                npc.qiLayer(), npc.getSubStage());
        int skill = Math.max(0, Math.min(5, data.workSkills.level(npc.m_20148_(), SectWorkSkills.Skill.COMBAT)));
        int realm = Math.max(-60, Math.min(60, 6 * (rank - bossPosition(floor)) + 20));
        int equipment = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                EquipmentSlot.FEET, EquipmentSlot.MAINHAND}) equipment += equipmentPoints(npc.m_6844_(slot));
        for (int i = 0; i < 4; i++) equipment += equipmentPoints(npc.getCultivationAccessorySlot(i));
        equipment = Math.min(30, equipment);
        int technique = 0;
        // Each active technique adds its grade rank, capped at 6, plus one.
        for (Technique active : npc.activeTechniques()) technique += Math.min(6, active.grade().rank()) + 1;
        technique = Math.min(20, technique);
        int treasure = 0;
        for (int i = 0; i < 4; i++) {
            ItemStack stack = npc.getCultivationTreasureSlot(i);
            // Each filled treasure slot, and the natal treasure below, adds its artifact grade
            // rank plus one.
            if (!stack.m_41619_()) treasure += ArtifactGradeData.grade(stack).rank() + 1;
        }
        ItemStack natal = npc.getCultivationNatalTreasure();
        if (!natal.m_41619_()) treasure += ArtifactGradeData.grade(natal).rank() + 1;
        treasure = Math.min(20, treasure);
        int skillScore = skill * 4;
        // Pills only fill the gap up to 40: picking stops as soon as base plus pills reaches 40.
        int base = realm + equipment + technique + treasure + skillScore, pills = 0, count = 0;
        SimpleContainer inventory = npc.m_35311_();
        // Working copy of the stack counts. Repeated picks from one slot are limited by its size
        // even when nothing is consumed.
        int[] available = new int[inventory.m_6643_()];
        for (int i = 0; i < available.length; i++) available[i] = inventory.m_8020_(i).m_41613_();
        // Category 0 takes up to three rejuvenation pills and category 1 up to two qi pills. Each
        // pick is the highest-scoring slot with stock left, and ties go to the lowest slot. With
        // base 30 and a 10-point pill available, one pill reaches 40 and ends both categories.
        for (int category = 0; category < 2; category++) for (int used = 0, limit = category == 0 ? 3 : 2;
             used < limit && base + pills < 40; used++) {
            int best = -1, points = 0;
            for (int i = 0; i < available.length; i++) if (available[i] > 0) {
                ItemStack stack = inventory.m_8020_(i);
                int value = category == 0 ? rejuvenationPoints(stack) : qiPillPoints(stack);
                if (value > points) { points = value; best = i; }
            }
            if (best < 0) break;
            available[best]--; pills += points; count++;
            if (consume) inventory.m_8020_(best).m_41774_(1);
        }
        // Runs once after consumption, and only when at least one pill was taken.
        if (consume && count > 0) inventory.m_6596_();
        int margin = base + pills;
        // Death falls by 1 per 2 points of margin, clamped to 0..40. Success is 50 + margin
        // clamped to 5..95, then cut so death plus success stays within 100; retreat is the rest.
        // Margin 20 gives 5/70/25, margin 40 gives 0/90/10, margin -30 gives 30/20/50 and margin
        // -60 gives 40/5/55.
        int death = Math.max(0, Math.min(40, 15 - margin / 2));
        int success = Math.min(Math.max(5, Math.min(95, 50 + margin)), 100 - death);
        // Duration is scaled by the sect's best courtyard speed percent, or by 100 off a server
        // level. eligible is false only for mortals, whose rank is -1.
        return new Evaluation(realm, equipment, technique, treasure, skillScore, pills, count, margin, death, success,
                100 - death - success, SectFacilities.scaled(duration(floor, skill),
                npc.m_9236_() instanceof ServerLevel level
                        ? data.facilities.bestSpeedPercent(level, npc.getSectId(), SITE_TYPE) : 100),
                rank >= 0);
    }

    /**
     * The roll depends only on the trip id, so the same trip always gets the same result. Rolls
     * below death mean death, the next success points mean success, and the rest mean retreat.
     * With death 5 and success 70, rolls 0..4 die, 5..74 succeed and 75..99 retreat.
     */
    public static String outcome(UUID id, int death, int success) {
        int roll = new Random(id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 21)
                ^ 0x388A11L).nextInt(100);
        return roll < death ? "death" : roll < death + success ? "success" : "retreat";
    }

    /**
     * Cargo for a successful trip. Below floor 7 it gives 2 + 2 * floor low spirit stones; from
     * floor 7 it gives 1 + floor / 3 mid stones. Either count is scaled by 40 + 8 * skill percent,
     * with a minimum of 1. Floor 3 at skill 0 gives 8 * 40 / 100 = 3 low stones, and floor 9 at
     * skill 5 gives 4 * 80 / 100 = 3 mid stones.
     */
    public static ListTag reward(int floor, int skill, long seed) {
        Random random = new Random(seed ^ 0x388BEEFL);
        skill = Math.max(0, Math.min(5, skill));
        ArrayList<ItemStack> out = new ArrayList<>();
        int stones = floor >= 7 ? 1 + floor / 3 : 2 + floor * 2;
        out.add(new ItemStack(floor >= 7 ? ModItems.MID_SPIRIT_STONE.get()
                : ModItems.LOW_SPIRIT_STONE.get(), Math.max(1, stones * (40 + 8 * skill) / 100)));
        // Integer steps: floors 1 and 2 give no herbs, floors 3 to 8 give 1 and floor 9 gives 2.
        int herbs = (1 + floor / 3) / 2;
        if (herbs > 0) out.add(new ItemStack(ModItems.HERB.get(), herbs));
        if (random.nextDouble() < materialChance(skill)) out.add(new ItemStack(TowerRewards.materialFor(floor)));
        return TowerRewards.save(out);
    }

    /**
     * Scales the tower's base material chance by 0.3 at skill 0, rising to 0.8 at skill 5.
     */
    public static double materialChance(int skill) {
        return TowerRewards.materialChance(false) * (0.3 + 0.1 * Math.max(0, Math.min(5, skill)));
    }

    /**
     * Handles a manager's screen action and returns a result code for the client. The caller's
     * revision must match the sect's current revision, and every accepted action bumps it, so a
     * second manager acting on the same view gets stale. Access, schema and site checks run first.
     * Pause toggles, recall ends only queued trips, and send runs its checks in order and returns
     * the first failing code.
     */
    public String configure(ServerPlayer p, String id, String key, String action,
                            UUID member, int floor, long revision) {
        if (!p.m_6084_() || !data.diplomaticManager(p, id)) return "denied";
        if (!known()) return "schema";
        if (revision(id) != revision) return "stale";
        ServerLevel level = home(p.f_8924_, id);
        SectFacilities.Site site = level == null ? null : site(level, id, key);
        if (site == null) return "denied";
        if (action.equals("trial_pause")) {
            CompoundTag account = account(id);
            account.m_128379_("Paused", !account.m_128471_("Paused"));
        } else if (action.equals("trial_recall")) {
            CompoundTag active = trip(member);
            if (active.m_128456_() || !id.equals(active.m_128461_("Home"))) return "denied";
            if (!active.m_128461_("Phase").equals("queued")) return "inside";
            // Recall is counted under the Cancelled receipt counter, since finish has no key of
            // its own for it.
            finish(level.m_7654_(), active, "recalled");
        } else if (action.equals("trial_send")) {
            int maxFloor = leaderFloors(p.f_8924_, id);
            if (floor < 1 || floor > maxFloor) return "floor_locked";
            if (!data.facilityWorker(id, member)) return "denied";
            if (busy(member) || data.duel.busy(member)) return "busy";
            // Cooldown is measured against the server-read time that depart also writes to
            // Departed. A Departed value later than now does not block.
            long tick = level.m_7654_().m_129783_().m_46467_();
            CompoundTag receipt = root.m_128469_("Receipts").m_128469_(member.toString());
            if (receipt.m_128441_("Departed") && tick >= receipt.m_128454_("Departed")
                    && tick - receipt.m_128454_("Departed") < COOLDOWN) return "cooldown";
            if (data.facilities.pending(id, member)) return "busy";
            if (data.training.enrolledAnywhere(member)) return "elsewhere";
            // Mortality can only be checked here when the body is loaded in the sect's level;
            // depart checks it again.
            if (level.m_8791_(member) instanceof WanderingCultivatorEntity body
                    && body.getRealm() == Realm.MORTAL) return "mortal";
            if (!data.hasLinkedTowerTrialStorage(id)) return "no_storage";
            if (active(id) >= MAX_ACTIVE) return "full";
            CompoundTag trip = new CompoundTag();
            // The random per-trip Id seeds the outcome roll and the reward, and lets materialize
            // tell this trip apart from a later one.
            trip.m_128362_("Id", UUID.randomUUID()); trip.m_128362_("Member", member);
            trip.m_128359_("Home", id);
            // The display name comes from the facility roster and is empty when the member is not
            // listed.
            trip.m_128359_("Name", data.facilityRoster(id).stream().filter(row ->
                    row.m_128342_("Uuid").equals(member)).findFirst()
                    .map(row -> row.m_128461_("Name")).orElse(""));
            trip.m_128359_("Site", site.key()); trip.m_128405_("Floor", floor);
            trip.m_128359_("Phase", "queued"); trip.m_128359_("Status", "assigning");
            trip.m_128356_("Created", tick); trip.m_128356_("Lease", level.m_8791_(member)
                    instanceof WanderingCultivatorEntity ? nextLease(member) : lease(member));
            trips().m_128365_(member.toString(), trip);
            // The trip is stored before the facility assignment is queued; tick holds it at status
            // assigning while that assignment is pending.
            data.facilities.queueTrainingAssignment(level, id, site, member, false);
            // Only a loaded body gets the new lease stamp here; an unloaded one keeps the current.
            if (level.m_8791_(member) instanceof WanderingCultivatorEntity cultivator) {
                cultivator.getPersistentData().m_128356_(LEASE, trip.m_128454_("Lease"));
            }
        } else return "denied";
        // Reached only by accepted actions. After the stale check, revision + 1 equals the current
        // revision plus one.
        account(id).m_128356_("Revision", revision + 1L);
        changed(); return "saved";
    }

    /**
     * Every check must pass before a queued cultivator moves on. Any failure holds the trip at
     * status waiting. Besides the entity's own state flags, it checks the sect's trade, welcome
     * and diplomacy orders for this UUID.
     */
    private boolean safe(WanderingCultivatorEntity npc) {
        return npc.m_6084_() && !npc.isNpcSoulState() && !npc.m_21525_() && !npc.m_5803_()
                && npc.m_5448_() == null && !npc.m_5912_() && !npc.isTradingFreeze()
                && !npc.isOnSectJourney() && !npc.isSectPerformanceActive()
                && !npc.isSiegeHomeRoutineSuppressed() && !npc.isCombatActionSuppressedByControl()
                && !npc.isNpcBreakingThrough() && !npc.isAwaitingDeathReceiptReconcile()
                && !data.trade.busy(npc.m_20148_()) && !data.welcome.busy(npc.m_20148_())
                && !data.diplomacy.ordered(npc.m_20148_());
    }

    /**
     * Writes and signals only on a real change, so repeated polls with the same status don't flag
     * the save.
     */
    private void status(CompoundTag trip, String value) {
        if (!value.equals(trip.m_128461_("Status"))) { trip.m_128359_("Status", value); changed(); }
    }

    /**
     * Per-NPC driver for queued and returning trips. It returns true on throttled or
     * budget-skipped ticks and while walking, rerouting or entering. It returns false when the
     * trip is missing, parked, cancelled or held in a waiting status. Ownership, pending
     * assignment, safety, rest, time of day and pause are checked every tick, before the throttle
     * and the budget.
     */
    public boolean tick(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !known()) return false;
        CompoundTag trip = trip(npc.m_20148_());
        if (trip.m_128456_() || trip.m_128471_("Parked")) return false;
        String phase = trip.m_128461_("Phase");
        if (phase.equals("returning")) return returning(npc, level, trip);
        if (!phase.equals("queued")) return false;
        String home = trip.m_128461_("Home");
        // A cultivator who left the home sect or the facility workforce ends the trip as
        // cancelled.
        if (!home.equals(npc.getSectId()) || !data.facilityWorker(home, npc.m_20148_())) {
            finish(level.m_7654_(), trip, "cancelled"); return false;
        }
        if (data.facilities.pending(home, npc.m_20148_())) { status(trip, "assigning"); return false; }
        // The facility must have assigned the trip's own site; any other assignment cancels the
        // trip.
        if (!trip.m_128461_("Site").equals(data.facilityAssignment(home, npc.m_20148_()))) {
            finish(level.m_7654_(), trip, "cancelled"); return false;
        }
        if (!safe(npc)) { status(trip, "waiting"); return false; }
        if (data.workSkills.needsRest(npc.m_20148_())) { status(trip, "tired"); return false; }
        if (SectDailyScheduleRules.phaseAt(level.m_46468_()) != SectDailyScheduleRules.Phase.DAY_DUTIES) {
            status(trip, "night"); return false;
        }
        if (paused(home)) { status(trip, "paused"); return false; }
        long tick = level.m_46467_();
        // Runs about one tick in ten per NPC. Hashing the UUID together with tick / 200 changes
        // which ticks are chosen every 200 ticks, so walkers don't stay in lockstep.
        if (Math.floorMod(tick + Objects.hash(npc.m_20148_(), tick / 200L), 10) != 0) return true;
        // Shared per-server-tick budget: at most 8 walkers and 2 ms of work.
        long sourceTick = level.m_7654_().m_129783_().m_46467_();
        // Keyed on the time read from the server rather than this level's, so walkers in every
        // dimension share one budget per server tick.
        if (budgetTick != sourceTick) { budgetTick = sourceTick; used = 0; budgetStart = System.nanoTime(); }
        // A skipped walker returns true and tries again on a later tick; the counter keeps rising
        // past 8 for the rest of that tick.
        if (++used > 8 || System.nanoTime() - budgetStart > 2_000_000) return true;
        SectFacilities.Site site = site(level, home, trip.m_128461_("Site"));
        if (site == null) { status(trip, "gate"); return false; }
        if (!data.facilities.workable(level, home, site)) {
            status(trip, "facility_wait"); return false;
        }
        BlockPos stand = gateStand(level, site);
        if (stand == null) { status(trip, "gate"); return false; }
        // If the movement precheck fails and enforceSectJourneyGroundMovement also reports false,
        // the trip waits at walking for a later tick.
        if (!npc.m_20159_() && !npc.enforceSectJourneyGroundMovement()) {
            status(trip, "walking"); return true;
        }
        Vec3 target = Vec3.m_82539_(stand);
        // Squared distance, so the cultivator must be within 1 block of the stand's center to
        // count as arrived. Leaving that range clears ArrivedAt, which restarts the 40-tick wait.
        if (npc.m_20238_(target) > 1) {
            trip.m_128473_("ArrivedAt");
            Walk walk = walks.computeIfAbsent(npc, ignored -> new Walk());
            double distance = npc.m_20238_(target);
            // Progress means beating the best squared distance by more than 0.25. Otherwise since
            // keeps the tick of the last improvement.
            if (walk.since < 0L || distance < walk.best - 0.25) {
                walk.best = distance; walk.since = tick;
            }
            // While a detour path runs, normal pathing to the stand is skipped.
            if (tick < walk.detourUntil) { status(trip, "rerouting"); return true; }
            // After 100 ticks without progress a detour is tried. Each try bumps attempt, so the
            // next search starts three directions further round. A detour that is found holds for
            // 60 ticks and resets progress tracking.
            if (tick - walk.since > 100L) {
                BlockPos detour = detour(level, npc, walk.attempt++);
                if (detour != null) {
                    walk.detourUntil = tick + 60L; walk.since = tick;
                    walk.best = Double.MAX_VALUE; status(trip, "rerouting"); return true;
                }
            }
            status(trip, "walking");
            // Paths to the stand on each evaluated tick. With no path, the move control is pointed
            // straight at the center, but only when the navigation check passes and the NPC is
            // within 2 blocks (squared distance 4).
            Path path = npc.m_21573_().m_7864_(stand, 0);
            if (path != null) npc.m_21573_().m_26536_(path, 0.9D);
            else if (npc.m_21573_().m_26571_() && npc.m_20238_(target) < 4) {
                npc.m_21566_().m_6849_(target.f_82479_, target.f_82480_, target.f_82481_, 0.9D);
            }
            return true;
        }
        // Arrived: the tracker is dropped, navigation is halted and the NPC looks at a point above
        // and beside the stand.
        walks.remove(npc);
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(target.f_82479_, target.f_82480_ + 1.2, target.f_82481_ + 1);
        if (!trip.m_128441_("ArrivedAt")) { trip.m_128356_("ArrivedAt", tick); changed(); }
        status(trip, "entering");
        level.m_8767_(ParticleTypes.f_123789_, target.f_82479_, target.f_82480_ + 1,
                target.f_82481_, 6, 0.3, 0.7, 0.3, 0.02);
        // The entry effect lasts 40 ticks from the first arrival before depart runs.
        if (tick - trip.m_128454_("ArrivedAt") < 40L) return true;
        depart(npc, level, trip, site, stand);
        return true;
    }

    /**
     * Searches eight compass directions at radii 3 to 5 and heights -1 to 1 around the NPC,
     * starting at direction (attempt * 3) mod 8. A spot must pass loadedHalo with margin 1 and
     * have empty collision at feet and head, a sturdy top face below, no fluid and no hazard
     * underfoot. The first spot whose path fully reaches it is started at speed 0.9 and returned;
     * null when none qualifies.
     */
    private static BlockPos detour(ServerLevel level, WanderingCultivatorEntity npc, int attempt) {
        BlockPos from = npc.m_20183_();
        for (int i = 0; i < 8; i++) {
            double angle = (Math.PI / 4) * ((i + attempt * 3) % 8);
            for (int radius = 3; radius <= 5; radius++) for (int dy = -1; dy <= 1; dy++) {
                BlockPos pos = from.m_7918_((int) Math.round(Math.cos(angle) * radius), dy,
                        (int) Math.round(Math.sin(angle) * radius));
                if (!SectLabor.loadedHalo(level, pos, 1)
                        || !level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                        || !level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()
                        || !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                        || !level.m_6425_(pos).m_76178_()
                        || SectJourneyRules.isHazard(level.m_8055_(pos.m_7495_()))) continue;
                Path path = npc.m_21573_().m_7864_(pos, 0);
                if (path != null && path.m_77403_()) { npc.m_21573_().m_26536_(path, 0.9D); return pos; }
            }
        }
        return null;
    }

    /**
     * Sends a queued cultivator into the tower. It re-checks floor lock and mortality, which end
     * the trip, and facility, pause and rest, which only defer it. Then it evaluates while
     * consuming pills, rolls the outcome, builds cargo for a success, records gate, dimension and
     * timing, and starts the member's cooldown. Finally it saves the entity into the trip's Body
     * and removes it from the world. Returns false when no departure happened.
     */
    public boolean depart(WanderingCultivatorEntity npc, ServerLevel level, CompoundTag trip,
                          SectFacilities.Site site, BlockPos stand) {
        if (!npc.m_6084_() || npc.m_20159_() || npc.m_20160_() || npc.m_5448_() != null
                || npc.m_7962_() != null || !trip.m_128461_("Phase").equals("queued")) return false;
        String home = trip.m_128461_("Home");
        int floor = trip.m_128451_("Floor");
        if (floor < 1 || floor > leaderFloors(level.m_7654_(), home)) {
            finish(level.m_7654_(), trip, "floor_locked"); return false;
        }
        if (npc.getRealm() == Realm.MORTAL) { finish(level.m_7654_(), trip, "mortal"); return false; }
        if (!data.facilities.workable(level, home, site) || paused(home)
                || data.workSkills.needsRest(npc.m_20148_())) return false;
        // Pills are consumed here, once, before the entity data is saved, so the stored body
        // already lacks them.
        Evaluation evaluation = evaluate(npc, floor, true);
        UUID id = trip.m_128342_("Id");
        String outcome = outcome(id, evaluation.death(), evaluation.success());
        int skill = Math.max(0, Math.min(5, data.workSkills.level(npc.m_20148_(), SectWorkSkills.Skill.COMBAT)));
        long tick = level.m_7654_().m_129783_().m_46467_();
        trip.m_128365_("Evaluation", evaluation.save()); trip.m_128359_("Outcome", outcome);
        // The reward seed mixes both halves of the trip id, so the same trip always yields the
        // same cargo.
        trip.m_128365_("Cargo", outcome.equals("success")
                ? reward(floor, skill, id.getLeastSignificantBits() ^ id.getMostSignificantBits())
                : new ListTag());
        // Cargo shrinks as items are delivered; Reward keeps the full list for the history entry.
        trip.m_128365_("Reward", trip.m_128437_("Cargo", 10).m_6426_());
        trip.m_128356_("Gate", stand.m_121878_());
        trip.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        // ReturnAt uses the facility-scaled duration from the evaluation.
        trip.m_128356_("Departed", tick); trip.m_128356_("ReturnAt", tick + evaluation.duration());
        CompoundTag receipt = child(child(root, "Receipts"), npc.m_20148_().toString());
        receipt.m_128356_("Departed", tick);
        receipt.m_128356_("Expeditions", receipt.m_128454_("Expeditions") + 1L);
        Vec3 gateway = Vec3.m_82539_(stand);
        level.m_8767_(ParticleTypes.f_123789_, gateway.f_82479_, gateway.f_82480_ + 1,
                gateway.f_82481_, 60, 0.4, 0.9, 0.4, 0.08);
        level.m_5594_(null, stand, SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.6F, 0.8F);
        MutableComponent message = Component.m_237110_("sect_tower_trial.message.depart",
                npc.getCultivatorName(), floor);
        // Nearby players only: a squared distance under 1024 means within 32 blocks.
        for (ServerPlayer player : level.m_6907_()) if (player.m_20280_(npc) < 1024) player.m_5661_(message, false);
        CompoundTag body = new CompoundTag();
        // From here the trip holds the cultivator's data. Parked true makes admit refuse every
        // live copy until materialize clears it.
        npc.settleOnFootForSectTrip(); npc.m_20240_(body); trip.m_128365_("Body", body);
        trip.m_128379_("Parked", true); trip.m_128359_("Phase", "inside");
        trip.m_128359_("Status", "inside"); trip.m_128473_("ArrivedAt"); changed();
        npc.m_146870_(); return true;
    }

    /**
     * Delivers cargo after a successful trip, about one tick in ten per NPC. Inside the treasury's
     * serialized mutation, each reachable storage handler receives every stack in turn, and the
     * remaining cargo is saved after each handler. When cargo empties, the trip finishes as
     * success and the worker is credited. Otherwise the NPC paths to a stand near a container. If
     * none can be reached, DepositCursor advances by 64 for the next search and the status reads
     * storage_full.
     */
    private boolean returning(WanderingCultivatorEntity npc, ServerLevel level, CompoundTag trip) {
        if (!npc.m_6084_() || npc.isNpcSoulState()) return false;
        if (npc.m_5448_() != null) { status(trip, "waiting"); return false; }
        if (!npc.m_20159_() && !npc.enforceSectJourneyGroundMovement()) { status(trip, "returning"); return true; }
        long tick = level.m_46467_();
        if (Math.floorMod(tick + npc.m_20148_().hashCode(), 10) != 0) return true;
        List<ItemStack> cargo = TowerRewards.load(trip.m_128437_("Cargo", 10));
        // Nothing left to carry finishes the trip as success straight away.
        if (cargo.isEmpty()) { finish(level.m_7654_(), trip, "success"); data.workforce.worked(npc); return false; }
        List<IItemHandler> storage = data.laborStorage(level, npc.getSectId());
        if (storage.isEmpty()) { status(trip, "no_storage"); return true; }
        // One-element array so the lambda can report completion to the code that follows it.
        boolean[] done = {false};
        SectTreasuryHandler.runSerializedAuthorityMutation(level, data, npc.getSectId(), () -> {
            for (IItemHandler handler : storage) {
                BlockPos pos = StorageNetwork.positionOf(handler);
                if (!SectTradeTravel.canReachContainer(npc, pos)) continue;
                boolean moved = false;
                for (int i = 0; i < cargo.size(); i++) {
                    ItemStack before = cargo.get(i), remainder = SectStock.insert(handler, before, false);
                    if (remainder.m_41613_() != before.m_41613_()) moved = true; cargo.set(i, remainder);
                }
                cargo.removeIf(ItemStack::m_41619_);
                trip.m_128365_("Cargo", TowerRewards.save(cargo)); changed();
                if (moved) npc.m_21011_(InteractionHand.MAIN_HAND, true);
                if (cargo.isEmpty()) { done[0] = true; return true; }
            }
            int cursor = trip.m_128451_("DepositCursor");
            // Candidate stands are looked up for the first remaining stack, with the cursor passed
            // along.
            Set<BlockPos> stands = SectTradeTravel.containerStands(npc, storage, cargo.get(0), cursor);
            if (!stands.isEmpty()) {
                Path path = npc.m_21573_() instanceof ResidentGroundPathNavigation navigation
                        ? navigation.createSectRestPath(stands) : npc.m_21573_().m_26548_(stands, 0);
                if (path != null && stands.contains(path.m_77406_())) {
                    npc.m_21573_().m_26536_(path, 0.9D); status(trip, "depositing");
                } else { trip.m_128405_("DepositCursor", cursor + 64); status(trip, "storage_full"); }
            } else { trip.m_128405_("DepositCursor", cursor + 64); status(trip, "storage_full"); }
            changed(); return false;
        });
        if (done[0]) {
            npc.m_21573_().m_26573_(); data.workforce.worked(npc);
            finish(level.m_7654_(), trip, "success");
            return false;
        }
        return true;
    }

    /**
     * Server-side housekeeping every 20 ticks. Each run visits at most 8 trips in round-robin
     * order through tripCursor, so a large set of trips is spread over several runs. Each visited
     * trip is rehomed to its sect's diplomatic successor. Dead trips drop their cargo, parked
     * trips materialize once ReturnAt passes, and queued trips whose member is no longer a
     * facility worker are cancelled.
     */
    public void tick(MinecraftServer server) {
        if (!known() || server.m_129783_().m_46467_() % 20L != 0L) return;
        // The key list is copied because finish removes trips during the loop. With no trips the
        // loop never runs, so floorMod is never called with zero.
        ArrayList<String> ids = new ArrayList<>(trips().m_128431_());
        for (int i = 0; i < Math.min(8, ids.size()); i++) {
            // A trip removed earlier in this run reads as empty and is skipped.
            CompoundTag trip = trips().m_128469_(ids.get(Math.floorMod(tripCursor++, ids.size())));
            if (trip.m_128456_()) continue;
            String successor = data.diplomacy.successor(trip.m_128461_("Home"));
            if (!successor.equals(trip.m_128461_("Home"))) {
                trip.m_128359_("Home", successor); changed();
            }
            if (trip.m_128471_("Dead")) releaseDead(server, trip);
            else if (trip.m_128471_("Parked")) {
                if (server.m_129783_().m_46467_() >= trip.m_128454_("ReturnAt")) materialize(server, trip);
            } else {
                UUID member = trip.m_128342_("Member");
                if (trip.m_128461_("Phase").equals("queued")
                        && !data.facilityWorker(trip.m_128461_("Home"), member)) finish(server, trip, "cancelled");
            }
        }
    }

    /**
     * Same dimension-string lookup as home, but taking the dimension from the trip.
     */
    private ServerLevel level(MinecraftServer server, String dimension) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) return level;
        }
        return null;
    }

    /**
     * Brings a parked cultivator back at the gate. It refuses while any level already holds an
     * entity with that UUID, or while the gate area or its chunk fails the readiness checks. The
     * saved body is loaded, given the member UUID, placed at the gate center with no motion or
     * fall distance, and stamped with a fresh lease. Then fatigue is charged and the pre-rolled
     * outcome applied: success moves to returning with cargo, retreat leaves a third of max
     * health, and death deals lethal trial damage.
     */
    public boolean materialize(MinecraftServer server, CompoundTag trip) {
        if (!trip.m_128471_("Parked") || trip.m_128469_("Body").m_128456_()) return false;
        UUID member = trip.m_128342_("Member");
        for (ServerLevel existing : server.m_129785_()) {
            if (existing.m_8791_(member) != null) { status(trip, "duplicate"); return false; }
        }
        ServerLevel level = level(server, trip.m_128461_("Dimension"));
        BlockPos gate = BlockPos.m_122022_(trip.m_128454_("Gate"));
        if (level == null || !SectLabor.loadedHalo(level, gate, 2)
                || !level.m_143319_(new ChunkPos(gate).m_45588_())) {
            status(trip, "waiting_gate"); return false;
        }
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) return false;
        npc.m_20258_(trip.m_128469_("Body").m_6426_()); npc.m_20084_(member);
        npc.m_7678_(gate.m_123341_() + 0.5, gate.m_123342_(), gate.m_123343_() + 0.5, npc.m_146908_(), 0.0F);
        npc.m_20256_(Vec3.f_82478_); npc.f_19789_ = 0.0F;
        // A fresh lease outdates any stale copy of this body that a level might load later.
        long lease = nextLease(member); trip.m_128356_("Lease", lease);
        npc.getPersistentData().m_128356_(LEASE, lease);
        // Cleared before spawning so admit accepts the new body, and restored when the level
        // refuses the entity.
        trip.m_128379_("Parked", false);
        if (!level.m_7967_(npc)) { trip.m_128379_("Parked", true); changed(); return false; }
        // A body whose sect has a different diplomatic successor is reconciled with that
        // successor.
        if (!data.diplomacy.successor(npc.getSectId()).equals(npc.getSectId())) data.reconcileDiplomaticBody(npc);
        trip.m_128473_("Body"); trip.m_128356_("Returned", server.m_129783_().m_46467_());
        Vec3 exit = Vec3.m_82539_(gate);
        level.m_8767_(ParticleTypes.f_123789_, exit.f_82479_, exit.f_82480_ + 1, exit.f_82481_,
                60, 0.4, 0.9, 0.4, 0.08);
        level.m_5594_(null, gate, SoundEvents.f_11852_, SoundSource.NEUTRAL, 0.6F, 1.1F);
        String outcome = trip.m_128461_("Outcome");
        CompoundTag skill = data.workSkills.account(member);
        // Fatigue rises by 2500, capped at 10000. A retreat forces at least 8000, and 8000 or more
        // sets Rest. From 3000, a success leaves 5500 with no rest, while a retreat gives 8000 and
        // rest.
        skill.m_128405_("Fatigue", Math.min(10000, skill.m_128451_("Fatigue") + 2500));
        if (outcome.equals("retreat")) skill.m_128405_("Fatigue", Math.max(8000, skill.m_128451_("Fatigue")));
        if (skill.m_128451_("Fatigue") >= 8000) skill.m_128379_("Rest", true);
        announce(server, trip, outcome, npc);
        if (outcome.equals("success")) {
            trip.m_128359_("Phase", "returning"); trip.m_128359_("Status", "returning");
            changed(); return true;
        }
        if (outcome.equals("death")) {
            // Phase becomes dying before the damage is dealt, so if death(server, member) runs
            // during the kill it finishes the trip as death.
            trip.m_128359_("Phase", "dying"); changed();
            Holder.Reference<DamageType> holder = level.m_9598_()
                    .m_175515_(Registries.f_268580_).m_246971_(DAMAGE);
            npc.m_6469_(new DamageSource(holder), Float.MAX_VALUE);
            // Re-reads the trip by member and checks that the same Id is still dying; if death()
            // already finished it, nothing more happens. A cultivator who survived the hit is left
            // at a third of max health, at least 1, and recorded as retreat.
            CompoundTag current = trip(member);
            if (!current.m_128456_() && current.m_128342_("Id").equals(trip.m_128342_("Id"))
                    && current.m_128461_("Phase").equals("dying")) {
                if (npc.m_6084_() && !npc.isNpcSoulState()) {
                    npc.m_21153_(Math.max(1.0F, npc.m_21233_() / 3.0F));
                    finish(server, current, "retreat");
                } else finish(server, current, "death");
            }
        } else {
            npc.m_21153_(Math.max(1.0F, npc.m_21233_() / 3.0F));
            finish(server, trip, "retreat");
        }
        return true;
    }

    /**
     * Sends the outcome-specific message to the home sect's diplomatic managers anywhere, and to
     * players in the same level within 32 blocks.
     */
    private void announce(MinecraftServer server, CompoundTag trip, String outcome,
                          WanderingCultivatorEntity npc) {
        MutableComponent message = Component.m_237110_(
                "sect_tower_trial.message." + outcome, npc.getCultivatorName(), trip.m_128451_("Floor"));
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (data.diplomaticManager(player, trip.m_128461_("Home"))
                    || player.m_9236_() == npc.m_9236_() && player.m_20280_(npc) < 1024) {
                player.m_5661_(message, false);
            }
        }
    }

    /**
     * Reacts to a member's death. A dying trip ends as death, and a returning trip with no cargo
     * ends as success. A returning trip with cargo is flagged Dead, with the last known position
     * and dimension, so releaseDead can drop the cargo. Other trips that are not parked end as
     * cancelled. Parked trips and trips already flagged Dead are left alone.
     */
    public void death(MinecraftServer server, UUID member) {
        if (!known()) return;
        CompoundTag trip = trip(member);
        if (trip.m_128456_() || trip.m_128471_("Dead")) return;
        String phase = trip.m_128461_("Phase");
        if (phase.equals("dying")) finish(server, trip, "death");
        else if (phase.equals("returning") && trip.m_128437_("Cargo", 10).isEmpty()) {
            finish(server, trip, "success");
        } else if (phase.equals("returning")) {
            trip.m_128379_("Dead", true);
            // Checks every level. If no level holds the entity, LastPos stays unset and
            // releaseDead falls back to the gate.
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_8791_(member) != null) {
                    trip.m_128356_("LastPos", level.m_8791_(member).m_20183_().m_121878_());
                    trip.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
                }
            }
            changed();
        } else if (!trip.m_128471_("Parked")) finish(server, trip, "cancelled");
    }

    /**
     * Once the last position, or the gate, is loaded, the remaining cargo is spawned there as item
     * entities. The shrinking list is saved after each spawn, so a refused spawn resumes on a
     * later run. When everything is out, the trip ends as lost.
     */
    private void releaseDead(MinecraftServer server, CompoundTag trip) {
        ServerLevel level = level(server, trip.m_128461_("Dimension"));
        BlockPos pos = trip.m_128441_("LastPos") ? BlockPos.m_122022_(trip.m_128454_("LastPos"))
                : BlockPos.m_122022_(trip.m_128454_("Gate"));
        if (level == null || !SectLabor.loadedHalo(level, pos, 1)) return;
        List<ItemStack> cargo = TowerRewards.load(trip.m_128437_("Cargo", 10));
        while (!cargo.isEmpty() && level.m_7967_(new ItemEntity(level,
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, cargo.get(0)))) {
            cargo.remove(0); trip.m_128365_("Cargo", TowerRewards.save(cargo)); changed();
        }
        if (cargo.isEmpty()) finish(server, trip, "lost");
    }

    /**
     * Closes a trip. It puts a history entry at the front and trims history to the HISTORY newest
     * entries; the entry holds id, name, floor, times, margin and result, plus the reward items on
     * success only. It then bumps the sect revision, counts the outcome on the member's receipt,
     * removes the trip and releases the facility assignment. Outcomes other than success, retreat
     * and death, such as recalled, lost, mortal or floor_locked, count under Cancelled. A trip
     * without a Member UUID is ignored.
     */
    void finish(MinecraftServer server, CompoundTag trip, String outcome) {
        if (trip.m_128456_() || !trip.m_128403_("Member")) return;
        UUID member = trip.m_128342_("Member");
        String home = trip.m_128461_("Home");
        CompoundTag entry = new CompoundTag();
        for (String key : List.of("Id", "Name", "Floor", "Departed", "Returned")) {
            if (trip.m_128441_(key)) entry.m_128365_(key, trip.m_128423_(key).m_6426_());
        }
        entry.m_128359_("Result", outcome);
        if (trip.m_128441_("Evaluation")) entry.m_128405_("Margin", trip.m_128469_("Evaluation").m_128451_("Margin"));
        if (outcome.equals("success") && trip.m_128441_("Reward")) {
            entry.m_128365_("Items", trip.m_128423_("Reward").m_6426_());
        }
        entry.m_128356_("Finished", server.m_129783_().m_46467_());
        CompoundTag account = account(home);
        ListTag history = account.m_128437_("History", 10);
        history.add(0, entry);
        while (history.size() > HISTORY) history.remove(history.size() - 1);
        account.m_128365_("History", history);
        account.m_128356_("Revision", account.m_128454_("Revision") + 1L);
        CompoundTag receipt = child(child(root, "Receipts"), member.toString());
        String key = switch (outcome) {
            case "success" -> "Successes"; case "retreat" -> "Retreats"; case "death" -> "Deaths";
            default -> "Cancelled";
        };
        receipt.m_128356_(key, receipt.m_128454_(key) + 1L); receipt.m_128359_("Last", outcome);
        trips().m_128473_(member.toString());
        // The assignment is released only when a site was recorded and the home sect still exists.
        if (!trip.m_128461_("Site").isEmpty() && data.byId(home).isPresent()) {
            data.facilities.releaseTrainingAssignment(home, trip.m_128461_("Site"), member);
        }
        changed();
    }

    /**
     * Builds display text as component JSON: Qi Refining shows the realm and layer, Loose Immortal
     * its tribulation-based name, and other realms the realm and sub-stage.
     */
    private static String realmJson(WanderingCultivatorEntity npc) {
        Component realm = npc.getRealm() == Realm.QI_REFINING
                ? Realm.QI_REFINING.displayName().m_6881_().m_130946_(" ")
                .m_7220_(Component.m_237110_("progression.teldavo_cultivation.qi_layer", npc.qiLayer()))
                : npc.getRealm() == Realm.LOOSE_IMMORTAL
                ? Realm.looseImmortalDisplayName(npc.getLooseImmortalTribulations())
                : npc.getRealm().displayName().m_6881_().m_130946_(" ").m_7220_(npc.getSubStage().displayName());
        return Component.Serializer.m_130703_(realm);
    }

    /**
     * Builds the courtyard screen data for a player. Non-members get only Id, Key and Member, and
     * an unknown site adds nothing further. Otherwise it adds sect state, the requested floor
     * clamped to 1..max(1, leader floors), and one page of six roster rows, each with a state and
     * a non-consuming preview. It also adds the sect's trips and the three newest history entries.
     */
    public CompoundTag snapshot(ServerPlayer p, String id, String key, int page, int floor) {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", id); out.m_128359_("Key", key);
        out.m_128379_("Member", p.m_6084_() && data.workforceMember(p, id));
        if (!out.m_128471_("Member")) return out;
        ServerLevel level = home(p.f_8924_, id);
        SectFacilities.Site site = level == null ? null : site(level, id, key);
        if (site == null) return out;
        out.m_128379_("Valid", true); out.m_128379_("Known", known());
        out.m_128379_("Manage", data.diplomaticManager(p, id));
        out.m_128356_("Revision", revision(id)); out.m_128379_("Paused", paused(id));
        out.m_128359_("Facility", data.facilities.status(level, id, site));
        int maxFloor = leaderFloors(p.f_8924_, id); out.m_128405_("LeaderFloors", maxFloor);
        // With 0 leader floors the floor still shows as 1, though configure rejects sends with
        // floor_locked.
        floor = Math.max(1, Math.min(Math.max(1, maxFloor), floor)); out.m_128405_("Floor", floor);
        out.m_128405_("Active", active(id)); out.m_128405_("MaxActive", MAX_ACTIVE);
        long now = p.f_8924_.m_129783_().m_46467_();
        List<CompoundTag> roster = data.facilityRoster(id);
        // Six rows per page: 13 members give (13 + 5) / 6 = 3 pages, and the requested page is
        // clamped into range.
        int pages = Math.max(1, (roster.size() + 5) / 6);
        page = Math.max(0, Math.min(pages - 1, page));
        out.m_128405_("Page", page); out.m_128405_("Pages", pages);
        ListTag members = new ListTag();
        for (int i = page * 6; i < Math.min(roster.size(), page * 6 + 6); i++) {
            CompoundTag source = roster.get(i);
            UUID member = source.m_128342_("Uuid");
            CompoundTag row = new CompoundTag();
            row.m_128362_("Uuid", member); row.m_128359_("Name", source.m_128461_("Name"));
            row.m_128359_("Role", source.m_128461_("Role"));
            row.m_128405_("Skill", data.workSkills.level(member, SectWorkSkills.Skill.COMBAT));
            CompoundTag trip = trip(member);
            CompoundTag receipt = root.m_128469_("Receipts").m_128469_(member.toString());
            // States in order of precedence: a trip's status, or its phase when the status is
            // empty; otherwise cooldown, then busy (a pending facility change or training
            // elsewhere), then tired, else ready.
            String state = !trip.m_128456_()
                    ? trip.m_128461_("Status").isEmpty() ? trip.m_128461_("Phase") : trip.m_128461_("Status")
                    : receipt.m_128441_("Departed") && now >= receipt.m_128454_("Departed")
                    && now - receipt.m_128454_("Departed") < COOLDOWN ? "cooldown"
                    : data.facilities.pending(id, member) || data.training.enrolledAnywhere(member) ? "busy"
                    : data.workSkills.needsRest(member) ? "tired" : "ready";
            if (level.m_8791_(member) instanceof WanderingCultivatorEntity npc) {
                row.m_128359_("Realm", realmJson(npc));
                // Mortal replaces the state only when no trip exists; an unloaded body that would
                // be ready shows unloaded instead.
                if (npc.getRealm() == Realm.MORTAL && trip.m_128456_()) state = "mortal";
                row.m_128365_("Preview", evaluate(npc, floor, false).save());
            } else if (trip.m_128456_()) state = state.equals("ready") ? "unloaded" : state;
            row.m_128359_("State", state);
            if (receipt.m_128441_("Departed")) {
                // Remaining cooldown in ticks, floored at 0 once it has expired.
                row.m_128356_("Cooldown", Math.max(0L, COOLDOWN - (now - receipt.m_128454_("Departed"))));
            }
            members.add(row);
        }
        out.m_128365_("Members", members);
        ListTag trips = new ListTag();
        for (String entryKey : trips().m_128431_()) {
            CompoundTag trip = trips().m_128469_(entryKey);
            if (!id.equals(trip.m_128461_("Home"))) continue;
            CompoundTag row = new CompoundTag();
            row.m_128359_("Name", trip.m_128461_("Name")); row.m_128405_("Floor", trip.m_128451_("Floor"));
            row.m_128359_("Phase", trip.m_128461_("Phase")); row.m_128359_("Status", trip.m_128461_("Status"));
            // Remaining ticks are shown only while the trip is parked inside the tower.
            if (trip.m_128471_("Parked")) row.m_128356_("Remaining", Math.max(0L, trip.m_128454_("ReturnAt") - now));
            row.m_128405_("Cargo", trip.m_128437_("Cargo", 10).size()); row.m_128362_("Member", trip.m_128342_("Member"));
            trips.add(row);
        }
        out.m_128365_("Trips", trips);
        ListTag history = new ListTag();
        ListTag source = root.m_128469_("Sects").m_128469_(id).m_128437_("History", 10);
        // History is kept newest first, so these are the three latest results.
        for (int i = 0; i < Math.min(3, source.size()); i++) history.add(source.get(i).m_6426_());
        out.m_128365_("History", history); return out;
    }

    /**
     * AI goal holding the MOVE and LOOK flags while the trial drives the cultivator, so goals that
     * need those flags cannot issue competing moves.
     */
    public static final class TrialGoal extends Goal {
        private final WanderingCultivatorEntity npc;
        public TrialGoal(WanderingCultivatorEntity npc) {
            this.npc = npc; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }
        /**
         * Active while returning, or while queued with status walking or entering; an existing
         * target or a dead NPC stops it.
         */
        public boolean m_8036_() {
            if (!(npc.m_9236_() instanceof ServerLevel level) || npc.m_5448_() != null || !npc.m_6084_()) return false;
            CompoundTag trip = SectSavedData.get(level).towerTrial.trip(npc.m_20148_());
            String phase = trip.m_128461_("Phase"), status = trip.m_128461_("Status");
            return phase.equals("returning") || phase.equals("queued")
                    && (status.equals("walking") || status.equals("entering"));
        }
        /**
         * Continues under the same test as start.
         */
        public boolean m_8045_() { return m_8036_(); }
    }
}
