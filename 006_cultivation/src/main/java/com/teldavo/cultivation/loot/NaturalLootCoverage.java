/*
 * Sorts every item into natural or an exempt status (craft-only, system-issued, auto-learned,
 * retired) and gathers the mod items that each natural channel can really produce, grouped by
 * channel. classify and exemption walk an ordered chain of checks in which the first match wins.
 * sourcesByChannel always builds the chest, NPC stock, Qingqiu trade and kill-drop channels, and
 * adds the Meng Po, loot-table and worldgen channels only when a server is passed. The drop and
 * Meng Po channels call the live rollers with AlwaysHitRandom, while the loot-table and worldgen
 * channels parse JSON resources instead of running them. Every channel is filtered to the
 * teldavo_cultivation namespace, and the memoized craft-only map is the only cached state.
 */
package com.teldavo.cultivation.loot;

import com.google.common.base.Suppliers;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.DarkDaoRoutes;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.TaotieArts;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.NpcSectLoadoutRules;
import com.teldavo.cultivation.entity.npc.QingqiuMarket;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BeastTechniqueBookDropHandler;
import com.teldavo.cultivation.event.JiaorenLootHandler;
import com.teldavo.cultivation.event.JinyuXuanhuangLootHandler;
import com.teldavo.cultivation.event.QingqiuFoxBookDropHandler;
import com.teldavo.cultivation.event.QingxiaoYulinLootHandler;
import com.teldavo.cultivation.event.ShuangyaXuelangLootHandler;
import com.teldavo.cultivation.event.TaibeiLingheLootHandler;
import com.teldavo.cultivation.event.XuantingBossLootHandler;
import com.teldavo.cultivation.event.XuanyuanLongguiLootHandler;
import com.teldavo.cultivation.item.BeastBloodEssenceItem;
import com.teldavo.cultivation.item.BingyongItem;
import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.item.CorpseBagItem;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.item.DaoistBellItem;
import com.teldavo.cultivation.item.DongtianPassItem;
import com.teldavo.cultivation.item.JiangshiCoffinItem;
import com.teldavo.cultivation.item.PalmAbodeItem;
import com.teldavo.cultivation.item.SecretCompassItem;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.item.SoulReaperTokenItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.equipment.TongxinKnotItem;
import com.teldavo.cultivation.manifestation.ManifestationContent;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.registry.QingqiuItems;
import com.teldavo.cultivation.registry.TowerContent;
import com.teldavo.cultivation.tianji.TianjiContent;
import com.teldavo.cultivation.tianji.TianjiJadeItem;
import com.teldavo.cultivation.util.CultivationRandomPools;
import com.teldavo.cultivation.worldgen.CultivationChestLoot;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static members; the private constructor stops instances.
 */
public final class NaturalLootCoverage {
    /**
     * Every status except NATURAL must carry a non-blank reason, which the Classification
     * constructor enforces.
     */
    public enum Status {
        NATURAL,
        CRAFT_ONLY,
        SYSTEM_ISSUED,
        AUTO_LEARNED,
        RETIRED
    }

    public record Classification(Status status, String reason) {
        /**
         * Null status throws, and a null reason becomes "", so reason is never null afterwards. A
         * non-natural status with a blank reason throws: (CRAFT_ONLY, "  ") fails, while (NATURAL,
         * null) is accepted with reason "".
         */
        public Classification {
            if (status == null) throw new IllegalArgumentException("status");
            reason = reason == null ? "" : reason;
            if (status != Status.NATURAL && reason.isBlank()) {
                throw new IllegalArgumentException("non-natural classification needs a reason");
            }
        }
    }

    /**
     * Shared default that classify returns when no exemption matches; its empty reason is allowed
     * only because the status is NATURAL.
     */
    private static final Classification NATURAL = new Classification(Status.NATURAL, "");

    private NaturalLootCoverage() {
    }

    /**
     * Never returns null. The Taotie check runs before exemption, so a Taotie art book never
     * reaches the spell-book branches there and comes back NATURAL with its reason attached.
     */
    public static Classification classify(Item item) {
        // Taotie bloodline arts are natural, but carry a reason describing their NPC-only sources.
        if (item instanceof SpellBookItem book && TaotieArts.isArt(book.spell())) {
            return new Classification(Status.NATURAL, "Taotie bloodline NPC sources (stock and knowledge trades); Birth/Command require a Taotie King; excluded from generic chest pools");
        }
        return exemption(item).orElse(NATURAL);
    }

