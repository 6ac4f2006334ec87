import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game progress is held in static fields, so every instance shares it and it survives screen
 * changes. The pendingKey -7 branch of updateGameState (state 79 with encounterBlocked 11)
 * restores all of it.
 */
public class GameScreen extends Screen {

    Image background;
    Image copyrightImage;

    static int nextScreen;
    private int dirtyFlags;
    private int screenWidth;
    private int originX, originY;
    private int lineHeight;

    private Image[] sprites;
    private Command[] commands;
    private int counter2;
    private int delayTimer;
    private boolean autoReset = true;
    private Random random;
    private Image bannerImage;

    private static int fadeRed, confirmChoice, encounterBlocked, screenState, animTick2,
            colorRed;
    /**
     * Values in the 0xRRGGBB form that Graphics.setColor takes.
     */
    private static final int[] COLORS = {
        16777215, 16711680, 65535, 65408,
        16776960, 16744512, 33023
    };
    private static int lastDayIndex = 6;
    private static int day, bonusCount, acceptedState;
    private static boolean autoReturn = true, gridDirty = false;
    private static int cameraX, cameraY, cursorY, colPos, direction, cellX,
            bonusPoints, columnIndex, mode;
    private static int attackBonus = 0;
    private static int phase = 0;
    /**
     * New-game values. The full reset in updateGameState writes the same eight numbers, so keep
     * the two in step.
     */
    private static int[] playerStats = {1, 50, 50, 30, 30, 30, 15, 0};
    private static int levelCount = 0;
    /**
     * Column 3 is a working value that is restored from column 1 after each row walk and on a new
     * game. The restore loops assume exactly nine rows.
     */
    private static int[][] menuLayout =
            {{34, 32, 0, 32}, {35, 50, 0, 50}, {45, 45, 0, 45},
            {37, 35, 0, 35}, {30, 39, 0, 39}, {37, 43, 0, 43},
            {34, 42, 0, 42}, {41, 35, 0, 35}, {37, 48, 0, 48}};
    private static boolean bossDefeated = false;
    private static boolean bonusRound = false;
    /**
     * Twenty rows. Columns 0 and 1 start at (60, 37) or (60, 60), and columns 2 and 3 get random
     * values in -5..5. The loops assume 20 rows.
     */
    private static int[][] particles = new int[20][4];
    private static int elementIndex = 0;
    private static int animTicks = 0;
    private static int rankIndex = 0;
    private static int colorIndex = 0;
    private static int effectTicks = 0;
    private static int meterValue;
    private static int lineHalfWidth;
    private static int burstTicks;
    private static int slideOffset;
    private static int messageIndex;
    private static int cycleCount;
    boolean inMenu = false;
    int returnScreen = 0;
    int listIndex;
    int counter = 0;
    private static int[][] recipeTable = new int[15][2];
    private static int[][] basePositions = new int[10][2];
    private static int animPhase;

