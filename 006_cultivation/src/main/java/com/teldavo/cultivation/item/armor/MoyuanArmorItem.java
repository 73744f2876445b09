/*
 * Defines a Moyuan armor piece in two forms. The first is an original artifact built on a fixed
 * inline material with a tier of IMMORTAL. The second is a refined piece whose material comes from
 * SetArmorMaterial.guiyuanFor for the chosen tier. The original flag and the tier are set once per
 * constructor and drive the rest: the tier selects the tooltip bonus percent, the bonus ladder and
 * the legacy grade, while the flag switches the grade and adds an extra tooltip line. The armor
 * type picks the matching set piece, and durability loss per hit is delegated to
 * ArtifactTierScaling.
 */
package com.teldavo.cultivation.item.armor;

import com.teldavo.cultivation.client.MoyuanArmorExtension;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetPiece;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.item.equipment.SetBonusTooltip;
import com.teldavo.cultivation.item.equipment.SetEquipment;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * A piece of the Moyuan armor set: either the original artifact with its own fixed material,
 * or a refined piece that uses the guiyuan material of a given tier.
 */
public final class MoyuanArmorItem extends ArmorItem implements SetEquipment {

    /**
     * These fixed values serve the original pieces only, and no method here looks at the tier.
     * Only m_7366_ depends on the armor type, giving 30, 60, 45 and 30 for helmet, chestplate,
     * leggings and boots.
     */
    private static final ArmorMaterial MATERIAL = new ArmorMaterial() {
        @Override
        public int m_266425_(Type type) {
            return 4096;
        }

        @Override
        public int m_7366_(Type type) {
            return switch (type) {
                case HELMET -> 30;
                case CHESTPLATE -> 60;
                case LEGGINGS -> 45;
                case BOOTS -> 30;
            };
        }

        @Override
        public int m_6646_() {
            return 25;
        }

        @Override
        public SoundEvent m_7344_() {
            return SoundEvents.f_11679_;
        }

        @Override
        public Ingredient m_6230_() {
            return Ingredient.m_43929_(Items.f_42418_);
        }

        @Override
        public String m_6082_() {
            return "teldavo_cultivation:moyuan";
        }

        @Override
        public float m_6651_() {
            return 12.0F;
        }

        @Override
        public float m_6649_() {
            return 0.1F;
        }
    };

    /** {@link #original()} pieces use {@link ItemTier#IMMORTAL}. */
    private final ItemTier tier;
    /**
     * True only when the single-argument constructor built the piece, and it never changes
     * afterwards.
     */
    private final boolean original;

    /** The original artifact, using its own fixed material. */
    public MoyuanArmorItem(Type type) {
        // The original also sets 4096 through m_41503_ on its properties, the same number its
        // material returns from m_266425_ for every type.
        super(MATERIAL, type, new Item.Properties().m_41503_(4096).m_41486_());
        this.tier = ItemTier.IMMORTAL;
        this.original = true;
    }

    /** A refined piece using the guiyuan material of {@code grade}. */
    public MoyuanArmorItem(Type type, ItemTier grade) {
        // guiyuanFor throws IllegalArgumentException for a null grade, so a refined piece cannot
        // be built without a tier.
        super(SetArmorMaterial.guiyuanFor(grade), type, new Item.Properties().m_41486_());
        this.tier = grade;
        this.original = false;
    }

    @Override
    public EquipmentSetPiece setPiece() {
        // Each armor type maps to a different set piece, so the four pieces of one set always
        // report distinct pieces.
        return switch (m_266204_()) {
            case HELMET -> EquipmentSetPiece.MOYUAN_CROWN;
            case CHESTPLATE -> EquipmentSetPiece.MOYUAN_ROBE;
            case LEGGINGS -> EquipmentSetPiece.MOYUAN_LEGGINGS;
            case BOOTS -> EquipmentSetPiece.MOYUAN_BOOTS;
        };
    }

    public boolean original() {
        return original;
    }

    /** Per-path bonus percent shown in the tooltip, indexed by tier. */
    public int pathBonusPct() {
        // Reads a fixed table by the tier's ordinal, so ordinal 0 gives 1 and ordinal 4 gives 6;
        // the tier's ordinal must lie between 0 and 4.
        return (new int[]{1, 2, 3, 4, 6})[tier.ordinal()];
    }

    @Override
    public ItemTier equipmentTier() {
        return tier;
    }

    // Originals always show as an acquired low treasure; refined pieces follow their tier.
    public CultivationGrade equipmentGrade(ItemStack stack) {
        return original ? CultivationGrade.ACQUIRED_LOW_TREASURE : CultivationGrade.legacy(tier);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Joins the grade's display name with the item's translated name from m_5524_, then lets
        // the grade's styledName style the joined text; for an original this always uses
        // ACQUIRED_LOW_TREASURE.
        return equipmentGrade(stack).styledName(equipmentGrade(stack).displayName().m_6881_()
                .m_130946_(" ").m_7220_(Component.m_237115_(m_5524_())));
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity,
            EquipmentSlot slot, String type) {
        // Every slot and layer type gets the same texture path.
        return "teldavo_cultivation:moyuan/body.png";
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack,
            int amount, T entity, Consumer<T> onBroken) {
        // Forge applies the returned value in place of amount; it is computed from the incoming
        // amount and the stack's m_41776_ value.
        return ArtifactTierScaling.armorDurabilityLossPerHit(amount, stack.m_41776_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Lines are added in a fixed order: path bonus, set name, the bonus ladder for this
        // piece's tier, then the original-only line, so reordering these calls reorders the
        // tooltip.
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.moyuan.paths", pathBonusPct()));
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.set_equipment.set", equipmentSet().displayName()));
        SetBonusTooltip.appendBonusLadder(tooltip, equipmentSet(), tier);
        if (original) {
            tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.moyuan_armor"));
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Registers a MoyuanArmorExtension as this item's client extension.
        consumer.accept(new MoyuanArmorExtension());
    }
}
