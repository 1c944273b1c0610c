/*
 * Builds and drives an on-screen help layer over an image viewer's layout panel. It has ten static
 * overlay panels laid out as a grid of edges and corners, or as one centered study-view panel. It
 * also has a help icon with an invisible hover area in a bottom corner, and a small tooltip that
 * follows the cursor. Panels slide in and out through the host panel's animated layout while the
 * callbacks dim the view. Timers separate single from double clicks on the icon, hide the icon
 * after a delay, and hide the tooltip after a delay. The constructor must receive the panel and
 * the view before the widgets are built, because the first layout reads both.
 */
package com.calretro.epvweb.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.layout.client.Layout;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.LayoutPanel;

public class EPVWebHelp 
{
	/**
	 * HTML fragments that are concatenated into the static panels and the tooltip; most end with a
	 * line break so they can be chained.
	 */
	static String fliphelp = "-Double-Click to flip image<BR>";
	static String rothelp = "-Drag (lef/right) to rotate image<BR>";
	static String prevhelp = "-Click for previous series<BR>";
	static String nexthelp = "-Click for next series<BR>";
	static String backhelp = "-Click to retrun to study view<BR>";
	static String scrollhelp = "-Drag (up/down) to scroll<BR>";
	static String rulerhelp = "-Drag ruler/endpoints to place ruler<BR>-Double-Click on ruler to reset ruler<BR>-Click ruler for Quick Measure Mode (blinking ruler)<BR>";
	static String reporthelp = "-Click to show report";
	static String piphelp = "-Double-Click to hide localizer<BR>-Click to select localizer<BR>";
	static String cornerhelp = "-Double-Click to show PIP (if applicable)<BR>";

	/**
	 * Shorter variants shown only in the cursor tooltip, whose box is a fixed 200 by 55 pixels.
	 */
	static String rulerhelp_dyn = "-Drag ruler/endpoints to move<BR>-Double-Click to reset<BR>-Click for Quick Measure Mode<BR>";	
	static String piphelp_dyn = "-Double-Click to hide localizer<BR>-Click to select localizer<BR>";	
	static String cornerhelp_dyn = "-Double-Click to move localizer<BR>";	
	static String helpicon_dyn = "-Click for Help<BR>-Double-Click to toggle Dynamic Help<BR>";	
	
	static String general = "-Left-Drag to pan image<BR>-Right-Drag to window/level<BR>-Left+Right-Drag to zoom<BR>-Left-Double-Click reset image<BR>" +
		"-Right-Double-Click invert window/level<BR>-Middle-Drag to scroll<BR>-Scroll-Wheel to scroll<BR>-Left-Drag to measure in Quick Measure Mode (blinking ruler)<BR>" +
		"-Browser BACK to return to study view<BR>" +
		"<BR>-Double-Click Help Icon to toggle Dynamic Help<BR>-Hover to bottom corner to unhide Help Icon<BR>"; 
	
	static String studyview = "-Click thumbnail to select series<BR>-Drag (up/down) to scroll<BR>-Scroll-Wheel to scroll<BR>-Click study " +
			"header to show/hide report<BR>-Browser BACK to exit EP Web Viewer<BR>" +
			"<BR>-Double-Click Help Icon to toggle Dynamic Help<BR>-Hover to bottom corner to unhide Help Icon<BR>";
			
	/**
	 * Indexes 0 to 8 map to the edge and corner regions of the image view in reading order, with
	 * the general panel in the middle at index 4; index 9 is the study-view panel.
	 */
	HTML [] helpPanels;	
	HTML helpIconPanel;	
	HTML helpIconArea;	
	HTML dynamicHelp;
	LayoutPanel hostPanel = null;
	ERViewMobile view = null;
	/**
	 * Tracks whether the static panels are out; ToggleHelp flips it, and a click on any panel
	 * closes help only while it is true.
	 */
	public boolean bShowHelp = false;	
	boolean bShowDynamicHelp = false;	
	/**
	 * Set from the page's global setting in the constructor and flipped by double-clicking the
	 * help icon.
	 */
	public boolean bDynamicHelpEnabled = true;	

	// Delays a single click on the help icon so that a double click can cancel it
	Timer singleClickTimer = new Timer()
	{
		public void run()
		{
			ToggleHelp();
		}		
	};

