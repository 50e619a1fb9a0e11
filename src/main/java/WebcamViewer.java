/*
 * Serves webcam images and phone pages from one servlet. init reads a three-line config file and,
 * when its first line is true, sets proxy system properties for the JVM. doGet with an IMAGE
 * parameter reloads location names and URLs from location.xml, downloads that camera's picture,
 * rescales it through resizeToFit to fit a 290 by 260 frame under 128 KB of PNG, and returns the
 * PNG bytes. Without IMAGE, doGet registers or looks up a Phone by phone number and returns what
 * its generateXML builds from the request.
 */
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebcamViewer extends HttpServlet{
	  
	  /**
	   * Filled from location.xml on each image request; entries are added or overwritten by name
	   * and nothing here removes them, so a name keeps its last URL.
	   */
	  private Hashtable<String, String> NameUrl = new Hashtable<String,String>();
	  private String locFile = System.getProperty("user.dir")+"/webapps/WebcamViewer/location.xml";
	  private Hashtable<String, Phone> Phones = new Hashtable<String,Phone>();
	  private String filename = System.getProperty("user.dir")+"/webapps/WebcamViewer/Config.txt";
	  
	  
	  
	  public void init(ServletConfig config) throws ServletException {
	      boolean proxy=false;
	      String proxyAddress="";
	      String proxyPort="";
	      
		  try {
		  String line = ""; 
		  FileReader readStream = new FileReader(filename);
		  BufferedReader bufferedReader = new BufferedReader(readStream);
		  System.out.println("After bufferedReader");
		  
		    // read file contents to input stream
		    int state=0;
		     // Line one is the proxy flag (anything but true, ignoring case, gives false), line
		     // two the host, line three the port; later lines are read but ignored. A missing file
		     // is printed and leaves proxy false.
		     while (line != null) {
		    	 System.out.println("In while loop");
		    	 line = bufferedReader.readLine();
		    	 if (state==0){
		         proxy=Boolean.parseBoolean(line);}
		    	 if (state==1)
		         proxyAddress=line;
		    	 if (state==2)
		         proxyPort=line;
		         state++;
		     }
		     bufferedReader.close();
		  } catch (Exception e){
		   System.out.println(e.toString());
		  }
		  
		  if(proxy){
			  
			// These are JVM-wide system properties, visible to all code running in the same
			// process.
			System.getProperties().put("proxySet", "true");
		    System.getProperties().put("proxyHost", proxyAddress);
		    System.getProperties().put("proxyPort", proxyPort);
		    
		    System.out.println("Outputting Proxy Details");
		    System.out.println("proxy:"+proxy);
			System.out.println("proxyAddress:"+proxyAddress);
			System.out.println("proxyPort:"+proxyPort);
		    
		    }
		 
	  }
	  
	  
	  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		
		  boolean imageRequested=false;
		  String name=req.getParameter("IMAGE");
		  if(name!=null){
			  imageRequested=true;
		  }
		  
		  if (imageRequested){
		  System.out.println("getting image.........."+name);
		  
		  //Load images urls from file in here and put into hashtable
		  try {
				FileReader fr = new FileReader(locFile);
				BufferedReader br = new BufferedReader(fr);
				
				String st="";
				String sttmp="";
				// Lines are joined with no separator, and the final null from readLine is appended
				// as the text null after the last line.
				while(sttmp!=null){
			          sttmp = br.readLine();
			          st=st+sttmp;
				}
				int start = 0;
				int end = 0;
				
				if(st.indexOf("<Entry>") != -1){
					
					// Each search resumes from the previous end, so every Entry block is visited
					// once in file order; a repeated name overwrites its URL.
					while ((start = st.indexOf("<Entry>", end)) != -1) { 
						
						end = st.indexOf("</Entry>", start) + 7;
						String tagInfo = st.substring(start, end);
						String locationName=XmlGenerator.getTagText(tagInfo, "Name");
						String locationUrl=XmlGenerator.getTagText(tagInfo, "URL");
						
						NameUrl.put(locationName,locationUrl);
				    
				     }
				}
				br.close();
				fr.close();
			}catch(Exception e){
				System.out.println(e.toString());
			}
		  // An unknown name gives a null address; getByteArrayFromURL then fails, prints the error
		  // and returns null, so the client gets status 500.
		  byte [] img=getByteArrayFromURL(NameUrl.get(name));
		try{

			if(img!=null){
			res.setContentType("image/png");
			res.setContentLength(img.length);
			DataOutputStream outputStream =	new DataOutputStream(res.getOutputStream());
			
	        outputStream.write(img);
	        System.out.println("written datastream");
	        outputStream.flush();
	        System.out.println("Flushed");
	        Thread.sleep(200);
	        System.out.println("Sleep");
	        outputStream.close();
	        System.out.println("Close");
			} else {
				System.out.println("Image is null");
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} catch (Exception e){
			e.printStackTrace();
			return;
		}
		  } else {
	  PrintWriter out=null;
	  String page="";
	  Phone p1;
	  
	  
	  // Both ipaddress and phonenumber register the phone: any Phone already stored under that
	  // number is replaced by a new one.
	  if(req.getParameter("ipaddress")!=null && req.getParameter("phonenumber")!=null){
		  if (Phones.containsKey(req.getParameter("phonenumber"))){
			  p1 = Phones.remove( req.getParameter("phonenumber"));
			  p1=null;
		  }
		  p1=new Phone();
		  Phones.put(req.getParameter("phonenumber"), p1);
	  }
	  else if (req.getParameter("phonenumber")==null){
		  String tmp=req.getParameter("Selection");
		  p1=null;
		  if (tmp!=null && tmp.length()>=8) {
		  tmp=tmp.substring(8);
		  p1=Phones.get(tmp);
		  }
		  if ( p1 == null ) {
			  p1=new Phone(); }
	  }
	  else {
		  // A number never registered gets a throwaway Phone, so a page is still produced.
		  p1 = Phones.get( req.getParameter("phonenumber") );
		  if ( p1 == null ) {
			  p1=new Phone(); }
	  }
	  
	  page=p1.generateXML(req);
	  
	 
	  out=res.getWriter();
	 
	  out.println(page);
	  out.flush();
	  out.close();
	  }
	}
	  
	  /**
	   * Downloads and decodes the image, resizes it starting from its own dimensions and encodes
	   * it as PNG; any exception, including an undecodable image, is printed and null returned.
	   */
	  private byte[] getByteArrayFromURL(String address) throws IOException, MalformedURLException {
		  BufferedImage originalImage = null;
		  BufferedImage resized = null;
		  byte[] result = null;
		  try {
		   URL originalImageURL = new URL(address);
		   System.out.println("Created URL");
		   originalImage = ImageIO.read(originalImageURL);
		   System.out.println("Got Image from URL");
		   
		   resized = resizeToFit( originalImage, originalImage.getWidth(), originalImage.getHeight() );
		   result = imageToByteArray( resized );
		   
		    } catch (Exception e) {
		     e.printStackTrace();
		    }
		   
		  return result;
		 }
	  
	  /**
	   * Recursive fit: if the PNG exceeds 128 KB, both sides are scaled by 131072 over its byte
	   * size, so 262144 bytes turns 640 by 480 into 320 by 240; otherwise, unless a side already
	   * equals the frame, the image is scaled by the smaller frame ratio and tried again.
	   */
	  private BufferedImage resizeToFit ( BufferedImage originalImage, int myWidth, int myHeight) {
		  
		 System.out.println("In ResizeToFit");
		  BufferedImage resizedImage = null;
		  int MAX_FILE_SIZE = 128*1024;
		  
		  
		  if ( originalImage != null ) {
		   System.out.println("Image not null");
		   java.awt.Image tmpImage = originalImage.getScaledInstance(myWidth, myHeight, java.awt.Image.SCALE_FAST);
		   resizedImage = new BufferedImage(myWidth, myHeight, BufferedImage.TYPE_INT_ARGB);
		   Graphics2D graphics2D = resizedImage.createGraphics();
		   graphics2D.drawImage(tmpImage, 0, 0, null);
		   
		   System.out.println("Created image: " + myWidth + ", " + myHeight);
		   
		   if ( imageToByteArray( resizedImage ).length > MAX_FILE_SIZE ) {
		    System.out.println("File too big: " + imageToByteArray( resizedImage ).length);
		    float resizeFactor =  (float)MAX_FILE_SIZE / (float)imageToByteArray( resizedImage ).length; 
		    return resizeToFit ( resizedImage, Math.round((myWidth * resizeFactor)), Math.round((myHeight * resizeFactor)) );
		   
		   } else if ( resizedImage.getHeight() == 260 || resizedImage.getWidth() == 290 ) {
		    System.out.println("Image resized and file size OK, placing in frame");
		    BufferedImage frameImage = new BufferedImage(290, 260, BufferedImage.TYPE_INT_ARGB);
		    Graphics2D g = frameImage.createGraphics();
		    g.drawImage(resizedImage, 0, 0, null);
		    resizedImage = frameImage;
		    graphics2D = null;
		    return resizedImage;
		   
		   } else {
		    System.out.println("File small enough: " + imageToByteArray( resizedImage ).length);
		    int frameWidth = 290;
		    int frameHeight = 260;
		    
		    int w = resizedImage.getWidth();
		    int h = resizedImage.getHeight();
		    float sizeFactor = 0;
		    
		    // Example: 640 by 480 gives 260/480 = 0.54 against 290/640 = 0.453, so width decides
		    // and the next call gets 290 by 218, which the frame branch accepts.
		    if ( (float)frameHeight / h > (float)frameWidth / w ) {
		     sizeFactor = (float)frameWidth / (float)w;
		     System.out.println("Ratio by width: " + frameWidth + " / " + w + " = " + sizeFactor);
		    
		    } else {
		     sizeFactor = (float)frameHeight / (float)h;
		     System.out.println("Ratio by height: " + frameHeight + " / " + h + " = " + sizeFactor);
		    }
		    
		    return resizeToFit ( resizedImage, Math.round((resizedImage.getWidth() * sizeFactor)), Math.round((resizedImage.getHeight() * sizeFactor)) );
		   }
		  }
		  
		  return resizedImage;
		 }
	  
	  /**
	   * Encodes as PNG in memory; an encoding error is printed and whatever bytes were written are
	   * returned, while a null image gives null.
	   */
	  private synchronized byte[] imageToByteArray( BufferedImage buffer ) {
		  byte[] result = null;
		  
		  if ( buffer != null ) {
		     BufferedImage image = buffer;
		   ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream( 1024 ) ;
		   try {
		    ImageIO.write(image, "png", byteArrayOutputStream);
		   
		   } catch (IOException e) {
		    e.printStackTrace();
		   }
		   
		   result = byteArrayOutputStream.toByteArray();
		  }
		   
		  return result;
		 }
	}
