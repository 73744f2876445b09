/*
 * Defines armor pieces that carry a tier and a Qi element but no set bonus. The constructor checks
 * every argument and builds the worn texture path from the visual id. getArmorTexture returns that
 * path only for the piece's own slot. The client extension gets armorType as a lazy supplier
 * rather than a value. Durability loss goes through ArtifactTierScaling. The tooltip shows tier
 * and element, the item's description, the stats, and a warning that there is no set bonus.
 */
package com.teldavo.cultivation.item.armor;

import com.teldavo.cultivation.client.LegacyArmorClientExtension;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.item.equipment.EquipmentStatTooltips;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Legacy armor without a set bonus. Each piece is worn with the armor texture
 * named by its visual id; the atlas is 128x128.
 */
public final class LegacySetArmorItem extends ArmorItem {

    public static final int ATLAS_WIDTH = 128;
    public static final int ATLAS_HEIGHT = 128;
    public static final String LEGACY_NOTICE_KEY =
            "tooltip.teldavo_cultivation.legacy_set_armor.no_set_bonus";

    private final ItemTier tier;
    private final QiElement element;
    private final Type armorType;
    private final String texture;

    public LegacySetArmorItem(ArmorMaterial material, Type type, Item.Properties properties,
                              ItemTier tier, String visualId, QiElement element) {
        super(Objects.requireNonNull(material, "material"), Objects.requireNonNull(type, "type"),
                Objects.requireNonNull(properties, "properties"));
        this.tier = Objects.requireNonNull(tier, "tier");
        this.element = Objects.requireNonNull(element, "element");
        // Null fails this check, as does any id outside 3 to 48 lowercase letters, digits or
        // underscores. "jade_robe" passes, while "Jade" and "ab" are rejected before any texture
        // path is built.
        if (visualId == null || !visualId.matches("[a-z0-9_]{3,48}")) {
            throw new IllegalArgumentException("invalid legacy armor visual id");
        }
        this.armorType = type;
        this.texture = "teldavo_cultivation:textures/models/armor/" + visualId + ".png";
    }

    public ItemTier tier() {
        return tier;
    }

    public ItemTier equipmentTier() {
        return tier;
    }

    public QiElement element() {
        return element;
    }

    /**
     * The method reference given in initializeClient can exist before this constructor assigns
     * armorType. The check turns an early call into a named error instead of a null type.
     */
    public Type armorType() {
        return Objects.requireNonNull(armorType, "legacy armor type requested during item construction");
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        // The name key comes from the stack's description id, styled by tier through TooltipUtils.
        return TooltipUtils.tieredName(Component.m_237115_(m_5671_(stack)), tier);
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, @Nullable String type) {
        // The texture is returned only for the base layer (type null) of the slot this piece's
        // type occupies. Any other slot or overlay layer gets null.
        return slot == armorType.m_266308_() && type == null ? texture : null;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new LegacyArmorClientExtension(this::armorType));
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        // The incoming damage is replaced by a loss scaled against the stack's maximum durability.
        // onBroken is not called here.
        return ArtifactTierScaling.armorDurabilityLossPerHit(amount, stack.m_41776_());
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        tooltip.add(TooltipUtils.tierElementLine(tier, element));
        // Each item has its own description under its description id plus ".tooltip".
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".tooltip"));
        EquipmentStatTooltips.appendArmor(tooltip, this, stack);
        tooltip.add(TooltipUtils.warningLine(Component.m_237115_(LEGACY_NOTICE_KEY)));
    }
}
