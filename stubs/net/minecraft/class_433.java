// Stand-in for the game's pause menu (Minecraft is not rebuilt here).
package net.minecraft;

public class class_433 extends class_437 {
    public class_433() {
        super(class_2561.method_43470("Menu du jeu"));
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Retour au jeu"), button -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 8, 200, 20).method_46431());
    }
}
