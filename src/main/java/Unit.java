/*
 * Drives the numbered unit types (the type field picks the behavior) through one Actor subclass.
 * handleEvent reacts to trigger codes (event 18), to numbered codes under event 10 that mostly
 * match the state numbers the update switch handles, and to activation (event 3). onMessage
 * applies hits (event 0), sets level and health at setup (event 6), and handles contact and
 * release events. update runs the per-tick state machine and render draws the unit. Positions use
 * 8 fraction bits, as the >> 8 before every draw and command shows. homeX, homeY, escapeCount and
 * primaryTarget are static, so every Unit shares one copy.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Actor {

	/**
	 * Hides Actor's own health field: damage, death and getMaxHealth use this one, while
	 * super.health is reused by types 7, 36 and 39 as a counter, an id slot or a last-attack
	 * memory.
	 */
	int health;
	/**
	 * -1 means no cooldown. onMessage sets it to the tick of each landed hit, and update sets it
	 * back to -1 about two ticks later.
	 */
	long hitCooldownTick = -1L;
	/**
	 * Tick of the first entry into combat; 0 means not yet set.
	 */
	private int combatStartTick;
	/**
	 * Clamped to the current phase's level range in the setup branch of onMessage, unless the
	 * type's stats fix it.
	 */
	int level;
	/**
	 * Counts plain player hits in a row that did not kill. Activation, a hit reduced to 1 and a
	 * flagged player hit all reset it to 0.
	 */
	private int playerHitStreak;
	/**
	 * Shared by every Unit; findTarget weighs it against the player.
	 */
	static Actor primaryTarget;
	/**
	 * inCombat changes through setCombatMode, except that activation clears it and the split code
	 * sets it on new clones. killedByPlayer is decided at death and read by the loot code.
	 */
	private boolean inCombat, killedByPlayer;
	/**
	 * Per-tick deltas worked out by moveTowards and added to the position and height in state 148.
	 */
	int velX, velY, velZ;
	/**
	 * Orbit center for the type 36 split and circle states; it is static, so the leader and its
	 * clones all circle the same point.
	 */
	private static int homeX;
	private static int homeY;
	/**
	 * Counts entries into code 389 since the last split; after more than 3, arrival sends the
	 * group to 502 instead of 383.
	 */
	private static int escapeCount;
	/**
	 * Each row holds four (dx, dy) pairs, 7680 being 30 pixels. On code 499 one row is picked at
	 * random: pair 0 is the leader's target, and clone i uses the values at 2i+2 and 2i+3.
	 */
	private static int spawnOffsets[][] = {
			{ 0, -7680, -7680, 0, 0, 7680, 7680, 0 },
			{ -7680, -7680, 7680, -7680, -7680, 7680, 7680, 7680 },
			{ 7680, -7680, -7680, -7680, -7680, 7680, 7680, 7680 },
			{ 0, 0, 0, -7680, -7680, 7680, 7680, 7680 } };
	/**
	 * Palette groups that render picks by type, variant param and state before drawing.
	 */
	public static final byte sprite3GroupPalettes[][] = { { 0, 0, -1, 0 }, { 0, 0, 0, -1 },
			{ 1, -1, -1, -1 } };
	public static final byte sprite26GroupPalettes[][] = { { 0, 0, 0, 0 }, { 2, 0, 0, 0 },
			{ 2, -1, 0, 0 }, { 1, 0, 1, 0 } };

	public static final byte sprite2GroupPalettes[][] = { { 0, 0 }, { 1, 1 } };
	/**
	 * Palette remap rows for particular sprite ids, picked in render from the type and params[8].
	 */
	private static byte sprite29PaletteRemaps[][] = { { 0, 1, 2, 3, 4 },
			{ 3, 1, 2, 3, 4 } };
	private static byte sprite34PaletteRemaps[][] = { { 0, 1 }, { 2, 1 }, { 3, 1 } };
	private static byte sprite17PaletteRemaps[][] = { { 0 }, { 1 }, { 2 } };

	/**
	 * Gives the engage radius in position units for findTarget. Example: 30 << 9 is 15360, and
	 * type 10 in state 128 uses 65 << 7, which is 8320. Unlisted types get 0, so outside combat
	 * their check depends on isWithin with a zero radius.
	 */
	private int attackRange() {
		if (type == 7) {
			return 25 << 9;
		}
		if (type == 5) {
			return 30 << 9;
		}
		if (type == 10) {
			if (state == 128) {
				return 65 << 7;
			}
			return 30 << 9;
		}
		if (type == 47) {
			// Type 47 uses a short reach in state 136 and a long one in states 138 and 139.
			if (state == 136) {
				return 15 << 9;
			}
			if (state != 138 && state != 139) {
				return 30 << 9;
			}
			return 120 << 9;
		}
		if (type == 43) {
			return 30 << 9;
		}
		if (type == 54) {
			return 30 << 9;
		}
		if (type == 58) {
			if (params[8] == 3) {
				return 60 << 9;
			}
			return 30 << 9;
		}
		if (type == 56) {
			return 60 << 9;
		}
		if (type == 36) {
			return 60 << 9;
		}
		if (type == 39) {
			return 30 << 9;
		}
		if (type == 6) {
			return 60 << 9;
		}
		return 0;
	}

	/**
	 * Event 18 runs two passes in turn: a code check shared by several types, then a per-type
	 * branch that type 10 skips. Event 10 switches on the code alone, and event 3 resets the
	 * combat fields before the per-type setup.
	 */
	public void handleEvent(Entity src, int event, int argX, int argY, int code) {
		if (event == 18) {
			// Trigger event
			if (code == 5) {
				// Code 5 turns every type around except 54.
				if (type != 54) {
					reverseHeading();
				}
			} else if (code == 113) {
				if (findTarget() != null) {
					aimAt(findTarget().posX, findTarget().posY);
				}
			} else if (code == 4 || code == 492) {
				// Codes 4 and 492 make types 56 and 36 shoot; for type 7, code 4 shakes the camera
				// instead.
				if (type != 56 && type != 36) {
					if (type == 7 && code == 4) {
						GameWorld.startCameraShake(2);
					}
				} else {
					// The shot starts 3840 (15 pixels) above the unit, and its aim point is 2560
					// above the player. Shooter and shot point at each other through parent, so
					// the shooter can see when its shot is gone.
					Actor fireball = GameWorld.createActor(20, 11, posX, posY - 3840);
					fireball.flags |= 0x10;
					faceToward(GameWorld.player.posX, GameWorld.player.posY);
					fireball.faceToward(GameWorld.player.posX, GameWorld.player.posY - 2560);
					fireball.parent = this;
					this.parent = fireball;
					fireball.sequenceId = 62;
					// Type 36 counts shots in super.health, clears count and uses sequence 63
					// instead of 62.
					if (type == 36) {
						super.health++;
						this.count = 0;
						fireball.sequenceId = 63;
					}
					fireball.updateAction(1);
				}
			}

			if (type != 10) {
				if (type == 47) {
					if (code == 137) {
						GameWorld.enqueueCommand(1, index, 11, 10, -1, posX >> 8, posY >> 8);
						return;
					}
				} else if (type == 54) {
					Entity ent;
					// count holds an entity id. The unit follows that entity's params[4] to the
					// next id, stores it in count, then moves 2048 (8 pixels) below the new entity
					// and queues action 194. If the second lookup fails, count still holds the new
					// id.
					if (code == 198 && count != -1 && (ent = GameWorld.findEntity(count)) != null) {
						count = ent.params[4];
						if ((ent = GameWorld.findEntity(count)) != null) {
							setPosition(ent.posX, ent.posY + 2048);
							nextAction = 194;
							getBounds();
							return;
						}
					}
				} else if (type == 58 && params[8] == 2) {
					// Type 58 variant 2 marks the part it owns with flag 8.
					if (parent != null) {
						parent.flags |= 8;
						return;
					}
				} else if (type == 41) {
					if (code == 314) {
						// Code 314 queues attack action 4 when the player overlaps the unit, and
						// idle action 0 otherwise.
						if (collidesWithPlayer()) {
							nextAction = 4;
							return;
						}
						nextAction = 0;
						return;
					}
				} else if (type == 36) {
					// Codes 489 to 491 choose sequences 8 to 10 and clear both counters used by
					// the shot and split logic.
					if (code == 489) {
						sequenceId = 8;
						count = 0;
						super.health = 0;
						return;
					}
					if (code == 490) {
						sequenceId = 9;
						count = 0;
						super.health = 0;
						return;
					}
					if (code == 491) {
						sequenceId = 10;
						count = 0;
						super.health = 0;
						return;
					}
					if (code == 386 && (flags & 0x80000000) != 0) {
						deactivate(true);
						return;
					}
				} else if (type == 39) {
					if (code == 519) {
						// Code 519 places a marker child at the player's position.
						Actor marker = Actor.createChild(this, GameWorld.player.posX, GameWorld.player.posY, 0);
						marker.flags |= 0x1000;
						marker.sprite = GameWorld.sprites[0];
						marker.sequenceId = 99;
						marker.updateAction(0);
						return;
					}
					Entity ent;
					// Code 514 removes the marker whose id case 514 of event 10 stored in count.
					if (code == 514 && (ent = GameWorld.findEntity(count)) != null) {
						ent.deactivate(true);
						return;
					}
				}
			}
		} else {
			if (event == 10) {
				switch (code) {
				case -2:
				case 291: {
					// Drop loot
					short dropBase;
					// Gold is 135% to 165% of the drop base, rounded; a base of 100 gives 135 to
					// 165.
					int gold = GameWorld.randomInRange(((dropBase = scaleStats(Actor.levelStats[level])[12]) * 135 + 50) / 100,
							(dropBase * 165 + 50) / 100);
					// No loot or bonus at all while the player rides a type 62 carrier.
					if (GameWorld.player.parent != null && GameWorld.player.parent.type == 62) {
						break;
					}
					if (killedByPlayer) {
						// The bonus is 90% to 110% of the base, so base 100 gives 90 to 110. It is
						// paid only when the kill counted as the player's (killedByPlayer) and the player
						// is below level 40.
						int bonus = GameWorld.randomInRange((dropBase * 90 + 50) / 100, (dropBase * 110 + 50) / 100);
						if (GameWorld.player.parent != null && GameWorld.player.parent.type == 62) {
							bonus = 0;
						}
						if (bonus > 0 && GameWorld.player.level < 40) {
							// The bonus text is queued 20 pixels above the source's position, and
							// event 17 passes the amount to the player.
							GameWorld.enqueueCommand(5, -1,
									GameWorld.registerString(new StringBuffer().append(bonus).append(" ").append(GameWorld.getString(1017))
											.toString()), src.posX >> 8, (src.posY >> 8) - 20, 12, 1);
							GameWorld.player.onMessage(this, 17, 0, 0, bonus);
						}
					}
					// roll is tested against the running total of stats[12..14]. Example: weights
					// 20, 30 and 10 make 1-20 an item (12), 21-50 gold (13), 51-60 kind 14 and
					// 61-100 no drop (kind ends at 15).
					int roll = GameWorld.randomInRange(1, 100);
					short[] stats = findTypeStats();
					int chance = 0;
					int kind;
					for (kind = 12; kind <= 14; kind++) {
						chance += stats[kind];
						if (roll <= chance) {
							break;
						}
					}
					// While timed item 6 is active, gold is doubled.
					if (Player.timedItem == 6) {
						gold <<= 1;
					}
					// Kind 13 needs positive gold and drops turned on. Kind 14 skips those checks
					// and takes the gold branch below.
					if (kind <= 14 && (kind != 13 || gold > 0 && !GameWorld.dropsDisabled)) {
						Actor drop = GameWorld.createActor(14, 18, posX, posY);
						drop.flags |= 0x3000;
						if (kind == 12) {
							// An item drop picks a row of itemTable by weight: pick runs 0..100
							// and each row's weight [8] is taken off until it fits. Example:
							// weights 50, 30 and 20 with pick 60 skip row 0 (leaving 10) and take
							// row 1, so count is 231.
							drop.targetId = 1;
							drop.count = 230;
							int pick = GameWorld.randomInRange(0, 100);
							int i;
							for (i = 0; i < GameWorld.itemTable.length; i++) {
								if (pick <= GameWorld.itemTable[i][8]) {
									drop.count = 230 + i;
									break;
								}
								pick -= GameWorld.itemTable[i][8];
							}
							drop.setAnimation(GameWorld.itemTable[i][1]);
						} else {
							// A gold drop keeps the amount in targetId and marks itself with count
							// 210.
							drop.targetId = gold;
							drop.count = 210;
							drop.setAnimation(5);
						}
					}
					// Types 5 and 47 go on to the respawn check below; the other types do their
					// own follow-up here and stop.
					if (type != 5 && type != 47) {
						if (type == 58 && params[8] == 1) {
							// Type 58 variant 1 dying in state 6 leaves a type 48 part, which is
							// registered as a collider and linked as the unit's parent.
							if (state == 6) {
								Actor part = GameWorld.createActor(48, 8, posX, posY);
								part.flags |= 0x10;
								GameWorld.activeColliders.addElement(part);
								parent = part;
								part.updateAction(181);
								return;
							}
							break;
						}
						if (type == 36) {
							// Type 36 units without the high flag bit activate the entity named by
							// params[9].
							if ((flags & 0x80000000) == 0) {
								GameWorld.activateEntity(params[9]);
								return;
							}
							break;
						}
						if (type == 39) {
							GameWorld.activateEntity(params[9]);
							return;
						}
						if (type == 43) {
							// Type 43 removes every active type 48 entity, the parts it dropped.
							for (int i = 0; i < GameWorld.activeEntities.size(); i++) {
								Entity ent;
								if ((ent = (Entity) GameWorld.activeEntities.elementAt(i)).type == 48) {
									ent.deactivate(true);
								}
							}
						}
						break;
					}
					// Respawn while the linked slot is still free
					int scriptIndex = 9;
					int spriteIndex = 2;
					int limitIndex = 10;
					if (type == 47) {
						scriptIndex = 8;
						spriteIndex = 26;
						limitIndex = 12;
					}
					int slotIndex;
					// A respawn needs a free timer slot (timer < 0) and the respawns so far (count)
					// to be below the limit param. Type 47 reads its script, sprite and limit from
					// different param indexes than the other types.
					if (params[scriptIndex] != -1 && (slotIndex = GameWorld.findScriptIndex(params[scriptIndex])) >= 0
							&& GameWorld.scriptPositions[slotIndex] < 0 && count < params[limitIndex]) {
						// Respawn in place: restore the live sprite, set flag 0x10, count the
						// respawn, refill health, return to action 0 and start the linked script.
						sprite = GameWorld.sprites[spriteIndex];
						flags |= 0x10;
						count++;
						health = getMaxHealth();
						updateAction(0);
						GameWorld.startScript(slotIndex);
						return;
					}
					break;
				}
				case 0:
					// Type 4 walks a chain of waypoints. targetId 0 starts at params[4], and each
					// reached waypoint's params[3] names the next. Until the unit is within 1536
					// (6 pixels) of the current one, it keeps aiming at its stored target.
					if (type == 4) {
						if (targetId > 0) {
							Entity ent = GameWorld.findEntity(targetId);
							if (!isWithin(ent.posX, ent.posY, 1536)) {
								aimAt(targetX, targetY);
								return;
							}
						}
						if (targetId == 0) {
							targetId = params[4];
						} else if (targetId > 0) {
							targetId = GameWorld.findEntity(targetId).params[3];
						}
						if (targetId > 0) {
							Entity ent = GameWorld.findEntity(targetId);
							setTarget(ent.posX, ent.posY, ent.height);
							aimAt(targetX, targetY);
							return;
						}
					}
					break;
				case 1:
				case 118:
				case 296: {
					Entity ent;
					if ((ent = findTarget()) != null) {
						faceToward(ent.posX, ent.posY);
						return;
					}
					break;
				}
				case 2:
				case 119: {
					// Wander step. Outside its own area, the unit heads for the area's center.
					// Inside, it picks a random point in the area clamped to within 6400 (25
					// pixels) of itself on each axis.
					int area[] = computeCorners();
					if (!Entity.containsPoint(posX, posY, computeCorners())) {
						setTarget((area[0] + area[2]) / 2, (area[1] + area[3]) / 2, 0);
						if (type == 7) {
							sequenceId = 13;
						} else if (type == 5) {
							sequenceId = 32;
						}
					} else {
						int x = GameWorld.randomInRange(area[0], area[2]);
						int y = GameWorld.randomInRange(area[1], area[3]);
						setTarget(Math.min(Math.max(x, posX - 6400), posX + 6400),
								Math.min(Math.max(y, posY - 6400), posY + 6400), 0);
						Entity ent;
						// Type 5 variant 0 with a target lines up with it on one axis for two of
						// the three random outcomes, and keeps the random point on the third.
						if ((ent = findTarget()) != null && type == 5 && params[8] == 0) {
							switch (GameWorld.randomInRange(0, 2)) {
							case 0:
								setTarget(posX, ent.posY, 0);
								break;
							case 1:
								setTarget(ent.posX, posY, 0);
								break;
							default:
								break;
							}
						}
					}
					faceToward(targetX, targetY);
					return;
				}
				case 3:
				case 102:
					return;
				case 4:
					// Type 7 clears the trail state used in update: parent, the last piece, and
					// super.health, the number of pieces spawned.
					if (type == 7) {
						this.parent = null;
						this.count = 0;
						super.health = 0;
						return;
					}
					if (type == 41) {
						// Type 41 puts the player on its own spot, facing params[10], then hits
						// the player with value 256.
						GameWorld.player.heading = params[10];
						GameWorld.player.posX = posX;
						GameWorld.player.posY = posY;
						GameWorld.player.getBounds();
						GameWorld.player.onMessage(this, 0, 0, 0, 256);
						return;
					}
					break;
				case 6:
					// Death code: every type except 4, 54 and 39 swaps to sprite 11, drops flag
					// 0x10 and stops being the player's last hit unit.
					if (type != 4 && type != 54 && type != 39) {
						sprite = GameWorld.sprites[11];
						flags &= ~0x10;
						if (Player.lastHitUnit == this) {
							Player.lastHitUnit = null;
						}
						// A type 6 unit passes death on to an idle parent.
						if (type == 6 && parent != null && parent.state == 0) {
							parent.updateAction(6);
							return;
						}
						Actor carrier;
						// Type 47 lets go of its type 62 carrier the same way setCombatMode does.
						if (type == 47 && (carrier = (Actor) GameWorld.findEntity(params[8])) != null && carrier.type == 62) {
							carrier.heading = 90;
							carrier.parent = null;
							carrier.count = 0;
							carrier.setHeadingAnimation(0);
							return;
						}
					}
					break;
				case 103:
					// Code 103 drops the link to a finished type 20 shot.
					if (this.parent != null && this.parent.type == 20) {
						this.parent = null;
						return;
					}
					break;
				case 116: {
					// Shoots from 5760 (22.5 pixels) above, along the current heading.
					Actor fireball = GameWorld.createActor(20, 11, posX, posY - 5760);
					fireball.flags |= 0x10;
					fireball.heading = heading;
					fireball.parent = this;
					this.parent = fireball;
					return;
				}
				case 120: {
					sprite = GameWorld.sprites[2];
					this.flags |= 0x10;
					int slot;
					// The script starts only if its slot exists and its timer is free (negative).
					if ((slot = GameWorld.findScriptIndex(this.params[9])) >= 0 && GameWorld.scriptPositions[slot] < 0) {
						GameWorld.startScript(slot);
						return;
					}
					break;
				}
				case 133: {
					int angle;
					// The heading snaps to the target only when the target is within 30 degrees of
					// it, or when the heading is 0 and the angle is 330 or more. Example: heading
					// 90 snaps to an angle of 110 but not to 130.
					if (findTarget() != null
							&& (Math.abs((angle = GameWorld.angleOf(findTarget().posX - posX >> 8,
									findTarget().posY - posY >> 8)) - heading) <= 30 || heading == 0 && angle >= 330)) {
						heading = angle;
					}
					count = 0;
					return;
				}
				case 139: {
					// Sweeps the heading between 30 and 150 in steps of 30, with count as the
					// direction: 90, 120, 150 (count 1), 120, 90, 60, 30 (count 0). The part in
					// params[8] copies each step.
					if (count == 0) {
						heading += 30;
						if (heading >= 150) {
							count = 1;
						}
					} else {
						heading -= 30;
						if (heading <= 30) {
							count = 0;
						}
					}
					Actor part;
					if ((part = (Actor) GameWorld.findEntity(params[8])) != null) {
						part.heading = heading;
						part.updateAction(241);
					}
					return;
				}
				case 142:
					// Queues the same effect four times with the values -3 to 0 at the unit's
					// pixel position.
					GameWorld.enqueueCommand(1, -1, 15, 1, -3, posX >> 8, posY >> 8);
					GameWorld.enqueueCommand(1, -1, 15, 1, -2, posX >> 8, posY >> 8);
					GameWorld.enqueueCommand(1, -1, 15, 1, -1, posX >> 8, posY >> 8);
					GameWorld.enqueueCommand(1, -1, 15, 1, 0, posX >> 8, posY >> 8);
					return;
				case 145: {
					// count tracks drops. The part starts 6400 (25 pixels) up and aims at the
					// unit's x and the target's y. It is registered as a collider so state 142 of
					// type 43 logic can meet it.
					this.count++;
					Actor part;
					(part = GameWorld.createActor(48, 8, posX, posY)).height = 6400;
					part.heading = 90;
					part.flags |= 0x10;
					part.sequenceId = 96;
					part.updateAction(8);
					part.setTarget(posX, findTarget().posY, 0);
					part.parent = this;
					GameWorld.activeColliders.addElement(part);
					part.updateAction(8);
					return;
				}
				case 191: {
					Entity ent;
					if ((ent = findTarget()) != null) {
						aimAt(ent.posX, ent.posY);
						return;
					}
					break;
				}
				case 196: {
					Actor part;
					// Passes action 202 to the entity in count if it exists, or plays an effect if
					// not, then frees the player if the unit was carrying it.
					if ((part = (Actor) GameWorld.findEntity(count)) != null) {
						part.updateAction(202);
					} else {
						GameWorld.enqueueCommand(1, index, 30, 3, 0, posX >> 8, posY >> 8);
					}
					if (GameWorld.player.parent == this) {
						GameWorld.player.parent = null;
						return;
					}
					break;
				}
				case 205: {
					Actor owner = (Actor) GameWorld.findEntity(params[9]);
					((Actor) GameWorld.findEntity(owner.params[4])).updateAction(533);
					return;
				}
				case 222:
					// A kill after this code does not pay the bonus unless a later hit sets the
					// flag again.
					killedByPlayer = false;
					Actor.createChild(this, posX, posY - height, 0);
					return;
				case 381:
					heading = 270;
					return;
				case 382:
				case 499:
					if ((flags & 0x80000000) == 0) {
						// Split into three clones circling around the home point
						escapeCount = 0;
						// A random row picks the layout, and the leader moves back to its home
						// point from params[0] and params[1], given in pixels.
						int[] offsets = spawnOffsets[GameWorld.randomInRange(0, spawnOffsets.length - 1)];
						posX = params[0] << 8;
						posY = params[1] << 8;
						homeX = posX;
						homeY = posY;
						if (code == 499) {
							targetX = posX + offsets[0];
							targetY = posY + offsets[1];
						} else {
							heading = 90;
							// Code 382 sends the leader 7680 (30 pixels) back along heading 90
							// instead of using the offset table.
							targetX = offsetX(-7680);
							targetY = offsetY(-7680);
						}
						setTarget(targetX, targetY, height);
						faceToward(targetX, targetY);
						reverseHeading();
						// Clone ids are kept in targetId, count and super.health (the Actor field
						// that writeState saves for type 36). Cases 495 and 389 read them back in
						// that order, so the three assignments must stay matched to i.
						for (int i = 0; i < 3; i++) {
							Unit clone = (Unit) GameWorld.createActor(36, 17, posX, posY);
							if (i == 0) {
								targetId = clone.index;
								clone.heading = 180;
							} else if (i == 1) {
								count = clone.index;
								clone.heading = 270;
							} else if (i == 2) {
								super.health = clone.index;
								clone.heading = 0;
							}
							// The clones share the leader's params array, so a write to params by
							// any of them is seen by all.
							clone.params = params;
							clone.flags |= flags;
							clone.inCombat = true;
							clone.height = height;
							if (code == 499) {
								clone.targetX = clone.posX + offsets[(i << 1) + 2];
								clone.targetY = clone.posY + offsets[(i << 1) + 3];
							} else {
								clone.targetX = clone.offsetX(-7680);
								clone.targetY = clone.offsetY(-7680);
							}
							clone.setTarget(clone.targetX, clone.targetY, clone.height);
							clone.faceToward(clone.targetX, clone.targetY);
							clone.reverseHeading();
							clone.sequenceId = sequenceId;
							// Each clone starts the same code, so it runs the same path as the
							// leader.
							clone.updateAction(code);
						}
						getBounds();
						return;
					}
					break;
				case 387:
					// Only units with the high flag bit are removed by code 387.
					if ((flags & 0x80000000) != 0) {
						deactivate(true);
						GameWorld.removeEntity(this);
						return;
					}
					break;
				case 388:
					posX = params[0] << 8;
					// Places the unit 30 pixels above the point in params, converting pixels to
					// position units.
					posY = params[1] - 30 << 8;
					getBounds();
					faceToward(GameWorld.player.posX, GameWorld.player.posY);
					return;
				case 389:
					if ((flags & 0x80000000) == 0) {
						int[] area;
						setTarget(GameWorld.randomInRange((area = computeCorners())[0], area[2]), GameWorld.randomInRange(area[1], area[3]), 0);
						// Every retarget is counted; update's arrival check reads escapeCount.
						escapeCount++;
						return;
					}
					break;
				case 495:
					// Sends one beam from above the unit to each of the three ids kept in
					// targetId, count and super.health. parent is left pointing at the last beam
					// made.
					for (int i = 0; i < 3; i++) {
						Actor beam = GameWorld.createActor(302, -1, posX, posY - height - 3200);
						int cloneId = targetId;
						if (i == 1) {
							cloneId = count;
						} else if (i == 2) {
							cloneId = super.health;
						}
						Actor clone;
						if ((clone = (Actor) GameWorld.findEntity(cloneId)) != null) {
							beam.faceToward(clone.posX, clone.posY);
							beam.speed = 1024;
							beam.parent = clone;
							clone.parent = beam;
							parent = beam;
						}
					}
					break;
				case 498:
					// Hits the parent with value 10; parent must be set before this code.
					parent.onMessage(this, 0, 0, 0, 10);
					return;
				case 501: {
					Actor beam;
					(beam = GameWorld.createActor(302, -1, posX, posY)).faceToward(GameWorld.player.posX, GameWorld.player.posY);
					beam.parent = this;
					beam.speed = 1024;
					parent = beam;
					return;
				}
				case 514: {
					// Keeps the marker's id in count for trigger 514 to remove. A linked part that
					// has flag 0x10000 then takes this unit as parent.
					Entity marker = GameWorld.createActor(0, 0, posX, posY);
					marker.flags |= 0x1000;
					marker.setAnimation(211);
					count = marker.index;
					Actor part;
					if ((part = (Actor) GameWorld.findEntity(params[8])) != null && (part.flags & 0x10000) != 0) {
						part.parent = this;
						part.updateAction(532);
						return;
					}
					break;
				}
				case 516:
					// Picks a spot 4096 (16 pixels) from the player along the player's heading,
					// negated. Code 517 then jumps there.
					targetX = GameWorld.player.offsetX(-4096);
					targetY = GameWorld.player.offsetY(-4096);
					GameWorld.enqueueCommand(1, index, 8, 21, 0, posX >> 8, posY >> 8);
					return;
				case 517:
					posX = targetX;
					posY = targetY;
					getBounds();
					GameWorld.enqueueCommand(1, index, 8, 21, 0, posX >> 8, posY >> 8);
					return;
				case 519:
					faceToward(GameWorld.player.posX, GameWorld.player.posY);
					return;
				default:
					break;
				}
				return;
			}
			if (event == 3) {
				// Activate
				inCombat = false;
				state = 0;
				playerHitStreak = 0;
				heading = 90;
				switch (type) {
				case 5:
					sequenceId = 32;
					return;
				case 6:
					// params[9] gives the start heading. Variant 0 starts with action 115.
					flags |= 0x20000000;
					heading = params[9];
					if (params[8] == 0) {
						sequenceId = 28;
						updateAction(115);
						return;
					}
					break;
				case 7:
					sequenceId = 13;
					// targetId holds the value 6144 here and is not an entity id.
					targetId = 6144;
					return;
				case 10: {
					sequenceId = 33;
					Entity ent;
					// Type 10 takes the position of the entity in params[8] and starts action 128.
					if ((ent = GameWorld.findEntity(params[8])) != null) {
						setPosition(ent.posX, ent.posY);
						heading = 160;
						updateAction(128);
						return;
					}
					break;
				}
				case 36:
					if (params != null) {
						sequenceId = 7;
						return;
					}
					break;
				case 39:
					sequenceId = 14;
					break;
				case 41:
					sequenceId = 52;
					return;
				case 43:
					sequenceId = 37;
					return;
				case 47:
					sequenceId = 39;
					// Takes 2 off a params[9] of 2 or more, so 2 becomes 0 and 3 becomes the
					// variant 1 checked elsewhere. This writes to params, so a later activation
					// sees the reduced value.
					if (params[9] >= 2) {
						params[9] -= 2;
					}
					// A params[3] of 24 or more starts state 136, where hits on the unit are
					// stopped.
					if (params[3] >= 24) {
						updateAction(136);
						return;
					}
					break;
				case 54: {
					// Variant params[8] picks the sequence: 1 gives 48, 5 gives 50, 4 gives 49 and
					// any other value gives 45.
					sequenceId = 45;
					if (params[8] != 0) {
						if (params[8] == 1) {
							sequenceId = 48;
						} else if (params[8] == 5) {
							sequenceId = 50;
						} else if (params[8] == 4) {
							sequenceId = 49;
						}
					}
					// count keeps the host entity's id. The unit sits 1 pixel (variant 1) or 8
					// pixels below the host and becomes the host's parent.
					count = params[9];
					Entity ent;
					if ((ent = GameWorld.findEntity(params[9])) != null) {
						if (params[8] == 1) {
							setPosition(ent.posX, ent.posY + 256);
						} else {
							setPosition(ent.posX, ent.posY + 2048);
						}
						((Actor) ent).parent = this;
						updateAction(194);
					}
					if (params[8] == 4) {
						updateAction(3);
						return;
					}
					break;
				}
				case 56:
					sequenceId = 16;
					// Type 56 takes its sequence from params[9] and its heading from params[8].
					if (params[9] == 1) {
						sequenceId = 17;
					}
					heading = params[8];
					return;
				case 58:
					sequenceId = 41;
					return;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Event 0 applies a hit, event 6 sets level and health at setup, event 4 handles contact, and
	 * events 22 and 9 release held or carried units.
	 */
	public void onMessage(Entity src, int event, int x, int y, int val) {
		// Type 58 variant 2 removes the part made for it at setup; this runs before the state -2
		// check.
		if (event == 7 && type == 58 && params[8] == 2) {
			parent.deactivate(true);
			GameWorld.removeEntity(parent);
			parent = null;
		}
		// Units in state -2 take no hit, setup or contact.
		if (state == -2) {
			return;
		}
		if (event == 0) {
			if (health <= 0) {
				return;
			}

			// The low 16 bits carry the amount, and 65535 means a hit that takes all health. Bits
			// 0x10000 to 0x40000 flag special hits: with none of 0x10000, 0x20000 or 0x40000 set,
			// the hit counts as a plain one below.
			int amount = val & 0xFFFF;
			// Ignore hits during the hit cooldown
			if (type != 7 && hitCooldownTick != -1L && (val & 0x40000) == 0 && amount != 65535) {
				return;
			}
			if (type == 10 && state == 118 || state == 119) {
				return;
			}
			// Reflect damage
			if (type == 10 && state == 126 && (val & 0x70000) == 0) {
				// The hit is sent back to its source at 256 with no damage taken here.
				src.onMessage(this, 0, x, y, 256);
				return;
			}
			if (type == 54 && (state == 3 || state == 194 || state == 198 || state == 197)) {
				return;
			}
			// Type 1 avoids non-lethal hits from anything but type 41 in guarding states, during
			// timed item 4, with flag 0x40000000, or when the hit has bit 0x10000 or 0x20000.
			if (amount != 65535 && src.type != 41) {
				if (type == 1 && (state == 125 || state == 131)) {
					return;
				}
				if (type == 1 && Player.timedItem == 4 && Player.usedItem != -1) {
					return;
				}
				if (type == 1 && (state == 103 || state == 104 || state == 105 || state == 256
						|| (flags & 0x40000000) != 0)) {
					return;
				}
				if (type == 1 && (val & 0x30000) != 0) {
					return;
				}
			}
			// The first landed hit puts most types into combat. Type 6, type 47 in state 136 and
			// type 54 variant 5 stay as they are.
			if (type != 1 && !inCombat && type != 6 && (type != 47 || state != 136) && (type != 54 || params[8] != 5)) {
				setCombatMode(true);
			}

			/* Calculate damage */
			int damage;
			if (amount == 65535) {
				message = Integer.toString(-(damage = health));
			} else {
				damage = calculateDamage((Actor) src, amount);
				// Hits with 0x20000 on types 39 and 36 are cut to a sixth; 30 becomes 5.
				if ((val & 0x20000) != 0 && (type == 39 || type == 36)) {
					message = Integer.toString(-(damage /= 6));
				}
				// The value now carries the computed damage, which the reduced-hit check later
				// compares with the value it sets.
				val = val & ~0xFFFF | damage;
			}

			int mustSurvived = 0;
			if (src.type == 1 && (val & 0x70000) == 0 && type != 58) {
				// Player must stand on about the same ground level
				byte floorTile = GameWorld.getTileAt(posX, posY - height);
				if (GameWorld.player.parent == null && type != 54 && type != 43
						&& Math.abs(GameWorld.getTileAt(src.posX, src.posY) - floorTile) >= 3 && floorTile != 31
						&& floorTile != 20) {
					return;
				}
				// Player states 201 to 207 mark an attack that makes the player recoil (action
				// 173) when a guard reduces it to 1.
				if (GameWorld.player.state >= 201 && GameWorld.player.state <= 207) {
					mustSurvived = 1;
				}
			}
			// A type 47 that is riding takes all its health from a type 300 source, and types 54,
			// 6 and 5 do so from any 0x40000 hit.
			if (type == 47 && src.type == 300 && (state == 138 || state == 139)) {
				message = Integer.toString(-(damage = health));
			}
			if ((type == 54 || type == 6 || type == 5) && (val & 0x40000) != 0) {
				message = Integer.toString(-(damage = health));
			}
			if (type == 56 && src.type == 20) {
				// A type 56 hit by a shot (type 20) loses half its max health, rounded up; max 9
				// gives 5.
				message = Integer.toString(-(damage = (getMaxHealth() + 1) / 2));
			}

			if (damage == 0) {
				// The == test compares references, so the text is shown only when message is the
				// very String that getString(1159) returns.
				if (message == GameWorld.getString(1159)) {
					GameWorld.enqueueCommand(6, index, GameWorld.registerString(message), 0, -16, 8, type == 1 ? 1 : 0);
				}
				return;
			}

			boolean enraged = false;
			// Five or more plain player hits in a row (playerHitStreak >= 5) make the unit enrage. Types
			// 5 and 47 then skip the damage, reset the counter and restart the cooldown.
			if (src.type == 1 && (val & 0x70000) == 0 && playerHitStreak >= 5) {
				enraged = true;
			}
			// Enraging applies only to types 5 and 47 (the latter outside 136 and 137). Other
			// types carry on with normal damage even at a streak of 5.
			if (enraged) {
				boolean doEffects = false;
				if (type == 5) {
					updateAction(111);
					doEffects = true;
				} else if (type == 47 && state != 136 && state != 137) {
					aimAt(src.posX, src.posY);
					updateAction(134);
					GameWorld.enqueueCommand(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
					GameWorld.startSound(-1);
					if (mustSurvived != 0) {
						GameWorld.player.updateAction(173);
					}
					doEffects = true;
				}
				if (doEffects) {
					hitCooldownTick = GameWorld.gameTicks;
					playerHitStreak = 0;
					return;
				}
			}

			// Blocked hits only deal 1 damage
			if (type == 47 && (state == 136 || state == 137 || state == 131 || state == 132 || state == 133)) {
				// Guard states 136 and 137 end the hit with no damage. States 131 to 133 carry on
				// and apply the full amount unless mustSurvived forces 1.
				if (mustSurvived != 0) {
					damage = 1;
					GameWorld.enqueueCommand(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
					GameWorld.startSound(-1);
					GameWorld.player.updateAction(173);
				}
				if (state == 136 || state == 137) {
					return;
				}
			} else if (mustSurvived != 0 && type == 47 && params[9] == 1 && (val & 0x60000) == 0 && state != 135
					&& state != 5) {
				damage = 1;
				GameWorld.enqueueCommand(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
				GameWorld.startSound(-1);
				GameWorld.player.updateAction(173);
				aimAt(src.posX, src.posY);
				updateAction(134);
			} else if (type == 7 && (state != 102 && state != 5 || GameWorld.player.parent != this)) {
				damage = 1;
				GameWorld.enqueueCommand(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
				GameWorld.startSound(-1);
				if (params[8] == 1) {
					return;
				}
			} else {
				// Type 43 answers a 0x40000 hit with action 146 and takes nothing. Outside states
				// 146 and 5 it takes only 1.
				if (type == 43 && (val & 0x40000) != 0) {
					updateAction(146);
					return;
				}
				if (type == 43 && state != 146 && state != 5) {
					damage = 1;
					GameWorld.enqueueCommand(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
					GameWorld.startSound(-1);
					if (mustSurvived != 0) {
						GameWorld.player.updateAction(173);
					}
				} else {
					// Type 41 is hurt only by 0x40000 hits.
					if (type == 41 && (val & 0x40000) == 0) {
						return;
					}
					if (type == 54 && params[8] == 4
							&& (state != 193 && state != 5 || (GameWorld.gameTicks - stateStartTick) * 80 > 3000)) {
						damage = 1;
						GameWorld.enqueueCommand(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
						GameWorld.startSound(-1);
						if (mustSurvived != 0) {
							GameWorld.player.updateAction(173);
						}
					} else if (type == 56 && src.type != 20) {
						// A type 56 charging in state 295 turns to the attacker and stops with
						// action 289; anything but a shot deals only 1.
						if (state == 295) {
							faceToward(src.posX, src.posY);
							updateAction(289);
						}
						damage = 1;
						GameWorld.enqueueCommand(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
						GameWorld.startSound(-1);
						if (mustSurvived != 0) {
							GameWorld.player.updateAction(173);
						}
					} else if (type == 36 && params[8] == 2 && src.type != 20 && state != 501 && state != 500
							&& state != 494 && state != 495 && state != 502) {
						damage = 1;
						GameWorld.enqueueCommand(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
						GameWorld.startSound(-1);
						if (mustSurvived != 0) {
							GameWorld.player.updateAction(173);
						}
					} else if (type == 39 && src.type != 20 && state != 523) {
						damage = 1;
						GameWorld.enqueueCommand(1, index, 11, GameWorld.randomInRange(11, 14), 0, posX >> 8, (posY - height >> 8) - 16);
						if (src.type == 1 && GameWorld.player.state != 149) {
							GameWorld.startSound(-1);
						}
					} else {
						// Type 1 hit by a type 3, or by a shot from a type 39, takes no damage and
						// goes to action 172.
						if (type == 1 && (src.type == 3 || src.type == 20 && ((Actor) src).parent != null
								&& ((Actor) src).parent.type == 39)) {
							updateAction(172);
							return;
						}
						GameWorld.enqueueCommand(1, index, 11, GameWorld.randomInRange(11, 14), 0, posX >> 8, (posY - height >> 8) - 16);
						if (src.type == 1 && GameWorld.player.state != 149) {
							GameWorld.startSound(-1);
						}
					}
				}
			}

			// A hit forced down to 1 replaces the computed damage text with -1.
			if (damage == 1) {
				message = Integer.toString(-damage);
			}
			// Show message
			if (damage > 0) {
				GameWorld.enqueueCommand(6, index, GameWorld.registerString(message), 0, -16, 8, type == 1 ? 1 : 0);
			}
			// Restarts the cooldown on every hit that reaches this point, including 1 damage hits.
			hitCooldownTick = GameWorld.gameTicks;

			health -= damage;
			if (health <= 0) {
				health = 0;
				// Death picks the action: type 56 with params[12] of 1 takes 300, a unit whose
				// sequence has entry 14 falls away from the source, and the rest take 6.
				if (type == 56 && params[12] == 1) {
					killedByPlayer = true;
					updateAction(300);
				} else if (findSequenceEntry(14) != -1) {
					faceToward(src.posX, src.posY);
					reverseHeading();
					updateAction(14);
				} else {
					updateAction(6);
				}
				// killedByPlayer stays true only when the kill came from the player, or from a flagged hit
				// that was not carried by primaryTarget. The loot code then uses it to grant the
				// bonus.
				if (src.type != 1 && ((val & 0x70000) == 0 || ((Actor) src).parent == primaryTarget)) {
					killedByPlayer = false;
				} else {
					killedByPlayer = true;
				}
				// Type 56 always counts as a player kill.
				if (type == 56) {
					killedByPlayer = true;
					return;
				}
			} else {
				// Riding type 47s and some player states take damage without the stagger below.
				if (type == 47 && (state == 138 || state == 139)) {
					return;
				}
				if (type == 1 && (state == 153 || state == 154) || state == 149) {
					return;
				}
				// A hit reduced to 1 from a larger amount breaks the streak and causes no stagger.
				// Example: an amount of 20 forced to 1.
				if (damage == 1 && damage != (val & 0xFFFF)) {
					playerHitStreak = 0;
					return;
				}
				if (src.type == 1) {
					if ((val & 0x30000) == 0) {
						playerHitStreak++;
					} else {
						playerHitStreak = 0;
					}
				}
				if (type == 47 && params[9] == 1) {
					if (state != 135) {
						aimAt(src.posX, src.posY);
						reverseHeading();
						updateAction(5);
					}
				} else if (type == 7 || type == 6) {
					if (state != 5) {
						reverseHeading();
					}
					updateAction(5);
				} else if (type == 54) {
					if (state == 0 || state == 199 || state == 191) {
						updateAction(199);
					} else if (state != 196) {
						updateAction(5);
					}
				} else if (type == 36) {
					// A type 36 with the high flag bit dies from any hit, whatever its health. The
					// leader in states 500, 502, 497 or 498 staggers and then goes back to that
					// state through nextAction.
					if ((flags & 0x80000000) != 0) {
						this.health = 0;
						updateAction(6);
					} else if (state == 500) {
						updateAction(5);
						nextAction = 500;
					} else if (state == 502) {
						updateAction(5);
						nextAction = 502;
					} else if (state == 497 || state == 498) {
						updateAction(5);
						nextAction = 497;
					}
				} else if (type == 39) {
					if (src.type != 1 && state != 523) {
						updateAction(523);
					}
				} else {
					if (src.type == 1) {
						// A unit hit by the player takes the player's heading, so it is knocked
						// the same way, and becomes the player's last hit unit.
						heading = ((Player) src).heading;
						Player.lastHitUnit = this;
					} else if (src.type != 41) {
						if (type == 56) {
							aimAt(GameWorld.player.posX, GameWorld.player.posY);
							reverseHeading();
						} else if (src.type != 13) {
							aimAt(src.posX, src.posY);
							reverseHeading();
						}
					}
					if (type == 1) {
						if (src.type == 56 && ((Actor) src).state == 295) {
							updateAction(5);
							speed <<= 1;
						} else if (src.type == 39) {
							reverseHeading();
							updateAction(158);
							// Moves the cooldown 10 ticks into the future. With the rule in update
							// it clears 12 ticks after the hit.
							hitCooldownTick = GameWorld.gameTicks + 10;
						} else if (state != 166) {
							if (src.type == 41) {
								heading = 90;
								updateAction(165);
								hitCooldownTick = GameWorld.gameTicks + 10;
							} else {
								updateAction(5);
							}
						}
						if (parent != null && parent.type == 63) {
							parent = null;
						}
					} else {
						updateAction(5);
					}
				}
				// Player hits with 0x10000 also stop the unit moving.
				if (src.type == 1 && (val & 0x10000) != 0) {
					speed = 0;
				}
				// A type 11 in state 556 clears the cooldown, so its next hit lands at once.
				if (src.type == 11 && ((Actor) src).state == 556) {
					hitCooldownTick = -1L;
					return;
				}
			}
		} else if (event == 6) {
			// Initialize
			level = GameWorld.variables[200];
			// Example: variable 200 at 12 with a phase range of 15 to 25 gives level 15.
			level = Math.max(Actor.levelRanges[GameWorld.phase - 1][0], level);
			level = Math.min(Actor.levelRanges[GameWorld.phase - 1][1], level);
			short[] stats;
			// The stats lookup depends on level, which is why level is settled before health is
			// taken from getMaxHealth.
			if ((stats = findTypeStats())[2] != 0) {
				level = stats[2];
			}
			health = getMaxHealth();
			if (type == 47) {
				Entity ent;
				// A type 47 whose params[8] names a type 62 carrier rides it. They point at each
				// other, the carrier's count becomes 1, and the rider sits 1 unit above it in
				// state 138. setCombatMode or event 22/9 ends the ride.
				if ((ent = GameWorld.findEntity(params[8])) != null && ent.type == 62) {
					parent = (Actor) ent;
					parent.parent = this;
					parent.count = 1;
					posX = ent.posX;
					posY = ent.posY - 1;
					heading = 90;
					updateAction(138);
					return;
				}
			} else {
				if (type == 56) {
					// Stores the setup tick in count; state 298 times its attacks from it.
					count = GameWorld.gameTicks;
					return;
				}
				if (type == 58 && params[8] == 2) {
					// Makes the part that type 58 variant 2 owns if none exists and gives it flags
					// 0x1008. Event 7 removes it.
					if (parent == null) {
						parent = GameWorld.createActor(24, 34, posX, posY);
					}
					parent.flags |= 0x1008;
				}
				// Flag 8 stays set only when sequenceEntry is not -1 and stat 1 equals -2.
				if (sequenceEntry == -1 || entryValue(1) != -2) {
					flags &= ~8;
					return;
				}
			}
		} else if (event == 4) {
			// With no source, a unit wandering in state 2 goes idle.
			if (src == null && state == 2) {
				updateAction(0);
			}
			if (src != null) {
				// Touching a type 10 in state 126 hits the player for 256.
				if (type == 10 && state == 126 && src.type == 1) {
					src.onMessage(this, 0, x, y, 256);
				}
				if (sequenceEntry != -1) {
					// Speed is reset from entry 3 of the current sequence.
					speed = entryValue(3);
				}
			}
			if (type == 56 && state == 295) {
				// A charging type 56 marks what it meets with flag 0x2000000 and hits it if it is
				// the player or another type 56, then stops and shakes the camera.
				if (state == 295 && src != null && (src.type == 1 || src.type == 56)) {
					src.flags |= 0x2000000;
					((Actor) src).onMessage(this, 0, x, y, 256);
				}
				updateAction(289);
				GameWorld.startCameraShake(2);
				return;
			}
		} else if (event == 22 || event == 9) {
			if (type == 54) {
				if (state == 194) {
					updateAction(0);
					return;
				}
			} else if (type == 5) {
				if (params[9] != -1) {
					// count is reset to params[10] when a linked script is set.
					count = params[10];
					return;
				}
			} else if (type == 47) {
				Actor carrier;
				if ((carrier = (Actor) GameWorld.findEntity(params[8])) != null) {
					// A riding type 47 gets off: it turns to 270, moves 1024 (4 pixels) up and
					// enters combat, which lets go of the carrier. Then the carrier is turned to
					// 90 and set idle.
					if (state == 138 || state == 139) {
						heading = 270;
						posY -= 1024;
						updateAction(setCombatMode(true));
						Actor released;
						if ((released = (Actor) GameWorld.findEntity(params[8])) != null) {
							released.heading = 90;
							released.updateAction(0);
							return;
						}
					}
				} else {
					if (params[8] != -1) {
						// With no carrier but a carrier id set, count is set to 5 and nothing else
						// happens.
						count = 5;
						return;
					}
					updateAction(setCombatMode(true));
				}
			}
		}
	}

	/**
	 * time must be positive. Integer division truncates, so some distance can be left over; for
	 * example 1000 over 3 steps moves 333 a step.
	 */
	public final void moveTowards(int x, int y, int z, int time) {
		setTarget(x, y, z);
		this.velX = (x - posX) / time;
		this.velY = (y - posY) / time;
		this.velZ = (z - height) / time;
	}

	public final Actor findTarget() {
		// Types 43 and 39 always target the player.
		if (type != 43 && type != 39) {
			Actor target = null;
			// A unit outside its own area has no target.
			if (!Entity.containsPoint(posX, posY, computeCorners())) {
				return null;
			}
			// Check for existing target
			if (primaryTarget != null
					&& Entity.containsPoint(primaryTarget.posX, primaryTarget.posY, computeCorners())
					&& (inCombat || isWithin(primaryTarget.posX, primaryTarget.posY, attackRange()))) {
				target = primaryTarget;
			}
			// Player states 149 and 150 hide the player from every type but 66.
			if (type != 66 && (GameWorld.player.state == 149 || GameWorld.player.state == 150)) {
				return target;
			}
			if ((Entity.containsPoint(GameWorld.player.posX, GameWorld.player.posY, computeCorners()) || type == 43)
					&& (inCombat || isWithin(GameWorld.player.posX, GameWorld.player.posY, attackRange()))) {
				if (target != null) {
					// Prefer whichever is closer
					int targetDistance = Actor.approxDistance(target.posX - posX, target.posY - posY);
					int playerDistance;
					// The player wins ties: primaryTarget is kept only when the player is strictly
					// farther away.
					if ((playerDistance = Actor.approxDistance(GameWorld.player.posX - posX, GameWorld.player.posY - posY)) > targetDistance) {
						return target;
					}
				}
				target = GameWorld.player;
			}
			return target;
		}
		return GameWorld.player;
	}

	public boolean isBlockingTile(byte tile) {
		// Types 58, 54, 41, 43 and 39 are never blocked, and neither are type 6 variant 0 or a
		// riding type 47.
		if (type != 58 && type != 54 && type != 41) {
			if (type == 6 && params[8] == 0) {
				return false;
			}
			if (type == 47) {
				if (state == 138 || state == 139) {
					return false;
				}
			} else {
				if (type == 43) {
					return false;
				}
				if (type == 39) {
					return false;
				}
			}
			boolean blocking;
			// A tile blocks when its bit is set in the mask 0xC0B10000, or when it is
			// 0-15 and differs from Actor.prevTile by more than 1. A negative tile or one of 32 or
			// more shifts by tile mod 32.
			if (!(blocking = (1 << tile & 0xC0B10000) != 0) && tile >= 0 && tile <= 15 && Actor.prevTile >= 0
					&& Actor.prevTile <= 15 && Math.abs(tile - Actor.prevTile) > 1) {
				blocking = true;
			}
			return blocking;
		}
		return false;
	}

	public boolean canInteractWith(Actor other) {
		// Type 5 in its attack and move states ignores contact.
		if (type == 5 && (state == 111 || state == 118 || state == 118 || state == 112 || state == 3 || state == 119
				|| state == 113 || state == 121)) {
			return false;
		}
		// Shots (type 20) meet only types 56 and 1.
		if (type != 56 && type != 1 && other.type == 20) {
			return false;
		}
		if (type == 10 && other.type == 10) {
			return false;
		}
		if (type == 54 && (other.type == 79 || state == 194 || state == 3 || state == 197 || state == 196)) {
			return false;
		}
		// Type 58 meets only the player and actors with the high flag bit.
		if (type == 58 && other.type != 1 && (other.flags & 0x80000000) == 0) {
			return false;
		}
		if (type == 43 && (state == 148 || state == 147 || state == 3 || state == 142 || state == 141)) {
			return false;
		}
		if (type == 56) {
			if (other.type == 36) {
				return false;
			}
		} else if (type == 36) {
			if (other.type == 36) {
				return false;
			}
			if (other.type == 20) {
				return false;
			}
			// Type 36 in its split and return states ignores contact, and so do its own kind and
			// shots.
			if (state == 386 || state == 499 || state == 382) {
				return false;
			}
		} else if (type == 39) {
			// Type 39 cannot be touched while it jumps to the player (516, 517) and never meets
			// type 28.
			if (state == 516 || state == 517) {
				return false;
			}
			if (other.type == 28) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compute the bounds of the unit
	 * 
	 * @return bounds array
	 */
	final int[] getBounds() {
		// The box array is made once and then overwritten in place on each call.
		if (bounds == null) {
			bounds = new int[4];
		}

		if (type != 7 && type != 43) {
			if (type == 43) {
				bounds[0] = posX - 3072;
				bounds[1] = posY - 2048;
				bounds[2] = bounds[0] + 6144;
				bounds[3] = bounds[1] + 4096;
			} else if (type == 54 && params[8] == 1) {
				// Type 54 variant 1 uses a flat 36 by 6 pixel box starting 3 pixels below posY.
				bounds[0] = posX - 4608;
				bounds[1] = posY + 768;
				bounds[2] = bounds[0] + 9216;
				bounds[3] = bounds[1] + 1536;
			} else if (type == 54 && (state == 193 || state == 5)) {
				setFrameBounds();
			} else if (type == 41) {
				bounds = super.getBounds();
			} else if (type == 56) {
				// Type 56 uses a 12 by 10 pixel box that ends at posY.
				bounds[0] = posX - 1536;
				bounds[1] = posY - 2560;
				bounds[2] = bounds[0] + 3072;
				bounds[3] = bounds[1] + 2560;
			} else {
				// The default box is 2048 by 1536 (8 by 6 pixels), centered on x and starting 3
				// pixels above posY.
				bounds[0] = posX - 1024;
				bounds[1] = posY - 768;
				bounds[2] = bounds[0] + 2048;
				bounds[3] = bounds[1] + 1536;
			}
		} else {
			// Types 7 and 43 use a 15 by 12 pixel box centered on the position.
			bounds[0] = posX - 1920;
			bounds[1] = posY - 1536;
			bounds[2] = bounds[0] + 3840;
			bounds[3] = bounds[1] + 3072;
		}

		return bounds;
	}

	private boolean updateCombatState() {
		int nextState;
		// A unit enters combat when a target shows up and leaves it when none is left; a state is
		// started only when setCombatMode returns one. The result is true only when findTarget
		// found a target on this call.
		Actor target = findTarget();

		if (inCombat) {
			if (target == null && (nextState = setCombatMode(false)) != -1) {
				updateAction(nextState);
			}
		} else if (target != null && (nextState = setCombatMode(true)) != -1) {
			updateAction(nextState);
		}
		return inCombat;
	}

	/**
	 * Switches between idle and combat mode.
	 * 
	 * @return the state to enter, or -1 for none
	 */
	public final int setCombatMode(boolean combat) {
		// Returns -1 and changes nothing when the mode already matches.
		int nextState = -1;
		if (combat != this.inCombat) {
			int idleAnim = -1;
			int combatAnim = -1;
			if (type == 7) {
				idleAnim = 13;
				combatAnim = 15;
				nextState = 1;
			} else if (type == 5) {
				if (params[8] == 0) {
					idleAnim = 32;
					combatAnim = 30;
					nextState = 2;
				} else {
					idleAnim = 32;
					combatAnim = 31;
					if (combat) {
						nextState = 111;
					} else {
						nextState = 2;
					}
				}
			} else if (type == 10) {
				idleAnim = 33;
				combatAnim = 34;
				nextState = 1;
			} else if (type == 47) {
				idleAnim = 39;
				if (params[9] == 1) {
					combatAnim = 44;
				} else {
					combatAnim = 40;
				}
				if (state == 136) {
					nextState = 137;
					// A guarding type 47 goes to state 137 and moves to the next animation.
					setAnimation(animId + 1);
				} else if (params[8] == 1) {
					nextState = 106;
				} else {
					nextState = 1;
				}
				// Release the carrier
				if (parent != null && parent.type == 62) {
					parent.heading = 90;
					parent.parent = null;
					parent.count = 0;
					parent.setHeadingAnimation(0);
					parent = null;
					posY -= 4096;
					getBounds();
				}
			} else if (type == 43) {
				idleAnim = 37;
				combatAnim = 38;
				nextState = 0;
			} else if (type == 54) {
				idleAnim = sequenceId;
				combatAnim = sequenceId;
				nextState = 0;
			} else if (type == 41) {
				idleAnim = sequenceId;
				combatAnim = sequenceId;
				nextState = 0;
			} else if (type == 58) {
				idleAnim = 41;
				combatAnim = 42;
				nextState = 1;
				if (params[8] == 3) {
					combatAnim = 43;
					nextState = 221;
				}
			} else if (type == 56) {
				idleAnim = sequenceId;
				combatAnim = sequenceId;
				if (params[9] == 0) {
					nextState = 298;
				} else {
					nextState = 292;
				}
			} else if (type == 36) {
				idleAnim = sequenceId;
				combatAnim = sequenceId;
				if (params[8] == 2) {
					nextState = 381;
				} else {
					nextState = -1;
				}
			} else if (type == 39) {
				idleAnim = sequenceId;
				combatAnim = sequenceId;
				nextState = 1;
			} else if (type == 6) {
				idleAnim = 28;
				combatAnim = 30;
				nextState = 2;
				if (combat) {
					// A type 6 entering combat becomes type 5 for good and loses flag 0x20.
					type = 5;
					flags &= ~0x20;
				}
			}

			if (combat) {
				// combatStartTick is set only on the first combat entry, because 0 means unset. The
				// alert marker in update shows while (tick - combatStartTick) * 83 < 1000,
				// which is about 12 ticks.
				if (combatStartTick == 0) {
					combatStartTick = GameWorld.gameTicks;
				}
				sequenceId = combatAnim;
				// On entering combat the unit turns to its target.
				if (findTarget() != null) {
					faceToward(findTarget().posX, findTarget().posY);
				}
			} else if (idleAnim != sequenceId && idleAnim != -1) {
				nextState = 2;
				if (sequenceId == idleAnim) {
					nextState = -1;
				}
				sequenceId = idleAnim;

				if (type == 56) {
					nextState = 0;
				} else if (type == 36) {
					nextState = -1;
				} else if (type == 43) {
					nextState = -1;
				} else if (type == 6) {
					nextState = 0;
				}
			}
			inCombat = combat;
		}

		return nextState;
	}

	/**
	 * Attack target, if within range
	 * 
	 * @return true if action succeeded, false on no action
	 */
	private boolean tryAttack() {
		Entity target;

		// A unit wandering in state 2 with no target still tries the player as a target.
		if ((target = findTarget()) == null && !inCombat && state == 2) {
			target = GameWorld.player;
		}

		// Attacks need age past 1000. A range of 0 for some types disables melee engagement
		// unless the target is exactly on top of the unit.
		if (age > 1000 && target != null) {
			// Reach is 4096 (16 pixels) by default and 8192 (32 pixels) for several types. Types
			// 36 and most type 54s get 0, so they can attack only when the target is on top of
			// them.
			int range = 4096;
			if (type == 47) {
				range = 8192;
			} else if (type == 7) {
				range = 8192;
			} else if (type == 54) {
				if (params[8] != 0 && params[8] != 1) {
					range = 8192;
				} else {
					range = 0;
				}
			} else if (type == 58) {
				range = 8192;
			} else if (type == 36) {
				range = 0;
			} else if (type == 39) {
				range = 8192;
			}

			// An attack enters combat, turns to the target and starts the type's attack action.
			// The true result tells callers to skip their own movement.
			if (isWithin(target.posX, target.posY, range)) {
				if (!inCombat) {
					setCombatMode(true);
				}
				faceToward(target.posX, target.posY);
				if (type == 7) {
					sequenceId = 15;
					updateAction(101);
				} else if (type == 5 && params[8] == 1) {
					sequenceId = 31;
					updateAction(112);
				} else if (type == 47) {
					if (params[9] == 1) {
						sequenceId = 44;
						updateAction(131);
					} else {
						sequenceId = 40;
						updateAction(131);
					}
				} else if (type == 43) {
					updateAction(142);
				} else if (type == 54) {
					if (state == 3) {
						updateAction(197);
					} else {
						updateAction(191);
					}
				} else if (type == 58) {
					if (params[8] == 2) {
						updateAction(223);
					} else {
						updateAction(221);
					}
				} else {
					if (type == 43) {
						return false;
					}
					if (type == 39) {
						updateAction(511);
					} else {
						aimAt(target.posX, target.posY);
						updateAction(4);
					}
				}
				return true;
			}
		}
		return false;
	}

	public void update() {
		// updateState runs first, so the state switch sees this tick's state.
		updateState();

		// The hit cooldown ends once (now - hitCooldownTick) * 83 exceeds 150, so with the 83
		// factor it clears on the second tick after a hit. Example: a hit on tick 100 stays
		// blocking on tick 101 (83) and clears on tick 102 (166). While hitCooldownTick is not -1,
		// onMessage drops ordinary hits.
		if (hitCooldownTick != -1L && (GameWorld.gameTicks - hitCooldownTick) * 83L > 150L) {
			hitCooldownTick = -1L;
		}

		// While the player is in state 255, every sixth tick a unit within 10240 (40 pixels) makes
		// a child aimed at the player.
		if (GameWorld.player.state == 255 && GameWorld.gameTicks % 6 == 0 && isWithin(GameWorld.player.posX, GameWorld.player.posY, 10240)) {
			Actor.createChild(GameWorld.player, this.posX, this.posY, 131328);
		}

		switch (state) {
		case -2:
			// A type 5 with health left wakes from -2.
			if (health != 0 && type == 5) {
				activate();
				state = 0;
			}
			break;
		case 0:
			if (type == 41) {
				// Every 12 ticks in idle, with the player in its area, type 41 rolls 1 in
				// params[9]. It takes 314 if the player overlaps it and 313 if not.
				if (GameWorld.gameTicks - stateStartTick != 0 && (GameWorld.gameTicks - stateStartTick) % 12 == 0
						&& Entity.containsPoint(GameWorld.player.posX, GameWorld.player.posY, computeCorners()) && params[9] > 0
						&& GameWorld.randomInRange(1, params[9]) == 1) {
					if (intersectsRect(GameWorld.player.bounds)) {
						updateAction(314);
						break;
					}
					updateAction(313);
				}
				break;
			}
			if (type == 54) {
				// A type 54 at rest keeps testing nearby actors.
				notifyMatching(256, 18L);
			}
			if (type == 39) {
				if (age >= 1000 && inCombat) {
					// Pick a random attack, avoiding repeats
					int roll = GameWorld.randomInRange(0, 100);
					// super.health holds the last attack (1, 2 or 3). A roll that picks the same
					// attack again does nothing this tick. A player in state 172 overlapping the
					// unit forces roll 50 and sets super.health to 1, so the jump 516 follows.
					if (GameWorld.player.state == 172 && GameWorld.player.intersectsRect(computeCorners())) {
						super.health = 1;
						roll = 50;
					}
					if (roll <= 40) {
						if (super.health != 1) {
							updateAction(518);
							super.health = 1;
							return;
						}
					} else if (roll > 70) {
						if (super.health != 2) {
							updateAction(1);
							super.health = 2;
							return;
						}
					} else if (super.health != 3 && GameWorld.player.intersectsRect(computeCorners())) {
						updateAction(516);
						super.health = 3;
					}
					return;
				}
				// parent.parent must be non-null here or this check throws.
				if (parent != null && isWithin(parent.posX, parent.posY, 3072) && parent.parent.type == 1) {
					updateAction(523);
					parent.updateAction(6);
					parent = null;
				}
			}
			// Idle units try to attack first, then check whether to start or leave combat.
			if (!tryAttack()) {
				updateCombatState();
			}
			break;
		case 1:
		case 118:
		case 126:
		case 294:
			if (state == 126) {
				notifyMatching(256, 2L);
			}
			// A true result from updateCombatState means findTarget just found an actor, so the
			// following calls have one to face.
			if (!tryAttack() && updateCombatState()) {
				faceToward(findTarget().posX, findTarget().posY);
				// Leaving its own area ends the chase: type 56 goes to 293, and the other types
				// except 39 wander back and leave combat.
				if (!Entity.containsPoint(this.posX, this.posY, computeCorners())) {
					if (type == 56) {
						updateAction(293);
					} else if (type != 39) {
						updateAction(2);
						setCombatMode(false);
					}
				}
				// Type 10 variant 3 has a 1 in 200 chance each tick of starting state 126.
				if (type == 10 && state == 1 && params[9] == 3 && GameWorld.randomInRange(1, 200) == 200) {
					updateAction(126);
				}
			}
			break;
		case 2:
		case 119:
			if (!tryAttack()) {
				faceToward(targetX, targetY);
				// Arrival means within 1536 (6 pixels); a type 5 using sequence 31 then takes 114
				// instead of going idle.
				if (isWithin(targetX, targetY, 1536)) {
					if (type == 5) {
						if (sequenceId == 31) {
							updateAction(114);
							break;
						}
						updateAction(0);
						break;
					}
					updateAction(0);
				}
			}
			break;
		case 3:
			if (type != 43 && tryAttack()) {
				break;
			}
			if (type == 5) {
				// Type 5 in state 3 goes back to 119 once it loses its target or the player leaves
				// its area.
				if (findTarget() == null) {
					updateAction(119);
					break;
				}
				if (!Entity.containsPoint(GameWorld.player.posX, GameWorld.player.posY, computeCorners())) {
					updateAction(119);
					break;
				}
			}
			if (type == 43) {
				GameWorld.enqueueCommand(1, -1, 15, 1, 0, this.posX >> 8, this.posY >> 8);
			}
			if (findTarget() != null) {
				faceToward(findTarget().posX, findTarget().posY);
			}
			break;
		case 4:
		case 104:
		case 113:
		case 132:
		case 133:
		case 196:
		case 513:
			if (type == 58 && params[8] == 2) {
				notifyMatching(0, 282L);
				Entity ent;
				if ((ent = findTarget()) != null) {
					faceToward(ent.posX, ent.posY);
				}
				break;
			}
			// Type 54, outside 196, queues 192 when a nearby actor matches.
			if (notifyMatching(256, 282L) && type == 54 && state != 196) {
				nextAction = 192;
			}
			break;
		case 121:
			speed = entryValue(3);
			faceToward(params[0] << 8, params[1] << 8);
			break;
		case 128:
		case 194:
			// Type 10 or 54 with the player within 3840 (15 pixels) tells its carrier or host to
			// act.
			if (isWithin(GameWorld.player.posX, GameWorld.player.posY, 3840)) {
				if (type == 10) {
					Actor carrier;
					if ((carrier = (Actor) GameWorld.findEntity(params[8])) != null) {
						carrier.updateAction(171);
					}
				} else {
					Actor carrier;
					if (type == 54 && (carrier = (Actor) GameWorld.findEntity(count)) != null) {
						carrier.updateAction(201);
					}
				}
			}
			if (updateCombatState()) {
				if (type == 10) {
					heading = GameWorld.angleOf(findTarget().posX - this.posX >> 8, findTarget().posY - this.posY >> 8);
					updateAction(129);
					break;
				}
				if (type == 54) {
					updateAction(197);
				}
			}
			break;
		case 136:
			if (params[11] == 0) {
				updateCombatState();
			}
			break;
		case 138:
		case 139:
			updateCombatState();
			break;
		case 141:
			height += 2048;
			// Rises 2048 per tick until height >> 8 reaches 149; from the ground that takes 19
			// ticks (18 ticks give 144, 19 give 152). The height is then capped at 149 << 8.
			if (height >> 8 >= 149) {
				height = 38144;
				updateAction(3);
			}
			break;
		case 142:
			height -= 2048;
			// On landing it hits an overlapping player and then slides over 10 ticks to the lower
			// of its area's top edge and 22 pixels below the camera's top. 148 carries out that
			// slide.
			if (height < 0) {
				if (intersectsRect(GameWorld.player.bounds)) {
					GameWorld.player.onMessage(this, 0, 0, 0, 256);
				}
				height = 10;
				computeCorners();
				int groundY = Math.max(Entity.tmpBounds[1], GameWorld.cameraY + 22 << 8);
				moveTowards(this.posX, groundY, 0, 10);
				updateAction(148);
				GameWorld.startCameraShake(2);
			}
			break;
		case 146:
			if (GameWorld.gameTicks % 2 == 0) {
				// Every other tick plays an effect 6400 + 1536 above the unit.
				GameWorld.enqueueCommand(1, index, 16, 4, 0, this.posX >> 8, this.posY - height - 6400 - 1536 >> 8);
			}
			break;
		case 147: {
			Entity ent = findTarget();
			// The ground x falls back to the middle of the last computed area when there is no
			// target.
			int x = (Entity.tmpBounds[0] + Entity.tmpBounds[2]) / 2;
			if (ent != null) {
				x = ent.posX;
			}
			speed = entryValue(3);
			// After three drops (counted by code 145) it rises again.
			if (count == 3) {
				updateAction(141);
				count = 0;
			}
			computeCorners();
			int groundY = Math.max(Entity.tmpBounds[1], GameWorld.cameraY + 22 << 8);
			faceToward(x, groundY);
			// Within 2560 (10 pixels) of the spot it starts 143.
			if (isWithin(x, groundY, 2560)) {
				updateAction(143);
			}
			break;
		}
		case 148:
			// Uses the deltas from moveTowards; from height 10 with time 10, velZ is -1, so the
			// slide ends after 10 ticks.
			this.posX += velX;
			this.posY += velY;
			height += velZ;
			getBounds();
			if (height <= 0) {
				height = 0;
				updateAction(147);
			}
			break;
		case 197:
			if (params[11] == 1) {
				// A params[11] of 1 holds the player while it is in the area, playing an effect
				// paced by the frame count of sprite 16 entry 4.
				if (!Entity.containsPoint(GameWorld.player.posX, GameWorld.player.posY, computeCorners())) {
					if (GameWorld.player.parent == this) {
						GameWorld.player.parent = null;
					}
				} else {
					if (GameWorld.gameTicks % GameWorld.sprites[16].getEntryCount(4) == 0) {
						GameWorld.enqueueCommand(1, GameWorld.player.index, 16, 4, 0, GameWorld.player.posX >> 8,
								(GameWorld.player.posY - GameWorld.player.height >> 8) - 28);
					}
					GameWorld.player.parent = this;
				}
			}
			// params[10] is the hold duration in age units of 100.
			if (state == 197 && age > params[10] * 100) {
				updateAction(196);
			}
			break;
		case 223:
			// The owned part follows the unit, copies its low two flag bits, loses bit 3 and takes
			// an animation 6 ahead.
			parent.setPosition(this.posX, this.posY);
			parent.flags &= ~0xb;
			parent.flags |= flags & 3;
			parent.setAnimation(animId + 12 - 6);
			// fall through
		case 221: {
			Entity ent;
			if ((ent = findTarget()) != null && Entity.containsPoint(this.posX, this.posY, computeCorners())) {
				faceToward(ent.posX, ent.posY);
				if (state == 223) {
					notifyMatching(0, 2L);
				} else if (notifyMatching(0, 282L)) {
					updateAction(222);
				}
			} else {
				// Without a target or outside its area, the unit leaves combat and wanders next.
				setCombatMode(false);
				nextAction = 2;
			}
			break;
		}
		case 298:
			// A player within 5120 (20 pixels) makes type 56 start 292 at once.
			if (isWithin(GameWorld.player.posX, GameWorld.player.posY, 5120)) {
				updateAction(292);
				break;
			}
			// A type 56 unit in state 298 attacks once per cycle of params[13]*1.2 ticks, at the
			// tick offset params[10]*100/83 counted from the activation tick stored in count.
			// Example: 10 and 5 give a 12-tick cycle that fires at offset 6. A params[13] of 0
			// makes the modulo divide by zero.
			if ((GameWorld.gameTicks - count) % (params[13] * 12 / 10) == params[10] * 100 / 83) {
				updateAction(4);
			}
			break;
		case 299:
			// A player farther than 20 pixels ends state 299 with 293.
			if (!isWithin(GameWorld.player.posX, GameWorld.player.posY, 5120)) {
				updateAction(293);
			}
			break;
		case 313:
			if (params[9] == 1) {
				// Variant 1 repeats state 313 and attacks whenever the player overlaps.
				nextAction = 313;
				if (intersectsRect(GameWorld.player.bounds)) {
					updateAction(4);
				}
			}
			break;
		case 381:
			// Rises one pixel per tick.
			height += 256;
			getBounds();
			break;
		case 383:
		case 389: {
			// Circle around the home point
			heading += 10;
			setHeadingAnimation(12);
			// The unit orbits 30 pixels from the home point: trig appears to return a value scaled
			// by 256, and the result is shifted back into 1/256 position units. heading grows by 10
			// each tick, so one lap takes 36 ticks.
			int dx = 30 * GameWorld.sinCos(heading + 180, false) >> 8;
			int dy = 30 * GameWorld.sinCos(heading + 180, true) >> 8;
			this.posX = homeX + (dx << 8);
			this.posY = homeY + (dy << 8);
			getBounds();
			if (GameWorld.gameTicks % 3 == 0) {
				computeCorners();
				int sparkX = homeX;
				int sparkY = homeY;
				// The loop keeps re-rolling spark positions inside the camera view until one lands
				// at least the approxDistance threshold of 7680 from home. The first candidate is the home
				// point itself, so at least one roll always happens.
				for (; Actor.approxDistance(homeX - sparkX, homeY - sparkY) < 7680; sparkX = GameWorld.randomInRange(GameWorld.cameraX,
						GameWorld.cameraX + 128) << 8, sparkY = GameWorld.randomInRange(GameWorld.cameraY, GameWorld.cameraY + 149) << 8) {
				}
				Actor.createChild(this, sparkX, sparkY, 0);
			}
			if (state == 389 && (flags & 0x80000000) == 0) {
				// Move the home point towards the target
				int savedFacing = heading;
				int savedX = this.posX;
				int savedY = this.posY;
				this.posX = homeX;
				this.posY = homeY;
				faceToward(targetX, targetY);
				homeX += 640 * GameWorld.sinCos(heading, false) >> 8;
				homeY += 640 * GameWorld.sinCos(heading, true) >> 8;
				heading = savedFacing;
				this.posX = savedX;
				this.posY = savedY;
				if (Actor.approxDistance(targetX - homeX, targetY - homeY) <= 1536) {
					int next;
					// After more than three escapes the whole group finishes with 502; otherwise
					// it orbits again with 383. The same action goes to each clone id kept in
					// targetId, count and super.health.
					if (escapeCount > 3) {
						next = 502;
					} else {
						next = 383;
					}
					updateAction(next);
					for (int i = 0; i < 3; i++) {
						int cloneId = targetId;
						if (i == 1) {
							cloneId = count;
						} else if (i == 2) {
							cloneId = super.health;
						}
						Actor clone;
						if ((clone = (Actor) GameWorld.findEntity(cloneId)) != null) {
							clone.updateAction(next);
						}
					}
				}
			}
			// A player at an approxDistance of 6656 or more from the home point takes damage. If staggered,
			// the player is also pulled back toward home.
			if ((flags & 0x80000000) == 0 && Actor.approxDistance(GameWorld.player.posX - homeX, GameWorld.player.posY - homeY) >= 6656) {
				// Each tick outside the ring the player is hit for 85, subject to the player's
				// cooldown.
				GameWorld.player.onMessage(this, 0, 0, 0, 85);
				if (GameWorld.player.state == 5) {
					GameWorld.player.faceToward(homeX, homeY);
				}
			}
			break;
		}
		case 386:
			faceToward(params[0] << 8, params[1] << 8);
			// Back home, sequence 10 takes 489, and any other sequence takes 490.
			if (isWithin(params[0] << 8, params[1] << 8, 1536)) {
				if (sequenceId == 10) {
					updateAction(489);
					break;
				}
				updateAction(490);
			}
			break;
		case 497:
			if (parent != null) {
				// If the parent loses flag 0x10000, the unit takes 493 while super.health is under
				// 3 and 491 otherwise.
				if (state == 497 && (parent.flags & 0x10000) == 0) {
					if (super.health < 3) {
						updateAction(493);
						break;
					}
					updateAction(491);
					break;
				}
				if (parent.parent != this && parent.isWithin(this.posX, this.posY - height, 2048)) {
					// Bounces 2 to 4 times (count against 2 plus a random 0..2) before the beam is
					// turned on its owner, hitting it for 256.
					if (count < 2 + GameWorld.randomInRange(0, 2)) {
						count++;
						updateAction(498);
						break;
					}
					parent.parent = GameWorld.player;
					onMessage(parent, 0, 0, 0, 256);
					parent.updateAction(6);
				}
			}
			break;
		case 499:
			faceToward(targetX, targetY);
			reverseHeading();
			// On arrival within 1536 the unit snaps to its target. The leader goes to 494, and
			// high-bit units wait in 500.
			if (isWithin(targetX, targetY, 1536)) {
				this.posX = targetX;
				this.posY = targetY;
				getBounds();
				if ((flags & 0x80000000) == 0) {
					updateAction(494);
					break;
				}
				updateAction(500);
			}
			break;
		case 500:
			// Waiting units move on to 502 once their beam parent loses flag 0x10000.
			if (parent != null && (parent.flags & 0x10000) == 0) {
				updateAction(502);
			}
			break;
		case 512: {
			Entity ent;
			if ((ent = findTarget()) != null) {
				faceToward(ent.posX, ent.posY);
				notifyMatching(256, 2L);
			}
			break;
		}
		case 514:
			// Each tick the player within 12 pixels is hit, subject to the player's cooldown; a
			// parent within 12 pixels is dragged onto the unit and hit.
			if (isWithin(GameWorld.player.posX, GameWorld.player.posY, 3072)) {
				GameWorld.player.onMessage(this, 0, 0, 0, 256);
			}
			if (parent != null && isWithin(parent.posX, parent.posY, 3072)) {
				updateAction(515);
				parent.posX = this.posX;
				parent.posY = this.posY;
				parent.onMessage(this, 0, 0, 0, 256);
			}
			break;
		case 518:
			faceToward(GameWorld.player.posX, GameWorld.player.posY);
			// 518 rises 4 pixels per tick and 521 comes down at the same rate until it is on the
			// ground.
			height += 1024;
			break;
		case 521:
			height -= 1024;
			if (height < 0) {
				height = 0;
			}
			break;
		default:
			break;
		}

		// Alert marker shortly after entering combat
		if ((GameWorld.gameTicks - this.combatStartTick) * 83 < 1000) {
			// Type 7 draws the marker 15 pixels higher.
			int yOffset = 0;
			if (type == 7) {
				yOffset = 15;
			}
			GameWorld.enqueueCommand(1, index, 16, 13, 0, this.posX >> 8, (this.posY >> 8) - yOffset);
		}
		if (type == 7 && (state == 4 || state == 102)) {
			int distance = 2560;
			// At most four trail pieces are spawned, one every other tick. Each is chained from
			// the previous one through parent, and the position is restored afterwards.
			if (GameWorld.gameTicks % 2 == 0 && super.health < 4) {
				int savedX = this.posX;
				int savedY = this.posY;
				Actor origin;
				if (parent != null) {
					origin = parent;
				} else {
					origin = this;
					if (type == 7) {
						// Rounds the heading to the nearest multiple of 90: 130 becomes 90, and
						// 320 becomes 0. The first piece lands 5120 (20 pixels) ahead, and each
						// later piece 2560 from the one before it.
						heading = (heading + 45) % 360 / 90 * 90;
						distance = 5120;
					} else {
						this.posX = offsetX(768);
						this.posY = offsetY(768) + 2560 - 2048;
					}
				}
				parent = Actor.createChild(this, origin.offsetX(distance), origin.offsetY(distance), 256);
				parent.speed = 512;
				parent.heading = heading;
				super.health++;
				setPosition(savedX, savedY);
			}
		}
		if (type == 5) {
			// Type 5 in states 118 and 3 plays a trail, using value -3 when facing 0 or 180 and -1
			// otherwise.
			if (state != 0 && state != 4 && state != 5 && (state == 118 || state == 3)) {
				if (heading != 180 && heading != 0) {
					GameWorld.enqueueCommand(1, index, 15, 4, -1, this.posX >> 8, this.posY >> 8);
				} else {
					GameWorld.enqueueCommand(1, index, 15, 4, -3, this.posX >> 8, this.posY >> 8);
				}
			}
		} else if (type == 36) {
			// Type 36 leaves a trail every other tick while it splits, circles or returns.
			if ((state == 382 || state == 383 || state == 389 || state == 386 || state == 499) && GameWorld.gameTicks % 2 == 0) {
				GameWorld.enqueueCommand(1, index, 17, 21 + animId - entryValue(1), -2, this.posX >> 8, this.posY - height >> 8);
			}
		} else {
			Actor part;
			// This long constant is a single-bit flag mask passed to findCollider.
			if (type == 41 && (part = findCollider(281474976710656L)) != null && part.type == 48 && part.state == 8) {
				part.posX = part.offsetX(1024);
				part.posY = part.offsetY(1024);
				part.height = 0;
				part.speed = 0;
				part.getBounds();
				part.updateAction(6);
			}
		}
		if (type == 54) {
			// Type 54 boxes can follow the frame, so they are rebuilt each tick.
			getBounds();
		}
	}

	public void render(Graphics g) {
		// A type 54 variant 4 without flag 0x40000000 in states 3, 194, 197 or 2 is not drawn, but
		// the overlays below still run.
		if (type != 54 || params[8] != 4 || (flags & 0x40000000) != 0 || state != 3 && state != 194 && state != 197
				&& state != 2) {
			if (type == 47) {
				if (state != 136 && state != 137) {
					if (params[9] == 1) {
						groupPalettes = sprite26GroupPalettes[1];
					} else {
						groupPalettes = sprite26GroupPalettes[0];
					}
				} else {
					groupPalettes = sprite26GroupPalettes[3];
				}
			} else if (type == 7) {
				groupPalettes = sprite3GroupPalettes[0];
			} else if (type != 5 && type != 6) {
				if (type == 39) {
					groupPalettes = Actor.sprite0GroupPalettes[1];
				}
			} else {
				groupPalettes = sprite2GroupPalettes[0];
			}
			// The remap is a static shared by all draws, so each branch sets it and it is cleared
			// after the main draw.
			if (type == 54 && sprite.spriteId == 29) {
				if (params[8] == 4) {
					GameWorld.sprites[15].drawEntry(g, 1, 0, posX >> 8, posY - height >> 8, 0, 0, 0);
					Frame.paletteRemap = sprite29PaletteRemaps[1];
				} else {
					Frame.paletteRemap = sprite29PaletteRemaps[0];
				}
			} else if (type == 58 && sprite.spriteId == 34) {
				if (params[8] == 1) {
					Frame.paletteRemap = sprite34PaletteRemaps[2];
				} else if (params[8] == 2) {
					Frame.paletteRemap = sprite34PaletteRemaps[1];
				} else {
					Frame.paletteRemap = sprite34PaletteRemaps[0];
				}
			} else if (sprite.spriteId == 17) {
				Frame.paletteRemap = sprite17PaletteRemaps[1];
				if ((flags & 0x80000000) != 0 || state == 382 || state == 383 || state == 389) {
					Frame.paletteRemap = sprite17PaletteRemaps[2];
				}
			} else {
				Frame.paletteRemap = null;
			}
			// Flag 0x8000 adds an 8-frame effect under the unit.
			if ((flags & 0x8000) != 0) {
				GameWorld.sprites[0].drawEntry(g, 236, GameWorld.gameTicks % 8, posX >> 8, posY - height >> 8, 0, 0, 0);
			}
			Frame.groupPalettes = groupPalettes;
			// Type 39 is not drawn while jumping (516, 517).
			if (type != 39 || state != 516 && state != 517) {
				drawEntity(g);
			}
			if ((flags & 0x40000) != 0) {
				// Target marker above the sprite
				Frame marker = GameWorld.sprites[16];
				int x = posX >> 8;
				int y = posY >> 8;
				int imageIndex = sprite.getEntryFrame(animId, frameIndex);
				// The marker sits 16 pixels above the current frame's top, using the height byte
				// at slot 3 of that frame's bounds.
				int markerY = y - (sprite.frameBounds[(imageIndex << 2) + 3] & 0xff) - 16;
				marker.drawEntry(g, 31, animId % 2, x, markerY, 0, 0, 0);
				GameWorld.drawText(g, "TARGET", x, markerY + 1, 17, 0, 0);
			}
			Frame.paletteRemap = null;
			// Flag 0x200000 shows a health bar, except on death and while a type 36 circles.
			if ((flags & 0x200000) != 0 && state != 6 && (type != 36 || state != 383 && state != 389)) {
				drawHealthBar(g, health, getMaxHealth());
			}
		}
		if (type == 36) {
			if (params[8] == 2 && state != 501 && state != 500 && state != 494 && state != 495 && state != 502) {
				// Type 36 variant 2 shows an effect while its damage is cut to 1, the same states
				// as in onMessage.
				GameWorld.sprites[11].drawEntry(g, 24, GameWorld.gameTicks % 4, posX >> 8, posY - height >> 8, 0, 0, 0);
			}
		} else if (type == 39) {
			if (state == 523) {
				drawOverlayAnimation(g, 11, 24, 0, 0);
			} else if (state == 518 || state == 520 || state == 519 || state == 519) {
				drawOverlayAnimation(g, 11, 33, 0, 0);
			}
		} else if (type == 10 && state == 126 || type == 7 && (state == 103 || state == 104)) {
			int anim = -1;
			int transform = 0;
			if (type == 7) {
				transform = flags & 3;
				// Type 7 picks the overlay by its frame within the sequence and mirrors it with
				// the unit's low two flag bits.
				anim = 48 + (animId - entryValue(1));
			}
			if (anim != -1) {
				GameWorld.sprites[11].drawEntry(g, anim, GameWorld.gameTicks % GameWorld.sprites[11].getEntryCount(anim), posX >> 8,
						posY - height >> 8, transform, 0, 0);
			}
		} else if (type == 56) {
			// A type 56 in state 291 shows a prompt when the player is within 20 pixels, carries
			// nothing, is not riding it, and the unit is within 5888 of its home x.
			if (state == 291 && Math.abs((params[0] << 8) - posX) < 5888 && GameWorld.player.carriedActor == null
					&& GameWorld.player.parent != this && isWithin(GameWorld.player.posX, GameWorld.player.posY, 5120)) {
				GameWorld.sprites[16].drawEntry(g, 4, GameWorld.gameTicks % 2, posX >> 8, posY - height >> 8, 0, 0, 0);
			}
		} else if (type == 7) {
			if (state == 102 && GameWorld.player.parent != this) {
				drawOverlayAnimation(g, 16, 80, 0, 0);
			}
		} else if (type == 54 && state >= 205 && state <= 208) {
			// States 205 to 208 map to animations 10 to 13 of sprite 32.
			int anim = 10 + (state - 205);
			GameWorld.sprites[32].drawEntry(g, anim, GameWorld.gameTicks % 2, posX >> 8, posY - height >> 8, 0, 0, 0);
		}
		if (type == 43 && (state == 141 || state == 142)) {
			// A rising or falling type 43 draws a white line, with a darker one beside it, from 22
			// pixels above its sprite to the camera's top.
			g.setColor(16777215);
			g.drawLine(posX >> 8, -22 + (posY - height >> 8), posX >> 8, GameWorld.cameraY);
			g.setColor(6316327);
			g.drawLine((posX >> 8) + 1, -22 + (posY - height >> 8), (posX >> 8) + 1, GameWorld.cameraY);
		}
		// Runs for every unit on every draw, whatever branch was taken above.
		GameWorld.updateEffects(index);
		// Units in combat are counted each render.
		if (inCombat) {
			GameWorld.combatUnitsDrawn++;
		}
	}

}
