/*
 * Turns a wearer's Yinluo or Tianku set loadout into percentage bonuses. These cover soul- or
 * demonic-path spell power and qi cost, summon cost, incoming damage, and qi restored on kills.
 * value checks the piece threshold and reads the lowest tier and refinement. percent then picks
 * the table row by threshold and the column by tier, multiplies by refinement and clamps to the
 * row cap. Each caller adds or caps these percentages for its own effect.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 阴罗与天窟套装按件数门槛生效的百分比效果。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class YinluoSetEffects {

    // 每行对应一个件数门槛，每列对应一个品阶；CAP 为各门槛的上限。
    private static final double[][] DISCIPLE = {{3, 4, 5, 6, 8}, {4, 6, 8, 10, 12}, {6, 8, 10, 12, 16}, {1, 1.5, 2, 2.5, 3}};
    /**
     * ELDER serves TIANKU and DISCIPLE serves YINLUO. Columns are indexed by ItemTier ordinal, so
     * a tier beyond the fifth would overrun a row.
     */
    private static final double[][] ELDER = {{3, 4, 5, 6, 8}, {4, 6, 8, 10, 12}, {3, 4, 5, 6, 8}, {20, 30, 40, 50, 60}};
    private static final double[] DISCIPLE_CAP = {40, 30, 40, 6};
    private static final double[] ELDER_CAP = {30, 40, 25, 80};

    public static boolean supports(EquipmentSet set) {
        return set == EquipmentSet.YINLUO || set == EquipmentSet.TIANKU;
    }

    public static boolean matches(Spell spell) {
        return spell != null && (spell.hasPath(SpellPath.SOUL_PATH)
                || spell.hasPath(SpellPath.DEMONIC_PATH));
    }

    /**
     * Worked example: TIANKU, tier ordinal 2, piece 1, refine 1.5 gives 5 × 1.5 = 7.5, under the
     * cap of 30. A null tier counts as LOW, a non-finite refine as 1, and a negative refine as 0.
     */
    public static double percent(EquipmentSet set, ItemTier tier, int piece, double refine) {
        if (!supports(set) || piece < 1 || piece > 4) return 0;
        double[][] table = set == EquipmentSet.TIANKU ? ELDER : DISCIPLE;
        double cap = set == EquipmentSet.TIANKU ? ELDER_CAP[piece - 1] : DISCIPLE_CAP[piece - 1];
        double value = table[piece - 1][(tier == null ? ItemTier.LOW : tier).ordinal()]
                * Math.max(0, Double.isFinite(refine) ? refine : 1);
        return Math.min(cap, value);
    }

    public static double value(LivingEntity owner, EquipmentSet set, int piece) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner)) return 0;
        var load = EquipmentSetService.setLoadout(owner, set);
        // The wearer needs at least piece pieces; the lowest tier worn sets the column.
        return load.pieceCount() < piece ? 0 : percent(set, load.lowestTier(), piece, load.refinementPower());
    }

    public static double spellMultiplier(LivingEntity owner, Spell spell) {
        // Adds Yinluo's 2-piece and Tianku's 1-piece percentages: 8 + 5 gives 1.13.
        return matches(spell) ? 1 + (value(owner, EquipmentSet.YINLUO, 2)
                + value(owner, EquipmentSet.TIANKU, 1)) / 100 : 1;
    }

    public static double techniqueMultiplier(LivingEntity owner, Spell spell) {
        return matches(spell) && TiankuRules.main(owner) ? 1.2 : 1;
    }

    public static long cost(LivingEntity owner, Spell spell, long cost) {
        if (cost <= 0 || !matches(spell)) return cost;
        // Yinluo's 1-piece and Tianku's 2-piece discounts are summed and capped at 60%. A cost of
        // 100 at 25% becomes 75, never below 1, and non-positive costs pass unchanged.
        double percent = Math.min(60, value(owner, EquipmentSet.YINLUO, 1)
                + value(owner, EquipmentSet.TIANKU, 2));
        return Math.max(1, cost - (long) Math.floor(cost * percent / 100.0));
    }

    public static int summonCost(LivingEntity owner) {
        double percent = value(owner, EquipmentSet.TIANKU, 4);
        // The base cost of 5 is rounded up after the discount: 40% gives 3, 30% gives ceil(3.5) =
        // 4. The Tianku 4-piece cap of 80 leaves at least 1.
        return Math.max(1, (int) Math.ceil(5 * (1 - percent / 100.0)));
    }

    public static float incoming(LivingEntity owner, DamageSource source, float damage) {
        // Tagged damage passes unreduced.
        if (source == null || source.m_269533_(DamageTypeTags.f_268738_)) return damage;
        double percent = value(owner, EquipmentSet.TIANKU, 3);
        if ((SpellDamageSourceHelper.isSoulPath(source)
                || SpellDamageSourceHelper.isDemonicPath(source))) {
            percent += value(owner, EquipmentSet.YINLUO, 3);
        }
        // The combined reduction is capped at 50%.
        return damage * (float) (1 - Math.min(50, percent) / 100.0);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void killed(LivingDeathEvent event) {
        // Needs a still-committable death caused by a living owner other than the victim, and
        // skips banner projections and owned summons.
        if (!CommittedDeathLedger.mayStillCommit(event)
                || !(event.getSource().m_7639_() instanceof LivingEntity owner) || owner == event.getEntity()
                || BannerProjections.isProjection(event.getEntity()) || event.getEntity() instanceof OwnedSummon) return;
        double percent = value(owner, EquipmentSet.YINLUO, 4);
        if (percent <= 0) return;
        CommittedDeathLedger.deferReward(event, event.getEntity(), () -> {
            long now = owner.m_9236_().m_46467_();
            CompoundTag data = owner.getPersistentData();
            // 每 20 tick 至多回气一次。
            String tag = "YinluoHarvest216";
            // Equipment eligibility is rechecked when the reward runs, since it may have changed
            // since the kill.
            if (!EquipmentOwnerRules.canUseOrdinaryEquipment(owner) || now < data.m_128454_(tag)) return;
            data.m_128356_(tag, now + 20L);
            // Restores floor(maxQi × percent / 100): 1000 max qi at 20% restores 200.
            long restored = (long) Math.floor(
                    EquipmentQiRestorationHelper.maxQi(owner) * percent / 100.0);
            if (restored > 0) EquipmentQiRestorationHelper.restoreExact(owner, restored);
        });
    }
}
