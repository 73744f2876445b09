// Stand-in for Minecraft's RandomizableContainerBlockEntity: a chest-like block entity with item slots and an
// optional loot table (with its seed) that fills it when first opened.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    // The loot table still to roll into the slots (null once rolled), and its seed.
    private ResourceLocation lootTable;
    private long lootTableSeed;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** getItems */
    protected abstract NonNullList<ItemStack> m_7086_();

    /** setItems */
    protected abstract void m_6520_(NonNullList<ItemStack> items);

    /** getDefaultName */
    protected abstract Component m_6820_();

    /** createMenu */
    protected abstract AbstractContainerMenu m_6555_(int containerId, Inventory inventory);

    /** setLootTable: the table (and seed) rolled into the slots when first opened; null clears it. */
    public void m_59626_(ResourceLocation lootTable, long seed) {
        this.lootTable = lootTable;
        this.lootTableSeed = seed;
    }

    /** unpackLootTable: rolls the pending loot table (from the server's loot data) into the empty slots, once. */
    public void m_59640_(Player player) {
        if (lootTable == null) return;
        if (f_58857_ == null || f_58857_.m_7654_() == null) {
            // No server to roll with: the table is dropped unrolled.
            lootTable = null;
            m_6596_();
            return;
        }
        net.minecraft.world.level.storage.loot.LootTable table = f_58857_.m_7654_().m_278653_().m_278676_(lootTable);
        lootTable = null;
        if (f_58857_ instanceof net.minecraft.server.level.ServerLevel server) {
            net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                    .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_,
                            net.minecraft.world.phys.Vec3.m_82512_(f_58858_))
                    .m_287235_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81411_);
            java.util.List<ItemStack> rolled = table.m_287214_(params, lootTableSeed);
            NonNullList<ItemStack> items = m_7086_();
            int slot = 0;
            for (ItemStack stack : rolled) {
                while (slot < items.size() && !items.get(slot).m_41619_()) slot++;
                if (slot >= items.size()) break;
                items.set(slot++, stack);
            }
        }
        m_6596_();
    }

    /** tryLoadLootTable: reads a pending "LootTable" (and "LootTableSeed"); true when there was one */
    protected boolean m_59631_(net.minecraft.nbt.CompoundTag tag) {
        if (!tag.m_128425_("LootTable", 8)) return false;
        this.lootTable = ResourceLocation.m_135820_(tag.m_128461_("LootTable"));
        this.lootTableSeed = tag.m_128454_("LootTableSeed");
        return true;
    }

    /** trySaveLootTable: writes the pending loot table; true when there was one */
    protected boolean m_59634_(net.minecraft.nbt.CompoundTag tag) {
        if (lootTable == null) return false;
        tag.m_128359_("LootTable", lootTable.toString());
        if (lootTableSeed != 0L) tag.m_128356_("LootTableSeed", lootTableSeed);
        return true;
    }

    @Override
    public boolean m_7983_() {
        m_59640_(null);
        for (ItemStack stack : m_7086_()) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        m_59640_(null);
        return m_7086_().get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int count) {
        m_59640_(null);
        ItemStack stack = m_7086_().get(slot);
        if (stack.m_41619_() || count <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack taken = stack.m_41620_(count);
        m_6596_();
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        m_59640_(null);
        ItemStack stack = m_7086_().get(slot);
        m_7086_().set(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        m_7086_().set(slot, stack);
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        return !m_58901_();
    }

    @Override
    public void m_6211_() {
        m_7086_().clear();
    }

    /** setLootTable (readable name). */
    public void setLootTable(ResourceLocation lootTable, long seed) {
        m_59626_(lootTable, seed);
    }
}
