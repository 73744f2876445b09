// Stand-in for Forge's StrictNBTIngredient: accepts only stacks of the same item whose NBT equals the given stack's exactly.
package net.minecraftforge.common.crafting;

import java.util.Objects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class StrictNBTIngredient extends Ingredient {
    private final ItemStack stack;

    protected StrictNBTIngredient(ItemStack stack) {
        super(new ItemStack[] {stack});
        this.stack = stack;
    }

    /** of: an ingredient for this exact item and NBT (the stack is copied). */
    public static StrictNBTIngredient of(ItemStack stack) {
        return new StrictNBTIngredient(stack.m_41777_());
    }

    @Override
    public boolean test(ItemStack input) {
        if (input == null) return false;
        return stack.m_41720_() == input.m_41720_() && Objects.equals(stack.m_41783_(), input.m_41783_());
    }
}
