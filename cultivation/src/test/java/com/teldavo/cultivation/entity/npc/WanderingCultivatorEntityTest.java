package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

class WanderingCultivatorEntityTest {
    /**
     * Builds the entity from a fresh EntityType instead of the registered one and does not add it
     * to the level; tests that need it in the level add it themselves.
     */
    static WanderingCultivatorEntity npc(Launcher host) {
        return new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
    }

    @Test
    void savedStateComesBackOnLoad() {
        // Every saved field is set to a value that differs from a new entity's, so each assertion
        // fails if that field is not written or not read back.
        Launcher host = TestHost.get();
        WanderingCultivatorEntity source = npc(host);
        source.setCombatQiForGameTest(300L, 1_000L);
        source.setMorality(-120);
        source.setGender(WanderingCultivatorEntity.GENDER_FEMALE);
        source.forceLearnSpellForGameTest(Spell.FIREBALL);
        source.setTechniqueLoadoutForGameTest(List.of(Technique.BASIC_BODY));
        source.assignSectMembershipForGameTest("sect-1", "Azure Cloud", SectRole.OUTER_DISCIPLE, new BlockPos(4, 64, -9));
        source.setFavorabilityToward(host.player, 500);
        source.setDifuReaper(true);
        source.setHeartDemonPhase(WanderingCultivatorEntity.HeartDemonPhase.DEFEAT);

        // Saved to a fresh tag and loaded into a second entity, so nothing is shared between
        // source and loaded state except the tag.
        CompoundTag saved = source.m_20240_(new CompoundTag());
        WanderingCultivatorEntity loaded = npc(host);
        loaded.m_20258_(saved);

        assertEquals(300L, loaded.getCurrentQi());
        assertEquals(1_000L, loaded.getMaxQi());
        assertEquals(0, loaded.getMorality(), "a Difu reaper reads neutral, whatever it saved");
        assertFalse(loaded.isGenderMale());
        // The loaded list also holds GHOST_FLIGHT, which the source never learned directly, and it
        // must come after FIREBALL.
        assertEquals(List.of(Spell.FIREBALL.id(), Spell.GHOST_FLIGHT.id()), loaded.getSpellIds());
        assertEquals(List.of(Technique.BASIC_BODY.id()), loaded.getEquippedTechniqueIds());
        assertEquals("sect-1", loaded.getSectId());
        assertEquals(SectRole.OUTER_DISCIPLE, loaded.getSectRole());
        assertEquals(new BlockPos(4, 64, -9), loaded.getSectHome());
        assertEquals(500, loaded.getFavorabilityToward(host.player));
        assertTrue(loaded.isDifuReaper());
        assertEquals(WanderingCultivatorEntity.HeartDemonPhase.DEFEAT, loaded.heartDemonPhase());
    }

    @Test
    void deductingMoreQiThanHeldFailsAndTakesNothing() {
        WanderingCultivatorEntity npc = npc(TestHost.get());
        // 50 of a 100 pool: asking for 51 returns false and leaves 50, while asking for exactly 50
        // succeeds and leaves 0, so the bound is inclusive.
        npc.setCombatQiForGameTest(50L, 100L);
        assertFalse(npc.deductQi(51L));
        assertEquals(50L, npc.getCurrentQi());
        assertTrue(npc.deductQi(50L));
        assertEquals(0L, npc.getCurrentQi());
    }

    @Test
    void addedQiStopsAtThePool() {
        WanderingCultivatorEntity npc = npc(TestHost.get());
        npc.setCombatQiForGameTest(90L, 100L);
        // 90 of a 100 pool plus 25 adds only 10, which addQi returns, and current qi stops at 100.
        assertEquals(10L, npc.addQi(25L));
        assertEquals(100L, npc.getCurrentQi());
    }

    @Test
    void aSectJourneyIssuedWhileAirborneLeavesTheNavigationAlone() {
        WanderingCultivatorEntity npc = npc(TestHost.get());
        npc.m_6853_(false);
        npc.moveOnSectJourney(new BlockPos(196_020, 64, 0), 0.9D);
        // The counter string is compared whole, so no navigation may be issued and no skip or
        // unreachable case counted.
        assertEquals("issued=0,skipCd=0,skipBo=0,unreach=0", npc.drainSectJourneyNavCounters());
    }

