/*
 * Settles a player's theft of one aptitude kind from a corpse. settle checks the caster, corpse,
 * kind and spell, marks the kind stolen on the corpse, copies the snapshot value into the caster's
 * cultivation data and deducts 100 morality. It then resyncs capability and beast form, sends
 * messages, plays a blood-red burst and logs the theft. devour wraps settle for the ORIGIN kind
 * and turns the corpse to bones only on SUCCESS. Failures report through tell and return before
 * any data changes.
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
import com.teldavo.cultivation.event.MoralityEventHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

public final class CorpseRerollService {

    private CorpseRerollService() {}

    /**
     * Only SUCCESS means the caster's data changed and morality was deducted.
     */
    public enum Outcome {
        SUCCESS,
        ALREADY_STOLEN,
        NOT_AVAILABLE
    }

    // ===== SETTLE =====

    /**
     * Caster steals {@code kind} from the corpse, provided it is not the
     * caster's own corpse and that kind has not been stolen yet. On success
     * the caster gets the value, loses 100 morality, syncs to client and
     * flashes a crimson burst. The corpse itself is NOT consumed here.
     */
    public static Outcome settle(ServerPlayer caster, CorpseEntity corpse,
                                 CorpseAptitudeSnapshot.Kind kind, Spell spell) {
        // A player without the cultivation capability yields null here and is handled like a
        // missing argument.
        CultivationData data = CultivationCapability.get(caster).orElse(null);
        if (data == null || corpse == null || kind == null || spell == null) {
            return Outcome.NOT_AVAILABLE;
        }
        // Taking from one's own corpse is refused by comparing the caster's id with the corpse's
        // recorded owner.
        if (caster.m_20148_().equals(corpse.getOwnerUuid())) {
            tell(caster, "own_corpse");
            return Outcome.NOT_AVAILABLE;
        }

        CorpseAptitudeSnapshot snap = corpse.snapshot();
        // An early check that trusts the stolen flags only when the snapshot is known; markStolen
        // below is the final guard.
        if (snap.known() && snap.isStolen(kind)) {
            tell(caster, "already_stolen");
            return Outcome.ALREADY_STOLEN;
        }
        // Which kinds are takeable depends on the caster's data, the snapshot and the spell, so a
        // kind can be refused even when it is not yet stolen.
        if (!CorpseRerollRules.availableKindsFor(data, snap, spell).contains(kind)) {
            tell(caster, "nothing", spell.displayName());
            return Outcome.NOT_AVAILABLE;
        }
        // Marking comes before the value is applied, so a kind is granted at most once; a false
        // return is reported as already stolen and leaves the caster's data untouched.
        if (!corpse.markStolen(kind)) {
            tell(caster, "already_stolen");
            return Outcome.ALREADY_STOLEN;
        }

        Component label = Component.m_237115_(CorpseRerollRules.kindLabelKey(kind));
        // apply writes into data and returns display text, so it must run before the sync calls
        // send that data.
        Component value = apply(data, snap, kind);
        // This -100 and the -100 in the morality message are separate literals and must change
        // together.
        MoralityEventHandler.addPlayerMorality(caster, -100);
        CapabilityEvents.syncToClient(caster);
        BeastFormSyncHandler.sync(caster);

        // Only the devour spell gets its own success text; every other spell shares the generic
        // key.
        boolean devour = spell == Spell.TUN_SHI_BEN_YUAN;
        caster.m_213846_(Component.m_237110_(
                        devour ? "message.teldavo_cultivation.corpse_reroll.devour_success"
                               : "message.teldavo_cultivation.corpse_reroll.success",
                label, value).m_130940_(ChatFormatting.DARK_RED));
        caster.m_213846_(Component.m_237110_(
                        "message.teldavo_cultivation.corpse_reroll.morality",
                        -100).m_130940_(ChatFormatting.GRAY));
        burst(caster);

        TeldavoCultivationMod.LOGGER.info(
                "[reroll1617] {} took {} ({}) from corpse {} via {}",
                caster.m_36316_().getName(),
                kind, snapshotValueId(snap, kind),
                corpse.m_20148_(), spell.id());
        return Outcome.SUCCESS;
    }

    /**
     * Origin-only convenience: settle, then collapse the corpse to bones on
     * success. Already-stolen / not-available paths leave the corpse intact.
     */
    public static Outcome devour(ServerPlayer caster, CorpseEntity corpse) {
        // The ORIGIN kind and devour spell are fixed here, but settle's availability rules still
        // decide whether ORIGIN can be taken.
        Outcome outcome = settle(caster, corpse,
                CorpseAptitudeSnapshot.Kind.ORIGIN, Spell.TUN_SHI_BEN_YUAN);
        if (outcome == Outcome.SUCCESS) {
            corpse.devourIntoBones();
        }
        return outcome;
    }

    /**
     * Each branch stores the snapshot value and then renders from what data now holds, so the
     * message matches the stored value. A null bloodline shows the none label, and a bloodline's
     * name depends on the caster's current realm.
     */
    private static Component apply(CultivationData data, CorpseAptitudeSnapshot snap,
                                   CorpseAptitudeSnapshot.Kind kind) {
        return switch (kind) {
            case SPIRIT_ROOT -> {
                data.setSpiritRoot(snap.spiritRoot());
                yield AptitudePresentation.root(data.getSpiritRoot());
            }
            case PHYSIQUE -> {
                data.setPhysique(snap.physique());
                yield AptitudePresentation.physique(data.getPhysique());
            }
            case BLOODLINE -> {
                data.setBloodline(snap.bloodline());
                BeastLineage line = data.getBloodline();
                yield line == null
                        ? Component.m_237115_("screen.teldavo_cultivation.corpse.aptitude.value.none")
                        : line.bloodlineName(data.getRealm());
            }
            case ORIGIN -> {
                data.setInnateOrigin(snap.innateOrigin());
                yield data.getInnateOrigin().displayName();
            }
        };
    }

    /**
     * Ids are used only for the log line; a null origin logs as none.
     */
    private static String snapshotValueId(CorpseAptitudeSnapshot snap,
                                          CorpseAptitudeSnapshot.Kind kind) {
        return switch (kind) {
            case SPIRIT_ROOT -> snap.spiritRoot().id();
            case PHYSIQUE -> snap.physique().id();
            case BLOODLINE -> snap.bloodlineId();
            case ORIGIN -> snap.innateOrigin() == null ? "none" : snap.innateOrigin().id();
        };
    }

    // ===== VISUAL =====

    private static final DustParticleOptions BLOOD_MIST =
            new DustParticleOptions(new Vector3f(0.55f, 0.02f, 0.05f), 1.6f);
    /**
     * BLOOD_MIST is a dark red dust at scale 1.6 and BLOOD_SPARK a brighter red at 1.0, with
     * colours given as RGB parts from 0 to 1.
     */
    private static final DustParticleOptions BLOOD_SPARK =
            new DustParticleOptions(new Vector3f(0.95f, 0.12f, 0.12f), 1.0f);

    private static void burst(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        double x = player.m_20185_();
        double y = player.m_20186_() + player.m_20206_() * 0.55;
        double z = player.m_20189_();
        // 70 mist particles, then 30 faster sparks, then 6 particles 0.4 higher; the last four
        // arguments are the x, y and z spread and the speed.
        level.m_8767_(BLOOD_MIST, x, y, z, 70, 0.55, 0.75, 0.55, 0.02);
        level.m_8767_(BLOOD_SPARK, x, y, z, 30, 0.9, 0.5, 0.9, 0.05);
        level.m_8767_(ParticleTypes.f_123798_, x, y + 0.4, z, 6, 0.3, 0.3, 0.3, 0.1);
        level.m_6263_(null, x, y, z, SoundEvents.f_12563_,
                SoundSource.PLAYERS, 0.6f, 0.8f);
    }

    /**
     * Keys are relative to message.teldavo_cultivation.corpse_reroll.
     */
    static void tell(ServerPlayer player, String key, Object... args) {
        // args become translation arguments; for example, settle passes the spell's display name
        // with the nothing key.
        player.m_5661_(
                Component.m_237110_("message.teldavo_cultivation.corpse_reroll." + key, args),
                true);
    }
}
