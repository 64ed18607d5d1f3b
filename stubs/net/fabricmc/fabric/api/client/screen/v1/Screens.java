// Stand-in for Fabric API's screen helpers (no reachable registry serves Fabric API).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    /**
     * The screen's own live widget list: what is added here shows and can be pressed.
     */
    public static List<Object> getButtons(class_437 screen) {
        return screen.widgets();
    }
}
