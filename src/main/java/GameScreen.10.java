import java.util.Random;

import javax.microedition.lcdui.Command;

/**
 * Battle screen driven by update3. Most fields are static, so their values are shared by all
 * instances.
 */
public class GameScreen extends Screen {
    private static int specialChoice = 6, day;
    private static int cursor = 0, levelCount = 0;
    /**
     * Nine rows. update3 reads column 3 as a working value and restores it from column 1.
     */
    private static int[][] menuLayout = {
            {34, 32, 0, 32},
            {35, 50, 0, 50},
            {45, 45, 0, 45},
            {37, 35, 0, 35},
            {30, 39, 0, 39},
            {37, 43, 0, 43},
            {34, 42, 0, 42},
            {41, 35, 0, 35},
            {37, 48, 0, 48}
    };
    int counter = 0;
    private Random random;
    private Command[] commands;
    private int dirtyFlags;
    private static int choiceIndex;
    private static int offsetY2 = 0;
    private static int specialIndex = 0;
    private static int specialType = 0;
    private static int[] lastTouchPos = {0, 0};
    private static boolean bossDefeated = false;
    private static int animPhase;
    static int nextScreen;
    private int savedIndex;
    private int savedState;
    private static int roundTimer;
    private static int fadeRed;
    private static int screenState;
    private static int animTick2;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int direction;
    private static int blinkToggle;
    private static int cellX;
    private static int bonusPoints;
    private static int columnIndex;
    private static int mode;
    private static int extraTurns = 0;
    private static int extraPoints = 0;
    private static int storedValue;
    private static int phase = 0;
    /**
     * Index 0 is the level and index 7 is the experience stored toward the next level. Level-ups
     * change indices 1 to 6.
     */
    private static int[] playerStats = {1, 50, 50, 30, 30, 30, 15, 0};
    private static int[] enemyStats = {50, 30, 5, 0, 0, 0};
    private static int stageIndex = 0;
    private static boolean playerDefeated = false;
    private static int storedGauge;
    private static int burstCount = 0;
    /**
     * Effect arrays are sized for the largest levelCount of 9: up to 20 drops, 15 sparks, 10 bases
     * and 5 falls or casts.
     */
    private static int[] animFrames = new int[10];
    private static int[][] sparkOffsets = new int[15][2];
    private static int[][] sparkPositions = new int[15][2];
    private static int[][] bonusRects = new int[10][2];
    private static int castLimit = 0;
    private static int castCount = 0;
    private static int castTick = 0;
    private static int[] flashStates = new int[5];
    private static int[][] powerRects = new int[5][2];
    private static int[][] enemyRects = new int[10][2];
    private static int activeIndex = 0;
    private static int[][] fallPositions = new int[5][2];
    private static int fallCount = 0;
    private static int[][] basePositions = new int[10][2];
    private static int[][] targetPositions = new int[10][2];
    private static int spawnTick = 0;
    private static int spawnCount = 0;
    private static int[] animIndex = new int[10];
    private static int[] healSize = new int[2];
    private static int dropCount = 0;
    private static int[][] drops = new int[20][2];
    private static int dropTick = 0;
    private static int dropFrames = 0;

