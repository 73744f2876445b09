/*
 * Game tests for the natal sword technique. They cover learning it from a book for every race, the
 * kill-experience table by realm, and which kills credit the owner. They also check that death
 * events are not counted twice, that progress survives save and load and unlocks the next tier,
 * and the dock offset for tails. The helpers player and cow build the fixtures, and each one is
 * handed to TalismanFixtureLifecycle.track. Tests that kill entities make their insight check
 * inside a callback passed the value 4, after all kills have been issued.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordDockPose;
import com.teldavo.cultivation.cultivation.sword.NatalSwordKillExperience;
import com.teldavo.cultivation.cultivation.sword.NatalSwordRules;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.CommittedDeathLedger;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Forge collects these tests under the teldavo_cultivation namespace.
 * PrefixGameTestTemplate(false) keeps the template name sect_cleanup_empty unprefixed by the class
 * name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Natal1654GameTests {
    /**
     * Builds a fake player with a random UUID, so each call gives a distinct player with its own
     * cultivation data. The player is set to Golden Core and has Natal Sword Art learned and
     * equipped, which the kill-crediting tests rely on.
     */
    private static ServerPlayer player(GameTestHelper h) {
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "Natal1654"));
        p.m_146884_(h.m_177227_(new Vec3(3,3,3))); p.m_20331_(true);
        CultivationData d = CultivationCapability.get(p).orElseThrow(); d.setRealm(Realm.GOLDEN_CORE); d.learnTechnique(Technique.NATAL_SWORD_ART.id()); d.equipTechnique(Technique.NATAL_SWORD_ART.id());
        TalismanFixtureLifecycle.track(h, p); return p;
    }
    /**
     * Spawns a fresh cow at the same relative block on every call, so repeated calls stack cows at
     * one spot, and tracks it like the other fixtures.
     */
    private static Cow cow(GameTestHelper h) { Cow c=h.m_177176_(EntityType.f_20557_,new BlockPos(7,3,7)); c.m_21557_(true); TalismanFixtureLifecycle.track(h,c); return c; }
    /**
     * Logs VERIFIED_TEST_PASS with the lowercase test name before the test finishes, so each
     * passing test leaves one line in the log.
     */
    private static void pass(GameTestHelper h,String name) { TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}",name); h.m_177412_(); }

    @GameTest(m_177046_="sect_cleanup_empty",m_177043_="natal1654",m_177042_=60)
    public static void natal1654AllRacesLearnBookAndUseArts(GameTestHelper h) {
        // Each race gets its own fresh fake player, so data left by one race cannot leak into the
        // next.
        for (Race race : Race.values()) {
            FakePlayer p=FakePlayerFactory.get(h.m_177100_(),new GameProfile(UUID.randomUUID(),"NatalBook")); TalismanFixtureLifecycle.track(h,p);
            CultivationData d=CultivationCapability.get(p).orElseThrow(); d.setRealm(Realm.GOLDEN_CORE); d.setRace(race);
            // The if guards only the bloodline call, so setHumanForm(false) runs for every race,
            // not just beast-bloodline ones.
            if (race.hasBeastBloodline()) d.setBloodline(BeastLineage.QINGQIU_FOX); d.setHumanForm(false);
            // The technique book is put in the main hand before its item handler runs, so the
            // check below can test that this same stack ends up empty.
            ItemStack book=new ItemStack(ModItems.techniqueBookItem(Technique.NATAL_SWORD_ART)); p.m_21008_(InteractionHand.MAIN_HAND,book);
            book.m_41720_().m_7203_(h.m_177100_(),p,InteractionHand.MAIN_HAND);
            // Consuming the book must both learn and activate the technique, and it must also
            // grant the Jinghong spell.
            h.m_246336_(book.m_41619_() && NatalSwordRules.techniqueLearned(d) && NatalSwordRules.techniqueActive(d),"Real book use equips for "+race);
            h.m_246336_(d.hasSpell(Spell.NATAL_SWORD_JINGHONG),"Initial art granted for "+race);
            // The gate is queried as a non-human fox at Golden Core for every race. It passes only
            // if each tier spell is exempt whatever the race.
            for (Spell s : NatalSwordTechnique.tierSpells()) h.m_246336_(!SpellPrerequisites.humanArtsBlocked(race,false,BeastLineage.QINGQIU_FOX,Realm.GOLDEN_CORE,s),"Universal arts bypass beast human-only gate");
        }
        // The technique must be marked universal and use a 16-pixel icon identical to Eternal Qi
        // Refining's.
        h.m_246336_(Technique.NATAL_SWORD_ART.isUniversalDao() && Technique.NATAL_SWORD_ART.iconTextureSize()==16 && Technique.NATAL_SWORD_ART.iconTexture().equals(Technique.ETERNAL_QI_REFINING.iconTexture()),"Universal classification and actual GUI icon agree");
        pass(h,"natal1654allraceslearnbookandusearts");
    }
    @GameTest(m_177046_="sect_cleanup_empty",m_177043_="natal1654",m_177042_=60)
    public static void natal1654RealmTableAndParallelPaths(GameTestHelper h){
        h.m_246336_(NatalSwordKillExperience.forRealmHalf(null,0)==2,"Unranked is one point");
        // Loose Immortal is skipped here because its value depends on the tribulation count, which
        // is checked separately below.
        for(Realm r:Realm.values()) if(r!=Realm.LOOSE_IMMORTAL){int e=r==Realm.MORTAL?2:r.majorRank()*10; h.m_246336_(NatalSwordKillExperience.forRealmHalf(r,0)==e,"Major realm XP "+r);}
        // Loose Immortal is scaled by tribulations: 17 gives 90, 18 gives 100 and 36 gives 110.
        // Even 81 must stay below Hunyuan Daluo at zero tribulations.
        h.m_246336_(NatalSwordKillExperience.forRealmHalf(Realm.LOOSE_IMMORTAL,18)==100,"Eighteen loose tribulations match human immortal");
        h.m_246336_(NatalSwordKillExperience.forRealmHalf(Realm.LOOSE_IMMORTAL,36)==110,"Thirty-six loose tribulations match earth immortal");
        h.m_246336_(NatalSwordKillExperience.forRealmHalf(Realm.LOOSE_IMMORTAL,17)==90,"Seventeen loose tribulations stay below human immortal");
        h.m_246336_(NatalSwordKillExperience.forRealmHalf(Realm.LOOSE_IMMORTAL,81)<NatalSwordKillExperience.forRealmHalf(Realm.HUNYUAN_DALUO_GOLDEN_IMMORTAL,0),"Eighty-one remains weaker than Hunyuan Daluo");
        pass(h,"natal1654realmtableandparallelpaths");
    }
    @GameTest(m_177046_="sect_cleanup_empty",m_177043_="natal1654",m_177042_=80)
    public static void natal1654ActualAnimalKillsIgnoreOldMinuteCap(GameTestHelper h){
        // The natal sword window is set from the current game time with 40 and 10 before any kills
        // happen.
        ServerPlayer p=player(h); CultivationData d=CultivationCapability.get(p).orElseThrow(); d.setNatalSwordWindow(h.m_177100_().m_46467_(),40,10);
        // Each cow is dropped to 1 health, so a 1000-damage player attack is lethal, and the hit
        // itself must be accepted.
        for(int i=0;i<25;i++){Cow c=cow(h); c.m_21153_(1f); h.m_246336_(c.m_6469_(h.m_177100_().m_269111_().m_269075_(p),1000f),"Actual animal hit accepted");}
        // 25 unranked cows at 2 half points each give 50, so no kill may be dropped by the window
        // set above.
        h.m_177306_(4,()->{h.m_246336_(d.getNatalSwordInsightHalf()==50,"All 25 kills grant one point despite old cap");pass(h,"natal1654actualanimalkillsignoreoldminutecap");});
    }
    @GameTest(m_177046_="sect_cleanup_empty",m_177043_="natal1654",m_177042_=80)
    public static void natal1654ProjectileAndSpellKillsCreditOwner(GameTestHelper h){
        ServerPlayer p=player(h); CultivationData d=CultivationCapability.get(p).orElseThrow();
        // Both cows are set to 1 health so a single hit kills each one: a through an arrow owned
        // by the player, b through a source naming the player twice.
        Arrow ar=new Arrow(h.m_177100_(),p); Cow a=cow(h),b=cow(h); a.m_21153_(1f); b.m_21153_(1f);
        // These two kills at 2 half points each are the only expected credit, giving 4.
        a.m_6469_(h.m_177100_().m_269111_().m_269418_(ar,p),1000f); b.m_6469_(h.m_177100_().m_269111_().m_269104_(p,p),1000f);
        // This cow is linked to the player by its own call but killed by a zombie. It must add
        // nothing, so credit follows the killer and not the link.
        Cow nonbond=cow(h); nonbond.m_21153_(1f); nonbond.m_6598_(p); Zombie zombie=h.m_177176_(EntityType.f_20501_,new BlockPos(10,3,10)); zombie.m_21557_(true); TalismanFixtureLifecycle.track(h,zombie); nonbond.m_6469_(h.m_177100_().m_269111_().m_269333_(zombie),1000f);
        h.m_177306_(4,()->{h.m_246336_(d.getNatalSwordInsightHalf()==4,"Projectile and magic count; another actor killing a tagged animal does not");pass(h,"natal1654projectileandspellkillscreditowner");});
    }
    @GameTest(m_177046_="sect_cleanup_empty",m_177043_="natal1654",m_177042_=80)
    public static void natal1654SurvivalAndDuplicateEventDoNotRewardTwice(GameTestHelper h){
        ServerPlayer p=player(h); CultivationData d=CultivationCapability.get(p).orElseThrow(); Cow c=cow(h); DamageSource src=h.m_177100_().m_269111_().m_269075_(p);
        // A cancelled event with no ledger record must give no credit; it stands in for a victim
        // that survived.
        LivingDeathEvent cancelled=new LivingDeathEvent(c,src); cancelled.setCanceled(true); NatalSwordBondService.onLivingDeath(cancelled);
        // This event is cancelled too but is recorded and marked committed, so the ledger decides,
        // not the cancel flag. Handling it twice must still credit one kill of 2 half points.
        LivingDeathEvent real=new LivingDeathEvent(c,src); CommittedDeathLedger.recordDeathTimeSnapshot(real,c); real.setCanceled(true); CommittedDeathLedger.markCommitted(real); NatalSwordBondService.onLivingDeath(real); NatalSwordBondService.onLivingDeath(real);
        // The realm recorded at death time is credited even after the victim is demoted.
        ServerPlayer ranked=player(h); CultivationData rd=CultivationCapability.get(ranked).orElseThrow(); rd.setRealm(Realm.QI_REFINING); LivingDeathEvent rankedDeath=new LivingDeathEvent(ranked,src); CommittedDeathLedger.recordDeathTimeSnapshot(rankedDeath,ranked); rd.setRealm(Realm.MORTAL); rankedDeath.setCanceled(true); CommittedDeathLedger.markCommitted(rankedDeath); NatalSwordBondService.onLivingDeath(rankedDeath);
        // The expected total is 0 for the surviving cow, plus 2 for the committed cow counted
        // once, plus 10 for the snapshot realm, giving 12.
        h.m_177306_(4,()->{h.m_246336_(d.getNatalSwordInsightHalf()==12,"Survival zero; real deaths once; realm snapshot retained before demotion");pass(h,"natal1654survivalandduplicateeventdonotrewardtwice");});
    }
    @GameTest(m_177046_="sect_cleanup_empty",m_177043_="natal1654",m_177042_=60)
    public static void natal1654ProgressPersistsAndTierUnlocks(GameTestHelper h){
        // Starting at 99 half points, one cow kill adds 2, giving 101. The next check requires 101
        // to reach the MID tier and grant Resonance.
        ServerPlayer p=player(h); CultivationData d=CultivationCapability.get(p).orElseThrow(); d.setNatalSwordInsightHalf(99); NatalSwordBondService.creditKill(p,cow(h));
        h.m_246336_(d.getNatalSwordInsightHalf()==101&&NatalSwordTechnique.tier(d)==ItemTier.MID&&d.hasSpell(Spell.NATAL_SWORD_RESONANCE),"Old half-point progress crosses tier and grants companion art");
        // A brand-new CultivationData is loaded from the serialized tag. The check passes only if
        // both the insight count and the granted spell are written and read back.
        CultivationData saved=new CultivationData(); saved.deserializeNBT(d.serializeNBT()); h.m_246336_(saved.getNatalSwordInsightHalf()==101&&saved.hasSpell(Spell.NATAL_SWORD_RESONANCE),"Save/load retains progress and granted spell");
        // An item is placed in equipment slot 12 and bound as the natal treasure. The hit on the
        // husk is then credited with false as its last argument.
        d.setEquipmentSlotCopy(12,new ItemStack(Items.f_42383_)); NatalSwordBondService.bind(p,d,d.getNatalTreasure(),h.m_177100_().m_46467_()); Husk husk=h.m_177176_(EntityType.f_20458_,new BlockPos(8,3,8)); TalismanFixtureLifecycle.track(h,husk); NatalSwordBondService.creditHit(p,husk,false);
        // The count must still be 101 after that hit, so only kills add technique experience.
        h.m_246336_(d.getNatalSwordInsightHalf()==101,"Nonlethal hit cannot grant technique experience"); pass(h,"natal1654progresspersistsandtierunlocks");
    }
    @GameTest(m_177046_="sect_cleanup_empty",m_177043_="natal1654",m_177042_=60)
    public static void natal1654TailClearanceAllDirectionsAndBlades(GameTestHelper h){
        // This offset for a demon with the Qingqiu fox bloodline is reused below as the shift
        // checked at every facing and slot.
        double extra=NatalSwordDockPose.extraBack(Race.DEMON,BeastLineage.QINGQIU_FOX.id());
        h.m_246336_(extra>1.0,"Demon fox receives meaningful tail clearance");
        // The overload taking false and 3.3 must give more than 9, so clearance grows with the
        // body size passed in.
        h.m_246336_(NatalSwordDockPose.extraBack(Race.DEMON,BeastLineage.QINGQIU_FOX.id(),false,3.3)>9.0,"Large beast form clearance scales with actual synchronized body size");
        // Every race other than demon, and any demon with another bloodline, must get exactly 0,
        // keeping the dock unchanged for them.
        for(Race r:Race.values()) if(r!=Race.DEMON) h.m_246336_(NatalSwordDockPose.extraBack(r,BeastLineage.QINGQIU_FOX.id())==0,"Other races retain exact original dock");
        h.m_246336_(NatalSwordDockPose.extraBack(Race.DEMON,"xuan_gui")==0,"Other demon bloodlines unchanged");
        // At yaw 0, 90, 180 and 270 and each of 5 slots, the shifted dock point must match the
        // unshifted one moved against the facing by extra, within 1.0e-12. The back anchor must
        // also equal slot 0 of a one-blade dock with the same shift.
        for(int yaw=0;yaw<360;yaw+=90)for(int index=0;index<5;index++){Vec3 original=NatalSwordChoreography.dockPoint(Vec3.f_82478_,yaw,index,5,false),moved=NatalSwordChoreography.dockPoint(Vec3.f_82478_,yaw,index,5,false,extra),expected=original.m_82546_(NatalSwordChoreography.forward(yaw).m_82490_(extra)); h.m_246336_(moved.m_82557_(expected)<1.0e-12,"Only backward translation at every facing/slot");h.m_246336_(NatalSwordChoreography.backAnchor(Vec3.f_82478_,yaw,extra).m_82557_(NatalSwordChoreography.dockPoint(Vec3.f_82478_,yaw,0,1,false,extra))<1.0e-12,"Departure and return use the same dock geometry");}
        pass(h,"natal1654tailclearancealldirectionsandblades");
    }
}
