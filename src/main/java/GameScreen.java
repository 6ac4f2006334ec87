import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameScreen extends Screen
    {
    Image background;
	
    Image iconImage;
	
    Image copyrightImage;
	
    /**
     * Nine labels here against ten entries in commandTypes, so an index shared by both arrays is
     * only valid in both up to 8.
     */
    static final String buttonLabels[] = {
	    "\u8df3\u8fc7", "\u83dc\u5355", "\u8fd4\u56de", " \u266a ", 
	    " \uff0d ", "\u53d6\u8bf4", "\u4e2d\u6b62", "\u6807\u9898",
	    "\u7cfb\u7edf"
	};
    /**
     * 1 and 2 match the MIDP Command.SCREEN and Command.BACK type constants.
     */
    static final int commandTypes[] = { 1, 1, 1, 2, 2, 1, 2, 2, 1, 2 };
	
    /**
     * Every static field here is shared by all GameScreen instances and keeps its value when a new
     * screen is built, so anything that must restart with a new game has to be reset explicitly.
     */
    static int nextScreen;
	
    private int dirtyFlags;
	
    private int counters[];
	
    private int screenWidth;
	
    private int bottomY;
	
    private int originX;
	
    private int originY;
	
    private Font font;
	
    private int charWidth;
	
    private int lineHeight;
	
    private Image spriteSheet[];
	
    private AnimFrame drawList[];
	
    private Command commandList[];
	
    private int pendingSlot0;
	
    private int pendingParam;
	
    private int counter2;
	
    private int pendingAction;
	
    private int health;
	
    private int delayTimer;
	
    /**
     * Unlike the static flags below, this starts over as true for each new GameScreen.
     */
    private boolean autoReset = true;
	
    private int idleCounter;
	
    private byte saveData[];
	
    private Random random;
	
    private Image bannerImage;
	
    static final String loadingTexts[] = {"  \u8bfb\u53d6\u4e2d.... ", "(C) Studio Example" };
	
    private static int fadeRed;
	
    private static int confirmChoice;
	
    private static int encounterBlocked;
	
    private static int screenState;
	
    private static int animTick2;
	
    private static int colorRed;
	
    private static final String storyLines[] = {
	    "", "\u67d0\u5904", "\u65f6\u5149\u7684", "\u5c3d\u5934", 
	    "\u6709\u53e6\u4e00\u4e2a\u5b87\u5b99", "", "", "\u8fd9\u91cc\u6ca1\u6709\u79d1\u5b66,", 
	    "\u8fd9\u91cc\u662f\u7531\u9b54\u5b66\u652f\u914d\u7684", "\u4e16\u754c!", "", "\u9b54\u6cd5\u7687\u56fd", 
	    "\u5948\u6bd4\u5c24\u62c9!", "", "\u4ece\u5404\u5730", "\u4f18\u79c0\u7684\u5b66\u751f", 
	    "\u805a\u96c6\u5230", "\u9b54\u6cd5\u5b66\u6821", "", "\u7687\u7acb\u9b54\u6cd5\u5b66\u9662", ""
	};
    private static final String courseNames[] = {
	    "2\u5e74\u7ea74\u73ed", "\u7433\u7433", "\u9b54\u6cd52B", 
	    "\u521d\u7ea7\u70bc\u91d1\u672f", "1\u7ea7\u53ec\u5524\u672f", "\u5492\u8bed\u8bed\u6cd5", 
	    "\u56e0\u4e3a\u4ee5\u4e0a\u5b66\u5206\u4e0d\u591f", "\u6240\u4ee5...\uff0c\u843d\u699c!!", 
	    "\u53d7\u547d\u4ee4\u5728\u4e03\u66dc\u661f\u4e0a", "\u53c2\u52a0\u8865\u4e60\u96c6\u8bad\u5b66\u6821", 
	    "\u53ea\u8981\u8003\u8bd5\u5408\u683c", "\u5c31\u80fd\u5f97\u5230\u5b66\u5206", "\u8001\u5e08!\u8865\u4e60", 
	    "\u5982\u679c\u4e0d\u53ca\u683c\u7684\u8bdd...", "\u4f1a\u600e\u6837\uff1f", "", "\u9000\u5b66!!", 
	    "", "\u6709\u4ec0\u4e48\u4e0d\u61c2\u7684\u4e8b\u60c5", "\u8bf7\u53c2\u7167\u8bf4\u660e", 
	    "\u90a3\u4e48\u5206\u6570\u5ba3\u5e03", "\u7ed3\u675f!", "\u597d\u4e0d\u5bb9\u6613", 
	    "\u8fdb\u4e86\u8fd9\u6240\u5b66\u6821", "\u5982\u679c\u88ab\u52d2\u4ee4\u9000\u5b66", 
	    "\u8fd8\u4f1a\u88ab\u9a71\u9010\u51fa\u9b54\u6cd5\u754c", "\u4f5c\u9b54\u6cd5\u5bb6", 
	    "\u7684\u68a6\u60f3\u5c31...", "\u65e0\u6cd5\u63a5\u53d7!", "\u7edd\u5bf9\u65e0\u6cd5\u63a5\u53d7!", 
	    "\u8fd9\u6b21\u96c6\u8bad\u8865\u4e60", "\u7edd\u5bf9\u4e0d\u8bb8\u5931\u8d25!"
	};
    private static int choiceIndex;
	
    private static final String fruitNames[] = {
	    "\u767d\u8272\u8584\u8377", "\u706b\u5c71\u8349\u8393", "\u7fe1\u7fe0\u897f\u74dc", 
	    "\u9752\u6da9\u67d1\u6a58", "\u9ec4\u91d1\u82f9\u679c", "\u9ed1\u5de7\u514b\u529b", 
	    "\u6697\u9ed1\u592a\u9633"
	};
    /**
     * Seven entries, the same count as fruitNames, elementNames, numberNames and dayPositions, so
     * one index in 0..6 can select from all of them.
     */
    private static final int palette[] = {
	    16777215, 16711680, 65535, 65408, 16776960, 16744512, 
	    33023
	};
    /**
     * 6 is the last valid index of the seven-entry tables.
     */
    private static int lastDayIndex = 6;
	
    private static final String elementNames[] = {
	    "\u6708", "\u706b", "\u6c34", "\u6728", "\u91d1", "\u571f",
	    "\u65e5"
	};
    private static final String numberNames[] = {
	    "\u4e00", "\u4e8c", "\u4e09", "\u56db", "\u4e94", "\u516d", "\u65e5"
	};
    /**
     * Stored as bytes, so each coordinate must stay within -128..127; the largest used here is 83.
     */
    private static final byte dayPositions[][] = { { 55, 10 }, { 83, 23 }, { 83, 52 }, { 55, 66 }, { 25, 51 }, { 25, 22 }, { 52, 35 } };
	
    private static int day;
	
    private static int bonusCount;
	
    private static int acceptedState;
	
    private static boolean autoReturn = true;
    private static final String menuLabels[] = {
	    "\u9b54\u6cd5", "\u5954\u5411\u661f\u661f", "\u72b6\u6001", "\u4fdd\u5b58"
	};
    /**
     * One row per menuLabels entry; both arrays must keep the same length of four.
     */
    private static final int menuOffsets[][] = {
	    { 15, 92 }, { 45, 65 }, { 30, 80 }, { 65, 90 }
	};
    private static boolean gridDirty = false;
    private static int baseTile = 0;
	
    /**
     * Valid indices run 0..29 on both axes; neighbour lookups through directions must be
     * bounds-checked at the edges.
     */
    private static int board[][] = new int[30][30];
	
    /**
     * The first four offsets are the orthogonal neighbours and the last four the diagonals, so
     * looping over indices 0..3 gives four-way moves and 0..7 eight-way moves. With y growing
     * downward, { 0, -1 } is the cell above.
     */
    private static final int directions[][] = { { 0, -1 }, { -1, 0 }, 
	    { 1, 0 }, { 0, 1 }, { -1, -1 }, { 1, -1 }, { -1, 1 },{ 1, 1 } };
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
	
    private static int columnIndex;
	
    private static int mode;
	
    /**
     * Seven entries, one per row of the seven-entry tables above.
     */
    private static final int difficultyBase[] = { 3, 0, 6, 9, 0, 6, 0 };
	
    private static int attackBonus = 0;
	
    private static int defenseBonus = 0;
	
    private static boolean isBattleOver = false;
	
    private static int enemyHealth;
	
    private static int enemyIndex;
	
    private static boolean idleTimedOut = false;
	
    private static int phase = 0;
	
    /**
     * Eight slots, while enemyStats has six, so a stat index valid for the player is not always
     * valid for the enemy.
     */
    private static int playerStats[] = {
	    1, 50, 50, 30, 30, 30, 15, 0
	};
    private static int enemyStats[] = { 50, 30, 5, 0, 0, 0 };
	
    private static int spareCount = 0;
	
    /**
     * Eleven rows of four values, the same row count as professionNames.
     */
    private static final int stageConfigs[][] = {
	    { 110, 15, 2, 5 },
	    { 120, 12, 5, 5 },
	    { 115, 20, 8, 0 },
	    { 130, 12, 10, 10 },
	    { 140, 12, 12, 15 },
	    { 130, 12, 15, 10 },
	    { 140, 10, 15, 15 },
	    { 300, 5, 12, 50 },
	    { 250, 8, 15, 20 }, 
	    { 300, 5, 20, 50 },
	    { 350, 3, 25, 100 }
	};
    /**
     * Rows differ in length: most have five names, rows 7 and 10 have one, and row 9 has seven.
     * Any index into a row must be bounded by that row's own length, not by 5.
     */
    private static final String professionNames[][] = {
	    { "\u4e0b\u7ea7\u751f", "\u540c\u5b66", "\u4e0a\u7ea7\u751f", 
		"\u7279\u5f55\u751f", "\u7855\u58eb\u73ed" },
	    { "\u7814\u7a76\u751f", "\u5973\u9b54", "\u8d85\u80fd\u529b\u8005", 
		"\u4fdd\u9556", "\u9ed1\u6697\u4e3b\u4eba" },
	    { "\u4e49\u5974\u5b9d", "\u9b54\u5bfc\u5b9d", "\u6597\u72ac", 
		"\u5730\u72f1\u4e09\u5934\u72ac", "\u9b54\u754c\u72ac" },
	    { "\u533f\u540d\u8005", "\u66b4\u98ce\u5973\u795e", "\u9f99\u5973\u9a91\u58eb", 
		"\u4e3d\u4e3d\u4e1d", "\u963f\u65af\u5854\u7f57\u7279" },
	    { "\u82f1\u666e", "\u77f3\u50cf\u9b3c", "\u5361\u4ee5\u7a46", 
		"\u6777\u5179\u65af", "\u963f\u8499" },
	    { "\u9f99\u9a91\u58eb", "\u9b54\u5bfc\u6218\u58eb", "\u9f99", 
		"\u767e\u91cc\u65af", "\u963f\u52a0\u96f7\u65af" },
	    { "\u667a\u5929\u4f7f", "\u5929\u4f7f", "\u6218\u673a\u5973\u795e", 
		"\u5815\u843d\u5929\u4f7f", "\u5927\u5929\u4f7f" },
	    { "\u58a8\u4e18\u5229" },
	    { "\u9b54\u5b66\u6559\u5e08", "\u8d24\u8005\u9ea6\u5409\u5965\u5c14", "\u7ec8\u7ed3\u8005", 
		"\u6b7b\u795e", "\u9ea6\u5409\u5927\u5e08" },
	    { "\u5de8\u517d\u62c9\u54c8\u4f2f", "\u90aa\u9f99", "\u7ec8\u7ed3\u602a\u517d", 
		"\u5927\u5730\u6bcd\u9f99", "\u5df4\u54c8\u59c6\u7279", "\u8f6e\u56de\u86c7\u795e", "\u5317\u6b27\u602a\u9f99" },
	    { "\u6559\u7687" }
	};
    private static int cursor = 0;
	
    private static int levelCount = 0;
	
    /**
     * Nine rows, one per buttonLabels entry. In every row the third value is 0 and the fourth
     * equals the second.
     */
    private static int[][] menuLayout = {
	    { 34, 32, 0, 32 },
	    { 35, 50, 0, 50 }, 
	    { 45, 45, 0, 45 }, 
	    { 37, 35, 0, 35 }, 
	    { 30, 39, 0, 39 }, 
	    { 37, 43, 0, 43 }, 
	    { 34, 42, 0, 42 }, 
	    { 41, 35, 0, 35 },
	    { 37, 48, 0, 48 }
	};
    private static int[] lastTouchPos = {0, 0};
	
    private static boolean bossDefeated = false;
	
    private static boolean bonusRound = false;
	
    private static int damage = 0;
    /**
     * The first six rows hold ten names each, but the last row holds only one, so in that row only
     * index 0 is valid.
     */
    private static final String spellNamesByElement[][] = {
	    { "\u6708\u7597\u672f", "\u6708\u5149\u672f", "\u65b0\u6708\u672f", 
		"\u5f26\u6708\u672f", "\u6714\u6708\u672f", "\u5706\u6708\u672f", "\u5e7b\u6708\u7597\u6cd5", 
		"\u795e\u6708\u7597\u6cd5", "\u6708\u534e\u5927\u6cd5", "\u6708\u8bfb" },
	    { "\u706b\u82b1\u672f", "\u706b\u5f39\u672f", "\u706b\u7403\u672f", 
		"\u7206\u53d1\u672f", "\u706b\u5c71\u672f", "\u706b\u9f99\u672f", 
		"\u706b\u6d77\u672f", "\u706b\u6d41\u661f", "\u706b\u795e", "\u5730\u72f1" },
	    { "\u6c34\u7bad\u672f", "\u6c34\u67aa\u672f", "\u6d41\u6c34\u672f", 
		"\u9178\u96e8\u672f", "\u7011\u5e03\u672f", "\u6d2a\u6c34\u672f", 
		"\u6c6a\u6d0b\u672f", "\u6d77\u5578\u672f", "\u6c34\u795e",
		"\u94f6\u6cb3" },
	    { "\u98ce\u53f6\u672f", "\u53f6\u5203\u672f", "\u5343\u9488\u672f", 
		"\u4e07\u5203\u672f", "\u72c2\u98ce\u672f", "\u98ce\u66b4\u672f", 
		"\u9f99\u5377\u98ce", "\u66fc\u9640\u7f57", "\u795e\u6728",
		"\u4e16\u754c" },
	    { "\u98de\u5251\u672f", "\u5229\u5251\u672f", "\u6697\u9ed1\u5251", 
		"\u6b7b\u795e\u5251", "\u6781\u5149\u5251", "\u6708\u5149\u5203", 
		"\u963f\u745f\u738b\u5251", "\u5723\u5251", "\u795e\u5251", 
		"\u672b\u65e5"},
	    { "\u843d\u77f3\u672f", "\u9668\u77f3\u672f", "\u65e5\u5149\u672f", 
		"\u964d\u661f\u672f", "\u6781\u5149\u672f", "\u843d\u65e5\u672f", 
		"\u9ed1\u6d1e", "\u6cf0\u5766", "\u8d85\u65b0\u661f","\u5929\u7167" },
	    { "\u9003\u8d70" }
	};
    /**
     * Rows 0 to 5 have ten entries, but row 6 has only one, so a loop written for ten entries must
     * not reach it. The table is static and not final, so changes to it last for the life of the
     * process.
     */
    private static byte questStates[][] = { 
    	{ 5, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
    	{ 5, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, 
    	{ 5, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
    	{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, 
    	{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, 
    	{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, 
    	{ 0 } };
	
    /**
     * Twenty slots of four ints each; more than twenty live entries cannot be held.
     */
    private static int particles[][] = new int[20][4];
	
    /**
     * Row lengths are 3, 3, 3, 3, 5, 4, 2 and 2, so a cursor has to wrap by the length of the row
     * it is in.
     */
    private static final String menuTexts[][] = {
	    { "\u9b54\u6cd5\u8bcd\u5178", "\u9b54\u6cd5\u5408\u6210", "\u8bfe\u9898" },
	    { "\u770b\u72b6\u6001", "\u4f7f\u7528\u9b54\u6cd5", "\u4f7f\u7528\u661f\u5c51" }, 
	    { "    \u662f", "\u5426", "/" }, 
	    { "\u7b2c\uff11\u4e2a", "\u7b2c\uff12\u4e2a", "\u7b2c\uff13\u4e2a" },
	    { "\u9b54\u6cd5\u8bcd\u5178", "\u72b6\u6001/\u6062\u590d", "\u56de\u5230\u5bbe\u9986", 
		"\u7cfb\u7edf", "\u4fdd\u5b58" },
	    { "1.\u96c6\u8bad\u6982\u8981", "2.\u5730\u56fe", "3.\u9b54\u6cd5", "4.\u6218\u6597" },
	    { "\u7279\u5225\u8bfe\u9898:", "\u638c\u63e1\u7ec8\u6781\u9b54\u6cd5!" },
	    { "\u8fd9\u4e2a\u9b54\u6cd5", "\u65e0\u6cd5\u9009\u62e9" }
	};
	
private static final String dialogTexts[][] = { 
    { "\u8fd9\u6837", "\u4e00\u5929\u7ed3\u675f\u4e86", "", "\u5f3a\u5316\u5404\u5c5e\u6027\u7684\u9b54\u6cd5", 
	    "\u653b\u514b\u5404\u4e2a\u661f\u661f\u7684\u8bfe\u9898", "\u52aa\u529b\u5427", "\u8fd9\u662f\u8865\u4e60\u96c6\u8bad", 
	    "\u7684\u5185\u5bb9", "" } 
    };
	
    /**
     * Scripts have differing numbers of sections: two in scripts 0 and 2, one in script 1. Asking
     * for section 1 of script 1 would throw ArrayIndexOutOfBoundsException.
     */
    private static final String dialogScripts[][][] = { 
    { { "\u90a3\u4e48\u73b0\u5728\u7ed9\u6211", "\u770b\u770b\u4f60\u7684\u5b9e\u529b\u5427" },
      { "\u554a\u554a\u554a\u554a!!", "\u4e86\u4e0d\u8d77!!", "\u81f3\u6b64\u8865\u4e60\u5bc4\u5bbf", "\u7ed3\u675f!!", "\u8fd9\u4e48\u8bf4...", 
      	"\u53d8\u62103\u5e74\u7ea7\u5b66\u751f!?", "\u4f5c\u4e3a", "\u672c\u6821\u5b66\u751f", "\u5145\u6ee1\u81ea\u8c6a", "\u5347\u7ea7", 
      	"\u4e00\u5207\u6309\u8ba1\u5212...", "", "\u9b54\u529b\u7684\u63d0\u9ad8", "\u638c\u63e1\u9b54\u6cd5\u7684\u901f\u5ea6",
      	"\u540c\u65f6\u90fd\u53ef\u4ee5\u770b\u5230", "\u5f02\u5e38\u7684\u6210\u957f\u80fd\u529b...", 
      	"\u90a3\u4e2a\u5929\u8d4b\u7684\u624d\u80fd", "\u4e00\u5b9a\u4f1a\u628a", 
      	"\u9b54\u5e7b\u8005\u7684\u79f0\u53f7", "\u5230\u624b!!", "\u4ec0\u4e48\uff1f\u8001\u5e08", "", 
	"\u518d\u8d74\u4e03\u8000\u661f", "\u5f04\u5230\u7ec8\u6781\u9b54\u6cd5\u7684\u539f\u77f3", "\u8ba9\u7ec8\u6781\u9b54\u6cd5", 
	"\u8bde\u751f\u4e8e\u4e16\u5427!", "\u9b54\u6cd5\u539f\u77f3\u975e\u5e38\u6709\u529b", 
	"\u628a\u540c\u6837\u7684\u539f\u77f3\u5408\u6210", "\u624d\u80fd\u591f",
	"\u663e\u793a\u5176\u4ef7\u503c", "\u628a\u6240\u6709\u9b54\u6cd5", "\u5b66\u5230\u624b\u65f6,", 
	"\u518d\u5954\u5411", "\u9ed1\u6697\u592a\u9633\u5427!",
	"\u6211\u660e\u767d\u4e86", "" }
      },
      {{"\u4e45\u8fdd\u4e86!", "\u7433\u7433!!", "\u83ab\u5362!!\u4f60\u600e\u4e48\u5728\u8fd9\u91cc!?", "", 
    	  "\u6211\u54ea\u513f\u77e5\u9053!!", "", "\u8fd9\u4f4d\u83ab\u5362\u5e93\u91cc\u6b27\u65af\u5148\u751f", 
    	  "\u5148\u4e0d\u5fc5\u7ba1", "\u8bf4\u4ec0\u4e48\u60f3\u505a", "\u9b54\u5e7b\u8005",
    	  "\u60f3\u8d62\u6211\uff1f", "\u65e9\u7740\u4e00\u767e\u4e07\u5e74\u5462!", 
    	  "\u7528\u5b9e\u529b\u593a\u53d6\u9b54\u6cd5", "\u8bd5\u8bd5!!"}
      },
      { { "\u4f60\u6765\u4e86", "\u7433\u7433...", "\u901a\u8fc7\u8fd9\u4e00\u8003\u9a8c","\u5bf9\u4f60\u6765\u8bf4", 
	    "\u4ec0\u4e48\u662f\u9b54\u5bfc", "\u4f60\u5df2\u7ecf\u627e\u5230\u4e86\u7ed3\u8bba\u4e86\u4e48", "\u628a\u7b54\u6848",
	    "\u7ed9\u6211\u770b\u770b", "\u4e0e\u9b54\u5e7b\u8005\u7684\u540d\u5b57", "\u540d\u526f\u5176\u5b9e", 
	    "\u5982\u679c\u8fd9\u6837\u8bf4\u7684\u8bdd", "\u5e94\u8be5\u7528\u5b9e\u529b\u6765\u8bc1\u660e", 
	    "\u628a\u4f60\u81f3\u4eca\u6240\u5b66","\u5168\u90e8\u53d1\u6325\u51fa\u6765", "\u8d85\u8d8a\u6211","\u7ed9\u6211\u770b!!" }, 
	{ "\u8fd9\u4e2a\u529b\u91cf", "\u65e0\u53ef\u7f6e\u7591\u2026","\u6211\u627f\u8ba4\u4f60\u662f",
	    "\u9b54\u5e7b\u8005", "\u592a\u597d\u4e86!!\u7ec8\u4e8e", "\u6210\u529f\u4e86","\u4f46\u662f", 
	    "\u79f0\u53f7\u6ca1\u6709\u4ec0\u4e48\u4ef7\u503c", "\u4f60\u9009\u62e9\u7684\u9053\u8def","\u662f\u901a\u5411\u7406\u60f3\u7684\u81ea\u6211",
	    "\u9053\u8def\u5e76\u975e\u5230\u6b64","\u4e3a\u6b62", "\u5e94\u8be5","\u6301\u7eed\u4e0b\u53bb\u2026", 
	    "\u7eb5\u7136\u83b7\u5f97\u4e86", "\u5f3a\u5927\u7684\u529b\u91cf","\u6700\u521d\u8fdb\u5165", "\u6821\u95e8\u65f6\u7684",
	    "\u90a3\u4efd\u70ed\u60c5","\u6c38\u8fdc\u4e0d\u53ef\u4ee5\u5fd8\u8bb0","\u90a3\u662f\u771f\u6b63\u7684", "\u4f60\u81ea\u5df1\u7684\u5e94\u6709\u7684\u6837\u5b50", 
	    "\u662f\u7684\uff0c\u6211\u8bb0\u4f4f\u4e86","" }}
    };
	
    /**
     * Three pairs; both the row and the column index must stay within 0..2 and 0..1.
     */
    private static int skillLevels[][] = {
	{ 0, 0 }, { 0, 0 }, { 0, 0 }
    };
	
    private static int elementIndex = 0;
	
    private static int animTicks = 0;
	
    /**
     * Ten titles, so rankIndex must stay within 0..9.
     */
    private static final String titleNames[] = {
	    "\u9b54\u5973\u4e4b\u5b50", "\u9b54\u6cd5\u73ed\u957f", "\u9b54\u6cd5\u59d4\u5458\u957f", 
	    "\u9b54\u6cd5\u5b66\u751f\u4f1a\u957f", "\u9b54\u6cd5\u5076\u50cf", 
	    "\u9b54\u672f\u5e08", "\u9b54\u6cd5\u5927\u5e08", "\u9b54\u6cd5\u516c\u4e3b", 
	    "\u9b54\u6cd5\u5973\u738b", "\u9b54\u5e7b\u8005"
	};
    private static int rankIndex = 0;
    }
