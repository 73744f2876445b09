// Stand-in for Touhou Little Maid's MonsterType: how a maid treats an entity kind in her attack list.
package com.github.tartaricacid.touhoulittlemaid.entity.misc;

public enum MonsterType {
    FRIENDLY,
    HOSTILE,
    NEUTRAL
}
