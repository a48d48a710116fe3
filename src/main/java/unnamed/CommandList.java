/*
 * A list built with type 3 that keeps the first command ever added in firstCommand.
 */
package unnamed;

import BY.belsalor.midlet.List;

import javax.microedition.lcdui.Command;

public final class CommandList extends List {
	public Command firstCommand = null;
	public int listType2 = 0;

	public CommandList(String title) {
		super(title, 3);
		listType2 = 3;
	}

	public final void addCommand(Command command) {
		super.addCommand(command);
		if (this.firstCommand == null) {
			this.firstCommand = command;
		}
	}
}
