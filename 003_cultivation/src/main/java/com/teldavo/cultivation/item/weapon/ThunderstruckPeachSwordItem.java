/*
 * Defines a lightning-element spirit sword whose tier-dependent numbers are fixed once in the
 * constructor from mid-tier anchors, then served through the getters of StormImbuableSword,
 * ExorcismWeapon and ActiveTreasureEquipment. Right-click use is handed to ActiveTreasureUseHelper
 * with this item, which reports the storm imbue as its active ability and the storm rift as its
 * left-click ability. The glint check and the tooltip read the stack's imbue state through
 * StormImbueState.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.equipment.ActiveTreasureUseHelper;
import com.teldavo.cultivation.item.equipment.EquipmentStatTooltips;
import com.teldavo.cultivation.item.equipment.TreasureStatTooltips;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 雷击桃木剑 — 雷属性灵剑，默认中阶。
 *
 * <p>右键祭出「雷斩形态」（storm imbue），形态期内命中附带麻痹；左键释放「雷渊裂隙」（storm rift）。
 * 另带驱邪加成。形态相关数值以中阶为锚点，按品阶缩放。
 */
public final class ThunderstruckPeachSwordItem extends SpiritSwordItem implements ActiveTreasureEquipment,
        StormImbuableSword, ExorcismWeapon {

    /** 常规攻击伤害（中阶）。 */
    public static final int ATTACK_DAMAGE = 10;

    /** 中阶 spellBonusPct 锚点。 */
    public static final int SPELL_BONUS_PCT = 15;

    /** 驱邪加成（中阶）。 */
    public static final float EXORCISM_BONUS = 4.0F;

    /** 雷斩形态截止时刻的 NBT 键。 */
    public static final String IMBUE_UNTIL_TAG = "TeldavoThunderstruckImbueUntil";

    /** 雷斩形态时长：20 秒。 */
    public static final int IMBUE_DURATION_TICKS = 400;

    /** 形态期间的雷法加成（中阶锚点）。 */
    public static final float SPELL_LIGHTNING_BONUS = 4.0F;

    /** 麻痹时长 14 tick & 等级 4（中阶锚点）。 */
    public static final int PARALYSIS_TICKS = 14;

    /**
     * Unlike the paralysis tick count, the amplifier is not tier-scaled: paralysisAmplifier
     * returns this constant at every tier.
     */
    public static final int PARALYSIS_AMPLIFIER = 4;

    /** 形态命中的方块预算（中阶锚点）。 */
    public static final int IMBUE_HIT_BLOCK_BUDGET = 2;

    /** 剑器标尺（48px 贴图）。 */
    public static final BladeProfile BLADE_PROFILE = BladeProfile.ofSprite48(
            21.5F, 25.5F, 41.5F, 2.5F, 0.055F, 0.03F, 0.08F, 0.042F);

    /** 剑脉层主色（青）。 */
    public static final int CORE_CYAN = 0xA2E6E9;
    /** 辉光层主色（金）。 */
    public static final int GLOW_GOLD = 0xE4D15D;

    /**
     * Per-instance values resolved from the tier in the constructor, so each tier variant carries
     * its own numbers and the getters just return them.
     */
    private final float exorcismBonus;
    private final int imbueDurationTicks;
    private final float spellLightningBonus;
    private final int paralysisTicks;
    private final int imbueHitBlockBudget;

    /**
     * Mid-tier variant built straight from the anchor constants.
     */
    public ThunderstruckPeachSwordItem() {
        this(ItemTier.MID, ATTACK_DAMAGE, SPELL_BONUS_PCT, EXORCISM_BONUS);
    }

    public ThunderstruckPeachSwordItem(ItemTier tier, int attackDamage,
                                       int spellBonusPct, float exorcismBonus) {
        // The element is fixed to lightning whatever the tier; attack damage and spell bonus go to
        // the parent exactly as passed in.
        super(tier, QiElement.LIGHTNING, attackDamage, spellBonusPct);
        this.exorcismBonus = exorcismBonus;
        // Duration, paralysis ticks and hit budget are each scaled from their mid-tier anchor
        // through ArtifactTierScaling.anchoredEffect, each with its own last argument.
        this.imbueDurationTicks = ArtifactTierScaling.anchoredEffect(tier, ItemTier.MID, IMBUE_DURATION_TICKS, 40);
        // The imbue spell bonus comes from EquipmentTierScaling for the tier, not from any
        // constructor argument.
        this.spellLightningBonus = EquipmentTierScaling.stormImbueBonusPercent(tier);
        this.paralysisTicks = ArtifactTierScaling.anchoredEffect(tier, ItemTier.MID, PARALYSIS_TICKS, 1);
        // Clamped to at least 1 so the imbue hit keeps a non-zero block budget even if scaling
        // yields 0 or less.
        this.imbueHitBlockBudget = Math.max(
                1, ArtifactTierScaling.anchoredEffect(tier, ItemTier.MID, IMBUE_HIT_BLOCK_BUDGET, 1));
    }

    /**
     * Returns the constructor argument as given; no tier scaling is applied to the exorcism bonus.
     */
    @Override
    public float exorcismBonusAmount() {
        return exorcismBonus;
    }

    @Override
    public String imbueTagKey() {
        return IMBUE_UNTIL_TAG;
    }

    @Override
    public int imbueDurationTicks() {
        return imbueDurationTicks;
    }

    @Override
    public float spellLightningBonus() {
        return spellLightningBonus;
    }

    @Override
    public int paralysisTicks() {
        return paralysisTicks;
    }

    @Override
    public int paralysisAmplifier() {
        return PARALYSIS_AMPLIFIER;
    }

    /**
     * Same ability as activeAbility, so the right-click activation and the imbue form share one
     * TreasureAbility entry.
     */
    @Override
    public TreasureAbility stormImbueAbility() {
        return TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE;
    }

    @Override
    public BladeProfile bladeProfile() {
        return BLADE_PROFILE;
    }

    @Override
    public int coreRgb() {
        return CORE_CYAN;
    }

    @Override
    public int glowRgb() {
        return GLOW_GOLD;
    }

    /** 形态期命中时绘制落雷。 */
    @Override
    public boolean imbueHitDrawsBolt() {
        return true;
    }

    @Override
    public int imbueHitBlockBudget() {
        return imbueHitBlockBudget;
    }

    /**
     * Follows tier(), so the equipment tier and the weapon tier cannot differ.
     */
    @Override
    public ItemTier equipmentTier() {
        return tier();
    }

    @Override
    public TreasureAbility activeAbility() {
        return TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE;
    }

    @Override
    public TreasureAbility leftClickAbility() {
        return TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The whole right-click is handed to the helper, with this item passed as the equipment.
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    /** 雷斩形态期间显示附魔光效。 */
    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        // Glints whenever the parent already would, or while StormImbueState reports the stack as
        // imbued.
        return super.m_5812_(stack) || StormImbueState.isImbuedFoil(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Parent lines come first, then the left-click rift section, then the right-click imbue
        // section, and last the exorcism line; this call order is the order the player sees.
        super.m_7373_(stack, level, tooltip, flag);
        TooltipUtils.addAbilitySection(tooltip,
                Component.m_237110_("tooltip.teldavo_cultivation.weapon.left_click_ability",
                        Component.m_237115_("treasure_ability.teldavo_cultivation.thunderstruck_peach_sword_storm_rift")),
                TreasureStatTooltips.line(TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, stack),
                TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost());
        // The imbue stat line is built from StormImbueState.swordOf(stack) rather than from this
        // instance's fields directly.
        TooltipUtils.addAbilitySection(tooltip,
                Component.m_237110_("tooltip.teldavo_cultivation.weapon.right_click_ability",
                        Component.m_237115_("treasure_ability.teldavo_cultivation.thunderstruck_peach_sword_storm_imbue")),
                EquipmentStatTooltips.stormImbueLine(StormImbueState.swordOf(stack)),
                TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE.qiCost());
        // The stack-aware exorcism bonus is cast to int, which drops any fraction: 4.0 shows as 4,
        // and 4.9 would also show as 4.
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.weapon.exorcism",
                (int) exorcismBonusAmount(stack))));
    }
}
