import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The phone side: the requests of a phone, as the container hands them to WebcamViewer. */
public class WebcamViewerTest extends ServletTestBase {

  private static final String NUMBER = "5551";
  private WebcamViewer viewer;

  @Before public void startViewer() throws Exception {
    // Harbour is written before Alps, so a listing with Alps first shows that the viewer sorts
    // rather than keeping file order.
    writeLocations("Harbour", "http://127.0.0.1/harbour", "Alps", "http://127.0.0.1/alps");
    viewer = new WebcamViewer();
    viewer.init(mock(ServletConfig.class));
  }

  private String register() throws Exception {
    return get(viewer::doGet, "ipaddress=127.0.0.1&phonenumber=" + NUMBER).toString();
  }

  private String phone(String selection) throws Exception {
    // The selection is pasted into the query unencoded, so "SAVESETTINGS&REFRESH=5" becomes
    // Selection=SAVESETTINGS plus a separate REFRESH=5 parameter.
    return get(viewer::doGet, "phonenumber=" + NUMBER + "&Selection=" + selection).toString();
  }

  private String refreshTitle() throws Exception {
    // A refresh names the phone inside the Selection value and sends no phonenumber parameter,
    // matching the ServerContextValue the push test expects.
    return title(get(viewer::doGet, "Selection=REFRESH*" + NUMBER).toString());
  }

  private static String title(String screen) {
    return XmlGenerator.getTagText(screen, "Title");
  }

  private void writeSlideshow(String name, String... views) throws Exception {
    // Views are numbered Views0 to Views{n-1}, with NumberOfViews set to n; the file replaces any
    // earlier slideshow file for this phone.
    String xml = "<File>\n\t<Entry>\n\t\t<Name>" + name + "</Name>\n\t\t<NumberOfViews>" + views.length + "</NumberOfViews>";
    for (int k = 0; k < views.length; k++) {
      xml += "\n\t\t<Views" + k + ">" + views[k] + "</Views" + k + ">";
    }
    writeData(NUMBER + "_slideshows.xml", xml + "\n\t</Entry>\n</File>");
    phone("SLIDESHOWS");
  }

