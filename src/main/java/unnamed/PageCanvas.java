/*
 * Shows a loading screen with a logo, a status message and an animated row of dots, and in most
 * cases hands the display to the main menu once loading ends. The constructor starts a background
 * thread running run(). That thread calls markDirty every 300 ms, or every 1000 ms for page type
 * 2, until statusCode reaches 99, and then switches the display. render() draws a progress-bar
 * layout for page type 2; for other types it draws a message chosen from statusCode, busyState,
 * hasError and pageType. Outside callers drive the screen through setStatus, advanceProgress and
 * the public fields, while keys, taps and commands lead to goBack, returnToMain or retryLoad.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 *
 * 程序页面
 */
public final class PageCanvas extends Renderer
        implements Runnable, CommandListener
{
    private WebClient client = null;
    private Display display = null; //Display实例，程序的输出对象

    private int canvasWidth = 0;
    private int canvasHeight = 0; //程序界面尺寸
    /**
     * Set true by showNotify and sizeChanged, and cleared by render after a full redraw of the
     * background and layout.
     */
    private boolean repaintNeeded = true; //是否需要完整重绘

    
    /** 内部状态码 */
    public int statusCode = 0;
    /** The start-up option (App.optionKey) that WebClient read for this splash. */
    public boolean optionEnabled = false;

    /**
     * drawSoftKey records these soft-key hit areas while painting and pointerPressed reads them;
     * they stay 0 until a soft key has been drawn.
     */
    private short leftKeyStartX = 0;
    private short leftKeyEndX = 0;	// 左软键起始坐标和结束坐标
    private short rightKeyStartX = 0; //右软键起始坐标
    private int softKeyY = 0; //软键的纵坐标
    
    /**
     * Runs 0..5 and gives the number of lit dots in the busy indicator.
     */
    private int spinnerFrame = 0; //加载事件动画指针
    
    /** 程序的工作状态，忙时取值-1，空闲时取值0 */
    public byte busyState = 0;

    /** 结果标志 */
    public byte resultFlag = -1;

  
    private Command reloadCommand;

    private Command backCommand;

    private Command actionCommand;

    /** 是否有错 */
    public boolean hasError = false;

    /** 显示方式 */
    public byte pageType = 0;
	
	//程序状态文本
	private Font font = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private int lineHeight = 0; //文本的行高
	private Image logoImage = null;
	private int textY = 0; //文本起始Y坐标
	private int buttonsY = 0; //图标及进度指示的Y坐标
	private int textHeight = 0; //文本显示高度
	
	/**
	 * Percentage shown by the page type 2 progress bar; both advanceProgress and render change it.
	 */
	private int progressPercent = 0;
	
	private boolean firstPaint = true;

    /**
     * The type is narrowed to a byte and selects the layout and key behaviour; any failure to
     * switch to full-screen mode is ignored.
     */
    public PageCanvas(WebClient browser, int type)
    {
        this.client = browser;
        this.display = browser.appDisplay;
        pageType = (byte)type;
        actionCommand = new Command(ResourceCache.getString(283), Command.CANCEL, 0);
        try
        {
        	if(!DeviceProfile.hasCapability5())
        		setFullScreenMode(true);

        } catch (Throwable _ex)
        {
        }
        // Very small fonts get a taller row: if the small bold font is 9 px or less, the line
        // height becomes the large bold font height plus 1 instead of the font height plus 2.
        lineHeight = font.getHeight() + 2;
		if (font.getHeight() <= 9)
			lineHeight = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight() + 1;
		StringUtil.init();

    	if(DeviceProfile.hasCapability5() && hasCommandBar()){
    		addCommand(actionCommand);
    		setCommandListener(this);
    	}
        // Started last, so run() sees pageType and the other fields already set.
        Thread loadThread = new Thread(this);
        loadThread.start();
    }

    /**
     * 显示画面前执行
     */
    public final void showNotify()
    {
    	App.notifyCount = 0;
    	// Page type 3 starts task 26 every time the screen is shown, not only the first time.
    	if(pageType == 3)
    		new TaskThread(26, null).start();

        repaintNeeded = true;
    }

    public final void sizeChanged(int w, int h)
    {
        repaintNeeded = true;
    }

    public final void commandAction(Command c, Displayable d)
    {
    	if (actionCommand == c)
    		retryLoad();
    	else if(reloadCommand == c)
    		returnToMain();
    	else if(backCommand == c)
    		goBack();

    }

      /**
       * The confirm key goes back when a retry choice is showing, and otherwise retries when a
       * command bar applies; the back key acts only when a retry choice is showing.
       */
      public final void onKey(int keyCode)
	  {
        App.getInstance().dismissDialog();

        if(StringUtil.isConfirmKey(StringUtil.mapKeyCode(keyCode)))
        {
			if (isRetryReady())
				goBack();
			else if (hasCommandBar())
				retryLoad();
        }else if(StringUtil.isBackKey(keyCode))
        {
			if (isRetryReady())
				returnToMain();
        }
     }

	/**
	 * A single tap can match both areas: the right key is any point past rightKeyStartX below
	 * softKeyY, and the left key lies strictly between leftKeyStartX and leftKeyEndX.
	 */
	public final void pointerPressed(int x, int y)
	{
		if (x > rightKeyStartX && y > softKeyY)
		{
			if (isRetryReady())
				goBack();
			else if (this.hasCommandBar())
				this.retryLoad();
		}
		if (this.leftKeyStartX < x && x < this.leftKeyEndX && y > this.softKeyY)
			if (this.isRetryReady())
				returnToMain();
		
	}

    private void goBack()
    {
    	display.setCurrent(App.getInstance());
    }



    private void returnToMain()
    {
		App instance = App.getInstance();;
    	display.setCurrent(instance);
    	// returnState is set before resume() so the resumed App can read it.
    	instance.returnState = 1;
    	instance.resume();
    }
    

    /**
     * 取消当前的抓取任务，必要时重新抓取
     */
    private void retryLoad()
    {
    	long waiting = System.currentTimeMillis();
    	// busyState -1 makes render show message 150, and serviceRepaints paints that before the
    	// cancel work below.
    	busyState = -1;	//强制重绘
    	serviceRepaints();
    	Network task = null;
    	Pane item = null;
    	// Picks the task to cancel: the current pane's activeEffect, which also moves the status
    	// to 99, or else its transition; if there is no menu or pane, pendingTask is used.
    	if (WebClient.mainMenu != null && (item = WebClient.mainMenu.getCurrentPane()) != null)
    	{
    		if((task = item.activeEffect) != null)
    			setStatus(99);
    		else
				task = item.transition;
    	}else task = pendingTask;
    	// Only a task that is still pending is cancelled, and the pane is reset to state 0.
    	if (task != null && task.isPending())
    	{
    		task.setCancelled(true);
			if (pageType == 1 && waiting > 8000 && !task.isPending())
				App.getInstance().showMessage(ResourceCache.getString(355), true);
    		if(item != null)
    			item.setState(0);

			// A fresh fetch happens only for status 0..50 on page type 0 or 5; if the fetch
			// throws, the status becomes 99.
			if ((statusCode < 51 && statusCode >= 0) && (pageType == 0 || pageType == 5))
    		{
				try{
    				task.fetch(false);
    			}catch (Throwable e)
    			{
    				setStatus(99);
    			}
			}
		}
	}

    /**
     * Position 1 right-aligns the label with a 2 px margin and records rightKeyStartX; position 0
     * draws at x 2 and records leftKeyEndX. A colour of 0xFFFFFFFF skips the background fill. With
     * height 320 and lineHeight 16, the bar starts at y 302.
     */
    private void drawSoftKey(OffsetGraphics g, String key, int color, byte pos){

		short x = 2;
		if(pos == 1)
			x = rightKeyStartX = (short)(canvasWidth - font.stringWidth(key) - 2);
		else
			leftKeyStartX = 2;

		if(pos == 0)
			leftKeyEndX = (short)(leftKeyStartX + font.stringWidth(key));
    	int softKeyH = lineHeight + 2;
    	softKeyY = canvasHeight - softKeyH;
    	if(color != 0xFFFFFFFF){
    		g.setColor(color);
    		g.fillRect(0, softKeyY, canvasWidth, softKeyH);
    	}
    	g.setFont(font);
    	g.setColor(0x00039dfd);
    	g.drawText(key, x, softKeyY);
    }


    /**
     * 绘制程序忙的图标和文本.
     */
    public final void render(OffsetGraphics g)
    {
		canvasWidth = getWidth();
		canvasHeight = getHeight();

    	try{
			if (pageType == 2)
			{
				// A full redraw happens when repaintNeeded is set, or on every frame when
				// lacksCapability20 is false.
				if (canvasWidth !=getWidth()
						|| canvasHeight != getHeight()
						|| repaintNeeded
						|| !DeviceProfile.lacksCapability20())
				{
					if (logoImage == null)
						logoImage = StringUtil.loadImage("30");
					g.setColor(0xf7fcff);
					g.fillRect(0, 0, canvasWidth, canvasHeight);
					// Subtraction binds before the shift, so the logo and four text lines are
					// centred together: height 320, logo 60, lineHeight 16 gives (320 - 124) >> 1
					// = 98.
					buttonsY = canvasHeight - (logoImage.getHeight() + (lineHeight << 2)) >> 1;
					g.drawImage2(logoImage, canvasWidth - logoImage.getWidth() >> 1, buttonsY, 20);
					buttonsY += logoImage.getHeight();
			    	if(DeviceProfile.lacksCapability20())
			    		logoImage = null;
				}
			    int maxWidth = canvasWidth - 40;
				char text[][] = StringUtil.wrapText(ResourceCache.getString(154), maxWidth, font, -1);
				// Centres the wrapped text plus three extra lines in the space under the logo,
				// then raises it by 10 px.
				int startX = buttonsY + (canvasHeight - buttonsY - lineHeight * (text.length + 3) >> 1) - 10;
				g.setFont(font);
				g.setColor(0x00039dfd);
				for (int i = 0; i < text.length; i++)
				{
					startX += lineHeight;
					g.drawChars(text[i], 0, text[i].length, (canvasWidth - font.charsWidth(text[i], 0, text[i].length) >> 1), startX);
				}

				g.setColor(0x00878787);
				// The bar sits 1.5 lines below the text, and is clamped so it stays above the
				// bottom line.
				startX += lineHeight + (lineHeight >> 1);
				if(startX  >= canvasHeight - lineHeight)
					startX = canvasHeight - lineHeight - 2;
				g.drawRect(20, startX, maxWidth, lineHeight - 2);
				// From 60 up to 99 the value creeps up by one on each paint and stops at 99; only
				// an exact 100 is left unchanged.
				progressPercent = ( progressPercent != 100 && progressPercent >= 60) ? (Math.min(++progressPercent,99)):progressPercent;
				g.setColor(0x00e1760b);
				g.fillRect(22, startX + 2, maxWidth * progressPercent / 100 - 3, (lineHeight - 5));

				g.setColor(0x00878787);
				String progText = new StringBuffer().append(progressPercent).append("%").toString();
				int progTextW = font.stringWidth(progText);
				g.drawAlignedText(progText, canvasWidth - progTextW -23, startX, progTextW, lineHeight, 2, 2);
				return;

		}

		PageCanvas theCanvas = this;
		// Runs once, on the first paint of page type 0 on capability-22 devices, and then reports
		// readiness to App.
		if(pageType == 0 && theCanvas.firstPaint &&DeviceProfile.hasCapability22())
		{
			StringUtil.init();
			StringUtil.clearCaches();
			PropertyCodec.initFontSizes();
			theCanvas.firstPaint = false;
			App.getInstance().notifyReady();
		}
		
    	String text = "";
    	// Page type 0 without an error shows no message.
    	if(pageType != 0 || hasError)
    	{
            
    		int status = statusCode;
	        byte busy = busyState;
            theCanvas = this;


            // Page type 3 shows message 157 unless the status is 99 with a nonzero resultFlag, in
            // which case it shows 158.
            if(theCanvas.pageType == 3)
            	text = (status != 99 || theCanvas.resultFlag == 0)? (ResourceCache.getString(157)) : (ResourceCache.getString(158));
            else
            {
	            // Only page type 0 gets a prefix: 143 when there is an error, 152 otherwise.
	            String errPrefix = theCanvas.pageType == 0 ? (theCanvas.hasError ? ResourceCache.getString(143) : ResourceCache.getString(152)) : "";

	            // A busy state of -1 overrides every status code.
	            if (busy == -1)
				{
					text = ResourceCache.getString(150);
				} else
				{
					switch (status)	//根据不同的状态码选择提示图标，绘制对应文本
					{
	                case 1:
	                    text = errPrefix + ResourceCache.getString(144);
	                    break;

	                case 2:
	                    text = errPrefix + ResourceCache.getString(145);
	                    break;

	                case 3:
	                    text = errPrefix + ResourceCache.getString(146);
	                    break;

	                case 20:
	                case 21:
	                case 22:
	                case 23:
	                    // Statuses 20 to 23 show a count of status minus 19, so status 22 shows 3.
	                    text = errPrefix + ResourceCache.getString(151)
	                                 + "[" +  ResourceCache.getString(155) + (status - 19)
	                                 + ResourceCache.getString(156) + "]";
	                    break;

	                case 50:
	                    text = errPrefix + ResourceCache.getString(147);
	                    break;

	                case 51:
	                    text = errPrefix + ResourceCache.getString(148);
	                    break;

					case 99:
						// Status 99 uses message 153 on page type 1 and 149 on other types.
						text = errPrefix + (ResourceCache.getString(theCanvas.pageType == 1 ? 153 : 149));
						break;

					default:
						text = errPrefix;
						break;
	                }
	            }
        	}
        	
	    }

		// A null wrap result becomes an empty array, so the drawing loops simply run zero times.
		char[][] textArray = StringUtil.wrapText(text, canvasWidth, font, -1);
		if(textArray == null)
			textArray = new char[0][0];

		if( canvasWidth !=getWidth()
				|| canvasHeight != getHeight()
				|| repaintNeeded
				|| !DeviceProfile.lacksCapability20())
		{
			g.setColor(0x00f7fcff);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
            // The logo is drawn only on screens at least 220 px tall, but it is loaded either way
            // because its width is still used.
            boolean canDrawLogo = canvasHeight >= 220;
        	if(logoImage == null)
				logoImage = StringUtil.loadImage("30");
			int logoHeight = canDrawLogo ? logoImage.getHeight() : 0;
            int textHeight = logoHeight + lineHeight + lineHeight * Math.max(1, textArray.length)  + 10;
			// With height 320, logo 60, lineHeight 16 and one text line, textHeight is 102, the
			// margin is (320 - 102 - 16) / 6 = 33, and imgTop is 49 + 33 = 82.
			int margin = (canvasHeight - textHeight - lineHeight) / 6;
			int imgTop = margin * 3 / 2 + (margin > 10 ? margin: 2);
			if(canDrawLogo)
				g.drawImage2(logoImage, canvasWidth - logoImage.getWidth() >> 1, imgTop, 20);
            
			
            int startY = imgTop + (logoHeight + (margin >> 1));
            String s = "UCBrowser 9.5 by Tovan";
			g.setFont(font);
            g.setColor(0x00039dfd);
			// A fixed title line, centred below the logo.
			g.drawText("UCBrowser 9.5 by Tovan",
                            (canvasWidth - font.stringWidth(s)) >> 1,
								startY);

            startY += (lineHeight + margin);
            theCanvas = this;
            // These fields keep the layout so that frames without a full redraw can still clear
            // and draw the message band; the local textHeight hides the field, which is stored 10
            // px taller.
            theCanvas.textY = startY;
            textHeight = lineHeight * Math.max(1, textArray.length) + margin;
            theCanvas.buttonsY = theCanvas.textY + textHeight;
            theCanvas.textHeight = textHeight + 10;

			if (hasCommandBar())
				drawSoftKey(g, ResourceCache.getString(283), 0xFFFFFFFF, (byte) 1);
	    	// On devices lacking capability 20, the logo is dropped after each full draw and
	    	// loaded again on the next one.
	    	if(DeviceProfile.lacksCapability20())
	    		logoImage = null;
			repaintNeeded = false;
		}

		if (isRetryReady())
		{
			// Retry-ready screens repaint both soft keys on every frame, not only on full redraws.
			drawSoftKey(g, ResourceCache.getString(159), 0x00f7fcff, (byte) 0);
			drawSoftKey(g, ResourceCache.getString(160), 0xFFFFFFFF, (byte) 1);
		}

        	// Every frame clears just the message band and redraws it, so status changes show
        	// without a full redraw.
        	g.setColor(0xf7fcff);
    		g.fillRect(0, textY, canvasWidth, textHeight);
        	g.setFont(font);
        	g.setColor(0x00039dfd);
        int cur_y = textY;
        for (int i = 0; i < textArray.length; i++) {
        	g.drawChars(textArray[i], 0, textArray[i].length, (canvasWidth - font.charsWidth(textArray[i], 0, textArray[i].length) >> 1), cur_y);
			cur_y += lineHeight;
		}

		// 绘制忙碌的指针
		int spinnerX = canvasWidth - 70;
        spinnerX >>= 1;
        for (int i = 1; i < 6; i++)
        {
            g.setColor(i > 0 && i <= spinnerFrame ? 0x00029efd : 0x00ecf2f6);
			g.fillRect(spinnerX + (i - 1) * 15, buttonsY, 4, 4);
        }
		spinnerFrame  = ++spinnerFrame % 6;
    	} catch (Throwable _ex)
        {
        }
    }


    /**
     * 设置内部状态
     *
     * @param status 状态码
     */

    public final synchronized void setStatus(int status)
    {
        // Once the status reaches 99 or more it is final, and later calls cannot overwrite it.
        if (statusCode >= 99)
            return;

        statusCode = status;

        this.markDirty(2359418);
    }

    /**
     * 定时刷新画面，结束后返回主界面.
     */


    public final void run()
    {
        // After status 99, page type 3 goes to the main menu when resultFlag is 0; otherwise it
        // adds retry and back commands and stays. Other types repaint, wait one more period and
        // then switch to the main menu.
        long timeout = 300;
        boolean staying = false;
        if (pageType == 2)
            timeout = 1000;
        try{	//出错时也保证能返回主界面
        	while (true)
        	{
				Thread.sleep(timeout);
				if (statusCode != 99)
				{
					this.markDirty(2359418);
					continue;
				}
				if (pageType == 3)
				{
					if (resultFlag == 0)
					{
						display.setCurrent(WebClient.mainMenu);
						App.getInstance().showMainPage();
					}
					else
					{
						if(DeviceProfile.hasCapability5())
						{
							reloadCommand = new Command(ResourceCache.getString(159), Command.OK, 0);
							addCommand(reloadCommand);
							backCommand = new Command(ResourceCache.getString(160), Command.CANCEL, 0);
							addCommand(backCommand);
						}
							// staying keeps the font and logo, because this screen is still in
							// use.
							staying = true;
							serviceRepaints();					
					}
				} else
				{
					this.markDirty(2359418);
					Thread.sleep(timeout);
					if (display.getCurrent() != WebClient.mainMenu)
						display.setCurrent(WebClient.mainMenu);
				}
				break;
			}

		} catch (Throwable _ex)
		{
			try
			{
				// On any error the main menu is shown; if it does not exist yet, the thread first
				// waits 10 s.
				if (WebClient.mainMenu != null)
					display.setCurrent(WebClient.mainMenu);
				else
				{
					Thread.sleep(10000L);
					display.setCurrent(WebClient.mainMenu);
				}
			} catch (Exception _ex2)
			{
			}
		} finally{
            // Runs on every exit path: it flags the pending return, clears gameCanvas, and
            // releases resources unless the screen stays.
            client.pendingReturn = true;
            if (!staying)
                releaseResources();
            WebClient.instance.gameCanvas = null;
		}
		
    }
    
    
	/**
	 * Adds value while the sum stays under 60; otherwise it jumps to value only when that is not
	 * lower. At 50, adding 20 leaves 50, while adding 70 gives 70. The repaint is then serviced
	 * right away.
	 */
	public final void advanceProgress(int value){
		if(progressPercent + value < 60)
			progressPercent += value;
		else if(progressPercent <= value)
			progressPercent  = value;
		
        repaint();
        serviceRepaints();
	}
	
     public Network pendingTask;

	/**
	 * A command bar applies when there is an error, for page types 1 and 5, and for type 3 unless
	 * resultFlag is 1.
	 */
	private boolean hasCommandBar()
	{
		if(hasError || pageType == 1
					|| (pageType == 3 && resultFlag != 1) || pageType == 5)
		return true;
		return false;
	}

	/**
	 * A retry choice shows only on page type 3 once the status is 99 and resultFlag is 1.
	 */
	private boolean isRetryReady()
	{
		if(pageType == 3 && statusCode == 99 && resultFlag == 1)
			return true;
		return false;
	}

	private void releaseResources()
	{
		font = null;
		actionCommand = null;
	    logoImage = null;
	}
    
}
