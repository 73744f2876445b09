/*
 * Covers SectCombatHandler's rules for fights around sect members. They include offensive-effect
 * targeting, cancelling attacks on sect mates, favour loss after a landed hit, tolerance of
 * intercepted contacts, target setting, creative players, revenge bookkeeping on death, and
 * rallying mates against an outsider. Tests build entities with mob and npc, register them through
 * SectSavedData, and either post Forge events or call the handler's static entry points. Sect
 * seeds 4711 to 4715 give each test its own sect.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import org.junit.jupiter.api.Test;

class SectCombatHandlerTest {
    /**
     * The empty body makes an anonymous subclass, needed because Mob is abstract; the result is a
     * living target that is not a cultivator NPC, placed two blocks toward -x from the player.
     */
    private static Mob mob(Launcher host) {
        Mob mob = new Mob(new EntityType<Mob>(), host.level) {
        };
        host.level.m_7967_(mob);
        mob.m_6034_(host.player.m_20185_() - 2.0D, host.player.m_20186_(), host.player.m_20189_());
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
            // While the player keeps immunity, canTargetOffensiveEffect refuses the registered
            // fellow but allows the unregistered stranger.
            assertFalse(SectCombatHandler.canTargetOffensiveEffect(host.player, fellow));
            assertTrue(SectCombatHandler.canTargetOffensiveEffect(host.player, stranger));
            // The attack on the fellow is stopped by cancelling the event on the bus, not by any
            // call from the test.
            LivingAttackEvent attack = new LivingAttackEvent(fellow, new DamageSource(null, host.player), 1.0F);
            MinecraftForge.EVENT_BUS.post(attack);
            assertTrue(attack.isCanceled());
            sects.setSameSectImmunity(host.player, false);
            // Once immunity is dropped, the same fellow becomes a valid target for offensive
            // effects.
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

    /**
     * Adds an NPC to the level two blocks toward +x from the player, so player, mobs and NPCs
     * stand close together.
     */
    private static WanderingCultivatorEntity npc(Launcher host) {
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(), host.level);
        host.level.m_7967_(npc);
        npc.m_6034_(host.player.m_20185_() + 2.0D, host.player.m_20186_(), host.player.m_20189_());
        return npc;
    }

    @Test
    void aLandedHitCostsStandingWithTheVictimItsSectMatesAndDoublyItsDisciples() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 4712L,
                BlockPos.f_121853_, false, 32);
        WanderingCultivatorEntity victim = npc(host);
        WanderingCultivatorEntity peer = npc(host);
        WanderingCultivatorEntity disciple = npc(host);
        try {
            // The peer joins before the elder, so no elder takes him as disciple: a plain sect mate.
            sects.registerNpcMember(peer, sect.id, SectRole.OUTER_DISCIPLE, BlockPos.f_121853_, null, null, null);
            sects.registerNpcMember(victim, sect.id, SectRole.ELDER, BlockPos.f_121853_, null, null, null);
            // The disciple is registered with the victim's UUID, which ties it to the elder.
            sects.registerNpcMember(disciple, sect.id, SectRole.DIRECT_DISCIPLE, BlockPos.f_121853_, null,
                    victim.m_20148_(), null);
            // All three start at 200 favour, so the losses read directly: the elder and the plain
            // mate fall by 40 to 160, and the elder's direct disciple falls by 100.
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {victim, peer, disciple}) {
                npc.setFavorabilityToward(host.player, 200);
            }
            // The true flag stands for a hit that landed, as the target test further down shows.
            assertTrue(SectCombatHandler.handleVerifiedNpcAttack(victim, host.player, true));
            assertEquals(160, victim.getFavorabilityToward(host.player));
            assertEquals(160, peer.getFavorabilityToward(host.player));
            assertEquals(100, disciple.getFavorabilityToward(host.player));
        } finally {
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {victim, peer, disciple}) {
                sects.removeMember(npc.m_20148_());
                npc.m_146870_();
            }
        }
    }

    @Test
    void interceptedContactsAreToleratedThriceAndTheFourthCountsAsAnAttack() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        DamageSource contact = new DamageSource(null, host.player);
        // TOLERATED_CONTACTS interceptions leave the NPC not hostile. The next one, the fourth
        // when the constant is 3, makes it personally hostile.
        for (int i = 0; i < SectCombatHandler.TOLERATED_CONTACTS; i++) {
            SectCombatHandler.notifyEquipmentInterception(npc, contact);
        }
        assertFalse(npc.isPersonallyHostileTo(host.player));
        SectCombatHandler.notifyEquipmentInterception(npc, contact);
        assertTrue(npc.isPersonallyHostileTo(host.player));
        npc.m_146870_();
    }

    @Test
    void aLandedHitLeavesTheTargetToTheHurtAndAnUnhurtOneSetsIt() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        try {
            // A landed hit (true) leaves the target unset, for the hurt handling to deal with,
            // while a hit that did not land (false) sets the player as target. Both calls return
            // true.
            assertTrue(SectCombatHandler.handleVerifiedNpcAttack(npc, host.player, true));
            assertEquals(null, npc.m_5448_());
            assertTrue(SectCombatHandler.handleVerifiedNpcAttack(npc, host.player, false));
            assertEquals(host.player, npc.m_5448_());
        } finally {
            npc.m_146870_();
        }
    }

    @Test
    void aCreativePlayerStartsNothing() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        // The test sets this flag to make the player creative and clears it in finally, so later
        // tests see a normal player.
        host.player.m_150110_().f_35937_ = true;
        try {
            assertFalse(SectCombatHandler.handleVerifiedNpcAttack(npc, host.player, true));
            assertFalse(npc.isPersonallyHostileTo(host.player));
        } finally {
            host.player.m_150110_().f_35937_ = false;
            npc.m_146870_();
        }
    }

    @Test
    void killingAMemberBooksABloodFeudButTheSectsOwnEnforcementDoesNot() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 4713L,
                BlockPos.f_121853_, false, 32);
        WanderingCultivatorEntity elder = npc(host);
        WanderingCultivatorEntity victim = npc(host);
        WanderingCultivatorEntity thief = npc(host);
        try {
            sects.registerNpcMember(elder, sect.id, SectRole.ELDER, BlockPos.f_121853_, null, null, null);
            sects.registerNpcMember(victim, sect.id, SectRole.OUTER_DISCIPLE, BlockPos.f_121853_, null, null, null);
            sects.registerNpcMember(thief, sect.id, SectRole.OUTER_DISCIPLE, BlockPos.f_121853_, null, null, null);
            // The elder killing a member of its own sect counts as the sect's own enforcement and
            // books no revenge. The player killing a member books one entry against the player's
            // UUID.
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(thief, new DamageSource(null, elder)));
            assertEquals(0, sects.revengeCountForGameTest(sect.id, elder.m_20148_()));
            MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(null, host.player)));
            assertEquals(1, sects.revengeCountForGameTest(sect.id, host.player.m_20148_()));
        } finally {
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {elder, victim, thief}) {
                sects.removeMember(npc.m_20148_());
                npc.m_146870_();
            }
        }
    }
    @Test
    void aLandedHitOnAMemberRalliesItsLoadedSectMatesAgainstTheOutsider() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        BlockPos center = new BlockPos(380_100, 64, 10);
        // This sect's center is far from the spawn point the other sects use, and both members are
        // registered there.
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 4715L, center, false, 32);
        WanderingCultivatorEntity victim = npc(host);
        WanderingCultivatorEntity mate = npc(host);
        Mob outsider = mob(host);
        try {
            sects.registerNpcMember(victim, sect.id, SectRole.OUTER_DISCIPLE, center, null, null, null);
            sects.registerNpcMember(mate, sect.id, SectRole.GUARD_DISCIPLE, center, null, null, null);
            // The outsider is a plain mob with no membership, so the landed hit on the victim
            // rallies the guard mate: both its collective defense target id and its target become
            // the outsider.
            assertTrue(victim.m_6469_(new DamageSource(null, outsider), 1.0F));
            assertEquals(outsider.m_20148_(), mate.sectCollectiveDefenseTargetIdForGameTest());
            assertEquals(outsider, mate.m_5448_());
        } finally {
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {victim, mate}) {
                sects.removeMember(npc.m_20148_());
                npc.m_146870_();
            }
            outsider.m_146870_();
        }
    }

    @Test
    void anNpcsDirectAttackOnASectMateIsStoppedWhileItKeepsItsImmunity() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        SectSavedData.SectRecord sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 4714L,
                new BlockPos(204_030, 64, 10), false, 32);
        WanderingCultivatorEntity attacker = npc(host);
        WanderingCultivatorEntity mate = npc(host);
        try {
            sects.registerNpcMember(attacker, sect.id, SectRole.MASTER, BlockPos.f_121853_, null, null, null);
            sects.registerNpcMember(mate, sect.id, SectRole.OUTER_DISCIPLE, BlockPos.f_121853_, null, null, null);
            // The attacker holds the MASTER role and the target is an outer disciple of the same
            // sect, yet the attack is still cancelled.
            LivingAttackEvent attack = new LivingAttackEvent(mate, new DamageSource(null, attacker), 1.0F);
            MinecraftForge.EVENT_BUS.post(attack);
            assertTrue(attack.isCanceled());
        } finally {
            for (WanderingCultivatorEntity npc : new WanderingCultivatorEntity[] {attacker, mate}) {
                sects.removeMember(npc.m_20148_());
                npc.m_146870_();
            }
        }
    }
}
