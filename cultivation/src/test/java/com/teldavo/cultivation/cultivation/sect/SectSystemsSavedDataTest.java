/*
 * Exercises the side systems kept in the sect save on a fresh in-memory server: the trade policy
 * service, clamped diplomatic favor, hall members counted as facility workers, territory founding
 * and chunk claims, and the task board with its escrow and mail. setUp builds a new server,
 * overworld, save and generated sect before each test. Several tests write the save into a new tag
 * and pass it to SectSavedData.load, to check that state survives the round trip. Edits that carry
 * a revision are checked against the current one and raise it when saved.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The sect systems kept in the sect save: services, favor, facilities, territory and the task board. */
class SectSystemsSavedDataTest {
    /** Registered stand-in items, so stacks survive their NBT form. */
    private static final Item CARROT = Items.f_42619_;
    private static final Item STONE = Items.f_42415_;

    private MinecraftServer server;
    private ServerLevel overworld;
    private SectSavedData data;
    private SectSavedData.SectRecord sect;

    @BeforeEach
    void setUp() {
        server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        overworld = new ServerLevel(server, Level.f_46428_);
        server.addLevel(overworld);
        data = SectSavedData.get(overworld);
        sect = data.getOrCreateGeneratedSect(overworld, 8_800_701L, new BlockPos(8, 64, 8), false, 32);
    }

