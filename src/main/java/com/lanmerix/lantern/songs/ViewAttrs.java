package com.lanmerix.lantern.songs;

/**
 * Attribute arrays that the app's views read by index, as declared in res/values/attrs.xml.
 */
final class ViewAttrs {

	static final class Styleable {
		/** 0: dimensionMatch, 1: heightRatio, 2: parentId, 3: widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
