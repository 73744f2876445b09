/*
 * Builds a lightning-element spirit sword that uses a storm imbue on right click, casts thunder on
 * left click and adds an exorcism bonus. The constructor computes the tier-scaled imbue duration,
 * lightning bonus and paralysis length once, and the StormImbuableSword getters return these
 * stored values. Static helpers check that a stack holds a PeachSwordItem before calling
 * StormImbueState, so other items' tags are never read or changed through them. The tooltip adds
 * the thunder and storm-imbue ability sections and an exorcism line after the parent's lines.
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
 * Peach wood sword: a lightning-element spirit sword. Right click applies the storm imbue,
 * left click casts thunder, and hits against undead gain an exorcism bonus.
 */
public final class PeachSwordItem extends SpiritSwordItem
        implements ActiveTreasureEquipment, StormImbuableSword, ExorcismWeapon {

    public static final float EXORCISM_BONUS = 3.0f;
    public static final String IMBUE_UNTIL_TAG = "TeldavoPeachSwordImbueUntil";
    /**
     * Low-tier anchor for the imbue length; other tiers are scaled from it in the constructor.
     */
    public static final int IMBUE_DURATION_TICKS = 300;
    public static final float SPELL_LIGHTNING_BONUS = 3.0f;
    /**
     * Low-tier anchor for paralysis length, scaled the same way.
     */
    public static final int PARALYSIS_TICKS = 12;
    public static final int PARALYSIS_AMPLIFIER = 4;

    /** Blade anchors in the 48px sword sprite. */
    public static final BladeProfile BLADE_PROFILE = BladeProfile.ofSprite48(
            21.5F, 25.5F, 41.5F, 2.5F, 0.055F, 0.030F, 0.080F, 0.042F);

    /**
     * Packed RGB values returned by coreRgb and glowRgb.
     */
    public static final int CORE_WHITE = 0xF8FFFF;
    public static final int GLOW_VIOLET = 0x8068FF;

    /** Default attack damage. */
    private static final int ATTACK_DAMAGE = 9;

    /** Default spell bonus percentage. */
    private static final int SPELL_BONUS_PCT = 10;

    /** Exorcism bonus percentage against undead. */
    private final float exorcismBonus;
    /**
     * These three are computed once per instance from the tier and never change.
     */
    private final int imbueDurationTicks;
    private final float spellLightningBonus;
    private final int paralysisTicks;

    /** Default low-tier peach sword. */
    public PeachSwordItem() {
        // Low tier with attack 9, spell bonus 10 and exorcism bonus 3.0.
        this(ItemTier.LOW, ATTACK_DAMAGE, SPELL_BONUS_PCT, EXORCISM_BONUS);
    }

    public PeachSwordItem(ItemTier tier, int attackDamage, int spellBonusPct, float exorcismBonus) {
        super(tier, QiElement.LIGHTNING, attackDamage, spellBonusPct);
        // Taken as given, with no tier scaling, unlike the imbue values below.
        this.exorcismBonus = exorcismBonus;
        // Effects scale from the low-tier values.
        this.imbueDurationTicks = ArtifactTierScaling.anchoredEffect(
                tier, ItemTier.LOW, IMBUE_DURATION_TICKS, 40);
        // The lightning bonus comes from EquipmentTierScaling for the tier, not from
        // SPELL_LIGHTNING_BONUS.
        this.spellLightningBonus = EquipmentTierScaling.stormImbueBonusPercent(tier);
        this.paralysisTicks = ArtifactTierScaling.anchoredEffect(
                tier, ItemTier.LOW, PARALYSIS_TICKS, 1);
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
        // Not scaled by tier: every peach sword returns 4.
        return PARALYSIS_AMPLIFIER;
    }

    @Override
    public TreasureAbility stormImbueAbility() {
        // Same ability as activeAbility, so the right-click cast and the imbue state refer to one
        // ability.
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

    /** Imbue expiry stored on the stack; Long.MIN_VALUE for anything that is not a peach sword. */
    public static long imbueExpiry(@Nullable ItemStack stack) {
        // The guard keeps non-peach stacks from ever reaching StormImbueState.
        return isPeachSword(stack) ? StormImbueState.imbueExpiry(stack) : Long.MIN_VALUE;
    }

    public static boolean isImbued(@Nullable ItemStack stack, long gameTime) {
        // Other stacks are never imbued, whatever gameTime is.
        return isPeachSword(stack) && StormImbueState.isImbued(stack, gameTime);
    }

    public static void setImbueExpiry(@Nullable ItemStack stack, long expiresAt) {
        // Stacks that are not peach swords are silently ignored.
        if (isPeachSword(stack)) {
            StormImbueState.setImbueExpiry(stack, expiresAt);
        }
    }

    public static boolean clearExpiredImbue(@Nullable ItemStack stack, long gameTime) {
        // Returns false and changes nothing for other stacks.
        return isPeachSword(stack) && StormImbueState.clearExpiredImbue(stack, gameTime);
    }

    public static boolean hasImbueStamp(@Nullable ItemStack stack) {
        return isPeachSword(stack) && StormImbueState.hasImbueStamp(stack);
    }

    private static boolean isPeachSword(@Nullable ItemStack stack) {
        // The instanceof check matches a peach sword of any tier.
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof PeachSwordItem;
    }

    /**
     * Equipment tier and weapon tier are always the same.
     */
    @Override public ItemTier equipmentTier() { return tier(); }

    /** Right click casts the storm imbue; left click casts thunder. */
    @Override
    public TreasureAbility activeAbility() {
        return TreasureAbility.PEACH_SWORD_STORM_IMBUE;
    }

    @Override
    public TreasureAbility leftClickAbility() {
        return TreasureAbility.PEACH_SWORD_THUNDER;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The item is passed to the shared helper like other active treasures.
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    @Override
    public boolean m_5812_(@NotNull ItemStack stack) {
        // The parent's result short-circuits; imbue state is read only when the parent says no.
        return super.m_5812_(stack) || StormImbueState.isImbuedFoil(stack);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                         @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // After the parent's lines, thunder (left click) is listed before storm imbue (right
        // click), and each shows its ability's Qi cost.
        super.m_7373_(stack, level, tooltip, flag);
        TooltipUtils.addAbilitySection(tooltip,
                Component.m_237110_("tooltip.teldavo_cultivation.weapon.left_click_ability",
                        Component.m_237115_("treasure_ability.teldavo_cultivation.peach_sword_thunder")),
                TreasureStatTooltips.line(TreasureAbility.PEACH_SWORD_THUNDER, tier()),
                TreasureAbility.PEACH_SWORD_THUNDER.qiCost());
        TooltipUtils.addAbilitySection(tooltip,
                Component.m_237110_("tooltip.teldavo_cultivation.weapon.right_click_ability",
                        Component.m_237115_("treasure_ability.teldavo_cultivation.peach_sword_storm_imbue")),
                EquipmentStatTooltips.stormImbueLine(this),
                TreasureAbility.PEACH_SWORD_STORM_IMBUE.qiCost());

        // The bonus is truncated for display, so 3.0 shows 3 and 2.9 would show 2.
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.weapon.exorcism", (int) exorcismBonus)));

    }
}
