package com.mivolix.core.camerakt;

import android.util.Size;

/**
 * Keeps the original Size but compares by long and short side, so 1080x1920 and 1920x1080 both
 * read as 1920x1080.
 */
public final class SmartSize {
    private int longSide;
    private int shortSide;
    private Size size;

    public final int getLongSide() {
        return this.longSide;
    }

    public final int getShortSide() {
        return this.shortSide;
    }

    public final Size getSize() {
        return this.size;
    }

    @Override
    public String toString() {
        return "SmartSize(" + this.longSide + 'x' + this.shortSide + ')';
    }

    public SmartSize(int width, int height) {
        this.size = new Size(width, height);
        this.longSide = Math.max(this.size.getWidth(), this.size.getHeight());
        this.shortSide = Math.min(this.size.getWidth(), this.size.getHeight());
    }
}
