/*
 * Gives servlet tests their own data directory and a way to call doGet as a container would.
 * Before each test, webapps/WebcamViewer is made inside a JUnit temporary folder and user.dir is
 * pointed at that folder's root; after the test the saved value is put back. The file helpers read
 * and write inside that directory. get turns a query into a mocked request, runs the servlet, and
 * returns a Response holding the writer text, the output-stream bytes and the mock response for
 * verify.
 */
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Points user.dir at a temporary folder holding webapps/WebcamViewer/, and calls servlets as the container does. */
public abstract class ServletTestBase {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private String userDir;
  protected File data;

  @Before public void pointUserDir() throws Exception {
    // Saved before the property is overwritten so that restoreUserDir can put it back; user.dir is
    // JVM-wide and would otherwise carry the temporary path into later test classes.
    userDir = System.getProperty("user.dir");
    data = folder.newFolder("webapps", "WebcamViewer");
    System.setProperty("user.dir", folder.getRoot().getPath());
  }

  @After public void restoreUserDir() {
    System.setProperty("user.dir", userDir);
  }

  protected void writeData(String name, String contents) throws Exception {
    Files.write(new File(data, name).toPath(), contents.getBytes(StandardCharsets.UTF_8));
  }

  protected String readData(String name) throws Exception {
    return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
  }

  /** location.xml as the portal writes it, from name and URL pairs. */
  protected void writeLocations(String... nameUrl) throws Exception {
    String xml = "<File>";
    for (int i = 0; i < nameUrl.length; i += 2) {
      // Names and URLs go in unescaped, so an '&' in a URL reaches the file raw; an odd number of
      // arguments throws ArrayIndexOutOfBoundsException at nameUrl[i + 1].
      xml += "\n\t<Entry>\n\t\t<Name>" + nameUrl[i] + "</Name>\n\t\t<Image>\n\t\t\t<URL>" + nameUrl[i + 1]
          + "</URL>\n\t\t\t<Webcam>true</Webcam>\n\t\t</Image>\n\t</Entry>";
    }
    writeData("location.xml", xml + "</File>");
  }

  /** The response of a GET with the given query (name=value pairs joined by '&', not encoded). */
  protected static Response get(Servlet servlet, String query) throws Exception {
    Map<String, String> params = new LinkedHashMap<>();
    // Each piece splits at its first '=' only, so a value may hold '='. A piece without '=' maps
    // to an empty value, and a repeated name keeps its last value; an empty query yields just the
    // name "" mapped to "".
    for (String pair : query.split("&")) {
      String[] kv = pair.split("=", 2);
      params.put(kv[0], kv.length > 1 ? kv[1] : "");
    }
    HttpServletRequest req = mock(HttpServletRequest.class);
    // Each call looks the name up anew, so a name not in the query gives null, as getParameter
    // does for an absent parameter.
    when(req.getParameter(anyString())).thenAnswer(a -> params.get(a.getArgument(0)));
    when(req.getParameterNames()).thenAnswer(a -> Collections.enumeration(params.keySet()));
    Response response = new Response();
    HttpServletResponse res = response.mock;
    // A PrintWriter built on a Writer writes straight through with no buffer of its own, so
    // toString sees the text without a flush.
    when(res.getWriter()).thenReturn(new PrintWriter(response.text));
    when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
      public void write(int b) { response.bytes.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener listener) { }
    });
    servlet.doGet(req, res);
    return response;
  }

  /** A servlet's doGet, as in get(viewer::doGet, "Selection=MAIN"). */
  protected interface Servlet {
    void doGet(HttpServletRequest req, HttpServletResponse res) throws Exception;
  }

  protected static class Response {
    final HttpServletResponse mock = org.mockito.Mockito.mock(HttpServletResponse.class);
    final StringWriter text = new StringWriter();
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    /**
     * Only the writer text; image bytes are read from bytes instead.
     */
    public String toString() { return text.toString(); }
  }
}
