/*
 * Base for one drawing stroke on a canvas. It holds a start point, a stop point, a colour and a
 * size. Subclasses draw themselves in onDraw and take pointer moves in onMove, and onStart is an
 * optional hook that does nothing here.
 */
package com.netease.nim.musiceducation.doodle.action;

import android.graphics.Canvas;
import android.graphics.Color;

public abstract class Action {

    protected float startX;
    protected float startY;

    protected float stopX;
    protected float stopY;

    protected int color = Color.BLACK;

    protected int size;

    /**
     * The stop point begins equal to the start point, so stopX and stopY hold valid values before
     * the first onMove.
     */
    Action(float startX, float startY, int color, int size) {
        this.startX = startX;
        this.startY = startY;
        this.stopX = startX;
        this.stopY = startY;
        this.color = color;
        this.size = size;
    }

    public void onStart(Canvas mCanvas) {}

    public abstract void onDraw(Canvas mCanvas);

    public abstract void onMove(float curX, float curY);

    public boolean isSequentialAction() {
        return false;
    }
}
