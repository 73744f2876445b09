/*
 * Game tests cover the revival path in EarthOriginRevivalHandler, where a Wu soul with the
 * EARTH_SAINT_BENEVOLENT_CORPSE origin returns to its corpse once the corpse really touches solid
 * blocks. Fixtures go through own for marking and cleanup, and support places stone next to a
 * corpse while restoring the earlier block on cleanup. The tests check that only loot still in the
 * corpse comes back and that a second completion does nothing. They also check that the flag for
 * being on the ground is not trusted and that a revived NPC's death receipt is retired, so a
 * replayed old corpse removes itself. The last test follows a player's return through pending
 * MengPoTravelHandler travel that completes over later ticks.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.entity.npc.NpcDeathReceiptSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DifuDeathTransferQueue;
import com.teldavo.cultivation.event.EarthOriginRevivalHandler;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MengPoEarth1642GameTests {
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        h.m_177412_();
    }

    /**
     * Marks the entity with this file's fixture tag and tracks it for cleanup, returning it so
     * creation and registration fit in one expression.
     */
    private static <T extends Entity> T own(GameTestHelper h, T e) {
        GameTestEntityIsolationHooks.markFixture(
            h,
            e,
            "teldavo_gametest:mengpo1642_earth"
        );
        TalismanFixtureLifecycle.track(h, e);
        return e;
    }

    /**
     * The old block state is read first so the cleanup can put it back; flag 2 sends the change to
     * clients.
     */
    private static void support(GameTestHelper h, Entity owner, BlockPos position) {
        BlockState before = h.m_177100_().m_8055_(position);
        h.m_177100_().m_7731_(position, Blocks.f_50069_.m_49966_(), 2);
        TalismanFixtureLifecycle.onCleanup(
            owner,
            () -> h.m_177100_().m_7731_(position, before, 2)
        );
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1642")
    public static void mengpo1642EarthPlayerCorpseReturnsOnlyRemainder(GameTestHelper h) {
        ServerPlayer p = FrostMirrorArmorGameTestFixtures.fakePlayer(
            h,
            h.m_177100_(),
            "16420000-0400-0000-0000-000000000001",
            "EarthReturn",
            new BlockPos(7, 7, 7),
            0.0F
        );
        own(h, p);
        CultivationData d = FrostMirrorArmorGameTestFixtures.preparePlayer(h, p, 0L);
        d.setRace(Race.WU);
        d.setWuBloodline(WuBloodline.COMMON);
        d.setInnateOrigin(InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE);
        CorpseEntity corpse = own(
            h,
            ModEntities.CORPSE.get().m_20615_(h.m_177100_())
        );
        // The corpse is placed on the player before setupCorpse takes that player as its source.
        corpse.m_146884_(p.m_20182_());
        corpse.setupCorpse(p);
        // Three items go in and are withdrawn again, like loot taken by someone else, so only the
        // two items added afterwards should come back.
        corpse.moveItemIntoLoot(new ItemStack(Items.f_42415_, 3));
        ItemStack removed = corpse.takeLootStack(stack -> stack.m_150930_(Items.f_42415_));
        h.m_246336_(removed.m_41613_() == 3, "Fixture external withdrawal");
        corpse.moveItemIntoLoot(new ItemStack(Items.f_42616_, 2));
        // Soul state is what revival must undo, and the stone under the player's feet gives the
        // corpse real ground contact.
        d.setSoulState(true);
        support(h, p, p.m_20183_().m_7495_());

        h.m_246336_(
            EarthOriginRevivalHandler.hasEarthRemains(corpse),
            "Wu corpse snapshot retains origin"
        );
        h.m_246336_(
            EarthOriginRevivalHandler.complete(corpse, p),
            "Loaded grounded corpse restores existing soul"
        );
        // Success means soul state cleared, health set to exactly 1.0 and the corpse removed.
        h.m_246336_(
            !d.isSoulState() && p.m_21223_() == 1.0F && corpse.m_213877_(),
            "Exactly one living body and consumed remains"
        );
        h.m_246336_(
            p.m_150109_().m_18947_(Items.f_42616_) == 2
                && p.m_150109_().m_18947_(Items.f_42415_) == 0,
            "Only current remainder returns"
        );
        // A second call on the removed corpse must return false and leave the count at 2.
        h.m_246336_(
            !EarthOriginRevivalHandler.complete(corpse, p)
                && p.m_150109_().m_18947_(Items.f_42616_) == 2,
            "Repeated completion cannot duplicate returned items"
        );
        pass(h, "mengpo1642earthplayercorpsereturnsonlyremainder");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1642")
    public static void mengpo1642EarthCorpseRequiresRealContact(GameTestHelper h) {
        ServerPlayer p = FrostMirrorArmorGameTestFixtures.fakePlayer(
            h,
            h.m_177100_(),
            "16420000-0400-0000-0000-000000000002",
            "EarthAir",
            new BlockPos(7, 8, 7),
            0.0F
        );
        own(h, p);
        CultivationData d = FrostMirrorArmorGameTestFixtures.preparePlayer(h, p, 0L);
        d.setRace(Race.WU);
        d.setInnateOrigin(InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE);
        CorpseEntity corpse = own(
            h,
            ModEntities.CORPSE.get().m_20615_(h.m_177100_())
        );
        corpse.m_146884_(p.m_20182_());
        corpse.setupCorpse(p);
        d.setSoulState(true);
        // The corpse hangs in air one block higher, so a hand-set ground flag must not count as
        // contact.
        corpse.m_6853_(true);
        h.m_246336_(
            !EarthOriginRevivalHandler.touchesSolid(corpse)
                && !EarthOriginRevivalHandler.complete(corpse, p),
            "Forged ground flag in air cannot restore body"
        );
        support(h, p, corpse.m_20183_().m_7495_());
        h.m_246336_(
            EarthOriginRevivalHandler.touchesSolid(corpse),
            "Real solid contact recognised"
        );
        // Round-trips the corpse snapshot through NBT to show race and origin survive saving.
        CorpseAptitudeSnapshot snapshot = corpse.snapshot();
        CorpseAptitudeSnapshot restored =
            CorpseAptitudeSnapshot.fromNbt(snapshot.toNbt());
        h.m_246336_(
            restored.innateOrigin() == InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE
                && restored.race() == Race.WU,
            "Corpse save/load retains qualified origin"
        );
        pass(h, "mengpo1642earthcorpserequiresrealcontact");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1642")
    public static void mengpo1642EarthNpcDeathReceiptRetiresAfterReturn(GameTestHelper h) {
        WanderingCultivatorEntity npc = own(
            h,
            ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_())
        );
        // No AI and no gravity keep the NPC airborne at y 8 so its death happens in mid-air.
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        npc.m_20242_(true);
        npc.m_146884_(Vec3.m_82539_(
            h.m_177449_(new BlockPos(7, 8, 7))
        ));
        npc.setNpcRace(Race.WU, null, false);
        npc.setWuBloodline(WuBloodline.COMMON);
        // The origin is written into the progression snapshot and applied back, since it is set by
        // tag here.
        CompoundTag progression = npc.progressionSnapshot();
        progression.m_128359_(
            "InnateOrigin",
            InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE.id()
        );
        npc.applyProgressionSnapshot(progression, 0L);
        npc.m_35311_().m_19173_(new ItemStack(Items.f_42415_, 2));
        // addFreshEntity must succeed before the NPC can die as a real world entity.
        h.m_246336_(
            h.m_177100_().m_7967_(npc),
            "NPC source admitted"
        );
        // With 1 health and no invulnerability, the hit of max(100, twice max health) is always
        // fatal: max health 40 gives 100, max 80 gives 160.
        npc.m_21153_(1.0F);
        npc.f_19802_ = 0;
        npc.m_6469_(npc.m_269291_().m_269264_(), Math.max(100.0F, npc.m_21233_() * 2.0F));
        h.m_246336_(
            npc.isNpcSoulState(),
            "Airborne fatal damage committed ordinary corpse and soul"
        );

        // Finds corpses within five blocks of the NPC whose owner UUID matches, and exactly one
        // must exist.
        List<CorpseEntity> corpses = h.m_177100_().m_6443_(
            CorpseEntity.class,
            npc.m_20191_().m_82400_(5.0),
            c -> npc.m_20148_().equals(c.getOwnerUuid())
        );
        h.m_246336_(corpses.size() == 1, "One real corpse from production death");
        CorpseEntity corpse = own(h, corpses.get(0));
        // The corpse NBT is saved before revival so it can be replayed later as a stale copy.
        CompoundTag oldImage = corpse.m_20240_(new CompoundTag());
        UUID receiptId = corpse.getNpcDeathReceiptId();
        h.m_246336_(
            receiptId != null && EarthOriginRevivalHandler.awaitsCorpse(npc),
            "Soul protected while real corpse exists"
        );
        support(h, npc, corpse.m_20183_().m_7495_());

        h.m_246336_(
            EarthOriginRevivalHandler.complete(corpse, npc),
            "Original NPC soul returns"
        );
        // The same entity, UUID unchanged, must leave soul state and clear its corpse-loot latch
        // and pending receipt.
        h.m_246336_(
            !npc.isNpcSoulState()
                && !npc.hasTransferredDeathLootToCorpse()
                && npc.getPendingNpcDeathReceiptId() == null,
            "New living lifecycle unlatched without replacing UUID"
        );
        // The receipt is read from server-wide saved data and must be REANIMATED with no loot left
        // to rebuild.
        NpcDeathReceiptSavedData.Receipt receipt =
            NpcDeathReceiptSavedData.get(h.m_177100_().m_7654_()).find(receiptId);
        h.m_246336_(
            receipt.state() == NpcDeathReceiptSavedData.State.REANIMATED
                && receipt.remainingLoot().isEmpty(),
            "Durable receipt retires all corpse reconstruction"
        );
        h.m_246336_(
            npc.m_35311_().m_18947_(Items.f_42415_) == 2,
            "Both original diamonds return without loss"
        );

        // A fresh corpse loaded from the pre-revival NBT must remove itself on its first handler
        // tick and hand back nothing.
        CorpseEntity stale = own(
            h,
            ModEntities.CORPSE.get().m_20615_(h.m_177100_())
        );
        stale.m_20258_(oldImage);
        EarthOriginRevivalHandler.tickCorpse(stale);
        h.m_246336_(
            stale.m_213877_(),
            "Old corpse NBT cannot resurrect or reissue its old inventory"
        );
        h.m_246336_(
            npc.m_35311_().m_18947_(Items.f_42415_) == 2,
            "Old corpse replay changes no returned inventory"
        );
        pass(h, "mengpo1642earthnpcdeathreceiptretiresafterreturn");
    }

    /**
     * A wider template and a 300-tick timeout leave room for travel that finishes over later
     * ticks.
     */
    @GameTest(m_177046_ = "natal_dharma_wide_empty", m_177043_ = "mengpo1642", m_177042_ = 300)
    public static void mengpo1642EarthSideWallReturnsThroughAsyncTravel(GameTestHelper h) {
        ServerPlayer p = FrostMirrorArmorGameTestFixtures.fakePlayer(
            h,
            h.m_177100_(),
            "16420000-0400-0000-0000-000000000004",
            "EarthAsync",
            new BlockPos(4, 15, 4),
            0.0F
        );
        own(h, p);
        // Gives the fake player a server packet listener so code that reaches the player's
        // connection has one.
        p.f_8906_ = new ServerGamePacketListenerImpl(
            h.m_177100_().m_7654_(),
            new Connection(PacketFlow.SERVERBOUND),
            p
        );
        // Golden Core with Qi flight learned but disabled, so the test can check that the return
        // neither enables flight nor starts flying.
        CultivationData d = FrostMirrorArmorGameTestFixtures.preparePlayer(
            h,
            p,
            100L,
            Realm.GOLDEN_CORE,
            Spell.QI_FLIGHT
        );
        d.setSpellEnabled(Spell.QI_FLIGHT, false);
        d.setRace(Race.WU);
        d.setWuBloodline(WuBloodline.COMMON);
        d.setInnateOrigin(InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE);
        // Adding the player to the level makes the lookup by UUID resolve to this player.
        h.m_177100_().m_8834_(p);
        h.m_246336_(
            h.m_177100_().m_8791_(p.m_20148_()) == p,
            "Soul owner is resident and resolvable"
        );
        // Cleanup cancels pending travel, any queued death transfer and the life record so nothing
        // keeps running after the test.
        TalismanFixtureLifecycle.onCleanup(p, () -> {
            MengPoTravelHandler.cancelForGameTest(p);
            DifuDeathTransferQueue.cancelPlayer(p.m_20148_());
            EarthOriginRevivalHandler.clearLife(p);
        });
        CorpseEntity corpse = own(
            h,
            ModEntities.CORPSE.get().m_20615_(h.m_177100_())
        );
        // The corpse floats at height 15 and the stone goes on its east side, so contact is only
        // from the side.
        corpse.m_146884_(Vec3.m_82539_(
            h.m_177449_(new BlockPos(12, 15, 12))
        ));
        corpse.setupCorpse(p);
        corpse.moveItemIntoLoot(new ItemStack(Items.f_42616_, 2));
        d.setSoulState(true);
        support(h, p, corpse.m_20183_().m_122029_());
        h.m_246336_(
            h.m_177100_().m_8055_(corpse.m_20183_().m_7495_()).m_60795_(),
            "High-air corpse has no support beneath it"
        );
        h.m_246336_(
            EarthOriginRevivalHandler.touchesSolid(corpse),
            "Real side contact admits return"
        );
        // After one real corpse tick, travel must be pending while the player is still a soul and
        // the corpse remains, so restoration is deferred.
        corpse.f_19797_ = 5;
        corpse.m_8119_();
        h.m_246336_(
            MengPoTravelHandler.isPending(p)
                && d.isSoulState()
                && !corpse.m_213877_(),
            "Real corpse tick schedules travel without eagerly restoring body"
        );
        // succeedWhen reruns this block each tick until every assertion holds or the timeout ends;
        // the pass marker is logged here because success is reported by the helper.
        h.m_177361_(() -> {
            h.m_246336_(
                !MengPoTravelHandler.isPending(p)
                    && !d.isSoulState()
                    && corpse.m_213877_(),
                "Async destination preparation, travel and body restoration completed"
            );
            // A squared distance under 1.0 means the player ended within one block of the corpse,
            // not moved onto some surface above it.
            h.m_246336_(
                p.m_20182_().m_82557_(corpse.m_20182_()) < 1.0,
                "Side-contact return remains at the aerial corpse, not a surface roof"
            );
            h.m_246336_(
                h.m_177100_().m_8055_(p.m_20183_().m_7495_()).m_60795_(),
                "Exact air return required no fabricated floor"
            );
            h.m_246336_(
                d.hasSpell(Spell.QI_FLIGHT)
                    && !d.isSpellEnabled(Spell.QI_FLIGHT)
                    && !p.m_150110_().f_35935_,
                "Return preserves disabled flight and never forces takeoff"
            );
            h.m_246336_(
                p.m_150109_().m_18947_(Items.f_42616_) == 2,
                "Async ownership commits each remaining item exactly once"
            );
            TeldavoCultivationMod.LOGGER.info(
                "VERIFIED_TEST_PASS mengpo1642earthsidewallreturnsthroughasynctravel"
            );
        });
    }
}
