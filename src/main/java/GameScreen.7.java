import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the overlay scenes picked by screenState and, inside them, by dialogFlag. Most state is
 * static, so every instance shares the same cursor, stars and particles.
 */
public class GameScreen extends Screen {
	Image background;	// 背景图
	private int originX;	// 画面左上角x
	private int originY;	// 画面左上角y
	private Font font;	//字体
	private Image[] sprites;	//精灵位图
	private int counter2;	// counter用于计时
	private int delayTimer;
	private Random random;	// 随机数生成器
	private static int tintGreen;
	private static int tintBlue;
	private static int dialogFlag;
	private static int screenState;
	private static int animTick;
	private static int tintRed;
	private static int itemIndex;

	private static final int[] elementColors = {0xffffff, 0xff0000, 0x00ffff, 0x00ff80, 0xffff00, 0xff8040, 0x0080ff};
	private static final String[] planetNames = {"月","火","水","木","金","土","日"};
	private static int day;
	private static int bonusCount;
	private static int counter;
	private static int columnIndex;
	private static int mode;
	private static int[] enemyStats = {50, 30, 5, 0, 0, 0};	// 4:种族,5:等级
	private static int cursor = 0;
	private static int[][] starOffsets = {{34, 32, 0, 32}, {35, 50, 0, 50}, {45, 45, 0, 45}, {37, 35, 0, 35}, {30, 39, 0, 39},
			{37, 43, 0, 43}, {34, 42, 0, 42}, {41, 35, 0, 35}, {37, 48, 0, 48}};
	private static int[][] particles = new int[20][4];	// 粒子:x,y,dx,dy
	private static int elementalIndex = 0;
	private static int curtainHeight;
	private static int lineLength;
	private static int creditsTextY;
	private static int creditsIndex;
	private static int creditsPhase;
	private static int[][] crossStars = new int[10][2];

