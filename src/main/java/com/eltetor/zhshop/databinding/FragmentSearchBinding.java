/*
 * Keeps typed references to the five required views of the search layout: a FrameLayout, a query
 * EditText, a ZHLoadingView, a RecyclerView and a TextView. inflate builds the tree from
 * R.layout.fragment_search and passes its root to bind. bind builds the holder only after finding
 * every view by id.
 */
package com.eltetor.zhshop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.eltetor.zhshop.R;
import com.eltetor.zhshop.ui.widget.ZHLoadingView;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnBack;

  @NonNull
  public final EditText etSearchQuery;

  @NonNull
  public final ZHLoadingView progressBar;

  @NonNull
  public final RecyclerView rvSearchResults;

  @NonNull
  public final TextView tvEmptySearch;

  /**
   * Private; bind is its sole caller and passes only non-null views.
   */
  private FragmentSearchBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout btnBack,
      @NonNull EditText etSearchQuery, @NonNull ZHLoadingView progressBar,
      @NonNull RecyclerView rvSearchResults, @NonNull TextView tvEmptySearch) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.etSearchQuery = etSearchQuery;
    this.progressBar = progressBar;
    this.rvSearchResults = rvSearchResults;
    this.tvEmptySearch = tvEmptySearch;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the parent is still used for LayoutParams but the root stays
    // detached. With true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each id is stored before its lookup, so a break leaves the failing id behind. If
    // et_search_query is absent, only btn_back has been found, and the last three lookups never
    // run.
    missingId: {
      id = R.id.btn_back;
      FrameLayout btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.et_search_query;
      EditText etSearchQuery = ViewBindings.findChildViewById(rootView, id);
      if (etSearchQuery == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ZHLoadingView progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_search_results;
      RecyclerView rvSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (rvSearchResults == null) {
        break missingId;
      }

      id = R.id.tv_empty_search;
      TextView tvEmptySearch = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptySearch == null) {
        break missingId;
      }

      // Reached only when all five lookups found a view.
      return new FragmentSearchBinding((FrameLayout) rootView, btnBack, etSearchQuery, progressBar,
          rvSearchResults, tvEmptySearch);
    }
    // Builds a message of the fixed prefix followed by the resource's full name, and throws it as
    // a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
