/*
 * Tests charged spells driven over the network channel as a client would: BeginChargeSpellPacket
 * starts a charge that takes its Qi while held, and EndChargeSpellPacket releases it, which must
 * cast once and cost no further Qi. asCaster stages the player high up in AREA, facing +x at a
 * cow, with the spell learned, enabled and selected in slot 0 and 100,000 Qi. Afterwards it ends
 * any void escape, removes every other entity in AREA and restores hand, position, look and data.
 * count tallies spawned spell entities in AREA.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.companion.CompanionLedger;
import com.teldavo.cultivation.cultivation.companion.CompanionMeditation;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.EscapeTechniqueInput;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.network.BeginChargeSpellPacket;
import com.teldavo.cultivation.network.EndChargeSpellPacket;
import com.teldavo.cultivation.network.EscapeTechniqueInputPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A held charge, let go: the spell goes off once, and the Qi the charge took is all it costs. */
class ChargeableSpellHandlerTest {
    /**
     * Covers the staging point at x 68000.5, y 100, with the cow 8 blocks further along x. Cleanup
     * and count look only inside it, so the wall test far outside removes its own swords.
     */
    private static final AABB AREA = new AABB(67900, 0, -100, 68200, 200, 120);

    /** The player high in this test's region, looking along +x at a cow eight blocks off, the spell selected. */
    private static void asCaster(Spell spell, BiConsumer<CultivationData, Cow> body) {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        Vec3 at = host.player.m_20182_();
        float yaw = host.player.m_146908_(), pitch = host.player.m_146909_();
        ItemStack hand = host.player.m_21205_().m_41777_();
        Cow cow = EntityType.f_20557_.m_20615_(host.level);
        try {
            host.player.m_6034_(68000.5D, 100.0D, 10.5D);
            // Yaw -90 with pitch 0 looks level along +x, straight at the cow.
            host.player.m_146922_(-90.0F);
            host.player.m_146926_(0.0F);
            cow.m_6034_(68008.5D, 100.0D, 10.5D);
            host.level.m_7967_(cow);
            data.setRealm(Realm.TRUE_IMMORTAL);
            data.learnSpell(spell);
            data.setSpellEnabled(spell, true);
            data.setEquippedSpellAt(0, spell.id());
            data.setSelectedSpellSlot(0);
            // The realm is raised again after learning; the large Qi pool lets the charges run
            // without going dry unless a test empties it.
            data.setRealm(Realm.TRIBULATION_TRANSCENDENCE);
            data.setCurrentQi(100_000L);
            body.accept(data, cow);
        } finally {
            // Runs first, so a void escape left open by the body is ended before entities are
            // removed and the data restored.
            VoidEscapeHandler.tryManualExitIfActive(host.player);
            // Removes the cow and every spell entity the body spawned inside AREA.
            host.level.m_6443_(Entity.class, AREA, e -> e != host.player).forEach(Entity::m_146870_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, hand);
            host.player.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            host.player.m_146922_(yaw);
            host.player.m_146926_(pitch);
            data.deserializeNBT(saved);
        }
    }

    private static int count(Class<? extends Entity> type) {
        return TestHost.get().level.m_6443_(type, AREA, e -> true).size();
    }

    @Test
    void aReleasedGreatFireballFliesWithoutPayingItsCostASecondTime() {
        asCaster(Spell.GREAT_FIREBALL, (data, cow) -> {
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            TestHost.get().tick(5);
            assertTrue(data.isCharging());
            // Qi is read after 5 ticks of charging; the release must leave it unchanged while
            // spawning one fireball.
            long held = data.getCurrentQi();
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            assertFalse(data.isCharging());
            assertEquals(1, count(GreatFireballEntity.class), "the charge goes off once");
            assertEquals(held, data.getCurrentQi(), "the charge already paid for it");
        });
    }

