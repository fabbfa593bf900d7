package com.alrivia.launcher.widgetmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row with a label, a minus button, the current span in cells and a plus button. Subclasses say
 * which dimension of a widget it edits. The span stays between the cells the provider needs at
 * least and the listener's span count, and only providers that can resize in this dimension can be
 * changed.
 */
public abstract class WidgetSizePicker extends LinearLayout implements View.OnClickListener {

    /** Size of one widget cell in dp, as the launcher grid counts it (70 dp minus 30 dp padding). */
    private static final int CELL_DP = 70;
    private static final int CELL_PADDING_DP = 30;

    protected final TextView label;
    private final TextView minusButton;
    private final TextView valueView;
    private final TextView plusButton;
    private SizePickerListener callback;
    private ProviderWidgetItem item;

    public interface SizePickerListener {
        int getSpanCount(WidgetSizePicker picker);

        void onSizeChanged(WidgetSizePicker picker, int size);
    }

    public WidgetSizePicker(Context context) {
        this(context, null);
    }

    public WidgetSizePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WidgetSizePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        label = addText(1);
        minusButton = addText(0);
        minusButton.setText("-");
        valueView = addText(0);
        plusButton = addText(0);
        plusButton.setText("+");
        minusButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
    }

    private TextView addText(float weight) {
        TextView view = new TextView(getContext());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LayoutParams params = weight > 0 ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(view, params);
        return view;
    }

    void setCallback(SizePickerListener callback) {
        this.callback = callback;
    }

    void bindItem(ProviderWidgetItem item) {
        this.item = item;
        updateItem(item);
    }

    /** Shows the item's span, first raising it to the provider's minimum if it is below. */
    void updateItem(ProviderWidgetItem item) {
        this.item = item;
        if (item.getProviderInfo() == null) {
            return;
        }
        int span = getCurrentSpan(item);
        int min = getMinSpan(item);
        if (span < min) {
            span = min;
            setCurrentSpan(item, span);
        }
        valueView.setText(String.valueOf(span));
        boolean resizable = (item.getProviderInfo().resizeMode & getResizeFlag()) != 0;
        minusButton.setEnabled(resizable && span > min);
        plusButton.setEnabled(resizable && span < getMaxSpan());
    }

    @Override
    public void onClick(View v) {
        if (item == null || item.getProviderInfo() == null) {
            return;
        }
        int span = getCurrentSpan(item) + (v == plusButton ? 1 : -1);
        if (span < getMinSpan(item) || span > getMaxSpan()) {
            return;
        }
        if (callback != null) {
            callback.onSizeChanged(this, span);
        } else {
            setCurrentSpan(item, span);
        }
        updateItem(item);
    }

    private int getMaxSpan() {
        return callback != null ? callback.getSpanCount(this) : 1;
    }

    /** Cells needed for the provider's smallest size: resizable providers may go to their resize minimum. */
    private int getMinSpan(ProviderWidgetItem item) {
        boolean resizable = (item.getProviderInfo().resizeMode & getResizeFlag()) != 0;
        int minPx = resizable && getMinResizeDimension(item) > 0 ? getMinResizeDimension(item) : getMinDimension(item);
        float dp = minPx / getResources().getDisplayMetrics().density;
        int cells = (int) Math.ceil((dp + CELL_PADDING_DP) / CELL_DP);
        return Math.max(1, Math.min(cells, getMaxSpan()));
    }

    abstract int getMinResizeDimension(ProviderWidgetItem item);

    abstract int getMinDimension(ProviderWidgetItem item);

    abstract int getCurrentSpan(ProviderWidgetItem item);

    abstract void setCurrentSpan(ProviderWidgetItem item, int span);

    abstract int getResizeFlag();
}
