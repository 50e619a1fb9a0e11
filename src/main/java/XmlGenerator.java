/**
 * Builds one IppDisplay document holding a single screen. xmlBegin gathers the title, url and text
 * box. xmlBody gathers the items inside the form or list. xmlEnd gathers commands, hidden values,
 * actions and ticker. Values are inserted as given, so pass them through replaceAll first if they
 * may hold markup characters.
 */
public class XmlGenerator
{

    /**
     * i is one of the IPP_ constants. Only types 1 to 5 set a closing container tag, and types 2
     * to 4 all close IppList.
     */
    public XmlGenerator(int i)
    {
        ScreenType = 0;
        xmlFooter = null;
        formItemCount = 0;
        screenHiddenCount = 0;
        screenCommandCount = 0;
        listItemCount = 0;
        choiceGroup = 0;
        xmlBegin = null;
        xmlBody = null;
        xmlEnd = null;
        xmlChoiceGroup = null;
        soundType = "";
        xmlBegin = new StringBuffer();
        xmlBody = new StringBuffer();
        xmlEnd = new StringBuffer();
        ScreenType = i;
        switch(ScreenType)
        {
        case 1: // '\001'
            xmlFooter = "</IppForm>";
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            xmlFooter = "</IppList>";
            break;

        case 5: // '\005'
            xmlFooter = "</IppTextBox>";
            break;
        }
    }

    public void AddListItem(String s, String s1, String s2, String s3)
    {
        // Option IDs start at 1 and follow call order. The final count becomes the list's Count
        // attribute.
        listItemCount++;
        xmlBody.append((new StringBuilder()).append("<Option ID=\"").append(String.valueOf(listItemCount)).append("\" Selected=\"FALSE\" Key=\"").append(s1).append("\" Value=\"").append(s2).append("\">").toString());
        xmlBody.append((new StringBuilder()).append("<OptionText>").append(s).append("</OptionText>").toString());
        xmlBody.append((new StringBuilder()).append("<Image>").append(s3).append("</Image>").toString());
        xmlBody.append("</Option>");
    }

    public void AddStringItem(String s, String s1)
    {
        // Every form item adds to formItemCount, which getXml writes as ItemCount for form
        // screens.
        formItemCount++;
        xmlBody.append("<IppStringItem>");
        xmlBody.append((new StringBuilder()).append("<Label>").append(s).append("</Label>").toString());
        xmlBody.append((new StringBuilder()).append("<Text>").append(s1).append("</Text>").toString());
        xmlBody.append("</IppStringItem>");
    }

    public void AddImageItem(String s, String s1, boolean flag, String s2, String s3)
    {
        formItemCount++;
        xmlBody.append((new StringBuilder()).append("<IppImageItem layout=\"").append(s3).append("\">").toString());
        xmlBody.append((new StringBuilder()).append("<Label>").append(s).append("</Label>").toString());
        // With flag set, s2 becomes the Cache attribute of the image.
        if(!flag)
            xmlBody.append((new StringBuilder()).append("<Image>").append(s1).append("</Image>").toString());
        else
            xmlBody.append((new StringBuilder()).append("<Image Cache=\"").append(s2).append("\">").append(s1).append("</Image>").toString());
        xmlBody.append("</IppImageItem>");
    }

    public void AddImageButton(String s, String s1, boolean flag, String s2, String s3, String s4, String s5)
    {
        formItemCount++;
        xmlBody.append((new StringBuilder()).append("<IppButton Type=\"IMAGE\" Layout=\"").append(s3).append("\" Key=\"").append(s4).append("\" Value=\"").append(s5).append("\">").toString());
        xmlBody.append((new StringBuilder()).append("<Label>").append(s).append("</Label>").toString());
        if(!flag)
            xmlBody.append((new StringBuilder()).append("<Image>").append(s1).append("</Image>").toString());
        else
            xmlBody.append((new StringBuilder()).append("<Image Cache=\"").append(s2).append("\">").append(s1).append("</Image>").toString());
        xmlBody.append("</IppButton>");
    }

    public void AddTextField(String s, String s1, String s2, String s3, String s4)
    {
        formItemCount++;
        xmlBody.append((new StringBuilder()).append("<IppTextField MaxSize=\"").append(s2).append("\" Constraint=\"").append(s3).append("\" Default=\"TEXT\" Key=\"").append(s4).append("\">").toString());
        xmlBody.append((new StringBuilder()).append("<Label>").append(s).append("</Label>").toString());
        xmlBody.append((new StringBuilder()).append("<Text>").append(s1).append("</Text>").toString());
        xmlBody.append("</IppTextField>");
    }

    public void AddSpacer(String s, String s1, String s2)
    {
        formItemCount++;
        xmlBody.append((new StringBuilder()).append("<IppSpacer NewLine=\"").append(s).append("\" Width=\"").append(s1).append("\" Height=\"").append(s2).append("\" />").toString());
    }

