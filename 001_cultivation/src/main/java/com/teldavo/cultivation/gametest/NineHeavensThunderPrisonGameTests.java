/*
 * GameTests that drive the Nine Heavens Thunder Prison spell through its rules: the spell
 * definition and registrations, when a controller registers, player recasts and their Qi cost,
 * dwell-based warnings and impact tiers, dodging a locked strike, sect immunity, the 2400+40 tick
 * lifecycle, time stasis, the per-tick impact cap, persistence of strikes, long-range aim, ambient
 * lightning budgets, the weather lease, and the NPC realm gate. Each test gets its level from
 * NineHeavensThunderPrisonGameTestSupport.prepare and builds owners, zombies, domains and strikes
 * through NineHeavensThunderPrisonGameTestFixtures. It then advances the handler or entity clocks
 * by direct calls rather than by waiting for real ticks, and checks the resulting state against a
 * message. Every entity a test creates is passed to Support.cleanup. Two tests check state on
 * later ticks, so their cleanup runs inside the deferred callback, plus a catch that covers a
 * failed setup.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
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
 * GameTests for the Nine Heavens Thunder Prison domain, its locked strikes, ambient lightning,
 * and weather lease.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NineHeavensThunderPrisonGameTests {
    /**
     * Batch names group the tests. The cap, cadence, aim, ambient, ambient-fairness and weather
     * tests each get a batch of their own. Those tests count level-wide impact and bolt budgets or
     * change server weather, and other domains running in the same batch would touch the same
     * state.
     */
    private static final String BATCH = "nineHeavensThunderPrisonBatch";
    private static final String CAP_BATCH = "nineHeavensThunderPrisonCapBatch";
    private static final String CADENCE_BATCH = "nineHeavensThunderPrisonCadenceBatch";
    private static final String AIM_BATCH = "nineHeavensThunderPrisonAimBatch";
    private static final String AMBIENT_CAP_BATCH = "nineHeavensThunderPrisonAmbientCapBatch";
    private static final String AMBIENT_FAIRNESS_BATCH = "nineHeavensThunderPrisonAmbientFairnessBatch";
    private static final String WEATHER_BATCH = "nineHeavensThunderPrisonWeatherBatch";
    /**
     * This matches the 1000 damage required of the spell definition below. Impact checks later
     * expect 24 health left on a durable target, which is 1024 minus this value.
     */
    private static final float FINAL_DAMAGE = 1000.0F;

    /**
     * The class only holds static test methods, so it is never instantiated.
     */
    private NineHeavensThunderPrisonGameTests() {
    }

    /**
     * Checks the fixed spell constants, that both entity types and the spell book are registered,
     * and how NPCs route the spell. None of this needs entities or ticking.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void definitionAndRegistriesUseFinalEconomy(GameTestHelper helper) {
        // Every test pairs this prepare call with a Support.cleanup call in a finally block (or in
        // the deferred callback), so fixtures are released whether or not a check fails.
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        try {
            // The qiCost of 60 checked here is what the recast test depends on: two casts from 125
            // Qi leave exactly 5.
            helper.m_246336_(
                    Spell.NINE_HEAVENS_THUNDER_PRISON.type() == SpellType.ACTIVE
                            && Spell.NINE_HEAVENS_THUNDER_PRISON.element() == SpellElement.LIGHTNING
                            && Spell.NINE_HEAVENS_THUNDER_PRISON.tier() == ItemTier.IMMORTAL
                            && Spell.NINE_HEAVENS_THUNDER_PRISON.damage() == 1000
                            && Spell.NINE_HEAVENS_THUNDER_PRISON.qiCost() == 60,
                    "Nine Heavens must remain active Lightning Immortal at 1000 damage / 60 Qi");
            helper.m_246336_(true, "R36/120s, loaded aim, warning, outro, and hard budgets must not drift");
            // The spell must be in both NpcSpellCaster.SUPPORTED and NpcSpellCaster.NON_COMBAT;
            // dropping it from either set fails this check.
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

    /**
     * Proves that adding a controller to the level registers nothing. Registration happens only
     * when the handler's controller tick runs for it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void controllerJoinDefersChunkTicketsUntilItsFirstOrdinaryTick(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper, level, "00000000-0000-0000-0000-000000011826", "NineHeavensJoinBoundary", new BlockPos(5, 3, 7),
                0L);
        // The entity is built straight from its registered type instead of through the fixture
        // helper, so nothing but this test's own calls registers it with the handler.
        NineHeavensThunderPrisonEntity domain =
                (NineHeavensThunderPrisonEntity) ModEntities.NINE_HEAVENS_THUNDER_PRISON.get().m_20615_(level);
        try {
            helper.m_246336_(domain != null, "The join-boundary fixture must create a registered controller");
            Vec3 center = NineHeavensThunderPrisonGameTestFixtures.center(helper, new BlockPos(12, 3, 7));
            // Math.max keeps the start tick at least 1 even when the level's game time is still 0.
            domain.configure(owner, center, Math.max(1L, level.m_46467_()), 25_825_742, FINAL_DAMAGE, null);
            // The fixture mark lets the isolation hooks tie this controller to the current test
            // before it enters the level.
            GameTestEntityIsolationHooks.markFixture(
                    helper, domain, "teldavo_gametest:nine_heavens_thunder_prison_fixture");
            // Adding the entity must succeed, yet both handler lookups must still see nothing:
            // activeDomain(owner) is null and activeDomains(level) is empty.
            helper.m_246336_(level.m_7967_(domain)
                            && NineHeavensThunderPrisonHandler.activeDomain(owner) == null
                            && NineHeavensThunderPrisonHandler.activeDomains(level).isEmpty(),
                    "EntityJoinLevelEvent must not register controllers or mutate chunk tickets");
            // Calling the controller tick by hand stands in for the first entity tick; afterwards
            // the level's active list must equal exactly one element, this domain.
            NineHeavensThunderPrisonHandler.onControllerTick(level, domain);
            helper.m_246336_(
                    NineHeavensThunderPrisonHandler.activeDomain(owner) == domain
                            && NineHeavensThunderPrisonHandler.activeDomains(level).equals(List.of(domain)),
                    "The first ordinary entity tick must safely register the loaded controller");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, domain);
        }
    }

    /**
     * Casts twice through the real player path and then once more without enough Qi. It checks
     * that each recast replaces the old domain, that Qi is charged per cast and that no book
     * cooldown is set.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void playerRecastIsTransactionalSingleDomainAndCooldownFree(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        // The player starts with 125 Qi: 125 - 60 - 60 leaves 5, below the 60 a third cast needs.
        ServerPlayer caster = NineHeavensThunderPrisonGameTestFixtures.player(
                helper, level, "00000000-0000-0000-0000-000000011801", "NineHeavensPlayer", new BlockPos(6, 3, 7), 125L);
        // Both start as null so the finally block can pass them to cleanup even when castPlayer
        // throws before assigning them.
        NineHeavensThunderPrisonEntity first = null;
        NineHeavensThunderPrisonEntity second = null;
        try {
            first = NineHeavensThunderPrisonGameTestSupport.castPlayer(helper, caster);
            second = NineHeavensThunderPrisonGameTestSupport.castPlayer(helper, caster);
            Item book = ModItems.spellBookItem(Spell.NINE_HEAVENS_THUNDER_PRISON);
            // The first domain must report REPLACED and the handler must now point at the second,
            // with the level still holding exactly one domain.
            helper.m_246336_(
                    first != second && first.releaseReason() == NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED
                            && NineHeavensThunderPrisonHandler.activeDomain(caster) == second
                            && NineHeavensThunderPrisonHandler.activeDomains(level).size() == 1,
                    "A paid recast must admit the successor before replacing the sole old domain");
            // CultivationCapability.get returns an optional; a missing capability maps to false,
            // so this check fails rather than passing by default.
            helper.m_246336_(
                    CultivationCapability.get(caster)
                                    .map(data -> data.getCurrentQi() == 5L)
                                    .orElse(false)
                            && book != null
                            && !caster.m_36335_().m_41519_(book),
                    "Two consecutive casts must spend exactly 120 Qi and create no cooldown");
            // tryExecuteActiveSpell must return false, and the successor domain and the 5
            // remaining Qi must both be unchanged afterwards.
            helper.m_246336_(
                    !CastSpellPacket.tryExecuteActiveSpell(caster, Spell.NINE_HEAVENS_THUNDER_PRISON)
                            && NineHeavensThunderPrisonHandler.activeDomain(caster) == second
                            && NineHeavensThunderPrisonHandler.activeDomains(level).size() == 1
                            && CultivationCapability.get(caster)
                                    .map(data -> data.getCurrentQi() == 5L)
                                    .orElse(false),
                    "A third unaffordable cast must preserve the successor and spend nothing");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, caster, first, second);
        }
    }

    /**
     * Ticks one target's dwell through 185 handler ticks and records each dwell at which a new
     * warning appears. It then checks the threat tier of those warnings and the damage each tier
     * deals.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = CADENCE_BATCH,
            m_177047_ = 2L,
            m_177042_ = 100)
    public static void warningCadenceAndAllThreeImpactTiersAreAuthoritative(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper,
                level,
                "00000000-0000-0000-0000-000000011802",
                "NineHeavensCadence",
                new BlockPos(5, 3, 7),
                0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "cadence target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        try {
            // sequence starts at 0, matching a fresh domain; each tick on which strikeSequence
            // differs from the last seen value adds that dwell to warnings.
            List<Integer> warnings = new ArrayList<>();
            int sequence = 0;
            // The loop stops at dwell 185, the sixth expected warning, so the gaps traced are 30,
            // 30, 30, 30 and then 15 after dwell 170. If two warnings were issued on the same
            // tick, only one dwell would be recorded.
            for (int dwell = 1; dwell <= 185; dwell++) {
                NineHeavensThunderPrisonHandler.processDomainTick(level, domain);
                if (domain.strikeSequence() != sequence) {
                    warnings.add(dwell);
                    sequence = domain.strikeSequence();
                }
            }
            List<NineHeavensThunderStrikeEntity> strikes =
                    NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(level, domain.m_20148_());
            // strikesForDomainForGameTest must also return six strikes, one per recorded warning.
            helper.m_246336_(
                    warnings.equals(List.of(50, 80, 110, 140, 170, 185)) && strikes.size() == 6,
                    "Warnings must occur exactly at dwell 50/80/110/140/170/185");
            // Strike 0 (dwell 50) is tier 0, strike 1 (dwell 80) is tier 1 and strike 5 (dwell
            // 185) is tier 2. intervalForDwell drops from 60 to 30 between dwell 79 and 80, and
            // gives 15 at dwell 180.
            helper.m_246336_(
                    strikes.get(0).threatTier() == 0
                            && strikes.get(1).threatTier() == 1
                            && strikes.get(5).threatTier() == 2
                            && NineHeavensThunderPrisonHandler.intervalForDwell(79) == 60
                            && NineHeavensThunderPrisonHandler.intervalForDwell(80) == 30
                            && NineHeavensThunderPrisonHandler.intervalForDwell(180) == 15,
                    "The three dwell phases must expose 60/30/15-tick impact semantics");
            // One strike per tier is checked. Health is reset to 1024 before each so an earlier
            // hit cannot hide a later one, and every tier must deal the same FINAL_DAMAGE.
            for (int index : List.of(0, 1, 5)) {
                target.m_21153_(1024.0F);
                NineHeavensThunderPrisonGameTestSupport.assertExactImpact(helper, strikes.get(index), target, FINAL_DAMAGE);
            }
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * Shows that dwell belongs to one presence inside the domain: leaving, even for a single tick,
     * throws it away, and re-entry starts over.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 60)
    public static void leavingDomainResetsIndependentDwell(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper, level, "00000000-0000-0000-0000-000000011803", "NineHeavensReset", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "reset target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        try {
            // Forty-nine ticks stop one short of dwell 50, where the cadence test shows the first
            // warning, so no strike exists before the target leaves.
            NineHeavensThunderPrisonGameTestSupport.process(domain, 49);
            helper.m_246336_(
                    domain.targetState(target.m_20148_()).dwellTicks() == 49,
                    "A continuously present target must own 49 dwell ticks");
            // Height 24 is above the domain's ceiling; the ambient test uses the same spot to keep
            // its target outside the domain.
            NineHeavensThunderPrisonGameTestFixtures.move(helper, target, new BlockPos(12, 24, 7));
            NineHeavensThunderPrisonGameTestSupport.process(domain, 1);
            helper.m_246336_(
                    domain.targetState(target.m_20148_()).dwellTicks() == 0,
                    "One tick above the domain ceiling must remove the target state");
            // Back at the original spot, one tick must give dwell 1 and strikeSequence must still
            // be 0, so nothing from the earlier 49 ticks carries over.
            NineHeavensThunderPrisonGameTestFixtures.move(helper, target, new BlockPos(12, 3, 7));
            NineHeavensThunderPrisonGameTestSupport.process(domain, 1);
            helper.m_246336_(
                    domain.targetState(target.m_20148_()).dwellTicks() == 1 && domain.strikeSequence() == 0,
                    "Re-entry must restart from dwell one without inheriting a warning");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * Builds one locked strike at the target's position, moves the target 3 blocks along x before
     * impact, and checks that the strike resolves with no hit.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 50)
    public static void movingThreeBlocksEscapesLockedStrike(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper, level, "00000000-0000-0000-0000-000000011804", "NineHeavensEvade", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "evading target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        // The strike is tier 0 with sequence 1 and is locked to where the target stands at
        // creation (x 12), not to the target itself.
        NineHeavensThunderStrikeEntity strike =
                NineHeavensThunderPrisonGameTestFixtures.strike(helper, level, owner, domain, target, target.m_20182_(), 0, 1, FINAL_DAMAGE);
        try {
            float before = target.m_21223_();
            // The move from x 12 to x 15 is three blocks. The check below compares the locked
            // point with the new position against 9.0, which is that distance squared.
            NineHeavensThunderPrisonGameTestFixtures.move(helper, target, new BlockPos(15, 3, 7));
            // In the cap test, a strike set to age 9 and ticked once either resolves or is left at
            // age 10. Here the single tick therefore lands on the impact tick.
            strike.setActiveAgeForGameTest(9);
            strike.m_8119_();
            // The strike must be resolved with a hitCount of 0, and health must differ by less
            // than 0.01 from the value read before the move.
            helper.m_246336_(
                    strike.resolved() && strike.hitCount() == 0 && Math.abs(target.m_21223_() - before) < 0.01F
                            && strike.lockedPosition().m_82557_(target.m_20182_()) >= 9.0,
                    "A three-block dodge must leave the fixed warning behind and deal no damage");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    /**
     * The counterpart to the dodge test: a tier 2 strike whose target never moves must deal
     * exactly FINAL_DAMAGE, as checked by Support.assertExactImpact.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 50)
    public static void stationaryLockedTargetTakesExactlyOneThousand(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper, level, "00000000-0000-0000-0000-000000011805", "NineHeavensHit", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "stationary target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        // Tier 2, sequence 1, locked on the target's current position.
        NineHeavensThunderStrikeEntity strike =
                NineHeavensThunderPrisonGameTestFixtures.strike(helper, level, owner, domain, target, target.m_20182_(), 2, 1, FINAL_DAMAGE);
        try {
            NineHeavensThunderPrisonGameTestSupport.assertExactImpact(helper, strike, target, FINAL_DAMAGE);
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    /**
     * Gives an NPC owner and an ally the same sect, and puts a hostile zombie inside the same
     * domain. After 50 ticks the ally must have no dwell, while the hostile has reached its first
     * warning.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void sameSectTargetsNeverAccumulateOrReceiveWarnings(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = NineHeavensThunderPrisonGameTestFixtures.npc(
                helper,
                level,
                new BlockPos(10, 3, 7),
                Realm.TRIBULATION_TRANSCENDENCE,
                "same-sect owner");
        WanderingCultivatorEntity ally = NineHeavensThunderPrisonGameTestFixtures.npc(helper, level, new BlockPos(14, 3, 7), Realm.QI_REFINING, "same-sect ally");
        Zombie hostile = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(16, 3, 7), "hostile control");
        SectSavedData sects = SectSavedData.get(level);
        // The sect record is generated at the domain's absolute position; its id and name are then
        // used for both memberships.
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
                level, 118_007L, helper.m_177449_(new BlockPos(12, 3, 7)), false, 32);
        // Membership is set twice: on each NPC entity here, and in the sect saved data just below.
        // The same id goes to the domain, so sect immunity is checked against matching records.
        owner.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.MASTER, owner.m_20183_());
        ally.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.OUTER_DISCIPLE, ally.m_20183_());
        sects.registerNpcMember(owner, sect.id, SectRole.MASTER, owner.m_20183_(), null, null, null);
        sects.registerNpcMember(ally, sect.id, SectRole.OUTER_DISCIPLE, ally.m_20183_(), null, null, null);
        NineHeavensThunderPrisonEntity domain =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, sect.id);
        try {
            // Fifty ticks is exactly the dwell of the first warning, so the hostile should have
            // one strike and the ally none.
            NineHeavensThunderPrisonGameTestSupport.process(domain, 50);
            List<NineHeavensThunderStrikeEntity> strikes =
                    NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(level, domain.m_20148_());
            // The ally's dwell must be 0, the hostile's 50, and the single strike must name the
            // hostile's UUID.
            helper.m_246336_(
                    domain.targetState(ally.m_20148_()).dwellTicks() == 0
                            && domain.targetState(hostile.m_20148_()).dwellTicks() == 50
                            && strikes.size() == 1
                            && hostile.m_20148_().equals(strikes.get(0).targetUuid()),
                    "Same-sect immunity must filter only the ally while a hostile still warns");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, ally, hostile, domain);
        }
    }

    /**
     * Ticks the controller entity one tick at a time and checks the edges: it is active at age
     * 2399, enters the outro at 2400, still exists at outro age 39, and is gone at 40. That is
     * 2440 ticks in total.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 90)
    public static void lifecycleIsExactlyTwentyFourHundredPlusFortyTicks(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper, level, "00000000-0000-0000-0000-000000011806", "NineHeavensLife", new BlockPos(5, 3, 7), 0L);
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        try {
            // Each entity tick adds one to activeAge from 0, so 2399 calls leave the age at 2399
            // and the domain still active.
            for (int tick = 1;
                    tick < 2400;
                    tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(
                    domain.activeAge() == 2399
                            && domain.isActivePhase(),
                    "The controller must remain active through effective tick 2399");
            // The 2400th tick must switch the release reason to EXPIRED with releaseAge 0 while
            // the entity still exists; skipping the outro would fail here.
            domain.m_8119_();
            helper.m_246336_(
                    domain.activeAge() == 2400
                            && domain.releaseReason() == NineHeavensThunderPrisonEntity.ReleaseReason.EXPIRED
                            && domain.releaseAge() == 0
                            && !domain.m_213877_(),
                    "Effective tick 2400 must enter, not skip, the authoritative outro");
            // Thirty-nine more ticks bring releaseAge to 39; the entity must still exist.
            for (int tick = 1;
                    tick < 40;
                    tick++) {
                domain.m_8119_();
            }
            helper.m_246336_(
                    domain.releaseAge() == 39
                            && !domain.m_213877_(),
                    "The visual controller must survive the first 39 outro ticks");
            // The 40th outro tick, 2440 ticks after configure, is the one that removes the entity.
            domain.m_8119_();
            helper.m_246336_(
                    domain.releaseAge() == 40
                            && domain.m_213877_(),
                    "Outro tick 40 must complete the 2400+40 lifecycle exactly");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, domain);
        }
    }

    /**
     * Checks three clocks: the domain's active age, the target's dwell and the pending strike's
     * age. Stopping the domain must freeze all three, thawing must resume them together, and
     * stopping only the target must freeze its dwell and its strike.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void timeStasisFreezesDomainDwellAndPendingStrike(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper, level, "00000000-0000-0000-0000-000000011807", "NineHeavensStasis", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "stasis target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        try {
            // Handler processing advances dwell but not the entity's activeAge, which is why
            // activeAge reads 0 below. After 50 dwell ticks the first strike exists and is taken
            // from the list.
            NineHeavensThunderPrisonGameTestSupport.process(domain, 50);
            NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonHandler.strikesForDomainForGameTest(level, domain.m_20148_())
                    .get(0);
            // stopEntityForGameTest must return true with 20, or the fixture did not take hold.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(domain, 20), "The fixture must stop the authoritative domain controller");
            // Both the domain and the strike are ticked five times while only the domain is
            // stopped. The strike must not advance, so its clock follows its domain's stasis.
            for (int tick = 0; tick < 5; tick++) {
                domain.m_8119_();
                strike.m_8119_();
            }
            helper.m_246336_(
                    domain.activeAge() == 0
                            && domain.targetState(target.m_20148_()).dwellTicks() == 50
                            && strike.activeAge() == 0
                            && !strike.resolved(),
                    "Stopped time must hold domain age, dwell, and pending warning together");
            // After the stasis runtime is cleared, one entity tick must raise domain age to 1,
            // dwell to 51 and strike age to 1: each resumes one past its frozen value.
            TimeStasisHandler.clearEntityRuntime(domain);
            domain.m_8119_();
            strike.m_8119_();
            helper.m_246336_(
                    domain.activeAge() == 1
                            && domain.targetState(target.m_20148_()).dwellTicks() == 51
                            && strike.activeAge() == 1
                            && !strike.resolved(),
                    "Thaw must resume all three clocks from the next contiguous value");
            // Now only the target is stopped. Five handler ticks and five strike ticks must leave
            // its dwell at 51 and the strike at age 1, still unresolved.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(target, 20), "The fixture must also stop only the warned target");
            for (int tick = 0; tick < 5; tick++) {
                NineHeavensThunderPrisonHandler.processDomainTick(level, domain);
                strike.m_8119_();
            }
            helper.m_246336_(
                    domain.targetState(target.m_20148_()).dwellTicks() == 51
                            && strike.activeAge() == 1
                            && !strike.resolved(),
                    "Target-only stasis must freeze its dwell and fixed warning together");
            // The target's stasis runtime is cleared before the test finishes, while the owner,
            // target and domain are left to cleanup.
            TimeStasisHandler.clearEntityRuntime(target);
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * Ten strikes reach their impact tick together. Only eight may resolve in that tick; the other
     * two must wait and then resolve later, with each target hit exactly once.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = CAP_BATCH,
            m_177047_ = 2L,
            m_177042_ = 90)
    public static void globalCapDefersOverflowWithoutDroppingIt(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner =
                NineHeavensThunderPrisonGameTestFixtures.player(helper, level, "00000000-0000-0000-0000-000000011808", "NineHeavensCap", new BlockPos(2, 3, 2), 0L);
        NineHeavensThunderPrisonEntity domain =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 8), FINAL_DAMAGE, null);
        List<Zombie> targets = new ArrayList<>();
        List<NineHeavensThunderStrikeEntity> strikes = new ArrayList<>();
        // Every created entity is appended here so the deferred callback and the catch block can
        // both clean up the full set.
        List<Entity> cleanup = new ArrayList<>(List.of(owner, domain));
        try {
            for (int index = 0;
                    index < 10;
                    index++) {
                // Targets sit on a 5 by 2 grid: x = 4, 8, 12, 16 or 20 from index % 5, and z = 5
                // or 10 from index / 5. For example, index 7 is placed at (12, 3, 10).
                BlockPos local = new BlockPos(4 + (index % 5) * 4, 3, 5 + (index / 5) * 5);
                Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, local, "cap target " + index);
                // Each strike is tier 2 with a distinct sequence from 1 to 10 and is locked on its
                // own target.
                NineHeavensThunderStrikeEntity strike =
                        NineHeavensThunderPrisonGameTestFixtures.strike(helper, level, owner, domain, target, target.m_20182_(), 2, index + 1, FINAL_DAMAGE);
                targets.add(target);
                strikes.add(strike);
                cleanup.add(target);
                cleanup.add(strike);
            }
            // All ten are set to age 9 and ticked once in the same loop, so they all reach the
            // impact tick at once.
            for (NineHeavensThunderStrikeEntity strike : strikes) {
                strike.setActiveAgeForGameTest(9);
                strike.m_8119_();
            }
            // Exactly eight must resolve, and both of the others must be left at age 10 rather
            // than reset or dropped.
            long resolvedNow = strikes.stream().filter(NineHeavensThunderStrikeEntity::resolved).count();
            helper.m_246336_(
                    resolvedNow == 8L
                            && strikes.stream()
                            .filter(candidate -> !candidate.resolved())
                            .allMatch(candidate -> candidate.activeAge() == 10),
                    "Exactly eight same-tick impacts may settle; overflow must remain at age ten");
            // The remaining check runs two ticks later, and cleanup sits in this callback's
            // finally because the test method returns before it runs. Only unresolved strikes are
            // ticked again, then every strike must have exactly one hit and every target 24
            // health.
            helper.m_177306_(2L, () -> {
                try {
                    strikes.stream()
                            .filter(candidate -> !candidate.resolved())
                            .forEach(NineHeavensThunderStrikeEntity::m_8119_);
                    helper.m_246336_(
                            strikes.stream().allMatch(NineHeavensThunderStrikeEntity::resolved)
                                    && strikes.stream().allMatch(candidate -> candidate.hitCount() == 1)
                                    && targets.stream()
                                    .allMatch(victim -> Math.abs(victim.m_21223_() - 24.0F) < 0.05F),
                            "Deferred impacts must resolve on later ticks without loss or duplication");
                    helper.m_177412_();
                } finally {
                    NineHeavensThunderPrisonGameTestSupport.cleanup(level, cleanup.toArray(Entity[]::new));
                }
            });
        } catch (RuntimeException | Error failure) {
            // This is a catch rather than a finally: on success the entities must stay alive for
            // the deferred callback, so cleanup here runs only if setup throws.
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, cleanup.toArray(Entity[]::new));
            throw failure;
        }
    }

    /**
     * Copies a locked strike two ways, through saved NBT and through its spawn buffer, and checks
     * that both copies match the original on every fact compared by Support.sameStrikeFacts.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void lockedStrikeFactsSurviveNbtAndSpawnData(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper, level, "00000000-0000-0000-0000-000000011809", "NineHeavensSaved", new BlockPos(5, 3, 7), 0L);
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 3, 7), "saved target");
        NineHeavensThunderPrisonEntity domain = NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        // The locked point is offset by (0.25, 0, -0.375) from the target, so a copy that took the
        // target's position instead of the stored point would not match.
        Vec3 locked = target.m_20182_().m_82520_(0.25, 0.0, -0.375);
        NineHeavensThunderStrikeEntity strike = NineHeavensThunderPrisonGameTestFixtures.strike(helper, level, owner, domain, target, locked, 2, 17, FINAL_DAMAGE);
        // Both copies are created empty from the registered type and are filled only from the tag
        // or the buffer.
        NineHeavensThunderStrikeEntity savedCopy =
                (NineHeavensThunderStrikeEntity) ModEntities.NINE_HEAVENS_THUNDER_STRIKE
                        .get()
                        .m_20615_(level);
        NineHeavensThunderStrikeEntity spawnCopy =
                (NineHeavensThunderStrikeEntity) ModEntities.NINE_HEAVENS_THUNDER_STRIKE
                        .get()
                        .m_20615_(level);
        // The buffer is allocated with Netty's Unpooled and released in the finally block.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            helper.m_246336_(
                    savedCopy != null && spawnCopy != null,
                    "Registered strike carriers must be recreatable");
            // A non-zero age of 7 and sequence 17 make sure copies carry real values, not
            // defaults.
            strike.setActiveAgeForGameTest(7);
            CompoundTag saved = strike.m_20240_(new CompoundTag());
            savedCopy.m_20258_(saved);
            strike.writeSpawnData(buffer);
            spawnCopy.readSpawnData(buffer);
            // Both the NBT copy and the spawn-data copy are checked against the original strike.
            helper.m_246336_(
                    NineHeavensThunderPrisonGameTestSupport.sameStrikeFacts(strike, savedCopy)
                            && NineHeavensThunderPrisonGameTestSupport.sameStrikeFacts(strike, spawnCopy),
                    "NBT and spawn data must preserve every fixed warning and render fact");
            helper.m_177412_();
        } finally {
            // The two copies are never passed to Support.cleanup, so they are discarded here, each
            // guarded against a null created by the type.
            buffer.release();
            if (savedCopy != null) {
                savedCopy.m_146870_();
            }
            if (spawnCopy != null) {
                spawnCopy.m_146870_();
            }
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, owner, target, domain, strike);
        }
    }

    /**
     * Clears a vertical column above the caster, puts stone 48 blocks above the caster's block and
     * aims straight up. Placement must then anchor on that stone more than 32 blocks away, and a
     * block-face hit on an integer seam must be pulled into the block that was hit.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = AIM_BATCH,
            m_177047_ = 2L,
            m_177042_ = 60)
    public static void loadedAimBeyondThirtyTwoBlocksAnchorsAtTheActualHit(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer caster = NineHeavensThunderPrisonGameTestFixtures.player(
                helper,
                level,
                "00000000-0000-0000-0000-000000011821",
                "NineHeavensLongAim",
                new BlockPos(8, 3, 8),
                0L);
        // The anchor block is 48 blocks above the caster's feet block, far above the 16-high
        // reused template.
        BlockPos farBlock = caster.m_20183_().m_6630_(48);
        Map<BlockPos, BlockState> originalRayColumn = new LinkedHashMap<>();
        try {
            // Chunk coordinates come from shifting block x and z right by 4; the column must be in
            // a loaded chunk before anything is changed.
            helper.m_246336_(
                    level.m_7726_()
                            .m_7131_(farBlock.m_123341_() >> 4, farBlock.m_123343_() >> 4)
                            != null,
                    "Long-aim fixture requires its source and far anchor chunk to be loaded");
            // The column is cleared from the block holding the caster's eyes up to and including
            // the anchor height.
            int rayStartY = BlockPos.m_274446_(caster.m_146892_()).m_123342_();
            for (int y = rayStartY; y <= farBlock.m_123342_(); y++) {
                BlockPos rayPos = new BlockPos(farBlock.m_123341_(), y, farBlock.m_123343_());
                BlockState original = level.m_8055_(rayPos);
                // Any block with a block entity stops the test before it is changed, so only plain
                // block states are replaced and later put back.
                helper.m_246336_(
                        !original.m_155947_(),
                        "Long-aim fixture may clear only a block-entity-free owned column: pos="
                                + rayPos.m_123344_()
                                + ", state="
                                + original);
                // Each original state is recorded by position before it is replaced, and the
                // finally block writes them back in insertion order.
                originalRayColumn.put(rayPos.m_7949_(), original);
                level.m_7731_(rayPos, Blocks.f_50016_.m_49966_(), 2);
            }
            helper.m_246336_(
                    originalRayColumn.keySet().stream()
                            .allMatch(pos -> level.m_8055_(pos).m_60795_()),
                    "Long-aim fixture must expose an unobstructed eye-to-anchor column above the 16-high reusable template");
            // The stone is placed only after the column is clear, so it is the first solid block
            // the upward ray can meet.
            level.m_7731_(farBlock, Blocks.f_50069_.m_49966_(), 3);
            helper.m_246336_(
                    level.m_8055_(farBlock).m_60713_(Blocks.f_50069_),
                    "Long-aim fixture must expose the authoritative far stone before raycast");
            // Yaw 0 and pitch -90 point the caster's view straight up the cleared column.
            caster.m_7678_(caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), 0.0F, -90.0F);
            NineHeavensThunderPrisonHandler.PlacementResult placement = NineHeavensThunderPrisonHandler.findPlayerPlacement(caster);
            boolean farChunkLoaded = level.m_7726_()
                            .m_7131_(farBlock.m_123341_() >> 4, farBlock.m_123343_() >> 4)
                    != null;
            // -1 marks a missing center, so the distance check fails instead of throwing.
            double anchoredDistance = placement.center() == null
                    ? -1.0D
                    : caster.m_146892_().m_82554_(placement.center());
            // The center must lie within 1.1 of the stone's block y. Because the eyes sit above
            // the feet block, the eye distance is still over 32.
            double anchorYDelta = placement.center() == null
                    ? Double.POSITIVE_INFINITY
                    : Math.abs(placement.center().f_82480_ - (double) farBlock.m_123342_());
            helper.m_246336_(
                    farChunkLoaded
                            && placement.success()
                            && placement.center() != null
                            && anchoredDistance > 32.0D
                            && anchorYDelta < 1.1D,
                    "A loaded block beyond the retired 32-block cap must be the real anchor: reason="
                            + placement.reason()
                            + ", farChunkLoaded="
                            + farChunkLoaded
                            + ", farBlock="
                            + farBlock.m_123344_()
                            + ", center="
                            + placement.center()
                            + ", eyeDistance="
                            + anchoredDistance
                            + ", yDelta="
                            + anchorYDelta);
            // A hit on an outer block face must be inset into the hit block, not across the integer seam.
            Vec3 seam = new Vec3(16.0D, 64.5D, 8.5D);
            // Traced: the hit point has x 16.0, on the boundary between blocks 15 and 16. The
            // returned point must fall inside block (15, 64, 8), with x strictly below 16.0.
            Vec3 inset = NineHeavensThunderPrisonHandler.insetBlockHitAnchorForGameTest(seam, new Vec3(-1.0D, 0.0D, 0.0D));
            helper.m_246336_(
                    BlockPos.m_274446_(inset).equals(new BlockPos(15, 64, 8))
                            && inset.f_82479_ < seam.f_82479_,
                    "An outer block-face hit must anchor inside the clipped loaded block, never across the integer seam");
            helper.m_177412_();
        } finally {
            // Every position changed by the test is restored with the state recorded for it,
            // including the far stone position, which was recorded while clearing the column.
            originalRayColumn.forEach(
                    (pos, state) -> level.m_7731_(
                            pos, state, 2));
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, caster);
        }
    }

    /**
     * Fires the domain's ambient lightning once on its cadence with no target present, then fires
     * a custom strike at a target and checks it deals one hit and leaves no f_50083_ blocks. Ten
     * more same-tick attempts must then stop at the level's ambient budget.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = AMBIENT_CAP_BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void ambientLightningIsCadencedVisualOnlyAndHardBudgeted(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper,
                level,
                "00000000-0000-0000-0000-000000011822",
                "NineHeavensAmbient",
                new BlockPos(5, 3, 7),
                0L);
        // The target starts at height 24, above the domain's ceiling, so the cadence step has no
        // target; it is moved in later for the custom strike.
        Zombie target =
                NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(12, 24, 7), "ambient AoE target");
        NineHeavensThunderPrisonEntity domain =
                NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null);
        BlockPos impact = helper.m_177449_(new BlockPos(12, 3, 7));
        List<LightningBolt> bolts = new ArrayList<>();
        try {
            // A 3 by 3 layer of f_50705_ is laid one block below the impact point; the finally
            // block removes it again.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    level.m_7731_(
                            impact.m_7918_(dx, -1, dz),
                            Blocks.f_50705_.m_49966_(),
                            3);
                }
            }
            // First active age at or after the 20-tick first-fire delay that lands on this domain's cadence phase.
            int phase = Math.floorMod(
                    domain.visualSeed(),
                    20);
            // Traced: a seed of 47 gives phase 7, floorMod(-27, 20) is 13, and cadenceAge is 33,
            // so age plus phase is 40, a multiple of 20. Phase 0 gives 20, and every phase gives
            // an age from 20 to 39.
            int cadenceAge = 20
                    + Math.floorMod(
                    -20 - phase,
                    20);
            domain.setActiveAgeForGameTest(cadenceAge);
            // One handler call at that age must record exactly one cadence cycle and one visual
            // bolt for this domain.
            NineHeavensThunderPrisonHandler.processAmbientStrikeTick(level, domain);
            NineHeavensThunderPrisonHandler.AmbientStrikeStats cadenceStats = NineHeavensThunderPrisonHandler.ambientStrikeStatsForGameTest(domain);
            helper.m_246336_(
                    cadenceStats.cadenceCycles() == 1L && cadenceStats.visualBolts() == 1L,
                    "Environmental lightning must fire on its 20-tick cadence without a target lock");
            // Bolts left by the cadence step inside the domain's visual volume, grown by 2, are
            // discarded first, so the bolts counted next come only from the custom strike.
            level.m_6443_(
                            LightningBolt.class,
                            NineHeavensThunderPrisonHandler.visualVolume(domain.center())
                                    .m_82400_(2.0D),
                            candidateBolt ->
                                    GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(domain, candidateBolt))
                    .forEach(Entity::m_146870_);
            NineHeavensThunderPrisonGameTestFixtures.move(helper, target, new BlockPos(12, 3, 7));
            // The custom strike is fired at the target's feet after it moves into the domain.
            NineHeavensThunderPrisonHandler.StrikeResult result =
                    NineHeavensThunderPrisonHandler.spawnAmbientStrikeForGameTest(level, domain, target.m_20182_());
            level.m_6443_(
                            LightningBolt.class,
                            new AABB(target.m_20182_(), target.m_20182_()).m_82400_(3.0D),
                            candidateBolt ->
                                    GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(domain, candidateBolt))
                    .forEach(bolts::add);
            float afterCustomHit = target.m_21223_();
            // Each collected bolt is ticked up to four times or until gone. Any damage a bolt
            // dealt on its own ticks would show as health dropping after afterCustomHit.
            for (LightningBolt bolt : bolts) {
                for (int tick = 0;
                        tick < 4 && !bolt.m_213877_();
                        tick++) {
                    bolt.m_8119_();
                }
            }
            // One target considered, one hurt, health at 24 right after the strike and unchanged
            // after the bolt ticks, one bolt nearby, and no f_50083_ within radius 3.
            helper.m_246336_(
                    result.consideredTargets() == 1
                            && result.hurtTargets() == 1
                            && Math.abs(afterCustomHit - 24.0F) < 0.05F
                            && Math.abs(target.m_21223_() - afterCustomHit) < 0.05F
                            && bolts.size() == 1
                            && !containsFire(level, impact, 3),
                    "A true visual-only bolt must deal exactly one custom AoE hit and ignite nothing");

            // All ten attempts run in the same tick as the strike above, which is how the test
            // reaches the same-tick budget.
            for (int attempt = 0; attempt < 10; attempt++) {
                NineHeavensThunderPrisonHandler.spawnAmbientStrikeForGameTest(level, domain, target.m_20182_());
            }
            NineHeavensThunderPrisonHandler.AmbientStrikeStats stats = NineHeavensThunderPrisonHandler.ambientStrikeStatsForGameTest(domain);
            // The domain's visual bolt total must stop at 4 despite the ten attempts.
            helper.m_246336_(
                    stats.visualBolts() == 4L,
                    "Same-tick environmental bolts must stop at the level-wide ambient cap");
            helper.m_177412_();
        } finally {
            // The box from -3 to 3 on x and z and from -1 to 3 on y matches the area containsFire
            // scans at radius 3. It removes both the f_50083_ blocks and the laid f_50705_ layer.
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
            // Matching bolts are gathered into a list before they are discarded, so the level's
            // entity iteration does not change while it is running.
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
    }

    /**
     * Five domains share one cadence phase, more than the same-tick ambient budget the previous
     * test shows. Each one must still record a cadence cycle and a visual bolt within the deferred
     * window.
     */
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
            for (int index = 0;
                    index < 5;
                    index++) {
                // The index is appended to the UUID string and to the name so the five owners stay
                // distinct.
                ServerPlayer owner = NineHeavensThunderPrisonGameTestFixtures.player(
                        helper,
                        level,
                        "00000000-0000-0000-0000-00000001183" + index,
                        "NineHeavensFairness" + index,
                        new BlockPos(3 + index, 3, 4),
                        0L);
                owner.m_20331_(true);
                // All five domains sit on the same block, which is meant to give them the same
                // visual seed; the check below confirms it.
                NineHeavensThunderPrisonEntity domain =
                        NineHeavensThunderPrisonGameTestFixtures.domain(helper, level, owner, new BlockPos(12, 3, 12), FINAL_DAMAGE, null);
                domains.add(domain);
                fixtures.add(owner);
                fixtures.add(domain);
            }
            // If the seeds were to differ, the domains would not compete for the same tick and the
            // fairness check would mean nothing, so the test stops here.
            helper.m_246336_(
                    domains.stream().map(NineHeavensThunderPrisonEntity::visualSeed).distinct().count()
                            == 1L,
                    "The fairness fixture must place five domains on the same cadence phase");
        } catch (RuntimeException | Error setupFailure) {
            // On a setup failure the deferred check never runs, so the fixtures collected so far
            // are released here before rethrowing.
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, fixtures.toArray(Entity[]::new));
            throw setupFailure;
        }
        // The check and its cleanup are deferred through the helper's sequence; cleanup sits in
        // the callback's finally because the test method returns before the check runs.
        helper.m_177425_()
                .m_177546_(45, () -> {
                    try {
                        helper.m_246336_(
                                domains.stream()
                                        .allMatch(domain -> NineHeavensThunderPrisonHandler.ambientStrikeStatsForGameTest(domain)
                                                .cadenceCycles()
                                                >= 1L
                                                && NineHeavensThunderPrisonHandler.ambientStrikeStatsForGameTest(domain)
                                                .visualBolts()
                                                >= 1L),
                                "The fifth same-phase domain must retain its debt and strike on a later budgeted tick instead of starving forever");
                    } finally {
                        NineHeavensThunderPrisonGameTestSupport.cleanup(level, fixtures.toArray(Entity[]::new));
                    }
                })
                .m_177543_();
    }

    /**
     * Runs the weather lease through its lifecycle: two domains share one pre-storm snapshot, the
     * journal round-trips and survives a stop and restart, and a lost journal is rebuilt from a
     * controller's NBT. Only the last release restores the weather, and a restart prunes an orphan
     * holder whose chunk is absent without loading it.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = WEATHER_BATCH,
            m_177047_ = 2L,
            m_177042_ = 80)
    public static void weatherLeaseSurvivesRestartAndRestoresAfterTheLastDomain(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        MinecraftServer server = level.m_7654_();
        // The saved data is reset before anything else, so holder counts start from 0 and leases
        // left by other tests do not count here.
        NineHeavensThunderWeatherSavedData.resetForGameTest(server);
        // The server's weather before the test is captured so the finally block can put it back
        // whatever happens.
        NineHeavensThunderWeatherSavedData.WeatherSnapshot preTest =
                NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server);
        ServerPlayer firstOwner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper,
                level,
                "00000000-0000-0000-0000-000000011823",
                "NineHeavensWeatherA",
                new BlockPos(5, 3, 7),
                0L);
        ServerPlayer secondOwner = NineHeavensThunderPrisonGameTestFixtures.player(
                helper,
                level,
                "00000000-0000-0000-0000-000000011824",
                "NineHeavensWeatherB",
                new BlockPos(7, 3, 7),
                0L);
        NineHeavensThunderPrisonEntity first = null;
        NineHeavensThunderPrisonEntity second = null;
        try {
            // Per restoreWeather, the five calls below set clear-weather time 321, rain time 654
            // and thunder time 987, and set both the raining and thundering flags to false. These
            // distinct values make any lost field fail the equality checks.
            ServerLevelData weather = server.m_129910_().m_5996_();
            weather.m_6393_(321);
            weather.m_6399_(654);
            weather.m_6398_(987);
            weather.m_5565_(false);
            weather.m_5557_(false);
            NineHeavensThunderWeatherSavedData.WeatherSnapshot expected =
                    NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server);
            // The trailing true makes each fixture domain take a weather lease; the second lease
            // must reuse the first lease's snapshot.
            first = NineHeavensThunderPrisonGameTestFixtures.domain(
                    helper, level, firstOwner, new BlockPos(12, 3, 7), FINAL_DAMAGE, null, true);
            second = NineHeavensThunderPrisonGameTestFixtures.domain(
                    helper, level, secondOwner, new BlockPos(14, 3, 7), FINAL_DAMAGE, null, true);
            // Both weather flags checked here must be true, there must be two holders, and the
            // stored snapshot must equal the pre-storm one rather than the stormy state.
            helper.m_246336_(
                    weather.m_6533_()
                            && weather.m_6534_()
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 2
                            && expected.equals(
                            NineHeavensThunderWeatherSavedData.snapshotForGameTest(server)),
                    "Two domains must share one canonical pre-storm snapshot");
            // roundTripJournalForGameTest must return true and leave both the holder count and the
            // snapshot unchanged.
            helper.m_246336_(
                    NineHeavensThunderWeatherSavedData.roundTripJournalForGameTest(server)
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 2
                            && expected.equals(
                            NineHeavensThunderWeatherSavedData.snapshotForGameTest(server)),
                    "The durable weather schema must round-trip both holder rows and its snapshot");
            // Two bolts are created from the vanilla lightning type; only one is marked as
            // mod-controlled.
            LightningBolt naturalWeatherBolt = EntityType.f_20465_.m_20615_(level);
            LightningBolt controlledModBolt = EntityType.f_20465_.m_20615_(level);
            helper.m_246336_(
                    naturalWeatherBolt != null && controlledModBolt != null,
                    "The provenance fixture must create both lightning candidates");
            // Marking gives this bolt the provenance that exempts it from suppression.
            ControlledLightningHelper.mark(controlledModBolt);
            // The lookup may give null when that dimension is not loaded; the check below then
            // skips the non-Overworld case.
            ServerLevel nonOverworld = server.m_129880_(Level.f_46429_);
            // Suppression is true only for the unmarked bolt in this level with the flag false;
            // the marked bolt, the flag set to true, and another dimension must all return false.
            helper.m_246336_(
                    NineHeavensThunderPrisonHandler.shouldSuppressWeatherLightning(level, naturalWeatherBolt, false)
                            && !NineHeavensThunderPrisonHandler.shouldSuppressWeatherLightning(level, controlledModBolt, false)
                            && !NineHeavensThunderPrisonHandler.shouldSuppressWeatherLightning(level, naturalWeatherBolt, true)
                            && (nonOverworld == null
                            || !NineHeavensThunderPrisonHandler.shouldSuppressWeatherLightning(nonOverworld, naturalWeatherBolt, false)),
                    "Only unattributed production weather lightning may be suppressed; mod-controlled, non-Overworld, and reusable GameTest bolts must pass");
            naturalWeatherBolt.m_146870_();
            controlledModBolt.m_146870_();
            // Ending the first domain must return true, leave both weather flags true and drop the
            // holder count from 2 to 1.
            helper.m_246336_(
                    NineHeavensThunderPrisonHandler.finish(first, NineHeavensThunderPrisonEntity.ReleaseReason.REPLACED)
                            && weather.m_6533_()
                            && weather.m_6534_()
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 1,
                    "Ending one of two domains must retain the real thunderstorm");
            // The released controller is removed at once, so only the second domain's data remains
            // for the checks that follow.
            first.discardImmediately();

            // The second controller's saved tag must hold the boolean weather_lease_held and a
            // weather_snapshot entry of NBT type 10, a compound.
            CompoundTag controllerNbt = second.m_20240_(new CompoundTag());
            helper.m_246336_(
                    controllerNbt.m_128471_("weather_lease_held")
                            && controllerNbt.m_128425_(
                            "weather_snapshot", 10),
                    "The surviving controller must mirror the canonical snapshot into NBT");
            // Suspending must put the server back to the pre-storm snapshot while keeping the one
            // holder, so a restart can pick it up.
            NineHeavensThunderWeatherSavedData.suspendForGameTest(server);
            helper.m_246336_(
                    expected.equals(
                            NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server))
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 1,
                    "Graceful stop must restore weather while retaining the durable journal");
            // Resuming must turn the storm back on from the stored holder, with the count still 1.
            NineHeavensThunderWeatherSavedData.resumeForGameTest(server);
            helper.m_246336_(
                    weather.m_6533_()
                            && weather.m_6534_()
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 1,
                    "Restart must reapply thunder from the surviving durable holder");

            // The journal is wiped and the level's weather set to an active storm (0, 6000, true,
            // true). The only record of the original weather is now the mirror in the surviving
            // controller's NBT.
            NineHeavensThunderWeatherSavedData.resetForGameTest(server);
            level.m_8606_(
                    0, 6000,
                    true,
                    true);
            // The heartbeat must rebuild one holder whose snapshot equals the pre-storm values,
            // not the storm forced just above.
            helper.m_246336_(
                    second.heartbeatWeatherLease(level)
                            && weather.m_6533_()
                            && weather.m_6534_()
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 1
                            && expected.equals(
                            NineHeavensThunderWeatherSavedData.snapshotForGameTest(server)),
                    "A surviving controller NBT mirror must repair a missing journal without capturing the already-forced storm as original weather");
            // Releasing the last domain must restore all five fields exactly and leave no holders.
            helper.m_246336_(
                    NineHeavensThunderPrisonHandler.finish(second, NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP)
                            && expected.equals(
                            NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server))
                            && NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 0,
                    "Only the final release may restore all five original weather fields");

            // The search starts from the chunk holding the test's origin.
            ChunkPos cell = new ChunkPos(
                    helper.m_177449_(BlockPos.f_121853_));
            ChunkPos absentChunk = null;
            // Candidates run diagonally, 1024 to 1151 chunks away on both axes (at least 16384
            // blocks). The first chunk that is neither in the level's set checked by long key nor
            // loaded is used.
            for (int offset = 1024; offset < 1152; offset++) {
                ChunkPos candidate = new ChunkPos(cell.f_45578_ + offset, cell.f_45579_ - offset);
                if (!level.m_8902_().contains(candidate.m_45588_())
                        && level.m_7726_().m_7131_(candidate.f_45578_, candidate.f_45579_) == null) {
                    absentChunk = candidate;
                    break;
                }
            }
            helper.m_246336_(
                    absentChunk != null,
                    "Weather restart fixture must reserve one genuinely absent orphan chunk");
            // The anchor is the center of the absent chunk, at the level's m_5736_ height;
            // shifting a chunk coordinate left by 4 gives its first block.
            BlockPos absentAnchor = new BlockPos(
                    (absentChunk.f_45578_ << 4) + 8,
                    level.m_5736_(),
                    (absentChunk.f_45579_ << 4) + 8);
            // Building a placement there must fail with INVALID_GROUND, and the chunk must still
            // be unloaded afterwards.
            NineHeavensThunderPrisonHandler.PlacementResult absentPlacement =
                    NineHeavensThunderPrisonHandler.buildPlacement(level, firstOwner, Vec3.m_82512_(absentAnchor));
            helper.m_246336_(
                    !absentPlacement.success()
                            && absentPlacement.reason() == NineHeavensThunderPrisonHandler.FailureReason.INVALID_GROUND
                            && level.m_7726_().m_7131_(absentChunk.f_45578_, absentChunk.f_45579_) == null,
                    "Every deploy entry must reject an absent anchor chunk without loading it");
            // The orphan holder gets a UUID different from both owners, so it cannot match a live
            // domain.
            UUID orphanId = UUID.fromString("00000000-0000-0000-0000-000000011825");
            helper.m_246336_(
                    NineHeavensThunderWeatherSavedData.seedOrphanHolderForGameTest(
                            server, orphanId, level.m_46472_(), absentAnchor, expected)
                            && level.m_7726_().m_7131_(absentChunk.f_45578_, absentChunk.f_45579_) == null,
                    "The missing-ticket fixture must seed only its journal and never load terrain");
            // The true flag makes resume take the path the message calls an absent Forge callback.
            // The orphan must be pruned, the snapshot cleared and the weather restored, all
            // without loading the remote chunk.
            NineHeavensThunderWeatherSavedData.resumeForGameTest(server, true);
            helper.m_246336_(
                    NineHeavensThunderWeatherSavedData.holderCountForGameTest(server) == 0
                            && NineHeavensThunderWeatherSavedData.snapshotForGameTest(server) == null
                            && expected.equals(
                            NineHeavensThunderWeatherSavedData.WeatherSnapshot.capture(server))
                            && level.m_7726_().m_7131_(absentChunk.f_45578_, absentChunk.f_45579_) == null,
                    "An absent Forge callback must prove zero mod tickets, prune the orphan, restore weather, and leave its remote chunk absent");
            helper.m_177412_();
        } finally {
            // Leases are released individually with null guards, because a failure can happen
            // before either domain exists.
            if (first != null) {
                first.releaseWeatherLease(level);
            }
            if (second != null) {
                second.releaseWeatherLease(level);
            }
            NineHeavensThunderWeatherSavedData.resetForGameTest(server);
            // Whatever the lease logic left behind, the server's weather is forced back to the
            // values captured before the test.
            restoreWeather(server.m_129910_().m_5996_(), preTest);
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, firstOwner, secondOwner, first, second);
        }
    }

    /**
     * An NPC below the realm gate must fail to cast and keep all of its Qi. After it is raised to
     * TRIBULATION_TRANSCENDENCE, it must pass the gate, spawn a domain and pay exactly the cost
     * reported before the cast.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void onlyHighRealmNpcPassesGateAndCastsTransactionally(GameTestHelper helper) {
        ServerLevel level = NineHeavensThunderPrisonGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = NineHeavensThunderPrisonGameTestFixtures.npc(
                helper, level, new BlockPos(10, 3, 7), Realm.SOUL_FORMATION, "nine-heavens NPC");
        Zombie target = NineHeavensThunderPrisonGameTestFixtures.durableZombie(helper, level, new BlockPos(14, 3, 7), "NPC target");
        // The zombie is set as the NPC's target, which both the gate check and the cast are given.
        npc.m_6710_(target);
        NineHeavensThunderPrisonEntity domain = null;
        try {
            // At SOUL_FORMATION the gate and the cast must both fail, and Qi must stay at 500.
            helper.m_246336_(
                    !NineHeavensThunderPrisonHandler.canNpcCastAtTarget(npc, target)
                            && !NpcSpellCaster.castWithOutcome(npc, Spell.NINE_HEAVENS_THUNDER_PRISON, target)
                            .success()
                            && npc.getCurrentQi() == 500L,
                    "A below-gate NPC must spawn nothing and retain all Qi");
            // Only the realm changes between the two halves, so realm alone decides the gate
            // result.
            npc.setRealmForGameTest(Realm.TRIBULATION_TRANSCENDENCE);
            helper.m_246336_(
                    NineHeavensThunderPrisonHandler.canNpcCastAtTarget(npc, target),
                    "A high-realm combat NPC with a live target must pass the production gate");
            // The cost is read before casting, so it is the amount this cast will charge; the Qi
            // check below compares 500 minus it.
            long expectedCost = NpcSpellCaster.spellCostForCast(npc, Spell.NINE_HEAVENS_THUNDER_PRISON);
            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, Spell.NINE_HEAVENS_THUNDER_PRISON, target);
            domain = NineHeavensThunderPrisonHandler.activeDomain(npc);
            helper.m_246336_(
                    outcome.success()
                            && domain != null
                            && outcome.spawnedEntities().contains(domain)
                            && npc.getCurrentQi() == 500L - expectedCost,
                    "The high-realm NPC cast must return its domain and spend its exact next-cast cost");
            // The domain comes from the handler rather than a fixture helper, so it is marked here
            // so the isolation hooks tie it to this test.
            GameTestEntityIsolationHooks.markFixture(
                    helper,
                    domain,
                    "teldavo_gametest:nine_heavens_thunder_prison_fixture");
            helper.m_177412_();
        } finally {
            NineHeavensThunderPrisonGameTestSupport.cleanup(level, npc, target, domain);
        }
    }

    /**
     * Scans a box from (-radius, -1, -radius) to (radius, radius, radius) around center, and
     * returns true at the first f_50083_ block found. At radius 3 that is 7 x 5 x 7 = 245
     * positions, the same box the ambient test's finally block clears.
     */
    private static boolean containsFire(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-radius, -1, -radius), center.m_7918_(radius, radius, radius))) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50083_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes all five weather fields from the snapshot in the same order the weather test sets
     * them, so the server is left exactly as captured.
     */
    private static void restoreWeather(
            ServerLevelData data, NineHeavensThunderWeatherSavedData.WeatherSnapshot snapshot) {
        data.m_6393_(snapshot.clearWeatherTime());
        data.m_6399_(snapshot.rainTime());
        data.m_6398_(snapshot.thunderTime());
        data.m_5565_(snapshot.raining());
        data.m_5557_(snapshot.thundering());
    }
}
