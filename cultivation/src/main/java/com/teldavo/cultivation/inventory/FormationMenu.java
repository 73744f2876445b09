package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

/**
 * The formation core plate's menu: no item slots, only the core's state. It is bound to the
 * plate's position; the formation packets (toggle, name, flag radius) act on the core it shows
 * and then resend the linked flags with {@link #sendFlagSync()}.
 */
public class FormationMenu extends AbstractContainerMenu {
    private final Player player;
    private final BlockPos corePos;
    private List<FormationCorePlateBlockEntity.FlagLinkView> flagViews = List.of();
    /** The core's shield recovery countdown, synced to the client as a data slot. */
    private final DataSlot protectionRecovery = m_38895_(DataSlot.m_39401_());

    public FormationMenu(int containerId, Inventory inventory, BlockPos corePos) {
        super(ModMenuTypes.FORMATION.get(), containerId);
        this.player = inventory.f_35978_;
        this.corePos = corePos;
        readCore();
        sendFlagSync();
    }

    /** The core plate this menu is bound to, or null when it is gone. */
    @Nullable
    public FormationCorePlateBlockEntity getBlockEntity() {
        return player.m_9236_() != null && player.m_9236_().m_7702_(corePos) instanceof FormationCorePlateBlockEntity core ? core : null;
    }

    public BlockPos getCorePos() {
        return corePos;
    }

    /** The linked flags as last sent: position, kind, tier and effect radius. */
    public List<FormationCorePlateBlockEntity.FlagLinkView> getFlagViews() {
        return flagViews;
    }

    /** Takes the core's linked flags afresh and sends the menu's state. */
    public void sendFlagSync() {
        FormationCorePlateBlockEntity core = getBlockEntity();
        flagViews = core == null ? List.of() : List.copyOf(core.getConnectedFlagViews());
        m_38946_();
    }

    @Override
    public boolean m_6875_(Player viewer) {
        FormationCorePlateBlockEntity core = getBlockEntity();
        return core != null && !core.m_58901_()
                && viewer.m_20275_(corePos.m_123341_() + 0.5D, corePos.m_123342_() + 0.5D, corePos.m_123343_() + 0.5D) <= 64.0D;
    }

    /** Ticks left before the broken shield may start again, as last read from the core. */
    public int getProtectionRecoveryTicks() {
        return protectionRecovery.m_6501_();
    }

    /** broadcastChanges: the data slot takes the core's countdown afresh before it is sent. */
    @Override
    public void m_38946_() {
        readCore();
        super.m_38946_();
    }

    private void readCore() {
        FormationCorePlateBlockEntity core = getBlockEntity();
        if (core != null) protectionRecovery.m_6422_(core.getProtectionRecoveryTicks());
    }

    /** There are no slots to move items between. */
    @Override
    public ItemStack m_7648_(Player viewer, int index) {
        return ItemStack.f_41583_;
    }
}
