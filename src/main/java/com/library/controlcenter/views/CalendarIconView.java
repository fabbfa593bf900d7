/*
 * Shows today's weekday name and day of the month in an inflated layout, on one of two backgrounds
 * chosen by a border attribute. The date is read once, during construction, so the view keeps
 * showing that day until it is built again.
 */
package com.library.controlcenter.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.library.controlcenter.R;

import java.util.Calendar;
import java.util.Locale;

public class CalendarIconView extends RelativeLayout {

    private TextView dayView, numberView;
    private boolean showBorder;

    public CalendarIconView(Context context) {
        super(context);
        initView(null);
    }

    public CalendarIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public CalendarIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * Inflates first so the two text views exist before lookup; showBorder stays false when no
     * attributes are given, as with the one-argument constructor.
     */
    private void initView(AttributeSet attrs) {
        inflate(getContext(), R.layout.v_calendar_icon, this);
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CalendarIconView);
            showBorder = ta.getBoolean(R.styleable.CalendarIconView_border, false);
            ta.recycle();
        }
        dayView = (TextView) findViewById(R.id.v_cal_icon_day);
        numberView = (TextView) findViewById(R.id.v_cal_icon_number);
        setBackgroundResource(showBorder ? R.drawable.calendar_icon_border_background : R.drawable.calendar_icon_background);

        updateDate();
    }

    private void updateDate() {
        Calendar cal = Calendar.getInstance();
        // Full weekday name in the device locale, e.g. Tuesday; the month day becomes text by
        // string concatenation, e.g. 7 gives "7".
        String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        dayView.setText(day);
        numberView.setText(cal.get(Calendar.DAY_OF_MONTH) + "");
    }
}
