/*
 * Drives the game's periodic update as a TimerTask. Each run repaints the BattleCanvas and flips
 * blinkOn when the canvas is not busy, and on blinkOn runs it animates background sprites in a
 * style chosen from the timeline step in BattleCanvas.counters[1]. When no dialog, menu or message
 * is up, it then does exactly one of three things: it plays out the attack or map view, steps
 * battle units through a ten-tick cycle kept in stepTick, or advances the campaign timeline
 * through a ten-tick cycle kept in frameTick. Deaths are resolved and battles end only when the
 * attack or map view closes.
 */
import java.util.TimerTask;

public class GameTickTask extends TimerTask {
    BattleCanvas game;
    /**
     * Static, so every new instance resets it. It cycles 0 to 9 outside battle, and
     * advanceTimeline acts only on 9.
     */
    public static int frameTick;
    /**
     * Cycles 0 to 9 during battle. updateUnits reads it to pick which units regenerate or act on
     * this tick.
     */
    public static int stepTick;
    /**
     * Per-sprite speeds for the background animation, of which only indices 0 to 7 are used. In
     * the drift style speedX moves a sprite left and speedY moves it vertically. The falling style
     * swaps them into fall speed and sideways drift.
     */
    int[] speedX;
    int[] speedY;
    /**
     * Depth at which each falling sprite (0 to 3) wraps back to the top. Each entry is
     * (screenHeight + nextRandom(2 * screenHeight)) / 3 and is redrawn on every wrap.
     */
    int[] resetThresholds;

    /**
     * One row per nation index and one slot per timeline step 0 to 11. A true slot calls
     * rivalMoves with false, and a false slot right after a true one calls it with true. Slot 0 is
     * true in every row, so the counters[1] - 1 lookup in advanceTimeline never reaches -1.
     */
    boolean[][] patterns = new boolean[][]{
            {true, false, false, false, true, false, false, false, true, false, false, false},
            {true, false, false, true, false, false, true, false, false, true, false, false},
            {true, false, true, false, true, false, true, false, true, false, false, false}
    };
    /**
     * Flipped on every centerOnUnit call, so actionStep advances only on every second call.
     */
    boolean tickToggle;
    boolean enemiesCleared;
    boolean playersCleared;
    /**
     * Flips only on ticks that repaint. While the canvas is busy it keeps its value, so the
     * animation then runs on every tick or not at all.
     */
    boolean blinkOn;

    public GameTickTask(BattleCanvas game) {
        this.game = game;
        frameTick = 0;
        stepTick = 0;
        speedX = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        speedY = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        resetThresholds = new int[]{(game.screenHeight + game.nextRandom(game.screenHeight * 2)) / 3,
                (game.screenHeight + game.nextRandom(game.screenHeight * 2)) / 3,
                (game.screenHeight + game.nextRandom(game.screenHeight * 2)) / 3,
                (game.screenHeight + game.nextRandom(game.screenHeight * 2)) / 3
        };
        tickToggle = true;
        enemiesCleared = false;
        playersCleared = false;
        blinkOn = false;
    }

    /**
     * Random walk for sprite i: each axis changes by nextRandom(5) - 2. speedX is then clamped to
     * 1..5, so a sprite always moves at least one pixel, and speedY is clamped to -5..5.
     */
    private void adjustSpeed(int i) {
        speedX[i] += game.nextRandom(5) - 2;
        if (speedX[i] < 1) {
            speedX[i] = 1;
        } else if (speedX[i] > 5) {
            speedX[i] = 5;
        }
        speedY[i] += game.nextRandom(5) - 2;
        if (speedY[i] < -5) {
            speedY[i] = -5;
        } else if (speedY[i] > 5) {
            speedY[i] = 5;
        }
    }

