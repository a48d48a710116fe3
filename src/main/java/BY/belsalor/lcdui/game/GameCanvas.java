/*
 * Routes all drawing into the inherited off-screen image SaveImage: getGraphics hands out that
 * image's Graphics, and each flush or paint first copies the whole image to the top-left corner
 * (anchor 20 is TOP|LEFT).
 */
package BY.belsalor.lcdui.game;

import BY.belsalor.lcdui.Canvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas{

	protected GameCanvas(boolean supressKeys) {
		super(supressKeys);
	}
	public void flushGraphics(){
		super.getGraphics().drawImage(SaveImage, 0, 0, 20);
		super.flushGraphics();
	}
	public void flushGraphics(int x, int y, int width, int height){
		super.getGraphics().drawImage(SaveImage, 0, 0, 20);
		super.flushGraphics(x, y, width, height);
	}
	public void paint(Graphics graphics2) {
		graphics2.drawImage(SaveImage, 0, 0, 20);
	}
	protected Graphics getGraphics() {
		return SaveImage.getGraphics();
	}
}
