/*
 * Stand-in for com.nokia.mid.ui.FullCanvas, which no package registry serves. It is a plain
 * Canvas that goes full screen, so the soft keys reach keyPressed as -6 and -7.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
