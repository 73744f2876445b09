/*
 * Block entity for a storage core that depends on the formation core plate at platePos(), a
 * neighbour derived from its own position, having an active STORAGE formation. activePlate
 * resolves and checks that plate. serverTick re-runs the check every 40 ticks and calls m_7471_ on
 * the core's position when there is no such plate. openStorageNetwork applies the same check
 * before it opens the storage network menu, and sends the core position and whether CRAFTING is
 * also active so that both sides build the menu from the same values.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StorageCoreBlockEntity extends BlockEntity {
    /**
     * Number of server ticks between plate checks; validateTicks counts up to it and is reset to
     * 0.
     */
    private static final int VALIDATE_INTERVAL_TICKS = 40;
    private int validateTicks;

    public StorageCoreBlockEntity(final BlockPos pos, final BlockState state) {
        super((BlockEntityType) ModBlockEntities.STORAGE_CORE.get(), pos, state);
    }

    public BlockPos platePos() {
        return m_58899_().m_7495_();
    }

    @Nullable
    public FormationCorePlateBlockEntity activePlate() {
        if (f_58857_ == null) {
            return null;
        }
        // Null when the level is unset, when the block entity at platePos is not a plate, or when
        // the plate has no active STORAGE formation.
        if (!(f_58857_.m_7702_(platePos()) instanceof FormationCorePlateBlockEntity plate)) {
            return null;
        }
        return plate.hasActiveFormation(FormationType.STORAGE) ? plate : null;
    }

    public static void serverTick(
        final Level level,
        final BlockPos pos,
        final BlockState state,
        final StorageCoreBlockEntity core
    ) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Pre-increment, so calls 1 to 39 return early, call 40 validates and resets, and the next
        // check comes 40 calls later.
        if (++core.validateTicks < VALIDATE_INTERVAL_TICKS) {
            return;
        }
        core.validateTicks = 0;
        if (core.activePlate() == null) {
            serverLevel.m_7471_(pos, false);
        }
    }

    @NotNull
    public InteractionResult openStorageNetwork(final Player player) {
        // A player that is not a ServerPlayer, or an unset level, gets CONSUME without any menu.
        if (!(player instanceof ServerPlayer serverPlayer) || f_58857_ == null) {
            return InteractionResult.CONSUME;
        }
        // With no active plate, the player gets the inactive-core message instead of the menu.
        if (activePlate() == null) {
            serverPlayer.m_5661_(
                Component.m_237115_("message.teldavo_cultivation.storage_core.inactive"),
                true
            );
            return InteractionResult.CONSUME;
        }
        final BlockPos corePos = m_58899_();
        // activePlate is read a second time; craftingLinked is false if that read returns null.
        final FormationCorePlateBlockEntity plate = activePlate();
        final boolean craftingLinked = plate != null && plate.hasActiveFormation(FormationType.CRAFTING);
        // The extra buffer writes corePos and then craftingLinked; the client side must read them
        // in that order to match the values given to the server-side StorageNetworkMenu.
        NetworkHooks.openScreen(
            serverPlayer,
            new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new StorageNetworkMenu(
                    containerId,
                    inventory,
                    corePos,
                    craftingLinked
                ),
                Component.m_237115_("block.teldavo_cultivation.storage_core")
            ),
            buffer -> {
                buffer.m_130064_(corePos);
                buffer.writeBoolean(craftingLinked);
            }
        );
        return InteractionResult.CONSUME;
    }
}