    public void AddAction(String s, String s1)
    {
        // Actions and tickers go after the container and are not counted in any screen attribute.
        xmlEnd.append((new StringBuilder()).append("<IppAction Type=\"").append(s).append("\"><Number>").append(s1).append("</Number></IppAction>").toString());
    }

    public void AddCommandButton(String s, String s1, String s2, String s3, boolean flag, String s4)
    {
        // Counted into the screen's CommandCount. Priority is always 0.
        screenCommandCount++;
        // With flag set, s4 becomes the Auto attribute.
        if(!flag)
            xmlEnd.append((new StringBuilder()).append("<IppCommand Type=\"").append(s).append("\" Priority=\"0\" Key=\"").append(s2).append("\" Value=\"").append(s3).append("\">").toString());
        else
            xmlEnd.append((new StringBuilder()).append("<IppCommand Auto=\"").append(s4).append("\" Type=\"").append(s).append("\" Priority=\"0\" Key=\"").append(s2).append("\" Value=\"").append(s3).append("\">").toString());
        xmlEnd.append((new StringBuilder()).append("<Label>").append(s1).append("</Label>").toString());
        xmlEnd.append("</IppCommand>");
    }

    public void AddTicker(String s)
    {
        xmlEnd.append("<IppTicker>");
        xmlEnd.append((new StringBuilder()).append("<Text>").append(s).append("</Text>").toString());
        xmlEnd.append("</IppTicker>");
    }

    public void AddSound(String s)
    {
        // Only the last call counts. The Sound attribute stays empty until then.
        soundType = s;
    }

    public void AddHidden(String s, String s1, String s2)
    {
        // Counted into the screen's HiddenCount.
        screenHiddenCount++;
        xmlEnd.append((new StringBuilder()).append("<IppHidden Type=\"").append(s).append("\" Key=\"").append(s1).append("\" >").toString());
        xmlEnd.append((new StringBuilder()).append("<Value>").append(s2).append("</Value>").toString());
        xmlEnd.append("</IppHidden>");
    }

    public void InitialiseTextBox(String s, String s1, String s2, String s3, String s4)
    {
        // Inserted at position 0 so the opening IppTextBox tag precedes any title or url already
        // added, since getXml writes no opening tag for text boxes. s3 is the initial text.
        xmlBegin.insert(0, (new StringBuilder()).append("<IppTextBox MaxSize=\"").append(s).append("\" Constraint=\"").append(s1).append("\" Default=\"").append(s2).append("\" Key=\"").append(s4).append("\">").toString());
        xmlBegin.append((new StringBuilder()).append("<Text>").append(s3).append("</Text>").toString());
    }

    public void SetTitle(String s)
    {
        xmlBegin.append((new StringBuilder()).append("<Title>").append(s).append("</Title>").toString());
    }

    public void SetUrl(String s)
    {
        xmlBegin.append((new StringBuilder()).append("<Url>").append(s).append("</Url>").toString());
    }

    public void CreateChoiceGroup()
    {
        // Must come before AddToChoiceGroup and FinishAndAddChoiceGroup. It also restarts option
        // IDs at 1.
        xmlChoiceGroup = new StringBuffer();
        choiceGroup = 0;
    }

    public void AddToChoiceGroup(String s, String s1, String s2, String s3)
    {
        // Without an open group the option is dropped.
        if(xmlChoiceGroup != null)
        {
            choiceGroup++;
            xmlChoiceGroup.append((new StringBuilder()).append("<Option ID=\"").append(String.valueOf(choiceGroup)).append("\" Selected=\"FALSE\" Key=\"").append(s1).append("\" Value=\"").append(s2).append("\">").toString());
            xmlChoiceGroup.append((new StringBuilder()).append("<OptionText>").append(s).append("</OptionText>").toString());
            xmlChoiceGroup.append((new StringBuilder()).append("<Image>").append(s3).append("</Image>").toString());
            xmlChoiceGroup.append("</Option>");
        }
    }

    public void AddToChoiceGroup(String s, String s1, String s2, String s3, boolean flag)
    {
        if(xmlChoiceGroup != null)
        {
            String s4;
            // flag sets the Selected attribute. The four-argument form always writes FALSE.
            if(flag)
                s4 = "TRUE";
            else
                s4 = "FALSE";
            choiceGroup++;
            xmlChoiceGroup.append((new StringBuilder()).append("<Option ID=\"").append(String.valueOf(choiceGroup)).append("\" Selected=\"").append(s4).append("\" Key=\"").append(s1).append("\" Value=\"").append(s2).append("\">").toString());
            xmlChoiceGroup.append((new StringBuilder()).append("<OptionText>").append(s).append("</OptionText>").toString());
            xmlChoiceGroup.append((new StringBuilder()).append("<Image>").append(s3).append("</Image>").toString());
            xmlChoiceGroup.append("</Option>");
        }
    }

