/*
 * Exercises the weasel petition and gratitude features as game tests. Each test builds a small
 * arena, then spawns weasel beasts, players and NPCs through shared helpers. It then drives the
 * WeaselPetition, WeaselGratitude and cultivation data APIs directly and checks each outcome with
 * a condition and a message. The first test works on a bare BeastCultivationData with no world.
 * The tests that check later state hand their final checks to a deferred lambda, which also calls
 * pass at its end.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.WeaselGratitude;
import com.teldavo.cultivation.cultivation.beast.WeaselPetition;
import com.teldavo.cultivation.cultivation.race.BloodlineFeatureFacts;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, "sect_cleanup_empty" is used as the template name as written,
 * without the class name in front of it.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("teldavo_cultivation")
public final class WeaselGameTests {
    /**
     * Logs the test name under the "Weasel1582 PASS" tag before handing off to the helper, so a
     * passing test leaves a line in the log.
     */
    private static void pass(GameTestHelper h, String name) {
        TeldavoCultivationMod.LOGGER.info("Weasel1582 PASS {}", name);
        h.m_177412_();
    }

    /**
     * Fills a 12 by 12 area at y=1 with one block, then sets y 2 through 5 above it to a second
     * block. Tests that spawn entities call this first.
     */
    private static void floor(GameTestHelper h) {
        for (int x = 0; x < 12; x++) {
            for (int z = 0; z < 12; z++) {
                h.m_177107_(x, 1, z, Blocks.f_50069_);
                for (int y = 2; y < 6; y++) h.m_177107_(x, y, z, Blocks.f_50016_);
            }
        }
    }

    /**
     * Builds a player with a random UUID and attaches a fresh packet listener on a serverbound
     * connection. It then resets the cultivation data to a mortal, non-soul "farmer". When weasel
     * is true the player is a DEMON with the HUANGSHULANG bloodline and not in human form.
     * Otherwise it is a HUMAN with a null bloodline and in human form.
     */
    private static ServerPlayer player(GameTestHelper h, boolean weasel) {
        ServerLevel l = h.m_177100_();
        // A new random UUID per call lets the tests that call this twice get two separate players,
        // such as the owner and the stranger.
        ServerPlayer p = new ServerPlayer(l.m_7654_(), l, new GameProfile(UUID.randomUUID(), "WeaselQA"));
        p.f_8906_ = new ServerGamePacketListenerImpl(l.m_7654_(), new Connection(PacketFlow.SERVERBOUND), p);
        CultivationData d = CultivationCapability.get(p).orElseThrow();
        d.setIdentityId("farmer");
        d.setRace(weasel ? Race.DEMON : Race.HUMAN);
        d.setBloodline(weasel ? BeastLineage.HUANGSHULANG : null);
        d.setRealm(Realm.MORTAL);
        d.setSoulState(false);
        d.setHumanForm(!weasel);
        p.m_20035_(h.m_177449_(new BlockPos(4, 2, 5)), 0, 0);
        return p;
    }

    /**
     * Creates a mortal HUANGSHULANG beast two blocks from where player() places its players, puts
     * it in the level and gives it 500 Qi.
     */
    private static HuangshulangEntity beast(GameTestHelper h) {
        HuangshulangEntity b = ModEntities.HUANGSHULANG.get().m_20615_(h.m_177100_());
        b.m_21557_(true);
        b.initializeRealm(Realm.MORTAL);
        b.m_20035_(h.m_177449_(new BlockPos(4, 2, 3)), 0, 0);
        h.m_177100_().m_7967_(b);
        BeastCapability.get(b).orElseThrow().addQi(500);
        return b;
    }

    /**
     * Runs on a bare BeastCultivationData with no world.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "weasel1582")
    public static void weaselEveryLayerAndPersistence(GameTestHelper h) {
        BeastCultivationData d = new BeastCultivationData();
        d.enableWeaselPetition();
        // Fourteen passes, layers 0 to 13. Each pass fills Qi, confirms the petition is pending,
        // then clears it and takes the normal route one step. Fourteen normal steps must end in
        // FOUNDATION_BUILDING.
        for (int layer = 0; layer <= 13; layer++) {
            d.addQi(Long.MAX_VALUE);
            h.m_246336_(d.weaselReady(), "Every mortal/Qi step is eligible");
            // advance() must leave realm and layer alone while a petition is pending, so the
            // ordinary path cannot consume it.
            Realm oldRealm = d.getRealm(); int oldLayer = d.weaselLayer(); d.advance();
            h.m_246336_(d.getRealm()==oldRealm && d.weaselLayer()==oldLayer, "Ordinary advance cannot steal pending petition");
            // Round-trips through NBT to show that the ready flag and realm are both kept on
            // reload.
            BeastCultivationData copy = new BeastCultivationData(); copy.deserializeNBT(d.serializeNBT());
            h.m_246336_(copy.weaselReady()&&copy.getRealm()==d.getRealm(), "Full pending state survives reload");
            // Clearing weasel progress models an insult: the pending state goes away, but the
            // realm and layer taken before it stay.
            d.clearWeaselProgress();
            h.m_246336_(!d.weaselReady()&&d.getRealm()==oldRealm&&d.weaselLayer()==oldLayer, "Insult preserves realm/layer");
            d.addQi(Long.MAX_VALUE); d.advanceWeaselNormally();
        }
        h.m_246336_(d.getRealm()==Realm.FOUNDATION_BUILDING, "Normal route remains possible");
        // 45000 Qi plus one advance() must move from FOUNDATION_BUILDING to GOLDEN_CORE.
        d.addQi(45000); d.advance(); h.m_246336_(d.getRealm()==Realm.GOLDEN_CORE, "No post-foundation growth lock");
        pass(h, "layers");
    }

    /**
     * Covers answers 1 to 4 on a fresh beast each time, plus checks on who may answer, using the
     * nonce from pendingNonce.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "weasel1582")
    public static void weaselAnswersAndNonce(GameTestHelper h) {
        floor(h); ServerPlayer p = player(h, false); ServerPlayer stranger = player(h, false);
        for (int answer = 1; answer <= 4; answer++) {
            HuangshulangEntity b = beast(h); h.m_246336_(WeaselPetition.begin(b, p), "Invitation opens");
            // The stranger sends the owner's nonce with 0 and then 1, and the beast must stay
            // MORTAL. Next the owner sends choice 1 without first sending 0, which must also be
            // rejected.
            UUID nonce = WeaselPetition.pendingNonce(p); WeaselPetition.answer(stranger, nonce, 0); WeaselPetition.answer(stranger, nonce, 1);
            h.m_246336_(b.getRealm()==Realm.MORTAL, "Foreign player cannot answer"); WeaselPetition.answer(p, nonce, 1); h.m_246336_(b.getRealm()==Realm.MORTAL, "Choice before acceptance rejected");
            // A new begin() issues a new nonce. Sending 0 first accepts the invitation, and the
            // second call then gives the answer under test.
            h.m_246336_(WeaselPetition.begin(b, p), "Fresh invitation opens"); nonce = WeaselPetition.pendingNonce(p); WeaselPetition.answer(p, nonce, 0); WeaselPetition.answer(p, nonce, answer);
            // The extra answer 1 after the session is used must not change the result; for answer
            // 3 or 4 the beast would otherwise become FOUNDATION_BUILDING.
            WeaselPetition.answer(p, nonce, 1); BeastCultivationData d = BeastCapability.get(b).orElseThrow();
            h.m_246336_(b.getRealm()==(answer<=2?Realm.FOUNDATION_BUILDING:Realm.MORTAL), "Correct realm for answer "+answer);
            // Answers 1 and 2 give FOUNDATION_BUILDING, with HEAVEN for 1 and HUMAN for 2. Two
            // syncCultivationMirror(false) calls must leave the read value unchanged, so the
            // foundation multiplier is applied once and not stacked.
            if(answer<=2){h.m_246336_(d.weaselFoundation()==(answer==1?FoundationDao.HEAVEN:FoundationDao.HUMAN),"Correct foundation");float health=b.m_21233_();b.syncCultivationMirror(false);b.syncCultivationMirror(false);h.m_246336_(b.m_21233_()==health,"Foundation multiplier does not stack during repeated sync");BeastCultivationData saved=new BeastCultivationData();saved.deserializeNBT(d.serializeNBT());h.m_246336_(saved.weaselFoundation()==d.weaselFoundation(),"Foundation route survives reload");}
            // Answer 3 keeps the petition ready. Answer 4 drops Qi to exactly weaselFloor() and
            // must leave the beast set on p, per the message.
            if(answer==3)h.m_246336_(d.weaselReady(),"Self answer preserves progress"); if(answer==4)h.m_246336_(d.getQiAccumulated()==d.weaselFloor()&&b.m_5448_()==p,"Rude answer empties progress and provokes native");
            h.m_246336_(!WeaselPetition.busy(p),"Session consumed"); b.m_146870_();
        }
        pass(h, "answers");
    }

    /**
     * A weasel player at Qi layer 7 with full progress petitions a villager, so begin() here takes
     * the player first and the NPC second.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "weasel1582", m_177042_ = 100)
    public static void weaselNpcRandomReplyAndPlayerReward(GameTestHelper h) {
        floor(h); ServerPlayer p = player(h, true); CultivationData d=CultivationCapability.get(p).orElseThrow();
        d.setRealm(Realm.QI_REFINING); d.setQiLayer(7); d.setCultivationProgress(d.getMaxCultivation());
        Villager npc=EntityType.f_20492_.m_20615_(h.m_177100_()); npc.m_21557_(true); npc.m_20035_(h.m_177449_(new BlockPos(4,2,3)),0,0); h.m_177100_().m_7967_(npc);
        h.m_246336_(WeaselPetition.begin(p,npc),"Human NPC accepts petition from Qi layer 7");
        // The checks are in a lambda given 65, so they run after the NPC's reply. Because the
        // reply is random, either realm passes, but staying in QI_REFINING must keep layer 7
        // exactly.
        h.m_177306_(65,()->{h.m_246336_(!WeaselPetition.busy(p),"NPC answers after delay"); h.m_246336_(d.getRealm()==Realm.FOUNDATION_BUILDING||d.getRealm()==Realm.QI_REFINING,"No demotion on any random answer"); if(d.getRealm()==Realm.QI_REFINING)h.m_246336_(d.getQiLayer()==7,"Rude/self answer keeps exact Qi layer"); h.m_246336_(p.m_21214_()==null,"Player is never forced to attack"); npc.m_146870_(); pass(h,"npcReply");});
    }

    /**
     * The gratitude blessing has to survive a save and reload, keep a single charge, and go away
     * when effects are cured.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "weasel1582")
    public static void weaselOfflineMilkAndSingleSave(GameTestHelper h) {
        floor(h); ServerPlayer giver=player(h,true); Villager victim=EntityType.f_20492_.m_20615_(h.m_177100_()); victim.m_20035_(h.m_177449_(new BlockPos(5,2,5)),0,0); h.m_177100_().m_7967_(victim);
        // Saves the villager to a tag and loads it into a second villager. The loaded copy has no
        // live link to the giver, which is the "offline" case.
        WeaselGratitude.grant(victim,giver); CompoundTag nbt=victim.m_20240_(new CompoundTag()); Villager loaded=EntityType.f_20492_.m_20615_(h.m_177100_()); loaded.m_20258_(nbt);
        h.m_246336_(loaded.m_21023_(ModEffects.WEASEL_GRATITUDE.get())&&loaded.m_21124_(ModEffects.WEASEL_GRATITUDE.get()).m_267577_(),"Permanent promise survives NBT");
        // The first trySave on the copy succeeds and the second fails. Then the original gets a
        // new grant, curePotionEffects runs with the item stack, and trySave must fail even though
        // the binding is still in its NBT.
        h.m_246336_(WeaselGratitude.trySave(loaded,loaded.m_269291_().m_269264_()),"Offline giver still saves"); h.m_246336_(!WeaselGratitude.trySave(loaded,loaded.m_269291_().m_269264_()),"Only one charge"); WeaselGratitude.grant(victim,giver); victim.curePotionEffects(new ItemStack(Items.f_42455_)); h.m_246336_(!WeaselGratitude.trySave(victim,victim.m_269291_().m_269264_()),"Milk removes blessing even with old binding NBT"); victim.m_146870_(); pass(h,"offlineMilk");
    }

    /**
     * A beast gives the blessing to a villager, and a zombie then deals 10000 damage to the
     * villager at 1 health.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "weasel1582", m_177042_ = 60)
    public static void weaselNativeRescueAndLethalEvent(GameTestHelper h) {
        floor(h); HuangshulangEntity giver=beast(h); Villager victim=EntityType.f_20492_.m_20615_(h.m_177100_()); victim.m_21557_(true); victim.m_20035_(h.m_177449_(new BlockPos(8,2,8)),0,0); h.m_177100_().m_7967_(victim);
        Zombie enemy=EntityType.f_20501_.m_20615_(h.m_177100_()); enemy.m_21557_(true); enemy.m_20035_(h.m_177449_(new BlockPos(10,2,10)),0,0); h.m_177100_().m_7967_(enemy);
        // The villager must still be alive and have lost the effect, so the promise is spent by
        // actual lethal damage.
        WeaselGratitude.grant(victim,giver); victim.m_21153_(1); victim.m_6469_(victim.m_269291_().m_269333_(enemy),10000); h.m_246336_(victim.m_6084_()&&!victim.m_21023_(ModEffects.WEASEL_GRATITUDE.get()),"Actual lethal damage consumes promise and preserves life");
        // Eight ticks later the giver must be within 6 blocks of the victim and set on the zombie,
        // per the message about teleporting and engaging.
        h.m_177306_(8,()->{h.m_246336_(giver.m_20270_(victim)<6&&giver.m_5448_()==enemy,"Native giver teleports and engages attacker"); giver.m_146870_(); victim.m_146870_(); enemy.m_146870_(); pass(h,"nativeRescue");});
    }

    /**
     * Checks the spell and lineage tables, then the player's pending foundation flow and the
     * ceiling rounding in quarter.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "weasel1582")
    public static void weaselPlayerRewardAndWrongRace(GameTestHelper h) {
        // Pins the Spell enum at exactly 144 constants, so adding or removing one fails here.
        floor(h); h.m_246336_(NpcSpellCaster.NON_COMBAT.contains(Spell.WEASEL_PETITION),"Petition excluded from random combat attacks"); h.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.WEASEL_PETITION),"NPC petition is classified"); h.m_246336_(Spell.values().length==144,"Append-only spell count"); h.m_246336_(BloodlineFeatureFacts.lineagesWithFeatures()==BeastLineage.values().length,"All lineages have feature facts");
        ServerPlayer p=player(h,true); CultivationData d=CultivationCapability.get(p).orElseThrow(); d.setRealm(Realm.QI_REFINING); d.setQiLayer(12); d.setCultivationProgress(d.getMaxCultivation());
        // For a player, grantFoundation only queues the result. The realm stays QI_REFINING, but
        // ready() already returns false, which blocks a second petition.
        h.m_246336_(WeaselPetition.ready(p),"Layer12 full eligible"); WeaselPetition.grantFoundation(p,FoundationDao.HEAVEN); h.m_246336_(d.getRealm()==Realm.QI_REFINING && !WeaselPetition.ready(p),"Success is pending and rejects duplicate petitions");
        // Sends 120 END-phase player tick events through BreakthroughAnimationHandler.tick, after
        // which the queued HEAVEN foundation must be applied.
        for(int i=0;i<120;i++)BreakthroughAnimationHandler.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END,p)); h.m_246336_(d.getRealm()==Realm.FOUNDATION_BUILDING&&d.getFoundationDao()==FoundationDao.HEAVEN&&!WeaselPetition.ready(p),"Player receives foundation and can no longer petition");
        // Once the player is a HUMAN mortal with full progress, ready() must be false, so
        // permission depends on race rather than on stored state.
        d.setRace(Race.HUMAN); d.setRealm(Realm.MORTAL); d.setCultivationProgress(d.getMaxCultivation()); h.m_246336_(!WeaselPetition.ready(p),"Changing race cannot retain permission");
        // quarter rounds up: 1/4 gives 1, and 101/4 = 25.25 gives 26.
        h.m_246336_(WeaselGratitude.quarter(1)==1&&WeaselGratitude.quarter(101)==26,"Quarter costs round up without overflow"); pass(h,"playerReward");
    }

    /**
     * An NPC uses the same ready() check as players, but grantFoundation applies at once with no
     * tick-driven queue. The NPC must also survive a direct death call while blessed.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "weasel1582")
    public static void weaselNpcDeathAndFoundation(GameTestHelper h) {
        floor(h); WanderingCultivatorEntity npc=ModEntities.WANDERING_CULTIVATOR.get().m_20615_(h.m_177100_()); npc.setRealmForGameTest(Realm.MORTAL); npc.setNpcRace(Race.DEMON,BeastLineage.HUANGSHULANG,false); npc.m_21557_(true); npc.m_20035_(h.m_177449_(new BlockPos(5,2,5)),0,0); h.m_177100_().m_7967_(npc);
        npc.setCultivationProgress(npc.getMaxCultivation()); h.m_246336_(WeaselPetition.ready(npc),"NPC uses same readiness"); WeaselPetition.grantFoundation(npc,FoundationDao.HEAVEN); h.m_246336_(npc.getRealm()==Realm.FOUNDATION_BUILDING&&npc.getFoundationDao()==FoundationDao.HEAVEN,"NPC foundation applied");
        // After switching the NPC to HUMAN, it gets a blessing from a new weasel player, its
        // health is set to 0 and a death call is made. It must stay alive, out of soul state and
        // without the effect.
        npc.setNpcRace(Race.HUMAN,null,true); WeaselGratitude.grant(npc,player(h,true)); npc.m_21153_(0); npc.m_6667_(npc.m_269291_().m_269264_()); h.m_246336_(npc.m_6084_()&&!npc.isNpcSoulState()&&!npc.m_21023_(ModEffects.WEASEL_GRATITUDE.get()),"Raw NPC death intercepted before corpse/soul authority"); npc.m_146870_(); pass(h,"npcDeath");
    }
}
