/*
 * Builds the slots of the drawing menus and reports where they sit. SPELL gets two bulk storage
 * slots backed by the proxies container. Other contexts get two display proxy slots plus a
 * one-item brush slot, backed by the table's brush container or by clientBrush when table is null.
 * materialSlotCount and materialSlotX must agree with the slots addMaterialSlots registers.
 * isTransactionOnly lets callers tell the proxy and bulk slots apart from ordinary ones.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.block.TalismanTableBlockEntity;
import com.teldavo.cultivation.cultivation.talisman.TalismanDrawingContext;

import java.util.function.Consumer;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Owns physical slot instances and their material-lane coordinates. */
final class TalismanDrawingMenuSlots {
    private TalismanDrawingMenuSlots() {
    }

    /**
     * Slots are registered through registrar in order: material 0, material 1, then the brush
     * outside SPELL. Callers that index menu slots depend on this order.
     */
    static void addMaterialSlots(Consumer<Slot> registrar, TalismanDrawingContext context,
                                 @Nullable TalismanTableBlockEntity table, SimpleContainer proxies,
                                 SimpleContainer clientBrush) {
        if (context == TalismanDrawingContext.SPELL) {
            for (int index = 0; index < 2; index++) {
                registrar.accept(new SpellBulkStorageSlot(proxies, index, materialSlotX(context, index)));
            }
            return;
        }
        registrar.accept(new MaterialProxySlot(proxies, 0, materialSlotX(context, 0)));
        registrar.accept(new MaterialProxySlot(proxies, 1, materialSlotX(context, 1)));
        // clientBrush stands in when no table entity is given, so the brush slot exists either
        // way.
        SimpleContainer brushContainer = table == null ? clientBrush : table.getBrushContainer();
        // Accepts only what TalismanTableBlockEntity.acceptsItem allows for index 2, and m_6641_
        // returns 1.
        registrar.accept(new Slot(brushContainer, 0, materialSlotX(context, 2), 20) {
            @Override
            public boolean m_5857_(@NotNull ItemStack stack) {
                return TalismanTableBlockEntity.acceptsItem(2, stack);
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });
    }

    /**
     * Inventory indices 9-35 fill three rows at y 151, 169 and 187, and hotbar indices 0-8 fill a
     * row at y 209, with columns 18 apart from x 177. For example, row 1, column 2 is index 20 at
     * (213, 169).
     */
    static void addPlayerSlots(Consumer<Slot> registrar, Inventory playerInventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                registrar.accept(new Slot(playerInventory, 9 + row * 9 + column,
                        177 + column * 18, 151 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            registrar.accept(new Slot(playerInventory, column, 177 + column * 18, 209));
        }
    }

    static int materialSlotCount(TalismanDrawingContext context) {
        return context == TalismanDrawingContext.SPELL ? 2 : 3;
    }

    /**
     * Throws IllegalArgumentException outside the context's range, so materialIndex must stay
     * below materialSlotCount(context).
     */
    static int materialSlotX(TalismanDrawingContext context, int materialIndex) {
        if (context == TalismanDrawingContext.SPELL) {
            return switch (materialIndex) {
                case 0 -> 236;
                case 1 -> 264;
                default -> throw new IllegalArgumentException("Invalid SPELL material slot");
            };
        }
        return switch (materialIndex) {
            case 0 -> 223;
            case 1 -> 249;
            case 2 -> 275;
            default -> throw new IllegalArgumentException("Invalid talisman material slot");
        };
    }

    static boolean isTransactionOnly(Slot slot) {
        return slot instanceof MaterialProxySlot || slot instanceof SpellBulkStorageSlot;
    }

    /**
     * m_5857_ returns false for every stack and m_8010_ returns false for every player. The
     * table's items are therefore only shown here, as the one-item icons written by the sync
     * state.
     */
    private static final class MaterialProxySlot extends Slot {
        private MaterialProxySlot(SimpleContainer container, int index, int x) {
            super(container, index, x, 20);
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return false;
        }

        @Override
        public boolean m_8010_(@NotNull Player player) {
            return false;
        }

        @Override
        public int m_6641_() {
            return 1;
        }
    }

    /**
     * Allows a stack only when SpellForgeMaterials.accepts permits it for this materialIndex,
     * always allows m_8010_, and reports 64 from m_6641_.
     */
    private static final class SpellBulkStorageSlot extends Slot {
        private final int materialIndex;

        private SpellBulkStorageSlot(SimpleContainer proxies, int materialIndex, int x) {
            super(proxies, materialIndex, x, 20);
            this.materialIndex = materialIndex;
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            return SpellForgeMaterials.accepts(materialIndex, stack);
        }

        @Override
        public boolean m_8010_(@NotNull Player player) {
            return true;
        }

        @Override
        public int m_6641_() {
            return 64;
        }
    }
}
