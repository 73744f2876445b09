/*
 * Stores one sect's governance settings and derives rank eligibility from them. LADDER fixes the
 * order of the seven promotable roles. The COST and REALM arrays and the reputation table are
 * indexed by a role's position in it, so all three must keep LADDER's length and order. save packs
 * every field into one compound tag, and load rebuilds an instance from it.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.tianji.TianjiCultivationRank;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** 宗门阶层、晋升资格与治理设置的存档。 */
public final class SectGovernance {
    public static final List<SectRole> LADDER = List.of(SectRole.SERVANT, SectRole.GUARD_DISCIPLE, SectRole.OUTER_DISCIPLE, SectRole.INNER_DISCIPLE, SectRole.DIRECT_DISCIPLE, SectRole.ELDER, SectRole.GRAND_ELDER);
    private static final int[] COST = {0, 100, 200, 500, 1000, 2500, 5000};
    private static final Realm[] REALM = {Realm.MORTAL, Realm.QI_REFINING, Realm.QI_REFINING, Realm.FOUNDATION_BUILDING, Realm.GOLDEN_CORE, Realm.NASCENT_SOUL, Realm.SOUL_FORMATION};
    public boolean contributionOnly;
    public boolean reputationOnly;
    private boolean unknownGovernment;
    private String unknownGovernmentId = "unknown";
    private String tradition = "none";
    public String lineageRace = "";
    public String lineageBlood = "";
    private CompoundTag pledges = new CompoundTag();
    private CompoundTag travels = new CompoundTag();
    public long revision;
    private final EnumSet<SectRole> denied = EnumSet.noneOf(SectRole.class);

    public static boolean manages(SectRole role) { return role == SectRole.MASTER || role == SectRole.ANCESTOR; }
    /**
     * Managers can always build, and a ladder role can build unless setBuild denied it. Any other
     * role, NONE included, cannot build.
     */
    public boolean builds(SectRole role) { return manages(role) || (LADDER.contains(role) && !denied.contains(role)); }
    public void setBuild(SectRole role, boolean allow) { if (LADDER.contains(role)) if (allow) denied.remove(role); else denied.add(role); }
    public static SectRole next(SectRole role) {
        int i = LADDER.indexOf(role);
        // The bound 6 is the last ladder index, so GRAND_ELDER and any off-ladder role both map to
        // NONE, while SERVANT maps to GUARD_DISCIPLE.
        return i < 0 || i >= 6 ? SectRole.NONE : LADDER.get(i + 1);
    }
    public static int cost(SectRole target) {
        int i = LADDER.indexOf(target);
        return i <= 0 ? 0 : COST[i];
    }
    public static Realm requiredRealm(SectRole role) { return REALM[Math.max(0, LADDER.indexOf(role))]; }
    public static long requiredQiLayer(SectRole role) { return role == SectRole.OUTER_DISCIPLE ? 7 : 1; }
    /**
     * An unrecognised id wins first, then reputation, then contribution. Both flags are public and
     * could both be true, and in that case reputation wins.
     */
    public String government() { return unknownGovernment ? "unknown" : reputationOnly ? "reputation" : contributionOnly ? "contribution" : "realm"; }
    /**
     * Any value outside the three known ids marks the government unknown and clears both flags.
     * The raw id is kept so that save writes it back unchanged.
     */
    public void government(String value) { unknownGovernmentId = value; unknownGovernment = !java.util.List.of("realm", "contribution", "reputation").contains(value); reputationOnly = value.equals("reputation"); contributionOnly = value.equals("contribution"); }
    public SectTradition tradition() { return SectTradition.byId(tradition); }
    public void tradition(SectTradition value) { tradition = value.id(); }
    public static int reputationRequired(SectRole target) { int i = LADDER.indexOf(target); return i <= 0 ? 0 : new int[]{0,10,25,100,250,500,1000}[i]; }
    /**
     * Walks the ladder upward and keeps the last role whose threshold is met. For example, a score
     * of 30 passes 0, 10 and 25 but not 100, which gives OUTER_DISCIPLE; a negative score still
     * yields SERVANT.
     */
    public static SectRole reputationEarned(int score) { SectRole result = SectRole.SERVANT; for (SectRole role : LADDER) if (score >= reputationRequired(role)) result = role; return result; }
    /**
     * A pledge counts only for the tradition currently set, so changing the tradition makes
     * earlier pledges stop matching without removing them.
     */
    public boolean pledged(UUID member) { return pledges.m_128461_(member.toString()).equals(tradition); }
    public void pledge(UUID member) { pledges.m_128359_(member.toString(), tradition); }
    public boolean travelled(UUID member) { return travels.m_128471_(member.toString()); }
    public void travel(UUID member) { travels.m_128379_(member.toString(), true); }
    public static SectRole earned(Realm realm, SubStage stage, int tribulations, long qiLayer) {
        double score = TianjiCultivationRank.score(realm, tribulations, realm == Realm.QI_REFINING ? qiLayer : stage.ordinal());
        SectRole result = SectRole.SERVANT;
        for (int i = 1; i < LADDER.size(); i++) {
            Realm need = REALM[i];
            // Each threshold is the role's required realm at zero tribulations, using
            // requiredQiLayer inside QI_REFINING and zero otherwise. The loop never stops early,
            // so the last rung reached is returned.
            if (score >= TianjiCultivationRank.score(need, 0, need == Realm.QI_REFINING ? requiredQiLayer(LADDER.get(i)) : 0)) result = LADDER.get(i);
        }
        return result;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Schema", 2);
        tag.m_128379_("ContributionOnly", contributionOnly);
        tag.m_128359_("Government383", unknownGovernment ? unknownGovernmentId : government());
        tag.m_128359_("Tradition383", tradition);
        tag.m_128359_("LineageRace383", lineageRace);
        tag.m_128359_("LineageBlood383", lineageBlood);
        tag.m_128365_("Pledges383", pledges.m_6426_());
        tag.m_128365_("Travels383", travels.m_6426_());
        tag.m_128356_("Revision", revision);
        CompoundTag rights = new CompoundTag();
        for (SectRole role : LADDER) rights.m_128379_(role.id(), builds(role));
        tag.m_128365_("Build", rights);
        return tag;
    }
    public static SectGovernance load(CompoundTag tag) {
        SectGovernance governance = new SectGovernance();
        // This is read before the government key so that, when that key is absent, the
        // ContributionOnly flag alone sets the government. When the key is present,
        // government(String) overwrites both flags.
        governance.contributionOnly = tag.m_128471_("ContributionOnly");
        governance.revision = Math.max(0, tag.m_128454_("Revision"));
        if (tag.m_128425_("Government383", 8)) governance.government(tag.m_128461_("Government383"));
        governance.tradition = tag.m_128425_("Tradition383", 8) ? tag.m_128461_("Tradition383") : "none";
        governance.lineageRace = tag.m_128461_("LineageRace383");
        governance.lineageBlood = tag.m_128461_("LineageBlood383");
        governance.pledges = tag.m_128469_("Pledges383").m_6426_();
        governance.travels = tag.m_128469_("Travels383").m_6426_();
        CompoundTag rights = tag.m_128469_("Build");
        // Only entries stored as bytes are applied, so a role with no entry keeps the default of
        // being allowed to build.
        for (SectRole role : LADDER) if (rights.m_128425_(role.id(), Tag.TAG_BYTE)) governance.setBuild(role, rights.m_128471_(role.id()));
        return governance;
    }
}
