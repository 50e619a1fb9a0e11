/*
 * Renders an HTML administration portal for named camera URLs kept in location.xml. Every doGet
 * reloads the file into locations and the sorted name list array, then dispatches on Selection:
 * AddLocation shows an empty form, NewLocation validates and stores an entry, DeleteLocation
 * removes checked names, EditLocation shows one entry and ChangeLocation renames it or changes its
 * URL; no Selection shows the main list. Each change rewrites the whole file through writeToFile,
 * and webPortalPage reloads it before drawing, so pages show what was saved. Markup text passes
 * through escapeHtml and script strings through escapeScript.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebcamWebportal extends HttpServlet{

  /**
   * locations and array are shared per servlet instance; array is sized from locations, so
   * initializingArray must follow each reload, as doGet and webPortalPage do.
   */
  Hashtable<String, Image> locations = null;
  private final String filename =  System.getProperty("user.dir") + "/webapps/WebcamViewer/location.xml";
  private String thisMachine = "";
  String[] array= null;

  /**
   * The host name goes into every absolute link on the pages; if a step fails, locations becomes
   * empty and doGet rebuilds both fields before use.
   */
  public void init() {
    try {
      thisMachine = InetAddress.getLocalHost().getHostName();
      locations = readFromFile();
      initializingArray();
    }
    catch (Exception e) {
      locations = new Hashtable<String, Image>();
    }
  }
  
  /**
   * Copies the keys and sorts them in String order, which is case-sensitive: keys b, A and a sort
   * as A, a, b, capitals first.
   */
  public void initializingArray(){
  array= new String[locations.size()];
  Enumeration places= locations.keys();
  int counter = 0;
  
    while (places.hasMoreElements()){
      array[counter]= (String) places.nextElement();
      counter++;
    }
    Arrays.sort(array);
  }

  /**
   * synchronized serialises requests, since each one replaces locations and array and may rewrite
   * the file.
   */
  public synchronized void doGet(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException {
	  
	  locations = readFromFile();
	  initializingArray();
	  
	  Enumeration e = req.getParameterNames();
	 
	  while(e.hasMoreElements()){
	  String s=(String) e.nextElement();
	  System.out.println("Parameter name: "+s);
	  System.out.println("Parameter Value: " + req.getParameter(s));
	  }

    String page = "";
    PrintWriter out= null;

    if(req.getParameter("Selection")!=null) {

      if (req.getParameter("Selection").equals("AddLocation")) {
        page = addLocationPage("","","");
      }
 
      else if (req.getParameter("Selection").equals("NewLocation")) {
    	  String LocationName= req.getParameter("LocationName");
        String urlAddress= req.getParameter("urlAddress");
        
        
        // Both fields empty reports Location and Url Not Entered; an empty URL or empty name
        // reports that one and refills the form with the other value.
        if ((LocationName!=null && LocationName.length()!=0) || urlAddress!=null && urlAddress.length()!=0){
        
        if (urlAddress!=null && urlAddress.length()!=0){
        if (LocationName!=null && LocationName.length()!=0){
        System.out.println("LOCNAME: "+LocationName);

        
        // New entries are always flagged as webcams, and put replaces any location already using
        // the same name.
        Image temp = new Image(urlAddress,true);

        System.out.println(locations.size());
        locations.put(LocationName,temp);
        System.out.println(locations.size());
        writeToFile(locations);
        page = webPortalPage();}
        else 
        page = addLocationPage("No Location Entered","",urlAddress);
        } else page = addLocationPage("No Url Entered",LocationName,"");
        } else page = addLocationPage("Location and Url Not Entered","","");
      }

      else if (req.getParameter("Selection").equals("DeleteLocation")) {
        // Each checked box submits a parameter named after its location, so every key present as a
        // parameter is removed before the file is rewritten.
        Enumeration places=locations.keys();
        
        while (places.hasMoreElements()) {
        	String s=(String) places.nextElement();
          if  (req.getParameter(s)!=null ){
        	  locations.remove(s);
          }        	
        }
        writeToFile(locations);
        page = webPortalPage();
      }
      
      else if (req.getParameter("Selection").equals("EditLocation")) {
    	  String whichRow = req.getParameter("name");
    	  
        String sub1= "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><title>Webcam Viewer WebPortal</title></head><body bgcolor=\"#cccccc\"><IMG SRC=\"http://"+ thisMachine +":8080/WebcamWebportal/webcam.png\" ALIGN=RIGHT>";
        String sub2="<h1>Edit Location</h1>"; 
        String sub3="<h4>Current details</h4>";
        String sub4= "<form action=\"http://"+ thisMachine +":8080/WebcamWebportal/WebcamWebportal\" method=\"get\">";
        // OldLocation carries the original name so ChangeLocation can find the entry even when the
        // user types a new one.
        String sub5="<input type=\"hidden\" name =\"Selection\" value=\"ChangeLocation\">";
        String sub6="<input type=\"hidden\" name =\"OldLocation\" value=\""+escapeHtml(whichRow)+"\">";
        String sub7= "<table>"+ "<tr>" + "<td><strong>Location Name:</strong></td>";
        String sub8= "<td>" + escapeHtml(whichRow) + "</td>" +"</tr>"+"<tr>"+"<td><strong>Url Address:</strong></td>";
        String sub9= escapeHtml(locations.get(whichRow).getUrl());  
        String sub10= "<td>" + sub9 + "</td>"+"</tr>" +"</table>"+"<h4>Enter details</h4>";
        String sub11 = "<table>"+"<tr>"+"<td>Enter Location Name</td>"+"<td><input type=\"text\" size=\"50\" name=\"LocationName\"></td>"+"</tr>"+"<tr>"+"<td>Enter url address</td>"+"<td><input type=\"text\" size=\"50\" name=\"urlAddress\"></td>"+"</tr>"+"</table>";
        String sub12= "<input type=\"submit\" value=\"Submit\">";
        String sub13="</form>"+"<form  action=\"http://"+ thisMachine +":8080/WebcamWebportal/WebcamWebportal\" method=\"get\">";
        String sub14="<input type=\"submit\" value=\"Back\">"+ "</form>";
        String sub15="</body>"+"</html>";

  
        
        // sub9 is already embedded in sub10.
        page = sub1 + sub2 + sub3 + sub4 + sub5 + sub6 + sub7 + sub8 + sub10 + sub11 + sub12+ sub13+ sub14 + sub15;
       }


      else if (req.getParameter("Selection").equals("ChangeLocation")) {
    	  String newLocation= req.getParameter("LocationName");
    	  String newUrl = req.getParameter("urlAddress");
    	  String oldLocation = req.getParameter("OldLocation");
    	  // An OldLocation that no longer exists just shows the main list.
    	  Image changing = locations.get(oldLocation);
    	  if (changing == null) {
    		  page = webPortalPage();
    	  }
    	  else {


    			  // A blank new name keeps the old key; otherwise the old key is removed and the
    			  // same Image object is stored under the new name. A blank URL keeps the current
    			  // one, so old name Gate with a blank new name and a typed URL only changes
    			  // Gate's URL.
    			  if (newLocation.length()>0) {
    				  locations.remove(oldLocation); 
    			  }
    			  else {
    				  newLocation=oldLocation;
    			  }
    			  if (newUrl.length()>0) {
    				  changing.setUrl(newUrl);
    			  }
    			  
    			  locations.put(newLocation, changing);

    			  writeToFile(locations);
    		    page = webPortalPage();
    	  }
    		  
      }

    }
    else{
      page = webPortalPage();
    }

    out=res.getWriter();
    res.setContentType("text/html");
	System.out.println(page);
    out.println(page);
    out.flush();
    out.close();
  }

  private String webPortalPage(){
	// Reloads so the list shows what the file holds right after any write.
	locations = readFromFile();
	initializingArray();
	
    String sub1=" <html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><title>Webcam Viewer WebPortal</title>";
    String sub2="<script language=\"JavaScript\">"+ "function refreshIt() { if (!document.images) return;";
    // img1 to imgN follow array order, and counter2 in the table counts the same way, so each
    // script line updates its own row's image.
    int counter=1; //number to associate with devices just so at the end can get the image on the page
    
    
    for(int place=0;place<array.length;place++){
    	String name=array[place];
    	String url = locations.get(name).getUrl();
    	// escapeScript keeps the URL inside the single-quoted string; the random a parameter makes
    	// each refresh a new URL so the browser refetches, and refreshIt reschedules itself every
    	// 500 ms.
    	sub2= sub2+ " document.images['img" + counter +"'].src = '" +escapeScript(url)+ "?height=160&width=180&a='+ Math.random();";
    	counter++;  	

    }

    sub2=sub2+" setTimeout('refreshIt()',500);}</script></head><body link=\"black\" alink=\"white\" vlink=\"black\" bgcolor=\"#cccccc\" onLoad=\" setTimeout('refreshIt()',500)\">";
    //third part of initial head fields
    String sub3="<img src=\"http://"+ thisMachine +":8080/WebcamWebportal/webcam.png\" ALIGN=RIGHT>"; 
    String sub4="<h1>Welcome to Webcam Viewer configuration</h1>";
    String sub5="<br>";
    String sub6="<br>";
    String sub7="<br>";
    String sub8="<br>";
    String sub9="";
    String sub10="";
    String sub11="";
    String sub12="";
    String sub13="";
    String sub14="";
    String sub15="";
    String sub16="<br>";

    String returning = sub1+sub2+sub3+sub4+sub5+sub6+sub7+sub8;

    // The table and delete form appear only when there is at least one location; the add button is
    // always appended.
    if ( locations != null && locations.size() != 0) {
     sub9="<form  action=\"http://"+ thisMachine +":8080/WebcamWebportal/WebcamWebportal\" method=\"get\">";
     sub10="<table border=\"1\" cellpadding=\"10\" BORDERCOLOR=BLACK>"+ "<h4>Current Locations</h4>";
     int counter2=1; //putting images beside fields in table
     sub11="<tr>" + "<td>" + "&nbsp;" + "</td>"+"<td>"+"Name" + "</td>" +"<td>"+ "Image"+"</td>" + "<td>"+"Url Address"+"</td><td>&nbsp;</td></tr>";
     
    	 for (int place=0; place<array.length; place++) {
         sub15="";
          String name=escapeHtml(array[place]);
          String url = escapeHtml(locations.get(array[place]).getUrl());
          // The name is HTML-escaped for display and the checkbox, but the Edit link URL-encodes
          // the raw name so the name parameter arrives unchanged.
          String row = "<tr><td><input type=\"checkbox\" name=\"" +name+"\">" +"</td>" +"<td>" + name+ "</td>" +"<td>" +"<img name=\"img"+counter2+"\" src=\""+url+"?height=160&width=180\" width=\"73\" height=\"68\" >"+"</td>"+"<td>"+url+"</td>"+"<td>"+"<a href=\"http://"+ thisMachine +":8080/WebcamWebportal/WebcamWebportal?name="+URLEncoder.encode(array[place], StandardCharsets.UTF_8)+"&Selection=EditLocation\">Edit</a>"+"</td>"+"</tr>";
          sub15=sub15+row;
      	// sub15 is cleared each pass, so sub12 gains each row exactly once.
      	sub12=sub12+sub15;
    	 counter2++;
    	 }
     sub13="</table>";
     sub14="<input type=\"submit\" style=\"width: 120px;\" value=\"Delete Locations\">";
     String sub16b="<input type=\"hidden\" name =\"Selection\" value=\"DeleteLocation\">";
     sub14=sub14+sub16b+"</form>";
     returning = returning+sub9+sub10+sub11+sub12+sub13+sub14;
    }

    sub16="<form name=\"add\" action=\"http://"+ thisMachine +":8080/WebcamWebportal/WebcamWebportal\" method=\"get\">"+ "<input type=\"hidden\" name =\"Selection\" value=\"AddLocation\">" + "<input type=\"submit\" style=\"width: 120px;\" value=\"Add Location\">"+ "</form>"+"</body>"+"</html>";
    returning  = returning + sub16;

    return returning;
  }

  /**
   * message appears in a heading only when non-empty; pre and pre2 prefill the name and URL
   * fields.
   */
  private String addLocationPage(String message, String pre, String pre2) {
    String something1 = "<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"><title>Webcam Viewer WebPortal</title></head><body bgcolor=\"#cccccc\"><IMG SRC=\"http://"+ thisMachine +":8080/WebcamWebportal/webcam.png\" ALIGN=RIGHT>";
    String something2= "<h1>Add New Location</h1>";

    if(message.length()>0){
      something2=something2 + "<br>"+"<br>"+"<h2>"+message+"</h2>"+"<br>";
    }
    String something3 =  "<form name=\"add\" action=\"http://"+ thisMachine +":8080/WebcamWebportal/WebcamWebportal\" method=\"get\">";
    String something4= "<input type=\"hidden\" name =\"Selection\" value=\"NewLocation\">";
    String something5= "<table>" + "<tr>" + "<td>Enter Location Name</td>" +"<td><input value=\""+escapeHtml(pre)+"\" type=\"text\" size=\"50\" name=\"LocationName\"></td>" + "</tr>"+"<tr>"+"<td>Enter url address</td>"+"<td><input value=\""+escapeHtml(pre2)+"\"type=\"text\" size=\"50\" name=\"urlAddress\"></td>"+"</tr>"+"</table>";
    String something6= "<input type=\"submit\" value=\"Submit\">";
    String something7="</form>"+"<form action=\"http://"+ thisMachine +":8080/WebcamWebportal/WebcamWebportal\" method=\"get\">";
    String something8="<input type=\"submit\" value=\"Back\">"+ "</form>";
    String something9="</body>"+"</html>";

    String returnstring = something1 + something2 + something3 + something4+something5+something6+something7+something8+something9;
    return returnstring;
  }

  /**
   * String.valueOf turns null into the text null; the five markup characters become entities, so
   * a"<b becomes a&quot;&lt;b.
   */
  private static String escapeHtml(String s) {
    String v = String.valueOf(s);
    StringBuilder sb = new StringBuilder(v.length());
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeScript(String s) {
    String v = String.valueOf(s);
    StringBuilder sb = new StringBuilder(v.length());
    for (int i = 0; i < v.length(); i++) {
      char c = v.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || ":/.?=&-_~%#@+,;".indexOf(c) >= 0) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Joins the file into one string, takes Name, URL and Webcam from each Entry block and maps name
   * to Image; Webcam is true only for the text true ignoring case, a repeated name keeps the last
   * entry, and on any error the entries parsed so far are returned.
   */
  private Hashtable<String, Image> readFromFile(){
    Hashtable<String, Image> temp = new Hashtable<String, Image>();
    try {
      FileReader fr = new FileReader(filename);
      BufferedReader br = new BufferedReader(fr);

      String st="";
      String sttmp="";

      while(sttmp!=null){
        sttmp = br.readLine();
        st=st+sttmp;
      }

      int start = 0;
      int end = 0;

      if(st.indexOf("<Entry>") != -1){

        while ((start = st.indexOf("<Entry>", end)) != -1) {

          end = st.indexOf("</Entry>", start) + 7;
          String tagInfo = st.substring(start, end);
        
          String locationName=XmlGenerator.getTagText(tagInfo, "Name");
          String locationUrl=XmlGenerator.getTagText(tagInfo, "URL");
          boolean webcam=Boolean.parseBoolean(XML.getTagText(tagInfo, "Webcam"));
          temp.put(locationName, new Image(locationUrl, webcam));

        }
      }
      br.close();
      fr.close();
    }
    catch (Exception e) {
      System.out.println(e.toString());
    }
    return temp;
  }

  /**
   * Serialises the locations field in the File, Entry, Name, Image, URL, Webcam layout that
   * readFromFile parses; any exception is ignored.
   */
  private void writeToFile(Hashtable temp){
    try{

      String xml = "<File>";
      Enumeration e=locations.keys();
      while (e.hasMoreElements()){
        String name=(String) e.nextElement();
        xml = xml + "\n\t<Entry>\n\t\t<Name>"+ name + "</Name>" + "\n\t\t<Image>";
        Image image=locations.get(name);
        xml = xml + "\n\t\t\t<URL>" + image.getUrl() + "</URL>" + "\n\t\t\t<Webcam>" + image.getWebcam() + "</Webcam>"+"\n\t\t</Image>"+"\n\t</Entry>";
      }

      xml=xml + "</File>";
      System.out.println(xml);
      // FileWriter replaces the whole file with the new text.
      FileWriter file = new FileWriter(filename);
      file.write(xml);
      file.flush();
      file.close();
    }
    catch (Exception e){}
  }
}
