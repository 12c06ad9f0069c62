public class Actor extends Entity {
    // Facing direction in degrees.
    int heading = -1;
    int state;
    int nextAction = -1;
    int spawnTick;
    int speed;
    Actor parent;
    /**
     * Shared by all actors; the hit cooldown tick, with -1 meaning none.
     */
    private static int frameCounter;
    int count;
    int health;
    int index2 = -1;
    int animFrame = -1;
    byte[] animData;
    public static final byte[][] cornerTable =
    {
        {
        0, 2, 0, 0
    },
    {
        0, 1, 0, 0
    },
    {
        0, 0, 0, 0
    },
    {
        1, 2, 0, 0
    }};
    private static byte[][] directions = {
        {
        0
    },
    {
        1
    }};
    static short[][] colorTable;
    static short[][] frameTable;
    /**
     * When not null, shown above type 3, 4 and 8 actors after a hit.
     */
    static String message;
    private static boolean paused;

    // Handles a message sent by another entity; what happens depends on this actor's type and the message kind.
    public void onMessage(final Entity sender, final int kind, final int arg1,
                          final int arg2, int data) {
        // An actor in state -2 ignores every message.
        if (state == -2) {
            return;
        }

        // Type 8 handles kind 1 itself below. For the rest, the active menu is set before the
        // script runs and cleared again if the script returns false.
        if (kind == 1 && type != 8) {
            GameWorld.activeMenu = this;
            if (!GameWorld.runScript(index2, 1, this)) {
                GameWorld.activeMenu = null;
            }
        }

        Actor target = null;
        if (sender instanceof Actor) {
            target = (Actor) sender;
        }

        int originalData = 0;
        if (kind == 0) {
            if (data == 0) {
                return;
            }
            // Keeps the raw value with its flag bits, because calculateDamage replaces data. Type
            // 13 below tests bit 0x40000 of this raw value.
            originalData = data;

            // Kind 0 casts the sender to Actor, so a damage message must come from an Actor.
            data = calculateDamage((Actor) sender, data);
        }

        if (kind == 6) {
            // Records the tick of the last kind 6 message.
            spawnTick = GameWorld.tickCount2;
        }

        if (type == 12) {
            if (kind == 0) {
                if ((sender.type == 1 || sender.type == 300)
                    && state != 102) {
                    final Actor neighbor = (Actor) GameWorld.findEntity(params[4]);
                    // For these animIds the actor breaks only while the player is in state 153 or
                    // 154. Any other animId breaks at once and releases the params[4] actor if it
                    // is idle.
                    if ((animId == 1 || animId == 4 || animId == 5 || animId == 7 || animId == 6)) {
                        if (GameWorld.player.state == 154
                            || GameWorld.player.state == 153) {
                            updateAction(102);
                            GameWorld.changeScene(-1);
                            return;
                        }
                    } else {
                        if (neighbor != null && neighbor.state == 0) {
                            neighbor.count = height;
                            neighbor.heading = 90;
                            neighbor.flags &= ~0x20;
                            neighbor.updateAction(101);
                        }
                        updateAction(102);
                        GameWorld.changeScene(-1);
                        return;
                    }
                } else if (count != 0 && state != 102 && state != -2) {
                    // Detaches the player before breaking, so the player no longer points at this
                    // actor.
                    if (((Actor) GameWorld.player).parent == this) {
                        ((Actor) GameWorld.player).parent = null;
                    }
                    updateAction(102);
                    GameWorld.changeScene(-1);
                    return;
                }
            } else if (kind == 4) {
                if (GameWorld.tileAt(posX, posY) == 21) {
                    // 3072 is 12 whole units.
                    posX = offsetX(3072);
                    heading = 90;
                    if (((Actor) GameWorld.player).parent == this) {
                        GameWorld.player.updateAction(0);
                        ((Actor) GameWorld.player).parent = null;
                    }
                    updateAction(103);
                    return;
                }
                if (state == 103) {
                    updateAction(104);
                    return;
                }
                if (params[6] == 2 && sender == null && data == 31) {
                    // Computed before fillLayer runs, so it uses the tile value from before the
                    // fill.
                    final byte tile = (byte) (GameWorld.tileAt(posX, posY) + params[5]);
                    GameWorld.fillLayer(bounds, (byte) 31);
                    // 6144 is 24 whole units, so the effect spans from 24 units above the top
                    // bound down to it.
                    GameWorld.addEffect(bounds[0], bounds[1] - 6144, bounds[2],
                                        bounds[1], tile);
                    deactivate(true);
                    if (((Actor) GameWorld.player).parent == this) {
                        ((Actor) GameWorld.player).parent = null;
                    }
                } else if (sender == null) {
                    updateAction(104);
                    return;
                }
            } else if (kind == 9) {
                if (sender.type != 22) {
                    // A kind 9 from anything but type 22 only sets count to 1.
                    count = 1;
                    return;
                }
                if (state != 102 && state != 6) {
                    if (((Actor) GameWorld.player).parent == this) {
                        ((Actor) GameWorld.player).parent = null;
                    }
                    updateAction(102);
                    return;
                }
            } else if (kind == 22) {
                count = 1;
                return;
            }
        } else if (type == 13) {
            if (kind == 4) {
                if (sender == null) {
                    if (data == 30) {
                        updateAction(107);
                        return;
                    }
                    if (state == 104) {
                        updateAction(105);
                        GameWorld.playSound(2);
                        return;
                    }
                    if (state == 109) {
                        updateAction(110);
                        GameWorld.playSound(2);
                        return;
                    }
                } else if (sender instanceof Unit) {
                    if (state == 1 || state == 104 || state == 105
                        || state == 109 || state == 110) {
                        // Sends the Unit a kind 0 hit of 65535 and restarts this actor's current
                        // action.
                        sender.onMessage(this, 0, 0, 0, 65535);
                        sender.flags &= ~0x10;
                        updateAction(state);
                        GameWorld.changeScene(-1);
                        return;
                    }
                } else if (sender.type == 12) {
                    target.updateAction(102);
                    updateAction(state);
                    GameWorld.playSound(2);
                    return;
                }
            } else if (kind == 6) {
                if (params[7] == 5
                    && posY < GameWorld.targetY - 30 << 8) {
                    if (!Entity.intersects(bounds, GameWorld.bounds)) {
                        posY = GameWorld.targetY - 30 << 8;
                        updateAction(109);
                        getBounds();
                        return;
                    }
                }
            } else if (kind == 0) {
                if (((Actor) sender).parent == GameWorld.player
                    && (GameWorld.player.state == 154
                        || GameWorld.player.state == 153)) {
                    updateAction(107);
                    return;
                }
                // Only the first hit whose raw value carries bit 0x40000 activates params[5]. Bit
                // 0x20000000 stops any repeat.
                if ((flags & 0x20000000) == 0
                    && (originalData & 0x40000) != 0) {
                    flags |= 0x20000000;
                    GameWorld.activateEntity(params[5]);
                    return;
                }
                // Returns only for a hit of exactly 65535.
                if (data != 30
                    && data == 65535) {
                    return;
                }
            } else if (kind == 27) {
                heading = ((Actor) sender).heading;
                speed = 384;
                return;
            }
        } else if (type == 63) {
            if (kind == 27) {
                // Reverses the sender's heading. For example, 270 + 180 = 450, which becomes 90
                // after % 360.
                heading = ((Actor) sender).heading + 180;
                heading %= 360;
                speed = 384;
                final Entity other;
                if ((other = GameWorld.findEntity(params[4])) != null) {
                    // Passes the kind 27 push on to the params[4] entity.
                    other.onMessage(this, 27, 0, 0, 0);
                    return;
                }
            }
        } else if (type == 62) {
            if (kind == 8) {
                GameWorld.removeEntity(parent);
                parent = null;
                count = 0;
                return;
            }
        } else if (type == 51) {
            if (kind == 6) {
                if (parent == null) {
                    parent = GameWorld.createEntity(24, 13, posX, posY);
                    parent.flags |= 0x3000;
                    parent.setAnimation(1);
                    return;
                }
            } else if (kind == 7) {
                // Kind 7 dereferences parent, so it relies on an earlier kind 6 having created it.
                parent.deactivate(true);
                GameWorld.removeEntity(parent);
                parent = null;
                return;
            }
        } else if (type == 48) {
            if (kind == 4) {
                if (sender != null && state == 8) {
                    if (sender.type == 59) {
                        posX = sender.posX;
                        posY = sender.posY;
                        height = 0;
                        getBounds();
                        updateAction(182);
                        GameWorld.activateEntity(sender.params[5]);
                        return;
                    }
                    if (sender.type == 9 && sprite.spriteId == 5) {
                        // Spawns 84 whole units (21504) below the sender.
                        final Actor neighbor = GameWorld.createEntity(35, 5, sender.posX, sender.posY + 21504);
                        ((Actor) sender).parent = neighbor;
                        // For example, a sender at Y 100 units (25600) with params[5] 40 gives
                        // 25600 - 10240 = 15360.
                        neighbor.count = sender.posY - (sender.params[5] << 8);
                        neighbor.heading = 270;
                        neighbor.flags |= 2;
                        neighbor.flags |= 0x800;
                        neighbor.flags &= ~0x10;
                        neighbor.animFrame = 58;
                        neighbor.parent = (Actor) sender;
                        if (sender.params[4] == 0) {
                            ((Actor) GameWorld.player).parent = (Actor) sender;
                        }
                        ((Actor) sender).updateAction(104);
                        GameWorld.setFocus(neighbor, true, 0);
                        deactivate(true);
                        return;
                    }
                    // Moving along Y (90 or 270) aligns Y with the sender and drops height.
                    // Otherwise only X aligns.
                    if (heading == 90
                        || heading == 270) {
                        posY = sender.posY;
                        height = 0;
                    } else {
                        posX = sender.posX;
                    }
                    if (sender.type == 13) {
                        flags |= 0x800;
                    }
                    updateAction(6);
                    return;
                } else if (sender != null && sender.type == 13
                           && ((Actor) sender).state != 6) {
                    updateAction(6);
                    return;
                } else if (sender == null) {
                    if (animFrame == 94) {
                        height = 0;
                        return;
                    }
                }
            } else if (kind == 6) {
                flags &= ~8;
                return;
            }
        } else if (type == 9) {
            if (kind == 1) {
                if (state == 0) {
                    updateAction(101);
                    GameWorld.setFocus(parent, false, 24);
                    return;
                }
            }
        } else if (type == 35) {
            if (kind == 6) {
                if ((flags & 0x80000000) != 0) {
                    updateAction(104);
                    return;
                }
            }
        } else if (type == 17) {
            if (kind == 0) {
                if ((data & 0x20000) == 0) {
                    Actor neighbor = null;
                    if ((neighbor = (Actor) GameWorld.findEntity(params[4])) != null) {
                        if (neighbor.type == 5
                            && neighbor.params[9] != -1) {
                            neighbor.count = neighbor.params[10];
                        } else {
                            neighbor.updateAction(6);
                        }
                    }
                    updateAction(6);
                    return;
                }
            }
        } else if (type == 20
                   || type == 57) {
            if (kind == 4) {
                if (sender != null) {
                    int damage = 256;
                    if (parent != null && parent.type == 1) {
                        final int level = GameWorld.variables[212];
                        damage = 512;
                        // Each of these values has bit 0x20000 set and 0x100 to 0x400 in the low
                        // bits: 131584 = 0x20200, 131840 = 0x20300, 132096 = 0x20400, and 131328
                        // below = 0x20100. Types 17 and 22 react only to a hit whose value lacks
                        // bit 0x20000 after calculateDamage.
                        if (level == 1) {
                            damage = 131584;
                        } else if (level == 2) {
                            damage = 131840;
                        } else if (level == 3) {
                            damage = 132096;
                        }
                    } else if (parent != null && (parent.type == 8 || parent.type == 3)) {
                        damage = 131328;
                    } else if ((parent == null || !(parent instanceof Unit)) && parent != null) {
                        damage = GameWorld.player.calculateDamage(parent, 256);
                    }
                    // The hit is credited to the owner, except for a type 20 owned by type 1 or 39.
                    Actor attacker = this;
                    if (parent != null && (type != 20 || parent.type != 1)
                        && (type != 20 || parent.type != 39)) {
                        attacker = parent;
                    }
                    Unit unit = null;
                    // Reads the cooldown before the hit is delivered. Only a unit that had none
                    // (-1) before this hit gets one 5 ticks ahead.
                    long lastHit = -1L;
                    if (sender instanceof Unit) {
                        lastHit = (unit = (Unit) sender).hitCooldown;
                    }
                    sender.onMessage(attacker, 0, posX, posY, damage);
                    if (unit != null && lastHit == -1L) {
                        unit.hitCooldown = GameWorld.tickCount2 + 5;
                    }
                }
                if (animFrame != 66) {
                    flags &= ~0x10;
                    if (sender != null && sender.type == 12) {
                        // Against type 12 the projectile steps back only half of pathValue(3).
                        posX = offsetX(pathValue(3) / 2);
                        posY = offsetY(pathValue(3) / 2);
                    } else {
                        posX = offsetX(pathValue(3));
                        posY = offsetY(pathValue(3));
                    }
                    updateAction(6);
                    return;
                }
                if (animFrame == -1) {
                    updateAction(-2);
                    return;
                }
            } else if (kind == 0 && parent != sender && parent != null && parent.type != 6) {
                // A deflected projectile turns toward the player when hit by type 39 and reverses
                // otherwise. It speeds up by 128 and is then owned by the deflector.
                if (sender.type == 39) {
                    turnTowards(GameWorld.player.posX, GameWorld.player.posY);
                } else {
                    heading += 180;
                    heading %= 360;
                }
                speed += 128;
                parent = (Actor) sender;
                return;
            }
        } else if (type == 22) {
            if (kind == 0) {
                // Variant 0 steps through states one hit at a time until 109. Variant 7 needs
                // Player.stepIndex >= 2 and jumps from 104 straight to 109. State 10 ignores hits.
                if (params[4] == 0 || (params[4] == 7 && Player.stepIndex >= 2)) {
                    if (state != 10) {
                        if (state == 0) {
                            if (params[4] == 0) {
                                updateAction(101);
                            } else {
                                updateAction(104);
                            }
                            GameWorld.enqueueCommand(1, index, 10, 10, 0,
                                                     posX >> 8, posY >> 8);
                            return;
                        } else if (state < 109) {
                            if (params[4] == 0) {
                                updateAction(state + 1);
                            } else {
                                updateAction(109);
                            }
                            GameWorld.enqueueCommand(1, index, 10, 10, 0,
                                                     posX >> 8, posY >> 8);
                            // State is read after updateAction, so the hit that moves this actor
                            // to 109 changes the scene and wakes params[5] with kind 9.
                            if (state == 109) {
                                GameWorld.changeScene(-1);
                                final Entity other2;
                                if ((other2 = GameWorld.activateEntity(params[5])) != null) {
                                    other2.onMessage(this, 9, posX, posY, 0);
                                    return;
                                }
                            }
                        }
                    }
                } else if (params[4] == 3
                           && sender.type == 300
                           && (data & 0x20000) == 0 && state == 0) {
                    updateAction(9);
                    final Entity other3;
                    if ((other3 = GameWorld.findEntity(params[5])) != null) {
                        other3.onMessage(this, 1, 0, 0, 0);
                        return;
                    }
                }
            } else if (kind == 1) {
                if (params[4] == 3
                    && state == 0) {
                    updateAction(9);
                    final Entity other4;
                    if ((other4 = GameWorld.findEntity(params[5])) != null) {
                        other4.onMessage(this, 1, 0, 0, 0);
                        return;
                    }
                }
            } else if (kind == 6) {
                if (params[4] >= 4 && params[4] <= 6) {
                    flags &= ~8;
                    return;
                }
            }
        } else if (type == 69) {
            if (kind == 1) {
                if (params[8] == 0) {
                    if (targetId == 0) {
                        targetId = sender.index;
                    }
                    // A wrong press resets the sequence. Either the first presser was not
                    // params[4], or this presser is not params[4 + count]. Linked actors already
                    // moved get action 11, and count goes to -1 so that the ++count below leaves
                    // it at 0.
                    if (count > 0
                        && (targetId != params[4]
                            || sender.index != params[4 + count])) {
                        for (int i = 0; i < 4; ++i) {
                            Actor neighbor = null;
                            if ((neighbor = (Actor) GameWorld.findEntity(params[4 + i])) != null
                                && neighbor.state != 0) {
                                neighbor.updateAction(11);
                            }
                        }
                        targetId = 0;
                        count = -1;
                    }
                    if (count > 0) {
                        int found = 0;
                        for (int j = 0; j < 4; ++j) {
                            Actor neighbor5 = null;
                            if ((neighbor5 = (Actor) GameWorld.findEntity(params[4 + j])) != null) {
                                ++found;
                            }
                        }
                        // Completes when the last linked actor is pressed. For example, with four
                        // linked actors found, the fourth correct press arrives with count 3 = 4 -
                        // 1.
                        if (count == found - 1) {
                            GameWorld.activateEntity(params[3]);
                        }
                    }
                    ++count;
                    return;
                }
                // In this variant, a linked actor that no longer exists counts as cleared. If none
                // exist, params[3] activates on the first press.
                int cleared = 0;
                for (int k = 0; k < 4; ++k) {
                    final Actor neighbor;
                    if ((neighbor = (Actor) GameWorld.findEntity(params[4 + k])) == null
                        || neighbor.state == 9
                        || neighbor.state == 111) {
                        ++cleared;
                    }
                }
                if (cleared == 4) {
                    for (int l = 0; l < 4; ++l) {
                        Actor neighbor6 = null;
                        if ((neighbor6 = (Actor) GameWorld.findEntity(params[4 + l])) != null) {
                            neighbor6.updateAction(10);
                        }
                    }
                    GameWorld.activateEntity(params[3]);
                    return;
                }
            } else if (kind == 6) {
                flags &= ~8;
                return;
            }
        } else if (type == 72) {
            if (kind == 9) {
                if (sender.index != health) {
                    if (sender == this
                        || ((Actor) sender).state == 113) {
                        // The reset runs only when some progress exists. It returns every matching
                        // type 22 actor inside these bounds to action 112.
                        if (count > 0) {
                            targetId = 0;
                            count = 0;
                            health = 0;
                            for (int n16 = 0; n16 < GameWorld.activeEntities.size(); ++n16) {
                                final Entity other5;
                                if ((other5 = (Entity) GameWorld.activeEntities.elementAt(n16)).type == 22
                                    && other5.params[4] >= 4 && other5.params[4] <= 6
                                    && containsPointInBounds(other5.posX,
                                                             other5.posY)) {
                                    ((Actor) other5).updateAction(112);
                                }
                            }
                        }
                    } else if (data == targetId
                               && ((Actor) sender).state == 112) {
                        // The expected data cycles 0, 1, 2, 0... The last sender's index is stored
                        // in health, so the same sender twice in a row is ignored by the check
                        // above.
                        ++targetId;
                        targetId %= 3;
                        ++count;
                        health = sender.index;
                        if (count == params[5]) {
                            GameWorld.activateEntity(params[6]);
                            for (int n17 = 0; n17 < GameWorld.activeEntities.size(); ++n17) {
                                final Entity other6;
                                if ((other6 = (Entity) GameWorld.activeEntities.elementAt(n17)).type == 22
                                    && other6.params[4] >= 4 && other6.params[4] <= 6
                                    && containsPointInBounds(other6.posX,
                                                             other6.posY)) {
                                    ((Actor) other6).updateAction(-2);
                                }
                            }
                        }
                    } else {
                        targetId = 0;
                        health = 0;
                        ((Actor) sender).updateAction(113);
                    }
                }
            } else {
                return;
            }
        } else if (type == 46) {
            if (kind == 0) {
                updateAction(6);
                return;
            }
        } else if (type == 55) {
            if (kind == 0) {
                updateAction(6);
                return;
            }
        } else if (type == 28) {
            if (kind == 9) {
                return;
            }

            if (kind == 4) {
                speed = pathValue(3);
                if ((params[5] == 4 || params[5] == 5 || params[5] == 6)
                    && sender != null) {
                    if (params[5] != 5 && params[5] != 6) {
                        // Only params[5] 4 returns here. Values 5 and 6 go on to react to type 28
                        // and type 12 senders.
                        notifyMatching(50, 288371113640067106L);
                        return;
                    }
                    notifyMatching(65535, 2L);
                    if (sender.type != 28 && sender.type != 12) {
                        return;
                    }
                    GameWorld.playSound(-2);
                    int nextState = 271;
                    if (sender.type == 12) {
                        nextState = 0;
                        if (((Actor) GameWorld.player).parent == sender) {
                            ((Actor) GameWorld.player).parent = null;
                            GameWorld.player.updateAction(0);
                        }
                        ((Actor) sender).updateAction(104);
                    }
                    updateAction(nextState);
                    final Actor linked;
                    if ((linked = (Actor) GameWorld.findEntity(params[7])) != null) {
                        linked.updateAction(nextState);
                        return;
                    }
                } else {
                    return;
                }
            } else {
                if (kind == 7
                    || kind == 8) {
                    if (params[5] != 1) {
                        flags |= 8;
                    }
                    return;
                }
                if (kind == 6) {
                    if (params[5] != 1) {
                        // -9 is ~8, so this clears only bit 3, the same bit the kind 7 and 8
                        // branch sets.
                        flags &= -9;
                        return;
                    }
                } else if (kind == 1) {
                    // Only an actor without a script, idle, and whose params[5] is not 3 responds
                    // to kind 1.
                    if (index2 == -1
                        && state == 0 && params[5] != 3) {
                        updateAction(9);
                        return;
                    }
                } else {
                    if (kind != 0) {
                        return;
                    }
                    // Only hits from animIds 28 to 48 owned by the player remove this actor, and
                    // only while the player is in state 153 or 154.
                    if (sender.animId >= 28 && sender.animId <= 48
                        && ((Actor) sender).parent == GameWorld.player
                        && (GameWorld.player.state == 154
                            || GameWorld.player.state == 153)) {
                        GameWorld.enqueueCommand(
                            1, index, 11, 10, 0,
                            posX >> 8, posY >> 8);
                        updateAction(-2);
                        return;
                    }
                }
            }
        } else if (type == 8) {
            final short nameId = params[8];
            if (kind == 1) {
                if (index2 >= 0) {
                    aimAt(sender.posX, sender.posY);
                    final int previousState = state;
                    final int playerState = GameWorld.player.state;
                    // If the script accepted but left the state unchanged, this actor moves to 7.
                    // If the script declined, the state and the player's state are reset only
                    // where the script left them unchanged.
                    if (GameWorld.runScript(index2, 1, this)) {
                        if (state == previousState) {
                            updateAction(7);
                        }
                        GameWorld.activeMenu = this;
                    } else {
                        // nameId 18 keeps its state when the script declines.
                        if (nameId != 18 && state == previousState) {
                            updateAction(0);
                        }
                        if (GameWorld.player.state == playerState) {
                            GameWorld.player.updateAction(0);
                        }
                        GameWorld.activeMenu = null;
                    }
                } else {
                    GameWorld.activeMenu = null;
                    GameWorld.player.updateAction(0);
                }
                // nameId 8 with params[13] set returns to idle and clears animFrame and targetId
                // after each interaction.
                if (nameId == 8 && params[13] != -1) {
                    updateAction(0);
                    animFrame = -1;
                    targetId = -1;
                    return;
                }
            } else if (kind == 7) {
                if (nameId == 13 || nameId == 14 || nameId == 15) {
                    Unit.primaryTarget = null;
                    return;
                }
            } else if (kind == 6) {
                if (nameId == 13 || nameId == 14 || nameId == 15) {
                    Unit.primaryTarget = this;
                }
                if (nameId == 9) {
                    flags &= -9;
                }
                GameWorld.runScript(index2, 257, this);
                return;
            } else if (kind == 16) {
                GameWorld.runScript(index2, 257, this);
                return;
            } else if (kind == 22) {
                if (nameId == 15) {
                    parent = (Actor) GameWorld.findEntity(data);
                    updateAction(126);
                    return;
                } else if (params[13] != -1) {
                    updateAction(0);
                    animFrame = -1;
                    targetId = -1;
                    return;
                } else {
                    // Any other kind 22 is handled as an interaction from the player.
                    onMessage(GameWorld.player, 1, 0, 0, 0);
                    return;
                }
            } else if (kind == 4) {
                if (nameId == 10
                    && sender != null
                    && sender.type == 1) {
                    final int previous = health;
                    // Packs the whole-unit position, X in the upper 16 bits and Y in the lower.
                    // For example, X 20 and Y 10 give (20 << 16) + 10 = 1310730. A second hit at
                    // the same spot gives the same value.
                    health = (posX >> 8 << 16)
                             + (posY >> 8);
                    if (previous == health) {
                        GameWorld.player.updateAction(111);
                        // Re-enters as kind 1 from the player. Type 8 skips the generic menu step
                        // at the top.
                        onMessage(GameWorld.player, 1, 0, 0, 0);
                        updateAction(211);
                    } else {
                        updateAction(212);
                    }
                    return;
                } else if (nameId == 12
                           && sender != null
                           && sender.type == 1) {
                    GameWorld.player.updateAction(111);
                    onMessage(GameWorld.player, 1, 0, 0, 0);
                    return;
                } else if (state == 2) {
                    updateAction(0);
                    return;
                }
            } else if (kind == 0) {
                // A type 54 sender zeroes health and clears the shared cooldown, so any positive
                // damage from it kills at once.
                if (sender.type == 54) {
                    frameCounter = -1;
                    health = 0;
                }
                // Only nameId 13, 14 and 15 take damage.
                if (nameId != 13
                    && nameId != 14
                    && nameId != 15) {
                    return;
                }
                if (frameCounter != -1
                    && (GameWorld.tickCount2 - frameCounter)
                    * 83 > 1000) {
                    frameCounter = -1;
                }
                // States 5 and 6 take no damage. Neither does any hit inside the shared cooldown.
                if (state == 6 || state == 5 || frameCounter != -1) {
                    return;
                }
                frameCounter = GameWorld.tickCount2;
                health -= data;
                if (health <= 0) {
                    health = 0;
                    if ((flags & 0x40000000) != 0) {
                        updateAction(-2);
                        // -1073741825 is ~0x40000000, so this clears only that bit.
                        flags &= -1073741825;
                    } else {
                        updateAction(6);
                    }
                } else {
                    GameWorld.enqueueCommand(
                        1,
                        index,
                        11,
                        GameWorld.randomInRange(
                            11, 14), 0, posX >> 8,
                        (posY - height >> 8) - 16);
                    if (params[8] == 13) {
                        updateAction(5);
                        GameWorld.changeScene(0);
                    }
                    if (targetId != -1
                        && (flags & 0x40000000) == 0) {
                        updateAction(5);
                    }
                }
                // When message is set, it is registered and queued above the actor after every hit
                // that passes the checks.
                if (message != null) {
                    GameWorld.enqueueCommand(6, index,
                                             GameWorld.registerString(
                                                 message), 0,
                                             -16, 8, 1);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (type == 31) {
            if (kind == 0) {
                if (state != 6) {
                    updateAction(6);
                    int randAmt = 0;
                    // Drops happen on a random roll or whenever variables[210] is below 50. The
                    // amount tops that variable up to at least 50. For example, 20 gives max(1..3,
                    // 30) = 30.
                    if (GameWorld.randomInRange(0, 5) == 0 || GameWorld.variables[210] < 50) {
                        randAmt = Math.max(GameWorld.randomInRange(1, 3), 50 - GameWorld.variables[210]);
                    }
                    if (randAmt > 0) {
                        final Actor spawned = GameWorld.createEntity(14, 18, posX, posY);
                        spawned.flags |= 0x2000;
                        spawned.targetId = randAmt;
                        spawned.count = 210;
                        spawned.setAnimation(5);
                    }
                    GameWorld.changeScene(-1);
                    return;
                }
            }
        } else if (type == 21) {
            if (kind == 1) {
                if (state == 0) {
                    int amount = params[4];
                    short extra = params[5];
                    // A negative params[4] takes the amount from data instead. If data is not
                    // positive either, an action starts in place of the transfer.
                    if (amount < 0 && data <= 0) {
                        GameWorld.startAction((byte) 22, index);
                        return;
                    }
                    if (amount < 0) {
                        amount = data;
                    }
                    GameWorld.player.onMessage(this, 23, amount, 0, extra);
                    updateAction(7);
                    return;
                }
                // A second interaction from state 7 clears currentId and moves to 9.
                if (state == 7) {
                    GameWorld.currentId = -1;
                    updateAction(9);
                    return;
                }
            }
        } else if (type == 3
                   || type == 4) {
            if (kind != 0) {
                if (kind == 6) {
                    Unit.primaryTarget = this;
                } else if (kind == 7) {
                    Unit.primaryTarget = null;
                } else if (kind == 22) {
                    parent = (Actor) GameWorld.findEntity(data);
                    // updateAction(0) follows at once, so 126 lasts only for that call.
                    updateAction(126);
                    updateAction(0);
                }
                return;
            }
            if (sender.type == 54) {
                health = 0;
            }
            if (frameCounter != -1
                && (GameWorld.tickCount2 - frameCounter) *
                83 > 1000) {
                frameCounter = -1;
            }
            if (state != 6 && frameCounter == -1) {
                health -= data;
                frameCounter = GameWorld.tickCount2;
                if (health <= 0) {
                    health = 0;
                    updateAction(6);
                } else if (targetId != -1) {
                    updateAction(5);
                }
                // For types 3 and 4 the hit effect is queued only on even ticks.
                if (GameWorld.tickCount2 % 2 == 0) {
                    GameWorld.enqueueCommand(
                        1,
                        index,
                        11,
                        GameWorld.
                        randomInRange(11,
                                      14), 0, posX >> 8,
                        (posY - height >> 8) - 16);
                }
                if (message != null) {
                    GameWorld.enqueueCommand(6, index,
                                             GameWorld.registerString(
                                                 message), 0,
                                             -16, 8, 1);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (type == 60) {
            if (kind == 9) {
                Actor neighbor5 = null;
                if ((neighbor5 = (Actor) GameWorld.findEntity(params[4])) != null
                    && neighbor5.params[5] == 1) {
                    GameWorld.player.updateAction(169);
                    neighbor5.updateAction(391);
                }
                Entity waypoint = GameWorld.findEntity(targetId);
                // A missing or non-positive targetId falls back to params[5]. The entity found
                // here is dereferenced below, so the id must resolve.
                if (targetId <= 0) {
                    waypoint = GameWorld.findEntity(params[5]);
                }
                if (state == 0) {
                    updateAction(2);
                }
                if (waypoint.params[5] != -1) {
                    targetId = waypoint.params[5];
                    final Entity next = GameWorld.findEntity(targetId);
                    setTarget(next.posX, next.posY, next.height);
                    if (sender.type == 68) {
                        // For example, pathValue(3) of 512 gives 768, one and a half times the
                        // normal speed.
                        speed = pathValue(3) * 3 / 2;
                    }
                }
            } else {
                return;
            }
        } else if (type == 86) {
            if (kind == 7) {
                updateAction(0);
                if (GameWorld.mount == this) {
                    // Sends kind 20 to itself first, so the camera limits this mount set are
                    // restored before it stops being the mount.
                    onMessage(this, 20, 0, 0, 0);
                    GameWorld.mount = null;
                    GameWorld.cameraMode = 2;
                    return;
                }
            } else if (kind == 19) {
                // Bit 0x20000000 marks that the limits are applied, so repeated kind 19 messages
                // do nothing. Kind 20 undoes them only while the bit is set.
                if ((flags & 0x20000000) == 0) {
                    final short mask = params[9];
                    if ((mask & 0x1) != 0) {
                        GameWorld.cameraMinX = bounds[0] >> 8;
                    }
                    if ((mask & 0x4) != 0) {
                        GameWorld.anchorIndex = (bounds[2] >> 8) - 128;
                    }
                    if ((mask & 0x2) != 0) {
                        GameWorld.cameraMinY = bounds[1] >> 8;
                    }
                    if ((mask & 0x8) != 0) {
                        GameWorld.cameraMaxY = (bounds[3] >> 8) - 120;
                    }
                    // Clamping after the limits change keeps the camera inside the new range.
                    GameWorld.cameraX = GameWorld.clamp(GameWorld.cameraX, GameWorld.cameraMinX,
                                                        GameWorld.anchorIndex);
                    GameWorld.cameraY = GameWorld.clamp(GameWorld.cameraY, GameWorld.cameraMinY,
                                                        GameWorld.cameraMaxY);
                    flags |= 0x20000000;
                    return;
                } else {
                    return;
                }
            } else if (kind == 20) {
                if ((flags & 0x20000000) != 0) {
                    final short mask;
                    if (((mask = params[9]) & 0x1) != 0) {
                        GameWorld.cameraMinX = GameWorld.cameraBase;
                    }
                    if ((mask & 0x4) != 0) {
                        GameWorld.anchorIndex = GameWorld.cameraBase + (GameWorld.animTick2 << 3) -
                                                128;
                    }
                    if ((mask & 0x2) != 0) {
                        GameWorld.cameraMinY = 0;
                    }
                    if ((mask & 0x8) != 0) {
                        GameWorld.cameraMaxY = 0 + (GameWorld.cursorRow << 3) - 120;
                    }
                    GameWorld.cameraX = GameWorld.clamp(GameWorld.cameraX, GameWorld.cameraMinX,
                                                        GameWorld.anchorIndex);
                    GameWorld.cameraY = GameWorld.clamp(GameWorld.cameraY, GameWorld.cameraMinY,
                                                        GameWorld.cameraMaxY);
                    flags &= ~0x20000000;
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (type == 45) {
            if (kind == 6) {
                if (params[9] == 1) {
                    updateAction(177);
                    // 15360 is 60 whole units.
                    height = 15360;
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (type == 56) {
            // Only in state 295 does this actor respond. It then hits a type 1 or type 56 sender
            // for 40.
            if (state == 295) {
                if (sender != null && (sender.type == 1 || sender.type == 56)) {
                    sender.onMessage(this, 0, 0, 0, 40);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (type == 81) {
            // params[5] must name an existing Actor whenever kind is 1 or 6.
            Actor neighbor2 = (Actor) GameWorld.findEntity(params[5]);
            if (kind == 6 || kind == 1) {
                Entity chosen = null;
                for (int m = 0; m < GameWorld.activeEntities.size(); ++m) {
                    final Entity candidate;
                    if ((candidate = (Entity) GameWorld.activeEntities.elementAt(m)).type ==
                        28
                        && candidate.animId == 5 && intersectsRect(candidate.bounds)) {
                        if (kind == 1) {
                            if (GameWorld.player.isWithin(candidate.posX, candidate.posY, 7680)) {
                                ((Actor) candidate).updateAction(1);
                            }
                        }
                        // The first matching candidate is taken. A later one replaces it only on a
                        // roll of 10 in 1..10, and only if it is not neighbor2's current parent.
                        if (chosen == null) {
                            chosen = candidate;
                        } else if (GameWorld.randomInRange(1, 10) == 10 &&
                                   neighbor2.parent != candidate) {
                            chosen = candidate;
                        }
                    }
                }
                // Kind 6 moves to chosen without a check, so at least one type 28 candidate with
                // animId 5 must overlap these bounds. neighbor2 must exist as well.
                if (kind == 6) {
                    neighbor2.parent = this;
                    neighbor2.setPosition(chosen.posX, chosen.posY);
                    neighbor2.updateAction(0);
                } else if (neighbor2.isWithin(GameWorld.player.posX, GameWorld.player.posY, 7680)) {
                    neighbor2.setTarget(chosen.posX, chosen.posY, 0);
                    neighbor2.updateAction(2);
                }
            }
            if (kind == 7) {
                // Leaving clears the player's 0x1000000 flag and detaches the player if attached
                // here.
                GameWorld.player.flags &= ~0x1000000;
                if (((Actor) GameWorld.player).parent == this) {
                    ((Actor) GameWorld.player).parent = null;
                }
            }
        }
    }

}
