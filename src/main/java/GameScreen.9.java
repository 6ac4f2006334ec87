import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static fields below are shared by every GameScreen instance, so menu cursors, popup states
 * and player stats persist when the screen is recreated.
 */
public class GameScreen extends Screen
{
  int counter;
  Image background;
  static final int commandTypes[] = {
     1, 1, 1, 2, 2, 1, 2, 2, 1, 2 };
  static int nextScreen=0;
  private int dirtyFlags;
  private int originX;
  private int originY;
  private int charWidth;
  private int lineHeight;
  private Image[] sprites;
  private AnimFrame[] effects;
  
  private Command[] commands;
  private int counter2;
  private int delayTimer;
  
  static final String[] loadingTexts = {
     "  \u8bfb\u53d6\u4e2d.... ", "(C) Example Games" };
  private static int fadeRed;
  private static int confirmChoice;
  private static int encounterBlocked;
  private static int screenState;
  private static int animTick2;
  private static int spellPage;
  private static boolean autoReturn;
  private static int unusedValue;
  private static int attackBonus;
  private static int phase;
  private static int[] playerStats;
  private static int rankIndex;
  private static int[][] basePositions;
  private static int[][] cellBuffer;
  private static int delayTicks;
  private static boolean isSaving;

  private static boolean healSucceeded;
  
  /**
   * Starting values. playerStats[0] starts at 1, so the paintStats experience figure starts at 15
   * - playerStats[7] = 15.
   */
  static 
  {
    fadeRed = 0;
    confirmChoice = 0;
    encounterBlocked = 0;
    screenState = 0;
    animTick2 = 0;
    autoReturn = true;
    unusedValue = 0;
    attackBonus = 0;
    phase = 0;
    playerStats = (new int[] {
       1, 50, 50, 30, 30, 30, 15, 0
   });
    rankIndex = 0;
    basePositions = new int[10][2];
    cellBuffer = new int[10][2];
    delayTicks = 0;
    healSucceeded = false;
    
  }
  
  
  /*********************************************************************************************************/
  /* SPELL */
  /*********************************************************************************************************/
    void handleSpellInput()
  {
    int keyCode = gameSystem.readKey();
    // softKey is reset to 0 once handled so the same press is not acted on again on the next call.
    if(gameSystem.softKey==-6)
    {
      gameSystem.softKey=0;
      dirtyFlags = 0x7000000;
      // States 16 and 10 are result popups. While one is showing, the left soft key only closes it
      // and restores the soft command.
      if(screenState==16)
      {
        setPendingAction(18,1,0);
        screenState= 0;
        gameSystem.setCommands(commands[2],null);
        return;
      }
      if(screenState==10)
      {
        setPendingAction(18,1,0);
        healSucceeded = false;
        screenState= 0;
        gameSystem.setCommands(commands[2],null);
        return;
      }
     
      // A spell is usable only when it is known (questStates >= 0) and playerStats[0] >= index *
      // 3. For example, index 3 needs at least 9.
      if(questStates[0][confirmChoice]>=0&&playerStats[0]>=confirmChoice*3)
      {
      setPendingAction(18, 1, 0);
      screenState = 10;
      // healSucceeded keeps trySpendMana's result, so paint can pick between the two popup-10
      // messages.
      if(trySpendMana(confirmChoice))
      {
        healSucceeded = true;
        healHp(confirmChoice);
      }else
        healSucceeded = false;
      }
      else
      {
        setPendingAction(18, 1, 0);
        screenState = 16;
      }
      // Both soft commands are hidden while a popup is up. Closing the popup puts commands[2]
      // back.
      gameSystem.setCommands(null, null);
    }
      if(gameSystem.softKey == -7)
    {
      gameSystem.softKey = 0;
      // The right soft key is ignored during a popup. Otherwise it resets the cursor and page, so
      // reopening the list starts at spell 0.
      if(screenState!=10&&screenState!=16)
      {
        spellPage = 0;
        confirmChoice = 0;
        animTick2 = 0;
        dirtyFlags = 0x7000000;
        setPendingAction(18, 1, 0);
        nextScreen = 12;
        gameSystem.setCommands(commands[2], commands[5]);
      }
    }
    if(keyCode == 12 || keyCode == 2)
    {
      if(screenState!=10&&screenState!=16)
      {
      dirtyFlags = 0x7000000;
      setPendingAction(18, 1, 0);
      if(confirmChoice > 0)
      {
        confirmChoice--;
        // Moving up from index 5 to 4 returns to page 0. Index 0 is the top stop.
        if(confirmChoice < 5)
          spellPage = 0;
      }
    }
    }
    if(keyCode == 15 || keyCode == 8)
    {
      if(screenState!=10&&screenState!=16)
      {
        dirtyFlags = 0x7000000;
      setPendingAction(18, 1, 0);
      if(confirmChoice < 9)
      {
        confirmChoice++;
        // Moving down from index 4 to 5 flips to page 1. Index 9 is the bottom stop.
        if(confirmChoice > 4)
          spellPage = 1;
      }
      }
    }   
  }

