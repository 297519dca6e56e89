/*
 * Formats a timestamp as a relative age in seconds, minutes, hours or days before the device
 * clock. It parses in the default time zone and returns null for unparseable input.
 */
package com.solratia.smusic.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
	/** 设时间与当前时间差，如几天前，等... */
	public static String getDiffTime(String s) {
		Date now = new Date(System.currentTimeMillis()); // 现在时间
		String outFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(outFormat);
		Date strDate;
		String stringTime = null;
		try {
			strDate = sdf.parse(s);
			// Integer division truncates at each unit. For example, 3725 seconds gives 62 minutes
			// and then 1 hour, so the result is "1小时前".
			long l = (now.getTime() - strDate.getTime()) / 1000;
			// A timestamp later than the device clock gives a negative difference and gets the
			// fixed "just now" label.
			if (l < 0) {
				return "刚刚";
			}
			if (l < 60) {
				stringTime = l + "秒前";
			} else if ((l / 60) < 60) {
				l = l / 60;
				stringTime = l + "分钟前";
			} else if ((l / 60 / 60) < 24) {
				l = l / 60 / 60;
				stringTime = l + "小时前";
			} else {
				l = l / 60 / 60 / 24;
				stringTime = l + "天前";
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return stringTime;
	}
}
