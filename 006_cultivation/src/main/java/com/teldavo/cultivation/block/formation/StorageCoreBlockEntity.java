/*
 * Ties the storage core to the formation plate below it: every 40th server tick the core is
 * removed via m_7471_ when that plate lacks an active STORAGE formation, and opening the network
 * menu requires the same active plate. The core also owns a random link id, created on first
 * request and saved under its tag key.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.registry.ModBlockEntities;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Storage-core block entity. Its formation plate sits directly below the core.
 */
public class StorageCoreBlockEntity extends BlockEntity {
    /**
     * validateTicks counts up from 0; the check runs on the call that reaches 40, then the count
     * resets, giving one check per 40 ticks.
     */
    private static final int VALIDATE_INTERVAL_TICKS = 40;
    private UUID storageLinkId;
    private int validateTicks;

    /**
     * Created once on first request; m_183515_ writes it only when non-null and m_142466_ resets
     * it to null when the key is absent, so a fresh id is made on the next request.
     */
    public UUID storageLinkId() {
        if (storageLinkId == null) {
            storageLinkId = UUID.randomUUID();
            this.m_6596_();
        }
        return storageLinkId;
    }

    @Override protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (storageLinkId != null) tag.m_128362_("RemoteStorageId399", storageLinkId);
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        storageLinkId = tag.m_128403_("RemoteStorageId399") ? tag.m_128342_("RemoteStorageId399") : null;
    }

    public StorageCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STORAGE_CORE.get(), pos, state);
    }

    public BlockPos platePos() {
        return m_58899_().m_7495_();
    }

    /**
     * Null when there is no level, the block entity below is not a FormationCorePlateBlockEntity,
     * or it has no active STORAGE formation.
     */
    public @Nullable FormationCorePlateBlockEntity activePlate() {
        if (f_58857_ == null) return null;
        if (f_58857_.m_7702_(platePos()) instanceof FormationCorePlateBlockEntity plate) {
            return plate.hasActiveFormation(FormationType.STORAGE) ? plate : null;
        }
        return null;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StorageCoreBlockEntity core) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Periodically check the plate below; without an active storage formation the core is removed.
        if (++core.validateTicks < VALIDATE_INTERVAL_TICKS) return;
        core.validateTicks = 0;
        if (core.activePlate() == null) serverLevel.m_7471_(pos, false);
    }

    public @NotNull InteractionResult openStorageNetwork(Player player) {
        // Non-server players and a core without a level get CONSUME with nothing opened.
        if (!(player instanceof ServerPlayer serverPlayer) || f_58857_ == null) return InteractionResult.CONSUME;
        if (activePlate() == null) {
            serverPlayer.m_5661_(Component.m_237115_("message.teldavo_cultivation.storage_core.inactive"), true);
            return InteractionResult.CONSUME;
        }

        BlockPos corePos = m_58899_();
        var activePlate = activePlate();
        // The crafting flag is computed once and captured by both the menu factory and the buffer
        // writer, so both see the same position and flag; the buffer holds the position then the
        // boolean, in that order.
        boolean baseCraftingAvailable = activePlate != null && activePlate.hasActiveFormation(FormationType.CRAFTING);
        NetworkHooks.openScreen(serverPlayer,
            new SimpleMenuProvider((containerId, playerInventory, ignored) -> new StorageNetworkMenu(
                containerId, playerInventory, corePos, baseCraftingAvailable),
                Component.m_237115_("block.teldavo_cultivation.storage_core")),
            (Consumer<FriendlyByteBuf>) buffer -> {
                buffer.m_130064_(corePos);
                buffer.writeBoolean(baseCraftingAvailable);
            });
        return InteractionResult.CONSUME;
    }
}
