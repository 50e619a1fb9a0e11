/**
 * Assembles one XML screen document from calls made in any order: title, url and text-box setup go
 * to a begin buffer; form items, list options and finished choice groups go to a body buffer;
 * commands, hidden values, actions and tickers go to an end buffer. Counters record how many
 * items, options, commands and hidden fields were added, and getXml writes them as attributes of
 * the opening tags before joining the buffers between a fixed header and footer. A choice group
 * must be opened with CreateChoiceGroup before options are added to it and closed with
 * FinishAndAddChoiceGroup. Arguments are appended as given, without escaping, so replaceAll can be
 * applied to them first. The static helpers touch no instance state.
 */
public class XmlGenerator
{

    /**
     * type is one of the IPP_ constants. Only types 1 to 5 set a closing container tag, and types
     * 2 to 4 all close IppList.
     */
    public XmlGenerator(int type)
    {
        xmlFooter = "";
        formItemCount = 0;
        screenHiddenCount = 0;
        screenCommandCount = 0;
        listItemCount = 0;
        choiceGroup = 0;
        xmlChoiceGroup = null;
        soundType = "";
        // Three separate buffers let getXml place begin content before the body and end content
        // after the container's closing tag, whatever order the calls came in.
        xmlBegin = new StringBuffer();
        xmlBody = new StringBuffer();
        xmlEnd = new StringBuffer();
        ScreenType = type;
        switch(ScreenType)
        {
        case IPP_FORM:
            xmlFooter = "</IppForm>";
            break;

        case IPP_LIST_IMPLICIT:
        case IPP_LIST_EXCLUSIVE:
        case IPP_LIST_MULTIPLE:
            xmlFooter = "</IppList>";
            break;

        case IPP_TEXTBOX:
            xmlFooter = "</IppTextBox>";
            break;
        }
    }

    public void AddListItem(String text, String key, String value, String image)
    {
        // The counter is raised before it is used, so the first option gets ID 1. getXml writes
        // the final count as the IppList Count attribute only for the list types.
        listItemCount++;
        xmlBody.append("<Option ID=\"" + listItemCount + "\" Selected=\"FALSE\" Key=\"" + key + "\" Value=\"" + value + "\">");
        xmlBody.append("<OptionText>" + text + "</OptionText>");
        xmlBody.append("<Image>" + image + "</Image>");
        xmlBody.append("</Option>");
    }

    public void AddStringItem(String label, String text)
    {
        // formItemCount reaches the output only as the IppForm ItemCount attribute, which getXml
        // writes only for IPP_FORM.
        formItemCount++;
        xmlBody.append("<IppStringItem>");
        xmlBody.append("<Label>" + label + "</Label>");
        xmlBody.append("<Text>" + text + "</Text>");
        xmlBody.append("</IppStringItem>");
    }

    public void AddImageItem(String label, String image, boolean cached, String cache, String layout)
    {
        formItemCount++;
        xmlBody.append("<IppImageItem layout=\"" + layout + "\">");
        xmlBody.append("<Label>" + label + "</Label>");
        // With cached set, cache becomes the Cache attribute of the image.
        if(!cached)
            xmlBody.append("<Image>" + image + "</Image>");
        else
            xmlBody.append("<Image Cache=\"" + cache + "\">" + image + "</Image>");
        xmlBody.append("</IppImageItem>");
    }

    public void AddImageButton(String label, String image, boolean cached, String cache, String layout, String key, String value)
    {
        formItemCount++;
        xmlBody.append("<IppButton Type=\"IMAGE\" Layout=\"" + layout + "\" Key=\"" + key + "\" Value=\"" + value + "\">");
        xmlBody.append("<Label>" + label + "</Label>");
        if(!cached)
            xmlBody.append("<Image>" + image + "</Image>");
        else
            xmlBody.append("<Image Cache=\"" + cache + "\">" + image + "</Image>");
        xmlBody.append("</IppButton>");
    }

    public void AddTextField(String label, String text, String maxSize, String constraint, String key)
    {
        // Default is fixed at TEXT here, unlike InitialiseTextBox, which takes it as an argument.
        formItemCount++;
        xmlBody.append("<IppTextField MaxSize=\"" + maxSize + "\" Constraint=\"" + constraint + "\" Default=\"TEXT\" Key=\"" + key + "\">");
        xmlBody.append("<Label>" + label + "</Label>");
        xmlBody.append("<Text>" + text + "</Text>");
        xmlBody.append("</IppTextField>");
    }

    public void AddSpacer(String newLine, String width, String height)
    {
        // A spacer is self-closing but still counts toward ItemCount.
        formItemCount++;
        xmlBody.append("<IppSpacer NewLine=\"" + newLine + "\" Width=\"" + width + "\" Height=\"" + height + "\" />");
    }

    public void AddAction(String type, String number)
    {
        // Actions are not counted and have no attribute in the screen tag.
        xmlEnd.append("<IppAction Type=\"" + type + "\"><Number>" + number + "</Number></IppAction>");
    }

