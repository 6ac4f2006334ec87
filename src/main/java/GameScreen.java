import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameScreen extends Screen
    {
    Image background;
	
    Image loadingImage;
	
    Image copyrightImage;
	
    /**
     * Nine labels here against ten entries in commandPriorities, so an index shared by both arrays is
     * only valid in both up to 8.
     */
    static final String buttonLabels[] = {
	    "\u8df3\u8fc7", "\u83dc\u5355", "\u8fd4\u56de", " \u266a ", 
	    " \uff0d ", "\u53d6\u8bf4", "\u4e2d\u6b62", "\u6807\u9898",
	    "\u7cfb\u7edf"
	};
    /**
     * The priority of each soft-key command; only the first nine are used.
     */
    static final int commandPriorities[] = { 1, 1, 1, 2, 2, 1, 2, 2, 1, 2 };
	
    /**
     * Every static field here is shared by all GameScreen instances and keeps its value when a new
     * screen is built, so anything that must restart with a new game has to be reset explicitly.
     */
    static int nextScreen;
	
    private int dirtyFlags;
	
    private int counters[];
	
    private int screenWidth;
	
    private int screenHeight;
	
    private int originX;
	
    private int originY;
	
    private Font font;
	
    private int charWidth;
	
    private int lineHeight;
	
    private Image[] sprites;
	
    private AnimFrame[] sounds;
	
    private Command[] commands;
	
    private int pendingMusic;
	
    private int pendingMusicLoops;
	
    private int pendingMusicPriority;
	
    private int pendingSound;
	
    private int pendingSoundLoops;
	
    private int pendingSoundPriority;
	
    /**
     * Unlike the static flags below, this starts over as true for each new GameScreen.
     */
    private boolean autoReset = true;
	
    private int tickCount;
	
    private byte saveData[];
	
    private Random random;
	
    private Image bannerImage;
	
    static final String loadingTexts[] = {"  \u8bfb\u53d6\u4e2d.... ", "(C) Studio Example" };
	
    private static int menuSelection;
	
    private static int subSelection;
	
    private static int subStep;
	
    private static int screenState;
	
    private static int stateTimer;
	
    private static int pageIndex;
	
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
    private static int starIndex;
	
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
     * Today's weekday, 0..6, an index into the seven-entry tables. It starts at 6, so the first
     * hotel return makes it 0.
     */
    private static int weekday = 6;
	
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
	
    private static int starsCleared;
	
    private static int bonusCount;
	
    private static int storyProgress;
	
    private static boolean atHotel = true;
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
    private static int wallTileBase = 0;
	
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
    private static int playerX;
	
    private static int playerY;
	
    private static int redrawX;
	
    private static int redrawY;
	
    private static int direction;
	
    private static int animFrame;
	
    private static int frameCounter;
	
    private static boolean isWalking = false;
	
    private static int viewCol;
	
    private static int viewRow;
	
    private static int walkOffsetX;
	
    private static int walkOffsetY;
	
    private static boolean isPaging = false;
	
    private static int floorIndex;
	
    private static int encounterKind;
	
    /**
     * Seven entries, one per row of the seven-entry tables above.
     */
    private static final int wallTileOffsets[] = { 3, 0, 6, 9, 0, 6, 0 };
	
    private static int stardustCount = 0;
	
    private static int defenseBonus = 0;
	
    private static boolean fieldRedrawPending = false;
	
    private static int idleNowSecond;
	
    private static int idleStartSecond;
	
    private static boolean idleTimedOut = false;
	
    private static int transitionPhase = 0;
	
    /**
     * Eight slots, while enemyStats has six, so a stat index valid for the player is not always
     * valid for the enemy.
     */
    private static int playerStats[] = {
	    1, 50, 50, 30, 30, 30, 15, 0
	};
    private static int enemyStats[] = { 50, 30, 5, 0, 0, 0 };
	
    private static int enemyKind = 0;
	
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
    private static int battleElement = 0;
	
    private static int battleSpellLevel = 0;
	
    /**
     * Nine rising stars (sprite 56): x, start y, an unused 0 and the current y, which starts
     * equal to the start y.
     */
    private static int[][] risingStars = {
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
    private static int[] enemyLungeOffset = {0, 0};
	
    private static boolean enemyDefeated = false;
	
    private static boolean playerDefeated = false;
	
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
    private static byte spellCounts[][] = { 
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
    private static int mergeSlots[][] = {
	{ 0, 0 }, { 0, 0 }, { 0, 0 }
    };
	
    private static int elementIndex = 0;
	
    private static int spellLevel = 0;
	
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

    private static final String[][] tutorialTexts = new String[][]{{"集训补习在七", "耀星的星系", "进行,在所有", "星星上的课题都", "完成的话就合格", "允许升级!!"}, {"星星会变成", "地下迷宫", "每次造访", "构造会发生变化", "", "", "从宝盒中挑选", "完全恢复那些", "装备的星屑和", "魔法,", "一边击退敌人", "一边找老师!!", "打倒老师后", "下一层台阶就", "出现", "给最下层的老师", "提交课题", "应该显示实力", "得到承认的话", "那个星星的补", "习就合格攻取下", "一个星星上", "的课题", "", "只要回到宾馆", "星期就会变", "与星期一致的星星", "敌人比平时强", "但是魔法", "容易到手", "星屑在", "回到宾馆后", "会消失,需要注意", "", "", ""}, {"把3个魔法和", "起来制成新的", "魔法,这被称作", "魔法合成,记忆", "的魔法个数即使", "是0也可以使用"}, {"用左右选择魔法", "的属性用上下选", "择魔法的强度进行", "攻击,右下角是敌人", "的属性,这个属性", "右边的魔法是弱点", "但是土的下面是", "火,请注意同一属", "性的攻击会被", "无效化,也不可", "忘记", ""}};
    private static boolean saveDone;
    String[] menuItems = new String[]{"新游戏", "读记录", "帮助"};
    private static int foundSpellElement = 0;
    private static int stepsSinceBattle = 0;
    private static int curtainHeight;
    private static int lineHalfWidth;
    private static int burstTicks;
    private static int creditSlideY;
    private static int creditIndex;
    private static int creditPhase;
    private static final String[][] creditTexts = new String[][]{{"制作人", "青木", "花子"}, {"助理制片人", "森本", "美和"}, {"项目经理", "松井", "健"}, {"导演", "藤本", "和也"}, {"游戏设计", "吉川", "大辅"}, {"编程", "小池", "翔"}, {"角色设计", "吉川", "大辅"}, {"动画", "中村", "亮"}, {"动画", "野口", "正人"}, {"动画", "岩田", "修"}, {"项目支持", "上野", "浩二"}, {"项目支持", "秋山", "健太"}, {"音响", "大森", "隆"}, {"发行商", "星桥互动", ""}};
    boolean quitYesSelected = false;
    int returnScreen = 0;
    int helpPage;
    private static final String[][] helpTexts = new String[][]{{"          帮助", "", "操作方式：", "左软键、5键确定", "右软键返回", "用五项方向键", "控制人物移动"}, {"          关于", "", "星桥-中国地区发行商", "www.publisher.example", "010-55501234", "support@publisher.example"}};
    private static int swordRiseY = 0;
    private static int burstCount = 0;
    private static int[] burstFrames = new int[10];
    private static int[][] rayVectors = new int[15][2];
    private static int[][] rayExtents = new int[15][2];
    private static int[][] burstOffsets = new int[10][2];
    private static int castLimit = 0;
    private static int castCount = 0;
    private static int castTick = 0;
    private static int[] leafFrames = new int[5];
    private static int[][] leafOffsets = new int[5][2];
    private static int[][] leafSparkOffsets = new int[10][2];
    private static int activeIndex = 0;
    /**
     * Entry k holds k+1 pairs, growing from one pair up to five.
     */
    private static final int[][][] waterShotLayouts = new int[][][]{{{90, 5}}, {{85, 2}, {95, 8}}, {{80, 0}, {90, 5}, {100, 10}}, {{75, -3}, {85, 2}, {95, 8}, {105, 13}}, {{70, -5}, {80, 0}, {90, 5}, {100, 10}, {110, 15}}};
    private static int[][] fallPositions = new int[5][2];
    private static int fallCount = 0;
    private static int[][] impactOffsets = new int[10][2];
    private static int[][] meteorOffsets = new int[10][2];
    private static int spawnTick = 0;
    private static int spawnCount = 0;
    private static int[] impactFrames = new int[10];
    private static int[] healSize = new int[2];
    private static int dropCount = 0;
    private static int[][] drops = new int[20][2];
    private static int dropTick = 0;
    private static int dropFrames = 0;
    private static int musicVolume = 100;
    private static int soundVolume = 100;
    private static boolean keepBacklightOn = true;
    private static int systemMenuCursor = 1;
    private static final String[] optionLabels = new String[]{"音乐", "入门", "帮助", "关", "开", "退出游戏"};
    private static int systemMenuReturnScreen;
    private static int tutorialTopic;
    private static int tutorialPage = -1;
    private static int stepEndPending = 0;
    private static boolean healSucceeded;

    private static int soundEffectPhase;



   public void onEnter() {
      Object lock = new Object();
      // State 0 makes paint draw the loading screen for the whole of onEnter.
      nextScreen = 0;
      dirtyFlags = 0;

      font = gameSystem.getFont(1);
      try {
         this.bannerImage = Image.createImage("/m.png");
         background = Image.createImage("/frame.png");
         copyrightImage = Image.createImage("/copyright.png");
         loadingImage = Image.createImage("/loading.png");
      } catch (Exception e) {
         System.out.println("mlogo");
      }

      gameSystem.repaintNow();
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
      screenHeight = GameSystem.height;
      // Centers a 120x160 area. On a 176x208 screen this gives originX 28 and originY 24. Screens
      // smaller than the area give negative origins.
      originX = (screenWidth - 120) / 2;
      originY = (screenHeight - 160) / 2;
      charWidth = font.stringWidth("@");
      lineHeight = font.getHeight();
      // With a fixed seed the sequence is the same on every run. Because update draws one value
      // per tick, later draws depend on how many ticks have passed.
      random = new Random(19780624L);
      tickCount = 0;
      // This value has the 16777216 bit set, which update tests to decide on a repaint.
      dirtyFlags = 117440512;
      counters[0] = 0;
      gameSystem.repaintNow();

      try {
         byte[] buffer = new byte[6144];
         InputStream in = this.getClass().getResourceAsStream("res.jah");
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         sprites = new Image[98];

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
            gameSystem.repaintNow();
         }

         sounds = new AnimFrame[21];

         for(int index = 0; index < 21; ++index) {
            sounds[index] = new AnimFrame();
            int prefixLength = (in.read() << 8) + in.read();
            int dataLength = (in.read() << 8) + in.read();
            in.read(buffer, prefixLength, dataLength);
            out.write(buffer, 0, prefixLength + dataLength);
            sounds[index].data = out.toByteArray();
            out.reset();
            dirtyFlags = 1;
            // The effect loop counts from step 99, so it shows 83 percent up to 119*100/119 = 100
            // percent.
            counters[0] = (index + 1 + 98) * 100 / 119;
            gameSystem.repaintNow();
         }

         in.close();

         // the seven images share res2.jah and differ only in one 32-byte block each
         for(int index = 91; index < 98; ++index) {
            // The file is reopened for each image because the stream only moves forward and every
            // image needs the shared head again.
            InputStream variantIn = this.getClass().getResourceAsStream("res2.jah");
            variantIn.read(buffer, 0, 41);
            // Skip to this image's block among the seven, then skip the rest. For index 93 that is
            // 64 bytes before the block and 128 after.
            variantIn.skip(32 * (index - 91));
            variantIn.read(buffer, 41, 32);
            variantIn.skip(32 * (6 - (index - 91)));
            variantIn.read(buffer, 73, 307);
            // The image is 41 head bytes, 32 block bytes and 307 tail bytes, 380 in total. This
            // must match the offsets used by the reads above.
            sprites[index] = Image.createImage(buffer, 0, 380);
            variantIn.close();
         }

         Thread.sleep(1000L);
      } catch (Exception e) {
         e.printStackTrace();
         GameSystem.showError(e);
      }

      // commandPriorities supplies the priority. Only its first nine entries are read.
      commands = new Command[9];

      for(int i = 0; i < 9; ++i) {
         commands[i] = new Command(buttonLabels[i], Command.SCREEN, commandPriorities[i]);
      }

      counters[0] = 0;
      saveData = null;
      this.loadSaveHeader();
      pendingMusic = -1;
      pendingSound = -1;
      System.gc();
      // State 3 runs enterTitle on the next update, and paint draws nothing in that state.
      nextScreen = 3;
      this.loadSettings();
      GameSystem.inputEnabled = 1;
   }

   public void update() {
      // Loops until the suspended flag is cleared. Each pass forces a full repaint and drops any
      // key still marked held from before the suspend.
      while(gameSystem.isRepaintPending()) {
         gameSystem.onResume();
         dirtyFlags = 117440512;
         gameSystem.repaintNow();
         gameSystem.setRepaintPending(false);
         GameSystem.keyHeld = false;
      }

      // Advances the generator once per tick even in states that never draw from it.
      random.nextInt();
      switch(nextScreen) {
      case 3:
         this.enterTitle();
         break;
      case 4:
         this.handleTitleInput();
         break;
      case 8:
         this.updateIntro();
         break;
      case 9:
         this.handleCalendarInput();
         break;
      case 10:
         this.updateField();
         break;
      case 11:
         this.updateBattle();
         break;
      case 12:
         this.handleFieldMenuInput();
         break;
      case 13:
         this.handleDictionaryInput();
         break;
      case 14:
         this.handleMergeInput();
         break;
      case 15:
         this.handleStatusSheetInput();
         break;
      case 16:
         this.handleUseMagicInput();
         break;
      case 17:
         this.handleTutorialInput();
         break;
      case 18:
         this.handleHotelInput();
         break;
      case 19:
         this.updateTransition();
         break;
      case 20:
         this.updateEventScene();
         break;
      case 21:
         this.startFloor();
         break;
      case 22:
         this.updateMergeAnimation();
         break;
      case 23:
         this.handleSpellDetailsInput();
         break;
      case 25:
         this.updateSystemMenu();
         break;
      case 26:
         this.handleQuitInput();
         break;
      case 27:
         this.handleHelpInput();
      }

      // The request is cleared whether or not it plays. When saveData[5] is not 1 the sound is
      // dropped, not queued.
      if (pendingMusic >= 0) {
         if (saveData[5] == 1) {
            GameUtil.setSound(0, sounds[pendingMusic]);
            GameUtil.play(0, pendingMusicLoops);
         }

         pendingMusic = -1;
      }

      if (pendingSound >= 0) {
         if (saveData[5] == 1) {
            GameUtil.setSound(1, sounds[pendingSound]);
            GameUtil.play(1, pendingSoundLoops);
         }

         pendingSound = -1;
      }

      // Only the 16777216 bit triggers a repaint. paint clears every flag afterwards, so each
      // request repaints once.
      if ((dirtyFlags & 16777216) != 0) {
         gameSystem.repaintNow();
      }

      // After 100 ticks the lights are switched on again on every following tick, because the
      // counter is not reset here.
      if (keepBacklightOn && ++tickCount >= 100) {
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
            this.drawTitleScreen(graphics);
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
            this.paintBattle(graphics);
            this.drawSoftKeys(graphics, "确定", "", "");
            break;
         case 12:
            this.paintFieldMenu(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 13:
            this.paintDictionary(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 14:
            this.paintMergeDialog(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 15:
            this.paintStatusSheet(graphics);
            this.drawSoftKeys(graphics, "", "", "返回");
            break;
         case 16:
            this.paintUseMagic(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 17:
            this.paintTutorial(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 18:
            this.paintHotel(graphics);
            break;
         case 19:
            this.drawTransition(graphics);
            break;
         case 20:
            this.paintEventScene(graphics);
            this.drawSoftKeys(graphics, "确定", "", "");
            break;
         case 21:
            this.drawMovingScreen(graphics);
            break;
         case 22:
            this.paintMergeAnimation(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 23:
            this.paintSpellDetails(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 25:
            this.paintSystemMenu(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 26:
            this.drawQuitDialog(graphics);
            this.drawSoftKeys(graphics, "确定", "", "返回");
            break;
         case 27:
            this.drawHelpScreen(graphics);
            this.drawSoftKeys(graphics, "", "", "返回");
         }

         dirtyFlags = 0;
      }
   }

   public void onError(Exception exception) {
   }

   void fillBackground(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   // filled box with a tiled border, centered in the 120x128 area and shifted by dx/dy
   void drawFrameBox(Graphics graphics, int width, int height, int dx, int dy, int color) {
      graphics.setColor(color);
      // The fill spans the given size. For width 100 its left edge is originX + 10 + dx.
      graphics.fillRect(originX + (120 - width) / 2 + dx, originY + (128 - height) / 2 + dy, width, height);

      int i;
      // Edge tiles step 10 pixels and the count is width/10. A width that is not a multiple of 10
      // leaves its remainder to the corner pieces.
      for(i = 0; i < width / 10; ++i) {
         graphics.drawImage(sprites[83], originX + (120 - width) / 2 + i * 10 + dx, originY + (128 - height) / 2 - 2 + dy, 20);
         graphics.drawImage(sprites[76], originX + (120 - width) / 2 + i * 10 + dx, originY + (128 - height) / 2 + height - 2 + dy, 20);
      }

      for(i = 0; i < height / 10; ++i) {
         graphics.drawImage(sprites[77], originX + (120 - width) / 2 - 2 + dx, originY + (128 - height) / 2 + i * 10 + dy, 20);
         graphics.drawImage(sprites[80], originX + (120 - width) / 2 + width - 2 + dx, originY + (128 - height) / 2 + i * 10 + dy, 20);
      }

      // Corners are drawn last so they cover the ends of the edge tiles. Like the edges, they sit
      // 2 pixels outside the fill.
      graphics.drawImage(sprites[79], originX + (120 - width) / 2 - 2 + dx, originY + (128 - height) / 2 - 2 + dy, 20);
      graphics.drawImage(sprites[82], originX + (120 - width) / 2 + width - 10 + 2 + dx, originY + (128 - height) / 2 - 2 + dy, 20);
      graphics.drawImage(sprites[78], originX + (120 - width) / 2 - 2 + dx, originY + (128 - height) / 2 + height - 10 + 2 + dy, 20);
      graphics.drawImage(sprites[81], originX + (120 - width) / 2 + width - 10 + 2 + dx, originY + (128 - height) / 2 + height - 10 + 2 + dy, 20);
   }

   /**
    * Same tile layout as drawFrameBox without the fill. The two must change together or framed
    * boxes and bare borders will no longer line up.
    */
   void drawFrameBorder(Graphics graphics, int width, int height, int dx, int dy) {
      int i;
      for(i = 0; i < width / 10; ++i) {
         graphics.drawImage(sprites[83], originX + (120 - width) / 2 + i * 10 + dx, originY + (128 - height) / 2 - 2 + dy, 20);
         graphics.drawImage(sprites[76], originX + (120 - width) / 2 + i * 10 + dx, originY + (128 - height) / 2 + height - 2 + dy, 20);
      }

      for(i = 0; i < height / 10; ++i) {
         graphics.drawImage(sprites[77], originX + (120 - width) / 2 - 2 + dx, originY + (128 - height) / 2 + i * 10 + dy, 20);
         graphics.drawImage(sprites[80], originX + (120 - width) / 2 + width - 2 + dx, originY + (128 - height) / 2 + i * 10 + dy, 20);
      }

      graphics.drawImage(sprites[79], originX + (120 - width) / 2 - 2 + dx, originY + (128 - height) / 2 - 2 + dy, 20);
      graphics.drawImage(sprites[82], originX + (120 - width) / 2 + width - 10 + 2 + dx, originY + (128 - height) / 2 - 2 + dy, 20);
      graphics.drawImage(sprites[78], originX + (120 - width) / 2 - 2 + dx, originY + (128 - height) / 2 + height - 10 + 2 + dy, 20);
      graphics.drawImage(sprites[81], originX + (120 - width) / 2 + width - 10 + 2 + dx, originY + (128 - height) / 2 + height - 10 + 2 + dy, 20);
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
         graphics.fillRect(0, screenHeight / 2 - 20 - lineHeight, screenWidth, 40 + 2 * lineHeight);
         graphics.setColor(235, 20, 89);
         graphics.drawLine(0, screenHeight / 2 - 20 - lineHeight, screenWidth, screenHeight / 2 - 20 - lineHeight);
         graphics.drawLine(0, screenHeight / 2 + 20 + lineHeight, screenWidth, screenHeight / 2 + 20 + lineHeight);
         graphics.setColor(16777215);
         graphics.drawString(loadingTexts[0], screenWidth / 2 - 10 * charWidth, screenHeight / 2 - 16, 36);
         graphics.drawImage(loadingImage, screenWidth / 2, screenHeight / 2 + 55, 33);
         graphics.setColor(240, 107, 123);

         int i;
         // Eleven slots, one per 10 percent from 0 to 100.
         for(i = 0; i <= 10; ++i) {
            graphics.fillRect(screenWidth / 2 + (i - 5) * 10 - 4, screenHeight / 2 - 8, 8, 16);
         }

         graphics.setColor(189, 3, 63);

         // A slot fills once its 10-percent mark is reached. At 0 percent one slot is already
         // filled, at 76 percent eight are filled, and at 100 percent all eleven are.
         for(i = 0; i * 10 <= counters[0]; ++i) {
            graphics.fillRect(screenWidth / 2 + (i - 5) * 10 - 4, screenHeight / 2 - 8, 8, 16);
         }

         graphics.setColor(116, 5, 51);
         graphics.fillRect(screenWidth / 2 + 5 * charWidth, screenHeight / 2 - 16 - lineHeight, 3 * charWidth, lineHeight);
         graphics.setColor(16777215);
         // Anchor 36 is BOTTOM|LEFT. The start column moves left by one character per extra digit,
         // so one, two and three digits end at the same place.
         graphics.drawString(counters[0] + "%", screenWidth / 2 + (counters[0] < 10 ? 7 : (counters[0] < 100 ? 6 : 5)) * charWidth, screenHeight / 2 - 16, 36);
      }

   }

    void updateIntro()							/** Updates the game course intro */
    {
        dirtyFlags = 117440512;
        if(subStep == 0)
        {
            // Stage 0 scrolls the story: stateTimer climbs by 2 and pageIndex picks page 0, 1 or 2
            // over 150-250, 250-350 and 350-450. At exactly 250 or 350 no range matches, so the
            // previous page stays.
            stateTimer += 2;
            if(stateTimer>150 && stateTimer<250)
                pageIndex = 0;
            else if(stateTimer>250 && stateTimer<350)
                pageIndex = 1;
            else if(stateTimer>350 && stateTimer<450)
                pageIndex = 2;
            if(stateTimer>450)
            {
                pageIndex = 0;
                stateTimer = 0;
                subStep = 1;
            }
        }
        // Stages 1 and 3 step menuSelection by 2 every 31 ticks to show the next pair of courseNames.
        // Stage 1 stops when it reaches 22; stage 3 stops at 32 and resets it to 0.
        if(subStep == 1){
            stateTimer ++;
            if(stateTimer > 30)
            {
                stateTimer = 0;
                menuSelection += 2;
                if(menuSelection > 20)
                {subStep = 2;stateTimer = 0;}
            }
        }
        // Stage 2 runs the 27-tick wipe drawn in drawIntro.
        if(subStep == 2){
            stateTimer ++;
            if(stateTimer > 26)
            {
                stateTimer = 0;
                subStep = 3;
            }
        }
        if(subStep == 3){
            stateTimer ++;
            if(stateTimer > 30)
            {
                stateTimer = 0;
                menuSelection += 2;
                if(menuSelection > 30)
                {menuSelection = 0;subStep = 4;}
            }
        }
        if(subStep == 4){
            stateTimer ++;
            if(stateTimer > 30)
            {
                stopSound();
                pageIndex = 0;
                stateTimer = 0;
                subStep = 0;
                // menuSelection is already 0 here, so the menu cursor starts on the first item.
                transitionPhase = 1;
                screenState = 8;
                nextScreen = 19;
                gameSystem.setCommands(null,null);
                queueMusic(8,-1,0);
            }
        }
        int key = gameSystem.pollKey();
        if(key == 16 || key == 5 || gameSystem.lastKey == -6)//确认键或左软键：加快文字显示
        {
            gameSystem.lastKey = 0;
            if(subStep == 0)
            {
                // A key press jumps to the next page boundary; past 450 it goes straight to stage
                // 1.
                if(stateTimer < 150)
                    stateTimer = 150;
                else if(stateTimer < 250)
                    stateTimer = 250;
                else if(stateTimer < 350)
                    stateTimer = 350;
                else if(stateTimer < 450)
                    stateTimer = 450;
                else
                {pageIndex = 0;stateTimer = 0;subStep = 1;}
            }
            else if(subStep == 1)
            {
                stateTimer = 0;
                menuSelection += 2;
                if(menuSelection > 20)
                {subStep = 2;stateTimer = 0;}
            }
            else if(subStep == 2)
            {
                stateTimer = 0;
                subStep = 3;
            }
            else if(subStep == 3)
            {
                stateTimer = 0;
                menuSelection += 2;
                if(menuSelection > 30)
                {stateTimer = 0;menuSelection = 0;subStep = 4;
                    // Puts the falling items back on their start rows before the intro ends.
                    for(int i = 0;i < 9;i ++)
                        risingStars[i][3] = risingStars[i][1];}
            }
        }
        if(gameSystem.lastKey == -7)	//右软键：跳过片头
        {
            gameSystem.lastKey = 0;
            queueSound(18,1,0);
            stopSound();
            pageIndex = 0;
            // menuSelection doubles as the main menu cursor, so skipping must return it to 0.
            menuSelection = 0;
            stateTimer = 0;
            subStep = 0;
            dirtyFlags = 117440512;
            nextScreen = 18;
            gameSystem.setCommands(commands[5],commands[8]);

            for(int i = 0;i < 9;i ++)
                risingStars[i][3] = risingStars[i][1];
            queueMusic(8,-1,0);
        }
    }
    void drawTitleScreen(Graphics g)					/** Draws the title menu*/
    {
        fillBackground(g,0xfe6aa6);
        // Tiles sprites[57] at every x across 176 pixels.
        for(int j = 0;j < 176;j ++)
            g.drawImage(sprites[57],j,originY,Graphics.TOP | Graphics.LEFT);
        g.drawImage(sprites[74],originX+3, originY+5,Graphics.TOP | Graphics.LEFT);
        g.drawImage(copyrightImage,originX+8,originY+70,Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.drawString(menuItems[0], originX+60, originY+87+lineHeight*0, Graphics.TOP | Graphics.HCENTER);		//下三个菜单
        g.drawString(menuItems[1], originX+60, originY+92+lineHeight*1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(menuItems[2], originX+60, originY+97+lineHeight*2, Graphics.TOP | Graphics.HCENTER);
        // menuSelection is the cursor index 0 to 2, and its y matches the item rows; with lineHeight 12
        // they are 87, 104 and 121.
        g.drawImage(sprites[51], originX+25, originY+87+5*menuSelection+lineHeight*menuSelection, Graphics.TOP | Graphics.LEFT);		//光标
        g.drawImage(sprites[51], originX+80, originY+87+5*menuSelection+lineHeight*menuSelection, Graphics.TOP | Graphics.LEFT);


        if(screenState == 6){
            drawFrameBox(g,116,124,0,0,0);
            g.setColor(0xffffff);
            g.drawString("读取中...", originX+60, originY+55, Graphics.TOP | Graphics.HCENTER);}
        if(screenState == 4){
            drawFrameBox(g,116,40,0,5,0);
            g.setColor(0xffffff);
            g.drawString("没有找到", originX+60, originY+54, Graphics.TOP | Graphics.HCENTER);
            g.drawString("保存记录", originX+60, originY+70, Graphics.TOP | Graphics.HCENTER);}
    }
    void drawIntro(Graphics g)
    {
        fillBackground(g,0x000000);
        g.setColor(0xffffff);
        g.drawString("按左软键加快文字显示!", originX+60, originY+120+lineHeight*1, Graphics.TOP | Graphics.HCENTER);
        g.drawString("按右软键跳过片头!", originX+60, originY+135+lineHeight*1, Graphics.TOP | Graphics.HCENTER);
        if(subStep == 0)
        {
            g.drawImage(sprites[58],originX+60, originY+60,Graphics.TOP | Graphics.HCENTER);
            if(stateTimer>15 && stateTimer<78)
                g.drawImage(sprites[51],originX+60,originY-15+stateTimer,Graphics.TOP | Graphics.HCENTER);

            if(stateTimer>90)
            {
                for(int i = 0;i < 9;i ++)
                {
                    // Column 3 is each item's current y and column 1 its start y. Items rise 8
                    // pixels per paint and restart once y is -16 or less. The motion runs inside
                    // the paint, so its speed follows the repaint rate.
                    risingStars[i][3] -= 8;
                    if(risingStars[i][3]+20 > 4)
                        g.drawImage(sprites[56],originX+20+risingStars[i][0], originY+20+risingStars[i][3],Graphics.TOP | Graphics.LEFT);
                    else
                        risingStars[i][3] = risingStars[i][1];
                }
            }
            if(stateTimer>120)
            {
                //先画阴影，再画黄色文字
                g.setColor(0);
                // pageIndex selects a page of 7 lines, so storyLines needs at least 21 entries;
                // page 1 uses indices 7 to 13. The shadow sits 1 pixel right and down of the
                // yellow text.
                g.drawString(storyLines[0+pageIndex*7], originX+61, originY+7+lineHeight*0, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[1+pageIndex*7], originX+61, originY+9+lineHeight*1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[2+pageIndex*7], originX+61, originY+11+lineHeight*2, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[3+pageIndex*7], originX+61, originY+13+lineHeight*3, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[4+pageIndex*7], originX+61, originY+15+lineHeight*4, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[5+pageIndex*7], originX+61, originY+17+lineHeight*5, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[6+pageIndex*7], originX+61, originY+19+lineHeight*6, Graphics.TOP | Graphics.HCENTER);

                g.setColor(0xffff00);
                g.drawString(storyLines[0+pageIndex*7], originX+60, originY+6+lineHeight*0, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[1+pageIndex*7], originX+60, originY+8+lineHeight*1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[2+pageIndex*7], originX+60, originY+10+lineHeight*2, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[3+pageIndex*7], originX+60, originY+12+lineHeight*3, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[4+pageIndex*7], originX+60, originY+14+lineHeight*4, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[5+pageIndex*7], originX+60, originY+16+lineHeight*5, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[6+pageIndex*7], originX+60, originY+18+lineHeight*6, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if(subStep == 1)
        {
            g.drawImage(sprites[58],originX+60, originY+30,Graphics.TOP | Graphics.HCENTER);
            g.drawImage(sprites[37],originX+85, originY+5,Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[0],originX+10, originY+40,Graphics.TOP | Graphics.LEFT);
            drawFrameBox(g,116,40,0,42,0);
            g.setColor(0xffffff);
            if(menuSelection == 12 || menuSelection == 14)
                g.setColor(0x00ffff);
            // menuSelection reaches 30 in stage 3, so courseNames needs at least 32 entries. The pairs
            // starting at 12 and 14 are highlighted.
            g.drawString(courseNames[menuSelection],originX+5, originY+92, Graphics.TOP | Graphics.LEFT);
            g.drawString(courseNames[menuSelection+1],originX+5, originY+108, Graphics.TOP | Graphics.LEFT);

        }
        else if(subStep == 2)
        {
            g.drawImage(sprites[58],originX+60, originY+30,Graphics.TOP | Graphics.HCENTER);
            g.drawImage(sprites[37],originX+85, originY+5,Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[0],originX+10, originY+40,Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            // Four rectangles grow from each edge of the 22x22 area at sprites[37]'s position and
            // cover it completely once stateTimer reaches 22.
            g.fillRect(originX+85,originY+5,stateTimer,22);
            g.fillRect(originX+85,originY+5,22,stateTimer);
            g.fillRect(originX+85+22-stateTimer,originY+5,stateTimer,22);
            g.fillRect(originX+85,originY+5+22-stateTimer,22,stateTimer);
        }
        else if(subStep == 3)
        {
            g.drawImage(sprites[58],originX+60, originY+30,Graphics.TOP | Graphics.HCENTER);

            g.drawImage(sprites[0],originX+10, originY+40,Graphics.TOP | Graphics.LEFT);
            drawFrameBox(g,116,40,0,42,0);
            g.setColor(0x0000ff);
            g.drawString(courseNames[menuSelection],originX+6, originY+92, Graphics.TOP | Graphics.LEFT);
            g.drawString(courseNames[menuSelection+1],originX+6, originY+108, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x00ffff);
            g.drawString(courseNames[menuSelection],originX+5, originY+92, Graphics.TOP | Graphics.LEFT);
            g.drawString(courseNames[menuSelection+1],originX+5, originY+108, Graphics.TOP | Graphics.LEFT);
        }
        else if(subStep == 4)
        {
            fillBackground(g,0x00063f);
            g.drawImage(sprites[69],originX+15, originY+15,Graphics.TOP | Graphics.LEFT);
        }
    }
    void handleTitleInput()
    {

        // Loading runs on the input call after screenState 6 is set, so the loading box has
        // already been drawn once.
        if(screenState == 6)
        {
            loadGame();
            return;
        }
        int key = gameSystem.pollKey();
        if(key == 16 || key == 5 || gameSystem.lastKey == -6)
        {
            gameSystem.lastKey = 0;
            queueSound(18,1,0);
            dirtyFlags = 117440512;
            if(screenState == 4){screenState = 0;gameSystem.setCommands(commands[8], null);return;}
            if(menuSelection == 0)          //新游戏
            {
                queueMusic(7,-1,0);
                nextScreen = 8;
                gameSystem.setCommands(commands[0],null);
            }
            else if(menuSelection == 1)      //读记录
            {
                // Without a save flag the not-found box is shown, and the next confirm dismisses
                // it.
                if(saveData[8] == 0){screenState = 4;gameSystem.setCommands(null,null);return;}
                screenState = 6;
                gameSystem.setCommands(null,null);
            }
            else if(menuSelection == 2)      //帮助
            {
                if(screenState == 4 || screenState == 6){
                    return;}
                queueSound(18,1,0);
                dirtyFlags = 117440512;
                nextScreen = 27;
                returnScreen = 4;
            }
            // After any confirm the cursor returns to the first item.
            menuSelection = 0;
        }
        if(gameSystem.lastKey == -7)
        {
            gameSystem.lastKey = 0;
            dirtyFlags = 117440512;
            nextScreen = 26;
            returnScreen = 4;
        }
        if(key == 15 || key == 8)
        {
            if(screenState == 4 || screenState == 6)return;
            queueSound(18,1,0);
            dirtyFlags = 117440512;
            // The post-increment wraps the cursor 0→1→2→0; the decrement below wraps 0→2.
            if(menuSelection++ == 2)menuSelection = 0;
        }
        if(key == 12 || key == 2)
        {
            if(screenState == 4 || screenState == 6)return;
            queueSound(18,1,0);
            dirtyFlags = 117440512;
            if(menuSelection--==0)menuSelection = 2;
        }
    }
    void drawSoftKeys(Graphics g, String leftLabel, String centerLabel, String rightLabel)
    {
        g.setColor(0xffffff);
        // The bar is lineHeight + 1 high at the bottom, with labels placed left, centre and right.
        g.fillRect(0, screenHeight - lineHeight - 1, screenWidth, lineHeight + 1);
        g.setColor(0x000000);
        g.drawString(leftLabel, 1, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(centerLabel, screenWidth/2, screenHeight - lineHeight, Graphics.TOP | Graphics.HCENTER);
        g.drawString(rightLabel, screenWidth - 1, screenHeight - lineHeight, Graphics.TOP | Graphics.RIGHT);
    }
    void loadGame()
    {
        DataInputStream dataInput1 = null;
        RecordStore loadedStore1 = null;

        try
        {
            //记录2保存游戏进度
            loadedStore1 = RecordStore.openRecordStore("RICA",false);
            // Any failure, including a missing store (it is opened without create), ends reading
            // silently. Fields read before the failure keep their new values, and the code below
            // still moves on.
            dataInput1 = new DataInputStream(new ByteArrayInputStream(loadedStore1.getRecord(2)));

            // writeByte keeps only the low 8 bits and readByte sign-extends, so a byte field
            // survives a save only for -128 to 127. For example, 200 comes back as -56.
            storyProgress = dataInput1.readByte();
            weekday = dataInput1.readByte();
            direction = dataInput1.readByte();

            for(int i = 0;i < 8;i ++)
                playerStats[i] = dataInput1.readInt();

            for(int i = 0;i < 6;i ++)
                for(int j = 0;j < 10;j ++)
                    spellCounts[i][j] = dataInput1.readByte();

            floorIndex = dataInput1.readByte();
            // Only redrawX and redrawY are stored, so playerX and playerY are rebuilt from them.
            playerX =redrawX = dataInput1.readByte();
            playerY =redrawY = dataInput1.readByte();
            viewCol = dataInput1.readByte();
            viewRow = dataInput1.readByte();
            starsCleared = dataInput1.readByte();
            musicVolume = dataInput1.readInt();
            soundVolume = dataInput1.readInt();
            keepBacklightOn = dataInput1.readBoolean();
            atHotel = dataInput1.readBoolean();
            starIndex = dataInput1.readByte();
            bonusCount = dataInput1.readByte();
            for(int i = 0;i < 30;i ++)
                for(int j = 0;j < 30;j ++)
                    board[i][j] = dataInput1.readByte();
            rankIndex = dataInput1.readByte();

            Thread.sleep(500);
        }
        catch (Exception _ex)
        {
        }
        finally
        {
            // When opening failed the store is null, and the resulting exception is swallowed
            // here.
            try { loadedStore1.closeRecordStore(); } catch (Exception _ex) { }
            dataInput1 = null;
            loadedStore1 = null;
        }
        counters[0] = 0;
        stateTimer =0;
        GameUtil.setVolume(0,musicVolume);
        GameUtil.setVolume(1,soundVolume);

        gameSystem.clearKeys();
        dirtyFlags = 117440512;
        // atHotel, restored from the save, chooses which screen play resumes on.
        if(atHotel)
        {
            queueMusic(8,-1,0);
            nextScreen = 18;
            gameSystem.setCommands(commands[5],commands[8]);
        }
        else
        {
            queueMusic(5,-1,0);
            // starIndex comes from the save and must be 0 to 6 to index wallTileOffsets. For
            // example, starIndex 2 gives 3 + 6 = 9.
            wallTileBase = 3 + wallTileOffsets[starIndex];
            nextScreen = 10;
            gameSystem.setCommands(commands[1],commands[8]);
        }
    }
    void saveGame()
    {
        ByteArrayOutputStream byteArray = null;
        DataOutputStream dataOutput = null;
        RecordStore loadedStore = null;


        try
        {
            byteArray = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteArray);
            loadedStore = RecordStore.openRecordStore("RICA",true);


            // The field order here defines record 2 and must match loadGame and loadSettings
            // exactly. The record is 3 + 32 + 60 + 6 + 8 + 2 + 2 + 900 + 1 = 1014 bytes.
            dataOutput.writeByte(storyProgress);
            dataOutput.writeByte(weekday);
            dataOutput.writeByte(direction);

            for(int i = 0;i < 8;i ++)
                dataOutput.writeInt(playerStats[i]);

            for(int i = 0;i < 6;i ++)
                for(int j = 0;j < 10;j ++)
                    dataOutput.writeByte(spellCounts[i][j]);

            dataOutput.writeByte(floorIndex);
            dataOutput.writeByte(redrawX);
            dataOutput.writeByte(redrawY);
            dataOutput.writeByte(viewCol);
            dataOutput.writeByte(viewRow);
            dataOutput.writeByte(starsCleared);
            dataOutput.writeInt(musicVolume);
            dataOutput.writeInt(soundVolume);
            dataOutput.writeBoolean(keepBacklightOn);
            dataOutput.writeBoolean(atHotel);
            dataOutput.writeByte(starIndex);
            dataOutput.writeByte(bonusCount);
            for(int i = 0;i < 30;i ++)
                for(int j = 0;j < 30;j ++)
                    dataOutput.writeByte(board[i][j]);
            dataOutput.writeByte(rankIndex);
            dataOutput.flush();

            Thread.sleep(500);
            // Record 1 holds the 9-byte header, so while only it exists addRecord gets id 2. Once
            // two records exist, the save overwrites record 2.
            if(loadedStore.getNumRecords() == 2)
                loadedStore.setRecord(2,byteArray.toByteArray(), 0, byteArray.size());
            else
                loadedStore.addRecord(byteArray.toByteArray(), 0, byteArray.size());

            //标记已有存档
            if(saveData[8] == 0)
                saveData[8] = 1;
        }
        catch (Exception _ex)
        {

        }
        finally
        {
            try { loadedStore.closeRecordStore(); } catch (Exception _ex) { }
            byteArray = null;
            dataOutput = null;
            loadedStore = null;
        }

        writeSaveHeader();
        saveDone = true;
        subStep = 2;
        screenState = 7;
        dirtyFlags = 117440512;
        // Forces one paint with screenState 7 and saveDone set, then holds it for one second on
        // this thread before the states are restored.
        gameSystem.repaintNow();
        try{Thread.sleep(1000);}catch(Exception _ex){}
        subStep = 0;
        saveDone = false;
        screenState = 0;
        counters[0] = 0;
        stateTimer = 0;
        gameSystem.clearKeys();
        dirtyFlags = 117440512;
        if(atHotel)
        {
            nextScreen = 18;
            gameSystem.setCommands(commands[5],commands[8]);
        }
        else
        {
            nextScreen = 12;
            gameSystem.setCommands(commands[5],commands[2]);
        }
    }

    /**
     * Queues a sound to play on channel 0, unless an already queued one has a priority that is
     * not smaller.
     */
    void queueMusic(int sound, int loops, int priority)
    {
        // A negative pendingMusic means nothing is pending, so any request is taken. Otherwise the
        // new one wins only with a strictly larger priority, so equal priorities keep the first.
        if(pendingMusic >= 0)
        {
            if(this.pendingMusicPriority<priority)
            {
                this.pendingMusic=sound;
                pendingMusicLoops=loops;
                this.pendingMusicPriority=priority;
            }
        }
        else
        {
            this.pendingMusic=sound;
            pendingMusicLoops=loops;
            this.pendingMusicPriority=priority;
        }
    }
    void queueSound(int sound, int loops, int priority)
    {
        // Same rule as queueMusic: a negative pendingSound means empty, otherwise only a
        // strictly larger priority replaces it. The loops argument goes into pendingSoundLoops.
        if(pendingSound >= 0)
        {
            if(pendingSoundPriority<priority)
            {
                this.pendingSound=sound;
                this.pendingSoundLoops=loops;
                pendingSoundPriority=priority;
            }
        }
        else
        {
            this.pendingSound=sound;
            this.pendingSoundLoops=loops;
            pendingSoundPriority=priority;
        }
    }
    void stopSound(){
        GameUtil.stop(0);
    }
    void enterTitle()
    {
        gameSystem.clearKeys();

        writeSaveHeader();

        dirtyFlags = 117440512;
        nextScreen = 4;
        // With a save present the cursor starts on the read option.
        if(saveData[8] == 1)
            menuSelection = 1;
        gameSystem.setCommands(commands[8], null);
    }
    void loadSaveHeader()
    {
        try
        {
            if(saveData == null)
            {
                saveData = new byte[9];
            }
            // A new store has no record 1, and the swallowed exception leaves the array untouched,
            // so a fresh array fails the check below and gets a default header written. A record
            // longer than 9 bytes overflows the array and lands in the catch, which resets the
            // header.
            readRecord("RICA",saveData);
            if(!(saveData[0] == 'R' && saveData[1] == 'I'
                    && saveData[2] == 'C' && saveData[3] == 'A') || saveData[4] != 9)
            {
                // resetSaveHeader leaves byte 8 alone, so an existing save flag survives a header
                // reset.
                resetSaveHeader();
                writeSaveHeader();
            }
        }
        catch(Exception anyE)
        {
            resetSaveHeader();
        }
    }
    void writeSaveHeader()/** Saves the current save game header to the RMS.*/
    {
        try
        {
            writeRecord("RICA",saveData);
        } catch (Exception anyE) {}
    }
    void resetSaveHeader()/** Replaces the already loaded save header with the default header*/
    {
        saveData[0] = 'R';
        saveData[1] = 'I';
        saveData[2] = 'C';
        saveData[3] = 'A';
        saveData[4] = 9;
        saveData[5] = 1;
        saveData[6] = 0;
        saveData[7] = 0;
    }/** Reads the saved header from the RMS*/
    void readRecord(String storeName, byte[] data) throws RecordStoreException
    {
        RecordStore saveStore = null;
        try
        {
            saveStore = RecordStore.openRecordStore(storeName,true);
            // Record 1 is the header. A record shorter than data leaves the remaining bytes as
            // they were.
            byte[] tempData = saveStore.getRecord(1);
            saveStore.closeRecordStore();
            saveStore = null;

            for(int i=0;i<tempData.length;i++)
            {
                data[i]=tempData[i];
            }
        }
        catch(RecordStoreException e)
        {
            if(saveStore != null)
                saveStore.closeRecordStore();
        }
    }/** Write a value to the RMS (overwrites an old copy if it exists)*/
    void writeRecord(String storeName, byte[] data)	throws RecordStoreException
    {

        RecordStore saveStore = null;
        try
        {
            saveStore = RecordStore.openRecordStore(storeName,true);
            // The first record added to a store gets id 1, so later calls overwrite that same
            // header record.
            if(saveStore.getNumRecords()==0)
            {
                saveStore.addRecord(data,0,data.length);
            }
            else
            {
                saveStore.setRecord(1,data,0,data.length);
            }
            saveStore.closeRecordStore();
            saveStore = null;
        }
        catch(RecordStoreException e)
        {
        }
    }
    void loadSettings(){		//只读取存档中的设置值，其余跳过
        DataInputStream dataInput2 = null;
        RecordStore loadedStore2 = null;

        try
        {
            loadedStore2 = RecordStore.openRecordStore("RICA",false);
            dataInput2 = new DataInputStream(new ByteArrayInputStream(loadedStore2.getRecord(2)));

            // These skips cover 101 bytes (3 + 32 + 60 + 6) to reach musicVolume, and each must
            // follow the layout in saveGame. Without a save, musicVolume and soundVolume keep their
            // current values before being applied.
            dataInput2.readByte();
            dataInput2.readByte();
            dataInput2.readByte();

            for(int i = 0;i < 8;i ++)
                dataInput2.readInt();

            for(int i = 0;i < 6;i ++)
                for(int j = 0;j < 10;j ++)
                    dataInput2.readByte();

            dataInput2.readByte();
            dataInput2.readByte();
            dataInput2.readByte();
            dataInput2.readByte();
            dataInput2.readByte();
            dataInput2.readByte();
            musicVolume = dataInput2.readInt();
            soundVolume = dataInput2.readInt();
            keepBacklightOn = dataInput2.readBoolean();
            dataInput2.readBoolean();
            dataInput2.readByte();
            dataInput2.readByte();
            for(int i = 0;i < 30;i ++)
                for(int j = 0;j < 30;j ++)
                    dataInput2.readByte();
            dataInput2.readByte();
        }
        catch (Exception _ex){}

        finally
        {
            try { loadedStore2.closeRecordStore(); } catch (Exception _ex) { }

            dataInput2 = null;
            loadedStore2 = null;
        }
        GameUtil.setVolume(0,musicVolume);
        GameUtil.setVolume(1,soundVolume);
    }

    void handleCalendarInput() {
        // lastKey -6 and -7 are soft-key codes compared directly. The pollKey values 5/16 act as
        // select, 14/6 as next and 13/4 as previous.
        int key = gameSystem.pollKey();
        // Select is handled in a fixed order. An open box (81, 98 or 87) takes it first. Then come
        // a locked day (87), a repeat of weekday (98) and an earlier day (81 picker). Only
        // after those does the day start. Reordering these changes which box a day opens.
        if (gameSystem.lastKey == -6 || key == 5 || key == 16) {
            gameSystem.lastKey = 0;
            queueSound(18, 1, 0);
            dirtyFlags = 117440512;
            if (screenState == 81) {
                menuSelection = 0;
                atHotel = false;
                transitionPhase = 1;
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
                // subSelection 0 is the left option, menuTexts[2][0]. It is set to 1 when the box
                // opens, so the right option starts selected.
                if (subSelection == 0) {
                    if (starIndex < starsCleared && starIndex != 6) {
                        screenState = 81;
                        gameSystem.setCommands(commands[2], null);
                        return;
                    }
                    menuSelection = 0;
                    atHotel = false;
                    transitionPhase = 1;
                    screenState = 18;
                    nextScreen = 19;
                    gameSystem.setCommands(null, null);
                } else {
                    subSelection = 0;
                    screenState = 0;
                    gameSystem.setCommands(commands[2], null);
                }
                return;
            }
            // A day is locked if it is past starsCleared, or if it is index 6 while starsCleared is 7
            // and rankIndex is not 9. Since starIndex is at most 6, starIndex > starsCleared implies
            // starsCleared ≤ 5. That keeps paintCalendar's fruitNames[starsCleared] in range.
            if (starIndex > starsCleared || starsCleared == 7 && starIndex == 6 && rankIndex != 9) {
                screenState = 87;
                gameSystem.setCommands(null, null);
                return;
            }
            // Index 6 never asks for confirmation.
            if (weekday == starIndex && weekday != 6) {
                subSelection = 1;
                screenState = 98;
                gameSystem.setCommands(null, null);
                return;
            }
            if (starIndex < starsCleared && starIndex != 6) {
                screenState = 81;
                gameSystem.setCommands(commands[2], null);
                return;
            }
            menuSelection = 0;
            atHotel = false;
            // With storyProgress 0 the day opens screen 20 instead of 19, and transitionPhase is left
            // unchanged.
            if (storyProgress == 0) {
                screenState = 84;
                nextScreen = 20;
                gameSystem.setCommands(null, null);
                return;
            }
            transitionPhase = 1;
            screenState = 18;
            nextScreen = 19;
            gameSystem.setCommands(null, null);
        }

        // Box 87 ignores these keys entirely and does not call queueSound.
        if (key == 14 || key == 6) {
            if (screenState == 87) {
                return;
            }
            queueSound(18, 1, 0);
            dirtyFlags = 117440512;
            if (screenState == 98) {
                subSelection = 1 - subSelection;
                return;
            }
            if (screenState == 81) {
                // The picker wraps over 0..starIndex+1 and is shown 1-based. For example,
                // starIndex 2 offers 1..4.
                floorIndex++;
                if (floorIndex > starIndex + 1) {
                    floorIndex = 0;
                }
                return;
            }
            // starIndex wraps over 0..6, the size of dayPositions, palette and numberNames.
            starIndex++;
            if (starIndex > 6) {
                starIndex = 0;
            }
        }

        if (key == 13 || key == 4) {
            if (screenState == 87) {
                return;
            }
            dirtyFlags = 117440512;
            queueSound(18, 1, 0);
            if (screenState == 98) {
                subSelection = 1 - subSelection;
                return;
            }
            if (screenState == 81) {
                floorIndex--;
                if (floorIndex < 0) {
                    floorIndex = starIndex + 1;
                }
                return;
            }
            starIndex--;
            if (starIndex < 0) {
                starIndex = 6;
            }
        }

        // With 98 or 87 open, this key only sets dirtyFlags. Otherwise it closes the picker, or
        // leaves for screen 18 when no box is open.
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            dirtyFlags = 117440512;
            if (screenState == 81) {
                queueSound(18, 1, 0);
                floorIndex = 0;
                screenState = 0;
                gameSystem.setCommands(commands[2], null);
                return;
            }
            if (screenState != 98 && screenState != 87) {
                queueMusic(8, -1, 0);
                starIndex = 0;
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

        graphics.setColor(palette[weekday]);
        graphics.drawString("星期" + numberNames[weekday], originX + 118, originY + 2, 24);

        // The name is drawn twice: first in black one pixel right as a shadow, then in the day's
        // colour.
        graphics.setColor(0);
        graphics.drawString(fruitNames[starIndex], originX + 61, originY + 100 + 10, 17);
        graphics.setColor(palette[starIndex]);
        graphics.drawString(fruitNames[starIndex], originX + 60, originY + 100 + 10, 17);

        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
            // Marks appear only for days before starsCleared. Once it is 7, none are drawn.
            if (starsCleared > dayIndex && starsCleared != 7) {
                graphics.drawImage(sprites[75], originX + dayPositions[dayIndex][0] + 9, originY + 10 + dayPositions[dayIndex][1] + 9, 24);
            }
        }

        graphics.drawImage(sprites[0], originX + dayPositions[starIndex][0], originY + 10 + dayPositions[starIndex][1], 20);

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
            if (subSelection == 0) {
                graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 80, 20);
                graphics.setColor(65535);
                graphics.drawString(menuTexts[2][0], originX + 59 - charWidth * 4, originY + 80, 20);
            }

            if (subSelection == 1) {
                graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 80, 20);
                graphics.setColor(65535);
                graphics.drawString(menuTexts[2][1], originX + 59 + charWidth * 1, originY + 80, 20);
            }
        }

        if (screenState == 87) {
            drawFrameBox(graphics, 116, 60, 0, 0, 0);
            graphics.setColor(16777215);
            if (starIndex == 6 && starsCleared == 7) {
                graphics.drawString("菜鸟!", originX + 60, originY + 40, 17);
                graphics.drawString("把课题项目", originX + 60, originY + 56, 17);
                graphics.drawString("忘掉了吗!", originX + 60, originY + 72, 17);
            } else {
                graphics.drawString("先做" + fruitNames[starsCleared] + "的",
                        originX + 60, originY + 48, 17);
                graphics.drawString("课题!!", originX + 60, originY + 63, 17);
            }
            graphics.drawImage(sprites[37], originX + 95, originY + 18, 20);
        }

        if (screenState == 81) {
            drawFrameBox(graphics, 116, 40, 0, 5, 0);
            graphics.setColor(16777215);
            graphics.drawString("阶层选择", originX + 60, originY + 54, 17);
            graphics.drawString(String.valueOf(floorIndex + 1), originX + 60, originY + 70, 17);
            graphics.drawImage(sprites[16], originX + 44, originY + 73, 20);
            graphics.drawImage(sprites[17], originX + 72, originY + 73, 20);
        }
    }

    void handleHotelInput() {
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
            queueSound(18, 1, 0);
            dirtyFlags = 117440512;
            // subSelection 0 opens screen 13 and keeps the value. 1 resets it and opens 14. 2
            // opens info box 80.
            if (screenState == 18) {
                if (subSelection == 0) {
                    nextScreen = 13;
                    gameSystem.setCommands(commands[2], null);
                } else if (subSelection == 1) {
                    subSelection = 0;
                    nextScreen = 14;
                    gameSystem.setCommands(commands[2], commands[6]);
                } else {
                    subSelection = 0;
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
            // menuSelection is the main menu index 0..3 into menuLabels and menuOffsets.
            if (menuSelection == 0) {
                screenState = 18;
                gameSystem.setCommands(commands[2], null);
            } else if (menuSelection == 1) {
                stopSound();
                gridDirty = false;
                nextScreen = 9;
                gameSystem.setCommands(commands[2], null);
            } else if (menuSelection == 2) {
                nextScreen = 15;
                gameSystem.setCommands(commands[2], null);
            } else if (menuSelection == 3) {
                screenState = 7;
                gameSystem.setCommands(null, null);
            }
        }

        if (key == 12 || key == 2 || key == 13 || key == 4) {
            dirtyFlags = 117440512;
            // While 18 is open, only 12/2 and 15/8 act. They move subSelection, and menuSelection is
            // untouched.
            if (screenState == 18 && (key == 12 || key == 2)) {
                queueSound(18, 1, 0);
                // subSelection is clamped to 0..2, the three lines of menuTexts[0], rather than
                // wrapped.
                if (subSelection > 0) {
                    subSelection--;
                }
                return;
            }
            if (screenState == 18 && (key == 13 || key == 4)) {
                return;
            }
            // The main menu index wraps 3 -> 0 and 0 -> 3. It does not move while box 80 or the
            // save box is shown.
            if (screenState != 80 && screenState != 7) {
                queueSound(18, 1, 0);
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = 3;
                }
            }
        }

        if (key == 15 || key == 8 || key == 14 || key == 6) {
            dirtyFlags = 117440512;
            if (screenState == 18 && (key == 15 || key == 8)) {
                queueSound(18, 1, 0);
                if (subSelection < 2) {
                    subSelection++;
                }
                return;
            }
            if (screenState == 18 && (key == 14 || key == 6)) {
                return;
            }
            if (screenState != 80 && screenState != 7) {
                queueSound(18, 1, 0);
                menuSelection++;
                if (menuSelection > 3) {
                    menuSelection = 0;
                }
            }
        }

        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            if (screenState == 7) {
                return;
            }
            dirtyFlags = 117440512;
            queueSound(18, 1, 0);
            if (screenState == 18) {
                subSelection = 0;
                screenState = 0;
                gameSystem.setCommands(commands[5], commands[8]);
                return;
            }
            if (screenState == 80) {
                screenState = 0;
                gameSystem.setCommands(commands[5], commands[8]);
                return;
            }
            stateTimer = 0;
            nextScreen = 25;
            systemMenuReturnScreen = 18;
            gameSystem.setCommands(commands[2], null);
        }
    }

    void paintHotel(Graphics graphics) {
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
        graphics.drawString(menuLabels[menuSelection], originX + 60, originY + 134, 17);
        graphics.drawImage(sprites[16], originX + 17, originY + 137, 24);
        graphics.drawImage(sprites[17], originX + 107, originY + 137, 24);
        graphics.drawImage(sprites[0], originX + menuOffsets[menuSelection][0] + 5, originY + menuOffsets[menuSelection][1] - 20, 20);

        drawSoftKeys(graphics, "确定", "", "系统");

        if (screenState == 18) {
            drawFrameBox(graphics, 116, 60, 0, 0, 0);
            graphics.setColor(8421504);
            graphics.drawString(menuTexts[0][0], originX + 60, originY + 38, 17);
            graphics.drawString(menuTexts[0][1], originX + 60, originY + 54, 17);
            graphics.drawString(menuTexts[0][2], originX + 60, originY + 70, 17);
            graphics.setColor(255);
            // The highlight y is 38 + 16 * subSelection, giving 38, 54 and 70. These match the
            // three grey lines.
            graphics.drawString(menuTexts[0][subSelection], originX + 60, originY + 38 + subSelection * 16, 17);
            graphics.setColor(65535);
            graphics.drawString(menuTexts[0][subSelection], originX + 59, originY + 38 + subSelection * 16, 17);
            drawSoftKeys(graphics, "确定", "", "返回");
        }

        if (screenState == 80) {
            drawFrameBox(graphics, 116, 60, 0, 0, 0);
            if (starsCleared == 7) {
                if (storyProgress >= 2) {
                    graphics.setColor(16777215);
                    graphics.drawString(menuTexts[6][0], originX + 60, originY + 44, 17);
                    graphics.drawString(menuTexts[6][1], originX + 60, originY + 60, 17);
                }
            } else {
                // starsCleared 0 shows [4][0], 1..5 show [starsCleared][starsCleared], and 6 shows
                // [bonusCount+1][7]. palette[row] needs row ≤ 6, so bonusCount must stay ≤ 5 when
                // storyProgress is 1 on day 6.
                int col = 0;
                int row;
                if (starsCleared == 0) {
                    row = 4;
                } else if (starsCleared > 0 && starsCleared < 6) {
                    row = col = starsCleared;
                } else {
                    row = bonusCount + 1;
                    col = 7;
                }

                graphics.setColor(16777215);
                graphics.drawString("现在接受的", originX + 60, originY + 38, 17);
                graphics.drawString("魔法课题", originX + 60, originY + 54, 17);
                if (storyProgress == 1) {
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
            if (!saveDone) {
                graphics.setColor(16777215);
                graphics.drawString("保存中...", originX + 60, originY + 55, 17);
            } else {
                graphics.setColor(16777215);
                graphics.drawString("完成!", originX + 60, originY + 55, 17);
            }
        }
    }

    // Randomly extends a wall from (row, col) in steps of 7 cells, at most 3 moves in 10 attempts.
    void growWall(int row, int col) {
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
                    // 0. Down and right also test 8 cells out, because fillWallSegment fills up to there
                    // in those directions.
                    if (row != 0 && board[row - 7][col] == 0 && board[row - 7][col + 2] == 0 && board[row - 7][col - 2] == 0) {
                        // Up fills rows row-1..row-7 in columns col and col+1.
                        fillWallSegment(col, row, 0, 1, 0, -1, 1, 0);
                        row -= 7;
                        moves++;
                    }
                    break;

                case 1: // 向下生长
                    if (row != 28 && board[row + 7][col] == 0 && board[row + 7][col + 2] == 0 && board[row + 7][col - 2] == 0
                            && board[row + 8][col + 2] == 0 && board[row + 8][col - 2] == 0) {
                        // Down fills rows row+2..row+8 in columns col and col+1.
                        fillWallSegment(col, row, 0, 2, 0, 1, 1, 0);
                        row += 7;
                        moves++;
                    }
                    break;

                case 2: // 向左生长
                    if (col != 0 && board[row][col - 7] == 0 && board[row + 2][col - 7] == 0 && board[row - 2][col - 7] == 0
                            && board[row + 2][col - 8] == 0 && board[row - 2][col - 8] == 0) {
                        // Left fills columns col-1..col-7 in rows row and row+1.
                        fillWallSegment(col, row, 1, 0, -1, 0, 0, 1);
                        col -= 7;
                        moves++;
                    }
                    break;

                case 3: // 向右生长
                    if (col != 28 && board[row][col + 7] == 0 && board[row + 2][col + 7] == 0 && board[row - 2][col + 7] == 0
                            && board[row + 2][col + 8] == 0 && board[row - 2][col + 8] == 0) {
                        // Right fills columns col+2..col+8 in rows row and row+1.
                        fillWallSegment(col, row, 2, 0, 1, 0, 0, 1);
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

    void fillWallSegment(int col, int row, int colStart, int rowStart, int colStep, int rowStep, int colOffset, int rowOffset) {
        // Exactly one of colStart/rowStart is non-zero in every call here. It picks the axis and gives
        // 7 steps; for example, rowStart 2 gives steps 2..8.
        for (int step = rowStart > colStart ? rowStart : colStart; step < 7 + (rowStart > colStart ? rowStart : colStart); step++) {
            if (rowStart > colStart) {
                int[] rowCells = board[row + step * rowStep];
                int[] otherRow = board[row + step * rowStep + rowOffset];
                // Both cells of a step get the same value, so the line is two cells thick. Values
                // stay within wallTileBase..wallTileBase+2, never 0.
                int value = wallTileBase + (random.nextInt() >>> 1) % 3;
                otherRow[col + colOffset] = value;
                rowCells[col] = value;
                // Noise goes perpendicular to the line. The +1 side already holds the value just
                // written, so only the -1 side can gain a cell.
                addNoise(col, row + step * rowStep, 1, 0, 0);
            } else {
                int[] rowCells = board[row];
                int[] otherRow = board[row + rowOffset];
                int value = wallTileBase + (random.nextInt() >>> 1) % 3;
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
                board[row - 1 * rowStep][col - 1 * colStep] = wallTileBase + (random.nextInt() >>> 1) % 3;
            }
            if (board[row + 1 * rowStep][col + 1 * colStep] == 0) {
                board[row + 1 * rowStep][col + 1 * colStep] = wallTileBase + (random.nextInt() >>> 1) % 3;
            }
        }
    }

    void generateBoard() {
        // starIndex 0..6 gives wallTileBase 6, 3, 9, 12, 3, 9, 3. Wall tiles are then
        // wallTileBase..wallTileBase+2, e.g. 12..14 for starIndex 3.
        wallTileBase = 3 + wallTileOffsets[starIndex];
        for (int row = 0; row < 30; row++) {
            for (int col = 0; col < 30; col++) {
                board[row][col] = wallTileBase + (random.nextInt() >>> 1) % 3;
            }
        }
        // Clearing rows and columns 2..27 leaves a wall two cells thick around a 26x26 open
        // interior of zeros.
        for (int row = 2; row < 28; row++) {
            for (int col = 2; col < 28; col++) {
                board[row][col] = 0;
            }
        }
        // Each variant makes eight growWall calls, two per seed line. Seeds use rows 0, 7, 14, 21
        // with column 7/14/21, or columns 0..21, or columns 28 down to 7.
        int variant = (random.nextInt() >>> 1) % 3;
        if (variant == 0) {
            for (int edge = 0; edge < 28; edge += 7) {
                for (int pass = 0; pass < 2; pass++) {
                    growWall(edge, 7 + 7 * ((random.nextInt() >>> 1) % 3));
                }
            }
        } else if (variant == 1) {
            for (int edge = 0; edge < 28; edge += 7) {
                for (int pass = 0; pass < 2; pass++) {
                    growWall(7 + 7 * ((random.nextInt() >>> 1) % 3), edge);
                }
            }
        } else {
            for (int edge = 28; edge > 0; edge -= 7) {
                for (int pass = 0; pass < 2; pass++) {
                    growWall(7 + 7 * ((random.nextInt() >>> 1) % 3), edge);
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
        // stateTimer counts empty cells among the 8 neighbours. It must be 0 on entry and is reset
        // after each cell. A cell whose 8 neighbours are all 0 becomes a tile with 1-in-10 odds.
        for (int row = 1; row < 29; row++) {
            for (int col = 1; col < 29; col++) {
                for (int dir = 0; dir < 8; dir++) {
                    if (board[row + directions[dir][1]][col + directions[dir][0]] == 0) {
                        stateTimer++;
                    }
                }
                if (stateTimer == 8 && (random.nextInt() >>> 1) % 10 < 1) {
                    board[row][col] = wallTileBase + (random.nextInt() >>> 1) % 3;
                }
                stateTimer = 0;
            }
        }
        // 72 and 39 are placed before the other five, so they get first pick of open cells.
        placeTile(72);
        placeTile(39);
        for (int placed = 0; placed < 5; placed++) {
            int tileType;
            // The first three tiles use starIndex+1, with 6 mapped to 1. For starIndex 6 all
            // five are random. The tile ids range over 49..54.
            if (placed < 3 && starIndex != 6) {
                tileType = starIndex + 1;
                if (tileType == 6) {
                    tileType = 1;
                }
            } else {
                // For starIndex 0, while spellCounts[4][0] is negative, the last two tiles are
                // forced to type 4.
                if (starIndex == 0 && spellCounts[4][0] < 0) {
                    tileType = 4;
                } else {
                    tileType = (random.nextInt() >>> 1) % 6;
                }
            }
            placeTile(49 + tileType);
        }
    }

    void placeTile(int tile) {
        // There is no attempt limit: this returns only once a qualifying cell is found. stateTimer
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
                        stateTimer++;
                    }
                }
                if (stateTimer > 0) {
                    stateTimer = 0;
                    // If all four cells two steps away are non-zero, the spot is rejected and a
                    // new one is drawn.
                    if (board[row][col + 2] != 0 && board[row][col - 2] != 0 && board[row + 2][col] != 0 && board[row - 2][col] != 0) {
                        continue;
                    }
                    board[row][col] = tile;
                    // Wall tiles (wallTileBase..wallTileBase+2) in the four orthogonal cells are cleared
                    // to 0, while other placed tiles stay. The steps walk up, down, right and
                    // left, ending back on the tile.
                    if (tile == 39) {
                        row--;
                        if (board[row][col] >= wallTileBase && board[row][col] <= wallTileBase + 2) {
                            board[row][col] = 0;
                        }
                        row++;
                        row++;
                        if (board[row][col] >= wallTileBase && board[row][col] <= wallTileBase + 2) {
                            board[row][col] = 0;
                        }
                        row--;
                        col++;
                        if (board[row][col] >= wallTileBase && board[row][col] <= wallTileBase + 2) {
                            board[row][col] = 0;
                        }
                        col--;
                        col--;
                        if (board[row][col] >= wallTileBase && board[row][col] <= wallTileBase + 2) {
                            board[row][col] = 0;
                        }
                    }
                    return;
                }
            }
        }
    }


    // 根据玩家所在格子的图块触发对应事件
    boolean checkTileEvent() {
        if (board[viewRow + playerY / 16][viewCol + playerX / 16] == 72) {
            queueSound(13, 1, 0);
            isWalking = false;
            fieldRedrawPending = false;
            board[viewRow + playerY / 16][viewCol + playerX / 16] = 0;
            screenState = 95;
            dirtyFlags = 117440512;
            nextScreen = 20;
            gameSystem.setCommands(null, null);
            return true;
        }
        // encounterKind picks the next state: 1 gives 8, 2 gives 9, 3 gives 7, 4 gives 10. The checks below
        // run in order, and later ones overwrite encounterKind and enemyKind.
        if (board[viewRow + playerY / 16][viewCol + playerX / 16] == 39) {
            dirtyFlags = 117440512;
            isWalking = false;
            fieldRedrawPending = false;
            if (floorIndex == starIndex + 1 && starIndex != 6) {
                if ((starsCleared) <= starIndex) {
                    if (starIndex == 0) {
                        // For starIndex 0 the gate reads spellCounts[4][0]; other indices read
                        // spellCounts[starIndex][starIndex]. A negative value blocks.
                        if (spellCounts[4][0] < 0) {
                            subStep = 1;
                        } else {
                            encounterKind = starsCleared == 7 ? 3 : 2;
                            enemyKind = encounterKind == 2 ? 9 : 7;
                        }
                    } else if (spellCounts[starIndex][starIndex] < 0) {
                        subStep = 1;
                    } else {
                        encounterKind = starsCleared == 7 ? 3 : 2;
                        enemyKind = encounterKind == 2 ? 9 : 7;
                    }
                } else {
                    encounterKind = starsCleared == 7 ? 3 : 1;
                    enemyKind = encounterKind == 3 ? 7 : 8;
                }
            } else {
                encounterKind = 1;
                enemyKind = 8;
            }

            // On starIndex 6, odd floors gate on spellCounts[floor / 2 + 1][7], e.g. floor 5
            // reads row 3. Floor 9 is odd, so this gate runs before the floor-9 overrides, and a
            // block set here still wins below.
            if (starIndex == 6 && floorIndex % 2 == 1) {
                if (spellCounts[floorIndex / 2 + 1][7] < 0) {
                    subStep = 1;
                } else {
                    encounterKind = 1;
                    enemyKind = 8;
                }
            }

            if (starIndex == 6 && starsCleared == 6 && floorIndex == 9) {
                encounterKind = 2;
                enemyKind = 9;
            }

            if (starIndex == 6 && starsCleared == 7 && floorIndex == 9) {
                encounterKind = 4;
                enemyKind = 10;
            }

            // subStep is static and this method never clears it; when set, play goes to
            // screenState 88 instead of the fight.
            if (subStep > 0) {
                screenState = 88;
                nextScreen = 20;
                gameSystem.setCommands(null, null);
                return true;
            }
            initEnemy();
            transitionPhase = 0;
            screenState = 11;
            nextScreen = 19;
            gameSystem.setCommands(null, null);
            if (autoReset) {
                gridDirty = false;
            }
            return true;
        }
        if (board[viewRow + playerY / 16][viewCol + playerX / 16] == 71) {
            stopSound();
            isWalking = false;
            fieldRedrawPending = false;
            transitionPhase = 1;
            screenState = 96;
            dirtyFlags = 117440512;
            nextScreen = 19;
            gameSystem.setCommands(null, null);
            if (autoReset) {
                gridDirty = false;
            }
            return true;
        }
        if (board[viewRow + playerY / 16][viewCol + playerX / 16] >= 49 && board[viewRow + playerY / 16][viewCol + playerX / 16] <= 54) {
            queueSound(13, 1, 0);
            // Tiles 49..54 map to foundSpellElement 0..5.
            foundSpellElement = board[viewRow + playerY / 16][viewCol + playerX / 16] - 49;
            board[viewRow + playerY / 16][viewCol + playerX / 16] = 0;
            isWalking = false;
            fieldRedrawPending = false;
            screenState = 92;
            dirtyFlags = 117440512;
            nextScreen = 20;
            gameSystem.setCommands(null, null);
            return true;
        }
        return false;
    }

    void resetFieldPosition() {
        playerX = 64;
        playerY = 80;
        redrawX = 64;
        redrawY = 80;
        // nextInt() >>> 1 is non-negative, so block is 0..3 and viewCol is page 0, 7, 14 or 21.
        int block = (random.nextInt() >>> 1) % 4;
        direction = 6;
        viewCol = 7 * block;
        viewRow = 21;
        // The player starts at view pixel (64, 80) with origin row 21, i.e. board row 26. That
        // tile is cleared, so checkTileEvent finds nothing there.
        board[viewRow + playerY / 16][viewCol + playerX / 16] = 0;
        walkOffsetX = 0;
        walkOffsetY = 0;
        isWalking = false;
        isPaging = false;
    }

    /**
     * Back at the hotel: HP and MP full, star dust gone, and the next departure starts from here,
     * on the first floor.
     */
    void restAtHotel() {
        atHotel = true;
        floorIndex = 0;
        playerStats[1] = playerStats[2];
        playerStats[3] = playerStats[4];
        stardustCount = 0;
    }

    boolean handleStepEnd() {
        if (checkTileEvent()) {
            return true;
        }

        // The chance in percent is stepsSinceBattle / 5 with integer division: 0 for the first 5 quiet
        // steps, 10 after 50. nextInt() >>> 1 is non-negative, so the draw is 0..99 and fits the
        // byte cast.
        if ((random.nextInt() >>> 1) % 100 < stepsSinceBattle / 5) {
            isWalking = false;
            fieldRedrawPending = false;
            encounterKind = 0;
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
        // stepsSinceBattle grows by one per step without a fight, so the chance keeps rising. Every
        // fourth such step restores playerStats[3] by starsCleared + 1, capped at playerStats[4].
        stepsSinceBattle++;
        if (stepsSinceBattle % 4 == 0) {
            playerStats[3] = playerStats[3] + starsCleared + 1;
            if (playerStats[3] > playerStats[4]) {
                playerStats[3] = playerStats[4];
            }
        }
        return false;
    }

    void updateField() {
        // State 93 is the floor-exit message. With encounterKind 2 and no block, the pass text shows for 21
        // frames; then subStep is set, the return text shows for another 21 frames, and
        // play moves to screenState 10.
        if (screenState == 93) {
            dirtyFlags = 117440512;
            if (encounterKind == 2 && subStep == 0) {
                stateTimer++;

                if (stateTimer > 20) {
                    stateTimer = 0;
                    subStep = 1;
                }
            } else {
                stateTimer++;

                if (stateTimer > 20) {
                    stopSound();
                    stateTimer = 0;
                    subStep = 0;
                    transitionPhase = 1;
                    screenState = 10;
                    nextScreen = 19;
                    gameSystem.setCommands(null, null);
                }
            }
            return;
        }

        // Walking continues unless encounterKind is 2 or 3, or encounterKind is 1 on floor starIndex + 1 with
        // enemyDefeated and starIndex not 6. Those cases fall through to state 93 at the end.
        if (encounterKind != 2 && encounterKind != 3 && (floorIndex != 1 + starIndex || !enemyDefeated || encounterKind != 1 || starIndex == 6)) {
            // On starIndex 6 and odd floors below 9, this fires while bonusCount is at most
            // floor / 2, and each visit raises bonusCount. Example: floor 5 allows it while
            // bonusCount <= 2.
            if (starIndex == 6 && encounterKind == 1 && floorIndex % 2 == 1 && floorIndex != 9 && starsCleared != 7 && bonusCount <= floorIndex / 2) {
                encounterKind = 0;
                bonusCount++;
                dirtyFlags = 117440512;
                screenState = 85;
                nextScreen = 20;
                gameSystem.setCommands(null, null);
                return;
            }

            // When standing still, the second count starts on the first idle frame. idleTimedOut
            // turns on once the difference exceeds 1; idleNowSecond holds the current second here.
            // Any move key resets idleStartSecond.
            if (!isWalking) {
                if (!idleTimedOut && idleStartSecond == 0) {
                    idleStartSecond = (int) (System.currentTimeMillis() / 1000);
                } else {
                    idleNowSecond = (int) (System.currentTimeMillis() / 1000);
                    if (idleNowSecond - idleStartSecond > 1) {
                        idleTimedOut = true;
                    }
                }
            } else {
                idleTimedOut = false;
            }

            if (!GameUtil.isPlaying(0)) {
                queueMusic(5, -1, 0);
            }

            // animFrame flips between 0 and 1 every third frame. The walk sprite is 61 + direction
            // + animFrame, so each direction (0, 2, 4, 6) owns two frames.
            frameCounter++;
            if (frameCounter > 2) {
                frameCounter = 0;
                animFrame = 1 - animFrame;
            }

            // stepEndPending is set when a step ends. The tile check and encounter roll run one frame
            // later, before any new movement.
            if (stepEndPending == 1) {
                if (handleStepEnd()) {
                    return;
                }
                stepEndPending = 0;
            }

            // At rest the window origin is 0, 7, 14 or 21. The 9-tile window from origin 21 ends
            // at index 29, so it always fits the 30x30 board, and neighbouring pages share two
            // tiles.
            if (isPaging) {
                dirtyFlags = 117440512;

                // Paging up takes two frames. Each frame moves the window origin up 3 rows while
                // playerY grows by 48 px (3 tiles), so the player's board tile stays the same.
                // When the origin reaches 1, 8 or 15, the extra decrement leaves it on 0, 7 or 14
                // with playerY at 112, one tile above the start. Example: origin 21, playerY 16
                // (row 22), then 18/64, then 15/112, then 14/112 (row 21).
                if (direction == 6) {
                    playerY += 48;
                    redrawY = 112;
                    viewRow -= 3;
                    if (viewRow == 1 || viewRow == 8 || viewRow == 15) {
                        viewRow--;
                        isPaging = false;
                        if (!GameSystem.keyHeld) {
                            isWalking = false;
                            fieldRedrawPending = false;
                        }
                        stepEndPending = 1;
                    }
                }

                // Paging down mirrors paging up. Origin 0, 7 or 14 steps +3, +3, +1 to 7, 14 or 21
                // while playerY goes 112, 64, 16, ending one tile below the start.
                if (direction == 0) {
                    playerY -= 48;
                    redrawY = 16;
                    viewRow += 3;
                    if (viewRow == 6 || viewRow == 13 || viewRow == 20) {
                        viewRow++;
                        isPaging = false;
                        if (!GameSystem.keyHeld) {
                            isWalking = false;
                            fieldRedrawPending = false;
                        }
                        stepEndPending = 1;
                    }
                }

                // Same paging horizontally. Direction 4 walks toward larger playerX, direction 2
                // toward smaller.
                if (direction == 4) {
                    playerX -= 48;
                    redrawX = 16;
                    viewCol += 3;
                    if (viewCol == 6 || viewCol == 13 || viewCol == 20) {
                        viewCol++;
                        isPaging = false;
                        if (!GameSystem.keyHeld) {
                            isWalking = false;
                            fieldRedrawPending = false;
                        }
                        stepEndPending = 1;
                    }
                }

                if (direction == 2) {
                    playerX += 48;
                    redrawX = 112;
                    viewCol -= 3;
                    if (viewCol == 1 || viewCol == 8 || viewCol == 15) {
                        viewCol--;
                        isPaging = false;
                        if (!GameSystem.keyHeld) {
                            isWalking = false;
                            fieldRedrawPending = false;
                        }
                        stepEndPending = 1;
                    }
                }
                return;
            }

            // isWalking marks a walk in progress. A new direction is read only between tiles (both
            // offsets 0), so a step never turns midway.
            if (isWalking) {
                if (walkOffsetY != 0 || walkOffsetX != 0) {
                    ;
                } else {
                    direction = gameSystem.getMoveState();
                }

                if (direction == 6) {
                    // Tiles wallTileBase..wallTileBase+2 stop the walk. The neighbour is tested before the
                    // edge, so a blocked tile at the view edge never triggers paging.
                    if (board[viewRow + (playerY - 16) / 16][viewCol + playerX / 16] >= wallTileBase && board[viewRow + (playerY - 16) / 16][viewCol + playerX / 16] <= wallTileBase + 2) {
                        isWalking = false;
                        return;
                    }
                    // playerY 16 is the top walkable row of the view; going further pages the
                    // window instead.
                    if (playerY == 16) {
                        isPaging = true;
                        return;
                    }

                    // redrawX/redrawY point at the tile being entered so the paint pass redraws its
                    // floor. A step is 4 px per frame, 4 frames per 16-px tile; at the end the
                    // offset folds into playerY.
                    redrawX = playerX;
                    redrawY = playerY - 16;
                    walkOffsetY = walkOffsetY - 4;
                    if (walkOffsetY == -16) {
                        playerY = playerY + walkOffsetY;
                        walkOffsetY = 0;
                        redrawX = playerX;
                        redrawY = playerY;
                        // With the key still held the walk continues into the next tile; otherwise
                        // it stops and the forced full redraw is cancelled.
                        if (!GameSystem.keyHeld) {
                            isWalking = false;
                            fieldRedrawPending = false;
                        }
                        stepEndPending = 1;
                    }
                }

                if (direction == 0) {
                    if (board[viewRow + (playerY + 16) / 16][viewCol + playerX / 16] >= wallTileBase && board[viewRow + (playerY + 16) / 16][viewCol + playerX / 16] <= wallTileBase + 2) {
                        isWalking = false;
                        return;
                    }
                    if (playerY == 112) {
                        isPaging = true;
                        return;
                    }

                    redrawX = playerX;
                    redrawY = playerY + 16;
                    walkOffsetY = walkOffsetY + 4;
                    if (walkOffsetY == 16) {
                        playerY = playerY + walkOffsetY;
                        walkOffsetY = 0;
                        redrawX = playerX;
                        redrawY = playerY;
                        if (!GameSystem.keyHeld) {
                            isWalking = false;
                            fieldRedrawPending = false;
                        }
                        stepEndPending = 1;
                    }
                }

                if (direction == 4) {
                    if (board[viewRow + playerY / 16][viewCol + (playerX + 16) / 16] >= wallTileBase && board[viewRow + playerY / 16][viewCol + (playerX + 16) / 16] <= wallTileBase + 2) {
                        isWalking = false;
                        return;
                    }
                    if (playerX == 112) {
                        isPaging = true;
                        return;
                    }

                    redrawX = playerX + 16;
                    redrawY = playerY;
                    walkOffsetX = walkOffsetX + 4;
                    if (walkOffsetX == 16) {
                        playerX = playerX + walkOffsetX;
                        walkOffsetX = 0;
                        redrawX = playerX;
                        redrawY = playerY;
                        if (!GameSystem.keyHeld) {
                            isWalking = false;
                            fieldRedrawPending = false;
                        }
                        stepEndPending = 1;
                    }
                }

                if (direction == 2) {
                    if (board[viewRow + playerY / 16][viewCol + (playerX - 16) / 16] >= wallTileBase && board[viewRow + playerY / 16][viewCol + (playerX - 16) / 16] <= wallTileBase + 2) {
                        isWalking = false;
                        return;
                    }
                    if (playerX == 16) {
                        isPaging = true;
                        return;
                    }

                    redrawX = playerX - 16;
                    redrawY = playerY;
                    walkOffsetX = walkOffsetX - 4;
                    if (walkOffsetX == -16) {
                        playerX = playerX + walkOffsetX;
                        walkOffsetX = 0;
                        redrawX = playerX;
                        redrawY = playerY;
                        if (!GameSystem.keyHeld) {
                            isWalking = false;
                            fieldRedrawPending = false;
                        }
                        stepEndPending = 1;
                    }
                }
            }

            // Only the player layer (bit 1) is repainted here. Mid-step frames return before any
            // key is polled.
            dirtyFlags = 1;
            gameSystem.repaintNow();
            if (isWalking) {
                return;
            }

            int key = gameSystem.pollKey();
            // lastKey is zeroed so each soft-key press is handled once.
            if ((gameSystem.lastKey == -6)) {
                gameSystem.lastKey = 0;
                dirtyFlags = 117440512;
                queueSound(18, 1, 0);
                nextScreen = 12;
                gameSystem.setCommands(commands[2], commands[5]);
            }
            if ((gameSystem.lastKey == -7)) {
                gameSystem.lastKey = 0;
                dirtyFlags = 117440512;
                queueSound(18, 1, 0);
                nextScreen = 25;
                systemMenuReturnScreen = 10;
                gameSystem.setCommands(commands[2], null);
            }
            // Each direction takes two key codes. Setting fieldRedrawPending forces one full map redraw.
            if (key == 12 || key == 2) {
                direction = 6;
                isWalking = true;
                fieldRedrawPending = true;
                idleStartSecond = 0;
            }
            if (key == 15 || key == 8) {
                direction = 0;
                isWalking = true;
                fieldRedrawPending = true;
                idleStartSecond = 0;
            }
            if (key == 14 || key == 6) {
                direction = 4;
                isWalking = true;
                fieldRedrawPending = true;
                idleStartSecond = 0;
            }
            if (key == 13 || key == 4) {
                direction = 2;
                isWalking = true;
                fieldRedrawPending = true;
                idleStartSecond = 0;
            }

            return;
        }

        // Reached for encounterKind 2 or 3 or the boss-defeated exit: switches to state 93 and clears the
        // idle flag.
        stopSound();
        dirtyFlags = 117440512;
        screenState = 93;
        gameSystem.setCommands(null, null);
        idleTimedOut = false;
    }

    void paintField(Graphics graphics) {
        // 117440512 sets bits 24 to 26, and 33554432 is bit 25. Either that bit or fieldRedrawPending
        // redraws the whole 9x9 window.
        if ((dirtyFlags & 33554432) != 0 || fieldRedrawPending) {
            fieldRedrawPending = false;
            fillBackground(graphics, 0);
            for (int i = viewRow; i < 9 + viewRow; i++) {
                for (int j = viewCol; j < 9 + viewCol; j++) {
                    // Tiles sit at a 16-px pitch shifted by -12, -8. The 120x128 viewport
                    // therefore shows 7 full tiles, with 4-px slivers left and right and 8-px
                    // slivers top and bottom. Anchor 20 is TOP | LEFT.
                    graphics.drawImage(sprites[41 + starIndex], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
                    if (board[i][j] == 0) {
                        continue;
                    }
                    // Every tile from 49 up except 71 draws as sprite 72, so items and tile 72
                    // look the same.
                    if (board[i][j] >= 49 && board[i][j] != 71) {
                        graphics.drawImage(sprites[72], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
                        continue;
                    }
                    if (board[i][j] == 39) {
                        if (floorIndex == 1 + starIndex && starsCleared >= 7 && starIndex != 6) {
                            graphics.drawImage(sprites[board[i][j] + 1], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
                        } else {
                            graphics.drawImage(sprites[board[i][j]], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
                        }
                    } else {
                        graphics.drawImage(sprites[board[i][j]], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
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
            // Player layer order: floor at redrawX/redrawY, the left-behind tile via drawTileBehind, the
            // walker with its sub-tile offset, the mask again for overflow, then the background
            // image on top.
            graphics.drawImage(sprites[41 + starIndex], originX + redrawX - 12, originY + redrawY - 8, 20);
            drawTileBehind(graphics, direction);
            graphics.drawImage(sprites[61 + direction + animFrame], originX + playerX + walkOffsetX - 12, originY + playerY + walkOffsetY - 8, 20);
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
                if (encounterKind == 2) {
                    if (subStep == 0) {
                        graphics.setColor(16777215);
                        graphics.drawString(elementNames[starIndex] + "的课题", originX + 60, originY + 54, 17);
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
        graphics.drawString("第" + (floorIndex + 1) + "层", 130, 8, 20);
        graphics.setColor(2236962);
        graphics.drawString("第" + (floorIndex + 1) + "层", 131, 9, 20);
        graphics.drawImage(sprites[73], 100, 8, 20);
        graphics.setColor(16776960);
        graphics.drawString("x" + stardustCount, 114, 8, 20);
        graphics.setColor(2236962);
        graphics.drawString("x" + (stardustCount), 115, 9, 20);
        graphics.setColor(65280);
        graphics.drawString("命/" + (playerStats[1]) + " 魔/" + (playerStats[3]), 13, 8, 20);
        graphics.setColor(2236962);
        graphics.drawString("命/" + (playerStats[1]) + " 魔/" + (playerStats[3]), 14, 9, 20);
        if (encounterKind == 2 || starsCleared >= 8) {
            return;
        }

        // The task name is spellNamesByElement[taskRow][taskCol]. starsCleared 0 uses [4][0], 1..5 use
        // [starsCleared][starsCleared], 6 uses [bonusCount + 1][7], and 7 shows fixed text.
        int taskRow = 0;
        int taskCol = 0;
        if (starsCleared == 0) {
            taskRow = 4;
        } else if (starsCleared > 0 && starsCleared < 6) {
            taskCol = taskRow = starsCleared;
        } else {
            taskRow = bonusCount + 1;
            taskCol = 7;
        }
        if (starsCleared > 6) {
            graphics.setColor(16711935);
            graphics.drawString("课题: 究级魔法!", originX + 60, originY + 111 + 26, 17);
            graphics.setColor(2236962);
            graphics.drawString("课题: 究级魔法!", originX + 61, originY + 111 + 27, 17);
        } else {
            // The width is 6 characters for the prefix plus the name length, centred on originX +
            // 60. Example: name length 4, charWidth 12 gives 10 characters, starting at originX
            // with the name at originX + 72.
            int labelChars = 6 + spellNamesByElement[taskRow][taskCol].length();
            graphics.setColor(16711935);
            graphics.drawString("课题: ", originX + 60 - labelChars * charWidth / 2, originY + 111 + 26, 20);
            graphics.setColor(2236962);
            graphics.drawString("课题: ", originX + 61 - labelChars * charWidth / 2, originY + 111 + 27, 20);
            graphics.setColor(palette[taskRow]);
            graphics.drawString(spellNamesByElement[taskRow][taskCol], originX + 60 - labelChars * charWidth / 2 + charWidth * 6, originY + 111 + 26, 20);
            graphics.setColor(2236962);
            graphics.drawString(spellNamesByElement[taskRow][taskCol], originX + 61 - labelChars * charWidth / 2 + charWidth * 6, originY + 111 + 27, 20);
        }
    }

    /**
     * Redraws the tile one step opposite to dir from redrawX/redrawY, with its content. Offsets: 6
     * gives +16 y, 0 gives -16 y, 4 gives -16 x, 2 gives +16 x.
     */
    void drawTileBehind(Graphics graphics, int dir) {
        int dx = 0;
        int dy = 0;
        if (dir == 6) {
            dy = 16;
            dx = 0;
        }

        if (dir == 0) {
            dy = -16;
            dx = 0;
        }

        if (dir == 4) {
            dx = -16;
            dy = 0;
        }

        if (dir == 2) {
            dx = 16;
            dy = 0;
        }

        // Blocking tiles are never walked over, so they keep what the full pass drew.
        if (board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16] == wallTileBase || board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16] == wallTileBase + 1
                || board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16] == wallTileBase + 2) {
            return;
        }

        graphics.drawImage(sprites[41 + starIndex], originX + redrawX - 12 + dx, originY + redrawY - 8 + dy, 20);
        if (board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16] == 0) {
            return;
        }

        if (board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16] == 39) {
            if (floorIndex == 1 + starIndex && starsCleared >= 7 && starIndex != 6) {
                graphics.drawImage(sprites[board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16] + 1], originX + redrawX - 12 + dx, originY + redrawY - 8 + dy, 20);
            } else {
                graphics.drawImage(sprites[board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16]], originX + redrawX - 12 + dx, originY + redrawY - 8 + dy, 20);
            }
        } else if (board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16] >= 49 && board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16] != 71) {
            graphics.drawImage(sprites[72], originX + redrawX - 12 + dx, originY + redrawY - 8 + dy, 20);
        } else if (board[viewRow + (redrawY + dy) / 16][viewCol + (redrawX + dx) / 16] == 71) {
            graphics.drawImage(sprites[71], originX + redrawX - 12 + dx, originY + redrawY - 8 + dy, 20);
        }
    }

    /**
     * Draws the full map and the player layer in one pass, with no dirty-flag checks.
     */
    void paintFieldFull(Graphics graphics) {
        for (int i = viewRow; i < 9 + viewRow; i++) {
            for (int j = viewCol; j < 9 + viewCol; j++) {
                graphics.drawImage(sprites[41 + starIndex], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
                if (board[i][j] == 0) {
                    continue;
                }
                if (board[i][j] >= 49 && board[i][j] != 71) {
                    graphics.drawImage(sprites[72], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
                    continue;
                }
                if (board[i][j] == 39) {
                    if (floorIndex == 1 + starIndex && starsCleared >= 7 && starIndex != 6) {
                        graphics.drawImage(sprites[board[i][j] + 1], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
                    } else {
                        graphics.drawImage(sprites[board[i][j]], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
                    }
                } else {
                    graphics.drawImage(sprites[board[i][j]], originX + (j - viewCol) * 16 - 12, originY + (i - viewRow) * 16 - 8, 20);
                }
            }
        }

        graphics.setColor(0);
        graphics.fillRect(0, 0, originX, originY * 2 + 128);
        graphics.fillRect(originX, 0, 120, originY);
        graphics.fillRect(originX + 120, 0, originX, originY * 2 + 128);
        graphics.fillRect(originX, originY + 128, 120, originY);
        graphics.drawImage(sprites[41 + starIndex], originX + redrawX - 12, originY + redrawY - 8, 20);
        drawTileBehind(graphics, direction);
        graphics.drawImage(sprites[61 + direction + animFrame], originX + playerX + walkOffsetX - 12, originY + playerY + walkOffsetY - 8, 20);
    }

    /**
     * Steps the bar transition and, once it finishes, picks the next screen from screenState. A
     * transition is queued elsewhere by setting transitionPhase 1 and nextScreen 19.
     */
    void updateTransition() {
        dirtyFlags = 117440512;
        // Phase 0 becomes 1 and this same call already advances, so the first frame draws bars 10
        // pixels thick. The counter passes 70 on the eighth call (80), so frames are drawn at
        // 10..70.
        if (transitionPhase == 0) {
            transitionPhase = 1;
        }
        if (transitionPhase == 1) {
            stateTimer += 10;
            if (stateTimer > 70) {
                stateTimer = 0;
                transitionPhase = 0;
                // The destination depends on screenState at the moment the bars finish. Each
                // branch sets nextScreen and the soft keys that go with it.
                if (screenState == 18) {
                    encounterKind = 0;
                    nextScreen = 21;
                    gameSystem.setCommands(null, null);
                } else {
                    if (screenState == 10) {
                        if (autoReset) {
                            gridDirty = false;
                        }
                        restAtHotel();
                        // weekday cycles through 0..6. It starts at 6, and the new-game reset
                        // sets it back to 6, so the first pass yields 0.
                        weekday++;
                        if (weekday > 6) {
                            weekday = 0;
                        }
                        // Only the first pass, while storyProgress is 0, goes to state 86. The
                        // return skips the boss check.
                        if (storyProgress == 0) {
                            storyProgress = 1;
                            screenState = 86;
                            nextScreen = 20;
                            gameSystem.setCommands(null, null);
                            return;
                        }
                        if (encounterKind == 2 && enemyDefeated) {
                            encounterKind = 0;
                            enemyDefeated = false;
                            screenState = 85;
                            nextScreen = 20;
                            gameSystem.setCommands(null, null);
                        } else {
                            nextScreen = 18;
                            gameSystem.setCommands(commands[5], commands[8]);
                            queueMusic(8, -1, 0);
                        }
                    } else if (screenState == 11) {
                        if (encounterKind == 2 || encounterKind == 4) {
                            // State 89 reads risingStars[stateTimer - 1], so the counter must start
                            // at 1 here. Leaving it at 0 would index row -1 and throw.
                            stateTimer = 1;
                            screenState = 89;
                            nextScreen = 20;
                            gameSystem.setCommands(null, null);
                            return;
                        }
                        if (encounterKind == 3) {
                            // Once storyProgress is 3, the encounterKind-3 dialog starts at 6, so its first
                            // -6/5/16 press falls straight through to screen 11.
                            if (storyProgress == 3) {
                                subStep = 6;
                            }
                            screenState = 90;
                            nextScreen = 20;
                            gameSystem.setCommands(null, null);
                        } else {
                            nextScreen = 11;
                            gameSystem.setCommands(null, null);
                        }
                    } else if (screenState == 96) {
                        floorIndex++;
                        nextScreen = 21;
                        gameSystem.setCommands(null, null);
                        if (autoReset) {
                            gridDirty = false;
                        }
                    } else if (screenState == 8) {
                        if (autoReset) {
                            gridDirty = false;
                        }
                        nextScreen = 18;
                        gameSystem.setCommands(commands[5], commands[8]);
                    } else if (screenState == 24) {
                        // These are the starting values for the subStep 7 fade in
                        // updateEventScene.
                        if (subStep == 7) {
                            menuSelection = 120;
                            stateTimer = 255;
                        } else if (subStep == 22) {
                            starsCleared = 7;
                            subStep = 0;
                            restAtHotel();
                            nextScreen = 18;
                            gameSystem.setCommands(commands[5], commands[8]);
                            queueMusic(8, -1, 0);
                            return;
                        }
                        nextScreen = 20;
                    } else if (screenState == 79) {
                        nextScreen = 20;
                        gameSystem.setCommands(commands[7], null);
                    }
                }
            }
        }
    }

    /**
     * White fill in transitionPhase 0. In phase 1 each bar is stateTimer pixels thick inside the 120x128 area
     * at originX, originY. The left and right bars meet at 60 and the top and bottom at 64, so the
     * last frames at 70 cover the area fully.
     */
    void drawTransition(Graphics graphics) {
        if (transitionPhase == 0) {
            fillBackground(graphics, 16777215);
        }
        if (transitionPhase == 1) {
            // black bars closing in from all four edges
            graphics.setColor(0);
            graphics.fillRect(originX, originY, stateTimer,
                    128);
            graphics.fillRect(originX,
                    originY + 128 - stateTimer,
                    120, stateTimer);
            graphics.fillRect(originX + 120
                    - stateTimer, originY, stateTimer,
                    128);
            graphics.fillRect(originX, originY,
                    120, stateTimer);
        }
    }

    /**
     * Starts play with encounterKind 0 and subStep 0 on screen 10.
     */
    void startFloor() {
        encounterKind = 0;
        generateBoard();
        resetFieldPosition();
        subStep = 0;
        dirtyFlags = 117440512;
        nextScreen = 10;
        gameSystem.setCommands(commands[1], commands[8]);
        queueMusic(5, -1, 0);
    }

    /**
     * The text is centred at originX + 60, the middle of the 120-pixel area, with anchor 17 (TOP |
     * HCENTER).
     */
    void drawMovingScreen(Graphics graphics) {
        drawFrameBox(graphics, 116, 124,
                0, 0, 0);
        graphics.drawImage(background, 0, 0, 20);
        graphics.setColor(16777215);
        graphics.drawString("移动中", originX + 60,
                originY + 55, 17);
    }

    /**
     * Keys 13, 4, 14 and 6 toggle the highlighted answer; quitYesSelected true highlights "是". lastKey
     * is cleared so one press acts once. Only returnScreen 4 or 25 changes nextScreen; any other
     * value leaves it as is.
     */
    void handleQuitInput() {
        int key = gameSystem.pollKey();
        dirtyFlags = 117440512;
        if (key == 13 || key == 4
                || key == 14 || key == 6) {
            quitYesSelected = !quitYesSelected;
            System.out.println(quitYesSelected);
        }
        if (gameSystem.lastKey == -6 || key == 5
                || key == 16) {
            gameSystem.lastKey = 0;
            if (quitYesSelected) {
                // With "是" highlighted, Integer.MIN_VALUE goes to sendKey instead of a screen
                // change.
                gameSystem.switchScreen(Integer.MIN_VALUE, true);
            } else if (returnScreen == 4) {
                nextScreen = 4;
            } else if (returnScreen == 25) {
                nextScreen = 25;
            }
        }
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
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
        if (quitYesSelected) {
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
     * helpPage stays within 0..helpTexts.length - 1. helpTexts needs at least one page, because
     * drawHelpScreen indexes helpTexts[helpPage].
     */
    void handleHelpInput() {
        int key = gameSystem.pollKey();
        dirtyFlags = 117440512;
        if ((key == 15 || key == 8)
                && helpPage < helpTexts.length - 1) {
            helpPage++;
        }
        if ((key == 12 || key == 2) && helpPage > 0) {
            helpPage--;
        }
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            nextScreen = returnScreen;
        }
    }

    void drawHelpScreen(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, 20);
        drawFrameBox(graphics, 130, 124,
                0, 0, 0);
        graphics.setColor(16777215);
        // scroll arrows depending on the current page
        if (helpPage <= 0) {
            graphics.drawImage(sprites[15], originX + 115,
                    originY + 112, 24);
        } else if (helpPage > 0
                && helpPage < helpTexts.length - 1) {
            graphics.drawImage(sprites[18], originX + 115,
                    originY + 10, 24);
            graphics.drawImage(sprites[15], originX + 115,
                    originY + 112, 24);
        } else if (helpPage >= helpTexts.length - 1) {
            graphics.drawImage(sprites[18], originX + 115,
                    originY + 10, 24);
        }
        for (int i = 0; i < helpTexts[helpPage].length; i++) {
            graphics.drawString(helpTexts[helpPage][i],
                    originX + 4, originY + 6 + lineHeight * i,
                    20);
        }
    }

    void updateEventScene() {
        // Waits 11 frames, then screen 11.
        if (screenState == 97) {
            stateTimer++;
            if (stateTimer > 10) {
                stateTimer = 0;
                dirtyFlags = 117440512;
                nextScreen = 11;
                gameSystem.setCommands(null, null);
            }
            return;
        }
        // There is no return after this branch, so the key check below still runs this frame. A
        // -6/5/16 press skips the 21-frame wait with the same stardustCount increment.
        if (screenState == 95) {
            stateTimer++;
            if (stateTimer > 20) {
                stateTimer = 0;
                dirtyFlags = 117440512;
                stardustCount++;
                nextScreen = 10;
                gameSystem.setCommands(commands[1], commands[8]);
            }
        } else {
            if (screenState == 92) {
                stateTimer++;
                if (stateTimer > 20) {
                    stateTimer = 0;
                    // count up the quest entry, capped at 99
                    if (spellCounts[foundSpellElement][floorIndex
                            / 2] < 99) {
                        if (spellCounts[foundSpellElement][floorIndex
                                / 2] < 0) {
                            spellCounts[foundSpellElement][floorIndex
                                    / 2] = 1;
                        } else {
                            spellCounts[foundSpellElement][floorIndex
                                    / 2]++;
                        }
                    }
                    foundSpellElement = 0;
                    dirtyFlags = 117440512;
                    nextScreen = 10;
                    gameSystem.setCommands(commands[1], commands[8]);
                    return;
                }
            } else {
                // Moves by itself after 21 frames; a -6/5/16 press does the same move at once.
                if (screenState == 88) {
                    stateTimer++;
                    if (stateTimer > 20) {
                        dirtyFlags = 117440512;
                        // playerY moves in 16-pixel steps within 16..112 (seven positions), and
                        // redrawY follows it. Horizontal moves do the same with playerX and
                        // redrawX. The equality tests need values on that grid: an off-grid value
                        // never matches and walks out of range. A jump between 16 and 112 is
                        // paired with a shift of 7 in viewRow or viewCol. The key branch below
                        // repeats this block.
                        if (direction == 6) {
                            if (playerY == 112) {
                                playerY = 16;
                                redrawY = 16;
                                viewRow += 7;
                            } else {
                                playerY += 16;
                                redrawY = playerY;
                            }
                        }
                        if (direction == 0) {
                            if (playerY == 16) {
                                playerY = 112;
                                redrawY = 112;
                                viewRow -= 7;
                            } else {
                                playerY -= 16;
                                redrawY = playerY;
                            }
                        }
                        if (direction == 4) {
                            if (playerX == 16) {
                                playerX = 112;
                                redrawX = 112;
                                viewCol -= 7;
                            } else {
                                playerX -= 16;
                                redrawX = playerX;
                            }
                        }
                        if (direction == 2) {
                            if (playerX == 112) {
                                playerX = 16;
                                redrawX = 16;
                                viewCol += 7;
                            } else {
                                playerX += 16;
                                redrawX = playerX;
                            }
                        }
                        subStep = 0;
                        stateTimer = 0;
                        encounterKind = 0;
                        nextScreen = 10;
                        gameSystem.setCommands(commands[1], commands[8]);
                    }
                } else if (screenState == 89) {
                    dirtyFlags = 117440512;
                    // Steps one row per frame while that row's column 3 is below 40; otherwise it
                    // waits. Once stateTimer passes 8, every row is restored from column 1 and
                    // state 90 begins.
                    if (risingStars[stateTimer - 1][3] < 40) {
                        stateTimer++;
                        if (stateTimer > 8) {
                            screenState = 90;
                            stateTimer = 0;
                            for (int i = 0; i < 9; ++i) {
                                risingStars[i][3] =
                                        risingStars[i][1];
                            }
                            return;
                        }
                    }
                    return;
                } else {
                    if (screenState == 24) {
                        dirtyFlags = 117440512;
                        if (subStep == 1) {
                            // This is the same row walk as state 89 but with a threshold of 15.
                            // Afterwards subStep 2 takes over.
                            if (risingStars[stateTimer - 1][3] < 15) {
                                stateTimer++;
                                if (stateTimer > 8) {
                                    stateTimer = 0;
                                    subStep = 2;
                                    for (int i = 0; i < 9; ++i) {
                                        risingStars[i][3] =
                                                risingStars[i][1];
                                    }
                                    return;
                                }
                            }
                        } else {
                            // The step from 2 to 3 takes one frame. In encounterKind 4 it instead starts a
                            // particle burst at state 79 with all three values at 0 and atHotel
                            // false, so the fade begins rising.
                            if (subStep == 2) {
                                subStep = 3;
                                if (encounterKind == 4) {
                                    subStep = 0;
                                    pageIndex = 0;
                                    subSelection = 0;
                                    menuSelection = 0;
                                    atHotel = false;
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
                            // Entered with menuSelection 120 and stateTimer 255. menuSelection drops 3 per
                            // frame to its floor of 38 (28 frames). Then stateTimer drops 16 per
                            // frame, taking 16 more frames to reach -1, after which the message
                            // sequence at 70 starts.
                            if (subStep == 7) {
                                menuSelection -= 3;
                                if (menuSelection < 38) {
                                    menuSelection = 38;
                                    stateTimer -= 16;
                                    if (stateTimer < 0) {
                                        stateTimer = 0;
                                        menuSelection = 120;
                                        subSelection = -20;
                                        subStep = 70;
                                    }
                                }
                                return;
                            } else {
                                if (subStep >= 70) {
                                    dirtyFlags = 117440512;
                                    if (subStep == 70) {
                                        // curtainHeight climbs by 5 to 70 (14 frames) before the line
                                        // grows. The test below groups as (first message and below
                                        // 40) or (later message and below 65), because && binds
                                        // tighter than ||. Growing by 3 from 0, the width stops at
                                        // 42 for the first message and at 66 for the rest.
                                        if (curtainHeight < 70) {
                                            curtainHeight += 5;
                                        } else if (creditIndex == 0
                                                && lineHalfWidth < 40
                                                || creditIndex != 0
                                                && lineHalfWidth < 65) {
                                            lineHalfWidth += 3;
                                        } else {
                                            subStep = 80;
                                        }
                                        return;
                                    } else if (subStep == 80) {
                                        subStep = 90;
                                        return;
                                    } else if (subStep == 90) {
                                        if (creditPhase == 0) {
                                            creditSlideY += 4;
                                            // 15 frames, with 60 clamped to 58.
                                            if (creditSlideY > 58) {
                                                creditSlideY = 58;
                                                creditPhase = 1;
                                            }
                                        } else if (creditPhase == 1) {
                                            creditPhase = 2;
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
                                        } else if (creditPhase == 2) {
                                            burstTicks++;
                                            // The burst holds for 21 frames before the next
                                            // message's fields are zeroed.
                                            if (burstTicks > 20) {
                                                subStep = 70;
                                                curtainHeight = 0;
                                                lineHalfWidth = 0;
                                                creditIndex++;
                                                burstTicks = 0;
                                                creditPhase = 0;
                                                creditSlideY = 0;
                                                // Thirteen messages (indexes 0..12) each run the
                                                // meter, line, slide and burst. After the last one,
                                                // state 8 takes over.
                                                if (creditIndex == 13) {
                                                    creditIndex = 0;
                                                    subStep = 8;
                                                }
                                            }
                                        }
                                        return;
                                    }
                                } else if (subStep == 8) {
                                    // Second stage of state 8. The first stage (else branch)
                                    // lowers menuSelection by 3 to 54 and raises subSelection by 7 to
                                    // 38 (six steps, 42 clamped), then sets pageIndex to 1. Here
                                    // menuSelection climbs by 10 until it passes 120, ending in state 9.
                                    if (pageIndex == 1) {
                                        menuSelection += 10;
                                        if (menuSelection > 120) {
                                            stopSound();
                                            subStep = 9;
                                            stateTimer = 0;
                                            pageIndex = 0;
                                            subSelection = 0;
                                            menuSelection = 0;
                                        }
                                        return;
                                    } else {
                                        menuSelection -= 3;
                                        if (menuSelection < 54) {
                                            menuSelection = 54;
                                            subSelection += 7;
                                            if (subSelection > 38) {
                                                subSelection = 38;
                                                pageIndex = 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (screenState == 79) {
                        dirtyFlags = 117440512;
                        // subStep 11 freezes this animation; the lastKey -7 branch
                        // below acts only on this state.
                        if (subStep != 11) {
                            // fade in, hold, then fade out before the next step
                            if (!atHotel) {
                                menuSelection += 20;
                                if (menuSelection > 255) {
                                    menuSelection = 255;
                                }
                                subSelection += 20;
                                if (subSelection > 255) {
                                    subSelection = 255;
                                }
                                if (subStep != 1
                                        && subStep != 10) {
                                    pageIndex += 20;
                                    if (pageIndex > 255) {
                                        pageIndex = 255;
                                    }
                                }
                                if (menuSelection == 255 && subSelection == 255) {
                                    stateTimer++;
                                    if (stateTimer > 20) {
                                        stateTimer = 0;
                                        atHotel = true;
                                        // Moving 10 to 11 stops the animation and queues a
                                        // transition that keeps screenState 79. updateTransition then goes
                                        // to screen 20 with commands[7].
                                        if (subStep == 10) {
                                            subStep = 11;
                                            transitionPhase = 1;
                                            screenState = 79;
                                            nextScreen = 19;
                                            gameSystem.setCommands(null, null);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                menuSelection -= 20;
                                if (menuSelection < 0) {
                                    menuSelection = 0;
                                }
                                subSelection -= 20;
                                if (subSelection < 0) {
                                    subSelection = 0;
                                }
                                pageIndex -= 20;
                                if (pageIndex < 0) {
                                    pageIndex = 0;
                                }
                                if (menuSelection == 0 && subSelection == 0
                                        && pageIndex == 0) {
                                    atHotel = false;
                                    subStep++;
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
        if (gameSystem.lastKey == -6 || key == 5
                || key == 16) {
            gameSystem.lastKey = 0;
            dirtyFlags = 117440512;
            if (screenState == 95) {
                stardustCount++;
                stateTimer = 0;
                nextScreen = 10;
                gameSystem.setCommands(commands[1], commands[8]);
            } else {
                if (screenState == 92) {
                    stateTimer = 0;
                    if (spellCounts[foundSpellElement][floorIndex
                            / 2] < 99) {
                        if (spellCounts[foundSpellElement][floorIndex
                                / 2] < 0) {
                            spellCounts[foundSpellElement][floorIndex
                                    / 2] = 1;
                        } else {
                            spellCounts[foundSpellElement][floorIndex
                                    / 2]++;
                        }
                    }
                    foundSpellElement = 0;
                    nextScreen = 10;
                    gameSystem.setCommands(commands[1], commands[8]);
                } else if (screenState == 90) {
                    queueSound(18, 1, 0);
                    // In encounterKind 4 each press advances subStep and stays here until it
                    // passes 6. In encounterKind 3 presses count only while storyProgress is 2, and
                    // reaching 6 sets storyProgress 3.
                    if (encounterKind == 4 && subStep <= 6) {
                        ++subStep;
                        return;
                    } else {
                        if (encounterKind == 3 && subStep < 6) {
                            if (storyProgress == 2) {
                                ++subStep;
                                if (subStep == 6) {
                                    storyProgress = 3;
                                }
                            }
                            return;
                        }
                        subStep = 0;
                        nextScreen = 11;
                        gameSystem.setCommands(null, null);
                        if (encounterKind == 4) {
                            queueMusic(6, -1, 0);
                        }
                    }
                } else if (screenState == 88) {
                    queueSound(18, 1, 0);
                    if (direction == 6) {
                        if (playerY == 112) {
                            playerY = 16;
                            redrawY = 16;
                            viewRow += 7;
                        } else {
                            playerY += 16;
                            redrawY = playerY;
                        }
                    }
                    if (direction == 0) {
                        if (playerY == 16) {
                            playerY = 112;
                            redrawY = 112;
                            viewRow -= 7;
                        } else {
                            playerY -= 16;
                            redrawY = playerY;
                        }
                    }
                    if (direction == 4) {
                        if (playerX == 16) {
                            playerX = 112;
                            redrawX = 112;
                            viewCol -= 7;
                        } else {
                            playerX -= 16;
                            redrawX = playerX;
                        }
                    }
                    if (direction == 2) {
                        if (playerX == 112) {
                            playerX = 16;
                            redrawX = 16;
                            viewCol += 7;
                        } else {
                            playerX += 16;
                            redrawX = playerX;
                        }
                    }
                    subStep = 0;
                    stateTimer = 0;
                    encounterKind = 0;
                    nextScreen = 10;
                    gameSystem.setCommands(commands[1], commands[8]);
                } else {
                    if (screenState == 86) {
                        queueSound(18, 1, 0);
                        // Three presses (0, 1, 2) are needed to leave. Mode 2 with day above 0
                        // continues at state 85 on the same screen.
                        ++subStep;
                        if (subStep > 2) {
                            subStep = 0;
                            if (encounterKind == 2 && starsCleared > 0) {
                                screenState = 85;
                            } else {
                                nextScreen = 18;
                                gameSystem.setCommands(commands[5], commands[8]);
                                queueMusic(8, -1, 0);
                            }
                        }
                    } else if (screenState == 85) {
                        queueSound(18, 1, 0);
                        if (starsCleared == 6 && bonusCount != 0) {
                            nextScreen = 10;
                            gameSystem.setCommands(commands[1], commands[8]);
                        } else {
                            // On day 6 with bonusCount 0, the first press only sets
                            // subStep to 1; the second moves on to screen 18.
                            if (starsCleared == 6 && bonusCount == 0
                                    && subStep == 0) {
                                subStep = 1;
                                return;
                            }
                            nextScreen = 18;
                            gameSystem.setCommands(commands[5], commands[8]);
                            queueMusic(8, -1, 0);
                        }
                    } else if (screenState == 84) {
                        queueSound(18, 1, 0);
                        // updateTransition routes screenState 18 to screen 21 when the bars close.
                        transitionPhase = 1;
                        screenState = 18;
                        nextScreen = 19;
                        gameSystem.setCommands(null, null);
                    } else if (screenState == 24) {
                        queueSound(18, 1, 0);
                        // Presses advance subStep only at 0, 3..6 and 9..21. The values
                        // 1, 2, 7, 8 and 70..90 are stepped by the timer code above.
                        if (subStep == 0
                                || subStep >= 3
                                && subStep < 7
                                || subStep >= 9
                                && subStep < 14
                                || subStep >= 14
                                && subStep < 22) {
                            if (subStep == 6 && autoReset) {
                                gridDirty = false;
                            }
                            ++subStep;
                            if (subStep == 1) {
                                // subStep 1 drives the risingStars[stateTimer - 1] row
                                // walk, so the counter starts at 1.
                                stateTimer = 1;
                            }
                            // Reaching 7 or 14 queues a transition that comes back to state 24.
                            if (subStep == 7
                                    || subStep == 14) {
                                transitionPhase = 1;
                                screenState = 24;
                                nextScreen = 19;
                                gameSystem.setCommands(null, null);
                                return;
                            }
                        } else if (subStep == 14) {
                            stateTimer -= 15;
                            if (stateTimer < 0) {
                                subStep = 14;
                                stateTimer = 0;
                            }
                        } else if (subStep == 22) {
                            storyProgress = 2;
                            if (autoReset) {
                                gridDirty = false;
                            }
                            transitionPhase = 1;
                            screenState = 24;
                            nextScreen = 19;
                            gameSystem.setCommands(null, null);
                        }
                    }
                }
            }
        }
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            dirtyFlags = 117440512;
            // back to the title: reset all progress to a new game
            if (screenState == 79 && subStep == 11) {
                stopSound();
                storyProgress = 0;
                rankIndex = 0;
                bonusCount = 0;
                starsCleared = 0;
                pageIndex = 0;
                subStep = 0;
                stateTimer = 0;
                subSelection = 0;
                menuSelection = 0;
                weekday = 6;
                playerDefeated = false;
                enemyDefeated = false;
                restAtHotel();
                elementIndex = 0;
                spellLevel = 0;
                stepsSinceBattle = 0;
                for (int i = 0; i < 9; ++i) {
                    risingStars[i][3] = risingStars[i][1];
                }
                // Together these restore the field's initial values.
                playerStats[0] = 1;
                playerStats[2] = 50;
                playerStats[1] = 50;
                playerStats[4] = 30;
                playerStats[3] = 30;
                playerStats[5] = 30;
                playerStats[6] = 15;
                playerStats[7] = 0;
                // Rows 0..5, columns 0..9 become -1, which the quest count treats as empty. Then
                // slot 0 of rows 0, 1 and 2 gets 5.
                for (int i = 0; i < 6; ++i) {
                    for (int j = 0; j < 10; ++j) {
                        spellCounts[i][j] = -1;
                    }
                }
                spellCounts[2][0] = 5;
                spellCounts[1][0] = 5;
                spellCounts[0][0] = 5;
                soundEffectPhase = 0;
                gridDirty = false;
                if (autoReset) {
                    gridDirty = false;
                }
                nextScreen = 4;
                gameSystem.setCommands(commands[8], null);
                stopSound();
            }
        }
    }

	/**
	 * Several branches move stars and particles while drawing, so each call to this method
	 * advances the animation by one step.
	 */
	void paintEventScene(Graphics graphics) {
		graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
// 战斗遭遇
		if (screenState == 97) {
			fillBackground(graphics, 0x000000);
			paintBattlePanel(graphics);
			paintCombatants(graphics, true, true);
			graphics.setColor(0x00ffff);
			// Each slot is 15 px wide, matching the icon spacing, and the icon sits 2 px inside
			// its slot. battleElement must be 0..6.
			graphics.fillRect(originX + 7 + battleElement * 15, originY + 84, 15, 15);
	  		for (int y = 0; y < 7; y++) {
				graphics.drawImage(sprites[49 + y], originX + 9 + (y * 15), originY + 86, Graphics.TOP | Graphics.LEFT);
			}

			drawFrameBox(graphics, 116, 20, 0, 52, 0x000000);
			graphics.setColor(0xffffff);
			if (encounterKind >= 1) {
				// enemyStats[4] and [5] index professionNames. An encounterKind of 1 or more shows a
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
			int textWidth = font.stringWidth(spellNamesByElement[foundSpellElement][floorIndex / 2] + " 发现!");
// 魔法名用属性颜色,居中排列
			graphics.setColor(palette[foundSpellElement]);
			graphics.drawString(spellNamesByElement[foundSpellElement][floorIndex / 2],
								originX + 60 - textWidth / 2,
								originY + 57,
								Graphics.TOP | Graphics.LEFT);

			graphics.setColor(0xffffff);
			graphics.drawString(" 发现!",
								originX + 60 - textWidth / 2 + font.stringWidth(spellNamesByElement[foundSpellElement][floorIndex / 2]),
								originY + 57,
								Graphics.TOP | Graphics.LEFT);

		} else if (screenState == 90) {
			fillBackground(graphics, 0x000000);
			paintBattlePanel(graphics);
			if (encounterKind == 3) {
				graphics.drawImage(sprites[36], originX + 70, originY + 15, Graphics.TOP | Graphics.LEFT);
			} else if (encounterKind == 4) {
				graphics.drawImage(sprites[38], originX + 72, originY + 5, Graphics.TOP | Graphics.LEFT);
			} else if (encounterKind == 2) {
				graphics.drawImage(sprites[91 + starIndex], originX + 62, originY + 10, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawImage(sprites[0], originX + 30, originY + 37, Graphics.TOP | Graphics.LEFT);

			drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
			graphics.setColor(0xffffff);
			// Modes 3 and 4 always use their own script whatever the day. Other modes use the
			// common lines only before day 6.
			if (starsCleared < 6 && encounterKind != 3 && encounterKind != 4) {
				graphics.drawString(dialogScripts[0][0][0], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[0][0][1], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
			} else if (encounterKind == 4 || encounterKind == 3) {
				if (encounterKind == 3 && subStep == 1) {
					graphics.setColor(0x00ffff);
				}	
				// encounterKind 3 reads script 1 and encounterKind 4 reads script 2. subStep picks a line pair:
				// flag 0 gives lines 0 and 1, flag 1 gives lines 2 and 3.
				graphics.drawString(dialogScripts[encounterKind - 2][0][0 + subStep * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[encounterKind - 2][0][1 + subStep * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
// 最后的考试
			} else {
				graphics.drawString("从现在开始", originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("最后的考试!!", originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
			}

		} else if (screenState == 89) {
			fillBackground(graphics, 0x000000);
			paintBattlePanel(graphics);
			// From stateTimer 4 on, sprite 48 is laid 6 px above sprite 58.
			if (stateTimer < 4) {
				graphics.drawImage(sprites[58], originX + 64, originY + 23, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawImage(sprites[58], originX + 64, originY + 23, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[48], originX + 64, originY + 17, Graphics.TOP | Graphics.LEFT);
			}
			graphics.drawImage(sprites[0], originX + 30, originY + 37, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(sprites[37], originX + 70, originY + 15, Graphics.TOP | Graphics.LEFT);
			// 星星逐帧上移
			for (int y = 0; y < stateTimer; y++) {
				// Each star rises 8 px per paint and hides once it reaches 4 or less. Star 0
				// starts at 32, shows at 24, 16 and 8, then disappears. Column 3 is not reset
				// here. stateTimer must stay at or below 9, the number of rows in risingStars.
				risingStars[y][3] -= 8;
				if (risingStars[y][3] > 4) {
					graphics.drawImage(sprites[56], originX + 40 + risingStars[y][0], originY - 10 + risingStars[y][3], Graphics.TOP | Graphics.LEFT);
				}
			}
			drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);

		} else if (screenState == 24) {
			fillBackground(graphics, 0x000000);
			if (subStep == 0) {
				paintBattlePanel(graphics);
				graphics.drawImage(sprites[0], originX + 30, originY + 37, Graphics.TOP | Graphics.LEFT);
				if (encounterKind == 2) {
					graphics.drawImage(sprites[91 + starIndex], originX + 62, originY + 10, Graphics.TOP | Graphics.LEFT);
				}
				if (encounterKind == 4) {
					graphics.drawImage(sprites[38], originX + 72, originY + 5, Graphics.TOP | Graphics.LEFT);
				}
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				graphics.setColor(0xffffff);
				// encounterKind - 2 is used as an index here, so this state needs encounterKind of 2 or more.
				graphics.drawString(dialogScripts[encounterKind - 2][1][0], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[encounterKind - 2][1][1], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);

			} else if (subStep == 1) {
				graphics.drawImage(sprites[0], originX + 30, originY + 37, Graphics.TOP | Graphics.LEFT);
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				if (stateTimer < 4) {
					graphics.drawImage(sprites[58], originX + 64, originY + 23, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(sprites[58], originX + 64, originY + 23, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(sprites[48], originX + 64, originY + 17, Graphics.TOP | Graphics.LEFT);
				}
				if (encounterKind == 2) {
					graphics.drawImage(sprites[91 + starIndex], originX + 62, originY + 10, Graphics.TOP | Graphics.LEFT);
				}
				if (encounterKind == 4) {
					graphics.drawImage(sprites[38], originX + 72, originY + 5, Graphics.TOP | Graphics.LEFT);
				}
				for (int y = 0; y < stateTimer; y++) {
					// Uses the same risingStars rows as state 89, so the stars carry on from
					// wherever that scene left them.
					risingStars[y][3] -= 8;
					if (risingStars[y][3] > 4) {
						graphics.drawImage(sprites[56], originX + 40 + risingStars[y][0], originY - 10 + risingStars[y][3], Graphics.TOP | Graphics.LEFT);
					}
				}
// subStep==2:白屏
			} else if (subStep == 2) {
				fillBackground(graphics, 0xffffff);
			} else if (subStep >= 3 && subStep < 7) {
				graphics.drawImage(sprites[58], originX + 60, originY + 30, Graphics.TOP | Graphics.HCENTER);
				graphics.drawImage(sprites[37], originX + 85, originY + 5, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[0], originX + 10, originY + 40, Graphics.TOP | Graphics.LEFT);
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				graphics.setColor(0xffffff);
				if (subStep == 4) {
					graphics.setColor(0x00ffff);
				}
				// Flags 3..6 map to line pairs 2..9. Flag 3 gives lines 2 and 3, flag 6 gives
				// lines 8 and 9.
				graphics.drawString(dialogScripts[0][1][2 + (subStep - 3) * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[0][1][3 + (subStep - 3) * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
// subStep==7:升级,文字灰度淡入
			} else if (subStep == 7) {
				// stateTimer is used as all three grey components. It must be 0..255, or setColor
				// throws an IllegalArgumentException. menuSelection serves as the text's y here.
				graphics.setColor(stateTimer, stateTimer, stateTimer);
				graphics.drawString("这样琳琳", originX + 60, originY + menuSelection, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("得以", originX + 60, originY + menuSelection + 16, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("升级!", originX + 60, originY + menuSelection + 32, Graphics.TOP | Graphics.HCENTER);

// subStep>=70:制作人员名单
			} else if (subStep >= 70) {
				// Flags from 70 up other than 70, 80 and 90 show only the black fill.
				if (subStep == 70) {
					// 上下黑幕合拢,中间横线展开
					graphics.setColor(0x000000);
					// The top curtain is curtainHeight tall. The bottom one starts at 128 -
					// curtainHeight and runs past the screen edge. They meet in the middle at a
					// height of 64.
					graphics.fillRect(originX + 0, originY + 0, 120, curtainHeight);
					graphics.fillRect(originX + 0, originY + 128 - curtainHeight, 120, 128);
					graphics.setColor(0xffffff);
					if (curtainHeight >= 70 && creditIndex == 0) {
						graphics.drawString("制作人员", originX + 60, originY + 58, Graphics.TOP | Graphics.HCENTER);
					}
					if (curtainHeight >= 70) {
						// The two lines grow inward from each edge by lineHalfWidth and join at
						// lineHalfWidth 60.
						graphics.drawLine(originX + 0, originY + 64, originX + lineHalfWidth, originY + 64);
					}
					if (curtainHeight >= 70) {
						graphics.drawLine(originX + 120 - lineHalfWidth, originY + 64, originX + 120, originY + 64);
					}
					return;
				}
				if (subStep == 80) {
					fillBackground(graphics, 0xffffff);
					return;
				}
				if (subStep == 90) {
					fillBackground(graphics, 0x000000);
					if (creditPhase == 0) {
						graphics.setColor(0xffffff);
						graphics.drawString(creditTexts[creditIndex][0], originX + 60, originY + 58, Graphics.TOP | Graphics.HCENTER);
						// The second and third lines move mirror-wise around y=58. At creditSlideY
						// 40 they sit at 40 and 76, and at 58 both overlap the first line.
						graphics.drawString(creditTexts[creditIndex][1], originX + 60, originY + creditSlideY, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString(creditTexts[creditIndex][2], originX + 60, originY + 116 - creditSlideY, Graphics.TOP | Graphics.HCENTER);
					} else if (creditPhase == 1) {
						fillBackground(graphics, 0xffffff);
					} else if (creditPhase == 2) {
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
						graphics.drawString(creditTexts[creditIndex][0], originX + 60, originY + 50, Graphics.TOP | Graphics.HCENTER);
						graphics.drawString(creditTexts[creditIndex][1] + " " + creditTexts[creditIndex][2],
								originX + 60, originY + 66, Graphics.TOP | Graphics.HCENTER);
						// Credit entries 0, 1, 2 and 12 are drawn without the studio line.
						if (creditIndex != 0 && creditIndex != 1 && creditIndex != 2 && creditIndex != 12) {
							graphics.drawString("(Studio Example)", originX + 60, originY + 82, Graphics.TOP | Graphics.HCENTER);
						}
					}
					return;
				}

// subStep==8:游戏结束
			} else if (subStep == 8) {
				// The two sprites appear only when menuSelection is 54 or pageIndex is 1. subSelection gives
				// their y.
				if (menuSelection == 54 || pageIndex == 1) {
					graphics.drawImage(sprites[58], originX + 46, originY + subSelection, Graphics.TOP | Graphics.LEFT);
					graphics.drawImage(sprites[37], originX + 52, originY + subSelection - 8, Graphics.TOP | Graphics.LEFT);
				}
				graphics.setColor(0xffffff);
				graphics.drawString("游戏结束", originX + 60, originY + menuSelection, Graphics.TOP | Graphics.HCENTER);

			} else if (subStep >= 9 && subStep < 14) {
				graphics.drawImage(sprites[58], originX + 46, originY + 38, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[37], originX + 52, originY + 30, Graphics.TOP | Graphics.LEFT);
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				graphics.setColor(0xffffff);
				// Flags 9..13 map to lines 10..19, continuing right where flag 6 stopped.
				graphics.drawString(dialogScripts[0][1][0 + (subStep - 4) * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[0][1][1 + (subStep - 4) * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
			} else if (subStep >= 14 && subStep < 22) {
				graphics.drawImage(sprites[58], originX + 60, originY + 30, Graphics.TOP | Graphics.HCENTER);
				graphics.drawImage(sprites[37], originX + 85, originY + 5, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(sprites[0], originX + 10, originY + 40, Graphics.TOP | Graphics.LEFT);
				drawFrameBox(graphics, 116, 40, 0, 42, 0x000000);
				graphics.setColor(0xffffff);
				if (subStep == 14 || subStep == 21) {
					graphics.setColor(0x00ffff);
				}
				// Flags 14..21 map to lines 20..35, so dialogScripts[0][1] needs at least 36
				// entries.
				graphics.drawString(dialogScripts[0][1][0 + (subStep - 4) * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[0][1][1 + (subStep - 4) * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);

			} else if (subStep == 22) {
				drawFrameBox(graphics, 116, 40, 0, 5, 0x000000);
				graphics.setColor(0xffffff);
				graphics.drawString(menuTexts[6][0], originX + 60, originY + 54, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(menuTexts[6][1], originX + 60, originY + 70, Graphics.TOP | Graphics.HCENTER);
				graphics.drawImage(sprites[37], originX + 95, originY + 25, Graphics.TOP | Graphics.LEFT);
			}
// screenState==88,补习考试
		} else if (screenState == 88) {
			paintFieldFull(graphics);
			drawFrameBox(graphics, 116, 80, 0, 0, 0x000000);
			graphics.setColor(0xffffff);
			graphics.drawString("补习考试的", originX + 60, originY + 32, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("考试题、", originX + 60, originY + 48, Graphics.TOP | Graphics.HCENTER);
			// starIndex 0 uses the same magic as the first planet (row 4, column 0). starIndex 6
			// uses column 7 with a row taken from floorIndex. Any other value reads the diagonal
			// entry.
			if (starIndex == 0) {
				graphics.drawString(spellNamesByElement[4][0] + " ", originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
			} else if (starIndex == 6) {
				graphics.drawString(spellNamesByElement[floorIndex / 2 + 1][7] + " ", originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawString(spellNamesByElement[starIndex][starIndex] + " ", originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
			}
			graphics.drawString("准备!", originX + 60, originY + 80, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(sprites[37], originX + 95, originY + 10, Graphics.TOP | Graphics.LEFT);
		} else if (screenState == 86) {
			fillBackground(graphics, 0x000000);
			drawFrameBox(graphics, 116, 60, 0, 0, 0x000000);
			graphics.setColor(0xffffff);

			// subStep selects a block of three lines. Flag 0 gives lines 0..2, flag 1 gives
			// lines 3..5.
			graphics.drawString(dialogTexts[0][0 + subStep * 3], originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(dialogTexts[0][1 + subStep * 3], originX + 60, originY + 56, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(dialogTexts[0][2 + subStep * 3], originX + 60, originY + 72, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(sprites[37], originX + 95, originY + 15, Graphics.TOP | Graphics.LEFT);

// screenState==85,下一关的必修魔法
		} else if (screenState == 85) {
			paintFieldFull(graphics);
			// Day 0 gives row 4, column 0. Days 1..5 give the diagonal entry. From day 6 on, the
			// row is bonusCount + 1 and the column is 7. The row also indexes palette, which
			// has 7 entries, so bonusCount must stay at or below 5.
			int column = 0, row = 0;
			if (starsCleared == 0) {
				row = 4;
			} else if (starsCleared > 0 && starsCleared < 6) {
				column = starsCleared;
				row = starsCleared;
			} else {
				row = bonusCount + 1;
				column = 7;
			}
			// Skips the black fill so the scene stays visible behind a smaller box. The floor
			// shown is floorIndex + 3.
			if (starsCleared == 6 && bonusCount != 0) {
				drawFrameBox(graphics, 116, 60, 0, 0, 0x000000);
				graphics.setColor(0xffffff);
				graphics.drawString("接下来,暗黑太阳" + (floorIndex + 3) + "层:", originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
				
			} else {
				fillBackground(graphics, 0x000000);
				drawFrameBox(graphics, 116, 124, 0, 0, 0x000000);
				graphics.setColor(0xffffff);
				if (starsCleared == 6 && bonusCount == 0) {
					if (subStep == 0) {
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
						// This branch is reached only when day is not 6. elementNames has 7
						// entries, so day must be 0..5 here.
						graphics.drawString("接下来," + elementNames[starsCleared] + "星:", originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
				}
			}
			graphics.setColor(0xffffff);
			graphics.drawString("必修魔法", originX + 60, originY + 56, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(palette[row]);
			graphics.drawString(spellNamesByElement[row][column], originX + 60, originY + 72, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(sprites[37], originX + 95, originY + 15, Graphics.TOP | Graphics.LEFT);

// screenState==84,第一关的必修魔法
		} else if (screenState == 84) {
			fillBackground(graphics, 0x000000);
			drawFrameBox(graphics, 116, 60, 0, 0, 0x000000);
			graphics.setColor(0xffffff);
			graphics.drawString(elementNames[0] + "星:", originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString("必修魔法", originX + 60, originY + 56, Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(palette[4]);
			graphics.drawString(spellNamesByElement[4][0], originX + 60, originY + 72, Graphics.TOP | Graphics.HCENTER);
			graphics.drawImage(sprites[37], originX + 95, originY + 15, Graphics.TOP | Graphics.LEFT);

		} else if (screenState == 79) {
			fillBackground(graphics, 0x000000);
			// Flag 11 draws a full-screen picture and skips the stars and dialogue. Sprite 84 is
			// drawn after 85 so it lies on top.
			if (subStep == 11) {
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
			graphics.setColor(pageIndex, menuSelection, subSelection);
			if (subStep == 1 || subStep == 10) {
				graphics.setColor(pageIndex, menuSelection, subSelection);
			}

			// Flag 10 draws only one line, entry 22.
			if (subStep == 10) {
				graphics.drawString(dialogScripts[2][1][2 + subStep * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawString(dialogScripts[2][1][2 + subStep * 2], originX + 60, originY + 92, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(dialogScripts[2][1][3 + subStep * 2], originX + 60, originY + 108, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

    void handleMergeInput() {
        int key = gameSystem.pollKey();
        // A confirm is lastKey -6 or polled key 5 or 16; lastKey -7 below is back-out.
        if (gameSystem.lastKey == -6 || key == 5 || key == 16) {
            gameSystem.lastKey = 0;
            dirtyFlags = 0x7000000;
            queueSound(18, 1, 0);
            if (screenState == 14) {
                // 关闭提示。
                screenState = 0;
                gameSystem.setCommands(commands[2], commands[6]);
                return;
            }
            if (screenState == 22) {
                if (subSelection == 0) {
                    // The level check is against the merged result, so a level-5 result needs
                    // player level 15. Failing it shows state 99, whose confirm gives slot 2 back
                    // just like choosing the other option.
                    int requiredLevel = spellLevel * 3;
                    if (playerStats[0] < requiredLevel) {
                        queueSound(19, 1, 0);
                        screenState = 99;
                        gameSystem.setCommands(null, null);
                    } else {
                        // Resetting to 0 makes updateMergeAnimation start at its first phase.
                        subStep = 0;
                        nextScreen = 22;
                        gameSystem.setCommands(null, null);
                    }
                } else {
                    subSelection = 0;
                    subStep = 2;
                    screenState = 0;
                    elementIndex = mergeSlots[subStep][0];
                    spellLevel = mergeSlots[subStep][1];
                    spellCounts[elementIndex][spellLevel]++;
                    gameSystem.setCommands(commands[2], commands[6]);
                }
                return;
            }
            if (screenState == 99) {
                subSelection = 0;
                subStep = 2;
                screenState = 0;
                elementIndex = mergeSlots[subStep][0];
                spellLevel = mergeSlots[subStep][1];
                spellCounts[elementIndex][spellLevel]++;
                gameSystem.setCommands(commands[2], commands[6]);
                return;
            }
            // This is the same test as the greying in paintMergeDialog: a zero count, or a player
            // level below 3 per magic level, refuses the pick and raises prompt 14.
            if (spellCounts[elementIndex][spellLevel] == 0
                    || playerStats[0] < 3 * spellLevel) {
                // 无法选择时显示提示。
                screenState = 14;
                gameSystem.setCommands(null, null);
                return;
            }
            // Taking a material removes one from its count at once. Every backing-out path below
            // adds it back, so the counts match however the dialog is left.
            spellCounts[elementIndex][spellLevel]--;
            mergeSlots[subStep][0] = elementIndex;
            mergeSlots[subStep][1] = spellLevel;
            elementIndex = 0;
            spellLevel = 0;
            subStep++;
            // With all three slots filled, subSelection starts at 1 and the result preview
            // overwrites elementIndex and spellLevel. Every way out of state 22 must reload slot 2
            // from mergeSlots before adding its material back.
            if (subStep == 3) {
                subSelection = 1;
                screenState = 22;
                gameSystem.setCommands(commands[2], null);
                // levelSum already holds a +1, so the preview level is (sum of the three levels +
                // 2) / 2, capped at 7. For example, levels 2, 3 and 4 give 11 / 2 = 5. Only three
                // level-8 materials give 9, so no merge ever yields level 8.
                int levelSum = mergeSlots[0][1] + mergeSlots[1][1] + mergeSlots[2][1] + 1;
                if (mergeSlots[0][1] == 8 && mergeSlots[1][1] == 8 && mergeSlots[2][1] == 8) {
                    spellLevel = 9;
                } else {
                    spellLevel = (levelSum + 1) / 2;
                    if (spellLevel > 7) {
                        spellLevel = 7;
                    }
                }
                // The result element is slot 2's element unless slot 1's is at least as large; in
                // that case it is slot 0's element if that is at least as large as slot 1's.
                // Elements 2, 0, 4 in slots 0 to 2 give 4, and 4, 3, 1 give 4.
                elementIndex = mergeSlots[2][0];
                if (mergeSlots[2][0] <= mergeSlots[1][0]) {
                    elementIndex = mergeSlots[1][0];
                    if (mergeSlots[1][0] <= mergeSlots[0][0]) {
                        elementIndex = mergeSlots[0][0];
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
            queueSound(18, 1, 0);
            if (screenState == 22) {
                subStep = 2;
                subSelection = 0;
                screenState = 0;
                elementIndex = mergeSlots[subStep][0];
                spellLevel = mergeSlots[subStep][1];
                spellCounts[elementIndex][spellLevel]++;
                gameSystem.setCommands(commands[2], commands[6]);
                return;
            }
            // Backing up one slot returns that slot's material to its count and makes it the
            // current selection again.
            if (subStep > 0) {
                subStep--;
                elementIndex = mergeSlots[subStep][0];
                spellLevel = mergeSlots[subStep][1];
                spellCounts[elementIndex][spellLevel]++;
            } else {
                screenState = 0;
                elementIndex = 0;
                spellLevel = 0;
                stateTimer = 0;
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
            queueSound(18, 1, 0);
            // Gives back every placed material, last slot first, before clearing the slots.
            while (subStep > 0) {
                subStep--;
                elementIndex = mergeSlots[subStep][0];
                spellLevel = mergeSlots[subStep][1];
                spellCounts[elementIndex][spellLevel]++;
            }
            subStep = 0;
            elementIndex = 0;
            spellLevel = 0;
            stateTimer = 0;
            mergeSlots[0][0] = mergeSlots[0][1] = 0;
            mergeSlots[1][0] = mergeSlots[1][1] = 0;
            mergeSlots[2][0] = mergeSlots[2][1] = 0;
            nextScreen = 18;
            gameSystem.setCommands(commands[5], commands[8]);
            return;
        }
        if (key == 12 || key == 2) {
            dirtyFlags = 0x7000000;
            if (screenState == 99 || screenState == 22 || screenState == 14) {
                return;
            }
            queueSound(18, 1, 0);
            // Skips negative entries, wrapping between 0 and 9. This needs at least one entry >= 0
            // in the element for the loop to stop.
            do {
                spellLevel--;
                if (spellLevel < 0) {
                    spellLevel = 9;
                }
            } while (spellCounts[elementIndex][spellLevel] < 0);
        }
        if (key == 15 || key == 8) {
            dirtyFlags = 0x7000000;
            if (screenState == 99 || screenState == 22 || screenState == 14) {
                return;
            }
            queueSound(18, 1, 0);
            do {
                spellLevel++;
                if (spellLevel > 9) {
                    spellLevel = 0;
                }
            } while (spellCounts[elementIndex][spellLevel] < 0);
        }
        if (key == 14 || key == 6) {
            if (screenState == 99 || screenState == 14) {
                return;
            }
            dirtyFlags = 0x7000000;
            queueSound(18, 1, 0);
            if (screenState == 22) {
                // In state 22, left and right only toggle between the two choices.
                subSelection = 1 - subSelection;
                return;
            }
            // Moves to the next element among 0 to 5 that has an entry >= 0 and selects its lowest
            // such level. The method returns as soon as one is found.
            do {
                elementIndex++;
                if (elementIndex > 5) {
                    elementIndex = 0;
                }
                for (spellLevel = 0; spellLevel < 10; spellLevel++) {
                    if (spellCounts[elementIndex][spellLevel] >= 0) {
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
            queueSound(18, 1, 0);
            if (screenState == 22) {
                subSelection = 1 - subSelection;
                return;
            }
            do {
                elementIndex--;
                if (elementIndex < 0) {
                    elementIndex = 5;
                }
                for (spellLevel = 0; spellLevel < 10; spellLevel++) {
                    if (spellCounts[elementIndex][spellLevel] >= 0) {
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
            graphics.drawString(spellNamesByElement[elementIndex][spellLevel], originX + 28, originY + 10, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("消费魔: ", originX + 15, originY + 27, Graphics.TOP | Graphics.LEFT);
            // Cost is 1 + 3 × level, amount is 30 + 30 × level and the required level is 3 ×
            // level, so level 5 reads 16, 180 and 15. paintSpellDetails uses the same formulas.
            graphics.drawString(String.valueOf(1 + spellLevel * 3), originX + 75, originY + 27, Graphics.TOP | Graphics.LEFT);
            if (elementIndex == 0) {
                graphics.drawString("恢复量: ", originX + 15, originY + 43, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString("攻击力: ", originX + 15, originY + 43, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawString(String.valueOf(30 + spellLevel * 30), originX + 75, originY + 43, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("必要等级: ", originX + 10, originY + 59, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(String.valueOf(spellLevel * 3), originX + 75, originY + 59, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString("要合成吗?", originX + 60, originY + 75, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTexts[2][2], originX + 60, originY + 91, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0x808080);
            graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 91, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 91, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xff);
            // The chosen option is drawn twice, 1 pixel apart.
            if (subSelection == 0) {
                graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 91, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffff);
                graphics.drawString(menuTexts[2][0], originX + 59 - charWidth * 4, originY + 91, Graphics.TOP | Graphics.LEFT);
            }
            if (subSelection == 1) {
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
            // Slots sit 35 pixels apart. The current slot, subStep, is highlighted, and
            // only slots above it show placed materials.
            graphics.drawString(menuTexts[3][subStep], originX + 10, originY + 9 + subStep * 35, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawRect(originX + 19, originY + 24, 84, 16);
            graphics.drawRect(originX + 19, originY + 59, 84, 16);
            graphics.drawRect(originX + 19, originY + 94, 84, 16);
            graphics.setColor(0xffff);
            graphics.drawRect(originX + 19, originY + 24 + subStep * 35, 84, 16);
            graphics.drawImage(sprites[18], originX + 106, originY + 26 + subStep * 35, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(sprites[15], originX + 106, originY + 35 + subStep * 35, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(sprites[16], originX + 6, originY + 30 + subStep * 35, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(sprites[17], originX + 13, originY + 30 + subStep * 35, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < subStep; i++) {
                graphics.drawImage(sprites[49 + mergeSlots[i][0]], originX + 20, originY + 26 + i * 35, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(palette[mergeSlots[i][0]]);
                graphics.drawString(spellNamesByElement[mergeSlots[i][0]][mergeSlots[i][1]], originX + 34, originY + 25 + i * 35, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(sprites[49 + elementIndex], originX + 20, originY + 26 + subStep * 35, Graphics.TOP | Graphics.LEFT);
            // Same test as the refusal in handleMergeInput.
            if (spellCounts[elementIndex][spellLevel] > 0 && playerStats[0] >= spellLevel * 3) {
                graphics.setColor(palette[elementIndex]);
                graphics.drawString(spellNamesByElement[elementIndex][spellLevel], originX + 34, originY + 25 + subStep * 35, Graphics.TOP | Graphics.LEFT);
            } else if (spellCounts[elementIndex][spellLevel] == 0 || playerStats[0] < spellLevel * 3) {
                graphics.setColor(0x808080);
                graphics.drawString(spellNamesByElement[elementIndex][spellLevel], originX + 33, originY + 25 + subStep * 35, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(0xffffff);
            graphics.drawString("还有" + spellCounts[elementIndex][spellLevel] + "个", originX + 110, originY + 10 + subStep * 35, Graphics.TOP | Graphics.RIGHT);
        }
        if (screenState == 14) {
            drawFrameBox(graphics, 116, 40, 0, 0, 0);
            graphics.setColor(0xffffff);
            graphics.drawString(menuTexts[7][0], originX + 60, originY + 48, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(menuTexts[7][1], originX + 60, originY + 64, Graphics.TOP | Graphics.HCENTER);
        }
    }

    void handleDictionaryInput() {
        int key = gameSystem.pollKey();
        if (gameSystem.lastKey == -6 || key == 5 || key == 16) {
            gameSystem.lastKey = 0;
            dirtyFlags = 0x7000000;
            if (screenState == 23) {
                queueSound(18, 1, 0);
                screenState = 0;
                gameSystem.setCommands(commands[2], null);
                return;
            }
            // A known entry moves on to screen 23, while an entry of -1 only raises prompt state
            // 23 on this screen.
            if (spellCounts[elementIndex][spellLevel] != -1) {
                queueSound(18, 1, 0);
                nextScreen = 23;
                gameSystem.setCommands(commands[2], null);
            } else {
                queueSound(18, 1, 0);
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
            spellLevel = 0;
            pageIndex = 0;
            stateTimer = 0;
            if (atHotel) {
                queueSound(18, 1, 0);
                screenState = 0;
                nextScreen = 18;
                gameSystem.setCommands(commands[5], commands[8]);
            } else {
                queueSound(18, 1, 0);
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
            queueSound(18, 1, 0);
            // pageIndex holds the page: 0 shows levels 0 to 4 and 1 shows levels 5 to 9. Going past
            // 4, or back below 5, flips it. The level stops at 0 and 9 instead of wrapping.
            if (spellLevel > 0) {
                spellLevel--;
                if (spellLevel < 5) {
                    pageIndex = 0;
                }
            }
        }
        if (key == 15 || key == 8) {
            if (screenState == 23) {
                return;
            }
            dirtyFlags = 0x7000000;
            queueSound(18, 1, 0);
            if (spellLevel < 9) {
                spellLevel++;
                if (spellLevel > 4) {
                    pageIndex = 1;
                }
            }
        }
        if (key == 14 || key == 6) {
            if (screenState == 23) {
                return;
            }
            dirtyFlags = 0x7000000;
            queueSound(18, 1, 0);
            // Changing element resets the level and page to 0; the element wraps within 0 to 5.
            elementIndex++;
            spellLevel = 0;
            pageIndex = 0;
            if (elementIndex > 5) {
                elementIndex = 0;
            }
        }
        if (key == 13 || key == 4) {
            if (screenState == 23) {
                return;
            }
            dirtyFlags = 0x7000000;
            queueSound(18, 1, 0);
            elementIndex--;
            spellLevel = 0;
            pageIndex = 0;
            if (elementIndex < 0) {
                elementIndex = 5;
            }
        }
    }

    void paintDictionary(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawFrameBox(graphics, 116, 124, 0, 0, 0);
        graphics.setColor(palette[elementIndex]);
        graphics.drawString(elementNames[elementIndex] + "系", originX + 60, originY + 10, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(sprites[49 + elementIndex], originX + 10, originY + 10, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[49 + elementIndex], originX + 110, originY + 10, Graphics.TOP | Graphics.RIGHT);
        if (spellLevel > 4) {
            graphics.drawImage(sprites[18], originX + 108, originY + 30, Graphics.TOP | Graphics.LEFT);
        }
        if (spellLevel < 5) {
            graphics.drawImage(sprites[15], originX + 108, originY + 30 + 75, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(sprites[16], originX + 5, originY + 60, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[17], originX + 110, originY + 60, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 5; i++) {
            graphics.setColor(0x808080);
            // i + pageIndex * 5 maps a row to a level, so on page 1 row 2 is level 7.
            if (spellCounts[elementIndex][i + pageIndex * 5] == -1) {
                graphics.drawString("??????", originX + 60, originY + 27 + 17 * i, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(spellNamesByElement[elementIndex][i + pageIndex * 5], originX + 10, originY + 27 + 17 * i, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(
                        spellCounts[elementIndex][i + pageIndex * 5] + "个",
                        originX + 105, originY + 27 + 17 * i, Graphics.TOP | Graphics.RIGHT);
            }
        }
        graphics.setColor(palette[elementIndex]);
        if (spellCounts[elementIndex][spellLevel] == -1) {
            // The highlighted row for level 7 on page 1 is drawn at y 27 + 2 * 17 = 61.
            graphics.drawString("??????", originX + 60, originY + 27 + (spellLevel - pageIndex * 5) * 17, Graphics.TOP | Graphics.HCENTER);
        } else {
            graphics.drawString(spellNamesByElement[elementIndex][spellLevel], originX + 10, originY + 27 + (spellLevel - pageIndex * 5) * 17, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(spellCounts[elementIndex][spellLevel] + "个", originX + 105, originY + 27 + (spellLevel - pageIndex * 5) * 17, Graphics.TOP | Graphics.RIGHT);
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
    void handleSpellDetailsInput() {
        gameSystem.pollKey();
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            dirtyFlags = 0x7000000;
            queueSound(18, 1, 0);
            nextScreen = 13;
            gameSystem.setCommands(commands[2], null);
        }
    }

    void paintSpellDetails(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawFrameBox(graphics, 116, 124, 0, 0, 0);
        graphics.setColor(palette[elementIndex]);
        graphics.drawString(spellNamesByElement[elementIndex][spellLevel], originX + 60, originY + 10, Graphics.TOP | Graphics.HCENTER);
        graphics.drawImage(sprites[49 + elementIndex], originX + 10, originY + 10, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(sprites[49 + elementIndex], originX + 110, originY + 10, Graphics.TOP | Graphics.RIGHT);
        graphics.drawString("消费魔: ", originX + 10, originY + 30, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(1 + spellLevel * 3), originX + 85, originY + 30, Graphics.TOP | Graphics.LEFT);
        if (elementIndex == 0) {
            graphics.drawString("恢复量: ", originX + 10, originY + 50, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("攻击能力: ", originX + 10, originY + 50, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawString(String.valueOf(30 + spellLevel * 30), originX + 85, originY + 50, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("必要等级: ", originX + 10, originY + 70, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(spellLevel * 3), originX + 85, originY + 70, Graphics.TOP | Graphics.LEFT);
    }

    void updateMergeAnimation() {
        // 制作时产生的动画
        dirtyFlags = 0x7000000;
        // State 91 is the rank-up notice; the phases stop, and only a confirm leaves it.
        if (screenState != 91) {
            // subStep is the phase here. In phase 0 the names move 4 pixels per call
            // until the count passes 40 (11 calls). Phase 1 seeds the particles for one call.
            // Phase 2 runs 21 calls before the result is stored.
            if (subStep == 0) {
                stateTimer += 4;
                if (stateTimer > 40) {
                    subStep = 1;
                    stateTimer = 0;
                }
            } else 
            if (subStep == 1) {
                subStep = 2;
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
            if (subStep == 2) {
                if (stateTimer == 0) {
                    queueSound(10, 1, 0);
                }
                stateTimer++;
                if (stateTimer > 20) {
                    // Any negative entry becomes 1, not 0.
                    if (spellCounts[elementIndex][spellLevel] < 0) {
                        spellCounts[elementIndex][spellLevel] = 1;
                    } else {
                        spellCounts[elementIndex][spellLevel]++;
                    }
                    // stateTimer must be 0 before checkRankUp, which counts into it.
                    stateTimer = 0;
                    subStep = 0;
                    elementIndex = 0;
                    spellLevel = 0;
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
                queueSound(18, 1, 0);
                screenState = 0;
                nextScreen = 14;
                gameSystem.setCommands(commands[2], commands[6]);
            }
        }
    }

    void paintMergeAnimation(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (screenState == 91) {
            drawFrameBox(graphics, 116, 60, 0, 0, 0);
            graphics.setColor(0xffffff);
            graphics.drawString("称号", originX + 60, originY + 40, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("[" + titleNames[rankIndex] + "]", originX + 60, originY + 56, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("升级!!", originX + 60, originY + 72, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(sprites[37], originX + 95, originY + 10, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (subStep == 0) {
            graphics.setColor(palette[mergeSlots[0][0]]);
            // Slot 0's name moves down and slot 2's moves up by stateTimer, meeting slot 1 at y 55
            // when stateTimer reaches 40.
            graphics.drawString(spellNamesByElement[mergeSlots[0][0]][mergeSlots[0][1]], originX + 60, originY + 15 + stateTimer, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(palette[mergeSlots[1][0]]);
            graphics.drawString(spellNamesByElement[mergeSlots[1][0]][mergeSlots[1][1]], originX + 60, originY + 55, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(palette[mergeSlots[2][0]]);
            graphics.drawString(spellNamesByElement[mergeSlots[2][0]][mergeSlots[2][1]], originX + 60, originY + 95 - stateTimer, Graphics.TOP | Graphics.HCENTER);
        } else if (subStep == 1) {
            fillBackground(graphics, 0xffffff);
        } else if (subStep == 2) {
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
            int textWidth = font.stringWidth(spellNamesByElement[elementIndex][spellLevel] + "已完成");
            graphics.setColor(palette[elementIndex]);
            graphics.drawString(spellNamesByElement[elementIndex][spellLevel], originX + 60 - textWidth / 2, originY + 50, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.drawString("已完成", originX + 60 - textWidth / 2 + font.stringWidth(spellNamesByElement[elementIndex][spellLevel]), originY + 50, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Counts the entries >= 0 over 6 elements by 10 levels (at most 60) into stateTimer and raises
     * rankIndex. It returns true only when the rank rises. Below 56 the rank is count / 7, so 21
     * known entries give 3; 56 to 59 lifts 7 to 8, and all 60 lift 8 to 9. The rank never goes
     * down, and stateTimer is 0 on every return.
     */
    boolean checkRankUp() {
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 10; j++) {
                if (spellCounts[i][j] >= 0) {
                    stateTimer++;
                }
            }

        }

        if (stateTimer < 56 && rankIndex < stateTimer / 7) {
            rankIndex = stateTimer / 7;
            stateTimer = 0;
            return true;
        }
        if (stateTimer < 56) {
            stateTimer = 0;
            return false;
        }
        if (stateTimer <= 59 && rankIndex == 7) {
            stateTimer = 0;
            rankIndex = 8;
            return true;
        }
        if (stateTimer == 60 && rankIndex == 8) {
            stateTimer = 0;
            rankIndex = 9;
            return true;
        } else {
            stateTimer = 0;
            return false;
        }
    }
  
  /**
   * Starting values. playerStats[0] starts at 1, so the paintStatusSheet experience figure starts at 15
   * - playerStats[7] = 15.
   */
  static 
  {
    menuSelection = 0;
    subSelection = 0;
    subStep = 0;
    screenState = 0;
    stateTimer = 0;
    atHotel = true;
    stardustCount = 0;
    transitionPhase = 0;
    playerStats = (new int[] {
       1, 50, 50, 30, 30, 30, 15, 0
   });
    rankIndex = 0;
    impactOffsets = new int[10][2];
    meteorOffsets = new int[10][2];
    systemMenuReturnScreen = 0;
    healSucceeded = false;
    
  }
  
  
  /*********************************************************************************************************/
  /* SPELL */
  /*********************************************************************************************************/
    void handleUseMagicInput()
  {
    int keyCode = gameSystem.pollKey();
    // lastKey is reset to 0 once handled so the same press is not acted on again on the next call.
    if(gameSystem.lastKey==-6)
    {
      gameSystem.lastKey=0;
      dirtyFlags = 0x7000000;
      // States 16 and 10 are result popups. While one is showing, the left soft key only closes it
      // and restores the soft command.
      if(screenState==16)
      {
        queueSound(18,1,0);
        screenState= 0;
        gameSystem.setCommands(commands[2],null);
        return;
      }
      if(screenState==10)
      {
        queueSound(18,1,0);
        healSucceeded = false;
        screenState= 0;
        gameSystem.setCommands(commands[2],null);
        return;
      }
     
      // A spell is usable only when it is known (spellCounts >= 0) and playerStats[0] >= index *
      // 3. For example, index 3 needs at least 9.
      if(spellCounts[0][subSelection]>=0&&playerStats[0]>=subSelection*3)
      {
      queueSound(18, 1, 0);
      screenState = 10;
      // healSucceeded keeps trySpendMana's result, so paint can pick between the two popup-10
      // messages.
      if(trySpendMana(subSelection))
      {
        healSucceeded = true;
        healHp(subSelection);
      }else
        healSucceeded = false;
      }
      else
      {
        queueSound(18, 1, 0);
        screenState = 16;
      }
      // Both soft commands are hidden while a popup is up. Closing the popup puts commands[2]
      // back.
      gameSystem.setCommands(null, null);
    }
      if(gameSystem.lastKey == -7)
    {
      gameSystem.lastKey = 0;
      // The right soft key is ignored during a popup. Otherwise it resets the cursor and page, so
      // reopening the list starts at spell 0.
      if(screenState!=10&&screenState!=16)
      {
        pageIndex = 0;
        subSelection = 0;
        stateTimer = 0;
        dirtyFlags = 0x7000000;
        queueSound(18, 1, 0);
        nextScreen = 12;
        gameSystem.setCommands(commands[2], commands[5]);
      }
    }
    if(keyCode == 12 || keyCode == 2)
    {
      if(screenState!=10&&screenState!=16)
      {
      dirtyFlags = 0x7000000;
      queueSound(18, 1, 0);
      if(subSelection > 0)
      {
        subSelection--;
        // Moving up from index 5 to 4 returns to page 0. Index 0 is the top stop.
        if(subSelection < 5)
          pageIndex = 0;
      }
    }
    }
    if(keyCode == 15 || keyCode == 8)
    {
      if(screenState!=10&&screenState!=16)
      {
        dirtyFlags = 0x7000000;
      queueSound(18, 1, 0);
      if(subSelection < 9)
      {
        subSelection++;
        // Moving down from index 4 to 5 flips to page 1. Index 9 is the bottom stop.
        if(subSelection > 4)
          pageIndex = 1;
      }
      }
    }   
  }

  /**
   * Rows 0 and 1 show HP and MP. Spell i of the page goes on row i + 2 at y = originY + 5 + row +
   * lineHeight * row. With lineHeight 12, i = 0 gives originY + 31. Anchors: 20 is TOP|LEFT, 0x11
   * is TOP|HCENTER.
   */
  void paintUseMagic(Graphics graphics)
  {
    fillBackground(graphics, 0);
    drawFrameBox(graphics, 116, 124, 0, 0, 0);
    // One of two sprites is drawn, chosen by which page subSelection falls on.
    if (subSelection > 4)
    {
      graphics.drawImage(sprites[18], originX + 103, originY + 20, 20);
    }
    if (subSelection < 5)
    {
      graphics.drawImage(sprites[15], originX + 103, originY + 20, 20);
    }
    graphics.setColor(0xffff);
    // HP and MP
    graphics.drawString("\u547d ", originX + 30, originY + 5 + lineHeight * 0, 20);
    graphics.drawString(playerStats[1] + "/" + playerStats[2], originX + 30 + charWidth * 3, originY + 5 + lineHeight * 0, 20);
    graphics.drawString("\u9b54 ", originX + 30, originY + 6 + lineHeight * 1, 20);
    graphics.drawString(
                        playerStats[3] + "/" + playerStats[4], originX + 30 + charWidth * 3, originY + 6 + lineHeight * 1, 20);
    for(int i = 0; i < 5; i++)
    {
      graphics.setColor(0x808080);
      if(spellCounts[0][i + pageIndex * 5] == -1)
      {
        graphics.drawString("\u672a\u77E5", originX + 60, originY + (5 + (i + 2) * 1) + lineHeight * (i + 2), 0x11);
        continue;
      }
      if(spellCounts[0][i + pageIndex * 5] >= 0)
      {
        graphics.drawString(spellNamesByElement[0][i + pageIndex * 5], originX + 10, originY + (5 + (i + 2) * 1) + lineHeight * (i + 2), 20);
        graphics.drawString("\u9b54 ", originX + 80, originY + (5 + (i + 2) * 1) + lineHeight * (i + 2), 20);
        // The displayed cost is 1 + index * 3, so index 4 shows 13.
        graphics.drawString(String.valueOf(1+(i+pageIndex*5)*3), originX + 80 + charWidth * 3, originY + (5 + (i + 2) * 1) + lineHeight * (i + 2), 20);
      }
    }
    // The selected row is drawn again in white over its gray copy. It uses the same position
    // formula as the loop.
    graphics.setColor(0xffffff);
    if(spellCounts[0][subSelection] == -1)
    {
      graphics.drawString("\u672a\u77E5", originX + 60, originY + (5 + ((subSelection - pageIndex * 5) + 2) * 1) + lineHeight * ((subSelection - pageIndex * 5) + 2), 0x11);
    }else
    {
      graphics.drawString(spellNamesByElement[0][subSelection], originX + 10, originY + (5 + ((subSelection - pageIndex * 5) + 2) * 1) + lineHeight * ((subSelection - pageIndex * 5) + 2), 20);
      graphics.drawString("\u9b54 ", originX + 80, originY + (5 + ((subSelection - pageIndex * 5) + 2) * 1) + lineHeight * ((subSelection - pageIndex * 5) + 2), 20); 
      graphics.drawString(String.valueOf(1+(subSelection)*3), originX + 80 + charWidth * 3, originY + (5 + ((subSelection - pageIndex * 5) + 2) * 1) + lineHeight * ((subSelection - pageIndex * 5) + 2), 20);     
    }
    if(screenState == 16)
    {
      drawFrameBox(graphics, 116, 40, 0, 0, 0);
      graphics.setColor(0xffffff);
      graphics.drawString(menuTexts[7][0], originX + 60, originY + 48, 0x11);
      graphics.drawString(menuTexts[7][1], originX + 60, originY + 64, 0x11);
    }
    if(screenState == 10)
    {
      drawFrameBox(graphics, 116, 30, 0, 0, 0);
      if(healSucceeded)
      {
        graphics.setColor(0xffffff);
        graphics.drawString("\u547D\u6062\u590D!!", originX + 60, originY + (57), 0x11);
      }else
      {
        graphics.setColor(0xffffff);
        graphics.drawString("\u9B54\u4E0D\u8DB3!!", originX + 60, originY + (57), 0x11);
      }
    }
      
  }  
  
  
  /**
   * The right soft key leaves to screen 18 or screen 12, depending on atHotel.
   */
  void handleStatusSheetInput()
  {
    gameSystem.pollKey();
    if (gameSystem.lastKey == -7)
    {
      gameSystem.lastKey = 0;
      dirtyFlags = 0x7000000;
      if (atHotel)
      {
        queueSound(18, 1, 0);
        nextScreen = 18;
        gameSystem.setCommands(commands[5], commands[8]);
      } else
      {
        queueSound(18, 1, 0);
        nextScreen = 12;
        gameSystem.setCommands(commands[2], commands[5]);
      }
    }    
  }

  /**
   * Values use anchor 24 (TOP|RIGHT), so numbers right-align at originX + 100.
   */
  void paintStatusSheet(Graphics graphics)
  {
    fillBackground(graphics, 0);
    graphics.drawImage(background, 0, 0, 20);
    drawFrameBox(graphics, 116, 124, 0, 0, 0);
    graphics.setColor(0xffffff);
    graphics.drawString("\u79F0\u53F7 ", originX + 10, originY + 6 + lineHeight * 0, 20);
    graphics.setColor(0xffff00);
    graphics.drawString(titleNames[rankIndex], originX + 110, originY + 6 + lineHeight * 0, 24);
    graphics.setColor(0xffffff);
    graphics.drawString("\u7B49\u7EA7", originX + 10, originY + 7 + lineHeight * 1, 20);
    graphics.drawString(String.valueOf(playerStats[0]), originX + 100, originY + 7 + lineHeight * 1, 24);
    graphics.drawString("\u547D", originX + 10, originY + 8 + lineHeight * 2, 20);
    graphics.drawString(
                        playerStats[1] + "/" + playerStats[2], originX + 100, originY + 8 + lineHeight * 2, 24);
    graphics.drawString("\u9B54", originX + 10, originY + 9 + lineHeight * 3, 20);
    graphics.drawString(
                        playerStats[3] + "/" + playerStats[4], originX + 100, originY + 9 + lineHeight * 3, 24);
    graphics.drawString("\u9B54\u529B", originX + 10, originY + 10 + lineHeight * 4, 20);
    graphics.drawString(String.valueOf(playerStats[5]), originX + 100, originY + 10 + lineHeight * 4, 24);
    graphics.drawString("\u6D3B\u529B", originX + 10, originY + 11 + lineHeight * 5, 20);
    graphics.drawString(String.valueOf(playerStats[6]), originX + 100, originY + 11 + lineHeight * 5, 24);
    graphics.drawString("\u5347\u7EA7\u7ECF\u9A8C", originX + 10, originY + 12 + lineHeight * 6, 20);
    // Shown value is 15 + (L - 1) * 15 * L - playerStats[7], where L = playerStats[0]. L = 2 gives
    // 45 - playerStats[7]. L = 3 gives 105 - playerStats[7].
    graphics.drawString(String.valueOf(15 + (playerStats[0] - 1) * 15 * playerStats[0] - playerStats[7]), originX + 100, originY + 12 + lineHeight * 6, 24);
  }
 
  /**
   * Field menu input. menuSelection is the menu cursor, 0..4. Popups use screenState: 15 is a
   * three-option submenu, 83 and 7 are yes/no prompts. subStep has two meanings. In state
   * 15 it marks a result message (1 or 2). In state 7, 1 means the save prompt is asking and 2
   * means a save is pending.
   */
  void handleFieldMenuInput()
  {
   // This branch is reached on the call after Yes was confirmed in the save prompt. All three
   // fields are reset before saveGame so the save runs only once.
   if(screenState==7&&subStep==2)
    {
     subSelection = 0;
     subStep = 0;
     screenState= 0;
     saveGame();
     return;
   }
   else
   {
   int keyCode = gameSystem.pollKey();
   if(gameSystem.lastKey == -6||keyCode == 5||keyCode==16)
   {
      gameSystem.lastKey = 0;
      dirtyFlags = 0x7000000;
      queueSound(18,1,0);
      // Yes (subSelection 0) leaves via screen 19. No closes the prompt.
      if(screenState==83)
      {
          menuSelection = 0;
          if(subSelection==0)
          {
            stopSound();
              transitionPhase = 1;
              screenState= 10;
              nextScreen = 19;
              gameSystem.setCommands(null, null);
          } 
          else
          {
              subSelection = 0;
              screenState= 0;
              gameSystem.setCommands(commands[2],commands[5]);
          }
          return;
      }
      if(screenState==15)
      {
          if(subSelection==0)
          {
             screenState= 0;
             nextScreen = 15;
              gameSystem.setCommands(commands[2],null);
          }
          else if(subSelection==1)
          {
             screenState= 0;
              subSelection = 0;
             nextScreen = 16;
              gameSystem.setCommands(commands[2],null);
          }
          else if(subSelection==2)
          {
            gameSystem.setCommands(null, null);
            if(subStep>0)
            {
                subStep = 0;
                subSelection = 0;
                screenState= 0;
              gameSystem.setCommands(commands[2], commands[5]);
              return;
            }
            if(stardustCount>0)
            {
              subStep = 1;
              stardustCount--;
              playerStats[1] = playerStats[2];
              playerStats[3] = playerStats[4];
            }else
              subStep = 2;
          }
		return;
      }
      if(menuSelection==0)
      {
        nextScreen = 13;
        gameSystem.setCommands(commands[2], null);
      } else if(menuSelection==1)
      {
        subSelection = 0;
        screenState= 15;
        gameSystem.setCommands(commands[2], null);
      } else if(menuSelection==2)
      {
        // Both yes/no prompts open with No (subSelection 1) selected.
        subSelection = 1;
        screenState= 83;
        gameSystem.setCommands(null, null);
      } else if(menuSelection==3)
      {
        nextScreen = 25;
        systemMenuReturnScreen = 12;
        gameSystem.setCommands(commands[2],null);
      }else if(menuSelection==4)
      {
        // A confirm press in the save prompt with Yes selected sets subStep to 2. That
        // makes the next call save and also shows the in-progress text.
        if(subStep==1)
        {
          if(subSelection==0)
            subStep = 2;
          else
          {
              subStep = 0;
              subSelection = 0;
              screenState= 0;
              gameSystem.setCommands(commands[2], commands[5]);
          }
          return;
        }else if(subStep!=1)
        {
          subSelection=1;
          subStep = 1;
          screenState=7;
          gameSystem.setCommands(null, null);
        }
      }
   }
    // Up and down are ignored in yes/no prompts. In state 15 they move the submenu cursor (0..2)
    // only while no result message is showing, and they never fall through to move menuSelection.
    if(keyCode == 12 || keyCode == 2)
    {
      if(screenState==83||screenState==7)
        return;
      dirtyFlags = 0x7000000;
      if(screenState==15&&subStep==0)
      {
	     queueSound(18,1,0);
         if(subSelection > 0)
            subSelection--;
		   return;
      }else if(screenState==15&&subStep!=0)
        return;
        
      if(menuSelection>0)
        menuSelection--;
    	queueSound(18,1,0);
    }
    if(keyCode == 15 || keyCode == 8)
    {
      if(screenState==83||screenState==7)
        return; 
      dirtyFlags = 0x7000000;
      if(screenState==15&&subStep==0)
      {
	     queueSound(18,1,0);
         if(subSelection < 2)
            subSelection++;
		   return;
      }else if(screenState==15&&subStep!=0)
        return;
      if(menuSelection<4)
        menuSelection++;
      queueSound(18,1,0);
    }
    // Left and right only matter in the yes/no prompts. There, 1 - subSelection flips between 0
    // and 1.
    if(keyCode == 14||keyCode == 6)
    {
      dirtyFlags = 0x7000000;
      if(screenState==83||screenState==7)
      {
        queueSound(18,1,0);
        subSelection = 1 - subSelection;
        return;
      }
      
    }else if(keyCode == 13||keyCode == 4)
    {
    dirtyFlags = 0x7000000;
    if(screenState==83||screenState==7)
    {
      queueSound(18,1,0);
      subSelection = 1 - subSelection;
      return;
    }
    }
      if(gameSystem.lastKey == -7)
      {
               gameSystem.lastKey=0;
        dirtyFlags = 0x7000000;
               if(screenState==15&&subStep==0)
               {
      	queueSound(18,1,0);
                  subSelection=0;
                  subStep = 0;
                  screenState= 0;
               gameSystem.setCommands(commands[2], commands[5]);
                  return;
               }
               // Leaving the field menu with the right soft key is blocked while any popup or
               // message is active.
               if(subStep==0&&screenState!=15&&screenState!=83&&screenState!=7)
               {
      	queueSound(18,1,0);
                  menuSelection = 0;
                  screenState=0;
                  nextScreen = 10;
              gameSystem.setCommands(commands[1], commands[8]);
               }
      }
    // This key opens screen 17, but not while a popup is showing.
    if(keyCode == 18||keyCode == 3)
    {
      if(screenState==15||screenState==7||screenState==83)
          return;
      dirtyFlags = 0x7000000;
      queueSound(18,1,0);
      returnScreen = 12;
      nextScreen = 17;
      gameSystem.setCommands(commands[2],null );
    }
  }
  }
    /**
     * Item rows sit at y = originY + 10 + i * 2 + lineHeight * (i + 1). With lineHeight 12,
     * menuSelection 2 gives originY + 50.
     */
    void paintFieldMenu(Graphics graphics)
  {
    fillBackground(graphics, 0);
    graphics.drawImage(background, 0, 0, 20);
    drawFrameBox(graphics, 116, 124, 0, 0, 0);
    graphics.setColor(0xffffff);
    graphics.drawString("\u83dc\u5355", originX + 60, originY + 6 + lineHeight * 0, 0x11);
    graphics.setColor(0x808080);
    graphics.drawString(menuTexts[4][0], originX + 60, originY + 10 + lineHeight * 1, 0x11);
    graphics.drawString(menuTexts[4][1], originX + 60, originY + 12 + lineHeight * 2, 0x11);
    graphics.drawString(menuTexts[4][2], originX + 60, originY + 14 + lineHeight * 3, 0x11);
    graphics.drawString(menuTexts[4][3], originX + 60, originY + 16 + lineHeight * 4, 0x11);
    graphics.drawString(menuTexts[4][4], originX + 60, originY + 18 + lineHeight * 5, 0x11);
    // The highlighted item is drawn at x + 60 and again one pixel left at x + 59 in a second
    // colour, giving an offset shadow. The submenu and yes/no buttons use the same trick.
    graphics.setColor(0xff);
    graphics.drawString(menuTexts[4][menuSelection], originX + 60, originY + (10 + menuSelection * 2) + lineHeight * (menuSelection + 1), 0x11);
    graphics.setColor(0xffff);
    graphics.drawString(menuTexts[4][menuSelection], originX + 59, originY + (10 + menuSelection * 2) + lineHeight * (menuSelection + 1), 0x11);
    if(screenState == 15)
    {
 		drawFrameBox(graphics, 116, 60, 0, 0, 0);
      if(subStep == 0)
      {
        graphics.setColor(0x808080);
        graphics.drawString(menuTexts[1][0], originX + 60, originY + 40, 0x11);
        graphics.drawString(menuTexts[1][1], originX + 60, originY + 56, 0x11);
        graphics.drawString(menuTexts[1][2], originX + 60, originY + 72, 0x11);        
        graphics.setColor(0xff);
        graphics.drawString(menuTexts[1][subSelection], originX + 60, originY + ( 40 + subSelection * 16), 0x11);
        graphics.setColor(0xffff);
        graphics.drawString(menuTexts[1][subSelection], originX + 59, originY + (  40 + subSelection * 16), 0x11);        
      }else if(subStep==1)
      {
        graphics.setColor(0xffffff);
        graphics.drawString( "\u547D,\u9B54\u5B8C\u5168\u6062\u590D", originX + 60, originY + 55, 0x11);
      }else
      {
        graphics.setColor(0xffffff);
        graphics.drawString( "\u6CA1\u6709\u661F\u5C51!!", originX + 60, originY + 55, 0x11);
      }
    } 
    
    if(screenState == 7)
    {
      if(subStep==1)
      {
    drawFrameBox(graphics, 116, 60, 0, 0, 0);
        graphics.setColor(0xffffff);
        graphics.drawString("\u662F\u5426", originX + 60, originY + 40, 0x11);
        graphics.drawString("\u4FDD\u5B58?", originX + 60, originY + 56, 0x11);
        graphics.drawString(menuTexts[2][2],  originX + 60, originY + 72, 0x11);
        graphics.setColor(0x808080);
        // The two buttons sit 4 character widths left and 1 width right of centre, with anchor
        // TOP|LEFT.
        graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 72, 20);
        graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 72, 20);
        graphics.setColor(0xFF);
        if(subSelection==0)
        {
          graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 72, 20);
          graphics.setColor(0xFFFF);
          graphics.drawString(menuTexts[2][0], originX + 59 - charWidth * 4, originY + 72, 20);
        }
        if(subSelection==1)
        {
          graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 72, 20);
          graphics.setColor(0xFFFF);
          graphics.drawString(menuTexts[2][1], originX + 59 + charWidth * 1, originY + 72, 20);
        }
    
      } 
      if(subStep == 2)
      {
         drawFrameBox(graphics, 116, 124, 0, 0, 0);
        // saveDone picks which of the two texts shows while subStep is 2.
        if(!saveDone)
        {
          graphics.setColor(0xffffff);
          graphics.drawString("\u5B58\u6863\u4E2D...", originX + 60, originY + 55, 0x11);
        }else
        {
          graphics.setColor(0xffffff);
          graphics.drawString("\u5B8C\u6210!", originX + 60, originY + 55, 0x11);
      }
      }
    }
    
    if(screenState == 83)
    {
    drawFrameBox(graphics, 116, 60, 0, 0, 0);
    graphics.setColor(0xffffff);
    graphics.drawString("\u662F\u5426", originX + 60, originY + 40, 0x11);
    graphics.drawString("\u8FD4\u56DE\u5BBE\u9986\uFF1F", originX + 60, originY + 56, 0x11);
    graphics.drawString(menuTexts[2][2],  originX + 60, originY + 72, 0x11);
    graphics.setColor(0x808080);
    graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 72, 20);
    graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 72, 20);
    graphics.setColor(0xFF);
    if(subSelection==0)
    {
      graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 72, 20);
      graphics.setColor(0xFFFF);
      graphics.drawString(menuTexts[2][0], originX + 59 - charWidth * 4, originY + 72, 20);
    }
    if(subSelection==1)
    {
      graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 72, 20);
      graphics.setColor(0xFFFF);
      graphics.drawString(menuTexts[2][1], originX + 59 + charWidth * 1, originY + 72, 20);
    }    
    }
  }

    /**
     * System menu (25): systemMenuCursor picks 音乐, 入门, 帮助 or 退出游戏. 音乐 flips saveData[5], the sound
     * gate of update, and writes it with the save header; the right soft key goes back to the
     * state kept in systemMenuReturnScreen (10 field, 12 field menu, 18 hotel).
     */
    void updateSystemMenu() {
        int key = gameSystem.pollKey();
        if (gameSystem.lastKey == -6 || key == 5 || key == 16) {
            gameSystem.lastKey = 0;
            queueSound(18, 1, 0);
            dirtyFlags = 117440512;
            if (systemMenuCursor == 0) {
                saveData[5] = (byte) (1 - saveData[5]);
                writeSaveHeader();
            } else {
                // 入门, 帮助 and 退出游戏 all come back here through returnScreen.
                returnScreen = 25;
                nextScreen = systemMenuCursor == 1 ? 17 : systemMenuCursor == 2 ? 27 : 26;
            }
            return;
        }
        if ((key == 12 || key == 2) && systemMenuCursor > 0) {
            queueSound(18, 1, 0);
            dirtyFlags = 117440512;
            systemMenuCursor--;
        }
        if ((key == 15 || key == 8) && systemMenuCursor < 3) {
            queueSound(18, 1, 0);
            dirtyFlags = 117440512;
            systemMenuCursor++;
        }
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            queueSound(18, 1, 0);
            dirtyFlags = 117440512;
            nextScreen = systemMenuReturnScreen;
            setReturnCommands(systemMenuReturnScreen);
        }
    }

    /**
     * The soft keys that state 10, 12 or 18 shows when it is entered again.
     */
    void setReturnCommands(int state) {
        if (state == 10) {
            gameSystem.setCommands(commands[1], commands[8]);
        } else if (state == 12) {
            gameSystem.setCommands(commands[2], commands[5]);
        } else {
            gameSystem.setCommands(commands[5], commands[8]);
        }
    }

    /**
     * Rows 音乐 (with 关 or 开), 入门, 帮助 and 退出游戏, drawn like the field menu.
     */
    void paintSystemMenu(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, 20);
        drawFrameBox(graphics, 116, 124, 0, 0, 0);
        graphics.setColor(0xffffff);
        graphics.drawString("系统", originX + 60, originY + 6, 0x11);
        String[] rows = { optionLabels[0] + " " + optionLabels[3 + saveData[5]], optionLabels[1], optionLabels[2], optionLabels[5] };
        for (int i = 0; i < rows.length; i++) {
            graphics.setColor(0x808080);
            if (i == systemMenuCursor) {
                graphics.setColor(0xff);
                graphics.drawString(rows[i], originX + 60, originY + (10 + i * 2) + lineHeight * (i + 1), 0x11);
                graphics.setColor(0xffff);
                graphics.drawString(rows[i], originX + 59, originY + (10 + i * 2) + lineHeight * (i + 1), 0x11);
            } else {
                graphics.drawString(rows[i], originX + 60, originY + (10 + i * 2) + lineHeight * (i + 1), 0x11);
            }
        }
    }

    /**
     * Tutorial (17): tutorialPage -1 lists the topics of menuTexts[5]; otherwise it is the page of
     * tutorialTexts[tutorialTopic] shown, six lines a page. The right soft key goes from a page
     * to the topics and from the topics back to returnScreen.
     */
    void handleTutorialInput() {
        int key = gameSystem.pollKey();
        int pages = (tutorialTexts[tutorialTopic].length + 5) / 6;
        boolean confirm = gameSystem.lastKey == -6 || key == 5 || key == 16;
        if (confirm) {
            gameSystem.lastKey = 0;
        }
        if (confirm || key == 12 || key == 2 || key == 15 || key == 8 || key == 13 || key == 4 || key == 14 || key == 6) {
            queueSound(18, 1, 0);
            dirtyFlags = 117440512;
        }
        if (tutorialPage < 0) {
            if (confirm) {
                tutorialPage = 0;
            } else if (key == 12 || key == 2) {
                tutorialTopic = (tutorialTopic + menuTexts[5].length - 1) % menuTexts[5].length;
            } else if (key == 15 || key == 8) {
                tutorialTopic = (tutorialTopic + 1) % menuTexts[5].length;
            }
        } else if (confirm || key == 15 || key == 8 || key == 14 || key == 6) {
            // Past the last page a confirm returns to the topics.
            if (tutorialPage < pages - 1) {
                tutorialPage++;
            } else if (confirm) {
                tutorialPage = -1;
            }
        } else if ((key == 12 || key == 2 || key == 13 || key == 4) && tutorialPage > 0) {
            tutorialPage--;
        }
        if (gameSystem.lastKey == -7) {
            gameSystem.lastKey = 0;
            queueSound(18, 1, 0);
            dirtyFlags = 117440512;
            if (tutorialPage >= 0) {
                tutorialPage = -1;
            } else {
                nextScreen = returnScreen;
                if (returnScreen == 12) {
                    setReturnCommands(12);
                }
            }
        }
    }

    void paintTutorial(Graphics graphics) {
        fillBackground(graphics, 0);
        graphics.drawImage(background, 0, 0, 20);
        drawFrameBox(graphics, 116, 124, 0, 0, 0);
        graphics.setColor(0xffffff);
        if (tutorialPage < 0) {
            graphics.drawString("入门", originX + 60, originY + 6, 0x11);
            for (int i = 0; i < menuTexts[5].length; i++) {
                graphics.setColor(i == tutorialTopic ? 0xffff : 0x808080);
                graphics.drawString(menuTexts[5][i], originX + 60, originY + (10 + i * 2) + lineHeight * (i + 1), 0x11);
            }
            return;
        }
        graphics.drawString(menuTexts[5][tutorialTopic], originX + 60, originY + 6, 0x11);
        for (int i = tutorialPage * 6; i < tutorialPage * 6 + 6 && i < tutorialTexts[tutorialTopic].length; i++) {
            graphics.drawString(tutorialTexts[tutorialTopic][i], originX + 10, originY + 10 + lineHeight * (i - tutorialPage * 6 + 1), 20);
        }
        // scroll arrows while earlier or later pages exist
        if (tutorialPage > 0) {
            graphics.drawImage(sprites[18], originX + 110, originY + 10, 24);
        }
        if ((tutorialPage + 1) * 6 < tutorialTexts[tutorialTopic].length) {
            graphics.drawImage(sprites[15], originX + 110, originY + 112, 24);
        }
    }

    /**
     * Advances the battle by one step per call, keyed on subStep. Every animation state returns
     * after its work, so keys are read only when subStep matches none of them, in practice state 2.
     */
    void updateBattle() {
        if (subStep == 0) {
            // State 0 shows the menu commands so that the next call takes input in state 2.
            screenState = 97;
            dirtyFlags = 117440512;
            nextScreen = 20;
            subStep = 2;
            gameSystem.setCommands(commands[2], null);
            return;
        }
        int idx;
        if (subStep == 3) {
            // Both checks pass on the first tick, and soundEffectPhase stays 1 until the sequence ends,
            // so action 16 is requested on every tick of this state.
            if (soundEffectPhase == 0) {
                soundEffectPhase++;
            }
            if (soundEffectPhase == 1) {
                queueSound(16, 1, 0);
            }
            // Column 3 of risingStars is a working value that this state only reads. The sequence
            // steps to the next row once that row's value is under 40, and column 1 restores all
            // nine values when the sequence ends. stateTimer enters at 1, so rows 0 to 7 are
            // checked and the sequence ends once stateTimer passes 8.
            if (risingStars[stateTimer - 1][3] < 40) {
                animFrame = 1 - animFrame;
                stateTimer++;
                if (stateTimer > 8) {
                    soundEffectPhase = 0;
                    if (screenState == 0) {
                        // (random.nextInt() >>> 1) is never negative, so % 100 gives 0 to 99, and
                        // the same pattern throughout this method yields 0 to n - 1. A result of
                        // 30 or more leads to state 4 and anything lower to state 8.
                        int escapeRoll = (random.nextInt() >>> 1) % 100;
                        if (starIndex != 6) {
                            // The row after enemyStats[3] is checked, with 6 wrapping back to 1.
                            // If that row has no non-negative entry the roll is forced to 100,
                            // which always leads to state 4.
                            idx = enemyStats[3] + 1;
                            if (idx == 6) {
                                idx = 1;
                            }
                            stateTimer = 0;
                            for (int i = 0; i < 10; i++) {
                                if (spellCounts[idx][i] >= 0) {
                                    stateTimer++;
                                }
                            }
                            if (stateTimer == 0) {
                                escapeRoll = 100;
                            }
                        }
                        // Forcing 100 guarantees state 4, and forcing 0 in encounterKind 2 or higher
                        // guarantees state 8. The encounterKind test comes last, so it overrides both
                        // forced 100s.
                        if (weekday == starIndex && weekday == enemyStats[3]) {
                            escapeRoll = 100;
                        }
                        if (encounterKind >= 2) {
                            escapeRoll = 0;
                        }
                        if (escapeRoll < 30) {
                            subStep = 8;
                        } else {
                            subStep = 4;
                        }
                        stateTimer = 0;
                    } else if (screenState == 1) {
                        subStep = 5;
                        stateTimer = 0;
                    } else if (screenState == 2) {
                        subStep = 5;
                        stateTimer = 0;
                    }
                    for (int i = 0; i < 9; i++) {
                        risingStars[i][3] = risingStars[i][1];
                    }
                    dirtyFlags = 117440512;
                    return;
                }
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        if (subStep == 4) {
            // stateTimer is 0 on entry, so the clear and action 12 happen on the second tick, and
            // the state ends after eleven ticks.
            if (stateTimer == 1) {
                stopSound();
            }
            if (stateTimer == 1) {
                queueSound(12, 1, 0);
            }
            stateTimer++;
            if (stateTimer > 10) {
                stateTimer = 0;
                subStep = 0;
                stepsSinceBattle = 0;
                resetRound();
                if (encounterKind > 0) {
                    if (direction == 6) {
                        // Camera coordinates run from 16 to 112 in 16-pixel steps, giving seven
                        // cells. At the edge value tested, the camera jumps 96 pixels to the other
                        // end and viewRow or viewCol shifts by 7 instead. redrawX and redrawY
                        // are kept equal to the camera.
                        if (playerY == 112) {
                            playerY = 16;
                            redrawY = 16;
                            viewRow += 7;
                        } else {
                            redrawY = playerY += 16;
                        }
                    }
                    if (direction == 0) {
                        if (playerY == 16) {
                            playerY = 112;
                            redrawY = 112;
                            viewRow -= 7;
                        } else {
                            redrawY = playerY -= 16;
                        }
                    }
                    if (direction == 4) {
                        if (playerX == 16) {
                            playerX = 112;
                            redrawX = 112;
                            viewCol -= 7;
                        } else {
                            redrawX = playerX -= 16;
                        }
                    }
                    if (direction == 2) {
                        if (playerX == 112) {
                            playerX = 16;
                            redrawX = 16;
                            viewCol += 7;
                        } else {
                            redrawX = playerX += 16;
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
        if (subStep == 5) {
            switch (battleElement) {
                case 0:
                    if (stateTimer == 0) {
                        // healSize grows by one per tick until its first value reaches 8. The drop
                        // phase then waits for dropCount to reach 16, and that branch does not
                        // advance dropCount itself.
                        if (healSize[0] < 8) {
                            healSize[0]++;
                            healSize[1]++;
                        } else {
                            stateTimer = 1;
                        }
                        break;
                    }
                    if (stateTimer == 1) {
                        // Once the drops are seeded, dropCount restarts at 1. Each drop gets a
                        // velocity of 2 to 6 in either direction on each axis.
                        if (dropCount >= 16) {
                            stateTimer = 2;
                            dropCount = 1;
                            for (idx = 0; idx < 20; idx++) {
                                drops[idx][0] = ((random.nextInt() >>> 1) % 5) + 2;
                                drops[idx][1] = ((random.nextInt() >>> 1) % 5) + 2;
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
                    if (stateTimer == 2) {
                        if (soundEffectPhase == 0) {
                            soundEffectPhase++;
                        }
                        if (soundEffectPhase == 1) {
                            queueSound(17, 1, 0);
                        }
                        dropFrames++;
                        // The last active drop index is capped at 10 + battleSpellLevel, which equals 19
                        // - (9 - battleSpellLevel). With battleSpellLevel 3, indices 0 to 13 are active, and
                        // with the maximum of 9 all 20 slots are used. One more drop joins every
                        // second tick.
                        if (dropCount >= 10 && dropCount >= 19 - (9 - battleSpellLevel)) {
                            dropCount = 19 - (9 - battleSpellLevel);
                        }
                        for (idx = 0; idx < dropCount + 1; idx++) {
                            drops[idx][1] += 3;
                            // The phase ends once the newest active drop's y exceeds 30.
                            if (drops[dropCount][1] > 30) {
                                stateTimer = 3;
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
                    if (stateTimer >= 3) {
                        stateTimer++;
                        if (stateTimer > 14) {
                            soundEffectPhase = 0;
                            stateTimer = 0;
                            dropCount = 0;
                            dropTick = 0;
                            dropFrames = 0;
                            for (idx = 0; idx < 15; idx++) {
                                drops[idx][0] = 0;
                                drops[idx][1] = 0;
                            }
                            healSize[0] = healSize[1] = 0;
                            subStep = 6;
                            healHp(battleSpellLevel);
                            dirtyFlags = 117440512;
                        }
                    }
                    break;
                case 1:
                    if (stateTimer == 0) {
                        stateTimer++;
                        burstCount = 1;
                        int j;
                        for (j = 0; j < 15; j++) {
                            rayVectors[j][0] = ((random.nextInt() >>> 1) % 20) + 2;
                            rayVectors[j][1] = ((random.nextInt() >>> 1) % 20) + 2;
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                rayVectors[j][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                rayVectors[j][1] *= -1;
                            }
                            rayExtents[j][0] = 100;
                            rayExtents[j][1] = 100;
                        }
                        for (j = 0; j < 10; j++) {
                            burstOffsets[j][0] = ((random.nextInt() >>> 1) % 5) + 2;
                            burstOffsets[j][1] = ((random.nextInt() >>> 1) % 5) + 2;
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                burstOffsets[j][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                burstOffsets[j][1] *= -1;
                            }
                        }
                    } else if (stateTimer == 1) {
                        if (rayExtents[14][1] == 0) {
                            stateTimer = 2;
                            burstCount = 0;
                        }
                        // One more spark is released per tick, up to 15. Each spark moves 10 along
                        // x until x is under 10, then 10 along y, so it needs 20 ticks from
                        // release to reach (0, 0). The phase ends when the last spark's y reaches
                        // 0.
                        for (idx = 0; idx < burstCount; idx++) {
                            if (rayExtents[idx][0] >= 10) {
                                rayExtents[idx][0] -= 10;
                            } else if (rayExtents[idx][1] >= 10) {
                                rayExtents[idx][1] -= 10;
                            }
                        }
                        if (burstCount < 15) {
                            burstCount++;
                        }
                    } else if (stateTimer >= 2) {
                        activeIndex = 0;
                        // With burstCount reset to 0, activeIndex is 0 here, so the finish runs at
                        // once only when battleSpellLevel is 0. Otherwise it waits for burstCount to
                        // reach battleSpellLevel, and this branch does not advance burstCount.
                        if (burstCount <= battleSpellLevel) {
                            activeIndex = burstCount;
                        }
                        if (activeIndex >= battleSpellLevel) {
                            if (stateTimer == 2) {
                                queueSound(9, 1, 0);
                            }
                            stateTimer++;
                            if (stateTimer > 13) {
                                stateTimer = 0;
                                burstCount = 0;
                                for (idx = 0; idx < 15; idx++) {
                                    rayVectors[idx][0] = 0;
                                    rayVectors[idx][1] = 0;
                                }
                                for (idx = 0; idx < 10; idx++) {
                                    burstFrames[idx] = 0;
                                }
                                subStep = 7;
                                playerAttack();
                                dirtyFlags = 117440512;
                            }
                        }
                    }
                    break;
                case 2:
                    if (stateTimer == 0) {
                        stateTimer++;
                        // fallCount is the last active index. (battleSpellLevel + 2) / 2 - 1 gives 0 for
                        // battleSpellLevel 0 or 1, 1 for 2 or 3, and 4 for 8 or 9, so it stays within
                        // the five fallPositions slots.
                        fallCount = (battleSpellLevel + 2) / 2 - 1;
                        break;
                    } else if (stateTimer == 1) {
                        // From 0, each active fall's x drops by 4 and its y rises by 2 per tick,
                        // so the last one passes -30 after 8 ticks.
                        if (fallPositions[fallCount][0] <= -30) {
                            stateTimer = 2;
                        } else {
                            for (idx = 0; idx < 1 + fallCount; idx++) {
                                fallPositions[idx][0] -= 4;
                                fallPositions[idx][1] += 2;
                            }
                        }
                        break;
                    } else if (stateTimer == 2) {
                        queueSound(9, 1, 0);
                    }
                    stateTimer++;
                    if (stateTimer >= 13) {
                        stateTimer = 0;
                        subStep = 7;
                        playerAttack();
                        for (idx = 0; idx < 5; idx++) {
                            fallPositions[idx][0] = 0;
                            fallPositions[idx][1] = 0;
                        }
                    }
                    break;
                case 3:
                    if (stateTimer == 0) {
                        stateTimer++;
                        for (idx = 0; idx < 5; idx++) {
                            leafOffsets[idx][0] = ((random.nextInt() >>> 1) % 5) + 2;
                            leafOffsets[idx][1] = ((random.nextInt() >>> 1) % 5) + 2;
                            // Each cast owns two leafSparkOffsets slots, 2 * idx and 2 * idx + 1, so
                            // five casts fill all ten. These get offsets of 2 to 11 in either
                            // direction.
                            leafSparkOffsets[idx + idx][0] = ((random.nextInt() >>> 1) % 10) + 2;
                            leafSparkOffsets[idx + (idx + 1)][0] = ((random.nextInt() >>> 1) % 10) + 2;
                            leafSparkOffsets[idx + idx][1] = ((random.nextInt() >>> 1) % 10) + 2;
                            leafSparkOffsets[idx + (idx + 1)][1] = ((random.nextInt() >>> 1) % 10) + 2;
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                leafOffsets[idx][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                leafOffsets[idx][1] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                leafSparkOffsets[idx + idx][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                leafSparkOffsets[idx + (idx + 1)][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                leafSparkOffsets[idx + idx][1] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                leafSparkOffsets[idx + (idx + 1)][1] *= -1;
                            }
                        }
                        // castLimit uses the same formula as fallCount, giving 0 to 4.
                        castLimit = (battleSpellLevel + 2) / 2 - 1;
                        break;
                    } else if (stateTimer == 1) {
                        activeIndex = 0;
                        if (castCount <= castLimit) {
                            activeIndex = castCount;
                        }
                        // castCount never exceeds castLimit because of the step back below, so
                        // activeIndex equals castCount. The phase ends when the last cast's y
                        // offset reaches -45. Starting at 2 to 6 in either direction and dropping
                        // 2 per tick, that takes 20 to 26 ticks of its own movement.
                        if (activeIndex >= castLimit && 45 + leafOffsets[activeIndex][1] <= 0) {
                            stateTimer = 2;
                        } else {
                            // A new cast joins every fourth tick. leafFrames toggle on odd
                            // castTick values, which happens twice per cycle, and the leafSparkOffsets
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
                                    leafFrames[idx] = 1 - leafFrames[idx];
                                }
                                leafOffsets[idx][0] -= 4;
                                leafOffsets[idx][1] -= 2;
                                leafSparkOffsets[idx + idx][0] = ((random.nextInt() >>> 1) % 10) + 2;
                                leafSparkOffsets[idx + (idx + 1)][0] = ((random.nextInt() >>> 1) % 10) + 2;
                                leafSparkOffsets[idx + idx][1] = ((random.nextInt() >>> 1) % 10) + 2;
                                leafSparkOffsets[idx + (idx + 1)][1] = ((random.nextInt() >>> 1) % 10) + 2;
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    leafSparkOffsets[idx + idx][0] *= -1;
                                }
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    leafSparkOffsets[idx + (idx + 1)][0] *= -1;
                                }
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    leafSparkOffsets[idx + idx][1] *= -1;
                                }
                                if ((random.nextInt() >>> 1) % 2 == 1) {
                                    leafSparkOffsets[idx + (idx + 1)][1] *= -1;
                                }
                            }
                        }
                        break;
                    } else if (stateTimer == 2) {
                        queueSound(9, 1, 0);
                    }
                    stateTimer++;
                    if (stateTimer > 13) {
                        stateTimer = 0;
                        castCount = 0;
                        castLimit = 0;
                        castTick = 0;
                        for (idx = 0; idx < 5; idx++) {
                            leafFrames[idx] = 0;
                            leafOffsets[idx][0] = 0;
                            leafOffsets[idx][1] = 0;
                            leafSparkOffsets[idx + idx][0] = 0;
                            leafSparkOffsets[idx + (idx + 1)][0] = 0;
                            leafSparkOffsets[idx + idx][1] = 0;
                            leafSparkOffsets[idx + (idx + 1)][1] = 0;
                        }
                        subStep = 7;
                        playerAttack();
                        dirtyFlags = 117440512;
                    }
                    break;
                case 4:
                    // The finish waits for burstCount to reach 4, and this branch does not advance
                    // burstCount. Until then swordRiseY drops by 3 per tick to -81, which takes 27
                    // ticks. After that, spark 0's x drops by 8 and its y by 4 per tick while 50
                    // plus its y offset stays above 15.
                    if (burstCount >= 4) {
                        if (stateTimer == 0) {
                            queueSound(9, 1, 0);
                        }
                        stateTimer++;
                        if (stateTimer > 11) {
                            stateTimer = 0;
                            swordRiseY = 0;
                            burstCount = 0;
                            rayVectors[0][1] = 0;
                            rayVectors[0][0] = 0;
                            for (idx = 0; idx < 5; idx++) {
                                burstFrames[idx] = 0;
                            }
                            subStep = 7;
                            playerAttack();
                            dirtyFlags = 117440512;
                        }
                    } else if (swordRiseY > -80) {
                        swordRiseY -= 3;
                    } else if (50 + rayVectors[0][1] > 15) {
                        rayVectors[0][0] -= 8;
                        rayVectors[0][1] -= 4;
                    }
                    break;
                case 5:
                    if (stateTimer == 0) {
                        stateTimer++;
                        // battleSpellLevel + 1 bases are seeded, which is at most 10 to match the
                        // arrays. Targets start at (-50, -25) and gain (8, 4) per tick while x is
                        // negative, so they stop at (6, 3) after 7 ticks.
                        for (idx = 0; idx < 1 + battleSpellLevel; idx++) {
                            impactOffsets[idx][0] = ((random.nextInt() >>> 1) % 5) + 2;
                            impactOffsets[idx][1] = ((random.nextInt() >>> 1) % 5) + 2;
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                impactOffsets[idx][0] *= -1;
                            }
                            if ((random.nextInt() >>> 1) % 2 == 1) {
                                impactOffsets[idx][1] *= -1;
                            }
                            meteorOffsets[idx][0] = -50;
                            meteorOffsets[idx][1] = -25;
                        }
                    } else if (stateTimer == 1) {
                        // The phase ends when impactFrames[battleSpellLevel] reaches 3, and this branch
                        // does not advance impactFrames. Another base becomes active every sixth
                        // tick, up to battleSpellLevel.
                        if (impactFrames[battleSpellLevel] >= 3) {
                            stateTimer = 2;
                        } else {
                            spawnTick++;
                            if (spawnTick > 5) {
                                spawnTick = 0;
                                if (spawnCount < battleSpellLevel) {
                                    spawnCount++;
                                }
                            }
                            for (idx = 0; idx < 1 + spawnCount; idx++) {
                                if (meteorOffsets[idx][0] < 0) {
                                    meteorOffsets[idx][0] += 8;
                                    meteorOffsets[idx][1] += 4;
                                }
                            }
                        }
                    } else if (stateTimer >= 2) {
                        if (stateTimer == 2) {
                            queueSound(9, 1, 0);
                        }
                        stateTimer++;
                        if (stateTimer > 13) {
                            stateTimer = 0;
                            spawnTick = 0;
                            spawnCount = 0;
                            for (idx = 0; idx < 10; idx++) {
                                impactOffsets[idx][0] = 0;
                                impactOffsets[idx][1] = 0;
                                meteorOffsets[idx][0] = 0;
                                meteorOffsets[idx][1] = 0;
                                impactFrames[idx] = 0;
                            }
                            subStep = 7;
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
        if (subStep == 6 || subStep == 7 || subStep == 8) {
            stateTimer++;
            if (stateTimer > 10) {
                // After the 10-tick pause, a set enemyDefeated leads to state 10. The exception is
                // two endings that reset the round and hand over to screen 20 through
                // queueMusic. Otherwise the enemy turn starts in state 9.
                if (enemyDefeated) {
                    subStep = 10;
                    if (encounterKind == 2 && starsCleared == 6 && floorIndex == 9) {
                        subStep = 0;
                        resetRound();
                        screenState = 24;
                        nextScreen = 20;
                        gameSystem.setCommands(null, null);
                        queueMusic(0, -1, 0);
                        return;
                    }
                    if (encounterKind == 4) {
                        subStep = 0;
                        resetRound();
                        screenState = 24;
                        nextScreen = 20;
                        gameSystem.setCommands(null, null);
                        queueMusic(1, -1, 0);
                        return;
                    }
                } else {
                    subStep = 9;
                }
                stateTimer = 0;
                dirtyFlags = 117440512;
                return;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        int key;
        if (subStep == 9) {
            // enemyLungeOffset serves as an offset here and moves by (-2, +1) per tick. On the third
            // tick from (0, 0) it is pinned at (-6, 3) before state 911.
            enemyLungeOffset[0] -= 2;
            enemyLungeOffset[1]++;
            if (enemyLungeOffset[1] > 2) {
                enemyLungeOffset[0] = -6;
                enemyLungeOffset[1] = 3;
                subStep = 911;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        // Action 11 is requested on the first tick. After eleven ticks the offset steps back one
        // notch and enemyAttack runs before state 11.
        if (subStep == 911) {
            if (stateTimer == 0) {
                queueSound(11, 1, 0);
            }
            stateTimer++;
            if (stateTimer > 10) {
                stateTimer = 0;
                enemyLungeOffset[0] += 2;
                enemyLungeOffset[1]--;
                subStep = 11;
                enemyAttack();
                dirtyFlags = 117440512;
                return;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        if (subStep == 11) {
            // The offset returns by (+2, -1) per tick and is clamped to (0, 0) once y would go
            // negative. After the pause, a set playerDefeated leads to state 12, otherwise to the
            // menu in state 2.
            enemyLungeOffset[0] += 2;
            enemyLungeOffset[1]--;
            if (enemyLungeOffset[1] < 0) {
                enemyLungeOffset[0] = 0;
                enemyLungeOffset[1] = 0;
            }
            stateTimer++;
            if (stateTimer > 10) {
                if (playerDefeated) {
                    subStep = 12;
                } else {
                    subStep = 2;
                    gameSystem.setCommands(commands[2], null);
                }
                stateTimer = 0;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        if (subStep == 10) {
            if (stateTimer == 1) {
                stopSound();
            }
            if (stateTimer == 1) {
                queueSound(20, 1, 0);
            }
            stateTimer++;
            if (stateTimer > 20) {
                // The check below compares the experience needed for the current level, 15 + (L -
                // 1) * 15 * L with L = playerStats[0], against this win's award plus the amount
                // stored in playerStats[7]. The award is (10 + 10 * floorIndex) * L plus ((10 +
                // 10 * floorIndex) * stageConfigs[enemyKind][3] / 100) * day * 10, and the
                // integer division happens before the day factor. Example: with L = 1, floorIndex
                // = 0 and a stage value of 0, the need is 15 and the award is 10. Then 15 - 10 - 0
                // = 5, so 10 is stored, and the next such win gives 15 - 10 - 10 = -5, which is a
                // level up. At L = 2 the need is 45.
                idx = 0;
                // enough experience collected for the next level
                if (0 + 15 + (((playerStats[0] - 1) * 15) * playerStats[0])
                        - ((10 + floorIndex * 10) * playerStats[0] + (((10 + floorIndex * 10) * stageConfigs[enemyKind][3]) / 100) * starsCleared * 10)
                        - playerStats[7] <= 0) {
                    // The level-up branch spans ticks 21 to 30 and the check is re-run on each of
                    // them. It stays in this branch only because playerStats[0] and playerStats[7]
                    // are left unchanged until tick 30. Changing either one earlier would drop
                    // into the else branch and bank an award partway through the sequence.
                    if (stateTimer == 21) {
                        queueSound(14, 1, 0);
                    }
                    // Stats rise exactly once, on tick 21. playerStats[2] and [4] gain 10 and [1]
                    // and [3] are set to the new values, while [5] gains 5 and [6] gains 4. The
                    // returns here and below hold the screen until tick 30.
                    if (stateTimer == 21) {
                        playerStats[1] = playerStats[2] += 10;
                        playerStats[3] = playerStats[4] += 10;
                        playerStats[5] += 5;
                        playerStats[6] += 4;
                        dirtyFlags = 117440512;
                        return;
                    }
                    if (stateTimer < 30) {
                        dirtyFlags = 117440512;
                        return;
                    }
                    // The level rises and the stored experience drops to 0 only at this point, so
                    // the surplus from this win is not carried over. Control then falls through to
                    // the roll below on the same tick.
                    if (stateTimer == 30) {
                        stateTimer = 0;
                        playerStats[0]++;
                        playerStats[7] = 0;
                    }
                } else {
                    // Without a level up the whole award is banked, and the roll below runs on
                    // tick 21.
                    playerStats[7] += (10 + floorIndex * 10) * playerStats[0] + (((10 + floorIndex * 10) * stageConfigs[enemyKind][3]) / 100) * starsCleared * 10;
                }
                if (encounterKind > 0) {
                    applyBattleWin();
                }
                // The roll runs from 0 to 99. Choosing weekday lowers it by 20, so a raw 60
                // becomes 40. Modes 2 and 3 always take the record path. In other modes a result
                // of 50 or more returns straight to screen 10, which needs a raw roll of 70 or
                // more when the special choice is active.
                idx = (random.nextInt() >>> 1) % 100;
                if (starIndex == weekday) {
                    idx -= 20;
                }
                if (idx >= 50 && encounterKind != 2 && encounterKind != 3) {
                    stateTimer = 0;
                    subStep = 0;
                    stepsSinceBattle = 0;
                    dirtyFlags = 117440512;
                    nextScreen = 10;
                    resetRound();
                } else {
                    stateTimer = 0;
                    subStep = 14;
                    if (encounterKind == 2) {
                        elementIndex = 0;
                        spellLevel = starIndex + 1;
                    } else if (encounterKind == 3) {
                        elementIndex = starIndex;
                        spellLevel = 8;
                    } else {
                        elementIndex = enemyStats[3];
                        spellLevel = floorIndex / 2;
                    }
                    // Negative entries are skipped by the menu navigation below. The first record
                    // sets the entry to 1 and makes it selectable, and later records add 1 up to a
                    // cap of 99.
                    if (spellCounts[elementIndex][spellLevel] < 99) {
                        if (spellCounts[elementIndex][spellLevel] < 0) {
                            spellCounts[elementIndex][spellLevel] = 1;
                        } else {
                            spellCounts[elementIndex][spellLevel]++;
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
        if (subStep == 12) {
            if (stateTimer == 1) {
                stopSound();
            }
            stateTimer++;
            if (stateTimer > 10) {
                subStep = 13;
                stateTimer = 0;
            }
            dirtyFlags = 117440512;
            return;
        }
        if (subStep == 13) {
            if (stateTimer == 1) {
                queueSound(15, 1, 0);
            }
            stateTimer++;
            if (stateTimer > 10) {
                stateTimer = 0;
                subStep = 0;
                stepsSinceBattle = 0;
                resetRound();
                transitionPhase = 1;
                screenState = 10;
                nextScreen = 19;
                gameSystem.setCommands(null, null);
            }
            dirtyFlags = 117440512;
            return;
        }
        if (subStep == 14) {
            stateTimer++;
            if (stateTimer >= 15) {
                stateTimer = 0;
                subStep = 0;
                stepsSinceBattle = 0;
                dirtyFlags = 117440512;
                nextScreen = 10;
                resetRound();
                return;
            }
            dirtyFlags = 1;
            gameSystem.requestRepaint();
            return;
        }
        key = gameSystem.pollKey();
        // lastKey is cleared so the same press is not handled again.
        if (gameSystem.lastKey == -6 || key == 5 || key == 16) {
            gameSystem.lastKey = 0;
            if (subStep == 2) {
                queueSound(18, 1, 0);
                if (battleElement == 6) {
                    // Leaving state 2 keeps the direction handlers below from acting in the same
                    // call, since each of them requires state 2.
                    subStep = 3;
                    stateTimer = 1;
                    screenState = 0;
                } else if (playerStats[0] >= battleSpellLevel * 3 && trySpendMana(battleSpellLevel)) {
                    subStep = 3;
                    stateTimer = 1;
                    if (battleElement == 0) {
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
        if ((key == 12 || key == 2) && subStep == 2) {
            queueSound(18, 1, 0);
            // The search ends only on a non-negative spellCounts entry, so the current cursor's
            // row needs at least one. With cursor 6, battleSpellLevel does not move, so the entry at the
            // current battleSpellLevel must already qualify. battleSpellLevel wraps between 0 and 9.
            while (true) {
                if (battleElement != 6) {
                    battleSpellLevel--;
                    if (battleSpellLevel < 0) {
                        battleSpellLevel = 9;
                    }
                }
                if (spellCounts[battleElement][battleSpellLevel] >= 0) {
                    dirtyFlags = 1;
                    gameSystem.requestRepaint();
                    break;
                }
            }
        }
        if ((key == 15 || key == 8) && subStep == 2) {
            queueSound(18, 1, 0);
            while (true) {
                if (battleElement != 6) {
                    battleSpellLevel++;
                    if (battleSpellLevel > 9) {
                        battleSpellLevel = 0;
                    }
                }
                if (spellCounts[battleElement][battleSpellLevel] >= 0) {
                    dirtyFlags = 1;
                    gameSystem.requestRepaint();
                    break;
                }
            }
        }
        if ((key == 14 || key == 6) && subStep == 2) {
            queueSound(18, 1, 0);
            // Rows 0 to 5 land on their highest non-negative entry, and rows with none are
            // skipped. Cursor 6 is always accepted with battleSpellLevel 0, which guarantees the search
            // ends. The cursor wraps between 0 and 6.
            while (true) {
                while (true) {
                    battleElement++;
                    if (battleElement > 6) {
                        battleElement = 0;
                    }
                    if (battleElement != 6) {
                        battleSpellLevel = 9;
                        while (true) {
                            if (battleSpellLevel < 0) {
                                break;
                            }
                            if (spellCounts[battleElement][battleSpellLevel] >= 0) {
                                dirtyFlags = 1;
                                gameSystem.requestRepaint();
                                return;
                            }
                            battleSpellLevel--;
                        }
                    } else {
                        battleSpellLevel = 0;
                        dirtyFlags = 1;
                        gameSystem.requestRepaint();
                        return;
                    }
                }
            }
        }
        // Same search as above, stepping the cursor the other way.
        if ((key == 13 || key == 4) && subStep == 2) {
            queueSound(18, 1, 0);
            while (true) {
                while (true) {
                    battleElement--;
                    if (battleElement < 0) {
                        battleElement = 6;
                    }
                    if (battleElement != 6) {
                        battleSpellLevel = 9;
                        while (true) {
                            if (battleSpellLevel < 0) {
                                break;
                            }
                            if (spellCounts[battleElement][battleSpellLevel] >= 0) {
                                dirtyFlags = 1;
                                gameSystem.requestRepaint();
                                return;
                            }
                            battleSpellLevel--;
                        }
                    } else {
                        battleSpellLevel = 0;
                        dirtyFlags = 1;
                        gameSystem.requestRepaint();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Paints the battle frame for the state held in subStep. Anchor 20 is TOP|LEFT, 24 is
     * TOP|RIGHT and 17 is TOP|HCENTER.
     */
    void paintBattle(Graphics g) {
        fillBackground(g, 0);
        g.drawImage(background, 0, 0, 20);
        if (subStep != 5) {
            paintBattlePanel(g);
            g.setColor(0xffff);
            // The highlight is one 15-pixel cell per element. The 7 icons are sprites 49 to 55,
            // spaced 15 apart.
            g.fillRect(originX + 7 + battleElement * 15, originY + 84, 15, 15);
            for (int n2 = 0; n2 < 7; ++n2) {
                g.drawImage(sprites[49 + n2], originX + 9 + n2 * 15, originY + 86, 20);
            }
            drawFrameBox(g, 116, 20, 0, 52, 0);
        }
        if (subStep == 0) {
            paintCombatants(g, true, true);
            g.setColor(0xffffff);
            if(encounterKind >= 1) {
                g.drawString("挑战" + professionNames[enemyStats[4]][enemyStats[5]] + "!!", originX + 5, originY + 109, 20);
            }
                else {
            g.drawString("遭遇" + professionNames[enemyStats[4]][enemyStats[5]] + "!!", originX + 5, originY + 109, 20);
            }

        } else if (subStep == 2) {
            paintCombatants(g, true, true);
            if (battleElement == 6) {
                g.setColor(0xffffff);
                g.drawString(spellNamesByElement[battleElement][battleSpellLevel], originX + 5, originY + 109, 20);
            } else {
                // The spell name is coloured only when playerStats[0] is at least battleSpellLevel*3,
                // otherwise grey. The cost shown is 1 + battleSpellLevel*3, e.g. 7 for battleSpellLevel 2.
                if (playerStats[0] >= battleSpellLevel * 3) {
                    g.setColor(palette[battleElement]);
                } else {
                    g.setColor(0x808080);
                }
                g.drawString(spellNamesByElement[battleElement][battleSpellLevel], originX + 15, originY + 109, 20);
                g.drawString("魔" + (1 + battleSpellLevel * 3), originX + 111, originY + 110, 24);
                if (stateTimer < 5) {
                    g.drawImage(sprites[18], originX + 6, originY + 110, 20);
                    g.drawImage(sprites[15], originX + 6, originY + 117, 20);
                }
            }
        } else if (subStep == 3) {
            if (stateTimer < 4) {
                g.drawImage(sprites[58], originX + 25, originY + 45, 20);
            } else {
                g.drawImage(sprites[58], originX + 25, originY + 45, 20);
                g.drawImage(sprites[48], originX + 25, originY + 39, 20);
            }
            g.drawImage(sprites[1 + animFrame], originX + 30, originY + 37, 20);
            paintCombatants(g, true, false);
            for (int n = 0; n < stateTimer; ++n) {
                // Painting mutates risingStars: column 3 drops 8 pixels per frame and is never
                // restored here. Column 3 starts equal to column 1, so anything replaying this
                // effect must reset it. Only 9 rows exist, so stateTimer must stay at or below 9 in
                // this state.
                risingStars[n][3] -= 8;
                if (risingStars[n][3] > 4) {
                    g.drawImage(sprites[56], originX + risingStars[n][0], originY + risingStars[n][3], 20);
                }
            }
        } else if (subStep == 4) {
            g.drawImage(sprites[58], originX + 25, originY + 45, 20);
            g.drawImage(sprites[48], originX + 25, originY + 39, 20);
            paintCombatants(g, true, true);
            g.setColor(0xffffff);
            g.drawString("逃走了!!", originX + 5, originY + 109, 20);
        } else if (subStep == 5) {
            paintSpellEffect(g);
        } else if (subStep == 6) {
            g.drawImage(sprites[0], originX + 30, originY + 37, 20);
            paintCombatants(g, true, false);
            g.setColor(0xffffff);
            g.drawString("命恢复!!", originX + 5, originY + 109, 20);
        } else if (subStep == 7) {
            if (!enemyDefeated) {
                if (encounterKind == 3) {
                    g.drawImage(sprites[36], originX + 70, originY + 15, 20);
                } else {
                    if (encounterKind == 0 || encounterKind == 1) {
                        g.drawImage(sprites[29 + enemyStats[4]], originX + 70, originY + 15, 20);
                    }
                }
            }
            if (encounterKind == 4) {
                g.drawImage(sprites[38], originX + 72, originY + 5, 20);
            } else if (encounterKind == 2) {
                g.drawImage(sprites[91 + starIndex], originX + 62, originY + 10, 20);
            }
            paintCombatants(g, false, true);
            g.setColor(0xffffff);
            g.drawString("损失" + damage + "!!", originX + 5, originY + 109, 20);
        } else if (subStep == 8) {
            g.drawImage(sprites[58], originX + 25, originY + 45, 20);
            paintCombatants(g, true, true);
            g.setColor(0xffffff);
            g.drawString("无法逃走!!", originX + 5, originY + 109, 20);
        } else if (subStep == 9) {
            if (encounterKind == 3) {
                // In the attack state the enemy sprite is shifted by enemyLungeOffset.
                g.drawImage(sprites[36], originX + 70 + enemyLungeOffset[0], originY + 15 + enemyLungeOffset[1], 20);
            } else if (encounterKind == 4) {
                g.drawImage(sprites[38], originX + 72 + enemyLungeOffset[0], originY + 5 + enemyLungeOffset[1], 20);
            } else if (encounterKind == 2) {
                g.drawImage(sprites[91 + starIndex], originX + 62 + enemyLungeOffset[0], originY + 10 + enemyLungeOffset[1], 20);
            } else {
                g.drawImage(sprites[29 + enemyStats[4]], originX + 70 + enemyLungeOffset[0], originY + 15 + enemyLungeOffset[1], 20);
            }
            paintCombatants(g, false, true);
            g.setColor(0xffffff);
            g.drawString(professionNames[enemyStats[4]][enemyStats[5]] + "的攻击!!", originX + 5, originY + 109, 20);
        } else if (subStep == 911) {
            paintCombatants(g, true, false);
            // The hero is hidden on odd ticks, so it flickers while this state runs.
            if (stateTimer % 2 != 1) {
                paintCombatants(g, false, true);
            }
        } else if (subStep == 10) {
            paintCombatants(g, false, true);
            if (stateTimer < 10) {
                g.setColor(0xffffff);
                if (encounterKind == 3) {
                    g.drawString("战斗胜利!!", originX + 5, originY + 109, 20);
                } else if (encounterKind == 2) {
                    g.drawString("挑战结束!!", originX + 5, originY + 109, 20);
                    g.drawImage(sprites[91 + starIndex], originX + 62 + enemyLungeOffset[0], originY + 10 + enemyLungeOffset[1], 20);
                } else {
                    g.drawString(professionNames[enemyStats[4]][enemyStats[5]] + "击破!!", originX + 5, originY + 109, 20);
                }
            } else if (stateTimer >= 10 && stateTimer < 21) {
                g.setColor(0xffffff);
                // Experience is base*playerStats[0] + base*cfg/100*day*10, with base = 10 +
                // 10*floorIndex. E.g. floorIndex 1, playerStats[0] 3, cfg 50, day 2: 60 +
                // 10*2*10 = 260. The /100 truncates before scaling by day.
                g.drawString("经验值" + ((10 + floorIndex * 10) * playerStats[0] + (10 + floorIndex * 10) * stageConfigs[enemyKind][3] / 100 * starsCleared * 10) + "入手", originX + 5, originY + 109, 20);
            } else if (stateTimer >= 21 && stateTimer < 30) {
                g.setColor(0xffffff);
                g.drawString("升级!!", originX + 5, originY + 109, 20);
            }
        } else if (subStep == 11) {
            paintCombatants(g, true, false);
            if (!playerDefeated) {
                paintCombatants(g, false, true);
            }
            g.setColor(0xffffff);
            g.drawString(damage + "伤害!!", originX + 5, originY + 109, 20);
        } else if (subStep == 12) {
            paintCombatants(g, true, false);
            g.setColor(0xffffff);
            g.drawString("力气用尽了...", originX + 5, originY + 109, 20);
        } else if (subStep == 13) {
            drawFrameBox(g, 116, 124, 0, 0, 0xffffff);
            g.setColor(0);
            g.drawString("这种日子也有的吗?", originX + 60, originY + 50, 17);
            // this state skips the closing overlay
            return;
        } else if (subStep == 14) {
            paintCombatants(g, false, true);
            // The width covers the name plus "获得", so the pair is centred as one string on x = 60.
            int w = font.stringWidth(spellNamesByElement[elementIndex][spellLevel] + "获得");
            g.setColor(palette[elementIndex]);
            g.drawString(spellNamesByElement[elementIndex][spellLevel], originX + 60 - w / 2, originY + 109, 20);
            g.setColor(0xffffff);
            g.drawString("获得", originX + 60 - w / 2 + font.stringWidth(spellNamesByElement[elementIndex][spellLevel]), originY + 109, 20);
            // this state skips the closing overlay
            return;
        }
        // The background is drawn again on top of all state content. States 13 and 14 return
        // before reaching this.
        g.drawImage(background, 0, 0, 20);
    }

    void paintSpellEffect(Graphics g) {
        switch (battleElement) {
            case 0: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + starIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                paintCombatants(g, true, true);
                if (stateTimer == 0) {
                    g.setColor(0);
                    g.fillArc(originX + 40 - healSize[0], originY + 18 - healSize[1], 0 + healSize[0] * 2, 0 + healSize[1] * 2, 0, 360);
                } else if (stateTimer == 1) {
                    g.drawImage(sprites[19], originX + 32, originY + 10, 20);
                    // dropCount grows inside this loop while also shrinking its bound, so each frame
                    // draws about half the remaining rings. From 0 it draws 8 and ends at 8, then
                    // 4 (to 12), 2 (to 14), 1 (15), 1 (16), then none.
                    for (int n = 0; n < 16 - dropCount; n++) {
                        g.setColor(0);
                        g.drawArc(originX + 32 + n, originY + 10 + n, 16 - n, 16 - n, 0, 360);
                        if (dropCount < 16) dropCount++;
                    }
                } else if (stateTimer == 2) {
                    g.drawImage(sprites[19], originX + 32, originY + 10, 20);
                    if (dropCount >= 10) {
                        // Once dropCount reaches 10 it is held at 10 + battleSpellLevel, e.g. 13 for
                        // battleSpellLevel 3. It indexes drops, which has 20 rows, so battleSpellLevel
                        // must stay at or below 10.
                        if (dropCount >= 19 - (9 - battleSpellLevel)) dropCount = 19 - (9 - battleSpellLevel);
                    }
                    for (int n = 0; n < dropCount; n++) {
                        // Drops are drawn only above 30 pixels down, alternating sprites 89 and 90
                        // on dropFrames parity.
                        if (drops[n][1] < 30 && (dropFrames % 2) == 0) {
                            g.drawImage(sprites[89], originX + 40 + drops[n][0], originY + 18 + drops[n][1], 20);
                        } else if (drops[n][1] < 30 && (dropFrames % 2) == 1) {
                            g.drawImage(sprites[90], originX + 40 + drops[n][0], originY + 18 + drops[n][1], 20);
                        }
                    }
                }
            }
            break;
            case 1: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + starIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                if (stateTimer < 2) {
                    paintCombatants(g, true, false);
                } else if (stateTimer >= 2) {
                    if ((stateTimer % 2) == 0) {
                        paintCombatants(g, true, false);
                    }
                }
                paintCombatants(g, false, true);
                if (stateTimer == 1) {
                    for (int n = 0; n < burstCount; ++n) {
                        // rayExtents holds percentages along the vector rayVectors[n], measured
                        // from (80, 20). The line runs from the first to the second percentage.
                        // Green and blue both equal 127*a/100 + 127*b/100, e.g. a=40, b=100 gives
                        // 50 + 127 = 177, so longer spans look paler.
                        g.setColor(0xff, 127 * rayExtents[n][0] / 100 + 127 * rayExtents[n][1] / 100, 127 * rayExtents[n][0] / 100 + 127 * rayExtents[n][1] / 100);
                        g.drawLine(originX + 80 + rayVectors[n][0] * rayExtents[n][0] / 100, originY + 20 + rayVectors[n][1] * rayExtents[n][0] / 100, originX + 80 + rayVectors[n][0] * rayExtents[n][1] / 100, originY + 20 + rayVectors[n][1] * rayExtents[n][1] / 100);
                    }
                } else if (stateTimer == 2) {
                    // activeIndex is burstCount only while burstCount is at most battleSpellLevel;
                    // otherwise it falls to 0, not to battleSpellLevel. burstFrames has 10 entries, so
                    // battleSpellLevel must stay at or below 9.
                    activeIndex = 0;
                    if (burstCount <= battleSpellLevel) {
                        activeIndex = burstCount;
                    }
                    for (int i = 0; i < 1 + activeIndex; i++) {
                        // A burst shows sprites 20 to 22 and then stays hidden. Its frame still
                        // advances every paint, so the counter only grows.
                        if (burstFrames[i] < 3) {
                            g.drawImage(sprites[20 + burstFrames[i]], originX + 75 + burstOffsets[i][0], originY + 15 + burstOffsets[i][1], 20);
                        }
                        burstFrames[i] += 1;
                    }
                    // burstCount grows one per frame but is capped at battleSpellLevel, so the burst
                    // count stops rising.
                    burstCount += 1;
                    if (burstCount > battleSpellLevel) burstCount -= 1;
                }
            }
            break;
            case 2: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + starIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                if (stateTimer < 2) {
                    paintCombatants(g, true, false);
                } else if (stateTimer >= 2) {
                    if ((stateTimer % 2) == 0) {
                        paintCombatants(g, true, false);
                    }
                }
                paintCombatants(g, false, true);
                if (stateTimer == 1) {
                    for (int n = 0; n < 1 + fallCount; ++n) {
                        g.drawImage(sprites[23], originX + waterShotLayouts[fallCount][n][0] + fallPositions[n][0], originY + waterShotLayouts[fallCount][n][1] + fallPositions[n][1], 20);
                    }
                }
            }
            break;
            case 3: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + starIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                if (stateTimer >= 2) {
                    if ((stateTimer % 2) == 0) {
                        paintCombatants(g, true, false);
                    }
                } else if (stateTimer < 2) {
                    paintCombatants(g, true, false);
                }
                paintCombatants(g, false, true);
                if (stateTimer == 1) {
                    activeIndex = 0;
                    // Same clamp shape as case 1: castLimit is used only while castCount is at
                    // most castLimit, otherwise 0. leafOffsets has 5 rows and leafSparkOffsets 10, so
                    // castLimit must stay at or below 4.
                    if (castCount <= castLimit) {
                        activeIndex = castLimit;
                    }
                    for (int i = 0; i < 1 + activeIndex; i++) {
                        g.drawImage(sprites[24 + leafFrames[i]], originX + 120 + leafOffsets[i][0], originY + 45 + leafOffsets[i][1], 20);
                        // Each power sprite owns two leafSparkOffsets rows, 2i and 2i+1, one for each
                        // sprite 26 drawn beside it.
                        g.drawImage(sprites[26], originX + 120 + leafOffsets[i][0] + leafSparkOffsets[i + i][0], originY + 45 + leafOffsets[i][1] + leafSparkOffsets[i + i][1], 20);
                        g.drawImage(sprites[26], originX + 120 + leafOffsets[i][0] + leafSparkOffsets[i + (i + 1)][0], originY + 45 + leafOffsets[i][1] + leafSparkOffsets[i + (i + 1)][1], 20);
                    }
                }
            }
            break;
            case 4: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + starIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[27], originX + 22, originY + 48 + swordRiseY, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                g.drawImage(sprites[58], originX + 25, originY + 45, 20);
                g.drawImage(sprites[1 + animFrame], originX + 30, originY + 37, 20);
                if ((stateTimer % 2) == 0) {
                    paintCombatants(g, true, false);
                }
                // The test holds while rayVectors[0][1] > -35. The lines appear only after
                // swordRiseY has passed -80, i.e. once sprite 27 has risen high enough.
                if (50 + rayVectors[0][1] > 15) {
                    if (swordRiseY < -80) {
                        for (int i = 0; i < 1 + battleSpellLevel; i++) {
                            g.setColor(0xFFFFFF);
                            g.drawLine(originX + 80, originY + 0, originX + 110 + i + rayVectors[0][0], originY + (50 + i) + rayVectors[0][1]);
                        }
                    }
                } else {
                    for (int i = 0; i < 1 + burstCount; i++) {
                        if (burstFrames[i] < 3) {
                            g.drawImage(sprites[20 + burstFrames[i]], originX + 97 - i * 10, originY + 38 - i * 5, 20);
                        }
                        burstFrames[i] += 1;
                    }
                    // burstCount is capped at 4 here, so at most 5 burstFrames entries are
                    // touched.
                    if (burstCount < 4) {
                        burstCount += 1;
                    }
                }
            }
            break;
            case 5: {
                for (int n = 0; n < 4; ++n) {
                    for (int n2 = 0; n2 < 6; ++n2) {
                        g.drawImage(sprites[41 + starIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
                    }
                }
                g.drawImage(sprites[59], originX + 0, originY + 0, 20);
                g.drawImage(sprites[60], originX + 0, originY + 51, 20);
                if (stateTimer < 2) {
                    paintCombatants(g, true, false);
                } else if (stateTimer >= 2) {
                    if ((stateTimer % 2) == 0) {
                        paintCombatants(g, true, false);
                    }
                }
                paintCombatants(g, false, true);
                if (stateTimer == 1) {
                    for (int i = 0; i < 1 + spawnCount; i++) {
                        // A negative x in meteorOffsets selects the moving sprite 28 with the cell
                        // offset. Otherwise the fixed burst plays through impactFrames until it
                        // reaches 3.
                        if (meteorOffsets[i][0] < 0) {
                            g.drawImage(sprites[0 + 28], originX + 70 + impactOffsets[i][0] + meteorOffsets[i][0], originY + 20 + impactOffsets[i][1] + meteorOffsets[i][1], 20);
                        } else if (impactFrames[i] < 3) {
                            g.drawImage(sprites[20 + impactFrames[i]], originX + 70 + impactOffsets[i][0], originY + 20 + impactOffsets[i][1], 20);
                            impactFrames[i] += 1;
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
     * Draws the enemy and/or the hero. The enemy sprite depends on encounterKind: 36 for 3, 38 for 4, 91 +
     * starIndex for 2, otherwise 29 + enemyStats[4].
     */
    void paintCombatants(Graphics g, boolean drawEnemy, boolean drawHero) {
        if (drawEnemy) {
            if (encounterKind == 3) {
                g.drawImage(sprites[36], originX + 70, originY + 15, 20);
            } else if (encounterKind == 4) {
                g.drawImage(sprites[38], originX + 72, originY + 5, 20);
            } else if (encounterKind == 2) {
                g.drawImage(sprites[91 + starIndex], originX + 62, originY + 10, 20);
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
    void paintBattlePanel(Graphics g) {
        for (int n = 0; n < 4; ++n) {
            for (int n2 = 0; n2 < 6; ++n2) {
                g.drawImage(sprites[41 + starIndex], originX + 15 + n2 * 16, originY + 20 + n * 16, 20);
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
        g.drawImage(sprites[wallTileBase], originX + 15, originY + 37, 20);
        g.drawImage(sprites[wallTileBase], originX + 95, originY + 32, 20);
        g.drawImage(sprites[wallTileBase], originX + 65, originY + 43, 20);
    }

    /**
     * Rolls a new enemy for the current encounterKind, day, floorIndex and starIndex, fills enemyStats
     * and queues the fight's music.
     */
    void initEnemy() {
        enemyDefeated = false;
        // The unsigned shift clears the sign bit, so the remainder is always 0 to 6. In other
        // modes enemyKind keeps its previous value.
        if (encounterKind == 0) enemyKind = (random.nextInt() >>> 1) % 7;
        if (starsCleared < 7) {
            enemyStats[0] = 50 + 20 * floorIndex + 40 * starIndex;
            // Integer math truncates at each step: /100, then /3, then the multiply. E.g.
            // floorIndex 1, starIndex 2, stageConfigs value 30: base 150, 150*30/100 = 45, /3 =
            // 15, *3 = 45, so HP is 195.
            enemyStats[0] = enemyStats[0] + enemyStats[0] * stageConfigs[enemyKind][0] / 100 / 3 * (starIndex + floorIndex);
            enemyStats[1] = 10 + 5 * floorIndex + 10 * starIndex;
            enemyStats[2] = 10 + 5 * floorIndex + 10 * starIndex;
        } else {
            // From day 7 on, the tier is fixed at 6 plus a third of starIndex instead of
            // starIndex itself.
            enemyStats[0] = 50 + 20 * floorIndex + 40 * (6 + starIndex / 3);
            enemyStats[0] = enemyStats[0] + enemyStats[0] * stageConfigs[enemyKind][0] / 100 / 3 * (6 + starIndex / 3 + floorIndex);
            enemyStats[1] = 10 + 5 * floorIndex + 10 * (6 + starIndex / 3);
            enemyStats[2] = 10 + 5 * floorIndex + 10 * (6 + starIndex / 3);
        }
        // In modes 2 and 4 the element follows starIndex, except 6, which draws a random 0 to 4.
        // Other modes draw 0 to 5, so a random roll never yields 6.
        if (encounterKind == 2 || encounterKind == 4) {
            if (starIndex == 6) {
                enemyStats[3] = (random.nextInt() >>> 1) % 5;
            } else enemyStats[3] = starIndex;
        } else enemyStats[3] = (random.nextInt() >>> 1) % 6;
        enemyStats[4] = enemyKind;
        // enemyStats[5] picks the professionNames row: 0 in modes 3 and 4, starIndex in encounterKind 2,
        // otherwise floorIndex / 2.
        if (encounterKind == 3 || encounterKind == 4) {
            if (encounterKind == 4) queueMusic(4, -1, 0);
            if (encounterKind == 3) queueMusic(2, -1, 0);
            enemyStats[5] = 0;
        } else if (encounterKind == 2) {
            queueMusic(3, -1, 0);
            enemyStats[5] = starIndex;
        } else {
            queueMusic(2, -1, 0);
            enemyStats[5] = floorIndex / 2;
        }
    }

    /**
     * A spell of level n costs 1 + 3n MP. Without that much MP nothing is taken.
     */
    boolean trySpendMana(int n) {
        if (playerStats[3] < 1 + 3 * n) {
            return false;
        }
        playerStats[3] -= 1 + 3 * n;
        return true;
    }

    /**
     * A moon spell of level n restores 30 + 30n HP, up to the maximum in playerStats[2].
     */
    void healHp(int n) {
        playerStats[1] += 30 + 30 * n;
        if (playerStats[1] > playerStats[2]) {
            playerStats[1] = playerStats[2];
        }
    }

    /**
     * The chosen spell hits for its attack power, 30 + 30 × battleSpellLevel, plus the caster's 魔力
     * (playerStats[5]) less the enemy's defence (enemyStats[2]), at least 1. The element after the
     * enemy's own (土 wrapping to 火) is its weakness and hits twice as hard; its own element does
     * nothing.
     */
    void playerAttack() {
        int weakness = enemyStats[3] + 1;
        if (weakness == 6) {
            weakness = 1;
        }
        damage = Math.max(1, 30 + battleSpellLevel * 30 + playerStats[5] - enemyStats[2]);
        if (battleElement == weakness) {
            damage *= 2;
        } else if (battleElement == enemyStats[3]) {
            damage = 0;
        }
        enemyStats[0] = Math.max(0, enemyStats[0] - damage);
        enemyDefeated = enemyStats[0] == 0;
    }

    /**
     * The enemy hits for its attack (enemyStats[1]) plus up to as much again, less half the
     * player's 活力 (playerStats[6]), at least 1; half as hard again on the star of today's
     * weekday.
     */
    void enemyAttack() {
        damage = Math.max(1, enemyStats[1] + (random.nextInt() >>> 1) % (enemyStats[1] + 1) - playerStats[6] / 2);
        if (starIndex == weekday) {
            damage += damage / 2;
        }
        playerStats[1] = Math.max(0, playerStats[1] - damage);
        playerDefeated = playerStats[1] == 0;
    }

    /**
     * After a won fight: a beaten teacher (encounterKind 1) leaves the stairs down where it stood, and a
     * passed final exam (encounterKind 2) moves the calendar on a day.
     */
    void applyBattleWin() {
        if (encounterKind == 1) {
            board[viewRow + playerY / 16][viewCol + playerX / 16] = 71;
        } else if (encounterKind == 2) {
            starsCleared++;
        }
    }

    /**
     * Clears what one fight leaves set: the defeat flag and the encounter count.
     */
    void resetRound() {
        playerDefeated = false;
        stepsSinceBattle = 0;
    }
    }