	/**
	 * Several branches move stars and particles while drawing, so each call to this method
	 * advances the animation by one step.
	 */
	void paint2(Graphics graphics) {
		graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
// 战斗遭遇
		if (screenState == 97) {
			fillBackground(graphics, 0x000000);
			paintStats(graphics);
			paintStatusIcons(graphics, true, true);
			graphics.setColor(0x00ffff);
			// Each slot is 15 px wide, matching the icon spacing, and the icon sits 2 px inside
			// its slot. cursor must be 0..6.
			graphics.fillRect(originX + 7 + cursor * 15, originY + 84, 15, 15);
	  		for (int y = 0; y < 7; y++) {
				graphics.drawImage(sprites[49 + y], originX + 9 + (y * 15), originY + 86, Graphics.TOP | Graphics.LEFT);
			}

			drawFrameBox(graphics, 116, 20, 0, 52, 0x000000);
			graphics.setColor(0xffffff);
			if (mode >= 1) {
				// enemyStats[4] and [5] index professionNames. A mode of 1 or more shows a
				// challenge, otherwise an encounter.
				graphics.drawString("挑战" + professionNames[enemyStats[4]][enemyStats[5]] + "!!", originX + 5, originY + 109, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawString("遭遇" + professionNames[enemyStats[4]][enemyStats[5]] + "!!", originX + 5, originY + 109, Graphics.TOP | Graphics.LEFT);
			}

			//战斗界面
			drawFrameBox(graphics, 70, 30, 0, 0, 0x000000);
			graphics.setColor(0xff0000);
			graphics.drawString("战斗!!", originX + 60, originY + 57, Graphics.TOP | Graphics.HCENTER);

// 发现星屑
		} else if (screenState == 95) {
			drawFrameBox(graphics, 116, 30, 0, 0, 0x000000);
			graphics.setColor(0xffffff);
			graphics.drawString("发现星屑!!", originX + 60, originY + 57, Graphics.TOP | Graphics.HCENTER);

// 发现魔法
		} else if (screenState == 92) {
			drawFrameBox(graphics, 116, 30, 0, 0, 0x000000);
			// The width covers the name and the suffix together, so the whole phrase is centred on
			// x=60. The white suffix then starts exactly one name-width after the coloured name.
			int textWidth = font.stringWidth(elementalKana[elementalIndex][columnIndex / 2] + " 发现!");
// 魔法名用属性颜色,居中排列
			graphics.setColor(elementColors[elementalIndex]);
			graphics.drawString(elementalKana[elementalIndex][columnIndex / 2],
								originX + 60 - textWidth / 2,
								originY + 57,
								Graphics.TOP | Graphics.LEFT);

			graphics.setColor(0xffffff);
			graphics.drawString(" 发现!",
								originX + 60 - textWidth / 2 + font.stringWidth(elementalKana[elementalIndex][columnIndex / 2]),
								originY + 57,
								Graphics.TOP | Graphics.LEFT);

		} else if (screenState == 90) {
			fillBackground(graphics, 0x000000);
			paintStats(graphics);
			if (mode == 3) {
				graphics.drawImage(sprites[36], originX + 70, originY + 15, Graphics.TOP | Graphics.LEFT);
			} else if (mode == 4) {
				graphics.drawImage(sprites[38], originX + 72, originY + 05, Graphics.TOP | Graphics.LEFT);
			} else if (mode == 2) {
				graphics.drawImage(sprites[91 + itemIndex], originX + 62, originY + 10, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawImage(sprites[0], originX + 30, originY + 37, Graphics.TOP | Graphics.LEFT);

			drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
			graphics.setColor(0xffffff);
			// Modes 3 and 4 always use their own script whatever the day. Other modes use the
			// common lines only before day 6.
			if (day < 6 && mode != 3 && mode != 4) {
				graphics.drawString(dialogScripts[0][0][0], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[0][0][1], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
			} else if (mode == 4 || mode == 3) {
				if (mode == 3 && dialogFlag == 1) {
					graphics.setColor(0x00ffff);
				}	
				// mode 3 reads script 1 and mode 4 reads script 2. dialogFlag picks a line pair:
				// flag 0 gives lines 0 and 1, flag 1 gives lines 2 and 3.
				graphics.drawString(dialogScripts[mode - 2][0][0 + dialogFlag * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[mode - 2][0][1 + dialogFlag * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
// 最后的考试
			} else {
				graphics.drawString("从现在开始", originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("最后的考试!!", originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
			}

		} else if (screenState == 89) {
			fillBackground(graphics, 0x000000);
			paintStats(graphics);
			// From animTick 4 on, sprite 48 is laid 6 px above sprite 58.
			if (animTick < 4) {
				graphics.drawImage(sprites[58], originX + 64, originY + 23, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(sprites[58], originX + 64, originY + 23, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[48], originX + 64, originY + 17, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawImage(sprites[0], originX + 30, originY + 37, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(sprites[37], originX + 70, originY + 15, Graphics.TOP | Graphics.LEFT);
			// 星星逐帧上移
			for (int y = 0; y < animTick; y++) {
				// Each star rises 8 px per paint and hides once it reaches 4 or less. Star 0
				// starts at 32, shows at 24, 16 and 8, then disappears. Column 3 is not reset
				// here. animTick must stay at or below 9, the number of rows in starOffsets.
				starOffsets[y][3] -= 8;
				if (starOffsets[y][3] > 4) {
					graphics.drawImage(sprites[56], originX + 40 + starOffsets[y][0], originY - 10 + starOffsets[y][3], Graphics.TOP | Graphics.LEFT);
				}
			}
			drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);

		} else if (screenState == 24) {
			fillBackground(graphics, 0x000000);
			if (dialogFlag == 0) {
				paintStats(graphics);
				graphics.drawImage(sprites[0], originX + 30, originY + 37, Graphics.TOP | Graphics.LEFT);
				if (mode == 2) {
					graphics.drawImage(sprites[91 + itemIndex], originX + 62, originY + 10, Graphics.TOP | Graphics.LEFT);
				}
				if (mode == 4) {
					graphics.drawImage(sprites[38], originX + 72, originY + 05, Graphics.TOP | Graphics.LEFT);
				}
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				graphics.setColor(0xffffff);
				// mode - 2 is used as an index here, so this state needs mode of 2 or more.
				graphics.drawString(dialogScripts[mode - 2][1][0], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[mode - 2][1][1], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);

			} else if (dialogFlag == 1) {
				graphics.drawImage(sprites[0], originX + 30, originY + 37, Graphics.TOP | Graphics.LEFT);
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				if (animTick < 4) {
					graphics.drawImage(sprites[58], originX + 64, originY + 23, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(sprites[58], originX + 64, originY + 23, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(sprites[48], originX + 64, originY + 17, Graphics.TOP | Graphics.LEFT);
				}
				if (mode == 2) {
					graphics.drawImage(sprites[91 + itemIndex], originX + 62, originY + 10, Graphics.TOP | Graphics.LEFT);
				}
				if (mode == 4) {
					graphics.drawImage(sprites[38], originX + 72, originY + 05, Graphics.TOP | Graphics.LEFT);
				}
				for (int y = 0; y < animTick; y++) {
					// Uses the same starOffsets rows as state 89, so the stars carry on from
					// wherever that scene left them.
					starOffsets[y][3] -= 8;
					if (starOffsets[y][3] > 4) {
						graphics.drawImage(sprites[56], originX + 40 + starOffsets[y][0], originY - 10 + starOffsets[y][3], Graphics.TOP | Graphics.LEFT);
					}
				}
// dialogFlag==2:白屏
			} else if (dialogFlag == 2) {
				fillBackground(graphics, 0xffffff);
			} else if (dialogFlag >= 3 && dialogFlag < 7) {
				graphics.drawImage(sprites[58], originX + 60, originY + 30, Graphics.TOP | Graphics.HCENTER);
				graphics.drawImage(sprites[37], originX + 85, originY + 5, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[0], originX + 10, originY + 40, Graphics.TOP | Graphics.LEFT);
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				graphics.setColor(0xffffff);
				if (dialogFlag == 4) {
					graphics.setColor(0x00ffff);
				}
				// Flags 3..6 map to line pairs 2..9. Flag 3 gives lines 2 and 3, flag 6 gives
				// lines 8 and 9.
				graphics.drawString(dialogScripts[0][1][2 + (dialogFlag - 3) * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[0][1][3 + (dialogFlag - 3) * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
// dialogFlag==7:升级,文字灰度淡入
			} else if (dialogFlag == 7) {
				// animTick is used as all three grey components. It must be 0..255, or setColor
				// throws an IllegalArgumentException. tintGreen serves as the text's y here.
				graphics.setColor(animTick, animTick, animTick);
				graphics.drawString("这样琳琳", originX + 60, originY + tintGreen, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("得以", originX + 60, originY + tintGreen + 16, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("升级!", originX + 60, originY + tintGreen + 32, Graphics.TOP | Graphics.HCENTER);

// dialogFlag>=70:制作人员名单
			} else if (dialogFlag >= 70) {
				// Flags from 70 up other than 70, 80 and 90 show only the black fill.
				if (dialogFlag == 70) {
					// 上下黑幕合拢,中间横线展开
					graphics.setColor(0x000000);
					// The top curtain is curtainHeight tall. The bottom one starts at 128 -
					// curtainHeight and runs past the screen edge. They meet in the middle at a
					// height of 64.
					graphics.fillRect(originX + 0, originY + 0, 120, curtainHeight);
					graphics.fillRect(originX + 0, originY + 128 - curtainHeight, 120, 128);
					graphics.setColor(0xffffff);
					if (curtainHeight >= 70 && creditsIndex == 0) {
						graphics.drawString("制作人员", originX + 60, originY + 58, Graphics.TOP | Graphics.HCENTER);
					}
					if (curtainHeight >= 70) {
						// The two lines grow inward from each edge by lineLength and join at
						// lineLength 60.
						graphics.drawLine(originX + 0, originY + 64, originX + lineLength, originY + 64);
					}
					if (curtainHeight >= 70) {
						graphics.drawLine(originX + 120 - lineLength, originY + 64, originX + 120, originY + 64);
					}
					return;
				}
				if (dialogFlag == 80) {
					fillBackground(graphics, 0xffffff);
					return;
				}
				if (dialogFlag == 90) {
					fillBackground(graphics, 0x000000);
					if (creditsPhase == 0) {
						graphics.setColor(0xffffff);
						graphics.drawString(creditTexts[creditsIndex][0], originX + 60, originY + 58, Graphics.TOP | Graphics.HCENTER);
						// The second and third lines move mirror-wise around y=58. At creditsTextY
						// 40 they sit at 40 and 76, and at 58 both overlap the first line.
						graphics.drawString(creditTexts[creditsIndex][1], originX + 60, originY + creditsTextY, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString(creditTexts[creditsIndex][2], originX + 60, originY + 116 - creditsTextY, Graphics.TOP | Graphics.HCENTER);
					} else if (creditsPhase == 1) {
						fillBackground(graphics, 0xffffff);
					} else if (creditsPhase == 2) {
						// 星尘从中心向四周飞散
						for (int y = 0; y < 20; y++) {
							particles[y][0] += particles[y][2];
							particles[y][1] += particles[y][3];
							graphics.drawImage(sprites[56], originX + particles[y][0], originY + particles[y][1], Graphics.TOP | Graphics.LEFT);
							// A particle is relaunched from the centre only after it leaves 0..120
							// on either axis. One with both speeds 0 stays where it is.
							if (particles[y][0] > 120 || particles[y][1] > 120 || particles[y][0] < 0 || particles[y][1] < 0) {
								particles[y][0] = 60;
								particles[y][1] = 60;
								// The unsigned shift clears the sign bit, so the remainder is
								// 0..5. After the random sign flip each speed is -5..5.
								particles[y][2] = (random.nextInt() >>> 1) % 6;
								if ((random.nextInt() >>> 1) % 2 == 1) {
									particles[y][2] *= -1;
								}
								particles[y][3] = (random.nextInt() >>> 1) % 6;
								if ((random.nextInt() >>> 1) % 2 == 1) {
									particles[y][3] *= -1;
								}
							}
						}
						graphics.setColor(0xffffff);
						graphics.drawString(creditTexts[creditsIndex][0], originX + 60, originY + 50, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString(creditTexts[creditsIndex][1] + " " + creditTexts[creditsIndex][2],
								originX + 60, originY + 66, Graphics.TOP | Graphics.HCENTER);
						// Credit entries 0, 1, 2 and 12 are drawn without the studio line.
						if (creditsIndex != 0 && creditsIndex != 1 && creditsIndex != 2 && creditsIndex != 12) {
							graphics.drawString("(Studio Example)", originX + 60, originY + 82, Graphics.TOP | Graphics.HCENTER);
						}
					}
					return;
				}

// dialogFlag==8:游戏结束
			} else if (dialogFlag == 8) {
				// The two sprites appear only when tintGreen is 54 or tintRed is 1. tintBlue gives
				// their y.
				if (tintGreen == 54 || tintRed == 1) {
					graphics.drawImage(sprites[58], originX + 46, originY + tintBlue, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(sprites[37], originX + 52, originY + tintBlue - 8, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setColor(0xffffff);
				graphics.drawString("游戏结束", originX + 60, originY + tintGreen, Graphics.TOP | Graphics.HCENTER);

			} else if (dialogFlag >= 9 && dialogFlag < 14) {
				graphics.drawImage(sprites[58], originX + 46, originY + 38, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[37], originX + 52, originY + 30, Graphics.TOP | Graphics.LEFT);
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				graphics.setColor(0xffffff);
				// Flags 9..13 map to lines 10..19, continuing right where flag 6 stopped.
				graphics.drawString(dialogScripts[0][1][0 + (dialogFlag - 4) * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[0][1][1 + (dialogFlag - 4) * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
			} else if (dialogFlag >= 14 && dialogFlag < 22) {
				graphics.drawImage(sprites[58], originX + 60, originY + 30, Graphics.TOP | Graphics.HCENTER);
				graphics.drawImage(sprites[37], originX + 85, originY + 5, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[0], originX + 10, originY + 40, Graphics.TOP | Graphics.LEFT);
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				graphics.setColor(0xffffff);
				if (dialogFlag == 14 || dialogFlag == 21) {
					graphics.setColor(0x00ffff);
				}
				// Flags 14..21 map to lines 20..35, so dialogScripts[0][1] needs at least 36
				// entries.
				graphics.drawString(dialogScripts[0][1][0 + (dialogFlag - 4) * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[0][1][1 + (dialogFlag - 4) * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);

			} else if (dialogFlag == 22) {
				drawFrameBox(graphics, 116, 40, 0, 5, 0x000000);
				graphics.setColor(0xffffff);
				graphics.drawString(menuTexts[6][0], originX + 60, originY + 54, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(menuTexts[6][1], originX + 60, originY + 70, Graphics.TOP | Graphics.HCENTER);
				graphics.drawImage(sprites[37], originX + 95, originY + 25, Graphics.TOP | Graphics.LEFT);
			}
// screenState==88,补习考试
		} else if (screenState == 88) {
			paintScene(graphics);
			drawFrameBox(graphics, 116, 80, 0, 0, 0x000000);
			graphics.setColor(0xffffff);
			graphics.drawString("补习考试的", originX + 60, originY + 32, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("考试题、", originX + 60, originY + 48, Graphics.TOP | Graphics.HCENTER);
			// itemIndex 0 uses the same magic as the first planet (row 4, column 0). itemIndex 6
			// uses column 7 with a row taken from columnIndex. Any other value reads the diagonal
			// entry.
			if (itemIndex == 0) {
				graphics.drawString(elementalKana[4][0] + " ", originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
			} else if (itemIndex == 6) {
				graphics.drawString(elementalKana[columnIndex / 2 + 1][7] + " ", originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawString(elementalKana[itemIndex][itemIndex] + " ", originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
			}
			graphics.drawString("准备!", originX + 60, originY + 80, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(sprites[37], originX + 95, originY + 10, Graphics.TOP | Graphics.LEFT);
		} else if (screenState == 86) {
			fillBackground(graphics, 0x000000);
			drawFrameBox(graphics, 116, 60, 0, 0, 0x000000);
			graphics.setColor(0xffffff);

			// dialogFlag selects a block of three lines. Flag 0 gives lines 0..2, flag 1 gives
			// lines 3..5.
			graphics.drawString(dialogTexts[0][0 + dialogFlag * 3], originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(dialogTexts[0][1 + dialogFlag * 3], originX + 60, originY + 56, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(dialogTexts[0][2 + dialogFlag * 3], originX + 60, originY + 72, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(sprites[37], originX + 95, originY + 15, Graphics.TOP | Graphics.LEFT);

// screenState==85,下一关的必修魔法
		} else if (screenState == 85) {
			paintScene(graphics);
			// Day 0 gives row 4, column 0. Days 1..5 give the diagonal entry. From day 6 on, the
			// row is bonusCount + 1 and the column is 7. The row also indexes elementColors, which
			// has 7 entries, so bonusCount must stay at or below 5.
			int column = 0, row = 0;
			if (day == 0) {
				row = 4;
			} else if (day > 0 && day < 6) {
				column = day;
				row = day;
			} else {
				row = bonusCount + 1;
				column = 7;
			}
			// Skips the black fill so the scene stays visible behind a smaller box. The floor
			// shown is columnIndex + 3.
			if (day == 6 && bonusCount != 0) {
				drawFrameBox(graphics, 116, 60, 0, 0, 0x000000);
				graphics.setColor(0xffffff);
				graphics.drawString("接下来,暗黑太阳" + (columnIndex + 3) + "层:", originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
				
			} else {
				fillBackground(graphics, 0x000000);
				drawFrameBox(graphics, 116, 124, 0, 0, 0x000000);
				graphics.setColor(0xffffff);
				if (day == 6 && bonusCount == 0) {
					if (dialogFlag == 0) {
						graphics.setColor(0xffffff);
						graphics.drawString("在最终行星", originX + 60, originY + 30, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("进入最后课题!", originX + 60, originY + 46, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("回到宾馆后,", originX + 60, originY + 62, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("要充分进行", originX + 60, originY + 78, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString("魔法合成!", originX + 60, originY + 94, Graphics.TOP | Graphics.HCENTER);
						graphics.drawImage(sprites[37], originX + 95, originY + 5, Graphics.TOP | Graphics.LEFT);
						// Returns early so the required magic is not drawn under this notice.
						return;
					} else {
						graphics.drawString("接下来,暗黑太阳2层:", originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
						// This branch is reached only when day is not 6. planetNames has 7
						// entries, so day must be 0..5 here.
						graphics.drawString("接下来," + planetNames[day] + "星:", originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
				}
			}
			graphics.setColor(0xffffff);
			graphics.drawString("必修魔法", originX + 60, originY + 56, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(elementColors[row]);
			graphics.drawString(elementalKana[row][column], originX + 60, originY + 72, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(sprites[37], originX + 95, originY + 15, Graphics.TOP | Graphics.LEFT);

// screenState==84,第一关的必修魔法
		} else if (screenState == 84) {
			fillBackground(graphics, 0x000000);
			drawFrameBox(graphics, 116, 60, 0, 0, 0x000000);
			graphics.setColor(0xffffff);
			graphics.drawString(planetNames[0] + "星:", originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("必修魔法", originX + 60, originY + 56, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(elementColors[4]);
			graphics.drawString(elementalKana[4][0], originX + 60, originY + 72, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(sprites[37], originX + 95, originY + 15, Graphics.TOP | Graphics.LEFT);

		} else if (screenState == 79) {
			fillBackground(graphics, 0x000000);
			// Flag 11 draws a full-screen picture and skips the stars and dialogue. Sprite 84 is
			// drawn after 85 so it lies on top.
			if (dialogFlag == 11) {
				graphics.drawImage(sprites[85], originX + 0, originY + 0 + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[86], originX + 0, originY + 0 + 1 + 63, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[84], originX + 0, originY + 0 + 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[87], originX + 50, originY + 5, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[88], originX + 5, originY + 105, Graphics.TOP | Graphics.LEFT);
				return;
			}

			graphics.drawImage(sprites[58], originX + 60, originY + 30, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(sprites[37], originX + 85, originY + 5, Graphics.TOP | Graphics.LEFT);

			graphics.drawImage(sprites[0], originX + 10, originY + 40, Graphics.TOP | Graphics.LEFT);
// 星尘飞散,出界后从(60,37)重新发射
			for (int y = 0; y < 20; y++) {
				particles[y][0] += particles[y][2];
				particles[y][1] += particles[y][3];
				graphics.drawImage(sprites[56], originX + particles[y][0], originY + particles[y][1], Graphics.TOP | Graphics.LEFT);

				// Same relaunch rule as the credits particles, but they restart from (60,37)
				// instead of (60,60).
				if (particles[y][0] > 120 || particles[y][1] > 120 || particles[y][0] < 0 || particles[y][1] < 0) {
					particles[y][0] = 60;
					particles[y][1] = 37;

					particles[y][2] = (random.nextInt() >>> 1) % 6;
					if ((random.nextInt() >>> 1) % 2 == 1) {
						particles[y][2] *= -1;
					}
					particles[y][3] = (random.nextInt() >>> 1) % 6;
					if ((random.nextInt() >>> 1) % 2 == 1) {
						particles[y][3] *= -1;
					}
				}
			}
//对话框
			drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
			// The tint components must each be 0..255 for setColor.
			graphics.setColor(tintRed, tintGreen, tintBlue);
			if (dialogFlag == 1 || dialogFlag == 10) {
				graphics.setColor(tintRed, tintGreen, tintBlue);
			}

			// Flag 10 draws only one line, entry 22.
			if (dialogFlag == 10) {
				graphics.drawString(dialogScripts[2][1][2 + dialogFlag * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawString(dialogScripts[2][1][2 + dialogFlag * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[2][1][3 + dialogFlag * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
}
