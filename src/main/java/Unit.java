/**
 * Models one unit fighting the player units held by the shared BattleCanvas on a 16-pixel grid.
 * regenerate refills morale, action points and attack cooldown, and act spends them: player unit 1
 * is considered first, then 2, 3, 4 and 0 via i % 5. Melee goes through requestAction into the
 * canvas's fight, direct strikes through attackUnit. Every move frees the old cell in the canvas's
 * passable table and claims the new one.
 */
public class Unit {
	BattleCanvas game;
	int x, y;
	boolean dead, alive;
	int hp;
	int type;
	int facing;
	int actionPoints;
	int attackCooldown;
	int unitId;
	int dx;
	int dy;
	int morale;
	boolean elite;
	public String[] soldierNames = { "\u65b0\u5175", "\u5f13\u5175",
			"\u6b65\u5175", "\u9a91\u5175", "\u6c34\u5175" };
	public String[] terrainNames = { "\u65e0", "\u6811\u6797",
			"\u5c71\u5730", "\u5e73\u539f", "\u6e56\u6cca" };
	// Each entry is encoded as x * 1000 + y
	private static int startPositions[] = { 112, 16096, 48096, 48128, 32144,
			192096, 208080, 240112, 208128, 224144 };

	public Unit(BattleCanvas g, int hp, int id, boolean alive, int facing) {
		game = g;
		this.alive = alive;
		this.hp = hp;
		unitId = id;
		// type is the id modulo 5, so ids 3 and 8 share type 3; elite holds only for ids above 5.
		type = unitId % 5;
		this.facing = facing;
		elite = id > 5;
		actionPoints = 200;
		attackCooldown = 200;
		dx = dy = 0;
		morale = 100;
		dead = false;
	}

	public void regenerate() {
		// Full action points or morale under 10 spend the call on morale; otherwise points grow by
		// 5 * morale / 100, e.g. 5 at morale 100 and 2 at morale 50.
		if (actionPoints == 200 || morale < 10) {
			morale = morale + 1 > 100 ? 100 : morale + 1;
		} else
			actionPoints = (actionPoints + 5 * morale / 100) > 200 ? 200
					: actionPoints + 5 * morale / 100;
		attackCooldown = (attackCooldown + 4 > 200 ? 200 : attackCooldown + 4);
	}

	public void reset() {
		// 16096 decodes to x 16 and y 96; start positions and moves are all multiples of 16, so
		// the / 16 distances in act are exact cell counts.
		x = startPositions[unitId] / 1000;
		y = startPositions[unitId] % 1000;
		morale = 100;
		actionPoints = 200;
		attackCooldown = 100;
		dead = false;
		// passable marks free cells, indexed by x / 16 + y
		game.passable[x / 16 + y] = false;
	}

	public void act() {
		int distX = (game.playerUnits[1].x - x) / 16;
		int distY = (game.playerUnits[1].y - y) / 16;
		int absX = Math.abs(distX);
		int absY = Math.abs(distY);
		if (actionPoints >= 20) {
			// Types other than 1 fight only when adjacent, chase unit 1 within 5 cells, and
			// otherwise fight an adjacent other unit or chase the first living one at any
			// distance.
			if (type != 1) {
				if (game.playerUnits[1].alive && (absX + absY < 2)) {
					dx = distX;
					dy = distY;
					requestAction(1);
				} else if (game.playerUnits[1].alive && (absX + absY < 6)) {
					moveToward(absX, absY, distX, distY, 1);
				} else {
					boolean found = false;
					for (int i = 2; i < 6; i++) {
						if (game.playerUnits[i % 5].alive) {
							int targetX = (game.playerUnits[i % 5].x - x) / 16;
							int targetY = (game.playerUnits[i % 5].y - y) / 16;
							if ((Math.abs(targetX) + Math.abs(targetY)) < 2) {
								dx = targetX;
								dy = targetY;
								found = true;
								requestAction(i % 5);
								break;
							}
						}
					}

					if (!found) {
						for (int i = 2; i < 6; i++) {
							if (game.playerUnits[i % 5].alive) {
								int targetX = (game.playerUnits[i % 5].x - x) / 16;
								int targetY = (game.playerUnits[i % 5].y - y) / 16;
								moveToward(Math.abs(targetX), Math.abs(targetY),
										targetX, targetY, i % 5);
								break;
							}
						}
					}
				}
			} else if (type == 1) {
				// Type 1 engages from up to 3 cells away and never moves.
				if (game.playerUnits[1].alive && absX + absY < 4) {
					dx = distX;
					dy = distY;
					requestAction(1);
				} else {
					for (int i = 2; i < 6; i++) {
						int targetX = (game.playerUnits[i % 5].x - x) / 16;
						int targetY = (game.playerUnits[i % 5].y - y) / 16;
						int absTargetX = Math.abs(targetX);
						int absTargetY = Math.abs(targetY);
						if (game.playerUnits[i % 5].alive
								&& (absTargetX + absTargetY < 4)) {
							dx = targetX;
							dy = targetY;
							requestAction(i % 5);
							break;
						}
					}
				}
			}
		}
		// A roll of nextRandom(100) at most (nation + 1) * 15, e.g. 15 for nation 0, strikes the
		// first living player unit within distance 2; a failed roll drops the cooldown to 100,
		// while a success with nobody in range leaves it full.
		if (attackCooldown >= 200) {
			if (game.nextRandom(100) <= (game.nation + 1) * 15) {
				for (int i = 1; i < 6; i++) {
					if (game.playerUnits[i % 5].alive
							&& (Math.abs(x - game.playerUnits[i % 5].x) / 16
									+ Math.abs(y - game.playerUnits[i % 5].y) / 16 < 3)) {
						attackUnit(i % 5);
						break;
					}
				}
			} else
				attackCooldown = 100;
		}
	}

