/*
 * Checks how an arena world origin item is bound to a sect. A fresh server and level hold a
 * two-block sect core, a master founds a sect there through editTerritory, and the core's snapshot
 * supplies the sect id that a link should store. The use helper puts the stack in the player's
 * main hand and calls the item's use-on-block handler with a hit aimed at the given position. A
 * plain use passes, an outsider fails and leaves the stack unlinked, and a sneaking use by the
 * master on the upper half links the core below. The link data copied onto a tower origin then
 * reads as unlinked.
 */
package com.teldavo.cultivation.cultivation.arena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.SectCoreBlock;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The arena world origin is bound to a sect by its master sneak-using it on the sect's management core. */
class SectWorldOriginItemTest {
    @Test
    void theMasterLinksTheOriginAtTheCoreAndAnOutsiderCannot() {
        TestHost.get();
        MinecraftServer server = new MinecraftServer(new PrintStream(new ByteArrayOutputStream()));
        ServerLevel level = new ServerLevel(server, Level.f_46428_);
        server.addLevel(level);
        ServerPlayer master = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("origin-master".getBytes()), "Master"));
        ServerPlayer outsider = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes("origin-outsider".getBytes()), "Outsider"));
        BlockPos core = new BlockPos(12_000, 70, 300);
        // The core takes two blocks: the default state here, and the same block with UPPER set on
        // the block above.
        level.m_7731_(core, ModBlocks.SECT_CORE.get().m_49966_(), 3);
        level.m_7731_(core.m_7494_(), ModBlocks.SECT_CORE.get().m_49966_().m_61124_(SectCoreBlock.UPPER, true), 3);
        SectSavedData data = SectSavedData.get(level);
        // Founding must report "founded" before the core snapshot can hand back an Id.
        assertEquals("founded", data.editTerritory(master, core, level.m_46472_().m_135782_().toString(), "", 0L, "found", 0, 0, "Azure Gate"));
        // The sect id read from the core's snapshot is the value a successful link must write onto
        // the item.
        String id = data.managementCoreSnapshot(master, core).m_128461_("Id");
        master.m_6034_(12_002, 70, 300);
        outsider.m_6034_(12_002, 70, 301);

        ItemStack origin = new ItemStack(ModItems.ARENA_WORLD_ORIGIN.get());
        assertTrue(SectWorldOriginItem.isArena(origin));
        // Without sneaking the use passes, so the stack stays unlinked.
        assertEquals(InteractionResult.PASS, use(master, origin, core), "only a sneaking use links");
        master.m_20260_(true);
        outsider.m_20260_(true);
        // The outsider is sneaking too but gets FAIL, and the next check shows the stack still
        // carries no sect.
        assertEquals(InteractionResult.FAIL, use(outsider, origin, core));
        assertEquals("", SectWorldOriginItem.sect(origin));
        // A click on the UPPER block must find the core one block below and link to it, which
        // returns CONSUME.
        assertEquals(InteractionResult.CONSUME, use(master, origin, core.m_7494_()), "the upper half links the core below");
        assertEquals(id, SectWorldOriginItem.sect(origin));
        ItemStack tower = new ItemStack(ModItems.TOWER_WORLD_ORIGIN.get());
        // Copies the arena origin's tag onto a tower origin. sect() must return an empty id for
        // that copy, so the link holds only for the item kind it was made on.
        tower.m_41751_(origin.m_41783_().m_6426_());
        assertEquals("", SectWorldOriginItem.sect(tower), "an arena link copied onto the tower origin reads unlinked");
    }

    /**
     * Each use first puts the given stack in the main hand, so the handler always sees that stack
     * as the held item.
     */
    private static InteractionResult use(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }
}
