/*
 * Checks the mod's extra levels through the test host. The first test shows setblock in the small
 * cave-heaven refused below y 0 and at y 256. The second lists the levels with /xxmem shells and
 * uses a bound mirror to carry the player into the cave-heaven. It then writes a tower session
 * into the ledger and uses demontower leave to send the player back to the recorded point. Each
 * part restores what it changed: the player's place, tick count, held item and entity listing, the
 * cave-heaven data, the ledger session and the borrowed floor block.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.dongtian.DongtianSavedData;
import com.teldavo.cultivation.cultivation.dongtian.DongtianService;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.cultivation.tower.TowerLedger;
import com.teldavo.cultivation.cultivation.tower.TowerRuntime;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The levels the code opens, declared by the mod's data: the cave-heaven, the tower and the others. */
class ModDimensionsTest {
    /**
     * Back where it started, among the test level's players but not its entities (the host ticks its player apart,
     * and a move between levels lists it as an entity of the level it arrives in).
     */
    private static void home(Launcher host, Vec3 home, boolean listed) {
        // Moves the player into the test level at the saved spot with zero yaw and pitch.
        host.player.m_8999_(host.level, home.f_82479_, home.f_82480_, home.f_82481_, 0, 0);
        if (!listed) {
            host.level.entities().remove(host.player);
        }
    }

    @Test
    void aBlockBelowTheCaveHeavensFloorIsRefused() {
        Launcher host = TestHost.get();
        ServerLevel dongtian = host.server.m_129880_(ModDimensions.SMALL_DONGTIAN);
        // small_dongtian's type: min_y 0, height 256.
        assertEquals(0, host.command("execute in teldavo_cultivation:small_dongtian run setblock 0 -10 0 minecraft:nether_bricks"));
        try {
            assertEquals(1, host.command("execute in teldavo_cultivation:small_dongtian run setblock 0 0 0 minecraft:nether_bricks"));
            // Height 256 from min_y 0 ends at y 255, so y 256 is one past the top and is refused
            // like y -10.
            assertEquals(0, host.command("execute in teldavo_cultivation:small_dongtian run setblock 0 256 0 minecraft:nether_bricks"));
        } finally {
            // Flags 2 | 16 send the change to clients without updating neighbour shapes.
            dongtian.m_7731_(BlockPos.f_121853_, Blocks.f_50016_.m_49966_(), 2 | 16);
        }
    }

    @Test
    void theLevelsExistABoundMirrorOpensTheCaveHeavenAndTheTowerLetsAVisitorLeave() throws InterruptedException {
        Launcher host = TestHost.get();
        // Earlier output is read and dropped, so the next read holds only what this command
        // prints.
        TestHost.output();
        host.run("/xxmem shells");
        String shells = TestHost.output();
        for (String id : new String[] {"small_dongtian", "battle_history", "mojie", "sect_arena", "secret_realms"}) {
            assertTrue(shells.contains("teldavo_cultivation:" + id + " shells"), id + " in " + shells);
        }

        // The cave-heaven data is saved to a tag before allocate changes it. The finally block
        // reloads it into the overworld's data storage under its own key.
        CompoundTag islands = DongtianSavedData.get(host.server).m_7176_(new CompoundTag());
        ItemStack held = host.player.m_21205_();
        Vec3 home = host.player.m_20182_();
        int age = host.player.f_19797_;
        // Recorded so that home leaves the player listed or unlisted, as it was found.
        boolean listed = host.level.entities().contains(host.player);
        ServerLevel dongtian = host.server.m_129880_(ModDimensions.SMALL_DONGTIAN);
        try {
            CultivationData data = CultivationCapability.get(host.player).orElseThrow();
            // The player is set to golden core with full qi before the mirror is used.
            data.setRealm(Realm.GOLDEN_CORE);
            data.setCurrentQi(data.getMaxQi());
            DongtianSavedData.get(host.server).allocate(host.player.m_20148_());
            ItemStack mirror = new ItemStack(ModItems.DONG_XU_LING_JIAN.get());
            mirror.m_41784_().m_128362_(DongXuLingJianItem.OWNER, host.player.m_20148_());
            host.player.m_21008_(InteractionHand.MAIN_HAND, mirror);
            // Sets the tick count so that tick count plus entity id is 1 modulo 200. For id 7 this
            // gives floorMod(-6, 200) = 194, and 194 + 7 = 201.
            host.player.f_19797_ = Math.floorMod(1 - host.player.m_19879_(), 200);
            mirror.m_41720_().m_7203_(host.level, host.player, InteractionHand.MAIN_HAND);
            // Ticks up to 800 times, stopping once the player is in the cave-heaven.
            for (int i = 0; i < 800 && host.player.m_9236_() != dongtian; i++) {
                host.tick(1);
                Thread.sleep(2); // the cave-heaven is prepared off the server thread: give it time as a real tick would
            }
            assertSame(dongtian, host.player.m_9236_(), "the mirror opens the cave-heaven");
            assertTrue(TestHost.output().contains("dongtian.entered"));
        } finally {
            DongtianService.clear(host.server);
            // Stops any item use the mirror left running before the player is moved back.
            host.player.m_5810_();
            home(host, home, listed);
            host.player.f_19797_ = age;
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            host.server.m_129783_().m_8895_().m_164855_("teldavo_cultivation_dongtian", DongtianSavedData.load(islands));
        }

        // A visitor who came in by the gate: the tower's ledger holds the point he entered from, on a floor.
        ServerLevel tower = host.server.m_129880_(ModDimensions.BATTLE_HISTORY);
        // Stone at y 70 gives the recorded point at y 71 a floor to stand on; the block that was
        // there is kept in under and put back at the end.
        BlockPos floor = new BlockPos(4, 70, 4);
        BlockState under = host.level.m_8055_(floor);
        host.level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        TowerLedger ledger = TowerRuntime.ledger(host.server);
        try {
            // An active session whose origin is the overworld at (4.5, 71, 4.5); the leave command
            // is expected to return the player exactly there.
            CompoundTag session = new CompoundTag();
            session.m_128362_("Session", UUID.randomUUID());
            session.m_128359_("Phase", "active");
            session.m_128359_("OriginDim", "minecraft:overworld");
            session.m_128347_("X", 4.5);
            session.m_128347_("Y", 71);
            session.m_128347_("Z", 4.5);
            ledger.session(host.player.m_20148_(), session);
            host.player.m_8999_(tower, 0.5, 100, 0.5, 0, 0);
            TestHost.output();
            assertEquals(1, host.command("demontower leave"), "a visitor in the tower may leave");
            for (int i = 0; i < 100 && host.player.m_9236_() == tower; i++) {
                host.tick(1);
            }
            assertSame(host.level, host.player.m_9236_(), "back in the overworld");
            // Exact equality shows the return uses the session's X, Y and Z unchanged.
            assertEquals(new Vec3(4.5, 71, 4.5), host.player.m_20182_(), "where he came in from");
            assertTrue(TestHost.output().contains("tower.teldavo_cultivation.returned"));
        } finally {
            // Removes the session, moves the player home and puts the floor block back, whether or
            // not the assertions passed.
            ledger.clearSession(host.player.m_20148_());
            home(host, home, listed);
            host.level.m_7731_(floor, under, 3);
        }
    }
}
