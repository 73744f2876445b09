/*
 * Game tests that push a real sect-protection dome through its first breaking hit and check the
 * combat recovery that follows. Each test builds a Fixture, which snapshots the surrounding
 * blocks, places a formation core plate and a protection flag, and activates a generated array.
 * The test then sets an exact Qi budget with pool and breaks the dome through one damage path:
 * projectile, attack or hurt event, tribulation, or spell blast. Most tests then call broken,
 * which asserts the shared post-break state. Cleanup is hooked to the victim player, so close
 * restores the blocks after each test.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.item.SectTokenItem;
import com.teldavo.cultivation.network.ToggleFormationPacket;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime checks for the first protection-pool breach.  Every case uses the
 * production block entity to establish a real dome, consumes that dome through
 * a real damage path, then verifies UI sync, NBT, activation, and generated-array
 * restart all for the same 300-second combat recovery.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DemonFormationRecovery1643GameTests {
    private static final String BATCH = "demonSiege1643";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Qi spent per absorbed damage point at immortal tier; the tests size budgets as multiples of
     * it, so 2 × COST exactly funds 2 damage.
     */
    private static final long COST =
            FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(ItemTier.IMMORTAL);

    /**
     * Logs a fixed marker carrying the test name before handing completion to the helper, so
     * passing runs can be found in the log.
     */
    private static void pass(GameTestHelper helper, String name) {
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS {}", name);
        helper.m_177412_();
    }

    /**
     * Per-test world state shared by every test method; fields are final except core, which
     * placeCore reassigns when a plate is placed again.
     */
    private static final class Fixture {
        final GameTestHelper h;
        final ServerLevel level;
        final BlockPos pos;
        final BlockPos flag;
        final FakePlayer victim;
        final FakePlayer attacker;
        /**
         * Insertion-ordered snapshot of the block states the fixture may touch, written back in
         * the same order by close.
         */
        final Map<BlockPos, BlockState> original = new LinkedHashMap<>();
        FormationCorePlateBlockEntity core;

        Fixture(GameTestHelper helper) {
            h = helper;
            level = h.m_177100_();
            pos = h.m_177449_(new BlockPos(8, 5, 8));
            flag = pos.m_122013_(2);
            // The snapshot is taken before any block is placed, so close writes back the pre-test
            // states rather than the plate and flag; the box extends past the core on every side.
            for (BlockPos checked : BlockPos.m_121940_(pos.m_7918_(-4 - 2, -4 - 1, -4 - 3),
                    pos.m_7918_(4 + 2, 4 + 1, 4 + 2))) {
                original.put(checked.m_7949_(), level.m_8055_(checked));
            }

            // The victim stands one block from the core centre and is asserted to be inside the
            // dome below; the attacker is offset ten blocks along the other axis.
            victim = player("ShieldVictim", pos.m_252807_().m_82520_(0.0, 0.0, -1.0));
            attacker = player("ShieldAttacker", pos.m_252807_().m_82520_(10.0, 0.0, 0.0));
            // Cleanup is registered before placeCore and before the constructor's assertions, so a
            // failed setup still reaches close.
            TalismanFixtureLifecycle.onCleanup(victim, this::close);
            placeCore();
            // The flag gets a block beneath it, just as placeCore does for the plate, before the
            // flag itself is placed.
            level.m_7731_(flag.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            // Activation must succeed here, and the next two checks confirm the dome is registered
            // and covers the victim; each test's damage path depends on all three.
            h.m_246336_(core.configureGeneratedSectArray("Recovery1643", Map.of(flag, 3), 3),
                    "A real protection formation activates");
            h.m_246336_(SectProtectionDomeHandler.isDomeRegistered(core), "Fixture has registered authority");
            h.m_246336_(core.containsActiveFormation(FormationType.SECT_PROTECTION,
                    victim.m_20185_(), victim.m_20186_(), victim.m_20189_()),
                    "Victim is inside the real sphere");
        }

        /**
         * Builds a fake player with a fresh random UUID and registers it with the talisman
         * lifecycle and entity-isolation hooks under a tag specific to these tests.
         */
        FakePlayer player(String name, Vec3 at) {
            FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
            player.m_20219_(at);
            TalismanFixtureLifecycle.track(h, player);
            GameTestEntityIsolationHooks.markFixture(h, player,
                    "teldavo_gametest:formation_recovery_1643");
            return player;
        }

        /**
         * Places a support block and then the plate, and requires the plate's block entity; the
         * mined-plate test calls this again to replace the plate at the same spot.
         */
        void placeCore() {
            level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), 2);
            level.m_7731_(pos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            h.m_246336_(level.m_7702_(pos) instanceof FormationCorePlateBlockEntity,
                    "Plate has block entity");
            core = (FormationCorePlateBlockEntity) level.m_7702_(pos);
        }

        /**
         * Drains whatever Qi the core holds and then adds exactly amount. The equality check
         * catches any cap or side effect that would leave a different budget, since every test
         * depends on an exact value.
         */
        void pool(long amount) {
            core.consumeQi(core.getCurrentQi());
            core.addQi(amount);
            h.m_246336_(core.getCurrentQi() == amount, "Fixture sets an exact Qi budget");
        }

        /**
         * Settles a barrier contact three blocks out from the core against this core's dome and
         * asserts the handler reports it as paid; with pool(COST), a 1.0 hit spends the whole
         * budget.
         */
        void projectile(float damage) {
            var hit = new SectProtectionDomeHandler.BarrierHit(core,
                    pos.m_122030_(3).m_252807_(), 0.5, null);
            h.m_246336_(SectProtectionDomeHandler.consumeProjectileBarrierHit(
                    level, hit, damage, attacker), "Actual projectile contact settles its selected dome");
        }

        /**
         * Asserts the post-break state every breaking test shares: Qi is zero, the core is
         * inactive and unregistered, the recovery counter reads 6000 ticks (the 300 seconds in the
         * message), and tryActivate reports PROTECTION_RECOVERING instead of succeeding.
         */
        void broken() {
            h.m_246336_(core.getCurrentQi() == 0L && !core.isActive(),
                    "Breaking hit immediately retires the dome");
            h.m_246336_(!SectProtectionDomeHandler.isDomeRegistered(core),
                    "No live protection survives the hit");
            h.m_246336_(core.getProtectionRecoveryTicks() == 6000,
                    "Only the first breaking hit starts exactly 300 seconds");
            h.m_246336_(core.tryActivate().kind() ==
                            FormationCorePlateBlockEntity.ActivationResultKind.PROTECTION_RECOVERING,
                    "Manual activation returns an explicit cooldown failure");
        }

        void close() {
            if (level.m_7702_(pos) instanceof FormationCorePlateBlockEntity actual) {
                actual.onBlockRemoved();
            }
            level.m_7471_(pos, false);
            for (Map.Entry<BlockPos, BlockState> entry : original.entrySet()) {
                level.m_7731_(entry.getKey(), entry.getValue(), 2);
            }
            victim.m_150109_().m_6211_();
            attacker.m_150109_().m_6211_();
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, timeoutTicks = 40)
    public static void demon1643_shield_projectile_exact_break(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // With 2 × COST in the pool, the 2.0 projectile costs exactly the whole budget, so the
        // dome breaks with no damage left over.
        f.pool(COST * 2L);
        f.projectile(2.0F);
        f.broken();
        // The deadline is recorded right after the break so a later contact can be shown not to
        // move it.
        long until = f.core.protectionBrokenUntil();
        // A second contact against the now retired core, carrying 100 damage, must be refused and
        // must leave the deadline unchanged.
        var stale = new SectProtectionDomeHandler.BarrierHit(f.core,
                f.pos.m_122030_(3).m_252807_(), 0.0, null);
        h.m_246336_(!SectProtectionDomeHandler.consumeProjectileBarrierHit(
                        f.level, stale, 100.0F, f.attacker),
                "Repeated stale contacts cannot pay an already retired shield");
        h.m_246336_(f.core.protectionBrokenUntil() == until,
                "Stale contacts never extend the recovery deadline");
        pass(h, "demon1643_shield_projectile_exact_break");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, timeoutTicks = 40)
    public static void demon1643_shield_living_attack_exact_break(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // A 2.0 attack against a 2 × COST pool is exactly affordable, so the event is expected to
        // be cancelled outright and the dome to break.
        f.pool(COST * 2L);
        LivingAttackEvent event = new LivingAttackEvent(f.victim,
                f.victim.m_269291_().m_269075_(f.attacker), 2.0F);
        SectProtectionDomeHandler.onLivingAttack(event);
        h.m_246336_(event.isCanceled(), "An exactly affordable attack is fully absorbed");
        f.broken();
        pass(h, "demon1643_shield_living_attack_exact_break");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, timeoutTicks = 40)
    public static void demon1643_shield_living_hurt_exact_break(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // Same exact budget as the attack test, but run through the hurt handler alone to cover
        // the path that applies when no attack event was absorbed.
        f.pool(COST * 2L);
        LivingHurtEvent event = new LivingHurtEvent(f.victim,
                f.victim.m_269291_().m_269075_(f.attacker), 2.0F);
        SectProtectionDomeHandler.onLivingHurt(event);
        h.m_246336_(event.isCanceled(), "The fallback hurt path fully absorbs an exact budget");
        f.broken();
        pass(h, "demon1643_shield_living_hurt_exact_break");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, timeoutTicks = 40)
    public static void demon1643_shield_partial_hit_preserves_remainder(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // One COST funds one damage point, so a 3.0 hit cannot be fully paid. The attack handler
        // must leave the event uncancelled and the pool untouched, and the hurt handler then
        // absorbs 1 and passes the remaining 2.0 through.
        f.pool(COST);
        DamageSource source = f.victim.m_269291_().m_269075_(f.attacker);
        LivingAttackEvent attack = new LivingAttackEvent(f.victim, source, 3.0F);
        SectProtectionDomeHandler.onLivingAttack(attack);
        h.m_246336_(!attack.isCanceled() && f.core.getCurrentQi() == COST
                        && f.core.getProtectionRecoveryTicks() == 0,
                "Insufficient LivingAttack must not spend the pool before LivingHurt");
        LivingHurtEvent hurt = new LivingHurtEvent(f.victim, source, 3.0F);
        SectProtectionDomeHandler.onLivingHurt(hurt);
        // The tolerance compares floats; 3.0 incoming minus 1.0 absorbed leaves 2.0.
        h.m_246336_(!hurt.isCanceled() && Math.abs(hurt.getAmount() - 2.0F) < 0.001,
                "Only the actually funded one damage is absorbed");
        f.broken();
        pass(h, "demon1643_shield_partial_hit_preserves_remainder");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, timeoutTicks = 40)
    public static void demon1643_shield_tribulation_exact_break(GameTestHelper h) {
        Fixture f = new Fixture(h);
        f.pool(COST * 2L);
        // A linked sect token placed in the victim's first slot is what makes the victim eligible
        // for tribulation cover from this core.
        f.victim.m_150109_().m_6836_(0,
                SectTokenItem.createLinked(f.level, f.pos, "Recovery1643", "", true, 1));
        h.m_246336_(SectTokenItem.playerHasTokenForCore(f.victim, f.level, f.pos),
                "Real linked token admits tribulation cover");
        // Of 4.0 tribulation damage, the 50 percent limit lets the dome take 2.0, which costs 2 ×
        // COST and empties the pool; 2.0 comes back as remaining.
        float remaining = SectProtectionDomeHandler.absorbTribulationDamage(f.victim, 4.0F);
        h.m_246336_(Math.abs(remaining - 2.0F) < 0.001,
                "Immortal dome retains its existing 50 percent tribulation limit");
        f.broken();
        pass(h, "demon1643_shield_tribulation_exact_break");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, timeoutTicks = 40)
    public static void demon1643_shield_area_blast_break(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // A single COST pool against a 10.0 blast touching the boundary four blocks out cannot
        // cover the blast, so the dome breaks.
        f.pool(COST);
        h.m_246336_(SectProtectionDomeHandler.onSpellAreaTouchedBarrier(
                        f.level, f.pos.m_122030_(4).m_252807_(), 3.0, f.attacker, 10.0F),
                "A real external spell blast touches the formation boundary");
        f.broken();
        pass(h, "demon1643_shield_area_blast_break");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, timeoutTicks = 40)
    public static void demon1643_shield_manual_and_passive_shutdown_are_free(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // A deliberate deactivate must not start recovery, so the array can be configured again at
        // once.
        f.core.deactivate();
        h.m_246336_(f.core.getProtectionRecoveryTicks() == 0,
                "Manual shutdown never pretends an attack broke the shield");
        h.m_246336_(f.core.configureGeneratedSectArray("Recovery1643", Map.of(f.flag, 3), 3),
                "Manual shutdown can restart immediately");

        // One Qi plus a drain accumulator of 1.0, set by saving the core's tag, editing it and
        // loading it back, lets a single serverTick spend the last Qi. The shutdown must come from
        // exhaustion and start no recovery.
        f.pool(1L);
        CompoundTag aboutToDrain = f.core.m_187480_();
        aboutToDrain.m_128347_("drainAccumulator", 1.0D);
        f.core.m_142466_(aboutToDrain);
        f.core.serverTick();
        h.m_246336_(!f.core.isActive() && f.core.getProtectionRecoveryTicks() == 0,
                "Passive Qi exhaustion retires the shield without combat recovery");
        h.m_246336_(f.core.configureGeneratedSectArray("Recovery1643", Map.of(f.flag, 3), 3),
                "Natural exhaustion can refill and restart");
        pass(h, "demon1643_shield_manual_and_passive_shutdown_are_free");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, timeoutTicks = 40)
    public static void demon1643_shield_reload_autostart_gui_and_expiry(GameTestHelper h) {
        Fixture f = new Fixture(h);
        // A 1.0 projectile against a single COST pool breaks the dome; the saved tag is then used
        // for every reload check below.
        f.pool(COST);
        f.projectile(1.0F);
        f.broken();
        CompoundTag persisted = f.core.m_187480_();
        long deadline = persisted.m_128454_("ProtectionBrokenUntil1643");
        // The deadline must equal the current game time plus 6000, which is what lets it run out
        // across reloads instead of restarting.
        h.m_246336_(deadline == f.level.m_7654_().m_129783_().m_46467_() + 6000L,
                "Deadline is saved on the global game clock");
        // Loading the same tag back in the same tick must leave the full 6000-tick countdown in
        // place.
        f.core.m_142466_(persisted);
        f.core.onLoad();
        h.m_246336_(f.core.getProtectionRecoveryTicks() == 6000,
                "NBT load does not clear or renew the deadline");
        // The generated array must refuse to reconfigure and must not add Qi while recovery runs.
        h.m_246336_(!f.core.configureGeneratedSectArray("Recovery1643", Map.of(f.flag, 3), 3)
                        && f.core.getCurrentQi() == 0L,
                "Generated maintenance cannot refill or auto-start during recovery");
        // A menu built for the core position must read the same countdown as the block entity.
        FormationMenu menu = new FormationMenu(91, f.victim.m_150109_(), f.pos);
        h.m_246336_(menu.getProtectionRecoveryTicks() == 6000,
                "GUI data slots expose the authoritative countdown");
        // Setting the menu as the victim's open container lets the toggle packet find this core.
        // The packet call returns true, but the core must stay inactive.
        f.victim.f_36096_ = menu;
        h.m_246336_(ToggleFormationPacket.tryToggleFormation(f.victim, true)
                        && !f.core.isActive(),
                "Actual activation packet remains rejected even if sent while the GUI button is disabled");
        h.m_246336_(f.core.m_5995_().m_128451_("ProtectionRecoveryTicks1643") == 6000,
                "Block update sync carries the same countdown");

        // The tag is forged to claim the dome was active, with a deadline two ticks away; loading
        // it must still leave no live registration.
        persisted.m_128379_("activated", true);
        persisted.m_128356_("ProtectionBrokenUntil1643",
                f.level.m_7654_().m_129783_().m_46467_() + 2L);
        f.core.m_142466_(persisted);
        f.core.onLoad();
        h.m_246336_(!f.core.isActive() && !SectProtectionDomeHandler.isDomeRegistered(f.core),
                "Reload cannot register a cooling shield");
        // Run three ticks later, after the two-tick deadline has passed, the countdown must read
        // zero and activation must work. The menu is refreshed before its countdown is read.
        h.m_177306_(3L, () -> {
            h.m_246336_(f.core.getProtectionRecoveryTicks() == 0,
                    "Recovery expires without extending on reload");
            h.m_246336_(f.core.configureGeneratedSectArray("Recovery1643", Map.of(f.flag, 3), 3),
                    "Generated array can restart after the deadline");
            menu.m_38946_();
            h.m_246336_(menu.getProtectionRecoveryTicks() == 0,
                    "GUI countdown follows expiry");
            pass(h, "demon1643_shield_reload_autostart_gui_and_expiry");
        });
    }

    @GameTest(templateNamespace = "teldavo_cultivation", template = TEMPLATE, batch = BATCH, timeoutTicks = 40)
    public static void demon1643_shield_mined_plate_keeps_recovery(GameTestHelper h) {
        Fixture f = new Fixture(h);
        f.pool(COST);
        f.projectile(1.0F);
        f.broken();
        long deadline = f.core.protectionBrokenUntil();
        // Drops are computed from the block state together with the block entity, so the plate
        // drop can carry the entity's saved data.
        List<ItemStack> drops = Block.m_49869_(
                f.level.m_8055_(f.pos), f.level, f.pos, f.core);
        ItemStack carried = drops.stream()
                .filter(s -> s.m_150930_(ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_5456_()))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Normal loot table must retain the plate drop"));
        // The dropped plate's tag must carry the same deadline the core held before mining.
        h.m_246336_(carried.m_41784_().m_128454_("ProtectionBrokenUntil1643") == deadline,
                "Actual normal loot carries the original recovery deadline");
        h.m_246336_(f.level.m_46961_(f.pos, false),
                "Actual block removal runs the normal shell outbox handoff");
        // The plate is placed again and its placement hook is run with the carried stack; the hook
        // must restore the old deadline rather than clearing it or starting a fresh 6000 ticks.
        f.placeCore();
        ((FormationCorePlateBlock) f.level.m_8055_(f.pos).m_60734_())
                .m_6402_(f.level, f.pos, f.level.m_8055_(f.pos), f.victim, carried);
        h.m_246336_(f.core.protectionBrokenUntil() == deadline
                        && f.core.getProtectionRecoveryTicks() == 6000,
                "Replacing the same physical plate preserves rather than renews or clears recovery");
        // Because the restored deadline is still in the future, generated activation must still be
        // refused.
        h.m_246336_(!f.core.configureGeneratedSectArray("Recovery1643", Map.of(f.flag, 3), 3),
                "Replaced plate cannot bypass recovery through generated activation");
        pass(h, "demon1643_shield_mined_plate_keeps_recovery");
    }
}