    public void AddCommandButton(String type, String label, String key, String value, boolean auto, String delay)
    {
        // The count becomes the CommandCount attribute of IppScreen. Priority is always written as
        // 0.
        screenCommandCount++;
        // With auto set, delay becomes the Auto attribute.
        if(!auto)
            xmlEnd.append("<IppCommand Type=\"" + type + "\" Priority=\"0\" Key=\"" + key + "\" Value=\"" + value + "\">");
        else
            xmlEnd.append("<IppCommand Auto=\"" + delay + "\" Type=\"" + type + "\" Priority=\"0\" Key=\"" + key + "\" Value=\"" + value + "\">");
        xmlEnd.append("<Label>" + label + "</Label>");
        xmlEnd.append("</IppCommand>");
    }

    public void AddTicker(String text)
    {
        xmlEnd.append("<IppTicker>");
        xmlEnd.append("<Text>" + text + "</Text>");
        xmlEnd.append("</IppTicker>");
    }

    public void AddSound(String sound)
    {
        // Each call replaces the previous value, so the last one wins. With no call, Sound="" is
        // written.
        soundType = sound;
    }

    public void AddHidden(String type, String key, String value)
    {
        // The count becomes the HiddenCount attribute of IppScreen.
        screenHiddenCount++;
        xmlEnd.append("<IppHidden Type=\"" + type + "\" Key=\"" + key + "\" >");
        xmlEnd.append("<Value>" + value + "</Value>");
        xmlEnd.append("</IppHidden>");
    }

    public void InitialiseTextBox(String maxSize, String constraint, String defaultType, String text, String key)
    {
        // Inserted at position 0 so the opening IppTextBox tag precedes any title or url already
        // added, since getXml writes no opening tag for text boxes. text is the initial text.
        xmlBegin.insert(0, "<IppTextBox MaxSize=\"" + maxSize + "\" Constraint=\"" + constraint + "\" Default=\"" + defaultType + "\" Key=\"" + key + "\">");
        // The Text element is appended, so it follows whatever xmlBegin held before this call.
        xmlBegin.append("<Text>" + text + "</Text>");
    }

    public void SetTitle(String title)
    {
        xmlBegin.append("<Title>" + title + "</Title>");
    }

    public void SetUrl(String url)
    {
        xmlBegin.append("<Url>" + url + "</Url>");
    }

    public void CreateChoiceGroup()
    {
        // Any unfinished group is discarded and the counter restarts, so option IDs begin at 1 in
        // each group.
        xmlChoiceGroup = new StringBuffer();
        choiceGroup = 0;
    }

    public void AddToChoiceGroup(String text, String key, String value, String image)
    {
        // With no group open, the option is dropped without error.
        if(xmlChoiceGroup != null)
        {
            choiceGroup++;
            xmlChoiceGroup.append("<Option ID=\"" + choiceGroup + "\" Selected=\"FALSE\" Key=\"" + key + "\" Value=\"" + value + "\">");
            xmlChoiceGroup.append("<OptionText>" + text + "</OptionText>");
            xmlChoiceGroup.append("<Image>" + image + "</Image>");
            xmlChoiceGroup.append("</Option>");
        }
    }

    public void AddToChoiceGroup(String text, String key, String value, String image, boolean selected)
    {
        if(xmlChoiceGroup != null)
        {
            String selectedValue;
            // selected sets the Selected attribute. The four-argument form always writes FALSE.
            if(selected)
                selectedValue = "TRUE";
            else
                selectedValue = "FALSE";
            choiceGroup++;
            xmlChoiceGroup.append("<Option ID=\"" + choiceGroup + "\" Selected=\"" + selectedValue + "\" Key=\"" + key + "\" Value=\"" + value + "\">");
            xmlChoiceGroup.append("<OptionText>" + text + "</OptionText>");
            xmlChoiceGroup.append("<Image>" + image + "</Image>");
            xmlChoiceGroup.append("</Option>");
        }
    }

    /**
     * Requires an open group from CreateChoiceGroup; otherwise xmlChoiceGroup is null and toString
     * throws. Count is the number of options added, so three AddToChoiceGroup calls give Count="3"
     * with IDs 1 to 3.
     */
    public void FinishAndAddChoiceGroup(String type, String label)
    {
        formItemCount++;
        xmlBody.append("<IppChoiceGroup Numbered=\"NO\" Type=\"" + type + "\" Count=\"" + choiceGroup + "\">");
        xmlBody.append("<Label>" + label + "</Label>");
        xmlBody.append(xmlChoiceGroup.toString());
        xmlBody.append("</IppChoiceGroup>");
        // Closing the group makes later AddToChoiceGroup calls do nothing until CreateChoiceGroup
        // is called again.
        xmlChoiceGroup = null;
        choiceGroup = 0;
    }

