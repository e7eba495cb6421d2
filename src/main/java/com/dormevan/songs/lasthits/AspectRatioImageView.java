package com.dormevan.songs.lasthits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view displays images with the aspect ratio maintained.
 *
 * When a reference ancestor view is given, the image is kept within
 * the given width and height ratios of that view.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;  // Derive height from the available width.
    private final boolean matchHeight;  // Derive width from the available height.
    private final int referenceViewId;  // ID of the ancestor reference view; View.NO_ID if none.
    private final double widthRatio;  // Maximum width ratio of image to reference view.
    private final double heightRatio;  // Maximum height ratio of image to reference view.

    /**
     * Create instance.
     *
     * @param context Context reference.
     * @param attrs Attribute set to get attributes from.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Create instance from theme attribute.
     *
     * @param context Context reference.
     * @param attrs Attribute set to get attributes from.
     * @param defStyle Default style to use.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray styledAttributes = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x1 of attribute 0 turns on matchWidth and bit 0x2 turns on matchHeight, so a value
        // of 3 sets both. The default 0 leaves the image unscaled.
        matchWidth = (styledAttributes.getInt(0, 0) & 0x1) == 0x1;
        matchHeight = (styledAttributes.getInt(0, 0) & 0x2) == 0x2;
        // Without this attribute the id stays View.NO_ID, and onMeasure never searches the
        // ancestors.
        referenceViewId = styledAttributes.getResourceId(2, View.NO_ID);
        // Both ratios default to 1. With both at 1, the ancestor search in onMeasure is skipped
        // entirely.
        widthRatio = styledAttributes.getFloat(3, 1);
        heightRatio = styledAttributes.getFloat(1, 1);
        // Every attribute must be read before this call, because the TypedArray must not be used
        // after recycle().
        styledAttributes.recycle();
    }

    /**
     * Re-calculate image dimensions from the given constraints and, if set, the reference view.
     * Overridden for aspect ratio display.
     *
     * See {@link android.view.View#onMeasure}.
     *
     * @param widthMeasureSpec Horizontal space requirements.  The value will have size and mode packed together.
     * @param heightMeasureSpec Vertical space requirements.  The value will have size and mode packed together.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Get measure specifications passed by caller.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Separate padding from contraints to be applied.
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Calculate maximum dimensions the image can be to stay within the reference view.
        double constrainedWidth =
                        MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        // These can be zero or negative when padding is at least the spec size, such as a size of
        // 0 in UNSPECIFIED mode.
        double constrainedHeight =
                        MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Iterate up the ancestors to the root view, looking for the reference via its ID.
        if ((referenceViewId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            ViewParent parent = this.getParent();
            while (parent != null) {
                View parentView = (View) parent;
                // Check if the parent matches the reference ID.
                if (parentView.getId() == referenceViewId) {
                    // Apply constraints.
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout size is preferred; MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the measured size. Example: lp.width 400,
                        // widthRatio 0.5, paddingWidth 20 gives 180.
                        double referenceWidth =
                                ((lp.width > 0) ? lp.width : parentView.getMeasuredWidth()) * widthRatio
                                        - paddingWidth;
                        double referenceHeight =
                                ((lp.height > 0) ? lp.height : parentView.getMeasuredHeight()) * heightRatio
                                        - paddingHeight;
                        // The cap only applies when the reference result is positive and smaller,
                        // so a reference can never enlarge the constraint.
                        constrainedWidth = ((referenceWidth > 0) && (constrainedWidth > referenceWidth)) ? referenceWidth : constrainedWidth;
                        constrainedHeight = ((referenceHeight > 0) && (constrainedHeight > referenceHeight)) ? referenceHeight : constrainedHeight;
                    }
                    // The search stops at the first ancestor with the id, even when that ancestor
                    // has no layout params.
                    break;
                }
                parent = parentView.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Displaying the full image is needed; calculate scale on constraints.
            if (matchWidth && matchHeight) {
                // Scale for both dimensions.
                // Calculate the scale factor to fit within constraints.
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size reports a value of 0 or less, so the given
                // specs are used unchanged.
                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // The smaller factor makes both sides fit. Example: 300x300 constraints and a
                    // 600x400 drawable give min(0.5, 0.75) = 0.5, which yields 300x200 plus
                    // padding. The + 0.5 rounds to the nearest pixel.
                    double scaleFactor =
                            Math.min(Math.abs(constrainedWidth / drawableWidth), Math.abs(constrainedHeight / drawableHeight));
                    // EXACTLY makes the view take these sizes whatever modes the caller passed.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (drawableWidth * scaleFactor + 0.5d) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (drawableHeight * scaleFactor + 0.5d) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                // Scale on width; width keeps the given spec.
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    // Adjust height to match scaled width.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (drawable.getIntrinsicHeight() * constrainedWidth / drawableWidth + 0.5d) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                // Scale on height; height keeps the given spec.
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    // Adjust width to match scaled height.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (drawable.getIntrinsicWidth() * constrainedHeight / drawableHeight + 0.5d) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Scale on neither width nor height; take given specs.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


}
