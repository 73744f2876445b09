/*
 * Mirrors server state into DataSlot values that the menu syncs. These cover qi, custom spell
 * capacity and age budget, table material counts, inventory counts of the two spell-forge items,
 * the table draft and its revision, and a 32-bit menu revision. refreshServerMirrors fills them,
 * and readers such as authoritativeDraft rebuild typed values from the raw ints. A draft travels
 * as a mode ordinal plus up to four indices into TalismanGlyphCatalog.all(), with -1 meaning none,
 * so both sides rely on the same catalog order. register must add the slots in the same order on
 * both sides.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.SpellTableBlockEntity;
import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.talisman.TalismanDraft;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphDefinition;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.util.SpellBalanceTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Synchronized mirrors exposed by the drawing menus. */
final class TalismanDrawingMenuSyncState {
    /**
     * Each word holds one 16-bit half of the revision, as split by setRevision and joined by
     * revision.
     */
    private final DataSlot revisionLowWord = DataSlot.m_39401_();
    private final DataSlot revisionHighWord = DataSlot.m_39401_();
    /**
     * Each SyncedLongDataSlots registers its own DataSlots and is read back with get.
     */
    private final SyncedLongDataSlots currentQiData = new SyncedLongDataSlots();
    private final SyncedLongDataSlots maxQiData = new SyncedLongDataSlots();
    private final SyncedLongDataSlots primaryMaterialCountData = new SyncedLongDataSlots();
    private final SyncedLongDataSlots secondaryMaterialCountData = new SyncedLongDataSlots();
    private final SyncedLongDataSlots thirdMaterialCountData = new SyncedLongDataSlots();
    private final SyncedLongDataSlots spellBookInventoryCountData = new SyncedLongDataSlots();
    private final SyncedLongDataSlots spellStoneInventoryCountData = new SyncedLongDataSlots();
    private final SyncedLongDataSlots spellCreationAgeBudgetTicksData = new SyncedLongDataSlots();
    private final DataSlot customSpellCapacityData = DataSlot.m_39401_();
    private final DataSlot draftModeData = DataSlot.m_39401_();
    /**
     * Four glyph positions, so a draft with more glyphs is mirrored only up to its fourth.
     */
    private final DataSlot[] draftGlyphData = new DataSlot[4];
    private final DataSlot draftRevisionData = DataSlot.m_39401_();

    TalismanDrawingMenuSyncState() {
        for (int value = 0; value < draftGlyphData.length; value++) {
            draftGlyphData[value] = DataSlot.m_39401_();
        }
    }

    /**
     * The draft mirror takes initialRevision, but the menu revision always starts at 0.
     */
    void initialize(TalismanDraft initialDraft, int initialRevision) {
        setDraftMirror(initialDraft, initialRevision);
        setRevision(0);
    }

    /**
     * This order fixes each DataSlot's index in the menu. revisionHighWord sits after the qi
     * slots, not beside its low word, and any reordering changes what each index reads.
     */
    void register(Consumer<DataSlot> registrar) {
        registrar.accept(revisionLowWord);
        currentQiData.register(registrar);
        maxQiData.register(registrar);
        registrar.accept(revisionHighWord);
        primaryMaterialCountData.register(registrar);
        secondaryMaterialCountData.register(registrar);
        thirdMaterialCountData.register(registrar);
        spellBookInventoryCountData.register(registrar);
        spellStoneInventoryCountData.register(registrar);
        spellCreationAgeBudgetTicksData.register(registrar);
        registrar.accept(customSpellCapacityData);
        registrar.accept(draftModeData);
        for (DataSlot glyphSlot : draftGlyphData) {
            registrar.accept(glyphSlot);
        }
        registrar.accept(draftRevisionData);
    }

    int authoritativeDraftRevision() {
        return draftRevisionData.m_6501_();
    }

    TalismanDraft authoritativeDraft() {
        // A mode of -1, which setDraftMirror writes for a draft without a mode, or any
        // out-of-range ordinal yields an empty draft.
        int modeIndex = draftModeData.m_6501_();
        if (modeIndex < 0 || modeIndex >= TalismanUseMode.values().length) {
            return TalismanDraft.empty();
        }
        TalismanUseMode useMode = TalismanUseMode.values()[modeIndex];
        List<ResourceLocation> glyphs = new ArrayList<>(4);
        // Unused positions hold -1 and may only trail the used ones. A valid index after a -1, or
        // an index past the catalog size, empties the whole draft. So [3, 7, -1, -1] gives two
        // glyphs, while [3, -1, 7, -1] gives TalismanDraft.empty().
        boolean pastEnd = false;
        for (DataSlot glyphSlot : draftGlyphData) {
            int catalogIndex = glyphSlot.m_6501_();
            if (catalogIndex < 0) {
                pastEnd = true;
                continue;
            }
            if (pastEnd || catalogIndex >= TalismanGlyphCatalog.all().size()) {
                return TalismanDraft.empty();
            }
            glyphs.add(TalismanGlyphCatalog.all().get(catalogIndex).id());
        }
        return TalismanDraft.of(useMode, glyphs);
    }

    /**
     * Joins the halves, each masked to 16 bits. A high word of 1 and a low word of 2 give 65538.
     */
    int revision() {
        return ((revisionHighWord.m_6501_() & 0xFFFF) << 16) | (revisionLowWord.m_6501_() & 0xFFFF);
    }

