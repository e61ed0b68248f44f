/*
 * Holds a video size whose width is always the larger side, parsed from text such as 1280x720 and
 * compared by containment or area.
 */
package com.belneza.connect;

public class VideoResolution {
	private int width;
	private int height;

	static VideoResolution parse(String value) {
		int w = 0, h = 0;
		// Text without x yields 0x0, which isEmpty reports.
		if (value != null && value.contains("x")) {
			String[] sizes = value.split("x");
			w = Integer.parseInt(sizes[0]);
			h = Integer.parseInt(sizes[1]);
			return new VideoResolution(w, h);
		}

		return new VideoResolution(w, h);
	}

	public VideoResolution(int w, int h) {
		// Normalizes orientation: new VideoResolution(720, 1280) stores width 1280 and height 720.
		width = Math.max(w, h);
		height = Math.min(w, h);
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "[width=" + width + ", height="
				+ height + "]";
	}

	public boolean isEmpty() {
		return width == 0 && height == 0;
	}

	public boolean canContain(VideoResolution resolution) {
		if (width < resolution.width)
			return false;

		if (height < resolution.height)
			return false;

		return true;
	}

	public boolean isLargerThan(VideoResolution resolution) {
		// Compare by area
		return width * height > resolution.width * resolution.height;
	}
}
