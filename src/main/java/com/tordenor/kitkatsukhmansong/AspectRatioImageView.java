/*
 * ImageView whose measured size follows its drawable's intrinsic proportions. The constructor
 * reads the match mode, an optional ancestor view id and width and height fractions from XML
 * attributes. onMeasure takes the available size minus padding and can cap it at a fraction of the
 * named ancestor's size. It then sets the width, the height or both exactly from the drawable's
 * ratio. With no drawable, no match flag or a non-positive intrinsic size, it falls back to
 * ImageView's own measuring.
 */
package com.tordenor.kitkatsukhmansong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatchMode is a bit flag: bit 1 matches width and bit 2 matches height, so a value of
        // 3 sets both.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatchMode, 0) & 1) == 1;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatchMode, 0) & 2) == 2;
        // NO_ID means no ancestor id, which turns off the cap below.
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioView, View.NO_ID);
        // Both fractions default to 1; while both stay 1 the ancestor cap is skipped even when an
        // ancestor id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1);
        // Recycled once all values are read; the TypedArray must not be used afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int padding = getPaddingLeft() + getPaddingRight();
        int padding_v = getPaddingTop() + getPaddingBottom();
        // Available content size, taken from the spec size minus padding and kept as a double for
        // the ratio math.
        double actualWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double actualHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_v;

        if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View parent = (View)getParent();
            // Walks up the ancestors and stops at the first one whose id matches; if none matches,
            // no cap is applied.
            while (parent != null) {
                if (parent.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        // Uses the ancestor's layout size when it is a positive fixed value, and
                        // otherwise its measured size, since MATCH_PARENT and WRAP_CONTENT are
                        // negative. Example: ancestor width 1000, widthRatio 0.5 and padding 20
                        // give a cap of 480.
                        double ratioWidth = (lp.width > 0 ? lp.width : parent.getMeasuredWidth()) * widthRatio - padding;
                        double ratioHeight = (lp.height > 0 ? lp.height : parent.getMeasuredHeight()) * heightRatio - padding_v;
                        // The cap can only lower the available size, and a non-positive cap is
                        // ignored.
                        if (ratioWidth > 0 && actualWidth > ratioWidth) actualWidth = ratioWidth;
                        if (ratioHeight > 0 && actualHeight > ratioHeight) actualHeight = ratioHeight;
                    }
                    break;
                }
                parent = (View)parent.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double dWidth = drawable.getIntrinsicWidth();
                double dHeight = drawable.getIntrinsicHeight();

                // Example: available 480x600 with a 200x100 drawable gives scales 2.4 and 6; the
                // smaller, 2.4, yields 480x240 content plus padding, measured EXACTLY.
                if (dWidth > 0 && dHeight > 0) {
                    /* Get the minimum scale between width scale and height scale */
                    double scale = Math.min(Math.abs(actualWidth / dWidth), Math.abs(actualHeight / dHeight));
                    dWidth *= scale;
                    dHeight *= scale;
                    /* Measure size */
                    /* Add 0.5 so cast to int rounds instead of truncates */
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(dWidth + 0.5) + padding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(dHeight + 0.5) + padding_v, MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth) {
                double dWidth = drawable.getIntrinsicWidth();
                if (dWidth > 0) {
                    // Height keeps the drawable's ratio, and the incoming width spec is passed
                    // unchanged. Example: a content width of 480 with a 200x100 drawable gives
                    // 240.
                    double dHeight = actualWidth * drawable.getIntrinsicHeight() / dWidth;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(0.5 + dHeight) + padding_v, MeasureSpec.EXACTLY)
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight) {
                double dHeight = drawable.getIntrinsicHeight();
                if (dHeight > 0) {
                    // Mirror of the width case: the width comes from the available height, and the
                    // height spec passes through unchanged.
                    double dWidth = actualHeight * drawable.getIntrinsicWidth() / dHeight;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + dWidth) + padding, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // No match flag is set, so ImageView measures normally.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            // Without a drawable there is no ratio to follow.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
