package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.FireSwordAuraPacket;
import com.teldavo.cultivation.network.SetFormationFlagRadiusPacket;
import com.teldavo.cultivation.network.ToggleFormationPacket;
import com.teldavo.cultivation.registry.ModBlocks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Projection combat-lock rules asserted against a real server:
 * <ul>
 *   <li>{@link #standardProjectionRefusesSwordAuraSpellsAndTreasures}: while
 *       a STANDARD projection runs, sword aura, ordinary active spells,
 *       treasure activation, bow release, Palm Thunder and formation
 *       commands are refused, refusal messages are throttled, and the
 *       projection spell itself still brings the soul back.</li>
 *   <li>{@link #standardProjectionCancelsMeleeAndEveryDamageItWouldDeal}:
 *       melee, direct player damage and right-click events are cancelled,
 *       damage through an existing projectile is not, and a VOID_TRIAL
 *       projection deals damage normally.</li>
 *   <li>{@link #divineSenseRevealsAProjectedNascentSoulThroughTheMessageChannel}:
 *       a divine-sense scan reveals a STANDARD projection only once its
 *       shell reaches it, and never the trial projection or the scanner.</li>
 *   <li>{@link #everyProjectionCombatEntryReferencesTheProjectionGate}: every
 *       class in the combat-entry list references
 *       {@link NascentSoulOutOfBodyHandler} in its bytecode.</li>
 * </ul>
 * <p>Fixtures are fake players marked for
 * {@link GameTestEntityIsolationHooks} cleanup.</p>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NascentSoulCombatLockGameTests {
    /**
     * All four tests share one empty template and one batch. Each uses different fixture UUIDs
     * (suffixes 1528 to 1532), so no two tests share a player.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "nascentSoulCombatBatch";
    private static final String TAG = "teldavo_gametest:nascent_soul_combat_fixture";

    /** The server combat-entry classes. Each must textually reference the
     *  projection gate. */
    private static final List<String> COMBAT_ENTRY_CLASSES = List.of(
            "com.teldavo.cultivation.network.CastSpellPacket",
            "com.teldavo.cultivation.network.FireSwordAuraPacket",
            "com.teldavo.cultivation.network.ToggleFormationPacket",
            "com.teldavo.cultivation.network.SetFormationFlagRadiusPacket",
            "com.teldavo.cultivation.network.ActivateTreasureLeftClickPacket",
            "com.teldavo.cultivation.item.equipment.ActiveTreasureUseHelper",
            "com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService",
            "com.teldavo.cultivation.event.KunlunSacredTreeHandler",
            "com.teldavo.cultivation.event.ChargeableSpellHandler",
            "com.teldavo.cultivation.event.PalmThunderHandler",
            "com.teldavo.cultivation.event.BeastPlayerCombatHandler");

    /**
     * Holder of static game tests only.
     */
    private NascentSoulCombatLockGameTests() {
    }

    /**
     * Timeout is 100 ticks. The delayed check scheduled at tick 21 must finish inside it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 100)
    public static void standardProjectionRefusesSwordAuraSpellsAndTreasures(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper,
                "00000000-0000-0000-0000-000000001528", "NsLock");
        CultivationData data = prime(player);
        data.learnSpell(Spell.SWORD_AURA);
        data.setSpellEnabled(Spell.SWORD_AURA, true);
        data.learnSpell(Spell.FIREBALL);
        data.setSpellEnabled(Spell.FIREBALL, true);
        data.learnSpell(Spell.NASCENT_SOUL_OUT_OF_BODY);
        data.setSpellEnabled(Spell.NASCENT_SOUL_OUT_OF_BODY, true);
        // The caster carries a sword for the sword-aura path.
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42383_));
        // Auras and released arrows are both searched within 8 blocks of the player's starting
        // block.
        AABB around = new AABB(player.m_20183_()).m_82400_(8.0D);

        // Control before enter: a grounded player really fires a sword aura.
        helper.m_246336_(FireSwordAuraPacket.tryFireSwordAura(player),
                "a grounded player fires sword aura");
        List<SwordAuraEntity> fired = level.m_45976_(SwordAuraEntity.class, around);
        helper.m_246336_(fired.size() == 1, "one sword aura entity must exist before projection");
        // The control aura is removed so the later empty-area check only sees auras produced
        // during projection.
        fired.forEach(Entity::m_146870_);
        helper.m_246336_(TreasureAbilityService.canBeginActivation(player),
                "a grounded player may begin a treasure activation");
        // Open a formation menu on a real plate so formation commands have a target.
        BlockPos platePos = helper.m_177449_(new BlockPos(6, 2, 6));
        level.m_7731_(platePos, ModBlocks.LOW_FORMATION_CORE_PLATE.get()
                .m_49966_(), 3);
        player.f_36096_ = new FormationMenu(1528, player.m_150109_(), platePos);
        helper.m_246336_(SetFormationFlagRadiusPacket.trySetFlagRadius(
                        player, platePos.m_7494_(), 3),
                "grounded: the flag-radius request reaches the plate");
        // Arm Palm Thunder and draw a bow, so the projection has real state
        // to undo.
        data.learnSpell(Spell.PALM_THUNDER);
        data.setSpellEnabled(Spell.PALM_THUNDER, true);
        helper.m_246336_(armPalmThunder(player, data), "the fixture must really arm Palm Thunder");
        player.m_150109_().m_36054_(new ItemStack(Items.f_42412_, 8));
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42411_));
        // The bow is actively in use when the projection starts, so the test can prove the
        // projection stops an item use already in progress.
        player.m_6672_(InteractionHand.OFF_HAND);
        helper.m_246336_(player.m_6117_(), "the fixture must really be drawing a bow");

        // The refusal counter is shared across tests, so only the difference from this snapshot is
        // asserted.
        int refusalsBefore = NascentSoulOutOfBodyHandler.refusalMessagesSentForGameTest();
        // All five conditions must hold. Otherwise the refusals below could come from some other
        // state than a real STANDARD spectator projection.
        helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                        && NascentSoulOutOfBodyHandler.isStandardProjection(player)
                        && NascentSoulOutOfBodyHandler.blocksCombat(player)
                        && !NascentSoulOutOfBodyHandler.isTrialProjection(player)
                        && player.f_8941_.m_9290_() == GameType.SPECTATOR,
                "the fixture must enter a real STANDARD spectator projection");

        // The sword-aura packet and the shared spell layer (FIREBALL stands
        // for an ordinary active spell).
        helper.m_246336_(!FireSwordAuraPacket.tryFireSwordAura(player),
                "出竅期間劍氣封包必須被拒");
        helper.m_246336_(level.m_45976_(SwordAuraEntity.class, around).isEmpty(),
                "出竅期間不得生出任何劍氣實體");
        helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(player, Spell.FIREBALL, null),
                "出竅期間共用交易層必須擋下一般主動法術");
        // Treasure activation is locked, and an item use begun before the
        // lock is really stopped.
        helper.m_246336_(!TreasureAbilityService.canBeginActivation(player),
                "出竅期間法寶共用鎖必須為 false");
        helper.m_246336_(!player.m_6117_(), "出竅必須先收手（start() 的 stopUsingItem）");
        // Releasing the bow during projection must spawn no arrow.
        player.m_21253_();
        helper.m_246336_(level.m_45976_(AbstractArrow.class, around).isEmpty(),
                "出竅期間放開的弓不得射出箭");
        // Palm Thunder channel release must be refused and disarm.
        helper.m_246336_(!PalmThunderHandler.tryChannelExplosion(player, player.m_20182_())
                        && !PalmThunderHandler.isArmed(player),
                "出竅期間掌心雷蓄勢必須被拒並解除");
        // Formation commands must not reach the plate even while the GUI
        // stays open.
        helper.m_246336_(!ToggleFormationPacket.tryToggleFormation(player, true)
                        && !SetFormationFlagRadiusPacket.trySetFlagRadius(player, platePos.m_7494_(), 3),
                "出竅期間陣法指令到不了陣盤（GUI 仍開著）");
        // Rate-limit: five attempts in one tick, exactly one refusal message.
        for (int i = 0; i < 5; i++) {
            // Every call must refuse. Throttling applies to the message only, never to the refusal
            // itself.
            helper.m_246336_(NascentSoulOutOfBodyHandler.refuseCombatAction(player),
                    "refuseCombatAction 在出竅期間每次都回 true（節流只管訊息不管拒絕）");
        }
        int refusalsSameTick = NascentSoulOutOfBodyHandler.refusalMessagesSentForGameTest();
        // Five refusals in the same tick must add exactly one message.
        helper.m_246336_(refusalsSameTick == refusalsBefore + 1,
                "同一 tick 的拒絕只發一則訊息，got "
                        + (refusalsSameTick - refusalsBefore));
        // On a later tick, once the throttle window has passed.
        helper.m_177306_(21L, () -> {
            helper.m_246336_(NascentSoulOutOfBodyHandler.refuseCombatAction(player)
                            && NascentSoulOutOfBodyHandler.refusalMessagesSentForGameTest()
                            == refusalsSameTick + 1,
                    "跨過節流間隔後才再發一則");
            // Qi is zeroed to show that the return cast still succeeds with no qi.
            data.setCurrentQi(0L);
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(
                            player, Spell.NASCENT_SOUL_OUT_OF_BODY, null)
                            && !NascentSoulOutOfBodyHandler.isActive(player)
                            && player.f_8941_.m_9290_() == GameType.SURVIVAL,
                    "the projection spell itself stays castable and brings the soul back");
            // ...and everything is allowed again.
            helper.m_246336_(!NascentSoulOutOfBodyHandler.refuseCombatAction(player)
                            && TreasureAbilityService.canBeginActivation(player)
                            && SetFormationFlagRadiusPacket.trySetFlagRadius(
                            player, platePos.m_7494_(), 3),
                    "回體後一切恢復");
            // Restore the inventory menu so the formation menu does not
            // outlive the fixture.
            player.f_36096_ = player.f_36095_;
            helper.m_177412_();
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 100)
    public static void standardProjectionCancelsMeleeAndEveryDamageItWouldDeal(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper,
                "00000000-0000-0000-0000-000000001529", "NsMelee");
        prime(player);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));
        Zombie target = tankZombie(helper, level, player.m_20183_().m_122030_(2));
        // Baseline for every cancelled-damage check. Each of them must leave health at exactly
        // this value.
        float full = target.m_21223_();

        helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(player)
                        && NascentSoulOutOfBodyHandler.blocksCombat(player),
                "the fixture must enter STANDARD projection");

        // Melee through the server event: cancelled.
        AttackEntityEvent swing = new AttackEntityEvent(player, target);
        // The event is posted straight to the Forge bus, so cancellation is read from the event
        // rather than inferred from damage.
        MinecraftForge.EVENT_BUS.post(swing);
        helper.m_246336_(swing.isCanceled(), "出竅玩家的 AttackEntityEvent 必須被取消");
        helper.m_246336_(target.m_21223_() == full, "取消後受害者血量不變");

        // Direct attack whose source is the projection player himself: the
        // LivingAttackEvent cancellation must win.
        boolean hurt = target.m_6469_(player.m_269291_().m_269075_(player), 50.0F);
        helper.m_246336_(!hurt && target.m_21223_() == full,
                "直接出手＝出竅玩家本人的傷害必須被 LivingAttackEvent 取消");

        // Damage whose direct source is an existing projectile is not
        // cancelled by the fallback.
        Arrow arrow = new Arrow(level, player);
        // The arrow is the direct source and the player is only its owner. The projection gate
        // must let this through.
        boolean indirect = target.m_6469_(
                player.m_269291_().m_269418_(arrow, player), 5.0F);
        helper.m_246336_(indirect && target.m_21223_() < full,
                "以既有投射物為直接來源的傷害不得被兜底取消（D5）");
        // The arrow was never added to the level. It is discarded so nothing keeps it.
        arrow.m_146870_();

        // New baseline after the arrow hit. The trial hit must push health strictly below it.
        float afterIndirect = target.m_21223_();

        // Right-click item and block events are cancelled with item use denied.
        PlayerInteractEvent.RightClickItem rightItem = new PlayerInteractEvent.RightClickItem(
                player, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(rightItem);
        BlockPos below = player.m_20183_().m_7495_();
        PlayerInteractEvent.RightClickBlock rightBlock = new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, below,
                new BlockHitResult(Vec3.m_82512_(below), Direction.UP, below, false));
        MinecraftForge.EVENT_BUS.post(rightBlock);
        helper.m_246336_(rightItem.isCanceled() && rightBlock.isCanceled()
                        && rightBlock.getUseItem() == Event.Result.DENY,
                "出竅期間右鍵物品／方塊事件必須被取消且物品使用 DENY");

        // The narrow exemption: a VOID_TRIAL projection is combat-ready, so
        // the same direct damage that was cancelled above now lands.
        NascentSoulOutOfBodyHandler.stopIfActive(player, false);
        helper.m_246336_(NascentSoulOutOfBodyHandler.startTrialProjection(
                        player, player.m_20182_(), 0.0F, 0.0F)
                        && NascentSoulOutOfBodyHandler.isTrialProjection(player)
                        && !NascentSoulOutOfBodyHandler.blocksCombat(player),
                "trial projection must stay combat-ready");
        // This is the same 50-point direct source that was cancelled above. Only the projection
        // kind differs.
        boolean trialHurt = target.m_6469_(player.m_269291_().m_269075_(player), 50.0F);
        helper.m_246336_(trialHurt && target.m_21223_() < afterIndirect,
                "trial projection damage must land");
        NascentSoulOutOfBodyHandler.stopIfActive(player, false);
        target.m_146870_();
        // Both projections are stopped before success, so no live projection carries into later
        // tests in the batch.
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 200)
    public static void divineSenseRevealsAProjectedNascentSoulThroughTheMessageChannel(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer scanner = registeredFixturePlayer(helper,
                "00000000-0000-0000-0000-000000001530", "NsScanner");
        prime(scanner);
        BlockPos base = scanner.m_20183_();
        // A STANDARD projection 20 blocks from the scanner.
        ServerPlayer peeper = registeredFixturePlayer(helper,
                "00000000-0000-0000-0000-000000001531", "NsPeeper");
        prime(peeper);
        // The peeper stands 20 blocks out along x. The trial fixture sits nearer, at 10 along z,
        // so a shell that reaches the peeper has already passed it.
        peeper.m_7678_(base.m_123341_() + 20.5D, base.m_123342_(),
                base.m_123343_() + 0.5D, 0.0F, 0.0F);
        // A VOID_TRIAL projection 10 blocks away, which must never be revealed.
        ServerPlayer trial = registeredFixturePlayer(helper,
                "00000000-0000-0000-0000-000000001532", "NsTrial");
        prime(trial);
        trial.m_7678_(base.m_123341_() + 0.5D, base.m_123342_(),
                base.m_123343_() + 10.5D, 0.0F, 0.0F);

        helper.m_246336_(NascentSoulOutOfBodyHandler.toggle(peeper)
                        && NascentSoulOutOfBodyHandler.isStandardProjection(peeper),
                "the peeper must be a STANDARD projection");
        helper.m_246336_(NascentSoulOutOfBodyHandler.startTrialProjection(
                        trial, trial.m_20182_(), 0.0F, 0.0F),
                "the trial fixture must be a VOID_TRIAL projection");
        // Start a scan and step it tick by tick.
        DivineSenseHandler.singleScan(scanner);
        // Scan time is driven by explicit tick values from this start, not by waiting on server
        // ticks.
        long start = level.m_46467_();
        // At the cast tick the shell has not reached the peeper yet.
        DivineSenseHandler.advanceScanForGameTest(level, scanner, start);
        Set<Integer> atCast = DivineSenseHandler.revealedProjectionIdsForGameTest(
                scanner.m_20148_());
        helper.m_246336_(!atCast.contains(peeper.m_19879_()),
                "球殼半徑還沒抵達 20 格前不得提前曝光");
        // Let the shell grow past the peeper.
        for (int tick = 1; tick <= 90; tick++) {
            DivineSenseHandler.advanceScanForGameTest(level, scanner, start + tick);
        }
        Set<Integer> revealed = DivineSenseHandler.revealedProjectionIdsForGameTest(
                scanner.m_20148_());
        helper.m_246336_(revealed.contains(peeper.m_19879_()),
                "神識外放必須揭示 20 格外的出竅者（走訊息＋粒子通道，不靠實體 id）");
        // Only the peeper is revealed: neither the trial projection nor the scanner.
        helper.m_246336_(revealed.size() == 1,
                "這一次掃描只該揭示自己這格的出竅者，got " + revealed.size());
        helper.m_246336_(!revealed.contains(trial.m_19879_()),
                "試煉投影不是偷窺，不得被當成出竅者揭示");
        helper.m_246336_(!revealed.contains(scanner.m_19879_()),
                "掃描者不揭示自己");
        // Exactly one reveal message to the scanner and one hint to the peeper.
        helper.m_246336_(DivineSenseHandler.projectionRevealsForGameTest() == 1
                        && DivineSenseHandler.projectionRevealHintsForGameTest() == 1,
                "一次掃描對同一出竅者只報一次：掃描者訊息 1、被察覺者提示 1");

        // Both projections are ended so later tests in the batch meet grounded players.
        NascentSoulOutOfBodyHandler.stopIfActive(peeper, false);
        NascentSoulOutOfBodyHandler.stopIfActive(trial, false);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 1L, m_177042_ = 60)
    public static void everyProjectionCombatEntryReferencesTheProjectionGate(GameTestHelper helper) {
        // A static check: no player or world state is needed, only the bytecode of each listed
        // class.
        for (String className : COMBAT_ENTRY_CLASSES) {
            // The check is textual. Any constant-pool string containing the simple name passes,
            // whether it comes from a type reference or a field, method or string entry.
            helper.m_246336_(classBytes(className).contains(
                            "NascentSoulOutOfBodyHandler"),
                    className + " must reference the projection gate (D3 entry list)");
        }
        helper.m_177412_();
    }

    private static ServerPlayer fixturePlayer(GameTestHelper helper, String uuid, String name) {
        ServerPlayer player = TalismanTableGameTestSupport.fakePlayer(helper.m_177100_(), uuid, name);
        BlockPos at = helper.m_177449_(new BlockPos(4, 2, 4));
        player.m_7678_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
        player.m_143403_(GameType.SURVIVAL);
        // Clears any projection the handler still tracks for this player, so every fixture starts
        // grounded in SURVIVAL.
        NascentSoulOutOfBodyHandler.stopIfActive(player, false);
        // Marked with TAG so the isolation hooks remove the fixture after the test.
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        return player;
    }

    /** {@link #fixturePlayer} plus registration in the level's entity index:
     *  the divine-sense scan finds players through
     *  {@code getEntitiesOfClass}. */
    private static ServerPlayer registeredFixturePlayer(GameTestHelper helper, String uuid, String name) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, uuid, name);
        // Skipping an already-listed player keeps a repeated call from adding the same fixture
        // twice.
        if (!level.m_6907_().contains(player)) {
            level.m_8834_(player);
        }
        // A player missing from the index is invisible to the scan. The reveal asserts would then
        // fail for a fixture reason, and this check names that reason first.
        helper.m_246336_(level.m_6815_(player.m_19879_()) == player,
                name + " 必須進入權威實體索引（神識掃描走 getEntitiesOfClass，掃不到就不是功能壞了）");
        return player;
    }

    private static CultivationData prime(ServerPlayer player) {
        // Copying from a fresh instance wipes spells, flags and charge state left on this player
        // by an earlier test in the batch.
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        CultivationData fresh = new CultivationData();
        fresh.setIdentityId("gametest");
        fresh.setRealm(Realm.NASCENT_SOUL);
        fresh.setCurrentQi(10_000L);
        data.copyFrom(fresh);
        // Identity, realm and qi are set again on the live data, so these three values hold
        // whatever copyFrom carries over. 10_000 qi leaves room for the casts the tests make.
        data.setIdentityId("gametest");
        data.setRealm(Realm.NASCENT_SOUL);
        data.setCurrentQi(10_000L);
        return data;
    }

    private static Zombie tankZombie(GameTestHelper helper, ServerLevel level, BlockPos pos) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(zombie != null, "zombie fixture must be creatable");
        zombie.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The 2_000 settings keep the target alive through the 50- and 5-point hits in the melee
        // test, so the health comparisons there stay meaningful.
        zombie.m_21557_(true);
        zombie.m_21051_(Attributes.f_22276_).m_22100_(2_000.0D);
        zombie.m_21051_(Attributes.f_22278_).m_22100_(1.0D);
        zombie.m_21153_(2_000.0F);
        helper.m_246336_(level.m_7967_(zombie), "zombie fixture must enter the level");
        GameTestEntityIsolationHooks.markFixture(helper, zombie, TAG);
        return zombie;
    }

    private static boolean armPalmThunder(ServerPlayer player, CultivationData data) {
        PalmThunderHandler.clearCasterRuntime(player);
        PalmThunderHandler.beginChannel(player, data);
        // At most 64 channel ticks are driven synchronously, so a channel that never arms cannot
        // hang the test.
        int safety = 64;
        while (data.isCharging() && !PalmThunderHandler.isArmed(player) && safety-- > 0) {
            PalmThunderHandler.tickChannel(player, data);
        }
        // Both conditions are required, so the loop ending through the safety limit or an aborted
        // charge reports false.
        return PalmThunderHandler.isArmed(player) && !data.isCharging();
    }

    /** Raw-bytes view of a class on the classpath — enough to assert a
     *  server entry statically references the gate by its constant pool. */
    private static String classBytes(String className) {
        // The leading slash resolves the path from the classpath root rather than this class's
        // package. Dots become slashes, so nested classes written with '$' would also resolve.
        String resource = "/" + className.replace('.', '/') + ".class";
        try (InputStream stream =
                     NascentSoulCombatLockGameTests.class.getResourceAsStream(resource)) {
            // getResourceAsStream returns null for an absent resource. Throwing here fails the
            // test with the path instead of a NullPointerException.
            if (stream == null) {
                throw new AssertionError("Missing class bytecode " + resource);
            }
            // ISO-8859-1 maps every byte to exactly one char, so decoding never fails on binary
            // data and the ASCII class name appears as the same run of characters it has in the
            // constant pool.
            return new String(stream.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException exception) {
            throw new AssertionError("Could not inspect class bytecode " + resource, exception);
        }
    }
}
