/*
 * A supreme-tier, pure-element weapon item whose attack, guard, spell bonus and qi-cost reduction
 * are scaled from the stack's artifact grade, capped at the item's own tier by baseTier. The
 * scaled values pass through ArtifactTierScaling and then RefinementData, and the main-hand
 * attribute modifiers are rebuilt from them when the grade is below the cap. On use it either
 * opens BannerStorage or recalls souls through BannerSouls. While held, it refreshes the soul
 * preview from the BannerLedger account every 20 ticks of the holder; the SoulPowerPreview130 and
 * SoulCountPreview130 tags then drive the foil check, the display name and the tooltip.
 */
package com.teldavo.cultivation.tianku;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class SoulBannerItem extends Item implements TieredWeapon {
    public SoulBannerItem() {
        super(new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    @Override public ItemTier tier() { return ItemTier.SUPREME; }
    @Override public QiElement element() { return QiElement.PURE; }

    /**
     * Default main-hand modifiers: an additive 7.0 named "Banner weapon" and an additive -2.4
     * named "Banner weight", keyed by the inherited f_41374_ and f_41375_ UUIDs. The 7.0 equals
     * the attack anchor of 8 minus 1, matching the graded version below; other slots defer to
     * super.
     */
    @Override public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
        return ImmutableMultimap.of(
            Attributes.f_22281_,
            new AttributeModifier(
                f_41374_,
                "Banner weapon",
                7.0D,
                AttributeModifier.Operation.ADDITION
            ),
            Attributes.f_22283_,
            new AttributeModifier(
                f_41375_,
                "Banner weight",
                -2.4D,
                AttributeModifier.Operation.ADDITION
            )
        );
    }

    /**
     * These stackless values equal the anchors passed to ArtifactTierScaling below (20 for spell
     * bonus, 8 for attack), so they describe the item at full tier.
     */
    @Override public int spellBonusPct() { return 20; }
    @Override public double equipmentAttackDamage() { return 8.0D; }

    /**
     * The grade rank is used directly as an ItemTier ordinal and clamped to this item's tier. For
     * example, rank 2 gives values()[2], while any rank at or above SUPREME's ordinal gives
     * SUPREME.
     */
    private ItemTier baseTier(ItemStack stack) {
        int refiningRank = ArtifactGradeData.grade(stack, tier()).rank();
        return ItemTier.values()[Math.min(tier().ordinal(), refiningRank)];
    }

    private int baseAttack(ItemStack stack) {
        return ArtifactTierScaling.anchoredAttack(baseTier(stack), tier(), 8);
    }

    /**
     * Guard is the anchor 8 times the tier multiplier, rounded; a multiplier of 0.5 would give 4.
     */
    public int baseGuard(ItemStack stack) {
        return (int) Math.round(8.0D * ArtifactTierScaling.effectMultiplier(baseTier(stack), tier()));
    }

    @Override public int spellBonusPct(ItemStack stack) {
        return RefinementData.scaledInt(stack, ArtifactTierScaling.anchoredSpellBonus(baseTier(stack), tier(), 20));
    }

    /**
     * Refinement can raise the reduction, but it is capped at 95 percent.
     */
    @Override public int spellQiCostReductionPct(ItemStack stack) {
        return Math.min(95, RefinementData.scaledInt(stack, ArtifactTierScaling.matureSpellQiReduction(baseTier(stack))));
    }

    @Override public double equipmentAttackDamage(ItemStack stack) { return RefinementData.attackValue(stack, baseAttack(stack)); }

    /**
     * Only a main-hand banner graded below its cap gets a rebuilt attack modifier of baseAttack -
     * 1, so a base attack of 5 yields 4.0; the weight modifier stays at -2.4. At full grade, or in
     * other slots, super decides.
     */
    @Override public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND && baseTier(stack) != tier()) {
            return ImmutableMultimap.of(
                Attributes.f_22281_,
                new AttributeModifier(
                    f_41374_,
                    "Banner weapon",
                    baseAttack(stack) - 1,
                    AttributeModifier.Operation.ADDITION
                ),
                Attributes.f_22283_,
                new AttributeModifier(
                    f_41375_,
                    "Banner weight",
                    -2.4D,
                    AttributeModifier.Operation.ADDITION
                )
            );
        }
        return super.getAttributeModifiers(slot, stack);
    }

    /**
     * The renderer is created on the first request and reused afterwards by this extension
     * instance.
     */
    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new BannerItemRenderer();
                return renderer;
            }
        });
    }

    /**
     * Storage and recall run only when level.f_46443_ is false. Sneaking via m_6144_ opens storage
     * only for a ServerPlayer; otherwise the banner's souls are recalled. The same flag is passed
     * into the result holder.
     */
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_) {
            if (player.m_6144_() && player instanceof ServerPlayer serverPlayer) BannerStorage.open(serverPlayer, hand);
            else BannerSouls.recall(player, stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * The holder's f_19797_ counter limits the refresh to multiples of 20. A lookup with false may
     * return no account, and in that case the preview tags are left untouched.
     */
    @Override public void m_6883_(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
        if (!(level instanceof ServerLevel serverLevel) || holder.f_19797_ % 20 != 0) return;
        BannerLedger.Account account = BannerLedger.get(serverLevel).account(stack, false);
        if (account != null) BannerSouls.preview(stack, account);
    }

    /**
     * Foil shows only when a tag exists with a positive soul-power preview; a stack without a tag
     * gives false.
     */
    @Override public boolean m_5812_(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128454_("SoulPowerPreview130") > 0;
    }

    /**
     * The name key is suffixed with the storage capacity derived from the previewed power; without
     * a tag, power is 0.
     */
    @Override public Component m_7626_(ItemStack stack) {
        long power = stack.m_41782_() ? stack.m_41783_().m_128454_("SoulPowerPreview130") : 0;
        return Component.m_237115_("wanhun.storage.tier." + BannerStorage.capacity(power));
    }

    @Override public void m_7373_(
        ItemStack stack,
        Level level,
        List<Component> tooltip,
        TooltipFlag advanced
    ) {
        tooltip.add(TooltipUtils.tierElementLine(
            ArtifactGradeData.grade(stack, tier()),
            element()
        ));
        tooltip.add(
            Component.m_237115_("tooltip.teldavo_cultivation.yinluo.paths")
        );
        // Power and soul count both fall back to 0 when the stack has no tag, so the count line
        // still renders.
        long power = stack.m_41782_()
            ? stack.m_41783_().m_128454_("SoulPowerPreview130") : 0;
        int souls = stack.m_41782_()
            ? stack.m_41783_().m_128451_("SoulCountPreview130") : 0;
        tooltip.add(Component.m_237110_(
            "tooltip.teldavo_cultivation.wanhun.count", power, souls
        ));
        // The natal passive line combines the refined spell bonus with BannerNatal's guard
        // percentage, truncated to an int.
        tooltip.addAll(List.of(
            Component.m_237115_("tooltip.teldavo_cultivation.wanhun.use"),
            Component.m_237110_("wanhun.storage.item_hint", BannerStorage.capacity(power)),
            Component.m_237115_("tooltip.teldavo_cultivation.wanhun.death"),
            Component.m_237115_("wanhun.save.cycle"),
            Component.m_237110_(
                "wanhun.natal.passive", spellBonusPct(stack),
                (int) BannerNatal.guardPct(stack)
            ),
            Component.m_237115_("wanhun.natal.float")
        ));
        // The save quota line appears only when SoulSaveQuota211 is present; SoulSaveCooling211
        // then picks the cooling or remaining key, both formatted with remaining and quota.
        if (stack.m_41782_()
            && stack.m_41783_().m_128441_("SoulSaveQuota211")) {
            boolean cooling = stack.m_41783_()
                .m_128471_("SoulSaveCooling211");
            tooltip.add(Component.m_237110_(
                cooling ? "wanhun.save.cooling" : "wanhun.save.remaining",
                stack.m_41783_().m_128451_("SoulSaveRemaining211"),
                stack.m_41783_().m_128451_("SoulSaveQuota211")
            ));
        }
    }
}
