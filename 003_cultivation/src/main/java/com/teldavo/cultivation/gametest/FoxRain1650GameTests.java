/*
 * Game tests for Qingqiu barrage shots, the charged fox fire cannon, and rain target acquisition.
 * They use the same player setup, cleanup and pass logging as the 1649 tests, with "Barrage" names
 * and a 100 search radius in clean(). Tests whose final checks sit in a callback passed to
 * h.m_177306_ do not wrap the method in finally. Instead they clean up inside the callback's
 * finally and in a catch that rethrows. A setup that succeeds therefore leaves the player,
 * entities and blocks in place for the callback, while a failing setup still restores them.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.QingqiuDivineArts;
import com.teldavo.cultivation.entity.QingqiuFoxfireEntity;
import com.teldavo.cultivation.entity.QingqiuRainGuidance;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.LinkedHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Fox fire barrage, cannon and targeting tests. Player UUID suffixes start at 165000, apart from
 * FoxRain1649GameTests' 164900.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FoxRain1650GameTests {
    /**
     * Same preparation as the 1649 tests: demon fox in human form with fire rain learned and full
     * Qi. The UUID suffix is 165000 + i, so slot 2 ends in 000000165002.
     */
    private static ServerPlayer player(GameTestHelper h, int i) {
        ServerPlayer p = FrostMirrorArmorGameTestFixtures.fakePlayer(h, h.m_177100_(),
                String.format("00000000-0000-0000-0000-%012d", 165000 + i), "Barrage" + i,
                new BlockPos(8, 6, 8), 0F);
        CultivationData d = FrostMirrorArmorGameTestFixtures.preparePlayer(h, p, 0L, Realm.BODY_INTEGRATION);
        d.setRace(Race.DEMON);
        d.setBloodline(BeastLineage.QINGQIU_FOX);
        d.setHumanForm(true);
        d.learnSpell(Spell.QINGQIU_FIRE_RAIN);
        d.setCurrentQi(d.getMaxQi());
        return p;
    }

    /**
     * Cancels any session, discards foxfire owned by p found within the player's box grown by 100,
     * then quarantines the fake player.
     */
    private static void clean(GameTestHelper h, ServerPlayer p) {
        QingqiuDivineArts.cancel(p);
        for (QingqiuFoxfireEntity s : h.m_177100_().m_6443_(
                QingqiuFoxfireEntity.class, p.m_20191_().m_82400_(100), e -> e.m_19749_() == p))
            s.m_146870_();
        GameTestEntityIsolationHooks.quarantineFakePlayer(h.m_177100_(), p);
    }

    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "foxRain1650")
    public static void foxRain1650HostilePriorityAndAllyExclusion(GameTestHelper h) {
        ServerPlayer p = player(h, 1);
        ServerLevel level = h.m_177100_();
        Cow cow = EntityType.f_20557_.m_20615_(level);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        ServerScoreboard scoreboard = level.m_6188_();
        // The team is created before try, so the finally block can remove it on every path.
        PlayerTeam team = scoreboard.m_83492_("barrage1650");
        try {
            cow.m_21557_(true); zombie.m_21557_(true);
            // Along the facing direction (0, 0, 1), the cow stands 5 blocks ahead and the zombie
            // 12, so distance alone would favour the cow.
            cow.m_20219_(p.m_20182_().m_82520_(0, 0, 5));
            zombie.m_20219_(p.m_20182_().m_82520_(0, 0, 12));
            h.m_246336_(level.m_7967_(cow) && level.m_7967_(zombie), "Actual targets enter the level");
            QingqiuFoxfireEntity shot = QingqiuFoxfireEntity.launchBarrage(
                    level, p, p.m_146892_(), new Vec3(0,0,1), 1);
            // acquire must return the zombie, so hostility ranks above nearness.
            h.m_246336_(shot != null && QingqiuRainGuidance.acquire(level, shot, p,
                    new Vec3(0,0,1)) == zombie, "Hostile beats closer neutral");
            // Joining p and the zombie to one team makes the zombie an ally, and the next acquire
            // must fall back to the cow.
            scoreboard.m_6546_(p.m_6302_(), team);
            scoreboard.m_6546_(zombie.m_6302_(), team);
            h.m_246336_(QingqiuRainGuidance.acquire(level, shot, p, new Vec3(0,0,1)) == cow,
                    "Allied hostile is excluded");
            // The zombie is still allied, and the cow moves to z -5, opposite the search direction
            // (0, 0, 1). acquire must then return null instead of turning back toward the caster.
            cow.m_20219_(p.m_20182_().m_82520_(0, 0, -5));
            h.m_246336_(QingqiuRainGuidance.acquire(level, shot, p, new Vec3(0,0,1)) == null,
                    "No homing behind caster");
        } finally {
            scoreboard.m_83475_(team); cow.m_146870_(); zombie.m_146870_(); clean(h, p);
        }
        pass(h, "foxrain1650hostilepriorityandallyexclusion");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "foxRain1650", m_177042_ = 40)
    public static void foxRain1650ReservedCannonAndReloadCancel(GameTestHelper h) {
        ServerPlayer p = player(h, 2);
        ServerLevel level = h.m_177100_();
        try {
            // Thirty-one barrage shots are admitted and the thirty-second is refused. Barrage
            // launches therefore stop one short of the thirty-two rain shots the 1649 capacity
            // test admits, and that remaining slot is taken by chargeCannon just after.
            for (int i = 0; i < 31; i++) h.m_246336_(QingqiuFoxfireEntity.launchBarrage(
                    level, p, p.m_146892_(), new Vec3(0,0,1), 1) != null, "Actual barrage capacity");
            h.m_246336_(QingqiuFoxfireEntity.launchBarrage(level, p, p.m_146892_(),
                    new Vec3(0,0,1), 1) == null, "Reserve last slot");
            QingqiuFoxfireEntity cannon = QingqiuFoxfireEntity.chargeCannon(level, p, p.m_146892_(), 10);
            h.m_246336_(cannon != null && cannon.isCharging(), "Cannon admits into reserved slot");
            // The charging cannon is saved and the original discarded, so only the loaded copy
            // carries the charge when it is added back to the level.
            CompoundTag nbt = new CompoundTag(); cannon.m_20240_(nbt); cannon.m_146870_();
            QingqiuFoxfireEntity loaded = ModEntities.QINGQIU_FOXFIRE.get().m_20615_(level);
            loaded.m_20258_(nbt); loaded.m_5602_(p);
            h.m_246336_(level.m_7967_(loaded), "Charged save enters level for cancellation");
            // The callback, scheduled with 3L, requires the loaded charge to have been removed, so
            // a charge restored from a save never fires later.
            h.m_177306_(3L, () -> { try {
                h.m_246336_(loaded.m_213877_(), "A saved charge cannot replay on a later server tick");
                pass(h, "foxrain1650reservedcannonandreloadcancel");
            } finally { clean(h, p); } });
        } catch (Throwable t) { clean(h, p); throw t; }
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "foxRain1650", m_177042_ = 40)
    public static void foxRain1650WideCannonHitsOffsetWall(GameTestHelper h) {
        ServerPlayer p = player(h, 3);
        ServerLevel level = h.m_177100_();
        // The wall sits 1 block sideways and 7 ahead of the eye, off the exact ray of a shot
        // released along (0, 0, 1).
        BlockPos wall = BlockPos.m_274446_(p.m_146892_().m_82520_(1, 0, 7));
        BlockState old = level.m_8055_(wall);
        try {
            level.m_7731_(wall, Blocks.f_50080_.m_49966_(), 3);
            QingqiuFoxfireEntity cannon = QingqiuFoxfireEntity.chargeCannon(level, p, p.m_146892_(), 1);
            h.m_246336_(cannon != null, "Actual cannon admitted");
            cannon.releaseCannon(new Vec3(0,0,1));
            h.m_177306_(5L, () -> { try {
                // The cannon must be gone, and an owned foxfire marked both isCannon and isImpact
                // must lie within 2 of the point built from the wall position, so the sideways
                // reach of the shot caught the wall.
                h.m_246336_(cannon.m_213877_(), "Wide sweep catches the wall beside the centre ray");
                h.m_246336_(!level.m_6443_(QingqiuFoxfireEntity.class,
                        p.m_20191_().m_82400_(20), s -> s.m_19749_() == p && s.isCannon()
                        && s.isImpact() && s.m_20182_().m_82554_(Vec3.m_82512_(wall)) < 2)
                        .isEmpty(), "Genuine cannon impact at the offset wall");
                pass(h, "foxrain1650widecannonhitsoffsetwall");
            } finally { level.m_7731_(wall, old, 3); clean(h, p); } });
        } catch (Throwable t) { level.m_7731_(wall, old, 3); clean(h, p); throw t; }
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "foxRain1650")
    public static void foxRain1650ObstructedArchRejectsWithoutPayment(GameTestHelper h) {
        ServerPlayer p = player(h, 4);
        ServerLevel level = h.m_177100_();
        // The roof row is built from the block at the eye position. The loop below fills the 3 by
        // 3 square centred on it, nine cells, recording each old state before overwriting it.
        BlockPos roof = BlockPos.m_274446_(p.m_146892_()).m_7494_();
        LinkedHashMap<BlockPos, BlockState> old = new LinkedHashMap<>();
        try {
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                BlockPos pos = roof.m_7918_(x, 0, z); old.put(pos, level.m_8055_(pos));
                level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            }
            CultivationData d = CultivationCapability.get(p).orElseThrow();
            long qi = d.getCurrentQi();
            // With that ceiling above, the fire rain cast must be refused.
            h.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(p, Spell.QINGQIU_FIRE_RAIN),
                    "Arch cannot appear through a low solid ceiling");
            // The refusal must leave Qi exactly as it was and no busy session.
            h.m_246336_(d.getCurrentQi() == qi && !QingqiuDivineArts.busy(p),
                    "Rejected origin has no debit or session");
        } finally { old.forEach((at, state) -> level.m_7731_(at, state, 3)); clean(h, p); }
        pass(h, "foxrain1650obstructedarchrejectswithoutpayment");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "foxRain1650", m_177042_ = 40)
    public static void foxRain1650CannonDealsDamageAndBurns(GameTestHelper h) {
        ServerPlayer p = player(h, 5);
        ServerLevel level = h.m_177100_();
        Cow victim = EntityType.f_20557_.m_20615_(level);
        try {
            // The cow is placed 12 blocks ahead along the release direction (0, 0, 1), and its
            // attribute and health are both raised to 1024.
            victim.m_21557_(true); victim.m_20242_(true);
            victim.m_20219_(p.m_20182_().m_82520_(0,0,12));
            victim.m_21051_(Attributes.f_22276_).m_22100_(1024);
            victim.m_21153_(1024F);
            h.m_246336_(level.m_7967_(victim), "Real damage target admitted");
            QingqiuFoxfireEntity cannon = QingqiuFoxfireEntity.chargeCannon(level, p, p.m_146892_(), 10);
            h.m_246336_(cannon != null, "Real damaging cannon admitted");
            cannon.releaseCannon(new Vec3(0,0,1));
            h.m_177306_(10L, () -> { try {
                // The check needs health below 984F, meaning more than 40 lost out of 1024, and
                // m_20094_ above zero, which the message ties to ignition by the hit.
                h.m_246336_(cannon.m_213877_() && victim.m_21223_() < 984F,
                        "Real cannon hurt applies substantial damage");
                h.m_246336_(victim.m_20094_() > 0, "Successful spell hit ignites its victim");
                pass(h, "foxrain1650cannondealsdamageandburns");
            } finally { victim.m_146870_(); clean(h, p); } });
        } catch (Throwable t) { victim.m_146870_(); clean(h, p); throw t; }
    }
}
