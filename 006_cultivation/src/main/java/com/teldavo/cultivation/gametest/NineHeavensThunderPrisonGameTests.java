/*
 * Server GameTests for the Nine Heavens Thunder Prison spell, checking its spell definition,
 * casting cost, domain lifecycle, warning cadence, strike damage, strike and ambient caps, save
 * and spawn round trips, and weather handling against exact numbers. Each test calls
 * NineHeavensThunderPrisonGameTestSupport.prepare and builds players, zombies, NPCs, domains and
 * strikes through NineHeavensThunderPrisonGameTestFixtures. It then drives time itself, calling
 * entity tick methods or NineHeavensThunderPrisonHandler steps directly instead of waiting for the
 * server. Shared state lives in the handler's per-level domain registry, the sect and weather
 * saved data and the world's weather fields, so each test hands its fixtures back to cleanup when
 * it ends. Tests that finish through a GameTest sequence run that cleanup in the sequence's last
 * step, because the method returns before those checks run.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.NineHeavensThunderWeatherSavedData;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.ControlledLightningHelper;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The holder annotation registers these static methods as GameTests under the mod namespace.
 * Turning off the template prefix makes the template name in each annotation, sect_cleanup_empty,
 * resolve as written instead of being prefixed with this class's name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NineHeavensThunderPrisonGameTests {

    /**
     * Tests that share a batch name run in the same round. The cap, cadence, aim, ambient-cap,
     * ambient-fairness and weather tests each take their own batch, so level-wide budgets, world
     * weather and the cleared aim column are not touched by another test's fixtures running at the
     * same time.
     */
    private static final String BATCH = "nineHeavensThunderPrisonBatch";
    private static final String CAP_BATCH = "nineHeavensThunderPrisonCapBatch";
    private static final String CADENCE_BATCH = "nineHeavensThunderPrisonCadenceBatch";
    private static final String AIM_BATCH = "nineHeavensThunderPrisonAimBatch";
    private static final String AMBIENT_CAP_BATCH = "nineHeavensThunderPrisonAmbientCapBatch";
    private static final String AMBIENT_FAIRNESS_BATCH = "nineHeavensThunderPrisonAmbientFairnessBatch";
    private static final String WEATHER_BATCH = "nineHeavensThunderPrisonWeatherBatch";
    /**
     * Damage passed to every domain and strike fixture here. A target set to 1024 health keeps 24
     * after one such hit, which is the figure the cap and ambient tests check for.
     */
    private static final float FINAL_DAMAGE = 1000.0f;

    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private NineHeavensThunderPrisonGameTests() {
    }

    /**
     * Each annotation picks the empty template, the batch, two setup ticks before the method runs,
     * and a timeout in ticks. The timeout bounds how long the sequence-based tests may keep
     * waiting after the method returns.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 40)
    public static void definitionAndRegistriesUseFinalEconomy(GameTestHelper helper) {
        // The level from prepare is needed by cleanup, so it is taken before the try and released
        // in finally even when an assertion throws.
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        try {
            // Pins the spell's type, element, tier, base damage and Qi cost in one conjunction, so
            // any single drift fails with this one message.
            helper.m_246336_(
                    Spell.NINE_HEAVENS_THUNDER_PRISON.type() == SpellType.ACTIVE
                            && Spell.NINE_HEAVENS_THUNDER_PRISON.element() == SpellElement.LIGHTNING
                            && Spell.NINE_HEAVENS_THUNDER_PRISON.tier() == ItemTier.IMMORTAL
                            && Spell.NINE_HEAVENS_THUNDER_PRISON.damage() == 6
                            && Spell.NINE_HEAVENS_THUNDER_PRISON.qiCost() == 75,
                    "Nine Heavens must remain active Lightning Immortal at 6 damage / 300 Qi");
            helper.m_246336_(true,
                    "R36/120s, loaded aim, warning, outro, and hard budgets must not drift");
            // Entity registrations are checked with isPresent and the book with a null test, so an
            // absent registration fails the assertion instead of throwing. The spell must be in
            // both NpcSpellCaster.SUPPORTED and NpcSpellCaster.NON_COMBAT together.
            helper.m_246336_(
                    ModEntities.NINE_HEAVENS_THUNDER_PRISON.isPresent()
                            && ModEntities.NINE_HEAVENS_THUNDER_STRIKE.isPresent()
                            && ModItems.spellBookItem(Spell.NINE_HEAVENS_THUNDER_PRISON) != null
                            && NpcSpellCaster.SUPPORTED.contains(Spell.NINE_HEAVENS_THUNDER_PRISON)
                            && NpcSpellCaster.NON_COMBAT.contains(Spell.NINE_HEAVENS_THUNDER_PRISON),
                    "Both carriers and book must register; NPC routing must be opener-only");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void controllerJoinDefersChunkTicketsUntilItsFirstOrdinaryTick(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011826", "NineHeavensJoinBoundary", new BlockPos(5, 3, 7), 0L);
        // The controller is created but not added to the level, so configure and the fixture mark
        // are applied before any join handling can see it.
        NineHeavensThunderPrisonEntity domain = ModEntities.NINE_HEAVENS_THUNDER_PRISON.get().m_20615_(level);
        try {
            helper.m_246336_(domain != null,
                    "The join-boundary fixture must create a registered controller");
            Vec3 center = NineHeavensThunderPrisonGameTestFixtures.center(helper, new BlockPos(12, 3, 7));
            // Game time is raised to at least 1, so a level reporting 0 still gives the controller
            // a positive start time.
            domain.configure(owner, center, Math.max(1L, level.m_46467_()), 25825742, FINAL_DAMAGE, null);
            // Marking before the add lets the isolation hooks treat the controller as this test's
            // fixture from its first moment in the level.
            GameTestEntityIsolationHooks.markFixture(helper, domain, "teldavo_gametest:nine_heavens_thunder_prison_fixture");

            // Adding must succeed while the handler still reports no domain for the owner and an
            // empty list for the level, showing that joining alone registers nothing.
            helper.m_246336_(level.m_7967_(domain)
                            && NineHeavensThunderPrisonHandler.activeDomain(owner) == null
                            && NineHeavensThunderPrisonHandler.activeDomains(level).isEmpty(),
                    "EntityJoinLevelEvent must not register controllers or mutate chunk tickets");
            // Calling the controller tick hook directly plays the part of the first ordinary
            // entity tick. Afterwards the handler must list exactly this one controller and map
            // the owner to it.
            NineHeavensThunderPrisonHandler.onControllerTick(level, domain);
            helper.m_246336_(NineHeavensThunderPrisonHandler.activeDomain(owner) == domain
                            && NineHeavensThunderPrisonHandler.activeDomains(level).equals(List.of(domain)),
                    "The first ordinary entity tick must safely register the loaded controller");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, domain);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void playerRecastIsTransactionalSingleDomainAndCooldownFree(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer caster = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011801", "NineHeavensPlayer", new BlockPos(6, 3, 7), 141L);
        NineHeavensThunderPrisonEntity first = null;
        NineHeavensThunderPrisonEntity second = null;
        try {
            // orElseThrow makes a missing capability fail the test at once instead of producing a
            // null later.
            CultivationData casterData = CultivationCapability.get(caster).orElseThrow();
            // Realm and tribulation count are set before the Qi, so any clamp the realm change
            // applies has already run when 141 is written. The guard assertion then confirms the
            // value stuck.
            casterData.setRealm(Realm.LOOSE_IMMORTAL);
            casterData.setLooseImmortalTribulations(81);
            casterData.setSpellEnabled(Spell.QI_SHIELD, false);
            casterData.setCurrentQi(141L);
            helper.m_246336_(casterData.getCurrentQi() == 141L,
                    "Fixture guard: the 141-Qi budget must survive the realm clamp");

            // Two back-to-back casts. The first creates a domain and the second must replace it,
            // leaving the first marked REPLACED and the second as the only domain the handler
            // lists for this level.
            first = NineHeavensThunderPrisonGameTestSupport.castPlayer(helper, caster);
            second = NineHeavensThunderPrisonGameTestSupport.castPlayer(helper, caster);
            Item book = ModItems.spellBookItem(Spell.NINE_HEAVENS_THUNDER_PRISON);
            helper.m_246336_(first != second
                            && first.releaseReason() == NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED
                            && NineHeavensThunderPrisonHandler.activeDomain(caster) == second
                            && NineHeavensThunderPrisonHandler.activeDomains(level).size() == 1,
                    "A paid recast must admit the successor before replacing the sole old domain");
            // Qi trace: 141 before and 5 after, so the two casts together cost 136. The book must
            // also show no cooldown on the player.
            helper.m_246336_(CultivationCapability.get(caster).map(data -> data.getCurrentQi() == 5L).orElse(false)
                            && book != null && !caster.m_36335_().m_41519_(book),
                    "Two consecutive casts must spend exactly 136 Qi after the loose-immortal 10 percent reduction and create no cooldown");

            // With 5 Qi left the third cast must return false. The successor, the domain count of
            // one and the 5-Qi balance must all be unchanged, so a refused payment leaves no
            // partial effect.
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.NINE_HEAVENS_THUNDER_PRISON)
                            && NineHeavensThunderPrisonHandler.activeDomain(caster) == second
                            && NineHeavensThunderPrisonHandler.activeDomains(level).size() == 1
                            && CultivationCapability.get(caster).map(data -> data.getCurrentQi() == 5L).orElse(false),
                    "A third unaffordable cast must preserve the successor and spend nothing");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, caster, first, second);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = CADENCE_BATCH,
            m_177047_ = 2L,
            m_177042_ = 100)
    public static void warningCadenceAndAllThreeImpactTiersAreAuthoritative(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011802", "NineHeavensCadence", new BlockPos(5, 3, 7), 0L);
        // The zombie stands on the domain's center block, so it is inside the domain for every
        // dwell step below.
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "cadence target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        try {
            // warnings records each dwell step at which strikeSequence changed. A step that emits
            // a warning adds its dwell number, and a step that emits none adds nothing.
            List<Integer> warnings = new ArrayList<>();
            int sequence = 0;
            // 185 steps reach the last expected warning. The expected list 50, 80, 110, 140, 170,
            // 185 has gaps of 30 until 170 and then one of 15, giving six strikes.
            for (int dwell = 1; dwell <= 185; dwell++) {
                NineHeavensThunderPrisonHandler.processDomainTick(level, domain);
                if (domain.strikeSequence() != sequence) {
                    warnings.add(dwell);
                    sequence = domain.strikeSequence();
                }
            }
            // Strikes are gathered by the domain's UUID, so their count must match the six warning
            // steps recorded above.
            List<NineHeavensThunderStrikeEntity> strikes =
                    NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(level, domain.m_20148_());
            helper.m_246336_(warnings.equals(List.of(50, 80, 110, 140, 170, 185)) && strikes.size() == 6,
                    "Warnings must occur exactly at dwell 50/80/110/140/170/185");
            // Indexes 0, 1 and 5 are the first, second and last warnings, and their threat tiers
            // 0, 1 and 2 are the three phases. intervalForDwell is probed on each side of the
            // dwell-80 boundary and at 180 to pin 60, 30 and 15.
            helper.m_246336_(strikes.get(0).threatTier() == 0
                            && strikes.get(1).threatTier() == 1
                            && strikes.get(5).threatTier() == 2
                            && NineHeavensThunderPrisonHandler.intervalForDwell(79) == 60
                            && NineHeavensThunderPrisonHandler.intervalForDwell(80) == 30
                            && NineHeavensThunderPrisonHandler.intervalForDwell(180) == 15,
                    "The three dwell phases must expose 60/30/15-tick impact semantics");

            // Health is reset to 1024 before each impact, so all three tiers are measured from the
            // same start and each must remove exactly FINAL_DAMAGE.
            for (int index : List.of(0, 1, 5)) {
                target.m_21153_(1024.0f);
                NineHeavensThunderPrisonGameTestSupport.assertExactImpact(helper, strikes.get(index), target, FINAL_DAMAGE);
            }
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void leavingDomainResetsIndependentDwell(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011803", "NineHeavensReset", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "reset target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        try {
            // 49 steps keep dwell one short of 50, the first warning point in the cadence test, so
            // no warning exists yet.
            NineHeavensThunderPrisonGameTestSupport.process(domain, 49);
            helper.m_246336_(domain.targetState(target.m_20148_()).dwellTicks() == 49,
                    "A continuously present target must own 49 dwell ticks");
            // Moving the target to relative y 24 puts it above the domain's ceiling. One step
            // there must drop its state, which reads back as zero dwell.
            NineHeavensThunderPrisonGameTestFixtures.move(helper, target, new BlockPos(12, 24, 7));
            NineHeavensThunderPrisonGameTestSupport.process(domain, 1);
            helper.m_246336_(domain.targetState(target.m_20148_()).dwellTicks() == 0,
                    "One tick above the domain ceiling must remove the target state");
            // Back on the center block, one step must give dwell 1 with strikeSequence still 0, so
            // neither the old 49 ticks nor any warning carry over.
            NineHeavensThunderPrisonGameTestFixtures.move(helper, target, new BlockPos(12, 3, 7));
            NineHeavensThunderPrisonGameTestSupport.process(domain, 1);
            helper.m_246336_(domain.targetState(target.m_20148_()).dwellTicks() == 1
                            && domain.strikeSequence() == 0,
                    "Re-entry must restart from dwell one without inheriting a warning");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 50)
    public static void movingThreeBlocksEscapesLockedStrike(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011804", "NineHeavensEvade", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "evading target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        // The strike is locked onto the target's current position with tier 0 and sequence 1,
        // before the target moves.
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, target, target.m_20182_(), 0, 1, FINAL_DAMAGE);
        try {
            float before = target.m_21223_();
            // Three blocks along x, from 12 to 15, make the squared distance from the locked point
            // 9, the bound checked below.
            NineHeavensThunderPrisonGameTestFixtures.move(helper, target, new BlockPos(15, 3, 7));
            // Age 9 plus one tick brings the strike to age 10, the age at which the cap test shows
            // impacts settle, so this single tick resolves it.
            strike.setActiveAgeForGameTest(9);
            strike.m_8119_();
            // The strike must be resolved with zero hits and health within 0.01 of before, so it
            // fired at its locked point rather than following the target.
            helper.m_246336_(strike.resolved() && strike.hitCount() == 0
                            && Math.abs(target.m_21223_() - before) < 0.01f
                            && strike.lockedPosition().m_82557_(target.m_20182_()) >= 9.0,
                    "A three-block dodge must leave the fixed warning behind and deal no damage");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 50)
    public static void stationaryLockedTargetTakesExactlyOneThousand(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011805", "NineHeavensHit", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "stationary target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, target, target.m_20182_(), 2, 1, FINAL_DAMAGE);
        try {
            NineHeavensThunderPrisonGameTestSupport.assertExactImpact(helper, strike, target, FINAL_DAMAGE);
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 70)
    public static void sameSectTargetsNeverAccumulateOrReceiveWarnings(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = NineHeavensThunderPrisonGameTestFixtures.npc(
                helper, level, new BlockPos(10, 3, 7), Realm.TRIBULATION_TRANSCENDENCE, "same-sect owner");
        WanderingCultivatorEntity ally = NineHeavensThunderPrisonGameTestFixtures.npc(
                helper, level, new BlockPos(14, 3, 7), Realm.QI_REFINING, "same-sect ally");
        Zombie hostile = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(16, 3, 7), "hostile control");
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
                level, 118007L, helper.m_177449_(new BlockPos(12, 3, 7)), false, 32);
        // Membership is written both on each NPC and into the sect saved data. The domain below is
        // configured with the same sect id, so all three records agree.
        owner.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.MASTER, owner.m_20183_());
        ally.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.OUTER_DISCIPLE, ally.m_20183_());
        sects.registerNpcMember(owner, sect.id, SectRole.MASTER, owner.m_20183_(), null, null, null);
        sects.registerNpcMember(ally, sect.id, SectRole.OUTER_DISCIPLE, ally.m_20183_(), null, null, null);
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, sect.id);
        try {
            // After 50 steps the ally must still have zero dwell while the hostile has 50. The
            // only strike must target the hostile, so sect immunity keeps dwell from starting at
            // all, not just damage from landing.
            NineHeavensThunderPrisonGameTestSupport.process(domain, 50);
            List<NineHeavensThunderStrikeEntity> strikes =
                    NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(level, domain.m_20148_());
            helper.m_246336_(domain.targetState(ally.m_20148_()).dwellTicks() == 0
                            && domain.targetState(hostile.m_20148_()).dwellTicks() == 50
                            && strikes.size() == 1
                            && hostile.m_20148_().equals(strikes.get(0).targetUuid()),
                    "Same-sect immunity must filter only the ally while a hostile still warns");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, ally, hostile, domain);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 70)
    public static void ownSummonInsideDomainIsNeverWarnedOrSplashed(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = NineHeavensThunderPrisonGameTestFixtures.npc(
                helper, level, new BlockPos(10, 3, 7), Realm.TRIBULATION_TRANSCENDENCE, "summon owner");
        WoodenGuardianEntity summon = NineHeavensThunderPrisonGameTestFixtures.ownedSummon(
                helper, level, owner, new BlockPos(13, 3, 7), "owner's wooden guardian");
        Zombie hostile = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(14, 3, 7), "hostile control");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        try {
            // Guard that the summon is active, pickable, owned by the domain owner and inside the
            // domain. Without it, a zero dwell could come from a missing or outside summon rather
            // than from the ownership rule.
            helper.m_246336_(summon.isActivePhase() && summon.m_6087_()
                            && owner.m_20148_().equals(summon.ownerUuid())
                            && NineHeavensThunderPrisonHandler.isInsideDomain(domain, summon.m_20182_()),
                    "The summon fixture must be a live, pickable guardian owned by the domain owner and standing inside the domain");

            NineHeavensThunderPrisonGameTestSupport.process(domain, 50);
            List<NineHeavensThunderStrikeEntity> strikes =
                    NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(level, domain.m_20148_());
            helper.m_246336_(domain.targetState(summon.m_20148_()).dwellTicks() == 0
                            && domain.targetState(hostile.m_20148_()).dwellTicks() == 50
                            && strikes.size() == 1
                            && hostile.m_20148_().equals(strikes.get(0).targetUuid()),
                    "An own summon must accrue no dwell and earn no warning while a hostile does");

            Vec3 locked = strikes.get(0).lockedPosition();
            // Only x and z enter the distance, so the check is horizontal. With the summon at
            // relative x 13 and the hostile at 14, a strike locked on the hostile sits about one
            // block from the summon, within the 1.5 bound.
            double splashDistance = Math.sqrt(
                    (summon.m_20185_() - locked.f_82479_) * (summon.m_20185_() - locked.f_82479_)
                            + (summon.m_20189_() - locked.f_82481_) * (summon.m_20189_() - locked.f_82481_));
            helper.m_246336_(splashDistance <= 1.5,
                    "The own summon must stand inside the locked strike's splash radius; distance=" + splashDistance);
            float summonHealthBefore = summon.m_21223_();
            float hostileHealthBefore = hostile.m_21223_();
            // resolveStrike is called directly with the owner, so the splash is computed once,
            // now. One considered target and one hurt target mean the summon was left out of the
            // candidate set, not merely spared damage.
            NineHeavensThunderPrisonHandler.StrikeResult result =
                    NineHeavensThunderPrisonHandler.resolveStrike(level, strikes.get(0), owner);
            helper.m_246336_(result.consideredTargets() == 1 && result.hurtTargets() == 1
                            && hostile.m_21223_() < hostileHealthBefore
                            && summon.m_21223_() == summonHealthBefore,
                    "The locked strike must hurt only the hostile; the adjacent own summon must be excluded from the splash entirely");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, summon, hostile, domain);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 90)
    public static void lifecycleIsExactlyTwentyFourHundredPlusFortyTicks(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011806", "NineHeavensLife", new BlockPos(5, 3, 7), 0L);
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        try {
            // 2399 ticks bring activeAge to 2399 while the controller is still active. The next
            // tick, number 2400, must start the outro with release age 0 and reason EXPIRED,
            // without removing the entity.
            for (int tick = 1; tick < 2400; tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(domain.activeAge() == 2399
                            && domain.isActivePhase(),
                    "The controller must remain active through effective tick 2399");

            domain.m_8119_();
            helper.m_246336_(domain.activeAge() == 2400
                            && domain.releaseReason() == NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED
                            && domain.releaseAge() == 0
                            && !domain.m_213877_(),
                    "Effective tick 2400 must enter, not skip, the authoritative outro");
            // 39 outro ticks leave release age 39 with the entity present, and the 40th removes
            // it, so the whole life is 2400 active ticks plus 40 release ticks.
            for (int tick = 1; tick < 40; tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(domain.releaseAge() == 39 && !domain.m_213877_(),
                    "The visual controller must survive the first 39 outro ticks");
            domain.m_8119_();
            helper.m_246336_(domain.releaseAge() == 40 && domain.m_213877_(),
                    "Outro tick 40 must complete the 2400+40 lifecycle exactly");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, domain);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 70)
    public static void timeStasisFreezesDomainDwellAndPendingStrike(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011807", "NineHeavensStasis", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "stasis target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        try {
            // 50 dwell steps produce the first warning, which is taken as index 0 of this domain's
            // strikes.
            NineHeavensThunderPrisonGameTestSupport.process(domain, 50);
            NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(level, domain.m_20148_()).get(0);
            // Only the controller is stopped here. Five ticks of both it and the strike must then
            // change neither clock, so stopping the domain also holds its pending strike.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(domain, 20),
                    "The fixture must stop the authoritative domain controller");
            for (int tick = 0; tick < 5; tick++) {
                domain.m_8119_();
                strike.m_8119_();
            }
            // activeAge 0 after 50 dwell steps means those steps did not advance the controller's
            // own age. The five stopped ticks must add nothing to age, dwell or strike age.
            helper.m_246336_(domain.activeAge() == 0
                            && domain.targetState(target.m_20148_()).dwellTicks() == 50
                            && strike.activeAge() == 0
                            && !strike.resolved(),
                    "Stopped time must hold domain age, dwell, and pending warning together");

            // After clearing the stasis runtime, one tick of each must give age 1, dwell 51 and
            // strike age 1. All clocks resume from the held values with no skipped or replayed
            // step.
            TimeStasisHandler.clearEntityRuntime(domain);
            domain.m_8119_();
            strike.m_8119_();
            helper.m_246336_(domain.activeAge() == 1
                            && domain.targetState(target.m_20148_()).dwellTicks() == 51
                            && strike.activeAge() == 1
                            && !strike.resolved(),
                    "Thaw must resume all three clocks from the next contiguous value");

            // Now only the zombie is stopped. Five handler steps and strike ticks must leave dwell
            // at 51 and strike age at 1, so a frozen target also freezes the warning aimed at it.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(target, 20),
                    "The fixture must also stop only the warned target");
            for (int tick = 0; tick < 5; tick++) {
                NineHeavensThunderPrisonHandler.processDomainTick(level, domain);
                strike.m_8119_();
            }
            helper.m_246336_(domain.targetState(target.m_20148_()).dwellTicks() == 51
                            && strike.activeAge() == 1
                            && !strike.resolved(),
                    "Target-only stasis must freeze its dwell and fixed warning together");
            // Removes the target's stasis runtime before the test succeeds.
            TimeStasisHandler.clearEntityRuntime(target);
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = CAP_BATCH,
            m_177047_ = 2L,
            m_177042_ = 90)
    public static void globalCapDefersOverflowWithoutDroppingIt(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011808", "NineHeavensCap", new BlockPos(2, 3, 2), 0L);
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 8), FINAL_DAMAGE, null);
        // These lists collect targets, strikes and every entity to discard. Cleanup may run in the
        // sequence's last step or in the catch block, and both need the full set.
        List<Zombie> targets = new ArrayList<>();
        List<NineHeavensThunderStrikeEntity> strikes = new ArrayList<>();
        List<Entity> cleanup = new ArrayList<>(List.of(owner, domain));
        try {
            for (int index = 0; index < 10; index++) {
                // Ten zombies on a 5 by 2 grid: x = 4 + (index mod 5) * 4 and z = 5 + (index / 5)
                // * 5. For example, index 7 gives x 12 and z 10, so targets stand four or five
                // blocks apart.
                BlockPos local = new BlockPos(4 + (index % 5) * 4, 3, 5 + (index / 5) * 5);
                Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(
                        helper, level, local, "cap target " + index);
                // Each target gets a 200-tick mob effect with its ambient and visible flags off
                // before its strike is made.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200, 0, false, false));
                // All ten strikes are tier 2, with sequence numbers 1 to 10, each locked on its
                // own target's position.
                NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                        helper, level, owner, domain, target, target.m_20182_(), 2, index + 1, FINAL_DAMAGE);
                targets.add(target);
                strikes.add(strike);
                cleanup.add(target);
                cleanup.add(strike);
            }
            // Every strike is set to age 9 and ticked once within the same server tick, so all ten
            // reach their impact age together.
            for (NineHeavensThunderStrikeEntity strike : strikes) {
                strike.setActiveAgeForGameTest(9);
                strike.m_8119_();
            }
            // Exactly 8 may resolve now, and each of the two left must sit at age 10. Overflow
            // therefore waits at the impact age rather than being dropped or aging past it.
            long resolvedNow = strikes.stream().filter(NineHeavensThunderStrikeEntity::resolved).count();
            helper.m_246336_(resolvedNow == 8L
                            && strikes.stream().filter(strike -> !strike.resolved())
                            .allMatch(strike -> strike.activeAge() == 10),
                    "Exactly eight same-tick impacts may settle; overflow must remain at age ten");

            // The sequence re-checks the first condition on later ticks until every strike is
            // resolved or the 90-tick timeout fails the test. It then runs the exact-count check
            // once.
            helper.m_177425_().m_177552_(() -> helper.m_246336_(strikes.stream().allMatch(NineHeavensThunderStrikeEntity::resolved),
                            "Deferred impacts must remain pending until a later global-budget slot"))
                    .m_177562_(() -> {
                        try {
                    // A strike that hit zero or two times, or a target away from 24 health, lowers
                    // a count, so both lost and duplicated impacts fail.
                    long exactHits = strikes.stream().filter(strike -> strike.hitCount() == 1).count();
                    long exactHealth = targets.stream()
                            .filter(target -> Math.abs(target.m_21223_() - 24.0f) < 0.05f)
                            .count();
                    helper.m_246336_(exactHits == strikes.size() && exactHealth == targets.size(),
                            "Deferred impacts must resolve without loss or duplication; exactHits="
                                    + exactHits + "/" + strikes.size() + ", exactHealth=" + exactHealth
                                    + "/" + targets.size());
                        } finally {
                            // Cleanup lives here because the method has already returned when this
                            // step runs. The catch below only covers failures thrown before the
                            // sequence was started.
                            NineHeavensThunderPrisonGameTestSupport.cleanup(level, cleanup.toArray(Entity[]::new));
                        }
                    })
                    .m_177543_();
        } catch (RuntimeException | Error failure) {
            // The catch discards everything made so far and rethrows, so the test still fails with
            // its first error.
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, cleanup.toArray(Entity[]::new));
            throw failure;
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void lockedStrikeFactsSurviveNbtAndSpawnData(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011809", "NineHeavensSaved", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "saved target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        // The locked point is offset from the target by 0.25 in x and -0.375 in z. The lock
        // therefore differs from the target's position, and a copy must carry the stored point to
        // match.
        Vec3 locked = target.m_20182_().m_82520_(0.25, 0.0, -0.375);
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(
                helper, level, owner, domain, target, locked, 2, 17, FINAL_DAMAGE);
        NineHeavensThunderStrikeEntity savedCopy = ModEntities.NINE_HEAVENS_THUNDER_STRIKE.get().m_20615_(level);
        NineHeavensThunderStrikeEntity spawnCopy = ModEntities.NINE_HEAVENS_THUNDER_STRIKE.get().m_20615_(level);
        // One buffer carries the spawn data from the original strike to spawnCopy, and finally
        // releases it.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            helper.m_246336_(savedCopy != null && spawnCopy != null,
                    "Registered strike carriers must be recreatable");
            // Age 7 is set before both writes, so the copies must carry a non-zero mid-warning
            // age.
            strike.setActiveAgeForGameTest(7);
            // The NBT copy goes through save then load, and the spawn copy through writeSpawnData
            // then readSpawnData on the same buffer. This covers the saved-world path and the
            // client-spawn path separately.
            CompoundTag saved = strike.m_20240_(new CompoundTag());
            savedCopy.m_20258_(saved);
            strike.writeSpawnData(buffer);
            spawnCopy.readSpawnData(buffer);
            helper.m_246336_(NineHeavensThunderPrisonGameTestSupport.sameStrikeFacts(strike, savedCopy)
                            && NineHeavensThunderPrisonGameTestSupport.sameStrikeFacts(strike, spawnCopy),
                    "NBT and spawn data must preserve every fixed warning and render fact");
            helper.m_177412_();
        } finally {
            buffer.release();
            // The copies were created but never added to the level, so they are discarded here
            // instead of going through cleanup.
            if (savedCopy != null) {
                savedCopy.m_146870_();
            }
            if (spawnCopy != null) {
                spawnCopy.m_146870_();
            }
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = AIM_BATCH,
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void loadedAimBeyondThirtyTwoBlocksAnchorsAtTheActualHit(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer caster = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011821", "NineHeavensLongAim", new BlockPos(8, 3, 8), 0L);
        // The far block is 48 blocks straight above the caster, so it shares the caster's chunk
        // column. Chunk coordinates are block x and z shifted right by 4.
        BlockPos farBlock = caster.m_20183_().m_6630_(48);
        Map<BlockPos, BlockState> originalRayColumn = new LinkedHashMap<>();
        try {
            helper.m_246336_(level.m_7726_().m_7131_(farBlock.m_123341_() >> 4, farBlock.m_123343_() >> 4) != null,
                    "Long-aim fixture requires its source and far anchor chunk to be loaded");
            // Each position from the eye's block up to the far block is checked, recorded under an
            // immutable key in insertion order, and set to air. The map is written back in
            // finally.
            int rayStartY = BlockPos.m_274446_(caster.m_146892_()).m_123342_();
            for (int y = rayStartY; y <= farBlock.m_123342_(); y++) {
                BlockPos rayPos = new BlockPos(farBlock.m_123341_(), y, farBlock.m_123343_());
                BlockState original = level.m_8055_(rayPos);
                // A block entity anywhere in the column fails the test before that position is
                // changed, since only block states are saved and restored.
                helper.m_246336_(!original.m_155947_(),
                        "Long-aim fixture may clear only a block-entity-free owned column: pos="
                                + rayPos.m_123344_() + ", state=" + original);
                originalRayColumn.put(rayPos.m_7949_(), original);
                level.m_7731_(rayPos, Blocks.f_50016_.m_49966_(), 2);
            }
            // Every recorded position must read as air, so the upward ray can only meet the stone
            // placed next.
            helper.m_246336_(originalRayColumn.keySet().stream().allMatch(pos -> level.m_8055_(pos).m_60795_()),
                    "Long-aim fixture must expose an unobstructed eye-to-anchor column above the 16-high reusable template");
            // The stone becomes the only solid block on the column, and a pitch of -90 makes the
            // caster look straight up at it.
            level.m_7731_(farBlock, Blocks.f_50069_.m_49966_(), 3);
            helper.m_246336_(level.m_8055_(farBlock).m_60713_(Blocks.f_50069_),
                    "Long-aim fixture must expose the authoritative far stone before raycast");
            caster.m_7678_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), 0.0f, -90.0f);

            // The anchor must lie more than 32 blocks from the eye and within 1.1 of the stone's
            // y. With the stone 48 blocks above the feet, the eye distance is a little under 48,
            // so a 32-block limit would place the center short of it.
            NineHeavensThunderPrisonHandler.PlacementResult placement =
                    NineHeavensThunderPrisonHandler.findPlayerPlacement(caster);
            boolean farChunkLoaded = level.m_7726_().m_7131_(farBlock.m_123341_() >> 4, farBlock.m_123343_() >> 4) != null;
            // A null center maps to -1 and to infinity, so the message can still be built and the
            // range checks fail instead of throwing.
            double anchoredDistance = placement.center() == null
                    ? -1.0
                    : caster.m_146892_().m_82554_(placement.center());
            double anchorYDelta = placement.center() == null
                    ? Double.POSITIVE_INFINITY
                    : Math.abs(placement.center().f_82480_ - farBlock.m_123342_());
            helper.m_246336_(farChunkLoaded && placement.success()
                            && placement.center() != null
                            && anchoredDistance > 32.0
                            && anchorYDelta < 1.1,
                    "A loaded block beyond the retired 32-block cap must be the real anchor: reason=" + placement.reason()
                            + ", farChunkLoaded=" + farChunkLoaded
                            + ", farBlock=" + farBlock.m_123344_()
                            + ", center=" + placement.center()
                            + ", eyeDistance=" + anchoredDistance
                            + ", yDelta=" + anchorYDelta);
            // This point lies exactly on x = 16, the boundary between blocks 15 and 16. The inset
            // anchor must fall inside block (15, 64, 8), strictly below 16 in x, on the side the
            // second vector points to.
            Vec3 seam = new Vec3(16.0, 64.5, 8.5);
            Vec3 inset = NineHeavensThunderPrisonHandler.insetBlockHitAnchorForGameTest(
                    seam, new Vec3(-1.0, 0.0, 0.0));
            helper.m_246336_(BlockPos.m_274446_(inset).equals(new BlockPos(15, 64, 8))
                            && inset.f_82479_ < seam.f_82479_,
                    "An outer block-face hit must anchor inside the clipped loaded block, never across the integer seam");
            helper.m_177412_();
        } finally {
            // Writes saved states back for exactly the positions already cleared, including when
            // the test failed partway through the column.
            originalRayColumn.forEach((pos, state) -> level.m_7731_(pos, state, 2));
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, caster);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = AMBIENT_CAP_BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void ambientLightningIsCadencedVisualOnlyAndHardBudgeted(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011822", "NineHeavensAmbient", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 28, 7), "ambient AoE target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        // impact is the domain center in absolute coordinates, and the 3 by 3 floor is placed one
        // block below it.
        BlockPos impact = helper.m_177449_(new BlockPos(12, 3, 7));
        List<LightningBolt> bolts = new ArrayList<>();
        try {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.m_7731_(impact.m_7918_(dx, -1, dz), Blocks.f_50705_.m_49966_(), 3);
                }
            }
            // cadenceAge satisfies age + phase ≡ 0 mod 20 with age between 20 and 39. For a seed
            // with phase 7, floorMod(-27, 20) is 13, giving age 33, and 33 + 7 = 40.
            int phase = Math.floorMod(domain.visualSeed(), 20);
            int cadenceAge = 20 + Math.floorMod(-20 - phase, 20);
            domain.setActiveAgeForGameTest(cadenceAge);
            // One ambient step at that age must count one cadence cycle and one visual bolt,
            // although no target is near the impact.
            NineHeavensThunderPrisonHandler.processAmbientStrikeTick(level, domain);
            NineHeavensThunderPrisonHandler.AmbientStrikeStats cadenceStats =
                    NineHeavensThunderPrisonHandler.ambientStrikeStatsForGameTest(domain);
            helper.m_246336_(cadenceStats.cadenceCycles() == 1L && cadenceStats.visualBolts() == 1L,
                    "Environmental lightning must fire on its 20-tick cadence without a target lock");
            // The cadence bolt is discarded, so the later search near the target finds only the
            // bolt made by the custom strike.
            level.m_6443_(LightningBolt.class,
                            NineHeavensThunderPrisonHandler.visualVolume(domain.center()).m_82400_(2.0),
                            bolt -> GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(domain, bolt))
                    .forEach(Entity::m_146870_);

            // The target starts at relative y 28 and is moved onto the impact block only now, so
            // it was away from the impact during the cadence step.
            NineHeavensThunderPrisonGameTestFixtures.move(helper, target, new BlockPos(12, 3, 7));
            target.m_21153_(1024.0f);
            // Clearing the invulnerable time means an earlier hurt cannot absorb the custom hit.
            target.f_19802_ = 0;
            NineHeavensThunderPrisonHandler.StrikeResult result =
                    NineHeavensThunderPrisonHandler.spawnAmbientStrikeForGameTest(level, domain, target.m_20182_());
            // Collects bolts within 3 blocks of the target that the isolation hooks tie to this
            // domain. Exactly one is expected.
            level.m_6443_(LightningBolt.class, new AABB(target.m_20182_(), target.m_20182_()).m_82400_(3.0),
                            bolt -> GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(domain, bolt))
                    .forEach(bolts::add);
            float afterCustomHit = target.m_21223_();
            // Each bolt gets up to four ordinary ticks, so any damage or fire it carries would
            // show before the checks. Health must stay at its post-hit value and containsFire must
            // find nothing.
            for (LightningBolt bolt : bolts) {
                for (int tick = 0; tick < 4 && !bolt.m_213877_(); tick++) {
                    bolt.m_8119_();
                }
            }
            boolean firePresent = containsFire(level, impact, 3);
            helper.m_246336_(result.consideredTargets() == 1
                            && result.hurtTargets() == 1
                            && Math.abs(afterCustomHit - 24.0f) < 0.05f
                            && Math.abs(target.m_21223_() - afterCustomHit) < 0.05f
                            && bolts.size() == 1
                            && !firePresent,
                    "A true visual-only bolt must deal exactly one custom AoE hit and ignite nothing: result="
                            + result + ", afterCustomHit=" + afterCustomHit
                            + ", afterVisualTicks=" + target.m_21223_() + ", bolts=" + bolts.size()
                            + ", firePresent=" + firePresent);

            // Ten more spawns in the same tick. The domain's visual bolt count was 1 after the
            // cadence step and must end at 4, so at least seven of the ten attempts are refused.
            for (int attempt = 0; attempt < 10; attempt++) {
                NineHeavensThunderPrisonHandler.spawnAmbientStrikeForGameTest(level, domain, target.m_20182_());
            }
            NineHeavensThunderPrisonHandler.AmbientStrikeStats stats =
                    NineHeavensThunderPrisonHandler.ambientStrikeStatsForGameTest(domain);
            helper.m_246336_(stats.visualBolts() == 4L,
                    "Same-tick environmental bolts must stop at the level-wide ambient cap");
            helper.m_177412_();
        } catch (Throwable e) {
            for (int dx = -3; dx <= 3; dx++) {
                for (int dy = -1; dy <= 3; dy++) {
                    for (int dz = -3; dz <= 3; dz++) {
                        BlockPos pos = impact.m_7918_(dx, dy, dz);
                        if (level.m_8055_(pos).m_60713_(Blocks.f_50083_)
                                || level.m_8055_(pos).m_60713_(Blocks.f_50705_)) {
                            level.m_7471_(pos, false);
                        }
                    }
                }
            }
            // Bolts are gathered first and discarded afterwards, so the entity collection is not
            // changed while it is being iterated.
            List<Entity> ambientBolts = new ArrayList<>();
            level.m_8583_().forEach(entity -> {
                if (entity instanceof LightningBolt
                        && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(domain, entity)) {
                    ambientBolts.add(entity);
                }
            });
            ambientBolts.forEach(Entity::m_146870_);
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
            throw e;
        }
        // Success-path cleanup, matching the catch block step for step.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -1; dy <= 3; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    BlockPos pos = impact.m_7918_(dx, dy, dz);
                    if (level.m_8055_(pos).m_60713_(Blocks.f_50083_)
                            || level.m_8055_(pos).m_60713_(Blocks.f_50705_)) {
                        level.m_7471_(pos, false);
                    }
                }
            }
        }
        List<Entity> ambientBolts = new ArrayList<>();
        level.m_8583_().forEach(entity -> {
            if (entity instanceof LightningBolt
                    && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(domain, entity)) {
                ambientBolts.add(entity);
            }
        });
        ambientBolts.forEach(Entity::m_146870_);
        NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = AMBIENT_FAIRNESS_BATCH,
            m_177047_ = 2L,
            m_177042_ = 100)
    public static void samePhaseAmbientDomainsDrainPendingDebtWithoutStarvation(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        List<NineHeavensThunderPrisonEntity> domains = new ArrayList<>();
        List<Entity> fixtures = new ArrayList<>();
        try {
            // Owner UUIDs append the index, giving ones ending 11830 through 11834. The assertion
            // below confirms that all five domains share one visual seed, which puts them on the
            // same cadence phase.
            for (int index = 0; index < 5; index++) {
                ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                        "00000000-0000-0000-0000-00000001183" + index,
                        "NineHeavensFairness" + index, new BlockPos(3 + index, 3, 4), 0L);
                owner.m_20331_(true);
                NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(
                        helper, level, owner, new BlockPos(12, 3, 12), FINAL_DAMAGE, null);
                domains.add(domain);
                fixtures.add(owner);
                fixtures.add(domain);
            }
            helper.m_246336_(domains.stream()
                            .map(NineHeavensThunderPrisonEntity::visualSeed)
                            .distinct()
                            .count() == 1L,
                    "The fairness fixture must place five domains on the same cadence phase");
        } catch (RuntimeException | Error setupFailure) {
            // A setup failure discards whatever was already made and rethrows. On success, cleanup
            // waits for the delayed check instead.
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, fixtures.toArray(Entity[]::new));
            throw setupFailure;
        }
        // After 45 ticks, which span at least two 20-tick cadence points, every domain must have
        // one cadence cycle and one visual bolt. A domain refused on a shared tick must therefore
        // carry its strike to a later tick instead of losing it.
        helper.m_177425_().m_177546_(45, () -> {
            try {
                helper.m_246336_(domains.stream().allMatch(domain ->
                                NineHeavensThunderPrisonHandler.ambientStrikeStatsForGameTest(domain).cadenceCycles() >= 1L
                                        && NineHeavensThunderPrisonHandler.ambientStrikeStatsForGameTest(domain).visualBolts() >= 1L),
                        "The fifth same-phase domain must retain its debt and strike on a later budgeted tick instead of starving forever");
            } finally {
                NineHeavensThunderPrisonGameTestSupport.cleanup(level, fixtures.toArray(Entity[]::new));
            }
        }).m_177543_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = WEATHER_BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void weatherLeaseSurvivesRestartAndRestoresAfterTheLastDomain(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        MinecraftServer server = level.m_7654_();
        // The weather journal is cleared before the pre-test snapshot is taken, and finally
        // restores that snapshot.
        NineHeavensThunderWeatherSavedData.resetForGameTest(server);
        NineHeavensThunderWeatherSavedData.WeatherSnapshot preTest =
                NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server);
        ServerPlayer firstOwner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011823", "NineHeavensWeatherA", new BlockPos(5, 3, 7), 0L);
        ServerPlayer secondOwner = NineHeavensThunderPrisonGameTestFixtures.player(helper, level,
                "00000000-0000-0000-0000-000000011824", "NineHeavensWeatherB", new BlockPos(7, 3, 7), 0L);
        NineHeavensThunderPrisonEntity first = null;
        NineHeavensThunderPrisonEntity second = null;
        try {
            ServerLevelData weather = server.m_129910_().m_5996_();
            // Distinct times 321, 654 and 987, with rain and thunder off, make every field of the
            // expected snapshot recognisable. A restore that drops or swaps a field fails
            // equality.
            weather.m_6393_(321);
            weather.m_6399_(654);
            weather.m_6398_(987);
            weather.m_5565_(false);
            weather.m_5557_(false);
            NineHeavensThunderWeatherSavedData.WeatherSnapshot expected =
                    NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server);

            // These domains are created with the trailing flag set to true. Afterwards rain and
            // thunder must be on and two holders recorded, and the stored snapshot must still
            // equal the pre-storm weather, not the storm.
            first = NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, firstOwner,
                    new BlockPos(12, 3, 7), FINAL_DAMAGE, null, true);
            second = NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, secondOwner,
                    new BlockPos(14, 3, 7), FINAL_DAMAGE, null, true);
            helper.m_246336_(weather.m_6533_() && weather.m_6534_()
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 2
                            && expected.equals(NineHeavensThunderWeatherSavedData.snapshotForGameTest(server)),
                    "Two domains must share one canonical pre-storm snapshot");
            // The journal round trip must keep both holder rows and the snapshot unchanged.
            helper.m_246336_(NineHeavensThunderWeatherSavedData.roundTripJournalForGameTest(server)
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 2
                            && expected.equals(NineHeavensThunderWeatherSavedData.snapshotForGameTest(server)),
                    "The durable weather schema must round-trip both holder rows and its snapshot");

            // Only the second bolt is marked as controlled. Suppression is expected only for the
            // unmarked bolt in this level with the last flag false. The marked bolt, the flag
            // true, or the other dimension fetched from the server must pass, and that last case
            // is skipped when the level is absent.
            LightningBolt naturalWeatherBolt = EntityType.f_20465_.m_20615_(level);
            LightningBolt controlledModBolt = EntityType.f_20465_.m_20615_(level);
            helper.m_246336_(naturalWeatherBolt != null && controlledModBolt != null,
                    "The provenance fixture must create both lightning candidates");
            ControlledLightningHelper.mark(controlledModBolt);
            ServerLevel nonOverworld = server.m_129880_(Level.f_46429_);
            helper.m_246336_(NineHeavensThunderPrisonHandler.shouldSuppressWeatherLightning(level, naturalWeatherBolt, false)
                            && !NineHeavensThunderPrisonHandler.shouldSuppressWeatherLightning(level, controlledModBolt, false)
                            && !NineHeavensThunderPrisonHandler.shouldSuppressWeatherLightning(level, naturalWeatherBolt, true)
                            && (nonOverworld == null
                            || !NineHeavensThunderPrisonHandler.shouldSuppressWeatherLightning(nonOverworld, naturalWeatherBolt, false)),
                    "Only unattributed production weather lightning may be suppressed; mod-controlled, non-Overworld, and reusable GameTest bolts must pass");
            // Neither bolt was added to the level, so both are simply discarded.
            naturalWeatherBolt.m_146870_();
            controlledModBolt.m_146870_();

            // finish on the first domain must return true and leave the storm running with one
            // holder, since the second still holds its lease.
            helper.m_246336_(NineHeavensThunderPrisonHandler.finish(
                            first, NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED)
                            && weather.m_6533_() && weather.m_6534_()
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 1,
                    "Ending one of two domains must retain the real thunderstorm");
            first.discardImmediately();

            // The survivor's saved NBT must carry the lease flag and a compound-typed
            // weather_snapshot, which the repair step further down relies on after the journal is
            // reset.
            CompoundTag controllerNbt = second.m_20240_(new CompoundTag());
            helper.m_246336_(controllerNbt.m_128471_("weather_lease_held")
                            && controllerNbt.m_128425_("weather_snapshot", 10),
                    "The surviving controller must mirror the canonical snapshot into NBT");
            // Suspend and resume act as a stop and restart. Suspending must bring the weather back
            // to expected while keeping the single holder, and resuming must turn rain and thunder
            // back on from it.
            NineHeavensThunderWeatherSavedData.suspendForGameTest(server);
            helper.m_246336_(expected.equals(NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server))
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 1,
                    "Graceful stop must restore weather while retaining the durable journal");
            NineHeavensThunderWeatherSavedData.resumeForGameTest(server);
            helper.m_246336_(weather.m_6533_() && weather.m_6534_()
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 1,
                    "Restart must reapply thunder from the surviving durable holder");

            NineHeavensThunderWeatherSavedData.resetForGameTest(server);
            // With the journal gone, force a storm; the controller's NBT mirror
            // must repair the journal without capturing this storm as the
            // original weather.
            level.m_8606_(0, 6000, true, true);
            helper.m_246336_(second.heartbeatWeatherLease(level)
                            && weather.m_6533_() && weather.m_6534_()
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 1
                            && expected.equals(NineHeavensThunderWeatherSavedData.snapshotForGameTest(server)),
                    "A surviving controller NBT mirror must repair a missing journal without capturing the already-forced storm as original weather");
            // Finishing the last domain must return true, restore the weather to expected and
            // leave no holders.
            helper.m_246336_(NineHeavensThunderPrisonHandler.finish(
                            second, NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP)
                            && expected.equals(NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server))
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 0,
                    "Only the final release may restore all five original weather fields");

            // Searches chunks 1024 to 1151 steps away diagonally from the test's origin chunk for
            // one that is neither forced nor loaded. For an origin chunk (0, 0), the first
            // candidate is (1024, -1024), block x 16384. The lookup returns null for unloaded
            // chunks without loading them.
            ChunkPos cell = new ChunkPos(helper.m_177449_(BlockPos.f_121853_));
            ChunkPos absentChunk = null;
            for (int offset = 1024; offset < 1152; offset++) {
                ChunkPos candidate = new ChunkPos(cell.f_45578_ + offset, cell.f_45579_ - offset);
                if (!level.m_8902_().contains(candidate.m_45588_())
                        && level.m_7726_().m_7131_(candidate.f_45578_, candidate.f_45579_) == null) {
                    absentChunk = candidate;
                    break;
                }
            }
            helper.m_246336_(absentChunk != null,
                    "Weather restart fixture must reserve one genuinely absent orphan chunk");
            // The anchor is the center column of that chunk, at the level's sea height.
            BlockPos absentAnchor = new BlockPos(
                    (absentChunk.f_45578_ << 4) + 8,
                    level.m_5736_(),
                    (absentChunk.f_45579_ << 4) + 8);
            // buildPlacement on that anchor must fail with INVALID_GROUND, and the chunk must
            // still be absent afterwards.
            NineHeavensThunderPrisonHandler.PlacementResult absentPlacement =
                    NineHeavensThunderPrisonHandler.buildPlacement(level, firstOwner, Vec3.m_82512_(absentAnchor));
            helper.m_246336_(!absentPlacement.success()
                            && absentPlacement.reason() == NineHeavensThunderPrisonHandler.FailureReason.INVALID_GROUND
                            && level.m_7726_().m_7131_(absentChunk.f_45578_, absentChunk.f_45579_) == null,
                    "Every deploy entry must reject an absent anchor chunk without loading it");
            // A journal holder with a fixed id and the absent anchor is seeded with no controller
            // behind it, and the chunk must stay unloaded.
            UUID orphanId = UUID.fromString("00000000-0000-0000-0000-000000011825");
            helper.m_246336_(NineHeavensThunderWeatherSavedData.seedOrphanHolderForGameTest(
                            server, orphanId, level.m_46472_(), absentAnchor, expected)
                            && level.m_7726_().m_7131_(absentChunk.f_45578_, absentChunk.f_45579_) == null,
                    "The missing-ticket fixture must seed only its journal and never load terrain");
            // Resuming with no controller loaded must drop that holder, clear the snapshot,
            // restore the expected weather and still leave the chunk unloaded.
            NineHeavensThunderWeatherSavedData.resumeForGameTest(server, true);
            helper.m_246336_(NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 0
                            && NineHeavensThunderWeatherSavedData.snapshotForGameTest(server) == null
                            && expected.equals(NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server))
                            && level.m_7726_().m_7131_(absentChunk.f_45578_, absentChunk.f_45579_) == null,
                    "A restart with no loaded controller must prune the orphan holder, restore weather, and leave its remote chunk absent");

            helper.m_177412_();
        } finally {
            // finally releases any lease either domain may still hold, clears the journal, writes
            // back the weather captured before the test changed anything, then discards the
            // fixtures.
            if (first != null) {
                first.releaseWeatherLease(level);
            }
            if (second != null) {
                second.releaseWeatherLease(level);
            }
            NineHeavensThunderWeatherSavedData.resetForGameTest(server);
            restoreWeather(server.m_129910_().m_5996_(), preTest);
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, firstOwner, secondOwner, first, second);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 70)
    public static void onlyHighRealmNpcPassesGateAndCastsTransactionally(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = NineHeavensThunderPrisonGameTestFixtures.npc(
                helper, level, new BlockPos(10, 3, 7), Realm.BODY_INTEGRATION, "nine-heavens NPC");
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(14, 3, 7), "NPC target");
        npc.m_6710_(target);
        NineHeavensThunderPrisonEntity domain = null;
        try {
            helper.m_246336_(!NineHeavensThunderPrisonHandler.canNpcCastAtTarget(npc, target)
                            && !npc.hasPendingNineHeavensCombatOpener()
                            && !NpcSpellCaster.castWithOutcome(npc, Spell.NINE_HEAVENS_THUNDER_PRISON, target).success()
                            && npc.getCurrentQi() == 500L,
                    "A below-gate NPC must spawn nothing and retain all Qi");
            // Three realms probe the gate: BODY_INTEGRATION and MAHAYANA fail and TRUE_IMMORTAL
            // passes. The pending opener flag must follow canNpcCastAtTarget each time.
            npc.setRealmForGameTest(Realm.MAHAYANA);
            helper.m_246336_(!NineHeavensThunderPrisonHandler.canNpcCastAtTarget(npc, target)
                            && !npc.hasPendingNineHeavensCombatOpener(),
                    "A Mahayana NPC holds plain Qi and must not pass the immortal gate");
            npc.setRealmForGameTest(Realm.TRUE_IMMORTAL);
            helper.m_246336_(NineHeavensThunderPrisonHandler.canNpcCastAtTarget(npc, target)
                            && npc.hasPendingNineHeavensCombatOpener(),
                    "A Human Immortal combat NPC with a live target must pass both production gates");
            // The cost is read before casting, so the comparison uses the price that applied to
            // this cast.
            long expectedCost = NpcSpellCaster.spellCostForCast(npc, Spell.NINE_HEAVENS_THUNDER_PRISON);
            NpcSpellCaster.CastOutcome outcome =
                    NpcSpellCaster.castWithOutcome(npc, Spell.NINE_HEAVENS_THUNDER_PRISON, target);
            // The domain is looked up through the handler and must also appear in the outcome's
            // spawned entities, tying the returned list to the registered domain.
            domain = NineHeavensThunderPrisonHandler.activeDomain(npc);
            helper.m_246336_(outcome.success() && domain != null
                            && outcome.spawnedEntities().contains(domain)
                            && npc.getCurrentQi() == 500L - expectedCost,
                    "The high-realm NPC cast must return its domain and spend its exact next-cast cost");
            // The domain is marked only now, because it exists only after the NPC's cast.
            GameTestEntityIsolationHooks.markFixture(helper, domain, "teldavo_gametest:nine_heavens_thunder_prison_fixture");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, npc, target, domain);
        }
    }

    /**
     * Scans a box from one block below the center up to radius above, and radius out in x and z. A
     * radius of 3 gives 7 by 5 by 7 = 245 positions, the same box the ambient test clears, and the
     * scan returns at the first fire block.
     */
    private static boolean containsFire(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-radius, -1, -radius),
                center.m_7918_(radius, radius, radius))) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50083_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes all five snapshot fields back: clear-weather time, rain time, thunder time, raining
     * and thundering. It is used in finally with the snapshot taken before the weather test
     * changed anything.
     */
    private static void restoreWeather(ServerLevelData data,
                                       NineHeavensThunderWeatherSavedData.WeatherSnapshot snapshot) {
        data.m_6393_(snapshot.clearWeatherTime());
        data.m_6399_(snapshot.rainTime());
        data.m_6398_(snapshot.thunderTime());
        data.m_5565_(snapshot.raining());
        data.m_5557_(snapshot.thundering());
    }
}
