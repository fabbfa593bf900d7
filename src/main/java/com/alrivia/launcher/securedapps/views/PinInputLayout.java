/*
 * A four-digit PIN pad built from an inflated layout with ten digit buttons, a delete button and
 * four dot images. Each digit click appends that button's tag, and the dots fill to show how many
 * digits are entered. When the fourth digit arrives, a task posted 400 ms later either passes the
 * PIN to the record listener (recording mode) or tells the result listener whether it equals the
 * target PIN. setTargetPin or startRecording picks the mode and clears the input. shakeDots blocks
 * clicks while the dots shake. onDraw darkens the whole pad except for circles over the digit
 * buttons.
 */
package com.alrivia.launcher.securedapps.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;

public class PinInputLayout extends ConstraintLayout implements View.OnClickListener {

    private static final String[] DOT_PATTERNS = {
            "- - - -",
            "* - - -",
            "* * - -",
            "* * * -",
            "* * * *",
    };

    public final TextView pinInfoText;

    private final View[] numberButtons;
    private final ImageView[] dotImages;
    private final TextView deleteButton;
    private PinResultListener pinListener;
    private String targetPin;
    private PinRecordListener recordListener;
    private boolean recording = false;
    /**
     * Set while the dots shake; onClick ignores every click until the shake animation ends.
     */
    private boolean inputLocked = false;

    /**
     * resetInput replaces this builder instead of clearing it, and the delayed task reads the
     * field when it runs, so it sees whatever builder is current at that moment.
     */
    private StringBuilder enteredPin = new StringBuilder();

    private Rect hitRect;
    private Path clipPath;
    private Paint overlayPaint;

    public PinInputLayout(Context context) {
        this(context, null);
    }

    public PinInputLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // ConstraintLayout would otherwise skip onDraw, and onDraw is where the overlay is
        // painted.
        setWillNotDraw(false);

        inflater.inflate(R.layout.view_pin_input_layout, this);

        pinInfoText = findViewById(R.id.txtPinInfo);
        dotImages = new ImageView[4];
        dotImages[0] = findViewById(R.id.pin_dot_1);
        dotImages[1] = findViewById(R.id.pin_dot_2);
        dotImages[2] = findViewById(R.id.pin_dot_3);
        dotImages[3] = findViewById(R.id.pin_dot_4);

        deleteButton = findViewById(R.id.btnPinDel);
        numberButtons = new View[10];
        numberButtons[0] = findViewById(R.id.btnPin0);
        numberButtons[1] = findViewById(R.id.btnPin1);
        numberButtons[2] = findViewById(R.id.btnPin2);
        numberButtons[3] = findViewById(R.id.btnPin3);
        numberButtons[4] = findViewById(R.id.btnPin4);
        numberButtons[5] = findViewById(R.id.btnPin5);
        numberButtons[6] = findViewById(R.id.btnPin6);
        numberButtons[7] = findViewById(R.id.btnPin7);
        numberButtons[8] = findViewById(R.id.btnPin8);
        numberButtons[9] = findViewById(R.id.btnPin9);

        deleteButton.setOnClickListener(this);
        for (int i = 0; i < numberButtons.length; i++) {
            View button = numberButtons[i];
            button.setOnClickListener(this);
            // The tag is the Integer index, and index i is wired to btnPin i, so the tag equals
            // the digit shown; onClick appends it as text, "0" to "9".
            button.setTag(i);
        }

        // Number buttons clip paths
        hitRect = new Rect();
        clipPath = new Path();
        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setStyle(Paint.Style.FILL);
        // Black at alpha 160 of 255, drawn around the button circles.
        overlayPaint.setColor(Color.argb(160, 0, 0, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring limit the clip to the overlay, so super.onDraw gets an unclipped
        // canvas.
        canvas.save();
        for (View button : numberButtons) {
            button.getHitRect(hitRect);
            // The radius is half the hit rect width; for example, an 80 px wide button gives a 40
            // px circle at its centre.
            clipPath.addCircle(hitRect.centerX(), hitRect.centerY(), hitRect.width() / 2, Path.Direction.CCW);
            // The path gathers one more circle on each pass, and DIFFERENCE removes them all from
            // the clip, so the overlay is painted only outside the buttons.
            canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        }

        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), overlayPaint);
        canvas.restore();
        // Without this reset the next frame would add its circles onto this frame's path.
        clipPath.reset();

