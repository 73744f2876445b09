package com.teldavo.cultivation.cultivation;

public enum Identity {
    ACADEMY_STUDENT,
    EXILED_PRINCESS,
    FARMER,
    HANTIAN_MARTIAL_HEIR,
    LONE_CULTIVATOR,
    MERCHANT_SON,
    QINGYUN_OUTER_DISCIPLE,
    TAIXUAN_SWORD_HEIR;
}
