/*
 * Armor piece with a tier and a qi element but no set membership. The constructor checks each
 * argument and builds a texture path from the visual id. The texture hook returns that path only
 * for this piece's own slot, and the tooltip ends with a no-set-bonus warning line.
 */
package com.teldavo.cultivation.item.armor;

import com.teldavo.cultivation.client.LegacyArmorClientExtension;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.item.equipment.EquipmentStatTooltips;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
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
 * Ordinary armor piece that grants no set bonus.
 */
public final class LegacySetArmorItem extends ArmorItem {
    public static final int ATLAS_WIDTH = 128;
    public static final int ATLAS_HEIGHT = 128;
    public static final String LEGACY_NOTICE_KEY =
            "tooltip.teldavo_cultivation.legacy_set_armor.no_set_bonus";
    private final ItemTier tier;
    private final QiElement element;
    private final ArmorItem.Type armorType;
    private final String texture;

    public LegacySetArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties,
                             ItemTier tier, String visualId, QiElement element) {
        // The null checks run before the super constructor receives the arguments, so a null fails
        // with that argument's name.
        super(Objects.requireNonNull(material, "material"),
                Objects.requireNonNull(type, "type"),
                Objects.requireNonNull(properties, "properties"));
        this.tier = Objects.requireNonNull(tier, "tier");
        this.element = Objects.requireNonNull(element, "element");
        // visualId must be 3 to 48 lowercase letters, digits or underscores. For example,
        // "iron_robe" passes and "Iron" fails. It is placed directly into the texture path.
        if (visualId == null || !visualId.matches("[a-z0-9_]{3,48}")) {
            throw new IllegalArgumentException("invalid legacy armor visual id");
        }
        this.armorType = type;
        this.texture = "teldavo_cultivation:textures/models/armor/" + visualId + ".png";
    }

    public ItemTier tier() { return tier; }

    public ItemTier equipmentTier() { return tier; }

    public QiElement element() { return element; }

    /**
     * armorType is still null while the super constructor runs. A call at that point throws with
     * this message instead of returning null.
     */
    public ArmorItem.Type armorType() {
        return Objects.requireNonNull(armorType,
                "legacy armor type requested during item construction");
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        // The display name wraps the translated description id in the tier's naming style.
        return TooltipUtils.tieredName(Component.m_237115_(m_5671_(stack)), tier);
    }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, @Nullable String type) {
        // A texture is returned only for the slot that this piece's type maps to, and only when
        // type is null. Any other call gets null.
        return slot == armorType.m_266308_() && type == null ? texture : null;
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // A method reference, so the client extension reads the armor type when it needs it rather
        // than at registration.
        consumer.accept(new LegacyArmorClientExtension(this::armorType));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(TooltipUtils.tierElementLine(tier, element));
        // Per-item flavour line, keyed by the description id with ".tooltip" appended.
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".tooltip"));
        EquipmentStatTooltips.appendArmor(tooltip, this);
        tooltip.add(TooltipUtils.warningLine(Component.m_237115_(LEGACY_NOTICE_KEY)));
    }
}
