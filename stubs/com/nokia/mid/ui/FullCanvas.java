/*
 * Turns on full-screen mode through the MIDP Canvas call; this stub keeps Canvas's addCommand,
 * unlike Nokia's FullCanvas, whose addCommand always throws IllegalStateException.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI class, which no registry serves: a MIDP Canvas that covers the whole
 * screen, soft keys included. Only what GameCanvas needs of it.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
