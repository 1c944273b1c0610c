/*
 * Boots a browser study viewer. It builds a GWT layout around a WebGL canvas, compiles six shader
 * programs and uploads six textures into the shared ERViewMobile, then redraws it every 50 ms from
 * a timer. If the page URL carries cStudy, it asks the server for a study descriptor, and the
 * callback parses it, hands it to the view, opens the series and image named by cSeries and
 * cImageNumber, and adds a report iframe beside the canvas. Canvas mouse events become touch-style
 * calls on ERViewController, with dragstate and the prev arrays carrying pointer state between
 * events. History tokens "studyview" and "imageview<n>" switch between the series selector and a
 * series.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ERDoc;
import com.calretro.epvweb.shared.ERSchedulerST;
import com.calretro.epvweb.shared.JTextureManager;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.ContextMenuHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.event.dom.client.LoadEvent;
import com.google.gwt.event.dom.client.LoadHandler;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseDownHandler;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseMoveHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.googlecode.gwtgl.binding.WebGLRenderingContext;
import com.googlecode.gwtgl.binding.WebGLShader;

/**
 * Registered as its own handler for canvas mouse events. The handlers use activity, help and m_UI,
 * which are set up in onModuleLoad, so that method must run first.
 */
public class EPVWeb implements EntryPoint, MouseMoveHandler, MouseDownHandler, MouseUpHandler, ContextMenuHandler, MouseWheelHandler, DoubleClickHandler
{
	/**
	 * Both are created in onModuleLoad, and only once a WebGL context exists.
	 */
	public static JTextureManager tm;
	public static ERSchedulerST sch;
	/**
	 * Set by the first resizeCanvas call. It stays null when WebGL is unavailable, and in that
	 * case every GL step after resizeCanvas is skipped.
	 */
	public static WebGLRenderingContext glContext ;

	ERViewMobile m_ERView;
	ERViewController m_UI;

	ERDoc erdoc = null ;
	int width=0 ;
	int height=0 ;
	/**
	 * 0 means no study was requested, 1 means the request is pending, 2 means the parse succeeded
	 * and 3 means it failed. drawScene passes this to UpdateView on every frame.
	 */
	int status=0 ;

	/**
	 * GWT.create builds the client proxy for EPVWebService; the study descriptor request goes
	 * through it.
	 */
	public static final EPVWebServiceAsync commsService = GWT.create(EPVWebService.class);
     
	/**
	 * Compiles one shader on the shared context. If compilation fails, it throws with the compiler
	 * log, which aborts initShaders and with it start.
	 */
	private WebGLShader getShader( int type, String source ) 
	{
		WebGLShader shader = glContext.createShader(type);
		glContext.shaderSource(shader, source);
		glContext.compileShader(shader);
		if (!glContext.getShaderParameterb(shader, WebGLRenderingContext.COMPILE_STATUS)) {
			throw new RuntimeException(glContext.getShaderInfoLog(shader));
		}
		return shader;
	}

	/**
	 * Maps shader slots 0–5 to fragment sources; any other index yields null. Slots 0–2 draw
	 * images and 3–5 are flat shaders.
	 */
	private String getShaderSource(int nShader)
	{
		switch (nShader)
		{
		case 0:
			return Resources.INSTANCE.fragmentShaderM8().getText(); 
		case 1:
			return Resources.INSTANCE.fragmentShaderM16().getText(); 
		case 2:
			return Resources.INSTANCE.fragmentShaderC24().getText(); 
		case 3:
			return Resources.INSTANCE.fragmentShaderA8().getText(); 
		case 4:
			return Resources.INSTANCE.fragmentShaderRGBA().getText(); 
		case 5:
			return Resources.INSTANCE.fragmentShaderFlat().getText(); 
		}
		return null ;
	}

