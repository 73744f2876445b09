/*
 * Holds a table's talisman paper and cinnabar in two paged bulk stores, plus a one-slot brush
 * container, the current draft and its revision counter. Changes to the stores, the brush and the
 * draft call storageChanged, which marks the entity changed and, on the server, sends a block
 * update. The applyingLoad flag suppresses that step while loading or clearing, and those paths
 * sync at most once afterwards. Saving writes a versioned tag; loading clears everything, then
 * reads the current layout or migrates an older three-slot inventory, then restores the draft.
 * Clients receive only the brush, not material counts or the draft.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftCodec;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TalismanTableBlockEntity extends BlockEntity {

    public static final int PAPER_SLOT = 0;
    public static final int CINNABAR_SLOT = 1;
    public static final int BRUSH_SLOT = 2;
    public static final int MATERIAL_SLOT_COUNT = 3;

    /**
     * Capacity of each material store: 64 pages of at most 64 items, so 4096.
     */
    public static final long MATERIAL_CAPACITY = TalismanTableBulkStorage.MAX_TOTAL;

    /**
     * Tags carrying a lower version number are read by migrateLegacy instead of loadCurrent.
     */
    private static final int STORAGE_VERSION = 2;
    private static final String STORAGE_VERSION_KEY = "StorageVersion";
    private static final String PAPER_PAGES_KEY = "PaperPages";
    private static final String CINNABAR_PAGES_KEY = "CinnabarPages";
    private static final String BRUSH_KEY = "Brush";
    private static final String DRAFT_KEY = "Draft";

    private final TalismanTableBulkStorage paperStorage;
    private final TalismanTableBulkStorage cinnabarStorage;
    private final SimpleContainer brushContainer;
    /**
     * Never null: setDraft and the load paths substitute the empty draft.
     */
    private TalismanDraft draft = TalismanDraft.empty();
    private int draftRevision;
    /**
     * True while state is rebuilt in bulk, so each inner change does not trigger its own sync.
     */
    private boolean applyingLoad;

    public TalismanTableBlockEntity(BlockPos position, BlockState state) {
        super(ModBlockEntities.TALISMAN_TABLE.get(), position, state);
        // Each store accepts only its own material, and every real change in it calls back into
        // storageChanged.
        paperStorage = new TalismanTableBulkStorage(
            stack -> stack.m_150930_(ModItems.TALISMAN_PAPER.get()),
            this::storageChanged
        );
        cinnabarStorage = new TalismanTableBulkStorage(
            stack -> stack.m_150930_(ModItems.CINNABAR.get()),
            this::storageChanged
        );
        // Overrides the container's change hook so that brush edits made through the container
        // also sync.
        brushContainer = new SimpleContainer(1) {
            @Override
            public void m_6596_() {
                super.m_6596_();
                storageChanged();
            }
        };
    }

    public long paperCount() {
        return paperStorage.count();
    }

    public long cinnabarCount() {
        return cinnabarStorage.count();
    }

    public ItemStack peekPaper() {
        return paperStorage.peek();
    }

    public ItemStack peekCinnabar() {
        return cinnabarStorage.peek();
    }

    /**
     * Returns how many items moved; the source stack is shrunk in place, so the caller keeps any
     * remainder.
     */
    public int depositPaper(ItemStack source) {
        return paperStorage.deposit(source);
    }

    public int depositCinnabar(ItemStack source) {
        return cinnabarStorage.deposit(source);
    }

    /**
     * Takes from one page only, so the result can be smaller than maximum even when more is
     * stored.
     */
    public ItemStack withdrawPaper(int maximum) {
        return paperStorage.withdraw(maximum);
    }

    public ItemStack withdrawCinnabar(int maximum) {
        return cinnabarStorage.withdraw(maximum);
    }

    public boolean consumePaper() {
        return paperStorage.consumeOne();
    }

    public boolean consumeCinnabar() {
        return cinnabarStorage.consumeOne();
    }

    public SimpleContainer getBrushContainer() {
        return brushContainer;
    }

    public ItemStack getBrushStack() {
        return brushContainer.m_8020_(0);
    }

    public TalismanDraft getDraft() {
        return draft;
    }

    public int getDraftRevision() {
        return draftRevision;
    }

    /**
     * Null becomes the empty draft, and an equal draft returns early, so the revision advances
     * only on a real change. For example, at 32767 the next revision is 0.
     */
    public void setDraft(TalismanDraft nextDraft) {
        TalismanDraft safeDraft = nextDraft == null ? TalismanDraft.empty() : nextDraft;
        if (safeDraft.equals(draft)) {
            return;
        }
        draft = safeDraft;
        // Revision wraps around so it always fits in a short.
        draftRevision = draftRevision == Short.MAX_VALUE ? 0 : draftRevision + 1;
        storageChanged();
    }

    public List<ItemStack> drainDrops() {
        // Room for every page of both stores plus the brush: 64 * 2 + 1 = 129.
        List<ItemStack> drops = new ArrayList<>(TalismanTableBulkStorage.PAGE_COUNT * 2 + 1);
        drops.addAll(paperStorage.drain());
        drops.addAll(cinnabarStorage.drain());

        // Removes the brush from its slot, so after draining the table holds nothing but the
        // draft.
        ItemStack brush = brushContainer.m_8016_(0);
        if (!brush.m_41619_()) {
            drops.add(brush.m_41777_());
        }

        if (!brush.m_41619_()) {
            storageChanged();
        }
        // The returned list is an unmodifiable copy.
        return List.copyOf(drops);
    }

    /**
     * Resets materials, brush, draft and revision under the flag, then syncs once; the revision is
     * set directly rather than through setDraft.
     */
    public void clearForTest() {
        applyingLoad = true;
        try {
            paperStorage.clear();
            cinnabarStorage.clear();
            brushContainer.m_6836_(0, ItemStack.f_41583_);
            draft = TalismanDraft.empty();
            draftRevision = 0;
        } finally {
            applyingLoad = false;
        }
        markChangedAndSync();
    }

    /**
     * Like clearForTest but keeps the draft and its revision.
     */
    public void clearMaterialsForTest() {
        applyingLoad = true;
        try {
            paperStorage.clear();
            cinnabarStorage.clear();
            brushContainer.m_6836_(0, ItemStack.f_41583_);
        } finally {
            applyingLoad = false;
        }
        markChangedAndSync();
    }

    /**
     * Shared rule for what each slot may hold; the load paths also use it to filter stored items.
     */
    public static boolean acceptsItem(int slot, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        return switch (slot) {
            case PAPER_SLOT -> stack.m_150930_(ModItems.TALISMAN_PAPER.get());
            case CINNABAR_SLOT -> stack.m_150930_(ModItems.CINNABAR.get());
            // A brush qualifies only as a single TalismanBrushItem that passes m_41763_ and whose
            // m_41773_ lies from 0 up to but below m_41776_.
            case BRUSH_SLOT -> stack.m_41720_() instanceof TalismanBrushItem
                && stack.m_41763_()
                && stack.m_41613_() == 1
                && stack.m_41773_() >= 0
                && stack.m_41773_() < stack.m_41776_();
            default -> false;
        };
    }

    /**
     * Single entry point for change notifications; it does nothing while applyingLoad is set.
     */
    private void storageChanged() {
        if (!applyingLoad) {
            markChangedAndSync();
        }
    }

    private void markChangedAndSync() {
        m_6596_();
        // Sends the block update only when a level is attached and its f_46443_ flag is false,
        // passing the same state as old and new with flag 2.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(STORAGE_VERSION_KEY, STORAGE_VERSION);
        tag.m_128365_(PAPER_PAGES_KEY, paperStorage.save());
        tag.m_128365_(CINNABAR_PAGES_KEY, cinnabarStorage.save());

        ItemStack brush = getBrushStack();
        if (!brush.m_41619_()) {
            tag.m_128365_(BRUSH_KEY, brush.m_41739_(new CompoundTag()));
        }
        tag.m_128365_(DRAFT_KEY, TalismanDraftCodec.save(draft));
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);

        // Everything is cleared first, so data absent from the tag does not survive from earlier
        // state.
        applyingLoad = true;
        try {
            paperStorage.clear();
            cinnabarStorage.clear();
            brushContainer.m_6836_(0, ItemStack.f_41583_);
            draft = TalismanDraft.empty();
            draftRevision = 0;

            // A tag without the current version falls back to migration.
            if (tag.m_128451_(STORAGE_VERSION_KEY) >= STORAGE_VERSION) {
                loadCurrent(tag);
            } else {
                migrateLegacy(tag);
            }

            // 10 is the compound tag type id.
            if (tag.m_128425_(DRAFT_KEY, 10)) {
                draft = TalismanDraftCodec.load(tag.m_128469_(DRAFT_KEY));
            }
        } finally {
            applyingLoad = false;
        }
    }

    /**
     * A malformed page list leaves that store empty; a brush that fails acceptsItem is discarded.
     */
    private void loadCurrent(CompoundTag tag) {
        paperStorage.load(tag.m_128437_(PAPER_PAGES_KEY, 10));
        cinnabarStorage.load(tag.m_128437_(CINNABAR_PAGES_KEY, 10));
        ItemStack brush = tag.m_128425_(BRUSH_KEY, 10)
            ? ItemStack.m_41712_(tag.m_128469_(BRUSH_KEY))
            : ItemStack.f_41583_;
        brushContainer.m_6836_(0, validatedBrush(brush));
    }

    /**
     * Reads the old three-slot inventory and moves the paper and cinnabar stacks into their bulk
     * stores; the callbacks this triggers are silenced by the flag set in the caller.
     */
    private void migrateLegacy(CompoundTag tag) {
        NonNullList<ItemStack> legacy = NonNullList.m_122780_(MATERIAL_SLOT_COUNT, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, legacy);
        ItemStack paper = validatedLegacyMaterial(PAPER_SLOT, legacy.get(PAPER_SLOT));
        ItemStack cinnabar = validatedLegacyMaterial(CINNABAR_SLOT, legacy.get(CINNABAR_SLOT));
        if (!paper.m_41619_()) {
            paperStorage.deposit(paper);
        }
        if (!cinnabar.m_41619_()) {
            cinnabarStorage.deposit(cinnabar);
        }
        brushContainer.m_6836_(0, validatedBrush(legacy.get(BRUSH_SLOT)));
    }

    /**
     * A stack outside 1..min(64, its own limit) is dropped whole rather than clamped; for example,
     * 70 paper in the old slot loads as nothing.
     */
    private static ItemStack validatedLegacyMaterial(int slot, ItemStack stack) {
        if (!acceptsItem(slot, stack)
            || stack.m_41613_() <= 0
            || stack.m_41613_() > Math.min(64, stack.m_41741_())) {
            return ItemStack.f_41583_;
        }
        return stack.m_41777_();
    }

    /**
     * Returns a copy, so the container never shares the stack read from the tag.
     */
    private static ItemStack validatedBrush(ItemStack stack) {
        return acceptsItem(BRUSH_SLOT, stack) ? stack.m_41777_() : ItemStack.f_41583_;
    }

    @Override
    public @NotNull CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        ItemStack brush = getBrushStack();
        if (!brush.m_41619_()) {
            tag.m_128365_(BRUSH_KEY, brush.m_41739_(new CompoundTag()));
        }
        return tag;
    }

    /**
     * Replaces only the brush, and a tag without it clears the client's brush. The flag keeps the
     * container's change hook from starting another sync.
     */
    @Override
    public void handleUpdateTag(@NotNull CompoundTag tag) {
        applyingLoad = true;
        try {
            ItemStack brush = tag.m_128425_(BRUSH_KEY, 10)
                ? ItemStack.m_41712_(tag.m_128469_(BRUSH_KEY))
                : ItemStack.f_41583_;
            brushContainer.m_6836_(0, validatedBrush(brush));
        } finally {
            applyingLoad = false;
        }
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Routes packet contents through handleUpdateTag so both delivery paths apply the brush the
     * same way.
     */
    @Override
    public void onDataPacket(@NotNull Connection connection, @NotNull ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) {
            handleUpdateTag(tag);
        }
    }
}
