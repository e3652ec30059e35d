/*
 * A LinearLayout that shows one content view followed by a clickable header, made of an arrow icon
 * and "more"/"less" text, which animates the content's height between a collapsed height and its
 * full measured height. setContentView must run before the first measure pass, because onMeasure
 * measures contentView directly to record expandedHeight. Clicks go to ToggleClickListener, which
 * starts an ExpandAnimation toward the target height, rotates the arrow and flips the shared
 * expanded flag. That flag is also saved and restored through ExpandableSavedState.
 */
package app.activity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalneren.apps.pointnscan.R;

/**
 * Expand/Collapse animating LinearLayout.
 * <p/>
 * The content view is given via setContentView, which also adds a header below it. Clicking
 * the header will trigger the expand and collapse animations of the content view
 * (via custom Animation animators).
 * </p>
 */
public class ExpandableLayout extends LinearLayout {

    private TextView toggleText;
    private ImageView arrowIcon;
    private LinearLayout header;

    private View contentView;

    /**
     * Shared by setContentView, the click listener and the saved state; false means the content is
     * shown at collapsedHeight.
     */
    private boolean expanded = false;
    // Height of the content view while collapsed, in pixels
    private int collapsedHeight = 1;
    // Measured height of the content view in #onMeasure - used as the expanded height.
    private int expandedHeight = 0;
    // Duration of the reveal/collapse animations
    private int animationDuration = 500;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The content is first measured with MeasureSpec.UNSPECIFIED as its height spec, so it reports
     * its natural height even while its layout height is collapsed; super.onMeasure then measures
     * it again under its own layout params, so the collapsed height still applies on screen.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Determine the expanded state height of the given content view
        contentView.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        expandedHeight = contentView.getMeasuredHeight();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any state not produced by onSaveInstanceState here goes to the superclass unchanged.
        if (!(state instanceof ExpandableSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        ExpandableSavedState ss = (ExpandableSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Only the flag is carried across; the header text, arrow rotation and content height read
        // it in setContentView.
        this.expanded = ss.expanded;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        ExpandableSavedState ss = new ExpandableSavedState(superState);
        ss.expanded = this.expanded;
        return ss;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    /**
     * The initial collapsed layout in setContentView reads this value, so it must be set before
     * that call to affect the first layout; later animations read it on each click.
     */
    public void setCollapsedHeight(int collapsedHeight) {
        this.collapsedHeight = collapsedHeight;
    }

    /**
     * A null view is ignored. The content is added before the header, so the header follows the
     * content in this layout's orientation.
     */
    public void setContentView(View view) {
        if (view != null) {
            addView(view);
            this.contentView = view;

            // create and add header to view
            header = new LinearLayout(getContext());
            header.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, // width
                    ViewGroup.LayoutParams.WRAP_CONTENT  // height
            ));
            header.setOrientation(HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            // The barcode_detail_margin dimension is added on top of the header's existing top
            // padding to space the header away from the content.
            header.setPadding(header.getLeft(), header.getPaddingTop()+ getResources().getDimensionPixelSize(R.dimen.barcode_detail_margin), header.getPaddingRight(), header.getPaddingBottom());
            header.setOnClickListener(new ToggleClickListener());

            // Add expand/more icon
            arrowIcon = new ImageView(getContext());
            arrowIcon.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, // width
                    ViewGroup.LayoutParams.WRAP_CONTENT  // height
            ));

            arrowIcon.setImageResource(R.drawable.ic_expand_more_black_24dp);
            header.addView(arrowIcon);

            // Add expand/more text
            toggleText = new TextView(getContext());
            toggleText.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, // width
                    ViewGroup.LayoutParams.WRAP_CONTENT  // height
            ));

            toggleText.setText(expanded ? R.string.less : R.string.more);
            // getDimension returns pixels while setTextSize(float) takes scaled pixels, so
            // dividing by density converts back: 14dp at density 2 is 28px, and 28 / 2 gives 14.
            toggleText.setTextSize(getResources().getDimension(R.dimen.barcode_detail_detail) / getResources().getDisplayMetrics().density);
            toggleText.setTextColor(getResources().getColor(R.color.colorAccent));
            header.addView(toggleText);

            addView(header);

            if (contentView != null) {
                if (!expanded) {
                    // Collapse the view by default
                    ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                    // When collapsed, the content's layout height is forced to collapsedHeight;
                    // when expanded, it keeps its own params and only the arrow is turned.
                    layoutParams.height = collapsedHeight;
                    contentView.setLayoutParams(layoutParams);
                } else {
                    // -180 matches the angle the click listener rotates to when expanding, so the
                    // arrow agrees with the restored flag.
                    arrowIcon.setRotation(-180);
                }
            }
        }
    }

    /**
     * Chooses the animation direction from the flag before flipping it, and changes the header
     * text and arrow along with the height.
     */
    private class ToggleClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (contentView == null) {
                // If there's no content view, do not animate
                return;
            }

            Animation a;
            if (expanded) {
                // Collapsing starts from the measured expandedHeight, not from whatever height an
                // unfinished animation left.
                a = new ExpandAnimation(expandedHeight, collapsedHeight);

                toggleText.setText(R.string.more);
                arrowIcon.animate().setDuration(animationDuration).rotation(0);
            } else {
                a = new ExpandAnimation(collapsedHeight, expandedHeight);

                toggleText.setText(R.string.less);
                arrowIcon.animate().setDuration(animationDuration).rotation(-180);
            }

            a.setDuration(animationDuration);
            contentView.startAnimation(a);

            // The flag flips as soon as the animation starts, so a second click during the
            // animation runs the opposite direction.
            expanded = !expanded;
        }

    }

    /**
     * Changes the content's layout height on each frame, from startHeight by a fraction of
     * heightDelta given by the interpolated time.
     */
    private class ExpandAnimation extends Animation {
        private final int startHeight;
        private final int heightDelta;

        public ExpandAnimation(final int startHeight, final int endHeight) {
            this.startHeight = startHeight;
            heightDelta = endHeight - startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transform) {
            if (null != contentView) {
                ViewGroup.LayoutParams lp = contentView.getLayoutParams();

                // With start 1 and end 301, an interpolated time of 0.5 gives 1 + 300 * 0.5 = 151;
                // the cast truncates any fraction.
                lp.height = (int) (startHeight + heightDelta * interpolatedTime);

                contentView.setLayoutParams(lp);
            }
        }

        @Override
        public boolean willChangeBounds() {
            // Returning true tells the framework that this animation changes the view's size, not
            // only how it is drawn.
            return true;
        }
    }

    /**
     * A {@link Parcelable} Saved state to handle expansion and collapse state.
     */
    static class ExpandableSavedState extends BaseSavedState {

        boolean expanded;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The flag is written as one byte after the superclass state; the Parcel constructor
            // must read it back at the same position.
            out.writeByte((byte) (expanded ? 1 : 0));
        }

        ExpandableSavedState(Parcelable superState) {
            super(superState);
        }

        private ExpandableSavedState(Parcel in) {
            super(in);
            // Any byte other than 1 reads as collapsed.
            this.expanded = in.readByte() == 1;
        }

        /**
         * Parcelable needs this static CREATOR so the framework can rebuild the state from a
         * parcel through the private constructor.
         */
        public static final Creator<ExpandableSavedState> CREATOR = new Creator<ExpandableSavedState>() {

            public ExpandableSavedState createFromParcel(Parcel in) {
                return new ExpandableSavedState(in);
            }

            public ExpandableSavedState[] newArray(int size) {
                return new ExpandableSavedState[size];
            }
        };
    }
}
