import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen {

    Image background;
    static int nextScreen;
    private int dirtyFlags;

    private int originX;
    private int originY;
    private int charWidth;
    private int lineHeight;

    private Image[] sprites;
    private Command[] commands;

    private int counter2;
    private int delayTimer;

    private Random random;
    static final String[] loadingTexts = {"  读取中.... ", "(C) Example Soft"};

    private static int fadeRed;
    private static int confirmChoice;
    private static int screenState;
    private static int animTick2;
    private static int colorRed;
    private static int choiceIndex;
    private static final int[] palette = {0xFFFFFF, 0xFF0000, 0x00FFFF, 0x00FF80, 0xFFFF00, 0xFF8040, 0x0080FF};
    private static int lastDayIndex = 6;
    private static final String[] numberNames = {"一", "二", "三", "四", "五", "六", "日"};
    private static final byte[][] dayPositions = {{55, 10}, {83, 23}, {83, 52}, {55, 66}, {25, 51}, {25, 22}, {52, 35}};
    private static int day;
    private static int bonusCount;
    private static int acceptedState;
    private static boolean autoReturn = true;
    private static final String[] menuLabels = {"魔法", "奔向星星", "状态", "保存"};
    private static final int[][] menuOffsets = {{15, 92}, {45, 65}, {30, 80}, {65, 90}};
    private static boolean gridDirty = false;
    private static int baseTile = 0;
    private static int[][] board = new int[30][30];
    private static final int[][] directions = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
    private static int direction;
    private static int columnIndex;
    private static final int[] difficultyBase = {3, 0, 6, 9, 0, 6, 0};
    private static int phase = 0;
    private static boolean mutedMode = false;
    private static int rankIndex = 0;
    private static boolean isSaving;
    int animTick = 0;
    private static int[][] basePositions = new int[10][2];
    private static int delayTicks;

    void handleInput() {
        // lastKey -6 and -7 are soft-key codes compared directly. The pollKey values 5/16 act as
        // select, 14/6 as next and 13/4 as previous.
        int key = gameSystem.pollKey();
        // Select is handled in a fixed order. An open box (81, 98 or 87) takes it first. Then come
        // a locked day (87), a repeat of lastDayIndex (98) and an earlier day (81 picker). Only
        // after those does the day start. Reordering these changes which box a day opens.
        if (gameSystem.lastKey == -6 || key == 5 || key == 16) {
            gameSystem.lastKey = 0;
            setPendingAction(18, 1, 0);
            dirtyFlags = 117440512;
            if (screenState == 81) {
                fadeRed = 0;
                autoReturn = false;
                phase = 1;
                screenState = 18;
                nextScreen = 19;
                gameSystem.setCommands(null, null);
                return;
            }
            if (screenState == 87) {
                screenState = 0;
                nextScreen = 9;
                gameSystem.setCommands(commands[2], null);
                return;
            }
            if (screenState == 98) {
                // confirmChoice 0 is the left option, menuTexts[2][0]. It is set to 1 when the box
                // opens, so the right option starts selected.
                if (confirmChoice == 0) {
                    if (choiceIndex < day && choiceIndex != 6) {
                        screenState = 81;
                        gameSystem.setCommands(commands[2], null);
                        return;
                    }
                    fadeRed = 0;
                    autoReturn = false;
                    phase = 1;
                    screenState = 18;
                    nextScreen = 19;
                    gameSystem.setCommands(null, null);
                } else {
                    confirmChoice = 0;
                    screenState = 0;
                    gameSystem.setCommands(commands[2], null);
                }
                return;
            }
            // A day is locked if it is past day, or if it is index 6 while day is 7 and rankIndex
            // is not 9. Since choiceIndex is at most 6, choiceIndex > day implies day ≤ 5. That
            // keeps paintCalendar's fruitNames[day] in range.
            if (choiceIndex > day || day == 7 && choiceIndex == 6 && rankIndex != 9) {
                screenState = 87;
                gameSystem.setCommands(null, null);
                return;
            }
            // Index 6 never asks for confirmation.
            if (lastDayIndex == choiceIndex && lastDayIndex != 6) {
                confirmChoice = 1;
                screenState = 98;
                gameSystem.setCommands(null, null);
                return;
            }
            if (choiceIndex < day && choiceIndex != 6) {
                screenState = 81;
                gameSystem.setCommands(commands[2], null);
                return;
            }
            fadeRed = 0;
            autoReturn = false;
            // With acceptedState 0 the day opens screen 20 instead of 19, and phase is left
            // unchanged.
            if (acceptedState == 0) {
                screenState = 84;
                nextScreen = 20;
                gameSystem.setCommands(null, null);
                return;
            }
            phase = 1;
            screenState = 18;
            nextScreen = 19;
            gameSystem.setCommands(null, null);
        }

        // Box 87 ignores these keys entirely and does not call setPendingAction.
        if (key == 14 || key == 6) {
            if (screenState == 87) {
                return;
            }
            setPendingAction(18, 1, 0);
            dirtyFlags = 117440512;
            if (screenState == 98) {
                confirmChoice = 1 - confirmChoice;
                return;
            }
            if (screenState == 81) {
                // The picker wraps over 0..choiceIndex+1 and is shown 1-based. For example,
                // choiceIndex 2 offers 1..4.
                columnIndex++;
                if (columnIndex > choiceIndex + 1) {
                    columnIndex = 0;
                }
                return;
            }
            // choiceIndex wraps over 0..6, the size of dayPositions, palette and numberNames.
            choiceIndex++;
            if (choiceIndex > 6) {
                choiceIndex = 0;
            }
        }

        if (key == 13 || key == 4) {
            if (screenState == 87) {
                return;
            }
            dirtyFlags = 117440512;
            setPendingAction(18, 1, 0);
            if (screenState == 98) {
                confirmChoice = 1 - confirmChoice;
                return;
            }
            if (screenState == 81) {
                columnIndex--;
                if (columnIndex < 0) {
                    columnIndex = choiceIndex + 1;
                }
                return;
            }
            choiceIndex--;
            if (choiceIndex < 0) {
                choiceIndex = 6;
            }
        }

        // With 98 or 87 open, this key only sets dirtyFlags. Otherwise it closes the picker, or
        // leaves for screen 18 when no box is open.
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            dirtyFlags = 117440512;
            if (screenState == 81) {
                setPendingAction(18, 1, 0);
                columnIndex = 0;
                screenState = 0;
                gameSystem.setCommands(commands[2], null);
                return;
            }
            if (screenState != 98 && screenState != 87) {
                setPendingState(8, -1, 0);
                choiceIndex = 0;
                nextScreen = 18;
                gameSystem.setCommands(commands[5], commands[8]);
            }
        }
    }

    void paintCalendar(Graphics graphics) {
        fillBackground(graphics, 0);

        // In MIDP Graphics, anchor 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT.
        graphics.drawImage(background, 0, 0, 20);

        graphics.drawImage(sprites[85], originX + 0, originY + 1, 20);
        graphics.drawImage(sprites[86], originX + 0, originY + 1 + 63, 20);

        graphics.drawImage(sprites[69], originX + 15, originY + 15 + 10, 20);

        graphics.setColor(palette[lastDayIndex]);
        graphics.drawString(new StringBuffer().append("星期").append(numberNames[lastDayIndex]).toString(), originX + 118, originY + 2, 24);

        // The name is drawn twice: first in black one pixel right as a shadow, then in the day's
        // colour.
        graphics.setColor(0);
        graphics.drawString(fruitNames[choiceIndex], originX + 61, originY + 100 + 10, 17);
        graphics.setColor(palette[choiceIndex]);
        graphics.drawString(fruitNames[choiceIndex], originX + 60, originY + 100 + 10, 17);

        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
            // Marks appear only for days before day. Once day is 7, none are drawn.
            if (day > dayIndex && day != 7) {
                graphics.drawImage(sprites[75], originX + dayPositions[dayIndex][0] + 9, originY + 10 + dayPositions[dayIndex][1] + 9, 24);
            }
        }

        graphics.drawImage(sprites[0], originX + dayPositions[choiceIndex][0], originY + 10 + dayPositions[choiceIndex][1], 20);

        if (screenState == 98) {
            drawFrameBox(graphics, 90, 80, 0, 0, 0);
            graphics.setColor(16777215);
            graphics.drawString("今天敌人", originX + 60, originY + 32, 17);
            graphics.drawString("很活跃啊", originX + 60, originY + 48, 17);
            graphics.drawString("去不去?", originX + 60, originY + 64, 17);
            graphics.drawString(menuTexts[2][2], originX + 60, originY + 80, 17);
            graphics.setColor(8421504);
            graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 80, 20);
            graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 80, 20);
            graphics.setColor(255);

            // The selected option is drawn in blue, then in cyan one pixel left, over the grey
            // copy drawn above.
            if (confirmChoice == 0) {
                graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 80, 20);
                graphics.setColor(65535);
                graphics.drawString(menuTexts[2][0], originX + 59 - charWidth * 4, originY + 80, 20);
            }

            if (confirmChoice == 1) {
                graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 80, 20);
                graphics.setColor(65535);
                graphics.drawString(menuTexts[2][1], originX + 59 + charWidth * 1, originY + 80, 20);
            }
        }

        if (screenState == 87) {
            drawFrameBox(graphics, 116, 60, 0, 0, 0);
            graphics.setColor(16777215);
            if (choiceIndex == 6 && day == 7) {
                graphics.drawString("菜鸟!", originX + 60, originY + 40, 17);
                graphics.drawString("把课题项目", originX + 60, originY + 56, 17);
                graphics.drawString("忘掉了吗!", originX + 60, originY + 72, 17);
            } else {
                graphics.drawString(new StringBuffer().append("先做").append(fruitNames[day]).append("的").toString(),
                        originX + 60, originY + 48, 17);
                graphics.drawString("课题!!", originX + 60, originY + 63, 17);
            }
            graphics.drawImage(sprites[37], originX + 95, originY + 18, 20);
        }

        if (screenState == 81) {
            drawFrameBox(graphics, 116, 40, 0, 5, 0);
            graphics.setColor(16777215);
            graphics.drawString("阶层选择", originX + 60, originY + 54, 17);
            graphics.drawString(new StringBuffer().append(columnIndex + 1).append("").toString(), originX + 60, originY + 70, 17);
            graphics.drawImage(sprites[16], originX + 44, originY + 73, 20);
            graphics.drawImage(sprites[17], originX + 72, originY + 73, 20);
        }
    }

    void handleMenuInput() {
        // State 7 is set by the Save item. The save runs on the next pass, before any key is
        // polled, and then the state drops back to 0.
        if (screenState == 7) {
            screenState = 0;
            saveGame();
            return;
        }
        int key = gameSystem.pollKey();
        if (gameSystem.lastKey == -6) {
            gameSystem.lastKey = 0;
            setPendingAction(18, 1, 0);
            dirtyFlags = 117440512;
            // confirmChoice 0 opens screen 13 and keeps the value. 1 resets it and opens 14. 2
            // opens info box 80.
            if (screenState == 18) {
                if (confirmChoice == 0) {
                    nextScreen = 13;
                    gameSystem.setCommands(commands[2], null);
                } else if (confirmChoice == 1) {
                    confirmChoice = 0;
                    nextScreen = 14;
                    gameSystem.setCommands(commands[2], commands[6]);
                } else {
                    confirmChoice = 0;
                    screenState = 80;
                    gameSystem.setCommands(commands[2], null);
                }
                return;
            }

            if (screenState == 80) {
                screenState = 0;
                gameSystem.setCommands(commands[5], commands[8]);
                return;
            }
            // fadeRed is the main menu index 0..3 into menuLabels and menuOffsets.
            if (fadeRed == 0) {
                screenState = 18;
                gameSystem.setCommands(commands[2], null);
            } else if (fadeRed == 1) {
                clearScreen();
                gridDirty = false;
                nextScreen = 9;
                gameSystem.setCommands(commands[2], null);
            } else if (fadeRed == 2) {
                nextScreen = 15;
                gameSystem.setCommands(commands[2], null);
            } else if (fadeRed == 3) {
                screenState = 7;
                gameSystem.setCommands(null, null);
            }
        }

        if (key == 12 || key == 2 || key == 13 || key == 4) {
            dirtyFlags = 117440512;
            // While 18 is open, only 12/2 and 15/8 act. They move confirmChoice, and fadeRed is
            // untouched.
            if (screenState == 18 && (key == 12 || key == 2)) {
                setPendingAction(18, 1, 0);
                // confirmChoice is clamped to 0..2, the three lines of menuTexts[0], rather than
                // wrapped.
                if (confirmChoice > 0) {
                    confirmChoice--;
                }
                return;
            }
            if (screenState == 18 && (key == 13 || key == 4)) {
                return;
            }
            // The main menu index wraps 3 -> 0 and 0 -> 3. It does not move while box 80 or the
            // save box is shown.
            if (screenState != 80 && screenState != 7) {
                setPendingAction(18, 1, 0);
                fadeRed--;
                if (fadeRed < 0) {
                    fadeRed = 3;
                }
            }
        }

        if (key == 15 || key == 8 || key == 14 || key == 6) {
            dirtyFlags = 117440512;
            if (screenState == 18 && (key == 15 || key == 8)) {
                setPendingAction(18, 1, 0);
                if (confirmChoice < 2) {
                    confirmChoice++;
                }
                return;
            }
            if (screenState == 18 && (key == 14 || key == 6)) {
                return;
            }
            if (screenState != 80 && screenState != 7) {
                setPendingAction(18, 1, 0);
                fadeRed++;
                if (fadeRed > 3) {
                    fadeRed = 0;
                }
            }
        }

        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            if (screenState == 7) {
                return;
            }
            dirtyFlags = 117440512;
            setPendingAction(18, 1, 0);
            if (screenState == 18) {
                confirmChoice = 0;
                screenState = 0;
                gameSystem.setCommands(commands[5], commands[8]);
                return;
            }
            if (screenState == 80) {
                screenState = 0;
                gameSystem.setCommands(commands[5], commands[8]);
                return;
            }
            animTick2 = 0;
            nextScreen = 25;
            delayTicks = 18;
            gameSystem.setCommands(commands[2], null);
        }
    }

    void paintMenu(Graphics graphics) {
        fillBackground(graphics, 0);

        graphics.drawImage(background, 0, 0, 20);
        graphics.drawImage(sprites[85], originX + 0, originY + 1, 20);
        graphics.drawImage(sprites[86], originX + 0, originY + 1 + 63, 20);

        drawFrameBorder(graphics, 116, 124, 0, 0);

        graphics.drawImage(sprites[70], originX + 6, originY + 20, 20);
        graphics.setColor(16777088);
        graphics.fillRect(originX + 5, originY + 5, 110, lineHeight + 4);
        graphics.setColor(255);
        graphics.drawString("银河高原宾馆", originX + 60, originY + 7, 17);

        graphics.setColor(16711799);
        graphics.fillRect(originX + 20, originY + 134 - 2, 80, lineHeight + 4);
        graphics.setColor(16777215);
        graphics.drawString(menuLabels[fadeRed], originX + 60, originY + 134, 17);
        graphics.drawImage(sprites[16], originX + 17, originY + 137, 24);
        graphics.drawImage(sprites[17], originX + 107, originY + 137, 24);
        graphics.drawImage(sprites[0], originX + menuOffsets[fadeRed][0] + 5, originY + menuOffsets[fadeRed][1] - 20, 20);

        drawSoftKeys(graphics, "确定", "", "系统");

        if (screenState == 18) {
            drawFrameBox(graphics, 116, 60, 0, 0, 0);
            graphics.setColor(8421504);
            graphics.drawString(menuTexts[0][0], originX + 60, originY + 38, 17);
            graphics.drawString(menuTexts[0][1], originX + 60, originY + 54, 17);
            graphics.drawString(menuTexts[0][2], originX + 60, originY + 70, 17);
            graphics.setColor(255);
            // The highlight y is 38 + 16 * confirmChoice, giving 38, 54 and 70. These match the
            // three grey lines.
            graphics.drawString(menuTexts[0][confirmChoice], originX + 60, originY + 38 + confirmChoice * 16, 17);
            graphics.setColor(65535);
            graphics.drawString(menuTexts[0][confirmChoice], originX + 59, originY + 38 + confirmChoice * 16, 17);
            drawSoftKeys(graphics, "确定", "", "返回");
        }

        if (screenState == 80) {
            drawFrameBox(graphics, 116, 60, 0, 0, 0);
            if (day == 7) {
                if (acceptedState >= 2) {
                    graphics.setColor(16777215);
                    graphics.drawString(menuTexts[6][0], originX + 60, originY + 44, 17);
                    graphics.drawString(menuTexts[6][1], originX + 60, originY + 60, 17);
                }
            } else {
                // Day 0 shows [4][0], days 1..5 show [day][day], and day 6 shows
                // [bonusCount+1][7]. palette[row] needs row ≤ 6, so bonusCount must stay ≤ 5 when
                // acceptedState is 1 on day 6.
                int spare = 0;
                int col = 0;
                int row;
                if (day == 0) {
                    row = 4;
                } else if (day > 0 && day < 6) {
                    row = col = day;
                } else {
                    row = bonusCount + 1;
                    col = 7;
                }

                graphics.setColor(16777215);
                graphics.drawString("现在接受的", originX + 60, originY + 38, 17);
                graphics.drawString("魔法课题", originX + 60, originY + 54, 17);
                if (acceptedState == 1) {
                    graphics.setColor(palette[row]);
                    graphics.drawString(spellNamesByElement[row][col], originX + 60, originY + 70, 17);
                } else {
                    graphics.drawString("无", originX + 60, originY + 70, 17);
                }
                drawSoftKeys(graphics, "确定", "", "返回");
            }
        }

        if (screenState == 7) {
            drawFrameBox(graphics, 116, 124, 0, 0, 0);
            if (!isSaving) {
                graphics.setColor(16777215);
                graphics.drawString("保存中...", originX + 60, originY + 55, 17);
            } else {
                graphics.setColor(16777215);
                graphics.drawString("完成!", originX + 60, originY + 55, 17);
            }
        }
    }

    // Randomly extends a corridor from (row, col) in steps of 7 cells, at most 3 moves in 10 attempts.
    void growPath(int row, int col) {
        // Moves land on multiples of 7. The loop runs until 3 moves are made, or until row and col
        // are both ≥ 7 and all four nodes 7 away are non-zero. A node with row or col below 7
        // skips that neighbour test.
        int attempts = 0;
        int moves = 0;
        do {
            // The unsigned shift clears the sign bit, so the remainder is always 0..3. Every
            // random range in this class uses the same idiom.
            switch ((random.nextInt() >>> 1) % 4) {
                case 0: // 向上生长
                    // A move needs the node 7 cells away and the cells two either side of it to be
                    // 0. Down and right also test 8 cells out, because markPath fills up to there
                    // in those directions.
                    if (row != 0 && board[row - 7][col] == 0 && board[row - 7][col + 2] == 0 && board[row - 7][col - 2] == 0) {
                        // Up fills rows row-1..row-7 in columns col and col+1.
                        markPath(col, row, 0, 1, 0, -1, 1, 0);
                        row -= 7;
                        moves++;
                    }
                    break;

                case 1: // 向下生长
                    if (row != 28 && board[row + 7][col] == 0 && board[row + 7][col + 2] == 0 && board[row + 7][col - 2] == 0
                            && board[row + 8][col + 2] == 0 && board[row + 8][col - 2] == 0) {
                        // Down fills rows row+2..row+8 in columns col and col+1.
                        markPath(col, row, 0, 2, 0, 1, 1, 0);
                        row += 7;
                        moves++;
                    }
                    break;

                case 2: // 向左生长
                    if (col != 0 && board[row][col - 7] == 0 && board[row + 2][col - 7] == 0 && board[row - 2][col - 7] == 0
                            && board[row + 2][col - 8] == 0 && board[row - 2][col - 8] == 0) {
                        // Left fills columns col-1..col-7 in rows row and row+1.
                        markPath(col, row, 1, 0, -1, 0, 0, 1);
                        col -= 7;
                        moves++;
                    }
                    break;

                case 3: // 向右生长
                    if (col != 28 && board[row][col + 7] == 0 && board[row + 2][col + 7] == 0 && board[row - 2][col + 7] == 0
                            && board[row + 2][col + 8] == 0 && board[row - 2][col + 8] == 0) {
                        // Right fills columns col+2..col+8 in rows row and row+1.
                        markPath(col, row, 2, 0, 1, 0, 0, 1);
                        col += 7;
                        moves++;
                    }
                    break;
            }
            attempts++;
            // There are never more than 10 direction draws per call, even if no move succeeded.
            if (attempts >= 10) {
                break;
            }
            // On an outer node, stop once the single inner node it can reach is filled.
            if (row == 0 && board[row + 7][col] != 0) {
                break;
            }
            if (row == 28 && board[row - 7][col] != 0) {
                break;
            }
            if (col == 0 && board[row][col + 7] != 0) {
                break;
            }
            if (col == 28 && board[row][col - 7] != 0) {
                break;
            }
        } while (moves != 3 && (row < 7 || col < 7 || board[row - 7][col] == 0 || board[row + 7][col] == 0 || board[row][col - 7] == 0 || board[row][col + 7] == 0));
    }

    void markPath(int col, int row, int startA, int startB, int colStep, int rowStep, int colOffset, int rowOffset) {
        // Exactly one of startA/startB is non-zero in every call here. It picks the axis and gives
        // 7 steps; for example, startB 2 gives steps 2..8.
        for (int step = startB > startA ? startB : startA; step < 7 + (startB > startA ? startB : startA); step++) {
            int spare = 0;
            if (startB > startA) {
                int[] rowCells = board[row + step * rowStep];
                int[] otherRow = board[row + step * rowStep + rowOffset];
                // Both cells of a step get the same value, so the line is two cells thick. Values
                // stay within baseTile..baseTile+2, never 0.
                int value = baseTile + (random.nextInt() >>> 1) % 3;
                otherRow[col + colOffset] = value;
                rowCells[col] = value;
                // Noise goes perpendicular to the line. The +1 side already holds the value just
                // written, so only the -1 side can gain a cell.
                addNoise(col, row + step * rowStep, 1, 0, 0);
            } else {
                int[] rowCells = board[row];
                int[] otherRow = board[row + rowOffset];
                int value = baseTile + (random.nextInt() >>> 1) % 3;
                otherRow[col + step * colStep + colOffset] = value;
                rowCells[col + step * colStep] = value;
                addNoise(col + step * colStep, row, 0, 1, 0);
            }
        }
    }

    void addNoise(int col, int row, int colStep, int rowStep, int unused) {
        // Draws of 5..9 out of 0..9 pass, so half of the calls do anything.
        if ((random.nextInt() >>> 1) % 10 > 4) {
            // Only cells holding 0 are filled; existing tiles are never overwritten. Both
            // neighbours must lie within 0..29. The last parameter is not read.
            if (board[row - 1 * rowStep][col - 1 * colStep] == 0) {
                board[row - 1 * rowStep][col - 1 * colStep] = baseTile + (random.nextInt() >>> 1) % 3;
            }
            if (board[row + 1 * rowStep][col + 1 * colStep] == 0) {
                board[row + 1 * rowStep][col + 1 * colStep] = baseTile + (random.nextInt() >>> 1) % 3;
            }
        }
    }

    void generateBoard() {
        // choiceIndex 0..6 gives baseTile 6, 3, 9, 12, 3, 9, 3. Wall tiles are then
        // baseTile..baseTile+2, e.g. 12..14 for choiceIndex 3.
        baseTile = 3 + difficultyBase[choiceIndex];
        for (int row = 0; row < 30; row++) {
            for (int col = 0; col < 30; col++) {
                board[row][col] = baseTile + (random.nextInt() >>> 1) % 3;
            }
        }
        // Clearing rows and columns 2..27 leaves a wall two cells thick around a 26x26 open
        // interior of zeros.
        for (int row = 2; row < 28; row++) {
            for (int col = 2; col < 28; col++) {
                board[row][col] = 0;
            }
        }
        // Each variant makes eight growPath calls, two per seed line. Seeds use rows 0, 7, 14, 21
        // with column 7/14/21, or columns 0..21, or columns 28 down to 7.
        int variant = (random.nextInt() >>> 1) % 3;
        if (variant == 0) {
            for (int edge = 0; edge < 28; edge += 7) {
                for (int pass = 0; pass < 2; pass++) {
                    growPath(edge, 7 + 7 * ((random.nextInt() >>> 1) % 3));
                }
            }
        } else if (variant == 1) {
            for (int edge = 0; edge < 28; edge += 7) {
                for (int pass = 0; pass < 2; pass++) {
                    growPath(7 + 7 * ((random.nextInt() >>> 1) % 3), edge);
                }
            }
        } else {
            for (int edge = 28; edge > 0; edge -= 7) {
                for (int pass = 0; pass < 2; pass++) {
                    growPath(7 + 7 * ((random.nextInt() >>> 1) % 3), edge);
                }
            }
        }
        // edge is only 1 and 28. The noise then targets columns 0/2 or 27/29, and only the inner
        // one can be 0, so this roughens the inside of the border.
        for (int edge = 1; edge < 29; edge += 27) {
            for (int along = 2; along < 28; along++) {
                addNoise(edge, along, 1, 0, -1);
            }
        }
        for (int edge = 1; edge < 29; edge += 27) {
            for (int along = 2; along < 28; along++) {
                addNoise(along, edge, 0, 1, -1);
            }
        }
        // animTick2 counts empty cells among the 8 neighbours. It must be 0 on entry and is reset
        // after each cell. A cell whose 8 neighbours are all 0 becomes a tile with 1-in-10 odds.
        for (int row = 1; row < 29; row++) {
            for (int col = 1; col < 29; col++) {
                for (int dir = 0; dir < 8; dir++) {
                    if (board[row + directions[dir][1]][col + directions[dir][0]] == 0) {
                        animTick2++;
                    }
                }
                if (animTick2 == 8 && (random.nextInt() >>> 1) % 10 < 1) {
                    board[row][col] = baseTile + (random.nextInt() >>> 1) % 3;
                }
                animTick2 = 0;
            }
        }
        // 72 and 39 are placed before the other five, so they get first pick of open cells.
        placeTile(72);
        placeTile(39);
        for (int placed = 0; placed < 5; placed++) {
            int spare = 0;
            int tileType;
            // The first three tiles use choiceIndex+1, with 6 mapped to 1. For choiceIndex 6 all
            // five are random. The tile ids range over 49..54.
            if (placed < 3 && choiceIndex != 6) {
                tileType = choiceIndex + 1;
                if (tileType == 6) {
                    tileType = 1;
                }
            } else {
                // For choiceIndex 0, while questStates[4][0] is negative, the last two tiles are
                // forced to type 4.
                if (choiceIndex == 0 && questStates[4][0] < 0) {
                    tileType = 4;
                } else {
                    tileType = (byte) ((random.nextInt() >>> 1) % 6);
                }
            }
            placeTile(49 + tileType);
        }
    }

    void placeTile(int tile) {
        int unusedA = 0;
        int unusedB = 0;
        // There is no attempt limit: this returns only once a qualifying cell is found. animTick2
        // is 0 again before every new candidate.
        while (true) {
            // The ranges are col 2..27 and row 2..25, so the ±2 checks below stay within 0..29.
            int col = (random.nextInt() >>> 1) % 26 + 2;
            int row = (random.nextInt() >>> 1) % 24 + 2;
            // Tile 39 always goes on row 3, just inside the two-row top wall.
            if (tile == 39) {
                row = 3;
            }
            if (board[row][col] == 0) {
                // The first four directions are orthogonal. A spot needs at least one orthogonal
                // neighbour that is 0.
                for (int dir = 0; dir < 4; dir++) {
                    if (board[row + directions[dir][1]][col + directions[dir][0]] == 0) {
                        animTick2++;
                    }
                }
                if (animTick2 > 0) {
                    animTick2 = 0;
                    // If all four cells two steps away are non-zero, the spot is rejected and a
                    // new one is drawn.
                    if (board[row][col + 2] != 0 && board[row][col - 2] != 0 && board[row + 2][col] != 0 && board[row - 2][col] != 0) {
                        continue;
                    }
                    board[row][col] = tile;
                    // Wall tiles (baseTile..baseTile+2) in the four orthogonal cells are cleared
                    // to 0, while other placed tiles stay. The steps walk up, down, right and
                    // left, ending back on the tile.
                    if (tile == 39) {
                        row--;
                        if (board[row][col] >= baseTile && board[row][col] <= baseTile + 2) {
                            board[row][col] = 0;
                        }
                        row++;
                        row++;
                        if (board[row][col] >= baseTile && board[row][col] <= baseTile + 2) {
                            board[row][col] = 0;
                        }
                        row--;
                        col++;
                        if (board[row][col] >= baseTile && board[row][col] <= baseTile + 2) {
                            board[row][col] = 0;
                        }
                        col--;
                        col--;
                        if (board[row][col] >= baseTile && board[row][col] <= baseTile + 2) {
                            board[row][col] = 0;
                        }
                    }
                    return;
                }
            }
        }
    }

}
