/*
 * Judges whether an entity may pass a formation's boundary. permits gives the server verdict for
 * one dome from owner, sect, linked-formation and token rules. mayPass starts from a core
 * position: on the client it checks the locally recorded owner, on the server it looks the core up
 * in the active and maze indexes. On both sides it then falls back to the token check.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.client.ClientDomeRegistry;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.item.SectTokenItem;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * 阵域通行裁决。通行条件：① 阵域的主人 ② 所属宗门的登记成员
 * ③ 宗门关联阵法许可（{@link SectSavedData#permitsLinkedFormation}）
 * ④ 携带对应阵基的令牌（{@link SectTokenItem#entityHasTokenForCore}）。
 */
public final class FormationPassage {
    private FormationPassage() {}

    /** 服务端对某个阵域的通行裁决。 */
    public static boolean permits(ServerLevel level, ActiveDomeIndex.Dome dome, Entity entity) {
        // A null entity is never permitted.
        if (entity == null) return false;
        SectSavedData sects = SectSavedData.get(level);
        // The rules short-circuit in this order. Sect membership is skipped when the dome's sect
        // string is empty, so sectless domes rely on ownership, linked formations or a token.
        return entity.m_20148_().equals(dome.owner())
                || (!dome.sect().isEmpty() && sects.isRegisteredMemberOfSect(dome.sect(), entity))
                || sects.permitsLinkedFormation(level, dome, entity)
                || SectTokenItem.entityHasTokenForCore(entity, level, corePosOf(dome));
    }

    private static BlockPos corePosOf(ActiveDomeIndex.Dome dome) {
        return dome.core();
    }

    /**
     * 实体能否通过指定阵基的阵域，服务端与客户端共用。<br>
     * 客户端按本地登记的主人判断，服务端查阵域与迷阵索引；都未放行时仍可凭令牌通过。
     */
    public static boolean mayPass(Entity entity, Level level, BlockPos corePos) {
        if (entity == null || level == null || corePos == null) return false;
        // The client knows only the owner recorded in ClientDomeRegistry. Sect membership and
        // linked-formation rules are not consulted on that side.
        if (level.f_46443_) {
            if (ClientDomeRegistry.isOwner(corePos, entity.m_20148_())) return true;
        } else if (level instanceof ServerLevel server) {
            ActiveDomeIndex.Dome dome = ActiveDomeIndex.get(server).atCore(corePos);
            // A core may be registered in either index; a missing entry falls through to the next
            // check.
            if (dome != null && dome.permits(server, entity)) return true;
            ActiveDomeIndex.Dome maze = MazeWardIndex.get(server).geometry().atCore(corePos);
            if (maze != null && maze.permits(server, entity)) return true;
        }
        // The token is the last resort on both sides and also covers cores found in neither index.
        return SectTokenItem.entityHasTokenForCore(entity, level, corePos);
    }
}
