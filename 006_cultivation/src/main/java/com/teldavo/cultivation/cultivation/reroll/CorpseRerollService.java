/*
 * Carries out the caster-side half of a corpse steal. settle rejects the request if any argument
 * or the caster's cultivation data is missing, if the corpse is the caster's own, if the kind is
 * already marked stolen, or if CorpseRerollRules no longer offers that kind for this spell. Only
 * then does it call corpse.markStolen, and only if that succeeds does it write the value into the
 * caster's data, sync it, announce it, play effects and log it. devour is settle with the kind
 * fixed to ORIGIN and the spell fixed to TUN_SHI_BEN_YUAN; it also turns the corpse into bones,
 * but only on SUCCESS.
 */
package com.teldavo.cultivation.cultivation.reroll;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.AptitudePresentation;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.entity.npc.CorpseEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
import com.teldavo.cultivation.event.CapabilityEvents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

/**
 * Settles a corpse-channel rebirth: steals one of the four aptitudes from a corpse onto the
 * caster, once per kind, and marks the corpse so the same kind can never be taken twice.
 */
public final class CorpseRerollService {

    /**
     * Only static members, so the class is never instantiated.
     */
    private CorpseRerollService() {
    }

    /** Why a settle did or did not happen. */
    public enum Outcome { SUCCESS, ALREADY_STOLEN, NOT_AVAILABLE }

    /** Dark-red dust used for the blood-mist effect. */
    private static final DustParticleOptions BLOOD_MIST =
            new DustParticleOptions(new Vector3f(0.55f, 0.02f, 0.05f), 1.6f);
    /**
     * A brighter, smaller red dust than BLOOD_MIST (size 1.0 against 1.6), used with it by
     * bloodMist.
     */
    private static final DustParticleOptions BLOOD_SPARK =
            new DustParticleOptions(new Vector3f(0.95f, 0.12f, 0.12f), 1.0f);

    public static Outcome settle(ServerPlayer caster, CorpseEntity corpse,
                                 CorpseAptitudeSnapshot.Kind kind, Spell spell) {
        // A caster without cultivation data ends up in the same branch as a null argument and gets
        // NOT_AVAILABLE without any chat message.
        CultivationData data = CultivationCapability.get(caster).orElse(null);
        if (data == null || corpse == null || kind == null || spell == null) {
            return Outcome.NOT_AVAILABLE;
        }
        // A caster may not steal from their own corpse.
        if (caster.m_20148_().equals(corpse.getOwnerUuid())) {
            tell(caster, "own_corpse");
            return Outcome.NOT_AVAILABLE;
        }
        CorpseAptitudeSnapshot snapshot = corpse.snapshot();
        // This early check only applies to a known snapshot. An unknown snapshot falls through to
        // availableKindsFor, which gives an empty list for it, so the player is told "nothing".
        if (snapshot.known() && snapshot.isStolen(kind)) {
            tell(caster, "already_stolen");
            return Outcome.ALREADY_STOLEN;
        }
        // The offered kinds are re-derived server-side for this spell.
        if (!CorpseRerollRules.availableKindsFor(data, snapshot, spell).contains(kind)) {
            // availableKindsFor also drops a kind whose value the caster already holds. Such a
            // request therefore ends here with NOT_AVAILABLE, not ALREADY_STOLEN.
            tell(caster, "nothing", spell.displayName());
            return Outcome.NOT_AVAILABLE;
        }

        // Marking fails if the kind was taken in the meantime.
        if (!corpse.markStolen(kind)) {
            tell(caster, "already_stolen");
            return Outcome.ALREADY_STOLEN;
        }

        // The caster's data is written only after markStolen has succeeded, so a kind that loses
        // the race to be marked never changes the caster.
        Component value = apply(data, snapshot, kind);
        // Both syncs run after apply so that the client sees the new aptitude and any beast-form
        // change.
        CapabilityEvents.syncToClient(caster);
        BeastFormSyncHandler.sync(caster);
        // TUN_SHI_BEN_YUAN uses the devour_success key and every other spell uses success. Both
        // receive the kind's label and the applied value as arguments.
        caster.m_213846_(Component.m_237110_(
                        spell == Spell.TUN_SHI_BEN_YUAN
                                ? "message.teldavo_cultivation.corpse_reroll.devour_success"
                                : "message.teldavo_cultivation.corpse_reroll.success",
                        Component.m_237115_(CorpseRerollRules.kindLabelKey(kind)), value)
                .m_130940_(ChatFormatting.DARK_RED));

        burst(caster);
        // The log records a raw id from snapshotValueId, not the translated component.
        TeldavoCultivationMod.LOGGER.info(
                "[reroll1617] {} took {} ({}) from corpse {} via {}",
                caster.m_36316_().getName(), kind, snapshotValueId(snapshot, kind), corpse.m_20148_(),
                spell.id());
        return Outcome.SUCCESS;
    }

