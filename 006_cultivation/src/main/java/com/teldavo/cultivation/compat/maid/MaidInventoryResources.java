/*
 * Counts, spends and learns from the items in a maid's inventory, naming each item by its path in
 * the teldavo_cultivation namespace. `count` and `consume` carry the item handling.
 * `prepareRouteCredits` turns a route's material requirements into per-material shortfalls, checks
 * that every shortfall can be met, then spends the items, applies them one unit at a time to the
 * cultivation data and records them in the breakthrough ledger. `prepareChancePill` spends a
 * single chance pill, searching tier 0 before tier 1. `learnAndRecover` learns from at most one
 * technique or spell book per call and puts a spell book back if learning fails.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.item.FoundationMaterialItem;
import com.teldavo.cultivation.item.GoldenCoreMaterialItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Helpers that count, spend and learn from the maid's inventory, addressing items by path in the
 * teldavo_cultivation namespace.
 */
public final class MaidInventoryResources {
    private MaidInventoryResources() {}

    /**
     * A null or blank path gives null, so `count` reports zero for it instead of querying the
     * registry.
     */
    public static Item item(String path) {
        return path == null || path.isBlank()
                ? null
                : ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", path));
    }

    /**
     * Reverse of `item`. Returns an empty string when the item has no registry key.
     */
    private static String path(Item item) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        return key == null ? "" : key.m_135815_();
    }

    /**
     * Sums what a simulated extraction would yield from each slot holding the item, so it counts
     * only what the handler would actually release, totalled in a long. An unresolved path returns
     * 0 before the inventory is fetched.
     */
    public static long count(LivingEntity maid, String path) {
        Item item = item(path);
        if (item == null) {
            return 0;
        }
        IItemHandler inv = CompanionCultivationAccess.inventory(maid);
        long n = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            if (inv.getStackInSlot(i).m_150930_(item)) {
                n += inv.extractItem(i, Integer.MAX_VALUE, true).m_41613_();
            }
        }
        return n;
    }

    /**
     * Negative amounts, and amounts larger than `count`, are rejected before anything is
     * extracted. A zero amount returns true and touches nothing. Example: amount 70 over slots
     * holding 64 and 10 takes 64 from the first slot and then 6 from the second.
     */
    public static boolean consume(LivingEntity maid, String path, long amount) {
        if (amount < 0 || count(maid, path) < amount) {
            return false;
        }
        IItemHandler inv = CompanionCultivationAccess.inventory(maid);
        Item item = item(path);
        for (int i = 0; i < inv.getSlots() && amount > 0; i++) {
            if (inv.getStackInSlot(i).m_150930_(item)) {
                // `Math.min` keeps the request within int range, because `amount` is a long.
                amount -= inv.extractItem(i, (int) Math.min(Integer.MAX_VALUE, amount), false).m_41613_();
            }
        }
        // True only when every requested unit was extracted.
        return amount == 0;
    }

    /**
     * Route must be 1 to 6, and `core` selects golden-core or foundation requirements. Each
     * material's shortfall is its required count minus the credit already held, floored at zero.
     * Example: 3 zhuji_dan needed with credit 1 gives a shortfall of 2. Nothing is spent unless
     * every shortfall is in the inventory.
     */
    public static boolean prepareRouteCredits(LivingEntity maid, MaidCultivationState state,
                                              int route, boolean core) {
        if (route < 1 || route > 6) {
            return false;
        }
        CultivationData data = state.data();
        // Insertion order keeps consumption and ledger records in requirement order.
        Map<String, Long> deficits = new LinkedHashMap<>();
        // Demons take their costs from `BeastDaoRules` and measure existing credit against
        // progression credits.
        if (data.getRace() == Race.DEMON) {
            for (BeastDaoRules.Cost cost : BeastDaoRules.costs(route, core)) {
                deficits.put(cost.id(), Math.max(0L, cost.count() - data.progression().credit(cost.id())));
            }
        } else {
            List<CultivationProgressionRules.ItemRequirement> needs = core
                    ? CultivationProgressionRules.goldenCoreRequirements(
                    GoldenCoreDao.values()[route], data.getFoundationDao())
                    : CultivationProgressionRules.foundationRequirements(FoundationDao.values()[route]);
            for (CultivationProgressionRules.ItemRequirement need : needs) {
                String id = path(need.item());
                // The talisman only has to be present in the required count. It is never put into
                // deficits, so it is not consumed or credited.
                if (id.equals("blood_transformation_talisman")) {
                    if (count(maid, id) < need.count()) {
                        return false;
                    }
                    continue;
                }
                deficits.put(id, Math.max(0L,
                        need.count() - MaidBreakthroughView.credit(data, id)));
            }
        }
        // All-or-nothing check across every material before any consumption.
        if (deficits.entrySet().stream()
                .anyMatch(e -> count(maid, e.getKey()) < e.getValue())) {
            return false;
        }
        for (Map.Entry<String, Long> row : deficits.entrySet()) {
            // Materials already fully credited produce no consumption and no ledger entry.
            if (row.getValue() == 0) {
                continue;
            }
            // `consume` recounts the inventory. A failure after the check above means the
            // inventory changed in between, and it throws rather than leave partial credit.
            if (!consume(maid, row.getKey(), row.getValue())) {
                throw new IllegalStateException("Maid inventory changed inside server transaction");
            }
            Item material = item(row.getKey());
            // For non-demons, a material recognised as a chance pill of any tier is logged as
            // CHANCE_ROUTE. Every other material is logged as ROUTE.
            MaidBreakthroughLedger.Kind kind = data.getRace() != Race.DEMON
                    && MaidChancePills.tier(data, new ItemStack(material)) >= 0
                    ? MaidBreakthroughLedger.Kind.CHANCE_ROUTE
                    : MaidBreakthroughLedger.Kind.ROUTE;
            // Credit is applied once per consumed unit. Material items apply their own
            // preparation, demons gain progression credit, and the rest go through `addCredit`.
            for (long i = 0; i < row.getValue(); i++) {
                if (material instanceof FoundationMaterialItem foundationPill) {
                    foundationPill.applyPreparation(data);
                } else if (material instanceof GoldenCoreMaterialItem goldenCorePill) {
                    goldenCorePill.applyPreparation(data);
                } else if (data.getRace() == Race.DEMON) {
                    data.progression().addCredit(row.getKey(), 1L);
                } else {
                    addCredit(data, row.getKey(), 1);
                }
            }
            // One ledger entry per material, carrying the total count spent.
            MaidBreakthroughLedger.record(maid, state, new ItemStack(material), row.getValue(), kind);
        }
        return true;
    }

    /**
     * Maps a material id to its counter on the data. foundation_secret only sets a flag, whatever
     * `n` is. The demon-material ids go to progression credits. Any other id throws.
     */
    private static void addCredit(CultivationData data, String id, int n) {
        switch (id) {
            case "zhuji_dan" -> data.addZhujiDanEaten(n);
            case "blood_spirit_pill" -> data.addBloodPillEaten(n);
            case "dao_foundation_fruit" -> data.addDaoFruitEaten(n);
            case "foundation_secret" -> data.setZhujiSecretUsed(true);
            case "jiedan_pill" -> data.addJiedanPillUsed(n);
            case "blood_jiedan_pill" -> data.addBloodJiedanPillUsed(n);
            case "all_creatures_true_blood" -> data.addTrueBloodUsed(n);
            case "earth_evil_qi" -> data.addEarthEvilQiUsed(n);
            case "heaven_clear_qi" -> data.addHeavenClearQiUsed(n);
            case "ningzhen_creation_fruit" -> data.addCreationFruitEaten(n);
            case "demonic_marrow", "fiend_heart", "soul_residue", "nether_soul_jade" ->
                    data.progression().addCredit(id, n);
            default -> throw new IllegalArgumentException("Unknown route material " + id);
        }
    }

    /**
     * Runs only when a breakthrough is possible, no heart-trial session is open and the data wants
     * a chance pill. It returns after the first pill applied, or false if no slot qualifies.
     */
    public static boolean prepareChancePill(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data();
        if (!data.canBreakthrough() || MaidHeartTrial.hasSession(state)
                || !MaidChancePills.wantsChance(data)) {
            return false;
        }
        IItemHandler inv = CompanionCultivationAccess.inventory(maid);
        // Every slot is searched for tier 0 before any tier 1 pill is considered.
        for (int tier = 0; tier <= 1; tier++) {
            for (int slot = 0; slot < inv.getSlots(); slot++) {
                ItemStack stack = inv.getStackInSlot(slot);
                if (MaidChancePills.tier(data, stack) != tier
                        || inv.extractItem(slot, 1, true).m_41619_()) {
                    continue;
                }
                ItemStack paid = inv.extractItem(slot, 1, false);
                if (paid.m_41619_()) {
                    continue;
                }
                if (!MaidChancePills.apply(data, paid)) {
                    // `apply` refused the pill, so it goes back into its slot. Whatever does not
                    // fit is passed to the maid's `m_19983_`.
                    ItemStack remainder = inv.insertItem(slot, paid, false);
                    if (!remainder.m_41619_()) {
                        maid.m_19983_(remainder);
                    }
                    return false;
                }
                // Tier 1 pills for non-demons count toward the route; everything else is logged as
                // CHANCE.
                MaidBreakthroughLedger.record(maid, state, paid, 1L,
                        tier == 1 && data.getRace() != Race.DEMON
                                ? MaidBreakthroughLedger.Kind.CHANCE_ROUTE
                                : MaidBreakthroughLedger.Kind.CHANCE);
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the slots in order and stops after the first book successfully learned, syncing the
     * maid. Empty stacks, stacks reserved by crafting jobs and slots that release nothing are
     * skipped.
     */
    public static void learnAndRecover(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data();
        IItemHandler inv = CompanionCultivationAccess.inventory(maid);
        for (int slot = 0; slot < inv.getSlots(); slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            if (stack.m_41619_()
                    || MaidCraftingJobs.reserved(maid, stack)
                    || inv.extractItem(slot, 1, true).m_41619_()) {
                continue;
            }
            if (stack.m_41720_() instanceof TechniqueBookItem techniqueBook) {
                Technique t = techniqueBook.technique();
                // A technique book is consumed before `learn` runs, and a failed extraction moves
                // on to the next slot.
                if (!MaidTechniqueTeaching.canLearn(state, t)
                        || inv.extractItem(slot, 1, false).m_41619_()) {
                    continue;
                }
                MaidTechniqueTeaching.learn(state, t);
                CompanionCultivationAccess.sync(maid);
                return;
            }
            // Jiangshi maids never learn spells from books. Non-book items fall through here as
            // well.
            if (state.isJiangshi() || !(stack.m_41720_() instanceof SpellBookItem spellBook)) {
                continue;
            }
            Spell s = spellBook.spell();
            // The spell checks run before extraction, so a book that cannot be learned stays in
            // place.
            if (data.hasSpell(s)
                    || !RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), s)
                    || !SpellPrerequisites.canLearn(data, s)) {
                continue;
            }
            ItemStack paid = inv.extractItem(slot, 1, false);
            if (paid.m_41619_()) {
                continue;
            }
            if (data.learnSpellReporting(s)) {
                CompanionCultivationAccess.sync(maid);
                return;
            }
            // Learning failed: put the book back, dropping whatever no longer fits.
            ItemStack remainder = inv.insertItem(slot, paid, false);
            if (!remainder.m_41619_()) {
                maid.m_19983_(remainder);
            }
        }
    }
}
