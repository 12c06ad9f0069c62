import javax.microedition.lcdui.Graphics;

public class Actor extends Entity {
	int heading = -1;
	int state;
	int nextAction = -1;
	int spawnTick;
	int speed;
	int limit;
	Actor parent;
	private static int lastIndex;
	int count;
	int health;
	int dmg = -1;
	int tx;
	int ty;
	int tag;
	public static short[] sequenceOffsets;
	public static short[] pathData;
	int animFrame = -1;
	int pathIndex = -1;
	byte[] frameRemap;
	public static int globalState;
	public static final byte[][] cornerTable;
	private static byte[][] directions;
	public static final byte[][] moveTable;
	private static byte[][] actionTable;
	private int[] altBounds;
	static short[][] colorTable;
	static short[][] frameTable;
	static short[][] animTable;
	static String message;
	static int nextId;
	private static boolean paused;

	final int pathValue(final int n) {
		return Actor.pathData[this.pathIndex + n];
	}

	@Override
	public void render(final Graphics graphics) {
		if (this.type == 24 && this.sprite.spriteId == 8 && (this.animId == 3 || this.animId == 4)) {
			final Frame frame = GameWorld.sprites[15];
			final int entryImageIndex = frame.getEntryImageIndex(8, 0);
			frame.drawFrame(graphics, entryImageIndex, this.posX >> 8, this.posY - this.height >> 8, 0);
		}
		if ((this.type == 35 && this.heading == 90 && (this.state == 104 || this.state == 106)) || (this.type == 13 && (this.state == 101 || this.state == 106))) {
			int n = 1;
			// For type 35, count holds the overlay's own Y. For type 13 it is subtracted from
			// posY.
			int n2 = this.count;
			if (this.type == 13) {
				n = 5;
				n2 = this.posY - this.count;
			}
			if (this.state == 101) {
				GameWorld.sprites[15].drawEntry(graphics, 7, (GameWorld.tickCount2 - this.spawnTick) / 2 % GameWorld.sprites[15].getTileIndex(7), this.posX >> 8, n2 >> 8, this.flags, 0, 0);
			} else {
				GameWorld.sprites[15].drawEntry(graphics, n, 0, this.posX >> 8, n2 >> 8, this.flags, 0, 0);
			}
		} else if (this.type == 8) {
			if (this.count != 0 && GameWorld.activeMenu != this && (this.flags & 0x40000000) == 0x0) {
				int n3 = -1;
				if (this.count == 1) {
					n3 = 26;
				} else if (this.count == 3) {
					n3 = 27;
				} else if (this.count == 2) {
					n3 = 28;
				} else if (this.count == 4) {
					n3 = 31;
				}
				int n4 = 28;
				if (this.sprite.spriteId == 8) {
					n4 = 14;
				} else if (this.sprite.spriteId == 0 && this.animId == 187) {
					n4 = 14;
				}
				final Frame frame2 = GameWorld.sprites[16];
				frame2.drawEntry(graphics, n3, GameWorld.tickCount2 % frame2.getTileIndex(n3), this.posX >> 8, (this.posY >> 8) - n4, 0, 0, 0);
			} else if (GameWorld.activeMenu == this && (this.sprite.spriteId == 0 || this.sprite.spriteId == 28)) {
				GameWorld.sprites[16].drawEntry(graphics, 42, 0, this.posX >> 8, (this.posY >> 8) - 28, 0, 0, 0);
			} else if (this.params[8] == 2 && this.sprite.spriteId == 8 && this.animId == 23) {
				GameWorld.sprites[15].drawEntry(graphics, 1, 0, this.posX >> 8, this.posY >> 8, 0, 0, 0);
			}
		} else {
			if (this.type == 91) {
				if ((this.flags & 0x1000) == 0x0) {
					// Trails are drawn in camera space 29 pixels up. The matching translate back
					// at the end must stay paired with this one, and the early return skips
					// updateEffects for this type.
					graphics.translate(GameWorld.cameraX, GameWorld.cameraY - 29);
					GameWorld.overlayMap = this;
					final Graphics graphics2 = graphics;
					if (GameWorld.dialogs == null) {
						GameWorld.dialogs = new lastPickupSlot[7];
						for (int i = 0; i < 7; ++i) {
							GameWorld.dialogs[i] = new lastPickupSlot(i % 4);
						}
					}
					// These two sizes are drawn once per frame and shared by every trail restarted
					// in that frame.
					final int n6 = (lastPickupSlot.randomBelow(1800) >> 2) + 150 + 1;
					final int n7 = (lastPickupSlot.randomBelow(32) >> 1) + 16 + 1;
					++GameWorld.actionType2;
					for (int j = 0; j < 7; ++j) {
						// Only a trail that has finished and has waited more than 4 frames is
						// restarted. Resetting the counter to 0 makes any other finished trail
						// wait again, so restarts are spread out.
						if (GameWorld.dialogs[j].finished && GameWorld.actionType2 > 4) {
							// restart a finished trail with fresh random parameters
							final lastPickupSlot slot = GameWorld.dialogs[j];
							final boolean bigDots = lastPickupSlot.randomBelow(3) == 0;
							final int init = n7;
							final int init2 = n6;
							final lastPickupSlot slot2 = slot;
							slot.frameCount = init2;
							slot2.pointCount = 30;
							slot2.maxPoints = init;
							slot2.bigDots = bigDots;
							slot2.xOffsets = new int[slot2.pointCount];
							slot2.yOffsets = new int[slot2.pointCount];
							slot2.colorHistory = new byte[slot2.maxPoints][3];
							slot2.colorR = lastPickupSlot.randomBelow(128) + 128;
							slot2.colorG = lastPickupSlot.randomBelow(128) + 128;
							slot2.colorB = lastPickupSlot.randomBelow(128) + 128;
							switch (slot2.trailLength) {
								case 0: {
									slot2.originX = 0xB + lastPickupSlot.randomBelow(28) + 30;
									slot2.originY = 0x12 + lastPickupSlot.randomBelow(15) + 10;
									break;
								}
								case 1: {
									slot2.originX = 0xB + lastPickupSlot.randomBelow(28) + 58;
									slot2.originY = 0x12 + lastPickupSlot.randomBelow(15) + 10;
									break;
								}
								case 2: {
									slot2.originX = 0xB + lastPickupSlot.randomBelow(28) + 30;
									slot2.originY = 0x12 + lastPickupSlot.randomBelow(15) + 25;
									break;
								}
								case 3: {
									slot2.originX = 0xB + lastPickupSlot.randomBelow(28) + 58;
									slot2.originY = 0x12 + lastPickupSlot.randomBelow(15) + 25;
									break;
								}
								default: {
									break;
								}
							}
							slot2.originY = 120;
							for (int k = 0; k < slot2.pointCount; ++k) {
								slot2.xOffsets[k] = lastPickupSlot.randomBelow(slot2.frameCount) - (slot2.frameCount >> 1);
								slot2.yOffsets[k] = (lastPickupSlot.randomBelow(slot2.frameCount * 7) >> 3) + (slot2.frameCount << 1);
							}
							slot2.headIndex = 0;
							slot2.finished = false;
							GameWorld.actionType2 = 0;
						}
						GameWorld.dialogs[j].advance();
					}
					GameWorld.overlayMap.advanceAnimation();
					if ((GameWorld.overlayMap.flags & 0x10000000) != 0x0) {
						GameWorld.overlayMap.setAnimation(lastPickupSlot.randomBelow(8));
					}
					for (int l = 0; l < 7; ++l) {
						GameWorld.dialogs[l].drawTrail(graphics2);
					}
					graphics.translate(-GameWorld.cameraX, -GameWorld.cameraY + 29);
				}
				return;
			}
			if (this.type == 63) {
				final Entity entity;
				if ((entity = GameWorld.findEntity(this.params[4])) != null && entity.type == 28) {
					final short n8 = this.params[0];
					final int n10 = (this.posX >> 8) + 3;
					int n11 = 4;
					if (n10 < n8) {
						n11 = -4;
					}
					int n12 = 51;
					if (((Actor) GameWorld.player).parent == this && GameWorld.player.speed != 0) {
						n12 = 52;
					} else if (n8 != n10 - 3) {
						n12 = 52;
					}
					for (int n13 = n8; n13 < n10; n13 += n11) {
						GameWorld.sprites[8].drawEntry(graphics, n12, GameWorld.tickCount2 % GameWorld.sprites[8].getTileIndex(n12), n13, this.params[1], 0, 0, 0);
					}
				}
			} else if (this.type == 66) {
				if (GameWorld.phase == 10) {
					this.sprite.animFrame = 0;
				} else if (GameWorld.phase == 12) {
					this.sprite.animFrame = 1;
				}
			} else if (this.type == 73) {
				if ((this.flags & 0x10000) != 0x0 && ((Actor) GameWorld.player).parent != this) {
					GameWorld.sprites[16].drawEntry(graphics, 15, GameWorld.tickCount2 % 2, this.posX >> 8, this.posY >> 8, 0, 0, 0);
				}
			}
		}
		if (this.sprite != null) {
			if (this.sprite.spriteId == 40) {
				if (this.type == 22 && this.params[4] >= 4 && this.params[4] <= 6) {
					if (this.state == 112) {
						this.frameRemap = Actor.cornerTable[0];
					} else if (this.state == 111) {
						this.frameRemap = Actor.cornerTable[1];
					} else if (this.state == 113) {
						this.frameRemap = Actor.cornerTable[2];
					} else if (this.state == -2) {
						this.frameRemap = Actor.cornerTable[1];
					}
				} else if (this.type == 70 && GameWorld.phase == 24) {
					this.frameRemap = Actor.cornerTable[3];
				} else {
					this.frameRemap = Actor.cornerTable[2];
				}
			} else if (this.sprite.spriteId == 45) {
				if (this.type == 37) {
					this.frameRemap = Actor.directions[1];
				} else {
					this.frameRemap = Actor.directions[0];
				}
			} else if (this.sprite.spriteId == 0) {
				if (this.type == 2) {
					this.frameRemap = Actor.moveTable[0];
				} else if (this.params != null && this.params[10] == 17) {
					this.frameRemap = Actor.moveTable[1];
				} else {
					this.frameRemap = Actor.moveTable[2];
				}
			} else if (this.sprite.spriteId == 28) {
				if (this.type == 3) {
					this.frameRemap = Actor.actionTable[0];
				} else if (this.type == 8) {
					if (this.params[10] == 11) {
						this.frameRemap = Actor.actionTable[2];
					} else if (this.params[10] == 3) {
						this.frameRemap = Actor.actionTable[0];
					} else {
						this.frameRemap = Actor.actionTable[1];
					}
				}
			}
		}
		// Frame.frameRemap is shared by all drawing. It must be set for every actor before
		// drawEntity, or the previous actor's remap would be used. An actor whose branch above
		// assigns nothing keeps its last remap.
		Frame.frameRemap = this.frameRemap;
		// These cases are drawn by the overlay code above or below instead of the normal sprite,
		// so drawEntity is skipped.
		if (!((this.type == 35 && this.state == 104) || (this.type == 13 && this.state == 101) || (this.type == 26 && this.state == 151) || (this.type == 8 && this.params[8] == 11) || (this.type == 45 && GameWorld.buffersSwapped))) {
			this.drawEntity(graphics);
			if ((this.flags & 0x200000) != 0x0) {
				// This is the health that fills the bar: 40 by default, 60 or 300 for the listed
				// kinds.
				int n15 = 40;
				if (this.type == 4 || (this.type == 8 && this.params[8] == 13)) {
					n15 = 60;
				} else if (this.type == 8 && this.params[8] == 15) {
					n15 = 300;
				}
				this.drawHealthBar(graphics, this.health, n15);
			}
		}
		if (this.type == 26 && this.state == 151) {
			GameWorld.sprites[11].drawEntry(graphics, 25, (GameWorld.tickCount2 - this.spawnTick) % 10, this.posX >> 8, this.posY >> 8, 0, 0, 0);
		}
		if (this.type == 37) {
			if (((Actor) GameWorld.player).rider != this && this.state == 0) {
				GameWorld.sprites[16].drawEntry(graphics, 40, GameWorld.tickCount2 % GameWorld.sprites[16].getTileIndex(40), this.posX >> 8, (this.posY >> 8) - 8, 0, 0, 0);
			}
		} else if (this.type == 11) {
			if (this.state == 555) {
				GameWorld.sprites[16].drawEntry(graphics, 15, GameWorld.tickCount2 % GameWorld.sprites[16].getTileIndex(15), this.posX >> 8, (this.posY >> 8) - (this.params[4] << 3) + 16, 0, 0, 0);
			}
		} else if (this.type == 13) {
			// no overlay for type 13
		} else if (this.type == 15) {
			final Actor actor;
			if ((actor = (Actor) GameWorld.findEntity(this.params[4])) != null) {
				// The line starts 24 pixels above (6144 = 24 << 8). It is drawn three times,
				// offset by -1, +1 and 0, which gives the middle colour a border.
				GameWorld.enqueueCommand(2, -1, 3485228, this.posX >> 8, (this.posY - 6144 >> 8) - 1, actor.posX >> 8, (actor.posY - 6144 >> 8) - 1);
				GameWorld.enqueueCommand(2, -1, 3485228, this.posX >> 8, (this.posY - 6144 >> 8) + 1, actor.posX >> 8, (actor.posY - 6144 >> 8) + 1);
				GameWorld.enqueueCommand(2, -1, 10910801, this.posX >> 8, this.posY - 6144 >> 8, actor.posX >> 8, actor.posY - 6144 >> 8);
			}
		} else if (this.type == 65) {
			final Actor actor = (Actor) GameWorld.findEntity(this.params[4]);
			final Actor actor2 = (Actor) GameWorld.findEntity(this.params[5]);
			graphics.setColor(10910801);
			graphics.drawLine((actor.posX >> 8) - 1, (this.posY >> 8) - 33, (actor.posX >> 8) - 1, actor.posY >> 8);
			graphics.setColor(3485228);
			graphics.drawLine(actor.posX >> 8, (this.posY >> 8) - 33, actor.posX >> 8, actor.posY >> 8);
			graphics.setColor(10910801);
			graphics.drawLine(actor.posX >> 8, (this.posY >> 8) - 33 - 1, actor2.posX >> 8, (this.posY >> 8) - 33 - 1);
			graphics.setColor(3485228);
			graphics.drawLine(actor.posX >> 8, (this.posY >> 8) - 33, actor2.posX >> 8, (this.posY >> 8) - 33);
			graphics.setColor(10910801);
			graphics.drawLine((actor2.posX >> 8) - 1, (this.posY >> 8) - 33, (actor2.posX >> 8) - 1, actor2.posY >> 8);
			graphics.setColor(3485228);
			graphics.drawLine(actor2.posX >> 8, (this.posY >> 8) - 33, actor2.posX >> 8, actor2.posY >> 8);
		} else if (this.type == 17) {
			if (this.state == -2 || this.state == 6) {
				GameWorld.sprites[11].drawEntry(graphics, 18, GameWorld.tickCount2 % GameWorld.sprites[11].getTileIndex(18), this.posX >> 8, (this.posY >> 8) + 60, 0, 0, 0);
			} else if ((this.flags & 0x10000) != 0x0) {
				GameWorld.sprites[16].drawEntry(graphics, 73, GameWorld.tickCount2 % 4, this.posX >> 8, (this.posY >> 8) + 10, 0, 0, 0);
			}
		} else if (this.type == 9) {
			if (this.state == 0) {
				GameWorld.sprites[16].drawEntry(graphics, 4, GameWorld.tickCount2 % 2, this.posX >> 8, (this.posY - this.height >> 8) + 38, 0, 0, 0);
			}
		} else if (this.type == 61) {
			if (GameWorld.player.state != 148 && GameWorld.player.state != 155 && GameWorld.player.state != 147) {
				GameWorld.sprites[16].drawEntry(graphics, 31, GameWorld.tickCount2 % 2, this.posX >> 8, this.posY - this.height >> 8, 0, 0, 0);
			}
		} else if (this.type == 62) {
			if (this.count == 0 && (this.flags & 0x10000) != 0x0) {
				GameWorld.sprites[16].drawEntry(graphics, 31, GameWorld.tickCount2 % 2, this.posX >> 8, this.posY - this.height - 1920 >> 8, 0, 0, 0);
			}
		} else if (this.type == 48) {
			if (this.state == 181 || this.state == 183) {
				// This is about one unit per 12 ticks: 24 ticks give 24*83/1000 = 1, so state 181
				// shows 8.
				final int n16 = (GameWorld.tickCount2 - this.spawnTick) * 83 / 1000;
				GameWorld.drawText(graphics, Integer.toString((this.state == 181) ? (9 - n16) : (3 - n16)), this.posX >> 8, (this.posY - this.height >> 8) - 10, 1, 0, 0);
			}
			if ((this.state == 181 && this.sprite.spriteId == 5 && GameWorld.player.rider != this) || (this.state == 0 && GameWorld.player.rider != this)) {
				GameWorld.sprites[16].drawEntry(graphics, 40, GameWorld.tickCount2 % 2, this.posX >> 8, (this.posY - this.height >> 8) - 10, 0, 0, 0);
			}
		} else if (this.type == 63) {
			int n17 = 1;
			if ((this.flags & 0x10000) == 0x0) {
				n17 = 0;
			}
			if (((Actor) GameWorld.player).parent == this) {
				n17 = 0;
			}
			// The hint shows only while within 23 pixels of the anchor params[0].
			if (Math.abs((this.params[0] << 8) - this.posX) > 5888) {
				n17 = 0;
			}
			if (n17 != 0) {
				GameWorld.sprites[16].drawEntry(graphics, 4, GameWorld.tickCount2 % 2, (this.posX >> 8) + (((this.flags & 0x1) != 0x0) ? -6 : 6), (this.posY - this.height >> 8) - 10, 0, 0, 0);
			}
		} else if (this.type == 302) {
			final int n18 = this.posX;
			final int n19 = this.posY;
			final int tx = this.tx;
			final int ty = this.ty;
			// This is the unit vector perpendicular to the heading. Multiplying by 256 and
			// shifting by 8 leaves it unchanged. The beam is drawn as five parallel lines at 0, ±1
			// and ±2 of this offset.
			final int n20 = 256 * GameWorld.lookupSinCos((this.heading + 90) % 360, false) >> 8;
			final int n21 = 256 * GameWorld.lookupSinCos((this.heading + 90) % 360, true) >> 8;
			graphics.setColor(16737538);
			graphics.drawLine(n18 + n20 >> 8, n19 + n21 >> 8, tx + n20 >> 8, ty + n21 >> 8);
			graphics.drawLine(n18 - n20 >> 8, n19 - n21 >> 8, tx - n20 >> 8, ty - n21 >> 8);
			final int n22 = n20 << 1;
			final int n23 = n21 << 1;
			graphics.setColor(16711680);
			graphics.drawLine(n18 + n22 >> 8, n19 + n23 >> 8, tx + n22 >> 8, ty + n23 >> 8);
			graphics.drawLine(n18 - n22 >> 8, n19 - n23 >> 8, tx - n22 >> 8, ty - n23 >> 8);
			graphics.setColor(16777215);
			graphics.drawLine(n18 >> 8, n19 >> 8, tx >> 8, ty >> 8);
		}
		GameWorld.updateEffects(this.index);
	}

