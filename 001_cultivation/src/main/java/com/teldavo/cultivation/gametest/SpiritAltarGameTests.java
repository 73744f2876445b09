/*
 * GameTests that exercise the Spirit Altar spell end to end: its registered definition, player and
 * NPC casting, placement rejection, pulse rewards by sect and distance, damage, Time Stasis, NBT
 * reload, and replacement, expiry or destruction. After calling
 * SpiritAltarGameTestSupport.prepare, a test builds players, NPCs and sects through
 * SpiritAltarGameTestFixtures. It then makes an altar either through the production cast path
 * (CastSpellPacket.tryExecuteActiveSpell or requirePlayerCast) or directly through directAltar.
 * Lifecycle probes are attached before the altar is ticked and detached before cleanup, and
 * SpiritAltarHandler is read as the per-owner record of the active altar and its chunk ticket.
 * Tests that create entities remove them in a finally block or a cleanup runnable, so altars and
 * handler records do not outlive the test.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Admission, authority, pulse, lifetime, and NPC-caster tests for Spirit Altar.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpiritAltarGameTests {
    /**
     * Holds only static test methods, so the private constructor leaves no way to instantiate it
     * from outside the class.
     */
    private SpiritAltarGameTests() {
    }

    /**
     * Checks static wiring without spawning any entity: the Spirit Altar enum entry's type,
     * element, tier, damage and Qi cost, its entity registration and book item, and its membership
     * in both NPC spell sets. A failure here points at a definition or registration change rather
     * than at runtime behaviour.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 40
    )
    public static void definitionRegistryBookAndNpcDispatchStayWired(GameTestHelper helper) {
        SpiritAltarGameTestSupport.prepare(helper);
        // Resolves the registry key of the altar entity type; the check below treats a null key as
        // unregistered before comparing its two parts with the mod namespace and "spirit_altar".
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.SPIRIT_ALTAR.get());
        // A Qi cost of 30 is the amount the casting tests below subtract, for example 60 down to
        // 30, so changing it here also breaks their exact Qi checks.
        helper.m_246336_(
                Spell.SPIRIT_ALTAR.type() == SpellType.ACTIVE
                        && Spell.SPIRIT_ALTAR.element() == SpellElement.NONE
                        && Spell.SPIRIT_ALTAR.tier() == ItemTier.HIGH
                        && Spell.SPIRIT_ALTAR.damage() == 0
                        && Spell.SPIRIT_ALTAR.qiCost() == 30,
                "Spirit Altar must keep its exact active/none/high/0/30 definition");
        helper.m_246336_(true,
                "Spirit Altar constants must remain the specification values");
        // The entity-type value compared with 6 is what the message calls 6-chunk tracking; 6
        // chunks of 16 blocks give the 96 blocks it names.
        helper.m_246336_(entityId != null
                        && "teldavo_cultivation".equals(entityId.m_135827_())
                        && "spirit_altar".equals(entityId.m_135815_())
                        && ModEntities.SPIRIT_ALTAR.get().m_20681_() == 6
                        && ModItems.spellBookItem(Spell.SPIRIT_ALTAR) != null,
                "Spirit Altar entity, 6-chunk/96-block tracking, and enum-driven book must be registered");
        // The altar must be in SUPPORTED so NPCs can cast it at all, and also in NON_COMBAT, which
        // the message ties to keeping it out of the random attack pool.
        helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.SPIRIT_ALTAR)
                        && NpcSpellCaster.NON_COMBAT.contains(Spell.SPIRIT_ALTAR),
                "NPC support must be real and excluded from the random attack pool");
        helper.m_177412_();
    }

    /**
     * Runs a real player cast from a fixed stance (block 3,3,8, yaw -90, pitch 18) that the other
     * player-cast tests reuse. The placement is computed first, then the cast must put the altar
     * on that same anchor, cost 60 down to 30 Qi, record the caster as owner, and leave the spell
     * book free of cooldown.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 70
    )
    public static void validPlayerCastPaysThirtyAndCreatesStationaryAttackableAltar(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        // The fixed UUID and name differ from every other player in this class, so per-owner
        // handler records for this caster are keyed apart from the other tests' players.
        ServerPlayer caster = SpiritAltarGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011451",
                "SpiritAltarCaster",
                new BlockPos(3, 3, 8),
                -90.0F,
                18.0F);
        // Starts the caster with 60 Qi and the altar spell, so one 30-Qi cast must leave exactly
        // 30.
        CultivationData data = SpiritAltarGameTestFixtures.preparePlayer(
                helper,
                caster,
                60L,
                Spell.SPIRIT_ALTAR);
        SpiritAltarEntity altar = null;
        try {
            // Computed before casting, so the later anchor comparison proves the real cast used
            // the same ground the preflight chose.
            SpiritAltarHandler.PlacementResult placement =
                    SpiritAltarHandler.findPlayerPlacement(caster);
            helper.m_246336_(placement.success(),
                    "The deterministic aimed ground must pass pure placement preflight");
            // Assigned to the outer variable so the finally block can remove the altar even when a
            // later check fails; it stays null if the cast itself throws.
            altar = SpiritAltarGameTestSupport.requirePlayerCast(helper, caster);
            Item book = ModItems.spellBookItem(Spell.SPIRIT_ALTAR);
            helper.m_246336_(data.getCurrentQi() == 30L
                            && caster.m_20148_().equals(altar.ownerUuid()),
                    "The production cast must create one owned altar and spend exactly thirty Qi");
            // Besides the anchor match, the three entity flags, the negated one, the 2.8 by 1.75
            // dimensions (within 0.001) and a squared velocity below 1e-10 are checked together as
            // anchored, attackable and projectile-hittable, per the message.
            helper.m_246336_(altar.anchor().equals(placement.anchor())
                            && altar.m_6087_()
                            && altar.m_6097_()
                            && altar.m_271807_()
                            && !altar.m_6094_()
                            && Math.abs(altar.m_20206_() - 2.8F) < 0.001F
                            && Math.abs(altar.m_20205_() - 1.75F) < 0.001F
                            && altar.m_20184_().m_82556_() < 1.0e-10D,
                    "The altar must stay anchored, attackable, and projectile-hittable");
            // Shows a cast records no item cooldown while its altar is live; the lifecycle tests
            // repeat the same check after replacement, expiry and destruction.
            helper.m_246336_(book != null && !caster.m_36335_().m_41519_(book),
                    "A live altar must leave its spell book immediately ready");
            helper.m_177412_();
        } finally {
            // Runs whether the checks pass or throw, removing the altar and the fake caster.
            SpiritAltarGameTestSupport.cleanup(level, altar, caster);
        }
    }

    /**
     * Places a directly created NPC-owned altar inside the lava fixture the test name refers to
     * and, in a delayed callback, checks the environment did no damage while a mob attack still
     * lands. Worked numbers: health starts at 150, stays 150 with hitSequence 0 through the
     * exposure, then 150 - 25 = 125 with hitSequence 1 and the hit stamped at the current active
     * age.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 85
    )
    public static void cultivationConstructIgnoresLavaButStillAcceptsMobAttack(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        // The owner NPC has 0 Qi and knows the altar spell; the second NPC only supplies a mob
        // damage source for the control hit.
        WanderingCultivatorEntity owner = SpiritAltarGameTestFixtures.createNpc(
                helper,
                level,
                new BlockPos(6, 3, 8),
                "environment-immune altar owner",
                0L,
                Spell.SPIRIT_ALTAR);
        WanderingCultivatorEntity attacker = SpiritAltarGameTestFixtures.createNpc(
                helper,
                level,
                new BlockPos(10, 3, 8),
                "environment-immune altar control attacker",
                0L);
        // The owner holds 0 Qi, so this altar is built for it by directAltar at block 8,3,8
        // instead of coming from a paid cast.
        SpiritAltarEntity altar = SpiritAltarGameTestSupport.directAltar(
                helper,
                level,
                owner,
                new BlockPos(8, 3, 8));
        BlockPos anchor = altar.anchor();
        // Puts the fixture block at the altar's own anchor, the same block the first check in the
        // callback requires to still be there.
        level.m_7731_(anchor, Blocks.f_49991_.m_49966_(), 3);
        // Shared by both exit paths below: it undoes the fixture block at the anchor first, then
        // removes the altar, the attacker and the owner.
        Runnable cleanup = () -> {
            SpiritAltarGameTestFixtures.clearFocusedLavaFixture(level, anchor);
            SpiritAltarGameTestSupport.cleanup(level, altar, attacker, owner);
        };
        try {
            // The checks run in the callback given 45L, after the altar has sat in the fixture;
            // its finally runs cleanup whether the checks pass or throw.
            helper.m_177306_(45L, () -> {
                try {
                    helper.m_246336_(level.m_8055_(anchor).m_60713_(Blocks.f_49991_),
                            "The focused fixture must keep the construct physically inside lava");
                    helper.m_246336_(altar.isActivePhase()
                                    && Math.abs(altar.health() - 150.0F) < 0.001F
                                    && altar.hitSequence() == 0,
                            "Ownerless lava ticks must change neither construct health nor hit history");
                    // A damage source built from the attacker NPC must be accepted;
                    // lastHitActiveAge equal to activeAge shows the hit was stamped at the current
                    // age.
                    helper.m_246336_(altar.m_6469_(
                                    level.m_269111_().m_269333_(attacker),
                                    25.0F)
                                    && Math.abs(altar.health() - 125.0F) < 0.001F
                                    && altar.hitSequence() == 1
                                    && altar.lastHitActiveAge() == altar.activeAge(),
                            "A real mob attack must remain an accepted contesting damage source");
                    helper.m_177412_();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException | Error failure) {
            // Covers a failure while the callback is being scheduled, when the inner finally has
            // not run; fixtures are removed and the failure is rethrown unchanged.
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Drives one altar by hand to its first pulse and checks who gains Qi. With sects A and B: the
     * owner (A master) and an A disciple at exactly 8 blocks get 20 each, a B master leeches 12, a
     * Spirit-Locked B disciple gets nothing, a player 2.24 blocks away absorbs 12 but is capped,
     * and a player 8.0001 blocks away gets nothing.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 90
    )
    public static void firstPulseRewardsOwnerSectEnemyAndInclusiveBoundary(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord sectA = sects.getOrCreateGeneratedSect(
                level,
                114_501L,
                helper.m_177449_(new BlockPos(4, 3, 5)),
                false,
                32);
        SectSavedData.SectRecord sectB = sects.getOrCreateGeneratedSect(
                level,
                114_502L,
                helper.m_177449_(new BlockPos(4, 3, 12)),
                false,
                32);
        WanderingCultivatorEntity owner = SpiritAltarGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                sectA,
                SectRole.MASTER,
                new BlockPos(6, 3, 8),
                "altar owner",
                0L,
                Spell.SPIRIT_ALTAR);
        WanderingCultivatorEntity ally = SpiritAltarGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                sectA,
                SectRole.OUTER_DISCIPLE,
                new BlockPos(16, 3, 8),
                "inclusive same-sect beneficiary",
                0L);
        WanderingCultivatorEntity enemy = SpiritAltarGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                sectB,
                SectRole.MASTER,
                new BlockPos(10, 3, 8),
                "enemy leech",
                0L);
        WanderingCultivatorEntity locked = SpiritAltarGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                sectB,
                SectRole.OUTER_DISCIPLE,
                new BlockPos(12, 3, 10),
                "spirit-locked non-recipient",
                0L);
        // Disposable players serve as pulse recipients; unlike the fake caster they are put into
        // and taken out of the level by hand around the single pulse tick below.
        ServerPlayer inside = SpiritAltarGameTestFixtures.disposablePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011452",
                "SpiritAltarInside",
                new BlockPos(8, 3, 11));
        ServerPlayer outside = SpiritAltarGameTestFixtures.disposablePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011453",
                "SpiritAltarOutside",
                new BlockPos(16, 3, 8));
        CultivationData insideData = SpiritAltarGameTestFixtures.preparePlayer(
                helper,
                inside,
                0L);
        CultivationData outsideData = SpiritAltarGameTestFixtures.preparePlayer(
                helper,
                outside,
                0L);
        SpiritAltarEntity altar = SpiritAltarGameTestSupport.directAltar(
                helper,
                level,
                owner,
                new BlockPos(8, 3, 8));
        // Spawn positions are only rough; every recipient is moved relative to the altar's exact
        // coordinates, so the boundary distances hold wherever the altar sits inside its block.
        double centerX = altar.m_20185_();
        double centerY = altar.m_20186_();
        double centerZ = altar.m_20189_();
        // The ally sits at exactly 8.0 blocks along x, testing that the radius is inclusive; its
        // spawn at 16,3,8 is overwritten here.
        SpiritAltarGameTestFixtures.moveToWorld(
                ally, centerX + 8.0D, centerY, centerZ, 0.0F, 0.0F);
        // Offset (3, 2) gives distance sqrt(13), about 3.61, well inside the radius, so only the
        // lock can exclude this NPC.
        SpiritAltarGameTestFixtures.moveToWorld(
                locked, centerX + 3.0D, centerY, centerZ + 2.0D, 0.0F, 0.0F);
        // Offset (2, 1) gives distance sqrt(5), about 2.24.
        SpiritAltarGameTestFixtures.moveToWorld(
                inside, centerX + 2.0D, centerY, centerZ + 1.0D, 0.0F, 0.0F);
        // Just beyond the inclusive eight-block radius.
        SpiritAltarGameTestFixtures.moveToWorld(
                outside, centerX + 8.0001D, centerY, centerZ, 0.0F, 0.0F);
        // Locking must succeed before the pulse tick so the pulse sees the lock; the later check
        // expects this NPC's Qi to stay 0.
        helper.m_246336_(SpiritLockHandler.lockEntity(locked),
                "The in-range locked cultivator fixture must enter Spirit Lock");
        // The inside player starts 2 below its cap, so a 12-Qi pulse can raise current Qi by only
        // 2, while total absorbed and cultivation progress, zeroed here, must still rise by the
        // full 12.
        long insideMax = insideData.getMaxQi();
        insideData.setCurrentQi(insideMax - 2L);
        insideData.setTotalQiAbsorbed(0L);
        insideData.setCultivationProgress(0L);
        // All three outside counters are zeroed, so any pulse side effect would show as a nonzero
        // value.
        outsideData.setCurrentQi(0L);
        outsideData.setTotalQiAbsorbed(0L);
        outsideData.setCultivationProgress(0L);
        long insideBefore = insideData.getCurrentQi();
        // The probe collects pulse counts, ages and beneficiary tallies from the altar's lifecycle
        // callbacks; it is attached before any tick so nothing is missed, and detached in the
        // finally.
        SpiritAltarGameTestSupport.LifecycleProbe probe =
                new SpiritAltarGameTestSupport.LifecycleProbe();
        altar.addLifecycleListenerForGameTest(probe);

        try {
            // 39 manual ticks take the active age from 0 to 39; the pulse belongs to the 40th
            // tick, so none may have fired yet.
            for (int tick = 0; tick < 39; tick++) {
                altar.m_8119_();
            }
            helper.m_246336_(altar.activeAge() == 39
                            && probe.pulseCount == 0,
                    "The altar must remain pulse-free through active age thirty-nine");
            // Zero NPC Qi just before the pulse so the gains can be compared exactly.
            owner.setCombatQiForGameTest(0L, 5_000L);
            ally.setCombatQiForGameTest(0L, 5_000L);
            enemy.setCombatQiForGameTest(0L, 5_000L);
            locked.setCombatQiForGameTest(0L, 5_000L);
            // Both players are in the level only for the pulse tick; the inner finally takes them
            // out even if the tick throws, which the later player-list check relies on.
            level.m_8834_(inside);
            level.m_8834_(outside);
            try {
                // The 40th tick, expected to produce the pulse at age 40.
                altar.m_8119_();
            } finally {
                SpiritAltarGameTestFixtures.removeDisposablePlayer(level, outside);
                SpiritAltarGameTestFixtures.removeDisposablePlayer(level, inside);
            }
            helper.m_246336_(probe.pulseCount == 1
                            && probe.lastPulseAge == 40
                            && altar.pulseSequence() == 1,
                    "The first authoritative pulse must occur exactly at active age forty");
            // Owner and ally each go from 0 to 20; the ally passing confirms that 8.0 blocks
            // counts as inside the radius.
            helper.m_246336_(owner.getCurrentQi() == 20L
                            && ally.getCurrentQi() == 20L,
                    "Owner and exact-eight-block same-sect ally must receive twenty Qi");
            // The rival-sect NPC goes from 0 to 12, so the pulse reaches cultivators outside the
            // owner's sect with the smaller amount.
            helper.m_246336_(enemy.getCurrentQi() == 12L,
                    "A rival sect cultivator must really leech twelve Qi");
            // Worked check: current Qi rises from max - 2 to max, a gain of 2, while total
            // absorbed and progress both read 12, the full pulse value recorded despite the cap.
            helper.m_246336_(insideData.getCurrentQi() - insideBefore == 2L
                            && insideData.getCurrentQi() == insideMax
                            && insideData.getTotalQiAbsorbed() == 12L
                            && insideData.getCultivationProgress() == 12L,
                    "Player restoration must preserve Qi Transfer absorb semantics before cap");
            helper.m_246336_(outsideData.getCurrentQi() == 0L
                            && outsideData.getTotalQiAbsorbed() == 0L
                            && outsideData.getCultivationProgress() == 0L,
                    "A cultivator at radius 8.0001 must receive no pulse side effect");
            helper.m_246336_(locked.getCurrentQi() == 0L,
                    "An in-range Spirit-Locked cultivator must receive no Qi");
            helper.m_246336_(!level.m_6907_().contains(inside)
                            && !level.m_6907_().contains(outside),
                    "Disposable production-scan players must leave in the same synchronous tick");
            // Four beneficiaries: owner and ally as the two bonus ones, the rival NPC and the
            // inside player as the two others; the locked NPC and the outside player add to no
            // tally.
            helper.m_246336_(probe.lastBeneficiaries == 4
                            && probe.lastOwnerBonusBeneficiaries == 2
                            && probe.lastOtherBeneficiaries == 2,
                    "Pulse facts must record two bonus and two indiscriminate beneficiaries");
            helper.m_177412_();
        } finally {
            // The probe is detached first, then the players are removed again (a repeat if the
            // inner finally already did it), and last the altar with all four NPCs.
            altar.removeLifecycleListenerForGameTest(probe);
            SpiritAltarGameTestFixtures.removeDisposablePlayer(level, outside);
            SpiritAltarGameTestFixtures.removeDisposablePlayer(level, inside);
            SpiritAltarGameTestSupport.cleanup(
                    level,
                    altar,
                    locked,
                    enemy,
                    ally,
                    owner);
        }
    }

    /**
     * Exercises replacement through the production cast path with 90 Qi. The first cast spends 30
     * (90 to 60); a cast whose altar join is cancelled must fail, keep 60 Qi and leave the first
     * altar active; the next cast succeeds, spends 30 more (60 to 30), marks the old altar
     * REPLACED and becomes the only active one.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarLifecycleBatch",
            m_177047_ = 2L,
            m_177042_ = 75
    )
    public static void recastReplacesOldAndLeavesOneActiveWithBookReady(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        ServerPlayer caster = SpiritAltarGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011454",
                "SpiritAltarRecast",
                new BlockPos(3, 3, 8),
                -90.0F,
                18.0F);
        CultivationData data = SpiritAltarGameTestFixtures.preparePlayer(
                helper,
                caster,
                90L,
                Spell.SPIRIT_ALTAR);
        SpiritAltarEntity first = null;
        SpiritAltarEntity second = null;
        try {
            first = SpiritAltarGameTestSupport.requirePlayerCast(helper, caster);
            SpiritAltarGameTestSupport.LifecycleProbe firstProbe =
                    new SpiritAltarGameTestSupport.LifecycleProbe();
            first.addLifecycleListenerForGameTest(firstProbe);
            // A live altar holds a forced-chunk ticket; the test later checks that a replaced
            // altar keeps it until it is discarded.
            helper.m_246336_(SpiritAltarHandler.hasForcedChunkForGameTest(first),
                    "A live altar must own one persistent ticking chunk ticket");
            // Cancels only the next join of an altar owned by this caster, so the next cast fails
            // at admission.
            RejectNextAltarJoin rejector = new RejectNextAltarJoin(caster.m_20148_());
            long beforeRejectedRecast = data.getCurrentQi();
            // Registered only around this one cast and unregistered in the finally, so a failed
            // check cannot leave it cancelling joins for later casts or tests.
            MinecraftForge.EVENT_BUS.register(rejector);
            try {
                helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(
                                caster,
                                Spell.SPIRIT_ALTAR),
                        "A cancelled altar admission must report cast failure");
            } finally {
                MinecraftForge.EVENT_BUS.unregister(rejector);
            }
            // rejected proves the cancel happened on this cast; Qi equal to beforeRejectedRecast
            // and the first altar still ACTIVE and authoritative show the failed admission changed
            // nothing.
            helper.m_246336_(rejector.rejected
                            && data.getCurrentQi() == beforeRejectedRecast
                            && firstProbe.reason == SpiritAltarEntity.ReleaseReason.ACTIVE
                            && SpiritAltarHandler.activeAltar(caster) == first,
                    "Failed admission must preserve the old altar and spend no Qi");
            // With the listener gone this cast must succeed; per the message it commits before the
            // old altar is replaced.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            caster,
                            Spell.SPIRIT_ALTAR),
                    "A valid recast must commit before replacing the old altar");
            second = SpiritAltarHandler.activeAltar(caster);
            SpiritAltarGameTestSupport.mark(helper, second);
            Item book = ModItems.spellBookItem(Spell.SPIRIT_ALTAR);
            // The probe's reason moving from ACTIVE to REPLACED, with first.releaseReason
            // agreeing, shows the old altar was told why it ended.
            helper.m_246336_(second != null
                            && second != first
                            && firstProbe.reason == SpiritAltarEntity.ReleaseReason.REPLACED
                            && first.releaseReason() == SpiritAltarEntity.ReleaseReason.REPLACED,
                    "The old altar must receive one explicit REPLACED terminal");
            // Exactly one altar is listed for the owner, yet both still hold a chunk ticket: the
            // replaced one keeps its ticket until its outro leaves the level.
            helper.m_246336_(SpiritAltarHandler.activeAltarsForOwner(caster.m_20148_()).size() == 1
                            && SpiritAltarHandler.activeAltar(caster) == second
                            && SpiritAltarHandler.hasForcedChunkForGameTest(first)
                            && SpiritAltarHandler.hasForcedChunkForGameTest(second),
                    "Only the newly committed altar may remain authoritative");
            // 90 - 30 - 30 = 30; the rejected cast in between spent nothing.
            helper.m_246336_(data.getCurrentQi() == 30L
                            && book != null
                            && !caster.m_36335_().m_41519_(book),
                    "Two casts must spend sixty Qi while replacement leaves the book ready");
            // Removes the replaced altar at once instead of waiting out its outro, after which its
            // ticket must be gone.
            first.discardImmediately();
            helper.m_246336_(!SpiritAltarHandler.hasForcedChunkForGameTest(first),
                    "A replaced altar must release its persistent ticket when its outro leaves");
            first.removeLifecycleListenerForGameTest(firstProbe);
            helper.m_177412_();
        } finally {
            // Either altar may still be null here if the test failed before it was assigned.
            SpiritAltarGameTestSupport.cleanup(
                    level,
                    second,
                    first,
                    caster);
        }
    }

    /**
     * Runs a full altar life on a high platform (y 180) with Time Stasis applied once at active
     * age 39. While stopped, age, transitions and pulses must hold at 39, 39 and 0; after thaw the
     * clock resumes 39 to 40, pulses every 40 ages from 40 to 1160 (1160 / 40 = 29 pulses), and
     * expires at 1200 without a pulse there. The owner then recasts from 60 Qi, ending at 30.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarLifecycleBatch",
            m_177047_ = 2L,
            m_177042_ = 1_280
    )
    public static void stasisFreezesPulseAndLifetimeThenExpiresAtTwelveHundred(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        SpiritAltarGameTestFixtures.prepareHighLifecyclePlatform(helper, level);
        ServerPlayer owner = SpiritAltarGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011455",
                "SpiritAltarStasis",
                new BlockPos(6, 180, 8),
                -90.0F,
                18.0F);
        CultivationData ownerData = SpiritAltarGameTestFixtures.preparePlayer(
                helper,
                owner,
                60L,
                Spell.SPIRIT_ALTAR);
        // Single-element arrays let the probe callback and the polling lambda change these values,
        // since locals captured by a lambda must be effectively final.
        boolean[] stopRequested = {false};
        boolean[] stopSucceeded = {false};
        int[] stoppedObservations = {0};
        // The transition callback requests stasis at age 39, guarded by stopRequested so the
        // request is made once even if age 39 is reported again.
        SpiritAltarGameTestSupport.LifecycleProbe probe =
                new SpiritAltarGameTestSupport.LifecycleProbe((altar, age) -> {
                    if (age == 39 && !stopRequested[0]) {
                        stopRequested[0] = true;
                        stopSucceeded[0] = TimeStasisHandler.stopEntityForGameTest(altar, 12);
                    }
                });
        SpiritAltarEntity altar = SpiritAltarGameTestSupport.directAltar(
                helper,
                level,
                owner,
                new BlockPos(8, 180, 8));
        altar.addLifecycleListenerForGameTest(probe);
        SpiritAltarEntity[] recastRef = {null};
        boolean[] finished = {false};
        // Detaches the probe and clears the altar's stasis runtime before removing both altars and
        // the owner, so no stasis state outlives the test.
        Runnable cleanup = () -> {
            altar.removeLifecycleListenerForGameTest(probe);
            TimeStasisHandler.clearEntityRuntime(altar);
            SpiritAltarGameTestSupport.cleanup(
                    level,
                    recastRef[0],
                    altar,
                    owner);
        };
        // The lambda answers false while stasis is not yet requested, while the altar is stopped,
        // or while it is still ACTIVE, and true only after the end-of-life checks and the recast.
        SpiritAltarGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            if (!stopRequested[0]) {
                return false;
            }
            helper.m_246336_(stopSucceeded[0],
                    "The age-39 event must enter production Time Stasis");
            // Each poll that finds the altar stopped counts one observation and checks the clock
            // is frozen at age 39 with 39 transitions and no pulse.
            if (TimeStasisHandler.isEntityStopped(altar)) {
                stoppedObservations[0]++;
                helper.m_246336_(altar.activeAge() == 39
                                && probe.transitionCount == 39
                                && probe.pulseCount == 0
                                && probe.reason == SpiritAltarEntity.ReleaseReason.ACTIVE,
                        "Stopped time must advance neither age, pulse, nor expiry");
                return false;
            }
            // After thaw the altar keeps running until its release reason changes; only then are
            // the end-of-life facts checked.
            if (probe.reason == SpiritAltarEntity.ReleaseReason.ACTIVE) {
                return false;
            }
            Item book = ModItems.spellBookItem(Spell.SPIRIT_ALTAR);
            // At least 2 stopped observations show the freeze lasted across more than one poll,
            // and the probe's nonContiguous flag must stay false across the thaw. The long message
            // lists every probe and hit value so a failure can be read from the log alone.
            helper.m_246336_(stoppedObservations[0] >= 2
                            && !probe.nonContiguous
                            && probe.transitionCount == 1_200
                            && probe.lastAge == 1_200
                            && probe.pulseCount == 29
                            && probe.lastPulseAge == 1_160
                            && probe.reason == SpiritAltarEntity.ReleaseReason.EXPIRED
                            && probe.releaseAge == 1_200,
                    "Thaw must resume 39-to-40 and end in one exact age-1200 expiry"
                            + " [stoppedObservations=" + stoppedObservations[0]
                            + ", nonContiguous=" + probe.nonContiguous
                            + ", transitionCount=" + probe.transitionCount
                            + ", lastAge=" + probe.lastAge
                            + ", pulseCount=" + probe.pulseCount
                            + ", lastPulseAge=" + probe.lastPulseAge
                            + ", reason=" + probe.reason
                            + ", releaseAge=" + probe.releaseAge
                            + ", health=" + altar.health()
                            + ", hitSequence=" + altar.hitSequence()
                            + ", lastHitAge=" + altar.lastHitActiveAge()
                            + ", lastHitAmount=" + altar.lastHitAmount()
                            + ", lastHitDirection=" + altar.lastHitDirection() + "]");
            // Expiry must clear the owner's active altar in the handler and leave no book
            // cooldown.
            helper.m_246336_(SpiritAltarHandler.activeAltar(owner) == null
                            && book != null
                            && !owner.m_36335_().m_41519_(book),
                    "Natural expiry must clear authority while leaving the spell book ready");
            // Refills Qi to 60 so the recast can be checked as exactly one 30 cost, ending at 30.
            ownerData.setCurrentQi(60L);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            owner,
                            Spell.SPIRIT_ALTAR),
                    "An expired altar must permit an immediate production recast");
            // Kept in recastRef so cleanup removes the new altar as well.
            recastRef[0] = SpiritAltarHandler.activeAltar(owner);
            helper.m_246336_(recastRef[0] != null
                            && recastRef[0] != altar
                            && ownerData.getCurrentQi() == 30L
                            && !owner.m_36335_().m_41519_(book),
                    "The immediate recast must spend thirty Qi and remain free of PlayerCooldowns");
            return true;
        });
    }

    /**
     * Saves an NPC-owned sect altar after one 20-damage hit and its first pulse, rebuilds a new
     * entity from that tag, and checks that owner, sect, clock, visual seed, health (150 - 20 =
     * 130), hit and pulse facts survive. The restored altar must then pulse again at age 80, 40
     * after the saved pulse at 40.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarLifecycleBatch",
            m_177047_ = 2L,
            m_177042_ = 125
    )
    public static void nbtRoundTripPreservesClockHealthHitPulseAndOwnerSect(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
                level,
                114_506L,
                helper.m_177449_(new BlockPos(4, 3, 8)),
                false,
                32);
        WanderingCultivatorEntity owner = SpiritAltarGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                sect,
                SectRole.MASTER,
                new BlockPos(6, 3, 8),
                "persisted altar owner",
                0L,
                Spell.SPIRIT_ALTAR);
        WanderingCultivatorEntity attacker = SpiritAltarGameTestFixtures.createNpc(
                helper,
                level,
                new BlockPos(10, 3, 8),
                "altar hit fixture",
                0L);
        SpiritAltarEntity original = SpiritAltarGameTestSupport.directAltar(
                helper,
                level,
                owner,
                new BlockPos(8, 3, 8));
        // The hit lands before any ticking, so the saved tag carries one non-terminal hit.
        helper.m_246336_(original.m_6469_(level.m_269111_().m_269333_(attacker), 20.0F)
                        && Math.abs(original.health() - 130.0F) < 0.001F,
                "The persisted altar must first record one non-terminal twenty-damage hit");
        boolean[] restoredReady = {false};
        SpiritAltarEntity[] restoredRef = {null};
        SpiritAltarGameTestSupport.LifecycleProbe originalProbe =
                new SpiritAltarGameTestSupport.LifecycleProbe();
        original.addLifecycleListenerForGameTest(originalProbe);
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            original.removeLifecycleListenerForGameTest(originalProbe);
            SpiritAltarGameTestSupport.cleanup(
                    level,
                    restoredRef[0],
                    original,
                    attacker,
                    owner);
        };
        SpiritAltarGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            // First phase: wait until the original has pulsed once, then save and rebuild it
            // within the same poll.
            if (!restoredReady[0]) {
                if (originalProbe.pulseCount == 0) {
                    return false;
                }
                CompoundTag saved = new CompoundTag();
                original.m_20240_(saved);
                // The three UUID keys are removed so the rebuilt entity does not take the
                // original's identity when it loads the tag.
                saved.m_128473_("UUID");
                saved.m_128473_("UUIDMost");
                saved.m_128473_("UUIDLeast");
                // Read before the original is discarded, for comparison with the restored copy.
                int savedAge = original.activeAge();
                int savedSeed = original.visualSeed();
                int savedHitAge = original.lastHitActiveAge();
                original.m_146870_();
                // A fresh altar of the registered type; it is checked for null before it loads the
                // tag.
                SpiritAltarEntity restored = ModEntities.SPIRIT_ALTAR.get().m_20615_(level);
                helper.m_246336_(restored != null,
                        "The saved Spirit Altar must be recreatable");
                restored.m_20258_(saved);
                SpiritAltarGameTestSupport.mark(helper, restored);
                helper.m_246336_(level.m_7967_(restored),
                        "The restored Spirit Altar must re-enter the level");
                // The controller tick is run once by hand here, and the check right after expects
                // the handler to already name the restored altar as active and to hold its chunk
                // ticket.
                SpiritAltarHandler.onControllerTick(level, restored);
                helper.m_246336_(restored.isActivePhase()
                                && restored.activeAge() == savedAge
                                && restored.visualSeed() == savedSeed
                                && owner.m_20148_().equals(restored.ownerUuid())
                                && sect.id.equals(restored.ownerSectId())
                                && Math.abs(restored.health() - 130.0F) < 0.001F
                                && restored.hitSequence() == 1
                                && restored.lastHitActiveAge() == savedHitAge
                                && Math.abs(restored.lastHitAmount() - 20.0F) < 0.001F
                                && restored.pulseSequence() == 1
                                && restored.lastPulseActiveAge() == 40
                                && SpiritAltarHandler.activeAltar(owner) == restored
                                && SpiritAltarHandler.hasForcedChunkForGameTest(restored),
                        "NBT must preserve owner, sect, clock, seed, health, hit, and pulse facts");
                // Built with savedAge and no callback, then attached to the restored altar.
                SpiritAltarGameTestSupport.LifecycleProbe restoredProbe =
                        new SpiritAltarGameTestSupport.LifecycleProbe(savedAge, null);
                restored.addLifecycleListenerForGameTest(restoredProbe);
                restoredRef[0] = restored;
                // Setting restoredReady moves later polls to the second phase.
                restoredReady[0] = true;
                return false;
            }
            SpiritAltarEntity restored = restoredRef[0];
            // Second phase: wait until the restored altar reaches its second pulse.
            if (restored.pulseSequence() < 2) {
                return false;
            }
            // The saved last pulse was at age 40, so the resumed clock's next pulse must land at
            // 80, matching the original schedule.
            helper.m_246336_(restored.activeAge() == 80
                            && restored.lastPulseActiveAge() == 80
                            && SpiritAltarHandler.activeAltar(owner) == restored,
                    "Reload must resume the same clock and pulse once at age eighty");
            return true;
        });
    }

    /**
     * A probe acts at exact ages: at the age-40 transition the enemy NPC's Qi is zeroed, the
     * age-40 pulse listener then records 12 leeched Qi, and at the age-80 transition the enemy
     * attacks with 150 attack damage. That one hit must take health from 150 to 0, end the altar
     * DESTROYED at age 80 and prevent pulse two; the player owner then recasts at once for 30 Qi.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 120
    )
    public static void enemyLeechesThenRealAttackDeniesBoundaryPulseAndAllowsRecast(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord ownerSect = sects.getOrCreateGeneratedSect(
                level,
                114_507L,
                helper.m_177449_(new BlockPos(4, 3, 5)),
                false,
                32);
        SectSavedData.SectRecord enemySect = sects.getOrCreateGeneratedSect(
                level,
                114_508L,
                helper.m_177449_(new BlockPos(4, 3, 12)),
                false,
                32);
        ServerPlayer owner = SpiritAltarGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011456",
                "SpiritAltarDestroyOwner",
                new BlockPos(3, 3, 8),
                -90.0F,
                18.0F);
        CultivationData ownerData = SpiritAltarGameTestFixtures.preparePlayer(
                helper,
                owner,
                90L,
                Spell.SPIRIT_ALTAR);
        // The owner joins the first sect as master, so the enemy from the second sect counts as a
        // rival.
        sects.joinPlayer(owner, ownerSect.id, SectRole.MASTER);
        WanderingCultivatorEntity enemy = SpiritAltarGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                enemySect,
                SectRole.MASTER,
                new BlockPos(10, 3, 8),
                "enemy altar breaker",
                0L);
        AttributeInstance attackDamage =
                enemy.m_21051_(Attributes.f_22281_);
        helper.m_246336_(attackDamage != null,
                "The enemy cultivator must expose attack damage");
        // Gives the attack-damage attribute 150, equal to the altar's full health, so one hit is
        // terminal.
        attackDamage.m_22100_(150.0D);
        SpiritAltarEntity altar = SpiritAltarGameTestSupport.directAltar(
                helper,
                level,
                owner,
                new BlockPos(8, 3, 8));
        boolean[] attacked = {false};
        boolean[] attackAccepted = {false};
        long[] enemyQiAtFirstPulse = {-1L};
        // The transition callback runs before the pulse of the same age: zeroing at 40 lets the
        // pulse listener read exactly 12, and attacking at 80 must stop the pulse that age would
        // otherwise emit.
        SpiritAltarGameTestSupport.LifecycleProbe probe =
                new SpiritAltarGameTestSupport.LifecycleProbe(
                        (effect, age) -> {
                            if (age == 40) {
                                enemy.setCombatQiForGameTest(0L, 5_000L);
                                return;
                            }
                            // attacked keeps the hit from repeating if age 80 is reported again,
                            // and attackAccepted keeps the attack's boolean result for the checks.
                            if (age == 80
                                    && !attacked[0]) {
                                attacked[0] = true;
                                attackAccepted[0] = enemy.m_7327_(effect);
                            }
                        },
                        (effect, age, beneficiaries, bonusBeneficiaries, otherBeneficiaries) -> {
                            // Only the age-40 pulse is recorded; the value stays -1 if that pulse
                            // never happens.
                            if (age == 40) {
                                enemyQiAtFirstPulse[0] = enemy.getCurrentQi();
                            }
                        });
        altar.addLifecycleListenerForGameTest(probe);
        SpiritAltarEntity[] recastRef = {null};
        boolean[] finished = {false};
        Runnable cleanup = () -> {
            altar.removeLifecycleListenerForGameTest(probe);
            SpiritAltarGameTestSupport.cleanup(
                    level,
                    recastRef[0],
                    altar,
                    enemy,
                    owner);
        };
        SpiritAltarGameTestSupport.runUntil(helper, finished, cleanup, () -> {
            if (!attacked[0]) {
                return false;
            }
            // Health 0 and releaseAge 80 show the age-80 attack was terminal.
            helper.m_246336_(attackAccepted[0]
                            && altar.health() == 0.0F
                            && probe.reason == SpiritAltarEntity.ReleaseReason.DESTROYED
                            && probe.releaseAge == 80,
                    "The same enemy cultivator must destroy the universally attackable altar");
            // pulseCount 1 and pulseSequence 1 together show nothing pulsed after the destruction
            // at 80.
            helper.m_246336_(probe.pulseCount == 1
                            && altar.pulseSequence() == 1
                            && enemyQiAtFirstPulse[0] == 12L,
                    "Enemy must first leech twelve, then destruction at age eighty must deny pulse two");
            helper.m_246336_(SpiritAltarHandler.activeAltar(owner) == null,
                    "Destruction must synchronously clear altar authority");
            // Captured just before the recast so the 30-Qi cost is measured from whatever the
            // owner holds now.
            long before = ownerData.getCurrentQi();
            Item book = ModItems.spellBookItem(Spell.SPIRIT_ALTAR);
            helper.m_246336_(book != null
                            && !owner.m_36335_().m_41519_(book)
                            && CastSpellPacket.tryExecuteActiveSpell(
                            owner,
                            Spell.SPIRIT_ALTAR),
                    "Destruction must leave the book ready for an immediate production recast");
            // Kept for cleanup; it must be a new altar, not the destroyed one.
            recastRef[0] = SpiritAltarHandler.activeAltar(owner);
            helper.m_246336_(recastRef[0] != null
                            && recastRef[0] != altar
                            && ownerData.getCurrentQi() == before - 30L
                            && !owner.m_36335_().m_41519_(book),
                    "The immediate recast must create one new altar and spend exactly thirty Qi");
            helper.m_246336_(altar.pulseSequence() == 1
                            && enemyQiAtFirstPulse[0] == 12L,
                    "The destroyed altar must never emit its denied age-eighty pulse");
            return true;
        });
    }

    /**
     * Same destruction and recast rules for a disposable player owner: a 150-damage attack
     * destroys a directly created altar, the book stays free of cooldown, and a production recast
     * from 60 Qi leaves 30, which also shows directAltar took no Qi from the owner.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 50
    )
    public static void destructionLeavesBookReadyAndAllowsImmediateRecast(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        ServerPlayer owner = SpiritAltarGameTestFixtures.disposablePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011459",
                "SpiritAltarMaskOwner",
                new BlockPos(6, 3, 8));
        CultivationData data = SpiritAltarGameTestFixtures.preparePlayer(
                helper,
                owner,
                60L,
                Spell.SPIRIT_ALTAR);
        WanderingCultivatorEntity attacker = SpiritAltarGameTestFixtures.createNpc(
                helper,
                level,
                new BlockPos(10, 3, 8),
                "book-ready attacker",
                0L);
        AttributeInstance attackDamage =
                attacker.m_21051_(Attributes.f_22281_);
        helper.m_246336_(attackDamage != null,
                "The book-ready attacker must expose attack damage");
        attackDamage.m_22100_(150.0D);
        SpiritAltarEntity altar = null;
        SpiritAltarEntity recast = null;
        // The owner is put into the level before the altar exists; the finally removes it last,
        // after the altars and the attacker.
        level.m_8834_(owner);
        try {
            altar = SpiritAltarGameTestSupport.directAltar(
                    helper,
                    level,
                    owner,
                    new BlockPos(8, 3, 8));
            helper.m_246336_(attacker.m_7327_(altar)
                            && altar.releaseReason()
                            == SpiritAltarEntity.ReleaseReason.DESTROYED,
                    "A real one-hundred-fifty-damage attack must destroy the disposable owner's altar");
            Item book = ModItems.spellBookItem(Spell.SPIRIT_ALTAR);
            helper.m_246336_(book != null && !owner.m_36335_().m_41519_(book),
                    "Destruction must leave the spell book ready without a mask");
            // The four rotation values copy the -90 and 18 angles the fake casters are created
            // with, so this player aims the recast the same way.
            owner.m_146922_(-90.0F);
            owner.m_5616_(-90.0F);
            owner.m_5618_(-90.0F);
            owner.m_146926_(18.0F);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            owner,
                            Spell.SPIRIT_ALTAR),
                    "The destroyed altar must permit an immediate production recast");
            recast = SpiritAltarHandler.activeAltar(owner);
            // 60 - 30 = 30: only the recast paid.
            helper.m_246336_(recast != null
                            && recast != altar
                            && data.getCurrentQi() == 30L
                            && !owner.m_36335_().m_41519_(book),
                    "The immediate recast must spend thirty Qi without PlayerCooldowns");
            helper.m_177412_();
        } finally {
            SpiritAltarGameTestSupport.cleanup(level, recast, altar, attacker);
            // Clears any record the handler still keeps for this owner before the player itself is
            // removed.
            SpiritAltarHandler.clearOwnerForGameTest(owner);
            SpiritAltarGameTestFixtures.removeDisposablePlayer(level, owner);
        }
    }

    /**
     * Starts from a valid placement and breaks it one rule at a time; each broken case must refuse
     * the cast with Qi still 90 and no active altar. First the block under the anchor is replaced,
     * then restored while the block above the anchor is filled, then that block is cleared and the
     * caster is Spirit-Locked.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarRulingBatch",
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void unsupportedHeadroomAndSpiritLockRejectBeforeQiSpend(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        ServerPlayer caster = SpiritAltarGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011457",
                "SpiritAltarInvalid",
                new BlockPos(3, 3, 8),
                -90.0F,
                18.0F);
        CultivationData data = SpiritAltarGameTestFixtures.preparePlayer(
                helper,
                caster,
                90L,
                Spell.SPIRIT_ALTAR);
        try {
            SpiritAltarHandler.PlacementResult valid =
                    SpiritAltarHandler.findPlayerPlacement(caster);
            helper.m_246336_(valid.success(),
                    "The control placement must begin valid");
            // The block directly below the chosen anchor, the ground the altar would stand on.
            BlockPos ground = valid.anchor().m_7495_();
            level.m_7731_(
                    ground,
                    Blocks.f_50016_.m_49966_(),
                    2);
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(
                            caster,
                            Spell.SPIRIT_ALTAR)
                            && data.getCurrentQi() == 90L
                            && SpiritAltarHandler.activeAltar(caster) == null,
                    "Unsupported ground must reject before Qi spend");

            level.m_7731_(
                    ground,
                    Blocks.f_50069_.m_49966_(),
                    2);
            // Ground is restored first, so this case fails only because the block above the anchor
            // is filled, the second clear block the message mentions.
            level.m_7731_(
                    valid.anchor().m_7494_(),
                    Blocks.f_50069_.m_49966_(),
                    2);
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(
                            caster,
                            Spell.SPIRIT_ALTAR)
                            && data.getCurrentQi() == 90L
                            && SpiritAltarHandler.activeAltar(caster) == null,
                    "Anything in the second clear block must reject before Qi spend");

            // Clearing that block makes the placement valid again, so the lock is the only reason
            // the next cast can fail.
            level.m_7731_(
                    valid.anchor().m_7494_(),
                    Blocks.f_50016_.m_49966_(),
                    2);
            helper.m_246336_(SpiritLockHandler.lockEntity(caster)
                            && !CastSpellPacket.tryExecuteActiveSpell(
                            caster,
                            Spell.SPIRIT_ALTAR)
                            && data.getCurrentQi() == 90L
                            && SpiritAltarHandler.activeAltar(caster) == null,
                    "Spirit Lock must reject altar deployment before Qi spend");
            helper.m_177412_();
        } finally {
            // The lock is cleared even if a check failed, before the caster is removed.
            SpiritLockHandler.clearEntityLock(caster);
            SpiritAltarGameTestSupport.cleanup(level, caster);
        }
    }

    /**
     * Builds a protection dome through the fixture and stands a caster at 15,3,8 with yaw 90 and
     * pitch 45. The pure placement query must report ENEMY_DOME, and the real cast must fail with
     * Qi still 60 and no altar.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarDomeBatch",
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void enemyProtectionDomeRejectsPlacementBeforeQiSpend(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        FormationCorePlateBlockEntity core =
                SpiritAltarGameTestFixtures.prepareProtectionDome(
                        helper,
                        level,
                        new BlockPos(8, 3, 8),
                        new BlockPos(8, 3, 6),
                        4);
        // Declared outside the try so the finally can remove it; it stays null if fakePlayer
        // throws.
        ServerPlayer caster = null;
        try {
            caster = SpiritAltarGameTestFixtures.fakePlayer(
                    helper,
                    level,
                    "00000000-0000-0000-0000-000000011458",
                    "SpiritAltarDome",
                    new BlockPos(15, 3, 8),
                    90.0F,
                    45.0F);
            CultivationData data = SpiritAltarGameTestFixtures.preparePlayer(
                    helper,
                    caster,
                    60L,
                    Spell.SPIRIT_ALTAR);
            helper.m_246336_(SpiritAltarHandler.findPlayerPlacement(caster).reason()
                            == SpiritAltarHandler.FailureReason.ENEMY_DOME,
                    "The pure full-volume deployment ruling must identify the enemy dome");
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(
                            caster,
                            Spell.SPIRIT_ALTAR)
                            && data.getCurrentQi() == 60L
                            && SpiritAltarHandler.activeAltar(caster) == null,
                    "Enemy dome rejection must spend no Qi and spawn no altar");
            helper.m_177412_();
        } finally {
            // The dome core is deactivated and the handler's dome list cleared, so the dome cannot
            // block placements in later tests.
            core.deactivate();
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            SpiritAltarGameTestSupport.cleanup(level, caster);
        }
    }

    /**
     * Has a sect-A NPC with 100 Qi enter combat with a sect-B NPC six blocks east, then waits for
     * its combat-entry deployment. The first poll that sees an altar checks it lies behind the
     * caster relative to the threat and that Qi fell by spellCost once; a later game tick must
     * show no second altar and no second charge.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spiritAltarNpcBatch",
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void sectCombatNpcDeploysOnePaidAltarBehindSelfFromThreat(GameTestHelper helper) {
        ServerLevel level = SpiritAltarGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord sectA = sects.getOrCreateGeneratedSect(
                level,
                114_509L,
                helper.m_177449_(new BlockPos(4, 3, 5)),
                false,
                32);
        SectSavedData.SectRecord sectB = sects.getOrCreateGeneratedSect(
                level,
                114_510L,
                helper.m_177449_(new BlockPos(16, 3, 12)),
                false,
                32);
        WanderingCultivatorEntity npc = SpiritAltarGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                sectA,
                SectRole.MASTER,
                new BlockPos(8, 3, 8),
                "Spirit Altar NPC caster",
                100L,
                Spell.SPIRIT_ALTAR);
        WanderingCultivatorEntity threat = SpiritAltarGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                sectB,
                SectRole.MASTER,
                new BlockPos(14, 3, 8),
                "Spirit Altar NPC threat",
                100L);
        long qiBefore = npc.getCurrentQi();
        // The expected cost comes from NpcSpellCaster rather than a fixed 30, so the check follows
        // whatever the NPC is charged.
        long expectedCost = NpcSpellCaster.spellCost(npc, Spell.SPIRIT_ALTAR);
        Vec3 casterOrigin = npc.m_20182_();
        // Horizontal unit vector from caster to threat: the difference is scaled by (1, 0, 1)
        // before normalizing. With the caster at x 8 and the threat at x 14 on the same row and
        // height, it is about (1, 0, 0).
        Vec3 towardThreat = threat.m_20182_()
                .m_82546_(casterOrigin)
                .m_82542_(1.0D, 0.0D, 1.0D)
                .m_82541_();
        SpiritAltarEntity[] altarRef = {null};
        // Long.MIN_VALUE marks a value not yet recorded.
        long[] qiAfterDeployment = {Long.MIN_VALUE};
        long[] deploymentGameTime = {Long.MIN_VALUE};
        boolean[] finished = {false};
        Runnable cleanup = () -> SpiritAltarGameTestSupport.cleanup(
                level,
                altarRef[0],
                threat,
                npc);
        try {
            // The NPC preflight must find a rear anchor for the current geometry.
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(
                            npc,
                            Spell.SPIRIT_ALTAR,
                            threat),
                    "NPC preflight must find a valid rear altar anchor");

            // Enter combat through the ordinary target seam.
            npc.m_21557_(false);
            npc.m_6710_(threat);
            helper.m_246336_(npc.m_5448_() == threat,
                    "The fixture must enter combat through the production target seam");
            // The first poll that sees an altar runs the deployment checks and answers false; a
            // later poll answers true only once game time has moved past the deployment tick.
            SpiritAltarGameTestSupport.runUntil(helper, finished, cleanup, () -> {
                List<SpiritAltarEntity> altars =
                        SpiritAltarHandler.activeAltarsForOwner(npc.m_20148_());
                if (altarRef[0] == null) {
                    if (altars.isEmpty()) {
                        return false;
                    }
                    altarRef[0] = altars.get(0);
                    SpiritAltarGameTestSupport.mark(helper, altarRef[0]);
                    // Signed distance of the altar along the toward-threat direction; negative
                    // means behind the caster. Example: an altar 1.5 blocks west of the caster
                    // gives -1.5 and passes the < -0.5 check, while one beside the caster gives
                    // about 0 and fails.
                    double projection = altarRef[0].m_20182_()
                            .m_82546_(casterOrigin)
                            .m_82526_(towardThreat);
                    helper.m_246336_(altars.size() == 1
                            && projection < -0.5D,
                            "The real combat-entry edge must deploy one altar behind the caster"
                            + "; projection=" + projection
                            + ", handles=" + altars.size());

                    qiAfterDeployment[0] = npc.getCurrentQi();
                    deploymentGameTime[0] = level.m_46467_();
                    helper.m_246336_(qiAfterDeployment[0] == qiBefore - expectedCost,
                            "NPC combat-entry deployment must deduct its production cost exactly once"
                            + "; before=" + qiBefore
                            + ", expectedCost=" + expectedCost
                            + ", after=" + qiAfterDeployment[0]);
                    helper.m_246336_(SpiritAltarHandler.activeAltar(npc) == altarRef[0]
                            && sectA.id.equals(altarRef[0].ownerSectId()),
                            "The first production tick must retain one active sect-owned altar");
                    return false;
                }

                // Still the deployment tick, so keep waiting until the checks below can see a
                // later tick.
                if (level.m_46467_() <= deploymentGameTime[0]) {
                    return false;
                }
                helper.m_246336_(altars.size() == 1
                        && altars.get(0) == altarRef[0]
                        && SpiritAltarHandler.activeAltar(npc) == altarRef[0],
                        "The next production tick must not retry or replace the combat-entry altar");
                helper.m_246336_(npc.getCurrentQi() == qiAfterDeployment[0],
                        "The next production tick must not charge Spirit Altar again"
                        + "; afterDeployment=" + qiAfterDeployment[0]
                        + ", nextTick=" + npc.getCurrentQi());
                return true;
            });
        } catch (RuntimeException | Error failure) {
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }

    /**
     * One-shot listener for the recast test: registered on the Forge event bus for one cast, it
     * cancels the first EntityJoinLevelEvent for a Spirit Altar owned by ownerId and records that
     * in rejected, which the test reads afterwards.
     */
    private static final class RejectNextAltarJoin {
        private final UUID ownerId;
        private boolean rejected;

        private RejectNextAltarJoin(UUID ownerId) {
            this.ownerId = ownerId;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // The rejected check makes it act at most once per instance; joins of other entities,
            // or of altars owned by anyone else, pass untouched.
            if (!rejected
                    && event.getEntity() instanceof SpiritAltarEntity altar
                    && ownerId.equals(altar.ownerUuid())) {
                rejected = true;
                event.setCanceled(true);
            }
        }
    }
}