    /**
     * Advances the battle by one step per call, keyed on fadeRed. Every animation state returns
     * after its work, so keys are read only when fadeRed matches none of them, in practice state
     * 2.
     */
    void update3() {
        if (fadeRed == 0) {
            // State 0 shows the menu commands so that the next call takes input in state 2.
            screenState = 97;
            dirtyFlags = 117440512;
            nextScreen = 20;
            fadeRed = 2;
            gameSystem.showMenuCommands();
            return;
        }
        int idx;
        if (fadeRed == 3) {
            // Both checks pass on the first tick, and animPhase stays 1 until the sequence ends,
            // so action 16 is requested on every tick of this state.
            if (animPhase == 0) {
                animPhase++;
            }
            if (animPhase == 1) {
                setPendingAction(16, 1, 0);
            }
            // Column 3 of menuLayout is a working value that this state only reads. The sequence
            // steps to the next row once that row's value is under 40, and column 1 restores all
            // nine values when the sequence ends. animTick2 enters at 1, so rows 0 to 7 are
            // checked and the sequence ends once animTick2 passes 8.
            if (menuLayout[animTick2 - 1][3] < 40) {
                blinkToggle = 1 - blinkToggle;
                animTick2++;
                if (animTick2 > 8) {
                    animPhase = 0;
                    if (screenState == 0) {
                        // (random.nextInt() >>> 1) is never negative, so % 100 gives 0 to 99, and
                        // the same pattern throughout this method yields 0 to n - 1. A result of
                        // 30 or more leads to state 4 and anything lower to state 8.
                        byte b = (byte) ((random.nextInt() >>> 1) % 100);
                        if (choiceIndex != 6) {
                            // The row after enemyStats[3] is checked, with 6 wrapping back to 1.
                            // If that row has no non-negative entry the roll is forced to 100,
                            // which always leads to state 4.
                            idx = enemyStats[3] + 1;
                            if (idx == 6) {
                                idx = 1;
                            }
                            animTick2 = 0;
                            for (int i = 0; i < 10; i++) {
                                if (questStates[idx][i] >= 0) {
                                    animTick2++;
                                }
                            }
                            if (animTick2 == 0) {
                                b = 100;
                            }
                        }
                        // Forcing 100 guarantees state 4, and forcing 0 in mode 2 or higher
                        // guarantees state 8. The mode test comes last, so it overrides both
                        // forced 100s.
                        if (specialChoice == choiceIndex && specialChoice == enemyStats[3]) {
                            b = 100;
                        }
                        if (mode >= 2) {
                            b = 0;
                        }
                        if (b < 30) {
                            fadeRed = 8;
                        } else {
                            fadeRed = 4;
                        }
                        animTick2 = 0;
                    } else if (screenState == 1) {
                        fadeRed = 5;
                        animTick2 = 0;
                    } else if (screenState == 2) {
                        fadeRed = 5;
                        animTick2 = 0;
                    }
                    for (int i = 0; i < 9; i++) {
                        menuLayout[i][3] = menuLayout[i][1];
                    }
                    dirtyFlags = 117440512;
                    return;
                }
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        if (fadeRed == 4) {
            // animTick2 is 0 on entry, so the clear and action 12 happen on the second tick, and
            // the state ends after eleven ticks.
            if (animTick2 == 1) {
                clearScreen();
            }
            if (animTick2 == 1) {
                setPendingAction(12, 1, 0);
            }
            animTick2++;
            if (animTick2 > 10) {
                animTick2 = 0;
                fadeRed = 0;
                roundTimer = 0;
                resetRound();
                if (mode > 0) {
                    if (direction == 6) {
                        // Camera coordinates run from 16 to 112 in 16-pixel steps, giving seven
                        // cells. At the edge value tested, the camera jumps 96 pixels to the other
                        // end and bonusPoints or cellX shifts by 7 instead. targetX and targetY
                        // are kept equal to the camera.
                        if (cameraY == 16) {
                            cameraY = 112;
                            targetY = 112;
                            bonusPoints += 7;
                        } else {
                            targetY = cameraY += 16;
                        }
                    }
                    if (direction == 0) {
                        if (cameraY == 112) {
                            cameraY = 16;
                            targetY = 16;
                            bonusPoints -= 7;
                        } else {
                            targetY = cameraY -= 16;
                        }
                    }
                    if (direction == 4) {
                        if (cameraX == 16) {
                            cameraX = 112;
                            targetX = 112;
                            cellX -= 7;
                        } else {
                            targetX = cameraX -= 16;
                        }
                    }
                    if (direction == 2) {
                        if (cameraX == 112) {
                            cameraX = 16;
                            targetX = 16;
                            cellX += 7;
                        } else {
                            targetX = cameraX += 16;
                        }
                    }
                }
                dirtyFlags = 117440512;
                nextScreen = 10;
                gameSystem.setCommands(commands[1], commands[8]);
                return;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        if (fadeRed == 5) {
            switch (cursor) {
                case 0:
                    if (animTick2 == 0) {
                        // healSize grows by one per tick until its first value reaches 8. The drop
                        // phase then waits for dropCount to reach 16, and that branch does not
                        // advance dropCount itself.
                        if (healSize[0] < 8) {
                            healSize[0]++;
                            healSize[1]++;
                        } else {
                            animTick2 = 1;
                        }
                        break;
                    }
                    if (animTick2 == 1) {
                        // Once the drops are seeded, dropCount restarts at 1. Each drop gets a
                        // velocity of 2 to 6 in either direction on each axis.
                        if (dropCount >= 16) {
                            animTick2 = 2;
                            dropCount = 1;
                            for (idx = 0; idx < 20; idx++) {
                                drops[idx][0] = (byte) ((random.nextInt() >>> 1) % 5) + 2;
                                drops[idx][1] = (byte) ((random.nextInt() >>> 1) % 5) + 2;
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    drops[idx][0] *= -1;
                                }
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    drops[idx][1] *= -1;
                                }
                            }
                        }
                        break;
                    }
                    if (animTick2 == 2) {
                        if (animPhase == 0) {
                            animPhase++;
                        }
                        if (animPhase == 1) {
                            setPendingAction(17, 1, 0);
                        }
                        dropFrames++;
                        // The last active drop index is capped at 10 + levelCount, which equals 19
                        // - (9 - levelCount). With levelCount 3, indices 0 to 13 are active, and
                        // with the maximum of 9 all 20 slots are used. One more drop joins every
                        // second tick.
                        if (dropCount >= 10 && dropCount >= 19 - (9 - levelCount)) {
                            dropCount = 19 - (9 - levelCount);
                        }
                        for (idx = 0; idx < dropCount + 1; idx++) {
                            drops[idx][1] += 3;
                            // The phase ends once the newest active drop's y exceeds 30.
                            if (drops[dropCount][1] > 30) {
                                animTick2 = 3;
                            }
                        }
                        dropTick++;
                        if (dropTick > 1) {
                            dropTick = 0;
                            if (dropCount < 19) {
                                dropCount++;
                            }
                        }
                        break;
                    }
                    if (animTick2 >= 3) {
                        animTick2++;
                        if (animTick2 > 14) {
                            animPhase = 0;
                            animTick2 = 0;
                            dropCount = 0;
                            dropTick = 0;
                            dropFrames = 0;
                            for (idx = 0; idx < 15; idx++) {
                                drops[idx][0] = 0;
                                drops[idx][1] = 0;
                            }
                            fadeRed = 6;
                            healHp(levelCount);
                            dirtyFlags = 117440512;
                        }
                    }
                    break;
                case 1:
                    if (animTick2 == 0) {
                        animTick2++;
                        burstCount = 1;
                        int j;
                        for (j = 0; j < 15; j++) {
                            sparkOffsets[j][0] = (byte) ((random.nextInt() >>> 1) % 20) + 2;
                            sparkOffsets[j][1] = (byte) ((random.nextInt() >>> 1) % 20) + 2;
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                sparkOffsets[j][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                sparkOffsets[j][1] *= -1;
                            }
                            sparkPositions[j][0] = 100;
                            sparkPositions[j][1] = 100;
                        }
                        for (j = 0; j < 10; j++) {
                            bonusRects[j][0] = (byte) ((random.nextInt() >>> 1) % 5) + 2;
                            bonusRects[j][1] = (byte) ((random.nextInt() >>> 1) % 5) + 2;
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                bonusRects[j][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                bonusRects[j][1] *= -1;
                            }
                        }
                    } else if (animTick2 == 1) {
                        if (sparkPositions[14][1] == 0) {
                            animTick2 = 2;
                            burstCount = 0;
                        }
                        // One more spark is released per tick, up to 15. Each spark moves 10 along
                        // x until x is under 10, then 10 along y, so it needs 20 ticks from
                        // release to reach (0, 0). The phase ends when the last spark's y reaches
                        // 0.
                        for (idx = 0; idx < burstCount; idx++) {
                            if (sparkPositions[idx][0] >= 10) {
                                sparkPositions[idx][0] -= 10;
                            } else if (sparkPositions[idx][1] >= 10) {
                                sparkPositions[idx][1] -= 10;
                            }
                        }
                        if (burstCount < 15) {
                            burstCount++;
                        }
                    } else if (animTick2 >= 2) {
                        activeIndex = 0;
                        // With burstCount reset to 0, activeIndex is 0 here, so the finish runs at
                        // once only when levelCount is 0. Otherwise it waits for burstCount to
                        // reach levelCount, and this branch does not advance burstCount.
                        if (burstCount <= levelCount) {
                            activeIndex = burstCount;
                        }
                        if (activeIndex >= levelCount) {
                            if (animTick2 == 2) {
                                setPendingAction(9, 1, 0);
                            }
                            animTick2++;
                            if (animTick2 > 13) {
                                animTick2 = 0;
                                burstCount = 0;
                                for (idx = 0; idx < 15; idx++) {
                                    sparkOffsets[idx][0] = 0;
                                    sparkOffsets[idx][1] = 0;
                                }
                                for (idx = 0; idx < 10; idx++) {
                                    animFrames[idx] = 0;
                                }
                                fadeRed = 7;
                                playerAttack();
                                dirtyFlags = 117440512;
                            }
                        }
                    }
                    break;
                case 2:
                    if (animTick2 == 0) {
                        animTick2++;
                        // fallCount is the last active index. (levelCount + 2) / 2 - 1 gives 0 for
                        // levelCount 0 or 1, 1 for 2 or 3, and 4 for 8 or 9, so it stays within
                        // the five fallPositions slots.
                        fallCount = (levelCount + 2) / 2 - 1;
                        break;
                    } else if (animTick2 == 1) {
                        // From 0, each active fall's x drops by 4 and its y rises by 2 per tick,
                        // so the last one passes -30 after 8 ticks.
                        if (fallPositions[fallCount][0] <= -30) {
                            animTick2 = 2;
                        } else {
                            for (idx = 0; idx < 1 + fallCount; idx++) {
                                fallPositions[idx][0] -= 4;
                                fallPositions[idx][1] += 2;
                            }
                        }
                        break;
                    } else if (animTick2 == 2) {
                        setPendingAction(9, 1, 0);
                    }
                    animTick2++;
                    if (animTick2 >= 13) {
                        animTick2 = 0;
                        fadeRed = 7;
                        playerAttack();
                        for (idx = 0; idx < 5; idx++) {
                            fallPositions[idx][0] = 0;
                            fallPositions[idx][1] = 0;
                        }
                    }
                    break;
                case 3:
                    if (animTick2 == 0) {
                        animTick2++;
                        for (idx = 0; idx < 5; idx++) {
                            powerRects[idx][0] = (byte) ((random.nextInt() >>> 1) % 5) + 2;
                            powerRects[idx][1] = (byte) ((random.nextInt() >>> 1) % 5) + 2;
                            // Each cast owns two enemyRects slots, 2 * idx and 2 * idx + 1, so
                            // five casts fill all ten. These get offsets of 2 to 11 in either
                            // direction.
                            enemyRects[idx + idx][0] = (byte) ((random.nextInt() >>> 1) % 10) + 2;
                            enemyRects[idx + (idx + 1)][0] = (byte) ((random.nextInt() >>> 1) % 10) + 2;
                            enemyRects[idx + idx][1] = (byte) ((random.nextInt() >>> 1) % 10) + 2;
                            enemyRects[idx + (idx + 1)][1] = (byte) ((random.nextInt() >>> 1) % 10) + 2;
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                powerRects[idx][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                powerRects[idx][1] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                enemyRects[idx + idx][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                enemyRects[idx + (idx + 1)][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                enemyRects[idx + idx][1] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                enemyRects[idx + (idx + 1)][1] *= -1;
                            }
                        }
                        // castLimit uses the same formula as fallCount, giving 0 to 4.
                        castLimit = (levelCount + 2) / 2 - 1;
                        break;
                    } else if (animTick2 == 1) {
                        activeIndex = 0;
                        if (castCount <= castLimit) {
                            activeIndex = castCount;
                        }
                        // castCount never exceeds castLimit because of the step back below, so
                        // activeIndex equals castCount. The phase ends when the last cast's y
                        // offset reaches -45. Starting at 2 to 6 in either direction and dropping
                        // 2 per tick, that takes 20 to 26 ticks of its own movement.
                        if (activeIndex >= castLimit && 45 + powerRects[activeIndex][1] <= 0) {
                            animTick2 = 2;
                        } else {
                            // A new cast joins every fourth tick. flashStates toggle on odd
                            // castTick values, which happens twice per cycle, and the enemyRects
                            // pairs are re-rolled every tick.
                            castTick++;
                            if (castTick > 3) {
                                castTick = 0;
                                castCount++;
                                if (castCount > castLimit) {
                                    castCount--;
                                }
                            }
                            for (idx = 0; idx < 1 + castCount; idx++) {
                                if (castTick % 2 == 1) {
                                    flashStates[idx] = 1 - flashStates[idx];
                                }
                                powerRects[idx][0] -= 4;
                                powerRects[idx][1] -= 2;
                                enemyRects[idx + idx][0] = (byte) ((random.nextInt() >>> 1) % 10) + 2;
                                enemyRects[idx + (idx + 1)][0] = (byte) ((random.nextInt() >>> 1) % 10) + 2;
                                enemyRects[idx + idx][1] = (byte) ((random.nextInt() >>> 1) % 10) + 2;
                                enemyRects[idx + (idx + 1)][1] = (byte) ((random.nextInt() >>> 1) % 10) + 2;
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    enemyRects[idx + idx][0] *= -1;
                                }
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    enemyRects[idx + (idx + 1)][0] *= -1;
                                }
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    enemyRects[idx + idx][1] *= -1;
                                }
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    enemyRects[idx + (idx + 1)][1] *= -1;
                                }
                            }
                        }
                        break;
                    } else if (animTick2 == 2) {
                        setPendingAction(9, 1, 0);
                    }
                    animTick2++;
                    if (animTick2 > 13) {
                        animTick2 = 0;
                        castCount = 0;
                        castLimit = 0;
                        castTick = 0;
                        for (idx = 0; idx < 5; idx++) {
                            flashStates[idx] = 0;
                            powerRects[idx][0] = 0;
                            powerRects[idx][1] = 0;
                            enemyRects[idx + idx][0] = 0;
                            enemyRects[idx + (idx + 1)][0] = 0;
                            enemyRects[idx + idx][1] = 0;
                            enemyRects[idx + (idx + 1)][1] = 0;
                        }
                        fadeRed = 7;
                        playerAttack();
                        dirtyFlags = 117440512;
                    }
                    break;
                case 4:
                    // The finish waits for burstCount to reach 4, and this branch does not advance
                    // burstCount. Until then offsetY2 drops by 3 per tick to -81, which takes 27
                    // ticks. After that, spark 0's x drops by 8 and its y by 4 per tick while 50
                    // plus its y offset stays above 15.
                    if (burstCount >= 4) {
                        if (animTick2 == 0) {
                            setPendingAction(9, 1, 0);
                        }
                        animTick2++;
                        if (animTick2 > 11) {
                            animTick2 = 0;
                            offsetY2 = 0;
                            burstCount = 0;
                            int[] first = sparkOffsets[0];
                            sparkOffsets[0][1] = 0;
                            first[0] = 0;
                            for (idx = 0; idx < 5; idx++) {
                                animFrames[idx] = 0;
                            }
                            fadeRed = 7;
                            playerAttack();
                            dirtyFlags = 117440512;
                        }
                    } else if (offsetY2 > -80) {
                        offsetY2 -= 3;
                    } else if (50 + sparkOffsets[0][1] > 15) {
                        sparkOffsets[0][0] -= 8;
                        sparkOffsets[0][1] -= 4;
                    }
                    break;
                case 5:
                    if (animTick2 == 0) {
                        animTick2++;
                        // levelCount + 1 bases are seeded, which is at most 10 to match the
                        // arrays. Targets start at (-50, -25) and gain (8, 4) per tick while x is
                        // negative, so they stop at (6, 3) after 7 ticks.
                        for (idx = 0; idx < 1 + levelCount; idx++) {
                            basePositions[idx][0] = (byte) ((random.nextInt() >>> 1) % 5) + 2;
                            basePositions[idx][1] = (byte) ((random.nextInt() >>> 1) % 5) + 2;
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                basePositions[idx][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                basePositions[idx][0] *= -1;
                            }
                            targetPositions[idx][0] = -50;
                            targetPositions[idx][1] = -25;
                        }
                    } else if (animTick2 == 1) {
                        // The phase ends when animIndex[levelCount] reaches 3, and this branch
                        // does not advance animIndex. Another base becomes active every sixth
                        // tick, up to levelCount.
                        if (animIndex[levelCount] >= 3) {
                            animTick2 = 2;
                        } else {
                            spawnTick++;
                            if (spawnTick > 5) {
                                spawnTick = 0;
                                if (spawnCount < levelCount) {
                                    spawnCount++;
                                }
                            }
                            for (idx = 0; idx < 1 + spawnCount; idx++) {
                                if (targetPositions[idx][0] < 0) {
                                    targetPositions[idx][0] += 8;
                                    targetPositions[idx][1] += 4;
                                }
                            }
                        }
                    } else if (animTick2 >= 2) {
                        if (animTick2 == 2) {
                            setPendingAction(9, 1, 0);
                        }
                        animTick2++;
                        if (animTick2 > 13) {
                            animTick2 = 0;
                            spawnTick = 0;
                            spawnCount = 0;
                            for (idx = 0; idx < 10; idx++) {
                                basePositions[idx][0] = 0;
                                basePositions[idx][1] = 0;
                                targetPositions[idx][0] = 0;
                                targetPositions[idx][1] = 0;
                                animIndex[idx] = 0;
                            }
                            fadeRed = 7;
                            playerAttack();
                            dirtyFlags = 117440512;
                        }
                    }
                    break;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        if (fadeRed == 6 || fadeRed == 7 || fadeRed == 8) {
            animTick2++;
            if (animTick2 > 10) {
                // After the 10-tick pause, a set bossDefeated leads to state 10. The exception is
                // two endings that reset the round and hand over to screen 20 through
                // setPendingState. Otherwise the enemy turn starts in state 9.
                if (bossDefeated) {
                    fadeRed = 10;
                    if (mode == 2 && day == 6 && columnIndex == 9) {
                        fadeRed = 0;
                        resetRound();
                        screenState = 24;
                        nextScreen = 20;
                        gameSystem.setCommands(null, null);
                        setPendingState(0, -1, 0);
                        return;
                    }
                    if (mode == 4) {
                        fadeRed = 0;
                        resetRound();
                        screenState = 24;
                        nextScreen = 20;
                        gameSystem.setCommands(null, null);
                        setPendingState(1, -1, 0);
                        return;
                    }
                } else {
                    fadeRed = 9;
                }
                animTick2 = 0;
                dirtyFlags = 117440512;
                return;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        int key;
        if (fadeRed == 9) {
            // lastTouchPos serves as an offset here and moves by (-2, +1) per tick. On the third
            // tick from (0, 0) it is pinned at (-6, 3) before state 911.
            lastTouchPos[0] -= 2;
            lastTouchPos[1]++;
            if (lastTouchPos[1] > 2) {
                lastTouchPos[0] = -6;
                lastTouchPos[1] = 3;
                fadeRed = 911;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        // Action 11 is requested on the first tick. After eleven ticks the offset steps back one
        // notch and enemyAttack runs before state 11.
        if (fadeRed == 911) {
            if (animTick2 == 0) {
                setPendingAction(11, 1, 0);
            }
            animTick2++;
            if (animTick2 > 10) {
                animTick2 = 0;
                lastTouchPos[0] += 2;
                lastTouchPos[1]--;
                fadeRed = 11;
                enemyAttack();
                dirtyFlags = 117440512;
                return;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        if (fadeRed == 11) {
            // The offset returns by (+2, -1) per tick and is clamped to (0, 0) once y would go
            // negative. After the pause, a set playerDefeated leads to state 12, otherwise to the
            // menu in state 2.
            lastTouchPos[0] += 2;
            lastTouchPos[1]--;
            if (lastTouchPos[1] < 0) {
                lastTouchPos[0] = 0;
                lastTouchPos[1] = 0;
            }
            animTick2++;
            if (animTick2 > 10) {
                if (playerDefeated) {
                    fadeRed = 12;
                } else {
                    fadeRed = 2;
                    gameSystem.showMenuCommands();
                }
                animTick2 = 0;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        if (fadeRed == 10) {
            if (animTick2 == 1) {
                clearScreen();
            }
            if (animTick2 == 1) {
                setPendingAction(20, 1, 0);
            }
            animTick2++;
            if (animTick2 > 20) {
                // The check below compares the experience needed for the current level, 15 + (L -
                // 1) * 15 * L with L = playerStats[0], against this win's award plus the amount
                // stored in playerStats[7]. The award is (10 + 10 * columnIndex) * L plus ((10 +
                // 10 * columnIndex) * stageConfigs[stageIndex][3] / 100) * day * 10, and the
                // integer division happens before the day factor. Example: with L = 1, columnIndex
                // = 0 and a stage value of 0, the need is 15 and the award is 10. Then 15 - 10 - 0
                // = 5, so 10 is stored, and the next such win gives 15 - 10 - 10 = -5, which is a
                // level up. At L = 2 the need is 45.
                idx = 0;
                // enough experience collected for the next level
                if (0 + 15 + (((playerStats[0] - 1) * 15) * playerStats[0])
                        - ((10 + columnIndex * 10) * playerStats[0] + (((10 + columnIndex * 10) * stageConfigs[stageIndex][3]) / 100) * day * 10)
                        - playerStats[7] <= 0) {
                    // The level-up branch spans ticks 21 to 30 and the check is re-run on each of
                    // them. It stays in this branch only because playerStats[0] and playerStats[7]
                    // are left unchanged until tick 30. Changing either one earlier would drop
                    // into the else branch and bank an award partway through the sequence.
                    if (animTick2 == 21) {
                        setPendingAction(14, 1, 0);
                    }
                    // Stats rise exactly once, on tick 21. playerStats[2] and [4] gain 10 and [1]
                    // and [3] are set to the new values, while [5] gains 5 and [6] gains 4. The
                    // returns here and below hold the screen until tick 30.
                    if (animTick2 == 21) {
                        playerStats[1] = playerStats[2] += 10;
                        playerStats[3] = playerStats[4] += 10;
                        playerStats[5] += 5;
                        playerStats[6] += 4;
                        dirtyFlags = 117440512;
                        return;
                    }
                    if (animTick2 < 30) {
                        dirtyFlags = 117440512;
                        return;
                    }
                    // The level rises and the stored experience drops to 0 only at this point, so
                    // the surplus from this win is not carried over. Control then falls through to
                    // the roll below on the same tick.
                    if (animTick2 == 30) {
                        animTick2 = 0;
                        playerStats[0]++;
                        playerStats[7] = 0;
                    }
                } else {
                    // Without a level up the whole award is banked, and the roll below runs on
                    // tick 21.
                    playerStats[7] += (10 + columnIndex * 10) * playerStats[0] + (((10 + columnIndex * 10) * stageConfigs[stageIndex][3]) / 100) * day * 10;
                }
                if (mode > 0) {
                    updateEnemyMove();
                }
                // The roll runs from 0 to 99. Choosing specialChoice lowers it by 20, so a raw 60
                // becomes 40. Modes 2 and 3 always take the record path. In other modes a result
                // of 50 or more returns straight to screen 10, which needs a raw roll of 70 or
                // more when the special choice is active.
                idx = (byte) ((random.nextInt() >>> 1) % 100);
                if (choiceIndex == specialChoice) {
                    idx -= 20;
                }
                if (idx >= 50 && mode != 2 && mode != 3) {
                    animTick2 = 0;
                    fadeRed = 0;
                    roundTimer = 0;
                    dirtyFlags = 117440512;
                    nextScreen = 10;
                    resetRound();
                } else {
                    animTick2 = 0;
                    fadeRed = 14;
                    if (mode == 2) {
                        specialIndex = 0;
                        specialType = choiceIndex + 1;
                    } else if (mode == 3) {
                        specialIndex = choiceIndex;
                        specialType = 8;
                    } else {
                        specialIndex = enemyStats[3];
                        specialType = columnIndex / 2;
                    }
                    // Negative entries are skipped by the menu navigation below. The first record
                    // sets the entry to 1 and makes it selectable, and later records add 1 up to a
                    // cap of 99.
                    if (questStates[specialIndex][specialType] < 99) {
                        if (questStates[specialIndex][specialType] < 0) {
                            questStates[specialIndex][specialType] = 1;
                        } else {
                            questStates[specialIndex][specialType]++;
                        }
                    }
                    dirtyFlags = 1;
                    gameSystem.requestRepaint();
                }
            } else {
                dirtyFlags = 117440512;
            }
            return;
        }
        if (fadeRed == 12) {
            if (animTick2 == 1) {
                clearScreen();
            }
            animTick2++;
            if (animTick2 > 10) {
                fadeRed = 13;
                animTick2 = 0;
            }
            dirtyFlags = 117440512;
            return;
        }
        if (fadeRed == 13) {
            if (animTick2 == 1) {
                setPendingAction(15, 1, 0);
            }
            animTick2++;
            if (animTick2 > 10) {
                animTick2 = 0;
                fadeRed = 0;
                roundTimer = 0;
                resetRound();
                phase = 1;
                screenState = 10;
                nextScreen = 19;
                gameSystem.setCommands(null, null);
            }
            dirtyFlags = 117440512;
            return;
        }
        if (fadeRed == 14) {
            animTick2++;
            if (animTick2 >= 15) {
                animTick2 = 0;
                fadeRed = 0;
                roundTimer = 0;
                dirtyFlags = 117440512;
                nextScreen = 10;
                resetRound();
                return;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        key = gameSystem.readKey();
        // pressedKey is cleared so the same press is not handled again.
        if (gameSystem.pressedKey == -6 || key == 5 || key == 16) {
            gameSystem.pressedKey = 0;
            if (fadeRed == 2) {
                setPendingAction(18, 1, 0);
                if (cursor == 6) {
                    // Leaving state 2 keeps the direction handlers below from acting in the same
                    // call, since each of them requires state 2.
                    fadeRed = 3;
                    animTick2 = 1;
                    screenState = 0;
                } else if (playerStats[0] >= levelCount * 3 && trySpendMana(levelCount)) {
                    fadeRed = 3;
                    animTick2 = 1;
                    if (cursor == 0) {
                        screenState = 2;
                    } else {
                        screenState = 1;
                    }
                    gameSystem.setCommands(null, null);
                }
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
        }
        if ((key == 12 || key == 2) && fadeRed == 2) {
            setPendingAction(18, 1, 0);
            // The search ends only on a non-negative questStates entry, so the current cursor's
            // row needs at least one. With cursor 6, levelCount does not move, so the entry at the
            // current levelCount must already qualify. levelCount wraps between 0 and 9.
            while (true) {
                if (cursor != 6) {
                    levelCount--;
                    if (levelCount < 0) {
                        levelCount = 9;
                    }
                }
                if (questStates[cursor][levelCount] >= 0) {
                    dirtyFlags = 1;
                    gameSystem.requestRepaint();
                    break;
                }
            }
        }
        if ((key == 15 || key == 8) && fadeRed == 2) {
            setPendingAction(18, 1, 0);
            while (true) {
                if (cursor != 6) {
                    levelCount++;
                    if (levelCount > 9) {
                        levelCount = 0;
                    }
                }
                if (questStates[cursor][levelCount] >= 0) {
                    dirtyFlags = 1;
                    gameSystem.requestRepaint();
                    break;
                }
            }
        }
        if ((key == 14 || key == 6) && fadeRed == 2) {
            setPendingAction(18, 1, 0);
            // Rows 0 to 5 land on their highest non-negative entry, and rows with none are
            // skipped. Cursor 6 is always accepted with levelCount 0, which guarantees the search
            // ends. The cursor wraps between 0 and 6.
            while (true) {
                while (true) {
                    cursor++;
                    if (cursor > 6) {
                        cursor = 0;
                    }
                    if (cursor != 6) {
                        levelCount = 9;
                        while (true) {
                            if (levelCount < 0) {
                                break;
                            }
                            if (questStates[cursor][levelCount] >= 0) {
                                dirtyFlags = 1;
                                gameSystem.requestRepaint();
                                return;
                            }
                            levelCount--;
                        }
                    } else {
                        levelCount = 0;
                        dirtyFlags = 1;
                        gameSystem.requestRepaint();
                        return;
                    }
                }
            }
        }
        // Same search as above, stepping the cursor the other way.
        if ((key == 13 || key == 4) && fadeRed == 2) {
            setPendingAction(18, 1, 0);
            while (true) {
                while (true) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = 6;
                    }
                    if (cursor != 6) {
                        levelCount = 9;
                        while (true) {
                            if (levelCount < 0) {
                                break;
                            }
                            if (questStates[cursor][levelCount] >= 0) {
                                dirtyFlags = 1;
                                gameSystem.requestRepaint();
                                return;
                            }
                            levelCount--;
                        }
                    } else {
                        levelCount = 0;
                        dirtyFlags = 1;
                        gameSystem.requestRepaint();
                        return;
                    }
                }
            }
        }
    }

}
