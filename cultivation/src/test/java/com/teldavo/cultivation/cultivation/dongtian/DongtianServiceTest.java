/*
 * Tests the cave-heaven service through its items and command on the shared test host. The first
 * test builds a separate golden-core player with full qi and uses an unbound mirror. It then
 * checks that the saved data holds an island for that player, with a desired radius equal to
 * DongtianRules.radius for the same data. The service is cleared afterwards. The second test works
 * on the host's own player: a blank pass, a mirror tagged with another owner's UUID and the leave
 * command from outside must all fail, and the refusals are read back from the host's captured
 * output.
 */
package com.teldavo.cultivation.cultivation.dongtian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import java.util.UUID;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The cave-heaven mirror and pass, used outside a cave heaven; /dongtian leave from outside. */
class DongtianServiceTest {
    @Test
    void anUnboundMirrorWithEnoughQiOpensTheOwnersIslandSizedByRealm() {
        Launcher host = TestHost.get();
        // The owner's UUID is made with nameUUIDFromBytes from a fixed name, so it is the same on
        // every run, and the island lookup below finds the island by the owner's id.
        ServerPlayer owner = new ServerPlayer(host.server, host.level, new GameProfile(UUID.nameUUIDFromBytes("dongtian-owner".getBytes()), "Owner"));
        owner.m_6034_(12_300, 80, 100);
        CultivationData data = CultivationCapability.get(owner).orElseThrow();
        try {
            data.setRealm(Realm.GOLDEN_CORE);
            data.setCurrentQi(data.getMaxQi());
            // This guards the precondition that the golden-core pool holds at least 100 qi before
            // the mirror is used, so a too-small pool fails here and not as a refusal further on.
            assertTrue(data.getCurrentQi() >= 100L, "qi " + data.getCurrentQi());
            ItemStack mirror = new ItemStack(ModItems.DONG_XU_LING_JIAN.get());
            owner.m_21008_(InteractionHand.MAIN_HAND, mirror);
            // CONSUME is the result this test expects when the unbound mirror opens an island for
            // its user.
            assertEquals(InteractionResult.CONSUME, mirror.m_41720_().m_7203_(host.level, owner, InteractionHand.MAIN_HAND).m_19089_());
            DongtianSavedData.Island island = DongtianSavedData.get(host.server).find(owner.m_20148_());
            assertNotNull(island);
            // The expected radius is computed from the same CultivationData, so the test follows
            // whatever size DongtianRules gives the golden core realm instead of fixing a number.
            assertEquals(DongtianRules.radius(data), island.desiredRadius);
        } finally {
            // This runs even when an assertion fails, so the island made here does not stay in the
            // shared host server for later tests.
            DongtianService.clear(host.server);
        }
    }

    @Test
    void anotherOwnersMirrorABlankPassAndLeavingFromOutsideAreRefused() {
        Launcher host = TestHost.get();
        // The stack read here is written back in the finally block, so the shared host player ends
        // the test holding what it started with.
        ItemStack held = host.player.m_21205_();
        try {
            TestHost.output();
            // A pass with no binding must fail and must report the dongtian.invalid_pass key.
            assertEquals(InteractionResult.FAIL, host.use("teldavo_cultivation:dongtian_pass"));
            assertTrue(TestHost.output().contains("dongtian.invalid_pass"));

            ItemStack mirror = new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                    new net.minecraft.resources.ResourceLocation("teldavo_cultivation:dong_xu_ling_jian")));
            // The owner tag holds a UUID made from a different fixed name, so the mirror is bound
            // to someone other than the host player.
            mirror.m_41784_().m_128362_("DongtianOwner", UUID.nameUUIDFromBytes("someone-else".getBytes()));
            host.player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, mirror);
            assertEquals(InteractionResult.FAIL, mirror.m_41720_().m_7203_(host.level, host.player, net.minecraft.world.InteractionHand.MAIN_HAND).m_19089_());
            assertTrue(TestHost.output().contains("dongtian.wrong_owner"));

            // Zero is the command result that stands for the refusal, because the host player is
            // not inside a cave heaven.
            assertEquals(0, host.command("dongtian leave"));
        } finally {
            host.player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, held);
        }
    }
}
