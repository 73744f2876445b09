package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

// Game tests for NPC spell knowledge, casting gates, time stasis self-rescue,
// sect reward learning and technique/spell loadouts.
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {

    /**
     * Several loadout invariants are checked inside this one test. Any failed check throws at
     * once, so the final success call is reached only if every check passes.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void utilityPassiveSpellsEnterNpcKnowledgePools(GameTestHelper helper) {
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.ITEM_ATTRACTION),
                "NPCs should be able to learn Item Attraction as a tradeable knowledge spell");
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.TREASURE_SEIZING),
                "NPCs should be able to learn Treasure Seizing as a tradeable knowledge spell");
        helper.m_246336_(NpcSpellCaster.isLearnableByNpc(Spell.PERSONAL_SPIRIT_SHIELD),
                "NPCs should be able to learn Personal Spirit Shield as a tradeable knowledge spell");
        helper.m_246336_(NpcSpellCaster.isPassiveCombatSpell(Spell.PERSONAL_SPIRIT_SHIELD),
                "Personal Spirit Shield should count as an NPC passive combat spell");
        helper.m_246336_(CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.MID).contains(Spell.ITEM_ATTRACTION),
                "MID NPC spell pool should contain Item Attraction");
        helper.m_246336_(CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.HIGH)
                .contains(Spell.TREASURE_SEIZING), "HIGH NPC spell pool should contain Treasure Seizing");
        helper.m_246336_(CultivationRandomPools.npcLearnableSpellsForTier(ItemTier.SUPREME)
                .contains(Spell.PERSONAL_SPIRIT_SHIELD), "SUPREME NPC spell pool should contain Personal Spirit Shield");
        // These helpers spawn their own fixtures and discard them. They share this test's time
        // limit.
        assertExplicitlyTaughtMortalTechniqueRemainsKnownAndTradeable(helper);
        assertCappedDifuLoadoutKeepsRoleAndAllowedRealmSpells(helper);
        assertNaturalHighRealmNpcLoadoutIsCapacityBoundedCompatibleAndTradeable(helper);
        assertLegacyNpcLoadoutRepairIsBoundedAnchoredAndIdempotent(helper);
        assertFullLowTierLegacySpellsGainRealmQualityOnLoadAndPromotion(helper);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void npcImmortalSpellCastingStartsAtMahayana(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity body = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(level);
        WanderingCultivatorEntity mahayana = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(level);
        Zombie target = (Zombie) EntityType.f_20501_.m_20615_(level);
        helper.m_246336_(body != null && mahayana != null && target != null,
                "Expected two NPC casters and one hostile target");
        BlockPos bodyPos = helper.m_177449_(new BlockPos(3, 3, 3));
        BlockPos mahayanaPos = helper.m_177449_(new BlockPos(3, 3, 7));
        BlockPos targetPos = helper.m_177449_(new BlockPos(8, 3, 5));
        body.m_7678_(bodyPos.m_123341_() + 0.5, bodyPos.m_123342_(), bodyPos.m_123343_() + 0.5, 0.0F, 0.0F);
        mahayana.m_7678_(mahayanaPos.m_123341_() + 0.5, mahayanaPos.m_123342_(), mahayanaPos.m_123343_() + 0.5, 0.0F,
                0.0F);
        target.m_7678_(targetPos.m_123341_() + 0.5, targetPos.m_123342_(), targetPos.m_123343_() + 0.5, 180.0F, 0.0F);
        target.m_21557_(true);
        target.m_21530_();
        target.m_20331_(true);
        body.makeEphemeralForGameTest();
        mahayana.makeEphemeralForGameTest();
        level.m_7967_(body);
        level.m_7967_(mahayana);
        level.m_7967_(target);
        // The finally block cancels both channels and discards all three entities even when a
        // check throws. A channel left active would keep running after the test ends.
        try {
            // One million Qi means a later rejection can only come from the realm gate, never from
            // a shortage of Qi.
            prepareSingleSpellCaster(body, Realm.BODY_INTEGRATION, Spell.STAR_FALL, 1000000L);
            prepareSingleSpellCaster(mahayana, Realm.MAHAYANA, Spell.STAR_FALL, 1000000L);
            // This is the Qi before the rejected cast. The check below requires Qi to be exactly
            // unchanged, not merely not higher.
            long bodyQi = body.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.canCastAtTarget(body, Spell.STAR_FALL, target)
                    && !NpcSpellCaster.hasCombatSpell(body) && !NpcSpellCaster.hasRangedCombatSpell(body),
                    "A legacy Immortal active spell must not enter Body-Integration NPC tactics");
            NpcSpellCaster.CastOutcome bodyOutcome = NpcSpellCaster.castWithOutcome(body, Spell.STAR_FALL, target);
            helper.m_246336_(!bodyOutcome.success() && body.getCurrentQi() == bodyQi
                    && !body.combatChannelForGameTest().isActive(),
                    "Rejected pre-Mahayana Immortal casting must spend no Qi and start no effect");
            // The body fixture is reused. prepareSingleSpellCaster forgets Star Fall first, so
            // only Void Escape is known for the next check.
            prepareSingleSpellCaster(body, Realm.FOUNDATION_BUILDING, Spell.VOID_ESCAPE, 1000000L);
            long demotedQi = body.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.canCastAtTarget(body, Spell.VOID_ESCAPE, target)
                    && !NpcSpellCaster.castWithOutcome(body, Spell.VOID_ESCAPE, target).success()
                    && body.getCurrentQi() == demotedQi,
                    "Demoted NPC realm knowledge must remain known but fail before its unlock realm");
            // The realm is raised without relearning, so the spell known at Foundation Building
            // must unlock by realm alone.
            body.setRealmForGameTest(Realm.VOID_REFINING);
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(body, Spell.VOID_ESCAPE, target),
                    "Realm-automatic NPC knowledge must become castable at its real unlock realm");
            prepareSingleSpellCaster(body, Realm.FOUNDATION_BUILDING, Spell.QI_FLIGHT, 1000000L);
            helper.m_246336_(!body.canFly(),
                    "Retained Qi Flight knowledge must not grant passive flight below Nascent Soul");
            body.setRealmForGameTest(Realm.NASCENT_SOUL);
            helper.m_246336_(body.canFly(), "Retained Qi Flight knowledge must grant passive flight at Nascent Soul");
            prepareSingleSpellCaster(body, Realm.FOUNDATION_BUILDING, Spell.VOID_STEP, 1000000L);
            long voidStepBlockedQi = body.getCurrentQi();
            helper.m_246336_(!body.performNpcVoidStepDodge(new Vec3(1.0, 0.0, 0.0))
                    && body.getCurrentQi() == voidStepBlockedQi,
                    "Retained Void Step must not dodge or spend Qi below Golden Core");
            // Mahayana's Qi is captured only after the body checks, which never touch it.
            long mahayanaQi = mahayana.getCurrentQi();
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(mahayana, Spell.STAR_FALL, target)
                    && NpcSpellCaster.hasCombatSpell(mahayana) && NpcSpellCaster.hasRangedCombatSpell(mahayana),
                    "Mahayana NPC tactics must admit a known Immortal active spell");
            NpcSpellCaster.CastOutcome mahayanaOutcome = NpcSpellCaster.castWithOutcome(mahayana, Spell.STAR_FALL,
                    target);
            helper.m_246336_(mahayanaOutcome.success() && mahayana.getCurrentQi() < mahayanaQi
                    && mahayana.combatChannelForGameTest().isActive(),
                    "Mahayana Immortal casting must enter the production channel and pay Qi");
            // The realm is lowered while the channel is active. The next tick must cancel the
            // channel and still leave Qi equal to chargedQi.
            long chargedQi = mahayana.getCurrentQi();
            mahayana.setRealmForGameTest(Realm.BODY_INTEGRATION);
            helper.m_246336_(!mahayana.combatChannelForGameTest().tick(mahayana)
                    && !mahayana.combatChannelForGameTest().isActive() && mahayana.getCurrentQi() == chargedQi,
                    "An Immortal NPC channel must cancel without further Qi spend after demotion");
            helper.m_177412_();
        } finally {
            body.combatChannelForGameTest().cancel(body, NpcCombatChannelController.Interruption.TARGET_LOST);
            mahayana.combatChannelForGameTest().cancel(mahayana, NpcCombatChannelController.Interruption.TARGET_LOST);
            body.m_146870_();
            mahayana.m_146870_();
            target.m_146870_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void npcTimeStasisSelfRescueUsesImmortalRealmGate(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(level);
        helper.m_246336_(npc != null, "Expected an NPC Time Stasis self-rescue fixture");
        npc.makeEphemeralForGameTest();
        BlockPos pos = helper.m_177449_(new BlockPos(4, 3, 4));
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        level.m_7967_(npc);
        try {
            // stopEntity must report success here. If it did not, the rescue checks below would
            // pass against an entity that was never stopped.
            prepareSingleSpellCaster(npc, Realm.BODY_INTEGRATION, Spell.TIME_STASIS, 10000L);
            helper.m_246336_(TimeStasisHandler.stopEntity(npc, 200),
                    "The production Time Stasis path must stop the Body-Integration fixture");
            // Self-rescue at Body Integration must leave the entity stopped and keep its Qi at
            // exactly this value.
            long bodyQi = npc.getCurrentQi();
            helper.m_246336_(!NpcSpellCaster.trySelfRescue(npc) && TimeStasisHandler.isEntityStopped(npc)
                    && npc.getCurrentQi() == bodyQi,
                    "The direct Time Stasis rescue path must reject pre-Mahayana legacy knowledge without Qi loss");
            npc.setRealmForGameTest(Realm.MAHAYANA);
            long mahayanaQi = npc.getCurrentQi();
            // The cost is read after the promotion to Mahayana. The check then requires Qi to be
            // exactly mahayanaQi minus this cost, so any extra or missing charge fails.
            long expectedCost = NpcSpellCaster.spellCost(npc, Spell.TIME_STASIS);
            helper.m_246336_(NpcSpellCaster.trySelfRescue(npc) && !TimeStasisHandler.isEntityStopped(npc)
                    && npc.getCurrentQi() == mahayanaQi - expectedCost,
                    "Mahayana must release Time Stasis through the production self-rescue path and pay exact Qi");
            helper.m_177412_();
        } finally {
            // Stasis state is cleared for the whole level, so a stopped fixture cannot carry over
            // into later tests.
            TimeStasisHandler.clearForGameTest(level);
            npc.m_146870_();
        }
    }

    /**
     * These two fixtures are created but never added to the level. The null guards in the finally
     * block allow for creation returning null before the assertion throws.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcSectRewardsKeepSpellRealmTierButTechniquesIgnoreIt(GameTestHelper helper) {
        WanderingCultivatorEntity body = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(helper.m_177100_());
        WanderingCultivatorEntity mahayana = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(helper.m_177100_());
        helper.m_246336_(body != null && mahayana != null, "Expected both NPC sect-reward learning fixtures");
        try {
            body.setRealmForGameTest(Realm.BODY_INTEGRATION);
            helper.m_246336_(body.learnSectRewardSpell(Spell.PALM_THUNDER)
                    && body.learnSectRewardTechnique(Technique.FIVE_ELEMENT),
                    "Body Integration must still accept Supreme spell and technique rewards");
            // Realm gates spell rewards but not technique rewards. Star Fall is refused below
            // Mahayana, while the Immortal technique is still accepted.
            helper.m_246336_(!body.learnSectRewardSpell(Spell.STAR_FALL)
                    && body.learnSectRewardTechnique(Technique.WANJIAN_GUIXU),
                    "Body Integration must reject Immortal spells but accept Immortal techniques");
            mahayana.setRealmForGameTest(Realm.MAHAYANA);
            helper.m_246336_(mahayana.learnSectRewardSpell(Spell.STAR_FALL)
                    && mahayana.learnSectRewardTechnique(Technique.WANJIAN_GUIXU),
                    "Mahayana must accept both Immortal spell and technique rewards");
            helper.m_177412_();
        } finally {
            if (body != null) {
                body.m_146870_();
            }
            if (mahayana != null) {
                mahayana.m_146870_();
            }
        }
    }

    /**
     * This leaves the NPC at the given realm with exactly one taught spell, and with both Qi
     * arguments set to the same amount.
     */
    private static void prepareSingleSpellCaster(WanderingCultivatorEntity npc, Realm realm, Spell spell, long qi) {
        npc.setRealmForGameTest(realm);
        // The loop walks a copy of the spell ids, so forgetting spells inside it cannot disturb
        // the iteration. Ids that Spell.byId cannot resolve are skipped, not forgotten.
        for (String id : List.copyOf(npc.getSpellIds())) {
            Spell known = Spell.byId(id);
            if (known != null) {
                npc.forgetSpellForGameTest(known);
            }
        }
        // The realm is set before the spell is learned, so the forced learn bypasses any realm
        // gate. The casting checks then test only the cast-time gate.
        npc.forceLearnSpellForGameTest(spell);
        npc.setCombatQiForGameTest(qi, qi);
    }

    private static void assertExplicitlyTaughtMortalTechniqueRemainsKnownAndTradeable(GameTestHelper helper) {
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(helper.m_177100_());
        // A freshly created NPC with no spawn data is expected to start at Mortal.
        helper.m_246336_(npc != null && npc.getRealm() == Realm.MORTAL,
                "Expected a default Mortal NPC technique fixture");
        npc.saturateTechniquesForGameTest(List.of(Technique.EVERGREEN_BLOOD_ART));
        helper.m_246336_(npc.getTechniqueIds().contains(Technique.EVERGREEN_BLOOD_ART.id())
                && npc.getTechniqueId().equals(Technique.EVERGREEN_BLOOD_ART.id()),
                "Legacy explicitly taught knowledge must remain known and equipped after normalization");
        assertOfferHasResult(helper, CultivatorTrades.generateOffers(npc),
                ModItems.techniqueBookItem(Technique.EVERGREEN_BLOOD_ART),
                "Mortal NPCs must keep trading retained legacy technique knowledge");
        npc.m_146870_();
    }

    private static void assertCappedDifuLoadoutKeepsRoleAndAllowedRealmSpells(GameTestHelper helper) {
        WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                .m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected a Difu cap-priority fixture");
        // A Star Fall forced in at Tribulation Transcendence must be dropped by the Reaper
        // normalization. The flag is set last so that normalization sees the forced spell.
        npc.setRealmForGameTest(Realm.TRIBULATION_TRANSCENDENCE);
        npc.setBlood04ProfileForGameTest(Physique.INNATE_SWORD_BODY, Technique.FIVE_ELEMENT);
        npc.forceLearnSpellForGameTest(Spell.STAR_FALL);
        npc.setDifuReaper(true);
        List<String> spells = npc.getSpellIds();
        // The spell list is capped at 18. The six role spells (Soul Hook, Yin Yang Eye, Ghost
        // Flight, Fireball, Ice Lance and Wind Blade) must stay. All realm-automatic spells must
        // also stay, except Qi Flight and Sword Flight, which must be absent.
        helper.m_246336_(spells.size() <= 18
                && spells.containsAll(Spell.realmAutomaticSpellsFor(Realm.TRIBULATION_TRANSCENDENCE).stream()
                .filter(spell -> spell != Spell.QI_FLIGHT && spell != Spell.SWORD_FLIGHT).map(Spell::id).toList())
                && spells.contains(Spell.SOUL_HOOK.id()) && spells.contains(Spell.YIN_YANG_EYE.id())
                && spells.contains(Spell.GHOST_FLIGHT.id()) && spells.contains(Spell.FIREBALL.id())
                && spells.contains(Spell.ICE_LANCE.id()) && spells.contains(Spell.WIND_BLADE.id())
                && !spells.contains(Spell.QI_FLIGHT.id()) && !spells.contains(Spell.SWORD_FLIGHT.id())
                && !spells.contains(Spell.STAR_FALL.id()),
                "The eighteen-slot cap must keep all six Reaper role spells and every allowed realm spell");
        npc.m_146870_();
    }

    private static void assertNaturalHighRealmNpcLoadoutIsCapacityBoundedCompatibleAndTradeable(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // These four realms include realms on both sides of the boundary used by
        // canLearnImmortalSpellAtRealm.
        for (Realm forced : List.of(Realm.SOUL_FORMATION, Realm.BODY_INTEGRATION, Realm.MAHAYANA, Realm.TRUE_IMMORTAL)) {
            WanderingCultivatorEntity npc = (WanderingCultivatorEntity) ((EntityType) ModEntities.WANDERING_CULTIVATOR.get())
                    .m_20615_(level);
            helper.m_246336_(npc != null, "Expected a wandering cultivator loadout fixture for " + forced.id());
            CompoundTag forcedRealm = new CompoundTag();
            // The realm is passed as spawn data under forcedRealmId, so the natural spawn path
            // builds the loadout instead of the test setters.
            forcedRealm.m_128359_("forcedRealmId", forced.id());
            npc.m_6518_(level, level.m_6436_(helper.m_177449_(BlockPos.f_121853_)), MobSpawnType.SPAWN_EGG, null,
                    forcedRealm);
            List<String> techniques = npc.getTechniqueIds();
            int expectedTechniqueCount = TechniqueLoadoutRules.humanCapacity(forced);
            // If the HashSet has the same size as the list, no technique id appears twice.
            helper.m_246336_(techniques.size() == expectedTechniqueCount
                    && new HashSet<>(techniques).size() == techniques.size(),
                    "Natural NPCs must learn the exact realm-capacity technique count: " + forced.id());
            // The equipped list must match the learned count exactly, and its first entry must be
            // the main technique.
            helper.m_246336_(npc.getEquippedTechniqueIds().size() == expectedTechniqueCount
                    && npc.getTechniqueIds().containsAll(npc.getEquippedTechniqueIds())
                    && npc.getMainTechnique() != null
                    && npc.getMainTechnique().id().equals(npc.getEquippedTechniqueIds().get(0)),
                    "Natural NPCs must equip their exact ordered realm loadout: " + forced.id());
            helper.m_246336_(techniques.stream().map(Technique::byId)
                    .allMatch(technique -> technique != null && technique.isHumanDao()
                    && technique != Technique.FRAGMENT && SpiritRootBonusHelper.canLearnTechnique(npc.getRealm(),
                    npc.getSpiritRoot(), npc.getPhysique(), technique)),
                    "Ordinary NPC technique knowledge must be human, complete, and aptitude-compatible");
            Technique equipped = Technique.byId(npc.getTechniqueId());
            // If no id resolves, highestTier is -1, which no real tier ordinal equals, so the
            // check fails. For example, learned tiers with ordinals 1 and 3 require the equipped
            // technique to have ordinal 3.
            int highestTier = techniques.stream().map(Technique::byId).filter(Objects::nonNull)
                    .mapToInt(technique -> technique.tier().ordinal()).max().orElse(-1);
            helper.m_246336_(equipped != null && techniques.contains(equipped.id())
                    && equipped.tier().ordinal() == highestTier,
                    "The compatibility technique scalar must resolve to the highest learned tier");
            List<String> spells = npc.getSpellIds();
            helper.m_246336_(spells.size() <= 18 && new HashSet<>(spells).size() == spells.size(),
                    "Ordinary NPC spell authority must remain unique and fit the eighteen-slot panel");
            helper.m_246336_(spells.containsAll(Spell.realmAutomaticSpellsFor(npc.getRealm()).stream().map(Spell::id)
                    .toList()), "All realm-automatic spells must survive ordinary cap normalization");
            // Soul Formation expects HIGH random spells. The three higher realms expect SUPREME.
            ItemTier expectedSpellTier = forced == Realm.SOUL_FORMATION ? ItemTier.HIGH : ItemTier.SUPREME;
            helper.m_246336_(CultivationRandomPools.spellTierForRealm(npc.getRealm()) == expectedSpellTier
                    && hasRandomSpellAtRealmTier(npc, npc.getRealm()),
                    forced.id() + " must retain an exact " + expectedSpellTier + " random spell");
            boolean hasImmortalSpell = spells.stream().map(Spell::byId).filter(Objects::nonNull)
                    .anyMatch(spell -> spell.tier() == ItemTier.IMMORTAL);
            // This is an equality check, so it runs both ways. An Immortal-tier spell must be
            // present exactly when the realm is allowed to learn one.
            helper.m_246336_(hasImmortalSpell == RealmLearningRules.canLearnImmortalSpellAtRealm(forced),
                    forced.id() + " must match the shared Mahayana immortal-spell boundary");
            // Each resolvable spell must be realm-automatic or randomly knowable by NPCs. Ids that
            // do not resolve are filtered out instead of failing the check.
            helper.m_246336_(spells.stream().map(Spell::byId).filter(Objects::nonNull)
                    .allMatch(spell -> Spell.isRealmAutomaticSpellForRealm(spell, npc.getRealm())
                    || NpcSpellCaster.isRandomlyKnowableByNpc(spell)),
                    "Every natural active spell must have an NPC execution path; passive knowledge may remain trade-only");
            // Offers are generated once and reused for every technique book lookup.
            MerchantOffers offers = CultivatorTrades.generateOffers(npc);
            for (String id : techniques) {
                // byId cannot return null here, because the earlier allMatch already rejected
                // unresolvable technique ids.
                Technique technique = Technique.byId(id);
                assertOfferHasResult(helper, offers, ModItems.techniqueBookItem(technique),
                        "NPC knowledge trades must expose every learned technique book");
            }
            npc.m_146870_();
        }
    }
}
