import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏主界面: 迷宫行走、格子事件判定与地图绘制
public class GameScreen extends Screen
{
    Image background;
    static int nextScreen;
    private int dirtyFlags;

    private int originX;
    private int originY;
    private int charWidth;
    private Image[] sprites;
    private AnimFrame[] effects;
    private Command[] commands;
    private int delayTimer;
    private boolean autoReset = true;
    private Random random;
    private static int encounterBlocked;
    private static int screenState;
    private static int animTick2;
    private static int choiceIndex;
    /**
     * Colours in 0xRRGGBB; the task label uses palette[k].
     */
    private static final int[] palette = {
            16777215, 16711680, 65535, 65408, 16776960, 16744512, 33023
    };
    private static final String[] elementNames = {
            "月", "火", "水", "木", "金", "土", "日"
    };
    private static int day;
    private static int bonusCount;
    private static boolean gridDirty = false;
    private static int baseTile = 0;
    /**
     * The view is a 9x9 window of this board at row bonusPoints, column cellX.
     */
    private static int[][] board = new int[30][30];
    private static int cameraX;
    private static int cameraY;
    private static int cursorY;
    private static int colPos;
    private static int direction;
    private static int animFrame;
    private static int frameCounter;
    private static boolean isLoaded = false;
    private static int cellX;
    private static int bonusPoints;
    private static int offsetX;
    private static int offsetY;
    private static boolean atBorder = false;
    private static int floor;
    private static int mode;
    private static int flipState = 0;
    private static int attackBonus = 0;
    private static boolean isBattleOver = false;
    private static int enemyHealth;
    private static int idleStart;
    private static boolean idleTimedOut = false;
    private static int phase = 0;
    private static int[] playerStats = {
            1, 50, 50, 30, 30, 30, 15, 0
    };
    private static int nextState = 0;
    private static boolean bossDefeated = false;
    private static boolean eventFlag = false;
    private static int[][] entryTable = new int[20][4];
    private static int selectedItem = 0;
    private static int effectTicks = 0;
    int subState = 0;
    private static int[] memory = new int[5];
    private static int[][] memoryPos = new int[10][2];
    private static int delayTicks;


    // 根据玩家所在格子的图块触发对应事件
    boolean checkTileEvent() {
        if (board[bonusPoints + cameraY / 16][cellX + cameraX / 16] == 72) {
            setPendingAction(13, 1, 0);
            isLoaded = false;
            isBattleOver = false;
            board[bonusPoints + cameraY / 16][cellX + cameraX / 16] = 0;
            screenState = 95;
            dirtyFlags = 117440512;
            nextScreen = 20;
            gameSystem.setCommands(null, null);
            return true;
        }
        // mode picks the next state: 1 gives 8, 2 gives 9, 3 gives 7, 4 gives 10. The checks below
        // run in order, and later ones overwrite mode and nextState.
        if (board[bonusPoints + cameraY / 16][cellX + cameraX / 16] == 39) {
            dirtyFlags = 117440512;
            isLoaded = false;
            isBattleOver = false;
            if (floor == choiceIndex + 1 && choiceIndex != 6) {
                if ((day) <= choiceIndex) {
                    if (choiceIndex == 0) {
                        // For choiceIndex 0 the gate reads questStates[4][0]; other indices read
                        // questStates[choiceIndex][choiceIndex]. A negative value blocks.
                        if (questStates[4][0] < 0) {
                            encounterBlocked = 1;
                        } else {
                            mode = day == 7 ? 3 : 2;
                            nextState = mode == 2 ? 9 : 7;
                        }
                    } else if (questStates[choiceIndex][choiceIndex] < 0) {
                        encounterBlocked = 1;
                    } else {
                        mode = day == 7 ? 3 : 2;
                        nextState = mode == 2 ? 9 : 7;
                    }
                } else {
                    mode = day == 7 ? 3 : 1;
                    nextState = mode == 3 ? 7 : 8;
                }
            } else {
                mode = 1;
                nextState = 8;
            }

            // On choiceIndex 6, odd floors gate on questStates[floor / 2 + 1][7], e.g. floor 5
            // reads row 3. Floor 9 is odd, so this gate runs before the floor-9 overrides, and a
            // block set here still wins below.
            if (choiceIndex == 6 && floor % 2 == 1) {
                if (questStates[floor / 2 + 1][7] < 0) {
                    encounterBlocked = 1;
                } else {
                    mode = 1;
                    nextState = 8;
                }
            }

            if (choiceIndex == 6 && day == 6 && floor == 9) {
                mode = 2;
                nextState = 9;
            }

            if (choiceIndex == 6 && day == 7 && floor == 9) {
                mode = 4;
                nextState = 10;
            }

            // encounterBlocked is static and this method never clears it; when set, play goes to
            // screenState 88 instead of the fight.
            if (encounterBlocked > 0) {
                screenState = 88;
                nextScreen = 20;
                gameSystem.setCommands(null, null);
                return true;
            }
            initEnemy();
            phase = 0;
            screenState = 11;
            nextScreen = 19;
            gameSystem.setCommands(null, null);
            if (autoReset) {
                gridDirty = false;
            }
            return true;
        }
        if (board[bonusPoints + cameraY / 16][cellX + cameraX / 16] == 71) {
            clearScreen();
            isLoaded = false;
            isBattleOver = false;
            phase = 1;
            screenState = 96;
            dirtyFlags = 117440512;
            nextScreen = 19;
            gameSystem.setCommands(null, null);
            if (autoReset) {
                gridDirty = false;
            }
            return true;
        }
        if (board[bonusPoints + cameraY / 16][cellX + cameraX / 16] >= 49 && board[bonusPoints + cameraY / 16][cellX + cameraX / 16] <= 54) {
            setPendingAction(13, 1, 0);
            // Tiles 49..54 map to selectedItem 0..5.
            selectedItem = board[bonusPoints + cameraY / 16][cellX + cameraX / 16] - 49;
            board[bonusPoints + cameraY / 16][cellX + cameraX / 16] = 0;
            isLoaded = false;
            isBattleOver = false;
            screenState = 92;
            dirtyFlags = 117440512;
            nextScreen = 20;
            gameSystem.setCommands(null, null);
            return true;
        }
        return false;
    }

