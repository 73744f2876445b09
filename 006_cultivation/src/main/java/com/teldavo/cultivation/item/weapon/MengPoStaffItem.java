/*
 * A staff whose use and left-click handlers start staff casts on the server through
 * MengPoStaffCasting, while the client only reports success. Using it in the main hand starts the
 * cast that passes true, and using it on a block is routed through the same method. Hitting an
 * entity or starting to break a block starts the cast that passes false. Its tier, element, spell
 * numbers, attack damage and grade are fixed constants rather than per-stack data. The client
 * extension picks arm poses and hand transforms from MengPoStaffMotion and lazily creates one
 * MengPoStaffRenderer.
 */
package com.teldavo.cultivation.item.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.MengPoStaffMotion;
import com.teldavo.cultivation.client.renderer.MengPoStaffRenderer;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.mengpo.MengPoStaffRules;
import com.teldavo.cultivation.event.MengPoStaffCasting;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class MengPoStaffItem extends Item implements TieredWeapon {
    public MengPoStaffItem() {
        super(new Properties()
                .m_41487_(1) // stack size 1
                .m_41497_(Rarity.EPIC)
                .m_41486_()); // fire-resistant
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Off-hand use never starts a cast, so the staff only casts from the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        }
        // When level.f_46443_ is set, no cast is attempted and ok is true. Otherwise only a
        // ServerPlayer whose begin call returns true counts as success, so a refused cast takes
        // the failure branch.
        boolean ok = level.f_46443_ || (player instanceof ServerPlayer sp && MengPoStaffCasting.begin(sp, true));
        return ok
                ? InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_)
                : InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        // Without a player there is no one to cast for, so the click passes. Otherwise the block
        // click is treated exactly like using the staff in the air, and the holder's result is
        // unwrapped with m_19089_.
        if (ctx.m_43723_() == null) return InteractionResult.PASS;
        return m_7203_(ctx.m_43725_(), ctx.m_43723_(), ctx.m_43724_()).m_19089_();
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        // Left clicks on entities and blocks both start a left-click staff cast.
        if (player instanceof ServerPlayer sp) MengPoStaffCasting.begin(sp, false);
        // The result is true whether or not a cast began, and in Forge that stops the normal
        // attack on the target.
        return true;
    }

    @Override
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
        if (player instanceof ServerPlayer sp) MengPoStaffCasting.begin(sp, false);
        // Returning true, again regardless of the cast, makes Forge cancel the block break, so the
        // staff never mines.
        return true;
    }

    // --- TieredWeapon ---
    @Override public ItemTier tier() { return ItemTier.IMMORTAL; }
    @Override public QiElement element() { return QiElement.PURE; }

    @Override public int spellBonusPct() { return 100; }
    @Override public int spellQiCostReductionPct() { return 50; }

    /**
     * The main-hand modifier below reads this value, but the attack tooltip line passes its own
     * literal 120, so both must change together.
     */
    @Override public double equipmentAttackDamage() { return 120.0D; }
    @Override public CultivationGrade equipmentGrade(ItemStack stack) {
        return CultivationGrade.ACQUIRED_MERIT_SUPREME_ARTIFACT;
    }
    @Override
    public Component m_7626_(ItemStack stack) {
        return equipmentGrade(stack).styledName(super.m_7626_(stack));
    }
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // The extra attack damage applies only in the main hand and is added as a flat amount;
        // every other slot falls back to the parent's modifiers.
        return slot == EquipmentSlot.MAINHAND
                ? ImmutableMultimap.of(Attributes.f_22281_,
                new AttributeModifier(f_41374_, "mengpo_staff_attack", equipmentAttackDamage(), AttributeModifier.Operation.ADDITION))
                : super.m_7167_(slot);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // The parent tooltip is not called, so these lines are the whole list, starting with the
        // treasure identity line for the fixed grade.
        lines.add(TooltipUtils.treasureIdentityLine(equipmentGrade(stack)));
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.meng_po_staff.attack", 120));
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.meng_po_staff.pools", 150, 150));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.meng_po_staff.ground_regen"));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.meng_po_staff.ground_revival"));
        // Spell numbers come from the overrides above, and the right and left cast costs come from
        // MengPoStaffRules.castBaseQi with true and false, matching the flag each click passes to
        // begin.
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.meng_po_staff.spells", spellBonusPct(), spellQiCostReductionPct()));
        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.meng_po_staff.slots"));
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.meng_po_staff.right", MengPoStaffRules.castBaseQi(true)));
        lines.add(Component.m_237110_("tooltip.teldavo_cultivation.meng_po_staff.left", MengPoStaffRules.castBaseQi(false)));
    }

    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;
            @Override public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                // A null pose for the off hand leaves the default pose in place, and the main hand
                // switches to POSE while MengPoStaffMotion reports an active motion, otherwise
                // HOLD.
                if (hand != InteractionHand.MAIN_HAND) return null;
                return MengPoStaffMotion.active(entity) ? MengPoStaffMotion.POSE : MengPoStaffMotion.HOLD;
            }
            @Override public boolean applyForgeHandTransform(PoseStack pose,
                    LocalPlayer player, HumanoidArm arm,
                    ItemStack stack, float partial, float equip, float swing) {
                // Its boolean result is returned unchanged, so MengPoStaffMotion.firstPerson
                // decides whether the default first-person hand transform still applies.
                return MengPoStaffMotion.firstPerson(pose, player, arm, partial);
            }
            @Override public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new MengPoStaffRenderer();
                return renderer;
            }
        });
    }
}
