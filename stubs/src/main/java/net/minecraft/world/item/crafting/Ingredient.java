// Stand-in for Minecraft's Ingredient: the item stacks a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]);

    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) {
        this.items = items;
    }

    /** of: accepts any of the items. */
    public static Ingredient m_43929_(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).filter(s -> !s.m_41619_()).toArray(ItemStack[]::new));
    }

    /** getItems: the stacks this ingredient accepts. */
    public ItemStack[] m_43908_() {
        return items;
    }

    /** isEmpty: accepts nothing. */
    public boolean m_43947_() {
        return items.length == 0;
    }

    /** Whether the stack's item is one of the accepted ones (an empty ingredient accepts only the empty stack). */
    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (m_43947_()) {
            return stack.m_41619_();
        }
        for (ItemStack item : items) {
            if (item.m_41720_() == stack.m_41720_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * of(tag): accepts the items of the tag. The tag is read when asked, since tags are bound by
     * the host after the ingredient is made.
     */
    public static Ingredient m_204132_(net.minecraft.tags.TagKey<net.minecraft.world.item.Item> tag) {
        return new Ingredient(new ItemStack[0]) {
            @Override
            public ItemStack[] m_43908_() {
                return net.minecraftforge.registries.ForgeRegistries.ITEMS.getValues().stream()
                        .filter(tag::contains).map(ItemStack::new).toArray(ItemStack[]::new);
            }

            @Override
            public boolean m_43947_() {
                return m_43908_().length == 0;
            }

            @Override
            public boolean test(ItemStack stack) {
                return stack != null && !stack.m_41619_() && tag.contains(stack.m_41720_());
            }
        };
    }
}
