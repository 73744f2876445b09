package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * All tests share one empty structure template and check pure calculations or freshly created
 * entities, so none of them depends on blocks in the template.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CultivatorTradeGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void killMoralityDeltasFollowVictimAlignment(GameTestHelper helper) {
        WanderingCultivatorEntity righteous = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        WanderingCultivatorEntity evil = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        WanderingCultivatorEntity neutral = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        Zombie zombie = EntityType.f_20501_.m_20615_(helper.m_177100_());
        // A failed check ends the test here, so the setters below never run on a null entity.
        helper.m_246336_(righteous != null && evil != null && neutral != null && zombie != null,
                "Expected to create morality victim entities");

        righteous.setMorality(80);
        righteous.setRealmForGameTest(com.teldavo.cultivation.cultivation.realm.Realm.SOUL_FORMATION);
        evil.setMorality(-80);
        evil.setRealmForGameTest(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE);
        neutral.setMorality(0);
        neutral.setRealmForGameTest(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);

        // Each aligned victim's realm multiplies a base of ±10: Soul Formation gives -50 and
        // Golden Core gives +30.
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(righteous) == -50,
                "Killing higher-realm righteous cultivators should reduce more morality");
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(evil) == 30,
                "Killing higher-realm evil cultivators should increase more morality");
        // A neutral victim at the highest realm still costs only the baseline -10, so realm
        // scaling applies only to righteous or evil victims.
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(neutral) == -10,
                "Killing neutral cultivators should keep the baseline morality penalty");
        helper.m_246336_(MoralityEventHandler.killMoralityDeltaFor(zombie) == 1,
                "Killing hostile monsters should increase morality");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void killMoralityDeltasScaleWithCultivatorRealm(GameTestHelper helper) {
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(com.teldavo.cultivation.cultivation.realm.Realm.QI_REFINING, 0) == 1,
                "Qi Refining kills should use the baseline morality scale");
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE, 0) == 3,
                "Golden Core kills should use the third morality scale");
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRUE_IMMORTAL, 0) == 10,
                "True Immortal kills should use the tenth morality scale");
        // The Loose Immortal scale adds the tribulation level to ten: 10 + 3 = 13.
        helper.m_246336_(MoralityEventHandler.killMoralityScaleForRealm(com.teldavo.cultivation.cultivation.realm.Realm.LOOSE_IMMORTAL, 3) == 13,
                "Loose Immortal kills should include loose immortal tribulation level");

        // Morality of -120 at True Immortal gives 100, which is scale 10 times 10. The expected
        // value is not larger for morality beyond ±80.
        helper.m_246336_(MoralityEventHandler.cultivatorKillMoralityDelta(-120,
                        com.teldavo.cultivation.cultivation.realm.Realm.TRUE_IMMORTAL, 0) == 100,
                "Killing a True Immortal evil cultivator should grant scaled morality");
        helper.m_246336_(MoralityEventHandler.cultivatorKillMoralityDelta(120,
                        com.teldavo.cultivation.cultivation.realm.Realm.MAHAYANA, 0) == -80,
                "Killing a Mahayana righteous cultivator should apply scaled morality loss");

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void forbiddenNaturalLootHasNoNpcInventoryTradePrice(GameTestHelper helper) {
        assertNoInventoryPrice(helper, ModItems.ORIGIN_RECONFIGURATION_TOKEN.get());
        assertNoInventoryPrice(helper, ModItems.REINCARNATION_FATE_PLATE.get());
        // Tokens and spawn eggs are looked up by realm. Any single realm stands for the whole
        // family.
        assertNoInventoryPrice(helper, ModItems.REALM_TOKENS.get(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE).get());
        assertNoInventoryPrice(helper, ModItems.LOOSE_IMMORTAL_REALM_TOKENS.get(1).get());
        assertNoInventoryPrice(helper, ModItems.CULTIVATOR_SPAWN_EGGS.get(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE).get());
        assertNoInventoryPrice(helper, ModItems.SOUL_REAPER_SPAWN_EGG.get());

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void realmSpellBooksHaveNoNpcInventoryTradePrice(GameTestHelper helper) {
        for (Spell spell : Spell.values()) {
            if (!CultivationRandomPools.isRealmAutomaticSpell(spell)) {
                continue;
            }
            // Some realm spells have no book item, and there is nothing to price for those.
            Item book = ModItems.spellBookItem(spell);
            if (book != null) {
                assertNoInventoryPrice(helper, book);
            }
        }

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void npcKnowledgeTradesSkipRealmSpellBooks(GameTestHelper helper) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(npc != null, "Expected to create a wandering cultivator for trade regression");
        CompoundTag forcedRealm = new CompoundTag();
        // The forced realm goes through the spawn data tag, so the NPC's realm comes from the
        // spawn call, not from a random roll.
        forcedRealm.m_128359_("forcedRealmId", com.teldavo.cultivation.cultivation.realm.Realm.NASCENT_SOUL.id());
        npc.m_6518_(
                helper.m_177100_(),
                helper.m_177100_().m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG,
                null,
                forcedRealm
        );
        helper.m_246336_(npc.getRealm() == com.teldavo.cultivation.cultivation.realm.Realm.NASCENT_SOUL,
                "Trade test NPC should be Nascent Soul realm");
        // This confirms the NPC really knows a realm spell, so the loop below tests exclusion and
        // not mere absence.
        helper.m_246336_(npc.getSpellIds().contains(Spell.QI_FLIGHT.id()),
                "Nascent Soul NPCs should auto-know Qi Flight");
        // Spells learned as sect rewards are not realm-automatic, and their books must still be
        // offered.
        npc.learnSectRewardSpell(Spell.ITEM_ATTRACTION);
        npc.learnSectRewardSpell(Spell.PERSONAL_SPIRIT_SHIELD);

        MerchantOffers offers = CultivatorTrades.generateOffers(npc);

        assertOfferHasResult(helper, offers, ModItems.spellBookItem(Spell.ITEM_ATTRACTION),
                "NPC knowledge trades should still sell non-realm utility spell books");
        assertOfferHasResult(helper, offers, ModItems.spellBookItem(Spell.PERSONAL_SPIRIT_SHIELD),
                "NPC knowledge trades should sell Personal Spirit Shield when the NPC knows it");
        for (Spell spell : Spell.values()) {
            if (!CultivationRandomPools.isRealmAutomaticSpell(spell)) {
                continue;
            }
            Item book = ModItems.spellBookItem(spell);
            if (book != null) {
                assertNoOfferResult(helper, offers, book,
                        "NPC knowledge trades should not sell realm spell book " + spell.id());
            }
        }

        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 20)
    public static void overlappingNpcCorpsesUsePreciseSightTarget(GameTestHelper helper) {
        WanderingCultivatorEntity owner = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        helper.m_246336_(owner != null, "Expected to create a wandering cultivator owner for corpse regression");
        owner.m_6518_(
                helper.m_177100_(),
                helper.m_177100_().m_6436_(helper.m_177449_(BlockPos.f_121853_)),
                MobSpawnType.SPAWN_EGG,
                null,
                null
        );
        CorpseEntity first = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        CorpseEntity second = ModEntities.CORPSE.get().m_20615_(helper.m_177100_());
        helper.m_246336_(first != null && second != null, "Expected to create two NPC corpses");

        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        Vec3 firstPos = new Vec3(base.m_123341_() + 0.5D, base.m_123342_(), base.m_123343_() + 0.5D);
        // The corpses are 0.85 blocks apart along x, close enough that their interaction areas
        // could overlap.
        Vec3 secondPos = firstPos.m_82520_(0.85D, 0.0D, 0.0D);
        first.setupNpcCorpse(owner);
        second.setupNpcCorpse(owner);
        first.m_7678_(firstPos.f_82479_, firstPos.f_82480_, firstPos.f_82481_, 0.0F, 0.0F);
        second.m_7678_(secondPos.f_82479_, secondPos.f_82480_, secondPos.f_82481_, 0.0F, 0.0F);
        first.moveItemIntoLoot(new ItemStack(Items.f_42398_));
        second.moveItemIntoLoot(new ItemStack(Items.f_42500_));
        helper.m_177100_().m_7967_(first);
        helper.m_177100_().m_7967_(second);

        // The eye is 3 blocks behind the second corpse and 1.55 above its base. The aim is 0.35
        // above that base, so the ray hits the second corpse's body inside the 5.0 reach.
        Vec3 eyePosition = secondPos.m_82520_(0.0D, 1.55D, -3.0D);
        Vec3 aimedPoint = secondPos.m_82520_(0.0D, 0.35D, 0.0D);
        // The first corpse is passed in as the starting target. The result has to switch away from
        // it to the corpse the ray actually hits.
        CorpseEntity selected = CorpseEntity.preciseInteractionTargetForTest(
                helper.m_177100_(),
                eyePosition,
                aimedPoint.m_82546_(eyePosition),
                5.0D,
                first
        );

        helper.m_246336_(selected == second,
                "Precise corpse interaction should choose the corpse under the player's crosshair");
        // A pick radius of zero keeps each corpse's interaction box at its own size, so one corpse
        // never catches aim meant for its neighbour.
        helper.m_246336_(first.m_6143_() == 0.0F && second.m_6143_() == 0.0F,
                "NPC corpse pick radius should not inflate into nearby corpse backpacks");
        helper.m_177412_();
    }

}
