/*
 * Converts between Date, epoch milliseconds and strings with SimpleDateFormat, mostly through the
 * shared pattern in format. It also builds a compact timestamp, a weekday name and a dd.MM.yyyy
 * rewrite of yyyyMMdd strings. A new formatter is created on every call, and parse failures are
 * printed and return null.
 */
package com.dorvarix.android.text.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressLint("SimpleDateFormat")
public class DateUtils {

	/**
	 * The default pattern uses a 12-hour clock with an AM/PM marker. Because the field is public
	 * and non-final, assigning it changes every method that uses it.
	 */
	public static String format = "dd/MM/yyyy hh:mm:ss a";

	public static String dateToString(Date date){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				format, Locale.ENGLISH);
		return simpleDateFormat.format(date);
	}
	
	public static String dateToString(Date date, String format){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				format, Locale.ENGLISH);
		return simpleDateFormat.format(date);
	}

	public static Date stringToDate(String dateString){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				format, Locale.ENGLISH);
		try {
			return simpleDateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Unlike the default-pattern overload, this one uses the device's default locale, which
	 * affects month names and AM/PM text.
	 */
	public static Date stringToDate(String dateString, String format){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				format);
		try {
			return simpleDateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String dateToString(long time){
	    SimpleDateFormat formatDate = new SimpleDateFormat(
	    		format, Locale.ENGLISH);
	    return formatDate.format(time);
	}
	
	/**
	 * Produces 14 digits on a 24-hour clock, in the device's default time zone and locale.
	 */
	public static String getCurrentTimestamp(){
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateFormat.format(date);
	}
	
	public static String getWeekOfDate(Date date) {
        String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array
        // starting at Sunday.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;

        return weekDays[w];
    }

    public static String dateFormat(String dateString) {

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat input_df = new SimpleDateFormat("yyyyMMdd");
        // Empty or unparsable input returns null.
        if (!StringUtils.isEmpty(dateString)) {
            try {
                String formatedDate = sdf.format(input_df.parse(dateString));
                return formatedDate;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