    public void run() {
        if (!game.busy) {
            game.repaint();
            blinkOn = !blinkOn;
        }
        if (blinkOn) {
            // (counters[1] + 1) / 3 sends steps 2 to 4 to case 1 and steps 8 to 10 to case 3, and
            // every other step falls to default. For example, step 9 gives 10 / 3 = 3.
            switch ((BattleCanvas.counters[1] + 1) / 3) {
                case 1: {
                    game.mirrored = !game.mirrored;
                    for (int i = 0; i < 8; i++) {
                        adjustSpeed(i);
                        // The wrap test runs before the move, so a sprite can sit a few pixels
                        // past -10 for one tick. It re-enters at x 768 in a 68-pixel band starting
                        // at i * 100; sprite 2, for example, gets y 200 plus nextRandom(68).
                        if (game.spriteX[i] < -10) {
                            game.spriteX[i] = 768;
                            game.spriteY[i] = game.nextRandom(68) + i * 100;
                        }
                        game.spriteX[i] -= speedX[i];
                        game.spriteY[i] += speedY[i];
                    }
                    break;
                }
                case 3: {
                    for (int i = 0; i < 4; i++) {
                        adjustSpeed(i);
                        // Only sprites 0 to 3 fall. speedX, always at least 1, is the downward
                        // step and speedY the sideways drift.
                        if (game.spriteY[i] > resetThresholds[i]) {
                            game.spriteY[i] = -10;
                            // Sprites 0 and 1 respawn in the left half and 2 and 3 in the right.
                            // With screenWidth 176, i = 2 gives 2 / 2 * 176 / 2 = 88 plus
                            // nextRandom(88).
                            game.spriteX[i] = game.nextRandom(game.screenWidth / 2) + i / 2 * game.screenWidth / 2;
                            resetThresholds[i] = (game.screenHeight + game.nextRandom(game.screenHeight * 2)) / 3;
                        }
                        game.spriteY[i] += speedX[i];
                        game.spriteX[i] += speedY[i];
                        // Past either side edge the drift is pointed back toward the screen.
                        // adjustSpeed changes it again on the next animated tick.
                        if (game.spriteX[i] > game.screenWidth + 2) {
                            speedY[i] = -3;
                        } else if (game.spriteX[i] < -10) {
                            speedY[i] = 3;
                        }
                    }
                    break;
                }
                default: {
                    // Step 6 adds 3 and step 11 adds 1. The position wraps at screenHeight.
                    game.spriteY[0] += 1 + (BattleCanvas.counters[1] + 1) / 3 % 4;
                    if (game.spriteY[0] >= game.screenHeight) {
                        game.spriteY[0] -= game.screenHeight;
                    }
                    break;
                }
            }
        }
        // Logic runs only with no overlay up. The three branches are exclusive, so each tick
        // advances at most one of the view, the battle or the timeline.
        if (!game.busy && !game.dialogOpen && !game.showMenu && !game.hasMessage) {
            if (game.inBattle && (game.attacking || game.showMap)) {
                centerOnUnit();
            } else if (game.inBattle) {
                stepTick = (stepTick + 1) % 10;
                updateUnits();
            } else {
                frameTick = (frameTick + 1) % 10;
                advanceTimeline();
            }
        }
    }

