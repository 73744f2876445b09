// Stand-in for Minecraft's Enchantment: an enchantment kind, its rarity, the items it fits and its level range.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public abstract class Enchantment {
    private final Rarity rarity;
    /** category: the items the enchantment fits */
    public final EnchantmentCategory f_44672_;
    private final EquipmentSlot[] slots;

    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.rarity = rarity;
        this.f_44672_ = category;
        this.slots = slots;
    }

    /** How rarely the enchantment is offered. */
    public enum Rarity {
        COMMON, UNCOMMON, RARE, VERY_RARE
    }

    /** getRarity */
    public Rarity m_44699_() {
        return rarity;
    }

    /** getMaxLevel */
    public int m_6586_() {
        return 1;
    }

    /** getDescriptionId: "enchantment.<namespace>.<path>" of the registry id. */
    public String m_44704_() {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(this);
        return id == null ? "enchantment.unregistered" : "enchantment." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getFullname: the name followed by the level. */
    public Component m_44700_(int level) {
        return Component.m_237115_(m_44704_()).m_130946_(" " + level);
    }

    /** canEnchant: whether the stack's item fits the category. */
    public boolean m_6081_(ItemStack stack) {
        return f_44672_ != null && f_44672_.m_7454_(stack.m_41720_());
    }

    /** isTradeable */
    public boolean m_6592_() {
        return true;
    }

    /** isDiscoverable */
    public boolean m_6594_() {
        return true;
    }

    /** Forge: whether the enchanting table may put this on the stack. */
    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        return m_6081_(stack);
    }

    /** Forge: whether creative tabs list books of this enchantment for the allowed categories. */
    public boolean allowedInCreativeTab(Item book, Set<EnchantmentCategory> allowed) {
        return allowed.contains(f_44672_);
    }

    /** isCurse: a curse enchantment (none here unless a subclass says so). */
    public boolean m_6589_() {
        return false;
    }
}
