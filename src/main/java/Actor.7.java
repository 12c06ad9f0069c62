/**
 * Per-type behaviour for world actors, dispatched on type and then on state. Positions and heights
 * are fixed point with 8 fraction bits: value >> 8 is the whole unit, so 1536 is 6 units and 256
 * is one unit.
 */
public class Actor extends Entity {

    int heading = -1;
    int state;
    int nextAction = -1;
    int speed;
    int limit;
    Actor parent;
    private static int sharedCounter;
    int count;
    int health;
    int index2 = -1;
    int targetX;
    int targetY;
    public static short[] bonusTable;
    int animFrame = -1;
    byte[] extraData;
    public static int age;
    private static byte[][] directions = { { 0 }, { 1 } };
    private int[] altBounds;
    static short[][] colorTable;
    static short[][] frameTable;
    static short[][] offsetTable;
    static String message;
    private static boolean paused;

    @Override
    public void update() {
        // preUpdate and script hook 16 run before any per-type logic, every tick, for every type.
        this.preUpdate();
        GameWorld.runScript(this.index2, 16, this);
        switch (this.type) {
            case 3:
            case 4: {
                final Actor self = this;
                // Only idle or walking (state 0 or 2) actors that carry nothing and have params[4]
                // set consider turning toward a collider.
                if ((this.state == 0 || self.state == 2) && self.parent == null && self.params[4] != -1) {
                    self.expandBounds();
                    final int val = GameWorld.randomInRange(0, 16);
                    Entity ent;
                    if (val == 0 && (ent = self.findCollider(306394308242572512L)) != null) {
                        self.aimAt(ent.posX, ent.posY);
                        // The current state is saved into nextAction so the actor can go back to
                        // it after action 4.
                        final int state = self.state;
                        self.updateAction(4);
                        self.nextAction = state;
                        return;
                    }
                }
                // A type 51 parent rides on this actor and is kept 6016 (23.5 units) above it.
                // States 104 and 216 add another 8 units. State 126, current or pending, stops the
                // carry.
                if (self.parent != null && self.parent.type == 51 && self.state != 126 && self.nextAction != 126) {
                    self.parent.setPosition(self.posX, self.posY);
                    self.parent.height = self.height + 6016;
                    if (self.state == 104 || self.state == 216) {
                        self.parent.height += 2048;
                    }
                    // A second level of parent is moved to the same ground position but its height
                    // is left alone.
                    if (self.parent.parent != null) {
                        self.parent.parent.setPosition(self.posX, self.posY);
                    }
                }
                switch (self.state) {
                    case 2: {
                        if (self.speed == 0) {
                            self.speed = self.pathValue(3);
                        }
                        self.faceTile(self.targetX, self.targetY);
                        if (self.isWithin(self.targetX, self.targetY, 1536)) {
                            self.updateAction(0);
                        }
                        return;
                    }
                    case 128: {
                        if (self.isWithin(self.targetX, self.targetY, 1536)) {
                            self.updateAction(0);
                        }
                        if (self.count > 0) {
                            final Entity ent2 = GameWorld.findEntity(self.count);
                            self.posX = ent2.posX;
                            self.posY = ent2.posY;
                            self.getBounds();
                            return;
                        }
                        return;
                    }
                    case 147: {
                        // This dereferences parent without a null check, so state 147 is only
                        // valid while a parent is attached.
                        if (self.parent.type == 61 && self.parent.health >= 6) {
                            self.updateAction(0);
                            return;
                        }
                        // Integer division snaps the heading down to a multiple of 90, for example
                        // 135 becomes 90 and 359 becomes 270.
                        self.heading /= 90;
                        self.heading *= 90;
                        self.updateAction(148);
                        self.parent.updateAction(1);
                        return;
                    }
                    case 157: {
                        // y is (posY - height) >> 8, the on-screen position after lifting by the
                        // height.
                        GameWorld.enqueueCommand(1, self.index, 11, GameWorld.randomInRange(11, 14), 0, self.posX >> 8, self.posY - self.height >> 8);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 8: {
                final Actor self = this;
                if (this.parent != null && self.parent.type == 51 && self.state != 126 && self.nextAction != 126) {
                    // params[8] == 15 pins the carried entity at an absolute height of 3200
                    // instead of following this actor's height.
                    if (self.params[8] == 15) {
                        self.parent.height = 3200;
                    }
                    else {
                        self.parent.height = self.height + 6016;
                        if (self.state == 104 || self.state == 216) {
                            self.parent.height += 2048;
                        }
                    }
                    self.parent.setPosition(self.posX, self.posY);
                    if (self.parent.parent != null) {
                        self.parent.parent.setPosition(self.posX, self.posY);
                    }
                }
                if (self.params[8] == 2 && self.animId == 23) {
                    // Entity.tmpBounds is a shared static scratch array. Its contents are only
                    // meaningful until the next caller fills it.
                    final int[] bounds = GameWorld.player.getBounds();
                    Entity.tmpBounds[0] = bounds[0] - 1024;
                    Entity.tmpBounds[1] = bounds[1] - 1024;
                    Entity.tmpBounds[2] = bounds[2] + 2048;
                    Entity.tmpBounds[3] = bounds[3] + 2048;
                    if (self.intersectsRect(Entity.tmpBounds)) {
                        // The indicator goes 28 units above the player's lifted screen position.
                        // The same offset is used by every indicator below.
                        GameWorld.enqueueCommand(1, GameWorld.player.index, 16, 42, 0, GameWorld.player.posX >> 8, (GameWorld.player.posY - GameWorld.player.height >> 8) - 28);
                        if (GameWorld.isHeld2(16416)) {
                            GameWorld.player.aimAt(self.posX, self.posY);
                            self.onMessage(GameWorld.player, 1, 0, 0, 0);
                        }
                    }
                }
                else if ((self.params[8] != 13 || self.targetId == -1) && self.params[9] != -1 && (self.flags & 0x10) != 0x0 && self.intersectsRect(GameWorld.player.expandBounds())) {
                    GameWorld.enqueueCommand(1, GameWorld.player.index, 16, 42, 0, GameWorld.player.posX >> 8, (GameWorld.player.posY - GameWorld.player.height >> 8) - 28);
                }
                switch (self.state) {
                    case 2: {
                        if (self.speed == 0) {
                            self.speed = self.pathValue(3);
                        }
                        self.faceTile(self.targetX, self.targetY);
                        if (self.isWithin(self.targetX, self.targetY, 1536)) {
                            self.updateAction(0);
                            return;
                        }
                        return;
                    }
                    case 216: {
                        if (self.isWithin(self.targetX, self.targetY, 1536)) {
                            self.updateAction(105);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 9: {
                final Entity self2 = this;
                // Fires once every getTileIndex(4) ticks while the player is riding this entity. A
                // value of 0 there would divide by zero.
                if (GameWorld.player.parent == self2 && self2.params[4] == 0 && GameWorld.tickCount2 % GameWorld.sprites[16].getTileIndex(4) == 0) {
                    GameWorld.enqueueCommand(1, GameWorld.player.index, 16, 4, 0, GameWorld.player.posX >> 8, (GameWorld.player.posY - GameWorld.player.height >> 8) - 28);
                    return;
                }
                return;
            }
            case 11: {
                final Actor self = this;
                switch (this.state) {
                    case 0: {
                        GameWorld.enqueueCommand(1, -1, 15, 1, 0, self.posX >> 8, self.posY >> 8);
                        return;
                    }
                    case 2: {
                        GameWorld.enqueueCommand(1, -1, 15, 1, 0, self.posX >> 8, self.posY >> 8);
                        // Drops 24 units a tick. The player is only hit once the height is within
                        // one step of the ground.
                        self.height -= 6144;
                        if (self.height <= 6144 && self.intersectsRect(GameWorld.player.bounds)) {
                            // walk up the parent chain to the owning actor
                            Actor owner;
                            // The loop has no null stop, so the parent chain must reach a type 32
                            // actor.
                            for (owner = self.parent; owner.type != 32; owner = owner.parent) {}
                            GameWorld.player.onMessage(owner, 0, 0, 0, 256);
                            GameWorld.playSound(2);
                            if (self.params[4] == -1) {
                                self.updateAction(553);
                                return;
                            }
                        }
                        // Landing clamps height to 0. params[4] == -1 picks action 553 over 552,
                        // the same split as the hit case above.
                        if (self.height <= 0) {
                            self.height = 0;
                            GameWorld.changeScene(-1);
                            if (self.params[4] == -1) {
                                self.updateAction(553);
                                GameWorld.playSound(2);
                                return;
                            }
                            self.updateAction(552);
                            return;
                        }
                        return;
                    }
                    case 556: {
                        self.parent = GameWorld.player;
                        self.notifyMatching(132608, 378452520755791072L);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 12: {
                final Actor self3 = this;
                if (this.state == 101) {
                    // Descends 5 units a tick and stops exactly at the floor value kept in count.
                    self3.height -= 1280;
                    if (self3.height <= self3.count) {
                        self3.height = self3.count;
                        self3.updateAction(0);
                        if (self3.params[5] <= 2) {
                            // Clears flag bit 0x20 when params[5] is at most 2.
                            self3.flags &= 0xFFFFFFDF;
                        }
                        GameWorld.playSound(2);
                        return;
                    }
                    return;
                }
                return;
            }
            case 13: {
                final Actor self = this;
                switch (this.state) {
                    case 0: {
                        // params entries used as timers are in hundredths of age, so params[4] = 5
                        // fires once age passes 500.
                        if (Actor.age > self.params[4] * 100) {
                            self.updateAction(101);
                            return;
                        }
                        return;
                    }
                    case 102: {
                        return;
                    }
                    case 103:
                    case 111: {
                        if (!self.collidesWithPlayer()) {
                            return;
                        }
                        // The player is nudged down one unit and tested again. If the player still
                        // overlaps, nothing happens. Otherwise the player is released with message
                        // 5, facing 90 if below the bottom edge.
                        GameWorld.player.posY += 256;
                        GameWorld.player.getBounds();
                        if (self.collidesWithPlayer()) {
                            return;
                        }
                        if (GameWorld.player.posY > self.bounds[3]) {
                            GameWorld.player.heading = 90;
                        }
                        GameWorld.player.onMessage(self, 5, self.posX, self.posY, 0);
                        return;
                    }
                    case 106: {
                        self.height -= 1920;
                        if (Math.abs(self.height - GameWorld.player.height) <= 2048 && self.intersectsRect(GameWorld.player.bounds)) {
                            GameWorld.player.onMessage(self, 0, 0, 0, 65535);
                        }
                        if (self.height <= self.count) {
                            self.height = self.count;
                            GameWorld.playSound(2);
                            self.updateAction(102);
                            GameWorld.changeScene(-1);
                            return;
                        }
                        return;
                    }
                    case 109:
                    case 110: {
                        if (GameWorld.player.parent == self) {
                            if (self.state == 109) {
                                // Riding pushes the player down 3 units a tick in state 109 and 5
                                // units in state 110.
                                GameWorld.player.posY += 768;
                            }
                            else {
                                GameWorld.player.posY += 1280;
                            }
                            GameWorld.player.getBounds();
                            if (GameWorld.tickCount2 % 2 != 0 && self.state != 110) {
                                GameWorld.enqueueCommand(1, GameWorld.player.index, 16, 2, 0, GameWorld.player.posX >> 8, (GameWorld.player.posY - GameWorld.player.height >> 8) - 28);
                            }
                            if (!self.collidesWithPlayer()) {
                                if (GameWorld.player.posY > self.bounds[3]) {
                                    GameWorld.player.heading = 90;
                                }
                                GameWorld.player.onMessage(self, 5, self.posX, self.posY, 0);
                            }
                        }
                        // count becomes 1 once the platform has been inside the world bounds.
                        // After that, leaving the bounds removes it (action -2), while a platform
                        // that never entered stays.
                        final int[] bounds2 = self.getBounds();
                        if (Entity.intersects(bounds2, GameWorld.bounds)) {
                            self.count = 1;
                            return;
                        }
                        if (self.count == 1) {
                            self.updateAction(-2);
                            return;
                        }
                        return;
                    }
                    case 112: {
                        if (self.collidesWithPlayer()) {
                            self.updateAction(111);
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 14: {
                final Actor self = this;
                // Pickup only happens while the player is on the ground, has flag 0x40000000 clear
                // and is not in state 103 or 105. The pickup then removes itself.
                if (self.intersectsRect(GameWorld.player.bounds) && (GameWorld.player.flags & 0x40000000) == 0x0 && GameWorld.player.height == 0 && GameWorld.player.state != 105 && GameWorld.player.state != 103) {
                    GameWorld.player.onMessage(self, 23, self.count, 0, self.targetId);
                    self.updateAction(-2);
                    return;
                }
                return;
            }
            case 21: {
                final Actor self = this;
                if (this.state == 0) {
                    if (self.intersectsRect(GameWorld.player.expandBounds()) && GameWorld.tickCount2 % GameWorld.sprites[16].getTileIndex(38) == 0) {
                        GameWorld.enqueueCommand(1, GameWorld.player.index, 16, 38, 0, GameWorld.player.posX >> 8, (GameWorld.player.posY - GameWorld.player.height >> 8) - 28);
                        return;
                    }
                    return;
                }
                else {
                    if (self.state == 7 && GameWorld.player.state != 131) {
                        self.updateAction(9);
                        return;
                    }
                    return;
                }
            }
            case 22: {
                final Actor self = this;
                // params[4] selects the mode: 0 and 7 do nothing, 3 is only a timed reset, 4 to 6
                // react only to the player, and any other mode takes the first collider from
                // findCollider.
                final short mode = this.params[4];
                if (mode == 0 || mode == 7) {
                    return;
                }
                if (mode == 3) {
                    if (self.state == 9 && self.params[7] != -1 && Actor.age > self.params[7] * 100) {
                        self.updateAction(0);
                        return;
                    }
                    return;
                }
                Actor other = null;
                if (mode >= 4 && mode <= 6) {
                    if (self.collidesWithPlayer()) {
                        other = GameWorld.player;
                    }
                }
                else {
                    other = self.findCollider(351843720892682L);
                }
                final Actor holder;
                if ((holder = (Actor)GameWorld.findEntity(self.params[5])) != null) {
                    // Types 48, 46 and 1 only count once their position is inside the bounds, not
                    // merely overlapping. Type 1 is also exempt from this check in modes 1 and 2.
                    if (other != null && (other.type == 48 || other.type == 46 || other.type == 1) && !self.containsPointInBounds(other.posX, other.posY) && (other.type != 1 || self.params[4] == 1 || self.params[4] == 2)) {
                        other = null;
                    }
                    if (other != null) {
                        if (other.type == 48 && other.state == 8) {
                            other.setPosition(self.posX, self.posY);
                            other.speed = 0;
                            other.height = 0;
                            if (self.params[4] == 1) {
                                other.updateAction(6);
                            }
                        }
                        if (holder.type == 44 && holder.params[5] == 2) {
                            holder.updateAction(162);
                        }
                        else if (holder.type == 22 && holder.params[4] == 1) {
                            if ((holder.flags & 0x10000) == 0x0) {
                                holder.activate();
                            }
                            holder.updateAction(112);
                        }
                        else if (holder.type == 28 && holder.state == 0) {
                            holder.updateAction(351);
                        }
                        else if (holder.type == 44 && holder.state == 0) {
                            holder.updateAction(9);
                        }
                        else if (holder.type == 72 && self.state != 113) {
                            holder.onMessage(self, 9, 0, 0, mode - 4);
                        }
                    }
                    else if ((holder.type == 28 || holder.type == 44) && (holder.state == 10 || holder.state == 352)) {
                        holder.updateAction(11);
                    }
                }
                switch (self.state) {
                    case 111: {
                        GameWorld.findEntity(self.params[5]);
                        if (other == null && mode == 2) {
                            int scriptIdx;
                            if ((scriptIdx = GameWorld.findScriptIndex(self.params[7])) >= 0) {
                                int val2 = 0;
                                int scriptIdx2;
                                if ((scriptIdx2 = GameWorld.findScriptIndex(self.params[8])) >= 0 && GameWorld.scriptPositions[scriptIdx2] >= 0) {
                                    final short startPos = GameWorld.scriptPositions[scriptIdx2];
                                    // The unfinished part of the running script (max priority
                                    // minus position) is carried over as the start position of the
                                    // next one. For example, max 100 at position 30 starts the
                                    // next script at 70.
                                    val2 = GameWorld.scriptMaxPriority[scriptIdx2] - startPos;
                                    GameWorld.hideText(scriptIdx2);
                                }
                                GameWorld.startScript(scriptIdx);
                                GameWorld.scriptPositions[scriptIdx] = (short)val2;
                            }
                            else {
                                GameWorld.activateEntity(self.params[7]);
                            }
                            self.updateAction(112);
                        }
                        return;
                    }
                    case 112: {
                        if (other != null && other.height == 0) {
                            self.updateAction(111);
                            int scriptIdx;
                            if ((scriptIdx = GameWorld.findScriptIndex(self.params[5])) >= 0 && (GameWorld.scriptFlags[scriptIdx] & 0x4) != 0x0) {
                                final int scriptIdx3 = GameWorld.findScriptIndex(self.params[7]);
                                int val3 = 0;
                                if (scriptIdx3 >= 0 && GameWorld.scriptPositions[scriptIdx3] >= 0) {
                                    final short startPos2 = GameWorld.scriptPositions[scriptIdx3];
                                    val3 = GameWorld.scriptMaxPriority[scriptIdx3] - startPos2;
                                    GameWorld.hideText(scriptIdx3);
                                }
                                int scriptIdx4;
                                if ((scriptIdx4 = GameWorld.findScriptIndex(self.params[8])) >= 0) {
                                    GameWorld.startScript(scriptIdx4);
                                    GameWorld.scriptPositions[scriptIdx4] = (short)val3;
                                }
                                return;
                            }
                            final Actor ent5;
                            // A resolved holder in mode 1 or 4 to 6 is reacted to by type: type 60
                            // gets message 9, a type 44 with params[5] 2 gets 162, type 72 is left
                            // alone, and any other type is removed.
                            if ((ent5 = (Actor)GameWorld.activateEntity(self.params[5])) != null && (mode == 1 || (mode >= 4 && mode <= 6))) {
                                if (ent5.type == 60) {
                                    ent5.onMessage(self, 9, 0, 0, 0);
                                    return;
                                }
                                if (ent5.type == 44 && ent5.params[5] == 2) {
                                    ent5.updateAction(162);
                                    return;
                                }
                                if (ent5.type != 72) {
                                    ent5.updateAction(-2);
                                    return;
                                }
                                return;
                            }
                            if (ent5 != null && (ent5.type != 28 || ent5.params[5] != 3)) {
                                ent5.onMessage(self, 1, 0, 0, 0);
                                return;
                            }
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 25: {
                final Actor self = this;
                switch (this.state) {
                    case 0: {
                        if (Actor.age >= self.params[5] * 100) {
                            self.updateAction(375);
                            return;
                        }
                        return;
                    }
                    case 376: {
                        if (Actor.age >= self.params[4] * 100) {
                            self.updateAction(377);
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 26: {
                final Actor self = this;
                // late is 1 from animation 6 on. In that case holding input 26 alone is enough to
                // trigger, not only input 3.
                final int late = (this.animId >= 6) ? 1 : 0;
                if ((GameWorld.isHeld(3) || (GameWorld.isHeld(26) && late != 0)) && (self.state == 154 || self.state == 155) && self.intersectsRect(GameWorld.player.bounds)) {
                    GameWorld.player.index2 = self.index2;
                    GameWorld.player.onMessage(GameWorld.player, 1, 0, 0, 0);
                    GameWorld.player.attacker = self;
                    GameWorld.player.updateAction(131);
                    self.setAnimation((late != 0) ? 6 : 0);
                    GameWorld.changeScene(2);
                    self.updateAction(0);
                    return;
                }
                // targetId counts ticks here. State 0 requires more than 60 before switching to
                // animation 54.
                ++self.targetId;
                switch (self.state) {
                    case 0: {
                        if (GameWorld.isHeld(26) && Actor.paused && self.animId >= 6) {
                            final int anim = 53;
                            self.animFrame = 53;
                            self.index2 = -1;
                            // paused is static, so all type 26 actors share it. Only one of them
                            // holds animation 54 at a time until it is reset.
                            Actor.paused = false;
                        }
                        if (Actor.age > self.count) {
                            self.posX = self.params[0] << 8;
                            self.posY = self.params[1] << 8;
                            self.height = 0;
                            self.heading = self.params[8];
                            if (GameWorld.isHeld(26) && self.targetId > 60 && !Actor.paused && GameWorld.randomInRange(0, 2) == 0) {
                                final int anim = 54;
                                self.animFrame = 54;
                                self.index2 = 72;
                                Actor.paused = true;
                                self.targetId = 0;
                            }
                            self.updateAction(151);
                            return;
                        }
                        return;
                    }
                    case 155: {
                        // Turns an eighth of a circle every tick, wrapping at 360.
                        self.heading += 45;
                        self.heading %= 360;
                        self.updateFrame(self.pathValue(1));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 28: {
                final Actor self = this;
                // Bit 0x1 of flags gives the direction. The actor stops once it passes params[0]
                // going right, or going left without the bit, and is then snapped onto that
                // column.
                if (this.state == 271 && (((self.flags & 0x1) != 0x0) ? (self.posX > self.params[0] << 8) : (self.posX < self.params[0] << 8))) {
                    self.posX = self.params[0] << 8;
                    self.updateAction(1);
                    return;
                }
                return;
            }
            case 31: {
                final Actor self = this;
                if (this.state == 0 && GameWorld.player.speed != 0 && self.intersectsRect(GameWorld.player.bounds)) {
                    self.updateAction(172);
                    return;
                }
                return;
            }
            case 35: {
                final Actor self = this;
                switch (this.state) {
                    case 0: {
                        if (self.params != null && self.params[5] == 0 && Actor.age > self.params[4] * 100) {
                            self.updateAction(104);
                            self.flags &= 0xFFFFFFEF;
                            return;
                        }
                        return;
                    }
                    case 102: {
                        if (self.parent == GameWorld.player) {
                            final Entity ent6;
                            if ((ent6 = self.findCollider(378452520755791072L)) != null) {
                                ent6.onMessage(GameWorld.player, 0, self.posX, self.posY, 131328);
                                final Unit unit = (Unit)ent6;
                                // The long arithmetic keeps the product from overflowing. More
                                // than 250 means at least 4 ticks have passed (3 × 83 = 249).
                                if ((GameWorld.tickCount2 - unit.nextActionTime) * 83L > 250L) {
                                    unit.nextActionTime = -1L;
                                    return;
                                }
                            }
                            return;
                        }
                        final Entity ent6;
                        if ((ent6 = self.findCollider(131074L)) != null) {
                            ent6.onMessage(self, 0, self.posX, self.posY, 65535);
                            return;
                        }
                        return;
                    }
                    case 103: {
                        self.flags |= 0x10;
                        if (Actor.age > 1000 && self.heading == 270 && GameWorld.focus == self) {
                            self.updateAction(-2);
                            GameWorld.player.updateAction(0);
                        }
                        return;
                    }
                    case 106: {
                        if (self.heading == 270 && Actor.age >= 500) {
                            // After age 500, heading 270 sets limit to -75. Arriving at count on
                            // either heading resets it to 0.
                            self.limit = -75;
                        }
                        if ((self.heading == 90 && self.posY >= self.count) || (self.heading == 270 && self.posY <= self.count)) {
                            self.posY = self.count;
                            self.limit = 0;
                            self.updateAction(102);
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 44: {
                final Actor self = this;
                switch (this.state) {
                    case 0: {
                        if (self.params[5] == 0) {
                            if (Actor.age >= self.params[4] * 100) {
                                self.updateAction(161);
                                return;
                            }
                            return;
                        }
                        if (self.params[5] == 1) {
                            // params[5] == 1 notifies matching entities every tick while the actor
                            // stays in state 0.
                            self.notifyMatching(256, 2L);
                            return;
                        }
                        return;
                    }
                    case 162:
                    case 164: {
                        self.notifyMatching(256, 2L);
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 45: {
                final Actor self = this;
                if (this.state == 0) {
                    if (self.isWithin(GameWorld.player.posX, GameWorld.player.posY, 5120)) {
                        self.heading = self.params[8];
                        self.updateAction(175);
                        return;
                    }
                    return;
                }
                else {
                    // The threshold is drawn again every tick, so the wait is random between 5000
                    // and 10000 age.
                    if (self.state == 177 && Actor.age > GameWorld.randomInRange(5000, 10000)) {
                        final int val4 = GameWorld.randomInRange(30, 60);
                        // Respawns 30 units left of the camera at a random depth of 30 to 60 units
                        // and flies toward 158 units right of the camera's left edge.
                        self.posX = GameWorld.cameraX - 30 << 8;
                        self.posY = self.height + (GameWorld.cameraY + val4 << 8);
                        self.faceTile(GameWorld.cameraX + 128 + 30 << 8, self.height + (GameWorld.cameraY + GameWorld.randomInRange(0, 60) << 8));
                        self.updateAction(176);
                        return;
                    }
                    return;
                }
            }
            case 50: {
                final Actor self7 = this;
                if (this.state == 2) {
                    self7.faceTile(self7.targetX, self7.targetY);
                    if (self7.isWithin(self7.targetX, self7.targetY, 1536)) {
                        self7.setPosition(self7.targetX, self7.targetY);
                        self7.updateAction(0);
                    }
                    if (self7.intersectsRect(GameWorld.player.bounds)) {
                        self7.flags |= 0x8;
                        self7.deactivate(true);
                        self7.onMessage(self7, 1, 0, 0, 0);
                        return;
                    }
                    return;
                }
                return;
            }
            case 59: {
                final Actor self8 = this;
                if (GameWorld.player.parent == self8 && GameWorld.player.state != 104 && GameWorld.player.state != 105 && GameWorld.player.state != 103) {
                    // While ridden, the platform sinks one unit a tick until it is 12 units below
                    // its home row. The two entities named by the counter's params[4] and
                    // params[5] rise by the same amount, unless one of them is this platform.
                    if (self8.posY >> 8 < self8.params[1] + 12) {
                        self8.posY += 256;
                        self8.getBounds();
                        final Entity ent7 = GameWorld.findEntity(self8.params[4]);
                        ent7.setAnimation(1);
                        final Entity ent8 = GameWorld.findEntity(ent7.params[4]);
                        final Entity ent9 = GameWorld.findEntity(ent7.params[5]);
                        if (ent8 != self8) {
                            ent8.posY -= 256;
                            ent8.getBounds();
                        }
                        if (ent9 != self8) {
                            ent9.posY -= 256;
                            ent9.getBounds();
                        }
                    }
                    GameWorld.player.setPosition(self8.posX, self8.posY);
                    return;
                }
                final Entity linked = GameWorld.findEntity(self8.params[5]);
                if (linked != null) {
                    final Entity counter = GameWorld.findEntity(self8.params[4]);
                    // Animation params[3] + 1 is shown while the linked entity is out of line. The
                    // base animation is only restored when flag 0x10000000 is set on it.
                    if (linked.posY != self8.posY) {
                        counter.setAnimation(counter.params[3] + 1);
                    }
                    else if ((linked.flags & 0x10000000) != 0x0) {
                        counter.setAnimation(counter.params[3]);
                    }
                    linked.setPosition(self8.posX, self8.posY);
                    return;
                }
                return;
            }
            case 60: {
                final Actor self7 = this;
                switch (this.state) {
                    case 2: {
                        self7.faceTile(self7.targetX, self7.targetY);
                        int range = 2560;
                        // Arrival range doubles to 5120 (20 units) while moving faster than the
                        // path speed.
                        if (self7.speed > self7.pathValue(3)) {
                            range = 5120;
                        }
                        if (self7.isWithin(self7.targetX, self7.targetY, range)) {
                            // A positive targetId restarts movement instead of going idle, so the
                            // actor keeps following its target.
                            if (self7.targetId > 0) {
                                self7.updateAction(2);
                                return;
                            }
                            self7.updateAction(0);
                            return;
                        }
                        return;
                    }
                    case 231: {
                        final Entity ent2;
                        if ((ent2 = GameWorld.findEntity(self7.targetId)) == null) {
                            self7.updateAction(0);
                            return;
                        }
                        final Entity ent10;
                        if ((ent10 = GameWorld.findEntity(ent2.params[5])) == null) {
                            self7.updateAction(0);
                            return;
                        }
                        self7.faceTile(ent10.posX, ent10.posY);
                        if (self7.isWithin(ent10.posX, ent10.posY, 2560)) {
                            self7.targetId = ent10.index;
                            self7.setTarget(ent10.posX, ent10.posY, 0);
                            return;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 63: {
                final Actor self7 = this;
                if (GameWorld.player.parent != self7 && self7.posX >> 8 != self7.params[0]) {
                    GameWorld.findEntity(self7.params[4]);
                    Actor ent8 = self7;
                    int val6 = 0;
                    while (ent8 != null) {
                        // The heading is borrowed so that offsetX and offsetY step 22 units back
                        // along this actor's heading, then restored.
                        final int heading = ent8.heading;
                        ent8.heading = self7.heading;
                        ent8.setPosition(ent8.offsetX(-22), ent8.offsetY(-22));
                        ent8.heading = heading;
                        if (ent8.type == 63) {
                            // Horizontal distance from the home column, in whole units. A linked
                            // type 28 or 59 is lifted by that many units from its params[1] row.
                            val6 = Math.abs(ent8.posX - (ent8.params[0] << 8)) >> 8;
                            // A linked entity of another type is moved on the next pass through
                            // the loop. A missing one ends the loop.
                            if ((ent8 = (Actor)GameWorld.findEntity(ent8.params[4])) == null || (ent8.type != 28 && ent8.type != 59)) {
                                continue;
                            }
                            ent8.posY = ent8.params[1] - val6 << 8;
                            ent8.getBounds();
                            ent8 = null;
                        }
                        else {
                            ent8 = null;
                        }
                    }
                    return;
                }
                return;
            }
            case 66: {
                final Actor self = this;
                int near = 0;
                Entity mount = null;
                if (GameWorld.player.attacker != null && GameWorld.player.attacker.type == 51) {
                    mount = GameWorld.player.attacker;
                }
                if (GameWorld.player.parent != null && GameWorld.player.parent.type == 62 && GameWorld.player.parent.params[5] == 1) {
                    mount = GameWorld.player.parent.parent;
                }
                if (mount != null) {
                    // near is set when either the player's mount or the partner's mount is within
                    // 7680 (30 units).
                    near = self.isWithin(mount.posX, mount.posY, 7680) ? 1 : 0;
                }
                if (Unit.partner != null && Unit.partner.parent != null && Unit.partner.parent.type == 51) {
                    mount = Unit.partner.parent;
                }
                if (mount != null) {
                    // This keeps near at 1 if the first mount was already close.
                    near = (near == 0 && !self.isWithin(mount.posX, mount.posY, 7680)) ? 0 : 1;
                }
                // alternate between the player and the partner on even ticks
                Actor rider = GameWorld.player;
                if (Unit.partner != null && GameWorld.tickCount2 % 2 == 0) {
                    rider = Unit.partner;
                }
                switch (self.state) {
                    case 0: {
                        if (near != 0) {
                            self.updateAction(6);
                            return;
                        }
                        self.getBounds();
                        if (rider.state != 157 && rider.height == 0 && self.containsPointInBounds(rider.posX, rider.posY)) {
                            rider.setPosition(self.posX, self.posY);
                            rider.updateAction(157);
                            self.updateAction(4);
                            return;
                        }
                        return;
                    }
                    case 261: {
                        if (near == 0 && (self.params[4] != 1 || Actor.age >= self.params[5] * 100)) {
                            self.updateAction(262);
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 70: {
                final Actor self = this;
                switch (this.state) {
                    case 0: {
                        if (Actor.age >= self.params[9] * 100) {
                            self.updateAction(281);
                            return;
                        }
                        if (self.parent != null) {
                            self.parent.onMessage(self, 5, 0, 0, 0);
                            self.parent = null;
                            return;
                        }
                        return;
                    }
                    case 281: {
                        final Actor trigger;
                        if ((trigger = (Actor)GameWorld.findEntity(self.params[12])) != null && trigger.type == 31 && trigger.state == 0) {
                            trigger.updateAction(171);
                        }
                        if (Actor.age >= self.params[8] * 100) {
                            self.updateAction(0);
                            if (self.params[10] == 0) {
                                // With params[10] == 0 the direction reverses each cycle, for
                                // example 270 becomes 90.
                                self.targetId += 180;
                                self.targetId %= 360;
                                return;
                            }
                            return;
                        }
                        // Only the first frames of the animation (animId below 7) catch or push
                        // anything.
                        if (self.animId < 7) {
                            if (GameWorld.player.state == 125 && Entity.intersects(self.computeCorners(), GameWorld.player.bounds)) {
                                GameWorld.player.onMessage(self, 9, 0, 0, 0);
                            }
                            final Actor caught;
                            // The player is only caught while the player has no attacker or has no
                            // hit points left.
                            if ((caught = self.findCollider(281474976710658L)) != null && (caught.type != 1 || GameWorld.player.attacker == null || GameWorld.player.hitPoints <= 0)) {
                                if (caught.type == 1 && (GameWorld.player.state == 104 || GameWorld.player.hitPoints <= 0)) {
                                    return;
                                }
                                if (self.params[10] != 1 && self.params[10] != 4) {
                                    if (caught.type == 1 && (caught.state == 106 || caught.state == 107)) {
                                        return;
                                    }
                                    // push the caught actor along this actor's direction, restoring it if the move was not taken
                                    final int savedHeading = caught.heading;
                                    final int savedSpeed = caught.speed;
                                    caught.heading = self.targetId;
                                    caught.flags |= 0x2000000;
                                    caught.speed = 166;
                                    caught.applyVelocity();
                                    caught.checkWalls();
                                    caught.checkFloor();
                                    if ((caught.flags & 0x2000000) != 0x0) {
                                        caught.flags &= 0xFDFFFFFF;
                                        caught.heading = savedHeading;
                                        caught.speed = savedSpeed;
                                        caught.getBounds();
                                    }
                                    return;
                                }
                                if (self.containsPointInBounds(caught.posX, caught.posY) && caught.state != 103 && caught.state != 104) {
                                    if (caught.type == 48 && caught.state == 8) {
                                        caught.posX = caught.offsetX(1024);
                                        caught.posY = caught.offsetY(1024);
                                        caught.speed = 0;
                                        caught.getBounds();
                                    }
                                    if (caught.type == 1 && caught.state != 166) {
                                        caught.updateAction(166);
                                        caught.posX = self.posX;
                                        caught.posY = self.posY;
                                        self.parent = caught;
                                    }
                                    // The lift per tick is 166, or 384 when params[10] == 1. The
                                    // player is raised in height, while a type 48 is moved up the
                                    // screen instead.
                                    int lift = 166;
                                    if (self.params[10] == 1) {
                                        lift = 384;
                                    }
                                    if (caught.type == 1) {
                                        caught.height += lift;
                                    }
                                    else if (caught.type == 48) {
                                        caught.posY -= lift;
                                    }
                                    caught.getBounds();
                                    // The caught actor is released with message 5 once its lifted
                                    // point leaves this actor's corners, facing params[11].
                                    if (!Entity.containsPoint(caught.posX, caught.posY - caught.height, self.computeCorners())) {
                                        caught.heading = self.params[11];
                                        final Entity switchEntity;
                                        if ((switchEntity = GameWorld.findEntity(self.params[12])) != null && switchEntity.type == 13 && (switchEntity.flags & 0x10000) != 0x0) {
                                            caught.resetMotion();
                                        }
                                        caught.onMessage(self, 5, 0, 0, 0);
                                        return;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 72: {
                final Actor self = this;
                // Message 9 repeats every tick while the player is off it and count is below
                // params[5].
                if (!this.collidesWithPlayer() && self.count < self.params[5]) {
                    self.onMessage(self, 9, 0, 0, -1);
                }
                return;
            }
            case 76: {
                final Actor self = this;
                this.setAltFrameBounds();
                if (GameWorld.player.intersectsRect(self.altBounds)) {
                    // The damage comes from the table row indexed by the player's x, divided by
                    // 10.
                    GameWorld.player.onMessage(self, 0, 0, 0, Actor.colorTable[GameWorld.player.x][1] / 10);
                }
                int val7 = 0;
                if (GameWorld.player.attacker != null && GameWorld.player.attacker.type == 51 && GameWorld.player.attacker.animId != 27 && Entity.intersects(GameWorld.player.bounds, self.computeCorners())) {
                    val7 = 1;
                }
                if (self.params[8] == 0 && !Entity.intersects(GameWorld.player.bounds, self.computeCorners())) {
                    val7 = 1;
                }
                if (self.state == 0 && val7 == 0) {
                    self.updateAction(101);
                    return;
                }
                if (self.state == 4 && val7 != 0) {
                    self.updateAction(102);
                    return;
                }
                return;
            }
            case 81: {
                final Actor self = this;
                this.getBounds();
                final Actor actor12 = (Actor)GameWorld.findEntity(self.params[5]);
                if (self.collidesWithPlayer()) {
                    // Flag 0x1000000 on the player tracks contact with this actor and is cleared
                    // as soon as contact ends.
                    GameWorld.player.flags |= 0x1000000;
                    if (actor12 != null) {
                        GameWorld.player.parent = self;
                        return;
                    }
                    return;
                }
                GameWorld.player.flags &= 0xFEFFFFFF;
                if (GameWorld.player.parent == self) {
                    GameWorld.player.parent = null;
                    return;
                }
                return;
            }
            case 86: {
                // The usual update2 is skipped while this actor is the world's current mount.
                if (GameWorld.mount != this) {
                    this.update2();
                    return;
                }
                return;
            }
            case 92: {
                final Entity self7 = this;
                if (this.state == 12) {
                    final int targetId = self7.targetId;
                    // Lanes are 8 units apart: targetId << 3 puts lane 0, 1 and 2 at cameraY + 91,
                    // 99 and 107. These are exactly the three posY values compared against the
                    // three input masks below.
                    self7.setPosition(GameWorld.cameraX + 22 << 8, GameWorld.cameraY + 91 + (targetId << 3) << 8);
                    if ((GameWorld.isHeld2(1028) && self7.posY == GameWorld.cameraY + 91 << 8) || (GameWorld.isHeld2(16416) && self7.posY == GameWorld.cameraY + 91 + 8 << 8) || (GameWorld.isHeld2(2304) && self7.posY == GameWorld.cameraY + 91 + 16 << 8)) {
                        self7.setAnimation(2);
                        return;
                    }
                    self7.setAnimation(1);
                    return;
                }
                else {
                    // A note that scrolls more than 10 units past the left edge of the camera is
                    // removed and costs 10 from variables[27].
                    if (self7.posX >> 8 < GameWorld.cameraX - 10) {
                        self7.deactivate(true);
                        final int[] variables = GameWorld.variables;
                        final int n = 27;
                        variables[n] -= 10;
                    }
                    // Only notes within 5 units of the hit column at cameraX + 22 can be struck.
                    if (Math.abs((self7.posX >> 8) - (GameWorld.cameraX + 22)) < 5) {
                        // Shift binds looser than the arithmetic, so this is 1 << ((animId - 81) *
                        // 3 + 2). Anim 81 gives 4, 82 gives 32 and 83 gives 256. Those three are
                        // then widened to the combined masks 1028, 16416 and 2304, which are the
                        // same masks the state-12 branch tests per lane. Any other animId keeps
                        // its raw shifted value.
                        int val7 = 1 << (self7.animId - 81) * 3 + 2;
                        if (val7 == 4) {
                            val7 = 1028;
                        }
                        else if (val7 == 32) {
                            val7 = 16416;
                        }
                        else if (val7 == 256) {
                            val7 = 2304;
                        }
                        if (GameWorld.isHeld2(val7)) {
                            self7.deactivate(true);
                            GameWorld.enqueueCommand(1, -1, 11, 55, 0, GameWorld.cameraX + 22, self7.posY >> 8);
                            // The bonus is only added while the value is below 100, so it tops out
                            // at 101 (99 + 2). A note that leaves the screen on the left costs 10
                            // instead.
                            if (GameWorld.variables[27] < 100) {
                                final int[] variables2 = GameWorld.variables;
                                final int n2 = 27;
                                variables2[n2] += 2;
                            }
                            return;
                        }
                        if (GameWorld.hasActiveInput()) {
                            self7.setAnimation(84);
                            return;
                        }
                        return;
                    }
                    else {
                        if (self7.posX >> 8 < GameWorld.cameraX + 22 - 5) {
                            self7.setAnimation(84);
                            return;
                        }
                        return;
                    }
                }
            }
            case 300: {
                final Actor self6 = this;
                // Computed once as attack power / 5. If that comes out as 0 it is recomputed on
                // every tick.
                if (this.targetId == 0) {
                    self6.targetId = GameWorld.player.getAttackPower() / 5;
                }
                self6.notifyMatching(self6.targetId, 306466878161827042L);
                return;
            }
            case 302: {
                final Actor self7 = this;
                switch (this.state) {
                    case 0: {
                        final int distance = Entity.approxDistance(self7.posX - self7.targetX, self7.posY - self7.targetY);
                        self7.targetId = distance;
                        // The beam length is clamped to 7680 (30 units).
                        if (self7.targetId >= 7680) {
                            self7.targetId = 7680;
                            self7.updateAction(401);
                            self7.speed = 3072;
                            break;
                        }
                        break;
                    }
                    case 401: {
                        // Once the segment no longer touches the world bounds, the beam is
                        // removed. Otherwise its far end is kept targetId behind the head.
                        if (!Entity.segmentIntersectsRect(self7.posX, self7.posY, self7.targetX, self7.targetY, GameWorld.bounds)) {
                            self7.deactivate(true);
                        }
                        else {
                            self7.targetX = self7.offsetX(-self7.targetId);
                            self7.targetY = self7.offsetY(-self7.targetId);
                        }
                        if (self7.parent != null && Entity.segmentIntersectsRect(self7.posX, self7.posY, self7.targetX, self7.targetY, self7.parent.bounds)) {
                            self7.parent.updateAction(501);
                            self7.updateAction(402);
                            self7.speed = 3072;
                            break;
                        }
                        break;
                    }
                    case 402: {
                        // Each tick shortens the beam by speed. With 7680 and 3072 it is gone on
                        // the third tick (4608, 1536, -1536).
                        self7.targetId -= self7.speed;
                        self7.posX = self7.offsetX(-self7.speed);
                        self7.posY = self7.offsetY(-self7.speed);
                        self7.targetX = self7.offsetX(-self7.targetId);
                        self7.targetY = self7.offsetY(-self7.targetId);
                        if (self7.targetId <= 0) {
                            self7.deactivate(true);
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // This runs after every state, including one that just removed the beam, so the
                // player can still be hit on that tick.
                if (Entity.segmentIntersectsRect(self7.posX, self7.posY, self7.targetX, self7.targetY, GameWorld.player.bounds)) {
                    GameWorld.player.onMessage(self7.parent, 0, 0, 0, 256);
                    return;
                }
                return;
            }
            default: {
            }
        }
    }

    @Override
    public int writeState(final byte[] bytes, final int off) {
        // Entities with the sign bit of flags set write nothing and return off unchanged.
        // readState makes the same check, so both sides agree on the record length.
        if ((this.flags & Integer.MIN_VALUE) != 0x0) {
            return off;
        }
        // Record layout, in this order: int state, short parent index (-1 for none), the Entity
        // fields, then optional fields chosen by type. readState must consume exactly the same
        // fields in the same order. Adding a type to one list and not the other shifts every later
        // record.
        int ofs = off;
        GameWorld.writeInt(bytes, ofs, this.state);
        ofs += 4;
        if (this.parent != null) {
            // Only the low 16 bits of the index are stored. Indices outside the short range come
            // back as a different number.
            GameWorld.writeShort(bytes, ofs, (short)this.parent.index);
        }
        else {
            GameWorld.writeShort(bytes, ofs, (short)(-1));
        }
        ofs += 2;
        ofs = super.writeState(bytes, ofs);
        if (this.type == 3 || this.type == 36 || this.type == 4 || this.type == 8 || this.type == 60 || this.type == 69) {
            GameWorld.writeShort(bytes, ofs, (short)this.targetId);
            ofs += 2;
        }
        if (this.type == 12 || this.type == 13 || this.type == 51) {
            GameWorld.writeInt(bytes, ofs, this.height);
            ofs += 4;
        }
        if (this instanceof Unit || this.type == 69 || this.type == 12 || this.type == 62) {
            // count and health are narrowed to short here. For example, a count of 40000 is read
            // back as -25536.
            GameWorld.writeShort(bytes, ofs, (short)this.count);
            ofs += 2;
        }
        if (this.type == 61 || this.type == 8 || this.type == 36) {
            GameWorld.writeShort(bytes, ofs, (short)this.health);
            ofs += 2;
        }
        return ofs;
    }

    @Override
    public int readState(final byte[] bytes, final int off) {
        if ((this.flags & Integer.MIN_VALUE) != 0x0) {
            return off;
        }
        int ofs = off;
        final int state = GameWorld.readInt2(bytes, ofs);
        this.state = state;
        ofs += 4;
        final short parentId = GameWorld.readShort(bytes, ofs);
        ofs += 2;
        // Only a positive index restores a parent, so a stored 0 is read back as no parent, just
        // like the -1 written for null.
        if (parentId > 0) {
            this.parent = (Actor)GameWorld.findEntity(parentId);
        }
        else {
            this.parent = null;
        }
        // The type-dependent fields below are chosen by the type in effect before the type 5 to 6
        // switch further down. That keeps the read in step with the fields that writeState
        // emitted.
        ofs = super.readState(bytes, ofs);
        if (this.type == 3 || this.type == 36 || this.type == 4 || this.type == 8 || this.type == 60 || this.type == 69) {
            this.targetId = GameWorld.readShort(bytes, ofs);
            ofs += 2;
            final Entity ent;
            // Type 69 stores targetId but is never re-aimed from it. Other types re-aim only when
            // the target index is positive and still resolves to an entity.
            if (this.type != 69 && this.targetId > 0 && (ent = GameWorld.findEntity(this.targetId)) != null) {
                this.setTarget(ent.posX, ent.posY, ent.height);
            }
        }
        if (this.type == 12 || this.type == 13 || this.type == 51) {
            this.height = GameWorld.readInt2(bytes, ofs);
            ofs += 4;
            // Types 12 and 13 drop health and parent after a load; only type 51 keeps them.
            if (this.type != 51) {
                this.health = 0;
                this.parent = null;
            }
        }
        if (this instanceof Unit || this.type == 69 || this.type == 12 || this.type == 62) {
            this.count = GameWorld.readShort(bytes, ofs);
            ofs += 2;
        }
        if (this.type == 61 || this.type == 8 || this.type == 36) {
            this.health = GameWorld.readShort(bytes, ofs);
            ofs += 2;
        }
        // This switch happens after all fields are read, so the new type does not change how the
        // current record was parsed.
        if (this.type == 5 && (this.flags & 0x20000000) != 0x0) {
            this.type = 6;
        }
        // state was assigned directly above. If super.readState left a different state in place,
        // this re-enters the saved one through updateAction so its entry logic runs.
        if (this.type == 13 && this.state != state) {
            this.updateAction(state);
        }
        return ofs;
    }
}
