/*
 * Pins down the exact markup XmlGenerator builds for each screen type, and the string helpers of
 * XmlGenerator, XML and Image. Every expected screen starts with HEAD, then an IppScreen whose
 * CommandCount, HiddenCount and Sound attributes sum up what was added. The type's container
 * follows, then commands, hidden fields, actions and the ticker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The building blocks of the screens: XmlGenerator, XML and Image. */
public class XmlGeneratorTest {

  private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><IppDisplay InitialScreen=\"1\">";

  @Test public void formHoldsItsItemsAndCountsThem() {
    XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_FORM);
    pg.SetUrl("http://u");
    pg.SetTitle("T");
    pg.AddStringItem("L", "x");
    pg.AddImageItem("I", "i.png", true, "YES", "CENTER");
    pg.AddImageButton("B", "b.png", false, "", "LEFT", "K", "V");
    pg.AddTextField("F", "d", "2", "NUMERIC", "R");
    pg.AddSpacer("YES", "1", "2");
    pg.AddCommandButton("SELECT", "Go", "Selection", "MAIN", true, "20");
    pg.AddCommandButton("UPDATE", "Back", "Selection", "SELECTVIEW", false, "");
    pg.AddHidden("PHONENUMBER", "phonenumber", "5");
    pg.AddAction("CALL", "123");
    pg.AddTicker("news");
    pg.AddSound("BEEP");
    // ItemCount is 5, from the string, image, button, text field and spacer; Url and Title are not
    // counted. Sound appears on IppScreen even though it was added last. A command passed false
    // and "" gets no Auto attribute, an image passed false and "" gets no Cache attribute, and the
    // text field's Default is TEXT though no such argument was given.
    assertEquals(HEAD + "<IppScreen ID=\"1\" CommandCount=\"2\" HiddenCount=\"1\" Sound=\"BEEP\"><IppForm ItemCount=\"5\">"
        + "<Url>http://u</Url><Title>T</Title>"
        + "<IppStringItem><Label>L</Label><Text>x</Text></IppStringItem>"
        + "<IppImageItem layout=\"CENTER\"><Label>I</Label><Image Cache=\"YES\">i.png</Image></IppImageItem>"
        + "<IppButton Type=\"IMAGE\" Layout=\"LEFT\" Key=\"K\" Value=\"V\"><Label>B</Label><Image>b.png</Image></IppButton>"
        + "<IppTextField MaxSize=\"2\" Constraint=\"NUMERIC\" Default=\"TEXT\" Key=\"R\"><Label>F</Label><Text>d</Text></IppTextField>"
        + "<IppSpacer NewLine=\"YES\" Width=\"1\" Height=\"2\" /></IppForm>"
        + "<IppCommand Auto=\"20\" Type=\"SELECT\" Priority=\"0\" Key=\"Selection\" Value=\"MAIN\"><Label>Go</Label></IppCommand>"
        + "<IppCommand Type=\"UPDATE\" Priority=\"0\" Key=\"Selection\" Value=\"SELECTVIEW\"><Label>Back</Label></IppCommand>"
        + "<IppHidden Type=\"PHONENUMBER\" Key=\"phonenumber\" ><Value>5</Value></IppHidden>"
        + "<IppAction Type=\"CALL\"><Number>123</Number></IppAction><IppTicker><Text>news</Text></IppTicker>"
        + "</IppScreen></IppDisplay>", pg.getXml());
  }

  @Test public void eachListTypeNumbersAndCountsItsOptions() {
    // The array is indexed by the constant's value, so the two null slots lie below
    // IPP_LIST_IMPLICIT, and the three list constants must be consecutive for the loop to reach
    // each name.
    String[] types = {null, null, "IMPLICIT", "EXCLUSIVE", "MULTIPLE"};
    for (int type = XmlGenerator.IPP_LIST_IMPLICIT; type <= XmlGenerator.IPP_LIST_MULTIPLE; type++) {
      XmlGenerator pg = new XmlGenerator(type);
      pg.AddListItem("A", "Selection", "a", "a.png");
      pg.AddListItem("B", "Selection", "b", "");
      // Options are numbered from 1, and an empty image still gives an empty Image element.
      assertEquals(HEAD + "<IppScreen ID=\"1\" CommandCount=\"0\" HiddenCount=\"0\" Sound=\"\">"
          + "<IppList Numbered=\"NO\" Type=\"" + types[type] + "\" Count=\"2\">"
          + "<Option ID=\"1\" Selected=\"FALSE\" Key=\"Selection\" Value=\"a\"><OptionText>A</OptionText><Image>a.png</Image></Option>"
          + "<Option ID=\"2\" Selected=\"FALSE\" Key=\"Selection\" Value=\"b\"><OptionText>B</OptionText><Image></Image></Option>"
          + "</IppList></IppScreen></IppDisplay>", pg.getXml());
    }
  }

  @Test public void choiceGroupsCountTheirOwnOptionsAndDropOnesOutsideAGroup() {
    XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_FORM);
    // No group is open yet, so this option is dropped.
    pg.AddToChoiceGroup("lost", "k", "v", "");
    pg.CreateChoiceGroup();
    pg.AddToChoiceGroup("lost", "k", "v", "");
    // Opening a group again discards the option put in the group opened just before.
    pg.CreateChoiceGroup();
    pg.AddToChoiceGroup("A", "k", "a", "");
    pg.AddToChoiceGroup("B", "k", "b", "", true);
    pg.FinishAndAddChoiceGroup("EXCLUSIVE", "First");
    // After FinishAndAddChoiceGroup no group is open until CreateChoiceGroup, so this option is
    // dropped too.
    pg.AddToChoiceGroup("lost", "k", "v", "", true);
    pg.CreateChoiceGroup();
    pg.AddToChoiceGroup("C", "k", "c", "", false);
    pg.FinishAndAddChoiceGroup("MULTIPLE", "Second");
    String xml = pg.getXml();
    // ItemCount counts the two groups. Option IDs restart at 1 in each group, and the
    // four-argument form and the five-argument form with false both give Selected FALSE.
    assertTrue(xml.contains("<IppForm ItemCount=\"2\"><IppChoiceGroup Numbered=\"NO\" Type=\"EXCLUSIVE\" Count=\"2\"><Label>First</Label>"
        + "<Option ID=\"1\" Selected=\"FALSE\" Key=\"k\" Value=\"a\"><OptionText>A</OptionText><Image></Image></Option>"
        + "<Option ID=\"2\" Selected=\"TRUE\" Key=\"k\" Value=\"b\"><OptionText>B</OptionText><Image></Image></Option></IppChoiceGroup>"
        + "<IppChoiceGroup Numbered=\"NO\" Type=\"MULTIPLE\" Count=\"1\"><Label>Second</Label>"
        + "<Option ID=\"1\" Selected=\"FALSE\" Key=\"k\" Value=\"c\"><OptionText>C</OptionText><Image></Image></Option></IppChoiceGroup></IppForm>"));
    assertFalse(xml.contains("lost"));
  }

  @Test public void textBoxOpensBeforeItsTitleAndAnAlertAddsNoContainer() {
    XmlGenerator pg = new XmlGenerator(XmlGenerator.IPP_TEXTBOX);
    pg.SetTitle("T");
    // InitialiseTextBox is called after SetTitle, yet the title is written inside the IppTextBox.
    pg.InitialiseTextBox("100", "ANY", "TEXT", "hello", "NOTE");
    assertEquals(HEAD + "<IppScreen ID=\"1\" CommandCount=\"0\" HiddenCount=\"0\" Sound=\"\">"
        + "<IppTextBox MaxSize=\"100\" Constraint=\"ANY\" Default=\"TEXT\" Key=\"NOTE\"><Title>T</Title><Text>hello</Text></IppTextBox>"
        + "</IppScreen></IppDisplay>", pg.getXml());
    assertEquals(HEAD + "<IppScreen ID=\"1\" CommandCount=\"0\" HiddenCount=\"0\" Sound=\"\"></IppScreen></IppDisplay>",
        new XmlGenerator(XmlGenerator.IPP_ALERT).getXml());
  }

  @Test public void tagTextIsEscapedByXmlAndRawByXmlGenerator() {
    String entry = "<Entry><Name>Tom & Jerry's <cam></Name><URL>u</URL></Entry>";
    // XML.getTagText escapes &, ', < and > in the text it returns, while XmlGenerator's version
    // returns the text as written. The third argument is the offset where the search starts, and a
    // missing or unclosed tag gives null.
    assertEquals("Tom &amp; Jerry&apos;s &lt;cam&gt;", XML.getTagText(entry, "Name"));
    assertEquals("Tom & Jerry's <cam>", XmlGenerator.getTagText(entry, "Name"));
    assertEquals("u", XML.getTagText(entry, "URL", entry.indexOf("</Name>")));
    assertNull(XML.getTagText(entry, "Webcam"));
    assertNull(XmlGenerator.getTagText("<URL>open", "URL"));
  }

  @Test public void replaceHelpersEscapeMarkupAndSpaces() {
    String escaped = "&lt;a href=&quot;x&quot;&gt;&amp;lt;&apos;&lt;/a&gt;";
    // The &lt; already in the input is escaped again to &amp;lt;, so escaping twice does not give
    // the same string.
    assertEquals(escaped, XML.replaceAll("<a href=\"x\">&lt;'</a>"));
    assertEquals(escaped, XmlGenerator.replaceAll("<a href=\"x\">&lt;'</a>"));
    assertEquals("Old%20Harbour%20", XML.replaceSpace("Old Harbour "));
    assertEquals("Old%20Harbour%20", XmlGenerator.replaceSpace("Old Harbour "));
    // insertSpace turns each %20 back into a space, undoing replaceSpace.
    assertEquals("Old Harbour ", XmlGenerator.insertSpace("Old%20Harbour%20"));
  }

  @Test public void imageUrlAsksAWebcamForItsSizeOnly() {
    Image cam = new Image("http://cam", true);
    // A webcam URL gets a size query with its '&' written as &amp;: 180 by 160 normally, and 80 by
    // 80 after setmulti until reset. A URL passed false is left unchanged.
    assertEquals("http://cam?width=180&amp;height=160", cam.makeurl());
    cam.setmulti();
    assertEquals("http://cam?width=80&amp;height=80", cam.makeurl());
    cam.reset();
    assertEquals("http://cam?width=180&amp;height=160", cam.makeurl());
    assertEquals("http://still.png", new Image("http://still.png", false).makeurl());
  }
}
