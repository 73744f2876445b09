/*
 * Equips a wandering cultivator as Meng Po: her staff plus seven items in their IMMORTAL tier fill
 * the cultivation treasure and accessory slots, IMMORTAL armor fills the four armor slots, and
 * fixed stacks of spirit stones and pills go into the inventory. seed first rehearses every change
 * on a second container, moving whatever the slots held into it, and writes to the NPC only after
 * that. If anything would not fit, it returns false before the NPC is touched.
 */
package com.teldavo.cultivation.cultivation.mengpo;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Seeds Meng Po's formal equipment, armor and supplies onto a wandering cultivator. */
public final class MengPoLoadout {

    public static final List<String> TECHNIQUES = List.of(
            "eight_nine_mysterious_art", "immortal_incantation", "qingdi_longevity",
            "budong_mingwang", "taiyin_xuanbing", "beiming_tuntian", "qihai_guiyuan",
            "dandao_zhenquan", "qidao_zhenquan");

    private MengPoLoadout() {}

    private static ItemStack immortal(Item item) {
        // orElseThrow throws when ArtifactUpgradeRegistry has no IMMORTAL target for the item, and
        // this happens while the arrays are built, before seed changes anything.
        ItemLike result = ArtifactUpgradeRegistry.targetItem(item, ItemTier.IMMORTAL).orElseThrow();
        return new ItemStack(result);
    }

    public static boolean seed(WanderingCultivatorEntity npc) {
        ItemStack[] formal = {
                new ItemStack(ModItems.MENG_PO_STAFF.get()),
                immortal(ModItems.SPIRIT_NURTURING_GOURD.get()),
                immortal(ModItems.UNBREAKABLE_SHIELD.get()),
                immortal(ModItems.BINDING_DEMON_ROPE.get()),
                immortal(ModItems.BLACK_TORTOISE_HEART_MIRROR.get()),
                immortal(ModItems.SPIRIT_GATHERING_RING.get()),
                immortal(ModItems.TWIN_JADE.get()),
                immortal(ModItems.IMPERMANENCE_RING.get())
        };
        EquipmentSlot[] slots = {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET
        };
        ItemStack[] armors = {
                immortal(ModItems.GUIYUAN_CAP.get()),
                immortal(ModItems.ORIGIN_RETURNING_ROBE.get()),
                immortal(ModItems.GUIYUAN_LEGGINGS.get()),
                immortal(ModItems.VITAL_QI_BOOTS.get())
        };
        // Displaced items and supplies must all fit into a copy of the inventory before anything is changed.
        SimpleContainer inventory = npc.m_35311_();
        // edit has the same size as the real inventory, so slot indices line up when it is copied
        // back at the end.
        SimpleContainer edit = new SimpleContainer(inventory.m_6643_());
        for (int index = 0; index < inventory.m_6643_(); index++)
            edit.m_6836_(index, inventory.m_8020_(index).m_41777_());

        int index;
        for (index = 0; index < formal.length; index++) {
            // The first four formal slots are treasures, the rest accessories.
            ItemStack existing = index < 4 ? npc.getCultivationTreasureSlot(index)
                    : npc.getCultivationAccessorySlot(index - 4);
            // m_19173_ returns what could not be added; a non-empty remainder means no room, and
            // seed returns false with the NPC untouched.
            if (!existing.m_41619_() && !edit.m_19173_(existing.m_41777_()).m_41619_())
                return false;
        }
        for (EquipmentSlot slot : slots) {
            ItemStack existing = npc.m_6844_(slot);
            if (!existing.m_41619_() && !edit.m_19173_(existing.m_41777_()).m_41619_())
                return false;
        }
        ItemStack[] stock = {
                new ItemStack(ModItems.SUPREME_SPIRIT_STONE.get(), 64),
                new ItemStack(ModItems.SUPREME_SPIRIT_STONE.get(), 64),
                new ItemStack(ModItems.PILL_QI_RECOVERY_IMMORTAL.get(), 32),
                new ItemStack(ModItems.PILL_REJUVENATION_IMMORTAL.get(), 32),
                new ItemStack(ModItems.PILL_CLEAR_MIND_IMMORTAL.get(), 16),
                new ItemStack(ModItems.PILL_LONGEVITY_IMMORTAL.get(), 16)
        };
        // The supplies are added after the displaced items, so those items take free space first;
        // any stack that does not fully fit aborts the whole seeding.
        for (ItemStack remainder : stock) {
            if (!edit.m_19173_(remainder).m_41619_()) return false;
        }

        for (index = 0; index < formal.length; index++) {
            // Equipment is written in array order, with the staff at index 0 and the seven
            // immortal items after it; a rejected slot throws instead of returning false.
            if (!npc.trySetCultivationEquipmentSlot(index, formal[index]))
                throw new IllegalStateException("Meng Po formal slot " + index);
        }
        for (index = 0; index < slots.length; index++)
            npc.m_8061_(slots[index], armors[index]);
        for (index = 0; index < inventory.m_6643_(); index++)
            inventory.m_6836_(index, edit.m_8020_(index));
        return true;
    }
}
