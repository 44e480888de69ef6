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
    private final int parentViewId;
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
    useWidthRatio = (a.getInt(0, 0) & 1) == 1;
    useHeightRatio = (a.getInt(0, 0) & 2) == 2;
        parentViewId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1);
    heightRatio = a.getFloat(1, 1);
    a.recycle();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Set measured dimensions by figuring out based on image size.
    final int widthSize = MeasureSpec.getMode(widthMeasureSpec);
    final int heightSize = MeasureSpec.getMode(heightMeasureSpec);
    final int widthWindow = MeasureSpec.getSize(widthMeasureSpec);
    final int heightWindow = MeasureSpec.getSize(heightMeasureSpec);
    final int padding = ((this.getPaddingLeft() + this.getPaddingRight()));
    final int padding_y = ((this.getPaddingTop() + this.getPaddingBottom()));
    double widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - padding;
    double heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - padding_y;

        // Limit the available space by the size of the configured ancestor view
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parentView = this.getParent();
            while (parentView instanceof View) {
                if (((View) parentView).getId() == parentViewId) {
                    ViewGroup.LayoutParams lp = ((View) parentView).getLayoutParams();
                    if (lp != null) {
                        double wlimit = ((lp.width > 0) ? lp.width : ((View) parentView).getMeasuredWidth()) * widthRatio - padding;
                        double hlimit = ((lp.height > 0) ? lp.height : ((View) parentView).getMeasuredHeight()) * heightRatio - padding_y;
                        if (wlimit > 0 && widthAvailable > wlimit) {
                            widthAvailable = wlimit;
                        }
                        if (hlimit > 0 && heightAvailable > hlimit) {
                            heightAvailable = hlimit;
                        }
                    }
                    break;
                }
                parentView = parentView.getParent();
            }
        }

    Drawable img = getDrawable();
    if (img != null) {
        if (useWidthRatio && useHeightRatio) {
            double widthProper = img.getIntrinsicWidth();
            double heightProper = img.getIntrinsicHeight();

            if (widthProper <= 0.0 || heightProper <= 0.0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double rW = Math.abs(widthAvailable / widthProper);
            double rH = Math.abs(heightAvailable / heightProper);
            double r = Math.min(rW, rH);
            int vWidth = (int) (widthProper * r + 0.5) + padding;
            int vHeight = (int) (heightProper * r + 0.5) + padding_y;
            super.onMeasure(MeasureSpec.makeMeasureSpec(vWidth, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(vHeight, MeasureSpec.EXACTLY));
        } else if (useWidthRatio) {
            double widthProper = img.getIntrinsicWidth();
            if (widthProper > 0.0) {
                            double heightProper = img.getIntrinsicHeight();
                            int vHeight = (int) (widthAvailable * heightProper / widthProper + 0.5) + padding_y;
                            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(vHeight, MeasureSpec.EXACTLY));
                            return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (useHeightRatio) {
            double heightProper = img.getIntrinsicHeight();
            if (heightProper > 0.0) {
                            double widthProper = img.getIntrinsicWidth();
                            int vWidth = (int) (heightAvailable * widthProper / heightProper + 0.5) + padding;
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
