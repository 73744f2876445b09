/*
 * Tests the turtle beast (XuanGuiEntity) through four cases: a bite whose damage is partly
 * reflected back at the attacker, the shell closing on the first hit, a save taken partway through
 * its death, and the armour shards its loot table yields when it is killed. Every case builds its
 * turtles through the spawn helper at its own far-off coordinates. Each case discards what it
 * spawned in a finally block and then ticks the host once.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class XuanGuiEntityTest {
    /**
     * Creates a turtle from its registered type, places it at the given x and z at height 70, runs
     * the spawn setup with the SPAWN_EGG spawn type and null extra data, and adds it to the level.
     */
    private static XuanGuiEntity spawn(Launcher host, double x, double z) {
        XuanGuiEntity turtle = ModEntities.XUAN_GUI.get().m_20615_(host.level);
        turtle.m_6034_(x, 70.0D, z);
        turtle.m_6518_(host.level, host.level.m_6436_(turtle.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
        host.level.m_7967_(turtle);
        return turtle;
    }

    @Test
    void aBiteOnAnArmouredTargetThatHitsBackEndsTheAttackCleanly() {
        Launcher host = TestHost.get();
        // The two turtles stand 1.5 blocks apart on the same line, so the bite has its target
        // within reach.
        XuanGuiEntity attacker = spawn(host, 12040.5D, 50.5D);
        XuanGuiEntity target = spawn(host, 12042.0D, 50.5D);
        // The agility side-step (a chance roll) is barred so the bite and its reflection both land:
        // the target's meridians are frozen, and the attacker carries a rider (a mount never side-steps).
        ItemEntity rider = new ItemEntity(host.level, 12040.5D, 71.5D, 50.5D, new ItemStack(Items.f_42581_));
        try {
            target.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
            host.level.m_7967_(rider);
            // The mounting call must succeed for the side-step bar described above to hold, so it
            // is asserted rather than assumed.
            assertTrue(rider.m_7998_(attacker, true));
            float targetBefore = target.m_21223_();
            float attackerBefore = attacker.m_21223_();
            assertTrue(attacker.beginAttackForGameTest(XuanGuiEntity.AnimationTrack.BITE, target));
            // The output is read once and discarded before ticking, so the later check looks only
            // at what these 20 ticks print.
            TestHost.output();
            host.tick(20);
            // A tick that threw inside entity code would show up as this text in the output rather
            // than fail the test directly.
            assertFalse(TestHost.output().contains("Entity tick failed"));
            assertTrue(target.m_21223_() < targetBefore, "the bite lands");
            assertTrue(attacker.m_21223_() < attackerBefore, "the armour reflects part of it");
            // After 20 ticks the bite has finished: no attack is still running and the bite
            // cooldown has started.
            assertFalse(attacker.hasActiveAttack());
            assertTrue(attacker.biteCooldown() > 0);
        } finally {
            rider.m_146870_();
            attacker.m_146870_();
            target.m_146870_();
            host.tick(1);
        }
    }

    @Test
    void theFirstHitClosesTheShellAndIsHalved() {
        Launcher host = TestHost.get();
        XuanGuiEntity turtle = spawn(host, 12046.5D, 50.5D);
        try {
            float before = turtle.m_21223_();
            // A 10-point hit on a turtle whose shell is open must land and also retract the shell.
            assertTrue(turtle.m_6469_(new DamageSource(null, null), 10.0F));
            assertTrue(turtle.isRetracted());
            float lost = before - turtle.m_21223_();
            // The loss must be positive and no more than 10 times SHELL_DAMAGE_MULTIPLIER, with
            // 0.001 of slack for float rounding.
            assertTrue(lost > 0.0F && lost <= 10.0F * XuanGuiEntity.SHELL_DAMAGE_MULTIPLIER + 1.0E-3F, "lost " + lost);
            // A NaN damage amount must be refused rather than applied.
            assertFalse(turtle.m_6469_(new DamageSource(null, null), Float.NaN));
            // The turtle is passed as its own target; the bite must be refused because the shell
            // is closed.
            assertFalse(turtle.beginAttackForGameTest(XuanGuiEntity.AnimationTrack.BITE, turtle), "no attack from inside the shell");
        } finally {
            turtle.m_146870_();
            host.tick(1);
        }
    }

    @Test
    void aSaveTakenMidDeathLoadsBackDyingAsFarAsItWas() {
        Launcher host = TestHost.get();
        XuanGuiEntity dying = spawn(host, 215_060.5D, 10.5D);
        // This second turtle is never added to the level; it only receives the saved data.
        XuanGuiEntity restored = ModEntities.XUAN_GUI.get().m_20615_(host.level);
        try {
            dying.m_21153_(0.0F);
            dying.m_6667_(host.level.m_269111_().m_269264_());
            // Eleven manual ticks advance the death by exactly 11, which the restored copy must
            // report.
            for (int tick = 0; tick < 11; tick++) dying.m_8119_();
            // The dying turtle is written into a fresh tag and read straight into the restored
            // one, so nothing else touches the state in between.
            restored.m_20258_(dying.m_20240_(new CompoundTag()));
            assertEquals(11, restored.f_20919_);
            assertEquals(XuanGuiEntity.AnimationTrack.DEATH, restored.primaryAnimationTrack());
        } finally {
            dying.m_146870_();
            host.tick(1);
        }
    }

    @Test
    void aKilledXuanGuiDropsItsLootTablesArmourShards() {
        Launcher host = TestHost.get();
        XuanGuiEntity turtle = spawn(host, 300_010.5D, 50.5D);
        try {
            // The field is zeroed before the hit so that the single 10,000-point blow applies in
            // full.
            turtle.f_19802_ = 0;
            turtle.m_6469_(new DamageSource(null, null), 10_000.0F);
            // The shards are kept on the body for its corpse.
            java.util.List<ItemStack> shards = com.teldavo.cultivation.event.BeastCorpseHandler.claimHuntDrops(turtle,
                    com.teldavo.cultivation.registry.ModItems.XUAN_ARMOR_SHARD.get(), 64);
            assertTrue(turtle.m_21224_());
            assertEquals(1, shards.size(), "its loot table rolls once on death");
            // Because the claim asks for up to 64, the whole roll is returned: a single stack of 1
            // to 3 shards.
            assertTrue(shards.get(0).m_41613_() >= 1 && shards.get(0).m_41613_() <= 3);
        } finally {
            turtle.m_146870_();
            host.tick(1);
        }
    }
}
