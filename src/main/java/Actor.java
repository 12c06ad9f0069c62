import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * An entity that moves by heading and speed, is pushed out of blocking map tiles, and resolves
 * overlaps with other actors.
 * Per-type behaviour for world actors, dispatched on type and then on state. Positions and heights
 * are fixed point with 8 fraction bits: value >> 8 is the whole unit, so 1536 is 6 units and 256
 * is one unit.
 */
public class Actor extends Entity {
	// Facing direction in degrees.
	int heading = -1;
	/**
	 * The value -2 ends the actor: updateAction(-2) deactivates it, and onMessage ignores every
	 * message while state is -2. Some code assigns state directly, as updateCameraZone does with
	 * 101, which skips enterState and its messages.
	 */
	int state;   //current AI state
	/**
	 * State to switch to next, or -1 for none. updateState enters it when the current entry
	 * finishes, and enterState substitutes it for the requested state when it is set; updateAction
	 * and the message 3 setup clear it first.
	 */
	int nextAction = -1;
	/**
	 * Value of GameWorld.gameTicks when the current state began; age is measured from it.
	 * enterState leaves it unchanged for some types entering certain states, and onMessage kind 6
	 * resets it.
	 */
	int stateStartTick;
	/**
	 * Fixed-point step taken along heading on each updateMovement call; a negative value moves
	 * backwards and makes alignToSurface check the opposite edges. enterState loads it from column
	 * 3 of the new entry, or sets 0 when the state has no entry.
	 */
	int speed;
	/**
	 * Added to speed on each move, or, for entries with duration 32767, used as a vertical
	 * velocity that is added to height and then lowered by 640 per call. enterState starts such
	 * entries at 768.
	 */
	int limit;
	/**
	 * Linked actor whose role depends on type: calculateDamage follows it from a projectile to its
	 * owner, the player and carried actors move with a type 60 through it, and writeState saves
	 * its index so readState can look it up again.
	 */
	Actor parent;
	/**
	 * One value shared by all actors: types 3, 4 and 8 ignore hits until 13 ticks have passed
	 * since the last accepted one, because 12 ticks give 996 age units and only more than 1000
	 * clears it. -1 means no recent hit; the initial 0 is cleared by the same test.
	 */
	private static int lastHitTick;
	/**
	 * Per-type scratch value, for example the height a falling type 12 stops at, the icon selector
	 * 1 to 4 a type 8 shows in render, the respawn delay of a type 26, or how many steps of a type
	 * 69 sequence are done.
	 */
	int count;
	/**
	 * Hit points for types 3, 4 and 8, with the full values 40, 60 and 300 set in message 3. Other
	 * types reuse it: a type 61 counts up to 6, a type 72 keeps the index of the last plate that
	 * reported, and a type 8 with nameId 10 keeps its packed pixel position.
	 */
	int health;
	/**
	 * Script passed to GameWorld.runScript with hook 1 on kind 1, hook 16 on every update, hook 2
	 * on entering state 6, and hook 257 on kinds 6 and 16 for type 8; the message 3 setup chooses
	 * it per type.
	 */
	int scriptId = -1;
	/**
	 * Point and height the actor moves toward: setTarget fills all three, and the walking states
	 * face them each tick and stop within 1536, six whole units. Type 302 uses targetX and targetY
	 * as the far end of its line.
	 */
	int targetX;
	int targetY;
	int targetHeight;
	/**
	 * sequenceOffsets[sequenceId] gives where a sequence starts in sequenceData. There a count is
	 * followed by that many five-short entries: key state, animation code, duration in age units
	 * (0 for none, 32767 for until speed drops to 0), speed, and follow-on state or -1.
	 */
	public static short[] sequenceOffsets;
	public static short[] sequenceData;
	/**
	 * Index into sequenceOffsets chosen per type by the message 3 setup, or -1 when the actor has
	 * no sequence and every state gets speed 0.
	 */
	int sequenceId = -1;
	/**
	 * Index of the key short of the current state's entry, as returned by findSequenceEntry, or
	 * -1; entryValue adds a column number to it.
	 */
	int sequenceEntry = -1;
	/**
	 * Palette remap row that render picks from the static tables; it is copied into the shared
	 * Frame.groupPalettes just before drawing.
	 */
	byte[] groupPalettes;
	/**
	 * Ticks since stateStartTick times 83. It is static and recomputed by updateState for each
	 * actor in turn, so update reads it only for the actor whose updateState just ran; the type 48
	 * countdown divides the same product by 1000 for whole seconds.
	 */
	public static int age;
	/**
	 * Remap rows render chooses by sprite id: four rows for sprite 40, two for sprite 45 and three
	 * each for sprites 0 and 28, filled in the static block at the end.
	 */
	public static final byte[][] sprite40GroupPalettes;
	private static byte[][] sprite45GroupPalettes;
	public static final byte[][] sprite0GroupPalettes;
	private static byte[][] sprite28GroupPalettes;
	/**
	 * Box of the current frame's second collision part, filled by setAltFrameBounds and tested by
	 * notifyMatching and by the type 76 update.
	 */
	private int[] altBounds;
	/**
	 * Rows indexed by level; scaleStats copies one row and scales columns 2, 3, 4, 6, 7 and 12,
	 * getMaxHealth reads column 7 or 1, and calculateDamage reads column 6 directly for non-Unit
	 * attackers.
	 */
	static short[][] levelStats;
	static short[][] levelRanges;
	/**
	 * Rows matched on type in column 0 and a per-type key in column 1; columns 3 to 8 are
	 * multipliers in 1/256 that scaleStats applies to level columns 6, 2, 3, 4, 7 and 12.
	 */
	static short[][] typeStats;
	/**
	 * Text of the last calculateDamage result, read by onMessage to queue a floating text command.
	 * It is left unchanged when the amount is 0 or there is no defender, so it can still hold the
	 * text of an earlier hit.
	 */
	static String message;
	/**
	 * Set by checkVerticalEdge and checkHorizontalEdge just before they call isBlockingTile. Only
	 * the type 12 rule there reads it.
	 */
	static int prevTile;
	/**
	 * True while one type 26 actor runs sequence 54; the type 26 update sets and clears it.
	 */
	private static boolean specialSequenceInUse;

	/**
	 * Reads a column of the current entry, so it is only meaningful while sequenceEntry is not -1;
	 * column 1 is the animation code, 2 the duration, 3 the speed and 4 the follow-on state.
	 */
	final int entryValue(final int column) {
		return Actor.sequenceData[this.sequenceEntry + column];
	}

	/**
	 * Draws in a fixed order: per-type underlays, the palette remap, the body and health bar
	 * unless the state hides the body, per-type overlays, and finally the effect update for this
	 * index. Screen positions are posX >> 8 and, for raised actors, posY - height >> 8;
	 * subtraction binds tighter than the shift, so height is removed before converting to pixels.
	 */
	@Override
	public void render(final Graphics graphics) {
		// Type 24 on sprite 8 in animations 3 or 4 gets frame 0 of sprite 15 entry 8 drawn under
		// its body at the raised position.
		if (this.type == 24 && this.sprite.spriteId == 8 && (this.animId == 3 || this.animId == 4)) {
			final Frame frame = GameWorld.sprites[15];
			final int entryImageIndex = frame.getEntryFrame(8, 0);
			frame.drawFrame(graphics, entryImageIndex, this.posX >> 8, this.posY - this.height >> 8, 0);
		}
		// Underlay for type 35 facing 90 in states 104 or 106 and for type 13 in states 101 or
		// 106. In type 35 state 104 and type 13 state 101 the body is hidden further down, so only
		// this underlay shows.
		if ((this.type == 35 && this.heading == 90 && (this.state == 104 || this.state == 106)) || (this.type == 13 && (this.state == 101 || this.state == 106))) {
			int overlayEntry = 1;
			// Type 35 draws at count, a fixed-point Y set from params[1] in message 3; type 13
			// draws count fixed-point units above posY.
			int overlayY = this.count;
			if (this.type == 13) {
				overlayEntry = 5;
				overlayY = this.posY - this.count;
			}
			if (this.state == 101) {
				// Entry 7 advances one frame every two ticks since the state began, wrapping at
				// the entry's frame count.
				GameWorld.sprites[15].drawEntry(graphics, 7, (GameWorld.gameTicks - this.stateStartTick) / 2 % GameWorld.sprites[15].getEntryCount(7), this.posX >> 8, overlayY >> 8, this.flags, 0, 0);
			} else {
				GameWorld.sprites[15].drawEntry(graphics, overlayEntry, 0, this.posX >> 8, overlayY >> 8, this.flags, 0, 0);
			}
		} else if (this.type == 8) {
			// Type 8 shows an icon above its head while count is nonzero, it is not the dialog
			// actor and flag 0x40000000 is clear; counts 1, 3, 2 and 4 pick entries 26, 27, 28 and
			// 31 of sprite 16.
			if (this.count != 0 && GameWorld.dialogActor != this && (this.flags & 0x40000000) == 0x0) {
				int iconEntry = -1;
				if (this.count == 1) {
					iconEntry = 26;
				} else if (this.count == 3) {
					iconEntry = 27;
				} else if (this.count == 2) {
					iconEntry = 28;
				} else if (this.count == 4) {
					iconEntry = 31;
				}
				// Icon height above the feet in pixels: 28, or 14 for sprite 8 or for sprite 0 in
				// animation 187.
				int iconRise = 28;
				if (this.sprite.spriteId == 8) {
					iconRise = 14;
				} else if (this.sprite.spriteId == 0 && this.animId == 187) {
					iconRise = 14;
				}
				final Frame iconSprite = GameWorld.sprites[16];
				iconSprite.drawEntry(graphics, iconEntry, GameWorld.gameTicks % iconSprite.getEntryCount(iconEntry), this.posX >> 8, (this.posY >> 8) - iconRise, 0, 0, 0);
			} else if (GameWorld.dialogActor == this && (this.sprite.spriteId == 0 || this.sprite.spriteId == 28)) {
				GameWorld.sprites[16].drawEntry(graphics, 42, 0, this.posX >> 8, (this.posY >> 8) - 28, 0, 0, 0);
			} else if (this.params[8] == 2 && this.sprite.spriteId == 8 && this.animId == 23) {
				GameWorld.sprites[15].drawEntry(graphics, 1, 0, this.posX >> 8, this.posY >> 8, 0, 0, 0);
			}
		} else {
			// Type 91 draws only trails, with no body, health bar, overlay or effect update,
			// because of the return below; flag 0x1000 skips even the trails.
			if (this.type == 91) {
				if ((this.flags & 0x1000) == 0x0) {
					graphics.translate(GameWorld.cameraX, GameWorld.cameraY - 29);
					GameWorld.fireworkActor = this;
					if (GameWorld.trails == null) {
						GameWorld.trails = new Trail[7];
						for (int i = 0; i < 7; ++i) {
							GameWorld.trails[i] = new Trail(i % 4);
						}
					}
					final int frameCount = (Trail.randomBelow(1800) >> 2) + 150 + 1;
					final int stepCount = (Trail.randomBelow(32) >> 1) + 16 + 1;
					++GameWorld.trailRestartCounter;
					for (int j = 0; j < 7; ++j) {
						if (GameWorld.trails[j].finished && GameWorld.trailRestartCounter > 4) {
							// restart a finished trail with fresh random parameters
							final Trail trail = GameWorld.trails[j];
							final boolean bigDots = Trail.randomBelow(3) == 0;
							trail.spread = frameCount;
							trail.pointCount = 30;
							trail.stepCount = stepCount;
							trail.bigDots = bigDots;
							trail.xOffsets = new int[trail.pointCount];
							trail.yOffsets = new int[trail.pointCount];
							trail.colorHistory = new byte[trail.stepCount][3];
							trail.colorR = Trail.randomBelow(128) + 128;
							trail.colorG = Trail.randomBelow(128) + 128;
							trail.colorB = Trail.randomBelow(128) + 128;
							switch (trail.quadrant) {
								case 0: {
									trail.originX = 0xB + Trail.randomBelow(28) + 30;
									trail.originY = 0x12 + Trail.randomBelow(15) + 10;
									break;
								}
								case 1: {
									trail.originX = 0xB + Trail.randomBelow(28) + 58;
									trail.originY = 0x12 + Trail.randomBelow(15) + 10;
									break;
								}
								case 2: {
									trail.originX = 0xB + Trail.randomBelow(28) + 30;
									trail.originY = 0x12 + Trail.randomBelow(15) + 25;
									break;
								}
								case 3: {
									trail.originX = 0xB + Trail.randomBelow(28) + 58;
									trail.originY = 0x12 + Trail.randomBelow(15) + 25;
									break;
								}
								default: {
									break;
								}
							}
							trail.originY = 120;
							for (int k = 0; k < trail.pointCount; ++k) {
								trail.xOffsets[k] = Trail.randomBelow(trail.spread) - (trail.spread >> 1);
								trail.yOffsets[k] = (Trail.randomBelow(trail.spread * 7) >> 3) + (trail.spread << 1);
							}
							trail.headIndex = 0;
							trail.finished = false;
							GameWorld.trailRestartCounter = 0;
						}
						GameWorld.trails[j].advance();
					}
					GameWorld.fireworkActor.advanceAnimation();
					if ((GameWorld.fireworkActor.flags & 0x10000000) != 0x0) {
						GameWorld.fireworkActor.setAnimation(Trail.randomBelow(8));
					}
					for (int l = 0; l < 7; ++l) {
						GameWorld.trails[l].drawTrail(graphics);
					}
					graphics.translate(-GameWorld.cameraX, -GameWorld.cameraY + 29);
				}
				return;
			}
			if (this.type == 63) {
				final Entity entity;
				if ((entity = GameWorld.findEntity(this.params[4])) != null && entity.type == 28) {
					final short anchorX = this.params[0];
					final int endX = (this.posX >> 8) + 3;
					int step = 4;
					if (endX < anchorX) {
						step = -4;
					}
					int segmentEntry = 51;
					if (GameWorld.player.parent == this && GameWorld.player.speed != 0) {
						segmentEntry = 52;
					} else if (anchorX != endX - 3) {
						segmentEntry = 52;
					}
					for (int segmentX = anchorX; step > 0 ? segmentX < endX : segmentX > endX; segmentX += step) {
						GameWorld.sprites[8].drawEntry(graphics, segmentEntry, GameWorld.gameTicks % GameWorld.sprites[8].getEntryCount(segmentEntry), segmentX, this.params[1], 0, 0, 0);
					}
				}
			} else if (this.type == 66) {
				if (GameWorld.phase == 10) {
					this.sprite.currentPalette = 0;
				} else if (GameWorld.phase == 12) {
					this.sprite.currentPalette = 1;
				}
			} else if (this.type == 73) {
				if ((this.flags & 0x10000) != 0x0 && GameWorld.player.parent != this) {
					GameWorld.sprites[16].drawEntry(graphics, 15, GameWorld.gameTicks % 2, this.posX >> 8, this.posY >> 8, 0, 0, 0);
				}
			}
		}
		if (this.sprite != null) {
			if (this.sprite.spriteId == 40) {
				if (this.type == 22 && this.params[4] >= 4 && this.params[4] <= 6) {
					if (this.state == 112) {
						this.groupPalettes = Actor.sprite40GroupPalettes[0];
					} else if (this.state == 111) {
						this.groupPalettes = Actor.sprite40GroupPalettes[1];
					} else if (this.state == 113) {
						this.groupPalettes = Actor.sprite40GroupPalettes[2];
					} else if (this.state == -2) {
						this.groupPalettes = Actor.sprite40GroupPalettes[1];
					}
				} else if (this.type == 70 && GameWorld.phase == 24) {
					this.groupPalettes = Actor.sprite40GroupPalettes[3];
				} else {
					this.groupPalettes = Actor.sprite40GroupPalettes[2];
				}
			} else if (this.sprite.spriteId == 45) {
				if (this.type == 37) {
					this.groupPalettes = Actor.sprite45GroupPalettes[1];
				} else {
					this.groupPalettes = Actor.sprite45GroupPalettes[0];
				}
			} else if (this.sprite.spriteId == 0) {
				if (this.type == 2) {
					this.groupPalettes = Actor.sprite0GroupPalettes[0];
				} else if (this.params != null && this.params[10] == 17) {
					this.groupPalettes = Actor.sprite0GroupPalettes[1];
				} else {
					this.groupPalettes = Actor.sprite0GroupPalettes[2];
				}
			} else if (this.sprite.spriteId == 28) {
				if (this.type == 3) {
					this.groupPalettes = Actor.sprite28GroupPalettes[0];
				} else if (this.type == 8) {
					if (this.params[10] == 11) {
						this.groupPalettes = Actor.sprite28GroupPalettes[2];
					} else if (this.params[10] == 3) {
						this.groupPalettes = Actor.sprite28GroupPalettes[0];
					} else {
						this.groupPalettes = Actor.sprite28GroupPalettes[1];
					}
				}
			}
		}
		// Frame.groupPalettes is shared by all drawing. It must be set for every actor before
		// drawEntity, or the previous actor's remap would be used. An actor whose branch above
		// assigns nothing keeps its last remap.
		Frame.groupPalettes = this.groupPalettes;
		if (!((this.type == 35 && this.state == 104) || (this.type == 13 && this.state == 101) || (this.type == 26 && this.state == 151) || (this.type == 8 && this.params[8] == 11) || (this.type == 45 && GameWorld.secondMapActive))) {
			this.drawEntity(graphics);
			if ((this.flags & 0x200000) != 0x0) {
				int fullHealth = 40;
				if (this.type == 4 || (this.type == 8 && this.params[8] == 13)) {
					fullHealth = 60;
				} else if (this.type == 8 && this.params[8] == 15) {
					fullHealth = 300;
				}
				this.drawHealthBar(graphics, this.health, fullHealth);
			}
		}
		if (this.type == 26 && this.state == 151) {
			GameWorld.sprites[11].drawEntry(graphics, 25, (GameWorld.gameTicks - this.stateStartTick) % 10, this.posX >> 8, this.posY >> 8, 0, 0, 0);
		}
		if (this.type == 37) {
			if (GameWorld.player.carriedActor != this && this.state == 0) {
				GameWorld.sprites[16].drawEntry(graphics, 40, GameWorld.gameTicks % GameWorld.sprites[16].getEntryCount(40), this.posX >> 8, (this.posY >> 8) - 8, 0, 0, 0);
			}
		} else if (this.type == 11) {
			if (this.state == 555) {
				GameWorld.sprites[16].drawEntry(graphics, 15, GameWorld.gameTicks % GameWorld.sprites[16].getEntryCount(15), this.posX >> 8, (this.posY >> 8) - (this.params[4] << 3) + 16, 0, 0, 0);
			}
		} else if (this.type == 13) {
			// no overlay for type 13
		} else if (this.type == 15) {
			final Actor actor;
			if ((actor = (Actor) GameWorld.findEntity(this.params[4])) != null) {
				GameWorld.enqueueCommand(2, -1, 3485228, this.posX >> 8, (this.posY - 6144 >> 8) - 1, actor.posX >> 8, (actor.posY - 6144 >> 8) - 1);
				GameWorld.enqueueCommand(2, -1, 3485228, this.posX >> 8, (this.posY - 6144 >> 8) + 1, actor.posX >> 8, (actor.posY - 6144 >> 8) + 1);
				GameWorld.enqueueCommand(2, -1, 10910801, this.posX >> 8, this.posY - 6144 >> 8, actor.posX >> 8, actor.posY - 6144 >> 8);
			}
		} else if (this.type == 65) {
			final Actor firstEnd = (Actor) GameWorld.findEntity(this.params[4]);
			final Actor secondEnd = (Actor) GameWorld.findEntity(this.params[5]);
			graphics.setColor(10910801);
			graphics.drawLine((firstEnd.posX >> 8) - 1, (this.posY >> 8) - 33, (firstEnd.posX >> 8) - 1, firstEnd.posY >> 8);
			graphics.setColor(3485228);
			graphics.drawLine(firstEnd.posX >> 8, (this.posY >> 8) - 33, firstEnd.posX >> 8, firstEnd.posY >> 8);
			graphics.setColor(10910801);
			graphics.drawLine(firstEnd.posX >> 8, (this.posY >> 8) - 33 - 1, secondEnd.posX >> 8, (this.posY >> 8) - 33 - 1);
			graphics.setColor(3485228);
			graphics.drawLine(firstEnd.posX >> 8, (this.posY >> 8) - 33, secondEnd.posX >> 8, (this.posY >> 8) - 33);
			graphics.setColor(10910801);
			graphics.drawLine((secondEnd.posX >> 8) - 1, (this.posY >> 8) - 33, (secondEnd.posX >> 8) - 1, secondEnd.posY >> 8);
			graphics.setColor(3485228);
			graphics.drawLine(secondEnd.posX >> 8, (this.posY >> 8) - 33, secondEnd.posX >> 8, secondEnd.posY >> 8);
		} else if (this.type == 17) {
			if (this.state == -2 || this.state == 6) {
				GameWorld.sprites[11].drawEntry(graphics, 18, GameWorld.gameTicks % GameWorld.sprites[11].getEntryCount(18), this.posX >> 8, (this.posY >> 8) + 60, 0, 0, 0);
			} else if ((this.flags & 0x10000) != 0x0) {
				GameWorld.sprites[16].drawEntry(graphics, 73, GameWorld.gameTicks % 4, this.posX >> 8, (this.posY >> 8) + 10, 0, 0, 0);
			}
		} else if (this.type == 9) {
			if (this.state == 0) {
				GameWorld.sprites[16].drawEntry(graphics, 4, GameWorld.gameTicks % 2, this.posX >> 8, (this.posY - this.height >> 8) + 38, 0, 0, 0);
			}
		} else if (this.type == 61) {
			if (GameWorld.player.state != 148 && GameWorld.player.state != 155 && GameWorld.player.state != 147) {
				GameWorld.sprites[16].drawEntry(graphics, 31, GameWorld.gameTicks % 2, this.posX >> 8, this.posY - this.height >> 8, 0, 0, 0);
			}
		} else if (this.type == 62) {
			if (this.count == 0 && (this.flags & 0x10000) != 0x0) {
				GameWorld.sprites[16].drawEntry(graphics, 31, GameWorld.gameTicks % 2, this.posX >> 8, this.posY - this.height - 1920 >> 8, 0, 0, 0);
			}
		} else if (this.type == 48) {
			if (this.state == 181 || this.state == 183) {
				final int elapsedSeconds = (GameWorld.gameTicks - this.stateStartTick) * 83 / 1000;
				GameWorld.drawText(graphics, Integer.toString((this.state == 181) ? (9 - elapsedSeconds) : (3 - elapsedSeconds)), this.posX >> 8, (this.posY - this.height >> 8) - 10, 1, 0, 0);
			}
			if ((this.state == 181 && this.sprite.spriteId == 5 && GameWorld.player.carriedActor != this) || (this.state == 0 && GameWorld.player.carriedActor != this)) {
				GameWorld.sprites[16].drawEntry(graphics, 40, GameWorld.gameTicks % 2, this.posX >> 8, (this.posY - this.height >> 8) - 10, 0, 0, 0);
			}
		} else if (this.type == 63) {
			int showHint = 1;
			if ((this.flags & 0x10000) == 0x0) {
				showHint = 0;
			}
			if (GameWorld.player.parent == this) {
				showHint = 0;
			}
			if (Math.abs((this.params[0] << 8) - this.posX) > 5888) {
				showHint = 0;
			}
			if (showHint != 0) {
				GameWorld.sprites[16].drawEntry(graphics, 4, GameWorld.gameTicks % 2, (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -6 : 6), (this.posY - this.height >> 8) - 10, 0, 0, 0);
			}
		} else if (this.type == 302) {
			final int startX = this.posX;
			final int startY = this.posY;
			final int endX = this.targetX;
			final int endY = this.targetY;
			final int perpX = 256 * GameWorld.sinCos((this.heading + 90) % 360, false) >> 8;
			final int perpY = 256 * GameWorld.sinCos((this.heading + 90) % 360, true) >> 8;
			graphics.setColor(16737538);
			graphics.drawLine(startX + perpX >> 8, startY + perpY >> 8, endX + perpX >> 8, endY + perpY >> 8);
			graphics.drawLine(startX - perpX >> 8, startY - perpY >> 8, endX - perpX >> 8, endY - perpY >> 8);
			final int outerPerpX = perpX << 1;
			final int outerPerpY = perpY << 1;
			graphics.setColor(16711680);
			graphics.drawLine(startX + outerPerpX >> 8, startY + outerPerpY >> 8, endX + outerPerpX >> 8, endY + outerPerpY >> 8);
			graphics.drawLine(startX - outerPerpX >> 8, startY - outerPerpY >> 8, endX - outerPerpX >> 8, endY - outerPerpY >> 8);
			graphics.setColor(16777215);
			graphics.drawLine(startX >> 8, startY >> 8, endX >> 8, endY >> 8);
		}
		GameWorld.updateEffects(this.index);
	}