    /**
     * Settles the ORIGIN steal and, only on success, reduces the corpse to bones
     * ({@link CorpseEntity#devourIntoBones}). A failed settle keeps the body.
     */
    public static Outcome devour(ServerPlayer caster, CorpseEntity corpse) {
        Outcome outcome = settle(caster, corpse, CorpseAptitudeSnapshot.Kind.ORIGIN, Spell.TUN_SHI_BEN_YUAN);
        // Any other outcome is returned unchanged and leaves the body intact.
        if (outcome == Outcome.SUCCESS) {
            corpse.devourIntoBones();
        }
        return outcome;
    }

    // ---- server-side effect per kind ----

    private static Component apply(CultivationData data, CorpseAptitudeSnapshot snapshot,
                                   CorpseAptitudeSnapshot.Kind kind) {
        // Each branch stores the snapshot value and then reads it back through the data getter to
        // build the display component. The rules offer ORIGIN only when the snapshot's innate
        // origin is non-null.
        return switch (kind) {
            case SPIRIT_ROOT -> {
                data.setSpiritRoot(snapshot.spiritRoot());
                yield AptitudePresentation.root(data.getSpiritRoot());
            }
            case PHYSIQUE -> {
                data.setPhysique(snapshot.physique());
                yield AptitudePresentation.physique(data.getPhysique());
            }
            case BLOODLINE -> {
                data.setBloodline(snapshot.bloodline());
                BeastLineage lineage = data.getBloodline();
                // A null lineage is shown with the "none" value key instead of a lineage name.
                yield lineage == null
                        ? Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.value.none")
                        : lineage.bloodlineName(data.getRealm());
            }
            case ORIGIN -> {
                data.setInnateOrigin(snapshot.innateOrigin());
                yield data.getInnateOrigin().displayName();
            }
        };
    }

    /** The log wants an id, not a translated sentence. */
    private static String snapshotValueId(CorpseAptitudeSnapshot snapshot,
                                          CorpseAptitudeSnapshot.Kind kind) {
        return switch (kind) {
            case SPIRIT_ROOT -> snapshot.spiritRoot().id();
            case PHYSIQUE -> snapshot.physique().id();
            case BLOODLINE -> snapshot.bloodlineId();
            // Only ORIGIN maps a null value to "none". BLOODLINE logs the snapshot's bloodlineId
            // as it is.
            case ORIGIN -> snapshot.innateOrigin() == null ? "none" : snapshot.innateOrigin().id();
        };
    }

    /**
     * Plays the shared blood mist at 0.55 of the caster's height, adds six more particles 0.4
     * above that, and plays a sound at volume 0.6 and pitch 0.8.
     */
    private static void burst(ServerPlayer caster) {
        ServerLevel level = caster.m_284548_();
        double x = caster.m_20185_();
        double y = caster.m_20186_() + caster.m_20206_() * 0.55;
        double z = caster.m_20189_();
        bloodMist(level, x, y, z);
        level.m_8767_(ParticleTypes.f_123798_, x, y + 0.4, z, 6, 0.3, 0.3, 0.3, 0.1);
        level.m_6263_(null, x, y, z, SoundEvents.f_12563_, SoundSource.PLAYERS, 0.6f, 0.8f);
    }

    /** Spawns the shared blood-mist particles at the given position. */
    public static void bloodMist(ServerLevel level, double x, double y, double z) {
        // 70 mist particles and 30 sparks. The sparks spread wider horizontally (0.9 against 0.55)
        // but less vertically.
        level.m_8767_(BLOOD_MIST, x, y, z, 70, 0.55, 0.75, 0.55, 0.02);
        level.m_8767_(BLOOD_SPARK, x, y, z, 30, 0.9, 0.5, 0.9, 0.05);
    }

    /**
     * Package-private. The key is appended to the corpse_reroll message prefix, and args become
     * the translation arguments.
     */
    static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_("message.teldavo_cultivation.corpse_reroll." + key, args), true);
    }
}
