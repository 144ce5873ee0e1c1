/*
 * Sizes an image view so that it follows its drawable's intrinsic aspect ratio, with an optional
 * cap taken from a chosen ancestor's size. The constructor reads four styled attributes once into
 * final fields. onMeasure then takes the content box, which is the spec size minus padding, and
 * shrinks it to the ancestor's size times the ratios. It derives one or both dimensions from the
 * drawable and passes exact specs to ImageView, or measures as a plain ImageView when no rule
 * applies.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/** Matching of height & width hints. */
	private final boolean matchWidth;
    /**
     * Comes from bit 0x02 of the match attribute, as matchWidth comes from bit 0x01. A value of 3
     * sets both flags, and onMeasure then fits the whole drawable inside the box.
     */
    private final boolean matchHeight;
	/** The RelativeTo ID. */
	private final int relativeToId;
	/** The Width & Height ratio. */
	private final double widthRatio;
	/**
	 * Both ratios default to 1.0, and the ancestor cap is only looked up when at least one of them
	 * differs from 1.0.
	 */
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attributeSet, final int defaultStyle) {
		super(context, attributeSet, defaultStyle);
        int match;

        TypedArray a = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.AspectRatioImageView,
                defaultStyle, 0);

        // Attribute indices: 0 match mode, 1 height ratio, 2 relative-to id, 3 width ratio
        match = a.getInt(0, 0);
        matchWidth = (match & 0x01) == 0x01;
        matchHeight = (match & 0x02) == 0x02;

        // -1 means there is no reference ancestor, and onMeasure tests for exactly this value.
        relativeToId = a.getResourceId(2, -1);
        widthRatio  = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Subtract padding from the view width
		int paddingWidth = getPaddingLeft() + getPaddingRight(); 
		int paddingHeight = getPaddingTop() + getPaddingBottom(); 

        // The content box is kept as doubles so that the ratio arithmetic below does not truncate.
        double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Get reference view
        if (relativeToId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parentView = getParent();

            // Walks up the parents to the first one whose id equals relativeToId. If none matches,
            // no cap applies.
            while (parentView != null && parentView instanceof View) {
                if (((View) parentView).getId() == relativeToId) {
                    ViewGroup.LayoutParams layoutParams = ((View) parentView).getLayoutParams();

                    if (layoutParams != null) {
                        // A fixed layout size wins; otherwise, for match_parent, wrap_content or
                        // 0, the ancestor's last measured size is used. Example: an ancestor 1000
                        // px wide with widthRatio 0.5 and padding 20 gives a cap of 480.
                        double maxWidth = (layoutParams.width > 0 ? layoutParams.width : ((View) parentView).getMeasuredWidth()) * widthRatio - paddingWidth;
                        double maxHeight = (layoutParams.height > 0 ? layoutParams.height : ((View) parentView).getMeasuredHeight()) * heightRatio - paddingHeight;

                        // A non-positive cap is ignored, and a cap can only shrink the box, never
                        // widen it.
                        if (maxWidth > 0 && width > maxWidth) {
                            width = maxWidth;
                        }

                        if (maxHeight > 0 && height > maxHeight) {
                            height = maxHeight;
                        }
                    }

                    // Stops at the first matching ancestor even when that ancestor has no layout
                    // params.
                    break;
                }

                parentView = parentView.getParent();
            }
        }

		Drawable drawable = this.getDrawable();

        if (drawable != null) {
			if (matchWidth && matchHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                // A drawable without an intrinsic size reports a non-positive value and falls
                // through to default measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    double widthReduction = Math.abs(width / drawableWidth);
                    double heightReduction = Math.abs(height / drawableHeight);
                    // The smaller scale keeps the whole drawable inside the box. Example: a
                    // 300x400 box and a 600x400 drawable give 0.5 and 1.0, so factor 0.5 and a
                    // 300x200 content size. Adding 0.5 before the int cast rounds to the nearest
                    // pixel.
                    double factor = Math.min(widthReduction, heightReduction);

                    super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(drawableWidth * factor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(drawableHeight * factor + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
			}
            else if (matchWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();

                if (drawableWidth > 0) {
                    // Only the height is derived here, and the width spec is passed on unchanged.
                    // Example: a width of 300 and a 600x400 drawable give factor 0.5, so the
                    // height is 200 plus padding.
                    double factor = width / drawableWidth;

                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicHeight() * factor + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

                    return;
                }
			}
            else if (matchHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // Mirrors the width case: the width becomes intrinsic width times height over
                    // intrinsic height, and the height spec goes through untouched.
                    double factor = height / drawableHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * factor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);

                    return;
                }
			}
		}

        // Reached when there is no drawable, no match flag is set, or an intrinsic dimension is
        // non-positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
