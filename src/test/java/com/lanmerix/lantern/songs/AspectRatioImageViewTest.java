/*
 * Measures AspectRatioImageView under chosen measure specs and checks its size against the
 * drawable's 2:1 ratio. view builds the view from attributes and gives it a drawable, and size
 * runs measure and formats the result as width x height. The cases cover which sides follow the
 * ratio, an ancestor found through parentId limiting the width, and a drawable with no intrinsic
 * size.
 */
package com.lanmerix.lantern.songs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * more holds pairs of an attribute id written as decimal text and its value, so its length
	 * must be even or the loop reads past the end.
	 */
	private static AspectRatioImageView view( String match, Drawable drawable, String... more ) {
		org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.dimensionMatch, match);
		for (int i = 0; i < more.length; i += 2) {
			attrs.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		view.setImageDrawable(drawable);
		return view;
	}

	private static Drawable drawable200x100() {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		return drawable;
	}

	private static String size( AspectRatioImageView view, int widthSpec, int heightSpec ) {
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	private static int exactly( int size ) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void sidesFollowTheDrawablesRatio() {
		// Both sides matched inside an exact 300x300 box: the width 300 sets the height to 300 / 2
		// = 150.
		assertEquals("300x150", size(view("width|height", drawable200x100()), exactly(300), exactly(300)));
		assertEquals("300x150", size(view("width", drawable200x100()), exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)));
		// Only the height is matched and the width spec is unspecified, so 300 tall gives 300 * 2
		// = 600 wide.
		assertEquals("600x300", size(view("height", drawable200x100()), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), exactly(300)));
	}

	@Test
	public void ancestorWithTheIdCapsTheSpace() {
		// parentId names the ancestor to measure against, and widthRatio takes half of that
		// ancestor's width.
		AspectRatioImageView view = view("width|height", drawable200x100(),
				String.valueOf(R.attr.parentId), "@id/tracks", String.valueOf(R.attr.widthRatio), "0.5");
		view.setPadding(10, 0, 10, 0);
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(R.id.tracks);
		// Nothing lays the ancestor out here, so its 1000 width has to come from these layout
		// params for the expected 500x240 to follow.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		parent.addView(view);
		// 1000 * 0.5 - 20 = 480 wide inside the padding, so 480x240 and the padding.
		assertEquals("500x240", size(view, exactly(2000), exactly(2000)));
	}

	@Test
	public void drawableWithoutIntrinsicSizeMeasuresAsImageView() {
		// A ColorDrawable reports an intrinsic size of -1, so there is no ratio and the exact
		// 300x200 specs are kept as given.
		assertEquals("300x200", size(view("width|height", new ColorDrawable(0xff00ff00)), exactly(300), exactly(200)));
	}
}
