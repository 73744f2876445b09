// Stand-in for Minecraft's PickaxeItem: the pickaxe, a tool made of a tool material.
package net.minecraft.world.item;

public class PickaxeItem extends TieredItem {
    public PickaxeItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, properties);
    }

    /** Forge: a pickaxe digs as a pickaxe. */
    @Override
    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) {
        return action == net.minecraftforge.common.ToolActions.PICKAXE_DIG;
    }
}
