/*
 * The first test registers a cave record at a far-off box, moves the player near it, ticks one
 * hermit spawn interval and reads the hermit through the record's owner id. It saves that hermit
 * to a tag, loads the tag into a new entity, and checks that the cave key, the box, the home
 * restriction and the home position all survive. The second test builds a hermit at the true
 * immortal realm with qi flight, configures it for a box without any cave record, and after 20
 * ticks checks that it is not flying. Both tests undo what they changed in finally.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A cave's hermit is bound to its cave, keeps that binding through a save, and never takes to the air idle. */
class RogueCaveHermitBindingTest {
    @Test
    void aSeededHermitIsBoundToItsCaveAcrossSaveAndLoad() {
        Launcher host = TestHost.get();
        RogueCaveSavedData caves = RogueCaveSavedData.get(host.level);
        long key = 6_000_106_001L;
        // The player's start position is saved so finally can put the player back for the tests
        // that place things relative to the player.
        Vec3 home = host.player.m_20182_();
        WanderingCultivatorEntity hermit = null;
        try {
            caves.registerIfAbsent(RogueCaveSavedData.CaveRecord.fresh(key, "minecraft:overworld", new BoundingBox(106000, 60, 300, 106020, 80, 320),
                    new ResourceLocation("teldavo_cultivation", "rogue_cultivator_cave_3"), false, new BlockPos(106010, 70, 310), null, List.of()));
            // Box z runs from 300 to 320, so z 330.5 puts the player about ten blocks outside the
            // box and 20.5 blocks from its home position.
            host.player.m_6034_(106010.5, 70.0, 330.5);
            host.tick(RogueCaveHermitSpawnTicker.INTERVAL_TICKS);
            // The hermit is found only through the owner id the ticker stored on the record.
            hermit = (WanderingCultivatorEntity) host.level.m_8791_(caves.peek(key).ownerId);
            CompoundTag saved = new CompoundTag();
            hermit.m_20240_(saved);
            // A bare entity type built from the constructor is enough to make a blank entity to
            // load the tag into.
            WanderingCultivatorEntity loaded = new WanderingCultivatorEntity(
                    new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
            loaded.m_20258_(saved);
            assertTrue(loaded.isRogueHermit() && loaded.hermitCaveKey() == key);
            // 106001, 61, 301 lies just inside the box's minimum corner, and x 106040 is 20 blocks
            // past its maximum x of 106020.
            assertTrue(loaded.hermitBoundsContains(new BlockPos(106001, 61, 301)) && !loaded.hermitBoundsContains(new BlockPos(106040, 70, 310)));
            // The restriction is checked on both the live hermit and the loaded copy, so a
            // restriction held only in memory would fail here.
            assertTrue(hermit.m_21536_() && loaded.m_21536_(), "the hermit is restricted to its home, also after loading");
            // The loaded home must equal the position given to the cave record.
            assertEquals(new BlockPos(106010, 70, 310), loaded.m_21534_());
        } finally {
            if (hermit != null) hermit.m_146870_();
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            // One tick after moving the player back, before the record is dropped.
            host.tick(1);
            caves.removeForGameTest(key);
        }
    }

    @Test
    void aFlyingRealmHermitStaysGroundedWhileIdle() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity hermit = new WanderingCultivatorEntity(
                new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        try {
            // The realm and the spell together give a hermit that can fly, which the next line
            // confirms before the idle check.
            hermit.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            hermit.learnSpell(Spell.QI_FLIGHT);
            assertTrue(hermit.canFly());
            hermit.m_6034_(106100.5, 70.0, 310.5);
            // Its own key and box, with no record behind them. The configuration alone is what is
            // being tested.
            hermit.configureRogueHermit(6_000_106_002L, new BoundingBox(106090, 60, 300, 106110, 80, 320), null);
            host.level.m_7967_(hermit);
            // Twenty ticks in the level give the hermit time to act before its flying state is
            // read.
            host.tick(20);
            assertFalse(hermit.m_20068_(), "an idle hermit does not cruise");
        } finally {
            hermit.m_146870_();
        }
    }
}
