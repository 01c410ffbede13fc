/*
 * Wraps the item_app_shimmer layout, whose root is a FrameLayout, without looking up any child
 * views: inflate builds the tree and bind only checks and casts the root.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.eltetor.zhshop.R;

public final class ItemAppShimmerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ItemAppShimmerBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppShimmerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppShimmerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_app_shimmer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppShimmerBinding bind(@NonNull View rootView) {
    // No child id is looked up here, so this explicit check is the only guard. A null root fails
    // with the message rootView, and a non-FrameLayout root fails at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemAppShimmerBinding((FrameLayout) rootView);
  }
}
