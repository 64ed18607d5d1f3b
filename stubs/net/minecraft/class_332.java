// Stand-in for the game's draw context (Minecraft is not rebuilt here): prints the texts a screen
// draws, one a line, and no pixels.
package net.minecraft;

public class class_332 {
    private final StringBuilder out;

    public class_332(StringBuilder out) {
        this.out = out;
    }

    public void method_27534(Object textRenderer, class_2561 text, int centerX, int y, int color) {
        text(text.getString());
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(String line) {
        out.append("  ").append(line).append('\n');
    }
}
