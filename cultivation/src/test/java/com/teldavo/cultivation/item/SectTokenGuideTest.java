/*
 * Builds two generated sects a hundred blocks apart, one with a protection array and one without,
 * and registers a core twenty blocks north of each centre. It uses a newly linked token for each
 * core in turn and checks which position the player's active guide points at. Both sect records
 * are removed and the main hand is emptied in the finally block.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * A linked token guides toward the centre of the generated sect whose protection-array core it
 * names; a sect that raised no protection array is not found by a core, so its token leads to the
 * core itself.
 */
class SectTokenGuideTest {
    @Test
    void onlyAProtectedSectsCoreLeadsTheGuideToItsCentre() {
        Launcher host = TestHost.get();
        SectSavedData data = SectSavedData.get(host.level);
        BlockPos protectedCenter = new BlockPos(96_300, 64, 40), protectedCore = new BlockPos(96_300, 64, 20);
        BlockPos bareCenter = new BlockPos(96_400, 64, 40), bareCore = new BlockPos(96_400, 64, 20);
        SectSavedData.SectRecord withArray = data.getOrCreateGeneratedSect(host.level, 9_607_701L, protectedCenter, true, 64);
        SectSavedData.SectRecord withoutArray = data.getOrCreateGeneratedSect(host.level, 9_607_702L, bareCenter, false, 64);
        try {
            data.registerCore(withArray.id, protectedCore, 64);
            data.registerCore(withoutArray.id, bareCore, 64);
            use(host, protectedCore);
            assertTrue(SectTokenItem.hasActiveGuideForGameTest(host.player, protectedCenter));
            use(host, bareCore);
            assertTrue(SectTokenItem.hasActiveGuideForGameTest(host.player, bareCore), "no array: the core itself");
        } finally {
            data.removeGeneratedSectRecordForGameTest(withArray.id);
            data.removeGeneratedSectRecordForGameTest(withoutArray.id);
            host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    /**
     * Makes a token linked to the given core, with "Probe" and the player's profile name as its
     * text, and puts it in the main hand. It then calls m_7203_ on the token's item for the main
     * hand and ignores the result.
     */
    private static void use(Launcher host, BlockPos core) {
        ItemStack token = SectTokenItem.createLinked(host.level, core, "Probe", host.player.m_36316_().getName(), false, 1);
        host.player.m_21008_(InteractionHand.MAIN_HAND, token);
        token.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
    }
}
