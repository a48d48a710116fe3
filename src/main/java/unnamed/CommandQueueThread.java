/*
 * Runs one background thread that executes delayed tasks held in a Vector of entries shaped
 * Object[]{Byte type, Long dueTime, Object[] payload}. Callers build an entry with createTask and
 * pass it to schedule(), which stamps the due time, starts the thread on first use and enqueues.
 * enqueue() then notifies the lock that run() waits on while the queue is empty. run() inspects
 * one entry per 50 ms pass, round-robin, skipping those not yet due. Type 1 entries drive the
 * App's pending work, and type 0 entries advance one frame of a Page item and post a redraw of its
 * area.
 */
package unnamed;

import java.util.Vector;

public final class CommandQueueThread extends Thread
{
    private Vector queue;  // Vector<Object[]{Byte type, Long dueTime, Object[] task}>
    private App app;         // App singleton
    /**
     * Used only for the empty-queue wait in run() and the notify in enqueue(); scans of the queue
     * use the Vector's own monitor.
     */
    private Object lock;

    private static CommandQueueThread instance;
    private CommandQueueThread()
    {
        this.queue = null;
        this.app = null;
        this.lock = new Object();
        this.queue = new Vector( 5 );
        this.app = App.getInstance();
    }
    /**
     * Built eagerly at class load, so getInstance() never returns null; the thread itself is
     * started by schedule().
     */
    static
    {
        CommandQueueThread.instance = new CommandQueueThread();
    }

    // -----------------------------------------------------------------------
    // getInstance() -> instance
    // -----------------------------------------------------------------------
    public static CommandQueueThread getInstance()
    {
        return CommandQueueThread.instance;
    }

    // -----------------------------------------------------------------------
    // Static task factory -> new Object[]{byte, Long, task}
    // -----------------------------------------------------------------------
    public static final Object[] createTask( byte type, Object[] task )
    {
        // The due time starts at 0 and is overwritten by schedule().
        return new Object[]{ new Byte( type ), new Long( 0L ), task };
    }

