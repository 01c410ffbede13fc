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
import com.eltetor.zhshop.ui.widget.ZHTag;

/**
 * Binds the item_forum_board layout: one board row (icon, name, description, post count tag).
 */
public final class ItemForumBoardBinding implements ViewBinding {
  /**
   * The outermost view, a LinearLayout row.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * A ZHTag despite the tv prefix. bind casts the found view to ZHTag.
   */
  @NonNull
  public final ZHTag tvCountTag;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvIcon;

  @NonNull
  public final TextView tvName;

  /**
   * Only bind calls this, after all four views were found.
   */
  private ItemForumBoardBinding(@NonNull LinearLayout rootView, @NonNull ZHTag tvCountTag,
      @NonNull TextView tvDesc, @NonNull TextView tvIcon, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.tvCountTag = tvCountTag;
    this.tvDesc = tvDesc;
    this.tvIcon = tvIcon;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemForumBoardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemForumBoardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the parent's layout params apply. attachToParent true
    // needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.item_forum_board, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemForumBoardBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in order, each setting id first. The first null one is named in the exception.
    missingId: {
      id = R.id.tv_count_tag;
      ZHTag tvCountTag = ViewBindings.findChildViewById(rootView, id);
      if (tvCountTag == null) {
        break missingId;
      }

      id = R.id.tv_desc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tv_icon;
      TextView tvIcon = ViewBindings.findChildViewById(rootView, id);
      if (tvIcon == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Throws ClassCastException here if the root is not a LinearLayout.
      return new ItemForumBoardBinding((LinearLayout) rootView, tvCountTag, tvDesc, tvIcon, tvName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
