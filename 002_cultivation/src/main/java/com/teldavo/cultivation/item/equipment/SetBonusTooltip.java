/*
 * Builds the equipment-set bonus ladder shown in item tooltips: a minimum-tier line, then one line
 * for each piece count from two up to the set's maximum. A row is green when at least that many
 * pieces are worn and dark gray otherwise. The worn state comes from the static activeContext
 * while withContext is running a renderer, or from the client hooks when no context is active, or
 * from the caller through the four-argument overload. Sets that ArmorSetBonusScaling supports get
 * scaled stats, formatted by per-set builders into arguments for the key set.<id>.bonus<pieces>.
 * Other sets fall back to fixed localized lines.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.client.ClientSetBonusHooks;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.ArmorSetBonusScaling;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/** Shared equipment-set bonus tooltip for live and preview rendering. */
public final class SetBonusTooltip {
    /**
     * Bonuses begin at two pieces, so this is the lowest row in both ladders and the lowest count
     * bonusLine accepts.
     */
    private static final int FIRST_BONUS_PIECES = 2;
    /**
     * The full key is prefix + set id + ".bonus" + pieces, for example the prefix followed by the
     * id and ".bonus3" for the three-piece row.
     */
    private static final String PREFIX = "set.teldavo_cultivation.";
    private static final String MINIMUM_TIER_KEY = "tooltip.teldavo_cultivation.set_equipment.minimum_tier";
    /**
     * Null outside any withContext call; appendBonusLadder then reads the local client state
     * instead.
     */
    @Nullable
    private static TooltipContext activeContext;

    /**
     * Supplies per-set worn state and, optionally, the entity whose stats replace the Four Symbols
     * four-piece secondary damage.
     */
    public interface TooltipContext {
        @Nullable
        TooltipState stateFor(EquipmentSet set);

        /**
         * With no owner, the Four Symbols four-piece row keeps the value from the scaling table.
         */
        @Nullable
        default LivingEntity owner() { return null; }
    }

    /** Tooltip snapshot of worn pieces, lowest worn tier and morality. */
    public record TooltipState(int wornPieces, @Nullable ItemTier lowestTier, int morality) {}

    private SetBonusTooltip() {}

    /**
     * The preview state has zero pieces worn and no lowest tier, so the hovered tier is used and
     * every row is dark gray, because 0 >= 2 is false.
     */
    public static TooltipContext unwornPreview(@Nullable LivingEntity owner, int morality) {
        return new TooltipContext() {
            @Override public TooltipState stateFor(EquipmentSet set) {
                return new TooltipState(0, null, morality);
            }
            @Override public LivingEntity owner() { return owner; }
        };
    }

    /** Runs the renderer with the given tooltip context active, restoring the previous one afterwards. */
    public static void withContext(@Nullable TooltipContext context, Runnable renderer) {
        // With a null renderer nothing runs and the active context is left unchanged.
        if (renderer == null) return;
        // Saving the previous context lets nested calls restore the outer one, and the finally
        // block restores it even if the renderer throws.
        TooltipContext previous = activeContext;
        activeContext = context;
        try { renderer.run(); } finally { activeContext = previous; }
    }

    /**
     * The live path uses the active context if there is one; otherwise it queries the client hooks
     * and sets localFallback so the local Four Symbols damage lookup can run.
     */
    public static void appendBonusLadder(List<Component> tooltip, EquipmentSet set, ItemTier hoveredTier) {
        TooltipContext context = activeContext;
        if (context == null) {
            appendLadder(tooltip, set, hoveredTier, liveState(set), null, true);
        } else {
            appendLadder(tooltip, set, hoveredTier, context.stateFor(set), context.owner(), false);
        }
    }

    /** Entry point with an explicitly supplied state; falls back to the hovered item's tier. */
    public static void appendBonusLadder(List<Component> tooltip, EquipmentSet set, ItemTier hoveredTier,
                                         @Nullable TooltipState explicitState) {
        // This call passes no owner and no local fallback, so Four Symbols keeps the table value;
        // a null state counts nothing as worn and uses the hovered tier.
        appendLadder(tooltip, set, hoveredTier, explicitState, null, false);
    }

