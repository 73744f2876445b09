/*
 * Game tests that check the cultivation armor sets in three ways: item stats per tier, set-effect
 * math from AdvancedArmorSetEffectService, and the Forge hurt, damage and heal events sent through
 * EquipmentEffectHandler and FinalHealthDamageHandler. Each test gets a fake player from player(),
 * puts armor on it with equip() or equipTiers(), and checks exact float results with close(). A
 * finally block calls clear() so that armor, held items, cultivation data and health do not carry
 * into the next test in the batch. Because equip() always empties the armor slots first, a test
 * can move between sets one after another without resetting the wearer in between.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.ArmorSetBonusScaling;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.EquipmentEffectHandler;
import com.teldavo.cultivation.event.FinalHealthDamageHandler;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.equipment.SetEquipment;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * Game tests for the eight sets of ModItems.ARMOR_ITEM_FAMILIES: slot layout, the five-tier stat curve, piece thresholds,
 * lowest-tier scaling and the production hurt, damage and heal event paths.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcGrandBatchN10ArmorGameTests {
    /**
     * Every test in the class names this batch, so all of them run as one group.
     */
    private static final String BATCH = "npcGrandBatchN10Batch";
    /**
     * Every test places the same structure template. No test reads or changes any block in it.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Float tolerance for close(). It covers rounding such as 20.0F times 1.1F giving 22.000002
     * instead of exactly 22.0.
     */
    private static final float EPSILON = 0.0001F;

    /**
     * Private constructor. The class only holds static tests and helpers.
     */
    private NpcGrandBatchN10ArmorGameTests() {
    }

    /**
     * Every test has the same annotation values: this template, this batch and 100 as the last
     * value.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void fourSymbolsUsesOnlyNativeArmorAndBladeNeverCounts(GameTestHelper helper) {
        // The level for the fake player, and later for the NPC, comes from the helper.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(level, "N10FourSymbols", 4256L);
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        try {
            // Resets the capability to fresh defaults so that no state left by another test (for
            // example an active sword flight) can change the piece count.
            data.copyFrom(new CultivationData());
            // Holding the legacy blade in the main hand checks that a held item, as opposed to
            // worn armor, adds nothing to FOUR_SYMBOLS.
            player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack((ItemLike) ModItems.AZURE_DRAGON_BLADE.get()));
            // Two things must hold together: the blade is not a SetEquipment, and the service
            // counts zero pieces for it.
            helper.m_246336_(!(ModItems.AZURE_DRAGON_BLADE.get() instanceof SetEquipment)
                            && EquipmentSetService.pieceCount(player, EquipmentSet.FOUR_SYMBOLS) == 0,
                    "Held legacy blade must contribute zero Four-Symbols pieces");
            // Starts a sword flight with a separate copy of the blade, then empties the main hand.
            // The count is then checked once more so that the flight state alone cannot add a
            // piece.
            data.startSwordFlight(
                    new ItemStack((ItemLike) ModItems.AZURE_DRAGON_BLADE.get()),
                    0);
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            helper.m_246336_(EquipmentSetService.pieceCount(player, EquipmentSet.FOUR_SYMBOLS) == 0,
                    "Airborne legacy blade must contribute zero Four-Symbols pieces");
            // Resets the data again before armor goes on, so the flight does not stay active
            // during the armor checks.
            data.copyFrom(new CultivationData());

            // Three pieces come out as head, chest and legs, because equip() takes the family list
            // in order. pieceCount must be 3 while hasSet(..., 4) stays false.
            equip(player, EquipmentSet.FOUR_SYMBOLS, ItemTier.MID, 3);
            helper.m_246336_(EquipmentSetService.pieceCount(player, EquipmentSet.FOUR_SYMBOLS) == 3
                            && !EquipmentSetService.hasSet(player, EquipmentSet.FOUR_SYMBOLS, 4),
                    "Three native armor slots must not complete Four-Symbols");
            // equip() empties the slots again and puts on all four pieces, which gives both a
            // count of 4 and a complete set.
            equip(player, EquipmentSet.FOUR_SYMBOLS, ItemTier.MID, 4);
            helper.m_246336_(EquipmentSetService.pieceCount(player, EquipmentSet.FOUR_SYMBOLS) == 4
                            && EquipmentSetService.hasSet(player, EquipmentSet.FOUR_SYMBOLS, 4),
                    "Head/chest/legs/feet must be the complete Four-Symbols layout");

            // Builds a wandering cultivator from its registered entity type so that the same equip
            // path can be run on a non-player LivingEntity.
            WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(level);
            // The null check comes before equip(npc), which would otherwise fail on a null owner.
            helper.m_246336_(npc != null, "Expected an NPC Four-Symbols fixture");
            equip(npc, EquipmentSet.FOUR_SYMBOLS, ItemTier.MID, 4);
            helper.m_246336_(EquipmentSetService.pieceCount(npc, EquipmentSet.FOUR_SYMBOLS) == 4,
                    "NPC and player must share the same four native armor slots");
            // The NPC is disposed of here, before the finally block. The finally block only resets
            // the player.
            npc.m_146870_();
            helper.m_177412_();
        } finally {
            clear(player);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void everyNewArmorFamilyUsesTheExactR3FiveTierCurve(GameTestHelper helper) {
        // The registry must hold exactly 32 families before the per-tier stat curve is checked.
        helper.m_246336_(ModItems.ARMOR_ITEM_FAMILIES.size() == 32,
                "N10 must expose exactly 32 new five-tier armor families");
        for (Map.Entry<String, Map<ItemTier, RegistryObject<Item>>> entry :
                ModItems.ARMOR_ITEM_FAMILIES.entrySet()) {
            // The slot type is taken from the first tier that is read. Every later tier of the
            // same family must match it, so one family cannot mix helmet and boots items.
            ArmorItem.Type slot = null;
            // Iterates every ItemTier constant. A family with no item for some tier fails at
            // get(tier).get() before any check is made.
            for (ItemTier tier : ItemTier.values()) {
                Item raw = entry.getValue().get(tier).get();
                helper.m_246336_(raw instanceof SetArmorItem, entry.getKey() + "/" + tier.id() + " must be set armor");
                SetArmorItem armor = (SetArmorItem) raw;
                if (slot == null) {
                    slot = armor.m_266204_();
                }
                // Expected durability is the tier's base value times the slot multiplier. For
                // example, a base of 30 on a chestplate (multiplier 16) gives 480.
                int expectedDurability = ArtifactTierScaling.armorDurability(tier)
                        * durabilityMultiplier(armor.m_266204_());
                // armorDefense(tier) returns an array read through defenseIndex, with boots at 0
                // and helmet at 3, so the array must have at least four entries.
                int expectedDefense = ArtifactTierScaling.armorDefense(tier)[
                        defenseIndex(armor.m_266204_())];
                // Slot and durability must match exactly. Toughness and knockback resistance are
                // compared with close() because they are floating-point values.
                helper.m_246336_(armor.m_266204_() == slot
                                && armor.m_41462_() == expectedDurability
                                && armor.m_40404_() == expectedDefense
                                && close(armor.m_40405_(), ArtifactTierScaling.armorToughness(tier))
                                && close(armor.m_40401_().m_6649_(),
                                ArtifactTierScaling.armorKnockbackResistance(tier)),
                        entry.getKey() + "/" + tier.id() + " must follow the exact R3 armor curve");
            }
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void sevenFullSetsTriggerDistinctProductionEffects(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer wearer = player(level, "N10Effects", 4257L);
        Zombie target = new Zombie(level);
        try {
            // Base damage shared by the checks below. Each expected value is a percentage of 20.
            float base = 20.0F;
            // Mid-tier Lihuo gives 20 × 1.10 = 22 on the fire source from the damage-source
            // factory.
            equip(wearer, EquipmentSet.LIHUO, ItemTier.MID, 4);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyOutgoingDamage(
                            wearer, target, level.m_269111_().m_269549_(), base), 22.0F),
                    "Lihuo must boost admitted fire damage");
            // Mid-tier Taixuan adds 5% to mod-spell damage: 20 × 1.05 = 21.
            equip(wearer, EquipmentSet.TAIXUAN, ItemTier.MID, 4);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyOutgoingDamage(
                            wearer, target, SpellDamageSourceHelper.directSpell(wearer), base), 21.0F),
                    "Taixuan must boost mod-spell damage");
            // Mid-tier Cangming reduces incoming fire by 15%: 20 × 0.85 = 17.
            equip(wearer, EquipmentSet.CANGMING, ItemTier.MID, 4);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyIncomingDamage(
                            wearer, level.m_269111_().m_269549_(), base), 17.0F),
                    "Cangming must reduce fire damage");
            // The starting value of 10 is set so that the result isolates the steal: 3% of 10
            // admitted damage is 0.30, which gives 10.30.
            equip(wearer, EquipmentSet.SHIHUN, ItemTier.MID, 4);
            wearer.m_21153_(10.0F);
            AdvancedArmorSetEffectService.afterAdmittedDamage(
                    level, wearer, target, level.m_269111_().m_269075_(wearer), 10.0F);
            helper.m_246336_(close(wearer.m_21223_(), 10.30F),
                    "Shihun must steal three percent of admitted damage at Mid tier");
            // Taisu takes 10% off spell damage (20 to 18). tickSecond must also return true and
            // remove the effect added just before.
            equip(wearer, EquipmentSet.TAISU, ItemTier.MID, 4);
            wearer.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyIncomingDamage(
                            wearer, SpellDamageSourceHelper.directSpell(target), base), 18.0F)
                            && AdvancedArmorSetEffectService.tickSecond(level, wearer)
                            && !wearer.m_21023_(MobEffects.f_19614_),
                    "Taisu must reduce spell damage and cleanse one harmful effect");
            equip(wearer, EquipmentSet.XUESHA, ItemTier.MID, 4);
            // Xuesha's low-health bonus is checked at half of m_21233_. It gives 20 × 1.08 = 21.6.
            wearer.m_21153_(wearer.m_21233_() * 0.5F);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyOutgoingDamage(
                            wearer, target, level.m_269111_().m_269075_(wearer), base), 21.6F),
                    "Xuesha must gain its low-health damage bonus");
            // Four-piece Xuesha is removed before Lihuo is equipped at three pieces. This shows
            // that the three-piece result of 22 comes from Lihuo alone.
            clearArmor(wearer);
            equip(wearer, EquipmentSet.LIHUO, ItemTier.MID, 3);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyOutgoingDamage(
                            wearer, target, level.m_269111_().m_269549_(), base), 22.0F),
                    "Lihuo three-piece must already carry the full +10% fire profile");
            helper.m_177412_();
        } finally {
            target.m_146870_();
            clear(wearer);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void productionHurtAndDamageEventsPreservePostHitBoundaries(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer wearer = player(level, "N10EventPipeline", 4259L);
        Zombie victim = new Zombie(level);
        Zombie attacker = new Zombie(level);
        try {
            // Taixuan on the wearer, with the wearer as the spell's caster. The hurt event runs
            // once and must end at 21, one 5% step. A second application would give 22.05.
            equip(wearer, EquipmentSet.TAIXUAN, ItemTier.MID, 4);
            LivingHurtEvent spellHit = new LivingHurtEvent(
                    victim, SpellDamageSourceHelper.directSpell(wearer), 20.0F);
            EquipmentEffectHandler.onLivingHurt(spellHit);
            helper.m_246336_(close(spellHit.getAmount(), 21.0F),
                    "Production LivingHurt pipeline must apply Taixuan exactly once");

            equip(wearer, EquipmentSet.CANGMING, ItemTier.MID, 4);
            // Builds a damage source from a registry damage type, with the attacker zombie as its
            // entity. Any projectile reduction must then come from the damage type and not from
            // the Java class of the entity.
            DamageSource taggedProjectile =
                    new DamageSource(
                            level.m_9598_()
                                    .m_175515_(Registries.f_268580_)
                                    .m_246971_(DamageTypes.f_268739_),
                            attacker);
            // Ensures the fixture really has a non-Projectile direct entity, so the Cangming check
            // below can pass only through the type-based path.
            helper.m_246336_(!(taggedProjectile.m_7640_() instanceof Projectile),
                    "Projectile-tag fixture must not rely on a Projectile direct entity");
            // Cangming reduces tag-based projectile damage by 10% in the hurt pipeline: 20 × 0.90
            // = 18.
            LivingHurtEvent projectileHit = new LivingHurtEvent(wearer, taggedProjectile, 20.0F);
            EquipmentEffectHandler.onLivingHurt(projectileHit);
            helper.m_246336_(close(projectileHit.getAmount(), 18.0F),
                    "Cangming must reduce tag-based projectile damage in the production pipeline");

            // Low-tier Lihuo with the victim already at the value 59. After 1 admitted damage, the
            // read-back must still be at least 59, which per the message means existing fire is
            // not cut short.
            equip(wearer, EquipmentSet.LIHUO, ItemTier.LOW, 4);
            victim.m_21153_(victim.m_21233_());
            victim.m_7311_(59);
            FinalHealthDamageHandler.onLivingDamage(new LivingDamageEvent(
                    victim, level.m_269111_().m_269075_(wearer), 1.0F));
            helper.m_246336_(victim.m_20094_() >= 59,
                    "Lihuo must ignite after admitted damage without shortening existing fire");

            equip(wearer, EquipmentSet.SHIHUN, ItemTier.MID, 4);
            // Shihun heal check. The victim has 1 left, so a hit of 100 loses only 1. 3% of 1 is
            // 0.03, which gives 10.03, not 10 + 3.
            wearer.m_21153_(10.0F);
            victim.m_21153_(1.0F);
            FinalHealthDamageHandler.onLivingDamage(new LivingDamageEvent(
                    victim, level.m_269111_().m_269075_(wearer), 100.0F));
            helper.m_246336_(close(wearer.m_21223_(), 10.03F),
                    "Soul-Devouring must heal from one actual health lost, not 100 overkill damage");

            equip(wearer, EquipmentSet.CANGMING, ItemTier.MID, 4);
            // The attacker's effects are cleared first, so the effect checked afterwards can only
            // come from Cangming's reaction to this 1-damage hit on the wearer.
            attacker.m_21219_();
            FinalHealthDamageHandler.onLivingDamage(new LivingDamageEvent(
                    wearer, level.m_269111_().m_269333_(attacker), 1.0F));
            helper.m_246336_(attacker.m_21023_(MobEffects.f_19597_),
                    "Cangming must slow the admitted attacker at the post-hit event seam");

            equip(wearer, EquipmentSet.TAISU, ItemTier.MID, 4);
            // Four effects are added to a wearer that has none. After one tickSecond, the first
            // two must still be present. Of the two stored as poison and wither, exactly one must
            // remain.
            wearer.m_21219_();
            wearer.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 200));
            wearer.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 200));
            wearer.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
            wearer.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 200));
            EquipmentSetEffectService.tickSecond(wearer);
            boolean poison = wearer.m_21023_(MobEffects.f_19614_);
            boolean wither = wearer.m_21023_(MobEffects.f_19615_);
            // poison != wither holds only when exactly one of the two was removed. Both kept, or
            // both removed, fails.
            helper.m_246336_(wearer.m_21023_(MobEffects.f_19596_)
                            && wearer.m_21023_(MobEffects.f_19619_) && poison != wither,
                    "Taisu must preserve beneficial/neutral effects and remove exactly one harmful effect per second");
            helper.m_177412_();
        } finally {
            victim.m_146870_();
            attacker.m_146870_();
            clear(wearer);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void representativeAdvancedThreePieceProfilesReachProduction(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer wearer = player(level, "N10ThreePiece", 4260L);
        Zombie target = new Zombie(level);
        CultivationData data = CultivationCapability.get(wearer).orElseThrow();
        try {
            // The three-piece threshold already unlocks Lihuo's full fire profile: 20 to 22, the
            // same as four pieces in the earlier test.
            equip(wearer, EquipmentSet.LIHUO, ItemTier.MID, 3);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyOutgoingDamage(
                            wearer, target, level.m_269111_().m_269549_(), 20.0F), 22.0F),
                    "Lihuo three-piece must unlock its +10% fire damage profile");

            // Three Cangming pieces keep the 15% fire reduction (20 to 17) from the lower
            // threshold.
            equip(wearer, EquipmentSet.CANGMING, ItemTier.MID, 3);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyIncomingDamage(
                            wearer, level.m_269111_().m_269549_(), 20.0F), 17.0F),
                    "Cangming three-piece must keep the two-piece 15% fire reduction");

            equip(wearer, EquipmentSet.TAISU, ItemTier.MID, 3);
            // The effect is added before tickSecond so that the cleanse has something to remove
            // and its return value can be checked.
            wearer.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyIncomingDamage(
                            wearer, SpellDamageSourceHelper.directSpell(target), 20.0F), 18.0F)
                            && AdvancedArmorSetEffectService.tickSecond(level, wearer)
                            && !wearer.m_21023_(MobEffects.f_19614_),
                    "Taisu three-piece must keep its reduction and unlock the per-second cleanse");

            equip(wearer, EquipmentSet.MAOSHAN, ItemTier.MID, 3);
            // Morality is set high so that any damage bonus tied to morality would show up. The
            // result must still equal the base 20, while the cost cut read from
            // ArmorSetBonusScaling must be 15%.
            data.setMorality(500);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyOutgoingDamage(
                            wearer, target, SpellDamageSourceHelper.lightningDirectSpell(wearer), 20.0F), 20.0F)
                            && close((float) ArmorSetBonusScaling.maoshan(ItemTier.MID, 3).lightningCostPercent(), 15.0F),
                    "Maoshan three-piece must grant the lightning cost cut and no damage bonus");
            helper.m_177412_();
        } finally {
            target.m_146870_();
            clear(wearer);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void fourPieceEffectsUseExactFiveTierAndMixedTierMinimum(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer wearer = player(level, "N10TierMinimum", 4261L);
        Zombie target = new Zombie(level);
        try {
            // Starts at the base damage, so even the lowest tier must come out strictly above 20,
            // and each higher tier above the one before it.
            float previous = 20.0F;
            for (ItemTier tier : ItemTier.values()) {
                equip(wearer, EquipmentSet.LIHUO, tier, 4);
                float actual = AdvancedArmorSetEffectService.modifyOutgoingDamage(
                        wearer, target, level.m_269111_().m_269549_(), 20.0F);
                // The expected value comes from the published scaling: 20 × (1 + percent / 100).
                // If the tier's percent were 10, this gives 22.
                float expected = scaledUp(20.0F,
                        ArmorSetBonusScaling.lihuo(tier, 4).fireDamagePercent());
                helper.m_246336_(close(actual, expected) && actual > previous,
                        "Lihuo " + tier.id() + " effect must follow the exact increasing curve");
                previous = actual;
            }

            // Puts on one Lihuo piece of each of four different tiers. equipTiers requires exactly
            // one tier per family.
            equipTiers(wearer, EquipmentSet.LIHUO, List.of(
                    ItemTier.LOW, ItemTier.MID, ItemTier.HIGH, ItemTier.IMMORTAL));
            // The loadout must report LOW as its lowest tier, and the damage must equal the
            // four-piece LOW result exactly. This shows the effect uses the minimum tier and not
            // an average.
            EquipmentSetService.SetLoadout loadout =
                    EquipmentSetService.setLoadout(wearer, EquipmentSet.LIHUO);
            float mixed = AdvancedArmorSetEffectService.modifyOutgoingDamage(
                    wearer, target, level.m_269111_().m_269549_(), 20.0F);
            helper.m_246336_(loadout.lowestTier() == ItemTier.LOW
                            && close(mixed, scaledUp(20.0F,
                            ArmorSetBonusScaling.lihuo(ItemTier.LOW, 4).fireDamagePercent())),
                    "Mixed armor must use the lowest actually worn tier exactly");
            helper.m_177412_();
        } finally {
            target.m_146870_();
            clear(wearer);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void e1CostCutsRideTheSharedQuotePerElement(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer wearer = player(level, "E1Costs", 4326L);
        try {
            // Baseline costs are read before any armor goes on. Every later check is relative to
            // them, not to the raw 1000.
            long baseFire = TechniqueBonusHelper.applySpellQiCostMultiplier(
                    wearer, Spell.FIREBALL, 1_000L);
            long baseLightning = TechniqueBonusHelper.applySpellQiCostMultiplier(
                    wearer, Spell.THUNDER_BLINK, 1_000L);

            equip(wearer, EquipmentSet.TAIXUAN, ItemTier.MID, 3);
            // Taixuan three-piece takes 10% off with integer division. A base of 1000 gives 1000 −
            // 100 = 900.
            helper.m_246336_(TechniqueBonusHelper.applySpellQiCostMultiplier(
                            wearer, Spell.FIREBALL, 1_000L) == baseFire - baseFire / 10L,
                    "Taixuan three-piece must cut every spell cost by ten percent");

            equip(wearer, EquipmentSet.MAOSHAN, ItemTier.MID, 3);
            // Maoshan three-piece cuts lightning by 15% (1000 × 15 / 100 = 150 off), and fireball
            // must stay at its baseline.
            helper.m_246336_(TechniqueBonusHelper.applySpellQiCostMultiplier(
                            wearer, Spell.THUNDER_BLINK, 1_000L)
                            == baseLightning - baseLightning * 15L / 100L
                            && TechniqueBonusHelper.applySpellQiCostMultiplier(
                            wearer, Spell.FIREBALL, 1_000L) == baseFire,
                    "Maoshan three-piece must cut lightning costs only");

            // Two Maoshan pieces are below the cost threshold, so the lightning cost must equal
            // its baseline.
            equip(wearer, EquipmentSet.MAOSHAN, ItemTier.MID, 2);
            helper.m_246336_(TechniqueBonusHelper.applySpellQiCostMultiplier(
                            wearer, Spell.THUNDER_BLINK, 1_000L) == baseLightning,
                    "Maoshan two-piece must not cut any cost yet");

            // Two Lihuo pieces cut fire costs by 10%, while the lightning spell keeps its
            // baseline.
            equip(wearer, EquipmentSet.LIHUO, ItemTier.MID, 2);
            helper.m_246336_(TechniqueBonusHelper.applySpellQiCostMultiplier(
                            wearer, Spell.FIREBALL, 1_000L) == baseFire - baseFire / 10L
                            && TechniqueBonusHelper.applySpellQiCostMultiplier(
                            wearer, Spell.THUNDER_BLINK, 1_000L) == baseLightning,
                    "Lihuo two-piece must cut fire costs only");
            helper.m_177412_();
        } finally {
            clear(wearer);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void e1SustainMoralityAndCapstoneEffectsRunAtRuntime(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer wearer = player(level, "E1Runtime", 4327L);
        Zombie victim = new Zombie(level);
        CultivationData data = CultivationCapability.get(wearer).orElseThrow();
        try {
            equip(wearer, EquipmentSet.TAIXUAN, ItemTier.MID, 4);
            // Qi is set to zero, so the refund can be read directly: 8% of 100 spell damage is 8.
            data.setCurrentQi(0L);
            AdvancedArmorSetEffectService.afterAdmittedDamage(
                    level, wearer, victim, SpellDamageSourceHelper.directSpell(wearer), 100.0F);
            helper.m_246336_(data.getCurrentQi() == 8L,
                    "Taixuan four-piece must refund eight percent of spell damage as Qi");

            equip(wearer, EquipmentSet.SHIHUN, ItemTier.MID, 3);
            // Health 5 and Qi 0 before the kill hook. Afterwards health must be 5 plus 10% of
            // m_21233_, and Qi must be getMaxQi() / 10 in integer division.
            wearer.m_21153_(5.0F);
            data.setCurrentQi(0L);
            AdvancedArmorSetEffectService.afterCommittedKill(level, wearer);
            helper.m_246336_(close(wearer.m_21223_(), 5.0F + wearer.m_21233_() * 0.10F)
                            && data.getCurrentQi() == data.getMaxQi() / 10L,
                    "Shihun three-piece must devour the soul for ten percent health and Qi");

            equip(wearer, EquipmentSet.CANGMING, ItemTier.MID, 4);
            // The wearer's effects are cleared first, so the effect checked after one tickSecond
            // can only come from Cangming. Health is set to 10, so the 1.5% mend is read as 10
            // plus 0.015 of m_21233_.
            wearer.m_21219_();
            wearer.m_21153_(10.0F);
            AdvancedArmorSetEffectService.tickSecond(level, wearer);
            helper.m_246336_(wearer.m_21023_(MobEffects.f_19608_)
                            && close(wearer.m_21223_(), 10.0F + wearer.m_21233_() * 0.015F),
                    "Cangming four-piece must breathe underwater and mend flesh each second");

            equip(wearer, EquipmentSet.TAISU, ItemTier.MID, 4);
            // The heal event goes through the production handler. 10 × 1.25 = 12.5.
            LivingHealEvent healEvent = new LivingHealEvent(wearer, 10.0F);
            EquipmentEffectHandler.onLivingHeal(healEvent);
            helper.m_246336_(close(healEvent.getAmount(), 12.5F),
                    "Taisu four-piece must amplify received healing by twenty-five percent");

            equip(wearer, EquipmentSet.LIHUO, ItemTier.MID, 4);
            // Lihuo four-piece lowers the wearer's own incoming fire by 40%: 20 × 0.60 = 12.
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyIncomingDamage(
                            wearer, level.m_269111_().m_269549_(), 20.0F), 12.0F),
                    "Lihuo four-piece must reduce the wearer's own fire damage by forty percent");

            equip(wearer, EquipmentSet.XUESHA, ItemTier.MID, 4);
            // Xuesha is checked at full health so that its low-health bonus does not enter the
            // result. Only the morality terms change it: −500 gives +12% outgoing (22.4) and −10%
            // incoming (18).
            wearer.m_21153_(wearer.m_21233_());
            data.setMorality(-500);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyOutgoingDamage(
                            wearer, victim, level.m_269111_().m_269075_(wearer), 20.0F), 22.4F)
                            && close(AdvancedArmorSetEffectService.modifyIncomingDamage(
                            wearer, level.m_269111_().m_269333_(victim), 20.0F), 18.0F),
                    "Full-depth evil must grant the twelve percent blade and ten percent ward");
            // At morality 0 both Xuesha morality terms drop to zero, so outgoing and incoming both
            // stay at the base 20.
            data.setMorality(0);
            helper.m_246336_(close(AdvancedArmorSetEffectService.modifyOutgoingDamage(
                            wearer, victim, level.m_269111_().m_269075_(wearer), 20.0F), 20.0F)
                            && close(AdvancedArmorSetEffectService.modifyIncomingDamage(
                            wearer, level.m_269111_().m_269333_(victim), 20.0F), 20.0F),
                    "Neutral morality must leave the Xuesha morality bonuses at zero");
            helper.m_177412_();
        } finally {
            victim.m_146870_();
            clear(wearer);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void maoshanLaddersRegenCostAndLightningDistinctly(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer wearer = player(level, "N10Maoshan", 4258L);
        Zombie monster = new Zombie(level);
        Cow animal = new Cow(EntityType.f_20557_, level);
        CultivationData data = CultivationCapability.get(wearer).orElseThrow();
        try {
            equip(wearer, EquipmentSet.MAOSHAN, ItemTier.MID, 4);
            // Morality is neutral for the first three readings, and the lightning reading is then
            // repeated at −500. Equal results show that Maoshan ignores morality.
            data.setMorality(0);
            float lightningMonster = AdvancedArmorSetEffectService.modifyOutgoingDamage(
                    wearer, monster, SpellDamageSourceHelper.lightningDirectSpell(wearer), 10.0F);
            float lightningAnimal = AdvancedArmorSetEffectService.modifyOutgoingDamage(
                    wearer, animal, SpellDamageSourceHelper.lightningDirectSpell(wearer), 10.0F);
            float meleeMonster = AdvancedArmorSetEffectService.modifyOutgoingDamage(
                    wearer, monster, level.m_269111_().m_269075_(wearer), 10.0F);
            data.setMorality(-500);
            float evilSame = AdvancedArmorSetEffectService.modifyOutgoingDamage(
                    wearer, monster, SpellDamageSourceHelper.lightningDirectSpell(wearer), 10.0F);
            // The bonuses add and do not multiply. For lightning on a monster, 10 × (1 + 0.15 +
            // 0.08) = 12.3, not 10 × 1.15 × 1.08 = 12.42. For the animal only +15% applies (11.5),
            // and for melee on a monster only +8% applies (10.8).
            helper.m_246336_(close(lightningMonster, 12.3F)
                            && close(lightningAnimal, 11.5F)
                            && close(meleeMonster, 10.8F)
                            && close(evilSame, lightningMonster),
                    "Maoshan four-piece must stack +15% lightning with +8% monster, independent of morality");

            ArmorSetBonusScaling.MaoshanStats two =
                    ArmorSetBonusScaling.maoshan(ItemTier.MID, 2);
            ArmorSetBonusScaling.MaoshanStats three =
                    ArmorSetBonusScaling.maoshan(ItemTier.MID, 3);
            ArmorSetBonusScaling.MaoshanStats four =
                    ArmorSetBonusScaling.maoshan(ItemTier.MID, 4);
            // Each threshold unlocks one stat. Two pieces give only 1% Qi regen, three add the 15%
            // cost cut, and four add the lightning and monster damage. LOW must be below MID and
            // IMMORTAL above it.
            helper.m_246336_(close((float) two.qiRegenPercent(), 1.0F)
                            && two.lightningCostPercent() == 0.0
                            && two.lightningPercent() == 0.0
                            && close((float) three.lightningCostPercent(), 15.0F)
                            && three.lightningPercent() == 0.0
                            && close((float) four.lightningPercent(), 15.0F)
                            && close((float) four.monsterPercent(), 8.0F)
                            && ArmorSetBonusScaling.maoshan(ItemTier.LOW, 4)
                            .lightningPercent() < four.lightningPercent()
                            && ArmorSetBonusScaling.maoshan(ItemTier.IMMORTAL, 4)
                            .lightningPercent() > four.lightningPercent(),
                    "Maoshan thresholds must unlock regen, cost cut and lightning damage distinctly, scaled by tier");
            helper.m_177412_();
        } finally {
            monster.m_146870_();
            animal.m_146870_();
            clear(wearer);
        }
    }

    /**
     * Empties all four armor slots, then puts on the first `pieces` families of the set, in list
     * order, at one tier. The post-increment check lets indices 0 to pieces−1 through: pieces 3
     * gives three items, and pieces 0 gives bare armor slots. Each stack goes into the slot
     * derived from the item's own armor type, not from its list position. Items are read from
     * ARTIFACT_ITEM_FAMILIES, and every name returned by families() must map to an ArmorItem for
     * every tier used, or the cast fails.
     */
    private static void equip(LivingEntity owner, EquipmentSet set, ItemTier tier, int pieces) {
        clearArmor(owner);
        int equipped = 0;
        for (String family : families(set)) {
            if (equipped++ >= pieces) {
                break;
            }
            Item item = ModItems.ARTIFACT_ITEM_FAMILIES.get(family).get(tier).get();
            ArmorItem armor = (ArmorItem) item;
            owner.m_8061_(armor.m_266204_().m_266308_(), new ItemStack(item));
        }
    }

    /**
     * Maps each set to its four family names in head, chest, legs, feet order. equip() depends on
     * this order, so a partial set always leaves the later entries off. Any set without a case
     * here throws IllegalArgumentException.
     */
    private static List<String> families(EquipmentSet set) {
        return switch (set) {
            case FOUR_SYMBOLS -> List.of("azure_dragon_helm", "black_tortoise_armor",
                    "white_tiger_leggings", "vermilion_bird_boots");
            case LIHUO -> List.of("lihuo_cap", "lihuo_robe", "lihuo_leggings", "lihuo_boots");
            case TAIXUAN -> List.of("taixuan_cap", "taixuan_robe", "taixuan_leggings", "taixuan_boots");
            case CANGMING -> List.of("cangming_cap", "cangming_robe", "cangming_leggings", "cangming_boots");
            case SHIHUN -> List.of("shihun_crown", "shihun_robe", "shihun_leggings", "shihun_boots");
            case TAISU -> List.of("taisu_cap", "taisu_robe", "taisu_leggings", "taisu_boots");
            case XUESHA -> List.of("xuesha_cap", "xuesha_robe", "xuesha_leggings", "xuesha_boots");
            case MAOSHAN -> List.of("maoshan_cap", "maoshan_robe", "maoshan_leggings", "maoshan_boots");
            default -> throw new IllegalArgumentException("unsupported N10 set " + set);
        };
    }

    /**
     * Like equip(), but each family gets its own tier, by position. The tier list must match the
     * family count, four for every set in families(), otherwise it throws before any slot is
     * changed.
     */
    private static void equipTiers(LivingEntity owner, EquipmentSet set, List<ItemTier> tiers) {
        List<String> families = families(set);
        if (tiers.size() != families.size()) {
            throw new IllegalArgumentException("one tier is required for every armor slot");
        }
        clearArmor(owner);
        for (int index = 0; index < families.size(); index++) {
            Item item = ModItems.ARTIFACT_ITEM_FAMILIES.get(families.get(index))
                    .get(tiers.get(index)).get();
            ArmorItem armor = (ArmorItem) item;
            owner.m_8061_(armor.m_266204_().m_266308_(), new ItemStack(item));
        }
    }

    /**
     * Each test passes its own name and UUID suffix, so no two tests in the batch share a
     * fake-player profile.
     */
    private static ServerPlayer player(ServerLevel level, String name, long suffix) {
        return FakePlayerFactory.get(level, new GameProfile(new UUID(0L, suffix), name));
    }

    /**
     * Undoes everything a test may have changed on the player: armor, both hands and cultivation
     * data (copied from a fresh CultivationData). The last two calls clear effects and set the
     * value from m_21233_, in that order.
     */
    private static void clear(ServerPlayer player) {
        clearArmor(player);
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        CultivationCapability.get(player).ifPresent(data -> data.copyFrom(new CultivationData()));
        player.m_21219_();
        player.m_21153_(player.m_21233_());
    }

    /**
     * Empties only the four armor slots. Held items and cultivation data are left alone, so this
     * can run between equips in the middle of a test.
     */
    private static void clearArmor(LivingEntity owner) {
        owner.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        owner.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        owner.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        owner.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
    }

    /**
     * Per-slot factor that the tests multiply into ArtifactTierScaling.armorDurability(tier). The
     * switch covers all four ArmorItem.Type constants used here and has no default.
     */
    private static int durabilityMultiplier(ArmorItem.Type type) {
        return switch (type) {
            case HELMET -> 11;
            case CHESTPLATE -> 16;
            case LEGGINGS -> 15;
            case BOOTS -> 13;
        };
    }

    /**
     * Position inside the array from ArtifactTierScaling.armorDefense(tier). Boots read index 0
     * and helmets index 3, which is the reverse of the head-first order used by families().
     */
    private static int defenseIndex(ArmorItem.Type type) {
        return switch (type) {
            case HELMET -> 3;
            case CHESTPLATE -> 2;
            case LEGGINGS -> 1;
            case BOOTS -> 0;
        };
    }

    /**
     * Absolute-difference comparison within EPSILON. It is symmetric and has no scaling relative
     * to the size of the values.
     */
    private static boolean close(float first, float second) {
        return Math.abs(first - second) <= EPSILON;
    }

    /**
     * Applies a percentage bonus. 20 with 10.0 gives 20 × 1.1 = 22. The sum is made in double and
     * cast to float before it is multiplied by the amount.
     */
    private static float scaledUp(float amount, double percent) {
        return amount * (float) (1.0D + percent / 100.0D);
    }
}