    /**
     * Steps the bar transition and, once it finishes, picks the next screen from screenState. A
     * transition is queued elsewhere by setting phase 1 and nextScreen 19.
     */
    void update2() {
        dirtyFlags = 117440512;
        // Phase 0 becomes 1 and this same call already advances, so the first frame draws bars 10
        // pixels thick. The counter passes 70 on the eighth call (80), so frames are drawn at
        // 10..70.
        if (phase == 0) {
            phase = 1;
        }
        if (phase == 1) {
            animTick2 += 10;
            if (animTick2 > 70) {
                animTick2 = 0;
                phase = 0;
                // The destination depends on screenState at the moment the bars finish. Each
                // branch sets nextScreen and the soft keys that go with it.
                if (screenState == 18) {
                    mode = 0;
                    nextScreen = 21;
                    gameSystem.setSoftKeys(null, null);
                } else {
                    if (screenState == 10) {
                        if (autoReset) {
                            gridDirty = false;
                        }
                        resetPlayer();
                        // lastDayIndex cycles through 0..6. It starts at 6, and the new-game reset
                        // sets it back to 6, so the first pass yields 0.
                        lastDayIndex++;
                        if (lastDayIndex > 6) {
                            lastDayIndex = 0;
                        }
                        // Only the first pass, while acceptedState is 0, goes to state 86. The
                        // return skips the boss check.
                        if (acceptedState == 0) {
                            acceptedState = 1;
                            screenState = 86;
                            nextScreen = 20;
                            gameSystem.setSoftKeys(null, null);
                            return;
                        }
                        if (mode == 2 && bossDefeated) {
                            mode = 0;
                            bossDefeated = false;
                            screenState = 85;
                            nextScreen = 20;
                            gameSystem.setSoftKeys(null, null);
                        } else {
                            nextScreen = 18;
                            gameSystem.setSoftKeys(commands[5], commands[8]);
                            setPendingState(8, -1, 0);
                        }
                    } else if (screenState == 11) {
                        if (mode == 2 || mode == 4) {
                            // State 89 reads menuLayout[animTick2 - 1], so the counter must start
                            // at 1 here. Leaving it at 0 would index row -1 and throw.
                            animTick2 = 1;
                            screenState = 89;
                            nextScreen = 20;
                            gameSystem.setSoftKeys(null, null);
                            return;
                        }
                        if (mode == 3) {
                            // Once acceptedState is 3, the mode-3 dialog starts at 6, so its first
                            // -6/5/16 press falls straight through to screen 11.
                            if (acceptedState == 3) {
                                encounterBlocked = 6;
                            }
                            screenState = 90;
                            nextScreen = 20;
                            gameSystem.setSoftKeys(null, null);
                        } else {
                            nextScreen = 11;
                            gameSystem.setSoftKeys(null, null);
                        }
                    } else if (screenState == 96) {
                        columnIndex++;
                        nextScreen = 21;
                        gameSystem.setSoftKeys(null, null);
                        if (autoReset) {
                            gridDirty = false;
                        }
                    } else if (screenState == 8) {
                        if (autoReset) {
                            gridDirty = false;
                        }
                        nextScreen = 18;
                        gameSystem.setSoftKeys(commands[5], commands[8]);
                    } else if (screenState == 24) {
                        // These are the starting values for the encounterBlocked 7 fade in
                        // updateGameState.
                        if (encounterBlocked == 7) {
                            fadeRed = 120;
                            animTick2 = 255;
                        } else if (encounterBlocked == 22) {
                            day = 7;
                            encounterBlocked = 0;
                            resetPlayer();
                            nextScreen = 18;
                            gameSystem.setSoftKeys(commands[5], commands[8]);
                            setPendingState(8, -1, 0);
                            return;
                        }
                        nextScreen = 20;
                    } else if (screenState == 79) {
                        nextScreen = 20;
                        gameSystem.setSoftKeys(commands[7], null);
                    }
                }
            }
        }
    }

    /**
     * White fill in phase 0. In phase 1 each bar is animTick2 pixels thick inside the 120x128 area
     * at originX, originY. The left and right bars meet at 60 and the top and bottom at 64, so the
     * last frames at 70 cover the area fully.
     */
    void drawTransition(Graphics graphics) {
        if (phase == 0) {
            fillBackground(graphics, 16777215);
        }
        if (phase == 1) {
            // black bars closing in from all four edges
            graphics.setColor(0);
            graphics.fillRect(originX, originY, animTick2,
                    128);
            graphics.fillRect(originX,
                    originY + 128 - animTick2,
                    120, animTick2);
            graphics.fillRect(originX + 120
                    - animTick2, originY, animTick2,
                    128);
            graphics.fillRect(originX, originY,
                    120, animTick2);
        }
    }

    /**
     * Starts play with mode 0 and encounterBlocked 0 on screen 10.
     */
    void resetGame() {
        mode = 0;
        generateBoard();
        resetPlayer2();
        encounterBlocked = 0;
        dirtyFlags = 117440512;
        nextScreen = 10;
        gameSystem.setSoftKeys(commands[1], commands[8]);
        setPendingState(5, -1, 0);
    }

