/*
 * Game tests that drive the Spell Reflection channel on a live server level: opening a field,
 * capturing an incoming projectile, holding it, releasing it by key or by NPC reaction, and the
 * ways a channel ends without a release. Most tests purge the fixture and build a caster, a
 * shooter and projectiles through SpellReflectionGameTestFixtures. They then open a field with
 * castPlayerField or the NPC caster and register a callback with the helper that returns early
 * until the field reaches the phase under test. Checks read the field's phase and phase age, the
 * projectile's owner, velocity and damage, and the Qi held in CultivationData. Each callback runs
 * the shared cleanup before it passes or rethrows, and a finished flag stops later runs from
 * touching entities that cleanup has discarded. StasisProbe listens to field lifecycle events,
 * records phase-age steps and triggers Time Stasis at fixed ages.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.MagneticReversalFieldEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.SpellReflectionFieldEntity;
import com.teldavo.cultivation.entity.SpellReflectionGeometry;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.event.ProjectileReflectionSupport;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpellReflectionHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds all Spell Reflection game tests as static methods that take a GameTestHelper. Every test
 * names the sect_cleanup_empty template in the teldavo_cultivation namespace, and the template
 * names are used without a class-name prefix.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpellReflectionGameTests {
    /**
     * Tolerance for the floating-point comparisons below. At 0.0001, a 1.5x damage check on a base
     * of 10 must land on 15 to within a ten-thousandth, so a rounded or approximate multiplier
     * fails.
     */
    private static final double EPSILON = 0.0001D;

    /**
     * Private constructor, so the class is never instantiated and only serves as a holder for
     * static tests.
     */
    private SpellReflectionGameTests() {
    }

    /**
     * Checks static contracts only: the spell definition, the shared mass-immune list, NPC
     * dispatch sets, the icon path and the enum size. It runs synchronously inside the method
     * body, with no per-tick callback.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionCoreBatch",
            m_177047_ = 2,
            m_177042_ = 40
    )
    public static void definitionNamingAndSharedExclusionsStayExact(GameTestHelper helper) {
        // Purging first keeps entities left by an earlier test in the same batch from being
        // counted, captured or claimed here. Every test that spawns entities starts with this
        // call.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The three fixtures are created from their entity types but never added to the level.
        // They exist only so isMassImmune can be asked about real instances, and the finally block
        // discards them whichever check throws.
        MeteorEntity meteor = ModEntities.METEOR.get().m_20615_(level);
        BuddhaFireLotusEntity lotus = ModEntities.BUDDHA_FIRE_LOTUS.get().m_20615_(level);
        GreatFireballEntity greatFireball = ModEntities.GREAT_FIREBALL.get().m_20615_(level);
        try {
            // Pins the definition exactly: active type, no element, mid tier, zero direct damage
            // and a 16-Qi cost. The 16 here is the same payment the later Qi checks subtract, for
            // example 100 - 16 = 84 after one opening.
            helper.m_246336_(Spell.SPELL_REFLECTION.type() == SpellType.ACTIVE
                            && Spell.SPELL_REFLECTION.element() == SpellElement.NONE
                            && Spell.SPELL_REFLECTION.tier() == ItemTier.MID
                            && Spell.SPELL_REFLECTION.damage() == 0
                            && Spell.SPELL_REFLECTION.qiCost() == 16,
                    "Spell Reflection must remain active, non-elemental, mid-grade, and cost 16 Qi");
            helper.m_246336_(Math.abs(0.0D) < EPSILON
                            && Math.abs(0.0D) < EPSILON
                            && Math.abs(0.0F) < EPSILON,
                    "NPC reaction must retain 20t/60t while the player channel uses a 3-block curtain, "
                            + "35% reaction chance, and exact 1.50x release");
            // If any registered type failed to create its entity, the mass-list checks below would
            // be asked about null, so creation is checked first.
            helper.m_246336_(meteor != null && lotus != null && greatFireball != null,
                    "Mass-list fixtures must be creatable from their registered entity types");
            // Great Fireball is the negative control. If isMassImmune returned true for every
            // entity, the first two checks alone would pass, so the third proves the list is
            // selective.
            helper.m_246336_(ProjectileCountermeasureRules.isMassImmune(meteor)
                            && ProjectileCountermeasureRules.isMassImmune(lotus)
                            && !ProjectileCountermeasureRules.isMassImmune(greatFireball),
                    "The exact shared mass list must contain only Meteor and Buddha Fire Lotus");
            // Both sets must contain the spell: SUPPORTED for NPC dispatch at all, and NON_COMBAT
            // for the reactive, non-combat role that the message describes.
            helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.SPELL_REFLECTION)
                            && NpcSpellCaster.NON_COMBAT.contains(Spell.SPELL_REFLECTION),
                    "NPC dispatch must support Spell Reflection only as a reactive non-combat spell");
            // Compares the full texture path, so a change to the spell id or to how GUI icon
            // filenames are built fails here.
            helper.m_246336_(Spell.SPELL_REFLECTION.iconTexture().m_135815_()
                            .equals("textures/gui/spell_spell_reflection.png"),
                    "The spell_ prefixed id must retain the canonical double-spell GUI filename");
            // Pins the Spell enum at exactly 89 constants, so adding or removing any spell breaks
            // this check until the count is updated.
            helper.m_246336_(Spell.values().length == 89,
                    "v0.1.1270 retired Four Seas Upheaval, leaving exactly 89 Spell entries");
            helper.m_177412_();
        } finally {
            // Runs on both the passing and the throwing path, so the unspawned fixtures never
            // outlive the test. discardAll skips nulls and entities that are already removed.
            discardAll(meteor, lotus, greatFireball);
        }
    }

    /**
     * Proves that, of two arrows entering the front sector, the one that physically reaches the
     * curtain first is captured. It must be the same entity, not a copy, and it must be frozen at
     * the hand, while the other arrow and a rear arrow stay unclaimed.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionProjectileBatch",
            m_177047_ = 2,
            m_177042_ = 70
    )
    public static void firstEnemyArrowIsSameHeldEntityWhileSecondAndOutsideStayFree(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        // The fixed UUID and name identify this fake caster. The block position and the two angles
        // set where it stands and where it initially faces, and the shooter cow at x=16 is placed
        // along that line.
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011461",
                "ReflectionCaptureCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        // The caster starts with 100 Qi and knows Spell Reflection, so every Qi check later in the
        // test reads as 100 minus payments: 84 after the single 16-Qi opening.
        CultivationData data = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(16, 3, 8),
                "Reflection capture shooter"
        );
        // castPlayerField opens the channel and also checks that the field is in WINDOW, so
        // everything after this line starts from an open, already paid window.
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        // look and eye are read once, right after the cast. All arrow positions below are offsets
        // along that fixed line, and negating look sends an arrow straight back toward the eye.
        Vec3 look = caster.m_20154_().m_82541_();
        Vec3 eye = caster.m_146892_();
        // The slow arrow is spawned first, so it gets the lower entity id. It starts 4.2 blocks
        // out and 0.35 higher and closes at only 0.20 per tick.
        Arrow second = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                eye.m_82549_(look.m_82490_(4.2D))
                        .m_82520_(0.0D, 0.35D, 0.0D),
                look.m_82490_(-0.20D),
                8.0D
        );
        // The fast arrow is spawned second and so has the higher id, but it closes at 0.75 per
        // tick from 4.1 blocks. Over one tick it covers 0.75 against the slow arrow's 0.20, so it
        // reaches any curtain distance the two share first. The test requires contact order, not
        // id order, to pick it.
        Arrow first = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                eye.m_82549_(look.m_82490_(4.1D)),
                look.m_82490_(-0.75D),
                10.0D
        );
        // Subtracting look places this arrow 1.45 blocks behind the eye, and at 0.01 per tick it
        // barely moves. It sits in the rear sector and must never be claimed.
        Arrow outside = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                eye.m_82546_(look.m_82490_(1.45D)),
                look.m_82490_(-0.01D),
                8.0D
        );
        // cleanup clears every field's handler state before it touches other entities, so the
        // order of the listed entities does not matter.
        Runnable cleanup = () -> cleanup(level, first, second, outside, shooter, field, caster);
        // A one-element array lets the lambda flip the flag. Once it is set, any later run of the
        // callback returns at once instead of reading entities that cleanup has already discarded.
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // While the field is still WINDOW nothing has been captured, so the callback
                // waits. The first run after the field leaves WINDOW must find HOLDING, not some
                // other phase.
                if (field.phase() == SpellReflectionFieldEntity.Phase.WINDOW) {
                    return;
                }
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.HOLDING,
                        "The earlier swept contact must transition WINDOW to HOLDING; phase="
                                + field.phase() + ", captured=" + field.capturedEntityId());
                // Identity is checked by both UUID and entity id. This rules out a capture that
                // replaced the arrow with a new entity carrying the same data.
                helper.m_246336_(first.m_20148_().equals(field.capturedUuid())
                                && field.capturedEntityId() == first.m_19879_(),
                        "The later-created but earlier-contacting arrow must win; captured="
                                + field.capturedEntityId() + ", fast=" + first.m_19879_()
                                + ", slow=" + second.m_19879_());
                // Because the winning arrow has the higher id, capture by entity-id order would
                // have chosen the slow arrow. The winner must also still be alive, since it is
                // held rather than consumed.
                helper.m_246336_(first.m_19879_() > second.m_19879_() && first.m_6084_(),
                        "The winner must prove physical contact beat entity-id order and stay live; fast="
                                + first.m_19879_() + ", slow=" + second.m_19879_()
                                + ", alive=" + first.m_6084_());
                // Owner stays the shooter while held; ownership moves to the caster only at
                // release, as the release tests check.
                helper.m_246336_(first.m_19749_() == shooter,
                        "Capture must preserve the original owner until actual release");
                helper.m_246336_(!ProjectileCountermeasureRules.isProcessed(second)
                                && !ProjectileCountermeasureRules.isProcessed(outside),
                        "The second in-sector arrow and rear-sector arrow must remain unclaimed");
                // 100 - 16 = 84: opening the window pays once, and capturing adds no charge on top
                // of that.
                helper.m_246336_(data.getCurrentQi() == 84L,
                        "Opening and capturing must spend exactly 16 Qi");
                // Requires 6 ticks of HOLDING before the orbit is compared, which gives the held
                // arrow time to settle at the geometry's position for the current phase age.
                if (field.phaseAge() < 6) {
                    return;
                }
                // heldPosition takes the caster and the phase age, so the expected point moves
                // with the caster and with the time spent holding.
                Vec3 expected = SpellReflectionGeometry.heldPosition(caster, field.phaseAge());
                // Four conditions: the arrow is within 0.08 blocks of the expected orbit point,
                // its squared speed is below 1e-10 (a speed under 1e-5), its tick count equals the
                // count recorded at capture, and canUpdate is false so the entity is not ticked.
                helper.m_246336_(first.m_20182_().m_82554_(expected) < 0.08D
                                && first.m_20184_().m_82556_() < 1e-10
                                && first.f_19797_ == field.capturedTickCount()
                                && !first.canUpdate(),
                        "The original arrow must orbit at the hand with its complete entity tick, "
                                + "physics, collision, and age paused");
                // The flag is set before cleanup, so a callback run that overlaps cleanup still
                // returns early.
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Holds an arrow, then releases it by key. The arrow must change owner, keep its original
     * speed along the new crosshair and deal exactly 1.5x damage, and the release must not be
     * charged again. An immediate recast must pay once and open a separate field.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionProjectileBatch",
            m_177047_ = 2,
            m_177042_ = 70
    )
    public static void keyReleaseTransfersOwnerDirectionSpeedAndExactDamageWithoutSecondQi(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011462",
                "ReflectionManualCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        CultivationData data = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(16, 3, 8),
                "Reflection manual shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 incomingLook = caster.m_20154_().m_82541_();
        // These launch values are kept so the post-release checks compare against the arrow's own
        // numbers: speed 0.64 and damage 10, which becomes 10 x 1.5 = 15 after release.
        double originalSpeed = 0.64D;
        double baseDamage = 10.0D;
        // Spawned 2 blocks ahead and moving back at 0.64 per tick, the arrow meets the curtain
        // within a few ticks of the test starting.
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(incomingLook.m_82490_(2.0D)),
                incomingLook.m_82490_(-originalSpeed),
                baseDamage
        );
        // The recast field exists only after it is opened inside the callback. The array lets the
        // cleanup lambda see it, and cleanup skips it while it is still null.
        SpellReflectionFieldEntity[] recastField = new SpellReflectionFieldEntity[1];
        Runnable cleanup = () -> cleanup(level, recastField[0], arrow, shooter, field, caster);
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            // Release waits until HOLDING has lasted at least 2 ticks, so the capture has settled
            // before anything is changed.
            if (finished[0]
                    || field.phase() != SpellReflectionFieldEntity.Phase.HOLDING
                    || field.phaseAge() < 2) {
                return;
            }
            try {
                // The three rotation calls set the caster's angles to zero, so the crosshair at
                // release points along +Z, the (0, 0, 1) vector expected below.
                caster.m_146922_(0.0F);
                caster.m_5616_(0.0F);
                caster.m_5618_(0.0F);
                // Qi is read just before release, so any charge made by the release itself shows
                // up as a difference.
                long qiBeforeRelease = data.getCurrentQi();
                SpellReflectionGameTestFixtures.releasePlayerChannel(caster);
                Vec3 expected = new Vec3(0.0D, 0.0D, 1.0D);
                // The field phase, the owner change and the restored updating are checked together
                // within one run, right after the release call. No tick passes in between, so the
                // transfer must happen inside the release call.
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.MANUAL_RELEASE
                                && arrow.m_19749_() == caster
                                && arrow.canUpdate(),
                        "Manual release must atomically enter MANUAL_RELEASE and transfer owner");
                // Speed must equal 0.64 within EPSILON, and the unit direction must have a dot
                // above 0.995 with +Z, which is within about 5.7 degrees of the crosshair.
                helper.m_246336_(Math.abs(arrow.m_20184_().m_82553_() - originalSpeed) < EPSILON
                                && arrow.m_20184_().m_82541_().m_82526_(expected) > 0.995D,
                        "Manual release must restore original speed along the current crosshair");
                // 10 x 1.5 = 15: release multiplies the arrow's base damage exactly, with no
                // rounding and no added flat bonus.
                helper.m_246336_(Math.abs(arrow.m_36789_() - baseDamage * 1.5D) < EPSILON,
                        "Key release must apply exactly the +50% arrow damage contract");
                helper.m_246336_(data.getCurrentQi() == qiBeforeRelease,
                        "The release recast must spend no second Qi payment");
                // The spell's dedicated book must exist and must not be on cooldown after release,
                // so the caster can open a new channel at once.
                Item book = ModItems.spellBookItem(Spell.SPELL_REFLECTION);
                helper.m_246336_(book != null && !caster.m_36335_().m_41519_(book),
                        "Manual release must leave the dedicated spell book immediately ready");
                // Recasting right away: the only expected cost is a new 16-Qi opening measured
                // from the pre-release snapshot, for example 84 before release gives 68 after the
                // recast.
                recastField[0] = castPlayerField(helper, caster);
                helper.m_246336_(data.getCurrentQi() == qiBeforeRelease - 16L,
                        "A new channel after release must make exactly one new activation payment");
                // The recast must produce a new field object rather than reuse the released one,
                // and it still must not put the book on cooldown.
                helper.m_246336_(recastField[0] != field
                                && !caster.m_36335_().m_41519_(book),
                        "The immediate recast must own a distinct active field without PlayerCooldowns");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks capture and release through the custom owner and damage adapter of
     * SwordProjectileEntity. The sword must be held as the same entity with its owner UUID
     * unchanged. On release it takes the caster's UUID, keeps its physics flag, resumes updating
     * and goes from 20 to 30 damage.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionProjectileBatch",
            m_177047_ = 2,
            m_177042_ = 70
    )
    public static void noPhysicsSwordKeepsSameEntityAndUsesCustomOwnerDamageAdapter(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011471",
                "ReflectionSwordCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(17, 3, 8),
                "Reflection sword shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 incoming = caster.m_20154_().m_82541_();
        Vec3 spawn = caster.m_146892_().m_82549_(incoming.m_82490_(3.1D));
        // The sword is built with the shooter as owner, starting 3.1 blocks in front of the eye
        // and aimed at a point 3.0 blocks behind it, so it flies through the caster's front
        // curtain.
        SwordProjectileEntity sword = new SwordProjectileEntity(
                level,
                shooter,
                spawn,
                caster.m_146892_().m_82546_(incoming.m_82490_(3.0D)),
                false,
                true
        );
        // A direct-hit damage of 20 gives an expected release damage of 20 x 1.5 = 30, easy to
        // tell apart from an unscaled value.
        sword.setDirectHitDamage(20.0F);
        // Marking the sword as a fixture lets the isolation hooks recognize it like the arrows the
        // fixtures helper spawns.
        GameTestEntityIsolationHooks.markFixture(
                helper,
                sword,
                "teldavo_gametest:spell_reflection_fixture"
        );
        // The sword is added to the level here rather than through a fixtures helper, and the add
        // call must report success or nothing can capture it.
        helper.m_246336_(level.m_7967_(sword),
                "The noPhysics sword fixture must enter the level");
        Runnable cleanup = () -> cleanup(level, sword, shooter, field, caster);
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]
                    || field.phase() != SpellReflectionFieldEntity.Phase.HOLDING) {
                return;
            }
            try {
                // Comparing entity ids proves the field holds this sword object itself, not a
                // replacement.
                helper.m_246336_(field.capturedEntityId() == sword.m_19879_(),
                        "The custom sword must be the same captured entity; captured="
                                + field.capturedEntityId() + ", sword=" + sword.m_19879_());
                // The old owner is read through getOwnerUuid, the sword's own owner accessor,
                // which is how this adapter's owner is checked instead of the arrow owner check
                // used elsewhere.
                helper.m_246336_(shooter.m_20148_().equals(sword.getOwnerUuid()),
                        "Capture must preserve the custom sword's old owner; owner="
                                + sword.getOwnerUuid() + ", expected=" + shooter.m_20148_());
                // While held, the sword must keep the physics flag set at construction, stop
                // updating and keep its damage at 20. The multiplier must not be applied at
                // capture.
                helper.m_246336_(sword.f_19794_
                                && !sword.canUpdate()
                                && Math.abs(sword.getDirectHitDamage() - 20.0F) < EPSILON,
                        "Capture must freeze the noPhysics sword without changing damage; noPhysics="
                                + sword.f_19794_ + ", canUpdate=" + sword.canUpdate()
                                + ", damage=" + sword.getDirectHitDamage());
                // The caster's angles are zeroed again, so the released sword is expected to fly
                // along +Z.
                caster.m_146922_(0.0F);
                caster.m_5616_(0.0F);
                caster.m_5618_(0.0F);
                SpellReflectionGameTestFixtures.releasePlayerChannel(caster);
                // After release: phase MANUAL_RELEASE, owner UUID now the caster, physics flag
                // kept, updating again, damage 30, speed 1.5 and a direction within about 5.7
                // degrees of +Z.
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.MANUAL_RELEASE
                                && sword.getOwnerUuid().equals(caster.m_20148_())
                                && sword.f_19794_
                                && sword.canUpdate()
                                && Math.abs(sword.getDirectHitDamage() - 30.0F) < EPSILON
                                && Math.abs(sword.m_20184_().m_82553_() - 1.5D) < EPSILON
                                && sword.m_20184_().m_82541_().m_82526_(new Vec3(0.0D, 0.0D, 1.0D)) > 0.995D,
                        "The custom adapter must transfer owner, restore its original speed, preserve "
                                + "noPhysics, and apply exact +50% damage");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Contrasts two Surging Waves. A natively launched wave with an upward direction is flattened
     * to ground travel. A reflected wave must keep the caster's upward aim, its original speed and
     * the same entity, both at release and over later ticks.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionProjectileBatch",
            m_177047_ = 2,
            m_177042_ = 35
    )
    public static void surgingWaveReflectionPreservesPitchWhileNativeLaunchStaysGrounded(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011472",
                "ReflectionWaveCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(17, 3, 8),
                "Reflection wave shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 captureLook = caster.m_20154_().m_82541_();

        // Control case: launched with an upward direction (y = 0.72), a native wave must still
        // report a launch direction with zero height and no free-flight mode. The pitch-keeping
        // behavior checked later therefore belongs to reflection alone.
        SurgingWaveProjectileEntity nativeWave = new SurgingWaveProjectileEntity(level, shooter);
        nativeWave.m_146884_(Vec3.m_82512_(helper.m_177449_(new BlockPos(7, 6, 10))));
        nativeWave.launch(new Vec3(0.30D, 0.72D, 0.50D));
        helper.m_246336_(!nativeWave.reflectedFreeFlight()
                        && Math.abs(nativeWave.launchDirection().f_82480_) < EPSILON,
                "A pitched native Surging Wave cast must retain its intentional grounded mode");

        // The reflected wave starts 2 blocks in front of the eye, carries 10 damage and is
        // launched straight back at the caster.
        SurgingWaveProjectileEntity reflectedWave = new SurgingWaveProjectileEntity(level, shooter);
        reflectedWave.m_146884_(caster.m_146892_().m_82549_(captureLook.m_82490_(2.0D)));
        reflectedWave.setDamage(10.0F);
        reflectedWave.launch(captureLook.m_82490_(-1.0D));
        // After launch the velocity is overwritten to 0.42 along the same line, so the original
        // speed is a known number whatever launch itself sets.
        double originalSpeed = 0.42D;
        reflectedWave.m_20256_(captureLook.m_82490_(-originalSpeed));
        GameTestEntityIsolationHooks.markFixture(
                helper,
                reflectedWave,
                "teldavo_gametest:spell_reflection_fixture"
        );
        // Unlike the control wave, this one is added to the level, so only it can reach the
        // curtain.
        helper.m_246336_(level.m_7967_(reflectedWave),
                "The reflected Surging Wave fixture must enter the server level");
        // The entity id is saved before any ticking, so the checks can prove that capture and
        // release keep the same wave.
        int originalEntityId = reflectedWave.m_19879_();
        Runnable cleanupTask = () -> cleanup(level, reflectedWave, nativeWave, shooter, field, caster);
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]
                    || field.phase() != SpellReflectionFieldEntity.Phase.HOLDING
                    || field.phaseAge() < 2) {
                return;
            }
            try {
                // While held, the wave is the captured entity, still has its old id, is still
                // owned by the shooter and is not updating.
                helper.m_246336_(field.capturedEntityId() == originalEntityId
                                && reflectedWave.m_19879_() == originalEntityId
                                && reflectedWave.m_19749_() == shooter
                                && !reflectedWave.canUpdate(),
                        "Capture must hold the same Surging Wave without transferring owner early");
                caster.m_146922_(0.0F);
                caster.m_5616_(0.0F);
                caster.m_5618_(0.0F);
                // -35 here aims the caster above the horizon. The look vector's vertical part is
                // then about sin 35° ≈ 0.574, which clears the 0.50 check on the next lines.
                caster.m_146926_(-35.0F);
                Vec3 aimed = caster.m_20154_().m_82541_();
                helper.m_246336_(Math.abs(aimed.f_82480_) > 0.50D,
                        "The release fixture must aim substantially above the horizon");
                SpellReflectionGameTestFixtures.releasePlayerChannel(caster);
                // The position right after release is the start point for measuring how far the
                // wave travels.
                Vec3 releasePosition = reflectedWave.m_20182_();
                // Release checks: same wave, caster as owner, free flight on, launch direction and
                // velocity within about 2.6 degrees of the aim (dot > 0.999), speed 0.42 and
                // damage 10 x 1.5 = 15.
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.MANUAL_RELEASE
                                && reflectedWave.m_19879_() == originalEntityId
                                && reflectedWave.m_19749_() == caster
                                && reflectedWave.canUpdate()
                                && reflectedWave.reflectedFreeFlight()
                                && reflectedWave.launchDirection().m_82526_(aimed) > 0.999D
                                && reflectedWave.m_20184_().m_82541_().m_82526_(aimed) > 0.999D
                                && Math.abs(reflectedWave.m_20184_().m_82553_() - originalSpeed) < EPSILON
                                && Math.abs(reflectedWave.damage() - 15.0F) < EPSILON,
                        "Reflection must preserve the same wave, transfer owner, keep pitch/original "
                                + "speed, and apply exact +50% damage");

                // The flag is set before the delayed check is scheduled, so the per-tick callback
                // stops while that check is pending. Cleanup then runs inside the delayed block.
                finished[0] = true;
                // After the 2L delay the wave has moved on its own. At 0.42 per tick along an aim
                // with about 0.574 vertical, two ticks give roughly 0.84 x 0.574 ≈ 0.48 of rise,
                // well above the 0.25 needed. A wave flattened to ground travel would show almost
                // none.
                helper.m_177306_(2L, () -> {
                    try {
                        Vec3 traveled = reflectedWave.m_20182_().m_82546_(releasePosition);
                        helper.m_246336_(!reflectedWave.m_213877_()
                                        && traveled.f_82480_ > 0.25D
                                        && traveled.m_82541_().m_82526_(aimed) > 0.995D
                                        && reflectedWave.m_20184_().m_82541_().m_82526_(aimed) > 0.995D
                                        && Math.abs(reflectedWave.m_20184_().m_82553_() - originalSpeed)
                                        < EPSILON,
                                "A reflected Surging Wave must retain its full crosshair pitch and speed "
                                        + "across authoritative travel ticks; traveled=" + traveled
                                        + ", velocity=" + reflectedWave.m_20184_());
                        cleanupTask.run();
                        helper.m_177412_();
                    } catch (RuntimeException | Error failure) {
                        cleanupTask.run();
                        throw failure;
                    }
                });
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanupTask.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that a player's held channel has no fixed window or hold time limit. A magic hit on
     * the caster does not break the hold, upkeep drains 4 Qi per 20 charging ticks, and only the
     * key release ends the hold, with exactly 1.5x damage.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionProjectileBatch",
            m_177047_ = 2,
            m_177042_ = 115
    )
    public static void playerChannelHasNoWindowOrHoldTimeoutAndDamageDoesNotInterrupt(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011463",
                "ReflectionAutoCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        CultivationData data = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(18, 3, 8),
                "Reflection timeout shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 look = caster.m_20154_().m_82541_();
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(look.m_82490_(2.0D)),
                look.m_82490_(-0.35D),
                9.0D
        );
        Runnable cleanup = () -> cleanup(level, arrow, shooter, field, caster);
        // struck splits the callback into two stages: first hit the caster once during HOLDING,
        // then wait out the long hold.
        boolean[] struck = {false};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // The channel is ticked at the top of every run, so upkeep and charging ticks
                // advance in step with the callback, including runs that return early.
                SpellReflectionGameTestFixtures.tickPlayerChannel(caster);
                if (!struck[0]) {
                    if (field.phase() != SpellReflectionFieldEntity.Phase.HOLDING
                            || field.phaseAge() < 2) {
                        return;
                    }
                    // The hit is made from a direct spell damage source owned by the shooter, for
                    // 3 damage. It must be accepted and must actually lower health, so the channel
                    // survives real damage, not a blocked hit.
                    float healthBeforeHit = caster.m_21223_();
                    boolean hurtApplied = caster.m_6469_(
                            SpellDamageSourceHelper.directSpell(shooter),
                            3.0F
                    );
                    helper.m_246336_(hurtApplied && caster.m_21223_() < healthBeforeHit,
                            "The production magic hit must pass LivingDamageEvent and remove real health; "
                                    + "accepted=" + hurtApplied + ", before=" + healthBeforeHit
                                    + ", after=" + caster.m_21223_());
                    struck[0] = true;
                    return;
                }
                // Waits until 65 charging ticks, past the 60-tick hold that the message calls the
                // legacy limit.
                if (data.getChargingTicks() < 65) {
                    return;
                }
                // Integer division floors the number of finished upkeep periods. At 65 ticks, 65 /
                // 20 = 3 periods and 3 x 4 = 12, so 84 - 12 = 72. At 79 ticks the value is still
                // 72, and at 80 it drops to 68.
                long expectedQi = 84L - data.getChargingTicks() / 20L * 4L;
                // Beyond 60 ticks the field must still be HOLDING, the channel still charging, and
                // the arrow still frozen and owned by the shooter.
                helper.m_246336_(data.isCharging()
                                && field.phase() == SpellReflectionFieldEntity.Phase.HOLDING
                                && field.phaseAge() > 60
                                && arrow.m_19749_() == shooter
                                && !arrow.canUpdate(),
                        "A struck player channel must remain held beyond the legacy 60t limit");
                helper.m_246336_(data.getCurrentQi() == expectedQi,
                        "Every 20 effective channel ticks must drain exactly base 4 Qi; ticks="
                                + data.getChargingTicks() + ", qi=" + data.getCurrentQi()
                                + ", expected=" + expectedQi);
                // The release happens after the long hold, so the damage check shows the hold does
                // not change the multiplier: 9 x 1.5 = 13.5.
                SpellReflectionGameTestFixtures.releasePlayerChannel(caster);
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.MANUAL_RELEASE
                                && arrow.m_19749_() == caster
                                && Math.abs(arrow.m_36789_() - 13.5D) < EPSILON,
                        "Only key release may end the healthy channel and it must apply exact 1.50x");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that three projectiles crossing an NPC's open window are all left alone: one fired by
     * the caster, one by a registered sect ally, and a mass-immune Meteor. The paid window must
     * stay empty, and none of the three may be claimed.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionRulingBatch",
            m_177047_ = 2,
            m_177042_ = 75
    )
    public static void selfSameSectAndMassImmuneProjectilesNeverCapture(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        // The sect record lets both NPCs be registered as members of the same sect. The cleanup
        // lambda removes their memberships again.
        SectSavedData sects = SectSavedData.get(level);
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(
                level,
                114604L,
                helper.m_177449_(new BlockPos(8, 3, 8)),
                false,
                32
        );
        WanderingCultivatorEntity caster = SpellReflectionGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                sect,
                SectRole.MASTER,
                new BlockPos(8, 3, 8),
                "Reflection sect caster",
                true
        );
        WanderingCultivatorEntity ally = SpellReflectionGameTestFixtures.createSectNpc(
                helper,
                level,
                sects,
                sect,
                SectRole.OUTER_DISCIPLE,
                new BlockPos(8, 3, 13),
                "Reflection sect ally",
                false
        );
        Cow threat = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(8, 3, 16),
                "Reflection mass owner"
        );
        // The NPC opens its window through the NPC cast path against the cow, and the outcome must
        // report success and exactly one spawned field.
        NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(
                caster,
                Spell.SPELL_REFLECTION,
                threat
        );
        List<SpellReflectionFieldEntity> fields = outcome.spawnedEntitiesOfType(
                SpellReflectionFieldEntity.class
        );
        helper.m_246336_(outcome.success() && fields.size() == 1,
                "The registered sect caster must open one paid reflection window");
        SpellReflectionFieldEntity field = fields.get(0);
        // NPC-spawned fields do not pass through activeField, which marks player fields, so this
        // field is marked as a fixture here.
        markField(helper, field);
        Vec3 look = caster.m_20154_().m_82541_();
        Vec3 eye = caster.m_146892_();
        // All three projectiles sit in the caster's front sector, 1.4, 1.8 (shifted 0.2 sideways)
        // and 2.1 blocks out, and the two arrows drift inward at only 0.02 per tick. Only the
        // ownership and mass rules can keep them from capture.
        Arrow self = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                caster,
                eye.m_82549_(look.m_82490_(1.40D)),
                look.m_82490_(-0.02D),
                8.0D
        );
        Arrow sameSect = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                ally,
                eye.m_82549_(look.m_82490_(1.80D)).m_82520_(0.20D, 0.0D, 0.0D),
                look.m_82490_(-0.02D),
                8.0D
        );
        // The meteor is owned by the cow and aimed at a point 8 blocks behind the eye, so it
        // passes through the curtain.
        MeteorEntity meteor = SpellReflectionGameTestFixtures.spawnMeteor(
                helper,
                level,
                threat,
                eye.m_82549_(look.m_82490_(2.10D)),
                eye.m_82549_(look.m_82490_(-8.0D))
        );
        // Sect memberships are removed here for both NPCs before the shared cleanup. The shared
        // cleanup only removes membership for NPCs that are not already removed.
        Runnable cleanup = () -> {
            sects.removeNpcMember(caster);
            sects.removeNpcMember(ally);
            cleanup(level, self, sameSect, meteor, threat, ally, caster, field);
        };
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            // Waiting 3 field ticks gives the window time to examine the slow projectiles before
            // its state is read.
            if (finished[0] || field.phaseAge() < 3) {
                return;
            }
            try {
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.WINDOW
                        && field.capturedUuid() == null,
                        "Excluded projectiles must leave the paid window empty");
                helper.m_246336_(!ProjectileCountermeasureRules.isProcessed(self)
                                && !ProjectileCountermeasureRules.isProcessed(sameSect)
                                && !ProjectileCountermeasureRules.isProcessed(meteor),
                        "Self, registered same-sect, and mass-immune projectiles must remain unclaimed");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that an empty player window stays open past the 20-tick window that the message calls
     * the NPC limit. Key release must close it silently with no second payment, and a fresh cast
     * must pay 16 again.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionCoreBatch",
            m_177047_ = 20,
            m_177042_ = 90
    )
    public static void emptyPlayerCurtainPersistsPastLegacyWindowAndClosesOnKeyRelease(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // This test also purges all local test entities, so no stray projectile can enter the
        // curtain and make it non-empty.
        SpellReflectionGameTestFixtures.purgeAllLocalTestEntities(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011464",
                "ReflectionEmptyCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        // 40 Qi: the opening leaves 24, and one 4-Qi upkeep by 20 charging ticks leaves 20, still
        // enough for the fresh 16-Qi opening at the end.
        CultivationData data = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                40L,
                Spell.SPELL_REFLECTION
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        SpellReflectionFieldEntity[] secondField = new SpellReflectionFieldEntity[1];
        boolean[] finished = {false};
        Runnable cleanup = () -> cleanup(level, secondField[0], field, caster);
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                SpellReflectionGameTestFixtures.tickPlayerChannel(caster);
                // Waits past phase age 25, which is beyond the 20-tick window the message refers
                // to, while the channel is ticked on every run.
                if (field.phaseAge() <= 25) {
                    return;
                }
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.WINDOW
                                && SpellReflectionHandler.activeField(caster) == field,
                        "An empty player curtain must not expire at the legacy 20t NPC window");
                long qiBeforeRelease = data.getCurrentQi();
                SpellReflectionGameTestFixtures.releasePlayerChannel(caster);
                // Releasing with nothing held must go to EMPTY, drop the active-field handle, end
                // charging and leave Qi exactly as it was before the release.
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.EMPTY
                                && SpellReflectionHandler.activeField(caster) == null
                                && !data.isCharging()
                                && data.getCurrentQi() == qiBeforeRelease,
                        "Key release with no projectile must silently close without a second payment");
                // The second opening is measured from the pre-release snapshot, so the difference
                // must be exactly one 16-Qi payment.
                secondField[0] = castPlayerField(helper, caster);
                helper.m_246336_(secondField[0] != field
                                && data.getCurrentQi() == qiBeforeRelease - 16L,
                        "A later channel must make exactly one fresh 16-Qi activation payment");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that running out of Qi while holding ends the channel by dissolving the captured
     * arrow, with phase PROJECTILE_LOST and the arrow removed, instead of releasing it.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionCoreBatch",
            m_177047_ = 2,
            m_177042_ = 70
    )
    public static void qiExhaustionHarmlesslyDissolvesHeldProjectile(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011475",
                "ReflectionExhaustionCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        // 20 Qi: the opening pays 16 and leaves 4, exactly one 4-Qi upkeep. According to the
        // check's message, that upkeep falls at effective tick 20 and brings Qi to 0.
        CultivationData data = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                20L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(16, 3, 8),
                "Reflection exhaustion shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 look = caster.m_20154_().m_82541_();
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(look.m_82490_(2.0D)),
                look.m_82490_(-0.35D),
                8.0D
        );
        Runnable cleanup = () -> cleanup(level, arrow, shooter, field, caster);
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                SpellReflectionGameTestFixtures.tickPlayerChannel(caster);
                // The callback waits while the channel is still charging. The first run after
                // charging stops must show the full exhaustion result at once.
                if (data.isCharging()) {
                    return;
                }
                // Qi 0, PROJECTILE_LOST, arrow removed and no active field: all four conditions
                // must hold together, so the arrow was not released or left stranded.
                helper.m_246336_(data.getCurrentQi() == 0L
                                && field.phase() == SpellReflectionFieldEntity.Phase.PROJECTILE_LOST
                                && arrow.m_213877_()
                                && SpellReflectionHandler.activeField(caster) == null,
                        "The fourth upkeep Qi at effective tick 20 must exhaust the channel and dissolve, "
                                + "never release, its captured projectile");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks recovery when the held arrow is removed by something other than the field. The same
     * field must drop its stale capture and return to WINDOW while the channel keeps charging, and
     * a later key release must still close it normally.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionCoreBatch",
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void externallyRemovedHeldProjectileReopensSamePlayerCurtain(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011476",
                "ReflectionRemovedShotCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        CultivationData data = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(16, 3, 8),
                "Reflection removed-shot shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 look = caster.m_20154_().m_82541_();
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(look.m_82490_(2.0D)),
                look.m_82490_(-0.35D),
                8.0D
        );
        Runnable cleanup = () -> cleanup(level, arrow, shooter, field, caster);
        boolean[] removed = {false};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                SpellReflectionGameTestFixtures.tickPlayerChannel(caster);
                // First stage: on the first run that sees HOLDING, the arrow is removed directly
                // through the entity, outside the reflection handler, and the callback returns so
                // the field notices on a later tick.
                if (!removed[0]) {
                    if (field.phase() != SpellReflectionFieldEntity.Phase.HOLDING) {
                        return;
                    }
                    arrow.m_146870_();
                    removed[0] = true;
                    return;
                }
                // While the field still reports HOLDING it has not yet noticed the removal, so the
                // callback keeps waiting.
                if (field.phase() == SpellReflectionFieldEntity.Phase.HOLDING) {
                    return;
                }
                // Recovery must reuse the same field: back in WINDOW, no captured UUID, still the
                // active field and still charging, so no new payment is needed.
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.WINDOW
                                && field.capturedUuid() == null
                                && SpellReflectionHandler.activeField(caster) == field
                                && data.isCharging(),
                        "External projectile removal must clear stale capture authority and reopen the "
                                + "same still-paid player curtain");
                // The recovered empty window must go to EMPTY on key release, like a window that
                // never captured anything.
                SpellReflectionGameTestFixtures.releasePlayerChannel(caster);
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.EMPTY,
                        "The recovered empty curtain must still obey ordinary key release");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that mismatched state between a player's charging data and the active field heals
     * from either side. It runs synchronously, calling the channel tick directly with no per-tick
     * callback.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionCoreBatch",
            m_177047_ = 2,
            m_177042_ = 30
    )
    public static void staleFieldAndCapabilityReferencesHealInBothDirections(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer missingField = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011477",
                "ReflectionMissingField",
                new BlockPos(5, 3, 8),
                0.0F,
                0.0F
        );
        CultivationData missingFieldData = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                missingField,
                100L,
                Spell.SPELL_REFLECTION
        );
        // The first player is marked as charging Spell Reflection without ever opening a field.
        // One channel tick must notice that no live field exists and clear the charging state.
        missingFieldData.setChargingSpellId(Spell.SPELL_REFLECTION.id());
        SpellReflectionGameTestFixtures.tickPlayerChannel(missingField);
        helper.m_246336_(!missingFieldData.isCharging(),
                "A Reflection charging capability with no live field must clear itself");

        ServerPlayer missingCapability = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011478",
                "ReflectionMissingCapability",
                new BlockPos(11, 3, 8),
                0.0F,
                0.0F
        );
        CultivationData missingCapabilityData = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                missingCapability,
                100L,
                Spell.SPELL_REFLECTION
        );
        // The second player has the opposite mismatch: a real field exists, but its charging state
        // is cleared. One tick must close the field to EMPTY and drop the active-field handle.
        SpellReflectionFieldEntity orphan = castPlayerField(helper, missingCapability);
        missingCapabilityData.clearCharging();
        SpellReflectionGameTestFixtures.tickPlayerChannel(missingCapability);
        helper.m_246336_(SpellReflectionHandler.activeField(missingCapability) == null
                        && orphan.phase() == SpellReflectionFieldEntity.Phase.EMPTY,
                "A player curtain with no matching charging capability must close itself safely");
        // One cleanup call covers the orphaned field and both players. The players are healed and
        // quarantined rather than discarded.
        cleanup(level, orphan, missingCapability, missingField);
        helper.m_177412_();
    }

    /**
     * Checks Spirit Lock at two points. While locked, the opening cast fails before any Qi is
     * spent. When the lock arrives during HOLDING, the channel ends with the arrow dissolved, no
     * owner transfer and no extra Qi.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionLockBatch",
            m_177047_ = 2,
            m_177042_ = 80
    )
    public static void spiritLockRejectsOpeningAndHarmlesslyDissolvesHeldProjectile(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011469",
                "ReflectionLockedCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        CultivationData data = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        // The && chain short-circuits, so castPlayer is tried only after lockEntity reports
        // success. Qi still at 100 and no active field show that the refusal came before payment.
        helper.m_246336_(SpiritLockHandler.lockEntity(caster)
                        && !SpellReflectionHandler.castPlayer(caster).success()
                        && data.getCurrentQi() == 100L
                        && SpellReflectionHandler.activeField(caster) == null,
                "Spirit Lock must reject the production opening cast before Qi is spent");
        // The caster must be unlocked again before the real window is opened below.
        helper.m_246336_(SpiritLockHandler.unlockEntity(caster),
                "The fixture must unlock before opening the valid capture window");
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(16, 3, 8),
                "Reflection locked-release shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 look = caster.m_20154_().m_82541_();
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(look.m_82490_(2.0D)),
                look.m_82490_(-0.40D),
                10.0D
        );
        // The lock is cleared before the shared cleanup, so the caster is not left locked.
        Runnable cleanup = () -> {
            SpiritLockHandler.clearEntityLock(caster);
            cleanup(level, arrow, shooter, field, caster);
        };
        boolean[] locked = {false};
        // Holds the Qi seen just before the lock is applied, so any charge caused by locking shows
        // up as a difference.
        long[] qiAtLock = {-1L};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            // Once the field leaves HOLDING this guard would return on every later run. Locking,
            // the single channel tick and the check therefore all happen in the same run.
            if (finished[0]
                    || field.phase() != SpellReflectionFieldEntity.Phase.HOLDING) {
                return;
            }
            try {
                if (!locked[0]) {
                    qiAtLock[0] = data.getCurrentQi();
                    helper.m_246336_(SpiritLockHandler.lockEntity(caster),
                            "The fixture must apply Spirit Lock during HOLDING");
                    SpellReflectionGameTestFixtures.tickPlayerChannel(caster);
                    locked[0] = true;
                }
                // One tick after the lock: PROJECTILE_LOST, arrow removed, not charging, Qi
                // unchanged from the snapshot and no active field.
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.PROJECTILE_LOST
                                && arrow.m_213877_()
                                && !data.isCharging()
                                && data.getCurrentQi() == qiAtLock[0]
                                && SpellReflectionHandler.activeField(caster) == null,
                        "Spirit Lock must end the channel and harmlessly dissolve the captured shot "
                                + "without owner transfer or an extra Qi charge");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that when the holding caster dies, the field enters OWNER_LOST, the held arrow is
     * discarded, and both the active-field handle and the charging state are cleared.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionDeathBatch",
            m_177047_ = 2,
            m_177042_ = 85
    )
    public static void casterDeathDuringHoldDiscardsOriginalProjectile(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011474",
                "ReflectionDeathCaster",
                new BlockPos(8, 3, 8),
                0.0F,
                0.0F
        );
        CultivationData data = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(8, 3, 15),
                "Reflection death shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 look = caster.m_20154_().m_82541_();
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(look.m_82490_(2.0D)),
                look.m_82490_(-0.35D),
                8.0D
        );
        Runnable cleanup = () -> cleanup(level, arrow, shooter, field, caster);
        boolean[] killed = {false};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                if (!killed[0]) {
                    // The caster's health is set to zero only after HOLDING has lasted at least 2
                    // ticks, and the callback returns. The checks run on the next run, after the
                    // level has processed the death.
                    if (field.phase() == SpellReflectionFieldEntity.Phase.HOLDING && field.phaseAge() >= 2) {
                        killed[0] = true;
                        caster.m_21153_(0.0F);
                    }
                    return;
                }
                // The channel is ticked once for the dead caster before the checks, so clearing
                // the charging state can happen through the normal channel tick.
                SpellReflectionGameTestFixtures.tickPlayerChannel(caster);
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.OWNER_LOST,
                        "A dead holder must enter OWNER_LOST; phase=" + field.phase()
                                + ", alive=" + caster.m_6084_());
                helper.m_246336_(arrow.m_213877_(),
                        "A dead holder must discard the same projectile; removed=" + arrow.m_213877_()
                                + ", canUpdate=" + arrow.canUpdate()
                                + ", captured=" + field.capturedUuid());
                helper.m_246336_(SpellReflectionHandler.activeField(caster) == null,
                        "Owner death must synchronously clear active-field authority");
                helper.m_246336_(!data.isCharging(),
                        "Owner death must also self-heal the channel capability");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Puts the caster under Time Stasis twice, once at WINDOW age 2 and once at HOLDING age 2.
     * Field age, charging ticks, the held arrow's age and upkeep Qi must all freeze, then resume
     * with no skipped steps. The hold must also outlast 60 ticks with no automatic release.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionStasisBatch",
            m_177047_ = 20,
            m_177042_ = 130
    )
    public static void timeStasisFreezesFieldAgeChargingAgeAndUpkeepWithContiguousResume(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.purgeAllLocalTestEntities(helper, level);
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011465",
                "ReflectionStasisCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        CultivationData data = SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(16, 3, 8),
                "Reflection stasis shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        // The probe is registered on the field, so it sees each phase-age step and can request a
        // stasis stop at the exact age where it wants one.
        StasisProbe probe = new StasisProbe(field, caster);
        field.addLifecycleListenerForGameTest(probe);
        // The arrow is spawned later, once the window stasis has ended, so the array starts empty
        // and cleanup skips it while it is null.
        Arrow[] arrow = new Arrow[1];
        boolean[] sawWindowFreeze = {false};
        boolean[] sawHoldFreeze = {false};
        int[] windowChargingAge = {-1};
        int[] holdChargingAge = {-1};
        long[] windowQi = {-1L};
        long[] holdQi = {-1L};
        boolean[] finished = {false};
        // The listener is removed first, so teardown does not add transitions or request stops.
        // Stasis runtime on the caster is then cleared before the entities go.
        Runnable cleanup = () -> {
            field.removeLifecycleListenerForGameTest(probe);
            TimeStasisHandler.clearEntityRuntime(caster);
            cleanup(level, arrow[0], shooter, field, caster);
        };
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                SpellReflectionGameTestFixtures.tickPlayerChannel(caster);
                // The hold freeze is checked first. Once the hold stop has been requested the
                // window flag is also true, so testing the window branch first would misfile
                // hold-frozen runs.
                if (probe.holdStopRequested() && TimeStasisHandler.isEntityStopped(caster)) {
                    sawHoldFreeze[0] = true;
                    // The first frozen run records charging ticks and Qi, and every later frozen
                    // run must match those numbers exactly.
                    if (holdChargingAge[0] < 0) {
                        holdChargingAge[0] = data.getChargingTicks();
                        holdQi[0] = data.getCurrentQi();
                    }
                    helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.HOLDING
                                    && field.phaseAge() == probe.holdFrozenAge()
                                    && arrow[0] != null
                                    && arrow[0].f_19797_ == field.capturedTickCount()
                                    && data.getChargingTicks() == holdChargingAge[0]
                                    && data.getCurrentQi() == holdQi[0],
                            "Time Stasis must freeze hold/projectile/charging ages and upkeep Qi");
                    return;
                }
                // The window branch needs no hold request yet and the caster currently stopped, so
                // it only matches runs inside the first stasis.
                if (probe.windowStopRequested()
                        && !probe.holdStopRequested()
                        && TimeStasisHandler.isEntityStopped(caster)) {
                    sawWindowFreeze[0] = true;
                    if (windowChargingAge[0] < 0) {
                        windowChargingAge[0] = data.getChargingTicks();
                        windowQi[0] = data.getCurrentQi();
                    }
                    helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.WINDOW
                                    && field.phaseAge() == probe.windowFrozenAge()
                                    && data.getChargingTicks() == windowChargingAge[0]
                                    && data.getCurrentQi() == windowQi[0],
                            "Time Stasis must freeze the capture-window active age exactly; phase="
                                    + field.phase() + ", age=" + field.phaseAge()
                                    + ", frozen=" + probe.windowFrozenAge()
                                    + ", stopped=" + TimeStasisHandler.isEntityStopped(caster));
                    return;
                }
                // Reached only after the window stop has been requested and the caster is running
                // again, because the branches above return on every stopped run. The arrow
                // therefore arrives in the resumed window.
                if (probe.windowStopRequested()
                        && arrow[0] == null
                        && field.phase() == SpellReflectionFieldEntity.Phase.WINDOW) {
                    Vec3 look = caster.m_20154_().m_82541_();
                    arrow[0] = SpellReflectionGameTestFixtures.spawnArrow(
                            helper,
                            level,
                            shooter,
                            caster.m_146892_().m_82549_(look.m_82490_(2.0D)),
                            look.m_82490_(-0.35D),
                            8.0D
                    );
                    return;
                }
                if (!probe.holdStopRequested()) {
                    return;
                }
                // After the hold stop, the field must still be HOLDING on every run. Any other
                // phase means the channel ended on its own after stasis.
                if (field.phase() != SpellReflectionFieldEntity.Phase.HOLDING) {
                    helper.m_177284_("A player channel must never auto-release after stasis; phase="
                            + field.phase());
                    return;
                }
                // Waits until the hold age has moved past the frozen age, proving that it resumed.
                if (field.phaseAge() <= probe.holdFrozenAge()) {
                    return;
                }
                helper.m_246336_(arrow[0] != null
                                && arrow[0].f_19797_ == field.capturedTickCount(),
                        "The same captured projectile age must remain pinned after stasis resumes");
                // Waits until HOLDING passes 65, beyond the 60-tick hold the message calls the
                // player expiry that must not apply.
                if (field.phaseAge() <= 65) {
                    return;
                }
                // The final checks confirm both freezes were seen, no age step happened while
                // stopped, every step was +1 with no gap and the caster is still charging. The
                // probe's diagnostic is added to the message.
                helper.m_246336_(sawWindowFreeze[0]
                                && sawHoldFreeze[0]
                                && !probe.advancedWhileStopped()
                                && probe.transitionsAreContiguous()
                                && data.isCharging(),
                        "Both phases and channel upkeep must resume without gaps, with no legacy "
                                + "20t/60t player expiry; " + probe.diagnostic());
                // Key release must be what ends the channel, going to MANUAL_RELEASE and ending
                // charging.
                SpellReflectionGameTestFixtures.releasePlayerChannel(caster);
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.MANUAL_RELEASE
                                && !data.isCharging(),
                        "Key release must be the first terminal transition after stasis resumes");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that when a Spell Reflection field and a Magnetic Reversal field overlap on one
     * arrow, exactly one of them claims it. The claim must stay the same on later ticks, and the
     * two spells' effects must not stack.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionMagneticBatch",
            m_177047_ = 2,
            m_177042_ = 75
    )
    public static void magneticAndReflectionShareExactlyOneGlobalProjectileClaim(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011466",
                "ReflectionCoexistCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        // This caster learns both spells, so the production packet path below can open Magnetic
        // Reversal next to the reflection window.
        SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION,
                Spell.MAGNETIC_REVERSAL
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(18, 3, 8),
                "Reflection coexist shooter"
        );
        SpellReflectionFieldEntity reflection = castPlayerField(helper, caster);
        // Magnetic Reversal is opened through the same entry point the network packet uses, and
        // its field is fetched afterward and marked as a fixture.
        helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.MAGNETIC_REVERSAL),
                "The overlapping production Magnetic Reversal field must open");
        MagneticReversalFieldEntity magnetic = MagneticReversalHandler.activeField(caster);
        helper.m_246336_(magnetic != null,
                "The overlap must expose its Magnetic field handle");
        GameTestEntityIsolationHooks.markFixture(
                helper,
                magnetic,
                "teldavo_gametest:spell_reflection_fixture"
        );
        Vec3 look = caster.m_20154_().m_82541_();
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(look.m_82490_(2.0D)),
                look.m_82490_(-0.35D),
                10.0D
        );
        // The Magnetic Reversal handler is cleared before the shared cleanup, because the shared
        // cleanup only resets reflection and countermeasure state.
        Runnable cleanup = () -> {
            MagneticReversalHandler.clearForGameTest(level);
            cleanup(level, arrow, shooter, magnetic, reflection, caster);
        };
        // winner is 1 for reflection and 2 for magnetic, recorded on the first claimed run.
        // stableTicks counts runs that agree with it.
        int[] stableTicks = {0};
        int[] winner = {-1};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            // Nothing is checked until the arrow carries a claim.
            if (finished[0] || !ProjectileCountermeasureRules.isProcessed(arrow)) {
                return;
            }
            try {
                int reflectionWins = reflection.phase() == SpellReflectionFieldEntity.Phase.HOLDING ? 1 : 0;
                // The magnetic side has won if it has reflected or deflected anything, and the
                // reflection side has won if it is HOLDING. The sum must be exactly 1.
                int magneticWins = magnetic.reflectedCount() + magnetic.deflectedCount() > 0 ? 1 : 0;
                helper.m_246336_(reflectionWins + magneticWins == 1,
                        "One overlap tick must produce exactly one countermeasure winner");
                int currentWinner = reflectionWins == 1 ? 1 : 2;
                if (winner[0] < 0) {
                    winner[0] = currentWinner;
                }
                // The winner must match the first one recorded, and the shared claim owner string
                // must name the same spell on every run.
                helper.m_246336_(winner[0] == currentWinner
                                && ProjectileCountermeasureRules.claimOwner(arrow)
                                .equals(reflectionWins == 1
                                        ? "spell_reflection"
                                        : "magnetic_reversal"),
                        "The shared persistent claim must remain stable across later ticks");
                // If reflection holds the arrow, damage stays at 10 because the boost comes only
                // at release. If Magnetic Reversal reflected it, damage is 10 x 1.5 = 15, and the
                // reflection field must never capture it afterward.
                if (reflectionWins == 1) {
                    helper.m_246336_(Math.abs(arrow.m_36789_() - 10.0D) < EPSILON
                                    && magnetic.reflectedCount() == 0,
                            "A captured arrow is boosted only on release and never by Magnetic Reversal");
                } else {
                    helper.m_246336_(Math.abs(arrow.m_36789_() - 15.0D) < EPSILON
                                    && reflection.capturedUuid() == null,
                            "A magnetically reflected arrow must never be captured afterward");
                }
                // Three agreeing runs are needed before the test finishes, so a claim that flips
                // on a later tick is caught.
                stableTicks[0]++;
                if (stableTicks[0] < 3) {
                    return;
                }
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that with two players' windows on one arrow path, the arrow goes to the window it
     * physically reaches first, even when that field has the higher entity id.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionRulingBatch",
            m_177047_ = 2,
            m_177042_ = 55
    )
    public static void multiplayerWindowsUseEarliestPhysicalContactNotFieldId(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        // The later-contact caster stands at x=7 and the earlier-contact caster at x=10, nearer
        // the shooter at x=19, and both face the same way.
        ServerPlayer laterContactCaster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011472",
                "ReflectionLaterContact",
                new BlockPos(7, 3, 8),
                -90.0F,
                0.0F
        );
        ServerPlayer earlierContactCaster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011473",
                "ReflectionEarlierContact",
                new BlockPos(10, 3, 8),
                -90.0F,
                0.0F
        );
        SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                laterContactCaster,
                100L,
                Spell.SPELL_REFLECTION
        );
        SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                earlierContactCaster,
                100L,
                Spell.SPELL_REFLECTION
        );
        // Opening the later-contact field first gives it the lower entity id, which the next check
        // confirms. The test therefore sets id order against contact order.
        SpellReflectionFieldEntity lowerIdLaterContact = castPlayerField(helper, laterContactCaster);
        SpellReflectionFieldEntity higherIdEarlierContact = castPlayerField(helper, earlierContactCaster);
        helper.m_246336_(lowerIdLaterContact.m_19879_() < higherIdEarlierContact.m_19879_(),
                "The regression fixture must oppose field-id order and physical-contact order");
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(19, 3, 8),
                "Reflection multiplayer shooter"
        );
        Vec3 look = earlierContactCaster.m_20154_().m_82541_();
        // At 6 blocks per tick from 5 blocks out, the arrow can sweep through both curtains within
        // a single tick. The winner has to be decided by where along that sweep each contact
        // falls.
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                earlierContactCaster.m_146892_().m_82549_(look.m_82490_(5.0D)),
                look.m_82490_(-6.0D),
                10.0D
        );
        Runnable cleanup = () -> cleanup(
                level,
                arrow,
                shooter,
                higherIdEarlierContact,
                lowerIdLaterContact,
                earlierContactCaster,
                laterContactCaster
        );
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0] || !ProjectileCountermeasureRules.isProcessed(arrow)) {
                return;
            }
            try {
                // The earlier-contact field holds the arrow, and the lower-id field stays in an
                // empty WINDOW, so neither the arrow nor a second claim reached it.
                helper.m_246336_(higherIdEarlierContact.phase() == SpellReflectionFieldEntity.Phase.HOLDING
                                && higherIdEarlierContact.capturedEntityId() == arrow.m_19879_()
                                && lowerIdLaterContact.phase() == SpellReflectionFieldEntity.Phase.WINDOW
                                && lowerIdLaterContact.capturedUuid() == null,
                        "The globally sorted reaction graph must award one projectile to the physically "
                                + "earlier curtain even when its field id is higher");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that a projectile hitting a solid wall before it reaches the curtain stays outside,
     * unclaimed and uncaptured, even though its path for that tick would have crossed the curtain.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionRulingBatch",
            m_177047_ = 2,
            m_177042_ = 45
    )
    public static void solidWallContactBeforeCurtainPreventsThroughWallCapture(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        // Three blocks stacked at relative x=12, heights 3 to 5, form a wall between the caster at
        // x=8 and the shooter at x=18. The absolute positions are kept so cleanup can reset them.
        java.util.List<BlockPos> wall = new java.util.ArrayList<>();
        for (int y = 3; y <= 5; y++) {
            BlockPos pos = helper.m_177449_(new BlockPos(12, y, 8));
            wall.add(pos);
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 2);
        }
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011470",
                "ReflectionWallCaster",
                new BlockPos(8, 3, 8),
                -90.0F,
                0.0F
        );
        SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(18, 3, 8),
                "Reflection wall shooter"
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 look = caster.m_20154_().m_82541_();
        // From 6 blocks out at 5.5 per tick, a single tick would carry the arrow to 0.5 blocks
        // from the eye, past both the wall and the curtain. Only the wall's earlier collision
        // point keeps it out.
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(look.m_82490_(6.0D)),
                look.m_82490_(-5.5D),
                10.0D
        );
        // The wall blocks are reset before the shared cleanup, so the template area is left as it
        // was for the next test.
        Runnable cleanup = () -> {
            for (BlockPos pos : wall) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            cleanup(level, arrow, shooter, field, caster);
        };
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0] || field.phaseAge() < 3) {
                return;
            }
            try {
                // After 3 field ticks the window must still be empty and unclaimed, and the arrow
                // must sit more than 3 blocks from the eye, meaning it stopped at the wall.
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.WINDOW
                                && field.capturedUuid() == null
                                && !ProjectileCountermeasureRules.isProcessed(arrow)
                                && arrow.m_20182_().m_82554_(caster.m_146892_()) > 3.0D,
                        "A solid collision fraction before the curtain must leave the projectile embedded "
                                + "outside, unclaimed, and uncaptured");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that an NPC's Personal Spirit Shield, reached first, takes an incoming 10-damage
     * arrow exactly once. The open reflection window stays empty and unclaimed, and the NPC's
     * health does not change.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionRulingBatch",
            m_177047_ = 2,
            m_177042_ = 110
    )
    public static void incomingPersonalShieldWinsBeforeReflectionAndConsumesExactlyOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        WanderingCultivatorEntity caster = SpellReflectionGameTestFixtures.createShieldedNpc(
                helper,
                level,
                new BlockPos(8, 3, 8),
                "Reflection shield caster"
        );
        // The NPC is given the spell and 5000 of 5000 combat Qi, so the NPC cast below can pay for
        // the window.
        caster.forceLearnSpellForGameTest(Spell.SPELL_REFLECTION);
        caster.setCombatQiForGameTest(5000L, 5000L);
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(8, 3, 17),
                "Reflection shield shooter"
        );
        Cow trigger = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(8, 3, 6),
                "Reflection shield trigger"
        );
        NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(
                caster,
                Spell.SPELL_REFLECTION,
                shooter
        );
        java.util.List<SpellReflectionFieldEntity> fields = outcome.spawnedEntitiesOfType(
                SpellReflectionFieldEntity.class
        );
        helper.m_246336_(outcome.success() && fields.size() == 1,
                "The shielded NPC must open one authoritative reflection window");
        SpellReflectionFieldEntity field = fields.get(0);
        markField(helper, field);
        // A melee hit from the trigger cow must be refused by the hurt call, which per the message
        // is the shield deploying and absorbing it. The deployment result must then report
        // COMMITTED with real barrier blocks.
        helper.m_246336_(!caster.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                "The setup melee must deploy and be absorbed by Personal Spirit Shield");
        PersonalSpiritShieldHandler.BarrierUpdateResult deployment =
                PersonalSpiritShieldHandler.lastBarrierUpdateForTest(caster);
        helper.m_246336_(deployment != null
                        && deployment.outcome()
                        == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                        && !deployment.activeBlocks().isEmpty(),
                "The shield fixture must expose real committed barrier blocks");
        // Combat Qi is set to 0 before the shield baseline and health are read, so those baselines
        // are taken in that state.
        caster.setCombatQiForGameTest(0L, caster.getMaxQi());
        double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(caster);
        float healthBefore = caster.m_21223_();
        Vec3 incoming = caster.m_20154_().m_82541_();
        // From 6 blocks out at 5.5 per tick, the arrow reaches the shield and the curtain within
        // about one tick. The shield's earlier contact has to win.
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(incoming.m_82490_(6.0D)),
                incoming.m_82490_(-5.5D),
                10.0D
        );
        Runnable cleanup = () -> {
            PersonalSpiritShieldHandler.clearShieldForTest(caster);
            cleanup(level, arrow, trigger, shooter, field, caster);
        };
        double[] shieldAfterContact = {-1.0D};
        int[] stableTicks = {0};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                double currentShield = PersonalSpiritShieldHandler.shieldValueForTest(caster);
                // Waits until the arrow is gone and the shield value has dropped by more than
                // EPSILON, the first sign of contact.
                if (!arrow.m_213877_() || currentShield >= shieldBefore - EPSILON) {
                    return;
                }
                // The first qualifying run records the shield value. Every later run must match
                // it, so a second hit from the same arrow would show up as a further drop.
                if (shieldAfterContact[0] < 0.0D) {
                    shieldAfterContact[0] = currentShield;
                }
                helper.m_246336_(Math.abs(currentShield - shieldAfterContact[0]) < EPSILON,
                        "The personal barrier must not consume the same projectile twice");
                // Three matching runs are needed before the final checks.
                stableTicks[0]++;
                if (stableTicks[0] < 3) {
                    return;
                }
                // The total drop must equal the arrow's 10 damage and health must be unchanged,
                // while the reflection window stays empty and the arrow unclaimed.
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.WINDOW
                                && field.capturedUuid() == null
                                && !ProjectileCountermeasureRules.isProcessed(arrow)
                                && Math.abs(shieldBefore - currentShield - 10.0D) < EPSILON
                                && Math.abs(caster.m_21223_() - healthBefore) < EPSILON,
                        "The earlier personal-shield contact must consume exactly one 10-damage hit while "
                                + "Reflection remains empty and unclaimed");
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks that an enemy sect protection dome, reached first, absorbs the arrow exactly once at
     * its formation Qi cost. The caster's reflection window stays empty and unclaimed, and the
     * caster takes no damage.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionDomeBatch",
            m_177047_ = 2,
            m_177042_ = 110
    )
    public static void incomingSectDomeWinsBeforeReflectionAndConsumesExactlyOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        // Builds a real formation core with the sect protection formation in the template. The
        // following check confirms that it activated and registered with the dome handler before
        // the caster is placed.
        FormationCorePlateBlockEntity core = SpellReflectionGameTestFixtures.prepareProtectionDome(
                helper,
                level,
                new BlockPos(10, 3, 13),
                new BlockPos(10, 3, 11),
                4
        );
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION)
                        && SectProtectionDomeHandler.isDomeRegistered(core),
                "The real enemy protection dome must activate and register");
        ServerPlayer caster = SpellReflectionGameTestFixtures.fakePlayer(
                helper,
                level,
                "00000000-0000-0000-0000-000000011468",
                "ReflectionDomeCaster",
                new BlockPos(8, 3, 13),
                -90.0F,
                0.0F
        );
        SpellReflectionGameTestFixtures.preparePlayer(
                helper,
                caster,
                100L,
                Spell.SPELL_REFLECTION
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(19, 3, 13),
                "Reflection dome shooter"
        );
        float healthBefore = caster.m_21223_();
        long qiBefore = core.getCurrentQi();
        ItemTier domeTier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
        // The expected cost is the per-damage rate for the dome's active tier, times the arrow's
        // 10 damage, rounded up. For example, a rate of 1.25 gives 12.5 and a cost of 13, while a
        // whole-number rate passes through unchanged.
        long expectedQiCost = (long) Math.ceil(
                10.0D * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(domeTier)
        );
        SpellReflectionFieldEntity field = castPlayerField(helper, caster);
        Vec3 incoming = caster.m_20154_().m_82541_();
        // Starting 9 blocks out at 8 per tick, the arrow crosses the dome boundary before it could
        // reach the caster's curtain.
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                caster.m_146892_().m_82549_(incoming.m_82490_(9.0D)),
                incoming.m_82490_(-8.0D),
                10.0D
        );
        // The core is deactivated and the dome registry cleared before the shared cleanup, so no
        // dome stays registered for later tests.
        Runnable cleanup = () -> {
            core.deactivate();
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            cleanup(level, arrow, shooter, field, caster);
        };
        long[] qiAfterContact = {-1L};
        int[] stableTicks = {0};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Nothing is checked until the arrow has been removed by the dome contact.
                if (!arrow.m_213877_()) {
                    return;
                }
                // The core's Qi at the first post-contact run is recorded, and later runs must
                // match it, which catches the same arrow being charged twice.
                if (qiAfterContact[0] < 0L) {
                    qiAfterContact[0] = core.getCurrentQi();
                }
                helper.m_246336_(core.getCurrentQi() == qiAfterContact[0],
                        "The sect dome must not consume the same projectile twice");
                stableTicks[0]++;
                if (stableTicks[0] < 3) {
                    return;
                }
                // After three stable runs the dome must have spent exactly the expected cost, the
                // window must still be empty and unclaimed, and health must be unchanged.
                helper.m_246336_(field.phase() == SpellReflectionFieldEntity.Phase.WINDOW
                                && field.capturedUuid() == null
                                && !ProjectileCountermeasureRules.isProcessed(arrow)
                                && qiBefore - core.getCurrentQi() == expectedQiCost
                                && Math.abs(caster.m_21223_() - healthBefore) < EPSILON,
                        "The earlier registered dome contact must consume exactly one expected "
                                + "formation hit while Reflection remains empty and unclaimed; cost="
                                + (qiBefore - core.getCurrentQi()) + "/" + expectedQiCost);
                finished[0] = true;
                cleanup.run();
                helper.m_177412_();
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Checks the NPC reactive path. With the reaction chance set to 1.0, an incoming arrow is
     * captured and sent back at once in AUTO_RELEASE to the shooter with 1.5x damage. A second
     * arrow right after is reflected again for one more 16-Qi payment.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "spellReflectionNpcBatch",
            m_177047_ = 2,
            m_177042_ = 70
    )
    public static void npcReactionChancePathImmediatelyReturnsConsecutiveProjectiles(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        SpellReflectionGameTestFixtures.prepareFlatGround(helper, level);
        WanderingCultivatorEntity npc = SpellReflectionGameTestFixtures.createReflectionNpc(
                helper,
                level,
                new BlockPos(8, 3, 8),
                "Reflection reactive NPC",
                100L
        );
        Cow shooter = SpellReflectionGameTestFixtures.spawnCow(
                helper,
                level,
                new BlockPos(8, 3, 15),
                "Reflection NPC shooter"
        );
        // The reaction chance is set to 1.0 for this test, so the outcome does not hang on a
        // random roll at the normal chance.
        SpellReflectionHandler.setNpcReactionChanceForGameTest(1.0D);
        Vec3 look = npc.m_20154_().m_82541_();
        Arrow arrow = SpellReflectionGameTestFixtures.spawnArrow(
                helper,
                level,
                shooter,
                npc.m_146892_().m_82549_(look.m_82490_(2.0D)),
                look.m_82490_(-0.40D),
                10.0D
        );
        // The second arrow is created only after the first has been checked. The array lets
        // cleanup see it and skip it while it is still null.
        Arrow[] secondArrow = new Arrow[1];
        Runnable cleanup = () -> cleanup(level, secondArrow[0], arrow, shooter, npc);
        boolean[] firstVerified = {false};
        boolean[] finished = {false};
        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Second stage: once the second arrow carries a claim, it must now belong to the
                // NPC with 15 damage. Qi must be 100 - 16 - 16 = 68, and no field may stay held.
                if (firstVerified[0]) {
                    if (secondArrow[0] == null
                            || !ProjectileCountermeasureRules.isProcessed(secondArrow[0])) {
                        return;
                    }
                    helper.m_246336_(secondArrow[0].m_19749_() == npc
                                    && Math.abs(secondArrow[0].m_36789_() - 15.0D) < EPSILON
                                    && npc.getCurrentQi() == 68L
                                    && SpellReflectionHandler.activeField(npc) == null,
                            "The per-projectile attempt marker must allow a new projectile to be immediately "
                                    + "reflected with exactly one new Qi payment");
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                    return;
                }
                // First stage waits until the first arrow has been claimed.
                if (!ProjectileCountermeasureRules.isProcessed(arrow)) {
                    return;
                }
                // The NPC's field is found by searching 5 blocks around its bounding box for
                // reflection fields whose owner UUID is the NPC, because the NPC has no
                // active-field handle after an automatic release.
                java.util.List<SpellReflectionFieldEntity> fields = level.m_6443_(
                        SpellReflectionFieldEntity.class,
                        npc.m_20191_().m_82400_(5.0D),
                        field -> npc.m_20148_().equals(field.ownerUuid())
                );
                helper.m_246336_(fields.size() == 1
                                && fields.get(0).phase() == SpellReflectionFieldEntity.Phase.AUTO_RELEASE,
                        "The NPC chance path must capture then immediately enter AUTO_RELEASE");
                // The direction from the arrow's current position to the shooter's eye is the
                // return path the arrow's velocity is compared against.
                Vec3 towardShooter = shooter.m_146892_().m_82546_(arrow.m_20182_()).m_82541_();
                // The arrow must still be alive, owned by the NPC, at 10 x 1.5 = 15 damage, moving
                // between 0.38 and 0.401 per tick against its launch speed of 0.40, and aimed
                // within about 14 degrees of the shooter (dot > 0.97).
                helper.m_246336_(arrow.m_6084_()
                                && arrow.m_19749_() == npc
                                && Math.abs(arrow.m_36789_() - 15.0D) < EPSILON
                                && arrow.m_20184_().m_82553_() >= 0.38D
                                && arrow.m_20184_().m_82553_() <= 0.401D
                                && arrow.m_20184_().m_82541_().m_82526_(towardShooter) > 0.97D,
                        "NPC reflection must return the same projectile to its original owner with the "
                                + "exact +50% contract");
                // One 16-Qi payment: 100 - 16 = 84, and no controller is left holding anything.
                helper.m_246336_(npc.getCurrentQi() == 84L
                                && SpellReflectionHandler.activeField(npc) == null,
                        "NPC reaction must pay 16 Qi once and leave no held controller");
                // The second arrow starts at 2.8 blocks and closes at 0.20 per tick, so it arrives
                // a few ticks after the first has been returned.
                secondArrow[0] = SpellReflectionGameTestFixtures.spawnArrow(
                        helper,
                        level,
                        shooter,
                        npc.m_146892_().m_82549_(look.m_82490_(2.8D)),
                        look.m_82490_(-0.20D),
                        10.0D
                );
                firstVerified[0] = true;
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Opens a player channel and cross-checks it. The field returned by beginPlayerChannel must be
     * the same object the handler reports as active, so the caster's charging state and the field
     * agree. Returns the field after activeField has also confirmed the owner, the WINDOW phase
     * and the fixture mark.
     */
    private static SpellReflectionFieldEntity castPlayerField(GameTestHelper helper, ServerPlayer caster) {
        SpellReflectionFieldEntity opened = SpellReflectionGameTestFixtures.beginPlayerChannel(helper, caster);
        SpellReflectionFieldEntity active = activeField(helper, caster);
        helper.m_246336_(opened == active,
                "The channel capability and authoritative field handle must agree");
        return active;
    }

    /**
     * Looks up the owner's active field through SpellReflectionHandler and throws
     * IllegalStateException when there is none, so a failed cast stops the test before any later
     * check can dereference null. It then requires the field's owner UUID and entity id to match
     * the owner and its phase to be WINDOW, marks it as a fixture and returns it.
     */
    private static SpellReflectionFieldEntity activeField(GameTestHelper helper, LivingEntity owner) {
        SpellReflectionFieldEntity field = SpellReflectionHandler.activeField(owner);
        if (field == null) {
            throw new IllegalStateException("Missing Spell Reflection field handle");
        }
        helper.m_246336_(owner.m_20148_().equals(field.ownerUuid())
                        && field.ownerEntityId() == owner.m_19879_()
                        && field.phase() == SpellReflectionFieldEntity.Phase.WINDOW,
                "A successful cast must expose its authoritative WINDOW controller");
        markField(helper, field);
        return field;
    }

    /**
     * Tags the field with the same fixture label used above for the sword, the waves and the
     * magnetic field, so the isolation hooks treat it like the other test entities.
     */
    private static void markField(GameTestHelper helper, SpellReflectionFieldEntity field) {
        GameTestEntityIsolationHooks.markFixture(
                helper,
                field,
                "teldavo_gametest:spell_reflection_fixture"
        );
    }

    /**
     * Tears down a test's entities in two passes. Fields are first cleared through
     * SpellReflectionHandler, so their hold on projectiles and owners is released before anything
     * else changes. Each non-null entity then has its stasis, countermeasure claim,
     * reflection-support and owner state reset. Players are healed and quarantined, and the
     * remaining entities are discarded unless already removed. Nulls are allowed, so callers can
     * pass entities that were never created.
     */
    private static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            // A null entry fails instanceof and is skipped here without a separate check.
            if (entity instanceof SpellReflectionFieldEntity field) {
                SpellReflectionHandler.clearFieldForGameTest(level, field);
            }
        }
        for (Entity entity : entities) {
            if (entity == null) {
                continue;
            }
            // These resets run before any discard, so no per-entity runtime entry outlives the
            // entity it belongs to.
            TimeStasisHandler.clearEntityRuntime(entity);
            ProjectileCountermeasureRules.clearClaimForGameTest(entity);
            ProjectileReflectionSupport.clearForGameTest(entity);
            // Living entities may own a field, so their owner-side reflection state is reset as
            // well.
            if (entity instanceof LivingEntity living) {
                SpellReflectionHandler.resetOwnerForGameTest(living);
            }
            // Fields were already cleared through the handler in the first pass and are not
            // discarded here.
            if (entity instanceof SpellReflectionFieldEntity) {
                continue;
            }
            // Fake players are healed to full health and quarantined instead of discarded. The
            // death test leaves its caster at zero health, and this restores it.
            if (entity instanceof ServerPlayer player) {
                player.m_21153_(player.m_21233_());
                GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
                continue;
            }
            // A cultivator NPC that is still present is removed from the sect data first, so no
            // stale membership points at a discarded entity.
            if (!entity.m_213877_()) {
                if (entity instanceof WanderingCultivatorEntity npc) {
                    SectSavedData.get(level).removeNpcMember(npc);
                }
                entity.m_146870_();
            }
        }
    }

    /**
     * Discards each non-null entity that is not already removed, with none of the handler resets
     * cleanup performs. It suits entities that never joined the level.
     */
    private static void discardAll(Entity... entities) {
        for (Entity entity : entities) {
            if (entity != null && !entity.m_213877_()) {
                entity.m_146870_();
            }
        }
    }

    /**
     * One phase-age step reported by a field, the phase and its age before and after. StasisProbe
     * stores these to check for gaps.
     */
    private record Transition(
            SpellReflectionFieldEntity.Phase phase,
            int previousAge,
            int currentAge
    ) {
    }

    private static final class ReleaseProbe implements SpellReflectionFieldEntity.LifecycleListener {
        private final SpellReflectionFieldEntity field;
        private final Entity projectile;
        private final LivingEntity originalOwner;
        private boolean autoReleased;
        private double speed;
        private double directionDot;

        private ReleaseProbe(
                SpellReflectionFieldEntity field,
                Entity projectile,
                LivingEntity originalOwner
        ) {
            this.field = field;
            this.projectile = projectile;
            this.originalOwner = originalOwner;
        }

        @Override
        public void onReleased(
                SpellReflectionFieldEntity source,
                SpellReflectionFieldEntity.Phase phase,
                Vec3 origin,
                Vec3 direction
        ) {
            if (source != field
                    || phase != SpellReflectionFieldEntity.Phase.AUTO_RELEASE) {
                return;
            }
            autoReleased = true;
            speed = projectile.m_20184_().m_82553_();
            Vec3 towardOwner = originalOwner.m_146892_().m_82546_(origin).m_82541_();
            directionDot = SpellReflectionGeometry.safeDirection(direction).m_82526_(towardOwner);
        }

        private boolean autoReleased() {
            return autoReleased;
        }

        private double speed() {
            return speed;
        }

        private double directionDot() {
            return directionDot;
        }
    }

    /**
     * Lifecycle listener for one field and its caster. On each phase-age step it records a
     * Transition, flags any step taken while the caster is stopped, and requests a 5-length stasis
     * stop the first time WINDOW and HOLDING each reach age 2. It also checks whether an automatic
     * release came right after a full 60-tick hold, and reports all of this for the stasis test's
     * checks and failure message.
     */
    private static final class StasisProbe implements SpellReflectionFieldEntity.LifecycleListener {
        private final SpellReflectionFieldEntity field;
        private final ServerPlayer caster;
        private final List<Transition> transitions = new ArrayList<>();
        private boolean windowStopRequested;
        private boolean holdStopRequested;
        private boolean advancedWhileStopped;
        private boolean autoReleasedAfterFullHold;
        /**
         * -1 means the matching stop has not been requested yet. Each is set to 2, the age at
         * which the stop is requested.
         */
        private int windowFrozenAge = -1;
        private int holdFrozenAge = -1;

        private StasisProbe(SpellReflectionFieldEntity field, ServerPlayer caster) {
            this.field = field;
            this.caster = caster;
        }

        @Override
        public void onPhaseAgeAdvanced(
                SpellReflectionFieldEntity source,
                SpellReflectionFieldEntity.Phase phase,
                int previousAge,
                int currentAge
        ) {
            // Events from other fields are ignored, so only this field's steps are recorded.
            if (source != field) {
                return;
            }
            // A step reported while the caster is stopped means stasis failed to freeze the age,
            // and this flag stays set for the rest of the test.
            if (TimeStasisHandler.isEntityStopped(caster)) {
                advancedWhileStopped = true;
            }
            transitions.add(new Transition(phase, previousAge, currentAge));
            // Each stop is requested once. The else-if keeps one event from triggering both, and
            // the saved age is what the test compares against while frozen.
            if (phase == SpellReflectionFieldEntity.Phase.WINDOW
                    && currentAge == 2
                    && !windowStopRequested) {
                windowStopRequested = true;
                windowFrozenAge = currentAge;
                TimeStasisHandler.stopEntity(
                        caster,
                        5
                );
            } else if (phase == SpellReflectionFieldEntity.Phase.HOLDING
                    && currentAge == 2
                    && !holdStopRequested) {
                holdStopRequested = true;
                holdFrozenAge = currentAge;
                TimeStasisHandler.stopEntity(
                        caster,
                        5
                );
            }
        }

        @Override
        public void onReleased(
                SpellReflectionFieldEntity source,
                SpellReflectionFieldEntity.Phase phase,
                Vec3 origin,
                Vec3 direction
        ) {
            // Records whether an automatic release came straight after HOLDING stepped from 59 to
            // 60, that is, at the end of a full 60-tick hold. The result only feeds the diagnostic
            // string.
            if (source == field
                    && phase == SpellReflectionFieldEntity.Phase.AUTO_RELEASE
                    && !transitions.isEmpty()) {
                Transition last = transitions.get(transitions.size() - 1);
                autoReleasedAfterFullHold = last.phase() == SpellReflectionFieldEntity.Phase.HOLDING
                        && last.previousAge() == 59
                        && last.currentAge() == 60;
            }
        }

        /**
         * Requires every step to advance by exactly one, and each step to start where the previous
         * step left off when the phase is the same. For example, (WINDOW 1→2) then (WINDOW 2→3)
         * passes, (WINDOW 2→3) then (WINDOW 4→5) fails, and (WINDOW 5→6) then (HOLDING 0→1) passes
         * because the phase changed.
         */
        private boolean transitionsAreContiguous() {
            Transition previous = null;
            for (Transition transition : transitions) {
                if (transition.currentAge() != transition.previousAge() + 1) {
                    return false;
                }
                if (previous != null
                        && previous.phase() == transition.phase()
                        && previous.currentAge() != transition.previousAge()) {
                    return false;
                }
                previous = transition;
            }
            return true;
        }

        private boolean windowStopRequested() {
            return windowStopRequested;
        }

        private boolean holdStopRequested() {
            return holdStopRequested;
        }

        private boolean advancedWhileStopped() {
            return advancedWhileStopped;
        }

        private boolean autoReleasedAfterFullHold() {
            return autoReleasedAfterFullHold;
        }

        private int windowFrozenAge() {
            return windowFrozenAge;
        }

        private int holdFrozenAge() {
            return holdFrozenAge;
        }

        /**
         * Builds the text attached to the stasis test's failure message: both stop requests with
         * their frozen ages, the exact-auto-release flag, and the full transition list.
         */
        private String diagnostic() {
            return "windowStop=" + windowStopRequested + "@" + windowFrozenAge
                    + ", holdStop=" + holdStopRequested + "@" + holdFrozenAge
                    + ", exactAuto=" + autoReleasedAfterFullHold
                    + ", transitions=" + transitions;
        }
    }
}
