/*
 * A RelativeLayout that inflates its own content and switches between a loading state, with a
 * message and a progress bar, and an error state, with an error message and an image. The show
 * methods make the whole layout visible and set the text. The hide methods collapse the whole
 * layout.
 */
package com.alrivia.launcher.ui.settings.wallpaper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrivia.ios.launcher.R;

public class LoaderLayout extends RelativeLayout {

  private RelativeLayout root;
  private TextView messageTextView;
  private ImageView errorImageView;
  private ProgressBar loadingProgressBar;

  public LoaderLayout(Context context) {
    super(context);
    init();
  }

  public LoaderLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LoaderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // Because attachToRoot is true, inflate returns this layout itself, so root is this view and
    // the cast holds.
    root = (RelativeLayout) LayoutInflater.from(getContext())
        .inflate(R.layout.loader_layout_content, this, true);
    messageTextView = (TextView) root.findViewById(R.id.loader_layout_content_text_view);
    errorImageView = (ImageView) root.findViewById(R.id.loader_layout_content_error_image);
    loadingProgressBar = (ProgressBar) root.findViewById(R.id.loader_layout_content_progress_bar);

    // The error image starts hidden, so a fresh layout shows no error state.
    errorImageView.setVisibility(View.GONE);
    errorImageView.setImageResource(R.drawable.ic_launcher);
  }

  /**
   * hideErrorMessage sets this view to GONE, so it must run before the VISIBLE call below, not
   * after.
   */
  public void showLoadingMessage() {
    hideErrorMessage();
    setVisibility(View.VISIBLE);
    messageTextView.setText(getContext().getResources().getString(R.string.loading_wallpaper));
    loadingProgressBar.setVisibility(View.VISIBLE);
  }

  /**
   * The error image's visibility is left as it was.
   */
  public void hideLoadingMessage() {
    setVisibility(View.GONE);
    messageTextView.setText(getContext().getResources().getString(R.string.loading_wallpaper));
    loadingProgressBar.setVisibility(View.GONE);
  }

  /**
   * The progress bar is hidden, so the error state never shows the spinner alongside it.
   */
  public void showErrorMessage() {
    setVisibility(View.VISIBLE);
    messageTextView.setText(getContext().getResources().getString(R.string.error_loading_wallpaper));
    loadingProgressBar.setVisibility(View.GONE);
    errorImageView.setVisibility(View.VISIBLE);
  }

  public void hideErrorMessage() {
    setVisibility(View.GONE);
    messageTextView.setText(getContext().getResources().getString(R.string.error_loading_wallpaper));
    errorImageView.setImageResource(R.drawable.ic_launcher);
    errorImageView.setVisibility(View.GONE);
  }


  /**
   * Only the outer visibility changes; the children keep their states for the next show.
   */
  public void hideMessage() {
    setVisibility(View.GONE);
  }
}
