/*
 * Holds the theme name and hands out bubble drawables and colours for chat views. One shared
 * instance is built from the first context given. Its theme starts as "red" and takes the stored
 * menu theme only when that value equals a public String field of this class.
 */
package net.calrizo.randomchat.android.common;

import android.content.Context;

import java.lang.reflect.Field;

import net.calrizo.randomchat.android.AppResources;
import net.calrizo.randomchat.android.util.AppPrefs;

public class ThemeManager 
{
	private static ThemeManager instance = null;
	private Context context;
	private String themeName = "";

	/**
	 * Later calls return the first instance and ignore the context passed.
	 */
	public static ThemeManager getInstance (Context context)
	{
		if (null == instance) {
			instance = new ThemeManager (context);
		}
		
		return instance;
	}
	
	private ThemeManager (Context context) 
	{
		this.context = context;
		
		themeName = "red";
		String prefThemeName = AppPrefs.getMenuTheme (context);
		
		if (prefThemeName.length() != 0) {
			// Accept the stored theme only if it matches one of this class's public String fields
			for (Field inField : ThemeManager.class.getFields()) {
	            if (inField.getType().isAssignableFrom (String.class)) {
	            	try {
		                // Reads static field values. An exception ends the scan and keeps "red".
		                Object value = inField.get (inField.getName());
		                
		                if (value.equals (prefThemeName)) {
		                	themeName = prefThemeName;
		                	break;
		                }
		                
	            	} catch (Exception ex) {
	            		break;
	            	}
	            }
	        }
		}
		
		this.context = context;
	}
	
	public int getLeftBubbleBg() 
	{
		return AppResources.DrawableRes.bubble_left_bg;
	}
	
	public int getRightBubbleBg() 
	{
		return AppResources.DrawableRes.bubble_right_bg;
	}
	
	public int getTextColor()
	{
		// A fixed opaque ARGB value, not taken from resources or from the theme name.
		return 0xff53c7c7;
	}
	
	public int getWhiteColor()
	{
		// Reads from the context captured by the first getInstance call.
		return context.getResources().getColor (AppResources.ColorRes.white);
	}
}