	final void drawHealthBar(final Graphics graphics, final int n, final int n2) {
		int posY = (this.posY - this.height >> 8) - 20 - 4;
		if (this.type == 8) {
			posY -= 8;
		}
		final int n3 = this.posX >> 8;
		// The bar is 16 pixels wide. Health 20 of 40 gives (20 << 4) / 40 = 8 pixels. Health above
		// the scale draws past the frame.
		int n4 = (n << 4) / n2;
		// Any remaining health shows at least 2 pixels, so a nearly dead target is still visible.
		if (n4 <= 0 && n > 0) {
			n4 = 2;
		}
		graphics.setColor(-65536);
		graphics.fillRect(n3 - 8, posY, n4, 2);
		graphics.setColor(-16711936);
		graphics.drawRect(n3 - 8, posY, 16, 2);
	}

	final void updateMovement() {
		if ((this.flags & 0x20) != 0x0) {
			return;
		}
		if (this.state == 3 && this instanceof Unit) {
			final Entity target;
			// The actor snaps onto the target when it is closer than one step, so it never
			// overshoots and oscillates.
			if ((target = ((Unit)this).findTarget()) != null && this.isWithin(target.posX, target.posY, this.speed)) {
				this.setPosition(target.posX, target.posY);
				return;
			}
		}
		if (this.speed == 0) {
			return;
		}
		// A value of 32767 in the third path slot makes this a vertical hop. limit is the vertical
		// velocity: it is added to height and lowered by 640 each tick. For example, starting at
		// 1920, height rises by 1920, 1280, 640 and 0, then falls.
		if (this.pathIndex != -1 && this.pathValue(2) == 32767) {
			if (this.limit < 0) {
				final byte tile;
				// While falling, the hop ends early when the tile value minus targetId reaches
				// height counted in 8-pixel steps, plus one. Height is folded into posY, so the
				// drawn position (posY - height) does not jump.
				if ((tile = GameWorld.tileAt(this.posX, this.posY)) < 16 && tile - this.targetId >= (this.height >> 8) / 0x8 + 1) {
					this.speed = 0;
					this.limit = 0;
					this.posY -= this.height;
					this.height = 0;
				}
			}
			this.height += this.limit;
			this.limit -= 640;
			// Landing on or below zero clears all motion, so the next tick leaves through the
			// speed == 0 test.
			if (this.height <= 0) {
				this.speed = 0;
				this.limit = 0;
				this.height = 0;
			}
		} else {
			// On ordinary moves, limit acts as acceleration added to speed every tick.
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
			// skipped here, because the player's rider is moved below.
			for (int i = 0; i < 2; ++i) {
				final Entity entity2;
				if ((entity2 = GameWorld.findEntity(this.params[6 + i])) != null && (entity2.type == 8 || Entity.containsPoint(entity2.posX, entity2.posY, this.bounds)) && ((Actor) GameWorld.player).rider != entity2) {
					this.moveWith(entity2);
					if (entity2.type == 6 && ((Actor) entity2).state == 116) {
						this.moveWith(((Actor) entity2).parent);
					}
				}
			}
			if (((Actor) GameWorld.player).parent == this) {
				this.moveWith(GameWorld.player);
				if (((Actor) GameWorld.player).rider != null) {
					this.moveWith(((Actor) GameWorld.player).rider);
				}
			}
		} else if (this.type == 1 && this.state == 152) {
			final Actor actor;
			// The actor is undone and detached once the parent slides more than 23 pixels (5888 =
			// 23 << 8) from its anchor params[0]. The step is reversed before detaching so the
			// actor stays where it was.
			if (Math.abs(((actor = this.parent).params[0] << 8) - actor.posX) > 5888) {
				this.posX = this.offsetX(-this.speed);
				this.posY = this.offsetY(-this.speed);
				this.getBounds();
				this.updateAction(0);
				this.parent = null;
				return;
			}
			Actor actor2 = actor;
			while (actor2 != null) {
				this.moveWith(actor2);
				if (actor2.type == 63) {
					// This is the parent's sideways offset in pixels. The linked type 28/59 entity
					// is moved up by the same amount, (params[1] - n) << 8. Any other linked
					// entity is carried along on the next loop pass.
					final int n = Math.abs(actor2.posX - (actor2.params[0] << 8)) >> 8;
					if ((actor2 = (Actor) GameWorld.findEntity(actor2.params[4])) != null && (actor2.type == 28 || actor2.type == 59)) {
						actor2.posY = actor2.params[1] - n << 8;
						actor2.getBounds();
						actor2 = null;
					}
				} else {
					actor2 = null;
				}
			}
		}
	}

