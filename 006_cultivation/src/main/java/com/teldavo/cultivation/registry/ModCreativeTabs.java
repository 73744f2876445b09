/*
 * Builds the mod's twelve creative-mode tabs and decides which items go in each tab and in what
 * order. Each tab is registered through one deferred register, with a translated title, an icon
 * and links to its neighbour tabs. When a tab is shown, populateTab replays the master list built
 * by populate and keeps only the items whose category matches the tab's id. It then groups items
 * into upgrade families with displayFamily and orders each family by grade rank. Families keep the
 * order in which their first member appears in populate. The tab fields at the end must be
 * initialised after CREATIVE_MODE_TABS, and register must be called on the mod event bus for any
 * tab to exist.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.grade.ItemGradeResolver;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.item.HumanBloodEssenceItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.armor.XuanrongArmorItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.talisman.BeastTalismanItem;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.manifestation.ManifestationContent;
import com.teldavo.cultivation.realmgate.RealmGateContent;
import com.teldavo.cultivation.siege.SiegeContent;
import com.teldavo.cultivation.technology.TechContent;
import com.teldavo.cultivation.tianji.TianjiContent;
import com.teldavo.cultivation.worldgen.mojie.MojieContent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModCreativeTabs {
    /**
     * Declared before the tab fields at the bottom of the class because static fields initialise
     * in textual order; the tab fields call tab(), which registers through this register, so
     * moving them above it would make those calls run while it is still null.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "teldavo_cultivation");

    /**
     * Every tab id and every neighbour link made with this helper sits in the mod's own namespace,
     * so it must match the id string passed to tab() for the link to resolve.
     */
    private static ResourceLocation tabId(String path) {
        return new ResourceLocation("teldavo_cultivation", path);
    }

    /**
     * Registers one tab under id, linked to the tabs before and after it, with the title key
     * "itemGroup.teldavo_cultivation." plus id and an icon built from the supplied item. Its
     * contents are filled by populateTab for the same id, so an item shows in this tab only when
     * category returns exactly this id.
     */
    private static RegistryObject<CreativeModeTab> tab(String id, ResourceLocation previous,
                                                       ResourceLocation next, Supplier<Item> icon) {
        // Both the builder and the icon supplier are lambdas, so they run only when the register
        // creates the tab or the icon is drawn, after the items they read have been registered.
        return CREATIVE_MODE_TABS.register(id, () -> CreativeModeTab.builder()
                .withTabsBefore(previous)
                .withTabsAfter(next)
                .m_257941_(Component.m_237115_("itemGroup.teldavo_cultivation." + id))
                .m_257737_(() -> new ItemStack(icon.get()))
                .m_257501_((params, output) -> populateTab(id, params, output))
                .m_257652_());
    }

    /**
     * One collected stack with its visibility and the rank used to sort it inside its family;
     * stacks without a grade get Integer.MIN_VALUE so they sort ahead of every graded stack.
     */
    private record DisplayEntry(ItemStack stack, CreativeModeTab.TabVisibility visibility, int rank) {}

    /**
     * Every tab runs the whole of populate and drops what it does not own, so the master list is
     * the single source of order for all tabs. For example, if populate emits ring-high, a pill,
     * then ring-low in the accessories tab, the result is ring-low then ring-high, because the
     * pill is filtered out and the ring family keeps the slot of its first member.
     */
    private static void populateTab(String id, CreativeModeTab.ItemDisplayParameters params,
                                    CreativeModeTab.Output output) {
        // A LinkedHashMap keeps families in the order their first member arrived from populate, so
        // each family appears where its earliest member is listed, not where its lowest tier is.
        LinkedHashMap<String, List<DisplayEntry>> families = new LinkedHashMap<>();
        populate(params, (stack, visibility) -> {
            Item item = stack.m_41720_();
            // Items whose category belongs to another tab are skipped here; they are shown when
            // that tab runs the same pass.
            if (!category(item).equals(id)) return;
            ItemGradeResolver.Entry grade = ItemGradeResolver.resolve(stack);
            // When that check on the stack holds, the family key is taken from the grade of a
            // fresh default stack of the same item, so variants of one item share a family with
            // the plain item; the rank still comes from the stack that was passed in.
            String familyKey = displayFamily(item, stack.m_41782_()
                    ? ItemGradeResolver.resolve(new ItemStack(item))
                    : grade);
            // computeIfAbsent makes the family list on its first member; later members with the
            // same key are appended to it.
            families.computeIfAbsent(familyKey, unused -> new ArrayList<>())
                    .add(new DisplayEntry(stack, visibility, grade == null ? Integer.MIN_VALUE : grade.rank()));
        });
        // Families are emitted one after another, so all tiers of a family sit together even when
        // populate listed them apart.
        for (List<DisplayEntry> family : families.values()) {
            // List.sort is stable and comparingInt uses Integer.compare, so equal ranks keep their
            // populate order and Integer.MIN_VALUE cannot overflow the comparison.
            family.sort(Comparator.comparingInt(DisplayEntry::rank));
            family.forEach(entry -> output.m_246267_(entry.stack(), entry.visibility()));
        }
    }

    /**
     * Grouping key that puts all tiers of an upgrade family together. Items
     * without a grade, or whose path carries no tier, keep their own registry id.
     */
    private static String displayFamily(Item item, ItemGradeResolver.Entry grade) {
        // The registry key of the item is the fallback key and the base for each trimmed key
        // below.
        var key = ForgeRegistries.ITEMS.getKey(item);
        // Ungraded items never group with others; each one forms a family of its own under its
        // full id.
        if (grade == null) return key.toString();
        // An explicit family from the upgrade registry takes priority over every name-based rule
        // below.
        var registered = ArtifactUpgradeRegistry.familyId(item);
        // When present, the key keeps its namespace and takes the registered family id as its
        // path.
        if (registered.isPresent()) {
            return key.m_247449_(registered.get()).toString();
        }
        // Every human blood essence item, whatever its tier, shares this one fixed key, and the
        // same holds for beast essences on the next line.
        if (item instanceof HumanBloodEssenceItem) return "teldavo_cultivation:human_blood_essence";
        if (item instanceof BeastBloodEssenceItem) return "teldavo_cultivation:beast_blood_essence";
        // Path trimming applies only to the ITEM and ARTIFACT grade domains; graded items in other
        // domains keep their full id.
        if (grade.domain() == CultivationGrade.Domain.ITEM || grade.domain() == CultivationGrade.Domain.ARTIFACT) {
            String path = key.m_135815_();
            String tier = grade.grade().id();
            // The suffix form is checked first. If the grade id were "mid", the path
            // "spirit_field_mid" would drop the underscore and tier and key as "spirit_field"; a
            // path with the tier at both ends loses only the suffix.
            if (path.endsWith('_' + tier)) {
                return key.m_247449_(path.substring(0, path.length() - tier.length() - 1)).toString();
            }
            // The prefix form: with tier "mid", "mid_spirit_stone_ore" keys as "spirit_stone_ore",
            // so all plain ores of different tiers group together.
            if (path.startsWith(tier + '_')) {
                return key.m_247449_(path.substring(tier.length() + 1)).toString();
            }
            // Deepslate ores carry the tier in the middle, so neither rule above matches; with
            // tier "mid", "deepslate_mid_spirit_stone_ore" keys as "deepslate_spirit_stone_ore",
            // which keeps deepslate ores in a family apart from the plain ones.
            if (path.equals("deepslate_" + tier + "_spirit_stone_ore")) {
                return key.m_247449_("deepslate_spirit_stone_ore").toString();
            }
        }
        // A graded item whose path does not carry its tier id in any of these forms stays alone
        // under its full id.
        return key.toString();
    }

    /** Id of the tab an item is displayed in. */
    public static String category(Item item) {
        // The rules run top to bottom and the first match wins, so moving a line changes which tab
        // claims an item. Every id returned here has a tab registered at the bottom of the class.
        String id = ForgeRegistries.ITEMS.getKey(item).m_135815_();
        // Talisman checks come first, so a talisman item is never claimed by a later rule, even if
        // its path matches the development, block or material checks.
        if (item instanceof InscribedTalismanItem || item instanceof TalismanBrushItem
                || item == ModItems.TALISMAN_PAPER.get()) return "talismans";
        // Spawn eggs and paths starting with "realm_token" or "dev_" go to development; this runs
        // before the "token" check below, so realm tokens never land in tokens.
        if (item instanceof SpawnEggItem || id.startsWith("realm_token")
                || id.startsWith("dev_")) return "development";
        if (item instanceof TechniqueBookItem) return "techniques";
        if (item instanceof SpellBookItem || item instanceof CustomSpellBookItem) return "spells";
        // Armor is tested before the treasure and material rules, so an armor piece whose path
        // contains a material word such as "_iron" still goes to armor.
        if (item instanceof ArmorItem) return "armor";
        if (item instanceof AccessoryEquipment) return "accessories";
        // Swords, tridents, tiered weapons and the Meng Po staff join treasure equipment here,
        // ahead of every path-based rule.
        if (item instanceof TreasureEquipment || item instanceof SwordItem
                || item instanceof TridentItem || item instanceof TieredWeapon
                || item == ModItems.MENG_PO_STAFF.get()) return "treasures";
        // Any path containing "pill" goes to pills before the block test, so a block item named
        // like a pill is shown with the pills.
        if (id.contains("pill") || id.equals("zhuji_dan")) return "pills";
        // Any block item not already claimed goes to blocks, which also keeps ores such as
        // "refined_iron_ore" out of materials even though they contain "_iron".
        if (item instanceof BlockItem) return "blocks";
        // Only non-block items reach this point, so a block whose path contains "token" stays in
        // blocks.
        if (id.contains("token") || id.contains("fate_plate")) return "tokens";
        // Material matching combines the two blood essence classes, the demon-material rule and
        // plain substring tests on the path, so any non-block item whose path contains one of
        // these fragments lands in materials.
        if (item instanceof HumanBloodEssenceItem || item instanceof BeastBloodEssenceItem
                || DemonMaterialDropRules.isDemonMaterial(item)
                || id.contains("_wood") || id.contains("_iron") || id.contains("_copper") || id.contains("_gold")
                || id.contains("shard") || id.contains("crystal") || id.contains("pearl") || id.contains("_scale")
                || id.contains("fang") || id.contains("scute") || id.contains("silk")
                || id.contains("herb") || id.contains("seeds") || id.contains("bone")
                || id.contains("feather") || id.contains("tail") || id.equals("cinnabar")
                || id.equals("dao_trace")) return "materials";
        // Everything no rule claims falls back to the main tab.
        return "main";
    }

    /**
     * The master list of every item in every tab, in display order; populateTab calls it once per
     * tab and keeps only that tab's items. Order here decides family order within a tab, so a new
     * item goes where it should appear relative to its neighbours. Most calls pass a bare item; a
     * few pass a ready-made stack.
     */
    private static void populate(CreativeModeTab.ItemDisplayParameters params,
                                 CreativeModeTab.Output output) {
        // Values of each map or list are sent in that map's or list's own iteration order.
        ModItems.SECRET_COMPASSES.values().forEach(item -> output.m_246326_(item.get()));
        output.m_246326_(ModItems.SPIRIT_PACT_ORB.get());
        output.m_246326_(ModItems.BEAST_FOOD.get());
        output.m_246326_(ModItems.BEAST_RECOVERY_PILL.get());
        output.m_246326_(RealmGateContent.FRAME.get());
        output.m_246326_(RealmGateContent.CORE.get());
        output.m_246326_(RealmGateContent.STONE.get());
        output.m_246326_(ManifestationContent.ORIGIN.get());
        RealmGateContent.ORIGINS.forEach(origin -> output.m_246326_(origin.get()));
        // Each path is turned into an id in the mod namespace and looked up in the item registry,
        // so every key must be a registered item path.
        MojieContent.ALL.keySet().forEach(path -> output.m_246326_(ForgeRegistries.ITEMS.getValue(
                new ResourceLocation("teldavo_cultivation", path))));
        // Mojie crop seeds
        List.of("mojie_hook_fern", "mojie_hollow_reed", "mojie_soul_bloom")
                .forEach(path -> output.m_246326_(ForgeRegistries.ITEMS.getValue(
                        new ResourceLocation("teldavo_cultivation", path + "_seeds"))));
        output.m_246326_(ModItems.CORPSE_BAG.get());
        output.m_246326_(ModItems.MOYUAN_CROWN.get());
        output.m_246326_(ModItems.MOYUAN_ROBE.get());
        output.m_246326_(ModItems.MOYUAN_LEGGINGS.get());
        output.m_246326_(ModItems.MOYUAN_BOOTS.get());
        // Each named family must have an entry for every ItemTier, in enum order; a missing family
        // or tier fails on the get or the following get.
        for (String family : List.of("moyuan_crown", "moyuan_robe",
                "moyuan_leggings", "moyuan_boots")) {
            for (ItemTier tier : ItemTier.values()) {
                output.m_246326_(ModItems.ARTIFACT_ITEM_FAMILIES.get(family).get(tier).get());
            }
        }
        output.m_246326_(ModItems.JIANGSHI_COFFIN.get());
        output.m_246326_(ModItems.JIANGSHI_GUIDE.get());
        output.m_246326_(ModItems.DAOIST_BELL.get());
        output.m_246326_(ModItems.TAOTIE_JADE_SEAM.get());
        output.m_246326_(ModItems.TAOTIE_JADE_SHALE.get());
        output.m_246326_(ModItems.TRADING_STALL.get());
        output.m_246326_(TianjiContent.STELE_ITEM.get());
        output.m_246326_(TianjiContent.TRAY.get());
        TianjiContent.SLIPS.values().forEach(slip -> output.m_246326_(slip.get()));
        output.m_246326_(ModItems.QINGQIU_BANNER.get());
        output.m_246326_(ModItems.QI_GATHERING_PILL.get());
        output.m_246326_(ModItems.ETERNAL_QI_GATHERING_PILL.get());
        output.m_246326_(ModItems.MYRIAD_QI_GATHERING_PILL.get());
        output.m_246326_(ModItems.ORIGIN_ASCENSION_PILL.get());
        output.m_246326_(ModItems.ORIGIN_RENEWAL_PILL.get());
        output.m_246326_(ModItems.DONG_XU_LING_JIAN.get());
        output.m_246326_(ModItems.DONGTIAN_PASS.get());
        output.m_246326_(ModItems.NASCENT_TRANSFORMATION_PILL.get());
        output.m_246326_(ModItems.SOUL_TRANSFORMATION_PILL.get());
        output.m_246326_(ModItems.VOID_RETURN_PILL.get());
        output.m_246326_(ModItems.BODY_INTEGRATION_PILL.get());
        output.m_246326_(ModItems.MAHAYANA_PILL.get());
        output.m_246326_(ModItems.TRIBULATION_GUIDING_PILL.get());
        output.m_246326_(ModItems.ASCENSION_PILL.get());
        output.m_246326_(ModItems.NASCENT_BREAKTHROUGH_PILL.get());
        output.m_246326_(ModItems.QUESTION_HEART_PILL.get());
        output.m_246326_(ModItems.SPELL_WHEEL_EXPANSION_SEAL.get());
        output.m_246326_(ModItems.VOID_CRYSTAL.get());
        output.m_246326_(ModItems.DHARMA_BONE.get());
        output.m_246326_(ModItems.DAO_TRACE.get());
        output.m_246326_(ModItems.HONGMENG_PURPLE_QI.get());
        output.m_246326_(ModItems.TRIBULATION_STONE.get());
        output.m_246326_(ModItems.TRIBULATION_STONE_BLOCK.get());
        // Blood essence tiers
        output.m_246326_(ModItems.HUMAN_BLOOD_ESSENCE.get());
        output.m_246326_(ModItems.CULTIVATOR_BLOOD_ESSENCE.get());
        output.m_246326_(ModItems.IMMORTAL_BLOOD_ESSENCE.get());
        // Copper coinage
        output.m_246326_(ModItems.COPPER_COIN.get());
        output.m_246326_(ModItems.COIN_STRING.get());
        output.m_246326_(ModItems.COIN_GUAN.get());
        // Spirit stones + raw materials
        output.m_246326_(ModItems.LOW_SPIRIT_STONE.get());
        output.m_246326_(ModItems.MID_SPIRIT_STONE.get());
        output.m_246326_(ModItems.HIGH_SPIRIT_STONE.get());
        output.m_246326_(ModItems.DEMON_SEEKING_EYE.get());
        output.m_246326_(ModItems.SUPREME_SPIRIT_STONE.get());
        output.m_246326_(ModItems.REFINED_IRON.get());
        output.m_246326_(ModItems.XUAN_IRON.get());
        output.m_246326_(ModItems.COLD_IRON.get());
        output.m_246326_(ModItems.RED_COPPER.get());
        output.m_246326_(ModItems.REFINED_GOLD.get());
        output.m_246326_(ModItems.DEMON_BONE.get());
        output.m_246326_(ModItems.XUAN_ARMOR_SHARD.get());
        output.m_246326_(ModItems.XUAN_JADE_PLATE.get());
        output.m_246326_(ModItems.FROST_WOLF_FANG.get());
        output.m_246326_(ModItems.PHOENIX_FLAME_CRYSTAL.get());
        output.m_246326_(ModItems.DRAGON_TURTLE_SCUTE.get());
        output.m_246326_(ModItems.ABYSS_PEARL.get());
        output.m_246326_(ModItems.JIAOXIAO_SILK.get());
        output.m_246326_(ModItems.JIAO_PEARL.get());
        output.m_246326_(ModItems.CANGLAN_TRIDENT.get());
        output.m_246326_(ModItems.YULIN_JADE_SCALE.get());
        output.m_246326_(ModItems.YULIN_HEART_JADE.get());
        QingqiuItems.TAILS.values().forEach(tail -> output.m_246326_(tail.get()));
        // Command banners
        output.m_246326_(ModItems.COMMAND_BANNER.get());
        // This item is listed only when the mod with that id is loaded, so the tab contents differ
        // between setups.
        if (ModList.get().isLoaded("touhou_little_maid")) {
            output.m_246326_(ModItems.MAID_COMMAND_BANNER.get());
        }
        ModItems.BINGYONG_ITEMS.forEach(item -> output.m_246326_(item.get()));
        // Demon cores and beast blood essences
        ModItems.DEMON_CORE_ITEMS.forEach(item -> output.m_246326_(item.get()));
        ModItems.BEAST_BLOOD_ESSENCE_ITEMS.forEach(item -> output.m_246326_(item.get()));
        output.m_246326_(ModItems.PEACH_WOOD.get());
        output.m_246326_(ModItems.THUNDERSTRUCK_WOOD.get());
        output.m_246326_(ModItems.THUNDERSTRUCK_PEACH_WOOD.get());
        output.m_246326_(ModItems.BLOOD_PEACH_WOOD.get());
        output.m_246326_(ModItems.LOW_SPIRIT_STONE_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_LOW_SPIRIT_STONE_ORE.get());
        output.m_246326_(ModItems.MID_SPIRIT_STONE_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_MID_SPIRIT_STONE_ORE.get());
        output.m_246326_(ModItems.HIGH_SPIRIT_STONE_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_HIGH_SPIRIT_STONE_ORE.get());
        output.m_246326_(ModItems.SUPREME_SPIRIT_STONE_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_SUPREME_SPIRIT_STONE_ORE.get());
        output.m_246326_(ModItems.REFINED_IRON_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_REFINED_IRON_ORE.get());
        output.m_246326_(ModItems.XUAN_IRON_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_XUAN_IRON_ORE.get());
        output.m_246326_(ModItems.COLD_IRON_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_COLD_IRON_ORE.get());
        output.m_246326_(ModItems.RED_COPPER_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_RED_COPPER_ORE.get());
        output.m_246326_(ModItems.REFINED_GOLD_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_REFINED_GOLD_ORE.get());
        output.m_246326_(ModItems.CINNABAR_ORE.get());
        output.m_246326_(ModItems.DEEPSLATE_CINNABAR_ORE.get());
        output.m_246326_(ModItems.SPIRIT_VEIN_SPRING.get());
        output.m_246326_(ModItems.PEACH_LOG.get());
        output.m_246326_(ModItems.THUNDERSTRUCK_LOG.get());
        output.m_246326_(ModItems.THUNDERSTRUCK_PEACH_LOG.get());
        output.m_246326_(ModItems.BLOOD_PEACH_LOG.get());
        output.m_246326_(ModItems.PEACH_LEAVES.get());
        output.m_246326_(ModItems.PEACH_SAPLING.get());
        output.m_246326_(ModItems.TONGXIN_LIFE.get());
        output.m_246326_(ModItems.TONGXIN_DEATH.get());
        ModItems.PASSIVE_ACCESSORY_ITEMS.forEach(item -> output.m_246326_(item.get()));
        // Set equipment other than accessories and treasures
        ModItems.SET_EQUIPMENT_ITEMS.forEach(item -> {
            // Set items that are accessories or treasure equipment are skipped here; only the
            // other set items are sent from this loop.
            if (!(item.get() instanceof AccessoryEquipment)
                    && !(item.get() instanceof TreasureEquipment)) {
                output.m_246326_(item.get());
            }
        });
        ModItems.SET_REFINING_SCROLLS.forEach(item -> output.m_246326_(item.get()));
        // Compasses and inscription knife
        output.m_246326_(ModItems.DIVINATION_COMPASS.get());
        output.m_246326_(ModItems.FORMATION_COMPASS.get());
        output.m_246326_(ModItems.FORMATION_INSCRIPTION_KNIFE.get());
        // Listed only when the mod with this id is loaded.
        if (ModList.get().isLoaded("patchouli")) {
            output.m_246326_(ModItems.CULTIVATION_COMPENDIUM.get());
        }
        // Talisman crafting materials (cinnabar + brushes + talisman paper)
        output.m_246326_(ModItems.CINNABAR.get());
        output.m_246326_(ModItems.WRITING_BRUSH.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_LOW.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_MID.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_HIGH.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_SUPREME.get());
        output.m_246326_(ModItems.TALISMAN_BRUSH_IMMORTAL.get());
        output.m_246326_(ModItems.TALISMAN_PAPER.get());
        // Beast talisman and corpse-glyph papers
        output.m_246342_(ModItems.BEAST_TALISMAN.get().m_7968_());
        output.m_246342_(BeastTalismanItem.paper(TalismanGlyphCatalog.CONTROL_CORPSE));
        output.m_246342_(BeastTalismanItem.paper(TalismanGlyphCatalog.SEAL_CORPSE));
        // Origin reconfiguration token
        output.m_246326_(ModItems.ORIGIN_RECONFIGURATION_TOKEN.get());
        // Reincarnation fate plate, recall pill and youth pills
        output.m_246326_(ModItems.REINCARNATION_FATE_PLATE.get());
        output.m_246326_(ModItems.RECALL_PILL.get());
        output.m_246326_(ModItems.YOUTH_PILL.get());
        output.m_246326_(ModItems.YOUTH_PILL_MID.get());
        output.m_246326_(ModItems.YOUTH_PILL_HIGH.get());
        output.m_246326_(ModItems.YOUTH_PILL_SUPREME.get());
        output.m_246326_(ModItems.YOUTH_PILL_IMMORTAL.get());
        // Longevity pills
        output.m_246326_(ModItems.PILL_LONGEVITY_LOW.get());
        output.m_246326_(ModItems.PILL_LONGEVITY_MID.get());
        output.m_246326_(ModItems.PILL_LONGEVITY_HIGH.get());
        output.m_246326_(ModItems.PILL_LONGEVITY_SUPREME.get());
        output.m_246326_(ModItems.PILL_LONGEVITY_IMMORTAL.get());
        output.m_246326_(ModItems.SEX_CHANGE_PILL.get());
        output.m_246326_(ModItems.DISPERSAL_PILL.get());
        // Cleansing, mending and bone/blood changing pills
        output.m_246326_(ModItems.MARROW_CLEANSING_PILL.get());
        output.m_246326_(ModItems.SPIRIT_ROOT_CLEANSING_PILL.get());
        output.m_246326_(ModItems.HEAVEN_MENDING_PILL.get());
        output.m_246326_(ModItems.BONE_CHANGING_PILL.get());
        output.m_246326_(ModItems.REBIRTH_BONE_PILL.get());
        output.m_246326_(ModItems.BLOOD_CHANGING_PILL.get());
        // Zhuji dan (foundation pill)
        output.m_246326_(ModItems.ZHUJI_DAN.get());
        output.m_246326_(ModItems.BLOOD_SPIRIT_PILL.get());
        output.m_246326_(ModItems.DAO_FOUNDATION_FRUIT.get());
        // A stack built by the item itself is passed instead of the bare item, so its family is
        // keyed from a fresh default stack in populateTab.
        output.m_246342_(ModItems.CULTIVATION_FRUIT.get().m_7968_());
        output.m_246326_(ModItems.FOUNDATION_SECRET.get());
        // Rune insight items
        ModItems.RUNE_INSIGHT_ITEMS.forEach(item -> output.m_246326_(item.get()));
        // Jiedan pills + all creatures' true blood
        output.m_246326_(ModItems.JIEDAN_PILL.get());
        output.m_246326_(ModItems.BLOOD_JIEDAN_PILL.get());
        output.m_246326_(ModItems.ALL_CREATURES_TRUE_BLOOD.get());
        output.m_246326_(ModItems.EARTH_EVIL_QI.get());
        output.m_246326_(ModItems.HEAVEN_CLEAR_QI.get());
        output.m_246326_(ModItems.DEMONIC_MARROW.get());
        output.m_246326_(ModItems.FIEND_HEART.get());
        output.m_246326_(ModItems.SOUL_RESIDUE.get());
        output.m_246326_(ModItems.NETHER_SOUL_JADE.get());
        output.m_246326_(ModItems.NINGZHEN_CREATION_FRUIT.get());
        output.m_246326_(ModItems.BLOOD_TRANSFORMATION_TALISMAN.get());
        output.m_246326_(ModItems.CUSHION.get());
        output.m_246326_(ModItems.FORTUNE_ASTROLABE.get());
        // Talisman workbench
        output.m_246326_(ModItems.TALISMAN_TABLE.get());
        output.m_246326_(ModItems.SECT_CORE.get());
        output.m_246326_(ModItems.SECT_STRUCTURE_CORE.get());
        output.m_246326_(ModItems.SECT_MINING_MARKER.get());
        output.m_246326_(ModItems.SECT_TASK_BOARD.get());
        output.m_246326_(ModItems.TRAINING_DUMMY.get());
        SiegeContent.ITEMS.values().forEach(item -> output.m_246326_(item.get()));
        output.m_246326_(ModItems.SECT_SMELTER.get());
        output.m_246326_(ModItems.SPELL_TABLE.get());
        // Corpse bone items and bone blocks
        output.m_246326_(ModItems.CORPSE_BONE.get());
        output.m_246326_(ModItems.CORPSE_BONE_MEAL.get());
        output.m_246326_(ModItems.BONE_BLOCK.get());
        output.m_246326_(ModItems.IMMORTAL_BONE_BLOCK.get());
        // Alchemy and refining cores
        output.m_246326_(ModItems.ALCHEMY_CORE.get());
        output.m_246326_(ModItems.REFINING_CORE.get());
        // Formation core plates and formation flags, by tier
        output.m_246326_(ModItems.LOW_FORMATION_CORE_PLATE.get());
        output.m_246326_(ModItems.MID_FORMATION_CORE_PLATE.get());
        output.m_246326_(ModItems.HIGH_FORMATION_CORE_PLATE.get());
        output.m_246326_(ModItems.SUPREME_FORMATION_CORE_PLATE.get());
        output.m_246326_(ModItems.IMMORTAL_FORMATION_CORE_PLATE.get());
        output.m_246326_(ModItems.LOW_QI_GATHERING_FLAG.get());
        output.m_246326_(ModItems.MID_QI_GATHERING_FLAG.get());
        output.m_246326_(ModItems.HIGH_QI_GATHERING_FLAG.get());
        output.m_246326_(ModItems.SUPREME_QI_GATHERING_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_QI_GATHERING_FLAG.get());
        output.m_246326_(ModItems.LOW_SECT_PROTECTION_FLAG.get());
        output.m_246326_(ModItems.MID_SECT_PROTECTION_FLAG.get());
        output.m_246326_(ModItems.HIGH_SECT_PROTECTION_FLAG.get());
        output.m_246326_(ModItems.SUPREME_SECT_PROTECTION_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_SECT_PROTECTION_FLAG.get());
        output.m_246326_(ModItems.LOW_WITHER_GROWTH_FLAG.get());
        output.m_246326_(ModItems.MID_WITHER_GROWTH_FLAG.get());
        output.m_246326_(ModItems.HIGH_WITHER_GROWTH_FLAG.get());
        output.m_246326_(ModItems.SUPREME_WITHER_GROWTH_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_WITHER_GROWTH_FLAG.get());
        output.m_246326_(ModItems.LOW_REJUVENATION_FLAG.get());
        output.m_246326_(ModItems.MID_REJUVENATION_FLAG.get());
        output.m_246326_(ModItems.HIGH_REJUVENATION_FLAG.get());
        output.m_246326_(ModItems.SUPREME_REJUVENATION_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_REJUVENATION_FLAG.get());
        output.m_246326_(ModItems.LOW_FLIGHT_BAN_FLAG.get());
        output.m_246326_(ModItems.MID_FLIGHT_BAN_FLAG.get());
        output.m_246326_(ModItems.HIGH_FLIGHT_BAN_FLAG.get());
        output.m_246326_(ModItems.SUPREME_FLIGHT_BAN_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_FLIGHT_BAN_FLAG.get());
        output.m_246326_(ModItems.LOW_MAZE_FLAG.get());
        output.m_246326_(ModItems.MID_MAZE_FLAG.get());
        output.m_246326_(ModItems.HIGH_MAZE_FLAG.get());
        output.m_246326_(ModItems.SUPREME_MAZE_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_MAZE_FLAG.get());
        output.m_246326_(ModItems.LOW_LIFT_FLAG.get());
        output.m_246326_(ModItems.MID_LIFT_FLAG.get());
        output.m_246326_(ModItems.HIGH_LIFT_FLAG.get());
        output.m_246326_(ModItems.SUPREME_LIFT_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_LIFT_FLAG.get());
        output.m_246326_(ModItems.LOW_TELEPORT_FLAG.get());
        output.m_246326_(ModItems.MID_TELEPORT_FLAG.get());
        output.m_246326_(ModItems.HIGH_TELEPORT_FLAG.get());
        output.m_246326_(ModItems.SUPREME_TELEPORT_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_TELEPORT_FLAG.get());
        output.m_246326_(ModItems.LOW_STORAGE_FLAG.get());
        output.m_246326_(ModItems.MID_STORAGE_FLAG.get());
        output.m_246326_(ModItems.HIGH_STORAGE_FLAG.get());
        output.m_246326_(ModItems.SUPREME_STORAGE_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_STORAGE_FLAG.get());
        output.m_246326_(ModItems.LOW_FARM_HARVEST_FLAG.get());
        output.m_246326_(ModItems.MID_FARM_HARVEST_FLAG.get());
        output.m_246326_(ModItems.HIGH_FARM_HARVEST_FLAG.get());
        output.m_246326_(ModItems.SUPREME_FARM_HARVEST_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_FARM_HARVEST_FLAG.get());
        output.m_246326_(ModItems.LOW_CRAFTING_FLAG.get());
        output.m_246326_(ModItems.MID_CRAFTING_FLAG.get());
        output.m_246326_(ModItems.HIGH_CRAFTING_FLAG.get());
        output.m_246326_(ModItems.SUPREME_CRAFTING_FLAG.get());
        output.m_246326_(ModItems.IMMORTAL_CRAFTING_FLAG.get());
        // Sect token
        output.m_246326_(ModItems.SECT_TOKEN.get());
        // Palm abodes
        ModItems.PALM_ABODES.values().forEach(item -> output.m_246326_(item.get()));
        output.m_246326_(ModItems.PALM_ABODE_ANY.get());
        // Technology items
        TechContent.ITEMS.forEach(item -> output.m_246326_(item.get()));
        // Spirit vein cores
        output.m_246326_(ModItems.LOW_SPIRIT_VEIN_CORE.get());
        output.m_246326_(ModItems.MID_SPIRIT_VEIN_CORE.get());
        output.m_246326_(ModItems.HIGH_SPIRIT_VEIN_CORE.get());
        output.m_246326_(ModItems.SUPREME_SPIRIT_VEIN_CORE.get());
        output.m_246326_(ModItems.IMMORTAL_SPIRIT_VEIN_CORE.get());
        // Treasure weapons, family by family and tier by tier
        for (RegistryObject<Item> item : orderedTreasureWeaponItems()) {
            output.m_246326_(item.get());
        }
        output.m_246326_(ModItems.STORAGE_BAG_LOW.get());
        output.m_246326_(ModItems.STORAGE_BAG_MID.get());
        output.m_246326_(ModItems.STORAGE_BAG_HIGH.get());
        output.m_246326_(ModItems.STORAGE_BAG_SUPREME.get());
        output.m_246326_(ModItems.STORAGE_BAG_IMMORTAL.get());
        // Herb farm items
        output.m_246326_(ModItems.HERB.get());
        output.m_246326_(ModItems.LOW_SPIRIT_FIELD.get());
        output.m_246326_(ModItems.MID_SPIRIT_FIELD.get());
        output.m_246326_(ModItems.HIGH_SPIRIT_FIELD.get());
        output.m_246326_(ModItems.SUPREME_SPIRIT_FIELD.get());
        output.m_246326_(ModItems.IMMORTAL_SPIRIT_FIELD.get());
        output.m_246326_(ModItems.HERB_SEEDS.get());
        // Spirit plant goods and their seeds
        ModItems.SPIRIT_PLANT_GOODS.forEach(item -> output.m_246326_(item.get()));
        ModItems.SPIRIT_PLANT_SEEDS.forEach(item -> output.m_246326_(item.get()));
        // Pills — qi recovery + cultivation
        output.m_246326_(ModItems.PILL_QI_RECOVERY_LOW.get());
        output.m_246326_(ModItems.PILL_QI_RECOVERY_MID.get());
        output.m_246326_(ModItems.PILL_QI_RECOVERY_HIGH.get());
        output.m_246326_(ModItems.PILL_QI_RECOVERY_SUPREME.get());
        output.m_246326_(ModItems.PILL_QI_RECOVERY_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_CULTIVATION_LOW.get());
        output.m_246326_(ModItems.PILL_CULTIVATION_MID.get());
        output.m_246326_(ModItems.PILL_CULTIVATION_HIGH.get());
        output.m_246326_(ModItems.PILL_CULTIVATION_SUPREME.get());
        output.m_246326_(ModItems.PILL_CULTIVATION_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_BLOOD_BURN_LOW.get());
        output.m_246326_(ModItems.PILL_BLOOD_BURN_MID.get());
        output.m_246326_(ModItems.PILL_BLOOD_BURN_HIGH.get());
        output.m_246326_(ModItems.PILL_BLOOD_BURN_SUPREME.get());
        output.m_246326_(ModItems.PILL_BLOOD_BURN_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_CLEAR_MIND_LOW.get());
        output.m_246326_(ModItems.PILL_CLEAR_MIND_MID.get());
        output.m_246326_(ModItems.PILL_CLEAR_MIND_HIGH.get());
        output.m_246326_(ModItems.PILL_CLEAR_MIND_SUPREME.get());
        output.m_246326_(ModItems.PILL_CLEAR_MIND_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_REJUVENATION_LOW.get());
        output.m_246326_(ModItems.PILL_REJUVENATION_MID.get());
        output.m_246326_(ModItems.PILL_REJUVENATION_HIGH.get());
        output.m_246326_(ModItems.PILL_REJUVENATION_SUPREME.get());
        output.m_246326_(ModItems.PILL_REJUVENATION_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_LOW.get());
        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_MID.get());
        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_HIGH.get());
        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_SUPREME.get());
        output.m_246326_(ModItems.PILL_DIVINE_STRIDE_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_BODY_FORGING_LOW.get());
        output.m_246326_(ModItems.PILL_BODY_FORGING_MID.get());
        output.m_246326_(ModItems.PILL_BODY_FORGING_HIGH.get());
        output.m_246326_(ModItems.PILL_BODY_FORGING_SUPREME.get());
        output.m_246326_(ModItems.PILL_BODY_FORGING_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_SINEW_LOW.get());
        output.m_246326_(ModItems.PILL_SINEW_MID.get());
        output.m_246326_(ModItems.PILL_SINEW_HIGH.get());
        output.m_246326_(ModItems.PILL_SINEW_SUPREME.get());
        output.m_246326_(ModItems.PILL_SINEW_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_LOW.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_MID.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_HIGH.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_SUPREME.get());
        output.m_246326_(ModItems.PILL_LIGHTNESS_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_LOW.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_MID.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_HIGH.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_SUPREME.get());
        output.m_246326_(ModItems.PILL_SPELL_NURTURE_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_LOW.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_MID.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_HIGH.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_SUPREME.get());
        output.m_246326_(ModItems.PILL_SEA_EXPANSION_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_LOW.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_MID.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_HIGH.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_SUPREME.get());
        output.m_246326_(ModItems.PILL_ZHENYUAN_IMMORTAL.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_LOW.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_MID.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_HIGH.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_SUPREME.get());
        output.m_246326_(ModItems.PILL_QI_SPRING_IMMORTAL.get());
        // Technique and spell books
        ModItems.orderedTechniqueBookItems().forEach(output::m_246326_);
        ModItems.orderedSpellBookItems().forEach(output::m_246326_);
        // Realm tokens; Loose Immortal is covered by its ranked tokens below
        for (Realm r : Realm.LADDER) {
            // Loose Immortal is skipped here because it is shown through the ranked tokens that
            // follow; every other ladder realm needs an entry in REALM_TOKENS.
            if (r == Realm.LOOSE_IMMORTAL) continue;
            output.m_246326_(ModItems.REALM_TOKENS.get(r).get());
        }
        // Ranked Loose Immortal tokens
        for (var token : ModItems.LOOSE_IMMORTAL_REALM_TOKENS.entrySet()) {
            output.m_246326_(token.getValue().get());
        }
        // Unlike the realm tokens, the spawn eggs cover every ladder realm, Loose Immortal
        // included.
        for (Realm r : Realm.LADDER) {
            output.m_246326_(ModItems.CULTIVATOR_SPAWN_EGGS.get(r).get());
        }
        // Spawn eggs
        output.m_246326_(ModItems.XUAN_GUI_SPAWN_EGG.get());
        output.m_246326_(ModItems.XUANTING_SUANNI_SPAWN_EGG.get());
        output.m_246326_(ModItems.SHUANGYA_XUELANG_SPAWN_EGG.get());
        output.m_246326_(ModItems.TAIBEI_LINGHE_SPAWN_EGG.get());
        output.m_246326_(ModItems.JINYU_XUANHUANG_SPAWN_EGG.get());
        output.m_246326_(ModItems.XUANYUAN_LONGGUI_SPAWN_EGG.get());
        output.m_246326_(ModItems.JIAOREN_SPAWN_EGG.get());
        output.m_246326_(ModItems.QINGXIAO_YULIN_SPAWN_EGG.get());
        output.m_246326_(QingqiuItems.SPAWN_EGG.get());
        output.m_246326_(ModItems.HUANGSHULANG_SPAWN_EGG.get());
        output.m_246326_(ModItems.MAOYAO_SPAWN_EGG.get());
        output.m_246326_(ModItems.BAISHE_SPAWN_EGG.get());
        output.m_246326_(ModItems.QINGLONG_SPAWN_EGG.get());
        output.m_246326_(ModItems.BAI_SUZHEN_SPAWN_EGG.get());
        output.m_246326_(ModItems.TAOTIE_SPAWN_EGG.get());
        // Xuanrong armor set
        output.m_246326_(XuanrongArmorItem.HELMET.get());
        output.m_246326_(XuanrongArmorItem.CHEST.get());
        output.m_246326_(XuanrongArmorItem.LEGS.get());
        output.m_246326_(XuanrongArmorItem.BOOTS.get());
        output.m_246326_(ModItems.SHIYUAN_GUYAN_SPAWN_EGG.get());
        // Talisman Arena world origin
        output.m_246326_(ModItems.ARENA_WORLD_ORIGIN.get());
        // Tower world origin
        output.m_246326_(ModItems.TOWER_WORLD_ORIGIN.get());
    }

    /**
     * Treasure weapon families in display order, each listed by tier, followed by
     * the whisks, the Meng Po staff and Duanchen.
     */
    public static List<RegistryObject<Item>> orderedTreasureWeaponItems() {
        // Families are listed in display order; each contributes one entry per ItemTier in enum
        // order, so the first element is the lowest tier of the first family.
        List<RegistryObject<Item>> items = new ArrayList<>();
        for (String family : List.of(
                "peach_sword", "thunderstruck_peach_sword", "mountain_suppressing_seal",
                "azure_wind_fan", "spirit_nurturing_gourd", "binding_demon_rope",
                "li_fire_orb", "unbreakable_shield", "azure_dragon_blade",
                "bloodthirst_blade", "xuan_iron_sword", "qing_mu_sword",
                "chi_yan_sword", "han_bing_sword", "soul_hook", "duanchen")) {
            // Families are looked up by name in the same map populate uses for the moyuan armour
            // families.
            var levels = ModItems.ARTIFACT_ITEM_FAMILIES.get(family);
            // An unknown family name fails at once with its name in the message instead of adding
            // nothing.
            if (levels == null) throw new IllegalStateException("unknown treasure family " + family);
            // A family missing a tier adds null here, and List.copyOf below then throws
            // NullPointerException.
            for (ItemTier tier : ItemTier.values()) items.add(levels.get(tier));
        }
        // Whisks follow in the value order of their map, then the two single items.
        items.addAll(QingqiuItems.WHISKS.values());
        items.add(ModItems.MENG_PO_STAFF);
        items.add(ModItems.DUANCHEN);
        // The copy is unmodifiable, so callers cannot change the list they are given.
        return List.copyOf(items);
    }

    /**
     * Only static members are used; the private constructor stops instances.
     */
    private ModCreativeTabs() {
    }

    // Mod tabs in chain order, each linked to its neighbours.
    public static final RegistryObject<CreativeModeTab> MAIN_TAB = tab(
            "main", CreativeModeTabs.f_256731_.m_135782_(), tabId("techniques"),
            () -> ModItems.MID_SPIRIT_STONE.get());

    /**
     * The icon is the first technique book, so that list must be non-empty when the icon is first
     * drawn.
     */
    public static final RegistryObject<CreativeModeTab> TECHNIQUES = tab(
            "techniques", tabId("main"), tabId("spells"),
            () -> ModItems.orderedTechniqueBookItems().get(0));

    public static final RegistryObject<CreativeModeTab> SPELLS = tab(
            "spells", tabId("techniques"), tabId("armor"),
            () -> ModItems.orderedSpellBookItems().get(0));

    /**
     * The armor tab uses a vanilla item as its icon, so it needs no mod item to be registered
     * first.
     */
    public static final RegistryObject<CreativeModeTab> ARMOR = tab(
            "armor", tabId("spells"), tabId("treasures"), () -> Items.f_42469_);

    /**
     * The icon is the lowest tier of the first treasure family, taken from the list described
     * above.
     */
    public static final RegistryObject<CreativeModeTab> TREASURES = tab(
            "treasures", tabId("armor"), tabId("accessories"),
            () -> orderedTreasureWeaponItems().get(0).get());

    /**
     * Needs a "spirit_gathering_ring" family with a MID tier entry, or the icon lookup fails.
     */
    public static final RegistryObject<CreativeModeTab> ACCESSORIES = tab(
            "accessories", tabId("treasures"), tabId("pills"),
            () -> ModItems.ARTIFACT_ITEM_FAMILIES.get("spirit_gathering_ring").get(ItemTier.MID).get());

    public static final RegistryObject<CreativeModeTab> PILLS = tab(
            "pills", tabId("accessories"), tabId("blocks"),
            () -> ModItems.QI_GATHERING_PILL.get());

    public static final RegistryObject<CreativeModeTab> BLOCKS = tab(
            "blocks", tabId("pills"), tabId("materials"),
            () -> ModItems.CUSHION.get());

    public static final RegistryObject<CreativeModeTab> MATERIALS = tab(
            "materials", tabId("blocks"), tabId("tokens"),
            () -> ModItems.DEMON_BONE.get());

    public static final RegistryObject<CreativeModeTab> TOKENS = tab(
            "tokens", tabId("materials"), tabId("talismans"),
            () -> ModItems.SECT_TOKEN.get());

    public static final RegistryObject<CreativeModeTab> TALISMANS = tab(
            "talismans", tabId("tokens"), tabId("development"),
            () -> ModItems.BEAST_TALISMAN.get());

    /**
     * The last mod tab links forward to a tab in the teldavo_lingjie namespace, closing the
     * chain.
     */
    public static final RegistryObject<CreativeModeTab> DEVELOPMENT = tab(
            "development", tabId("talismans"), new ResourceLocation("teldavo_lingjie", "lingjie"),
            () -> ModItems.XUAN_GUI_SPAWN_EGG.get());

    /**
     * Hands the deferred register to the mod event bus; until this runs, none of the tab fields
     * above are registered.
     */
    public static void register(IEventBus modBus) {
        CREATIVE_MODE_TABS.register(modBus);
    }
}
