// Stand-in for Minecraft's AbstractFurnaceBlockEntity: a furnace's three slots (input, fuel, result) and its burn and cook counters.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    private static final int SLOT_INPUT = 0;
    private static final int SLOT_FUEL = 1;
    private static final int SLOT_RESULT = 2;

    protected NonNullList<ItemStack> items = NonNullList.m_122780_(3, ItemStack.f_41583_);
    private final net.minecraft.world.item.crafting.RecipeType<?> recipeType;
    // Burn time left, burn time of the current fuel, cooking progress, cooking time needed.
    private final int[] counters = new int[4];

    /** dataAccess: the four counters, for the menu */
    protected final ContainerData f_58311_ = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            return counters[index];
        }

        @Override
        public void m_8050_(int index, int value) {
            counters[index] = value;
        }

        @Override
        public int m_6499_() {
            return counters.length;
        }
    };

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
            net.minecraft.world.item.crafting.RecipeType<?> recipeType) {
        super(type, pos, state);
        this.recipeType = recipeType;
    }

    /** The kind of recipe this furnace cooks. */
    public net.minecraft.world.item.crafting.RecipeType<?> recipeType() {
        return recipeType;
    }

    /** serverTick: one furnace tick (the stand-in runs down burn time only; it does not cook) */
    public static void m_155013_(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        if (furnace.counters[0] > 0) {
            furnace.counters[0]--;
            furnace.m_6596_();
        }
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        for (ItemStack stack : items) if (!stack.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        return net.minecraft.world.ContainerHelper.m_18969_(items, slot, count);
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return net.minecraft.world.ContainerHelper.m_18966_(items, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Unlike Minecraft's, a new input item here does not reset cooking progress or its total
        // time.
        items.set(slot, stack);
        m_6596_();
    }

    @Override
    public boolean m_6542_(net.minecraft.world.entity.player.Player player) {
        // Minecraft also requires the player to be near the block.
        return !m_58901_();
    }

    @Override
    public void m_6211_() {
        items.clear();
    }

    /** canPlaceItem: nothing goes into the result slot */
    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Minecraft accepts only fuel (or a bucket) in the fuel slot; here any item fits.
        return slot != SLOT_RESULT;
    }

    /** getSlotsForFace: input from above, result and fuel from below, fuel from the sides */
    @Override
    public int[] m_7071_(Direction side) {
        if (side == Direction.UP) return new int[] {SLOT_INPUT};
        if (side == Direction.DOWN) return new int[] {SLOT_RESULT, SLOT_FUEL};
        return new int[] {SLOT_FUEL};
    }

    @Override
    public boolean m_7155_(int slot, ItemStack stack, Direction side) {
        return m_7013_(slot, stack);
    }

    @Override
    public boolean m_7157_(int slot, ItemStack stack, Direction side) {
        // Minecraft lets only buckets and water buckets leave the fuel slot downward; here every
        // slot releases anything.
        return true;
    }

    @Override
    public void m_142466_(net.minecraft.nbt.CompoundTag tag) {
        super.m_142466_(tag);
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        net.minecraft.world.ContainerHelper.m_18980_(tag, items);
        counters[0] = tag.m_128451_("BurnTime");
        counters[2] = tag.m_128451_("CookTime");
        // counters[1] stays 0 after load, whereas Minecraft recomputes it from the fuel slot.
        counters[3] = tag.m_128451_("CookTimeTotal");
    }

    @Override
    protected void m_183515_(net.minecraft.nbt.CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("BurnTime", counters[0]);
        tag.m_128405_("CookTime", counters[2]);
        tag.m_128405_("CookTimeTotal", counters[3]);
        net.minecraft.world.ContainerHelper.m_18973_(tag, items);
    }
}
