package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncFormationFlagsPacket;
import com.teldavo.cultivation.registry.ModMenuTypes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.PacketDistributor;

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

    /** The plate's stored name as the menu-opening packet carried it (empty on the server's menu). */
    private final String coreName;

    public FormationMenu(int containerId, Inventory inventory, BlockPos corePos) {
        this(containerId, inventory, corePos, "");
    }

    public FormationMenu(int containerId, Inventory inventory, BlockPos corePos, String coreName) {
        super(ModMenuTypes.FORMATION.get(), containerId);
        this.player = inventory.f_35978_;
        this.corePos = corePos;
        this.coreName = coreName;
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

    public String getCoreName() {
        return coreName;
    }

    /**
     * The linked flags as last sent: position, kind, tier and effect radius. On the client they are
     * the last SyncFormationFlagsPacket for this core (the same list until a new one arrives).
     */
    public List<FormationCorePlateBlockEntity.FlagLinkView> getFlagViews() {
        if (player.m_9236_() != null && player.m_9236_().f_46443_) {
            CompoundTag latest = SyncFormationFlagsPacket.latest();
            if (latest != syncedTag) {
                syncedTag = latest;
                flagViews = readFlags(latest);
            }
        }
        return flagViews;
    }

    /** The flag snapshot the client's views were last read from. */
    @Nullable
    private CompoundTag syncedTag;

    /** Takes the core's linked flags afresh and sends the menu's state, and the flags to the player's client. */
    public void sendFlagSync() {
        FormationCorePlateBlockEntity core = getBlockEntity();
        flagViews = core == null ? List.of() : List.copyOf(core.getConnectedFlagViews());
        m_38946_();
        if (player instanceof ServerPlayer serverPlayer) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new SyncFormationFlagsPacket(writeFlags(corePos, flagViews)));
        }
    }

    /** The flag snapshot: the core ("Core") and its flags ("Flags": Pos, Type, Tier, Radius). */
    static CompoundTag writeFlags(BlockPos core, List<FormationCorePlateBlockEntity.FlagLinkView> views) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Core", core.m_121878_());
        ListTag flags = new ListTag();
        for (FormationCorePlateBlockEntity.FlagLinkView view : views) {
            CompoundTag flag = new CompoundTag();
            flag.m_128356_("Pos", view.pos().m_121878_());
            flag.m_128359_("Type", view.type().name());
            flag.m_128359_("Tier", view.tier().name());
            flag.m_128405_("Radius", view.radius());
            flags.add(flag);
        }
        tag.m_128365_("Flags", flags);
        return tag;
    }

    /** This menu's core's flags from a snapshot; none when the snapshot is of another core. */
    private List<FormationCorePlateBlockEntity.FlagLinkView> readFlags(CompoundTag tag) {
        if (!tag.m_128441_("Core") || tag.m_128454_("Core") != corePos.m_121878_()) return List.of();
        List<FormationCorePlateBlockEntity.FlagLinkView> views = new ArrayList<>();
        ListTag flags = tag.m_128437_("Flags", 10);
        for (int i = 0; i < flags.size(); i++) {
            CompoundTag flag = flags.m_128728_(i);
            views.add(new FormationCorePlateBlockEntity.FlagLinkView(BlockPos.m_122022_(flag.m_128454_("Pos")),
                    FormationType.valueOf(flag.m_128461_("Type")), ItemTier.valueOf(flag.m_128461_("Tier")),
                    flag.m_128451_("Radius")));
        }
        return List.copyOf(views);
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