  /**
   * Rows 0 and 1 show HP and MP. Spell i of the page goes on row i + 2 at y = originY + 5 + row +
   * lineHeight * row. With lineHeight 12, i = 0 gives originY + 31. Anchors: 20 is TOP|LEFT, 0x11
   * is TOP|HCENTER.
   */
  void paintElementList(Graphics graphics)
  {
    fillBackground(graphics, 0);
    drawFrameBox(graphics, 116, 124, 0, 0, 0);
    // One of two sprites is drawn, chosen by which page confirmChoice falls on.
    if (confirmChoice > 4)
    {
      graphics.drawImage(sprites[18], originX + 103, originY + 20, 20);
    }
    if (confirmChoice < 5)
    {
      graphics.drawImage(sprites[15], originX + 103, originY + 20, 20);
    }
    graphics.setColor(0xffff);
    // HP and MP
    graphics.drawString("\u547d ", originX + 30, originY + 5 + lineHeight * 0, 20);
    graphics.drawString((new StringBuffer()).append(playerStats[1]).append("/").append(playerStats[2]).toString(), originX + 30 + charWidth * 3, originY + 5 + lineHeight * 0, 20);
    graphics.drawString("\u9b54 ", originX + 30, originY + 6 + lineHeight * 1, 20);
    graphics.drawString(
                        (new StringBuffer()).append(playerStats[3]).append("/").append(playerStats[4]).toString(), originX + 30 + charWidth * 3, originY + 6 + lineHeight * 1, 20);
    for(int i = 0; i < 5; i++)
    {
      graphics.setColor(0x808080);
      if(questStates[0][i + spellPage * 5] == -1)
      {
        graphics.drawString("\u672a\u77E5", originX + 60, originY + (5 + (i + 2) * 1) + lineHeight * (i + 2), 0x11);
        continue;
      }
      if(questStates[0][i + spellPage * 5] >= 0)
      {
        graphics.drawString(spellNamesByElement[0][i + spellPage * 5], originX + 10, originY + (5 + (i + 2) * 1) + lineHeight * (i + 2), 20);
        graphics.drawString("\u9b54 ", originX + 80, originY + (5 + (i + 2) * 1) + lineHeight * (i + 2), 20);
        // The displayed cost is 1 + index * 3, so index 4 shows 13.
        graphics.drawString(new StringBuffer().append(1+(i+spellPage*5)*3).append("").toString(), originX + 80 + charWidth * 3, originY + (5 + (i + 2) * 1) + lineHeight * (i + 2), 20);
      }
    }
    // The selected row is drawn again in white over its gray copy. It uses the same position
    // formula as the loop.
    graphics.setColor(0xffffff);
    if(questStates[0][confirmChoice] == -1)
    {
      graphics.drawString("\u672a\u77E5", originX + 60, originY + (5 + ((confirmChoice - spellPage * 5) + 2) * 1) + lineHeight * ((confirmChoice - spellPage * 5) + 2), 0x11);
    }else
    {
      graphics.drawString(spellNamesByElement[0][confirmChoice], originX + 10, originY + (5 + ((confirmChoice - spellPage * 5) + 2) * 1) + lineHeight * ((confirmChoice - spellPage * 5) + 2), 20);
      graphics.drawString("\u9b54 ", originX + 80, originY + (5 + ((confirmChoice - spellPage * 5) + 2) * 1) + lineHeight * ((confirmChoice - spellPage * 5) + 2), 20); 
      graphics.drawString(new StringBuffer().append(1+(confirmChoice)*3).append("").toString(), originX + 80 + charWidth * 3, originY + (5 + ((confirmChoice - spellPage * 5) + 2) * 1) + lineHeight * ((confirmChoice - spellPage * 5) + 2), 20);     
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
   * The right soft key leaves to screen 18 or screen 12, depending on autoReturn.
   */
  void handleConfirmInput()
  {
    gameSystem.readKey();
    if (gameSystem.softKey == -7)
    {
      gameSystem.softKey = 0;
      dirtyFlags = 0x7000000;
      if (autoReturn)
      {
        setPendingAction(18, 1, 0);
        nextScreen = 18;
        gameSystem.setCommands(commands[5], commands[8]);
      } else
      {
        setPendingAction(18, 1, 0);
        nextScreen = 12;
        gameSystem.setCommands(commands[2], commands[5]);
      }
    }    
  }

  /**
   * Values use anchor 24 (TOP|RIGHT), so numbers right-align at originX + 100.
   */
  void paintStats(Graphics graphics)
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
    graphics.drawString((new StringBuffer()).append(playerStats[0]).append("").toString(), originX + 100, originY + 7 + lineHeight * 1, 24);
    graphics.drawString("\u547D", originX + 10, originY + 8 + lineHeight * 2, 20);
    graphics.drawString(
                        (new StringBuffer()).append(playerStats[1]).append("/").append(playerStats[2]).toString(), originX + 100, originY + 8 + lineHeight * 2, 24);
    graphics.drawString("\u9B54", originX + 10, originY + 9 + lineHeight * 3, 20);
    graphics.drawString(
                        (new StringBuffer()).append(playerStats[3]).append("/").append(playerStats[4]).
                        toString(), originX + 100, originY + 9 + lineHeight * 3, 24);
    graphics.drawString("\u9B54\u529B", originX + 10, originY + 10 + lineHeight * 4, 20);
    graphics.drawString((new StringBuffer()).append(playerStats[5]).append("").toString(), originX + 100, originY + 10 + lineHeight * 4, 24);
    graphics.drawString("\u6D3B\u529B", originX + 10, originY + 11 + lineHeight * 5, 20);
    graphics.drawString((new StringBuffer()).append(playerStats[6]).append("").toString(), originX + 100, originY + 11 + lineHeight * 5, 24);
    graphics.drawString("\u5347\u7EA7\u7ECF\u9A8C", originX + 10, originY + 12 + lineHeight * 6, 20);
    // Shown value is 15 + (L - 1) * 15 * L - playerStats[7], where L = playerStats[0]. L = 2 gives
    // 45 - playerStats[7]. L = 3 gives 105 - playerStats[7].
    graphics.drawString((new StringBuffer()).append(15 + (playerStats[0] - 1) * 15 * playerStats[0] - playerStats[7]).append("").toString(), originX + 100, originY + 12 + lineHeight * 6, 24);
  }
 
  /**
   * Main menu input. fadeRed is the menu cursor, 0..4. Popups use screenState: 15 is a
   * three-option submenu, 83 and 7 are yes/no prompts. encounterBlocked has two meanings. In state
   * 15 it marks a result message (1 or 2). In state 7, 1 means the save prompt is asking and 2
   * means a save is pending.
   */
  void handleSaveInput()
  {
   // This branch is reached on the call after Yes was confirmed in the save prompt. All three
   // fields are reset before saveGame so the save runs only once.
   if(screenState==7&&encounterBlocked==2)
    {
     confirmChoice = 0;
     encounterBlocked = 0;
     screenState= 0;
     saveGame();
     return;
   }
   else
   {
   int keyCode = gameSystem.readKey();
   if(gameSystem.softKey == -6||keyCode == 5||keyCode==16)
   {
      gameSystem.softKey = 0;
      dirtyFlags = 0x7000000;
      setPendingAction(18,1,0);
      // Yes (confirmChoice 0) leaves via screen 19. No closes the prompt.
      if(screenState==83)
      {
          fadeRed = 0;
          if(confirmChoice==0)
          {
            clearScreen();
              phase = 1;
              screenState= 10;
              nextScreen = 19;
              gameSystem.setCommands(null, null);
          } 
          else
          {
              confirmChoice = 0;
              screenState= 0;
              gameSystem.setCommands(commands[2],commands[5]);
          }
          return;
      }
      if(screenState==15)
      {
          if(confirmChoice==0)
          {
             screenState= 0;
             nextScreen = 15;
              gameSystem.setCommands(commands[2],null);
          }
          else if(confirmChoice==1)
          {
             screenState= 0;
              confirmChoice = 0;
             nextScreen = 16;
              gameSystem.setCommands(commands[2],null);
          }
          else if(confirmChoice==2)
          {
            gameSystem.setCommands(null, null);
            if(encounterBlocked>0)
            {
                encounterBlocked = 0;
                confirmChoice = 0;
                screenState= 0;
              gameSystem.setCommands(commands[2], commands[5]);
              return;
            }
            if(attackBonus>0)
            {
              encounterBlocked = 1;
              attackBonus--;
              playerStats[1] = playerStats[2];
              playerStats[3] = playerStats[4];
            }else
              encounterBlocked = 2;
          }
		return;
      }
      if(fadeRed==0)
      {
        nextScreen = 13;
        gameSystem.setCommands(commands[2], null);
      } else if(fadeRed==1)
      {
        confirmChoice = 0;
        screenState= 15;
        gameSystem.setCommands(commands[2], null);
      } else if(fadeRed==2)
      {
        // Both yes/no prompts open with No (confirmChoice 1) selected.
        confirmChoice = 1;
        screenState= 83;
        gameSystem.setCommands(null, null);
      } else if(fadeRed==3)
      {
        nextScreen = 25;
        delayTicks = 12;
        gameSystem.setCommands(commands[2],null);
      }else if(fadeRed==4)
      {
        // A confirm press in the save prompt with Yes selected sets encounterBlocked to 2. That
        // makes the next call save and also shows the in-progress text.
        if(encounterBlocked==1)
        {
          if(confirmChoice==0)
            encounterBlocked = 2;
          else
          {
              encounterBlocked = 0;
              confirmChoice = 0;
              screenState= 0;
              gameSystem.setCommands(commands[2], commands[5]);
          }
          return;
        }else if(encounterBlocked!=1)
        {
          confirmChoice=1;
          encounterBlocked = 1;
          screenState=7;
          gameSystem.setCommands(null, null);
        }
      }
   }
    // Up and down are ignored in yes/no prompts. In state 15 they move the submenu cursor (0..2)
    // only while no result message is showing, and they never fall through to move fadeRed.
    if(keyCode == 12 || keyCode == 2)
    {
      if(screenState==83||screenState==7)
        return;
      dirtyFlags = 0x7000000;
      if(screenState==15&&encounterBlocked==0)
      {
	     setPendingAction(18,1,0);
         if(confirmChoice > 0)
            confirmChoice--;
		   return;
      }else if(screenState==15&&encounterBlocked!=0)
        return;
        
      if(fadeRed>0)
        fadeRed--;
    	setPendingAction(18,1,0);
    }
    if(keyCode == 15 || keyCode == 8)
    {
      if(screenState==83||screenState==7)
        return; 
      dirtyFlags = 0x7000000;
      if(screenState==15&&encounterBlocked==0)
      {
	     setPendingAction(18,1,0);
         if(confirmChoice < 2)
            confirmChoice++;
		   return;
      }else if(screenState==15&&encounterBlocked!=0)
        return;
      if(fadeRed<4)
        fadeRed++;
      setPendingAction(18,1,0);
    }
    // Left and right only matter in the yes/no prompts. There, 1 - confirmChoice flips between 0
    // and 1.
    if(keyCode == 14||keyCode == 6)
    {
      dirtyFlags = 0x7000000;
      if(screenState==83||screenState==7)
      {
        setPendingAction(18,1,0);
        confirmChoice = 1 - confirmChoice;
        return;
      }
      
    }else if(keyCode == 13||keyCode == 4)
    {
    dirtyFlags = 0x7000000;
    if(screenState==83||screenState==7)
    {
      setPendingAction(18,1,0);
      confirmChoice = 1 - confirmChoice;
      return;
    }
    }
      if(gameSystem.softKey == -7)
      {
               gameSystem.softKey=0;
        dirtyFlags = 0x7000000;
               if(screenState==15&&encounterBlocked==0)
               {
      	setPendingAction(18,1,0);
                  confirmChoice=0;
                  encounterBlocked = 0;
                  screenState= 0;
               gameSystem.setCommands(commands[2], commands[5]);
                  return;
               }
               // Leaving the main menu with the right soft key is blocked while any popup or
               // message is active.
               if(encounterBlocked==0&&screenState!=15&&screenState!=83&&screenState!=7)
               {
      	setPendingAction(18,1,0);
                  fadeRed = 0;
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
      setPendingAction(18,1,0);
      nextScreen = 17;
      gameSystem.setCommands(commands[2],null );
    }
  }
  }
    /**
     * Item rows sit at y = originY + 10 + i * 2 + lineHeight * (i + 1). With lineHeight 12,
     * fadeRed 2 gives originY + 50.
     */
    void paintMainMenu(Graphics graphics)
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
    graphics.drawString(menuTexts[4][fadeRed], originX + 60, originY + (10 + fadeRed * 2) + lineHeight * (fadeRed + 1), 0x11);
    graphics.setColor(0xffff);
    graphics.drawString(menuTexts[4][fadeRed], originX + 59, originY + (10 + fadeRed * 2) + lineHeight * (fadeRed + 1), 0x11);
    if(screenState == 15)
    {
 		drawFrameBox(graphics, 116, 60, 0, 0, 0);
      if(encounterBlocked == 0)
      {
        graphics.setColor(0x808080);
        graphics.drawString(menuTexts[1][0], originX + 60, originY + 40, 0x11);
        graphics.drawString(menuTexts[1][1], originX + 60, originY + 56, 0x11);
        graphics.drawString(menuTexts[1][2], originX + 60, originY + 72, 0x11);        
        graphics.setColor(0xff);
        graphics.drawString(menuTexts[1][confirmChoice], originX + 60, originY + ( 40 + confirmChoice * 16), 0x11);
        graphics.setColor(0xffff);
        graphics.drawString(menuTexts[1][confirmChoice], originX + 59, originY + (  40 + confirmChoice * 16), 0x11);        
      }else if(encounterBlocked==1)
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
      if(encounterBlocked==1)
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
        if(confirmChoice==0)
        {
          graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 72, 20);
          graphics.setColor(0xFFFF);
          graphics.drawString(menuTexts[2][0], originX + 59 - charWidth * 4, originY + 72, 20);
        }
        if(confirmChoice==1)
        {
          graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 72, 20);
          graphics.setColor(0xFFFF);
          graphics.drawString(menuTexts[2][1], originX + 59 + charWidth * 1, originY + 72, 20);
        }
    
      } 
      if(encounterBlocked == 2)
      {
         drawFrameBox(graphics, 116, 124, 0, 0, 0);
        // isSaving picks which of the two texts shows while encounterBlocked is 2.
        if(!isSaving)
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
    if(confirmChoice==0)
    {
      graphics.drawString(menuTexts[2][0], originX + 60 - charWidth * 4, originY + 72, 20);
      graphics.setColor(0xFFFF);
      graphics.drawString(menuTexts[2][0], originX + 59 - charWidth * 4, originY + 72, 20);
    }
    if(confirmChoice==1)
    {
      graphics.drawString(menuTexts[2][1], originX + 60 + charWidth * 1, originY + 72, 20);
      graphics.setColor(0xFFFF);
      graphics.drawString(menuTexts[2][1], originX + 59 + charWidth * 1, originY + 72, 20);
    }    
    }
  }


}
