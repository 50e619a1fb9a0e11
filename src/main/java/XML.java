public class XML
{

    public XML()
    {
    }

    public static String getTagText(String s, String s1)
    {
        return getTagText(s, s1, 0);
    }

    /**
     * Returns the text between the first "<s1>" at or after i and the next "</s1>", escaped, or
     * null if either tag is missing. Only bare tags match. For example, "<a>x&y</a>" with "a"
     * gives "x&amp;y".
     */
    public static String getTagText(String s, String s1, int i)
    {
        i = s.indexOf((new StringBuilder()).append("<").append(s1).append(">").toString(), i);
        if(i >= 0)
        {
            i += ("<" + s1 + ">").length();
            int j = s.indexOf((new StringBuilder()).append("</").append(s1).append(">").toString(), i);
            if(j > 0)
                return replace(replace(replace(replace(replace(s.substring(i, j), "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;"), "'", "&apos;");
            else
                return null;
        } else
        {
            return null;
        }
    }

    public static String replaceAll(String s)
    {
        // The '&' is escaped first, because escaping it later would turn "&lt;" into "&amp;lt;".
        return replace(replace(replace(replace(replace(s, "&", "&amp;"), "<", "&lt;"), ">", "&gt;"), "\"", "&quot;"), "'", "&apos;");
    }

    public static String replaceSpace(String s)
    {
        return replace(s, " ", "%20");
    }

    // Replaces every occurrence of s1 in s with s2.
    private static String replace(String s, String s1, String s2)
    {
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

}
