import javax.microedition.lcdui.Graphics;

// The hero (entity type 1). Written from its callers: its statics hold the equipment, item and
// hint state that the screens read, and its behaviour runs by the keys.
public class Player extends Unit {
    /**
     * -1 while no weapon is equipped; refreshEquipment sets it together with weaponLevel, which is
     * then 0.
     */
    static int weaponId = -1;
    static int weaponLevel;
    static int stepIndex;
    static int previousHeading = -1;
    static Actor lastHitUnit;
    static int timedItem;
    /**
     * -1 for none. update clears it together with itemStartTick once a timed item's 20 seconds are
     * over.
     */
    static int usedItem = -1;
    static int itemStartTick;
    static int lastItemSlot = -1;
    static int lastStatIndex;
    static int heldUpItem = -1;
    static boolean refilling;
    static int healSteps;
    static int ammoSteps;
    static boolean showHint;
    static boolean fastRegen;
    static boolean hintVisible;
    static String hintText;
    static Object hintData;
    static int hintIndex = -1;
    static int hintSlot = -1;
    Actor carriedActor;
    int ammo;
    Actor effectActor;
    int lastWalkTick;
    int stateBeforeWalk;

    // Right, down, left and up (GameWorld's key masks): the heading is 90 times the index.
    private static final int[] DIRECTION_KEYS = {8256, 2304, 4112, 1028};
    // What the attack hits: the types that a hit the hero owns (type 300, Actor.update) hits, less
    // the hero.
    private static final long HIT_TYPES = 306466878161827040L;
    // What fire talks to or opens when it is in front: the types that show a prompt over the hero
    // then (8 and 21).
    private static final long TALK_TYPES = 1L << 8 | 1L << 21;
    // What fire lifts: the types that show the lift marker while nobody carries them (37 and 48).
    private static final long LIFT_TYPES = 1L << 37 | 1L << 48;

    public void handleEvent(Entity src, int event, int x, int y, int actionState) {
        if (event == 3) {
            // The start: the hero's sequence (sequenceId 0), its level and stats from the
            // variables. A new game has them all 0, so it takes those of its level first.
            nextAction = -1;
            state = 0;
            heading = 90;
            sequenceId = 0;
            level = GameWorld.variables[200];
            short[] stats = Actor.levelStats[level];
            // Variable 206 (health) is 0 only before the first start, so a saved game keeps its
            // own values.
            if (GameWorld.variables[206] == 0) {
                GameWorld.variables[203] = stats[2];
                GameWorld.variables[204] = stats[3];
                GameWorld.variables[205] = stats[4];
                GameWorld.variables[206] = getMaxHealth();
                GameWorld.variables[207] = stats[5];
                GameWorld.variables[209] = stats[10];
                // Ammo starts full: 202 gets the same stat as its maximum in 207.
                GameWorld.variables[202] = stats[5];
            }
            // Health and ammo come from the variables, so a continue or a new level resumes them.
            health = GameWorld.variables[206];
            ammo = GameWorld.variables[202];
            refreshEquipment();
            // The camera follows the hero; a level that starts fresh has no focus yet.
            GameWorld.setFocus(this, true, 0);
        } else if (event == 18 && actionState == 132) {
            effectActor = null;
        }
    }

