package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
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

    public FormationMenu(int containerId, Inventory inventory, BlockPos corePos) {
        super(ModMenuTypes.FORMATION.get(), containerId);
        this.player = inventory.f_35978_;
        this.corePos = corePos;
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

    /** There are no slots to move items between. */
    @Override
    public ItemStack m_7648_(Player viewer, int index) {
        return ItemStack.f_41583_;
    }
}
