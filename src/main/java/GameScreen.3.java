import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//主菜单、片头动画与存档读写
public class GameScreen extends Screen {
    private int dirtyFlags;

    Image background;
    private Image[] sprites;
    private Command[] commands;
    static int nextScreen;
    private int screenWidth;
    private int bottomY; //底部坐标
    private int originX;
    private int originY;

    private int lineHeight; //字体高度

    /**
     * Header in record 1: bytes 0-3 are 'R','I','C','A', byte 4 must be 9, and byte 8 is 1 when a
     * save exists.
     */
    private byte[] saveData; //存档头，9字节
    private int pendingSlot0;
    private int pendingParam;
    private int counter2;

    private int pendingAction;
    private int delayTimer;

    private int[] counters;

    private int health;

    private static int screenState;
    private static int fadeRed;
    private static int encounterBlocked;
    private static int animTick2;
    private static int colorRed;
    private static int choiceIndex;
    private static int lastDayIndex = 6;
    private static int day;
    private static int bonusCount;
    private static int acceptedState;

    private static boolean autoReturn = true;
    private static int phase = 0;
    private static int attackBonus;
    private static int direction = 0;
    private static int baseTile = 0;
    private static int cameraX;
    private static int cameraY;
    private static int columnIndex;
    private static int cursorY;
    private static int colPos;
    private static int cellX;
    private static int bonusPoints;
    private static int rankIndex = 0;

    private static int[][] enemyRects = new int[10][2];
    private static int maxHealth = 100, maxPower = 100;
    private static int[][] fallPositions = new int[5][2];
    private static int[][] basePositions = new int[10][2];
    private static boolean autoRefresh = true;
    private static boolean isSaving;
    /**
     * Saved as ints, so these keep their full range.
     */
    private static int[] playerStats = {1, 50, 50, 30, 30, 30, 15, 0};
    private static int[][] menuLayout = {
            {34, 32, 0, 32}, {35, 50, 0, 50}, {45, 45, 0, 45}, {37, 35, 0, 35}, {30, 39, 0, 39},
            {37, 43, 0, 43}, {34, 42, 0, 42}, {41, 35, 0, 35}, {37, 48, 0, 48}
    };

    private static final int[] difficultyBase = {3, 0, 6, 9, 0, 6, 0};
    String[] menuItems = { "新游戏",  "读记录", "帮助"};
    static final String[] loadingTexts = { "  读取中.... ", "(C) Example Soft"};

