/*
 * Preference keys and defaults shared by the settings and alarm screens. When no ringtone is
 * saved, the alarm screen uses -1 and the default ringtone instead of RINGTONE_DEF.
 */
package us.miretra.funnythings;

public class PRefsSettings {
	public static String	VIBRATE			= "vibrate";
	public static String	FLASHLIGHT		= "flash";
	public static String	SOUND			= "sound";
	public static String	VOLUME			= "volume";
	public static String	SCREEN			= "screen";
	public static String	RINGTONE		= "ringtone";
	public static boolean	VIBRATE_DEF		= true;
	public static boolean	FLASHLIGHT_DEF	= true;
	public static boolean	SOUND_DEF		= true;
	public static boolean	SCREEN_DEF		= false;
	public static int		RINGTONE_DEF	= 0;
}
