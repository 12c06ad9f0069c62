import javax.microedition.lcdui.Graphics;

public class Unit extends Actor {

	int health;
	private long nextActionTime = -1L;
	private int lastEffectTick;
	int level;
	private int idleCount;
	static Actor primaryTarget;
	private boolean inCombat, wasHit;
	int velX, velY, velZ;
	private static int homeX;
	private static int homeY;
	private static int escapeCount;
	private static int spawnOffsets[][] = {
			{ 0, -7680, -7680, 0, 0, 7680, 7680, 0 },
			{ -7680, -7680, 7680, -7680, -7680, 7680, 7680, 7680 },
			{ 7680, -7680, -7680, -7680, -7680, 7680, 7680, 7680 },
			{ 0, 0, 0, -7680, -7680, 7680, 7680, 7680 } };
	public static final byte idleFrames[][] = { { 0, 0, -1, 0 }, { 0, 0, 0, -1 },
			{ 1, -1, -1, -1 } };
	public static final byte walkFrames[][] = { { 0, 0, 0, 0 }, { 2, 0, 0, 0 },
			{ 2, -1, 0, 0 }, { 1, 0, 1, 0 } };

	public static final byte attackFrames[][] = { { 0, 0 }, { 1, 1 } };
	private static byte altFrames[][] = { { 0, 1, 2, 3, 4 },
			{ 3, 1, 2, 3, 4 } };
	private static byte stateFrames[][] = { { 0, 1 }, { 2, 1 }, { 3, 1 } };
	private static byte deathFrames[][] = { { 0 }, { 1 }, { 2 } };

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

