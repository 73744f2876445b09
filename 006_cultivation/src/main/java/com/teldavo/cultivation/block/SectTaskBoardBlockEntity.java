/*
 * Holds one task-board cell's shared board id, a creative-break flag and up to four display rows,
 * kept both as raw compound tags and as parsed Row records. Every path that replaces the display,
 * whether a load, a client update or setDisplay, runs sanitize and then parse, so the two forms
 * stay in step. The board id is saved to disk but left out of client updates, which carry only the
 * display. For the anchor cell the render bounds cover the whole board.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public final class SectTaskBoardBlockEntity extends BlockEntity {
    /**
     * Upper bound on stored rows; sanitize discards anything past the fourth compound.
     */
    public static final int DISPLAY_ROWS = 4;
    /**
     * Starts random so the id is never null; the placing block overwrites it with the board's
     * shared id.
     */
    public UUID boardId = UUID.randomUUID();
    /**
     * Not written by the save method, so it lasts only as long as this entity instance.
     */
    public boolean suppressDrop;
    /**
     * Raw rows as copied compounds; rows holds the same data parsed, and the two are replaced
     * together.
     */
    private ListTag display = new ListTag();
    private List<Row> rows = List.of();

    public SectTaskBoardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SECT_TASK_BOARD.get(), pos, state);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without BoardId keeps the current id.
        if (tag.m_128403_("BoardId"))
            boardId = tag.m_128342_("BoardId");
        // A missing Display key yields an empty list and so clears any rows already held.
        readDisplay(tag);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128362_("BoardId", boardId);
        // An empty display writes no Display key; loading then restores an empty list.
        if (!display.isEmpty())
            tag.m_128365_("Display", display.m_6426_());
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // On a server load, a tick is scheduled two ticks ahead so the block re-validates its
        // board.
        if (f_58857_ != null && !f_58857_.f_46443_)
            f_58857_.m_186460_(f_58858_, m_58900_().m_60734_(), 2);
    }

    /**
     * True only for the cell at column 0, row 0 while the state still belongs to the board block.
     */
    public boolean isAnchor() {
        BlockState state = m_58900_();
        return state.m_60734_() instanceof SectTaskBoardBlock
                && state.m_61143_(SectTaskBoardBlock.COLUMN) == 0
                && state.m_61143_(SectTaskBoardBlock.ROW) == 0;
    }

    /**
     * Returns the held list itself; changes made to it bypass sanitize and leave rows out of step.
     */
    public ListTag display() {
        return display;
    }

    public List<Row> rows() {
        return rows;
    }

    /**
     * Returns whether anything changed; an equal sanitized list skips marking the entity dirty.
     * Example: passing six compound rows stores only the first four.
     */
    public boolean setDisplay(ListTag next) {
        ListTag clean = sanitize(next);
        if (clean.equals(display))
            return false;
        display = clean;
        rows = parse(display);
        m_6596_();
        return true;
    }

    private void readDisplay(CompoundTag tag) {
        // 10 is the compound tag type
        display = sanitize(tag.m_128437_("Display", 10));
        rows = parse(display);
    }

    /**
     * Copies each kept row, so later edits to the source cannot reach the stored display; a null
     * source gives an empty list.
     */
    private static ListTag sanitize(ListTag source) {
        ListTag out = new ListTag();
        if (source == null)
            return out;
        for (int index = 0; index < source.size() && out.size() < DISPLAY_ROWS; ++index)
            if (source.get(index) instanceof CompoundTag row)
                out.add(row.m_6426_());
        return out;
    }

    private static List<Row> parse(ListTag list) {
        if (list.isEmpty())
            return List.of();
        List<Row> out = new ArrayList<>(list.size());
        for (int index = 0; index < list.size(); ++index) {
            // Missing keys read as an empty string, 0 or false, so a partial row still parses.
            CompoundTag tag = list.m_128728_(index);
            // Counts are clamped at zero, so a stored -3 becomes 0.
            out.add(new Row(
                    tag.m_128461_("Title"),
                    tag.m_128461_("Condition"),
                    stack(tag.m_128461_("Required")),
                    Math.max(0, tag.m_128451_("RequiredCount")),
                    tag.m_128461_("RewardKind"),
                    Math.max(0, tag.m_128451_("Contribution")),
                    stack(tag.m_128461_("RewardItem")),
                    Math.max(0, tag.m_128451_("RewardCount")),
                    tag.m_128471_("Taken"),
                    tag.m_128461_("Source"),
                    tag.m_128461_("Issuer"),
                    tag.m_128461_("IssuerRole")));
        }
        return List.copyOf(out);
    }

    private static ItemStack stack(String id) {
        // A blank, unparseable or unregistered id, or air, gives the empty stack; a known id gives
        // a stack of one item.
        ResourceLocation key = id == null || id.isBlank()
                ? null : ResourceLocation.m_135820_(id);
        if (key != null && ForgeRegistries.ITEMS.containsKey(key)) {
            Item item = ForgeRegistries.ITEMS.getValue(key);
            return item != null && item != Items.f_41852_ ? new ItemStack(item) : ItemStack.f_41583_;
        }
        return ItemStack.f_41583_;
    }

    @Override
    public CompoundTag m_5995_() {
        // Client sync carries the row count and a copy of the display but no board id, so a client
        // entity keeps its own random id.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("DisplayRows", display.size());
        if (!display.isEmpty())
            tag.m_128365_("Display", display.m_6426_());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // A null tag is treated as empty and clears the display.
        readDisplay(tag == null ? new CompoundTag() : tag);
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from m_5995_, so packet and update-tag sync carry the same fields.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        // Packet data takes the same path as an update tag.
        handleUpdateTag(packet.m_131708_());
    }

    @Override
    public AABB getRenderBoundingBox() {
        if (!isAnchor())
            return super.getRenderBoundingBox();
        Direction facing = m_58900_().m_61143_(SectTaskBoardBlock.FACING);
        // The anchor's box is widened to include the far corner cell (column 2, row 1), so it
        // spans all six cells.
        return new AABB(f_58858_).m_82367_(new AABB(
                SectTaskBoardBlock.cell(f_58858_, facing, 2, 1)));
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The vanilla hook delegates to getUpdatePacket.
        return getUpdatePacket();
    }

    /**
     * One parsed display row: item ids are resolved to stacks, and every count is at least zero.
     */
    public record Row(String titleKey, String conditionKey, ItemStack required, int requiredCount, String rewardKind, int contribution, ItemStack reward,
                      int rewardCount, boolean taken, String source, String issuer, String issuerRole) {
    }
}