  private static byte[] png(int width, int height) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // TYPE_INT_RGB has no alpha, so any transparent pixel read back comes from the servlet's
    // framing and not from the source picture.
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
    return out.toByteArray();
  }

  private BufferedImage image(String name) throws Exception {
    // The image comes through the output stream rather than the writer; ImageIO.read returns null
    // if those bytes are not a readable image.
    return ImageIO.read(new ByteArrayInputStream(get(viewer::doGet, "IMAGE=" + name).bytes.toByteArray()));
  }

  @Test public void registerAnswersTheSplashThatStartsByItself() throws Exception {
    String splash = register();
    assertTrue(splash.contains("<Label>Version 1.1</Label>"));
    // The Auto attribute with value 20 on the Start command is what lets the splash go on to MAIN
    // without a key press.
    assertTrue(splash.contains("<IppCommand Auto=\"20\" Type=\"SELECT\" Priority=\"0\" Key=\"Selection\" Value=\"MAIN\"><Label>Start</Label>"));
  }

  @Test public void mainMenuOffersViewsSlideshowsAndSettings() throws Exception {
    register();
    String menu = phone("MAIN");
    assertEquals("Main Menu", title(menu));
    // Count covers list options only; About is written with a Label like a command rather than
    // with OptionText, so it is not one of the three.
    assertTrue(menu.contains("Count=\"3\""));
    assertTrue(menu.contains("Value=\"SELECTVIEW\"") && menu.contains("Value=\"SLIDESHOWS\"") && menu.contains("Value=\"SETTINGS\""));
    assertTrue(menu.contains("Value=\"ABOUT\"><Label>About</Label>"));
  }

  @Test public void aboutShowsTheSplashWithOk() throws Exception {
    register();
    String about = phone("ABOUT");
    assertTrue(about.contains("<Label>Version 1.1</Label>"));
    assertTrue(about.contains("Value=\"MAIN\"><Label>OK</Label>"));
  }

  @Test public void selectViewListsTheLocationsSorted() throws Exception {
    register();
    String list = phone("SELECTVIEW");
    int alps = list.indexOf("Value=\"DISPLAYVIEW*Alps\"");
    assertTrue(alps > 0);
    assertTrue(list.indexOf("Value=\"DISPLAYVIEW*Harbour\"") > alps);
  }

  @Test public void displayViewShowsTimeAndImageLink() throws Exception {
    register();
    String view = phone("DISPLAYVIEW*Harbour");
    phone("MAIN");
    assertEquals("You are viewing: Harbour", title(view));
    // (?s) lets '.' match line breaks; the label must be an hh:mm:ss time, followed directly by an
    // image URL that calls this servlet back with IMAGE=Harbour.
    assertTrue(view.matches("(?s).*<Label>\\d\\d:\\d\\d:\\d\\d</Label><Image>http://[^<]*/WebcamViewer/WebcamViewer\\?IMAGE=Harbour</Image>.*"));
  }

  @Test public void imageIsFittedIntoTheFrameAsPngAndUnknownNameFails() throws Exception {
    // The '&' in the file name reaches location.xml unescaped through writeLocations, so the fetch
    // has to work with a raw ampersand in the URL.
    File picture = new File(data, "wide&large.png");
    Files.write(picture.toPath(), png(640, 480));
    writeLocations("Harbour", picture.toURI().toString());
    BufferedImage framed = image("Harbour");
    assertEquals(290, framed.getWidth());
    assertEquals(260, framed.getHeight());
    // 640x480 scales by width to 290x218; the rest of the frame stays transparent.
    assertEquals(255, framed.getRGB(289, 217) >>> 24);
    // 480 × 290 / 640 is 217.5, which comes out as 218 rows numbered 0 to 217; >>> 24 keeps the
    // alpha byte of the ARGB value, 255 opaque and 0 transparent.
    assertEquals(0, framed.getRGB(0, 218) >>> 24);

    Response unknown = get(viewer::doGet, "IMAGE=Nowhere");
    // An unknown location is answered with status 500, which is checked on the mock response.
    verify(unknown.mock).setStatus(500);
  }

  @Test public void pushAsksThePhoneForARefreshUntilAnotherSelection() throws Exception {
    BlockingQueue<String> pushes = new LinkedBlockingQueue<>();
    HttpServer phoneClient = HttpServer.create(new InetSocketAddress("127.0.0.1", 8085), 0);
    phoneClient.createContext("/server_push.html/ServerPush", exchange -> {
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      // Other forms are still answered with OK but not queued, so only refreshes for this phone
      // count; the length 2 in sendResponseHeaders matches the two bytes of "OK".
      if (form.contains("ServerContextValue=REFRESH*" + NUMBER)) pushes.add(form);
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("OK".getBytes());
      exchange.close();
    });
    phoneClient.start();
    try {
      register();
      phone("SAVESETTINGS&REFRESH=5");
      phone("DISPLAYVIEW*Harbour");
      String form = pushes.poll(5, TimeUnit.SECONDS);
      assertNotNull(form);
      assertTrue(form.contains("&ServerPort=8080&ProgramName=WebcamViewer/WebcamViewer&RequestType=active&ServerContextKey=Selection&"));
      phone("MAIN");
      // Six seconds is longer than one 5-second period, so a push that kept running after MAIN
      // would be queued here.
      assertNull(pushes.poll(6, TimeUnit.SECONDS));
    } finally {
      phoneClient.stop(0);
    }
  }

  @Test public void refreshShowsTheCurrentViewAgain() throws Exception {
    register();
    phone("DISPLAYVIEW*Alps");
    assertEquals("You are viewing: Alps", refreshTitle());
    phone("MAIN");
    // A refresh for a phone that is not registered, and a request naming no phone, answer rather than fail.
    assertEquals("Error Encountered", title(get(viewer::doGet, "Selection=REFRESH*9").toString()));
    // The empty query still yields one parameter, the empty name, so phonenumber and Selection
    // both come back null; the answer must be blank.
    assertEquals("", get(viewer::doGet, "").toString().trim());
  }

  @Test public void slideshowsListsThePhonesFileOrOffersToCreate() throws Exception {
    register();
    assertTrue(phone("SLIDESHOWS").contains("Value=\"CREATESLIDESHOW\"><OptionText>None available - Create Slideshow</OptionText>"));
    writeSlideshow("Tour", "Alps");
    String list = phone("SLIDESHOWS");
    assertTrue(list.contains("Value=\"SLIDESHOWOPTIONS*Tour\"><OptionText>Tour</OptionText>"));
    assertFalse(list.contains("None available"));
  }

  @Test public void createSlideshowAsksANameAndRefusesAnExistingOne() throws Exception {
    register();
    writeSlideshow("Tour", "Alps");
    assertTrue(phone("CREATESLIDESHOW").contains("Key=\"NAME\""));
    String error = phone("CREATENAME&NAME=Tour");
    assertEquals("Error Encountered", title(error));
    assertTrue(error.contains("Value=\"CREATESLIDESHOW\"><OptionText>Name already exists</OptionText>"));

    String add = phone("CREATENAME&NAME=Trip");
    assertEquals("Add views to slideshow - Trip", title(add));
    assertTrue(add.contains("Value=\"FLAGVIEW*Alps\"") && add.contains("Value=\"FLAGVIEW*Harbour\""));
  }

  @Test public void addViewsFlagsConfirmsAndSavesOrCancels() throws Exception {
    register();
    writeSlideshow("Tour", "Harbour");
    String add = phone("ADDVIEWS*Tour");
    assertTrue(add.contains("Value=\"FLAGVIEW*Alps\""));
    assertFalse(add.contains("FLAGVIEW*Harbour"));
    // FLAGVIEW toggles. The first call flags Alps and shows the add icon, the second unflags it,
    // and the third flags it again for the confirm screen.
    assertTrue(phone("FLAGVIEW*Alps").contains("webcam_add.PNG"));
    assertFalse(phone("FLAGVIEW*Alps").contains("webcam_add.PNG"));
    phone("FLAGVIEW*Alps");
    String confirm = phone("CONFIRMADD*Tour");
    assertTrue(confirm.contains("<Label>View 1</Label><Text>Alps</Text>") && confirm.contains("Value=\"OKADD*Tour\""));
    assertEquals("Slideshows - Tour", title(phone("CANCELADD*Tour")));
    assertTrue(readData(NUMBER + "_slideshows.xml").contains("<NumberOfViews>1</NumberOfViews>"));

    phone("ADDVIEWS*Tour");
    phone("FLAGVIEW*Alps");
    assertEquals("Slideshows - Tour", title(phone("OKADD*Tour")));
    // After OK the file holds two views, with the added Alps at Views0 ahead of Harbour, which was
    // there first.
    assertTrue(readData(NUMBER + "_slideshows.xml").contains("<NumberOfViews>2</NumberOfViews>\n\t\t<Views0>Alps</Views0>\n\t\t<Views1>Harbour</Views1>"));
  }

  @Test public void slideshowOptionsOfferRunAddDeleteViewsAndDelete() throws Exception {
    register();
    writeSlideshow("Tour", "Alps");
    String options = phone("SLIDESHOWOPTIONS*Tour");
    for (String value : new String[] {"VIEWSLIDESHOW*Tour", "ADDVIEWS*Tour", "DELETEVIEWS*Tour", "DELETESLIDESHOW*Tour", "SLIDESHOWS"}) {
      assertTrue(value, options.contains("Value=\"" + value + "\""));
    }
  }

  @Test public void deleteViewsFlagsConfirmsAndSavesOrCancels() throws Exception {
    register();
    writeSlideshow("Tour", "Alps", "Harbour");
    phone("DELETEVIEWS*Tour");
    phone("FLAGVIEW*Alps");
    String confirm = phone("CONFIRMDELETE*Tour");
    assertTrue(confirm.contains("<Text>Alps</Text>") && confirm.contains("Value=\"OKDELETE*Tour\""));
    assertEquals("Slideshows - Tour", title(phone("CANCELDELETE*Tour")));
    // Alps is offered again after cancelling. Flagging it next shows the delete icon rather than
    // clearing a flag, so the earlier flag did not survive the cancel and reopen.
    assertTrue(phone("DELETEVIEWS*Tour").contains("Value=\"FLAGVIEW*Alps\""));

    assertTrue(phone("FLAGVIEW*Alps").contains("webcam_delete.PNG"));
    assertEquals("Slideshows - Tour", title(phone("OKDELETE*Tour")));
    assertTrue(readData(NUMBER + "_slideshows.xml").contains("<NumberOfViews>1</NumberOfViews>\n\t\t<Views0>Harbour</Views0>"));
  }

  @Test public void deleteSlideshowSavesOrCancels() throws Exception {
    register();
    writeSlideshow("Tour", "Alps");
    // Cancelling is accepted without a prior delete prompt; DELETESLIDESHOW then removes Tour at
    // once, with no confirming step.
    assertEquals("Slideshows - Tour", title(phone("CANCELSLIDESHOWDELETE*Tour")));
    assertEquals("Slideshow Tour Deleted", title(phone("DELETESLIDESHOW*Tour")));
    assertFalse(readData(NUMBER + "_slideshows.xml").contains("Tour"));
  }

  @Test public void runningSlideshowStepsThroughItsViewsOnRefresh() throws Exception {
    register();
    writeSlideshow("Tour", "Alps", "Harbour");
    assertEquals("Slideshow - Tour > Alps", title(phone("VIEWSLIDESHOW*Tour")));
    // Each refresh moves to the next view and wraps around: Alps, Harbour, then Alps again.
    assertEquals("Slideshow - Tour > Harbour", refreshTitle());
    assertEquals("Slideshow - Tour > Alps", refreshTitle());
    writeSlideshow("Empty");
    assertTrue(phone("VIEWSLIDESHOW*Empty").contains("Value=\"SLIDESHOWS\"><OptionText>No views in slideshow</OptionText>"));
    phone("MAIN");
  }

  @Test public void refreshRateTakesFiveToSixtySeconds() throws Exception {
    register();
    assertTrue(phone("SETTINGS").contains("Key=\"REFRESH\"><Label>Refresh Rate:</Label><Text>10</Text>"));
    assertEquals("Refresh Rate Changed to 5s", title(phone("SAVESETTINGS&REFRESH=5")));
    assertEquals("Refresh Rate Changed to 60s", title(phone("SAVESETTINGS&REFRESH=60")));
    // 4 and 61 lie just outside the accepted 5 to 60 seconds, and "ten" is not a number; each is
    // passed as the assertion message so a failure names it.
    for (String rate : new String[] {"4", "61", "ten"}) {
      assertTrue(rate, phone("SAVESETTINGS&REFRESH=" + rate).contains("<OptionText>Invalid refresh rate</OptionText>"));
    }
  }

  @Test public void configuredProxyCarriesTheImageFetch() throws Exception {
    BlockingQueue<String> fetched = new LinkedBlockingQueue<>();
    byte[] picture = png(290, 260);
    HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    proxy.createContext("/", exchange -> {
      fetched.add(exchange.getRequestURI().toString());
      exchange.sendResponseHeaders(200, picture.length);
      exchange.getResponseBody().write(picture);
      exchange.close();
    });
    proxy.start();
    try {
      // Config.txt holds three lines: true, the proxy host, and the proxy port. The port is the
      // one the system chose when the server was bound to port 0 above.
      writeData("Config.txt", "true\n127.0.0.1\n" + proxy.getAddress().getPort() + "\n");
      // A new viewer is made here because the one from startViewer was initialised before
      // Config.txt existed.
      viewer = new WebcamViewer();
      viewer.init(mock(ServletConfig.class));
      // The .invalid top-level domain never resolves, so the picture can only arrive through the
      // proxy.
      writeLocations("Harbour", "http://webcam.invalid/cam.png");
      assertEquals(290, image("Harbour").getWidth());
      // A proxy receives the absolute URL in its request line, which is why getRequestURI gives
      // back the full address.
      assertEquals("http://webcam.invalid/cam.png", fetched.poll());
    } finally {
      proxy.stop(0);
      // These JVM-wide properties are cleared so that later tests in the same JVM do not route
      // through the stopped proxy.
      System.clearProperty("proxySet");
      System.clearProperty("proxyHost");
      System.clearProperty("proxyPort");
    }
  }
}
