/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The adjustAspect bit
 * mask, read once in the constructor, picks the mode: bit 1 derives height from the available
 * width, bit 2 derives width from the available height, and both together scale the drawable to
 * fit inside both. Before scaling, onMeasure can shrink the available space to a fraction of a
 * chosen ancestor's size. Every branch ends in one super.onMeasure call, with EXACTLY specs for
 * the derived dimensions.
 */
package com.dalvovik.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Resource id of the ancestor whose size caps the available space; -1 turns the cap off.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's size used as the cap; both default to 1, and the cap is applied
     * only when at least one differs from 1.
     */
    private final double widthRatio;
  private final double heightRatio;
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
    super(context, attrs, defaultStyle);
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);
    // Example: adjustAspect 3 sets both flags, 1 only the width flag, 2 only the height flag; with
    // neither set the view measures like a plain ImageView.
    useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_adjustAspect, 0) & 1) == 1;
    useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_adjustAspect, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    a.recycle();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Set measured dimensions by figuring out based on image size.
    final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
    final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
    // Spec sizes are used whatever the mode, minus padding, so the ratio math works on the content
    // box and padding is added back afterwards.
    double widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Limit the available space by the size of the configured ancestor view
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up from the direct parent until the view with parentViewId is found; the walk
            // stops at the first parent that is not a View, leaving the space uncapped.
            ViewParent ancestor = this.getParent();
            while (ancestor instanceof View) {
                if (((View) ancestor).getId() == parentViewId) {
                    ViewGroup.LayoutParams ancestorParams = ((View) ancestor).getLayoutParams();
                    if (ancestorParams != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is
                        // used. Example: measured width 1000, widthRatio 0.5 and padding 20 give a
                        // limit of 480.
                        double widthLimit = ((ancestorParams.width > 0) ? ancestorParams.width : ((View) ancestor).getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double heightLimit = ((ancestorParams.height > 0) ? ancestorParams.height : ((View) ancestor).getMeasuredHeight()) * heightRatio - verticalPadding;
                        // The cap only lowers the available size, and a non-positive limit is
                        // ignored.
                        if (widthLimit > 0 && widthAvailable > widthLimit) {
                            widthAvailable = widthLimit;
                        }
                        if (heightLimit > 0 && heightAvailable > heightLimit) {
                            heightAvailable = heightLimit;
                        }
                    }
                    break;
                }
                ancestor = ancestor.getParent();
            }
        }

    Drawable img = getDrawable();
    if (img != null) {
        if (useWidthRatio && useHeightRatio) {
            double widthProper = img.getIntrinsicWidth();
            double heightProper = img.getIntrinsicHeight();

            // Drawables with no intrinsic size report -1, so default measuring is used instead of
            // dividing by it.
            if (widthProper <= 0.0 || heightProper <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The smaller scale fits both bounds. Example: 300x400 available and a 100x50 drawable
            // give rW 3, rH 8, r 3, so the content is 300x150 before padding.
            double rW = Math.abs(widthAvailable / widthProper);
            double rH = Math.abs(heightAvailable / heightProper);
            double r = Math.min(rW, rH);
            int vWidth = (int) (widthProper * r + 0.5) + horizontalPadding;
            int vHeight = (int) (heightProper * r + 0.5) + verticalPadding;
            super.onMeasure(MeasureSpec.makeMeasureSpec(vWidth, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(vHeight, MeasureSpec.EXACTLY));
        } else if (useWidthRatio) {
            double widthProper = img.getIntrinsicWidth();
            if (widthProper > 0.0) {
                            double heightProper = img.getIntrinsicHeight();
                            // The width spec passes through unchanged. Example: 300 available
                            // width and a 100x50 drawable give a height of 150 plus vertical
                            // padding.
                            int vHeight = (int) (widthAvailable * heightProper / widthProper + 0.5) + verticalPadding;
                            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(vHeight, MeasureSpec.EXACTLY));
                            return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (useHeightRatio) {
            double heightProper = img.getIntrinsicHeight();
            if (heightProper > 0.0) {
                            double widthProper = img.getIntrinsicWidth();
                            int vWidth = (int) (heightAvailable * widthProper / heightProper + 0.5) + horizontalPadding;
                            super.onMeasure(MeasureSpec.makeMeasureSpec(vWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                            return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
  else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