    public void onMessage(Entity src, int kind, int x, int y, int value) {
        switch (kind) {
            case 1:
                // A script of the hero's (scriptId) runs, as an actor's does on kind 1.
                GameWorld.dialogActor = this;
                // When no script runs, the dialog actor is cleared so that nothing stays pointed
                // at the hero.
                if (!GameWorld.runScript(scriptId, 1, this)) {
                    GameWorld.dialogActor = null;
                }
                return;
            case 5:
                // Released by what it stood on: a hero above the ground falls.
                parent = null;
                // A hero already jumping (103) or falling (104) keeps that motion; a jump lands by
                // itself.
                if (height > 0 && state != 103 && state != 104) {
                    updateAction(104);
                }
                return;
            case 17: {
                // Experience: each variables[209] of it in variables[208] is a level.
                boolean up = false;
                GameWorld.variables[208] += value;
                // The cap at 40 keeps levelStats[++level] at row 40 at most. A threshold of 0
                // would subtract nothing and never end, so it stops the loop. With 150 experience
                // and a threshold of 100, one level is gained and 50 remains; the next threshold
                // comes from the new row.
                while (level < 40 && GameWorld.variables[209] > 0 && GameWorld.variables[208] >= GameWorld.variables[209]) {
                    GameWorld.variables[208] -= GameWorld.variables[209];
                    short[] old = Actor.levelStats[level];
                    short[] stats = Actor.levelStats[++level];
                    GameWorld.variables[200] = level;
                    // Stats grow by the difference between rows, so points added to 203 to 205
                    // elsewhere are kept.
                    GameWorld.variables[203] += stats[2] - old[2];
                    GameWorld.variables[204] += stats[3] - old[3];
                    GameWorld.variables[205] += stats[4] - old[4];
                    GameWorld.variables[206] = getMaxHealth();
                    GameWorld.variables[207] += stats[5] - old[5];
                    GameWorld.variables[209] = stats[10];
                    up = true;
                }
                if (up) {
                    // The HUD refills health and ammo by these steps once the level-up scene ends.
                    healSteps = GameWorld.variables[206] / 20 + 1;
                    ammoSteps = GameWorld.variables[207] / 20 + 1;
                    refilling = true;
                    GameWorld.openOverlay(20);
                }
                return;
            }
            case 21:
                // The talk is over.
                if (state == 111) {
                    updateAction(0);
                }
                return;
            case 23:
                // x is a variable and value an amount. Health and ammo are the hero's own (the HUD
                // copies them into 201 and 202).
                if (x == 201) {
                    // Only the top is clamped, to the maximum in 206 or 207.
                    health = Math.min(health + value, GameWorld.variables[206]);
                } else if (x == 202) {
                    ammo = Math.min(ammo + value, GameWorld.variables[207]);
                } else {
                    GameWorld.variables[x] += value;
                }
                // A sword (211) or magic (212) level gained shows the level-up scene, then the
                // stat screen (overlays 20 and 10).
                if (value > 0 && (x == 211 || x == 212)) {
                    lastStatIndex = x;
                    GameWorld.openOverlay(20);
                }
                // An item (230 to 237), a weapon (99 to 127) or an armour (157 to 162) is held up
                // while action 13 names it; the action equips a first weapon or armour at its end.
                if (value > 0 && (x >= 230 && x <= 237 || x >= 99 && x < 128 || x >= 157 && x < 163)) {
                    heldUpItem = x;
                    updateAction(131);
                    // Items 230 to 237 are named by column 0 of their itemTable row. Weapons and
                    // armours are named by the short at x * 13 in itemRecords, 13 bytes per item
                    // number.
                    GameWorld.startAction((byte) 13, x >= 230 ? GameWorld.itemTable[x - 230][0] : GameWorld.readShort(GameWorld.itemRecords, x * 13));
                }
                return;
            case 26:
                // A dialog opens: the hero stops and listens.
                updateAction(111);
                return;
            case 28:
                // A cutscene takes the hero (flag 0x40000000): it stops.
                updateAction(0);
                return;
            case 9:
            case 13:
            case 14:
                // Caught by a type 70 in state 125, an item used up, an item got: their senders
                // need nothing of the hero.
                return;
            default: {
                // Damage, collision, activation and deactivation, as for any unit. A hit flashes
                // the HUD (list 43).
                int before = health;
                super.onMessage(src, kind, x, y, value);
                if (health < before) {
                    GameWorld.hudFlashTimer = 4;
                }
            }
        }
    }

    public void update() {
        updateState();
        // The hit cooldown, as a unit's.
        if (hitCooldownTick != -1L && (GameWorld.gameTicks - hitCooldownTick) * 83L > 150L) {
            hitCooldownTick = -1L;
        }
        // A timed item (slots 4 to 7, started at itemStartTick) is the hero's mode for 20 seconds.
        timedItem = 0;
        // Items below slot 4 are not timed and leave usedItem as it is.
        if (itemStartTick != -1 && usedItem >= 4) {
            // The last active tick is 240 (19920 ms); at 241 (20003) the item ends.
            if ((GameWorld.gameTicks - itemStartTick) * 83 < 20000) {
                timedItem = usedItem;
            } else {
                itemStartTick = -1;
                usedItem = -1;
            }
        }
        switch (state) {
            case 0:
            case 1:
            case 128:
                // A cutscene moves the hero itself.
                if ((flags & 0x40000000) == 0) {
                    control();
                }
                break;
            case 6:
                // Dead: once its sequence entry has run, the game asks to continue.
                if (sequenceEntry != -1 && Actor.age >= entryValue(2)) {
                    GameWorld.screenState = 10;
                }
                break;
            case 103:
                // A jump (moveTowards) lands on its target after four ticks.
                posX += velX;
                posY += velY;
                height += velZ;
                getBounds();
                if (Actor.age >= 4 * 83) {
                    // Snapping to the target ends the jump exactly there, whatever the rounding of
                    // the velocity steps.
                    setPosition(targetX, targetY);
                    height = targetHeight;
                    updateAction(0);
                }
                break;
            case 104:
                // Falling to the ground.
                height -= 1024;
                // Clamped to 0 so the hero never rests below the ground.
                if (height <= 0) {
                    height = 0;
                    updateAction(0);
                }
                break;
            case 201:
                // The attack hits what the weapon box of the hero's frame touches.
                notifyMatching(256, HIT_TYPES);
                break;
        }
        // What it carries rides on its head; a used item shows above it.
        if (carriedActor != null) {
            carriedActor.setPosition(posX, posY + 256);
            carriedActor.height = height + 4096;
        }
        if (effectActor != null) {
            effectActor.setPosition(posX, posY + 256);
            effectActor.height = height + 5120;
        }
    }

