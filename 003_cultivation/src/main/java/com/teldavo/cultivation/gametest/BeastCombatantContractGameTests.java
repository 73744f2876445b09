package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.BeastSpellCaster;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * GameTests for the BeastCombatant contract and the lineage-aware spell knowledge.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BeastCombatantContractGameTests {
    /**
     * All tests here share one batch and the empty template named below.
     */
    private static final String BATCH = "beastCombatantBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private BeastCombatantContractGameTests() {
    }

    /**
     * Every animal registered by this mod must implement
     * {@code BeastCombatant}. The sweep enumerates the live entity registry under
     * the mod namespace and instantiates each entity to check the promise.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 40)
    public static void everyModAnimalImplementsBeastCombatant(GameTestHelper helper) {
        List<String> beasts = new ArrayList<>();
        List<String> offenders = new ArrayList<>();
        for (Map.Entry<ResourceKey<EntityType<?>>, EntityType<?>> entry
                : ForgeRegistries.ENTITY_TYPES.getEntries()) {
            // Only types under the mod namespace are probed, so other mods' animals fall outside
            // the promise.
            ResourceLocation key = entry.getKey().m_135782_();
            if (!"teldavo_cultivation".equals(key.m_135827_())) continue;
            Entity probe = null;
            // A type whose creation throws is skipped, as is one that yields null; neither counts
            // as an offender.
            try {
                probe = entry.getValue().m_20615_(helper.m_177100_());
            } catch (RuntimeException ignored) {
                // Not instantiable server-side - outside the promise.
            }
            if (probe == null) continue;
            // Both type checks are read before the probe is released, because it serves only as a
            // type sample.
            boolean animal = probe instanceof Animal;
            boolean combatant = probe instanceof BeastCombatant;
            probe.m_146870_();
            if (!animal) continue;
            // Only the path is recorded, so the xuan_gui check below matches the bare path, not
            // the namespaced id.
            beasts.add(key.m_135815_());
            if (!combatant) offenders.add(key.m_135815_());
        }
        // The live xuan_gui registration must be visible to the sweep, proving the
        // iteration actually executes (renaming the resource breaks this assert).
        helper.m_246336_(!beasts.isEmpty() && beasts.contains("xuan_gui"),
                "The registry sweep must see the custom beasts (found " + beasts + ")");
        // The full offender list goes into the message, so one run names every failing type.
        helper.m_246336_(offenders.isEmpty(),
                "Every mod-namespace Animal must implement BeastCombatant; offenders=" + offenders);
        // 玄龜 implements the generalized combat interface.
        helper.m_246336_(BeastCombatant.class.isAssignableFrom(XuanGuiEntity.class),
                "玄龜 must implement the generalized beast combat interface");
        helper.m_177412_();
    }

    /**
     * The lineage-aware knowledge overloads reproduce the frozen 玄龜 table at
     * every realm and fail closed for unknown lineages; also checks the
     * BeastCombatant defaults of a fresh 玄龜 and the shared cooldown table's
     * GameTest clear hook.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 40)
    public static void lineageAwareKnowledgeMatchesTheFrozenXuanGuiTableAndCooldownsClear(GameTestHelper helper) {
        // Identical to the frozen 玄龜 table at every realm.
        for (Realm realm : Realm.values()) {
            // For each realm, both the exclusive set and the full id set from the XUAN_WU overload
            // must equal the realm-only overload, which makes XUAN_WU the reference lineage.
            helper.m_246336_(BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.XUAN_WU, realm)
                            .equals(BeastKnowledgeRules.beastExclusiveSpellsFor(realm))
                            && BeastKnowledgeRules.spellIdsFor(BeastLineage.XUAN_WU, realm)
                            .equals(BeastKnowledgeRules.spellIdsFor(realm)),
                    "The lineage-aware overloads must reproduce the frozen 玄龜 knowledge at " + realm);
            // A null lineage stands for an unknown one and must get an empty exclusive set at
            // every realm.
            helper.m_246336_(BeastKnowledgeRules.beastExclusiveSpellsFor(null, realm).isEmpty(),
                    "An unknown lineage must receive no exclusive spells (fail closed) at " + realm);
        }
        // Spells granted without a lineage must stay inside the 玄武 lineage's table.
        helper.m_246336_(BeastKnowledgeRules.spellIdsFor((BeastLineage) null, Realm.GOLDEN_CORE)
                        .stream().allMatch(BeastKnowledgeRules.spellIdsFor(BeastLineage.XUAN_WU, Realm.GOLDEN_CORE)::contains),
                "Realm-automatic spells must stay inside every lineage's table");
        // A fresh entity exposes the BeastCombatant defaults through the generalized interface.
        XuanGuiEntity beast = ModEntities.XUAN_GUI.get().m_20615_(helper.m_177100_());
        // The null check comes first, so a failed creation fails this assertion instead of
        // throwing on the calls that follow.
        helper.m_246336_(beast != null
                        && beast.beastLineage() == BeastLineage.XUAN_WU
                        && !beast.isRealmLocked()
                        && !beast.isCastingPostureBlocked()
                        && beast.asMob() == beast,
                "A fresh 玄龜 must expose the BeastCombatant defaults (玄武 lineage, unlocked realm, free posture)");
        // Released only when creation succeeded.
        if (beast != null) beast.m_146870_();
        // The shared cooldown table clears on the GameTest hook.
        BeastSpellCaster.clearForGameTest();
        // The count is read immediately after the clear, with no cast in between that could add an
        // entry.
        helper.m_246336_(BeastSpellCaster.cooldownEntriesForGameTest() == 0,
                "The shared beast cooldown table must be empty after the GameTest clear");
        helper.m_177412_();
    }
}
