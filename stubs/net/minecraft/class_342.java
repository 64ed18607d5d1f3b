// Stand-in for the game's text field (Minecraft is not rebuilt here): holds text up to its
// length, shows the placeholder when empty, takes no typing while not editable.
package net.minecraft;

public class class_342 {
    private String text = "";
    private class_2561 placeholder = class_2561.method_43473();
    private int maxLength = 32;
    private boolean editable = true;

    public class_342(Object textRenderer, int x, int y, int width, int height, class_2561 message) {
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void type(String chars) {
        if (editable) {
            method_1852(text + chars);
        }
    }

    @Override
    public String toString() {
        return (text.isEmpty() ? "<" + placeholder.getString() + "> (vide)" : "<" + text + ">")
                + (editable ? "" : " (verrouille)");
    }
}
