package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens phone's direct screen drawing, which MIDP can't do
 * outside paint: it keeps the image, and blitToScreen draws nothing.
 */
public class ExtendedImage {
    private Image image;

    public ExtendedImage(Image image) {
        this.image = image;
    }

    public void setPixels(byte[] pixels, int x, int y, int width, int height) {
    }

    public void blitToScreen(int x, int y) {
    }
}
