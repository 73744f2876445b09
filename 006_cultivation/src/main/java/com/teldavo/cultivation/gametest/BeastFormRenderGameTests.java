/*
 * Game tests for beast-form rendering and sync. They cover the BeastFormStatePacket wire format,
 * the priority of whole-body render owners, height scaling and name-tag placement, animation track
 * lookup, the server-side broadcast bookkeeping in BeastFormSyncHandler, and the split between
 * client-only and server-safe classes. Packet tests go through roundTrip, which encodes and then
 * decodes through one buffer. The class-split and cast-socket tests read raw .class bytes through
 * classBytes and search them for internal class paths, so no client class is ever loaded.
 * BeastFormSyncHandler keeps static state, so the player tests clear it before and after use, and
 * they remove fake players through the TAG fixture mark in finally blocks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.client.BeastFormAnimState;
import com.teldavo.cultivation.client.ClientRaceFormCache;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastBodyGrowth;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.BloodlineFeatureRules;
import com.teldavo.cultivation.cultivation.race.DemonFormRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastAnimationSource;
import com.teldavo.cultivation.entity.TaibeiLingheEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.network.BeastFormStatePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.ToggleSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AnimationState;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastFormRenderGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "beastFormRenderBatch";
    /**
     * Fixture mark given to the fake players; purgeFixture in each finally block uses it to find
     * and remove what the test spawned.
     */
    private static final String TAG = "teldavo_gametest:beast_form_render_fixture";
    /**
     * Classes that must link Minecraft client classes; checked by scanning
     * their raw class bytes instead of loading them.
     */
    private static final String[] CLIENT_ONLY = {
            "com.teldavo.cultivation.client.DemonBeastFormRenderHandler",
            "com.teldavo.cultivation.client.BeastFormClient",
            "com.teldavo.cultivation.client.model.BeastFormModels",
            "com.teldavo.cultivation.client.BeastCastSocketRegistry",
            "com.teldavo.cultivation.client.model.JinyuXuanhuangModel",
            "com.teldavo.cultivation.client.renderer.JinyuXuanhuangRenderer",
            "com.teldavo.cultivation.client.model.FireFeatherModel",
            "com.teldavo.cultivation.client.renderer.FireFeatherRenderer",
            "com.teldavo.cultivation.client.XuanyuanArtClientEffects",
            "com.teldavo.cultivation.client.model.JiaorenMaleModel",
            "com.teldavo.cultivation.client.model.JiaorenFemaleModel",
            "com.teldavo.cultivation.client.renderer.JiaorenRenderer",
            "com.teldavo.cultivation.client.model.JiaoPearlModel",
            "com.teldavo.cultivation.client.renderer.JiaoPearlRenderer",
            "com.teldavo.cultivation.client.model.QingxiaoYulinModel",
            "com.teldavo.cultivation.client.renderer.QingxiaoYulinRenderer"
    };
    /**
     * Classes whose bytes must contain no net/minecraft/client reference. BeastFormAnimState lives
     * in the client package but is listed here, so the rule is decided by the bytecode, not by the
     * package name.
     */
    private static final String[] SERVER_SAFE = {
            "com.teldavo.cultivation.entity.BeastAnimationSource",
            "com.teldavo.cultivation.cultivation.race.BeastFormRenderRules",
            "com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules",
            "com.teldavo.cultivation.client.BeastFormAnimState",
            "com.teldavo.cultivation.network.BeastFormStatePacket",
            "com.teldavo.cultivation.event.BeastFormSyncHandler",
            "com.teldavo.cultivation.entity.beastvfx.BeastSpellVfx",
            "com.teldavo.cultivation.entity.beastvfx.BeastCastGeometry",
            "com.teldavo.cultivation.entity.beastvfx.BeastVfxRecorder",
            "com.teldavo.cultivation.network.BeastSpellVfxPacket",
            "com.teldavo.cultivation.entity.JinyuXuanhuangEntity",
            "com.teldavo.cultivation.entity.JinyuXuanhuangAnimationController",
            "com.teldavo.cultivation.entity.FireFeatherEntity",
            "com.teldavo.cultivation.entity.XuanyuanLongguiEntity",
            "com.teldavo.cultivation.entity.XuanyuanLongguiAnimationController",
            "com.teldavo.cultivation.entity.JadeLanceEntity",
            "com.teldavo.cultivation.entity.JiaorenEntity",
            "com.teldavo.cultivation.entity.JiaorenAnimationController",
            "com.teldavo.cultivation.entity.JiaoPearlEntity",
            "com.teldavo.cultivation.entity.JiaorenAquaticRules",
            "com.teldavo.cultivation.entity.QingxiaoYulinEntity",
            "com.teldavo.cultivation.entity.QingxiaoYulinAnimationController",
            "com.teldavo.cultivation.entity.YulinMotionRules"
    };

    private BeastFormRenderGameTests() { }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void beastFormStatePacketRoundTripsAndPinsProtocolForty(GameTestHelper helper)
            throws ReflectiveOperationException {
        // The protocol version is pinned so a wire format change cannot slip through unnoticed.
        Field protocol = ModNetwork.class.getDeclaredField("PROTOCOL_VERSION");
        protocol.setAccessible(true);
        // The constant is compared with equals against a String literal, so it must be a String
        // with exactly this text; on a mismatch the message shows the actual value.
        helper.m_246336_("262".equals(protocol.get(null)),
                "Realm-size form sync protocol: " + protocol.get(null));
        // A fixed id lets every round trip below be compared against one known UUID.
        UUID id = UUID.fromString("0000beef-0000-4000-8000-00000000b001");
        // This uses the nine-argument form: id, entity id, race, bloodline id, humanForm, male,
        // track, sequence, start time. The values are distinct and non-default (4242, 3, 17,
        // 987654) and both flags are false, so a swapped, dropped or defaulted field is detected.
        BeastFormStatePacket original = new BeastFormStatePacket(
                id, 4242, Race.DEMON, BeastLineage.XUAN_TING.id(),
                false, false, 3, 17, 987_654L);

        // The copy comes out of real encode/decode bytes, so each comparison below tests the wire
        // format and not the record constructor.
        BeastFormStatePacket copy = roundTrip(original);
        helper.m_246336_(copy.playerId().equals(id)
                        && copy.entityId() == 4242
                        && copy.race() == Race.DEMON
                        && copy.bloodlineId().equals(BeastLineage.XUAN_TING.id())
                        && !copy.humanForm()
                        && !copy.male()
                        && copy.animTrack() == 3
                        && copy.animSequence() == 17
                        && copy.animStartGameTime() == 987_654L,
                "九個欄位必須原樣往返（v0.1.1529 L3 加了性別）：" + describe(copy));

        // Each lineage id goes through the eight-argument form, which has no male flag, to show
        // that every id string survives encoding.
        for (BeastLineage lineage : BeastLineage.values()) {
            BeastFormStatePacket each = roundTrip(new BeastFormStatePacket(
                    id, 1, Race.HALF_DEMON, lineage.id(), true, 0, 0, 0L));
            helper.m_246336_(each.bloodlineId().equals(lineage.id()),
                    "血脈 id 往返失真：" + lineage);
        }

        // The growth stage sent on the wire must match the tail count for every realm.
        for (BeastLineage lineage : new BeastLineage[]{
                BeastLineage.QINGLONG, BeastLineage.BAISHE}) {
            // One data object is reused across realms, and only the realm changes per iteration,
            // so any difference in stage comes from the realm alone.
            CultivationData data = new CultivationData();
            data.setRace(Race.DEMON);
            data.setBloodline(lineage);
            for (Realm realm : Realm.values()) {
                data.setRealm(realm);
                // The stage is computed the way the server would compute it, then sent as the
                // tenth argument of the twelve-argument constructor.
                int stage = BeastBodyGrowth.stage(data);
                // After the start time come growth stage, half form, and a trailing int here set
                // to -1; all three pass through the wire.
                BeastFormStatePacket wire = roundTrip(new BeastFormStatePacket(
                        id, 1, Race.DEMON, lineage.id(), false, true, 0, 0,
                        0L, stage, false, -1));
                // The decoded fields are rebuilt into a client cache entry the way a receiver
                // would. Comparing its growth stage with QingqiuFoxRules.tails(realm) ties the
                // stage to the tail count for both QINGLONG and BAISHE at every realm.
                ClientRaceFormCache.Entry entry = new ClientRaceFormCache.Entry(
                        wire.race(), wire.bloodlineId(), wire.humanForm(),
                        wire.male(), 0, 0, 0L, wire.growthStage(),
                        wire.halfForm(), wire.humanSkin());
                helper.m_246336_(entry.growthStage() == QingqiuFoxRules.tails(realm),
                        "Tracked growth stage for " + lineage + " " + realm);
            }
        }

        // Null race and bloodline are sent with the eight-argument form; the decoded packet must
        // carry HUMAN, an empty bloodline id and male set to true.
        BeastFormStatePacket normalized = roundTrip(new BeastFormStatePacket(
                id, 0, null, null, true, 0, 0, 0L));
        helper.m_246336_(normalized.male(),
                "舊簽章（不帶性別）必須收斂成男——與 AnimationTrack.durationTicks() "
                        + "無參數多載的語意逐字相同");
        helper.m_246336_(normalized.race() == Race.HUMAN && normalized.bloodlineId().isEmpty(),
                "null 種族／血脈必須收斂成人族與空字串");
        // A hand-written packet whose race ordinal (99) is out of range.
        FriendlyByteBuf hostile = new FriendlyByteBuf(Unpooled.buffer());
        // The writes must follow decode's read order field by field, ending with the same trailing
        // values the twelve-argument form carries. Only the race byte (99) is out of range, so a
        // HUMAN result shows the bad ordinal was mapped rather than the buffer being misread.
        hostile.m_130077_(id);
        hostile.m_130130_(7);
        hostile.writeByte(99);
        hostile.m_130072_("", 64);
        hostile.writeBoolean(true);
        hostile.writeBoolean(true);
        hostile.writeByte(0);
        hostile.m_130130_(0);
        hostile.m_130103_(0L);
        hostile.writeByte(0);
        hostile.writeBoolean(false);
        hostile.m_130130_(-1);
        // decode is called directly on the hand-built buffer; any exception from a bad ordinal
        // would fail this test instead of returning HUMAN.
        helper.m_246336_(BeastFormStatePacket.decode(hostile).race() == Race.HUMAN,
                "未知的種族 ordinal 必須 fail-open 成人族，不得丟例外");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void beastFormYieldsToEveryExistingWholeBodyReplacement(GameTestHelper helper) {
        // One lineage that has a beast model is reused for every render-owner check.
        BeastLineage lineage = BeastLineage.SHUANG_YA;
        // After race, humanForm and lineage come four flags. The priority checks below show their
        // order for wholeBodyOwner: void escape, soul state, nascent soul projection, dharma body.
        helper.m_246336_(BeastFormRenderRules.rendersAsBeast(
                        Race.DEMON, false, lineage, false, false, false, false),
                "妖族＋獸形＋有血脈＝畫成獸");

        helper.m_246336_(!BeastFormRenderRules.rendersAsBeast(
                        Race.DEMON, true, lineage, false, false, false, false),
                "人形妖族走特徵 layer，不走整體渲染");

        // Half-demons, humans and an unknown race never replace the whole body.
        helper.m_246336_(!BeastFormRenderRules.rendersAsBeast(
                        Race.HALF_DEMON, false, lineage, false, false, false, false)
                        && !BeastFormRenderRules.rendersAsBeast(
                        Race.HUMAN, false, lineage, false, false, false, false)
                        && !BeastFormRenderRules.rendersAsBeast(
                        null, false, lineage, false, false, false, false),
                "只有妖族會整隻換模型（半妖永遠人形、人族沒有血脈、null fail-closed）");

        // The cast fixes the parameter type for the null literal; a demon in beast form with no
        // lineage must keep the vanilla body.
        helper.m_246336_(!BeastFormRenderRules.rendersAsBeast(
                        Race.DEMON, false, (BeastLineage) null, false, false, false, false),
                "沒有可畫的血脈模型時不得取消原版身體");

        // Priority order of the whole-body replacements, one flag dropped at a time.
        helper.m_246336_(BeastFormRenderRules.wholeBodyOwner(
                        Race.DEMON, false, lineage, true, true, true, true)
                        == BeastFormRenderRules.WholeBodyOwner.VOID_ESCAPE,
                "虛空遁優先序最高");
        // Each step clears the highest remaining flag: all four set gives VOID_ESCAPE, without it
        // SOUL_STATE, then NASCENT_SOUL_PROJECTION, then DHARMA_BODY, and with none set
        // BEAST_FORM.
        helper.m_246336_(BeastFormRenderRules.wholeBodyOwner(
                        Race.DEMON, false, lineage, false, true, true, true)
                        == BeastFormRenderRules.WholeBodyOwner.SOUL_STATE,
                "魂態次之");
        helper.m_246336_(BeastFormRenderRules.wholeBodyOwner(
                        Race.DEMON, false, lineage, false, false, true, true)
                        == BeastFormRenderRules.WholeBodyOwner.NASCENT_SOUL_PROJECTION,
                "元神出竅投影第三");
        helper.m_246336_(BeastFormRenderRules.wholeBodyOwner(
                        Race.DEMON, false, lineage, false, false, false, true)
                        == BeastFormRenderRules.WholeBodyOwner.DHARMA_BODY,
                "法身第四");
        helper.m_246336_(BeastFormRenderRules.wholeBodyOwner(
                        Race.DEMON, false, lineage, false, false, false, false)
                        == BeastFormRenderRules.WholeBodyOwner.BEAST_FORM,
                "四個都不在場才輪到獸形");
        // A human in human form with no lineage and no flags falls through to VANILLA.
        helper.m_246336_(BeastFormRenderRules.wholeBodyOwner(
                        Race.HUMAN, true, null, false, false, false, false)
                        == BeastFormRenderRules.WholeBodyOwner.VANILLA,
                "都不在場的人族＝原版");

        // No race/form combination may both swap the whole model and show feature layers.
        for (Race race : Race.values()) {
            // Looping over Race.values() means a newly added race is checked in both forms without
            // editing this test.
            for (boolean humanForm : new boolean[]{true, false}) {
                boolean beast = BeastFormRenderRules.isBeastShaped(
                        race, humanForm, lineage);
                boolean feature = BloodlineFeatureRules.visibleFor(
                        race, humanForm, lineage);
                // isBeastShaped and visibleFor may each be true, but never both for the same race,
                // form and lineage.
                helper.m_246336_(!beast || !feature,
                        "同一位不得同時整隻換模型又掛特徵：" + race + "/" + humanForm);
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void beastFormScalesKeepEveryBeastUnderTheHeightCap(GameTestHelper helper) {
        // key: 血脈 -> float[]{ render_scale, native_height_units }
        Map<BeastLineage, float[]> table = new EnumMap<>(BeastLineage.class);
        // Heights are in model units of 16 per block, as the /16 below shows; scale 1.0 marks
        // models left at natural size.
        table.put(BeastLineage.TAI_BEI, new float[]{1.0000f, 15.9339f});
        table.put(BeastLineage.SHUANG_YA, new float[]{1.0000f, 25.2603f});
        table.put(BeastLineage.XUAN_TING, new float[]{0.5200f, 55.0000f});
        table.put(BeastLineage.XUAN_WU, new float[]{1.0000f, 15.0000f});
        table.put(BeastLineage.JIN_YU, new float[]{0.4800f, 59.3104f});
        table.put(BeastLineage.XUAN_YUAN, new float[]{0.5500f, 51.8769f});
        table.put(BeastLineage.JIAO_REN, new float[]{0.5000f, 56.4820f});
        table.put(BeastLineage.QINGXIAO_YULIN, new float[]{0.4000f, 71.1817f});

        // Looping over values() means a lineage added without a row in the table fails the
        // null-row check.
        for (BeastLineage lineage : BeastLineage.values()) {
            float[] row = table.get(lineage);
            helper.m_246336_(row != null, "每一個血脈都要有 render scale：" + lineage);

            // The rule's scale must match the table within 1e-6, so any change to a scale constant
            // is caught.
            float scale = BeastFormRenderRules.renderScale(lineage);
            helper.m_246336_(Math.abs(scale - row[0]) < 1e-6F,
                    lineage + " 的 render scale 漂移了（重跑 preview_beast_form_scale_v0_1_1520.py）："
                            + scale);

            // 化形後的預期高 = 模型原本的高 × 比例，最終仍要過硬上限。
            float blocks = row[1] * scale / 16.0F;
            // Worked example: XUAN_TING gives 55.0 × 0.52 / 16 = 1.7875 blocks. The bound 1.8001
            // sits just above 1.8 to absorb float rounding.
            helper.m_246336_(blocks <= 1.8001F,
                    lineage + " 化形後高 " + blocks + " 格，超過上限");

            // 放得下的模型不該被縮。
            boolean fitsNatural = row[1] / 16.0F <= 1.8F;
            // TAI_BEI is 15.9339 / 16 ≈ 0.996 blocks and SHUANG_YA is 25.2603 / 16 ≈ 1.579, so
            // both fit at natural size and must keep scale 1.0.
            helper.m_246336_(!fitsNatural || Math.abs(scale - 1.0F) < 1e-6F,
                    lineage + " 原尺就放得下，不該被縮小");
        }

        // null 退原版身體＝退 1.0，不是退 0。
        helper.m_246336_(Math.abs(BeastFormRenderRules.renderScale(null) - 1.0F) < 1e-6F,
                "null 血脈的縮放必須是安全的 1.0，不得回 0 讓模型消失");

        // 原尺高、化形後高與名牌高都必須由規則導出，並與上面的表一致。
        for (BeastLineage lineage : BeastLineage.values()) {
            float[] row = table.get(lineage);
            // A tolerance of 0.001 model units ties the rule's native height to the same number as
            // the table.
            helper.m_246336_(Math.abs(BeastFormRenderRules.nativeHeightUnits(lineage)
                            - row[1]) < 0.001F,
                    lineage + " 的原尺高必須與離線量測同一個數字（同一份常數）："
                            + BeastFormRenderRules.nativeHeightUnits(lineage));

            // The scale is taken from the rule rather than the table, so this checks that
            // beastHeightBlocks is the product of the rule's own two values.
            float blocks = row[1] * BeastFormRenderRules.renderScale(lineage) / 16.0F;
            helper.m_246336_(Math.abs(BeastFormRenderRules.beastHeightBlocks(lineage) - blocks) < 1e-4F,
                    lineage + " 的化形後高必須由規則導出："
                            + BeastFormRenderRules.beastHeightBlocks(lineage));

            // 名牌高=獸頭頂+0.5。
            float expected = blocks + 0.5F;
            // For XUAN_TING the tag sits at 1.7875 + 0.5 = 2.2875 blocks.
            helper.m_246336_(Math.abs(BeastFormRenderRules.nameTagHeightBlocks(lineage) - expected) < 1e-4F,
                    lineage + " 的名牌高度必須貼著獸的頭頂："
                            + BeastFormRenderRules.nameTagHeightBlocks(lineage)
                            + " != " + expected);
            // 比玩家矮的獸，名牌必須低於玩家名牌的高度。
            if (blocks < 1.7998999F) {
                // 2.2999 is just under 1.8 + 0.5. Any beast shorter than 1.8 has its tag below
                // that by construction; for example JIN_YU gives 59.3104 × 0.48 / 16 ≈ 1.779, so
                // the tag is at ≈ 2.279.
                helper.m_246336_(BeastFormRenderRules.nameTagHeightBlocks(lineage)
                                < 2.2999F,
                        lineage + " 比玩家矮，名牌不得還掛在碰撞箱頂端");
            }
        }

        // 名牌間距是參數，NPC 面板與玩家名牌共用同一條規則。
        helper.m_246336_(Math.abs(BeastFormRenderRules.nameTagHeightBlocks(BeastLineage.XUAN_WU, 0.72F)
                        - (BeastFormRenderRules.beastHeightBlocks(BeastLineage.XUAN_WU) + 0.72F)) < 1e-4F,
                "名牌間距必須是參數，NPC 面板與玩家名牌共用同一條規則");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 200)
    public static void enablingABeastPassiveBroadcastsItsFormTrack(GameTestHelper helper) {
        // 在獸形下開啟被動招式時，必須當場廣播對應的動畫 track。
        ServerLevel level = helper.m_177100_();
        // The sync handler's tables are static, so entries left by other tests are wiped before
        // this player exists.
        BeastFormSyncHandler.clearForGameTest();
        // This UUID and name differ from the broadcast test's fake player, so the two tests in the
        // batch do not share handler entries.
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(helper,
                level, "00000000-0000-0000-0000-000000152009", "BeastPassiveTrack",
                new BlockPos(2, 2, 2), 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        try {
            // Each row pairs a lineage with one of its passive spells: two for TAI_BEI and one for
            // XUAN_TING.
            Object[][] rows = {
                    {BeastLineage.TAI_BEI, Spell.MOSS_JADE_GUARD},
                    {BeastLineage.TAI_BEI, Spell.AMBER_EYE_SEEK},
                    {BeastLineage.XUAN_TING, Spell.XUANYU_JADE_ARMOR},
            };
            for (Object[] row : rows) {
                BeastLineage lineage = (BeastLineage) row[0];
                Spell spell = (Spell) row[1];
                // Clearing per row makes the track and sequence read below reflect this row's
                // toggle alone.
                BeastFormSyncHandler.clearForGameTest();
                // The player is prepared at MAHAYANA, then made a demon of the row's lineage in
                // beast form.
                CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                        helper, player, 0L, Realm.MAHAYANA);
                data.setRace(Race.DEMON);
                data.setBloodline(lineage);
                data.setHumanForm(false);
                data.ensureSpellsForRealm();
                data.learnSpell(spell);
                // The spell starts disabled, so the enable below is a real state change that
                // applyToggle must report as true.
                data.setSpellEnabled(spell, false);
                data.setCurrentQi(data.getMaxQi());

                // A negative id would mean no track is mapped for this spell, and then the
                // broadcast check could not distinguish silence from a wrong track.
                int expected = BeastFormAnimationRules.spellTrackId(lineage, spell);
                helper.m_246336_(expected >= 0, lineage + " 的 " + spell.id()
                        + " 必須在動畫對照表上有一條 track");
                helper.m_246336_(ToggleSpellPacket.applyToggle(player, spell, true),
                        "開啟 " + spell.id() + " 必須真的改了狀態");
                helper.m_246336_(BeastFormSyncHandler.animationTrackForGameTest(player.m_20148_())
                                == expected,
                        "開啟被動時必須廣播 " + BeastFormAnimationRules.trackName(lineage, expected)
                                + "，實際 " + BeastFormSyncHandler.animationTrackForGameTest(player.m_20148_()));
                // The sequence is recorded after enabling; disabling must leave it unchanged, so
                // turning a passive off never replays the animation.
                long sequence = BeastFormSyncHandler.animationSequenceForGameTest(player.m_20148_());
                helper.m_246336_(ToggleSpellPacket.applyToggle(player, spell, false),
                        "關閉 " + spell.id() + " 必須真的改了狀態");
                helper.m_246336_(BeastFormSyncHandler.animationSequenceForGameTest(player.m_20148_())
                                == sequence, "關閉被動不得再播一次動畫");
            }

            // 人形也開得起被動，但不得播獸形動畫。
            BeastFormSyncHandler.clearForGameTest();
            // The same player is re-prepared in human form; the toggle must still succeed but
            // register no track.
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                    helper, player, 0L, Realm.MAHAYANA);
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.TAI_BEI);
            data.setHumanForm(true);
            data.ensureSpellsForRealm();
            data.learnSpell(Spell.MOSS_JADE_GUARD);
            data.setSpellEnabled(Spell.MOSS_JADE_GUARD, false);
            helper.m_246336_(ToggleSpellPacket.applyToggle(
                            player, Spell.MOSS_JADE_GUARD, true),
                    "人形也開得起被動");
            // After the clear above, a negative track means startAnimation never stored an entry
            // for this player.
            helper.m_246336_(BeastFormSyncHandler.animationTrackForGameTest(player.m_20148_()) < 0,
                    "人形不得發獸形動畫封包");
        } finally {
            // The cleanup runs even if a check throws mid-loop, so no handler entry or fake player
            // leaks into later tests in the batch.
            BeastFormSyncHandler.clearForGameTest();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void beastFormTracksResolveOnEveryLineage(GameTestHelper helper) {
        // 每個血脈的每種 track 都要解析得出來，且片長大於零。
        for (BeastLineage lineage : BeastLineage.values()) {
            for (BeastFormAnimationRules.FormTrack track
                    : BeastFormAnimationRules.FormTrack.values()) {
                // A negative id means the lineage has no track for that FormTrack; a zero duration
                // would break playback on the client.
                int id = BeastFormAnimationRules.trackId(lineage, track);
                helper.m_246336_(id >= 0, lineage + "/" + track + " 沒有對應的 track");
                helper.m_246336_(BeastFormAnimationRules.durationTicks(lineage, id) > 0,
                        lineage + "/" + track + " 的片長必須大於零，否則 client 除以零或永不結束");
            }

            // 移動三軌必須是循環的；「現真身」與近戰必須是一次性的。
            helper.m_246336_(BeastFormAnimationRules.looping(lineage,
                            BeastFormAnimationRules.trackId(
                                    lineage, BeastFormAnimationRules.FormTrack.IDLE))
                            && BeastFormAnimationRules.looping(lineage,
                            BeastFormAnimationRules.trackId(
                                    lineage, BeastFormAnimationRules.FormTrack.WALK))
                            && BeastFormAnimationRules.looping(lineage,
                            BeastFormAnimationRules.trackId(
                                    lineage, BeastFormAnimationRules.FormTrack.RUN)),
                    lineage + " 的移動三軌必須是循環的");
            // The one-shot tracks must not loop, so after a reveal or a melee the state returns to
            // locomotion.
            helper.m_246336_(!BeastFormAnimationRules.looping(lineage,
                            BeastFormAnimationRules.trackId(
                                    lineage, BeastFormAnimationRules.FormTrack.REVEAL)),
                    lineage + " 的「現真身」必須是一次性動畫，否則爆種之後永遠在吼");
            helper.m_246336_(!BeastFormAnimationRules.looping(lineage,
                            BeastFormAnimationRules.trackId(
                                    lineage, BeastFormAnimationRules.FormTrack.MELEE)),
                    lineage + " 的近戰必須是一次性動畫");
        }

        // 移動軌由是否移動與 sprint 共同決定；站著時 sprint 不算數。
        helper.m_246336_(BeastFormAnimationRules.locomotion(false, false)
                        == BeastFormAnimationRules.FormTrack.IDLE
                && BeastFormAnimationRules.locomotion(true, false)
                == BeastFormAnimationRules.FormTrack.WALK
                && BeastFormAnimationRules.locomotion(true, true)
                == BeastFormAnimationRules.FormTrack.RUN
                && BeastFormAnimationRules.locomotion(false, true)
                == BeastFormAnimationRules.FormTrack.IDLE,
                "站著就是待機，即使 sprint 旗標還開著（原版下蹲／撞牆會留下它）");

        // null 血脈回安全值，不得丟例外。
        helper.m_246336_(BeastFormAnimationRules.trackId(null, BeastFormAnimationRules.FormTrack.RUN) == 0
                        && "NONE".equals(BeastFormAnimationRules.trackName(null, 0)),
                "null 血脈一律回安全值，不得丟例外");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 80)
    public static void beastEntityMapsOntoTheSharedAnimationSource(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A TAI_BEI beast entity provides the concrete AnimationState objects that the shared
        // interface must expose.
        TaibeiLingheEntity beast = ModEntities.TAIBEI_LINGHE.get().m_20615_(level);
        helper.m_246336_(beast != null, "必須能建立苔背靈貉");
        if (beast == null) {
            return;
        }
        try {
            // Calls made through this interface-typed variable test the BeastAnimationSource side
            // of the mapping, not the entity's own methods.
            BeastAnimationSource source = beast;
            // IdentityHashMap compares by reference, so its size equals the track count only if
            // each track owns a distinct AnimationState object.
            Map<AnimationState, Boolean> identities = new IdentityHashMap<>();
            for (TaibeiLingheEntity.AnimationTrack track
                    : TaibeiLingheEntity.AnimationTrack.values()) {
                AnimationState viaEnum = beast.animationState(track);
                AnimationState viaId = source.animationStateForNetworkId(track.networkId());
                // 網路 id 解析到的必須是同一個物件。
                helper.m_246336_(viaEnum == viaId, "networkId 必須解析到同一個 AnimationState 物件："
                        + track);
                identities.put(viaEnum, Boolean.TRUE);
            }
            helper.m_246336_(identities.size() == TaibeiLingheEntity.AnimationTrack.values().length,
                    "每條 track 要有自己的 AnimationState");
            // The track id, sequence and start time read through the interface must match the
            // entity's primary animation fields exactly.
            helper.m_246336_(source.animationTrackNetworkId()
                            == beast.primaryAnimationTrack().networkId()
                            && source.animationSequence() == beast.primaryAnimationSequence()
                            && source.animationStartGameTime()
                            == beast.primaryAnimationStartGameTime(),
                    "三元組必須直接轉呼叫實體的權威欄位");
            helper.m_246336_(source.animationOwner() == beast
                            && source.animationBaby() == beast.m_6162_(),
                    "動畫時鐘的宿主就是實體本身");
            // 120 is used as an id that matches no track; the lookup must fall back to the IDLE
            // state instead of returning null.
            helper.m_246336_(source.animationStateForNetworkId(120)
                            == beast.animationState(TaibeiLingheEntity.AnimationTrack.IDLE),
                    "未知 networkId 必須落到 IDLE");

            // 驅動一次性的「現真身」軌：立刻接管、片長內保持、播完回到待機。
            BeastFormAnimState driver = new BeastFormAnimState(beast, BeastLineage.TAI_BEI);
            int reveal = BeastFormAnimationRules.trackId(
                    BeastLineage.TAI_BEI, BeastFormAnimationRules.FormTrack.REVEAL);
            int idle = BeastFormAnimationRules.trackId(
                    BeastLineage.TAI_BEI, BeastFormAnimationRules.FormTrack.IDLE);
            int duration = BeastFormAnimationRules.durationTicks(
                    BeastLineage.TAI_BEI, reveal);

            // Track reveal, sequence 1, start time 1000. With a 40-tick duration, for example,
            // ticks 1000 through 1039 keep reveal, and 1040 hands back to locomotion.
            driver.acceptServerAnimation(reveal, 1, 1_000L);
            driver.tickClient(1_000L);
            helper.m_246336_(driver.activeTrack() == reveal,
                    "剛開始的一次性動畫要立刻接管：" + driver.activeTrack());
            driver.tickClient(1_000L + duration - 1L);
            helper.m_246336_(driver.activeTrack() == reveal,
                    "片長內不得被移動動畫搶走");
            // The end is exclusive: at exactly start plus duration the one-shot ends. The entity
            // has not moved, so locomotion picks IDLE.
            driver.tickClient(1_000L + duration);
            helper.m_246336_(driver.activeTrack() == idle,
                    "播完就回到待機（實體沒有位移）：" + driver.activeTrack());

            // 同一個 track 以遞增的 sequence 再來一次＝重播。
            driver.acceptServerAnimation(reveal, 2, 2_000L);
            driver.tickClient(2_000L);
            helper.m_246336_(driver.activeTrack() == reveal && driver.animationSequence() == 2,
                    "遞增的 sequence 必須讓同一條 track 重播");

            // The driver's baby flag must stay false even though the entity has its own baby
            // state.
            helper.m_246336_(!driver.animationBaby(),
                    "玩家／NPC 的獸形不得套用妖獸的幼體頭部放大");
        } finally {
            // The entity is cleaned up in finally, so a failing check does not leave it behind.
            beast.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 120)
    public static void beastFormStateIsBroadcastOnTrackingChangeAndBurst(GameTestHelper helper)
            throws ReflectiveOperationException {
        // 每個發送時機都必須是有 @SubscribeEvent 的處理器。
        for (String method : new String[]{
                "onStartTracking", "onLoggedIn", "onChangedDimension", "onRespawn", "onPlayerTick"}) {
            boolean subscribed = false;
            for (Method candidate : BeastFormSyncHandler.class.getDeclaredMethods()) {
                if (candidate.getName().equals(method)
                        && candidate.isAnnotationPresent(SubscribeEvent.class)) {
                    subscribed = true;
                }
            }
            helper.m_246336_(subscribed, "發送時機必須是 @SubscribeEvent：" + method);
        }

        ServerLevel level = helper.m_177100_();
        BeastFormSyncHandler.clearForGameTest();
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(helper,
                level, "00000000-0000-0000-0000-000000152001", "BeastFormBroadcast",
                new BlockPos(2, 2, 2), 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        try {
            // The player starts at MORTAL, is then raised to NASCENT_SOUL as a XUAN_WU demon, and
            // reconcile decides the form; the snapshot is therefore compared with
            // data.isHumanForm() instead of a fixed value.
            CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                    helper, player, 0L, Realm.MORTAL);
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_WU);
            data.setRealm(Realm.NASCENT_SOUL);
            data.ensureSpellsForRealm();
            DemonFormRules.reconcile(data);

            // 快照就是此刻的真相，id 必須指向玩家本人。
            BeastFormStatePacket snapshot = BeastFormSyncHandler.snapshotForGameTest(player);
            helper.m_246336_(snapshot.race() == Race.DEMON
                            && snapshot.bloodlineId().equals(BeastLineage.XUAN_WU.id())
                            && snapshot.humanForm() == data.isHumanForm()
                            && snapshot.playerId().equals(player.m_20148_()),
                    "StartTracking 送出的快照必須是此刻的真相：" + describe(snapshot));

            // 只在有變時重送。
            helper.m_246336_(BeastFormSyncHandler.identityChangedForGameTest(player),
                    "從未送過的玩家一定算「有變」");
            // Remembering stores the current identity; until something changes, no resend is due.
            BeastFormSyncHandler.rememberForGameTest(player);
            helper.m_246336_(!BeastFormSyncHandler.identityChangedForGameTest(player),
                    "沒變就不得重送（心跳式重播會在人多時變成常態流量）");

            long before;
            // This flips whatever form reconcile chose, so the check works whichever way it set
            // the flag.
            data.setHumanForm(!data.isHumanForm());
            helper.m_246336_(BeastFormSyncHandler.identityChangedForGameTest(player),
                    "化形開關翻轉必須被對帳器抓到");
            // The form is set to true rather than flipped back, and then remembered, so the stored
            // baseline is XUAN_WU in human form.
            data.setHumanForm(true);
            BeastFormSyncHandler.rememberForGameTest(player);
            helper.m_246336_(!BeastFormSyncHandler.identityChangedForGameTest(player),
                    "翻回來並重送之後又是穩態");

            data.setBloodline(BeastLineage.TAI_BEI);
            helper.m_246336_(BeastFormSyncHandler.identityChangedForGameTest(player),
                    "血脈改變＝換一整套模型，必須重播");
            // Restoring XUAN_WU without remembering again works because the stored baseline
            // already holds XUAN_WU in human form.
            data.setBloodline(BeastLineage.XUAN_WU);

            // 爆種：sequence 遞增、起始 gameTime 取自伺服端的當下。
            before = BeastFormSyncHandler.animationSequenceForGameTest(player.m_20148_());
            BeastFormSyncHandler.startAnimation(player, BeastFormAnimationRules.FormTrack.REVEAL);
            int expected = BeastFormAnimationRules.trackId(
                    BeastLineage.XUAN_WU, BeastFormAnimationRules.FormTrack.REVEAL);
            helper.m_246336_(BeastFormSyncHandler.animationTrackForGameTest(player.m_20148_()) == expected,
                    "爆種必須播該獸的「現真身」track");
            helper.m_246336_(BeastFormSyncHandler.animationSequenceForGameTest(player.m_20148_())
                            == before + 1L,
                    "每一次觸發都要遞增 sequence，否則連兩次爆種只播一次");
            // The start time must equal the level's time read in the same tick, not a client time
            // or zero.
            helper.m_246336_(BeastFormSyncHandler.animationStartForGameTest(player.m_20148_())
                            == level.m_46467_(),
                    "起始時間必須是伺服端的當下 gameTime");

            // 人族沒有獸形動畫，不得被登錄。
            BeastFormSyncHandler.clearForGameTest();
            data.setRace(Race.HUMAN);
            data.setBloodline(null);
            BeastFormSyncHandler.startAnimation(player, BeastFormAnimationRules.FormTrack.REVEAL);
            helper.m_246336_(BeastFormSyncHandler.animationTrackForGameTest(player.m_20148_()) == -1,
                    "人族不得被寫進獸形動畫表");
        } finally {
            BeastFormSyncHandler.clearForGameTest();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void beastFormClientClassesStayOffTheDedicatedServerPath(GameTestHelper helper) {
        // A CLIENT_ONLY class whose bytes lack any client path would mean it moved to shared code;
        // a SERVER_SAFE class holding one would fail to link on a dedicated server.
        for (String name : CLIENT_ONLY) {
            helper.m_246336_(classBytes(name).contains("net/minecraft/client"),
                    name + " 應該是 client 專屬類（找不到 client 連結＝它被搬到共用層了）");
        }
        for (String name : SERVER_SAFE) {
            helper.m_246336_(!classBytes(name).contains("net/minecraft/client"),
                    name + " 不得連結任何 client 類（dedicated server 會直接掛）");
        }
        // 只有封包可以引用 client 端點，共用規則與同步處理器不行。
        String packetPath = "com/teldavo/cultivation/client/BeastFormClient";
        // Only the packet may name the client entry point; the handler and the two rule classes
        // are checked for its absence below.
        helper.m_246336_(classBytes("com.teldavo.cultivation.network.BeastFormStatePacket")
                        .contains(packetPath),
                "封包必須透過 DistExecutor 指向 client 端點");
        for (String name : new String[]{
                "com.teldavo.cultivation.event.BeastFormSyncHandler",
                "com.teldavo.cultivation.cultivation.race.BeastFormRenderRules",
                "com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules"}) {
            helper.m_246336_(!classBytes(name).contains(packetPath), name + " 不得引用 client 端點");
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void beastFormRenderersRegisterTheirCastSocket(GameTestHelper helper) {
        // 繪製獸形的 renderer 必須把嘴 socket 登記進共用表。
        String registry =
                "com/teldavo/cultivation/client/BeastCastSocketRegistry";
        for (String name : new String[]{
                "com.teldavo.cultivation.client.DemonBeastFormRenderHandler",
                "com.teldavo.cultivation.client.renderer.WanderingCultivatorRenderer"}) {
            // Bytes are read once per class and searched for both the registry path and the method
            // name.
            String bytes = classBytes(name);
            helper.m_246336_(bytes.contains(registry),
                    name + " 必須把獸形施法者的嘴 socket 登記進共用表");
            helper.m_246336_(bytes.contains("recordFormSocket"),
                    name + " 必須走 recordFormSocket（與 server 同一條 castOrigin 式子＋本幀位置內插）");
        }
        // A nested class has its own class file with $ in its name, so the layer is read
        // separately from its outer renderer.
        String wolf = classBytes(
                "com.teldavo.cultivation.client.renderer.ShuangyaXuelangRenderer$FrostLayer");
        helper.m_246336_(wolf.contains(registry) && wolf.contains("mouthInRenderSpace"),
                "雪狼 renderer 必須繼續回報動畫後的嘴 socket");
        helper.m_246336_(classBytes(
                        "com.teldavo.cultivation.client.FrostHowlClientEffects")
                        .contains(registry),
                "霜嗥視覺必須從共用表取嘴");
        helper.m_177412_();
    }

    /**
     * encode advances the writer index and decode reads from index 0 of the same buffer, so no
     * copy or flip is needed between them.
     */
    private static BeastFormStatePacket roundTrip(BeastFormStatePacket packet) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        BeastFormStatePacket.encode(packet, buf);
        return BeastFormStatePacket.decode(buf);
    }

    /**
     * Only race, bloodline, form and the three animation fields go into failure messages; male and
     * growth fields are left out.
     */
    private static String describe(BeastFormStatePacket packet) {
        return packet.race() + "/" + packet.bloodlineId() + "/" + packet.humanForm()
                + " track=" + packet.animTrack()
                + " seq=" + packet.animSequence()
                + " start=" + packet.animStartGameTime();
    }

    /** Gives other game tests access to the raw class bytes. */
    static String classBytesForGameTest(String className) {
        return classBytes(className);
    }

    private static String classBytes(String className) {
        // Example: BeastFormStatePacket becomes
        // /com/teldavo/cultivation/network/BeastFormStatePacket.class. The leading slash makes the
        // lookup absolute rather than relative to this class's package.
        String resource = "/" + className.replace('.', '/') + ".class";
        try (InputStream stream = BeastFormRenderGameTests.class.getResourceAsStream(resource)) {
            if (stream == null) {
                // Throwing instead of returning an empty string keeps a renamed or missing class
                // from passing the "does not contain" checks.
                throw new AssertionError("Missing class bytecode " + resource);
            }
            // ISO-8859-1 maps each byte to exactly one char, so ASCII class paths in the constant
            // pool appear verbatim and no bytes are replaced during decoding.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException exception) {
            // Read failures become AssertionError, so the test fails with the resource path in the
            // message.
            throw new AssertionError("Could not inspect class bytecode " + resource, exception);
        }
    }
}