    /**
     * The unsigned shift carries the sign bit into the high half, so -1 is stored as 0xFFFF twice
     * and revision() rebuilds -1.
     */
    void setRevision(int value) {
        revisionLowWord.m_6422_(value & 0xFFFF);
        revisionHighWord.m_6422_((value >>> 16) & 0xFFFF);
    }

    long currentQi() {
        return currentQiData.get();
    }

    long maxQi() {
        return maxQiData.get();
    }

    int customSpellCapacity() {
        return customSpellCapacityData.m_6501_();
    }

    long spellCreationAgeBudgetExclusiveTicks() {
        return spellCreationAgeBudgetTicksData.get();
    }

    long primaryMaterialCount() {
        return primaryMaterialCountData.get();
    }

    long secondaryMaterialCount() {
        return secondaryMaterialCountData.get();
    }

    /**
     * Index 0 is the spell book count and 1 the spell stone count from the player inventory. Any
     * other index gives 0.
     */
    long spellInventoryMaterialCount(int materialIndex) {
        return switch (materialIndex) {
            case 0 -> spellBookInventoryCountData.get();
            case 1 -> spellStoneInventoryCountData.get();
            default -> 0;
        };
    }

    /**
     * Returns at once when the player's level has f_46443_ set. Without the capability, qi,
     * capacity and age budget all drop to 0.
     */
    void refreshServerMirrors(Player player, TalismanDrawingContext context,
                              @Nullable TalismanTableBlockEntity table, @Nullable SpellTableBlockEntity spellTable,
                              SimpleContainer proxies) {
        if (player.m_9236_().f_46443_) {
            return;
        }
        CultivationCapability.get(player).ifPresentOrElse(data -> {
            currentQiData.set(data.getCurrentQi());
            maxQiData.set(data.getMaxQi());
            customSpellCapacityData.m_6422_(SpellBalanceTable.customSpellCapacity(data.getRealm()));
            spellCreationAgeBudgetTicksData.set(
                    SpellBalanceTable.customSpellCreationAgeBudgetExclusiveTicks(data));
        }, () -> {
            currentQiData.set(0);
            maxQiData.set(0);
            customSpellCapacityData.m_6422_(0);
            spellCreationAgeBudgetTicksData.set(0);
        });
        // In SPELL the third count is forced to 0, and the proxies get one-item copies of the
        // spell table's two materials. A null table leaves every table mirror at its previous
        // value.
        if (context == TalismanDrawingContext.SPELL) {
            if (spellTable == null) {
                return;
            }
            primaryMaterialCountData.set(spellTable.materialCount(0));
            secondaryMaterialCountData.set(spellTable.materialCount(1));
            thirdMaterialCountData.set(0);
            spellBookInventoryCountData.set(countInventoryItem(player,
                    SpellForgeMaterials.item(0)));
            spellStoneInventoryCountData.set(countInventoryItem(player,
                    SpellForgeMaterials.item(1)));
            setDraftMirror(spellTable.getDraft(), spellTable.getDraftRevision());
            for (int proxyIndex = 0; proxyIndex < 2; proxyIndex++) {
                proxies.m_6836_(proxyIndex, iconOnly(spellTable.peekMaterial(proxyIndex)));
            }
            return;
        }
        // Talisman path: paper and cinnabar counts, plus 0 or 1 depending on m_41619_ of the brush
        // stack. The spell inventory counts are not touched here.
        if (table == null) {
            return;
        }
        primaryMaterialCountData.set(table.paperCount());
        secondaryMaterialCountData.set(table.cinnabarCount());
        thirdMaterialCountData.set(table.getBrushContainer().m_8020_(0).m_41619_() ? 0 : 1);
        setDraftMirror(table.getDraft(), table.getDraftRevision());
        proxies.m_6836_(0, iconOnly(table.peekPaper()));
        proxies.m_6836_(1, iconOnly(table.peekCinnabar()));
    }

    /**
     * Sums only slots 0-35, so inventory slots from 36 up are not counted. Stacks of 64 and 10
     * give 74.
     */
    private static long countInventoryItem(Player player, Item item) {
        long total = 0L;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(item)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /**
     * Yields a count-1 copy of a non-empty stack, for example one from a table holding 40 paper.
     * An empty input gives ItemStack.f_41583_.
     */
    private static ItemStack iconOnly(ItemStack stack) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack icon = stack.m_41777_();
        icon.m_41764_(1);
        return icon;
    }

    /**
     * Each glyph id is found by linear search in TalismanGlyphCatalog.all(). An id missing from
     * the catalog, or a position past the draft's end, stores -1. An unknown id before a known one
     * therefore leaves a gap, which authoritativeDraft reads back as empty.
     */
    private void setDraftMirror(TalismanDraft draft, int revision) {
        draftModeData.m_6422_(draft.mode() == null ? -1 : draft.mode().ordinal());
        for (int slot = 0; slot < draftGlyphData.length; slot++) {
            int catalogIndex = -1;
            if (slot < draft.glyphs().size()) {
                ResourceLocation glyphId = draft.glyphs().get(slot);
                for (int candidate = 0; candidate < TalismanGlyphCatalog.all().size(); candidate++) {
                    if (TalismanGlyphCatalog.all().get(candidate).id().equals(glyphId)) {
                        catalogIndex = candidate;
                        break;
                    }
                }
            }
            draftGlyphData[slot].m_6422_(catalogIndex);
        }
        draftRevisionData.m_6422_(revision);
    }
}
