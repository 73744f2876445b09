package com.teldavo.cultivation.cultivation.spell;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** An escape technique learned from its book takes its home slot on the escape wheel; saves keep, clean and seed the wheel. */
class EscapeWheelPlacementTest {
    private static String[] wheel(String... slots) {
        return slots;
    }

    @Test
    void aLearnedEscapeTakesItsHomeSlotOrTheFirstFreeOne() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        ItemStack hand = host.player.m_21120_(InteractionHand.MAIN_HAND).m_41777_();
        String flame = Spell.FLAME_DASH.id();
        String blood = Spell.BLOOD_SHADOW_DASH.id();
        try {
            data.deserializeNBT(new CultivationData().serializeNBT());
            data.setRealm(Realm.GOLDEN_CORE);
            host.use(ModItems.SPELL_BOOKS.get(Spell.FLAME_DASH).getId().toString());
            assertArrayEquals(wheel("", flame, "", "", "", "", "", ""), data.getEscapeWheelLayout());
            // Flame Dash moved onto Blood Shadow Dash's home: the newcomer goes to the first free compass slot.
            data.trySetEscapeWheelSlotAt(4, flame);
            host.use(ModItems.SPELL_BOOKS.get(Spell.BLOOD_SHADOW_DASH).getId().toString());
            assertArrayEquals(wheel("", blood, "", "", flame, "", "", ""), data.getEscapeWheelLayout());

            // Loading drops an ordinary spell and a repeat; a save from before the wheel seeds the home slots.
            CompoundTag tag = data.serializeNBT();
            ListTag layout = tag.m_128437_("escapeWheelLayout", 8);
            layout.set(0, StringTag.m_129297_(Spell.FIREBALL.id()));
            layout.set(7, StringTag.m_129297_(blood));
            CultivationData loaded = new CultivationData();
            loaded.deserializeNBT(tag);
            assertArrayEquals(wheel("", blood, "", "", flame, "", "", ""), loaded.getEscapeWheelLayout());
            tag.m_128473_("escapeWheelLayout");
            loaded.deserializeNBT(tag);
            assertArrayEquals(wheel("", flame, "", "", blood, "", "", ""), loaded.getEscapeWheelLayout());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
        }
    }
}