    @Test
    void aSoulIsTrackedWhileInSoulStateAndUntrackedOnRequest() {
        WanderingCultivatorEntity npc = npc(TestHost.get());
        // loadedNpcSouls is static, so the test untracks the entity itself to leave nothing behind
        // for other tests.
        npc.enterNpcSoulState();
        assertTrue(WanderingCultivatorEntity.loadedNpcSouls().contains(npc));
        WanderingCultivatorEntity.untrackNpcSoul(npc);
        assertFalse(WanderingCultivatorEntity.loadedNpcSouls().contains(npc));
    }

    @Test
    void aSpawnRollsAGenderedNameThatSurvivesSaving() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        // Runs spawn setup with a spawn-egg reason; the rolled name must be stored with the v2
        // prefix in the gendered format.
        npc.m_6518_(host.level, host.level.m_6436_(npc.m_20183_()), net.minecraft.world.entity.MobSpawnType.SPAWN_EGG, null, null);
        assertTrue(npc.getCultivatorNameStorage().startsWith("$cultivator:v2:"));
        assertEquals(CultivatorNames.FORMAT_GENDERED, npc.getCultivatorNameFormat());

        WanderingCultivatorEntity loaded = npc(host);
        // The name storage and gender must both survive a save and load into a fresh entity.
        loaded.m_20258_(npc.m_20240_(new CompoundTag()));
        assertEquals(npc.getCultivatorNameStorage(), loaded.getCultivatorNameStorage());
        assertEquals(npc.isGenderMale(), loaded.isGenderMale());
    }

    @Test
    void theSpellVarietyMemoryKeepsOnlyTheLastThreeCasts() {
        WanderingCultivatorEntity npc = npc(TestHost.get());
        // After two FIREBALLs and two ICE_LANCEs only the last three casts remain (FIREBALL,
        // ICE_LANCE, ICE_LANCE), so FIREBALL's penalty drops from 2 to 1 while ICE_LANCE's is 2.
        npc.recordSuccessfulCombatSpell(Spell.FIREBALL);
        npc.recordSuccessfulCombatSpell(Spell.FIREBALL);
        assertEquals(2, npc.successfulCombatSpellRepeatPenalty(Spell.FIREBALL));
        npc.recordSuccessfulCombatSpell(Spell.ICE_LANCE);
        npc.recordSuccessfulCombatSpell(Spell.ICE_LANCE);
        assertEquals(1, npc.successfulCombatSpellRepeatPenalty(Spell.FIREBALL));
        assertEquals(2, npc.successfulCombatSpellRepeatPenalty(Spell.ICE_LANCE));
    }

    @Test
    void aFavouredPlayerIsNotTargetedUnlessPersonallyHostile() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        // Favour exactly at FAVOR_PACIFIED_THRESHOLD already bars targeting; remembering the
        // player as a threat lifts that bar.
        npc.setFavorabilityToward(host.player, WanderingCultivatorEntity.FAVOR_PACIFIED_THRESHOLD);
        assertFalse(npc.canTargetUnderCombatPolicy(host.player));
        npc.rememberCombatThreat(host.player);
        assertTrue(npc.canTargetUnderCombatPolicy(host.player));
    }

    @Test
    void aSavedHeartDemonLoadsInItsPhaseWithItsOwner() {
        WanderingCultivatorEntity npc = npc(TestHost.get());
        // A hand-built tag: the phase is stored as the lowercase name combat and must load as
        // COMBAT, with the owner UUID read back unchanged.
        CompoundTag tag = new CompoundTag();
        java.util.UUID owner = java.util.UUID.fromString("9f699a6f-b249-4bf5-af6d-43a6d46c1217");
        tag.m_128379_("HeartDemonTrial", true);
        tag.m_128362_("HeartDemonOwner", owner);
        tag.m_128359_("HeartDemonPhase", "combat");
        npc.m_20258_(tag);
        assertTrue(npc.isHeartDemonTrial());
        assertEquals(WanderingCultivatorEntity.HeartDemonPhase.COMBAT, npc.heartDemonPhase());
        assertEquals(owner, npc.heartDemonOwnerUuid());
    }

    @Test
    void aHeartDemonCountdownRunsOnAfterASave() {
        Launcher host = TestHost.get();
        host.tick(20);
        WanderingCultivatorEntity source = npc(host);
        // A countdown of 1 must load as COUNTDOWN with one second left, so the countdown is kept
        // through the save.
        source.configureHeartDemonTrial(java.util.UUID.fromString("9f699a6f-b249-4bf5-af6d-43a6d46c1217"), 1);
        WanderingCultivatorEntity loaded = npc(host);
        loaded.m_20258_(source.m_20240_(new CompoundTag()));
        assertEquals(WanderingCultivatorEntity.HeartDemonPhase.COUNTDOWN, loaded.heartDemonPhase());
        assertEquals(1, loaded.heartDemonCountdownSeconds());
    }

    @Test
    void anNpcTurnsOnWhoeverHurtItUnlessFrozenInATrade() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        // With the player recorded as the one who hurt it, m_8107_ must leave the target empty
        // while the trading freeze is on and set the player once it is off.
        npc.m_6703_(host.player);
        npc.setTradingFreeze(true);
        npc.m_8107_();
        assertEquals(null, npc.m_5448_());
        npc.setTradingFreeze(false);
        npc.m_8107_();
        assertEquals(host.player, npc.m_5448_());
    }

    @Test
    void aPlayerWhoHurtsTheNpcBecomesAPersonalEnemy() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        // A DamageSource with no type and the player as its entity; the hit must succeed, mark the
        // player personally hostile and make m_21188_ return the player.
        assertTrue(npc.m_6469_(new net.minecraft.world.damagesource.DamageSource(null, host.player), 2.0F));
        assertTrue(npc.isPersonallyHostileTo(host.player));
        assertEquals(host.player, npc.m_21188_());
    }

    @Test
    void aSlainNpcsCorpseHoldsItsBloodEssence() {
        Launcher host = TestHost.get();
        // Uses the registered type and adds the entity to the level, unlike npc(), so its corpse
        // is placed in the level where the search below can find it.
        WanderingCultivatorEntity npc = com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(180_700.5D, 64.0D, 700.5D);
        npc.m_21557_(true);
        host.level.m_7967_(npc);
        // The expected essence item is taken from BloodEssenceRules for this body before the kill,
        // then looked for among the corpse's loot.
        net.minecraft.world.item.Item essence = com.teldavo.cultivation.cultivation.BloodEssenceRules.forBody(npc).m_41720_();
        npc.m_6469_(host.level.m_269111_().m_287172_(), Float.MAX_VALUE);
        // Corpses are filtered by owner UUID, so only this entity's corpse counts and exactly one
        // is expected.
        List<CorpseEntity> corpses = host.level.m_6443_(CorpseEntity.class, npc.m_20191_().m_82400_(4.0D),
                corpse -> npc.m_20148_().equals(corpse.getOwnerUuid()));
        try {
            assertEquals(1, corpses.size());
            assertFalse(corpses.get(0).takeLootStack(stack -> stack.m_150930_(essence)).m_41619_());
        } finally {
            corpses.forEach(CorpseEntity::m_146870_);
            npc.m_146870_();
        }
    }

    @Test
    void aSlainNpcsLootGoesToItsCorpseUnderOneReceiptAndItsSoulWalksOnWhole() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(220_100.5D, 64.0D, 100.5D);
        npc.m_21557_(true);
        // A stack of 2 in the main hand; all 2 must be taken back from the corpse.
        npc.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_, 2));
        host.level.m_7967_(npc);
        npc.m_6469_(host.level.m_269111_().m_287172_(), Float.MAX_VALUE);
        List<CorpseEntity> corpses = host.level.m_6443_(CorpseEntity.class, npc.m_20191_().m_82400_(4.0D),
                corpse -> npc.m_20148_().equals(corpse.getOwnerUuid()));
        NpcDeathReceiptSavedData receipts = NpcDeathReceiptSavedData.get(host.server);
        try {
            assertEquals(1, corpses.size());
            NpcDeathReceiptSavedData.Receipt receipt = receipts.find(corpses.get(0).getNpcDeathReceiptId());
            // The corpse's receipt must already be APPLIED, and the soul must hold the same
            // receipt id.
            assertEquals(NpcDeathReceiptSavedData.State.APPLIED, receipt.state());
            assertEquals(receipt.receiptId(), npc.getPendingNpcDeathReceiptId(), "the soul keeps its corpse's receipt");
            assertEquals(2, corpses.get(0).takeLootStack(stack -> stack.m_150930_(net.minecraft.world.item.Items.f_42415_)).m_41613_(),
                    "the ordinary held stack goes with the body");
            // After death the entity stays alive in soul state, and a blow from the player must
            // return false.
            assertTrue(npc.isNpcSoulState() && npc.m_6084_());
            assertFalse(npc.m_6469_(host.level.m_269111_().m_269075_(host.player), 5.0F), "the living cannot hit a soul");
        } finally {
            // Receipts live in server saved data, so one left on the soul is removed here so it
            // does not outlive the test.
            if (npc.getPendingNpcDeathReceiptId() != null) receipts.removeForGameTest(npc.getPendingNpcDeathReceiptId());
            corpses.forEach(CorpseEntity::m_146870_);
            npc.m_146870_();
        }
    }

    @Test
    void aVoidDeathSettlesOwnershipAndAnEarthOriginSoulRevivesIntoANewLife() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = npc(host);
        npc.m_35311_().m_6836_(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42415_));
        // Placed one block below the level's minimum height, and the death handler is called
        // directly with a LivingDeathEvent instead of through the event bus.
        npc.m_6034_(220_200.5D, host.level.m_141937_() - 1.0D, 200.5D);
        net.minecraftforge.event.entity.living.LivingDeathEvent death =
                new net.minecraftforge.event.entity.living.LivingDeathEvent(npc, host.level.m_269111_().m_269341_());
        com.teldavo.cultivation.event.SoulReaperOrderHandler.onLivingDeath(death);
        // The handler must cancel the death, put the entity in soul state, mark its loot as moved
        // to a corpse and leave its inventory empty.
        assertTrue(death.isCanceled() && npc.isNpcSoulState() && npc.hasTransferredDeathLootToCorpse() && npc.m_35311_().m_7983_());

        // A receipt is attached before the revival, so the test can check that
        // restoreEarthOriginBody clears it.
        npc.attachPendingDeathReceipt(java.util.UUID.randomUUID());
        assertTrue(npc.restoreEarthOriginBody());
        assertFalse(npc.isNpcSoulState() || npc.hasTransferredDeathLootToCorpse());
        assertEquals(null, npc.getPendingNpcDeathReceiptId());
        // The entity entered soul state above and the tracked set is static, so the test untracks
        // it by hand.
        WanderingCultivatorEntity.untrackNpcSoul(npc);
    }

    @Test
    void learningTheNatalSwordArtTeachesTheSwordMovesOfItsNatalTier() {
        WanderingCultivatorEntity npc = npc(TestHost.get());
        // The realm is set before learning, so the granted spells are those of this realm's natal
        // tier; every granted spell must already be among the entity's spell ids.
        npc.setRealmForGameTest(com.teldavo.cultivation.cultivation.realm.Realm.LOOSE_IMMORTAL);
        assertTrue(npc.learnSectRewardTechnique(Technique.NATAL_SWORD_ART));
        List<Spell> granted = com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules.grantedSpells(npc);
        assertTrue(granted.contains(Spell.NATAL_SWORD_DHARMA));
        for (Spell spell : granted) assertTrue(npc.getSpellIds().contains(spell.id()), spell.id());
    }

    /** A hermit the siege released drops its bound to home and no longer walks its cave routine, and a siege route steers it on foot. */
    @Test
    void aHermitTheSiegeReleasedLeavesItsHomeBoundAndWalksASiegeRoute() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity hermit = npc(host);
        List<BlockPos> floor = new java.util.ArrayList<>();
        // A 41 by 21 stone floor at y 69 under the hermit's position at y 70; the finally block
        // sets every block back.
        for (int x = 260_190; x <= 260_230; x++) for (int z = 300; z <= 320; z++) floor.add(new BlockPos(x, 69, z));
        try {
            for (BlockPos pos : floor) host.level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_(), 2);
            hermit.m_6034_(260_200.5, 70.0, 310.5);
            // The bounding box is the cave home; the point 260,194 / 71 / 304 checked below lies
            // inside it.
            hermit.configureRogueHermit(6_000_260_001L, new net.minecraft.world.level.levelgen.structure.BoundingBox(260_192, 69, 302, 260_196, 73, 306), null);
            // The siege flag is set before the entity joins the level, so it is already in force
            // for the ten ticks that follow.
            hermit.getPersistentData().m_128379_("DemonSiegeSettledWanderer", true);
            host.level.m_7967_(hermit);
            host.tick(10);
            assertFalse(hermit.m_21536_(), "no bound to the cave home");
            net.minecraft.world.level.pathfinder.Path path = hermit.m_21573_().m_26570_();
            assertTrue(path == null || !path.m_77406_().equals(new BlockPos(260_194, 71, 304)), "no walk back into the cave");

            // The waypoint lies 20 blocks east over the placed floor, so a ground path to it can
            // be found.
            com.teldavo.cultivation.cultivation.siege.DemonSiegeNavigation.move(hermit, new net.minecraft.world.phys.Vec3(260_220.5, 70.0, 310.5), 1.0D);
            assertTrue(hermit.m_21573_().m_26570_() != null, "a ground path toward the route's waypoint");
        } finally {
            hermit.m_146870_();
            for (BlockPos pos : floor) host.level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /** Into another level a copy joins it; a refused join leaves the body where it was. */
    @Test
    void aJourneyRecoveryMovesACopyAndARefusedJoinKeepsTheBody() {
        Launcher host = TestHost.get();
        // Only joins to this level are cancelled by the listener below.
        net.minecraft.server.level.ServerLevel nether = host.server.m_129880_(net.minecraft.world.level.Level.f_46429_);
        WanderingCultivatorEntity body = com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        body.m_6034_(310_000.5D, 70.0D, 0.5D);
        host.level.m_7967_(body);
        java.util.UUID boost = java.util.UUID.randomUUID();
        // An ADDITION modifier of 37 with a known UUID lets the test check that the moved copy
        // keeps it.
        body.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22118_(
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(boost, "boost", 37.0D,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
        Object refuse = new Object() {
            @net.minecraftforge.eventbus.api.SubscribeEvent
            public void onJoin(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
                if (event.getLevel() == nether) event.setCanceled(true);
            }
        };
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(refuse);
        net.minecraft.world.entity.Entity refused;
        try {
            refused = body.changeDimensionForSectJourneyRecovery(nether, new BlockPos(310_000, 70, 0));
        } finally {
            // Unregistered right after the first move, so the second move below is allowed to
            // join.
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(refuse);
        }
        net.minecraft.world.entity.Entity moved = null;
        try {
            assertEquals(null, refused);
            // The refused move returns null, and the original body is neither removed nor replaced
            // in its level.
            assertTrue(!body.m_213877_() && host.level.m_8791_(body.m_20148_()) == body);
            moved = body.changeDimensionForSectJourneyRecovery(nether, new BlockPos(310_000, 70, 0));
            // A successful move returns a different entity found under the same UUID in the
            // nether, and the original is removed.
            assertTrue(moved != body && moved == nether.m_8791_(body.m_20148_()) && body.m_213877_());
            assertTrue(((WanderingCultivatorEntity) moved).m_21051_(
                    net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22111_(boost) != null);
        } finally {
            body.m_146870_();
            if (moved != null) moved.m_146870_();
        }
    }

    /** As Forge's changeDimension, a canceled travel event keeps the body where it is. */
    @Test
    void aCanceledTravelEventKeepsTheJourneyBody() {
        Launcher host = TestHost.get();
        net.minecraft.server.level.ServerLevel nether = host.server.m_129880_(net.minecraft.world.level.Level.f_46429_);
        WanderingCultivatorEntity body = npc(host);
        body.m_6034_(400_000.5D, 70.0D, 0.5D);
        host.level.m_7967_(body);
        Object refuse = new Object() {
            @net.minecraftforge.eventbus.api.SubscribeEvent
            public void onTravel(net.minecraftforge.event.entity.EntityTravelToDimensionEvent event) {
                // Cancelling the travel event for this body must stop the move before any copy is
                // made, so no entity with its UUID appears in the nether.
                if (event.getEntity() == body) event.setCanceled(true);
            }
        };
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(refuse);
        try {
            assertEquals(null, body.changeDimensionForSectJourneyRecovery(nether, new BlockPos(400_000, 70, 0)));
            assertTrue(!body.m_213877_() && nether.m_8791_(body.m_20148_()) == null);
        } finally {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(refuse);
            body.m_146870_();
        }
    }
}
