/*
 * Binds the fragment_category layout, whose FrameLayout root holds a back-button frame, a category
 * loading view, a RecyclerView for the category's apps and an empty-state TextView. The
 * one-argument inflate delegates to the three-argument one, which inflates detached and hands the
 * root to bind. Only bind calls the private constructor, and only after each of the four lookups
 * succeeded. Nothing is cached between calls, so each call yields a fresh binding over the view
 * tree it was given.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

public final class FragmentCategoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final ZHLoadingView pbLoadingCategory;

  @NonNull
  public final RecyclerView rvCategoryApps;

  @NonNull
  public final TextView tvEmptyCategory;

  private FragmentCategoryBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHLoadingView pbLoadingCategory, @NonNull RecyclerView rvCategoryApps,
      @NonNull TextView tvEmptyCategory) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.pbLoadingCategory = pbLoadingCategory;
    this.rvCategoryApps = rvCategoryApps;
    this.tvEmptyCategory = tvEmptyCategory;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is free to be added wherever
    // the caller wants.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the call returns the layout root, not the parent.
    View root = inflater.inflate(R.layout.fragment_category, parent, false);
    // Adding the view here gives the same result as letting the inflater attach, while keeping
    // root as the value passed to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCategoryBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.btn_back;
      // The lookup searches below rootView; if an ID occurs more than once, the first match found
      // is the one bound.
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.pb_loading_category;
      ZHLoadingView pbLoadingCategory = ViewBindings.findChildViewById(rootView, id);
      if (pbLoadingCategory == null) {
        break missingId;
      }

      id = R.id.rv_category_apps;
      RecyclerView rvCategoryApps = ViewBindings.findChildViewById(rootView, id);
      if (rvCategoryApps == null) {
        break missingId;
      }

      id = R.id.tv_empty_category;
      TextView tvEmptyCategory = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyCategory == null) {
        break missingId;
      }

      // Reached only when all four lookups returned views; a root that is not a FrameLayout fails
      // this cast.
      return new FragmentCategoryBinding((FrameLayout) rootView, btnBack, pbLoadingCategory,
          rvCategoryApps, tvEmptyCategory);
    }
    // With id set to R.id.rv_category_apps, for example, the message ends in
    // "id/rv_category_apps".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
