/*
 * Builds the tooltip rows that list an armor set's piece-count bonuses, fills each localized row
 * with numbers from the set's scaling tables, and colours a row green once enough pieces are worn.
 * Callers either wrap rendering in withContext to supply a worn state and an owner through a
 * shared static field, or let the ladder query the local client player through client-only hooks.
 * Except on the legacy translated-text path, a ladder first picks the tier to show (the lowest
 * worn tier when a state gives one, else the hovered tier) and adds a minimum-tier line, then
 * appends the set's rows. Argument arrays are built per set by dispatch methods. The ItemStack
 * overload uses a refinement-power variant; the other paths use a fixed power of 1.0.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.client.ClientSetBonusHooks;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.ArmorSetBonusScaling;
import com.teldavo.cultivation.cultivation.equipment.ArmorSinglePieceEffects;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.equipment.FumoSetEffects;
import com.teldavo.cultivation.cultivation.equipment.LingyunSetEffects;
import com.teldavo.cultivation.cultivation.equipment.QingcenSetEffects;
import com.teldavo.cultivation.cultivation.moyuan.MoyuanArmorRules;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.tianku.YinluoSetEffects;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared tooltip formatter for armor sets.  The bonus ladder uses the lowest tier among the
 * worn pieces when a worn state is known, otherwise the hovered piece's tier.
 *
 * <p>Xuesha's rows show both the value at -500 morality and the value at the current morality.</p>
 */
public final class SetBonusTooltip {
    /**
     * Bonus rows start at one worn piece. Both ladder loops and the range check in bonusLine count
     * from here up to the set's maximumPieces, inclusive.
     */
    private static final int FIRST_BONUS_PIECES = 1;
    /**
     * Translation keys are built as PREFIX + set id + ".bonus" + piece count, so a set with id abc
     * at three pieces reads set.teldavo_cultivation.abc.bonus3. MOYUAN uses fixed suffixes
     * instead.
     */
    private static final String PREFIX = "set.teldavo_cultivation.";
    /**
     * Shown in gray above the scaled rows, with the resolved tier's display name as its only
     * argument.
     */
    private static final String MINIMUM_TIER_KEY =
            "tooltip.teldavo_cultivation.set_equipment.minimum_tier";

    /**
     * Only withContext changes this field. While it is null, the ladders read the worn state and
     * the owner from the local client player instead.
     */
    @Nullable private static TooltipContext activeContext;

    private SetBonusTooltip() {
    }

    /**
     * Supplies the worn state and owner for the tooltip being rendered.
     */
    public interface TooltipContext {
        /** Worn state for the given set; null falls back to the hovered tier with no row highlighted. */
        @Nullable
        TooltipState stateFor(EquipmentSet set);

        /** Accessory stacks to consider for the rendered character. */
        default List<ItemStack> accessorySources() {
            // No accessories by default, so while a context is active accessorySources returns an
            // empty list rather than falling back to the client hook.
            return List.of();
        }

        /**
         * A null owner makes the Four Symbols four-piece row keep its table value in the
         * three-argument ladder. In the ItemStack ladder it makes refinement power come from the
         * hovered stack.
         */
        @Nullable
        default LivingEntity owner() {
            return null;
        }
    }

    /**
     * Builds a context that shows a set as if nothing were worn. Every set gets zero worn pieces
     * and no lowest tier, so the ladder falls back to the hovered tier and no row turns green. The
     * given morality still feeds the Xuesha rows, and the owner still feeds owner-based values.
     */
    public static TooltipContext unwornPreview(@Nullable LivingEntity owner, int morality) {
        return new TooltipContext() {
            @Override public TooltipState stateFor(EquipmentSet set) {
                // A fresh state is made on each call. Its null tier is what forces the
                // hovered-tier fallback.
                return new TooltipState(0, null, morality);
            }

            @Override public LivingEntity owner() {
                return owner;
            }
        };
    }