    @Test
    void aBuddhaFireLotusAndASwordConvergenceGoOffOnRelease() {
        asCaster(Spell.BUDDHA_FIRE_LOTUS, (data, cow) -> {
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            TestHost.get().tick(5);
            long held = data.getCurrentQi();
            // This release names the cow's entity id as the chosen target.
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket(cow.m_19879_()));
            assertEquals(1, count(BuddhaFireLotusEntity.class), "the lotus is launched at the chosen target");
            assertEquals(held, data.getCurrentQi());
        });
        asCaster(Spell.SWORD_CONVERGENCE, (data, cow) -> {
            // An item is placed in the main hand before the convergence charge; the release yields
            // 8 sword projectiles.
            TestHost.get().player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            TestHost.get().tick(5);
            long held = data.getCurrentQi();
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            assertEquals(8, count(SwordProjectileEntity.class), "the charged volley of swords");
            assertEquals(held, data.getCurrentQi());
        });
    }

    @Test
    void aReleasedVolleyConvergesOnTheBlockUnderTheCrosshair() {
        Launcher host = TestHost.get();
        BlockPos wall = new BlockPos(360_004, 65, 10);
        // The wall block and the standing spot are kept loaded, since this test runs far outside
        // AREA.
        TestHost.keepLoaded(host.level, new BlockPos(360_000, 65, 10), wall);
        asCaster(Spell.SWORD_CONVERGENCE, (data, cow) -> {
            // The player stands at x 360000.5 with the wall block 3.5 blocks ahead along +x, one
            // block above the feet.
            host.player.m_6034_(360_000.5D, 64.0D, 10.5D);
            host.level.m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            host.tick(5);
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            List<SwordProjectileEntity> swords = host.level.m_6443_(SwordProjectileEntity.class, new AABB(wall).m_82400_(10.0D), e -> true);
            // The block and the swords are removed before the assertions, so a failed check leaves
            // nothing behind.
            host.level.m_7731_(wall, Blocks.f_50016_.m_49966_(), 3);
            swords.forEach(Entity::m_146870_);
            assertEquals(8, swords.size());
            for (SwordProjectileEntity sword : swords) {
                Vec3 v = sword.m_20184_();
                // Extrapolates each sword along its velocity to the wall's x: the scale is (wall x
                // - sword x) / velocity x. A sword at 360000.5 moving 0.5 per tick is stepped 7
                // velocities ahead, where its height must match host.player.m_20188_() and its z
                // the block centre 10.5.
                Vec3 atWall = sword.m_20182_().m_82549_(v.m_82490_((wall.m_123341_() - sword.m_20185_()) / v.f_82479_));
                assertEquals(host.player.m_20188_(), atWall.f_82480_, 1.0E-6D, "each sword flies at the crosshair's block");
                assertEquals(10.5D, atWall.f_82481_, 1.0E-6D);
            }
        });
    }

    @Test
    void voidEscapeChargedOnTheEscapeKeyOpensOnlyOnceItsWindUpIsFull() {
        asCaster(Spell.VOID_ESCAPE, (data, cow) -> {
            data.setEquippedEscapeTechniqueId(Spell.VOID_ESCAPE.id());
            // Escape techniques charge on PRESS and release on RELEASE of the escape input packet,
            // not on the charge packets.
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, (byte) 0));
            TestHost.get().tick(50);
            // Released after 50 ticks, the charge ends with no escape; the second press, held 100
            // ticks, opens it. So the wind-up needs more than 50 ticks and at most 100.
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, (byte) 0));
            assertFalse(data.isCharging());
            assertFalse(data.isVoidEscapeActive(), "let go half way, the escape is lost");
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.PRESS, (byte) 0));
            TestHost.get().tick(100);
            ModNetwork.CHANNEL.sendToServer(new EscapeTechniqueInputPacket(EscapeTechniqueInput.Action.RELEASE, (byte) 0));
            assertTrue(data.isVoidEscapeActive(), "a full wind-up slips into the void");
        });
    }
    @Test
    void aSkySplittingChargeHeldToFullStrengthReleasesTheMegaAuraAndADryPoolReleasesItByItself() {
        asCaster(Spell.SKY_SPLITTING_SWORD_AURA, (data, cow) -> {
            Launcher host = TestHost.get();
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));
            // a pool deep enough to charge to the Overworld's cap
            data.setRealm(Realm.DALUO_GOLDEN_IMMORTAL);
            // A Daluo Golden Immortal's full pool; a 2-tick charge first gives the plain aura.
            data.setCurrentQi(data.getMaxQi());
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            host.tick(2);
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            List<SkySplittingSwordAuraEntity> auras = host.level.m_6443_(SkySplittingSwordAuraEntity.class, AREA, e -> true);
            assertTrue(auras.size() == 1 && !auras.get(0).isMega(), "a short charge, the plain aura");
            // Each aura is discarded so that the next lookup in AREA sees only the new one.
            auras.get(0).m_146870_();
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            // 400 ticks of holding reach the charge cap of 1000 Qi, and that release gives the
            // mega aura.
            host.tick(400);
            assertEquals(1000L, data.getChargedQi(), "held to the Overworld's cap");
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            auras = host.level.m_6443_(SkySplittingSwordAuraEntity.class, AREA, e -> true);
            assertTrue(auras.size() == 1 && auras.get(0).isMega(), "a full charge, the mega aura");
            auras.get(0).m_146870_();
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            // the pool is kept dry across the ticks, so a natural recovery pulse cannot refill it first
            for (int i = 0; i < 40 && data.isCharging(); i++) {
                data.setCurrentQi(0L);
                host.tick(1);
            }
            assertFalse(data.isCharging(), "the dry pool lets it go");
            // One aura means the forced release still casts; the two earlier auras were already
            // discarded.
            assertEquals(1, count(SkySplittingSwordAuraEntity.class));
        });
    }
    @Test
    void qiTransferHeldTowardASeatedPartnerIsThePairsMeditation() {
        asCaster(Spell.QI_TRANSFER, (data, cow) -> {
            Launcher host = TestHost.get();
            WanderingCultivatorEntity partner = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
            CompanionLedger ledger = CompanionLedger.get(host.server);
            // Lays a block platform at y 99, from x 67998 to 68008 and z 8 to 12, under the player
            // and partner; the finally block sets it back to air.
            for (int x = -2; x <= 8; x++) for (int z = 8; z <= 12; z++) host.level.m_7731_(new BlockPos(68000 + x, 99, z), Blocks.f_50069_.m_49966_(), 3);
            try {
                data.setHumanForm(true);
                // The partner is placed on the platform 4 blocks ahead of the player.
                partner.m_6034_(68004.5D, 100.0D, 10.5D);
                partner.setCombatQiForGameTest(1000L, 1000L);
                host.level.m_7967_(partner);
                assertTrue(ledger.bind(host.player, partner) && CompanionMeditation.start(host.player, partner));
                // Waits up to 160 ticks for the pair to be seated before the charge begins.
                for (int i = 0; i < 160 && !CompanionMeditation.seated(host.player); i++) host.tick(1);
                ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
                assertTrue(CompanionMeditation.seated(host.player) && data.isCharging(), "seated, the key held");
                long held = data.getCurrentQi();
                host.tick(40);
                assertTrue(CompanionMeditation.progress(host.player) >= 39, "the held key keeps the round going");
                // Allows a drop of at most 2 Qi over the 40 ticks, all of it from the meditation.
                assertTrue(data.getCurrentQi() >= held - 2, "only the meditation takes its Qi");
                ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
                assertFalse(data.isCharging());
                assertTrue(data.getCurrentQi() >= held - 2, "and the release costs nothing more");
            } finally {
                // The pair is separated and one tick run before the platform is removed.
                ledger.separate(host.player.m_20148_(), partner.m_20148_());
                host.tick(1);
                for (int x = -2; x <= 8; x++) for (int z = 8; z <= 12; z++) host.level.m_7731_(new BlockPos(68000 + x, 99, z), Blocks.f_50016_.m_49966_(), 3);
            }
        });
    }
    @Test
    void theSeaOfOverwhelmingBloodPaysItsOwnSecondsAndLetGoEarlyIsDropped() {
        asCaster(Spell.SEA_OF_OVERWHELMING_BLOOD, (data, cow) -> {
            Launcher host = TestHost.get();
            float health = host.player.m_21223_();
            ModNetwork.CHANNEL.sendToServer(new BeginChargeSpellPacket());
            host.tick(40);
            // 40 ticks are two seconds, so 2 * QI_PER_SECOND is charged; health falls by 3 over
            // the same span.
            assertEquals(2L * Blood07FormationHandler.QI_PER_SECOND, data.getChargedQi(), "25 Qi a second");
            assertEquals(health - 3.0F, host.player.m_21223_(), 0.01F, "and a second's worth of blood");
            long held = data.getCurrentQi();
            ModNetwork.CHANNEL.sendToServer(new EndChargeSpellPacket());
            assertFalse(data.isCharging(), "letting go early drops the sea");
            assertEquals(held, data.getCurrentQi(), "and costs nothing more");
            // Health is put back here, since asCaster does not restore it.
            host.player.m_21153_(health);
        });
    }
}
