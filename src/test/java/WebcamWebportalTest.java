/*
 * Calls the portal's doGet with query strings and checks the HTML pages and the location.xml they
 * rewrite in the shared data directory. Each test starts from two locations, with Zoo written
 * before Alps, and a portal set up by the no-argument init(). One test also builds a WebcamViewer
 * over the same directory, to see that a location the portal adds is offered to phones.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import javax.servlet.ServletConfig;

import org.junit.Before;
import org.junit.Test;

/** The web portal's pages and its changes to location.xml, as the container hands them to WebcamWebportal. */
public class WebcamWebportalTest extends ServletTestBase {

  private WebcamWebportal portal;

  @Before public void startPortal() throws Exception {
    writeLocations("Zoo", "http://cam.test/zoo", "Alps", "http://cam.test/alps");
    portal = new WebcamWebportal();
    portal.init();
  }

  private String page(String query) throws Exception {
    return get(portal::doGet, query).toString();
  }

  @Test public void portalPageListsTheLocationsSorted() throws Exception {
    String page = page("");
    int alps = page.indexOf("<td>Alps</td>");
    assertTrue(alps > 0 && page.indexOf("<td>Zoo</td>") > alps);
    assertTrue(page.contains("<input type=\"checkbox\" name=\"Alps\">"));
    // The thumbnail asks for height=160&width=180, with a raw '&' inside the src attribute.
    assertTrue(page.contains("src=\"http://cam.test/alps?height=160&width=180\""));
    assertTrue(page.contains("<td>http://cam.test/alps</td>"));
    assertTrue(page.contains("/WebcamWebportal/WebcamWebportal?name=Alps&Selection=EditLocation\">Edit</a>"));
  }

  @Test public void addLocationSavesItForThePhonesOrNamesWhatIsMissing() throws Exception {
    // A URL holding '&' checks that saving a new entry writes the existing URLs back as they were,
    // not escaped.
    writeLocations("Zoo", "http://cam.test/zoo?size=1&fps=2");
    assertTrue(page("Selection=AddLocation").contains("<h1>Add New Location</h1>"));
    assertTrue(page("Selection=NewLocation&LocationName=Beach&urlAddress=http://cam.test/beach").contains("<td>Beach</td>"));
    assertTrue(readData("location.xml").contains("<Name>Beach</Name>\n\t\t<Image>\n\t\t\t<URL>http://cam.test/beach</URL>\n\t\t\t<Webcam>true</Webcam>"));
    assertTrue(readData("location.xml").contains("<URL>http://cam.test/zoo?size=1&fps=2</URL>"));
    WebcamViewer viewer = new WebcamViewer();
    viewer.init(mock(ServletConfig.class));
    get(viewer::doGet, "ipaddress=127.0.0.1&phonenumber=77");
    assertTrue(get(viewer::doGet, "phonenumber=77&Selection=SELECTVIEW").toString().contains("Value=\"DISPLAYVIEW*Beach\""));

    String noName = page("Selection=NewLocation&LocationName=&urlAddress=http://cam.test/pier");
    // Each error page keeps the field that was filled in as the value of its input.
    assertTrue(noName.contains("<h2>No Location Entered</h2>") && noName.contains("value=\"http://cam.test/pier\""));
    String noUrl = page("Selection=NewLocation&LocationName=Pier&urlAddress=");
    assertTrue(noUrl.contains("<h2>No Url Entered</h2>") && noUrl.contains("value=\"Pier\""));
    assertTrue(page("Selection=NewLocation").contains("<h2>Location and Url Not Entered</h2>"));
    assertFalse(readData("location.xml").contains("Pier"));
  }

  @Test public void editLocationChangesNameOrUrlAndKeepsABlankField() throws Exception {
    // get does no decoding, so the name reaches the portal with its space and '#'. The Edit link
    // then carries it form-encoded, with the space as '+' and '#' as %23.
    page("Selection=NewLocation&LocationName=Pier #2&urlAddress=http://cam.test/pier");
    assertTrue(page("").contains("WebcamWebportal?name=Pier+%232&Selection=EditLocation\">Edit</a>"));
    String edit = page("Selection=EditLocation&name=Alps");
    assertTrue(edit.contains("name =\"OldLocation\" value=\"Alps\"") && edit.contains("<td>http://cam.test/alps</td>"));

    // A blank URL keeps the old one while the name changes; the next change keeps the name while
    // the URL changes.
    page("Selection=ChangeLocation&OldLocation=Alps&LocationName=Peak&urlAddress=");
    String saved = readData("location.xml");
    assertTrue(saved.contains("<Name>Peak</Name>\n\t\t<Image>\n\t\t\t<URL>http://cam.test/alps</URL>"));
    assertFalse(saved.contains("<Name>Alps</Name>"));

    page("Selection=ChangeLocation&OldLocation=Peak&LocationName=&urlAddress=http://cam.test/peak");
    saved = readData("location.xml");
    assertTrue(saved.contains("<Name>Peak</Name>\n\t\t<Image>\n\t\t\t<URL>http://cam.test/peak</URL>"));
    assertFalse(saved.contains("<Name></Name>"));
  }

  @Test public void deleteLocationRemovesTheCheckedNames() throws Exception {
    // A checked box arrives as the location's name with the value "on".
    page("Selection=DeleteLocation&Alps=on");
    String saved = readData("location.xml");
    assertFalse(saved.contains("Alps"));
    assertTrue(saved.contains("<Name>Zoo</Name>"));
  }
}
