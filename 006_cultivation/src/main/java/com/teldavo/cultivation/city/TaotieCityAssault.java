/*
 * Keeps a saved, per-level list of marches, one per unowned Taotie king that has left its
 * enclosure, and steers each king toward one nearby city. The king's own tick calls tickBeast,
 * which resolves the king's home patch, opens a campaign once the king is found outside it, and
 * every second refreshes its target and march goal. Once a second, the level tick calls advance,
 * which picks each campaign's destination, keeps chunks ticking near watched kings, and shows a
 * boss bar. A campaign ends when its king dies or stops qualifying as wild, which releases its
 * chunk leases and bar.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.TaotieOrders;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeTickets;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.TaotieEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.beast.TaotieEnclosure;
import com.teldavo.cultivation.worldgen.beast.TaotieFrontier;
import com.teldavo.cultivation.worldgen.beast.TaotieRegion;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuBiomeSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks wild Taotie kings that have escaped their enclosure and marches each
 * one on the nearest city, keeping its chunks loaded while players are near.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TaotieCityAssault extends SavedData {
    private static final String NAME = "teldavo_taotie_city362";
    private static final String ORIGIN = "TaotieCityOrigin362";
    /**
     * Boss bars are kept per level and per king, outside the saved data, so they never persist;
     * stopped clears them all when the server stops.
     */
    private static final Map<ServerLevel, Map<UUID, ServerBossEvent>> BARS = new WeakHashMap<>();
    private final Map<UUID, Campaign> campaigns = new LinkedHashMap<>();
    /**
     * Round-robin start index for advance; it is not saved, so a reload starts again at zero.
     */
    private int cursor;

    public static final class Campaign {
        public final UUID king;
        public final TaotieRegion.Patch origin;
        /**
         * Last known king position; it feeds destination choice, the chunk leases and the watched
         * test, even while the king entity is not loaded.
         */
        public BlockPos last;
        /**
         * Set only together with destination, so code that checks destination first can rely on a
         * gate.
         */
        public BlockPos gate;
        public CanyonCities.Plot destination;

        public Campaign(UUID king, TaotieRegion.Patch origin, BlockPos last) {
            this.king = king;
            this.origin = origin;
            this.last = last;
        }

        /**
         * Empty while no destination is chosen; otherwise the level id plus the plot corner, which
         * is the key used to look up the city's record.
         */
        public String cityId(ServerLevel level) {
            return destination == null
                    ? ""
                    : level.m_46472_().m_135782_() + "/" + destination.x() + "/" + destination.z();
        }

        /**
         * Requires a destination. The box spans the plot footprint and runs from 8 below to 48
         * above its ground level.
         */
        public AABB bounds() {
            CanyonCities.Plot p = destination;
            return new AABB(p.x(), p.ground() - 8, p.z(), p.x() + p.size(),
                    p.ground() + 48, p.z() + p.size());
        }
    }

    /**
     * Loads or creates the single instance for this level under NAME.
     */
    public static TaotieCityAssault get(ServerLevel level) {
        return level.m_8895_().m_164861_(TaotieCityAssault::load, TaotieCityAssault::new, NAME);
    }

    public Collection<Campaign> campaigns() {
        return Collections.unmodifiableCollection(campaigns.values());
    }

    public static boolean active(TaotieEntity king) {
        return king.m_9236_() instanceof ServerLevel l && get(l).campaigns.containsKey(king.m_20148_());
    }

    /**
     * A king qualifies only while it is alive, not in human form, flagged as king in its beast
     * data, and has no owner or order from either orders or pacts.
     */
    private static boolean wild(TaotieEntity king) {
        return king.m_6084_() && !king.humanForm()
                && BeastCapability.get(king).map(d -> d.taotie.king()).orElse(false)
                && TaotieOrders.owner(king) == null && BeastPacts.owner(king) == null
                && !TaotieOrders.ordered(king);
    }

    /**
     * Paired with the reader below; both must list the same keys for an origin to survive a save.
     */
    private static CompoundTag patch(TaotieRegion.Patch p) {
        CompoundTag n = new CompoundTag();
        n.m_128356_("Seed", p.seed());
        n.m_128405_("X", p.x());
        n.m_128405_("Z", p.z());
        n.m_128405_("RX", p.rx());
        n.m_128405_("RZ", p.rz());
        n.m_128405_("Turn", p.turn());
        return n;
    }

    private static TaotieRegion.Patch patch(CompoundTag n) {
        return new TaotieRegion.Patch(n.m_128454_("Seed"), n.m_128451_("X"),
                n.m_128451_("Z"), n.m_128451_("RX"), n.m_128451_("RZ"),
                n.m_128451_("Turn"));
    }

    /**
     * Works in the patch's local coordinates. An even-odd ray cast over the enclosure outline and
     * over the wall line, sampled every 4 blocks from -236 to 236, decides whether the point is
     * inside. Inside, or within 24 of a plan column, means not escaped. Otherwise the point must
     * lie past 260 on x or more than 24 from the wall; for example x=100, wallZ(100)=10 and z=40
     * gives 30, which counts as escaped.
     */
    public static boolean escaped(TaotieRegion.Patch p, BlockPos pos) {
        int x = p.localX(pos.m_123341_(), pos.m_123343_());
        int z = p.localZ(pos.m_123341_(), pos.m_123343_());
        TaotieEnclosure.Plan plan = TaotieEnclosure.plan(p);
        List<TaotieEnclosure.Point> points = plan.points();
        boolean inside = false;
        for (int i = 1; i < points.size(); i++) {
            TaotieEnclosure.Point a = points.get(i - 1), b = points.get(i);
            if (crosses(x, z, a.x(), a.z(), b.x(), b.z())) inside = !inside;
        }
        for (int a = -236; a < 236; a += 4) if (crosses(x, z, a, p.wallZ(a), a + 4, p.wallZ(a + 4))) inside = !inside;
        if (inside) return false;
        TaotieEnclosure.Column column = plan.column(x, z);
        if (column != null && column.distance() < 24.0) return false;
        // Clamping x to the sampled wall range keeps the wall lookup within the same span the ray
        // cast used.
        return Math.abs(x) > 260 || Math.abs(z - p.wallZ(Math.max(-236, Math.min(236, x)))) > 24;
    }

    /**
     * Edge test for the ray cast: the edge must straddle the horizontal line through z, and the
     * crossing must lie to the right of x. The straddle check runs first, so bz equals az never
     * reaches the division.
     */
    private static boolean crosses(double x, double z, double ax, double az, double bx, double bz) {
        return az > z != bz > z && x < (bx - ax) * (z - az) / (bz - az) + ax;
    }

    /**
     * Returns true while the king has a campaign. Any tick where the king is not wild ends its
     * campaign at once.
     */
    public static boolean tickBeast(TaotieEntity king) {
        if (!(king.m_9236_() instanceof ServerLevel level)) return false;
        TaotieCityAssault data = get(level);
        Campaign campaign = data.campaigns.get(king.m_20148_());
        if (!wild(king)) {
            if (campaign != null) data.finish(level, campaign, king);
            return false;
        }
        // Origin lookup runs every 20 king ticks: first the cached tag, then the recorded site,
        // then the biome source. The found patch is cached in the tag so later checks skip the
        // lookups.
        if (campaign == null && king.f_19797_ % 20 == 0) {
            CompoundTag tag = king.getPersistentData();
            TaotieRegion.Patch origin = null;
            if (tag.m_128425_(ORIGIN, 10)) origin = patch(tag.m_128469_(ORIGIN));
            if (origin == null && !tag.m_128461_("TaotieSite").isEmpty())
                origin = TaotieFrontier.region(TaotieFrontier.get(level).sites().m_128469_(tag.m_128461_("TaotieSite")));
            if (origin == null && level.m_7726_().m_8481_().m_62218_() instanceof QingqiuBiomeSource source)
                origin = source.taotieAt(king.m_146903_(), king.m_146907_());
            if (origin != null) {
                tag.m_128365_(ORIGIN, patch(origin));
                // New campaigns stop at 64 entries; escaped kings beyond that are checked again on
                // later seconds.
                if (escaped(origin, king.m_20183_()) && data.campaigns.size() < 64) {
                    campaign = new Campaign(king.m_20148_(), origin, king.m_20183_());
                    data.campaigns.put(king.m_20148_(), campaign);
                    king.m_21530_();
                    data.m_77762_();
                }
            }
        }
        if (campaign == null) return false;
        if (king.f_19797_ % 20 == 0) {
            campaign.last = king.m_20183_();
            data.m_77762_();
            // Destination is filled in by advance, so until then only the last position is
            // refreshed.
            if (campaign.destination != null) {
                CitySavedData.Record city = CitySavedData.get(level).record(campaign.cityId(level));
                if (city != null && campaign.bounds().m_82377_(128, 96, 128).m_82390_(king.m_20182_())) {
                    // Near the destination: alert its defenders and switch to the
                    // nearest visible guard of that city unless already on one.
                    CityDefense.onApproachingTaotie(king, campaign.cityId(level));
                    LivingEntity target = level.m_6443_(WanderingCultivatorEntity.class,
                            king.m_20191_().m_82400_(96), npc -> campaignCity(king, npc)
                                     && king.isValidThreat(npc) && king.m_142582_(npc)).stream()
                            .min(Comparator.comparingDouble(king::m_20280_)).orElse(null);
                    if (target != null && (!(king.m_5448_() instanceof WanderingCultivatorEntity current)
                            || !campaignCity(king, current) || !king.isValidThreat(current)
                            || !king.m_142582_(current))) king.m_6710_(target);
                }
                // Any target, not only a guard, is dropped once it is no longer a valid threat or
                // is more than 128 blocks away (16384 squared).
                LivingEntity target = king.m_5448_();
                if (target != null && (!king.isValidThreat(target)
                         || king.m_20280_(target) > 128.0 * 128.0)) king.m_6710_(null);
                // Inside the city box the king heads for the box centre at its own height; outside
                // it heads for the chosen gate.
                BlockPos goal = campaign.bounds().m_82390_(king.m_20182_())
                        ? BlockPos.m_274561_(campaign.bounds().m_82399_().f_82479_, king.m_20186_(),
                                campaign.bounds().m_82399_().f_82481_)
                        : campaign.gate;
                // Stored as a packed position so other code reading the king's data can follow the
                // march.
                king.getPersistentData().m_128356_("TaotieMarch", goal.m_121878_());
            }
        }
        return true;
    }

    /**
     * True only when the guard's city id equals the king's campaign destination id.
     */
    private static boolean campaignCity(TaotieEntity king, WanderingCultivatorEntity npc) {
        if (!(king.m_9236_() instanceof ServerLevel l)) return false;
        Campaign c = get(l).campaigns.get(king.m_20148_());
        var member = CityDefense.member(npc);
        return c != null && member != null && member.cityId().equals(c.cityId(l));
    }

    public static boolean attacks(TaotieEntity king, String city) {
        if (!(king.m_9236_() instanceof ServerLevel l) || !wild(king)) return false;
        Campaign c = get(l).campaigns.get(king.m_20148_());
        // Only the campaign's bound destination counts, not other cities the
        // king passes on the way.
        return c != null && c.destination != null && c.cityId(l).equals(city)
                && c.bounds().m_82377_(128, 96, 128).m_82390_(king.m_20182_());
    }

    /**
     * Squared horizontal distance from a point to the plot's square footprint, zero inside it. For
     * a plot at x=100 with size 50, a point at x=170 gives max(-70, max(0, 20)) = 20 on that axis.
     */
    private static double distance(BlockPos from, CanyonCities.Plot p) {
        double x = Math.max(p.x() - from.m_123341_(), Math.max(0, from.m_123341_() - (p.x() + p.size())));
        double z = Math.max(p.z() - from.m_123343_(), Math.max(0, from.m_123343_() - (p.z() + p.size())));
        return x * x + z * z;
    }

    /**
     * Called on every advance until a destination is set, because city planning is asynchronous
     * and an unfinished or failed plan just returns. Candidates are planned plots plus recorded
     * cities whose centre lies within 8192 blocks of the origin anchor. Ties break on x then z, so
     * the same inputs always pick the same plot.
     */
    private void destination(ServerLevel level, Campaign c) {
        if (c.destination != null) return;
        var future = CanyonCities.planAsync(level, c.origin);
        if (!future.isDone() || future.isCompletedExceptionally()) return;
        ArrayList<CanyonCities.Plot> candidates = new ArrayList<>(future.getNow(List.of()));
        for (CitySavedData.Record city : CitySavedData.get(level).records()) {
            if (city.bounds.m_82399_().m_82557_(Vec3.m_82512_(c.origin.anchor())) > 8192.0 * 8192.0) continue;
            candidates.add(new CanyonCities.Plot((int) city.bounds.f_82288_, (int) city.bounds.f_82290_,
                    (int) city.bounds.f_82289_ + 8, city.seed, CitySize.valueOf(city.size)));
        }
        c.destination = candidates.stream().min(Comparator
                .comparingDouble((CanyonCities.Plot p) -> distance(c.last, p))
                .thenComparingInt(CanyonCities.Plot::x)
                .thenComparingInt(CanyonCities.Plot::z)).orElse(null);
        if (c.destination == null) return;
        CanyonCities.Plot p = c.destination;
        CitySavedData.Record city = CitySavedData.get(level).record(c.cityId(level));
        // The gate is the recorded exit or planned gate nearest the last position, falling back to
        // the plot centre one block above ground.
        List<BlockPos> gates = city != null ? city.exits
                : CitySites.gates(new CityFeature.Site(p.x(), p.z(), p.ground(), p.seed(),
                        CityPlan.create(p.seed(), p.kind())));
        c.gate = gates.stream().min(Comparator.comparingDouble(g -> g.m_123331_(c.last)))
                .orElse(new BlockPos(p.x() + p.size() / 2, p.ground() + 1, p.z() + p.size() / 2));
        m_77762_();
    }

    /**
     * A campaign counts as watched when any living player is within 512 of the king's last
     * position, within 256 of the city box, or within 1100 of the home anchor.
     */
    private static boolean watched(ServerLevel level, Campaign c) {
        return level.m_6907_().stream().anyMatch(p -> p.m_6084_()
                && (p.m_20238_(Vec3.m_82512_(c.last)) < 512 * 512
                        || c.destination != null && c.bounds().m_82377_(256, 256, 256).m_82390_(p.m_20182_())
                        || p.m_20238_(Vec3.m_82512_(c.origin.anchor())) < 1100 * 1100));
    }

    /**
     * Index 0 leases chunks at the king's position and index 1 the look-ahead; release frees the
     * same two names.
     */
    private static String lease(Campaign c, int index) {
        return "taotie-city362:" + c.king + ":" + index;
    }

    private static void release(ServerLevel level, Campaign c) {
        for (int i = 0; i < 2; i++) DemonSiegeTickets.release(level.m_7654_(), lease(c, i));
        hud(level, c, null, false);
    }

    private void finish(ServerLevel level, Campaign c, TaotieEntity king) {
        release(level, c);
        campaigns.remove(c.king);
        if (king != null) king.getPersistentData().m_128473_("TaotieMarch");
        m_77762_();
    }

    /**
     * Walks a copy of the campaigns, so finish can remove entries during the loop. A campaign
     * whose king is not loaded is kept and driven from its last position. At most two watched
     * campaigns with a destination get chunk leases each pass; the rest are released.
     */
    private void advance(ServerLevel level) {
        if (campaigns.isEmpty()) return;
        ArrayList<Campaign> rows = new ArrayList<>(campaigns.values());
        int requested = 0;
        for (int i = 0; i < rows.size(); i++) {
            Campaign c = rows.get(Math.floorMod(cursor + i, rows.size()));
            Entity entity = level.m_8791_(c.king);
            if (!(entity instanceof TaotieEntity king) || wild(king)) {
                destination(level, c);
                // The destination check also guards the bounds and gate use below.
                if (!watched(level, c) || c.destination == null || requested >= 2) {
                    release(level, c);
                    continue;
                }
                requested++;
                if (entity instanceof TaotieEntity mover) {
                    c.last = mover.m_20183_();
                    m_77762_();
                }
                // Keep chunks ticking at the king's last position and a short
                // look-ahead toward its current goal.
                BlockPos goal = entity instanceof TaotieEntity attacker && attacker.m_5448_() != null
                        ? attacker.m_5448_().m_20183_()
                        : c.bounds().m_82390_(Vec3.m_82512_(c.last))
                                ? BlockPos.m_274446_(c.bounds().m_82399_()) : c.gate;
                // Horizontal unit step toward the goal, scaled to 24 blocks, so the second 3x3
                // lease sits ahead of the king.
                Vec3 toward = Vec3.m_82512_(goal).m_82546_(Vec3.m_82512_(c.last))
                        .m_82542_(1, 0, 1).m_82541_().m_82490_(24);
                BlockPos ahead = BlockPos.m_274446_(Vec3.m_82512_(c.last).m_82549_(toward));
                DemonSiegeTickets.requestTicking3x3(level, new ChunkPos(c.last), lease(c, 0));
                DemonSiegeTickets.requestTicking3x3(level, new ChunkPos(ahead), lease(c, 1));
                hud(level, c, entity instanceof TaotieEntity hudKing ? hudKing : null, true);
            } else finish(level, c, king);
        }
        // Moving the start by two with five campaigns gives start indices 0, 2, 4, 1 and so on, so
        // the two lease slots rotate across campaigns.
        cursor = (cursor + 2) % Math.max(1, rows.size());
    }

    /**
     * With show set and a destination known, the bar is created or renamed. Its progress is the
     * king's health fraction, clamped to 0..1, and it is shown to players within 256 of the city
     * box or the king. Otherwise the bar is removed and its players cleared.
     */
    private static void hud(ServerLevel level, Campaign c, TaotieEntity king, boolean show) {
        Map<UUID, ServerBossEvent> bars = BARS.computeIfAbsent(level, k -> new HashMap<>());
        if (show && c.destination != null) {
            CitySavedData.Record city = CitySavedData.get(level).record(c.cityId(level));
            String name = city == null ? CityNames.token(c.destination.seed()) : city.name;
            ServerBossEvent bar = bars.computeIfAbsent(c.king, k -> new ServerBossEvent(Component.m_237119_(),
                    BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS));
            bar.m_6456_(Component.m_237110_("city.teldavo_cultivation.taotie_assault", CityNames.component(name)));
            if (king != null) bar.m_142711_(Math.max(0, Math.min(1, king.m_21223_() / king.m_21233_())));
            for (ServerPlayer p : level.m_6907_()) {
                if (c.bounds().m_82377_(256, 256, 256).m_82390_(p.m_20182_())
                        || p.m_20238_(Vec3.m_82512_(c.last)) < 256 * 256) bar.m_6543_(p);
                else bar.m_6539_(p);
            }
            // Iterates a copy because removing players changes the bar's own player set; this
            // drops players who left this level.
            for (ServerPlayer p : List.copyOf(bar.m_8324_()))
                if (p.m_9236_() != level || !level.m_6907_().contains(p)) bar.m_6539_(p);
        } else {
            ServerBossEvent old = bars.remove(c.king);
            if (old != null) old.m_7706_();
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once every 20 game ticks, after the level has ticked.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel l && l.m_46467_() % 20 == 0)
            get(l).advance(l);
    }

    /**
     * Lowest priority with the cancel check means only a death that actually goes through ends the
     * campaign.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof TaotieEntity king
                && king.m_9236_() instanceof ServerLevel l) {
            TaotieCityAssault d = get(l);
            Campaign c = d.campaigns.get(king.m_20148_());
            if (c != null) d.finish(l, c, king);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        for (Map<UUID, ServerBossEvent> bars : BARS.values())
            for (ServerBossEvent bar : bars.values()) bar.m_7706_();
        BARS.clear();
    }

    /**
     * Gate is written only with a destination, matching load, which reads it only in that case.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Campaign c : campaigns.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("King", c.king);
            row.m_128365_("Origin", patch(c.origin));
            row.m_128356_("Last", c.last.m_121878_());
            if (c.destination != null) {
                CanyonCities.Plot p = c.destination;
                CompoundTag d = new CompoundTag();
                d.m_128405_("X", p.x());
                d.m_128405_("Z", p.z());
                d.m_128405_("Ground", p.ground());
                d.m_128356_("Seed", p.seed());
                d.m_128359_("Size", p.kind().name());
                row.m_128365_("Destination", d);
                row.m_128356_("Gate", c.gate.m_121878_());
            }
            list.add(row);
        }
        tag.m_128365_("Campaigns", list);
        return tag;
    }

    /**
     * Rows without a king id or with a non-positive patch radius are skipped. An unknown size name
     * makes valueOf throw, and that whole row is dropped rather than kept without a destination.
     */
    public static TaotieCityAssault load(CompoundTag tag) {
        TaotieCityAssault data = new TaotieCityAssault();
        for (Tag value : tag.m_128437_("Campaigns", 10)) {
            CompoundTag row = (CompoundTag) value;
            if (!row.m_128403_("King")) continue;
            TaotieRegion.Patch p = patch(row.m_128469_("Origin"));
            if (p.rx() <= 0 || p.rz() <= 0) continue;
            Campaign c = new Campaign(row.m_128342_("King"), p,
                    BlockPos.m_122022_(row.m_128454_("Last")));
            if (row.m_128425_("Destination", 10)) {
                CompoundTag d = row.m_128469_("Destination");
                try {
                    c.destination = new CanyonCities.Plot(d.m_128451_("X"), d.m_128451_("Z"),
                            d.m_128451_("Ground"), d.m_128454_("Seed"), CitySize.valueOf(d.m_128461_("Size")));
                    c.gate = BlockPos.m_122022_(row.m_128454_("Gate"));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
            }
            data.campaigns.put(c.king, c);
        }
        return data;
    }
}
