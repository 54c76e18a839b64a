/*
 * Sizes an ImageView so that its box follows the drawable's intrinsic aspect ratio along the
 * width, the height or both, as chosen by a bit-flag attribute. The constructor reads all settings
 * once into final fields. onMeasure first works out the space left after padding and can cap it at
 * a fraction of a chosen ancestor's size. It then turns that space into EXACTLY measure specs and
 * hands them to ImageView.onMeasure.
 */
package com.lanmerix.lantern.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthMatched;
	private final boolean heightMatched;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int whichDimensions = a.getInt(R.styleable.AspectRatioImageView_dimensionMatch, 0);
		// Bit 1 of dimensionMatch means width and bit 2 means height, so a value of 3 sets both
		// and the default 0 sets neither.
		widthMatched = ((whichDimensions & 1) == 1); 
		heightMatched = ((whichDimensions & 2) == 2);
		// -1 means no ancestor cap; the cap is also skipped while both ratios are 1.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}
	
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		double widthPadded = widthSpecSize - paddingWidth;
		double heightPadded = heightSpecSize - paddingHeight;
		// Limit the available size to a fraction of an enclosing view with the configured id
		if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View)this.getParent();
			while (parent != null) {
				if (parent.getId() == parentId) {
					ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout width is a fixed size, since MATCH_PARENT and
						// WRAP_CONTENT are negative; otherwise the last measured width is used.
						// For example, a fixed width of 1000 with widthRatio 0.5 and padding 20
						// gives a maxWidth of 480. A zero measured size gives a maxWidth of zero
						// or less, and then the cap below is not applied.
						double maxWidth = ((layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth()) * widthRatio) - paddingWidth;
						double maxHeight = ((layoutParams.height > 0 ? layoutParams.height : parent.getMeasuredHeight()) * heightRatio) - paddingHeight;
						if (maxWidth > 0 && widthPadded > maxWidth)
							widthPadded = maxWidth;
						if (maxHeight > 0 && heightPadded > maxHeight)
							heightPadded = maxHeight;
					}
					// The search stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				} else {
					parent = (View)parent.getParent();
				}
			}
		}
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (widthMatched && heightMatched) {
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					// The smaller scale keeps the image inside both limits. For padded space
					// 300x400 and a drawable of 100x50, the scale is min(3, 8) = 3, which gives
					// 300x150 plus padding; the +.5 rounds to the nearest pixel.
					double scaleFactor = Math.min(Math.abs(widthPadded / width), Math.abs(heightPadded / height));
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width * scaleFactor + .5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(height * scaleFactor + .5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables with no intrinsic size report -1, so normal ImageView measuring is
					// used for them.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthMatched) {
				double dwidth = drawable.getIntrinsicWidth();
				if (dwidth > 0) {
					double dheight = drawable.getIntrinsicHeight();
					// The height follows the available width: a padded width of 300 and a drawable
					// of 100x50 give 0.5 + 300*50/100 = 150 (truncated) plus vertical padding.
					int height = (int)(0.5 + widthPadded * dheight / dwidth) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightMatched) {
				double dheight = drawable.getIntrinsicHeight();
				if (dheight > 0) {
					double dwidth = drawable.getIntrinsicWidth();
					int width = (int)(0.5 + heightPadded * dwidth / dheight) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
