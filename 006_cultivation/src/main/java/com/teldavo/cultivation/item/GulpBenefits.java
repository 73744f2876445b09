/*
 * Decides whether eating one more item from a stack would do anything for the player, by
 * dispatching on the item's type to that item's own refusal, capacity or credit checks. A missing
 * capability or soul state means no benefit, and any unrecognised item counts as beneficial.
 * Shared helpers work out cultivation headroom, whether a Hungry Ghost suppression would last
 * longer, the cultivation and chance gains common to blood essences, and whether the stack still
 * fills an unmet breakthrough material requirement. Each check only reads state and changes
 * nothing.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.compat.maid.MaidChancePills;
import com.teldavo.cultivation.cultivation.BeastDaoRules;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.BreakthroughAdmission;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.alchemy.PillEffectSpecs;
import com.teldavo.cultivation.cultivation.beast.BeastBloodEssenceRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.reroll.BloodlineShareRules;
import com.teldavo.cultivation.cultivation.reroll.SpiritRootRerollRules;
import com.teldavo.cultivation.event.HungryGhostCurseHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class GulpBenefits {
    private GulpBenefits() {}

    /**
     * The fruit test comes before the generic edible test, so if a fruit is also edible it is
     * judged by its cultivation gain rather than by hunger.
     */
    public static boolean nextEffective(ServerPlayer player, ItemStack stack) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSoulState()) return false;

        Item item = stack.m_41720_();
        if (item instanceof CultivationFruitItem) {
            return cultivationBenefit(data, CultivationFruitItem.getYears(stack));
        }
        // Any item reaching this branch that is edible is judged only by the food properties and
        // the player's own eat check, so the pill branches below it never run for that item.
        if (stack.m_41614_()) {
            FoodProperties food = stack.getFoodProperties(player);
            return food != null && player.m_36391_(food.m_38747_());
        }
        if (item instanceof EternalQiPillItem pill) return pill.canConsumeDose(player);
        if (item instanceof CultivationPillItem pill) {
            // The spec-adjusted qi amount is narrowed to int for the progress formula, and the
            // pill counts only if the clamped progress strictly rises, so a player already at
            // maximum progress gets false.
            long amount = PillEffectSpecs.qiAmount(pill, pill.qiAmount());
            return data.clampCultivationProgress(CultivationPillItem.progressAfterConsumption(
                    data.getCultivationProgress(), data.getMaxCultivation(), (int) amount)) > data.getCultivationProgress();
        }
        if (item instanceof AttributePillItem pill) {
            return data.canApplyAttributePill(pill.family().attribute(), pill.tier());
        }
        if (item instanceof ZhenyuanPillItem pill) return data.canApplyZhenyuanPill(pill.tier());
        if (item instanceof LifespanPillItem pill) return pill.refusal(data) == null;
        if (item instanceof HeavenMendingPillItem pill) {
            SpiritRootRerollRules.MendOutcome outcome =
                    SpiritRootRerollRules.nextMendOutcome(data.getSpiritRoot());
            // A mend counts only when the pill raises no refusal and the predicted outcome grows
            // or reveals the root; any other outcome counts as no benefit.
            return pill.refusal(player, data) == null
                    && (outcome == SpiritRootRerollRules.MendOutcome.GROWN
                    || outcome == SpiritRootRerollRules.MendOutcome.REVEALED);
        }
        if (item instanceof RerollPillItem pill) return pill.refusal(player, data) == null;
        if (item instanceof ProgressionPillItem pill) {
            if (!pill.canApply(data)) return false;
            // Ticket pills help only while no credit has been recorded under their id, so only the
            // first one counts.
            if (pill.isTicket()) return data.progression().credit(pill.pillId()) == 0L;
            // Because && binds tighter than ||, wanting a breakthrough chance is enough on its
            // own; otherwise only the qi gathering pill qualifies, in Qi Refining, with
            // eternal_qi_refining equipped, and while endless credit is not yet ready.
            return MaidChancePills.wantsChance(data)
                    || pill.pillId().equals("qi_gathering_pill")
                    && data.getRealm() == Realm.QI_REFINING
                    && data.getEquippedTechniqueIds().contains("eternal_qi_refining")
                    && !BreakthroughAdmission.endlessCreditReady(data);
        }
        if (item instanceof FoundationMaterialItem pill) {
            if (!pill.canApply(data)) return false;
            long credit = switch (pill.kind()) {
                case ZHUJI_DAN -> data.getZhujiDanEaten();
                case BLOOD_PILL -> data.getBloodPillEaten();
                case DAO_FRUIT -> data.getDaoFruitEaten();
            };
            // Three routes to a benefit are tried in order: unmet material credit, a breakthrough
            // chance the player wants, then plain cultivation gain.
            return routeBenefit(data, stack, credit)
                    || pill.grantsChance(data) && MaidChancePills.wantsChance(data)
                    || cultivationBenefit(data,
                    FoundationMaterialItem.cultivationGain(pill.kind()));
        }
        if (item instanceof GoldenCoreMaterialItem pill) {
            if (!pill.canApply(data) || !pill.edible()) return false;
            long credit = switch (pill.kind()) {
                case TRUE_BLOOD -> data.getTrueBloodUsed();
                case EARTH_EVIL_QI -> data.getEarthEvilQiUsed();
                case HEAVEN_CLEAR_QI -> data.getHeavenClearQiUsed();
                case CREATION_FRUIT -> data.getCreationFruitEaten();
                case JIEDAN_PILL -> data.getJiedanPillUsed();
                case BLOOD_JIEDAN_PILL -> data.getBloodJiedanPillUsed();
                // Kinds not listed get the largest long value as credit, so `credit <
                // need.count()` can never hold and they cannot count as meeting a route
                // requirement.
                default -> Long.MAX_VALUE;
            };
            return routeBenefit(data, stack, credit)
                    || pill.grantsChance(data) && MaidChancePills.wantsChance(data)
                    || cultivationBenefit(data,
                    GoldenCoreMaterialItem.cultivationGain(pill.kind()));
        }
        if (item instanceof HumanBloodEssenceItem essence) {
            if (!BloodEssenceRules.canConsume(data, true)) return false;
            // Human essence counts if it gives age cultivation or a wanted chance, extends curse
            // suppression, still grants permanent attributes, unlocks a human-arts tier not yet
            // held, or fills unmet route credit under its own id.
            return essenceCommon(data, stack, essence.rank())
                    || suppressionBenefit(player, data, essence.suppressionGrade())
                    || HumanBloodEssenceItem.hasPermanentBenefit(data, essence.rank())
                    || !BloodEssenceRules.humanArtsUnlocked(data,
                    BloodEssenceRules.unlockTier(essence.rank()))
                    || routeBenefit(data, stack,
                    data.progression().credit(HumanBloodEssenceItem.id(essence.rank())));
        }
        if (item instanceof BeastBloodEssenceItem essence) {
            if (!BeastBloodEssenceRules.canConsume(data, essence.tier())) return false;
            int rank = BloodEssenceRules.rank(essence.tier());
            // Beast essence also counts while doses remain for its tier, while the unlock tier is
            // below this rank's tier, or while the player's bloodline share would rise.
            return essenceCommon(data, stack, rank)
                    || suppressionBenefit(player, data, essence.tier().ordinal())
                    || BeastBloodEssenceRules.remainingDoses(data, essence.tier()) > 0
                    || data.getEssenceUnlockTier()
                    < BloodEssenceRules.unlockTier(rank).ordinal()
                    || BloodlineShareRules.afterEssence(data.getRace(), data.bloodlineShare(),
                    essence.tier()) > data.bloodlineShare();
        }
        // This is an exact class match, so subclasses of PillItem not handled above fall through
        // to true; a plain pill counts only if it would recover qi and current qi is below the
        // maximum.
        if (item.getClass() == PillItem.class) {
            return ((PillItem) item).nextQiRecovery(player) > 0L
                    && EquipmentQiRestorationHelper.currentQi(player)
                    < EquipmentQiRestorationHelper.maxQi(player);
        }
        // Unrecognised items default to beneficial, so they are never held back.
        return true;
    }

    /**
     * The gain is capped at the remaining room before clamping: with 90 of 100 progress and an
     * amount of 30, room is 10 and 100 > 90 gives true; at 100 of 100, room is 0 and the result is
     * false.
     */
    private static boolean cultivationBenefit(CultivationData data, long amount) {
        long before = data.getCultivationProgress();
        long room = Math.max(0L, data.getMaxCultivation() - before);
        return data.clampCultivationProgress(before + Math.min(room, amount)) > before;
    }

    /**
     * Counts only for a cursed player, and only when the current game time plus this grade's
     * suppression ticks would end later than the suppression already recorded.
     */
    private static boolean suppressionBenefit(
            ServerPlayer player, CultivationData data, int grade) {
        return HungryGhostCurseHandler.cursed(player)
                && player.f_8924_.m_129783_().m_46467_()
                + HungryGhostCurseHandler.suppressionTicks(grade)
                > data.getHungryGhostSuppressedUntil();
    }

    /**
     * Either some age-based cultivation would be granted, or the rank gives a positive chance
     * bonus at the player's difficulty and the player wants chance pills.
     */
    private static boolean essenceCommon(
            CultivationData data, ItemStack stack, int rank) {
        return BloodEssenceRules.nextAgeCultivation(data, stack) > 0L
                || BloodEssenceRules.chanceBonus(rank, data.getCultivationDifficulty()) > 0
                && MaidChancePills.wantsChance(data);
    }

    /**
     * Only Qi Refining and Foundation Building players can benefit; core is true in Foundation
     * Building, where golden-core requirements apply instead of foundation ones.
     */
    private static boolean routeBenefit(
            CultivationData data, ItemStack stack, long credit) {
        boolean core = data.getRealm() == Realm.FOUNDATION_BUILDING;
        if (!core && data.getRealm() != Realm.QI_REFINING) return false;
        if (data.getRace() == Race.DEMON) {
            // Demon players are matched by the item's registry path against beast dao costs, using
            // the progression credit stored under that path rather than the credit argument.
            String id = ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135815_();
            // The loop starts at 1, so the first GoldenCoreDao value is never checked; in the core
            // stage, routes not allowed by the player's foundation dao are skipped.
            for (int route = 1; route < GoldenCoreDao.values().length; route++) {
                if (core && !BeastDaoRules.allowed(data.getFoundationDao(),
                        GoldenCoreDao.values()[route])) continue;
                for (BeastDaoRules.Cost need : BeastDaoRules.costs(route, core)) {
                    if (need.id().equals(id)
                            && data.progression().credit(id) < need.count()) return true;
                }
            }
        } else if (core) {
            // Non-demon players in the core stage check every golden core dao's requirements for
            // their foundation dao, and in Qi Refining every foundation dao's requirements, using
            // the credit passed in.
            for (GoldenCoreDao dao : GoldenCoreDao.values()) {
                for (CultivationProgressionRules.ItemRequirement need :
                        CultivationProgressionRules.goldenCoreRequirements(
                                dao, data.getFoundationDao())) {
                    if (stack.m_150930_(need.item()) && credit < need.count()) return true;
                }
            }
        } else {
            for (FoundationDao dao : FoundationDao.values()) {
                for (CultivationProgressionRules.ItemRequirement need :
                        CultivationProgressionRules.foundationRequirements(dao)) {
                    if (stack.m_150930_(need.item()) && credit < need.count()) return true;
                }
            }
        }
        return false;
    }
}
