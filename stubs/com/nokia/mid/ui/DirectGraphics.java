/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It holds only
 * the member that the game calls: drawing an image as it is, or mirrored left to right.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
