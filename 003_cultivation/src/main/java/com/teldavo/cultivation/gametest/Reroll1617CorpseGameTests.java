/*
 * GameTests that check corpse entities freeze an aptitude snapshot when they are created, and that
 * this snapshot survives every path it travels. Snapshots are checked for player corpses, NPC and
 * native beast corpses, NPC death receipts, markStolen flags and the loot menu's network data, and
 * raw snapshots are checked through NBT. Fixtures come from shared private factories: player
 * builds fake players, data reads their cultivation capability, cultivator spawns wandering
 * cultivators, and corpse creates a corpse and records it in a caller's list. Each test builds its
 * fixtures inside try, runs its checks, writes a VERIFIED_TEST_PASS log line and calls m_177412_,
 * then discards every entity it created in finally, even when a check throws.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.CorpseLootMenu;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModMenuTypes;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/// 屍體天資快照的驗收：玩家與 NPC 屍體在建立當下凍結天資快照；原生妖獸屍體也取得快照；
/// 收據攜帶快照、舊收據與舊屍體重建為 UNKNOWN；奪基旗標分項、經 NBT 與同步資料保留；
/// 屍體物品欄使用自有菜單型別並記得屍體 entityId；快照 NBT 往返冪等。
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Reroll1617CorpseGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "reroll1617CorpseBatch";

    /**
     * The class holds only static tests and helpers, so the constructor is private and nothing
     * creates an instance.
     */
    private Reroll1617CorpseGameTests() {}

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void playerCorpseSnapshotFreezesTheDeadPlayersAptitude(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each fake player has its own fixed UUID and name, so the three profiles differ from each
        // other and from the viewer in the loot-menu test.
        FakePlayer halfDemon = player(level, "00000000-0000-0000-0000-000000161701", "Reroll1617Half");
        FakePlayer human = player(level, "00000000-0000-0000-0000-000000161702", "Reroll1617Human");
        FakePlayer demon = player(level, "00000000-0000-0000-0000-000000161703", "Reroll1617Demon");
        List<CorpseEntity> corpses = new ArrayList<>();
        try {
            // Both fixtures are chosen by scanning the enums, so these checks don't depend on any
            // single hard-coded root or physique constant.
            SpiritRoot root = firstRoot();
            Physique rare = firstNonMortalPhysique();
            // Only race, bloodline, root and realm are set here; the check below still expects
            // MORTAL_BODY and a 0.5 share, so those values must come from the snapshot rules for
            // HALF_DEMON.
            CultivationData halfData = data(helper, halfDemon);
            halfData.setRace(Race.HALF_DEMON);
            halfData.setBloodline(BeastLineage.QINGQIU_FOX);
            halfData.setSpiritRoot(root);
            halfData.setRealm(Realm.FOUNDATION_BUILDING);
            // corpse() adds the entity to corpses before setupCorpse runs, so this half-demon
            // corpse is corpses.get(0), the one the freeze check later rereads.
            CorpseAptitudeSnapshot half = corpse(helper, level, corpses, c -> c.setupCorpse(halfDemon)).snapshot();
            // The share is a double, so 0.5 is compared within 1e-9; anyStolen must be false
            // because a fresh corpse starts with no stolen flags.
            helper.m_246336_(half.known()
                            && half.race() == Race.HALF_DEMON
                            && half.bloodline() == BeastLineage.QINGQIU_FOX
                            && half.spiritRoot() == root
                            && half.physique() == Physique.MORTAL_BODY
                            && half.innateOrigin() == null
                            && half.realm() == halfData.getRealm()
                            && half.subStage() == halfData.getSubStage()
                            && Math.abs(half.bloodlineShare() - 0.5D) < 1.0E-9D
                            && "Reroll1617Half".equals(half.displayName())
                            && !anyStolen(half),
                    "半妖玩家屍體必須凍結靈根＋血脈＋50% 濃度、沒有體質與跟腳，實得 " + half);

            // The human gets a root and the rare physique but no bloodline, so the snapshot must
            // report an empty bloodlineId, a null origin and a share of exactly 0.0.
            CultivationData humanData = data(helper, human);
            humanData.setRace(Race.HUMAN);
            humanData.setSpiritRoot(root);
            humanData.setPhysique(rare);
            CorpseAptitudeSnapshot man =
                    corpse(helper, level, corpses, c -> c.setupCorpse(human)).snapshot();
            helper.m_246336_(man.known()
                            && man.race() == Race.HUMAN
                            && man.spiritRoot() == root
                            && man.physique() == rare
                            && man.bloodlineId().isEmpty()
                            && man.innateOrigin() == null
                            && man.bloodlineShare() == 0.0D,
                    "人族玩家屍體必須凍結靈根與體質、沒有血脈，實得 " + man);

            // The demon gets a bloodline and an origin but no root or physique; the expected NONE
            // root, MORTAL_BODY physique and 1.0 share all follow from the DEMON race.
            CultivationData demonData = data(helper, demon);
            demonData.setRace(Race.DEMON);
            demonData.setBloodline(BeastLineage.QINGQIU_FOX);
            demonData.setInnateOrigin(InnateOrigin.BODHI_TREE);
            CorpseAptitudeSnapshot beastMan =
                    corpse(helper, level, corpses, c -> c.setupCorpse(demon)).snapshot();
            helper.m_246336_(beastMan.known()
                            && beastMan.race() == Race.DEMON
                            && beastMan.innateOrigin() == InnateOrigin.BODHI_TREE
                            && beastMan.spiritRoot() == SpiritRoot.NONE
                            && beastMan.physique() == Physique.MORTAL_BODY
                            && beastMan.bloodline() == BeastLineage.QINGQIU_FOX
                            && beastMan.bloodlineShare() == 1.0D,
                    "妖族玩家屍體必須凍結血脈與跟腳、沒有靈根與體質，實得 " + beastMan);

            // 快照在死亡當下凍結：原主之後怎麼調屬性都不該回寫屍體。
            halfData.setSpiritRoot(SpiritRoot.NONE);
            // The living half-demon's root is now NONE, so if snapshot() read the live capability
            // instead of the frozen copy, this would return NONE rather than root.
            helper.m_246336_(corpses.get(0).snapshot().spiritRoot() == root,
                    "屍體快照必須在死亡當下凍結，原主之後的改動不得回寫屍體");
            // The log line is reached only if none of the calls above threw.
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS playercorpsesnapshotfreezesthedeadplayersaptitude");
            helper.m_177412_();
        } finally {
            // The finally block discards every corpse created so far, including those made before
            // a failing check.
            corpses.forEach(Entity::m_146870_);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void npcAndNativeBeastCorpsesSnapshotTheirAptitude(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        List<Entity> bodies = new ArrayList<>();
        try {
            // cultivator() takes template-local positions; the two NPCs stand at (3,2,3) and
            // (7,2,3), so they don't overlap.
            WanderingCultivatorEntity human = cultivator(helper, level, new BlockPos(3, 2, 3));
            bodies.add(human);
            // Expected values are read back from the living NPC's own getters, because its realm,
            // root and physique come from its spawn and are not fixed by this test.
            human.setNpcRace(Race.HUMAN, null, true);
            CorpseAptitudeSnapshot man =
                    corpse(helper, level, corpses, c -> c.setupNpcCorpse(human)).snapshot();
            helper.m_246336_(man.known()
                            && man.race() == Race.HUMAN
                            && man.realm() == human.getRealm()
                            && man.subStage() == human.getSubStage()
                            && man.spiritRoot() == human.getSpiritRoot()
                            && man.physique() == human.getPhysique()
                            && man.innateOrigin() == null
                            && man.displayName().equals(human.getCultivatorNameStorage()),
                    "人族散修屍體快照必須逐欄等於活體，實得 " + man);

            WanderingCultivatorEntity demon = cultivator(helper, level, new BlockPos(7, 2, 3));
            bodies.add(demon);
            // The fox NPC's origin is compared with whatever getInnateOrigin returns, null
            // included, while root and physique must still fold to NONE and MORTAL_BODY.
            demon.setNpcRace(Race.DEMON, BeastLineage.QINGQIU_FOX, false);
            CorpseAptitudeSnapshot fox =
                    corpse(helper, level, corpses, c -> c.setupNpcCorpse(demon)).snapshot();
            helper.m_246336_(fox.known()
                            && fox.race() == Race.DEMON
                            && fox.bloodline() == BeastLineage.QINGQIU_FOX
                            && fox.innateOrigin() == demon.getInnateOrigin()
                            && fox.spiritRoot() == SpiritRoot.NONE
                            && fox.physique() == Physique.MORTAL_BODY
                            && fox.bloodlineShare() == 1.0D,
                    "妖族散修屍體快照必須帶血脈與跟腳，實得 " + fox);

            // The turtle is only created from its registered type and is never positioned or
            // passed through cultivator(), so the null check guards against a failed creation.
            XuanGuiEntity turtle = ModEntities.XUAN_GUI.get().m_20615_(level);
            helper.m_246336_(turtle != null, "native beast fixture must create");
            bodies.add(turtle);
            CorpseAptitudeSnapshot beast =
                    corpse(helper, level, corpses, c -> c.setupBeastCorpse(turtle)).snapshot();
            // The bloodline must equal turtle.beastLineage() and also be non-null, so a corpse and
            // beast that both report null would not pass.
            helper.m_246336_(beast.known()
                            && beast.race() == Race.DEMON
                            && beast.bloodline() == turtle.beastLineage()
                            && beast.bloodline() != null
                            && beast.realm() == turtle.getRealm()
                            && beast.subStage() == turtle.getSubStage()
                            && beast.innateOrigin() == null
                            && beast.spiritRoot() == SpiritRoot.NONE,
                    "原生妖獸屍體＝妖族＋血脈＋境界、天生沒有跟腳，實得 " + beast);
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS npcandnativebeastcorpsessnapshottheiraptitude");
            helper.m_177412_();
        } finally {
            corpses.forEach(Entity::m_146870_);
            // NPCs and the turtle sit in bodies, apart from corpses, and both lists are cleaned
            // up.
            bodies.forEach(Entity::m_146870_);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void receiptCarriesAptitudeAndLegacyReceiptRebuildsUnknown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        // The NPC and the ledger are set up before try, so finally can always reach them; the
        // ledger comes from the server through NpcDeathReceiptSavedData.get.
        WanderingCultivatorEntity npc = cultivator(helper, level, new BlockPos(3, 2, 3));
        NpcDeathReceiptSavedData ledger = NpcDeathReceiptSavedData.get(level.m_7654_());
        // receipt starts as null so that finally removes a ledger entry only when prepareCorpse
        // actually returned one.
        NpcDeathReceiptSavedData.Receipt receipt = null;
        try {
            npc.setNpcRace(Race.HALF_DEMON, BeastLineage.QINGQIU_FOX, true);
            // 登記收據時必須一併填入快照。
            receipt = ledger.prepareCorpse(level.m_7654_(), npc, UUID.randomUUID(),
                    level.m_46472_().m_135782_().toString(), List.of(), List.of());
            // The expected snapshot comes from ofNpc on the same NPC right after the receipt is
            // prepared, so both describe the same moment and can be compared with equals.
            CorpseAptitudeSnapshot expected = CorpseAptitudeSnapshot.ofNpc(npc);
            helper.m_246336_(expected.known() && receipt.aptitude().equals(expected),
                    "寫收據處必須填入死亡當下的資質快照，實得 " + receipt.aptitude());

            // 收據列序列化／讀回後資質欄必須原封不動。
            CompoundTag row = NpcDeathReceiptSavedData.saveReceiptRowForGameTest(receipt);
            NpcDeathReceiptSavedData.Receipt reloaded =
                    NpcDeathReceiptSavedData.loadReceiptRowForGameTest(row);
            helper.m_246336_(row.m_128441_("Aptitude") && reloaded != null
                            && reloaded.aptitude().equals(expected),
                    "收據列必須以 Aptitude 欄往返快照");
            NpcDeathReceiptSavedData.Receipt fresh = reloaded;
            CorpseAptitudeSnapshot rebuilt =
                    corpse(helper, level, corpses, c -> c.setupNpcCorpse(fresh)).snapshot();
            helper.m_246336_(rebuilt.equals(expected),
                    "由新收據重建的屍體必須帶同一份快照，實得 " + rebuilt);

            // 沒有 Aptitude 欄的舊收據重建為 UNKNOWN，也沒有東西可奪。
            CompoundTag legacyRow = row.m_6426_();
            // With the Aptitude key removed, loading must yield the UNKNOWN instance itself,
            // checked by ==, not merely an equal value.
            legacyRow.m_128473_("Aptitude");
            NpcDeathReceiptSavedData.Receipt legacy =
                    NpcDeathReceiptSavedData.loadReceiptRowForGameTest(legacyRow);
            helper.m_246336_(legacy != null && legacy.aptitude() == CorpseAptitudeSnapshot.UNKNOWN,
                    "1617 以前的收據沒有 Aptitude 欄＝UNKNOWN，實得 "
                            + (legacy == null ? null : legacy.aptitude()));
            CorpseEntity legacyCorpse = corpse(helper, level, corpses, c -> c.setupNpcCorpse(legacy));
            // The legacy corpse must report unknown, write no AptitudeSnapshot key when saved
            // through m_20240_, and return false from markStolen.
            helper.m_246336_(!legacyCorpse.snapshot().known()
                            && !legacyCorpse.m_20240_(new CompoundTag()).m_128441_("AptitudeSnapshot")
                            && !legacyCorpse.markStolen(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT),
                    "舊收據重建的屍體必須是 UNKNOWN、不落盤快照欄、也沒有東西可奪");

            // 沒有快照欄的舊屍體存檔讀回為 UNKNOWN。
            CompoundTag oldCorpseTag = corpses.get(0).m_20240_(new CompoundTag());
            oldCorpseTag.m_128473_("AptitudeSnapshot");
            CorpseEntity oldCorpse = corpse(helper, level, corpses, c -> c.m_20258_(oldCorpseTag));
            helper.m_246336_(!oldCorpse.snapshot().known(),
                    "1617 以前落盤的屍體沒有快照欄＝UNKNOWN");
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS receiptcarriesaptitudeandlegacyreceiptrebuildsunknown");
            helper.m_177412_();
        } finally {
            // The receipt is removed from the ledger so the level's saved data keeps no test rows
            // after the test ends.
            if (receipt != null) {
                ledger.removeForGameTest(receipt.receiptId());
            }
            corpses.forEach(Entity::m_146870_);
            npc.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 60)
    public static void markStolenSurvivesNbtAndTheSyncedCompound(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        List<CorpseEntity> corpses = new ArrayList<>();
        WanderingCultivatorEntity npc = cultivator(helper, level, new BlockPos(3, 2, 3));
        try {
            npc.setNpcRace(Race.HUMAN, null, true);
            // The human NPC's corpse gives a known snapshot whose flags can be set.
            CorpseEntity corpse = corpse(helper, level, corpses, c -> c.setupNpcCorpse(npc));

            // 第一次奪成功、重複奪失敗、不同項各自可奪。
            helper.m_246336_(corpse.markStolen(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT)
                            && !corpse.markStolen(CorpseAptitudeSnapshot.Kind.SPIRIT_ROOT)
                            && corpse.markStolen(CorpseAptitudeSnapshot.Kind.PHYSIQUE),
                    "同一項只能被奪一次（後到者拿到 false），不同項各自可奪");
            CorpseAptitudeSnapshot stolen = corpse.snapshot();
            // Marking sets flags only: the root and physique flags are on, the other two stay off,
            // and spiritRoot still equals the NPC's.
            helper.m_246336_(stolen.stolenRoot()
                            && stolen.stolenPhysique()
                            && !stolen.stolenBloodline()
                            && !stolen.stolenOrigin()
                            && stolen.spiritRoot() == npc.getSpiritRoot(),
                    "奪基只立旗標、不改原值（彈窗改顯示紅字），實得 " + stolen);

            // NBT 往返。
            CompoundTag saved = corpse.m_20240_(new CompoundTag());
            // The reloaded corpse's snapshot is compared with equals, so all four flags must
            // survive the saved tag along with the aptitude fields.
            CorpseEntity reloaded = corpse(helper, level, corpses, c -> c.m_20258_(saved));
            helper.m_246336_(reloaded.snapshot().equals(stolen),
                    "奪基旗標必須經 NBT 往返保留，實得 " + reloaded.snapshot());

            // SynchedEntityData 往返。
            List<SynchedEntityData.DataValue<?>> values = corpse.m_20088_().m_252804_();
            CorpseEntity clientView = ModEntities.CORPSE.get().m_20615_(level);
            helper.m_246336_(values != null && clientView != null, "synced values and client view must exist");
            // clientView goes into corpses so the finally block discards it too.
            corpses.add(clientView);
            // This check proves the later equality comes from the applied values and not from
            // anything clientView held before.
            helper.m_246336_(!clientView.snapshot().known(), "未同步前的空屍體必須是 UNKNOWN");
            clientView.m_20088_().m_135356_(values);
            helper.m_246336_(clientView.snapshot().equals(stolen),
                    "同步 compound 必須把奪基旗標推給追蹤者，實得 " + clientView.snapshot());
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS markstolensurvivesnbtandthesyncedcompound");
            helper.m_177412_();
        } finally {
            corpses.forEach(Entity::m_146870_);
            npc.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 80)
    public static void corpseLootUsesItsOwnMenuTypeAndCarriesTheEntityId(GameTestHelper helper) {
        // 屍體物品欄使用自有菜單型別 CORPSE_LOOT，並記得所開屍體的實體 id。
        ServerLevel level = helper.m_177100_();
        FakePlayer viewer = player(level, "00000000-0000-0000-0000-000000161704", "Reroll1617Viewer");
        // The corpse is created before try so finally can discard it; the null guard there covers
        // a creation that failed.
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        helper.m_246336_(corpse != null, "corpse fixture must create");
        try {
            // The local position (5,2,5) is converted to absolute coordinates, and the corpse is
            // centred on that block by adding 0.5 to x and z.
            BlockPos at = helper.m_177449_(new BlockPos(5, 2, 5));
            corpse.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0f, 0f);
            // The corpse is built from the viewer itself, so the viewer opens its own corpse.
            corpse.setupCorpse(viewer);
            helper.m_246336_(level.m_7967_(corpse), "corpse must enter the level at " + at);

            // 面向屍體後右鍵開啟物品欄。
            Vec3 eye = new Vec3(at.m_123341_() + 0.5D, at.m_123342_() + 1.62D, at.m_123343_() - 1.5D);
            viewer.m_7678_(eye.f_82479_, at.m_123342_(), eye.f_82481_, 0f, 45f);
            // m_6096_ with the main hand must return a result whose m_19077_ is true, which is
            // what leaves the viewer's f_36096_ holding the loot menu.
            helper.m_246336_(corpse.m_6096_(viewer, InteractionHand.MAIN_HAND).m_19077_(),
                    "右鍵屍體必須開啟物品欄");
            // 自有 MenuType（六列）、記得所開屍體的實體 id。
            helper.m_246336_(viewer.f_36096_ instanceof CorpseLootMenu menu
                            && menu.m_6772_() == ModMenuTypes.CORPSE_LOOT.get()
                            && menu.m_6772_() != MenuType.f_39962_
                            && viewer.f_36096_ instanceof ChestMenu
                            && menu.m_39265_() == 6
                            && menu.corpseEntityId() == corpse.m_19879_(),
                    "屍體物品欄必須是自有 CORPSE_LOOT（六列 ChestMenu）且記得屍體 entityId，實得 "
                            + viewer.f_36096_.getClass().getName());

            // client 建構子必須剛好讀完伺服器寫入的 extra buf。
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            corpse.writeLootMenuOpenData(buf);
            CorpseLootMenu client = CorpseLootMenu.fromNetwork(7, viewer.m_150109_(), buf);
            // readableBytes() == 0 proves the reader used exactly the bytes the writer wrote; 54
            // slots is six rows of nine.
            helper.m_246336_(client.corpseEntityId() == corpse.m_19879_()
                            && buf.readableBytes() == 0
                            && client.m_6772_() == ModMenuTypes.CORPSE_LOOT.get()
                            && client.m_39265_() == 6
                            && client.m_39261_().m_6643_() == 54,
                    "extra buf 必須恰好帶一個 entityId，client 建構子讀回同一具屍體與 54 格影子容器");

            // After closing, f_36096_ must be the same object as f_36095_.
            viewer.m_6915_();
            helper.m_246336_(viewer.f_36096_ == viewer.f_36095_, "closing must restore the inventory menu");
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS corpselootusesitsownmenutypeandcarriestheentityid");
            helper.m_177412_();
        } finally {
            // m_6915_ also runs here, so the viewer is not left with the menu open when a check
            // throws.
            viewer.m_6915_();
            if (corpse != null) {
                corpse.m_146870_();
            }
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void aptitudeSnapshotNbtRoundTripIsIdempotent(GameTestHelper helper) {
        SpiritRoot root = firstRoot();
        Physique rare = firstNonMortalPhysique();
        // The samples cover UNKNOWN, a human with root and physique, a half-demon with one flag
        // and a 0.5 share, and a demon with an origin, two flags and an empty name.
        List<CorpseAptitudeSnapshot> samples = List.of(
                CorpseAptitudeSnapshot.UNKNOWN,
                // 人族：靈根＋體質、沒有血脈。
                new CorpseAptitudeSnapshot(true, Race.HUMAN, Realm.GOLDEN_CORE, SubStage.LATE,
                        root, rare, "", null, 0.0D, false, false, false, false, "玩家甲"),
                // 半妖：一個旗標＋50% 濃度。
                new CorpseAptitudeSnapshot(true, Race.HALF_DEMON, Realm.FOUNDATION_BUILDING,
                        SubStage.PEAK, root, Physique.MORTAL_BODY, BeastLineage.QINGQIU_FOX.id(), null,
                        0.5D, true, false, false, false, "cultivator|1|2"),
                // 妖族：跟腳＋兩個旗標＋空姓名。
                new CorpseAptitudeSnapshot(true, Race.DEMON, Realm.MORTAL, SubStage.EARLY,
                        SpiritRoot.NONE, Physique.MORTAL_BODY, BeastLineage.QINGQIU_FOX.id(),
                        InnateOrigin.BODHI_TREE, 1.0D, false, false, true, true, ""));
        // Each sample must survive toNbt then fromNbt unchanged, and writing the result again must
        // give a tag equal to the first one.
        for (CorpseAptitudeSnapshot sample : samples) {
            CompoundTag once = sample.toNbt();
            CorpseAptitudeSnapshot back = CorpseAptitudeSnapshot.fromNbt(once);
            helper.m_246336_(back.equals(sample)
                            && back.toNbt().equals(once),
                    "快照 NBT 往返必須冪等：" + sample + " → " + back);
        }
        // 缺欄／空 compound 一律＝UNKNOWN。
        helper.m_246336_(CorpseAptitudeSnapshot.fromNbt(null) == CorpseAptitudeSnapshot.UNKNOWN
                        && CorpseAptitudeSnapshot.fromNbt(new CompoundTag()) == CorpseAptitudeSnapshot.UNKNOWN
                        && CorpseAptitudeSnapshot.UNKNOWN.toNbt().m_128456_()
                        && CorpseAptitudeSnapshot.UNKNOWN.withStolen(CorpseAptitudeSnapshot.Kind.BLOODLINE)
                        == CorpseAptitudeSnapshot.UNKNOWN,
                "缺欄／空 compound＝UNKNOWN，UNKNOWN 不寫任何欄位、也不能被奪");
        // 建構子依種族收斂不合法的欄位。
        CorpseAptitudeSnapshot forged = new CorpseAptitudeSnapshot(true, Race.DEMON, Realm.MORTAL,
                SubStage.EARLY, root, rare, BeastLineage.QINGQIU_FOX.id(), InnateOrigin.BODHI_TREE,
                7.0D, false, false, false, false, null);
        // For the forged demon, the root becomes NONE and the rare physique becomes MORTAL_BODY;
        // the 7.0 share comes out as 1.0 and the null name comes out empty.
        helper.m_246336_(forged.spiritRoot() == SpiritRoot.NONE
                        && forged.physique() == Physique.MORTAL_BODY
                        && forged.bloodlineShare() == 1.0D
                        && forged.displayName().isEmpty(),
                "建構子必須依種族收斂：妖族無靈根無體質、濃度夾 [0,1]");
        CorpseAptitudeSnapshot humanWithOrigin = new CorpseAptitudeSnapshot(true, Race.HUMAN, Realm.MORTAL,
                SubStage.EARLY, root, rare, BeastLineage.QINGQIU_FOX.id(), InnateOrigin.BODHI_TREE,
                0.0D, false, false, false, false, "");
        // For HUMAN, the constructor drops the passed bloodline id to empty and the origin to
        // null.
        helper.m_246336_(humanWithOrigin.bloodlineId().isEmpty()
                        && humanWithOrigin.innateOrigin() == null,
                "人族沒有血脈與跟腳");
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS aptitudesnapshotnbtroundtripisidempotent");
        helper.m_177412_();
    }

    /**
     * True when any of the four stolen flags is set.
     */
    private static boolean anyStolen(CorpseAptitudeSnapshot snapshot) {
        return snapshot.stolenRoot() || snapshot.stolenPhysique()
                || snapshot.stolenBloodline() || snapshot.stolenOrigin();
    }

    /**
     * Returns the first root in declaration order that is not NONE and whose id
     * fromLegacySpiritRootId does not map to a physique; if there is none, the
     * IllegalStateException aborts the calling test.
     */
    private static SpiritRoot firstRoot() {
        for (SpiritRoot root : SpiritRoot.values()) {
            if (root != SpiritRoot.NONE && Physique.fromLegacySpiritRootId(root.id()) == null) {
                return root;
            }
        }
        throw new IllegalStateException("no spirit root");
    }

    /**
     * Returns the first physique in declaration order that is neither MORTAL_BODY nor of LOW
     * rarity, and throws if there is none.
     */
    private static Physique firstNonMortalPhysique() {
        for (Physique physique : Physique.values()) {
            if (physique != Physique.MORTAL_BODY && physique.rarity() != Physique.Rarity.LOW) {
                return physique;
            }
        }
        throw new IllegalStateException("no rare physique");
    }

    private static FakePlayer player(ServerLevel level, String uuid, String name) {
        // UUID.fromString throws on a malformed string, so the fixed UUIDs above must stay in
        // canonical form.
        return new FakePlayer(level, new GameProfile(UUID.fromString(uuid), name));
    }

    /**
     * Fails the test through m_177284_ and then throws, so callers never receive a null
     * CultivationData.
     */
    private static CultivationData data(GameTestHelper helper, FakePlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            helper.m_177284_("the fake player must expose cultivation capability");
            throw new IllegalStateException("missing capability");
        }
        return data;
    }

    /**
     * The corpse goes into sink before setup runs, so a setup that throws still leaves the corpse
     * in the list for the caller's finally block.
     */
    private static CorpseEntity corpse(
            GameTestHelper helper, ServerLevel level, List<CorpseEntity> sink, Consumer<CorpseEntity> setup) {
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(level);
        if (corpse == null) {
            helper.m_177284_("corpse fixture must create");
            throw new IllegalStateException("missing corpse type");
        }
        sink.add(corpse);
        setup.accept(corpse);
        return corpse;
    }

    /**
     * Creates the NPC from its registered type, converts the local position to absolute
     * coordinates and centres the NPC on that block.
     */
    private static WanderingCultivatorEntity cultivator(
            GameTestHelper helper, ServerLevel level, BlockPos local) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("wandering cultivator must create");
            throw new IllegalStateException("missing cultivator type");
        }
        BlockPos absolute = helper.m_177449_(local);
        // m_21557_(true) runs both before and after m_6518_, so whatever m_6518_ does, the NPC
        // ends with that setting applied last.
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(), absolute.m_123343_() + 0.5D, 0f, 0f);
        npc.m_6518_(level, level.m_6436_(absolute), MobSpawnType.COMMAND, null, null);
        npc.m_21557_(true);
        return npc;
    }
}
