/*
 * Shows a three-row list of total memory, free memory and active thread count, refreshed by a
 * background thread that can also force garbage collection on each pass. The constructor wires up
 * the list and a settings screen that holds a numeric interval field and a clean button, then
 * starts the worker at maximum priority. Commands move between the list, the settings screen and
 * the screen that was current before. Enabling auto-clean swaps the list's settings command for a
 * cancel command, and cancelling swaps it back. The shared cleaning flag is the only link between
 * the command handlers and the worker loop.
 */
package BY.belsalor.midlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MemoryMonitor extends List implements Runnable, CommandListener, ItemCommandListener
{
    private B autoCleanForm;
    private TextField intervalField;
    private StringItem cleanItem;
    private Thread worker;
    private Command settingsCommand;
    private Command backCommand;
    private Command enableCommand;
    private Command cancelCommand;
    /**
     * Screen that the back command restores; grow() captures it.
     */
    private Displayable previousScreen;
    /**
     * Commands set and clear this flag, and the worker reads it on every pass to decide whether to
     * call gc first.
     */
    private boolean cleaning;
    /**
     * Records whatever is on screen before this list is shown. The constructor calls it, so back
     * returns to the screen that was current at construction unless grow is called again.
     */
    public final void grow() { previousScreen = MIDlet.display.getCurrent(); }
    public final void run()
    {
        try
        {
            // Loops until the thread fails. Empty, non-numeric or negative interval text falls
            // back to the initial 3000 ms.
            do
            {
                if(cleaning) Runtime.getRuntime().gc();
                set(0, "Вся память: " + Runtime.getRuntime().totalMemory(), null);
                set(1, "Доступная: " + Runtime.getRuntime().freeMemory(), null);
                set(2, "Темы: " + Thread.activeCount(), null);
                int interval;
                // The interval is read on every pass, so an edited value applies from the next
                // sleep. A value of zero passes through unchanged and gives a zero-length sleep.
                try { interval = Integer.parseInt(intervalField.getString()); }
                catch(NumberFormatException e) { interval = 3000; }
                Thread.sleep(1 * (interval < 0 ? 3000 : interval));
            } while(true);
        }
        catch(Throwable thrown)
        {
            // InterruptedException or any error escapes run unchecked and ends the worker.
            throw rethrow(thrown);
        }
    }
    public final void commandAction(Command command, Displayable displayable)
    {
        // Both screens send commands here. cancelCommand is attached to each screen, so the
        // displayable check decides what it means.
        if(displayable == this)
        {
            if(command == settingsCommand) MIDlet.display.setCurrent(autoCleanForm);
            // This command is on the list only while auto-clean is on.
            if(command == cancelCommand)
            {
                removeCommand(cancelCommand);
                addCommand(settingsCommand);
                cleaning = false;
            }
            if(command == backCommand) MIDlet.display.setCurrent(previousScreen);
        }
        if(displayable == autoCleanForm)
        {
            if(command == enableCommand)
            {
                // Swaps the commands so the list offers cancel instead of settings while cleaning
                // runs.
                removeCommand(settingsCommand);
                addCommand(cancelCommand);
                cleaning = true;
                MIDlet.display.setCurrent(this);
            }
            // Cancel on the settings screen returns to the list and leaves the cleaning state
            // untouched.
            if(command == cancelCommand) MIDlet.display.setCurrent(this);
        }
    }
    public final void commandAction(Command command, Item item) {
        // settingsCommand is the clean button's default command, so pressing the button returns to
        // the list and runs one collection, whether or not auto-clean is on.
        if(command == settingsCommand)
        {
            MIDlet.display.setCurrent(this);
            System.gc();
        }
    }
    public MemoryMonitor()
    {
        // Three placeholder rows, which run replaces with the memory and thread figures.
        super("Управление памятью", 3, new String[] {
            "a", "b", "c"
        }, null);
        autoCleanForm = new B("Автоочистка");
        // Constraint 2 is TextField.NUMERIC. The default value matches the fallback interval used
        // by run.
        intervalField = new TextField("Интервал очистки (мс):", "3000", 1024, 2);
        // Appearance 2 is Item.BUTTON.
        cleanItem = new StringItem(null, "Очистить", 2);
        worker = new Thread(this);
        cleaning = false;
        // Command types 4, 2 and 3 are OK, BACK and CANCEL, and all four commands share priority
        // 2.
        settingsCommand = new Command("Настроить", 4, 2);
        backCommand = new Command("Назад", 2, 2);
        enableCommand = new Command("Включить", 4, 2);
        cancelCommand = new Command("Отмена", 3, 2);
        cleanItem.setDefaultCommand(settingsCommand);
        cleanItem.setItemCommandListener(this);
        addCommand(settingsCommand);
        addCommand(backCommand);
        setCommandListener(this);
        autoCleanForm.append(intervalField);
        autoCleanForm.append(cleanItem);
        autoCleanForm.addCommand(enableCommand);
        autoCleanForm.addCommand(cancelCommand);
        autoCleanForm.setCommandListener(this);
        grow();
        // 10 is Thread.MAX_PRIORITY. The thread starts last, so every field it reads is already
        // set.
        worker.setPriority(10);
        worker.start();
    }
    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to the type parameter is unchecked and erased, so the original throwable
        // propagates as it is.
        throw (T) thrown;
    }
}
