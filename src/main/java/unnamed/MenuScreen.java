/*
 * Builds and tears down the window-switching menu. show() lists each page in App.pageList as a row
 * with its number, title and icon, inside a Page hosted by a Pane. While fewer than 14 pages are
 * open it also adds a toolbar button for a new window. show() sets App.mode to 3, and hide() sets
 * it back to 0 and disposes the pane, canvas and any active popup. handleBack() dispatches action
 * 23 to the App and then hides; the single instance is created lazily and bound to
 * App.getInstance().
 */
package unnamed;

public final class MenuScreen
{
    public App host;               // owning app
    public Pane menuWindow;        // pane widget for menu
    public Page menuCanvas;        // content canvas inside menuWindow
    public Popup dialog;          // popup/dialog window
    /**
     * -1 means nothing chosen; show() and hide() both reset it.
     */
    public int selectedId;         // currently highlighted item

    private static MenuScreen instance;

    private MenuScreen( App host )
    {
        selectedId = -1;
        this.host = host;
    }

    // -----------------------------------------------------------------------
    // Singleton accessor
    // -----------------------------------------------------------------------
    public static synchronized MenuScreen getInstance()
    {
        // The synchronized accessor keeps two concurrent first calls from building two instances.
        if ( instance == null )
        {
            instance = new MenuScreen( App.getInstance() );
        }
        return instance;
    }