    /**
     * The buffers are only read, so this can be called more than once. A form with one string item
     * and one command gives IppScreen CommandCount="1" HiddenCount="0" Sound="", then IppForm
     * ItemCount="1", begin, body, </IppForm>, the command, </IppScreen></IppDisplay>.
     */
    public String getXml()
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(xmlHeader);
        stringbuffer.append(xmlHeader2);
        stringbuffer.append("<IppScreen ID=\"1\" CommandCount=\"" + screenCommandCount + "\" HiddenCount=\"" + screenHiddenCount + "\" Sound=\"" + soundType + "\">");
        switch(ScreenType)
        {
        // Text boxes and alerts get no opening container tag here. For a text box it comes from
        // InitialiseTextBox through xmlBegin.
        default:
            break;

        case IPP_FORM:
            stringbuffer.append("<IppForm ItemCount=\"" + formItemCount + "\">");
            break;

        case IPP_LIST_IMPLICIT:
            stringbuffer.append("<IppList Numbered=\"NO\" Type=\"IMPLICIT\" Count=\"" + listItemCount + "\">");
            break;

        case IPP_LIST_EXCLUSIVE:
            stringbuffer.append("<IppList Numbered=\"NO\" Type=\"EXCLUSIVE\" Count=\"" + listItemCount + "\">");
            break;

        case IPP_LIST_MULTIPLE:
            stringbuffer.append("<IppList Numbered=\"NO\" Type=\"MULTIPLE\" Count=\"" + listItemCount + "\">");
            break;
        }
        stringbuffer.append(xmlBegin.toString());
        stringbuffer.append(xmlBody.toString());
        // The footer comes after the body but before the end buffer, so commands, hidden fields,
        // tickers and actions are siblings of the container inside IppScreen.
        stringbuffer.append(xmlFooter);
        stringbuffer.append(xmlEnd.toString());
        stringbuffer.append(xmlFooter2);
        stringbuffer.append(xmlFooter3);
        return stringbuffer.toString();
    }

    public static String getTagText(String text, String tag)
    {
        return getTagText(text, tag, 0);
    }

    /**
     * Unlike XML.getTagText, this returns the raw substring without escaping. Only a bare tag
     * without attributes matches: "<a><b>1</b></a>" with "b" gives "1".
     */
    public static String getTagText(String text, String tag, int index)
    {
        index = text.indexOf("<" + tag + ">", index);
        if(index >= 0)
        {
            index += ("<" + tag + ">").length();
            int end = text.indexOf("</" + tag + ">", index);
            if(end > 0)
                return text.substring(index, end);
            else
                return null;
        } else
        {
            return null;
        }
    }

    public static String replaceAll(String text)
    {
        // For example, "x" & y in quotes becomes &quot;x&quot; &amp; y, with '&' handled first so
        // later entities are not escaped again.
        return replace(replace(replace(replace(replace(text, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;"), "'", "&apos;");
    }

    public static String replaceSpace(String text)
    {
        // "a b" becomes "a%20b", and insertSpace turns it back. A literal "%20" already in the
        // text would also become a space on the way back.
        return replace(text, " ", "%20");
    }

    public static String insertSpace(String text)
    {
        return replace(text, "%20", " ");
    }

    // Replaces every occurrence of target in text with replacement.
    private static String replace(String text, String target, String replacement)
    {
        // target must be non-empty, since the search moves on by target.length() after each match.
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer();
        // Matches are found left to right without overlap. For " " in "a b c": j=1 appends "a" and
        // "%20", then i=2; j=3 appends "b" and "%20", then i=4; no more matches, so "c" is
        // appended.
        for(int j = 0; (j = text.indexOf(target, i)) >= 0; i = j + target.length())
        {
            stringbuffer.append(text.substring(i, j));
            stringbuffer.append(replacement);
        }

        stringbuffer.append(text.substring(i));
        return stringbuffer.toString();
    }

    /**
     * Screen types passed to the constructor. IPP_ALERT gets neither an opening container tag nor
     * a footer.
     */
    public static final int IPP_FORM = 1;
    public static final int IPP_LIST_IMPLICIT = 2;
    public static final int IPP_LIST_EXCLUSIVE = 3;
    public static final int IPP_LIST_MULTIPLE = 4;
    public static final int IPP_TEXTBOX = 5;
    public static final int IPP_ALERT = 6;
    /**
     * Fixed at construction; it picks both the opening tag in getXml and xmlFooter.
     */
    private int ScreenType;
    private final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
    private final String xmlHeader2 = "<IppDisplay InitialScreen=\"1\">";
    /**
     * Stays empty for types without a container tag.
     */
    private String xmlFooter;
    private final String xmlFooter2 = "</IppScreen>";
    private final String xmlFooter3 = "</IppDisplay>";
    private int formItemCount;
    private int screenHiddenCount;
    private int screenCommandCount;
    private int listItemCount;
    /**
     * Number of options in the open choice group; reset when the group is created or finished.
     */
    private int choiceGroup;
    private StringBuffer xmlBegin;
    private StringBuffer xmlBody;
    private StringBuffer xmlEnd;
    /**
     * Null whenever no choice group is open.
     */
    private StringBuffer xmlChoiceGroup;
    private String soundType;

}
