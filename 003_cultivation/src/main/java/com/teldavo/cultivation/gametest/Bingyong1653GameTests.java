/*
 * Game tests for the Bingyong summoning tokens and soldiers, all run in the "sect_cleanup_empty"
 * template. Each test first calls owner to purge the area, lay a floor and spawn an owner pig,
 * then acts through BingyongHandler.launch, item use or direct spawning via unit. Each test then
 * checks the outcome with BingyongSquad.units, which returns the soldiers tied to an owner's UUID.
 * Every spawned entity is handed to TalismanFixtureLifecycle.track so the fixture can clean it up,
 * and pass logs a marker line before the test succeeds.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.summon.BingyongEntity;
import com.teldavo.cultivation.entity.summon.BingyongSquad;
import com.teldavo.cultivation.event.BingyongHandler;
import com.teldavo.cultivation.item.BingyongItem;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * Tests register under the mod's namespace, and prefixing is switched off, so the template name
 * "sect_cleanup_empty" is used exactly as written rather than prefixed with this class's name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Bingyong1653GameTests {
    // Builds a 25x25 stone floor with clear air above and spawns an AI-less, invulnerable owner pig at its centre.
    private static Pig owner(GameTestHelper h) {
        // Runs before any block or entity is placed, so the purge cannot remove the owner or the
        // floor built below.
        GameTestEntityIsolationHooks.purgeFixture(h);
        for (int x = 0; x < 25; x++) for (int z = 0; z < 25; z++) {
            h.m_177245_(new BlockPos(x,1,z), Blocks.f_50069_);
            // The air column spans y 2 to 13, twelve layers, which caps how high the wall tests
            // can build and throw.
            for (int y = 2; y < 14; y++) h.m_177245_(new BlockPos(x,y,z), Blocks.f_50016_);
        }
        // (12,2,12) is the centre of the 25-by-25 floor and stands on the stone laid at y 1.
        Pig p = h.m_177176_(EntityType.f_20510_, new BlockPos(12,2,12));
        p.m_21557_(true); p.m_20331_(true); TalismanFixtureLifecycle.track(h, p); return p;
    }
    /**
     * Picks the first registered BingyongItem whose winged flag matches and whose realm is
     * GOLDEN_CORE; orElseThrow fails the test if none is registered. The count of 2 matters: later
     * checks expect 2 left after an ordinary drop and 1 after a successful use.
     */
    private static ItemStack token(boolean wing) {
        return new ItemStack(ModItems.BINGYONG_ITEMS.stream().map(RegistryObject::get).filter(x -> x instanceof BingyongItem b && b.winged()==wing && b.realm()==Realm.GOLDEN_CORE).findFirst().orElseThrow(), 2);
    }
    private static BingyongEntity unit(GameTestHelper h, Pig p, boolean wing, Vec3 at) {
        // The winged flag chooses between the two entity types, so callers get a winged or ground
        // soldier to match the token kind.
        BingyongEntity b = (wing ? ModEntities.XIANJIN_BINGYONG_WINGED : ModEntities.XIANJIN_BINGYONG).get().m_20615_(h.m_177100_());
        // The soldier is tracked before it is added to the level, so cleanup still knows about it
        // if the admission assertion on the next line fails.
        b.m_146884_(at); b.configure(p, Realm.GOLDEN_CORE); TalismanFixtureLifecycle.track(h, b);
        h.m_246336_(h.m_177100_().m_7967_(b), "Soldier admitted"); return b;
    }
    private static void pass(GameTestHelper h, String name) {
        // The "VERIFIED_TEST_PASS" marker is logged before the success call, so the log names each
        // test that reached its end.
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name); h.m_177412_();
    }
    @GameTest(m_177046_="sect_cleanup_empty", m_177043_="bingyong1653", m_177042_=100)
    public static void bingyong1653OrdinaryDropStaysItem(GameTestHelper h) {
        // The drop point is 4 blocks along x and 2 above the owner, so the item must fall before
        // it touches the floor.
        Pig p = owner(h); Vec3 at=p.m_20182_().m_82520_(4,2,0);
        ItemEntity item=new ItemEntity(h.m_177100_(),at.f_82479_,at.f_82480_,at.f_82481_, token(false));
        // Only the "deliberate_bingyong_owner" tag is set, not the "right_click_bingyong_owner"
        // tag that launch gives, and the test expects this item to stay a plain pickup.
        item.getPersistentData().m_128362_("teldavo_cultivation:deliberate_bingyong_owner",p.m_20148_()); TalismanFixtureLifecycle.track(h,item); h.m_177100_().m_7967_(item);
        // By the 60 delay the item must be alive, resting on the floor and still holding both
        // tokens, and no soldier may exist for the pig.
        h.m_177306_(60,()->{h.m_246336_(item.m_6084_()&&item.m_20096_()&&item.m_32055_().m_41613_()==2,"Legacy/Q drop remains two collectible tokens after actual floor impact");h.m_246336_(BingyongSquad.units(h.m_177100_(),p.m_20148_()).isEmpty(),"Ordinary dropped item cannot summon");pass(h,"bingyong1653ordinarydropstaysitem");});
    }
    @GameTest(m_177046_="sect_cleanup_empty", m_177043_="bingyong1653", m_177042_=120)
    public static void bingyong1653ThrowWaitsForSolidImpact(GameTestHelper h) {
        // The owner is lifted 7 blocks, so the launched token starts well above the floor.
        Pig p=owner(h); p.m_146884_(p.m_20182_().m_82520_(0,7,0)); p.m_20242_(true); p.m_146926_(-40);
        h.m_246336_(BingyongHandler.launch(h.m_177100_(),p,token(true)),"Air throw admitted");
        // The launched token is found by its "right_click_bingyong_owner" tag within 3 blocks of
        // the owner's box; orElseThrow fails the test if launch spawned none.
        ItemEntity thrown=h.m_177100_().m_45976_(ItemEntity.class,p.m_20191_().m_82400_(3)).stream().filter(i->i.getPersistentData().m_128403_("teldavo_cultivation:right_click_bingyong_owner")).findFirst().orElseThrow(); TalismanFixtureLifecycle.track(h,thrown);
        // An upward push of 0.15 keeps the token airborne a little longer, so the check at delay 8
        // catches any summon that fires before impact.
        thrown.m_20334_(0,0.15,0); h.m_177306_(8,()->h.m_246336_(thrown.m_6084_()&&BingyongSquad.units(h.m_177100_(),p.m_20148_()).isEmpty(),"Flying token cannot materialize early"));
        // Soldiers are tracked before the assertion so they are cleaned up even if it fails;
        // exactly one winged soldier and a removed token are required.
        h.m_177306_(55,()->{List<BingyongEntity> units=BingyongSquad.units(h.m_177100_(),p.m_20148_());units.forEach(b->TalismanFixtureLifecycle.track(h,b));h.m_246336_(thrown.m_213877_()&&units.size()==1&&units.get(0).winged(),"Physical floor contact consumes exactly one launched token and summons correct owned soldier");pass(h,"bingyong1653throwwaitsforsolidimpact");});
    }
    @GameTest(m_177046_="sect_cleanup_empty", m_177043_="bingyong1653")
    public static void bingyong1653BlockUseConsumesOnlySuccess(GameTestHelper h) {
        // The player stands at (3,2,3) holding a two-count ground token, away from the clicked
        // block at (8,1,8).
        owner(h); ServerPlayer player=MirrorWaterCloneGameTestFixtures.fakePlayer(h,h.m_177100_(),UUID.randomUUID().toString(),"BingyongUse",new BlockPos(3,2,3),0.0F);TalismanFixtureLifecycle.track(h,player);ItemStack stack=token(false);player.m_21008_(InteractionHand.MAIN_HAND,stack);
        // The hit point is the centre of the floor block raised 0.5, which is the middle of its
        // top face, with UP as the clicked side.
        BlockPos block=h.m_177449_(new BlockPos(8,1,8)); UseOnContext context=new UseOnContext(player,InteractionHand.MAIN_HAND,new BlockHitResult(net.minecraft.world.phys.Vec3.m_82512_(block).m_82520_(0,.5,0),Direction.UP,block,false));
        // The soldier must stand within a squared distance of 0.001 (about 0.03 blocks) of the
        // bottom centre of the block above the clicked one.
        h.m_246336_(stack.m_41661_(context).m_19077_()&&stack.m_41613_()==1,"Block right-click immediately summons and consumes one"); List<BingyongEntity> units=BingyongSquad.units(h.m_177100_(),player.m_20148_());units.forEach(b->TalismanFixtureLifecycle.track(h,b));h.m_246336_(units.size()==1&&units.get(0).m_20182_().m_82557_(net.minecraft.world.phys.Vec3.m_82539_(block.m_7494_()))<.001,"Exact clicked top, correct owner");
        // The same context is reused, so the top is now taken by the first soldier; the use must
        // fail and leave the count at 1.
        h.m_246336_(!stack.m_41661_(context).m_19077_()&&stack.m_41613_()==1,"Occupied top rejects without loss or air throw"); pass(h,"bingyong1653blockuseconsumesonlysuccess");
    }
    @GameTest(m_177046_="sect_cleanup_empty", m_177043_="bingyong1653", m_177042_=60)
    public static void bingyong1653GroundTokenSummonsAtHighWall(GameTestHelper h) {
        Pig p=owner(h); p.m_146884_(p.m_20182_().m_82520_(0,7,0)); p.m_20242_(true); p.m_146922_(0); p.m_146926_(0);
        // The wall at z 18 spans x 5 to 20 and rises to y 13, the top of the cleared air, so a
        // throw toward it cannot clear it.
        for(int x=5;x<=20;x++) for(int y=2;y<=13;y++) h.m_177245_(new BlockPos(x,y,18),Blocks.f_50069_);
        h.m_246336_(BingyongHandler.launch(h.m_177100_(),p,token(false)),"Ground token is thrown toward high wall");
        ItemEntity thrown=h.m_177100_().m_45976_(ItemEntity.class,p.m_20191_().m_82400_(3)).stream().filter(i->i.getPersistentData().m_128403_("teldavo_cultivation:right_click_bingyong_owner")).findFirst().orElseThrow(); TalismanFixtureLifecycle.track(h,thrown);
        // The soldier's height must exceed relative y 4, above the floor top at y 2, showing it
        // appeared on wall contact rather than after landing.
        h.m_177306_(10,()->{List<BingyongEntity> units=BingyongSquad.units(h.m_177100_(),p.m_20148_());units.forEach(b->TalismanFixtureLifecycle.track(h,b));h.m_246336_(thrown.m_213877_()&&units.size()==1&&!units.get(0).winged(),"First solid wall contact summons the ground soldier immediately");h.m_246336_(units.get(0).m_20186_()>h.m_177449_(new BlockPos(0,4,0)).m_123342_(),"Summon happens in the air before token or soldier reaches the floor");pass(h,"bingyong1653groundtokensummonsathighwall");});
    }
    @GameTest(m_177046_="sect_cleanup_empty", m_177043_="bingyong1653", m_177042_=240)
    public static void bingyong1653AutonomousSplitAndRecall(GameTestHelper h) {
        // Four winged soldiers are spread 4 blocks apart at x offsets -6, -2, 2 and 6, all 4
        // blocks above and 4 blocks behind the owner.
        Pig p=owner(h); ArrayList<BingyongEntity> units=new ArrayList<>(); for(int i=0;i<4;i++)units.add(unit(h,p,true,p.m_20182_().m_82520_(-6+i*4,4,-4)));
        // Two zombies stand at x 5 and 19 on the far row z 21, each raised to 10000 health so
        // melee hits show as lost health without killing them.
        ArrayList<Zombie> enemies=new ArrayList<>(); for(int i=0;i<2;i++){Zombie z=h.m_177176_(EntityType.f_20501_,new BlockPos(5+i*14,2,21));z.m_21557_(true);z.m_8061_(EquipmentSlot.HEAD,new ItemStack(Items.f_42480_));z.m_21051_(Attributes.f_22276_).m_22100_(10000);z.m_21153_(10000);TalismanFixtureLifecycle.track(h,z);enemies.add(z);}
        // At delay 70 exactly two soldiers must hold targets and those targets must differ,
        // leaving the other two without one.
        h.m_177306_(70,()->{List<LivingEntity> targets=units.stream().map(Mob::m_5448_).filter(Objects::nonNull).toList();h.m_246336_(targets.size()==2&&new HashSet<>(targets).size()==2,"Two independent sorties select different ambient hostiles; two remain to guard");});
        // Once damage is confirmed both zombies are removed, which sets up the release check at
        // delay 215.
        h.m_177306_(170,()->{h.m_246336_(enemies.stream().allMatch(e->e.m_21223_()<10000),"Both sorties reach enemies and land real melee damage");enemies.forEach(Entity::m_146870_);});
        h.m_177306_(215,()->{h.m_246336_(units.stream().allMatch(b->b.m_5448_()==null),"All soldiers release dead targets and resume guarding");pass(h,"bingyong1653autonomoussplitandrecall");});
    }
    @GameTest(m_177046_="sect_cleanup_empty", m_177043_="bingyong1653", m_177042_=260)
    public static void bingyong1653FlightRoutesAroundWall(GameTestHelper h) {
        // The soldier starts 9 blocks from the owner along z, at relative z 3, with the owner and
        // the wall between it and the owner's spot at z 12.
        Pig p=owner(h); p.m_146884_(p.m_20182_().m_82520_(0,5,0)); p.m_20242_(true); BingyongEntity b=unit(h,p,true,p.m_20182_().m_82520_(0,0,-9)); b.command(2,null,p.m_20182_());
        for(int x=8;x<=16;x++)for(int y=2;y<=10;y++)h.m_177245_(new BlockPos(x,y,9),Blocks.f_50069_);
        // One-element arrays let the per-tick lambda update the previous position and the crossing
        // flag.
        Vec3[] previous={b.m_20182_()}; boolean[] wentAround={false};
        // Each tick this checks that the soldier has no collision with the wall, using its box
        // grown by 0.01, and moves under 0.8 blocks since the last tick. Passing beyond the wall's
        // far face at z 10 sets the crossing flag. Every 20 ticks a route line is logged for
        // diagnosis.
        h.m_177423_(()->{if(b.m_213877_())return;if(b.f_19797_%20==0)TeldavoCultivationMod.LOGGER.info("BINGYONG_ROUTE age={} relative={} velocity={} path={} nav={}",b.f_19797_,b.m_20182_().m_82546_(p.m_20182_()),b.m_20184_(),b.m_21573_().m_26570_(),b.m_21573_().getClass().getSimpleName());h.m_246336_(h.m_177100_().m_45756_(b,b.m_20191_().m_82406_(.01)),"Independent flight never penetrates wall");h.m_246336_(b.m_20182_().m_82554_(previous[0])<.8,"Flight stays bounded per tick without teleporting");previous[0]=b.m_20182_();if(b.m_20189_()>h.m_177449_(new BlockPos(0,0,9)).m_123343_()+1)wentAround[0]=true;});
        // A squared distance under 45 means the soldier ended within about 6.7 blocks of the
        // owner.
        h.m_177306_(230,()->{h.m_246336_(wentAround[0]&&b.m_20280_(p)<45,"A real navigation route crosses beyond wall and returns near owner");pass(h,"bingyong1653flightroutesaroundwall");});
    }
}
