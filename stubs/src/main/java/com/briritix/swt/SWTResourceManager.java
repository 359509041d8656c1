/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/** Colours and fonts shared by the application's widgets, made once. */
public class SWTResourceManager {

	private static final Map<Font, Font> italicFonts = new HashMap<Font, Font>(), boldFonts = new HashMap<Font, Font>();
	private static final Map<Font, Font> normalFonts = new HashMap<Font, Font>();

	/** @param systemColorID an SWT.COLOR_ constant */
	public static Color getColor(int systemColorID) {
		return Display.getDefault().getSystemColor(systemColorID);
	}

	/** @return the form of the font that is neither bold nor italic */
	public static synchronized Font getNormalFont(Font font) {
		Font f = normalFonts.get(font);
		if (f == null) {
			FontData[] data = font.getFontData();
			for (FontData d: data)
				d.setStyle(SWT.NORMAL);
			f = new Font(Display.getDefault(), data);
			normalFonts.put(font, f);
		}
		return f;
	}

	/** @return the italic form of the font */
	public static Font getItalicFont(Font font) {
		return styled(italicFonts, font, SWT.ITALIC);
	}

	/** @return the bold form of the font */
	public static Font getBoldFont(Font font) {
		return styled(boldFonts, font, SWT.BOLD);
	}

	private static synchronized Font styled(Map<Font, Font> made, Font font, int style) {
		Font f = made.get(font);
		if (f == null) {
			FontData[] data = font.getFontData();
			for (FontData d: data)
				d.setStyle(d.getStyle() | style);
			f = new Font(Display.getDefault(), data);
			made.put(font, f);
		}
		return f;
	}
}
