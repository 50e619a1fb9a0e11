public class XML
{

    public XML()
    {
    }

    public static String getTagText(String text, String tag)
    {
        return getTagText(text, tag, 0);
    }

    /**
     * Returns the text between the first "<tag>" at or after index and the next "</tag>", escaped,
     * or null if either tag is missing. Only bare tags match. For example, "<a>x&y</a>" with "a"
     * gives "x&amp;y".
     */
    public static String getTagText(String text, String tag, int index)
    {
        index = text.indexOf("<" + tag + ">", index);
        if(index >= 0)
        {
            index += ("<" + tag + ">").length();
            int end = text.indexOf("</" + tag + ">", index);
            if(end > 0)
                return replace(replace(replace(replace(replace(text.substring(index, end), "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;"), "'", "&apos;");
            else
                return null;
        } else
        {
            return null;
        }
    }

    public static String replaceAll(String text)
    {
        // The '&' is escaped first, because escaping it later would turn "&lt;" into "&amp;lt;".
        return replace(replace(replace(replace(replace(text, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;"), "'", "&apos;");
    }

    public static String replaceSpace(String text)
    {
        return replace(text, " ", "%20");
    }

    // Replaces every occurrence of target in text with replacement.
    private static String replace(String text, String target, String replacement)
    {
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer();
        for(int j = 0; (j = text.indexOf(target, i)) >= 0; i = j + target.length())
        {
            stringbuffer.append(text.substring(i, j));
            stringbuffer.append(replacement);
        }

        stringbuffer.append(text.substring(i));
        return stringbuffer.toString();
    }

}
