/**
 * Holds a camera URL and webcam flag; makeurl appends width and height parameters only for
 * webcams, setmulti shrinks them to 80 by 80 and reset restores 180 by 160.
 */
public class Image{
	
	private int height = 160;
	private int width = 180;
	private String url;
	private boolean webcam;
	
	public Image(String url, boolean webcam){
		this.url = url;
		this.webcam = webcam;
	}
	
	public void setmulti(){
	  height =80;
	  width =80;
	}
	
	public void reset(){
		height =160;
		width =180;
	}
	public String makeurl(){
		if(webcam ==true)
		  return url+"?width="+width+"&amp;height="+height;
		else
		  return url;
	}
	
	public String getUrl(){
		return url;
	}
	
	public void setUrl(String url){
		this.url = url;
	}
	
	public boolean getWebcam(){
		return webcam;
	}
}
