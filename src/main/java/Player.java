// The hero (entity type 1). Written from its callers: its statics hold the equipment, item and
// hint state that the screens read, and its behaviour runs by the keys.
public class Player extends Unit {
    static int weaponId = -1;
    static int weaponLevel;
    static int stepIndex;
    static int previousHeading = -1;
    static Actor interactor;
    static int mode;
    static int selectedSlot = -1;
    static int selectedId;
    static int lastItemSlot = -1;
    static int lastStatIndex;
    static int lastPickupSlot = -1;
    static boolean animating;
    static int healSteps;
    static int ammoSteps;
    static boolean showHint;
    static boolean fastRegen;
    static boolean hintVisible;
    static String hintText;
    static Object hintData;
    static int hintIndex = -1;
    static int hintSlot = -1;
    Actor rider;
    int ammo;
    Actor effectActor;
    int lastActiveTick;
    int lastState;

    final void refresh() {
    }
}
