/*
 * Turns the number of pieces of one armor set a wearer has, the lowest tier among them and their
 * refinement power into immutable per-set bonus records. Each calculator has a tier-and-count
 * overload that wraps its inputs in a SetLoadout. It then calls the loadout overload. That
 * overload maps the count to a threshold of 2, 3 or 4 pieces and multiplies the tier multiplier by
 * refinement power into one strength. It then scales base constants by that strength. Values
 * unlocked at fewer pieces stay present at more pieces, and below two pieces each calculator
 * returns a zeroed or INACTIVE record.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;

public final class ArmorSetBonusScaling {
    /**
     * Upper bound on Four Symbols guard duration; scaledTicks gives 100 ticks per point of
     * strength here, so this cap binds from strength 6.0 upward.
     */
    public static final int FOUR_SYMBOLS_MAX_GUARD_TICKS = 600;
    /**
     * Lower bound on the Four Symbols lethal cooldown, which is otherwise 6000 ticks divided by
     * strength; any strength of 5.0 or more lands on this floor.
     */
    public static final int FOUR_SYMBOLS_MIN_COOLDOWN_TICKS = 1200;
    /**
     * Piece counts used by activeThreshold: fewer than two gives no bonus, and anything above four
     * counts as four.
     */
    public static final int FIRST_ACTIVE_PIECES = 2;
    public static final int MAXIMUM_ARMOR_PIECES = 4;
    /**
     * Reported by origin at four pieces, fixed, not scaled by tier or refinement.
     */
    public static final int ORIGIN_WARD_COOLDOWN_TICKS = 6_000;
    /**
     * Returned by OriginStats.wardQiRestorePercent whenever the ward has a cooldown, which origin
     * sets only at four pieces.
     */
    public static final double ORIGIN_WARD_QI_RESTORE_PERCENT = 10.0D;
    /** Clamp for the evil alignment that scales the Xuesha threshold bonuses. */
    public static final int ALIGNMENT_CAP = 500;

    /**
     * Ten percent of the maximum, rounded up so positive Qi always yields at least one point.
     */
    public static long originWardQiRestoreAmount(long maximum) {
        // Integer ceiling of maximum / 10: 25 gives 2 plus 1 for the remainder, so 3; 30 gives
        // exactly 3; zero or a negative maximum gives 0.
        return maximum <= 0L ? 0L : (maximum / 10L) + (maximum % 10L == 0L ? 0L : 1L);
    }

    /**
     * Read at the tier's ordinal in tierMultiplier, so the order of entries must follow ItemTier's
     * declaration order with one entry per constant.
     */
    private static final double[] TIER_MULTIPLIERS = {0.75D, 1.0D, 1.25D, 1.5D, 2.0D};
    /**
     * Read through thresholdIndex: entries for 2, 3 and 4 pieces.
     */
    private static final double[] ORIGIN_RECOVERY_PERCENT = {2.0D, 3.0D, 3.0D};
    private static final double[] FOUR_SYMBOLS_CRITICAL_PERCENT = {15.0D, 15.0D, 15.0D};

    /**
     * Base values at strength 1.0: percents go through scaled, seconds through scaledTicks at 20
     * ticks per second; the Shihun and Xuesha threshold percents are passed on unscaled.
     */
    private static final double LIHUO_FIRE_COST_PERCENT = 10.0D;
    private static final double LIHUO_FIRE_PERCENT = 10.0D;
    private static final double LIHUO_IGNITE_SECONDS = 2.0D;
    private static final double LIHUO_IGNITE_LONG_SECONDS = 4.0D;
    private static final double LIHUO_FIRE_RESIST_PERCENT = 40.0D;
    private static final double TAIXUAN_SPELL_PERCENT = 5.0D;
    private static final double TAIXUAN_SPELL_COST_PERCENT = 10.0D;
    private static final double TAIXUAN_QI_VAMP_PERCENT = 8.0D;
    private static final double CANGMING_FIRE_PERCENT = 15.0D;
    private static final double CANGMING_PROJECTILE_PERCENT = 10.0D;
    private static final double CANGMING_SLOW_SECONDS = 2.0D;
    private static final double CANGMING_HEALTH_REGEN_PERCENT = 1.5D;
    private static final double SHIHUN_LIFE_STEAL_PERCENT = 3.0D;
    private static final double SHIHUN_KILL_RESTORE_PERCENT = 10.0D;
    private static final double SHIHUN_EXECUTE_PERCENT = 6.0D;
    private static final double SHIHUN_EXECUTE_THRESHOLD_PERCENT = 40.0D;
    private static final double TAISU_SPELL_REDUCTION_PERCENT = 10.0D;
    private static final double TAISU_HEALING_BONUS_PERCENT = 25.0D;
    private static final double XUESHA_DAMAGE_PERCENT = 8.0D;
    private static final double XUESHA_HEALTH_THRESHOLD_PERCENT = 50.0D;
    private static final double XUESHA_EVIL_REDUCTION_PERCENT = 10.0D;
    private static final double XUESHA_EVIL_DAMAGE_PERCENT = 12.0D;
    private static final double MAOSHAN_QI_REGEN_PERCENT = 1.0D;
    private static final double MAOSHAN_LIGHTNING_COST_PERCENT = 15.0D;
    private static final double MAOSHAN_LIGHTNING_PERCENT = 15.0D;
    private static final double MAOSHAN_MONSTER_PERCENT = 8.0D;
    private static final double TIANJI_STEALTH_PERCENT = 30.0D;
    private static final double TIANJI_ESCAPE_COST_PERCENT = 20.0D;
    private static final double TIANJI_ESCAPE_INVISIBLE_SECONDS = 2.0D;
    private static final double TIANJI_DAMAGE_REDUCTION_PERCENT = 8.0D;
    private static final double TIANJI_SHADOW_INVISIBLE_SECONDS = 3.0D;
    public static final double TIANJI_SHADOW_HEALTH_PERCENT = 30.0D;
    /**
     * Reported by tianji at four pieces, fixed.
     */
    public static final int TIANJI_SHADOW_COOLDOWN_TICKS = 1_200;
    private static final double LINGHU_MOVE_SPEED_PERCENT = 6.0D;
    public static final double LINGHU_DEMON_SPEED_MULTIPLIER = 1.50D;
    private static final double LINGHU_BEAST_ART_PERCENT = 8.0D;
    private static final double LINGHU_BEAST_ART_COST_PERCENT = 8.0D;

    public static final double LINGHU_FOX_BLOODLINE_MULTIPLIER = 1.10D;
    private static final double LINGHU_PHANTOM_SECONDS = 3.0D;
    /**
     * Both phantom cooldowns are put into LinghuStats at four pieces, unscaled, leaving the choice
     * between them to the record's reader.
     */
    public static final int LINGHU_PHANTOM_COOLDOWN_TICKS_DEMON = 1_800;
    public static final int LINGHU_PHANTOM_COOLDOWN_TICKS_OTHER = 3_600;

    /**
     * The sets for which supports answers true.
     */
    private static final EnumSet<EquipmentSet> ARMOR_SETS = EnumSet.of(EquipmentSet.ORIGIN_RETURNING,
            EquipmentSet.FOUR_SYMBOLS,
            EquipmentSet.LIHUO,
            EquipmentSet.TAIXUAN,
            EquipmentSet.CANGMING,
            EquipmentSet.SHIHUN,
            EquipmentSet.TAISU,
            EquipmentSet.XUESHA,
            EquipmentSet.MAOSHAN,
            EquipmentSet.TIANJI,
            EquipmentSet.LINGHU,
            EquipmentSet.LINGYUN,
            EquipmentSet.YINLUO,
            EquipmentSet.TIANKU,
            EquipmentSet.QINGCEN,
            EquipmentSet.YAOBAI);

    /**
     * Static-only holder, never instantiated.
     */
    private ArmorSetBonusScaling() {
    }

    public static boolean supports(EquipmentSet set) {
        // A null set is answered false before the EnumSet lookup.
        return set != null && ARMOR_SETS.contains(set);
    }

    /** Number of pieces counted for set bonuses: 0 below two pieces, capped at four. */
    public static int activeThreshold(int pieceCount) {
        if (pieceCount < FIRST_ACTIVE_PIECES) {
            return 0;
        }
        // For example, five pieces count as four.
        return Math.min(MAXIMUM_ARMOR_PIECES, pieceCount);
    }

    public static double tierMultiplier(ItemTier tier) {
        // A missing tier falls back to LOW before the table lookup.
        ItemTier resolved = tier == null ? ItemTier.LOW : tier;
        return TIER_MULTIPLIERS[resolved.ordinal()];
    }

    public static ItemTier resolvedTier(LivingEntity owner, EquipmentSet set) {
        // Takes the lowest tier among the owner's pieces of this set, so one lower-tier piece
        // lowers the bonus of the whole set; with no tier reported, LOW is used.
        ItemTier lowest = EquipmentSetService.setLoadout(owner, set).lowestTier();
        return lowest == null ? ItemTier.LOW : lowest;
    }

    public static OriginStats origin(ItemTier tier, int pieceCount) {
        // A negative count is treated as zero, and a count of zero or less carries no tier, so the
        // loadout overload sees an empty set; every tier-and-count overload below wraps its inputs
        // the same way.
        return origin(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * Index 0, 1 or 2 picks the recovery percent; decay purging starts at 3 pieces and the ward at
     * 4. Example at 4 pieces, tier multiplier 1.25, refinement 1.0: recovery 3 × 1.25 = 3.75, ward
     * restore 30 × 1.25 = 37.5, cooldown 6000 ticks.
     */
    public static OriginStats origin(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int pieceCount = loadout.pieceCount();
        int index = thresholdIndex(pieceCount);
        if (index < 0) {
            return new OriginStats(0.0D, false, 0.0D, 0);
        }
        double multiplier = tierMultiplier(tier) * loadout.refinementPower();
        return new OriginStats(
                scaled(ORIGIN_RECOVERY_PERCENT[index], multiplier),
                index >= 1,
                index >= 2 ? scaled(30.0D, multiplier) : 0.0D,
                index >= 2 ? ORIGIN_WARD_COOLDOWN_TICKS : 0);
    }

    public static FourSymbolsStats fourSymbols(ItemTier tier, int pieceCount) {
        return fourSymbols(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * Critical damage is 150 plus 25 per point of refinement power above 1.0, independent of tier,
     * and never falls below 150 because scaled clamps negatives. Guard and lethal cooldown join at
     * 3 pieces; secondary damage, knockback and the three status durations join at 4. Example at
     * strength 2.0: guard 200 ticks, cooldown max(1200, round(6000 / 2)) = 3000 ticks, burn
     * round(4 × 20 × 2) = 160 ticks.
     */
    public static FourSymbolsStats fourSymbols(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int pieceCount = loadout.pieceCount();
        int index = thresholdIndex(pieceCount);
        if (index < 0) {
            // The inactive record keeps critical damage at 100 rather than 0.
            return FourSymbolsStats.INACTIVE;
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        return new FourSymbolsStats(
                scaled(FOUR_SYMBOLS_CRITICAL_PERCENT[index], strength),
                150.0D + scaled(25.0D, loadout.refinementPower() - 1.0D),
                index >= 1 ? Math.min(FOUR_SYMBOLS_MAX_GUARD_TICKS, scaledTicks(5.0D, strength)) : 0,
                index >= 1 ? Math.max(FOUR_SYMBOLS_MIN_COOLDOWN_TICKS, inverseScaledTicks(300.0D, strength)) : 0,
                index >= 2 ? scaled(1.5D, strength) : 0.0D,
                index >= 2 ? scaled(0.35D, strength) : 0.0D,
                index >= 2 ? scaledTicks(2.5D, strength) : 0,
                index >= 2 ? scaledTicks(5.0D, strength) : 0,
                index >= 2 ? scaledTicks(4.0D, strength) : 0);
    }

    /** Realm-scaled secondary damage of a full Four Symbols set at the given tier. */
    public static float fourSymbolsSecondaryDamage(LivingEntity owner, ItemTier tier) {
        // Computes a full four-piece set at the given tier, but takes refinement power from the
        // owner's actual Four Symbols loadout; secondaryDamage (1.5 × strength) is then passed to
        // SpellBalanceTable.realmScaledFlatDamage.
        return SpellBalanceTable.realmScaledFlatDamage(owner, (float) fourSymbols(new EquipmentSetService.SetLoadout(4, tier, EquipmentSetService.setLoadout(owner, EquipmentSet.FOUR_SYMBOLS).refinementPower())).secondaryDamage());
    }

    public static LihuoStats lihuo(ItemTier tier, int pieceCount) {
        return lihuo(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * Fire cost reduction starts at 2 pieces; fire damage and ignite start at 3, where ignite
     * lasts 2 seconds, or 4 seconds at 4 pieces; fire resistance at 4 is capped at 75. Example at
     * strength 2.0 and 4 pieces: ignite 160 ticks, resistance min(75, 80) = 75.
     */
    public static LihuoStats lihuo(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int pieceCount = loadout.pieceCount();
        int threshold = activeThreshold(pieceCount);
        if (threshold == 0) {
            return new LihuoStats(0.0D, 0.0D, 0, 0.0D);
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        return new LihuoStats(
                scaled(LIHUO_FIRE_COST_PERCENT, strength),
                threshold >= 3 ? scaled(LIHUO_FIRE_PERCENT, strength) : 0.0D,
                threshold >= 3 ? scaledTicks(threshold >= 4 ? LIHUO_IGNITE_LONG_SECONDS : LIHUO_IGNITE_SECONDS, strength) : 0,
                threshold >= 4 ? Math.min(75.0D, scaled(LIHUO_FIRE_RESIST_PERCENT, strength)) : 0.0D);
    }

    public static TaixuanStats taixuan(ItemTier tier, int pieceCount) {
        return taixuan(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * Spell damage starts at 2 pieces, spell cost at 3 and Qi vamp at 4, each being its base
     * percent times strength.
     */
    public static TaixuanStats taixuan(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int pieceCount = loadout.pieceCount();
        int threshold = activeThreshold(pieceCount);
        if (threshold == 0) {
            return new TaixuanStats(0.0D, 0.0D, 0.0D);
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        return new TaixuanStats(
                scaled(TAIXUAN_SPELL_PERCENT, strength),
                threshold >= 3 ? scaled(TAIXUAN_SPELL_COST_PERCENT, strength) : 0.0D,
                threshold >= 4 ? scaled(TAIXUAN_QI_VAMP_PERCENT, strength) : 0.0D);
    }

    public static CangmingStats cangming(ItemTier tier, int pieceCount) {
        return cangming(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * Attacker slow is 2 seconds times strength (40 ticks at 1.0); water breathing is a plain flag
     * that turns on at 4 pieces.
     */
    public static CangmingStats cangming(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int pieceCount = loadout.pieceCount();
        int threshold = activeThreshold(pieceCount);
        if (threshold == 0) {
            return new CangmingStats(0.0D, 0.0D, 0, 0.0D, false);
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        return new CangmingStats(
                scaled(CANGMING_FIRE_PERCENT, strength),
                threshold >= 3 ? scaled(CANGMING_PROJECTILE_PERCENT, strength) : 0.0D,
                threshold >= 3 ? scaledTicks(CANGMING_SLOW_SECONDS, strength) : 0,
                threshold >= 4 ? scaled(CANGMING_HEALTH_REGEN_PERCENT, strength) : 0.0D,
                threshold >= 4);
    }

    public static ShihunStats shihun(ItemTier tier, int pieceCount) {
        return shihun(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * The execute threshold stays at 40 from 2 pieces onward, even while execute damage is still 0
     * below 4 pieces.
     */
    public static ShihunStats shihun(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int pieceCount = loadout.pieceCount();
        int threshold = activeThreshold(pieceCount);
        if (threshold == 0) {
            return new ShihunStats(0.0D, 0.0D, 0.0D, 0.0D);
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        return new ShihunStats(
                scaled(SHIHUN_LIFE_STEAL_PERCENT, strength),
                threshold >= 3 ? scaled(SHIHUN_KILL_RESTORE_PERCENT, strength) : 0.0D,
                threshold >= 4 ? scaled(SHIHUN_EXECUTE_PERCENT, strength) : 0.0D,
                SHIHUN_EXECUTE_THRESHOLD_PERCENT);
    }

    public static TaisuStats taisu(ItemTier tier, int pieceCount) {
        return taisu(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * Harmful-effect cleansing is an unscaled flag set from 3 pieces.
     */
    public static TaisuStats taisu(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int pieceCount = loadout.pieceCount();
        int threshold = activeThreshold(pieceCount);
        if (threshold == 0) {
            return new TaisuStats(0.0D, false, 0.0D);
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        return new TaisuStats(
                scaled(TAISU_SPELL_REDUCTION_PERCENT, strength),
                threshold >= 3,
                threshold >= 4 ? scaled(TAISU_HEALING_BONUS_PERCENT, strength) : 0.0D);
    }

    public static XueshaStats xuesha(ItemTier tier, int pieceCount, int morality) {
        return xuesha(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier), morality);
    }

    /**
     * Only negative morality counts: evil = clamp(−morality, 0, ALIGNMENT_CAP), and the 3- and
     * 4-piece bonuses grow linearly with it. Example at strength 1.0, 4 pieces, morality −250:
     * evil 250, reduction 10 × 250 / 500 = 5, evil damage 12 × 250 / 500 = 6. Morality of 0 or
     * above gives 0 for both, and the raw morality is carried in the record even when it is
     * inactive.
     */
    public static XueshaStats xuesha(EquipmentSetService.SetLoadout loadout, int morality) {
        ItemTier tier = loadout.lowestTier();
        int pieceCount = loadout.pieceCount();
        int threshold = activeThreshold(pieceCount);
        if (threshold == 0) {
            return new XueshaStats(0.0D, 0.0D, 0.0D, 0.0D, morality);
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        int evil = Math.min(ALIGNMENT_CAP, Math.max(0, -morality));
        return new XueshaStats(
                scaled(XUESHA_DAMAGE_PERCENT, strength),
                XUESHA_HEALTH_THRESHOLD_PERCENT,
                threshold >= 3 ? scaled(XUESHA_EVIL_REDUCTION_PERCENT, strength) * evil / ALIGNMENT_CAP : 0.0D,
                threshold >= 4 ? scaled(XUESHA_EVIL_DAMAGE_PERCENT, strength) * evil / ALIGNMENT_CAP : 0.0D,
                morality);
    }

    public static MaoshanStats maoshan(ItemTier tier, int pieceCount) {
        return maoshan(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * Lightning and monster bonuses both arrive at 4 pieces and are combined by
     * MaoshanStats.multiplier.
     */
    public static MaoshanStats maoshan(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int pieceCount = loadout.pieceCount();
        int threshold = activeThreshold(pieceCount);
        if (threshold == 0) {
            return new MaoshanStats(0.0D, 0.0D, 0.0D, 0.0D);
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        return new MaoshanStats(
                scaled(MAOSHAN_QI_REGEN_PERCENT, strength),
                threshold >= 3 ? scaled(MAOSHAN_LIGHTNING_COST_PERCENT, strength) : 0.0D,
                threshold >= 4 ? scaled(MAOSHAN_LIGHTNING_PERCENT, strength) : 0.0D,
                threshold >= 4 ? scaled(MAOSHAN_MONSTER_PERCENT, strength) : 0.0D);
    }

    public static TianjiStats tianji(ItemTier tier, int pieceCount) {
        return tianji(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * Stealth range and damage reduction use full strength and are capped at 75 and 60. Example at
     * tier multiplier 1.5, refinement 2.0, 4 pieces: stealth min(75, 90) = 75, shadow invisibility
     * round(3 × 20 × 1.5) = 90 ticks.
     */
    public static TianjiStats tianji(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int threshold = activeThreshold(loadout.pieceCount());
        if (threshold == 0) {
            return TianjiStats.INACTIVE;
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        double tierStrength = tierMultiplier(tier); // Invisibility durations scale with tier only, not refinement.
        return new TianjiStats(
                Math.min(75.0D, scaled(TIANJI_STEALTH_PERCENT, strength)),
                threshold >= 3 ? scaled(TIANJI_ESCAPE_COST_PERCENT, strength) : 0.0D,
                threshold >= 3 ? scaledTicks(TIANJI_ESCAPE_INVISIBLE_SECONDS, tierStrength) : 0,
                threshold >= 4 ? Math.min(60.0D, scaled(TIANJI_DAMAGE_REDUCTION_PERCENT, strength)) : 0.0D,
                threshold >= 4 ? scaledTicks(TIANJI_SHADOW_INVISIBLE_SECONDS, tierStrength) : 0,
                threshold >= 4 ? TIANJI_SHADOW_COOLDOWN_TICKS : 0);
    }

    public static LinghuStats linghu(ItemTier tier, int pieceCount) {
        return linghu(new EquipmentSetService.SetLoadout(Math.max(0, pieceCount), pieceCount <= 0 ? null : tier));
    }

    /**
     * Percents use full strength, while the phantom duration uses the tier multiplier only, as in
     * tianji; example at tier multiplier 1.0: phantom 60 ticks.
     */
    public static LinghuStats linghu(EquipmentSetService.SetLoadout loadout) {
        ItemTier tier = loadout.lowestTier();
        int threshold = activeThreshold(loadout.pieceCount());
        if (threshold == 0) {
            return LinghuStats.INACTIVE;
        }
        double strength = tierMultiplier(tier) * loadout.refinementPower();
        double tierStrength = tierMultiplier(tier);
        return new LinghuStats(
                scaled(LINGHU_MOVE_SPEED_PERCENT, strength),
                threshold >= 3 ? scaled(LINGHU_BEAST_ART_PERCENT, strength) : 0.0D,
                threshold >= 3 ? scaled(LINGHU_BEAST_ART_COST_PERCENT, strength) : 0.0D,
                threshold >= 4 ? scaledTicks(LINGHU_PHANTOM_SECONDS, tierStrength) : 0,
                threshold >= 4 ? LINGHU_PHANTOM_COOLDOWN_TICKS_DEMON : 0,
                threshold >= 4 ? LINGHU_PHANTOM_COOLDOWN_TICKS_OTHER : 0);
    }

    /**
     * Maps 2, 3 and 4 pieces to 0, 1 and 2 for the per-threshold tables, and fewer pieces to −1.
     */
    private static int thresholdIndex(int pieceCount) {
        int threshold = activeThreshold(pieceCount);
        return threshold == 0 ? -1 : threshold - 2;
    }

    private static double scaled(double value, double multiplier) {
        // The clamp at zero turns a negative multiplier into no bonus instead of a penalty.
        return Math.max(0.0D, value * multiplier);
    }

    /**
     * Rounds seconds × 20 × multiplier and clamps to int range before the cast, and any positive
     * duration gives at least 1 tick; for example, 2 seconds at 1.25 gives 50 ticks.
     */
    private static int scaledTicks(double seconds, double multiplier) {
        return seconds <= 0.0D ? 0 : Math.max(1, (int) Math.min(Integer.MAX_VALUE, Math.round(seconds * 20.0D * multiplier)));
    }

    /**
     * Divides instead of multiplying, so a stronger set gets fewer ticks: 300 seconds at strength
     * 1.25 gives round(6000 / 1.25) = 4800 ticks.
     */
    private static int inverseScaledTicks(double seconds, double multiplier) {
        return seconds <= 0.0D ? 0
                : Math.max(1, (int) Math.round(seconds * 20.0D / multiplier));
    }

    public record OriginStats(double recoveryPercent, boolean purgesDecay, double wardRestorePercent, int wardCooldownTicks) {
        /** Qi percent restored by the ward; zero while the ward is not active. */
        public double wardQiRestorePercent() {
            return wardCooldownTicks > 0 ? ORIGIN_WARD_QI_RESTORE_PERCENT : 0.0D;
        }
    }

    /**
     * Critical damage is a percent whose inactive value is 100; the tick fields stay 0 until their
     * threshold is reached.
     */
    public record FourSymbolsStats(double criticalChancePercent, double criticalDamagePercent, int guardTicks, int lethalCooldownTicks, double secondaryDamage, double knockbackStrength, int slowTicks, int bleedTicks, int burnTicks) {
        private static final FourSymbolsStats INACTIVE = new FourSymbolsStats(0.0D, 100.0D, 0, 0, 0.0D, 0.0D, 0, 0, 0);
    }

    public record LihuoStats(double fireCostPercent, double fireDamagePercent, int igniteTicks, double fireResistPercent) {
    }

    public record TaixuanStats(double spellDamagePercent, double spellCostPercent, double qiVampPercent) {
    }

    public record CangmingStats(double fireReductionPercent, double projectileReductionPercent, int attackerSlowTicks, double healthRegenPercent, boolean waterBreathing) {
    }

    public record ShihunStats(double lifeStealPercent, double killRestorePercent, double executeDamagePercent, double executeThresholdPercent) {
    }

    public record TaisuStats(double spellReductionPercent, boolean cleansesHarmfulEffect, double healingBonusPercent) {
    }

    public record XueshaStats(double damagePercent, double healthThresholdPercent, double evilReductionPercent, double evilDamagePercent, int morality) {
    }

    public record MaoshanStats(double qiRegenPercent, double lightningCostPercent, double lightningPercent, double monsterPercent) {
        /**
         * Adds the applicable percents and converts them to a factor: at strength 1.0 with both
         * flags, 1 + (15 + 8) / 100 = 1.23; with neither flag it returns 1.0.
         */
        public double multiplier(boolean lightningSpell, boolean monsterTarget) {
            double percent = 0.0D;
            if (lightningSpell) {
                percent += lightningPercent;
            }
            if (monsterTarget) {
                percent += monsterPercent;
            }
            return 1.0D + percent / 100.0D;
        }
    }

    public record TianjiStats(double stealthRangePercent, double escapeCostPercent, int escapeInvisibleTicks, double damageReductionPercent, int shadowInvisibleTicks, int shadowCooldownTicks) {
        public static final TianjiStats INACTIVE = new TianjiStats(0.0D, 0.0D, 0, 0.0D, 0, 0);
    }

    public record LinghuStats(double moveSpeedPercent, double beastArtDamagePercent, double beastArtCostPercent,
                              int phantomTicks, int phantomCooldownTicksDemon, int phantomCooldownTicksOther) {
        public static final LinghuStats INACTIVE = new LinghuStats(0.0D, 0.0D, 0.0D, 0, 0, 0);
    }
}
