/*
 * Shows an overlay that holds a copy of a tapped grid icon's bitmap, placed at the same screen
 * position as the original, with a text bubble pinned above or below it. getEditBubblePosition
 * picks the bubble's side from the icon's row and column, and applyConstraints turns that choice
 * into constraints on the bubble text. Tapping the bubble text opens ChangeIconActivity with the
 * icon's id, package and tag. Any tap removes the overlay from its parent. All layout work runs in
 * the constructor, so the view holder must already be laid out when the overlay is built.
 */
package com.alrivia.launcher.ui.view;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alrivia.ios.launcher.R;
import com.alrivia.launcher.recycler.RecyclerGridParams;
import com.alrivia.launcher.recycler.adapter.AppData;
import com.alrivia.launcher.recycler.adapter.DragItem;
import com.alrivia.launcher.ui.settings.editicons.ChangeIconActivity;

public class EditBubbleView extends FrameLayout implements View.OnClickListener {

    private int gravity = Gravity.TOP | Gravity.LEFT;

    private long iconId;
    private String packageName;
    private String iconTag;
    private ConstraintLayout rootLayout;
    private RecyclerGridParams gridParams;
    private BitmapImageView iconView;
    private View textView;
    private ConstraintSet constraintSet = new ConstraintSet();

    private EditBubbleListener listener;
    private DragItem.DragItemViewHolder viewHolder;

    /**
     * The view holder must be an AppData.AppViewHolder, because initViews casts it without
     * checking. Its icon must already be measured, or the copy gets a maximum size of zero.
     */
    public EditBubbleView(Context context, DragItem.DragItemViewHolder viewHolder, RecyclerGridParams params, long iconId, String packageName, String iconTag) {
        super(context);
        this.packageName = packageName;
        this.iconTag = iconTag;
        this.viewHolder = viewHolder;
        this.gridParams = params;
        this.iconId = iconId;
        initViews();
    }

    public interface EditBubbleListener{
    }


    private void initViews(){
        inflate(getContext(), R.layout.v_bubble_icon, this);

        rootLayout = (ConstraintLayout) findViewById(R.id.v_bubble_root);
        rootLayout.setOnClickListener(this);

        iconView = (BitmapImageView) findViewById(R.id.recyclerview_item_icon);
        findViewById(R.id.v_bubble_text).setOnClickListener(this);

        // Reading the measured size and bitmap of the original icon lets the copy match it exactly
        // instead of using the layout's own icon size.
        BitmapImageView sourceIconView = (BitmapImageView) ((AppData.AppViewHolder) viewHolder).itemView.findViewById(R.id.recyclerview_item_icon);
        textView = findViewById(R.id.v_bubble_text);
        textView.setOnClickListener(this);
        iconView.setMaxWidth(sourceIconView.getMeasuredWidth());
        iconView.setMaxHeight(sourceIconView.getMeasuredHeight());
        iconView.copyBitmapFrom(sourceIconView);

        // place the icon copy exactly over the original icon
        int[] pos = new int[2];
        ((AppData.AppViewHolder) viewHolder).itemView.getLocationOnScreen(pos);

        // Screen coordinates are used as margins. For example, an item at screen (100, 400) whose
        // icon sits at left 12 and top 8 gives margins of 112 and 408. The copy lines up only when
        // this overlay's origin is the screen origin.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        layoutParams.setMargins(pos[0] + sourceIconView.getLeft(), pos[1] + sourceIconView.getTop(), 0, 0);
        iconView.setLayoutParams(layoutParams);
        iconView.requestLayout();

        // Cloning first keeps every constraint from the inflated layout, so only the bubble text's
        // connections change. applyTo must run after applyConstraints, or the new connections
        // never reach the layout.
        constraintSet.clone(rootLayout);
        applyConstraints();
        constraintSet.applyTo(rootLayout);

    }

    /**
     * Aligns the bubble text's start or end edge with the icon and keeps a 20 px gap from the
     * icon's top or bottom. getEditBubblePosition only returns the four combinations handled here,
     * so no default case is reached.
     */
    private void applyConstraints() {
        switch (getEditBubblePosition()) {
            case Gravity.TOP | Gravity.LEFT:
                constraintSet.connect(R.id.v_bubble_text, ConstraintSet.START, R.id.recyclerview_item_icon, ConstraintSet.START);
                constraintSet.connect(R.id.v_bubble_text, ConstraintSet.BOTTOM, R.id.recyclerview_item_icon, ConstraintSet.TOP, 20);
                break;
            case Gravity.TOP | Gravity.RIGHT:
                constraintSet.connect(R.id.v_bubble_text, ConstraintSet.END, R.id.recyclerview_item_icon, ConstraintSet.END);
                constraintSet.connect(R.id.v_bubble_text, ConstraintSet.BOTTOM, R.id.recyclerview_item_icon, ConstraintSet.TOP, 20);
                break;
            case Gravity.BOTTOM | Gravity.LEFT:
                constraintSet.connect(R.id.v_bubble_text, ConstraintSet.START, R.id.recyclerview_item_icon, ConstraintSet.START);
                constraintSet.connect(R.id.v_bubble_text, ConstraintSet.TOP, R.id.recyclerview_item_icon, ConstraintSet.BOTTOM, 20);
                break;
            case Gravity.BOTTOM | Gravity.RIGHT:
                constraintSet.connect(R.id.v_bubble_text, ConstraintSet.END, R.id.recyclerview_item_icon, ConstraintSet.END);
                constraintSet.connect(R.id.v_bubble_text, ConstraintSet.TOP, R.id.recyclerview_item_icon, ConstraintSet.BOTTOM, 20);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Only a tap on the bubble text launches the icon editor. A tap on the root just falls
        // through to the removal below, which dismisses the overlay either way.
        if (v != rootLayout && v == textView) {
            // open the screen to change the icon
            Intent changeIntent = new Intent(getContext(), ChangeIconActivity.class);
            changeIntent.putExtra("app_icon_id", iconId);
            changeIntent.putExtra("app_icon_pkg", packageName);
            changeIntent.putExtra("app_icon_aa", iconTag);
            ((AppCompatActivity) getContext()).startActivityForResult(changeIntent, 7452);
        }
        ((ViewGroup) getParent()).removeView(this);
    }

    /**
     * Places the bubble on the right for sequential index 2 and up, and on the left for indexes 0
     * and 1. Dock icons (app_bottom_params) always get the bubble above. Elsewhere, rows 0 to 2
     * put it below and later rows put it above. For example, row 1 at index 3 gives RIGHT |
     * BOTTOM.
     */
    public int getEditBubblePosition() {
        int rowIndex = gridParams.rowInPage(viewHolder.getAdapterPosition());
        int relativeX = (gridParams.toSequentialIndex(viewHolder.getAdapterPosition()) > 1) ? Gravity.RIGHT : Gravity.LEFT;
        if (gridParams.getResourceId() == R.array.app_bottom_params) {
            return relativeX | Gravity.TOP;
        }
        return rowIndex < 3 ? relativeX | Gravity.BOTTOM : relativeX | Gravity.TOP;
    }

    public void setIconEditBubbleListener(EditBubbleListener listener) {
        this.listener = listener;
    }
}
