/*
 * Client-to-server stat editor request: six attribute values, realm, sub-stage and realm detail,
 * refining and alchemy ranks, bone age and per-technique ranks. handle applies them to the
 * sender's cultivation data after a permission check and DaoAncestorAdmissionHandler.admitPlayer.
 * Numeric fields are clamped, and applyRealm reports whether the realm state moved, which alone
 * triggers a reset of progress and qi. The handler then reconciles, syncs the capability to the
 * client and shows a confirmation. encode and decode share one field order, so neither can change
 * alone.
 */
package com.teldavo.cultivation.network;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.technique.GrowingTechniques;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.DaoAncestorAdmissionHandler;
import com.teldavo.cultivation.event.IdentityDrawHandler;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class EditPlayerStatsPacket {
    /**
     * Upper bound for all six attribute fields, defense included, applied in handle; values below
     * 0 become 0.
     */
    private static final int ATTR_CAP = 1_000_000;
    /**
     * Upper bound, in years, applied to bone age in handle.
     */
    private static final int BONE_AGE_CAP = 1_000_000;
    private final int constitution, physique, agility, spellPower, qiSea, defense;
    private final int realmOrd, subOrd, refining, alchemy;
    private final int boneAgeYears;
    /**
     * Its meaning depends on the realm: the qi layer for QI_REFINING, the tribulation count for
     * LOOSE_IMMORTAL, and unused otherwise (see applyRealm).
     */
    private final long realmDetail;
    /**
     * Maps each technique to its requested rank. Map.copyOf keeps an immutable copy and throws on
     * null keys or values at construction.
     */
    private final Map<Technique, Integer> rankEdits;

    public EditPlayerStatsPacket(int c, int ph, int a, int s, int q, int def,
                                 int realmOrd, int subOrd, int ref, int alch, int boneAgeYears, long realmDetail,
                                 Map<Technique, Integer> rankEdits) {
        this.constitution = c; this.physique = ph; this.agility = a; this.spellPower = s;
        this.qiSea = q; this.defense = def;
        this.realmOrd = realmOrd; this.subOrd = subOrd; this.refining = ref; this.alchemy = alch;
        this.boneAgeYears = boneAgeYears;
        this.realmDetail = realmDetail;
        this.rankEdits = Map.copyOf(rankEdits);
    }

    public static void encode(EditPlayerStatsPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.constitution); buf.m_130130_(msg.physique); buf.m_130130_(msg.agility);
        buf.m_130130_(msg.spellPower); buf.m_130130_(msg.qiSea); buf.m_130130_(msg.defense);
        buf.m_130130_(msg.realmOrd); buf.m_130130_(msg.subOrd);
        buf.m_130130_(msg.refining); buf.m_130130_(msg.alchemy);
        buf.m_130130_(msg.boneAgeYears);
        buf.m_130103_(msg.realmDetail);
        // The technique map goes last, with enum keys and int values. decode rebuilds it in the
        // same position.
        buf.m_236831_(msg.rankEdits, (buffer, key) -> buffer.m_130068_(key),
                (buffer, value) -> buffer.m_130130_(value));
    }

    public static EditPlayerStatsPacket decode(FriendlyByteBuf buf) {
        // Reads the ints, then the long detail, then the map. The map factory ignores its size
        // argument and always builds an EnumMap keyed by Technique.
        return new EditPlayerStatsPacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130258_(),
                buf.m_236841_(FriendlyByteBuf.m_182695_(size -> new EnumMap<>(Technique.class),
                                Technique.values().length),
                        b -> b.m_130066_(Technique.class),
                        FriendlyByteBuf::m_130242_));
    }

    /**
     * Pins v into lo..hi. For example, clamp(-5, 0, 1_000_000) is 0 and clamp(7, 0, 3) is 3.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /**
     * Old values are captured before any setter runs, so the return compares against the prior
     * state. QI_REFINING keeps the sub-stage and sets the layer from detail clamped to at least 1,
     * so detail 0 gives layer 1. Other realms take s only if they have sub-stages, otherwise
     * EARLY. LOOSE_IMMORTAL also clamps detail to 1..81 tribulations, so 100 gives 81.
     */
    public static boolean applyRealm(CultivationData d, Realm r, SubStage s, long detail) {
        var oldRealm = d.getRealm();
        var oldLayer = d.getQiLayer();
        var oldTribulations = d.getLooseImmortalTribulations();
        var oldStage = d.getSubStage();
        d.setRealm(r);
        if (r == Realm.QI_REFINING) d.setQiLayer(Math.max(1L, Math.min(92233720368547758L, detail)));
        else {
            d.setSubStage(r.hasSubStages() ? s : SubStage.EARLY);
            if (r == Realm.LOOSE_IMMORTAL)
                d.setLooseImmortalTribulations((int) Math.max(1L, Math.min(81L, detail)));
        }
        // A request that repeats the current realm, sub-stage, layer and tribulations returns
        // false, so handle leaves progress and qi alone.
        return oldRealm != r || oldStage != d.getSubStage()
                || oldLayer != d.getQiLayer()
                || oldTribulations != d.getLooseImmortalTribulations();
    }

    public static void handle(EditPlayerStatsPacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        var ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            var sender = ctx.getSender();
            // Refused unless a sender exists and one of three checks passes: the
            // m_150110_().f_35937_ flag, m_20310_(2), or
            // IdentityDrawHandler.isHoldingOriginReconfigurationToken.
            if (sender == null
                    || (!sender.m_150110_().f_35937_
                            && !sender.m_20310_(2)
                            && !IdentityDrawHandler
                                    .isHoldingOriginReconfigurationToken(sender)))
                return;
            // The ordinal is clamped before indexing, so 99 picks the last realm and -1 the first
            // instead of throwing.
            var requestedRealm = Realm.values()[clamp(msg.realmOrd, 0, Realm.values().length - 1)];
            // Admission is decided on the requested realm before anything is written, so a refusal
            // leaves the data unchanged.
            if (!DaoAncestorAdmissionHandler.admitPlayer(sender, requestedRealm)) return;
            CultivationCapability.get(sender).ifPresent(d -> {
                d.setAttrConstitution(clamp(msg.constitution, 0, ATTR_CAP));
                d.setAttrPhysique(clamp(msg.physique, 0, ATTR_CAP));
                d.setAttrAgility(clamp(msg.agility, 0, ATTR_CAP));
                d.setAttrSpellPower(clamp(msg.spellPower, 0, ATTR_CAP));
                d.setAttrQiSea(clamp(msg.qiSea, 0, ATTR_CAP));
                d.setDefense(clamp(msg.defense, 0, ATTR_CAP));
                // The sub-stage ordinal is clamped the same way as the realm ordinal. realmChanged
                // must be computed here, because it alone decides the reset further down.
                var realmChanged = applyRealm(d, requestedRealm,
                        SubStage.values()[clamp(msg.subOrd, 0, SubStage.values().length - 1)], msg.realmDetail);
                msg.rankEdits.forEach((technique, rank) -> GrowingTechniques.setLearnedRank(d, technique, rank));
                // Refining and alchemy stay within the ordinal range of their rank enums.
                d.setRefining(clamp(msg.refining, 0, RefiningRank.values().length - 1));
                d.setAlchemy(clamp(msg.alchemy, 0, AlchemyRank.values().length - 1));
                d.setBoneAge(clamp(msg.boneAgeYears, 0, BONE_AGE_CAP));
                // On a realm change, progress restarts at 0 and current qi is set to half the max
                // read after the new realm and attributes were written; for example, max 1,000
                // gives 500.
                if (realmChanged) {
                    d.setCultivationProgress(0L);
                    d.setCurrentQi(d.getMaxQi() / 2L);
                }
                d.setCurrentQi(d.getCurrentQi());
                d.setCultivationProgress(d.getCultivationProgress());
                // Reconcile and sync run after every write, so the client receives the final
                // state.
                DaoAncestorAdmissionHandler.reconcilePlayer(sender);
                CapabilityEvents.syncToClient(sender);
                sender.m_5661_(Component.m_237115_("message.teldavo_cultivation.stat_editor.applied"), true);
            });
        });
        ctx.setPacketHandled(true);
    }
}
