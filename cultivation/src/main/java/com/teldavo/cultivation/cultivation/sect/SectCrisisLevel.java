package com.teldavo.cultivation.cultivation.sect;

/**
 * 宗门当日的危机等级，由当日阵亡数与高层阵亡决定（见 {@link SectSavedData#crisisLevel(String, long)}）。
 *
 * <p>HIGH_THREAT：同一游戏日内五名成员战死；ANNIHILATION：掌门战死、无老祖在世且当日三名长老战死，
 * 持续整一游戏日。</p>
 */
public enum SectCrisisLevel {
    NONE,
    HIGH_THREAT,
    ANNIHILATION
}
