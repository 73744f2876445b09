/*
 * GameTests for the spawn spell-terrain protection zone. Each test takes a snapshot of the shared
 * ModCommonConfig values, arms a zone around a point of the template with armZone, and then drives
 * the real code: SpellTerrainDestructionHelper, SpawnTerrainProtectionHandler, explosions,
 * fireball impacts, falling blocks and a full glacier storm. The config overrides and the
 * handler's hint table are global, so every test in a batch sees what earlier tests left behind.
 * For that reason each synchronous test restores its snapshot in a finally block. The glacier test
 * spans scheduled callbacks, so it keeps its snapshot and caster in static fields, and both its
 * last callback and the @AfterBatch hook clean them up.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.GlacierBurialEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.SpawnTerrainProtectionHandler;
import com.teldavo.cultivation.event.SpellExplosionMarker;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * GameTest 验收：出生点法术地形保护区。
 *
 * <ul>
 *   <li><b>实施点</b>：经 {@link SpellTerrainDestructionHelper} 的程序化写入/破坏
 *       在区域内被拒；区域外原行为不变。</li>
 *   <li><b>边界</b>：二维、闭区间、不限高。</li>
 *   <li><b>归属区分</b>：法术爆炸只在区域内被抑制；非法术爆炸不受该守卫影响。</li>
 *   <li><b>每玩家限流</b>：施法者提示按玩家独立限流；清表即清空状态。</li>
 * </ul>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpawnTerrainProtectionGameTests {
    /**
     * Every synchronous test runs in this batch and shares the config, which is why each one
     * restores before it returns.
     */
    public static final String BATCH = "spawnTerrainProtectionBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    // 区域中心（模板内相对坐标）。
    private static final BlockPos CENTER = new BlockPos(16, 2, 16);
    /**
     * With CENTER at x=16, a radius of 6 covers columns 10..22 along the centre row. The boundary
     * test depends on 22 being inside and 23 being outside.
     */
    private static final int RADIUS = 6;

    /**
     * This snapshot outlives the test method, because the glacier test restores config only after
     * its scheduled callbacks have run. A null value means there is nothing left to restore.
     */
    private static ConfigSnapshot glacierConfig;
    /**
     * Cleanup needs this caster when the batch ends. It is reset to null so that a second cleanup
     * call does nothing.
     */
    private static ServerPlayer glacierCaster;

    private SpawnTerrainProtectionGameTests() {
    }

    /**
     * Only X and Z are written because the zone is two-dimensional, so no centre Y exists to
     * override.
     */
    private static void setCenter(int x, int z) {
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_X, x);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_CENTER_Z, z);
    }

    /**
     * Holds one value for each config key that armZone or a test changes, so that restore can put
     * the shared config back exactly as it found it.
     */
    private record ConfigSnapshot(
            boolean enabled,
            int radius,
            String dimension,
            boolean useWorldSpawn,
            int centerX,
            int centerZ,
            boolean notifyCaster,
            boolean forceDisabled,
            boolean defaultEnabled
    ) {
        /**
         * Reads every current value through the config getters. Call it before armZone, or the
         * armed values would become the ones restored.
         */
        static ConfigSnapshot take() {
            return new ConfigSnapshot(
                    ModCommonConfig.spawnSpellTerrainProtectionEnabled(),
                    ModCommonConfig.spawnSpellTerrainProtectionRadius(),
                    ModCommonConfig.spawnSpellTerrainProtectionDimension(),
                    ModCommonConfig.spawnSpellTerrainProtectionUseWorldSpawn(),
                    ModCommonConfig.spawnSpellTerrainProtectionCenterX(),
                    ModCommonConfig.spawnSpellTerrainProtectionCenterZ(),
                    ModCommonConfig.spawnSpellTerrainProtectionNotifyCaster(),
                    ModCommonConfig.spellTerrainDestructionForceDisabled(),
                    ModCommonConfig.spellTerrainDestructionDefaultEnabled()
            );
        }

        /**
         * Writes each captured value back through the same overrides the tests use, and routes the
         * centre through setCenter so that X and Z change together.
         */
        void restore() {
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_ENABLED, enabled);
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_RADIUS, radius);
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_DIMENSION, dimension);
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_USE_WORLD_SPAWN, useWorldSpawn);
            setCenter(centerX, centerZ);
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_NOTIFY_CASTER, notifyCaster);
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, forceDisabled);
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_ENABLED, defaultEnabled);
            // Clearing the hint table means rate-limit state recorded by one test cannot suppress
            // or allow hints in the next one.
            SpawnTerrainProtectionHandler.clearForGameTest();
        }
    }

    /** 把共享配置写成一个以 {@code CENTER} 为中心、{@code radius} 为半径、位于当前测试维度的区域。 */
    private static void armZone(GameTestHelper helper, int radius) {
        // The config stores world coordinates, so the template-relative CENTER is converted to the
        // absolute position the handler will compare against.
        BlockPos center = helper.m_177449_(CENTER);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_ENABLED, true);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_RADIUS, radius);
        // Pins the zone to the dimension the test runs in; otherwise the dimension check alone
        // could turn protection off.
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_DIMENSION,
                helper.m_177100_().m_46472_().m_135782_().toString());
        // Turning world-spawn mode off makes the configured centre the one in effect, not the
        // level's spawn point.
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_USE_WORLD_SPAWN, false);
        setCenter(center.m_123341_(), center.m_123343_());
        // Hints on, hard lock off and default destruction on, so the zone is the only thing that
        // can refuse a spell edit.
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_NOTIFY_CASTER, true);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, false);
        ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_ENABLED, true);
        SpawnTerrainProtectionHandler.clearForGameTest();
    }

    /**
     * Builds a FakePlayer standing at the centre of a block (+0.5 on x and z) and sets its terrain
     * toggle. The server-forced flag is cleared first so that terrainEnabled alone decides the
     * toggle. Callers use (4,2,4) or (4,2,6), which lie about 12 blocks from CENTER, so the caster
     * stands outside the zone.
     */
    private static ServerPlayer caster(GameTestHelper helper, String uuid, String name, BlockPos local,
            boolean terrainEnabled) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
        BlockPos abs = helper.m_177449_(local);
        player.m_7678_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5, 0.0F, 0.0F);
        // orElseThrow fails the fixture at once if the player has no cultivation capability.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.setSpellTerrainDestructionForcedOffByServer(false);
        data.setSpellTerrainDestructionEnabled(terrainEnabled);
        // Checks that the toggle really holds the requested value; a silent override would make
        // the later refusals meaningless.
        helper.m_246336_(data.isSpellTerrainDestructionEnabled() == terrainEnabled,
                "Fixture player terrain toggle must stick");
        return player;
    }

    /**
     * Takes template-relative coordinates and converts them to world coordinates before asking the
     * handler.
     */
    private static boolean protectedAt(GameTestHelper helper, int x, int y, int z) {
        return SpawnTerrainProtectionHandler.isProtected(helper.m_177100_(),
                helper.m_177449_(new BlockPos(x, y, z)));
    }

    /**
     * A caster who is allowed to edit terrain targets a stone at (18,3,16), which is 2 blocks from
     * the centre. Every write, destroy and filter entry point must refuse, and the stone must stay
     * where it is.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 60
    )
    public static void insideZoneRefusesEveryHelperMutation(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.m_177100_();
            ServerPlayer caster = caster(helper, "00000000-0000-0000-0000-000000015321",
                    "SpawnGuardInside", new BlockPos(4, 2, 4), true);
            // 区域内的一颗石头；所有变体都必须原样留下它。
            BlockPos inside = new BlockPos(18, 3, 16);
            helper.m_177245_(inside, Blocks.f_50069_);
            BlockPos abs = helper.m_177449_(inside);
            BlockState air = Blocks.f_50016_.m_49966_();

            // This proves the caster is allowed in general, so the refusals below can only come
            // from the zone and not from the player's toggle.
            helper.m_246336_(SpellTerrainDestructionHelper.canModifyBlocks(level, caster),
                    "Precondition: outside the zone this caster may modify terrain");

            // 写入：带或不带施法者都必须拒绝。
            helper.m_277053_(SpellTerrainDestructionHelper.setBlock(level, abs, air, 3, caster),
                    "setBlock(caster) must refuse inside the zone");
            // The overload without a caster must refuse as well, so protection does not depend on
            // knowing who cast the spell.
            helper.m_277053_(SpellTerrainDestructionHelper.setBlock(level, abs, air, 3),
                    "setBlock() must refuse inside the zone");
            helper.m_277053_(SpellTerrainDestructionHelper.setBlockAndUpdate(level, abs, air, caster),
                    "setBlockAndUpdate(caster) must refuse inside the zone");
            helper.m_277053_(SpellTerrainDestructionHelper.setBlockAndUpdate(level, abs, air),
                    "setBlockAndUpdate() must refuse inside the zone");

            // 破坏：两个 destroyBlock 重载与 destroyBlockSilently 都必须拒绝。
            helper.m_277053_(SpellTerrainDestructionHelper.destroyBlock(level, abs, false, caster),
                    "destroyBlock(breaker) must refuse inside the zone");
            helper.m_277053_(SpellTerrainDestructionHelper.destroyBlock(level, abs, false, caster, caster),
                    "destroyBlock(breaker, caster) must refuse inside the zone");
            helper.m_277053_(SpellTerrainDestructionHelper.destroyBlockSilently(level, abs, caster, caster),
                    "destroyBlockSilently must refuse inside the zone");

            // 单项判定也必须拒绝。
            helper.m_277053_(SpellTerrainDestructionHelper.canBreakTerrainBlock(level, abs),
                    "canBreakTerrainBlock must refuse inside the zone");
            // MOB goes in; the expected result is NONE, meaning the explosion keeps its other
            // effects but touches no blocks.
            helper.m_246336_(SpellTerrainDestructionHelper.explosionInteraction(
                            level, caster, Vec3.m_82512_(abs), Level.ExplosionInteraction.MOB)
                            == Level.ExplosionInteraction.NONE,
                    "A spell explosion centred inside the zone must not interact with blocks");
            // The helper's own zone check must give the same answer as the handler.
            helper.m_246336_(SpellTerrainDestructionHelper.isSpawnProtected(level, abs),
                    "isSpawnProtected must agree with the handler");

            // 方块未被改动；法术自有方块的还原在区域内仍然生效。
            helper.m_177208_(Blocks.f_50069_, inside);
            // The stone is cleared first so that the restore has something to put back.
            helper.m_177245_(inside, Blocks.f_50016_);
            // Restoring a block the spell owns must still work inside the zone; otherwise a
            // spell's temporary blocks could never be undone there.
            helper.m_246336_(SpellTerrainDestructionHelper.restoreSpellOwnedBlock(level, abs,
                            Blocks.f_50069_.m_49966_()),
                    "restoreSpellOwnedBlock must still compensate inside the zone");
            helper.m_177208_(Blocks.f_50069_, inside);
            helper.m_177412_();
        } finally {
            // The restore sits in finally, so a failed assertion cannot leave an armed zone in
            // place for later tests in the batch.
            snapshot.restore();
        }
    }

    /**
     * At (24,3,16), 8 blocks out from a radius-6 zone, the normal rules apply. The player's toggle
     * decides whether the block breaks, and the server hard lock overrides everything.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 60
    )
    public static void outsideZoneStillFollowsPlayerToggle(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.m_177100_();
            ServerPlayer on = caster(helper, "00000000-0000-0000-0000-000000015322",
                    "SpawnGuardOn", new BlockPos(4, 2, 4), true);
            ServerPlayer off = caster(helper, "00000000-0000-0000-0000-000000015323",
                    "SpawnGuardOff", new BlockPos(4, 2, 6), false);
            // 区域外 8 格（半径 6）。
            BlockPos outside = new BlockPos(24, 3, 16);
            helper.m_177245_(outside, Blocks.f_50069_);
            BlockPos abs = helper.m_177449_(outside);

            helper.m_277053_(SpellTerrainDestructionHelper.isSpawnProtected(level, abs),
                    "Eight blocks out of a radius-6 zone is outside");
            // The per-block filter must not reject plain stone, so a refusal further down comes
            // from the player's toggle.
            helper.m_246336_(SpellTerrainDestructionHelper.canBreakTerrainBlock(level, abs),
                    "The per-block filter must pass plain stone outside the zone");

            // 区外语义原样保留：开关关 → 破坏拒绝。
            helper.m_246336_(!SpellTerrainDestructionHelper.destroyBlock(level, abs, false, off, off),
                    "A player with the toggle off must still be refused outside the zone");
            // The off-toggle refusal must leave the stone untouched.
            helper.m_177208_(Blocks.f_50069_, outside);

            // 开关开 → 区外可破坏，爆炸保持原交互。
            helper.m_246336_(SpellTerrainDestructionHelper.explosionInteraction(
                            level, on, Vec3.m_82512_(abs), Level.ExplosionInteraction.MOB)
                            == Level.ExplosionInteraction.MOB,
                    "A spell explosion centred outside the zone keeps its interaction");
            // The same block breaks for the player whose toggle is on, which shows the zone has no
            // effect 8 blocks out.
            helper.m_246336_(SpellTerrainDestructionHelper.destroyBlock(level, abs, false, on, on),
                    "A player with the toggle on must break terrain outside the zone");
            helper.m_177341_(Blocks.f_50069_, outside);

            // 服务器硬锁赢过区外放行。
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, true);
            // The stone is placed again because the previous call broke it.
            helper.m_177245_(outside, Blocks.f_50069_);
            // Even with the toggle on and the block outside the zone, turning on the hard lock
            // must refuse the break.
            helper.m_277053_(SpellTerrainDestructionHelper.destroyBlock(level, abs, false, on, on),
                    "The global hard lock must still win outside the zone");
            helper.m_177208_(Blocks.f_50069_, outside);
            helper.m_177412_();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * The check is a squared 2D distance compared with radius², and the boundary counts as inside.
     * With radius 6, radius² is 36. Offsets of (6,0) give 36 and are inside; (7,0) gives 49 and is
     * outside; (4,4) gives 32 and is inside; (5,4) gives 41 and is outside. The Y value never
     * counts.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 60
    )
    public static void boundaryIsInclusiveAndIgnoresHeight(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.m_177100_();
            // 2D、闭区间、不限高。
            helper.m_246336_(protectedAt(helper, 16, 2, 16), "The centre is protected");
            helper.m_246336_(protectedAt(helper, 22, 2, 16), "dx=6 on a radius-6 zone is inclusive");
            helper.m_277053_(protectedAt(helper, 23, 2, 16), "dx=7 is outside");
            helper.m_246336_(protectedAt(helper, 20, 2, 20), "dx=4,dz=4 (32 <= 36) is inside");
            helper.m_277053_(protectedAt(helper, 21, 2, 20), "dx=5,dz=4 (41 > 36) is outside");
            // Y=14 and Y=0 give the same result as Y=2 at the centre, which proves height is
            // ignored.
            helper.m_246336_(protectedAt(helper, 16, 14, 16), "Height above the centre is ignored");
            helper.m_246336_(protectedAt(helper, 16, 0, 16), "Height below the centre is ignored");

            // 连续坐标按 floor 与方块空间对齐（询问点可落在边界方块内部）。
            BlockPos edge = helper.m_177449_(new BlockPos(22, 2, 16));
            BlockPos beyond = helper.m_177449_(new BlockPos(23, 2, 16));
            // edge.x+0.9 floors to column 22 (dx=6), so the point is inside. The same point
            // measured as a continuous value would be 6.9 from the centre, and 6.9² ≈ 47.6 > 36
            // would put it outside. This check therefore proves the code floors the coordinate.
            helper.m_246336_(SpawnTerrainProtectionHandler.isProtected(level,
                            new Vec3(edge.m_123341_() + 0.9, 40.0, edge.m_123343_() + 0.5)),
                    "A continuous position inside the edge block floors to the edge block");
            // beyond.x+0.1 floors to column 23 (dx=7), so the point is outside, even at a Y far
            // below the template.
            helper.m_277053_(SpawnTerrainProtectionHandler.isProtected(level,
                            new Vec3(beyond.m_123341_() + 0.1, -20.0, beyond.m_123343_() + 0.5)),
                    "A continuous position just past the edge is outside");

            // 半径 0 = 区域不启用。
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_RADIUS, 0);
            // A radius of 0 does not protect even the centre block itself.
            helper.m_277053_(protectedAt(helper, 16, 2, 16), "Radius 0 disables the zone");
            // appliesTo reports false for the whole level, not merely a miss at each position.
            helper.m_277053_(SpawnTerrainProtectionHandler.appliesTo(level),
                    "Radius 0 means the zone does not apply at all");
            helper.m_177412_();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * Walks through the settings that can turn the zone off: the master switch, a dimension pin,
     * an unparsable dimension id, and world-spawn centring.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 60
    )
    public static void disabledOrOtherDimensionLeavesSpawnUnprotected(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.m_177100_();
            BlockPos abs = helper.m_177449_(CENTER.m_7494_());
            helper.m_246336_(SpawnTerrainProtectionHandler.isProtected(level, abs), "Armed zone protects");

            // 总开关关：任何维度都不启用。
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_ENABLED, false);
            helper.m_277053_(SpawnTerrainProtectionHandler.isProtected(level, abs),
                    "The master switch off leaves everything unprotected");
            // The switch is turned back on so that the next checks isolate the dimension rule
            // alone.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_ENABLED, true);

            // 维度不匹配：该区域只保护配置维度。
            String other = level.m_46472_().equals(Level.f_46428_)
                    ? Level.f_46429_.m_135782_().toString()
                    : Level.f_46428_.m_135782_().toString();
            // Whichever of the two level constants the test level is not gets chosen, so the pin
            // always names a different dimension from the current one.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_DIMENSION, other);
            helper.m_277053_(SpawnTerrainProtectionHandler.isProtected(level, abs),
                    "A zone pinned to another dimension does not protect this one");

            // 维度 ID 解析失败时回退到主世界；只有当前维度是主世界时才受保护。
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_DIMENSION,
                    "not a dimension id!!");
            // After the fallback, the zone can only match if the test is running in the f_46428_
            // level itself.
            boolean expectFallback = level.m_46472_().equals(Level.f_46428_);
            // The comparison uses the resolved key, so this holds in any test dimension.
            helper.m_246336_(SpawnTerrainProtectionHandler.protectedDimension().equals(Level.f_46428_),
                    "An unparsable dimension id falls back to the overworld");
            helper.m_246336_(SpawnTerrainProtectionHandler.isProtected(level, abs) == expectFallback,
                    "The overworld fallback protects exactly when this level is the overworld");

            // 世界出生点模式：区域中心跟随 getSharedSpawnPos。
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_DIMENSION,
                    level.m_46472_().m_135782_().toString());
            // The dimension is reset to the current level first; otherwise a mismatch would hide
            // whether the centre follows spawn.
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_USE_WORLD_SPAWN, true);
            BlockPos spawn = level.m_220360_();
            helper.m_246336_(SpawnTerrainProtectionHandler.center(level).equals(spawn),
                    "World-spawn mode centres the zone on getSharedSpawnPos");
            // The spawn position may lie far from the template, yet it is protected because it is
            // the centre in this mode.
            helper.m_246336_(SpawnTerrainProtectionHandler.isProtected(level, spawn),
                    "The world spawn block itself is protected in world-spawn mode");
            helper.m_177412_();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * Radius 3 around x=16: columns 17..19 are within 3 (inside) and 20..22 are not (outside). A
     * blast centred over column 20 reaches both sides. Inside the marker scope it must remove
     * blocks at 20 and 21 while 18 and 19 survive.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 60
    )
    public static void spellExplosionOnlyLosesBlocksInsideTheZone(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            // 半径 3：17..19 列在区域内，20..22 列在区域外。
            armZone(helper, 3);
            ServerLevel level = helper.m_177100_();
            for (int x = 17; x <= 22; x++) {
                helper.m_177245_(new BlockPos(x, 2, 16), Blocks.f_50493_);
            }
            Vec3 centre = helper.m_177227_(new Vec3(20.0, 3.5, 16.5));
            // 断言标记在作用域内确实生效。
            try (SpellExplosionMarker.Scope ignored = SpellExplosionMarker.spellExplosion()) {
                helper.m_246336_(SpellExplosionMarker.hasActiveSpellExplosion(),
                        "The marker must report an active spell explosion inside its scope");
                // No source entity is passed, so only the marker scope, and not who caused the
                // blast, identifies this as a spell explosion.
                level.m_254849_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, 2.5F,
                        Level.ExplosionInteraction.BLOCK);
            }
            // Once the scope has closed, the marker must report inactive again.
            helper.m_277053_(SpellExplosionMarker.hasActiveSpellExplosion(),
                    "The marker must clear when the scope closes");
            // 区域内的方块保留，区域外的方块被炸掉。
            helper.m_177208_(Blocks.f_50493_, new BlockPos(19, 2, 16));
            helper.m_177208_(Blocks.f_50493_, new BlockPos(18, 2, 16));
            helper.m_177341_(Blocks.f_50493_, new BlockPos(20, 2, 16));
            helper.m_177341_(Blocks.f_50493_, new BlockPos(21, 2, 16));
            helper.m_177412_();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * The same blast with no open marker scope must remove column 19 inside the zone. The guard
     * depends on the marker, not on where the blast happens.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 60
    )
    public static void nonSpellExplosionIsNotFilteredByTheZone(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, 3);
            ServerLevel level = helper.m_177100_();
            for (int x = 17; x <= 22; x++) {
                helper.m_177245_(new BlockPos(x, 2, 16), Blocks.f_50493_);
            }
            Vec3 centre = helper.m_177227_(new Vec3(20.0, 3.5, 16.5));
            // 作用域之外的爆炸不算法术爆炸，区域守卫不过滤它。
            helper.m_277053_(SpellExplosionMarker.hasActiveSpellExplosion(),
                    "Precondition: no spell explosion scope is open");
            // No source and no scope, so nothing identifies this blast as a spell explosion.
            level.m_254849_(null, centre.f_82479_, centre.f_82480_, centre.f_82481_, 2.5F,
                    Level.ExplosionInteraction.BLOCK);
            // Column 19 is inside the radius-3 zone and is still destroyed.
            helper.m_177341_(Blocks.f_50493_, new BlockPos(19, 2, 16));
            helper.m_177341_(Blocks.f_50493_, new BlockPos(20, 2, 16));
            helper.m_177412_();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * The assertions assume a 100-tick gap. A hint at 1000 allows the next one at 1100, and the
     * hints at 1050 and 1099 are refused. Those refused calls must not reset the timer; if they
     * did, the call at 1100 would fall within 100 of 1099 and be suppressed too.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 60
    )
    public static void casterHintIsRateLimitedPerPlayer(GameTestHelper helper) {
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.m_177100_();
            SpawnTerrainProtectionHandler.clearForGameTest();
            UUID a = UUID.fromString("00000000-0000-0000-0000-000000015324");
            UUID b = UUID.fromString("00000000-0000-0000-0000-000000015325");
            long interval = 100L;

            helper.m_246336_(SpawnTerrainProtectionHandler.shouldNotify(a, 1_000L), "First hint goes out");
            helper.m_277053_(SpawnTerrainProtectionHandler.shouldNotify(a, 1_000L + interval / 2),
                    "A second hint inside the interval is suppressed");
            helper.m_277053_(SpawnTerrainProtectionHandler.shouldNotify(a, 1_000L + interval - 1),
                    "One tick before the interval ends is still suppressed");
            helper.m_246336_(SpawnTerrainProtectionHandler.shouldNotify(a, 1_000L + interval),
                    "The interval boundary allows the next hint");
            // Player b asks at the same tick where a was just allowed and still gets through, so
            // each UUID keeps its own timestamp.
            helper.m_246336_(SpawnTerrainProtectionHandler.shouldNotify(b, 1_000L + interval),
                    "Another player has an independent budget");

            // 清表后预算重置。
            SpawnTerrainProtectionHandler.clearForGameTest();
            // Tick 1100 was already used by a, yet the call succeeds, which shows clearForGameTest
            // drops the stored timestamps.
            helper.m_246336_(SpawnTerrainProtectionHandler.shouldNotify(a, 1_000L + interval),
                    "Clearing the table (server stop) resets the budget");

            // notifyRefused 对 null 施法者与关闭提示都不得抛出。
            ServerPlayer caster = caster(helper, "00000000-0000-0000-0000-000000015326",
                    "SpawnGuardHint", new BlockPos(4, 2, 4), true);
            // None of these calls has an assertion; the check passes as long as a null caster, a
            // live caster and disabled hints all return without throwing.
            SpawnTerrainProtectionHandler.notifyRefused(level, null);
            SpawnTerrainProtectionHandler.notifyRefused(level, caster);
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_NOTIFY_CASTER, false);
            SpawnTerrainProtectionHandler.notifyRefused(level, caster);
            helper.m_177412_();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * 法术雨点火焰弹：重载后在保护方块上完成原生命中但不点火；区外照常点火；
     * 未标记的普通火焰弹仍可点燃；实体命中不受影响。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 60
    )
    public static void spellRainIgnitionHonorsTargetZoneAndSurvivesReload(GameTestHelper helper) {
        // A marked rain child is saved to NBT and loaded into a plain NativeRainProbe. Any marking
        // the probe has therefore comes from the saved tag alone.
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.m_177100_();
            BlockPos at = helper.m_177449_(CENTER);
            // A rain child with no owner, spawned above the centre and moving straight down.
            SmallFireball child = GreatFireballEntity.createRainChildForGameTest(level, null,
                    Vec3.m_82512_(at.m_7494_()), new Vec3(0.0, -1.0, 0.0));
            CompoundTag saved = new CompoundTag();
            child.m_20240_(saved);
            NativeRainProbe loaded = new NativeRainProbe(level);
            loaded.m_20258_(saved);
            // Points at the top face of the centre block, where a successful hit would place fire
            // in the air cell above.
            BlockHitResult blockHit = new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at,
                    false);
            // Stone for the hit and air above it, so placing fire would be possible if protection
            // allowed it.
            level.m_7731_(at, Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(at.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            // The impact event must not be cancelled. Protection acts only on fire placement, so
            // the native and shield handling still runs.
            helper.m_277053_(ForgeEventFactory.onProjectileImpact(loaded, blockHit),
                    "Protected block contact must reach the normal native/shield callbacks");
            // 先断言命中事件未被取消，再执行原生命中。
            loaded.hit(blockHit);
            // The probe must be removed, showing the impact finished, while the cell above stays
            // air.
            helper.m_246336_(loaded.m_213877_()
                            && level.m_8055_(at.m_7494_()).m_60795_(),
                    "Reloaded spell rain completes native impact without protected fire placement");

            // This probe never loads the tag, so it carries no spell mark and ignites the same
            // protected cell.
            NativeRainProbe vanilla = new NativeRainProbe(level);
            vanilla.hit(blockHit);
            helper.m_246336_(level.m_8055_(at.m_7494_()).m_60713_(Blocks.f_50083_),
                    "Unmarked vanilla blaze projectiles still ignite inside the spell protection zone");
            // Resets the cell above the centre to air after the vanilla check.
            level.m_7731_(at.m_7494_(), Blocks.f_50016_.m_49966_(), 2);

            // Eight blocks from the centre, beyond the radius of 6.
            BlockPos outside = at.m_122030_(8);
            level.m_7731_(outside, Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(outside.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
            BlockHitResult outsideHit = new BlockHitResult(Vec3.m_82512_(outside), Direction.UP,
                    outside, false);
            NativeRainProbe outsideRain = new NativeRainProbe(level);
            // The outside probe is also loaded from the marked tag, so the only difference from
            // the first probe is where it hits.
            outsideRain.m_20258_(saved);
            // 区外的已标记雨点照常点火。
            outsideRain.hit(outsideHit);
            helper.m_246336_(level.m_8055_(outside.m_7494_()).m_60713_(Blocks.f_50083_),
                    "Marked spell rain still ignites outside the zone");
            level.m_7731_(outside.m_7494_(), Blocks.f_50016_.m_49966_(), 2);

            // The pig stands at the centre, inside the zone, to show that hitting an entity
            // ignores terrain protection.
            Pig target = new Pig(EntityType.f_20510_, level);
            target.m_6034_(at.m_123341_(), at.m_123342_(), at.m_123343_());
            float health = target.m_21223_();
            NativeRainProbe entityRain = new NativeRainProbe(level);
            entityRain.m_20258_(saved);
            EntityHitResult entityHit = new EntityHitResult(target);
            // Entity impacts must not be cancelled by the zone.
            helper.m_277053_(ForgeEventFactory.onProjectileImpact(entityRain, entityHit),
                    "Protection must not cancel entity hits");
            entityRain.hit(entityHit);
            // Both the health loss and the burning come from the native impact.
            helper.m_246336_(target.m_21223_() < health && target.m_6060_(),
                    "Native entity damage and burning must still happen inside the zone");
            // Removes every probe and the pig so nothing from this test stays behind.
            child.m_146870_();
            vanilla.m_146870_();
            target.m_146870_();
            entityRain.m_146870_();
            outsideRain.m_146870_();
            helper.m_177412_();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * 被标记为法术抛出物的下落方块不得落在保护区内，重载后标记仍然生效；
     * 区外的抛出物与未标记的下落方块正常落地。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 2,
            m_177042_ = 60
    )
    public static void fallingSpellDebrisCannotLandInsideProtectedZone(GameTestHelper helper) {
        // Three cells, each with stone below and air at and above. Cell 0 is the centre (marked
        // and reloaded), cell 1 is 9 blocks away and outside the zone (marked), and cell 2 is 2
        // blocks away and inside (unmarked). Only cell 0 must end up empty.
        ConfigSnapshot snapshot = ConfigSnapshot.take();
        try {
            armZone(helper, RADIUS);
            ServerLevel level = helper.m_177100_();
            BlockPos at = helper.m_177449_(CENTER);
            BlockPos[] cells = {at, at.m_122030_(9), at.m_122025_(2)};
            for (int i = 0; i < cells.length; i++) {
                BlockPos cell = cells[i];
                level.m_7731_(cell.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 2);
                level.m_7731_(cell.m_7494_(), Blocks.f_50016_.m_49966_(), 2);
                // The falling block starts one cell above its target so that it has to fall before
                // it lands.
                FallingBlockEntity falling = FallingBlockEntity.m_201971_(level, cell.m_7494_(),
                        Blocks.f_49992_.m_49966_());
                falling.f_31943_ = false;
                // Only the first two cells get the spell-ejecta mark, so cell 2 stands in for
                // ordinary sand inside the zone.
                if (i < 2) {
                    SpawnTerrainProtectionHandler.markSpellEjecta(falling);
                }
                // For cell 0 the entity is saved, discarded and rebuilt from the tag before it is
                // added. The refusal then relies on the mark surviving the reload.
                if (i == 0) {
                    CompoundTag saved = falling.m_20240_(new CompoundTag());
                    falling.m_146870_();
                    falling = EntityType.f_20450_.m_20615_(level);
                    falling.m_20258_(saved);
                    level.m_7967_(falling);
                }
                // The entity is ticked by hand for at most 60 ticks and stops as soon as it is
                // removed, which is how a landing ends.
                for (int tick = 0; tick < 60 && !falling.m_213877_(); tick++) {
                    falling.m_8119_();
                }
                // The message records the position, velocity, ground flag and cell state, to show
                // where a landing that never finished got stuck.
                helper.m_246336_(falling.m_213877_(),
                        "Falling block must finish its real landing: i=" + i + " pos="
                                + falling.m_20182_() + " expected=" + cell + " velocity="
                                + falling.m_20184_() + " ground=" + falling.m_20096_()
                                + " state=" + level.m_8055_(cell));
                // Cell 0 must stay air, which means the block was refused. Cells 1 and 2 must hold
                // the sand block.
                helper.m_246336_(i == 0 ? level.m_8055_(cell).m_60795_()
                                : level.m_8055_(cell).m_60713_(Blocks.f_49992_),
                        "Only protected spell ejecta is refused; outside debris and vanilla sand still land: " + i);
                falling.m_146870_();
                // Clears the cell so the next iteration, or a later test, does not see the landed
                // block.
                level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 2);
            }
            helper.m_177412_();
        } finally {
            snapshot.restore();
        }
    }

    /**
     * A plain SmallFireball whose hit method calls the protected superclass impact handler
     * directly. Tests can feed it a chosen HitResult without moving the projectile or ticking it.
     */
    private static final class NativeRainProbe extends SmallFireball {
        NativeRainProbe(ServerLevel level) {
            super(level, 0.0D, 0.0D, 0.0D, 0.0D, -1.0D, 0.0D);
        }

        void hit(HitResult hit) {
            super.m_6532_(hit);
        }
    }

    /**
     * Runs after the glacier batch. Cleanup is in try and restore is in finally, so a cleanup
     * failure still restores the config. Both fields are set to null, so when the test's last
     * callback has already called this, the batch hook does nothing.
     */
    @AfterBatch(m_177036_ = "spawnGlacierIntegration0239")
    public static void restoreIntegrationConfig(ServerLevel level) {
        try {
            if (glacierCaster != null) {
                GlacierBurialGameTestFixtures.cleanup(level, glacierCaster);
            }
        } finally {
            glacierCaster = null;
            if (glacierConfig != null) {
                glacierConfig.restore();
            }
            glacierConfig = null;
        }
    }

    /**
     * 冰封：保护区内装满的箱子与告示牌在冻结和融化全程保持原样，区外探针真实冻结，
     * 且没有物品溢出。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = "spawnGlacierIntegration0239",
            m_177047_ = 2,
            m_177042_ = 240
    )
    public static void glacierZonePreservesFullContainersAndSignsThroughThaw(GameTestHelper helper) {
        // The snapshot is kept in a static field rather than a local, because restoring happens in
        // a later callback or in the batch hook, not in a finally here.
        glacierConfig = ConfigSnapshot.take();
        ServerLevel level = GlacierBurialGameTestFixtures.prepare(helper);
        glacierCaster = GlacierBurialGameTestFixtures.player(helper, level, "00000000-0000-0000-0000-000000023901",
                "SpawnGlacier", GlacierBurialGameTestFixtures.CASTER_LOCAL, Realm.BODY_INTEGRATION, 100_000L);
        ServerPlayer player = glacierCaster;
        // The caster's toggle is on, so outside the zone the storm really may freeze blocks.
        CultivationCapability.get(player).orElseThrow().setSpellTerrainDestructionEnabled(true);
        // 把区域中心移到受保护的探针上。
        armZone(helper, 3);
        BlockPos protectedCenter = helper.m_177449_(new BlockPos(16, 2, 20));
        setCenter(protectedCenter.m_123341_(), protectedCenter.m_123343_());

        BlockPos[] chests = {protectedCenter, helper.m_177449_(new BlockPos(20, 2, 16))};
        BlockPos[] signs = {protectedCenter.m_122025_(2), helper.m_177449_(new BlockPos(22, 2, 16))};
        CompoundTag[] chestTags = new CompoundTag[2];
        CompoundTag[] signTags = new CompoundTag[2];
        for (int n = 0; n < 2; n++) {
            level.m_7731_(chests[n], Blocks.f_50087_.m_49966_(), 2);
            ChestBlockEntity chest = (ChestBlockEntity) level.m_7702_(chests[n]);
            // All 27 slots are filled with alternating items, counts 1..27 and distinct custom
            // names. Any change to an item, its count, its slot or its NBT then shows up in the
            // tag comparison.
            for (int slot = 0; slot < 27; slot++) {
                ItemStack item = new ItemStack(slot % 2 == 0 ? Items.f_42415_ : Items.f_42417_, slot + 1);
                item.m_41714_(Component.m_237113_("guard-slot-" + slot));
                chest.m_6836_(slot, item);
            }
            // The block entity's full saved tag is the exact baseline that assertExactBlocks
            // compares against.
            chestTags[n] = chest.m_187480_();
            // Stone under each sign gives it support before the sign is placed.
            level.m_7731_(signs[n].m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(signs[n], Blocks.f_50095_.m_49966_(), 2);
            SignBlockEntity sign = (SignBlockEntity) level.m_7702_(signs[n]);
            // Writes all four lines on both faces, so losing either face or any line changes the
            // saved tag.
            for (int line = 0; line < 4; line++) {
                sign.m_276956_(sign.m_277142_().m_276913_(line,
                        Component.m_237113_("front-" + line)), true);
                sign.m_276956_(sign.m_277159_().m_276913_(line,
                        Component.m_237113_("back-" + line)), false);
            }
            signTags[n] = sign.m_187480_();
        }

        // The storm is cast and then driven through its channel, using the same path a player
        // would.
        GlacierBurialEntity storm = GlacierBurialGameTestFixtures.castAndBeginChannel(helper, player);
        GlacierBurialGameTestFixtures.driveChannel(helper, player);
        // At tick 45 the protected probes must be untouched and never recorded in the storm's
        // ledger. The outside probes must be recorded and the chest replaced.
        helper.m_177306_(45L, () -> {
            helper.m_246336_(storm.radius() > 6.0D, "Real storm must expand over all probes");
            assertExactBlocks(helper, chests[0], signs[0], chestTags[0], signTags[0]);
            helper.m_246336_(!storm.hasActiveLedgerEntryForGameTest(chests[0])
                            && !storm.hasActiveLedgerEntryForGameTest(signs[0]),
                    "Protected block entities never enter ledger");
            helper.m_246336_(storm.hasActiveLedgerEntryForGameTest(chests[1])
                            && storm.hasActiveLedgerEntryForGameTest(signs[1])
                            && !level.m_8055_(chests[1]).m_60713_(Blocks.f_50087_),
                    "Outside probes must really freeze");
            // 解除引导后把半径扩大，融化期间所有探针都处在保护区内。
            GlacierBurialHandler.releasePlayerChannel(player,
                    CultivationCapability.get(player).orElseThrow());
            ModCommonConfig.overrideForGameTest(ModCommonConfig.SPAWN_SPELL_TERRAIN_PROTECTION_RADIUS, 100);
        });
        // By tick 170 the storm must be gone and all four probes must match their baselines
        // exactly. There must be no dropped items within 10 blocks of the protected centre.
        helper.m_177306_(170L, () -> {
            helper.m_246336_(storm.m_213877_(), "Gradual melt must finish");
            for (int n = 0; n < 2; n++) {
                assertExactBlocks(helper, chests[n], signs[n], chestTags[n], signTags[n]);
            }
            helper.m_246336_(level.m_45976_(ItemEntity.class,
                    new AABB(protectedCenter).m_82400_(10.0D)).isEmpty(), "No inventory spills");
            // Config is restored before the test passes, so the batch hook that runs later finds
            // null fields and does nothing.
            restoreIntegrationConfig(level);
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS glacierzonepreservesfullcontainersandsignsthroughthaw");
            helper.m_177412_();
        });
    }

    /**
     * The instanceof patterns fail if the block entity is missing or of another type. Tag equality
     * then requires every field to match. When no sign entity exists, the failure message shows
     * the block state instead of a tag.
     */
    private static void assertExactBlocks(GameTestHelper helper, BlockPos chest, BlockPos sign,
            CompoundTag chestTag, CompoundTag signTag) {
        ServerLevel level = helper.m_177100_();
        helper.m_246336_(level.m_7702_(chest) instanceof ChestBlockEntity c
                        && chestTag.equals(c.m_187480_()),
                "Every chest slot and item NBT must survive");
        helper.m_246336_(level.m_7702_(sign) instanceof SignBlockEntity s
                        && signTag.equals(s.m_187480_()),
                "Both sign faces and all metadata must survive: expected=" + signTag
                        + " actual=" + (level.m_7702_(sign) == null ? level.m_8055_(sign)
                        : level.m_7702_(sign).m_187480_()));
    }
}
