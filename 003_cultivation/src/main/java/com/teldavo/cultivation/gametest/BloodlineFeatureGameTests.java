/*
 * Game tests that check a beast-bloodline feature system from four angles: fixed per-lineage model
 * numbers, which race and form combinations may show features, a static client-side race cache,
 * and whether certain classes link client code. All four tests share one template and one batch.
 * Each one passes boolean conditions with messages to helper.m_246336_ and then calls m_177412_.
 * The cache test changes static state in ClientRaceFormCache, so it clears that state before and
 * after its checks. The class-split test reads raw class files through classBytes and searches
 * them as text for package paths.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.client.ClientRaceFormCache;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BloodlineFeatureFacts;
import com.teldavo.cultivation.cultivation.race.BloodlineFeatureRules;
import com.teldavo.cultivation.cultivation.race.Race;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** 血脈特徵模型的外觀契約。 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineFeatureGameTests {
    /**
     * All four tests use this structure name and the BATCH name below, so they run together.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "bloodlineFeatureBatch";
    private static final String FEATURE_PACKAGE = "com.teldavo.cultivation.client.model.feature.";
    /**
     * Each entry is a dotted, fully qualified name that classBytes turns into a resource path; its
     * class file must contain the text "net/minecraft/client".
     */
    private static final String[] CLIENT_ONLY = {
            FEATURE_PACKAGE + "TaiBeiFeatureModel",
            FEATURE_PACKAGE + "ShuangYaFeatureModel",
            FEATURE_PACKAGE + "XuanTingFeatureModel",
            FEATURE_PACKAGE + "XuanWuFeatureModel",
            FEATURE_PACKAGE + "JinYuFeatureModel",
            FEATURE_PACKAGE + "XuanYuanFeatureModel",
            FEATURE_PACKAGE + "JiaoRenFeatureModel",
            FEATURE_PACKAGE + "QingxiaoYulinFeatureModel",
            FEATURE_PACKAGE + "BloodlineFeatureModel",
            FEATURE_PACKAGE + "BloodlineFeatureLayer",
            FEATURE_PACKAGE + "BloodlineFeatureModels",
            "com.teldavo.cultivation.client.BloodlineFeatureClient"
    };
    /**
     * These class files must contain neither the client path nor the feature package path.
     * ClientRaceFormCache is listed here because the check looks at bytecode content, not at
     * package names.
     */
    private static final String[] SERVER_SAFE = {
            "com.teldavo.cultivation.cultivation.race.BloodlineFeatureRules",
            "com.teldavo.cultivation.cultivation.race.BloodlineFeatureFacts",
            "com.teldavo.cultivation.client.ClientRaceFormCache",
            "com.teldavo.cultivation.cultivation.beast.BeastLineage",
            "com.teldavo.cultivation.cultivation.race.Race",
            "com.teldavo.cultivation.cultivation.race.RaceForm",
            "com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity"
    };

    /**
     * Private and empty: the class holds only static tests and helpers.
     */
    private BloodlineFeatureGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void bloodlineFeatureSubsetsKeepTheirFrozenCubeCounts(GameTestHelper helper) {
        // (头cube, 身cube, 骨bone, 图集px, 头缩放, 身缩放)
        assertFacts(helper, BeastLineage.TAI_BEI, 9, 4, 8, 128, 0.70F, 0.70F);
        assertFacts(helper, BeastLineage.SHUANG_YA, 6, 14, 10, 128, 0.816F, 0.816F);
        // XUAN_TING is the only frozen lineage with a 256 px atlas and unequal scales (head 0.50,
        // body 0.32), so a mix-up between the two scale fields shows up here.
        assertFacts(helper, BeastLineage.XUAN_TING, 14, 10, 10, 256, 0.50F, 0.32F);
        assertFacts(helper, BeastLineage.XUAN_WU, 2, 9, 5, 128, 1.30F, 0.66F);
        assertFacts(helper, BeastLineage.JIN_YU, 28, 62, 19, 128, 1.00F, 1.00F);
        // 每一血脉都必须有一套特征模型。
        helper.m_246336_(BloodlineFeatureFacts.lineagesWithFeatures() == BeastLineage.values().length,
                "每一個血脈都必須有一套特徵模型，否則半妖會憑空少一個外觀：" + BloodlineFeatureFacts.lineagesWithFeatures());
        // Unlike the five frozen rows above, this loop covers every enum constant, including any
        // lineage without fixed numbers.
        for (BeastLineage lineage : BeastLineage.values()) {
            BloodlineFeatureFacts.Facts facts = BloodlineFeatureFacts.of(lineage);
            helper.m_246336_(facts != null, "缺少特徵表：" + lineage);
            // The total must equal the sum of the two groups, e.g. TAI_BEI gives 9 + 4 = 13.
            helper.m_246336_(facts.cubes() == facts.headCubes() + facts.bodyCubes(),
                    "cubes() 必須等於兩組相加：" + lineage);
            helper.m_246336_(facts.headCubes() > 0 && facts.bodyCubes() > 0,
                    "頭與身各自至少要有一個 cube，否則掛點是空的：" + lineage);
            int atlas = facts.atlasPixels();
            // x & (x - 1) clears the lowest set bit, so it is zero only for powers of two: 128 &
            // 127 = 0 passes, 192 & 191 = 128 fails. The atlas > 0 test excludes 0, since 0 & -1
            // is also 0.
            helper.m_246336_(atlas > 0 && atlas <= 1024 && (atlas & (atlas - 1)) == 0,
                    "圖集必須是 ≤1024 的 2 的冪次：" + lineage + " = " + atlas);
            // 缩放只要求为正数。
            helper.m_246336_(facts.headScale() > 0.0F && facts.bodyScale() > 0.0F,
                    "整組縮放不得為零：" + lineage);
        }
        // The lookup must return null for a null lineage.
        helper.m_246336_(BloodlineFeatureFacts.of(null) == null, "null 血脈必須回 null");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void bloodlineFeatureVisibilityCoversTheThreeByTwoRaceMatrix(GameTestHelper helper) {
        // One lineage is enough for the race-by-form matrix, because visibility is expected to
        // depend on race and humanForm, not on which valid bloodline is used.
        BeastLineage lineage = BeastLineage.XUAN_TING;
        String id = lineage.id();
        // 人族永远不长血脉特征。
        helper.m_246336_(!BloodlineFeatureRules.visibleFor(Race.HUMAN, false, id)
                && !BloodlineFeatureRules.visibleFor(Race.HUMAN, true, id), "人族永遠不得長出血脈特徵");
        // 半妖的特征是常驻的，不随 humanForm 旗標变化。
        helper.m_246336_(BloodlineFeatureRules.visibleFor(Race.HALF_DEMON, false, id)
                        && BloodlineFeatureRules.visibleFor(Race.HALF_DEMON, true, id),
                "半妖的特徵是常駐的，不隨 humanForm 旗標開關");
        // 妖族只在人形时走特征 layer，兽形交给整体渲染。
        helper.m_246336_(BloodlineFeatureRules.visibleFor(Race.DEMON, true, id)
                        && !BloodlineFeatureRules.visibleFor(Race.DEMON, false, id),
                "妖族只有化形（人形）時走特徵 layer，獸形交給整體渲染");
        // 每個血脈都要能顯示，列舉多載與 id 多載必須同義。
        for (BeastLineage each : BeastLineage.values()) {
            // Uses the String id overload.
            helper.m_246336_(BloodlineFeatureRules.visibleFor(Race.HALF_DEMON, true, each.id()),
                    "每個血脈都要能顯示：" + each);
            // Uses the enum overload; both must be true for each lineage, so the two overloads
            // agree.
            helper.m_246336_(BloodlineFeatureRules.visibleFor(Race.HALF_DEMON, true, each),
                    "列舉多載與 id 多載必須同義：" + each);
        }
        // 没有可画的模型（空／未知血脈）与 null 种族一律 fail-closed。
        helper.m_246336_(!BloodlineFeatureRules.visibleFor(Race.HALF_DEMON, true, "")
                        && !BloodlineFeatureRules.visibleFor(Race.HALF_DEMON, true, "not_a_beast")
                        && !BloodlineFeatureRules.visibleFor(Race.HALF_DEMON, true, (BeastLineage) null)
                        && !BloodlineFeatureRules.visibleFor((Race) null, true, id),
                "沒有可畫的模型（空／未知血脈）與 null 種族一律 fail-closed");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void clientRaceFormCacheKeepsOnlyWhatTheCurrentWorldPutThere(GameTestHelper helper) {
        // The cache is static and shared across tests, so clearing it first makes the size counts
        // below start from zero.
        ClientRaceFormCache.clear();
        UUID first = UUID.fromString("0000feed-0000-4000-8000-00000000f001");
        UUID second = UUID.fromString("0000feed-0000-4000-8000-00000000f002");
        // 快取必須原樣回傳寫進去的三欄。
        ClientRaceFormCache.put(first, Race.HALF_DEMON, BeastLineage.SHUANG_YA.id(), true);
        ClientRaceFormCache.put(second, Race.DEMON, BeastLineage.XUAN_WU.id(), false);
        // Reads back the first entry after the second put, which also confirms that a different
        // UUID does not overwrite it.
        ClientRaceFormCache.Entry entry = ClientRaceFormCache.get(first);
        helper.m_246336_(entry != null && entry.race() == Race.HALF_DEMON
                        && entry.bloodlineId().equals(BeastLineage.SHUANG_YA.id())
                        && entry.humanForm(),
                "快取必須原樣回傳寫進去的三欄");
        // Two distinct UUIDs give exactly two rows.
        helper.m_246336_(ClientRaceFormCache.size() == 2, "兩位玩家兩列");
        // null 欄位收斂成人族／空血脈。
        ClientRaceFormCache.put(first, null, null, false);
        // Putting the same UUID again replaces its row instead of adding one; the size check at
        // the null-UUID step still expects 2.
        ClientRaceFormCache.Entry normalized = ClientRaceFormCache.get(first);
        helper.m_246336_(normalized != null && normalized.race() == Race.HUMAN
                        && normalized.bloodlineId().isEmpty(),
                "null 欄位要收斂成人族／空血脈");
        // Links cache normalization to the rules: HUMAN with an empty bloodline must resolve to no
        // visible feature.
        helper.m_246336_(!BloodlineFeatureRules.visibleFor(normalized.race(), normalized.humanForm(),
                        normalized.bloodlineId()),
                "正規化後的空血脈必須畫不出東西");
        // null UUID 既不寫也不讀，並且不得污染表大小。
        ClientRaceFormCache.put(null, Race.DEMON, BeastLineage.TAI_BEI.id(), true);
        // The ignored null-key put must leave the count at 2 and must not be readable back.
        helper.m_246336_(ClientRaceFormCache.get(null) == null && ClientRaceFormCache.size() == 2,
                "null UUID 既不寫也不讀，並且不得污染表大小");
        ClientRaceFormCache.remove(second);
        // Only the removed row disappears, so the count drops from 2 to 1.
        helper.m_246336_(ClientRaceFormCache.get(second) == null && ClientRaceFormCache.size() == 1,
                "移除單列只影響那一列");
        ClientRaceFormCache.clear();
        // The test leaves the cache empty so it does not leak rows into later tests.
        helper.m_246336_(ClientRaceFormCache.size() == 0 && ClientRaceFormCache.get(first) == null,
                "clear() 之後不得有任何殘列");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void bloodlineFeatureClientClassesStayOffTheDedicatedServerPath(GameTestHelper helper) {
        // 這些特徵類都得是 client 專屬（常數池裡要有 client 連結）。
        for (String name : CLIENT_ONLY) {
            String bytecode = classBytes(name);
            // A plain substring search: class references appear in the constant pool as
            // slash-separated internal names.
            helper.m_246336_(bytecode.contains("net/minecraft/client"),
                    name + " 應該是 client 專屬類（找不到 client 連結＝它被搬到共用層了）");
        }
        // 會上 dedicated server 的類不得連結任何 client 類。
        for (String name : SERVER_SAFE) {
            String bytecode = classBytes(name);
            helper.m_246336_(!bytecode.contains("net/minecraft/client"),
                    name + " 不得連結任何 client 類（dedicated server 會直接掛）");
        }
        // 這些類也不得引用特徵模型套件。
        String featurePath = "com/teldavo/cultivation/client/model/feature/";
        // Reads each server-safe class file again and searches for the feature package path
        // instead of the client root.
        for (String name : SERVER_SAFE) {
            helper.m_246336_(!classBytes(name).contains(featurePath),
                    name + " 不得引用血脈特徵模型套件");
        }
        helper.m_177412_();
    }

    private static void assertFacts(GameTestHelper helper, BeastLineage lineage,
                                    int headCubes, int bodyCubes, int bones, int atlasPixels,
                                    float headScale, float bodyScale) {
        // The frozen check stops at the next line if the table is missing.
        BloodlineFeatureFacts.Facts facts = BloodlineFeatureFacts.of(lineage);
        helper.m_246336_(facts != null, "缺少特徵表：" + lineage);
        // Floats are compared within 1e-6 instead of with ==, so stored values such as 0.816F
        // match the literals.
        helper.m_246336_(facts.headCubes() == headCubes && facts.bodyCubes() == bodyCubes
                        && facts.bones() == bones && facts.atlasPixels() == atlasPixels
                        && Math.abs(facts.headScale() - headScale) < 1.0e-6F
                        && Math.abs(facts.bodyScale() - bodyScale) < 1.0e-6F,
                lineage + " 的特徵子集漂移了（重跑 generate_bloodline_features_v0_1_1520.py --check）：" + facts);
    }

    private static String classBytes(String className) {
        // For example, "com.a.B" becomes "/com/a/B.class". The leading slash makes the lookup
        // start at the classpath root instead of this class's package.
        String resource = "/" + className.replace('.', '/') + ".class";
        try (InputStream stream = BloodlineFeatureGameTests.class.getResourceAsStream(resource)) {
            if (stream == null) {
                // A missing resource is turned into an AssertionError, so an absent class fails
                // the test instead of giving a null string.
                throw new AssertionError("Missing class bytecode " + resource);
            }
            // ISO-8859-1 maps every byte to exactly one char, so ASCII names in the constant pool
            // stay intact and no byte sequence is rejected or replaced.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException exception) {
            // I/O failures are rethrown unchecked, keeping the cause, so callers need no throws
            // clause.
            throw new AssertionError("Could not inspect class bytecode " + resource, exception);
        }
    }
}
