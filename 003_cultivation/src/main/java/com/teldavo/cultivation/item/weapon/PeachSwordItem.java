/*
 * Defines a lightning-element spirit sword that also acts as an exorcism weapon and a
 * storm-imbuable sword, with its tier-dependent stats worked out once in the constructor. The
 * constructor scales imbue length, paralysis length and the spell lightning bonus from the tier,
 * and the interface getters return those stored values unchanged. Each static imbue helper first
 * checks that the stack holds this item and then delegates to StormImbueState, which stores the
 * expiry in the stack's NBT under IMBUE_UNTIL_TAG. Right-click use is handed to
 * ActiveTreasureUseHelper, and the tooltip appends thunder, storm-imbue and exorcism lines after
 * the parent's.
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

/** 桃木剑 — 雷属性除魔法宝，右键催雷印。 */
public final class PeachSwordItem extends SpiritSwordItem
        implements ActiveTreasureEquipment, StormImbuableSword, ExorcismWeapon {
    /** 默认除魔加成。 */
    public static final float EXORCISM_BONUS = 3.0F;

    /**
     * StormImbueState reads and writes the expiry through imbueTagKey, which returns this key, so
     * renaming it leaves expiries already written on existing stacks unread.
     */
    public static final String IMBUE_UNTIL_TAG = "TeldavoPeachSwordImbueUntil";
    /**
     * Base imbue length in ticks (300 ticks is 15 seconds at 20 ticks per second), scaled per tier
     * in the constructor with LOW as the anchor tier.
     */
    public static final int IMBUE_DURATION_TICKS = 300;

    public static final float SPELL_LIGHTNING_BONUS = 3.0F;    public static final int PARALYSIS_TICKS = 12;
    /**
     * Returned by paralysisAmplifier for every tier, with no scaling.
     */
    public static final int PARALYSIS_AMPLIFIER = 4;

    /**
     * One shared profile, returned by bladeProfile whatever the tier.
     */
    public static final BladeProfile BLADE_PROFILE =
            BladeProfile.ofSprite48(21.5F, 25.5F, 41.5F, 2.5F,
                    0.055F, 0.03F, 0.08F, 0.042F);
    /**
     * Hex colours returned by coreRgb and glowRgb for every instance.
     */
    public static final int CORE_WHITE = 0xF8FFFF;
    public static final int GLOW_VIOLET = 0x8068FF;
    /**
     * Defaults for the no-argument constructor, which pairs them with ItemTier.LOW and
     * EXORCISM_BONUS.
     */
    private static final int ATTACK_DAMAGE = 9;
    private static final int SPELL_BONUS_PCT = 10;
    private final float exorcismBonus;
    private final int imbueDurationTicks;
    private final float spellLightningBonus;
    private final int paralysisTicks;

    public PeachSwordItem() {
        this(ItemTier.LOW, ATTACK_DAMAGE, SPELL_BONUS_PCT, EXORCISM_BONUS);
    }

    public PeachSwordItem(ItemTier tier, int attackDamage, int spellBonusPct, float exorcismBonus) {
        // The element is always LIGHTNING, whatever tier is passed.
        super(tier, QiElement.LIGHTNING, attackDamage, spellBonusPct);
        this.exorcismBonus = exorcismBonus;
        this.imbueDurationTicks = ArtifactTierScaling.anchoredEffect(tier, ItemTier.LOW,
                IMBUE_DURATION_TICKS, 40);
        // The lightning bonus depends only on the tier, through EquipmentTierScaling.
        this.spellLightningBonus = EquipmentTierScaling.stormImbueBonusPercent(tier);
        // Paralysis length is scaled from PARALYSIS_TICKS with LOW as the anchor tier.
        this.paralysisTicks = ArtifactTierScaling.anchoredEffect(tier, ItemTier.LOW, PARALYSIS_TICKS, 1);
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
        return PARALYSIS_AMPLIFIER;
    }

    @Override
    public TreasureAbility stormImbueAbility() {
        return TreasureAbility.PEACH_SWORD_STORM_IMBUE;
    }

    @Override
    public BladeProfile bladeProfile() {
        return BLADE_PROFILE;
    }

    @Override
    public int coreRgb() {
        return CORE_WHITE;
    }

    @Override
    public int glowRgb() {
        return GLOW_VIOLET;
    }

    /** @return 剑身催雷印过期的游戏时间；未催印返回 {@link Long#MIN_VALUE} */
    public static long imbueExpiry(@Nullable ItemStack stack) {
        // Long.MIN_VALUE is the no-stamp marker, so callers compare against it and not against
        // zero.
        return isPeachSword(stack) ? StormImbueState.imbueExpiry(stack) : Long.MIN_VALUE;
    }

    /** 剑身是否处于催雷印状态。 */
    public static boolean isImbued(@Nullable ItemStack stack, long now) {
        return isPeachSword(stack) && StormImbueState.isImbued(stack, now);
    }

    /** 设置催雷印过期时间；非桃木剑忽略。 */
    public static void setImbueExpiry(@Nullable ItemStack stack, long expiresAt) {
        // Other StormImbuableSword items are left untouched here, even though StormImbueState
        // would accept them.
        if (isPeachSword(stack)) {
            StormImbueState.setImbueExpiry(stack, expiresAt);
        }
    }

    /** 催雷印已到期则清除；非桃木剑跳过。 */
    public static boolean clearExpiredImbue(@Nullable ItemStack stack, long now) {
        // Returns false for any other item, so this helper only ever clears a peach sword's tag.
        return isPeachSword(stack) && StormImbueState.clearExpiredImbue(stack, now);
    }

    /** 是否带有催雷印烙印（含过期）。 */
    public static boolean hasImbueStamp(@Nullable ItemStack stack) {
        return isPeachSword(stack) && StormImbueState.hasImbueStamp(stack);
    }

    /**
     * Null-safe gate used by every static helper above; false for null, for stacks where m_41619_
     * is true, and for any other item.
     */
    private static boolean isPeachSword(@Nullable ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof PeachSwordItem;
    }

    @Override
    public ItemTier equipmentTier() {
        return tier();
    }

    @Override
    public TreasureAbility activeAbility() {
        // The same ability as stormImbueAbility, so the right-click path and the imbue path refer
        // to one ability.
        return TreasureAbility.PEACH_SWORD_STORM_IMBUE;
    }

    @Override
    public TreasureAbility leftClickAbility() {
        return TreasureAbility.PEACH_SWORD_THUNDER;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The whole right-click is delegated, with this item passed as the
        // ActiveTreasureEquipment.
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        // True when the parent override is true, or when the stack has a stamp that is unexpired
        // by client time, or that cannot be timed because no client time is available.
        return super.m_5812_(stack) || StormImbueState.isImbuedFoil(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The parent lines come first, so the ability sections are appended after them.
        super.m_7373_(stack, level, tooltip, flag);
        TooltipUtils.addAbilitySection(tooltip,
                Component.m_237110_("tooltip.teldavo_cultivation.weapon.left_click_ability",
                        Component.m_237115_("treasure_ability.teldavo_cultivation.peach_sword_thunder")),
                TreasureStatTooltips.line(TreasureAbility.PEACH_SWORD_THUNDER, stack),
                TreasureAbility.PEACH_SWORD_THUNDER.qiCost());
        TooltipUtils.addAbilitySection(tooltip,
                Component.m_237110_("tooltip.teldavo_cultivation.weapon.right_click_ability",
                        Component.m_237115_("treasure_ability.teldavo_cultivation.peach_sword_storm_imbue")),
                EquipmentStatTooltips.stormImbueLine(StormImbueState.swordOf(stack)),
                TreasureAbility.PEACH_SWORD_STORM_IMBUE.qiCost());
        // The bonus is cast to int, so fractions are truncated: 3.0F shows as 3 and 3.9F also
        // shows as 3.
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.weapon.exorcism",
                (int) exorcismBonusAmount(stack))));
    }
}
