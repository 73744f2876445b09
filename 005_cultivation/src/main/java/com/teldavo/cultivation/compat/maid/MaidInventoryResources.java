/*
 * Reads and spends a maid's inventory to pay for breakthrough routes, chance pills and book
 * learning. count and consume find items by path in the mod's namespace and go through the item
 * handler's extract calls; the prepare methods build on them, write progress into the maid's
 * CultivationData and record each payment in MaidBreakthroughLedger. learnAndRecover uses at most
 * one book per call and syncs only when one is used.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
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

/** Item and route-material transactions over a maid's inventory. */
public final class MaidInventoryResources {
    private MaidInventoryResources() {
    }

    /**
     * Null or blank paths give null, which makes count return 0.
     */
    public static Item item(String path) {
        return path == null || path.isBlank() ? null
                : ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", path));
    }

    private static String path(Item item) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        return key == null ? "" : key.m_135815_();
    }

    /**
     * Sums simulated extractions rather than stack sizes, so only what the handler would release
     * is counted.
     */
    public static long count(LivingEntity maid, String path) {
        Item item = item(path);
        if (item == null) return 0L;
        IItemHandler inv = MaidCultivationAccess.inventory(maid);
        long n = 0L;
        for (int i = 0; i < inv.getSlots(); i++) {
            if (inv.getStackInSlot(i).m_150930_(item))
                n += inv.extractItem(i, Integer.MAX_VALUE, true).m_41613_();
        }
        return n;
    }

    /**
     * Negative amounts and shortfalls are rejected before any slot is touched, so a failed call
     * extracts nothing; zero succeeds without extracting. Example: 70 from slots of 64 and 10
     * takes 64, then 6, then stops.
     */
    public static boolean consume(LivingEntity maid, String path, long amount) {
        if (amount < 0L || count(maid, path) < amount) return false;
        IItemHandler inv = MaidCultivationAccess.inventory(maid);
        Item item = item(path);
        for (int i = 0; i < inv.getSlots() && amount > 0L; i++) {
            if (inv.getStackInSlot(i).m_150930_(item))
                amount -= inv.extractItem(i, (int) Math.min(Integer.MAX_VALUE, amount), false).m_41613_();
        }
        return amount == 0L;
    }

    /** Satisfy a selected route's foundation/core materials from the maid's inventory. */
    public static boolean prepareRouteCredits(LivingEntity maid, MaidCultivationState state,
            int route, boolean core) {
        // The route indexes the dao enums directly; only 1 to 4 pass, so index 0 is never used.
        if (route < 1 || route > 4) return false;
        CultivationData d = state.data();

        Map<String, Long> deficits = new LinkedHashMap<>();
        // Demons pay BeastDaoRules costs against progression credit; other races pay item
        // requirements against MaidBreakthroughView.credit. A deficit is what is still missing,
        // floored at zero: need 3 with credit 1 gives 2.
        if (d.getRace() == Race.DEMON) {
            for (BeastDaoRules.Cost cost : BeastDaoRules.costs(route, core))
                deficits.put(cost.id(), Math.max(0L, cost.count() - d.progression().credit(cost.id())));
        } else {
            List<CultivationProgressionRules.ItemRequirement> needs = core
                    ? CultivationProgressionRules.goldenCoreRequirements(
                    GoldenCoreDao.values()[route], d.getFoundationDao())
                    : CultivationProgressionRules.foundationRequirements(FoundationDao.values()[route]);
            for (CultivationProgressionRules.ItemRequirement need : needs) {
                String id = path(need.item());
                // The blood transformation talisman must be carried but is neither added to the
                // deficits nor consumed here.
                if (id.equals("blood_transformation_talisman")) {
                    if (count(maid, id) < need.count()) return false;
                    continue;
                }
                deficits.put(id, Math.max(0L, need.count() - MaidBreakthroughView.credit(d, id)));
            }
        }
        // Every deficit is checked before anything is consumed, so a missing material leaves
        // inventory and data unchanged.
        if (deficits.entrySet().stream().anyMatch(e -> count(maid, e.getKey()) < e.getValue()))
            return false;

        for (Map.Entry<String, Long> row : deficits.entrySet()) {
            if (row.getValue() == 0L) continue;
            // The check above already covered this amount, so a failure here means the inventory
            // changed between the two steps.
            if (!consume(maid, row.getKey(), row.getValue()))
                throw new IllegalStateException("Maid inventory changed inside server transaction");
            Item material = item(row.getKey());
            // Non-demon materials that MaidChancePills gives any tier are logged as CHANCE_ROUTE,
            // the rest as ROUTE.
            MaidBreakthroughLedger.Kind kind = d.getRace() != Race.DEMON
                    && MaidChancePills.tier(d, new ItemStack(material)) >= 0
                    ? MaidBreakthroughLedger.Kind.CHANCE_ROUTE : MaidBreakthroughLedger.Kind.ROUTE;
            // Credit goes on once per item paid: pill items apply their own preparation, demons
            // gain progression credit, and other materials go through addCredit.
            for (long i = 0L; i < row.getValue(); i++) {
                if (material instanceof FoundationMaterialItem foundationPill) {
                    foundationPill.applyPreparation(d);
                } else if (material instanceof GoldenCoreMaterialItem goldenCorePill) {
                    goldenCorePill.applyPreparation(d);
                } else if (d.getRace() == Race.DEMON) {
                    d.progression().addCredit(row.getKey(), 1L);
                } else {
                    addCredit(d, row.getKey(), 1);
                }
            }
            // One ledger entry covers the whole amount paid for a material; zero deficits were
            // skipped and get none.
            MaidBreakthroughLedger.record(maid, state, new ItemStack(material), row.getValue(), kind);
        }
        return true;
    }

    /**
     * An id without a case throws, so every non-demon route material that is not a foundation or
     * golden core item must appear here; foundation_secret sets a flag and ignores n.
     */
    private static void addCredit(CultivationData d, String id, int n) {
        switch (id) {
            case "zhuji_dan" -> d.addZhujiDanEaten(n);
            case "blood_spirit_pill" -> d.addBloodPillEaten(n);
            case "dao_foundation_fruit" -> d.addDaoFruitEaten(n);
            case "foundation_secret" -> d.setZhujiSecretUsed(true);
            case "jiedan_pill" -> d.addJiedanPillUsed(n);
            case "blood_jiedan_pill" -> d.addBloodJiedanPillUsed(n);
            case "all_creatures_true_blood" -> d.addTrueBloodUsed(n);
            case "earth_evil_qi" -> d.addEarthEvilQiUsed(n);
            case "heaven_clear_qi" -> d.addHeavenClearQiUsed(n);
            case "ningzhen_creation_fruit" -> d.addCreationFruitEaten(n);
            default -> throw new IllegalArgumentException("Unknown route material " + id);
        }
    }

    /** Consume at most one current chance material, trying tier 0 before tier 1. */
    public static boolean prepareChancePill(LivingEntity maid, MaidCultivationState state) {
        CultivationData data = state.data();
        // No pill is used when the data cannot break through, a heart trial session is open, or
        // MaidChancePills does not want one.
        if (!data.canBreakthrough() || MaidHeartTrial.hasSession(state)
                || !MaidChancePills.wantsChance(data)) return false;
        IItemHandler inv = MaidCultivationAccess.inventory(maid);
        // Every slot is scanned for tier 0 before any tier 1 pill is considered.
        for (int tier = 0; tier <= 1; tier++) {
            for (int slot = 0; slot < inv.getSlots(); slot++) {
                ItemStack stack = inv.getStackInSlot(slot);
                if (MaidChancePills.tier(data, stack) != tier) continue;
                if (inv.extractItem(slot, 1, true).m_41619_()) continue;
                ItemStack paid = inv.extractItem(slot, 1, false);
                if (paid.m_41619_()) continue;
                // A pill that does not apply goes back into its slot, anything the slot refuses
                // goes to the maid's m_19983_, and the call returns false without trying other
                // slots.
                if (!MaidChancePills.apply(data, paid)) { ItemStack remainder = inv.insertItem(slot, paid, false); if (!remainder.m_41619_()) maid.m_19983_(remainder); return false; }
                // Tier 1 pills for non-demons are logged as CHANCE_ROUTE, all others as CHANCE.
                MaidBreakthroughLedger.record(maid, state, paid, 1L,
                        tier == 1 && data.getRace() != Race.DEMON
                                ? MaidBreakthroughLedger.Kind.CHANCE_ROUTE : MaidBreakthroughLedger.Kind.CHANCE);
                return true;
            }
        }
        return false;
    }

    /** Learn at most one technique or spell from a carried book, consuming that book. */
    public static void learnAndRecover(LivingEntity maid, MaidCultivationState state) {
        CultivationData d = state.data();
        IItemHandler inv = MaidCultivationAccess.inventory(maid);
        for (int slot = 0; slot < inv.getSlots(); slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            // Empty slots and books the handler will not release are skipped.
            if (stack.m_41619_() || inv.extractItem(slot, 1, true).m_41619_()) continue;
            boolean used = false;
            if (stack.m_41720_() instanceof TechniqueBookItem techniqueBook) {
                Technique t = techniqueBook.technique();
                // A technique is learned only when new, unblocked and allowed for the realm,
                // spirit root and physique; it is also equipped when none is equipped and
                // MaidTechniqueLoadout allows it.
                if (!d.getLearnedTechniques().contains(t.id())
                        && TechniquePrerequisites.learnBlocker(d, t).isEmpty()
                        && SpiritRootBonusHelper.canLearnTechnique(
                        d.getRealm(), d.getSpiritRoot(), d.getPhysique(), t)) {
                    d.learnTechnique(t.id());
                    if (!d.hasEquippedTechnique() && MaidTechniqueLoadout.eligible(state, t))
                        d.equipTechnique(t.id());
                    used = true;
                }
            } else if (stack.m_41720_() instanceof SpellBookItem spellBook) {
                Spell s = spellBook.spell();
                if (!d.hasSpell(s) && RealmLearningRules.canLearnSpellAtRealm(d.getRealm(), s)
                        && SpellPrerequisites.canLearn(d, s)) {
                    d.learnSpell(s);
                    used = true;
                }
            }
            // The first usable book is consumed and synced, then the scan stops; books that could
            // not be used stay in the inventory.
            if (used) {
                inv.extractItem(slot, 1, false);
                MaidCultivationAccess.sync(maid);
                return;
            }
        }
    }
}
