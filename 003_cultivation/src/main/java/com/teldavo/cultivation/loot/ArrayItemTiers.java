/*
 * Reads an array item's tier from its registry path alone. tierOfPath strips a tier-id prefix and
 * accepts only the flag family or three fixed kinds; tierOf first limits lookups to this mod's
 * namespace, and isArrayItem and itemsForTier are built on tierOf. No table is kept, so every call
 * parses the path again.
 */
package com.teldavo.cultivation.loot;

import com.teldavo.cultivation.cultivation.ItemTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * 阵法物 itemId → {@link ItemTier}。
 *
 * <p>品阶沉淀在 itemId 里：{@code <tier>_..._flag} /
 * {@code <tier>_formation_core_plate} / {@code <tier>_spirit_field} /
 * {@code <tier>_spirit_vein_core}，前缀即品阶 id。
 */
public final class ArrayItemTiers {

    /** 旗帜族 itemId 后缀；去掉品阶前缀后以此收尾即为旗帜。 */
    private static final String FLAG_SUFFIX = "_flag";

    /** 其余阵法物 itemId 后缀。 */
    private static final List<String> KIND_SUFFIXES = List.of(
            "_formation_core_plate", "_spirit_field", "_spirit_vein_core");

    private ArrayItemTiers() {}

    /**
     * itemId 的 path → 品阶。非阵法物 → {@code null}。
     */
    public static @Nullable ItemTier tierOfPath(@Nullable String path) {
        if (path == null || path.isEmpty()) return null;
        // The first tier in values() order whose id plus an underscore prefixes the path decides
        // the result; if the rest then fails the kind checks, null is returned without trying
        // later tiers.
        for (ItemTier tier : ItemTier.values()) {
            String prefix = tier.id() + "_";
            if (!path.startsWith(prefix)) continue;
            String kind = path.substring(prefix.length());
            if (kind.isEmpty()) return null;
            // 旗帜族：去掉前缀后的部分以 _flag 收尾且不止 _flag 本身。
            if (kind.endsWith(FLAG_SUFFIX) && kind.length() > FLAG_SUFFIX.length()) return tier;
            for (String suffix : KIND_SUFFIXES) {
                // Once the underscore is restored the kind must equal a suffix exactly:
                // <id>_spirit_field gives kind spirit_field and matches, while
                // <id>_big_spirit_field does not.
                if (("_" + kind).equals(suffix)) return tier;
            }
            return null;
        }
        return null;
    }

    /** item → 品阶；非本模组物品或非阵法物 → {@code null}。 */
    public static @Nullable ItemTier tierOf(@Nullable Item item) {
        if (item == null) return null;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        if (id == null || !"teldavo_cultivation".equals(id.m_135827_())) return null;
        return tierOfPath(id.m_135815_());
    }

    /** 是否阵法物。 */
    public static boolean isArrayItem(@Nullable Item item) {
        return tierOf(item) != null;
    }

    /**
     * 注册表全量扫描：某品阶的全部阵法物。
     */
    public static List<Item> itemsForTier(@Nullable ItemTier tier) {
        List<Item> out = new ArrayList<>();
        if (tier == null) return out;
        // Walks every registered item on each call; a null tier, or one with no matching items,
        // gives an empty mutable list.
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (tierOf(item) == tier) out.add(item);
        }
        return out;
    }
}