    /**
     * Checks run in a fixed order and the first match returns, so an item that fits two branches
     * gets the earlier one. For example, a spell book flagged by isForbiddenNaturalLootItem comes
     * back SYSTEM_ISSUED, never AUTO_LEARNED. Null and Items.f_41852_ return empty, which classify
     * turns into NATURAL. An empty result means no exemption.
     */
    public static Optional<Classification> exemption(@Nullable Item item) {
        if (item == null || item == Items.f_41852_) return Optional.empty();
        if (item instanceof DaoistBellItem
                || item instanceof CorpseBagItem
                || item instanceof JiangshiCoffinItem) {
            return Optional.of(new Classification(Status.CRAFT_ONLY, "Jiangshi equipment: dedicated crafting or refining recipe"));
        }
        if (item instanceof TongxinKnotItem) {
            return craft("同心結：專用煉器配方，初始未連結");
        }
        if (item instanceof DongtianPassItem) {
            return system("Named Dongtian grant receipt, issued only by its owner");
        }
        if (item instanceof SecretCompassItem) {
            return craft("Secret compasses have dedicated refining recipes");
        }
        if (item instanceof PalmAbodeItem) {
            return craft("Pocket dwellings are refining-only consumables");
        }
        // The central forbidden list sits above the spell-book, armor and token checks, so it
        // overrides all of them.
        if (CultivationRandomPools.isForbiddenNaturalLootItem(item)) {
            return system("集中黑名單 isForbiddenNaturalLootItem：刷怪蛋、境界令牌、重配令牌、輪迴命盤只由指令或開局系統發放");
        }
        // Only realm-automatic spells and DEMON_TRANSFORMATION are exempt here; any other spell
        // book continues down the chain.
        if (item instanceof SpellBookItem book) {
            if (CultivationRandomPools.isRealmAutomaticSpell(book.spell())) {
                return Optional.of(new Classification(Status.AUTO_LEARNED,
                        "境界自動法術（" + book.spell().id() + "）：到境界即自動習得，書本身不入任何自然池"));
            }
            if (book.spell() == Spell.DEMON_TRANSFORMATION) {
                return Optional.of(new Classification(Status.AUTO_LEARNED,
                        "化妖：妖族／半妖出生即會，人族不可學；書只留創造欄"));
            }
        }
        // Registry holders are resolved with get() on each call and compared by identity.
        if (item == ManifestationContent.ORIGIN.get()) {
            return system("Named secret realm origin issued by its world event");
        }
        if (item instanceof CustomSpellBookItem) {
            return craft("自創法術書：只由法術台（spell_table）凝書產生，內容是玩家自己的法術");
        }
        if (item instanceof BingyongItem) {
            return craft("仙金兵俑：只由製造召喚物面板煉製（1588）；1591 破敗洞府兵俑是實體不是物品");
        }
        if (item instanceof LegacySetArmorItem) {
            return craft("舊版四象防具（白虎盔／朱雀甲／玄武靴家族）：四象傳承鎖定配方，只能煉器；1619 A 的四象圖譜單擲是其自然解鎖途徑");
        }
        if (item instanceof CommandBannerItem) {
            return craft("御兵旗：兵俑指揮物，配方製作（1588）");
        }
        if (item == ModItems.MAID_COMMAND_BANNER.get()) {
            return craft("女僕令旗：僅由既有 maid_command_banner 配方製作（需 TLM）；不屬自然掉落");
        }
        // Set armor is exempt only when it is not a chest-loot armor candidate; candidates fall
        // through and end up NATURAL unless a later check matches.
        if (item instanceof SetArmorItem
                && !NpcSectLoadoutRules.isChestLootArmorCandidate(item)) {
            return system("勢力制服（1616）：天機閣／青丘 NPC 預設穿戴、死亡不掉落，不進寶箱與 NPC 隨機池");
        }
        if (item instanceof TianjiJadeItem) {
            return system("天機玉簡：天機閣天奉使發放的榜單憑證（1611），自然生成會破壞離線獎勵帳");
        }
        if (item == TianjiContent.TRAY.get()) {
            return system("天奉使托盤：天機閣 NPC 道具（1611）");
        }
        if (item == TianjiContent.STELE_ITEM.get()) {
            return system("天機石碑：天機閣結構方塊（1611），只由結構生成擺放");
        }
        if (item instanceof SectTokenItem) {
            return system("宗門令牌：宗門入門／招募時發放的身分憑證");
        }
        if (item instanceof SoulReaperTokenItem) {
            return system("勾魂令：鬼修魂魄取得勾魂使者身分時發放（v0.1.631）");
        }
        if (item == ModItems.INK.get()) {
            return retired("墨：R4 退役，零配方引用（RefiningR4RecipeGameTests 釘死），只為舊存檔保留");
        }
        if (item == ModItems.RECALL_PILL.get()) {
            return retired("回想丹：前世快照容器，無快照的空殼右鍵無效；地府重開流程已停發（規則 03/09）");
        }
        // Legacy Immortal-era ids are kept only so old saves still load.
        if (item == ModItems.LEGACY_SPELL_BOOK_IMMORTAL_INCANTATION.get()
                || item == ModItems.LEGACY_TECHNIQUE_BOOK_IMMORTAL_BODY.get()) {
            return retired("仙訣舊 id：只為舊存檔反序列化保留，正式書為 technique_book_immortal_incantation");
        }
        if (item == ModItems.DEEPSLATE_RED_COPPER_ORE.get()) {
            return retired("深板岩紅銅礦：紅銅只生於下界（base_stone_nether），此變體無任何生成點；id 保留給旅程判準與舊存檔");
        }
        // Needs both the type check and a tier whose canonical tier differs from its own.
        if (item instanceof BeastBloodEssenceItem && isLegacyBeastEssence(item)) {
            return retired("妖獸精血中品／極品：1579 六類精血後只產下／上／仙三階，舊 id 保留相容");
        }
        // The first lookup builds the memoized map; items not in it get null and move on.
        String craftOnly = CRAFT_ONLY_BLOCKS.get().get(item);
        if (craftOnly != null) return craft(craftOnly);
        if (item == TowerContent.STATUE_ITEM.get() || item == TowerContent.PILLAR_ITEM.get()) {
            return system("Sealed tower structure fixtures; creative placement remains available");
        }
        // Reached only when no check matched; classify then treats the item as NATURAL.
        return Optional.empty();
    }

