/*
 * Resets a server level between game tests. Each purge routine first clears one or more handlers'
 * per-level registries, then walks a snapshot of the entities from m_8583_. Several routines
 * finish their own effect entity type with TEST_CLEANUP and remove it even when it has no fixture
 * tag. Every other entity is handled only if its m_19880_ set holds that routine's fixture tag: it
 * loses runtime state, fake players are quarantined, wandering cultivators leave SectSavedData,
 * and non-player entities usually get m_146870_. Some routines begin with purgeLoadedFixtures, and
 * boolean flags decide whether shared dome, magnetic or damage-chain registries are cleared too.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderPrisonEntity;
import com.teldavo.cultivation.entity.NineHeavensThunderStrikeEntity;
import com.teldavo.cultivation.entity.ParasiteSpiritSeedEntity;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.FivePeaksSealHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.MagneticReversalHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.NineHeavensThunderPrisonHandler;
import com.teldavo.cultivation.event.ParasiteSpiritSeedHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.ProjectileCountermeasureRules;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TideOfRenewalHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.WoodenGuardianHandler;
import com.teldavo.cultivation.registry.ModEffects;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Clears leftover game test fixtures (tagged entities and handler registries) from a level.
 */
@GameTestHolder("teldavo_cultivation")
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GameTestEntityIsolationHooks {

    /**
     * The frost mirror armor, mirror water clone and personal spirit shield registries are cleared
     * on every call. clearDomeRegistry also drops the active sect domes, and clearMagneticRegistry
     * also clears magnetic reversal state. With both flags false, only those three handlers are
     * reset before the entity sweep.
     */
    private static void purgeFrostMirrorArmorFixtures(
            ServerLevel level,
            boolean clearDomeRegistry,
            boolean clearMagneticRegistry
    ) {
        FrostMirrorArmorHandler.clearForGameTest(level);
        MirrorWaterCloneHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        if (clearMagneticRegistry) {
            MagneticReversalHandler.clearForGameTest(level);
        }

        // The entities are copied into an ArrayList before the loop, so the loop walks a fixed
        // list even if the removals inside it change what m_8583_ yields.
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Armor entities are handled whether or not they are tagged. Armor still in its active
            // phase is finished with TEST_CLEANUP and a null third argument first; inactive armor
            // goes straight to m_146870_.
            if (entity instanceof FrostMirrorArmorEntity effect) {
                if (effect.isActivePhase()) {
                    FrostMirrorArmorHandler.finish(
                            effect,
                            FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP,
                            null
                    );
                }
                effect.m_146870_();
                continue;
            }
            // Shard entities are also removed whether or not they are tagged, and no handler is
            // called for them.
            if (entity instanceof FrostMirrorShardEntity) {
                entity.m_146870_();
                continue;
            }
            // From here on, only entities tagged as frost mirror armor fixtures are touched.
            // Everything else, players included, is left as it is.
            if (!entity.m_19880_().contains("teldavo_gametest:frost_mirror_armor_fixture")) {
                continue;
            }
            // Time stasis runtime is cleared for every tagged entity, living or not, before the
            // living-only owner and shield resets.
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                FrostMirrorArmorHandler.resetOwnerForGameTest(living);
                MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
            }
            // Fake players are passed to quarantineFakePlayer and skip everything below. A
            // FakePlayer is a Player, so the final check would not remove it anyway.
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            // A tagged wandering cultivator is first removed from the level's SectSavedData NPC
            // members, then falls through to m_146870_ like any other non-player.
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            // Real players stay in the level; only the handler state reset above applies to them.
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Builds a long key from the fixed chunk coordinates -62482 and -62464 with ChunkPos.m_45589_.
     * m_8602_ is called for the same coordinates with false only when m_8902_ contains that key. A
     * null level returns at once.
     */
    private static void releaseFrostMirrorArmorUnloadTicket(ServerLevel level) {
        if (level == null) {
            return;
        }
        long chunkKey = ChunkPos.m_45589_(
                -62482,
                -62464
        );
        // The contains check means m_8602_ is never called for these coordinates while the key is
        // absent from m_8902_.
        if (level.m_8902_().contains(chunkKey)) {
            level.m_8602_(
                    -62482,
                    -62464,
                    false
            );
        }
    }

    /**
     * Unlike purgeFrostMirrorArmorFixtures, this clears no handler registry, and armor is handled
     * only if it carries the unload fixture tag. Tagged living entities get their frost mirror
     * owner reset, and tagged non-players, armor included, get m_146870_. Fake players are not
     * special-cased: as Players they are reset but never removed. Time stasis state is not touched
     * here.
     */
    private static void purgeFrostMirrorArmorUnloadFixtures(ServerLevel level) {
        if (level == null) {
            return;
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (!entity.m_19880_().contains("teldavo_gametest:frost_mirror_armor_unload_fixture")) {
                continue;
            }
            // The && pattern binding means inactive tagged armor skips finish but is still removed
            // below.
            if (entity instanceof FrostMirrorArmorEntity armor && armor.isActivePhase()) {
                FrostMirrorArmorHandler.finish(
                        armor,
                        FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP,
                        null
                );
            }
            if (entity instanceof LivingEntity living) {
                FrostMirrorArmorHandler.resetOwnerForGameTest(living);
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * clearDamageChain controls frost mirror armor and mirror water clone cleanup in two places:
     * their per-level registries before the sweep, and their per-owner state on tagged living
     * entities inside it. The parasite seed and shield registries are cleared regardless of the
     * flags.
     */
    private static void purgeParasiteSpiritSeedFixtures(
            ServerLevel level,
            boolean clearDomeRegistry,
            boolean clearDamageChain
    ) {
        ParasiteSpiritSeedHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        if (clearDamageChain) {
            FrostMirrorArmorHandler.clearForGameTest(level);
            MirrorWaterCloneHandler.clearForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Every seed entity, tagged or not, goes through finishWithoutBloom with TEST_CLEANUP
            // and then m_146870_. Unlike the armor branch, there is no active-phase check before
            // the handler call.
            if (entity instanceof ParasiteSpiritSeedEntity pool) {
                ParasiteSpiritSeedHandler.finishWithoutBloom(
                        pool,
                        ParasiteSpiritSeedEntity.ReleaseReason.TEST_CLEANUP
                );
                pool.m_146870_();
                continue;
            }
            if (!entity.m_19880_().contains("teldavo_gametest:parasite_spirit_seed_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                PersonalSpiritShieldHandler.clearShieldForTest(living);
                if (clearDamageChain) {
                    FrostMirrorArmorHandler.resetOwnerForGameTest(living);
                    MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                }
            }
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * The altar and shield registries are cleared on every call; sect domes are cleared only when
     * clearDomeRegistry is true.
     */
    private static void purgeSpiritAltarFixtures(ServerLevel level, boolean clearDomeRegistry) {
        SpiritAltarHandler.clearForGameTest(level);
        PersonalSpiritShieldHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Any altar, tagged or not, is finished with TEST_CLEANUP without an active-phase
            // check. It is then removed through discardImmediately rather than m_146870_.
            if (entity instanceof SpiritAltarEntity altar) {
                SpiritAltarHandler.finish(altar, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
                altar.discardImmediately();
                continue;
            }
            if (!entity.m_19880_().contains("teldavo_gametest:spirit_altar_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            // Besides the shield reset, tagged living entities lose spirit locks and altar
            // ownership.
            if (entity instanceof LivingEntity living) {
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
                SpiritAltarHandler.clearOwnerForGameTest(living);
            }
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * purgeLoadedFixtures runs before the trap registry is cleared, so this sweep sees only the
     * entities still present after that general pass.
     */
    private static void purgeRuneThunderTrapFixtures(ServerLevel level) {
        purgeLoadedFixtures(level);
        RuneThunderTrapHandler.clearForGameTest(level);
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Traps in their active phase are finished with TEST_CLEANUP. Every trap, tagged or
            // not, then ends through discardImmediately.
            if (entity instanceof RuneThunderTrapEntity trap) {
                if (trap.isActivePhase()) {
                    RuneThunderTrapHandler.finish(trap, RuneThunderTrapEntity.ReleaseReason.TEST_CLEANUP);
                }
                trap.discardImmediately();
                continue;
            }
            if (!entity.m_19880_().contains("teldavo_gametest:rune_thunder_trap_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
            }
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Besides the prison registry, this clears frost mirror armor registries unconditionally; no
     * flag guards it here.
     */
    private static void purgeNineHeavensThunderPrisonFixtures(ServerLevel level) {
        purgeLoadedFixtures(level);
        NineHeavensThunderPrisonHandler.clearForGameTest(level);
        FrostMirrorArmorHandler.clearForGameTest(level);
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Prison domains follow the trap pattern: finish only while active, then
            // discardImmediately, with or without a tag.
            if (entity instanceof NineHeavensThunderPrisonEntity domain) {
                if (domain.isActivePhase()) {
                    NineHeavensThunderPrisonHandler.finish(
                            domain,
                            NineHeavensThunderPrisonEntity.ReleaseReason.TEST_CLEANUP
                    );
                }
                domain.discardImmediately();
                continue;
            }
            // Strike entities are removed with m_146870_ whether or not they are tagged, and no
            // handler call is made for them.
            if (entity instanceof NineHeavensThunderStrikeEntity strike) {
                strike.m_146870_();
                continue;
            }
            if (!entity.m_19880_().contains("teldavo_gametest:nine_heavens_thunder_prison_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                // In this sweep, tagged living entities also lose dharma body manifestation state,
                // alongside the lock and shield resets.
                DharmaBodyManifestationHandler.clearForGameTest(living);
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
            }
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * After purgeLoadedFixtures, the seal registry is always cleared and sect domes only when
     * clearDomeRegistry is true. Seals are then finished while active and discarded, with or
     * without a tag.
     */
    private static void purgeFivePeaksFixtures(ServerLevel level, boolean clearDomeRegistry) {
        purgeLoadedFixtures(level);
        FivePeaksSealHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof FivePeaksSealEntity seal) {
                if (seal.isActivePhase()) {
                    FivePeaksSealHandler.finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
                }
                seal.discardImmediately();
                continue;
            }
            if (!entity.m_19880_().contains("teldavo_gametest:five_peaks_seal_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                DharmaBodyManifestationHandler.clearForGameTest(living);
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
                // m_21195_ is called with ModEffects.FIVE_PEAKS_SUPPRESSION, the one status effect
                // this class refers to.
                living.m_21195_(ModEffects.FIVE_PEAKS_SUPPRESSION.get());
            }
            if (entity instanceof FakePlayer fakePlayer) {
                // This is the only sweep that sends fake players to
                // removeRegisteredOrQuarantineFakePlayer; the others call quarantineFakePlayer.
                removeRegisteredOrQuarantineFakePlayer(level, fakePlayer);
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * The tag check comes before any type check, so untagged trees and seeds are left alone,
     * unlike the untagged effect entities in the other sweeps.
     */
    private static void purgeKunlunSacredTreeFixtures(ServerLevel level, boolean clearDomeRegistry) {
        purgeLoadedFixtures(level);
        KunlunSacredTreeHandler.clearForGameTest(level);
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (!entity.m_19880_().contains("teldavo_gametest:kunlun_sacred_tree_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            // Projectile countermeasure claims are cleared for every tagged entity, trees and
            // seeds included, before the type branches below.
            ProjectileCountermeasureRules.clearClaimForGameTest(entity);
            // Tagged trees are passed to retirePersistedFixtureOnJoin instead of m_146870_, and
            // they skip the living-entity resets and removal that follow.
            if (entity instanceof KunlunSacredTreeEntity tree) {
                KunlunSacredTreeHandler.retirePersistedFixtureOnJoin(tree);
                continue;
            }
            // Tagged seeds are removed directly and get no living-entity resets.
            if (entity instanceof KunlunSacredTreeSeedEntity seed) {
                seed.m_146870_();
                continue;
            }
            if (entity instanceof LivingEntity living) {
                DharmaBodyManifestationHandler.clearForGameTest(living);
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
            }
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Only the dome registry is cleared, and only when clearDomeRegistry is true; the wooden
     * guardian handler keeps its per-level state. Only tagged entities are considered.
     */
    private static void purgeWoodenGuardianFixtures(ServerLevel level, boolean clearDomeRegistry) {
        if (clearDomeRegistry) {
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (!entity.m_19880_().contains("teldavo_gametest:wooden_guardian_fixture")) {
                continue;
            }
            // A tagged guardian is finished with TEST_CLEANUP only while its releaseReason is
            // ACTIVE; with any other reason it is just removed. In both cases it skips the runtime
            // resets below.
            if (entity instanceof WoodenGuardianEntity guardian) {
                if (guardian.releaseReason() == WoodenGuardianEntity.ReleaseReason.ACTIVE) {
                    WoodenGuardianHandler.finish(guardian, WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP);
                }
                guardian.m_146870_();
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
                // Owners get both their mirror water clone state and their wooden guardian state
                // reset. Guardians spawned by one owner can appear in either kind of fixture.
                MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                WoodenGuardianHandler.resetOwnerForGameTest(living);
            }
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Delegates to purgeTaggedFixtures with the xuan gui fixture tag. No handler registry is
     * cleared first.
     */
    private static void purgeXuanGuiFixtures(ServerLevel level) {
        purgeTaggedFixtures(
                level,
                "teldavo_gametest:xuan_gui_fixture"
        );
    }

    /**
     * Each snapshotted entity whose m_19880_ set contains fixtureTag is passed to
     * purgeFixtureEntity, which decides its cleanup; untagged entities are skipped.
     */
    private static void purgeTaggedFixtures(ServerLevel level, String fixtureTag) {
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity.m_19880_().contains(fixtureTag)) {
                purgeFixtureEntity(level, entity);
            }
        }
    }

    /**
     * The tide registry is cleared on every call. clearRulingRegistries adds the shield and dome
     * registry clears on top of it.
     */
    private static void purgeTideOfRenewalFixtures(ServerLevel level, boolean clearRulingRegistries) {
        purgeLoadedFixtures(level);
        TideOfRenewalHandler.clearForGameTest(level);
        if (clearRulingRegistries) {
            PersonalSpiritShieldHandler.clearForGameTest(level);
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            // Tide entities, tagged or not, are finished with TEST_CLEANUP while active and then
            // removed with discardImmediately.
            if (entity instanceof TideOfRenewalEntity tide) {
                if (tide.isActivePhase()) {
                    TideOfRenewalHandler.finish(tide, TideOfRenewalEntity.ReleaseReason.TEST_CLEANUP);
                }
                tide.discardImmediately();
                continue;
            }
            if (!entity.m_19880_().contains("teldavo_gametest:tide_of_renewal_fixture")) {
                continue;
            }
            TimeStasisHandler.clearEntityRuntime(entity);
            if (entity instanceof LivingEntity living) {
                SpiritLockHandler.clearEntityLock(living);
                PersonalSpiritShieldHandler.clearShieldForTest(living);
                MirrorWaterCloneHandler.resetOwnerForGameTest(living);
                WoodenGuardianHandler.resetOwnerForGameTest(living);
                // Tagged living entities lose tide ownership here, on top of the lock, shield,
                // clone and guardian owner resets.
                TideOfRenewalHandler.clearOwnerForGameTest(living);
            }
            // The guardian branch comes after the living-entity resets. So if a tagged guardian is
            // a LivingEntity, it gets those resets before being finished (when ACTIVE) and
            // removed. In purgeWoodenGuardianFixtures, the guardian branch comes first and skips
            // them.
            if (entity instanceof WoodenGuardianEntity guardian) {
                if (guardian.releaseReason() == WoodenGuardianEntity.ReleaseReason.ACTIVE) {
                    WoodenGuardianHandler.finish(guardian, WoodenGuardianEntity.ReleaseReason.TEST_CLEANUP);
                }
                guardian.m_146870_();
                continue;
            }
            if (entity instanceof FakePlayer fakePlayer) {
                quarantineFakePlayer(level, fakePlayer);
                continue;
            }
            if (entity instanceof WanderingCultivatorEntity npc) {
                SectSavedData.get(level).removeNpcMember(npc);
            }
            if (!(entity instanceof Player)) {
                entity.m_146870_();
            }
        }
    }

}
