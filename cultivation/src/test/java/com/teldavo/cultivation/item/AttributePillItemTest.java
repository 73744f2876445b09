/*
 * Feeds mid-tier sinew pills and one high-tier body-forging pill to the host player. Each pill
 * must raise only its own attribute, and doses are capped per tier. The player's cultivation data
 * is saved as NBT first, then restored in finally along with an empty main hand, so later tests
 * start from the same state.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class AttributePillItemTest {
    @Test
    void eachFamilyRaisesItsOwnAttributeUntilItsTierToleranceIsReached() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            // Copying from a fresh data object resets dose counts and attribute gains, so the
            // counts below start from 0.
            data.copyFrom(new CultivationData());
            ItemStack sinew = new ItemStack(ModItems.PILL_SINEW_MID.get(), 7);
            // Six doses are tried from a stack of 7. The asserts show that a mid pill stops at 5,
            // so the sixth leaves the stack at 2.
            for (int dose = 1; dose <= 6; dose++) {
                sinew.m_41720_().m_5922_(sinew, host.level, host.player);
            }
            assertEquals(5, data.getAttributePillDoses(CultivationData.ZhenyuanAttr.PHYSIQUE, PillTier.MID));
            // Each dose adds the tier's ordinal plus one, so five doses give five times that.
            assertEquals(5 * (PillTier.MID.ordinal() + 1), data.getPillAttrPhysique());
            assertEquals(2, sinew.m_41613_(), "the sixth dose is refused and kept");
            assertEquals(0, data.getPillAttrConstitution());
            // Once the cap is reached, using the pill through the host also fails.
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:pill_sinew_mid"));

            ItemStack bodyForging = new ItemStack(ModItems.PILL_BODY_FORGING_HIGH.get());
            bodyForging.m_41720_().m_5922_(bodyForging, host.level, host.player);
            // One high pill adds the high tier's ordinal plus one to constitution and empties its
            // single-item stack.
            assertEquals(PillTier.HIGH.ordinal() + 1, data.getPillAttrConstitution());
            assertEquals(0, bodyForging.m_41613_());
        } finally {
            data.deserializeNBT(saved);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }
}
