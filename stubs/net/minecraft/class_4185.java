// Stand-in for the game's button (Minecraft is not rebuilt here): a press runs its action only
// while active (field_22763); it shows as its label and position.
package net.minecraft;

import java.util.function.Consumer;

public class class_4185 {
    public boolean field_22763 = true;
    private class_2561 message;
    private final Consumer<class_4185> onPress;
    private final int x;
    private final int y;

    private class_4185(class_2561 message, Consumer<class_4185> onPress, int x, int y) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
    }

    public static Builder method_46430(class_2561 message, Consumer<class_4185> onPress) {
        return new Builder(message, onPress);
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public String label() {
        return message.getString();
    }

    public void press() {
        if (field_22763) {
            onPress.accept(this);
        }
    }

    @Override
    public String toString() {
        return "[" + label() + "] @" + x + "," + y + (field_22763 ? "" : " (inactif)");
    }

    public static final class Builder {
        private final class_2561 message;
        private final Consumer<class_4185> onPress;
        private int x;
        private int y;

        private Builder(class_2561 message, Consumer<class_4185> onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * This stub drops width and height, unlike Minecraft's button builder, which keeps them as
         * the button's size.
         */
        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(message, onPress, x, y);
        }
    }
}
