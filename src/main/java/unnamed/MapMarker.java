/*
 * Holds a marker placed on a map tile and draws an indicator image above it when the tile projects
 * onto the screen.
 */
package unnamed;

import game.MainMIDlet;

import javax.microedition.lcdui.Graphics;

public final class MapMarker {
    
    public byte kind;
    
    public int tileX, tileY;
    
    public byte hidden;
    
    public String label;
    
    public MapMarker(byte kind, int tileX, int tileY, byte hidden, String label) {
        this.kind = kind; 
        this.tileX = tileX;
        this.tileY = tileY;
        this.hidden = hidden;
        this.label = label;
    }
    
    public final void drawMarker(Graphics g, int offX, int offY) {
        // The tile is projected with TileMap's iso functions, then shifted by the caller's scroll
        // offset.
        int screenX = TileMap.isoX(tileX, tileY);
        int screenY = TileMap.isoY(tileX, tileY);
        screenX += offX;
        screenY += offY;
        
        // Points outside 0..240 by 0..320 are not drawn.
        if (screenX < 0 || screenY < 0 || screenX > 240 || screenY > 320) return;
        if (kind == 0) return;
        if (hidden == 0) {
            int sign = label.indexOf('#');
            // A label containing '#' is never empty, so in effect any non-empty label is drawn.
            if (sign >= 0 || !("".equals(label))) {
                // The bob term steps through 0, 4 and 8 pixels, changing every two frames. Anchor
                // 20 is TOP|LEFT.
                g.drawImage(ResourceLoader.systemImages[5], screenX - 4, 
                                                           (screenY - 22) + 
                                                           ((((MainMIDlet.framenum>>1)%3) << 2)), 
                                                           20);
            }
        }
    } 
}
