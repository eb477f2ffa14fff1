/*
 * Draws one seat's marker on the card table from public fields that callers set before painting.
 * paint layers up to four things at the entry's position: a card icon, a numbered badge, the
 * seat's text while it is that seat's turn, and a lord marker when flags is 1. drawEntry
 * separately draws a name with its score, either at the entry's position or right-aligned to the
 * 208-pixel screen edge.
 */
import javax.microedition.lcdui.Graphics;

public final class ChatEntry {
   public byte seatNumber;
   public int iconIndex = -1;
   public String text;
   public int x;
   public int y;
   public int badgeCount;
   public int textOffset;
   public boolean visible = true;
   public byte flags;

   public final void paint(Graphics graphics, byte turnSeat) {
      // When flags is 1 the icon is skipped, because the lord marker is drawn at the same x and y
      // further down.
      if(this.iconIndex != -1 && this.flags != 1) {
         GameCanvas.drawCardIcon(graphics, this.x, this.y, this.iconIndex);
      }

      if(this.badgeCount > 0 && this.visible) {
         LandlordGame.instance.drawText(graphics, "w", this.x, this.y + 17, 1, 16);
         // Two-digit counts start at x, and single digits shift 4 pixels right to sit in the
         // badge; counts 1 to 5 use number style 2 and 6 to 9 use style 0, so 3 is drawn at x+4 in
         // style 2.
         if(this.badgeCount >= 10) {
            GameCanvas.drawNumber(graphics, this.x, this.y + 17 + 5, String.valueOf(this.badgeCount), 0);
         } else if(this.badgeCount <= 5) {
            GameCanvas.drawNumber(graphics, this.x + 4, this.y + 17 + 5, String.valueOf(this.badgeCount), 2);
         } else {
            GameCanvas.drawNumber(graphics, this.x + 4, this.y + 17 + 5, String.valueOf(this.badgeCount), 0);
         }
      }

      // textOffset is the x offset of the name, drawn only while it is this seat's turn.
      if(this.textOffset != 0 && turnSeat == this.seatNumber && LandlordGame.instance != null) {
         LandlordGame.drawLine(graphics, this.x + this.textOffset, this.y, this.text);
      }

      if(this.flags == 1 && LandlordGame.instance != null) {
         // Resets the clip to the whole 208 by 208 area so that a clip left by earlier drawing
         // cannot cut off the lord marker.
         graphics.setClip(0, 0, 208, 208);
         LandlordGame.instance.drawLord(graphics, this.x, this.y);
      }

   }

   public final void drawEntry(Graphics graphics, String name, String score, int align) {
      int drawX = this.x;
      int drawY = this.y;
      // Align 1 right-aligns both strings to x=208 and moves them down 16 pixels; a 40-pixel-wide
      // name would start at x=168. Any other value draws the score at x+16 with the name one font
      // line below it.
      if(align == 1) {
         drawX = 208 - GameCanvas.font.stringWidth(name);
      }

      if(align == 1) {
         drawY += 16;
         graphics.drawString(score + "分", 208 - GameCanvas.font.stringWidth(score + "分"), drawY, Graphics.TOP | Graphics.LEFT);
      } else {
         graphics.drawString(score + "分", drawX + 16, drawY, Graphics.TOP | Graphics.LEFT);
      }

      graphics.drawString(name, drawX, drawY + GameCanvas.fontHeight, Graphics.TOP | Graphics.LEFT);
   }
}
