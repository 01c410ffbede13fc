/*
 * Keeps typed references to the eight required views of the screenshot viewer layout: a
 * ViewPager2, two LinearLayouts, three FrameLayouts and two TextViews. inflate builds the tree
 * from R.layout.fragment_screenshot_viewer and passes its root to bind. bind finds each view by id
 * and builds the holder only when none is missing; otherwise it throws, naming the first missing
 * id.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.eltetor.zhshop.R;

public final class FragmentScreenshotViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final FrameLayout btnSave;

  @NonNull
  public final FrameLayout btnShare;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvIndicator;

  @NonNull
  public final TextView tvTip;

  @NonNull
  public final ViewPager2 vpScreenshots;

  /**
   * Reached only from bind after all eight lookups succeeded, so every final field is non-null.
   */
  private FragmentScreenshotViewerBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull FrameLayout btnBack, @NonNull FrameLayout btnSave,
      @NonNull FrameLayout btnShare, @NonNull LinearLayout topBar, @NonNull TextView tvIndicator,
      @NonNull TextView tvTip, @NonNull ViewPager2 vpScreenshots) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
    this.topBar = topBar;
    this.tvIndicator = tvIndicator;
    this.tvTip = tvTip;
    this.vpScreenshots = vpScreenshots;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScreenshotViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScreenshotViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, shapes the root's LayoutParams. Attachment is left to the addView
    // call below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_screenshot_viewer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScreenshotViewerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups follow alphabetical id order, bottom_bar first, and stop at the first miss. With
    // btn_save absent, bottom_bar and btn_back are found, id becomes R.id.btn_save, and the break
    // skips the last five lookups.
    missingId: {
      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_save;
      FrameLayout btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_share;
      FrameLayout btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_indicator;
      TextView tvIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvIndicator == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      id = R.id.vp_screenshots;
      ViewPager2 vpScreenshots = ViewBindings.findChildViewById(rootView, id);
      if (vpScreenshots == null) {
        break missingId;
      }

      // The root cast means the layout's top element must be a FrameLayout; otherwise a
      // ClassCastException is thrown here instead of the missing-view exception.
      return new FragmentScreenshotViewerBinding((FrameLayout) rootView, bottomBar, btnBack,
          btnSave, btnShare, topBar, tvIndicator, tvTip, vpScreenshots);
    }
    // Resolves the failing id to its full resource name so the message identifies which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
