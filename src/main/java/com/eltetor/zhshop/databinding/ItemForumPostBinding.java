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
 * Binds the item_forum_post layout: one post row with its tags, linked apps and counters.
 */
public final class ItemForumPostBinding implements ViewBinding {
  /**
   * The outermost view, returned by getRoot. bind requires it to be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llApps;

  @NonNull
  public final TextView tvApps;

  @NonNull
  public final TextView tvAuthor;

  /**
   * tvBoard and tvPinned are ZHTag views, and bind casts to that type. A view of another class
   * under these ids throws ClassCastException.
   */
  @NonNull
  public final ZHTag tvBoard;

  @NonNull
  public final TextView tvLikes;

  @NonNull
  public final ZHTag tvPinned;

  @NonNull
  public final TextView tvReplies;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViews;

  /**
   * Private. bind calls it only after all ten views were found, so no field is null.
   */
  private ItemForumPostBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout llApps,
      @NonNull TextView tvApps, @NonNull TextView tvAuthor, @NonNull ZHTag tvBoard,
      @NonNull TextView tvLikes, @NonNull ZHTag tvPinned, @NonNull TextView tvReplies,
      @NonNull TextView tvTime, @NonNull TextView tvTitle, @NonNull TextView tvViews) {
    this.rootView = rootView;
    this.llApps = llApps;
    this.tvApps = tvApps;
    this.tvAuthor = tvAuthor;
    this.tvBoard = tvBoard;
    this.tvLikes = tvLikes;
    this.tvPinned = tvPinned;
    this.tvReplies = tvReplies;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvViews = tvViews;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemForumPostBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row is detached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemForumPostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so the parent's layout params apply. addView
    // below needs a non-null parent.
    View root = inflater.inflate(R.layout.item_forum_post, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemForumPostBinding bind(@NonNull View rootView) {
    int id;
    // Ten lookups run in field order. id is set before each one, so a break leaves it on the first
    // missing view.
    missingId: {
      id = R.id.ll_apps;
      LinearLayout llApps = ViewBindings.findChildViewById(rootView, id);
      if (llApps == null) {
        break missingId;
      }

      id = R.id.tv_apps;
      TextView tvApps = ViewBindings.findChildViewById(rootView, id);
      if (tvApps == null) {
        break missingId;
      }

      id = R.id.tv_author;
      TextView tvAuthor = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthor == null) {
        break missingId;
      }

      id = R.id.tv_board;
      ZHTag tvBoard = ViewBindings.findChildViewById(rootView, id);
      if (tvBoard == null) {
        break missingId;
      }

      id = R.id.tv_likes;
      TextView tvLikes = ViewBindings.findChildViewById(rootView, id);
      if (tvLikes == null) {
        break missingId;
      }

      id = R.id.tv_pinned;
      ZHTag tvPinned = ViewBindings.findChildViewById(rootView, id);
      if (tvPinned == null) {
        break missingId;
      }

      id = R.id.tv_replies;
      TextView tvReplies = ViewBindings.findChildViewById(rootView, id);
      if (tvReplies == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_views;
      TextView tvViews = ViewBindings.findChildViewById(rootView, id);
      if (tvViews == null) {
        break missingId;
      }

      // The cast comes last. A root that is not a LinearLayout throws ClassCastException here.
      return new ItemForumPostBinding((LinearLayout) rootView, llApps, tvApps, tvAuthor, tvBoard,
          tvLikes, tvPinned, tvReplies, tvTime, tvTitle, tvViews);
    }
    // Only the first missing id is reported. Later views are not checked once one fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