    private Image bannerImage;
    Image copyrightImage;
    private static final int[][] directions = {
            {0, -1}, {-1, 0}, {1, 0}, {0, 1}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}
    };
    boolean inMenu = false;
    int returnScreen = 0;
    int subScreen = 0;

    /**
     * Saved one byte per cell, so each cell must fit -128 to 127.
     */
    static private int[][] board = new int[30][30];

    void updateIntro()							/** Updates the game course intro */
    {
        dirtyFlags = 117440512;
        if(encounterBlocked == 0)
        {
            // Stage 0 scrolls the story: animTick2 climbs by 2 and colorRed picks page 0, 1 or 2
            // over 150-250, 250-350 and 350-450. At exactly 250 or 350 no range matches, so the
            // previous page stays.
            animTick2 += 2;
            if(animTick2>150 && animTick2<250)
                colorRed = 0;
            else if(animTick2>250 && animTick2<350)
                colorRed = 1;
            else if(animTick2>350 && animTick2<450)
                colorRed = 2;
            if(animTick2>450)
            {
                colorRed = 0;
                animTick2 = 0;
                encounterBlocked = 1;
            }
        }
        // Stages 1 and 3 step fadeRed by 2 every 31 ticks to show the next pair of courseNames.
        // Stage 1 stops when it reaches 22; stage 3 stops at 32 and resets it to 0.
        if(encounterBlocked == 1){
            animTick2 ++;
            if(animTick2 > 30)
            {
                animTick2 = 0;
                fadeRed += 2;
                if(fadeRed > 20)
                {encounterBlocked = 2;animTick2 = 0;}
            }
        }
        // Stage 2 runs the 27-tick wipe drawn in drawIntro.
        if(encounterBlocked == 2){
            animTick2 ++;
            if(animTick2 > 26)
            {
                animTick2 = 0;
                encounterBlocked = 3;
            }
        }
        if(encounterBlocked == 3){
            animTick2 ++;
            if(animTick2 > 30)
            {
                animTick2 = 0;
                fadeRed += 2;
                if(fadeRed > 30)
                {fadeRed = 0;encounterBlocked = 4;}
            }
        }
        if(encounterBlocked == 4){
            animTick2 ++;
            if(animTick2 > 30)
            {
                clearScreen();
                colorRed = 0;
                animTick2 = 0;
                encounterBlocked = 0;
                // fadeRed is already 0 here, so the menu cursor starts on the first item.
                phase = 1;
                screenState = 8;
                nextScreen = 19;
                gameSystem.setSoftKeys(null,null);
                setPendingState(8,-1,0);
            }
        }
        int key = gameSystem.readKey();
        if(key == 16 || key == 5 || gameSystem.softKey == -6)//确认键或左软键：加快文字显示
        {
            gameSystem.softKey = 0;
            if(encounterBlocked == 0)
            {
                // A key press jumps to the next page boundary; past 450 it goes straight to stage
                // 1.
                if(animTick2 < 150)
                    animTick2 = 150;
                else if(animTick2 < 250)
                    animTick2 = 250;
                else if(animTick2 < 350)
                    animTick2 = 350;
                else if(animTick2 < 450)
                    animTick2 = 450;
                else
                {colorRed = 0;animTick2 = 0;encounterBlocked = 1;}
            }
            else if(encounterBlocked == 1)
            {
                animTick2 = 0;
                fadeRed += 2;
                if(fadeRed > 20)
                {encounterBlocked = 2;animTick2 = 0;}
            }
            else if(encounterBlocked == 2)
            {
                animTick2 = 0;
                encounterBlocked = 3;
            }
            else if(encounterBlocked == 3)
            {
                animTick2 = 0;
                fadeRed += 2;
                if(fadeRed > 30)
                {animTick2 = 0;fadeRed = 0;encounterBlocked = 4;
                    // Puts the falling items back on their start rows before the intro ends.
                    for(int i = 0;i < 9;i ++)
                        menuLayout[i][3] = menuLayout[i][1];}
            }
        }
        if(gameSystem.softKey == -7)	//右软键：跳过片头
        {
            gameSystem.softKey = 0;
            setPendingAction(18,1,0);
            clearScreen();
            colorRed = 0;
            // fadeRed doubles as the main menu cursor, so skipping must return it to 0.
            fadeRed = 0;
            animTick2 = 0;
            encounterBlocked = 0;
            dirtyFlags = 117440512;
            nextScreen = 18;
            gameSystem.setSoftKeys(commands[5],commands[8]);

            for(int i = 0;i < 9;i ++)
                menuLayout[i][3] = menuLayout[i][1];
            setPendingState(8,-1,0);
        }
    }
    void drawMainMenu(Graphics g)					/** Draws the main menu*/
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
        // fadeRed is the cursor index 0 to 2, and its y matches the item rows; with lineHeight 12
        // they are 87, 104 and 121.
        g.drawImage(sprites[51], originX+25, originY+87+5*fadeRed+lineHeight*fadeRed, Graphics.TOP | Graphics.LEFT);		//光标
        g.drawImage(sprites[51], originX+80, originY+87+5*fadeRed+lineHeight*fadeRed, Graphics.TOP | Graphics.LEFT);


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
        if(encounterBlocked == 0)
        {
            g.drawImage(sprites[58],originX+60, originY+60,Graphics.TOP | Graphics.HCENTER);
            if(animTick2>15 && animTick2<78)
                g.drawImage(sprites[51],originX+60,originY-15+animTick2,Graphics.TOP | Graphics.HCENTER);

            if(animTick2>90)
            {
                for(int i = 0;i < 9;i ++)
                {
                    // Column 3 is each item's current y and column 1 its start y. Items rise 8
                    // pixels per paint and restart once y is -16 or less. The motion runs inside
                    // the paint, so its speed follows the repaint rate.
                    menuLayout[i][3] -= 8;
                    if(menuLayout[i][3]+20 > 4)
                        g.drawImage(sprites[56],originX+20+menuLayout[i][0], originY+20+menuLayout[i][3],Graphics.TOP | Graphics.LEFT);
                    else
                        menuLayout[i][3] = menuLayout[i][1];
                }
            }
            if(animTick2>120)
            {
                //先画阴影，再画黄色文字
                g.setColor(0);
                // colorRed selects a page of 7 lines, so storyLines needs at least 21 entries;
                // page 1 uses indices 7 to 13. The shadow sits 1 pixel right and down of the
                // yellow text.
                g.drawString(storyLines[0+colorRed*7], originX+61, originY+7+lineHeight*0, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[1+colorRed*7], originX+61, originY+9+lineHeight*1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[2+colorRed*7], originX+61, originY+11+lineHeight*2, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[3+colorRed*7], originX+61, originY+13+lineHeight*3, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[4+colorRed*7], originX+61, originY+15+lineHeight*4, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[5+colorRed*7], originX+61, originY+17+lineHeight*5, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[6+colorRed*7], originX+61, originY+19+lineHeight*6, Graphics.TOP | Graphics.HCENTER);

                g.setColor(0xffff00);
                g.drawString(storyLines[0+colorRed*7], originX+60, originY+6+lineHeight*0, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[1+colorRed*7], originX+60, originY+8+lineHeight*1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[2+colorRed*7], originX+60, originY+10+lineHeight*2, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[3+colorRed*7], originX+60, originY+12+lineHeight*3, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[4+colorRed*7], originX+60, originY+14+lineHeight*4, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[5+colorRed*7], originX+60, originY+16+lineHeight*5, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyLines[6+colorRed*7], originX+60, originY+18+lineHeight*6, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else if(encounterBlocked == 1)
        {
            g.drawImage(sprites[58],originX+60, originY+30,Graphics.TOP | Graphics.HCENTER);
            g.drawImage(sprites[37],originX+85, originY+5,Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[0],originX+10, originY+40,Graphics.TOP | Graphics.LEFT);
            drawFrameBox(g,116,40,0,42,0);
            g.setColor(0xffffff);
            if(fadeRed == 12 || fadeRed == 14)
                g.setColor(0x00ffff);
            // fadeRed reaches 30 in stage 3, so courseNames needs at least 32 entries. The pairs
            // starting at 12 and 14 are highlighted.
            g.drawString(courseNames[fadeRed],originX+5, originY+92, Graphics.TOP | Graphics.LEFT);
            g.drawString(courseNames[fadeRed+1],originX+5, originY+108, Graphics.TOP | Graphics.LEFT);

        }
        else if(encounterBlocked == 2)
        {
            g.drawImage(sprites[58],originX+60, originY+30,Graphics.TOP | Graphics.HCENTER);
            g.drawImage(sprites[37],originX+85, originY+5,Graphics.TOP | Graphics.LEFT);
            g.drawImage(sprites[0],originX+10, originY+40,Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);
            // Four rectangles grow from each edge of the 22x22 area at sprites[37]'s position and
            // cover it completely once animTick2 reaches 22.
            g.fillRect(originX+85,originY+5,animTick2,22);
            g.fillRect(originX+85,originY+5,22,animTick2);
            g.fillRect(originX+85+22-animTick2,originY+5,animTick2,22);
            g.fillRect(originX+85,originY+5+22-animTick2,22,animTick2);
        }
        else if(encounterBlocked == 3)
        {
            g.drawImage(sprites[58],originX+60, originY+30,Graphics.TOP | Graphics.HCENTER);

            g.drawImage(sprites[0],originX+10, originY+40,Graphics.TOP | Graphics.LEFT);
            drawFrameBox(g,116,40,0,42,0);
            g.setColor(0x0000ff);
            g.drawString(courseNames[fadeRed],originX+6, originY+92, Graphics.TOP | Graphics.LEFT);
            g.drawString(courseNames[fadeRed+1],originX+6, originY+108, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x00ffff);
            g.drawString(courseNames[fadeRed],originX+5, originY+92, Graphics.TOP | Graphics.LEFT);
            g.drawString(courseNames[fadeRed+1],originX+5, originY+108, Graphics.TOP | Graphics.LEFT);
        }
        else if(encounterBlocked == 4)
        {
            fillBackground(g,0x00063f);
            g.drawImage(sprites[69],originX+15, originY+15,Graphics.TOP | Graphics.LEFT);
        }
    }
    void handleInput2()
    {

        // Loading runs on the input call after screenState 6 is set, so the loading box has
        // already been drawn once.
        if(screenState == 6)
        {
            loadGame();
            return;
        }
        int key = gameSystem.readKey();
        if(key == 16 || key == 5 || gameSystem.softKey == -6)
        {
            gameSystem.softKey = 0;
            setPendingAction(18,1,0);
            dirtyFlags = 117440512;
            if(screenState == 4){screenState = 0;gameSystem.setSoftKeys(commands[8], null);return;}
            if(fadeRed == 0)          //新游戏
            {
                setPendingState(7,-1,0);
                nextScreen = 8;
                gameSystem.setSoftKeys(commands[0],null);
            }
            else if(fadeRed == 1)      //读记录
            {
                // Without a save flag the not-found box is shown, and the next confirm dismisses
                // it.
                if(saveData[8] == 0){screenState = 4;gameSystem.setSoftKeys(null,null);return;}
                screenState = 6;
                gameSystem.setSoftKeys(null,null);
            }
            else if(fadeRed == 2)      //帮助
            {
                if(screenState == 4 || screenState == 6){
                    return;}
                setPendingAction(18,1,0);
                dirtyFlags = 117440512;
                nextScreen = 27;
                returnScreen = 4;
            }
            // After any confirm the cursor returns to the first item.
            fadeRed = 0;
        }
        if(gameSystem.softKey == -7)
        {
            gameSystem.softKey = 0;
            dirtyFlags = 117440512;
            nextScreen = 26;
            returnScreen = 4;
        }
        if(key == 15 || key == 8)
        {
            if(screenState == 4 || screenState == 6)return;
            setPendingAction(18,1,0);
            dirtyFlags = 117440512;
            // The post-increment wraps the cursor 0→1→2→0; the decrement below wraps 0→2.
            if(fadeRed++ == 2)fadeRed = 0;
        }
        if(key == 12 || key == 2)
        {
            if(screenState == 4 || screenState == 6)return;
            setPendingAction(18,1,0);
            dirtyFlags = 117440512;
            if(fadeRed--==0)fadeRed = 2;
        }
    }
    void drawSoftKeys(Graphics g, String s1, String s2, String s3)
    {
        g.setColor(0xffffff);
        // The bar is lineHeight + 1 high at the bottom, with labels placed left, centre and right.
        g.fillRect(0, bottomY - lineHeight - 1, screenWidth, lineHeight + 1);
        g.setColor(0x000000);
        g.drawString(s1, 1, bottomY - lineHeight, Graphics.TOP | Graphics.LEFT);
        g.drawString(s2, screenWidth/2, bottomY - lineHeight, Graphics.TOP | Graphics.HCENTER);
        g.drawString(s3, screenWidth - 1, bottomY - lineHeight, Graphics.TOP | Graphics.RIGHT);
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
            acceptedState = dataInput1.readByte();
            lastDayIndex = dataInput1.readByte();
            direction = dataInput1.readByte();

            for(int i = 0;i < 8;i ++)
                playerStats[i] = dataInput1.readInt();

            for(int i = 0;i < 6;i ++)
                for(int j = 0;j < 10;j ++)
                    questStates[i][j] = dataInput1.readByte();

            columnIndex = dataInput1.readByte();
            // Only cursorY and colPos are stored, so cameraX and cameraY are rebuilt from them.
            cameraX =cursorY = dataInput1.readByte();
            cameraY =colPos = dataInput1.readByte();
            cellX = dataInput1.readByte();
            bonusPoints = dataInput1.readByte();
            day = dataInput1.readByte();
            maxHealth = dataInput1.readInt();
            maxPower = dataInput1.readInt();
            autoRefresh = dataInput1.readBoolean();
            autoReturn = dataInput1.readBoolean();
            choiceIndex = dataInput1.readByte();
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
        animTick2 =0;
        GameUtil.setLevel(0,maxHealth);
        GameUtil.setLevel(1,maxPower);

        gameSystem.resetInput();
        dirtyFlags = 117440512;
        // autoReturn, restored from the save, chooses which screen play resumes on.
        if(autoReturn)
        {
            setPendingState(8,-1,0);
            nextScreen = 18;
            gameSystem.setSoftKeys(commands[5],commands[8]);
        }
        else
        {
            setPendingState(5,-1,0);
            // choiceIndex comes from the save and must be 0 to 6 to index difficultyBase. For
            // example, choiceIndex 2 gives 3 + 6 = 9.
            baseTile = 3 + difficultyBase[choiceIndex];
            nextScreen = 10;
            gameSystem.setSoftKeys(commands[1],commands[8]);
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
            dataOutput.writeByte(acceptedState);
            dataOutput.writeByte(lastDayIndex);
            dataOutput.writeByte(direction);

            for(int i = 0;i < 8;i ++)
                dataOutput.writeInt(playerStats[i]);

            for(int i = 0;i < 6;i ++)
                for(int j = 0;j < 10;j ++)
                    dataOutput.writeByte(questStates[i][j]);

            dataOutput.writeByte(columnIndex);
            dataOutput.writeByte(cursorY);
            dataOutput.writeByte(colPos);
            dataOutput.writeByte(cellX);
            dataOutput.writeByte(bonusPoints);
            dataOutput.writeByte(day);
            dataOutput.writeInt(maxHealth);
            dataOutput.writeInt(maxPower);
            dataOutput.writeBoolean(autoRefresh);
            dataOutput.writeBoolean(autoReturn);
            dataOutput.writeByte(choiceIndex);
            dataOutput.writeByte(bonusCount);
            for(int i = 0;i < 30;i ++)
                for(int j = 0;j < 30;j ++)
                    dataOutput.writeByte(board[i][j]);
            dataOutput.writeByte(rankIndex);
            dataOutput.flush();

            //标记已有存档
            if(saveData[8] == 0)
                saveData[8] = 1;

            Thread.sleep(500);
            // Record 1 holds the 9-byte header, so while only it exists addRecord gets id 2. Once
            // two records exist, the save overwrites record 2.
            if(loadedStore.getNumRecords() == 2)
                loadedStore.setRecord(2,byteArray.toByteArray(), 0, byteArray.size());
            else
                loadedStore.addRecord(byteArray.toByteArray(), 0, byteArray.size());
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
        isSaving = true;
        encounterBlocked = 2;
        screenState = 7;
        dirtyFlags = 117440512;
        // Forces one paint with screenState 7 and isSaving set, then holds it for one second on
        // this thread before the states are restored.
        gameSystem.repaintNow();
        try{Thread.sleep(1000);}catch(Exception _ex){}
        encounterBlocked = 0;
        isSaving = false;
        screenState = 0;
        counters[0] = 0;
        animTick2 = 0;
        gameSystem.resetInput();
        dirtyFlags = 117440512;
        if(autoReturn)
        {
            nextScreen = 18;
            gameSystem.setSoftKeys(commands[5],commands[8]);
        }
        else
        {
            nextScreen = 12;
            gameSystem.setSoftKeys(commands[5],commands[2]);
        }
    }

    /**
     * Sets the pending state, unless an already pending one has a delay that is not smaller
     */
    void setPendingState(int targetScreen, int action, int delay)
    {
        // A negative pendingSlot0 means nothing is pending, so any request is taken. Otherwise the
        // new one wins only with a strictly larger delay, so equal delays keep the first.
        if(pendingSlot0 >= 0)
        {
            if(this.counter2<delay)
            {
                this.pendingSlot0=targetScreen;
                pendingParam=action;
                this.counter2=delay;
            }
        }
        else
        {
            this.pendingSlot0=targetScreen;
            pendingParam=action;
            this.counter2=delay;
        }
    }
    void setPendingAction(int action, int state, int delay)
    {
        // Same rule as setPendingState: a negative pendingAction means empty, otherwise only a
        // strictly larger delay replaces it. The state argument goes into health.
        if(pendingAction >= 0)
        {
            if(delayTimer<delay)
            {
                this.pendingAction=action;
                this.health=state;
                delayTimer=delay;
            }
        }
        else
        {
            this.pendingAction=action;
            this.health=state;
            delayTimer=delay;
        }
    }
    void clearScreen(){
        GameUtil.setMode(0);
    }
    void startNewGame()
    {
        gameSystem.resetInput();

        writeSaveHeader();

        dirtyFlags = 117440512;
        nextScreen = 4;
        // With a save present the cursor starts on the read option.
        if(saveData[8] == 1)
            fadeRed = 1;
        gameSystem.setSoftKeys(commands[8], null);
    }
    void verifySave()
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

            // These skips cover 101 bytes (3 + 32 + 60 + 6) to reach maxHealth, and each must
            // follow the layout in saveGame. Without a save, maxHealth and maxPower keep their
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
            maxHealth = dataInput2.readInt();
            maxPower = dataInput2.readInt();
            autoRefresh = dataInput2.readBoolean();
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
        GameUtil.setLevel(0,maxHealth);
        GameUtil.setLevel(1,maxPower);
    }
}
