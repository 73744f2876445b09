/*
 * Measures SpellScalingHelper.damageMultiplier on the host player before and after Lingyun pieces
 * are put on. It uses the first sword spell and the first non-sword spell in Spell.values(). Two
 * high-tier pieces leave both multipliers unchanged. A third, mid-tier piece multiplies the sword
 * spell's value by 1.08 and leaves the other spell's value as it was, and the three filled slots
 * are reset in finally.
 */
package com.teldavo.cultivation.cultivation.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.util.SpellScalingHelper;
import host.Launcher;
import java.util.Arrays;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Lingyun armor: three pieces raise the wearer's sword spells by the weakest piece's tier percent. */
class LingyunSetEffectsTest {
    private static ItemStack piece(EquipmentSetPiece piece, ItemTier tier) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", piece.id() + "_" + tier.id())));
    }

    @Test
    void threeLingyunPiecesRaiseOnlySwordSpellsByTheWeakestTiersPercent() {
        Launcher host = TestHost.get();
        // The spells chosen depend only on enum order and the isSwordSpell flag, and orElseThrow
        // fails the test if no spell of either kind exists.
        Spell sword = Arrays.stream(Spell.values()).filter(Spell::isSwordSpell).findFirst().orElseThrow();
        Spell other = Arrays.stream(Spell.values()).filter(s -> !s.isSwordSpell()).findFirst().orElseThrow();
        // The base multipliers are taken with no set worn, so whatever else the player carries is
        // already folded into them and the later checks stay relative.
        double swordBase = SpellScalingHelper.damageMultiplier(host.player, sword);
        double otherBase = SpellScalingHelper.damageMultiplier(host.player, other);
        try {
            host.player.m_8061_(EquipmentSlot.HEAD, piece(EquipmentSetPiece.LINGYUN_CAP, ItemTier.HIGH));
            host.player.m_8061_(EquipmentSlot.CHEST, piece(EquipmentSetPiece.LINGYUN_ROBE, ItemTier.HIGH));
            assertEquals(swordBase, SpellScalingHelper.damageMultiplier(host.player, sword), 1e-9, "two pieces give no sword bonus");
            // This third piece reaches the three-piece threshold, and it is the only piece below
            // HIGH.
            host.player.m_8061_(EquipmentSlot.LEGS, piece(EquipmentSetPiece.LINGYUN_LEGGINGS, ItemTier.MID));
            // the weakest piece is MID: 8 percent
            assertEquals(swordBase * 1.08, SpellScalingHelper.damageMultiplier(host.player, sword), 1e-9);
            assertEquals(otherBase, SpellScalingHelper.damageMultiplier(host.player, other), 1e-9, "other spells stay as they were");
        } finally {
            // Only the three slots that were filled are reset; the feet slot is never touched
            // here.
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
                host.player.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }
}
