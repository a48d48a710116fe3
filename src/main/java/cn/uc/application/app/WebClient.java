/*
 * Application entry point whose startApp runs a one-time startup on the first call and, on later
 * calls, restores a screen after each pause. The first start initialises device, resource and
 * settings state and creates the main menu. It then loads the startup resource and either destroys
 * the app on a negative load result or shows a page canvas and starts the menu. pauseApp only sets
 * a flag that the next startApp reads, and destroyApp asks the menu to shut down. The static
 * instance and mainMenu fields expose the running objects to other classes.
 */
package cn.uc.application.app;

import BY.belsalor.midlet.MIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.ResourceCache;
import unnamed.SettingsStore;
import unnamed.PageCanvas;
import unnamed.PageStats;
import unnamed.DeviceProfile;
import unnamed.AppState;
import unnamed.Page;
import unnamed.App;
import unnamed.Config;

public class WebClient extends MIDlet
{
    public Display appDisplay;
    private boolean paused;
    private boolean starting;
    public boolean pendingReturn;
    public boolean restored;
    public boolean checked;
    public static App mainMenu = null;
    public PageCanvas gameCanvas;
    public static WebClient instance = null;
    public static long startTime;
    public WebClient()
    {
        appDisplay = Display.getDisplay(this);
        paused = false;
        starting = true;
        pendingReturn = false;
        restored = false;
        checked = false;
        gameCanvas = null;
        // Lets static helpers reach the running MIDlet, for example to call platformRequest.
        instance = this;
    }

    @Override
    public void startApp()
    {
        // Reset on every startApp call, including resumes.
        startTime = System.currentTimeMillis();
        // starting is cleared after the first pass, so this block runs once.
        if(starting)
        {
            DeviceProfile.init();
            if(appDisplay == null) appDisplay = Display.getDisplay(this);
            ResourceCache.init();
            SettingsStore.load();
            SettingsStore.deleteUnknownStores();
            mainMenu = new App(this);
            try
            {
                // freshStart is true when AppState reports no installation. The same value is
                // stored as the first-run flag.
                boolean freshStart = !AppState.isInstalled();
                AppState.versionFlag = SettingsStore.getFlag(App.CURRENT_VERSION);
                restored = freshStart;
                SettingsStore.setFirstRun(freshStart);
                // A negative result ends the app, but the finally block below still runs.
                if(mainMenu.load(AppState.startupResource, 1) < 0)
                {
                    notifyDestroyed();
                }
                else
                {
                    gameCanvas = new PageCanvas(this, SettingsStore.getFlag(AppState.screenOptionKey) ? 5 : 0);
                    // The option value is stored both on the canvas and in checked, and it decides
                    // the first argument to show.
                    gameCanvas.optionEnabled = checked = SettingsStore.readOption(App.optionKey);
                    boolean isNew = checked;
                    appDisplay.setCurrent(gameCanvas);
                    gameCanvas.setStatus(1);
                    mainMenu.start();
                    // The second argument is true on a fresh start, when the option is set, or
                    // when the stored version differs from App.CURRENT_VERSION.
                    mainMenu.show(isNew, freshStart || isNew || !App.CURRENT_VERSION.equals(Config.lastVersion));
                }
            }
            catch(Throwable e)
            {
                // Any failure during startup falls back to showing the main menu.
                appDisplay.setCurrent(mainMenu);
            }
            finally
            {
                // Runs after success, after failure or after notifyDestroyed. When the current
                // page has stats, it counts a visit to that page and saves.
                if(mainMenu != null)
                {
                    mainMenu.refresh();
                    Page page = mainMenu.getCurrentPage();
                    if(page != null)
                    {
                        PageStats stats = page.getStats();
                        if(stats != null)
                        {
                            stats.visits++;
                            mainMenu.save();
                        }
                    }
                }
            }
            starting = false;
        }
        else if(paused)
        {
            // On resume, the canvas is shown if its status is 1; otherwise a current screen that
            // is not a canvas is kept, and failing that the main menu is shown. Without
            // pendingReturn and without a canvas, the display is left unchanged.
            if(pendingReturn)
            {
                if(gameCanvas != null && gameCanvas.statusCode == 1)
                    appDisplay.setCurrent(gameCanvas);
                else if(appDisplay.getCurrent() != null && !(appDisplay.getCurrent() instanceof PageCanvas))
                    appDisplay.setCurrent(appDisplay.getCurrent());
                else
                    appDisplay.setCurrent(mainMenu);
            }
            else if(gameCanvas != null)
                appDisplay.setCurrent(gameCanvas);
            paused = false;
        }
        else
            appDisplay.setCurrent(mainMenu);
    }

    public void pauseApp()
    {
        paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
        // The guard is needed because destroyApp can arrive before startApp has created the menu.
        if(mainMenu != null) mainMenu.shutdown();
    }
}