	// Steps one cell toward the target; a blocking player unit is engaged,
	// a blocking enemy unit is sidestepped
	private void moveToward(int absX, int absY, int distX, int distY,
			int unitIndex) {
		// absY / distY and absX / distX are ±1 signs; callers only come here with the target two
		// or more cells away, so the branch taken never divides by zero. A vertical step moves the
		// passable index by 16, a horizontal one by 1, and the cost uses the destination cell's
		// terrain.
		if (absY >= absX && game.passable[x / 16 + y + 16 * (absY / distY)]) {
			game.passable[x / 16 + y] = true;
			y += 16 * (absY / distY);
			game.passable[x / 16 + y] = false;
			actionPoints -= game.moveCosts[type][Math.abs(game.terrainTypes[y
					+ x / 16])];
		} else if (absX != 0 && game.passable[x / 16 + y + absX / distX]) {
			game.passable[x / 16 + y] = true;
			x += 16 * (absX / distX);
			game.passable[x / 16 + y] = false;
			actionPoints -= game.moveCosts[type][Math.abs(game.terrainTypes[y
					+ x / 16])];
		} else if (absY == 0 && !game.passable[x / 16 + y + absX / distX]) {
			for (int i = 0; i < 5; i++) {
				if (game.playerUnits[i].x == x + 16 * (absX / distX)
						&& game.playerUnits[i].y == y) {
					dx = (absX / distX);
					dy = 0;
					requestAction(i);
					break;
				}
				if (game.enemyUnits[i].x == x + 16 * (absX / distX)
						&& game.enemyUnits[i].y == y) {
					if (game.passable[x / 16 + y + 16 * (y == 0 ? 1 : -1)]) {
						game.passable[x / 16 + y] = true;
						y += 16 * (y == 0 ? 1 : -1);
						game.passable[x / 16 + y] = false;
						actionPoints -= game.moveCosts[type][Math
								.abs(game.terrainTypes[y + x / 16])];
					}
					break;
				}
			}
		} else if (absX == 0 && !game.passable[x / 16 + y + 16 * (absY / distY)]) {
			for (int i = 0; i < 5; i++) {
				if (game.playerUnits[i].x == x
						&& game.playerUnits[i].y == y + 16 * (absY / distY)) {
					dx = 0;
					dy = (absY / distY);
					requestAction(i);
					break;
				}
				if (game.enemyUnits[i].x == x
						&& game.enemyUnits[i].y == y + 16 * (absY / distY)) {
					if (game.passable[x / 16 + y + (x == 0 ? 1 : -1)]) {
						game.passable[x / 16 + y] = true;
						x += 16 * (x == 0 ? 1 : -1);
						game.passable[x / 16 + y] = false;
						actionPoints -= game.moveCosts[type][Math
								.abs(game.terrainTypes[y + x / 16])];
					}
					break;
				}
			}
		}
	}

	/**
	 * Every caller sets dx and dy to the defender's cell offset first; fight receives this unit's
	 * type, not its id.
	 */
	public void requestAction(int defenderIndex) {
		game.activeEnemyIndex = type;
		game.fight(type, defenderIndex, false);
	}

