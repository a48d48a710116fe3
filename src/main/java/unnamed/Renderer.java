/*
 * Turns raw key and pointer events into overridable hooks and batches repaints through dirty
 * flags. Key codes go through toGameKey before onKeyPressed, onKeyReleased or onKeyRepeated;
 * pointer events go straight to pressAt, releaseAt and dragTo. On unknown-brand or Samsung
 * devices, or without native repeat events, a press schedules a Timer task 285 ms later, which
 * release or a native repeat cancels.
 */
package unnamed;

import BY.belsalor.lcdui.Canvas;

import cn.uc.application.app.WebClient;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public class Renderer extends Canvas {
	private static OffsetGraphics canvasGraphics = null;
	public int dirtyFlags = 0;
	/**
	 * 1 allows the timed repeat; a press while repeatState is nonzero sets 2 until release
	 * restores 1, and a native repeat sets 3, which nothing here resets.
	 */
	private byte keyState = 1;
	private static int lastKey = 0;
	private static Timer repeatTimer = null;
	private byte repeatState = 0;

	public final void addDirty(int flags) {
		dirtyFlags |= flags;
	}

	public static void cancelRepeat() {
		if (repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
	}

	public void KeyPressed(int key) {
		if ((DeviceProfile.isUnknownBrand() || DeviceProfile.isSamsung() || !hasRepeatEvents())
				&& keyState == 1 && repeatState != 0) {
			keyState = 2;
			cancelRepeat();
			repeatState = 0;
		}

		try {
			repeatState = 1;
			onKeyPressed(toGameKey(key));
		} catch (Exception ex) {
		}

		if ((DeviceProfile.isUnknownBrand() || DeviceProfile.isSamsung() || !hasRepeatEvents())
				&& keyState == 1) {
			lastKey = key;
			cancelRepeat();
			repeatTimer = new Timer();
			repeatTimer.schedule(new TaskRunner(2, this), 285L);
		}
	}

	/**
	 * Sends the last pressed key, translated, to WebClient.mainMenu rather than to this canvas's
	 * own hook.
	 */
	public final void notifyClient() {
		WebClient.mainMenu.onKeyRepeated(toGameKey(lastKey));
	}

	public void keyReleased(int keyCode) {
		try {
			if ((DeviceProfile.isUnknownBrand() || DeviceProfile.isSamsung() || !hasRepeatEvents())
					&& keyState == 2) {
				keyState = 1;
			}

			repeatState = 0;
			cancelRepeat();
			onKeyReleased(toGameKey(keyCode));
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public void KeyRepeated(int keyCode) {
		try {
			keyState = 3;
			repeatState = 2;
			cancelRepeat();
			onKeyRepeated(toGameKey(keyCode));
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public void onKeyPressed(int key) {
	}

	public void onKeyReleased(int key) {
	}

	public void onKeyRepeated(int key) {
	}

	public int getWidth() {
		return super.getWidth();
	}

	public int getHeight() {
		return super.getHeight();
	}

	public void paint(Graphics graphics) {
		if (canvasGraphics == null) {
			canvasGraphics = new OffsetGraphics(graphics);
		} else {
			canvasGraphics.setGraphics(graphics);
		}

		try {
			render(canvasGraphics);
		} catch (Throwable ex) {
		}

		// One wrapper serves all instances; detaching the Graphics keeps no reference between
		// paints, and anything render throws is swallowed.
		if (canvasGraphics != null) {
			canvasGraphics.setGraphics((Graphics) null);
		}
	}

	public void render(OffsetGraphics ctx) {
	}

	public final void requestRepaint() {
		markDirty(2359418);
	}

	public final void markDirty(int flags) {
		addDirty(flags);
		flushDirty();
	}

	/**
	 * Adds flag 512 to any pending set before repainting; dirtyFlags is not cleared here.
	 */
	public final void flushDirty() {
		if (dirtyFlags != 0) {
			dirtyFlags |= 512;
			repaint();
		}
	}

	public void pointerPressed(int x, int y) {
		pressAt(x, y);
	}

	public void pointerReleased(int x, int y) {
		releaseAt(x, y);
	}

	public void pointerDragged(int x, int y) {
		dragTo(x, y);
	}

	public void pressAt(int x, int y) {
	}

	public void releaseAt(int x, int y) {
	}

	public void dragTo(int x, int y) {
	}

	/**
	 * Tries the key-name mapping, the key-code mapping, a plain character, then a nonzero game
	 * action, else the raw code; the first key above 1500 sets LocaleSupport.extendedKeys.
	 */
	private int toGameKey(int key) {
		if (!StringUtil.isIgnoredKey(key)) {
			if (!LocaleSupport.extendedKeys && key > 1500) {
				LocaleSupport.extendedKeys = true;
			}

			String name = null;
			try {
				name = getKeyName(key);
			} catch (Exception ex) {
			}

			int mapped;
			if (name != null && StringUtil.isValidKey(mapped = StringUtil.mapKeyName(name, key))) {
				return mapped;
			}

			int code;
			if (StringUtil.isValidKey(code = StringUtil.mapKeyCode(key))) {
				return code;
			}

			if (StringUtil.isPlainChar(key)) {
				return key;
			}

			int gameAction = 0;
			try {
				gameAction = getGameAction(key);
			} catch (Exception ex) {
			}

			if (StringUtil.isValidKey(gameAction) && gameAction != 0) {
				return gameAction;
			}
		}

		return key;
	}
}
