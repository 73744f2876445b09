/*
 * Game tests for the Qingqiu fire rain spell. Each test builds a prepared demon fox player, drives
 * real casting and projectile calls on the test level, and asserts on the results. Every test gets
 * its player from player() and runs its steps inside try, with clean() in finally. pass() comes
 * after that block, so cleanup runs whether the body completes or throws, and the foxfire and fake
 * player of one test do not linger into the next.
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
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FoxRain1649GameTests {
    /**
     * The UUID suffix is 164900 + i, zero-padded to twelve digits, so slot 3 yields 000000164903
     * and each test has its own player. The data is set to demon race, Qingqiu fox bloodline,
     * human form and the learned fire rain spell. Qi is filled to its maximum last, so Qi
     * comparisons in the tests start from a full pool.
     */
    private static ServerPlayer player(GameTestHelper h, int i) {
        ServerPlayer p = FrostMirrorArmorGameTestFixtures.fakePlayer(h, h.m_177100_(),
                String.format("00000000-0000-0000-0000-%012d", 164900 + i), "Rain" + i, new BlockPos(8, 6, 8), 0F);
        CultivationData d = FrostMirrorArmorGameTestFixtures.preparePlayer(h, p, 0L, Realm.BODY_INTEGRATION);
        d.setRace(Race.DEMON);
        d.setBloodline(BeastLineage.QINGQIU_FOX);
        d.setHumanForm(true);
        d.learnSpell(Spell.QINGQIU_FIRE_RAIN);
        d.setCurrentQi(d.getMaxQi());
        return p;
    }

    /**
     * Cancels the player's divine-art session first, then discards the foxfire the level query
     * returns around the player whose owner is p by identity, and finally hands the fake player to
     * the isolation hooks.
     */
    private static void clean(GameTestHelper h, ServerPlayer p) {
        QingqiuDivineArts.cancel(p);
        for (QingqiuFoxfireEntity s : h.m_177100_().m_6443_(QingqiuFoxfireEntity.class, p.m_20191_().m_82400_(96), s -> s.m_19749_() == p))
            s.m_146870_();
        GameTestEntityIsolationHooks.quarantineFakePlayer(h.m_177100_(), p);
    }

    /**
     * Logs the VERIFIED_TEST_PASS marker with the lowercase test name before finishing the test.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "foxRain1649")
    public static void foxRain1649ImmediatePaidAdmissionAndCancel(GameTestHelper h) {
        ServerPlayer p = player(h, 1);
        try {
            CultivationData d = CultivationCapability.get(p).orElseThrow();
            // Qi before the cast, for checking that the first cast debits it.
            double qi = d.getCurrentQi();
            h.m_246336_(CastSpellPacket.tryExecuteActiveSpell(p, Spell.QINGQIU_FIRE_RAIN), "Real paid player admission");
            List<QingqiuFoxfireEntity> shots = h.m_177100_().m_6443_(QingqiuFoxfireEntity.class,
                    p.m_20191_().m_82400_(14), s -> s.m_19749_() == p);
            // The cast must already have produced exactly six shots owned by p within 14 of the
            // player, each marked isRain with a positive f_82480_ component, in the same call that
            // admitted the cast.
            h.m_246336_(shots.size() == 6 && shots.stream().allMatch(s -> s.isRain() && s.m_20184_().f_82480_ > 0),
                    "First six shots already moving in admission tick");
            h.m_246336_(d.getCurrentQi() < qi, "Actual Qi debit");
            // The Qi after the first debit. The rejected retry below must leave it exactly equal,
            // so a refused cast while busy costs nothing.
            double paid = d.getCurrentQi();
            h.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(p, Spell.QINGQIU_FIRE_RAIN)
                    && d.getCurrentQi() == paid, "Busy retries do not debit");
            QingqiuDivineArts.cancel(p);
            // Twenty tick events are fed straight to QingqiuDivineArts.tick after cancel. The
            // count must still be exactly six, the count from admission, so any wave the cancelled
            // session still emitted would show as extra shots.
            for (int i = 0; i < 20; i++) QingqiuDivineArts.tick(new LivingEvent.LivingTickEvent(p));
            h.m_246336_(h.m_177100_().m_6443_(QingqiuFoxfireEntity.class,
                    p.m_20191_().m_82400_(14), s -> s.m_19749_() == p).size() == 6,
                    "Canceled session cannot emit delayed waves");
        } finally { clean(h, p); }
        pass(h, "foxrain1649immediatepaidadmissionandcancel");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "foxRain1649")
    public static void foxRain1649GravityReflectionAndReload(GameTestHelper h) {
        ServerPlayer p = player(h, 2);
        try {
            // A single rain shot launched from the eye with motion (.5, .6, 0). The 10 and .4F are
            // passed as given.
            QingqiuFoxfireEntity s = QingqiuFoxfireEntity.launchRain(h.m_177100_(), p, p.m_146892_(),
                    new Vec3(.5, .6, 0), 10, .4F);
            h.m_246336_(s != null, "Real ballistic entity admitted");
            s.m_8119_();
            h.m_246336_(s.m_20186_() > p.m_20188_() && s.m_20184_().f_82480_ < .6,
                    "Immediate ascent under gravity");
            // The motion is overwritten with (-.5, -.7, 0), as a deflection would do. After one
            // tick the x part must stay negative and the y part must fall below -.7, so the shot
            // keeps the new direction instead of steering back.
            s.m_20256_(new Vec3(-.5, -.7, 0));
            s.m_8119_();
            h.m_246336_(s.m_20184_().f_82479_ < 0 && s.m_20184_().f_82480_ < -.7,
                    "Deflection direction remains authoritative");
            // The shot is saved mid-flight and loaded into a fresh entity. The velocities must
            // match within 1e-9, and the next tick must lower both coordinates, so the reload
            // continues the reflected path.
            CompoundTag tag = new CompoundTag();
            s.m_20240_(tag);
            QingqiuFoxfireEntity copy = ModEntities.QINGQIU_FOXFIRE.get().m_20615_(h.m_177100_());
            copy.m_20258_(tag);
            h.m_246336_(copy.isRain() && copy.m_20184_().m_82554_(s.m_20184_()) < 1e-9,
                    "Midflight save restores current velocity");
            copy.m_5602_(p);
            Vec3 before = copy.m_20182_();
            copy.m_8119_();
            h.m_246336_(copy.m_20185_() < before.f_82479_ && copy.m_20186_() < before.f_82480_,
                    "Reload continues reflected descent rather than relaunch");
            // The copy is never added to the level, so it is discarded here directly instead of
            // relying on clean().
            copy.m_146870_();
        } finally { clean(h, p); }
        pass(h, "foxrain1649gravityreflectionandreload");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "foxRain1649")
    public static void foxRain1649CapacityRejectsWithoutQiLoss(GameTestHelper h) {
        ServerPlayer p = player(h, 3);
        try {
            // Thirty-two rain launches must each be admitted, filling the owner's live projectile
            // limit before the spell cast is tried.
            for (int i = 0; i < 32; i++) h.m_246336_(QingqiuFoxfireEntity.launchRain(h.m_177100_(), p,
                    p.m_146892_(), new Vec3(.5,.5,0), 1, .4F) != null, "Fill actual live projectile capacity");
            CultivationData d = CultivationCapability.get(p).orElseThrow();
            double before = d.getCurrentQi();
            h.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(p, Spell.QINGQIU_FIRE_RAIN),
                    "Capacity denies cast");
            // A refused cast must leave Qi unchanged and leave no busy session behind.
            h.m_246336_(d.getCurrentQi() == before && !QingqiuDivineArts.busy(p),
                    "Rejected cast has no payment or session");
        } finally { clean(h, p); }
        pass(h, "foxrain1649capacityrejectswithoutqiloss");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "foxRain1649")
    public static void foxRain1649FirstSegmentHitsWall(GameTestHelper h) {
        ServerPlayer p = player(h, 4);
        Vec3 eye = p.m_146892_();
        // The wall cell sits 0.7 along x from the eye, the direction of the shot, and its previous
        // state is kept for restoring.
        BlockPos wall = BlockPos.m_274446_(eye.m_82520_(.7,0,0));
        BlockState previous = h.m_177100_().m_8055_(wall);
        try {
            h.m_177100_().m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            QingqiuFoxfireEntity s = QingqiuFoxfireEntity.launchRain(h.m_177100_(), p, eye,
                    new Vec3(.8,.1,0), 1, .4F);
            h.m_246336_(s != null, "Admitted at owner's eye");
            s.m_8119_();
            h.m_246336_(s.m_213877_(), "First outward segment consumes projectile at solid wall");
            // Besides removing the shot, the hit must leave an owned foxfire marked isImpact
            // within 14 of the player.
            h.m_246336_(!h.m_177100_().m_6443_(QingqiuFoxfireEntity.class,
                    p.m_20191_().m_82400_(14), q -> q.m_19749_() == p && q.isImpact()).isEmpty(),
                    "Wall contact creates genuine impact effect");
        } finally {
            // The wall is restored before clean(), so later tests see the original block.
            h.m_177100_().m_7731_(wall, previous, 3);
            clean(h, p);
        }
        pass(h, "foxrain1649firstsegmenthitswall");
    }
}
