/*
 * Exercises the Meng Po NPC loadout and its staff rules through game tests that drive real entity,
 * NBT and event code. Each test builds a fresh NPC or fake players in the shared empty template
 * and checks the results through the helper. The spawn, save and item-count helpers give every
 * test the same authored loadout. Staff bonuses are recalculated when MengPoStaffRules.refresh is
 * called, so tests that change slots call it before reading pools. Mobs that must really tick are
 * registered with the fixture lifecycle and isolation hooks before they join the level, and each
 * test logs a VERIFIED_TEST_PASS marker once its checks hold.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.ArtifactGradeData;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.mengpo.MengPoStaffRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.WeaponBonusHelper;
import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.UnbreakableShieldOrbitHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MengPoLoadout1648GameTests {
    /**
     * Creates the NPC at template-relative (4, 3, 4) and initializes it as a COMMAND spawn; the
     * NPC is not added to the level here, so tests that need real ticks add it themselves.
     */
    private static MengPoEntity spawn(GameTestHelper h) {
        MengPoEntity npc = (MengPoEntity) ((EntityType) ModEntities.MENG_PO.get()).m_20615_(h.m_177100_());
        npc.m_20035_(h.m_177449_(new BlockPos(4, 3, 4)), 0.0F, 0.0F);
        npc.m_6518_(h.m_177100_(), h.m_177100_().m_6436_(npc.m_20183_()), MobSpawnType.COMMAND, null, null);
        return npc;
    }

    /**
     * Logs the marker with the lowercase test id, then marks the test as succeeded.
     */
    private static void pass(GameTestHelper h, String id) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", id);
        h.m_177412_();
    }

    /**
     * Writes the NPC into a fresh tag; the reload tests load such a tag into a new entity and
     * compare the two.
     */
    private static CompoundTag save(MengPoEntity npc) {
        CompoundTag tag = new CompoundTag();
        npc.m_20240_(tag);
        return tag;
    }

    /**
     * Sums stack counts over every inventory slot, so the result is the total number of items, not
     * the number of used slots; empty slots add nothing.
     */
    private static int items(MengPoEntity npc) {
        int count = 0;
        for (int i = 0; i < npc.m_35311_().m_6643_(); i++) count += npc.m_35311_().m_8020_(i).m_41613_();
        return count;
    }

    /**
     * Checks the authored role right after spawn: peak quasi-saint realm, nine arts with the named
     * main art first, 18 spells, all four treasure and accessory slots filled, full armor,
     * attribute floors and exactly 224 stocked items.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1648")
    public static void mengpo1648FullRoleAndQuasiSaintAllocation(GameTestHelper h) {
        MengPoEntity npc = spawn(h);
        h.m_246336_(npc.getRealm() == Realm.QUASI_SAINT && npc.getSubStage() == SubStage.PEAK, "Authored quasi saint peak");
        h.m_246336_(npc.getEquippedTechniqueIds().size() == 9 && npc.getEquippedTechniqueIds().get(0)
                .equals("eight_nine_mysterious_art"), "Nine active arts with Eight Nine main");
        h.m_246336_(npc.getSpellIds().size() == 18, "Exclusive and support knowledge");
        for (int i = 0; i < 4; i++) {
            h.m_246336_(!npc.getCultivationTreasureSlot(i).m_41619_()
                    && !npc.getCultivationAccessorySlot(i).m_41619_(), "Full formal slot " + i);
        }
        for (ItemStack armor : npc.m_6168_()) h.m_246336_(!armor.m_41619_(), "Full Guiyuan armor");
        // The automatic per-stat allocation for peak quasi-saint is the floor; authored attribute
        // values may exceed it but must never fall below it.
        int auto = CultivationData.computeAutomaticZhenyuanAttrPerStat(Realm.QUASI_SAINT, SubStage.PEAK);
        for (int value : npc.getZhenyuanAttrs()) {
            h.m_246336_(value >= auto, "Normal realm allocation floor");
        }
        h.m_246336_(items(npc) == 224, "Real one-time stock");
        pass(h, "mengpo1648fullroleandquasisaintallocation");
    }

    /**
     * Verifies that the staff bonus comes only from formal slots and is applied once, however many
     * copies are equipped.
     */
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1648")
    public static void mengpo1648StaffSlotsAreRealAndDoNotStack(GameTestHelper h) {
        MengPoEntity npc = spawn(h);
        // Max HP and max Qi with the single authored staff equipped serve as the baseline for
        // every check below.
        float hp = npc.m_21233_();
        long qi = npc.getMaxQi();
        // The authored merit grade must survive a plain ItemStack copy.
        ItemStack staff = npc.getCultivationTreasureSlot(0).m_41777_();
        h.m_246336_(ArtifactGradeData.grade(staff) == CultivationGrade.ACQUIRED_MERIT_SUPREME_ARTIFACT,
                "Intrinsic merit grade survives plain ItemStack creation");
        // Putting a second copy in slot 1 and refreshing must leave both pools exactly at the
        // baseline, so a duplicate staff does not multiply again.
        npc.trySetCultivationEquipmentSlot(1, staff.m_41777_());
        MengPoStaffRules.refresh(npc);
        h.m_246336_(npc.m_21233_() == hp && npc.getMaxQi() == qi, "Multiple formal copies do not stack");
        // With both formal slots empty and the staff only in the inventory, the bonus must go; the
        // check reverses the 2.5 multiplier, e.g. a 500 HP baseline should drop to 200, and 200 ×
        // 2.5 lies within 1 HP of 500, with 3 points allowed for Qi rounding.
        npc.trySetCultivationEquipmentSlot(0, ItemStack.f_41583_);
        npc.trySetCultivationEquipmentSlot(1, ItemStack.f_41583_);
        npc.m_35311_().m_19173_(staff);
        MengPoStaffRules.refresh(npc);
        h.m_246336_(Math.abs(npc.m_21233_() * 2.5 - hp) < 1.0
                && Math.abs(npc.getMaxQi() * 2.5 - qi) < 3.0, "Backpack cannot retain formal bonuses");
        // The staff must also be absent from the random weapon pool for the IMMORTAL tier.
        h.m_246336_(!CultivationRandomPools.weaponsForTier(ItemTier.IMMORTAL)
                .contains(ModItems.MENG_PO_STAFF.get()), "Higher merit weapon outside five-tier pool");
        pass(h, "mengpo1648staffslotsarerealanddonotstack");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1648")
    public static void mengpo1648WoundedSaveReloadKeepsActualBars(GameTestHelper h) {
        MengPoEntity npc = spawn(h);
        // Health goes to 37% of max, e.g. 185 of 500, and a third of current Qi is spent with
        // integer division (900 becomes 600), so a reload that restored full bars would be caught.
        npc.m_21153_(npc.m_21233_() * 0.37F);
        npc.deductQi(npc.getCurrentQi() / 3L);
        CompoundTag before = save(npc);
        // Three generations: each copy is compared with the original NPC and then saved again as
        // the next source, so any drift per reload would build up and fail the tolerances.
        for (int i = 0; i < 3; i++) {
            MengPoEntity copy = (MengPoEntity) ((EntityType) ModEntities.MENG_PO.get()).m_20615_(h.m_177100_());
            copy.m_20258_(before);
            h.m_246336_(Math.abs(copy.m_21233_() - npc.m_21233_()) < 1.0F,
                    "Reload restores transient HP modifiers");
            h.m_246336_(Math.abs(copy.m_21223_() - npc.m_21223_()) < 1.0F,
                    "Reload does not heal or truncate wounds");
            h.m_246336_(copy.getCurrentQi() == npc.getCurrentQi()
                    && copy.getMaxQi() == npc.getMaxQi(), "Reload keeps Qi numerator and denominator");
            h.m_246336_(items(copy) == items(npc)
                            && copy.getEquippedTechniqueIds().equals(npc.getEquippedTechniqueIds()),
                    "Reload preserves property and all nine arts");
            before = save(copy);
        }
        pass(h, "mengpo1648woundedsavereloadkeepsactualbars");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1648", m_177042_ = 100)
    public static void mengpo1648LegacyUpgradeOnlyOnceOnRealTick(GameTestHelper h) {
        MengPoEntity original = spawn(h);
        CompoundTag old = save(original);
        old.m_128473_("MengPoLoadoutRevision");
        MengPoEntity npc = (MengPoEntity) ((EntityType) ModEntities.MENG_PO.get()).m_20615_(h.m_177100_());
        npc.m_20258_(old);
        // Three items added before any tick must still be present after migration.
        npc.m_35311_().m_19173_(new ItemStack(Items.f_42415_, 3));
        TalismanFixtureLifecycle.track(h, npc);
        GameTestEntityIsolationHooks.markFixture(h, npc, "teldavo_gametest:mengpo1648");
        // The NPC joins the level and starts ticking only after it has been tracked and marked.
        h.m_177100_().m_7967_(npc);
        // After three ticks the saved tag must carry revision 1 and still hold the three items,
        // and a reload of that tag must have the same item total, so the stock cannot be granted
        // twice.
        h.m_177306_(3L, () -> {
            CompoundTag saved = save(npc);
            h.m_246336_(saved.m_128451_("MengPoLoadoutRevision") == 1, "Actual tick commits migration receipt");
            h.m_246336_(npc.m_35311_().m_18947_(Items.f_42415_) == 3, "Migration conserves prior gift");
            MengPoEntity copy = (MengPoEntity) ((EntityType) ModEntities.MENG_PO.get()).m_20615_(h.m_177100_());
            copy.m_20258_(saved);
            h.m_246336_(items(copy) == items(npc), "Saved migration cannot restock on reload");
            h.m_246336_(copy.getCultivationTreasureSlot(0).m_150930_(ModItems.MENG_PO_STAFF.get()),
                    "Staff equipped in formal weapon slot");
            pass(h, "mengpo1648legacyupgradeonlyonceonrealtick");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1648")
    public static void mengpo1648PlayerFormalStaffSharesPoolsAndCleanup(GameTestHelper h) {
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(h, h.m_177100_(),
                "16480000-0000-0000-0000-000000000001", "Merit1648", new BlockPos(4, 3, 4), 0.0F);
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(h, player, 0L);
        TalismanFixtureLifecycle.track(h, player);
        // Soul state is switched off before the baseline Qi is read.
        data.setSoulState(false);
        long before = data.getMaxQi();
        data.setEquipmentSlot(0, new ItemStack((ItemLike) ModItems.MENG_PO_STAFF.get()));
        MengPoStaffRules.refresh(player);
        // Expected Qi is rounded to a whole value: a baseline of 1001 expects 2503, because 2502.5
        // rounds up.
        h.m_246336_(data.getMaxQi() == Math.round(before * 2.5),
                "Player receives same formal pool multiplier");
        // A reloaded copy must keep the wounded HP, and another held weapon
        // must not replace the active staff's bonus.
        player.m_21153_(player.m_21233_() * 0.37F);
        // The wounded player is saved and loaded into a second fake player at a different
        // position; health and max health must match within 0.01 before any equipment tick has
        // run.
        CompoundTag saved = new CompoundTag();
        player.m_20240_(saved);
        ServerPlayer copy = FrostMirrorArmorGameTestFixtures.fakePlayer(h, h.m_177100_(),
                "16480000-0000-0000-0000-000000000003", "Reload1648", new BlockPos(8, 3, 4), 0.0F);
        TalismanFixtureLifecycle.track(h, copy);
        copy.m_20258_(saved);
        h.m_246336_(Math.abs(copy.m_21223_() - player.m_21223_()) < 0.01F
                        && Math.abs(copy.m_21233_() - player.m_21233_()) < 0.01F,
                "Player NBT load keeps injured HP before first equipment tick");
        // A sword in the main hand must neither replace nor stack with the staff, so the Earth
        // Suppression spell multiplier stays exactly 2.0.
        player.m_21008_(InteractionHand.MAIN_HAND,
                new ItemStack((ItemLike) ModItems.XUAN_IRON_SWORD_LOW.get()));
        h.m_246336_(WeaponBonusHelper
                        .spellDamageMultiplier(player, Spell.EARTH_SUPPRESSION)
                        == 2.0,
                "Formal staff bonus survives another held weapon without stacking");
        // At intensity 0 the Qi bonus must vanish without a refresh; intensity goes back to 100
        // before the staff is removed, so the last check tests removal alone.
        data.setBonusCategoryIntensity(CultivationBonusCategory.MAX_QI, 0);
        h.m_246336_(data.getMaxQi() == before, "Staff respects zero Qi bonus intensity");
        data.setBonusCategoryIntensity(CultivationBonusCategory.MAX_QI, 100);
        data.setEquipmentSlot(0, ItemStack.f_41583_);
        MengPoStaffRules.refresh(player);
        h.m_246336_(data.getMaxQi() == before, "Removing player staff clears pool bonus");
        pass(h, "mengpo1648playerformalstaffsharespoolsandcleanup");
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1648", m_177042_ = 160)
    public static void mengpo1648AbsorbedHitProducesRealRetaliation(GameTestHelper h) {
        MengPoEntity npc = spawn(h);
        // The golem is placed 7 blocks from the NPC along the z axis.
        IronGolem enemy = EntityType.f_20460_.m_20615_(h.m_177100_());
        enemy.m_20219_(npc.m_20182_().m_82520_(0.0, 0.0, 7.0));
        // Keep both mobs still so the contact stays deterministic.
        enemy.m_21557_(true); enemy.m_20242_(true); enemy.m_20331_(true); npc.m_20242_(true);
        // Track and isolate both fixtures before adding them to the level.
        for (PathfinderMob entity : List.of(npc, enemy)) {
            TalismanFixtureLifecycle.track(h, entity);
            GameTestEntityIsolationHooks.markFixture(h, entity, "teldavo_gametest:mengpo1648");
            h.m_177100_().m_7967_(entity);
        }
        // One point of damage from the golem; the return value of the hit is not checked, only
        // that pursuit starts.
        npc.m_6469_(npc.m_269291_().m_269333_(enemy), 1.0F);
        h.m_246336_(enemy.m_20148_().equals(npc.pursuedTargetId()),
                "Successful shield/dodge must retain attacker even without HP loss");
        // The failure message lists tick count, removal and load states, target, pursuit and
        // persistent data, so a missing power entity within 90 blocks can be diagnosed.
        h.m_177361_(() -> {
            h.m_246336_(!h.m_177100_().m_6443_(MengPoPowerEntity.class,
                    npc.m_20191_().m_82400_(90.0),
                    p -> p.owner() == npc).isEmpty(), "Real entity ticks must commit authored attack power; "
                    + "ticks=" + npc.f_19797_ + " removed=" + npc.m_213877_()
                    + " enemyRemoved=" + enemy.m_213877_()
                    + " enemyLoaded=" + (h.m_177100_().m_8791_(enemy.m_20148_()) == enemy)
                    + " target=" + npc.m_5448_() + " pursuit=" + npc.pursuedTargetId()
                    + " data=" + npc.getPersistentData());
            // Track every attack projectile owned by the NPC for cleanup.
            for (MengPoPowerEntity power : h.m_177100_().m_6443_(MengPoPowerEntity.class,
                    npc.m_20191_().m_82400_(90.0), p -> p.owner() == npc)) {
                TalismanFixtureLifecycle.track(h, power);
            }
            // End the pursuit once its result has been verified.
            npc.completePursuit();
            // This test logs the pass marker directly instead of going through pass.
            TeldavoCultivationMod.LOGGER.info(
                    "VERIFIED_TEST_PASS mengpo1648absorbedhitproducesrealretaliation");
        });
    }

    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "mengpo1648")
    public static void mengpo1648OrbitDefenseNotifiesButRejectsCreative(GameTestHelper h) {
        MengPoEntity npc = spawn(h);
        ServerPlayer player = FrostMirrorArmorGameTestFixtures.fakePlayer(h, h.m_177100_(),
                "16480000-0000-0000-0000-000000000002", "Defend1648", new BlockPos(4, 3, 8), 0.0F);
        FrostMirrorArmorGameTestFixtures.preparePlayer(h, player, 0L);
        TalismanFixtureLifecycle.track(h, player);
        // Activation uses treasure slot 2 and must report success before the hit is sent.
        h.m_246336_(UnbreakableShieldOrbitHandler.activate(h.m_177100_(), npc,
                npc.getCultivationTreasureSlot(2)), "Real formal shield activation");
        // Drive the real attack hook once, then call the interception notifier
        // directly; the fourth harmless player contact opens pursuit.
        LivingAttackEvent hit = new LivingAttackEvent(npc,
                npc.m_269291_().m_269075_(player), 1.0F);
        UnbreakableShieldOrbitHandler.onLivingAttack(hit);
        // The shield must cancel the event, yet a single contact must not set a pursuit target.
        h.m_246336_(hit.isCanceled() && npc.pursuedTargetId() == null,
                "First harmless player contact is tolerated");
        for (int i = 0; i < 3; i++) {
            SectCombatHandler.notifyEquipmentInterception(npc,
                    npc.m_269291_().m_269075_(player));
        }
        h.m_246336_(player.m_20148_().equals(npc.pursuedTargetId()),
                "Fourth harmless player contact opens pursuit");
        // Pursuit is ended before the player switches to creative, so the next check starts with
        // no target.
        npc.completePursuit();
        player.m_143403_(GameType.CREATIVE);
        SectCombatHandler.notifyEquipmentInterception(npc,
                npc.m_269291_().m_269075_(player));
        h.m_246336_(npc.pursuedTargetId() == null, "Creative contact must not initiate pursuit");
        // Clears the NPC's shield orbit state before the test succeeds.
        UnbreakableShieldOrbitHandler.clear(npc);
        pass(h, "mengpo1648orbitdefensenotifiesbutrejectscreative");
    }
}
