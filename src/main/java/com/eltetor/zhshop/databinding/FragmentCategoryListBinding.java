/*
 * Wraps the fragment_category_list layout: a FrameLayout root holding a back-button frame, a
 * loading view, a RecyclerView of categories and an empty-state TextView. Control runs from
 * inflate to bind to the private constructor. bind throws rather than return a partly filled
 * binding, so every public field is set once lookup finishes.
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

public final class FragmentCategoryListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final ZHLoadingView pbLoading;

  @NonNull
  public final RecyclerView rvCategories;

  @NonNull
  public final TextView tvEmpty;

  private FragmentCategoryListBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull ZHLoadingView pbLoading, @NonNull RecyclerView rvCategories,
      @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.pbLoading = pbLoading;
    this.rvCategories = rvCategories;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCategoryListBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the overload below with a null parent and false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCategoryListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps root as the layout's own top view, which the FrameLayout
    // cast in bind relies on.
    View root = inflater.inflate(R.layout.fragment_category_list, parent, false);
    // Without a non-null parent this call throws, so callers passing true must supply one.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCategoryListBinding bind(@NonNull View rootView) {
    // Looks up each required view in order; the first missing ID is reported.
    int id;
    missingId: {
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ZHLoadingView pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      // Found by class through the assignment's type, so a view with this ID that is not a
      // RecyclerView throws ClassCastException rather than breaking out.
      id = R.id.rv_categories;
      RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvCategories == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Fields are assigned in constructor parameter order, so this argument list must match the
      // constructor's.
      return new FragmentCategoryListBinding((FrameLayout) rootView, btnBack, pbLoading,
          rvCategories, tvEmpty);
    }
    // id is the last value assigned before the break, so the error names exactly the lookup that
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