	private void initShaders() 
	{
		// Each vertex shader is compiled once and then attached to several programs.
		WebGLShader imageVertexShader = getShader(WebGLRenderingContext.VERTEX_SHADER, Resources.INSTANCE.imageVertexShader().getText()); 
		WebGLShader flatVertexShader = getShader(WebGLRenderingContext.VERTEX_SHADER, Resources.INSTANCE.flatVertexShader().getText()); 

		for (int i = 0 ; i < 6; i++)
		{
			WebGLShader fragmentShader = getShader(WebGLRenderingContext.FRAGMENT_SHADER, getShaderSource(i)); 

			m_ERView.m_shaders[i].m_shaderProgram = glContext.createProgram();
			// Slots below 3 pair with the image vertex shader. The uniform lookups below use the
			// same split, so adding a slot means changing the switch, the loop bound of 6 and
			// these bounds together.
			if (i < 3)
				glContext.attachShader(m_ERView.m_shaders[i].m_shaderProgram, imageVertexShader);
			else
				glContext.attachShader(m_ERView.m_shaders[i].m_shaderProgram, flatVertexShader);
			glContext.attachShader(m_ERView.m_shaders[i].m_shaderProgram, fragmentShader);
			glContext.linkProgram(m_ERView.m_shaders[i].m_shaderProgram);

			if (!glContext.getProgramParameterb(m_ERView.m_shaders[i].m_shaderProgram, WebGLRenderingContext.LINK_STATUS)) {
				throw new RuntimeException("Could not initialise shaders");
			}

			/* no need to know in which slot this has been put... */
			m_ERView.m_shaders[i].m_a_positionHandle = glContext.getAttribLocation(m_ERView.m_shaders[i].m_shaderProgram, "a_position");
			m_ERView.m_shaders[i].m_u_alphaHandle =  glContext.getUniformLocation(m_ERView.m_shaders[i].m_shaderProgram, "globalAlpha");
			// Slot 5 samples no texture, so its texcoord and sampler handles are left unset.
			if (i < 5) {
				m_ERView.m_shaders[i].m_a_texcoordHandle = glContext.getAttribLocation(m_ERView.m_shaders[i].m_shaderProgram, "a_texcoord");
				m_ERView.m_shaders[i].m_u_samplerHandle =  glContext.getUniformLocation(m_ERView.m_shaders[i].m_shaderProgram, "myTexture");
			}			
			if (i < 3)
			{
				// Image slots take three matrices and a cWL uniform.
				m_ERView.m_shaders[i].m_u_wlHandle =  glContext.getUniformLocation(m_ERView.m_shaders[i].m_shaderProgram, "cWL");
				m_ERView.m_shaders[i].m_u_mU2W =  glContext.getUniformLocation(m_ERView.m_shaders[i].m_shaderProgram, "mUnitsToWorld");
				m_ERView.m_shaders[i].m_u_mU2T =  glContext.getUniformLocation(m_ERView.m_shaders[i].m_shaderProgram, "mUnitsToTex");
				m_ERView.m_shaders[i].m_u_mW2P =  glContext.getUniformLocation(m_ERView.m_shaders[i].m_shaderProgram, "mWorldToProjected");
			}
			else
			{
				// Flat slots 3–5 take a pen colour and a single transform instead of the three
				// matrices.
				m_ERView.m_shaders[i].m_u_penColorHandle = glContext.getUniformLocation(m_ERView.m_shaders[i].m_shaderProgram, "penCol");
				m_ERView.m_shaders[i].m_u_mTransformHandle =  glContext.getUniformLocation(m_ERView.m_shaders[i].m_shaderProgram, "mTransform");
			}
		} 
	}

	/**
	 * Slot 0 is the font texture; MyLoadHandler also hands it to JGLFont.
	 */
	private ImageResource getImageSource( int textureIndex )
	{
		switch (textureIndex)
		{
        case 0:
			return Resources.INSTANCE.fonttexture(); 
        case 1:
			return Resources.INSTANCE.eradlogo(); 
        case 2:
			return Resources.INSTANCE.grad(); 
        case 3:
			return Resources.INSTANCE.erring1(); 
        case 4:
			return Resources.INSTANCE.erring2(); 
        case 5:
			return Resources.INSTANCE.erring3(); 
		}
		return null ;
	}