	// Approximate length of the vector (n, n2) without a square root.
	public static int approxDistance(int n, int n2) {
		if (n < 0) {
			n = -n;
		}
		if (n2 < 0) {
			n2 = -n2;
		}
		int n3;
		int n4;
		if (n < n2) {
			n3 = n;
			n4 = n2;
		} else {
			n3 = n2;
			n4 = n;
		}
		// This is about 0.96*max + 0.40*min. The shifts give 246*max + 102*min, then >>8. For (3,
		// 4): (4*246 + 3*102) >> 8 = 1290 >> 8 = 5.
		return (n4 << 8) - (n4 << 3) - (n4 << 1) + (n3 << 6) + (n3 << 5) + (n3 << 2) + (n3 << 1) >> 8;
	}

	public final boolean isWithin(final int n, final int n2, final int n3) {
		return approxDistance(this.posX - n, this.posY - n2) <= n3;
	}

	final void updateAction(final int type) {
		this.nextAction = -1;
		this.setType(type);
		if (this.pathIndex != -1) {
			final int pathValue;
			// pathValue(1) codes: -2 cancels queued commands and sets 0x8; -3 only clears 0x8; -4
			// keeps the current frame. Any other value selects a frame, and while 0x8 is set -1
			// selects no frame.
			if ((pathValue = this.pathValue(1)) == -2) {
				GameWorld.cancelCommands(this.index, -1);
				this.flags |= 0x8;
			} else if ((this.flags & 0x8) != 0x0 && pathValue != -1) {
				// Clears only bit 0x8.
				this.flags &= 0xFFFFFFF7;
				this.updateFrame(pathValue);
			} else if (pathValue == -3) {
				this.flags &= 0xFFFFFFF7;
			} else if (pathValue != -4) {
				this.updateFrame(pathValue);
				if (this.sprite != null && this.sprite.spriteId == 11 && (pathValue == 5 || pathValue == 4 || pathValue == 15 || pathValue == 9 || pathValue == 44)) {
					GameWorld.changeScene(1);
				}
			}
		}
		// State -2 removes the actor. Without a path, its queued commands are cancelled first.
		if (this.state == -2) {
			if (this.pathIndex == -1) {
				GameWorld.cancelCommands(this.index, -1);
				this.flags |= 0x8;
			}
			this.deactivate(true);
		}
		this.getBounds();
	}

