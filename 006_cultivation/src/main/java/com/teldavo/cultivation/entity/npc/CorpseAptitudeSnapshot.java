/*
 * Records a cultivation body's race, realm, aptitudes, lineage and name, with flags for which of
 * four aptitudes have been taken from it. The ofPlayer, ofNpc and ofNativeBeast factories read a
 * live source, and the compact constructor then normalises every instance so fields that do not
 * apply to the race are blanked. withStolen returns marked copies, and toNbt and fromNbt save and
 * restore the snapshot. UNKNOWN is returned for any absent source or unreadable tag.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.BeastCombatant;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable source aptitude captured from a cultivation body.
 */
public record CorpseAptitudeSnapshot(
        boolean known,
        Race race,
        Realm realm,
        SubStage subStage,
        SpiritRoot spiritRoot,
        Physique physique,
        String bloodlineId,
        @Nullable InnateOrigin innateOrigin,
        double bloodlineShare,
        boolean stolenRoot,
        boolean stolenPhysique,
        boolean stolenBloodline,
        boolean stolenOrigin,
        String displayName,
        long qiLayer,
        int looseTribulations) {
    /**
     * Goes through the 14-argument constructor, so qiLayer becomes 1 and, because the realm is
     * MORTAL, looseTribulations becomes 0.
     */
    public static final CorpseAptitudeSnapshot UNKNOWN = new CorpseAptitudeSnapshot(
            false, Race.HUMAN, Realm.MORTAL, SubStage.EARLY,
            SpiritRoot.NONE, Physique.MORTAL_BODY, "", null, 0.0,
            false, false, false, false, "");

    /**
     * Tag keys shared by toNbt and fromNbt; renaming one stops saved data from being read back.
     */
    private static final String KNOWN = "Known";
    private static final String RACE = "Race";
    private static final String REALM = "Realm";
    private static final String SUB_STAGE = "SubStage";
    private static final String SPIRIT_ROOT = "SpiritRoot";
    private static final String PHYSIQUE = "Physique";
    private static final String BLOODLINE = "Bloodline";
    private static final String ORIGIN = "Origin";
    private static final String SHARE = "BloodlineShare";
    private static final String STOLEN_ROOT = "StolenRoot";
    private static final String STOLEN_PHYSIQUE = "StolenPhysique";
    private static final String STOLEN_BLOODLINE = "StolenBloodline";
    private static final String STOLEN_ORIGIN = "StolenOrigin";
    private static final String NAME = "Name";

    /**
     * Derives looseTribulations: 1 when the realm is LOOSE_IMMORTAL, otherwise 0.
     */
    public CorpseAptitudeSnapshot(boolean known, Race race, Realm realm,
            SubStage subStage, SpiritRoot spiritRoot, Physique physique,
            String bloodlineId, @Nullable InnateOrigin innateOrigin,
            double bloodlineShare, boolean stolenRoot, boolean stolenPhysique,
            boolean stolenBloodline, boolean stolenOrigin, String displayName,
            long qiLayer) {
        this(known, race, realm, subStage, spiritRoot, physique,
                bloodlineId, innateOrigin, bloodlineShare, stolenRoot,
                stolenPhysique, stolenBloodline, stolenOrigin, displayName,
                qiLayer,
                realm == Realm.LOOSE_IMMORTAL ? 1 : 0);
    }

    /**
     * Supplies a qiLayer of 1.
     */
    public CorpseAptitudeSnapshot(boolean known, Race race, Realm realm,
            SubStage subStage, SpiritRoot spiritRoot, Physique physique,
            String bloodlineId, @Nullable InnateOrigin innateOrigin,
            double bloodlineShare, boolean stolenRoot, boolean stolenPhysique,
            boolean stolenBloodline, boolean stolenOrigin, String displayName) {
        this(known, race, realm, subStage, spiritRoot, physique,
                bloodlineId, innateOrigin, bloodlineShare, stolenRoot,
                stolenPhysique, stolenBloodline, stolenOrigin, displayName, 1L);
    }

    public CorpseAptitudeSnapshot {
        // Race is settled first because the spirit root, physique, bloodline and origin rules
        // below depend on it.
        race = race == null ? Race.HUMAN : race;
        realm = realm == null ? Realm.MORTAL : realm;
        subStage = subStage == null ? SubStage.EARLY : subStage;
        // Races without spirit roots always get NONE, and only humans keep a physique.
        spiritRoot = spiritRoot == null || !race.hasSpiritRoot()
                ? SpiritRoot.NONE : spiritRoot;
        physique = physique == null || race != Race.HUMAN
                ? Physique.MORTAL_BODY : physique;
        // The bloodline id becomes empty for races without bloodlines.
        bloodlineId = bloodlineId == null || !race.hasBloodline() ? "" : bloodlineId;
        if (!race.hasInnateOrigin()) innateOrigin = null;
        // Example: 1.7 becomes 1.0, -0.2 becomes 0.0, and NaN or infinity becomes 0.0.
        bloodlineShare = Double.isFinite(bloodlineShare)
                ? Math.max(0.0, Math.min(1.0, bloodlineShare)) : 0.0;
        displayName = displayName == null ? "" : displayName;
        // qiLayer is at least 1. looseTribulations is not clamped here, only when it is read from
        // NBT.
        qiLayer = Math.max(1L, qiLayer);
    }

    public static CorpseAptitudeSnapshot ofPlayer(CultivationData data,
            String displayName) {
        // Missing data gives UNKNOWN rather than a partly known snapshot.
        if (data == null) return UNKNOWN;
        Race race = data.getRace();
        // Wu players store their Wu bloodline id in the bloodline slot. All stolen flags start
        // false.
        return new CorpseAptitudeSnapshot(
                true,
                race,
                data.getRealm(),
                data.getSubStage(),
                data.getSpiritRoot(),
                data.getPhysique(),
                race == Race.WU ? data.getWuBloodline().id() : data.getBloodlineId(),
                race.hasInnateOrigin() ? data.getInnateOrigin() : null,
                data.bloodlineShare(),
                false, false, false, false, displayName, data.getQiLayer(),
                data.getLooseImmortalTribulations());
    }

    public static CorpseAptitudeSnapshot ofNpc(WanderingCultivatorEntity npc) {
        if (npc == null) return UNKNOWN;
        Race race = npc.race();
        BeastLineage lineage = npc.bloodline();
        // Unlike ofPlayer, the share here is the race default rather than a per-entity value, and
        // the name is the stored literal name.
        return new CorpseAptitudeSnapshot(
                true,
                race,
                npc.getRealm(),
                npc.getSubStage(),
                npc.getSpiritRoot(),
                npc.getPhysique(),
                race == Race.WU ? npc.getWuBloodline().id()
                        : lineage == null ? "" : lineage.id(),
                race.hasInnateOrigin() ? npc.getInnateOrigin() : null,
                race.bloodlineShare(),
                false, false, false, false,
                npc.getCultivatorNameStorage(),
                npc.qiLayer(),
                npc.getLooseImmortalTribulations());
    }

    public static CorpseAptitudeSnapshot ofNativeBeast(BeastCombatant beast) {
        if (beast == null) return UNKNOWN;
        BeastLineage lineage = beast.beastLineage();
        // Native beasts are always recorded as demons with no spirit root, physique or origin, a
        // qiLayer of 1, and the entity's current display name as plain text.
        return new CorpseAptitudeSnapshot(
                true,
                Race.DEMON,
                beast.getRealm(),
                beast.getSubStage(),
                SpiritRoot.NONE,
                Physique.MORTAL_BODY,
                lineage == null ? "" : lineage.id(),
                null,
                Race.DEMON.bloodlineShare(),
                false, false, false, false,
                beast.asEntity().m_7755_().getString(),
                1L,
                beast.getLooseImmortalTribulations());
    }

    /**
     * For Wu races the stored id comes from the Wu bloodline, so it need not name a BeastLineage.
     */
    public @Nullable BeastLineage bloodline() {
        return BeastLineage.byId(bloodlineId);
    }

    public @Nullable InnateOrigin innateOrigin() {
        return innateOrigin;
    }

    public boolean isStolen(Kind kind) {
        // A null kind throws NullPointerException from the switch.
        return switch (kind) {
            case SPIRIT_ROOT -> stolenRoot;
            case PHYSIQUE -> stolenPhysique;
            case BLOODLINE -> stolenBloodline;
            case ORIGIN -> stolenOrigin;
        };
    }

    public CorpseAptitudeSnapshot withStolen(Kind kind) {
        // Unknown snapshots are never marked, and a null kind returns this unchanged.
        if (!known || kind == null) return this;
        // Flags are only ever added. Marking PHYSIQUE on a snapshot that already has stolenRoot
        // set keeps both set.
        return new CorpseAptitudeSnapshot(
                true, race, realm, subStage, spiritRoot, physique,
                bloodlineId, innateOrigin, bloodlineShare,
                stolenRoot || kind == Kind.SPIRIT_ROOT,
                stolenPhysique || kind == Kind.PHYSIQUE,
                stolenBloodline || kind == Kind.BLOODLINE,
                stolenOrigin || kind == Kind.ORIGIN,
                displayName,
                qiLayer,
                looseTribulations);
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        // An unknown snapshot writes an empty tag, which fromNbt reads back as UNKNOWN because
        // Known is absent.
        if (!known) return tag;
        tag.m_128379_(KNOWN, true);
        tag.m_128359_(RACE, race.id());
        tag.m_128359_(REALM, realm.id());
        tag.m_128359_(SUB_STAGE, subStage.id());
        tag.m_128359_(SPIRIT_ROOT, spiritRoot.id());
        tag.m_128359_(PHYSIQUE, physique.id());
        tag.m_128359_(BLOODLINE, bloodlineId);
        // The origin and the stolen flags are written only when present or true; fromNbt reads
        // their absence as null or false.
        if (innateOrigin != null) tag.m_128359_(ORIGIN, innateOrigin.id());
        tag.m_128347_(SHARE, bloodlineShare);
        if (stolenRoot) tag.m_128379_(STOLEN_ROOT, true);
        if (stolenPhysique) tag.m_128379_(STOLEN_PHYSIQUE, true);
        if (stolenBloodline) tag.m_128379_(STOLEN_BLOODLINE, true);
        if (stolenOrigin) tag.m_128379_(STOLEN_ORIGIN, true);
        tag.m_128359_(NAME, displayName);
        // These keys are literals rather than field constants, and fromNbt reads the same strings.
        tag.m_128356_("QiLayer158", qiLayer);
        tag.m_128405_("LooseTribulations171", looseTribulations);
        return tag;
    }

    public static CorpseAptitudeSnapshot fromNbt(@Nullable CompoundTag tag) {
        // A missing tag, or one without Known set, gives UNKNOWN.
        if (tag == null || !tag.m_128471_(KNOWN)) return UNKNOWN;
        Race race = Race.fromId(tag.m_128461_(RACE));
        // 8 = string tag, 6 = double tag
        InnateOrigin origin = tag.m_128425_(ORIGIN, 8)
                ? InnateOrigin.byId(tag.m_128461_(ORIGIN)) : null;
        // Any null these id lookups return is replaced by the compact constructor's defaults. A
        // missing share falls back to the race default, and qiLayer and looseTribulations are
        // floored at 1 and 0.
        return new CorpseAptitudeSnapshot(
                true,
                race,
                Realm.byId(tag.m_128461_(REALM)),
                SubStage.byId(tag.m_128461_(SUB_STAGE)),
                SpiritRoot.byId(tag.m_128461_(SPIRIT_ROOT)),
                Physique.byId(tag.m_128461_(PHYSIQUE)),
                tag.m_128461_(BLOODLINE),
                origin,
                tag.m_128425_(SHARE, 6)
                        ? tag.m_128459_(SHARE) : race.bloodlineShare(),
                tag.m_128471_(STOLEN_ROOT),
                tag.m_128471_(STOLEN_PHYSIQUE),
                tag.m_128471_(STOLEN_BLOODLINE),
                tag.m_128471_(STOLEN_ORIGIN),
                tag.m_128461_(NAME),
                Math.max(1L, tag.m_128454_("QiLayer158")),
                Math.max(0, tag.m_128451_("LooseTribulations171")));
    }

    /**
     * The four aptitudes a snapshot can mark as taken, matched to its stolen flags by isStolen and
     * withStolen.
     */
    public enum Kind {
        SPIRIT_ROOT,
        PHYSIQUE,
        BLOODLINE,
        ORIGIN
    }
}