    // -----------------------------------------------------------------------
    // enqueue(Object[] task)
    // -----------------------------------------------------------------------
    private final boolean enqueue( Object[] task )
    {
        // The element is added before the lock is taken. run() rechecks the size inside the lock
        // and cannot be notified between that check and its wait, so a wake-up is not lost.
        if ( task == null )
        {
            return false;
        }
        queue.addElement( task );

        synchronized( lock )
        {
            lock.notify();
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // hasPendingTask(Map iconTable, int index)
    // Searches for a pending type-0 task with matching iconTable and index
    // -----------------------------------------------------------------------
    public final boolean hasPendingTask( ByteUtil iconTable, int index )
    {
        Vector q;
        // The scan holds the Vector's monitor, so other synchronized Vector calls cannot remove
        // entries mid-loop. task[1] is compared by reference and task[2] as an int, letting a
        // caller see whether a frame task for the same item is already queued.
        synchronized ( q = queue )
        {
            int count = queue.size();
            for ( int i = 0; i < count; ++i )
            {
                Object[] entry  = (Object[]) queue.elementAt( i );

                if ( ( (Byte) entry[ 0 ]).byteValue() == 0 )
                {
                    Object[] task = (Object[]) entry[ 2 ];

                    if ( task[ 1 ] == iconTable && ((Integer) task[ 2 ]).intValue() == index )
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // removeTask(Object[] task)
    // Removes first matching task from queue
    // -----------------------------------------------------------------------
    private void removeTask( Object[] task )
    {
        queue.removeElement( task );
    }

    // -----------------------------------------------------------------------
    // removeFirstOfType1()
    // Removes the first task with type=1
    // -----------------------------------------------------------------------
    public final void removeFirstOfType1()
    {
        // Only the first type 1 entry is removed; later ones stay queued, and an empty queue
        // returns at once.
        int count = this.queue.size();

        if ( count <= 0 )
        {
            return;
        }

        synchronized ( this.queue )
        {
            for ( int i = 0; i < count; ++i )
            {
                if ( ((Byte) ((Object[]) this.queue.elementAt( i ))[ 0 ]).byteValue() == 1 )
                {
                    this.queue.removeElementAt( i );
                    break;
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // run()
    // Event loop: polls the task queue every 50ms and runs the tasks that are due.
    // -----------------------------------------------------------------------
    public final void run()
    {
        // Position of the next entry to inspect. It wraps modulo the queue size so entries are
        // visited in turn.
        int index = 0;

        while ( true )
        {
            // Wait if queue is empty
            if ( queue.size() == 0 )
            {
                try
                {
                    synchronized ( lock )
                    {
                        // Rechecked under the lock so an entry added since the outer check is not
                        // waited past.
                        if ( queue.size() == 0 )
                        {
                            lock.wait();
                        }
                        // After a wait the scan restarts from the head of the queue.
                        index = 0;  // reset index after wait
                    }
                }
                catch ( Exception ignored )
                {
                }
            }

            // The fixed pause paces the loop: a due entry may wait a full round, e.g. five entries
            // at 50 ms each take about 250 ms.
            StringUtil.sleep( 50L );
            long now = System.currentTimeMillis();

            // Entries may have been removed since index was last set. Restart at 0, skipping the
            // screen update for this pass.
            if ( index >= queue.size() )
            {
                index = 0;
                continue;
            }

            try
            {
                Object[] entry = (Object[]) queue.elementAt( index );
                long dueTime = ((Long) entry[ 1 ]).longValue();

                // Not yet due: move on, e.g. index 2 of 3 wraps to 0.
                if ( dueTime > now && queue.size() > 0 )
                {
                    try
                    {
                        index = (index + 1) % queue.size();
                        continue;
                    }
                    catch ( Exception ignored )
                    {
                        continue;
                    }
                }

                switch ( (Byte) entry[ 0 ] )
                {

                // Repeats every 600 ms while the App has pending work. Once there is none and the
                // App is idle, it sets App.state to 2 and removes itself. If neither holds, it
                // stays queued with its old due time and is checked again next round.
                case 1:
                    if ( app.hasPendingWork() )
                    {
                        app.processPending();
                        // Reschedule: 600ms after current time
                        setDueTime( entry, System.currentTimeMillis() + 600L );
                    }
                    else
                    {
                        if ( app.isIdle() )
                        {
                            app.state = 2;
                            queue.removeElement( entry );
                        }
                    }
                    break;


                case 0:
                    {
                        // Payload layout is Object[]{Page, ByteUtil, Integer}; hasPendingTask
                        // matches on its fields 1 and 2.
                        Object[] params = (Object[]) entry[ 2 ];
                        Page page = (Page) params[ 0 ];
                        ByteUtil iconTable = (ByteUtil) params[ 1 ];
                        int index2 = ((Integer) params[ 2 ]).intValue();

                        // Only applied while the page is still the current one
                        if ( App.getInstance().getCurrentPane().getCurrentItem() == page
                                && page.isVisibleAt( iconTable, index2 ) )
                        {
                            // The frame value comes from the item's node bytes via
                            // Page.LINK_FIELDS. This one-shot entry is removed before the redraw
                            // rectangle is posted, built from the item's position, width and
                            // height.
                            page.advanceFrame(
                                    ByteUtil.readIntAttr( Page.nodeBytes( iconTable, index2 ),
                                            Page.LINK_FIELDS, 0 ) );

                            removeTask( entry );

                            // Notify the app to redraw this cell
                            int[] bounds = page.positionOfItem(
                                    iconTable, index2 );
                            App.getInstance().postEvent( new int[]{
                                    bounds[ 0 ], bounds[ 1 ],
                                    ByteUtil.widthOf( page, iconTable, index2 ),
                                    ByteUtil.heightOf( page, iconTable, index2 ) } );

                            ++page.updateCount;
                            App.getInstance().requestRedraw( 2048 );
                            break;
                        }
                        // The page is no longer current or the item is not visible, so the entry
                        // is dropped without running.
                        removeTask( entry );
                    }
                    break;

                default:
                    break;
                }

                // Guards the modulo against a zero size after the last entry was removed.
                if ( queue.size() != 0 )
                {
                    index = (index + 1) % queue.size();
                }

            }
            catch ( Exception ignored )
            {
            }

            // Reached after each inspected due entry and after any swallowed exception. Passes
            // that skip a not-yet-due entry or reset the index continue before getting here.
            App.getInstance().updateScreen();
        }
    }

    // -----------------------------------------------------------------------
    // schedule(Object[] entry, long delay)
    // Schedules a task to run after 'delay' milliseconds. Starts thread if not running.
    // -----------------------------------------------------------------------
    public final boolean schedule( Object[] entry, long delay )
    {
        // The singleton's thread is started lazily, on the first schedule() call.
        if ( CommandQueueThread.instance == null )
        {
            CommandQueueThread.instance = new CommandQueueThread();
        }

        if ( !CommandQueueThread.instance.isAlive() )
        {
            CommandQueueThread.instance.start();
        }

        // Example: delay 300 at time T makes the entry due at T+300, and run() executes it on its
        // first visit after that.
        long dueTime = System.currentTimeMillis() + delay;
        Object[] entry_ = entry;
        setDueTime( entry_, dueTime );

        return enqueue( entry_ );
    }

    // -----------------------------------------------------------------------
    // setDueTime(Object[] entry, long dueTime)
    // -----------------------------------------------------------------------
    private static void setDueTime( Object[] entry, long dueTime )
    {
        // Replaces the boxed Long in slot 1 of the same array, so a queued entry's due time
        // changes without re-queueing.
        entry[ 1 ] = new Long( dueTime );
    }
}
