/*
 * A two-line keypad button. It is a linear layout that inflates a child layout and shows a digit
 * above a row of uppercased letters, both in white, taken from its XML attributes. It also
 * prepares a blue paint whose alpha is driven by a value animator, which sets the alpha and
 * invalidates the view on each frame. A click listener set on it is stored in a field and also
 * registered with the view.
 */
package com.alrivia.launcher.securedapps.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import com.alrivia.ios.launcher.R;

public class PinButtonView extends LinearLayout {
    private AppCompatTextView firstLineView, secondLineView;
    private String firstText = "", secondText = "";
    private boolean selected = false;
    private Paint paint;
    private ValueAnimator alphaAnimator;
    View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e("PinButtonView", "onClick");

        }
    };

    public PinButtonView(Context context) {
        super(context);

    }

    public PinButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAttributes(attrs);
    }

    public PinButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupAttributes(attrs);
    }

    private void setupAttributes(AttributeSet attrs) {
        // Layouts skip onDraw by default, so drawing is switched on here.
        setWillNotDraw(false);

        // Inflation and text setup run only when attributes are given; with null attrs both text
        // views stay null.
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PinButtonView);

            // A missing attribute keeps the empty-string default, so the uppercase call below
            // never gets null.
            if (a.getString(R.styleable.PinButtonView_pinDigit) != null) {
                firstText = a.getString(R.styleable.PinButtonView_pinDigit);
            }
            if (a.getString(R.styleable.PinButtonView_pinLetters) != null) {
                secondText = a.getString(R.styleable.PinButtonView_pinLetters);
            }

            // The typed array goes back to the pool here and must not be read after this.
            a.recycle();

            LayoutInflater.from(getContext()).inflate(R.layout.v_pin_button, this);

            firstLineView = findViewById(R.id.v_pin_button_first_line);
            secondLineView = findViewById(R.id.v_pin_button_second_line);

            firstLineView.setTextColor(Color.WHITE);
            secondLineView.setTextColor(Color.WHITE);

            firstLineView.setText(firstText);
            secondLineView.setText(secondText.toUpperCase());

        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);
        // The paint starts fully transparent, so no highlight shows until the animator raises its
        // alpha.
        paint.setAlpha(0);

        // Fades the highlight in and out again
        alphaAnimator = ValueAnimator.ofInt(0, 140, 0);
        // Over 300 ms the alpha climbs from 0 to 140 and falls back to 0, with the accelerate
        // curve applied to the whole run.
        alphaAnimator.setDuration(300);
        alphaAnimator.setInterpolator(new AccelerateInterpolator());
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is a boxed Integer because the animator was built with ofInt.
                paint.setAlpha((Integer) animation.getAnimatedValue());
                invalidate();
            }
        });

    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The field is updated so it matches the listener the view actually fires.
        clickListener = l;
        super.setOnClickListener(l);
    }
}
