/*
 * Keeps at most one player UUID as the world-wide holder in saved data. get loads or creates the
 * instance from the server's data storage, with load as reader and the no-argument constructor as
 * factory. load and the save override move the UUID through the "Holder" tag, and each change by
 * tryClaim or release is flagged so it persists.
 */
package com.teldavo.cultivation.cultivation.realm;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 道祖唯一性：全服最多一位"道祖"，跨重启持久化。
 *
 * <p>存放在主世界的数据存储中，与当前所在维度无关。</p>
 */
public final class DaoAncestorSavedData extends SavedData {

    private static final String DATA_ID = "teldavo_cultivation_dao_ancestor";

    /**
     * Null means unclaimed, and a tag without "Holder" loads as unclaimed.
     */
    private UUID holder;

    public static DaoAncestorSavedData get(ServerLevel level) {
        return level.m_7654_().m_129783_()
                .m_8895_()
                .m_164861_(DaoAncestorSavedData::load, DaoAncestorSavedData::new, DATA_ID);
    }

    public static DaoAncestorSavedData load(CompoundTag tag) {
        DaoAncestorSavedData data = new DaoAncestorSavedData();
        if (tag.m_128403_("Holder")) {
            data.holder = tag.m_128342_("Holder");
        }
        return data;
    }

    /**
     * 尝试登记道祖持有者。首次调用成功（并持久化），之后只有同一玩家再次调用
     * 才成功；其他玩家一律失败。
     */
    public boolean tryClaim(UUID identity) {
        if (identity == null) return false;
        if (holder != null && !holder.equals(identity)) return false;
        // A repeat claim by the current holder returns true without rewriting or re-flagging the
        // data.
        if (holder == null) {
            holder = identity;
            m_77762_();
        }
        return true;
    }

    public boolean isHolder(UUID identity) {
        return identity != null && identity.equals(holder);
    }

    /**
     * 释放道祖身份，允许他人重新成为道祖。
     */
    public void release(UUID identity) {
        if (isHolder(identity)) {
            holder = null;
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // When unclaimed nothing is written, so the next load sees no "Holder" key and stays
        // unclaimed.
        if (holder != null) tag.m_128362_("Holder", holder);
        return tag;
    }
}