    public void FinishAndAddChoiceGroup(String s, String s1)
    {
        // Requires an open group. The option count becomes Count, and the group is then closed, so
        // the next group needs CreateChoiceGroup again.
        formItemCount++;
        xmlBody.append((new StringBuilder()).append("<IppChoiceGroup Numbered=\"NO\" Type=\"").append(s).append("\" Count=\"").append(String.valueOf(choiceGroup)).append("\">").toString());
        xmlBody.append((new StringBuilder()).append("<Label>").append(s1).append("</Label>").toString());
        xmlBody.append(xmlChoiceGroup.toString());
        xmlBody.append("</IppChoiceGroup>");
        xmlChoiceGroup = null;
        choiceGroup = 0;
    }

    /**
     * Leaves all state unchanged, so repeated calls give the same text until more is added.
     */
    public String getXml()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        stringbuffer.append("<IppDisplay InitialScreen=\"1\">");
        stringbuffer.append((new StringBuilder()).append("<IppScreen ID=\"1\" CommandCount=\"").append(String.valueOf(screenCommandCount)).append("\" HiddenCount=\"").append(String.valueOf(screenHiddenCount)).append("\" Sound=\"").append(soundType).append("\">").toString());
        // Types 5 and 6 get no opening tag here. A text box gets its tag from InitialiseTextBox.
        switch(ScreenType)
        {
        default:
            break;

        case 1: // '\001'
            stringbuffer.append((new StringBuilder()).append("<IppForm ItemCount=\"").append(String.valueOf(formItemCount)).append("\">").toString());
            break;

        case 2: // '\002'
            stringbuffer.append((new StringBuilder()).append("<IppList Numbered=\"NO\" Type=\"IMPLICIT\" Count=\"").append(String.valueOf(listItemCount)).append("\">").toString());
            break;

        case 3: // '\003'
            stringbuffer.append((new StringBuilder()).append("<IppList Numbered=\"NO\" Type=\"EXCLUSIVE\" Count=\"").append(String.valueOf(listItemCount)).append("\">").toString());
            break;

        case 4: // '\004'
            stringbuffer.append((new StringBuilder()).append("<IppList Numbered=\"NO\" Type=\"MULTIPLE\" Count=\"").append(String.valueOf(listItemCount)).append("\">").toString());
            break;
        }
        // xmlBegin and xmlBody sit inside the container, and xmlFooter closes it before the
        // commands, hidden values and actions in xmlEnd.
        stringbuffer.append(xmlBegin.toString());
        stringbuffer.append(xmlBody.toString());
        stringbuffer.append(xmlFooter);
        stringbuffer.append(xmlEnd.toString());
        stringbuffer.append("</IppScreen>");
        stringbuffer.append("</IppDisplay>");
        return stringbuffer.toString();
    }

    public static String getTagText(String s, String s1)
    {
        return getTagText(s, s1, 0);
    }

    public static String getTagText(String s, String s1, int i)
    {
        // Same search as XML.getTagText, but the enclosed text is returned unescaped. For example,
        // "<a>x&y</a>" with "a" gives "x&y".
        i = s.indexOf((new StringBuilder()).append("<").append(s1).append(">").toString(), i);
        if(i >= 0)
        {
            i += ("<" + s1 + ">").length();
            int j = s.indexOf((new StringBuilder()).append("</").append(s1).append(">").toString(), i);
            if(j > 0)
                return s.substring(i, j);
            else
                return null;
        } else
        {
            return null;
        }
    }

    public static String replaceAll(String s)
    {
        return replace(replace(replace(replace(replace(s, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;"), "'", "&apos;");
    }

    public static String replaceSpace(String s)
    {
        // For example, "a b" becomes "a%20b". insertSpace reverses this, but it also turns any
        // "%20" already in the text into a space.
        return replace(s, " ", "%20");
    }

    public static String insertSpace(String s)
    {
        return replace(s, "%20", " ");
    }

    // Replaces every occurrence of s1 in s with s2.
    private static String replace(String s, String s1, String s2)
    {
        // s1 must be non-empty, since the search moves on by s1.length() after each match.
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer();
        for(int j = 0; (j = s.indexOf(s1, i)) >= 0; i = j + s1.length())
        {
            stringbuffer.append(s.substring(i, j));
            stringbuffer.append(s2);
        }

        stringbuffer.append(s.substring(i));
        return stringbuffer.toString();
    }

    public static final int IPP_FORM = 1;
    public static final int IPP_LIST_IMPLICIT = 2;
    public static final int IPP_LIST_EXCLUSIVE = 3;
    public static final int IPP_LIST_MULTIPLE = 4;
    public static final int IPP_TEXTBOX = 5;
    public static final int IPP_ALERT = 6;
    private int ScreenType;
    private final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
    private final String xmlHeader2 = "<IppDisplay InitialScreen=\"1\">";
    private String xmlFooter;
    private final String xmlFooter2 = "</IppScreen>";
    private final String xmlFooter3 = "</IppDisplay>";
    private int formItemCount;
    private int screenHiddenCount;
    private int screenCommandCount;
    private int listItemCount;
    private int choiceGroup;
    private StringBuffer xmlBegin;
    private StringBuffer xmlBody;
    private StringBuffer xmlEnd;
    private StringBuffer xmlChoiceGroup;
    private String soundType;

}
