/*
 * Runs a taotie's per-tick behaviour. It first checks whether the beast may act, then hands
 * control to a city assault, a site assault, arts or orders. Otherwise it seeks food, searches for
 * a threat and feeds on blocks while idle, in that order. Threat searches walk the shared
 * per-level Index list a little at a time: each beast keeps its own Search cursor and takes at
 * most 32 entries per call from the level's per-tick budget. Search also holds the food entity or
 * block goal that controlsMovement reports. Hurt and death events pass the attacker on to nearby
 * idle allies.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.city.TaotieCityAssault;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.beast.TaotieAssault;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Taotie brain. Target searches read a per-level snapshot of living entities,
 * rebuilt every 100 ticks, and share a per-tick budget of entity checks.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TaotieBrain {
    /**
     * Weak keys let unloaded levels drop out on their own, and a beast's scan is dropped when it
     * leaves its level; the server-stop handler still clears both maps.
     */
    private static final Map<ServerLevel, Index> INDEX = new WeakHashMap<>();
    /**
     * Entries are created on demand in tick and removed whenever a city or site assault takes the
     * beast over.
     */
    private static final Map<TaotieEntity, Search> SEARCH = new WeakHashMap<>();

    /**
     * One per level. A rebuild replaces the living list instead of changing it, so Search objects
     * still holding the old list go on reading a list that does not change.
     */
    private static final class Index {
        /**
         * Long.MIN_VALUE marks a list that has never been built and forces the first refresh to
         * rebuild. The explicit check also avoids the overflowing subtraction from MIN_VALUE.
         */
        long rebuilt = Long.MIN_VALUE;
        long budgetTick;
        int budget;
        List<LivingEntity> living = List.of();

        void refresh(ServerLevel level) {
            long now = level.m_46467_();
            // Example: built at 1000, the list is kept through 1099 and rebuilt when m_46467_
            // reaches 1100.
            if (rebuilt == Long.MIN_VALUE || now - rebuilt >= 100) {
                ArrayList<LivingEntity> next = new ArrayList<>();
                for (Entity entity : level.m_8583_()) {
                    // Entities that fail m_6084_ later still stay in the list until the next
                    // rebuild, so readers in tick check each entry again.
                    if (entity instanceof LivingEntity living && living.m_6084_()) next.add(living);
                }
                living = next;
                rebuilt = now;
            }
            // The budget resets once for each new m_46467_ value, so every beast in the level that
            // calls refresh during that value shares the same 2048 reads.
            if (budgetTick != now) {
                budgetTick = now;
                budget = 2048; // shared live-entity reads per server tick
            }
        }
    }

    /**
     * snapshot is non-null only while a scan is in progress. checked is the m_46467_ value of the
     * last completed scan, or -1 if none has completed. empty records whether that scan found
     * nothing.
     */
    private static final class Search {
        List<LivingEntity> snapshot;
        int cursor;
        LivingEntity best;
        double distance;
        long checked = -1;
        boolean empty;
        Entity food;
        BlockPos block;
    }

    /** True while arts, assaults, orders or feeding own the taotie's movement. */
    public static boolean controlsMovement(TaotieEntity taotie) {
        // During a city assault only TaotieArts.busy counts, and food goals and orders are
        // ignored.
        if (TaotieCityAssault.active(taotie)) return TaotieArts.busy(taotie);
        Search search = SEARCH.get(taotie);
        // && binds tighter than ||: the orders clause also needs m_5448_ to be null, and the food
        // clause needs an existing Search.
        return TaotieAssault.controlled(taotie) || TaotieArts.busy(taotie)
                || TaotieOrders.ordered(taotie) && taotie.m_5448_() == null
                || search != null && (search.food != null || search.block != null);
    }

    public static void tick(TaotieEntity t) {
        // These early exits leave the Search untouched, so an unfinished scan resumes where it
        // stopped.
        if (!(t.m_9236_() instanceof ServerLevel level) || t.humanForm() || t.m_21525_() || !t.m_6084_()
                || TimeStasisHandler.isEntityStopped(t) || BeastSpellCaster.isRestrained(t)) return;
        // Dropping the Search here keeps a stale food or block goal from making controlsMovement
        // true after the assault ends.
        if (TaotieCityAssault.tickBeast(t)) {
            SEARCH.remove(t);
            return;
        }
        if (TaotieAssault.tickBeast(t)) {
            SEARCH.remove(t);
            return;
        }
        if (TaotieArts.busy(t)) {
            t.m_21573_().m_26573_();
            return;
        }
        if (TaotieOrders.ordered(t)) {
            // Ordered beasts run the order logic only on every 10th f_19797_ value and skip
            // everything else.
            if (t.f_19797_ % 10 == 0) TaotieOrders.tick(t);
            return;
        }
        boolean army = t.getPersistentData().m_128441_("TaotieSite");
        if (!army) TaotieOrders.sovereignTick(t);
        Search s = SEARCH.computeIfAbsent(t, key -> new Search());
        // Invalid targets are cleared first, so the m_5448_ null checks below see the cleared
        // value.
        if (t.m_5448_() != null && !t.isValidThreat(t.m_5448_())) t.m_6710_(null);
        // Every 20th tick, when there is no target or the target's m_20280_ exceeds 100, the food
        // goal is replaced by the nearest corpse or edible item in the box, or by null.
        if (!army && t.f_19797_ % 20 == 0 && (t.m_5448_() == null || t.m_20280_(t.m_5448_()) > 100)) {
            s.food = level.m_6249_(t, t.m_20191_().m_82400_(12), entity -> entity instanceof CorpseEntity
                            || entity instanceof ItemEntity item && TaotieFeeding.edible(item.m_32055_())).stream()
                    .min(Comparator.comparingDouble(t::m_20280_)).orElse(null);
        }
        if (army) { s.food = null; s.block = null; }
        if (s.food != null) {
            // Food is dropped when m_213877_ holds or m_20280_ exceeds 400. Up to 9 the beast
            // tries to eat it. Between the two, for example at 16, it walks toward the food and
            // skips the threat search.
            if (s.food.m_213877_() || t.m_20280_(s.food) > 400) s.food = null;
            else if (t.m_20280_(s.food) <= 9) {
                if (TaotieArts.eat(t, s.food)) {
                    s.food = null;
                    t.m_6710_(null);
                    return;
                }
                // A failed eat also drops the goal, so the next food scan can choose again.
                s.food = null;
            } else {
                if (t.f_19797_ % 10 == 0) TaotieOrders.move(t, s.food.m_20182_());
                return;
            }
        }
        // Beasts that returned above never refresh the index or draw from the budget.
        Index index = INDEX.computeIfAbsent(level, key -> new Index());
        index.refresh(level);
        if (army) {
            // Assault-site beasts only target players, the site's guards or
            // their last attacker within 96 blocks.
            s.snapshot = null;
            if (t.f_19797_ % 20 == 0) {
                LivingEntity best = null;
                double distance = 96 * 96;
                String site = t.getPersistentData().m_128461_("TaotieSite");
                // The army scan reads the whole list every 20th tick and draws nothing from the
                // shared budget.
                for (LivingEntity candidate : index.living) {
                    if (!t.isValidThreat(candidate)) continue;
                    boolean defender = candidate instanceof Player
                            || site.equals(candidate.getPersistentData().m_128461_("TaotieGuardSite"))
                            || candidate == t.m_21188_();
                    double d = t.m_20280_(candidate);
                    if (defender && d < distance) { best = candidate; distance = d; }
                }
                // Called even when best is null, which replaces any previous value.
                t.m_6710_(best);
            }
            return;
        }
        // A new scan starts 40 or more after the last completed one. The first scan starts at once
        // because checked begins at -1.
        if (s.snapshot == null && (s.checked < 0 || level.m_46467_() - s.checked >= 40)) {
            s.snapshot = index.living;
            s.cursor = 0;
            s.best = null;
            // Candidates whose m_20280_ is at or above this bound are never chosen.
            s.distance = 1_000_000;
        }
        if (s.snapshot != null) {
            // When fewer than 32 reads remain, the scan takes only those, and at zero it waits for
            // the next tick. The full count is deducted even if the list ends sooner. A 100-entry
            // list takes 4 calls: 32, 32, 32 and 4.
            int count = Math.min(32, index.budget);
            index.budget -= count;
            while (count-- > 0 && s.cursor < s.snapshot.size()) {
                LivingEntity v = s.snapshot.get(s.cursor++);
                // Snapshot entries can be up to 100 old, so their level, removal and validity are
                // checked again.
                if (v.m_9236_() == level && !v.m_213877_() && t.isValidThreat(v)) {
                    double d = t.m_20280_(v);
                    if (d < s.distance) {
                        s.distance = d;
                        s.best = v;
                    }
                }
            }
            if (s.cursor >= s.snapshot.size()) {
                // best is checked again because it may have changed since it was scanned.
                if (s.best != null && t.isValidThreat(s.best)) t.m_6710_(s.best);
                s.empty = s.best == null;
                s.checked = level.m_46467_();
                s.snapshot = null;
            }
        }
        // Having any target ends the tick and drops the block goal.
        if (t.m_5448_() != null) { s.block = null; return; }

        // Idle feeding scans the resident blocks of a 9x5x9 box once a second.
        // Living blocks are only eaten shortly after a search found no threat.
        if (!army && t.f_19797_ % 20 == 0) {
            // Example: a scan completed empty at 1000 allows LIFE blocks through 1140, but not at
            // 1141.
            boolean life = s.empty && s.checked >= 0 && level.m_46467_() - s.checked <= 140;
            BlockPos best = null;
            double distance = Double.MAX_VALUE;
            // The box spans offsets -4 to 4 horizontally and -2 to 2 vertically, 405 positions in
            // all. Non-resident positions are skipped without reading the block state.
            for (BlockPos pos : BlockPos.m_121940_(t.m_20183_().m_7918_(-4, -2, -4), t.m_20183_().m_7918_(4, 2, 4))) {
                if (!ChunkResidency.isResident(level, pos)) continue;
                TaotieFeeding.Meal meal = TaotieFeeding.block(level.m_8055_(pos));
                if (meal == null || meal == TaotieFeeding.LIFE && !life || !TaotieArts.allowed(t, pos)) continue;
                double d = pos.m_203193_(t.m_20182_());
                if (d < distance) { best = pos.m_7949_(); distance = d; }
            }
            s.block = best;
            if (best != null) {
                // When eating fails, the beast moves toward m_7494_ of the block. The goal is
                // cleared either way, so it never holds movement between ticks.
                if (!TaotieArts.eat(t, best)) TaotieOrders.move(t, Vec3.m_82539_(best.m_7494_()));
                s.block = null;
            }
        }
    }

    @SubscribeEvent
    public static void hurt(LivingHurtEvent e) { alert(e.getEntity(), e.getSource().m_7639_()); }

    @SubscribeEvent
    public static void death(LivingDeathEvent e) { alert(e.getEntity(), e.getSource().m_7639_()); }

    /** A beast leaving its level drops its scan state, whose snapshot can hold the beast itself. */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent e) {
        if (e.getEntity() instanceof TaotieEntity t) SEARCH.remove(t);
    }

    /**
     * Nothing is done unless the victim is a taotie on a server level and the attacker is a living
     * entity that counts as a valid threat to it.
     */
    private static void alert(LivingEntity victim, Entity source) {
        if (!(victim instanceof TaotieEntity t) || !(t.m_9236_() instanceof ServerLevel level)
                || !(source instanceof LivingEntity attacker) || !t.isValidThreat(attacker)) return;
        // Allies must be inside the box grown by 100, have m_20280_ to the victim of at most
        // 10000, not be assault-controlled, have no current m_5448_, and accept the attacker as a
        // threat. The victim can match too if it has no target.
        for (TaotieEntity ally : level.m_6443_(TaotieEntity.class, t.m_20191_().m_82400_(100),
                v -> !TaotieAssault.controlled(v) && v.m_6084_() && v.m_5448_() == null
                        && v.m_20280_(t) <= 100 * 100 && v.isValidThreat(attacker))) {
            ally.m_6710_(attacker);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent e) { INDEX.clear(); SEARCH.clear(); }
}
