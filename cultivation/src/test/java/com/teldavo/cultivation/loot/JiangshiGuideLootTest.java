/*
 * Runs JiangshiGuideLoot directly against loot contexts whose random source always returns one
 * chosen roll, so each case can sit just inside or just outside a drop threshold. One chest is
 * flagged as a grave through its persistent data and a second chest is not; the helper counts
 * guide stacks in what the modifier returns. Both blocks are reset in finally.
 */
package com.teldavo.cultivation.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class JiangshiGuideLootTest {
    /**
     * The anonymous subclass overrides m_188500_ to return value on every call, so the modifier's
     * roll is whatever the case passes in.
     */
    private static RandomSource rolling(double value) {
        return new LegacyRandomSource(0L) {
            @Override
            public double m_188500_() {
                return value;
            }
        };
    }

    /**
     * Builds params carrying the chest's position, copies start into a fresh list, runs the
     * modifier with the fixed-roll source under the given minecraft table id, and counts guide
     * stacks, not items, in the result.
     */
    private static long guides(JiangshiGuideLoot modifier, Launcher host, BlockPos chest, String table, double roll, ItemStack... start) {
        LootParams params = new LootParams.Builder(host.level).m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(chest))
                .m_287235_(LootContextParamSets.f_81411_);
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>(List.of(start));
        return modifier.apply(loot, new LootContext(params, rolling(roll), new ResourceLocation("minecraft", table)))
                .stream().filter(s -> s.m_150930_(ModItems.JIANGSHI_GUIDE.get())).count();
    }

    @Test
    void graveChestsUsuallyHoldAGuideOrdinaryChestsRarelyAndNeverTwo() {
        Launcher host = TestHost.get();
        // Decoded from JSON with an empty conditions list; orElseThrow fails the test at once if
        // the codec rejects it.
        JiangshiGuideLoot modifier = JiangshiGuideLoot.CODEC.get().parse(JsonOps.INSTANCE, JsonParser.parseString("{\"conditions\":[]}")).result().orElseThrow();
        // plain is derived from grave by applying m_122029_ twice, so the two chests stand at
        // different positions.
        BlockPos grave = new BlockPos(17920, 64, 20), plain = grave.m_122029_().m_122029_();
        host.level.m_7731_(grave, Blocks.f_50087_.m_49966_(), 3);
        host.level.m_7731_(plain, Blocks.f_50087_.m_49966_(), 3);
        // Only the grave chest's block entity gets the GRAVE flag, which is the sole difference
        // between the two chests.
        host.level.m_7702_(grave).getPersistentData().m_128379_(JiangshiGuideLoot.GRAVE, true);
        try {
            // The rolls bracket the thresholds the messages state: a grave chest gives a guide at
            // 0.5 but not at 0.95 (nine in ten), a plain chest at 0.01 but not at 0.5 (two in a
            // hundred).
            assertEquals(1, guides(modifier, host, grave, "chests/simple_dungeon", 0.5));
            assertEquals(0, guides(modifier, host, grave, "chests/simple_dungeon", 0.95), "one grave in ten stays empty");
            assertEquals(0, guides(modifier, host, plain, "chests/simple_dungeon", 0.5));
            assertEquals(1, guides(modifier, host, plain, "chests/simple_dungeon", 0.01), "two ordinary chests in a hundred");
            // The loot already holds a guide and 0.5 would add one to a grave chest, yet the count
            // stays at 1.
            assertEquals(1, guides(modifier, host, grave, "chests/simple_dungeon", 0.5, new ItemStack(ModItems.JIANGSHI_GUIDE.get())), "never a second guide");
            // A roll of 0.0 would pass any threshold, so the empty result can only come from the
            // table not being a chest table.
            assertEquals(0, guides(modifier, host, grave, "entities/zombie", 0.0, new ItemStack(Items.f_42410_)), "only chest tables");
        } finally {
            host.level.m_7731_(grave, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(plain, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
