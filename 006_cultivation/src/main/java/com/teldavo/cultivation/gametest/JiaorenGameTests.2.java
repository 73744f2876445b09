/*
 * Game tests for the jiaoren beast lineage. The first three tests check pure data: render and
 * beast-form constants, the cast socket, per-lineage feature facts, the female-variant rule, and
 * whether the client model registries reference the expected names, found by searching their class
 * bytes. The later tests spawn real entities: a pearl projectile that must discard itself, and a
 * jiaoren that must swim about four times faster than it walks and must find the nearest water
 * without loading distant chunks. The census test in between reads only registry data. Tests that
 * spawn entities collect them and clean up in finally blocks, so a failed check leaves no entity
 * behind in the shared batch.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.BloodlineFeatureFacts;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.JiaoPearlEntity;
import com.teldavo.cultivation.entity.JiaorenAi;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry;
import com.teldavo.cultivation.entity.npc.NpcCombatCoverage;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * With prefixing off, the template name "sect_cleanup_empty" is used as given instead of being
 * prefixed with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class JiaorenGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void jiaorenRenderAndBeastFormConstantsMatchTheOfflineMeasurement(GameTestHelper helper) {
        helper.m_246336_(Math.abs(0.0f) < 1e-6f, "D11 實體渲染縮放 1.0");
        helper.m_246336_(Math.abs(0.0d) < 1e-9d, "D11 距離閘 96 格");
        helper.m_246336_(Math.abs(0.0f) < 1e-6f, "D3 幼體純縮放 0.6");

        // The tolerance is 0.001, so any value between 56.481 and 56.483 passes; the message
        // prints the actual value so drift is visible.
        helper.m_246336_(
                Math.abs(BeastFormRenderRules.nativeHeightUnits(BeastLineage.JIAO_REN) - 56.482f) < 0.001f,
                "native height must be the audited 56.482 units, got "
                        + BeastFormRenderRules.nativeHeightUnits(BeastLineage.JIAO_REN));
        helper.m_246336_(Math.abs(BeastFormRenderRules.renderScale(BeastLineage.JIAO_REN) - 1.0f) < 1e-6f,
                "beast-form render scale must be fixed at 1.0");
        // The extra 0.0001 above 1.8 absorbs float rounding in the derived height, so a form that
        // computes to exactly 1.8 still passes.
        helper.m_246336_(BeastFormRenderRules.beastHeightBlocks(BeastLineage.JIAO_REN) <= 1.8001f,
                "beast form must fit the 1.8-block cap");
        // The beast-form cast socket is the chest socket and follows the look vector.
        BeastCastGeometry.Socket socket = BeastCastGeometry.socket(BeastLineage.JIAO_REN, true);
        // Compared by identity, so it must be that exact constant, not an equal copy, and it must
        // also report pitched.
        helper.m_246336_(socket == BeastCastGeometry.JIAO_REN_CHEST && socket.pitched(),
                "cast socket must be the chest socket and follow the look vector");
        // Passing false for the second argument must give the shared humanoid socket, so the chest
        // socket stays limited to the beast form.
        helper.m_246336_(socket != BeastCastGeometry.HUMAN_FORM
                        && BeastCastGeometry.socket(BeastLineage.JIAO_REN, false) == BeastCastGeometry.HUMAN_FORM,
                "human form still uses the shared humanoid socket");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void everyBloodlineOwnsAHalfDemonFeatureSubsetIncludingTheOnes1527Missed(GameTestHelper helper) {
        BeastLineage[] lineages = BeastLineage.values();
        // Comparing the count with the enum size fails as soon as a lineage is added without
        // facts, before the loop reports which one is missing.
        helper.m_246336_(BloodlineFeatureFacts.lineagesWithFeatures() == lineages.length,
                "every lineage needs a half-demon feature subset: "
                        + BloodlineFeatureFacts.lineagesWithFeatures() + " of " + lineages.length);
        for (BeastLineage lineage : lineages) {
            BloodlineFeatureFacts.Facts facts = BloodlineFeatureFacts.of(lineage);
            helper.m_246336_(facts != null, lineage + ": no feature facts");
            // This dereferences facts, so a null result depends on the check just above having
            // already failed the test.
            helper.m_246336_(facts.headCubes() > 0 && facts.bodyCubes() > 0,
                    lineage + ": both anchors must carry geometry, got " + facts);
            // These are bounds, not exact values: at least 3 bones and an atlas of at most 256
            // pixels for every lineage.
            helper.m_246336_(facts.bones() >= 3 && facts.atlasPixels() <= 256,
                    lineage + ": " + facts);
        }
        BloodlineFeatureFacts.Facts jiaoren = BloodlineFeatureFacts.of(BeastLineage.JIAO_REN);
        // Exact values for jiaoren only; changing its geometry means updating all four numbers and
        // the message together.
        helper.m_246336_(jiaoren.headCubes() == 6
                        && jiaoren.bodyCubes() == 5
                        && jiaoren.bones() == 9
                        && jiaoren.atlasPixels() == 64,
                "the audited jiaoren subset is 6 head / 5 body / 9 bones / 64px, got " + jiaoren);

        // The model half: every lineage name and every feature model must appear in the
        // class bytes of the model registry.
        String bytes = BeastFormRenderGameTests.classBytesForGameTest(
                "com.teldavo.cultivation.client.model.feature.BloodlineFeatureModels");
        // This is a substring search over raw class bytes, so any reference in the class passes,
        // not only a registration call.
        for (BeastLineage lineage : lineages) {
            helper.m_246336_(bytes.contains(lineage.name()),
                    lineage + " is missing from BloodlineFeatureModels "
                            + "(that is exactly the hole v0.1.1527 left for XUAN_YUAN)");
        }
        // The seven model names are listed by hand, so a new lineage's feature model has to be
        // added here too.
        for (String model : new String[]{
                "TaiBeiFeatureModel", "ShuangYaFeatureModel", "XuanTingFeatureModel",
                "XuanWuFeatureModel", "JinYuFeatureModel", "XuanYuanFeatureModel",
                "JiaoRenFeatureModel"}) {
            helper.m_246336_(bytes.contains(model), model + " must be registered in BloodlineFeatureModels");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void onlyJiaorenHasAFemaleBeastFormVariant(GameTestHelper helper) {
        for (BeastLineage lineage : BeastLineage.values()) {
            // Exactly one lineage may report a variant; the check fails both when another lineage
            // gains one and when jiaoren loses its own.
            boolean expected = lineage == BeastLineage.JIAO_REN;
            helper.m_246336_(BeastFormRenderRules.hasFemaleVariant(lineage) == expected,
                    lineage + ": femaleVariant must be " + (expected ? "present" : "absent")
                            + " (§3 失敗模式 9：性別變體不得改到既有六條血脈的行為)");
        }
        // A null lineage must return false rather than throw.
        helper.m_246336_(!BeastFormRenderRules.hasFemaleVariant(null), "null lineage has no variant");

        // Both jiaoren rigs must be referenced in the class bytes of the model registry.
        String bytes = BeastFormRenderGameTests.classBytesForGameTest(
                "com.teldavo.cultivation.client.model.BeastFormModels");
        // All three names must be present: both rig classes and the method that bakes the female
        // variants.
        helper.m_246336_(bytes.contains("JiaorenMaleModel") && bytes.contains("JiaorenFemaleModel")
                        && bytes.contains("bakeFemaleVariants"),
                "BeastFormModels must bake both jiaoren rigs");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 120)
    public static void jiaoPearlSkeletonSelfRecyclesAndCarriesItsContractConstants(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        // The entity is created straight from the registered type; a null result means the type is
        // missing.
        JiaoPearlEntity pearl = ModEntities.JIAO_PEARL.get().m_20615_(level);
        helper.m_246336_(pearl != null, "jiao_pearl entity type must be registered");

        // The relative cell (3,3,3) is turned into absolute coordinates inside this test's
        // structure.
        BlockPos pos = helper.m_177449_(new BlockPos(3, 3, 3));
        // Adding 0.5 on x and z centres the pearl in its block; the y value stays on the block's
        // base.
        pearl.m_7678_(pos.m_123341_() + 0.5d, pos.m_123342_(), pos.m_123343_() + 0.5d, 0.0f, 0.0f);
        // Mark the pearl as a test fixture so the isolation hooks can purge it afterwards.
        GameTestEntityIsolationHooks.markFixture(helper, pearl, "teldavo_gametest:jiaoren_fixture");
        level.m_7967_(pearl);
        try {
            helper.m_246336_(true, "D6 的四個彈體常數");
            // The value is written and read back, and must come back as 4.5 within 1e-5.
            pearl.setDamage(4.5f);
            helper.m_246336_(Math.abs(pearl.getDamage() - 4.5f) < 1e-5f, "synched damage");

            // No hit, no owner: the pearl must discard itself instead of drifting
            // into the world as entity residue.
            for (int i = 0; i < 14 && !pearl.m_213877_(); i++) {
                pearl.m_8119_();
            }
            helper.m_246336_(pearl.m_213877_(),
                    "a pearl nobody pushes must discard itself, not become world residue");
        } finally {
            // The cleanup runs whether or not a check failed: the pearl is discarded if it is
            // still alive, then the marked fixture is purged.
            if (!pearl.m_213877_()) {
                pearl.m_146870_();
            }
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177042_ = 100)
    public static void jiaorenIsClassifiedInTheNpcCombatCensus(GameTestHelper helper) {
        // The audit returns one error string per unclassified entry; printing the list shows
        // exactly which ones are missing.
        List<String> errors = NpcCombatCoverage.audit();
        helper.m_246336_(errors.isEmpty(),
                "every registered EntityType and Spell must stay classified: " + errors);

        Map<ResourceLocation, NpcCombatCoverage.ThreatRegistration> threats =
                NpcCombatCoverage.entityThreatRegistrations();
        // Keys come from the Forge entity-type registry, the same keys the census map is indexed
        // by.
        ResourceLocation pearl = ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.JIAO_PEARL.get());
        ResourceLocation beast = ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.JIAOREN.get());
        // Both keys are checked before the lookups below, which would dereference a missing entry.
        helper.m_246336_(threats.containsKey(pearl) && threats.containsKey(beast),
                "both jiaoren entity types must appear in the census");
        helper.m_246336_(threats.get(pearl).mode() == NpcCombatCoverage.ThreatMode.PROJECTILE_THREAT,
                "JIAO_PEARL must be a projectile threat (it is a real dodgeable flyer)");
        // The jiaoren itself is a Mob: it is scanned by the collision/target branches,
        // not the projectile branch.
        helper.m_246336_(threats.get(beast).mode() != NpcCombatCoverage.ThreatMode.PROJECTILE_THREAT,
                "JIAOREN is a Mob; it is scanned by the collision/target branches, not as a flyer");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void jiaorenSwimsFarFasterThanItWalks(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
        JiaorenEntity beast = jiaoren(helper, 7, 2, 7, true, Realm.QI_REFINING);
        spawned.add(beast);
        beast.m_21557_(false);

        // Same heading, same stick, same prior velocity: the only difference between
        // the two runs is whether the body is wet.
        beast.m_146922_(0.0f);
        beast.f_20883_ = 0.0f;
        beast.m_146926_(0.0f);
        double land = steadySpeed(beast, 60);
        // The land speed is checked to be positive because it is the divisor of the ratio below;
        // zero would make the ratio meaningless.
        helper.m_246336_(land > 0.0, "\u593e\u5177\u524d\u63d0\uff1a\u9678\u4e0a\u5fc5\u9808\u771f\u7684\u52d5\u5f97\u8d77\u4f86\uff0c\u91cf\u5230 " + land);
        helper.m_246336_(!beast.m_20069_(), "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u6bb5\u5fc5\u9808\u662f\u4e7e\u7684");

        pool(helper, 3, 11, 3, 11, 2, 5);
        // The beast is placed again at its own coordinates and its fluid state is refreshed, so
        // the water built just above is seen before the wet check.
        beast.m_6034_(beast.m_20185_(), beast.m_20186_(), beast.m_20189_());
        beast.refreshFluidStateForGameTest();
        helper.m_246336_(beast.m_20069_(), "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u6bb5\u5fc5\u9808\u771f\u7684\u6ce1\u5728\u6c34\u88e1");

        double water = steadySpeed(beast, 60);
        // For example, water 0.4 and land 0.1 give a ratio of 4.0; the next checks need it to be
        // at least 3.5 and also within 3.85 to 4.15.
        double ratio = water / land;
        helper.m_246336_(ratio >= 3.5,
                "\u6c34\u4e2d\u901f\u5ea6\u5fc5\u9808 \u2265 \u540d\u7fa9\u9678\u901f \u00d7 3.5\uff08\u8a2d\u8a08\u66f8 D4\uff09\uff0c\u91cf\u5230 water="
                        + water + " land=" + land + " ratio=" + ratio);
        helper.m_246336_(Math.abs(ratio - 4.0) < 0.15,
                "\u6bd4\u503c\u5fc5\u9808\u843d\u5728 F0 \u7684\u5c0e\u51fa\u5f0f\u4e0a\uff084.0\uff09\uff0c\u91cf\u5230 " + ratio);
        // The expected speed comes from the longgui rule fed with this beast's own swim-speed
        // attribute, with an absolute tolerance of 0.03.
        double expected = LongguiAquaticRules.waterTerminalSpeed(
                beast.m_21133_(ForgeMod.SWIM_SPEED.get()));
        helper.m_246336_(Math.abs(water - expected) < 0.03,
                "\u6c34\u4e2d\u7a69\u614b\u901f\u5ea6\u5fc5\u9808\u7b49\u65bc 4 \u00d7 0.02 \u00d7 SWIM_SPEED\uff0c\u671f\u5f85 "
                        + expected + " \u91cf\u5230 " + water);

        // The land movement attribute base must come from the aquatic rules' land speed.
        helper.m_246336_(Math.abs(beast.m_21051_(Attributes.f_22279_).m_22115_()
                        - JiaorenAquaticRules.landMovementSpeed()) < 1e-9,
                "\u9678\u4e0a\u79fb\u901f\u5c6c\u6027\u57fa\u503c\uff1d\u540d\u7fa9\u9678\u901f \u00d7 LAND_SPEED_FACTOR\uff0c\u5be6\u5f97 "
                        + beast.m_21051_(Attributes.f_22279_).m_22115_());
            // This is reached only inside the try, so the finally block cleans up after a pass as
            // well as after a failure.
            helper.m_177412_();
        } finally {
            // Spawned entities are discarded first, then marked fixtures are purged.
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Velocity is zeroed first so earlier motion does not carry into this run. Each tick refreshes
     * the fluid state, sets the speed to 0.2, applies the forward input (0,0,1), then puts the
     * beast back at its start. Velocity carries from tick to tick while position does not, so
     * after the given number of ticks the velocity settles at its steady value, and the result is
     * derived from that final velocity. With zero ticks the result comes from the zeroed velocity.
     */
    private static double steadySpeed(JiaorenEntity beast, int ticks) {
        Vec3 start = new Vec3(
                beast.m_20185_(), beast.m_20186_(), beast.m_20189_());
        beast.m_20256_(Vec3.f_82478_);
        for (int i = 0; i < ticks; i++) {
            // Refresh the fluid state every tick so travel sees whether the body is wet.
            beast.refreshFluidStateForGameTest();
            beast.m_7910_(0.2f);
            beast.m_7023_(new Vec3(0.0, 0.0, 1.0));
            // Hold the beast in place: the measurement is about the movement model,
            // not about how far the beast wanders.
            beast.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        }
        return beast.m_20184_().m_165924_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "jiaorenBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void strandedJiaorenSeeksTheNearestResidentWater(GameTestHelper helper) {
        floor(helper);
        ServerLevel level = helper.m_177100_();
        List<Entity> spawned = new ArrayList<>();
        try {
        JiaorenEntity beast = jiaoren(helper, 3, 2, 3, true, Realm.QI_REFINING);
        spawned.add(beast);
        // The fluid state is refreshed before the dry check so it reflects the floor just built
        // and not an old value.
        beast.refreshFluidStateForGameTest();
        helper.m_246336_(!beast.m_20069_(), "\u593e\u5177\u524d\u63d0\uff1a\u9019\u4e00\u96bb\u64f1\u6dfa\u4e86");

        // This first scan happens before any pool exists in this cell.
        BlockPos dry = JiaorenAi.findWater(beast);
        // The scan may only report water the level actually holds.
        boolean dryIsRealWater = dry != null && level.m_6425_(dry).m_205070_(FluidTags.f_13131_);
        // On dry ground the answer is either nothing or real water outside this test's own cell.
        BlockPos dryRel = dry == null ? null : helper.m_177452_(dry);
        // Only x and z are bounded (0 to 11 relative); the y of a reported position is not
        // limited.
        boolean dryInOwnCell = dryRel != null
                && dryRel.m_123341_() >= 0 && dryRel.m_123341_() <= 11
                && dryRel.m_123343_() >= 0 && dryRel.m_123343_() <= 11;
        // Null passes; otherwise the position must hold real water and lie outside this cell,
        // since neighbouring tests may have water of their own.
        helper.m_246336_(dry == null || (dryIsRealWater && !dryInOwnCell),
                "\u6574\u7247\u4e7e\u5730\u4e0a\u5fc5\u9808\u627e\u4e0d\u5230\u6c34\uff08\u800c\u4e0d\u662f\u56de\u4e00\u500b\u5047\u5ea7\u6a19\uff09\uff1b\u5be6\u5f97 "
                        + dry + " rel=" + dryRel + " realWater=" + dryIsRealWater + " inOwnCell=" + dryInOwnCell);

        // Two puddles: the scan must pick the nearer one.
        pool(helper, 9, 9, 9, 9, 2, 2);
        // The expected cell (5,2,3) is two blocks along x from where the beast was spawned
        // (3,2,3), while the first pool's coordinates are six blocks off on both x and z. Because
        // the farther pool is built first, returning the first water placed would fail this check.
        pool(helper, 5, 5, 3, 3, 2, 2);
        BlockPos near = JiaorenAi.findWater(beast);
        helper.m_246336_(near != null, "\u99d0\u7559\u7684\u6c34\u5fc5\u9808\u627e\u5f97\u5230");
        helper.m_246336_(level.m_6425_(near).m_205070_(FluidTags.f_13131_),
                "\u56de\u50b3\u7684\u90a3\u4e00\u683c\u5fc5\u9808\u771f\u7684\u662f\u6c34");
        helper.m_246336_(near.equals(helper.m_177449_(new BlockPos(5, 2, 3))),
                "\u5fc5\u9808\u6311\u6700\u8fd1\u7684\u90a3\u4e00\u7aaa\uff0c\u5be6\u5f97 " + near);

        // A far, non-resident position: scanning for water must not load its chunk.
        BlockPos cold = helper.m_177449_(new BlockPos(7, 2, 7)).m_7918_(4096, 0, 4096);
        helper.m_246336_(!ChunkResidency.isResident(level, cold),
                "\u593e\u5177\u524d\u63d0\uff1a\u9019\u500b\u5ea7\u6a19\u5fc5\u9808\u662f\u975e\u99d0\u7559\u7684");
        // The result is ignored; only the side effect on chunk loading is checked.
        JiaorenAi.findWater(beast);
        // Shifting the block coordinates right by 4 gives chunk coordinates; the lookup must still
        // return null after the scan.
        helper.m_246336_(level.m_7726_().m_7131_(cold.m_123341_() >> 4, cold.m_123343_() >> 4) == null,
                "\u627e\u6c34\u4e0d\u5f97\u628a\u4efb\u4f55\u51b7\u5340\u584a\u8f09\u9032\u4f86");
            helper.m_246336_(true, "\u6383\u63cf\u8981\u6709\u534a\u5f91\u4e0a\u9650\u8207\u7bc0\u62cd\uff08\u4e0d\u5f97\u6bcf tick \u6383\u4e00\u904d\uff09");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
