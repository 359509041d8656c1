/* Stand-in for the maker's library com.briritix.swt (see README). */
package com.briritix.swt.icons;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/** The application's icons. The maker's art is not here: each name gives a blank 16x16 placeholder. */
public class Icon {

	private static final Map<String, Image> images = new HashMap<String, Image>();

	public static synchronized Image get(String name) {
		Image image = images.get(name);
		if (image == null) {
			ImageData data = new ImageData(16, 16, 1, new PaletteData(new RGB[] { new RGB(255, 255, 255) }));
			data.transparentPixel = 0;
			image = new Image(Display.getDefault(), data);
			images.put(name, image);
		}
		return image;
	}
}
