package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import org.junit.jupiter.api.Test;

class SectCombatHandlerTest {
    private static Mob mob(Launcher host) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        host.level.m_7967_(mob);
        return mob;
    }

    @Test
    void fellowMembersAreSparedUntilTheActorDropsItsSameSectImmunity() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 4711L,
                BlockPos.f_121853_, false, 32);
        Mob fellow = mob(host);
        Mob stranger = mob(host);
        try {
            assertTrue(sects.joinPlayer(host.player, sect.id, SectRole.OUTER_DISCIPLE));
            sects.registerNpcMember(fellow, sect.id, SectRole.OUTER_DISCIPLE, BlockPos.f_121853_, null, null, null);
            assertFalse(SectCombatHandler.canTargetOffensiveEffect(host.player, fellow));
            assertTrue(SectCombatHandler.canTargetOffensiveEffect(host.player, stranger));
            LivingAttackEvent attack = new LivingAttackEvent(fellow, new DamageSource(null, host.player), 1.0F);
            MinecraftForge.EVENT_BUS.post(attack);
            assertTrue(attack.isCanceled());
            sects.setSameSectImmunity(host.player, false);
            assertTrue(SectCombatHandler.canApplyOffensiveEffect(host.player, fellow));
        } finally {
            sects.removeMember(host.player.m_20148_());
            sects.removeMember(fellow.m_20148_());
        }
    }

    @Test
    void nobodyTargetsItselfOffensively() {
        Launcher host = TestHost.get();
        assertFalse(SectCombatHandler.canTargetOffensiveEffect(host.player, host.player));
    }
}
