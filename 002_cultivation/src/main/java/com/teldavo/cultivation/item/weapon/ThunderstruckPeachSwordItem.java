/*
 * Implements a lightning spirit sword whose right click is the storm-imbue ability and whose left
 * click is the storm-rift ability, plus a fixed exorcism bonus. The constructor turns the mid-tier
 * constants into this tier's imbue duration, paralysis length and hit block budget, and the
 * StormImbuableSword getters expose them so StormImbueState and other callers can read them.
 * m_7203_ defers to ActiveTreasureUseHelper, and m_5812_ adds a glint while StormImbueState
 * reports an imbue. m_7373_ lists both abilities with their qi costs and the exorcism bonus.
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
 * 雷击桃木剑:雷属性灵剑,右键雷染、左键雷域,并带驱邪加成。
 * 雷染时长、触电时长与迸击预算以中品为锚按品阶缩放。
 */
public final class ThunderstruckPeachSwordItem extends SpiritSwordItem
        implements ActiveTreasureEquipment, StormImbuableSword, ExorcismWeapon {
    /** 默认中品数值:10 攻、15% 法术加成、4.0 驱邪加成。 */
    public static final int ATTACK_DAMAGE = 10;
    public static final int SPELL_BONUS_PCT = 15;
    public static final float EXORCISM_BONUS = 4.0F;

    /** 雷染到期时间的 NBT 键。 */
    public static final String IMBUE_UNTIL_TAG = "TeldavoThunderstruckImbueUntil";
    /**
     * 20 * 20 = 400 ticks is the mid-tier imbue length before scaling. Other tiers get their value
     * from anchoredEffect in the constructor.
     */
    public static final int IMBUE_DURATION_TICKS = 20 * 20;
    public static final float SPELL_LIGHTNING_BONUS = 4.0F;
    public static final int PARALYSIS_TICKS = 14;
    public static final int PARALYSIS_AMPLIFIER = 4;
    /** 中品雷染命中迸击的方块预算。 */
    public static final int IMBUE_HIT_BLOCK_BUDGET = 2;

    public static final BladeProfile BLADE_PROFILE = BladeProfile.ofSprite48(
            21.5F, 25.5F, 41.5F, 2.5F, 0.055F, 0.03F, 0.08F, 0.042F);
    public static final int CORE_CYAN = 0xA2E6E9;
    public static final int GLOW_GOLD = 0xE4D15D;

    private final float exorcismBonus;
    private final int imbueDurationTicks;
    private final float spellLightningBonus;
    private final int paralysisTicks;
    private final int imbueHitBlockBudget;

    public ThunderstruckPeachSwordItem() {
        // The no-argument form builds the mid-tier sword from the class constants: 10 attack, a
        // 15% spell bonus and 4.0 exorcism.
        this(ItemTier.MID, ATTACK_DAMAGE, SPELL_BONUS_PCT, EXORCISM_BONUS);
    }

    public ThunderstruckPeachSwordItem(ItemTier tier, int attackDamage, int spellPowerBonusPercent,
                                       float exorcismBonus) {
        super(tier, QiElement.LIGHTNING, attackDamage, spellPowerBonusPercent);
        this.exorcismBonus = exorcismBonus;
        // Each scaled effect is anchored at ItemTier.MID with its mid-tier constant. The result is
        // stored in a final field, so it is set once per item instance and not recomputed per
        // stack.
        this.imbueDurationTicks = ArtifactTierScaling.anchoredEffect(tier, ItemTier.MID, IMBUE_DURATION_TICKS, 40);
        // The imbue lightning bonus depends on tier alone, through EquipmentTierScaling.
        this.spellLightningBonus = EquipmentTierScaling.stormImbueBonusPercent(tier);
        this.paralysisTicks = ArtifactTierScaling.anchoredEffect(tier, ItemTier.MID, PARALYSIS_TICKS, 1);
        // Math.max keeps imbueHitBlockBudget at 1 or more for every tier, even if scaling yields
        // 0.
        this.imbueHitBlockBudget = Math.max(1, ArtifactTierScaling.anchoredEffect(tier, ItemTier.MID, IMBUE_HIT_BLOCK_BUDGET, 1));
    }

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
        // The amplifier is not tier-scaled: every tier returns the same 4.
        return PARALYSIS_AMPLIFIER;
    }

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

    @Override
    public boolean imbueHitDrawsBolt() {
        // Overrides the interface default of false, so imbued hits with this sword request the
        // bolt effect.
        return true;
    }

    @Override
    public int imbueHitBlockBudget() {
        return imbueHitBlockBudget;
    }

    @Override
    public ItemTier equipmentTier() {
        return tier();
    }

    @Override
    public TreasureAbility activeAbility() {
        // Returns the same ability as stormImbueAbility, so right click and the storm-imbue
        // contract refer to one ability.
        return TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE;
    }

    @Override
    public TreasureAbility leftClickAbility() {
        return TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        // The glint shows for the base reason or while StormImbueState.isImbuedFoil holds. On the
        // server, or with no client level, that only needs a stamp to be present.
        return super.m_5812_(stack) || StormImbueState.isImbuedFoil(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // 依次列出左键招式、右键招式与驱邪加成。
        TooltipUtils.addAbilitySection(tooltip,
                Component.m_237110_(
                        "tooltip.teldavo_cultivation.weapon.left_click_ability",
                        Component.m_237115_("treasure_ability.teldavo_cultivation.thunderstruck_peach_sword_storm_rift")),
                TreasureStatTooltips.line(TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, tier()),
                TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT.qiCost());
        TooltipUtils.addAbilitySection(tooltip,
                Component.m_237110_(
                        "tooltip.teldavo_cultivation.weapon.right_click_ability",
                        Component.m_237115_("treasure_ability.teldavo_cultivation.thunderstruck_peach_sword_storm_imbue")),
                EquipmentStatTooltips.stormImbueLine(this),
                TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_IMBUE.qiCost());
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.weapon.exorcism", (int) exorcismBonus)));
    }
}
