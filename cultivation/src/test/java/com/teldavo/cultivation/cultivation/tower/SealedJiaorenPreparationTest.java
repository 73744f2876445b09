package com.teldavo.cultivation.cultivation.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.JiaorenEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/**
 * A sealed Jiaoren is prepared at its tower profile's stage, though its own innate roll would put it higher: the
 * profile is the second floor of the tower that /place puts at 8 64 8.
 */
class SealedJiaorenPreparationTest {
    @Test
    void aSealedJiaorenKeepsItsProfilesStage() {
        Launcher host = TestHost.get();
        BlockPos at = new BlockPos(155_600, 75, 100);
        TestHost.keepLoaded(host.level, at, at);
        SealedBeastProfile profile = new SealedBeastProfile(new ResourceLocation("teldavo_cultivation", "jiaoren"), -1,
                Realm.QI_REFINING, SubStage.MIDDLE, -9128116604539528373L, 2);
        Mob body = SealedBeastFactory.create(host.level, at, profile);
        assertNotNull(body, "the floor's beast is prepared: " + TestHost.output());
        JiaorenEntity jiaoren = (JiaorenEntity) body;
        assertEquals(Realm.QI_REFINING, jiaoren.getRealm());
        assertEquals(SubStage.MIDDLE, jiaoren.getSubStage(), "at the profile's stage");
    }
}