    private ServerPlayer player(String name) {
        // The UUID is derived from the name, so a given name always maps to the same player id and
        // different names act as different members.
        return new ServerPlayer(server, overworld, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
    }

    private Entity npc() {
        return new Entity(new EntityType<>(), overworld) {
        };
    }

    @Test
    void tradeSettingsNeedAnElderAndTheCurrentRevision() {
        ServerPlayer elder = player("trade-elder");
        ServerPlayer outer = player("trade-outer");
        data.joinPlayer(elder, sect.id, SectRole.ELDER);
        data.joinPlayer(outer, sect.id, SectRole.OUTER_DISCIPLE);
        // Each failing call breaks one rule. An outer disciple is forbidden, a revision of 5
        // against the current 0 is stale, and an unknown mode is invalid. Only then is an elder's
        // edit at revision 0 saved.
        assertEquals("forbidden", data.trade.configure(outer, sect.id, 0L, "herbs", "", "", false));
        assertEquals("stale", data.trade.configure(elder, sect.id, 5L, "herbs", "", "", false));
        assertEquals("invalid_mode", data.trade.configure(elder, sect.id, 0L, "everything", "", "", false));
        assertEquals("saved", data.trade.configure(elder, sect.id, 0L, "herbs", "", "", true));
        // The saved edit raised the revision from 0 to 1 and stored the paused flag passed as the
        // last argument.
        CompoundTag policy = data.trade.snapshot(elder, sect.id).m_128469_("Policy");
        assertEquals("herbs", policy.m_128461_("Mode"));
        assertEquals(1L, policy.m_128454_("Revision"));
        assertTrue(policy.m_128471_("Paused"));

        SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        assertEquals("herbs", reloaded.trade.account(sect.id).m_128461_("Mode"));
        // After the reload the elder is not left marked busy with the trade service.
        assertFalse(reloaded.trade.busy(elder.m_20148_()));
    }

    @Test
    void favorIsClampedSymmetricAndSaved() {
        SectSavedData.SectRecord other = data.getOrCreateGeneratedSect(overworld, 8_800_702L, new BlockPos(400, 64, 400), false, 32);
        assertEquals(0, data.diplomaticFavor(sect.id, other.id));
        // A change of -250 from 0 is clamped to -100. Reading the pair in the opposite order
        // returns the same value.
        data.diplomaticFavor(sect.id, other.id, -250);
        assertEquals(-100, data.diplomaticFavor(other.id, sect.id));
        SectSavedData reloaded = SectSavedData.load(data.m_7176_(new CompoundTag()));
        assertEquals(-100, reloaded.diplomaticFavor(sect.id, other.id));
    }

    @Test
    void hallMembersAreFacilityWorkersOfTheirDepartment() {
        Entity trader = npc();
        // Registering with the external affairs hall makes the NPC a facility worker in that
        // department and puts it on the trade roster. It still has no facility assignment.
        data.registerNpcMember(trader, sect.id, SectRole.INNER_DISCIPLE, null, SectHall.EXTERNAL_AFFAIRS, null, null);
        assertTrue(data.facilityWorker(sect.id, trader.m_20148_()));
        assertEquals(SectDepartmentType.EXTERNAL_AFFAIRS, data.departmentOf(sect.id, trader.m_20148_()));
        assertEquals(1, data.tradeRoster(sect.id).size());
        assertNull(data.facilityAssignment(sect.id, trader.m_20148_()));
    }

    @Test
    void aFoundedSectGrowsItsTerritoryOneConnectedChunkAtATime() {
        ServerPlayer founder = player("founder");
        BlockPos core = new BlockPos(1_000, 70, 1_000);
        String dimension = overworld.m_46472_().m_135782_().toString();
        assertEquals("founded", data.editTerritory(founder, core, dimension, "", 0L, "found", 0, 0, "Azure Peak"));
        CompoundTag snapshot = data.managementCoreSnapshot(founder, core);
        String id = snapshot.m_128461_("Id");
        assertEquals("Azure Peak", snapshot.m_128461_("Name"));
        assertEquals(SectRole.MASTER, data.memberRole(id, founder.m_20148_()));
        long revision = snapshot.m_128454_("Revision");
        // Block coordinates become chunk coordinates by shifting out 4 bits. For example, 1000 >>
        // 4 is 62, so the core sits in chunk 62, 62.
        int cx = core.m_123341_() >> 4, cz = core.m_123343_() >> 4;
        // After founding, chunk cx+2 touches no claimed chunk and is refused. Chunk cx+1 borders
        // the core's chunk and is saved, which changes the revision, so repeating the cx+2 claim
        // with the old revision is now stale.
        assertEquals("disconnected", data.editTerritory(founder, core, dimension, id, revision, "claim", cx + 2, cz, ""));
        assertEquals("saved", data.editTerritory(founder, core, dimension, id, revision, "claim", cx + 1, cz, ""));
        assertEquals("stale", data.editTerritory(founder, core, dimension, id, revision, "claim", cx + 2, cz, ""));
        assertEquals(id, data.territoryOwner(dimension, new BlockPos((cx + 1) * 16 + 3, 70, cz * 16 + 3)));
        assertTrue(data.territoryAllowsBuild(dimension, new BlockPos((cx + 1) * 16 + 3, 70, cz * 16 + 3), founder));
        assertFalse(data.territoryAllowsBuild(dimension, new BlockPos((cx + 1) * 16 + 3, 70, cz * 16 + 3), player("stranger")));
        // Two chunks are now held: the core's chunk and the claimed neighbour, whose key is packed
        // by ChunkPos.
        assertEquals(2, data.constructionTerritory(founder).length);
        assertTrue(java.util.Arrays.stream(data.constructionTerritory(founder)).anyMatch(c -> c == ChunkPos.m_45589_(cx + 1, cz)));
    }

    @Test
    void aPostedTaskPaysItsEscrowToTheWorkerAndMailsTheGoodsToThePoster() {
        ServerPlayer poster = player("poster");
        ServerPlayer worker = player("worker");
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        data.joinPlayer(worker, sect.id, SectRole.OUTER_DISCIPLE);
        poster.m_150109_().m_6836_(0, new ItemStack(STONE, 3));
        // Posting takes two of the poster's three stones as escrow, leaving one in slot 0.
        assertTrue(data.postPlayerTask(poster, sect.id, CARROT, 4, 0, 2, 3).changed());
        assertEquals(1, poster.m_150109_().m_8020_(0).m_41613_());
        String task = data.firstTaskIdForRequiredItemForGameTest(sect.id, CARROT);
        // Turning in a task that was never accepted changes nothing, so acceptance must come
        // first.
        assertFalse(data.turnInTask(worker, null, task).changed());
        assertTrue(data.acceptTask(worker, null, task).changed());
        worker.m_150109_().m_6836_(0, new ItemStack(CARROT, 4));
        // With four carrots in hand the turn-in completes. The carrots go to the poster's pending
        // mail, the task is removed, and the two escrowed stones reach the worker.
        assertTrue(data.turnInTask(worker, null, task).changed());
        assertEquals(4, data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), CARROT));
        assertEquals(0, data.taskCountForGameTest(sect.id));
        int stones = 0;
        // Stones are summed over every slot so that no particular slot is assumed to receive the
        // payout.
        for (int i = 0; i < worker.m_150109_().f_35974_.size(); i++) {
            if (worker.m_150109_().m_8020_(i).m_150930_(STONE)) stones += worker.m_150109_().m_8020_(i).m_41613_();
        }
        assertEquals(2, stones);
        // Delivering messages hands the pending mail to the poster, which brings the pending
        // carrot count to zero.
        data.deliverTaskMessages(poster);
        assertEquals(0, data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), CARROT));
    }

    @Test
    void cancellingATaskReturnsTheEscrowByMail() {
        ServerPlayer poster = player("canceller");
        data.joinPlayer(poster, sect.id, SectRole.OUTER_DISCIPLE);
        poster.m_150109_().m_6836_(0, new ItemStack(STONE, 2));
        data.postPlayerTask(poster, sect.id, CARROT, 2, 0, 2, 3);
        String task = data.firstTaskIdForRequiredItemForGameTest(sect.id, CARROT);
        // A player other than the poster cannot cancel the task. The poster's own cancel mails
        // both escrowed stones back.
        assertFalse(data.cancelPlayerTask(player("someone-else"), sect.id, task).changed());
        assertTrue(data.cancelPlayerTask(poster, sect.id, task).changed());
        assertEquals(2, data.pendingMailItemCountForGameTest(sect.id, poster.m_20148_(), STONE));
    }

    @Test
    void theServicesSurviveASaveAndLoadUnchanged() {
        ServerPlayer elder = player("image-elder");
        data.joinPlayer(elder, sect.id, SectRole.ELDER);
        data.trade.configure(elder, sect.id, 0L, "ores", "", "", false);
        data.diplomaticFavor(sect.id, "elsewhere", 12);
        // The first round trip builds a saved image. Loading that image and saving it again must
        // give an equal tag, which shows that load and save agree.
        CompoundTag image = SectSavedData.load(data.m_7176_(new CompoundTag())).m_7176_(new CompoundTag());
        assertEquals(image, SectSavedData.load(image.m_6426_()).m_7176_(new CompoundTag()));
    }
}
