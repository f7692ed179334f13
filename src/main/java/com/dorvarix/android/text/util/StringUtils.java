/*
 * Converts between the app's date and time text formats, parses numbers and booleans with fallback
 * defaults, checks for blank strings and email addresses, and maps category codes to display
 * labels or list keys. The formatters are shared as class fields and reused by every call. The
 * parse helpers catch their own errors and return a fixed default instead of throwing.
 */
package com.dorvarix.android.text.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StringUtils {
    
    /**
     * "yyyy-MM-dd HH:mm:ss" is the input format for toDate and isToday.
     */
    private final static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private final static SimpleDateFormat dateFormater2 = new SimpleDateFormat("yyyy-MM-dd");
    
    private final static SimpleDateFormat dateFormater3 = new SimpleDateFormat("yyyyMMdd");
    
    private final static SimpleDateFormat dateFormater4 = new SimpleDateFormat("yyyy/MM/dd");
    
    private final static SimpleDateFormat timeFormater = new SimpleDateFormat("HHmm");
    
    private final static SimpleDateFormat timeFormater2 = new SimpleDateFormat("HH:mm");
    
    private final static SimpleDateFormat dateFormater5 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
    private final static SimpleDateFormat dateFormater6 = new SimpleDateFormat("HH:mm yyyy/MM/dd");
    
    /**
     * Converts an HHmm time and a yyyyMMdd date into "HH:mm yyyy/MM/dd". For example, time "0930"
     * becomes "09:30" before the space and the reformatted date. If either string fails to parse,
     * it prints the error and returns null.
     */
    public static String getDisplayDate(String time, String date) {
    	String result = null;
    	try {
			Date t = timeFormater.parse(time);
			Date d = dateFormater3.parse(date);
			
			result = timeFormater2.format(t) + " " + dateFormater4.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return result;
    }
    
    /**
     * Converts yyyyMMdd to yyyy/MM/dd, or returns null on a parse failure.
     */
    public static String getDisplayDate(String date) {
    	String result = null;
    	try {
			Date d = dateFormater3.parse(date);
			
			result = dateFormater4.format(d);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return result;
    }
    
    /**
     * Moves the time in front of the date: "yyyy-MM-dd HH:mm" becomes "HH:mm yyyy/MM/dd". It
     * returns null if the input does not parse.
     */
    public static String getDisplayDateBookmark(String date) {
        String result = null;
        try {
            Date d = dateFormater5.parse(date);
            
            result = dateFormater6.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * For example, "0930" becomes "09:30". Unparseable input returns null.
     */
    public static String getDisplayTime(String time) {
    	String result = null;
    	try {
			Date t = timeFormater.parse(time);
			
			result = timeFormater2.format(t);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return result;
    }
    
    /**
     * The result can be up to limit + 3 characters long, because the ellipsis is added after
     * cutting. For example, "abcdefg" with limit 5 gives "abcde...". A null str throws
     * NullPointerException.
     */
    public static String shortString(String str, int limit) {
    	return str.length() > limit ? str.substring(0, limit) + "..." : str;
    }
    
    public static Date toDate(String sdate) {
        try {
            // A parse failure gives null rather than an exception, and isToday relies on that.
            return dateFormater.parse(sdate);
        } catch (ParseException e) {
            return null;
        }
    }
    
    /**
     * Indicate whether a string conforms the format "yyyy-MM-dd HH:mm:ss" is for today or not.
     * @param sdate
     * @return if the time equals to today, return true.
     */
    public static boolean isToday(String sdate) {
        boolean b = false;
        Date time = toDate(sdate);
        Date today = new Date();
        // Both dates are reduced to yyyy-MM-dd in the default time zone, so any time on the
        // current calendar day matches. Unparseable input is never today.
        if (time != null) {
            String nowDate = dateFormater2.format(today);
            String timeDate = dateFormater2.format(time);
            if (nowDate.equals(timeDate)) {
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Parses "dd/MM/yyyy HH:mm" and rewrites it with CJK year, month and day markers, with no zero
     * padding on the month and day. On any failure it returns an empty string, unlike the methods
     * above, which return null.
     */
    public static String formatToChineseDate(String sdate) {
    	SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年M月d日 HH:mm");
		String result = "";
        try {
        	result = 	sdf2.format(sdf1.parse(sdate));
        } catch (Exception e) {

        }
        return result;
    }
    
    /**
     * Input is yyyyMMdd, and the output uses the same CJK date pattern as above without a time.
     * Failures give an empty string.
     */
    public static String toDisplayChineseDate(String sdate) {
    	SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年M月d日");
		String result = "";
        try {
        	result = 	sdf2.format(sdf1.parse(sdate));
        } catch (Exception e) {

        }
        return result;
    }
    
    public static String toDisplayChineseTime(String time) {
    	SimpleDateFormat sdf1 = new SimpleDateFormat("HHmm");
		// For example, "0930" becomes "9時30分", because H and m do not zero-pad. Failures give an
		// empty string.
		SimpleDateFormat sdf2 = new SimpleDateFormat("H時m分");
		String result = "";
        try {
        	result = 	sdf2.format(sdf1.parse(time));
        } catch (Exception e) {

        }
        return result;
    }
    
    /**
     * Treats null, the empty string and strings made only of spaces, tabs, carriage returns and
     * line feeds as empty. Any other character, including other Unicode whitespace, makes the
     * string non-empty.
     */
    public static boolean isEmpty(String str) {
        if (str == null || "".equals(str))
            return true;

        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != 13 && str.charAt(i) != ' '
                    && str.charAt(i) != '\t' && str.charAt(i) != '\r'
                    && str.charAt(i) != '\n') {
                return false;
            }
        }
        
        return true;
    }
    
    public static int toInt(String str, int defValue) {
        try{
            // Any failure, such as null, "12a" or a value outside the int range, gives defValue.
            return Integer.parseInt(str);
        }catch(Exception e){}
        return defValue;
    }
    
    public static int toInt(Object obj) {
        if(obj==null) return 0;
        // Goes through toString, so an Integer 5 gives 5, while a Double 3.0 gives "3.0", which
        // does not parse and becomes 0.
        return toInt(obj.toString(),0);
    }
    
    public static long toLong(String obj) {
        try{
            // Null or invalid input gives 0, which callers cannot tell apart from a real zero.
            return Long.parseLong(obj);
        }catch(Exception e){}
        return 0;
    }
    
    public static boolean toBool(String b) {
        try{
            // True only for "true", ignoring case; null and every other value give false.
            return Boolean.parseBoolean(b);
        }catch(Exception e){}
        return false;
    }
    
    /**
     * Joins the items with commas and no spaces, so a and b give "a,b". A null or empty list
     * returns null, not an empty string.
     */
    public static String arrayListToString(ArrayList<String> list) {
    	if (null != list && list.size() > 0) {
    		StringBuilder sb = new StringBuilder();
    		for (int i = 0; i < list.size(); i++) {
    			sb.append(list.get(i));
    			if (i != list.size() - 1) {
    				sb.append(',');
    			}
    		}
    		return sb.toString();
    	} else {
    		return null;
    	}
    }
    
    public static boolean validEmail(String email) {
        if(!email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")){
            return false;
        } else {
            return true;
        }
    }
    
    public static String getChannelName(String articleChannel) {
		String channel = "";
		// Uses equals on the constant, so a null or unknown code returns an empty string.
		if("001".equals(articleChannel)){
			channel = "報章";
		}else if("004".equals(articleChannel)){
			channel = "中國";
		}else if("005".equals(articleChannel)){
			channel = "TOPick";
		}else if("008".equals(articleChannel)){
			channel = "即時新聞";
		}else if("010".equals(articleChannel)){
			channel = "投資";
		}else if("028".equals(articleChannel)){
			channel = "短片區";
		}else if("009".equals(articleChannel)){
			channel = "地產站";
		}
		return channel;
	}
    
    public static String getVideoName(String categoryId) {
		String categoryName = "";
		// Maps video category ids to their display labels. Unknown and null ids give an empty
		// string.
		if("highlight30".equals(categoryId)) {
			categoryName = "短片區";
		} else if("hotChart".equals(categoryId)) {
			categoryName = "人氣短片";
		} else if("028002".equals(categoryId)) {
			categoryName = "三分鐘市評";
		} else if("028017".equals(categoryId)) {
			categoryName = "政經速評";
		} else if("028003".equals(categoryId)) {
			categoryName = "石Sir手記";
		} else if("028004".equals(categoryId)) {
			categoryName = "財金熱點";
		} else if("028005".equals(categoryId)) {
			categoryName = "大市展望";
		} else if("028007".equals(categoryId)) {
			categoryName = "股市講呢啲";
		} else if("028008".equals(categoryId)) {
			categoryName = "職場英語1分鐘";
		} else if("028009".equals(categoryId)) {
			categoryName = "商貿普通話趣談";
		} else if("highlight32".equals(categoryId)) {	// 新盤消息
			categoryName = "新盤消息";
		} else if("highlight33".equals(categoryId)) {	// 示範單位
			categoryName = "示範單位";
		} else if("highlight34".equals(categoryId)) {	// 房策規劃
			categoryName = "房策規劃";
		} else if("highlight35".equals(categoryId)) {	// 人物專訪
			categoryName = "人物專訪";
		} else if("highlight36".equals(categoryId)) {	// 專題報道
			categoryName = "專題報道";
		} else if("highlight37".equals(categoryId)) {	// 樓市短評
			categoryName = "樓市短評";
		} else if("028018".equals(categoryId)) {	// 講戲Fun
			categoryName = "講戲Fun";
		} else if("028019".equals(categoryId)) {	// TOPick短片
			categoryName = "TOPick短片";
		}
		return categoryName;
	}
    
    public static String getPaperListName(String categoryId) {
		// A switch on a String throws NullPointerException when categoryId is null. Unknown ids
		// give an empty string, and both overview ids map to the same key.
		switch (categoryId) {
		case "001001" :
			return "paper-important_news";
		case "001002" : 
			return "paper-finance"; 
		case "001003" :
			return "paper-investment";
		case "001004" :
			return "paper-international";
		case "001005" :
			return "paper-hk_news";
		case "001006" :
			return "paper-politics";
		case "001008" :
			return "paper-property";
		case "001009" :
			return "paper-industry";
		case "001010" :
			return "paper-china";
		case "001011" :
			return "paper-administrator";
		case "001012" :
			return "paper-supplement";
		case "001014" :
			return "paper-pt";
		case "001015" :
			return "paper-mt";
		case "001017" :
			return "paper-comment";
		case "overview" :
			return "paper-overview";
		case "overview23" :
			return "paper-overview";
		default:
			return "";
		}
	}
    
    public static String getHomeListName(String subCategoryId) {

		// The "highlight" case deliberately returns an empty label, the same as the default case.
		// A null id throws NullPointerException, as in the switch above.
		switch (subCategoryId) {
		case "highlight" :
			return "";
		case "freeZone": // 免費
			return "免費專區";
		case "investHighlight": // 投資
			return "投資";
		case "chinaHighlight" : // 中國
			return "中國";
		case "topickTopSlider": // TOPick
			return "TOPick";
		case "highlightVideoList": // 最新短片
			return "最新短片";
		case "epcHomeHighlight" : // 地產站
			return "地產站";
		default:
			return "";
		}
	}
    
    public static String toDisplayString(String str) {
        // Lets callers put a possibly null value into text without printing "null".
        if(str == null) return "";
        else return str;
    }
}