	/**
	 * Creates all overlay widgets, adds them to the host panel, wires their handlers, and ends
	 * with an unanimated HideHelp so every panel starts off screen and the icon starts in its
	 * corner.
	 */
	void CreateHelpPanels()
	{
		helpPanels = new HTML[11];
		
		helpPanels[0] = new HTML(); 
		helpPanels[0].setHTML("This corner:<BR>" + backhelp);
		helpPanels[1] = new HTML(); 	
		helpPanels[1].setHTML("This edge:<BR>" + fliphelp + rothelp);
		helpPanels[2] = new HTML(); 
		helpPanels[2].setHTML("This corner:<BR>" + backhelp);
		helpPanels[3] = new HTML(); 		
		helpPanels[3].setHTML("This edge:<BR>" + prevhelp + fliphelp + scrollhelp);
		helpPanels[4] = new HTML(); 		
		helpPanels[4].setHTML("General:<BR>" + general);
		helpPanels[5] = new HTML(); 	
		helpPanels[5].setHTML("This edge:<BR>" + nexthelp + fliphelp + scrollhelp);
		helpPanels[6] = new HTML(); 		
		helpPanels[6].setHTML("PIP:<BR>" + piphelp + "<BR>This corner:<BR>" + cornerhelp);	
		helpPanels[7] = new HTML(); 		
		helpPanels[7].setHTML("Ruler:<BR>"  + rulerhelp + "<BR>This edge:<BR>" + fliphelp + rothelp);	
		helpPanels[8] = new HTML(); 
		helpPanels[8].setHTML("PIP:<BR>" + piphelp + "<BR>This corner:<BR>" + cornerhelp);
		helpPanels[9] = new HTML(); 	
		helpPanels[9].setHTML("Study View:<BR>" + studyview);
		
		dynamicHelp = new HTML(); 
		dynamicHelp.setHTML("dynamic help");		
		dynamicHelp.setStyleName("dynamicHelpOverlay"); 
		
		hostPanel.add(dynamicHelp);
		// The tooltip starts 200 px outside the top-left with zero size until ShowDynamicHelp
		// places it.
		hostPanel.setWidgetLeftWidth(dynamicHelp, -200, Style.Unit.PX, 0, Style.Unit.PX);
		hostPanel.setWidgetTopHeight(dynamicHelp, -200, Style.Unit.PX, 0, Style.Unit.PX);

		// Only indexes 0 to 9 get content, so the loop stops at 10 and skips empty slots.
		for (int i = 0; i < 10; i++)
		{
			if (helpPanels[i] == null) continue;
			helpPanels[i].setStyleName("helpOverlay"); 
			hostPanel.add(helpPanels[i]);
			helpPanels[i].addClickHandler(new ClickHandler()
				{
					public void onClick(ClickEvent event) 
					{						
						if (bShowHelp)
							ToggleHelp();
					}		
				});
		}
		
		helpIconPanel = new HTML();
		helpIconPanel.setStyleName("helpIconOverlay"); 
		helpIconPanel.setHTML("<strong>?</strong>");	
		
		helpIconPanel.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event) 
			{						
				// Defers the single-click action by the controller's double-click time; a double
				// click arriving within it cancels the timer, so a double click never also opens
				// or closes help.
				singleClickTimer.schedule((int)ERViewController.fDoubleClickTime);
			}		
		});	
		
		helpIconPanel.addDoubleClickHandler(new DoubleClickHandler()
		{
			public void onDoubleClick(DoubleClickEvent event) 
			{						
				singleClickTimer.cancel();
				ToggleDynamicHelp();
			}		
		});	

		helpIconPanel.addMouseMoveHandler(new MouseMoveHandler()
		{
			public void onMouseMove(MouseMoveEvent event) 
			{						
				int x = event.getRelativeX(hostPanel.getElement());
				int y = event.getRelativeY(hostPanel.getElement());
				// Code 100 selects the help icon's own tooltip text.
				ShowDynamicHelp(x, y, 100);
			}		
		});	
		
		hostPanel.add(helpIconPanel);
					
		// Transparent twin of the icon that occupies the same corner; HideHelpIcon moves only the
		// visible icon away, so hovering here still brings it back.
		helpIconArea = new HTML();
		helpIconArea.setStyleName("invisible"); 
		helpIconArea.setHTML("");	
		
		helpIconArea.addClickHandler(new ClickHandler()
		{
			public void onClick(ClickEvent event) 
			{						
				singleClickTimer.schedule((int)ERViewController.fDoubleClickTime);
			}		
		});	
		
		helpIconArea.addDoubleClickHandler(new DoubleClickHandler()
		{
			public void onDoubleClick(DoubleClickEvent event) 
			{						
				singleClickTimer.cancel();
				ToggleDynamicHelp();
			}		
		});	

		helpIconArea.addMouseMoveHandler(new MouseMoveHandler()
		{
			public void onMouseMove(MouseMoveEvent event) 
			{						
				int x = event.getRelativeX(hostPanel.getElement());
				int y = event.getRelativeY(hostPanel.getElement());
				ShowDynamicHelp(x, y, 100);
				// Also restarts the auto-hide timer through ShowHelpIcon.
				ShowHelpIcon();
			}		
		});	
		
		hostPanel.add(helpIconArea);		
		
		HideHelp(false);
	}

	/**
	 * Side length in pixels of the help icon and its hover area.
	 */
	static int helpSize = 80;
	static int helpIconHideDelay = 4000;
	
	Timer helpIconTimer = new Timer()
	{
		public void run()
		{
			HideHelpIcon();
		}		
	};
	
	static int hideDynamicHelpDelay = 4000;
	
	Timer dynamicHelpTimer = new Timer()
	{
		public void run()
		{
			HideDynamicHelp();			
		}		
	};
	
	// Dims the view while the help panels slide in
	Layout.AnimationCallback showHelpCallback = new Layout.AnimationCallback()
	{
		// At rest, the view stays dimmed to 20 percent while help is shown.
		public void onAnimationComplete() 
		{
			view.m_fGlobalDim = 0.2f;
		}
		public void onLayout(Layout.Layer layer, double progress) 
		{
			// Brightness falls linearly from 1.0 to 0.2; for example, progress 0.5 gives 1.0 - 0.4
			// = 0.6.
			view.m_fGlobalDim = 1.0f - 0.8f*(float)progress;
		}
	};
	
	// Restores the view brightness while the help panels slide out
	Layout.AnimationCallback hideHelpCallback = new Layout.AnimationCallback()
	{
		public void onAnimationComplete() 
		{
			view.m_fGlobalDim = 1.0f;
		}
		public void onLayout(Layout.Layer layer, double progress) 
		{
			// The inverse ramp from 0.2 back to 1.0; progress 0.25 gives 0.2 + 0.2 = 0.4.
			view.m_fGlobalDim = 0.2f + 0.8f*(float)progress;
		}
	};

	/**
	 * Sets the target positions for the help panels and animates toward them over one second. It
	 * is reached through ToggleHelp, which has already applied the hidden positions.
	 */
	public void ShowHelp()
	{
		int sideSize = 22;
		int middleSize = 30;

		// The icon moves to the bottom-left when the picture-in-picture sits bottom-right, so the
		// two never overlap; here it is pushed fully out of view while help is open.
		if (view.m_PIPPos == ERViewMobile.EPIPPosition.PIP_BOTTOMRIGHT)
		{
			hostPanel.setWidgetLeftWidth(helpIconPanel, -helpSize, Style.Unit.PX, helpSize, Style.Unit.PX);
			hostPanel.setWidgetLeftWidth(helpIconArea, -helpSize, Style.Unit.PX, helpSize, Style.Unit.PX);
		}
		else
		{
			hostPanel.setWidgetRightWidth(helpIconPanel, -helpSize, Style.Unit.PX, helpSize, Style.Unit.PX);
			hostPanel.setWidgetRightWidth(helpIconArea, -helpSize, Style.Unit.PX, helpSize, Style.Unit.PX);
		}
		hostPanel.setWidgetBottomHeight(helpIconPanel, -helpSize, Style.Unit.PX, helpSize, Style.Unit.PX);
		hostPanel.setWidgetBottomHeight(helpIconArea, -helpSize, Style.Unit.PX, helpSize, Style.Unit.PX);

		if (view.m_DisplayMode == ERViewMobile.EDisplayMode.DMSeriesSelect)				
		{
			// In series-select mode only the study-view panel appears, inset 30 percent on every
			// side, leaving a centered box 40 percent wide and tall.
			hostPanel.setWidgetLeftRight(helpPanels[9], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
			hostPanel.setWidgetTopBottom(helpPanels[9], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
		}
		else
		{
			// Corners become 22 percent squares. Edge panels span the middle 40 percent along
			// their edge, and the general panel fills the center 40 percent square. The 30 percent
			// insets along the edges were already set by HideHelp and are kept.
			hostPanel.setWidgetLeftWidth(helpPanels[0], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetTopHeight(helpPanels[0], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetLeftRight(helpPanels[1], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
			hostPanel.setWidgetTopHeight(helpPanels[1], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetRightWidth(helpPanels[2], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetTopHeight(helpPanels[2], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);	
			hostPanel.setWidgetLeftWidth(helpPanels[3], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetTopBottom(helpPanels[3], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
			hostPanel.setWidgetLeftRight(helpPanels[4], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
			hostPanel.setWidgetTopBottom(helpPanels[4], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
			hostPanel.setWidgetRightWidth(helpPanels[5], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetTopBottom(helpPanels[5], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
			hostPanel.setWidgetLeftWidth(helpPanels[6], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetBottomHeight(helpPanels[6], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetLeftRight(helpPanels[7], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
			hostPanel.setWidgetBottomHeight(helpPanels[7], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetRightWidth(helpPanels[8], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
			hostPanel.setWidgetBottomHeight(helpPanels[8], 0, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		}
		hostPanel.animate(1000, showHelpCallback);		
	}
	
	/**
	 * Moves every static panel to its hidden spot and puts the icon back in its corner. Without
	 * animation, the positions take effect at the next layout pass, as at construction.
	 */
	public void HideHelp(boolean bAnimate)
	{
		int sideSize = 22;
		int middleSize = 30;
		// Insets past the center collapse the middle panels to nothing
		int collapsedSize = 51;
		
		// A negative offset equal to the 22 percent size places each edge and corner panel just
		// beyond its edge of the host panel.
		hostPanel.setWidgetLeftWidth(helpPanels[0], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetTopHeight(helpPanels[0], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetLeftRight(helpPanels[1], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
		hostPanel.setWidgetTopHeight(helpPanels[1], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetRightWidth(helpPanels[2], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetTopHeight(helpPanels[2], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);	
		hostPanel.setWidgetLeftWidth(helpPanels[3], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetTopBottom(helpPanels[3], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
		// Insets of 51 percent from both sides leave a negative extent, for example 100 - 51 - 51
		// = -2 percent.
		hostPanel.setWidgetLeftRight(helpPanels[4], collapsedSize, Style.Unit.PCT, collapsedSize, Style.Unit.PCT);
		hostPanel.setWidgetTopBottom(helpPanels[4], collapsedSize, Style.Unit.PCT, collapsedSize, Style.Unit.PCT);
		hostPanel.setWidgetRightWidth(helpPanels[5], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetTopBottom(helpPanels[5], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
		hostPanel.setWidgetLeftWidth(helpPanels[6], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetBottomHeight(helpPanels[6], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetLeftRight(helpPanels[7], middleSize, Style.Unit.PCT, middleSize, Style.Unit.PCT);
		hostPanel.setWidgetBottomHeight(helpPanels[7], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetRightWidth(helpPanels[8], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		hostPanel.setWidgetBottomHeight(helpPanels[8], -sideSize, Style.Unit.PCT, sideSize, Style.Unit.PCT);
		
		if (view.m_PIPPos == ERViewMobile.EPIPPosition.PIP_BOTTOMRIGHT)
		{
			hostPanel.setWidgetLeftWidth(helpIconPanel, 0, Style.Unit.PX, helpSize, Style.Unit.PX);
			hostPanel.setWidgetLeftWidth(helpIconArea, 0, Style.Unit.PX, helpSize, Style.Unit.PX);
		}
		else
		{
			hostPanel.setWidgetRightWidth(helpIconPanel, 0, Style.Unit.PX, helpSize, Style.Unit.PX);
			hostPanel.setWidgetRightWidth(helpIconArea, 0, Style.Unit.PX, helpSize, Style.Unit.PX);
		}
		hostPanel.setWidgetBottomHeight(helpIconPanel, 0, Style.Unit.PX, helpSize, Style.Unit.PX);
		hostPanel.setWidgetBottomHeight(helpIconArea, 0, Style.Unit.PX, helpSize, Style.Unit.PX);
		
		hostPanel.setWidgetLeftRight(helpPanels[9], collapsedSize, Style.Unit.PCT, collapsedSize, Style.Unit.PCT);
		hostPanel.setWidgetTopBottom(helpPanels[9], collapsedSize, Style.Unit.PCT, collapsedSize, Style.Unit.PCT);			
				
		if (bAnimate)
			hostPanel.animate(1000, hideHelpCallback);
		
		// Starts the icon's auto-hide countdown when dynamic help is off.
		HideHelpIconDelay();
	}
	
	public void ToggleHelp()
	{
		bShowHelp = !bShowHelp;		
		// Applies any pending layout at once, so the animation that follows starts from the
		// current positions rather than from stale ones.
		hostPanel.forceLayout();
		if (bShowHelp)
			ShowHelp();
		else
			HideHelp(true);
	}
	
	/**
	 * Disabling starts the icon auto-hide countdown. Enabling brings the icon back and stops the
	 * countdown, because HideHelpIconDelay only reschedules while disabled.
	 */
	public void ToggleDynamicHelp()
	{
		if (bDynamicHelpEnabled)
		{
			bDynamicHelpEnabled = false;

			HideHelpIconDelay();
		}
		else
		{
			bDynamicHelpEnabled = true;

			ShowHelpIcon();
		}
	}		

	/**
	 * Starts true because construction leaves the icon on screen in its corner.
	 */
	boolean bHelpIconShowing = true;
	
	public void ShowHelpIcon()
	{
		// Runs even when the icon is already visible, so each hover restarts the hide countdown.
		HideHelpIconDelay();
		if (bHelpIconShowing)
			return;
		bHelpIconShowing = true;
		if (view.m_PIPPos == ERViewMobile.EPIPPosition.PIP_BOTTOMRIGHT)
			hostPanel.setWidgetLeftWidth(helpIconPanel, 0, Style.Unit.PX, helpSize, Style.Unit.PX);
		else
			hostPanel.setWidgetRightWidth(helpIconPanel, 0, Style.Unit.PX, helpSize, Style.Unit.PX);
		hostPanel.setWidgetBottomHeight(helpIconPanel, 0, Style.Unit.PX, helpSize, Style.Unit.PX);		
		// Only the visible icon moves back; the hover area never leaves the corner.
		hostPanel.animate(500);
	}
	
	public void HideHelpIcon()
	{
		// Marks the icon hidden so the next ShowHelpIcon actually moves it back.
		bHelpIconShowing = false;
		if (view.m_PIPPos == ERViewMobile.EPIPPosition.PIP_BOTTOMRIGHT)
			hostPanel.setWidgetLeftWidth(helpIconPanel, -helpSize, Style.Unit.PX, helpSize, Style.Unit.PX);
		else
			hostPanel.setWidgetRightWidth(helpIconPanel, -helpSize, Style.Unit.PX, helpSize, Style.Unit.PX);
		hostPanel.setWidgetBottomHeight(helpIconPanel, -helpSize, Style.Unit.PX, helpSize, Style.Unit.PX);
		hostPanel.animate(1000);		
	}
	
	// The help icon only auto-hides while dynamic help is disabled
	public void HideHelpIconDelay()
	{
		helpIconTimer.cancel();
		if (!bDynamicHelpEnabled) 
			helpIconTimer.schedule(helpIconHideDelay);
	}
	
	static int cursorOffsetX = 16;
	static int cursorOffsetY = 16;
	
	/**
	 * Positions the tooltip next to the cursor, picks its text from the area code, and shows it
	 * without animation. Each call restarts the four-second hide timer, so the tooltip stays up
	 * while the pointer keeps moving.
	 */
	public void ShowDynamicHelp(int x, int y, int nCode) 
	{
		if (!bDynamicHelpEnabled)
			return;
		
		bShowDynamicHelp = true;

		int w = hostPanel.getOffsetWidth();
		int h = hostPanel.getOffsetHeight();

		// Place the tooltip beside the cursor, flipping sides near the panel edges
		if (x + 200+32 < w)
			hostPanel.setWidgetLeftWidth(dynamicHelp, x + cursorOffsetX, Style.Unit.PX, 200, Style.Unit.PX);
		else
			hostPanel.setWidgetRightWidth(dynamicHelp, w - x + cursorOffsetX, Style.Unit.PX, 200, Style.Unit.PX);
		
		// Vertical flip: with h = 600 and y = 500, 632 is not below 600, so the box is anchored
		// 116 px from the bottom and ends 16 px above the cursor.
		if (y + 66+66 < h)
			hostPanel.setWidgetTopHeight(dynamicHelp, y + cursorOffsetY, Style.Unit.PX, 55, Style.Unit.PX);
		else
			hostPanel.setWidgetBottomHeight(dynamicHelp, h - y + cursorOffsetY, Style.Unit.PX, 55, Style.Unit.PX);
			
		// Codes come from callers, who report which region is under the cursor. Codes 30 and 35
		// share one text, and any unknown code falls back to the placeholder text.
		switch (nCode)
		{
			case 10:
				dynamicHelp.setHTML(reporthelp);				
			break;	

			case 20:
				dynamicHelp.setHTML(fliphelp + prevhelp + scrollhelp);				
			break;	
			
			case 25:
				dynamicHelp.setHTML(fliphelp + nexthelp + scrollhelp);				
			break;	
		
			case 30:
			case 35:
				dynamicHelp.setHTML(fliphelp + rothelp);				
			break;	
			
			case 40:
				dynamicHelp.setHTML(rulerhelp_dyn);				
			break;	
			
			case 50:
				dynamicHelp.setHTML(cornerhelp_dyn);				
			break;	

			case 55:
				dynamicHelp.setHTML(piphelp_dyn);				
			break;	

			case 32:
				dynamicHelp.setHTML(backhelp);				
			break;	
				
			case 100:
				dynamicHelp.setHTML(helpicon_dyn);				
			break;	
			
			default:
				dynamicHelp.setHTML("dynamic help");				
			break;	
				
		}

		// Tooltip moves take effect immediately rather than being animated like the panels.
		hostPanel.forceLayout();

		dynamicHelpTimer.cancel();
		dynamicHelpTimer.schedule(hideDynamicHelpDelay);															
	}
	
	public void HideDynamicHelp()
	{
		// The flag skips redundant layouts when the timer fires after the tooltip is already
		// hidden.
		if (bShowDynamicHelp)
		{
			// Returns the tooltip to the same zero-size spot outside the top-left corner that
			// CreateHelpPanels uses.
			hostPanel.setWidgetLeftWidth(dynamicHelp, -200, Style.Unit.PX, 0, Style.Unit.PX);
			hostPanel.setWidgetTopHeight(dynamicHelp, -200, Style.Unit.PX, 0, Style.Unit.PX);	

			hostPanel.forceLayout();

			bShowDynamicHelp = false;
		}
	}		

	/**
	 * Reads a page-level JavaScript global through GWT's native interface and returns null when it
	 * is not defined.
	 */
	public native static String getDynamicHelpEnabled() /*-{
		if ($wnd.dynamicHelpEnabled != undefined)
			return $wnd.dynamicHelpEnabled;
		else
			return null;
	}-*/;		

	/**
	 * Both arguments must be stored before CreateHelpPanels runs, since its closing HideHelp call
	 * reads the view's picture-in-picture position and lays out on the panel.
	 */
	public EPVWebHelp(LayoutPanel panel, ERViewMobile _view)
	{
		hostPanel = panel;
		view = _view;
						
		String enableDynHelp = getDynamicHelpEnabled();
		if (enableDynHelp != null && !enableDynHelp.isEmpty())
		{
			// Only values beginning with "no" or "false" switch dynamic help off, and the match is
			// case-sensitive; an absent, empty or other value leaves it on.
			if (enableDynHelp.startsWith("no") || enableDynHelp.startsWith("false"))
				bDynamicHelpEnabled = false;
		}

		CreateHelpPanels();
	}
}