	private Image getImage( int textureIndex )
	{
		// The hidden Image is attached to the document so the browser fetches it and fires load.
		// MyLoadHandler detaches it once the pixels are in the texture.
		ImageResource imageResource= getImageSource( textureIndex ) ;
		final Image img = new Image() ;
		img.setVisible(false) ;
		RootPanel.get().add(img) ;
		img.setUrl(imageResource.getSafeUri()); 
		return img ;
	}

	/**
	 * Uploads one image into its pre-created texture once the browser has loaded it. Loads finish
	 * asynchronously and in any order, so the draw timer may run while some textures are still
	 * empty.
	 */
	class MyLoadHandler implements LoadHandler 
	{
		final Image img ;
		final int textureIndex ;
		public MyLoadHandler( Image _img, int _textureIndex )
		{
			img = _img ;
			textureIndex = _textureIndex ;
		}
		public void onLoad(LoadEvent event) {
			RootPanel.get().remove(img) ;
			// The texture object already exists, because initTextures creates it before requesting
			// the image.
			glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, m_ERView.textures[textureIndex]);
			glContext.texImage2D(WebGLRenderingContext.TEXTURE_2D, 0, WebGLRenderingContext.RGBA, WebGLRenderingContext.RGBA, WebGLRenderingContext.UNSIGNED_BYTE,
					img.getElement());
			glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MAG_FILTER, WebGLRenderingContext.LINEAR);
			glContext.texParameteri(WebGLRenderingContext.TEXTURE_2D, WebGLRenderingContext.TEXTURE_MIN_FILTER, WebGLRenderingContext.LINEAR);
			// In WebGL 1, generateMipmap requires power-of-two image dimensions, so these images
			// must keep such sizes.
			glContext.generateMipmap(WebGLRenderingContext.TEXTURE_2D) ;
			// Unbinding keeps later texture calls from changing this texture.
			glContext.bindTexture(WebGLRenderingContext.TEXTURE_2D, null);
			// JGLFont gets the font texture only after its pixels have been uploaded.
			if (textureIndex == 0)
				JGLFont.fontTexture = m_ERView.textures[0] ;
		}
	}

	private void initTextures()
	{
		for (int i = 0; i < 6; i++) {
			// The texture object is created before its handler is attached, so the handler always
			// finds its slot filled.
			m_ERView.textures[i] = glContext.createTexture();
			Image img = getImage(i) ;
			img.addLoadHandler(new MyLoadHandler( img, i ) ); 
		}
	}

	/**
	 * Runs from the timer and after each resize with positive width. It sets the context on the
	 * view, then renders with the current document, which may be null, and the current status. The
	 * overlay label is created on demand when the view has top-left text and removed when it has
	 * none. So the label made in onModuleLoad is dropped on the first frame without text.
	 */
	void drawScene()
	{
		m_ERView._GL = glContext ;
		
		m_ERView.UpdateView(erdoc, status) ;
		if (m_ERView.overlayTextTopLeft != null)
		{
			if (overlayLabel == null)
			{
				overlayLabel = new Label() ;
				overlayLabel.setStyleName("overlay");
				hostPanel.add(overlayLabel) ;
		    	hostPanel.setWidgetLeftWidth(overlayLabel, 10, Unit.PX, 200, Unit.PX); 
		    	hostPanel.setWidgetBottomHeight(overlayLabel, 10, Unit.PX, 60, Unit.PX); 
			}
			overlayLabel.setText(m_ERView.overlayTextTopLeft) ;
		}
		else
		{
			if (overlayLabel != null)
			{
				hostPanel.remove(overlayLabel);
				overlayLabel = null ;				
			}
		}

	}

	/**
	 * Shaders and textures are set up before the timer starts, because drawScene uses them.
	 * onModuleLoad calls this only after confirming glContext is not null.
	 */
	private void start()
	{
		initShaders() ;
		initTextures() ;

		Timer timer = new Timer() 
		{
			@Override
			public void run() {
				drawScene() ;
			}
		};

		// This gives about 20 redraws per second, whether or not anything has changed.
		timer.scheduleRepeating(50) ;
	}

	/**
	 * Estimates screen density from devicePixelRatio and Modernizr media queries, scaled by the
	 * page-level SCREEN_NORMALIZED; both must exist on the host window. For example, a display
	 * with a ratio of exactly 1 that fails the 270dpi query gives 120 × SCREEN_NORMALIZED, and any
	 * display matching 270dpi gives 288 × SCREEN_NORMALIZED.
	 */
	public static native float getPPI() /*-{
		if(!$wnd.Modernizr.mq('all and (min-resolution:270dpi)')) {
			if(window.devicePixelRatio===2) {
			  if($wnd.Modernizr.mq('all and (-webkit-min-device-pixel-ratio:1.9),all and (min-resolution:143dpi)')) {
			    return 160 * $wnd.SCREEN_NORMALIZED;
			  }                                              
			  return 240 * $wnd.SCREEN_NORMALIZED;
			} else if(window.devicePixelRatio===1.5) {
			  return 240 * $wnd.SCREEN_NORMALIZED;
			} else if(window.devicePixelRatio===1) {
			  return 120 * $wnd.SCREEN_NORMALIZED;
			} else if(window.devicePixelRatio===0.75) {
			  return 180 * $wnd.SCREEN_NORMALIZED;
			} else if(window.devicePixelRatio===0.5) {
			  return 60 * $wnd.SCREEN_NORMALIZED;
			}
			if($wnd.Modernizr.mq('all and (-webkit-min-device-pixel-ratio:1.9),all and (min-resolution:143dpi)')) {
				return 140 * $wnd.SCREEN_NORMALIZED;
			} else if($wnd.Modernizr.mq('all and (-webkit-max-device-pixel-ratio:1.49),all and (max-resolution:142dpi)')) {
				return 60 * $wnd.SCREEN_NORMALIZED;
			} else if($wnd.Modernizr.mq('all and (-webkit-max-device-pixel-ratio:1.49),all and (max-resolution:142dpi)')) {
				return 100 * $wnd.SCREEN_NORMALIZED;
			}
		}
		return 288 * $wnd.SCREEN_NORMALIZED;
	}-*/;

	/**
	 * Receives the descriptor XML for docUID. The status and erdoc values it sets are picked up on
	 * the next timer tick.
	 */
	class DocCallback implements AsyncCallback<String>
	{

		/**
		 * Clears the document so the view renders without one, under status 3.
		 */
		void Failure( String msg )
		{
	        Window.alert(msg) ;
	        status = 3 ;
	        erdoc = null ;
		}

		public void onFailure(Throwable caught) {
			Failure("Failed to download Study Info") ;		
		}

		@Override
		public void onSuccess(String result) 
		{
	        // "dudurl" and "dud" are passed exactly as they stand.
	        ERDoc newdoc = new ERDocClient("dudurl");  
	        if (newdoc.InitFromXML(result, "dud")) {
	        	status = 2 ;
	        	erdoc = newdoc ;
	        	erdoc.InitAllImages() ;
	        	m_ERView.InitERData(erdoc) ;
	        	// Back from an image view returns here
	        	History.newItem("studyview") ;
	        	// Only study 0 is searched. A negative index means the UID was not found, and no
	        	// series view is opened.
	        	if (seriesToOpen != null)
	        	{
	        		int seriesIndex =  erdoc.GetStudy(0).GetSeriesIndexFromUID(seriesToOpen) ;
	        		if (seriesIndex >= 0)
	        			ToImageView(seriesIndex) ;

	        		// Non-numeric text parses to -1 and opens nothing; for example, "12" opens
	        		// image 12. getParameter returns null when cImageNumber is absent, which skips
	        		// this block.
	        		if (imageToOpen != null && !imageToOpen.isEmpty())
	        		{
	        			int nImg = -1 ;
	        			try
	        			{
	        				nImg = Integer.parseInt(imageToOpen) ;
	        			}
	        			catch  (Exception e)
	        			{
	        				nImg = -1 ;
	        			}
	        			if (nImg >= 0)
	        			{
	        				m_ERView.ToImage(nImg) ;
	        			}
	        		}
	        	}
		        // The report comes from the same host as the page and is keyed by docUID. The URL
		        // is HTML-escaped before it goes into the src attribute.
		        String reportUrl = serverUrl + "/cases/reportview.jsp?cPrintFriendly=true&cDontPrint=true&cGr=" + docUID ;
			    reportPanel = new HTML("<iframe style=\"width:100%; height:100%;\" src=\"" + SafeHtmlUtils.htmlEscape(reportUrl) + "\"></iframe>");
	            mainPanel.add(reportPanel) ;
				mainPanel.setWidgetTopBottom(reportPanel, 0, Unit.PX, 0, Unit.PX); 
				// The left edge at 100% parks the 35%-wide report just off the right side of the
				// screen; ShowReport slides it in.
				mainPanel.setWidgetLeftWidth(reportPanel, 100, Unit.PCT, 35, Unit.PCT); 
				mainPanel.forceLayout() ;
	        }
	        else
	        {
	            Failure("Failed to parse Study Info") ;
	            newdoc = null ;
	        }
		}
	}

    /**
     * Static toggle state. It starts false, which matches the off-screen position set in
     * onSuccess.
     */
    static boolean bShowReport = false ;
    HTML reportPanel ;
	EPVWebHelp help ;

    LayoutPanel mainPanel ;
    LayoutPanel hostPanel ;
    ERWebGLPanel webglPanel ;
    static final String id = "contentholder";
    
    Canvas webGLCanvas ;
    Label overlayLabel ;
    float ppi ;
    
    /**
     * Splits the area 65/35 and animates over one second. reportPanel exists only after a
     * successful descriptor load, so this must not run before that.
     */
    public void ShowReport()
    {
    	mainPanel.setWidgetLeftWidth(hostPanel, 0, Unit.PX, 65, Unit.PCT);
    	mainPanel.setWidgetRightWidth(reportPanel, 0, Unit.PX, 35, Unit.PCT);
    	mainPanel.animate(1000) ;
    }

    /**
     * Moves the report back to 100% and widens the canvas host to full width.
     */
    public void HideReport()
    {
    	mainPanel.setWidgetLeftWidth(reportPanel, 100, Unit.PCT, 35, Unit.PCT);
    	mainPanel.setWidgetLeftWidth(hostPanel, 0, Unit.PX, 100, Unit.PCT);
    	mainPanel.animate(1000) ;
    }
    
    public void ToggleReport()
    {
    	bShowReport = !bShowReport ;
    	
    	if (bShowReport)
    		ShowReport() ;
    	else
    		HideReport() ;
    }
    
    /**
     * The first call creates the canvas and WebGL context, initialises the view and places the
     * canvas in the element with id contentholder. Later calls only resize. ppi is re-read on each
     * call, so changes in devicePixelRatio, for example from zooming, reach the view.
     */
    void resizeCanvas(int _width, int _height)
	{
		width = _width ;
		height = _height ;
	
		ppi = getPPI() ;
		
    	if (webGLCanvas == null)
    	{
			webGLCanvas = Canvas.createIfSupported() ;

			if (webGLCanvas == null) {
				RootPanel.get().add(new Label("Sorry, your browser doesn't support the HTML5 Canvas element"));
				return;
			}

			// The context is requested under the "experimental-webgl" name.
			glContext = (WebGLRenderingContext)webGLCanvas.getContext("experimental-webgl"); 
			if (glContext == null)
			{
				Window.alert("Sorry, Your Browser doesn't support WebGL!") ;
				return ;
			}
			
			m_ERView.InitGL(glContext) ;
			m_ERView.Initialize() ;

			webglPanel.clear();
			webGLCanvas.setStyleName("mainCanvas");
			webglPanel.add( webGLCanvas, id);
    	}
		// Without WebGL nothing was set up, so later resizes have nothing to size.
		else if (glContext == null)
			return ;
		// The CSS size and the backing-store size are set to the same pixel counts, so canvas
		// pixels map one to one onto CSS pixels instead of being stretched.
		webGLCanvas.setWidth(width + "px");
		webGLCanvas.setCoordinateSpaceWidth(width);
		webGLCanvas.setHeight(height + "px");
		webGLCanvas.setCoordinateSpaceHeight(height);

		// The viewport follows the new size, so drawing covers the whole canvas.
		glContext.viewport(0, 0, width, height);
		m_ERView.UpdateDeviceParams(width, height, ERViewMobile.EDeviceType.DT_WEB, ppi) ;

		// A zero width skips the immediate redraw; the timer draws later.
		if (width > 0)
			drawScene() ;
	}

    /**
     * Returns 300 for WebKit user agents whose document element has an ondblclick handler, and 400
     * otherwise. Both values are positive, so the check in onModuleLoad always replaces
     * fDoubleClickTime.
     */
    public static native int getDoubleClickSpeed()  /*-{
    return navigator.userAgent.match(/AppleWebKit\/([\d.]+)/)? document.documentElement.ondblclick ? 300 : 400 : 400;
	}-*/;

	/**
	 * Overwritten from the URL in onModuleLoad. The RPC callback only runs after that method
	 * returns, so it always sees the URL values.
	 */
	static String seriesToOpen = null ;
	static String imageToOpen = "0" ;
	String docUID = null ;
	/**
	 * Tickled on every mouse press, release, move and wheel event.
	 */
	ERActivity activity = null ;
	String serverUrl = null ;
	
	/**
	 * Builds RootLayoutPanel, then mainPanel, then hostPanel holding webglPanel, the overlay label
	 * and help. The report is added to mainPanel later. After sizing the canvas, it requests the
	 * study, starts rendering and wires the input handlers.
	 */
	public void onModuleLoad() 
	{
	    serverUrl = Window.Location.getProtocol() + "//" + Window.Location.getHost();

	    m_ERView = new ERViewMobile() ;
	    m_UI = new ERViewController(m_ERView, this) ;

	   	int dcs = getDoubleClickSpeed() ;
	   	if (dcs > 0)
	   		ERViewController.fDoubleClickTime = dcs ;

	   	Window.enableScrolling(false) ;

	   	webglPanel = new ERWebGLPanel( "<div class=\"content\" id=\"" + id + "\"></div>", this);
		webglPanel.setStyleName("contentHolder");

		mainPanel = new LayoutPanel() ; 
		mainPanel.setStyleName("contentHolder") ;
		
		hostPanel = new LayoutPanel() ; 
		hostPanel.setStyleName("contentHolder") ;

	    RootLayoutPanel.get().setStyleName("body") ;

	    hostPanel.add(webglPanel) ;
	    hostPanel.setWidgetLeftRight(webglPanel, 0, Unit.PX, 0, Unit.PX);
	    hostPanel.setWidgetTopBottom(webglPanel, 0, Unit.PX, 0, Unit.PX);

	    mainPanel.add(hostPanel) ;
	    mainPanel.setWidgetLeftRight(hostPanel, 0, Unit.PX, 0, Unit.PX);
	    mainPanel.setWidgetTopBottom(hostPanel, 0, Unit.PX, 0, Unit.PX);

	    RootLayoutPanel.get().add(mainPanel) ;
	    RootLayoutPanel.get().setWidgetLeftRight(mainPanel, 0, Unit.PX, 0, Unit.PX);
	    RootLayoutPanel.get().setWidgetTopBottom(mainPanel, 0, Unit.PX, 0, Unit.PX);

		overlayLabel = new Label() ;
		overlayLabel.setText("") ;
		overlayLabel.setStyleName("overlay");
		hostPanel.add(overlayLabel);

    	hostPanel.setWidgetLeftWidth(overlayLabel, 10, Unit.PX, 200, Unit.PX); 
    	hostPanel.setWidgetBottomHeight(overlayLabel, 10, Unit.PX, 60, Unit.PX); 

		help = new EPVWebHelp(hostPanel, m_ERView) ;

		hostPanel.forceLayout() ;
		mainPanel.forceLayout() ;

		resizeCanvas(Window.getClientWidth(), Window.getClientHeight());
		// Without WebGL, setup stops here: no texture manager, no study request, no timer and no
		// input handlers.
		if (glContext == null)
			return ;
    	
		tm = new JTextureManager(268435456) ;
		sch = new ERSchedulerST(10) ;
    	
    	docUID = Window.Location.getParameter("cStudy") ;
    	// Without cStudy, status stays 0 and no document is loaded.
    	if (docUID != null) {
    		status = 1 ;
    		commsService.getStudyDescriptor(docUID, new DocCallback()) ;
    	} 
    	
		seriesToOpen =  Window.Location.getParameter("cSeries") ;
		imageToOpen =  Window.Location.getParameter("cImageNumber") ;    	
    	
    	activity = new ERActivity( serverUrl ) ;
    	
    	start() ;
    	
    	webGLCanvas.addMouseMoveHandler(this);
    	webGLCanvas.addMouseDownHandler(this);
    	webGLCanvas.addMouseUpHandler(this);
        webGLCanvas.addMouseWheelHandler(this);
        webGLCanvas.addDoubleClickHandler(this);
        
        // Registered as a DOM handler so the browser menu is suppressed and right-button presses
        // reach the viewer.
        webGLCanvas.addDomHandler(this, ContextMenuEvent.getType());

        // Tokens shorter than nine characters, such as the empty initial token, make substring
        // throw; the catch ignores them. For example, "imageview3" selects series 3.
        History.addValueChangeHandler(new ValueChangeHandler<String>() {
        	public void onValueChange(ValueChangeEvent<String> event) {
        		String historyToken = event.getValue();
        		try
        		{
        			if (historyToken.substring(0, 9).equals("studyview") )
        			{
        				m_ERView.ToSeriesSelector() ;
           			}
        			if (historyToken.substring(0, 9).equals("imageview") )
        			{
        				String seriesToken = historyToken.substring(9) ;
        				int nSeries = Integer.parseInt(seriesToken) ;
        				m_ERView.SelectSeries(nSeries) ;
        			}
        		}
        		catch (IndexOutOfBoundsException e) {
        		}
        	}
        });
	}
    
	/**
	 * newItem fires the history handler above, and that handler performs the actual series switch.
	 */
	static void ToImageView( int nSelection)
	{
		History.newItem("imageview" + nSelection);
	}
	
	static void ToStudyView()
	{
		// Goes back one history step, towards the "studyview" entry pushed in onSuccess.
		History.back();
	}

    /**
     * The number of active pointers. Mouse handlers here set it to 1 on press and 0 on release.
     * onMouseMove uses it as the loop bound over prevx and prevy, so it must not exceed 2.
     */
    static int dragstate = 0 ;
    /**
     * Last position per pointer slot; the mouse handlers write only slot 0.
     */
    static int[] prevx = new int[] { -1, -1} ;
    static int[] prevy = new int[] { -1, -1} ;
    
    boolean bLeftMouseDown = false ;
    boolean bRightMouseDown = false ;
    boolean bMiddleMouseDown = false ;

	/**
	 * While help is showing, a release only closes help. Otherwise an active press sends its
	 * release position as phase 1 and reports a single click, flagged as right when the right
	 * button was held, then ends the touch. dragstate stays 1 through moves, so a release after
	 * dragging also reaches SingleClick.
	 */
	public void onMouseUp(MouseUpEvent ev) 
	{
		activity.Tickle() ;
		ev.preventDefault() ;
		if (help.bShowHelp)
		{
			help.ToggleHelp() ;
			return ;
		}
		if (dragstate == 1 || dragstate == 3) {
			m_UI.UpdateTouch(0, 1, ev.getX(), ev.getY(), 0.0f);
			if (bLeftMouseDown || bRightMouseDown)
			{
				m_UI.bRightClick = bRightMouseDown ;
				m_UI.SingleClick() ;
			}
		}
		m_UI.TouchEnd();
		
		// The button flags are cleared after SingleClick, so the click still sees which buttons
		// were down.
		switch (ev.getNativeButton())
		{
		case NativeEvent.BUTTON_LEFT:
			bLeftMouseDown = false ;
			break;
		case NativeEvent.BUTTON_RIGHT:
			bRightMouseDown = false ;
			break;
		case NativeEvent.BUTTON_MIDDLE:
			bMiddleMouseDown = false ;
			break;
		default:
			break; 
		}
		
        dragstate = 0 ;
	}

	/**
	 * Ignored while help is showing, so the release that follows only closes help.
	 */
	public void onMouseDown(MouseDownEvent ev) 
	{
		activity.Tickle() ;
		ev.preventDefault() ;
		if (help.bShowHelp)
			return ;
		
		switch (ev.getNativeButton())
		{
		case NativeEvent.BUTTON_LEFT:
			bLeftMouseDown = true ;
			break;
		case NativeEvent.BUTTON_RIGHT:
			bRightMouseDown = true ;
			break;
		case NativeEvent.BUTTON_MIDDLE:
			bMiddleMouseDown = true ;
			break;
		default:
			break; 
		}

		int i = 0 ;
		prevx[i] = ev.getX() ;
		prevy[i] = ev.getY() ;
		// Phase 0 marks the start of a touch at the pressed position, and it is timestamped.
		m_UI.UpdateTouch(i, 0, prevx[i], prevy[i], 0.0f) ;
		m_UI.TimestampTouch(i) ;
		dragstate = 1 ;
	}

	void SetGLPanelCursor( String cursor )
	{
		DOM.setStyleAttribute(webglPanel.getElement(), "cursor", cursor);			
	}
	
	/**
	 * The hot-spot cursor and dynamic help show only while no button is down.
	 */
	public void onMouseMove(MouseMoveEvent ev) 
	{
		activity.Tickle() ;

		int pointerCount = dragstate ;
		int i = 0 ;

		int curx = ev.getX() ;
		int cury = ev.getY() ;

		int nHotSpot = m_UI.OnHotSpot(curx, cury) ;
		if (pointerCount == 0 && nHotSpot > 0)
		{
			SetGLPanelCursor("pointer");			
			help.ShowDynamicHelp(curx, cury, nHotSpot) ;
		}
		else
		{
			SetGLPanelCursor("default");			
			help.HideDynamicHelp() ;
		}
		
		// Each active pointer sends its current position as phase 1 and its previous one as phase
		// 2, then stores the current one for the next event.
		for (i = 0; i < pointerCount; i++) {
			m_UI.UpdateTouch(i, 1, curx, cury, 0.0f);
			m_UI.UpdateTouch(i, 2, prevx[i], prevy[i], 0.0f);

			prevx[i] = curx;
			prevy[i] = cury;
		}

		if (dragstate > 0) {
            // Buttons form a bitmask: left 1, right 2, middle 4. For example, left and right held
            // together pass 3 to SingleDrag.
            int nWhichButtons = 0 ;
            if (bLeftMouseDown)
            	nWhichButtons++ ;
            if (bRightMouseDown)
            	nWhichButtons += 2 ;
            if (bMiddleMouseDown)
            	nWhichButtons += 4 ;
            
			if (pointerCount == 1)
				m_UI.SingleDrag(nWhichButtons);

			if (pointerCount == 2)
				m_UI.DoubleDrag();
		}		
	}

	public void onContextMenu(ContextMenuEvent event) 
	{
		event.preventDefault() ;
	}

	public void onDoubleClick(DoubleClickEvent event) 
	{
		// Browser default double-click behaviour is suppressed on the canvas.
		event.preventDefault() ;
	}

    public void onMouseWheel(MouseWheelEvent event) {
        activity.Tickle() ;
        // Stops the page from scrolling, so the wheel delta reaches only the controller.
        event.preventDefault() ;
		m_UI.ScrollWheelHandler(event.getX(), event.getY(), event.getDeltaY());
    }

}
