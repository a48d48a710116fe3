/*
 * Runs one background job on its own thread, chosen by the task id given at construction. target
 * carries whatever that job needs and is cast to the type each id expects, so a mismatched id and
 * target make run() throw ClassCastException. An id with no case lets the thread end at once.
 * Screens start work this way; photo capture, for one, uses 14 to open the camera and 15 to take
 * the snapshot.
 */
package unnamed;

public final class TaskThread extends Thread {
    private Object target = null;
    private int taskId = 0;

    public TaskThread(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    public final void run() {
        switch (this.taskId) {
            case 0: {
                Network.flushConnections();
                return;
            }
            case 1: {
                Network.pollConnections();
                return;
            }
            case 23: {
                // Ids 23 and 12 run long loops at priority 3, below Thread.NORM_PRIORITY (5).
                this.setPriority(3);
                ((DownloadScreen)this.target).workerLoop();
                return;
            }
            case 13: {
                TouchController.getInstance().pumpLoop();
                return;
            }
            case 27: {
                TextEditor.getInstance().runBlinker();
                return;
            }
            case 28: {
                KeypadWidget.getInstance().repeatLoop();
                return;
            }
            case 12: {
                this.setPriority(3);
                ((App)this.target).runLoop();
                return;
            }
            case 5: {
                ((FileBrowser)this.target).pasteCopiedFile();
                return;
            }
            case 6: {
                ((FileBrowser)this.target).pasteSelected();
                return;
            }
            case 7: {
                ((FileBrowser)this.target).deleteSelected();
                return;
            }
            case 3: {
                ((DownloadScreen)this.target).refresh();
                return;
            }
            case 4: {
                ((DownloadScreen)this.target).applyRename();
                return;
            }
            case 9: {
                App.cleanup();
                return;
            }
            case 10: {
                App.shutdown();
                return;
            }
            case 29: {
                ((FileBrowser)this.target).createFolder();
                return;
            }
            case 19: {
                Device.getInstance().scrollLoop();
                return;
            }
            case 26: {
                // Flush first, then save; any exception is swallowed so the thread ends quietly.
                try {
                    App.getInstance().persister.flush();
                    App.getInstance().persister.save(true, false);
                }
                catch (Exception ignored) {}
                return;
            }
            case 20: {
                // target holds the browser, the page and the path
                Object[] args = (Object[])this.target;
                ((FileBrowser)args[0]).listDirectory((Page)args[1], (String)args[2]);
                return;
            }
            case 30: {
                App.getInstance().refreshAll();
                return;
            }
            case 15: {
                ((PhotoCaptureScreen)this.target).takeSnapshot();
                return;
            }
            case 14: {
                ((PhotoCaptureScreen)this.target).startCamera();
                return;
            }
            case 31: {
                // A null target does nothing; if starting the download throws, its status is set
                // to 3.
                DownloadItem download = (DownloadItem)this.target;
                if (download != null) {
                    try {
                        DownloadScreen.getInstance().startTask(download);
                        return;
                    }
                    catch (Exception e) {
                        download.status = 3;
                        return;
                    }
                }
                break;
            }
        }
    }
}
