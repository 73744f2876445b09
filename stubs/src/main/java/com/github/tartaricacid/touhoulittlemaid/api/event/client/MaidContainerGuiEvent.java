// Stand-in for Touhou Little Maid's MaidContainerGuiEvent: a maid screen is being set up (Init), so mods can add buttons to it.
package com.github.tartaricacid.touhoulittlemaid.api.event.client;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraftforge.eventbus.api.Event;

public class MaidContainerGuiEvent extends Event {
    private final AbstractContainerScreen<?> gui;
    private final int leftPos;
    private final int topPos;

    protected MaidContainerGuiEvent(AbstractContainerScreen<?> gui, int leftPos, int topPos) {
        this.gui = gui;
        this.leftPos = leftPos;
        this.topPos = topPos;
    }

    public AbstractContainerScreen<?> getGui() {
        return gui;
    }

    public int getLeftPos() {
        return leftPos;
    }

    public int getTopPos() {
        return topPos;
    }

    /** The screen is being initialised; buttons added here are put on it by name. */
    public static class Init extends MaidContainerGuiEvent {
        private final Map<String, AbstractWidget> buttons = new LinkedHashMap<>();

        public Init(AbstractContainerScreen<?> gui, int leftPos, int topPos) {
            super(gui, leftPos, topPos);
        }

        public void addButton(String name, AbstractWidget button) {
            buttons.put(name, button);
        }

        public Map<String, AbstractWidget> getButtons() {
            return buttons;
        }
    }
}
