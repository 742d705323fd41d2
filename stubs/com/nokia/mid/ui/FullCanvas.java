package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: a Canvas
 * that takes the whole screen.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * addCommand does not throw here, unlike Nokia's FullCanvas.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