        super.onDraw(canvas);
    }

    @Override
    public void onClick(View v) {
        if (inputLocked) return;

        if (v == deleteButton) {
            // Delete on an empty PIN removes nothing, but the dots are still refreshed.
            if (enteredPin.length() > 0) {
                enteredPin.deleteCharAt(enteredPin.length() - 1);
            }

            updateDots();
        } else {
            // Digits past the fourth are dropped and report nothing again.
            if (enteredPin.length() < 4) {
                enteredPin.append(v.getTag());
                updateDots();
            } else {
                return;
            }

            // Earlier digits return when the length is already four, so this runs only on the step
            // from three to four, once for each completed PIN.
            if (enteredPin.length() == 4) {
                // The fourth dot fills at once, and the listener is called 400 ms later; mode,
                // listeners and PIN are all read when the task runs.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recording) {
                            if (recordListener != null) {
                                recordListener.onPinRecorded(enteredPin.toString());
                            } else {
                                Log.e("PinInputLayout", "onClick: there's no recording listener");
                            }
                        } else {
                            if (targetPin == null) {
                                // This is thrown on the UI thread from the posted task, not from
                                // onClick itself.
                                throw new IllegalStateException("Must provide target pin code or start recording pin before user interaction");
                            }

                            if (pinListener != null) {
                                // For example, target "1234" and taps 1, 2, 3, 4 give true; "1243"
                                // gives false.
                                pinListener.onPinResult(enteredPin.toString().equals(targetPin));
                            } else {
                                Log.e("PinInputLayout", "onClick: there's no pin input listener");
                            }
                        }

                    }
                }, 400);
            }
        }
    }

    private void updateDots() {
        Log.e("PinInputLayout", "pin l: " + enteredPin.length());

        for (int i = 0; i < dotImages.length; i++) {
            Log.e("PinInputLayout", "view i: " + i);

            // With a length of two, dots 0 and 1 are filled and dots 2 and 3 are empty.
            if (i < enteredPin.length()) {
                dotImages[i].setImageResource(R.drawable.ic_circle_white_24dp);
            } else {
                dotImages[i].setImageResource(R.drawable.ic_circle_empty_white_24dp);
            }
        }
    }

    public void setTargetPin(String pin, PinResultListener pinListener) {
        // Each mode setter clears the other mode's listener and target, so only one mode is ever
        // active.
        recordListener = null;
        recording = false;
        targetPin = pin;
        this.pinListener = pinListener;
        resetInput();
    }

    public void startRecording(PinRecordListener recordListener) {
        pinListener = null;
        recording = true;
        targetPin = null;
        this.recordListener = recordListener;
        resetInput();
    }

    public void resetInput() {
        enteredPin = new StringBuilder();
        updateDots();
    }

    public void shakeDots() {
        // Only the end listener below clears this lock.
        this.inputLocked = true;

        ObjectAnimator animator = ObjectAnimator.ofFloat(
                findViewById(R.id.dots),
                "translationX",
                0, 20, 0, -20, 0
        );
        animator.setDuration(150);
        animator.setRepeatCount(2);
        animator.setAutoCancel(true);
        animator.start();

        // The listener is added right after start, but the end is reported on a later frame, so it
        // still fires and unlocks input.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                inputLocked = false;
            }
        });
    }

    /**
     * Receives the four digits entered while recording.
     */
    public interface PinRecordListener {
        void onPinRecorded(String pin);
    }

    /**
     * Receives whether the entered four digits equal the target PIN.
     */
    public interface PinResultListener {
        void onPinResult(boolean matches);
    }
}
