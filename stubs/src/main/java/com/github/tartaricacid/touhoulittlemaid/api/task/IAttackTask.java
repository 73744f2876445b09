// Stand-in for Touhou Little Maid's IAttackTask: marks a maid task that fights.
package com.github.tartaricacid.touhoulittlemaid.api.task;

public interface IAttackTask extends IMaidTask {
}
