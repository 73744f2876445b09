/*
 * Formats each gate event as a single line of event name and detail through one logger.
 */
package com.teldavo.cultivation.realmgate;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** 闸门日志统一前缀；设置系统属性 teldavo.gate.timeline 时调试信息以 info 级输出。 */
public final class RealmGateLog {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Read once at class initialisation; later changes to the property have no effect.
     */
    private static final boolean VERBOSE = Boolean.getBoolean("teldavo.gate.timeline");

    private RealmGateLog() {}

    public static void info(String event, String detail) {
        LOG.info("[GATE376] event={} {}", event, detail);
    }

    public static void debug(String event, String detail) {
        if (VERBOSE) {
            LOG.info("[GATE376] event={} {}", event, detail);
        } else {
            LOG.debug("[GATE376] event={} {}", event, detail);
        }
    }
}
