/*
 * Game tests that drive authored combat spells through their real handlers, entities and owner Qi,
 * with each test asserting one behaviour and then finishing. Most tests call owner() to spawn a
 * fixed cultivator caster and add cows or zombies as targets. They then cast through a handler,
 * tick the spawned spell entities by hand instead of waiting on the server, and assert through the
 * helper. Handler state is keyed by the caster, so every test that casts dismisses or releases its
 * controllers and discards its entities in a finally block, keeping later tests in the same batch
 * from seeing stale shields, seals or domains. Tests that only read catalog data or plan
 * compilation spawn nothing.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.FengRenShuBladeEntity;
import com.teldavo.cultivation.entity.FireLotusShieldEntity;
import com.teldavo.cultivation.entity.InkSealEntity;
import com.teldavo.cultivation.entity.YuJianSwordEntity;
import com.teldavo.cultivation.entity.ZhenYueJinZhangEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FengRenShuHandler;
import com.teldavo.cultivation.event.FireLotusShieldHandler;
import com.teldavo.cultivation.event.InkSealHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.YuJianJueHandler;
import com.teldavo.cultivation.event.ZhenYueJinZhangHandler;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Playable authored spell regression through real events, entities, manager ticks, and NBT. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class AuthoredSpells1546GameTests {
    /**
     * Builds the shared caster with a fixed realm, a full pool of 1000 of 1000 combat Qi and
     * automatic targeting turned off, so Qi arithmetic in the tests starts from a known value and
     * nothing else picks targets. The relative block 5,3,5 is converted through the helper, and
     * adding 0.5 on x and z centres the caster on that block. Three rotation values are zeroed so
     * front and rear in the shield tests always map to the same world axis. The fixture is tagged
     * "authored1546" before it is added to the level.
     */
    private static WanderingCultivatorEntity owner(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(helper.m_177100_());
        cultivator.makeEphemeralForGameTest();
        cultivator.m_21557_(true);
        cultivator.disableAutomaticCombatTargetingForGameTest();
        cultivator.setRealmForGameTest(Realm.GOLDEN_CORE);
        cultivator.setCombatQiForGameTest(1000L, 1000L);
        BlockPos spawnPos = helper.m_177449_(new BlockPos(5, 3, 5));
        cultivator.m_6034_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5);
        cultivator.m_146922_(0.0F);
        cultivator.m_146926_(0.0F);
        cultivator.m_5616_(0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, cultivator, "authored1546");
        helper.m_177100_().m_7967_(cultivator);
        return cultivator;
    }

    /**
     * Logs the named pass before finishing the helper. Each test calls this only after its last
     * assertion, so a failed assertion never logs a pass.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("Authored1546 PASS {}", name);
        helper.m_177412_();
    }

    // Spell metadata, glyph-to-spell links and compositions of the authored glyphs.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void catalogAndCompositions(GameTestHelper helper) {
        // Guards metadata the handlers depend on: the ward must be a passive spell and the ink
        // seal must be chargeable, since the seal is cast with a held charge value of 100 in later
        // tests.
        helper.m_246336_(Spell.WARD_DOMAIN.type() == SpellType.PASSIVE
                && Spell.INK_SEAL.chargeable(), "Manual passive and held channel metadata");
        // Each of the five authored glyphs must resolve to a spell link and must compile when
        // followed by the delay and echo modifiers. A glyph that compiles alone but rejects these
        // modifiers fails inside this loop.
        for (ResourceLocation glyph : List.of(TalismanGlyphCatalog.SWORD_RING, TalismanGlyphCatalog.INK_SEAL,
                TalismanGlyphCatalog.FIRE_LOTUS_SHIELD, TalismanGlyphCatalog.WARD_DOMAIN, TalismanGlyphCatalog.WIND_BLADES)) {
            helper.m_246336_(TalismanManifestationSpellLinks.find(glyph).isPresent(), "Same-source knowledge and icon mapping");
            helper.m_246336_(TalismanCompiler.compile(TalismanPlan.current(TalismanUseMode.ACTIVE,
                    List.of(glyph, TalismanGlyphCatalog.DELAY, TalismanGlyphCatalog.ECHO))).isSuccess(), "Delay and repeat must compose");
        }
        // Each spell in this plan is followed by its own modifier: the damage doubler after the
        // sword ring and the duration doubler after the ward. Compilation must succeed with the
        // offensive and support parts mixed in one active plan.
        helper.m_246336_(TalismanCompiler.compile(TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.SWORD_RING, TalismanGlyphCatalog.DAMAGE_X2,
                        TalismanGlyphCatalog.WARD_DOMAIN, TalismanGlyphCatalog.DURATION_X2))).isSuccess(),
                "Mixed offense/support plan uses independent modifiers");
        pass(helper, "catalogAndCompositions");
    }

    // Six front charges and rear bypass.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void lotusSixChargesAndDirection(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        Cow attacker = EntityType.f_20557_.m_20615_(helper.m_177100_());
        // The attacker starts 2 blocks along +z, the side the test treats as the caster's front,
        // because owner() zeroed the caster's rotations.
        attacker.m_146884_(cultivator.m_20182_().m_82520_(0, 0, 2));
        helper.m_177100_().m_7967_(attacker);
        try {
            helper.m_246336_(FireLotusShieldHandler.cast(cultivator), "Shield admission");
            FireLotusShieldEntity shield = FireLotusShieldHandler.active(cultivator);
            // Moves the attacker to z - 2, behind the caster. The block call is expected to return
            // false, and the shield must still hold all six lotuses.
            attacker.m_146884_(cultivator.m_20182_().m_82520_(0, 0, -2));
            helper.m_246336_(!FireLotusShieldHandler.block(cultivator,
                    cultivator.m_269291_().m_269333_(attacker), 1.0F), "Rear attack is not blocked");
            helper.m_246336_(shield.remainingLotuses() == 6, "Rear damage never spends a lotus");
            attacker.m_146884_(cultivator.m_20182_().m_82520_(0, 0, 2));
            // With the attacker back at z + 2, each of six front blocks must succeed. A worked
            // count: 6 lotuses minus 6 blocks leaves 0, and the next assertion requires the shield
            // to be removed at that point, with no extra tick.
            for (int i = 0; i < 6; i++) {
                helper.m_246336_(FireLotusShieldHandler.block(cultivator,
                        cultivator.m_269291_().m_269333_(attacker), 1.0F), "Front attack blocked");
            }
            // Both the entity's removed state and the handler lookup are checked, so a shield that
            // is removed but still registered, or registered but removed, fails.
            helper.m_246336_(shield.m_213877_() && FireLotusShieldHandler.active(cultivator) == null,
                    "Six hits end shield immediately");
            helper.m_246336_(!cultivator.m_21023_(MobEffects.f_19607_),
                    "Owned resistance removed on break");
            pass(helper, "lotusSixChargesAndDirection");
        } finally {
            // Runs whether or not an assertion throws. Dismissing an already broken shield is part
            // of the normal path here, because six blocks already ended it.
            FireLotusShieldHandler.dismiss(cultivator);
            attacker.m_146870_();
            cultivator.m_146870_();
        }
    }

    // Resistance from other sources survives shield dismissal unchanged.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void lotusPreservesExternalResistance(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        try {
            // Applies an outside effect lasting 600 ticks before any shield exists. Dismissing the
            // shield must leave that duration exactly at 600. Because no ticks run between these
            // calls, the duration cannot count down, so any change would come from the handler.
            cultivator.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 600, 0));
            FireLotusShieldHandler.cast(cultivator);
            FireLotusShieldHandler.dismiss(cultivator);
            helper.m_246336_(cultivator.m_21124_(MobEffects.f_19607_).m_19557_() == 600,
                    "Potion source survives dismissal unchanged");
            cultivator.m_21195_(MobEffects.f_19607_);
            // Second case: the effect is cleared first, the shield is cast, and then an 800 tick
            // effect is applied while the shield is up. Dismissal must leave the 800 duration in
            // place, not strip it as if the shield owned it.
            FireLotusShieldHandler.cast(cultivator);
            cultivator.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0));
            FireLotusShieldHandler.dismiss(cultivator);
            helper.m_246336_(cultivator.m_21124_(MobEffects.f_19607_).m_19557_() == 800,
                    "Resistance gained while shielded survives");
            pass(helper, "lotusPreservesExternalResistance");
        } finally {
            FireLotusShieldHandler.dismiss(cultivator);
            cultivator.m_146870_();
        }
    }

    // Captive damage charges the owner and zero Qi clears every index.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void inkDamageDrainsOwnerAndReleases(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        Cow target = EntityType.f_20557_.m_20615_(helper.m_177100_());
        target.m_21557_(true);
        target.m_146884_(cultivator.m_20182_().m_82520_(0, 0, 3));
        helper.m_177100_().m_7967_(target);
        try {
            // Casts with a charge value of 100 on a cow 3 blocks in front. The cow has no AI, so
            // its position only changes through the seal.
            helper.m_246336_(InkSealHandler.cast(cultivator, target, 100), "Seal admission");
            InkSealEntity seal = InkSealHandler.active(cultivator);
            // One seal tick runs before any damage, so the seal has gone through an update before
            // Qi is read.
            seal.m_8119_();
            long before = cultivator.getCurrentQi();
            // Damage from the captive to the seal must be accepted and must come out of the
            // owner's Qi one for one. Worked example: 1000 Qi before, 7 damage, 993 after.
            helper.m_246336_(seal.m_6469_(cultivator.m_269291_().m_269333_(target), 7.0F), "Captive can damage cage");
            helper.m_246336_(cultivator.getCurrentQi() == before - 7L,
                    "Damage charges the seal owner, not the captive");
            // 100000 damage is far above the owner's 1000 Qi pool. The result must be exactly 0
            // Qi, not a negative value, and the seal must no longer restrain the cow.
            seal.m_6469_(cultivator.m_269291_().m_269333_(target), 100000.0F);
            helper.m_246336_(cultivator.getCurrentQi() == 0L && !InkSealHandler.isSealed(target),
                    "Zero Qi clears every restraint index");
            pass(helper, "inkDamageDrainsOwnerAndReleases");
        } finally {
            // Releasing here also covers the case where the seal already ended itself through zero
            // Qi.
            InkSealHandler.release(cultivator);
            target.m_146870_();
            cultivator.m_146870_();
        }
    }

    // Drag obeys collision and voluntary movement is restrained.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void inkDragStopsAtWalls(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        Cow target = EntityType.f_20557_.m_20615_(helper.m_177100_());
        target.m_21557_(true);
        target.m_146884_(cultivator.m_20182_().m_82520_(0, 0, 3));
        helper.m_177100_().m_7967_(target);
        try {
            Vec3 start = target.m_20182_();
            // Places four blocks stacked from the target's y upward, one block along +x of its
            // start. This forms a wall 4 blocks high in the path the drag will try to take.
            for (int y = 0; y < 4; y++) {
                helper.m_177100_().m_7731_(BlockPos.m_274446_(start.m_82520_(1, y, 0)), Blocks.f_50069_.m_49966_(), 3);
            }
            helper.m_246336_(InkSealHandler.cast(cultivator, target, 100), "Seal admission");
            InkSealEntity seal = InkSealHandler.active(cultivator);
            seal.m_8119_();
            // Moving the caster 2 blocks along +x and ticking the seal tries to drag the target
            // through the wall. The target's x must stay below start + 1, the wall's column.
            cultivator.m_146884_(cultivator.m_20182_().m_82520_(2, 0, 0));
            seal.m_8119_();
            helper.m_246336_(target.m_20185_() < start.f_82479_ + 1.0, "Vanilla collision prevents wall dragging");
            Vec3 held = target.m_20182_();
            // Pushes the target 2 blocks along z as if it tried to walk away, then asks the seal
            // to hold it. The comparison against 0.001 allows float rounding but requires the
            // target to be back where it was held.
            target.m_146884_(held.m_82520_(0, 0, 2));
            seal.holdTarget(target);
            helper.m_246336_(target.m_20182_().m_82557_(held) < 0.001, "Voluntary movement is restrained");
            // An explicit release, separate from the finally block, so the test can assert that
            // the target is free right after it.
            InkSealHandler.release(cultivator);
            helper.m_246336_(!InkSealHandler.isSealed(target), "Manual release restores freedom without changing AI");
            pass(helper, "inkDragStopsAtWalls");
        } finally {
            InkSealHandler.release(cultivator);
            target.m_146870_();
            cultivator.m_146870_();
        }
    }

    // Ward ticks apply resistance, regeneration and extra healing, and exclude hostiles.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void wardExcludesHostilesAndHeals(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        Cow cow = EntityType.f_20557_.m_20615_(helper.m_177100_());
        cow.m_21557_(true);
        cow.m_146884_(cultivator.m_20182_().m_82520_(2, 0, 0));
        // The cow starts at 5 health, so the extra healing assertion below has room to show a rise
        // above 5.
        cow.m_21153_(5.0F);
        helper.m_177100_().m_7967_(cow);
        Zombie zombie = EntityType.f_20501_.m_20615_(helper.m_177100_());
        zombie.m_21557_(true);
        zombie.m_146884_(cultivator.m_20182_().m_82520_(-2, 0, 0));
        helper.m_177100_().m_7967_(zombie);
        try {
            helper.m_246336_(ZhenYueJinZhangHandler.cast(cultivator, 100), "Ward admission");
            ZhenYueJinZhangEntity domain = ZhenYueJinZhangHandler.active(cultivator);
            // Forty manual domain ticks stand in for the ward's periodic pulses. Both the cow 2
            // blocks along +x and the zombie 2 blocks along -x are inside the area the domain
            // works on.
            for (int i = 0; i < 40; i++) {
                domain.m_8119_();
            }
            // Amplifiers start at zero, so amplifier 3 is level IV and amplifier 5 is level VI.
            // These assertions read the effect directly, so a missing effect throws instead of
            // returning false.
            helper.m_246336_(cow.m_21124_(MobEffects.f_19606_).m_19564_() == 3, "Resistance IV");
            helper.m_246336_(cow.m_21124_(MobEffects.f_19605_).m_19564_() == 5, "Regeneration VI");
            // Health must end above the starting 5, which checks the percentage heal on top of the
            // regeneration effect.
            helper.m_246336_(cow.m_21223_() > 5.0F, "Additional percentage heal");
            helper.m_246336_(!zombie.m_21023_(MobEffects.f_19605_), "Hostile creatures excluded");
            pass(helper, "wardExcludesHostilesAndHeals");
        } finally {
            ZhenYueJinZhangHandler.dismiss(cultivator);
            cow.m_146870_();
            zombie.m_146870_();
            cultivator.m_146870_();
        }
    }

    // Sword ring needs a held weapon and stops at solid walls.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void swordNeedsWeaponAndStopsAtWall(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        try {
            // The first cast happens with an empty main hand and must be refused. This runs before
            // the wall exists, so the refusal comes from the weapon check alone.
            helper.m_246336_(!YuJianJueHandler.cast(cultivator, 1.0), "No sword means no projectile admission");
            cultivator.m_8061_(EquipmentSlot.MAINHAND, Items.f_42383_.m_7968_());
            // Builds a wall 9 blocks wide (x -4 to 4) and 8 blocks high (y -2 to 5), 5 blocks in
            // front along +z. It covers every path a blade of the ring can take forward.
            for (int x = -4; x <= 4; x++) {
                for (int y = -2; y <= 5; y++) {
                    helper.m_177100_().m_7731_(BlockPos.m_274446_(cultivator.m_20182_().m_82520_(x, y, 5)),
                            Blocks.f_50069_.m_49966_(), 3);
                }
            }
            helper.m_246336_(YuJianJueHandler.cast(cultivator, 1.0), "Held sword admits ring");
            // Collects the blades within 4 blocks of the caster's bounding box right after the
            // cast. Exactly seven are required, one entity per blade.
            List<YuJianSwordEntity> swords = helper.m_177100_().m_45976_(YuJianSwordEntity.class,
                    cultivator.m_20191_().m_82400_(4.0));
            helper.m_246336_(swords.size() == 7, "Seven independent blades");
            // Sixty manual ticks. A blade that is already removed is skipped, so only live blades
            // keep moving.
            for (int tick = 0; tick < 60; tick++) {
                for (YuJianSwordEntity sword : swords) {
                    if (!sword.m_213877_()) {
                        sword.m_8119_();
                    }
                }
            }
            // Every blade must be removed and must have stopped before z + 6, one block past the
            // wall's face at z + 5. A blade that passed through the wall would end further out or
            // still be live.
            helper.m_246336_(swords.stream().allMatch(sword -> sword.m_213877_()
                            && sword.m_20189_() < cultivator.m_20189_() + 6.0),
                    "All blades terminate at solid wall");
            pass(helper, "swordNeedsWeaponAndStopsAtWall");
        } finally {
            cultivator.m_146870_();
        }
    }

    // Wind decomposes into six blades and never continues through a wall.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void windUsesSixCarriersAndWallCollision(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        try {
            // A wider wall than the sword test, 13 by 12 blocks (x -6 to 6, y -3 to 8), at z + 5.
            // It covers the spread of the wind blades.
            for (int x = -6; x <= 6; x++) {
                for (int y = -3; y <= 8; y++) {
                    helper.m_177100_().m_7731_(BlockPos.m_274446_(cultivator.m_20182_().m_82520_(x, y, 5)),
                            Blocks.f_50069_.m_49966_(), 3);
                }
            }
            FengRenShuHandler.cast(cultivator);
            // The search box grows by 5 rather than 4. The cast must produce exactly six blade
            // entities.
            List<FengRenShuBladeEntity> blades = helper.m_177100_().m_45976_(
                    FengRenShuBladeEntity.class, cultivator.m_20191_().m_82400_(5.0));
            helper.m_246336_(blades.size() == 6, "Existing WIND_BLADE now creates six authored carriers");
            // Eighty ticks, more than the sixty used for the swords, with removed blades skipped
            // in the same way.
            for (int tick = 0; tick < 80; tick++) {
                for (FengRenShuBladeEntity blade : blades) {
                    if (!blade.m_213877_()) {
                        blade.m_8119_();
                    }
                }
            }
            helper.m_246336_(blades.stream().allMatch(blade
                            -> blade.m_213877_() && blade.m_20189_() < cultivator.m_20189_() + 6.0),
                    "No blade crosses solid wall");
            pass(helper, "windUsesSixCarriersAndWallCollision");
        } finally {
            cultivator.m_146870_();
        }
    }

    // Each blade has its own ten-tick eligibility window.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void swordIndependentHitCooldown(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        Cow cow = EntityType.f_20557_.m_20615_(helper.m_177100_());
        cow.m_21557_(true);
        // The cow is set up so it starts at 100, the baseline the first assertion compares
        // against, and has enough room for several separate hits.
        cow.m_21051_(Attributes.f_22276_).m_22100_(100.0);
        cow.m_21153_(100.0F);
        helper.m_177100_().m_7967_(cow);
        Vec3 aim = new Vec3(0, 0, 1);
        // Two blades are built directly, both with index 0, the same aim of +z and the same 2.0
        // value, so they follow the same orbit and differ only in their own hit tracking.
        YuJianSwordEntity first = new YuJianSwordEntity(helper.m_177100_(), cultivator, 0, aim, 2.0F);
        YuJianSwordEntity second = new YuJianSwordEntity(helper.m_177100_(), cultivator, 0, aim, 2.0F);
        helper.m_177100_().m_7967_(first);
        helper.m_177100_().m_7967_(second);
        try {
            // Puts the cow at the orbit point for age 1, lowered by 0.4, so the first tick of each
            // blade overlaps it.
            cow.m_146884_(YuJianSwordEntity.orbitPosition(cultivator.m_20182_(), aim, 1, 0).m_82520_(0, -0.4, 0));
            first.m_8119_();
            float once = cow.m_21223_();
            // The second blade hits right after the first, while the cow is still inside the
            // vanilla hurt cooldown. Its health must fall again, which shows each blade's hits are
            // counted apart.
            second.m_8119_();
            helper.m_246336_(once < 100.0F && cow.m_21223_() < once,
                    "Different blades each damage during vanilla hurt cooldown");
            float twice = cow.m_21223_();
            // Moves the cow to each orbit point from age 2 to 10 and ticks only the first blade.
            // Worked window: a hit at age 1 blocks ages 2 to 10, so health must stay at the value
            // after two hits.
            for (int age = 2; age <= 10; age++) {
                cow.m_146884_(YuJianSwordEntity.orbitPosition(cultivator.m_20182_(), aim, age, 0).m_82520_(0, -0.4, 0));
                first.m_8119_();
            }
            helper.m_246336_(cow.m_21223_() == twice, "Same blade cannot repeat within ten ticks");
            // At age 11 the ten-tick window of the first blade has passed, and its next hit must
            // land.
            cow.m_146884_(YuJianSwordEntity.orbitPosition(cultivator.m_20182_(), aim, 11, 0).m_82520_(0, -0.4, 0));
            first.m_8119_();
            helper.m_246336_(cow.m_21223_() < twice, "Same blade becomes eligible after its own cooldown");
            // The sword ring damage source must have neither of the two checked tags, so a hit
            // that skips the hurt cooldown still goes through the usual shield and invulnerability
            // checks.
            DamageSource source
                    = SpellDamageSourceHelper.swordRing(first, cultivator);
            helper.m_246336_(!source.m_269533_(DamageTypeTags.f_276146_)
                    && !source.m_269533_(DamageTypeTags.f_268738_),
                    "Independent hits preserve shield and invulnerability rules");
            pass(helper, "swordIndependentHitCooldown");
        } finally {
            first.m_146870_();
            second.m_146870_();
            cow.m_146870_();
            cultivator.m_146870_();
        }
    }

    // Spell damage from the captive hits the seal shell, and a reloaded seal does not resume.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void inkCaptiveSpellHitsCage(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        Cow captive = EntityType.f_20557_.m_20615_(helper.m_177100_());
        captive.m_21557_(true);
        captive.m_146884_(cultivator.m_20182_().m_82520_(0, 0, 3));
        helper.m_177100_().m_7967_(captive);
        Cow victim = EntityType.f_20557_.m_20615_(helper.m_177100_());
        victim.m_21557_(true);
        victim.m_146884_(cultivator.m_20182_().m_82520_(0, 0, 8));
        helper.m_177100_().m_7967_(victim);
        try {
            helper.m_246336_(InkSealHandler.cast(cultivator, captive, 100), "Seal admission");
            // The owner's Qi and the far victim's health are recorded before the captive's spell
            // is fired. The victim stands 8 blocks along +z, beyond the captive at 3.
            long qi = cultivator.getCurrentQi();
            float hp = victim.m_21223_();
            // A spell source from the captive aimed at the victim must be sent to the seal. The
            // owner loses exactly 3 Qi, and the victim's health stays unchanged.
            victim.m_6469_(SpellDamageSourceHelper.directSpell(captive), 3.0F);
            helper.m_246336_(cultivator.getCurrentQi() == qi - 3L
                    && victim.m_21223_() == hp, "Captive spell damages shell through real attack event");
            // Saves the live seal into a tag and then releases it. A new seal loaded from that tag
            // must remove itself on its first tick and must not seal the captive again.
            CompoundTag tag = new CompoundTag();
            InkSealHandler.active(cultivator).m_20240_(tag);
            InkSealHandler.release(cultivator);
            InkSealEntity restored = ModEntities.INK_SEAL.get().m_20615_(helper.m_177100_());
            restored.m_20258_(tag);
            helper.m_177100_().m_7967_(restored);
            restored.m_8119_();
            helper.m_246336_(restored.m_213877_() && !InkSealHandler.isSealed(captive),
                    "Loading never resumes stale held input");
            pass(helper, "inkCaptiveSpellHitsCage");
        } finally {
            InkSealHandler.release(cultivator);
            victim.m_146870_();
            captive.m_146870_();
            cultivator.m_146870_();
        }
    }

    // A composed support spell starts both live controllers; ice and ward domains replace each other.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void composedSpellUsesLiveControllers(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        // Threats have no AI so nothing changes the controlled entity set
        // between admission and assertion.
        Cow target = EntityType.f_20557_.m_20615_(helper.m_177100_());
        target.m_21557_(true);
        target.m_146884_(cultivator.m_20182_().m_82520_(0, 0, 3));
        helper.m_177100_().m_7967_(target);
        // The caster and the cow are kept from moving on their own, so the domain and shield
        // controllers see the same positions after the delay.
        cultivator.m_20242_(true);
        target.m_20242_(true);
        Zombie threat1 = EntityType.f_20501_.m_20615_(helper.m_177100_());
        Zombie threat2 = EntityType.f_20501_.m_20615_(helper.m_177100_());
        // Two zombies without AI are placed 2 blocks diagonal from the caster and aimed at it. The
        // message on the ice cast shows it is admitted with these two threats present.
        for (Zombie threat : List.of(threat1, threat2)) {
            threat.m_146884_(cultivator.m_20182_().m_82520_(2, 0, 2));
            threat.m_21557_(true);
            threat.m_20242_(true);
            helper.m_177100_().m_7967_(threat);
            threat.m_6710_(cultivator);
        }
        // One active plan holding both support glyphs. It is run through the combat executor
        // instead of the handlers' own cast methods.
        TalismanPlan plan = TalismanPlan.current(TalismanUseMode.ACTIVE,
                List.of(TalismanGlyphCatalog.FIRE_LOTUS_SHIELD, TalismanGlyphCatalog.WARD_DOMAIN));
        helper.m_246336_(TalismanExecutor.executeCombatSpell(cultivator, plan, target), "Execute compiled mixed support spell");
        // The checks wait 5 ticks so the executor can start both controllers. Cleanup lives inside
        // this delayed block, so it only runs once the delay has passed.
        helper.m_177306_(5L, () -> {
            try {
                helper.m_246336_(FireLotusShieldHandler.active(cultivator) != null
                        && ZhenYueJinZhangHandler.active(cultivator) != null, "Journal executes both actual controllers");
                ZhenYueJinZhangEntity old = ZhenYueJinZhangHandler.active(cultivator);
                // Casting the ice domain while the ward is active must remove the old ward entity
                // and clear the ward handler's record. Casting the ward again must then clear the
                // ice domain, so each replaces the other.
                helper.m_246336_(PermafrostDomainHandler.castNpc(cultivator).success(),
                        "Ice domain replacement admitted with two live threats");
                helper.m_246336_(old.m_213877_() && ZhenYueJinZhangHandler.active(cultivator) == null, "Ice replaces ward");
                helper.m_246336_(ZhenYueJinZhangHandler.cast(cultivator, 100), "Ward replacement admitted");
                helper.m_246336_(PermafrostDomainHandler.activeDomain(cultivator) == null, "Ward replaces ice");
                pass(helper, "composedSpellUsesLiveControllers");
            } finally {
                // The ice domain is cleared through its game-test hook, and the shield and ward
                // are dismissed the usual way.
                PermafrostDomainHandler.clearOwnerForGameTest(cultivator);
                FireLotusShieldHandler.dismiss(cultivator);
                ZhenYueJinZhangHandler.dismiss(cultivator);
                target.m_146870_();
                cultivator.m_146870_();
                threat1.m_146870_();
                threat2.m_146870_();
            }
        });
    }

    // A real vanilla attack blocked by the shield consumes one lotus and ignites the attacker.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void lotusRealAttackEvent(GameTestHelper helper) {
        WanderingCultivatorEntity cultivator = owner(helper);
        Cow attacker = EntityType.f_20557_.m_20615_(helper.m_177100_());
        attacker.m_21557_(true);
        attacker.m_146884_(cultivator.m_20182_().m_82520_(0, 0, 2));
        helper.m_177100_().m_7967_(attacker);
        try {
            FireLotusShieldHandler.cast(cultivator);
            FireLotusShieldEntity shield = FireLotusShieldHandler.active(cultivator);
            // Health is recorded before a real damage call, so the event path runs instead of a
            // direct call to the handler's block method.
            float hp = cultivator.m_21223_();
            // Two damage from the cow in front must be cancelled: the caster's health stays the
            // same and the shield goes from 6 lotuses to exactly 5.
            cultivator.m_6469_(cultivator.m_269291_().m_269333_(attacker), 2.0F);
            helper.m_246336_(cultivator.m_21223_() == hp && shield.remainingLotuses() == 5,
                    "Real attack cancelled and spends exactly one lotus");
            // The blocking path must also set the attacker on fire.
            helper.m_246336_(attacker.m_6060_(), "Blocked attacker ignited");
            pass(helper, "lotusRealAttackEvent");
        } finally {
            FireLotusShieldHandler.dismiss(cultivator);
            attacker.m_146870_();
            cultivator.m_146870_();
        }
    }

    // Legacy atlas and catalogue contracts remain stable.
    @GameTest(m_177046_ = "sect_cleanup_empty", m_177043_ = "authored1546Batch")
    public static void legacyAtlasAndCatalogRemainStable(GameTestHelper helper) {
        // Delegates to shared support checks on the catalog contract and on the locale, texture
        // and manifest contract. This test spawns nothing and needs no cleanup.
        TalismanSixtyGlyphGameTestSupport.assertCatalogContract(helper);
        TalismanSixtyGlyphGameTestSupport.assertLocaleTextureAndManifestContract(helper);
        pass(helper, "legacyAtlasAndCatalogRemainStable");
    }
}