    /**
     * Finds the tier whose registered essence is this item and calls it legacy when
     * BloodEssenceRules maps that tier to a different canonical tier. Tiers with no registered
     * essence are skipped, the first matching tier decides the answer, and no match returns false.
     * For example, if canonicalTier(X) is Y and Y is not X, the essence for X is legacy.
     */
    private static boolean isLegacyBeastEssence(Item item) {
        for (var tier : ItemTier.values()) {
            var essence = ModItems.BEAST_BLOOD_ESSENCES.get(tier);
            if (essence != null && essence.get() == item) {
                return BloodEssenceRules
                        .canonicalTier(tier) != tier;
            }
        }
        return false;
    }

    // Hand-curated craft-only items. Memoized so the registry objects are
    // resolved on first use rather than at class load.
    private static final Supplier<Map<Item, String>> CRAFT_ONLY_BLOCKS = Suppliers.memoize(() -> {
        // A second put for the same item would replace the earlier reason.
        Map<Item, String> map = new LinkedHashMap<>();
        map.put(ModItems.DEMON_SEEKING_EYE.get(), "尋妖眼：極品靈石、普通妖血與末影珍珠合成");
        map.put(ModItems.ALCHEMY_CORE.get(), "丹爐核心：功能方塊，配方製作");
        map.put(ModItems.REFINING_CORE.get(), "煉器爐核心：功能方塊，配方製作");
        map.put(ModItems.TALISMAN_TABLE.get(), "符籙桌：功能方塊，配方製作");
        map.put(ModItems.SPELL_TABLE.get(), "法術台：功能方塊，配方製作");
        map.put(ModItems.TRADING_STALL.get(), "交易攤位：功能方塊，配方製作（青丘市場攤位由結構擺放）");
        map.put(ModItems.SECT_TASK_BOARD.get(), "宗門任務板：剝皮黑橡木原木、紙與拋光深板岩合成，不進自然池");
        map.put(ModItems.QINGQIU_BANNER.get(), "青丘旗幟：配方製作（聚落內的旗幟是結構擺設，不算自然來源）");
        map.put(ModItems.COIN_STRING.get(), "錢串：銅錢無序合成（可拆回），自然來源只生銅錢");
        map.put(ModItems.CORPSE_BONE_MEAL.get(), "Crafted from corpse bones or bone blocks");
        map.put(ModItems.COIN_GUAN.get(), "錢貫：錢串無序合成（可拆回），自然來源只生銅錢");
        map.put(ModItems.ARENA_WORLD_ORIGIN.get(), "Arena world origin: refining only, sect credential");
        map.put(ModItems.TOWER_WORLD_ORIGIN.get(), "Tower world origin: refining only, sect credential");
        // Map.copyOf gives an unmodifiable map, so the cached result cannot be changed by callers;
        // lookups do not depend on insertion order.
        return Map.copyOf(map);
    });