	final void drawHealthBar(final Graphics graphics, final int currentHealth, final int fullHealth) {
		int barY = (this.posY - this.height >> 8) - 20 - 4;
		if (this.type == 8) {
			barY -= 8;
		}
		final int centerX = this.posX >> 8;
		int fillWidth = (currentHealth << 4) / fullHealth;
		if (fillWidth <= 0 && currentHealth > 0) {
			fillWidth = 2;
		}
		graphics.setColor(-65536);
		graphics.fillRect(centerX - 8, barY, fillWidth, 2);
		graphics.setColor(-16711936);
		graphics.drawRect(centerX - 8, barY, 16, 2);
	}

	final void updateMovement() {
		if ((this.flags & 0x20) != 0x0) {
			return;
		}
		if (this.state == 3 && this instanceof Unit) {
			final Entity target;
			if ((target = ((Unit)this).findTarget()) != null && this.isWithin(target.posX, target.posY, this.speed)) {
				this.setPosition(target.posX, target.posY);
				return;
			}
		}
		if (this.speed == 0) {
			return;
		}
		if (this.sequenceEntry != -1 && this.entryValue(2) == 32767) {
			if (this.limit < 0) {
				final byte tile;
				if ((tile = GameWorld.getTileAt(this.posX, this.posY)) < 16 && tile - this.targetId >= (this.height >> 8) / 0x8 + 1) {
					this.speed = 0;
					this.limit = 0;
					this.posY -= this.height;
					this.height = 0;
				}
			}
			this.height += this.limit;
			this.limit -= 640;
			if (this.height <= 0) {
				this.speed = 0;
				this.limit = 0;
				this.height = 0;
			}
		} else {
			this.speed += this.limit;
		}
		this.posX = this.offsetX(this.speed);
		this.posY = this.offsetY(this.speed);
		this.getBounds();
		if (this.type == 60) {
			final Entity entity;
			if ((entity = GameWorld.findEntity(this.params[4])) != null) {
				this.moveWith(entity);
			}
			this.getBounds();
			// params[6] and params[7] are two carried slots. A slot the player is riding is
			// skipped here, because the player's carried actor is moved below.
			for (int i = 0; i < 2; ++i) {
				final Entity carried;
				if ((carried = GameWorld.findEntity(this.params[6 + i])) != null && (carried.type == 8 || Entity.containsPoint(carried.posX, carried.posY, this.bounds)) && GameWorld.player.carriedActor != carried) {
					this.moveWith(carried);
					if (carried.type == 6 && ((Actor) carried).state == 116) {
						this.moveWith(((Actor) carried).parent);
					}
				}
			}
			if (GameWorld.player.parent == this) {
				this.moveWith(GameWorld.player);
				if (GameWorld.player.carriedActor != null) {
					this.moveWith(GameWorld.player.carriedActor);
				}
			}
		} else if (this.type == 1 && this.state == 152) {
			final Actor actor;
			if (Math.abs(((actor = this.parent).params[0] << 8) - actor.posX) > 5888) {
				this.posX = this.offsetX(-this.speed);
				this.posY = this.offsetY(-this.speed);
				this.getBounds();
				this.updateAction(0);
				this.parent = null;
				return;
			}
			Actor link = actor;
			while (link != null) {
				this.moveWith(link);
				if (link.type == 63) {
					// This is the parent's sideways offset in pixels. The linked type 28/59 entity
					// is moved up by the same amount, (params[1] - sideOffset) << 8. Any other
					// linked entity is carried along on the next loop pass.
					final int sideOffset = Math.abs(link.posX - (link.params[0] << 8)) >> 8;
					if ((link = (Actor) GameWorld.findEntity(link.params[4])) != null && (link.type == 28 || link.type == 59)) {
						link.posY = link.params[1] - sideOffset << 8;
						link.getBounds();
						link = null;
					}
				} else {
					link = null;
				}
			}
		}
	}

