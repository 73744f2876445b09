/*
 * Three game tests run the mod's spell damage pipeline on a real server player and compare the
 * final numbers with values the test works out itself. Each test resets the player's cultivation
 * data to a fresh Qi Refining state and builds its fixture from armor, a weapon or attribute
 * sliders. It then either sends a LivingHurtEvent through the rider helpers and
 * EquipmentSetEffectService.applyHurtModifiers, or reads the scaling multipliers directly. Cleanup
 * sits in finally blocks, so the player and target are removed even when a check throws.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.ArmorSetBonusScaling;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.LightningRiderDamageHelper;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DeadValueQ2CapGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Absolute tolerance for every comparison here; expected values are computed in double and
     * cast to float, so exact equality would be too strict.
     */
    private static final float EPSILON = 0.001f;

    /**
     * Private because the class only holds static test methods.
     */
    private DeadValueQ2CapGameTests() {
    }

    /**
     * All three tests share this template, the value 100 and the batch string, so they run in one
     * batch; that is why each one resets the player's data first.
     */
    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100,
            m_177043_ = "deadValueQ2Batch")
    public static void originalSourceRidersStayIndependentlyCappedAfterM5(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "q2-original-cap");
        Cow target = TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(9, 3, 6),
                "q2-original-cap-target");
        try {
            resetToQiRefining(player);
            // Equips the two pieces whose count and tier match the taixuan(IMMORTAL, 2) lookup
            // that m5 is derived from below.
            equipTwoTaixuanPieces(player, ItemTier.IMMORTAL);

            float host = 1_000f;
            LivingHurtEvent event = new LivingHurtEvent(
                    target, SpellDamageSourceHelper.directSpell(player), host);
            // Both riders are registered before applyHurtModifiers runs, and the expected total
            // below depends on that order; the percents 6.0 and 3.0 yield the flat 3.0 and 1.5.
            addOriginalRider(event, player, host, 6.0d);
            addOriginalRider(event, player, host, 3.0d);
            EquipmentSetEffectService.applyHurtModifiers(event);

            // Example: a set bonus of 20 percent gives m5 = 1.2, so the expected amount is 1000 *
            // 1.2 + 3.0 + 1.5 = 1204.5.
            double m5 = 1.0d + ArmorSetBonusScaling.taixuan(ItemTier.IMMORTAL, 2)
                    .spellDamagePercent() / 100.0d;
            // The riders add flat 3.0 and 1.5 on top of the scaled host. The 1000 host is large
            // enough that both riders sit at their realm caps, so only the set bonus can move the host part.
            // If the set bonus also scaled a rider, or a cap were skipped, the total would drift past
            // EPSILON.
            float expected = (float) (host * m5 + 3.0d + 1.5d);
            helper.m_246336_(Math.abs(event.getAmount() - expected) <= EPSILON,
                    "M5 may scale the host but not either bounded original-source component cap"
                    + ": expected=" + expected + ", actual=" + event.getAmount());
            helper.m_177412_();
        } finally {
            target.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100,
            m_177043_ = "deadValueQ2Batch")
    public static void preincludedRiderTracksPartialDefenseWithoutAddingTwice(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "q2-included-rider");
        Cow target = TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(9, 3, 6),
                "q2-included-rider-target");
        try {
            resetToQiRefining(player);
            LivingHurtEvent event = new LivingHurtEvent(
                    target, SpellDamageSourceHelper.directSpell(player), 5.15f);
            // Registers a 0.30 share against 10.3 under a 50% partial defence. The host 5.15 is
            // already half of 10.3, so the surviving share must be 0.30 * 0.5 = 0.15, and the
            // event amount must stay 5.15, which shows the share is counted inside the host rather
            // than added to it.
            float survivingShare = LightningRiderDamageHelper.registerIncludedRider(
                    event, 0.30f, 10.3f, 1.5f, false);
            helper.m_246336_(
                    Math.abs(survivingShare - 0.15f) <= EPSILON
                            && Math.abs(event.getAmount() - 5.15f) <= EPSILON,
                    "A 50% partial defence must retain exactly half the included rider share "
                            + "without adding that share to the hurt event again");
            // Running the set-effect pass afterwards must still leave 5.15, so splitting the event
            // into components cannot add the included share back in.
            EquipmentSetEffectService.applyHurtModifiers(event);
            helper.m_246336_(Math.abs(event.getAmount() - 5.15f) <= EPSILON,
                    "The downstream component split must preserve the one-transaction remainder");
            helper.m_177412_();
        } finally {
            target.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177042_ = 100,
            m_177043_ = "deadValueQ2Batch")
    public static void lightningWeaponRiderUsesExactPartialCategoryRatio(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "q2-m4-partial-category");
        try {
            resetToQiRefining(player);
            var weapon = ModItems.ARTIFACT_ITEM_FAMILIES.get(
                    "thunderstruck_peach_sword")
                    .get(ItemTier.LOW).get();
            // The cast is needed only to read spellBonusPct for the expected multiplier; it fails
            // at once if this family's LOW item is not a TieredWeapon.
            var tieredWeapon = (TieredWeapon) weapon;
            player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(weapon));

            var data = CultivationCapability.get(player).orElseThrow();
            // Spell power 100 with the SPELL_DAMAGE slider at 50 should resolve to the 0.5
            // category scale checked below.
            data.setAttrSpellPower(100);
            data.setBonusCategoryIntensity(CultivationBonusCategory.SPELL_DAMAGE, 50);

            double withWeapon = SpellScalingHelper.playerDamageMultiplier(
                    player, Spell.LIGHTNING_ARC);
            // The weapon is taken off only to measure the multiplier without it, then put back,
            // because the rider multiplier and storm rider damage read right after must see it in
            // the main hand.
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            double withoutWeapon = SpellScalingHelper.playerDamageMultiplier(
                    player, Spell.LIGHTNING_ARC);
            player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(weapon));

            double riderMultiplier = SpellScalingHelper.lightningWeaponRiderMultiplier(player);
            // The host here is already lightning damage: 10.0 at 3.0 percent must give 10.0 * 3 /
            // 100 = 0.3, which is the result without the weapon ratio applied a second time.
            float alreadyLightningRider = LightningRiderDamageHelper.stormRiderDamage(
                    player, SpellDamageSourceHelper.lightningDirectSpell(player),
                    10.0f, 3.0d);
            double categoryFraction =
                    data.bonusCategoryScale(CultivationBonusCategory.SPELL_DAMAGE);
            helper.m_246336_(Math.abs(categoryFraction - 0.5d) <= EPSILON,
                    "The partial-category fixture must resolve its configured 50% scale");
            double expectedWithoutWeapon = 1.0d + 100.0d * categoryFraction / 100.0d;
            // Example: if spellBonusPct were 20, withWeapon = 1 + 120 * 0.5 / 100 = 1.6 against
            // withoutWeapon = 1.5, so the rider multiplier must be 1.6 / 1.5 ≈ 1.0667, not 1 + 20
            // / 100 = 1.2.
            double expectedWithWeapon = 1.0d
                    + (100.0d + tieredWeapon.spellBonusPct()) * categoryFraction / 100.0d;
            helper.m_246336_(
                    Math.abs(withWeapon - expectedWithWeapon) <= EPSILON
                            && Math.abs(withoutWeapon - expectedWithoutWeapon) <= EPSILON
                            && Math.abs(riderMultiplier - withWeapon / withoutWeapon) <= EPSILON
                            && Math.abs(alreadyLightningRider - 0.3f) <= EPSILON,
                    "M4 rider must use the exact full-multiplier ratio after a 50% category slider"
                    + ", while an already-lightning host must not receive M4 twice");
            helper.m_177412_();
        } finally {
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
        // This line comes after the finally block, so it runs only when no check threw.
        LOGGER.info("Q4 GameTest PASS: lightningweaponriderusesexactpartialcategoryratio");
    }

    /**
     * Copies a freshly built CultivationData over the player's capability and then sets the realm,
     * so spell power or slider values left by an earlier test in the batch are replaced before the
     * fixture is built; orElseThrow stops the test at once if the player has no capability.
     */
    private static void resetToQiRefining(ServerPlayer player) {
        var data = CultivationCapability.get(player).orElseThrow();
        data.copyFrom(new CultivationData());
        data.setRealm(Realm.QI_REFINING);
    }

    private static void addOriginalRider(LivingHurtEvent event, LivingEntity owner, float host,
                                         double percent) {
        // The cap and the rider both come from the same percent and the owner's realm, and the
        // percent is passed twice to realmCappedFinalDamageBonus; addBoundedRider then records
        // each rider together with its own cap.
        float cap = SpellBalanceTable.realmCappedRiderLimit(owner, percent);
        float rider = SpellBalanceTable.realmCappedFinalDamageBonus(owner, host, percent, percent);
        LightningRiderDamageHelper.addBoundedRider(event, rider, cap, false);
    }

    private static void equipTwoTaixuanPieces(LivingEntity owner, ItemTier tier) {
        equipArmor(owner, "taixuan_cap", tier);
        equipArmor(owner, "taixuan_robe", tier);
    }

    private static void equipArmor(LivingEntity owner, String family, ItemTier tier) {
        var item = ModItems.ARTIFACT_ITEM_FAMILIES.get(family).get(tier).get();
        ArmorItem armor = (ArmorItem) item;
        // The slot comes from the armor item itself, so the cap and the robe each land in their
        // own slot.
        owner.m_8061_(armor.m_266204_().m_266308_(), new ItemStack(item));
    }
}
