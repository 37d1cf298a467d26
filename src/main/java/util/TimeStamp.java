package util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeStamp {
	/**
	 * The current date and time, such as 2026/12/17 10:15:00.
	 */
	public static String getTimeFormated() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
	}
}
