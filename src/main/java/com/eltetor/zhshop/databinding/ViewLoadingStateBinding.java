/*
 * Binds the loading-state layout, a LinearLayout root holding a ZHLoadingView and a text label, to
 * typed fields. inflate creates the layout and forwards its root to bind. bind resolves
 * loading_view, then tv_loading_text, and constructs the binding only when both exist; if either
 * is absent, it throws naming that id.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

public final class ViewLoadingStateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ZHLoadingView loadingView;

  @NonNull
  public final TextView tvLoadingText;

  private ViewLoadingStateBinding(@NonNull LinearLayout rootView,
      @NonNull ZHLoadingView loadingView, @NonNull TextView tvLoadingText) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.tvLoadingText = tvLoadingText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLoadingStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLoadingStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the inflater returns the layout's own root rather than parent.
    // A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.view_loading_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLoadingStateBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the missing one.
    int id;
    missingId: {
      id = R.id.loading_view;
      ZHLoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.tv_loading_text;
      TextView tvLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingText == null) {
        break missingId;
      }

      // The root cast happens here, after both lookups, so a layout whose root is not a
      // LinearLayout throws ClassCastException instead of the missing-id error.
      return new ViewLoadingStateBinding((LinearLayout) rootView, loadingView, tvLoadingText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
