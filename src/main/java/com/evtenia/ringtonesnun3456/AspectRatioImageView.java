package com.evtenia.ringtonesnun3456;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can size one or both sides from the drawable's intrinsic aspect ratio,
 * optionally capped by a ratio of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Allow width of image to be adjusted.
     */
    private final boolean adjustWidth;
    /**
     * Allow height of image to be adjusted.
     */
    private final boolean adjustHeight;
    /**
     * The view to use to base the image's width or height on.
     */
    private final int relativeToId;
    /**
     * Set the width of the image relative to width of {@link #relativeToId}.
     */
    private final double widthRatio;
    /**
     * Set the height of the image relative to height of {@link #relativeToId}.
     */
    private final double heightRatio;
    
    /**
     * Construct the view.
     *  
     * @param context The views context.
     * @param attrs The views attributes.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Construct the view.
     * 
     * @param context The views context.
     * @param attrs The views attributes.
     * @param defStyle Default style attributes.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the adjust attribute is the width flag, bit 2 the height flag.
        int adjustValues = attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);
         
        // Flags are independent bits, so an adjust value of 3 enables both width and height
        // adjustment.
        adjustWidth = (adjustValues & 1) == 1;
        adjustHeight = (adjustValues & 2) == 2;
        // View.NO_ID means no reference view, and onMeasure then skips the ancestor search.
        relativeToId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        double maxWidth = widthSpecSize - horizontalPadding;
        double maxHeight = heightSpecSize - verticalPadding;
        
        // The search is skipped when both ratios are 1.0, because a 1:1 ratio of an ancestor would
        // rarely tighten the spec size further.
        if (relativeToId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View v = (View) getParent();
            // Only ancestors are searched, walking up the parent chain until the id matches or the
            // root is passed.
            while (v != null) {
                if (v.getId() == relativeToId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();

                    if (params != null) {
                        // A fixed layout width is preferred to the measured one, since the
                        // ancestor may not be measured yet. For example, a width of 400 at ratio
                        // 0.5 with 20 padding gives a cap of 180.
                        double w = (params.width > 0 ? params.width : v.getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double h = (params.height > 0 ? params.height : v.getMeasuredHeight()) * heightRatio - verticalPadding;
                        
                        // The cap only ever shrinks the limit. A non-positive result, as with a
                        // wrap or match size and no measurement yet, is ignored.
                        if (w > 0 && maxWidth > w)
                            maxWidth = w;
                        if (h > 0 && maxHeight > h)
                            maxHeight = h;
                    }
            
                    break;
                }
            
                v = (View) v.getParent();
            }
        }
        
        Drawable drawable = getDrawable();
        
        if (drawable != null) {
            if(adjustWidth && adjustHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                
                // Drawables without intrinsic size report -1, which would give a negative or
                // undefined scale, so normal measuring is used instead.
                if (width > 0 && height > 0) {
                    // The smaller scale keeps the whole image inside both limits while keeping its
                    // aspect. For example, 200x100 into 300x300 scales by 1.5 to 300x150.
                    double scale = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
                
                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back so the content area matches the scaled image.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + width * scale) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + height * scale) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double d = drawable.getIntrinsicWidth();
                
                // The height is taken from the available width. For example, a 300 px width with a
                // 200x100 drawable gives 150 plus the vertical padding.
                if (d > 0)
                
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * drawable.getIntrinsicHeight() / d) + verticalPadding,
                            MeasureSpec.EXACTLY));
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                double d = drawable.getIntrinsicHeight();
                
                // The width is taken from the available height, and the height spec is passed
                // through unchanged.
                if (d > 0)
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * drawable.getIntrinsicWidth() / d) + horizontalPadding,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
