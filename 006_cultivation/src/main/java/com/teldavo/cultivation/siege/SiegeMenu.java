/*
 * Menu for one siege machine block entity. On the client it rebuilds a detached copy of the
 * machine from the opening buffer; on the server it uses the live one. The identity UUID taken at
 * open is checked again on every validity test. Spirit machines also get the player's 36 inventory
 * slots and a server-built list of up to 16 nearby targets. Numbered buttons drive all
 * configuration. After a change, the server pushes a snapshot packet carrying the machine data and
 * the target list, and the client applies it through accept.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SiegeSnapshotPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class SiegeMenu extends AbstractContainerMenu {
    public final SiegeBlockEntity machine;
    public final UUID identity;
    private final Player player;
    public final List<UUID> candidates = new ArrayList<>();
    public final List<String> candidateNames = new ArrayList<>();
    /**
     * The machine revision last sent to this player; -1 forces the next broadcast to send a
     * snapshot.
     */
    private int seen = -1;

    public SiegeMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, read(buf));
    }

    private static SiegeBlockEntity read(FriendlyByteBuf buf) {
        // The reads must follow the order the buffer was written in: position, block state id,
        // then a tag that may be null.
        BlockPos pos = buf.m_130135_();
        BlockState state = Block.m_49803_(buf.m_130242_());
        SiegeBlockEntity entity = new SiegeBlockEntity(pos, state);
        CompoundTag tag = buf.m_130260_();
        if (tag != null) entity.m_142466_(tag);
        return entity;
    }

    public SiegeMenu(int id, Inventory inv, SiegeBlockEntity blockEntity) {
        super(SiegeContent.MENU.get(), id);
        this.machine = blockEntity;
        this.identity = blockEntity.identity;
        this.player = inv.f_35978_;

        if (blockEntity.kind().spirit) {
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 9; x++) {
                    // Slot indices x + y * 9 + 9 cover inventory slots 9–35, in three rows at y
                    // 153, 171 and 189; the hotbar, slots 0–8, sits below at y 211.
                    m_38897_(new Slot(inv, x + y * 9 + 9, 16 + x * 18, 153 + y * 18));
                }
            }
            for (int x = 0; x < 9; x++) m_38897_(new Slot(inv, x, 16 + x * 18, 211));

            // Only the server scans for targets; the client gets the list through accept.
            if (!player.m_9236_().f_46443_) refreshCandidates();
        }
    }

    private void refreshCandidates() {
        candidates.clear();
        candidateNames.clear();
        // The search box is the machine's block grown by its range on every axis, so it is a cube:
        // SPIRIT_BALLISTA at tier 0 searches 80 blocks out in each direction.
        for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class,
                new AABB(machine.m_58899_()).m_82400_(machine.kind().range(machine.tier())),
                target -> target.m_6084_() && !target.m_5833_() && !machine.friendly(target))) {
            // The cap of 16 matches the selection buttons 30–45.
            if (candidates.size() >= 16) break;
            candidates.add(entity.m_20148_());
            candidateNames.add(entity.m_7755_().getString());
        }
        // Resetting seen makes the next broadcast send the new list, even when the machine
        // revision has not changed.
        seen = -1;
    }

    @Override
    public boolean m_6875_(Player viewer) {
        // The client always reports the menu as valid; the server makes the real decision.
        if (viewer.m_9236_().f_46443_) return true;
        return viewer.m_6084_()
                && !viewer.m_5833_()
                && viewer.m_20238_(Vec3.m_82512_(machine.m_58899_())) <= (machine.kind().arcing() ? 144 : 64)
                && viewer.m_9236_().m_7702_(machine.m_58899_()) == machine
                && identity.equals(machine.identity)
                && machine.canConfigure(viewer);
    }

    @Override
    public ItemStack m_7648_(Player viewer, int index) {
        // Shift-click only does anything on the server, while the menu is valid and the index is
        // in range.
        if (viewer.m_9236_().f_46443_ || !m_6875_(viewer) || index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        ItemStack source = f_38839_.get(index).m_7993_();
        // The copy is taken before deposit, so the stack returned describes what the slot held
        // before the machine took from it.
        ItemStack copy = source.m_41777_();
        int count = machine.deposit(source);
        f_38839_.get(index).m_6654_();
        m_38946_();
        return count == 0 ? ItemStack.f_41583_ : copy;
    }

    @Override
    public void m_150399_(int slot, int button, ClickType type, Player viewer) {
        if (m_6875_(viewer)) super.m_150399_(slot, button, type, viewer);
    }

    @Override
    public boolean m_6366_(Player viewer, int id) {
        if (viewer.m_9236_().f_46443_ || !m_6875_(viewer)) return false;
        if (!machine.kind().spirit) {
            // Button 50 toggles terrain damage, and only for arcing non-spirit kinds; any other
            // button does nothing on these machines.
            if (id == 50 && machine.kind().arcing()) {
                machine.setTerrainDamage(!machine.terrainDamage);
                m_38946_();
                return true;
            }
            return false;
        }
        if (id >= 0 && id < 4) {
            // Buttons 0–3 pick a stone type. An empty cursor withdraws up to 64 of that stone; a
            // cursor holding that stone deposits it. Any other held item changes nothing, but the
            // click still counts as handled.
            if (m_142621_().m_41619_()) m_142503_(machine.withdraw(id, 64));
            else if (m_142621_().m_150930_(SiegeBlockEntity.stone(id))) machine.deposit(m_142621_());
        } else if (id == 4) {
            machine.enabled = !machine.enabled;
        } else if (id >= 10 && id <= 15) {
            // Buttons 10–15 set mode 0–5.
            machine.mode = id - 10;
        } else if (id == 20) {
            refreshCandidates();
        } else if (id >= 30 && id < 46 && id - 30 < candidates.size()) {
            machine.specified = candidates.get(id - 30);
            machine.mode = 5;
        } else return false;
        // Every accepted button marks the machine changed and then broadcasts, which sends a
        // snapshot if the revision has moved on.
        machine.changed();
        m_38946_();
        return true;
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        // A snapshot goes only to this player, only while the menu is valid, and only when the
        // revision differs from the one last sent.
        if (player instanceof ServerPlayer sp && m_6875_(player) && seen != machine.revision()) {
            seen = machine.revision();
            CompoundTag data = machine.snapshot();
            ListTag list = new ListTag();
            for (int i = 0; i < candidates.size(); i++) {
                CompoundTag row = new CompoundTag();
                row.m_128362_("Uuid", candidates.get(i));
                row.m_128359_("Name", candidateNames.get(i));
                list.add(row);
            }
            data.m_128365_("Candidates", list);
            // The packet carries the container id and the machine identity along with the data.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new SiegeSnapshotPacket(f_38840_, identity, data));
        }
    }

    public void accept(CompoundTag data) {
        // The client overwrites its detached machine with the server's snapshot.
        machine.m_142466_(data);
        candidates.clear();
        candidateNames.clear();
        // Type 10 selects compound entries. Rows without a Uuid are skipped, so the two lists stay
        // the same length.
        for (Tag raw : data.m_128437_("Candidates", 10)) {
            CompoundTag row = (CompoundTag) raw;
            if (row.m_128403_("Uuid")) {
                candidates.add(row.m_128342_("Uuid"));
                candidateNames.add(row.m_128461_("Name"));
            }
        }
    }
}