    /**
     * The text is centred at originX + 60, the middle of the 120-pixel area, with anchor 17 (TOP |
     * HCENTER).
     */
    void drawLoadingScreen2(Graphics graphics) {
        drawFrameBox(graphics, 116, 124,
                0, 0, 0);
        graphics.drawImage(background, 0, 0, 20);
        graphics.setColor(16777215);
        graphics.drawString("移动中", originX + 60,
                originY + 55, 17);
    }

    /**
     * Keys 13, 4, 14 and 6 toggle the highlighted answer; inMenu true highlights "是". pendingKey
     * is cleared so one press acts once. Only returnScreen 4 or 25 changes nextScreen; any other
     * value leaves it as is.
     */
    void handleQuitInput() {
        int key = gameSystem.pollKey();
        dirtyFlags = 117440512;
        if (key == 13 || key == 4
                || key == 14 || key == 6) {
            inMenu = !inMenu;
            System.out.println(inMenu);
        }
        if (gameSystem.pendingKey == -6 || key == 5
                || key == 16) {
            gameSystem.pendingKey = 0;
            if (inMenu) {
                // With "是" highlighted, Integer.MIN_VALUE goes to sendKey instead of a screen
                // change.
                gameSystem.sendKey(Integer.MIN_VALUE, true);
            } else if (returnScreen == 4) {
                nextScreen = 4;
            } else if (returnScreen == 25) {
                nextScreen = 25;
            }
        }
        if (gameSystem.pendingKey == -7) {
            gameSystem.pendingKey = 0;
            if (returnScreen == 4) {
                nextScreen = 4;
            } else if (returnScreen == 25) {
                nextScreen = 25;
            }
        }
    }

    /**
     * The title is centred on screenWidth / 2 with anchor 17, and the answers use anchor 20 (TOP |
     * LEFT). The highlighted answer is drawn in 0xFF0000, the other in 0xFFFFFF.
     */
    void drawQuitDialog(Graphics graphics) {
        drawFrameBox(graphics, 90, 40, 0,
                30, 0);
        graphics.setColor(16777215);
        graphics.drawString("是否退出游戏？",
                screenWidth / 2, originY + 80, 17);
        if (inMenu) {
            graphics.setColor(16711680);
            graphics.drawString("是", originX + 30, originY + 96,
                    20);
            graphics.setColor(16777215);
            graphics.drawString("/", originX + 54, originY + 96,
                    20);
            graphics.drawString("否", originX + 70, originY + 96,
                    20);
        } else {
            graphics.setColor(16777215);
            graphics.drawString("是", originX + 30, originY + 96,
                    20);
            graphics.drawString("/", originX + 54, originY + 96,
                    20);
            graphics.setColor(16711680);
            graphics.drawString("否", originX + 70, originY + 96,
                    20);
        }
    }

    /**
     * listIndex stays within 0..helpTexts.length - 1. helpTexts needs at least one page, because
     * drawListScreen indexes helpTexts[listIndex].
     */
    void handleListInput() {
        int key = gameSystem.pollKey();
        dirtyFlags = 117440512;
        if ((key == 15 || key == 8)
                && listIndex < helpTexts.length - 1) {
            listIndex++;
        }
        if ((key == 12 || key == 2) && listIndex > 0) {
            listIndex--;
        }
        if (gameSystem.pendingKey == -7) {
            gameSystem.pendingKey = 0;
            nextScreen = returnScreen;
        }
    }