    /** Turns and walks by the direction keys; fire acts. */
    private void control() {
        // Fire is tested first, so it wins over the item ring, the special and movement in the
        // same frame.
        if (GameWorld.isJustPressed(16416)) {
            act();
            return;
        }
        // Key 3 opens the item ring (overlay 12), which it also closes.
        if (GameWorld.isJustPressed(8)) {
            GameWorld.openOverlay(12);
            return;
        }
        // Key 1, with a weapon of level 5 to 8 and a full ammo bar, spends the bar on the weapon's
        // special attack (action 23), which counts from the start of this state.
        if (GameWorld.isJustPressed(2) && weaponId != -1 && weaponLevel >= 5 && weaponLevel <= 8
                && GameWorld.variables[207] > 0 && ammo >= GameWorld.variables[207]) {
            ammo = 0;
            updateAction(149);
            GameWorld.startAction((byte) 23, weaponLevel);
            return;
        }
        // A new press turns the hero; a key still held keeps its way.
        int dir = -1;
        // No break: with two new presses the higher index wins, so up beats left, left beats down
        // and down beats right.
        for (int i = 0; i < 4; i++) {
            if (GameWorld.isJustPressed(DIRECTION_KEYS[i])) {
                dir = i;
            }
        }
        // These checks keep heading / 90 in 0..3 when the heading is any other angle.
        if (dir == -1 && heading >= 0 && heading < 360 && heading % 90 == 0 && GameWorld.isHeldOrActive(DIRECTION_KEYS[heading / 90])) {
            dir = heading / 90;
        }
        // Otherwise the lowest held index wins.
        for (int i = 0; dir == -1 && i < 4; i++) {
            if (GameWorld.isHeldOrActive(DIRECTION_KEYS[i])) {
                dir = i;
            }
        }
        if (dir == -1) {
            // Only a walk is stopped; any other state is left as it is.
            if (state == 1) {
                updateAction(0);
            }
            return;
        }
        // The camera (GameWorld.updateCamera) reads when the hero last walked and from what state.
        lastWalkTick = GameWorld.gameTicks;
        if (state != 1) {
            // Kept while walking, so it names the state the walk began from and is never 1.
            stateBeforeWalk = state;
        }
        heading = dir * 90;
        // This also gives back the speed a wall took and turns the animation.
        updateAction(1);
    }

    /** Fire: throws what it carries, else talks to or opens what is in front, else lifts it, else attacks. */
    private void act() {
        if (carriedActor != null) {
            // The thrown actor leaves in the hero's heading and is let go before the throw state
            // starts.
            carriedActor.heading = heading;
            carriedActor.updateAction(8);
            carriedActor = null;
            updateAction(130);
            return;
        }
        Actor other = findCollider(TALK_TYPES);
        if (other != null) {
            aimAt(other.posX, other.posY);
            updateAction(111);
            other.onMessage(this, 1, 0, 0, 0);
            return;
        }
        other = findCollider(LIFT_TYPES);
        // Only something idle (state 0) is lifted; in any other state fire falls through to the
        // attack.
        if (other != null && other.state == 0) {
            carriedActor = other;
            other.parent = this;
            // State 0 with a rider is 128 (enterState).
            updateAction(0);
            return;
        }
        updateAction(201);
    }

    public void render(Graphics g) {
        // The effect is drawn after the hero so it shows over it.
        super.render(g);
        if (effectActor != null) {
            effectActor.render(g);
        }
    }

    /**
     * Re-reads the equipment: the weapon in variable 216 (items 99 to 127) and the armour in 218
     * (157 to 162), 0 for none. The hero's sprite groups are 0 the body, 1 the weapon (hidden
     * without one) and 2 the armour, each weapon and armour a palette of its group.
     */
    final void refreshEquipment() {
        int weapon = GameWorld.variables[216];
        int armour = GameWorld.variables[218];
        weaponId = weapon > 0 ? weapon : -1;
        // Item 103 is level 5 with palette 4; item 99 is level 1 with palette 0.
        weaponLevel = weapon > 0 ? weapon - 98 : 0;
        // -1 hides the weapon group. No armour and armour 157 both use palette 0.
        groupPalettes = new byte[] {0, (byte) (weapon > 0 ? weapon - 99 : -1), (byte) (armour > 0 ? armour - 157 : 0), 0, 0, 0, 0, 0};
    }
}
