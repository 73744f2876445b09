/*
 * Game-test assertions over the realm-keyed demon cores. One method checks each core's mapping to
 * and from its realm, then rolls drops for a freshly made demon beast. The other checks that the
 * core items are distinct, registered under the mod, and listed in DEMON_CORE_ITEMS. Both walk
 * ModItems.DEMON_CORES, report breaks through the helper's assertions and finish the helper after
 * their loops. They share no state, so either can run alone.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.DemonMaterialDropRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Shared checks of the demon-core contract (written for this tree; the original support class is
 * not among the published sources). Tier contract: every realm's registered core maps back to
 * exactly that realm, one intact core of the beast's realm leads every roll, and Looting never
 * changes how many cores drop. Resource contract: the cores are registered under the mod, are
 * distinct, and are listed in DEMON_CORE_ITEMS.
 */
public final class DemonCoreGameTestSupport {
    /**
     * Rolls per realm. Each roll's seed is fixed, so a failing roll repeats the same way on every
     * run.
     */
    private static final int ROLLS = 64;

    private DemonCoreGameTestSupport() {}

    public static void assertTierDropContract(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        helper.m_246336_(!ModItems.DEMON_CORES.isEmpty(), "Demon cores must be registered");
        for (Map.Entry<Realm, RegistryObject<Item>> entry : ModItems.DEMON_CORES.entrySet()) {
            Realm realm = entry.getKey();
            Item core = entry.getValue().get();
            ItemStack forRealm = DemonMaterialDropRules.demonCoreForRealm(realm);
            helper.m_246336_(forRealm.m_41720_() == core && forRealm.m_41613_() == 1,
                    "Realm " + realm + " must map to exactly one of its own core");
            helper.m_246336_(DemonMaterialDropRules.demonCoreRealm(core).orElse(null) == realm
                            && DemonMaterialDropRules.isDemonCore(core),
                    "Core of " + realm + " must map back to exactly that realm");

            // A new beast is made for each realm, so the only state carried into its rolls is the
            // realm set on it below.
            XuanGuiEntity beast = ModEntities.XUAN_GUI.get().m_20615_(level);
            helper.m_246336_(beast != null, "Demon beast fixture must be creatable");
            if (beast == null) continue;
            // The beast is placed at the centre of the block one above the structure's relative
            // origin, converted to absolute coordinates.
            beast.m_6034_(helper.m_177449_(net.minecraft.core.BlockPos.f_121853_).m_123341_() + 0.5D,
                    helper.m_177449_(net.minecraft.core.BlockPos.f_121853_).m_123342_() + 1.0D,
                    helper.m_177449_(net.minecraft.core.BlockPos.f_121853_).m_123343_() + 0.5D);
            BeastCapability.get(beast).ifPresent(data -> data.setRealm(realm));
            // A beast that cannot yield materials has nothing to check, so its rolls are skipped.
            if (!DemonMaterialDropRules.isPotentialMaterialSource(beast)) continue;
            for (int roll = 0; roll < ROLLS; roll++) {
                // All three rolls of one iteration get a fresh random source built from this one
                // seed. They draw the same stream and differ only in Looting (0 versus 3), so any
                // change in core count comes from Looting alone.
                long seed = 0x5EEDL * 31L + roll;
                int plain = coreCount(DemonMaterialDropRules.rollDrops(beast, 0, RandomSource.m_216335_(seed)), realm);
                int looted = coreCount(DemonMaterialDropRules.rollDrops(beast, 3, RandomSource.m_216335_(seed)), realm);
                // A third roll with Looting 3 gives the list whose first stack must be this
                // realm's own core.
                List<ItemStack> drops = DemonMaterialDropRules.rollDrops(beast, 3, RandomSource.m_216335_(seed));
                helper.m_246336_(!drops.isEmpty() && drops.get(0).m_41720_() == core,
                        "The intact core of " + realm + " must lead every roll");
                helper.m_246336_(plain == 1 && looted == 1,
                        "Looting must not change the core count for " + realm + ": plain=" + plain
                                + " looted=" + looted);
            }
        }
        helper.m_177412_();
    }

    public static void assertResourceContract(GameTestHelper helper) {
        Set<Item> seen = new HashSet<>();
        for (Map.Entry<Realm, RegistryObject<Item>> entry : ModItems.DEMON_CORES.entrySet()) {
            Item core = entry.getValue().get();
            // Set.add returns false on a repeat, so two realms sharing one item fail here.
            helper.m_246336_(seen.add(core), "Each realm must have its own core item: " + entry.getKey());
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(core);
            helper.m_246336_(id != null && "teldavo_cultivation".equals(id.m_135827_()),
                    "Core of " + entry.getKey() + " must be registered under the mod: " + id);
        }
        Set<Item> listed = new HashSet<>();
        for (RegistryObject<Item> item : ModItems.DEMON_CORE_ITEMS) listed.add(item.get());
        // This is a set comparison, so order and repeats in DEMON_CORE_ITEMS don't matter, but a
        // missing or extra item does.
        helper.m_246336_(listed.equals(seen),
                "DEMON_CORE_ITEMS must list exactly the realm-keyed demon cores");
        helper.m_177412_();
    }

    /**
     * Sums the stack sizes of every stack whose item maps to any realm. A core of another realm in
     * the drops would therefore also push the count above one.
     */
    private static int coreCount(List<ItemStack> drops, Realm realm) {
        int count = 0;
        for (ItemStack stack : drops) {
            if (DemonMaterialDropRules.demonCoreRealm(stack.m_41720_()).isPresent()) count += stack.m_41613_();
        }
        return count;
    }
}