    /**
     * Plays out the attack or map view. Once it closes, the view is recentred on the current unit
     * and deaths are resolved through updateTargets.
     */
    public void centerOnUnit() {
        // actionStep advances on every second call. After four advances (8 calls) the attack or
        // map view closes.
        tickToggle = !tickToggle;
        if (tickToggle) {
            game.actionStep++;
            if (game.actionStep > 3) {
                game.actionStep = 0;
                tickToggle = true;
                game.attacking = false;
                game.activeEnemyIndex = -1;
                game.showMap = false;
                // centre the view on the current unit, clamped to the 256x256 map
                game.scrollX =
                         game.playerUnits[game.currentUnit].x - game.screenWidth / 32 * 16  > 0  ? game.playerUnits[game.currentUnit].x - game.screenWidth / 32 * 16  < 256 - game.screenWidth  ? game.playerUnits[game.currentUnit].x - game.screenWidth / 32 * 16 : 256 - game.screenWidth   : 0;
                // Same clamp as scrollX. With screenHeight 208, 208 / 32 * 16 = 96, so a unit at y
                // 150 gives 54, which is above 256 - 208 = 48 and clamps to 48. A unit at y 60
                // gives -36 and clamps to 0.
                game.scrollY =game.playerUnits[game.currentUnit].y - game.screenHeight / 32 * 16  > 0  ? game.playerUnits[game.currentUnit].y - game.screenHeight / 32 * 16 < 256 - game.screenHeight  ?game.playerUnits[game.currentUnit].y - game.screenHeight / 32 * 16 : 256 - game.screenHeight : 0;
                // Runs only after the view closes, so deaths flagged during the attack are settled
                // before play continues.
                updateTargets();
            }
        }
    }

    /**
     * dead is a one-shot flag. It is turned into alive = false once, and it frees the unit's
     * passable cell at x / 16 + y.
     */
    private void updateTargets() {
        // Both flags start true, and any living unit on a side clears that side's flag. The loop
        // covers five units per side.
        enemiesCleared = true;
        playersCleared = true;
        for (int i = 0; i < 5; i++) {
            if (game.playerUnits[i].dead) {
                game.playerUnits[i].alive = false;
                game.playerUnits[i].dead = false;
                BattleCanvas.passable[game.playerUnits[i].x / 16 + game.playerUnits[i].y] = true;
            }
            if (game.enemyUnits[i].dead) {
                game.enemyUnits[i].alive = false;
                game.enemyUnits[i].dead = false;
                BattleCanvas.passable[game.enemyUnits[i].x / 16 + game.enemyUnits[i].y] = true;
            }
            if (game.playerUnits[i].alive) {
                playersCleared = false;
            }
            if (game.enemyUnits[i].alive) {
                enemiesCleared = false;
            }
        }

        // Player loss is tested first, so if both sides are wiped out together the battle ends as
        // a loss.
        if (playersCleared) {
            game.finishBattle(false);
        } else if (enemiesCleared) {
            game.finishBattle(true);
        } else if (!game.playerUnits[game.currentUnit].alive) {
            // switch to the next living player unit
            for (int i = 0; i < 5; i++) {
                game.currentUnit = (game.currentUnit + 1) % 5;
                if (game.playerUnits[game.currentUnit].alive) {
                    game.scrollX =
                             game.playerUnits[game.currentUnit].x - game.screenWidth / 32 * 16  > 0  ? game.playerUnits[game.currentUnit].x - game.screenWidth / 32 * 16  < 256 - game.screenWidth  ? game.playerUnits[game.currentUnit].x - game.screenWidth / 32 * 16 : 256 - game.screenWidth   : 0;
                    game.scrollY =game.playerUnits[game.currentUnit].y - game.screenHeight / 32 * 16  > 0  ? game.playerUnits[game.currentUnit].y - game.screenHeight / 32 * 16 < 256 - game.screenHeight  ?game.playerUnits[game.currentUnit].y - game.screenHeight / 32 * 16 : 256 - game.screenHeight : 0;
                    return;
                }
            }
        }
    }

    public void updateUnits() {
        // Once per ten-tick cycle, at stepTick 2, every living player unit regenerates.
        if (stepTick == 2) {
            for (int i = 0; i < 5; i++) {
                if (game.playerUnits[i].alive) {
                    game.playerUnits[i].regenerate();
                }
            }
        }

        // Odd ticks 1, 3, 5, 7 and 9 map through stepTick / 2 to enemies 0 to 4, so each living
        // enemy regenerates and acts once per cycle. For example, stepTick 7 serves enemy 3.
        if (stepTick % 2 == 1) {
            if (game.enemyUnits[stepTick / 2].alive) {
                game.enemyUnits[stepTick / 2].regenerate();
                game.enemyUnits[stepTick / 2].act();
            }
        }
    }