    /**
     * Wraps a SYSTEM_ISSUED result; the reason must be non-blank or the record constructor throws.
     */
    private static Optional<Classification> system(String reason) {
        return Optional.of(new Classification(Status.SYSTEM_ISSUED, reason));
    }

    /**
     * Same as system but CRAFT_ONLY.
     */
    private static Optional<Classification> craft(String reason) {
        return Optional.of(new Classification(Status.CRAFT_ONLY, reason));
    }

    /**
     * Same as system but RETIRED.
     */
    private static Optional<Classification> retired(String reason) {
        return Optional.of(new Classification(Status.RETIRED, reason));
    }

    /**
     * Union of all channels, with each item kept once in first-seen channel order. Every call
     * recomputes all channels.
     */
    public static Set<Item> naturalSources(MinecraftServer server) {
        Set<Item> result = new LinkedHashSet<>();
        for (Set<Item> channel : sourcesByChannel(server).values()) {
            result.addAll(channel);
        }
        return result;
    }

    // The whole-namespace audit attributes each reachable item to its channels;
    // naturalSources is their union.
    public static Map<String, Set<Item>> sourcesByChannel(MinecraftServer server) {
        // Insertion order fixes the channel order that callers and naturalSources see.
        Map<String, Set<Item>> channels = new LinkedHashMap<>();
        channels.put("chest", modItems(CultivationChestLoot.naturalCandidateItems()));
        channels.put("npc", modItems(WanderingCultivatorEntity.naturalStockCandidateItemsForAudit()));
        channels.put("trade", modItems(tradeCandidates()));
        channels.put("drop", modItems(dropCandidates()));
        // With a null server only chest, npc, trade and drop are present; the other three channels
        // need a live level or resource manager.
        if (server != null) {
            channels.put("mengpo", modItems(mengPoCandidates(server)));
            ResourceManager resources = server.m_177941_();
            channels.put("loot_table", modItems(lootTableCandidates(resources)));
            channels.put("worldgen", modItems(worldgenHarvestCandidates(resources)));
        }
        return channels;
    }

    // Meng Po's wares: her four treasure slots rolled against an always-hit
    // source, plus her trade offers. The temporary entity is discarded afterwards.
    private static Set<Item> mengPoCandidates(MinecraftServer server) {
        Set<Item> result = new LinkedHashSet<>();
        // Added before anything else, so the soup is counted even when the entity cannot be
        // created.
        result.add(ModItems.MENG_PO_SOUP.get());
        ServerLevel level = server.m_129783_();
        MengPoEntity guardian = ModEntities.MENG_PO.get().m_20615_(level);
        if (guardian == null) return result;
        try {
            // Binding comes before regenerateOffers, so the offers are generated for a guardian
            // already tied to its bridge points.
            guardian.bindBridge(level, BlockPos.f_121853_, BlockPos.f_121853_);
            guardian.regenerateOffers();
            // Treasure slots 0 to 3 are each rolled once with the always-hit source, so every
            // chance-gated equipment drop is included.
            for (int slot = 0; slot < 4; slot++) {
                NpcEquipmentRules.collectEquipmentDrops(
                        guardian.getCultivationTreasureSlot(slot),
                        new AlwaysHitRandom(),
                        stack -> result.add(stack.m_41720_()));
            }
            // Counts each offer's result item unless the stack is empty or the item is on the
            // forbidden natural-loot list.
            for (MerchantOffer offer : guardian.m_6616_()) {
                if (!offer.m_45368_().m_41619_()
                        && !CultivationRandomPools
                                .isForbiddenNaturalLootItem(offer.m_45368_().m_41720_())) {
                    result.add(offer.m_45368_().m_41720_());
                }
            }
        } finally {
            // Runs even when a roll or offer generation throws, so the temporary entity is never
            // left behind.
            guardian.m_146870_();
        }
        return result;
    }

