import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and drives the magic list, the detail view, the three-material merge and its animation.
 * State lives in statics, so it carries over between screens; screenState selects the overlay and
 * nextScreen the screen to go to.
 */
public class GameScreen extends Screen {
    
    /** 背景图片 */
    Image background;
    /** 画面类型 */
    static int nextScreen;
    /** 计数器 */
    int counter = 0;
    /** 脏标记 */
    private int dirtyFlags;
    /** 左上角坐标 */
    private int originX, originY;
    /** 字体 */
    private Font font;
    /** 文字宽度 */
    private int charWidth;
    /** 图片 */
    private Image[] sprites;
    /** 软键 */
    private Command[] commands;
    private int counter2, delayTimer;
    /** 随机数生成器 */
    private Random random;
    
    /* 游戏变量 */
    private static int confirmChoice, encounterBlocked, screenState, animTick2, colorRed;

    /** 颜色表 */
    private static final int[] palette = {
            0xffffff, 0xff0000, 0x00ffff, 0x00ff80, 0xffff00, 0xff8040, 0x0080ff};
    /** 属性名表 */
    private static final String[] elementNames = { "月", "火", "水", "木", "金", "土", "日" };
    /** 取消时为真则返回画面18，否则返回画面12 */
    private static boolean autoReturn = true;
    private static int direction;
    /** 玩家数值，0位为等级 */
    private static int[] playerStats = new int[] {
            1, 50, 50, 30, 30, 30, 15, 0
    };
    /** 粒子位置表 */
    private static int[][] particles = new int[20][4];
    /** 合成用的三个材料，0位属性，1位等级 */
    private static int[][] skillLevels = {{0, 0}, {0, 0}, {0, 0}};
    /** 选中的属性号 */
    private static int elementIndex = 0;
    /** 选中的魔法等级 */
    private static int animTicks = 0;
    /** 称号等级 */
    private static int rankIndex = 0;
    private static boolean isSaving;
    
    private static int[][] recipeTable = new int[15][2];
    private static int[][] fallPositions = new int[5][2];
    private static int[] animIndex = new int[10];