    void resetPlayer2() {
        cameraX = 64;
        cameraY = 80;
        cursorY = 64;
        colPos = 80;
        // nextInt() >>> 1 is non-negative, so block is 0..3 and cellX is page 0, 7, 14 or 21.
        byte block = (byte) ((random.nextInt() >>> 1) % 4);
        direction = 6;
        cellX = 7 * block;
        bonusPoints = 21;
        // The player starts at view pixel (64, 80) with origin row 21, i.e. board row 26. That
        // tile is cleared, so checkTileEvent finds nothing there.
        board[bonusPoints + cameraY / 16][cellX + cameraX / 16] = 0;
        offsetX = 0;
        offsetY = 0;
        isLoaded = false;
        atBorder = false;
    }

    boolean rollEncounter() {
        if (checkTileEvent()) {
            return true;
        }

        // The chance in percent is effectTicks / 5 with integer division: 0 for the first 5 quiet
        // steps, 10 after 50. nextInt() >>> 1 is non-negative, so the draw is 0..99 and fits the
        // byte cast.
        if ((byte) ((random.nextInt() >>> 1) % 100) < (1 * (effectTicks)) / 5) {
            isLoaded = false;
            isBattleOver = false;
            mode = 0;
            initEnemy();
            screenState = 11;
            dirtyFlags = 117440512;
            nextScreen = 19;
            gameSystem.setCommands(null, null);
            if (autoReset) {
                gridDirty = false;
            }
            return true;
        }
        // effectTicks grows by one per step without a fight, so the chance keeps rising. Every
        // fourth such step restores playerStats[3] by day + 1, capped at playerStats[4].
        effectTicks++;
        if (effectTicks % 4 == 0) {
            playerStats[3] = playerStats[3] + day + 1;
            if (playerStats[3] > playerStats[4]) {
                playerStats[3] = playerStats[4];
            }
        }
        return false;
    }

