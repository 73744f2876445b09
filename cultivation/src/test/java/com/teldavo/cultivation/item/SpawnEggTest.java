/*
 * Places a block far from other positions. For each egg id it holds that egg through a host
 * command and clicks the block. It expects an entity of the matching type at the block's x centre
 * and one block up, with the held egg stack left empty. The block is set back to air at the end.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import host.Launcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Each of the mod's creature spawn eggs, clicked on a block, makes its creature there. */
class SpawnEggTest {
    private static final String[] EGGS = {"baishe", "bai_suzhen", "huangshulang", "jiaoren", "jinyu_xuanhuang", "maoyao",
            "qinglong", "qingxiao_yulin", "shiyuan_guyan", "shuangya_xuelang", "taibei_linghe", "taotie", "xuanting_suanni",
            "xuanyuan_longgui", "xuan_gui"};

    @Test
    void eachEggClickedOnABlockMakesItsCreature() {
        Launcher host = TestHost.get();
        host.run("/setblock 95000 63 20 minecraft:nether_bricks");
        try {
            for (String egg : EGGS) {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new net.minecraft.resources.ResourceLocation("teldavo_cultivation", egg));
                host.run("hold teldavo_cultivation:" + egg + "_spawn_egg");
                host.run("click 95000 63 20");
                // If no entity of the type is found, made stays null. The next assertion then
                // compares the type with null and prints the host output, so the failure names the
                // egg before the position reads run.
                Entity made = host.level.entities().stream().filter(e -> e.m_6095_() == type).findFirst().orElse(null);
                assertEquals(type, made == null ? null : made.m_6095_(), egg + ": " + TestHost.output());
                assertEquals(95000.5, made.m_20185_(), egg);
                assertEquals(64.0, made.m_20186_(), egg);
                assertEquals(0, host.player.m_21205_().m_41613_(), egg + ": the egg is used up");
            }
        } finally {
            host.level.m_7731_(new net.minecraft.core.BlockPos(95000, 63, 20), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