	public void handleEvent(Entity src, int event, int p1, int p2, int p3) {
		if (event == 18) {
			// Trigger event
			if (p3 == 5) {
				if (type != 54) {
					clearPath();
				}
			} else if (p3 == 113) {
				if (findTarget() != null) {
					chaseTo(findTarget().posX, findTarget().posY);
				}
			} else if (p3 == 4 || p3 == 492) {
				if (type != 56 && type != 36) {
					if (type == 7 && p3 == 4) {
						Game.playSound(2);
					}
				} else {
					Actor fireball = Game.spawn(20, 11, posX, posY - 3840);
					fireball.flags |= 0x10;
					walkTo(Game.player.posX, Game.player.posY);
					fireball.walkTo(Game.player.posX, Game.player.posY - 2560);
					fireball.linked = this;
					this.linked = fireball;
					fireball.animIndex = 62;
					if (type == 36) {
						this.phase++;
						this.slot = 0;
						fireball.animIndex = 63;
					}
					fireball.trigger(1);
				}
			}

			if (type != 10) {
				if (type == 47) {
					if (p3 == 137) {
						Game.addEffect(1, index, 11, 10, -1, posX >> 8, posY >> 8);
						return;
					}
				} else if (type == 54) {
					Entity ent;
					if (p3 == 198 && slot != -1 && (ent = Game.findEntity(slot)) != null) {
						slot = ent.params[4];
						if ((ent = Game.findEntity(slot)) != null) {
							setPosition(ent.posX, ent.posY + 2048);
							pendingAnim = 194;
							computeBounds();
							return;
						}
					}
				} else if (type == 58 && params[8] == 2) {
					if (linked != null) {
						linked.flags |= 8;
						return;
					}
				} else if (type == 41) {
					if (p3 == 314) {
						if (canAct()) {
							pendingAnim = 4;
							return;
						}
						pendingAnim = 0;
						return;
					}
				} else if (type == 36) {
					if (p3 == 489) {
						animIndex = 8;
						slot = 0;
						phase = 0;
						return;
					}
					if (p3 == 490) {
						animIndex = 9;
						slot = 0;
						phase = 0;
						return;
					}
					if (p3 == 491) {
						animIndex = 10;
						slot = 0;
						phase = 0;
						return;
					}
					if (p3 == 386 && (flags & 0x80000000) != 0) {
						deactivate(true);
						return;
					}
				} else if (type == 39) {
					if (p3 == 519) {
						Actor marker = Actor.spawnFrom(this, Game.player.posX, Game.player.posY, 0);
						marker.flags |= 0x1000;
						marker.sprite = Game.frames[0];
						marker.animIndex = 99;
						marker.trigger(0);
						return;
					}
					Entity ent;
					if (p3 == 514 && (ent = Game.findEntity(slot)) != null) {
						ent.deactivate(true);
						return;
					}
				}
			}
		} else {
			if (event == 10) {
				switch (p3) {
				case -2:
				case 291: {
					// Drop loot
					short dropBase;
					// Gold is 135% to 165% of the level's base drop, rounded to nearest. Example:
					// base 100 gives a random amount from 135 to 165. Mode 6 doubles it further
					// down.
					int gold = Game.random(((dropBase = statsFor(Actor.levelValues[level])[12]) * 135 + 50) / 100,
							(dropBase * 165 + 50) / 100);
					if (((Actor) Game.player).linked != null && ((Actor) Game.player).linked.type == 62) {
						break;
					}
					if (wasHit) {
						// The bonus is 90% to 110% of the base, so base 100 gives 90 to 110. It is
						// paid only when the kill counted as the player's (wasHit) and the player
						// is below level 40.
						int bonus = Game.random((dropBase * 90 + 50) / 100, (dropBase * 110 + 50) / 100);
						if (((Actor) Game.player).linked != null && ((Actor) Game.player).linked.type == 62) {
							bonus = 0;
						}
						if (bonus > 0 && Game.player.level < 40) {
							Game.addEffect(5, -1,
									Game.textId(new StringBuffer().append(bonus).append(" ").append(Game.text(1017))
											.toString()), src.posX >> 8, (src.posY >> 8) - 20, 12, 1);
							Game.player.handleHit(this, 17, 0, 0, bonus);
						}
					}
					// The stat entries at indexes 12 to 14 are cumulative percent chances for each
					// drop kind. Example: 20, 30, 10 mean a roll of 1-20 gives kind 12, 21-50
					// gives kind 13 and 51-60 gives kind 14. A roll of 61 or more leaves kind at
					// 15, and nothing drops.
					int roll = Game.random(1, 100);
					short[] stats = currentStats();
					int chance = 0;
					int kind;
					for (kind = 12; kind <= 14; kind++) {
						chance += stats[kind];
						if (roll <= chance) {
							break;
						}
					}
					if (Player.mode == 6) {
						gold <<= 1;
					}
					// Kind 13 is gold and needs a positive amount and drops enabled. Kind 14 takes
					// the gold path too, but without that check.
					if (kind <= 14 && (kind != 13 || gold > 0 && !Game.dropsDisabled)) {
						Actor drop = Game.spawn(14, 18, posX, posY);
						drop.flags |= 0x3000;
						if (kind == 12) {
							drop.targetId = 1;
							drop.slot = 230;
							// The drop table's column 8 holds per-entry weights that are consumed
							// in turn. If every weight is used up, i ends at the table length and
							// the setAnimation lookup overruns the table.
							int pick = Game.random(0, 100);
							int i;
							for (i = 0; i < Game.dropTable.length; i++) {
								if (pick <= Game.dropTable[i][8]) {
									drop.slot = 230 + i;
									break;
								}
								pick -= Game.dropTable[i][8];
							}
							drop.setAnimation(Game.dropTable[i][1]);
						} else {
							drop.targetId = gold;
							drop.slot = 210;
							drop.setAnimation(5);
						}
					}
					if (type != 5 && type != 47) {
						if (type == 58 && params[8] == 1) {
							if (state == 6) {
								Actor part = Game.spawn(48, 8, posX, posY);
								part.flags |= 0x10;
								Game.effects.addElement(part);
								linked = part;
								part.trigger(181);
								return;
							}
							break;
						}
						if (type == 36) {
							if ((flags & 0x80000000) == 0) {
								Game.runScript(params[9]);
								return;
							}
							break;
						}
						if (type == 39) {
							Game.runScript(params[9]);
							return;
						}
						if (type == 43) {
							for (int i = 0; i < Game.entities.size(); i++) {
								Entity ent;
								if ((ent = (Entity) Game.entities.elementAt(i)).type == 48) {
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
					// A respawn needs a free timer slot (timer < 0) and the respawn count in slot
					// to be below the limit param. Type 47 reads its script, sprite and limit from
					// different param indexes than the other types.
					if (params[scriptIndex] != -1 && (slotIndex = Game.indexOf(params[scriptIndex])) >= 0
							&& Game.slotTimers[slotIndex] < 0 && slot < params[limitIndex]) {
						sprite = Game.frames[spriteIndex];
						flags |= 0x10;
						slot++;
						health = maxHealth();
						trigger(0);
						// The timer slot is released only after the unit has been revived, so it
						// cannot be claimed twice.
						Game.removeAt(slotIndex);
						return;
					}
					break;
				}
				case 0:
					if (type == 4) {
						if (targetId > 0) {
							Entity ent = Game.findEntity(targetId);
							if (!inRange(ent.posX, ent.posY, 1536)) {
								chaseTo(targetX, targetY);
								return;
							}
						}
						if (targetId == 0) {
							targetId = params[4];
						} else if (targetId > 0) {
							targetId = Game.findEntity(targetId).params[3];
						}
						if (targetId > 0) {
							Entity ent = Game.findEntity(targetId);
							setTarget(ent.posX, ent.posY, ent.height);
							chaseTo(targetX, targetY);
							return;
						}
					}
					break;
				case 1:
				case 118:
				case 296: {
					Entity ent;
					if ((ent = findTarget()) != null) {
						walkTo(ent.posX, ent.posY);
						return;
					}
					break;
				}
				case 2:
				case 119: {
					int area[] = searchArea();
					if (!Entity.containsPoint(posX, posY, searchArea())) {
						setTarget((area[0] + area[2]) / 2, (area[1] + area[3]) / 2, 0);
						if (type == 7) {
							animIndex = 13;
						} else if (type == 5) {
							animIndex = 32;
						}
					} else {
						int x = Game.random(area[0], area[2]);
						int y = Game.random(area[1], area[3]);
						setTarget(Math.min(Math.max(x, posX - 6400), posX + 6400),
								Math.min(Math.max(y, posY - 6400), posY + 6400), 0);
						Entity ent;
						if ((ent = findTarget()) != null && type == 5 && params[8] == 0) {
							switch (Game.random(0, 2)) {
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
					walkTo(targetX, targetY);
					return;
				}
				case 3:
				case 102:
					return;
				case 4:
					if (type == 7) {
						this.linked = null;
						this.slot = 0;
						this.phase = 0;
						return;
					}
					if (type == 41) {
						Game.player.facing = params[10];
						Game.player.posX = posX;
						Game.player.posY = posY;
						Game.player.computeBounds();
						Game.player.handleHit(this, 0, 0, 0, 256);
						return;
					}
					break;
				case 6:
					if (type != 4 && type != 54 && type != 39) {
						sprite = Game.frames[11];
						flags &= ~0x10;
						if (Player.interactor == this) {
							Player.interactor = null;
						}
						if (type == 6 && linked != null && linked.state == 0) {
							linked.trigger(6);
							return;
						}
						Actor carrier;
						if (type == 47 && (carrier = (Actor) Game.findEntity(params[8])) != null && carrier.type == 62) {
							carrier.facing = 90;
							carrier.linked = null;
							carrier.slot = 0;
							carrier.setMotion(0);
							return;
						}
					}
					break;
				case 103:
					if (this.linked != null && this.linked.type == 20) {
						this.linked = null;
						return;
					}
					break;
				case 116: {
					Actor fireball = Game.spawn(20, 11, posX, posY - 5760);
					fireball.flags |= 0x10;
					fireball.facing = facing;
					fireball.linked = this;
					this.linked = fireball;
					return;
				}
				case 120: {
					sprite = Game.frames[2];
					this.flags |= 0x10;
					int ix;
					if ((ix = Game.indexOf(this.params[9])) >= 0 && Game.slotTimers[ix] < 0) {
						Game.removeAt(ix);
						return;
					}
					break;
				}
				case 133: {
					int dir;
					if (findTarget() != null
							&& (Math.abs((dir = Game.angleTo(findTarget().posX - posX >> 8,
									findTarget().posY - posY >> 8)) - facing) <= 30 || facing == 0 && dir >= 330)) {
						facing = dir;
					}
					slot = 0;
					return;
				}
				case 139: {
					if (slot == 0) {
						facing += 30;
						if (facing >= 150) {
							slot = 1;
						}
					} else {
						facing -= 30;
						if (facing <= 30) {
							slot = 0;
						}
					}
					Actor part;
					if ((part = (Actor) Game.findEntity(params[8])) != null) {
						part.facing = facing;
					}
					// This call runs even when findEntity returned null, so params[8] must name an
					// existing entity.
					part.trigger(241);
					return;
				}
				case 142:
					Game.addEffect(1, -1, 15, 1, -3, posX >> 8, posY >> 8);
					Game.addEffect(1, -1, 15, 1, -2, posX >> 8, posY >> 8);
					Game.addEffect(1, -1, 15, 1, -1, posX >> 8, posY >> 8);
					Game.addEffect(1, -1, 15, 1, 0, posX >> 8, posY >> 8);
					return;
				case 145: {
					this.slot++;
					Actor part;
					(part = Game.spawn(48, 8, posX, posY)).height = 6400;
					part.facing = 90;
					part.flags |= 0x10;
					part.animIndex = 96;
					part.trigger(8);
					part.setTarget(posX, findTarget().posY, 0);
					part.linked = this;
					Game.effects.addElement(part);
					part.trigger(8);
					return;
				}
				case 191: {
					Entity ent;
					if ((ent = findTarget()) != null) {
						chaseTo(ent.posX, ent.posY);
						return;
					}
					break;
				}
				case 196: {
					Actor part;
					if ((part = (Actor) Game.findEntity(slot)) != null) {
						part.trigger(202);
					} else {
						Game.addEffect(1, index, 30, 3, 0, posX >> 8, posY >> 8);
					}
					if (((Actor) Game.player).linked == this) {
						((Actor) Game.player).linked = null;
						return;
					}
					break;
				}
				case 205: {
					Actor owner = (Actor) Game.findEntity(params[9]);
					((Actor) Game.findEntity(owner.params[4])).trigger(533);
					return;
				}
				case 222:
					wasHit = false;
					Actor.spawnFrom(this, posX, posY - height, 0);
					return;
				case 381:
					facing = 270;
					return;
				case 382:
				case 499:
					if ((flags & 0x80000000) == 0) {
						// Split into three clones circling around the home point
						escapeCount = 0;
						// Each row holds (dx, dy) pairs in 1/256 units: the first pair is for this
						// unit and the next three are for the clones at pair indexes 1 to 3. That
						// is why the clone offsets read (i<<1)+2 and (i<<1)+3.
						int[] offsets = spawnOffsets[Game.random(0, spawnOffsets.length - 1)];
						posX = params[0] << 8;
						posY = params[1] << 8;
						homeX = posX;
						homeY = posY;
						if (p3 == 499) {
							targetX = posX + offsets[0];
							targetY = posY + offsets[1];
						} else {
							facing = 90;
							targetX = offsetX(-7680);
							targetY = offsetY(-7680);
						}
						setTarget(targetX, targetY, height);
						walkTo(targetX, targetY);
						clearPath();
						// Clone ids are kept in targetId, slot and phase. Cases 495 and 389 read
						// them back in that order, so the three assignments must stay matched to
						// i.
						for (int i = 0; i < 3; i++) {
							Unit clone = (Unit) Game.spawn(36, 17, posX, posY);
							if (i == 0) {
								targetId = clone.index;
								clone.facing = 180;
							} else if (i == 1) {
								slot = clone.index;
								clone.facing = 270;
							} else if (i == 2) {
								phase = clone.index;
								clone.facing = 0;
							}
							// The clones share this params array rather than copying it, so a
							// write to one unit's params changes all of them.
							clone.params = params;
							clone.flags |= flags;
							clone.inCombat = true;
							clone.height = height;
							if (p3 == 499) {
								clone.targetX = clone.posX + offsets[(i << 1) + 2];
								clone.targetY = clone.posY + offsets[(i << 1) + 3];
							} else {
								clone.targetX = clone.offsetX(-7680);
								clone.targetY = clone.offsetY(-7680);
							}
							clone.setTarget(clone.targetX, clone.targetY, clone.height);
							clone.walkTo(clone.targetX, clone.targetY);
							clone.clearPath();
							clone.animIndex = animIndex;
							clone.trigger(p3);
						}
						computeBounds();
						return;
					}
					break;
				case 387:
					if ((flags & 0x80000000) != 0) {
						deactivate(true);
						Game.removeActor(this);
						return;
					}
					break;
				case 388:
					posX = params[0] << 8;
					posY = params[1] - 30 << 8;
					computeBounds();
					walkTo(Game.player.posX, Game.player.posY);
					return;
				case 389:
					if ((flags & 0x80000000) == 0) {
						int[] area;
						setTarget(Game.random((area = searchArea())[0], area[2]), Game.random(area[1], area[3]), 0);
						escapeCount++;
						return;
					}
					break;
				case 495:
					for (int i = 0; i < 3; i++) {
						Actor beam = Game.spawn(302, -1, posX, posY - height - 3200);
						int cloneId = targetId;
						if (i == 1) {
							cloneId = slot;
						} else if (i == 2) {
							cloneId = phase;
						}
						Actor clone;
						if ((clone = (Actor) Game.findEntity(cloneId)) != null) {
							beam.walkTo(clone.posX, clone.posY);
							beam.counter = 1024;
							beam.linked = clone;
							clone.linked = beam;
							linked = beam;
						}
					}
					break;
				case 498:
					linked.handleHit(this, 0, 0, 0, 10);
					return;
				case 501: {
					Actor beam;
					(beam = Game.spawn(302, -1, posX, posY)).walkTo(Game.player.posX, Game.player.posY);
					beam.linked = this;
					beam.counter = 1024;
					linked = beam;
					return;
				}
				case 514: {
					Entity marker = Game.spawn(0, 0, posX, posY);
					marker.flags |= 0x1000;
					marker.setAnimation(211);
					slot = marker.index;
					Actor part;
					if ((part = (Actor) Game.findEntity(params[8])) != null && (part.flags & 0x10000) != 0) {
						part.linked = this;
						part.trigger(532);
						return;
					}
					break;
				}
				case 516:
					targetX = Game.player.offsetX(-4096);
					targetY = Game.player.offsetY(-4096);
					Game.addEffect(1, index, 8, 21, 0, posX >> 8, posY >> 8);
					return;
				case 517:
					posX = targetX;
					posY = targetY;
					computeBounds();
					Game.addEffect(1, index, 8, 21, 0, posX >> 8, posY >> 8);
					return;
				case 519:
					walkTo(Game.player.posX, Game.player.posY);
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
				idleCount = 0;
				facing = 90;
				switch (type) {
				case 5:
					animIndex = 32;
					return;
				case 6:
					flags |= 0x20000000;
					facing = params[9];
					if (params[8] == 0) {
						animIndex = 28;
						trigger(115);
						return;
					}
					break;
				case 7:
					animIndex = 13;
					targetId = 6144;
					return;
				case 10: {
					animIndex = 33;
					Entity ent;
					if ((ent = Game.findEntity(params[8])) != null) {
						setPosition(ent.posX, ent.posY);
						facing = 160;
						trigger(128);
						return;
					}
					break;
				}
				case 36:
					if (params != null) {
						animIndex = 7;
						return;
					}
					break;
				case 39:
					animIndex = 14;
					break;
				case 41:
					animIndex = 52;
					return;
				case 43:
					animIndex = 37;
					return;
				case 47:
					animIndex = 39;
					if (params[9] >= 2) {
						params[9] -= 2;
					}
					if (params[3] >= 24) {
						trigger(136);
						return;
					}
					break;
				case 54: {
					animIndex = 45;
					if (params[8] != 0) {
						if (params[8] == 1) {
							animIndex = 48;
						} else if (params[8] == 5) {
							animIndex = 50;
						} else if (params[8] == 4) {
							animIndex = 49;
						}
					}
					slot = params[9];
					Entity ent;
					if ((ent = Game.findEntity(params[9])) != null) {
						if (params[8] == 1) {
							setPosition(ent.posX, ent.posY + 256);
						} else {
							setPosition(ent.posX, ent.posY + 2048);
						}
						((Actor) ent).linked = this;
						trigger(194);
					}
					if (params[8] == 4) {
						trigger(3);
						return;
					}
					break;
				}
				case 56:
					animIndex = 16;
					if (params[9] == 1) {
						animIndex = 17;
					}
					facing = params[8];
					return;
				case 58:
					animIndex = 41;
					return;
				default:
					break;
				}
			}
		}
	}

	public void handleHit(Entity src, int event, int p1, int p2, int val) {
		if (event == 7 && type == 58 && params[8] == 2) {
			linked.deactivate(true);
			Game.removeActor(linked);
			linked = null;
		}
		if (state == -2) {
			return;
		}
		if (event == 0) {
			if (health <= 0) {
				return;
			}

			// The low 16 bits carry the hit amount. Bits 0x10000 to 0x40000 are flags that the
			// checks below test, so they must survive when val is rebuilt.
			int amount = val & 0xFFFF;
			// Ignore hits during the hit cooldown
			if (type != 7 && nextActionTime != -1L && (val & 0x40000) == 0 && amount != 65535) {
				return;
			}
			// Precedence makes this "(type 10 in state 118) or any unit in state 119", so every
			// type ignores hits in state 119.
			if (type == 10 && state == 118 || state == 119) {
				return;
			}
			// Reflect damage
			if (type == 10 && state == 126 && (val & 0x70000) == 0) {
				src.handleHit(this, 0, p1, p2, 256);
				return;
			}
			if (type == 54 && (state == 3 || state == 194 || state == 198 || state == 197)) {
				return;
			}
			if (amount != 65535 && src.type != 41) {
				if (type == 1 && (state == 125 || state == 131)) {
					return;
				}
				if (type == 1 && Player.mode == 4 && Player.selectedSlot != -1) {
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
			if (type != 1 && !inCombat && type != 6 && (type != 47 || state != 136) && (type != 54 || params[8] != 5)) {
				waitSpecialAbility(true);
			}

			/* Calculate damage */
			int damage;
			if (amount == 65535) {
				text = Integer.toString(-(damage = health));
			} else {
				damage = calcDamage((Actor) src, amount);
				if ((val & 0x20000) != 0 && (type == 39 || type == 36)) {
					text = Integer.toString(-(damage /= 6));
				}
				// The computed damage replaces only the amount bits of val, so the flag bits stay
				// readable for the checks further down.
				val = val & ~0xFFFF | damage;
			}

			// mustSurvived is set only for direct player hits while the player is in states 201 to
			// 207. The blocking branches then turn the hit into 1 damage and send the player to
			// state 173.
			int mustSurvived = 0;
			if (src.type == 1 && (val & 0x70000) == 0 && type != 58) {
				// Player must stand on about the same ground level
				byte floorTile = Game.terrainAt(posX, posY - height);
				if (((Actor) Game.player).linked == null && type != 54 && type != 43
						&& Math.abs(Game.terrainAt(src.posX, src.posY) - floorTile) >= 3 && floorTile != 31
						&& floorTile != 20) {
					return;
				}
				if (Game.player.state >= 201 && Game.player.state <= 207) {
					mustSurvived = 1;
				}
			}
			if (type == 47 && src.type == 300 && (state == 138 || state == 139)) {
				text = Integer.toString(-(damage = health));
			}
			if ((type == 54 || type == 6 || type == 5) && (val & 0x40000) != 0) {
				text = Integer.toString(-(damage = health));
			}
			if (type == 56 && src.type == 20) {
				text = Integer.toString(-(damage = (maxHealth() + 1) / 2));
			}

			if (damage == 0) {
				if (text == Game.text(1159)) {
					Game.addEffect(6, index, Game.textId(text), 0, -16, 8, type == 1 ? 1 : 0);
				}
				return;
			}

			boolean enraged = false;
			// Five or more plain player hits in a row (idleCount >= 5) make the unit enrage. Types
			// 5 and 47 then skip the damage, reset the counter and restart the cooldown.
			if (src.type == 1 && (val & 0x70000) == 0 && idleCount >= 5) {
				enraged = true;
			}
			if (enraged) {
				boolean doEffects = false;
				if (type == 5) {
					trigger(111);
					doEffects = true;
				} else if (type == 47 && (state != 136 || state != 137)) {
					chaseTo(src.posX, src.posY);
					trigger(134);
					Game.addEffect(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
					Game.setSelection(-1);
					if (mustSurvived != 0) {
						Game.player.trigger(173);
					}
					doEffects = true;
				}
				if (doEffects) {
					nextActionTime = Game.tick;
					idleCount = 0;
					return;
				}
			}

			// Blocked hits only deal 1 damage
			if (type == 47 && (state == 136 || state == 137 || state == 131 || state == 132 || state == 133)) {
				if (mustSurvived != 0) {
					damage = 1;
					Game.addEffect(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
					Game.setSelection(-1);
					Game.player.trigger(173);
				}
				if (state == 136 || state == 137) {
					return;
				}
			} else if (mustSurvived != 0 && type == 47 && params[9] == 1 && (val & 0x60000) == 0 && state != 135
					&& state != 5) {
				damage = 1;
				Game.addEffect(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
				Game.setSelection(-1);
				Game.player.trigger(173);
				chaseTo(src.posX, src.posY);
				trigger(134);
			} else if (type == 7 && (state != 102 && state != 5 || ((Actor) Game.player).linked != this)) {
				damage = 1;
				Game.addEffect(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
				Game.setSelection(-1);
				if (params[8] == 1) {
					return;
				}
			} else {
				if (type == 43 && (val & 0x40000) != 0) {
					trigger(146);
					return;
				}
				if (type == 43 && state != 146 && state != 5) {
					damage = 1;
					Game.addEffect(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
					Game.setSelection(-1);
					if (mustSurvived != 0) {
						Game.player.trigger(173);
					}
				} else {
					if (type == 41 && (val & 0x40000) == 0) {
						return;
					}
					if (type == 54 && params[8] == 4
							&& (state != 193 && state != 5 || (Game.tick - stateTime) * 80 > 3000)) {
						damage = 1;
						Game.addEffect(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
						Game.setSelection(-1);
						if (mustSurvived != 0) {
							Game.player.trigger(173);
						}
					} else if (type == 56 && src.type != 20) {
						if (state == 295) {
							walkTo(src.posX, src.posY);
							trigger(289);
						}
						damage = 1;
						Game.addEffect(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
						Game.setSelection(-1);
						if (mustSurvived != 0) {
							Game.player.trigger(173);
						}
					} else if (type == 36 && params[8] == 2 && src.type != 20 && state != 501 && state != 500
							&& state != 494 && state != 495 && state != 502) {
						damage = 1;
						Game.addEffect(1, index, 11, 21, 0, posX >> 8, (posY - height >> 8) - 16);
						Game.setSelection(-1);
						if (mustSurvived != 0) {
							Game.player.trigger(173);
						}
					} else if (type == 39 && src.type != 20 && state != 523) {
						damage = 1;
						Game.addEffect(1, index, 11, Game.random(11, 14), 0, posX >> 8, (posY - height >> 8) - 16);
						if (src.type == 1 && Game.player.state != 149) {
							Game.setSelection(-1);
						}
					} else {
						if (type == 1 && (src.type == 3 || src.type == 20 && ((Actor) src).linked != null
								&& ((Actor) src).linked.type == 39)) {
							trigger(172);
							return;
						}
						Game.addEffect(1, index, 11, Game.random(11, 14), 0, posX >> 8, (posY - height >> 8) - 16);
						if (src.type == 1 && Game.player.state != 149) {
							Game.setSelection(-1);
						}
					}
				}
			}

			if (damage == 1) {
				text = Integer.toString(-damage);
			}
			// Show message
			if (damage > 0) {
				Game.addEffect(6, index, Game.textId(text), 0, -16, 8, type == 1 ? 1 : 0);
			}
			nextActionTime = Game.tick;

			health -= damage;
			if (health <= 0) {
				health = 0;
				if (type == 56 && params[12] == 1) {
					wasHit = true;
					trigger(300);
				} else if (findSlot(14) != -1) {
					walkTo(src.posX, src.posY);
					clearPath();
					trigger(14);
				} else {
					trigger(6);
				}
				// wasHit stays true only when the kill came from the player, or from a flagged hit
				// that was not carried by primaryTarget. The loot code then uses it to grant the
				// bonus.
				if (src.type != 1 && ((val & 0x70000) == 0 || ((Actor) src).linked == primaryTarget)) {
					wasHit = false;
				} else {
					wasHit = true;
				}
				if (type == 56) {
					wasHit = true;
					return;
				}
			} else {
				if (type == 47 && (state == 138 || state == 139)) {
					return;
				}
				if (type == 1 && (state == 153 || state == 154) || state == 149) {
					return;
				}
				// A hit forced down to 1 when the requested amount was larger counts as blocked.
				// It resets the enrage counter and skips the stagger reactions below.
				if (damage == 1 && damage != (val & 0xFFFF)) {
					idleCount = 0;
					return;
				}
				if (src.type == 1) {
					if ((val & 0x30000) == 0) {
						idleCount++;
					} else {
						idleCount = 0;
					}
				}
				if (type == 47 && params[9] == 1) {
					if (state != 135) {
						chaseTo(src.posX, src.posY);
						clearPath();
						trigger(5);
					}
				} else if (type == 7 || type == 6) {
					if (state != 5) {
						clearPath();
					}
					trigger(5);
				} else if (type == 54) {
					if (state == 0 || state == 199 || state == 191) {
						trigger(199);
					} else if (state != 196) {
						trigger(5);
					}
				} else if (type == 36) {
					if ((flags & 0x80000000) != 0) {
						this.health = 0;
						trigger(6);
					} else if (state == 500) {
						trigger(5);
						pendingAnim = 500;
					} else if (state == 502) {
						trigger(5);
						pendingAnim = 502;
					} else if (state == 497 || state == 498) {
						trigger(5);
						pendingAnim = 497;
					}
				} else if (type == 39) {
					if (src.type != 1 && state != 523) {
						trigger(523);
					}
				} else {
					if (src.type == 1) {
						facing = ((Player) src).facing;
						Player.interactor = this;
					} else if (src.type != 41) {
						if (type == 56) {
							chaseTo(Game.player.posX, Game.player.posY);
							clearPath();
						} else if (src.type != 13) {
							chaseTo(src.posX, src.posY);
							clearPath();
						}
					}
					if (type == 1) {
						if (src.type == 56 && ((Actor) src).state == 295) {
							trigger(5);
							counter <<= 1;
						} else if (src.type == 39) {
							clearPath();
							trigger(158);
							nextActionTime = Game.tick + 10;
						} else if (state != 166) {
							if (src.type == 41) {
								facing = 90;
								trigger(165);
								nextActionTime = Game.tick + 10;
							} else {
								trigger(5);
							}
						}
						if (linked != null && linked.type == 63) {
							linked = null;
						}
					} else {
						trigger(5);
					}
				}
				if (src.type == 1 && (val & 0x10000) != 0) {
					counter = 0;
				}
				if (src.type == 11 && ((Actor) src).state == 556) {
					nextActionTime = -1L;
					return;
				}
			}
		} else if (event == 6) {
			// Initialize
			level = Game.variables[200];
			// The global level variable is clamped to the stage's range, with the stage counted
			// from 1. A non-zero stat at index 2 overrides it with a fixed level.
			level = Math.max(Actor.levelRange[Game.stage - 1][0], level);
			level = Math.min(Actor.levelRange[Game.stage - 1][1], level);
			short[] stats;
			// The stats lookup depends on level, which is why level is settled before health is
			// taken from maxHealth.
			if ((stats = currentStats())[2] != 0) {
				level = stats[2];
			}
			health = maxHealth();
			if (type == 47) {
				Entity ent;
				if ((ent = Game.findEntity(params[8])) != null && ent.type == 62) {
					linked = (Actor) ent;
					linked.linked = this;
					linked.slot = 1;
					posX = ent.posX;
					posY = ent.posY - 1;
					facing = 90;
					trigger(138);
					return;
				}
			} else {
				if (type == 56) {
					slot = Game.tick;
					return;
				}
				if (type == 58 && params[8] == 2) {
					if (linked == null) {
						linked = Game.spawn(24, 34, posX, posY);
					}
					linked.flags |= 0x1008;
				}
				// Flag 8 stays set only when cooldown is not -1 and stat 1 equals -2.
				if (cooldown == -1 || getStat(1) != -2) {
					flags &= ~8;
					return;
				}
			}
		} else if (event == 4) {
			if (src == null && state == 2) {
				trigger(0);
			}
			if (src != null) {
				if (type == 10 && state == 126 && src.type == 1) {
					src.handleHit(this, 0, p1, p2, 256);
				}
				if (cooldown != -1) {
					counter = getStat(3);
				}
			}
			if (type == 56 && state == 295) {
				if (state == 295 && src != null && (src.type == 1 || src.type == 56)) {
					src.flags |= 0x2000000;
					((Actor) src).handleHit(this, 0, p1, p2, 256);
				}
				trigger(289);
				Game.playSound(2);
				return;
			}
		} else if (event == 22 || event == 9) {
			if (type == 54) {
				if (state == 194) {
					trigger(0);
					return;
				}
			} else if (type == 5) {
				if (params[9] != -1) {
					slot = params[10];
					return;
				}
			} else if (type == 47) {
				Actor carrier;
				if ((carrier = (Actor) Game.findEntity(params[8])) != null) {
					if (state == 138 || state == 139) {
						facing = 270;
						posY -= 1024;
						trigger(waitSpecialAbility(true));
						Actor released;
						if ((released = (Actor) Game.findEntity(params[8])) != null) {
							released.facing = 90;
							released.trigger(0);
							return;
						}
					}
				} else {
					if (params[8] != -1) {
						slot = 5;
						return;
					}
					trigger(waitSpecialAbility(true));
				}
			}
		}
	}

	public final void moveTowards(int x, int y, int z, int time) {
		setTarget(x, y, z);
		// Velocities are integer per-tick steps, so the remainder of the division is lost. time
		// must not be zero.
		this.velX = (x - posX) / time;
		this.velY = (y - posY) / time;
		this.velZ = (z - height) / time;
	}

	public final Actor findTarget() {
		if (type != 43 && type != 39) {
			Actor t = null;
			if (!Entity.containsPoint(posX, posY, searchArea())) {
				return null;
			}
			// Check for existing target
			if (primaryTarget != null
					&& Entity.containsPoint(primaryTarget.posX, primaryTarget.posY, searchArea())
					&& (inCombat || inRange(primaryTarget.posX, primaryTarget.posY, attackRange()))) {
				t = primaryTarget;
			}
			// While the player is in state 149 or 150, only the primary target can be picked; type
			// 66 is exempt.
			if (type != 66 && (Game.player.state == 149 || Game.player.state == 150)) {
				return t;
			}
			if ((Entity.containsPoint(Game.player.posX, Game.player.posY, searchArea()) || type == 43)
					&& (inCombat || inRange(Game.player.posX, Game.player.posY, attackRange()))) {
				if (t != null) {
					// Prefer whichever is closer
					int a = Actor.distSq(t.posX - posX, t.posY - posY);
					int b;
					if ((b = Actor.distSq(Game.player.posX - posX, Game.player.posY - posY)) > a) {
						return t;
					}
				}
				t = Game.player;
			}
			return t;
		}
		return Game.player;
	}

	public boolean canTarget(byte dir) {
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
			boolean angle;
			// A direction is targetable when its bit is set in the mask 0xC0B10000, or when it is
			// 0-15 and differs from Actor.lastDir by more than 1. A negative dir or one of 32 or
			// more shifts by dir mod 32.
			if (!(angle = (1 << dir & 0xC0B10000) != 0) && dir >= 0 && dir <= 15 && Actor.lastDir >= 0
					&& Actor.lastDir <= 15 && Math.abs(dir - Actor.lastDir) > 1) {
				angle = true;
			}
			return angle;
		}
		return false;
	}

	public boolean canInteract(Actor other) {
		if (type == 5 && (state == 111 || state == 118 || state == 118 || state == 112 || state == 3 || state == 119
				|| state == 113 || state == 121)) {
			return false;
		}
		if (type != 56 && type != 1 && other.type == 20) {
			return false;
		}
		if (type == 10 && other.type == 10) {
			return false;
		}
		if (type == 54 && (other.type == 79 || state == 194 || state == 3 || state == 197 || state == 196)) {
			return false;
		}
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
			if (state == 386 || state == 499 || state == 382) {
				return false;
			}
		} else if (type == 39) {
			if (state == 516 && state == 517) {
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
	final int[] computeBounds() {
		// The bounds array is made once and reused, so callers holding it see later updates.
		if (bounds == null) {
			bounds = new int[4];
		}

		if (type != 7 && type != 43) {
			// This branch never runs, because the outer test already excludes type 43.
			if (type == 43) {
				bounds[0] = posX - 3072;
				bounds[1] = posY - 2048;
				bounds[2] = bounds[0] + 6144;
				bounds[3] = bounds[1] + 4096;
			} else if (type == 54 && params[8] == 1) {
				bounds[0] = posX - 4608;
				bounds[1] = posY + 768;
				bounds[2] = bounds[0] + 9216;
				bounds[3] = bounds[1] + 1536;
			} else if (type == 54 && (state == 193 || state == 5)) {
				setPathBounds();
			} else if (type == 41) {
				bounds = super.computeBounds();
			} else if (type == 56) {
				bounds[0] = posX - 1536;
				bounds[1] = posY - 2560;
				bounds[2] = bounds[0] + 3072;
				bounds[3] = bounds[1] + 2560;
			} else {
				bounds[0] = posX - 1024;
				bounds[1] = posY - 768;
				bounds[2] = bounds[0] + 2048;
				bounds[3] = bounds[1] + 1536;
			}
		} else {
			bounds[0] = posX - 1920;
			bounds[1] = posY - 1536;
			bounds[2] = bounds[0] + 3840;
			bounds[3] = bounds[1] + 3072;
		}

		return bounds;
	}

	private boolean updateCombatState() {
		int v;
		Actor ent = findTarget();

		if (inCombat) {
			if (ent == null && (v = waitSpecialAbility(false)) != -1) {
				trigger(v);
			}
		} else if (ent != null && (v = waitSpecialAbility(true)) != -1) {
			trigger(v);
		}
		return inCombat;
	}

	/**
	 * Switches between idle and combat mode.
	 * 
	 * @return the state to enter, or -1 for none
	 */
	public final int waitSpecialAbility(boolean t) {
		int nextState = -1;
		// Nothing changes unless the requested mode differs from the current one, so repeated
		// calls return -1.
		if (t != this.inCombat) {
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
					if (t) {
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
					setAnimation(animation + 1);
				} else if (params[8] == 1) {
					nextState = 106;
				} else {
					nextState = 1;
				}
				// Release the carrier
				if (linked != null && linked.type == 62) {
					linked.facing = 90;
					linked.linked = null;
					linked.slot = 0;
					linked.setMotion(0);
					linked = null;
					posY -= 4096;
					computeBounds();
				}
			} else if (type == 43) {
				idleAnim = 37;
				combatAnim = 38;
				nextState = 0;
			} else if (type == 54) {
				idleAnim = animIndex;
				combatAnim = animIndex;
				nextState = 0;
			} else if (type == 41) {
				idleAnim = animIndex;
				combatAnim = animIndex;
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
				idleAnim = animIndex;
				combatAnim = animIndex;
				if (params[9] == 0) {
					nextState = 298;
				} else {
					nextState = 292;
				}
			} else if (type == 36) {
				idleAnim = animIndex;
				combatAnim = animIndex;
				if (params[8] == 2) {
					nextState = 381;
				} else {
					nextState = -1;
				}
			} else if (type == 39) {
				idleAnim = animIndex;
				combatAnim = animIndex;
				nextState = 1;
			} else if (type == 6) {
				idleAnim = 28;
				combatAnim = 30;
				nextState = 2;
				// Type 6 turns permanently into type 5 when it enters combat, so later branches
				// see it as type 5.
				if (t) {
					type = 5;
					flags &= ~0x20;
				}
			}

			if (t) {
				// lastEffectTick is set only on the first combat entry, because 0 means unset. The
				// alert marker in updateState shows while (tick - lastEffectTick) * 83 < 1000,
				// which is about 12 ticks.
				if (lastEffectTick == 0) {
					lastEffectTick = Game.tick;
				}
				animIndex = combatAnim;
				if (findTarget() != null) {
					walkTo(findTarget().posX, findTarget().posY);
				}
			} else if (idleAnim != animIndex && idleAnim != -1) {
				nextState = 2;
				if (animIndex == idleAnim) {
					nextState = -1;
				}
				animIndex = idleAnim;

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
			inCombat = t;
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

		// An idle wanderer in state 2 with no target found still checks the player for range.
		if ((target = findTarget()) == null && !inCombat && state == 2) {
			target = Game.player;
		}

		// Attacks need clock past 1000. A range of 0 for some types disables melee engagement
		// unless the target is exactly on top of the unit.
		if (clock > 1000 && target != null) {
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

			if (inRange(target.posX, target.posY, range)) {
				if (!inCombat) {
					waitSpecialAbility(true);
				}
				walkTo(target.posX, target.posY);
				if (type == 7) {
					animIndex = 15;
					trigger(101);
				} else if (type == 5 && params[8] == 1) {
					animIndex = 31;
					trigger(112);
				} else if (type == 47) {
					if (params[9] == 1) {
						animIndex = 44;
						trigger(131);
					} else {
						animIndex = 40;
						trigger(131);
					}
				} else if (type == 43) {
					trigger(142);
				} else if (type == 54) {
					if (state == 3) {
						trigger(197);
					} else {
						trigger(191);
					}
				} else if (type == 58) {
					if (params[8] == 2) {
						trigger(223);
					} else {
						trigger(221);
					}
				} else {
					if (type == 43) {
						return false;
					}
					if (type == 39) {
						trigger(511);
					} else {
						chaseTo(target.posX, target.posY);
						trigger(4);
					}
				}
				return true;
			}
		}
		return false;
	}

	public void updateState() {
		advanceStep();

		// The hit cooldown ends once (now - nextActionTime) * 83 exceeds 150, so with the 83
		// factor it clears on the second tick after a hit. Example: a hit on tick 100 stays
		// blocking on tick 101 (83) and clears on tick 102 (166). While nextActionTime is not -1,
		// handleHit drops ordinary hits.
		if (nextActionTime != -1L && (Game.tick - nextActionTime) * 83L > 150L) {
			nextActionTime = -1L;
		}

		if (Game.player.state == 255 && Game.tick % 6 == 0 && inRange(Game.player.posX, Game.player.posY, 10240)) {
			Actor.spawnFrom(Game.player, this.posX, this.posY, 131328);
		}

		switch (state) {
		case -2:
			if (health != 0 && type == 5) {
				activate();
				state = 0;
			}
			break;
		case 0:
			if (type == 41) {
				if (Game.tick - stateTime != 0 && (Game.tick - stateTime) % 12 == 0
						&& Entity.containsPoint(Game.player.posX, Game.player.posY, searchArea()) && params[9] > 0
						&& Game.random(1, params[9]) == 1) {
					if (intersectsRect(Game.player.bounds)) {
						trigger(314);
						break;
					}
					trigger(313);
				}
				break;
			}
			if (type == 54) {
				tryAction(256, 18L);
			}
			if (type == 39) {
				if (clock >= 1000 && inCombat) {
					// Pick a random attack, avoiding repeats
					int roll = Game.random(0, 100);
					if (Game.player.state == 172 && Game.player.intersectsRect(searchArea())) {
						phase = 1;
						roll = 50;
					}
					if (roll <= 40) {
						if (phase != 1) {
							trigger(518);
							phase = 1;
							return;
						}
					} else if (roll > 70) {
						if (phase != 2) {
							trigger(1);
							phase = 2;
							return;
						}
					} else if (phase != 3 && Game.player.intersectsRect(searchArea())) {
						trigger(516);
						phase = 3;
					}
					return;
				}
				// linked.linked must be non-null here or this check throws.
				if (linked != null && inRange(linked.posX, linked.posY, 3072) && linked.linked.type == 1) {
					trigger(523);
					linked.trigger(6);
					linked = null;
				}
			}
			if (!tryAttack()) {
				updateCombatState();
			}
			break;
		case 1:
		case 118:
		case 126:
		case 294:
			if (state == 126) {
				tryAction(256, 2L);
			}
			if (!tryAttack() && updateCombatState()) {
				walkTo(findTarget().posX, findTarget().posY);
				if (!Entity.containsPoint(this.posX, this.posY, searchArea())) {
					if (type == 56) {
						trigger(293);
					} else if (type != 39) {
						trigger(2);
						waitSpecialAbility(false);
					}
				}
				if (type == 10 && state == 1 && params[9] == 3 && Game.random(1, 200) == 200) {
					trigger(126);
				}
			}
			break;
		case 2:
		case 119:
			if (!tryAttack()) {
				walkTo(targetX, targetY);
				if (inRange(targetX, targetY, 1536)) {
					if (type == 5) {
						if (animIndex == 31) {
							trigger(114);
							break;
						}
						trigger(0);
						break;
					}
					trigger(0);
				}
			}
			break;
		case 3:
			if (type != 43 && tryAttack()) {
				break;
			}
			if (type == 5) {
				if (findTarget() == null) {
					trigger(119);
					break;
				}
				if (!Entity.containsPoint(Game.player.posX, Game.player.posY, searchArea())) {
					trigger(119);
					break;
				}
			}
			if (type == 43) {
				Game.addEffect(1, -1, 15, 1, 0, this.posX >> 8, this.posY >> 8);
			}
			if (findTarget() != null) {
				walkTo(findTarget().posX, findTarget().posY);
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
				tryAction(0, 282L);
				Entity ent;
				if ((ent = findTarget()) != null) {
					walkTo(ent.posX, ent.posY);
				}
				break;
			}
			if (tryAction(256, 282L) && type == 54 && state != 196) {
				pendingAnim = 192;
			}
			break;
		case 121:
			counter = getStat(3);
			walkTo(params[0] << 8, params[1] << 8);
			break;
		case 128:
		case 194:
			if (inRange(Game.player.posX, Game.player.posY, 3840)) {
				if (type == 10) {
					Actor carrier;
					if ((carrier = (Actor) Game.findEntity(params[8])) != null) {
						carrier.trigger(171);
					}
				} else {
					Actor carrier;
					if (type == 54 && (carrier = (Actor) Game.findEntity(slot)) != null) {
						carrier.trigger(201);
					}
				}
			}
			if (updateCombatState()) {
				if (type == 10) {
					facing = Game.angleTo(findTarget().posX - this.posX >> 8, findTarget().posY - this.posY >> 8);
					trigger(129);
					break;
				}
				if (type == 54) {
					trigger(197);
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
			// The rise stops at 149 pixels and is pinned to 38144, which is 149 << 8.
			if (height >> 8 >= 149) {
				height = 38144;
				trigger(3);
			}
			break;
		case 142:
			height -= 2048;
			// The slam lands when the height goes below zero. It hits the player only if the
			// bounds overlap, then glides to the ground over 10 ticks using moveTowards.
			if (height < 0) {
				if (intersectsRect(Game.player.bounds)) {
					Game.player.handleHit(this, 0, 0, 0, 256);
				}
				height = 10;
				searchArea();
				// The landing point is held at least 22 pixels below the camera top, or at the
				// search area's top edge if that is lower.
				int groundY = Math.max(Entity.tmpBounds[1], Game.cameraY + 22 << 8);
				moveTowards(this.posX, groundY, 0, 10);
				trigger(148);
				Game.playSound(2);
			}
			break;
		case 146:
			if (Game.tick % 2 == 0) {
				Game.addEffect(1, index, 16, 4, 0, this.posX >> 8, this.posY - height - 6400 - 1536 >> 8);
			}
			break;
		case 147: {
			Entity ent = findTarget();
			int x = (Entity.tmpBounds[0] + Entity.tmpBounds[2]) / 2;
			if (ent != null) {
				x = ent.posX;
			}
			counter = getStat(3);
			if (slot == 3) {
				trigger(141);
				slot = 0;
			}
			searchArea();
			int groundY = Math.max(Entity.tmpBounds[1], Game.cameraY + 22 << 8);
			walkTo(x, groundY);
			if (inRange(x, groundY, 2560)) {
				trigger(143);
			}
			break;
		}
		case 148:
			this.posX += velX;
			this.posY += velY;
			height += velZ;
			computeBounds();
			if (height <= 0) {
				height = 0;
				trigger(147);
			}
			break;
		case 197:
			if (params[11] == 1) {
				if (!Entity.containsPoint(Game.player.posX, Game.player.posY, searchArea())) {
					if (((Actor) Game.player).linked == this) {
						((Actor) Game.player).linked = null;
					}
				} else {
					if (Game.tick % Game.frames[16].frameCount(4) == 0) {
						Game.addEffect(1, Game.player.index, 16, 4, 0, Game.player.posX >> 8,
								(Game.player.posY - Game.player.height >> 8) - 28);
					}
					((Actor) Game.player).linked = this;
				}
			}
			// params[10] is the hold duration in clock units of 100.
			if (state == 197 && clock > params[10] * 100) {
				trigger(196);
			}
			break;
		case 223:
			linked.setPosition(this.posX, this.posY);
			linked.flags &= ~0xb;
			linked.flags |= flags & 3;
			linked.setAnimation(animation + 12 - 6);
			// fall through
		case 221: {
			Entity ent;
			if ((ent = findTarget()) != null && Entity.containsPoint(this.posX, this.posY, searchArea())) {
				walkTo(ent.posX, ent.posY);
				if (state == 223) {
					tryAction(0, 2L);
				} else if (tryAction(0, 282L)) {
					trigger(222);
				}
			} else {
				waitSpecialAbility(false);
				pendingAnim = 2;
			}
			break;
		}
		case 298:
			if (inRange(Game.player.posX, Game.player.posY, 5120)) {
				trigger(292);
				break;
			}
			// A type 56 unit in state 298 attacks once per cycle of params[13]*1.2 ticks, at the
			// tick offset params[10]*100/83 counted from the activation tick stored in slot.
			// Example: 10 and 5 give a 12-tick cycle that fires at offset 6. A params[13] of 0
			// makes the modulo divide by zero.
			if ((Game.tick - slot) % (params[13] * 12 / 10) == params[10] * 100 / 83) {
				trigger(4);
			}
			break;
		case 299:
			if (!inRange(Game.player.posX, Game.player.posY, 5120)) {
				trigger(293);
			}
			break;
		case 313:
			if (params[9] == 1) {
				pendingAnim = 313;
				if (intersectsRect(Game.player.bounds)) {
					trigger(4);
				}
			}
			break;
		case 381:
			height += 256;
			computeBounds();
			break;
		case 383:
		case 389: {
			// Circle around the home point
			facing += 10;
			setMotion(12);
			// The unit orbits 30 pixels from the home point: trig appears to return a value scaled
			// by 256, and the result is shifted back into 1/256 position units. facing grows by 10
			// each tick, so one lap takes 36 ticks.
			int dx = 30 * Game.trig(facing + 180, false) >> 8;
			int dy = 30 * Game.trig(facing + 180, true) >> 8;
			this.posX = homeX + (dx << 8);
			this.posY = homeY + (dy << 8);
			computeBounds();
			if (Game.tick % 3 == 0) {
				searchArea();
				int sparkX = homeX;
				int sparkY = homeY;
				// The loop keeps re-rolling spark positions inside the camera view until one lands
				// at least the distSq threshold of 7680 from home. The first candidate is the home
				// point itself, so at least one roll always happens.
				for (; Actor.distSq(homeX - sparkX, homeY - sparkY) < 7680; sparkX = Game.random(Game.cameraX,
						Game.cameraX + 128) << 8, sparkY = Game.random(Game.cameraY, Game.cameraY + 149) << 8) {
				}
				Actor.spawnFrom(this, sparkX, sparkY, 0);
			}
			if (state == 389 && (flags & 0x80000000) == 0) {
				// Move the home point towards the target
				int savedFacing = facing;
				int savedX = this.posX;
				int savedY = this.posY;
				this.posX = homeX;
				this.posY = homeY;
				walkTo(targetX, targetY);
				homeX += 640 * Game.trig(facing, false) >> 8;
				homeY += 640 * Game.trig(facing, true) >> 8;
				facing = savedFacing;
				this.posX = savedX;
				this.posY = savedY;
				if (Actor.distSq(targetX - homeX, targetY - homeY) <= 1536) {
					int next;
					// After more than three escape picks (case 389 counts them) the group goes to
					// state 502 instead of orbiting again. All three clones follow the same state.
					if (escapeCount > 3) {
						next = 502;
					} else {
						next = 383;
					}
					trigger(next);
					for (int i = 0; i < 3; i++) {
						int cloneId = targetId;
						if (i == 1) {
							cloneId = slot;
						} else if (i == 2) {
							cloneId = phase;
						}
						((Actor) Game.findEntity(cloneId)).trigger(next);
					}
				}
			}
			// A player at a distSq of 6656 or more from the home point takes damage. If staggered,
			// the player is also pulled back toward home.
			if ((flags & 0x80000000) == 0 && Actor.distSq(Game.player.posX - homeX, Game.player.posY - homeY) >= 6656) {
				Game.player.handleHit(this, 0, 0, 0, 85);
				if (Game.player.state == 5) {
					Game.player.walkTo(homeX, homeY);
				}
			}
			break;
		}
		case 386:
			walkTo(params[0] << 8, params[1] << 8);
			if (inRange(params[0] << 8, params[1] << 8, 1536)) {
				if (animIndex == 10) {
					trigger(489);
					break;
				}
				trigger(490);
			}
			break;
		case 497:
			if (linked != null) {
				if (state == 497 && (linked.flags & 0x10000) == 0) {
					if (phase < 3) {
						trigger(493);
						break;
					}
					trigger(491);
					break;
				}
				if (linked.linked != this && linked.inRange(this.posX, this.posY - height, 2048)) {
					if (slot < 2 + Game.random(0, 2)) {
						slot++;
						trigger(498);
						break;
					}
					linked.linked = Game.player;
					handleHit(linked, 0, 0, 0, 256);
					linked.trigger(6);
				}
			}
			break;
		case 499:
			walkTo(targetX, targetY);
			clearPath();
			if (inRange(targetX, targetY, 1536)) {
				this.posX = targetX;
				this.posY = targetY;
				computeBounds();
				if ((flags & 0x80000000) == 0) {
					trigger(494);
					break;
				}
				trigger(500);
			}
			break;
		case 500:
			if (linked != null && (linked.flags & 0x10000) == 0) {
				trigger(502);
			}
			break;
		case 512: {
			Entity ent;
			if ((ent = findTarget()) != null) {
				walkTo(ent.posX, ent.posY);
				tryAction(256, 2L);
			}
			break;
		}
		case 514:
			if (inRange(Game.player.posX, Game.player.posY, 3072)) {
				Game.player.handleHit(this, 0, 0, 0, 256);
			}
			if (linked != null && inRange(linked.posX, linked.posY, 3072)) {
				trigger(515);
				linked.posX = this.posX;
				linked.posY = this.posY;
				linked.handleHit(this, 0, 0, 0, 256);
			}
			break;
		case 518:
			walkTo(Game.player.posX, Game.player.posY);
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
		if ((Game.tick - this.lastEffectTick) * 83 < 1000) {
			int yOffset = 0;
			if (type == 7) {
				yOffset = 15;
			}
			Game.addEffect(1, index, 16, 13, 0, this.posX >> 8, (this.posY >> 8) - yOffset);
		}
		if (type == 7 && (state == 4 || state == 102)) {
			int distance = 2560;
			// At most four trail pieces are spawned, one every other tick. Each is chained from
			// the previous one through linked, and the position is restored afterwards.
			if (Game.tick % 2 == 0 && phase < 4) {
				int savedX = this.posX;
				int savedY = this.posY;
				Actor origin;
				if (linked != null) {
					origin = linked;
				} else {
					origin = this;
					if (type == 7) {
						// Facing snaps to the nearest 90 degrees: +45, mod 360, then rounded down
						// to a multiple of 90. For example, 130 becomes 90.
						facing = (facing + 45) % 360 / 90 * 90;
						distance = 5120;
					} else {
						this.posX = offsetX(768);
						this.posY = offsetY(768) + 2560 - 2048;
					}
				}
				linked = Actor.spawnFrom(this, origin.offsetX(distance), origin.offsetY(distance), 256);
				linked.counter = 512;
				linked.facing = facing;
				phase++;
				setPosition(savedX, savedY);
			}
		}
		if (type == 5) {
			if (state != 0 && state != 4 && state != 5 && (state == 118 || state == 3)) {
				if (facing != 180 && facing != 0) {
					Game.addEffect(1, index, 15, 4, -1, this.posX >> 8, this.posY >> 8);
				} else {
					Game.addEffect(1, index, 15, 4, -3, this.posX >> 8, this.posY >> 8);
				}
			}
		} else if (type == 36) {
			if ((state == 382 || state == 383 || state == 389 || state == 386 || state == 499) && Game.tick % 2 == 0) {
				Game.addEffect(1, index, 17, 21 + animation - getStat(1), -2, this.posX >> 8, this.posY - height >> 8);
			}
		} else {
			Actor part;
			// This long constant is a single-bit flag mask passed to findFlagged.
			if (type == 41 && (part = findFlagged(281474976710656L)) != null && part.type == 48 && part.state == 8) {
				part.posX = part.offsetX(1024);
				part.posY = part.offsetY(1024);
				part.height = 0;
				part.counter = 0;
				part.computeBounds();
				part.trigger(6);
			}
		}
		if (type == 54) {
			computeBounds();
		}
	}

	public void paint(Graphics g) {
		if (type != 54 || params[8] != 4 || (flags & 0x40000000) != 0 || state != 3 && state != 194 && state != 197
				&& state != 2) {
			if (type == 47) {
				if (state != 136 && state != 137) {
					if (params[9] == 1) {
						frameLayout = walkFrames[1];
					} else {
						frameLayout = walkFrames[0];
					}
				} else {
					frameLayout = walkFrames[3];
				}
			} else if (type == 7) {
				frameLayout = idleFrames[0];
			} else if (type != 5 && type != 6) {
				if (type == 39) {
					frameLayout = Actor.flyFrames[1];
				}
			} else {
				frameLayout = attackFrames[0];
			}
			if (type == 54 && sprite.kind == 29) {
				if (params[8] == 4) {
					Game.frames[15].drawSprite(g, 1, 0, posX >> 8, posY - height >> 8, 0, 0, 0);
					Frame.tiles = altFrames[1];
				} else {
					Frame.tiles = altFrames[0];
				}
			} else if (type == 58 && sprite.kind == 34) {
				if (params[8] == 1) {
					Frame.tiles = stateFrames[2];
				} else if (params[8] == 2) {
					Frame.tiles = stateFrames[1];
				} else {
					Frame.tiles = stateFrames[0];
				}
			} else if (sprite.kind == 17) {
				Frame.tiles = deathFrames[1];
				if ((flags & 0x80000000) != 0 || state == 382 || state == 383 || state == 389) {
					Frame.tiles = deathFrames[2];
				}
			} else {
				Frame.tiles = null;
			}
			if ((flags & 0x8000) != 0) {
				Game.frames[0].drawSprite(g, 236, Game.tick % 8, posX >> 8, posY - height >> 8, 0, 0, 0);
			}
			Frame.layout = frameLayout;
			// This condition is always true for state values, so drawEntity always runs.
			if (type != 39 || state != 516 || state != 517) {
				drawEntity(g);
			}
			if ((flags & 0x40000) != 0) {
				// Target marker above the sprite
				Frame marker = Game.frames[16];
				int x = posX >> 8;
				int y = posY >> 8;
				int frameIndex = sprite.frameIndex(animation, frame);
				int markerY = y - (sprite.frameRects[(frameIndex << 2) + 3] & 0xff) - 16;
				marker.drawSprite(g, 31, animation % 2, x, markerY, 0, 0, 0);
				Game.drawText(g, "TARGET", x, markerY + 1, 17, 0, 0);
			}
			Frame.tiles = null;
			if ((flags & 0x200000) != 0 && state != 6 && (type != 36 || state != 383 && state != 389)) {
				drawHealthBar(g, health, maxHealth());
			}
		}
		if (type == 36) {
			if (params[8] == 2 && state != 501 && state != 500 && state != 494 && state != 495 && state != 502) {
				Game.frames[11].drawSprite(g, 24, Game.tick % 4, posX >> 8, posY - height >> 8, 0, 0, 0);
			}
		} else if (type == 39) {
			if (state == 523) {
				drawOverlay(g, 11, 24, 0, 0);
			} else if (state == 518 || state == 520 || state == 519 || state == 519) {
				drawOverlay(g, 11, 33, 0, 0);
			}
		} else if (type == 10 && state == 126 || type == 7 && (state == 103 || state == 104)) {
			int anim = -1;
			int transform = 0;
			if (type == 7) {
				transform = flags & 3;
				anim = 48 + (animation - getStat(1));
			}
			if (anim != -1) {
				Game.frames[11].drawSprite(g, anim, Game.tick % Game.frames[11].frameCount(anim), posX >> 8,
						posY - height >> 8, transform, 0, 0);
			}
		} else if (type == 56) {
			if (state == 291 && Math.abs((params[0] << 8) - posX) < 5888 && Game.player.heldItem == null
					&& ((Actor) Game.player).linked != this && inRange(Game.player.posX, Game.player.posY, 5120)) {
				Game.frames[16].drawSprite(g, 4, Game.tick % 2, posX >> 8, posY - height >> 8, 0, 0, 0);
			}
		} else if (type == 7) {
			if (state == 102 && ((Actor) Game.player).linked != this) {
				drawOverlay(g, 16, 80, 0, 0);
			}
		} else if (type == 54 && state >= 205 && state <= 208) {
			int anim = 10 + (state - 205);
			Game.frames[32].drawSprite(g, anim, Game.tick % 2, posX >> 8, posY - height >> 8, 0, 0, 0);
		}
		if (type == 43 && (state == 141 || state == 142)) {
			g.setColor(16777215);
			g.drawLine(posX >> 8, -22 + (posY - height >> 8), posX >> 8, Game.cameraY);
			g.setColor(6316327);
			g.drawLine((posX >> 8) + 1, -22 + (posY - height >> 8), (posX >> 8) + 1, Game.cameraY);
		}
		Game.drawAttached(index);
		// Units in combat are counted each paint.
		if (inCombat) {
			Game.combatCount++;
		}
	}

}
