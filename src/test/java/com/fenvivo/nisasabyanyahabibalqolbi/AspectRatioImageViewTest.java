/*
 * Measures an AspectRatioImageView holding a 200 by 100 drawable under an exact 300 pixel spec,
 * once for each match mode, and checks the measured size. Each view is built from an attribute set
 * in view, as inflation would do.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

import static org.junit.Assert.assertEquals;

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
     * Used for both width and height, so any size beyond 300 comes from the view's own rule.
     */
    private static final int SPACE = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);

    @Test
    public void fitsTheDrawableToTheWidthTheHeightOrACapRelativeToAnAncestor() {
        AspectRatioImageView width = view("width", "1.0");
        width.measure(SPACE, SPACE);
        assertEquals(300, width.getMeasuredWidth());
        // Matching the width keeps the drawable's 2:1 shape: a width of 300 gives a height of 300
        // / 2 = 150.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view("height", "1.0");
        height.measure(SPACE, SPACE);
        // Matching the height: a height of 300 gives a width of 600, which goes past the 300 spec.
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());

        // The assertions expect the width capped at 0.5 of the 400 wide ancestor, that is 200,
        // with the 2:1 shape giving a height of 100.
        AspectRatioImageView capped = view("width|height", "0.5");
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        // The id matches the relativeTo attribute, @android:id/list, so this layout is the
        // ancestor the view measures against.
        ancestor.setId(android.R.id.list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(capped);
        capped.measure(SPACE, SPACE);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }

    /**
     * The intrinsic size of 200 by 100 makes every expected size follow from a 2:1 ratio.
     */
    private static AspectRatioImageView view(String match, String widthRatio) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.aspectMatch, match)
                        .addAttribute(R.attr.widthRatio, widthRatio)
                        .addAttribute(R.attr.relativeTo, "@android:id/list")
                        .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }
}
