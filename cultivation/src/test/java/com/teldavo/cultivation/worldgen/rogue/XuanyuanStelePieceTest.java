/*
 * Generates XuanyuanStelePiece twice over a small stone floor, first as plain generation and then
 * with Lootr counted as loaded, and checks the barrel each run leaves. Before changing anything,
 * generate records every block it may touch in the shared saved map, and finally writes those
 * states back, so both runs leave the level as they found it. The Lootr run depends on loadLootr,
 * which registers Lootr's blocks on its own bus once and adds Lootr to the mod list. Finally
 * removes Lootr from the list again.
 */
package com.teldavo.cultivation.worldgen.rogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.compat.LootrCompat;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import noobanidus.mods.lootr.api.blockentity.ILootBlockEntity;
import noobanidus.mods.lootr.init.ModBlocks;
import org.junit.jupiter.api.Test;

/** The Xuanyuan cavern's surface clue, as a generating chunk places it: a stele beside a barrel holding the sect token linked to the plate. */
class XuanyuanStelePieceTest {
    @Test
    void theSteleBarrelHoldsTheLinkedTokenAndUnderLootrKeepsItForEveryPlayer() {
        Launcher host = TestHost.get();
        Map<BlockPos, BlockState> saved = new HashMap<>();
        // The two plates are 10 blocks apart on x, so their 3 by 6 by 3 saved boxes never overlap.
        BlockPos plain = new BlockPos(40_100, 69, 100);
        BlockPos lootr = new BlockPos(40_110, 69, 100);
        try {
            RandomizableContainerBlockEntity barrel = assertInstanceOf(RandomizableContainerBlockEntity.class,
                    host.level.m_7702_(generate(host, plain, saved)));
            assertSame(Blocks.f_50225_, host.level.m_8055_(plain.m_7494_()).m_60734_(), "the stele stands on the plate");
            // Slot 13 is where the token is expected in the plain barrel.
            ItemStack token = barrel.m_8020_(13);
            assertEquals(ModItems.SECT_TOKEN.get(), token.m_41720_());
            // The token's linkedCorePos must equal the plate position packed as a long, which ties
            // the clue to the plate it stands over.
            assertEquals(plain.m_121878_(), token.m_41783_().m_128454_("linkedCorePos"));

            // Lootr must count as loaded before the second generate, because only then is the
            // piece expected to place Lootr's barrel.
            loadLootr();
            BlockPos converted = generate(host, lootr, saved);
            assertSame(ModBlocks.BARREL.get(), host.level.m_8055_(converted).m_60734_());
            assertInstanceOf(ILootBlockEntity.class, host.level.m_7702_(converted));
            // The converted barrel's saved data names the FIXED profile's table as its loot table.
            assertEquals(LootrCompat.Profile.FIXED.table.toString(), host.level.m_7702_(converted).m_187482_().m_128461_("LootTable"));
            // The fixed-items list holds one entry, the token, kept in persistent data so that
            // each player who opens the barrel gets it.
            assertEquals(1, host.level.m_7702_(converted).getPersistentData().m_128437_(LootrCompat.FIXED_ITEMS, 10).size(), "the token is kept for each player");
        } finally {
            // Lootr leaves the mod list before the blocks are restored, so its loaded state does
            // not reach other tests.
            ModList.get().remove("lootr");
            saved.forEach((pos, state) -> host.level.m_7731_(pos, state, 3));
        }
    }

    /** A stone floor under the plate, then the piece as the chunk holding it is generated; answers the barrel's position. */
    private static BlockPos generate(Launcher host, BlockPos plate, Map<BlockPos, BlockState> saved) {
        for (BlockPos pos : BlockPos.m_121940_(plate.m_7918_(-1, 0, -1), plate.m_7918_(1, 5, 1))) {
            // putIfAbsent keeps the state from before any run, so a position touched twice is
            // still restored to its first state.
            saved.putIfAbsent(pos.m_7949_(), host.level.m_8055_(pos));
        }
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) host.level.m_7731_(plate.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_(), 3);
        // The piece spans from the plate's height to five blocks above it, matching the box saved
        // above.
        XuanyuanStelePiece piece = new XuanyuanStelePiece(plate, plate.m_123342_(), plate.m_123342_() + 5);
        // The piece's box and the plate's chunk are passed in, so placement runs as it would while
        // that chunk generates.
        piece.m_213694_(host.level, null, null, RandomSource.m_216335_(1L), piece.m_73547_(), new ChunkPos(plate), plate);
        // The barrel is expected one block up from the plate and one block along +x.
        return plate.m_7918_(1, 1, 0);
    }

    /** Lootr is loaded, as when it is installed: it registers its blocks once and counts as loaded. */
    private static void loadLootr() {
        // Registering only while the barrel is absent keeps a second call from registering the
        // same blocks again.
        if (!ModBlocks.BARREL.isPresent()) {
            EventBus lootrBus = new EventBus();
            ModBlocks.REGISTER.register(lootrBus);
            lootrBus.post(new RegisterEvent((ForgeRegistry<?>) ForgeRegistries.BLOCKS));
        }
        ModList.get().add("lootr");
    }
}
