/*
 * Ties a core block entity to the formation plate directly below it; activePlate returns that
 * plate only while it has an active STORAGE formation. serverTick repeats this check every 40
 * ticks and calls m_7471_ on the core's position when it fails. openStorageNetwork opens a
 * StorageNetworkMenu for the core's position only when the check passes.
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 储物阵核 BE. 绑定其正下方的阵眼, 阵眼须挂载 {@link FormationType#STORAGE} 阵纹方可开启网络.
 */
public class StorageCoreBlockEntity extends BlockEntity {

    /**
     * Because of the pre-increment, calls 1 to 39 return early and call 40 runs the check and
     * resets the counter to 0.
     */
    private static final int VALIDATE_INTERVAL_TICKS = 40;
    private int validateTicks;

    public StorageCoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STORAGE_CORE.get(), pos, state);
    }

    /** 阵眼位于阵核正下方. */
    public BlockPos platePos() {
        return m_58899_().m_7495_();
    }

    /** 已激活储物阵的阵眼, 否则 null. */
    @Nullable
    public FormationCorePlateBlockEntity activePlate() {
        if (f_58857_ == null) {
            return null;
        }
        // A missing or different block entity below counts as no plate, the same as a plate
        // without an active STORAGE formation.
        if (!(f_58857_.m_7702_(platePos()) instanceof FormationCorePlateBlockEntity plate)) {
            return null;
        }
        return plate.hasActiveFormation(FormationType.STORAGE) ? plate : null;
    }

    /** 定期校验阵眼, 储物阵失效时移除阵核. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, StorageCoreBlockEntity core) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (++core.validateTicks < VALIDATE_INTERVAL_TICKS) {
            return;
        }
        core.validateTicks = 0;
        if (core.activePlate() == null) {
            serverLevel.m_7471_(pos, false);
        }
    }

    @NotNull
    public InteractionResult openStorageNetwork(Player player) {
        // A player that is not a ServerPlayer, or a null level, gets CONSUME without any message.
        if (!(player instanceof ServerPlayer serverPlayer) || f_58857_ == null) {
            return InteractionResult.CONSUME;
        }
        if (activePlate() == null) {
            serverPlayer.m_5661_(Component.m_237115_("message.teldavo_cultivation.storage_core.inactive"), true);
            return InteractionResult.CONSUME;
        }
        // The same corePos is captured by the menu factory and also written into the buffer passed
        // to NetworkHooks.openScreen.
        BlockPos corePos = m_58899_();
        NetworkHooks.openScreen(serverPlayer,
                new SimpleMenuProvider(
                        (containerId, inventory, ignored) -> new StorageNetworkMenu(containerId, inventory, corePos),
                        Component.m_237115_("block.teldavo_cultivation.storage_core")),
                buffer -> buffer.m_130064_(corePos));
        return InteractionResult.CONSUME;
    }
}
