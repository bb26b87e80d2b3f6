/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves.
 * Only what the game calls: getDirectGraphics(Graphics), whose drawImage draws through
 * MIDP 2.0's drawRegion. Nokia rotates counter-clockwise and MIDP clockwise, so each
 * manipulation becomes the MIDP transform that gives the same picture.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toMidpTransform(manipulation), x, y, anchor);
            }
        };
    }

    static int toMidpTransform(int manipulation) {
        switch (manipulation) {
            case DirectGraphics.FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case DirectGraphics.FLIP_VERTICAL:
                return Sprite.TRANS_MIRROR_ROT180;
            case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL:
            case DirectGraphics.ROTATE_180:
                return Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_90:
                return Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_270:
                return Sprite.TRANS_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90:
                return Sprite.TRANS_MIRROR_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270:
                return Sprite.TRANS_MIRROR_ROT270;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
