/*
 * Exercises equipment refinement inside game tests, from material lookup and stack changes through
 * blood storage, the refining core's timed crafts, tier upgrades and combat bonuses. Each test
 * builds its stacks or places a refining core, drives the real static entry points or the block
 * entity's start, serialise-and-load and tick methods, then checks numeric results against fixed
 * expectations. The shared helpers refine a stack with one unit of a material, set up a core
 * holding 10000 qi, and log a marker before finishing. Core-based tests depend on a fixed order:
 * fill the IO container, start, round-trip the entity's saved tag, then tick until settlement.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureTierScaling;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementBlood;
import com.teldavo.cultivation.cultivation.refining.RefinementBonus;
import com.teldavo.cultivation.cultivation.refining.RefinementCombat;
import com.teldavo.cultivation.cultivation.refining.RefinementData;
import com.teldavo.cultivation.cultivation.refining.RefinementEnchantments;
import com.teldavo.cultivation.cultivation.refining.RefinementMaterials;
import com.teldavo.cultivation.cultivation.refining.RefinementPlan;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Refinement1594GameTests {
    /**
     * Shared batch name so all of these tests run together in one batch.
     */
    private static final String BATCH = "refinement1594";

    /**
     * Wraps a one-item stack of the material to look up its Material entry and applies a single
     * refinement level; stackHooks checks that the input stack is left as it was, so callers can
     * chain calls on the returned stack.
     */
    private static ItemStack refine(ItemStack stack, Item material) {
        return RefinementData.refine(stack, RefinementMaterials.get(new ItemStack(material)));
    }

    /**
     * Prints a fixed marker with the test name before ending the test, so passing cases can be
     * found in the server output.
     */
    private static void pass(GameTestHelper helper, String name) {
        System.out.println("REFINEMENT1594 PASS " + name);
        helper.m_177412_();
    }

    /**
     * Places a refining core at relative position (1, 2, 1) and casts its block entity, then sets
     * qi to 10000 so later tests can read the exact cost as a drop from that figure, e.g. 9900
     * after a 100-qi craft.
     */
    private static RefiningCoreBlockEntity core(GameTestHelper helper) {
        BlockPos p = new BlockPos(1, 2, 1);
        helper.m_177245_(p, ModBlocks.REFINING_CORE.get());
        RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) helper.m_177347_(p);
        core.setCurrentQi(10000L);
        return core;
    }

    /**
     * Each test uses the empty cleanup template and the shared batch; only the combat test uses a
     * larger tick budget.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void refinement1594StackHooks(GameTestHelper h) {
        ItemStack original = new ItemStack(Items.f_42383_);
        original.m_41663_(Enchantments.f_44977_, 5);
        original.m_41714_(Component.m_237113_("Test blade"));
        original.m_41721_(90);
        ItemStack durable = refine(original, ModItems.REFINED_IRON.get());
        h.m_246336_(durable.m_41776_() == 275, "Stack coremod must change actual durability to 275");
        h.m_246336_(original.m_41776_() == 250 && !original.m_41786_().getString().contains("+1"), "Original must be unchanged");
        h.m_246336_(durable.m_41786_().getString().contains("+1"), "Name hook must expose level");
        ItemStack damage = refine(durable, Items.f_42416_);
        // Attack is summed over every main-hand attack modifier, so the comparison covers all of
        // them rather than depending on how the bonus is split across entries.
        double originalAttack = original.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream().mapToDouble(v -> v.m_22218_()).sum();
        double damageAttack = damage.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream().mapToDouble(v -> v.m_22218_()).sum();
        // Only the second refinement, with Items.f_42416_, adds attack; the expected gain is
        // 10/11, about 0.909, over the untouched stack.
        h.m_246336_(Math.abs(damageAttack - originalAttack - 10D / 11D) < 0.001,
                "Real weapon modifier follows the independent attack contribution curve");
        // Saving to a fresh tag and rebuilding a stack from it must keep durability 275, damage
        // 90, enchantment level 5 and refinement level 2, which proves the refined stats live in
        // the stack's saved data.
        ItemStack restored = ItemStack.m_41712_(damage.m_41739_(new CompoundTag()));
        // Level 2 counts both refinements: refined iron first, then Items.f_42416_.
        h.m_246336_(restored.m_41776_() == 275 && restored.m_41773_() == 90 && EnchantmentHelper.m_44843_(Enchantments.f_44977_, restored) == 5 && RefinementData.level(restored) == 2, "NBT round trip preserves all stats and enchantments");
        pass(h, "stackHooks");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void refinement1594Catalog(GameTestHelper h) {
        // Every catalog entry must be a registered item, and looking it up through a stack must
        // return the identical Material instance, compared with ==, not just an equal one.
        for (Map.Entry<ResourceLocation, RefinementMaterials.Material> entry : RefinementMaterials.catalog().entrySet()) {
            h.m_246336_(ForgeRegistries.ITEMS.containsKey(entry.getKey()), "Unregistered material " + entry.getKey());
            h.m_246336_(RefinementMaterials.get(new ItemStack(ForgeRegistries.ITEMS.getValue(entry.getKey()))) == entry.getValue(), "Catalog identity");
        }
        // Walks every tier of every artifact family, so a new family or tier must also pass the
        // eligibility check.
        for (Map<ItemTier, RegistryObject<Item>> family : ModItems.ARTIFACT_ITEM_FAMILIES.values()) {
            for (RegistryObject<Item> item : family.values()) {
                h.m_246336_(RefinementData.eligible(new ItemStack(item.get())), "Every artifact tier must refine: " + item.getId());
            }
        }
        for (Item item : new Item[] { Items.f_42390_, Items.f_42411_, Items.f_42717_, Items.f_42713_, Items.f_42740_, Items.f_42469_ }) {
            h.m_246336_(RefinementData.eligible(new ItemStack(item)), "Vanilla compatibility " + item);
        }
        // Items.f_42329_ must be refused, which keeps eligibility from accepting every item.
        h.m_246336_(!RefinementData.eligible(new ItemStack(Items.f_42329_)), "No arbitrary block refinement");
        // Pins the success curve at one point, 0.2375 for 20, and requires it to fall as the
        // argument grows from 100 to 1000.
        h.m_246336_(Math.abs(RefinementData.baseChance(20) - 0.2375D) < 1e-9
                && RefinementData.baseChance(1000) < RefinementData.baseChance(100), "Chance curve");
        pass(h, "catalog");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void refinement1594BulkBlood(GameTestHelper h) {
        SimpleContainer input = new SimpleContainer(6);
        ItemStack gear = new ItemStack(Items.f_42383_);
        input.m_6836_(0, gear);
        // Eighty deposits of 64 essence, each tagged with age 173, must all be taken in full,
        // giving 80 × 64 = 5120 stored, far beyond one stack.
        for (int n = 0; n < 80; n++) {
            ItemStack blood = new ItemStack(ModItems.HUMAN_BLOOD_ESSENCE.get(), 64);
            blood.m_41784_().m_128405_("BloodAge", 173);
            input.m_6836_(1, blood);
            h.m_246336_(RefinementBlood.deposit(gear, input, 6) == 64L, "Deposit failed");
        }
        // The input slot must be empty after the last deposit, so deposit takes the stack out of
        // the container rather than copying it.
        h.m_246336_(RefinementBlood.count(gear) == 5120L && input.m_8020_(1).m_41619_(), "Beyond vanilla stack count");
        // Round-trips the gear through saved data so the large blood count is also checked after
        // serialisation.
        gear = ItemStack.m_41712_(gear.m_41739_(new CompoundTag()));
        input.m_6836_(0, gear);
        input.m_6836_(1, new ItemStack(Items.f_42416_));
        // With 5120 blood stored the plan's chance must equal exactly 0.95, no higher.
        h.m_246336_(RefinementPlan.parse(input, 6).chance() == 0.95D, "Blood chance capped at 95%");
        Player player = h.m_177368_();
        // Fills all 36 main inventory slots so there is no room for returned blood.
        for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, new ItemStack(Items.f_42594_, 64));
        // Withdrawal into a full inventory must return 0 and keep all 5120 on the gear, so no
        // essence is lost.
        h.m_246336_(RefinementBlood.withdraw(gear, player) == 0L && RefinementBlood.count(gear) == 5120L, "Full inventory must not destroy blood");
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        // Freeing one slot allows exactly one stack of 64 out, leaving 5120 − 64 = 5056, and the
        // returned stack must keep the age tag 173.
        long returned = RefinementBlood.withdraw(gear, player);
        h.m_246336_(returned == 64L && RefinementBlood.count(gear) == 5056L
                && player.m_150109_().m_8020_(0).m_41783_().m_128451_("BloodAge") == 173, "Exact withdrawal and age preservation");
        pass(h, "bulkBlood");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void refinement1594SuccessReload(GameTestHelper h) {
        RefiningCoreBlockEntity core = core(h);
        SimpleContainer input = core.getIoContainer();
        input.m_6836_(0, new ItemStack(Items.f_42383_));
        input.m_6836_(1, new ItemStack(Items.f_42416_, 5));
        input.m_6836_(2, new ItemStack(ModItems.CULTIVATOR_BLOOD_ESSENCE.get(), 4));
        // A roll supplier returning 0 is used here for the success path, while the failure test
        // supplies 1.
        h.m_246336_(core.tryStartEquipmentRefinement(null, () -> 0D) == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, "Start accepted");
        // A second start while the first craft is still running must be refused and must not
        // charge again.
        h.m_246336_(core.tryStartEquipmentRefinement(null, () -> 0D) == RefiningCoreBlockEntity.StartRefiningResult.ALREADY_CRAFTING, "Duplicate start rejected");
        // Simulate a save/reload cycle mid-craft
        core.m_142466_(core.m_187480_());
        // 200 ticks are enough for this craft to finish, as the output check below requires.
        for (int i = 0; i < 200; i++) core.serverTick();
        // Settlement puts the level-1 result in slot 6, takes one of the five Items.f_42416_, uses
        // all four blood essences and costs 100 qi, 10000 − 100 = 9900.
        h.m_246336_(RefinementData.level(input.m_8020_(6)) == 1 && input.m_8020_(1).m_41613_() == 4
                && input.m_8020_(2).m_41619_() && core.getCurrentQi() == 9900L, "Settlement after reload / exact payment");
        // After a successful settlement no escrowed original may remain for a block break to drop.
        h.m_246336_(core.takeUpgradeEscrowForDrop().m_41619_(), "Success must clear original escrow");
        pass(h, "successReload");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void refinement1594FailurePreserves(GameTestHelper h) {
        RefiningCoreBlockEntity core = core(h);
        SimpleContainer input = core.getIoContainer();
        // The sword starts at level 1 so a failed attempt can be seen to keep that level rather
        // than drop it.
        ItemStack sword = refine(new ItemStack(Items.f_42383_), Items.f_42416_);
        sword.m_41663_(Enchantments.f_44986_, 3);
        sword.m_41721_(23);
        input.m_6836_(0, sword);
        input.m_6836_(1, new ItemStack(ModItems.RED_COPPER.get(), 4));
        input.m_6836_(2, new ItemStack(ModItems.IMMORTAL_BLOOD_ESSENCE.get(), 64));
        // Deposits the 64 immortal essence into the sword already placed in slot 0, so the blood
        // travels with the gear into the craft.
        RefinementBlood.deposit(sword, input, 6);
        // A roll of 1 is expected to fail the attempt while still being admitted as a start.
        h.m_246336_(core.tryStartEquipmentRefinement(null, () -> 1D) == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, "Failure roll admitted");
        // Simulate a save/reload cycle mid-craft
        core.m_142466_(core.m_187480_());
        for (int i = 0; i < 200; i++) core.serverTick();
        ItemStack restored = input.m_8020_(0);
        // Failure must return the original gear with level 1, damage 23 and enchantment level 3
        // intact, but with its stored blood spent and one red copper taken, 4 → 3.
        h.m_246336_(RefinementData.level(restored) == 1 && restored.m_41773_() == 23
                && EnchantmentHelper.m_44843_(Enchantments.f_44986_, restored) == 3
                && RefinementBlood.count(restored) == 0L && input.m_8020_(1).m_41613_() == 3,
                "Failure preserves gear, consumes only paid inputs");
        pass(h, "failurePreserves");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void refinement1594UpgradePreserves(GameTestHelper h) {
        RefiningCoreBlockEntity core = core(h);
        SimpleContainer input = core.getIoContainer();
        // Loads a fixed upgrade recipe from the level's recipe data and fails the test if it is
        // absent.
        RefiningRecipe recipe = RefiningRecipes.byId(h.m_177100_(),
                "teldavo_cultivation:refining_upgrade/bloodthirst_blade_to_mid").orElseThrow();
        // The source ingredient is the first one whose item belongs to an artifact family; its
        // refined, enchanted copy replaces the plain stack in the input.
        RefiningRecipe.IngredientEntry source = recipe.ingredientList().stream()
                .filter(candidate -> ArtifactUpgradeRegistry.familyId(candidate.item()).isPresent())
                .findFirst().orElseThrow();
        ItemStack sword = refine(new ItemStack(source.item()), Items.f_42416_);
        sword.m_41663_(Enchantments.f_44977_, 4);
        int slot = 0;
        // Ingredients fill consecutive slots from 0 in recipe order, each at its recipe count
        // except the source, which is the prepared sword.
        for (RefiningRecipe.IngredientEntry ingredient : recipe.ingredientList()) {
            input.m_6836_(slot++, ingredient.item() == source.item() ? sword
                    : new ItemStack(ingredient.item(), ingredient.count()));
        }
        // The tier supplier returns the MID ordinal, matching the recipe's mid-tier target.
        h.m_246336_(core.tryStartRefining(recipe, 1, () -> ItemTier.MID.ordinal(), null)
                == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, "Upgrade admission");
        // Ticks exactly the recipe's duration, so the output must be ready at that point and not
        // later.
        for (int i = 0; i < recipe.durationTicks(); i++) core.serverTick();
        ItemStack output = input.m_8020_(6);
        // The upgraded item must carry over level 1, invested attack 1.0 and the same 10/11 attack
        // value seen in stackHooks, plus enchantment level 4.
        h.m_246336_(output.m_150930_(recipe.upgradeTargetItem()) && RefinementData.level(output) == 1
                && RefinementData.investedValue(output, RefinementBonus.ATTACK) == 1.0D
                && Math.abs(RefinementData.value(output, RefinementBonus.ATTACK) - 10D / 11D) < 1e-6
                && EnchantmentHelper.m_44843_(Enchantments.f_44977_, output) == 4,
                "Tier upgrade preserves refinement and enchantments");
        pass(h, "upgradePreserves");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 100)
    public static void refinement1594Combat(GameTestHelper h) {
        // Two husks two blocks apart give an attacker holding the refined sword and a separate
        // victim.
        Husk attacker = h.m_177176_(EntityType.f_20458_, new BlockPos(1, 2, 1));
        attacker.m_21557_(true);
        Husk victim = h.m_177176_(EntityType.f_20458_, new BlockPos(3, 2, 1));
        victim.m_21557_(true);
        // Red copper then cold iron is expected to give burn at level 1, read through the
        // enchantment registry, together with the freeze status checked below.
        ItemStack sword = refine(refine(new ItemStack(Items.f_42383_), ModItems.RED_COPPER.get()), ModItems.COLD_IRON.get());
        attacker.m_8061_(EquipmentSlot.MAINHAND, sword);
        h.m_246336_(EnchantmentHelper.m_44843_(RefinementEnchantments.BURN.get(), sword) == 1, "Actual enchant registry");
        // Calls the after-damage hook directly with a 2-point hit from the attacker as the source.
        RefinementCombat.afterDamage(victim, attacker.m_269291_().m_269333_(attacker), 2F);
        h.m_246336_(victim.m_21023_(ModEffects.REFINEMENT_BURNING.get()) && victim.m_21023_(ModEffects.FROZEN.get()), "Both hit statuses applied");
        // Waits 5 ticks so the burn status has time to keep the victim on fire.
        h.m_177306_(5L, () -> {
            h.m_246336_(victim.m_6060_(), "Burn maintains vanilla fire");
            // The next check, 5 ticks later, expects neither status to have come back, so nothing
            // may reapply freeze after this call.
            victim.m_21219_();
            h.m_177306_(5L, () -> {
                h.m_246336_(!victim.m_21023_(ModEffects.REFINEMENT_BURNING.get()) && !victim.m_21023_(ModEffects.FROZEN.get()), "Cleansing must not reapply freeze");
                pass(h, "combat");
            });
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void refinement1594LiveBonuses(GameTestHelper h) {
        Husk attacker = h.m_177176_(EntityType.f_20458_, new BlockPos(1, 2, 1));
        attacker.m_21557_(true);
        Husk victim = h.m_177176_(EntityType.f_20458_, new BlockPos(3, 2, 1));
        victim.m_21557_(true);
        // Refined gold on the weapon supplies spell offense; red copper on the chestplate supplies
        // fire resistance.
        ItemStack sword = refine(new ItemStack(Items.f_42383_), ModItems.REFINED_GOLD.get());
        attacker.m_8061_(EquipmentSlot.MAINHAND, sword);
        ItemStack armor = refine(new ItemStack(Items.f_42469_), ModItems.RED_COPPER.get());
        victim.m_8061_(EquipmentSlot.CHEST, armor);
        // Builds a direct fire spell source from the attacker and passes a 100-damage hurt event
        // through the damage hook, which changes the event amount.
        DamageSource fire = SpellDamageSourceHelper.fireDirectSpell(attacker);
        LivingHurtEvent event = new LivingHurtEvent(victim, fire, 100F);
        RefinementCombat.damage(event);
        // The held-armor case below isolates the sword's offense at 100.6667, i.e. 2/3 above 100;
        // this expectation is 98.77917, which is that figure times 0.98125.
        h.m_246336_(Math.abs(event.getAmount() - 98.77916666666665D) < 0.001,
                "Spell offense and armor fire resistance must change real hurt amount");
        // Moves the armor from the chest slot to the off hand, so only worn armor may count.
        victim.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        victim.m_8061_(EquipmentSlot.OFFHAND, armor);
        LivingHurtEvent heldArmor = new LivingHurtEvent(victim, fire, 100F);
        RefinementCombat.damage(heldArmor);
        // Only the weapon bonus may apply here, leaving 100 + 2/3.
        h.m_246336_(Math.abs(heldArmor.getAmount() - 100.66666666666667D) < 0.001,
                "Held armor must not grant defense");
        ItemStack xuan = new ItemStack(ModItems.PEACH_SWORD.get());
        // Applies 100 xuan iron refinements in a row to one peach sword.
        for (int i = 0; i < 100; i++) xuan = refine(xuan, ModItems.XUAN_IRON.get());
        TreasureAbility ability = TreasureAbility.BINDING_DEMON_ROPE;
        // Volley damage must be 10/7, about 1.428571, times the low-tier value, so all 100
        // refinements feed the artifact's own scaling curve.
        h.m_246336_(Math.abs(TreasureTierScaling.peachVolleyDamage(xuan) - 1.4285714285714286D
                * TreasureTierScaling.peachVolleyDamage(ItemTier.LOW)) < 1.0e-5,
                "Actual artifact effect retains all100 raw investment through its independent source curve");
        // The cooldown check uses the binding demon rope ability with both the refined and an
        // unrefined peach sword, and the refined one must be shorter.
        h.m_246336_(TreasureTierScaling.cooldownTicks(ability, xuan) < TreasureTierScaling.cooldownTicks(
                ability, new ItemStack(ModItems.PEACH_SWORD.get())), "Refinement improves cooldown");
        pass(h, "liveBonuses");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 40)
    public static void refinement1594InvalidInputsAndBreak(GameTestHelper h) {
        RefiningCoreBlockEntity core = core(h);
        SimpleContainer input = core.getIoContainer();
        input.m_6836_(0, new ItemStack(Items.f_42383_));
        input.m_6836_(1, new ItemStack(Items.f_42416_, 2));
        // Cold iron beside Items.f_42416_ gives two different main materials, which the plan
        // parser must refuse.
        input.m_6836_(2, new ItemStack(ModItems.COLD_IRON.get()));
        ItemStack before = input.m_8020_(0).m_41777_();
        // A null plan is the rejection signal for mixed main materials.
        h.m_246336_(RefinementPlan.parse(input, 6) == null, "Two main material types rejected");
        // The roll supplier throws, so the start must refuse the recipe before ever asking for a
        // roll.
        h.m_246336_(core.tryStartEquipmentRefinement(null, () -> { throw new AssertionError("Rejected recipe rolled RNG"); })
                != RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, "Invalid recipe not admitted");
        // After rejection the gear must match the saved copy and qi must still be 10000, so
        // nothing was charged or changed.
        h.m_246336_(ItemStack.m_41728_(before, input.m_8020_(0)) && core.getCurrentQi() == 10000L, "Rejected inputs unchanged");
        // Removing the second material type leaves a valid single-material plan.
        input.m_6836_(2, ItemStack.f_41583_);
        h.m_246336_(core.tryStartEquipmentRefinement(null, () -> 0D) == RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, "Start valid refinement");
        // Simulate a save/reload cycle mid-craft
        core.m_142466_(core.m_187480_());
        // Taking the escrow after the reload must yield one item equal to the original gear.
        ItemStack escrow = core.takeUpgradeEscrowForDrop();
        // A second take must be empty, so breaking the core mid-craft yields at most one copy of
        // the gear.
        h.m_246336_(ItemStack.m_41728_(before, escrow) && core.takeUpgradeEscrowForDrop().m_41619_(), "Breaking mid-craft recovers one original, never duplicates");
        pass(h, "invalidInputsAndBreak");
    }
}
