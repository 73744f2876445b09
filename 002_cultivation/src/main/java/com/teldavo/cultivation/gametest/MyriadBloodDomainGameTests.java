/*
 * Server game tests that drive the Myriad Blood Reversion domain one step at a time and check its
 * Qi upkeep, per-target Bleeding levels, domain ownership of Bleeding, and the backup and restore
 * of external Bleeding. Each test builds fixtures with Blood03GameTestSupport and then creates or
 * casts a domain. It then calls Blood03DomainHandler.onMyriadActiveTick with an explicit active
 * age rather than waiting for server ticks, so boundaries such as age 20 land exactly where the
 * test expects. Entities enter or leave by being teleported with their motion zeroed, and exits
 * move them 24 blocks straight up, which is past the domain radius but keeps the same X/Z column.
 * Bleeding levels are read as amplifier plus one, and every test passes its entities and domain to
 * the support cleanup in a finally block, which runs whether or not a check fails.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.Blood03DomainHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MyriadBloodDomainGameTests {
    /**
     * Expected level right after entry; levels count amplifier plus one, so level 1 is amplifier
     * 0.
     */
    private static final int FIRST_LEVEL = 1;
    /**
     * Top level the capped fixture must reach; level 255 is amplifier 254, one step above the
     * seeded amplifier 253.
     */
    private static final int MAX_LEVEL = 255;
    /**
     * Compared against squared distances, so it allows about 1.0E-4 blocks of drift between a
     * domain center and its owner.
     */
    private static final double POSITION_EPSILON_SQR = 1.0E-8D;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private MyriadBloodDomainGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainToggleBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void playerToggleCostsNothingAndSecondPressStopsImmediately(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        // The owner starts with 0 Qi; highQi below raises it to 250 before any cast.
        ServerPlayer owner = Blood03GameTestSupport.player(helper, level, "00000000-0000-0000-0000-000000020001", "MyriadToggle",
                new BlockPos(14, 3, 16), 0F, 0F, 0L, Spell.MYRIAD_BLOOD_REVERSION);
        Zombie target = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(18, 3, 16), "Myriad toggle target");
        MyriadBloodReversionEntity domain = null;
        try {
            // The FakePlayer is absent from the level's UUID index, so the later check on
            // directOwnerReference shows the domain keeps the owner object itself and does not
            // depend on a UUID lookup.
            helper.m_246336_(owner instanceof FakePlayer && level.m_8791_(owner.m_20148_()) == null,
                "The freshly configured FakePlayer owner must begin outside the level UUID index");
            // This check and the next two pin the spell definition, the upkeep constant and the
            // radius ratio, so a change to any of them fails here before the behavioral checks
            // run.
            helper.m_246336_(Spell.MYRIAD_BLOOD_REVERSION.qiCost() == 0,
                "Blood Domain must have no up-front Qi cost in the spell definition");
            helper.m_246336_(Blood03DomainHandler.MYRIAD_UPKEEP_QI_PER_SECOND == 100L,
                "Blood Domain upkeep must be exactly 100 raw Qi per effective second");
            helper.m_246336_(
                Math.abs(MyriadBloodReversionEntity.RADIUS - SeaOfOverwhelmingBloodEntity.RADIUS / 3D) < 1.0E-9D,
                "Blood Domain radius must remain exactly one third of the formation radius");
            // The Blood Fiend Body physique is set so that any physique-based cost multiplier
            // takes part; the check below expects a zero base cost to stay zero after
            // multiplication.
            CultivationData data = highQi(owner, 250L);
            data.setPhysique(Physique.BLOOD_FIEND_BODY);
            helper.m_246336_(TechniqueBonusHelper.applySpellQiCostMultiplier(owner, Spell.MYRIAD_BLOOD_REVERSION, Spell.MYRIAD_BLOOD_REVERSION.qiCost()) == 0L,
                "Every prospective modifier path must preserve a zero activation cost");
            // Qi snapshot taken before the cast; the check after activation must find it
            // unchanged.
            long before = data.getCurrentQi();
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(owner, Spell.MYRIAD_BLOOD_REVERSION),
                "The first press must activate Myriad Blood Reversion");
            // The handler's active-domain lookup for this owner must return the domain the press
            // created.
            domain = Blood03DomainHandler.activeMyriad(owner);
            helper.m_246336_(domain != null && domain.isActivePhase(), "The first press must register exactly one active Blood Domain");
            helper.m_246336_(level.m_8791_(owner.m_20148_()) == null && domain.directOwnerReference() == owner,
                "A freshly configured controller must retain its direct FakePlayer owner bridge");
            helper.m_246336_(data.getCurrentQi() == before, "Activation must have zero up-front Qi cost");

            // The boundary checks use the domain's own center, not the owner position, so they
            // test the stored center that isInsideMyriad measures from.
            Vec3 center = domain.center();
            // One third of the formation radius.
            double radius = 21.333333333333332D;
            // This literal and the copies in the moving-owner test and moveTrackedOutsideMyriad
            // are not read from MyriadBloodReversionEntity.RADIUS; if the radius changes, all
            // three must be changed together.
            double outside = radius + 0.001D;
            // A point exactly R away on each axis must count as inside, so the containment test
            // must treat distance equal to R as inside.
            helper.m_246336_(Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(radius, 0D, 0D))
                    && Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(0D, radius, 0D))
                    && Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(0D, 0D, radius)),
                "The exact spherical R boundary must remain inclusive on every axis");
            // R + 0.001 must be outside on X, Y and Z alike, which shows the region is a sphere
            // and not a cylinder or a box.
            helper.m_246336_(!Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(outside, 0D, 0D))
                    && !Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(0D, outside, 0D))
                    && !Blood03DomainHandler.isInsideMyriad(domain, center.m_82520_(0D, 0D, outside)),
                "R plus epsilon must be outside horizontally and vertically");

            // Age 1 is the first effective tick; the target is 4 blocks east of the owner and must
            // get Bleeding on that first tick, without waiting for a residence interval.
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1), "The first active tick must commit");
            assertBleedingLevel(helper, target, FIRST_LEVEL,
                "A target already inside at activation must immediately receive Bleeding I");

            // Qi is zeroed before the second press so that exit is shown not to depend on having
            // Qi.
            data.setCurrentQi(0L);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(owner, Spell.MYRIAD_BLOOD_REVERSION),
                "The second press must remain an unconditional exit even at zero Qi");
            helper.m_246336_(Blood03DomainHandler.activeMyriad(owner) == null && !domain.isActivePhase(),
                "The second press must unregister the domain immediately");
            // Both the effect and the domain's ownership tag must be gone after the press alone,
            // with no controller tick between.
            helper.m_246336_(!target.m_21023_(ModEffects.BLEEDING.get()) && !BleedingHelper.isOwnedByDomain(target, domain.m_20148_()),
                "Manual deactivation must release its owned Bleeding immediately");
            // Reached only after every check above has passed.
            helper.m_177412_();
        } finally {
            // Runs even when a check throws; domain may still be null if activation failed.
            Blood03GameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * Upkeep is charged at active age 20 and again at 40, a flat 100 raw Qi each time even with a
     * blood-spell cost reduction equipped; with 99 Qi at age 40 the tick fails, takes nothing and
     * deactivates the domain in the same call.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainUpkeepBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void rawUpkeepChargesAtTwentyAndInsufficientQiStopsAtomically(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        // No spell argument here, because the domain is spawned directly below rather than cast.
        ServerPlayer owner = Blood03GameTestSupport.player(helper, level, "00000000-0000-0000-0000-000000020002", "MyriadUpkeep",
                new BlockPos(14, 3, 16), 0F, 0F, 0L);
        MyriadBloodReversionEntity domain = null;
        try {
            CultivationData data = highQi(owner, 250L);
            // Learning and equipping the technique gives the Qi-cost reduction that the next check
            // confirms is below 1.
            data.learnTechnique(Technique.BLOODTHIRST_DEMON_ART.id());
            data.setEquippedTechniqueId(Technique.BLOODTHIRST_DEMON_ART.id());
            helper.m_246336_(BloodPathModifierHelper.qiCostMultiplier(owner, Spell.MYRIAD_BLOOD_REVERSION) < 1D,
                "The fixture must carry a real blood-spell Qi reduction modifier");
            // Spawned through the support helper, so no activation cost or cast path is involved
            // and the Qi left at 250 is entirely upkeep-driven.
            domain = Blood03GameTestSupport.myriad(helper, level, owner, owner.m_20182_(), "", 20002L, 0F);

            // Ages 1 to 19 fall inside the first second, so Qi must stay at 250.
            tickRange(helper, level, domain, 1, 19);
            helper.m_246336_(data.getCurrentQi() == 250L, "Effective ticks 1..19 must not charge upkeep");
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 20), "The first upkeep boundary must commit with sufficient Qi");
            // 250 - 100 = 150; a scaled charge would leave more than 150, so this proves upkeep
            // ignores the cost multiplier.
            helper.m_246336_(data.getCurrentQi() == 150L, "Tick 20 must deduct exactly 100 raw Qi despite cost reduction");

            // Ages 21 to 39 complete the second second without a charge; Qi is then set to 99, one
            // short of the next charge.
            tickRange(helper, level, domain, 21, 39);
            data.setCurrentQi(99L);
            // A false return means the tick did not commit, which is how upkeep failure is
            // reported.
            helper.m_246336_(!Blood03DomainHandler.onMyriadActiveTick(level, domain, 40), "A 99-Qi owner must fail the next exact-100 upkeep boundary");
            // Qi must stay at 99, not drop to 0, so the failed charge is all-or-nothing.
            helper.m_246336_(data.getCurrentQi() == 99L, "Failed upkeep must not partially deduct Qi");
            helper.m_246336_(!domain.isActivePhase() && Blood03DomainHandler.activeMyriad(owner) == null,
                "Failed upkeep must atomically deactivate and unregister the domain");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, domain);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainCadenceBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void entryStartsAtOneAndEachTargetOwnsItsTwentyTickCadence(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        // NPC owner with 1000 Qi, enough for the single upkeep charge at age 20.
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level, new BlockPos(10, 3, 16), 1000L, "Myriad cadence owner");
        Zombie early = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(15, 3, 16), "Myriad early target");
        Zombie late = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(16, 3, 16), "Myriad late target");
        MyriadBloodReversionEntity domain = null;
        try {
            // The late zombie is moved 24 blocks up before the domain exists, so it is outside on
            // the first tick.
            moveTrackedOutsideMyriad(helper, level, late, owner);
            domain = Blood03GameTestSupport.myriad(helper, level, owner, owner.m_20182_(), "", 20003L, 0F);
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1), "The first effective tick must commit");
            assertBleedingLevel(helper, early, FIRST_LEVEL, "Entry must immediately install Bleeding I");
            // Domain-owned Bleeding uses infinite duration, so it never runs out while the target
            // stays inside.
            helper.m_246336_(early.m_21124_(ModEffects.BLEEDING.get()).m_267577_(),
                "Controller-owned Bleeding must use vanilla's true infinite duration (-1)");
            helper.m_246336_(!late.m_21023_(ModEffects.BLEEDING.get()), "A target outside the compact Blood Domain must not start a residence clock");

            tickRange(helper, level, domain, 2, 5);
            // Placed 7 blocks east of the owner, well inside the radius; its first residence tick
            // is age 6.
            moveAbsolute(late, owner.m_20182_().m_82520_(7D, 0D, 0D));
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 6), "The late target's entry tick must commit");
            assertBleedingLevel(helper, late, FIRST_LEVEL, "A late entrant must immediately receive its own Bleeding I");

            // After ages 7 to 19 the early target has 19 residence ticks, one short of its next
            // level.
            tickRange(helper, level, domain, 7, 19);
            assertBleedingLevel(helper, early, FIRST_LEVEL, "Nineteen continuous ticks must still be Bleeding I");
            // Age 20 is the early target's twentieth tick; the late target has only 15 (ages 6
            // through 20), so it must stay at level 1.
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 20), "The early target's twentieth tick must commit");
            assertBleedingLevel(helper, early, FIRST_LEVEL + 1, "The twentieth continuous effective tick must raise Bleeding I to II");
            assertBleedingLevel(helper, late, FIRST_LEVEL, "A late entrant must not inherit the domain's global second boundary");

            // Simulate a reload that truncated the amplifier; tick 21 must restore Bleeding II.
            early.m_147215_(new MobEffectInstance(ModEffects.BLEEDING.get(), -1, 0), null);
            // The forced amplifier 0 must be raised back to 1 from the level the domain stores,
            // and must not be taken as an external effect that needs a backup.
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 21), "The signed-byte reload repair tick must commit");
            assertBleedingLevel(helper, early, FIRST_LEVEL + 1, "Persistent domain level must repair a truncated vanilla amplifier");
            helper.m_246336_(!BleedingHelper.hasDomainExternalBackup(early), "Reload repair must not manufacture an external Bleeding backup");

            // Ages 22 to 25 bring the late target to 20 ticks (6 through 25), so it must now be at
            // level 2.
            tickRange(helper, level, domain, 22, 25);
            assertBleedingLevel(helper, late, FIRST_LEVEL + 1, "The late entrant must rise only after its own twentieth continuous tick");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, early, late, domain);
        }
    }

    /**
     * Moves the owner and a target 24 blocks up together, calls the target's living tick before
     * the controller tick and checks that the center follows the owner without releasing the
     * target; then puts the target back so the next controller tick finds it outside and releases
     * it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainFollowBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void movingOwnerMovesDomainAndImmediatelyReleasesOldPosition(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        // Owner and target start 5 blocks apart on X, inside the radius both before and after the
        // shared shift.
        BlockPos oldCenterLocal = new BlockPos(4, 3, 4);
        BlockPos initialTargetLocal = new BlockPos(9, 3, 4);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level, oldCenterLocal, 500L, "Myriad moving owner");
        Zombie oldTarget = Blood03GameTestSupport.durableZombie(helper, level, initialTargetLocal, "Myriad old-position target");
        MyriadBloodReversionEntity domain = null;
        try {
            domain = Blood03GameTestSupport.myriad(helper, level, owner, owner.m_20182_(), "", 20004L, 0F);
            Vec3 ownerStart = owner.m_20182_();
            Vec3 targetStart = oldTarget.m_20182_();
            // The shift is on Y only, so both entities stay in the same X/Z chunk column; 24 is
            // larger than the 21.33 radius, so the new center is outside the old sphere.
            Vec3 trackedSectionShift = new Vec3(0D, 24D, 0D);
            Vec3 movedCenter = ownerStart.m_82549_(trackedSectionShift);
            Vec3 followedTarget = targetStart.m_82549_(trackedSectionShift);
            helper.m_246336_(ownerStart.m_82554_(movedCenter) > 21.333333333333332D,
                "The same-chunk movement fixture must cross the Myriad Blood Domain radius");
            // The test relies on UUID lookups resolving to these exact objects, so the fixture
            // checks this before any movement.
            helper.m_246336_(level.m_8791_(owner.m_20148_()) == owner
                    && level.m_8791_(domain.m_20148_()) == domain
                    && Blood03DomainHandler.activeMyriadDomains(level).contains(domain),
                "The moving-domain fixtures must begin in the authoritative entity indexes");
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1), "The initial caster position must be processed");
            assertBleedingLevel(helper, oldTarget, FIRST_LEVEL, "The old-position target must initially be inside");
            // One tick short of the next level, so a false release would be visible.
            domain.setDomainResidenceTicks(oldTarget.m_20148_(), 19);

            // Move owner and target together within the same X/Z chunk before the controller ticks.
            Vec3 oldDomainCenter = domain.center();
            // Owner and target move in the same step, so their 5-block gap is kept at the new
            // height.
            moveAbsolute(owner, movedCenter);
            moveAbsolute(oldTarget, followedTarget);
            // Both lookup results are put into the failure message, so a failed check shows which
            // entity dropped out of the index.
            boolean ownerIndexedAfterMove = level.m_8791_(owner.m_20148_()) == owner;
            boolean targetIndexedAfterMove = level.m_8791_(oldTarget.m_20148_()) == oldTarget;
            helper.m_246336_(ownerIndexedAfterMove && targetIndexedAfterMove,
                "Same-X/Z-chunk movement must keep both fixtures in the authoritative index; ownerIndexed="
                    + ownerIndexedAfterMove + ", targetIndexed=" + targetIndexedAfterMove);
            // The domain center is stored and not read live from the owner, so it must still equal
            // the old center until a tick runs.
            helper.m_246336_(domain.center().m_82557_(oldDomainCenter) <= POSITION_EPSILON_SQR,
                "The domain center must not move until the target-before-controller tick runs");
            // Drive the living-tick callback for the moved target before the controller ticks.
            Blood03DomainHandler.onLivingTickForSeaBoundary(new LivingEvent.LivingTickEvent(oldTarget));
            // Every value is captured before the checks and added to each message, so any one
            // failure reports the full state at once.
            double centerDeltaSqr = domain.center().m_82557_(owner.m_20182_());
            boolean registered = Blood03DomainHandler.activeMyriadDomains(level).contains(domain);
            boolean ownerLookup = level.m_8791_(owner.m_20148_()) == owner;
            boolean domainLookup = level.m_8791_(domain.m_20148_()) == domain;
            boolean targetLookup = level.m_8791_(oldTarget.m_20148_()) == oldTarget;
            boolean owned = BleedingHelper.isOwnedByDomain(oldTarget, domain.m_20148_());
            int residence = domain.domainResidenceTicks(oldTarget.m_20148_());
            String followDiagnostics = "; centerDeltaSqr=" + centerDeltaSqr
                + ", registered=" + registered
                + ", ownerLookup=" + ownerLookup
                + ", domainLookup=" + domainLookup
                + ", targetLookup=" + targetLookup
                + ", ownerAlive=" + owner.m_6084_()
                + ", domainAlive=" + domain.m_6084_()
                + ", owned=" + owned
                + ", residence=" + residence;
            // The target's own tick must have pulled the center to the owner's new position;
            // judged against the stale center, the moved target would be 24 blocks away, outside,
            // and wrongly released.
            helper.m_246336_(centerDeltaSqr <= POSITION_EPSILON_SQR,
                "A target ticking before its controller must use the owner's current center"
                    + followDiagnostics);
            helper.m_246336_(registered,
                "A target-before-controller tick must keep the domain registered" + followDiagnostics);
            helper.m_246336_(ownerLookup && domainLookup && targetLookup,
                "In-cell movement must preserve every authoritative entity lookup" + followDiagnostics);
            helper.m_246336_(owned,
                "A target ticking before its controller must not be falsely released"
                    + followDiagnostics);
            // The target was set to 19 ticks before the move; any reset or release on the
            // target-first tick would make this differ.
            helper.m_246336_(residence == 19,
                "A target ticking before its controller must not have its residence reset"
                    + followDiagnostics);

            // The target goes back to its starting point, now 24 blocks below the moved owner and
            // outside the radius.
            moveAbsolute(oldTarget, targetStart);
            // Age 2 is the controller's first tick after the move, and it must move the center and
            // release the target in that same tick.
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 2), "The first effective tick after owner movement must commit");
            helper.m_246336_(domain.center().m_82557_(owner.m_20182_()) <= POSITION_EPSILON_SQR,
                "The authoritative domain center must follow the owner exactly");
            helper.m_246336_(!oldTarget.m_21023_(ModEffects.BLEEDING.get()), "Leaving the moving Blood Domain must remove owned Bleeding that same tick");
            helper.m_246336_(!BleedingHelper.isOwnedByDomain(oldTarget, domain.m_20148_()), "Leaving the moving Blood Domain must clear its ownership that same tick");
            helper.m_246336_(domain.domainResidenceTicks(oldTarget.m_20148_()) == 0, "Leaving the moving Blood Domain must reset residence that same tick");
            // A target leaving must not affect the domain's own registration.
            helper.m_246336_(Blood03DomainHandler.activeMyriadDomains(level).contains(domain), "Target exit must not unregister the still-active moving domain");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, oldTarget, domain);
        }
    }

    /**
     * With same-sect immunity on, a same-sect NPC inside the domain gets no Bleeding; turning
     * immunity off admits it at level 1 on the next tick, and turning it back on releases the
     * domain-owned effect on the tick after.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainSectBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void sameSectImmunityToggleControlsBleedingAdmission(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        // Sect created for this test only; the owner joins as inner disciple and the ally as elder
        // below.
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(level, 20005L, helper.m_177449_(new BlockPos(10, 3, 16)), false, 32);
        ServerPlayer owner = Blood03GameTestSupport.player(helper, level, "00000000-0000-0000-0000-000000020005", "MyriadSect",
                new BlockPos(10, 3, 16), 0F, 0F, 0L);
        WanderingCultivatorEntity ally = Blood03GameTestSupport.npc(helper, level, new BlockPos(15, 3, 16), 0L, "Myriad same-sect ally");
        MyriadBloodReversionEntity domain = null;
        try {
            highQi(owner, 500L);
            // The player joins through saved data, and the NPC is tagged and also registered in
            // saved data, because sameSect must see both as members.
            sects.joinPlayer(owner, sect.id, SectRole.INNER_DISCIPLE);
            ally.assignSectMembershipForGameTest(sect.id, sect.name, SectRole.ELDER, ally.m_20183_());
            sects.registerNpcMember(ally, sect.id, SectRole.ELDER, ally.m_20183_(), null, null, null);
            // canStartSameSectDamage being false is how the fixture confirms immunity starts
            // enabled.
            helper.m_246336_(sects.sameSect(owner, ally) && !sects.canStartSameSectDamage(owner),
                "The fixture must begin with same-sect immunity enabled");
            // This domain is given the sect id; the other tests pass an empty id.
            domain = Blood03GameTestSupport.myriad(helper, level, owner, owner.m_20182_(), sect.id, 20005L, 0F);

            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1), "The immune-domain tick must commit");
            helper.m_246336_(!ally.m_21023_(ModEffects.BLEEDING.get()), "Enabled same-sect immunity must exclude the allied member");
            // setSameSectImmunity returns whether the change was accepted, so a false here would
            // mean the owner may not toggle it.
            helper.m_246336_(sects.setSameSectImmunity(owner, false), "Production state must allow the owner to disable same-sect immunity");
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 2), "The newly vulnerable-domain tick must commit");
            assertBleedingLevel(helper, ally, FIRST_LEVEL, "Disabling same-sect immunity must admit the ally at Bleeding I");
            helper.m_246336_(sects.setSameSectImmunity(owner, true), "Production state must allow immunity to be re-enabled");
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 3), "The re-enabled immunity tick must commit");
            // Re-enabling immunity must remove both the visible effect and the domain tag in the
            // very next tick.
            helper.m_246336_(!ally.m_21023_(ModEffects.BLEEDING.get()) && !BleedingHelper.isOwnedByDomain(ally, domain.m_20148_()),
                "Re-enabling immunity must immediately release the domain-owned effect");
            helper.m_177412_();
        } finally {
            // Leaving the sect comes first, in a nested finally, so entity cleanup still runs if
            // leavePlayer throws.
            try {
                sects.leavePlayer(owner, sect.id);
            } finally {
                Blood03GameTestSupport.cleanup(level, owner, ally, domain);
            }
        }
    }

    /**
     * Checks what happens to targets with existing Bleeding: stronger external levels are kept, a
     * refresh made during ownership becomes the restored backup, a target that gains Clear Mind
     * gets nothing back, re-entry restarts at level 1, and a level 254 target reaches 255.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainExitBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void exitRestoresExternalBleedingReentryRestartsAndLevelCapsAt255(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level, new BlockPos(10, 3, 16), 1000L, "Myriad restore owner");
        WanderingCultivatorEntity externalSource = Blood03GameTestSupport.npc(helper, level, new BlockPos(9, 3, 16), 0L, "External bleed source");
        Zombie fresh = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(15, 3, 16), "Myriad reentry target");
        Zombie external = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(16, 3, 16), "Myriad external-bleed target");
        Zombie capped = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(17, 3, 16), "Myriad capped target");
        Zombie immuneOnExit = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(18, 3, 16), "Myriad immune-on-exit target");
        MyriadBloodReversionEntity domain = null;
        try {
            // External level 3 for 400 ticks; its duration is read back for the exact restore
            // check on exit.
            helper.m_246336_(BleedingHelper.apply(external, externalSource, Spell.BLOOD_SPIKE, 3, 400), "The external Bleeding III fixture must be applicable");
            int externalDuration = external.m_21124_(ModEffects.BLEEDING.get()).m_19557_();
            // Amplifier 253 added through the raw API gives level 254, one step below the cap.
            helper.m_246336_(capped.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(), 400, 253, false, true, true)),
                "The external Bleeding 254 fixture must be seedable");
            helper.m_246336_(BleedingHelper.apply(immuneOnExit, externalSource, Spell.BLOOD_SPIKE, 2, 300),
                "The later-immunity fixture must begin with external Bleeding II");
            domain = Blood03GameTestSupport.myriad(helper, level, owner, owner.m_20182_(), "", 20006L, 0F);

            // At age 1 all four zombies are inside at once, each with a different Bleeding state.
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1), "Initial domain entry must commit");
            assertBleedingLevel(helper, fresh, FIRST_LEVEL, "A fresh target must enter at Bleeding I");
            // An existing level higher than the domain's entry level must stay visible and not
            // drop to 1.
            assertBleedingLevel(helper, external, 3, "Domain entry must not downgrade stronger external Bleeding III");
            assertBleedingLevel(helper, capped, 254, "Domain ownership must preserve the stronger Bleeding 254 entry state");
            helper.m_246336_(BleedingHelper.isOwnedByDomain(external, domain.m_20148_()),
                "The domain must own the temporary visible effect while preserving its backup");
            // An external refresh while the domain owns the slot replaces the backup's duration.
            helper.m_246336_(BleedingHelper.apply(external, externalSource, Spell.BLOOD_SPIKE, 4, 300),
                "An external Bleeding refresh during domain ownership must merge safely");
            // The exit check must now expect 300, the refreshed duration, not the 400 read
            // earlier.
            externalDuration = 300;
            assertBleedingLevel(helper, external, 4, "A stronger external refresh may raise the visible level without stealing ownership");
            helper.m_246336_(BleedingHelper.isOwnedByDomain(external, domain.m_20148_())
                    && BleedingHelper.resolveOwner(external) == owner,
                "An in-domain external refresh must retain domain owner attribution");
            // Clear Mind is added only after entry, so this target's backup was taken while it
            // could still bleed.
            helper.m_246336_(immuneOnExit.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(), 200, 0)),
                "The fixture must gain ordinary Bleeding immunity while inside");

            // Three targets leave; the capped zombie stays inside so its count keeps running.
            moveTrackedOutsideMyriad(helper, level, fresh, owner);
            moveTrackedOutsideMyriad(helper, level, external, owner);
            moveTrackedOutsideMyriad(helper, level, immuneOnExit, owner);
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 2), "The exit tick must commit");
            helper.m_246336_(!fresh.m_21023_(ModEffects.BLEEDING.get()), "A fresh target must lose domain Bleeding immediately on exit");
            // Level 4 must come back, from the refresh, not the level 3 held at entry.
            assertBleedingLevel(helper, external, 4, "Exit must restore the latest external Bleeding level");
            helper.m_246336_(BleedingHelper.resolveOwner(external) == externalSource
                    && BleedingHelper.resolveOriginSpell(external) == Spell.BLOOD_SPIKE
                    && external.m_21124_(ModEffects.BLEEDING.get()).m_19557_() == externalDuration,
                "Exit must exactly restore external owner, origin, and duration");
            // Immunity gained inside the domain must stop the stored backup from being put back on
            // exit.
            helper.m_246336_(!immuneOnExit.m_21023_(ModEffects.BLEEDING.get()),
                "A newly immune target must not restore its ordinary external backup on exit");

            // Six blocks east of the owner is back inside the radius.
            moveAbsolute(fresh, owner.m_20182_().m_82520_(6D, 0D, 0D));
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 3), "The re-entry tick must commit");
            assertBleedingLevel(helper, fresh, FIRST_LEVEL, "Re-entry must restart at Bleeding I rather than retaining old residence");
            // A residence of 1 shows the counter started again from zero on exit rather than
            // resuming.
            helper.m_246336_(domain.domainResidenceTicks(fresh.m_20148_()) == 1, "Re-entry must begin a fresh per-target continuous-tick counter");

            helper.m_246336_(BleedingHelper.isOwnedByDomain(capped, domain.m_20148_()),
                "The level-254 cap fixture must remain domain-owned before incrementing");
            // Set to 19 so that age 4 becomes this target's twentieth tick.
            domain.setDomainResidenceTicks(capped.m_20148_(), 19);
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 4), "The cap-boundary tick must commit");
            // 254 + 1 = 255: a domain-owned level must still rise from its highest seeded value.
            assertBleedingLevel(helper, capped, MAX_LEVEL,
                "A domain-owned Bleeding 254 target must reach 255 on its next interval");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, externalSource, fresh, external, capped, immuneOnExit, domain);
        }
    }

    /**
     * Shows that domain Bleeding installs and stays despite Clear Mind, blood-immune physiques and
     * all-potion blocking, while ordinary Bleeding is denied; Time Stasis on the target or owner
     * pauses its damage; and an external backup added while immunity was lifted is not restored on
     * exit once broad immunity is back.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainImmunityBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void ordinaryImmunityAndTimeStasisCannotCorruptDomainBleeding(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level, new BlockPos(10, 3, 16), 1000L, "Myriad immunity owner");
        ServerPlayer target = Blood03GameTestSupport.player(helper, level, "00000000-0000-0000-0000-000000020009", "MyriadImmuneTarget",
                new BlockPos(15, 3, 16), 0F, 0F, 0L);
        MyriadBloodReversionEntity domain = null;
        try {
            // The first immunity layer is the physique; Clear Mind below is the second.
            Blood03GameTestSupport.data(target).setPhysique(Physique.IMMORTAL_BLOOD_BODY);
            helper.m_246336_(target.m_7292_(new MobEffectInstance(ModEffects.CLEAR_MIND.get(), 200, 0)),
                "The ordinary harmful-effect immunity fixture must be active");
            domain = Blood03GameTestSupport.myriad(helper, level, owner, owner.m_20182_(), "", 20009L, 0F);
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1), "The immunity-domain tick must commit");

            // Domain installation must succeed despite Clear Mind and Immortal Blood Body.
            helper.m_246336_(BleedingHelper.applyDomainLevel(target, owner, Spell.MYRIAD_BLOOD_REVERSION, domain.m_20148_(), 1),
                "The controller installation seam must accept an immune player target");
            assertBleedingLevel(helper, target, 1, "Clear Mind and Immortal Blood Body must not deny domain Bleeding I");
            // Both the helper path (level 12) and the raw add path (amplifier 11) must be refused,
            // and neither may leak into the domain level.
            helper.m_246336_(!BleedingHelper.apply(target, owner, Spell.BLOOD_SPIKE, 12, 200)
                    && !target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(), 200, 11), owner),
                "Ordinary helper and raw-add Bleeding must remain denied by immunity");
            assertBleedingLevel(helper, target, 1, "Ordinary immunity must not leak into an unavoidable domain level increase");

            // Swap the narrow immunity for broad all-potion immunity.
            CultivationData targetData = Blood03GameTestSupport.data(target);
            // Switching physique and technique must turn on broad potion blocking; removing Clear
            // Mind must succeed.
            targetData.setPhysique(Physique.IMMORTAL_BODY);
            targetData.setEquippedTechniqueId(Technique.IMMORTAL_INCANTATION.id());
            helper.m_246336_(target.m_21195_(ModEffects.CLEAR_MIND.get()) && TechniqueBonusHelper.blockAllPotions(target),
                "The broad all-potion immunity fixture must replace the narrow immunity");
            // The helper must refuse level 13 under broad blocking as well.
            helper.m_246336_(!BleedingHelper.apply(target, owner, Spell.BLOOD_SPIKE, 13, 200),
                "Ordinary helper Bleeding must pass the full Forge applicability chain");
            assertBleedingLevel(helper, target, 1, "Broad potion immunity must not leak into a domain level increase");

            // A cleanse attempt must leave the live domain-owned effect in place.
            helper.m_246336_(!target.m_21195_(ModEffects.BLEEDING.get())
                    && BleedingHelper.isOwnedByDomain(target, domain.m_20148_()),
                "A repeating cleanse must not remove live controller-owned Bleeding");
            // Health snapshot before calling the Bleeding effect's tick once by hand at amplifier
            // 0.
            float before = target.m_21223_();
            // With the target frozen for 20 ticks, the direct effect tick must leave health
            // unchanged, within 0.05.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(target, 20), "The target must enter deterministic Time Stasis");
            ModEffects.BLEEDING.get().m_6742_(target, 0);
            helper.m_246336_(Math.abs(target.m_21223_() - before) <= 0.05F,
                "Time Stasis must pause domain Bleeding damage as well as stack cadence");
            // After clearing stasis the same call must lower health, which shows the damage path
            // also ignores ordinary immunity.
            TimeStasisHandler.clearEntityRuntime(target);
            ModEffects.BLEEDING.get().m_6742_(target, 0);
            helper.m_246336_(target.m_21223_() < before, "After thaw, domain Bleeding must bypass ordinary immunity and deal damage");

            // Owner Time Stasis must also pause the Bleeding the domain owns.
            float beforeOwnerPause = target.m_21223_();
            // Freezing the owner instead must also pause damage, because domain-owned Bleeding is
            // tied to its owner.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(owner, 20), "The domain owner must enter deterministic Time Stasis");
            ModEffects.BLEEDING.get().m_6742_(target, 0);
            helper.m_246336_(Math.abs(target.m_21223_() - beforeOwnerPause) <= 0.05F,
                "Owner Time Stasis must pause all domain-owned Bleeding damage");
            TimeStasisHandler.clearEntityRuntime(owner);
            ModEffects.BLEEDING.get().m_6742_(target, 0);
            helper.m_246336_(target.m_21223_() < beforeOwnerPause, "Domain Bleeding must resume after its owner leaves Time Stasis");

            // Mortal Body is set to lift immunity; the technique is still equipped, yet the check
            // expects all-potion blocking to be off.
            targetData.setPhysique(Physique.MORTAL_BODY);
            helper.m_246336_(!target.m_21023_(ModEffects.CLEAR_MIND.get()) && !TechniqueBonusHelper.blockAllPotions(target),
                "The backup fixture must temporarily release every ordinary Bleeding immunity");
            // With immunity lifted, external level 4 is accepted, raises the visible level and is
            // stored as the backup for exit.
            helper.m_246336_(BleedingHelper.apply(target, owner, Spell.BLOOD_SPIKE, 4, 200),
                "A permitted external Bleeding IV must become the displaced exit backup");
            assertBleedingLevel(helper, target, 4, "A permitted external source may raise the visible domain level");
            helper.m_246336_(BleedingHelper.isOwnedByDomain(target, domain.m_20148_()),
                "External backup creation must not steal live domain ownership");

            // Broad blocking is turned back on before exit, so that the restore on exit meets it.
            targetData.setPhysique(Physique.IMMORTAL_BODY);
            helper.m_246336_(TechniqueBonusHelper.blockAllPotions(target),
                "Broad all-potion immunity must be restored before domain exit");
            // Ownership is cleared, then the domain is ended; the check expects no Bleeding
            // afterwards, so the blocked backup is dropped.
            BleedingHelper.clearDomain(target, domain.m_20148_());
            Blood03DomainHandler.finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
            helper.m_246336_(!target.m_21023_(ModEffects.BLEEDING.get()) && BleedingHelper.ownedDomainId(target) == null,
                "Domain exit must not restore an external backup through broad Forge immunity");
            helper.m_177412_();
        } finally {
            // Both stasis runtimes are cleared before entity cleanup, so a failure between a stop
            // and its clear does not leave either entity frozen.
            TimeStasisHandler.clearEntityRuntime(owner);
            TimeStasisHandler.clearEntityRuntime(target);
            Blood03GameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * Raw external Bleeding added during ownership merges into the visible level and becomes the
     * backup; the backup expires on the target's own tick counter and is not restored after that,
     * while an infinite external effect present at entry is restored exactly on exit.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainExternalBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void rawExternalBleedingMergesButExpiredBackupNeverResurrects(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level, new BlockPos(10, 3, 16), 1000L, "Myriad raw-merge owner");
        WanderingCultivatorEntity externalSource = Blood03GameTestSupport.npc(helper, level, new BlockPos(11, 3, 16), 0L, "Myriad raw-merge source");
        Zombie target = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(15, 3, 16), "Myriad raw-merge target");
        MyriadBloodReversionEntity domain = null;
        try {
            domain = Blood03GameTestSupport.myriad(helper, level, owner, owner.m_20182_(), "", 20011L, 0F);
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1), "The raw-merge target must enter the domain");
            assertBleedingLevel(helper, target, FIRST_LEVEL, "The raw-merge target must begin at Bleeding I");

            // External Bleeding added through the raw effect API while the domain owns the slot
            // must merge with vanilla semantics.
            helper.m_246336_(target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(), 5, 3), externalSource),
                "A permitted raw external Bleeding IV must reach the Added repair seam");
            // Amplifier 3 gives visible level 4 while the domain tag and owner stay the domain's.
            assertBleedingLevel(helper, target, 4, "Raw external Bleeding must merge visibly without stealing domain ownership");
            helper.m_246336_(BleedingHelper.isOwnedByDomain(target, domain.m_20148_())
                    && BleedingHelper.resolveOwner(target) == owner,
                "Added repair must preserve the domain owner and controller tag");
            // Amplifier 1 for 1 tick is weaker and shorter than the current effect, so the raw add
            // must return false.
            helper.m_246336_(!target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(), 1, 1), externalSource),
                "Vanilla must reject a weaker, shorter raw Bleeding II addition");
            // Two ticks pass on the target's own counter; the checkpoint must still find 3 of the
            // backup's 5 ticks left.
            target.f_19797_ += 2;
            BleedingHelper.checkpointDomainBackup(target);
            helper.m_246336_(BleedingHelper.hasDomainExternalBackup(target),
                "A rejected raw addition must not shorten the accepted five-tick backup");
            // Six ticks in total is more than the 5-tick backup, so the checkpoint must drop it.
            target.f_19797_ += 4;
            BleedingHelper.checkpointDomainBackup(target);
            helper.m_246336_(!BleedingHelper.hasDomainExternalBackup(target),
                "The displaced five-tick external effect must expire on effective entity time");
            // Exit after expiry: with no live backup, nothing may be restored.
            moveTrackedOutsideMyriad(helper, level, target, owner);
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 2), "The post-expiry exit tick must commit");
            helper.m_246336_(!target.m_21023_(ModEffects.BLEEDING.get()),
                "Leaving after backup expiry must not resurrect historical Bleeding IV");

            // The target is outside here (24 blocks up), so this infinite level 2 is ordinary
            // external Bleeding with no domain tag.
            helper.m_246336_(target.m_147207_(new MobEffectInstance(ModEffects.BLEEDING.get(), -1, 1), externalSource),
                "The fixture must accept an ordinary infinite Bleeding II");
            moveAbsolute(target, owner.m_20182_().m_82520_(6D, 0D, 0D));
            // Entry must replace the visible effect with the domain's infinite effect and keep the
            // external one as a backup.
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 3), "The infinite-backup entry tick must commit");
            helper.m_246336_(BleedingHelper.isOwnedByDomain(target, domain.m_20148_())
                    && BleedingHelper.hasDomainExternalBackup(target)
                    && target.m_21124_(ModEffects.BLEEDING.get()).m_267577_(),
                "Entry must install a true-infinite controller effect and retain the backup");
            moveTrackedOutsideMyriad(helper, level, target, owner);
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 4), "The infinite-backup exit tick must commit");
            // Restore must bring back amplifier 1 and infinite duration, the same as before entry.
            helper.m_246336_(target.m_21124_(ModEffects.BLEEDING.get()) != null
                    && target.m_21124_(ModEffects.BLEEDING.get()).m_19564_() == 1
                    && target.m_21124_(ModEffects.BLEEDING.get()).m_267577_(),
                "Leaving must exactly restore a pre-existing infinite Bleeding II");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, externalSource, target, domain);
        }
    }

    /**
     * Stasis must pause timelines without catch-up: a frozen target keeps its count while the
     * owner still pays upkeep; a frozen owner stops age, upkeep and residence together, and one
     * thawed tick does exactly one step of each.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainStasisBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void targetAndOwnerStasisPauseResidenceAndUpkeepWithoutCatchup(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        // 250 Qi covers two charges: 250 → 150 at the first boundary, 150 → 50 after the owner
        // thaws.
        WanderingCultivatorEntity owner = Blood03GameTestSupport.npc(helper, level, new BlockPos(10, 3, 16), 250L, "Myriad stasis owner");
        Zombie target = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(15, 3, 16), "Myriad stasis target");
        MyriadBloodReversionEntity domain = null;
        try {
            domain = Blood03GameTestSupport.myriad(helper, level, owner, owner.m_20182_(), "", 20010L, 0F);
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 1), "The target must enter on its first effective tick");
            assertBleedingLevel(helper, target, FIRST_LEVEL, "The stasis target must begin at Bleeding I");

            // Freeze only the target just before its twentieth residence tick: owner upkeep
            // continues, but residence must not advance or build a backlog.
            domain.setDomainResidenceTicks(target.m_20148_(), 19);
            // Target frozen for 40 ticks, longer than the ages 20 to 25 ticked while it is frozen.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(target, 40), "The target must enter deterministic Time Stasis");
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 20), "Target stasis must not stop the otherwise active owner timeline");
            // The upkeep at age 20 still takes 250 - 100 = 150 while the target's count stays at
            // 19.
            helper.m_246336_(owner.getCurrentQi() == 150L && domain.domainResidenceTicks(target.m_20148_()) == 19,
                "A frozen target must not advance residence while owner upkeep remains exact");
            assertBleedingLevel(helper, target, FIRST_LEVEL, "Target stasis must not add a Bleeding level at the global upkeep boundary");
            // Ages 21 to 25 must commit while the target is frozen and must not add to its count.
            for (int age = 21; age <= 25; age++) {
                helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, age),
                    "The active owner timeline must continue while its target is frozen");
            }
            helper.m_246336_(domain.domainResidenceTicks(target.m_20148_()) == 19,
                "Multiple frozen wall ticks must not accumulate residence catch-up");
            TimeStasisHandler.clearEntityRuntime(target);
            // Age 26 adds one residence tick, 19 → 20, giving level 2 and no more.
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, 26), "The first thawed target tick must commit once");
            assertBleedingLevel(helper, target, FIRST_LEVEL + 1, "Thaw must resolve exactly the one pending residence tick, with no catch-up burst");

            // A frozen owner freezes the whole timeline: no residence tick, upkeep charge, or age
            // advance while wall time passes. One normal owner tick later, it performs the next
            // 100-Qi settlement and one residence increment.
            domain.setActiveAgeForGameTest(19);
            // The count is set to 19 again so that the owner's first thawed tick is also the
            // target's twentieth.
            domain.setDomainResidenceTicks(target.m_20148_(), 19);
            // Here the domain is ticked through its own entity tick, which advances active age by
            // itself, unlike the handler calls above that are given an age.
            helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(owner, 40), "The owner must enter deterministic Time Stasis");
            for (int tick = 0; tick < 5; tick++) {
                domain.m_8119_();
            }
            // After five frozen entity ticks the age, Qi and count must all be unchanged.
            helper.m_246336_(domain.activeAge() == 19 && owner.getCurrentQi() == 150L
                    && domain.domainResidenceTicks(target.m_20148_()) == 19,
                "Owner stasis must freeze active age, upkeep, and target residence together");
            assertBleedingLevel(helper, target, FIRST_LEVEL + 1, "Owner stasis must not advance Bleeding while wall ticks pass");

            // One thawed entity tick moves age 19 → 20, charges 150 - 100 = 50, and moves the
            // count 19 → 20, giving level 3.
            TimeStasisHandler.clearEntityRuntime(owner);
            domain.m_8119_();
            helper.m_246336_(domain.activeAge() == 20 && owner.getCurrentQi() == 50L,
                "The first thawed owner tick must settle exactly one 100-Qi upkeep");
            assertBleedingLevel(helper, target, FIRST_LEVEL + 2,
                "Owner thaw must advance residence exactly once without catching up wall ticks");
            helper.m_177412_();
        } finally {
            TimeStasisHandler.clearEntityRuntime(owner);
            TimeStasisHandler.clearEntityRuntime(target);
            Blood03GameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * Actual health lost by a target heals the domain owner and grants floor(lost) Qi, capped by
     * the health the target really had; while the domain is active the owner's blood spells deal
     * 10% more, and the bonus goes away as soon as the domain ends.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainRewardBatch", m_177047_ = 2L, m_177042_ = 100)
    public static void actualDamageRewardsOneToOneAndOwnBloodSpellsGainTenPercent(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        ServerPlayer owner = Blood03GameTestSupport.player(helper, level, "00000000-0000-0000-0000-000000020007", "MyriadReward",
                new BlockPos(10, 3, 16), 0F, 0F, 0L);
        Zombie target = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(15, 3, 16), "Myriad reward target");
        MyriadBloodReversionEntity domain = null;
        try {
            CultivationData data = highQi(owner, 200L);
            // With the spell-damage bonus category off, the scaler checks below expect only the
            // domain's 1.10 multiplier to apply.
            data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, false);
            // Owner health starts at 10, so the healing can be read straight off the health value.
            owner.m_21153_(10F);
            domain = Blood03GameTestSupport.myriad(helper, level, owner, owner.m_20182_(), "", 20007L, 0F);

            helper.m_246336_(Math.abs(BloodPathModifierHelper.activeDomainDamageMultiplier(owner, Spell.BLOOD_SPIKE) - 1.10D) < 1.0E-9D,
                "The domain owner must gain exactly +10% on their own blood spell");
            // 100 becomes 110 for a blood spell; the lightning spell must stay at 100.
            helper.m_246336_(Math.abs(SpellScalingHelper.scaledDamageFloat(owner, Spell.BLOOD_SPIKE, 100F) - 110F) <= 0.05F
                    && Math.abs(SpellScalingHelper.scaledDamageFloat(owner, Spell.LIGHTNING_ARC, 100F) - 100F) <= 0.05F,
                "The production scaler must apply exactly +10% only to blood spells");

            // Recording 4.5 lost heals the owner 10 → 14.5 and grants floor(4.5) = 4 Qi, giving
            // 204.
            Blood03DomainHandler.recordActualDamage(null, target, 4.5F);
            helper.m_246336_(Math.abs(owner.m_21223_() - 14.5F) <= 0.05F,
                "Actual health loss 4.5 must heal the covering owner by exactly 4.5");
            helper.m_246336_(data.getCurrentQi() == 204L,
                "Existing reward semantics must grant floor(actual loss) Qi");

            // Overkill damage must reward only the health actually lost.
            owner.m_21153_(10F);
            // Qi is reset so the overkill reward can be read off from 200.
            data.setCurrentQi(200L);
            target.m_21153_(5F);
            // The damage cooldown counter is cleared, so the hurt call below is not ignored
            // because of an earlier hit.
            target.f_19802_ = 0;
            // A generic-source hit of 100 against 5 health goes through the normal damage events,
            // not through recordActualDamage.
            helper.m_246336_(target.m_6469_(target.m_269291_().m_269264_(), 100F), "The overkill fixture must pass through the real final-damage event chain");
            // Only 5 health was really lost: owner 10 → 15 and Qi 200 → 205.
            helper.m_246336_(Math.abs(owner.m_21223_() - 15F) <= 0.05F && data.getCurrentQi() == 205L,
                "Attempted 100 damage against 5 Health must reward only the actual 5 lost");

            // Ending the domain must remove the blood-spell bonus right away.
            Blood03DomainHandler.finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
            helper.m_246336_(Math.abs(BloodPathModifierHelper.activeDomainDamageMultiplier(owner, Spell.BLOOD_SPIKE) - 1D) < 1.0E-9D,
                "The +10% blood-spell bonus must disappear immediately after deactivation");
            helper.m_246336_(Math.abs(SpellScalingHelper.scaledDamageFloat(owner, Spell.BLOOD_SPIKE, 100F) - 100F) <= 0.05F,
                "The production scaler must return to baseline after deactivation");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, owner, target, domain);
        }
    }

    /**
     * With two domains overlapping one target, one domain alone counts residence, whatever order
     * the two are ticked in; ending it passes ownership and the partial count to the other, and
     * ending that one restores the original external Bleeding.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodDomainOverlapBatch", m_177047_ = 2L, m_177042_ = 120)
    public static void overlapUsesOneSortedAuthorityAndOneResidenceIncrementPerTick(GameTestHelper helper) {
        ServerLevel level = Blood03GameTestSupport.prepare(helper);
        WanderingCultivatorEntity firstOwner = Blood03GameTestSupport.npc(helper, level, new BlockPos(10, 3, 15), 1000L, "Myriad first owner");
        WanderingCultivatorEntity secondOwner = Blood03GameTestSupport.npc(helper, level, new BlockPos(10, 3, 17), 1000L, "Myriad second owner");
        WanderingCultivatorEntity externalSource = Blood03GameTestSupport.npc(helper, level, new BlockPos(9, 3, 16), 0L, "Myriad overlap external source");
        Zombie target = Blood03GameTestSupport.durableZombie(helper, level, new BlockPos(15, 3, 16), "Myriad overlap target");
        MyriadBloodReversionEntity first = null;
        MyriadBloodReversionEntity second = null;
        try {
            // External Bleeding I must survive as the backup across both overlapping domains.
            helper.m_246336_(BleedingHelper.apply(target, externalSource, Spell.BLOOD_SPIKE, FIRST_LEVEL, 321),
                "The overlap fixture must begin with restorable external Bleeding I");
            // The first domain gets the smaller long argument (100 against 200) and must become
            // the authority.
            first = Blood03GameTestSupport.myriad(helper, level, firstOwner, firstOwner.m_20182_(), "", 100L, 0F);
            second = Blood03GameTestSupport.myriad(helper, level, secondOwner, secondOwner.m_20182_(), "", 200L, 0F);

            // The later domain is ticked first, so the authority cannot come from being ticked
            // first.
            tickOverlappingPair(helper, level, second, first, 1);
            assertBleedingLevel(helper, target, FIRST_LEVEL, "The first overlapping effective tick must apply only Bleeding I");
            // After one tick the authority holds 1 and the other domain 0, so the count was added
            // once, not twice.
            helper.m_246336_(BleedingHelper.isOwnedByDomain(target, first.m_20148_())
                    && first.domainResidenceTicks(target.m_20148_()) == 1
                    && second.domainResidenceTicks(target.m_20148_()) == 0,
                "The lowest generation must be the sole residence authority regardless of call order");

            // Ages 2 to 19 bring the authority to 19, still level 1.
            for (int age = 2; age <= 19; age++) {
                tickOverlappingPair(helper, level, second, first, age);
            }
            helper.m_246336_(first.domainResidenceTicks(target.m_20148_()) == 19,
                "The sorted authority must own exactly nineteen partial residence ticks");
            assertBleedingLevel(helper, target, FIRST_LEVEL, "Overlapping domains must not double-stack before the twentieth target tick");

            // Ending the authority must hand the 19-tick count to the remaining domain without
            // changing the level.
            Blood03DomainHandler.finishMyriad(first, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
            helper.m_246336_(BleedingHelper.isOwnedByDomain(target, second.m_20148_())
                    && second.domainResidenceTicks(target.m_20148_()) == 19,
                "Stopping the sorted authority must transfer ownership and its partial clock");
            assertBleedingLevel(helper, target, FIRST_LEVEL, "Authority transfer must preserve the current visible level");
            // Age 20 is the transferred twentieth tick, so level 2 must appear once.
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, second, 20),
                "The replacement authority must continue on the next effective tick");
            assertBleedingLevel(helper, target, FIRST_LEVEL + 1,
                "The replacement's first tick must complete the transferred twentieth tick once");

            // With no domain left, the external level 1 backup comes back with source, spell and
            // its 321-tick duration unchanged.
            Blood03DomainHandler.finishMyriad(second, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
            assertBleedingLevel(helper, target, FIRST_LEVEL, "Final overlap exit must restore the displaced external Bleeding I");
            helper.m_246336_(BleedingHelper.ownedDomainId(target) == null
                    && BleedingHelper.resolveOwner(target) == externalSource
                    && BleedingHelper.resolveOriginSpell(target) == Spell.BLOOD_SPIKE
                    && target.m_21124_(ModEffects.BLEEDING.get()).m_19557_() == 321,
                "Authority handoff must preserve the exact external backup until final exit");
            helper.m_177412_();
        } finally {
            Blood03GameTestSupport.cleanup(level, firstOwner, secondOwner, externalSource, target, first, second);
        }
    }

    /**
     * Sets TRUE_IMMORTAL realm and then the Qi value on the player's cultivation data, and returns
     * that data for further setup.
     */
    private static CultivationData highQi(ServerPlayer player, long qi) {
        CultivationData data = Blood03GameTestSupport.data(player);
        data.setRealm(Realm.TRUE_IMMORTAL);
        data.setCurrentQi(qi);
        return data;
    }

    /**
     * Ticks every age from firstAge to lastAge inclusive, failing at the first age that does not
     * commit.
     */
    private static void tickRange(GameTestHelper helper, ServerLevel level,
            MyriadBloodReversionEntity domain, int firstAge, int lastAge) {
        for (int age = firstAge; age <= lastAge; age++) {
            helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, domain, age), "Myriad active tick " + age + " must commit");
        }
    }

    /**
     * Always ticks the later controller before the earlier one at the same age, so the authority
     * check cannot depend on call order.
     */
    private static void tickOverlappingPair(GameTestHelper helper, ServerLevel level,
            MyriadBloodReversionEntity later, MyriadBloodReversionEntity earlier, int age) {
        helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, later, age),
            "The later overlapping controller must remain active at tick " + age);
        helper.m_246336_(Blood03DomainHandler.onMyriadActiveTick(level, earlier, age),
            "The earlier overlapping controller must remain active at tick " + age);
    }

    /**
     * Fails with the actual level in the message; level is amplifier + 1, and 0 when there is no
     * Bleeding.
     */
    private static void assertBleedingLevel(GameTestHelper helper, LivingEntity target,
            int expectedLevel, String message) {
        MobEffectInstance effect = target.m_21124_(ModEffects.BLEEDING.get());
        // An amplifier of 253 reads as level 254; no Bleeding at all reads as 0, so expecting 0
        // means expecting the effect to be absent.
        int actualLevel = effect == null ? 0 : effect.m_19564_() + 1;
        helper.m_246336_(actualLevel == expectedLevel, message + "; actual level=" + actualLevel);
    }

    private static void moveAbsolute(Entity entity, Vec3 destination) {
        // Keeps the entity's current rotation, changing only its position.
        entity.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, entity.m_146908_(), entity.m_146909_());
        // Motion is zeroed so no leftover velocity moves the entity away from the exact test
        // position.
        entity.m_20256_(Vec3.f_82478_);
    }

    /**
     * Moves an entity 24 blocks straight up, checks it is beyond the radius from the owner, and
     * checks it still resolves by UUID.
     */
    private static void moveTrackedOutsideMyriad(GameTestHelper helper, ServerLevel level,
            Entity entity, Entity owner) {
        // Only Y changes, so the entity stays in its X/Z chunk column.
        Vec3 destination = entity.m_20182_().m_82520_(0D, 24D, 0D);
        // The distance check guards the fixture; if the entity starts far above the owner, 24
        // blocks more may not be the intended exit.
        helper.m_246336_(destination.m_82554_(owner.m_20182_()) > 21.333333333333332D,
            "The tracked exit fixture must remain outside the compact Myriad Blood Domain");
        moveAbsolute(entity, destination);
        // The move must not drop the entity from the level's UUID index, because the handler
        // resolves targets through that index.
        helper.m_246336_(level.m_8791_(entity.m_20148_()) == entity,
            "The tracked exit fixture must remain in the authoritative entity index");
    }
}
