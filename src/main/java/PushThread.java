/*
 * Sends an HTTP POST to a phone's push listener on port 8085 every secs seconds, asking it to
 * start the WebcamViewer program against this host on port 8080 with a REFRESH selection for one
 * phone number. run alternates DoAPush and a sleep until another thread sets finish. Each push
 * builds the URL from the stored IP, opens a connection, writes a form-encoded body, then reads
 * one line of reply; failures are printed and end that push, not the loop.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class PushThread implements Runnable{
  
  private int secs;
  private String phonenumber;
  private String ip = "";
  
  /**
   * Set from another thread to stop the loop; volatile makes the write visible to run, which
   * checks it only between a sleep and the next push.
   */
  public volatile boolean finish=false;
  
  public PushThread(int secs, String phoneno, String ipaddress){
    this.secs = secs;
    ip = ipaddress;
    phonenumber = phoneno;
  }

  public void run(){
    while(!finish){
    	DoAPush();
    	try{
    		// secs is in seconds, so 5 gives a 5000 ms pause; an interrupt is swallowed and the
    		// loop carries on.
    		Thread.sleep(secs*1000);
    	}catch(Exception e){}
    }
  }
  
  private void DoAPush(){
		String ipAddress = ip;
		
		// Push a refresh request to the phone
	    URL url = null;
	    try {
	      String linkOfS60="http://" + ipAddress + ":8085/server_push.html/ServerPush";
	      url = new URL(linkOfS60);
	      
	      System.out.println(url.toString());
	    }
	    catch (Exception e) {
	    	System.out.println(e.toString());
	      System.err.println("Cannot push URL to " + ipAddress);
	      return;
	    }
	    URLConnection connection = null;
	    
	    try {
	      connection = url.openConnection();
	    }
	    catch (IOException e) {
	      System.err.println("Could not open connection to " + url);
	      return;
	    }
	    
	    
	    connection.setDoOutput(true);
	    connection.setDoInput(true);
	
	    connection.setUseCaches(false);
	    connection.setRequestProperty("Content-Type",
	        "application/x-www-form-urlencoded");
	    int portid=8080;
		String address="";
		try {
			
			// The phone is told to call back to this host's address; if the lookup fails the
			// address stays empty and the push is still sent.
			InetAddress ia = InetAddress.getLocalHost();
			address = ia.getHostAddress();
		}
		catch(Exception e) {
			System.err.println("Exception:" + e);
		}
		
		try {
	      // For phone number 0123 this gives REFRESH*0123; that eight-character prefix is what
	      // WebcamViewer.doGet strips from Selection to find the phone.
	      String selection = "REFRESH*" + phonenumber;
	      System.out.println("\n\n" + selection + "\n\n");
	      
	      String MidletName = "WebcamViewer";
	      String protocol="http";
	      String ServerAddr=address;
	      String ServerPort=portid+"";
	      String ProgramName="WebcamViewer/WebcamViewer";
	      String RequestType="active";
	      String ServerContextKey = "Selection";
	      String ServerContextValue = selection;
	      
	      DataOutputStream out = new DataOutputStream(connection.getOutputStream());
	      String message="MidletName=" + MidletName
	          + "&ServerProtocol=" + protocol
	          + "&ServerAddr=" + ServerAddr
	          + "&ServerPort=" + ServerPort
	          + "&ProgramName=" + ProgramName
	          + "&RequestType=" + RequestType
	          + "&ServerContextKey=" + ServerContextKey
	          + "&ServerContextValue=" + ServerContextValue;
	      System.out.println("\n\nWB: " + message + "\n\n");
	      out.writeBytes(message);
	      out.flush();
	      // The body must be fully written and closed before getInputStream sends the request and
	      // reads the reply, of which only the first line is logged.
	      out.close();
	      out = null;
	
	      /*
	       * Process the response from the Ipp server.
	       */
	      BufferedReader in = null;
	      in = new BufferedReader(
	          new InputStreamReader(connection.getInputStream()));
	
	      System.out.println("Created buffered reader");
	      String str = in.readLine();
	      if ((str != null) && (str.length() > 0)) {
	      /*
	       * We have here a response from the server
	       */
	        System.out.println("IppServerPush - response in invokeUrlOnPhone: " + str);
	      }
	      in.close();
	      in = null;
	      Date d = new Date();
	      System.out.println("Incoming Call Push Completed:" + d.toString());
	
	    }
		catch (IOException e) {
	    	System.out.println(e.toString());
	    	System.err.println("Could not write to " + url);
	    }
	}
}
