package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import com.teldavo.cultivation.event.NatalSwordHitBeams;
import com.teldavo.cultivation.event.NatalSwordSortieHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the natal sword. Every test removes its husks, NPCs and players in a finally
 * block so that no fixture entity is left behind when a check fails.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {
    private static final String ART = Technique.NATAL_SWORD_ART.id();

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void npcWithTheArtAndASwordCastsJinghongThroughTheSameHandler(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        var npc = npc(helper, level, Realm.GOLDEN_CORE, 8.5, 3.0, 8.5);
        // The NPC's sword comes from equipment slot 12; the resolve and tier checks below depend
        // on the iron sword being placed there.
        npc.trySetCultivationEquipmentSlot(12, new ItemStack(Items.f_42383_));
        // Combat qi is set to 5000 so the cast below is not refused for lack of qi.
        npc.setCombatQiForGameTest(5000L, 5000L);
        Husk husk = husk(helper, level, 8.5, 3.0, 15.5);
        tank(husk);
        // These checks run before the ticking lambda exists, so its finally block cannot clean up
        // yet; this catch discards the husk and NPC itself and then rethrows.
        try {
            helper.m_246336_(!NatalSwordNpcRules.resolveSword(npc).m_41619_(),
                    "formal natal iron sword resolves as the NPC natal sword");
            helper.m_246336_(NatalSwordNpcRules.tier(npc) == ItemTier.MID,
                    "golden core NPC = mid grade");
        } catch (RuntimeException exception) {
            discard(husk, npc);
            throw exception;
        }
        helper.m_246336_(npc.learnSectRewardTechnique(Technique.NATAL_SWORD_ART),
                "real NPC learns natal art");
        // The NPC goes through the same handler as players, aiming along its own look vector at
        // the husk.
        boolean cast = NatalSwordArtHandler.castNpc(npc, Spell.NATAL_SWORD_JINGHONG, husk, npc.m_20154_());
        helper.m_246336_(cast, "NPC cast goes through NatalSwordArtHandler.castNpc");
        NatalSwordEntity sword = NatalSwordBondService.activeStrike(npc);
        helper.m_246336_(sword != null && sword.serverMode() == NatalSwordEntity.Mode.JINGHONG,
                "NPC main sword entity");
        // This lambda runs every tick but returns early until the sword entity is removed. Damage
        // and the end reason are only read once the strike has finished.
        helper.m_177423_(() -> {
            if (!sword.m_213877_()) return;
            try {
                helper.m_246336_(husk.m_21223_() < husk.m_21233_(),
                        "NPC jinghong hit the husk (health " + husk.m_21223_() + ")");
                helper.m_246336_(sword.endReason() == NatalSwordEntity.EndReason.DOCKED,
                        "NPC sword docks too, got " + sword.endReason());
                pass(helper, "npcwiththeartandaswordcastsjinghongthroughthesamehandler");
            } finally {
                discard(husk, npc);
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void jinghongStrikesTheSameTargetOncePerPass(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 14, "NatalV2Once");
        bind(player, 100L);
        Husk husk = husk(helper, level, 8.5, 3.0, 15.5);
        tank(husk);
        face(player, 0.0f);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_JINGHONG),
                "jinghong casts against the husk in the cone");
        AtomicInteger ticks = new AtomicInteger();
        AtomicInteger firstHitTick = new AtomicInteger(-1);
        // A one-element array holds the first loss because the lambda can only capture effectively
        // final locals.
        float[] firstLoss = {0.0f};
        helper.m_177423_(() -> {
            int t = ticks.incrementAndGet();
            float loss = husk.m_21233_() - husk.m_21223_();
            // Loss is measured from max health, so the first tick with any loss marks the first
            // hit. The husk is tanked so that it survives long enough to be hit again.
            if (firstHitTick.get() < 0 && loss > 0.0f) {
                firstHitTick.set(t);
                firstLoss[0] = loss;
            }
            // The check waits five ticks after the first hit. For example, if the first hit lands
            // at tick 12 with a loss of 6.0, tick 17 must still show 6.0; any further loss would
            // mean a second hit in the same pass.
            if (firstHitTick.get() >= 0 && t >= firstHitTick.get() + 5) {
                try {
                    helper.m_246336_(Math.abs(loss - firstLoss[0]) < 0.01f,
                            "one pass hits the same target once: loss " + loss
                            + " five ticks after the first hit of " + firstLoss[0]);
                    pass(helper, "jinghongstrikesthesametargetonceperpass");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void riposteStabUsesTheRiposteDamage(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 15, "NatalV2Riposte");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        Husk husk = husk(helper, level, 8.5, 3.0, 10.5);
        tank(husk);
        face(player, 0.0f);
        // The 30.0f here must match the value given to riposteDamage below, because the riposte
        // damage is derived from it.
        helper.m_246336_(NatalSwordCommandHandler.start(level, player,
                data.getNatalSwordBondId(), data.getNatalTreasure(), 1, 2, 30.0f),
                "command starts");
        NatalSwordEntity leader = NatalSwordCommandHandler.leader(player);
        helper.m_246336_(leader != null, "leader entity");
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            // The command session is ticked before the counter advances, so guard and parry timing
            // follow the handler's own ticks.
            NatalSwordCommandHandler.tick(player, data);
            int t = ticks.incrementAndGet();
            // Guard starts at tick 10 and the parry is tested at tick 16, which gives the leader
            // six ticks to enter its guard orbit.
            if (t == 10) NatalSwordCommandHandler.handle(player,
                    NatalSwordCommandHandler.Action.GUARD_START, 0);
            if (t == 16) {
                try {
                    helper.m_246336_(leader.isGuarding(), "guard orbit before the parry");
                    // A synthetic 4.0 hurt event from the husk stands in for a frontal melee hit,
                    // so the parry is tested without waiting for real mob AI.
                    var hurt = new LivingHurtEvent(player,
                            level.m_269111_().m_269333_(husk), 4.0f);
                    NatalSwordCommandHandler.onLivingHurt(hurt);
                    helper.m_246336_(hurt.getAmount() < 4.0f, "the frontal melee hit is parried (amount "
                            + hurt.getAmount() + ")");
                    // LOCK is sent in the same tick as the parry so that it falls inside the parry
                    // window.
                    NatalSwordCommandHandler.handle(player,
                            NatalSwordCommandHandler.Action.LOCK, -1);
                    // LOCK inside the parry window turns into a riposte.
                    float expected = NatalSwordCommandRules.riposteDamage(30.0f);
                    helper.m_246336_(leader.serverPhase() == NatalSwordEntity.Phase.THRUST,
                            "LOCK inside the window ripostes (phase " + leader.serverPhase() + ")");
                    // Requiring expected > 30 ensures a riposte cannot pass by accident with the
                    // plain strike damage.
                    helper.m_246336_(expected > 30.0f
                            && Math.abs(leader.strikeDamageForGameTest() - expected) < 0.01f,
                            "the riposte stab reads the riposte damage " + expected
                            + " (strike damage " + leader.strikeDamageForGameTest() + ")");
                    pass(helper, "ripostestabusestheripostedamage");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaSkyLookKeepsAirCastingAndOnlyColdFormationRefundsThePaidOpener(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 16, "NatalV2Refund");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setSpellTerrainDestructionEnabled(false);
        dharmaCaster(helper, player);
        // The player is lifted 160 blocks above the level height value and pitched straight up, so
        // the ray runs through open air while the view points away from it.
        player.m_6034_(player.m_20185_(), level.m_151558_() + 160.0, player.m_20189_());
        player.m_146926_(-90.0f);
        try {
            helper.m_246336_(NatalSwordArtHandler.admitDharmaCharge(player, data),
                    "admission passes with the sword docked");
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data, 40L),
                    "the charge entity spawns with a paid opener of 40");
            NatalSwordEntity e = NatalSwordBondService.activeStrike(player);
            helper.m_246336_(e != null && e.paidOpenerQi() == 40L,
                    "the paid opener is recorded on the entity");
            // Air casting keeps the initial ray's inclination; looking up does not redirect it.
            data.setCurrentQi(100L);
            // The scale uses the 20 qi actually charged: a release of 60 minus the paid opener of
            // 40.
            double scale = NatalSwordArtRules.dharmaScale(20L, NatalSwordArtHandler.rankOf(player));
            NatalSwordChoreography.DharmaLaunch launch =
                    NatalSwordArtHandler.dharmaLaunch(level, player, e, scale);
            helper.m_246336_(launch != null && launch.rushDir().m_82554_(dharmaFixtureAxis()) < 1.0e-8,
                    "an unobstructed resident ray remains castable; looking up cannot redirect it");
            NatalSwordArtHandler.releaseDharma(player, 60L);
            // Air casting costs nothing extra and a lawful air release refunds nothing.
            helper.m_246336_(data.getCurrentQi() == 100L,
                    "air casting costs nothing extra and refunds nothing (qi "
                    + data.getCurrentQi() + ")");
            helper.m_246336_(e.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    && e.rushDirection().m_82554_(dharmaFixtureAxis()) < 1.0e-8
                    && e.chargedQi() == 20L,
                    "air casting keeps the original inclination and paid-opener-adjusted charge of 20");
            // The first entity is finished so the second beginDharmaCharge creates a new active
            // strike.
            e.finish();

            // A second charge checks the cold-formation rejection and its refund.
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data, 40L),
                    "a separate controller exercises the actual cold-formation rejection");
            NatalSwordEntity coldSword = NatalSwordBondService.activeStrike(player);
            Vec3 frozen = coldSword.cloudBaseTip();
            // The cold location is one million blocks away on x and z. The check below confirms it
            // is not resident, so the release there has to take the cold-formation path.
            Vec3 cold = player.m_20182_().m_82520_(1_000_000.0, 0.0, 1_000_000.0);
            helper.m_246336_(!ChunkResidency.isResident(level, BlockPos.m_274446_(cold)),
                    "cold owner location is not force-loaded by the fixture");
            player.m_6034_(cold.f_82479_, cold.f_82480_, cold.f_82481_);
            NatalSwordArtHandler.releaseDharma(player, 60L);
            // 100 + 40 = 140: only the paid opener comes back. A refund of the list price would
            // give 200, and a refund of the spent charge would give 120. The cloud tip must also
            // stay where it was frozen.
            helper.m_246336_(data.getCurrentQi() == 140L && coldSword.isReturning()
                    && coldSword.cloudBaseTip().m_82554_(frozen) < 1.0e-8,
                    "only unsafe cold formation refunds the paid 40, never list price 100 or the spent charge 20");
            pass(helper, "dharmaskylookkeepsaircastingandonlycoldformationrefundsthepaidopener");
        } finally {
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void commandModeHasNoAgeCapButStrikesStillDo(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 17, "NatalV2CmdAge");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        ServerPlayer other = player(helper, level, 18, "NatalV2StrikeAge");
        bind(other, 100L);
        Husk husk = husk(helper, level, 8.5, 3.0, 15.5);
        tank(husk);
        face(player, 0.0f);
        face(other, 0.0f);
        helper.m_246336_(NatalSwordCommandHandler.start(level, player,
                data.getNatalSwordBondId(), data.getNatalTreasure(), 1, 2, 30.0f),
                "command starts");
        NatalSwordEntity leader = NatalSwordCommandHandler.leader(player);
        helper.m_246336_(NatalSwordArtHandler.castPlayer(other, Spell.NATAL_SWORD_JINGHONG),
                "control strike casts");
        NatalSwordEntity strike = NatalSwordBondService.activeStrike(other);
        helper.m_246336_(leader != null && strike != null, "both swords exist");
        // Age both past the generic flight cap: the command sword must survive,
        // a flying strike sword still ends through MAX_AGE.
        leader.setAgeForGameTest(905);
        strike.setAgeForGameTest(905);
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            // Only the commanding player's session is ticked here; the other player's strike ages
            // out through its own entity tick.
            NatalSwordCommandHandler.tick(player, data);
            if (ticks.incrementAndGet() == 5) {
                try {
                    helper.m_246336_(!leader.m_213877_()
                            && NatalSwordCommandHandler.isCommanding(player),
                            "the command sword outlives the generic cap (removed="
                            + leader.m_213877_() + " end=" + leader.endReason() + ")");
                    helper.m_246336_(strike.m_213877_()
                            && strike.endReason() == NatalSwordEntity.EndReason.MAX_AGE,
                            "a jinghong past the cap still ends through MAX_AGE (" + strike.endReason() + ")");
                    pass(helper, "commandmodehasnoagecapbutstrikesstilldo");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                    cleanup(level, other);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 120)
    public static void sortiesNeverLaunchAtATargetBehindAWall(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 19, "NatalV2Wall");
        CultivationData data = bind(player, 100L);
        data.setSpellEnabled(Spell.NATAL_SWORD_RESONANCE, true);
        data.setCurrentQi(data.getMaxQi());
        // A stone wall across the whole corridor between the owner and the husk.
        for (int x = 3; x <= 14; x++) {
            for (int y = 3; y <= 7; y++) {
                helper.m_177245_(new BlockPos(x, y, 11), Blocks.f_50069_);
            }
        }
        // The husk stands at z 13.5, just past the wall at z 11, in the direction the player
        // faces.
        Husk husk = husk(helper, level, 8.5, 3.0, 13.5);
        tank(husk);
        husk.m_6710_(player); // the formal aggro link
        face(player, 0.0f);
        // Indices 0 through 4 are forced ready, so only the blocked line of sight can stop a
        // launch.
        for (int b = 0; b < 5; b++) {
            NatalSwordSortieHandler.forceReadyForGameTest(player, b);
        }
        // Qi is read after it was set to max, so any sortie cost would lower it.
        long qiBefore = data.getCurrentQi();
        AtomicBoolean launched = new AtomicBoolean();
        AtomicInteger ticks = new AtomicInteger();
        helper.m_177423_(() -> {
            NatalSwordSortieHandler.tickPlayer(player, data, level.m_46467_());
            if (NatalSwordSortieHandler.activeSortieCount(player) > 0) launched.set(true);
            // Sorties get 60 ticks to launch, well within the 120-tick limit.
            if (ticks.incrementAndGet() > 60) {
                try {
                    helper.m_246336_(!launched.get(),
                            "no sortie launches at a husk behind a stone wall");
                    helper.m_246336_(husk.m_21223_() >= husk.m_21233_(),
                            "the husk behind the wall is untouched (health " + husk.m_21223_() + ")");
                    helper.m_246336_(data.getCurrentQi() == qiBefore,
                            "no sortie, no Qi spent");
                    pass(helper, "sortiesneverlaunchatatargetbehindawall");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 40)
    public static void ownMountIsNeverHarmedByTheNatalSword(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 20, "NatalV2Mount");
        bind(player, 100L);
        Horse horse = EntityType.f_20457_.m_20615_(level);
        // A null entity fails the fixture here instead of causing a null pointer further on.
        if (horse == null) throw new IllegalStateException("horse type must create");
        Vec3 pos = helper.m_177227_(new Vec3(8.5, 3.0, 8.5));
        horse.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0f, 0.0f);
        horse.m_21557_(true);
        horse.m_21530_();
        // The horse is marked as a fixture before it is added to the level.
        GameTestEntityIsolationHooks.markFixture(helper, horse,
                "teldavo_gametest:natal_sword_v2_fixture");
        level.m_7967_(horse);
        Husk husk = husk(helper, level, 6.5, 3.0, 10.5);
        try {
            // The mount relation has to hold both ways before canHarm is asked about it.
            helper.m_246336_(player.m_7998_(horse, true) && horse.m_20363_(player),
                    "fixture: the player rides the horse");
            helper.m_246336_(!NatalSwordHitBeams.canHarm(level, player, horse),
                    "the owner's own mount is never a natal sword target");
            // The husk control shows that canHarm does return true, so the horse result above
            // comes from the mount rule.
            helper.m_246336_(NatalSwordHitBeams.canHarm(level, player, husk),
                    "control: a husk is");
            pass(helper, "ownmountisneverharmedbythenatalsword");
        } finally {
            // The player stops riding before the horse and player are removed.
            player.m_8127_();
            discard(horse, husk);
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void controlLocksBlockOpeningTheCommandMode(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 21, "NatalV2Lock");
        CultivationData data = bind(player, 100L);
        data.setCurrentQi(data.getMaxQi());
        face(player, 0.0f);
        try {
            // The 200-tick effect outlasts the 60-tick test limit, so it is still active when
            // TOGGLE is sent.
            player.m_7292_(new MobEffectInstance(ModEffects.MERIDIAN_FROZEN.get(), 200));
            NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.TOGGLE, 0);
            helper.m_246336_(!NatalSwordCommandHandler.isCommanding(player)
                    && !NatalSwordBondService.isAway(player),
                    "meridian frozen blocks Y: no command session, the sword stays docked");
            // Control: without the effect the very same Y opens the command mode —
            // so the prevention above is the effect, not a dead guard.
            player.m_21195_(ModEffects.MERIDIAN_FROZEN.get());
            NatalSwordCommandHandler.handle(player, NatalSwordCommandHandler.Action.TOGGLE, 0);
            helper.m_246336_(NatalSwordCommandHandler.isCommanding(player),
                    "control: without the lock the same Y opens the mode (qi "
                    + data.getCurrentQi() + ")");
            pass(helper, "controllocksblockopeningthecommandmode");
        } finally {
            // The control TOGGLE leaves a command sword out, so any active strike is finished
            // before the player is cleaned up.
            NatalSwordEntity e = NatalSwordBondService.activeStrike(player);
            if (e != null) e.finish();
            cleanup(level, player);
        }
    }

    private static CultivationData prepared(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setRealm(Realm.GOLDEN_CORE);
        data.setCurrentQi(Math.min(2000L, data.getMaxQi()));
        data.learnTechnique(ART);
        data.equipTechnique(ART);
        return data;
    }
}
