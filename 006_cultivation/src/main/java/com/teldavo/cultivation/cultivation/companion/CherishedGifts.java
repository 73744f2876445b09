/*
 * Chooses and saves a list of cherished gift items for each non-player companion. Candidates come
 * from the Forge item registry: eligible filters them, and they are grouped by grade rank into
 * realm bands. Each band's sorted pool is cached in POOLS on first use. roll makes a repeatable
 * pick from the actor's band, seeded from its UUID and realm id, and spreads the picks over four
 * item categories. current and refresh read the list back from the actor's persistent data under
 * KEY. They roll and store a new list when nothing valid is saved, and refresh also does so when
 * the saved realm no longer matches.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.grade.ItemGradeResolver;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.item.BingyongItem;
import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.item.CustomSpellBookItem;
import com.teldavo.cultivation.item.DongtianPassItem;
import com.teldavo.cultivation.item.MaidCommandBannerItem;
import com.teldavo.cultivation.item.PalmAbodeItem;
import com.teldavo.cultivation.item.PillItem;
import com.teldavo.cultivation.item.RecallPillItem;
import com.teldavo.cultivation.item.SecretCompassItem;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.item.SoulReaperTokenItem;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.TieredPill;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.DongXuLingJianItem;
import com.teldavo.cultivation.item.equipment.TongxinKnotItem;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.loot.NaturalLootCoverage;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TieredItem;
import net.minecraftforge.registries.ForgeRegistries;

public final class CherishedGifts {
    /**
     * Persistent-data key under which store writes its compound of Version, Realm and Items; lists
     * saved under any other key are not read back.
     */
    public static final String KEY = "XiaoxiangCherished372";
    /**
     * Caps both the result of count and the number of entries decode accepts from saved data.
     */
    public static final int MAX_ITEMS = 10;

    // Inclusive grade-rank range for each realm band.
    private static final int[][] BANDS = {{-1, 0}, {0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, Integer.MAX_VALUE}};
    /**
     * Lazily filled cache of band pools; computeIfAbsent on a ConcurrentHashMap builds each band
     * once. Nothing here removes entries, so registry changes after first use are not reflected.
     */
    private static final Map<Integer, List<Item>> POOLS = new ConcurrentHashMap<>();

    private CherishedGifts() {
    }

    /**
     * Maps a realm to a band from 0 to 5, two power steps per band, clamped to 0–4, with
     * TRUE_IMMORTAL and above forced to 5. For example, power 7 gives 7/2 = 3, and a null realm
     * counts as power 0, giving band 0.
     */
    public static int band(Realm realm) {
        int power = realm == null ? 0 : realm.powerIndex();
        if (power >= Realm.TRUE_IMMORTAL.powerIndex()) return 5;
        return Math.max(0, Math.min(4, power / 2));
    }

    /**
     * The band must be 0–5 or the array access throws. Neighbouring bands share a boundary rank:
     * rank 1 falls in both band 1 (0–1) and band 2 (1–2).
     */
    public static int lowRank(int band) {
        return BANDS[band][0];
    }

    public static int highRank(int band) {
        return BANDS[band][1];
    }

    /**
     * Number of gifts wanted is 3 plus one per two power steps, clamped to 1..MAX_ITEMS. Power 9
     * gives 3 + 4 = 7, and power 20 would give 13, capped at 10; roll further limits it to the
     * pool size.
     */
    public static int count(Realm realm) {
        int power = realm == null ? 0 : realm.powerIndex();
        return Math.max(1, Math.min(MAX_ITEMS, 3 + power / 2));
    }

    public static List<Item> pool(int band) {
        return POOLS.computeIfAbsent(band, CherishedGifts::buildPool);
    }

    /**
     * Keeps eligible items whose rank lies inside the band, then sorts them by registry id string.
     * This makes pool order, and so roll output for a given seed, independent of registry
     * iteration order.
     */
    private static List<Item> buildPool(int band) {
        List<Item> result = new ArrayList<>();
        for (Map.Entry<ResourceKey<Item>, Item> entry : ForgeRegistries.ITEMS.getEntries()) {
            Item item = entry.getValue();
            if (!eligible(item)) continue;
            int rank = rank(item);
            if (rank >= BANDS[band][0] && rank <= BANDS[band][1]) {
                result.add(item);
            }
        }
        result.sort(Comparator.comparing(item -> String.valueOf(ForgeRegistries.ITEMS.getKey(item))));
        return List.copyOf(result);
    }

    /**
     * Resolves the grade on a fresh stack. Integer.MIN_VALUE marks items with no grade or whose
     * resolution throws, and eligible rejects those.
     */
    public static int rank(Item item) {
        try {
            ItemGradeResolver.Entry entry =
                    ItemGradeResolver.resolve(new ItemStack(item));
            return entry == null ? Integer.MIN_VALUE : entry.rank();
        } catch (RuntimeException ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Besides the mod-id check, an item must pass the natural-loot filter and be classed NATURAL
     * or CRAFT_ONLY. It must also not be one of the special types or an ore block, and it must
     * have a rank. A classification failure counts as ineligible instead of propagating. decode
     * reuses this check, so saved items that stop qualifying are dropped.
     */
    public static boolean eligible(Item item) {
        if (item == null || item == Items.f_41852_) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        // Only ids whose m_135827_ is teldavo_cultivation qualify.
        if (id == null || !"teldavo_cultivation".equals(id.m_135827_())) return false;
        ItemStack stack = new ItemStack(item);
        if (stack.m_41619_() || CultivationRandomPools.isForbiddenNaturalLootStack(stack)) return false;
        try {
            NaturalLootCoverage.Status status = NaturalLootCoverage.classify(item).status();
            if (status != NaturalLootCoverage.Status.NATURAL
                    && status != NaturalLootCoverage.Status.CRAFT_ONLY) return false;
        } catch (RuntimeException ignored) {
            return false;
        }
        // These types are excluded outright, whatever their loot status.
        if (item instanceof SectTokenItem || item instanceof SoulReaperTokenItem
                || item instanceof DongtianPassItem || item instanceof DongXuLingJianItem
                || item instanceof PalmAbodeItem || item instanceof SecretCompassItem
                || item instanceof CustomSpellBookItem || item instanceof TongxinKnotItem
                || item instanceof BingyongItem || item instanceof CommandBannerItem
                || item instanceof MaidCommandBannerItem || item instanceof RecallPillItem) return false;
        if (item instanceof BlockItem && id.m_135815_().endsWith("_ore")) return false;
        return rank(item) != Integer.MIN_VALUE;
    }

    /**
     * Mixes the UUID halves with a salt from the hash of the realm id string. The same actor
     * therefore gets the same roll within a realm and usually a different one after a realm
     * change. A null realm hashes the literal mortal, and * binds before ^, so each product is
     * taken before the XORs.
     */
    public static long seed(UUID id, Realm realm) {
        long realmSalt = (realm == null ? "mortal" : realm.id()).hashCode() * 0x9E3779B97F4A7C15L;
        return id.getMostSignificantBits() * 31L ^ id.getLeastSignificantBits()
                ^ realmSalt ^ 0x372C4E21D0F1L;
    }

    /**
     * Category index for roll's four groups: 0 pills, 1 technique and spell books, 2 equipment,
     * armour and tiered items, 3 everything else. The checks run in order, so an item matching
     * several types takes the first.
     */
    public static int category(Item item) {
        if (item instanceof TieredPill || item instanceof PillItem) return 0;
        if (item instanceof TechniqueBookItem || item instanceof SpellBookItem) return 1;
        if (item instanceof TreasureEquipment || item instanceof AccessoryEquipment
                || item instanceof ArmorItem || item instanceof TieredItem) return 2;
        return 3;
    }

    /**
     * Splits the band pool into the four categories, shuffles each group and then the category
     * order with one seeded Random, and takes items round-robin across categories. wanted never
     * exceeds the pool size, so some group still has items while fewer than wanted are taken, and
     * the loop ends. Example: wanted 4, order [2,0,3,1], all groups non-empty, takes the first
     * shuffled item of each category.
     */
    public static List<Item> roll(UUID id, Realm realm) {
        List<Item> all = pool(band(realm));
        if (all.isEmpty()) return List.of();
        // The shuffles must keep this order, since reordering them changes which items a given
        // actor and realm produce.
        Random random = new Random(seed(id, realm));
        List<List<Item>> groups = new ArrayList<>();
        for (int c = 0; c < 4; c++) groups.add(new ArrayList<>());
        for (Item item : all) groups.get(category(item)).add(item);
        for (List<Item> group : groups) Collections.shuffle(group, random);
        List<Integer> order = new ArrayList<>(List.of(0, 1, 2, 3));
        Collections.shuffle(order, random);
        int wanted = Math.min(count(realm), all.size());
        List<Item> result = new ArrayList<>(wanted);
        int[] next = new int[4];
        while (result.size() < wanted) {
            for (int c : order) {
                if (result.size() >= wanted) break;
                if (next[c] < groups.get(c).size()) {
                    result.add(groups.get(c).get(next[c]++));
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Only non-player actors that CompanionActors supports carry cherished gifts; current returns
     * an empty list for all others.
     */
    public static boolean applies(LivingEntity actor) {
        return actor != null && !(actor instanceof Player) && CompanionActors.supported(actor);
    }

    /**
     * Returns the saved list, or rolls and stores one when decode finds nothing usable. Because
     * decode drops unknown or ineligible ids, a save with no valid entries leads to a fresh roll.
     */
    public static List<Item> current(LivingEntity actor) {
        if (!applies(actor)) return List.of();
        CompoundTag stored = actor.getPersistentData().m_128469_(KEY);
        List<Item> items = decode(stored);
        if (!items.isEmpty()) return items;
        return store(actor, CompanionActors.realm(actor));
    }

    /**
     * Like current, but also rolls again when the realm saved with the items differs from the
     * actor's current realm. When applies fails or the level's f_46443_ flag is set, it falls back
     * to current.
     */
    public static List<Item> refresh(LivingEntity actor) {
        if (!applies(actor) || actor.m_9236_().f_46443_) return current(actor);
        Realm realm = CompanionActors.realm(actor);
        CompoundTag stored = actor.getPersistentData().m_128469_(KEY);
        List<Item> items = decode(stored);
        if (!items.isEmpty() && realm.id().equals(stored.m_128461_("Realm"))) return items;
        return store(actor, realm);
    }

    /**
     * Goes through current, so the first check on an actor may roll and write persistent data.
     */
    public static boolean isCherished(LivingEntity actor, Item item) {
        return item != null && current(actor).contains(item);
    }

    /**
     * Rolls for the actor's UUID and realm, then saves a Version 1 compound holding the realm id
     * and the items' registry ids. When the level's f_46443_ flag is set, the roll is returned
     * unsaved, so each call recomputes it.
     */
    private static List<Item> store(LivingEntity actor, Realm realm) {
        List<Item> items = roll(actor.m_20148_(), realm);
        if (actor.m_9236_().f_46443_) return items;
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128359_("Realm", realm.id());
        ListTag list = new ListTag();
        for (Item item : items) {
            list.add(StringTag.m_129297_(String.valueOf(ForgeRegistries.ITEMS.getKey(item))));
        }
        tag.m_128365_("Items", list);
        actor.getPersistentData().m_128365_(KEY, tag);
        return items;
    }

    /**
     * Rebuilds the list from saved ids, skipping ids that m_135820_ or the registry cannot
     * resolve, items no longer eligible, duplicates, and anything past MAX_ITEMS. A missing or
     * wrongly typed Items entry gives an empty list, which callers treat as needing a roll.
     */
    private static List<Item> decode(CompoundTag stored) {
        if (stored == null || !stored.m_128425_("Items", 9)) return List.of();
        List<Item> result = new ArrayList<>();
        for (Tag raw : stored.m_128437_("Items", 8)) {
            ResourceLocation key = ResourceLocation.m_135820_(raw.m_7916_());
            Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
            if (item != null && eligible(item) && !result.contains(item) && result.size() < MAX_ITEMS) {
                result.add(item);
            }
        }
        return List.copyOf(result);
    }
}
