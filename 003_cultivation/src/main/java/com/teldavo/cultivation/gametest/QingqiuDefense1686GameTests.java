/*
 * Game tests that send real damage calls at settlement NPCs, then check which NPCs turn on the
 * attacking fake player and which stay out. Each test builds a Fixture, which spawns a demon-race
 * fake player holding a linked sect token. The Fixture then spawns mortal wandering cultivators,
 * each tagged with a QingqiuSettlement compound holding site, region, home, id and role.
 * Fixture.hit lands a player attack and asserts that QingqiuDefenseHandler recorded a defense. The
 * tests then read targets and pursuit or attack checks, with cases for projectiles, lethal hits,
 * spectator mode and respawn.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.QingqiuDefenseHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class QingqiuDefense1686GameTests {
    /**
     * Batch name shared by every test here, so they run as one group.
     */
    private static final String BATCH = "qingqiuDefense1686";
    /**
     * Label passed with the player and each spawned NPC to
     * GameTestEntityIsolationHooks.markFixture.
     */
    private static final String TAG = "teldavo_gametest:qingqiu_defense_1686";

    /**
     * Logs a VERIFIED_TEST_PASS line with the test name, then completes the test through the
     * helper, so the log shows which tests reached their end.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    /**
     * Per-test state: the helper, its level, one fake player and the packed site position. The
     * constructor runs first; npc() and hit() read site and player from it.
     */
    private static final class Fixture {
        final GameTestHelper h;
        final ServerLevel level;
        final FakePlayer player;
        /**
         * Packed absolute position of relative block (5,3,5). npc() writes it as Region for every
         * NPC and, by default, as Site too; the token is linked to the same block.
         */
        final long site;

        Fixture(GameTestHelper h) {
            this.h = h;
            this.level = h.m_177100_();
            // Converts the relative block to an absolute one and packs it into a long, so it can
            // be compared with settlement tags.
            this.site = h.m_177449_(new BlockPos(5, 3, 5)).m_121878_();
            this.player = new FakePlayer(level,
                    new GameProfile(UUID.randomUUID(), "Qingqiu1686")) {
                @Override
                public boolean m_6673_(DamageSource source) {
                    return false;
                }
            };
            player.m_20219_(h.m_177449_(new BlockPos(2, 3, 2)).m_252807_());
            // Fails fixture setup at once if the player has no cultivation capability. Race,
            // identity and soul state set here are the baseline; the first test overwrites race in
            // a loop.
            CultivationData d = CultivationCapability.get(player).orElseThrow();
            d.setRace(Race.DEMON);
            d.setIdentityId("qingqiu_village_kin");
            d.setSoulState(false);
            // Gives the player a token linked to the site, so every test runs with a token holder.
            player.m_150109_().m_36054_(SectTokenItem.createLinked(
                    level, BlockPos.m_122022_(site), "Fixture", "", true, 1));
            GameTestEntityIsolationHooks.markFixture(h, player, TAG);
            TalismanFixtureLifecycle.track(h, player);
            level.m_8834_(player);
        }

        /**
         * Spawns one settlement NPC offset along x from (5,3,5). For example, offset 70 puts it at
         * relative (75,3,5), 70 blocks from the victim at offset 0. role and atSite go into its
         * settlement tag.
         */
        WanderingCultivatorEntity npc(int offset, QingqiuRole role, long atSite) {
            WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
            // Checked before any use, so a missing registry entry fails with a clear message.
            h.m_246336_(npc != null, "NPC registry");
            BlockPos pos = h.m_177449_(new BlockPos(5, 3, 5)).m_7918_(offset, 0, 0);
            npc.m_20219_(pos.m_252807_());
            // The forced tag given to spawn setup pins the realm to mortal; setRealmForGameTest
            // then sets it again directly.
            CompoundTag forced = new CompoundTag();
            forced.m_128359_("forcedRealmId", Realm.MORTAL.id());
            npc.m_6518_(level, level.m_6436_(pos),
                    MobSpawnType.COMMAND, null, forced);
            npc.setRealmForGameTest(Realm.MORTAL);
            npc.setQingqiuRole(role);
            npc.makeEphemeralForGameTest();
            npc.m_21557_(true);
            npc.m_20242_(true);
            // By default the NPC has zero qi, so nothing can absorb damage. The shield test raises
            // it to 100000.
            npc.setCombatQiForGameTest(0L, 1000L);
            npc.saturateTechniquesForGameTest(List.of());
            // Empties every equipment slot, so results don't depend on what spawn setup handed
            // out.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                npc.m_8061_(slot, ItemStack.f_41583_);
            }
            npc.m_35311_().m_6211_();
            // Restores full health after setup, so later health comparisons start from the
            // maximum.
            npc.m_21153_(npc.m_21233_());
            // Region is always the fixture site, while Site comes from atSite. A different atSite
            // therefore gives the same region but another settlement. Home is the NPC's own packed
            // position.
            CompoundTag family = new CompoundTag();
            family.m_128356_("Site", atSite);
            family.m_128356_("Region", site);
            family.m_128356_("Home", pos.m_121878_());
            family.m_128362_("Id", npc.m_20148_());
            family.m_128359_("Role", role.name());
            npc.getPersistentData().m_128365_("QingqiuSettlement", family);
            GameTestEntityIsolationHooks.markFixture(h, npc, TAG);
            TalismanFixtureLifecycle.track(h, npc);
            // Fails the test if the level refuses to add the NPC.
            h.m_246336_(level.m_7967_(npc), "Original NPC admitted");
            // Favor toward the player is set to 1000, so every test shows whether protection
            // overrides high favor.
            npc.setFavorabilityToward(player, 1000);
            return npc;
        }

        void hit(WanderingCultivatorEntity victim) {
            victim.f_19802_ = 0;
            // A plain player-attack source for 1.0 damage, so the defense is triggered through the
            // normal damage path.
            victim.m_6469_(level.m_269111_().m_269075_(player), 1.0F);
            h.m_246336_(QingqiuDefenseHandler.isDefending(victim, player),
                    "Real hit entered Qingqiu defense");
        }

        /**
         * Writes the mother's UUID into the daughter's existing settlement tag, so the daughter
         * must come from npc() first.
         */
        void family(WanderingCultivatorEntity daughter, WanderingCultivatorEntity mother) {
            daughter.getPersistentData().m_128469_("QingqiuSettlement")
                    .m_128362_("Mother", mother.m_20148_());
        }
    }

    /** Neither race, token, identity nor favor suppresses the mother's protection. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177042_ = 100)
    public static void qingqiu1686_all_races_token_favor_and_mother(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // Each race gets a fresh daughter and mother, removed at the end of the loop, so targets
        // from one race cannot carry into the next.
        for (Race race : Race.values()) {
            CultivationCapability.get(f.player).orElseThrow().setRace(race);
            WanderingCultivatorEntity daughter = f.npc(0, QingqiuRole.DAUGHTER, f.site);
            WanderingCultivatorEntity mother = f.npc(70, QingqiuRole.MISTRESS, f.site);
            f.family(daughter, mother);
            f.hit(daughter);
            h.m_246336_(daughter.m_5448_() == f.player && mother.m_5448_() == f.player,
                    "Race " + race + ": token/identity/favor cannot suppress exact mother's protection");
            // The mother was never hit herself, so her target must come from the borrowed defense,
            // not her own injury record.
            h.m_246336_(mother.m_21188_() != f.player,
                    "Helper has borrowed target, not fake injury");
            daughter.m_146870_();
            mother.m_146870_();
        }
        pass(h, "qingqiu1686_all_races_token_favor_and_mother");
    }

    /** Nearby witnesses and same-site guards react; other sites and unaffiliated NPCs stay out. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177042_ = 100)
    public static void qingqiu1686_local_residents_distant_guards_site_boundary(GameTestHelper h) {
        Fixture f = new Fixture(h);
        WanderingCultivatorEntity victim = f.npc(0, QingqiuRole.RESIDENT, f.site);
        // Distances from the victim: merchant 8, resident 72, guard 96, other-site guard 10,
        // unaffiliated 6. The resident at 72 is excluded while the guard at 96 joins, so role
        // decides reach, not distance alone.
        WanderingCultivatorEntity near = f.npc(8, QingqiuRole.MERCHANT, f.site);
        WanderingCultivatorEntity far = f.npc(72, QingqiuRole.RESIDENT, f.site);
        WanderingCultivatorEntity guard = f.npc(96, QingqiuRole.GUARD, f.site);
        // Only 10 blocks away, but its Site is site+100 while Region matches, so this checks the
        // settlement boundary.
        WanderingCultivatorEntity otherSite = f.npc(10, QingqiuRole.GUARD, f.site + 100L);
        WanderingCultivatorEntity ordinary = f.npc(6, QingqiuRole.NONE, f.site);
        f.hit(victim);
        h.m_246336_(near.m_5448_() == f.player && guard.m_5448_() == f.player,
                "Witness and far same-site guard react");
        h.m_246336_(guard.canPursueCombatTarget(f.player),
                "Verified guard assignment extends pursuit beyond mortal sense");
        // Pursuit and damage are checked apart: the far guard may chase but cannot attack from 96
        // blocks.
        h.m_246336_(!guard.canAttackCombatTarget(f.player),
                "Dispatch does not grant out-of-range damage");
        h.m_246336_(far.m_5448_() == null && otherSite.m_5448_() == null && ordinary.m_5448_() == null,
                "Distant civilian, another same-clan settlement and unaffiliated NPC are excluded");
        // Guard and merchant share a settlement, so offensive effects between them must be
        // refused.
        h.m_246336_(!SectCombatHandler.canApplyOffensiveEffect(guard, near),
                "Support spells cannot hit own clan");
        pass(h, "qingqiu1686_local_residents_distant_guards_site_boundary");
    }

    /** Qi Shield absorbs all body damage, but the offensive contact still alarms kin. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177042_ = 100)
    public static void qingqiu1686_full_qi_shield_still_raises_alarm(GameTestHelper h) {
        Fixture f = new Fixture(h);
        WanderingCultivatorEntity victim = f.npc(0, QingqiuRole.ELDER, f.site);
        WanderingCultivatorEntity guard = f.npc(70, QingqiuRole.GUARD, f.site);
        // Raised realm, a learned Qi Shield and 100000 qi let the shield take the whole hit.
        // Health is then compared for exact equality, and qi must have dropped.
        victim.setRealmForGameTest(Realm.TRUE_IMMORTAL);
        victim.learnSectRewardSpell(Spell.QI_SHIELD);
        victim.setCombatQiForGameTest(100000L, 100000L);
        float health = victim.m_21223_();
        long qi = victim.getCurrentQi();
        f.hit(victim);
        h.m_246336_(victim.m_21223_() == health && victim.getCurrentQi() < qi,
                "Real hit completely paid by Qi shield");
        h.m_246336_(guard.m_5448_() == f.player,
                "No body damage is still an actual attack");
        pass(h, "qingqiu1686_full_qi_shield_still_raises_alarm");
    }

    /** Arrow damage must resolve to the shooting player. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177042_ = 100)
    public static void qingqiu1686_projectile_resolves_owner(GameTestHelper h) {
        Fixture f = new Fixture(h);
        WanderingCultivatorEntity victim = f.npc(0, QingqiuRole.DAUGHTER, f.site);
        WanderingCultivatorEntity mother = f.npc(70, QingqiuRole.MISTRESS, f.site);
        f.family(victim, mother);
        Arrow arrow = new Arrow(f.level, f.player);
        // The source takes the arrow as direct cause and the player as owner, so the handler must
        // follow it back to the player.
        victim.m_6469_(f.level.m_269111_().m_269418_(arrow, f.player), 1.0F);
        h.m_246336_(mother.m_5448_() == f.player && victim.m_5448_() == f.player,
                "Projectile attack recruits against real player owner");
        pass(h, "qingqiu1686_projectile_resolves_owner");
    }

    /** A lethal hit on the daughter still recruits her mother. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177042_ = 100)
    public static void qingqiu1686_lethal_daughter_hit_still_defends(GameTestHelper h) {
        Fixture f = new Fixture(h);
        WanderingCultivatorEntity victim = f.npc(0, QingqiuRole.DAUGHTER, f.site);
        WanderingCultivatorEntity mother = f.npc(70, QingqiuRole.MISTRESS, f.site);
        f.family(victim, mother);
        // Builds a source of a registered damage type with the player as attacker. Float.MAX_VALUE
        // makes the hit lethal whatever health the daughter has.
        DamageSource fatal = new DamageSource(f.level.m_9598_()
                .m_175515_(Registries.f_268580_).m_246971_(DamageTypes.f_286979_), f.player);
        victim.m_6469_(fatal, Float.MAX_VALUE);
        // Either outcome counts: the daughter is dead, or she has entered the NPC soul state.
        h.m_246336_(!victim.m_6084_() || victim.isNpcSoulState(),
                "Lethal contact reached corpse/soul path");
        h.m_246336_(mother.m_5448_() == f.player,
                "Terminal body hit still recruits mother for non-human murderer");
        pass(h, "qingqiu1686_lethal_daughter_hit_still_defends");
    }

    /** Turning the attacker into a spectator releases the borrowed defense. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177042_ = 100)
    public static void qingqiu1686_invalidated_target_releases_helpers(GameTestHelper h) {
        Fixture f = new Fixture(h);
        WanderingCultivatorEntity victim = f.npc(0, QingqiuRole.RESIDENT, f.site);
        WanderingCultivatorEntity guard = f.npc(60, QingqiuRole.GUARD, f.site);
        f.hit(victim);
        // Spectator mode is switched on right after the alarm. The check waits 25 ticks, inside
        // the 100-tick limit, so the handler has time to drop the defense.
        f.player.m_143403_(GameType.SPECTATOR);
        h.m_177306_(25L, () -> {
            h.m_246336_(!QingqiuDefenseHandler.isDefending(guard, f.player)
                            && guard.m_5448_() == null,
                    "Spectator transition expires borrowed defense instead of pinning AI to stale target");
            pass(h, "qingqiu1686_invalidated_target_releases_helpers");
        });
    }

    /** Hitting an unaffiliated NPC or merely entering with a token starts no aggression. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177042_ = 100)
    public static void qingqiu1686_unprovoked_favor_policy_unchanged(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // A NONE-role NPC is hit directly; with high favor it must not target the player.
        WanderingCultivatorEntity npc = f.npc(0, QingqiuRole.NONE, f.site);
        npc.m_6469_(f.level.m_269111_().m_269075_(f.player), 1.0F);
        h.m_246336_(npc.m_5448_() == null,
                "Unrelated NPC's established high-favor policy is unchanged");
        // Spawned after that hit and never attacked itself. Being near a token holder must start
        // no defense.
        WanderingCultivatorEntity qingqiu = f.npc(5, QingqiuRole.RESIDENT, f.site);
        h.m_246336_(!QingqiuDefenseHandler.isDefending(qingqiu, f.player)
                        && qingqiu.m_5448_() == null,
                "Entering with a token does not start unprovoked aggression");
        pass(h, "qingqiu1686_unprovoked_favor_policy_unchanged");
    }

    /** Respawning clears borrowed defense but keeps the victim's own injury memory. */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH,
            m_177042_ = 100)
    public static void qingqiu1686_respawn_clears_borrowed_not_personal_threat(GameTestHelper h) {
        Fixture f = new Fixture(h);
        WanderingCultivatorEntity victim = f.npc(0, QingqiuRole.RESIDENT, f.site);
        WanderingCultivatorEntity guard = f.npc(60, QingqiuRole.GUARD, f.site);
        f.hit(victim);
        // The respawn handler is called directly with a respawn event for the same fake player, so
        // the UUID stays identical.
        QingqiuDefenseHandler.respawn(new PlayerEvent
                .PlayerRespawnEvent(f.player, false));
        h.m_246336_(!QingqiuDefenseHandler.isDefending(guard, f.player)
                        && guard.m_5448_() == null,
                "A quick respawn with the same player UUID cannot inherit the old alarm");
        // The victim's own last attacker must survive the cleanup; only the guard's borrowed
        // defense is cleared.
        h.m_246336_(victim.m_21188_() == f.player,
                "Cleanup did not erase the actual victim's injury memory");
        pass(h, "qingqiu1686_respawn_clears_borrowed_not_personal_threat");
    }
}
