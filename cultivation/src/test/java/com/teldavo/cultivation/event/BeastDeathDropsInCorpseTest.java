/*
 * Summons and kills a Xuan Gui through host commands. Within an eight-block box around the spot it
 * then expects no loose item entity and exactly one CorpseEntity, whose saved LootInventory names
 * the xuan armour shard. The spot is kept loaded first and the player is teleported four blocks
 * away. finally discards the corpses, Xuan Gui and items in the box and moves the player back.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A killed beast's death drops lie in its corpse, not beside it: the Xuan Gui's armour shards. */
class BeastDeathDropsInCorpseTest {
    @Test
    void aKilledXuanGuisShardsLieInItsCorpse() {
        Launcher host = TestHost.get();
        BlockPos at = new BlockPos(156_400, 64, 100);
        TestHost.keepLoaded(host.level, at, at);
        AABB around = new AABB(at).m_82400_(8.0D);
        Vec3 home = host.player.m_20182_();
        try {
            // Four blocks along x from where the beast is summoned.
            host.run("/tp Dev 156404.5 64 100.5");
            host.run("/summon teldavo_cultivation:xuan_gui 156400.5 64 100.5");
            host.run("/kill @e[type=teldavo_cultivation:xuan_gui,sort=nearest,limit=1]");
            // After 45 ticks, any drop must already be inside the corpse rather than lying beside
            // it.
            host.run("tick 45");
            assertTrue(host.level.m_45976_(ItemEntity.class, around).isEmpty(), "nothing fell beside the body");
            List<CorpseEntity> corpses = host.level.m_45976_(CorpseEntity.class, around);
            assertEquals(1, corpses.size(), "the beast left a corpse");
            // The corpse is saved into a fresh tag and its LootInventory is searched as text, so
            // the check does not depend on which slot holds the shards.
            CompoundTag saved = corpses.get(0).m_20240_(new CompoundTag());
            assertTrue(saved.m_128423_("LootInventory").toString().contains("teldavo_cultivation:xuan_armor_shard"),
                    "its shards are in the corpse: " + saved.m_128423_("LootInventory"));
        } finally {
            host.level.m_45976_(Entity.class, around).stream().filter(e -> e instanceof CorpseEntity || e instanceof XuanGuiEntity
                    || e instanceof ItemEntity).forEach(Entity::m_146870_);
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
