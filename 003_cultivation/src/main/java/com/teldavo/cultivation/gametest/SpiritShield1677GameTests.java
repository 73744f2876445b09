/*
 * Game tests for the personal spirit shield. Each test builds a fresh owner and attacker, charges
 * the owner's shield to 40, and claims one barrier block. It then drives an arrow, snowball,
 * explosion, fireball, sky-splitting aura or natal sword into that block. The checks cover what
 * the shield pays, that the projectile's own hit handling still runs exactly once, and that
 * overflow reaches the owner's health. Each Fixture comes from setup and is closed by
 * try-with-resources, so shield state and both players are cleared even when a check throws. The
 * last test only round-trips the ripple packet through a buffer.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.network.SectShieldRipplePacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Test cases share the spiritShield1677 batch and the sect_cleanup_empty template, and each passes
 * its own id to setup.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpiritShield1677GameTests {
    /**
     * Holds one test's helper, players and barrier cell. Closing it clears the owner's shield
     * first, then cleans up both players in the helper's level.
     */
    private record Fixture(GameTestHelper h, ServerPlayer owner, ServerPlayer attacker, BlockPos cell) implements AutoCloseable {
        @Override
        public void close() {
            PersonalSpiritShieldHandler.clearShieldForTest(owner);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(h.m_177100_(), owner);
            MirrorWaterCloneGameTestSupport.cleanupPlayer(h.m_177100_(), attacker);
        }

        /**
         * Reads the owner's current shield points. Most checks compare against the 40 that setup
         * guarantees, e.g. 40 - 30 = 10 after the arrow.
         */
        double shield() {
            return PersonalSpiritShieldHandler.shieldValueForTest(owner);
        }

        /**
         * Builds a block hit on the claimed cell's north face, for tests that fire
         * ProjectileImpactEvent directly instead of moving a projectile.
         */
        BlockHitResult hit() {
            return new BlockHitResult(Vec3.m_82512_(cell), Direction.NORTH, cell, false);
        }
    }

    /**
     * Ids give each test distinct players. The owner gets UUID suffix 167700 + 2*id and the
     * attacker 167701 + 2*id, so id 3 yields ...000000167706 and ...000000167707, and no two ids
     * collide.
     */
    private static Fixture setup(GameTestHelper h, int id) {
        ServerLevel level = MirrorWaterCloneGameTestSupport.prepare(h);
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(h, level,
                String.format("00000000-0000-0000-0000-%012d", 167700 + id * 2), "Shield1677Target" + id,
                new BlockPos(8, 4, 8), 0F);
        ServerPlayer attacker = MirrorWaterCloneGameTestFixtures.externalCaster(h, level,
                String.format("00000000-0000-0000-0000-%012d", 167701 + id * 2), "Shield1677Source" + id,
                new BlockPos(8, 4, 2));
        CultivationData data = MirrorWaterCloneGameTestFixtures.preparePlayerFoundation(h, owner, 100L, Spell.PERSONAL_SPIRIT_SHIELD);
        // Raises the owner to 200 health, so overflow damage shows as an exact drop from 200.
        owner.m_21051_(Attributes.f_22276_).m_22100_(200D);
        owner.m_21153_(200F);
        // Four 10-point spell hits from the attacker, with f_19802_ zeroed before each one so
        // every hit counts. The check below then requires exactly 40 shield points.
        for (int i = 0; i < 4; i++) {
            owner.f_19802_ = 0;
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 10F);
        }
        data.setCurrentQi(0L);
        // The barrier cell sits one block up and two blocks toward -z from the owner, which is the
        // attacker's side (attacker z 2, owner z 8).
        BlockPos cell = owner.m_20183_().m_7918_(0, 1, -2);
        // Places a real barrier block, then registers it as this owner's shell. Without the claim,
        // the impact code would not link the block to the owner's shield.
        h.m_177100_().m_7731_(cell, ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get().m_49966_(), 3);
        PersonalSpiritShieldHandler.claimBarrierBlockForGameTest(owner, cell);
        Fixture fixture = new Fixture(h, owner, attacker, cell);
        // The Fixture is not yet inside a try-with-resources, so a failed charge check must close
        // it here before rethrowing.
        try {
            h.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(owner) == 40D, "Fixture has forty real shield points");
        } catch (RuntimeException e) {
            fixture.close();
            throw e;
        }
        return fixture;
    }

    /**
     * Logs a SHIELD1677_PASS marker with the case name, then finishes the test through the helper.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("SHIELD1677_PASS {}", name);
        h.m_177412_();
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677ArrowNativeBlockAndDedup(GameTestHelper h) {
        // The shot starts 1.5 blocks on the -z side of the cell centre with a +z vector of 3, so
        // one tick reaches the barrier. Both the impact event and the block callback see this one
        // contact, and together they must charge 30 only once: 40 - 30 = 10.
        try (Fixture f = setup(h, 1)) {
            Arrow shot = new Arrow(h.m_177100_(), f.attacker);
            shot.m_36781_(10D);
            shot.m_20334_(0D, 0D, 3D);
            shot.m_146884_(Vec3.m_82512_(f.cell).m_82520_(0D, 0D, -1.5D));
            shot.m_8119_();
            h.m_246336_(!shot.m_213877_() && shot.m_20184_().m_82553_() < 3D, "Native arrow lodges rather than being deleted");
            h.m_246336_(Math.abs(f.shield() - 10D) < 0.01D, "Impact event and block callback charge exactly thirty once");
            shot.m_146870_();
        }
        pass(h, "arrow_native_dedup");
    }

    /**
     * Counts how often the snowball's hit hook runs, then delegates to the superclass so the
     * snowball's own effects still happen.
     */
    private static final class NativeSnowball extends Snowball {
        int contacts;
        NativeSnowball(ServerPlayer owner) {
            super(owner.m_9236_(), owner);
        }

        @Override
        protected void m_6532_(HitResult hit) {
            contacts++;
            super.m_6532_(hit);
        }
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677UnknownNativeCallback(GameTestHelper h) {
        // An unrecognised projectile costs one point per contact (40 to 39). The hook must fire
        // exactly once, and the snowball must still remove itself.
        try (Fixture f = setup(h, 2)) {
            NativeSnowball shot = new NativeSnowball(f.attacker);
            shot.m_146884_(Vec3.m_82512_(f.cell).m_82520_(0D, 0D, -1.5D));
            shot.m_20334_(0D, 0D, 3D);
            shot.m_8119_();
            h.m_246336_(shot.contacts == 1 && shot.m_213877_(), "Native snowball callback, particles and own discard run exactly once");
            h.m_246336_(f.shield() == 39D, "Unknown physical contact charges one without suppressing native payload");
        }
        pass(h, "unknown_callback");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677UnknownActualDamageSupplements(GameTestHelper h) {
        // Fires the impact event by hand (one contact, 1 point) and then deals 31 damage from the
        // snowball. The contact point counts toward the 31, so total cost is 31: 40 - 31 = 9, with
        // health untouched at 200.
        try (Fixture f = setup(h, 3)) {
            NativeSnowball shot = new NativeSnowball(f.attacker);
            PersonalSpiritShieldHandler.onProjectileImpact(new ProjectileImpactEvent(shot, f.hit()));
            f.owner.f_19802_ = 0;
            f.owner.m_6469_(h.m_177100_().m_269111_().m_269390_(shot, f.attacker), 31F);
            h.m_246336_(Math.abs(f.shield() - 9D) < 0.01D && f.owner.m_21223_() == 200F, "One contact plus actual31 costs31 total");
            shot.m_146870_();
        }
        pass(h, "unknown_payload_supplement");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677UnknownOverflow(GameTestHelper h) {
        // The contact point is paid first. Against 75 damage, the shield's full 40 (1 contact plus
        // 39) is used up, leaving 75 - 40 = 35 to reach the owner: 200 - 35 = 165.
        try (Fixture f = setup(h, 4)) {
            NativeSnowball shot = new NativeSnowball(f.attacker);
            PersonalSpiritShieldHandler.onProjectileImpact(new ProjectileImpactEvent(shot, f.hit()));
            f.owner.f_19802_ = 0;
            f.owner.m_6469_(h.m_177100_().m_269111_().m_269390_(shot, f.attacker), 75F);
            h.m_246336_(f.shield() == 0D && Math.abs(f.owner.m_21223_() - 165F) < 0.01D,
                    "Contact credit survives broken shield;35 reaches body");
            shot.m_146870_();
        }
        pass(h, "unknown_overflow");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677OwnerPassAndTerrainFirst(GameTestHelper h) {
        try (Fixture f = setup(h, 5)) {
            // A snowball owned by the shield owner must be allowed through the owner's own barrier
            // cell.
            Snowball own = new Snowball(h.m_177100_(), f.owner);
            h.m_246336_(PersonalSpiritShieldHandler.projectileMayPassPersonalShield(h.m_177100_(), f.cell, own),
                    "Owner can fire out");
            // shellFront is the lowest z among the owner's active barrier blocks, falling back to
            // the cell's own z when there are none. The wall goes two blocks beyond that front.
            int shellFront = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(f.owner).stream()
                    .mapToInt(Vec3i::m_123343_).min().orElse(f.cell.m_123343_());
            BlockPos wall = new BlockPos(f.cell.m_123341_(), f.cell.m_123342_(), shellFront - 2);
            // The enemy starts two blocks before the wall and moves +6 in z, so its path crosses
            // the wall before any barrier block. The wall is placed after positioning and before
            // the tick.
            NativeSnowball enemy = new NativeSnowball(f.attacker);
            enemy.m_146884_(Vec3.m_82512_(wall).m_82520_(0D, 0D, -2D));
            enemy.m_20334_(0D, 0D, 6D);
            h.m_177100_().m_7731_(wall, Blocks.f_50069_.m_49966_(), 3);
            enemy.m_8119_();
            // Exactly one contact, taken by the wall, and an unchanged 40 mean the shield never
            // saw this shot.
            h.m_246336_(enemy.contacts == 1 && f.shield() == 40D,
                    "Earlier ordinary wall owns contact; contacts=" + enemy.contacts + " shield=" + f.shield());
            own.m_146870_();
            enemy.m_146870_();
        }
        pass(h, "owner_and_wall");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677NoTerrainExplosionCharges(GameTestHelper h) {
        try (Fixture f = setup(h, 6)) {
            // An explosion with no source entity, radius 1 and KEEP block interaction, centred a
            // quarter block into the -z side of the cell. The shield must pay without any terrain
            // being destroyed.
            Explosion explosion = new Explosion(h.m_177100_(), null, f.cell.m_123341_() + 0.5D, f.cell.m_123342_() + 0.5D,
                    f.cell.m_123343_() - 0.25D, 1F, false, Explosion.BlockInteraction.KEEP);
            explosion.m_46061_();
            h.m_246336_(f.shield() < 40D, "Real no-terrain blast charges contacted shell even without block destruction");
            // Paying a contact that does not break the shield must leave the barrier block in
            // place.
            h.m_246336_(h.m_177100_().m_8055_(f.cell).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get()),
                    "Non-breaking contact preserves the real shield block");
        }
        pass(h, "explosion_native");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677SkyRetainsFade(GameTestHelper h) {
        try (Fixture f = setup(h, 7)) {
            // The aura starts 4 blocks on the -z side heading +z, with damage 9.
            SkySplittingSwordAuraEntity shot = new SkySplittingSwordAuraEntity(h.m_177100_(), f.attacker,
                    Vec3.m_82512_(f.cell).m_82520_(0D, 0D, -4D), new Vec3(0D, 0D, 1D), false);
            shot.setDamage(9F);
            shot.m_8119_();
            // After the first tick the aura must stay alive but dissipating, and the owner's last
            // ripple radius must be 4.
            h.m_246336_(!shot.m_213877_() && shot.isBarrierDissipating(), "Actual crescent contact preserves fade entity");
            h.m_246336_(PersonalSpiritShieldHandler.lastRippleRadiusForTest(f.owner) == 4, "Crescent has broad white shield-cell gradient");
            // Snapshot the shield and alpha. A second fade tick must lower alpha while the shield
            // stays at the snapshot, so the fade itself costs nothing.
            double paid = f.shield();
            float alpha = shot.getRenderAlpha(0F);
            shot.m_8119_();
            h.m_246336_(!shot.m_213877_() && shot.getRenderAlpha(0F) < alpha && f.shield() == paid,
                    "Fade is harmless and decreases alpha");
            shot.m_146870_();
        }
        pass(h, "sky_fade");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677GiantKeepsImpactStage(GameTestHelper h) {
        try (Fixture f = setup(h, 8)) {
            // Owner and attacker both move 32 blocks in +z. The impact point below is offset by
            // the same 32 from the barrier cell.
            f.owner.m_146884_(f.owner.m_20182_().m_82520_(0D, 0D, 32D));
            f.attacker.m_146884_(f.attacker.m_20182_().m_82520_(0D, 0D, 32D));
            // Builds an NPC charge from the attacker's position toward the owner with 30 as the
            // release value, then releases it with a dharma scale computed from zero inputs.
            NatalSwordEntity sword = NatalSwordEntity.dharmaNpcCharge(h.m_177100_(), f.attacker, UUID.randomUUID(),
                    new ItemStack(Items.f_42388_), 5, 6, f.attacker.m_146892_(), 30F, f.owner.m_146892_());
            NatalSwordChoreography.DharmaLaunch launch = NatalSwordArtHandler.dharmaLaunch(h.m_177100_(), f.attacker, sword,
                    NatalSwordArtRules.dharmaScale(0L, 0D));
            h.m_246336_(sword.releaseDharma(launch, 0L, 30F), "Real dharma release accepted");
            sword.impactOnBarrier(Vec3.m_82512_(f.cell.m_7918_(0, 0, 32)));
            // After barrier impact the sword must stay in DHARMA_HOLD, not returning and not
            // removed.
            h.m_246336_(!sword.isReturning() && !sword.m_213877_() && sword.phase() == NatalSwordEntity.Phase.DHARMA_HOLD,
                    "Giant collision enters full impact/fade stage without shrinking into return");
            sword.m_146870_();
        }
        pass(h, "giant_impact_stage");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677FallbackCallsNativeHit(GameTestHelper h) {
        try (Fixture f = setup(h, 9)) {
            NativeSnowball shot = new NativeSnowball(f.attacker);
            // The sweep runs from 2 blocks before the cell centre to 2 blocks past it, so the
            // segment crosses the barrier cell.
            Vec3 from = Vec3.m_82512_(f.cell).m_82520_(0D, 0D, -2D);
            Vec3 to = from.m_82520_(0D, 0D, 4D);
            shot.m_146884_(from);
            shot.m_20334_(0D, 0D, 4D);
            h.m_246336_(PersonalSpiritShieldHandler.sweepVanillaProjectileForGameTest(h.m_177100_(), shot, from, to),
                    "Continuous fallback finds true shield");
            // The fallback sweep must call the snowball's own hook once and charge one point (40
            // to 39).
            h.m_246336_(shot.contacts == 1 && f.shield() == 39D, "Fallback invokes virtual native callback exactly once");
            shot.m_146870_();
        }
        pass(h, "fallback_callback");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677VanillaFireballExplodes(GameTestHelper h) {
        try (Fixture f = setup(h, 10)) {
            // The fireball is added to the level before its tick so that its explosion runs in
            // that level.
            LargeFireball shot = new LargeFireball(h.m_177100_(), f.attacker, 0D, 0D, 1D, 2);
            shot.m_146884_(Vec3.m_82512_(f.cell).m_82520_(0D, 0D, -1.5D));
            shot.m_20334_(0D, 0D, 3D);
            h.m_177100_().m_7967_(shot);
            shot.m_8119_();
            h.m_246336_(shot.m_213877_(), "Vanilla fireball completes its own explosion lifecycle");
            // A contact alone would leave 34 (40 - 6). Falling below 34 shows the blast's own
            // damage was charged on top.
            h.m_246336_(f.shield() < 34D, "Real blast supplements six-point contact instead of being silently erased");
            h.m_246336_(PersonalSpiritShieldHandler.lastExplosionRippleContactCountForGameTest() > 0,
                    "Native ExplosionDetonate actually ran");
            shot.m_146870_();
        }
        pass(h, "vanilla_fireball_explosion");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "spiritShield1677")
    public static void shield1677RippleSnapshotRoundTrip(GameTestHelper h) {
        // Needs no Fixture. Encodes a packet with two cells, decodes it, then re-encodes the
        // result into a second buffer.
        FriendlyByteBuf buf = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        SectShieldRipplePacket packet = new SectShieldRipplePacket(new BlockPos(1, 2, 3), 4, Vec3.f_82478_,
                List.of(new BlockPos(1, 2, 3), new BlockPos(1, 3, 3)));
        SectShieldRipplePacket.encode(packet, buf);
        SectShieldRipplePacket decoded = SectShieldRipplePacket.decode(buf);
        FriendlyByteBuf copy = new FriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
        SectShieldRipplePacket.encode(decoded, copy);
        // Decoding advanced the first buffer's read position. Rewinding to 0 lets the equality
        // check compare both encodings from their first byte.
        buf.readerIndex(0);
        h.m_246336_(buf.equals(copy), "Actual packet retains bounded cells and normal");
        // Both buffers are released once compared, since nothing else holds them.
        buf.release();
        copy.release();
        pass(h, "ripple_wire");
    }
}
