/*
 * Game tests for three combat-balance rules: armour durability scaling with a per-hit cap, the qi
 * cost a sect protection dome pays per point of damage, and a sky-splitting sword aura charging a
 * dome core only once. The first two tests check fixed tables against expected numbers, then hit a
 * real armour stack. The third builds an immortal formation core with one flag in the level,
 * launches an aura at it and checks the qi paid after a delay, including after an NBT round trip.
 * Each test marks spawned entities with TAG and purges them on every exit path.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Polish1534GameTests {

    /**
     * Every test in the batch uses this one structure, so all fixture positions are relative to
     * the same empty template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "polish1534Batch";
    /**
     * Fixture marker passed to the isolation hooks, so purgeFixture can find and remove the fake
     * players and auras spawned here.
     */
    private static final String TAG = "teldavo_gametest:polish_1534_fixture";

    private Polish1534GameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 100)
    public static void setArmorDurabilityIsTenfoldAndEachHitCostsAtMostOnePercent(GameTestHelper helper) {
        // (1) Base durability 十倍（舊表 14/20/28/36/44）。
        helper.m_246336_(ArtifactTierScaling.armorDurability(ItemTier.LOW) == 140
                        && ArtifactTierScaling.armorDurability(ItemTier.MID) == 200
                        && ArtifactTierScaling.armorDurability(ItemTier.HIGH) == 280
                        && ArtifactTierScaling.armorDurability(ItemTier.SUPREME) == 360
                        && ArtifactTierScaling.armorDurability(ItemTier.IMMORTAL) == 440,
                "防具基礎耐久必須是舊表 {14,20,28,36,44} 的十倍");

        // (1) 傷害換算：每擊扣減夾在 maxDamage/100（至少 1）以內；小傷害照原版扣。
        helper.m_246336_(ArtifactTierScaling.armorDurabilityLossPerHit(2500, 7040) == 70
                        && ArtifactTierScaling.armorDurabilityLossPerHit(1, 7040) == 1
                        && ArtifactTierScaling.armorDurabilityLossPerHit(50, 7040) == 50
                        && ArtifactTierScaling.armorDurabilityLossPerHit(0, 7040) == 0
                        && ArtifactTierScaling.armorDurabilityLossPerHit(999, 50) == 1,
                "每擊扣減夾在 maxDamage/100（至少 1）以內；小傷害照原版扣");

        // (2) 正式註冊表中最耐打的那一件的 maxDamage = 表值 × 部位係數。
        SetArmorItem best = null;
        // Starts at zero and the comparison is strict, so an item with zero max damage is never
        // chosen, and on a tie the first one iterated wins.
        int bestMax = 0;
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (item instanceof SetArmorItem armor && armor.m_41462_() > bestMax) {
                best = armor;
                bestMax = armor.m_41462_();
            }
        }
        // If no set armour is registered, best stays null and the checks stop here before the
        // dereference below.
        helper.m_246336_(best != null, "至少要有一件套裝防具");
        ArmorItem armor = best;
        // Slot factor times the tier's table value gives max damage. For example, an immortal
        // chestplate gives 440 × 16 = 7040, the same figure the per-hit table checks above use.
        int multiplier = switch (armor.m_266204_()) {
            case HELMET -> 11;
            case CHESTPLATE -> 16;
            case LEGGINGS -> 15;
            case BOOTS -> 13;
            default -> throw new IncompatibleClassChangeError();
        };
        int expectedMax = ArtifactTierScaling.armorDurability(best.tier()) * multiplier;
        helper.m_246336_(bestMax == expectedMax,
                "最耐打的那一件（" + ForgeRegistries.ITEMS.getKey(armor) + "）的 maxDamage 必須等於 "
                        + "表值×部位係數＝" + expectedMax + "，實得 " + bestMax);

        // (1c) 一記原版會扣 2,500 的重擊：新件最耐打的那一件至多扣 maxDamage/100。
        ServerLevel level = helper.m_177100_();
        // The damage call needs a living entity, so a fake player stands in as the wearer. It is
        // marked as a fixture right away so the finally block can remove it.
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000153401", "ArmorHit", new BlockPos(6, 2, 6),
                0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
        try {
            ItemStack stack = new ItemStack(armor);
            // A single 2,500-point hit. With a max of 7040 the loss is capped at 7040/100 = 70, so
            // the stack should show exactly that much damage and stay intact.
            stack.m_41622_(2500, player, ignored -> {
            });
            int expectedLoss = ArtifactTierScaling.armorDurabilityLossPerHit(2500, bestMax);
            helper.m_246336_(!stack.m_41619_() && stack.m_41773_() == expectedLoss,
                    "一記原版會扣 2,500 的重擊只能扣 " + expectedLoss + "，實得 "
                            + stack.m_41773_() + "（broken=" + stack.m_41619_() + "）");
            // Adds 98 more hits for 99 in all. At 70 each that comes to 6930, still under 7040, so
            // a fresh piece must survive any 99 capped hits.
            for (int hit = 0; hit < 98; hit++) {
                stack.m_41622_(2500, player, ignored -> {
                });
            }
            helper.m_246336_(!stack.m_41619_() && stack.m_41773_() < bestMax,
                    "全新的一件至少挨 100 記重擊才會壞，實得 damage="
                            + stack.m_41773_() + "/" + bestMax);
        } finally {
            // Runs whether or not a check threw, so the fake player never outlives the test.
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void immortalSectProtectionDomePaysOneQiPerDamage(GameTestHelper helper) {
        // Expected qi per damage point falls by tier: 100, 50, 20, 5, 1 from low to immortal.
        FormationType dome = FormationType.SECT_PROTECTION;
        helper.m_246336_(dome.sectProtectionQiPerDamage(ItemTier.IMMORTAL) == 1L
                        && dome.sectProtectionQiPerDamage(ItemTier.SUPREME) == 5L
                        && dome.sectProtectionQiPerDamage(ItemTier.HIGH) == 20L
                        && dome.sectProtectionQiPerDamage(ItemTier.MID) == 50L
                        && dome.sectProtectionQiPerDamage(ItemTier.LOW) == 100L,
                "仙品 1 靈氣抵 1 傷害；五階 100/50/20/5/1（v0.1.1384 的 ×10 廢止）");

        // 一發不到一萬傷害的劍氣對仙品陣盤：
        long qiCost = (long) Math.ceil(Math.max(1.0F, 9_999.0F)
                * dome.sectProtectionQiPerDamage(ItemTier.IMMORTAL));
        // 9,999 damage at 1 qi each costs 9,999 qi. Against a 1,000,000-qi pool that is 9,999 ×
        // 100 / 1,000,000 = 0 in integer percent, so below 1%.
        helper.m_246336_(qiCost == 9_999L && qiCost * 100L / 1_000_000L < 1L,
                "一發不到一萬傷害的劍氣對仙品陣盤只能扣不到 1%，實得 " + qiCost);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void skySplittingAuraPaysTheDomeCoreOnlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 0, 8));
        Map<BlockPos, Integer> flags = Map.of(
                helper.m_177449_(new BlockPos(8, 0, 6)), 4);

        // Each block goes on top of a support block, so the core and the flag do not rest on empty
        // air.
        placeSupported(level, corePos,
                ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
        for (BlockPos flagPos : flags.keySet()) {
            placeSupported(level, flagPos,
                    ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_());
        }

        BlockEntity blockEntity = level.m_7702_(corePos);
        helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                "陣盤方塊實體必須存在");
        FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) blockEntity;
        // Covers the setup checks. If one fails before the delayed callback is scheduled, the
        // catch below cleans up in its place.
        try {
        helper.m_246336_(
                core.configureGeneratedSectArray("polish-1534 sky dome", flags, 4)
                        && core.hasActiveFormation(FormationType.SECT_PROTECTION)
                        && SectProtectionDomeHandler.isDomeRegistered(core),
                "仙品護宗大陣夾具必須啟動並登記在 runtime dome registry");
        // The barrier has to exist on the side the aura comes from. Otherwise a charge of zero qi
        // could come from the aura missing the dome rather than from correct single billing.
        helper.m_246336_(
                level.m_8055_(corePos.m_122025_(4))
                        .m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get()),
                "劍氣來向（西側）必須有真正的陣殼方塊");

        // Qi is read after activation and before the aura spawns, so the later difference counts
        // only what this aura took.
        long qiBefore = core.getCurrentQi();
        helper.m_246336_(qiBefore > 0L, "陣盤要有靈氣可扣，實得 " + qiBefore);

        ServerPlayer caster = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000153402", "SkyDomeOnce",
                new BlockPos(1, 1, 8), -90.0F);
        GameTestEntityIsolationHooks.markFixture(helper, caster, TAG);

        // The aura starts 6.5 blocks on the negative-x side of the core's centre, one block up,
        // and travels in +x straight toward the barrier.
        Vec3 spawn = new Vec3(corePos.m_123341_() - 6.5D, corePos.m_123342_() + 1.0D,
                corePos.m_123343_() + 0.5D);
        SkySplittingSwordAuraEntity aura = new SkySplittingSwordAuraEntity(
                level, caster, spawn, new Vec3(1.0D, 0.0D, 0.0D), false);
        GameTestEntityIsolationHooks.markFixture(helper, aura, TAG);
        helper.m_246336_(level.m_7967_(aura), "劍氣必須加進世界、走真正的 tick 路徑");

        // Mirrors the dome's charge: the aura's damage equivalent, floored at 1, times 1 qi for
        // the immortal tier, rounded up.
        long expectedCost = (long) Math.ceil(Math.max(1.0F, aura.getBarrierDamageEquivalent())
                * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(ItemTier.IMMORTAL));

        // The check waits 30 ticks so the aura can tick through the barrier before anything is
        // measured.
        helper.m_177306_(30L, () -> {
            try {
                long paid = qiBefore - core.getCurrentQi();
                helper.m_246336_(aura.isBarrierDissipating() || aura.m_213877_(),
                        "劍氣必須被陣殼擋下（dissipating 或已移除），實得 dissipating="
                                + aura.isBarrierDissipating() + " removed=" + aura.m_213877_());
                // Exactly one charge is expected. Twice expectedCost would mean both the direct
                // barrier contact and the sweep area billed the same core.
                helper.m_246336_(paid == expectedCost,
                        "同一道劍氣打同一個陣心只能付一次 " + expectedCost
                                + "，實得 " + paid + "（舊碼直接邊界＋掃掠面積雙扣＝"
                                + (2L * expectedCost) + "）");
                // The aura's ledger must list this core, and a second claim must be refused.
                helper.m_246336_(
                        aura.hasPaidDomeCoreForGameTest(corePos)
                                && !aura.claimDomeCore(corePos),
                        "帳本必須記住已付的陣心且拒絕再認領");

                // Saves the aura and loads the tag into a fresh entity, to show the paid-core
                // ledger survives serialisation.
                CompoundTag tag = aura.m_20240_(new CompoundTag());
                SkySplittingSwordAuraEntity copy = new SkySplittingSwordAuraEntity(
                        ModEntities.SKY_SPLITTING_SWORD_AURA.get(), level);
                copy.m_20258_(tag);
                helper.m_246336_(copy.hasPaidDomeCoreForGameTest(corePos),
                        "已付陣心帳本必須跟著 NBT 走（區塊卸載再載入不得重付）");
                helper.m_177412_();
            } finally {
                // Cleanup for the delayed path. By the time this runs, the outer try has already
                // returned.
                core.deactivate();
                aura.m_146870_();
                GameTestEntityIsolationHooks.purgeFixture(helper);
            }
        });
        } catch (RuntimeException | Error e) {
            // A check that fails before the delayed callback is scheduled still deactivates the
            // core and removes the marked fixtures.
            core.deactivate();
            GameTestEntityIsolationHooks.purgeFixture(helper);
            // Rethrown after cleanup, so the failure still reaches the test framework.
            throw e;
        }
    }

    /**
     * Places a block from Blocks under pos, then the requested state at pos, both with update flag
     * 2.
     */
    private static void placeSupported(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(pos, state, 2);
    }
}
