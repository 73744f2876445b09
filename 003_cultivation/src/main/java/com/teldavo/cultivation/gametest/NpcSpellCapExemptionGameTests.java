package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules;
import com.teldavo.cultivation.cultivation.technique.GrowingTechniques;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks on real NPC entity instances that natal sword arts and innate lineage spells known by
 * a Mahayana wandering cultivator sit outside its eighteen capped spell slots.
 *
 * <p>Each cell builds a forced-spawn seed NPC, rewrites its saved image so it holds the natal
 * sword art exactly when wanted, loads the image into a fresh entity, and then checks the
 * capped and exempt shares after load, after the sect snapshot repair, after a repeated repair
 * and after an NBT round trip.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NpcSpellCapExemptionGameTests {
    /**
     * All four cells share this batch and the empty structure template.
     */
    private static final String BATCH = "npcSpellCapExemptionBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private static final Realm REALM = Realm.MAHAYANA;
    private static final BeastLineage DEMON_LINEAGE = BeastLineage.XUAN_WU;
    /**
     * Size of the capped share that a Mahayana NPC must fill exactly. Exempt spells are counted on
     * top of it, never inside it.
     */
    private static final int CAP = 18;

    private NpcSpellCapExemptionGameTests() {
    }

    @GameTest(m_177043_ = BATCH, m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation", m_177042_ = 40)
    public static void humanMahayanaWithoutNatalSwordFillsExactlyEighteenCappedSlots(GameTestHelper helper) {
        runCell(helper, Race.HUMAN, false, "humanmahayanawithoutnatalswordfillsexactlyeighteencappedslots");
    }

    @GameTest(m_177043_ = BATCH, m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation", m_177042_ = 40)
    public static void humanMahayanaNatalSwordArtsSitOutsideTheEighteenSlotCap(GameTestHelper helper) {
        runCell(helper, Race.HUMAN, true, "humanmahayananatalswordartssitoutsidetheeighteenslotcap");
    }

    @GameTest(m_177043_ = BATCH, m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation", m_177042_ = 40)
    public static void demonMahayanaInnateLineageSpellsSitOutsideTheEighteenSlotCap(GameTestHelper helper) {
        runCell(helper, Race.DEMON, false, "demonmahayanainnatelineagespellssitoutsidetheeighteenslotcap");
    }

    @GameTest(m_177043_ = BATCH, m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation", m_177042_ = 40)
    public static void demonMahayanaNatalSwordAndInnateSpellsBothSitOutsideTheCap(GameTestHelper helper) {
        runCell(helper, Race.DEMON, true, "demonmahayananatalswordandinnatespellsbothsitoutsidethecap");
    }

    /**
     * Runs one race by natal-sword cell through four phases: load, repair, repeated repair and NBT
     * round trip. Every entity made here is collected in created so the finally block can discard
     * it, even when an assertion fails partway through.
     */
    private static void runCell(GameTestHelper helper, Race race, boolean natal, String passName) {
        ServerLevel level = helper.m_177100_();
        List<WanderingCultivatorEntity> created = new ArrayList<>();
        try {
            // 1. Spawn a seed NPC with the forced realm, race and bloodline, save it, and rewrite
            //    the saved technique lists so it holds the natal sword art exactly when wanted.
            WanderingCultivatorEntity seed = create(helper, level, created);
            CompoundTag spawnTag = new CompoundTag();
            spawnTag.m_128359_("forcedRealmId", REALM.id());
            spawnTag.m_128359_("forcedSubStageId", SubStage.EARLY.id());
            spawnTag.m_128359_("forcedRaceId", race.id());
            // Only demons get a forced bloodline. For humans the bloodline is not part of the
            // premise check.
            if (race == Race.DEMON) {
                spawnTag.m_128359_("forcedBloodlineId", DEMON_LINEAGE.id());
            }
            spawnTag.m_128379_("forcedHumanForm", true);
            seed.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                    MobSpawnType.SPAWN_EGG, null, spawnTag);

            // The seed is only used to produce a saved image. Every check runs on entities loaded
            // from that image.
            CompoundTag image = seed.m_20240_(new CompoundTag());
            String rewrite = rewriteNatalTechnique(seed, image, natal);
            // A non-null rewrite result describes why the fixture could not be built. The cell
            // then fails before any cap assertion runs.
            helper.m_246336_(rewrite == null, "fixture: " + rewrite);

            // 2. With the natal sword art, add its realm-granted spells to the saved spell list
            //    and drop natal sword arts from the taught-spell ledger.
            List<Spell> granted = natal ? NatalSwordNpcRules.grantedSpells(REALM) : List.of();
            if (natal) {
                // Type 8 is the NBT string tag type, so only string lists are read here.
                ListTag spells = image.m_128437_("spells", 8);
                for (Spell spell : granted) {
                    // Ids already present are skipped, which keeps the uniqueness assertion
                    // meaningful.
                    if (!containsString(spells, spell.id())) {
                        spells.add(StringTag.m_129297_(spell.id()));
                    }
                }
                // Written back so the list also lands in the image when the key was absent.
                image.m_128365_("spells", spells);

                ListTag taught = image.m_128437_("NpcTaughtSpells", 8);
                ListTag stripped = new ListTag();
                for (int i = 0; i < taught.size(); i++) {
                    Spell spell = Spell.byId(taught.m_128778_(i));
                    // Ids that do not resolve to a spell are kept unchanged. Only resolvable natal
                    // sword arts are dropped from the ledger.
                    if (spell == null || !spell.isNatalSwordArt()) {
                        stripped.add(StringTag.m_129297_(taught.m_128778_(i)));
                    }
                }
                image.m_128365_("NpcTaughtSpells", stripped);
            }

            // 3. Load the image into a fresh live entity.
            WanderingCultivatorEntity npc = create(helper, level, created);
            npc.m_20258_(image);

            String label = "race=" + race.id() + " natal=" + natal;
            // Premise check. If the load did not reproduce the race, bloodline, realm and natal
            // state, every later failure would be misleading.
            helper.m_246336_(npc.race() == race
                            && (race != Race.DEMON || npc.bloodline() == DEMON_LINEAGE)
                            && npc.getRealm() == REALM
                            && NatalSwordNpcRules.hasTechnique(npc) == natal,
                    "fixture premise: " + label + " got race=" + npc.race()
                            + " bloodline=" + npc.bloodline()
                            + " realm=" + npc.getRealm().id()
                            + " hasNatal=" + NatalSwordNpcRules.hasTechnique(npc)
                            + " equipped=" + npc.getEquippedTechniqueIds());
            assertCell(helper, npc, race, granted, label + " phase=load");

            // 4. The sect snapshot repair must keep the capped and exempt shares.
            npc.applySectCultivationSnapshot(REALM, SubStage.EARLY, 0);
            assertCell(helper, npc, race, granted, label + " phase=repair");

            // Both lists are snapshots taken after the first repair. The second repair and the
            // round trip are compared against them in order.
            List<String> all = List.copyOf(npc.getSpellIds());
            List<String> capped = npc.cappedSpellIdsForGameTest();

            // 5. A second repair must leave both the full and the capped spell lists unchanged.
            npc.applySectCultivationSnapshot(REALM, SubStage.EARLY, 0);
            helper.m_246336_(npc.getSpellIds().equals(all)
                            && npc.cappedSpellIdsForGameTest().equals(capped),
                    "repeated repair must be idempotent: " + label
                            + " before=" + all + " after=" + npc.getSpellIds());

            // 6. An NBT round trip must keep both lists; nothing may move between the capped
            //    share and the exempt share.
            WanderingCultivatorEntity reloaded = create(helper, level, created);
            // The reload goes through a third fresh entity, so nothing carries over from the live
            // npc except the saved tag.
            reloaded.m_20258_(npc.m_20240_(new CompoundTag()));
            helper.m_246336_(reloaded.getSpellIds().equals(all)
                            && reloaded.cappedSpellIdsForGameTest().equals(capped),
                    "NBT round trip must not move any spell between the capped share"
                            + " and the exempt share: " + label
                            + " capped " + capped.size() + "->" + reloaded.cappedSpellIdsForGameTest().size()
                            + " all " + all.size() + "->" + reloaded.getSpellIds().size());
            assertCell(helper, reloaded, race, granted, label + " phase=reload");

            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS " + passName
                    + " (" + label
                    + " capped=" + capped.size()
                    + " all=" + all.size()
                    + " natalN=" + granted.size() + ")");
            // Success is signalled only after every phase has passed.
            helper.m_177412_();
        } finally {
            // The seed, the loaded npc and the reloaded npc are all removed here.
            for (WanderingCultivatorEntity entity : created) {
                entity.m_146870_();
            }
        }
    }

    private static void assertCell(
            GameTestHelper helper,
            WanderingCultivatorEntity npc,
            Race race,
            List<Spell> granted,
            String label
    ) {
        List<String> capped = npc.cappedSpellIdsForGameTest();
        List<String> all = npc.getSpellIds();
        int natalN = granted.size();
        String numbers = label
                + " capped=" + capped.size()
                + " all=" + all.size()
                + " natalN=" + natalN;

        // The cap: a Mahayana NPC fills exactly the cap, with exempt knowledge on top.
        helper.m_246336_(capped.size() == CAP,
                "a Mahayana NPC fills exactly the eighteen capped slots: " + numbers + " capped=" + capped);
        helper.m_246336_(new HashSet<>(all).size() == all.size(),
                "spell ids must stay unique: " + numbers);
        // Example: if the realm grants 3 natal arts, at least 21 spells must be known.
        helper.m_246336_(all.size() >= CAP + natalN,
                "exempt knowledge rides on top of the full cap: " + numbers);

        // Natal sword arts never take a capped slot.
        List<String> natalInCapped = capped.stream()
                .filter(id -> {
                    Spell spell = Spell.byId(id);
                    return spell != null && spell.isNatalSwordArt();
                })
                .toList();
        helper.m_246336_(natalInCapped.isEmpty(),
                "natal sword arts never consume a capped slot: " + numbers + " natalInCapped=" + natalInCapped);

        // Exactly the granted natal sword arts are known.
        List<String> natalInAll = all.stream()
                .filter(id -> {
                    Spell spell = Spell.byId(id);
                    return spell != null && spell.isNatalSwordArt();
                })
                .toList();
        List<String> grantedIds = granted.stream().map(Spell::id).toList();
        // Compared as sets, so order does not matter. A missing granted art fails this check, and
        // so does an extra natal art.
        helper.m_246336_(new HashSet<>(natalInAll).equals(new HashSet<>(grantedIds)),
                "the NPC knows exactly the realm-granted natal sword arts: " + numbers
                        + " expected=" + grantedIds + " got=" + natalInAll);

        // Realm-automatic spells stay in the capped share.
        List<String> automatic = Spell.realmAutomaticSpellsFor(REALM).stream().map(Spell::id).toList();
        // Realm-automatic spells are not exempt. They must appear in the capped share itself.
        helper.m_246336_(capped.containsAll(automatic),
                "realm-automatic knowledge keeps its capped slots: " + numbers);

        // A demon NPC knows its whole innate lineage row for the realm.
        if (race == Race.DEMON) {
            List<String> innate = BeastKnowledgeRules.spellIdsFor(DEMON_LINEAGE, REALM);
            // This only checks that the innate row is known somewhere in the full list.
            helper.m_246336_(all.containsAll(innate),
                    "innate lineage spells are known on top of the cap: " + numbers + " innate=" + innate);
        }

        // The realm-quality anchor and an immortal art must survive next to the exempt knowledge.
        helper.m_246336_(hasRandomSpellAtRealmTier(npc, REALM),
                "the realm-quality anchor survives next to the exempt knowledge: " + numbers);
        helper.m_246336_(npc.getSpellIds().stream()
                        .map(Spell::byId)
                        .anyMatch(spell -> spell != null && spell.tier() == ItemTier.IMMORTAL),
                "Mahayana keeps its immortal art: " + numbers);
    }

    /**
     * Rewrites the saved {@code techniques}/{@code equippedTechniqueSlots}/{@code techniqueId}
     * so the NPC holds the natal sword art exactly when {@code natal} is set. When it is wanted
     * but missing, it replaces the last equipped slot (slot 0 excluded) that is neither empty nor
     * the {@code techniqueId}; when it is present but unwanted, it is replaced by the first owned,
     * non-growing human-dao technique not yet known. Returns a failure description, or null.
     */
    private static String rewriteNatalTechnique(WanderingCultivatorEntity seed, CompoundTag image, boolean natal) {
        // The natal art counts as present if it appears in either the owned list or the equipped
        // slots.
        String natalId = Technique.NATAL_SWORD_ART.id();
        ListTag techniques = image.m_128437_("techniques", 8);
        ListTag equipped = image.m_128437_("equippedTechniqueSlots", 8);

        boolean present = containsString(techniques, natalId) || containsString(equipped, natalId);
        String from = null;
        String to = null;
        if (natal && !present) {
            String compat = image.m_128461_("techniqueId");
            // Walks down from the last slot and stops before slot 0. With one slot or fewer, the
            // loop never runs and the rewrite fails.
            for (int slot = equipped.size() - 1; slot >= 1; slot--) {
                String id = equipped.m_128778_(slot);
                if (!id.isEmpty() && !id.equals(compat)) {
                    from = id;
                    break;
                }
            }
            if (from == null) {
                return "no replaceable equipped slot in " + equipped;
            }
            to = natalId;
        } else if (!natal && present) {
            // Candidates are tried in declaration order, and the first match wins. The
            // not-yet-known check keeps the techniques list free of duplicates.
            for (Technique candidate : Technique.values()) {
                if (candidate != Technique.NATAL_SWORD_ART
                        && candidate != Technique.FRAGMENT
                        && !GrowingTechniques.isGrowing(candidate)
                        && candidate.isHumanDao()
                        && seed.ownsTechniqueFamily(candidate)
                        && !containsString(techniques, candidate.id())) {
                    to = candidate.id();
                    break;
                }
            }
            if (to == null) {
                return "no substitute technique for the natal sword art";
            }
            from = natalId;
        }
        // A null from means the image already matches the wanted state, so the image is left as it
        // is.
        if (from == null) {
            return null;
        }
        image.m_128365_("techniques", replaceString(techniques, from, to));
        image.m_128365_("equippedTechniqueSlots", replaceString(equipped, from, to));
        // The techniqueId field is changed only when it named the replaced technique.
        if (from.equals(image.m_128461_("techniqueId"))) {
            image.m_128359_("techniqueId", to);
        }
        return null;
    }

    /**
     * Builds a new list that replaces every occurrence of from with to. Length and order are kept.
     */
    private static ListTag replaceString(ListTag list, String from, String to) {
        ListTag out = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            String value = list.m_128778_(i);
            out.add(StringTag.m_129297_(value.equals(from) ? to : value));
        }
        return out;
    }

    private static boolean containsString(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.m_128778_(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the NPC knows at least one spell at the realm's spell tier that is a random NPC
     * spell candidate and not a realm-automatic spell of that realm.
     */
    private static boolean hasRandomSpellAtRealmTier(WanderingCultivatorEntity npc, Realm realm) {
        // Ids that do not resolve to a spell are ignored rather than failing the check.
        ItemTier targetTier = CultivationRandomPools.spellTierForRealm(realm);
        return npc.getSpellIds().stream()
                .map(Spell::byId)
                .filter(Objects::nonNull)
                .anyMatch(spell -> spell.tier() == targetTier
                        && !Spell.isRealmAutomaticSpellForRealm(spell, realm)
                        && CultivationRandomPools.isRandomNpcSpellCandidate(spell));
    }

    private static WanderingCultivatorEntity create(
            GameTestHelper helper,
            ServerLevel level,
            List<WanderingCultivatorEntity> created
    ) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        // Each entity is registered for discard as soon as it exists.
        helper.m_246336_(npc != null, "Expected a wandering cultivator fixture");
        created.add(npc);
        return npc;
    }
}
