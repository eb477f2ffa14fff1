/*
 * Shows a 3 by 3 grid of nine actions and turns key presses into queued action messages. handleKey
 * moves selectedIndex around the grid with wrapping, and sends actions[selectedIndex] on fire or
 * key -6; number keys 1 to 9 send their action directly. paint draws each cell from a horizontal
 * sprite strip by clipping to the cell and shifting the strip, then draws a blinking focus frame
 * and a tip under the selected cell. The constructor changes chatArea.roomState from 1 to 10, and
 * key -7 in state 10 changes it back to 1 and asks to go back; in any other state, -7 queues a
 * quit confirmation.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu implements Screen {
   /**
    * Index 0 to 8 in row-major order, so column is index % 3 and row is index / 3; the start value
    * 1 is the top middle cell.
    */
   public int selectedIndex = 1;
   /**
    * Only slots 1 and 3 get labels; slots 0 and 2 stay null.
    */
   public String[] softKeys;
   /**
    * One action string per grid cell, in the same order as the cells; the index into this array is
    * the selected cell.
    */
   public String[] actions;
   public Image iconImage;
   public Image focusImage;
   public Image tipImage;
   public String title;

   public MainMenu() {
      String[] labels = new String[]{"情趣道具", "游戏大厅", "更多精彩", "个人空间", "交友中心", "游戏排行", "换取金币", "酒吧活动", "游戏帮助"};
      this.title = "幸运酒吧";
      this.actions = new String[]{"\u001cset", "\u001croom", "~newact", "~grkj", "\u001cfnd", "\u001ctop", "~jb", "~new1", "\u001cxtr"};
      this.softKeys = new String[4];
      this.softKeys[1] = "确定";
      this.softKeys[3] = "返回";
      // State 10 records that the menu was opened from state 1, so that the back key can restore
      // it.
      if(GameCanvas.chatArea.roomState == 1) {
         GameCanvas.chatArea.roomState = 10;
      }

   }

   public final int handleKey(int keyCode) {
      int digitIndex;
      // Number keys 1..9 jump straight to the matching action
      if((digitIndex = keyCode - Canvas.KEY_NUM1) >= 0 && digitIndex < this.actions.length) {
         GameCanvas.enqueueMessage(this.actions[digitIndex]);
         return -1000;
      } else {
         int gameAction;
         if((gameAction = GameCanvas.instance.getGameAction(keyCode)) == Canvas.UP) {
            // UP moves one row up in the same column and wraps to the bottom row: from 1, 1-3 =
            // -2, plus 9 gives 7.
            this.selectedIndex -= 3;
            if(this.selectedIndex < 0) {
               this.selectedIndex += 9;
               return -1000;
            }
         } else if(gameAction == Canvas.DOWN) {
            // DOWN wraps to the top row in the same column: from 7, 7+3 = 10, minus 9 gives 1.
            this.selectedIndex += 3;
            if(this.selectedIndex >= 9) {
               this.selectedIndex -= 9;
               return -1000;
            }
         } else if(gameAction == Canvas.LEFT) {
            // LEFT and RIGHT step through all nine cells in order, wrapping between 0 and 8 rather
            // than within a row.
            if(--this.selectedIndex < 0) {
               this.selectedIndex = 8;
            }
         } else if(gameAction == Canvas.RIGHT) {
            if(++this.selectedIndex >= 9) {
               this.selectedIndex = 0;
            }
         } else if(gameAction != Canvas.FIRE && keyCode != -6) {
            if(keyCode == -7) {
               if(GameCanvas.chatArea.roomState == 10) {
                  GameCanvas.chatArea.roomState = 1;
                  GameCanvas.enqueueMessage("~back2room");
               } else {
                  GameCanvas.messages.addElement("<pmg(c:[\u001b<quitgame]\u786e\u5b9a|[]取消)>您确定要退出游戏？");
               }
            }
         } else {
            GameCanvas.enqueueMessage(this.actions[this.selectedIndex]);
         }

         // Every path returns -1000, whichever key was pressed.
         return -1000;
      }
   }

   public final void paint(Graphics graphics) {
      GameCanvas.drawBackground(graphics, 0);
      GameCanvas.drawHall(graphics, 55, 7);
      graphics.setClip(0, 0, 208, 208);
      graphics.setColor(16777215);
      graphics.drawString(this.title, 104 - GameCanvas.confirmWidth, 15, Graphics.TOP | Graphics.LEFT);

      int i;
      int column;
      int row;
      // Cells are 63 pixels apart across and 45 down; cell 4 (centre) draws its icon at (87, 97).
      for(i = 0; i < 9; ++i) {
         column = i % 3;
         row = i / 3;
         this.drawIcon(graphics, 24 + column * 63, 52 + row * 45, i);
      }

      // The focus frame shows for 2 out of every 4 frames. frameCount / 4 % 2 picks which of two
      // strip frames is used, so at frameCount 5 the frame is visible and uses strip frame 1.
      if(GameCanvas.frameCount % 4 < 2) {
         column = this.selectedIndex % 3;
         row = this.selectedIndex / 3;
         // The 42-pixel focus frame starts 4 pixels up and left of the 34-pixel icon, leaving a
         // 4-pixel margin on every side.
         this.drawFocus(graphics, 20 + column * 63, 48 + row * 45, GameCanvas.frameCount / 4 % 2);
      }

      GameCanvas.drawSoftKeys(graphics, this.softKeys, 182, 26, 5, 10027110, 13015723);
      graphics.setClip(0, 0, 208, 208);
      graphics.setColor(16777215);
      column = this.selectedIndex % 3;
      row = this.selectedIndex / 3;
      this.drawTip(graphics, 15 + column * 63, 75 + row * 45, this.selectedIndex);
      GameCanvas.drawBorder(graphics, 0, 0, 208, 208);
   }

   public final byte processMessages(Vector list) {
      return 0;
   }

   /**
    * The strip is loaded on first use; if loading returns null nothing is drawn, and loading is
    * tried again on the next paint.
    */
   private void drawIcon(Graphics graphics, int x, int y, int index) {
      if(this.iconImage == null) {
         this.iconImage = GameCanvas.loadImage("jgg");
      }

      if(this.iconImage != null) {
         graphics.setClip(x, y, 34, 34);
         // With the clip set to the 34 by 34 cell, shifting the strip left by index * 34 leaves
         // only frame index visible.
         graphics.drawImage(this.iconImage, x - index * 34, y, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawFocus(Graphics graphics, int x, int y, int frame) {
      if(this.focusImage == null) {
         this.focusImage = GameCanvas.loadImage("jfocus");
      }

      if(this.focusImage != null) {
         graphics.setClip(x, y, 42, 42);
         // Same strip technique as drawIcon, with 42-pixel frames.
         graphics.drawImage(this.focusImage, x - frame * 42, y, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Tips are 53 by 17 frames in one strip, indexed by cell; the clip is reset to full screen
    * before and after so that later drawing is not limited to the tip area.
    */
   private void drawTip(Graphics graphics, int x, int y, int index) {
      graphics.setClip(0, 0, 208, 208);
      if(this.tipImage == null) {
         this.tipImage = GameCanvas.loadImage("9tip");
      }

      if(this.tipImage != null) {
         graphics.setClip(x, y, 53, 17);
         graphics.drawImage(this.tipImage, x - index * 53, y, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setClip(0, 0, 208, 208);
   }
}
