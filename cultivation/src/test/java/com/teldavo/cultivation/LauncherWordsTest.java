/*
 * Drives the launcher's commands (/summon, /setblock, /give, /kill, interact, attack, click, hold)
 * against the mod's cultivator, alchemy furnace and items. It checks menus, health, inventory
 * counts and the error text for unknown ids. Each test that changes the world undoes its
 * placements, teleports and open menus in a finally block, since every test in the run shares the
 * host's world. The last test checks that a living entity type whose default attribute set is
 * taken away cannot be created.
 */
package com.teldavo.cultivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The launcher's operator commands and the player's hands, on the mod's own content. */
class LauncherWordsTest {
    @Test
    void summonedCultivatorOpensItsMenuOnInteractAndDiesToKill() {
        Launcher host = TestHost.get();
        // Discards earlier output so the summon message is read alone.
        TestHost.output();
        host.run("/summon teldavo_cultivation:wandering_cultivator 40 65 40");
        String summoned = TestHost.output();
        assertTrue(summoned.contains("commands.summon.success[entity.teldavo_cultivation.wandering_cultivator (id "), summoned);
        // reduce keeps the last matching entity in iteration order, which stands for the one just
        // summoned if cultivators from other tests remain.
        Entity cultivator = host.level.entities().stream().filter(e -> e instanceof WanderingCultivatorEntity).reduce((a, b) -> b).orElseThrow();
        // Moves the player to one block beside the cultivator before interact and attack name it
        // by id.
        host.player.m_6021_(40.0D, 65.0D, 41.0D);
        try {
            host.run("interact " + cultivator.m_19879_());
            assertInstanceOf(WanderingCultivatorMenu.class, host.player.f_36096_);
            host.player.m_6915_();
            float before = ((WanderingCultivatorEntity) cultivator).m_21223_();
            host.run("attack " + cultivator.m_19879_());
            // Only a drop in health is required, not a kill; the output serves as the failure
            // message.
            assertTrue(((WanderingCultivatorEntity) cultivator).m_21223_() < before, TestHost.output());
            TestHost.output();
            host.run("/kill @e[type=teldavo_cultivation:wandering_cultivator]");
            assertTrue(TestHost.output().contains("commands.kill.success"));
        } finally {
            // Closes any menu and sends the player back to (0, 65, 0), even if an assertion
            // failed.
            host.player.m_6915_();
            host.player.m_6021_(0.0D, 65.0D, 0.0D);
        }
    }

    @Test
    void furnaceBuiltWithSetblockOpensItsMenuOnClick() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(60, 64, 60);
        // Builds a 5x5 nether brick floor at y 63 under the core, then fences on the four corners
        // two blocks out at y 64, which is the structure this test builds for the furnace.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                host.run("/setblock " + (60 + x) + " 63 " + (60 + z) + " minecraft:nether_bricks");
            }
        }
        for (int[] c : new int[][] {{58, 58}, {62, 58}, {58, 62}, {62, 62}}) {
            host.run("/setblock " + c[0] + " 64 " + c[1] + " minecraft:nether_brick_fence");
        }
        host.run("/setblock 60 64 60 teldavo_cultivation:alchemy_core");
        try {
            assertEquals(ForgeRegistries.BLOCKS.getValue(new net.minecraft.resources.ResourceLocation("teldavo_cultivation", "alchemy_core")),
                    host.level.m_8055_(core).m_60734_());
            host.run("hold minecraft:air");
            host.run("click 60 64 60");
            assertInstanceOf(AlchemyMenu.class, host.player.f_36096_, TestHost.output());
        } finally {
            host.player.m_6915_();
            // Clears both layers of the 5x5 box, core and fences included, with flags 3.
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    host.level.m_7731_(core.m_7918_(x, -1, z), Blocks.f_50016_.m_49966_(), 3);
                    host.level.m_7731_(core.m_7918_(x, 0, z), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }

    @Test
    void giveHoldAndUnknownIds() {
        Launcher host = TestHost.get();
        host.run("/give Dev teldavo_cultivation:low_spirit_stone 70");
        // The count is summed over the whole inventory, so 70 passes however the stones were split
        // into stacks.
        assertEquals(70, host.player.m_150109_().m_18947_(ForgeRegistries.ITEMS.getValue(
                new net.minecraft.resources.ResourceLocation("teldavo_cultivation", "low_spirit_stone"))));
        TestHost.output();
        host.run("/give Dev teldavo_cultivation:no_such_item");
        host.run("/summon teldavo_cultivation:no_such_entity");
        String out = TestHost.output();
        // Neither unknown id stops the run; both errors must appear in the same drained output.
        assertTrue(out.contains("Unknown item") && out.contains("Unknown entity"), out);
    }

    @Test
    void aModLivingTypeWithNoAttributeSetCannotMakeACreature() {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new net.minecraft.resources.ResourceLocation("teldavo_cultivation", "wandering_cultivator"));
        net.minecraft.world.entity.ai.attributes.AttributeSupplier attributes = type.defaultAttributes();
        // Takes the type's default attributes away; the finally block restores them so later tests
        // can still create cultivators.
        type.setDefaultAttributes(null);
        try {
            // Creating an entity of the type must then throw IllegalStateException.
            assertThrows(IllegalStateException.class, () -> type.m_20615_(TestHost.get().level));
        } finally {
            type.setDefaultAttributes(attributes);
        }
    }
}
