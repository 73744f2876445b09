/*
 * Checks a Wu origin choice sent from the origin screen. The first request picks the first
 * selectable Wu identity, the ancestral Wu bloodline and an earth-saint origin. It must set the
 * race, Wu bloodline and innate origin, and leave the beast bloodline null. Two forged requests
 * follow, and neither may change what was stored. The test then checks that the ancestry adds to
 * total constitution and cuts a magic hit.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.WuBloodline;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A Wu origin chosen on the origin screen: the bloodline field names the Wu ancestry, and the ancestry counts. */
class ChooseOriginPacketTest {

    @Test
    void aWuAncestryIsTakenWithoutABeastLineageForgedIdsAreRefusedAndTheAncestryStrengthensTheBody() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        boolean creative = host.player.m_150110_().f_35937_;
        float health = host.player.m_21223_();
        try {
            host.player.m_150110_().f_35937_ = true;
            // The first Wu origin from the selectable list, so the identity is one the server
            // accepts.
            String identity = Identity.selectableOrigins(Race.WU).get(0).id();
            ModNetwork.CHANNEL.sendToServer(new ChooseOriginPacket(false, identity, SpiritRoot.NONE.id(),
                    Physique.MORTAL_BODY.id(), true, "wu", "ancestral", "earth_saint_benevolent_corpse"));
            host.tick(1);
            assertEquals(Race.WU, data.getRace());
            assertEquals(WuBloodline.ANCESTRAL, data.getWuBloodline(), "the bloodline field is the Wu ancestry");
            assertNull(data.getBloodline(), "a Wu holds no beast lineage");
            assertEquals(InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE, data.getInnateOrigin());

            // Two forged requests: a beast lineage id in the Wu bloodline field, then a demon
            // origin paired with the ancestry; the stored choice must stay the same.
            ModNetwork.CHANNEL.sendToServer(new ChooseOriginPacket(false, identity, SpiritRoot.NONE.id(),
                    Physique.MORTAL_BODY.id(), true, "wu", "qingqiu_fox", "unawakened"));
            ModNetwork.CHANNEL.sendToServer(new ChooseOriginPacket(false, identity, SpiritRoot.NONE.id(),
                    Physique.MORTAL_BODY.id(), true, "wu", "great", "hollow_willow"));
            host.tick(1);
            assertEquals(WuBloodline.ANCESTRAL, data.getWuBloodline(), "a beast id or a demon origin is refused");
            assertEquals(InnateOrigin.EARTH_SAINT_BENEVOLENT_CORPSE, data.getInnateOrigin());

            // Constitution 13 plus the ancestral bonus is the total the helper must report.
            data.setAttrConstitution(13);
            assertEquals(13 + WuBloodline.ANCESTRAL.attributeBonus(), ZhenyuanBonusHelper.totalConstitution(data),
                    "the ancestry adds to constitution");
            // Creative is switched off so the hit below does damage.
            host.player.m_150110_().f_35937_ = false;
            host.player.m_21153_(40.0F);
            host.player.f_19802_ = 0;
            // 10 magic damage from 40 health: the ancestry halves it to 5, and 0.7 of that is 3.5,
            // leaving 36.5.
            host.player.m_6469_(host.player.m_269291_().m_269425_(), 10.0F);
            assertEquals(36.5F, host.player.m_21223_(), 0.001F, "the ancestry halves a magic hit, and the earth origin on the ground takes 0.7 of that");
        } finally {
            host.player.m_150110_().f_35937_ = creative;
            data.deserializeNBT(saved);
            host.player.m_21153_(health);
        }
    }
}
