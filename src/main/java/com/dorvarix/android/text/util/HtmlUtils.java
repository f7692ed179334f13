/*
 * Builds HTML fragments as plain strings: image tags, list markup, two-column label/value table
 * rows, and a wrapper that prepends a style block and encloses the rows in a table. Callers build
 * rows with tr and lastTr, join them, and pass the result to table, whose CSS classes match the
 * ones the row builders emit. Values are inserted as given, without escaping.
 */
package com.dorvarix.android.text.util;

import java.util.List;

public class HtmlUtils {

    /**
     * Wraps src in a single-quoted attribute, so a src containing a single quote ends the
     * attribute early.
     */
    public static String img(String src) {
        return new StringBuffer()
                .append("<img src='")
                .append(src)
                .append("' />")
                .toString();
    }
    
    public static String imgs(List<String> src) {
        // A null or empty list yields an empty string rather than empty markup.
        if(src == null || src.isEmpty())return "";
        
        StringBuffer sb = new StringBuffer();
        for(String s : src) {
            sb.append(img(s));
        }
        return sb.toString();
    }
    
    public static String ul(List<String> list) {
        // Null or empty lists give an empty string, not an empty ul element, because join checks
        // for them first.
        return join(list, "<ul>", "</ul>", "<li>", "</li>");
    }
    
    public static String tr(String label, String value) {
        // Rows whose value is null or whitespace-only are dropped entirely, so a field with no
        // data leaves no empty row in the table.
        if(value == null || value.trim().equals("")) return "";
        
        return new StringBuffer()
                .append("<tr><td valign='middle' width='35%' class='label'>")
                .append(label)
                .append("</td><td valign='middle' class='value'>")
                .append(value)
                .append("</td></tr>")
                .toString();
    }
    
    /**
     * Same as tr, but it uses the last_label and last_value classes; the table style gives these
     * no bottom border, so the final row has no line under it.
     */
    public static String lastTr(String label, String value) {
        if(value == null || value.trim().equals("")) return "";
        
        return new StringBuffer()
                .append("<tr><td valign='middle' width='35%' class='last_label'>")
                .append(label)
                .append("</td><td valign='middle' class='last_value'>")
                .append(value)
                .append("</td></tr>")
                .toString();
    }
    
    public static String join(List<String> elements, String listBegin, String listEnd, String eleBegin, String eleEnd) {
        // For example, the elements a and b with ul and li tags give
        // "<ul><li>a</li><li>b</li></ul>". A null or empty list gives an empty string, with no
        // begin or end tags.
        if(elements == null || elements.isEmpty()) return "";
        
        StringBuffer sb = new StringBuffer();
        sb.append(listBegin);
        for(String element : elements) {
            sb.append(eleBegin);
            sb.append(element);
            sb.append(eleEnd);
        }
        sb.append(listEnd);
        return sb.toString();
    }
    
    /**
     * The style block is emitted on every call, so each table carries its own copy of the CSS for
     * the classes used by tr and lastTr.
     */
    public static String table(String content) {
        return new StringBuffer()
                .append("<style type='text/css'>")
                .append("table {align:center; border: 1px solid gray; border-radius:10px; margin: 5px 0; font-size:10pt;}\n")
                .append("td.label {width: 35%; color: #2e688e; border-bottom: 1px solid gray;}\n")
                .append("td.last_label {width: 35%; color: #2e688e;}\n")
                .append("td.value {border-bottom: 1px solid gray;}\n")
                .append("ul {margin: 0; padding: 0;}\n")
                .append("li {margin: 0 0 0 15px; padding: 0;}\n")
                .append("img {border: 0; margin-right: 5px;}\n")
                .append("</style>")
                .append("<table border='0' cellspacing='0' cellpadding='8'>")
                .append(content)
                .append("</table>")
                .toString();
    }
}
