/*
 * Extends an lcdui Command with a public short priority and an arbitrary tag object; the
 * two-argument constructor defaults to command type 4 (Command.OK) and command priority 1.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class TaggedCommand extends Command {
    public short priority = -1;
    public Object tag;

    public TaggedCommand(String label, short priority, Object tag) {
        this(label, priority);
        this.tag = tag;
    }

    public TaggedCommand(String label, short priority) {
        this(label, priority, 4, 1);
    }

    public TaggedCommand(String label, short priority, int commandType, int commandPriority) {
        super(label, commandType, commandPriority);
        this.priority = priority;
    }
}
