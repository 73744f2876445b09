// Stand-in for JEI's ITooltipBuilder: the lines of a tooltip being built.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.FormattedText;

public interface ITooltipBuilder {
    void add(FormattedText line);
}
