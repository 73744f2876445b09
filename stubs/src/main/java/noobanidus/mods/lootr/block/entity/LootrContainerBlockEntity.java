// Stand-in for Lootr's container block entity: a 27-slot container whose loot is rolled for each player (ILootBlockEntity):
// the chest keeps its loot table, and each player who opens it gets an inventory of his own, rolled from that table once,
// at his first opening.
package noobanidus.mods.lootr.block.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import noobanidus.mods.lootr.api.blockentity.ILootBlockEntity;
import noobanidus.mods.lootr.api.inventory.ILootrInventory;

public class LootrContainerBlockEntity extends ChestBlockEntity implements ILootBlockEntity {
    /** The type of these block entities. */
    public static final BlockEntityType<LootrContainerBlockEntity> TYPE =
            new BlockEntityType<>(LootrContainerBlockEntity::new, java.util.Set.of());

    /** Each player's own inventory of this container, by the player's id. */
    private final Map<UUID, PlayerInventory> inventories = new HashMap<>();

    public LootrContainerBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    /** createMenu: a three-row chest menu over the player's own inventory of this container */
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return m_7525_(player) ? new ChestMenu(MenuType.f_39959_, containerId, inventory, inventory(player), 3) : null;
    }

    /** The player's own inventory; at his first opening the container's loot table is rolled into it (a seed of its own, chosen). */
    private PlayerInventory inventory(Player player) {
        PlayerInventory own = inventories.get(player.m_20148_());
        if (own != null) {
            return own;
        }
        own = new PlayerInventory(f_58858_);
        inventories.put(player.m_20148_(), own);
        CompoundTag pending = new CompoundTag();
        if (m_59634_(pending) && f_58857_ instanceof ServerLevel server) {
            ResourceLocation id = ResourceLocation.m_135820_(pending.m_128461_("LootTable"));
            net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(server)
                    .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_,
                            net.minecraft.world.phys.Vec3.m_82512_(f_58858_))
                    .m_287235_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81411_);
            int slot = 0;
            for (ItemStack stack : server.m_7654_().m_278653_().m_278676_(id).m_287214_(params, server.m_213780_().m_188505_())) {
                if (slot >= own.m_6643_()) break;
                own.m_6836_(slot++, stack);
            }
        }
        return own;
    }

    /** One player's inventory of a Lootr container (ILootrInventory), tied to the container's position. */
    public static final class PlayerInventory extends SimpleContainer implements ILootrInventory {
        private final BlockPos pos;

        PlayerInventory(BlockPos pos) {
            super(27);
            this.pos = pos;
        }

        @Override
        public BlockPos getPos() {
            return pos;
        }

        @Override
        public BlockEntity getBlockEntity(Level level) {
            return level == null ? null : level.m_7702_(pos);
        }
    }
}
