import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen {
   Image background;
   Image copyrightImage;
   Image iconImage;
   static final String[] buttonLabels = new String[]{"跳过", "菜单", "返回", " ♪ ", " － ", "取说", "中止", "标题", "系统"};
   /**
    * Ten priorities are listed, though only nine commands are built from them.
    */
   static final int[] commandTypes = new int[]{1, 1, 1, 2, 2, 1, 2, 2, 1, 2};
   static int nextScreen;
   private int dirtyFlags;
   private int[] counters;
   private int screenWidth;
   private int bottomY;
   private int originX;
   private int originY;
   private Font font;
   private int charWidth;
   private int lineHeight;
   private Image[] sprites;
   private AnimFrame[] effects;
   private Command[] commands;
   private int pendingSlot0;
   private int pendingParam;
   private int pendingOption0;
   private int pendingAction;
   private int health;
   private int pendingOption1;
   private int idleCounter;
   private byte[] saveData;
   private Random random;
   private Image bannerImage;
   private static final String[] loadingTexts = new String[]{"  读取中.... ", "(C) Kestrel"};
   private static final int[] palette = new int[]{16777215, 16711680, 65535, 65408, 16776960, 16744512, 33023};
   private static boolean autoReturn = true;
   private static int tickCount;
   private static int tickLimit;
   private static int defenseBonus = 0;
   private static int levelCount = 0;
   private static int[][] menuLayout = new int[][]{{34, 32, 0, 32}, {35, 50, 0, 50}, {45, 45, 0, 45}, {37, 35, 0, 35}, {30, 39, 0, 39}, {37, 43, 0, 43}, {34, 42, 0, 42}, {41, 35, 0, 35}, {37, 48, 0, 48}};
   private static boolean bonusRound = false;
   private static int[][] particles = new int[20][4];
   private static final String[][] tutorialTexts = new String[][]{{"集训补习在七", "耀星的星系", "进行,在所有", "星星上的课题都", "完成的话就合格", "允许升级!!"}, {"星星会变成", "地下迷宫", "每次造访", "构造会发生变化", "", "", "从宝盒中挑选", "完全恢复那些", "装备的星屑和", "魔法,", "一边击退敌人", "一边找老师!!", "打倒老师后", "下一层台阶就", "出现", "给最下层的老师", "提交课题", "应该显示实力", "得到承认的话", "那个星星的补", "习就合格攻取下", "一个星星上", "的课题", "", "只要回到宾馆", "星期就会变", "与星期一致的星星", "敌人比平时强", "但是魔法", "容易到手", "星屑在", "回到宾馆后", "会消失,需要注意", "", "", ""}, {"把3个魔法和", "起来制成新的", "魔法,这被称作", "魔法合成,记忆", "的魔法个数即使", "是0也可以使用"}, {"用左右选择魔法", "的属性用上下选", "择魔法的强度进行", "攻击,右下角是敌人", "的属性,这个属性", "右边的魔法是弱点", "但是土的下面是", "火,请注意同一属", "性的攻击会被", "无效化,也不可", "忘记", ""}};
   private static boolean isSaving;
   String[] mainMenuItems = new String[]{"新游戏", "读记录", "帮助"};
   private static int titleCursor = 0;
   private static int titleTimer = 0;
   private static int lineHalfWidth;
   private static int scrollY;
   private static int scrollX;
   private static int slideOffset;
   private static int messageIndex;
   private static int cycleCount;
   private static final String[][] creditTexts = new String[][]{{"制作人", "青木", "花子"}, {"助理制片人", "森本", "美和"}, {"项目经理", "松井", "健"}, {"导演", "藤本", "和也"}, {"游戏设计", "吉川", "大辅"}, {"编程", "小池", "翔"}, {"角色设计", "吉川", "大辅"}, {"动画", "中村", "亮"}, {"动画", "野口", "正人"}, {"动画", "岩田", "修"}, {"项目支持", "上野", "浩二"}, {"项目支持", "秋山", "健太"}, {"音响", "大森", "隆"}, {"发行商", "星桥互动", ""}};
   boolean scrollDone = false;
   int scrollOffset = 0;
   int scrollLimit;
   private static final String[][] helpTexts = new String[][]{{"          帮助", "", "操作方式：", "左软键、5键确定", "右软键返回", "用五项方向键", "控制人物移动"}, {"          关于", "", "星桥-中国地区发行商", "www.publisher.example", "010-55501234", "support@publisher.example"}};
   int helpPage = 0;
   private static boolean effectActive = false;
   private static int offsetY2 = 0;
   private static int effectTimer = 0;
   private static int[] animFrames = new int[10];
   private static int[][] recipeTable = new int[15][2];
   private static int[][] lineScales = new int[15][2];
   private static int[][] bonusRects = new int[10][2];
   private static int cycleLimit = 0;
   private static int activeLevel = 0;
   private static int frameCounter2 = 0;
   private static int[] flipState = new int[5];
   private static int[][] powerRects = new int[5][2];
   private static int[][] enemyRects = new int[10][2];
   private static int clampedCount = 0;
   /**
    * Entry k holds k+1 pairs, growing from one pair up to five.
    */
   private static final int[][][] levelPatterns = new int[][][]{{{90, 5}}, {{85, 2}, {95, 8}}, {{80, 0}, {90, 5}, {100, 10}}, {{75, -3}, {85, 2}, {95, 8}, {105, 13}}, {{70, -5}, {80, 0}, {90, 5}, {100, 10}, {110, 15}}};
   private static int[][] fallPositions = new int[5][2];
   private static int anchorIndex = 0;
   private static int[][] basePositions = new int[10][2];
   private static int[][] cellBuffer = new int[10][2];
   private static int debrisTimer = 0;
   private static int debrisCount = 0;
   private static int[] animIndex = new int[10];
   private static int[] circleRadius = new int[2];
   private static int arcStep = 0;
   private static int[][] dropPositions = new int[20][2];
   private static int particleTimer = 0;
   private static int animTick = 0;
   private static int maxHealth = 100;
   private static int maxPower = 100;
   private static boolean autoRefresh = true;
   private static int menuCursor = 1;
   private static final String[] optionLabels = new String[]{"音乐", "入门", "帮助", "关", "开", "退出游戏"};
   private static int delayTicks;
   private static int animPhase;

   public void onEnter() {
      Object lock = new Object();
      Object inputRef = null;
      Object outputRef = null;
      // State 0 makes paint draw the loading screen for the whole of onEnter.
      nextScreen = 0;
      dirtyFlags = 0;

      try {
         this.bannerImage = Image.createImage("/m.png");
         background = Image.createImage("/frame.png");
         copyrightImage = Image.createImage("/copyright.png");
         iconImage = Image.createImage("/loading.png");
      } catch (Exception e) {
         System.out.println("mlogo");
      }

      GameDisplay.repaint();
      // Waits on a private lock that nothing notifies, so this is just a timed pause of up to 2
      // seconds while the banner shows. An interrupt ends the pause early and loading carries on.
      synchronized(lock) {
         try {
            lock.wait(2000L);
         } catch (InterruptedException e) {
         }
      }

      // Clearing the banner makes drawLoadingScreen switch from the banner to the progress bar on
      // the next paint.
      this.bannerImage = null;
      System.gc();
      counters = new int[16];

      for(int i = 0; i < 16; ++i) {
         counters[i] = 0;
      }

      screenWidth = GameSystem.width;
      bottomY = GameSystem.height;
      // Centers a 120x160 area. On a 176x208 screen this gives originX 28 and originY 24. Screens
      // smaller than the area give negative origins.
      originX = (screenWidth - 120) / 2;
      originY = (bottomY - 160) / 2;
      font = GameDisplay.getFont(1);
      charWidth = font.stringWidth("@");
      lineHeight = font.getHeight();
      // With a fixed seed the sequence is the same on every run. Because update draws one value
      // per tick, later draws depend on how many ticks have passed.
      random = new Random(19780624L);
      idleCounter = 0;
      // This value has the 16777216 bit set, which update tests to decide on a repaint.
      dirtyFlags = 117440512;
      counters[0] = 0;
      GameDisplay.repaint();

      try {
         byte[] buffer = new byte[6144];
         InputStream in = this.getClass().getResourceAsStream("res.jah");
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         sprites = new Image[98];
         int loaded = 0;

         // each entry keeps the first prefixLength bytes of the previous one and reads only the rest
         for(int index = 0; index < 91; ++index) {
            // Each header is two big-endian 16-bit values, so prefix and data lengths each run 0
            // to 65535. Their sum must fit the 6144-byte buffer, or read throws and the catch
            // below reports it and skips the rest of loading.
            int prefixLength = (in.read() << 8) + in.read();
            int dataLength = (in.read() << 8) + in.read();
            in.read(buffer, prefixLength, dataLength);
            sprites[index] = Image.createImage(buffer, 0, prefixLength + dataLength);
            dirtyFlags = 1;
            // The bar counts 119 steps in all. The last sprite here shows 91*100/119 = 76 percent.
            counters[0] = (index + 1) * 100 / 119;
            GameDisplay.repaint();
         }

         effects = new AnimFrame[21];

         for(int index = 0; index < 21; ++index) {
            effects[index] = new AnimFrame();
            int prefixLength = (in.read() << 8) + in.read();
            int dataLength = (in.read() << 8) + in.read();
            in.read(buffer, prefixLength, dataLength);
            out.write(buffer, 0, prefixLength + dataLength);
            out.reset();
            dirtyFlags = 1;
            // The effect loop counts from step 99, so it shows 83 percent up to 119*100/119 = 100
            // percent.
            counters[0] = (index + 1 + 98) * 100 / 119;
            GameDisplay.repaint();
         }

         in.close();
         Object closedRef = null;
         int start = 0;

         // the seven images share res2.jah and differ only in one 32-byte block each
         for(int index = 91; index < 98; ++index) {
            // The file is reopened for each image because the stream only moves forward and every
            // image needs the shared head again.
            InputStream variantIn = this.getClass().getResourceAsStream("res2.jah");
            new ByteArrayOutputStream();
            variantIn.read(buffer, 0, 41);
            // Skip to this image's block among the seven, then skip the rest. For index 93 that is
            // 64 bytes before the block and 128 after.
            variantIn.skip((long)(32 * (index - 91)));
            variantIn.read(buffer, 41, 32);
            variantIn.skip((long)(32 * (6 - (index - 91))));
            variantIn.read(buffer, 73, 307);
            // The image is 41 head bytes, 32 block bytes and 307 tail bytes, 380 in total. This
            // must match the offsets used by the reads above.
            sprites[index] = Image.createImage(buffer, 0, 380);
            variantIn.close();
            Object released = null;
         }

         Object released = null;
         Thread.sleep(1000L);
      } catch (Exception e) {
         e.printStackTrace();
         GameSystem.showError(e);
      }

      // Type 1 is Command.SCREEN, and commandTypes supplies the priority. Only its first nine
      // entries are read.
      commands = new Command[9];

      for(int i = 0; i < 9; ++i) {
         commands[i] = new Command(buttonLabels[i], 1, commandTypes[i]);
      }

      counters[0] = 0;
      saveData = null;
      this.verifySave();
      pendingSlot0 = -1;
      pendingAction = -1;
      System.gc();
      // State 3 runs startNewGame on the next update, and paint draws nothing in that state.
      nextScreen = 3;
      this.loadSettings();
      GameSystem.inputEnabled = 1;
   }

   public void update() {
      // Loops until the suspended flag is cleared. Each pass forces a full repaint and drops any
      // key still marked held from before the suspend.
      while(GameDisplay.isSuspended()) {
         GameDisplay.resume();
         dirtyFlags = 117440512;
         GameDisplay.repaint();
         GameDisplay.setSuspended(false);
         GameSystem.keyHeld = false;
      }

      // Advances the generator once per tick even in states that never draw from it.
      random.nextInt();
      switch(nextScreen) {
      case 3:
         this.startNewGame();
         break;
      case 4:
         this.handleTitleInput();
         break;
      case 8:
         this.updateIntro();
         break;
      case 9:
         this.handleInput();
         break;
      case 10:
         this.updateFrame();
         break;
      case 11:
         this.updateConfirm();
         break;
      case 12:
         this.handleBonusInput();
         break;
      case 13:
         this.handleDialogInput();
         break;
      case 14:
         this.handleMergeInput();
         break;
      case 15:
         this.handleTutorialInput();
         break;
      case 16:
         this.handleResultInput();
         break;
      case 17:
         this.updateTrainingInput();
         break;
      case 18:
         this.handleMenuInput();
         break;
      case 19:
         this.updateTransition();
         break;
      case 20:
         this.updateGameState();
         break;
      case 21:
         this.resetGame();
         break;
      case 22:
         this.updateAnimation();
         break;
      case 23:
         this.handleCancelInput();
         break;
      case 25:
         this.updateMainMenu();
         break;
      case 26:
         this.handleQuitInput();
         break;
      case 27:
         this.handleListInput();
      }

      // The request is cleared whether or not it plays. When saveData[5] is not 1 the sound is
      // dropped, not queued.
      if (pendingSlot0 >= 0) {
         if (saveData[5] == 1) {
            GameUtil.dispatch(0, effects[pendingSlot0]);
            GameUtil.configure(0, pendingParam);
         }

         pendingSlot0 = -1;
      }

      if (pendingAction >= 0) {
         if (saveData[5] == 1) {
            GameUtil.dispatch(1, effects[pendingAction]);
            GameUtil.configure(1, health);
         }

         pendingAction = -1;
      }

      // Only the 16777216 bit triggers a repaint. paint clears every flag afterwards, so each
      // request repaints once.
      if ((dirtyFlags & 16777216) != 0) {
         GameDisplay.repaint();
      }

      // After 100 ticks the lights are switched on again on every following tick, because the
      // counter is not reset here.
      if (autoRefresh && ++idleCounter >= 100) {
         LightControl.setLights(true);
      }

   }

   public void paint(Graphics graphics) {
      // Drawing and the flag reset happen under the Graphics lock. A flag set during paint is
      // cleared with the rest.
      synchronized(graphics) {
         graphics.setFont(font);
         switch(nextScreen) {
         case 0:
            this.drawLoadingScreen(graphics);
            break;
         case 4:
            this.drawMenu(graphics);
            this.drawSoftKeys(graphics, "确定", "", "退出");
            break;
         case 8:
            this.drawIntro(graphics);
            break;
         case 9:
            this.paintCalendar(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 10:
            this.paintField(graphics);
            this.drawSoftKeys(graphics, "菜单", "", "系统");
            break;
         case 11:
            this.paintScreen(graphics);
            this.drawSoftKeys(graphics, "确定", "", "");
            break;
         case 12:
            this.paintSettings(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 13:
            this.paintMenu(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 14:
            this.paintMerge(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 15:
            this.paintRecipe(graphics);
            this.drawSoftKeys(graphics, "", "", "返回");
            break;
         case 16:
            this.paintHelp(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 17:
            this.paintTraining(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 18:
            this.paintStats(graphics);
            break;
         case 19:
            this.drawTransition(graphics);
            break;
         case 20:
            this.paintGameState(graphics);
            this.drawSoftKeys(graphics, "确定", "", "");
            break;
         case 21:
            this.drawResetScreen(graphics);
            break;
         case 22:
            this.paintResult(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 23:
            this.paintDetails(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 25:
            this.paintMainMenu(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 26:
            this.drawQuitDialog(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 27:
            this.drawListScreen(graphics);
            this.drawSoftKeys(graphics, "", "", "返回");
         }

         dirtyFlags = 0;
      }
   }

   public void onError(Exception exception) {
   }

   void fillBackground(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, bottomY);
   }

   // filled box with a tiled border, centered in the 120x128 area and shifted by offsetX/offsetY
   void drawFrameBox(Graphics graphics, int width, int height, int offsetX, int offsetY, int color) {
      graphics.setColor(color);
      // The fill spans the given size. For width 100 its left edge is originX + 10 + offsetX.
      graphics.fillRect(originX + (120 - width) / 2 + offsetX, originY + (128 - height) / 2 + offsetY, width, height);

      int i;
      // Edge tiles step 10 pixels and the count is width/10. A width that is not a multiple of 10
      // leaves its remainder to the corner pieces.
      for(i = 0; i < width / 10; ++i) {
         graphics.drawImage(sprites[83], originX + (120 - width) / 2 + i * 10 + offsetX, originY + (128 - height) / 2 - 2 + offsetY, 20);
         graphics.drawImage(sprites[76], originX + (120 - width) / 2 + i * 10 + offsetX, originY + (128 - height) / 2 + height - 2 + offsetY, 20);
      }

      for(i = 0; i < height / 10; ++i) {
         graphics.drawImage(sprites[77], originX + (120 - width) / 2 - 2 + offsetX, originY + (128 - height) / 2 + i * 10 + offsetY, 20);
         graphics.drawImage(sprites[80], originX + (120 - width) / 2 + width - 2 + offsetX, originY + (128 - height) / 2 + i * 10 + offsetY, 20);
      }

      // Corners are drawn last so they cover the ends of the edge tiles. Like the edges, they sit
      // 2 pixels outside the fill.
      graphics.drawImage(sprites[79], originX + (120 - width) / 2 - 2 + offsetX, originY + (128 - height) / 2 - 2 + offsetY, 20);
      graphics.drawImage(sprites[82], originX + (120 - width) / 2 + width - 10 + 2 + offsetX, originY + (128 - height) / 2 - 2 + offsetY, 20);
      graphics.drawImage(sprites[78], originX + (120 - width) / 2 - 2 + offsetX, originY + (128 - height) / 2 + height - 10 + 2 + offsetY, 20);
      graphics.drawImage(sprites[81], originX + (120 - width) / 2 + width - 10 + 2 + offsetX, originY + (128 - height) / 2 + height - 10 + 2 + offsetY, 20);
   }

   /**
    * Same tile layout as drawFrameBox without the fill. The two must change together or framed
    * boxes and bare borders will no longer line up.
    */
   void drawFrameBorder(Graphics graphics, int width, int height, int offsetX, int offsetY) {
      int i;
      for(i = 0; i < width / 10; ++i) {
         graphics.drawImage(sprites[83], originX + (120 - width) / 2 + i * 10 + offsetX, originY + (128 - height) / 2 - 2 + offsetY, 20);
         graphics.drawImage(sprites[76], originX + (120 - width) / 2 + i * 10 + offsetX, originY + (128 - height) / 2 + height - 2 + offsetY, 20);
      }

      for(i = 0; i < height / 10; ++i) {
         graphics.drawImage(sprites[77], originX + (120 - width) / 2 - 2 + offsetX, originY + (128 - height) / 2 + i * 10 + offsetY, 20);
         graphics.drawImage(sprites[80], originX + (120 - width) / 2 + width - 2 + offsetX, originY + (128 - height) / 2 + i * 10 + offsetY, 20);
      }

      graphics.drawImage(sprites[79], originX + (120 - width) / 2 - 2 + offsetX, originY + (128 - height) / 2 - 2 + offsetY, 20);
      graphics.drawImage(sprites[82], originX + (120 - width) / 2 + width - 10 + 2 + offsetX, originY + (128 - height) / 2 - 2 + offsetY, 20);
      graphics.drawImage(sprites[78], originX + (120 - width) / 2 - 2 + offsetX, originY + (128 - height) / 2 + height - 10 + 2 + offsetY, 20);
      graphics.drawImage(sprites[81], originX + (120 - width) / 2 + width - 10 + 2 + offsetX, originY + (128 - height) / 2 + height - 10 + 2 + offsetY, 20);
   }

   void drawLoadingScreen(Graphics graphics) {
      this.fillBackground(graphics, 0);
      if (this.bannerImage != null) {
         // Subtraction binds tighter than the shift, so this halves the free space and centers the
         // banner.
         int x = GameSystem.width - this.bannerImage.getWidth() >> 1;
         int y = GameSystem.height - this.bannerImage.getHeight() >> 1;
         graphics.drawImage(this.bannerImage, x, y, 20);
      } else {
         graphics.setColor(116, 5, 51);
         graphics.fillRect(0, bottomY / 2 - 20 - lineHeight, screenWidth, 40 + 2 * lineHeight);
         graphics.setColor(235, 20, 89);
         graphics.drawLine(0, bottomY / 2 - 20 - lineHeight, screenWidth, bottomY / 2 - 20 - lineHeight);
         graphics.drawLine(0, bottomY / 2 + 20 + lineHeight, screenWidth, bottomY / 2 + 20 + lineHeight);
         graphics.setColor(16777215);
         graphics.drawString(loadingTexts[0], screenWidth / 2 - 10 * charWidth, bottomY / 2 - 16, 36);
         graphics.drawImage(iconImage, screenWidth / 2, bottomY / 2 + 55, 33);
         graphics.setColor(240, 107, 123);

         int i;
         // Eleven slots, one per 10 percent from 0 to 100.
         for(i = 0; i <= 10; ++i) {
            graphics.fillRect(screenWidth / 2 + (i - 5) * 10 - 4, bottomY / 2 - 8, 8, 16);
         }

         graphics.setColor(189, 3, 63);

         // A slot fills once its 10-percent mark is reached. At 0 percent one slot is already
         // filled, at 76 percent eight are filled, and at 100 percent all eleven are.
         for(i = 0; i * 10 <= counters[0]; ++i) {
            graphics.fillRect(screenWidth / 2 + (i - 5) * 10 - 4, bottomY / 2 - 8, 8, 16);
         }

         graphics.setColor(116, 5, 51);
         graphics.fillRect(screenWidth / 2 + 5 * charWidth, bottomY / 2 - 16 - lineHeight, 3 * charWidth, lineHeight);
         graphics.setColor(16777215);
         // Anchor 36 is BOTTOM|LEFT. The start column moves left by one character per extra digit,
         // so one, two and three digits end at the same place.
         graphics.drawString((new StringBuffer()).append(counters[0]).append("%").toString(), screenWidth / 2 + (counters[0] < 10 ? 7 : (counters[0] < 100 ? 6 : 5)) * charWidth, bottomY / 2 - 16, 36);
      }

   }
}
