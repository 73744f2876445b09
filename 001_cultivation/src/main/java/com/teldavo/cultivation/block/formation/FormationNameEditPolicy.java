/*
 * Decides whether edited name text differs from the display form of a stored name, so a caller can
 * tell a real edit from untouched text and avoid persisting a generated name.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.cultivation.sect.SectNameGenerator;

import java.util.Objects;

/** 阵眼名 UI 呈现与落盘判定：在编辑框回显「显示用」名称, 勿把随机生成的名称当成用户已输入直接写进 BE. */
public final class FormationNameEditPolicy {

    private FormationNameEditPolicy() {}

    /** 将存储名转为显示用名称, 作为编辑框的回显基准. */
    public static String displayBaseline(String storedName) {
        return SectNameGenerator.display(storedName).getString();
    }

    /**
     * 编辑框内容与「显示用基准」不同时才向服务器持久化（用户真实修改过）.
     */
    public static boolean shouldPersist(String displayBaseline, String editorText) {
        // Null on either side counts as empty, so a null baseline and empty editor text compare
        // equal and nothing is persisted.
        return !Objects.equals(safe(displayBaseline), safe(editorText));
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