    void updateFrame() {
        // State 93 is the floor-exit message. With mode 2 and no block, the pass text shows for 21
        // frames; then encounterBlocked is set, the return text shows for another 21 frames, and
        // play moves to screenState 10.
        if (screenState == 93) {
            dirtyFlags = 117440512;
            if (mode == 2 && encounterBlocked == 0) {
                animTick2++;

                if (animTick2 > 20) {
                    animTick2 = 0;
                    encounterBlocked = 1;
                }
            } else {
                animTick2++;

                if (animTick2 > 20) {
                    clearScreen();
                    animTick2 = 0;
                    encounterBlocked = 0;
                    phase = 1;
                    screenState = 10;
                    nextScreen = 19;
                    gameSystem.setCommands(null, null);
                }
            }
            return;
        }

        // Walking continues unless mode is 2 or 3, or mode is 1 on floor choiceIndex + 1 with
        // bossDefeated and choiceIndex not 6. Those cases fall through to state 93 at the end.
        if (mode != 2 && mode != 3 && (floor != 1 + choiceIndex || !bossDefeated || mode != 1 || choiceIndex == 6)) {
            // On choiceIndex 6 and odd floors below 9, this fires while bonusCount is at most
            // floor / 2, and each visit raises bonusCount. Example: floor 5 allows it while
            // bonusCount <= 2.
            if (choiceIndex == 6 && mode == 1 && floor % 2 == 1 && floor != 9 && day != 7 && bonusCount <= floor / 2) {
                mode = 0;
                bonusCount++;
                dirtyFlags = 117440512;
                screenState = 85;
                nextScreen = 20;
                gameSystem.setCommands(null, null);
                return;
            }

            // When standing still, the second count starts on the first idle frame. idleTimedOut
            // turns on once the difference exceeds 1; enemyHealth holds the current second here.
            // Any move key resets idleStart.
            if (!isLoaded) {
                if (!idleTimedOut && idleStart == 0) {
                    idleStart = (int) (System.currentTimeMillis() / 1000);
                } else {
                    enemyHealth = (int) (System.currentTimeMillis() / 1000);
                    if (enemyHealth - idleStart > 1) {
                        idleTimedOut = true;
                    }
                }
            } else {
                idleTimedOut = false;
            }

            if (!GameUtil.isEnabled(0)) {
                setPendingState(5, -1, 0);
            }

            // animFrame flips between 0 and 1 every third frame. The walk sprite is 61 + direction
            // + animFrame, so each direction (0, 2, 4, 6) owns two frames.
            frameCounter++;
            if (frameCounter > 2) {
                frameCounter = 0;
                animFrame = 1 - animFrame;
            }

            // flipState is set when a step ends. The tile check and encounter roll run one frame
            // later, before any new movement.
            if (flipState == 1) {
                if (rollEncounter()) {
                    return;
                }
                flipState = 0;
            }

            // At rest the window origin is 0, 7, 14 or 21. The 9-tile window from origin 21 ends
            // at index 29, so it always fits the 30x30 board, and neighbouring pages share two
            // tiles.
            if (atBorder) {
                dirtyFlags = 117440512;

                // Paging up takes two frames. Each frame moves the window origin up 3 rows while
                // cameraY grows by 48 px (3 tiles), so the player's board tile stays the same.
                // When the origin reaches 1, 8 or 15, the extra decrement leaves it on 0, 7 or 14
                // with cameraY at 112, one tile above the start. Example: origin 21, cameraY 16
                // (row 22), then 18/64, then 15/112, then 14/112 (row 21).
                if (direction == 6) {
                    cameraY += 48;
                    colPos = 112;
                    bonusPoints -= 3;
                    if (bonusPoints == 1 || bonusPoints == 8 || bonusPoints == 15) {
                        bonusPoints--;
                        atBorder = false;
                        if (!GameSystem.keyHeld) {
                            isLoaded = false;
                            isBattleOver = false;
                        }
                        flipState = 1;
                    }
                }

                // Paging down mirrors paging up. Origin 0, 7 or 14 steps +3, +3, +1 to 7, 14 or 21
                // while cameraY goes 112, 64, 16, ending one tile below the start.
                if (direction == 0) {
                    cameraY -= 48;
                    colPos = 16;
                    bonusPoints += 3;
                    if (bonusPoints == 6 || bonusPoints == 13 || bonusPoints == 20) {
                        bonusPoints++;
                        atBorder = false;
                        if (!GameSystem.keyHeld) {
                            isLoaded = false;
                            isBattleOver = false;
                        }
                        flipState = 1;
                    }
                }

                // Same paging horizontally. Direction 4 walks toward larger cameraX, direction 2
                // toward smaller.
                if (direction == 4) {
                    cameraX -= 48;
                    cursorY = 16;
                    cellX += 3;
                    if (cellX == 6 || cellX == 13 || cellX == 20) {
                        cellX++;
                        atBorder = false;
                        if (!GameSystem.keyHeld) {
                            isLoaded = false;
                            isBattleOver = false;
                        }
                        flipState = 1;
                    }
                }

                if (direction == 2) {
                    cameraX += 48;
                    cursorY = 112;
                    cellX -= 3;
                    if (cellX == 1 || cellX == 8 || cellX == 15) {
                        cellX--;
                        atBorder = false;
                        if (!GameSystem.keyHeld) {
                            isLoaded = false;
                            isBattleOver = false;
                        }
                        flipState = 1;
                    }
                }
                return;
            }

            // isLoaded marks a walk in progress. A new direction is read only between tiles (both
            // offsets 0), so a step never turns midway.
            if (isLoaded) {
                if (offsetY != 0 || offsetX != 0) {
                    ;
                } else {
                    direction = gameSystem.getMoveState();
                }

                if (direction == 6) {
                    // Tiles baseTile..baseTile+2 stop the walk. The neighbour is tested before the
                    // edge, so a blocked tile at the view edge never triggers paging.
                    if (board[bonusPoints + (cameraY - 16) / 16][cellX + cameraX / 16] >= baseTile && board[bonusPoints + (cameraY - 16) / 16][cellX + cameraX / 16] <= baseTile + 2) {
                        isLoaded = false;
                        return;
                    }
                    // cameraY 16 is the top walkable row of the view; going further pages the
                    // window instead.
                    if (cameraY == 16) {
                        atBorder = true;
                        return;
                    }

                    // cursorY/colPos point at the tile being entered so the paint pass redraws its
                    // floor. A step is 4 px per frame, 4 frames per 16-px tile; at the end the
                    // offset folds into cameraY.
                    cursorY = cameraX;
                    colPos = cameraY - 16;
                    offsetY = offsetY - 4;
                    if (offsetY == -16) {
                        cameraY = cameraY + offsetY;
                        offsetY = 0;
                        cursorY = cameraX;
                        colPos = cameraY;
                        // With the key still held the walk continues into the next tile; otherwise
                        // it stops and the forced full redraw is cancelled.
                        if (!GameSystem.keyHeld) {
                            isLoaded = false;
                            isBattleOver = false;
                        }
                        flipState = 1;
                    }
                }

                if (direction == 0) {
                    if (board[bonusPoints + (cameraY + 16) / 16][cellX + cameraX / 16] >= baseTile && board[bonusPoints + (cameraY + 16) / 16][cellX + cameraX / 16] <= baseTile + 2) {
                        isLoaded = false;
                        return;
                    }
                    if (cameraY == 112) {
                        atBorder = true;
                        return;
                    }

                    cursorY = cameraX;
                    colPos = cameraY + 16;
                    offsetY = offsetY + 4;
                    if (offsetY == 16) {
                        cameraY = cameraY + offsetY;
                        offsetY = 0;
                        cursorY = cameraX;
                        colPos = cameraY;
                        if (!GameSystem.keyHeld) {
                            isLoaded = false;
                            isBattleOver = false;
                        }
                        flipState = 1;
                    }
                }

                if (direction == 4) {
                    if (board[bonusPoints + cameraY / 16][cellX + (cameraX + 16) / 16] >= baseTile && board[bonusPoints + cameraY / 16][cellX + (cameraX + 16) / 16] <= baseTile + 2) {
                        isLoaded = false;
                        return;
                    }
                    if (cameraX == 112) {
                        atBorder = true;
                        return;
                    }

                    cursorY = cameraX + 16;
                    colPos = cameraY;
                    offsetX = offsetX + 4;
                    if (offsetX == 16) {
                        cameraX = cameraX + offsetX;
                        offsetX = 0;
                        cursorY = cameraX;
                        colPos = cameraY;
                        if (!GameSystem.keyHeld) {
                            isLoaded = false;
                            isBattleOver = false;
                        }
                        flipState = 1;
                    }
                }

                if (direction == 2) {
                    if (board[bonusPoints + cameraY / 16][cellX + (cameraX - 16) / 16] >= baseTile && board[bonusPoints + cameraY / 16][cellX + (cameraX - 16) / 16] <= baseTile + 2) {
                        isLoaded = false;
                        return;
                    }
                    if (cameraX == 16) {
                        atBorder = true;
                        return;
                    }

                    cursorY = cameraX - 16;
                    colPos = cameraY;
                    offsetX = offsetX - 4;
                    if (offsetX == -16) {
                        cameraX = cameraX + offsetX;
                        offsetX = 0;
                        cursorY = cameraX;
                        colPos = cameraY;
                        if (!GameSystem.keyHeld) {
                            isLoaded = false;
                            isBattleOver = false;
                        }
                        flipState = 1;
                    }
                }
            }

            // Only the player layer (bit 1) is repainted here. Mid-step frames return before any
            // key is polled.
            dirtyFlags = 1;
            gameSystem.repaintNow();
            if (isLoaded) {
                return;
            }

            int key = gameSystem.pollKey();
            // lastKey is zeroed so each soft-key press is handled once.
            if ((gameSystem.lastKey == -6)) {
                gameSystem.lastKey = 0;
                dirtyFlags = 117440512;
                setPendingAction(18, 1, 0);
                nextScreen = 12;
                gameSystem.setCommands(commands[2], commands[5]);
            }
            if ((gameSystem.lastKey == -7)) {
                gameSystem.lastKey = 0;
                dirtyFlags = 117440512;
                setPendingAction(18, 1, 0);
                nextScreen = 25;
                delayTicks = 10;
                gameSystem.setCommands(commands[2], null);
            }
            // Each direction takes two key codes. Setting isBattleOver forces one full map redraw.
            if (key == 12 || key == 2) {
                direction = 6;
                isLoaded = true;
                isBattleOver = true;
                idleStart = 0;
            }
            if (key == 15 || key == 8) {
                direction = 0;
                isLoaded = true;
                isBattleOver = true;
                idleStart = 0;
            }
            if (key == 14 || key == 6) {
                direction = 4;
                isLoaded = true;
                isBattleOver = true;
                idleStart = 0;
            }
            if (key == 13 || key == 4) {
                direction = 2;
                isLoaded = true;
                isBattleOver = true;
                idleStart = 0;
            }

            return;
        }

        // Reached for mode 2 or 3 or the boss-defeated exit: switches to state 93 and clears the
        // idle flag.
        clearScreen();
        dirtyFlags = 117440512;
        screenState = 93;
        gameSystem.setCommands(null, null);
        idleTimedOut = false;
    }

