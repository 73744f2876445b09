/*
 * Tests the tree lifecycle data kept per server: seed tickets, the controller each owner's current
 * tree uses, and which tree holds each placed block. Each test builds a fresh MinecraftServer with
 * one overworld ServerLevel, so no state comes over from the shared host. The first test checks
 * that tickets rise, that only the newest reserved ticket may claim control, and that an accepted
 * claim names the tree it replaces. The second checks that a block position is held by one tree
 * until that tree releases it.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The sacred tree's book of seeds, live trees and the blocks each tree holds, on a server of its own. */
class KunlunSacredTreeLifecycleDataTest {
    private static ServerLevel overworld() {
        // Server output goes to an in-memory stream that is never read.
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel level = new ServerLevel(server, Level.f_46428_);
        server.addLevel(level);
        return level;
    }

    @Test
    void onlyTheNewestSeedTakesRootAndItsPredecessorIsNamedForCleanupThenRetired() {
        MinecraftServer server = overworld().m_7654_();
        UUID owner = UUID.randomUUID();
        UUID oldTree = UUID.randomUUID();
        UUID newTree = UUID.randomUUID();
        // Tickets act as generations: the third argument drops from 100 to 50, yet later tickets
        // still compare higher, so the order of reservation sets them.
        long first = KunlunSacredTreeLifecycleData.reserveSeedTicket(server, owner, 100L);
        assertTrue(KunlunSacredTreeLifecycleData.claimController(server, owner, first, oldTree).accepted());
        long stale = KunlunSacredTreeLifecycleData.reserveSeedTicket(server, owner, 50L);
        long newest = KunlunSacredTreeLifecycleData.reserveSeedTicket(server, owner, 50L);
        assertTrue(first < stale && stale < newest);
        // stale was reserved before newest, so its claim is refused even though nothing has
        // claimed with newest yet.
        assertFalse(KunlunSacredTreeLifecycleData.claimController(server, owner, stale, newTree).accepted(), "an overtaken seed never roots");
        KunlunSacredTreeLifecycleData.Claim claim = KunlunSacredTreeLifecycleData.claimController(server, owner, newest, newTree);
        assertTrue(claim.accepted());
        // The accepted claim reports the generation and controller it replaces, so the old tree
        // can be found for cleanup.
        assertEquals(first, claim.predecessorGeneration());
        assertEquals(oldTree, claim.predecessorController());
        assertFalse(KunlunSacredTreeLifecycleData.isCurrent(server, owner, first, oldTree));
        assertTrue(KunlunSacredTreeLifecycleData.isCurrent(server, owner, newest, newTree));
        // After the current tree is retired, its generation must report that it should retire.
        KunlunSacredTreeLifecycleData.retireCurrent(server, owner);
        assertTrue(KunlunSacredTreeLifecycleData.shouldRetire(server, owner, newest));
    }

    @Test
    void aTreeBlockBelongsToOneTreeUntilThatTreeLetsItGo() {
        ServerLevel level = overworld();
        UUID tree = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        BlockPos pos = new BlockPos(2095, 70, 95);
        BlockState log = Blocks.f_49999_.m_49966_();
        assertTrue(KunlunSacredTreeLifecycleData.claimPlacement(level, tree, pos, log));
        // The same tree claiming again succeeds; a different tree is refused until the holder
        // releases.
        assertTrue(KunlunSacredTreeLifecycleData.claimPlacement(level, tree, pos, log), "the same claim again is kept");
        assertFalse(KunlunSacredTreeLifecycleData.claimPlacement(level, other, pos, log));
        assertFalse(KunlunSacredTreeLifecycleData.releasePlacement(level, other, pos), "only the holder lets go");
        assertTrue(KunlunSacredTreeLifecycleData.releasePlacement(level, tree, pos));
        // Once released, the position can be claimed by the other tree.
        assertTrue(KunlunSacredTreeLifecycleData.claimPlacement(level, other, pos, log));
    }
}
