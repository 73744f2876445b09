/*
 * A smelting furnace that a sect can claim for its own use. While owner is non-empty, players
 * cannot click or shift-move items in its menu, item handlers can neither insert nor extract, and
 * slot checks refuse items; with an empty owner it behaves as a plain furnace. Each server tick
 * first follows ownership through succession or clears it, then runs the normal furnace step. The
 * owner is saved under MiningOwner.
 */
package com.teldavo.cultivation.block.mining;

import com.teldavo.cultivation.cultivation.sect.SectDiplomacy;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

public final class SectSmelterBlockEntity extends AbstractFurnaceBlockEntity {
	/**
	 * An empty string means unclaimed.
	 */
	public String owner = "";

	public SectSmelterBlockEntity(BlockPos position, BlockState state) {
		super(ModBlockEntities.SECT_SMELTER.get(), position, state, RecipeType.f_44108_);
	}

	public static void tick(Level level, BlockPos position, BlockState state, SectSmelterBlockEntity smelter) {
		if (level instanceof ServerLevel serverLevel && !smelter.owner.isEmpty()) {
			// Ownership passes to the sect's successor, or is cleared once the sect
			// is razed or dissolved.
			SectDiplomacy diplomacy = SectSavedData.get(serverLevel).diplomacy;
			// A razed or dissolved sect clears the owner. Otherwise the owner becomes whatever
			// successor the diplomacy data gives, which may be the same sect, and then nothing is
			// marked dirty.
			String next = diplomacy.razed(smelter.owner)
					|| SectSavedData.get(serverLevel).isSectDissolved(smelter.owner)
					? "" : diplomacy.successor(smelter.owner);
			if (!smelter.owner.equals(next)) {
				smelter.owner = next;
				smelter.m_6596_();
			}
		}
		// The furnace step runs every tick whether or not the smelter is claimed.
		AbstractFurnaceBlockEntity.m_155013_(level, position, state, smelter);
	}

	/**
	 * A sect that already owns it succeeds again. An unclaimed smelter can be claimed only when
	 * all its slots are empty, and any other case fails.
	 */
	public boolean claim(String sect) {
		if (owner.equals(sect)) return true;
		if (owner.isEmpty() && m_7983_()) {
			owner = sect;
			m_6596_();
			return true;
		}
		return false;
	}

	public void release() {
		// Releasing only works with empty slots; otherwise the owner is kept.
		if (m_7983_()) {
			owner = "";
			m_6596_();
		}
	}

	@Override
	protected Component m_6820_() {
		// The menu title shows whether the smelter is claimed.
		return Component.m_237115_(owner.isEmpty()
				? "block.teldavo_cultivation.sect_smelter" : "sect_mining.npc_furnace");
	}

	@Override
	protected AbstractContainerMenu m_6555_(int id, Inventory inventory) {
		return new FurnaceMenu(id, inventory, this, f_58311_) {
			@Override
			public void m_150399_(int slot, int button, ClickType action, Player player) {
				// While claimed, the click is dropped and the menu contents are sent to the client
				// again, so any item move the client predicted is undone.
				if (owner.isEmpty()) {
					super.m_150399_(slot, button, action, player);
				} else {
					m_38946_();
				}
			}

			@Override
			public ItemStack m_7648_(Player player, int index) {
				// While claimed, shift-clicking moves nothing.
				return owner.isEmpty() ? super.m_7648_(player, index) : ItemStack.f_41583_;
			}
		};
	}

	@Override
	protected IItemHandler createUnSidedHandler() {
		return new InvWrapper(this) {
			@Override
			public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
				// Returning the whole stack means nothing was accepted.
				return owner.isEmpty() ? super.insertItem(slot, stack, simulate) : stack;
			}

			@Override
			public ItemStack extractItem(int slot, int amount, boolean simulate) {
				return owner.isEmpty() ? super.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
			}
		};
	}

	@Override
	public boolean m_7013_(int slot, ItemStack stack) {
		// While claimed, no slot accepts items by this check or the side-based one below.
		return owner.isEmpty() && super.m_7013_(slot, stack);
	}

	@Override
	public boolean m_7157_(int slot, ItemStack stack, Direction direction) {
		return owner.isEmpty() && super.m_7157_(slot, stack, direction);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		// A missing key reads as an empty string, so older saves load unclaimed.
		owner = tag.m_128461_("MiningOwner");
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		tag.m_128359_("MiningOwner", owner);
	}
}