    public void advanceTimeline() {
        // A timeline step takes 20 passes at frameTick 9, which is 200 qualifying ticks.
        // counters[1] is the step within a cycle of 12, and counters[0] counts full cycles.
        if (frameTick == 9) {
            BattleCanvas.counters[2]++;
            if (BattleCanvas.counters[2] >= 20) {
                BattleCanvas.counters[2] = 0;
                BattleCanvas.counters[1]++;
                // Steps 2, 5, 8 and 11 switch the season to 1, 2, 3 and 4.
                if (BattleCanvas.counters[1] % 3 == 2) {
                    game.setSeason((BattleCanvas.counters[1] + 1) / 3);
                }
                // Turn effects 0 run every step, effects 1 run on the four season steps, and
                // effects 2 run only at step 8.
                game.applyTurnEffects(0);
                if (BattleCanvas.counters[1] % 3 == 2) {
                    game.applyTurnEffects(1);
                }
                if (BattleCanvas.counters[1] == 8) {
                    game.applyTurnEffects(2);
                }
                // On the rollover step this is called with 0, the month that step starts.
                game.monthlyChecks(BattleCanvas.counters[1] % 12);
                // Rollover: once the step reaches 12, the cycle count rises and the step resets to
                // 0 before the rival checks below read it.
                if (BattleCanvas.counters[1] >= 12) {
                    BattleCanvas.counters[0]++;
                    BattleCanvas.counters[1] = 0;
                    // Visits armies 0 to nation + 2. Active ones upgrade, and from cycle 7 on they
                    // also tick.
                    for (int i = 0; i < game.nation + 3; i++) {
                        if (game.armies[i].active) {
                            game.armies[i].upgrade();
                            if (BattleCanvas.counters[0] >= 7) {
                                game.armies[i].tick();
                            }
                        }
                    }
                    // Morale above a cap of 30 is taken away, floored at 0. Morale 10 with
                    // taxRate 45 drops to 0.
                    if (BattleCanvas.taxRate > 30) {
                        BattleCanvas.morale =
                                BattleCanvas.morale - (BattleCanvas.taxRate - 30) > 0 ? BattleCanvas.morale - (BattleCanvas.taxRate - 30) : 0;
                    }
                }

                // Rival moves begin once seven cycles have passed. The army index is step / (12 /
                // (nation + 3)): for nation 1, 12 / 4 = 3, so steps 0 to 2 pick army 0 and step 7
                // picks army 2. Inactive armies and armies with treatyYears of 1 or more are
                // skipped.
                if (BattleCanvas.counters[0] >= 7) {
                    if (patterns[game.nation][BattleCanvas.counters[1]]) {
                        if (game.armies[BattleCanvas.counters[1] / (12 / (game.nation + 3))].active && 
                                game.armies[BattleCanvas.counters[1] / (12 / (game.nation + 3))].treatyYears < 1) {
                            game.rivalMoves(false, BattleCanvas.counters[1] / (12 / (game.nation + 3)));
                        }
                    } else  if (BattleCanvas.counters[0] >= 7 && 
                             patterns[game.nation][BattleCanvas.counters[1] - 1]) {
                        // For nation 0, step 4 calls rivalMoves(false, 4 / 4 = 1). Step 5 follows
                        // the true slot and calls rivalMoves(true, 5 / 4 = 1) for the same army.
                        int armyIndex = BattleCanvas.counters[1] / (12 / (game.nation + 3));
                        if (game.armies[armyIndex].active && game.armies[armyIndex].treatyYears < 1) {
                            game.rivalMoves(true, armyIndex);
                        }
                    }
                }
                // Recounts after every step, including the rollover step.
                game.updateCounts();
            }
        }
    }
}
