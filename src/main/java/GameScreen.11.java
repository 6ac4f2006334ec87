import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen {
    Image background;
    private int originX;
    private int originY;
    private Font font;
    private Image[] sprites;
    private Actor[] actors;
    private int counter2;
    private int delayTimer;
    private Random random;
    /**
     * State code read by paintScreen: 0 to 14, plus 911. 5 hands off to paintAnimation, and 13 and
     * 14 end without the closing overlay.
     */
    private static int encounterBlocked = 0;
    private static int animTick2 = 0;
    private static int choiceIndex = 0;
    /**
     * Indexed by element, the same index as elementNames, so both must keep 7 entries in the same
     * order.
     */
    private static final int[] palette = {
            0xffffff, 0xff0000, 0x00ffff, 0x00ff80, 0xffff00, 0xff8040, 0x0080ff
    };
    private static final String[] elementNames = {"月", "火", "水", "木", "金", "土", "日"};
    private static int day = 0;
    private static int baseTile = 0;
    private static int bannerIndex;
    private static int animFrame;
    private static int columnIndex;
    private static int mode;
    private static int[] playerStats = {1, 50, 50, 30, 30, 30, 15, 0};
    /**
     * [0] is the HP shown, [3] the element index into palette and elementNames, [4] the enemy type
     * (sprite 29 + type), [5] the professionNames row.
     */
    private static int[] enemyStats = {50, 30, 5, 0, 0, 0};
    private static int enemyType = 0;
    private static int cursor = 0;
    private static int levelCount = 0;
    private static int[][] menuLayout = {{34, 32, 0, 32}, {35, 50, 0, 50}, {45, 45, 0, 45}, {37, 35, 0, 35},
            {30, 39, 0, 39}, {37, 43, 0, 43}, {34, 42, 0, 42}, {41, 35, 0, 35}, {37, 48, 0, 48}};
    private static int[] lastTouchPos = {0, 0};
    private static boolean bossDefeated = false;
    private static boolean damageShown = false;
    private static int damage = 0;
    private static int elementIndex = 0;
    private static int animTicks = 0;
    int counter = 0;
    private static int offsetY2 = 0;
    private static int activeCount = 0;
    private static int[] animFrames = new int[10];
    private static int[][] recipeTable = new int[15][2];
    private static int[][] rectBuffer = new int[15][2];
    private static int[][] bonusRects = new int[10][2];
    private static int cycleLimit = 0;
    private static int activeLevel = 0;
    private static int[] powerFrames = new int[5];
    private static int[][] powerRects = new int[5][2];
    private static int[][] enemyRects = new int[10][2];
    private static int clampedCount = 0;
    /**
     * Row k holds k+1 points, and case 2 draws 1 + anchorIndex of them. anchorIndex must therefore
     * stay 0 to 4, matching the 5 rows of patternOffsets.
     */
    private static final int[][][] levelPatterns = {
            {{90, 5}}, {{85, 2}, {95, 8}}, {{80, 0}, {90, 5}, {100, 10}},
            {{75, -3}, {85, 2}, {95, 8}, {105, 13}}, {{70, -5}, {80, 0}, {90, 5}, {100, 10}, {110, 15}}
    };
    private static int[][] patternOffsets = new int[5][2];
    private static int anchorIndex = 0;
    private static int[][] debrisPositions = new int[10][2];
    private static int[][] cellBuffer = new int[10][2];
    private static int debrisCount = 0;
    private static int[] animIndex = new int[10];
    private static int[] circleRadius = new int[2];
    private static int arcStep = 0;
    private static int[][] dropPositions = new int[20][2];
    private static int animTick = 0;

    /**
     * Paints the battle frame for the state held in encounterBlocked. Anchor 20 is TOP|LEFT, 24 is
     * TOP|RIGHT and 17 is TOP|HCENTER.
     */
    void paintScreen(Graphics g) {
        fillBackground(g, 0);
        g.drawImage(background, 0, 0, 20);
        if (encounterBlocked != 5) {
            paintStats(g);
            g.setColor(0xffff);
            // The highlight is one 15-pixel cell per element. The 7 icons are sprites 49 to 55,
            // spaced 15 apart.
            g.fillRect(originX + 7 + cursor * 15, originY + 84, 15, 15);
            for (int n2 = 0; n2 < 7; ++n2) {
                g.drawImage(sprites[49 + n2], originX + 9 + n2 * 15, originY + 86, 20);
            }
            drawFrameBox(g, 116, 20, 0, 52, 0);
        }
        if (encounterBlocked == 0) {
            paintStatusIcons(g, true, true);
            g.setColor(0xffffff);
            if(mode >= 1) {
                g.drawString("挑战" + professionNames[enemyStats[4]][enemyStats[5]] + "!!", originX + 5, originY + 109, 20);
            }
                else {
            g.drawString("遭遇" + professionNames[enemyStats[4]][enemyStats[5]] + "!!", originX + 5, originY + 109, 20);
            }

        } else if (encounterBlocked == 2) {
            paintStatusIcons(g, true, true);
            if (cursor == 6) {
                g.setColor(0xffffff);
                g.drawString(spellNamesByElement[cursor][levelCount], originX + 5, originY + 109, 20);
            } else {
                // The spell name is coloured only when playerStats[0] is at least levelCount*3,
                // otherwise grey. The cost shown is 1 + levelCount*3, e.g. 7 for levelCount 2.
                if (playerStats[0] >= levelCount * 3) {
                    g.setColor(palette[cursor]);
                } else {
                    g.setColor(0x808080);
                }
                g.drawString(spellNamesByElement[cursor][levelCount], originX + 15, originY + 109, 20);
                g.drawString("魔" + (1 + levelCount * 3), originX + 111, originY + 110, 24);
                if (animTick2 < 5) {
                    g.drawImage(sprites[18], originX + 6, originY + 110, 20);
                    g.drawImage(sprites[15], originX + 6, originY + 117, 20);
                }
            }
        } else if (encounterBlocked == 3) {
            if (animTick2 < 4) {
                g.drawImage(sprites[58], originX + 25, originY + 45, 20);
            } else {
                g.drawImage(sprites[58], originX + 25, originY + 45, 20);
                g.drawImage(sprites[48], originX + 25, originY + 39, 20);
            }
            g.drawImage(sprites[1 + animFrame], originX + 30, originY + 37, 20);
            paintStatusIcons(g, true, false);
            for (int n = 0; n < animTick2; ++n) {
                // Painting mutates menuLayout: column 3 drops 8 pixels per frame and is never
                // restored here. Column 3 starts equal to column 1, so anything replaying this
                // effect must reset it. Only 9 rows exist, so animTick2 must stay at or below 9 in
                // this state.
                menuLayout[n][3] -= 8;
                if (menuLayout[n][3] > 4) {
                    g.drawImage(sprites[56], originX + menuLayout[n][0], originY + menuLayout[n][3], 20);
                }
            }
        } else if (encounterBlocked == 4) {
            g.drawImage(sprites[58], originX + 25, originY + 45, 20);
            g.drawImage(sprites[48], originX + 25, originY + 39, 20);
            paintStatusIcons(g, true, true);
            g.setColor(0xffffff);
            g.drawString("逃走了!!", originX + 5, originY + 109, 20);
        } else if (encounterBlocked == 5) {
            paintAnimation(g);
        } else if (encounterBlocked == 6) {
            g.drawImage(sprites[0], originX + 30, originY + 37, 20);
            paintStatusIcons(g, true, false);
            g.setColor(0xffffff);
            g.drawString("命恢复!!", originX + 5, originY + 109, 20);
        } else if (encounterBlocked == 7) {
            if (!bossDefeated) {
                if (mode == 3) {
                    g.drawImage(sprites[36], originX + 70, originY + 15, 20);
                } else {
                    if (mode == 0 || mode == 1) {
                        g.drawImage(sprites[29 + enemyStats[4]], originX + 70, originY + 15, 20);
                    }
                }
            }
            if (mode == 4) {
                g.drawImage(sprites[38], originX + 72, originY + 5, 20);
            } else if (mode == 2) {
                g.drawImage(sprites[91 + choiceIndex], originX + 62, originY + 10, 20);
            }
            paintStatusIcons(g, false, true);
            g.setColor(0xffffff);
            g.drawString("损失" + damage + "!!", originX + 5, originY + 109, 20);
        } else if (encounterBlocked == 8) {
            g.drawImage(sprites[58], originX + 25, originY + 45, 20);
            paintStatusIcons(g, true, true);
            g.setColor(0xffffff);
            g.drawString("无法逃走!!", originX + 5, originY + 109, 20);
        } else if (encounterBlocked == 9) {
            if (mode == 3) {
                // In the attack state the enemy sprite is shifted by lastTouchPos.
                g.drawImage(sprites[36], originX + 70 + lastTouchPos[0], originY + 15 + lastTouchPos[1], 20);
            } else if (mode == 4) {
                g.drawImage(sprites[38], originX + 72 + lastTouchPos[0], originY + 5 + lastTouchPos[1], 20);
            } else if (mode == 2) {
                g.drawImage(sprites[91 + choiceIndex], originX + 62 + lastTouchPos[0], originY + 10 + lastTouchPos[1], 20);
            } else {
                g.drawImage(sprites[29 + enemyStats[4]], originX + 70 + lastTouchPos[0], originY + 15 + lastTouchPos[1], 20);
            }
            paintStatusIcons(g, false, true);
            g.setColor(0xffffff);
            g.drawString(professionNames[enemyStats[4]][enemyStats[5]] + "的攻击!!", originX + 5, originY + 109, 20);
        } else if (encounterBlocked == 911) {
            paintStatusIcons(g, true, false);
            // The hero is hidden on odd ticks, so it flickers while this state runs.
            if (animTick2 % 2 != 1) {
                paintStatusIcons(g, false, true);
            }
        } else if (encounterBlocked == 10) {
            paintStatusIcons(g, false, true);
            if (animTick2 < 10) {
                g.setColor(0xffffff);
                if (mode == 3) {
                    g.drawString("战斗胜利!!", originX + 5, originY + 109, 20);
                } else if (mode == 2) {
                    g.drawString("挑战结束!!", originX + 5, originY + 109, 20);
                    g.drawImage(sprites[91 + choiceIndex], originX + 62 + lastTouchPos[0], originY + 10 + lastTouchPos[1], 20);
                } else {
                    g.drawString(professionNames[enemyStats[4]][enemyStats[5]] + "击破!!", originX + 5, originY + 109, 20);
                }
            } else if (animTick2 >= 10 && animTick2 < 21) {
                g.setColor(0xffffff);
                // Experience is base*playerStats[0] + base*cfg/100*day*10, with base = 10 +
                // 10*columnIndex. E.g. columnIndex 1, playerStats[0] 3, cfg 50, day 2: 60 +
                // 10*2*10 = 260. The /100 truncates before scaling by day.
                g.drawString("经验值" + ((10 + columnIndex * 10) * playerStats[0] + (10 + columnIndex * 10) * stageConfigs[enemyType][3] / 100 * day * 10) + "入手", originX + 5, originY + 109, 20);
            } else if (animTick2 >= 21 && animTick2 < 30) {
                g.setColor(0xffffff);
                g.drawString("升级!!", originX + 5, originY + 109, 20);
            }
        } else if (encounterBlocked == 11) {
            paintStatusIcons(g, true, false);
            if (!damageShown) {
                paintStatusIcons(g, false, true);
            }
            g.setColor(0xffffff);
            g.drawString(damage + "伤害!!", originX + 5, originY + 109, 20);
        } else if (encounterBlocked == 12) {
            paintStatusIcons(g, true, false);
            g.setColor(0xffffff);
            g.drawString("力气用尽了...", originX + 5, originY + 109, 20);
        } else if (encounterBlocked == 13) {
            drawFrameBox(g, 116, 124, 0, 0, 0xffffff);
            g.setColor(0);
            g.drawString("这种日子也有的吗?", originX + 60, originY + 50, 17);
            // this state skips the closing overlay
            return;
        } else if (encounterBlocked == 14) {
            paintStatusIcons(g, false, true);
            // The width covers the name plus "获得", so the pair is centred as one string on x = 60.
            int w = font.stringWidth(spellNamesByElement[elementIndex][animTicks] + "获得");
            g.setColor(palette[elementIndex]);
            g.drawString(spellNamesByElement[elementIndex][animTicks], originX + 60 - w / 2, originY + 109, 20);
            g.setColor(0xffffff);
            g.drawString("获得", originX + 60 - w / 2 + font.stringWidth(spellNamesByElement[elementIndex][animTicks]), originY + 109, 20);
            // this state skips the closing overlay
            return;
        }
        // The background is drawn again on top of all state content. States 13 and 14 return
        // before reaching this.
        g.drawImage(background, 0, 0, 20);
    }

    void paintAnimation(Graphics g) {
        switch (cursor) {
            case 0: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + choiceIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                paintStatusIcons(g, true, true);
                if (animTick2 == 0) {
                    g.setColor(0);
                    g.fillArc(originX + 40 - circleRadius[0], originY + 18 - circleRadius[1], 0 + circleRadius[0] * 2, 0 + circleRadius[1] * 2, 0, 360);
                } else if (animTick2 == 1) {
                    g.drawImage(sprites[19], originX + 32, originY + 10, 20);
                    // arcStep grows inside this loop while also shrinking its bound, so each frame
                    // draws about half the remaining rings. From 0 it draws 8 and ends at 8, then
                    // 4 (to 12), 2 (to 14), 1 (15), 1 (16), then none.
                    for (int n = 0; n < 16 - arcStep; n++) {
                        g.setColor(0);
                        g.drawArc(originX + 32 + n, originY + 10 + n, 16 - n, 16 - n, 0, 360);
                        if (arcStep < 16) arcStep++;
                    }
                } else if (animTick2 == 2) {
                    g.drawImage(sprites[19], originX + 32, originY + 10, 20);
                    if (arcStep >= 10) {
                        // Once arcStep reaches 10 it is held at 10 + levelCount, e.g. 13 for
                        // levelCount 3. It indexes dropPositions, which has 20 rows, so levelCount
                        // must stay at or below 10.
                        if (arcStep >= 19 - (9 - levelCount)) arcStep = 19 - (9 - levelCount);
                    }
                    for (int n = 0; n < arcStep; n++) {
                        // Drops are drawn only above 30 pixels down, alternating sprites 89 and 90
                        // on animTick parity.
                        if (dropPositions[n][1] < 30 && (animTick % 2) == 0) {
                            g.drawImage(sprites[89], originX + 40 + dropPositions[n][0], originY + 18 + dropPositions[n][1], 20);
                        } else if (dropPositions[n][1] < 30 && (animTick % 2) == 1) {
                            g.drawImage(sprites[90], originX + 40 + dropPositions[n][0], originY + 18 + dropPositions[n][1], 20);
                        }
                    }
                }
            }
            break;
            case 1: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + choiceIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                if (animTick2 < 2) {
                    paintStatusIcons(g, true, false);
                } else if (animTick2 >= 2) {
                    if ((animTick2 % 2) == 0) {
                        paintStatusIcons(g, true, false);
                    }
                }
                paintStatusIcons(g, false, true);
                if (animTick2 == 1) {
                    for (int n = 0; n < activeCount; ++n) {
                        // rectBuffer holds percentages along the vector recipeTable[n], measured
                        // from (80, 20). The line runs from the first to the second percentage.
                        // Green and blue both equal 127*a/100 + 127*b/100, e.g. a=40, b=100 gives
                        // 50 + 127 = 177, so longer spans look paler.
                        g.setColor(0xff, 127 * rectBuffer[n][0] / 100 + 127 * rectBuffer[n][1] / 100, 127 * rectBuffer[n][0] / 100 + 127 * rectBuffer[n][1] / 100);
                        g.drawLine(originX + 80 + recipeTable[n][0] * rectBuffer[n][0] / 100, originY + 20 + recipeTable[n][1] * rectBuffer[n][0] / 100, originX + 80 + recipeTable[n][0] * rectBuffer[n][1] / 100, originY + 20 + recipeTable[n][1] * rectBuffer[n][1] / 100);
                    }
                } else if (animTick2 == 2) {
                    // clampedCount is activeCount only while activeCount is at most levelCount;
                    // otherwise it falls to 0, not to levelCount. animFrames has 10 entries, so
                    // levelCount must stay at or below 9.
                    clampedCount = 0;
                    if (activeCount <= levelCount) {
                        clampedCount = activeCount;
                    }
                    for (int i = 0; i < 1 + clampedCount; i++) {
                        // A burst shows sprites 20 to 22 and then stays hidden. Its frame still
                        // advances every paint, so the counter only grows.
                        if (animFrames[i] < 3) {
                            g.drawImage(sprites[20 + animFrames[i]], originX + 75 + bonusRects[i][0], originY + 15 + bonusRects[i][1], 20);
                        }
                        animFrames[i] += 1;
                    }
                    // activeCount grows one per frame but is capped at levelCount, so the burst
                    // count stops rising.
                    activeCount += 1;
                    if (activeCount > levelCount) activeCount -= 1;
                }
            }
            break;
            case 2: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + choiceIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                if (animTick2 < 2) {
                    paintStatusIcons(g, true, false);
                } else if (animTick2 >= 2) {
                    if ((animTick2 % 2) == 0) {
                        paintStatusIcons(g, true, false);
                    }
                }
                paintStatusIcons(g, false, true);
                if (animTick2 == 1) {
                    for (int n = 0; n < 1 + anchorIndex; ++n) {
                        g.drawImage(sprites[23], originX + levelPatterns[anchorIndex][n][0] + patternOffsets[n][0], originY + levelPatterns[anchorIndex][n][1] + patternOffsets[n][1], 20);
                    }
                }
            }
            break;
            case 3: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + choiceIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                if (animTick2 >= 2) {
                    if ((animTick2 % 2) == 0) {
                        paintStatusIcons(g, true, false);
                    }
                } else if (animTick2 < 2) {
                    paintStatusIcons(g, true, false);
                }
                paintStatusIcons(g, false, true);
                if (animTick2 == 1) {
                    clampedCount = 0;
                    // Same clamp shape as case 1: cycleLimit is used only while activeLevel is at
                    // most cycleLimit, otherwise 0. powerRects has 5 rows and enemyRects 10, so
                    // cycleLimit must stay at or below 4.
                    if (activeLevel <= cycleLimit) {
                        clampedCount = cycleLimit;
                    }
                    for (int i = 0; i < 1 + clampedCount; i++) {
                        g.drawImage(sprites[24 + powerFrames[i]], originX + 120 + powerRects[i][0], originY + 45 + powerRects[i][1], 20);
                        // Each power sprite owns two enemyRects rows, 2i and 2i+1, one for each
                        // sprite 26 drawn beside it.
                        g.drawImage(sprites[26], originX + 120 + powerRects[i][0] + enemyRects[i + i][0], originY + 45 + powerRects[i][1] + enemyRects[i + i][1], 20);
                        g.drawImage(sprites[26], originX + 120 + powerRects[i][0] + enemyRects[i + (i + 1)][0], originY + 45 + powerRects[i][1] + enemyRects[i + (i + 1)][1], 20);
                    }
                }
            }
            break;
            case 4: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + choiceIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[27], originX + 22, originY + 48 + offsetY2, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                g.drawImage(sprites[58], originX + 25, originY + 45, 20);
                g.drawImage(sprites[1 + animFrame], originX + 30, originY + 37, 20);
                if ((animTick2 % 2) == 0) {
                    paintStatusIcons(g, true, false);
                }
                // The test holds while recipeTable[0][1] > -35. The lines appear only after
                // offsetY2 has passed -80, i.e. once sprite 27 has risen high enough.
                if (50 + recipeTable[0][1] > 15) {
                    if (offsetY2 < -80) {
                        for (int i = 0; i < 1 + levelCount; i++) {
                            g.setColor(0xFFFFFF);
                            g.drawLine(originX + 80, originY + 0, originX + 110 + i + recipeTable[0][0], originY + (50 + i) + recipeTable[0][1]);
                        }
                    }
                } else {
                    for (int i = 0; i < 1 + activeCount; i++) {
                        if (animFrames[i] < 3) {
                            g.drawImage(sprites[20 + animFrames[i]], originX + 97 - i * 10, originY + 38 - i * 5, 20);
                        }
                        animFrames[i] += 1;
                    }
                    // activeCount is capped at 4 here, so at most 5 animFrames entries are
                    // touched.
                    if (activeCount < 4) {
                        activeCount += 1;
                    }
                }
            }
            break;
            case 5: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + choiceIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                if (animTick2 < 2) {
                    paintStatusIcons(g, true, false);
                } else if (animTick2 >= 2) {
                    if ((animTick2 % 2) == 0) {
                        paintStatusIcons(g, true, false);
                    }
                }
                paintStatusIcons(g, false, true);
                if (animTick2 == 1) {
                    for (int i = 0; i < 1 + debrisCount; i++) {
                        // A negative x in cellBuffer selects the moving sprite 28 with the cell
                        // offset. Otherwise the fixed burst plays through animIndex until it
                        // reaches 3.
                        if (cellBuffer[i][0] < 0) {
                            g.drawImage(sprites[0 + 28], originX + 70 + debrisPositions[i][0] + cellBuffer[i][0], originY + 20 + debrisPositions[i][1] + cellBuffer[i][1], 20);
                        } else if (animIndex[i] < 3) {
                            g.drawImage(sprites[20 + animIndex[i]], originX + 70 + debrisPositions[i][0], originY + 20 + debrisPositions[i][1], 20);
                            animIndex[i] += 1;
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Draws the enemy and/or the hero. The enemy sprite depends on mode: 36 for 3, 38 for 4, 91 +
     * choiceIndex for 2, otherwise 29 + enemyStats[4].
     */
    void paintStatusIcons(Graphics g, boolean drawEnemy, boolean drawHero) {
        if (drawEnemy) {
            if (mode == 3) {
                g.drawImage(sprites[36], originX + 70, originY + 15, 20);
            } else if (mode == 4) {
                g.drawImage(sprites[38], originX + 72, originY + 5, 20);
            } else if (mode == 2) {
                g.drawImage(sprites[91 + choiceIndex], originX + 62, originY + 10, 20);
            } else {
                g.drawImage(sprites[29 + enemyStats[4]], originX + 70, originY + 15, 20);
            }
        }
        if (drawHero) {
            // hero
            g.drawImage(sprites[0], originX + 30, originY + 37, 20);
        }
    }

    /**
     * Each value is drawn white, then in 0x4000ff one pixel left, giving a shadow. Enemy labels
     * are right-anchored at x 119.
     */
    void paintStats(Graphics g) {
        for (int n = 0; n < 4; ++n) {
            for (int n2 = 0; n2 < 6; ++n2) {
                g.drawImage(sprites[41 + choiceIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
            }
        }
        g.drawImage(sprites[59], originX + 0, originY + 0, 20);
        g.drawImage(sprites[60], originX + 0, originY + 51, 20);
        g.setColor(0xffffff);
        g.drawString("命:" + playerStats[1], originX + 2, originY + 2, 20);
        g.drawString("魔:" + playerStats[3], originX + 2, originY + 18, 20);
        g.setColor(0x4000ff);
        g.drawString("命:" + playerStats[1], originX + 1, originY + 2, 20);
        g.drawString("魔:" + playerStats[3], originX + 1, originY + 18, 20);
        g.setColor(0xffffff);
        g.drawString("命:" + enemyStats[0], originX + 119, originY + 2, 24);
        g.setColor(0x4000ff);
        g.drawString("命:" + enemyStats[0], originX + 118, originY + 2, 24);
        g.setColor(0);
        g.drawString("属性:" + elementNames[enemyStats[3]], originX + 119, originY + 59, 24);
        g.setColor(palette[enemyStats[3]]);
        g.drawString("属性:" + elementNames[enemyStats[3]], originX + 118, originY + 59, 24);
        g.drawImage(sprites[baseTile], originX + 15, originY + 37, 20);
        g.drawImage(sprites[baseTile], originX + 95, originY + 32, 20);
        g.drawImage(sprites[baseTile], originX + 65, originY + 43, 20);
    }

    /**
     * Rolls a new enemy for the current mode, day, columnIndex and choiceIndex, fills enemyStats
     * and queues the opening state.
     */
    void initEnemy() {
        bossDefeated = false;
        // The unsigned shift clears the sign bit, so the remainder is always 0 to 6. In other
        // modes enemyType keeps its previous value.
        if (mode == 0) enemyType = (byte) ((random.nextInt() >>> 1) % 7);
        if (day < 7) {
            enemyStats[0] = 50 + 20 * columnIndex + 40 * choiceIndex;
            // Integer math truncates at each step: /100, then /3, then the multiply. E.g.
            // columnIndex 1, choiceIndex 2, stageConfigs value 30: base 150, 150*30/100 = 45, /3 =
            // 15, *3 = 45, so HP is 195.
            enemyStats[0] = enemyStats[0] + enemyStats[0] * stageConfigs[enemyType][0] / 100 / 3 * (choiceIndex + columnIndex);
            enemyStats[1] = 10 + 5 * columnIndex + 10 * choiceIndex;
            enemyStats[2] = 10 + 5 * columnIndex + 10 * choiceIndex;
        } else {
            // From day 7 on, the tier is fixed at 6 plus a third of choiceIndex instead of
            // choiceIndex itself.
            enemyStats[0] = 50 + 20 * columnIndex + 40 * (6 + choiceIndex / 3);
            enemyStats[0] = enemyStats[0] + enemyStats[0] * stageConfigs[enemyType][0] / 100 / 3 * (6 + choiceIndex / 3 + columnIndex);
            enemyStats[1] = 10 + 5 * columnIndex + 10 * (6 + choiceIndex / 3);
            enemyStats[2] = 10 + 5 * columnIndex + 10 * (6 + choiceIndex / 3);
        }
        // In modes 2 and 4 the element follows choiceIndex, except 6, which draws a random 0 to 4.
        // Other modes draw 0 to 5, so a random roll never yields 6.
        if (mode == 2 || mode == 4) {
            if (choiceIndex == 6) {
                enemyStats[3] = (byte) ((random.nextInt() >>> 1) % 5);
            } else enemyStats[3] = choiceIndex;
        } else enemyStats[3] = (byte) ((random.nextInt() >>> 1) % 6);
        enemyStats[4] = enemyType;
        // enemyStats[5] picks the professionNames row: 0 in modes 3 and 4, choiceIndex in mode 2,
        // otherwise columnIndex / 2.
        if (mode == 3 || mode == 4) {
            if (mode == 4) setPendingState(4, -1, 0);
            if (mode == 3) setPendingState(2, -1, 0);
            enemyStats[5] = 0;
        } else if (mode == 2) {
            setPendingState(3, -1, 0);
            enemyStats[5] = choiceIndex;
        } else {
            setPendingState(2, -1, 0);
            enemyStats[5] = columnIndex / 2;
        }
    }
}