	// Approximate length of the vector (dx, dy) without a square root.
	public static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int min;
		int max;
		if (dx < dy) {
			min = dx;
			max = dy;
		} else {
			min = dy;
			max = dx;
		}
		return (max << 8) - (max << 3) - (max << 1) + (min << 6) + (min << 5) + (min << 2) + (min << 1) >> 8;
	}

	public final boolean isWithin(final int x, final int y, final int range) {
		return approxDistance(this.posX - x, this.posY - y) <= range;
	}

	final void updateAction(final int newState) {
		this.nextAction = -1;
		this.enterState(newState);
		if (this.sequenceEntry != -1) {
			final int animation;
			// entryValue(1) codes: -2 cancels queued commands and sets 0x8; -3 only clears 0x8; -4
			// keeps the current frame. Any other value selects a frame, and while 0x8 is set -1
			// selects no frame.
			if ((animation = this.entryValue(1)) == -2) {
				GameWorld.cancelCommands(this.index, -1);
				this.flags |= 0x8;
			} else if ((this.flags & 0x8) != 0x0 && animation != -1) {
				this.flags &= 0xFFFFFFF7;
				this.setHeadingAnimation(animation);
			} else if (animation == -3) {
				this.flags &= 0xFFFFFFF7;
			} else if (animation != -4) {
				this.setHeadingAnimation(animation);
				if (this.sprite != null && this.sprite.spriteId == 11 && (animation == 5 || animation == 4 || animation == 15 || animation == 9 || animation == 44)) {
					GameWorld.startSound(1);
				}
			}
		}
		if (this.state == -2) {
			if (this.sequenceEntry == -1) {
				GameWorld.cancelCommands(this.index, -1);
				this.flags |= 0x8;
			}
			this.deactivate(true);
		}
		this.getBounds();
	}

	// Entries of a sequence are 5 shorts long and follow its count in sequenceData.
	final int findSequenceEntry(final int key) {
		// Returns the index of the key short equal to key, or -1. For a sequence starting at
		// 10 with count 3, keys are at 11, 16 and 21.
		if (this.sequenceId == -1) {
			return -1;
		}
		final short start = Actor.sequenceOffsets[this.sequenceId];
		for (int i = 0; i < Actor.sequenceData[start]; ++i) {
			final int entry;
			if (Actor.sequenceData[entry = start + 1 + i * 5] == key) {
				return entry;
			}
		}
		return -1;
	}

	final int offsetX(final int distance) {
		return this.posX + (distance * GameWorld.sinCos(this.heading, false) >> 8);
	}

	final int offsetY(final int distance) {
		return this.posY + (distance * GameWorld.sinCos(this.heading, true) >> 8);
	}

	private void moveWith(final Entity entity) {
		if (entity instanceof Actor) {
			final Actor actor;
			final int savedHeading = (actor = (Actor) entity).heading;
			actor.heading = this.heading;
			actor.posX = actor.offsetX(this.speed);
			actor.posY = actor.offsetY(this.speed);
			actor.heading = savedHeading;
			actor.getBounds();
			return;
		}
		entity.posX += this.offsetX(this.speed) - this.posX;
		entity.posY += this.offsetY(this.speed) - this.posY;
		entity.getBounds();
	}

	public final void reverseHeading() {
		this.heading += 180;
		this.heading %= 360;
	}

	final int[] computeCorners() {
		Entity.tmpBounds[0] = this.params[4] + this.params[0] << 8;
		Entity.tmpBounds[1] = this.params[5] + this.params[1] << 8;
		Entity.tmpBounds[2] = (this.params[6] << 8) + Entity.tmpBounds[0];
		Entity.tmpBounds[3] = (this.params[7] << 8) + Entity.tmpBounds[1];
		return Entity.tmpBounds;
	}

    int[] getBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        if (type == 12) {
            bounds[0] = posX - 2560;
            bounds[1] = posY - 2560;
            bounds[2] = bounds[0] + 5120;
            bounds[3] = bounds[1] + 3584;
        }
        else if (type == 59) {
            bounds = super.getBounds();
            bounds[1] -= 2048;
            bounds[3] += 4096;
        }
        else if (type == 13 && state != 104 && state != 105 && state != 102) {
            if (params[4] < 0 && animId != 5 && params[7] != 5 && params[7] != 6) {
                bounds[0] = posX - 2944;
                bounds[1] = posY;
                bounds[2] = bounds[0] + 6016;
                bounds[3] = bounds[1] + 4608;
                if (state == 103) {
                    bounds[0] -= 1024;
                    bounds[2] += 1024;
                }
            }
            else {
                bounds = super.getBounds();
                if (params[7] == 6) {
                    bounds[0] += 1024;
                    bounds[2] -= 1024;
                }
            }
        }
        else if (type == 13 && state == 102) {
            bounds = super.getBounds();
            bounds[1] += 2048;
        }
        else if (type == 20) {
            bounds[0] = posX - 2048;
            bounds[1] = posY - 1024;
            bounds[2] = bounds[0] + 4096;
            bounds[3] = bounds[1] + 5760;
        }
        else if (type == 57) {
            if (animId >= 6 && animId <= 8) {
                if (this.parent == GameWorld.player) {
                    bounds[0] = posX - 1024;
                    bounds[1] = posY - 1024;
                    bounds[2] = bounds[0] + 4096;
                    bounds[3] = bounds[1] + 6400;
                }
                else {
                    bounds[0] = posX - 1024;
                    bounds[1] = posY - 1024;
                    bounds[2] = bounds[0] + 1920;
                    bounds[3] = bounds[1] + 3968;
                }
            }
            else {
                bounds[0] = posX - 1024;
                bounds[1] = posY - 1024;
                bounds[2] = bounds[0] + 1920;
                bounds[3] = bounds[1] + 1920;
            }
        }
        else if (type == 2 || type == 8 || type == 37 || type == 61 || type == 18) {
            bounds[0] = posX - 1024;
            bounds[1] = posY - 1024;
            bounds[2] = bounds[0] + 1920;
            bounds[3] = bounds[1] + 1920;
            if (type == 8) {
                if (params[8] == 9) {
                    bounds[1] -= 2048;
                }
                else if ((params[8] == 22 || (params[8] >= 4 && params[8] <= 7)) && (flags & 0x2000) != 0x0) {
                    bounds[3] += 4096;
                }
                else if (params[8] == 20) {
                    bounds[0] -= 10240;
                }
                if (params[8] == 2 && (animId == 23 || this.sprite.spriteId == 28)) {
                    bounds[0] = posX - 2048;
                    bounds[1] = posY - 256;
                    bounds[2] = bounds[0] + 4096;
                    bounds[3] = bounds[1] + 3072;
                }
                if (params[8] == 3) {
                    bounds[0] = posX - 1536;
                    bounds[1] = posY - 1920;
                    bounds[2] = bounds[0] + 2944;
                    bounds[3] = bounds[1] + 2944;
                }
            }
        }
        else if (type == 26 || type == 51) {
            bounds[0] = posX - 1024;
            bounds[1] = posY - 1024;
            bounds[2] = bounds[0] + 1920;
            bounds[3] = bounds[1] + 1920;
        }
        else if (type == 48 || (type == 35 && state == 0) || type == 24 || type == 11) {
            if (animId == 3) {
                bounds[0] = posX - 2048;
                bounds[1] = posY - 1024;
                bounds[2] = bounds[0] + 4096;
                bounds[3] = bounds[1] + 2048;
            }
            else {
                bounds[0] = posX - 1024;
                bounds[1] = posY - 1024;
                bounds[2] = bounds[0] + 2048;
                bounds[3] = bounds[1] + 2048;
            }
        }
        else if (type == 70) {
            if (params[6] == 0) {
                return bounds;
            }
            if (params[10] == 1 || params[10] == 4) {
                bounds[0] = posX - 1536;
                bounds[1] = posY - 4096;
                bounds[2] = bounds[0] + 3072;
                bounds[3] = bounds[1] + 5888;
            }
            else {
                System.arraycopy(this.computeCorners(), 0, bounds, 0, bounds.length);
            }
        }
        else if (type == 79) {
            bounds[0] = posX - 1536;
            bounds[1] = posY + 2048;
            bounds[2] = bounds[0] + 3072;
            bounds[3] = bounds[1] + 1280;
        }
        else if (type == 3 || type == 4 || type == 21) {
            bounds[0] = posX - 1024;
            bounds[1] = posY - 768;
            bounds[2] = bounds[0] + 2048;
            bounds[3] = bounds[1] + 1536;
        }
        else if (type == 60) {
            bounds[0] = posX - 4608;
            bounds[1] = posY - 2560;
            bounds[2] = bounds[0] + 9216;
            bounds[3] = bounds[1] + 7936;
        }
        else if (type == 63) {
            bounds[0] = posX - 768;
            bounds[1] = posY - 640;
            bounds[2] = bounds[0] + 1536;
            bounds[3] = bounds[1] + 3072;
        }
        else if (type == 62) {
            bounds[0] = posX - 2048;
            bounds[1] = posY - 1536;
            bounds[2] = bounds[0] + 4096;
            bounds[3] = bounds[1] + 2304;
        }
        else if (type == 81) {
            bounds[0] = params[0] << 8;
            bounds[1] = params[1] << 8;
            bounds[2] = params[0] + params[3] << 8;
            bounds[3] = params[1] + params[4] << 8;
        }
        else if (type == 28 || type == 22) {
            this.setFrameBounds();
            if (bounds[3] == 0) {
                bounds = super.getBounds();
            }
        }
        else if (type == 9 || type == 76) {
            this.setFrameBounds();
        }
        else if (type == 72) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[3] << 8);
            bounds[3] = posY + (params[4] << 8);
        }
        else if (type == 25 && (state == 375 || state == 377)) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = 0;
            bounds[3] = 0;
        }
        else {
            bounds = super.getBounds();
            if (type == 28) {
                bounds[3] -= 128;
            }
            else if (type == 59) {
                bounds[3] += 1536;
            }
        }
        return bounds;
    }
    
    final void setFrameBounds() {
        if (this.bounds == null) {
            this.bounds = new int[4];
        }
        if (this.sprite != null && this.sprite.boxOffsets != null) {
            final int frame = this.sprite.getEntryFrame(this.animId, this.frameIndex);
            final int firstPart = this.sprite.boxOffsets[frame];
            final int endPart = this.sprite.boxOffsets[frame + 1];
            // A frame with no parts gets an all-zero box. A missing sprite or boxOffsets leaves
            // the old box in place.
            if (endPart - firstPart < 1) {
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = 0;
                this.bounds[3] = 0;
            }
            else {
                int dataIndex = firstPart << 2;
                if ((flags & 0x1) == 0x0) {
                    this.bounds[0] = this.posX + (this.sprite.collisionBoxes[dataIndex++] << 8);
                    this.bounds[1] = this.posY + (this.sprite.collisionBoxes[dataIndex++] << 8);
                    this.bounds[2] = this.bounds[0] + ((this.sprite.collisionBoxes[dataIndex++] & 0xFF) << 8);
                    this.bounds[3] = this.bounds[1] + ((this.sprite.collisionBoxes[dataIndex] & 0xFF) << 8);
                }
                else {
                    // mirrored frame: the box is flipped around posX
                    this.bounds[0] = this.posX - (this.sprite.collisionBoxes[dataIndex++] << 8) - (this.sprite.collisionBoxes[dataIndex + 1] << 8);
                    this.bounds[1] = this.posY + (this.sprite.collisionBoxes[dataIndex++] << 8);
                    this.bounds[2] = this.bounds[0] + ((this.sprite.collisionBoxes[dataIndex++] & 0xFF) << 8);
                    this.bounds[3] = this.bounds[1] + ((this.sprite.collisionBoxes[dataIndex] & 0xFF) << 8);
                }
            }
        }
    }
    
    void setAltFrameBounds() {
        if (this.altBounds == null) {
            this.altBounds = new int[4];
        }
        if (this.sprite != null && this.sprite.boxOffsets != null) {
            final int frame = this.sprite.getEntryFrame(this.animId, this.frameIndex);
            final int firstPart = this.sprite.boxOffsets[frame];
            final int endPart = this.sprite.boxOffsets[frame + 1];
            if (endPart - firstPart > 1) {
                int dataIndex = firstPart + 1 << 2;
                if ((flags & 0x1) == 0x0) {
                    this.altBounds[0] = this.posX + (this.sprite.collisionBoxes[dataIndex++] << 8);
                    this.altBounds[1] = this.posY + (this.sprite.collisionBoxes[dataIndex++] << 8);
                    this.altBounds[2] = this.altBounds[0] + ((this.sprite.collisionBoxes[dataIndex++] & 0xFF) << 8);
                    this.altBounds[3] = this.altBounds[1] + ((this.sprite.collisionBoxes[dataIndex] & 0xFF) << 8);
                }
                else {
                    this.altBounds[0] = this.posX - (this.sprite.collisionBoxes[dataIndex++] << 8) - (this.sprite.collisionBoxes[dataIndex + 1] << 8);
                    this.altBounds[1] = this.posY + (this.sprite.collisionBoxes[dataIndex++] << 8);
                    this.altBounds[2] = this.altBounds[0] + ((this.sprite.collisionBoxes[dataIndex++] & 0xFF) << 8);
                    this.altBounds[3] = this.altBounds[1] + ((this.sprite.collisionBoxes[dataIndex] & 0xFF) << 8);
                }
            }
            else {
                this.altBounds[0] = 0;
                this.altBounds[1] = 0;
                this.altBounds[2] = 0;
                this.altBounds[3] = 0;
            }
        }
    }
    
    final void faceToward(final int x, final int y) {
        this.heading = GameWorld.angleOf(x - this.posX >> 8, y - this.posY >> 8);
        if (this.sequenceEntry != -1) {
            setHeadingAnimation(this.entryValue(1));
        }
    }
    
    final void updateFacing() {
        if (this.animId == 198 || (this.animId >= 99 && this.animId <= 101)) {
            return;
        }
        if (this.animId == 38) {
            this.heading = 270;
        }
        // Otherwise the triplet position sets the heading: 0 gives 270, 1 gives 0 or 180 from the
        // mirror bit, 2 gives 90.
        else if (this.animId % 3 == 0) {
            this.heading = 270;
        }
        else if (this.animId % 3 == 1) {
            if ((flags & 0x1) != 0x0) {
                this.heading = 180;
            }
            else {
                this.heading = 0;
            }
        }
        else if (this.animId % 3 == 2) {
            this.heading = 90;
        }
    }
    
    final void setHeadingAnimation(int anim) {
        if (anim < 0) {
            return;
        }
        // Remaps base animations: the player carrying an actor shifts 6..12 by 99. A type 3 with
        // a parent maps 0..3 to 18..21 and 24 to 21.
        if (type == 1 && GameWorld.player.carriedActor != null) {
            if (anim >= 6 && anim <= 12) {
                anim += 99;
            }
        }
        else if (type == 3 && this.parent != null && this.nextAction != 126) {
            if (anim >= 0 && anim <= 3) {
                anim += 18;
            }
            else if (anim == 24) {
                anim = 21;
            }
        }
        else if (type == 8 && params[8] == 15) {
            if (this.parent != null && anim >= 0 && anim <= 3) {
                anim += 12;
            }
        }
        else if (type == 44 && params[5] == 0 && (params[3] == 53 || params[3] == 50 || params[3] == 56)) {
            anim += params[3] - 6;
        }
        // Picks from a triplet by heading: anim for 225..315, anim+2 for 45..135, anim+1 sideways.
        // Bit 0x1 marks the mirrored side for 136..224. A negative heading such as the initial -1
        // falls into the anim+1 case.
        final int angle = this.heading % 360;
        if (this.sprite == GameWorld.sprites[0] && anim < 186) {
            if (angle > 135 && angle < 225) {
                this.setAnimation(anim + 1);
                flags |= 0x1;
            }
            else if (angle >= 45 && angle <= 135) {
                this.setAnimation(anim + 2);
                flags &= 0xFFFFFFFE;
            }
            else if (angle >= 225 && angle <= 315) {
                this.setAnimation(anim);
                flags &= 0xFFFFFFFE;
            }
            else if (angle > 315 || angle < 45) {
                this.setAnimation(anim + 1);
                flags &= 0xFFFFFFFE;
            }
        }
        else if (this.sprite == GameWorld.sprites[0] && (anim == 237 || anim == 238)) {
            if (angle > 135 && angle < 225) {
                this.setAnimation(anim + 1);
                flags |= 0x1;
                flags &= 0xFFFFFFFD;
            }
            else if (angle >= 45 && angle <= 135) {
                this.setAnimation(anim);
                flags &= 0xFFFFFFFE;
                flags |= 0x2;
            }
            else if (angle >= 225 && angle <= 315) {
                this.setAnimation(anim);
                flags &= 0xFFFFFFFE;
                flags &= 0xFFFFFFFD;
            }
            else if (angle > 315 || angle < 45) {
                this.setAnimation(anim + 1);
                flags &= 0xFFFFFFFE;
                flags &= 0xFFFFFFFD;
            }
        }
        else if ((this.sprite == GameWorld.sprites[17] && anim < 24) || (this.sprite == GameWorld.sprites[28] && anim < 33) || this.sprite == GameWorld.sprites[27] || this.sprite == GameWorld.sprites[3] || (this.sprite == GameWorld.sprites[21] && anim < 12) || (this.sprite == GameWorld.sprites[2] && anim < 27) || (this.sprite == GameWorld.sprites[26] && anim < 24)) {
            if (angle > 135 && angle < 225) {
                this.setAnimation(anim + 1);
                flags |= 0x1;
            }
            else if (angle >= 45 && angle <= 135) {
                this.setAnimation(anim + 2);
                flags &= 0xFFFFFFFE;
            }
            else if (angle >= 225 && angle <= 315) {
                this.setAnimation(anim);
                flags &= 0xFFFFFFFE;
            }
            else if (angle > 315 || angle < 45) {
                this.setAnimation(anim + 1);
                flags &= 0xFFFFFFFE;
            }
        }
        else if ((this.sprite == GameWorld.sprites[26] && anim >= 44) || this.sprite == GameWorld.sprites[36] || (this.sprite == GameWorld.sprites[0] && anim >= 239 && anim <= 244)) {
            // Branch order matters: 136..145 takes the mirrored anim case before the anim+1 case.
            // Headings from 181 up, and negative ones, leave the animation unchanged.
            if (angle >= 0 && angle < 45) {
                this.setAnimation(anim);
                flags &= 0xFFFFFFFE;
            }
            else if (angle > 135 && angle <= 180) {
                this.setAnimation(anim);
                flags |= 0x1;
            }
            else if (angle >= 45 && angle < 75) {
                this.setAnimation(anim + 1);
                flags &= 0xFFFFFFFE;
            }
            else if (angle > 115 && angle < 145) {
                this.setAnimation(anim + 1);
                flags |= 0x1;
            }
            else {
                if (angle < 75 || angle > 115) {
                    return;
                }
                this.setAnimation(anim + 2);
            }
        }
        else if ((this.sprite == GameWorld.sprites[29] && anim < 12) || this.sprite == GameWorld.sprites[34] || this.sprite == GameWorld.sprites[42]) {
            if (angle > 135 && angle < 225) {
                this.setAnimation(anim + 1);
                flags |= 0x1;
            }
            else if (angle >= 45 && angle <= 135) {
                this.setAnimation(anim + 2);
                flags &= 0xFFFFFFFE;
            }
            else if (angle >= 225 && angle <= 315) {
                this.setAnimation(anim);
                flags &= 0xFFFFFFFE;
            }
            else if (angle > 315 || angle < 45) {
                this.setAnimation(anim + 1);
                flags &= 0xFFFFFFFE;
            }
        }
        else if (this.sprite == GameWorld.sprites[24] && anim < 12) {
            // Only two frames: bit 0x1 for 91..269, anim above 180 and anim+1 otherwise.
            if (angle > 90 && angle < 270) {
                flags |= 0x1;
            }
            else {
                flags &= 0xFFFFFFFE;
            }
            if (angle > 180) {
                this.setAnimation(anim);
            }
            else {
                this.setAnimation(anim + 1);
            }
        }
        else {
            if (angle == 180) {
                flags |= 0x1;
            }
            else if (angle == 0) {
                flags &= 0xFFFFFFFE;
            }
            this.setAnimation(anim);
        }
    }
    
    public final void setTarget(final int targetX, final int targetY, final int targetHeight) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetHeight = targetHeight;
    }
    
    public final void aimAt(final int x, final int y) {
        final int dx = x - this.posX;
        final int dy = y - this.posY;
        if (Math.abs(dx) < Math.abs(dy)) {
            if (dy > 0) {
                this.heading = 90;
            }
            else {
                this.heading = 270;
            }
        }
        else if (dx > 0) {
            this.heading = 0;
        }
        else {
            this.heading = 180;
        }
    }
    
    public final short[] findTypeStats() {
        short key = 0;
        if (this.type == 47) {
            key = this.params[9];
        }
        else if (this.type == 10 && this.params != null) {
            key = this.params[9];
        }
        else if (this.type == 54) {
            key = this.params[8];
        }
        else if (this.type == 58) {
            key = this.params[8];
        }
        else if (this.type == 54) {
            key = this.params[8];
        }
        for (int i = 0; i < Actor.typeStats.length; ++i) {
            if (this.type == Actor.typeStats[i][0] && key == Actor.typeStats[i][1]) {
                return Actor.typeStats[i];
            }
        }
        return Actor.typeStats[0];
    }
    
    public final short[] scaleStats(final short[] levelRow) {
        // Works on a copy, so the shared row in levelStats keeps its values.
        final short[] scaled = new short[levelRow.length];
        System.arraycopy(levelRow, 0, scaled, 0, levelRow.length);
        final short[] stats = this.findTypeStats();
        scaled[6] = (short)(int)(scaled[6] * stats[3] + 128L >> 8);
        scaled[2] = (short)(int)(scaled[2] * stats[4] + 128L >> 8);
        scaled[3] = (short)(int)(scaled[3] * stats[5] + 128L >> 8);
        scaled[4] = (short)(int)(scaled[4] * stats[6] + 128L >> 8);
        scaled[7] = (short)(int)(scaled[7] * stats[7] + 128L >> 8);
        scaled[12] = (short)(int)(scaled[12] * stats[8] + 128L >> 8);
        if (this.type == 1) {
            scaled[2] = (short)GameWorld.variables[203];
            scaled[3] = (short)GameWorld.variables[204];
            scaled[4] = (short)GameWorld.variables[205];
        }
        if ((flags & 0x8000) != 0x0) {
            scaled[2] = (short)(scaled[2] * 3 / 2);
            scaled[3] = (short)(scaled[3] * 3 / 2);
            scaled[4] = (short)(scaled[4] * 3 / 2);
            scaled[7] = (short)(scaled[7] * 3 / 2);
            scaled[12] = (short)(scaled[12] * 3 / 2);
        }
        else if (GameWorld.phase == 15) {
            final int multiplier = GameWorld.variables[15] + 1;
            scaled[6] = (short)((scaled[6] * multiplier + scaled[6]) / 2);
            scaled[7] = (short)(scaled[7] * multiplier);
        }
        if (scaled[3] == 0) {
            scaled[3] = 1;
        }
        return scaled;
    }
    
    public final int getMaxHealth() {
        int statsLevel = 0;
        int column = 7;
        if (this instanceof Unit) {
            statsLevel = ((Unit)this).level;
        }
        else {
            statsLevel = GameWorld.player.level;
            column = 1;
        }
        return Math.max(1, this.scaleStats(Actor.levelStats[statsLevel])[column] & 0xFFFF);
    }
    
    public final int calculateDamage(Actor attacker, final int amount) {
        if (amount == 0) {
            return 0;
        }
        if (attacker.type == 20 && attacker.parent != null) {
            attacker = attacker.parent;
        }
        if (attacker.type == 300 && attacker.parent != null && attacker.parent instanceof Unit) {
            attacker = attacker.parent;
        }
        if (attacker.type == 11 && attacker.parent != null && attacker.parent instanceof Unit) {
            attacker = attacker.parent;
        }
        Unit defender = null;
        if (this instanceof Unit) {
            defender = (Unit)this;
        }
        else if (this.type == 8 || this.type == 3) {
            defender = GameWorld.player;
        }
        if (defender == null) {
            return amount;
        }
        if (attacker instanceof Unit) {
            final Unit attackingUnit = (Unit)attacker;
            final short[] attackerStats = attackingUnit.scaleStats(Actor.levelStats[attackingUnit.level]);
            short power;
            if (attacker.type == 1) {
                power = attackerStats[9];
                if (Player.weaponId != -1) {
                    if (Player.weaponLevel == 5) {
                        attackerStats[2] <<= 1;
                        attackerStats[3] /= 2;
                    }
                    else if (Player.weaponLevel == 7) {
                        attackerStats[4] <<= 1;
                    }
                }
            }
            else {
                power = attackerStats[6];
            }
            final short[] defenderStats = defender.scaleStats(Actor.levelStats[defender.level]);
            if (defender.type == 1 && Player.weaponId != -1) {
                if (Player.weaponLevel == 5) {
                    defenderStats[2] <<= 1;
                    // At least 1: column 3 divides the damage below.
                    defenderStats[3] = (short)Math.max(defenderStats[3] / 2, 1);
                }
                else if (Player.weaponLevel == 7) {
                    defenderStats[4] <<= 1;
                }
            }
            final int baseDamage = (int)(((long)amount * attackerStats[2] * power + defenderStats[3] / 2) / defenderStats[3]);
            final int roll = GameWorld.randomInRange(1, 100);
            // miss and double-damage chances, each kept within 0..75 percent
            final int missChance = Math.max(5 + ((defenderStats[4] - attackerStats[4] << 8) * 5 / attackerStats[4] + 128 >> 8), 0);
            final int doubleChance = Math.max(5 + ((attackerStats[4] << 8) * 5 / defenderStats[4] + 128 >> 8), 0);
            if (roll <= Math.min(missChance, 75) && (baseDamage & 0x40000) == 0x0) {
                Actor.message = GameWorld.getString(1159);
                return 0;
            }
            int damage = baseDamage;
            if (roll >= 100 - Math.min(doubleChance, 75)) {
                damage <<= 1;
            }
            int dealt = GameWorld.randomInRange((damage * 90 + 50) / 100, (damage * 110 + 50) / 100) >> 8;
            if (dealt == 0) {
                dealt = 1;
            }
            if (roll >= 100 - Math.min(doubleChance, 75)) {
                Actor.message = "" + -dealt + " " + GameWorld.getString(1158);
            }
            else {
                Actor.message = Integer.toString(-dealt);
            }
            return dealt;
        }
        final short basePower = Actor.levelStats[GameWorld.player.level][6];
        final int spreadDamage = GameWorld.randomInRange((basePower * 90 + 50) / 100, (basePower * 110 + 50) / 100);
        Actor.message = Integer.toString(-spreadDamage);
        return spreadDamage;
    }
    
    static Actor createChild(final Actor parent, final int x, final int y, final int damageFlags) {
        final Actor actor = GameWorld.createActor(300, 11, x, y);
        actor.parent = parent;
        actor.targetId = (damageFlags | 0x100);
        return actor;
    }
    
    static void spawnEffect(final Actor parent, final int x, final int y, final int effectHeading) {
        final Actor actor = GameWorld.createActor(57, 0, x, y);
        // Sits 3200 above the parent. setHeadingAnimation(237) picks 237 or 238 and the mirror bits from
        // the given heading.
        actor.height = parent.height + 3200;
        actor.heading = effectHeading;
        actor.flags |= 0x10;
        actor.parent = parent;
        actor.setHeadingAnimation(237);
    }
    
    private void enterState(final int requestedState) {
        if (this.state != requestedState) {
            handleEvent(this, 18, 0, 0, this.state);
        }
        int newState = requestedState;
        if (this.type == 1 && newState == 0 && ((Player)this).carriedActor != null) {
            newState = 128;
        }
        if (this.type == 7 || this.type == 54 || this.type == 56 || this.type == 47 || this.type == 36 || this.type == 43) {
            if ((this.type != 36 || this.state != 5) && newState != 5 && newState != 102 && newState != 193 && newState != 146 && newState != 135) {
                this.stateStartTick = GameWorld.gameTicks;
            }
        }
        else {
            this.stateStartTick = GameWorld.gameTicks;
        }
        if (this.nextAction != -1) {
            newState = this.nextAction;
        }
        this.sequenceEntry = this.findSequenceEntry(newState);
        if (this.sequenceEntry != -1) {
            this.speed = this.entryValue(3);
            if (this.entryValue(2) == 32767) {
                this.limit = 768;
            }
        }
        else {
            this.speed = 0;
        }
        handleEvent(this, 10, 0, 0, newState);
        this.state = newState;
        if (this.state == 6) {
            GameWorld.runScript(this.scriptId, 2, this);
        }
    }
    
    public final void updateState() {
        boolean entryDone = false;
        Actor.age = (GameWorld.gameTicks - this.stateStartTick) * 83;
        if (this.sequenceEntry != -1 && this.entryValue(2) != 0) {
            if (Actor.age >= this.entryValue(2)) {
                entryDone = true;
            }
            else if (this.entryValue(2) == 32767 && this.speed == 0) {
                entryDone = true;
            }
        }
        else if ((flags & 0x10000000) != 0x0) {
            entryDone = true;
        }
        if (entryDone && this.nextAction != -1) {
            this.updateAction(this.nextAction);
            // Age is recomputed so it reflects any stateStartTick change made by the switch.
            Actor.age = (GameWorld.gameTicks - this.stateStartTick) * 83;
            return;
        }
        if (entryDone && this.sequenceEntry != -1 && this.entryValue(4) != -1) {
            this.updateAction(this.entryValue(4));
            Actor.age = (GameWorld.gameTicks - this.stateStartTick) * 83;
        }
    }

  public void handleEvent(Entity msgSender, int msgType, int argX, int argY, int code)
  {
    if (msgType == 18) {
      switch (type) {
      case 3: 
        if ((code != 148) && (code != 155))
        {
          if (code == 126)
          {
            parent.posX = posX;
            parent.posY = posY;
            parent.height = height + 6016;
            parent.onMessage(this, 1, 0, 0, 0);
            parent.getBounds();
            return;
          }
          if (code == 4)
          {
            spawnEffect(this, offsetX(1792), offsetY(1792), heading);
            return;
          }
        }
        else
        {
          heading += 90;
          heading %= 360;
          attachTo(parent);
          return;
        }
        break;
      case 8: 
        if ((params[8] == 14) && (code == 532))
        {
          Actor spawned = GameWorld.createActor(20, 11, posX, posY - 3840);
          spawned.flags |= 0x10;
          faceToward(parent.posX, parent.posY);
          spawned.faceToward(parent.posX, parent.posY - 2560);
          spawned.parent = this;
          parent.parent = spawned;
          spawned.sequenceId = 62;
          spawned.updateAction(1);
          return;
        }
        break;
      case 22: 
        if (code == 113)
        {
          ((Actor)GameWorld.findEntity(params[5])).onMessage(this, 9, 0, 0, params[4] - 4);return;
        }
        break;
      case 26: 
        if (code == 153)
        {
          GameWorld.enqueueCommand(1, index, 11, 26, 0, posX >> 8, posY >> 8);
          return;
        }
        break;
      case 28: 
        if ((code == 1) && (params[5] == 0))
        {
          setAnimation(5);
          GameWorld.enqueueCommand(1, index, 11, 0, 0, posX >> 8, posY - height >> 8);
          return;
        }
        break;
      case 61: 
        if (code == 1)
        {
          Actor linked = (Actor)GameWorld.findEntity(params[4]);
          if (linked.type == 28)
          {
            health += 1;
            if (linked.animId == 46) {
              linked.setAnimation(39);
            } else {
              linked.setAnimation(linked.animId + 1);
            }
            if (health >= 6) {
              linked.updateAction(-2);
            }
          }
        }
        break;
      }
    } else if (msgType == 10) {
      switch (type) {
      case 3: 
      case 4: 
      case 8: 
      case 60: 
        if ((type == 3) && ((code == 104) || (code == 216)))
        {
          count = 0;
          if ((parent != null) && (parent.type != 12)) {
            // Subtract from the parent before height is zeroed below, or the parent would
            // lose nothing. A parent of type 12 is left unchanged.
            parent.height -= height;
          }
          posY -= height;
          height = 0;
          getBounds();
        }
        if ((type == 8) && (params[13] == -1)) {
          if ((params[8] != 0) && (params[8] != 10) && (params[8] != 11) && (params[8] != 12) && (params[8] != 14) && (code != 7)) {
            heading = 90;
          } else if (code == 2) {
            int[] corners = computeCorners();
            setTarget(GameWorld.randomInRange(corners[0], corners[2]), GameWorld.randomInRange(corners[1], corners[3]), 0);
            faceToward(targetX, targetY);
          }
        }
        // Which params entry holds the target id depends on the type: params[4] for types 3 and 4,
        // params[5] for 60, and params[13] for 8. Message 3 below uses the same mapping.
        int slot = (type == 3) || (type == 4) ? 4 : type == 60 ? 5 : 13;
        if (params[slot] != -1)
        {
          if ((type != 3) || ((code != 147) && (code != 148) && (code != 155) && (code != 4))) {
            faceToward(targetX, targetY);
          }
          if (code == 212)
          {
            reverseHeading();
          }
          if (((type != 60) && (code == 0)) || ((type == 60) && (code == 2)))
          {
            if (targetId > 0)
            {
              Entity current = GameWorld.findEntity(targetId);
              int range = 1536;
              if (type == 60)
              {
                // Type 60 uses a wider reach of 2560, or 5120 when speed exceeds entryValue(3).
                // Other types use 1536.
                range = 2560;
                if (speed > entryValue(3)) {
                  range = 5120;
                }
              }
              if (!isWithin(current.posX, current.posY, range)) {
                return;
              }
              if (current.params[5] != -1)
              {
                Entity linked = GameWorld.findEntity(current.params[5]);
                if ((linked.type == 12) && (linked.height == 0)){
                  if (linked.params[5] == 2)
                  {
                    posX = linked.posX;
                    posY = (linked.posY + 1);
                    height = (linked.params[5] << 3 << 8);
                    parent.height += height;
                    getBounds();
                    count = linked.index;
                    nextAction = 128;
                  }
                  else
                  {
                    nextAction = 103;
                  }
                } else if (((linked.type != 27) || ((linked.flags & 0x20000) == 0))
                    && ((linked.type != 28) || ((linked.flags & 0x20000) == 0)) && (linked.type != 99)) {
                  if (linked.type == 51) {
                    if (!isWithin(linked.posX, linked.posY, 1536))
                    {
                      nextAction = 0;
                      return;
                    }
                    parent = ((Actor)linked);
                    nextAction = 126;
                  } else if (linked.type == 61) {
                    // Attachment is allowed only while health is below 6, the same count that
                    // triggers updateAction(-2) under message 18.
                    if (((Actor)linked).health < 6)
                    {
                      heading = (heading / 90 * 90);
                      attachTo(linked);
                      parent = ((Actor)linked);
                      nextAction = 147;
                      return;
                    }
                  } else if (linked.type == 1) {
                    if (!isWithin(linked.posX, linked.posY, 12800))
                    {
                      nextAction = 0;
                      return;
                    }
                  } else {
                    nextAction = 0;
                    return;
                  }
                }
              }
              if (current.params[4] == 103)
              {
                if ((parent != null) && (parent.type != 51)) {
                  parent = null;
                }
                nextAction = 103;
              }
              else if (current.params[4] == 201)
              {
                if ((parent != null) && (parent.type != 51)) {
                  parent = null;
                }
                nextAction = 215;
              }
            }
            // When no target was set, the first target comes from params[slot]. The last block
            // below then sets the same position again.
            if (targetId == 0)
            {
              targetId = params[slot];
              Entity target = GameWorld.findEntity(targetId);
              setTarget(target.posX, target.posY, target.height);
              faceToward(targetX, targetY);
            }
            else if ((targetId > 0))
            {
              Entity current = GameWorld.findEntity(targetId);
              targetId = current.params[3];
            }
            if (targetId > 0)
            {
              Entity next = GameWorld.findEntity(targetId);
              setTarget(next.posX, next.posY, next.height);
            }
          }
        }
        break;
      case 9: 
        if (code == 102)
        {
          if ((parent.flags & 0x10000) != 0)
          {
            parent.updateAction(106);
            getBounds();
          }
          else
          {
            GameWorld.setFocus(GameWorld.player, false, 0);
            parent = null;
            nextAction = 0;
          }
        }
        break;
      case 11: 
        if (code == 552) {
          setAnimation(7 - params[4] + 1);
        } else if (code == 551) {
          setAnimation(4 - params[4] + 1);
          GameWorld.startCameraShake(2);
        } else if ((code == 6) && (GameWorld.player.parent == this)) {
          GameWorld.player.onMessage(this, 5, 0, 0, 0);
        }
        break;
      case 35: 
        if (code == 102)
        {
          sprite = GameWorld.sprites[11];
          flags &= 0xFFFFFFFD;
          GameWorld.startCameraShake(2);
        }
        else if ((code == 0) || (code == 106))
        {
          sprite = GameWorld.sprites[5];
        }
        break;
      case 12: 
        if (code == 102) {
          sprite = GameWorld.sprites[11];
        } else if (code == 0) {
          sprite = GameWorld.sprites[6];
        }
        break;
      case 13: 
        if (code == 101)
        {
          if (count != 0) {
            return;
          }
          int startY = posY;
          int left;
          int top;
          int spanX;
          int spanY;
          int bottom;
          // move down in 1024 steps until the probe reports contact
          do
          {
            posY += 1024;
            getBounds();
            left = bounds[0] >> 8;
            top = bounds[1] >> 8;
            spanX = bounds[2] - bounds[0] >> 8;
            spanY = bounds[3] - bounds[1] >> 8;
            bottom = top + spanY;
          }
          while (checkHorizontalEdge(this, left, bottom, spanX) == 0);
          posY += ((bottom / 8 << 3) - 1 << 8) - bounds[3];
          height = (posY - startY);
          getBounds();
          count = 0;
          
          return;
        }
        if (code == 102)
        {
          Actor linkedActor = (Actor)GameWorld.findEntity(params[5]);
          if (linkedActor != null)
          {
            linkedActor.height = (posY - linkedActor.posY);
            linkedActor.posY = posY;
            linkedActor.count = (count + targetId);
            linkedActor.getBounds();
          }
        }
        else if (code == 107)
        {
          sprite = GameWorld.sprites[11];
        }
        else if ((code == -2) && (GameWorld.player.parent == this))
        {
          GameWorld.player.heading = 90;
          GameWorld.player.onMessage(this, 5, 0, 0, 0);
          GameWorld.player.parent = null;
        }
        break;
      case 20: 
        if (code == 1) {
          flags |= 2048;
        }
        break;
      case 22: 
        Entity activated;
        if (((params[4] == 0) || (params[4] == 7)) && (code == 109) && ((activated = GameWorld.activateEntity(params[5])) != null)) {
          activated.onMessage(this, 9, posX, posY, 0);
        }
        break;
      case 26: 
        if (code == 152)
        {
          heading = params[8];
          GameWorld.enqueueCommand(1, index, 11, 26, 0, posX >> 8, posY >> 8);
          return;
        }
        if (code == 153)
        {
          heading = params[8];
          reverseHeading();
          return;
        }
        if (code == 0) {
          count = GameWorld.randomInRange(5000, 15000);
        }
       
        break;
      case 28: 
        if ((params[5] != 1) && (params[5] != 3)) {
          break;
        }
        if ((code == 351) || (code == 9)) {
          setAnimation(animId + 1);
        } else if (code == 11) {
          setAnimation(animId + 1);
        } else if ((code == 0) && (state == 11)) {
          setAnimation(params[3]);
        }
        break;
      case 48: 
        if (code == 6)
        {
          if (GameWorld.player.carriedActor == this)
          {
            GameWorld.player.carriedActor = null;
            GameWorld.player.updateAction(0);
          }
          Actor child = createChild(parent, posX, posY, 262144);
          if ((flags & 0x800) != 0) {
            child.flags |= 2048;
          }
          height = 0;
        }
        else if ((code == 182) || (code == 183))
        {
          byte tile;
          if (((tile = GameWorld.getTileAt(posX, posY)) < 0) || (tile >= 16)) {
            updateAction(6);
          }
          parent = null;
        }
        break;
      case 300: 
        if (code == 6) {
          sprite = GameWorld.sprites[11];
        }
        break;
      case 50: 
        if ((code == 3) && (parent != null)) {
          parent.onMessage(this, 6, 0, 0, 0);
        }
        break;
      case 57: 
        if (code == 6)
        {
          int childFlags = 131072;
          // A Player parent other than GameWorld.player gets a child with no flags.
          if (((parent instanceof Player)) && (parent != GameWorld.player)) {
            childFlags = 0;
          }
          Entity smoke = createChild(parent, posX, posY - height + 1600, childFlags);
          smoke.setAnimation(34);
          smoke.flags |= 2048;
        }
        break;
      case 62: 
        if ((code == 241) && (params[5] == 0))
        {
          Actor rayo = GameWorld.createActor(57, 36, offsetX(1920), offsetY(1920) - 2560);
          rayo.heading = heading;
          rayo.setHeadingAnimation(6);
          rayo.flags |= 0x10;
          rayo.parent = parent;
          rayo.updateAction(1);
        }
        break;
      case 70: 
        if (code == 0)
        {
          if (params[10] == 3) {
            setAnimation(params[3]);
          } else {
            flags |= 8;
          }
        }
        else if (code == 281)
        {
          if (params[10] == 3) {
            setAnimation(params[3] + 1);
          } else if (params[10] != 4) {
            flags &= 0xFFFFFFF7;
          }
          if (params[10] == 0)
          {
            if (targetId == 0) {
              flags &= 0xFFFFFFFE;
            } else {
              flags |= 1;
            }
          }
          else if (params[10] == 2)
          {
            if ((flags & 1) != 0) {
              targetId = 180;
            } else {
              targetId = 0;
            }
          }
          else
          {
            targetId = 270;
          }
        }
        break;
      case 79: 
        if (code == 202) {
          GameWorld.enqueueCommand(1, index, 30, sequenceId == 85 ? 4 : 3, 0, posX >> 8, posY >> 8);
        }
        break;
      }
    } else if (msgType == 3) {
      nextAction = -1;
      switch (type)
      {
      case 3: 
        sequenceId = 3;
        if (params[4] != -1) {
          sequenceId = 5;
        }
        health = 40;
        break;
      case 4: 
        sequenceId = 26;
        health = 60;
        break;
      case 9: 
        sequenceId = 55;
        break;
      case 12: 
        sequenceId = 68;
        break;
      case 13: 
        sequenceId = 75;
        break;
      case 20: 
        sequenceId = 61;
        break;
      case 21: 
        sequenceId = 86;
        break;
      case 22: 
        if (params[4] == 0) {
          sequenceId = 76;
          break;
        }
        if (params[4] == 7) {
          sequenceId = 134;
          break;
        }
        if (params[4] == 3) {
          sequenceId = 79;
          break;
        }
        if (params[4] == 2) {
          sequenceId = 77;
        } else if (params[4] == 1) {
          sequenceId = 78;
        } else if (params[4] >= 4) {
          sequenceId = 80;
        }
        // flag 8 is set again after updateAction(112) when it was set before
        if ((flags & 8) != 0) {
          updateAction(112);
          flags |= 8;
          break;
        }
        updateAction(112);
        break;
      case 14: 
        sequenceId = 81;
        break;
      case 17: 
        sequenceId = 56;
        heading = 90;
        break;
      case 25: 
        sequenceId = 120;
        flags |= 0x400;
        break;
      case 26: 
        sequenceId = 53;
        scriptId = 4;
        break;
      case 31: 
        sequenceId = 82;
        if (params[3] >= 44) {
          sequenceId = 83;
        }
        scriptId = 12;
        break;
      case 18: 
        scriptId = 10;
        break;
      case 35: 
        sequenceId = 57;
        break;
      case 37: 
        sequenceId = 91;
        // The upper bound is getEntryCount - 1; sprite must be non-null here.
        frameIndex = GameWorld.randomInRange(0, sprite.getEntryCount(animId) - 1);
        break;
      case 44: 
        sequenceId = 87;
        if (params[5] == 1)
        {
          sequenceId = 88;
        }
        else if (params[5] == 2)
        {
          sequenceId = 89;
        }
        break;
      case 45: 
        sequenceId = 90;
        frameIndex = GameWorld.randomInRange(0, sprite.getEntryCount(animId) - 1);
        break;
      case 46: 
        sequenceId = 115;
        break;
      case 48: 
        if ((sprite != null) && (sprite.spriteId == 33) && (params[3] == 6)) {
          sequenceId = 94;
        } else {
          sequenceId = 93;
        }
        break;
      case 50: 
        scriptId = 5;
        sequenceId = 95;
        break;
      case 55: 
        sequenceId = 116;
        break;
      case 57: 
        sequenceId = 64;
        break;
      case 66: 
        sequenceId = 109;
        frameIndex = GameWorld.randomInRange(0, sprite.getEntryCount(animId) - 1);
        if (params[4] == 1)
        {
          sequenceId = 110;
          updateAction(261);
        }
        flags |= 0x4000;
        break;
      case 62: 
        sequenceId = 107;
        Actor linked = (Actor)GameWorld.findEntity(params[4]);
        if (linked != null) {
          parent = linked;
        }
        break;
      case 61: 
        sequenceId = 105;
        if (params[5] == 1) {
          sequenceId = 106;
        }
        Entity linkedEntity = GameWorld.findEntity(params[4]);
        if ((linkedEntity != null) && (linkedEntity.type == 60)) {
          posY += 8;
          height = 8;
        }
        break;
      case 60: 
        sequenceId = 100;
        flags |= 0x400;
        flags |= 0x1000;
        // With code 0, the type-60 branch of the handler only turns toward the target, and only
        // when params[5] is not -1. The sequenceId values below are chosen after that call.
        handleEvent(this, 10, 0, 0, 0);
        if (params[8] == 1) {
          sequenceId = 101;
        }
        Entity track = (Actor)GameWorld.findEntity(params[4]);
        if (track == null) {
          if (params[8] == 1) {
            sequenceId = 103;
          } else {
            sequenceId = 102;
          }
        } else if (track.params[5] == 1) {
          sequenceId = 104;
        }
        break;
      case 63: 
        if ((flags & 0x1) != 0) {
          heading = 180;
        }
        break;
      case 76: 
        sequenceId = 92;
        break;
      case 79: 
        if (params[3] == 0) {
          sequenceId = 84;
        } else {
          sequenceId = 85;
        }
        frameIndex = GameWorld.randomInRange(0, sprite.getEntryCount(params[3]) - 1);
        break;
      case 302: 
        targetX = posX;
        targetY = posY;
        break;
      case 8: 
        heading = params[14];
        sequenceId = 25;
        if ((params[8] != 2) && (params[8] != 3))
        {
          if (params[8] == 0)
          {
            sequenceId = 18;
            updateAction(2);
          }
          else if (params[8] == 9)
          {
            sequenceId = 24;
          }
        }
        else {
          sequenceId = -1;
        }
        if (params[8] == 13)
        {
          sequenceId = 26;
          health = 60;
        }
        else if (params[8] == 16)
        {
          sequenceId = 112;
        }
        else if (params[8] == 14)
        {
          sequenceId = 3;
          if (params[13] != -1) {
            sequenceId = 5;
          }
          health = 40;
        }
        else if (params[8] == 15)
        {
          if (params[13] != -1) {
            sequenceId = 6;
          } else {
            sequenceId = 4;
          }
          health = 300;
        }
        if ((params[12] == 27) && (params[8] != 20))
        {
          if (params[3] >= 6) {
            sequenceId = 23;
          } else {
            sequenceId = 22;
          }
          if (params[8] == 1) {
            sequenceId = -1;
          }
        }
        if (params[8] == 18)
        {
          sequenceId = 117;
          updateAction(12);
        }
        // scriptId comes straight from params[9] for every variant.
        scriptId = params[9];
        break;
      case 28: 
        sequenceId = 69;
        scriptId = params[6];
        if (scriptId != -1)
        {
          sequenceId = 71;
        }
        else if ((params[5] == 1) || (params[5] == 2) || (params[5] == 3))
        {
          sequenceId = 70;
        }
        else if ((params[5] == 4) || (params[5] == 5) || (params[5] == 6))
        {
          sequenceId = 72;
          if (params[5] == 5) {
            sequenceId = 73;
          } else if (params[5] == 6) {
            sequenceId = 74;
          }
          if ((flags & 0x1) != 0) {
            heading = 180;
          } else {
            heading = 0;
          }
          updateAction(1);
        }
        break;
      case 300: 
        sequenceId = 98;
      }
      // The second switch runs after the first one has set sequenceId. Its cases may return early.
      switch (type)
      {
      case 3: 
      case 8: 
      case 60: 
        int anchorSlot = type == 3 ? 4 : type == 60 ? 5 : 13;
        Entity anchor = GameWorld.findEntity(params[anchorSlot]);
        if (anchor != null)
        {
          faceToward(anchor.posX, anchor.posY);
          return;
        }
        break;
      case 9: 
        if (params[3] == 1)
        {
          Actor child = GameWorld.createActor(35, 5, posX, posY);
          child.posY += 12800;
          child.heading = 270;
          child.flags |= 0x2;
          child.sequenceId = 58;
          // child.posY already includes the 12800 offset added above when this difference is
          // taken.
          child.count = child.posY - (params[5] << 8);
          child.parent = this;
          parent = child;
          return;
        }
        updateAction(103);
        return;
      case 11: 
        flags |= 0x400;
        if (params != null) {
          targetId = (params[4] << 3 << 8);
        }
        break;
      case 12: 
        targetId = (params[5] << 3 << 8);
        Entity mount = (Actor)GameWorld.findEntity(params[4]);
        if (mount != null)
        {
          flags |= 0x20;
          mount.flags |= 0x20;
          // targetId was set at the start of this case and must be assigned before this line.
          mount.height = height + targetId;
          mount.posY = posY + 8;
          return;
        }
        break;
      case 13: 
        heading = 90;
        targetId = params[6] << 3 << 8;
        if (params[7] == 5)
        {
          targetId = 4;
          count = 0;
          updateAction(108);
          return;
        }
        if (params[7] == 6)
        {
          updateAction(112);
          targetId = 8;
          return;
        }
        if (params[7] == 4)
        {
          updateAction(102);
          return;
        }
        if (params[4] == -1)
        {
          if ((params[3] != 2) && (params[3] != 4))
          {
            if ((params[3] != 3) && (params[3] != 5))
            {
              flags |= 0x400;
              targetId = 4;
              updateAction(103);
              return;
            }
            updateAction(102);
            return;
          }
          updateAction(104);
          return;
        }
        break;
      case 26: 
        updateAction(0);
        return;
      case 35: 
        if (params == null)
        {
          flags &= ~0x10;
          return;
        }
        if (params[5] == 0)
        {
          heading = 90;
          count = params[1] << 8;
          posY = count - 12800;
          return;
        }
        break;
      }
    }
  }

    // Handles a message sent by another entity; what happens depends on this actor's type and the message kind.
    public void onMessage(final Entity sender, final int kind, final int x,
                          final int y, int data) {
        if (state == -2) {
            return;
        }

        if (kind == 1 && type != 8) {
            GameWorld.dialogActor = this;
            if (!GameWorld.runScript(scriptId, 1, this)) {
                GameWorld.dialogActor = null;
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
            originalData = data;

            data = calculateDamage((Actor) sender, data);
        }

        if (kind == 6) {
            stateStartTick = GameWorld.gameTicks;
        }

        if (type == 12) {
            if (kind == 0) {
                if ((sender.type == 1 || sender.type == 300)
                    && state != 102) {
                    final Actor neighbor = (Actor) GameWorld.findEntity(params[4]);
                    if ((animId == 1 || animId == 4 || animId == 5 || animId == 7 || animId == 6)) {
                        if (GameWorld.player.state == 154
                            || GameWorld.player.state == 153) {
                            updateAction(102);
                            GameWorld.startSound(-1);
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
                        GameWorld.startSound(-1);
                        return;
                    }
                } else if (count != 0 && state != 102 && state != -2) {
                    if (GameWorld.player.parent == this) {
                        GameWorld.player.parent = null;
                    }
                    updateAction(102);
                    GameWorld.startSound(-1);
                    return;
                }
            } else if (kind == 4) {
                if (GameWorld.getTileAt(posX, posY) == 21) {
                    posX = offsetX(3072);
                    heading = 90;
                    if (GameWorld.player.parent == this) {
                        GameWorld.player.updateAction(0);
                        GameWorld.player.parent = null;
                    }
                    updateAction(103);
                    return;
                }
                if (state == 103) {
                    updateAction(104);
                    return;
                }
                if (params[6] == 2 && sender == null && data == 31) {
                    // Computed before fillTileRect runs, so it uses the tile value from before the
                    // fill.
                    final byte tile = (byte) (GameWorld.getTileAt(posX, posY) + params[5]);
                    GameWorld.fillTileRect(bounds, (byte) 31);
                    // 6144 is 24 whole units, so the fill spans from 24 units above the top
                    // bound down to it.
                    GameWorld.fillTiles(bounds[0], bounds[1] - 6144, bounds[2],
                                        bounds[1], tile);
                    deactivate(true);
                    if (GameWorld.player.parent == this) {
                        GameWorld.player.parent = null;
                    }
                } else if (sender == null) {
                    updateAction(104);
                    return;
                }
            } else if (kind == 9) {
                if (sender.type != 22) {
                    count = 1;
                    return;
                }
                if (state != 102 && state != 6) {
                    if (GameWorld.player.parent == this) {
                        GameWorld.player.parent = null;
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
                        GameWorld.startCameraShake(2);
                        return;
                    }
                    if (state == 109) {
                        updateAction(110);
                        GameWorld.startCameraShake(2);
                        return;
                    }
                } else if (sender instanceof Unit) {
                    if (state == 1 || state == 104 || state == 105
                        || state == 109 || state == 110) {
                        sender.onMessage(this, 0, 0, 0, 65535);
                        sender.flags &= ~0x10;
                        updateAction(state);
                        GameWorld.startSound(-1);
                        return;
                    }
                } else if (sender.type == 12) {
                    target.updateAction(102);
                    updateAction(state);
                    GameWorld.startCameraShake(2);
                    return;
                }
            } else if (kind == 6) {
                if (params[7] == 5
                    && posY < GameWorld.cameraTargetY - 30 << 8) {
                    if (!Entity.intersects(bounds, GameWorld.bounds)) {
                        posY = GameWorld.cameraTargetY - 30 << 8;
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
                if ((flags & 0x20000000) == 0
                    && (originalData & 0x40000) != 0) {
                    flags |= 0x20000000;
                    GameWorld.activateEntity(params[5]);
                    return;
                }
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
                heading = ((Actor) sender).heading + 180;
                heading %= 360;
                speed = 384;
                final Entity other;
                if ((other = GameWorld.findEntity(params[4])) != null) {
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
                    parent = GameWorld.createActor(24, 13, posX, posY);
                    parent.flags |= 0x3000;
                    parent.setAnimation(1);
                    return;
                }
            } else if (kind == 7) {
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
                        final Actor neighbor = GameWorld.createActor(35, 5, sender.posX, sender.posY + 21504);
                        ((Actor) sender).parent = neighbor;
                        neighbor.count = sender.posY - (sender.params[5] << 8);
                        neighbor.heading = 270;
                        neighbor.flags |= 2;
                        neighbor.flags |= 0x800;
                        neighbor.flags &= ~0x10;
                        neighbor.sequenceId = 58;
                        neighbor.parent = (Actor) sender;
                        if (sender.params[4] == 0) {
                            GameWorld.player.parent = (Actor) sender;
                        }
                        ((Actor) sender).updateAction(104);
                        GameWorld.setFocus(neighbor, true, 0);
                        deactivate(true);
                        return;
                    }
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
                    if (sequenceId == 94) {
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
                    long lastHit = -1L;
                    if (sender instanceof Unit) {
                        lastHit = (unit = (Unit) sender).hitCooldownTick;
                    }
                    sender.onMessage(attacker, 0, posX, posY, damage);
                    if (unit != null && lastHit == -1L) {
                        unit.hitCooldownTick = GameWorld.gameTicks + 5;
                    }
                }
                if (sequenceId != 66) {
                    flags &= ~0x10;
                    if (sender != null && sender.type == 12) {
                        // Against type 12 the projectile steps back only half of entryValue(3).
                        posX = offsetX(entryValue(3) / 2);
                        posY = offsetY(entryValue(3) / 2);
                    } else {
                        posX = offsetX(entryValue(3));
                        posY = offsetY(entryValue(3));
                    }
                    updateAction(6);
                    return;
                }
                if (sequenceId == -1) {
                    updateAction(-2);
                    return;
                }
            } else if (kind == 0 && parent != sender && parent != null && parent.type != 6) {
                if (sender.type == 39) {
                    faceToward(GameWorld.player.posX, GameWorld.player.posY);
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
                            if (state == 109) {
                                GameWorld.startSound(-1);
                                final Entity woken;
                                if ((woken = GameWorld.activateEntity(params[5])) != null) {
                                    woken.onMessage(this, 9, posX, posY, 0);
                                    return;
                                }
                            }
                        }
                    }
                } else if (params[4] == 3
                           && sender.type == 300
                           && (data & 0x20000) == 0 && state == 0) {
                    updateAction(9);
                    final Entity other;
                    if ((other = GameWorld.findEntity(params[5])) != null) {
                        other.onMessage(this, 1, 0, 0, 0);
                        return;
                    }
                }
            } else if (kind == 1) {
                if (params[4] == 3
                    && state == 0) {
                    updateAction(9);
                    final Entity other;
                    if ((other = GameWorld.findEntity(params[5])) != null) {
                        other.onMessage(this, 1, 0, 0, 0);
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
                            Actor neighbor = null;
                            if ((neighbor = (Actor) GameWorld.findEntity(params[4 + j])) != null) {
                                ++found;
                            }
                        }
                        if (count == found - 1) {
                            GameWorld.activateEntity(params[3]);
                        }
                    }
                    ++count;
                    return;
                }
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
                        Actor neighbor = null;
                        if ((neighbor = (Actor) GameWorld.findEntity(params[4 + l])) != null) {
                            neighbor.updateAction(10);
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
                        if (count > 0) {
                            targetId = 0;
                            count = 0;
                            health = 0;
                            for (int i = 0; i < GameWorld.activeEntities.size(); ++i) {
                                final Entity other;
                                if ((other = (Entity) GameWorld.activeEntities.elementAt(i)).type == 22
                                    && other.params[4] >= 4 && other.params[4] <= 6
                                    && containsPointInBounds(other.posX,
                                                             other.posY)) {
                                    ((Actor) other).updateAction(112);
                                }
                            }
                        }
                    } else if (data == targetId
                               && ((Actor) sender).state == 112) {
                        ++targetId;
                        targetId %= 3;
                        ++count;
                        health = sender.index;
                        if (count == params[5]) {
                            GameWorld.activateEntity(params[6]);
                            for (int i = 0; i < GameWorld.activeEntities.size(); ++i) {
                                final Entity other;
                                if ((other = (Entity) GameWorld.activeEntities.elementAt(i)).type == 22
                                    && other.params[4] >= 4 && other.params[4] <= 6
                                    && containsPointInBounds(other.posX,
                                                             other.posY)) {
                                    ((Actor) other).updateAction(-2);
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
                speed = entryValue(3);
                if ((params[5] == 4 || params[5] == 5 || params[5] == 6)
                    && sender != null) {
                    if (params[5] != 5 && params[5] != 6) {
                        notifyMatching(50, 288371113640067106L);
                        return;
                    }
                    notifyMatching(65535, 2L);
                    if (sender.type != 28 && sender.type != 12) {
                        return;
                    }
                    GameWorld.startCameraShake(-2);
                    int nextState = 271;
                    if (sender.type == 12) {
                        nextState = 0;
                        if (GameWorld.player.parent == sender) {
                            GameWorld.player.parent = null;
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
                        flags &= -9;
                        return;
                    }
                } else if (kind == 1) {
                    if (scriptId == -1
                        && state == 0 && params[5] != 3) {
                        updateAction(9);
                        return;
                    }
                } else {
                    if (kind != 0) {
                        return;
                    }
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
                if (scriptId >= 0) {
                    aimAt(sender.posX, sender.posY);
                    final int previousState = state;
                    final int playerState = GameWorld.player.state;
                    if (GameWorld.runScript(scriptId, 1, this)) {
                        if (state == previousState) {
                            updateAction(7);
                        }
                        GameWorld.dialogActor = this;
                    } else {
                        if (nameId != 18 && state == previousState) {
                            updateAction(0);
                        }
                        if (GameWorld.player.state == playerState) {
                            GameWorld.player.updateAction(0);
                        }
                        GameWorld.dialogActor = null;
                    }
                } else {
                    GameWorld.dialogActor = null;
                    GameWorld.player.updateAction(0);
                }
                // nameId 8 with params[13] set returns to idle and clears sequenceId and targetId
                // after each interaction.
                if (nameId == 8 && params[13] != -1) {
                    updateAction(0);
                    sequenceId = -1;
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
                GameWorld.runScript(scriptId, 257, this);
                return;
            } else if (kind == 16) {
                GameWorld.runScript(scriptId, 257, this);
                return;
            } else if (kind == 22) {
                if (nameId == 15) {
                    parent = (Actor) GameWorld.findEntity(data);
                    updateAction(126);
                    return;
                } else if (params[13] != -1) {
                    updateAction(0);
                    sequenceId = -1;
                    targetId = -1;
                    return;
                } else {
                    onMessage(GameWorld.player, 1, 0, 0, 0);
                    return;
                }
            } else if (kind == 4) {
                if (nameId == 10
                    && sender != null
                    && sender.type == 1) {
                    final int previous = health;
                    health = (posX >> 8 << 16)
                             + (posY >> 8);
                    if (previous == health) {
                        GameWorld.player.updateAction(111);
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
                if (sender.type == 54) {
                    lastHitTick = -1;
                    health = 0;
                }
                if (nameId != 13
                    && nameId != 14
                    && nameId != 15) {
                    return;
                }
                if (lastHitTick != -1
                    && (GameWorld.gameTicks - lastHitTick)
                    * 83 > 1000) {
                    lastHitTick = -1;
                }
                if (state == 6 || state == 5 || lastHitTick != -1) {
                    return;
                }
                lastHitTick = GameWorld.gameTicks;
                health -= data;
                if (health <= 0) {
                    health = 0;
                    if ((flags & 0x40000000) != 0) {
                        updateAction(-2);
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
                        GameWorld.startSound(0);
                    }
                    if (targetId != -1
                        && (flags & 0x40000000) == 0) {
                        updateAction(5);
                    }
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
        } else if (type == 31) {
            if (kind == 0) {
                if (state != 6) {
                    updateAction(6);
                    int randAmt = 0;
                    if (GameWorld.randomInRange(0, 5) == 0 || GameWorld.variables[210] < 50) {
                        randAmt = Math.max(GameWorld.randomInRange(1, 3), 50 - GameWorld.variables[210]);
                    }
                    if (randAmt > 0) {
                        final Actor spawned = GameWorld.createActor(14, 18, posX, posY);
                        spawned.flags |= 0x2000;
                        spawned.targetId = randAmt;
                        spawned.count = 210;
                        spawned.setAnimation(5);
                    }
                    GameWorld.startSound(-1);
                    return;
                }
            }
        } else if (type == 21) {
            if (kind == 1) {
                if (state == 0) {
                    int amount = params[4];
                    short extra = params[5];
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
                // A second interaction from state 7 clears popupListId and moves to 9.
                if (state == 7) {
                    GameWorld.popupListId = -1;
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
                    updateAction(126);
                    updateAction(0);
                }
                return;
            }
            if (sender.type == 54) {
                health = 0;
            }
            if (lastHitTick != -1
                && (GameWorld.gameTicks - lastHitTick) *
                83 > 1000) {
                lastHitTick = -1;
            }
            if (state != 6 && lastHitTick == -1) {
                health -= data;
                lastHitTick = GameWorld.gameTicks;
                if (health <= 0) {
                    health = 0;
                    updateAction(6);
                } else if (targetId != -1) {
                    updateAction(5);
                }
                if (GameWorld.gameTicks % 2 == 0) {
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
                Actor neighbor = null;
                if ((neighbor = (Actor) GameWorld.findEntity(params[4])) != null
                    && neighbor.params[5] == 1) {
                    GameWorld.player.updateAction(169);
                    neighbor.updateAction(391);
                }
                Entity waypoint = GameWorld.findEntity(targetId);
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
                        // For example, entryValue(3) of 512 gives 768, one and a half times the
                        // normal speed.
                        speed = entryValue(3) * 3 / 2;
                    }
                }
            } else {
                return;
            }
        } else if (type == 86) {
            if (kind == 7) {
                updateAction(0);
                if (GameWorld.cameraZone == this) {
                    // Sends kind 20 to itself first, so the camera limits this camera zone set are
                    // restored before it stops being the camera zone.
                    onMessage(this, 20, 0, 0, 0);
                    GameWorld.cameraZone = null;
                    GameWorld.cameraMode = 2;
                    return;
                }
            } else if (kind == 19) {
                if ((flags & 0x20000000) == 0) {
                    final short mask = params[9];
                    if ((mask & 0x1) != 0) {
                        GameWorld.cameraMinX = bounds[0] >> 8;
                    }
                    if ((mask & 0x4) != 0) {
                        GameWorld.cameraMaxX = (bounds[2] >> 8) - 128;
                    }
                    if ((mask & 0x2) != 0) {
                        GameWorld.cameraMinY = bounds[1] >> 8;
                    }
                    if ((mask & 0x8) != 0) {
                        GameWorld.cameraMaxY = (bounds[3] >> 8) - 120;
                    }
                    GameWorld.cameraX = GameWorld.clamp(GameWorld.cameraX, GameWorld.cameraMinX,
                                                        GameWorld.cameraMaxX);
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
                        GameWorld.cameraMinX = GameWorld.mapOriginX;
                    }
                    if ((mask & 0x4) != 0) {
                        GameWorld.cameraMaxX = GameWorld.mapOriginX + (GameWorld.mapCols << 3) -
                                                128;
                    }
                    if ((mask & 0x2) != 0) {
                        GameWorld.cameraMinY = 0;
                    }
                    if ((mask & 0x8) != 0) {
                        GameWorld.cameraMaxY = 0 + (GameWorld.mapRows << 3) - 120;
                    }
                    GameWorld.cameraX = GameWorld.clamp(GameWorld.cameraX, GameWorld.cameraMinX,
                                                        GameWorld.cameraMaxX);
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
                    height = 15360;
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (type == 56) {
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
            Actor linked = (Actor) GameWorld.findEntity(params[5]);
            if (kind == 6 || kind == 1) {
                Entity chosen = null;
                for (int i = 0; i < GameWorld.activeEntities.size(); ++i) {
                    final Entity candidate;
                    if ((candidate = (Entity) GameWorld.activeEntities.elementAt(i)).type ==
                        28
                        && candidate.animId == 5 && intersectsRect(candidate.bounds)) {
                        if (kind == 1) {
                            if (GameWorld.player.isWithin(candidate.posX, candidate.posY, 7680)) {
                                ((Actor) candidate).updateAction(1);
                            }
                        }
                        // The first matching candidate is taken. A later one replaces it only on a
                        // roll of 10 in 1..10, and only if it is not the linked actor's parent.
                        if (chosen == null) {
                            chosen = candidate;
                        } else if (GameWorld.randomInRange(1, 10) == 10 &&
                                   linked.parent != candidate) {
                            chosen = candidate;
                        }
                    }
                }
                // Kind 6 moves to chosen without a check, so at least one type 28 candidate with
                // animId 5 must overlap these bounds. The linked actor must exist as well.
                if (kind == 6) {
                    linked.parent = this;
                    linked.setPosition(chosen.posX, chosen.posY);
                    linked.updateAction(0);
                } else if (linked.isWithin(GameWorld.player.posX, GameWorld.player.posY, 7680)) {
                    linked.setTarget(chosen.posX, chosen.posY, 0);
                    linked.updateAction(2);
                }
            }
            if (kind == 7) {
                GameWorld.player.flags &= ~0x1000000;
                if (GameWorld.player.parent == this) {
                    GameWorld.player.parent = null;
                }
            }
        }
    }

   // Get the colliding actor
   public final Actor findCollider(long mask) {
      expandBounds(); // Update the expanded bounds
      for (int i = 0; i < GameWorld.activeColliders.size(); i++) {
         Actor actor = (Actor) GameWorld.activeColliders.elementAt(i);
         if (actor != this && actor != null && actor.type < 0x40 && ((1L << actor.type) & mask) != 0L &&
               (type == 70 || type == 41 || actor.type == 48 || actor.height == 0) && actor.intersectsRect(tmpBounds)
               && (actor.type != 13 || actor.containsPointInBounds(posX, posY))) {
            return actor;
         }
      }
      return null;
   }

   // Send message 0 to every matching entity that overlaps this actor's alternate bounds
   public final boolean notifyMatching(int damage, long mask) {
      int notified = 0;
      setAltFrameBounds();
      Vector candidates = GameWorld.activeColliders;
      // As a long this constant has bits 31 through 63 set. Asking for any type from 31 upward
      // therefore searches activeEntities instead of activeColliders.
      if ((mask & -2147483648L) != 0L) {
         candidates = GameWorld.activeEntities;
      }
      int size = candidates.size();
      for (int i = 0; i < size; i++) {
         Entity e;
         if ((e = (Entity) candidates.elementAt(i)).type < 64 && ((1L << e.type) & mask) != 0L && e != this &&
               intersects(e.bounds, altBounds) &&
               ((e.type != 5 && e.type != 43) ||
                  ((Actor) e).canInteractWith(this)) &&
               (type != 300 ||
                  parent == null ||
                  parent != e) &&
               (type != 44 ||
                  e.type != 1 ||
                  e.height < 2048))
         {
            e.onMessage(this, 0, posX, posY, damage);
            notified = 1;
         }
      }

      return notified != 0;
   }

   // True if the tile blocks this actor's movement
   public boolean isBlockingTile(byte tile) {
      boolean inMask = false;
      if (this.type == 12 && state == 101 || this.type == 8 && params[8] >= 4) {
         return false;
      } else {
         // Tiles 16, 20, 21, 23, 30 and 31 block
         inMask = (1 << tile & 0xc0b10000) != 0;
         if (!inMask && this.type == 12 && tile >= 0 && tile <= 15 && Actor.prevTile >= 0 && Actor.prevTile <= 15 && Math.abs(tile - Actor.prevTile) > 1) {
            inMask = true;
         }

         if (this.type == 12) {
            if (this.state == 103) {
               if (tile == 20) {
                  return true;
               }

               return false;
            }

            if (inMask && tile != 21) {
               return true;
            }

            return false;
         } else {
            if (this.type == 48) {
               if (this.sequenceId != 94) {
                  return false;
               }
            }

            if (this.type != 20 && type != 57) {
               if (type == 13) {
                  if (this.state == 104) {
                     if (tile == 30) {
                        return true;
                     }

                     return false;
                  } else if (this.state == 110) {
                     if (tile == 30) {
                        return true;
                     } else {
                        return false;
                     }
                  } else if (this.state == 111) {
                     return false;
                  } else if (inMask && tile != 16 && tile != 31 && tile != 23) {
                     return true;
                  } else {
                     return false;
                  }
               } else if (type == 26) {
                  return false;
               } else if (type == 3 && (this.state == 104 || this.state == 216)) {
                  return false;
               } else if (type == 60) {
                  return false;
               } else if (type == 61) {
                  return false;
               } else if (type == 62) {
                  return false;
               } else if (type == 35) {
                  return false;
               } else if (type == 28 && (this.params[5] == 4 || this.params[5] == 5 || this.params[5] == 6)) {
                  return false;
               } else if (type == 37) {
                  return false;
               } else {

                  return inMask;
               }
            } else if (tile == 30) {
               return true;
            } else {
               return false;
            }
         }
      }
   }

   // Can the current actor interact with this actor
   public boolean canInteractWith(Actor actor) {
      if (type == 20) {
         if (actor.type != 6 && actor.type != 7 && actor.type != 20 && actor.type != 35) {
            if (GameWorld.getTileAt(this.posX, this.posY - this.height) == 16) {
               return false;
            }

            if (actor.type == 28 && actor.animId < 28 && actor.animId != 61) {
               return false;
            }

            if (actor.type == 24) {
               return false;
            }

            if (actor.type == 48) {
               if (this.sequenceId != 94) {
                  return false;
               }
            }

            if (this.parent == actor) {
               return false;
            }
         } else {
            return false;
         }
      } else if (type == 57) {
         if ((parent == actor) ||
            actor.type == 1 && !(parent instanceof Unit)) {
            return false;
         }
         if (actor.type == 3 && parent.type == 1) {
            return false;
         }
         if (actor.type == 48) {
            return false;
         }
         if (parent == GameWorld.player && actor.type == 28) {
            return false;
         }
         if ((actor.type == 13 || actor.type == 12) && (this.height > actor.height + 3200 || this.height < actor.height)) {
            return false;
         }
      }
      else if (type == 12) {
         if (this.state == 102 && actor.type == 13) {
            return false;
         }

         if (actor.type == 12) {
            if (this.height == actor.height) {
               return true;
            }

            return false;
         }
      }
      else if (type == 13) {
         if (actor.type == 13) {
            return false;
         }

         if (this.params[7] == 6) {
            return false;
         }
      }
      else if (type == 28) {
         if (this.state == 10 || this.state == 352) {
            return false;
         }

         if ((this.animId == 5 || this.animId == 61) && actor.type == 1) {
            return false;
         }

         if (actor.type == 48 && this.animId != 59) {
            return false;
         }
      }
      else if (type == 26) {
         if (actor.type == 1) {
            return false;
         }
      }
      else if (type == 44) {
         if (actor.type == 48) {
            return false;
         }

         if (this.params[5] != 1 || this.state != 0) {
            return false;
         }

         return true;
      }
      else if (type == 8) {
         if (this.params[8] == 9 || this.params[8] == 11) {
            return false;
         }

         if (this.params[8] == 15 && actor.type == 1) {
            return false;
         }

         if (this.params[8] == 14 && actor.type == 20) {
            return false;
         }

         if (this.params[8] == 13 && actor.type == 1) {
            return false;
         }
      }
      else if (type == 48) {
         if (parent == actor || actor.type == 48 || this.state == 6) {
            return false;
         }

         if (actor.type == 59 && parent == GameWorld.player) {
            if (GameWorld.player.parent == actor) {
               return false;
            }
         }

         if (GameWorld.player.carriedActor == this) {
            return false;
         }

         if (actor.type == 61) {
            return false;
         }

         if (actor.type == 12 && actor.height == 0) {
            return false;
         }

         this.getBounds();
         if (actor.type == 59) {
            this.bounds[1] -= this.height;
            this.bounds[3] -= this.height;
         }
      }
      else if (type == 79) {
         if (actor.type == 54) {
            return false;
         }

         return this.sequenceId != 85 && this.animId == 5;
      }
      else if (type == 73) {
         if (actor.parent == this) {
            return false;
         }
      }
      else if (type == 3) {
         if (actor.type == 12 || actor.type == 61) {
            return false;
         }

         if (this.state == 104 || this.state == 216) {
            return false;
         }
      }
      else if (type == 60) {
         return false;
      }
      else if (type == 61) {
         if (actor.type == 20) {
            return false;
         }

         Actor target = (Actor) GameWorld.findEntity(params[4]);
         if (target.targetId == -1) {
            return false;
         }
      }
      else if (type == 62) {
         if (actor.type == 57 || actor.parent == this) {
            return false;
         }
      }
      else if (type == 35) {
         if (actor.type == 20) {
            return false;
         }

         if (state == 106) {
            return false;
         }
      }
      else if (type == 51) {
         if (this.height != 0) {
            return false;
         }

         if (actor.type != 1) {
            return false;
         }
      }
      else if (type == 11 && state == 6) {
         return false;
      }

      // Otherwise we can interact
      return true;
   }

   // Checks a vertical edge at x, from y to y + length, for blocking tiles
   private static int checkVerticalEdge(Actor actor, int x, int y, int length) {
      int result = 0;
      int backX = actor.offsetX(-actor.speed);
      prevTile = GameWorld.getTileAt(backX, actor.offsetY(-actor.speed));
      int pos = GameWorld.getTileIndex(x, y);
      byte tile = GameWorld.getTile(pos);
      if (actor.isBlockingTile(tile)) {
         result = 31 & tile | 0x80;
      }

      // Cells are 8 units tall. For example, y = 10 and length = 20 visits rows 1 to 3, and pos
      // advances by mapCols per row.
      int lastRow = (y + length) / 8;

      for (int row = y / 8; row <= lastRow; ++row) {
         tile = GameWorld.getTile(pos);
         if (actor.isBlockingTile(tile)) {
            result |= 31 & tile | 0x20;
         }

         pos += GameWorld.mapCols;
      }

      byte endTile = GameWorld.getTile(pos = GameWorld.getTileIndex(x, y + length));
      if (actor.isBlockingTile(endTile)) {
         result |= 31 & endTile | 0x40;
      }

      if ((result & 0xe0) != 0) {
         if (actor.isBlockingTile(GameWorld.getTileAt(x, y - 3)) && !actor.isBlockingTile(GameWorld.getTileAt(x, y + length + 3))) {
            result &= -65;
         } else if (!actor.isBlockingTile(GameWorld.getTileAt(x, y - 3)) && actor.isBlockingTile(GameWorld.getTileAt(x, y + length + 3))) {
            result &= -129;
         }
      }

      return result;
   }

   // Checks a horizontal edge at y, from x to x + length, for blocking tiles
   private static int checkHorizontalEdge(Actor actor, int x, int y, int length) {
      int result = 0;
      int backX = actor.offsetX(-actor.speed);
      prevTile = GameWorld.getTileAt(backX, actor.offsetY(-actor.speed));
      int pos = GameWorld.getTileIndex(x, y);
      byte tile = GameWorld.getTile(pos);
      if (actor.isBlockingTile(tile)) {
         result = 31 & tile | 0x80;
      }

      for (int column = x / 8; column <= (x + length) / 8; ++column) {
         tile = GameWorld.getTile(pos);
         if (actor.isBlockingTile(tile)) {
            result |= 31 & tile | 0x20;
         }

         ++pos;
      }

      byte endTile = GameWorld.getTile(pos = GameWorld.getTileIndex(length + x, y));
      if (actor.isBlockingTile(endTile)) {
         result |= 31 & endTile | 0x40;
      }

      // Same corner rule as checkVerticalEdge, probing 1 unit past each end of the edge.
      if ((result & 0xe0) != 0) {
         if (actor.isBlockingTile(GameWorld.getTileAt(x - 1, y)) && !actor.isBlockingTile(GameWorld.getTileAt(x + length + 1, y))) {
            result &= -65;
         } else if (!actor.isBlockingTile(GameWorld.getTileAt(x - 1, y)) && actor.isBlockingTile(GameWorld.getTileAt(x + length + 1, y))) {
            result &= -129;
         }
      }

      return result;
   }

   /**
    * Stores the old heading in Player.previousHeading; resolveActorCollisions restores it for type 1. The
    * actor is also nudged half a speed step along the new heading.
    */
   private void setRotation(int newHeading) {
      Player.previousHeading = heading;
      heading = newHeading;
      this.posX = this.offsetX(this.speed >> 1);
      this.posY = this.offsetY(this.speed >> 1);
   }

   // Pushes the actor back out of blocking tiles it overlaps
   public final void alignToSurface() {
      if ((flags & 0x10) != 0 && (flags & 0x20) == 0) {
         // If no bounding box then get it
         if (bounds == null) {
            this.getBounds();
         }

         int boxX = bounds[0] >> 8;
         int boxY = bounds[1] >> 8;
         int boxWidth = bounds[2] - bounds[0] >> 8;
         int boxHeight = bounds[3] - bounds[1] >> 8;
         int blocked = 0;
         boolean collided = false;

         int savedHeading = heading;
         long shiftX = 0L;
         long shiftY = 0L;

         int minXEdge = 0, maxXEdge = 0, minYEdge = 0, maxYEdge = 0;

         // Picks the leading edges. An axis heading checks one edge, a diagonal heading checks
         // two, and negative speed mirrors the choice.
         if ((heading != 180 || this.speed <= 0) && (heading != 0 || this.speed >= 0)) {
            if ((heading != 0 || this.speed <= 0) && (heading != 180 || this.speed >= 0)) {
               if ((heading != 270 || this.speed <= 0) && (heading != 90 || this.speed >= 0)) {
                  if ((heading != 90 || this.speed <= 0) && (heading != 270 || this.speed >= 0)) {
                     if (this.speed >= 0) {
                        if (heading > 0 && heading < 90) {
                           maxYEdge = 1;
                           maxXEdge = 1;
                        } else if (heading > 270) {
                           maxXEdge = 1;
                           minYEdge = 1;
                        } else if (heading > 180 && heading < 270) {
                           minYEdge = 1;
                           minXEdge = 1;
                        } else if (heading > 90 && heading < 180) {
                           minXEdge = 1;
                           maxYEdge = 1;
                        }
                     } else if (heading > 0 && heading < 90) {
                        minYEdge = 1;
                        minXEdge = 1;
                     } else if (heading > 270) {
                        minXEdge = 1;
                        maxYEdge = 1;
                     } else if (heading > 180 && heading < 270) {
                        maxYEdge = 1;
                        maxXEdge = 1;
                     } else if (heading > 90 && heading < 180) {
                        maxXEdge = 1;
                        minYEdge = 1;
                     }
                  } else {
                     maxYEdge = 1;
                  }
               } else {
                  minYEdge = 1;
               }
            } else {
               maxXEdge = 1;
            }
         } else {
            minXEdge = 1;
         }

         if (minXEdge != 0) {

            if ((blocked = checkVerticalEdge(this, boxX, boxY, boxHeight)) != 0) {
               collided = true;
               // Distance to the next cell boundary; for example, boxX = 13 gives 16 - 13 = 3.
               // If boxX is negative the shift becomes -boxX, which moves the edge to 0.
               shiftX = (boxX / 8 + 1) * 8;
               if (boxX < 0) {
                  shiftX = 0L;
               }

               shiftX -= boxX;
               if (type == 1 && heading % 90 == 0) {
                  if ((blocked & 0x80) == 0) {
                     this.setRotation(270);
                  } else if ((blocked & 0x40) == 0) {
                     this.setRotation(90);
                  }
               }
            }
         }

         if (maxXEdge != 0 && (blocked = checkVerticalEdge(this, boxX + boxWidth, boxY, boxHeight)) != 0) {

            collided = true;
            // Moves the far edge to the last unit before its cell. For example, boxX = 10 and
            // boxWidth = 12 put the edge at 22; the target is 15, so shiftX = -7.
            shiftX = (long) ((boxX + boxWidth) / 8 * 8 - 1) - boxWidth;
            if (boxX < 0) {
               shiftX = 0L;
            }

            shiftX -= boxX;
            if (type == 1 && heading % 90 == 0) {
               if ((blocked & 0x80) == 0) {
                  this.setRotation(270);
               } else if ((blocked & 0x40) == 0) {
                  this.setRotation(90);
               }
            }
         }

         if (minYEdge != 0 && (blocked = checkHorizontalEdge(this, boxX, boxY, boxWidth)) != 0) {

            collided = true;
            shiftY = (boxY / 8 + 1) * 8;
            if (boxY < 0) {
               shiftY = 0L;
            }

            shiftY -= boxY;
            if (type == 1 && heading % 90 == 0) {
               if ((blocked & 0x80) == 0) {
                  this.setRotation(180);
               } else if ((blocked & 0x40) == 0) {
                  this.setRotation(0);
               }
            }
         }

         if (maxYEdge != 0 && (blocked = checkHorizontalEdge(this, boxX, boxY + boxHeight, boxWidth)) != 0) {

            collided = true;
            shiftY = (long) ((boxY + boxHeight) / 8 * 8 - 1) - boxHeight;
            if (boxY < 0) {
               shiftY = 0L;
            }

            shiftY -= boxY;
            if (type == 1 && heading % 90 == 0) {
               if ((blocked & 0x80) == 0) {
                  this.setRotation(180);
               } else if ((blocked & 0x40) == 0) {
                  this.setRotation(0);
               }
            }
         }

         // If colliding
         if (collided) {
            this.speed = 0;
            this.limit = 0;
            int scaleX = 0;
            int scaleY = 0;
            int scale;
            if (GameWorld.sinCos(savedHeading, false) != 0 && shiftX != 0L) {
               scaleX = (int) ((shiftX << 16) / GameWorld.sinCos(savedHeading, false));
            } else {
               scaleX = 268435456;
            }

            if (GameWorld.sinCos(savedHeading, true) != 0 && shiftY != 0L) {
               scaleY = (int) ((shiftY << 16) / GameWorld.sinCos(savedHeading, true));
            } else {
               scaleY = 268435456;
            }

            if (Math.min(Math.abs(scaleX), Math.abs(scaleY)) == Math.abs(scaleX)) {
               scale = scaleX;
            } else {
               scale = scaleY;
            }

            scaleX = scale * GameWorld.sinCos(savedHeading, false);
            scaleY = scale * GameWorld.sinCos(savedHeading, true);
            int offsetX = scaleX >> 8;
            int offsetY = scaleY >> 8;
            if (Math.abs(offsetX) < Math.abs(shiftX)) {
               offsetX = (int) shiftX;
            }

            if (Math.abs(offsetY) < Math.abs(shiftY)) {
               offsetY = (int) shiftY;
            }

            this.posX += offsetX;
            this.posY += offsetY;
            if (minXEdge != 0) {
               this.posX += 255;
            }

            if (minYEdge != 0) {
               this.posY += 255;
            }

            this.posX &= -256;
            this.posY &= -256;
            this.onMessage(null, 4, this.posX, this.posY, blocked & 31);
            this.getBounds();
         }
      }

   }

   // Resolves overlaps with other actors and whether this actor is still supported
   public final void resolveActorCollisions() {
      if ((flags & 16) != 0 && (flags & 32) == 0) {
         boolean supported = true;
         if (this.height != 0) {
            supported = false;
            if (type == 1 && state == 166) {
               supported = true;
            }
         }

         if (type == 1 && parent != null) {
            if ((parent.flags & 1024) != 0 && state != 107 && state != 106 && state != 103 && state != 104) {
               if (!parent.containsPointInBounds(this.posX, this.posY)) {
                  if (parent.type != 60) {
                     this.onMessage(this, 5, 0, 0, 0);
                  } else {
                     this.posX = this.offsetX(-this.speed);
                     this.posY = this.offsetY(-this.speed);
                     this.speed = 0;
                     this.getBounds();
                     this.onMessage(parent, 4, 0, 0, 31);
                  }

                  return;
               }

               supported = true;
            } else if ((parent.flags & 1024) == 0 && parent.containsPointInBounds(this.posX, this.posY)) {
               supported = true;
               if (parent.type == 12 && !parent.containsPointInBounds(this.posX, this.posY - 512)) {
                  supported = false;
               }
            }
         }

         int size = GameWorld.activeColliders.size();

         Actor other;
         for (int idx = 0; idx < size; ++idx) {
            if (GameWorld.activeColliders.elementAt(idx) instanceof Actor) {
               other = (Actor) GameWorld.activeColliders.elementAt(idx);
               if (this != other) {
                  if (!supported) {
                     int topHeight = 0;
                     if (other.type == 12) {
                        topHeight = other.height + other.targetId;
                     } else if (other.type == 13) {
                        topHeight = other.height + other.targetId;
                     } else if (other.type == 60) {
                        topHeight = other.height + 8;
                     }

                     if (height == topHeight && other.containsPointInBounds(this.posX, this.posY)) {
                        supported |= true;
                        if (parent != null && parent.type == other.type && parent != other) {
                           parent = other;
                        } else if (parent == null) {
                           parent = other;
                        } else if (parent != null && type == 1 && parent.type == 12 && !parent.containsPointInBounds(this.posX, this.posY - 512)) {
                           supported = false;
                        }
                     }
                  }

                  Entity candidate;
                  if (height != other.height) {
                     if (speed == 0 && other.speed != 0) {
                        continue;
                     }

                     candidate = null;
                     if (type == 1) {
                        candidate = this;
                     } else if (other.type == 1) {
                        candidate = other;
                     }

                     if (candidate != null && candidate.height == 0 && type != 48 || type == 1 && height != 0 && other.type != 28 || type != 57 && other.type != 57 && type != 12 && other.type != 12 && type != 48 && other.type != 48 && type != 58 && other.type != 58 && type != 20 && other.type != 20 && type != 1) {
                        continue;
                     }
                  }

                  if ((other.flags & 16) != 0 && this.intersectsRect(other.bounds) && other.canInteractWith(this) && this.canInteractWith(other)) {
                     int newX = this.posX;
                     int newY = this.posY;
                     int boxWidth = bounds[2] - bounds[0];
                     int boxHeight = bounds[3] - bounds[1];
                     int anchorX = this.posX - bounds[0];
                     int anchorY = this.posY - bounds[1];
                     if (type == 1 && heading % 90 == 0) {
                        int dir = heading;
                        if (speed < 0) {
                           dir += 180;
                           dir %= 360;
                        }

                        if (type == 1 && other.type == 13 && speed == 0) {
                           this.aimAt(other.posX, other.posY);
                           dir = heading;
                        }

                        if (dir == 270) {
                           if ((other.bounds[1] + other.bounds[3]) / 2 > this.posY) {
                              dir = 90;
                           }
                        } else if (dir == 90 && (other.bounds[1] + other.bounds[3]) / 2 < this.posY) {
                           dir = 270;
                        }

                        if (dir == 180) {
                           if (this.posX <= (other.bounds[0] + other.bounds[2]) / 2) {
                              newX = other.bounds[0] - boxWidth - 256 + anchorX;
                           } else {
                              newX = other.bounds[2] + 256 + anchorX;
                           }
                        } else if (dir == 0) {
                           if (this.posX < (other.bounds[0] + other.bounds[2]) / 2) {
                              newX = other.bounds[0] - boxWidth - 256 + anchorX;
                           } else {
                              newX = other.bounds[2] + 256 + anchorX;
                           }
                        }

                        if (dir == 270) {
                           newY = other.bounds[3] + 256 + anchorY;
                        } else if (dir == 90) {
                           newY = other.bounds[1] - boxHeight - 256 + anchorY;
                        }

                        int oldX = this.posX;
                        int oldY = this.posY;
                        int oldHeading = heading;
                        speed = 1;
                        this.aimAt(newX, newY);
                        this.setPosition(newX, newY);
                        flags |= 33554432;
                        this.alignToSurface();
                        flags &= -33554433;
                        if (this.posX != newX || this.posY != newY) {
                           this.posX = oldX;
                           this.posY = oldY;
                        }

                        heading = oldHeading;
                        speed = 0;
                     } else if (speed > 0 || other.speed == 0) {
                        this.posX = this.offsetX(-this.speed);
                        this.posY = this.offsetY(-this.speed);
                        this.speed = 0;
                     }

                     this.getBounds();
                     this.onMessage(other, 4, this.posX, this.posY, 0);
                  }
               }
            }
         }

         if (type == 1 && Player.previousHeading != -1) {
            heading = Player.previousHeading;
            Player.previousHeading = -1;
         }

         if (!supported) {
            this.onMessage(this, 5, this.posX, this.posY, 0);

         }
      }
   }

   // Copy bounds to temporary bounds, expanded towards the heading
   final int[] expandBounds() {
      this.getBounds();
      System.arraycopy(bounds, 0, tmpBounds, 0, tmpBounds.length);

      if (heading == 180) {
         tmpBounds[0] -= 1024;
      } else {
         if (heading == 0) {
            tmpBounds[2] += 1024;
         }
      }

      if (heading == 270) {
         tmpBounds[1] -= 1024;
      } else {
         if (heading == 90) {
            tmpBounds[3] += 1024;
         }
      }

      if (type == 3) {
         tmpBounds[0] -= 2048;
         tmpBounds[1] -= 2048;
         tmpBounds[2] += 2048;
         tmpBounds[3] += 2048;
      }

      return tmpBounds;
   }

   public final void attachTo(Entity e) {
      if (heading == 180) {
         this.posX = e.posX + 256;
         this.posY = e.posY + 768;
      } else if (heading == 0) {
         this.posX = e.posX - 256;
         this.posY = e.posY - 1792;
      } else if (heading == 270) {
         this.posX = e.posX - 1920;
         this.posY = e.posY + 1152;
      } else if (heading == 90) {
         this.posX = e.posX + 1920;
         this.posY = e.posY - 1280;
      }

      this.getBounds();
   }

   public final void reset() {
      this.speed = 0;
      this.limit = 0;
      this.handleEvent(this, 3, 0, 0, 0);
      this.enterState(this.state);
      this.getBounds();
   }

//========================================================================

public final void updateCameraZone() {

   //flag 0x10000 not set: nothing to do
   if ((flags & 0x10000) == 0)
      return;
   if (bounds == null)
      getBounds();
   short zoneMode = params[5];

   switch (state) {
      case 0:
         // Only one actor holds GameWorld.cameraZone at a time, so any previous holder is reset to
         // action 0 before this one takes over.
         if (collidesWithPlayer()) {
            if (GameWorld.cameraZone != null) {
               GameWorld.cameraZone.updateAction(0);
               GameWorld.cameraZone = null;
               GameWorld.cameraMode = 2;
            }
            GameWorld.cameraZone = this;
            state = 101;
            if (zoneMode != 2)
               onMessage(this, 19, 0, 0, 0);
         }
         break;
      case 101:
         // With zoneMode (params[5]) equal to 4, the actor keeps the camera even after the player
         // leaves it.
         if ((zoneMode != 4) && !collidesWithPlayer()) {
           //collision lost
           if (GameWorld.cameraZone == this) {
               GameWorld.cameraZone = null;
               GameWorld.cameraMode = 2;
               onMessage(this, 20, 0, 0, 0);
            }
            updateAction(0);
            break;
         }
         switch (zoneMode) {
            case 2:
               if ((flags & 0x20000000) == 0) {
                 int entDestCol = ((bounds[0] + bounds[2]) / 2 >> 8) - 64;
                 int entDestRow = ((bounds[1] + bounds[3]) / 2 >> 8) - 60;
                  if (!containsPointInBounds(GameWorld.bounds[0] + 1, GameWorld.bounds[1] + 1)
                        || !containsPointInBounds(GameWorld.bounds[2] - 1, GameWorld.bounds[3] - 1)) {
                    //screen not fully inside this actor's box: centre the camera on the actor
                     GameWorld.cameraTargetX = entDestCol;
                     GameWorld.cameraTargetY = entDestRow;
                     GameWorld.cameraMode = 2;
                  } else {
                     //screen lies inside this actor's box: set param 9 to 15
                     params[9] = 15;
                     onMessage(this, 19, 0, 0, 0);
                  }
                  break;
               }
               GameWorld.updateCameraTarget();
               GameWorld.cameraTargetX += params[6];
               GameWorld.cameraTargetY += params[7];
               break;
            case 3:
               short destID = params[8];
               Entity dest = GameWorld.findEntity(destID);
               //target inactive or carrying flags 0x8020000: release the camera
               if ( (dest.flags & 0x10000) == 0 || (dest.flags & 0x8020000) != 0) {
                  GameWorld.cameraZone = null;
                  GameWorld.cameraMode = 2;
                  updateAction(0);
                  onMessage(this, 20, 0, 0, 0);
                  deactivate(false);
                  break;
               }
              Entity focus = GameWorld.focus;
               int diffX = dest.posX - focus.posX >> 8;
               int diffY = dest.posY - focus.posY >> 8;
               //target too far away: clamp the offset along its direction
               if (Math.abs(diffX) > 120 || Math.abs(diffY) > 96) {
                  int angle = GameWorld.angleOf(diffX, diffY);
                 if (angle > 315 || angle < 45) {
                     diffY = 120 * diffY / diffX;
                     diffX = 120;
                 } else if (angle > 225) {
                     diffX = diffX * -96 / diffY;
                     diffY = -96;
                 } else if (angle > 135) {
                     diffY = diffY * -120 / diffX;
                     diffX = -120;
                  } else {
                     diffX = diffX * 96 / diffY;
                     diffY = 96;
                 }
              }
              int midX = (focus.posX >> 8) + (diffX >> 1);
              int midY = (focus.posY >> 8) + (diffY >> 1);
              GameWorld.cameraTargetX = midX - 64 + params[6];
              GameWorld.cameraTargetY = midY - 60 + params[7];
              GameWorld.cameraMode = 2;
              break;
            default:
               GameWorld.updateCameraTarget();
               GameWorld.cameraTargetX += params[6];
               GameWorld.cameraTargetY += params[7];
              break;
        }
      break;
   }

}

//========================================================================

    @Override
    public void update() {
        // updateState and script hook 16 run before any per-type logic, every tick, for every type.
        this.updateState();
        GameWorld.runScript(this.scriptId, 16, this);
        switch (this.type) {
            case 3:
            case 4: {
                final Actor self = this;
                if ((this.state == 0 || self.state == 2) && self.parent == null && self.params[4] != -1) {
                    self.expandBounds();
                    final int roll = GameWorld.randomInRange(0, 16);
                    Entity ent;
                    if (roll == 0 && (ent = self.findCollider(306394308242572512L)) != null) {
                        self.aimAt(ent.posX, ent.posY);
                        final int resumeState = self.state;
                        self.updateAction(4);
                        self.nextAction = resumeState;
                        return;
                    }
                }
                if (self.parent != null && self.parent.type == 51 && self.state != 126 && self.nextAction != 126) {
                    self.parent.setPosition(self.posX, self.posY);
                    self.parent.height = self.height + 6016;
                    if (self.state == 104 || self.state == 216) {
                        self.parent.height += 2048;
                    }
                    if (self.parent.parent != null) {
                        self.parent.parent.setPosition(self.posX, self.posY);
                    }
                }
                switch (self.state) {
                    case 2: {
                        if (self.speed == 0) {
                            self.speed = self.entryValue(3);
                        }
                        self.faceToward(self.targetX, self.targetY);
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
                            final Entity followed = GameWorld.findEntity(self.count);
                            self.posX = followed.posX;
                            self.posY = followed.posY;
                            self.getBounds();
                            return;
                        }
                        return;
                    }
                    case 147: {
                        if (self.parent.type == 61 && self.parent.health >= 6) {
                            self.updateAction(0);
                            return;
                        }
                        self.heading /= 90;
                        self.heading *= 90;
                        self.updateAction(148);
                        self.parent.updateAction(1);
                        return;
                    }
                    case 157: {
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
                    final int[] playerBounds = GameWorld.player.getBounds();
                    Entity.tmpBounds[0] = playerBounds[0] - 1024;
                    Entity.tmpBounds[1] = playerBounds[1] - 1024;
                    Entity.tmpBounds[2] = playerBounds[2] + 2048;
                    Entity.tmpBounds[3] = playerBounds[3] + 2048;
                    if (self.intersectsRect(Entity.tmpBounds)) {
                        GameWorld.enqueueCommand(1, GameWorld.player.index, 16, 42, 0, GameWorld.player.posX >> 8, (GameWorld.player.posY - GameWorld.player.height >> 8) - 28);
                        if (GameWorld.isJustPressed(16416)) {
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
                            self.speed = self.entryValue(3);
                        }
                        self.faceToward(self.targetX, self.targetY);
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
                final Entity self = this;
                // Fires once every getEntryCount(4) ticks while the player is riding this entity. A
                // value of 0 there would divide by zero.
                if (GameWorld.player.parent == self && self.params[4] == 0 && GameWorld.gameTicks % GameWorld.sprites[16].getEntryCount(4) == 0) {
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
                        self.height -= 6144;
                        if (self.height <= 6144 && self.intersectsRect(GameWorld.player.bounds)) {
                            // walk up the parent chain to the owning actor
                            Actor owner;
                            for (owner = self.parent; owner.type != 32; owner = owner.parent) {}
                            GameWorld.player.onMessage(owner, 0, 0, 0, 256);
                            GameWorld.startCameraShake(2);
                            if (self.params[4] == -1) {
                                self.updateAction(553);
                                return;
                            }
                        }
                        if (self.height <= 0) {
                            self.height = 0;
                            GameWorld.startSound(-1);
                            if (self.params[4] == -1) {
                                self.updateAction(553);
                                GameWorld.startCameraShake(2);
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
                final Actor self = this;
                if (this.state == 101) {
                    self.height -= 1280;
                    if (self.height <= self.count) {
                        self.height = self.count;
                        self.updateAction(0);
                        if (self.params[5] <= 2) {
                            self.flags &= 0xFFFFFFDF;
                        }
                        GameWorld.startCameraShake(2);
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
                            GameWorld.startCameraShake(2);
                            self.updateAction(102);
                            GameWorld.startSound(-1);
                            return;
                        }
                        return;
                    }
                    case 109:
                    case 110: {
                        if (GameWorld.player.parent == self) {
                            if (self.state == 109) {
                                GameWorld.player.posY += 768;
                            }
                            else {
                                GameWorld.player.posY += 1280;
                            }
                            GameWorld.player.getBounds();
                            if (GameWorld.gameTicks % 2 != 0 && self.state != 110) {
                                GameWorld.enqueueCommand(1, GameWorld.player.index, 16, 2, 0, GameWorld.player.posX >> 8, (GameWorld.player.posY - GameWorld.player.height >> 8) - 28);
                            }
                            if (!self.collidesWithPlayer()) {
                                if (GameWorld.player.posY > self.bounds[3]) {
                                    GameWorld.player.heading = 90;
                                }
                                GameWorld.player.onMessage(self, 5, self.posX, self.posY, 0);
                            }
                        }
                        final int[] platformBounds = self.getBounds();
                        if (Entity.intersects(platformBounds, GameWorld.bounds)) {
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
                    if (self.intersectsRect(GameWorld.player.expandBounds()) && GameWorld.gameTicks % GameWorld.sprites[16].getEntryCount(38) == 0) {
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
                                int carriedPos = 0;
                                int runningIdx;
                                if ((runningIdx = GameWorld.findScriptIndex(self.params[8])) >= 0 && GameWorld.scriptPositions[runningIdx] >= 0) {
                                    final short startPos = GameWorld.scriptPositions[runningIdx];
                                    carriedPos = GameWorld.scriptMaxPriority[runningIdx] - startPos;
                                    GameWorld.stopScript(runningIdx);
                                }
                                GameWorld.startScript(scriptIdx);
                                GameWorld.scriptPositions[scriptIdx] = (short)carriedPos;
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
                                final int runningIdx = GameWorld.findScriptIndex(self.params[7]);
                                int carriedPos = 0;
                                if (runningIdx >= 0 && GameWorld.scriptPositions[runningIdx] >= 0) {
                                    final short startPos = GameWorld.scriptPositions[runningIdx];
                                    carriedPos = GameWorld.scriptMaxPriority[runningIdx] - startPos;
                                    GameWorld.stopScript(runningIdx);
                                }
                                int nextIdx;
                                if ((nextIdx = GameWorld.findScriptIndex(self.params[8])) >= 0) {
                                    GameWorld.startScript(nextIdx);
                                    GameWorld.scriptPositions[nextIdx] = (short)carriedPos;
                                }
                                return;
                            }
                            final Actor activated;
                            if ((activated = (Actor)GameWorld.activateEntity(self.params[5])) != null && (mode == 1 || (mode >= 4 && mode <= 6))) {
                                if (activated.type == 60) {
                                    activated.onMessage(self, 9, 0, 0, 0);
                                    return;
                                }
                                if (activated.type == 44 && activated.params[5] == 2) {
                                    activated.updateAction(162);
                                    return;
                                }
                                if (activated.type != 72) {
                                    activated.updateAction(-2);
                                    return;
                                }
                                return;
                            }
                            if (activated != null && (activated.type != 28 || activated.params[5] != 3)) {
                                activated.onMessage(self, 1, 0, 0, 0);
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
                final int late = (this.animId >= 6) ? 1 : 0;
                if ((GameWorld.isFireReleased(3) || (GameWorld.isFireReleased(26) && late != 0)) && (self.state == 154 || self.state == 155) && self.intersectsRect(GameWorld.player.bounds)) {
                    GameWorld.player.scriptId = self.scriptId;
                    GameWorld.player.onMessage(GameWorld.player, 1, 0, 0, 0);
                    GameWorld.player.carriedActor = self;
                    GameWorld.player.updateAction(131);
                    self.setAnimation((late != 0) ? 6 : 0);
                    GameWorld.startSound(2);
                    self.updateAction(0);
                    return;
                }
                ++self.targetId;
                switch (self.state) {
                    case 0: {
                        if (GameWorld.isFireReleased(26) && Actor.specialSequenceInUse && self.animId >= 6) {
                            self.sequenceId = 53;
                            self.scriptId = -1;
                            // specialSequenceInUse is static, so all type 26 actors share it.
                            // Only one of them holds animation 54 at a time until it is reset.
                            Actor.specialSequenceInUse = false;
                        }
                        if (Actor.age > self.count) {
                            self.posX = self.params[0] << 8;
                            self.posY = self.params[1] << 8;
                            self.height = 0;
                            self.heading = self.params[8];
                            if (GameWorld.isFireReleased(26) && self.targetId > 60 && !Actor.specialSequenceInUse && GameWorld.randomInRange(0, 2) == 0) {
                                self.sequenceId = 54;
                                self.scriptId = 72;
                                Actor.specialSequenceInUse = true;
                                self.targetId = 0;
                            }
                            self.updateAction(151);
                            return;
                        }
                        return;
                    }
                    case 155: {
                        self.heading += 45;
                        self.heading %= 360;
                        self.setHeadingAnimation(self.entryValue(1));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 28: {
                final Actor self = this;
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
                            final Entity victim;
                            if ((victim = self.findCollider(378452520755791072L)) != null) {
                                victim.onMessage(GameWorld.player, 0, self.posX, self.posY, 131328);
                                final Unit unit = (Unit)victim;
                                if ((GameWorld.gameTicks - unit.hitCooldownTick) * 83L > 250L) {
                                    unit.hitCooldownTick = -1L;
                                    return;
                                }
                            }
                            return;
                        }
                        final Entity victim;
                        if ((victim = self.findCollider(131074L)) != null) {
                            victim.onMessage(self, 0, self.posX, self.posY, 65535);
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
                    if (self.state == 177 && Actor.age > GameWorld.randomInRange(5000, 10000)) {
                        final int depth = GameWorld.randomInRange(30, 60);
                        self.posX = GameWorld.cameraX - 30 << 8;
                        self.posY = self.height + (GameWorld.cameraY + depth << 8);
                        self.faceToward(GameWorld.cameraX + 128 + 30 << 8, self.height + (GameWorld.cameraY + GameWorld.randomInRange(0, 60) << 8));
                        self.updateAction(176);
                        return;
                    }
                    return;
                }
            }
            case 50: {
                final Actor self = this;
                if (this.state == 2) {
                    self.faceToward(self.targetX, self.targetY);
                    if (self.isWithin(self.targetX, self.targetY, 1536)) {
                        self.setPosition(self.targetX, self.targetY);
                        self.updateAction(0);
                    }
                    if (self.intersectsRect(GameWorld.player.bounds)) {
                        self.flags |= 0x8;
                        self.deactivate(true);
                        self.onMessage(self, 1, 0, 0, 0);
                        return;
                    }
                    return;
                }
                return;
            }
            case 59: {
                final Actor self = this;
                if (GameWorld.player.parent == self && GameWorld.player.state != 104 && GameWorld.player.state != 105 && GameWorld.player.state != 103) {
                    if (self.posY >> 8 < self.params[1] + 12) {
                        self.posY += 256;
                        self.getBounds();
                        final Entity counter = GameWorld.findEntity(self.params[4]);
                        counter.setAnimation(1);
                        final Entity first = GameWorld.findEntity(counter.params[4]);
                        final Entity second = GameWorld.findEntity(counter.params[5]);
                        if (first != self) {
                            first.posY -= 256;
                            first.getBounds();
                        }
                        if (second != self) {
                            second.posY -= 256;
                            second.getBounds();
                        }
                    }
                    GameWorld.player.setPosition(self.posX, self.posY);
                    return;
                }
                final Entity linked = GameWorld.findEntity(self.params[5]);
                if (linked != null) {
                    final Entity counter = GameWorld.findEntity(self.params[4]);
                    if (linked.posY != self.posY) {
                        counter.setAnimation(counter.params[3] + 1);
                    }
                    else if ((linked.flags & 0x10000000) != 0x0) {
                        counter.setAnimation(counter.params[3]);
                    }
                    linked.setPosition(self.posX, self.posY);
                    return;
                }
                return;
            }
            case 60: {
                final Actor self = this;
                switch (this.state) {
                    case 2: {
                        self.faceToward(self.targetX, self.targetY);
                        int range = 2560;
                        if (self.speed > self.entryValue(3)) {
                            range = 5120;
                        }
                        if (self.isWithin(self.targetX, self.targetY, range)) {
                            if (self.targetId > 0) {
                                self.updateAction(2);
                                return;
                            }
                            self.updateAction(0);
                            return;
                        }
                        return;
                    }
                    case 231: {
                        final Entity waypoint;
                        if ((waypoint = GameWorld.findEntity(self.targetId)) == null) {
                            self.updateAction(0);
                            return;
                        }
                        final Entity next;
                        if ((next = GameWorld.findEntity(waypoint.params[5])) == null) {
                            self.updateAction(0);
                            return;
                        }
                        self.faceToward(next.posX, next.posY);
                        if (self.isWithin(next.posX, next.posY, 2560)) {
                            self.targetId = next.index;
                            self.setTarget(next.posX, next.posY, 0);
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
                final Actor self = this;
                if (GameWorld.player.parent != self && self.posX >> 8 != self.params[0]) {
                    GameWorld.findEntity(self.params[4]);
                    Actor link = self;
                    int distance = 0;
                    while (link != null) {
                        final int savedHeading = link.heading;
                        link.heading = self.heading;
                        link.setPosition(link.offsetX(-22), link.offsetY(-22));
                        link.heading = savedHeading;
                        if (link.type == 63) {
                            distance = Math.abs(link.posX - (link.params[0] << 8)) >> 8;
                            if ((link = (Actor)GameWorld.findEntity(link.params[4])) == null || (link.type != 28 && link.type != 59)) {
                                continue;
                            }
                            link.posY = link.params[1] - distance << 8;
                            link.getBounds();
                            link = null;
                        }
                        else {
                            link = null;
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
                if (GameWorld.player.carriedActor != null && GameWorld.player.carriedActor.type == 51) {
                    mount = GameWorld.player.carriedActor;
                }
                if (GameWorld.player.parent != null && GameWorld.player.parent.type == 62 && GameWorld.player.parent.params[5] == 1) {
                    mount = GameWorld.player.parent.parent;
                }
                if (mount != null) {
                    near = self.isWithin(mount.posX, mount.posY, 7680) ? 1 : 0;
                }
                if (Unit.primaryTarget != null && Unit.primaryTarget.parent != null && Unit.primaryTarget.parent.type == 51) {
                    mount = Unit.primaryTarget.parent;
                }
                if (mount != null) {
                    near = (near == 0 && !self.isWithin(mount.posX, mount.posY, 7680)) ? 0 : 1;
                }
                // alternate between the player and the partner on even ticks
                Actor rider = GameWorld.player;
                if (Unit.primaryTarget != null && GameWorld.gameTicks % 2 == 0) {
                    rider = Unit.primaryTarget;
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
                                self.targetId += 180;
                                self.targetId %= 360;
                                return;
                            }
                            return;
                        }
                        if (self.animId < 7) {
                            if (GameWorld.player.state == 125 && Entity.intersects(self.computeCorners(), GameWorld.player.bounds)) {
                                GameWorld.player.onMessage(self, 9, 0, 0, 0);
                            }
                            final Actor caught;
                            // The player is only caught while the player carries nothing or has no
                            // hit points left.
                            if ((caught = self.findCollider(281474976710658L)) != null && (caught.type != 1 || GameWorld.player.carriedActor == null || GameWorld.player.health <= 0)) {
                                if (caught.type == 1 && (GameWorld.player.state == 104 || GameWorld.player.health <= 0)) {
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
                                    caught.updateMovement();
                                    caught.alignToSurface();
                                    caught.resolveActorCollisions();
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
                                    if (!Entity.containsPoint(caught.posX, caught.posY - caught.height, self.computeCorners())) {
                                        caught.heading = self.params[11];
                                        final Entity switchEntity;
                                        if ((switchEntity = GameWorld.findEntity(self.params[12])) != null && switchEntity.type == 13 && (switchEntity.flags & 0x10000) != 0x0) {
                                            caught.reverseHeading();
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
                if (!this.collidesWithPlayer() && self.count < self.params[5]) {
                    self.onMessage(self, 9, 0, 0, -1);
                }
                return;
            }
            case 76: {
                final Actor self = this;
                this.setAltFrameBounds();
                if (GameWorld.player.intersectsRect(self.altBounds)) {
                    // The damage comes from the table row indexed by the player's level, divided
                    // by 10.
                    GameWorld.player.onMessage(self, 0, 0, 0, Actor.levelStats[GameWorld.player.level][1] / 10);
                }
                int stop = 0;
                if (GameWorld.player.carriedActor != null && GameWorld.player.carriedActor.type == 51 && GameWorld.player.carriedActor.animId != 27 && Entity.intersects(GameWorld.player.bounds, self.computeCorners())) {
                    stop = 1;
                }
                if (self.params[8] == 0 && !Entity.intersects(GameWorld.player.bounds, self.computeCorners())) {
                    stop = 1;
                }
                if (self.state == 0 && stop == 0) {
                    self.updateAction(101);
                    return;
                }
                if (self.state == 4 && stop != 0) {
                    self.updateAction(102);
                    return;
                }
                return;
            }
            case 81: {
                final Actor self = this;
                this.getBounds();
                final Actor linked = (Actor)GameWorld.findEntity(self.params[5]);
                if (self.collidesWithPlayer()) {
                    GameWorld.player.flags |= 0x1000000;
                    if (linked != null) {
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
                // The usual updateCameraZone is skipped while this actor is the world's current
                // camera zone.
                if (GameWorld.cameraZone != this) {
                    this.updateCameraZone();
                    return;
                }
                return;
            }
            case 92: {
                final Entity self = this;
                if (this.state == 12) {
                    final int lane = self.targetId;
                    // Lanes are 8 units apart: lane << 3 puts lane 0, 1 and 2 at cameraY + 91,
                    // 99 and 107. These are exactly the three posY values compared against the
                    // three input masks below.
                    self.setPosition(GameWorld.cameraX + 22 << 8, GameWorld.cameraY + 91 + (lane << 3) << 8);
                    if ((GameWorld.isJustPressed(1028) && self.posY == GameWorld.cameraY + 91 << 8) || (GameWorld.isJustPressed(16416) && self.posY == GameWorld.cameraY + 91 + 8 << 8) || (GameWorld.isJustPressed(2304) && self.posY == GameWorld.cameraY + 91 + 16 << 8)) {
                        self.setAnimation(2);
                        return;
                    }
                    self.setAnimation(1);
                    return;
                }
                else {
                    if (self.posX >> 8 < GameWorld.cameraX - 10) {
                        self.deactivate(true);
                        GameWorld.variables[27] -= 10;
                    }
                    if (Math.abs((self.posX >> 8) - (GameWorld.cameraX + 22)) < 5) {
                        int keyMask = 1 << (self.animId - 81) * 3 + 2;
                        if (keyMask == 4) {
                            keyMask = 1028;
                        }
                        else if (keyMask == 32) {
                            keyMask = 16416;
                        }
                        else if (keyMask == 256) {
                            keyMask = 2304;
                        }
                        if (GameWorld.isJustPressed(keyMask)) {
                            self.deactivate(true);
                            GameWorld.enqueueCommand(1, -1, 11, 55, 0, GameWorld.cameraX + 22, self.posY >> 8);
                            if (GameWorld.variables[27] < 100) {
                                GameWorld.variables[27] += 2;
                            }
                            return;
                        }
                        if (GameWorld.isAnyKeyJustPressed()) {
                            self.setAnimation(84);
                            return;
                        }
                        return;
                    }
                    else {
                        if (self.posX >> 8 < GameWorld.cameraX + 22 - 5) {
                            self.setAnimation(84);
                            return;
                        }
                        return;
                    }
                }
            }
            case 300: {
                final Actor self = this;
                if (this.targetId == 0) {
                    self.targetId = GameWorld.player.getMaxHealth() / 5;
                }
                self.notifyMatching(self.targetId, 306466878161827042L);
                return;
            }
            case 302: {
                final Actor self = this;
                switch (this.state) {
                    case 0: {
                        final int distance = Actor.approxDistance(self.posX - self.targetX, self.posY - self.targetY);
                        self.targetId = distance;
                        if (self.targetId >= 7680) {
                            self.targetId = 7680;
                            self.updateAction(401);
                            self.speed = 3072;
                            break;
                        }
                        break;
                    }
                    case 401: {
                        if (!Entity.segmentIntersectsRect(self.posX, self.posY, self.targetX, self.targetY, GameWorld.bounds)) {
                            self.deactivate(true);
                        }
                        else {
                            self.targetX = self.offsetX(-self.targetId);
                            self.targetY = self.offsetY(-self.targetId);
                        }
                        if (self.parent != null && Entity.segmentIntersectsRect(self.posX, self.posY, self.targetX, self.targetY, self.parent.bounds)) {
                            self.parent.updateAction(501);
                            self.updateAction(402);
                            self.speed = 3072;
                            break;
                        }
                        break;
                    }
                    case 402: {
                        self.targetId -= self.speed;
                        self.posX = self.offsetX(-self.speed);
                        self.posY = self.offsetY(-self.speed);
                        self.targetX = self.offsetX(-self.targetId);
                        self.targetY = self.offsetY(-self.targetId);
                        if (self.targetId <= 0) {
                            self.deactivate(true);
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (Entity.segmentIntersectsRect(self.posX, self.posY, self.targetX, self.targetY, GameWorld.player.bounds)) {
                    GameWorld.player.onMessage(self.parent, 0, 0, 0, 256);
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
        if ((this.flags & Integer.MIN_VALUE) != 0x0) {
            return off;
        }
        int ofs = off;
        GameWorld.writeInt(bytes, ofs, this.state);
        ofs += 4;
        if (this.parent != null) {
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
        final int savedState = GameWorld.readInt(bytes, ofs);
        this.state = savedState;
        ofs += 4;
        final short parentId = GameWorld.readShort(bytes, ofs);
        ofs += 2;
        if (parentId > 0) {
            this.parent = (Actor)GameWorld.findEntity(parentId);
        }
        else {
            this.parent = null;
        }
        ofs = super.readState(bytes, ofs);
        if (this.type == 3 || this.type == 36 || this.type == 4 || this.type == 8 || this.type == 60 || this.type == 69) {
            this.targetId = GameWorld.readShort(bytes, ofs);
            ofs += 2;
            final Entity ent;
            if (this.type != 69 && this.targetId > 0 && (ent = GameWorld.findEntity(this.targetId)) != null) {
                this.setTarget(ent.posX, ent.posY, ent.height);
            }
        }
        if (this.type == 12 || this.type == 13 || this.type == 51) {
            this.height = GameWorld.readInt(bytes, ofs);
            ofs += 4;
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
        if (this.type == 5 && (this.flags & 0x20000000) != 0x0) {
            this.type = 6;
        }
        if (this.type == 13 && this.state != savedState) {
            this.updateAction(savedState);
        }
        return ofs;
    }

	static {
		sprite40GroupPalettes = new byte[][] { { 0, 2, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 0 }, { 1, 2, 0, 0 } };
		Actor.sprite45GroupPalettes = new byte[][] { { 0 }, { 1 } };
		sprite0GroupPalettes = new byte[][] { { 2, 1, 1, 3, 0, 1, 0, 0 }, { 3, 2, 3, 4, 0, 2, 0, 0 }, { 4, 3, 2, 5, 0, 2, 0, 0 } };
		Actor.sprite28GroupPalettes = new byte[][] { { 0, 0, 0, 0, 0, 0, 0 }, { 2, 1, 1, 1, 1, -1, 0 }, { 1, 2, 2, 1, 2, -1, 0 } };
	}
}
