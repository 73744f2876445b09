package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sword.DharmaAim;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaTargetLock;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.event.NatalSwordCommandHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {
    private static final String ART = Technique.NATAL_SWORD_ART.id();

    /**
     * This time limit is longer than the other tests because the full cast must run to its end.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177042_ = 260)
    public static void dharma1657ProductionLockHoldsUntilTheRealCastEnds(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        ServerPlayer player = player(helper, level, 122, "DharmaHold");
        CultivationData data = bind(player, 8000L);
        data.setRealm(Realm.MAHAYANA);
        data.setSpellTerrainDestructionEnabled(false);
        data.setCurrentQi(data.getMaxQi());
        // With yaw -45 the player faces +x/+z. The target sits 32 blocks further on both axes,
        // about 45.3 blocks away.
        Vec3 playerPos = helper.m_177227_(new Vec3(16.5, 3.0, 16.5));
        player.m_7678_(playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_, -45f, 0f);
        player.m_5616_(-45f);
        Husk target = husk(helper, level, 48.5, 3.0, 48.5);
        tank(target);
        Vec3 anchor = target.m_20182_();
        helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "real admission creates aimed cast");
        NatalSwordEntity cast = NatalSwordBondService.activeStrike(player);
        helper.m_246336_(cast.targetEntityId() == target.m_19879_() && DharmaTargetLock.locked(target), "cast owns synchronized lock");
        // The player turns away from the target before release, so a release that re-aimed from
        // the current look would lose the target and fail the next check.
        player.m_146922_(130f);
        player.m_5616_(130f);
        player.m_146926_(-60f);
        NatalSwordArtHandler.releaseDharma(player, cast.paidOpenerQi());
        helper.m_246336_(cast.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW, "release accepted without retargeting");
        float initialHealth = target.m_21223_();
        AtomicInteger tick = new AtomicInteger();
        dharmaCleanupOnTerminal(helper, () -> {
            cast.finish();
            discard(target);
            cleanup(level, player);
        });
        // This runs repeatedly. While the cast is alive it only checks the hold; once the cast is
        // removed it checks damage, lock release and restored flags, then passes.
        helper.m_177423_(() -> {
            int t = tick.incrementAndGet();
            if (!cast.m_213877_()) {
                helper.m_246336_(DharmaTargetLock.locked(target), "lock lasts through physical flight and return");
                helper.m_246336_(target.m_20182_().m_82554_(anchor) < 0.01, "AI and gravity cannot move the anchored victim");
                // A shove at tick 10 must be undone by the anchor, since every later live tick
                // still demands under 0.01 blocks of drift.
                if (t == 10) target.m_20256_(new Vec3(2.0, 2.0, 2.0));
                // For the first 60 ticks the cast must stay in preview and the target's health
                // must not change; the giant attack may only land later.
                if (t < 60) helper.m_246336_(cast.serverPhase() == NatalSwordEntity.Phase.DHARMA_PREVIEW
                    && target.m_21223_() == initialHealth, "no premature giant attack");
                return;
            }
            helper.m_246336_(target.m_21223_() < initialHealth, "aligned main or companion sword deals real damage");
            helper.m_246336_(!DharmaTargetLock.locked(target), "real controller removal releases victim");
            helper.m_246336_(target.m_21525_() && !target.m_20068_(), "original AI/gravity flags untouched");
            pass(helper, "dharma1657productionlockholdsuntiltherealcastends");
        });
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177042_ = 80)
    public static void dharma1657OverlappingLeasesAndRemovalDoNotLeavePermanentControl(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        ServerPlayer player = player(helper, level, 123, "DharmaLeases");
        CultivationData data = bind(player, 8000L);
        Vec3 playerPos = helper.m_177227_(new Vec3(16.5, 3.0, 16.5));
        player.m_7678_(playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_, -45f, 0f);
        player.m_5616_(-45f);
        Husk target = husk(helper, level, 48.5, 3.0, 48.5);
        // These flip the two flags that husk() set, so the final check proves the lock restores
        // whatever the flags were rather than fixed defaults.
        target.m_21557_(false);
        target.m_20242_(true);
        // Two separate casts from one player both lease the same target. The lock must hold while
        // either lease is alive.
        NatalSwordEntity left = NatalSwordEntity.dharmaCharge(level, player,
            data.getNatalSwordBondId(), data.getNatalTreasure(), 4, 5,
            player.m_20182_(), 10.0F);
        NatalSwordEntity right = NatalSwordEntity.dharmaCharge(level, player,
            data.getNatalSwordBondId(), data.getNatalTreasure(), 4, 5,
            player.m_20182_(), 10.0F);
        try {
            level.m_7967_(left);
            level.m_7967_(right);
            helper.m_246336_(DharmaTargetLock.locked(target), "two leases acquired");
            // A dimension change while leased must be cancelled, or the positional lock could be
            // escaped through a portal.
            EntityTravelToDimensionEvent portal = new EntityTravelToDimensionEvent(target, Level.f_46429_);
            MinecraftForge.EVENT_BUS.post(portal);
            helper.m_246336_(portal.isCanceled(), "a portal cannot bypass the active positional lease");
            // One lease ends through finish and the other through direct removal, covering both
            // release paths.
            left.finish();
            helper.m_246336_(DharmaTargetLock.locked(target), "first ending does not release second");
            right.m_146870_();
            helper.m_246336_(!DharmaTargetLock.locked(target), "direct removal also cleans up");
            helper.m_246336_(!target.m_21525_() && target.m_20068_(), "nondefault original flags preserved");
            pass(helper, "dharma1657overlappingleasesandremovaldonotleavepermanentcontrol");
        } finally {
            left.finish();
            right.finish();
            discard(target);
            cleanup(level, player);
        }
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "natal_dharma_wide_empty", m_177042_ = 80)
    public static void dharma1657CancelledChargeClearsItsLockImmediately(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        dharmaWideNpcFloor(helper);
        ServerPlayer player = player(helper, level, 124, "DharmaCancel");
        CultivationData data = bind(player, 8000L);
        Vec3 playerPos = helper.m_177227_(new Vec3(16.5, 3.0, 16.5));
        player.m_7678_(playerPos.f_82479_, playerPos.f_82480_, playerPos.f_82481_, -45f, 0f);
        player.m_5616_(-45f);
        // This target is 16 blocks off on both axes, about 22.6 blocks from the player.
        Husk target = husk(helper, level, 32.5, 3.0, 32.5);
        // Records at spawn time whether the fixture is visible by area and by UUID, to diagnose a
        // failed aim scan.
        boolean immediateAabb = level.m_45976_(Husk.class,
            target.m_20191_().m_82400_(1.0)).contains(target);
        TeldavoCultivationMod.LOGGER.info(
            "DHARMA1657_CANCEL_FIXTURE immediateVisible={} uuidVisible={} alive={}",
            immediateAabb, level.m_8791_(target.m_20148_()) == target, target.m_6084_());
        dharmaCleanupOnTerminal(helper, () -> { discard(target); cleanup(level, player); });
        // Wait two ticks so the fixture is visible to the aim scan before casting.
        helper.m_177306_(2L, () -> {
        try {
            helper.m_246336_(DharmaAim.resolve(player).target() == target,
                "fixture is now visible to the same red-reticle scan before casting");
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(player, data), "charge admitted");
            NatalSwordEntity cast = NatalSwordBondService.activeStrike(player);
            // The message carries the chosen and expected ids, positions and aim result, so a
            // wrong target choice can be read from the failure.
            helper.m_246336_(DharmaTargetLock.locked(target), "initial lock: chosen="
                    + cast.targetEntityId() + ", expected=" + target.m_19879_()
                    + ", target=" + target.m_20182_()
                    + ", eye=" + player.m_146892_()
                    + ", look=" + player.m_20154_()
                    + ", alive=" + target.m_6084_()
                    + ", pickable=" + target.m_6087_()
                    + ", selection=" + DharmaAim.resolve(player));
            // Cancelling must clear both the server lock and the cast's target id (-1) at once,
            // not on a later tick.
            cast.recall(true);
            helper.m_246336_(!DharmaTargetLock.locked(target) && cast.targetEntityId() == -1,
                "cancel releases authoritative and client lock");
            pass(helper, "dharma1657cancelledchargeclearsitslockimmediately");
        } finally {
            discard(target);
            cleanup(level, player);
        }
        });
    }

    private static void floor(GameTestHelper helper) {
        for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) {
            helper.m_177245_(new BlockPos(x, 2, z), Blocks.f_50069_);
        }
    }

    private static void face(ServerPlayer player, float yaw) {
        player.m_146922_(yaw);
        player.m_146926_(0F);
        player.f_20883_ = player.f_20884_ = player.f_20885_ = player.f_20886_ = yaw;
    }

    /**
     * The max-health attribute is raised before health is set, because health is capped by that
     * attribute. The large pool lets the target survive real sword damage so a drop can be
     * measured.
     */
    private static void tank(LivingEntity entity) {
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22100_(5000.0);
        entity.m_21153_(5000.0F);
    }

    /**
     * Fixture-marked and placed relative to the test structure. AI is turned off and persistence
     * is set before the husk is added to the level.
     */
    private static Husk husk(GameTestHelper helper, ServerLevel level, double x, double y, double z) {
        Husk entity = EntityType.f_20458_.m_20615_(level);
        if (entity == null) throw new IllegalStateException("husk type must create");
        Vec3 pos = helper.m_177227_(new Vec3(x, y, z));
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0F, 0F);
        entity.m_21557_(true);
        entity.m_21530_();
        GameTestEntityIsolationHooks.markFixture(helper, entity, "teldavo_gametest:natal_sword_v2_fixture");
        level.m_7967_(entity);
        return entity;
    }

    private static WanderingCultivatorEntity npc(
            GameTestHelper helper, ServerLevel level, Realm realm, double x, double y, double z
    ) {
        WanderingCultivatorEntity entity = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (entity == null) throw new IllegalStateException("wandering cultivator type must create");
        Vec3 pos = helper.m_177227_(new Vec3(x, y, z));
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0F, 0F);
        entity.m_21557_(true);
        entity.m_21530_();
        entity.setRealmForGameTest(realm);
        GameTestEntityIsolationHooks.markFixture(helper, entity, "teldavo_gametest:natal_sword_v2_fixture");
        level.m_7967_(entity);
        return entity;
    }

    private static ServerPlayer player(GameTestHelper helper, ServerLevel level, int serial, String name) {
        // Each serial gives its own profile, so tests never share per-player state; serial 122
        // formats 163622 as "00163622", giving 00000000-0000-0000-0000-000000163622. The sum must
        // stay below 100000000 to keep the last group at 12 digits.
        UUID id = UUID.fromString(String.format("00000000-0000-0000-0000-0000%08d", 163500 + serial));
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        reset(player);
        BlockPos spawn = helper.m_177449_(new BlockPos(8, 3, 8));
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0F, 0F);
        return player;
    }

    /**
     * The active strike is finished while the bond service still tracks it, before both services
     * forget this UUID. Inventory, bond, sword timers and the art are then cleared so no earlier
     * test's state carries over.
     */
    private static void reset(ServerPlayer player) {
        NatalSwordEntity active = NatalSwordBondService.activeStrike(player);
        if (active != null) active.finish();
        NatalSwordCommandHandler.forgetForGameTest(player.m_20148_());
        NatalSwordBondService.forgetForGameTest(player.m_20148_());
        player.m_150109_().m_6211_();
        player.f_36096_.m_142503_(ItemStack.f_41583_);
        CultivationCapability.get(player).ifPresent(data -> {
            data.clearSwordFlight();
            for (int i = 0; i < CultivationData.equipmentSlotCount(); i++) data.setEquipmentSlot(i, ItemStack.f_41583_);
            data.clearNatalSwordBond();
            data.setNatalSwordInsightHalf(0L);
            data.setNatalSwordSeveredUntil(Long.MIN_VALUE);
            data.setNatalSwordWindow(Long.MIN_VALUE, 0, 0);
            data.setNatalSwordLastActiveHitTick(Long.MIN_VALUE);
            data.unequipTechnique(ART);
            data.getLearnedTechniques().remove(ART);
            data.invalidateTechniqueBonusCache();
        });
    }

    /**
     * The player is reset before it is quarantined.
     */
    private static void cleanup(ServerLevel level, ServerPlayer player) {
        reset(player);
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    /**
     * Null entries and already-removed entities are skipped, so a double cleanup does not remove
     * twice.
     */
    private static void discard(LivingEntity... entities) {
        for (LivingEntity entity : entities)
            if (entity != null && !entity.m_213877_()) entity.m_146870_();
    }

    private static JsonObject readLang(String locale) throws Exception {
        try (InputStream stream = NatalSwordV2GameTests.class
                .getResourceAsStream("/assets/teldavo_cultivation/lang/" + locale + ".json")) {
            if (stream == null) throw new IllegalStateException("missing lang " + locale);
            return JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                .getAsJsonObject();
        }
    }

    /**
     * The log marker is written before success is reported.
     */
    private static void pass(GameTestHelper helper, String method) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + method);
        helper.m_177412_();
    }
}
