/*
 * Picks which foundation or golden core route a maid should aim for at a breakthrough point, and
 * works out what materials she still lacks. target first checks decisionPoint. It then either
 * reports the owner's stored selection or, when selfDecides allows it, tests routes from highest
 * to lowest against projected materials, which are stored credit plus the maid's inventory.
 * Demon-race maids are judged by BeastDaoRules and all others by CultivationProgressionRules.
 * deficits turns a Decision back into per-item shortfalls, while missing lists stacks for a failed
 * automatic choice; route ids map to GoldenCoreDao or FoundationDao ordinals through routeIndex.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.LifespanHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class MaidRoutePlanner {
    public enum Source { OWNER, AUTO, NONE }
    /**
     * An empty routeId means no route, and missing is non-empty only for an AUTO decision where no
     * route passed.
     */
    public record Decision(String routeId, Source source, boolean core, List<ItemStack> missing) {
        /**
         * This tests only that the id is non-empty, so an OWNER decision with no stored selection
         * also counts as unreachable.
         */
        public boolean reachable() { return !routeId.isEmpty(); }
    }
    // Route indices tried in turn, highest first.
    private static final int[] ORDER = {4, 3, 2, 1};
    private MaidRoutePlanner() {}

    public static boolean decisionPoint(CultivationData d) {
        // Since && binds tighter than ||, this is true either while a foundation can still be
        // chosen or at peak foundation building.
        return d.canChooseFoundation() || d.getRealm() == Realm.FOUNDATION_BUILDING && d.getSubStage() == SubStage.PEAK;
    }

    public static boolean selfDecides(MaidCultivationState state) {
        // All three must hold, so once the ledger records an owner choice the maid stops picking
        // on her own even with auto enabled.
        return state.autoMajorRoute()
                && ModCommonConfig.maidAutoMajorBreakthroughAllowed()
                && !MaidBreakthroughLedger.ownerRouteChosen(state);
    }

    public static Decision target(LivingEntity maid, MaidCultivationState state) {
        CultivationData d = state.data();
        if (!decisionPoint(d)) return new Decision("", Source.NONE, false, List.of());
        // At a decision point where a foundation can no longer be chosen, only the peak foundation
        // building case remains, so the choice is a golden core.
        boolean core = !d.canChooseFoundation();
        if (!selfDecides(state)) {
            String owner = core ? d.progression().selectedGoldenCore()
                    : d.progression().selectedFoundation();
            // A null stored selection becomes an empty id, so the decision reports unreachable.
            return new Decision(owner == null ? "" : owner, Source.OWNER, core, List.of());
        }
        int boneAge = LifespanHelper.displayBoneAge(d);
        // Each route number is used directly as an enum ordinal, and the first that passes wins:
        // if 4 fails and 3 passes, values()[3].id() is returned. Ordinal 0 is never tried.
        for (int route : ORDER) if (reachable(maid, d, route, core, boneAge)) {
            String id = core ? GoldenCoreDao.values()[route].id() : FoundationDao.values()[route].id();
            return new Decision(id, Source.AUTO, core, List.of());
        }
        // When no route passes, the missing list is built against route 1, the lowest route tried.
        return new Decision("", Source.AUTO, core, missing(maid, d, 1, core));
    }

    public static Map<String, Long> deficits(LivingEntity maid, MaidCultivationState state,
                                             Decision decision) {
        Map<String, Long> out = new LinkedHashMap<>();
        // An OWNER or NONE decision without a route yields an empty map, while an unreachable AUTO
        // decision is measured against the HUMAN route instead.
        if (decision == null || !decision.reachable()) {
            if (decision == null || decision.source() != Source.AUTO) return out;
            decision = new Decision(decision.core() ? GoldenCoreDao.HUMAN.id() : FoundationDao.HUMAN.id(),
                    Source.AUTO, decision.core(), List.of());
        }
        CultivationData d = state.data();
        int route = routeIndex(decision.routeId(), decision.core());
        // Route 0, which covers an empty id and endless_qi, has no shortfalls.
        if (route <= 0) return out;
        if (d.getRace() == Race.DEMON) {
            // Each shortfall is the cost minus stored credit, floored at zero; merge with
            // Long::sum adds up costs that repeat an id.
            for (BeastDaoRules.Cost cost : BeastDaoRules.costs(route, decision.core()))
                out.merge(cost.id(), Math.max(0L, cost.count() - d.progression().credit(cost.id())), Long::sum);
        } else {
            List<CultivationProgressionRules.ItemRequirement> needs = decision.core()
                    ? CultivationProgressionRules.goldenCoreRequirements(GoldenCoreDao.values()[route], d.getFoundationDao())
                    : CultivationProgressionRules.foundationRequirements(FoundationDao.values()[route]);
            for (CultivationProgressionRules.ItemRequirement need : needs) {
                String id = path(need.item());
                // The talisman is left out here because reachable treats it only as a held-or-not
                // flag.
                if (id.equals("blood_transformation_talisman")) continue;
                // Only credit is subtracted and inventory is not, so a deficit shows what must
                // still be consumed, unlike missing.
                out.merge(id, Math.max(0L, need.count() - MaidBreakthroughView.credit(d, id)), Long::sum);
            }
        }
        // Zero entries are dropped so that only real shortfalls remain.
        out.values().removeIf(v -> v <= 0L);
        return out;
    }

    public static int routeIndex(String id, boolean core) {
        // Null, empty and endless_qi all map to 0, which callers treat as having no route.
        if (id == null || id.isEmpty() || id.equals("endless_qi")) return 0;
        return core ? GoldenCoreDao.byId(id).ordinal() : FoundationDao.byId(id).ordinal();
    }

    private static boolean reachable(LivingEntity maid, CultivationData d, int route,
                                     boolean core, int boneAge) {
        // A demon core route must also be allowed for the current foundation, and every beast cost
        // must then be covered by credit plus inventory.
        if (d.getRace() == Race.DEMON) {
            if (core && !BeastDaoRules.allowed(d.getFoundationDao(), GoldenCoreDao.values()[route]))
                return false;
            for (BeastDaoRules.Cost cost : BeastDaoRules.costs(route, core))
                if (d.progression().credit(cost.id()) + MaidInventoryResources.count(maid, cost.id()) < cost.count())
                    return false;
            return true;
        }
        if (!core) {
            // The material state is projected as though held items were already consumed, and the
            // secret counts if it was used or one is held.
            var projected = new CultivationProgressionRules.FoundationMaterialState(
                    projected(maid, d, "zhuji_dan"), projected(maid, d, "blood_spirit_pill"),
                    projected(maid, d, "dao_foundation_fruit"),
                    d.isZhujiSecretUsed() || MaidInventoryResources.count(maid, "foundation_secret") > 0L);
            return CultivationProgressionRules.isEligibleFoundationDao(projected, FoundationDao.values()[route], boneAge);
        }
        var projected = new CultivationProgressionRules.GoldenCoreMaterialState(
                projected(maid, d, "jiedan_pill"), projected(maid, d, "blood_jiedan_pill"),
                projected(maid, d, "all_creatures_true_blood"), projected(maid, d, "earth_evil_qi"),
                projected(maid, d, "heaven_clear_qi"), projected(maid, d, "ningzhen_creation_fruit"));
        // For the talisman, holding at least one is all that matters.
        boolean talisman = MaidInventoryResources.count(maid, "blood_transformation_talisman") > 0L;
        return CultivationProgressionRules.isEligibleGoldenCoreDao(projected, d.getFoundationDao(),
                GoldenCoreDao.values()[route], boneAge, talisman);
    }

    private static int projected(LivingEntity maid, CultivationData d, String id) {
        // Credit plus count is summed as a long and clamped before the int cast, so a huge total
        // stays at Integer.MAX_VALUE instead of wrapping negative.
        return (int) Math.min(Integer.MAX_VALUE,
                MaidBreakthroughView.credit(d, id) + MaidInventoryResources.count(maid, id));
    }

    private static List<ItemStack> missing(LivingEntity maid, CultivationData d, int route, boolean core) {
        List<ItemStack> rows = new ArrayList<>();
        if (d.getRace() == Race.DEMON) {
            for (BeastDaoRules.Cost cost : BeastDaoRules.costs(route, core)) {
                // A negative lack means a surplus; both credit and inventory are subtracted.
                long lack = cost.count() - d.progression().credit(cost.id())
                        - MaidInventoryResources.count(maid, cost.id());
                Item item = MaidInventoryResources.item(cost.id());
                // Rows are capped at one stack of 64, so a lack of 100 shows as 64; ids without an
                // item are skipped.
                if (lack > 0L && item != null) rows.add(new ItemStack(item, (int) Math.min(64L, lack)));
            }
            return rows;
        }
        var needs = core ? CultivationProgressionRules.goldenCoreRequirements(
                GoldenCoreDao.values()[route], d.getFoundationDao())
                : CultivationProgressionRules.foundationRequirements(FoundationDao.values()[route]);
        for (var need : needs) {
            String id = path(need.item());
            // Unlike deficits, this path also counts inventory and keeps the talisman requirement.
            long have = MaidBreakthroughView.credit(d, id) + MaidInventoryResources.count(maid, id);
            if (have < need.count()) rows.add(new ItemStack(need.item(),
                    (int) Math.min(64L, need.count() - have)));
        }
        return rows;
    }

    static String path(Item item) {
        // A null or unregistered item gives an empty id.
        ResourceLocation key = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        return key == null ? "" : key.m_135815_();
    }
}
