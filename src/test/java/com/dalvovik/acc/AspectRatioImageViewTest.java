/*
 * Robolectric tests of how AspectRatioImageView measures itself with a 200x100 drawable. They
 * check that an exact width fixes the height at half of it, that a width ratio of an ancestor
 * found by id caps the size, and that an ancestor id that matches nothing leaves the size
 * unlimited.
 */
package com.dalvovik.acc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView inflate(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // a 200x100 image: aspect ratio 2:1
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void widthRatioSetsHeightFromDrawable() {
        AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustAspect, "width")
                .build());
        // With an exact 300 px width, the 2:1 drawable gives a height of 300 / 2 = 150 px, which
        // fits within the 1000 px AT_MOST limit.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothRatiosFitInsideTheConfiguredAncestorShare() {
        AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustAspect, "width|height")
                .addAttribute(R.attr.parentView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.recycler);
        // The ancestor's 200 px width comes from these layout params alone; the parent itself is
        // never measured in this test.
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        // width capped at half of the ancestor's 200 px, height follows the 2:1 image
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void missingAncestorLeavesTheSpaceUnlimited() {
        AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustAspect, "width")
                .addAttribute(R.attr.parentView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        // The view sits in the activity's content, which has no ancestor with id recycler. The 0.5
        // ratio therefore has no width to scale, and the height follows the exact 300 px width:
        // 150 px.
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }
}
