/*
 * Integration checks for the frost wolf. The first test pins registration facts: enum ordinals,
 * entity category and key, spawn egg, fang item, tooltip badge, closed material pools and spell
 * book. The second samples the real loot table 1,000 times from a seeded shared random source and
 * checks fang and book rates for each age. The third checks that the drop event commits books once
 * and that the loot preview changes with age. The last two tests take their wolves from wolf(),
 * which marks each as a fixture, and discard them and call purgeFixture in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.BeastLootPreview;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.event.ShuangyaXuelangLootHandler;
import com.teldavo.cultivation.item.DemonMaterialItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ShuangyaXuelangIntegrationGameTests {
    private static final String BATCH = "shuangyaXuelangBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String MOD = "teldavo_cultivation";
    /**
     * The rate bounds in frostWolfActualLootUsesSharedRngAndAgeSpecificRewards assume exactly this
     * many rolls.
     */
    private static final int SAMPLES = 1_000;

    private ShuangyaXuelangIntegrationGameTests() {
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100)
    public static void frostWolfRegistrationIsAppendOnlyAndMaterialHasMidBadge(GameTestHelper helper) {
        // Ordinals are pinned because the messages require both enums to grow only by appending. A
        // value inserted before FROST_HOWL, SHUANG_YA or TAI_BEI would shift it and fail here.
        helper.m_246336_(Spell.values().length == 144 && Spell.values()[97] == Spell.FROST_HOWL,
                "Frost Howl must stay at ordinal 97 (v0.1.1527 appended three Xuanyuan Longgui arts, v0.1.1529 three Jiaoren arts, v0.1.1530 three Qingxiao Yulin arts, v0.1.1614 Dun Guang, v0.1.1617 three corpse spells, v0.1.1628 five natal sword arts and v0.1.1629 Sword at Will after it)");
        BeastLineage[] lineages = BeastLineage.values();
        helper.m_246336_(lineages.length >= 4 && lineages[2] == BeastLineage.SHUANG_YA && lineages[3] == BeastLineage.TAI_BEI,
                "SHUANG_YA must stay at ordinal 2 and TAI_BEI at ordinal 3 (append-only lineages)");
        helper.m_246336_(ModEntities.SHUANGYA_XUELANG.get().m_20674_() == MobCategory.CREATURE
                        && new ResourceLocation(MOD, "shuangya_xuelang").equals(ForgeRegistries.ENTITY_TYPES.getKey(ModEntities.SHUANGYA_XUELANG.get())),
                "Wolf entity identity and creature category must agree");
        // egg is bound only when the item is a ForgeSpawnEggItem, and its type lookup must return
        // the wolf type.
        helper.m_246336_(ModItems.SHUANGYA_XUELANG_SPAWN_EGG.get() instanceof ForgeSpawnEggItem egg
                        && egg.m_43228_(null) == ModEntities.SHUANGYA_XUELANG.get(),
                "Egg must create the wolf");
        ItemStack fang = new ItemStack(ModItems.FROST_WOLF_FANG.get());
        // Ordinary stackable here means a max stack size of 64.
        helper.m_246336_(fang.m_41720_() instanceof DemonMaterialItem && fang.m_41741_() == 64,
                "Fang must be an ordinary stackable DemonMaterialItem");
        List<Component> tooltip = new ArrayList<>();
        // The first tooltip line is serialized to text and searched for the lowercase substring
        // mid, so the badge must sit in that first line.
        fang.m_41720_().m_7373_(fang, helper.m_177100_(), tooltip, TooltipFlag.Default.f_256752_);
        helper.m_246336_(!tooltip.isEmpty() && Component.Serializer.m_130703_(tooltip.get(0)).contains("mid"),
                "Fang must display the explicit MID badge, not just vanilla rarity");
        // All three must be false. The fang is not a demon material by the drop rules and is not
        // in the demon_materials item tag. The wolf type is not in the xuan_armor_sources entity
        // tag.
        helper.m_246336_(!DemonMaterialDropRules.isDemonMaterial(fang.m_41720_())
                        && !fang.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation(MOD, "demon_materials")))
                        && !ModEntities.SHUANGYA_XUELANG.get().m_204039_(TagKey.m_203882_(Registries.f_256939_, new ResourceLocation(MOD, "xuan_armor_sources"))),
                "C8 pools must remain closed");
        helper.m_246336_(ModItems.spellBookItem(Spell.FROST_HOWL) != null,
                "Learnable demon art needs its own registered spell book");
        helper.m_177412_();
    }

    private static ShuangyaXuelangEntity wolf(GameTestHelper helper, boolean baby, int x) {
        return wolf(helper, baby, x, null);
    }

    /**
     * A null factory result throws an AssertionError, and a level that refuses the entity fails
     * the join check below.
     */
    private static ShuangyaXuelangEntity wolf(GameTestHelper helper, boolean baby, int x, UUID fixedUuid) {
        ServerLevel level = helper.m_177100_();
        ShuangyaXuelangEntity wolf = ModEntities.SHUANGYA_XUELANG.get().m_20615_(level);
        if (wolf == null) {
            throw new AssertionError("Wolf factory returned null");
        }
        // Optional fixed identity for tests that need a stable UUID.
        if (fixedUuid != null) {
            wolf.m_20084_(fixedUuid);
        }
        // The relative cell position (x, 2, 3) becomes an absolute position, then the 0.5 offsets
        // center the wolf on that block.
        BlockPos pos = helper.m_177449_(new BlockPos(x, 2, 3));
        wolf.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // A pup gets -24000 and an adult 0, the same two values the preview test switches between.
        wolf.m_146762_(baby ? -24_000 : 0);
        wolf.m_21557_(true);
        // Marked with the shared fixture tag so purgeFixture in each test's finally block can
        // remove it.
        GameTestEntityIsolationHooks.markFixture(helper, wolf, "teldavo_gametest:shuangya_xuelang_fixture");
        helper.m_246336_(level.m_7967_(wolf), "Wolf fixture must join world");
        return wolf;
    }

    /**
     * Fills three parameters from the wolf and the level, then builds under the parameter set
     * passed last.
     */
    private static LootParams lootParams(ServerLevel level, ShuangyaXuelangEntity wolf) {
        return new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81455_, wolf)
                .m_287286_(LootContextParams.f_81460_, wolf.m_20182_())
                .m_287286_(LootContextParams.f_81457_, level.m_269111_().m_269264_())
                .m_287235_(LootContextParamSets.f_81415_);
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void frostWolfActualLootUsesSharedRngAndAgeSpecificRewards(GameTestHelper helper) {
        ShuangyaXuelangEntity adult = wolf(helper, false, 3);
        ShuangyaXuelangEntity pup = wolf(helper, true, 7);
        try {
            ServerLevel level = helper.m_177100_();
            // The table is looked up by the id the wolf's type reports, and must not be the
            // LootTable.f_79105_ constant.
            LootTable table = level.m_7654_().m_278653_().m_278676_(adult.m_6095_().m_20677_());
            helper.m_246336_(table != LootTable.f_79105_, "Real wolf loot table must be decoded");
            // The fixed seed makes every run draw the same sequence. Table rolls draw their seed
            // from this one source, and book and core rolls advance it too, so the counts below
            // are reproducible.
            RandomSource random = RandomSource.m_216335_(353524247L);
            LootParams adultParams = lootParams(level, adult);
            LootParams pupParams = lootParams(level, pup);
            int books = 0;
            int pupFangs = 0;
            boolean sawOne = false;
            boolean sawTwo = false;
            for (int i = 0; i < SAMPLES; i++) {
                List<ItemStack> adultDrops = table.m_287214_(adultParams, random.m_188505_());
                helper.m_246336_(adultDrops.size() == 1 && adultDrops.get(0).m_150930_(ModItems.FROST_WOLF_FANG.get()),
                        "Adult loot must contain exactly one fang stack");
                int n = adultDrops.get(0).m_41613_();
                // sawOne and sawTwo record whether both counts turn up across the samples.
                helper.m_246336_(n >= 1 && n <= 2, "Adult fang count must be 1-2 without Looting");
                sawOne |= n == 1;
                sawTwo |= n == 2;
                // Adult book rolls are counted. The pup roll on the same source must be empty, and
                // it still advances the shared sequence.
                books += ShuangyaXuelangLootHandler.rollBooks(false, random).size();
                helper.m_246336_(ShuangyaXuelangLootHandler.rollBooks(true, random).isEmpty(), "No pup may drop the divine-art book");
                List<ItemStack> babyDrops = table.m_287214_(pupParams, random.m_188505_());
                helper.m_246336_(babyDrops.isEmpty() || babyDrops.size() == 1
                                && babyDrops.get(0).m_150930_(ModItems.FROST_WOLF_FANG.get())
                                && babyDrops.get(0).m_41613_() == 1,
                        "Pup loot is zero or one fang");
                // A non-empty pup result is one stack of one fang, so its size adds exactly one
                // fang.
                pupFangs += babyDrops.size();
            }
            // 12% of 1,000 samples is 120 books, so the accepted 90-150 band is 120 plus or minus
            // 30.
            helper.m_246336_(sawOne && sawTwo && books >= 90 && books <= 150,
                    "Adult 12% books ±3% and both fang counts must occur; books=" + books);
            // 40% of 1,000 is 400 fangs, accepted between 340 and 460, which is plus or minus 60.
            helper.m_246336_(pupFangs >= 340 && pupFangs <= 460,
                    "Pup fang chance must remain 40%; count=" + pupFangs);
            // Run after sampling, so the core rolls continue from the same random state.
            assertCore(helper, adult, Realm.GOLDEN_CORE, random);
            assertCore(helper, pup, Realm.QI_REFINING, random);
            TeldavoCultivationMod.LOGGER.info("[shuangya-1512] shared RNG {} samples: books={}, pupFangs={}",
                    SAMPLES, books, pupFangs);
            helper.m_177412_();
        } finally {
            // Runs even when a check above throws, discarding both wolves before the fixture
            // purge.
            adult.m_146870_();
            pup.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Checks the wolf's innate realm, then rolls death rewards through the shared demon-material
     * path. The core items of that realm must total exactly one, summed across stacks.
     */
    private static void assertCore(GameTestHelper helper, ShuangyaXuelangEntity wolf, Realm realm, RandomSource rng) {
        helper.m_246336_(wolf.getRealm() == realm, "Innate realm must match its age before loot");
        List<ItemStack> drops = DemonMaterialDropRules.rollDeathRewards(wolf, 0, rng, false).drops();
        helper.m_246336_(drops.stream().filter(s -> s.m_150930_(ModItems.DEMON_CORES.get(realm).get()))
                .mapToInt(ItemStack::m_41613_).sum() == 1, "Shared demon-material path must give one exact-realm core");
    }

    @GameTest(templateNamespace = MOD, m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200)
    public static void frostWolfBookEventCommitsOnceAndPreviewRefreshesWhenAgeChanges(GameTestHelper helper) {
        // Fixed identity gives the drop event a stable victim UUID.
        ShuangyaXuelangEntity wolf = wolf(helper, false, 3, UUID.fromString("00000000-0000-4000-8000-000000151299"));
        try {
            ServerLevel level = helper.m_177100_();
            List<ItemEntity> drops = new ArrayList<>();
            // The same event and drop list are reused for every call, so any items added by a
            // repeated call would show up as growth in the list.
            LivingDropsEvent event = new LivingDropsEvent(wolf, level.m_269111_().m_269264_(), drops, 0, false);
            ShuangyaXuelangLootHandler.onLivingDrops(event);
            int initial = drops.size();
            // A hundred more calls for the same death must add nothing.
            for (int n = 0; n < 100; n++) {
                ShuangyaXuelangLootHandler.onLivingDrops(event);
            }
            // The handler must also have set this persistent flag, recording that this death's
            // books were committed.
            helper.m_246336_(drops.size() == initial && wolf.getPersistentData().m_128471_("teldavo_cultivation:shuangya_books_committed"),
                    "A death commits before RNG and cannot reroll");
            // Turned back into a pup, the preview must leave out the book even after cultivation.
            wolf.m_146762_(-24_000);
            List<ItemStack> baby = BeastLootPreview.build(wolf, level);
            helper.m_246336_(baby.stream().noneMatch(s -> s.m_150930_(ModItems.spellBookItem(Spell.FROST_HOWL))),
                    "A cultivated pup still cannot display an adult book drop");
            Realm before = wolf.getRealm();
            wolf.m_146762_(0);
            List<ItemStack> adult = BeastLootPreview.build(wolf, level);
            // adult != baby compares references, so a preview cached from the pup state would
            // return the same list and fail. The realm check confirms that age alone changed.
            helper.m_246336_(wolf.getRealm() == before && adult != baby,
                    "The age transition must invalidate the preview even at unchanged realm");
            // After the wolf becomes an adult again, the rebuilt preview must list the Frost Howl
            // book.
            helper.m_246336_(adult.stream().anyMatch(s -> s.m_150930_(ModItems.spellBookItem(Spell.FROST_HOWL))),
                    "Adult popup must include its real divine-art book source");
            helper.m_177412_();
        } finally {
            wolf.m_146870_();
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }
}
