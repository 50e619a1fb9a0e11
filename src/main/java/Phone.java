/*
 * Drives a menu-based phone interface for viewing webcam images and managing named slideshows,
 * answering each HTTP request with an XML page built through XmlGenerator. generateXML is the
 * single entry point. It reads the ipaddress/phonenumber pair to start a session, or the Selection
 * parameter to pick a screen, then updates the session fields and calls one private page builder.
 * Locations are reread from location.xml whenever a view list is needed. Slideshows live in a
 * table that ReadSlideshows fills from a per-phone file and WriteToFile rewrites after each add,
 * delete or removal. Viewing a single image or a slideshow starts a PushThread, and the next
 * selection other than REFRESH stops it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class Phone
{
	/**
	 * Host address of this machine, used to build url and imgUrl; stays null if the lookup in the
	 * constructor throws.
	 */
	private String thisMachine = null;
	private String url = "";
	private String imgUrl = "";
	/**
	 * View name to Image, rebuilt by each ReadLocations call; AddViewsToShow iterates its keys to
	 * offer views.
	 */
	private Hashtable<String, Image> locations = new Hashtable();
	/**
	 * Path under the process working directory; read again on every ReadLocations call.
	 */
	private String locFile = System.getProperty("user.dir") + "/webapps/WebcamViewer/location.xml";
	/**
	 * The same names as the keys of locations, but sorted, which gives SelectView an alphabetical
	 * order that Hashtable key order does not provide.
	 */
	private ArrayList<String> locationNames = new ArrayList();
	/**
	 * Seconds handed to each new PushThread; SAVESETTINGS only accepts 5 to 60, and the default is
	 * 10.
	 */
	private int refreshRate = 10;
	
	/**
	 * Slideshow name to its ordered view names; this in-memory copy is what WriteToFile serializes
	 * for the current phone number.
	 */
	private Hashtable<String, ArrayList<String>> slideshows = new Hashtable();
	/**
	 * Views flagged on the current add or delete screen; FLAGVIEW toggles entries, and the OK and
	 * CANCEL handlers replace it with a new empty list.
	 */
	private ArrayList<String> selectedViews = new ArrayList();
	/**
	 * Running push worker and its thread; set when a view or slideshow starts and cleared by the
	 * next selection that is not a REFRESH.
	 */
	private PushThread pthread = null;
	private Thread phonethread = null;
	
	/**
	 * addMode and delMode tell FLAGVIEW which screen to redraw, and editShow names the slideshow
	 * being edited.
	 */
	private boolean addMode = false;
	private boolean delMode = false;
	private String editShow = "";
	
	/**
	 * Set by the session-start request and handed to every PushThread; phonenumber also names the
	 * slideshow file.
	 */
	private String ip = "";
	private String phonenumber = "";
	
	/**
	 * Selectview is set for a single view and Slideshowname for a slideshow; REFRESH redraws the
	 * single view when Selectview is non-null and otherwise advances the slideshow.
	 */
	private String Selectview = null;
	private String Slideshowname = null;
	
	private String programDir = System.getProperty("user.dir") + "/webapps/WebcamViewer/";
	
	/**
	 * Time stamp used as the caption of each displayed image, e.g. 14:05:09.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * True for the splash sent at session start, where the button reads Start; ABOUT clears it so
	 * the same page shows OK.
	 */
	private boolean firstSplash = false;
	
	/**
	 * Position in currentSlideshow; REFRESH advances it and wraps to 0, and VIEWSLIDESHOW resets
	 * it.
	 */
	private int slideshowIndex = 0;
	private ArrayList<String> currentSlideshow = new ArrayList();
	
	private static String version = "1.1";

	/**
	 * Builds the page URL and the image base URL from the local host address, port 8080 and the
	 * WebcamViewer path; if the lookup throws, both keep their empty defaults.
	 */
	public Phone()
	{
		try
		{
		  this.thisMachine = InetAddress.getLocalHost().getHostAddress();
		  this.url = ("http://" + this.thisMachine + ":8080/WebcamViewer/WebcamViewer");
		  this.imgUrl = ("http://" + this.thisMachine + ":8080/WebcamViewer/");
		}
	    catch (Exception e)
	    {
	    }
	}
	
	/**
	 * Logs every request parameter, then either starts a session when both ipaddress and
	 * phonenumber are present or dispatches on Selection. With neither present, the result is an
	 * empty string. Each branch may change the shared session fields before building its page, so
	 * the returned XML reflects the state after this request.
	 */
	public String generateXML(HttpServletRequest request) {

		String xmlResponse = "";
		
		Log("==============NEW REQUEST==============");
		
		Enumeration parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements())
		{
		  String name = (String)parameterNames.nextElement();
		  String value = request.getParameter(name);
		  Log("Name: " + name + "\nValue: " + value);
		}
		
		String ipParam = request.getParameter("ipaddress");
		String phoneParam = request.getParameter("phonenumber");
		String selection = request.getParameter("Selection");
		
		// A session starts only when both parameters are present; they are kept for later
		// PushThread instances and for the slideshow file name.
		if ((ipParam != null) && (phoneParam != null))
		{
		  this.ip = ipParam;
		  this.phonenumber = phoneParam;
		  this.firstSplash = true;
		  xmlResponse = Splash();
		}
		else if (selection != null)
		{
			// Selection values carry their argument after a '*' following the command name
			if ((!selection.startsWith("REFRESH")) && (this.pthread != null))
			{
			  // Stops the push worker before any other screen is handled, and clears both view
			  // names so a later REFRESH cannot redraw a view that is no longer shown. REFRESH is
			  // excluded so the current view or slideshow keeps its worker.
			  this.pthread.finish = true;
			  this.phonethread = null;
			  this.pthread = null;
			  this.Selectview = null;
			  this.Slideshowname = null;
			}
			if (selection.equals("MAIN"))
		    {
		      this.addMode = false;
		      this.delMode = false;
		      this.editShow = "";
		      xmlResponse = MainMenu();
		    }
			else if (selection.equals("SELECTVIEW")) {
				
				xmlResponse = SelectView();
			}//end of SELECTVIEW
			else if (selection.startsWith("REFRESH")) {
				
				if (this.Selectview != null)
				{
				  
				  xmlResponse = DisplayView(this.Selectview);
				}
				else
				{
				  // Advances to the next view and wraps. With three views, index 2 becomes 3,
				  // equals the size and resets to 0. An empty slideshow never wraps, and
				  // ViewSlideshow then returns its error page.
				  this.slideshowIndex += 1;
				  if (this.slideshowIndex == this.currentSlideshow.size()) {
					  this.slideshowIndex = 0;
				  }
				  xmlResponse = ViewSlideshow();
				}
			}//end of REFRESH
			else if (selection.startsWith("DISPLAYVIEW")) {
				
				// "DISPLAYVIEW*" is 12 characters, so substring(12) yields the view name. The
				// other branches offset the same way, e.g. 9 for "ADDVIEWS*" and 22 for
				// "CANCELSLIDESHOWDELETE*".
				String ViewName = selection.substring(12);
				this.Selectview = ViewName;
				
				// The worker receives the refresh rate in force now, so a rate saved later only
				// affects views started afterwards.
				this.pthread = new PushThread(this.refreshRate, this.phonenumber, this.ip);
		        this.phonethread = new Thread(this.pthread);
		        this.phonethread.start();
		        
		        xmlResponse = DisplayView(ViewName);
			}//end of DISPLAYVIEW
			else if (selection.equals("SLIDESHOWS")) {
				this.addMode = false;
				this.delMode = false;
				this.editShow = "";
				// Reloads the per-phone file into the table before listing; the table is not
				// cleared first, so shows already in memory stay unless the file has the same
				// name.
				ReadSlideshows();
				xmlResponse = Slideshows();
			}//end of SLIDESHOWS
			else if (selection.startsWith("SLIDESHOWOPTIONS")) {
				this.addMode = false;
				this.delMode = false;
				this.editShow = "";
				xmlResponse = SlideshowOptions(selection.substring(17));
			}//end of SLIDESHOWOPTIONS
			else if (selection.equals("CREATESLIDESHOW")) {
				xmlResponse = CreateSlideshow();
			}//end of CREATESLIDESHOW
			else if (selection.equals("CREATENAME")) {
				String SelectedName = request.getParameter("NAME");
				
				// The duplicate check runs against the in-memory table that SLIDESHOWS last
				// loaded; an existing name sends the user back to the name form.
				Enumeration enumeration = this.slideshows.keys();
				boolean exists = false;
				while (enumeration.hasMoreElements()) {
					if (SelectedName.equals(enumeration.nextElement()))
					{
						exists = true;
					}
				}
				if (exists) {
					xmlResponse = GenericError("Name already exists", "CREATESLIDESHOW");
				}
				else   {
					// Starts a fresh selection and enters add mode so FLAGVIEW redraws the add
					// screen; the new slideshow is not stored until OKADD.
					this.selectedViews = new ArrayList();
					this.addMode = true;
					this.editShow = SelectedName;
					xmlResponse = AddViewsToShow(SelectedName);
				}
			}//end of CREATENAME
			else if (selection.startsWith("ADDVIEWS")) {
				String showName = selection.substring(9);
				this.addMode = true;
				this.editShow = showName;
				xmlResponse = AddViewsToShow(showName);
			}//end of ADDVIEWS
			else if (selection.startsWith("FLAGVIEW")) {
				String viewName = selection.substring(9);
				// Toggles membership: the first FLAGVIEW on a view selects it, and a second one
				// deselects it.
				if (this.selectedViews.contains(viewName))
				{
					this.selectedViews.remove(viewName);
				}
				else
				{
					this.selectedViews.add(viewName);
				}
				// With neither mode set, no page is built and the response stays empty.
				if (this.addMode)
				{
					xmlResponse = AddViewsToShow(this.editShow);
				}
				else if (this.delMode)
				{
					xmlResponse = DeleteViewsFromShow(this.editShow);
				}
			}//end of FLAGVIEW
			else if (selection.startsWith("CONFIRMADD")) {
				xmlResponse = ConfirmAdd(selection.substring(11));
			}//end of CONFIRMADD
			else if (selection.startsWith("OKADD")) {
				String showName = selection.substring(6);
				ArrayList views = new ArrayList();
				// Merges into an existing slideshow if there is one, else starts a new list. The
				// result is sorted, so views appear alphabetically whatever the selection order,
				// and is then saved to the file.
				if (this.slideshows.get(showName) != null)
				{
					views = this.slideshows.remove(showName);
				}
				views.addAll(this.selectedViews);
				Collections.sort(views);
				this.slideshows.put(showName, views);
				this.selectedViews = new ArrayList();
				this.addMode = false;
				this.editShow = "";
				
				WriteToFile();
				
				xmlResponse = SlideshowOptions(showName);
			}//end of OKADD
			else if (selection.startsWith("CANCELADD")) {
				String showName = selection.substring(10);
				this.selectedViews = new ArrayList();
				this.addMode = false;
				this.editShow = "";
				if (this.slideshows.get(showName) != null) {
					xmlResponse = SlideshowOptions(showName);
				}
				else {
					xmlResponse = Slideshows();
				}
			}//end of CANCELADD
			else if (selection.startsWith("DELETEVIEWS")) {
				 String showName = selection.substring(12);
				    this.delMode = true;
				    this.editShow = showName;
				    this.selectedViews = new ArrayList();
				    xmlResponse = DeleteViewsFromShow(showName);
			}//end of DELETEVIEWS
			else if (selection.startsWith("CONFIRMDELETE")) {
				xmlResponse = ConfirmDelete(selection.substring(14));
			}//end of CONFIRMDELETE
			else if (selection.startsWith("OKDELETE")) {
				String showName = selection.substring(9);
				// Removes each flagged view by equality, then stores the shortened list back under
				// the same name and saves it.
				ArrayList views = this.slideshows.remove(showName);
				for (int i = 0; i < this.selectedViews.size(); i++) 
				{
					views.remove(this.selectedViews.get(i));
				}
				this.slideshows.put(showName, views);
				this.delMode = false;
				this.editShow = "";
				this.selectedViews = new ArrayList();
				
				WriteToFile();
				
				xmlResponse = SlideshowOptions(showName);
			}//end of OKDELETE
			else if (selection.startsWith("CANCELDELETE")) {
				String showName = selection.substring(13);
				this.delMode = false;
				this.editShow = "";
				this.selectedViews = new ArrayList();
				xmlResponse = SlideshowOptions(showName);
			}//end of CANCELDELETE
			else if (selection.startsWith("DELETESLIDESHOW")) {
				String showName = selection.substring(16);
				// The show is removed and the file rewritten before the confirmation page is
				// built, so that page only reports the result.
				this.slideshows.remove(showName);
				
				WriteToFile();
				
			    xmlResponse = ConfirmDeleteSlideshow(showName);
			}//end of DELETESLIDESHOW
			else if (selection.startsWith("CANCELSLIDESHOWDELETE")) {
				xmlResponse = SlideshowOptions(selection.substring(22));
			}//end of CANCELSLIDESHOWDELETE
			else if (selection.startsWith("VIEWSLIDESHOW")) {
				String slideshowName = selection.substring(14);
				
				this.Slideshowname = slideshowName;
				// An unknown name gives an empty list, which ViewSlideshow reports as having no
				// views.
				this.currentSlideshow = this.slideshows.getOrDefault(slideshowName, new ArrayList());
				this.slideshowIndex = 0;
				this.pthread = new PushThread(this.refreshRate, this.phonenumber, this.ip);
				this.phonethread = new Thread(this.pthread);
				this.phonethread.start();
				xmlResponse = ViewSlideshow();
			}//end of VIEWSLIDESHOW
			else if (selection.equals("SETTINGS")) {
				xmlResponse = Settings();
			}//end of SETTINGS
			else if (selection.equals("SAVESETTINGS")) {
				Log("in Save Settings");
				String rateText = request.getParameter("REFRESH");
				try
				{
				  int rate = Integer.parseInt(rateText);
				  // The range is inclusive: 4 and 61 are rejected, while 5 and 60 are accepted.
				  // Text that is not a number lands in the catch and gets the same error page.
				  if ((rate < 5) || (rate > 60))
				  {
				    xmlResponse = GenericError("Invalid refresh rate", "SETTINGS");
				  }
				  else
				  {
				    this.refreshRate = rate;
				    xmlResponse = ConfirmRateChange();
				  }
				}
			    catch (Exception e)
			    {
				    xmlResponse = GenericError("Invalid refresh rate", "SETTINGS");
				    e.printStackTrace();
			    }
			}//end of SAVESETTINGS
			else if (selection.equals("ABOUT")) {
				// Reuses the splash page as the About screen, with OK on the button instead of
				// Start.
				this.firstSplash = false;
				xmlResponse = Splash();
			}//end of ABOUT
		}
		Log("\n\n" + xmlResponse + "\n\n");
		return xmlResponse;
	}
	
		/**
		 * Splash and About form with the version and logo; its single button leads to MAIN and
		 * takes its label from firstSplash.
		 */
		private String Splash() {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_FORM);
			pg.SetUrl(url);
			pg.AddStringItem("Version " + version, "Displays Webcam");
			pg.AddStringItem("", "Images");
			pg.AddImageItem("", imgUrl + "webcam_logo.PNG", false, "", "");
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			if (firstSplash)
				pg.AddCommandButton("SELECT", "Start", "Selection", "MAIN",
						true, "20");
			else
				pg.AddCommandButton("SELECT", "OK", "Selection", "MAIN",
						true, "20");
			return pg.getXml();
		}

				
		/**
		 * Main menu linking to SELECTVIEW, SLIDESHOWS and SETTINGS, with ABOUT offered as a
		 * command button.
		 */
		private String MainMenu() {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Main Menu");
			pg.AddListItem("Select View", "Selection", "SELECTVIEW", imgUrl
					+ "webcam.PNG");
			
			pg.AddListItem("Slide Show", "Selection", "SLIDESHOWS", imgUrl + "webcam_slideshow.PNG");
			pg.AddListItem("Settings", "Selection", "SETTINGS", imgUrl
					+ "webcam_settings.PNG");
			pg.AddCommandButton("UPDATE", "About", "Selection", "ABOUT", false, "");
			return pg.getXml();
		}
		
		private String SelectView() {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Select View");
			
			// Rereads location.xml so newly added locations show up without a restart; list order
			// comes from the sorted locationNames.
			ReadLocations();
			for (int i = 0; i < this.locationNames.size(); i++) {
				String name = this.locationNames.get(i);
				// Each item's Selection value is "DISPLAYVIEW*" plus the name, which generateXML
				// splits at index 12.
				pg.AddListItem(name, "Selection", "DISPLAYVIEW*" + name,
						this.imgUrl + "webcam.PNG");
			}
			pg.AddCommandButton("UPDATE", "Back", "Selection", "MAIN", false, "");
			return pg.getXml();
		}
		
	/**
	 * Form showing one view's image with the current time as its caption. The image is fetched
	 * back from this servlet through the IMAGE query parameter.
	 */
	private String DisplayView(String viewname) {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_FORM);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("You are viewing: " + viewname);
			
			Calendar calendar = Calendar.getInstance();
			
			try {
				// The view name is URL-encoded as UTF-8 so names with spaces survive the query
				// string, e.g. "Front Door" becomes Front+Door. If encoding throws, the page is
				// sent without the image.
				pg.AddImageItem(df.format(calendar.getTime()), this.url
						+ "?IMAGE=" + URLEncoder.encode(viewname, "UTF-8"),
						false, "", "");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			pg.AddCommandButton("SELECT", "Back", "Selection",
					"SELECTVIEW", false, "");
			pg.AddCommandButton("SELECT", "Main Menu", "Selection", "MAIN",
					false, "");
			return pg.getXml();
		}
	
	/**
	 * Lists every slideshow key in Hashtable order, which is unspecified. When none exist, a
	 * placeholder item leads to CREATESLIDESHOW.
	 */
	private String Slideshows() {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Slideshows");
			Enumeration e = this.slideshows.keys();
			int size = 0;
			while (e.hasMoreElements()) {
				String slideshowname = (String) e.nextElement();
		
				pg.AddListItem(slideshowname, "Selection", "SLIDESHOWOPTIONS*"
						+ slideshowname, this.imgUrl + "webcam_slideshow.PNG");
				size++;
			}
			if (size == 0) {
				pg.AddListItem("None available - Create Slideshow", "Selection",
						"CREATESLIDESHOW", this.imgUrl + "webcam_slideshow.PNG");
			}
			pg.AddCommandButton("UPDATE", "Create Slideshow", "Selection",
					"CREATESLIDESHOW", false, "");
			pg.AddCommandButton("UPDATE", "Back", "Selection", "MAIN", false, "");
			return pg.getXml();
		}
	
	/**
	 * Each item's Selection carries the show name after '*', so the handlers that follow know
	 * which show to act on without relying on editShow.
	 */
	private String SlideshowOptions(String name) {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Slideshows - " + name);
			
			pg.AddListItem("Run slideshow", "Selection", "VIEWSLIDESHOW*"
					+ name, this.imgUrl + "webcam_slideshow.PNG");
			pg.AddListItem("Add views to slideshow", "Selection", "ADDVIEWS*"
					+ name, this.imgUrl + "webcam_add.PNG");
			pg.AddListItem("Delete views from slideshow", "Selection",
					"DELETEVIEWS*" + name,
					this.imgUrl + "webcam_delete.PNG");
			pg.AddListItem("Delete slideshow", "Selection", "DELETESLIDESHOW*"
					+ name, this.imgUrl + "webcam_slideshow.PNG");
			pg.AddCommandButton("UPDATE", "Back", "Selection",
					"SLIDESHOWS", false, "");
			pg.AddCommandButton("UPDATE", "Main Menu", "Selection", "MAIN",
					false, "");
			return pg.getXml();
		}
	
	private String CreateSlideshow() {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_FORM);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Create Slideshow - Enter Name");
			// The text field is submitted as the NAME parameter, which CREATENAME reads.
			pg.AddTextField("Name", "", "30", "ANY", "NAME");
			pg.AddCommandButton("SELECT", "Next", "Selection", "CREATENAME",
					false, "");
			
			pg.AddCommandButton("SELECT", "Back", "Selection",
					"SLIDESHOWS", false, "");
			pg.AddCommandButton("SELECT", "Main Menu", "Selection", "MAIN",
					false, "");
			return pg.getXml();
		}
	
	/**
	 * Lists the locations not already in the named slideshow and marks flagged ones with the add
	 * icon. Back returns to the slideshow's options if the show exists, otherwise to the slideshow
	 * list.
	 */
	private String AddViewsToShow(String name) {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Add views to slideshow - " + name);
			
			String goBackTo = "SLIDESHOWS";
			
			// Finds out whether the name is a stored slideshow; for a name just entered through
			// CREATENAME, every location is offered.
			Enumeration e = this.slideshows.keys();
			boolean exists = false;
			while (e.hasMoreElements()) {
				if (name.equals(e.nextElement())) {
					exists = true;
					goBackTo = "SLIDESHOWOPTIONS*" + name;
				}
			}
			ReadLocations();
			Enumeration e2 = this.locations.keys();
			int listed = 0;
			while (e2.hasMoreElements()) {
				String viewname = (String) e2.nextElement();
				boolean addName = true;
				
				if (exists) {
					
					if (this.slideshows.get(name).contains(viewname)) {
				    		addName = false;
				    	}
				}
				if (addName) {
					String image = "webcam.PNG";
					if (this.selectedViews.contains(viewname)) {
						image = "webcam_add.PNG";
					}
					
					pg.AddListItem(viewname, "Selection", "FLAGVIEW*" + viewname, this.imgUrl + image);
					listed++;
				}
			}
			// When nothing can be added, a placeholder item returns to goBackTo and the Add Views
			// button is left out.
			if (listed == 0) {
				pg.AddListItem("No views available to add", "Selection", goBackTo, this.imgUrl + "alert_open_trans.PNG");
			}
			else {
				pg.AddCommandButton("UPDATE", "Add Views", "Selection", "OKADD*" + name, false, "");
			}
			pg.AddCommandButton("UPDATE", "Back", "Selection", goBackTo,
					false, "");
			pg.AddCommandButton("UPDATE", "Main Menu", "Selection", "MAIN",
					false, "");
			return pg.getXml();
		}
	
		/**
		 * Confirmation listing each flagged view numbered from 1; Confirm sends OKADD and Cancel
		 * sends CANCELADD for the same show.
		 */
		private String ConfirmAdd(String name) {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_FORM);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Add views to slideshow - " + name);
			pg.AddStringItem("Add following?", "");
			for (int i = 0; i < this.selectedViews.size(); i++) {
				pg.AddStringItem("View " + (i + 1),
						this.selectedViews.get(i));
			}
			pg.AddCommandButton("SELECT", "Confirm", "Selection", "OKADD*" + name,
					false, "");
			pg.AddCommandButton("SELECT", "Cancel", "Selection", "CANCELADD*"
					+ name, false, "");
			return pg.getXml();
		}
		
		/**
		 * Lists the show's current views and marks flagged ones with the delete icon; each item
		 * toggles through FLAGVIEW while delMode is set.
		 */
		private String DeleteViewsFromShow(String name) {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Delete views from slideshow - " + name);
			
			ArrayList thisSlideshow = this.slideshows.get(name);
			
			// An empty show gets a single item leading back to its options, and no Delete Views
			// button.
			if (thisSlideshow.size() > 0) {
				for (int i = 0; i < thisSlideshow.size(); i++) {
					String viewname = (String) thisSlideshow.get(i);
					String image = "webcam.PNG";
					if (this.selectedViews.contains(viewname)) {
						image = "webcam_delete.PNG";
					}
					pg.AddListItem(viewname, "Selection", "FLAGVIEW*" + viewname,
							this.imgUrl + image);
				}
				pg.AddCommandButton("UPDATE", "Delete Views", "Selection", "OKDELETE*" + name, false, "");
			} 
			else {
				pg.AddListItem("No views to delete", "Selection",  "SLIDESHOWOPTIONS*" + name, "");
			}
			pg.AddCommandButton("UPDATE", "Back", "Selection",
					"SLIDESHOWOPTIONS*" + name, false, "");
			pg.AddCommandButton("UPDATE", "Main Menu", "Selection", "MAIN",
					false, "");
			return pg.getXml();
		}
	
		/**
		 * Lists the flagged views before removal; Confirm sends OKDELETE and Cancel sends
		 * CANCELDELETE for the same show.
		 */
		private String ConfirmDelete(String name) {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_FORM);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Delete views from slideshow - " + name);
			pg.AddStringItem("Delete following?", "");
			for (int i = 0; i < this.selectedViews.size(); i++) {
				pg.AddStringItem("", this.selectedViews.get(i));
			}
			pg.AddCommandButton("SELECT", "Confirm", "Selection", "OKDELETE*" + name,
					false, "");
			pg.AddCommandButton("SELECT", "Cancel", "Selection", "CANCELDELETE*"
					+ name, false, "");
			return pg.getXml();
		}
		
		/**
		 * Shown after the slideshow has already been removed and saved; both the list item and
		 * Back lead to SLIDESHOWS.
		 */
		private String ConfirmDeleteSlideshow(String name) {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Slideshow " + name + " Deleted");
			pg.AddListItem("Back", "Selection", "SLIDESHOWS", "");
			pg.AddCommandButton("UPDATE", "Back", "Selection", "SLIDESHOWS",
					false, "");
			pg.AddCommandButton("UPDATE", "Main Menu", "Selection", "MAIN",
					false, "");
			return pg.getXml();
		}
		
	/**
	 * Builds the page for the view at slideshowIndex, with the slideshow name and view name in the
	 * title; REFRESH calls it again after moving the index.
	 */
	private String ViewSlideshow() {
			Log("In View Slide Show");
			// Covers an empty list, or an index past the end, by returning an error page that
			// leads to SLIDESHOWS instead of reading the list.
			if (this.slideshowIndex >= this.currentSlideshow.size()) {
				return GenericError("No views in slideshow", "SLIDESHOWS");
			}
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_FORM);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			
			String name = this.currentSlideshow.get(this.slideshowIndex);
			pg.SetTitle("Slideshow - " + this.Slideshowname + " > " + name);
			
			Calendar calendar = Calendar.getInstance();
			String curTime = df.format(calendar.getTime());
			String imageLink = null;
			try {
				// Uses the same UTF-8 encoding as DisplayView; if it throws, imageLink stays null.
				imageLink = this.url + "?IMAGE=" + URLEncoder.encode(name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			pg.AddImageItem(curTime, imageLink, false, "", "");
			pg.AddCommandButton("SELECT", "Back", "Selection", "SLIDESHOWOPTIONS*"
					+ this.Slideshowname, false, "");
			pg.AddCommandButton("SELECT", "Main Menu", "Selection", "MAIN",
					false, "");
			
			Log("Leaving ViewSlideShow");
			return pg.getXml();
		}
		
		private String Settings() {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_FORM);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Enter Refresh Rate (5-60 seconds)");
			// Prefills the current rate and names the field REFRESH, which SAVESETTINGS reads and
			// validates.
			pg.AddTextField("Refresh Rate:", 
					String.valueOf(this.refreshRate), "2", "NUMERIC", "REFRESH");
			pg.AddCommandButton("SELECT", "Save", "Selection", "SAVESETTINGS",
					false, "");
			pg.AddCommandButton("SELECT", "Back", "Selection", "MAIN", false, "");
			return pg.getXml();
		}
		
		/**
		 * Reached only after a valid rate is stored; the title shows the new value, e.g. "Refresh
		 * Rate Changed to 15s".
		 */
		private String ConfirmRateChange() {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Refresh Rate Changed to " + this.refreshRate + "s");
			pg.AddListItem("Back to Main Menu", "Selection", "MAIN", "");
			pg.AddCommandButton("UPDATE", "Back", "Selection", "MAIN", false, "");
			return pg.getXml();
		}
		
	/**
	 * Both the list item and Back lead to er_returnTo, so the user lands on the screen the caller
	 * chose, usually the one that produced the error.
	 */
	private String GenericError(String er_message, String er_returnTo) {
			XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_LIST_IMPLICIT);
			pg.SetUrl(url);
			pg.AddHidden("PHONENUMBER", "phonenumber", "");
			pg.SetTitle("Error Encountered");
			pg.AddListItem(er_message, "Selection", er_returnTo, this.imgUrl
					+ "error.PNG");
			pg.AddCommandButton("UPDATE", "Back", "Selection", er_returnTo,
					false, "");
			return pg.getXml();
		}
	
		/**
		 * Rebuilds locations and locationNames from location.xml on each call.
		 */
		private void ReadLocations() {
			  // New collections are made first, so a missing or unreadable file leaves both empty
			  // rather than keeping the previous contents.
			  this.locations = new Hashtable();
			  this.locationNames = new ArrayList();
			  try
			  {
			    FileReader fileReader = new FileReader(this.locFile);
			    BufferedReader bufferedReader = new BufferedReader(fileReader);
			    String temp = "";
			    String line = "";
			    // Joins all lines with no separators; tags are then located by position within one
			    // string.
			    while (line != null)
			    {
			      line = bufferedReader.readLine();
			      temp = temp + line;
			    }
			    int start = 0;
			    int end = 0;
			    if (temp.indexOf("<Entry>") != -1)
			    {
			      // Walks each <Entry> in turn, resuming the search where the previous entry ended
			      // so each entry is read once.
			      while ((start = temp.indexOf("<Entry>", end)) != -1)
			      {
			        end = temp.indexOf("</Entry>", start) + 7;
			        String entry = temp.substring(start, end);
			        String name = XML.getTagText(entry, "Name");
			        String imageUrl = XML.getTagText(entry, "URL");
			        // Webcam text other than "true" (case ignored) parses as false. A repeated
			        // Name replaces the earlier Image in the table but is added to locationNames a
			        // second time.
			        Image image = new Image(imageUrl, Boolean.parseBoolean(XML.getTagText(entry, "Webcam")));
			        this.locations.put(name, image);
			        this.locationNames.add(name);
			      }
			    }
			    bufferedReader.close();
			    fileReader.close();
			  }
			  catch (Exception e)
			  {
			    System.out.println(e.toString());
			  }
			  // Sorting also runs after a read failure, on the empty list.
			  Collections.sort(this.locationNames);
		}
	
		private void Log(String message) {
			
			System.out.println(message);
			
		}
		
		/**
		 * Serializes the whole slideshow table as <File>, with one <Entry> per show holding Name,
		 * NumberOfViews and Views0, Views1 and so on, then overwrites the per-phone file. Any
		 * exception is dropped, so a failed write leaves only the in-memory change.
		 */
		private void WriteToFile() {
			
			try
			{
				String contents = "<File>";
				Enumeration e = this.slideshows.keys();
				while (e.hasMoreElements())
				{
					String name = (String) e.nextElement();
					contents = contents + "\n\t<Entry>\n\t\t<Name>" + name + "</Name>";
					contents = contents + "\n\t\t<NumberOfViews>";
					
					ArrayList views = this.slideshows.get(name);
					int size = views.size();
					contents = contents + size + "</NumberOfViews>";
					for (int k = 0; k < size; k++) {
						// Numbered tags let ReadSlideshows fetch views by index: a two-view show
						// writes <NumberOfViews>2 followed by <Views0> and <Views1>.
						contents = contents + "\n\t\t<Views" + k + ">" + views.get(k) + "</Views" + k + ">";
					}
					contents = contents + "\n\t</Entry>";
				}
				contents = contents + "\n</File>";
				
				System.out.println(contents);
				// The file name is the last path component of the phone number plus
				// "_slideshows.xml", placed in programDir, so each phone number has its own
				// slideshow file.
				FileWriter fstream = new FileWriter(this.programDir + new File(this.phonenumber).getName() + "_slideshows.xml");
				fstream.write(contents);
				fstream.flush();
				fstream.close();
			}
		    catch (Exception e)
		    {
		    }
	  }
	  /**
	   * Loads the per-phone file written by WriteToFile into the slideshow table, adding or
	   * replacing shows by name. If the file cannot be opened, the exception is printed and the
	   * table is left as it was.
	   */
	  private void ReadSlideshows()
	  {
	    try
	    {
	    	FileReader fstream = new FileReader(this.programDir + new File(this.phonenumber).getName() + "_slideshows.xml");
	    	BufferedReader in = new BufferedReader(fstream);
		    String contents = "";
		    String line = "";
		    while (line != null)
		    {
		      line = in.readLine();
		      contents = contents + line;
		    }
		    int start = 0;
		    int end = 0;
		    if (contents.indexOf("<Entry>") != -1)
		    {
		      while ((start = contents.indexOf("<Entry>", end)) != -1)
		      {
		        ArrayList views = new ArrayList();
		        end = contents.indexOf("</Entry>", start) + 7;
		        String entry = contents.substring(start, end);
		        String name = XML.getTagText(entry, "Name");
		        // NumberOfViews says how many numbered tags to read; for example, 2 reads Views0
		        // and Views1 in that order, which keeps the saved order.
		        int viewsCount = Integer.parseInt(XML.getTagText(entry, "NumberOfViews"));
		        
		        for (int m = 0; m < viewsCount; m++) {
		        	String temp = "Views" + m;
		        	String view = XML.getTagText(entry, temp);
		        	views.add(view);
		        }
		        
		        this.slideshows.put(name, views);
		      }
		    }
		    in.close();
		    fstream.close();
	    }
	    catch (Exception e)
	    {
	    	System.out.println(e.toString());
	    }
	  }
}