    void drawListScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, 20);
        drawFrameBox(graphics, 130, 124,
                0, 0, 0);
        graphics.setColor(16777215);
        // scroll arrows depending on the current page
        if (listIndex <= 0) {
            graphics.drawImage(sprites[15], originX + 115,
                    originY + 112, 24);
        } else if (listIndex > 0
                && listIndex < helpTexts.length - 1) {
            graphics.drawImage(sprites[18], originX + 115,
                    originY + 10, 24);
            graphics.drawImage(sprites[15], originX + 115,
                    originY + 112, 24);
        } else if (listIndex >= helpTexts.length - 1) {
            graphics.drawImage(sprites[18], originX + 115,
                    originY + 10, 24);
        }
        for (int i = 0; i < helpTexts[listIndex].length; i++) {
            graphics.drawString(helpTexts[listIndex][i],
                    originX + 4, originY + 6 + lineHeight * i,
                    20);
        }
    }

    void updateGameState() {
        // Waits 11 frames, then screen 11.
        if (screenState == 97) {
            animTick2++;
            if (animTick2 > 10) {
                animTick2 = 0;
                dirtyFlags = 117440512;
                nextScreen = 11;
                gameSystem.setSoftKeys(null, null);
            }
            return;
        }
        // There is no return after this branch, so the key check below still runs this frame. A
        // -6/5/16 press skips the 21-frame wait with the same attackBonus increment.
        if (screenState == 95) {
            animTick2++;
            if (animTick2 > 20) {
                animTick2 = 0;
                dirtyFlags = 117440512;
                attackBonus++;
                nextScreen = 10;
                gameSystem.setSoftKeys(commands[1], commands[8]);
            }
        } else {
            if (screenState == 92) {
                animTick2++;
                if (animTick2 > 20) {
                    animTick2 = 0;
                    // count up the quest entry, capped at 99
                    if (questStates[colorIndex][columnIndex
                            / 2] < 99) {
                        if (questStates[colorIndex][columnIndex
                                / 2] < 0) {
                            questStates[colorIndex][columnIndex
                                    / 2] = 1;
                        } else {
                            questStates[colorIndex][columnIndex
                                    / 2]++;
                        }
                    }
                    colorIndex = 0;
                    dirtyFlags = 117440512;
                    nextScreen = 10;
                    gameSystem.setSoftKeys(commands[1], commands[8]);
                    return;
                }
            } else {
                // Moves by itself after 21 frames; a -6/5/16 press does the same move at once.
                if (screenState == 88) {
                    animTick2++;
                    if (animTick2 > 20) {
                        dirtyFlags = 117440512;
                        // cameraY moves in 16-pixel steps within 16..112 (seven positions), and
                        // colPos follows it. Horizontal moves do the same with cameraX and
                        // cursorY. The equality tests need values on that grid: an off-grid value
                        // never matches and walks out of range. A jump between 16 and 112 is
                        // paired with a shift of 7 in bonusPoints or cellX. The key branch below
                        // repeats this block.
                        if (direction == 6) {
                            if (cameraY == 16) {
                                cameraY = 112;
                                colPos = 112;
                                bonusPoints += 7;
                            } else {
                                cameraY += 16;
                                colPos = cameraY;
                            }
                        }
                        if (direction == 0) {
                            if (cameraY == 112) {
                                cameraY = 16;
                                colPos = 16;
                                bonusPoints -= 7;
                            } else {
                                cameraY -= 16;
                                colPos = cameraY;
                            }
                        }
                        if (direction == 4) {
                            if (cameraX == 16) {
                                cameraX = 112;
                                cursorY = 112;
                                cellX -= 7;
                            } else {
                                cameraX -= 16;
                                cursorY = cameraX;
                            }
                        }
                        if (direction == 2) {
                            if (cameraX == 112) {
                                cameraX = 16;
                                cursorY = 16;
                                cellX += 7;
                            } else {
                                cameraX += 16;
                                cursorY = cameraX;
                            }
                        }
                        encounterBlocked = 0;
                        animTick2 = 0;
                        mode = 0;
                        nextScreen = 10;
                        gameSystem.setSoftKeys(commands[1], commands[8]);
                    }
                } else if (screenState == 89) {
                    dirtyFlags = 117440512;
                    // Steps one row per frame while that row's column 3 is below 40; otherwise it
                    // waits. Once animTick2 passes 8, every row is restored from column 1 and
                    // state 90 begins.
                    if (menuLayout[animTick2 - 1][3] < 40) {
                        animTick2++;
                        if (animTick2 > 8) {
                            screenState = 90;
                            animTick2 = 0;
                            for (int i = 0; i < 9; ++i) {
                                menuLayout[i][3] =
                                        menuLayout[i][1];
                            }
                            return;
                        }
                    }
                    return;
                } else {
                    if (screenState == 24) {
                        dirtyFlags = 117440512;
                        if (encounterBlocked == 1) {
                            // This is the same row walk as state 89 but with a threshold of 15.
                            // Afterwards encounterBlocked 2 takes over.
                            if (menuLayout[animTick2 - 1][3] < 15) {
                                animTick2++;
                                if (animTick2 > 8) {
                                    animTick2 = 0;
                                    encounterBlocked = 2;
                                    for (int i = 0; i < 9; ++i) {
                                        menuLayout[i][3] =
                                                menuLayout[i][1];
                                    }
                                    return;
                                }
                            }
                        } else {
                            // The step from 2 to 3 takes one frame. In mode 4 it instead starts a
                            // particle burst at state 79 with all three values at 0 and autoReturn
                            // false, so the fade begins rising.
                            if (encounterBlocked == 2) {
                                encounterBlocked = 3;
                                if (mode == 4) {
                                    encounterBlocked = 0;
                                    colorRed = 0;
                                    confirmChoice = 0;
                                    fadeRed = 0;
                                    autoReturn = false;
                                    // scatter particles with random velocities
                                    for (int j = 0; j < 20; ++j) {
                                        particles[j][0] =
                                                60;
                                        particles[j][1] =
                                                37;
                                        // (random.nextInt() >>> 1) clears the sign bit so % 6
                                        // gives 0..5; a plain % on a negative int would give
                                        // -5..0. After the coin-flip negation each value lies in
                                        // -5..5, with 0 twice as likely as any other value.
                                        particles[j][2] =
                                                (random.nextInt() >>> 1)
                                                % 6;
                                        if ((random.nextInt() >>> 1) % 2 == 1) {
                                            particles[j][2]
                                                    *= -1;
                                        }
                                        particles[j][3] =
                                                (random.nextInt() >>> 1)
                                                % 6;
                                        if ((random.nextInt() >>> 1) % 2 == 1) {
                                            particles[j][3]
                                                    *= -1;
                                        }
                                    }
                                    screenState = 79;
                                }
                                return;
                            }
                            // Entered with fadeRed 120 and animTick2 255. fadeRed drops 3 per
                            // frame to its floor of 38 (28 frames). Then animTick2 drops 16 per
                            // frame, taking 16 more frames to reach -1, after which the message
                            // sequence at 70 starts.
                            if (encounterBlocked == 7) {
                                fadeRed -= 3;
                                if (fadeRed < 38) {
                                    fadeRed = 38;
                                    animTick2 -= 16;
                                    if (animTick2 < 0) {
                                        animTick2 = 0;
                                        fadeRed = 120;
                                        confirmChoice = -20;
                                        encounterBlocked = 70;
                                    }
                                }
                                return;
                            } else {
                                if (encounterBlocked >= 70) {
                                    dirtyFlags = 117440512;
                                    if (encounterBlocked == 70) {
                                        // meterValue climbs by 5 to 70 (14 frames) before the line
                                        // grows. The test below groups as (first message and below
                                        // 40) or (later message and below 65), because && binds
                                        // tighter than ||. Growing by 3 from 0, the width stops at
                                        // 42 for the first message and at 66 for the rest.
                                        if (meterValue < 70) {
                                            meterValue += 5;
                                        } else if (messageIndex == 0
                                                && lineHalfWidth < 40
                                                || messageIndex != 0
                                                && lineHalfWidth < 65) {
                                            lineHalfWidth += 3;
                                        } else {
                                            encounterBlocked = 80;
                                        }
                                        return;
                                    } else if (encounterBlocked == 80) {
                                        encounterBlocked = 90;
                                        return;
                                    } else if (encounterBlocked == 90) {
                                        if (cycleCount == 0) {
                                            slideOffset += 4;
                                            // 15 frames, with 60 clamped to 58.
                                            if (slideOffset > 58) {
                                                slideOffset = 58;
                                                cycleCount = 1;
                                            }
                                        } else if (cycleCount == 1) {
                                            cycleCount = 2;
                                            for (int j = 0; j < 20; ++j) {
                                                particles[j][0] =
                                                        60;
                                                particles[j][1] =
                                                        60;
                                                particles[j][2] =
                                                        (random.nextInt() >>> 1)
                                                        % 6;
                                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                                    particles[j][2]
                                                            *= -1;
                                                }
                                                particles[j][3] =
                                                        (random.nextInt() >>> 1)
                                                        % 6;
                                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                                    particles[j][3]
                                                            *= -1;
                                                }
                                            }
                                        } else if (cycleCount == 2) {
                                            burstTicks++;
                                            // The burst holds for 21 frames before the next
                                            // message's fields are zeroed.
                                            if (burstTicks > 20) {
                                                encounterBlocked = 70;
                                                meterValue = 0;
                                                lineHalfWidth = 0;
                                                messageIndex++;
                                                burstTicks = 0;
                                                cycleCount = 0;
                                                slideOffset = 0;
                                                // Thirteen messages (indexes 0..12) each run the
                                                // meter, line, slide and burst. After the last one,
                                                // state 8 takes over.
                                                if (messageIndex == 13) {
                                                    messageIndex = 0;
                                                    encounterBlocked = 8;
                                                }
                                            }
                                        }
                                        return;
                                    }
                                } else if (encounterBlocked == 8) {
                                    // Second stage of state 8. The first stage (else branch)
                                    // lowers fadeRed by 3 to 54 and raises confirmChoice by 7 to
                                    // 38 (six steps, 42 clamped), then sets colorRed to 1. Here
                                    // fadeRed climbs by 10 until it passes 120, ending in state 9.
                                    if (colorRed == 1) {
                                        fadeRed += 10;
                                        if (fadeRed > 120) {
                                            clearScreen();
                                            encounterBlocked = 9;
                                            animTick2 = 0;
                                            colorRed = 0;
                                            confirmChoice = 0;
                                            fadeRed = 0;
                                        }
                                        return;
                                    } else {
                                        fadeRed -= 3;
                                        if (fadeRed < 54) {
                                            fadeRed = 54;
                                            confirmChoice += 7;
                                            if (confirmChoice > 38) {
                                                confirmChoice = 38;
                                                colorRed = 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (screenState == 79) {
                        dirtyFlags = 117440512;
                        // encounterBlocked 11 freezes this animation; the pendingKey -7 branch
                        // below acts only on this state.
                        if (encounterBlocked != 11) {
                            // fade in, hold, then fade out before the next step
                            if (!autoReturn) {
                                fadeRed += 20;
                                if (fadeRed > 255) {
                                    fadeRed = 255;
                                }
                                confirmChoice += 20;
                                if (confirmChoice > 255) {
                                    confirmChoice = 255;
                                }
                                if (encounterBlocked != 1
                                        && encounterBlocked != 10) {
                                    colorRed += 20;
                                    if (colorRed > 255) {
                                        colorRed = 255;
                                    }
                                }
                                if (fadeRed == 255 && confirmChoice == 255) {
                                    animTick2++;
                                    if (animTick2 > 20) {
                                        animTick2 = 0;
                                        autoReturn = true;
                                        // Moving 10 to 11 stops the animation and queues a
                                        // transition that keeps screenState 79. update2 then goes
                                        // to screen 20 with commands[7].
                                        if (encounterBlocked == 10) {
                                            encounterBlocked = 11;
                                            phase = 1;
                                            screenState = 79;
                                            nextScreen = 19;
                                            gameSystem.setSoftKeys(null, null);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                fadeRed -= 20;
                                if (fadeRed < 0) {
                                    fadeRed = 0;
                                }
                                confirmChoice -= 20;
                                if (confirmChoice < 0) {
                                    confirmChoice = 0;
                                }
                                colorRed -= 20;
                                if (colorRed < 0) {
                                    colorRed = 0;
                                }
                                if (fadeRed == 0 && confirmChoice == 0
                                        && colorRed == 0) {
                                    autoReturn = false;
                                    encounterBlocked++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Keys are polled after the timers, so a state changed above already reacts to a press in
        // the same frame.
        int key = gameSystem.pollKey();
        if (gameSystem.pendingKey == -6 || key == 5
                || key == 16) {
            gameSystem.pendingKey = 0;
            dirtyFlags = 117440512;
            if (screenState == 95) {
                attackBonus++;
                animTick2 = 0;
                nextScreen = 10;
                gameSystem.setSoftKeys(commands[1], commands[8]);
            } else {
                if (screenState == 92) {
                    animTick2 = 0;
                    if (questStates[colorIndex][columnIndex
                            / 2] < 99) {
                        if (questStates[colorIndex][columnIndex
                                / 2] < 0) {
                            questStates[colorIndex][columnIndex
                                    / 2] = 1;
                        } else {
                            questStates[colorIndex][columnIndex
                                    / 2]++;
                        }
                    }
                    colorIndex = 0;
                    nextScreen = 10;
                    gameSystem.setSoftKeys(commands[1], commands[8]);
                } else if (screenState == 90) {
                    setPendingAction(18, 1, 0);
                    // In mode 4 each press advances encounterBlocked and stays here until it
                    // passes 6. In mode 3 presses count only while acceptedState is 2, and
                    // reaching 6 sets acceptedState 3.
                    if (mode == 4 && encounterBlocked <= 6) {
                        ++encounterBlocked;
                        return;
                    } else {
                        if (mode == 3 && encounterBlocked < 6) {
                            if (acceptedState == 2) {
                                ++encounterBlocked;
                                if (encounterBlocked == 6) {
                                    acceptedState = 3;
                                }
                            }
                            return;
                        }
                        encounterBlocked = 0;
                        nextScreen = 11;
                        gameSystem.setSoftKeys(null, null);
                        if (mode == 4) {
                            setPendingState(6, -1, 0);
                        }
                    }
                } else if (screenState == 88) {
                    setPendingAction(18, 1, 0);
                    if (direction == 6) {
                        if (cameraY == 16) {
                            cameraY = 112;
                            colPos = 112;
                            bonusPoints += 7;
                        } else {
                            cameraY += 16;
                            colPos = cameraY;
                        }
                    }
                    if (direction == 0) {
                        if (cameraY == 112) {
                            cameraY = 16;
                            colPos = 16;
                            bonusPoints -= 7;
                        } else {
                            cameraY -= 16;
                            colPos = cameraY;
                        }
                    }
                    if (direction == 4) {
                        if (cameraX == 16) {
                            cameraX = 112;
                            cursorY = 112;
                            cellX -= 7;
                        } else {
                            cameraX -= 16;
                            cursorY = cameraX;
                        }
                    }
                    if (direction == 2) {
                        if (cameraX == 112) {
                            cameraX = 16;
                            cursorY = 16;
                            cellX += 7;
                        } else {
                            cameraX += 16;
                            cursorY = cameraX;
                        }
                    }
                    encounterBlocked = 0;
                    animTick2 = 0;
                    mode = 0;
                    nextScreen = 10;
                    gameSystem.setSoftKeys(commands[1], commands[8]);
                } else {
                    if (screenState == 86) {
                        setPendingAction(18, 1, 0);
                        // Three presses (0, 1, 2) are needed to leave. Mode 2 with day above 0
                        // continues at state 85 on the same screen.
                        ++encounterBlocked;
                        if (encounterBlocked > 2) {
                            encounterBlocked = 0;
                            if (mode == 2 && day > 0) {
                                screenState = 85;
                            } else {
                                nextScreen = 18;
                                gameSystem.setSoftKeys(commands[5], commands[8]);
                                setPendingState(8, -1, 0);
                            }
                        }
                    } else if (screenState == 85) {
                        setPendingAction(18, 1, 0);
                        if (day == 6 && bonusCount != 0) {
                            nextScreen = 10;
                            gameSystem.setSoftKeys(commands[1], commands[8]);
                        } else {
                            // On day 6 with bonusCount 0, the first press only sets
                            // encounterBlocked to 1; the second moves on to screen 18.
                            if (day == 6 && bonusCount == 0
                                    && encounterBlocked == 0) {
                                encounterBlocked = 1;
                                return;
                            }
                            nextScreen = 18;
                            gameSystem.setSoftKeys(commands[5], commands[8]);
                            setPendingState(8, -1, 0);
                        }
                    } else if (screenState == 84) {
                        setPendingAction(18, 1, 0);
                        // update2 routes screenState 18 to screen 21 when the bars close.
                        phase = 1;
                        screenState = 18;
                        nextScreen = 19;
                        gameSystem.setSoftKeys(null, null);
                    } else if (screenState == 24) {
                        setPendingAction(18, 1, 0);
                        // Presses advance encounterBlocked only at 0, 3..6 and 9..21. The values
                        // 1, 2, 7, 8 and 70..90 are stepped by the timer code above.
                        if (encounterBlocked == 0
                                || encounterBlocked >= 3
                                && encounterBlocked < 7
                                || encounterBlocked >= 9
                                && encounterBlocked < 14
                                || encounterBlocked >= 14
                                && encounterBlocked < 22) {
                            if (encounterBlocked == 6 && autoReset) {
                                gridDirty = false;
                            }
                            ++encounterBlocked;
                            if (encounterBlocked == 1) {
                                // encounterBlocked 1 drives the menuLayout[animTick2 - 1] row
                                // walk, so the counter starts at 1.
                                animTick2 = 1;
                            }
                            // Reaching 7 or 14 queues a transition that comes back to state 24.
                            if (encounterBlocked == 7
                                    || encounterBlocked == 14) {
                                phase = 1;
                                screenState = 24;
                                nextScreen = 19;
                                gameSystem.setSoftKeys(null, null);
                                return;
                            }
                        } else if (encounterBlocked == 14) {
                            animTick2 -= 15;
                            if (animTick2 < 0) {
                                encounterBlocked = 14;
                                animTick2 = 0;
                            }
                        } else if (encounterBlocked == 22) {
                            acceptedState = 2;
                            if (autoReset) {
                                gridDirty = false;
                            }
                            phase = 1;
                            screenState = 24;
                            nextScreen = 19;
                            gameSystem.setSoftKeys(null, null);
                        }
                    }
                }
            }
        }
        if (gameSystem.pendingKey == -7) {
            gameSystem.pendingKey = 0;
            dirtyFlags = 117440512;
            // back to the title: reset all progress to a new game
            if (screenState == 79 && encounterBlocked == 11) {
                clearScreen();
                acceptedState = 0;
                rankIndex = 0;
                bonusCount = 0;
                day = 0;
                colorRed = 0;
                encounterBlocked = 0;
                animTick2 = 0;
                confirmChoice = 0;
                fadeRed = 0;
                lastDayIndex = 6;
                bonusRound = false;
                bossDefeated = false;
                resetPlayer();
                elementIndex = 0;
                animTicks = 0;
                effectTicks = 0;
                for (int i = 0; i < 9; ++i) {
                    menuLayout[i][3] = menuLayout[i][1];
                }
                // stats1 and stats2 are the same array as playerStats, so their writes set indexes
                // 1 and 3. Together these restore the field's initial values.
                playerStats[0] = 1;
                int[] stats1 = playerStats;
                playerStats[2] = 50;
                stats1[1] = 50;
                int[] stats2 = playerStats;
                playerStats[4] = 30;
                stats2[3] = 30;
                playerStats[5] = 30;
                playerStats[6] = 15;
                playerStats[7] = 0;
                // Rows 0..5, columns 0..9 become -1, which the quest count treats as empty. Then
                // slot 0 of rows 0, 1 and 2 gets 5.
                for (int i = 0; i < 6; ++i) {
                    for (int j = 0; j < 10; ++j) {
                        questStates[i][j] = -1;
                    }
                }
                byte[] row0 = questStates[0];
                byte[] row1 = questStates[1];
                questStates[2][0] = 5;
                row1[0] = 5;
                row0[0] = 5;
                animPhase = 0;
                gridDirty = false;
                if (autoReset) {
                    gridDirty = false;
                }
                nextScreen = 4;
                gameSystem.setSoftKeys(commands[8], null);
                clearScreen();
            }
        }
    }
}