	public void attackUnit(int index) {
		// act only calls this with the cooldown at its cap of 200, so it drops to 0 and needs 50
		// regenerate calls to refill.
		actionPoints -= 100;
		attackCooldown -= 200;
		game.activeEnemyIndex = type;
		game.cursorCol = (game.playerUnits[index].x - x) / 16;
		game.cursorRow = (game.playerUnits[index].y - y) / 16;
		// Centres the view on the attacker within 0..256 - screenWidth: with screenWidth 176, x 48
		// gives 0 and x 200 gives 80.
		game.scrollX = x - 16 * (game.screenWidth / 32) > 0 ? (x - 16
				* (game.screenWidth / 32)) < 256 - game.screenWidth ? (x - 16
				* (game.screenWidth / 32)) : 256 - game.screenWidth : 0;
		// scrollY receives the vertical scroll value, clamped the same way as scrollX.
		game.scrollY = y - 16 * (game.screenHeight / 32) > 0 ? (y - 16
				* (game.screenHeight / 32)) < 256 - game.screenHeight ? (y - 16
				* (game.screenHeight / 32)) : 256 - game.screenHeight : 0;
		for (int j = 0; j < 5; j++) {
			// Player unit 0 takes full effect and the others half; type 0 matches no branch and
			// deals nothing.
			int modifier = (j == 0 ? 1 : 2);
			// Type 1 hits each living unit within one cell of the target: attacker hp 20 with
			// factor 10 takes 40 from unit 0 and 20 from others.
			if (type == 1) {
				if (game.playerUnits[j].alive
						&& Math.abs(game.playerUnits[j].x
								- (x + (game.cursorCol * 16))) / 16 < 2
						&& Math.abs(game.playerUnits[j].y
								- (y + (game.cursorRow * 16))) / 16 < 2) {
					game.playerUnits[j].hp -= (hp * 2
							* game.attackFactorA[Math
									.abs(game.terrainTypes[game.playerUnits[j].y
											+ game.playerUnits[j].x / 16])] / 10)
							/ modifier;
					game.playerUnits[j].morale -= 10 / modifier;
					if (game.playerUnits[j].morale < 1)
						game.playerUnits[j].morale = 1;
					if (game.playerUnits[j].hp <= 0)
						game.playerUnits[j].dead = true;
				}
			} else if (type == 2) {
				// Type 2 hits only the unit on the target cell, at five times attacker hp, then
				// stops.
				if (game.playerUnits[j].alive
						&& game.playerUnits[j].x == x + (game.cursorCol * 16)
						&& game.playerUnits[j].y == y + (game.cursorRow * 16)) {
					game.playerUnits[j].hp -= (hp * 5
							* game.attackFactorC[Math
									.abs(game.terrainTypes[game.playerUnits[j].y
											+ game.playerUnits[j].x / 16])] / 10)
							/ modifier;
					game.playerUnits[j].morale -= 10 / modifier;
					if (game.playerUnits[j].morale < 1)
						game.playerUnits[j].morale = 1;
					if (game.playerUnits[j].hp <= 0)
						game.playerUnits[j].dead = true;
					break;
				}
			} else if (type == 3) {
				// Type 3 deals no hp damage, only 40 morale, or 20 for units other than 0.
				if (game.playerUnits[j].alive
						&& game.playerUnits[j].x == x + (game.cursorCol * 16)
						&& game.playerUnits[j].y == y + (game.cursorRow * 16)) {
					game.playerUnits[j].morale -= 40 / modifier;
					if (game.playerUnits[j].morale < 1)
						game.playerUnits[j].morale = 1;
					break;
				}
			} else if (type == 4) {
				// Type 4 covers the same area as type 1, dividing by 10 * modifier in one step.
				if (game.playerUnits[j].alive
						&& Math.abs(game.playerUnits[j].x
								- (x + (game.cursorCol * 16))) / 16 < 2
						&& Math.abs(game.playerUnits[j].y
								- (y + (game.cursorRow * 16))) / 16 < 2) {
					game.playerUnits[j].hp -= (hp
							* 2
							* game.attackFactorB[Math
									.abs(game.terrainTypes[game.playerUnits[j].y
											+ game.playerUnits[j].x / 16])] / (10 * modifier));
					game.playerUnits[j].morale -= 10 / modifier;
					if (game.playerUnits[j].morale < 1)
						game.playerUnits[j].morale = 1;
					if (game.playerUnits[j].hp <= 0)
						game.playerUnits[j].dead = true;
				}
			}

		}
		game.actionStep = 0;
		game.attacking = true;
	}
}
