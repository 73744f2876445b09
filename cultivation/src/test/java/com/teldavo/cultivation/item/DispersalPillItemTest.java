/*
 * Sets the player up as a middle-stage golden core cultivator with two equipped techniques, 12
 * constitution and three pill-granted points, uses a dispersal pill, and checks what is reset and
 * what survives. A second pill used on the now mortal player must fail and stay in hand. Player
 * data is restored from the NBT snapshot in finally.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class DispersalPillItemTest {
    @Test
    void thePillDispersesACultivatorToMortalKeepingKnowledgeAndAMortalKeepsThePill() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            data.copyFrom(new CultivationData());
            data.setRealm(Realm.GOLDEN_CORE);
            data.setSubStage(SubStage.MIDDLE);
            data.equipTechnique(Technique.BASIC_MIND.id());
            data.equipTechnique(Technique.IRON_SKIN.id());
            data.setAttrConstitution(12);
            data.grantPermanentFreeAttributes(3);

            // The single pill is used up, and the realm drops to the early stage of mortal.
            assertEquals(InteractionResult.CONSUME, host.use("teldavo_cultivation:dispersal_pill"));
            assertEquals(0, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
            assertEquals(Realm.MORTAL, data.getRealm());
            assertEquals(SubStage.EARLY, data.getSubStage());
            // Both techniques stay learned, but only BASIC_MIND stays equipped.
            assertTrue(data.getLearnedTechniques().containsAll(List.of(Technique.BASIC_MIND.id(), Technique.IRON_SKIN.id())));
            assertEquals(List.of(Technique.BASIC_MIND.id()), data.getEquippedTechniqueIds());
            // Allocated constitution returns to 0, while the 3 granted points remain unallocated.
            assertEquals(0, data.getAttrConstitution());
            assertEquals(3, data.getUnallocatedZhenyuan(), "points granted by pills stay free");

            // A second use returns FAIL, and the pill is not spent.
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:dispersal_pill"));
            assertEquals(1, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "a mortal has nothing to disperse");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
