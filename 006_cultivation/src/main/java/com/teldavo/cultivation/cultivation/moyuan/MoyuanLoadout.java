/*
 * Fixed lists and setup helpers for Moyuan cultivators: which techniques and spells they have,
 * whether an entity is held by a binding or one of three effects, and how to stock a wandering
 * cultivator with a supreme gourd, immortal-tier accessories and pill stacks without losing items
 * it already holds.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SpiritUnbindingHandler;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.Set;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Techniques, known spells, equipment and supplies of Moyuan cultivators. */
public final class MoyuanLoadout {
    public static final List<String> TECHNIQUES = List.of(
            "taixuan_extinction", "immortal_incantation", "qingdi_longevity",
            "wanjian_guixu", "beiming_tuntian", "lihuo_fentian",
            "budong_mingwang", "taiyin_xuanbing", "zixiao_shenlei");

    public static final Set<Spell> RESCUE = Set.of(Spell.TIME_STASIS, Spell.CLEAR_MIND,
            Spell.CLEAR_MIND_INCANTATION, Spell.SPIRIT_UNLOCK);

    public static boolean controlled(LivingEntity entity) {
        return SpiritUnbindingHandler.hasAnyBinding(entity)
                || entity.m_21023_(MobEffects.f_19597_)
                || entity.m_21023_(MobEffects.f_19620_)
                || entity.m_21023_(MobEffects.f_19604_);
    }

    /**
     * True for any Moyuan art, the RESCUE spells and three further named spells; every other spell
     * is unknown.
     */
    public static boolean knows(Spell spell) {
        return spell.isMoyuanArt() || RESCUE.contains(spell)
                || spell == Spell.QI_FLIGHT || spell == Spell.DUN_GUANG
                || spell == Spell.VOID_ESCAPE;
    }

    private MoyuanLoadout() {
    }

    /**
     * orElseThrow fails with NoSuchElementException when the registry has no immortal-tier target
     * for the item.
     */
    private static ItemStack immortal(Item item) {
        return new ItemStack(ArtifactUpgradeRegistry.targetItem(item, ItemTier.IMMORTAL).orElseThrow());
    }

    /**
     * Returns true if the supreme gourd is already in the inventory or in one of treasure slots 0
     * to 3; otherwise it tries to add one and returns true only when nothing is left over.
     */
    public static boolean stockRetreatTreasure(WanderingCultivatorEntity npc) {
        Item treasure = ArtifactUpgradeRegistry.targetItem(
                ModItems.SPIRIT_NURTURING_GOURD.get(), ItemTier.SUPREME).orElseThrow();
        SimpleContainer inventory = npc.m_35311_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_150930_(treasure)) return true;
        }
        for (int i = 0; i < 4; i++) {
            if (npc.getCultivationTreasureSlot(i).m_150930_(treasure)) return true;
        }
        return inventory.m_19173_(new ItemStack(treasure)).m_41619_();
    }

    public static boolean seed(WanderingCultivatorEntity npc) {
        ItemStack[] accessories = {
                immortal(ModItems.BLACK_TORTOISE_HEART_MIRROR.get()),
                immortal(ModItems.SPIRIT_GATHERING_RING.get()),
                immortal(ModItems.TWIN_JADE.get()),
                immortal(ModItems.IMPERMANENCE_RING.get())};

        SimpleContainer inventory = npc.m_35311_();
        // Works on copies so that a failed check leaves the real inventory untouched; the copy is
        // written back only after every item fits.
        SimpleContainer projected = new SimpleContainer(inventory.m_6643_());
        for (int i = 0; i < inventory.m_6643_(); i++) {
            projected.m_6836_(i, inventory.m_8020_(i).m_41777_());
        }
        for (int i = 0; i < accessories.length; i++) {
            ItemStack previous = npc.getCultivationAccessorySlot(i);
            // Each currently worn accessory must fit into the projected inventory before it is
            // replaced, or the whole seed is abandoned and false returned.
            if (!previous.m_41619_() && !projected.m_19173_(previous.m_41777_()).m_41619_()) return false;
        }
        ItemStack[] supplies = {new ItemStack(ModItems.PILL_QI_RECOVERY_IMMORTAL.get(), 32),
                new ItemStack(ModItems.PILL_REJUVENATION_IMMORTAL.get(), 8),
                new ItemStack(ModItems.PILL_CLEAR_MIND_IMMORTAL.get(), 16)};
        for (ItemStack supply : supplies) {
            // Supplies go in after the displaced accessories, so the 32 + 8 + 16 pills compete for
            // whatever space those leave.
            if (!projected.m_19173_(supply).m_41619_()) return false;
        }

        // Accessory equipment slots follow the four treasure slots.
        for (int i = 0; i < accessories.length; i++) {
            // Equipping happens before the inventory write-back, so an exception here leaves the
            // inventory unchanged.
            if (!npc.trySetCultivationEquipmentSlot(4 + i, accessories[i])) {
                throw new IllegalStateException("Moyuan accessory slot " + i);
            }
        }
        for (int i = 0; i < inventory.m_6643_(); i++) inventory.m_6836_(i, projected.m_8020_(i));
        return true;
    }
}
