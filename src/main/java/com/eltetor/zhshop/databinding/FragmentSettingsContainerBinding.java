/*
 * Binds the settings host layout, a FrameLayout root with two FrameLayout children found by ID,
 * through the same inflate-then-bind path, with bind throwing a NullPointerException that names
 * the first ID it cannot find.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;

public final class FragmentSettingsContainerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a plain FrameLayout, whereas the settings screen binding types its btn_back as
   * ZHBackButton; in this layout the view with that ID must be a FrameLayout or bind throws
   * ClassCastException.
   */
  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final FrameLayout settingsContainer;

  private FragmentSettingsContainerBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout btnBack, @NonNull FrameLayout settingsContainer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.settingsContainer = settingsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings_container, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsContainerBinding bind(@NonNull View rootView) {
    int id;
    // btn_back is looked up before settings_container, so when both are missing the message names
    // btn_back.
    missingId: {
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.settings_container;
      FrameLayout settingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsContainer == null) {
        break missingId;
      }

      return new FragmentSettingsContainerBinding((FrameLayout) rootView, btnBack,
          settingsContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