    void paint3(Graphics graphics) {
        // 117440512 sets bits 24 to 26, and 33554432 is bit 25. Either that bit or isBattleOver
        // redraws the whole 9x9 window.
        if ((dirtyFlags & 33554432) != 0 || isBattleOver) {
            isBattleOver = false;
            fillBackground(graphics, 0);
            for (int i = bonusPoints; i < 9 + bonusPoints; i++) {
                for (int j = cellX; j < 9 + cellX; j++) {
                    // Tiles sit at a 16-px pitch shifted by -12, -8. The 120x128 viewport
                    // therefore shows 7 full tiles, with 4-px slivers left and right and 8-px
                    // slivers top and bottom. Anchor 20 is TOP | LEFT.
                    graphics.drawImage(sprites[41 + choiceIndex], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                    if (board[i][j] == 0) {
                        continue;
                    }
                    // Every tile from 49 up except 71 draws as sprite 72, so items and tile 72
                    // look the same.
                    if (board[i][j] >= 49 && board[i][j] != 71) {
                        graphics.drawImage(sprites[72], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                        continue;
                    }
                    if (board[i][j] == 39) {
                        if (floor == 1 + choiceIndex && day >= 7 && choiceIndex != 6) {
                            graphics.drawImage(sprites[board[i][j] + 1], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                        } else {
                            graphics.drawImage(sprites[board[i][j]], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                        }
                    } else {
                        graphics.drawImage(sprites[board[i][j]], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                    }
                }
            }

            // The four black strips mask everything outside originX..originX+120 by
            // originY..originY+128. They must come after the tiles, because edge tiles overflow
            // the viewport. Setting bit 1 then makes the player layer draw too.
            graphics.setColor(0);
            graphics.fillRect(0, 0, originX, originY * 2 + 128);
            graphics.fillRect(originX, 0, 120, originY);
            graphics.fillRect(originX + 120, 0, originX, originY * 2 + 128);
            graphics.fillRect(originX, originY + 128, 120, originY);
            dirtyFlags |= 1;
        }

        if ((dirtyFlags & 1) != 0) {
            // Player layer order: floor at cursorY/colPos, the left-behind tile via drawStep, the
            // walker with its sub-tile offset, the mask again for overflow, then the background
            // image on top.
            graphics.drawImage(sprites[41 + choiceIndex], originX + cursorY - 12, originY + colPos - 8, 20);
            drawStep(graphics, direction);
            graphics.drawImage(sprites[61 + direction + animFrame], originX + cameraX + offsetX - 12, originY + cameraY + offsetY - 8, 20);
            graphics.setColor(0);
            graphics.fillRect(0, 0, originX, originY * 2 + 128);
            graphics.fillRect(originX, 0, 120, originY);
            graphics.fillRect(originX + 120, 0, originX, originY * 2 + 128);
            graphics.fillRect(originX, originY + 128, 120, originY);
            graphics.drawImage(background, 0, 0, 20);
            if (screenState == 93) {
                // Anchor 17 is TOP | HCENTER, so the text centres on originX + 60, the middle of
                // the viewport.
                drawFrameBox(graphics, 116, 40, 0, 5, 0);
                if (mode == 2) {
                    if (encounterBlocked == 0) {
                        graphics.setColor(16777215);
                        graphics.drawString(elementNames[choiceIndex] + "的课题", originX + 60, originY + 54, 17);
                        graphics.drawString("给予合格!!", originX + 60, originY + 70, 17);
                    } else {
                        graphics.setColor(16777215);
                        graphics.drawString("返回", originX + 60, originY + 54, 17);
                        graphics.drawString("宾馆", originX + 60, originY + 70, 17);
                    }
                    graphics.drawImage(sprites[37], originX + 95, originY + 25, 20);
                } else {
                    graphics.setColor(16777215);
                    graphics.drawString("返回", originX + 60, originY + 54, 17);
                    graphics.drawString("宾馆", originX + 60, originY + 70, 17);
                    graphics.drawImage(sprites[37], originX + 95, originY + 25, 20);
                }
            }
        }

        // Each label is drawn twice, the second copy in 0x222222 one pixel right and down. floor
        // is shown 1-based.
        graphics.setColor(65280);
        graphics.drawString("第" + (floor + 1) + "层", 130, 8, 20);
        graphics.setColor(2236962);
        graphics.drawString("第" + (floor + 1) + "层", 131, 9, 20);
        graphics.drawImage(sprites[73], 100, 8, 20);
        graphics.setColor(16776960);
        graphics.drawString("x" + attackBonus, 114, 8, 20);
        graphics.setColor(2236962);
        graphics.drawString("x" + (attackBonus), 115, 9, 20);
        graphics.setColor(65280);
        graphics.drawString("命/" + (playerStats[1]) + " 魔/" + (playerStats[3]), 13, 8, 20);
        graphics.setColor(2236962);
        graphics.drawString("命/" + (playerStats[1]) + " 魔/" + (playerStats[3]), 14, 9, 20);
        if (mode == 2 || day >= 8) {
            return;
        }

        // The task name is spellNamesByElement[k][l]. Day 0 uses [4][0], days 1..5 use [day][day],
        // day 6 uses [bonusCount + 1][7], and day 7 shows fixed text.
        int k = 0;
        int l = 0;
        if (day == 0) {
            k = 4;
        } else if (day > 0 && day < 6) {
            l = k = day;
        } else {
            k = bonusCount + 1;
            l = 7;
        }
        if (day > 6) {
            graphics.setColor(16711935);
            graphics.drawString("课题: 究级魔法!", originX + 60, originY + 111 + 26, 17);
            graphics.setColor(2236962);
            graphics.drawString("课题: 究级魔法!", originX + 61, originY + 111 + 27, 17);
        } else {
            // The width is 6 characters for the prefix plus the name length, centred on originX +
            // 60. Example: name length 4, charWidth 12 gives 10 characters, starting at originX
            // with the name at originX + 72.
            int i1 = 6 + spellNamesByElement[k][l].length();
            graphics.setColor(16711935);
            graphics.drawString("课题: ", originX + 60 - i1 * charWidth / 2, originY + 111 + 26, 20);
            graphics.setColor(2236962);
            graphics.drawString("课题: ", originX + 61 - i1 * charWidth / 2, originY + 111 + 27, 20);
            graphics.setColor(palette[k]);
            graphics.drawString(spellNamesByElement[k][l], originX + 60 - i1 * charWidth / 2 + charWidth * 6, originY + 111 + 26, 20);
            graphics.setColor(2236962);
            graphics.drawString(spellNamesByElement[k][l], originX + 61 - i1 * charWidth / 2 + charWidth * 6, originY + 111 + 27, 20);
        }
    }

    /**
     * Redraws the tile one step opposite to dir from cursorY/colPos, with its content. Offsets: 6
     * gives +16 y, 0 gives -16 y, 4 gives -16 x, 2 gives +16 x.
     */
    void drawStep(Graphics graphics, int dir) {
        int i = 0;
        int j = 0;
        if (dir == 6) {
            j = 16;
            i = 0;
        }

        if (dir == 0) {
            j = -16;
            i = 0;
        }

        if (dir == 4) {
            i = -16;
            j = 0;
        }

        if (dir == 2) {
            i = 16;
            j = 0;
        }

        // Blocking tiles are never walked over, so they keep what the full pass drew.
        if (board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16] == baseTile || board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16] == baseTile + 1
                || board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16] == baseTile + 2) {
            return;
        }

        graphics.drawImage(sprites[41 + choiceIndex], originX + cursorY - 12 + i, originY + colPos - 8 + j, 20);
        if (board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16] == 0) {
            return;
        }

        if (board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16] == 39) {
            if (floor == 1 + choiceIndex && day >= 7) {
                graphics.drawImage(sprites[board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16] + 1], originX + cursorY - 12 + i, originY + colPos - 8 + j, 20);
            } else {
                graphics.drawImage(sprites[board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16]], originX + cursorY - 12 + i, originY + colPos - 8 + j, 20);
            }
        } else if (board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16] >= 49 && board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16] != 71) {
            graphics.drawImage(sprites[72], originX + cursorY - 12 + i, originY + colPos - 8 + j, 20);
        } else if (board[bonusPoints + (colPos + j) / 16][cellX + (cursorY + i) / 16] == 71) {
            graphics.drawImage(sprites[71], originX + cursorY - 12 + i, originY + colPos - 8 + j, 20);
        }
    }

    /**
     * Draws the full map and the player layer in one pass, with no dirty-flag checks.
     */
    void paintScene(Graphics graphics) {
        for (int i = bonusPoints; i < 9 + bonusPoints; i++) {
            for (int j = cellX; j < 9 + cellX; j++) {
                graphics.drawImage(sprites[41 + choiceIndex], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                if (board[i][j] == 0) {
                    continue;
                }
                if (board[i][j] >= 49 && board[i][j] != 71) {
                    graphics.drawImage(sprites[72], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                    continue;
                }
                if (board[i][j] == 39) {
                    if (floor == 1 + choiceIndex && day >= 7) {
                        graphics.drawImage(sprites[board[i][j] + 1], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                    } else {
                        graphics.drawImage(sprites[board[i][j]], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                    }
                } else {
                    graphics.drawImage(sprites[board[i][j]], originX + (j - cellX) * 16 - 12, originY + (i - bonusPoints) * 16 - 8, 20);
                }
            }
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, originX, originY * 2 + 128);
        graphics.fillRect(originX, 0, 120, originY);
        graphics.fillRect(originX + 120, 0, originX, originY * 2 + 128);
        graphics.fillRect(originX, originY + 128, 120, originY);
        graphics.drawImage(sprites[41 + choiceIndex], originX + cursorY - 12, originY + colPos - 8, 20);
        drawStep(graphics, direction);
        graphics.drawImage(sprites[61 + direction + animFrame], originX + cameraX + offsetX - 12, originY + cameraY + offsetY - 8, 20);
    }
}
