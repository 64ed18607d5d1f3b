// Stand-in for the game's multiplayer menu (Minecraft is not rebuilt here): its server list is
// left out; Escape or "Retour" goes back to the screen it was opened from.
package net.minecraft;

public class class_500 extends class_437 {
    private final class_437 parent;

    public class_500(class_437 parent) {
        super(class_2561.method_43470("Jouer en multijoueur"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470("Retour"), button -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 - 28, 200, 20).method_46431());
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
