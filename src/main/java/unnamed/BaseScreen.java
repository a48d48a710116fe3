/*
 * Holds a screen's shared public state (app, owning pane, commands, menu, text, flags, tag, index)
 * and empty hooks for data, keys, actions and visibility that subclasses override; only the
 * constructor does work.
 */
package unnamed;

public class BaseScreen {
	public TaggedCommand icon = null;
	public TaggedCommand label = null;
	public PopupMenu menu = null;
	public App app = null;
	public Pane owner = null;
	public String text = null;
	public short flags = -1;
	public TaggedCommand cursorIcon = null;
	public TaggedCommand hintIcon = null;
	public Page listener = null;
	public int tag = -1;
	public int index = -1;

	public BaseScreen(App screen, Pane owner) {
		this.app = screen;
		this.owner = owner;
		// a screen with a pane of its own gets that pane's keys, touches and answers
		if (owner != null) {
			owner.touchHandler = this;
		}
	}

	public void onListenerChanged(Page listener) {
	}

	public void onIconChanged(TaggedCommand icon) {
	}

	public void onData(int code, int arg, int[] data) {
	}

	public boolean onKey(int keyCode, int type) {
		return false;
	}

	public void onAction(byte action) {
	}

	public void onActionWith(byte action, Object data) {
	}

	/**
	 * Every screen reports enabled unless a subclass overrides this.
	 */
	public boolean isEnabled() {
		return true;
	}

	public void onShow() {
	}

	public void onHide() {
	}
}