    // Every floor and category list of the Qingqiu market catalog.
    static Set<Item> tradeCandidates() {
        Set<Item> result = new LinkedHashSet<>();
        for (int floor = 0; floor <= 2; floor++) {
            for (int category = 0; category < 4; category++) {
                result.addAll(QingqiuMarket.catalog(floor, category));
            }
        }
        return result;
    }

    // Call the live drop rollers against an all-hit source, so the audit can
    // never drift from what a kill actually drops.
    static Set<Item> dropCandidates() {
        Set<Item> result = new LinkedHashSet<>();
        RandomSource hit = new AlwaysHitRandom();
        addStacks(result, DarkDaoRoutes.rollDeathMaterials(true, true, false, hit));
        addStacks(result, ShuangyaXuelangLootHandler.rollBooks(false, hit));
        addStacks(result, TaibeiLingheLootHandler.rollBooks(false, hit));
        addStacks(result, XuantingBossLootHandler.rollBooks(hit));
        // Realm-dependent rollers are called once for each realm, so items gated to a single realm
        // still appear.
        for (Realm realm : Realm.values()) {
            addStacks(result, JinyuXuanhuangLootHandler.rollDrops(false, realm, hit));
            addStacks(result, QingxiaoYulinLootHandler.rollDrops(false, realm, hit));
            addStacks(result, XuanyuanLongguiLootHandler.rollDrops(false, realm, hit));
            addStacks(result, JiaorenLootHandler.rollDrops(false, realm, true, hit));
            addStacks(result, QingqiuFoxBookDropHandler.rollBooks(false, realm, hit));
            // Sweep a range of seeds for every lineage so each technique the
            // pick can produce is seen.
            for (BeastLineage lineageEntry
                    : BeastLineage.values()) {
                // Each lineage is tried with 64 seeds per realm, and each seed is multiplied by
                // the fixed constant before techniquesFor uses it: seed 0 gives 0 and seed 1 gives
                // the constant itself. The total is realms × lineages × 64 calls, each with chance
                // 1.0.
                for (long seed = 0; seed < 64; seed++) {
                    addStacks(result, BeastTechniqueBookDropHandler.rollManuals(
                            BeastKnowledgeRules
                                    .techniquesFor(realm, seed * -7046029254386353131L,
                                            lineageEntry),
                            1.0, hit));
                }
            }
            for (Race race : Race.values()) {
                // One essence per race and realm; races or realms with no essence return an empty
                // stack and are skipped.
                ItemStack essence = BloodEssenceRules.create(race, realm, 0);
                if (!essence.m_41619_()) result.add(essence.m_41720_());
            }
            // The core lookup may return null or an empty stack, and both are ignored.
            ItemStack core = DemonMaterialDropRules.demonCoreForRealm(realm);
            if (core != null && !core.m_41619_()) result.add(core.m_41720_());
        }
        // Scans the whole item registry, so demon materials from other namespaces enter here too;
        // modItems removes them later.
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (DemonMaterialDropRules.isDemonMaterial(item)) result.add(item);
        }
        // CorpseBoneLoot.roll yields one stack, wrapped so addStacks can skip it if it is empty.
        addStacks(result, List.of(CorpseBoneLoot.roll(hit)));
        result.add(ModItems.DHARMA_BONE.get());
        result.add(ModItems.DAO_TRACE.get());
        // Fox tails: credit the tail of every tier from one to nine tails.
        for (int tails = 1; tails <= 9; tails++) {
            // Several tail counts may map to the same tier, and the set keeps one entry each;
            // tiers with no registered tail are skipped.
            var tail = QingqiuItems.TAILS.get(QingqiuFoxRules.tier(tails));
            if (tail != null) result.add(tail.get());
        }
        return result;
    }

    /**
     * Tolerates a null list, null entries and empty stacks, adding only the item of each real
     * stack.
     */
    private static void addStacks(Set<Item> sink, @Nullable List<ItemStack> stacks) {
        if (stacks == null) return;
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.m_41619_()) sink.add(stack.m_41720_());
        }
    }

    /**
     * Keeps only items registered under teldavo_cultivation; null, Items.f_41852_ and unregistered
     * items (null key) are dropped.
     */
    private static Set<Item> modItems(Iterable<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        for (Item item : items) {
            if (item == null || item == Items.f_41852_) continue;
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
            if (key != null && "teldavo_cultivation".equals(key.m_135827_())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Lists every registered item in the mod namespace, in whatever order the registry's entries
     * return them.
     */
    public static List<Item> modRegistryItems() {
        List<Item> result = new ArrayList<>();
        for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
            if ("teldavo_cultivation".equals(entry.getKey().m_135782_().m_135827_())) {
                result.add(entry.getValue());
            }
        }
        return result;
    }

    // Mod loot tables for entities, chests and gameplay, parsed rather than executed.
    static Set<Item> lootTableCandidates(ResourceManager resources) {
        Set<Item> result = new LinkedHashSet<>();
        // Lists every .json under loot_tables from all namespaces, then filters by namespace
        // inside the loop.
        for (Map.Entry<ResourceLocation, Resource> entry : resources.m_214159_(
                "loot_tables", location -> location.m_135815_().endsWith(".json")).entrySet()) {
            ResourceLocation id = entry.getKey();
            if (!"teldavo_cultivation".equals(id.m_135827_())) continue;
            String path = id.m_135815_();
            // Only the entities, chests and gameplay folders count; other folders such as blocks
            // are skipped here, and block tables are read in worldgenHarvestCandidates only for
            // placed blocks.
            if (!(path.startsWith("loot_tables/entities/") || path.startsWith("loot_tables/chests/")
                    || path.startsWith("loot_tables/gameplay/"))) continue;
            // Unreadable or malformed files come back null, are logged by readJson, and are
            // skipped.
            JsonElement json = readJson(entry.getValue());
            if (json != null) collectLootItems(json, result);
        }
        // Items injected by the mod's global loot modifiers count as well.
        for (Map.Entry<ResourceLocation, Resource> entry : resources.m_214159_(
                "loot_modifiers", location -> location.m_135815_().endsWith(".json")).entrySet()) {
            if (!"teldavo_cultivation".equals(entry.getKey().m_135827_())) continue;
            JsonElement json = readJson(entry.getValue());
            // Any primitive value under an "item" key, at any depth, is read as an item id.
            if (json != null) collectNamedIds(json, "item", result);
        }
        return result;
    }

    // Blocks placed by the mod's configured features, plus a fixed set of
    // further blocks, credited with their own item and their block loot table.
    static Set<Item> worldgenHarvestCandidates(ResourceManager resources) {
        Set<Block> placed = new LinkedHashSet<>();
        for (Map.Entry<ResourceLocation, Resource> entry : resources.m_214159_(
                "worldgen/configured_feature", location -> location.m_135815_().endsWith(".json")).entrySet()) {
            if (!"teldavo_cultivation".equals(entry.getKey().m_135827_())) continue;
            JsonElement json = readJson(entry.getValue());
            if (json == null) continue;
            // Names are collected per file from every "Name" field, so all block states in the
            // feature JSON are found however deeply they are nested.
            Set<ResourceLocation> names = new LinkedHashSet<>();
            collectBlockStateNames(json, names);
            for (ResourceLocation name : names) {
                // Only mod-namespace blocks are kept; vanilla blocks placed by mod features are
                // ignored.
                if (!"teldavo_cultivation".equals(name.m_135827_())) continue;
                Block block = ForgeRegistries.BLOCKS.getValue(name);
                if (block != null) placed.add(block);
            }
        }
        // These blocks are credited even though no configured-feature file names them.
        placed.add(ModBlocks.SPIRIT_VEIN_SPRING.get());
        placed.add(ModBlocks.TRIBULATION_STONE_DEPOSIT.get());
        placed.add(ModBlocks.TAOTIE_JADE_SEAM.get());
        placed.add(ModBlocks.TAOTIE_JADE_SHALE.get());
        placed.add(ModBlocks.BONE_BLOCK.get());
        placed.add(ModBlocks.IMMORTAL_BONE_BLOCK.get());
        Set<Item> result = new LinkedHashSet<>();
        for (Block block : placed) {
            // Blocks whose item is Items.f_41852_ add no item of their own but still have their
            // loot table read.
            Item self = block.m_5456_();
            if (self != Items.f_41852_) result.add(self);
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
            if (key == null) continue;
            // The table path is built from the block id, so block teldavo_cultivation:x reads
            // teldavo_cultivation:loot_tables/blocks/x.json.
            ResourceLocation tableFile = new ResourceLocation(key.m_135827_(),
                    "loot_tables/blocks/" + key.m_135815_() + ".json");
            // A missing loot table gives an empty Optional and adds nothing.
            resources.m_213713_(tableFile).ifPresent(resource -> {
                JsonElement tableJson = readJson(resource);
                if (tableJson != null) collectLootItems(tableJson, result);
            });
        }
        return result;
    }

    @Nullable
    private static JsonElement readJson(Resource resource) {
        try (Reader reader = resource.m_215508_()) {
            return JsonParser.parseReader(reader);
        } catch (Exception exception) {
            TeldavoCultivationMod.LOGGER.warn("NaturalLootCoverage could not read {}: {}",
                    resource.m_215506_(), exception.toString());
            return null;
        }
    }

    /**
     * Walks the whole tree. An object whose "type" is the string "minecraft:item" and whose "name"
     * is a primitive has that name added, and its members are still searched afterwards, so nested
     * pools and entries are reached. For example,
     * {"type":"minecraft:item","name":"teldavo_cultivation:x"} adds x if it is registered. Tag
     * entries are not expanded.
     */
    private static void collectLootItems(JsonElement json, Set<Item> sink) {
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) collectLootItems(element, sink);
            return;
        }
        if (!json.isJsonObject()) return;
        JsonObject object = json.getAsJsonObject();
        if (object.has("type") && object.get("type").isJsonPrimitive()
                && "minecraft:item".equals(object.get("type").getAsString())
                && object.has("name") && object.get("name").isJsonPrimitive()) {
            addItemId(object.get("name").getAsString(), sink);
        }
        for (Map.Entry<String, JsonElement> member : object.entrySet()) {
            collectLootItems(member.getValue(), sink);
        }
    }

    // Collects item ids stored under the given key at any depth.
    private static void collectNamedIds(JsonElement json, String key, Set<Item> sink) {
        // A matching key with a primitive value is added and not searched further; a matching key
        // holding an object or array is searched like any other member.
        if (json.isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray()) collectNamedIds(element, key, sink);
            return;
        }
        if (!json.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> member : json.getAsJsonObject().entrySet()) {
            if (member.getKey().equals(key) && member.getValue().isJsonPrimitive()) {
                addItemId(member.getValue().getAsString(), sink);
            } else {
                collectNamedIds(member.getValue(), key, sink);
            }
        }
    }

    /**
     * Every primitive "Name" value anywhere in the tree is parsed as a resource location, and
     * values that parse to null are dropped.
     */
    private static void collectBlockStateNames(JsonElement json, Set<ResourceLocation> sink) {
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            for (JsonElement element : array) collectBlockStateNames(element, sink);
            return;
        }
        if (!json.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> member : json.getAsJsonObject().entrySet()) {
            if (member.getKey().equals("Name") && member.getValue().isJsonPrimitive()) {
                ResourceLocation id = ResourceLocation.m_135820_(member.getValue().getAsString());
                if (id != null) sink.add(id);
            } else {
                collectBlockStateNames(member.getValue(), sink);
            }
        }
    }

    /**
     * Rejects in turn an unparsable id, an id not in the item registry, and a null or
     * Items.f_41852_ result, so only real registered items reach the sink.
     */
    private static void addItemId(String raw, Set<Item> sink) {
        ResourceLocation id = ResourceLocation.m_135820_(raw);
        if (id == null || !ForgeRegistries.ITEMS.containsKey(id)) return;
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) return;
        sink.add(item);
    }

    // Random source whose boolean rolls are always true and whose numeric rolls
    // are always zero, so chance checks pass and each roller yields its drops.
    static final class AlwaysHitRandom implements RandomSource {
        @Override
        public RandomSource m_213769_() {
            return this;
        }

        @Override
        public PositionalRandomFactory m_188582_() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void m_188584_(long seed) {
        }

        @Override
        public int m_188502_() {
            return 0;
        }

        @Override
        public int m_188503_(int bound) {
            return 0;
        }

        @Override
        public long m_188505_() {
            return 0L;
        }

        @Override
        public boolean m_188499_() {
            return true;
        }

        @Override
        public float m_188501_() {
            return 0.0F;
        }

        @Override
        public double m_188500_() {
            return 0.0D;
        }

        @Override
        public double m_188583_() {
            return 0.0D;
        }
    }
}