    private static void appendLadder(List<Component> tooltip, EquipmentSet set, ItemTier hoveredTier,
                                     @Nullable TooltipState state, @Nullable LivingEntity owner, boolean localFallback) {
        // Null inputs add nothing to the tooltip.
        if (tooltip == null || set == null || hoveredTier == null) return;
        // The value is -1 without a state, so worn >= pieces never holds and every row is dark
        // gray.
        int worn = state == null ? -1 : state.wornPieces();
        if (!ArmorSetBonusScaling.supports(set)) {
            appendLegacyLocalizedLadder(tooltip, set, worn);
            return;
        }
        // The scaling uses the lowest worn tier when it is known, so a mixed set shows the values
        // of its weakest piece; otherwise it uses the hovered item's tier.
        ItemTier resolvedTier = state != null && state.lowestTier() != null ? state.lowestTier() : hoveredTier;
        // Morality defaults to 0 without a state; only the Xuesha builder reads it.
        int morality = state == null ? 0 : state.morality();
        tooltip.add(Component.m_237110_(MINIMUM_TIER_KEY, new Object[]{resolvedTier.displayName()})
                .m_130940_(ChatFormatting.GRAY));
        // With maximumPieces 4 the rows are 2, 3 and 4; with three pieces worn, rows 2 and 3 are
        // green and row 4 is dark gray.
        for (int pieces = FIRST_BONUS_PIECES; pieces <= set.maximumPieces(); pieces++) {
            tooltip.add(scaledBonusLine(set, resolvedTier, pieces, morality, owner, localFallback).m_6881_()
                    .m_130940_(worn >= pieces ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
    }

    /** Renders the scaled value for a supported set, never the legacy localized formula. */
    public static Component bonusLine(EquipmentSet set, ItemTier tier, int pieces, int morality) {
        // Unsupported sets, a null tier, or a piece count outside 2..maximumPieces throw instead
        // of falling back to the legacy lines.
        if (!ArmorSetBonusScaling.supports(set) || tier == null
                || pieces < FIRST_BONUS_PIECES || pieces > set.maximumPieces()) {
            throw new IllegalArgumentException("unsupported armor-set tooltip row");
        }
        // Unlike the ladder rows, this line never replaces the Four Symbols secondary damage with
        // an owner-based value.
        return Component.m_237110_(PREFIX + set.id() + ".bonus" + pieces, bonusArguments(set, tier, pieces, morality));
    }

    /** Formats the scaled set stats into localization arguments. */
    public static Object[] bonusArguments(EquipmentSet set, ItemTier tier, int pieces, int morality) {
        // The argument order of each builder must match the placeholders of the matching localized
        // string; any set not listed here throws.
        return switch (set) {
            case LIHUO -> lihuoArguments(tier, pieces);
            case FOUR_SYMBOLS -> fourSymbolsArguments(tier, pieces);
            case ORIGIN_RETURNING -> originArguments(tier, pieces);
            case CANGMING -> cangmingArguments(tier, pieces);
            case TAIXUAN -> taixuanArguments(tier, pieces);
            case SHIHUN -> shihunArguments(tier, pieces);
            case TAISU -> taisuArguments(tier, pieces);
            case XUESHA -> xueshaArguments(tier, pieces, morality);
            case MAOSHAN -> maoshanArguments(tier, pieces);
            default -> throw new IllegalArgumentException("not an M5 armor set: " + set);
        };
    }

    /**
     * Two pieces give spell damage, three give spell cost, and any other count gives qi vamp.
     */
    private static Object[] taixuanArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.TaixuanStats stats = ArmorSetBonusScaling.taixuan(tier, pieces);
        if (pieces == 2) return new Object[]{compact(stats.spellDamagePercent())};
        if (pieces == 3) return new Object[]{compact(stats.spellCostPercent())};
        return new Object[]{compact(stats.qiVampPercent())};
    }

    private static Object[] shihunArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(tier, pieces);
        if (pieces == 2) return new Object[]{compact(stats.lifeStealPercent())};
        if (pieces == 3) return new Object[]{compact(stats.killRestorePercent())};
        // The four-piece row passes two values: execute damage first, then the health threshold.
        return new Object[]{compact(stats.executeDamagePercent()), compact(stats.executeThresholdPercent())};
    }

    private static Object[] taisuArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(tier, pieces);
        if (pieces == 2) return new Object[]{compact(stats.spellReductionPercent())};
        // The three-piece Taisu row is passed no arguments.
        if (pieces == 3) return new Object[0];
        return new Object[]{compact(stats.healingBonusPercent())};
    }

    private static Object[] xueshaArguments(ItemTier tier, int pieces, int morality) {
        // Live values use the current morality; potential values show the set at morality -500.
        ArmorSetBonusScaling.XueshaStats live = ArmorSetBonusScaling.xuesha(tier, pieces, morality);
        if (pieces == 2) {
            return new Object[]{compact(live.damagePercent()), compact(live.healthThresholdPercent())};
        }
        // The potential stats are computed only for rows three and up. Those rows pass the
        // potential value, then the live value, then the raw morality integer.
        ArmorSetBonusScaling.XueshaStats potential = ArmorSetBonusScaling.xuesha(tier, pieces, -500);
        if (pieces == 3) {
            return new Object[]{compact(potential.evilReductionPercent()),
                    compact(live.evilReductionPercent()), morality};
        }
        return new Object[]{compact(potential.evilDamagePercent()),
                compact(live.evilDamagePercent()), morality};
    }