    void handleMergeInput() {
        int key = gameSystem.pollKey();
        // A confirm is lastKey -6 or polled key 5 or 16; lastKey -7 below is back-out.
        if (gameSystem.lastKey == -6 || key == 5 || key == 16) {
            gameSystem.lastKey = 0;
            dirtyFlags = 0x7000000;
            setPendingAction(18, 1, 0);
            if (screenState == 14) {
                // 关闭提示。
                screenState = 0;
                gameSystem.setCommands(commands[2], commands[6]);
                return;
            }
            if (screenState == 22) {
                if (confirmChoice == 0) {
                    // The level check is against the merged result, so a level-5 result needs
                    // player level 15. Failing it shows state 99, whose confirm gives slot 2 back
                    // just like choosing the other option.
                    int requiredLevel = animTicks * 3;
                    if (playerStats[0] < requiredLevel) {
                        setPendingAction(19, 1, 0);
                        screenState = 99;
                        gameSystem.setCommands(null, null);
                    } else {
                        // Resetting to 0 makes updateAnimation start at its first phase.
                        encounterBlocked = 0;
                        nextScreen = 22;
                        gameSystem.setCommands(null, null);
                    }
                } else {
                    confirmChoice = 0;
                    encounterBlocked = 2;
                    screenState = 0;
                    elementIndex = skillLevels[encounterBlocked][0];
                    animTicks = skillLevels[encounterBlocked][1];
                    questStates[elementIndex][animTicks]++;
                    gameSystem.setCommands(commands[2], commands[6]);
                }
                return;
            }
            if (screenState == 99) {
                confirmChoice = 0;
                encounterBlocked = 2;
                screenState = 0;
                elementIndex = skillLevels[encounterBlocked][0];
                animTicks = skillLevels[encounterBlocked][1];
                questStates[elementIndex][animTicks]++;
                gameSystem.setCommands(commands[2], commands[6]);
                return;
            }
            // This is the same test as the greying in paintMergeDialog: a zero count, or a player
            // level below 3 per magic level, refuses the pick and raises prompt 14.
            if (questStates[elementIndex][animTicks] == 0
                    || playerStats[0] < 3 * animTicks) {
                // 无法选择时显示提示。
                screenState = 14;
                gameSystem.setCommands(null, null);
                return;
            }
            // Taking a material removes one from its count at once. Every backing-out path below
            // adds it back, so the counts match however the dialog is left.
            questStates[elementIndex][animTicks]--;
            skillLevels[encounterBlocked][0] = elementIndex;
            skillLevels[encounterBlocked][1] = animTicks;
            elementIndex = 0;
            animTicks = 0;
            encounterBlocked++;
            // With all three slots filled, confirmChoice starts at 1 and the result preview
            // overwrites elementIndex and animTicks. Every way out of state 22 must reload slot 2
            // from skillLevels before adding its material back.
            if (encounterBlocked == 3) {
                confirmChoice = 1;
                screenState = 22;
                gameSystem.setCommands(commands[2], null);
                // levelSum already holds a +1, so the preview level is (sum of the three levels +
                // 2) / 2, capped at 7. For example, levels 2, 3 and 4 give 11 / 2 = 5. Only three
                // level-8 materials give 9, so no merge ever yields level 8.
                int levelSum = skillLevels[0][1] + skillLevels[1][1] + skillLevels[2][1] + 1;
                if (skillLevels[0][1] == 8 && skillLevels[1][1] == 8 && skillLevels[2][1] == 8) {
                    animTicks = 9;
                } else {
                    animTicks = (levelSum + 1) / 2;
                    if (animTicks > 7) {
                        animTicks = 7;
                    }
                }
                // The result element is slot 2's element unless slot 1's is at least as large; in
                // that case it is slot 0's element if that is at least as large as slot 1's.
                // Elements 2, 0, 4 in slots 0 to 2 give 4, and 4, 3, 1 give 4.
                elementIndex = skillLevels[2][0];
                if (skillLevels[2][0] <= skillLevels[1][0]) {
                    elementIndex = skillLevels[1][0];
                    if (skillLevels[1][0] <= skillLevels[0][0]) {
                        elementIndex = skillLevels[0][0];
                    }
                }
            }
        }
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            // Back-out is ignored while prompt 99 or 14 is shown.
            if (screenState == 99 || screenState == 14) {
                return;
            }
            dirtyFlags = 0x7000000;
            setPendingAction(18, 1, 0);
            if (screenState == 22) {
                encounterBlocked = 2;
                confirmChoice = 0;
                screenState = 0;
                elementIndex = skillLevels[encounterBlocked][0];
                animTicks = skillLevels[encounterBlocked][1];
                questStates[elementIndex][animTicks]++;
                gameSystem.setCommands(commands[2], commands[6]);
                return;
            }
            // Backing up one slot returns that slot's material to its count and makes it the
            // current selection again.
            if (encounterBlocked > 0) {
                encounterBlocked--;
                elementIndex = skillLevels[encounterBlocked][0];
                animTicks = skillLevels[encounterBlocked][1];
                questStates[elementIndex][animTicks]++;
            } else {
                screenState = 0;
                elementIndex = 0;
                animTicks = 0;
                animTick2 = 0;
                nextScreen = 18;
                gameSystem.setCommands(commands[5], commands[8]);
            }
            return;
        }
        if (key == 18 || key == 3) {
            if (screenState == 99 || screenState == 22 || screenState == 14) {
                return;
            }
            dirtyFlags = 0x7000000;
            screenState = 0;
            setPendingAction(18, 1, 0);
            // Gives back every placed material, last slot first, before clearing the slots.
            while (encounterBlocked > 0) {
                encounterBlocked--;
                elementIndex = skillLevels[encounterBlocked][0];
                animTicks = skillLevels[encounterBlocked][1];
                questStates[elementIndex][animTicks]++;
            }
            encounterBlocked = 0;
            elementIndex = 0;
            animTicks = 0;
            animTick2 = 0;
            skillLevels[0][0] = skillLevels[0][1] = 0;
            skillLevels[1][0] = skillLevels[1][1] = 0;
            skillLevels[2][0] = skillLevels[2][1] = 0;
            nextScreen = 18;
            gameSystem.setCommands(commands[5], commands[8]);
            return;
        }
        if (key == 12 || key == 2) {
            dirtyFlags = 0x7000000;
            if (screenState == 99 || screenState == 22 || screenState == 14) {
                return;
            }
            setPendingAction(18, 1, 0);
            // Skips negative entries, wrapping between 0 and 9. This needs at least one entry >= 0
            // in the element for the loop to stop.
            do {
                animTicks--;
                if (animTicks < 0) {
                    animTicks = 9;
                }
            } while (questStates[elementIndex][animTicks] < 0);
        }
        if (key == 15 || key == 8) {
            dirtyFlags = 0x7000000;
            if (screenState == 99 || screenState == 22 || screenState == 14) {
                return;
            }
            setPendingAction(18, 1, 0);
            do {
                animTicks++;
                if (animTicks > 9) {
                    animTicks = 0;
                }
            } while (questStates[elementIndex][animTicks] < 0);
        }
        if (key == 14 || key == 6) {
            if (screenState == 99 || screenState == 14) {
                return;
            }
            dirtyFlags = 0x7000000;
            setPendingAction(18, 1, 0);
            if (screenState == 22) {
                // In state 22, left and right only toggle between the two choices.
                confirmChoice = 1 - confirmChoice;
                return;
            }
            // Moves to the next element among 0 to 5 that has an entry >= 0 and selects its lowest
            // such level. The method returns as soon as one is found.
            do {
                elementIndex++;
                if (elementIndex > 5) {
                    elementIndex = 0;
                }
                for (animTicks = 0; animTicks < 10; animTicks++) {
                    if (questStates[elementIndex][animTicks] >= 0) {
                        return;
                    }
                }
            } while (true);
        }
        if (key == 13 || key == 4) {
            if (screenState == 99 || screenState == 14) {
                return;
            }
            dirtyFlags = 0x7000000;
            setPendingAction(18, 1, 0);
            if (screenState == 22) {
                confirmChoice = 1 - confirmChoice;
                return;
            }
            do {
                elementIndex--;
                if (elementIndex < 0) {
                    elementIndex = 5;
                }
                for (animTicks = 0; animTicks < 10; animTicks++) {
                    if (questStates[elementIndex][animTicks] >= 0) {
                        return;
                    }
                }
            } while (true);
        }
    }

    /**
     * State 22 shows the merge preview, 99 the level warning, and anything else the three slots.
     * Prompt 14 is drawn over the slot view.
     */
    void paintMergeDialog(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (screenState == 22) {
            drawFrameBox(graphics, 116, 124, 0, 0, 0);
            graphics.drawImage(sprites[49 + elementIndex], originX + 15, originY + 10, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(palette[elementIndex]);
            graphics.drawString(spellNamesByElement[elementIndex][animTicks], originX + 28, originY + 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("消费魔: ", originX + 15, originY + 27, Graphics.TOP | Graphics.LEFT);
            // Cost is 1 + 3 × level, amount is 30 + 30 × level and the required level is 3 ×
            // level, so level 5 reads 16, 180 and 15. paintDetails uses the same formulas.
            graphics.drawString((new StringBuffer()).append(1 + animTicks * 3).append("").toString(), originX + 75, originY + 27, Graphics.TOP | Graphics.LEFT);
            if (elementIndex == 0) {
                graphics.drawString("恢复量: ", originX + 15, originY + 43, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString("攻击力: ", originX + 15, originY + 43, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString((new StringBuffer()).append(30 + animTicks * 30).append("").toString(), originX + 75, originY + 43, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("必要等级: ", originX + 10, originY + 59, Graphics.TOP | Graphics.LEFT);
            graphics.drawString((new StringBuffer()).append(animTicks * 3).append("").toString(), originX + 75, originY + 59, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString("要合成吗?", originX + 60, originY + 75, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTexts[2][2], originX + 60, originY + 91, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0x808080);
            graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 91, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 91, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xff);
            // The chosen option is drawn twice, 1 pixel apart.
            if (confirmChoice == 0) {
                graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 91, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffff);
                graphics.drawString(menuTexts[2][0], originX + 59 - charWidth * 4, originY + 91, Graphics.TOP | Graphics.LEFT);
            }
            if (confirmChoice == 1) {
                graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 91, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffff);
                graphics.drawString(menuTexts[2][1], originX + 59 + charWidth * 1, originY + 91, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screenState == 99) {
            drawFrameBox(graphics, 116, 40, 0, 0, 0);
            graphics.setColor(0xffffff);
            graphics.drawString("等级", originX + 60, originY + 48, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("不够...", originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawFrameBox(graphics, 116, 124, 0, 0, 0);
            graphics.setColor(0x808080);
            graphics.drawString(menuTexts[3][0], originX + 10, originY + 9, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(menuTexts[3][1], originX + 10, originY + 44, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(menuTexts[3][2], originX + 10, originY + 79, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffff);
            // Slots sit 35 pixels apart. The current slot, encounterBlocked, is highlighted, and
            // only slots above it show placed materials.
            graphics.drawString(menuTexts[3][encounterBlocked], originX + 10, originY + 9 + encounterBlocked * 35, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawRect(originX + 19, originY + 24, 84, 16);
            graphics.drawRect(originX + 19, originY + 59, 84, 16);
            graphics.drawRect(originX + 19, originY + 94, 84, 16);
            graphics.setColor(0xffff);
            graphics.drawRect(originX + 19, originY + 24 + encounterBlocked * 35, 84, 16);
            graphics.drawImage(sprites[18], originX + 106, originY + 26 + encounterBlocked * 35, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(sprites[15], originX + 106, originY + 35 + encounterBlocked * 35, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(sprites[16], originX + 6, originY + 30 + encounterBlocked * 35, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(sprites[17], originX + 13, originY + 30 + encounterBlocked * 35, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < encounterBlocked; i++) {
                graphics.drawImage(sprites[49 + skillLevels[i][0]], originX + 20, originY + 26 + i * 35, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(palette[skillLevels[i][0]]);
                graphics.drawString(spellNamesByElement[skillLevels[i][0]][skillLevels[i][1]], originX + 34, originY + 25 + i * 35, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(sprites[49 + elementIndex], originX + 20, originY + 26 + encounterBlocked * 35, Graphics.TOP | Graphics.LEFT);
            // Same test as the refusal in handleMergeInput.
            if (questStates[elementIndex][animTicks] > 0 && playerStats[0] >= animTicks * 3) {
                graphics.setColor(palette[elementIndex]);
                graphics.drawString(spellNamesByElement[elementIndex][animTicks], originX + 34, originY + 25 + encounterBlocked * 35, Graphics.TOP | Graphics.LEFT);
            } else if (questStates[elementIndex][animTicks] == 0 || playerStats[0] < animTicks * 3) {
                graphics.setColor(0x808080);
                graphics.drawString(spellNamesByElement[elementIndex][animTicks], originX + 33, originY + 25 + encounterBlocked * 35, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(0xffffff);
            graphics.drawString((new StringBuffer()).append("还有").append(questStates[elementIndex][animTicks]).append("个").toString(), originX + 110, originY + 10 + encounterBlocked * 35, Graphics.TOP | Graphics.RIGHT);
        }
        if (screenState == 14) {
            drawFrameBox(graphics, 116, 40, 0, 0, 0);
            graphics.setColor(0xffffff);
            graphics.drawString(menuTexts[7][0], originX + 60, originY + 48, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTexts[7][1], originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
        }
    }

    void handleDialogInput() {
        int key = gameSystem.pollKey();
        if (gameSystem.lastKey == -6 || key == 5 || key == 16) {
            gameSystem.lastKey = 0;
            dirtyFlags = 0x7000000;
            if (screenState == 23) {
                setPendingAction(18, 1, 0);
                screenState = 0;
                gameSystem.setCommands(commands[2], null);
                return;
            }
            // A known entry moves on to screen 23, while an entry of -1 only raises prompt state
            // 23 on this screen.
            if (questStates[elementIndex][animTicks] != -1) {
                setPendingAction(18, 1, 0);
                nextScreen = 23;
                gameSystem.setCommands(commands[2], null);
            } else {
                setPendingAction(18, 1, 0);
                screenState = 23;
                gameSystem.setCommands(null, null);
            }
        }
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            if (screenState == 23) {
                return;
            }
            dirtyFlags = 0x7000000;
            elementIndex = 0;
            animTicks = 0;
            colorRed = 0;
            animTick2 = 0;
            if (autoReturn) {
                setPendingAction(18, 1, 0);
                screenState = 0;
                nextScreen = 18;
                gameSystem.setCommands(commands[5], commands[8]);
            } else {
                setPendingAction(18, 1, 0);
                nextScreen = 12;
                gameSystem.setCommands(commands[2], commands[5]);
            }
            return;
        }
        if (key == 12 || key == 2) {
            if (screenState == 23) {
                return;
            }
            dirtyFlags = 0x7000000;
            setPendingAction(18, 1, 0);
            // colorRed holds the page: 0 shows levels 0 to 4 and 1 shows levels 5 to 9. Going past
            // 4, or back below 5, flips it. The level stops at 0 and 9 instead of wrapping.
            if (animTicks > 0) {
                animTicks--;
                if (animTicks < 5) {
                    colorRed = 0;
                }
            }
        }
        if (key == 15 || key == 8) {
            if (screenState == 23) {
                return;
            }
            dirtyFlags = 0x7000000;
            setPendingAction(18, 1, 0);
            if (animTicks < 9) {
                animTicks++;
                if (animTicks > 4) {
                    colorRed = 1;
                }
            }
        }
        if (key == 14 || key == 6) {
            if (screenState == 23) {
                return;
            }
            dirtyFlags = 0x7000000;
            setPendingAction(18, 1, 0);
            // Changing element resets the level and page to 0; the element wraps within 0 to 5.
            elementIndex++;
            animTicks = 0;
            colorRed = 0;
            if (elementIndex > 5) {
                elementIndex = 0;
            }
        }
        if (key == 13 || key == 4) {
            if (screenState == 23) {
                return;
            }
            dirtyFlags = 0x7000000;
            setPendingAction(18, 1, 0);
            elementIndex--;
            animTicks = 0;
            colorRed = 0;
            if (elementIndex < 0) {
                elementIndex = 5;
            }
        }
    }

    void paintElementList(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawFrameBox(graphics, 116, 124, 0, 0, 0);
        graphics.setColor(palette[elementIndex]);
        graphics.drawString((new StringBuffer()).append(elementNames[elementIndex]).append("系").toString(), originX + 60, originY + 10, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(sprites[49 + elementIndex], originX + 10, originY + 10, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[49 + elementIndex], originX + 110, originY + 10, Graphics.TOP | Graphics.RIGHT);
        if (animTicks > 4) {
            graphics.drawImage(sprites[18], originX + 108, originY + 30, Graphics.TOP | Graphics.LEFT);
        }
        if (animTicks < 5) {
            graphics.drawImage(sprites[15], originX + 108, originY + 30 + 75, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(sprites[16], originX + 5, originY + 60, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[17], originX + 110, originY + 60, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 5; i++) {
            graphics.setColor(0x808080);
            // i + colorRed * 5 maps a row to a level, so on page 1 row 2 is level 7.
            if (questStates[elementIndex][i + colorRed * 5] == -1) {
                graphics.drawString("??????", originX + 60, originY + 27 + 17 * i, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(spellNamesByElement[elementIndex][i + colorRed * 5], originX + 10, originY + 27 + 17 * i, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(
                        (new StringBuffer()).append(questStates[elementIndex][i + colorRed * 5]).append("个").toString(),
                        originX + 105, originY + 27 + 17 * i, Graphics.TOP | Graphics.RIGHT);
            }
        }
        graphics.setColor(palette[elementIndex]);
        if (questStates[elementIndex][animTicks] == -1) {
            // The highlighted row for level 7 on page 1 is drawn at y 27 + 2 * 17 = 61.
            graphics.drawString("??????", originX + 60, originY + 27 + (animTicks - colorRed * 5) * 17, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(spellNamesByElement[elementIndex][animTicks], originX + 10, originY + 27 + (animTicks - colorRed * 5) * 17, Graphics.TOP | Graphics.LEFT);
            graphics.drawString((new StringBuffer()).append(questStates[elementIndex][animTicks]).append("个").toString(), originX + 105, originY + 27 + (animTicks - colorRed * 5) * 17, Graphics.TOP | Graphics.RIGHT);
        }
        if (screenState == 23) {
            drawFrameBox(graphics, 116, 40, 0, 0, 0);
            graphics.setColor(0xffffff);
            graphics.drawString(menuTexts[7][0], originX + 60, originY + 48, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTexts[7][1], originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Only back-out is handled, and it leaves for screen 13.
     */
    void handleCancelInput() {
        gameSystem.pollKey();
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            dirtyFlags = 0x7000000;
            setPendingAction(18, 1, 0);
            nextScreen = 13;
            gameSystem.setCommands(commands[2], null);
        }
    }

    void paintDetails(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawFrameBox(graphics, 116, 124, 0, 0, 0);
        graphics.setColor(palette[elementIndex]);
        graphics.drawString(spellNamesByElement[elementIndex][animTicks], originX + 60, originY + 10, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(sprites[49 + elementIndex], originX + 10, originY + 10, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[49 + elementIndex], originX + 110, originY + 10, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString("消费魔: ", originX + 10, originY + 30, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((new StringBuffer()).append(1 + animTicks * 3).append("").toString(), originX + 85, originY + 30, Graphics.TOP | Graphics.LEFT);
        if (elementIndex == 0) {
            graphics.drawString("恢复量: ", originX + 10, originY + 50, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("攻击能力: ", originX + 10, originY + 50, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString((new StringBuffer()).append(30 + animTicks * 30).append("").toString(), originX + 85, originY + 50, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("必要等级: ", originX + 10, originY + 70, Graphics.TOP | Graphics.LEFT);
        graphics.drawString((new StringBuffer()).append(animTicks * 3).append("").toString(), originX + 85, originY + 70, Graphics.TOP | Graphics.LEFT);
    }

    void updateAnimation() {
        // 制作时产生的动画
        dirtyFlags = 0x7000000;
        // State 91 is the rank-up notice; the phases stop, and only a confirm leaves it.
        if (screenState != 91) {
            // encounterBlocked is the phase here. In phase 0 the names move 4 pixels per call
            // until the count passes 40 (11 calls). Phase 1 seeds the particles for one call.
            // Phase 2 runs 21 calls before the result is stored.
            if (encounterBlocked == 0) {
                animTick2 += 4;
                if (animTick2 > 40) {
                    encounterBlocked = 1;
                    animTick2 = 0;
                }
            } else 
            if (encounterBlocked == 1) {
                encounterBlocked = 2;
                for (int i = 0; i < 20; i++) {
                    particles[i][0] = 60;
                    particles[i][1] = 50;
                    // >>> 1 clears the sign bit so % 6 gives 0 to 5. The random sign then makes
                    // each axis speed -5 to 5.
                    particles[i][2] = (random.nextInt() >>> 1) % 6;
                    if ((random.nextInt() >>> 1) % 2 == 1) {
                        particles[i][2] *= -1;
                    }
                    particles[i][3] = (random.nextInt() >>> 1) % 6;
                    if ((random.nextInt() >>> 1) % 2 == 1) {
                        particles[i][3] *= -1;
                    }
                }
            } else 
            if (encounterBlocked == 2) {
                if (animTick2 == 0) {
                    setPendingAction(10, 1, 0);
                }
                animTick2++;
                if (animTick2 > 20) {
                    // Any negative entry becomes 1, not 0.
                    if (questStates[elementIndex][animTicks] < 0) {
                        questStates[elementIndex][animTicks] = 1;
                    } else {
                        questStates[elementIndex][animTicks]++;
                    }
                    // animTick2 must be 0 before checkRankUp, which counts into it.
                    animTick2 = 0;
                    encounterBlocked = 0;
                    elementIndex = 0;
                    animTicks = 0;
                    if (checkRankUp()) {
                        screenState = 91;
                        gameSystem.setCommands(null, null);
                    } else {
                        screenState = 0;
                        nextScreen = 14;
                        gameSystem.setCommands(commands[2], commands[6]);
                    }
                    return;
                }
            }
        }
        int key = gameSystem.pollKey();
        if (gameSystem.lastKey == -6 || key == 5 || key == 16) {
            gameSystem.lastKey = 0;
            if (screenState == 91) {
                setPendingAction(18, 1, 0);
                screenState = 0;
                nextScreen = 14;
                gameSystem.setCommands(commands[2], commands[6]);
            }
        }
    }

    void paintResult(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (screenState == 91) {
            drawFrameBox(graphics, 116, 60, 0, 0, 0);
            graphics.setColor(0xffffff);
            graphics.drawString("称号", originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString((new StringBuffer()).append("[").append(titleNames[rankIndex]).append("]").toString(), originX + 60, originY + 56, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("升级!!", originX + 60, originY + 72, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(sprites[37], originX + 95, originY + 10, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (encounterBlocked == 0) {
            graphics.setColor(palette[skillLevels[0][0]]);
            // Slot 0's name moves down and slot 2's moves up by animTick2, meeting slot 1 at y 55
            // when animTick2 reaches 40.
            graphics.drawString(spellNamesByElement[skillLevels[0][0]][skillLevels[0][1]], originX + 60, originY + 15 + animTick2, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(palette[skillLevels[1][0]]);
            graphics.drawString(spellNamesByElement[skillLevels[1][0]][skillLevels[1][1]], originX + 60, originY + 55, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(palette[skillLevels[2][0]]);
            graphics.drawString(spellNamesByElement[skillLevels[2][0]][skillLevels[2][1]], originX + 60, originY + 95 - animTick2, Graphics.TOP | Graphics.HCENTER);
        } else if (encounterBlocked == 1) {
            fillBackground(graphics, 0xffffff);
        } else if (encounterBlocked == 2) {
            drawFrameBox(graphics, 116, 124, 0, 0, 0);
            // Particles move during paint, so their speed follows the repaint rate. One that
            // leaves 0 to 120 on either axis is sent back to (60, 50) with a new speed.
            for (int i = 0; i < 20; i++) {
                particles[i][0] += particles[i][2];
                particles[i][1] += particles[i][3];
                graphics.drawImage(sprites[56], originX + particles[i][0], originY + particles[i][1], Graphics.TOP | Graphics.LEFT);
                if (particles[i][0] > 120 || particles[i][1] > 120) {
                    particles[i][0] = 60;
                    particles[i][1] = 50;
                    particles[i][2] = (random.nextInt() >>> 1) % 6;
                    if ((random.nextInt() >>> 1) % 2 == 1) {
                        particles[i][2] *= -1;
                    }
                    particles[i][3] = (random.nextInt() >>> 1) % 6;
                    if ((random.nextInt() >>> 1) % 2 == 1) {
                        particles[i][3] *= -1;
                    }
                } else if (particles[i][0] < 0 || particles[i][1] < 0) {
                    particles[i][0] = 60;
                    particles[i][1] = 50;
                    particles[i][2] = (random.nextInt() >>> 1) % 6;
                    if ((random.nextInt() >>> 1) % 2 == 1) {
                        particles[i][2] *= -1;
                    }
                    particles[i][3] = (random.nextInt() >>> 1) % 6;
                    if ((random.nextInt() >>> 1) % 2 == 1) {
                        particles[i][3] *= -1;
                    }
                }
            }

            // The width of the whole line centres it on x 60, and the suffix starts right after
            // the name's own width.
            int textWidth = font.stringWidth(spellNamesByElement[elementIndex][animTicks] + "已完成");
            graphics.setColor(palette[elementIndex]);
            graphics.drawString(spellNamesByElement[elementIndex][animTicks], originX + 60 - textWidth / 2, originY + 50, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString("已完成", originX + 60 - textWidth / 2 + font.stringWidth(spellNamesByElement[elementIndex][animTicks]), originY + 50, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Counts the entries >= 0 over 6 elements by 10 levels (at most 60) into animTick2 and raises
     * rankIndex. It returns true only when the rank rises. Below 56 the rank is count / 7, so 21
     * known entries give 3; 56 to 59 lifts 7 to 8, and all 60 lift 8 to 9. The rank never goes
     * down, and animTick2 is 0 on every return.
     */
    boolean checkRankUp() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 10; j++) {
                if (questStates[i][j] >= 0) {
                    animTick2++;
                }
            }

        }

        if (animTick2 < 56 && rankIndex < animTick2 / 7) {
            rankIndex = animTick2 / 7;
            animTick2 = 0;
            return true;
        }
        if (animTick2 < 56) {
            animTick2 = 0;
            return false;
        }
        if (animTick2 <= 59 && rankIndex == 7) {
            animTick2 = 0;
            rankIndex = 8;
            return true;
        }
        if (animTick2 == 60 && rankIndex == 8) {
            animTick2 = 0;
            rankIndex = 9;
            return true;
        } else {
            animTick2 = 0;
            return false;
        }
    }
}
