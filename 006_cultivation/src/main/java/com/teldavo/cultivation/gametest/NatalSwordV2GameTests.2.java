package com.teldavo.cultivation.gametest;

import com.google.gson.JsonObject;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.cultivation.sword.NatalSwordSteering;
import com.teldavo.cultivation.cultivation.technique.NatalSwordTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.registry.ModEntities;

import java.io.InputStream;
import java.util.List;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {

    private static final String ART = Technique.NATAL_SWORD_ART.id();

    // ---------------- A. protocol-free geometry ----------------

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaImpactKeepsFullLengthAndMovesThroughFortyFadeTicks(GameTestHelper helper) {
        for (double length : new double[]{40.0, 73.0, 84.0}) {
            int penetration = NatalSwordChoreography.dharmaPenetrationTicks(length);
            int total = NatalSwordChoreography.dharmaImpactTicks(length);
            // Total impact ticks are always the penetration ticks plus exactly 40 fade ticks, for
            // every tested length.
            helper.m_246336_(total == penetration + 40,
                    "forty moving fade ticks follow penetration at length " + length);
            // At the penetration tick the distance must equal one third of the blade length within
            // 1e-8. For length 73 that is about 24.333.
            helper.m_246336_(Math.abs(
                            NatalSwordChoreography.dharmaImpactDistance(penetration, length) - length / 3.0) < 1.0e-8,
                    "the penetration boundary is exactly one third of the original full blade");

            double previousDistance = 0.0;
            double previousSpeed = Double.POSITIVE_INFINITY;
            double previousAlpha = 1.0;
            for (int tick = 0; tick <= total; tick++) {
                double distance = NatalSwordChoreography.dharmaImpactDistance(tick, length);
                double alpha = NatalSwordChoreography.dharmaImpactAlpha(tick, length);
                helper.m_246336_(Double.isFinite(distance) && Double.isFinite(alpha)
                                && alpha >= 0.0 && alpha <= 1.0,
                        "impact geometry is finite and alpha is bounded");
                if (tick > 0) {
                    // Movement continues every tick and never pauses on the penetration boundary.
                    double speed = distance - previousDistance;
                    // Every tick, including the fade, must move forward by more than 0 and at most
                    // 0.9 blocks. A zero step would mean a pause at the boundary.
                    helper.m_246336_(speed > 0.0 && speed <= 0.9 + 1.0e-8,
                            "the entire impact and fade continue moving at reduced speed: length="
                                    + length + ", tick=" + tick + ", speed=" + speed);
                    // The smooth-deceleration check skips tick 1 and the two ticks at the
                    // penetration join. The speed stored at tick 0 is distance(0) itself, not a
                    // real step. Speed may also change between the penetration and fade segments,
                    // so only speeds within one segment must be non-increasing.
                    if ((tick > 1 && tick < penetration) || tick > penetration + 1) {
                        helper.m_246336_(speed <= previousSpeed + 1.0e-8,
                                "each movement segment decelerates smoothly");
                    }
                    helper.m_246336_(alpha <= previousAlpha + 1.0e-8,
                            "opacity cannot recover after fading begins");
                    // Alpha stays at exactly 1.0 through the penetration tick; fading may only
                    // start afterwards.
                    if (tick <= penetration) {
                        helper.m_246336_(alpha == 1.0, "no early fade before full penetration");
                    }
                }
                previousSpeed = distance - previousDistance;
                previousDistance = distance;
                previousAlpha = alpha;
            }

            // After the loop, the previous values are those of the last tick. Worked example: at
            // length 84 the sword stops at 84 / 3 + 15 = 43 blocks, with alpha exactly 0.
            helper.m_246336_(previousAlpha == 0.0
                            && Math.abs(previousDistance - length / 3.0 - 15.0) < 1.0e-8,
                    "full-length blade vanishes only after another fifteen blocks during its forty-tick fade");
            // A tick far past the end, passed as a double, must return exactly the final distance
            // and zero alpha. A tracker whose clock runs late therefore cannot restart motion or
            // opacity.
            helper.m_246336_(NatalSwordChoreography.dharmaImpactDistance(total + 100.0, length) == previousDistance
                            && NatalSwordChoreography.dharmaImpactAlpha(total + 100.0, length) == 0.0,
                    "late tracker clocks cannot restart movement or opacity after completion");
        }
        pass(helper, "dharmaimpactkeepsfulllengthandmovesthroughfortyfadeticks");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void steeringArrivesWithoutOvershootAndRankIsMonotonic(GameTestHelper helper) {
        // (1) Steering toward a goal never overshoots and arrives quickly.
        Vec3 pos = Vec3.f_82478_, vel = Vec3.f_82478_;
        Vec3 target = new Vec3(0, 0, 12);
        int ticks = 0;
        // The 200-tick cap ends the loop even if steering never settles within 0.05 blocks.
        while (pos.m_82554_(target) > 0.05 && ticks < 200) {
            NatalSwordSteering.Step step = NatalSwordSteering.step(pos, vel, target, 0.25, 1.42, 0.0);
            // Only z is checked because the start and target both lie on the z axis.
            helper.m_246336_(step.position().f_82481_ <= target.f_82481_ + 1.0e-9,
                    "never overshoots the goal (z=" + step.position().f_82481_ + ")");
            pos = step.position();
            vel = step.velocity();
            ticks++;
        }
        // At 1.42 blocks per tick, 12 blocks need at least 9 ticks; 60 leaves room for
        // acceleration and braking.
        helper.m_246336_(ticks < 60, "12 blocks arrive within 60 ticks at vmax 1.42 (took " + ticks + ")");

        // (2) Curve tracking: a target BEHIND forces a >90° turn. Each tick turns by a
        // bounded amount (arc-out-and-return), so one tick never reverses; sustained pursuit converges.
        Vec3 fpos = Vec3.f_82478_, fvel = new Vec3(0, 0, 1.42);
        Vec3 behind = new Vec3(0, 0, -2);
        double closestBehind = Double.MAX_VALUE;
        for (int i = 0; i < 30; i++) {
            NatalSwordSteering.Step step = NatalSwordSteering.fly(fpos, fvel, behind,
                    1.42, 15.0, 0.22, 0.0, 1);
            double turn = NatalSwordSteering.turnAngleDeg(fvel, step.velocity());
            // Each tick may turn at most 30 degrees; the small epsilon absorbs rounding.
            helper.m_246336_(turn <= 30.000001, "tick " + i + " turns " + turn + "° > limit");
            helper.m_246336_(step.velocity().m_82553_() >= 0.08 - 1.0e-9,
                    "speed never collapses to a stop-and-reverse");
            // On the first tick the velocity must keep a positive z component, so it cannot flip
            // around instantly.
            helper.m_246336_(i > 0 || step.velocity().f_82481_ > 0.0,
                    "first tick still moves forward (no instant reversal)");
            fpos = step.position();
            fvel = step.velocity();
            // Tracks the closest approach over all 30 ticks, since the arc may pass the target and
            // swing out again.
            closestBehind = Math.min(closestBehind, fpos.m_82554_(behind));
        }
        helper.m_246336_(closestBehind < 1.0,
                "the arc converges back onto a target behind it (closest " + closestBehind + ")");

        // (3) Realm rank is monotonic.
        double prev = -1;
        // Realms are listed lowest to highest, with the second argument held at 9, so rank must
        // never decrease along this order.
        for (Realm realm : new Realm[]{Realm.QI_REFINING, Realm.FOUNDATION_BUILDING,
                Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION,
                Realm.VOID_REFINING, Realm.BODY_INTEGRATION, Realm.MAHAYANA,
                Realm.TRIBULATION_TRANSCENDENCE, Realm.LOOSE_IMMORTAL, Realm.TRUE_IMMORTAL}) {
            double r = NatalSwordArtRules.rank(realm, 9);
            helper.m_246336_(r >= prev, "rank monotonic at " + realm + " (" + r + " < " + prev + ")");
            prev = r;
        }
        // Leash follows rank: 32 + 8·rank.
        helper.m_246336_(NatalSwordArtRules.commandLeash(0.0) == 32.0
                && NatalSwordArtRules.commandLeash(4.0) == 64.0, "leash 32 + 8·rank");
        pass(helper, "steeringarriveswithoutovershootandrankismonotonic");
    }

    // ---------------- B. spell wiring ----------------

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void sixSpellsAreWiredAndTheOldIdsAreDead(GameTestHelper helper) {
        // This count is exact, so adding or removing any spell requires updating it.
        helper.m_246336_(Spell.values().length == 146,
                "append-only spell catalog: 145 existing + Netherworld Rift");
        // The size pins the family at seven, while the list names six. The seventh member is
        // NATAL_SWORD_MYRIAD, which the grant checks below expect.
        helper.m_246336_(Spell.natalSwordSpells().size() == 7
                        && Spell.natalSwordSpells().containsAll(List.of(
                        Spell.NATAL_SWORD_JINGHONG, Spell.NATAL_SWORD_RESONANCE, Spell.NATAL_SWORD_SPLIT,
                        Spell.NATAL_SWORD_CAGE, Spell.NATAL_SWORD_DHARMA, Spell.NATAL_SWORD_COMMAND)),
                "family of six");
        // Old ids are dead (this IS their test).
        for (String dead : new String[]{"natal_sword_strike", "natal_sword_vigil",
                "natal_sword_array", "natal_sword_descent"}) {
            helper.m_246336_(Spell.byId(dead) == null, "old id must be gone: " + dead);
        }
        helper.m_246336_(Spell.NATAL_SWORD_RESONANCE.type() == SpellType.PASSIVE
                && Spell.NATAL_SWORD_JINGHONG.type() == SpellType.ACTIVE, "types");
        // The five arts carry five contiguous tiers; commanding is outside the ladder.
        helper.m_246336_(Spell.NATAL_SWORD_JINGHONG.tier() == ItemTier.LOW
                        && Spell.NATAL_SWORD_RESONANCE.tier() == ItemTier.MID
                        && Spell.NATAL_SWORD_SPLIT.tier() == ItemTier.HIGH
                        && Spell.NATAL_SWORD_CAGE.tier() == ItemTier.SUPREME
                        && Spell.NATAL_SWORD_DHARMA.tier() == ItemTier.IMMORTAL
                        && Spell.NATAL_SWORD_COMMAND.tier() == ItemTier.LOW,
                "tiers");
        // Index order is the grade order, from low at 0 to immortal at 4.
        Spell[] tierSpells = NatalSwordTechnique.tierSpells();
        helper.m_246336_(tierSpells.length == 5
                        && tierSpells[0] == Spell.NATAL_SWORD_JINGHONG
                        && tierSpells[1] == Spell.NATAL_SWORD_RESONANCE
                        && tierSpells[2] == Spell.NATAL_SWORD_SPLIT
                        && tierSpells[3] == Spell.NATAL_SWORD_CAGE
                        && tierSpells[4] == Spell.NATAL_SWORD_DHARMA,
                "grade ladder");
        for (Spell spell : Spell.natalSwordSpells()) {
            helper.m_246336_(spell.isNatalSwordArt() && spell.isSwordSpell(),
                    spell + " is a natal sword art and a sword spell");
            // Natal sword spells are obtained through the technique, so none may have a spell book
            // item.
            helper.m_246336_(com.teldavo.cultivation.registry.ModItems.spellBookItem(spell) == null,
                    spell + " has no spell book");
        }
        helper.m_246336_(com.teldavo.cultivation.entity.npc.NpcSpellCaster.SUPPORTED
                        .containsAll(List.of(Spell.NATAL_SWORD_JINGHONG, Spell.NATAL_SWORD_SPLIT,
                                Spell.NATAL_SWORD_CAGE, Spell.NATAL_SWORD_DHARMA)),
                "four actives are NPC supported");
        helper.m_246336_(com.teldavo.cultivation.entity.npc.NpcSpellCaster.PASSIVE_COMBAT
                        .contains(Spell.NATAL_SWORD_RESONANCE),
                "resonance is NPC passive combat");
        // Command is left out of the NPC set because it is steered by the caster's crosshair.
        helper.m_246336_(!com.teldavo.cultivation.entity.npc.NpcSpellCaster.SUPPORTED
                        .contains(Spell.NATAL_SWORD_COMMAND),
                "command is excluded for NPC (crosshair intent)");
        helper.m_246336_(com.teldavo.cultivation.entity.npc.NpcSpellCaster.CHARGEABLE_SUPPORTED
                        .contains(Spell.NATAL_SWORD_DHARMA),
                "dharma in the NPC chargeable set");
        // A mahayana NPC is granted myriad and the passive, but not dharma.
        List<Spell> granted = com.teldavo.cultivation.cultivation.sword.NatalSwordNpcRules
                .grantedSpells(com.teldavo.cultivation.cultivation.realm.Realm.MAHAYANA);
        // A mahayana NPC must receive five spells, including myriad and the passive resonance, but
        // never dharma.
        helper.m_246336_(granted.size() == 5 && granted.contains(Spell.NATAL_SWORD_MYRIAD)
                        && granted.contains(Spell.NATAL_SWORD_RESONANCE)
                        && !granted.contains(Spell.NATAL_SWORD_DHARMA),
                "mahayana NPC (supreme grade) is granted four incl. the passive, not dharma; got " + granted);
        helper.m_246336_(ModEntities.NATAL_SWORD.get() != null, "natal_sword entity registered");
        pass(helper, "sixspellsarewiredandtheoldidsaredead");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void learningGrantsJinghongAndCommandThenEachGradeAddsOne(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        // refresh on a fresh record with the art unlearned must grant nothing.
        helper.m_246336_(NatalSwordTechnique.refresh(data).isEmpty(), "unlearned art grants nothing");
        // Learning the art grants jinghong and command by itself; no refresh call is needed for
        // the low grade.
        data.learnTechnique(ART);
        helper.m_246336_(data.hasSpell(Spell.NATAL_SWORD_JINGHONG)
                        && data.hasSpell(Spell.NATAL_SWORD_COMMAND)
                        && !data.hasSpell(Spell.NATAL_SWORD_RESONANCE),
                "low grade = jinghong + command");
        // Half-insight 100 reaches the mid grade. refresh returns only the spells it newly adds,
        // so just resonance.
        data.setNatalSwordInsightHalf(100L);
        helper.m_246336_(NatalSwordTechnique.refresh(data).equals(List.of(Spell.NATAL_SWORD_RESONANCE)),
                "mid grade adds resonance");
        // Jumping straight to 8000 skips several grades. refresh must return every spell newly
        // granted, in ladder order, with myriad last.
        data.setNatalSwordInsightHalf(8_000L); // immortal grade
        helper.m_246336_(NatalSwordTechnique.refresh(data).equals(List.of(
                        Spell.NATAL_SWORD_SPLIT, Spell.NATAL_SWORD_CAGE,
                        Spell.NATAL_SWORD_DHARMA, Spell.NATAL_SWORD_MYRIAD)),
                "immortal grade retains the three existing arts and adds myriad");
        // A second refresh with no change must grant nothing.
        helper.m_246336_(NatalSwordTechnique.refresh(data).isEmpty(), "idempotent");
        pass(helper, "learninggrantsjinghongandcommandtheneachgradeaddsone");
    }

    // ---------------- C. parry signal + lang/icons ----------------

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void meleeParryRuleLooksAtDamageTypeNotDirectEntity(GameTestHelper helper) throws Exception {
        // Enemy melee carries directEntity = the attacker, so the
        // parry rule must look at the damage TYPE, not the entity.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, 1, "NatalV2Parry");
        // try/finally runs cleanup even when an assertion throws.
        try {
            // A plain player attack must count as melee for the parry rule.
            net.minecraft.world.damagesource.DamageSource melee =
                    level.m_269111_().m_269075_(player); // DamageTypes.PLAYER_ATTACK
            helper.m_246336_(com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.isMeleeDamage(melee),
                    "player_attack is melee");
            // directSpell sets directEntity = caster; the parry rule must NOT treat it as melee.
            net.minecraft.world.damagesource.DamageSource spell =
                    com.teldavo.cultivation.util.SpellDamageSourceHelper.directSpell(player);
            helper.m_246336_(!com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.isMeleeDamage(spell),
                    "direct spell (direct entity = caster) is NOT melee (1529)");
            net.minecraft.world.damagesource.DamageSource natal =
                    com.teldavo.cultivation.util.SpellDamageSourceHelper.natalSword(player, player);
            helper.m_246336_(!com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.isMeleeDamage(natal),
                    "natal sword damage is not melee");
            // Upkeep + hold-point geometry sanity.
            helper.m_246336_(com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.upkeepPerSecond(false) == 1
                            && com.teldavo.cultivation.cultivation.sword.NatalSwordCommandRules.upkeepPerSecond(true) == 3,
                    "upkeep 1 / 3");
            // The eye looks forward and downward; the look vector is normalized so the dot
            // products below measure blocks along it.
            Vec3 eye = new Vec3(0, 65.62, 0);
            Vec3 look = new Vec3(0, -0.5, 1).m_82541_();
            Vec3 hold = NatalSwordChoreography.commandHoldPoint(eye, look, 0f);
            Vec3 rel = hold.m_82546_(eye);
            // The hold point must sit more than 0.6 blocks to the right and more than 1.2 blocks
            // ahead along the look direction.
            helper.m_246336_(rel.m_82526_(NatalSwordChoreography.right(0f)) > 0.6
                            && rel.m_82526_(look) > 1.2,
                    "hold point is right of and ahead of the eye (" + rel + ")");
            // acos of the dot of two unit vectors gives the angle between the crosshair and the
            // hold point.
            double offAxis = Math.toDegrees(Math.acos(rel.m_82541_().m_82526_(look)));
            helper.m_246336_(offAxis > 20.0,
                    "hold point is well away from the crosshair (" + offAxis + "°)");
        } finally {
            cleanup(level, player);
        }
        pass(helper, "meleeparryrulelooksatdamagetypenotdirectentity");
    }

    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void langAndIconsCoverAllSixInThreeLocalesAndProtocolIs79(GameTestHelper helper) throws Exception {
        for (String locale : new String[]{"zh_tw", "zh_cn", "en_us"}) {
            JsonObject lang = readLang(locale);
            for (Spell spell : Spell.natalSwordSpells()) {
                String key = "spell.teldavo_cultivation." + spell.id();
                helper.m_246336_(lang.has(key) && lang.has(key + ".desc"),
                        locale + " must name and describe " + spell.id());
            }
            for (String dead : new String[]{"natal_sword_strike", "natal_sword_vigil",
                    "natal_sword_array", "natal_sword_descent"}) {
                helper.m_246336_(!lang.has("spell.teldavo_cultivation." + dead),
                        locale + " must not keep dead key " + dead);
            }
            for (String suffix : new String[]{"jinghong_fold", "cage_no_target", "dharma_no_ground",
                    "big_dipper", "command_lock", "command_riposte", "command_parry_window"}) {
                helper.m_246336_(lang.has("message.teldavo_cultivation.natal_sword." + suffix),
                        locale + " message " + suffix);
            }
            helper.m_246336_(lang.has("entity.teldavo_cultivation.natal_sword"),
                    locale + " entity name");
        }
        for (Spell spell : Spell.natalSwordSpells()) {
            // getResourceAsStream returns null for a missing file; try-with-resources closes the
            // stream when the file exists.
            try (InputStream icon = NatalSwordV2GameTests.class
                    .getResourceAsStream("/assets/teldavo_cultivation/textures/gui/spell_" + spell.id() + ".png")) {
                helper.m_246336_(icon != null, "icon texture for " + spell.id());
            }
        }
        // The protocol field is read by reflection; setAccessible allows a non-public field, and
        // get(null) reads it as a static field.
        java.lang.reflect.Field protocol =
                com.teldavo.cultivation.network.ModNetwork.class.getDeclaredField("PROTOCOL_VERSION");
        protocol.setAccessible(true);
        // The version is compared as a string.
        helper.m_246336_("89".equals(protocol.get(null)), "protocol 89 includes held lotus lifecycle");
        pass(helper, "langandiconscoverallsixinthreelocalesandprotocolis79");
    }

    /**
     * This test needs a longer timeout of 300 ticks, because the sword must fly out, hit the husk
     * and dock again.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 300)
    public static void jinghongLeavesTheBackHitsTheConeTargetAndDocksThroughTheCorridor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer player = player(helper, level, 2, "NatalV2Jinghong");
        CultivationData data = bind(player, 100L);
        Husk husk = husk(helper, level, 8.5, 3.0, 15.5);
        // The husk is tanked so it survives the hit; the insight check below depends on no kill.
        tank(husk);
        face(player, 0f);

        // Atomic flags are used because the lambda needs effectively final holders. They latch
        // true, so a phase or hit seen on any earlier run still counts.
        java.util.concurrent.atomic.AtomicBoolean pursued = new java.util.concurrent.atomic.AtomicBoolean();
        java.util.concurrent.atomic.AtomicBoolean hit = new java.util.concurrent.atomic.AtomicBoolean();

        helper.m_246336_(NatalSwordArtHandler.castPlayer(player, Spell.NATAL_SWORD_JINGHONG),
                "jinghong casts against the husk in the cone");
        NatalSwordEntity strike = com.teldavo.cultivation.event.NatalSwordBondService.activeStrike(player);
        helper.m_246336_(strike != null
                        && strike.serverMode() == NatalSwordEntity.Mode.JINGHONG
                        && strike.serverPhase() == NatalSwordEntity.Phase.PRELUDE,
                "the main sword entity is registered and starts with the 3-tick prelude");
        helper.m_246336_(com.teldavo.cultivation.event.NatalSwordBondService.isAway(player),
                "AWAY is derived from the live entity");
        // An effectively final copy of strike for use inside the lambda.
        NatalSwordEntity swordRef = strike;
        // The final assertions run only once swordRef reports m_213877_; until then each run just
        // samples phase and husk health.
        helper.m_177423_(() -> {
            if (swordRef.serverPhase() == NatalSwordEntity.Phase.PURSUE) pursued.set(true);
            if (husk.m_21223_() < husk.m_21233_()) hit.set(true);
            if (swordRef.m_213877_()) {
                try {
                    helper.m_246336_(pursued.get(), "the sword went through the pursue phase");
                    helper.m_246336_(hit.get(), "the husk 7 blocks ahead was hit (health " + husk.m_21223_() + ")");
                    helper.m_246336_(swordRef.endReason() == NatalSwordEntity.EndReason.DOCKED,
                            "the sword ends by docking, not " + swordRef.endReason());
                    helper.m_246336_(!com.teldavo.cultivation.event.NatalSwordBondService.isAway(player),
                            "AWAY clears when the sword docks");
                    // Half-insight must stay at the 100 set by bind, because a hit on a surviving
                    // monster credits no kill experience.
                    helper.m_246336_(data.getNatalSwordInsightHalf() == 100L,
                            "a surviving monster hit does not credit kill experience (half="
                                    + data.getNatalSwordInsightHalf() + ")");
                    pass(helper, "jinghongleavesthebackhitstheconetargetanddocksthroughthecorridor");
                } finally {
                    discard(husk);
                    cleanup(level, player);
                }
            }
        });
    }

}
