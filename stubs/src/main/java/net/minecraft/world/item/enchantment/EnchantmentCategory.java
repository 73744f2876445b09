// Stand-in for Minecraft's EnchantmentCategory: a named group of items an enchantment fits (Forge can make new ones).
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;
import net.minecraft.world.item.Item;

public class EnchantmentCategory {
    private final String name;
    private final Predicate<Item> fits;

    private EnchantmentCategory(String name, Predicate<Item> fits) {
        this.name = name;
        this.fits = fits;
    }

    /** Forge: a new category of the items the predicate accepts. */
    public static EnchantmentCategory create(String name, Predicate<Item> fits) {
        return new EnchantmentCategory(name, fits);
    }

    /** canEnchant */
    public boolean m_7454_(Item item) {
        return fits.test(item);
    }

    @Override
    public String toString() {
        return name;
    }
}
