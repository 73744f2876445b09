/*
 * Runs a Taotie assault at one frontier site, with all progress kept in the site's CompoundTag.
 * start spawns a king at the rally point and sets the first wave. advance then moves to the next
 * wave each time a wave is used up, and finish ends the run. died records each death. tickBeast
 * walks the beasts this site controls back to the rally point once they are retreating. hud keeps
 * one boss bar for each level and site key, for players near the anchor. The site's Cycle number,
 * copied into each beast's TaotieCycle tag, ties beasts to one run so that beasts from an older
 * run are ignored.
 */
package com.teldavo.cultivation.worldgen.beast;

import com.teldavo.cultivation.city.TaotieCityAssault;
import com.teldavo.cultivation.cultivation.NaturalSedimentation;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.TaotieOrders;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTickets;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class TaotieAssault {
    /**
     * The waves hold 10, 20, … 100 beasts (see advance), which adds up to TOTAL = 550, the
     * denominator of the boss bar's progress.
     */
    public static final int WAVES = 10, LIVE_LIMIT = 50, TOTAL = 550;
    /**
     * Keyed weakly by level, so a level's map of bars can be dropped once nothing else refers to
     * that level.
     */
    private static final Map<ServerLevel, Map<String, ServerBossEvent>> BARS = new WeakHashMap<>();

    public static boolean running(CompoundTag site) {
        return site.m_128471_("Assault168");
    }

    /**
     * With no region, the rally point is 180 blocks toward negative z from the anchor. Otherwise
     * it is region-local x 0, y 80, 300 below the wall's z at x 0.
     */
    public static BlockPos rally(CompoundTag site) {
        TaotieRegion.Patch region = TaotieFrontier.region(site);
        BlockPos anchor = BlockPos.m_122022_(site.m_128454_("Anchor"));
        return region == null ? anchor.m_7918_(0, 0, -180) : region.at(0, 80, region.wallZ(0) - 300);
    }

    /**
     * Holds or releases eight chunk tickets spaced 48 blocks apart along z, starting at the rally
     * point. For example, ticket 7 sits at -180 + 336 = +156 in the no-region case. With request
     * false it releases all eight and returns true.
     */
    public static boolean leases(ServerLevel level, String key, CompoundTag site, boolean request) {
        TaotieRegion.Patch region = TaotieFrontier.region(site);
        BlockPos anchor = BlockPos.m_122022_(site.m_128454_("Anchor"));
        boolean ready = true;
        for (int i = 0; i < 8; i++) {
            String ticket = "taotie168:" + key + ":" + i;
            if (!request) {
                DemonSiegeTickets.release(level.m_7654_(), ticket);
                continue;
            }
            BlockPos pos = region == null ? anchor.m_7918_(0, 0, -180 + i * 48) : region.at(0, 80, region.wallZ(0) - 300 + i * 48);
            ChunkPos chunk = new ChunkPos(pos);
            // All eight are requested even after one fails. Because of the &&, readiness is not
            // checked for a ticket whose request failed.
            ready &= DemonSiegeTickets.requestTicking3x3(level, chunk, ticket) && DemonSiegeTickets.ready3x3(level, chunk);
        }
        return ready;
    }

    public static boolean start(ServerLevel level, String key, CompoundTag site) {
        // Refuses while any beast from an earlier wave is still in Active or still waiting to
        // spawn.
        if (!site.m_128469_("Active").m_128456_() || site.m_128451_("Remaining") > 0) {
            return false;
        }
        BlockPos at = rally(site);
        if (!ChunkResidency.isHaloResident(level, at, 6)) {
            return false;
        }
        TaotieEntity beast = ModEntities.TAOTIE.get().m_20615_(level);
        if (beast == null) {
            return false;
        }
        BeastCapability.get(beast).ifPresent(data -> data.taotie.addEvolution(10000));
        beast.refreshTaotieKing();
        beast.initializeRealm(Realm.FOUNDATION_BUILDING);
        beast.m_21530_();
        NaturalSedimentation.mark(beast, MobSpawnType.STRUCTURE);
        // Spawns on the highest no-leaves surface in the 7x7 columns around the rally point, so
        // the king is not placed inside terrain.
        int ground = level.m_141937_();
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                ground = Math.max(ground, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_() + x, at.m_123343_() + z));
            }
        }
        TaotieRegion.Patch region = TaotieFrontier.region(site);
        beast.m_7678_(at.m_123341_() + .5, ground, at.m_123343_() + .5, region == null ? 0 : region.turn() * 90, 0);
        // The cycle is only written back to the site after the spawn succeeds. A failed start
        // therefore leaves Cycle unchanged.
        int cycle = site.m_128451_("Cycle") + 1;
        CompoundTag tags = beast.getPersistentData();
        tags.m_128359_("TaotieSite", key);
        tags.m_128405_("TaotieCycle", cycle);
        tags.m_128379_("TaotieKing168", true);
        if (!level.m_45786_(beast) || !level.m_7967_(beast)) {
            return false;
        }
        site.m_128362_("King168", beast.m_20148_());
        site.m_128379_("Assault168", true);
        site.m_128405_("Cycle", cycle);
        site.m_128405_("Wave168", 1);
        site.m_128405_("Killed168", 0);
        site.m_128405_("Remaining", WAVES);
        // The Next value is 24 × 60 × 1000 = 1,440,000 ticks after the current game time.
        site.m_128356_("Next", level.m_46467_() + 24L * 60 * 1000);
        site.m_128356_("SpawnAt", level.m_46467_() + 40);
        return true;
    }

    public static void advance(ServerLevel level, String key, CompoundTag site) {
        if (!running(site)) {
            return;
        }
        // This only triggers when the king is still loaded and found dead. An unloaded king gives
        // no entity here, so the run continues.
        if (site.m_128403_("King168") && level.m_8791_(site.m_128342_("King168")) instanceof TaotieEntity king && !king.m_6084_()) {
            finish(level, key, site);
            return;
        }
        // A wave advances only when none of its beasts are waiting to spawn and none are left
        // alive in Active.
        if (site.m_128451_("Remaining") != 0 || !site.m_128469_("Active").m_128456_()) {
            return;
        }
        int wave = site.m_128451_("Wave168");
        if (wave >= WAVES) {
            finish(level, key, site);
            return;
        }
        site.m_128405_("Wave168", wave + 1);
        // Wave n holds n × 10 beasts. For example, after wave 3 is used up, wave 4 queues 40.
        site.m_128405_("Remaining", (wave + 1) * 10);
        site.m_128356_("SpawnAt", level.m_46467_() + 80);
    }

    /**
     * Setting RetreatCycle to the current Cycle marks every beast tagged with this cycle or an
     * earlier one as retreating (see retreating and controlled).
     */
    public static void finish(ServerLevel level, String key, CompoundTag site) {
        site.m_128379_("Assault168", false);
        site.m_128405_("RetreatCycle168", site.m_128451_("Cycle"));
        site.m_128405_("Remaining", 0);
        for (TaotieEntity beast : TaotieDefenses.targets(level)) {
            // This only considers living beasts within 900 blocks of the anchor. The check
            // compares squared distance with 810,000.
            if (!beast.m_6084_() || beast.m_20238_(Vec3.m_82512_(BlockPos.m_122022_(site.m_128454_("Anchor")))) >= 900.0 * 900) continue;
            CompoundTag tags = beast.getPersistentData();
            String owned = tags.m_128461_("TaotieSite");
            // A beast under TaotieOrders that belongs to this site is released from the site
            // instead of being sent into retreat.
            if (TaotieOrders.owner(beast) != null) {
                if (owned.equals(key)) {
                    site.m_128469_("Active").m_128473_(beast.m_20148_().toString());
                    tags.m_128473_("TaotieSite");
                    tags.m_128473_("TaotieMarch");
                }
                continue;
            }
            // An unowned beast is claimed by this site unless another site already holds it. It is
            // then stamped with the current cycle, so it retreats too.
            if (!owned.isEmpty() && !owned.equals(key)) continue;
            tags.m_128359_("TaotieSite", key);
            tags.m_128405_("TaotieCycle", site.m_128451_("Cycle"));
        }
        site.m_128365_("Active", new CompoundTag());
        // The area counts as in battle for another WAVES × 240 = 2,400 ticks (see inBattle).
        site.m_128356_("RetreatUntil168", level.m_46467_() + WAVES * 240L);
        TaotieFrontier.get(level).m_77762_();
        hud(level, key, site, false);
    }

    public static void died(ServerLevel level, TaotieEntity beast, CompoundTag site) {
        // Ignores beasts from an earlier run of this site.
        if (beast.getPersistentData().m_128451_("TaotieCycle") != site.m_128451_("Cycle")) return;
        if (site.m_128403_("King168") && site.m_128342_("King168").equals(beast.m_20148_())) {
            // The site key is taken from the dead king's own tag, since no key is passed in.
            finish(level, beast.getPersistentData().m_128461_("TaotieSite"), site);
            return;
        }
        if (!site.m_128469_("Active").m_128441_(beast.m_20148_().toString())) return;
        site.m_128469_("Active").m_128473_(beast.m_20148_().toString());
        if (running(site)) site.m_128405_("Killed168", site.m_128451_("Killed168") + 1);
    }

    public static boolean retreating(TaotieEntity beast) {
        if (TaotieCityAssault.active(beast)) return false;
        if (!(beast.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag tags = beast.getPersistentData();
        // True when the beast's cycle is at or below the site's RetreatCycle, so beasts from
        // finished runs keep retreating.
        return tags.m_128441_("TaotieSite") && tags.m_128451_("TaotieCycle") <= TaotieFrontier.get(level).sites().m_128469_(tags.m_128461_("TaotieSite")).m_128451_("RetreatCycle168");
    }

    public static boolean controlled(TaotieEntity beast) {
        // Beasts on a city assault, or held by TaotieOrders or BeastPacts, are never driven by
        // this class.
        if (TaotieCityAssault.active(beast) || TaotieOrders.owner(beast) != null || BeastPacts.owner(beast) != null) return false;
        if (!(beast.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag tags = beast.getPersistentData();
        if (!tags.m_128441_("TaotieSite")) return false;
        CompoundTag site = TaotieFrontier.get(level).sites().m_128469_(tags.m_128461_("TaotieSite"));
        // The king stays under control for the whole run, even before any retreat.
        return tags.m_128471_("TaotieKing168") || tags.m_128451_("TaotieCycle") <= site.m_128451_("RetreatCycle168");
    }

    /**
     * Returns true when this class took over the beast for this tick.
     */
    public static boolean tickBeast(TaotieEntity beast) {
        if (!controlled(beast)) return false;
        ServerLevel level = (ServerLevel) beast.m_9236_();
        CompoundTag tags = beast.getPersistentData();
        String key = tags.m_128461_("TaotieSite");
        CompoundTag site = TaotieFrontier.get(level).sites().m_128469_(key);
        beast.m_6710_(null);
        tags.m_128473_("TaotieMarch");
        if (tags.m_128451_("TaotieCycle") <= site.m_128451_("RetreatCycle168")) {
            Vec3 rally = Vec3.m_82539_(rally(site));
            // Within 12 blocks horizontally (144 = 12²) of the rally point, the beast leaves
            // Active and is removed from the world.
            if (beast.m_20182_().m_82546_(rally).m_165925_() < 144) {
                site.m_128469_("Active").m_128473_(beast.m_20148_().toString());
                TaotieFrontier.get(level).m_77762_();
                beast.m_146870_();
            } else if (beast.f_19797_ % 10 == 0) {
                TaotieOrders.move(beast, new Vec3(rally.f_82479_, beast.m_20186_(), rally.f_82481_));
            }
        } else beast.m_21573_().m_26573_();
        return true;
    }

    public static boolean inBattle(ServerLevel level, BlockPos pos) {
        for (String key : TaotieFrontier.get(level).sites().m_128431_()) {
            CompoundTag site = TaotieFrontier.get(level).sites().m_128469_(key);
            // A site counts while its assault runs and until RetreatUntil168 passes.
            if (!running(site) && level.m_46467_() >= site.m_128454_("RetreatUntil168")) continue;
            if (pos.m_123331_(BlockPos.m_122022_(site.m_128454_("Anchor"))) < 900.0 * 900) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the site's bar when the assault has stopped or near is false. Otherwise it creates
     * or updates the bar and syncs who sees it.
     */
    public static void hud(ServerLevel level, String key, CompoundTag site, boolean near) {
        Map<String, ServerBossEvent> bars = BARS.computeIfAbsent(level, value -> new HashMap<>());
        if (!running(site) || !near) {
            ServerBossEvent old = bars.remove(key);
            if (old != null) old.m_7706_();
            return;
        }
        ServerBossEvent bar = bars.computeIfAbsent(key, value -> new ServerBossEvent(Component.m_237119_(), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10));
        // The count shown is the beasts still to spawn plus those alive in Active.
        bar.m_6456_(Component.m_237110_("taotie.teldavo_cultivation.assault168", new Object[]{site.m_128451_("Wave168"), site.m_128451_("Remaining") + site.m_128469_("Active").m_128440_()}));
        // For example, 137 kills gives 1 − 137/550 ≈ 0.751. The result is clamped to between 0 and
        // 1.
        bar.m_142711_(Math.max(0, Math.min(1, 1 - site.m_128451_("Killed168") / (float) TOTAL)));
        BlockPos center = BlockPos.m_122022_(site.m_128454_("Anchor"));
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_() && player.m_20238_(Vec3.m_82512_(center)) < 900.0 * 900) bar.m_6543_(player);
            else bar.m_6539_(player);
        }
        // Iterates over a copy because removing players changes the bar's own set. This also drops
        // players who have left this level, whom the loop above never reaches.
        for (ServerPlayer player : List.copyOf(bar.m_8324_())) {
            if (player.m_9236_() != level || !level.m_6907_().contains(player)) bar.m_6539_(player);
        }
    }

    /**
     * Hides every bar from all its players before dropping every map.
     */
    public static void clear() {
        for (Map<String, ServerBossEvent> bars : BARS.values()) {
            for (ServerBossEvent bar : bars.values()) bar.m_7706_();
        }
        BARS.clear();
    }
}
