/*
 * Holds a spell table's state: two filtered bulk storages, one for books and one for spirit
 * stones, plus the current talisman draft and a revision counter. Callers address a storage by
 * slot index, and every material method routes through storage(). A storage or draft change marks
 * the entity changed and, on a server level, sends a block update, except while applyingLoad is
 * set during load or the test reset. Saving writes a version number, both storages and the draft;
 * the revision is not saved and restarts at 0 after a load.
 */
package com.teldavo.cultivation.block;

import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraftCodec;
import com.teldavo.cultivation.inventory.SpellForgeMaterials;
import com.teldavo.cultivation.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public final class SpellTableBlockEntity extends BlockEntity {
    public static final int BOOK_SLOT = 0;
    public static final int SPIRIT_STONE_SLOT = 1;
    public static final int MATERIAL_SLOT_COUNT = 2;
    public static final long MATERIAL_CAPACITY = 4096L;

    private static final int STORAGE_VERSION = 1;
    private static final String STORAGE_VERSION_KEY = "StorageVersion";
    private static final String BOOK_PAGES_KEY = "BookPages";
    private static final String SPIRIT_STONE_PAGES_KEY = "SpiritStonePages";
    private static final String DRAFT_KEY = "Draft";

    private final TalismanTableBulkStorage bookStorage;
    private final TalismanTableBulkStorage spiritStoneStorage;
    private TalismanDraft draft = TalismanDraft.empty();
    private int draftRevision;
    private boolean applyingLoad;

    public SpellTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPELL_TABLE.get(), pos, state);
        // Each storage accepts only what SpellForgeMaterials.accepts allows for its slot and
        // reports changes back through storageChanged.
        bookStorage = new TalismanTableBulkStorage(
                stack -> SpellForgeMaterials.accepts(BOOK_SLOT, stack), this::storageChanged);
        spiritStoneStorage = new TalismanTableBulkStorage(
                stack -> SpellForgeMaterials.accepts(SPIRIT_STONE_SLOT, stack), this::storageChanged);
    }

    public long materialCount(int materialSlot) {
        return storage(materialSlot).count();
    }

    public ItemStack peekMaterial(int materialSlot) {
        return storage(materialSlot).peek();
    }

    public int depositMaterial(int materialSlot, ItemStack source) {
        return storage(materialSlot).deposit(source);
    }

    public ItemStack withdrawMaterial(int materialSlot, int amount) {
        return storage(materialSlot).withdraw(amount);
    }

    public TalismanDraft getDraft() {
        return draft;
    }

    public int getDraftRevision() {
        return draftRevision;
    }

    /** Replaces the draft; a null draft becomes empty, and the revision only advances on a real change. */
    public void setDraft(TalismanDraft nextDraft) {
        TalismanDraft safe = nextDraft == null ? TalismanDraft.empty() : nextDraft;
        if (safe.equals(draft)) {
            return;
        }
        draft = safe;
        // The revision wraps at 0x7FFF: 32767 becomes 0, while 5 becomes 6.
        draftRevision = draftRevision == 0x7FFF ? 0 : draftRevision + 1;
        storageChanged();
    }

    /** Empties both material storages and returns everything they held, books first. */
    public List<ItemStack> drainDrops() {
        // 128 is only an initial capacity; List.copyOf returns an unmodifiable copy of the
        // combined drops.
        List<ItemStack> drops = new ArrayList<>(128);
        drops.addAll(bookStorage.drain());
        drops.addAll(spiritStoneStorage.drain());
        return List.copyOf(drops);
    }

    public void clearForTest() {
        // The flag stops the two clears from each triggering a sync; a single markChangedAndSync
        // runs after the reset, and finally resets the flag even if a step throws.
        applyingLoad = true;
        try {
            bookStorage.clear();
            spiritStoneStorage.clear();
            draft = TalismanDraft.empty();
            draftRevision = 0;
        } finally {
            applyingLoad = false;
        }
        markChangedAndSync();
    }

    private TalismanTableBulkStorage storage(int materialSlot) {
        return switch (materialSlot) {
            case BOOK_SLOT -> bookStorage;
            case SPIRIT_STONE_SLOT -> spiritStoneStorage;
            // Any index other than BOOK_SLOT or SPIRIT_STONE_SLOT throws, so every material method
            // rejects it.
            default -> throw new IllegalArgumentException("Invalid spell-table material slot");
        };
    }

    private void storageChanged() {
        if (!applyingLoad) {
            markChangedAndSync();
        }
    }

    private void markChangedAndSync() {
        m_6596_();
        // The block update goes out only when the entity has a level that is not client-side;
        // without a level only m_6596_ runs.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            BlockState state = m_58900_();
            f_58857_.m_7260_(f_58858_, state, state, 2);
        }
    }

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(STORAGE_VERSION_KEY, STORAGE_VERSION);
        tag.m_128365_(BOOK_PAGES_KEY, bookStorage.save());
        tag.m_128365_(SPIRIT_STONE_PAGES_KEY, spiritStoneStorage.save());
        tag.m_128365_(DRAFT_KEY, TalismanDraftCodec.save(draft));
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        // applyingLoad silences storageChanged, so loading neither marks the entity changed nor
        // sends updates.
        applyingLoad = true;
        try {
            // Existing contents are cleared first so nothing from before survives a load. The
            // storages are refilled only when the stored version equals STORAGE_VERSION and
            // otherwise stay empty. The draft is read whenever a Draft entry of type 10 exists,
            // independent of the version.
            bookStorage.clear();
            spiritStoneStorage.clear();
            draft = TalismanDraft.empty();
            draftRevision = 0;
            if (tag.m_128451_(STORAGE_VERSION_KEY) == STORAGE_VERSION) {
                bookStorage.load(tag.m_128437_(BOOK_PAGES_KEY, 10));
                spiritStoneStorage.load(tag.m_128437_(SPIRIT_STONE_PAGES_KEY, 10));
            }
            if (tag.m_128425_(DRAFT_KEY, 10)) {
                draft = TalismanDraftCodec.load(tag.m_128469_(DRAFT_KEY));
            }
        } finally {
            applyingLoad = false;
        }
    }

    /** The update tag sent to clients carries no storage or draft data. */
    @Override
    public @NotNull CompoundTag m_5995_() {
        return new CompoundTag();
    }
}