	// Entries of a sequence are 5 shorts long and follow its count in pathData.
	final int findPathEntry(final int n) {
		// Returns the index of the key short whose value is n, or -1. For a sequence starting at
		// 10 with count 3, keys are at 11, 16 and 21.
		if (this.animFrame == -1) {
			return -1;
		}
		final short n2 = Actor.sequenceOffsets[this.animFrame];
		for (int i = 0; i < Actor.pathData[n2]; ++i) {
			final int n3;
			if (Actor.pathData[n3 = n2 + 1 + i * 5] == n) {
				return n3;
			}
		}
		return -1;
	}

	final int offsetX(final int n) {
		return this.posX + (n * GameWorld.lookupSinCos(this.heading, false) >> 8);
	}

	final int offsetY(final int n) {
		return this.posY + (n * GameWorld.lookupSinCos(this.heading, true) >> 8);
	}

	/**
	 * An actor is moved along this actor's heading by borrowing that heading for one step and
	 * restoring its own afterwards. Other entities get the same delta added to their position.
	 */
	private void moveWith(final Entity entity) {
		if (entity instanceof Actor) {
			final Actor actor;
			final int heading = (actor = (Actor) entity).heading;
			actor.heading = this.heading;
			actor.posX = actor.offsetX(this.speed);
			actor.posY = actor.offsetY(this.speed);
			actor.heading = heading;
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

	/**
	 * Corner coordinates are in 1/256 pixel units, with x2 = x1 + (params[6] << 8). The shared
	 * tmpBounds array is overwritten on every call, so callers must read it before the next call.
	 */
	final int[] computeCorners() {
		Entity.tmpBounds[0] = this.params[4] + this.params[0] << 8;
		Entity.tmpBounds[1] = this.params[5] + this.params[1] << 8;
		Entity.tmpBounds[2] = (this.params[6] << 8) + Entity.tmpBounds[0];
		Entity.tmpBounds[3] = (this.params[7] << 8) + Entity.tmpBounds[1];
		return Entity.tmpBounds;
	}

	static {
		cornerTable = new byte[][] { { 0, 2, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 0 }, { 1, 2, 0, 0 } };
		Actor.directions = new byte[][] { { 0 }, { 1 } };
		moveTable = new byte[][] { { 2, 1, 1, 3, 0, 1, 0, 0 }, { 3, 2, 3, 4, 0, 2, 0, 0 }, { 4, 3, 2, 5, 0, 2, 0, 0 } };
		Actor.actionTable = new byte[][] { { 0, 0, 0, 0, 0, 0, 0 }, { 2, 1, 1, 1, 1, -1, 0 }, { 1, 2, 2, 1, 2, -1, 0 } };
	}
}