    /**
     * Installs a context for the duration of the renderer, then restores whatever was active
     * before, so nested calls unwind in order. A null context is allowed and means live client
     * lookup inside the renderer.
     */
    public static void withContext(@Nullable TooltipContext context, Runnable renderer) {
        // A null renderer returns before the shared field is touched.
        if (renderer == null) return;
        TooltipContext previous = activeContext;
        activeContext = context;
        try {
            renderer.run();
        } finally {
            // Restoring in finally keeps a throwing renderer from leaving its context behind for
            // later, unrelated tooltips.
            activeContext = previous;
        }
    }

    /**
     * Returns the accessory stacks of the active context, or else the local player's stacks as
     * reported by the client hook.
     */
    public static List<ItemStack> accessorySources() {
        if (activeContext != null) return activeContext.accessorySources();
        List<ItemStack> stacks = DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> ClientSetBonusHooks::localAccessories);
        // unsafeCallWhenOn yields null when not running on the client, so that case gets an empty
        // list.
        return stacks == null ? List.of() : stacks;
    }

    /**
     * With no context, the worn state comes from the local player, and the Four Symbols row may
     * use the local player's damage. With a context, both come from the context and no client
     * lookup happens.
     */
    public static void appendBonusLadder(List<Component> tooltip, EquipmentSet set, ItemTier hoveredTier) {
        TooltipContext context = activeContext;
        if (context == null) {
            appendLadder(tooltip, set, hoveredTier, liveState(set), null, true);
        } else {
            appendLadder(tooltip, set, hoveredTier, context.stateFor(set), context.owner(), false);
        }
    }

    /** Entry point with an explicitly supplied worn state. */
    public static void appendBonusLadder(List<Component> tooltip, EquipmentSet set, ItemTier hoveredTier,
                                        @Nullable TooltipState explicitState) {
        // Passes no owner and no local fallback, so the Four Symbols four-piece row always shows
        // the table value here.
        appendLadder(tooltip, set, hoveredTier, explicitState, null, false);
    }

    /**
     * Shared body of the ladders. Example: a four-piece set hovered at tier A with state (2, B,
     * -100) shows B as the minimum tier. Rows one and two are green and rows three and four dark
     * gray, and -100 is passed as morality.
     */
    private static void appendLadder(List<Component> tooltip, EquipmentSet set, ItemTier hoveredTier,
                                     @Nullable TooltipState state, @Nullable LivingEntity owner,
                                     boolean localFallback) {
        // Null inputs add nothing instead of failing.
        if (tooltip == null || set == null || hoveredTier == null) return;
        // Minus one marks an unknown worn state, so the greater-or-equal checks below leave every
        // row dark gray.
        int worn = state == null ? -1 : state.wornPieces();
        // Sets with no scaling table, other than MOYUAN, only get their plain translated rows.
        if (set != EquipmentSet.MOYUAN && !ArmorSetBonusScaling.supports(set)) {
            appendLegacyLocalizedLadder(tooltip, set, worn);
            return;
        }
        ItemTier resolvedTier = state == null || state.lowestTier() == null
                ? hoveredTier : state.lowestTier();
        // Without a state, morality is taken as zero, and the Xuesha live values are computed for
        // zero.
        int morality = state == null ? 0 : state.morality();
        tooltip.add(Component.m_237110_(MINIMUM_TIER_KEY, resolvedTier.displayName())
                .m_130940_(ChatFormatting.GRAY));
        // MOYUAN shows one four-piece bonus over three rows. All three share one colour, and only
        // the first depends on the tier.
        if (set == EquipmentSet.MOYUAN) {
            ChatFormatting color = worn >= 4 ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
            tooltip.add(Component.m_237110_(PREFIX + "moyuan.bonus4",
                            compact(MoyuanArmorRules.qiPercent(resolvedTier)))
                    .m_130940_(color));
            tooltip.add(Component.m_237110_(PREFIX + "moyuan.arts", 10)
                    .m_130940_(color));
            tooltip.add(Component.m_237110_(PREFIX + "moyuan.guard", 5, 10, 300)
                    .m_130940_(color));
            return;
        }
        // Adds one row per piece count; a row is green once at least that many pieces are worn.
        for (int pieces = FIRST_BONUS_PIECES; pieces <= set.maximumPieces(); pieces++) {
            tooltip.add(scaledBonusLine(set, resolvedTier, pieces, morality, owner, localFallback).m_6881_()
                    .m_130940_(worn >= pieces ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
    }

    /** Builds a single bonus row; throws for unsupported sets, missing tiers or out-of-range piece counts. */
    public static Component bonusLine(EquipmentSet set, ItemTier tier, int pieces, int morality) {
        // Any set that supports rejects throws here; the MOYUAN rows are only built in
        // appendLadder.
        if (!ArmorSetBonusScaling.supports(set) || tier == null || pieces < FIRST_BONUS_PIECES
                || pieces > set.maximumPieces()) {
            throw new IllegalArgumentException("unsupported armor-set tooltip row");
        }
        // Always uses the table values, with no owner-based Four Symbols adjustment.
        return Component.m_237110_(PREFIX + set.id() + ".bonus" + pieces,
                bonusArguments(set, tier, pieces, morality));
    }

    /** Placeholder values for a bonus row, formatted through {@link EquipmentStatTooltips}. */
    public static Object[] bonusArguments(EquipmentSet set, ItemTier tier, int pieces, int morality) {
        // These four effect families are checked before the single-piece rule, so their one-piece
        // rows come from their own effect tables too. The fixed 1.0 is the power used when
        // refinement is not considered.
        if (YinluoSetEffects.supports(set)) {
            return new Object[] {compact(YinluoSetEffects.percent(set, tier, pieces, 1.0))};
        }
        if (set == EquipmentSet.YAOBAI) {
            return new Object[] {compact(FumoSetEffects.percent(tier, pieces, 1.0))};
        }
        if (set == EquipmentSet.QINGCEN) {
            return new Object[] {compact(QingcenSetEffects.percent(tier, pieces, 1.0))};
        }
        if (set == EquipmentSet.LINGYUN) {
            // The Lingyun four-piece row takes a constant argument that does not depend on tier,
            // unlike its other rows.
            return pieces == 4 ? new Object[] {300} :
                    new Object[] {compact(LingyunSetEffects.percent(tier, pieces))};
        }
        // For the remaining sets, row one always comes from the single-piece table, so the per-set
        // helpers below only see two or more pieces.
        if (pieces == 1) {
            return new Object[] {compact(ArmorSinglePieceEffects.percent(set, tier))};
        }
        return switch (set) {
            case ORIGIN_RETURNING -> originArguments(tier, pieces);
            case FOUR_SYMBOLS -> fourSymbolsArguments(tier, pieces);
            case LIHUO -> lihuoArguments(tier, pieces);
            case TAIXUAN -> taixuanArguments(tier, pieces);
            case CANGMING -> cangmingArguments(tier, pieces);
            case SHIHUN -> shihunArguments(tier, pieces);
            case TAISU -> taisuArguments(tier, pieces);
            case XUESHA -> xueshaArguments(tier, pieces, morality);
            case MAOSHAN -> maoshanArguments(tier, pieces);
            case TIANJI -> tianjiArguments(ArmorSetBonusScaling.tianji(tier, pieces), pieces);
            case LINGHU -> linghuArguments(ArmorSetBonusScaling.linghu(tier, pieces), pieces);
            // Sets not listed above throw rather than producing a row with no arguments.
            default -> throw new IllegalArgumentException("not an M5 armor set: " + set);
        };
    }

    /**
     * Takes precomputed stats so the plain and refined dispatchers can share it. Any piece count
     * above three uses the four-piece layout, and the fixed 30 goes through compact like the
     * scaled values.
     */
    private static Object[] tianjiArguments(ArmorSetBonusScaling.TianjiStats stats, int pieces) {
        if (pieces == 2) return new Object[] {compact(stats.stealthRangePercent())};
        if (pieces == 3) return new Object[] {compact(stats.escapeCostPercent()),
                seconds(stats.escapeInvisibleTicks())};
        return new Object[] {compact(stats.damageReductionPercent()), compact(30.0D),
                seconds(stats.shadowInvisibleTicks()), seconds(stats.shadowCooldownTicks())};
    }

    /**
     * Shared the same way as tianjiArguments. The second two-piece value is one and a half times
     * the first, so 8 percent speed shows alongside 12.
     */
    private static Object[] linghuArguments(ArmorSetBonusScaling.LinghuStats stats, int pieces) {
        if (pieces == 2) return new Object[] {compact(stats.moveSpeedPercent()),
                compact(stats.moveSpeedPercent() * 1.5D)};
        if (pieces == 3) return new Object[] {compact(stats.beastArtDamagePercent()),
                compact(stats.beastArtCostPercent()), compact(10.000000000000009D)};
        return new Object[] {seconds(stats.phantomTicks()),
                seconds(stats.phantomCooldownTicksDemon()),
                seconds(stats.phantomCooldownTicksOther())};
    }

    /**
     * Each helper of this shape fetches one stats record for the tier and piece count. It then
     * picks the fields that row's translation expects, in placeholder order.
     */
    private static Object[] taixuanArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.TaixuanStats stats = ArmorSetBonusScaling.taixuan(tier, pieces);
        if (pieces == 2) return new Object[] {compact(stats.spellDamagePercent())};
        if (pieces == 3) return new Object[] {compact(stats.spellCostPercent())};
        return new Object[] {compact(stats.qiVampPercent())};
    }

    private static Object[] shihunArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.ShihunStats stats = ArmorSetBonusScaling.shihun(tier, pieces);
        if (pieces == 2) return new Object[] {compact(stats.lifeStealPercent())};
        if (pieces == 3) return new Object[] {compact(stats.killRestorePercent())};
        return new Object[] {compact(stats.executeDamagePercent()),
                compact(stats.executeThresholdPercent())};
    }

    private static Object[] taisuArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.TaisuStats stats = ArmorSetBonusScaling.taisu(tier, pieces);
        if (pieces == 2) return new Object[] {compact(stats.spellReductionPercent())};
        // The three-piece Taisu row has no placeholders, so an empty array is passed.
        if (pieces == 3) return new Object[0];
        return new Object[] {compact(stats.healingBonusPercent())};
    }

    /**
     * The two-piece row uses live morality only. Rows three and four get the raw morality as a
     * third argument after the two values, so morality 200 gives {value at -500, value at 200,
     * 200}.
     */
    private static Object[] xueshaArguments(ItemTier tier, int pieces, int morality) {
        ArmorSetBonusScaling.XueshaStats live = ArmorSetBonusScaling.xuesha(tier, pieces, morality);
        if (pieces == 2) return new Object[] {compact(live.damagePercent()),
                compact(live.healthThresholdPercent())};
        // This second record is only computed for rows three and four.
        ArmorSetBonusScaling.XueshaStats potential = ArmorSetBonusScaling.xuesha(tier, pieces, -500);
        if (pieces == 3) return new Object[] {compact(potential.evilReductionPercent()),
                compact(live.evilReductionPercent()), morality};
        return new Object[] {compact(potential.evilDamagePercent()),
                compact(live.evilDamagePercent()), morality};
    }

    private static Object[] maoshanArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.MaoshanStats stats = ArmorSetBonusScaling.maoshan(tier, pieces);
        if (pieces == 2) return new Object[] {compact(stats.qiRegenPercent())};
        if (pieces == 3) return new Object[] {compact(stats.lightningCostPercent())};
        return new Object[] {compact(stats.lightningPercent()), compact(stats.monsterPercent())};
    }

    private static Object[] originArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.OriginStats stats = ArmorSetBonusScaling.origin(tier, pieces);
        // Rows two and three share the recovery field; row one never reaches here.
        if (pieces < 4) return new Object[] {compact(stats.recoveryPercent())};
        return new Object[] {compact(stats.wardRestorePercent()),
                compact(stats.wardQiRestorePercent()), seconds(stats.wardCooldownTicks())};
    }

    /**
     * Row four lists five values in translation placeholder order. scaledBonusLine and the
     * ItemStack ladder may later replace the first one, the secondary damage.
     */
    private static Object[] fourSymbolsArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.FourSymbolsStats stats = ArmorSetBonusScaling.fourSymbols(tier, pieces);
        if (pieces == 2) return new Object[] {compact(stats.criticalChancePercent()),
                compact(stats.criticalDamagePercent())};
        if (pieces == 3) return new Object[] {seconds(stats.guardTicks()),
                seconds(stats.lethalCooldownTicks())};
        return new Object[] {compact(stats.secondaryDamage()), compact(stats.knockbackStrength()),
                seconds(stats.slowTicks()), seconds(stats.bleedTicks()), seconds(stats.burnTicks())};
    }

    /**
     * The four-piece Four Symbols row shows the secondary damage for the local player or the
     * context owner when one is available; otherwise the table value is kept.
     */
    private static Component scaledBonusLine(EquipmentSet set, ItemTier tier, int pieces, int morality,
                                             @Nullable LivingEntity owner, boolean localFallback) {
        // The array is built fresh on each call, so overwriting its first slot below affects only
        // this row.
        Object[] arguments = bonusArguments(set, tier, pieces, morality);
        if (set == EquipmentSet.FOUR_SYMBOLS && pieces == 4) {
            // The local fallback only applies when no context is active. It can still yield null,
            // for instance off the client, and then the table value stays.
            Double actualDamage = localFallback ? liveFourSymbolsSecondaryDamage(tier)
                    : owner == null ? null :
                    Double.valueOf(ArmorSetBonusScaling.fourSymbolsSecondaryDamage(owner, tier));
            if (actualDamage != null) arguments[0] = compact(actualDamage);
        }
        return Component.m_237110_(PREFIX + set.id() + ".bonus" + pieces, arguments);
    }

    /**
     * Rows three and four both carry the ignite duration, paired with fire damage and fire
     * resistance respectively.
     */
    private static Object[] lihuoArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.LihuoStats stats = ArmorSetBonusScaling.lihuo(tier, pieces);
        if (pieces == 2) return new Object[] {compact(stats.fireCostPercent())};
        if (pieces == 3) return new Object[] {
                compact(stats.fireDamagePercent()), seconds(stats.igniteTicks())};
        return new Object[] {compact(stats.fireResistPercent()), seconds(stats.igniteTicks())};
    }

    private static Object[] cangmingArguments(ItemTier tier, int pieces) {
        ArmorSetBonusScaling.CangmingStats stats = ArmorSetBonusScaling.cangming(tier, pieces);
        if (pieces == 2) return new Object[] {compact(stats.fireReductionPercent())};
        if (pieces == 3) return new Object[] {
                compact(stats.projectileReductionPercent()), seconds(stats.attackerSlowTicks())};
        return new Object[] {compact(stats.healthRegenPercent())};
    }

    /**
     * Number formatting is delegated to EquipmentStatTooltips so these rows match other equipment
     * tooltips.
     */
    private static String compact(double value) {
        return EquipmentStatTooltips.compact(value);
    }

    /**
     * Takes a tick count; every duration field above passes through here.
     */
    private static String seconds(int ticks) {
        return EquipmentStatTooltips.seconds(ticks);
    }

    /**
     * Yields null when not on the client, which the ladder treats as an unknown worn state.
     */
    private static TooltipState liveState(EquipmentSet set) {
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientSetBonusHooks.localTooltipState(set));
    }

    /**
     * Yields null off the client, which makes scaledBonusLine keep the table value.
     */
    private static Double liveFourSymbolsSecondaryDamage(ItemTier tier) {
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT,
                () -> () -> ClientSetBonusHooks.localFourSymbolsSecondaryDamage(tier));
    }

    /**
     * Rows with no translation in the current language are skipped, so a set may show fewer rows
     * than its maximum. These rows take no arguments and ignore the tier.
     */
    private static void appendLegacyLocalizedLadder(List<Component> tooltip, EquipmentSet set,
                                                    int worn) {
        for (int pieces = FIRST_BONUS_PIECES; pieces <= set.maximumPieces(); pieces++) {
            String key = PREFIX + set.id() + ".bonus" + pieces;
            if (!Language.m_128107_().m_6722_(key)) continue;
            tooltip.add(Component.m_237115_(key).m_130940_(worn >= pieces ? ChatFormatting.GREEN
                    : ChatFormatting.DARK_GRAY));
        }
    }

    /** Worn piece count, the lowest tier among the worn pieces, and the wearer's morality. */
    public record TooltipState(int wornPieces, ItemTier lowestTier, int morality) {
    }
    /**
     * The refined helpers mirror the four-argument ones field for field. They build their stats
     * from a SetLoadout of piece count, tier and refinement power, so the shown values follow
     * refinement.
     */
    private static Object[] taixuanRefinedArguments(ItemTier tier, int pieces, double power) { ArmorSetBonusScaling.TaixuanStats stats=ArmorSetBonusScaling.taixuan(new EquipmentSetService.SetLoadout(pieces,tier,power)); if(pieces==2) return new Object[]{compact(stats.spellDamagePercent())}; if(pieces==3) return new Object[]{compact(stats.spellCostPercent())}; return new Object[]{compact(stats.qiVampPercent())}; }
    private static Object[] shihunRefinedArguments(ItemTier tier, int pieces, double power) { ArmorSetBonusScaling.ShihunStats stats=ArmorSetBonusScaling.shihun(new EquipmentSetService.SetLoadout(pieces,tier,power)); if(pieces==2) return new Object[]{compact(stats.lifeStealPercent())}; if(pieces==3) return new Object[]{compact(stats.killRestorePercent())}; return new Object[]{compact(stats.executeDamagePercent()),compact(stats.executeThresholdPercent())}; }
    private static Object[] taisuRefinedArguments(ItemTier tier, int pieces, double power) { ArmorSetBonusScaling.TaisuStats stats=ArmorSetBonusScaling.taisu(new EquipmentSetService.SetLoadout(pieces,tier,power)); if(pieces==2) return new Object[]{compact(stats.spellReductionPercent())}; if(pieces==3) return new Object[0]; return new Object[]{compact(stats.healingBonusPercent())}; }
    /**
     * Both Xuesha records use the same loadout and power; only morality differs between them.
     */
    private static Object[] xueshaRefinedArguments(ItemTier tier, int pieces, int morality, double power) { ArmorSetBonusScaling.XueshaStats live=ArmorSetBonusScaling.xuesha(new EquipmentSetService.SetLoadout(pieces,tier,power),morality); if(pieces==2) return new Object[]{compact(live.damagePercent()),compact(live.healthThresholdPercent())}; ArmorSetBonusScaling.XueshaStats potential=ArmorSetBonusScaling.xuesha(new EquipmentSetService.SetLoadout(pieces,tier,power),-500); if(pieces==3) return new Object[]{compact(potential.evilReductionPercent()),compact(live.evilReductionPercent()),morality}; return new Object[]{compact(potential.evilDamagePercent()),compact(live.evilDamagePercent()),morality}; }
    private static Object[] maoshanRefinedArguments(ItemTier tier, int pieces, double power) { ArmorSetBonusScaling.MaoshanStats stats=ArmorSetBonusScaling.maoshan(new EquipmentSetService.SetLoadout(pieces,tier,power)); if(pieces==2) return new Object[]{compact(stats.qiRegenPercent())}; if(pieces==3) return new Object[]{compact(stats.lightningCostPercent())}; return new Object[]{compact(stats.lightningPercent()),compact(stats.monsterPercent())}; }
    private static Object[] originRefinedArguments(ItemTier tier, int pieces, double power) { ArmorSetBonusScaling.OriginStats stats=ArmorSetBonusScaling.origin(new EquipmentSetService.SetLoadout(pieces,tier,power)); if(pieces<4) return new Object[]{compact(stats.recoveryPercent())}; return new Object[]{compact(stats.wardRestorePercent()),compact(stats.wardQiRestorePercent()),seconds(stats.wardCooldownTicks())}; }
    /**
     * The ItemStack ladder replaces its first four-piece value with a realm-scaled figure when an
     * owner is known.
     */
    private static Object[] fourSymbolsRefinedArguments(ItemTier tier, int pieces, double power) { ArmorSetBonusScaling.FourSymbolsStats stats=ArmorSetBonusScaling.fourSymbols(new EquipmentSetService.SetLoadout(pieces,tier,power)); if(pieces==2) return new Object[]{compact(stats.criticalChancePercent()),compact(stats.criticalDamagePercent())}; if(pieces==3) return new Object[]{seconds(stats.guardTicks()),seconds(stats.lethalCooldownTicks())}; return new Object[]{compact(stats.secondaryDamage()),compact(stats.knockbackStrength()),seconds(stats.slowTicks()),seconds(stats.bleedTicks()),seconds(stats.burnTicks())}; }
    private static Object[] lihuoRefinedArguments(ItemTier tier, int pieces, double power) { ArmorSetBonusScaling.LihuoStats stats=ArmorSetBonusScaling.lihuo(new EquipmentSetService.SetLoadout(pieces,tier,power)); if(pieces==2) return new Object[]{compact(stats.fireCostPercent())}; if(pieces==3) return new Object[]{compact(stats.fireDamagePercent()),seconds(stats.igniteTicks())}; return new Object[]{compact(stats.fireResistPercent()),seconds(stats.igniteTicks())}; }
    private static Object[] cangmingRefinedArguments(ItemTier tier, int pieces, double power) { ArmorSetBonusScaling.CangmingStats stats=ArmorSetBonusScaling.cangming(new EquipmentSetService.SetLoadout(pieces,tier,power)); if(pieces==2) return new Object[]{compact(stats.fireReductionPercent())}; if(pieces==3) return new Object[]{compact(stats.projectileReductionPercent()),seconds(stats.attackerSlowTicks())}; return new Object[]{compact(stats.healthRegenPercent())}; }

    /**
     * Power-aware twin of bonusArguments, with the same dispatch order. Lingyun and single-piece
     * percentages are multiplied by power directly, so a single-piece 5 percent at power 1.2 shows
     * 6. The Lingyun four-piece constant is not scaled, and the other sets take power through
     * their own effect or stats functions.
     */
    public static Object[] bonusArguments(EquipmentSet set, ItemTier tier, int pieces, int morality, double power) {
        if (YinluoSetEffects.supports(set)) return new Object[]{compact(YinluoSetEffects.percent(set,tier,pieces,power))};
        if (set==EquipmentSet.YAOBAI) return new Object[]{compact(FumoSetEffects.percent(tier,pieces,power))};
        if (set==EquipmentSet.QINGCEN) return new Object[]{compact(QingcenSetEffects.percent(tier,pieces,power))};
        if (set==EquipmentSet.LINGYUN) return pieces==4 ? new Object[]{300} : new Object[]{compact(LingyunSetEffects.percent(tier,pieces)*power)};
        if (pieces==1) return new Object[]{compact(ArmorSinglePieceEffects.percent(set,tier)*power)};
        return switch (set) {
            case ORIGIN_RETURNING -> originRefinedArguments(tier,pieces,power);
            case FOUR_SYMBOLS -> fourSymbolsRefinedArguments(tier,pieces,power);
            case LIHUO -> lihuoRefinedArguments(tier,pieces,power);
            case TAIXUAN -> taixuanRefinedArguments(tier,pieces,power);
            case CANGMING -> cangmingRefinedArguments(tier,pieces,power);
            case SHIHUN -> shihunRefinedArguments(tier,pieces,power);
            case TAISU -> taisuRefinedArguments(tier,pieces,power);
            case XUESHA -> xueshaRefinedArguments(tier,pieces,morality,power);
            case MAOSHAN -> maoshanRefinedArguments(tier,pieces,power);
            case TIANJI -> tianjiArguments(ArmorSetBonusScaling.tianji(new EquipmentSetService.SetLoadout(pieces,tier,power)),pieces);
            case LINGHU -> linghuArguments(ArmorSetBonusScaling.linghu(new EquipmentSetService.SetLoadout(pieces,tier,power)),pieces);
            default -> throw new IllegalArgumentException("not an M5 armor set: "+set);
        };
    }

    /** Refinement power comes from the worn set when the owner wears it, otherwise from the hovered stack. */
    public static void appendBonusLadder(List<Component> tooltip, EquipmentSet set, ItemTier tier, ItemStack stack) {
        // Sets that supports rejects fall back to the three-argument ladder. That ladder handles
        // MOYUAN and the plain translated rows but ignores refinement.
        if (!ArmorSetBonusScaling.supports(set)) { appendBonusLadder(tooltip,set,tier); return; }
        // The state comes from the active context if there is one, else from the local player, as
        // in the three-argument ladder.
        TooltipState state=activeContext==null?liveState(set):activeContext.stateFor(set);
        // Without a context, the owner is the local client player; off the client this is null.
        LivingEntity owner=activeContext==null?DistExecutor.unsafeCallWhenOn(Dist.CLIENT,()->()->Minecraft.m_91087_().f_91074_):activeContext.owner();
        ItemTier resolved=state==null||state.lowestTier()==null?tier:state.lowestTier();
        // An unknown state counts as zero worn. appendLadder uses minus one instead, but the
        // result is the same because rows start at one, so no row is green.
        int worn=state==null?0:state.wornPieces();
        // The worn set's refinement power is used once at least one piece is worn and an owner is
        // known. Otherwise the hovered stack's own power is used, so an unworn piece previews its
        // own refinement.
        double power=worn>=1&&owner!=null?EquipmentSetService.setLoadout(owner,set).refinementPower():RefinementData.power(stack);
        tooltip.add(Component.m_237110_(MINIMUM_TIER_KEY,resolved.displayName()).m_130940_(ChatFormatting.GRAY));
        // Each row uses the resolved tier and power, and morality zero when no state is known.
        // With an owner, the Four Symbols four-piece damage is recomputed from the same loadout
        // and scaled by the owner's realm, replacing the table value.
        for (int pieces=FIRST_BONUS_PIECES;pieces<=set.maximumPieces();pieces++) { Object[] args=bonusArguments(set,resolved,pieces,state==null?0:state.morality(),power); if (set==EquipmentSet.FOUR_SYMBOLS&&pieces==4&&owner!=null) args[0]=compact(SpellBalanceTable.realmScaledFlatDamage(owner,(float)ArmorSetBonusScaling.fourSymbols(new EquipmentSetService.SetLoadout(pieces,resolved,power)).secondaryDamage())); tooltip.add(Component.m_237110_(PREFIX+set.id()+".bonus"+pieces,args).m_130940_(worn>=pieces?ChatFormatting.GREEN:ChatFormatting.DARK_GRAY)); }
    }
}
