// Stand-in for the game's screen (Minecraft is not rebuilt here): a live list of widgets that
// draw as text, one focused element, Escape closes to no screen.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected Object field_22793;
    protected int field_22789;
    protected int field_22790;
    private final List<Object> widgets = new ArrayList<>();
    private Object focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /**
     * Called by the client when it shows this screen: sets it up anew.
     */
    void init(class_310 client, Object textRenderer, int width, int height) {
        field_22787 = client;
        field_22793 = textRenderer;
        field_22789 = width;
        field_22790 = height;
        widgets.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25432() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return false;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        widgets.forEach(widget -> context.text(widget.toString()));
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    protected <T> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void method_48265(Object element) {
        focused = element;
    }

    public class_2561 getTitle() {
        return field_22785;
    }

    public List<Object> widgets() {
        return widgets;
    }

    public Object focused() {
        return focused;
    }
}
