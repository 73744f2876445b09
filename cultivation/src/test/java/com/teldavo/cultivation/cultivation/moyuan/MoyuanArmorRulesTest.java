/*
 * Checks that the Moyuan pieces lighten a fixed 10-point hurt event only when the wearer is a True
 * Immortal. Each check posts the same LivingHurtEvent through the Forge event bus and compares the
 * amount that comes back. At Golden Core, crown and robe change nothing and count as zero pieces.
 * At True Immortal, two pieces keep 70% and four keep 40%. A crown put in the feet slot brings the
 * count down to three.
 */
package com.teldavo.cultivation.cultivation.moyuan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** Moyuan's black vestments: worn by an immortal, two or three pieces leave 70% of a blow, all four leave 40%. */
class MoyuanArmorRulesTest {
    @Test
    void theVestmentsSoftenBlowsByPieceCountOnlyForAnImmortal() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity wearer = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        wearer.m_6034_(11_700, 80, 100);
        try {
            wearer.setRealm(Realm.GOLDEN_CORE);
            // Baseline at Golden Core with nothing Moyuan worn yet; the next check compares
            // against it within 1.0E-4.
            float mortalBare = hurt(wearer, host);
            wearer.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.MOYUAN_CROWN.get()));
            wearer.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.MOYUAN_ROBE.get()));
            assertEquals(mortalBare, hurt(wearer, host), 1.0E-4F, "a lesser realm draws no strength from them");
            // pieces returns zero here even though crown and robe are on, so the count depends on
            // realm and not on slots alone.
            assertEquals(0, MoyuanArmorRules.pieces(wearer));

            wearer.setRealm(Realm.TRUE_IMMORTAL);
            wearer.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            wearer.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            // bare is measured again after the realm change, so the ratios below are taken against
            // the True Immortal's own unarmoured damage: two pieces must return bare × 0.70 within
            // 1.0E-3.
            float bare = hurt(wearer, host);
            wearer.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.MOYUAN_CROWN.get()));
            wearer.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.MOYUAN_ROBE.get()));
            assertEquals(2, MoyuanArmorRules.pieces(wearer));
            assertEquals(bare * 0.70F, hurt(wearer, host), 1.0E-3F);
            wearer.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.MOYUAN_LEGGINGS.get()));
            wearer.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.MOYUAN_BOOTS.get()));
            assertEquals(bare * 0.40F, hurt(wearer, host), 1.0E-3F);
            // Four items are still worn, but the crown sits in FEET, so the count drops from four
            // to three.
            wearer.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.MOYUAN_CROWN.get()));
            assertEquals(3, MoyuanArmorRules.pieces(wearer), "a piece counts only in its own slot");
        } finally {
            wearer.m_146870_();
        }
    }

    private static float hurt(WanderingCultivatorEntity wearer, Launcher host) {
        // Each call builds a fresh event of 10.0 with host.player as the source's second argument
        // and posts it on the bus. It returns whatever amount the subscribers leave, so any
        // reduction must be applied by a listener during post.
        LivingHurtEvent event = new LivingHurtEvent(wearer, new DamageSource(null, host.player), 10.0F);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getAmount();
    }
}