    // -----------------------------------------------------------------------
    // show() -- builds the menu listing the open pages
    // -----------------------------------------------------------------------
    public final void show()
    {
        // Once created, the Pane is reused across show() calls and only its items are cleared.
        if ( menuWindow == null )
        {
            menuWindow = new Pane( this.host, (byte) 1,
                                   this.host.canvasLeft, this.host.canvasTop );
        }
        else
        {
            menuWindow.removeAllItems();
        }

        App.mode = 3;


        // A fresh content Page is built on every show() and disposed by hide().
        menuCanvas = Page.createDefault();
        menuCanvas.setViewWidth( host.screenWidth - 12 );
        menuCanvas.resetState();
        menuCanvas.addFlags( 2 );
        menuCanvas.setUrl( "ext:lp:windowManager" );
        menuCanvas.startLoad( 0 );
        menuCanvas.pressFlags = SettingsStore.colorTable[ 323 ];

        CssStyle style;
        (style = new CssStyle()).set( 38, 2000, (byte) 9 );
        style.set( 39, 2000, (byte) 9 );
        style.set( 40, 2000, (byte) 9 );
        style.set( 41, 2000, (byte) 9 );
        menuCanvas.setStyle( style );

        menuCanvas.beginBlock();

        int tabCount = App.getInstance().pageList.size();
        int optionIndex = 0;
        int totalWidth;
        int colHeight = Pane.rowHeight( 32 );
        boolean flag;

        host.pageList.elementAt( tabCount - 1 );

        // a second column is added when more than one page is open
        if ( ( flag = tabCount != 1 ) ) {
            // With several pages each row holds an 85000-wide label cell plus a 15000-wide cell,
            // together matching the 100000 used for the lone label cell of a single page.
            totalWidth = 85000;
        }
        else {
            totalWidth = 100000;
        }

        for (; optionIndex < tabCount; ++optionIndex )
        {
            Pane pageRef = (Pane) host.pageList.elementAt( optionIndex );
            Page currentItem = pageRef.getCurrentItem();

            String pageTitle = currentItem.getPageTitle();
            // Rows read "n. title" numbered from 1. A blank title is replaced by ResourceCache
            // string 140.
            String optionLabel = StringUtil.concat( String.valueOf( optionIndex + 1 ), ". ",
                                                    StringUtil.isBlank(pageTitle) ? ResourceCache.getString( 140 ) : pageTitle );

            {
                CssStyle cellXStyle; (cellXStyle = new CssStyle()).set( 42, totalWidth, (byte) 1 );
                cellXStyle.set( 60, 115, (byte) 16 );
                menuCanvas.setStyle( cellXStyle );
                // Element kind 50 carries Object[]{Integer index, String label, icon}, and kind 49
                // below carries only the Integer index. Both use the height from
                // Pane.rowHeight(32).
                Pane.addElement( menuCanvas, 50, 0, colHeight, new Object[]{ new Integer( optionIndex ), optionLabel, currentItem.getIcon() } );
            }
            if ( flag )
            {
                CssStyle cellYStyle; (cellYStyle = new CssStyle()).set( 42, 15000, (byte) 1 );
                cellYStyle.set( 60, 115, (byte) 16 );
                menuCanvas.setStyle( cellYStyle );
                Pane.addElement( menuCanvas, 49, 0, colHeight, new Integer( optionIndex ) );
            }

            // The App's current page gets focus: the last node added to currentNode is recorded so
            // focusNode() can select it after layout.
            if ( host.currentIndex == optionIndex )
            {
                menuCanvas.focusNode = menuCanvas.currentNode;
                menuCanvas.focusIndex = menuCanvas.currentNode.count - 1;
            }
            // Placeholders go between rows, never after the last one.
            if ( optionIndex != tabCount - 1 )
            {
                menuCanvas.addPlaceholder();
            }
        }
        menuCanvas.endBlock();
        menuCanvas.finishLoad( 0 );

        menuWindow.setViewWidth( this.host.screenWidth - 12 );
        menuWindow.pushPage( this.menuCanvas );
        int titleHeight = StringUtil.fontHeight( App.appName ) + 12;
        // The button width is 60% of the pane width, e.g. 228 gives 1368 / 10 = 136.
        int menuWidth = 6 * menuWindow.viewWidth / 10;
        int extraHeight = 0;
        // With 14 or more pages no toolbar is attached and extraHeight stays 0.
        if ( this.host.pageList.size() < 14 )
        {
            extraHeight = titleHeight + 12;
            Popup popupFrame; (popupFrame = new Popup()).bgColor = SettingsStore.colorTable[ 323 ];
            popupFrame.setBorders( 1, 0, 0, 0 );
            popupFrame.color = SettingsStore.colorTable[ 324 ];
            popupFrame.setWidth( menuWindow.viewWidth );
            popupFrame.setHeight( extraHeight );
            dialog = new Popup( (byte) 2);
            dialog.text = ResourceCache.getString( 252 );
            dialog.commandId = App.ACTION_NEW_WINDOW;
            dialog.textColor = SettingsStore.colorTable[ 325 ];
            // Centres the button in the frame: x is half of the frame width minus the button
            // width, and y likewise with the heights.
            dialog.setBounds( ( popupFrame.bounds[ 2 ] - menuWidth ) / 2, ( popupFrame.bounds[ 3 ] - titleHeight ) / 2, menuWidth, titleHeight );
            dialog.bgColor = SettingsStore.colorTable[ 423 ];
            dialog.borderStyle = 2;
            dialog.color = SettingsStore.colorTable[ 424 ];
            dialog.eventHandler = App.getInstance();
            popupFrame.addChild( dialog );
            menuWindow.toolbar = popupFrame;
        }
        // Content plus toolbar, capped at screen height minus 18, e.g. 300 + 40 on a 320 screen
        // gives 302.
        int viewHeight = Math.min( menuCanvas.fullHeight + extraHeight, host.screenHeight - 15 - 3 );
        menuWindow.setViewHeight( viewHeight );
        menuWindow.layoutContent();
        // Moves focus to the row recorded in the loop above.
        menuCanvas.bytecodeTable.focusNode( menuCanvas.focusNode, menuCanvas.focusIndex, 1 );
        host.refresh();
        selectedId = -1;
    }

    // -----------------------------------------------------------------------
    // hide()
    // -----------------------------------------------------------------------
    public final void hide()
    {
        // Nothing is torn down once the App has stopped running.
        if ( !App.isRunning() )
        {
            return;
        }
        App.mode = 0;
        host.hidePane( menuWindow, false );
        menuWindow = null;

        if ( menuCanvas != null )
        {
            menuCanvas.disposeAll();
            menuCanvas = null;
        }
        if ( App.getInstance().activePopup != null )
        {
            App.getInstance().activePopup.dispose();
            App.getInstance().activePopup = null;
        }
        selectedId = -1;
        selectedId = -1;
        host.resetCanvas();
        host.requestRedraw( 2359418 );
    }

    // -----------------------------------------------------------------------
    // handleBack()
    // -----------------------------------------------------------------------
    public final int handleBack()
    {
        App.getInstance().handleAction( (byte) 23 );
        this.hide();
        // Returns the same value hide() passes to requestRedraw().
        return 2359418;
    }
}
