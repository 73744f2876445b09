/*
 * Tests the Kunlun sacred tree spell end to end on the shared host. The player casts, a seed
 * becomes pending, and after some ticks it roots on the block above the floor center and grows.
 * withPlantedTree does that setup for each test and checks that the owner's client strike-ready
 * state is switched on during the rooting ticks. It then hands the host and tree to the test body,
 * and afterwards always dismisses the tree and restores the floor, player and cultivation data.
 * The tests cover a recast that dismisses the tree and gives back its blocks, and root strike
 * requests aimed at a foe and at empty sky.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.client.ClientKunlunRootStrikeState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.KunlunRootStrikePacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/** The Kunlun sacred tree, cast by the player: a seed flies, roots where it lands and grows; roots strike on request; a recast takes it back. */
class KunlunSacredTreeHandlerTest {
    /**
     * Floor center, far from the positions the other tests in this package use.
     */
    private static final BlockPos CENTER = new BlockPos(34_600, 63, 100);

    private static void floor(Launcher host, net.minecraft.world.level.block.Block block) {
        // Lays the floor from -3 to 8 on x and -3 to 3 on z around CENTER, so it reaches under the
        // foe placed 6 blocks along x in the strike test; the same call with air clears it.
        for (int dx = -3; dx <= 8; dx++) for (int dz = -3; dz <= 3; dz++) host.level.m_7731_(CENTER.m_7918_(dx, 0, dz), block.m_49966_(), 3);
    }

    /** The player, a Mahayana cultivator with the tree selected, casts it at the floor below; all is put back after. */
    private static void withPlantedTree(BiConsumer<Launcher, KunlunSacredTreeEntity> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float pitch = host.player.m_146909_();
        floor(host, Blocks.f_50069_);
        try {
            host.player.m_6034_(CENTER.m_123341_() + 0.5D, 64.0D, CENTER.m_123343_() + 0.5D);
            // A pitch of 89 looks almost straight down, so the seed is cast at the floor under the
            // player.
            host.player.m_146926_(89.0F);
            data.setRealm(Realm.MAHAYANA);
            data.learnSpell(Spell.KUNLUN_SACRED_TREE);
            data.setSpellEnabled(Spell.KUNLUN_SACRED_TREE, true);
            data.setEquippedSpellAt(0, Spell.KUNLUN_SACRED_TREE.id());
            data.setSelectedSpellSlot(0);
            // Starts from 1000 Qi; the check below needs the cast to have spent some.
            data.setCurrentQi(1_000L);
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertNotNull(KunlunSacredTreeHandler.pendingSeed(host.player), () -> "the cast throws a seed " + host.player.received());
            assertTrue(data.getCurrentQi() < 1_000L);
            // The owner's client is told when its strike clicks start reaching the tree (client side for that tick).
            Dist dist = FMLEnvironment.dist;
            // The previous dist is kept and restored in finally, so the client setting covers only
            // these 20 ticks.
            FMLEnvironment.dist = Dist.CLIENT;
            try {
                // Reset to false first, so the ready check proves these ticks set it.
                ClientKunlunRootStrikeState.setReady(false);
                host.tick(20);
            } finally {
                FMLEnvironment.dist = dist;
            }
            assertTrue(ClientKunlunRootStrikeState.isReady(), "the owner's strike clicks now reach the tree");
            KunlunSacredTreeEntity tree = KunlunSacredTreeHandler.activeTree(host.player);
            assertNotNull(tree, "the seed rooted where it landed");
            assertNull(KunlunSacredTreeHandler.pendingSeed(host.player));
            // The tree is anchored one block above CENTER, on top of the floor where the seed
            // landed.
            assertEquals(CENTER.m_7494_(), tree.anchor());
            // Forty more ticks let the trunk grow before the body runs.
            host.tick(40);
            body.accept(host, tree);
        } finally {
            ClientKunlunRootStrikeState.setReady(false);
            // Dismisses the tree if the body left one standing; the 200 ticks that follow let it
            // finish cleaning and give its blocks back before the floor is cleared.
            KunlunSacredTreeHandler.tryDismiss(host.player);
            host.tick(200);
            floor(host, Blocks.f_50016_);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146926_(pitch);
            data.deserializeNBT(saved);
        }
    }

    @Test
    void aCastSeedRootsAGrowingTreeAndARecastDismissesItAndGivesItsBlocksBack() {
        withPlantedTree((host, tree) -> {
            // A growth cursor above zero and a non-air anchor show the trunk has started.
            assertTrue(tree.growthCursor() > 0 && !host.level.m_8055_(tree.anchor()).m_60795_(), "the trunk grows from the anchor");
            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertTrue(tree.isCleaning(), "a recast with the tree selected dismisses it");
            Dist dist = FMLEnvironment.dist;
            FMLEnvironment.dist = Dist.CLIENT;
            try {
                // One client-side tick, after which the dismissed tree must have told the owner's
                // client to stop accepting strike clicks.
                host.tick(1);
            } finally {
                FMLEnvironment.dist = dist;
            }
            assertFalse(ClientKunlunRootStrikeState.isReady(), "a dismissed tree takes no more strike clicks");
            // 200 ticks for the cleanup to remove the tree and all its blocks.
            host.tick(200);
            assertTrue(tree.m_213877_());
            assertTrue(host.level.m_8055_(tree.anchor()).m_60795_(), "its blocks are given back");
            assertNull(KunlunSacredTreeHandler.activeTree(host.player));
        });
    }

    @Test
    void aRootStrikeRequestSendsARootAtTheLookedAtFoeAndAnEmptyLookIsToldSo() {
        withPlantedTree((host, tree) -> {
            Zombie foe = EntityType.f_20501_.m_20615_(host.level);
            try {
                foe.m_7678_(34_606.5, 64, 100.5, 0F, 0F);
                foe.m_21557_(true);
                host.level.m_7967_(foe);
                // Moves the player up and to the side of the trunk before aiming.
                host.player.m_6034_(34_600.5, 70.0D, 102.5D);
                // The direction sent runs from the player's eye position to the center of the
                // foe's bounding box.
                ModNetwork.CHANNEL.sendToServer(new KunlunRootStrikePacket(foe.m_20191_().m_82399_().m_82546_(host.player.m_146892_())));
                // The strike must be active right after the request, before any tick.
                assertEquals(1, tree.activeRootStrikeCount(), "a root leaves the trunk for the foe");
                host.tick(40);
                assertTrue(foe.m_21223_() < foe.m_21233_(), "the root struck the foe");

                // Straight up holds no target, so the last message the player received must end
                // with the no-target key.
                ModNetwork.CHANNEL.sendToServer(new KunlunRootStrikePacket(new Vec3(0, 1, 0)));
                Component last = (Component) host.player.received().get(host.player.received().size() - 1);
                assertTrue(last.getString().endsWith("root_strike_no_target"), () -> "the sky holds nothing to strike: " + last.getString());
            } finally {
                foe.m_146870_();
            }
        });
    }
}