    private static Object[] maoshanArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(tier, pieces);
        if (pieces == 2) return new Object[]{compact(stats.qiRegenPercent())};
        if (pieces == 3) return new Object[]{compact(stats.lightningCostPercent())};
        return new Object[]{compact(stats.lightningPercent()), compact(stats.monsterPercent())};
    }

    private static Object[] originArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.OriginStats stats = ArmorSetBonusScaling.origin(tier, pieces);
        // Pieces two and three both show recovery percent; the four-piece row shows ward restore
        // and its cooldown in seconds.
        if (pieces < 4) return new Object[]{compact(stats.recoveryPercent())};
        return new Object[]{compact(stats.wardRestorePercent()), seconds(stats.wardCooldownTicks())};
    }

    private static Object[] fourSymbolsArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.FourSymbolsStats stats = ArmorSetBonusScaling.fourSymbols(tier, pieces);
        if (pieces == 2) return new Object[]{compact(stats.criticalChancePercent()),
                compact(stats.criticalDamagePercent())};
        if (pieces == 3) return new Object[]{seconds(stats.guardTicks()), seconds(stats.lethalCooldownTicks())};
        // The first of these five arguments is the secondary damage, which scaledBonusLine may
        // overwrite.
        return new Object[]{compact(stats.secondaryDamage()), compact(stats.knockbackStrength()),
                seconds(stats.slowTicks()), seconds(stats.bleedTicks()), seconds(stats.burnTicks())};
    }

    private static Component scaledBonusLine(EquipmentSet set, ItemTier tier, int pieces, int morality,
                                             @Nullable LivingEntity owner, boolean localFallback) {
        Object[] arguments = bonusArguments(set, tier, pieces, morality);
        // Only this row depends on the wearer: the live path uses the client's local value, a
        // context uses its owner's computed value, and otherwise the table value stays.
        if (set == EquipmentSet.FOUR_SYMBOLS && pieces == 4) {
            Double actualDamage = localFallback ? liveFourSymbolsSecondaryDamage(tier) :
                    owner == null ? null : Double.valueOf(ArmorSetBonusScaling.fourSymbolsSecondaryDamage(owner, tier));
            // bonusArguments returns a new array on every call, so overwriting index 0 affects
            // only this line.
            if (actualDamage != null) arguments[0] = compact(actualDamage);
        }
        return Component.m_237110_(PREFIX + set.id() + ".bonus" + pieces, arguments);
    }

    private static Object[] lihuoArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(tier, pieces);
        if (pieces == 2) {
            return new Object[]{compact(stats.fireCostPercent())};
        }
        if (pieces == 3) {
            return new Object[]{compact(stats.fireDamagePercent()), seconds(stats.igniteTicks())};
        }
        return new Object[]{compact(stats.fireResistPercent()), seconds(stats.igniteTicks())};
    }

    private static Object[] cangmingArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.CangmingStats stats = ArmorSetBonusScaling.cangming(tier, pieces);
        if (pieces == 2) return new Object[]{compact(stats.fireReductionPercent())};
        if (pieces == 3) return new Object[]{compact(stats.projectileReductionPercent()),
                seconds(stats.attackerSlowTicks())};
        return new Object[]{compact(stats.healthRegenPercent())};
    }

    /**
     * Formatting is delegated to EquipmentStatTooltips so numbers look the same as in the other
     * equipment tooltips.
     */
    private static String compact(double value) { return EquipmentStatTooltips.compact(value); }

    private static String seconds(int ticks) { return EquipmentStatTooltips.seconds(ticks); }

    /**
     * DistExecutor calls the client hook only on the physical client and returns null elsewhere,
     * which makes the ladder treat nothing as worn.
     */
    private static TooltipState liveState(EquipmentSet set) {
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> ClientSetBonusHooks.localTooltipState(set));
    }

    @Nullable
    private static Double liveFourSymbolsSecondaryDamage(ItemTier hoveredTier) {
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientSetBonusHooks.localFourSymbolsSecondaryDamage(hoveredTier));
    }

    /**
     * The legacy ladder adds only keys that the current Language has, so absent keys leave gaps
     * rather than raw key text; no arguments are formatted.
     */
    private static void appendLegacyLocalizedLadder(List<Component> tooltip, EquipmentSet set, int worn) {
        for (int pieces = FIRST_BONUS_PIECES; pieces <= set.maximumPieces(); pieces++) {
            String key = PREFIX + set.id() + ".bonus" + pieces;
            if (Language.m_128107_().m_6722_(key)) {
                tooltip.add(Component.m_237115_(key)
                        .m_130940_(worn >= pieces ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            }
        }
    }
}
