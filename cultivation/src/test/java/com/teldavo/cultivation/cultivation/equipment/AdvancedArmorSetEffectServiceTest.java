/*
 * Reads armour pieces straight from the registered artifact item families and tests them with the
 * shared host player. The first test compares a high-tier azure dragon helm's stats with
 * ArtifactTierScaling for the same tier. The second posts a LivingHurtEvent on the Forge bus
 * twice, once with no armour and once with four mid-tier cangming pieces worn. It expects the
 * second amount to be nine tenths of the first, and the armour slots are reset afterwards.
 */
package com.teldavo.cultivation.cultivation.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** The five-tier set armour as registered: its pieces carry their tier's stats, and Cangming wards off projectile-type hits. */
class AdvancedArmorSetEffectServiceTest {
    @Test
    void aSetArmourPieceCarriesItsTiersDurabilityAndToughness() {
        TestHost.get();
        ArmorItem helm = (ArmorItem) ModItems.ARTIFACT_ITEM_FAMILIES.get("azure_dragon_helm").get(ItemTier.HIGH).get();
        // The expected durability for this helm is the tier's armour durability multiplied by 11.
        assertEquals(ArtifactTierScaling.armorDurability(ItemTier.HIGH) * 11, helm.m_41462_());
        assertEquals(ArtifactTierScaling.armorToughness(ItemTier.HIGH), helm.m_40405_(), 1.0E-6);
        assertEquals(ArtifactTierScaling.armorKnockbackResistance(ItemTier.HIGH), helm.m_40401_().m_6649_(), 1.0E-6);
    }

    @Test
    void cangmingCutsAHitOfTheProjectileDamageTypeByATenth() {
        Launcher host = TestHost.get();
        Zombie shooter = new Zombie(host.level);
        // The zombie only serves as the source entity of the damage source; it is never added to
        // the level.
        DamageSource arrowType = new DamageSource(host.level.m_9598_().m_175515_(Registries.f_268580_)
                .m_246971_(DamageTypes.f_268739_), shooter);
        // The bare event is posted first, with no set worn, so its amount is the baseline after
        // any other listeners run; comparing against it rather than against 20 isolates the
        // cangming cut.
        LivingHurtEvent bare = new LivingHurtEvent(host.player, arrowType, 20.0F);
        MinecraftForge.EVENT_BUS.post(bare);
        try {
            for (String family : List.of("cangming_cap", "cangming_robe", "cangming_leggings", "cangming_boots")) {
                Item piece = ModItems.ARTIFACT_ITEM_FAMILIES.get(family).get(ItemTier.MID).get();
                // The slot each piece goes into comes from the piece's own ArmorItem, so the loop
                // needs no slot list of its own.
                host.player.m_8061_(((ArmorItem) piece).m_266204_().m_266308_(), new ItemStack(piece));
            }
            LivingHurtEvent warded = new LivingHurtEvent(host.player, arrowType, 20.0F);
            MinecraftForge.EVENT_BUS.post(warded);
            // For example, if the bare hit came out at 20, the warded hit must be 18.
            assertEquals(bare.getAmount() * 0.9F, warded.getAmount(), 1.0E-4);
        } finally {
            // The four armour slots are reset in finally, so the shared player carries no set into
            // later tests.
            for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
                host.player.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }
}
