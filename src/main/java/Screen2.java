/*
 * Base screen that holds shared static lists of on-screen sprites and defers changes to them.
 * queueAdd and queueRemove only record a sprite. flushPending later applies all removals and then
 * all additions, both to the screen list and to the canvas sprite list, so sprites can be queued
 * while those lists are being walked.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Screen2 {

	public static MainCanvas game;

	public static Vector screenObjects = new Vector ();
	public static Vector pendingAdds = new Vector ();
	public static Vector pendingRemoves = new Vector ();

	public int phase = 0;

	public Screen2() {
		
	}
	
	public void update() {
	}
	
	public void paint(Graphics g) {
	}
	
	/**
	 * Removals run before additions, so a sprite queued both ways before one flush ends up
	 * present.
	 */
	public void flushPending() {
		Sprite s;
		if (Screen2.pendingRemoves.size() > 0) {
			// Each handled entry is removed, so the head of the queue is always the next one.
			while (Screen2.pendingRemoves.size() > 0) {
				s = (Sprite) Screen2.pendingRemoves.elementAt(0);
				Screen2.screenObjects.removeElement(s);
				MainCanvas.sprites.removeElement(s);
				Screen2.pendingRemoves.removeElement(s);
			}
		}
		
		if (Screen2.pendingAdds.size() > 0) {
			while (Screen2.pendingAdds.size() > 0) {
				s = (Sprite) Screen2.pendingAdds.elementAt(0);
				Screen2.screenObjects.addElement(s);
				// Additions go through game.addSprite, while removals edit MainCanvas.sprites
				// directly.
				game.addSprite(s);
				Screen2.pendingAdds.removeElement(s);
			}
		}
	}
	
	public void queueAdd (Sprite spriteInst) {
		pendingAdds.addElement(spriteInst);
	}
	
	public void queueRemove (Sprite spriteInst) {
		pendingRemoves.addElement(spriteInst);
	}
	
	/**
	 * Swaps in fresh empty lists; sprites still waiting in the pending queues are kept.
	 */
	public void clearAll() {
		//clear screen objects
		Screen2.screenObjects = null;
		Screen2.screenObjects = new Vector ();

		//clear sprites list
		MainCanvas.sprites = null;
		MainCanvas.sprites = new Vector ();
	}
}
