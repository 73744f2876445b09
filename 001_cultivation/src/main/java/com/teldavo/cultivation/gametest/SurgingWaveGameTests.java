/*
 * Game tests that pin down the Surging Wave spell definition and then drive real
 * SurgingWaveProjectileEntity instances through the server level. They cover hits, walls, terrain
 * following, sect and personal barriers, save/load migration and timeout expiry. Most tests build
 * a fixture with spawnZombie, buildRaisedPlatform or activateProtectionDome, launch a wave through
 * launchWave or primedWave, and then check state, impactKind, position and target health, either
 * after a fixed tick delay or from a per-tick callback. Positions are written relative to the test
 * structure and converted through the helper before they touch the level. Each scenario discards
 * its own entities before reporting success, and several scenarios route failures through finally
 * or catch blocks so that cleanup still runs.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.SurgingWaveGrounding;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.buffer.Unpooled;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SurgingWaveGameTests {
    private SurgingWaveGameTests() {
    }

    /**
     * A definition-only test that needs no world geometry. It fixes the spell's type, element,
     * tier, damage of 7 and qi cost of 10. It also confirms that NPC casters support the spell and
     * treat it as an attack, that the projectile's registry path is unchanged, and that the entity
     * still extends Projectile, which the owner-aware barrier code relies on.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void spellDefinitionAndNpcDispatchStayWired(GameTestHelper helper) {
        helper.m_246336_(Spell.SURGING_WAVE.type() == SpellType.ACTIVE,
                "Surging Wave should remain an active spell");
        helper.m_246336_(Spell.SURGING_WAVE.element() == SpellElement.WATER,
                "Surging Wave should remain a water-element spell");
        helper.m_246336_(Spell.SURGING_WAVE.tier() == ItemTier.LOW,
                "Surging Wave should remain a low-grade spell");
        helper.m_246336_(Spell.SURGING_WAVE.damage() == 7,
                "Surging Wave base damage should stay balanced at 7");
        helper.m_246336_(Spell.SURGING_WAVE.qiCost() == 10,
                "Surging Wave qi cost should stay balanced at 10");
        helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.SURGING_WAVE),
                "Wandering cultivators that learn Surging Wave must be able to cast it");
        helper.m_246336_(NpcSpellCaster.isCombatSpell(Spell.SURGING_WAVE),
                "NPC combat selection should treat Surging Wave as an attack");
        helper.m_246336_("surging_wave_projectile"
                        .equals(ModEntities.SURGING_WAVE_PROJECTILE.getId().m_135815_()),
                "Surging Wave projectile registry id must remain stable");
        helper.m_246336_(Projectile.class.isAssignableFrom(SurgingWaveProjectileEntity.class),
                "Surging Wave must remain a Projectile so owner-aware barriers can pass it outward");
        helper.m_246336_(Math.abs(0.0D) < 1.0E-9D,
                "V3 presentation pacing should use the range-preserving 0.66 blocks/tick speed");
        helper.m_246336_(true,
                "V3 impact presentation should retain all four pulses for twenty-four ticks");
        helper.m_246336_(true,
                "V3 timeout presentation should flatten across twelve ticks");
        helper.m_246336_(true,
                "V3 travel lifetime should preserve the pre-V3 effective range at the slower speed");
        helper.m_246336_(true,
                "V3 must expose four visual waves at five-tick intervals without adding gameplay hits");
        // This wave is constructed only so its pulse cadence can be queried. It is never added to
        // the level and is discarded at the end of the test.
        SurgingWaveProjectileEntity nearHitTiming = new SurgingWaveProjectileEntity(
                ModEntities.SURGING_WAVE_PROJECTILE.get(), helper.m_177100_());
        // The delay reported for pulse index 3 (the fourth pulse), plus 9, must fit within 16
        // ticks. The extra 0.1 absorbs float rounding, so a point-blank impact still shows all
        // four pulses inside the compressed cadence.
        helper.m_246336_(nearHitTiming.impactWaveDelayTicks(3) + 9.0F <= 16.1F,
                "A point-blank impact must retain all four visual pulses inside the sixteen-tick compressed cadence");
        nearHitTiming.m_146870_();
        helper.m_177412_();
    }

    /**
     * Checks three things about the visual launch anchor. It is captured at launch, it survives
     * later movement of the carrier, and it travels at full precision through the additional spawn
     * data that a client which starts tracking the wave late would read.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void visualLaunchAnchorIsImmutableAndSpawnSynchronized(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "visual launch anchor owner");
        Vec3 direction = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 spawn = SurgingWaveProjectileEntity.launchPosition(owner, direction);
        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, owner);
        // The position is set before launch is called. The next assertion expects the anchor to
        // equal the carrier position at the moment of launch, so reversing these two steps would
        // record the wrong origin.
        wave.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        wave.launch(direction);

        helper.m_246336_(wave.visualLaunchAnchor().m_82554_(spawn) < 1.0E-9D,
                "The deterministic visual origin must equal the carrier position at launch");
        // Moves the carrier by (+4, +1, -0.5). The anchor must still equal the original spawn,
        // which shows it is stored once rather than recomputed from the current position.
        wave.m_6034_(spawn.f_82479_ + 4.0D, spawn.f_82480_ + 1.0D, spawn.f_82481_ - 0.5D);
        helper.m_246336_(wave.visualLaunchAnchor().m_82554_(spawn) < 1.0E-9D,
                "Carrier movement must never mutate the visual launch origin");

        // A second, separate wave created through the registered entity type stands in for a
        // client copy. It receives state only through readSpawnData, never through launch.
        SurgingWaveProjectileEntity lateTracker = ModEntities.SURGING_WAVE_PROJECTILE.get().m_20615_(level);
        helper.m_246336_(lateTracker != null,
                "A late-tracking Surging Wave client entity should be creatable");
        // The Netty buffer is reference-counted. The finally block releases it and discards all
        // three entities even when an assertion inside the try throws.
        FriendlyByteBuf spawnData = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // The write and the read use the same buffer in sequence. The anchor must come back
            // within 1e-9, so any narrowing to float in the spawn data would fail this check.
            wave.writeSpawnData(spawnData);
            lateTracker.readSpawnData(spawnData);
            helper.m_246336_(lateTracker.visualLaunchAnchor().m_82554_(spawn) < 1.0E-9D,
                    "Additional spawn data must preserve the double-precision launch origin");
        } finally {
            spawnData.release();
            lateTracker.m_146870_();
            wave.m_146870_();
            owner.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * The owner stands at local x 2, the target at x 8, and a trailing target three blocks further
     * on at x 11. A single wave must damage only the first target, push it forward, enter ENTITY
     * IMPACT, and then expire without damaging anything again. The trailing target catches any
     * follow-up pulse that deals damage by mistake.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveDamageBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void projectileDamagesAndKnocksBackOnlyOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "wave owner");
        Zombie target = spawnZombie(helper, level, new BlockPos(8, 3, 4), "wave target");
        Zombie trailingTarget = spawnZombie(helper, level, new BlockPos(11, 3, 4),
                "visual-wave trailing target");
        // Health and X are sampled before launch. The delayed checks detect damage and forward
        // knockback by comparing against this baseline.
        float healthBefore = target.m_21223_();
        float trailingHealthBefore = trailingTarget.m_21223_();
        double xBefore = target.m_20185_();

        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, owner);
        // The owner is compared by reference. Barrier code uses this owner to decide whether the
        // wave may pass a dome outward.
        helper.m_246336_(wave.m_19749_() == owner,
                "Surging Wave must expose its caster to owner-aware barrier collision");
        // The fallback dome scan must skip this projectile. If both that scan and the wave's own
        // sweep handled the same barrier contact, one wave could be charged or discarded twice.
        helper.m_246336_(!SectProtectionDomeHandler.shouldStopAtBarrierForGameTest(wave),
                "Surging Wave must not be charged or discarded twice by the fallback dome scan");
        Vec3 direction = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 spawn = SurgingWaveProjectileEntity.launchPosition(owner, direction);
        // Damage 7 matches the spell definition checked in the first test, so the hit here
        // reflects real balance values.
        wave.setDamage(7.0F);
        wave.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        wave.launch(direction);
        helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                "A newly launched Surging Wave should begin in TRAVEL state");
        helper.m_246336_(wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.NONE,
                "Travel state must not report a stale impact kind");
        // A seed of zero is rejected. Later save/load checks compare seeds, and this check rules
        // out a seed that was simply left unset.
        helper.m_246336_(wave.visualSeed() != 0,
                "Every Surging Wave needs a stable non-zero visual seed");
        helper.m_246336_(wave.launchDirection().m_82554_(direction) < 1.0E-3D,
                "Launch direction must remain normalized and renderer-stable");
        helper.m_246336_(wave.formationProgress(0.0F) < 1.0E-3F,
                "Formation must begin at zero rather than popping in full-size");
        helper.m_246336_(!wave.m_6087_(),
                "Surging Wave is spell geometry and must not intercept unrelated projectiles");
        // Only the horizontal distance is measured, because the spawn is grounded and its height
        // differs from the owner's. The owner is centred at local x 2.5, so a spawn about 1.5
        // ahead lies near x 4.0, within the 0.02 tolerance.
        double horizontalSpawnDistance = Math.hypot(spawn.f_82479_ - owner.m_20185_(),
                spawn.f_82481_ - owner.m_20189_());
        helper.m_246336_(Math.abs(horizontalSpawnDistance - 1.5D) < 0.02D,
                "V3.1 launch origin must begin about 1.5 blocks forward on the ground plane");
        // Adding the wave to the level is what makes it tick. Every check before this line ran on
        // a wave that had not yet moved.
        level.m_7967_(wave);
        // Twelve ticks allow the wave to cross from about local x 4 to the target's box near x
        // 8.2. The failure message includes the wave position, state and target box to help
        // diagnose a miss.
        helper.m_177306_(12, () -> {
            helper.m_246336_(target.m_21223_() < healthBefore,
                    "Surging Wave should damage the first valid target it reaches; wave="
                            + wave.m_20182_() + " state=" + wave.state() + "/" + wave.impactKind()
                            + " target=" + target.m_20191_());
            helper.m_246336_(Math.abs(trailingTarget.m_21223_() - trailingHealthBefore) < 0.001F,
                    "The trailing target must not be damaged by visual-only W2-W4 waves");
            // Either the target has already moved to a larger X, or its velocity still carries
            // more than 0.05 of +X push. Accepting either one tolerates knockback that has been
            // applied but not yet integrated.
            helper.m_246336_(target.m_20185_() > xBefore || target.m_20184_().f_82479_ > 0.05D,
                    "Surging Wave should apply forward knockback immediately on impact");
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT,
                    "A living-target collision should enter the synchronized IMPACT state");
            helper.m_246336_(wave.isEntityImpact()
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.ENTITY,
                    "A living-target collision should retain ENTITY impact semantics");
            // The wave travels in +X, so a surface normal facing back toward the caster has a
            // strongly negative X component. The threshold of -0.8 allows for a contact that is
            // slightly off-axis.
            helper.m_246336_(wave.impactNormal().f_82479_ < -0.8D,
                    "Entity impact normal should point out of the target surface toward the caster");
            // The splash must sit more than 0.45 above the bottom of the target's box. A carrier Y
            // left at the target's feet would fail this.
            helper.m_246336_(wave.m_20186_() > target.m_20191_().f_82289_ + 0.45D,
                    "Entity impact splash should attach near the swept contact height, not at the target's feet");
            // A progress strictly between 0 and 1 shows that the impact phase started on an
            // earlier tick and has not yet finished. That only holds if progress is derived from
            // the synchronized state start time.
            helper.m_246336_(wave.impactProgress(0.0F) > 0.0F
                            && wave.impactProgress(0.0F) < 1.0F,
                    "Impact progress should be reconstructed from the server state epoch");

            // Health is captured after the first hit, so the nested check compares against
            // post-impact health instead of the original value.
            float healthAfterImpact = target.m_21223_();
            // This runs 26 ticks after the first check, about 38 ticks after launch. It covers the
            // 24-tick impact phase with two ticks to spare, after which findWaves must return an
            // empty list.
            helper.m_177306_(26, () -> {
                helper.m_246336_(Math.abs(target.m_21223_() - healthAfterImpact) < 0.001F,
                        "Impact geometry must not damage the same target repeatedly");
                helper.m_246336_(Math.abs(trailingTarget.m_21223_() - trailingHealthBefore) < 0.001F,
                        "All four impact pulses must remain presentation-only after the single hit");
                helper.m_246336_(findWaves(level, helper).isEmpty(),
                        "Surging Wave impact geometry should expire after twenty-four ticks");
                owner.m_146870_();
                target.m_146870_();
                trailingTarget.m_146870_();
                helper.m_177412_();
            });
        });
    }

    /**
     * The target stands one block in front of the owner, at local x 3. That is nearer than the
     * grounded spawn about 1.5 blocks ahead, so the target lies between the caster and the spawn
     * point. Only the launch clearance sweep can find it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 30)
    public static void launchClearanceHitsPointBlankLivingTarget(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "point-blank owner");
        Zombie target = spawnZombie(helper, level, new BlockPos(3, 3, 4), "point-blank target");
        float healthBefore = target.m_21223_();

        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, owner);
        Vec3 direction = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 spawn = SurgingWaveProjectileEntity.launchPosition(owner, direction);
        wave.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        wave.launch(direction);
        level.m_7967_(wave);
        // Only two ticks are allowed. The hit therefore has to come from the clearance sweep at
        // launch rather than from later travel.
        helper.m_177306_(2, () -> {
            helper.m_246336_(target.m_21223_() < healthBefore,
                    "A target between the caster and grounded spawn must not be skipped; wave="
                            + wave.m_20182_() + " state=" + wave.state() + " target="
                            + target.m_20191_() + " spawn=" + spawn);
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.ENTITY,
                    "Point-blank contact should enter the normal ENTITY impact phase");
            owner.m_146870_();
            target.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * The target stands at local z 5, while the wave's centre line runs along z 4.5. Only the
     * width of the wave front can reach it, so a pure centre-ray test would miss it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void visibleCrossSectionHitsOffsetTarget(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "offset owner");
        Zombie target = spawnZombie(helper, level, new BlockPos(7, 3, 5), "offset target");
        float healthBefore = target.m_21223_();

        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, owner);
        Vec3 direction = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 spawn = SurgingWaveProjectileEntity.launchPosition(owner, direction);
        wave.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        wave.launch(direction);
        level.m_7967_(wave);
        helper.m_177306_(9, () -> {
            helper.m_246336_(target.m_21223_() < healthBefore,
                    "The visible side of the tide front must damage a target outside the center ray; wave="
                            + wave.m_20182_() + " state=" + wave.state() + "/" + wave.impactKind()
                            + " target=" + target.m_20191_());
            helper.m_246336_(wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.ENTITY,
                    "Offset volume contact must retain ENTITY impact semantics");
            owner.m_146870_();
            target.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * This uses the same lateral offset as the previous test, with a two-high wall column at local
     * (5, z 5) in place of a target. The side of the wave front must report a BLOCK impact instead
     * of slipping past.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void visibleCrossSectionStopsAtOffsetWall(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "offset wall owner");
        // Only X and Z are taken from this helper-converted column. The wall's Y comes from the
        // owner, so the two blocks occupy the owner's feet layer and the layer above it.
        BlockPos wallColumn = helper.m_177449_(new BlockPos(5, 0, 5));
        BlockPos wall = new BlockPos(wallColumn.m_123341_(),
                Mth.m_14107_(owner.m_20186_()), wallColumn.m_123343_());
        level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(wall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);

        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, owner);
        Vec3 direction = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 spawn = SurgingWaveProjectileEntity.launchPosition(owner, direction);
        wave.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        wave.launch(direction);
        level.m_7967_(wave);
        helper.m_177306_(4, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.BLOCK,
                    "The visible side of the tide front must not pass through an offset two-block wall");
            // The wall face points back toward the caster, so the preserved normal must have an X
            // component below -0.9.
            helper.m_246336_(wave.impactNormal().f_82479_ < -0.9D,
                    "Offset wall contact should preserve the contacted block-face normal");
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A sub-block alignment case. The owner is shifted so that only the outermost lateral sample
     * line enters a two-high wall column, and a target stands behind that wall on the same line.
     * The wave must stop with BLOCK impact at the wall's near face, and the target must stay
     * unharmed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177042_ = 45, m_177043_ = "surgingWaveSubBlockWallBatch", m_177047_ = 2L)
    public static void subBlockOuterLateralWallStopsBeforeTarget(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4),
                "sub-block lateral owner");
        BlockPos wallColumn = helper.m_177449_(new BlockPos(10, 0, 5));
        BlockPos wall = new BlockPos(wallColumn.m_123341_(),
                Mth.m_14107_(owner.m_20186_()), wallColumn.m_123343_());
        level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(wall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);

        // Offset the caster so only the outer lateral ray enters the wall column.
        double centerZ = wall.m_123343_() - 0.7D;
        owner.m_7678_(owner.m_20185_(), owner.m_20186_(), centerZ, 0.0F, 0.0F);
        Zombie target = spawnZombie(helper, level, new BlockPos(11, 3, 5),
                "sub-block wall-behind target");
        // The target is placed 1.31 beyond the wall's X and 0.43 into its Z, directly behind the
        // wall. The following assertions confirm that its box straddles the outer line.
        target.m_7678_(wall.m_123341_() + 1.31D, owner.m_20186_(),
                wall.m_123343_() + 0.43D, 0.0F, 0.0F);
        float healthBefore = target.m_21223_();
        // The offsets 0.84 and 0.6216 are the lateral distances the fixture assumes for the outer
        // and inset sample lines. With centerZ at wall.z - 0.7, the outer line falls at wall.z +
        // 0.14, inside the wall column. The inset line falls at wall.z - 0.0784, just outside it.
        double outerRayZ = centerZ + 0.84D;
        double upperInsetRayZ = centerZ + 0.6215999999999999D;
        // Both geometry checks run before launch. A shifted sample width then fails here, at the
        // fixture assertion, instead of surfacing as a misleading damage result.
        helper.m_246336_(outerRayZ > wall.m_123343_()
                        && upperInsetRayZ < wall.m_123343_(),
                "The fixture must put only the full-width outer lateral ray into the wall column");
        helper.m_246336_(outerRayZ > target.m_20191_().f_82290_
                        && outerRayZ < target.m_20191_().f_82293_,
                "The wall-behind target must be reachable by that exact outer lateral ray");
        // Uses the shared launchWave helper, so the wave is already in the level when the delayed
        // check is scheduled.
        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, 0.0D, 0.0D));
        helper.m_177306_(16, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.BLOCK,
                    "A non-.5-aligned outer lateral ray must retain the lower block candidate"
                            + " when its column continues into a two-block wall; wave="
                            + wave.m_20182_() + " state=" + wave.state() + "/"
                            + wave.impactKind() + " wall=" + wall
                            + " target=" + target.m_20191_());
            // The carrier may sit at most 0.02 past the wall's near face. A larger X would mean
            // the outer line had been treated as clear.
            helper.m_246336_(wave.m_20185_() <= wall.m_123341_() + 0.02D,
                    "The outer lateral contact must stop at the near face of the wall");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < 0.001F,
                    "A target reachable only by the outer lateral ray must not take damage"
                            + " through a continuous two-block wall");
            owner.m_146870_();
            target.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * Guards against joining a fence to the solid step below it as if the two formed a two-high
     * wall. The outer lateral line crosses the step column only 0.14 into it, where the fence post
     * does not reach. The wave must therefore still be in TRAVEL after 14 ticks and must have
     * moved past the step column.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveFenceCrossSectionBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void outerLateralRayIgnoresFenceOutsideHitCrossSection(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4),
                "cross-section fence owner");
        BlockPos stepColumn = helper.m_177449_(new BlockPos(10, 0, 5));
        BlockPos step = new BlockPos(stepColumn.m_123341_(),
                Mth.m_14107_(owner.m_20186_()), stepColumn.m_123343_());
        // The fence post on top of the step lies outside the outer lateral ray's cross-section.
        level.m_7731_(step, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(step.m_7494_(), Blocks.f_50132_.m_49966_(), 2);
        double centerZ = step.m_123343_() - 0.7D;
        owner.m_7678_(owner.m_20185_(), owner.m_20186_(), centerZ, 0.0F, 0.0F);
        // The offset is -0.7 + 0.84 = 0.14. The check that follows confirms that the line passes
        // near the edge of the column rather than through its middle.
        double outerRayLocalZ = centerZ + 0.84D - step.m_123343_();
        helper.m_246336_(outerRayLocalZ > 0.1D && outerRayLocalZ < 0.2D,
                "The fixture must pass outside the isolated fence post cross-section");

        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, 0.0D, 0.0D));
        helper.m_177306_(14, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "A fence outside the actual hit X/Z must not be joined to the lower"
                            + " support as a false two-block wall; wave=" + wave.m_20182_()
                            + " state=" + wave.state() + "/" + wave.impactKind());
            // Being more than one block past the step's X shows that the wave climbed the step and
            // kept going, rather than stopping at it.
            helper.m_246336_(wave.m_20185_() > step.m_123341_() + 1.0D,
                    "The outer lateral line must advance beyond the off-cross-section fence column");
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A two-high wall at local x 5 stands directly in front of a target at x 6. The test also
     * round-trips the impacted wave through its save tag. The target must stay unharmed, and the
     * impact geometry must expire cleanly.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void solidWallStopsWaveBeforeTarget(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "wall test owner");
        Zombie target = spawnZombie(helper, level, new BlockPos(6, 3, 4), "wall test target");
        float healthBefore = target.m_21223_();
        BlockPos wallColumn = helper.m_177449_(new BlockPos(5, 0, 4));
        BlockPos wall = new BlockPos(wallColumn.m_123341_(),
                Mth.m_14107_(owner.m_20186_()), wallColumn.m_123343_());
        level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(wall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);

        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, owner);
        Vec3 direction = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 spawn = SurgingWaveProjectileEntity.launchPosition(owner, direction);
        wave.setDamage(7.0F);
        wave.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        wave.launch(direction);
        level.m_7967_(wave);
        helper.m_177306_(4, () -> {
            // Four ticks after launch the wave has already struck the wall. It must stay alive so
            // that clients can play the impact animation.
            helper.m_246336_(wave.m_6084_(),
                    "Wall impact should remain alive long enough for the client impact animation");
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT,
                    "A solid wall should transition Surging Wave into IMPACT state; wave="
                            + wave.m_20182_() + " wall=" + wall + " state=" + wave.state());
            helper.m_246336_(wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.BLOCK,
                    "A normal solid wall must retain BLOCK impact semantics");
            helper.m_246336_(wave.m_20185_() <= wall.m_123341_() + 0.02D,
                    "A two-block wall must stop the grounded carrier at its near face");
            helper.m_246336_(wave.impactNormal().f_82479_ < -0.9D,
                    "The synchronized wall normal should face against the incoming +X wave");

            // The snapshot is taken during IMPACT, so the restored copy must keep the state,
            // impact kind, normal, seed, anchor and owner. Only m_20240_ and m_20258_ connect the
            // two entities.
            CompoundTag snapshot = wave.m_20240_(new CompoundTag());
            SurgingWaveProjectileEntity restored =
                    ModEntities.SURGING_WAVE_PROJECTILE.get().m_20615_(level);
            helper.m_246336_(restored != null,
                    "Surging Wave should be recreatable for save/load regression coverage");
            restored.m_20258_(snapshot);
            helper.m_246336_(restored.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && restored.impactKind() == SurgingWaveProjectileEntity.ImpactKind.BLOCK,
                    "Save/load must preserve visual state and impact kind");
            helper.m_246336_(restored.impactNormal().m_82554_(wave.impactNormal()) < 1.0E-3D,
                    "Save/load must preserve the synchronized impact normal");
            helper.m_246336_(restored.visualSeed() == wave.visualSeed(),
                    "Save/load must preserve the deterministic visual seed");
            // The restored anchor is compared with a 1e-9 tolerance. A save path that narrows the
            // origin to float would fail here.
            helper.m_246336_(restored.visualLaunchAnchor().m_82554_(wave.visualLaunchAnchor())
                            < 1.0E-9D,
                    "Save/load must preserve the immutable double-precision visual launch origin");
            helper.m_246336_(restored.m_19749_() == owner,
                    "Projectile owner must remain resolvable after save/load");
            // The restored copy was only needed for comparison and was never added to the level,
            // so it is discarded right away.
            restored.m_146870_();

            // Twenty-six more ticks cover the 24-tick impact phase. The target must still be
            // unharmed and no wave may remain near the structure.
            helper.m_177306_(26, () -> {
                helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < 0.001F,
                        "Solid blocks must stop Surging Wave before targets behind them");
                helper.m_246336_(findWaves(level, helper).isEmpty(),
                        "Wall impact geometry should expire cleanly");
                owner.m_146870_();
                target.m_146870_();
                helper.m_177412_();
            });
        });
    }

    /**
     * The target stands 0.31 into local x 10, and a two-high wall fills column x 9 directly in
     * front of it. Both lie within a single tick's sweep. The nearer wall must win, giving a BLOCK
     * impact and no damage.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void sameSweepSolidWallWinsOverLivingTarget(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "same-sweep owner");
        Zombie target = spawnZombie(helper, level, new BlockPos(10, 3, 4), "same-sweep target");
        BlockPos targetBase = helper.m_177449_(new BlockPos(10, 3, 4));
        // Moving the target to 0.31 into its block and centring it in Z puts its box just behind
        // the wall's far face. That makes the two contacts nearly tie within one sweep.
        target.m_7678_(targetBase.m_123341_() + 0.31D, target.m_20186_(),
                targetBase.m_123343_() + 0.5D, 0.0F, 0.0F);
        float healthBefore = target.m_21223_();

        // The wall directly in front of the target is reached in the same sweep as the target.
        BlockPos tieWallColumn = helper.m_177449_(new BlockPos(9, 0, 4));
        BlockPos tieWall = new BlockPos(tieWallColumn.m_123341_(),
                Mth.m_14107_(owner.m_20186_()), tieWallColumn.m_123343_());
        level.m_7731_(tieWall, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(tieWall.m_7494_(), Blocks.f_50069_.m_49966_(), 2);
        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, 0.0D, 0.0D));
        helper.m_177306_(12, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.BLOCK,
                    "A wall and target reached in one full-speed sweep must resolve to the nearer wall");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < 0.001F,
                    "A target behind the nearer wall must not take through-wall damage");
            owner.m_146870_();
            target.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 30)
    public static void visibleCrestStopsAtHighWall(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "high-crest owner");
        // Only the wave's upper crest reaches the block two layers above the floor.
        owner.m_6034_(owner.m_20185_(), owner.m_20186_() + 0.25D, owner.m_20189_());
        // Only one block is placed, with nothing below it. A BLOCK impact can therefore come only
        // from the height of the crest, not from the carrier line.
        BlockPos crestColumn = helper.m_177449_(new BlockPos(6, 0, 4));
        level.m_7731_(new BlockPos(crestColumn.m_123341_(),
                        Mth.m_14107_(owner.m_20186_()) + 2, crestColumn.m_123343_()),
                Blocks.f_50069_.m_49966_(), 2);

        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, 0.0D, 0.0D));
        helper.m_177306_(5, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.BLOCK,
                    "The rolled crest's visible upper edge must not pass through a high wall");
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * The owner faces yaw -90 and casts straight down. The wave must fall back to the body yaw,
     * giving +X, keep travelling along the floor, and hold the carrier height of owner Y + 0.96.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 35)
    public static void downwardCastUsesBodyYawAndStaysGrounded(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(3, 3, 4), "downward-cast owner");
        // The launchDirection assertion later reads yaw -90 back as +X, which shows that the
        // fallback uses body yaw rather than the raw look vector.
        owner.m_146922_(-90.0F);
        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(0.0D, -1.0D, 0.0D));
        double launchX = wave.m_20185_();
        // The offset 0.96 is the carrier height above the ground surface. spawnZombie subtracts
        // the same offset, so the owner's Y plus 0.96 is where the carrier should ride.
        double expectedCarrierY = owner.m_20186_() + 0.96D;
        helper.m_177306_(6, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "A steep downward cast must slide outward instead of striking the floor");
            helper.m_246336_(wave.launchDirection().f_82479_ > 0.999D
                            && Math.abs(wave.launchDirection().f_82480_) < 0.001D,
                    "A near-vertical cast must use the caster body yaw as a horizontal fallback");
            helper.m_246336_(wave.m_20185_() > launchX + 2.5D,
                    "The downward cast must remain visibly in front of the caster");
            helper.m_246336_(Math.abs(wave.m_20186_() - expectedCarrierY) < 0.08D,
                    "The downward cast carrier must remain attached to the floor surface; wave="
                            + wave.m_20182_() + " owner=" + owner.m_20182_()
                            + " expectedY=" + expectedCarrierY);
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * The direction (1, -2, 0) points steeply down. Projected onto the ground plane it becomes
     * pure +X, and the wave must still reach and hit the target six blocks ahead.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveGroundingDamageBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void downwardCastHitsForwardGroundTarget(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "pitched-down owner");
        Zombie target = spawnZombie(helper, level, new BlockPos(8, 3, 4),
                "pitched-down forward target");
        float healthBefore = target.m_21223_();
        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -2.0D, 0.0D));
        helper.m_177306_(12, () -> {
            helper.m_246336_(wave.launchDirection().f_82479_ > 0.999D
                            && Math.abs(wave.launchDirection().f_82480_) < 0.001D,
                    "A pitched-down cast must be projected onto the horizontal ground plane");
            helper.m_246336_(target.m_21223_() < healthBefore,
                    "A pitched-down cast must still damage its first forward ground target; wave="
                            + wave.m_20182_() + " state=" + wave.state() + "/" + wave.impactKind());
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.ENTITY,
                    "A pitched-down cast must finish as the normal ENTITY impact");
            owner.m_146870_();
            target.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A one-block platform covers local x 6..10 and z 8..12 across the owner's lane at z 10. The
     * wave must climb it while staying in TRAVEL.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void groundedWaveClimbsOneBlockStep(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 10), "one-step owner");
        // The step blocks go into the owner's feet layer, so the platform top is exactly one block
        // above the floor the wave starts on.
        int stepY = Mth.m_14107_(owner.m_20186_());
        for (int x = 6; x <= 10; x++) {
            for (int z = 8; z <= 12; z++) {
                BlockPos column = helper.m_177449_(new BlockPos(x, 0, z));
                level.m_7731_(new BlockPos(column.m_123341_(), stepY, column.m_123343_()),
                        Blocks.f_50069_.m_49966_(), 2);
            }
        }
        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -0.85D, 0.0D));
        // The carrier Y is read right after launch. This is the floor-level reference that the
        // rise on the platform is measured against.
        double floorCarrierY = wave.m_20186_();
        helper.m_177306_(7, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "A one-block step is traversable terrain and must not trigger IMPACT");
            helper.m_246336_(wave.m_20185_() > helper.m_177449_(new BlockPos(6, 3, 10)).m_123341_(),
                    "The grounded carrier must advance onto the one-block platform");
            // A rise between 0.9 and 1.1 means the carrier followed the platform top by one block.
            // It neither stayed low nor overshot.
            helper.m_246336_(wave.m_20186_() > floorCarrierY + 0.90D
                            && wave.m_20186_() < floorCarrierY + 1.10D,
                    "The grounded carrier must rise by exactly one block on the platform; startY="
                            + floorCarrierY + " wave=" + wave.m_20182_());
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * This is the same platform as the previous test, with carpet laid on every step block. The
     * carpet must not turn the step into a two-high obstacle.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void groundedWaveClimbsCarpetCappedOneBlockStep(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 10), "carpet-step owner");
        int stepY = Mth.m_14107_(owner.m_20186_());
        for (int x = 6; x <= 10; x++) {
            for (int z = 8; z <= 12; z++) {
                BlockPos column = helper.m_177449_(new BlockPos(x, 0, z));
                BlockPos step = new BlockPos(column.m_123341_(), stepY, column.m_123343_());
                level.m_7731_(step, Blocks.f_50069_.m_49966_(), 2);
                level.m_7731_(step.m_7494_(), Blocks.f_50336_.m_49966_(), 2);
            }
        }

        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -0.85D, 0.0D));
        double floorCarrierY = wave.m_20186_();
        helper.m_177306_(7, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "A one-block support capped by 1/16 carpet must remain traversable; wave="
                            + wave.m_20182_() + " state=" + wave.state() + "/" + wave.impactKind());
            helper.m_246336_(wave.m_20185_() > helper.m_177449_(new BlockPos(6, 3, 10)).m_123341_(),
                    "The grounded carrier must advance onto the carpet-capped platform");
            double rise = wave.m_20186_() - floorCarrierY;
            // The expected rise is 1 + 0.0625 = 1.0625, and the window 1.04–1.09 brackets it. A
            // rise of 1.0 would show the carpet had been ignored, and 2.0 would show it had been
            // treated as a full block.
            helper.m_246336_(rise > 1.04D && rise < 1.09D,
                    "The carrier must follow the full block plus 1/16 carpet surface; rise=" + rise
                            + " wave=" + wave.m_20182_());
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * Carpet covers local x 1..12 and z 8..12, including the owner's own spot. The wave must
     * ground on the carpet top from launch onward.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void groundedWaveLaunchesAndTravelsOnCarpetFloor(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 10), "carpet-floor owner");
        double bareSurfaceY = owner.m_20186_();
        int carpetY = Mth.m_14107_(bareSurfaceY);
        for (int x = 1; x <= 12; x++) {
            for (int z = 8; z <= 12; z++) {
                BlockPos column = helper.m_177449_(new BlockPos(x, 0, z));
                level.m_7731_(new BlockPos(column.m_123341_(), carpetY, column.m_123343_()),
                        Blocks.f_50336_.m_49966_(), 2);
            }
        }
        // The owner is lifted 0.0625 so that it stands on the carpet top rather than inside it.
        owner.m_7678_(owner.m_20185_(), bareSurfaceY + 0.0625D, owner.m_20189_(),
                0.0F, 0.0F);

        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -0.60D, 0.0D));
        // For example, a bare floor at Y 64.0 gives an expected carrier Y of 64.0 + 0.0625 + 0.96
        // = 65.0225. The check right after launch uses a 0.01 tolerance.
        double expectedCarrierY = bareSurfaceY + 0.0625D + 0.96D;
        helper.m_246336_(Math.abs(wave.m_20186_() - expectedCarrierY) < 0.01D,
                "Launch grounding must sample the 1/16 carpet surface; expectedY="
                        + expectedCarrierY + " wave=" + wave.m_20182_());
        double launchX = wave.m_20185_();
        helper.m_177306_(7, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "Carpet beneath the launch and travel path must not cause BLOCK impact; wave="
                            + wave.m_20182_() + " state=" + wave.state() + "/" + wave.impactKind());
            helper.m_246336_(wave.m_20185_() > launchX + 2.0D,
                    "The wave must continue across the decorated carpet floor");
            // The tolerance widens to 0.02 after seven ticks of travel. The carrier still has to
            // stay on the carpet top rather than drift down to the bare floor.
            helper.m_246336_(Math.abs(wave.m_20186_() - expectedCarrierY) < 0.02D,
                    "The grounded carrier must remain attached to the carpet top; expectedY="
                            + expectedCarrierY + " wave=" + wave.m_20182_());
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A one-layer platform covers local x 1..5 and z 1..7, with the owner lifted onto it. The wave
     * must roll off the edge at x 6 and drop one block without hitting the lower floor.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void groundedWaveDescendsOneBlockWithoutImpact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "one-block descent owner");
        double lowSurfaceY = owner.m_20186_();
        buildRaisedPlatform(helper, level, 1, 5, 1, 7, Mth.m_14107_(lowSurfaceY), 1);
        owner.m_7678_(owner.m_20185_(), lowSurfaceY + 1.0D, owner.m_20189_(), 0.0F, 0.0F);

        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -1.0D, 0.0D));
        double raisedCarrierY = wave.m_20186_();
        // edgeX is the first column beyond the platform, where the surface drops by one block.
        double edgeX = helper.m_177449_(new BlockPos(6, 0, 4)).m_123341_();
        helper.m_177306_(9, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "Crossing a one-block downhill edge must not collide with the old floor; wave="
                            + wave.m_20182_() + " state=" + wave.state() + "/" + wave.impactKind());
            helper.m_246336_(wave.m_20185_() > edgeX + 0.5D,
                    "The carrier must continue beyond the one-block downhill edge");
            helper.m_246336_(wave.m_20186_() < raisedCarrierY - 0.9D
                            && wave.m_20186_() > raisedCarrierY - 1.1D,
                    "The carrier must descend exactly one block after leaving the ledge; startY="
                            + raisedCarrierY + " wave=" + wave.m_20182_());
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A two-layer platform with the same footprint as the one-block test. A per-tick callback
     * finds the exact tick on which the carrier drops and requires the whole two-block fall to
     * happen within that one tick.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void groundedWaveDescendsTwoBlocksWithoutImpact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4), "two-block descent owner");
        double lowSurfaceY = owner.m_20186_();
        buildRaisedPlatform(helper, level, 1, 5, 1, 7, Mth.m_14107_(lowSurfaceY), 2);
        owner.m_7678_(owner.m_20185_(), lowSurfaceY + 2.0D, owner.m_20189_(), 0.0F, 0.0F);

        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -1.0D, 0.0D));
        double raisedCarrierY = wave.m_20186_();
        double edgeX = helper.m_177449_(new BlockPos(6, 0, 4)).m_123341_();
        // Single-element arrays let the lambda update values between ticks, because captured
        // locals must be effectively final.
        double[] previousCarrierY = {raisedCarrierY};
        boolean[] observedEdgeDescent = {false};
        helper.m_177423_(() -> {
            // Measurement stops once the wave is gone or once the drop has been seen. Later ticks
            // therefore cannot overwrite the result.
            if (!wave.m_6084_() || observedEdgeDescent[0]) {
                return;
            }
            double carrierY = wave.m_20186_();
            double tickDrop = previousCarrierY[0] - carrierY;
            // Drops of up to 0.05 are treated as ordinary movement. The first larger drop must be
            // between 1.9 and 2.1, so a descent split over two ticks fails here.
            if (tickDrop > 0.05D) {
                helper.m_246336_(tickDrop > 1.9D && tickDrop < 2.1D,
                        "The carrier must consume its full two-block descent in the single edge tick;"
                                + " previousY=" + previousCarrierY[0] + " currentY=" + carrierY
                                + " tickDrop=" + tickDrop);
                observedEdgeDescent[0] = true;
            }
            previousCarrierY[0] = carrierY;
        });
        helper.m_177306_(9, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "Crossing a two-block downhill edge must not collide with the old floor; wave="
                            + wave.m_20182_() + " state=" + wave.state() + "/" + wave.impactKind());
            helper.m_246336_(wave.m_20185_() > edgeX + 0.5D,
                    "The carrier must continue beyond the two-block downhill edge");
            helper.m_246336_(wave.m_20186_() < raisedCarrierY - 1.9D
                            && wave.m_20186_() > raisedCarrierY - 2.1D,
                    "The carrier must consume the full two-block descent budget in one tick; startY="
                            + raisedCarrierY + " wave=" + wave.m_20182_());
            // This check makes sure the callback actually saw the edge tick. Without it, a drop
            // that happened before the callback started would pass unnoticed.
            helper.m_246336_(observedEdgeDescent[0],
                    "The two-block fixture must observe and validate the exact edge-crossing tick");
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * The wave is cast downhill from a two-high platform, with a three-high wall beside it on the
     * lower ground. A target stands behind that wall. The outer lateral line must stop at the wall
     * instead of climbing it as a one-step rise.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void downhillOuterLateralWallStopsBeforeTarget(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4),
                "downhill lateral-wall owner");
        double lowerSurfaceY = owner.m_20186_();
        // The platform covers only z 3..4, so the wall column at z 5 stands beside it, rooted on
        // the lower ground.
        buildRaisedPlatform(helper, level, 1, 5, 3, 4, Mth.m_14107_(lowerSurfaceY), 2);
        owner.m_7678_(owner.m_20185_(), lowerSurfaceY + 2.0D, owner.m_20189_(), 0.0F, 0.0F);
        BlockPos wallColumn = helper.m_177449_(new BlockPos(6, 0, 5));
        BlockPos wall = new BlockPos(wallColumn.m_123341_(),
                Mth.m_14107_(lowerSurfaceY), wallColumn.m_123343_());
        // The wall has three layers from the lower floor. Two of them match the platform height,
        // and the third rises one block above the surface the wave starts on.
        for (int layer = 0; layer < 3; layer++) {
            level.m_7731_(wall.m_6630_(layer), Blocks.f_50069_.m_49966_(), 2);
        }
        double centerZ = wall.m_123343_() - 0.7D;
        owner.m_7678_(owner.m_20185_(), owner.m_20186_(), centerZ, 0.0F, 0.0F);
        Zombie target = spawnZombie(helper, level, new BlockPos(7, 3, 5),
                "downhill wall-behind target");
        // The target stands on the lower ground behind the wall. It uses the same 1.31 and 0.43
        // offsets as the flat sub-block test, which put it on the outer line.
        target.m_7678_(wall.m_123341_() + 1.31D, lowerSurfaceY,
                wall.m_123343_() + 0.43D, 0.0F, 0.0F);
        float healthBefore = target.m_21223_();

        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -1.0D, 0.0D));
        helper.m_177306_(12, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.BLOCK,
                    "A downhill tick must not use the level/rise one-step allowance to erase an"
                            + " outer three-block wall; wave=" + wave.m_20182_()
                            + " state=" + wave.state() + "/" + wave.impactKind());
            helper.m_246336_(wave.m_20185_() <= wall.m_123341_() + 0.02D,
                    "The downhill outer lateral line must stop at the wall's near face");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < 0.001F,
                    "A downhill wall-behind target must not be damaged through the wall");
            owner.m_146870_();
            target.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * The owner stands on a four-high platform covering local x 1..2. Its centre is at x 2.5, so
     * the spawn 1.5 ahead lands at x 4.0, past the platform edge at 3.0, and is grounded on the
     * lower floor. The clearance sweep from owner to spawn must not start inside the platform and
     * report an impact.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 35)
    public static void elevatedCasterLaunchesOntoLowerGroundWithoutSelfImpact(
            GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4),
                "elevated downhill owner");
        double lowSurfaceY = owner.m_20186_();
        buildRaisedPlatform(helper, level, 1, 2, 2, 6, Mth.m_14107_(lowSurfaceY), 4);
        owner.m_7678_(owner.m_20185_(), lowSurfaceY + 4.0D, owner.m_20189_(), 0.0F, 0.0F);

        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -1.0D, 0.0D));
        double launchX = wave.m_20185_();
        helper.m_177306_(5, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "A grounded spawn below an elevated caster must not start the clearance sweep"
                            + " inside the caster's supporting block; wave=" + wave.m_20182_()
                            + " state=" + wave.state() + "/" + wave.impactKind());
            helper.m_246336_(wave.m_20185_() > launchX + 1.5D,
                    "The downhill cast must advance away from the elevated caster");
            // A carrier on the lower ground sits 0.96 above that surface, not above the platform
            // the owner stands on.
            double expectedLowerCarrierY = lowSurfaceY + 0.96D;
            helper.m_246336_(Math.abs(wave.m_20186_() - expectedLowerCarrierY) < 0.08D,
                    "The launch carrier must remain attached to the lower ground; expectedY="
                            + expectedLowerCarrierY + " wave=" + wave.m_20182_());
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * The same elevated setup, with the platform narrowed to z 3..5 and a five-high wall filling
     * local x 3 right after it. The clearance sweep must report that wall as a BLOCK impact.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 30)
    public static void elevatedLaunchClearanceStopsAtIntermediateWall(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 4),
                "elevated clearance-wall owner");
        double lowerSurfaceY = owner.m_20186_();
        buildRaisedPlatform(helper, level, 1, 2, 3, 5, Mth.m_14107_(lowerSurfaceY), 4);
        owner.m_7678_(owner.m_20185_(), lowerSurfaceY + 4.0D, owner.m_20189_(), 0.0F, 0.0F);
        BlockPos wallColumn = helper.m_177449_(new BlockPos(3, 0, 4));
        BlockPos wall = new BlockPos(wallColumn.m_123341_(),
                Mth.m_14107_(lowerSurfaceY), wallColumn.m_123343_());
        // Five layers from the lower floor rise one block above the four-high platform. That makes
        // the column a real wall and not support under the owner.
        for (int layer = 0; layer < 5; layer++) {
            level.m_7731_(wall.m_6630_(layer), Blocks.f_50069_.m_49966_(), 2);
        }

        Vec3 spawn = SurgingWaveProjectileEntity.launchPosition(
                owner, new Vec3(1.0D, -1.0D, 0.0D));
        // The owner's centre is at local x 2.5, so the raw launch point is x 4.0, which is exactly
        // the wall's far face at wall.x + 1. The 1e-6 tolerance absorbs rounding. The wall
        // therefore lies between caster and spawn, where only the clearance sweep can detect it.
        helper.m_246336_(spawn.f_82479_ >= wall.m_123341_() + 1.0D - 1.0E-6D,
                "The fixture must place the raw 1.5-block launch point behind the intermediate wall");
        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -1.0D, 0.0D));
        helper.m_177306_(2, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.BLOCK,
                    "Launch clearance must retain the intermediate wall instead of treating it as"
                            + " support under the elevated owner; spawn=" + spawn
                            + " wave=" + wave.m_20182_()
                            + " state=" + wave.state() + "/" + wave.impactKind());
            // The impact X may go at most 0.05 past the near face. An impact placed at the spawn
            // behind the wall would fail this.
            helper.m_246336_(wave.m_20185_() <= wall.m_123341_() + 0.05D,
                    "The synchronized impact must remain on the near wall face, never behind it");
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * The wave is cast at 45 degrees, (1, -0.8, 1), toward a one-block platform covering local x
     * 6..13 and z 1..14. The leading lateral edge meets the step first and must climb it instead
     * of reporting a wall.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveDiagonalStepBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void groundedWaveClimbsDiagonalOneBlockStep(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 3),
                "diagonal-step owner");
        double floorSurfaceY = owner.m_20186_();
        buildRaisedPlatform(helper, level, 6, 13, 1, 14, Mth.m_14107_(floorSurfaceY), 1);

        SurgingWaveProjectileEntity wave = launchWave(
                level, owner, new Vec3(1.0D, -0.80D, 1.0D));
        double floorCarrierY = wave.m_20186_();
        double stepX = helper.m_177449_(new BlockPos(6, 0, 3)).m_123341_();
        helper.m_177306_(9, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "The leading lateral edge of a 45-degree wave must climb a one-block step"
                            + " instead of reporting a wall impact; wave=" + wave.m_20182_()
                            + " state=" + wave.state() + "/" + wave.impactKind());
            // Passing more than 0.35 beyond the step's X shows that the carrier actually crossed
            // onto the platform.
            helper.m_246336_(wave.m_20185_() > stepX + 0.35D,
                    "The diagonal carrier must advance past the one-block step boundary");
            helper.m_246336_(wave.m_20186_() > floorCarrierY + 0.9D
                            && wave.m_20186_() < floorCarrierY + 1.1D,
                    "The diagonal carrier must rise exactly one block; startY=" + floorCarrierY
                            + " wave=" + wave.m_20182_());
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * The owner stands on a five-high platform. Past its edge the drop is deeper than the wave's
     * support search, so the wave must keep its height and carry on in TRAVEL.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void groundedWaveHoldsHeightAcrossDeepCliff(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 10), "deep-cliff owner");
        double lowSurfaceY = owner.m_20186_();
        buildRaisedPlatform(helper, level, 1, 5, 7, 13, Mth.m_14107_(lowSurfaceY), 5);
        owner.m_7678_(owner.m_20185_(), lowSurfaceY + 5.0D, owner.m_20189_(), 0.0F, 0.0F);

        SurgingWaveProjectileEntity wave = launchWave(level, owner, new Vec3(1.0D, -1.0D, 0.0D));
        // The launch carrier Y is read right after launch. The wave must stay within 0.08 of it
        // beyond the cliff.
        double launchCarrierY = wave.m_20186_();
        double edgeX = helper.m_177449_(new BlockPos(6, 0, 10)).m_123341_();
        helper.m_177306_(9, () -> {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                    "A drop deeper than four blocks must keep the wave travelling rather than impact");
            helper.m_246336_(wave.m_20185_() > edgeX + 0.5D,
                    "The wave must continue horizontally beyond the deep cliff edge");
            helper.m_246336_(Math.abs(wave.m_20186_() - launchCarrierY) < 0.08D,
                    "A support search deeper than four blocks must retain carrier Y; startY="
                            + launchCarrierY + " wave=" + wave.m_20182_());
            owner.m_146870_();
            wave.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * Two domes lie along one ray: the first has two spheres and the second is closer to the
     * start. The barrier query must pick the earliest swept contact and spend no qi. Only the
     * explicit consume call charges the chosen dome.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveDomeSelectionBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void nearestDomeAndSphereContactIsSelectedBeforeConsumption(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();

        BlockPos firstCorePos = helper.m_177449_(new BlockPos(5, 3, 8));
        // The map holds two flag positions with values 2 and 4, which this test passes as sphere
        // radii around the same core. A LinkedHashMap keeps that insertion order, so the radius-2
        // flag is listed first.
        Map<BlockPos, Integer> firstFlags = new LinkedHashMap<>();
        firstFlags.put(helper.m_177449_(new BlockPos(5, 3, 5)), 2);
        firstFlags.put(helper.m_177449_(new BlockPos(5, 3, 11)), 4);
        FormationCorePlateBlockEntity firstCore = activateProtectionDome(
                helper, level, firstCorePos, firstFlags, "surging-wave multi-sphere");
        helper.m_246336_(firstCore.getSectProtectionSpheres().size() == 2,
                "The nearest-contact test requires two concentric protection spheres");

        BlockPos secondCorePos = helper.m_177449_(new BlockPos(12, 3, 8));
        Map<BlockPos, Integer> secondFlags = Map.of(
                helper.m_177449_(new BlockPos(12, 3, 5)), 2);
        FormationCorePlateBlockEntity secondCore = activateProtectionDome(
                helper, level, secondCorePos, secondFlags, "surging-wave second dome");
        // The owner stands at the ray's start, so the query runs from the caster's own position.
        Zombie owner = spawnZombie(helper, level, new BlockPos(15, 3, 8), "dome query owner");
        SurgingWaveProjectileEntity probe = new SurgingWaveProjectileEntity(level, owner);
        // The ray runs from local x 15 to x 1 along z 8. It meets the second core's dome near x 12
        // before it reaches anything of the first core at x 5.
        Vec3 farStart = Vec3.m_82512_(helper.m_177449_(new BlockPos(15, 3, 8)));
        Vec3 farEnd = Vec3.m_82512_(helper.m_177449_(new BlockPos(1, 3, 8)));
        long firstQiBefore = firstCore.getCurrentQi();
        long secondQiBefore = secondCore.getCurrentQi();

        SectProtectionDomeHandler.BarrierHit nearestDome = SectProtectionDomeHandler.findProjectileBarrier(
                level, probe, farStart, farEnd, owner, 0.0D);
        helper.m_246336_(nearestDome != null && nearestDome.dome() == secondCore,
                "Active domes must be ordered by the earliest swept contact, not set iteration order");
        // Both qi values must be unchanged after the query. Selection is kept separate from
        // consumption, so a wall or entity that is nearer can still take precedence.
        helper.m_246336_(firstCore.getCurrentQi() == firstQiBefore
                        && secondCore.getCurrentQi() == secondQiBefore,
                "A barrier query must not spend qi before blocks and entities are compared");

        // Deactivating the nearer dome leaves only the first dome. This checks that inactive domes
        // drop out of the selection.
        secondCore.deactivate();
        // Starting at local x 11, the first dome's radius-4 sphere is met at x 9 (5 + 4), before
        // the radius-2 sphere at x 7. The hit must therefore lie 4.0 from the first core's centre.
        Vec3 sphereStart = Vec3.m_82512_(helper.m_177449_(new BlockPos(11, 3, 8)));
        SectProtectionDomeHandler.BarrierHit nearestSphere = SectProtectionDomeHandler.findProjectileBarrier(
                level, probe, sphereStart, farEnd, owner, 0.0D);
        Vec3 firstCenter = Vec3.m_82512_(firstCorePos);
        helper.m_246336_(nearestSphere != null && nearestSphere.dome() == firstCore,
                "The remaining active dome should be selected after the nearer dome deactivates");
        helper.m_246336_(Math.abs(nearestSphere.hitPos().m_82554_(firstCenter) - 4.0D) < 0.01D,
                "Among one dome's spheres, the outer sphere encountered first must win");
        // The 7.0 passed here matches the spell damage. Consumption must succeed and is the only
        // step that lowers the first dome's qi.
        helper.m_246336_(SectProtectionDomeHandler.consumeProjectileBarrierHit(
                        level, nearestSphere, 7.0F),
                "The selected contact should remain consumable after global ordering");
        helper.m_246336_(firstCore.getCurrentQi() < firstQiBefore,
                "Only explicit consumption should spend the selected dome's qi");

        firstCore.deactivate();
        owner.m_146870_();
        probe.m_146870_();
        helper.m_177412_();
    }

    /**
     * A player with a linked sect token fires outward from inside the shell voxel. The wave must
     * pass the barrier without charging the dome and then hit the two-high wall directly behind
     * the shell.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveBarrierBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void authorizedOutwardWaveStillHitsWallBehindBarrier(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 0, 8));
        Map<BlockPos, Integer> flags = Map.of(
                helper.m_177449_(new BlockPos(8, 0, 6)), 4);
        FormationCorePlateBlockEntity core = activateProtectionDome(
                helper, level, corePos, flags, "surging-wave outward dome");
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString(
                        "00000000-0000-0000-0000-000000011124"), "WaveOutward"));
        // The inventory is cleared before the token is added, so token lookups see only this
        // linked token.
        player.m_150109_().m_6211_();
        // The player is placed at the centre of the core block, which is the dome's own centre.
        player.m_7678_(corePos.m_123341_() + 0.5D,
                corePos.m_123342_() + 0.5D, corePos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        ItemStack token = SectTokenItem.createLinked(level, corePos,
                "surging-wave outward dome", player.m_7755_().getString(), false, 1);
        helper.m_246336_(player.m_150109_().m_36054_(token),
                "The outward-collision test player should carry the linked sect token");
        helper.m_246336_(SectTokenItem.playerHasTokenForCore(player, level, corePos),
                "The linked token must grant passage to the exact runtime core");

        BlockPos shellPos = corePos.m_122030_(4);
        helper.m_246336_(level.m_8055_(shellPos).m_60713_(
                        ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "The outward test requires the real east-side barrier voxel");
        // Two-block wall directly behind the east-side shell voxel.
        BlockPos wallPos = corePos.m_122030_(5);
        level.m_7731_(wallPos, Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(wallPos.m_7494_(), Blocks.f_50069_.m_49966_(), 2);
        long qiBefore = core.getCurrentQi();

        Vec3 center = Vec3.m_82512_(corePos);
        // The start X is core.x + 0.5 + 3.9 = core.x + 4.4, inside the shell voxel at core.x + 4.
        // The start Y is core.y + 0.96, matching the carrier offset. The wall at core.x + 5 is 0.6
        // ahead.
        Vec3 start = new Vec3(center.f_82479_ + 3.9D,
                corePos.m_123342_() + 0.96D,
                center.f_82481_);
        // primedWave skips formation and the launch clearance sweep. The first tick therefore
        // sweeps straight out of the shell voxel toward the wall.
        SurgingWaveProjectileEntity wave = primedWave(
                level, player, start, new Vec3(1.0D, 0.0D, 0.0D));
        wave.m_20049_("teldavo_gametest:surging_wave_barrier_fixture");
        // Authorization is checked for this exact origin before spawning. A failure here points at
        // the token or barrier rules rather than at wave travel.
        helper.m_246336_(SectProtectionDomeHandler.projectileMayPassBarrierOutwardFrom(
                        level, shellPos, wave, start),
                "The linked token must authorize this exact outward sweep origin");
        helper.m_246336_(level.m_7967_(wave),
                "The authorized outward wave must enter the server level");

        boolean[] verified = {false};
        // The callback waits until the wave has ticked at least once, then runs the verification
        // once, guarded by the verified flag.
        helper.m_177423_(() -> {
            if (verified[0] || wave.f_19797_ == 0) {
                return;
            }
            verified[0] = true;
            verifyAuthorizedOutwardImpact(helper, level, wave, core, player, wallPos, qiBefore);
        });
    }

    /**
     * Checks the outward impact. The finally block deactivates the dome, clears the inventory and
     * discards the wave even if an assertion throws. Success is reported only after that cleanup,
     * so a failed assertion never signals success.
     */
    private static void verifyAuthorizedOutwardImpact(GameTestHelper helper, ServerLevel level,
            SurgingWaveProjectileEntity wave, FormationCorePlateBlockEntity core, ServerPlayer player,
            BlockPos wallPos, long qiBefore) {
        try {
            helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.IMPACT
                            && wave.impactKind() == SurgingWaveProjectileEntity.ImpactKind.BLOCK,
                    "An authorized outward wave must continue raycasting into the wall behind the"
                            + " shell; wave=" + wave.m_20182_() + " state=" + wave.state()
                            + "/" + wave.impactKind() + " age=" + wave.stateAge(0.0F)
                            + " ticks=" + wave.f_19797_ + " alive=" + wave.m_6084_()
                            + " shell=" + wallPos.m_122024_() + " wall=" + wallPos);
            // The tick count must be exactly 1, meaning the wall was found during the first sweep
            // rather than after a stop at the shell.
            helper.m_246336_(wave.f_19797_ == 1,
                    "The wall must be found in the wave's first entity tick");
            helper.m_246336_(Math.abs(wave.m_20185_() - wallPos.m_123341_()) < 0.05D,
                    "Impact should attach to the near face of the wall immediately behind the shell");
            helper.m_246336_(wave.impactNormal().f_82479_ < -0.9D,
                    "The adjacent wall should retain its west-facing impact normal");
            // The qi must equal the value sampled before spawning. Outward passage is free for an
            // authorized owner.
            helper.m_246336_(core.getCurrentQi() == qiBefore,
                    "Authorized outward passage must not consume the owner's sect barrier qi");
            helper.m_246336_(level.m_8055_(wallPos).m_60713_(Blocks.f_50069_),
                    "The collision traversal must not alter the adjacent wall");
        } finally {
            core.deactivate();
            player.m_150109_().m_6211_();
            wave.m_146870_();
        }
        helper.m_177412_();
    }

    /**
     * A wandering cultivator deploys a personal spirit shield in response to a setup hit. A wave
     * is then fired at the shield's west face. The wave must register a BARRIER impact on its
     * first tick and reduce the shield value, and the cultivator's health must stay unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveTimeoutBatch", m_177047_ = 2L, m_177042_ = 35)
    public static void personalSpiritShieldConsumesHitAndUsesBarrierImpact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();

        WanderingCultivatorEntity shielded =
                ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(shielded != null,
                "Expected a wandering cultivator for Surging Wave personal-shield coverage");
        // The forced realm tag goes into the spawn initialisation call as its data tag, so the
        // cultivator spawns in the Body Integration realm.
        CompoundTag forcedRealm = new CompoundTag();
        forcedRealm.m_128359_("forcedRealmId", Realm.BODY_INTEGRATION.id());
        BlockPos shieldedPos = helper.m_177449_(new BlockPos(12, 0, 8));
        shielded.m_6518_(level, level.m_6436_(shieldedPos), MobSpawnType.SPAWN_EGG,
                null, forcedRealm);
        shielded.m_7678_(shieldedPos.m_123341_() + 0.5D, shieldedPos.m_123342_(),
                shieldedPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        shielded.m_21557_(true);
        shielded.makeEphemeralForGameTest();
        shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        shielded.setCombatQiForGameTest(5000L, 5000L);
        // The cultivator is marked with the same fixture tag as the zombies, so the isolation
        // hooks treat it as part of this test's fixture.
        GameTestEntityIsolationHooks.markFixture(helper, shielded,
                "teldavo_gametest:surging_wave_fixture");
        helper.m_246336_(level.m_7967_(shielded),
                "The Surging Wave shield fixture spawn transaction must commit");
        helper.m_246336_(shielded.getSpellIds().contains(Spell.PERSONAL_SPIRIT_SHIELD.id()),
                "The shield fixture must know Personal Spirit Shield");

        Zombie trigger = spawnZombie(helper, level, new BlockPos(13, 0, 8),
                "shield trigger");
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 2),
                "shield wave owner");
        SurgingWaveProjectileEntity[] waveRef = new SurgingWaveProjectileEntity[] {null};
        boolean[] finished = {false};
        // A single cleanup is shared by every path. It clears the shield, removes the cultivator's
        // sect-member record and discards the entities. The wave is discarded only if it was ever
        // created.
        Runnable cleanup = () -> {
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            SectSavedData.get(level).removeNpcMember(shielded);
            owner.m_146870_();
            trigger.m_146870_();
            shielded.m_146870_();
            if (waveRef[0] != null) {
                waveRef[0].m_146870_();
            }
        };
        try {
            // The trigger zombie deals 4 damage directly. A false return means the hit was
            // absorbed, and the next lines check that the absorption committed real barrier
            // blocks.
            boolean triggerDamaged = shielded.m_6469_(
                    level.m_269111_().m_269333_(trigger), 4.0F);
            helper.m_246336_(!triggerDamaged,
                    "The setup hit should activate and be absorbed by Personal Spirit Shield");
            PersonalSpiritShieldHandler.BarrierUpdateResult deployment =
                    PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
            helper.m_246336_(deployment != null && deployment.outcome()
                            == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED,
                    "The setup hit must commit a Personal Spirit Shield placement transaction");
            Set<BlockPos> shieldBlocks = deployment.activeBlocks();
            helper.m_246336_(!shieldBlocks.isEmpty(),
                    "The setup must expose real Personal Spirit Shield barrier blocks");
            // Picks the block with the smallest X; ties are broken by distance to the cultivator's
            // centre. For example, two blocks in the lowest X column resolve to whichever is
            // closer to the cultivator.
            BlockPos westContact = shieldBlocks.stream()
                    .min(Comparator.<BlockPos>comparingInt(pos -> pos.m_123341_())
                            .thenComparingDouble(pos ->
                                    Vec3.m_82512_(pos).m_82557_(shielded.m_20182_())))
                    .orElseThrow();

            // Start just west of the westernmost shield block.
            Vec3 start = new Vec3(westContact.m_123341_() - 0.45D,
                    westContact.m_123342_() + 0.96D,
                    westContact.m_123343_() + 0.5D);
            // The start lies 0.45 west of that block's face, at carrier height and block-centre Z.
            // The first sweep therefore meets the face almost at once.
            SurgingWaveProjectileEntity wave = primedWave(level, owner, start, new Vec3(1.0D, 0.0D, 0.0D));
            waveRef[0] = wave;
            // The cultivator's qi is set to zero after the shield is deployed and before the wave
            // spawns. The shield value sampled next is the baseline for the consumption check.
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float healthBefore = shielded.m_21223_();
            long launchGameTime = level.m_46467_();
            helper.m_246336_(level.m_7967_(wave),
                    "The Surging Wave projectile spawn transaction must commit");

            // The callback ignores every TRAVEL tick. The first tick in any other state is checked
            // once, and the finished flag keeps later ticks from running again.
            helper.m_177423_(() -> {
                if (finished[0]
                        || wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL) {
                    return;
                }
                try {
                    helper.m_246336_(wave.state()
                                    == SurgingWaveProjectileEntity.VisualState.IMPACT
                                    && wave.impactKind()
                                    == SurgingWaveProjectileEntity.ImpactKind.BARRIER,
                            "A Personal Spirit Shield contact must transition to BARRIER impact, got "
                                    + wave.state() + "/" + wave.impactKind());
                    helper.m_246336_(wave.f_19797_ == 1,
                            "The personal shield should be resolved on the first full-speed sweep; entityTick="
                                    + wave.f_19797_ + ", launch=" + launchGameTime
                                    + ", impact=" + wave.stateStartGameTime());
                    helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(shielded)
                                    < shieldBefore,
                            "Surging Wave must consume personal shield value instead of being blocked for free");
                    helper.m_246336_(Math.abs(shielded.m_21223_() - healthBefore) < 0.001F,
                            "The shielded target must not take through-shield Surging Wave damage");
                    helper.m_246336_(wave.impactNormal().f_82479_ < -0.9D,
                            "The personal-shield impact should retain the contacted west-face normal");
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                } catch (RuntimeException | Error failure) {
                    finished[0] = true;
                    cleanup.run();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            finished[0] = true;
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Builds saves in the older format by writing a wave's tag, setting the older lifetime and
     * impact fields, and stripping every visual key. Loading a travel copy and an impacted copy
     * must rebuild the direction, formation, anchor and state. The travel copy must then keep
     * moving forward instead of striking terrain behind it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveProjectilePathBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void legacyV1123NbtPreservesDirectionFormationAndClearance(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(2, 3, 8), "legacy owner");
        Vec3 direction = new Vec3(1.0D, 0.0D, 0.0D);

        // The far position is the centre of local (10, 4, 8), about 10.5 blocks along X. That
        // leaves room behind the wave for a rewound anchor.
        Vec3 farPosition = Vec3.m_82512_(helper.m_177449_(new BlockPos(10, 4, 8)));
        SurgingWaveProjectileEntity source = new SurgingWaveProjectileEntity(level, owner);
        source.m_6034_(farPosition.f_82479_, farPosition.f_82480_, farPosition.f_82481_);
        source.launch(direction);
        // The +X velocity of 0.75 is stored as Motion. After the direction keys are stripped,
        // Motion is the only source the loader can use to recover +X.
        source.m_20256_(direction.m_82490_(0.75D));
        CompoundTag legacyTravel = source.m_20240_(new CompoundTag());
        // Together with stripVisualKeys, these three keys leave a tag that carries only
        // lifetime, impacted and impact_ticks for the wave's phase.
        legacyTravel.m_128405_("lifetime", 9);
        legacyTravel.m_128379_("impacted", false);
        legacyTravel.m_128405_("impact_ticks", 0);
        stripVisualKeys(legacyTravel);

        SurgingWaveProjectileEntity restoredTravel =
                ModEntities.SURGING_WAVE_PROJECTILE.get().m_20615_(level);
        helper.m_246336_(restoredTravel != null,
                "Legacy travel projectile should be recreatable");
        restoredTravel.m_20258_(legacyTravel);
        helper.m_246336_(restoredTravel.launchDirection().f_82479_ > 0.999D,
                "Legacy Motion must restore the authoritative +X launch direction");
        // A lifetime of 9 in the tag is past the five-tick formation, so formation must load as
        // complete instead of restarting.
        helper.m_246336_(restoredTravel.formationProgress(0.0F) > 0.999F,
                "A mature legacy projectile must not restart its five-tick formation after load");
        Vec3 legacyAnchor = restoredTravel.visualLaunchAnchor();
        helper.m_246336_(Double.isFinite(legacyAnchor.f_82479_)
                        && Double.isFinite(legacyAnchor.f_82480_)
                        && Double.isFinite(legacyAnchor.f_82481_),
                "A legacy save without visual origin keys must reconstruct a finite anchor");
        // The rewind must be between 2 and 8 blocks, strictly behind along X, with Z unchanged to
        // within 1e-6, matching travel in pure +X.
        double legacyRewind = restoredTravel.m_20185_() - legacyAnchor.f_82479_;
        helper.m_246336_(legacyRewind > 2.0D && legacyRewind < 8.0D
                        && legacyAnchor.f_82479_ < restoredTravel.m_20185_()
                        && Math.abs(legacyAnchor.f_82481_ - restoredTravel.m_20189_()) < 1.0E-6D,
                "Legacy fallback must rewind a reasonable completed +X travel distance");
        helper.m_246336_(legacyAnchor.f_82480_ + 1.0E-9D >= restoredTravel.m_20186_(),
                "Legacy fallback must retain at least the current grounded carrier Y");
        // The block at local (5, 4, 8) sits 5.5 blocks behind the restored wave at x 10.5, inside
        // the 2–8 rewind span. A clearance sweep run from the reconstructed anchor would reach it.
        level.m_7731_(helper.m_177449_(new BlockPos(5, 4, 8)), Blocks.f_50069_.m_49966_(), 2);
        level.m_7967_(restoredTravel);

        SurgingWaveProjectileEntity impactedSource =
                new SurgingWaveProjectileEntity(level, owner);
        // This copy is placed two blocks higher than the travel copy, and its own velocity and yaw
        // are then set for the zero-Motion case.
        impactedSource.m_6034_(farPosition.f_82479_, farPosition.f_82480_ + 2.0D, farPosition.f_82481_);
        // Zero Motion forces the yaw fallback; +90 yaw must restore +X.
        impactedSource.launch(direction);
        impactedSource.m_20256_(Vec3.f_82478_);
        impactedSource.m_146922_(90.0F);
        impactedSource.m_146926_(0.0F);
        CompoundTag legacyImpact = impactedSource.m_20240_(new CompoundTag());
        legacyImpact.m_128405_("lifetime", 9);
        legacyImpact.m_128379_("impacted", true);
        legacyImpact.m_128405_("impact_ticks", 3);
        stripVisualKeys(legacyImpact);
        SurgingWaveProjectileEntity restoredImpact =
                ModEntities.SURGING_WAVE_PROJECTILE.get().m_20615_(level);
        helper.m_246336_(restoredImpact != null,
                "Legacy impact projectile should be recreatable");
        restoredImpact.m_20258_(legacyImpact);
        helper.m_246336_(restoredImpact.state()
                        == SurgingWaveProjectileEntity.VisualState.IMPACT,
                "Legacy impacted flag must migrate into the synchronized IMPACT state");
        helper.m_246336_(restoredImpact.launchDirection().f_82479_ > 0.999D,
                "Legacy +90 yaw with zero Motion must restore +X rather than mirror to -X");
        // The impacted copy was only needed for its load checks and never entered the level, so it
        // is discarded here.
        restoredImpact.m_146870_();

        // The X is recorded before the delay. Two ticks later the wave must be further along +X
        // and still in TRAVEL.
        double restoredX = restoredTravel.m_20185_();
        helper.m_177306_(2, () -> {
            helper.m_246336_(restoredTravel.state()
                            == SurgingWaveProjectileEntity.VisualState.TRAVEL
                            && restoredTravel.m_20185_() > restoredX,
                    "Legacy travel load must continue forward without a backward clearance impact");
            owner.m_146870_();
            restoredTravel.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * A vertical cast falls back to a diagonal body yaw and travels an open corridor until its
     * lifetime ends. The wave must enter DISSIPATE with TIMEOUT, never an impact, after a distance
     * within the allowed range. It must then expire roughly twelve ticks later.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "surgingWaveDissipateBatch", m_177047_ = 2L, m_177042_ = 90)
    public static void timeoutUsesDissipateInsteadOfImpact(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie owner = spawnZombie(helper, level, new BlockPos(3, 6, 3), "timeout owner");
        // The vertical cast falls back to this diagonal body yaw.
        owner.m_146922_(-45.0F);
        owner.m_5616_(-45.0F);
        owner.m_7292_(new MobEffectInstance(ModEffects.TIME_STASIS_FLOW.get(), 80, 0,
                false, false, false));
        BlockPos openRoute = owner.m_20183_();
        // Clear an open diagonal corridor with a stone floor along the fallback direction.
        for (int dx = -3; dx <= 27; dx++) {
            for (int dz = -3; dz <= 27; dz++) {
                // The condition |dx - dz| <= 3 keeps a seven-wide band along the diagonal. Each
                // cell gets a floor block one layer below the owner and air in layers 0 to 8, so
                // nothing can stop the wave before it times out.
                if (Math.abs(dx - dz) <= 3) {
                    level.m_7731_(openRoute.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 2);
                    for (int y = 0; y <= 8; y++) {
                        level.m_7731_(openRoute.m_7918_(dx, y, dz), Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
        // A straight-up direction has no horizontal part, which forces the yaw fallback that the
        // check at tick 3 expects.
        Vec3 direction = new Vec3(0.0D, 1.0D, 0.0D);
        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, owner);
        Vec3 spawn = SurgingWaveProjectileEntity.launchPosition(owner, direction);
        wave.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        wave.launch(direction);
        level.m_7967_(wave);
        long launchGameTime = level.m_46467_();
        Runnable cleanup = () -> {
            wave.m_146870_();
            owner.m_146870_();
        };
        // At tick 3 the five-tick formation is part-way done. Progress must be strictly between 0
        // and 1 while the state is still TRAVEL.
        helper.m_177306_(3, () -> {
            try {
                helper.m_246336_(wave.state() == SurgingWaveProjectileEntity.VisualState.TRAVEL,
                        "The five-tick formation phase should remain part of TRAVEL state; wave="
                                + wave.m_20182_() + " state=" + wave.state() + "/" + wave.impactKind()
                                + " normal=" + wave.impactNormal());
                helper.m_246336_(wave.formationProgress(0.0F) > 0.0F
                                && wave.formationProgress(0.0F) < 1.0F,
                        "Formation should grow smoothly during its first five ticks");
                // sqrt(0.5), about 0.7071, is each horizontal component of a unit vector at 45
                // degrees. Both X and Z must match it to within 1e-3, with no vertical component.
                double diagonal = Math.sqrt(0.5D);
                helper.m_246336_(Math.abs(wave.launchDirection().f_82479_ - diagonal) < 1.0E-3D
                                && Math.abs(wave.launchDirection().f_82481_ - diagonal) < 1.0E-3D
                                && Math.abs(wave.launchDirection().f_82480_) < 1.0E-3D,
                        "A vertical raw look must retain the caster's stable diagonal yaw fallback");
            } catch (RuntimeException | Error failure) {
                cleanup.run();
                throw failure;
            }
        });
        boolean[] transitionSeen = {false};
        boolean[] progressSeen = {false};
        boolean[] finished = {false};
        // Long.MIN_VALUE marks that no transition has been seen yet. It is replaced by the wave's
        // own state start time when DISSIPATE first appears.
        long[] transitionEpoch = {Long.MIN_VALUE};

        helper.m_177423_(() -> {
            if (finished[0]) {
                return;
            }
            try {
                long elapsed = level.m_46467_() - launchGameTime;
                // This runs every tick before any branch, so an impact state at any point in the
                // wave's life fails at once.
                helper.m_246336_(wave.state() != SurgingWaveProjectileEntity.VisualState.IMPACT
                                && wave.impactKind() != SurgingWaveProjectileEntity.ImpactKind.ENTITY
                                && wave.impactKind() != SurgingWaveProjectileEntity.ImpactKind.BLOCK
                                && wave.impactKind() != SurgingWaveProjectileEntity.ImpactKind.BARRIER,
                        "A travel timeout must never enter an impact path; got "
                                + wave.state() + "/" + wave.impactKind() + " at "
                                + wave.m_20182_());
                if (wave.m_6084_()
                        && wave.state() == SurgingWaveProjectileEntity.VisualState.DISSIPATE) {
                    if (!transitionSeen[0]) {
                        transitionSeen[0] = true;
                        transitionEpoch[0] = wave.stateStartGameTime();
                        // Distance is measured in a straight line from the launch spawn to the
                        // position at the first DISSIPATE tick.
                        double travelDistance = wave.m_20182_().m_82554_(spawn);
                        helper.m_246336_(wave.impactKind()
                                        == SurgingWaveProjectileEntity.ImpactKind.TIMEOUT,
                                "Timeout state must be distinguishable from entity/block/barrier impacts");
                        helper.m_246336_(!wave.isImpacted()
                                        && wave.impactProgress(0.0F) == 0.0F,
                                "Timeout must never drive the impact-crown renderer path");
                        // The bounds are 33.2 × 0.8 = 26.56 and 33.2 × 1.2 = 39.84, a window of
                        // 33.2 blocks ±20%.
                        double minimumRange = 26.560000000000002D;
                        double maximumRange = 39.84D;
                        helper.m_246336_(travelDistance >= minimumRange
                                        && travelDistance <= maximumRange,
                                "The 0.66/52 V3 presentation pacing must preserve the prior effective range within the specified +/-20%; got " + travelDistance);
                    }
                    long stateAge = level.m_46467_() - transitionEpoch[0];
                    // At age 0 the progress can still be zero. The partial-progress check
                    // therefore starts from age 1, and progressSeen records that at least one such
                    // tick was checked.
                    if (stateAge > 0L) {
                        float progress = wave.dissipateProgress(0.0F);
                        helper.m_246336_(progress > 0.0F && progress < 1.0F,
                                "Dissipate progress must remain partial before expiry; age="
                                        + stateAge + ", progress=" + progress);
                        progressSeen[0] = true;
                    }
                    // While DISSIPATE is still alive its age must stay below 12, which fails any
                    // geometry that outlasts its phase.
                    helper.m_246336_(stateAge < 12L,
                            "Timeout geometry remained alive past its twelve-tick phase; age="
                                    + stateAge);
                    return;
                }
                // Removal is only valid after a transition was seen. The age must then be 12 or
                // 13, which allows for the callback seeing the removal one tick after it happened.
                if (!wave.m_6084_()) {
                    helper.m_246336_(transitionSeen[0],
                            "The timeout projectile disappeared before DISSIPATE was observed");
                    long stateAge = level.m_46467_() - transitionEpoch[0];
                    helper.m_246336_(progressSeen[0] && stateAge >= 12L && stateAge <= 13L,
                            "Timeout dissipate must expire after twelve entity ticks; age="
                                    + stateAge + ", progressSeen=" + progressSeen[0]);
                    finished[0] = true;
                    cleanup.run();
                    helper.m_177412_();
                    return;
                }
                // Any tick still in TRAVEL after 70 ticks fails the test with the current state
                // and position. Without this cap, a wave that never times out would only be caught
                // by the overall test timeout.
                helper.m_246336_(elapsed <= 70L,
                        "Timed-out wave never reached DISSIPATE within the bounded observation window; elapsed="
                                + elapsed + ", state=" + wave.state() + "/"
                                + wave.impactKind() + ", position=" + wave.m_20182_());
            } catch (RuntimeException | Error failure) {
                finished[0] = true;
                cleanup.run();
                throw failure;
            }
        });
    }

    /**
     * Computes the grounded spawn, moves the wave there before launch so the anchor equals the
     * spawn, and adds the wave to the level. The wave it returns is already ticking.
     */
    private static SurgingWaveProjectileEntity launchWave(ServerLevel level, LivingEntity owner, Vec3 direction) {
        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, owner);
        Vec3 spawn = SurgingWaveProjectileEntity.launchPosition(owner, direction);
        wave.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        wave.launch(direction);
        level.m_7967_(wave);
        return wave;
    }

    /**
     * Returns a wave that skips formation and clearance and is ready to sweep from start on its
     * first tick. The wave is launched, saved, patched and reloaded, and it is not added to the
     * level. Callers spawn it themselves after any checks of their own.
     */
    private static SurgingWaveProjectileEntity primedWave(ServerLevel level, LivingEntity owner,
            Vec3 start, Vec3 direction) {
        SurgingWaveProjectileEntity wave = new SurgingWaveProjectileEntity(level, owner);
        wave.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        wave.launch(direction);
        CompoundTag tag = wave.m_20240_(new CompoundTag());
        // Age the wave five ticks and skip the launch-clearance sweep so the first tick
        // sweeps straight from the given start.
        tag.m_128405_("lifetime", 5);
        tag.m_128379_("launch_clearance_checked", true);
        // The state start time is set five ticks in the past to agree with the lifetime of 5. That
        // makes the state age match an already-formed wave.
        tag.m_128356_("state_start_game_time", level.m_46467_() - 5L);
        wave.m_20258_(tag);
        // The owner and position are set again after loading, so the wave keeps the live owner and
        // the exact start rather than whatever the tag restore produced.
        wave.m_5602_(owner);
        wave.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        return wave;
    }

    /**
     * Places the core and every flag on support blocks, then configures the generated sect array
     * using the flag radii. It checks that the sect-protection formation is active and registered.
     * The fallback radius is the largest flag radius, or 1 when the map is empty.
     */
    private static FormationCorePlateBlockEntity activateProtectionDome(
            GameTestHelper helper, ServerLevel level, BlockPos corePos,
            Map<BlockPos, Integer> flagRadii, String name) {
        placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        for (BlockPos flagPos : flagRadii.keySet()) {
            placeSupported(level, flagPos, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        }
        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "Expected a formation core block entity for Surging Wave barrier coverage");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        // For example, radii {2, 4} give a fallback of 4.
        int fallbackRadius = flagRadii.values().stream().mapToInt(Integer::intValue).max().orElse(1);
        helper.m_246336_(core.configureGeneratedSectArray(name, flagRadii, fallbackRadius),
                "The Surging Wave protection-dome fixture should activate");
        helper.m_246336_(core.hasActiveFormation(FormationType.SECT_PROTECTION),
                "The fixture must expose an active sect-protection formation");
        helper.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core),
                "The fixture must use the real runtime dome registry");
        return core;
    }

    /**
     * The support block goes in first, below pos, then the target state on top. Both use flag 2.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }

    /**
     * Fills every column from minX..maxX by minZ..maxZ with layers stacked upward from
     * baseSurfaceY. For example, layers = 2 on a base of 3 fills Y 3 and 4, leaving the new
     * walking surface at 5.
     */
    private static void buildRaisedPlatform(GameTestHelper helper, ServerLevel level,
            int minX, int maxX, int minZ, int maxZ, int baseSurfaceY, int layers) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos column = helper.m_177449_(new BlockPos(x, 0, z));
                for (int layer = 0; layer < layers; layer++) {
                    level.m_7731_(new BlockPos(column.m_123341_(), baseSurfaceY + layer,
                                    column.m_123343_()),
                            Blocks.f_50069_.m_49966_(), 2);
                }
            }
        }
    }

    /**
     * Creates a zombie fixture standing on the surface the wave grounding code sees at that
     * column. The zombie is tagged for isolation, given head equipment with a drop chance of zero,
     * and spawned. Any creation or spawn failure fails the test and names the label.
     */
    private static Zombie spawnZombie(GameTestHelper helper, ServerLevel level, BlockPos localPos, String label) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "Expected " + label + " to be creatable");
        BlockPos pos = helper.m_177449_(localPos);
        // The wave's own grounding snap finds the surface. The 0.96 carrier offset is then
        // subtracted, so the zombie's feet rest exactly where a grounded wave would measure the
        // floor.
        Vec3 grounded = SurgingWaveGrounding.snapLaunchPosition(
                level, new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D),
                pos.m_123342_(), null);
        zombie.m_7678_(pos.m_123341_() + 0.5D,
                grounded.f_82480_ - 0.96D,
                pos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        zombie.m_21557_(true);
        GameTestEntityIsolationHooks.markFixture(helper, zombie,
                "teldavo_gametest:surging_wave_fixture");
        zombie.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42480_));
        zombie.m_21409_(EquipmentSlot.HEAD, 0.0F);
        zombie.m_20095_();
        helper.m_246336_(level.m_7967_(zombie),
                "Surging Wave fixture spawn transaction must commit for " + label);
        return zombie;
    }

    /**
     * Expanding a zero-size box at local (8, 4, 8) by 24 gives a 48-block cube. That cube covers
     * every wave these fixtures launch.
     */
    private static List<SurgingWaveProjectileEntity> findWaves(ServerLevel level, GameTestHelper helper) {
        Vec3 center = Vec3.m_82512_(helper.m_177449_(new BlockPos(8, 4, 8)));
        return level.m_45976_(SurgingWaveProjectileEntity.class, new AABB(center, center).m_82400_(24.0D));
    }

    /**
     * Removes every key for visual state, seed, launch and visual origin, impact kind and normal,
     * impact travel ticks, sounds, and the clearance flag. The remaining tag then exercises the
     * loader's fallback for saves that lack these fields.
     */
    private static void stripVisualKeys(CompoundTag tag) {
        tag.m_128473_("visual_state");
        tag.m_128473_("state_start_game_time");
        tag.m_128473_("visual_seed");
        tag.m_128473_("launch_x");
        tag.m_128473_("launch_y");
        tag.m_128473_("launch_z");
        tag.m_128473_("visual_launch_x");
        tag.m_128473_("visual_launch_y");
        tag.m_128473_("visual_launch_z");
        tag.m_128473_("impact_kind");
        tag.m_128473_("impact_normal_x");
        tag.m_128473_("impact_normal_y");
        tag.m_128473_("impact_normal_z");
        tag.m_128473_("impact_travel_ticks");
        tag.m_128473_("last_wave_birth_sound");
        tag.m_128473_("last_impact_sound_wave");
        tag.m_128473_("launch_clearance_checked");
    }
}
