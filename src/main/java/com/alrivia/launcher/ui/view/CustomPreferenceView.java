/*
 * A settings row inflated from a layout, with a title and an optional subtitle, icon, switch,
 * premium marker and separator. The constructors read the row's XML attributes into fields, bind
 * the child views, and push those fields onto the views once. After that, only setTitle,
 * setChecked and isChecked touch the views. A tap on the switch is forwarded to the
 * PreferenceListener with the switch's new checked state.
 */
package com.alrivia.launcher.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;

public class CustomPreferenceView extends FrameLayout implements View.OnClickListener {
    private String title;
    private String subtitle;
    private Drawable icon;

    private boolean hideSeparator = false;
    private boolean showSwitch;
    private boolean showPremium;

    private ImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private Switch toggle;
    private PreferenceListener listener;

    public CustomPreferenceView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflation must come first so bindViews can find the child views inside this layout.
        inflate(context, R.layout.v_preference, this);

        // With null attrs nothing is set and field defaults apply.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomPreferenceView);
        // The hasValue guards keep field defaults for any attribute the XML leaves out, not only
        // when attrs is null.
        if (styledAttributes.hasValue(R.styleable.CustomPreferenceView_titleText)) title = styledAttributes.getString(R.styleable.CustomPreferenceView_titleText);
        if (styledAttributes.hasValue(R.styleable.CustomPreferenceView_subtitleText)) subtitle = styledAttributes.getString(R.styleable.CustomPreferenceView_subtitleText);
        if (styledAttributes.hasValue(R.styleable.CustomPreferenceView_hasSwitch)) showSwitch = styledAttributes.getBoolean(R.styleable.CustomPreferenceView_hasSwitch, false);
        if (styledAttributes.hasValue(R.styleable.CustomPreferenceView_iconDrawable)) icon = styledAttributes.getDrawable(R.styleable.CustomPreferenceView_iconDrawable);
        if (styledAttributes.hasValue(R.styleable.CustomPreferenceView_hideSeparator)) hideSeparator = styledAttributes.getBoolean(R.styleable.CustomPreferenceView_hideSeparator, false);
        if (styledAttributes.hasValue(R.styleable.CustomPreferenceView_hasPremium)) showPremium = styledAttributes.getBoolean(R.styleable.CustomPreferenceView_hasPremium, false);
        // Returns the TypedArray to the system once every value has been read.
        styledAttributes.recycle();

        bindViews();
    }

    public void setOnPreferenceListener(PreferenceListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return toggle.isChecked();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.preference_title);
        subtitleView = (TextView) findViewById(R.id.preference_subtitle);
        iconView = (ImageView) findViewById(R.id.preference_icon);
        toggle = (Switch) findViewById(R.id.preference_switch);
        // Only the switch gets this view as its click listener, so onClick always receives a
        // Switch.
        toggle.setOnClickListener(this);

        applyAttributes();
    }

    public void setTitle(String title) {
        this.title = title;
        // Updates the field as well, keeping it in step with the shown text.
        titleView.setText(title);
    }

    private void applyAttributes() {
        titleView.setText(this.title);
        // The subtitle, switch and premium marker are only ever made visible here, never hidden,
        // and an empty subtitle is treated like none.
        if (this.subtitle != null && !this.subtitle.isEmpty()) {
            subtitleView.setText(this.subtitle);
            subtitleView.setVisibility(VISIBLE);
        }

        if (this.showSwitch) toggle.setVisibility(VISIBLE);
        if (this.icon != null) iconView.setImageDrawable(this.icon);

        if (hideSeparator) findViewById(R.id.preference_separator).setVisibility(View.GONE);
        if (showPremium) findViewById(R.id.preference_premium).setVisibility(VISIBLE);
    }

    public void setChecked(boolean checked) {
        toggle.setChecked(checked);
    }

    @Override
    public void onClick(View view) {
        // By the time the click is delivered, isChecked already reflects the toggle.
        listener.onPreferenceToggled(this, ((Switch) view).isChecked());
    }

    public interface PreferenceListener {
        void onPreferenceToggled(CustomPreferenceView preference, boolean checked);
    }
}
